/*
 * Pins the calendar widget's rules by feeding events to Agenda, DayPlan, QuickEvent and SyncPlan
 * and checking what comes back. Event times are built with the at and utc helpers, so each case
 * reads as local clock times in a named zone or as UTC midnights. Agenda's include takes a key,
 * begin and end millis, an all-day flag and then the title, and titles() reads back the shown
 * titles in list order. DayPlan is always built from a filled Agenda, and the shared plan helper
 * gives several tests the same six-event Christmas Eve in Seoul.
 */
package kr.velteren.calendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules under the jobs: which events a day shows, how a day is laid out, what the form builds. */
public class RulesTest {
    /**
     * Los Angeles trails UTC, so its local evening already falls on the next UTC date, while Seoul
     * leads UTC; the two zones test both sides of the all-day rule.
     */
    private static final ZoneId LA = ZoneId.of("America/Los_Angeles"), SEOUL = ZoneId.of("Asia/Seoul");
    private static final LocalDate EVE = LocalDate.of(2026, 12, 24);

    /**
     * The time argument is "DDTHH:MM" within December 2026, for example "24T09:00", read as a
     * wall-clock time in the given zone and returned as epoch millis.
     */
    private static long at(ZoneId zone, String time) {
        return LocalDateTime.parse("2026-12-" + time).atZone(zone).toInstant().toEpochMilli();
    }

