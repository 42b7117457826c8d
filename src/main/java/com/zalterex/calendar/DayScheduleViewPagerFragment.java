/*
 * Pages through single days, each page a DayEventListFragment for one date. onCreateView centres a
 * pager of SWIPE_LIMIT*365 pages on the requested day by moving cal back half that many days, so
 * page i shows cal plus i days. It also records in currentDayPos the page for the day from
 * CalendarUtils.getCalendar(). The toolbar's current-date item jumps back to that page. Activity
 * results rebuild every page and are forwarded to the visible one, and onResume locks the drawer
 * when opened from the month view.
 */
package com.zalterex.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DayScheduleViewPagerFragment extends Fragment {
    String tag = "DayScheduleViewPagerFragment";
    String callFrom = "";
    View rootView;
    ViewPager viewPager;
    DailyViewPagerAdapter pagerAdapter;
    private int SWIPE_LIMIT;
    private Calendar cal;
    /**
     * Static, so every instance shares it; holds the pager position of the
     * CalendarUtils.getCalendar() day and is set in onCreateView.
     */
    private static int currentDayPos=0;
    Fragment currentFragment;

    /**
     * Needs onCreateView to have run first, since viewPager and currentDayPos are set there.
     */
    public void currentDay(Context context){
        viewPager.setCurrentItem(currentDayPos);

        Calendar calendar = CalendarUtils.getCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE,dd MMM yy");
        ((Activity)context).setTitle(dateFormat.format(calendar.getTime()));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page so their lists
        // query again; instantiateItem then returns the fragment at the current position to
        // receive the result.
        pagerAdapter.notifyDataSetChanged();
        ((Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem currentDate = menu.findItem(R.id.action_currentDate);
        currentDate.setVisible(true);
        currentDate.setActionView(R.layout.item_current_date_textview);

        TextView tvCurrentDate = ((TextView) currentDate.getActionView()).findViewById(R.id.today);
        // The toolbar item shows the day of month from CalendarUtils.getCalendar(), and tapping it
        // returns the pager to currentDayPos.
        tvCurrentDate.setText(CalendarUtils.getCalendar().get(Calendar.DAY_OF_MONTH) + "");
        tvCurrentDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDay(getActivity());
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_week_view_pager, container, false);


        viewPager = rootView
                .findViewById(R.id.weekViewPager);
        // 25*365 gives 9125 pages, and the middle page is 9125/2 = 4562 by integer division.
        SWIPE_LIMIT = 25;
        cal = CalendarUtils.getCalendar();

        // Without arguments cal keeps the value from CalendarUtils.getCalendar() and callFrom
        // stays empty.
        if (getArguments() != null) {
            long currentDay = getArguments().getLong("CurrDay");
            cal.setTimeInMillis(currentDay);
            this.callFrom = getArguments().getString("CallFrom");
        }

        pagerAdapter = new DailyViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        setHasOptionsMenu(true);

        // Copied before cal is moved back, so currDate keeps the requested day for the title and
        // the offset below.
        Calendar currDate = (Calendar) cal.clone();

        //Move cal back SWIPE_LIMIT*365/2 days so currDate sits in the middle of the pager
        cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH)) - (SWIPE_LIMIT*365/2));
        viewPager.setCurrentItem(SWIPE_LIMIT*365/2);

        if (getArguments() != null) {
            Calendar calendar = CalendarUtils.getCalendar();
            long curTime = calendar.getTimeInMillis();
            long currDateTime = CalendarUtils.setToStartOfDay(currDate.getTime()).getTime();
            long timeDiff = curTime - currDateTime;
            // Both are midnights, so the difference is whole days give or take a daylight-saving
            // hour, which the rounding drops: opened tomorrow gives -1.
            long diffDays = Math.round((double) timeDiff/DateUtils.DAY_IN_MILLIS);
            // A day opened three days before gives diffDays 3, which puts currentDayPos at 4565.
            currentDayPos = SWIPE_LIMIT*365/2 + (int)diffDays;
        }
        else {
            currentDayPos = SWIPE_LIMIT*365/2;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yy");

        getActivity().setTitle(dateFormat.format(currDate.getTime()));

        FloatingActionButton fab = rootView.findViewById(R.id.addEvent);
        // Each day page inflates its own add button, so the pager's one is hidden.
        fab.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // When opened from "MonthView" the drawer is locked closed; otherwise it is unlocked.
        if (callFrom.equalsIgnoreCase("MonthView")) {
            DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    class DailyViewPagerAdapter extends FragmentStatePagerAdapter {

        public DailyViewPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return SWIPE_LIMIT*365;
        }


        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged recreates all of them.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(final int i) {
            Bundle bundle = new Bundle();
            // Time of day comes from the current time, while year, month and day come from cal;
            // the day page resets the hour and minute when it queries.
            Calendar currentDate = Calendar.getInstance();
            currentDate.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            currentDate.set(Calendar.MONTH, cal.get(Calendar.MONTH));
            // A lenient Calendar rolls an overflowing day into later months, so with cal on the
            // 10th, page 30 asks for day 40, which lands on the 9th or 10th of the next month.
            currentDate.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + (i * 1));
            long dateMillis = currentDate.getTimeInMillis();
            bundle.putLong("Date", dateMillis);
            // Tracks the page most recently built by the adapter; onActivityResult forwards
            // results to the page on screen instead.
            currentFragment = new DayEventListFragment();
            currentFragment.setArguments(bundle);
            return currentFragment;
        }
    }


}
