/*
 * Drives the app end to end under Robolectric through the Phone base class. Each test grants
 * calendar access, saves a calendar selection, places widgets, and then sends widget broadcasts or
 * taps views. It lets settle drain the main looper and the serial worker before reading back
 * widget views, started activities, toasts, scheduled jobs, alarms and sync requests. The helpers
 * here read a widget's agenda rows, count sync requests for one account, and build JobParameters
 * by reflection so the job service can be started directly.
 */
package kr.velteren.calendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.AlarmManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** One test for each job in jobs.md, run the way the phone runs the app. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Phone {
    /**
     * The account whose sync requests on the calendar authority are counted by syncs and checked
     * for the expedited extra.
     */
    private static final Account MINJI = new Account("minji.kim@gmail.com", "com.google");

    /**
     * Collects the title text of each child row under R.id.rows of the widget's inflated view, in
     * display order; the Today widget tests compare it with the expected events or with the single
     * warning row shown when nothing is selected.
     */
    private List<String> rows(int widget) {
        var rows = (ViewGroup) view(widget, R.id.rows);
        var titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /**
     * A null status means no sync was ever requested for this account and authority, so it counts
     * as 0 instead of failing on a null dereference.
     */
    private int syncs() {
        var status = ShadowContentResolver.getStatus(MINJI, CalendarContract.AUTHORITY);
        return status == null ? 0 : status.syncRequests;
    }

    private JobScheduler jobs() { return app.getSystemService(JobScheduler.class); }

    /**
     * Alarms as Robolectric records them; the tests expect one repeating alarm while the app is
     * active and none once it is not.
     */
    private List<?> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * JobParameters has no public constructor, so this calls a hidden one by reflection with only
     * the job id and empty bundles set; the argument types and order must match that constructor
     * on the Android level Robolectric runs, or callConstructor fails.
     */
    private static JobParameters params(int job) {
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job),
                ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    /**
     * With nothing selected, the widget shows one warning row and the card opens Settings; after
     * access, a selection and a tall height, the rows hold the day's events and the card opens the
     * day instead.
     */
    @Test public void todayWidgetListsTodaysEventsAndOpensItsScreens() {
        int id = place(Today.class);
        update(Today.class, id);
        assertEquals(List.of("설정에서 캘린더를 선택하세요"), rows(id));
        assertEquals(Settings.class.getName(), tap(id, R.id.card).getComponent().getClassName());

        allow();
        select("민지", "휴대폰");
        Bundle tall = new Bundle();
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
        // The max-height option is stored before the next update so that update draws with it.
        widgets.updateAppWidgetOptions(id, tall);
        update(Today.class, id);
        assertEquals(Agenda.DATE.format(LocalDate.now()), text(id, R.id.day));
        // The cancelled event and the declined invitation stay out.
        assertEquals(Set.of("야간 배포 점검", "연말 정리 주간", "아침 운동", "팀 주간 회의", "디자인 리뷰",
                "점심 약속", "가족 저녁", "스탠드업"), Set.copyOf(rows(id)));
        // The status ends with the device-check stamp, which changes from run to run, so only the
        // brand and the count of 8 are compared.
        assertTrue(text(id, R.id.status).startsWith("픽셀캘린더  ·  8건  ·  기기 확인 "));

        Intent day = tap(id, R.id.card);
        assertEquals(DayPopup.class.getName(), day.getComponent().getClassName());
        assertEquals(LocalDate.now().toString(), day.getStringExtra("day"));
        assertEquals(Settings.class.getName(), tap(id, R.id.config).getComponent().getClassName());
        assertEquals(QuickAdd.class.getName(), tap(id, R.id.add).getComponent().getClassName());
        // The reload tap starts no activity; it sends the REFRESH broadcast, checked as the last
        // one sent.
        tap(id, R.id.reload);
        var sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Today.REFRESH, sent.get(sent.size() - 1).getAction());
    }

    /**
     * Places a month widget with three calendars selected and checks the title, the grid cells,
     * the sixth week row, paging and the reload status.
     */
    @Test public void monthWidgetShowsTheGridAndPagesMonths() {
        allow();
        select("민지", "대한민국의 휴일", "휴대폰");
        int id = place(Month.class);
        update(Month.class, id);
        YearMonth month = YearMonth.now();
        LocalDate first = Agenda.first(month);
        // Index of today's cell, counted in days from the grid's first day; e.g. a grid starting
        // on the 28th of a 31-day month puts the 1st at 4 and the 3rd at 6.
        int today = (int) (LocalDate.now().toEpochDay() - first.toEpochDay());
        // Resource ids of the grid cells in order, so cells[i] shows the day first + i.
        int[] cells = {R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5,
                R.id.cell6, R.id.cell7, R.id.cell8, R.id.cell9, R.id.cell10, R.id.cell11,
                R.id.cell12, R.id.cell13, R.id.cell14, R.id.cell15, R.id.cell16, R.id.cell17,
                R.id.cell18, R.id.cell19, R.id.cell20, R.id.cell21, R.id.cell22, R.id.cell23,
                R.id.cell24, R.id.cell25, R.id.cell26, R.id.cell27, R.id.cell28, R.id.cell29,
                R.id.cell30, R.id.cell31, R.id.cell32, R.id.cell33, R.id.cell34, R.id.cell35};
        assertEquals(Month.TITLE.format(month), text(id, R.id.title));
        // Cell 0 begins with the grid's first day number, which belongs to the previous month
        // unless the month starts on a Sunday.
        assertEquals(Integer.toString(first.getDayOfMonth()), text(id, R.id.cell0).split("\n")[0]);
        // Today's cell holds the day number, then the all-day event on the next line; the cell
        // text is the failure message.
        String cell = text(id, cells[today]);
        assertTrue(cell, cell.startsWith(LocalDate.now().getDayOfMonth() + "\n연말 정리 주간\n"));
        assertTrue(cell.contains("가족 저녁"));
        // The sixth week row is visible only when Agenda.weeks gives 6 for this month.
        assertEquals(Agenda.weeks(month) == 6 ? View.VISIBLE : View.GONE,
                view(id, R.id.week5).getVisibility());

        // Next then prev moves the saved month one forward and one back, so the title returns to
        // this month; each tap runs Month.onReceive on the worker, which tap waits for through
        // settle.
        tap(id, R.id.next);
        assertEquals(Month.TITLE.format(month.plusMonths(1)), text(id, R.id.title));
        tap(id, R.id.prev);
        assertEquals(Month.TITLE.format(month), text(id, R.id.title));
        // A cell tap opens DayPopup with that cell's date.
        Intent day = tap(id, cells[today]);
        assertEquals(DayPopup.class.getName(), day.getComponent().getClassName());
        assertEquals(LocalDate.now().toString(), day.getStringExtra("day"));
        // Reload on the month widget ends with its status line reporting the sync request instead
        // of the event count.
        tap(id, R.id.reload);
        assertTrue(text(id, R.id.status).startsWith("Google 동기화 요청  ·  "));
    }

    /**
     * Checks that a single reload tap reaches both widgets, and that the job it leaves pending
     * finishes and restores the event-count status.
     */
    @Test public void refreshSyncsTheAccountsAndReportsInBothWidgets() {
        allow();
        select("민지");
        int today = place(Today.class), month = place(Month.class);
        update(Today.class, today);
        // One reload tap requests one expedited sync and reports it in both widgets and a toast.
        // It also leaves job 1302 pending.
        tap(today, R.id.reload);
        assertEquals(1, syncs());
        assertTrue(ShadowContentResolver.getStatus(MINJI, CalendarContract.AUTHORITY)
                .syncExtras.getBoolean("expedited"));
        assertTrue(text(today, R.id.status).startsWith("Google 동기화 요청  ·  "));
        assertTrue(text(month, R.id.status).startsWith("Google 동기화 요청  ·  "));
        assertEquals("Google 동기화 요청", ShadowToast.getTextOfLatestToast());
        assertNotNull(jobs().getPendingJob(1302));

        // Starting job 1302 directly returns true, so the service keeps working after onStartJob;
        // after settle it has finished the job and the Today status shows the event count again.
        var service = Robolectric.buildService(CalendarChanges.class).create().get();
        assertTrue(service.onStartJob(params(1302)));
        settle();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(text(today, R.id.status).startsWith("픽셀캘린더  ·  "));
    }

    /**
     * Checks that the repeating alarm, the TICK sync and the watch job follow the active state and
     * the autoSync setting.
     */
    @Test public void autoSyncAndWatchFollowTheActiveState() {
        allow();
        select("민지");
        int id = place(Today.class);
        update(Today.class, id);
        // Updating an active widget leaves one alarm repeating every 5 × 60,000 ms and job 1301
        // with content trigger URIs.
        assertEquals(1, alarms().size());
        assertEquals(5 * 60_000L, shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm().interval);
        assertNotNull(jobs().getPendingJob(1301).getTriggerContentUris());

        // A TICK requests a sync like reload does, but shows no toast.
        send(new Intent(CalendarChanges.TICK).setClass(app, Today.class));
        assertEquals(1, syncs());
        assertNull(ShadowToast.getTextOfLatestToast());

        var service = Robolectric.buildService(CalendarChanges.class).create().get();
        // The job is cancelled first, so finding 1301 pending afterwards shows that running it
        // scheduled it again; the service also leaves the job unfinished.
        jobs().cancel(1301);
        assertTrue(service.onStartJob(params(1301)));
        settle();
        assertNotNull(jobs().getPendingJob(1301));
        assertFalse(shadowOf(service).getIsJobFinished());

        // With autoSync off, a TICK adds no sync request and the alarm is gone.
        Today.prefs(app).edit().putBoolean("autoSync", false).commit();
        send(new Intent(CalendarChanges.TICK).setClass(app, Today.class));
        assertEquals(1, syncs());
        assertEquals(0, alarms().size());

        // Clearing the selection while autoSync stays on makes the next update drop both the watch
        // job and the alarm.
        Today.prefs(app).edit().putBoolean("autoSync", true).remove("sources").commit();
        update(Today.class, id);
        assertNull(jobs().getPendingJob(1301));
        assertEquals(0, alarms().size());
    }

    /**
     * Walks Settings from the permission request through saving a calendar and the hide flag, then
     * turns widget display off again.
     */
    @Test public void settingsAsksForAccessThenSavesTheChosenCalendars() {
        var controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        View root = settings.getWindow().getDecorView();
        // The allow button requests READ_CALENDAR; the test then grants it and delivers the result
        // by hand, after which the accounts and the device calendars are listed.
        find(root, "캘린더 읽기 허용").performClick();
        assertEquals(Manifest.permission.READ_CALENDAR,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        allow();
        settings.onRequestPermissionsResult(12, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertNotNull(find(root, "minji.kim@gmail.com"));
        assertNotNull(find(root, "이 기기"));
        ((CheckBox) find(root, "민지 · 기본 (새 일정)")).setChecked(true);
        ((CheckBox) find(root, "일정 제목 숨기기")).setChecked(true);
        find(root, "선택 저장").performClick();
        settle();
        // Saving with one calendar checked stores one source key and the hide flag, and shows the
        // saved toast.
        assertEquals(1, Today.prefs(app).getStringSet("sources", Set.of()).size());
        assertTrue(Today.prefs(app).getBoolean("hide", false));
        assertEquals("위젯 설정을 저장했어요.", ShadowToast.getTextOfLatestToast());

        // Turning widget display off empties the saved selection and unchecks the calendar row.
        find(root, "위젯 일정 표시 끄기").performClick();
        settle();
        assertTrue(Today.prefs(app).getStringSet("sources", Set.of()).isEmpty());
        assertFalse(((CheckBox) find(root, "민지")).isChecked());
    }

    /**
     * Opens DayPopup for today and checks the event count, the side-by-side timetable, and the add
     * and open-calendar actions.
     */
    @Test public void dayPopupShowsTheDaysTimetableAndItsActions() {
        allow();
        select("민지", "휴대폰");
        LocalDate today = LocalDate.now();
        // The PendingIntent a month cell uses is unwrapped to its saved Intent, so the popup opens
        // as a cell tap would, with the same Long.MIN_VALUE argument.
        Intent open = shadowOf(DayPopup.intent(app, today, Long.MIN_VALUE)).getSavedIntent();
        DayPopup popup = Robolectric.buildActivity(DayPopup.class, open).setup().get();
        settle();
        View root = popup.getWindow().getDecorView();
        assertNotNull(find(root, "일정 8개"));
        assertNotNull(find(root, "종일  ·  연말 정리 주간"));
        // The timetable fits, and the two overlapping meetings stand side by side.
        assertEquals(View.VISIBLE, find(root, "목록").getVisibility());
        // Each title's grandparent is taken as the event block; equal widths and the review
        // starting at or right of the meeting's right edge show the two overlapping meetings in
        // separate columns.
        var meeting = (View) find(root, "팀 주간 회의").getParent().getParent();
        var review = (View) find(root, "디자인 리뷰").getParent().getParent();
        assertEquals(meeting.getWidth(), review.getWidth());
        assertTrue(review.getLeft() >= meeting.getRight());
        // Tapping a block shows its timetable detail with the meeting's time range.
        meeting.performClick();
        settle();
        assertNotNull(find(root, "시간표"));
        assertNotNull(find(root, "10:00 – 11:00"));
        // The add button for the day starts QuickAdd with that date and slot -1.
        find(root, today.getMonthValue() + "월 " + today.getDayOfMonth() + "일에 추가").performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(QuickAdd.class.getName(), add.getComponent().getClassName());
        assertEquals(today.toString(), add.getStringExtra("day"));
        assertEquals(-1, add.getIntExtra("slot", 0));
        // Opening the calendar sends a link carrying the date, and the popup finishes.
        find(root, "달력 열기").performClick();
        assertEquals(Uri.parse("https://calendar.example/?open=day&date=" + today),
                shadowOf(app).getNextStartedActivity().getData());
        assertTrue(popup.isFinishing());
    }

    /**
     * Opens QuickAdd for a day with slot -1, the same extras the popup's add button sends, and
     * waits for its loading to settle.
     */
    private QuickAdd quickAdd(LocalDate day) {
        var open = new Intent(app, QuickAdd.class).putExtra("day", day.toString()).putExtra("slot", -1);
        QuickAdd form = Robolectric.buildActivity(QuickAdd.class, open).setup().get();
        settle();
        return form;
    }

    /**
     * Reads a private field by reflection; the type is inferred at the call site, so a wrong type
     * only fails with ClassCastException when the value is used.
     */
    private static <T> T field(QuickAdd form, String name) { return ReflectionHelpers.getField(form, name); }

    /**
     * Counts event instances with exactly this title from 0 to Long.MAX_VALUE / 2 ms, given as the
     * begin and end path segments of the Instances URI.
     */
    private int saved(String title) {
        var span = CalendarContract.Instances.CONTENT_URI.buildUpon();
        android.content.ContentUris.appendId(span, 0);
        android.content.ContentUris.appendId(span, Long.MAX_VALUE / 2);
        try (var rows = app.getContentResolver().query(span.build(), new String[]{"title"},
                "title=?", new String[]{title}, null)) {
            return rows.getCount();
        }
    }

    /**
     * Walks QuickAdd through an empty title, typed end times and a rotation, then saves once and
     * checks that a second save of the same event adds nothing.
     */
    @Test public void quickAddSavesOnceThenFindsTheDuplicate() {
        allow();
        select("민지");
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        QuickAdd form = quickAdd(tomorrow);
        assertEquals("minji.kim@gmail.com", this.<TextView>field(form, "target").getText().toString());
        // Saving with an empty title only shows the missing-title message.
        this.<TextView>field(form, "save").performClick();
        assertEquals("일정 제목을 입력하세요.", this.<TextView>field(form, "message").getText().toString());

        // A typed end time must read as a clock time and come after the start.
        this.<TextView>field(form, "to").performClick();
        // The second entry of the end-time list opens the dialog for a typed time.
        var list = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        list.getChildAt(1).performClick();
        var dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        var typed = (EditText) dialog.findViewById(android.R.id.custom).findFocus();
        // 2400 is refused as a clock time and 0830 for not coming after the start; 1030 is
        // accepted and stored as 630 minutes (10 × 60 + 30).
        typed.setText("2400");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(typed.getError());
        // The error is cleared so the next assertion sees an error set by the 0830 attempt.
        typed.setError(null);
        typed.setText("0830");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(typed.getError());
        typed.setText("1030");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(630, (int) ReflectionHelpers.getField(form, "end"));

        // Turning the phone keeps what was typed.
        var turning = Robolectric.buildActivity(QuickAdd.class, form.getIntent()).setup();
        this.<EditText>field(turning.get(), "title").setText("메모");
        var turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped to mimic landscape; the old width comes from the app
        // configuration because turned's own width was already overwritten.
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = app.getResources().getConfiguration().screenWidthDp;
        turning.configurationChange(turned);
        assertEquals("메모", this.<EditText>field(turning.get(), "title").getText().toString());
        // Destroys the rotated copy so only the original form is left to save.
        turning.pause().stop().destroy();

        this.<EditText>field(form, "title").setText("치과 재검진");
        this.<TextView>field(form, "save").performClick();
        settle();
        String done = ShadowToast.getTextOfLatestToast();
        // The save inserts one event, opens DayPopup for that day and finishes the form.
        assertEquals(1, saved("치과 재검진"));
        Intent day = shadowOf(app).getNextStartedActivity();
        assertEquals(DayPopup.class.getName(), day.getComponent().getClassName());
        assertEquals(tomorrow.toString(), day.getStringExtra("day"));
        assertTrue(form.isFinishing());

        // A second form with a trailing space and the same end time inserts no event with the
        // trimmed title, and shows a toast that differs from the first save's.
        form = quickAdd(tomorrow);
        this.<EditText>field(form, "title").setText("치과 재검진 ");
        ReflectionHelpers.setField(form, "end", 630);
        this.<TextView>field(form, "save").performClick();
        settle();
        assertEquals(1, saved("치과 재검진"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(done.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Checks that QuickAdd needs a writable target calendar and write access before it inserts
     * anything.
     */
    @Test public void quickAddNeedsAWritableCalendarAndWriteAccess() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // With only this calendar selected, QuickAdd has no target: save is disabled and tapping
        // the target opens Settings.
        select("휴대폰");
        QuickAdd form = quickAdd(LocalDate.now());
        assertFalse(this.<TextView>field(form, "save").isEnabled());
        this.<TextView>field(form, "target").performClick();
        assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With a target chosen but only read access, save asks for WRITE_CALENDAR; a denial
        // re-enables save, shows a message and inserts nothing.
        select("민지");
        form = quickAdd(LocalDate.now());
        this.<EditText>field(form, "title").setText("회의");
        this.<TextView>field(form, "save").performClick();
        assertEquals(Manifest.permission.WRITE_CALENDAR,
                shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        form.onRequestPermissionsResult(16, new String[]{Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(this.<TextView>field(form, "save").isEnabled());
        assertFalse(this.<TextView>field(form, "message").getText().toString().isEmpty());
        assertEquals(0, saved("회의"));
    }

    /**
     * Checks that DISABLED clears the selection and the watch only after the last widget of either
     * kind is removed.
     */
    @Test public void removingTheLastWidgetsClearsTheSelectionAndTheWatch() {
        allow();
        select("민지");
        int today = place(Today.class), month = place(Month.class);
        update(Today.class, today);
        assertNotNull(jobs().getPendingJob(1301));

        // With a Today widget still placed, the month widget's DISABLED keeps the selection and
        // job 1301.
        remove(month);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, Month.class));
        assertEquals(1, Today.prefs(app).getStringSet("sources", Set.of()).size());
        assertNotNull(jobs().getPendingJob(1301));

        // Once the last widget is gone, DISABLED clears the selection, cancels job 1301 and
        // removes the alarm.
        remove(today);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, Today.class));
        assertTrue(Today.prefs(app).getStringSet("sources", Set.of()).isEmpty());
        assertNull(jobs().getPendingJob(1301));
        assertEquals(0, alarms().size());
    }
}
