/*
 * Draws a one-week header: seven grid cells, each with the day of month and short weekday name,
 * for the Sunday-to-Saturday week that contains a given time. Only the constructor that takes a
 * time inflates view_weekview and fills the grid. It moves cal to that time, and
 * setUpCalendarAdapter builds the seven dates from a copy of cal and hands them to
 * weekViewTitleAdapter. The other constructors only keep the context, and setUpCalendarAdapter
 * needs initializeUILayout to have run first, since titleGrid is set there. The nested
 * timeDisplayAdapter and weekViewEventsAdapter report fixed counts of 24 and 7 items.
 */
package com.zalterex.calendar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeekView extends LinearLayout {

    /**
     * Days per week; both the grid's date list and setUpView's column loop stop at this count.
     */
    private static final int MAX_CALENDAR_COLUMN = 7;
    private ListView timeList;
    private weekViewTitleAdapter mAdapter;
    private long dateTime = 0;
    /**
     * Anchor day; the three-argument constructor moves it to dateTime before the layout is built.
     */
    private Calendar cal = CalendarUtils.getCalendar();
    String tag = "WeekViewFragment";
    private Context context;
    private boolean sundayFirst;
    GridView titleGrid;
    View rootView;

    public WeekView(Context context,long dateTime, boolean sundayFirst) {
        super(context);
        this.context = context;
        this.dateTime = dateTime;
        // cal must hold dateTime before initializeUILayout, which builds the week from it.
        cal.setTimeInMillis(dateTime);
        initializeUILayout();
        this.sundayFirst = sundayFirst;
    }
    public WeekView(Context context) {
        super(context);
        this.context = context;
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public WeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WeekView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    private void initializeUILayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as its parent, so the layout's views become children of this
        // LinearLayout.
        rootView = inflater.inflate(R.layout.view_weekview, this);

        titleGrid=rootView.findViewById(R.id.weekViewTitle);

        Resources resources = getResources();
        setUpCalendarAdapter();
    }

    /**
     * Writes the first seven dates into views found by resource name, ids dateCol1 to dateCol7 and
     * dayCol1 to dayCol7. dates needs at least seven entries and each id must exist in rootView,
     * or get or setText throws.
     */
    private void setUpView(List<Date> dates, Calendar monthCalendar){
        Resources resources = getResources();
        int column=1,i=0;
        int noOfColumns = MAX_CALENDAR_COLUMN;
        for(column=1;column<=noOfColumns;column++) {
            int dateColId = resources.getIdentifier("dateCol"+column, "id", context.getPackageName());
            int dayColId = resources.getIdentifier("dayCol"+column, "id", context.getPackageName());
            TextView dateCol = rootView.findViewById(dateColId);
            TextView dayCol =rootView.findViewById(dayColId);
            Date d = dates.get(i);
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(d);
            dateCol.setText(""+dateCal.get(Calendar.DATE));
            dayCol.setText(""+dateCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            i++;
        }
    }


    public void setUpCalendarAdapter(){

        List<Date> dayValueInCells = new ArrayList<Date>();
        Calendar mCal = (Calendar)cal.clone();
        // DAY_OF_WEEK counts Sunday as 1, so a Wednesday (4) steps back 3 days, whatever the
        // locale's first day of the week.
        int currentDayOfWeek = mCal.get(Calendar.DAY_OF_WEEK);
        // Move back to the first day (Sunday) of the week
        mCal.add(Calendar.DATE, -(currentDayOfWeek-1));

        // Collects seven consecutive days from that Sunday, e.g. 10 Mar to 16 Mar 2024 when cal is
        // Wednesday 13 Mar 2024.
        while(dayValueInCells.size()<MAX_CALENDAR_COLUMN){
            dayValueInCells.add(mCal.getTime());
            mCal.add(Calendar.DAY_OF_MONTH, 1);
        }

        mAdapter = new weekViewTitleAdapter(dayValueInCells,cal);
        titleGrid.setAdapter(mAdapter);
    }

    /**
     * One cell per date; getItem and getItemId carry no data, so the grid is for display only.
     */
    class weekViewTitleAdapter extends BaseAdapter {
        List dates;
        Calendar calendar;
        private LayoutInflater mInflater;
        weekViewTitleAdapter(List dates, Calendar calendar) {
            this.dates = dates;
            this.calendar = calendar;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return dates.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled cell keeps its old texts, so both texts are set again on every call.
            if(view==null){
                view = mInflater.inflate(R.layout.view_week_view_title, viewGroup, false);
            }
            TextView date = view.findViewById(R.id.dateCol);
            TextView day = view.findViewById(R.id.dayCol);
            Date d = (Date) dates.get(i);
            Calendar c = CalendarUtils.getCalendar();
            c.setTime(d);
            date.setText(""+c.get(Calendar.DATE));
            day.setText(""+c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            return view;
        }
    }

    /**
     * Always reports 24 rows, each showing the labels entry at its index.
     */
    class timeDisplayAdapter extends BaseAdapter{
        List labels;
        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            return 24;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view==null){
                view = mInflater.inflate(R.layout.view_week_view_event_item, viewGroup, false);
            }
            TextView tv = view.findViewById(R.id.weekViewEvent);
            tv.setText(""+ (String)labels.get(i));
            return view;
        }
    }

    /**
     * Always reports 7 items; the first sets showTimeLabels on its WeeklyEventView.
     */
    class weekViewEventsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            if(view==null){
                view = mInflater.inflate(R.layout.view_week_view_event_item, viewGroup, false);
            }
            WeeklyEventView event = view.findViewById(R.id.weekViewEvent);
            if(pos==0)
                event.showTimeLabels = true;
            return view;
        }
    }
}
