/*
 * Checks that a first start with the AppTestSupport host shows the month pager and stores the
 * selected calendar. The selection is kept in shared preferences under the app name, and its entry
 * carries the first calendar's id 1.
 */
package com.zalterex.calendar;

import static com.zalterex.calendar.AppTestSupport.setUpHost;
import static com.zalterex.calendar.AppTestSupport.shownFragment;
import static com.zalterex.calendar.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // The selection is read straight from shared preferences; the empty default means the key
        // was never written.
        String stored = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString(CalendarUtils.SELECTED_CALENDARS, "");
        // On first start, the calendar with id 1 is selected without any user action.
        assertEquals("1", CalendarUtils.getSelectedAccountIds(activity));
        assertTrue(stored.contains("\"AccntId\":1"));
    }
}
