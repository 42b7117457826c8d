/*
 * Builds a ViewPager of MonthViewFragment pages, each given the start of its own month, counted
 * from the month in calendar, which sits on page monthCount / 2. onCreateView must set calendar
 * before setUpView runs, because both the first title and the adapter read it. Selecting any page
 * asks MainActivity for an interstitial. onResume puts the action bar and the drawer icon back,
 * whatever the previous screen did to them.
 */
package com.zalterex.calendar;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Pages through monthCount months, with the month of "CurrMonth" (today's month without it) on
 * the middle page, and shows that month as the activity title.
 */
public class MonthlyViewPagerFragment extends Fragment {

    /**
     * First day of the middle page's month, at local midnight.
     */
    Calendar calendar;

    /**
     * That is 600 pages. Page 300 is calendar's month, page 0 lies 300 months before it, and page
     * 599 lies 299 months after it.
     */
    int monthCount = 50 * 12;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared before inflating, so the items are not added twice over the
        // activity's copy. The current-date item is then hidden on this screen.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        menu.findItem(R.id.action_currentDate).setVisible(false);
    }

    private void setUpView(View rootView) {

        ViewPager mPager = rootView.findViewById(R.id.pager);
        // The child fragment manager makes the pages belong to this fragment, so they go with it
        // when the container is replaced.
        monthlyViewPagerAdapter mPagerAdapter = new monthlyViewPagerAdapter(getChildFragmentManager());

        mPager.setAdapter(mPagerAdapter);
        // Starts on the middle page so the user can swipe both ways from calendar's month.
        mPager.setCurrentItem(monthCount / 2);

        // The middle page's MonthViewFragment is not yet shown when it gets its visible hint, so
        // the first title is set here.
        String sText = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR);
        getActivity().setTitle(sText);

        // This setter holds a single listener, so only this one fires on page changes.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int positionPage) {
                // monthly page change interstitial show
                ((MainActivity) getActivity()).showInterstitial();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.frag_monthlyview, container, false);

        // MonthView matches events to cell dates at midnight, so the month starts at midnight of
        // its first day, whatever time of day "CurrMonth" holds.
        calendar = CalendarUtils.getCalendar();
        if (getArguments() != null) {
            // The time of "CurrMonth" is first cut to midnight and then moved to the 1st. For
            // example, any moment on the 17th gives midnight of the 1st of that month.
            calendar.setTime(CalendarUtils.setToStartOfDay(new Date(getArguments().getLong("CurrMonth", calendar.getTimeInMillis()))));
        }
        calendar.set(Calendar.DATE, 1);
        setHasOptionsMenu(true);
        setUpView(rootView);

        return rootView;
    }

    //fragment adapter
    class monthlyViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * FragmentStatePagerAdapter destroys pages away from the current one and keeps only their
         * saved state, so the 600 pages are not all held at once.
         */
        public monthlyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return monthCount;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle args = new Bundle();
            Fragment fragment = new MonthViewFragment();
            // A copy, so the middle page's month stays in calendar.
            Calendar calendar = (Calendar) MonthlyViewPagerFragment.this.calendar.clone();
            // For example, position 301 gives the month after calendar's month and position 299
            // the month before. Calendar.add carries the change into the year when needed.
            calendar.add(Calendar.MONTH, position - monthCount / 2);
            // The page's key is "CurMonth", which is the argument name MonthViewFragment is handed
            // here.
            args.putLong("CurMonth", calendar.getTimeInMillis());
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Any exception while restoring is swallowed, so a failed restore leaves the pages
         * unrestored instead of crashing.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
            //ignore failures while restoring state
            try {
                super.restoreState(arg0, arg1);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResume() {
        // Shows the bar that hideActionBarAndDrawer may have hidden, and repeats the steps of
        // MainActivity.showUpButton(false), so returning to this screen after one that showed the
        // Up arrow brings back the drawer icon.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        //remove back button
        MainActivity.mActionBar.setDisplayHomeAsUpEnabled(false);
        //re-enable drawer toggle
        MainActivity.mainActivity.toggle.setDrawerIndicatorEnabled(true);
        MainActivity.mainActivity.toggle.setToolbarNavigationClickListener(null);
        MainActivity.mainActivity.mToolBarNavigationListenerIsRegistered = false;
    }
}
