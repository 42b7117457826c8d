/*
 * Draws a six-row month grid of dates and fills each cell with coloured single-line event rows
 * read from the Android calendar provider. Construction inflates the layout and reads week start,
 * font size and colours from the default preferences. It then labels the seven weekday headers and
 * posts a task that measures the grid and builds the adapter. Creating the adapter starts a
 * background query over its whole date range, grouped by start of day; when that finishes, the map
 * is handed to the adapter and the grid redraws. Tapping a cell opens a schedule fragment for that
 * cell's date through the hosting MainActivity.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalterex.calendar.Schedule.ScheduleCursorRecycleFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A LinearLayout holding the month grid. It inflates month_view_layout into itself, so the grid
 * and header views are children of this view.
 */
public class MonthView extends LinearLayout {
    private static final String TAG = "MonthView";
    /**
     * Number of grid cells: six rows of seven days. getView splits the measured grid height by 6
     * to size each row, so changing this count also means changing that divisor.
     */
    private static final int MAX_CALENDAR_COLUMN = 42;
    private GridView calendarGridView;

    /**
     * Cast to Activity when reading preferences and to MainActivity when a cell is clicked, so it
     * must be a MainActivity for those paths to work.
     */
    private Context context;

    private SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    /**
     * Stays null until the runnable posted in initializeUILayout runs setUpCalendarAdapter. The
     * click handler and AsyncGetEventData both read it.
     */
    public GridAdapter mAdapter;
    /**
     * The month this view shows. It is set from timeInMillis in the first constructor and cloned
     * by setUpCalendarAdapter. The adapter receives this same object as currentDate, so a later
     * change to cal also changes which cells getView treats as the current month.
     */
    public Calendar cal = CalendarUtils.getCalendar();

    SharedPreferences preferences;
    /**
     * Placeholder until the posted runnable replaces it with the measured grid height minus the
     * grid spacing; each row is gridHeight / 6 pixels tall.
     */
    int gridHeight=500;
    /**
     * Text size passed to setTextSize for event rows, so it is in scaled pixels. It is read from
     * the "fontsize2" preference as a string.
     */
    int fontSize;

    /**
     * Starts as the "eventColor" preference, but getView overwrites it with the colour of any
     * event that has its own non-zero colour.
     */
    int eventColor;
    int holidayColor;

    long timeInMillis;
    boolean initialized=true;
    /**
     * A Calendar day-of-week constant (1 to 7); the default "1" equals Calendar.SUNDAY. It drives
     * both the header labels and how many leading days setUpCalendarAdapter puts before the 1st.
     */
    int startOfWeek=1;

    /**
     * Sets cal to the given instant before inflating, so the adapter built later by the posted
     * runnable shows that instant's month.
     */
    public MonthView(Context context, long timeInMillis) {
        super(context);

        this.context = context;
        this.timeInMillis = timeInMillis;
        cal.setTimeInMillis(timeInMillis);
        initializeUILayout();
        setGridCellClickEvents();
    }

    /**
     * Keeps whatever instant cal already holds and records it in timeInMillis.
     */
    public MonthView(Context context){
        super(context);
        this.context = context;
        timeInMillis = cal.getTimeInMillis();
        initializeUILayout();
        initialized=true;
        setGridCellClickEvents();
    }

    /**
     * Used for inflation from XML; cal keeps its initial value, so the month shown is whatever
     * CalendarUtils.getCalendar() supplied.
     */
    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeUILayout();

