/*
 * Shows the twelve months of one year as YearlyMonthView cells and opens the monthly pager when a
 * cell is tapped. setupMonths fills each cell from the shared calendar field: the column of day 1,
 * the day count and today's highlight. It runs in onCreateView and again in onResume, after the
 * week-start setting has been read. The year comes from the "CurrentPosDate" argument, and
 * setUserVisibleHint shows it as the title.
 */
package com.zalterex.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Locale;

public class YearViewFragment extends Fragment
{
    View rootView;
    int monthWidth = 50;
    public int ht;
    /**
     * Calendar day number of the week's first day, from the startOfWeek setting. It stays 0 until
     * onResume reads it, and setupMonths treats 0 like a Sunday start.
     */
    private int startOfWeek;
    /**
     * Holds the year being shown. setupMonths leaves it at the first of December, and the click
     * handlers clone it to get the year.
     */
    Calendar calendar;
    long currentDate;

    private void setupMonths()
    {
        Resources res = getResources();
        Context context = getActivity();

        int month = 0;
        for (int m = 1; m <= 12; m++)
        {
            // Cells and labels are looked up by name, month_1 to month_12 and month_<m>_label, so
            // the layout must define all 24 ids.
            int resId = res.getIdentifier("month_" + m, "id", context.getPackageName());
            YearlyMonthView monthView = rootView.findViewById(resId);

            int labelResId = res.getIdentifier("month_" + m + "_label", "id", context.getPackageName());
            TextView monthLabelView = rootView.findViewById(labelResId);

            monthView.monthIndex = month;
            calendar.set(Calendar.MONTH, month++);
            // Both set calls take effect together at the next get, so a current day such as 31
            // does not roll a shorter month into the next one.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            monthView.setTag(calendar.get(Calendar.MONTH));
            monthLabelView.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));

            int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK runs 1-7 from Sunday, and the offset is day 1's column. With a Monday
            // week start a Sunday-starting month gives 0, which YearlyMonthView draws as 7; with a
            // Saturday week start a Saturday-starting month wraps to 1.
            int firstDayOffset = calendar.get(Calendar.DAY_OF_WEEK);

            // For a month that starts on Wednesday (4), a Sunday start gives 4, a Monday start 3
            // and a Saturday start 5.
            if (startOfWeek == Calendar.MONDAY)
                firstDayOffset--;

            else if (startOfWeek == Calendar.SATURDAY)
                firstDayOffset = firstDayOffset % 7 + 1;

            monthView.firstDayOffset = firstDayOffset;
            monthView.dayCount = maxDay;

            // Only the month that matches today's year and month highlights a day.
            Calendar today = Calendar.getInstance();
            if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR))
            {
                if (calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH))
                {
                    monthView.highlightEnabled = true;
                    monthView.highlightDay = today.get(Calendar.DAY_OF_MONTH);
                }
                else
                    monthView.highlightEnabled = false;
            } else
                monthView.highlightEnabled = false;

            monthView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((MainActivity)getActivity()).showInterstitial();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Cloned when tapped: the calendar's year, the tapped cell's month and day 1
                    // make up "CurrMonth".
                    Calendar curMonth = (Calendar) calendar.clone();
                    curMonth.set(Calendar.MONTH, monthView.monthIndex);
                    curMonth.set(Calendar.DATE, 1);
                    Fragment monthFrag = new MonthlyViewPagerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("CurrMonth", curMonth.getTimeInMillis());
                    monthFrag.setArguments(bundle);
                    // The monthly pager is added over this fragment rather than replacing it, and
                    // goes on the back stack so Back returns to the year.
                    fm.beginTransaction().add(R.id.container, monthFrag, "monthlyView").addToBackStack("monthlyView").commit();

                }
            });
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frag_yearlyview, container, false);

        if (getArguments() != null)
        {
            // Without arguments, currentDate stays 0, the epoch.
            currentDate = getArguments().getLong("CurrentPosDate");
        }
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentDate);

        final YearlyMonthView monthView = rootView.findViewById(R.id.month_1);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // The cell's width is known only after layout, so it is read in a posted runnable.
                monthWidth = monthView.getWidth();


            }
        });

        // startOfWeek is still 0 on first creation; onResume runs setupMonths again with the
        // stored setting.
        setupMonths();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        boolean isSundayFirst = prefs.getBoolean("sundayFirstDay", false);
        startOfWeek = Integer.parseInt(prefs.getString("startOfWeek", "1"));

        setupMonths();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // fragment is visible: show the year as title once the calendar is set
            if(calendar != null) {
                // calendar is null before onCreateView. The title is the year being shown.
                String title = "" + calendar.get(Calendar.YEAR);
                getActivity().setTitle(title);
            }
        } else {
            // fragment is no longer visible
            getArguments();
        }
    }
}
