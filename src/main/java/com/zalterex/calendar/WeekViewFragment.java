/*
 * Builds one week page. It adds a WeekView header, fills the inflated layout's seven day columns
 * with events queried day by day through DayViewFragment.query, and scrolls the hours to one hour
 * before now. onCreateView sets curDay from "CurDay", or to today when there are no arguments, and
 * both setUpView and the title code in setUserVisibleHint read it. setUpView runs again after an
 * activity result, replacing the header and refilling the columns in place.
 */
package com.zalterex.calendar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows one week, Sunday to Saturday, of the day passed in under "CurDay": the WeekView date
 * header over one WeeklyEventView column per day, each holding that day's events.
 */
public class WeekViewFragment extends Fragment {

    View rootView;
    /**
     * Stays 0 until onCreateView runs, which setUserVisibleHint checks before building a title.
     */
    long curDay;

    public WeekViewFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reloads the columns, as events may have changed.
        if (!isDetached() && getView() != null) {
            setUpView();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_weekview, container, false);
        // Defaults to today as CalendarUtils.getCalendar gives it, for a page created without
        // arguments.
        curDay = CalendarUtils.getCalendar().getTimeInMillis();
        if (getArguments() != null) {
            curDay = getArguments().getLong("CurDay");
        }
        setUpView();
        return rootView;
    }

    void setUpView() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The header spans the seven day columns, each an eighth of the screen wide, right of the
        // hour labels' eighth.
        LinearLayout header = rootView.findViewById(R.id.weekHeader);
        // Clearing first keeps a rerun from onActivityResult from stacking a second header.
        header.removeAllViews();
        // The WeekView header also gets the "sundayFirstDay" preference, which is false when
        // unset.
        WeekView weekView = new WeekView(getActivity(), curDay, prefs.getBoolean("sundayFirstDay", false));
        // The division runs before the multiplication: a width of 1085 gives 1085 / 8 = 135, so
        // the header is 945 wide with a left margin of 135.
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(metrics.widthPixels / 8 * 7, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.leftMargin = metrics.widthPixels / 8;
        weekView.setLayoutParams(headerParams);
        header.addView(weekView);

        Calendar day = firstDay();
        long today = CalendarUtils.getCalendar().getTimeInMillis();

        // The first column only draws the hour labels, as the day view's first one does.
        LinearLayout columns = rootView.findViewById(R.id.weekColumns);
        ((WeeklyEventView) columns.getChildAt(0)).showTimeLabels = true;
        // The layout's columns must hold eight WeeklyEventView children, 0 for the labels and 1 to
        // 7 for the days, or the cast or lookup fails. Adding DATE keeps each day at local
        // midnight, even across a daylight-saving change.
        for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
            WeeklyEventView eventView = (WeeklyEventView) columns.getChildAt(i + 1);
            eventView.removeAllViews();
            // The now line appears only in the column whose midnight equals today's, which takes
            // both values at midnight.
            eventView.showNowLine = day.getTimeInMillis() == today;
            List<EventDetail> events = DayViewFragment.query(getActivity(), day.getTime());
            eventView.events = events;
            if (events.size() > 0) {
                // selectedDate is set only when the day has events, and otherwise keeps its
                // earlier value.
                eventView.selectedDate = events.get(0).getStartTime().getTime();
            }
            // The fields changed without any child being added, so a new layout pass is asked for
            // explicitly.
            eventView.requestLayout();
        }

        // Scrolls to one hour before now, as the day view does.
        final ScrollView scrlEvents = rootView.findViewById(R.id.scrlEvents);
        Calendar now = Calendar.getInstance();
        // One dp stands for one minute. At 9:30 that is 570 - 60 = 510 dp. Before 1:00 the offset
        // is negative, and ScrollView's scrollTo keeps it at the top.
        final int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 60, getResources().getDisplayMetrics());
        // Posting waits until the content has been laid out. Scrolling earlier would meet an empty
        // scroll range and stay at 0.
        scrlEvents.post(new Runnable() {
            @Override
            public void run() {
                scrlEvents.scrollTo(0, offset);
            }
        });
    }

    /** Sunday of the week, at midnight, as WeekView starts its header. */
    private Calendar firstDay() {
        Calendar day = CalendarUtils.getCalendar();
        day.setTime(CalendarUtils.setToStartOfDay(new Date(curDay)));
        // The code always steps back to Sunday, whatever "sundayFirstDay" holds. A Wednesday,
        // where DAY_OF_WEEK is 4, goes back 3 days.
        day.add(Calendar.DATE, -(day.get(Calendar.DAY_OF_WEEK) - 1));
        return day;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // curDay stays 0 until onCreateView has read the "CurDay" argument. ViewPager calls this
        // when a page becomes the visible one, so the title follows swipes, in the pager's format.
        if (isVisibleToUser && curDay != 0) {
            // A week from the 28th of one month to the 4th of the next gives "<month> 28 - <next
            // month> 4", each with its own full month name.
            Calendar day = firstDay();
            String weekTitle = day.getDisplayName(Calendar.MONTH, Calendar.LONG,
                    Locale.getDefault()) + " " + day.get(Calendar.DAY_OF_MONTH);
            day.add(Calendar.DATE, 6);
            weekTitle += " - " + day.getDisplayName(Calendar.MONTH, Calendar.LONG,
                    Locale.getDefault()) + " " + day.get(Calendar.DAY_OF_MONTH);
            getActivity().setTitle(weekTitle);
        }
    }
}
