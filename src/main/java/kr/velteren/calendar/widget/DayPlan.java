/*
 * Lays out one day of an Agenda as a time grid. All-day items are set aside. Each timed item
 * becomes a Block with a minute range from the window start and a column inside its group of
 * overlapping items. A group closes when an item starts at or after the latest bottom seen so far,
 * and finish then stamps the group's column count on its blocks. range and focus give the time
 * label and the starting scroll position for that layout.
 */
package kr.velteren.calendar.widget;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** 하루 일정의 시간대 겹침 배치를 계산합니다. */
final class DayPlan {
    /* 짧은 일정도 최소 이 분 수만큼의 높이를 갖습니다. */
    static final int MIN_BLOCK = 48;

    final Agenda agenda;
    final List<Agenda.Item> all = new ArrayList<>();
    final List<Block> timed = new ArrayList<>();
    final int minutes;
    int widest = 0;

    DayPlan(Agenda agenda) {
        this.agenda = agenda;
        minutes = (int) ((agenda.end - agenda.start) / 60_000L);
        List<Integer> bottoms = new ArrayList<>();
        int cluster = 0;
        int until = 0;
        for (Agenda.Item event : agenda.on(agenda.date)) {
            if (event.all) { all.add(event); continue; }
            // top rounds down and bottom rounds up to whole minutes, each clamped to the window.
            // The minimum height can push bottom past minutes: an event at 23:50 ends at minute
            // 1478.
            int top = (int) ((Math.max(event.begin, agenda.start) - agenda.start) / 60_000L);
            int bottom = (int) ((Math.min(event.finish, agenda.end)
                    - agenda.start + 59_999L) / 60_000L);
            Block block = new Block(event, top, Math.max(top + MIN_BLOCK, bottom));
            /* 겹친 묶음이 끝나면 열을 새로 배정합니다. */
            if (top >= until) {
                finish(cluster, bottoms.size());
                cluster = timed.size(); bottoms.clear();
            }
            int lane = 0;
            while (lane < bottoms.size() && bottoms.get(lane) > top) ++lane;
            if (lane == bottoms.size()) bottoms.add(block.bottom);
            else bottoms.set(lane, block.bottom);
            block.lane = lane;
            timed.add(block);
            until = Math.max(until, block.bottom);
        }
        finish(cluster, bottoms.size());
    }

    private void finish(int from, int lanes) {
        widest = Math.max(widest, lanes);
        for (int index = from; index < timed.size(); ++index) timed.get(index).lanes = lanes;
    }

    String range(Agenda.Item event) {
        if (event.all) return "종일";
        String begin = event.begin < agenda.start ? "전날부터"
                : agenda.clock(event.begin);
        if (event.finish == event.begin) return begin;
        String end = event.finish > agenda.end ? "다음 날까지"
                : event.finish == agenda.end ? "24:00" : agenda.clock(event.finish);
        return begin + " – " + end;
    }

    int focus(long key) {
        /* 지정한 시작 시각의 일정이 있으면 그 위치를 씁니다. */
        for (Block block : timed) if (block.item.begin == key) return block.top;
        /* 현재 시각이 이 날 안이면 아직 끝나지 않은 일정과 현재 시각 중 늦은 위치를 씁니다. */
        if (agenda.now >= agenda.start && agenda.now < agenda.end)
            for (Block block : timed) if (block.item.finish >= agenda.now)
                return Math.max(block.top, (int) ((agenda.now - agenda.start) / 60_000L));
        return timed.isEmpty() ? 0 : timed.get(0).top;
    }

    /** 사용자 문자열을 제외한 정적 query만 만듭니다. */
    static String link(LocalDate date, boolean create) {
        // The date is appended as LocalDate's ISO yyyy-MM-dd text.
        return "?open=" + (create ? "new" : "day") + "&date=" + date;
    }

    /** 표시 분 구간과 겹침에 배정된 가로 열을 함께 보관합니다. */
    static final class Block {
        final Agenda.Item item;
        final int top;
        final int bottom;
        int lane;
        int lanes;

        Block(Agenda.Item item, int top, int bottom) {
            this.item = item; this.top = top; this.bottom = bottom;
        }
    }
}
