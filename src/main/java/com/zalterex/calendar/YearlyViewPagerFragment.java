/*
 * Shows a horizontally paged run of years, one YearViewFragment per page, opening on the current
 * year with that year as the activity title. The pager has yearCount pages, and page p maps to
 * year yearPos + p. yearPos is set 25 years before the current year, so the middle page shows the
 * current year. Each page receives its year as a timestamp in its arguments. The host must be
 * MainActivity, whose static action bar, toggle and instance fields are used on resume and on page
 * changes.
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
import java.util.Locale;

public class YearlyViewPagerFragment extends Fragment {

    Calendar calendar;
    int pagePosition = 0;

    /**
     * Number of pages; half of it, 25, is the distance from the first page to the current year.
     */
    int yearCount = 50;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Replaces the activity's items with the main menu and hides the current-date action on
        // this screen.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        menu.findItem(R.id.action_currentDate).setVisible(false);
    }

    private void setUpView(View rootView) {

        ViewPager mPager = rootView.findViewById(R.id.pager);
        monthlyViewPagerAdapter mPagerAdapter = new monthlyViewPagerAdapter(getChildFragmentManager());

        mPager.setAdapter(mPagerAdapter);
        int year = calendar.get(Calendar.YEAR);
        // Moves the field calendar back yearCount / 2 years, e.g. year Y to Y - 25, which becomes
        // page 0's year.
        calendar.set(Calendar.YEAR, year - yearCount / 2);
        mPagerAdapter.yearPos = calendar.get(Calendar.YEAR);

        // Page 25 maps to yearPos + 25, the current year.
        mPager.setCurrentItem(yearCount / 2);//setCurrent on middle-viewPager-it self generated

        // A clone, so building the title does not move the field calendar; yearPos + 25 gives back
        // the starting year.
        Calendar calendar = (Calendar) this.calendar.clone();
        int currentPos = calendar.get(Calendar.YEAR);
        calendar.set(Calendar.YEAR, mPagerAdapter.yearPos + yearCount / 2);
        String sText = "" + calendar.get(Calendar.YEAR);
        getActivity().setTitle(sText);//set monthly title

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int positionPage) {
                // yearly page change interstitial show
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

        // inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_monthlyview, container, false);

        // Must exist before setUpView, which reads and shifts it.
        calendar = Calendar.getInstance(Locale.getDefault());
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        setUpView(rootView);

        return rootView;
    }

    //fragment adapter
    class monthlyViewPagerAdapter extends FragmentStatePagerAdapter {
        public int yearPos = 0;
        public monthlyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return yearCount;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle args = new Bundle();
            Fragment fragment = new YearViewFragment();
            Calendar calendar = YearlyViewPagerFragment.this.calendar;
            int currentPos = calendar.get(Calendar.YEAR);
            // Sets the year on the shared field calendar itself, so the calendar is left on the
            // last page built. Month, day and time stay as today's; under the lenient calendar, a
            // leap day rolls to March 1 in a non-leap year.
            calendar.set(Calendar.YEAR, yearPos + position);
            args.putLong("CurrentPosDate", calendar.getTimeInMillis());
            fragment.setArguments(args);
            return fragment;

        }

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
        // Depends on MainActivity.mActionBar and MainActivity.mainActivity being set before this
        // fragment resumes.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        //remove back button
        MainActivity.mActionBar.setDisplayHomeAsUpEnabled(false);
        //re-enable drawer toggle
        MainActivity.mainActivity.toggle.setDrawerIndicatorEnabled(true);
        // Clears the navigation listener and resets the registered flag together, so both agree
        // that no listener is set.
        MainActivity.mainActivity.toggle.setToolbarNavigationClickListener(null);
        MainActivity.mainActivity.mToolBarNavigationListenerIsRegistered = false;
    }
}
