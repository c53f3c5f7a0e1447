/*
 * Gathers per-calendar facts for Google accounts through repeated add calls, then turns them into
 * one status line for the widget. The status reflects how many sync requests were actually made
 * compared with the accounts that needed one.
 */
package kr.velteren.calendar.widget;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

final class SyncPlan {
    /**
     * accounts holds accounts with a selected, syncable calendar, in insertion order; primary
     * holds every account that owns a primary calendar, selected or not.
     */
    final Set<String> accounts = new LinkedHashSet<>(), primary = new HashSet<>(), selectedPrimary = new HashSet<>();
    boolean disabled;
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    static final long INTERVAL = 5 * 60L * 1000L;
    static boolean periodic(boolean enabled, boolean requested) { return enabled && requested; }
    void add(String account, String type, boolean primaryCalendar, boolean selected, boolean syncable) {
        // Calendars from non-Google accounts, or with a blank account, are ignored entirely.
        if (!"com.google".equals(type) || account == null || account.isEmpty()) return;
        if (primaryCalendar) primary.add(account);
        if (!selected) return;
        // A selected calendar that cannot sync sets the flag without adding its account to
        // accounts.
        if (!syncable) { disabled = true; return; }
        accounts.add(account);
        if (primaryCalendar) selectedPrimary.add(account);
    }
    boolean missingPrimary() {
        for (String account : accounts) if (primary.contains(account) && !selectedPrimary.contains(account)) return true;
        return false;
    }
    /**
     * Checks run in priority order. With 2 accounts and requested = 1, the request-failure message
     * wins even if disabled is also set.
     */
    String status(int requested) {
        if (requested < accounts.size()) return "Google 동기화 요청 실패 · 설정 확인";
        if (disabled) return "동기화 꺼진 캘린더 있음 · 설정 확인";
        if (requested == 0) return "휴대폰 일정 확인";
        if (missingPrimary()) return "새 일정은 기본 캘린더를 선택하세요";
        return "Google 동기화 요청";
    }
}
