/*
 * Shows one calendar day. On view creation it reads the day's epoch milliseconds from the
 * arguments, runs query on a background task for the calendar-provider instances touching that
 * local day, and then fills an all-day header and two WeeklyEventView columns from the shared
 * events list. query builds an Instances URI windowed to the day, filters the rows and adds "(Day
 * n/m)" labels to timed multi-day titles. updateTitles places all-day, multi-day or
 * access-level-200 events in the header as at most two rows plus a "+N" chip that opens the nested
 * list dialog. onCreateView must run first, since it sets context, fragview and fontSize, which
 * the other methods read.
 */
package com.zalterex.calendar;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound by setUpView from fragview. events is replaced as a whole by AsyncGetEventData
 * and then read by both updateTitles and updateEvents.
 */
public class DayViewFragment extends Fragment {
    private TextView dateCol;
    private TextView dayCol;
    private WeeklyEventView weeklyEventView0;
    private WeeklyEventView weeklyEventView1;
    private LinearLayout allDayEvent;
    /**
     * Day shown, taken from the "Date" argument in setUpView. It stays 0 when there are no
     * arguments, and setUserVisibleHint checks for 0 before setting the title.
     */
    private long dtTime;
    private View fragview;
    private ScrollView scrlEvent;

    /**
     * Parsed with Integer.parseInt from the "fontsize2" preference string in onCreateView and
     * again in onActivityResult, so a non-numeric stored value throws NumberFormatException there.
     */
    int fontSize;
    /**
     * Starts from the "eventColor" preference and is overwritten by updateTitles with each header
     * event's nonzero color.
     */
    int eventColor;
    /**
     * The default is the decimal string of the decoded hex literal, because the preference is
     * stored as a decimal integer string.
     */
    int holidayColor;

    private ArrayList<Date> dayValueInCells;


    String logTag = "DayViewFragment";

    /**
     * Set in onCreateView before setUpView starts the background task, because query and
     * updateTitles read it.
     */
    private FragmentActivity context;

    SharedPreferences preferences;
    /**
     * After a load this holds the filtered instances in cursor order, or one placeholder entry
     * when the provider returned no rows.
     */
    List<EventDetail> events = new ArrayList<>();

    /**
     * One task is started per setUpView call. It carries the day to load, and its result replaces
     * events on the main thread.
     */
    class AsyncGetEventData extends AsyncTask<Void, Void, List<EventDetail>> {

        Date date;

        AsyncGetEventData(Date date) {
            this.date = date;
        }

        /**
         * query runs on the background thread. onPostExecute stores the returned list in the
         * fragment's events field and draws from it.
         */
        @Override
        protected List<EventDetail> doInBackground(Void... voids) {
            return query(context, date);
        }



        @Override
        protected void onPostExecute(List<EventDetail> eventDetails) {
            super.onPostExecute(eventDetails);
            // The page may have left the pager while the query ran in the background.
            if (getActivity() == null)
                return;
            events = eventDetails;
            // The header is rebuilt first, then column 0 (time labels only) and column 1 (the
            // events).
            updateTitles(allDayEvent);
            updateEvents(weeklyEventView0, 0);
            updateEvents(weeklyEventView1, 1);
        }
    }

    /**
     * Returns an empty list when context is null or READ_CALENDAR is not granted. When the cursor
     * is null or empty it returns a single placeholder. Otherwise it returns the kept rows ordered
     * by START_DAY, then START_MINUTE. The selection is a string concatenation, so the text from
     * getSelectedAccountIds is placed as-is inside "IN ( ... )".
     */
    static List<EventDetail> query(Context context, Date day) {
        List<EventDetail> events = new ArrayList<>();

        if(context == null){
            return events;
        }
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

            return events;
        }


        String calendarsToBeSelected = CalendarUtils.getSelectedAccountIds(context);

        Uri.Builder builderInstance = CalendarContract.Instances.CONTENT_URI.buildUpon();
        Calendar calendar = CalendarUtils.getCalendar();

