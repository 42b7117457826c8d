/*
 * Gives the Robolectric tests the steps a user or another app would take. setUpHost must run
 * before startApp, so that MainActivity's onCreate sees both permissions and its queries reach
 * CalendarProvider. insertEvent and instanceBegins go straight to the content resolver. startApp,
 * openDrawerEntry and idle drive the activity and then let the main looper catch up. containsText
 * searches a view tree for a piece of text.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import calendarprovider.CalendarProvider;

/**
 * The host's part for the tests, as a phone does it: the calendar provider stand-in registered,
 * the calendar permissions granted; and the steps a user takes.
 */
final class AppTestSupport {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    static final long HOUR = 60 * 60 * 1000L;

    private AppTestSupport() {
    }

    static void setUpHost() {
        // Registered under CalendarContract.AUTHORITY so that every CalendarContract URI the app
        // queries resolves to CalendarProvider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The views load their events in AsyncTasks: run them at once, their results then posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Inserts an event of calendar 1 as another app would; a repeating one gets a DURATION. */
    static long insertEvent(String title, long start, long end, boolean allDay, String rrule) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        // The calendar provider contract asks for DTEND on one-off events and for RRULE plus
        // DURATION on repeating ones.
        if (rrule == null) {
            values.put(CalendarContract.Events.DTEND, end);
        } else {
            values.put(CalendarContract.Events.RRULE, rrule);
            // The duration is in whole seconds. A two-hour event gives (7,200,000) / 1000, that is
            // "P7200S".
            values.put(CalendarContract.Events.DURATION, "P" + (end - start) / 1000 + "S");
        }
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // All-day events use UTC, as the CalendarContract requires. Others use the machine's
        // default zone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        // parseId takes the id of the new row from the URI that insert returns.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Events.CONTENT_URI, values));
    }

    /** Begin times of the instances in [from, to], by begin. */
    static List<Long> instanceBegins(long from, long to) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the range start and end as two appended path segments, in that
        // order.
        ContentUris.appendId(builder, from);
        ContentUris.appendId(builder, to);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(builder.build(),
                new String[]{CalendarContract.Instances.BEGIN}, null, null, CalendarContract.Instances.BEGIN);
        List<Long> begins = new ArrayList<>();
        while (cursor.moveToNext())
            begins.add(cursor.getLong(0));
        cursor.close();
        return begins;
    }

    static MainActivity startApp(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, and idle then runs
        // the fragment commits and task results that were posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Also runs the layout passes, which the main looper holds back as delayed frames. */
    static void idle() {
        // Moves the paused main looper's clock forward one second, running every task due within
        // it.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a drawer entry: 0 Schedule, 1 Day, 2 Day list, 3 Week, 4 Month, 5 Year, 6 Calendars, 7 Settings, 8 Help. */
    static void openDrawerEntry(MainActivity activity, int position) {
        ListView drawerList = activity.findViewById(R.id.drawerList);
        // getChildAt(position) only matches while the list is shown from its first row. The
        // position is also passed as the id, because ArrayAdapter uses positions as ids.
        drawerList.performItemClick(drawerList.getChildAt(position), position, position);
        idle();
    }

    /**
     * Searches depth first and stops at the first TextView, or subclass such as Button, whose text
     * contains the string.
     */
    static boolean containsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }
}