        setGridCellClickEvents();

    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the layout, loads the display preferences, writes the weekday headers and defers
     * the adapter build until the grid has been laid out.
     */
    private void initializeUILayout(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated layout to this view, so the returned view
        // is this view itself.
        View view = inflater.inflate(R.layout.month_view_layout, this);
        calendarGridView = view.findViewById(R.id.calendar_grid);

        LinearLayout llDays = view.findViewById(R.id.llDayTitleSunFirstDay);

        // All four preferences are stored as strings and parsed with Integer.parseInt, so a stored
        // value that is not a decimal integer throws NumberFormatException here.
        preferences = PreferenceManager.getDefaultSharedPreferences(((Activity) context).getBaseContext());
        startOfWeek = Integer.parseInt(preferences.getString("startOfWeek", "1"));
        fontSize = Integer.parseInt(preferences.getString("fontsize2", "10"));
        // Colour defaults go through Integer.decode and then String.valueOf, so a stored colour is
        // expected as a signed decimal string. For example, decode("#000010") gives 16, which
        // becomes "16" and parses back to 16.
        eventColor = Integer.parseInt(preferences.getString("eventColor", String.valueOf(Integer.decode("#008080"))));
        holidayColor = Integer.parseInt(preferences.getString("holidayColor", String.valueOf(Integer.decode("#A0522D"))));

        Calendar dayOfWeek = Calendar.getInstance();

        CardView cardView = view.findViewById(R.id.cardView);
        TextView txtDay1 = view.findViewById(R.id.txtDay1);
        TextView txtDay2 = view.findViewById(R.id.txtDay2);
        TextView txtDay3 = view.findViewById(R.id.txtDay3);
        TextView txtDay4 = view.findViewById(R.id.txtDay4);
        TextView txtDay5 = view.findViewById(R.id.txtDay5);
        TextView txtDay6 = view.findViewById(R.id.txtDay6);
        TextView txtDay7 = view.findViewById(R.id.txtDay7);
        // Calendar is lenient by default, so startOfWeek + k above 7 rolls into the following
        // week. With startOfWeek 7 (Saturday), the headers read Sat, then 8 gives Sun, 9 gives
        // Mon, and so on. The names always use Locale.US short forms whatever the device locale.
        dayOfWeek.set(Calendar.DAY_OF_WEEK, (startOfWeek));
        Locale locale = Locale.US;
        txtDay1.setText(dayOfWeek.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
        dayOfWeek.set(Calendar.DAY_OF_WEEK, (startOfWeek+1));
        txtDay2.setText(dayOfWeek.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
        dayOfWeek.set(Calendar.DAY_OF_WEEK, (startOfWeek+2));
        txtDay3.setText(dayOfWeek.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
        dayOfWeek.set(Calendar.DAY_OF_WEEK, (startOfWeek+3));
        txtDay4.setText(dayOfWeek.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
        dayOfWeek.set(Calendar.DAY_OF_WEEK, (startOfWeek+4));
        txtDay5.setText(dayOfWeek.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
        dayOfWeek.set(Calendar.DAY_OF_WEEK, (startOfWeek+5));
        txtDay6.setText(dayOfWeek.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));
        dayOfWeek.set(Calendar.DAY_OF_WEEK, (startOfWeek+6));
        txtDay7.setText(dayOfWeek.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale));

        // Runs after the next layout pass; calendarGridView.getHeight() is 0 before the grid is
        // laid out, which would make every row 0 pixels tall.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Row height comes from this value divided by 6, so the spacing dimen is taken off
                // once from the whole grid before that split.
                gridHeight = calendarGridView.getHeight() - (int)getResources().getDimension(R.dimen.monthViewGridSpacing) ;
                setUpCalendarAdapter();
            }
        });
    }

