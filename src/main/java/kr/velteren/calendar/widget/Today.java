/*
 * Builds and refreshes a home-screen widget that lists today's calendar events, read from the
 * Android calendar provider. Broadcasts and update requests go onto one single-thread executor.
 * That worker refreshes the change watcher, then either syncs or calls refresh. refresh fills an
 * Agenda through query/read and passes the result, or a warning text, to draw for each widget
 * instance. It reads the saved selection and hide setting from preferences before and after the
 * query, and skips drawing if they changed in between. Calendars are matched to the saved
 * selection through Source keys, which are hashed from provider columns.
 */
package kr.velteren.calendar.widget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 오늘 일정 위젯의 업데이트, 설정, 클릭 흐름을 담당합니다. */
public final class Today extends AppWidgetProvider {
    static final String ROOT = "https://widget-home.example/";
    static final String REFRESH = "kr.velteren.calendar.widget.REFRESH";
    static final String EMPTY = "오늘은 일정이 없어요";
    /**
     * All updates run one at a time in submission order on this single worker, so refreshes and
     * syncs never overlap.
     */
    static final ExecutorService serial = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("widget", Context.MODE_PRIVATE); }
    static boolean allowed(Context c) { return c.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED; }

    static List<Source> sources(Context c) { return sources(c, false); }

    /**
     * The column order matters because Source reads columns by position. The access level is
     * appended as index 8 only when requested, and Source checks the column count before reading
     * it.
     */
    static List<Source> sources(Context c, boolean withAccess) { var s = new ArrayList<Source>();
        String[] cols = {Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME,
                Calendars.ACCOUNT_TYPE, Calendars.OWNER_ACCOUNT, Calendars.NAME,
                Calendars.VISIBLE, Calendars.SYNC_EVENTS};
        if (withAccess) cols = Arrays.copyOf(cols, cols.length + 1);
        if (withAccess) cols[cols.length - 1] = Calendars.CALENDAR_ACCESS_LEVEL;
        try (Cursor cur = c.getContentResolver().query(Calendars.CONTENT_URI, cols,
                null, null, Calendars.ACCOUNT_NAME + " ASC, " + Calendars.CALENDAR_DISPLAY_NAME + " ASC")) {
            // A null cursor becomes an IllegalStateException; refresh catches it as a
            // RuntimeException and shows a settings warning.
            if (cur == null) throw new IllegalStateException();
            while (cur.moveToNext()) s.add(new Source(cur));
        }
        return s;
    }

    /** UID 열을 읽을 수 없는 제공자에서는 UID 없이 다시 읽습니다. */
    static String query(Context c, Agenda a, Set<String> ids, boolean hide) {
        return query(c, a, ids, hide, false);
    }

    /**
     * First tries with the UID column. On IllegalArgumentException it clears partial results and
     * retries without UID. If that also fails and notes were requested, it recurses without notes,
     * which again tries UID first. Without notes, the second failure propagates.
     */
    static String query(Context c, Agenda a, Set<String> ids, boolean hide, boolean includeNotes) {
        try { return read(c, a, ids, hide, true, includeNotes); }
        catch (IllegalArgumentException first) {
            a.items.clear(); a.keys.clear();
            try { return read(c, a, ids, hide, false, includeNotes); }
            catch (IllegalArgumentException second) {
                if (!includeNotes) throw second;
                a.items.clear(); a.keys.clear();
                return query(c, a, ids, hide, false);
            }
        }
    }

    static String read(Context c, Agenda a, Set<String> ids, boolean hide, boolean uid,
            boolean includeNotes) {
        // Each early return yields a warning string that draw shows instead of rows; null means
        // rows were loaded.
        if (ids.isEmpty()) return "설정에서 캘린더를 선택하세요";
        if (!allowed(c)) return "설정에서 읽기 권한을 허용하세요";
        var requested = new ArrayList<String>();
        // Saved keys are matched against current provider calendars, so a selection whose
        // calendars are gone ends with the reselect message.
        for (var s : sources(c)) if (ids.contains(s.key)) requested.add(Long.toString(s.id));
        if (requested.isEmpty()) return "표시할 캘린더를 다시 선택하세요";
        var u = Instances.CONTENT_URI.buildUpon();
        // 로컬 구간과 UTC 구간을 모두 덮도록 조회 범위를 넓힙니다.
        ContentUris.appendId(u, Math.min(a.start, a.utcStart));
        ContentUris.appendId(u, Math.max(a.end, a.utcEnd));
        // Builds one placeholder per calendar id, e.g. three ids give "IN (?,?,?)", bound from
        // requested.
        var selection = Instances.CALENDAR_ID + " IN (" +
                String.join(",", Collections.nCopies(requested.size(), "?")) + ")";
        var columns = new ArrayList<>(Arrays.asList(Instances.EVENT_ID, Instances.BEGIN,
                Instances.END, Instances.ALL_DAY, Instances.DISPLAY_COLOR,
                Instances.STATUS, Instances.SELF_ATTENDEE_STATUS));
        if (uid) columns.add(Instances.UID_2445);
        // title records the index the title column would take, whether or not it is added; when
        // notes are included, location sits right after it at title + 1.
        int title = columns.size();
        if (!hide) columns.add(Instances.TITLE);
        if (includeNotes && !hide) columns.add(Instances.EVENT_LOCATION);
        // description is the next free index, so it still points at the description column when
        // location was inserted before it.
        int description = columns.size();
        if (!hide && uid) columns.add(Instances.DESCRIPTION);
        try (Cursor cur = c.getContentResolver().query(u.build(), columns.toArray(new String[0]),
                selection, requested.toArray(new String[0]), Instances.BEGIN + " ASC")) {
            if (cur == null) throw new IllegalStateException();
            while (cur.moveToNext()) {
                // Indices 5 and 6 are fixed, since status and self-attendee status precede every
                // optional column; cancelled events and declined invitations are dropped.
                if (cur.getInt(5) == Instances.STATUS_CANCELED
                        || cur.getInt(6) == Attendees.ATTENDEE_STATUS_DECLINED) continue;
                // The UID sits at index 7 only when uid is true. A blank or missing UID falls back
                // to an "id:" key built from the event id.
                String i = uid ? cur.getString(7) : null;
                a.include((i == null || i.trim().isEmpty() ? "id:" + cur.getLong(0) : "uid:" + i),
                        cur.getLong(1), cur.getLong(2), cur.getInt(3) != 0,
                        hide ? null : cur.getString(title),
                        QuickEvent.color(hide || !uid ? null : cur.getString(description),
                                cur.isNull(4) ? 0xFF11675E : cur.getInt(4) | 0xff000000),
                        hide, includeNotes && !hide ? cur.getString(title + 1) : null);
            }
        }
        a.sort();
        // An empty agenda returns the EMPTY text, which draw treats like success for click targets
        // and status.
        return a.items.isEmpty() ? EMPTY : null;
    }

    /** path가 없으면 설정 화면을, 있으면 해당 웹 페이지를 엽니다. */
    static PendingIntent activity(Context c, int id, String path) {
        // A PendingIntent is keyed by request code and intent. FLAG_UPDATE_CURRENT makes a repeat
        // call with the same id replace the stored intent rather than keep the old one.
        Intent i = path == null ? new Intent(c, Settings.class) :
                new Intent(Intent.ACTION_VIEW, Uri.parse(ROOT + path));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void draw(Context c, AppWidgetManager m, int id, Agenda a, String warning) {
        var p = c.getPackageName();
        var v = new RemoteViews(p, R.layout.today);
        v.setTextViewText(R.id.day, Agenda.DATE.format(a.date));
        var settings = activity(c, 1, null);
        var quickDay = DayPopup.intent(c, a.date, Long.MIN_VALUE);
        // With no rows to show because of a real warning, tapping the card opens settings; on
        // success or an empty day it opens the day view.
        v.setOnClickPendingIntent(R.id.card, warning == null || EMPTY.equals(warning)
                ? quickDay : settings);
        v.setOnClickPendingIntent(R.id.day, quickDay);
        v.setOnClickPendingIntent(R.id.config, settings);
        v.setOnClickPendingIntent(R.id.add, QuickAdd.today(c));
        v.setOnClickPendingIntent(R.id.reload, CalendarChanges.button(c, Today.class));
        var opts = m.getAppWidgetOptions(id);
        boolean landscape = c.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Landscape uses the minimum reported height and portrait the maximum, with 155 as the
        // default when no option is stored.
        int height = opts.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 155);
        // Fits rows into the height, clamped to 1..10: 155 gives (155-73)/26 = 3 rows, 400 gives
        // 12 capped to 10, and 80 gives 0 raised to 1.
        int shown = Math.min(a.items.size(), Math.min(
                10, Math.max(1, (height - 73) / 26)));
        // Items beyond the visible rows are counted and shown in the status text, e.g. 5 items
        // with 3 shown adds "+2".
        int hidden = a.items.size() - shown;
        String heartbeat = "픽셀캘린더  ·  " + a.items.size() + "건"
                + (hidden > 0 ? "  (+" + hidden + "건 더)" : "")
                + "  ·  기기 확인 " + CalendarChanges.stamp();
        v.setTextViewText(R.id.status, warning == null || EMPTY.equals(warning)
                ? heartbeat : "기기 일정 확인 필요");
        // Rows are cleared before adding so repeated draws do not stack lines.
        v.removeAllViews(R.id.rows);
        if (warning != null) {
            var line = new RemoteViews(p, R.layout.line);
            line.setViewVisibility(R.id.time, View.GONE);
            line.setViewVisibility(R.id.bar, View.GONE);
            line.setTextViewText(R.id.title, warning);
            v.addView(R.id.rows, line);
        } else {
            for (int i = 0; i < shown; i++) {
                var item = a.items.get(i);
                var line = new RemoteViews(p, R.layout.line);
                // 행을 누르면 해당 일정 시각으로 DayPopup을 엽니다.
                line.setOnClickPendingIntent(R.id.agendaLine,
                        DayPopup.intent(c, a.date, item.begin));
                line.setInt(R.id.bar, "setBackgroundColor", item.color);
                line.setTextViewText(R.id.time, item.time);
                line.setTextViewText(R.id.title, item.title);
                // Items with rank 3 get a fixed alternate title color; other ranks keep the layout
                // default.
                if (item.rank == 3)
                    line.setTextColor(R.id.title, 0xFF687674);
                v.addView(R.id.rows, line);
            }
        }
        m.updateAppWidget(id, v);
    }

    static void refresh(Context c) { AppWidgetManager m = AppWidgetManager.getInstance(c);
        int[] ids = m.getAppWidgetIds(new ComponentName(c, Today.class));
        if (ids.length == 0) return;
        var a = new Agenda(System.currentTimeMillis(), ZoneId.systemDefault());
        var p = prefs(c);
        // The set is kept and compared after the query to detect settings saved while the query
        // was running.
        var selected = p.getStringSet("sources", Collections.emptySet());
        boolean hide = p.getBoolean("hide", false);
        String warning;
        try { warning = query(c, a, selected, hide); }
        catch (RuntimeException e) { a.items.clear(); warning = "설정에서 캘린더를 확인하세요"; }
        var latest = p.getStringSet("sources", Collections.emptySet());
        // If the selection or hide flag changed during the query, this pass draws nothing rather
        // than show results for stale settings.
        if (!selected.equals(latest) || hide != p.getBoolean("hide", false)) return;
        for (int id : ids) draw(c, m, id, a, warning);
    }

    /** 감시자를 갱신한 뒤 오늘 위젯과 월 위젯을 차례로 다시 그립니다. */
    static void update(Context c) { Context app = c.getApplicationContext();
        // Uses the application context because the work outlives the caller.
        serial.execute(() -> { CalendarChanges.watch(app, false);
            refresh(app); Month.refresh(app); });
    }

    @Override public void onReceive(Context c, Intent i) {
        // Runs synchronously when the last widget of this type is removed; no agenda is drawn.
        if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(i.getAction())) {
            // 월 위젯도 없으면 저장된 캘린더 선택을 지웁니다.
            if (AppWidgetManager.getInstance(c)
                    .getAppWidgetIds(new ComponentName(c, Month.class)).length == 0)
                prefs(c).edit().remove("sources").apply();
            CalendarChanges.watch(c, false);
            return;
        }
        // goAsync keeps the broadcast alive until finish, which the finally block calls even if
        // the work throws.
        var pending = goAsync();
        // 백그라운드 작업에는 수신자 Context 대신 앱 Context를 넘깁니다.
        Context app = c.getApplicationContext();
        serial.execute(() -> {
            try {
                CalendarChanges.watch(app, false);
                boolean demand = REFRESH.equals(i.getAction());
                // REFRESH and TICK both go to sync; only REFRESH passes demand as true. Any other
                // action redraws directly.
                if (demand || CalendarChanges.TICK.equals(i.getAction()))
                    CalendarChanges.sync(app, demand);
                else refresh(app);
            } finally { pending.finish(); } });
    }

    /** 캘린더 제공자의 캘린더 한 행과 그 행에서 만든 고정 키를 담습니다. */
    static final class Source {
        final long id; final boolean visible, synced;
        final String title, account, accountType, owner, key;
        final boolean owns, primary;
        Source(Cursor row) {
            // Indices follow the column order built in sources, so the two lists must change
            // together.
            id = row.getLong(0); visible = row.getInt(6) != 0; synced = row.getInt(7) != 0;
            title = Objects.toString(row.getString(1), "이름 없는 캘린더");
            account = Objects.toString(row.getString(2), "이 기기");
            accountType = row.getString(3); owner = row.getString(4);
            // owns can only be true when the cursor carries the access-level column, i.e. it came
            // from sources(c, true).
            owns = row.getColumnCount() > 8 && row.getInt(8) >= Calendars.CAL_ACCESS_OWNER;
            // primary requires a Google account type and a calendar name equal to the account
            // name, ignoring case.
            primary = "com.google".equals(accountType)
                    && account.equalsIgnoreCase(row.getString(5));
            // The key hashes id, account, type, owner and name with SHA-256 and Base64 without
            // line breaks. Null columns concatenate as "null". The id is included, so a calendar
            // re-created under a new id gets a new key.
            var material = id + "\n" + account + "\n" + row.getString(3) + "\n"
                    + row.getString(4) + "\n" + row.getString(5);
            try { key = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
