/*
 * Keeps the home-screen widgets in step with the calendar provider through a repeating five-minute
 * alarm, a content-change job, account sync requests and widget refreshes. active gates all of it.
 * When active is false, watch cancels both jobs and periodic is told to drop the alarm. A WATCH
 * job fires on provider changes, refreshes both widget types and then reschedules itself through
 * watch. A RETRY_READ job is queued by sync to re-read the provider shortly after accounts accept
 * sync requests. The running set, touched only on the main thread, lets each job end or be
 * rescheduled at most once.
 */
package kr.velteren.calendar.widget;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 캘린더 변경을 감시하고 동기화 요청과 위젯 갱신을 처리합니다.
 */
public final class CalendarChanges extends JobService {
    static final String TICK = "kr.velteren.calendar.widget.TICK";
    private static final int WATCH = 1301;
    private static final int RETRY_READ = 1302;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);
    private final Set<JobParameters> running = new HashSet<>();

    static boolean active(Context context) {
        /* 권한, 선택된 캘린더, 배치된 위젯이 모두 있어야 활성입니다. */
        if (!Today.allowed(context) || Today.prefs(context)
                .getStringSet("sources", Collections.emptySet()).isEmpty()) return false;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager.getAppWidgetIds(new ComponentName(context, Today.class)).length > 0
                || manager.getAppWidgetIds(new ComponentName(context, Month.class)).length > 0;
    }

    private static JobInfo.Builder job(Context context, int id) {
        return new JobInfo.Builder(id, new ComponentName(context, CalendarChanges.class));
    }

    static String stamp() {
        return CLOCK.format(LocalTime.now());
    }

    /* 5분 주기 알람을 필요할 때만 유지하고 필요 없으면 해제합니다. */
    static synchronized void periodic(Context context, boolean active) {
        Intent tick = new Intent(context, Today.class).setAction(TICK);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // With FLAG_NO_CREATE this returns the registered alarm intent or null, which is the only
        // record of whether the alarm is set; the request code 42 and TICK intent must match the
        // later getBroadcast.
        PendingIntent current = PendingIntent.getBroadcast(context, 42, tick,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (!SyncPlan.periodic(active, Today.prefs(context)
                .getBoolean("autoSync", true))) {
            if (current != null) { alarms.cancel(current); current.cancel(); }
            return;
        }
        // An alarm that is already set is left alone, so repeated calls do not push its next tick
        // back.
        if (current != null) return;
        current = PendingIntent.getBroadcast(context, 42, tick, PendingIntent.FLAG_IMMUTABLE);
        try {
            // ELAPSED_REALTIME does not wake the device; the first tick is five minutes away and
            // later ones come roughly every five minutes, batched by the system.
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + SyncPlan.INTERVAL, SyncPlan.INTERVAL, current);
        } catch (RuntimeException e) {
            // Cancelling the new PendingIntent stops the FLAG_NO_CREATE check from mistaking a
            // failed registration for a live alarm.
            current.cancel();
            throw e;
        }
    }

    static void watch(Context context, boolean force) {
        boolean active = active(context);
        // Alarm failures are swallowed so the job scheduling below still runs.
        try { periodic(context, active); } catch (RuntimeException ignored) { }
        try {
            JobScheduler jobs = context.getSystemService(JobScheduler.class);
            if (!active) {
                jobs.cancel(WATCH); jobs.cancel(RETRY_READ); return;
            }
            if (!force && jobs.getPendingJob(WATCH) != null) return;
            JobInfo.TriggerContentUri uri = new JobInfo.TriggerContentUri(
                    CalendarContract.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
            // A content-trigger job runs once per schedule, so it must be scheduled again after
            // each run. Changes under the calendar URI are batched for one second, and the job
            // starts at most five seconds after the first change.
            jobs.schedule(job(context, WATCH)
                    .addTriggerContentUri(uri).setTriggerContentUpdateDelay(1000L)
                    .setTriggerContentMaxDelay(5000L).build());
        } catch (RuntimeException permissionGone) { }
    }

    static PendingIntent button(Context context, Class<?> provider) {
        // Because the target component is part of the intent's identity, each provider gets its
        // own PendingIntent even though both use request code 13.
        return PendingIntent.getBroadcast(context, 13,
                new Intent(context, provider).setAction(Today.REFRESH)
                        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void feedback(Context context, String message) {
        AppWidgetManager hosts = AppWidgetManager.getInstance(context);
        Class<?>[] types = {Month.class, Today.class};
        for (Class<?> type : types) {
            int[] ids = hosts.getAppWidgetIds(new ComponentName(context, type));
            if (ids.length == 0) continue;
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    type == Month.class ? R.layout.month : R.layout.today);
            views.setTextViewText(R.id.status, message);
            // Only the status text is sent, and a partial update merges it into the current views
            // instead of replacing the layout.
            hosts.partiallyUpdateAppWidget(ids, views);
        }
    }

    /* 선택된 캘린더의 계정에 동기화를 요청하고 위젯을 갱신합니다. */
    static void sync(Context context, boolean requested) {
        if (!requested && !Today.prefs(context).getBoolean("autoSync", true)) return;
        if (requested) feedback(context, "일정 확인 중…");
        String message;
        try {
            if (!active(context)) message = "설정에서 읽기 권한과 캘린더를 확인하세요";
            else {
                Set<String> selected = Today.prefs(context)
                        .getStringSet("sources", Collections.emptySet());
                SyncPlan plan = new SyncPlan();
                // Each source is passed to SyncPlan with whether its key is in the selected set;
                // SyncPlan chooses the account names to sync and words the outcome.
                for (Today.Source source : Today.sources(context))
                    plan.add(source.account, source.accountType, source.primary,
                            selected.contains(source.key), source.synced);
                int accepted = 0;
                // A failure for one account is swallowed and not counted, so the remaining
                // accounts are still requested.
                for (String name : plan.accounts) try {
                    /* 요청마다 활성 상태와 캘린더 선택이 그대로인지 다시 확인합니다. */
                    if (!active(context) || !selected.equals(Today.prefs(context)
                            .getStringSet("sources", Collections.emptySet()))) break;
                    Bundle extras = new Bundle();
                    if (requested) extras.putBoolean("expedited", true);
                    ContentResolver.requestSync(new Account(name, "com.google"),
                            CalendarContract.AUTHORITY, extras);
                    ++accepted;
                } catch (RuntimeException unavailable) { }
                message = plan.status(accepted);
                if (accepted > 0) {
                    JobScheduler jobs = context.getSystemService(JobScheduler.class);
                    // The retry read is queued only if none is pending, 10 to 30 seconds later, so
                    // the widgets reload after syncs have had time to write. When it runs it only
                    // refreshes and finishes.
                    if (jobs.getPendingJob(RETRY_READ) == null)
                        jobs.schedule(job(context, RETRY_READ)
                                .setMinimumLatency(10_000L).setOverrideDeadline(30_000L).build());
                }
            }
        } catch (RuntimeException e) {
            message = "동기화 요청 오류 · 설정 확인";
        }
        // Both widget types refresh on every path that gets here, including the inactive case and
        // errors.
        Today.refresh(context); Month.refresh(context);
        if (requested) {
            // message is assigned on several branches, so the lambda cannot capture it; this copy
            // is effectively final.
            String shown = message;
            feedback(context, shown + "  ·  " + stamp());
            main.post(() -> Toast.makeText(context, shown, Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread and the removal below is posted there too, so running
        // needs no lock.
        running.add(params);
        Today.serial.execute(() -> {
            try {
                Today.refresh(this); Month.refresh(this);
            } finally {
                /* 강제 중지 처리와 finish의 경쟁을 막기 위해 메인 스레드에서 한 번만 종료합니다. */
                main.post(() -> {
                    if (!running.remove(params)) return;
                    if (params.getJobId() == WATCH) watch(this, true);
                    else jobFinished(params, false);
                });
            }
        });
        // Returning true keeps the job alive until the posted block finishes or reschedules it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        /* 이미 끝난 작업은 다시 예약하지 않습니다. */
        return running.remove(params);
    }
}
