package com.zalterex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.TimeZone;

import calendarprovider.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    private Fragment shownFragment(MainActivity activity) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startShowsMonthViewAndStoresSelection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shownFragment(activity) instanceof MonthlyViewPagerFragment);
        String stored = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString(CalendarUtils.SELECTED_CALENDARS, "");
        assertEquals("1", CalendarUtils.getSelectedAccountIds(activity));
        assertTrue(stored.contains("\"AccntId\":1"));
    }

    @Test
    public void scheduleWidgetEventTapOpensEventDetail() {
        long start = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.TITLE, "Dentist");
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, start + 3600000);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ScheduleEventClick", start + "/" + ContentUris.parseId(uri));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Fragment fragment = shownFragment(activity);
        assertTrue(fragment instanceof EventDetailFragment);
        assertEquals("Dentist", ((TextView) fragment.getView().findViewById(R.id.eventTitle)).getText().toString());
    }
}
