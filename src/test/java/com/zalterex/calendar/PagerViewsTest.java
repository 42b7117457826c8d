/*
 * Tests that insert events into the calendar provider through AppTestSupport before the app
 * starts, then reach a pager from the drawer or the year view. Each check reads the page the pager
 * currently shows, looks for event titles in month cells or week columns, and swipes by calling
 * setCurrentItem followed by idle(). The activity title is checked against formats rebuilt here
 * from the same Calendar values. The insert must come before startApp, because the pages load
 * events as they are built.
 */
package com.zalterex.calendar;

import static com.zalterex.calendar.AppTestSupport.HOUR;
import static com.zalterex.calendar.AppTestSupport.containsText;
import static com.zalterex.calendar.AppTestSupport.idle;
import static com.zalterex.calendar.AppTestSupport.openDrawerEntry;
import static com.zalterex.calendar.AppTestSupport.setUpHost;
import static com.zalterex.calendar.AppTestSupport.shownFragment;
import static com.zalterex.calendar.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;


/**
 * The month pager opened from the year view, and the week pager opened from the drawer, show the
 * provider's events on their days, also after a swipe to the next page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagerViewsTest {

    /**
     * Set by each test after its events are inserted.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        setUpHost();
    }

    private void insertEvent(String title, Calendar start) {
        // A one-hour, not all-day event starting at start.
        AppTestSupport.insertEvent(title, start.getTimeInMillis(), start.getTimeInMillis() + HOUR, false, null);
    }

    private Calendar day(int year, int month, int date, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes the minutes, seconds and milliseconds, so the fields are exact in the
        // default zone.
        cal.clear();
        cal.set(year, month, date, hour, 0);
        return cal;
    }

    private Fragment currentPage(ViewPager pager) {
        // The adapter is asked for the fragment at the current position, and the tests read that
        // page's views.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    /** The event rows of the cell whose date reads dayOfMonth (unique for the 15th). */
    private View monthCell(Fragment monthPage, int dayOfMonth) {
        ViewGroup grid = monthPage.getView().findViewById(R.id.calendar_grid);
        // The first cell whose date text matches wins. If none matches, an AssertionError fails
        // the test with the missing day.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.calendar_date_id)).getText().toString().equals("" + dayOfMonth))
                return cell.findViewById(R.id.event_wrapper);
        }
        throw new AssertionError("no cell for day " + dayOfMonth);
    }

    private String monthTitle(Calendar cal) {
        // The expected title, such as "Mar 2030": short month name in the default locale, then the
        // year.
        return cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.YEAR);
    }

    @Test
    public void monthPagerOpensAtTappedMonthAndSwipes() {
        Calendar now = Calendar.getInstance();
        // A month of this year other than the current one, and the month after it.
        int month = (now.get(Calendar.MONTH) + 6) % 12;
        Calendar first = day(now.get(Calendar.YEAR), month, 15, 10);
        Calendar second = (Calendar) first.clone();
        second.add(Calendar.MONTH, 1);
        insertEvent("Tapped month", first);
        insertEvent("Next month", second);

        activity = startApp(null);
        // Year view, then a tap on the month as the user does.
        openDrawerEntry(activity, 5);
        ViewPager yearPager = activity.findViewById(R.id.pager);
        Fragment yearPage = currentPage(yearPager);
        // The year view's month buttons are named month_1 to month_12, so the zero-based month is
        // shifted by one.
        int resId = activity.getResources().getIdentifier("month_" + (month + 1), "id", activity.getPackageName());
        yearPage.getView().findViewById(resId).performClick();
        idle();

        // The month pager is found by its fragment tag "monthlyView".
        MonthlyViewPagerFragment monthly = (MonthlyViewPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("monthlyView");
        ViewPager pager = monthly.getView().findViewById(R.id.pager);
        assertEquals(monthTitle(first), activity.getTitle().toString());
        Fragment page = currentPage(pager);
        // The year view passes a time of day; the page gets the 1st at midnight.
        assertEquals(day(first.get(Calendar.YEAR), month, 1, 0).getTimeInMillis(), page.getArguments().getLong("CurMonth"));
        assertTrue(containsText(monthCell(page, 15), "Tapped month"));
        assertFalse(containsText(monthCell(page, 15), "Next month"));

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        page = currentPage(pager);
        assertEquals(monthTitle(second), activity.getTitle().toString());
        assertTrue(containsText(monthCell(page, 15), "Next month"));
        assertFalse(containsText(monthCell(page, 15), "Tapped month"));
    }

    /** A cell the grid hands back for another day drops the rows and the "+n" of its old day. */
    @Test
    public void monthCellReboundToAnotherDayShowsOnlyThatDay() {
        Calendar now = Calendar.getInstance();
        // Eight events at 8:00 to 15:00 on the 15th, more than the cell shows, so its "+n" count
        // is visible.
        for (int i = 0; i < 8; i++)
            insertEvent("Busy " + i, day(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 15, 8 + i));

        activity = startApp(null);
        Fragment page = currentPage((ViewPager) activity.findViewById(R.id.pager));
        View wrapper = monthCell(page, 15);
        View cell = (View) wrapper.getParent();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.eventCount).getVisibility());
        GridView grid = page.getView().findViewById(R.id.calendar_grid);
        // The adapter position is the grid's first visible position plus the cell's index among
        // its children.
        int position = grid.getFirstVisiblePosition() + grid.indexOfChild(cell);
        // The cell is passed back as convertView for the next position, so the adapter rebinds it
        // to the 16th.
        grid.getAdapter().getView(position + 1, cell, grid);

        assertEquals("16", ((TextView) cell.findViewById(R.id.calendar_date_id)).getText().toString());
        assertFalse(containsText(wrapper, "Busy"));
        assertEquals(View.GONE, cell.findViewById(R.id.eventCount).getVisibility());
    }

    @Test
    public void weekPagerGivesEventsToTheirDayColumns() {
        Calendar wednesday = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. On a Friday (6), this adds 4 − 6 = −2
        // days, giving this week's Wednesday.
        wednesday.add(Calendar.DATE, Calendar.WEDNESDAY - wednesday.get(Calendar.DAY_OF_WEEK));
        wednesday = day(wednesday.get(Calendar.YEAR), wednesday.get(Calendar.MONTH), wednesday.get(Calendar.DATE), 10);
        Calendar nextWeek = (Calendar) wednesday.clone();
        // Eight days later is next week's Thursday, which is DAY_OF_WEEK 5.
        nextWeek.add(Calendar.DATE, 8);
        insertEvent("This week", wednesday);
        insertEvent("Next week", nextWeek);

        activity = startApp(null);
        openDrawerEntry(activity, 3);
        ViewPager pager = activity.findViewById(R.id.weekViewPager);

        // The hour labels, then the days Sunday to Saturday: Wednesday is column 4, next Thursday 5.
        LinearLayout columns = currentPage(pager).getView().findViewById(R.id.weekColumns);
        for (int i = 0; i < 8; i++) {
            assertEquals(i == 4, containsText(columns.getChildAt(i), "This week"));
            assertFalse(containsText(columns.getChildAt(i), "Next week"));
        }
        // Only column 0 draws the hour labels.
        assertTrue(((WeeklyEventView) columns.getChildAt(0)).showTimeLabels);
        // The now line is drawn only in the column whose index equals today's DAY_OF_WEEK.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int i = 1; i < 8; i++)
            assertEquals(i == today, ((WeeklyEventView) columns.getChildAt(i)).showNowLine);

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        columns = currentPage(pager).getView().findViewById(R.id.weekColumns);
        for (int i = 0; i < 8; i++) {
            assertEquals(i == 5, containsText(columns.getChildAt(i), "Next week"));
            assertFalse(containsText(columns.getChildAt(i), "This week"));
        }
        // The title follows the swipe, from the page's Sunday to its Saturday, and comes back.
        assertEquals(weekTitle(nextWeek), activity.getTitle().toString());
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        idle();
        assertEquals(weekTitle(wednesday), activity.getTitle().toString());
        pager.setCurrentItem(pager.getCurrentItem() + 2);
        idle();
        // After moving two weeks ahead, the today button must bring the pager back to the current
        // week.
        activity.findViewById(R.id.today).performClick();
        idle();
        assertEquals(weekTitle(wednesday), activity.getTitle().toString());
    }

    /**
     * A tap where two events overlap opens the day's list; add on the next week's page offers
     * that week's first day.
     */
    @Test
    public void weekPageOverlapTapOpensDayListAndAddOffersItsFirstDay() {
        // The two events run 10:00–11:00 and 10:30–11:30, so they overlap from 10:30 to 11:00.
        Calendar today = Calendar.getInstance();
        Calendar first = day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 10);
        insertEvent("First", first);
        first.add(Calendar.MINUTE, 30);
        insertEvent("Second", first);

        activity = startApp(null);
        openDrawerEntry(activity, 3);
        ViewPager pager = activity.findViewById(R.id.weekViewPager);
        LinearLayout columns = currentPage(pager).getView().findViewById(R.id.weekColumns);
        // Today's column index is its DAY_OF_WEEK, because column 0 holds the hour labels.
        View column = columns.getChildAt(today.get(Calendar.DAY_OF_WEEK));
        // 10:45, where both events are: one minute is 1 dp.
        float y = 645 * activity.getResources().getDisplayMetrics().density;
        // A down and an up at the same point make a tap, at x = 5 inside the column.
        column.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        column.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        idle();
        assertTrue(shownFragment(activity) instanceof DayEventListFragment);

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The pager is looked up again because the week view was rebuilt on the way back.
        pager = activity.findViewById(R.id.weekViewPager);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        activity.findViewById(R.id.addEvent).performClick();
        idle();
        Calendar sunday = (Calendar) today.clone();
        // This moves to next week's Sunday. Tuesday (3) moves ahead 5 days, and a Sunday (1) moves
        // ahead a full 7.
        sunday.add(Calendar.DATE, 8 - today.get(Calendar.DAY_OF_WEEK));
        // The expected text uses the same pattern the form's start date shows, in the default
        // locale.
        assertEquals(new SimpleDateFormat("EEE, MMM dd, yyyy").format(sunday.getTime()),
                ((TextView) shownFragment(activity).getView().findViewById(R.id.txtStartDate)).getText().toString());
    }

    private String weekTitle(Calendar inWeek) {
        Calendar day = (Calendar) inWeek.clone();
        // This steps back to the Sunday of the week: a Wednesday (4) moves −3 days. The Saturday
        // is then six days on.
        day.add(Calendar.DATE, 1 - day.get(Calendar.DAY_OF_WEEK));
        String title = day.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + day.get(Calendar.DATE);
        day.add(Calendar.DATE, 6);
        // For example, "March 10 - March 16", with long month names and no zero padding.
        return title + " - " + day.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + day.get(Calendar.DATE);
    }
}