        // Truncating to local midnight makes dateTime and start the same instant, which is this
        // day's 00:00:00.000 in CalendarUtils' calendar.
        calendar.setTimeInMillis(day.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dateTime = calendar.getTimeInMillis();


        long start = calendar.getTimeInMillis();
        // Instances.CONTENT_URI expects the window begin and then the end as two path segments, so
        // the order of these appendId calls matters.
        ContentUris.appendId(builderInstance, start);
        // The next midnight minus 1 ms gives the last millisecond of the day, so the window covers
        // 00:00:00.000 to 23:59:59.999, also on a 23- or 25-hour day.
        Calendar nextDay = (Calendar) calendar.clone();
        nextDay.add(Calendar.DATE, 1);
        long end = nextDay.getTimeInMillis() - 1;
        ContentUris.appendId(builderInstance, end);

        Uri tempUri = builderInstance.build();

        Cursor mcursor = context.getContentResolver().query(tempUri, new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                        CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                        CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.RRULE},
                CalendarContract.Instances.CALENDAR_ID + " IN ( " + calendarsToBeSelected + " )",
                null, CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC");


        // The placeholder has id 0, an empty title, start and end at midnight, all-day false and
        // access level 0. Its duration is 0, so updateTitles skips it, while updateEvents still
        // reads its date to decide the now line and the tap target.
        if (mcursor == null || mcursor.getCount() <= 0) {
            events.add(0, new EventDetail(0, "", new Date(dateTime), new Date(dateTime), false,
                    0, 0, calendar.getTime()));
        } else {
            if (mcursor.moveToFirst()) {
                do {
                    // The column indices follow the projection order above. EVENT_ID is read with
                    // getInt and widened to long.
                    String title = mcursor.getString(0);
                    long beginDate = mcursor.getLong(1);
                    Date endDate = new Date(mcursor.getLong(2));
                    int eventColor = mcursor.getInt(3);
                    boolean isAllDay = mcursor.getInt(4) > 0;
                    long eventId = mcursor.getInt(5);
                    int calendarAccessLevel = mcursor.getInt(6);
                    int calendarId = mcursor.getInt(7);
                    Date startDate;

                    // Only all-day BEGIN values go through CalendarUtils.toLocalTimeZone. endDate
                    // is used as returned for every row.
                    if (isAllDay) {
                        startDate = new Date(CalendarUtils.toLocalTimeZone(beginDate));
                    } else {
                        startDate = new Date(beginDate);
                    }
                    String rrule = mcursor.getString(8);
                    // Formatting as yyyyMMdd and parsing to int gives numbers whose order matches
                    // calendar order, so the equality test below means "same local day".
                    SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
                    int begDay = Integer.parseInt(sdfDay.format(startDate));
                    int endDay = Integer.parseInt(sdfDay.format(endDate));
                    int currentDay = Integer.parseInt(sdfDay.format(dateTime));

                    // Rows are kept if they begin on this day, or if they are timed, have access
                    // level other than 200, and end at or after this day's midnight. The dates are
                    // compared as yyyyMMdd; the query window already limits rows to instances
                    // touching this day.
                    if (currentDay == begDay ||
                            (calendarAccessLevel != 200 && ((dateTime <= endDate.getTime()) && !isAllDay))) {

                        // toDays truncates, so 47 hours gives 1 and 23 hours gives 0.
                        int days = (int) TimeUnit.MILLISECONDS.toDays(endDate.getTime() - startDate.getTime());

                        // The day count truncates to whole 24-hour blocks, while currentDays counts
                        // the midnights from the start to this day. For example, an event from
                        // 10:00 lasting 2 days 3 hours gives days = 2, and on its second day
                        // currentDays = 1, so the label reads "(Day 2/3)".
                        if (days >= 1 && calendarAccessLevel != 200) {

                            // Rounding the midnight-to-midnight gap to whole days keeps a 23- or
                            // 25-hour day counting as one. For example, 23 h / 24 h = 0.958 rounds
                            // to 1.
                            long timeDiff = dateTime - CalendarUtils.setToStartOfDay(startDate).getTime();
                            int currentDays = (int) Math.round(timeDiff / (double) TimeUnit.DAYS.toMillis(1));

                            if (!isAllDay) {
                                title = title + " (Day " + (currentDays + 1) + "/" + (days + 1) + ")";
                            }
                        }
                        // Every kept entry gets this day's midnight as its date, which is why
                        // updateEvents can take the day from the first element.
                        EventDetail eventDetail = new EventDetail(eventId, title,
                                startDate, endDate, isAllDay, eventColor,
                                calendarAccessLevel, new Date(dateTime));
                        eventDetail.setCalendarId(calendarId);

                        // Only the first 8 characters of UNTIL are parsed as yyyyMMdd; any
                        // trailing time part is ignored, and instances up to the end of that day
                        // are kept. If parsing throws, the instance is left out of the list.
                        if (rrule != null && rrule.contains("UNTIL")) {
                            String[] splitted = rrule.split(";");
                            Map<String, String> map = new HashMap<String, String>();

                            // Parts without "=" are skipped, and a repeated key keeps its last
                            // value.
                            for (int index = 0; index < splitted.length; index++) {
                                String row = splitted[index];
                                if (row.split("=").length > 1)
                                    map.put(row.split("=")[0], row.split("=")[1]);

                            }

                            final DateFormat untilFormat = new SimpleDateFormat("yyyyMMdd");
                            try {
                                Calendar recurDate = Calendar.getInstance();
                                recurDate.setTime(untilFormat.parse(map.get("UNTIL")));
                                recurDate.add(Calendar.DATE, 1);
                                if (startDate.before(recurDate.getTime())) {
                                    events.add(eventDetail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            events.add(eventDetail);
                        }
                    }
                }
                while (mcursor.moveToNext());
            }
        }

        // Closed in both branches once reading is done, including the empty-cursor case.
        if (mcursor != null) {
            mcursor.close();
        }

        return events;
    }


    /**
     * Binds the layout's views, starts the load when arguments exist, and wires the add button.
     * fragview must already be inflated.
     */
    private void setUpView() {

        weeklyEventView0 = fragview.findViewById(R.id.weekView_0);

        weeklyEventView1 = fragview.findViewById(R.id.weekView_1);
        allDayEvent = fragview.findViewById(R.id.allDayEvent);
        dateCol = fragview.findViewById(R.id.dateCol);
        dayCol = fragview.findViewById(R.id.dayCol);
        scrlEvent = fragview.findViewById(R.id.scrlEvents);

        FloatingActionButton fab = fragview.findViewById(R.id.addEvent);

        // Without arguments dtTime stays 0 and no query runs, so events stays empty and the header
        // and columns are never filled.
        if (getArguments() != null) {
            dtTime = getArguments().getLong("Date");
            Date date = new Date(dtTime);

            new AsyncGetEventData(date).execute();
        }

        // The add button shows the interstitial, then opens EventEditFragment in creation mode
        // with dtTime as "CurDate" through MainActivity.replaceFragment.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MainActivity) getActivity()).showInterstitial();

                getActivity().getSupportFragmentManager();
                Fragment fragment = new EventEditFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("CurDate", dtTime);
                bundle.putString("callFor", "EventCreation");
                fragment.setArguments(bundle);


                ((MainActivity) getActivity()).replaceFragment(fragment, true);
            }
        });
    }

