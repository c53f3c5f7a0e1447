/*
 * Turns quick-entry form input into a validated calendar event, with begin and end in epoch
 * milliseconds, a time-zone id and a description that tags the chosen category. The constructor
 * trims the title and place and rejects an empty title or a bad category index. It then either
 * pins the event to a UTC day or converts minute offsets through time(). The static helpers pick
 * default start slots, parse clock strings, map a tag string back to its color and test whether an
 * account may take writes. matches lets a caller compare an existing row against the built event.
 */
package kr.velteren.calendar.widget;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

final class QuickEvent {
    static final String PREFIX = "픽셀캘린더 분류 · ";
    static final String[] TYPES = {"업무", "개인", "예정", "미팅", "완료"};
    static final int[] COLORS = {0xffd94031, 0xff3269c5, 0xff7856bd, 0xffe8ac24, 0xffabe641};

    final String title, place, description;
    final String zone;
    final long begin, end;
    final boolean all;

    /**
     * A start, or an end on the next day, may be any slot from 0; otherwise an end begins at the
     * next half hour strictly after start, so 45 gives 60 and 60 gives 90, and a start of 1410 or
     * more gives 1440.
     */
    static int firstSlot(int start, boolean isStart, boolean nextDay) {
        return isStart || nextDay ? 0 : (start / 30 + 1) * 30;
    }

    /**
     * Accepts three or four digits as HMM or HHMM, so "930" gives 570, while "2400" and "0960"
     * give -1.
     */
    static int parseClock(String value) {
        if (!value.matches("[0-9]{3,4}")) return -1;
        int n = Integer.parseInt(value), h = n / 100, m = n % 100;
        return h < 24 && m < 60 ? h * 60 + m : -1;
    }

    /**
     * Example: 1380 to 60 with next set gives 60 - 1380 + 1440 = 120 minutes.
     */
    static int length(int start, int end, boolean next) { return end - start + (next ? 1440 : 0); }

    /**
     * Compares the argument against each full tag string built for the description and returns the
     * color at the same index.
     */
    static int color(String description, int fallback) {
        for (int i = 0; i < TYPES.length; i++) if ((PREFIX + TYPES[i]).equals(description)) return COLORS[i];
        return fallback;
    }

    /**
     * Every flag must be true, the account type must be Google's, and the name must be non-blank
     * and equal to the owner, ignoring case.
     */
    static boolean eligible(String name, String type, String owner, boolean primary, boolean selected,
                            boolean synced, boolean owns) {
        return selected && synced && primary && owns && "com.google".equals(type) && name != null
                && !name.trim().isEmpty() && name.equalsIgnoreCase(owner);
    }

    /**
     * Other days default to 540 (09:00); for today it rounds up to a half hour, so 10:01 gives 630
     * and 10:30 stays 630, capped at 1410.
     */
    static int nextStart(LocalDate day, LocalDateTime now) {
        if (!day.equals(now.toLocalDate())) return 9 * 60;
        int minute = now.getHour() * 60 + now.getMinute();
        return Math.min(23 * 60 + 30, (minute + 29) / 30 * 30);
    }

    /**
     * The minute may exceed 1440 so that it reaches into the next day.
     */
    private static long time(LocalDate day, int minute, ZoneId zone) {
        LocalDateTime local = day.atStartOfDay().plusMinutes(minute);
        // Reject local times that fall in a zone offset gap or overlap.
        if (zone.getRules().getValidOffsets(local).size() != 1)
            throw new IllegalArgumentException("시간대가 바뀌는 시각이에요. 다른 시간을 선택하세요.");
        return local.atZone(zone).toInstant().toEpochMilli();
    }

    QuickEvent(LocalDate day, ZoneId zone, int startMinute, int endMinute, boolean nextDay,
               boolean allDay, String rawTitle, String rawPlace, int type) {
        title = rawTitle.trim();
        place = rawPlace.trim();
        all = allDay;
        if (title.isEmpty()) throw new IllegalArgumentException("일정 제목을 입력하세요.");
        if (type < 0 || type >= TYPES.length) throw new IllegalArgumentException("분류를 선택하세요.");
        description = PREFIX + TYPES[type];
        if (allDay) {
            // All-day events are stored at UTC midnight.
            this.zone = "UTC";
            begin = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            // The end is exactly one day after the begin.
            end = begin + 86_400_000L;
            return;
        }
        // Only timed events reach this check; for all-day events the minute arguments are ignored.
        if (startMinute < 0 || startMinute >= 1440 || endMinute < 0 || endMinute >= 1440)
            throw new IllegalArgumentException("시간을 확인하세요.");
        this.zone = zone.getId();
        begin = time(day, startMinute, zone);
        // With nextDay set, start 1380 and end 60 give an end minute of 1500, which is 01:00 on
        // the following date.
        end = time(day, endMinute + (nextDay ? 1440 : 0), zone);
        // Equal times are rejected too, so zero-length events cannot be built.
        if (end <= begin) throw new IllegalArgumentException("종료 시간을 늦추거나 다음 날 종료를 선택하세요.");
    }

    /**
     * The times must match to the millisecond and the all-day flag must agree; only the incoming
     * name is trimmed.
     */
    boolean matches(long start, long finish, boolean allDay, String name) {
        return start == begin && finish == end && all == allDay && name != null
                && title.equals(name.trim());
    }
}
