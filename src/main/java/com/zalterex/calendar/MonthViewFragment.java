/*
 * Shows one month as a MonthView built for the "CurMonth" argument. setUpView swaps the root
 * layout's content for a fresh MonthView. It runs when the view is created and again after an
 * activity result, so returned changes are drawn. When the page becomes visible, the activity
 * title is set to that month.
 */
package com.zalterex.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

public class MonthViewFragment extends Fragment {
    /**
     * Taken from "CurMonth"; it stays 0 when no arguments are given.
     */
    long curMonth;
    boolean visible = true;
    MonthView monthView;
    View rootView;
    String tag = "MonthViewFragment";

    public MonthViewFragment() {
    }

    private void setTitle() {
        getActivity().setTitle("");
        // Joins the short month name in the default locale and the year, both read from the
        // MonthView's calendar.
        String formattedDate = monthView.cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + monthView.cal.get(Calendar.YEAR);
        getActivity().setTitle(formattedDate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Skipped once detached or when no view exists, since setUpView needs rootView's layout.
        if (!isDetached()) {

            if (getView() != null) {
                getView().invalidate();
                getView().requestLayout();
                setUpView();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frag_custom_calendar_monthview, container, false);
        if (getArguments() != null) {
            curMonth = getArguments().getLong("CurMonth");
        }
        setUpView();
        return rootView;
    }


    void setUpView() {
        LinearLayout rootLayout = rootView.findViewById(R.id.root);
        // The old MonthView is removed first, so rebuilding does not stack a second one.
        rootLayout.removeAllViews();
        monthView = new MonthView(this.getContext(), curMonth);
        monthView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(monthView);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Refresh tab data:

            if (monthView != null) {
                // The hint can arrive before onCreateView, so the title is set only once monthView
                // exists.
                setTitle();
            }
        } else {
            Bundle args = getArguments();
        }

    }

}