    /**
     * val is the column index and is stored as the view's offset. Column 0 is only cleared and set
     * to show time labels. Column 1 receives the events list, the now line and tint for today, the
     * scroll position and a tap-to-create listener.
     */
    private void updateEvents(final WeeklyEventView eventView, int val) {

        eventView.removeAllViews();

        eventView.multiDay = true;
        eventView.offset = val;

        if (val == 0) {
            eventView.showTimeLabels = true;
        } else {
            eventView.showTimeLabels = false;

            List<EventDetail> mEvents1 = this.events;
            eventView.events = mEvents1;
            // The first element's start time becomes selectedDate. Its date is this day's midnight
            // for both real rows and the placeholder.
            if (mEvents1 != null && mEvents1.size() > 0) {

                if (mEvents1.get(0).getStartTime() != null)
                    eventView.selectedDate = mEvents1.get(0).getStartTime().getTime();

                Date d = mEvents1.get(0).getDate();
                Calendar now = Calendar.getInstance();

                SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy");
                String currentDate = sdf.format(now.getTime());
                String strDate = sdf.format(d);
                // Comparing "dd MM yyyy" strings tests for the same local calendar day. Only
                // today's column gets the now line and the pink tint.
                if (currentDate.equals(strDate)) {
                    eventView.showNowLine = true;
                    eventView.setBackgroundColor(0xFFFFEEEE);
                } else
                    eventView.showNowLine = false;

                Calendar scrollCal = Calendar.getInstance();
                int h = scrollCal.get(Calendar.HOUR_OF_DAY);
                int m = scrollCal.get(Calendar.MINUTE);
                // Minutes since midnight minus one hour are treated as dp, one per minute. At
                // 14:30 this gives 870 − 60 = 810 dp, so the scroll lands one hour before now.
                // Before 01:00 the value is negative.
                float eventTime = (h * 60 + m - 60) * 1;//60 mins


                int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, eventTime, getResources().getDisplayMetrics());

                scrlEvent.scrollTo(0, offset);

                // This is the shown day at the current hour and minute. It is computed when
                // updateEvents runs, not at tap time, and becomes the new event's "CurDate".
                final Calendar newEventCal = CalendarUtils.getCalendar();
                newEventCal.setTime(d);
                newEventCal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                newEventCal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));