    /**
     * Builds one list per day from startMillis through endMillis, each filled by its own provider
     * query. Days without instances get a single placeholder entry, so every day contributes
     * exactly one list. With the permission missing, the result is an empty list.
     */
    private List<List<EventDetail>> query(long startMillis, long endMillis) {
        List<List<EventDetail>> listDayDetails=new ArrayList<>();
        List<EventDetail> listEventDetails;

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
        {
            return listDayDetails;
        }
        // Read the calendars that have been selected by the user
        String selectedCalendars = CalendarUtils.getSelectedAccountIds(context);

        // days is the whole-day difference, and the loop runs days + 1 times. For example, two
        // instants 41 days apart yield 42 lists.
        long diff = endMillis - startMillis;
        Cursor cursor;
        String title,rrule="";
        long eventid;
        Date begin,allDayBuild,dtstart,end,dtend,displayDate;
        int color,access;
        int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
        boolean allDayBegin;

        int startDay,endDay,displayDay;

        // This local cal hides the field of the same name; stepping it through the days does not
        // move the month this view shows.
        Calendar cal = CalendarUtils.getCalendar();
        cal.setTimeInMillis(startMillis);

        // The body truncates cal to midnight before the add at the end of each pass. So only the
        // first displayDate keeps startMillis's time of day, and every later one is exactly
        // midnight.
        for(int i=0;i<=days; i++,cal.add(Calendar.DATE, 1)) {
            displayDate = new Date(cal.getTimeInMillis());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            //Query the content provider for data
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes begin and end millis as path segments. Here the window runs
            // from this day's midnight to one millisecond before the next, so it returns instances
            // overlapping that day.
            ContentUris.appendId(builder, cal.getTimeInMillis());
            ContentUris.appendId(builder, cal.getTimeInMillis() + DateUtils.DAY_IN_MILLIS - 1);

            cursor = context.getContentResolver().query(builder.build(),
                    new String[]{
                            CalendarContract.Instances.TITLE,
                            CalendarContract.Instances.BEGIN,
                            CalendarContract.Instances.EVENT_COLOR,
                            CalendarContract.Instances.RRULE,
                            CalendarContract.Instances.END,
                            CalendarContract.Instances.DTEND,
                            CalendarContract.Instances.DURATION,
                            CalendarContract.Instances.DTSTART,
                            CalendarContract.Instances.EVENT_ID,
                            CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                            CalendarContract.Instances.ALL_DAY
                    },
                    CalendarContract.Instances.CALENDAR_ID + " IN ( " + selectedCalendars + " )",
                    null,
                    "startDay ASC, startMinute ASC");

            listEventDetails = new ArrayList<>();

            // When the day has no instances, the else branch adds a placeholder with event id 0,
            // an empty title and access -1. getView skips rows whose id is 0.
            if(cursor.getCount()>0){
                // fetch events
                if (cursor.moveToFirst()) {
                    do {
                        //Try getting data from cursor
                        title = cursor.getString(0);
                        begin = new Date(cursor.getLong(1));
                        color = cursor.getInt(2);
                        rrule = cursor.getString(3);
                        end = new Date(cursor.getLong(4));
                        dtend = new Date(cursor.getLong(5));
                        // Column 6 is DURATION, read here as a long.
                        long offset = cursor.getLong(6);
                        dtstart = new Date(cursor.getLong(7));
                        eventid = cursor.getLong(8);
                        access = cursor.getInt(9);

                        if(cursor.getInt(10)>0){
                            allDayBegin = true;
                        } else {
                            allDayBegin = false;
                        }
                        // For all-day instances, the begin time is passed through
                        // CalendarUtils.toLocalTimeZone before its day number is taken.
                        if(allDayBegin)
                        {
                            // all-day events are shifted to the local time zone
                            allDayBuild = new Date(CalendarUtils.toLocalTimeZone(begin.getTime()));
                        }
                        else
                            allDayBuild=begin;

                        // Days are compared by day-of-month number only ("dd"), so the same day
                        // number in different months compares equal.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd");
                        startDay = Integer.parseInt(formatter.format(allDayBuild));
                        endDay = Integer.parseInt(formatter.format(end));
                        displayDay = Integer.parseInt(formatter.format(displayDate.getTime()));

                        // Drops an instance on a day other than its start day when it is all-day
                        // or the day is already past its end. For example, a timed instance from
                        // the 3rd 22:00 to the 4th 02:00, seen on the 4th at midnight, has
                        // displayDay 4 and startDay 3. Since midnight is before its 02:00 end, it
                        // is kept.
                        if(displayDay != startDay && (allDayBegin || displayDate.getTime() > end.getTime() ))
                            continue;

                        // Check if date spans multiple days
                        if (startDay!=endDay)
                            allDayBegin=true;

                        EventDetail eventDetail = new EventDetail(eventid,title, allDayBuild, end, allDayBegin, color, access, displayDate);
                        listEventDetails.add(eventDetail);
                    } while (cursor.moveToNext());
                }
            }
            else
            {   // placeholder entry for a day without events
                allDayBuild = new Date(displayDate.getTime());
                EventDetail eventDetail = new EventDetail(0,"", allDayBuild, null, false, 0, -1, displayDate);
                listEventDetails.add(eventDetail);
            }

            listDayDetails.add(listEventDetails);
            cursor.close();
        }

        return listDayDetails;
    }

