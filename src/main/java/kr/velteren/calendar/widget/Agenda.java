/*
 * Turns calendar events that overlap a span of whole days into display items, dropping repeats and
 * giving each a time label, a cleaned title and a sort rank. A caller feeds every event through
 * include, then either sorts the items for a list or asks on for one day's items in grid order.
 * All-day events are tested against UTC day boundaries and timed events against the zone's
 * boundaries, both in include and in on. first and weeks size a Sunday-first month grid.
 */
package kr.velteren.calendar.widget;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 기간 안의 일정을 표시용 항목으로 모읍니다.
 */
final class Agenda {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.KOREA);
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("M월 d일 E", Locale.KOREA);
    final Set<String> keys = new HashSet<>();
    final List<Item> items = new ArrayList<>();
    final long now;
    final ZoneId zone;
    final LocalDate date;
    final long start;
    final long end;
    final long utcStart;
    final long utcEnd;

    Agenda(long now, ZoneId zone, LocalDate date, int days) {
        this.now = now;
        this.zone = zone;
        this.date = date;
        // start and end are local midnights, so a DST day can span 23 or 25 hours; utcEnd adds
        // fixed 24-hour days because UTC never shifts.
        start = this.date.atStartOfDay(zone).toInstant().toEpochMilli();
        end = this.date.plusDays(days).atStartOfDay(zone).toInstant().toEpochMilli();
        utcStart = this.date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        utcEnd = utcStart + days * 86400000L;
    }

    Agenda(long now, ZoneId zone) {
        this(now, zone, Instant.ofEpochMilli(now).atZone(zone).toLocalDate(), 1);
    }

    String clock(long time) {
        return TIME.format(Instant.ofEpochMilli(time).atZone(zone));
    }

    void include(String sourceKey, long begin, long finish,
                 boolean all, String title, int color, boolean hidden) {
        include(sourceKey, begin, finish, all, title, color, hidden, null);
    }

    void include(String sourceKey, long begin, long finish,
                 boolean all, String title, int color, boolean hidden, String location) {
        // A zero-length event counts if it begins inside [zoneStart, zoneEnd). Any other event
        // needs begin < zoneEnd and finish > zoneStart, so an event ending exactly at midnight
        // stays out of the next day. An event whose finish precedes its begin is dropped.
        long zoneStart = all ? utcStart : start;
        long zoneEnd = all ? utcEnd : end;
        /* 종일 일정은 UTC 경계, 시간 일정은 표시 기기 경계로 겹침을 판단합니다. */
        if (begin >= zoneEnd || finish < begin
                || (finish == begin ? begin < zoneStart : finish <= zoneStart)) return;
        /* 같은 일정이 여러 번 들어와도 한 번만 표시합니다. */
        if (!keys.add(sourceKey + '|' + begin + '|' + all)) return;
        String shown = hidden ? "일정" : (title == null || title.trim().isEmpty()
                ? "제목 없음" : title.replace('\n', ' ').trim());
        // A title over 120 characters becomes 119 characters plus an ellipsis, exactly 120.
        if (shown.length() > 120) shown = shown.substring(0, 119) + '…';
        /* 진행 중, 종일, 예정, 지난 일정 순으로 순위를 매깁니다. */
        int rank = all ? 1 : finish <= now ? 3 : begin <= now ? 0 : 2;
        items.add(new Item(begin, finish, all,
                all ? "종일" : begin < start ? "계속" : clock(begin), shown, color, rank,
                /* 제목을 숨긴 일정은 장소를 표시하지 않습니다. */
                hidden ? "" : (location == null ? "" : location.trim())));
    }

    static LocalDate first(YearMonth month) {
        // getValue runs from Monday 1 to Sunday 7, so % 7 makes Sunday 0; a month starting on a
        // Wednesday backs up three days to the Sunday before.
        return month.atDay(1).minusDays(month.atDay(1).getDayOfWeek().getValue() % 7);
    }

    /* 일요일 시작 달력에 필요한 주 수이며 최소 5주입니다. */
    static int weeks(YearMonth month) {
        // Leading blanks plus days, rounded up to whole weeks. A 31-day month starting on a
        // Saturday gives (31+6+6)/7 = 6; a 28-day month starting on a Sunday gives 4, which is
        // raised to 5.
        return Math.max(5, (month.lengthOfMonth() + month.atDay(1).getDayOfWeek().getValue() % 7 + 6) / 7);
    }

    List<Item> on(LocalDate day) {
        List<Item> result = new ArrayList<>();
        for (Item item : items) {
            ZoneId itemZone = item.all ? ZoneOffset.UTC : zone;
            long dayStart = day.atStartOfDay(itemZone).toInstant().toEpochMilli();
            long dayEnd = day.plusDays(1).atStartOfDay(itemZone).toInstant().toEpochMilli();
            if (item.begin < dayEnd && (item.begin == item.finish
                    ? item.begin >= dayStart : item.finish > dayStart)) result.add(item);
        }
        /* 종일 일정을 시간 일정 위에 두고 시작 시각순으로 배치합니다. */
        result.sort(Comparator.comparingInt((Item item) -> !item.all ? 1 : 0)
                .thenComparingLong(item -> item.begin));
        return result;
    }

    void sort() {
        // Past events (rank 3) sort by descending start so the most recent comes first; the other
        // ranks sort by ascending start.
        items.sort(Comparator.comparingInt((Item item) -> item.rank)
                .thenComparingLong(item -> item.rank == 3 ? -item.begin : item.begin));
    }

    static final class Item {
        final String place;
        final long begin;
        final long finish;
        final boolean all;
        final String time;
        final String title;
        final int color;
        final int rank;

        Item(long begin, long finish, boolean all, String time, String title, int color, int rank, String place) {
            this.place = place;
            this.begin = begin;
            this.finish = finish;
            this.all = all;
            this.time = time;
            this.title = title;
            this.color = color;
            this.rank = rank;
        }
    }
}
