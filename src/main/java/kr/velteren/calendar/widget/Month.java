/*
 * Builds and refreshes a home-screen widget that shows one month as a Sunday-first grid of 5 or 6
 * weeks, each day cell listing that day's events from the Android calendar provider. Like Today,
 * broadcasts go onto Today.serial. refresh fills one Agenda per placed widget, spanning the whole
 * grid of the month that widget shows, through Today.query with the saved selection and hide
 * setting, and skips drawing if those settings changed during the query. The shown month is kept
 * per widget in preferences; prev and next move it, and current brings it back to this month.
 */
package kr.velteren.calendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Locale;

/** 월간 달력 위젯의 업데이트, 달 이동, 클릭 흐름을 담당합니다. */
public final class Month extends AppWidgetProvider {
    static final String PREV = "kr.velteren.calendar.widget.PREV";
    static final String NEXT = "kr.velteren.calendar.widget.NEXT";
    static final String CURRENT = "kr.velteren.calendar.widget.CURRENT";
    static final DateTimeFormatter TITLE = DateTimeFormatter.ofPattern("yyyy년 M월", Locale.KOREA);
    private static final int INK = 0xFFF8F8FA, OUTSIDE = 0xFF6E6D78, SUNDAY = 0xFFFF8A80,
            SATURDAY = 0xFF8AB4F8, TODAY = 0xFF11675E;
    private static final int[] WEEKS = {R.id.week0, R.id.week1, R.id.week2, R.id.week3,
            R.id.week4, R.id.week5};
    private static final int[] CELLS = {R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3,
            R.id.cell4, R.id.cell5, R.id.cell6, R.id.cell7, R.id.cell8, R.id.cell9, R.id.cell10,
            R.id.cell11, R.id.cell12, R.id.cell13, R.id.cell14, R.id.cell15, R.id.cell16,
            R.id.cell17, R.id.cell18, R.id.cell19, R.id.cell20, R.id.cell21, R.id.cell22,
            R.id.cell23, R.id.cell24, R.id.cell25, R.id.cell26, R.id.cell27, R.id.cell28,
            R.id.cell29, R.id.cell30, R.id.cell31, R.id.cell32, R.id.cell33, R.id.cell34,
            R.id.cell35, R.id.cell36, R.id.cell37, R.id.cell38, R.id.cell39, R.id.cell40,
            R.id.cell41};

    /** 위젯이 보고 있는 달이며, 저장된 달이 없으면 이번 달입니다. */
    static YearMonth shown(Context c, int id) {
        String saved = Today.prefs(c).getString("month." + id, null);
        return saved == null ? YearMonth.now() : YearMonth.parse(saved);
    }

    /** by만큼 달을 옮기고, 0이면 이번 달로 돌아갑니다. */
    static void move(Context c, int id, int by) {
        var edit = Today.prefs(c).edit();
        if (by == 0) edit.remove("month." + id);
        else edit.putString("month." + id, shown(c, id).plusMonths(by).toString());
        edit.apply();
    }

