/*
 * Shows a swipeable run of weeks, one WeekViewFragment page per week, with the middle page on the
 * current week, and sets the action bar title to the current week's date range. onCreateView moves
 * cal back by half the page count in weeks, so page 650 lands on today. The adapter then works out
 * each page's date from cal and the page position. The floating button and the today menu item
 * read the pager position, either to open event creation for the shown week or to jump back to the
 * current week. currentWeekDates needs the activity field that onCreateView sets, so it must not
 * run before onCreateView.
 */
package com.zalterex.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeekViewPagerFragment extends Fragment {

    View rootView;

    /**
     * The page the adapter built most recently; onActivityResult passes results on to it.
     */
    Fragment currentWeekFragment;
    WeeklyViewPagerAdapter adapter;
    ViewPager viewPager;
    String tag = "WeekViewPagerFragment";
    /**
     * Date of page 0: today moved back half the page count in weeks. It is set once in
     * onCreateView and read by getItem for every page.
     */
    private Calendar cal;
    /**
     * How many years of weeks the pager spans: 52 * SWIPE_LIMIT pages, which is 1300 for 25.
     */
    private int SWIPE_LIMIT;
    /**
     * Page index of the current week, 650 for 1300 pages. It is static, so all instances share it.
     */
    private static int currentWeekPos;
    /**
     * The hosting activity, set in onCreateView; currentWeekDates casts it to Activity to read
     * preferences.
     */
    Context activity;

    /**Jumps back to the current week and shows its date range as the action bar title*/
    void updateWeekTitle(Context activity) {

        viewPager.setCurrentItem(currentWeekPos);

        // The dates come from today, not from the pager, so the title matches the page just
        // selected. Entries 0 and 6 are the first and last days of the week: the month name and
        // day of each, joined by a dash.
        List<Date> dateList = currentWeekDates();
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.setTimeInMillis(dateList.get(0).getTime());
        String weekTitle = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                Locale.getDefault()) + " " + calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(dateList.get(6).getTime());
        weekTitle += " - " + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                Locale.getDefault()) + " " + calendar.get(Calendar.DAY_OF_MONTH);
        ((Activity) activity).setTitle(weekTitle);

    }

    /**Returns the seven dates of the current week, starting at the configured first day of the week*/
    private List<Date> currentWeekDates() {
        Calendar mCal = CalendarUtils.getCalendar();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((Activity)activity).getBaseContext());
        boolean isSundayFirst = prefs.getBoolean("sundayFirstDay", false);
        List<Date> dateList = new ArrayList<>();
        Calendar weekCal = CalendarUtils.getCalendar();
        // The setting is stored as a string that holds a Calendar day number; the default "1" is
        // Calendar.SUNDAY.
        int firstDayOfWeek = Integer.parseInt(prefs.getString("startOfWeek", "1"));
        int daysBack = 0;

        // daysBack is how many days to step back from today to reach the week's first day. For
        // example, on a Wednesday (4) with a Monday start this gives 2. With a Saturday start it
        // gives 4 - 7 = -3, which becomes 4 below. Any other setting leaves it at 0, so the week
        // starts today.
        if (firstDayOfWeek == Calendar.SUNDAY)
            daysBack = weekCal.get(Calendar.DAY_OF_WEEK) - 1;
        else if (firstDayOfWeek == Calendar.MONDAY)
            daysBack = weekCal.get(Calendar.DAY_OF_WEEK) - 2;

        else if (firstDayOfWeek == Calendar.SATURDAY)
            daysBack = weekCal.get(Calendar.DAY_OF_WEEK) - 7;

        if (daysBack > 0)
            weekCal.add(Calendar.DAY_OF_MONTH, -daysBack);
        else if (daysBack < 0) {
            // A negative value means the week's first day falls later in the calendar week than
            // today, so the start lies in the week before. On a Sunday (1) with a Monday start, 1
            // - 2 = -1 becomes 6, which steps back to the previous Monday.
            daysBack = 7 + daysBack;
            weekCal.add(Calendar.DAY_OF_MONTH, -daysBack);

        }
        // Seven consecutive days from the start; getTime gives a new Date each time, so the
        // entries stay distinct.
        while (dateList.size() < 7) {
            dateList.add(weekCal.getTime());
            weekCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dateList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An event's detail or form hid the bar and locked the drawer.
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getItemPosition returns POSITION_NONE, so this makes the pager drop every live page and
        // build it again through getItem.
        adapter.notifyDataSetChanged();
        // The result is then passed to whichever page getItem built last.
        currentWeekFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items that the activity or an earlier pass added, so the main
        // menu appears only once.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        MenuItem dateItem = menu.findItem(R.id.action_currentDate);
        dateItem.setVisible(true);
        dateItem.setActionView(R.layout.item_current_date_textview);
        View dateAction = dateItem.getActionView();
        TextView today = dateAction.findViewById(R.id.today);
        // The action shows today's day of the month. Tapping it moves the pager back to the
        // current week and resets the title.
        today.setText("" + CalendarUtils.getCalendar().get(Calendar.DATE));
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeekTitle(getActivity());
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_week_view_pager, container, false);
        viewPager = rootView.findViewById(R.id.weekViewPager);
        cal = CalendarUtils.getCalendar();
        SWIPE_LIMIT = 25;
        activity = getActivity();
        adapter = new WeeklyViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        setHasOptionsMenu(true);

        Calendar initCal = (Calendar) cal.clone();
        // Moves cal back (25 * 52) * 7 / 2 = 4550 days, which is 650 weeks. Page 650 is 650 * 7 =
        // 4550 days after page 0, so it falls on today. getItem reads this shifted cal whenever it
        // builds a page.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - (SWIPE_LIMIT * 52) * 7 / 2);

        // Start on the middle page, the current week, which leaves 650 weeks to swipe in each
        // direction.
        viewPager.setCurrentItem((SWIPE_LIMIT * 52) / 2);
        currentWeekPos = (SWIPE_LIMIT * 52) / 2;

        // Same range title that updateWeekTitle sets, but without moving the pager.
        List<Date> dateList = currentWeekDates();
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.setTimeInMillis(dateList.get(0).getTime());
        String weekTitle = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                Locale.getDefault()) + " " + calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(dateList.get(6).getTime());
        weekTitle += " - " + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG,
                Locale.getDefault()) + " " + calendar.get(Calendar.DAY_OF_MONTH);
        getActivity().setTitle(weekTitle);

        final FloatingActionButton fab = rootView.findViewById(R.id.addEvent);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                ((MainActivity)getActivity()).showInterstitial();
                // Pages are counted from the middle page. Position 652 gives dayOffset 14, a date
                // two weeks from now; position 649 gives -7.
                int position = viewPager.getCurrentItem();
                Calendar mCalendar = Calendar.getInstance();
                int dayOffset = (position- ((SWIPE_LIMIT * 52) / 2)) * 7;
                mCalendar.add(Calendar.DATE, dayOffset);
                int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);

                // Other weeks start on their first day, which is Sunday or Monday following
                // "startOfWeek", as the settings store it. The current week keeps today. For
                // example, on a Wednesday (4) with a Monday start, the date moves by 2 - 4 = -2. On
                // a Sunday (1) it moves forward 1 day to Monday, still in the page's Sunday to
                // Saturday.
                if (dayOffset != 0)
                {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                    boolean sundayFirst = preferences.getString("startOfWeek", "1").equals("1");
                    if (sundayFirst)
                    {
                        mCalendar.add(Calendar.DATE, 1 - dayOfWeek);
                    }
                    else
                    {
                        mCalendar.add(Calendar.DATE, 2 - dayOfWeek);
                    }
                }

                // If the chosen date is today, the event starts at the current time of day.
                Calendar now = Calendar.getInstance();
                if (mCalendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) && mCalendar.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                        && mCalendar.get(Calendar.DATE) == now.get(Calendar.DATE))
                {
                    mCalendar.setTimeInMillis(now.getTimeInMillis());
                }

                Fragment fragment = new EventEditFragment();
                Bundle args = new Bundle();
                // The editor receives the chosen start in milliseconds under "CurDate" and the
                // creation mode under "callFor".
                args.putLong("CurDate", mCalendar.getTimeInMillis());
                args.putString("callFor","EventCreation");
                fragment.setArguments(args);
                ((MainActivity)getActivity()).replaceFragment(fragment, true);
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one WeekViewFragment per position and passes each page its week's date in
     * milliseconds under "CurDay".
     */
    class WeeklyViewPagerAdapter extends FragmentStatePagerAdapter {

        public WeeklyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // 1300 pages when SWIPE_LIMIT is 25; currentWeekPos is half of this.
            return 52 * SWIPE_LIMIT;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            Calendar mcal = CalendarUtils.getCalendar();
            mcal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            mcal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
            // Lenient Calendar arithmetic turns an oversized day number into a later date.
            // Position 651 gives cal's day plus 4557, which is 651 weeks after page 0 and one week
            // after today.
            mcal.set(Calendar.DATE, cal.get(Calendar.DATE) + position*7 );
            args.putLong("CurDay", mcal.getTimeInMillis());
            // Also stored as currentWeekFragment, which every newly built page overwrites.
            currentWeekFragment = new WeekViewFragment();
            currentWeekFragment.setArguments(args);
            return currentWeekFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // recreate all pages instead of keeping the existing fragments.
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try
            {
                // Any exception from restoring the saved page states is caught and ignored here,
                // so it does not propagate out of the adapter.
                super.restoreState(state, loader);
            } catch (Exception e) {}
        }
    }
}
