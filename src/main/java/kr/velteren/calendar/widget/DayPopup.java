/*
 * Shows a floating sheet for one calendar day, opened from a widget PendingIntent that carries the
 * day and an optional event to focus. Each onResume rebuilds the header, the all-day strip, the
 * scrolling body and the action bar, then loads that day's events on the Today.serial background
 * executor. The result returns to the UI thread, where it is dropped if the activity has paused,
 * is finishing, or the widget settings changed meanwhile. Otherwise a DayPlan is kept and draw()
 * fills the body as a list or as a timetable. draw() runs again whenever a tap changes the list
 * flag or the focus. The generation counter is shared by onPause, onResume and every posted
 * callback so that stale work can tell it is stale.
 */
package kr.velteren.calendar.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class DayPopup extends Activity {
  /**
   * Opaque ARGB colours for the main text, secondary text, header background and sheet background.
   */
  private static final int INK = 0xfff8f8fa, SOFT = 0xffc4c3cf, HEAD = 0xff19191c, SURFACE = 0xff252528;

  /**
   * Korean month, day and weekday heading, such as "3월 5일 수요일".
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M월 d일 EEEE", Locale.KOREA);

  private LinearLayout sheet;
  private ScrollView scroll;
  private TextView count;
  private TextView mode, allDay;
  /**
   * Stays null until a load succeeds; draw() reads it without a check, and the views that call
   * draw() become usable only after it is set.
   */
  private DayPlan plan;
  private LocalDate day;
  /**
   * Begin time of the event to scroll to; Long.MIN_VALUE means no event, so list mode scrolls to
   * the top.
   */
  private long focus;
  // Bumped on pause and resume so results of stale background loads are dropped.
  private int generation;
  /**
   * True shows the scrolling list, false shows the hour timetable.
   */
  private boolean list;

  /**
   * Converts dp to pixels with rounding; at density 2.75, 46dp becomes 126.5, which rounds to 127.
   */
  private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * The action embeds the day and focus so each pair is a distinct PendingIntent; with request
   * code 0 and FLAG_UPDATE_CURRENT, equal actions would share one intent and overwrite each
   * other's extras.
   */
  static PendingIntent intent(Context c, LocalDate day, long focus) {
    return PendingIntent.getActivity(c, 0, new Intent(c, DayPopup.class)
            .setAction("kr.velteren.calendar.widget.DAY." + day + "." + focus)
            .putExtra("day", day.toString()).putExtra("focus", focus)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private GradientDrawable round(int fill, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(radius));
    return d;
  }

  private LinearLayout box(int orientation) {
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(orientation);
    return l;
  }

  private TextView text(String v, int sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(v);
    t.setTextSize(sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setGravity(Gravity.CENTER_VERTICAL);
    t.setIncludeFontPadding(false);
    return t;
  }

  private TextView button(String v, String description, int sp, View.OnClickListener listener) {
    TextView t = text(v, sp, INK, true);
    t.setGravity(Gravity.CENTER);
    t.setContentDescription(description);
    t.setOnClickListener(listener);
    t.setMinHeight(dp(46));
    t.setFocusable(true);
    return t;
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    setFinishOnTouchOutside(true);
    sheet = box(LinearLayout.VERTICAL);
    sheet.setBackground(round(SURFACE, 24));
    sheet.setClipToOutline(true);
    setContentView(sheet);
    DisplayMetrics screen = getResources().getDisplayMetrics();
    getWindow().setLayout(Math.min(dp(520), screen.widthPixels - dp(32)), Math.min(dp(640), (int) (screen.heightPixels * .73f)));
  }

  /**
   * Replaces the stored intent so the onResume that follows reads the new day and focus instead of
   * the old ones.
   */
  @Override public void onNewIntent(Intent incoming) {
    super.onNewIntent(incoming);
    setIntent(incoming);
  }

  @Override public void onPause() {
    // Invalidates any load or posted scroll still pending, because each captured its own
    // generation value.
    generation++;
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
    try {
      // A missing extra or an unparsable date throws a RuntimeException, and the popup then
      // closes.
      day = LocalDate.parse(getIntent().getStringExtra("day"));
    } catch (RuntimeException error) {
      finish();
      return;
    }
    focus = getIntent().getLongExtra("focus", Long.MIN_VALUE);
    // Captures this pass's generation; only callbacks that still match it may touch the views.
    final int current = ++generation;
    // The whole sheet is rebuilt on every resume, so a focus or day from a new intent never mixes
    // with old views.
    sheet.removeAllViews();
    plan = null;
    list = false;

    LinearLayout head = box(LinearLayout.HORIZONTAL);
    head.setBackgroundColor(HEAD);
    head.setPadding(dp(18), dp(9), dp(6), dp(9));
    head.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout label = box(LinearLayout.VERTICAL);
    label.addView(text(DATE.format(day), 20, INK, true));
    count = text("일정 확인 중", 12, SOFT, false);
    count.setPadding(0, dp(5), 0, 0);
    label.addView(count);
    head.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
    mode = button("목록", "목록으로 보기", 14, view -> {
      list = !list;
      draw();
    });
    // Stays INVISIBLE, which keeps its space and ignores taps, until the load shows that the
    // timetable fits.
    mode.setVisibility(View.INVISIBLE);
    head.addView(mode, dp(54), -2);
    head.addView(button("×", "닫기", 26, view -> finish()), dp(46), -2);
    sheet.addView(head, -1, -2);

    // Switches to the list and clears the focus, so the list scrolls to its top.
    allDay = button("", "종일 일정 목록", 13, view -> {
      list = true;
      focus = Long.MIN_VALUE;
      draw();
    });
    allDay.setSingleLine();
    allDay.setEllipsize(TextUtils.TruncateAt.END);
    allDay.setPadding(dp(14), 0, dp(14), 0);
    allDay.setGravity(Gravity.CENTER_VERTICAL);
    allDay.setVisibility(View.GONE);
    sheet.addView(allDay, -1, -2);

    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    // Weight 1 with zero height lets the body take whatever the header, strip and action bar
    // leave.
    sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout action = box(LinearLayout.HORIZONTAL);
    action.setGravity(Gravity.CENTER_VERTICAL);
    action.setPadding(dp(14), dp(10), dp(14), dp(14));
    action.addView(button("달력 열기", "픽셀캘린더에서 해당 날짜 열기", 14,
            view -> web(false)), dp(86), -2);
    // For month 3 and day 5 this reads "3월 5일에 추가".
    String added = day.getMonthValue() + "월 " + day.getDayOfMonth() + "일에 추가";
    TextView add = button(added + "  ＋", added, 15,
            view -> QuickAdd.open(this, day, -1));
    add.setBackground(round(0xff594662, 28));
    action.addView(add, new LinearLayout.LayoutParams(0, -2, 1));
    sheet.addView(action, -1, -2);

    Context app = getApplicationContext();
    LocalDate scheduled = day;
    // The source set and the hide flag are copied before the load so the callback can detect a
    // change made while it ran.
    SharedPreferences preferences = Today.prefs(app);
    Set<String> before = new HashSet<>(preferences.getStringSet("sources", Collections.emptySet()));
    boolean redact = preferences.getBoolean("hide", false);
    Today.serial.execute(() -> {
      Agenda loaded = new Agenda(System.currentTimeMillis(), ZoneId.systemDefault(), scheduled, 1);
      String error;
      // query returns an error text or null; a thrown RuntimeException empties the items and gets
      // a generic error instead.
      try { error = Today.query(app, loaded, before, redact, true); }
      catch (RuntimeException e) {
        loaded.items.clear();
        error = "기기 일정을 읽을 수 없어요";
      }
      DayPlan built = new DayPlan(loaded);
      final String problem = error;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed() || current != generation) return;
        // Settings changed or permission lost during the load means the result may not match them,
        // so only a prompt to open settings is shown.
        if (!before.equals(preferences.getStringSet("sources", Collections.emptySet()))
                || redact != preferences.getBoolean("hide", false) || !Today.allowed(app)) {
          message("위젯 설정과 캘린더 읽기 권한을 확인하세요", true);
          return;
        }
        // The "no events today" text is not treated as a failure; it falls through to the empty
        // check, which shows the day-specific message.
        if (problem != null && !Today.EMPTY.equals(problem)) {
          message(problem, true);
          return;
        }
        if (loaded.items.isEmpty()) {
          message("이날은 등록된 일정이 없어요", false);
          return;
        }
        plan = built;
        count.setText("일정 " + loaded.items.size() + "개" + (redact ? "  ·  제목 숨김" : ""));
        // Posted so the ScrollView has been laid out and getWidth() is real.
        scroll.post(() -> {
          if (current != generation) return;
          // The timetable is only offered when it fits the popup width and font scale.
          boolean fit = !plan.timed.isEmpty() && plan.widest <= 2
                  && scroll.getWidth() >= dp(255)
                  && !(getResources().getConfiguration().fontScale > 1.35f);
          // A focus on one of plan.all's items, which the timetable shows only in the strip,
          // forces the list.
          list = !fit || plan.all.stream().anyMatch(item -> item.begin == focus);
          if (fit) mode.setVisibility(View.VISIBLE);
          draw();
        });
      });
    });
  }

  /**
   * Puts a single centred message in the body; with settings true it also opens Settings on tap.
   */
  private void message(String value, boolean settings) {
    count.setText(settings ? "표시 설정 확인" : "일정 0개");
    TextView t = text(value + (settings ? "\n위젯 설정 열기" : ""), 15, SOFT, false);
    t.setGravity(Gravity.CENTER);
    t.setPadding(dp(16), dp(20), dp(16), dp(20));
    if (settings) t.setOnClickListener(v -> startActivity(new Intent(this, Settings.class)));
    scroll.addView(t, -1, -2);
  }

  /**
   * Closes the popup only after the browser started; otherwise it stays open and shows a toast.
   */
  private void web(boolean create) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.example/" + DayPlan.link(day, create))));
      finish();
    } catch (ActivityNotFoundException error) {
      Toast.makeText(this, "브라우저를 확인해 주세요", Toast.LENGTH_SHORT).show();
    }
  }

  private LinearLayout event(Agenda.Item item, boolean block, int height) {
    LinearLayout card = box(LinearLayout.HORIZONTAL);
    int source = item.color;
    // Each channel is 40% of the event colour plus a dark base; pure red (255,0,0) gives
    // (130,28,31).
    card.setBackground(round(Color.rgb(28 + Color.red(source) * 4 / 10, 28 + Color.green(source) * 4 / 10,
            31 + Color.blue(source) * 4 / 10), 6));
    View mark = new View(this);
    mark.setBackground(round(source, 2));
    card.addView(mark, dp(4), -1);
    LinearLayout body = box(LinearLayout.VERTICAL);
    body.setPadding(dp(7), dp(5), dp(5), dp(6));
    TextView name = text(item.title, block ? 13 : 16, INK, true);
    // Timetable blocks clip the title to one line; list cards let it wrap.
    if (block) {
      name.setMaxLines(1);
      name.setEllipsize(TextUtils.TruncateAt.END);
    }
    body.addView(name, -1, -2);
    TextView time = text(plan.range(item), 12, 0xffefedf2, false);
    time.setPadding(0, dp(3), 0, 0);
    if (block) time.setSingleLine();
    body.addView(time, -1, -2);
    // In a block the place is shown only when the block is at least 72dp tall.
    if (!item.place.isEmpty() && (!block || height >= dp(72))) {
      TextView place = text(item.place, 13, 0xffefedf2, false);
      place.setPadding(0, dp(4), 0, 0);
      if (block) {
        place.setMaxLines(2);
        place.setEllipsize(TextUtils.TruncateAt.END);
      }
      body.addView(place, -1, -2);
    }
    card.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
    card.setContentDescription(item.title + " " + plan.range(item) + " " + item.place);
    if (block) {
      // Tapping a block opens the list scrolled to that event; tapping a list card opens the
      // browser.
      card.setOnClickListener(view -> {
        focus = item.begin;
        list = true;
        draw();
      });
    } else card.setOnClickListener(view -> web(false));
    return card;
  }

  private void row(LinearLayout parent, Agenda.Item item) {
    LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(-1, -2);
    place.setMargins(dp(12), dp(4), dp(12), dp(4));
    parent.addView(event(item, false, 0), place);
  }

  private void draw() {
    mode.setText(list ? "시간표" : "목록");
    mode.setContentDescription(list ? "시간표로 보기" : "목록으로 보기");
    allDay.setVisibility(View.GONE);
    // The all-day strip appears only in timetable mode; three items read "종일 · first 외 2개".
    if (!list && !plan.all.isEmpty()) {
      Agenda.Item first = plan.all.get(0);
      String allDayLabel = "종일  ·  " + first.title
              + (plan.all.size() > 1 ? " 외 " + (plan.all.size() - 1) + "개" : "");
      allDay.setText(allDayLabel);
      allDay.setContentDescription(allDayLabel + " 목록 보기");
      allDay.setTextColor(0xffedeaf4);
      allDay.setBackgroundColor(0xff3c3744);
      allDay.setVisibility(View.VISIBLE);
    }
    scroll.removeAllViews();
    LinearLayout stack = box(LinearLayout.VERTICAL);
    stack.setPadding(0, dp(6), 0, dp(6));
    scroll.addView(stack, -1, -2);
    if (list) {
      for (Agenda.Item item : plan.agenda.on(day)) row(stack, item);
      // After layout, scrolls to the top of the row whose begin equals focus, or to 0 if none
      // matches; child indexes match because the same on(day) sequence is walked again.
      stack.post(() -> {
        // Skips the scroll if a later draw() already replaced this stack.
        if (scroll.getChildAt(0) != stack) return;
        int target = 0, index = 0;
        for (Agenda.Item item : plan.agenda.on(day)) {
          if (item.begin == focus) { target = stack.getChildAt(index).getTop(); break; }
          index++;
        }
        scroll.scrollTo(0, target);
      });
      return;
    }

    FrameLayout canvas = new FrameLayout(this);
    // 76dp per hour, a 12dp top margin and a 50dp time column; content is the width left for event
    // blocks.
    int row = dp(76), edge = dp(12), time = dp(50);
    int content = scroll.getWidth() - time - edge;
    // 48 extra minutes give bottom room; at density 1 and 1440 minutes the canvas is 1488*76/60 =
    // 1884, plus 12, giving 1896px.
    stack.addView(canvas, -1, (plan.minutes + 48) * row / 60 + edge);
    // A line every 30 minutes, brighter on the hour; each half hour below it is a tappable cell
    // that passes its minute offset to QuickAdd.
    for (int minute = 0; minute <= plan.minutes; minute += 30) {
      final int at = minute;
      int placement = edge + minute * row / 60;
      View divider = new View(this);
      divider.setBackgroundColor(minute % 60 == 0 ? 0xff49494d : 0xff343438);
      int rule = Math.max(1, dp(0.6f));
      place(canvas, divider, time, placement, content, rule);
      if (minute < plan.minutes) {
        View cell = new View(this);
        cell.setContentDescription(plan.agenda.clock(plan.agenda.start + minute * 60000L) + " 일정 추가");
        cell.setOnClickListener(view -> QuickAdd.open(this, day, at));
        place(canvas, cell, time, placement, content, row / 2);
      }
      if (minute % 60 == 0) {
        // Hour labels are centred on their line by spanning one margin above and below it; the
        // final line reads 24:00.
        TextView label = text(minute == plan.minutes ? "24:00" : plan.agenda.clock(plan.agenda.start + minute * 60000L), 11, SOFT, false);
        label.setGravity(Gravity.CENTER);
        place(canvas, label, 0, placement - edge, time, edge * 2);
      }
    }
    for (DayPlan.Block event : plan.timed) {
      int placement = edge + event.top * row / 60;
      int size = (event.bottom - event.top) * row / 60 - dp(2);
      // Overlapping events share the width by lane; with content 300, 2 lanes and lane 1, left is
      // 50+150 and width is 150 minus 2dp.
      place(canvas, event(event.item, true, size), time + event.lane * content / event.lanes,
              placement, content / event.lanes - dp(2), size);
    }
    canvas.post(() -> {
      if (scroll.getChildAt(0) != stack) return;
      // Scrolls so the minute plan.focus returns sits one hour below the top, clamped at zero.
      int target = plan.focus(focus);
      int placement = canvas.getTop() + edge + target * row / 60;
      scroll.scrollTo(0, Math.max(0, placement - row));
    });
  }

  /**
   * Positions a child absolutely in the FrameLayout by using its margins as x and y.
   */
  private void place(FrameLayout canvas, View child, int left, int top, int width, int height) {
    FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(width, height);
    place.leftMargin = left;
    place.topMargin = top;
    canvas.addView(child, place);
  }
}
