/*
 * Robolectric UI tests that seed the calendar provider through AppTestSupport, start MainActivity,
 * open a screen from the navigation drawer or put a fragment in by hand, and then inspect the page
 * the pager is showing. Event times come from day and at, which count days from the current local
 * date, so every test runs relative to the day it is run on. Each test checks what a screen lists,
 * where it lays an event out, or which fragment a tap leaves on screen. idle is called after each
 * click so the posted fragment work has run before the assertions read the screen.
 */
package com.zalterex.calendar;

import static com.zalterex.calendar.AppTestSupport.HOUR;
import static com.zalterex.calendar.AppTestSupport.containsText;
import static com.zalterex.calendar.AppTestSupport.idle;
import static com.zalterex.calendar.AppTestSupport.insertEvent;
import static com.zalterex.calendar.AppTestSupport.openDrawerEntry;
import static com.zalterex.calendar.AppTestSupport.setUpHost;
import static com.zalterex.calendar.AppTestSupport.shownFragment;
import static com.zalterex.calendar.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalterex.calendar.Schedule.ScheduleCursorRecycleFragment;
import com.zalterex.calendar.Settings.SettingPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The day view, the day list, the schedule and the year view as the drawer opens them, and the
 * month view's tap on a day. The month and week pagers are PagerViewsTest's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarViewsTest {

    /**
     * Set by start. Every test inserts its events before calling start, so they are already stored
     * when the first screen is built.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        setUpHost();
    }

    private void start() {
        // Builds the launch intent for MainActivity and keeps the activity startApp returns, so
        // the helpers below can look up views in it.
        activity = startApp(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Today, or days later, at hour:minute local time. */
    private static Calendar day(int days, int hour, int minute) {
        // Moves from the current local date by days, then fixes the clock time and zeroes seconds
        // and milliseconds so event bounds compare exactly. For example, day(-1, 22, 0) is
        // yesterday at 22:00. A negative or large days value crosses month ends because
        // Calendar.add rolls the month.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static long at(int days, int hour) {
        // Epoch milliseconds of day(days, hour, 0): at(1, 9) is tomorrow at 09:00 and at(0, 10) is
        // today at 10:00.
        return day(days, hour, 0).getTimeInMillis();
    }

    /** An all-day event on today's date, stored as the provider keeps them: UTC midnights. */
    private static void insertAllDayToday(String title) {
        // The date is taken in the default time zone, but the instant is that date's midnight in
        // UTC, and the event ends exactly 24 hours later. A test that changes the default zone has
        // to do so before calling this.
        long midnight = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        insertEvent(title, midnight, midnight + 24 * HOUR, true, null);
    }

    private Fragment currentPage(int pagerId) {
        ViewPager pager = activity.findViewById(pagerId);
        // Asks the pager's adapter for the item at the current position and expects the fragment
        // already on screen back rather than a new one; its view is then the visible page.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density and rounds. At a density of 1.5, dp(60)
        // is 90 and dp(600) is 900.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** The direct child of parent that shows text (an event block, a list or schedule row). */
    private static View childWith(ViewGroup parent, String text, int occurrence) {
        // Only direct children are scanned, in layout order, so a view nested deeper is matched
        // through the child that holds it.
        for (int i = 0; i < parent.getChildCount(); i++) {
            // occurrence counts down only on a matching child, because the && skips the decrement
            // when the text is absent. With occurrence 1, the first match turns it to 0 and the
            // second match is returned.
            if (containsText(parent.getChildAt(i), text) && occurrence-- == 0)
                return parent.getChildAt(i);
        }
        // Reached when fewer than occurrence + 1 children show the text, which fails the test with
        // that text in the message.
        throw new AssertionError("no child shows " + text);
    }

    private static String text(View row, int id) {
        // Throws a ClassCastException if the id names a view that is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void dayViewShowsTimedAndAllDayEventsAndOpensTheTappedOne() {
        // A timed event from 10:00 to 11:00 today and an all-day one, so the day view has
        // something for both the column and the all-day strip.
        insertEvent("Meeting", at(0, 10), at(0, 11), false, null);
        insertAllDayToday("Holiday");
        start();
        // Drawer entry 1 opens the day view, whose page is looked up in weekViewPager.
        openDrawerEntry(activity, 1);

        View page = currentPage(R.id.weekViewPager).getView();
        // Timed events are laid out in the page's first column and all-day ones in the allDayEvent
        // strip; each must appear only in its own place.
        ViewGroup column = page.findViewById(R.id.weekView_1);
        View strip = page.findViewById(R.id.allDayEvent);
        assertTrue(containsText(strip, "Holiday"));
        assertFalse(containsText(strip, "Meeting"));
        assertFalse(containsText(column, "Holiday"));
        // One dp a minute: the block runs from 10:00 to 11:00.
        View meeting = childWith(column, "Meeting", 0);
        assertEquals(dp(10 * 60), meeting.getTop());
        assertEquals(dp(60), meeting.getHeight());

        // A tap on the block replaces the screen with that event's detail. idle lets the fragment
        // transaction run before shownFragment is read.
        meeting.performClick();
        idle();
        Fragment detail = shownFragment(activity);
        assertTrue(detail instanceof EventDetailFragment);
        assertEquals("Meeting", text(detail.getView(), R.id.eventTitle));
    }

    /**
     * Overnight events sort before the all-day ones: these still get the two header rows and a
     * "+1" chip that lists all three, the last day of a repeating one among them.
     */
    @Test
    public void dayViewHeaderKeepsAllDayEventsAfterOvernightOnes() {
        // Two events start yesterday evening and end this morning. They reach into today but are
        // timed, and they sort ahead of the all-day ones.
        insertEvent("Late show", at(-1, 22), at(0, 1), false, null);
        insertEvent("Night shift", at(-1, 23), at(0, 6), false, null);
        long midnight = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // today is the local date as yyyyMMdd, the form a date-only UNTIL takes.
        String today = new SimpleDateFormat("yyyyMMdd").format(day(0, 0, 0).getTime());
        // The daily all-day series starts two days before today's UTC midnight and each instance
        // is one day long. With UNTIL on today's date, its instances are the day before yesterday,
        // yesterday and today, so today holds its last day.
        insertEvent("Course", midnight - 48 * HOUR, midnight - 24 * HOUR, true, "FREQ=DAILY;UNTIL=" + today);
        insertAllDayToday("Holiday");
        insertAllDayToday("Birthday");
        // A timed lunch at noon, which belongs in the column, not the strip.
        insertEvent("Lunch", at(0, 12), at(0, 13), false, null);
        start();
        openDrawerEntry(activity, 1);

        Fragment page = currentPage(R.id.weekViewPager);
        ViewGroup strip = page.getView().findViewById(R.id.allDayEvent);
        // Three all-day items today (Course, Holiday and Birthday) fill the strip's two rows and
        // leave one over. That is why the third child is the chip showing +1.
        assertEquals(3, strip.getChildCount());
        assertEquals("+1", ((TextView) strip.getChildAt(2)).getText().toString());
        strip.getChildAt(2).performClick();
        idle();
        // The chip's list is a fragment tagged AllDayEventList in the page's parent fragment
        // manager. All three titles must be in it, including the two already shown as rows.
        View list = page.getParentFragmentManager().findFragmentByTag("AllDayEventList").getView();
        for (String title : new String[]{"Course", "Holiday", "Birthday"})
            assertTrue(title, containsText(list, title));
    }

    @Test
    public void dayListShowsTodaysEventsWithTheirTimesAndNoEventsTextWhenEmpty() {
        insertEvent("Meeting", at(0, 10), at(0, 11), false, null);
        start();
        // Drawer entry 2 opens the day list, which also pages through days in weekViewPager.
        openDrawerEntry(activity, 2);

        View page = currentPage(R.id.weekViewPager).getView();
        ViewGroup list = page.findViewById(R.id.dayEventList);
        // With an event today the noEvents text is hidden. The row shows the time range in 12-hour
        // form, with the leading zero of the hour kept.
        assertEquals(View.GONE, page.findViewById(R.id.noEvents).getVisibility());
        assertEquals("10:00 AM - 11:00 AM", text(childWith(list, "Meeting", 0), R.id.eventTime));

        ViewPager pager = activity.findViewById(R.id.weekViewPager);
        // One page on is tomorrow, which has no events, so the list is hidden and the noEvents
        // text is shown instead.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        page = currentPage(R.id.weekViewPager).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.noEvents).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.dayEventList).getVisibility());
    }

    /** Opened on tomorrow, the day list goes back to today, which lists its all-day event west of UTC. */
    @Test
    public void dayListOpenedOnTomorrowGoesToTodayAndItsAllDayEventWestOfUtc() {
        TimeZone zone = TimeZone.getDefault();
        // New York is behind UTC, so the UTC midnight of today's date is 19:00 or 20:00 on
        // yesterday's local date, yet the event must still be listed under today. The zone is
        // restored in finally so later tests keep the usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Inserted after the zone change, so LocalDate.now() gives the New York date.
            insertAllDayToday("Holiday");
            start();
            // The day list is built by hand instead of from the drawer, so it can open on
            // tomorrow's local midnight.
            Fragment dayList = new DayScheduleViewPagerFragment();
            Bundle args = new Bundle();
            args.putLong("CurrDay", day(1, 0, 0).getTimeInMillis());
            args.putString("CallFrom", "Drawer");
            dayList.setArguments(args);
            activity.replaceFragment(dayList, false);
            idle();
            // The today button must take the pager back one day for the Holiday row to appear.
            activity.findViewById(R.id.today).performClick();
            idle();
            assertTrue(containsText(currentPage(R.id.weekViewPager).getView().findViewById(R.id.dayEventList), "Holiday"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void hiddenCalendarsEventsLeaveDayViewAndSchedule() {
        insertEvent("Meeting", at(0, 10), at(0, 11), false, null);
        start();
        // The only calendar, unticked on the Calendars screen.
        openDrawerEntry(activity, 6);
        activity.findViewById(R.id.llDisplayName).performClick();
        idle();

        openDrawerEntry(activity, 1);
        // The event is still stored, so its absence shows that the day view (entry 1) and the
        // schedule (entry 0) both leave out a hidden calendar's events.
        assertFalse(containsText(currentPage(R.id.weekViewPager).getView(), "Meeting"));
        openDrawerEntry(activity, 0);
        assertFalse(containsText(shownFragment(activity).getView(), "Meeting"));
    }

    @Test
    public void scheduleListsComingEventsUnderTheirDateAndOpensEventOne() {
        long dentist = insertEvent("Dentist", at(1, 9), at(1, 10), false, null);
        insertEvent("Lunch", at(1, 14), at(1, 15), false, null);
        assertEquals(1, dentist);
        start();
        openDrawerEntry(activity, 0);

        RecyclerView list = activity.findViewById(R.id.lstSchedule);
        View first = childWith(list, "Dentist", 0);
        View second = childWith(list, "Lunch", 0);
        // The date cell shows the day of the month padded to two digits, so the 5th reads 05.
        assertEquals(String.format("%02d", day(1, 9, 0).get(Calendar.DATE)), text(first, R.id.date));
        assertEquals(View.VISIBLE, first.findViewById(R.id.date).getVisibility());
        assertEquals("09:00 AM - 10:00 AM", text(first, R.id.eventTime));
        // The second event of the day sits under the same date.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.date).getVisibility());
        assertEquals("02:00 PM - 03:00 PM", text(second, R.id.eventTime));

        // A tap on the row opens the event's detail, the same screen the day view opens.
        first.performClick();
        idle();
        Fragment detail = shownFragment(activity);
        assertTrue(detail instanceof EventDetailFragment);
        assertEquals("Dentist", text(detail.getView(), R.id.eventTitle));
    }

    /** Back from Settings the schedule is rebuilt, and a tapped event still opens. */
    @Test
    public void scheduleOpensATappedEventAfterSettingsReturn() {
        insertEvent("Dentist", at(1, 9), at(1, 10), false, null);
        start();
        openDrawerEntry(activity, 0);
        // Drawer entry 7 starts Settings for a result. Robolectric records the intent instead of
        // starting the activity.
        openDrawerEntry(activity, 7);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Hands back RESULT_CANCELED with no data, as when the user leaves Settings with back. The
        // schedule is then rebuilt before the row is tapped.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();

        childWith(activity.findViewById(R.id.lstSchedule), "Dentist", 0).performClick();
        idle();
        assertTrue(shownFragment(activity) instanceof EventDetailFragment);
    }

    /** An event of 36 hours over three days, and a daily one up to a date-time UNTIL. */
    @Test
    public void scheduleListsEachDayOfALongEventAndTheRepeatOnItsUntil() {
        // From tomorrow 22:00 to 10:00 two days later is 36 hours touching three local dates. The
        // schedule gives it a row for each date and labels the third one Day 3/3.
        insertEvent("Trip", at(1, 22), at(3, 10), false, null);
        // UNTIL as a UTC date-time in yyyyMMdd'T'HHmmss'Z' form, set to the exact start of the
        // instance on the third day.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Daily from day 2 at 09:00. Because UNTIL equals the 09:00 start on day 3, that instance
        // must still be listed, as the second Class row.
        insertEvent("Class", at(2, 9), at(2, 10), false, "FREQ=DAILY;UNTIL=" + utc.format(at(3, 9)));
        start();
        openDrawerEntry(activity, 0);

        RecyclerView list = activity.findViewById(R.id.lstSchedule);
        assertTrue(containsText(list, "Trip (Day 3/3)"));
        // The second Class row (occurrence 1) sits under the date of day 3, shown as two digits.
        assertEquals(String.format("%02d", day(3, 9, 0).get(Calendar.DATE)), text(childWith(list, "Class", 1), R.id.date));
    }

    /** The cursor-adapter schedule opens without calendar access, its list empty. */
    @Test
    public void cursorScheduleOpensWithoutCalendarAccess() {
        start();
        // Access is denied after start, so the main screen loaded with access and only the
        // fragment created next runs without it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
        activity.replaceFragment(new ScheduleCursorAdapterFragment(), true);
        idle();
        // The list gets no adapter at all, rather than an empty one.
        assertNull(((ListView) activity.findViewById(R.id.lstSchedule)).getAdapter());
    }

    /** From 15 December the cursor-adapter schedule's today row is the last one before January. */
    @Test
    public void cursorScheduleTodayRowBeforeTheNextYearsJanuary() {
        // Today's date at 09:00, moved to December of the current year. Each set keeps the hour,
        // so every event below starts at 09:00.
        Calendar december = day(0, 9, 0);
        december.set(Calendar.MONTH, Calendar.DECEMBER);
        december.set(Calendar.DATE, 5);
        insertEvent("Fifth", december.getTimeInMillis(), december.getTimeInMillis() + HOUR, false, null);
        december.set(Calendar.DATE, 10);
        // Monthly from 10 December, 13 times: from this December through 10 December of the next
        // year. So events lie before the 15th, in the coming January and beyond.
        insertEvent("Tenth", december.getTimeInMillis(), december.getTimeInMillis() + HOUR, false, "FREQ=MONTHLY;COUNT=13");
        start();
        Fragment schedule = new ScheduleCursorAdapterFragment();
        Bundle args = new Bundle();
        december.set(Calendar.DATE, 15);
        // The schedule opens on the 15th, between the two December events and the January
        // instance.
        args.putLong("CurrDay", december.getTimeInMillis());
        schedule.setArguments(args);
        activity.replaceFragment(schedule, true);
        idle();
        // todayPosition is a static field of the fragment class, read directly once the list is
        // built.
        assertEquals(1, ScheduleCursorAdapterFragment.todayPosition);
    }

    /**
     * The year view shows this year, today marked in its month, and swipes to the next. Back
     * from a tapped month (PagerViewsTest checks the month) returns to the year view.
     */
    @Test
    public void yearViewShowsTheYearAndComesBackFromAMonth() {
        start();
        openDrawerEntry(activity, 5);
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March (2) looks up the id month_3.
        String todaysMonth = "month_" + (today.get(Calendar.MONTH) + 1);
        int monthId = activity.getResources().getIdentifier(todaysMonth, "id", activity.getPackageName());

        // The activity title is the year alone.
        assertEquals("" + year, activity.getTitle().toString());
        View page = currentPage(R.id.pager).getView();
        assertEquals("February", text(page, R.id.month_2_label));
        YearlyMonthView month = page.findViewById(monthId);
        // In the current year, the month holding today is highlighted on today's date, and its day
        // count matches that month's length, from 28 to 31.
        assertTrue(month.highlightEnabled);
        assertEquals(today.get(Calendar.DATE), month.highlightDay);
        assertEquals(today.getActualMaximum(Calendar.DATE), month.dayCount);

        ViewPager pager = activity.findViewById(R.id.pager);
        // Paging once goes to the next year: the title follows, and the same month is no longer
        // highlighted.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        page = currentPage(R.id.pager).getView();
        assertEquals("" + (year + 1), activity.getTitle().toString());
        assertFalse(((YearlyMonthView) page.findViewById(monthId)).highlightEnabled);

        // Tapping a month opens the month pager; back pops it and shows the year view again.
        page.findViewById(R.id.month_3).performClick();
        idle();
        assertTrue(shownFragment(activity) instanceof MonthlyViewPagerFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(shownFragment(activity) instanceof YearlyViewPagerFragment);
    }

    /** With a Saturday week start each month's 1st is in its weekday's column, Saturday the first. */
    @Test
    public void yearViewPutsEachFirstInItsColumnForASaturdayWeekStart() {
        // The week start is stored as a string of the Calendar constant, here "7". commit writes
        // it synchronously before start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("startOfWeek", "" + Calendar.SATURDAY).commit();
        start();
        openDrawerEntry(activity, 5);
        View page = currentPage(R.id.pager).getView();
        Calendar first = Calendar.getInstance();
        // Day 1 is set before the month changes, so when today is the 31st, setting MONTH cannot
        // roll the date into the following month.
        first.set(Calendar.DATE, 1);
        for (int m = 1; m <= 12; m++) {
            first.set(Calendar.MONTH, m - 1);
            int monthId = activity.getResources().getIdentifier("month_" + m, "id", activity.getPackageName());
            // The expected column counts from 1 with Saturday first. DAY_OF_WEEK 7 (Saturday)
            // gives 7 % 7 + 1 = 1, Sunday (1) gives 2, and Friday (6) gives 7.
            assertEquals(first.get(Calendar.DAY_OF_WEEK) % 7 + 1, ((YearlyMonthView) page.findViewById(monthId)).firstDayOffset);
        }
    }

    @Test
    public void monthViewTapOnADayOpensTheScheduleThereReadyForANewEvent() {
        Calendar today = Calendar.getInstance();
        // A day between the 14th and the 23rd: its number is on no other cell of the grid.
        int target = today.get(Calendar.DATE) == 16 ? 17 : 16;
        // The tapped day is in the same month as today, since the target is the 16th or 17th, and
        // is taken at that day's local midnight.
        Calendar tapped = day(target - today.get(Calendar.DATE), 0, 0);
        // Rows before and after it, so the list has to scroll to it.
        long before = tapped.getTimeInMillis() - 40 * 24 * HOUR + 8 * HOUR;
        insertEvent("Earlier", before, before + HOUR, false, "FREQ=DAILY;COUNT=20");
        long after = tapped.getTimeInMillis() + 3 * 24 * HOUR + 8 * HOUR;
        insertEvent("Later", after, after + HOUR, false, "FREQ=DAILY;COUNT=20");
        start();

        // The month pager is the screen shown right after start.
        GridView grid = currentPage(R.id.pager).getView().findViewById(R.id.calendar_grid);
        View cell = childWith(grid, "" + target, 0);
        // A GridView child index is relative to the first visible cell, so the adapter position
        // adds getFirstVisiblePosition.
        int position = grid.getFirstVisiblePosition() + grid.indexOfChild(cell);
        // performItemClick invokes the grid's OnItemClickListener for that cell and position.
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        idle();

        assertTrue(shownFragment(activity) instanceof ScheduleCursorRecycleFragment);
        RecyclerView list = activity.findViewById(R.id.lstSchedule);
        // The first laid-out child is the top row, so the list must have scrolled to the tapped
        // day. That day lists no event and shows the noEventsToday text.
        View top = list.getChildAt(0);
        assertEquals("" + target, text(top, R.id.date));
        assertEquals(activity.getString(R.string.noEventsToday), text(top, R.id.event));

        // Tapping the empty day's row opens a new-event form that starts on the tapped date,
        // checked in EEE, MMM dd, yyyy form.
        top.performClick();
        idle();
        Fragment form = shownFragment(activity);
        assertTrue(form instanceof EventEditFragment);
        assertEquals(new SimpleDateFormat("EEE, MMM dd, yyyy").format(tapped.getTime()),
                text(form.getView(), R.id.txtStartDate));
    }
}
