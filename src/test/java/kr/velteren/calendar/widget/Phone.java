package kr.velteren.calendar.widget;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.CalendarProvider;

/** The phone around the app in tests: the calendar stand-in, permissions and placed widgets. */
abstract class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private int nextId = 1;

    @Before public void phone() {
        Robolectric.setupContentProvider(calendar(), CalendarContract.AUTHORITY);
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
    }

    @After public void drain() { settle(); }

    Class<? extends CalendarProvider> calendar() { return CalendarProvider.class; }

    void allow() { shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR); }

    /** Saves the calendars with these display names as the selection, as Settings does. */
    void select(String... titles) {
        var keys = new HashSet<String>();
        for (var s : Today.sources(app)) if (Arrays.asList(titles).contains(s.title)) keys.add(s.key);
        Today.prefs(app).edit().putStringSet("sources", keys).commit();
    }

    int place(Class<?> type) {
        var host = new AppWidgetHost(app, 1);
        shadowOf(host).setAppWidgetIdToAllocate(nextId++);
        int id = host.allocateAppWidgetId();
        widgets.bindAppWidgetIdIfAllowed(id, new ComponentName(app, type));
        return id;
    }

    /** Takes a placed widget away, as the home screen does before it sends DISABLED. */
    void remove(int id) { widgets.bindAppWidgetIdIfAllowed(id, new ComponentName(app, "removed")); }

    void send(Intent i) { app.sendBroadcast(i); settle(); }

    void update(Class<?> type, int id) {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, type)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /** Runs the main thread and the app's worker until both are idle. */
    void settle() {
        try {
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Today.serial.submit(() -> { }).get();
            }
        } catch (Exception e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first text view under root whose text starts with the given text. */
    static TextView find(View root, String text) {
        if (root instanceof TextView t && t.getText().toString().startsWith(text)) return t;
        if (root instanceof android.view.ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    View view(int widget, int id) { return shadowOf(widgets).getViewFor(widget).findViewById(id); }

    String text(int widget, int id) { return ((TextView) view(widget, id)).getText().toString(); }

    /** Taps a view of a widget; returns the activity that the tap started, if any. */
    Intent tap(int widget, int id) {
        view(widget, id).performClick();
        settle();
        return shadowOf(app).getNextStartedActivity();
    }
}
