/*
 * Holds all its tables in one unnamed SQLite database, so every new provider instance starts with
 * just the local calendar. The platform provider keeps its data on disk.
 */
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in (stubs/) for Android's calendar provider, the ContentProvider behind CalendarContract
 * (authority com.android.calendar), which Robolectric does not have. It keeps the calendars,
 * events and reminders in an in-memory SQLite database and serves just what the app calls:
 * Calendars (query), Events (insert, update of Events/{id}, with or without the sync-adapter
 * parameters, delete by selection, with the event's exceptions and reminders), inserts on
 * Events.CONTENT_EXCEPTION_URI/{id}, Instances/{begin}/{end} (query) and Reminders (insert,
 * query, delete). As on a phone with a local account it starts with one local calendar (_id 1)
 * and no events. Instances are computed at each query: every occurrence whose [begin, end]
 * touches the window (begin <= window end and end >= window begin, as the real provider selects
 * them), repeating events expanded with lib-recur, exceptions replacing (or, when cancelled,
 * removing) the occurrence at their ORIGINAL_INSTANCE_TIME. All-day events are stored and
 * expanded in UTC. The caller's projection, selection, arguments and sort order are applied as
 * given.
 */
public class CalendarProvider extends ContentProvider {
    private static final String TAG = "CalendarProvider";

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;
    private static final int EXCEPTION_ID = 4;
    private static final int INSTANCES = 5;
    private static final int REMINDERS = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "exception/#", EXCEPTION_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
    }

    /** Julian day of 1970-01-01, as android.text.format.Time counts days. */
    private static final int EPOCH_JULIAN_DAY = 2440588;
    private static final long DAY = 86400000L;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // no name: an in-memory database, one connection
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                    + " calendar_access_level INTEGER)");
            db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                    + " title TEXT, description TEXT, eventLocation TEXT, eventColor INTEGER, dtstart INTEGER,"
                    + " dtend INTEGER, duration TEXT, eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0,"
                    + " rrule TEXT, exrule TEXT, hasAlarm INTEGER NOT NULL DEFAULT 0,"
                    + " accessLevel INTEGER NOT NULL DEFAULT 0, eventStatus INTEGER, original_id INTEGER,"
                    + " originalInstanceTime INTEGER)");
            db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                    + " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
            // filled by each Instances query
            db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                    + " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER,"
                    + " endMinute INTEGER)");
            // the Instances columns with their event's and calendar's columns that the app reads
            db.execSQL("CREATE VIEW view_instances AS SELECT Instances._id AS _id, event_id, begin, end, startDay,"
                    + " endDay, startMinute, endMinute, calendar_id, title, description, eventLocation, eventColor,"
                    + " ifnull(eventColor, calendar_color) AS displayColor, dtstart, dtend, duration, allDay, rrule,"
                    + " exrule, hasAlarm, accessLevel, calendar_displayName, calendar_access_level"
                    + " FROM Instances JOIN Events ON Instances.event_id = Events._id"
                    + " JOIN Calendars ON Events.calendar_id = Calendars._id");

            ContentValues local = new ContentValues();
            local.put(CalendarContract.Calendars._ID, 1);
            local.put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
            local.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            local.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
            local.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF4285F4);
            local.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            db.insert("Calendars", null, local);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                return db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
            case INSTANCES: {
                long begin = Long.parseLong(uri.getPathSegments().get(2));
                long end = Long.parseLong(uri.getPathSegments().get(3));
                expandInstances(db, begin, end);
                Cursor cursor = db.query("view_instances", projection, selection, selectionArgs, null, null, sortOrder);
                // fill the cursor now: the next Instances query refills the table
                cursor.getCount();
                return cursor;
            }
            case REMINDERS:
                return db.query("Reminders", projection, selection, selectionArgs, null, null, sortOrder);
            // Events and Events/{id} queries land here and throw, whereas the platform provider
            // answers queries on both.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case EVENTS:
                // Only calendar_id is required here. The platform provider also rejects an event
                // without dtstart, without both dtend and duration, or without eventTimezone.
                return ContentUris.withAppendedId(Events.CONTENT_URI, db.insertOrThrow("Events", null, values));
            case EXCEPTION_ID:
                return insertException(db, Long.parseLong(uri.getLastPathSegment()), values);
            case REMINDERS: {
                long id = db.insertOrThrow("Reminders", null, values);
                // as the real provider does: an event with a reminder has an alarm
                ContentValues hasAlarm = new ContentValues();
                hasAlarm.put(Events.HAS_ALARM, 1);
                db.update("Events", hasAlarm, "_id=?", new String[]{values.getAsString(CalendarContract.Reminders.EVENT_ID)});
                return ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * An exception of a repeating event: a new Events row, copied from the original and then
     * overwritten by the given values, that stands for the occurrence at ORIGINAL_INSTANCE_TIME.
     * Cancelled (STATUS_CANCELED) it removes that occurrence; otherwise its own times and fields
     * replace it.
     */
    private Uri insertException(SQLiteDatabase db, long originalId, ContentValues values) {
        ContentValues row = new ContentValues();
        Cursor original = db.query("Events", null, "_id=?", new String[]{String.valueOf(originalId)},
                null, null, null);
        if (!original.moveToFirst()) {
            original.close();
            return null;
        }
        DatabaseUtils.cursorRowToContentValues(original, row);
        original.close();
        long length = length(row.getAsLong(Events.DTSTART), row.getAsLong(Events.DTEND), row.getAsString(Events.DURATION));
        row.remove(Events._ID);
        row.remove(Events.RRULE);
        row.remove(Events.EXRULE);
        row.remove(Events.DURATION);
        row.put(Events.ORIGINAL_ID, originalId);
        row.put(Events.DTSTART, values.getAsLong(Events.ORIGINAL_INSTANCE_TIME));
        row.putAll(values);
        if (!values.containsKey(Events.DTEND)) {
            if (values.getAsString(Events.DURATION) != null)
                row.putNull(Events.DTEND);
            else
                row.put(Events.DTEND, row.getAsLong(Events.DTSTART) + length);
        }
        return ContentUris.withAppendedId(Events.CONTENT_URI, db.insertOrThrow("Events", null, row));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // CALLER_IS_SYNCADAPTER and the account parameters change nothing for the local calendar
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case EVENT_ID:
                return db.update("Events", values, DatabaseUtils.concatenateWhere(selection, "_id=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}));
            // Only Events/{id} can be updated here. The platform provider also accepts updates on
            // Events by selection, on Calendars and on Reminders.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case EVENTS:
                return deleteEvents(db, selection, selectionArgs);
            case REMINDERS:
                return db.delete("Reminders", selection, selectionArgs);
            // Deleting Events/{id} throws here, while the platform provider accepts it.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Deletes the matching events together with their exceptions and reminders. */
    private int deleteEvents(SQLiteDatabase db, String selection, String[] selectionArgs) {
        Cursor ids = db.query("Events", new String[]{Events._ID}, selection, selectionArgs, null, null, null);
        int count = ids.getCount();
        while (ids.moveToNext()) {
            String[] id = new String[]{ids.getString(0), ids.getString(0)};
            db.delete("Reminders", "event_id IN (SELECT _id FROM Events WHERE _id=? OR original_id=?)", id);
            db.delete("Events", "_id=? OR original_id=?", id);
        }
        ids.close();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, whereas the platform provider returns a MIME type for its event, calendar
        // and reminder URIs.
        return null;
    }

    /** Refills the Instances table with the occurrences that touch [begin, end]. */
    private void expandInstances(SQLiteDatabase db, long begin, long end) {
        db.beginTransaction();
        try {
            db.delete("Instances", null, null);
            // the occurrences that exceptions replace or cancel, by original event
            Map<Long, Set<Long>> replaced = new HashMap<>();
            Cursor exceptions = db.query("Events", new String[]{Events.ORIGINAL_ID, Events.ORIGINAL_INSTANCE_TIME},
                    "original_id IS NOT NULL", null, null, null, null);
            while (exceptions.moveToNext()) {
                Set<Long> times = replaced.get(exceptions.getLong(0));
                if (times == null) {
                    times = new HashSet<>();
                    replaced.put(exceptions.getLong(0), times);
                }
                times.add(exceptions.getLong(1));
            }
            exceptions.close();

            Cursor events = db.query("Events", new String[]{Events._ID, Events.DTSTART, Events.DTEND, Events.DURATION,
                    Events.ALL_DAY, Events.RRULE, Events.EVENT_TIMEZONE, Events.STATUS}, null, null, null, null, null);
            while (events.moveToNext()) {
                if (!events.isNull(7) && events.getInt(7) == Events.STATUS_CANCELED)
                    continue;
                long id = events.getLong(0);
                long dtstart = events.getLong(1);
                long length = length(dtstart, events.isNull(2) ? null : events.getLong(2), events.getString(3));
                boolean allDay = events.getInt(4) != 0;
                String rrule = events.getString(5);
                TimeZone zone = allDay ? DateTime.UTC
                        : events.isNull(6) ? TimeZone.getDefault() : TimeZone.getTimeZone(events.getString(6));
                if (TextUtils.isEmpty(rrule)) {
                    addInstance(db, id, dtstart, length, allDay, begin, end);
                    continue;
                }
                RecurrenceRuleIterator occurrences;
                try {
                    occurrences = iterator(rrule, dtstart, allDay, zone);
                } catch (Exception e) {
                    Log.w(TAG, "rrule " + rrule + " of event " + id + ": " + e);
                    addInstance(db, id, dtstart, length, allDay, begin, end);
                    continue;
                }
                Set<Long> skip = replaced.get(id);
                while (occurrences.hasNext()) {
                    long start = occurrences.nextDateTime().getTimestamp();
                    if (start > end)
                        break;
                    if (skip == null || !skip.contains(start))
                        addInstance(db, id, start, length, allDay, begin, end);
                }
            }
            events.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The rule's occurrences from dtstart: timed events in their time zone, all-day events as
     * dates. An UNTIL of the other kind is read as the real provider reads it: a date UNTIL of a
     * timed event as that day's midnight UTC, a date-time UNTIL of an all-day event as its UTC date.
     */
    private static RecurrenceRuleIterator iterator(String rrule, long dtstart, boolean allDay, TimeZone zone)
            throws Exception {
        RecurrenceRule rule = new RecurrenceRule(rrule);
        DateTime until = rule.getUntil();
        if (until != null && until.isAllDay() != allDay) {
            if (allDay)
                rule.setUntil(until.shiftTimeZone(DateTime.UTC).toAllDay());
            else
                rule.setUntil(new DateTime(DateTime.UTC, until.getYear(), until.getMonth(), until.getDayOfMonth(), 0, 0, 0));
        }
        DateTime start = new DateTime(zone, dtstart);
        return rule.iterator(allDay ? start.toAllDay() : start);
    }

    private static void addInstance(SQLiteDatabase db, long eventId, long start, long length, boolean allDay,
                                    long begin, long end) {
        long stop = start + length;
        if (start > end || stop < begin)
            return;
        TimeZone zone = allDay ? DateTime.UTC : TimeZone.getDefault();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Instances.EVENT_ID, eventId);
        values.put(CalendarContract.Instances.BEGIN, start);
        values.put(CalendarContract.Instances.END, stop);
        values.put(CalendarContract.Instances.START_DAY, julianDay(start, zone));
        values.put(CalendarContract.Instances.END_DAY, julianDay(stop, zone));
        values.put(CalendarContract.Instances.START_MINUTE, minuteOfDay(start, zone));
        values.put(CalendarContract.Instances.END_MINUTE, minuteOfDay(stop, zone));
        db.insert("Instances", null, values);
    }

    private static int julianDay(long millis, TimeZone zone) {
        return (int) Math.floorDiv(millis + zone.getOffset(millis), DAY) + EPOCH_JULIAN_DAY;
    }

    private static int minuteOfDay(long millis, TimeZone zone) {
        return (int) (Math.floorMod(millis + zone.getOffset(millis), DAY) / 60000);
    }

    /** An event's length: DTEND - DTSTART, else its DURATION (RFC 5545, e.g. P3600S, PT1H, P1D). */
    private static long length(Long dtstart, Long dtend, String duration) {
        if (dtend != null && dtstart != null)
            return dtend - dtstart;
        if (duration == null)
            return 0;
        long sign = 1, total = 0, number = 0;
        for (char c : duration.toCharArray()) {
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
                continue;
            }
            switch (c) {
                case '-': sign = -1; break;
                case 'W': total += number * 7 * DAY; break;
                case 'D': total += number * DAY; break;
                case 'H': total += number * 3600000L; break;
                case 'M': total += number * 60000L; break;
                case 'S': total += number * 1000L; break;
            }
            number = 0;
        }
        return sign * total;
    }
}