                final long time = newEventCal.getTimeInMillis();
                eventView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showInterstitial();

                        Fragment fragment = new EventEditFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("CurDate", time);

                        bundle.putString("callFor", "EventCreation");
                        fragment.setArguments(bundle);
                        ((MainActivity) getActivity()).replaceFragment(fragment, true);
                    }
                });
                // Requests a fresh layout pass for the column now that its events, flags and
                // listener have changed.
                eventView.forceLayout();
            } else {
                // An empty list only occurs when query returned nothing (no context or no
                // permission). The column is then just scrolled to the current time.
                Calendar now = Calendar.getInstance();
                float eventTime = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 60) * 1;//60 mins
                int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, eventTime, getResources().getDisplayMetrics());
                scrlEvent.scrollTo(0, offset);

            }
        }
    }

    /**
     * Fills the date and weekday labels from dtTime and rebuilds the header from events. Any
     * exception is caught and printed, so a failure part-way leaves the header partly built.
     */
    private void updateTitles(final LinearLayout allDayEvent) {

        try {

            allDayEvent.removeAllViews();


            Date date = new Date(dtTime);

            final Calendar selectedCal = CalendarUtils.getCalendar();
            selectedCal.setTime(date);

            int dayOfMonth = selectedCal.get(Calendar.DAY_OF_MONTH);
            dateCol.setText("" + dayOfMonth);
            dayCol.setText("" + selectedCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

            Calendar currentDate = CalendarUtils.getCalendar();
            final SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy");
            String currentFormatedDate = sdf.format(currentDate.getTime());
            String selectedDate = sdf.format(date);
            preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getBaseContext());

            // Only today's header gets the grey tint. Other days keep whatever background the
            // layout set.
            if (currentFormatedDate.equals(selectedDate)) {
                allDayEvent.setBackgroundColor(0xFFEEEEEE);
            }

            // These three lists run in parallel, one index per header event, and are handed as
            // strings to the dialog. Ids and start times are decimal strings that the dialog
            // parses back with Long.parseLong.
            final List<String> titles = new ArrayList<>();
            final List<String> eventIds = new ArrayList<String>();
            final List<String> startTimes = new ArrayList<String>();
            List<EventDetail> mEvents = this.events;

            if (mEvents != null && mEvents.size() > 0) {
                allDayEvent.removeAllViews();

                int remaining = 0;
                for (int index = 0; index < mEvents.size(); index++) {
                    // An event goes to the header if it is all-day, has access level 200, or lasts
                    // at least 24 hours. All other events are skipped here.
                    int days = (int) TimeUnit.MILLISECONDS.toDays(mEvents.get(index).getEndTime().getTime() - mEvents.get(index).getStartTime().getTime());

                    if (!(mEvents.get(index).isAllDay() || mEvents.get(index).getAccessLevel() == 200
                            || (mEvents.get(index).getAccessLevel() != 200 && days >= 1)))
                        continue;

                    titles.add(mEvents.get(index).getTitle());
                    eventIds.add(mEvents.get(index).getEventId() + "");
                    startTimes.add(mEvents.get(index).getStartTime().getTime() + "");

                    // The first two header events get their own row. Every later one counts
                    // toward the "+N" chip.
                    if (titles.size() <= 2) {

                        TextView txtMonth = new TextView(this.context);

                        txtMonth.setTextAppearance(this.context, R.style.weekViewAllDayEvent);

                        txtMonth.setText(mEvents.get(index).getTitle());
                        txtMonth.setBackgroundColor(mEvents.get(index).getColor());

                        // The click listener unboxes both tags as long: the plain tag holds the
                        // event id, and the keyed tag holds the start millis.
                        txtMonth.setTag(mEvents.get(index).eventId);
                        txtMonth.setTag(R.id.eventTimeInHeader, mEvents.get(index).getStartTime().getTime());
                        txtMonth.setSingleLine();
                        txtMonth.setTextSize(fontSize);

                        LinearLayout.MarginLayoutParams r = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        r.setMargins(1, 1, 1, 0);
                        txtMonth.setLayoutParams(r);
                        txtMonth.setPadding(1, 1, 1, 0);// in pixels (left, top, right, bottom)
                        // This replaces the color set just above. The casts below need the
                        // drawable to inflate as a GradientDrawable.
                        txtMonth.setBackgroundResource(R.drawable.colored_rectangle);

                        // Masking to 24 bits and formatting as #RRGGBB drops alpha, so the fill is
                        // opaque. For example, 0x80FF0000 becomes "#FF0000".
                        if (mEvents.get(index).getColor() != 0) {
                            eventColor = (mEvents.get(index).getColor());
                            String hexColor = String.format("#%06X", (0xFFFFFF & eventColor));
                            GradientDrawable background = (GradientDrawable) txtMonth.getBackground();
                            background.setColor(Color.parseColor(hexColor));
                        } else {

                            // With no event color, the JSON array stored under "SelCalendars" is
                            // scanned and the first entry whose AccntId equals the calendar id
                            // supplies AccntColor. An empty or invalid string throws
                            // JSONException, which is caught, leaving the drawable's own fill.
                            SharedPreferences sharedPreferences = this.context.getSharedPreferences(this.context.getString(R.string.app_name), Context.MODE_PRIVATE);
                            String strData = sharedPreferences.getString("SelCalendars", "");

                            try {
                                JSONArray jArray = new JSONArray(strData);

                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject object = jArray.getJSONObject(i);

                                    if (mEvents.get(index).getCalendarId() == object.getInt("AccntId")) {

                                        String hexColor = String.format("#%06X", (0xFFFFFF & object.getInt("AccntColor")));
                                        GradientDrawable background = (GradientDrawable) txtMonth.getBackground();
                                        background.setColor(Color.parseColor(hexColor));
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        txtMonth.setTextColor(0xFFFFFFFF);

                        txtMonth.setTypeface(txtMonth.getTypeface(), Typeface.BOLD);

                        txtMonth.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Fragment fragment = new EventDetailFragment();
                                Bundle bundle = new Bundle();

                                bundle.putLong("CurDate", (long) view.getTag(R.id.eventTimeInHeader));
                                bundle.putLong("EventId", (long) view.getTag());
                                fragment.setArguments(bundle);
                                ((MainActivity) getActivity()).replaceFragment(fragment, true);
                            }
                        });
                        allDayEvent.addView(txtMonth);
                    } else {
                        remaining++;
                        // The chip is built for the third header event and added after the two
                        // rows; each later one only raises its count.
                        if (remaining > 1)
                            ((TextView) allDayEvent.getChildAt(2)).setText("+" + remaining);
                        if (remaining == 1) {
                            TextView txtMonth = new TextView(this.context);

                            txtMonth.setTextAppearance(this.context, R.style.weekViewAllDayEvent);
                            txtMonth.setText("+" + remaining);
                            txtMonth.setBackgroundColor(Color.parseColor("#A0522D"));
                            txtMonth.setSingleLine();

                            LinearLayout.MarginLayoutParams r = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            r.setMargins(1, 1, 1, 1);
                            txtMonth.setLayoutParams(r);
                            txtMonth.setPadding(1, 4, 1, 4);// in pixels (left, top, right, bottom)
                            txtMonth.setTextSize(fontSize);
                            txtMonth.setTextColor(0xFFFFFFFF);

                            // The chip passes the full lists, including the two events already
                            // shown as rows. The casts hold because the lists were created as
                            // ArrayList, and they are complete by the time a tap happens.
                            txtMonth.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    Bundle bundle = new Bundle();

                                    AllDAyEventListDialogFragment dialog = new AllDAyEventListDialogFragment();
                                    bundle.putStringArrayList("CurDate", (ArrayList<String>) startTimes);
                                    bundle.putStringArrayList("EventTitle", (ArrayList<String>) titles);
                                    bundle.putStringArrayList("EventId", (ArrayList<String>) eventIds);
                                    dialog.setArguments(bundle);
                                    dialog.show(getFragmentManager(), "AllDayEventList");
                                }
                            });
                            allDayEvent.addView(txtMonth);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rereads the font size and rebuilds only the header. The two columns are not redrawn here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!isDetached()) {
            if (getActivity() != null) {

                fontSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext())
                        .getString("fontsize2", "10"));

                updateTitles(allDayEvent);
            }
        }
    }


    /**
     * Reads the display preferences, inflates the day layout, sets context, and only then calls
     * setUpView, which depends on all three.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

        boolean isSundayFirstDay = preferences.getBoolean("sundayFirstDay", false);
        fontSize = Integer.parseInt(preferences.getString("fontsize2",
                "10"));
        eventColor = Integer.parseInt(preferences.getString("eventColor",
                String.valueOf(Integer.decode("#008080"))));
        holidayColor = Integer.parseInt(preferences.getString("holidayColor",
                String.valueOf(Integer.decode("#A0522D"))));


        fragview = inflater.inflate(R.layout.fragment_dayview, container, false);

        context = getActivity();

        setUpView();

        return fragview;
    }

    /**
     * A static dialog that lists header events. onCreateDialog runs before onCreateView for a
     * shown DialogFragment, so the argument lists are in place when setupView builds the adapter.
     * Without arguments the lists stay empty.
     */
    public static class AllDAyEventListDialogFragment extends DialogFragment {
        List<String> titles = new ArrayList<>();
        List<String> eventIds = new ArrayList<>();

        List<String> eventStartTimes = new ArrayList<>();
        int listWidth;

        /**
         * Measures every row unconstrained and adds one divider per gap. For example, three 40 px
         * rows with 1 px dividers give 122 px, so the list shows all rows without its own
         * scrolling.
         */
        public static void setListViewHeightBasedOnChildren(ListView listView) {
            Adapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                // pre-condition
                return;
            }

            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Window features must be requested before content is set, which is why this comes
            // right after the dialog is created.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            if (getArguments() != null) {

                titles = getArguments().getStringArrayList("EventTitle");
                eventIds = getArguments().getStringArrayList("EventId");
                eventStartTimes = getArguments().getStringArrayList("CurDate");

            }
            return dialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View view = inflater.inflate(R.layout.dialog_allday_event_list, container, false);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // The width is the screen width in pixels minus 100 pixels. onStart applies it to the
            // window.
            listWidth = width - 100;
            setupView(view);
            return view;
        }

        @Override
        public void onStart() {
            super.onStart();

            Dialog dialog = getDialog();
            if (dialog != null) {

                int height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // The window is listWidth wide and wraps its content in height, with a white
                // background.
                dialog.getWindow().setLayout(listWidth, height);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        }

        void setupView(View view) {
            ListView lstEvent = view.findViewById(R.id.lstEvent);
            lstEvent.setAdapter(new AllDAyEventListDialogFragment.EventAdapter(titles));
            setListViewHeightBasedOnChildren(lstEvent);
            lstEvent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dialog is dismissed before navigating. position indexes all three lists,
                    // which share the same order.
                    getDialog().dismiss();

                    Fragment fragment = new EventDetailFragment();
                    Bundle bundle = new Bundle();

                    bundle.putLong("CurDate", Long.parseLong(eventStartTimes.get(position)));
                    bundle.putLong("EventId", Long.parseLong(eventIds.get(position)));
                    fragment.setArguments(bundle);
                    ((MainActivity) getActivity()).replaceFragment(fragment, true);
                }
            });
        }

         /**
          * Binds the title list to rows. getItemId returns 0 for every row, and clicks use
          * position instead.
          */
         class EventAdapter extends BaseAdapter {
            List<String> items = new ArrayList<>();
            public EventAdapter(List<String> items) {
                this.items = items;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                AllDAyEventListDialogFragment.EventAdapter.ViewHolder viewHolder;
                // A holder is created and tagged once per inflated row, but titleView is looked up
                // again on every call.
                if (convertView==null)
                {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.view_allday_event_listitem, parent, false);
                    viewHolder = new AllDAyEventListDialogFragment.EventAdapter.ViewHolder();
                    convertView.setTag(viewHolder);

                }else
                    viewHolder =  (AllDAyEventListDialogFragment.EventAdapter.ViewHolder) convertView.getTag();


                viewHolder.titleView =  convertView.findViewById(R.id.txtEventTitle);
                viewHolder.titleView.setText(items.get(position));

                return convertView;
            }

             class ViewHolder{
                TextView titleView;
            }
        }
    }




    /**
     * When the page becomes visible with a loaded day, the activity title is set to dtTime in
     * "EEE, dd MMM yy" form. With dtTime 0 the title is left unchanged.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);

        if (isFragmentVisible && dtTime != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yy");
            getActivity().setTitle(sdf.format(dtTime));
        } else {
            Bundle bundle = getArguments();
        }
    }

}