    /**
     * Runs one Instances query over the whole range and returns lists keyed by the start of each
     * day. Multi-day timed instances are spread as one entry per day. With the permission missing,
     * the map is empty.
     */
    private HashMap<Date, List<EventDetail>> queryEventsByDate(long startMillis, long endMillis) {

        HashMap<Date, List<EventDetail>> eventsByDate = new HashMap<>();

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
        {
            return eventsByDate;
        }
        // Read the calendars that have been selected by the user
        String selectedCalendars = CalendarUtils.getSelectedAccountIds(context);
        List<EventDetail> listEventDetails;
        Date dayStart;
        Date beginDate, endDate;
        long eventid;

        // The range runs from midnight of startMillis's day to 23:59:59 of endMillis's day. The
        // end keeps endMillis's own milliseconds because MILLISECOND is not reset.
        Calendar startCal = CalendarUtils.getCalendar();
        startCal.setTimeInMillis(startMillis);
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        // setup end calendar
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endMillis);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);

        //Query the content provider for data
        ContentUris.appendId(builder, startCal.getTimeInMillis());
        ContentUris.appendId(builder, endCal.getTimeInMillis());

        // DURATION appears twice in this projection (indices 6 and 11), so CALENDAR_ID is at index
        // 12, which the setCalendarId calls below rely on.
        Cursor cursor = context.getContentResolver().query(builder.build(),
                new String[]{
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.EVENT_COLOR,
                        CalendarContract.Instances.RRULE,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.DTEND,
                        CalendarContract.Instances.DURATION,
                        CalendarContract.Instances.DTSTART,
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                        CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.DURATION,
                        CalendarContract.Instances.CALENDAR_ID
                },
                CalendarContract.Instances.CALENDAR_ID + " IN ( " + selectedCalendars + " )",
                null,
                "startDay ASC, startMinute ASC");

        if(cursor.getCount()>0){
            if(cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(0);
                    //Try getting data from cursor
                    beginDate = new Date(cursor.getLong(1));
                    int color = cursor.getInt(2);
                    String rrule = cursor.getString(3);
                    endDate = new Date(cursor.getLong(4));
                    Date dtend = new Date(cursor.getLong(5));
                    long offset = cursor.getLong(6);
                    Date dtstart = new Date(cursor.getLong(7));
                    eventid = cursor.getLong(8);
                    int access = cursor.getInt(9);

                    boolean allDayBegin;
                    if(cursor.getInt(10)>0){
                        allDayBegin = true;
                    } else {
                        allDayBegin = false;
                    }
                    if(allDayBegin)
                    {
                        // corrections
                        beginDate = new Date(CalendarUtils.toLocalTimeZone(beginDate.getTime()));
                    }

                    // Whole days between end and begin, truncated toward zero. For example, 10:00
                    // on the 3rd to 09:00 on the 4th is 23 hours, which gives 0 and a single
                    // entry. Ending at 11:00 on the 5th is 49 hours, which gives 2, so the event
                    // covers three days.
                    int diff  = (int) TimeUnit.MILLISECONDS.toDays(endDate.getTime() - beginDate.getTime());

                    // Single-day instances and instances in read-only calendars get one entry on
                    // their start day only, with no per-day copies.
                    if(diff<1 || access == CalendarContract.Calendars.CAL_ACCESS_READ)
                    {
                        // Single day or read-only event
                        EventDetail eventDetail = new EventDetail(eventid, title, beginDate, endDate, allDayBegin, color, access, beginDate);
                        eventDetail.setCalendarId(cursor.getInt(12));
                        // HashMap lookups with a Date key match only an identical millisecond
                        // value, so the adapter finds this list only if its cell date equals this
                        // start-of-day instant exactly.
                        dayStart = CalendarUtils.setToStartOfDay(eventDetail.getStartTime());
                        listEventDetails = eventsByDate.get(dayStart);
                        if (listEventDetails == null) {
                            listEventDetails = new ArrayList<EventDetail>();
                            eventsByDate.put(dayStart, listEventDetails);
                        }

                        // An instance whose RRULE has UNTIL is kept only if it begins before the
                        // UNTIL date. The rule is split on ";" into KEY=VALUE pairs, and parts
                        // without "=" are ignored.
                        if(rrule!=null && rrule.contains("UNTIL")) {

                            String[] ruleArray = rrule.split(";");
                            HashMap<String, String> rruleMap = new HashMap<>();

                            for (int j = 0; j < ruleArray.length; j++) {
                                String string = ruleArray[j];
                                if(string.split("=").length>1)
                                {
                                    rruleMap.put(string.split("=")[0], string.split("=")[1]);
                                }
                            }
                            // The pattern reads the first eight digits. DateFormat.parse(String)
                            // ignores trailing text such as a time part, so the cut-off is local
                            // midnight of the UNTIL day. A parse failure is printed and the entry
                            // is not added.
                            DateFormat df = new SimpleDateFormat("yyyyMMdd");
                            try {

                                if(beginDate.before(df.parse(rruleMap.get("UNTIL")))) {
                                    listEventDetails.add(eventDetail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            listEventDetails.add(eventDetail);
                        }
                    }
                    else
                    {
                        // A timed instance spanning several days is labelled "(Day 1/N)" with N =
                        // diff + 1. All-day instances keep their plain title.
                        String displayTitle;
                        if(!allDayBegin)
                            displayTitle = title + " (Day 1/" + (diff + 1) + ")";
                        else
                            displayTitle = title;
                        EventDetail eventDetail = new EventDetail(eventid, displayTitle, beginDate, endDate, allDayBegin, color, access, beginDate);
                        eventDetail.setCalendarId(cursor.getInt(12));
                        dayStart = CalendarUtils.setToStartOfDay(eventDetail.getStartTime());
                        listEventDetails = eventsByDate.get(dayStart);
                        if (listEventDetails == null) {
                            listEventDetails = new ArrayList<EventDetail>();
                            eventsByDate.put(dayStart, listEventDetails);
                        }
                        if(rrule!=null && rrule.contains("UNTIL")) {

                            String[] ruleArray = rrule.split(";");
                            HashMap<String, String> rruleMap = new HashMap<>();

                            for (int j = 0; j < ruleArray.length; j++) {
                                String string = ruleArray[j];
                                if(string.split("=").length>1)
                                {
                                    rruleMap.put(string.split("=")[0], string.split("=")[1]);
                                }
                            }
                            DateFormat df = new SimpleDateFormat("yyyyMMdd");
                            try {

                                if(beginDate.before(df.parse(rruleMap.get("UNTIL")))) {
                                    listEventDetails.add(eventDetail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            listEventDetails.add(eventDetail);
                        }

                        // c starts at midnight of the begin day, and each pass of the loop below
                        // moves it one day forward for the next copy.
                        Calendar c = Calendar.getInstance();
                        c.setTime(beginDate);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);

                        // Only timed instances get per-day copies. For diff 2, this adds "(Day
                        // 2/3)" and "(Day 3/3)" entries starting at midnight of the next two days,
                        // and each copy's date stays beginDate. All-day multi-day instances appear
                        // only on their first day.
                        if(!allDayBegin) {
                            // Not all day but spanning several days: one entry for each following day
                            for (int i = 1; i <= diff; i++) {
                                c.add(Calendar.DATE,1);
                                displayTitle = title + " (Day " + (i + 1) + "/" + (diff + 1) + ")";
                                eventDetail = new EventDetail(eventid, displayTitle, c.getTime(), endDate, allDayBegin, color, access, beginDate);
                                eventDetail.setCalendarId(cursor.getInt(12));

                                dayStart = CalendarUtils.setToStartOfDay(eventDetail.getStartTime());
                                listEventDetails = eventsByDate.get(dayStart);
                                if (listEventDetails == null) {
                                    listEventDetails = new ArrayList<EventDetail>();
                                    eventsByDate.put(dayStart, listEventDetails);
                                }

                                // The same UNTIL test is applied to every copy, compared against
                                // the original beginDate rather than the copy's day.
                                if(rrule!=null && rrule.contains("UNTIL")) {

                                    String[] ruleArray = rrule.split(";");
                                    HashMap<String, String> rruleMap = new HashMap<>();

                                    for (int j = 0; j < ruleArray.length; j++) {
                                        String string = ruleArray[j];
                                        if(string.split("=").length>1)
                                        {
                                            rruleMap.put(string.split("=")[0], string.split("=")[1]);
                                        }
                                    }
                                    DateFormat df = new SimpleDateFormat("yyyyMMdd");
                                    try {

                                        if(beginDate.before(df.parse(rruleMap.get("UNTIL")))) {
                                            listEventDetails.add(eventDetail);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    listEventDetails.add(eventDetail);
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        return eventsByDate;
    }

    /**
     * A tap first calls showInterstitial, then opens a ScheduleCursorRecycleFragment with
     * "CurrDay" set to the millis of the tapped cell's date. It reads mAdapter, which is set once
     * the posted runnable has run.
     */
    private void setGridCellClickEvents() {
        calendarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity)getContext()).showInterstitial();
                Fragment scheduleFragment = new ScheduleCursorRecycleFragment();
                Bundle args = new Bundle();
                args.putLong("CurrDay",mAdapter.monthlyDates.get(position).getTime());
                scheduleFragment.setArguments(args);
                ((MainActivity)context).replaceFragment(scheduleFragment, true);

            }
        });
    }

    /**
     * Lays out 42 consecutive dates starting on the week-start day on or before the 1st of cal's
     * month. Each call creates a new adapter, which starts a new event query.
     */
    public void setUpCalendarAdapter() {
        List<Date> dayValueInCells = new ArrayList<>();

        // Works on a clone so moving back to the first cell does not change cal itself.
        Calendar mCal = (Calendar)cal.clone();
        mCal.set(Calendar.DAY_OF_MONTH, 1);

        int rem=0;
        int i=mCal.get(Calendar.DAY_OF_WEEK);

        // rem is how many cells precede the 1st. With a Sunday start and the 1st on a Wednesday
        // (4), rem = 4 - 1 = 3. With a Monday start and the 1st on a Sunday (1), rem = -1, which
        // becomes 6 after the adjustment below. A startOfWeek other than Sunday, Monday or
        // Saturday leaves rem at 0.
        if(startOfWeek==Calendar.SUNDAY)
            rem=(i-Calendar.SUNDAY);
        else if(startOfWeek==Calendar.MONDAY)
            rem=(i-Calendar.MONDAY);
        else if(startOfWeek==Calendar.SATURDAY)
            rem=(i-Calendar.SATURDAY);

        // Makes rem range from 1 to 7, so at least one day of the previous month always leads. If
        // the 1st falls on the week-start day, a full week of the previous month comes first.
        if(rem<=0) rem+=7;

        mCal.add(Calendar.DAY_OF_MONTH, -rem);

        while (dayValueInCells.size() < MAX_CALENDAR_COLUMN) {
            dayValueInCells.add(mCal.getTime());
            mCal.add(Calendar.DAY_OF_MONTH, 1);

        }

        mAdapter = new GridAdapter(context, dayValueInCells, cal);
        calendarGridView.setAdapter(mAdapter);
    }

    /**
     * Serves the dates from monthlyDates rather than the ArrayAdapter's own list, because
     * getCount, getItem and getPosition are all overridden to use it.
     */
    public class GridAdapter extends ArrayAdapter {
        private LayoutInflater mInflater;
        private List<Date> monthlyDates;
        private Calendar currentDate;
        /**
         * Empty until AsyncGetEventData finishes, so cells first draw with dates only and gain
         * event rows after the redraw.
         */
        HashMap eventsByDate=new HashMap<Date, List<EventDetail>>();

        public GridAdapter(Context context, List<Date> monthlyDates, Calendar currentDate) {
            super(context, R.layout.single_cell_layout);
            this.monthlyDates = monthlyDates;
            this.currentDate = currentDate;
            mInflater = LayoutInflater.from(context);

            // The query range runs from midnight of the first cell's day to the last millisecond
            // of the last cell's day.
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(monthlyDates.get(0).getTime());
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            long startMillis = startCal.getTimeInMillis();

            Calendar endCal = Calendar.getInstance();
            endCal.setTimeInMillis(monthlyDates.get(monthlyDates.size()-1).getTime());
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            long endMillis = endCal.getTimeInMillis();

            // Started from the constructor, so every adapter queries once. The result is stored on
            // whatever mAdapter holds when the task finishes.
            new AsyncGetEventData(startMillis,endMillis).execute();
        }

        @Override
        public int getCount() {
            return monthlyDates.size();
        }

        @Nullable
        @Override
        public Object getItem(int position) {
            return monthlyDates.get(position);
        }

        @Override
        public int getPosition(Object item) {
            return monthlyDates.indexOf(item);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View lV = convertView;

            Date mDate;
            int dayValue, displayMonth, displayYear, currMonth, currYear;

            // Recycled cells are reused, so every branch below must reset anything a previous date
            // may have set.
            if (lV == null) {
                lV = mInflater.inflate(R.layout.single_cell_layout, parent, false);
            }

            TextView cellNumber =  lV.findViewById(R.id.calendar_date_id);
            LinearLayout wrapper=lV.findViewById(R.id.event_wrapper);
            TextView tvEventCount=lV.findViewById(R.id.eventCount);
            ImageView imgDate = lV.findViewById(R.id.imgDate);

            if (monthlyDates != null && monthlyDates.get(position)!=null ) {

                mDate = monthlyDates.get(position);
                Calendar dateCal = CalendarUtils.getCalendar();
                dateCal.setTime(mDate);
                dayValue = dateCal.get(Calendar.DAY_OF_MONTH);
                displayMonth = dateCal.get(Calendar.MONTH);
                displayYear = dateCal.get(Calendar.YEAR);
                currMonth = currentDate.get(Calendar.MONTH);
                currYear = currentDate.get(Calendar.YEAR);
                int currDay = currentDate.get(Calendar.DAY_OF_MONTH);
                Calendar today = CalendarUtils.getCalendar();

                // Today's cell, compared by day, month and year, gets a grey background and a
                // circle behind the number.
                if (dayValue == today.get(Calendar.DAY_OF_MONTH) && displayMonth == today.get(Calendar.MONTH) && displayYear == today.get(Calendar.YEAR)) {
                    lV.setBackgroundColor(Color.parseColor("#cccccc"));
                    imgDate.setBackgroundResource(R.drawable.circle_app_color);
                    cellNumber.setTextColor(Color.WHITE);

                }
                else{
                    // A recycled cell may have been today's, so it gets the layout's background back.
                    TypedValue background = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
                    lV.setBackgroundColor(background.data);
                    imgDate.setBackgroundColor(0);
                    int textcolor;
                    // Dates in the shown month use the theme's themeFontColor; leading and
                    // trailing days from neighbouring months are grey.
                    if (displayMonth == currMonth && displayYear == currYear) {
                        TypedValue typedValue = new TypedValue();
                        getContext().getTheme().resolveAttribute(R.attr.themeFontColor, typedValue, true);

                        textcolor = typedValue.data;
                    } else {
                        textcolor = Color.GRAY;
                    }
                    cellNumber.setTextColor(textcolor);
                }

                // The cell was inflated against the GridView parent, so its params are
                // AbsListView.LayoutParams. For example, a gridHeight of 600 makes each row 100
                // pixels.
                AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams)lV.getLayoutParams();
                layoutParams.height=gridHeight / 6;

                cellNumber.setText(String.valueOf(dayValue));

                // Styled like an event row (same text size and bold face) only so its paint can
                // measure a row height; it is not added to the cell.
                TextView myEventsMarker=new TextView(context);
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 1, 0, 0);
                myEventsMarker.setPadding(0,0,0,1);
                myEventsMarker.setBackgroundResource(R.drawable.colored_rectangle);
                myEventsMarker.setLayoutParams(params);
                myEventsMarker.setTextSize(fontSize);
                myEventsMarker.setSingleLine();
                ((GradientDrawable)myEventsMarker.getBackground().mutate()).setColor(Color.WHITE);
                myEventsMarker.setTextColor(Color.WHITE);
                myEventsMarker.setTypeface(myEventsMarker.getTypeface(), Typeface.BOLD);

                //title
                int itemHeight=1;
                // Measures one line of text with the row paint and passes 1 as the extra line
                // spacing. The result is the height one event row is assumed to take.
                StaticLayout staticLayout = new StaticLayout("I", myEventsMarker.getPaint(),100, /*width*/ Layout.Alignment.ALIGN_NORMAL, 1.0f, itemHeight, true);
                itemHeight = staticLayout.getHeight();

                //Event Count
                int eventCountHeight=1;
                staticLayout = new StaticLayout("I", tvEventCount.getPaint(),100, /*width*/ Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                eventCountHeight = staticLayout.getHeight();

                //date
                int dateCellHeight=1;
                staticLayout = new StaticLayout("I", cellNumber.getPaint(),100, /*width*/ Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
                dateCellHeight = staticLayout.getHeight();


                //Calculate height

                int eventDisplayHeight=layoutParams.height  - dateCellHeight - eventCountHeight;
                // Space for rows is the cell height minus one date line and one count line, and
                // the row capacity is floor division. For example, 100 - 20 - 14 = 66, and 66 / 17
                // gives 3 rows.
                int eventDisplayCount=eventDisplayHeight/itemHeight;

                preferences = PreferenceManager.getDefaultSharedPreferences(((Activity) context).getBaseContext());
                {
                        // A recycled cell may hold rows and a count from another date, so they
                        // are cleared before adding.
                        wrapper.removeAllViews();
                        tvEventCount.setVisibility(View.GONE);
                        // Keyed by the exact Date in monthlyDates; a cell whose Date differs by
                        // even a millisecond from the map key shows no events.
                        List<EventDetail> listEvents = (List<EventDetail>) eventsByDate.get(mDate);
                        if(listEvents!=null && listEvents.size()>0)
                        {

                            // With height 66, row 17 and capacity 3: three events need 51 < 66, so
                            // all are shown. Five events with a count line of 14 give 3*17 + 14 =
                            // 65 < 66, so three rows show with "+2". With a count line of 16 (67),
                            // one row is dropped, leaving two rows and "+3". A total exactly equal
                            // to the height falls to the later branches because the comparisons
                            // are strict.
                            int origCount= listEvents.size();

                            // are all events viewable
                            if((origCount * itemHeight) <  eventDisplayHeight)
                                eventDisplayCount=origCount;
                            else if(eventDisplayCount*itemHeight + eventCountHeight < eventDisplayHeight)
                            {
                                tvEventCount.setVisibility(View.VISIBLE);
                                tvEventCount.setText("+"+(origCount-eventDisplayCount));
                            }
                            else
                            {
                                eventDisplayCount--;
                                tvEventCount.setVisibility(View.VISIBLE);
                                tvEventCount.setText("+"+(origCount-eventDisplayCount));
                            }

                            // Entries with a null start or event id 0 (placeholders) are skipped
                            // but still use one of the counted slots.
                            for(int i = 0; i < eventDisplayCount; i++){

                                EventDetail event= listEvents.get(i);
                                if(event!=null) {

                                    Calendar eventDate = CalendarUtils.getCalendar();
                                    Date startTime = event.getStartTime();
                                    Date date = event.getDate();

                                    if(startTime==null)
                                        continue;
                                    if(event.getEventId()==0)
                                        continue;

                                    eventDate.setTimeInMillis(startTime.getTime());

                                    dayValue = eventDate.get(Calendar.DAY_OF_MONTH);
                                    int eMonth = eventDate.get(Calendar.MONTH);

                                    TextView newText = new TextView(context);
                                    android.widget.LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    params1.setMargins(0, 1, 0, 0);
                                    newText.setPadding(1, 0, 0, 0);
                                    newText.setBackgroundResource(R.drawable.colored_rectangle);
                                    newText.setLayoutParams(params1);
                                    newText.setTextSize(fontSize);
                                    newText.setSingleLine();
                                    newText.setEllipsize(TextUtils.TruncateAt.END);
                                    // A null or empty title shows the notitle string resource
                                    // instead.
                                    String title=event.getTitle();
                                    if(title!=null && !title.isEmpty())
                                        newText.setText("" + title);
                                    else
                                        newText.setText("" + getResources().getString(R.string.notitle));

                                    // Only the low 24 bits are used, so the row is always opaque.
                                    // For example, 0x80336699 becomes "#336699". The event's
                                    // colour is also stored in the eventColor field.
                                    if (event.getColor() != 0) {
                                        eventColor = event.getColor(); //specific color takes priority
                                        String hexColor = String.format("#%06X", (0xFFFFFF & eventColor));
                                        ((GradientDrawable) newText.getBackground().mutate()).setColor(Color.parseColor(hexColor));
                                    }
                                    else
                                    {
                                        // Without an event colour, the row takes the AccntColor of
                                        // the first "SelCalendars" entry whose AccntId matches the
                                        // event's calendar id. With no match, or if the JSON
                                        // cannot be read, the row keeps the drawable's own colour.
                                        SharedPreferences accntCheckedPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
                                        String savedCalData = accntCheckedPrefs.getString("SelCalendars", "");
                                        try {
                                            JSONArray savedCalArray = new JSONArray(savedCalData);
                                            for(int i1=0 ; i1<savedCalArray.length() ; i1++)
                                            {
                                                JSONObject sc =  savedCalArray.getJSONObject(i1);
                                                if(event.getCalendarId()==sc.getInt("AccntId"))
                                                {
                                                    String hexColor = String.format("#%06X", (0xFFFFFF & sc.getInt("AccntColor")));
                                                    ((GradientDrawable) newText.getBackground().mutate()).setColor(Color.parseColor(hexColor));

                                                    break;
                                                }

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }



                                    newText.setTextColor(Color.WHITE);
                                    newText.setTypeface(newText.getTypeface(), Typeface.BOLD);
                                    wrapper.addView(newText);
                                }
                            }
                        }
                }

            }

            return lV;
        }
    }

    /**
     * Runs queryEventsByDate off the UI thread, then hands the map to mAdapter on the UI thread and redraws
     * the cells.
     */
    class AsyncGetEventData extends AsyncTask<Void, Void, HashMap<Date, List<EventDetail>>> {

        /**
         * The range is fixed at construction; events starts empty and is replaced by the query
         * result.
         */
        long startMillis,endMillis;
        HashMap <Date, List<EventDetail>> events;

        @Override
        protected HashMap doInBackground(Void... voids) {

            // Runs on a worker thread and needs READ_CALENDAR; without it queryEventsByDate
            // returns an empty map and no rows are drawn.
            events = queryEventsByDate(startMillis,endMillis);
            return events;
        }

        @Override
        protected void onPostExecute(HashMap map) {
            super.onPostExecute(map);
            // Assigns the field rather than the map argument, though both refer to the result of
            // doInBackground; notifyDataSetChanged makes the grid call getView again so the rows
            // appear.
            mAdapter.eventsByDate=events;
            mAdapter.notifyDataSetChanged();
        }

        AsyncGetEventData(long startMillis,long endMillis) {
            this.startMillis=startMillis;
            this.endMillis=endMillis;
            events =new HashMap<Date, List<EventDetail>>();
        }
    }
}
