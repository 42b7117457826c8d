/*
 * Shows a swipeable pager of single-day pages, each a DayViewFragment, spanning SWIPE_LIMIT * 365
 * pages centred on a start date. The start date comes from the "CurrDay" argument or from
 * CalendarUtils.getCalendar(). onCreateView moves the shared cal back by half the page count, so
 * the nested adapter's getItem can turn a position into a date by adding it as days. The date is
 * handed to each page in millis under "Date". onCreateView also works out currentDayPos, today's
 * page, which the toolbar's today item uses through currentDay to jump back. onResume sets the
 * drawer lock and toolbar toggle on MainActivity according to "CallFrom".
 */
package com.zalterex.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DayViewPagerFragment extends Fragment {

    View rootView;
    Fragment currentFragment;
    DailyViewPagerAdapter pagerAdapter;
    /**
     * After onCreateView this holds the date of page 0, and getItem reads its year, month and day
     * for every page it builds.
     */
    private Calendar cal;
    /**
     * The span of the pager in units of 365 days. It is set only in onCreateView, so getCount
     * returns 0 before then.
     */
    private int SWIPE_LIMIT;
    /**
     * Static, so every instance shares one value: today's page index, written by onCreateView and
     * read by currentDay.
     */
    private static int currentDayPos;
    /**
     * Taken from the "CallFrom" argument; onResume compares it with "MonthView" to choose the
     * drawer lock mode.
     */
    String callFrom = "";

    ViewPager viewPager;
    String tag = "DayViewPagerFragment";

    public DayViewPagerFragment() {
    }

    /**
     * Jumps to today's page and titles the activity with CalendarUtils' current date; the context
     * must be an Activity for the cast.
     */
    public void currentDay(Context context) {

        viewPager.setCurrentItem(currentDayPos);
        Calendar calendar = CalendarUtils.getCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE,dd MMM yy");
         ((Activity)context).setTitle(dateFormat.format(calendar.getTime()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Because getItemPosition returns POSITION_NONE, this drops and rebuilds the live pages.
        // instantiateItem then returns the fragment the adapter holds for the current position,
        // creating one only if none is held.
        pagerAdapter.notifyDataSetChanged();
        // Forwarded to the page on screen; currentFragment is whichever page getItem built last.
        ((Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // Cleared first so items added earlier by the activity do not stack with this menu.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        MenuItem itemCurrentDate = menu.findItem(R.id.action_currentDate);
        itemCurrentDate.setVisible(true);
        // The action view shows today's day of the month, and tapping it calls currentDay.
        itemCurrentDate.setActionView(R.layout.item_current_date_textview);
        final TextView todayText = ((TextView) itemCurrentDate.getActionView()).findViewById(R.id.today);
        todayText.setText(CalendarUtils.getCalendar().get(Calendar.DATE)+"");
        todayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDay(getActivity());
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_week_view_pager, container, false);

        viewPager = rootView.findViewById(R.id.weekViewPager);
        // 25 units of 365 gives 9125 pages, and the middle, 25 * 365 / 2, is 4562 by integer
        // division.
        SWIPE_LIMIT = 25;

        cal = CalendarUtils.getCalendar();
        if (getArguments() != null) {
            cal.setTimeInMillis(getArguments().getLong("CurrDay"));
            callFrom = getArguments().getString("CallFrom");
        }

        // Pages go into the child fragment manager, so they belong to this fragment.
        pagerAdapter = new DailyViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        setHasOptionsMenu(true);

        // startCal keeps the start date. cal itself is moved back to the date of page 0, and getItem
        // adds the position to it.
        Calendar startCal = (Calendar)cal.clone();
        // The lenient Calendar lets DATE drop below 1 and rolls back across months and years. For
        // day 15 the field becomes 15 - 4562, which resolves to the date 4562 days earlier.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - (SWIPE_LIMIT * 365/2));
        // Page 4562 opens first; getItem gives it cal plus 4562 days, which is the start date.
        viewPager.setCurrentItem(SWIPE_LIMIT * 365/2);
        if(getArguments() != null) {
            long curMillis = CalendarUtils.getCalendar().getTimeInMillis();
            long startMillis = CalendarUtils.setToStartOfDay(startCal.getTime()).getTime();
            // Whole days from the start date's midnight to today's, rounded past a daylight-saving
            // hour. For example, a start date 3 days ago gives 3, so today is page 4565, and a
            // start date tomorrow gives -1.
            long daysDiff = Math.round((double) (curMillis - startMillis)/DateUtils.DAY_IN_MILLIS);
            currentDayPos = SWIPE_LIMIT * 365/2 + (int) daysDiff;
        } else {
            // With no start date given, today's page is taken to be the middle one.
            currentDayPos = SWIPE_LIMIT * 365 / 2;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yy");
        // The title shows the start date, not page 0's date, because startCal was cloned before
        // cal moved.
        getActivity().setTitle(dateFormat.format(startCal.getTime()));

        FloatingActionButton addEvent = rootView.findViewById(R.id.addEvent);
        addEvent.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.show();

        // When opened from the month view, the drawer is locked shut; otherwise it is unlocked.
        if (callFrom.equalsIgnoreCase("MonthView")) {
            DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        MainActivity.mActionBar.setDisplayHomeAsUpEnabled(false);
        // when setting the Layout for toggle icon..reset the listener of toggle
        MainActivity.mainActivity.toggle.setDrawerIndicatorEnabled(true);

        MainActivity.mainActivity.toggle.setToolbarNavigationClickListener(null);
        // Kept in step with the listener cleared above, so MainActivity records that none is
        // registered.
        MainActivity.mainActivity.mToolBarNavigationListenerIsRegistered = false;
    }

    class DailyViewPagerAdapter extends FragmentStatePagerAdapter {

        public DailyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return SWIPE_LIMIT * 365;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle args = new Bundle();


            // Starts from the current instant, so each page's millis carry the present time of
            // day, while the year, month and day come from cal.
            Calendar mycal = Calendar.getInstance();
            mycal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
            mycal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
            // Lenient overflow turns day plus position into a real date. For example, position
            // 4562 with page 0 on day 15 gives DATE 4577, which resolves to the start date.
            mycal.set(Calendar.DATE, cal.get(Calendar.DATE) + (position) * 1);
            args.putLong("Date", mycal.getTimeInMillis());

            currentFragment = new DayViewFragment();
            currentFragment.setArguments(args);
            return currentFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                // Any exception thrown while restoring saved page state is swallowed, and the
                // pager carries on without that state.
                super.restoreState(state, loader);
                //do nothing here, let try catch handle all exceptions here
            } catch (Exception e) {

            }
        }
    }


}
