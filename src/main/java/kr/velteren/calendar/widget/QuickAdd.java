/*
 * Shows a compact form for creating one event and writes it through QuickStore on the shared
 * Today.serial executor. onCreate builds the whole view tree in code and seeds start and end from
 * a slot extra or QuickEvent.nextStart; render() then redraws every label from the fields day,
 * type, start, end, source and choices. Each onResume runs load(), which fetches the possible
 * target sources in the background and restores the last used one. submit() validates the form
 * into pending, locks the window, and calls persist() either at once or after the write permission
 * is granted. The busy flag blocks edits, reloads and repeat saves while a write is in flight.
 */
package kr.velteren.calendar.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class QuickAdd extends Activity {
    /**
     * Preference key under which persist() stores the key of the source that last received a
     * created event.
     */
    private static final String TARGET = "quickTarget";
    /**
     * Request code that onRequestPermissionsResult matches before acting on a permission result.
     */
    private static final int WRITE = 16;
    private static final int INK = 0xfffaf9fe;
    private static final int MUTED = 0xffcac6d2;
    private static final int ACCENT = 0xffc5afe8;
    private static final int FULL = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int FIT = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M월 d일 EEEE", Locale.KOREA);

    /**
     * The zone is read once and used for today's date, the slot conversion, nextStart and the
     * QuickEvent, so all of them agree.
     */
    private final ZoneId zone = ZoneId.systemDefault();
    private LocalDate day;
    private int type;
    /**
     * start and end are minutes past midnight in 0..1439; end may be below start only when spill
     * is checked.
     */
    private int start;
    private int end;
    private EditText title;
    private EditText place;
    private CheckBox all;
    private CheckBox spill;
    private TextView date;
    private TextView category;
    private TextView from;
    private TextView to;
    private TextView target;
    private TextView save;
    private TextView message;
    private LinearLayout times;
    /**
     * Starts empty, so the first render() shows the no-accounts text on the target button until
     * load() finishes.
     */
    private List<Today.Source> choices = Collections.emptyList();
    private Today.Source source;
    /**
     * True from lock(true) until a failed save unlocks it; while set, load results, time changes,
     * popups and submit are all ignored.
     */
    private boolean busy;
    /**
     * True between onResume and onPause; persist() opens the day view only while the form is still
     * on screen.
     */
    private boolean visible;
    /**
     * Set after a permission refusal so that a later load() shows the permission message again.
     */
    private boolean denied;
    /**
     * The validated event waiting for permission; persist() takes it and clears it, so a late or
     * repeated permission callback cannot insert it twice.
     */
    private QuickEvent pending;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Blocks screenshots and display on non-secure screens while event details are being
        // typed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Touching outside the window does not close it, so typed text is not lost by a stray tap.
        setFinishOnTouchOutside(false);
        String saved = getIntent().getStringExtra("day");
        // The extra is an ISO date as written by open(); without it, for example when launched
        // from today(), the form starts on the current date.
        day = saved == null ? LocalDate.now(zone) : LocalDate.parse(saved);
        // -1 means no slot was given.
        int open = getIntent().getIntExtra("slot", -1);

        LinearLayout root = row();
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, dp(12), pad, dp(12));

        LinearLayout head = row();
        TextView heading = label("\uc77c\uc815 \ucd94\uac00", 21, INK);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        part(head, heading);
        head.addView(button("\ucde8\uc18c", view -> finish()));
        root.addView(head);

        title = input("\uc77c\uc815 \uc81c\ubaa9", 19, 180);
        root.addView(title);

        LinearLayout under = row();
        // DatePickerDialog uses months 0..11, hence the -1 when opening it and the +1 when reading
        // the choice.
        date = button("", view -> new DatePickerDialog(this, (picker, y, m, d) -> {
            day = LocalDate.of(y, m + 1, d);
            render();
        }, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth()).show());
        under.addView(date, new LinearLayout.LayoutParams(0, FIT, 2));
        category = button("", view -> new AlertDialog.Builder(this)
            .setTitle("\ubd84\ub958")
            .setItems(QuickEvent.TYPES, (dialog, which) -> {
                // which is an index into QuickEvent.TYPES; render() turns it back into the label.
                type = which;
                render();
            })
            .show());
        part(under, category);
        root.addView(under);

        LinearLayout flags = row();
        all = new CheckBox(this);
        all.setText("\uc885\uc77c");
        spill = new CheckBox(this);
        spill.setText("\ub2e4\uc74c \ub0a0 \uc885\ub8cc");
        flags.addView(all);
        flags.addView(spill);
        root.addView(flags);

        // Without a slot the next free start is suggested; otherwise the slot is minutes past midnight.
        int first = open < 0 ? QuickEvent.nextStart(day, LocalDateTime.now(zone))
            : day.atStartOfDay(zone).plusMinutes(open).toLocalTime().toSecondOfDay() / 60;
        // spill must already exist here because interval() sets its checked state; the time
        // buttons are filled in later by render().
        interval(first, 60);

        times = row();
        times.setBackground(round(0xff35343b, 12));
        from = button("", view -> pick(true));
        to = button("", view -> pick(false));
        part(times, from);
        part(times, to);
        root.addView(times);
        // Toggling spill changes no stored time, but it decides whether changeTime() accepts an
        // end earlier than the start.
        spill.setOnCheckedChangeListener((box, finish) -> render());

        place = input("\uc7a5\uc18c (\uc120\ud0dd)", 15, 300);
        root.addView(place);

        root.addView(label("\ube44\uacf5\uac1c  \u00b7  Google \uae30\ubcf8 \uce98\ub9b0\ub354", 13, MUTED));
        // The placeholder text stays until load() finishes; a tap opens either settings or the
        // account chooser, depending on choices.
        target = button("\uacc4\uc815 \ud655\uc778 \uc911", view -> accounts());
        target.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(target);
        root.addView(label("\ubd84\ub958\ub294 Google \uc77c\uc815 \uc124\uba85\uc5d0 \ud45c\uc2dc\ub3fc\uc694.", 12, MUTED));

        message = label("", 13, 0xffffc9a6);
        // A polite live region lets screen readers announce each new error or hint.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(message);

        save = button("\uc800\uc7a5", view -> submit());
        save.setBackground(round(0xff624c75, 26));
        save.setTextColor(INK);
        root.addView(save);
        root.addView(button("\uc6f9\uc5d0\uc11c \uc0c8\ub85c \uc791\uc131", view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://calendar.example/" + DayPlan.link(day, true))));
            } catch (ActivityNotFoundException missing) {
                message.setText("\ube0c\ub77c\uc6b0\uc800\ub97c \uc5f4 \uc218 \uc5c6\uc5b4\uc694.");
            }
        }));

        all.setOnCheckedChangeListener((box, finish) -> render());

        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(round(0xff252528, 24));
        // Clips the scrolling content to the rounded background so corners are not painted over.
        scroll.setClipToOutline(true);
        scroll.addView(root, FULL, FIT);
        setContentView(scroll);
        // Sizes the window before the first render so the initial layout already uses the capped
        // width.
        resize();
        render();
        title.requestFocus();
    }

    /**
     * The width is the smaller of 460dp and the screen width minus 28dp, which leaves 14dp each
     * side; the height wraps the content.
     */
    private void resize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getWindow().setLayout(Math.min(dp(460), metrics.widthPixels - dp(28)), FIT);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        resize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        if (!busy) load();
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    /**
     * Remembers the wanted key, clears source so Save stays disabled, then queries QuickStore off
     * the UI thread and applies the result back on it.
     */
    private void load() {
        Context app = getApplicationContext();
        // A source picked in this session wins over the stored preference, so a reload keeps the
        // user's choice.
        String saved = source != null
            ? source.key : Today.prefs(app).getString(TARGET, "");
        source = null;
        render();
        Today.serial.execute(() -> {
            List<Today.Source> loaded;
            try {
                loaded = QuickStore.targets(app);
            } catch (RuntimeException missing) {
                loaded = Collections.emptyList();
            }
            List<Today.Source> rows = loaded;
            runOnUiThread(() -> {
                // A result that arrives after the activity closed or after a save began is
                // dropped.
                if (isFinishing() || isDestroyed() || busy) return;
                choices = rows;
                for (Today.Source item : choices) {
                    // If several entries share the key, the last one wins.
                    if (item.key.equals(saved)) source = item;
                }
                // The only choice is picked automatically only when no key was ever stored; a
                // stored key that no longer matches leaves the choice to the user.
                if (source == null && choices.size() == 1 && saved.isEmpty()) {
                    source = choices.get(0);
                }
                // Priority of the message: no choices, then no selected source, then a past
                // permission refusal, otherwise it is cleared.
                message.setText(choices.isEmpty()
                    ? "\uc704\uc82f \uc124\uc815\uc5d0\uc11c \ubcf8\uc778 \uacc4\uc815\uc758 \uae30\ubcf8 \uce98\ub9b0\ub354\ub97c \uc120\ud0dd\ud558\uace0 \ub3d9\uae30\ud654\ub97c \ucf1c\uc138\uc694."
                    : source == null ? "\uc800\uc7a5\ud560 \ubcf8\uc778 \uacc4\uc815\uc744 \uc120\ud0dd\ud558\uc138\uc694."
                    : denied ? "\uc800\uc7a5 \uad8c\ud55c\uc774 \ud544\uc694\ud574\uc694. \uc6f9\uc5d0\uc11c\ub3c4 \uc0c8\ub85c \uc791\uc131\ud560 \uc218 \uc788\uc5b4\uc694." : "");
                render();
            });
        });
    }

    /**
     * A clickable bold label with a 48dp minimum height for a usable touch target; focusable for
     * keyboard and accessibility navigation.
     */
    private TextView button(String value, View.OnClickListener run) {
        TextView view = label(value, 15, ACCENT);
        view.setMinHeight(dp(48));
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setFocusable(true);
        view.setOnClickListener(run);
        return view;
    }

    private TextView label(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        // The int size goes to the float overload, which uses sp, so text follows the user's font
        // scale.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(8);
        view.setPadding(pad, dp(4), pad, dp(4));
        return view;
    }

    private static void part(LinearLayout box, View view) {
        // Zero width with weight 1 makes sibling parts share the row equally; the date button uses
        // weight 2 instead and so gets twice the category's width.
        box.addView(view, new LinearLayout.LayoutParams(0, FIT, 1));
    }

    private LinearLayout row() {
        LinearLayout box = new LinearLayout(this);
        box.setGravity(Gravity.CENTER_VERTICAL);
        return box;
    }

    private EditText input(String hint, int size, int max) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setTextSize(size);
        view.setSingleLine(true);
        view.setTextColor(INK);
        view.setHintTextColor(MUTED);
        view.setMinHeight(dp(50));
        // The length filter caps the typed characters at max, e.g. 180 for the title and 4 for
        // manual times.
        view.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
        return view;
    }

    private GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    // An end past midnight wraps around and marks the event as ending the next day.
    private void interval(int first, int minutes) {
        // For example first 1410 (23:30) and 60 minutes give until 1470, so end becomes 30 and
        // spill is checked; first 600 gives end 660 and unchecks spill.
        start = first;
        int until = first + minutes;
        end = until % 1440;
        spill.setChecked(until >= 1440);
    }

    private String clock(int value) {
        // ROOT keeps ASCII digits; e.g. 570 becomes "09:30".
        return String.format(Locale.ROOT, "%02d:%02d", value / 60, value % 60);
    }

    private void render() {
        date.setText(DATE.format(day) + "  \u25be");
        category.setText(QuickEvent.TYPES[type] + "  \u25be");
        from.setText("\uc2dc\uc791  " + clock(start));
        to.setText("\uc885\ub8cc  " + clock(end));
        // All-day events hide both the time row and the next-day box, but keep start and end for
        // when all-day is turned off.
        times.setVisibility(all.isChecked() ? View.GONE : View.VISIBLE);
        spill.setVisibility(all.isChecked() ? View.GONE : View.VISIBLE);
        // The arrow is shown only when more than one account can be picked.
        target.setText(source != null
            ? source.account + (choices.size() > 1 ? "  \u25be" : "")
            : choices.isEmpty() ? "\uc704\uc82f \uc124\uc815 \uc5f4\uae30"
            : "\uc800\uc7a5 \uacc4\uc815 \uc120\ud0dd  \u25be");
        // Save is enabled only with a chosen source and no save in progress; the dimmed alpha
        // makes the disabled state visible.
        save.setEnabled(!busy && source != null);
        save.setAlpha(save.isEnabled() ? 1 : 0.45f);
    }

    private boolean changeTime(boolean isStart, int value) {
        // Rejects values outside one day and any change while saving or when all-day is on;
        // callers treat false as "keep the popup or dialog open".
        if (value < 0 || value >= 1440 || busy || all.isChecked()) return false;
        if (isStart) {
            // Moving the start keeps the current duration when it is usable.
            int minutes = QuickEvent.length(start, end, spill.isChecked());
            // The value from QuickEvent.length is kept only when above 0 and below 1440, otherwise
            // 60 is used; a kept 60 with a new start of 1410 gives end 30 with spill checked.
            interval(value, minutes > 0 && minutes < 24 * 60 ? minutes : 60);
        } else if (spill.isChecked() || value > start) {
            end = value;
        } else {
            return false;
        }
        render();
        return true;
    }

    private void manualTime(boolean isStart) {
        EditText input = input("1435", 20, 4);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Prefills the current value without the colon, e.g. 09:30 becomes "0930", fully selected
        // so typing replaces it.
        input.setText(clock(isStart ? start : end).replace(":", ""));
        input.setGravity(Gravity.CENTER);
        input.setSelectAllOnFocus(true);
        input.setContentDescription("\uc2dc\uac04 \uc9c1\uc811 \uc785\ub825");
        AlertDialog dialog = new AlertDialog.Builder(this,
            android.R.style.Theme_Material_Dialog_Alert)
            .setTitle(isStart ? "\uc2dc\uc791 \uc2dc\uac04" : "\uc885\ub8cc \uc2dc\uac04")
            .setView(input)
            .setNegativeButton("\ucde8\uc18c", null)
            .setPositiveButton("\uc801\uc6a9", null)
            .create();
        // The dialog has its own window, so it needs its own secure flag.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Shows the keyboard at once, since the dialog exists only for typing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // The listener is set after show() so that invalid input keeps the dialog open.
        Button apply = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        apply.setOnClickListener(view -> {
            int value = QuickEvent.parseClock(input.getText().toString());
            // A negative result from parseClock means the text could not be read as a time.
            if (value < 0) {
                input.setError("0930\ucc98\ub7fc \uc785\ub825\ud558\uc138\uc694.");
            } else if (!changeTime(isStart, value)) {
                input.setError("\uc2dc\uc791\ubcf4\ub2e4 \ub2a6\uac8c \uc785\ub825\ud558\uac70\ub098 \ub2e4\uc74c \ub0a0 \uc885\ub8cc\ub97c \uccb4\ud06c\ud558\uc138\uc694.");
            } else {
                dialog.dismiss();
            }
        });
        // The keyboard's Done key goes through the same validation as the Apply button.
        input.setOnEditorActionListener((view, id, event) -> {
            if (id != EditorInfo.IME_ACTION_DONE) return false;
            apply.performClick();
            return true;
        });
        input.requestFocus();
        input.selectAll();
    }

    /**
     * Shows a dropdown of half-hour values below the tapped time; when QuickEvent.firstSlot
     * returns 1440 or more, nothing can be offered and the manual dialog opens instead.
     */
    private void pick(boolean isStart) {
        if (busy || all.isChecked()) return;
        TextView view = isStart ? from : to;
        int current = isStart ? start : end;
        int first = QuickEvent.firstSlot(start, isStart, spill.isChecked());
        if (first >= 1440) {
            manualTime(isStart);
            return;
        }
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides any open keyboard so it does not cover the dropdown.
        if (keyboard != null) keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        LinearLayout box = row();
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xff303035);
        PopupWindow popup = new PopupWindow(box, view.getWidth(), FIT, true);
        popup.setOutsideTouchable(true);
        popup.setElevation(dp(8));
        popup.setBackgroundDrawable(new ColorDrawable(0xff303035));
        // The popup never takes the keyboard, so it can float over the form without resizing it.
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        ListView list = new ListView(this);
        List<String> items = new ArrayList<>();
        // For example first 600 lists 10:00, 10:30 and so on up to 23:30, which is 28 items.
        for (int value = first; value < 1440; value += 30) {
            items.add(clock(value));
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
            @Override public View getView(int index, View reuse, ViewGroup parent) {
                TextView row = label(getItem(index), 16, INK);
                row.setHeight(dp(46));
                row.setGravity(Gravity.CENTER);
                // Only a current value that lies on the 30-minute grid from first gets
                // highlighted.
                if (first + index * 30 == current) {
                    row.setBackgroundColor(0xff634b77);
                }
                return row;
            }
        });
        list.setOnItemClickListener((parent, item, index, id) -> {
            if (changeTime(isStart, first + index * 30)) popup.dismiss();
        });
        int room = popup.getMaxAvailableHeight(view, dp(3), true);
        // The list shows at most five 47dp rows and no more than the room below the button minus
        // 50dp for the manual button, but never less than one 46dp row.
        box.addView(list, FULL, Math.min(dp(Math.min(5, items.size()) * 47),
            Math.max(dp(46), room - dp(50))));
        box.addView(button("\uc9c1\uc811 \uc785\ub825", item -> {
            popup.dismiss();
            manualTime(isStart);
        }), FULL, FIT);
        popup.showAsDropDown(view, 0, dp(3));
        // Scrolls so the current value sits about third from the top; e.g. first 600 and value 780
        // give row 4 at the top, and a negative index is clamped to 0.
        list.setSelectionFromTop(Math.max(0, (current - first) / 30 - 2), 0);
    }

    /**
     * With no choices, setup in Settings is the only way forward; otherwise the user picks an
     * account, and the choice clears any pending message.
     */
    private void accounts() {
        if (choices.isEmpty()) {
            startActivity(new Intent(this, Settings.class));
            return;
        }
        String[] names = new String[choices.size()];
        for (int i = 0; i < names.length; i++) names[i] = choices.get(i).account;
        new AlertDialog.Builder(this)
            .setTitle("\uae30\ubcf8 \uce98\ub9b0\ub354 \uc120\ud0dd")
            .setItems(names, (dialog, which) -> {
                source = choices.get(which);
                message.setText("");
                render();
            })
            .show();
    }

    private void submit() {
        if (busy || source == null) return;
        try {
            // The QuickEvent constructor validates the form, and its exception message is shown to
            // the user as is.
            pending = new QuickEvent(day, zone, start, end, spill.isChecked(),
                all.isChecked(), title.getText().toString(), place.getText().toString(), type);
        } catch (IllegalArgumentException invalid) {
            message.setText(invalid.getMessage());
            return;
        }
        lock(true);
        // Without write access the permission request answers through onRequestPermissionsResult,
        // with pending still holding the event.
        if (QuickStore.writeAllowed(this)) persist();
        else requestPermissions(new String[] {Manifest.permission.WRITE_CALENDAR}, WRITE);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Ignores other request codes, a result already handled (pending null) and a closing
        // activity.
        if (code != WRITE || pending == null || isFinishing() || isDestroyed()) return;
        // Checks the permission again rather than reading results, so what counts is the state at
        // the time of the callback.
        if (QuickStore.writeAllowed(this)) persist();
        else {
            pending = null;
            denied = true;
            lock(false);
            message.setText("\uc800\uc7a5 \uad8c\ud55c\uc774 \ud544\uc694\ud574\uc694. \uc6f9\uc5d0\uc11c\ub3c4 \uc0c8\ub85c \uc791\uc131\ud560 \uc218 \uc788\uc5b4\uc694.");
        }
    }

    private void lock(boolean lock) {
        busy = lock;
        save.setText(lock ? "\uc800\uc7a5 \uc911\u2026" : "\uc800\uc7a5");
        // FLAG_NOT_TOUCHABLE blocks every touch on the window during the save, Cancel included.
        if (lock) getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        render();
    }

    /**
     * Copies pending and source into locals before the background work, so later changes on the UI
     * thread cannot alter this insert.
     */
    private void persist() {
        Context app = getApplicationContext();
        QuickEvent event = pending;
        pending = null;
        Today.Source picked = source;
        Today.serial.execute(() -> {
            boolean created;
            try {
                created = QuickStore.insert(app, picked, event);
            } catch (RuntimeException unavailable) {
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    lock(false);
                    message.setText("\uc800\uc7a5\uc744 \ud655\uc778\ud560 \uc218 \uc5c6\uc5b4\uc694. \uce98\ub9b0\ub354\uc640 \uad8c\ud55c\uc744 \ud655\uc778\ud558\uc138\uc694.");
                });
                return;
            }
            // Only a created event updates the stored target; refresh and closing happen in both
            // cases.
            if (created) {
                Today.prefs(app).edit()
                    .putString(TARGET, picked.key).apply();
            }
            // Today.update runs on the executor thread, before control returns to the UI.
            Today.update(app);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(this, !created
                    ? "\uac19\uc740 \uc81c\ubaa9\uacfc \uc2dc\uac04\uc758 \uc77c\uc815\uc774 \uc774\ubbf8 \uc788\uc5b4\uc694."
                    : "\ud734\ub300\ud3f0\uc5d0 \uc800\uc7a5\ud588\uc5b4\uc694. Google \ub3d9\uae30\ud654\ub294 \uc2dc\uac04\uc774 \uac78\ub9b4 \uc218 \uc788\uc5b4\uc694.",
                    Toast.LENGTH_SHORT).show();
                // The day view opens only if the form is still visible; CLEAR_TOP reuses an
                // existing instance, and the event's begin is passed so it can focus on it.
                if (visible) startActivity(new Intent(this, DayPopup.class)
                    .putExtra("day", day.toString()).putExtra("focus", event.begin)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            });
        });
    }

    /**
     * Opens the form with no day or slot extras, so onCreate falls back to today and nextStart;
     * NEW_TASK allows a start from outside an activity, and request code 0 with UPDATE_CURRENT
     * keeps one shared PendingIntent.
     */
    static PendingIntent today(Context context) {
        return PendingIntent.getActivity(context, 0,
            new Intent(context, QuickAdd.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * slot is minutes past midnight on the given day, or -1 to let the form suggest a start.
     */
    static void open(Context context, LocalDate value, int slot) {
        context.startActivity(new Intent(context, QuickAdd.class)
            .putExtra("day", value.toString()).putExtra("slot", slot));
    }

    private int dp(int value) {
        // Rounds after scaling; e.g. 16dp at density 2.75 becomes 44px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