    /**
     * UTC midnight of a December day, the form all-day events take here, so utc(24) to utc(25) is
     * a one-day all-day event.
     */
    private static long utc(int day) { return LocalDate.of(2026, 12, day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }

    /**
     * Collects each item's title in the list's order, so assertions check membership and ranking
     * at once.
     */
    private static List<String> titles(List<Agenda.Item> items) {
        var titles = new ArrayList<String>();
        for (var item : items) titles.add(item.title);
        return titles;
    }

    @Test public void aDayTakesWhatOverlapsItsEdgesInTheRightZone() {
        // One day, Christmas Eve in Los Angeles, with now four days earlier so nothing counts as
        // running or past.
        var a = new Agenda(at(LA, "20T12:00"), LA, EVE, 1);
        a.include("ends at midnight", at(LA, "23T23:00"), at(LA, "24T00:00"), false, "a", 0, false);
        a.include("starts at midnight", at(LA, "25T00:00"), at(LA, "25T01:00"), false, "b", 0, false);
        a.include("point at start", at(LA, "24T00:00"), at(LA, "24T00:00"), false, "c", 0, false);
        a.include("point at end", at(LA, "25T00:00"), at(LA, "25T00:00"), false, "d", 0, false);
        a.include("backwards", at(LA, "24T10:00"), at(LA, "24T09:00"), false, "e", 0, false);
        a.include("carried in", at(LA, "23T22:00"), at(LA, "24T01:30"), false, "f", 0, false);
        // All-day events count by UTC days, even where the local day overlaps the next one.
        a.include("all today", utc(24), utc(25), true, "g", 0, false);
        a.include("all tomorrow", utc(25), utc(26), true, "h", 0, false);
        a.include("all yesterday", utc(23), utc(24), true, "i", 0, false);
        // Only c, f and g land: an end exactly at the day's start (a), a start at the next
        // midnight (b) and a point at that next midnight (d) are out, while a point exactly at the
        // day's start (c) is in; e ends before it starts and is dropped; h and i sit on other UTC
        // dates.
        assertEquals(List.of("c", "f", "g"), titles(a.items));
        assertEquals("계속", a.items.get(1).time);
        assertEquals("종일", a.items.get(2).time);
    }

    @Test public void aMonthGridPlacesEachEventOnItsOwnDays() {
        YearMonth december = YearMonth.of(2026, 12);
        // first gives Sunday 29 November and weeks gives 5, so the Agenda covers 35 days through 2
        // January.
        var a = new Agenda(at(LA, "20T12:00"), LA, Agenda.first(december), Agenda.weeks(december) * 7);
        a.include("late", at(LA, "24T23:00"), at(LA, "25T00:00"), false, "late", 0, false);
        a.include("point", at(LA, "25T00:00"), at(LA, "25T00:00"), false, "point", 0, false);
        a.include("all", utc(25), utc(26), true, "holiday", 0, false);
        a.include("morning", at(LA, "25T08:00"), at(LA, "25T09:00"), false, "morning", 0, false);
        assertEquals(List.of("late"), titles(a.on(EVE)));
        // The all-day event on UTC 25 December sorts ahead of the midnight point and the morning
        // event and does not appear on the 24th, although in Los Angeles it begins at 16:00 on the
        // 24th.
        assertEquals(List.of("holiday", "point", "morning"), titles(a.on(EVE.plusDays(1))));
        assertEquals(List.of(), titles(a.on(EVE.plusDays(2))));
    }

    @Test public void repeatsAreDroppedByKeyStartAndKind() {
        var a = new Agenda(at(SEOUL, "20T12:00"), SEOUL, EVE, 2);
        long nine = at(SEOUL, "24T09:00");
        a.include("uid:x", nine, nine + 3_600_000L, false, "x", 0, false);
        a.include("uid:x", nine, nine + 3_600_000L, false, "x", 0, false);
        a.include("uid:x", nine + 86_400_000L, nine + 90_000_000L, false, "x", 0, false);
        a.include("uid:y", nine, nine + 3_600_000L, false, "y", 0, false);
        a.include("uid:x", utc(24), utc(25), true, "x", 0, false);
        // Four of five remain: the exact repeat is dropped, but the same key with another start,
        // another key with the same start, and the same key as an all-day event are each kept.
        assertEquals(List.of("x", "x", "y", "x"), titles(a.items));
    }

    @Test public void itemsRankRunningAllDayComingThenLatestPast() {
        var a = new Agenda(at(SEOUL, "24T12:00"), SEOUL);
        a.include("1", at(SEOUL, "24T08:00"), at(SEOUL, "24T09:00"), false, "early past", 0, false);
        a.include("2", at(SEOUL, "24T14:00"), at(SEOUL, "24T15:00"), false, "later", 0, false);
        a.include("3", at(SEOUL, "24T10:00"), at(SEOUL, "24T12:00"), false, "just past", 0, false);
        a.include("4", utc(24), utc(25), true, "all day", 0, false);
        a.include("5", at(SEOUL, "24T13:00"), at(SEOUL, "24T13:30"), false, "next", 0, false);
        a.include("6", at(SEOUL, "24T11:30"), at(SEOUL, "24T12:30"), false, "running", 0, false);
        a.sort();
        // At now 12:00: running first, then all-day, then upcoming by start (13:00 before 14:00),
        // then past by latest; "just past" ends exactly at 12:00 and already counts as past.
        assertEquals(List.of("running", "all day", "next", "later", "just past", "early past"), titles(a.items));
        // A running item still shows its own start time, not the current time.
        assertEquals("11:30", a.items.get(0).time);
    }

    @Test public void titlesAreCleanedAndBlockersHidden() {
        var a = new Agenda(at(SEOUL, "24T12:00"), SEOUL);
        long b = at(SEOUL, "24T15:00");
        a.include("1", b, b, false, "  두 줄\n제목 ", 0, false, " 회의실 ");
        a.include("2", b, b, false, " ", 0, false);
        a.include("3", b, b, false, "비밀", 0, true, "회의실");
        a.include("4", b, b, false, "가".repeat(121), 0, false);
        // Surrounding spaces are trimmed and the newline becomes a space; a blank title gets the
        // fallback label, and the blocker flag (the seventh argument) replaces the title with a
        // fixed label.
        assertEquals(List.of("두 줄 제목", "제목 없음", "일정"), titles(a.items).subList(0, 3));
        assertEquals("회의실", a.items.get(0).place);
        // For a blocker, the place is emptied as well.
        assertEquals("", a.items.get(2).place);
        // A 121-character title is cut to 119 characters plus an ellipsis, 120 in all.
        assertEquals("가".repeat(119) + "…", a.items.get(3).title);
    }

    @Test public void monthGridsStartOnSundayWithFiveOrSixWeeks() {
        assertEquals(LocalDate.of(2026, 2, 1), Agenda.first(YearMonth.of(2026, 2)));
        // February 2026 begins on Sunday the 1st and fits exactly four rows, yet the grid is still
        // five weeks.
        assertEquals(5, Agenda.weeks(YearMonth.of(2026, 2)));
        assertEquals(LocalDate.of(2026, 7, 26), Agenda.first(YearMonth.of(2026, 8)));
        // August 2026 begins on a Saturday, so the grid starts on 26 July and its 31 days spill
        // into a sixth row.
        assertEquals(6, Agenda.weeks(YearMonth.of(2026, 8)));
        assertEquals(LocalDate.of(2026, 11, 29), Agenda.first(YearMonth.of(2026, 12)));
        assertEquals(5, Agenda.weeks(YearMonth.of(2026, 12)));
    }

    private static DayPlan plan(long now) {
        var a = new Agenda(now, SEOUL, EVE, 1);
        a.include("a", at(SEOUL, "24T09:00"), at(SEOUL, "24T10:00"), false, "a", 0, false);
        a.include("b", at(SEOUL, "24T09:30"), at(SEOUL, "24T10:30"), false, "b", 0, false);
        a.include("c", at(SEOUL, "24T10:00"), at(SEOUL, "24T11:00"), false, "c", 0, false);
        a.include("d", at(SEOUL, "24T12:00"), at(SEOUL, "24T12:10"), false, "d", 0, false);
        a.include("e", at(SEOUL, "24T23:50"), at(SEOUL, "25T00:00"), false, "e", 0, false);
        a.include("f", utc(24), utc(25), true, "f", 0, false);
        // Six events: a, b and c overlap between 09:00 and 11:00, d lasts only ten minutes, e runs
        // to midnight, and f is all-day.
        return new DayPlan(a);
    }

    @Test public void overlappingEventsShareLanesUntilTheGroupEnds() {
        DayPlan p = plan(at(SEOUL, "20T12:00"));
        assertEquals(1440, p.minutes);
        assertEquals(List.of("f"), titles(p.all));
        // Rows are top, bottom, lane and lane count in minutes of the day: c reuses lane 0 because
        // a ended at 600, yet keeps two lanes because b runs on to 630; d is stretched to the
        // minimum height; and e's bottom of 1478 passes 1440, so blocks are not cut at the day's
        // end.
        int[][] expected = {{540, 600, 0, 2}, {570, 630, 1, 2}, {600, 660, 0, 2},
                {720, 720 + DayPlan.MIN_BLOCK, 0, 1}, {1430, 1478, 0, 1}};
        for (int i = 0; i < expected.length; i++) {
            var b = p.timed.get(i);
            assertEquals(List.of(expected[i][0], expected[i][1], expected[i][2], expected[i][3]),
                    List.of(b.top, b.bottom, b.lane, b.lanes));
        }
        assertEquals(2, p.widest);
        // 8 March 2026 is the spring-forward Sunday in New York, so that day has 23 hours, or 1380
        // minutes.
        assertEquals(1380, new DayPlan(new Agenda(0, ZoneId.of("America/New_York"),
                LocalDate.of(2026, 3, 8), 1)).minutes);
    }

    @Test public void rangesNameTheDayEdges() {
        var a = new Agenda(at(SEOUL, "20T12:00"), SEOUL, EVE, 1);
        a.include("1", at(SEOUL, "23T22:00"), at(SEOUL, "24T01:30"), false, "in", 0, false);
        a.include("2", at(SEOUL, "24T08:00"), at(SEOUL, "24T08:00"), false, "point", 0, false);
        a.include("3", at(SEOUL, "24T22:00"), at(SEOUL, "25T00:00"), false, "midnight", 0, false);
        a.include("4", at(SEOUL, "24T23:00"), at(SEOUL, "25T01:00"), false, "out", 0, false);
        a.include("5", utc(24), utc(25), true, "all", 0, false);
        var p = new DayPlan(a);
        var ranges = new ArrayList<String>();
        for (var item : a.items) ranges.add(p.range(item));
        // A start before the day shows a label in place of the clock, an end exactly at the next
        // midnight prints 24:00 rather than 00:00, an end past that midnight shows a label, and a
        // point event shows one time.
        assertEquals(List.of("전날부터 – 01:30", "08:00", "22:00 – 24:00", "23:00 – 다음 날까지", "종일"), ranges);
    }

    @Test public void focusPrefersTheAskedEventThenWhatIsStillOn() {
        // An asked event's start wins: the 10:00 start of c gives 600.
        assertEquals(600, plan(at(SEOUL, "20T12:00")).focus(at(SEOUL, "24T10:00")));
        // Long.MIN_VALUE asks for no event; with now four days earlier, the first timed start, a
        // at 540, is chosen.
        assertEquals(540, plan(at(SEOUL, "20T12:00")).focus(Long.MIN_VALUE));
        // With now at 10:15 while b and c are still on, the result is now's own minute, 10 × 60 +
        // 15 = 615.
        assertEquals(615, plan(at(SEOUL, "24T10:15")).focus(Long.MIN_VALUE));
        // A day with no events gives 0.
        assertEquals(0, new DayPlan(new Agenda(0, SEOUL, EVE, 1)).focus(Long.MIN_VALUE));
    }

    @Test public void clockAndSlotRules() {
        // Three digits read as H then MM, so "930" is 9 × 60 + 30 = 570; an hour of 24, a minute
        // of 60, a colon, or fewer than three or more than four digits give -1.
        assertEquals(570, QuickEvent.parseClock("930"));
        assertEquals(1439, QuickEvent.parseClock("2359"));
        assertEquals(0, QuickEvent.parseClock("0000"));
        for (String bad : new String[]{"2400", "0960", "12", "12:30", "12345"})
            assertEquals(bad, -1, QuickEvent.parseClock(bad));
        // The next half hour strictly after the minute: 45 gives 60 and 60 gives 90; either flag
        // set gives 0.
        assertEquals(60, QuickEvent.firstSlot(45, false, false));
        assertEquals(90, QuickEvent.firstSlot(60, false, false));
        assertEquals(0, QuickEvent.firstSlot(600, true, false));
        assertEquals(0, QuickEvent.firstSlot(600, false, true));
        // When now is on an earlier day the default is 09:00 (540); on the same day it rounds up
        // to a half hour, keeping 10:30 itself, and 23:45 is held back to 23:30 (1410).
        assertEquals(540, QuickEvent.nextStart(EVE, LocalDateTime.parse("2026-12-23T10:01")));
        assertEquals(630, QuickEvent.nextStart(EVE, LocalDateTime.parse("2026-12-24T10:01")));
        assertEquals(630, QuickEvent.nextStart(EVE, LocalDateTime.parse("2026-12-24T10:30")));
        assertEquals(1410, QuickEvent.nextStart(EVE, LocalDateTime.parse("2026-12-24T23:45")));
        // With the overnight flag the end wraps past midnight: 1440 − 1380 + 60 = 120; without it
        // the plain difference stays, even when negative.
        assertEquals(120, QuickEvent.length(1380, 60, true));
        assertEquals(-60, QuickEvent.length(600, 540, false));
    }

    @Test public void quickEventsPinTheirTimesAndTagTheirKind() {
        // 23:00 to 01:00 with the overnight flag set, so the end falls on the 25th.
        var timed = new QuickEvent(EVE, SEOUL, 1380, 60, true, false, " 야간 작업 ", " 본사 ", 0);
        assertEquals(at(SEOUL, "24T23:00"), timed.begin);
        assertEquals(at(SEOUL, "25T01:00"), timed.end);
        assertEquals("Asia/Seoul", timed.zone);
        assertEquals("야간 작업", timed.title);
        assertEquals("본사", timed.place);
        // The built description maps back to the first colour, while an unknown description gives
        // back the fallback 7.
        assertEquals(QuickEvent.COLORS[0], QuickEvent.color(timed.description, 7));
        assertEquals(7, QuickEvent.color("업무", 7));
        // Matching ignores surrounding spaces in the title but not a change of the all-day flag.
        assertTrue(timed.matches(timed.begin, timed.end, false, " 야간 작업"));
        assertFalse(timed.matches(timed.begin, timed.end, true, "야간 작업"));

        // For all-day events the minute arguments, even -5 and 9999, are ignored, and the times
        // become UTC midnights.
        var allDay = new QuickEvent(EVE, SEOUL, -5, 9999, false, true, "휴가", "", 1);
        assertEquals("UTC", allDay.zone);
        assertEquals(utc(24), allDay.begin);
        assertEquals(utc(25), allDay.end);
    }

    @Test public void quickEventsRefuseWhatCannotBeSaved() {
        ZoneId york = ZoneId.of("America/New_York");
        List<Runnable> bad = List.of(
                () -> new QuickEvent(EVE, SEOUL, 540, 600, false, false, "  ", "", 0),
                () -> new QuickEvent(EVE, SEOUL, 540, 600, false, false, "a", "", 5),
                () -> new QuickEvent(EVE, SEOUL, 540, 600, false, false, "a", "", -1),
                () -> new QuickEvent(EVE, SEOUL, 540, 540, false, false, "a", "", 0),
                () -> new QuickEvent(EVE, SEOUL, 600, 540, false, false, "a", "", 0),
                () -> new QuickEvent(EVE, SEOUL, 540, 1440, false, false, "a", "", 0),
                // 02:30 does not exist on the spring-forward day, and 01:30 comes twice in autumn.
                () -> new QuickEvent(LocalDate.of(2026, 3, 8), york, 150, 240, false, false, "a", "", 0),
                () -> new QuickEvent(LocalDate.of(2026, 11, 1), york, 90, 240, false, false, "a", "", 0));
        // Each case must fail with IllegalArgumentException: a blank title, colour indexes 5 and
        // -1, a zero or negative length, an end of 1440 without the overnight flag, and a clock
        // that is skipped or repeated by daylight saving.
        for (Runnable r : bad) assertThrows(IllegalArgumentException.class, r::run);
    }

    @Test public void onlyAnOwnedSelectedPrimaryGoogleCalendarTakesWrites() {
        String me = "minji.kim@gmail.com";
        // The account name is compared without regard to case, and the account type must be
        // com.google; a blank name, another owner or a false last flag is refused.
        assertTrue(QuickEvent.eligible("Minji.Kim@gmail.com", "com.google", me, true, true, true, true));
        assertFalse(QuickEvent.eligible(me, "LOCAL", me, true, true, true, true));
        assertFalse(QuickEvent.eligible(me, "com.google", "other@gmail.com", true, true, true, true));
        assertFalse(QuickEvent.eligible(" ", "com.google", " ", true, true, true, true));
        assertFalse(QuickEvent.eligible(me, "com.google", me, true, true, true, false));
    }

    @Test public void syncStatusFollowsItsPriorities() {
        var plan = new SyncPlan();
        // With no accounts, status(0) asks the user to check the phone's calendars.
        assertEquals("휴대폰 일정 확인", plan.status(0));
        plan.add("local", "LOCAL", true, true, true);
        plan.add("", "com.google", true, true, true);
        // A LOCAL account and a blank account name are not recorded as accounts.
        assertTrue(plan.accounts.isEmpty());

        plan.add("a@gmail.com", "com.google", true, false, true);
        plan.add("a@gmail.com", "com.google", false, true, true);
        assertEquals("새 일정은 기본 캘린더를 선택하세요", plan.status(1));
        plan.add("a@gmail.com", "com.google", true, true, true);
        assertEquals("Google 동기화 요청", plan.status(1));

        plan.add("b@gmail.com", "com.google", true, true, true);
        plan.add("c@gmail.com", "com.google", false, true, false);
        // With c's last flag false, status(1) and status(2) report different problems for the same
        // accounts.
        assertEquals("Google 동기화 요청 실패 · 설정 확인", plan.status(1));
        assertEquals("동기화 꺼진 캘린더 있음 · 설정 확인", plan.status(2));
        assertTrue(SyncPlan.periodic(true, true));
        assertFalse(SyncPlan.periodic(true, false));
    }
}
