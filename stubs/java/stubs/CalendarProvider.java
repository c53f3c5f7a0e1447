/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. Written for this project from the app's calls alone, it serves just those: the Calendars
 * query, the Instances query for a time span (every event expanded into the instances that overlap
 * the span, then filtered by the given selection and arguments) and the Events insert, which
 * notifies CalendarContract.CONTENT_URI. Rows live in an in-memory SQLite database, seeded on
 * creation from calendar.txt beside this file. Reads need READ_CALENDAR and writes WRITE_CALENDAR,
 * and an unknown column is refused with IllegalArgumentException, as on a device.
 */
package stubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1, INSTANCES = 2, EVENTS = 3;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        URIS.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
        URIS.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
    }
    private static final String[] CALENDAR_COLUMNS = {"_id", "calendar_displayName",
            "account_name", "account_type", "ownerAccount", "name", "visible", "sync_events",
            "calendar_access_level", "calendar_color"};
    private static final String[] EVENT_COLUMNS = {"calendar_id", "title", "description",
            "eventLocation", "dtstart", "dtend", "eventTimezone", "eventEndTimezone", "allDay",
            "accessLevel", "eventStatus", "selfAttendeeStatus", "uid2445", "rrule"};
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                + " account_name TEXT, account_type TEXT, ownerAccount TEXT, name TEXT,"
                + " visible INTEGER, sync_events INTEGER, calendar_access_level INTEGER,"
                + " calendar_color INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                + " eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER DEFAULT 0,"
                + " accessLevel INTEGER DEFAULT 0, eventStatus INTEGER DEFAULT 1,"
                + " selfAttendeeStatus INTEGER DEFAULT 1, uid2445 TEXT, rrule TEXT)");
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                + " begin INTEGER, end INTEGER)");
        seed();
        return true;
    }

    /** Reads calendar.txt; event days count from today in the device's zone. */
    private void seed() {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        try (var in = new BufferedReader(new InputStreamReader(
                CalendarProvider.class.getResourceAsStream("calendar.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                var v = new ContentValues();
                if (f[0].equals("calendar")) {
                    for (int i = 0; i < CALENDAR_COLUMNS.length - 1; i++) v.put(CALENDAR_COLUMNS[i], f[i + 1]);
                    v.put("calendar_color", Color.parseColor(f[10]));
                    db.insertOrThrow("calendars", null, v);
                    continue;
                }
                LocalDate day = today.plusDays(Long.parseLong(f[2]));
                boolean all = f[3].equals("all");
                ZonedDateTime start = all ? day.atStartOfDay(ZoneOffset.UTC) : at(day, f[3], zone);
                v.put("calendar_id", f[1]);
                v.put("dtstart", start.toInstant().toEpochMilli());
                v.put("dtend", (all ? start.plusDays(1) : at(day, f[4], zone)).toInstant().toEpochMilli());
                v.put("eventTimezone", all ? "UTC" : zone.getId());
                v.put("allDay", all ? 1 : 0);
                String[] rest = {"title", "eventLocation", "description", "eventStatus",
                        "selfAttendeeStatus", "uid2445", "rrule"};
                for (int i = 0; i < rest.length; i++) if (!f[i + 5].isEmpty()) v.put(rest[i], f[i + 5]);
                db.insertOrThrow("events", null, v);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ZonedDateTime at(LocalDate day, String clock, ZoneId zone) {
        String[] hm = clock.split(":");
        return day.atStartOfDay(zone).plusMinutes(Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1]));
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sort) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CALENDAR, null);
        var builder = new SQLiteQueryBuilder();
        builder.setStrict(true);
        var columns = new HashMap<String, String>();
        for (String c : CALENDAR_COLUMNS) columns.put(c, c);
        switch (URIS.match(uri)) {
            case CALENDARS:
                builder.setTables("calendars");
                break;
            case INSTANCES:
                expand(Long.parseLong(uri.getPathSegments().get(2)),
                        Long.parseLong(uri.getPathSegments().get(3)));
                builder.setTables("instances JOIN events ON events._id = instances.event_id"
                        + " JOIN calendars ON calendars._id = events.calendar_id");
                columns.clear();
                for (String c : EVENT_COLUMNS) columns.put(c, c);
                columns.put("_id", "instances._id AS _id");
                columns.put("event_id", "event_id");
                columns.put("begin", "begin");
                columns.put("end", "end");
                columns.put("displayColor", "calendar_color AS displayColor");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        builder.setProjectionMap(columns);
        Cursor cursor = builder.query(db, projection, selection, args, null, null, sort);
        // Fills the cursor now, before a later query rebuilds the instances.
        cursor.getCount();
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    /** Rebuilds the instances table with every instance that overlaps [from, to]. */
    private void expand(long from, long to) {
        db.beginTransaction();
        try {
            db.delete("instances", null, null);
            try (Cursor e = db.rawQuery("SELECT _id, dtstart, dtend, eventTimezone, rrule FROM events", null)) {
                while (e.moveToNext()) {
                    long begin = e.getLong(1), length = e.isNull(2) ? 0 : e.getLong(2) - begin;
                    Map<String, String> rule = new HashMap<>();
                    if (!e.isNull(4)) for (String part : e.getString(4).split(";")) {
                        String[] kv = part.split("=", 2);
                        rule.put(kv[0], kv[1]);
                    }
                    // Without a rule an event has one instance; FREQ, INTERVAL and COUNT repeat it
                    // in the event's own zone.
                    ChronoUnit unit = ChronoUnit.valueOf(switch (rule.getOrDefault("FREQ", "DAILY")) {
                        case "WEEKLY" -> "WEEKS"; case "MONTHLY" -> "MONTHS"; case "YEARLY" -> "YEARS";
                        default -> "DAYS"; });
                    long step = Long.parseLong(rule.getOrDefault("INTERVAL", "1"));
                    // A rule without COUNT stops at 1000 instances here, and rule parts other than
                    // FREQ, INTERVAL and COUNT, such as BYDAY or UNTIL, are ignored, although the
                    // device provider honours them.
                    long count = rule.isEmpty() ? 1 : Long.parseLong(rule.getOrDefault("COUNT", "1000"));
                    ZonedDateTime first = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(begin),
                            ZoneId.of(e.isNull(3) ? "UTC" : e.getString(3)));
                    for (long n = 0; n < count; n++) {
                        long b = first.plus(n * step, unit).toInstant().toEpochMilli();
                        if (b > to) break;
                        if (b + length < from) continue;
                        var v = new ContentValues();
                        v.put("event_id", e.getLong(0));
                        v.put("begin", b);
                        v.put("end", b + length);
                        db.insertOrThrow("instances", null, v);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        getContext().enforceCallingOrSelfPermission(Manifest.permission.WRITE_CALENDAR, null);
        if (URIS.match(uri) != EVENTS) throw new IllegalArgumentException("Unknown URI " + uri);
        for (String key : values.keySet())
            if (!java.util.Arrays.asList(EVENT_COLUMNS).contains(key))
                throw new IllegalArgumentException("Invalid column " + key);
        // Values are stored without the device provider's checks for required columns such as
        // calendar_id, dtstart and eventTimezone.
        long id = db.insertOrThrow("events", null, values);
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
    }

    /**
     * Returns null for every URI, where the device provider answers with the calendar MIME types.
     */
    @Override public String getType(Uri uri) { return null; }

    /**
     * Deleting and updating are refused here, while the device provider supports both for events
     * and calendars.
     */
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
