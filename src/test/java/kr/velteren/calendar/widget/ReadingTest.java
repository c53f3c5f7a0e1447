/*
 * Checks how Today.query and Today.read fill an Agenda from the calendar provider, how
 * QuickStore.insert guards writes, and when CalendarChanges.active holds. The provider is Lacking,
 * which throws IllegalArgumentException for any requested column named in its static missing set.
 * everyColumn empties that set before each test, because a static value would otherwise carry over
 * from the previous test.
 */
package kr.velteren.calendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CalendarProvider;

/** How the app reads and writes the calendar: column fallbacks, warnings, duplicates, the active state. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends Phone {
    /** A calendar whose provider lacks some columns, as older providers do. */
    public static class Lacking extends CalendarProvider {
        /**
         * Static so a test can change it after Robolectric has created the provider; every
         * instance shares it.
         */
        static Set<String> missing = Set.of();

        /**
         * One missing column fails the whole query before the parent runs; otherwise the parent
         * answers unchanged.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            for (String column : projection)
                if (missing.contains(column)) throw new IllegalArgumentException(column);
            return super.query(uri, projection, selection, args, sort);
        }
    }

    @Override Class<? extends CalendarProvider> calendar() { return Lacking.class; }

    @Before public void everyColumn() { Lacking.missing = Set.of(); }

    private Set<String> chosen() { return Today.prefs(app).getStringSet("sources", Set.of()); }

    /**
     * An agenda for the current day in the system zone, through the two-argument constructor.
     */
    private Agenda today() { return new Agenda(System.currentTimeMillis(), ZoneId.systemDefault()); }

    private Agenda.Item item(Agenda a, String title) {
        return a.items.stream().filter(i -> i.title.equals(title)).findFirst().orElseThrow();
    }

    @Test public void queryDropsTheColumnsAProviderLacks() {
        allow();
        select("민지");
        Agenda full = today();
        // With every column, each key starts with uid:, and the meeting has its place and
        // COLORS[3].
        assertNull(Today.query(app, full, chosen(), false, true));
        assertEquals("3층 회의실", item(full, "팀 주간 회의").place);
        assertEquals(QuickEvent.COLORS[3], item(full, "팀 주간 회의").color);
        assertTrue(full.keys.stream().allMatch(k -> k.startsWith("uid:")));

        // Without the location column the query still succeeds, with the same items and empty
        // places.
        Lacking.missing = Set.of("eventLocation");
        Agenda noPlaces = today();
        assertNull(Today.query(app, noPlaces, chosen(), false, true));
        assertEquals(full.items.size(), noPlaces.items.size());
        assertEquals("", item(noPlaces, "팀 주간 회의").place);

        // Without uid2445, every key falls back to an id: prefix while the item count stays the
        // same.
        Lacking.missing = Set.of("uid2445");
        Agenda noUid = today();
        assertNull(Today.query(app, noUid, chosen(), false));
        assertEquals(full.items.size(), noUid.items.size());
        assertTrue(noUid.keys.stream().allMatch(k -> k.startsWith("id:")));
        assertEquals(0xff3269c5, item(noUid, "팀 주간 회의").color);

        // Without title the query throws; the Today widget then shows the warning asking to check
        // the calendars.
        Lacking.missing = Set.of("title");
        assertThrows(IllegalArgumentException.class, () -> Today.query(app, today(), chosen(), false, true));
        int id = place(Today.class);
        update(Today.class, id);
        TextView line = (TextView) view(id, R.id.rows).findViewById(R.id.title);
        assertEquals("설정에서 캘린더를 확인하세요", line.getText().toString());
    }

    @Test public void readWarnsWhatIsMissingAndHidesTitles() {
        // Warnings follow the checks in turn: no selection, then no read access, then a selection
        // matching no calendar; selecting only the holiday calendar returns Today.EMPTY for today.
        assertEquals("설정에서 캘린더를 선택하세요", Today.read(app, today(), Set.of(), false, true, false));
        assertEquals("설정에서 읽기 권한을 허용하세요", Today.read(app, today(), Set.of("x"), false, true, false));
        allow();
        assertEquals("표시할 캘린더를 다시 선택하세요", Today.read(app, today(), Set.of("x"), false, true, false));
        select("대한민국의 휴일");
        assertEquals(Today.EMPTY, Today.read(app, today(), chosen(), false, true, false));

        select("휴대폰");
        Agenda hidden = today();
        // With hide set, the single event gets a generic title and an empty place.
        assertNull(Today.read(app, hidden, chosen(), true, true, true));
        assertEquals(1, hidden.items.size());
        assertEquals("일정", hidden.items.get(0).title);
        assertEquals("", hidden.items.get(0).place);
    }

    /**
     * Checks that a cancelled copy does not count as a duplicate and that insert still needs the
     * target selected and write access.
     */
    @Test public void aCancelledCopyDoesNotBlockTheWriteButTheTargetMustStillBeChosen() {
        allow();
        select("민지");
        Today.Source minji = Today.sources(app, true).stream().filter(s -> s.title.equals("민지")).findFirst().orElseThrow();
        var event = new QuickEvent(LocalDate.now().plusDays(2), ZoneId.systemDefault(), 900, 960, false, false, "검진", "", 1);
        var cancelled = new ContentValues();
        cancelled.put(Events.CALENDAR_ID, minji.id);
        cancelled.put(Events.TITLE, "검진");
        cancelled.put(Events.DTSTART, event.begin);
        cancelled.put(Events.DTEND, event.end);
        cancelled.put(Events.EVENT_TIMEZONE, event.zone);
        cancelled.put(Events.STATUS, Events.STATUS_CANCELED);
        // A cancelled event with the same title and times is inserted directly, yet the first
        // insert succeeds and an identical second one returns false.
        app.getContentResolver().insert(Events.CONTENT_URI, cancelled);
        assertTrue(QuickStore.insert(app, minji, event));
        assertFalse(QuickStore.insert(app, minji, event));

        var later = new QuickEvent(LocalDate.now().plusDays(3), ZoneId.systemDefault(), 900, 960, false, false, "검진", "", 1);
        // Once the target is no longer selected, insert throws SecurityException and targets is
        // empty; it throws again with the target selected but write access denied.
        select("휴대폰");
        assertThrows(SecurityException.class, () -> QuickStore.insert(app, minji, later));
        assertTrue(QuickStore.targets(app).isEmpty());
        select("민지");
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        assertThrows(SecurityException.class, () -> QuickStore.insert(app, minji, later));
    }

    @Test public void theAppIsActiveOnlyWithAccessACalendarAndAWidget() {
        allow();
        select("민지");
        // Access and a selection are not enough without a placed widget; later, denying read
        // access or saving an empty selection turns it off again.
        assertFalse(CalendarChanges.active(app));
        place(Month.class);
        assertTrue(CalendarChanges.active(app));
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        assertFalse(CalendarChanges.active(app));
        allow();
        Today.prefs(app).edit().putStringSet("sources", new HashSet<>()).commit();
        assertFalse(CalendarChanges.active(app));
    }
}
