package com.zalterex.calendar;

import static com.zalterex.calendar.AppTestSupport.HOUR;
import static com.zalterex.calendar.AppTestSupport.insertEvent;
import static com.zalterex.calendar.AppTestSupport.setUpHost;
import static com.zalterex.calendar.AppTestSupport.shownFragment;
import static com.zalterex.calendar.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        setUpHost();
    }

    @Test
    public void startShowsMonthViewAndStoresSelection() {
        MainActivity activity = startApp(null);
        assertTrue(shownFragment(activity) instanceof MonthlyViewPagerFragment);
        String stored = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString(CalendarUtils.SELECTED_CALENDARS, "");
        assertEquals("1", CalendarUtils.getSelectedAccountIds(activity));
        assertTrue(stored.contains("\"AccntId\":1"));
    }

    @Test
    public void scheduleWidgetEventTapOpensEventDetail() {
        long start = System.currentTimeMillis();
        long id = insertEvent("Dentist", start, start + HOUR, false, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ScheduleEventClick", start + "/" + id);
        Fragment fragment = shownFragment(startApp(intent));
        assertTrue(fragment instanceof EventDetailFragment);
        assertEquals("Dentist", ((TextView) fragment.getView().findViewById(R.id.eventTitle)).getText().toString());
    }
}
