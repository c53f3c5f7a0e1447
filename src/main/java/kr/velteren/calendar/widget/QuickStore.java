/*
 * Writes QuickEvent objects into the Android calendar provider. targets narrows Today's writable
 * sources to those whose key is in the saved "sources" set and that pass QuickEvent.eligible.
 * insert first checks both permissions and skips the write when duplicate finds a matching live
 * instance. It then builds the event row and calls targets again to confirm the calendar is still
 * a target before inserting. A duplicate returns false, while a lost permission or a provider
 * failure throws.
 */
package kr.velteren.calendar.widget;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class QuickStore {

    static boolean writeAllowed(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns an empty list when Today.allowed fails or no source keys are saved.
     */
    static List<Today.Source> targets(Context context) {
        List<Today.Source> result = new ArrayList<>();
        if (!Today.allowed(context)) return result;
        Set<String> selected = Today.prefs(context).getStringSet("sources", Collections.emptySet());
        for (Today.Source source : Today.sources(context, true)) {
            if (QuickEvent.eligible(source.account, source.accountType, source.owner, source.primary,
                    selected.contains(source.key), source.synced, source.owns)) {
                result.add(source);
            }
        }
        return result;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static boolean duplicate(Context context, Today.Source source, QuickEvent event) {
        // The instance window extends one day past the event on each side; rows still count only
        // if their exact begin and end match.
        Uri.Builder uri = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uri, event.begin - 86_400_000L);
        ContentUris.appendId(uri, event.end + 86_400_000L);
        String[] columns = {Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.TITLE,
                Instances.STATUS};
        // The query is limited to the target calendar, and a null cursor is treated as a provider
        // failure.
        Cursor cursor = context.getContentResolver().query(uri.build(), columns, Instances.CALENDAR_ID + "=?",
                new String[]{Long.toString(source.id)}, null);
        if (cursor == null) throw new IllegalStateException();
        try {
            while (cursor.moveToNext()) {
                // Cancelled instances are skipped so they do not block adding the event again; the
                // indexes follow the columns array.
                if (cursor.getInt(4) == Events.STATUS_CANCELED) continue;
                if (event.matches(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2) != 0,
                        cursor.getString(3))) return true;
            }
        } finally { cursor.close(); }
        return false;
    }

    static boolean insert(Context context, Today.Source target, QuickEvent event) {
        if (!writeAllowed(context) || !Today.allowed(context)) throw new SecurityException();
        if (duplicate(context, target, event)) return false;
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, target.id);
        values.put(Events.TITLE, event.title);
        values.put(Events.DTSTART, event.begin);
        values.put(Events.DTEND, event.end);
        // For all-day events both zones are "UTC", matching how the event computed its millisecond
        // bounds.
        values.put(Events.EVENT_TIMEZONE, event.zone);
        values.put(Events.EVENT_END_TIMEZONE, event.zone);
        values.put(Events.ALL_DAY, event.all ? 1 : 0);
        values.put(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);
        values.put(Events.DESCRIPTION, event.description);
        if (!event.place.isEmpty()) values.put(Events.EVENT_LOCATION, event.place);
        // Revalidate the target calendar right before the write.
        if (targets(context).stream().noneMatch(source ->
                source.id == target.id && source.key.equals(target.key)))
            throw new SecurityException();
        // True is returned only after the provider hands back a row URI; a null result throws
        // instead.
        if (context.getContentResolver().insert(Events.CONTENT_URI, values) == null)
            throw new IllegalStateException();
        return true;
    }
}