    private static PendingIntent action(Context c, int id, String action) {
        // The action differs per button and the request code per widget, so each pair keeps its
        // own PendingIntent.
        return PendingIntent.getBroadcast(c, id, new Intent(c, Month.class).setAction(action)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void draw(Context c, AppWidgetManager m, int id, YearMonth month, Agenda a,
            String warning) {
        var v = new RemoteViews(c.getPackageName(), R.layout.month);
        LocalDate today = LocalDate.now(a.zone);
        // An empty month is not a problem; any other warning replaces the heartbeat and shows in
        // the note.
        boolean problem = warning != null && !Today.EMPTY.equals(warning);
        v.setTextViewText(R.id.title, TITLE.format(month));
        v.setOnClickPendingIntent(R.id.title,
                Today.activity(c, id, DayPlan.link(month.atDay(1), false)));
        v.setTextViewText(R.id.current, "오늘 " + today.getDayOfMonth() + "일");
        v.setOnClickPendingIntent(R.id.current, action(c, id, CURRENT));
        v.setOnClickPendingIntent(R.id.prev, action(c, id, PREV));
        v.setOnClickPendingIntent(R.id.next, action(c, id, NEXT));
        v.setOnClickPendingIntent(R.id.create, QuickAdd.today(c));
        v.setOnClickPendingIntent(R.id.settings, Today.activity(c, id, null));
        v.setOnClickPendingIntent(R.id.reload, CalendarChanges.button(c, Month.class));
        v.setTextViewText(R.id.note, problem ? warning : "");
        v.setViewVisibility(R.id.note, problem ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.status, problem ? "기기 일정 확인 필요"
                : "픽셀캘린더  ·  " + a.items.size() + "건  ·  기기 확인 " + CalendarChanges.stamp());
        int weeks = Agenda.weeks(month);
        for (int w = 0; w < WEEKS.length; w++)
            v.setViewVisibility(WEEKS[w], w < weeks ? View.VISIBLE : View.GONE);
        for (int i = 0; i < weeks * 7; i++) {
            LocalDate day = a.date.plusDays(i);
            var text = new StringBuilder().append(day.getDayOfMonth());
            for (var item : a.on(day)) text.append('\n').append(item.title);
            v.setTextViewText(CELLS[i], text);
            // Days of the neighbouring months are dimmed; Sunday and Saturday keep their colours.
            v.setTextColor(CELLS[i], !YearMonth.from(day).equals(month) ? OUTSIDE
                    : day.getDayOfWeek() == DayOfWeek.SUNDAY ? SUNDAY
                    : day.getDayOfWeek() == DayOfWeek.SATURDAY ? SATURDAY : INK);
            v.setInt(CELLS[i], "setBackgroundColor", day.equals(today) ? TODAY : 0);
            v.setOnClickPendingIntent(CELLS[i], DayPopup.intent(c, day, Long.MIN_VALUE));
        }
        m.updateAppWidget(id, v);
    }

    static void refresh(Context c) { AppWidgetManager m = AppWidgetManager.getInstance(c);
        int[] ids = m.getAppWidgetIds(new ComponentName(c, Month.class));
        if (ids.length == 0) return;
        var p = Today.prefs(c);
        var selected = p.getStringSet("sources", Collections.emptySet());
        boolean hide = p.getBoolean("hide", false);
        long now = System.currentTimeMillis();
        var months = new YearMonth[ids.length];
        var agendas = new Agenda[ids.length];
        var warnings = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            months[i] = shown(c, ids[i]);
            agendas[i] = new Agenda(now, ZoneId.systemDefault(), Agenda.first(months[i]),
                    Agenda.weeks(months[i]) * 7);
            try { warnings[i] = Today.query(c, agendas[i], selected, hide); }
            catch (RuntimeException e) {
                agendas[i].items.clear(); warnings[i] = "설정에서 캘린더를 확인하세요"; }
        }
        // Settings saved while the queries ran make this pass stale, so it draws nothing.
        if (!selected.equals(p.getStringSet("sources", Collections.emptySet()))
                || hide != p.getBoolean("hide", false)) return;
        for (int i = 0; i < ids.length; i++) draw(c, m, ids[i], months[i], agendas[i], warnings[i]);
    }

    @Override public void onReceive(Context c, Intent i) {
        String action = i.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            // 오늘 위젯도 없으면 저장된 캘린더 선택을 지웁니다.
            if (AppWidgetManager.getInstance(c)
                    .getAppWidgetIds(new ComponentName(c, Today.class)).length == 0)
                Today.prefs(c).edit().remove("sources").apply();
            CalendarChanges.watch(c, false);
            return;
        }
        var pending = goAsync();
        Context app = c.getApplicationContext();
        int id = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        Today.serial.execute(() -> {
            try {
                CalendarChanges.watch(app, false);
                if (Today.REFRESH.equals(action)) CalendarChanges.sync(app, true);
                else {
                    if (PREV.equals(action)) move(app, id, -1);
                    else if (NEXT.equals(action)) move(app, id, 1);
                    else if (CURRENT.equals(action)) move(app, id, 0);
                    refresh(app);
                }
            } finally { pending.finish(); } });
    }
}
