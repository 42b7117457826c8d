/*
 * Shows calendar event instances from the selected calendars as one scrolling list, from January
 * ten years back to December ten years ahead, grouped under date and month headings. onCreateView
 * builds that range, and queryPerMonth runs the content-provider query. queryPerMonth also picks
 * the row to scroll to, writing selectedPosition and the static todayPosition. The same query runs
 * again when a launched screen returns, and again in AsyncGetEventData. ScheduleAdapter binds each
 * row by looking at the previous row of the shared cursor, and a tap stores the tapped row in
 * selectedPosition so later queries keep it. The cursor is released through changeCursor(null)
 * when the adapter is replaced and in onDestroy.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScheduleCursorAdapterFragment extends Fragment {

    ListView listView;
    Context context;

    String tag = "ScheduleFragment";
    ScheduleAdapter scheduleAdapter;

    /**
     * Bounds of the queried range in epoch milliseconds, set in onCreateView and reused by every
     * later query.
     */
    long startMillis,endMillis;

    /**
     * Row of the reference day's entry as found by queryPerMonth; the toolbar day button scrolls
     * to it. It is static, so every instance of this fragment shares it.
     */
    static int todayPosition;
    /**
     * Row the list is restored to. While it is 0, queryPerMonth searches for the reference day;
     * once a search or a tap has set another row, the search is skipped.
     */
    int selectedPosition=0;
    private TextView today;

    /**
     * Colors as ARGB ints read from preferences; bindView overwrites both for each row it binds.
     */
    int eventColor,holidayColor;
    SharedPreferences preferences;

    private float fontSize;
    /**
     * Day to centre on, from the CurrDay argument; 0 means none was given and the calendar from
     * CalendarUtils.getCalendar is used as it is.
     */
    long currentDay;

    /**
     * Returns the instances cursor, or null without READ_CALENDAR permission. When
     * selectedPosition is 0 it also scans the rows in begin order for the reference day, with both
     * sides cut to whole days. The scan stops at the first row on that day, or else at the first
     * later row. If that later row is in the same month it is taken; if it is in a later month,
     * the row before it is taken. With no match, both positions keep their values.
     */
    private Cursor queryPerMonth(long startMillis, long endMillis){
        // Construct query
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Instances URIs take the range as two path segments, begin then end, so the order of
        // these two calls matters.
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);
        Cursor cursor = null;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // No calendar access: nothing to show
            return cursor;
        }

        // The value is placed inside IN ( ... ) as raw text, so it must already form a valid list
        // of calendar ids.
        String selectedAccountIds = CalendarUtils.getSelectedAccountIds(context);
        // Column order matters: indices below are used throughout (begin = 2, end = 5, ...)
         cursor = context.getContentResolver().query(builder.build(),
                new String[]{"_id", "title", "begin", "eventColor", "rrule", "end", "dtend", "duration", "event_id",
                        "calendar_displayName", "calendar_access_level", "allDay"},
                CalendarContract.Instances.CALENDAR_ID+" IN ( "+selectedAccountIds+" )",
                null,
                "startDay ASC, startMinute ASC");
        Calendar calendar = CalendarUtils.getCalendar();
        SimpleDateFormat dateFormat= new SimpleDateFormat("dd MM yyyy");
        Date currentDate=new Date();
        if(currentDay!=0)
            calendar.setTimeInMillis(currentDay);

        // Stays 0 if parsing fails, and then every later row counts as being in a later month.
        int currentMonth=0;
        try {
            // Formatting and parsing again through dd MM yyyy drops the time of day, so 15 Mar
            // 2024 09:40 becomes 15 Mar 2024 00:00 and compareTo below compares whole days.
            currentDate = dateFormat.parse(dateFormat.format(calendar.getTimeInMillis()));
            // Months are counted with their year (year * 12 + month), so a month of a later year
            // is later in the checks below.
            currentMonth=currentDate.getYear()*12+currentDate.getMonth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs only while selectedPosition is 0, so a query after a scan or a tap has set another
        // row keeps that row.
        if(cursor!=null && cursor.getCount()>0 && selectedPosition==0) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        long timeInMillis = cursor.getLong(2);
                        Date initialStartDate=new Date(timeInMillis);
                        initialStartDate = dateFormat.parse(dateFormat.format(initialStartDate.getTime()));
                        if(initialStartDate.compareTo(currentDate)==0) {
                            // Same day as the reference: with reference 15 Mar and rows 10 Mar, 15
                            // Mar, this gives row 1.
                            todayPosition = selectedPosition = cursor.getPosition();
                            break;
                        }
                        else if(initialStartDate.compareTo(currentDate)>0){
                            if(initialStartDate.getYear()*12+initialStartDate.getMonth()>currentMonth) {
                                // The first later row is in a later month, so the last row before
                                // it is taken: with reference 15 Mar and rows 10 Mar, 2 Apr, this
                                // gives row 0. If the very first row is already later, this gives
                                // -1.
                                todayPosition = selectedPosition = cursor.getPosition() - 1;
                                break;
                            }else
                                if(initialStartDate.getYear()*12+initialStartDate.getMonth()==currentMonth){
                                    // The first later row is still in the reference month: with
                                    // reference 15 Mar and rows 10 Mar, 20 Mar, this gives row 1.
                                    todayPosition = selectedPosition = cursor.getPosition();
                                    break;
                                }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());

                // The scan leaves the cursor on the chosen row or past the end; CursorAdapter
                // moves it to each row again before binding.
                return cursor;
            } else {
                return cursor;
            }
        }
        return cursor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-query so events added or edited in the opened screen appear. changeCursor closes the
        // old cursor.
        if (scheduleAdapter != null) {
            scheduleAdapter.changeCursor(queryPerMonth(startMillis,endMillis));
            scheduleAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Turns the action_currentDate item into a text view showing the day of month from
     * CalendarUtils.getCalendar. Tapping it scrolls the list to todayPosition.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


        MenuItem item = menu.findItem(R.id.action_currentDate);
        item.setVisible(true);
        item.setActionView(R.layout.item_current_date_textview);
        TextView todayBtn = (TextView) item.getActionView();
        today = todayBtn.findViewById(R.id.today);
        Calendar calendar = CalendarUtils.getCalendar();
        today.setText("" + calendar.get(Calendar.DATE));
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelection(todayPosition);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_schedule, container, false);


        context  = getActivity();
        listView  = root.findViewById(R.id.lstSchedule);
        FloatingActionButton fab =root.findViewById(R.id.addEvent);

         preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Colors are stored as decimal strings of ARGB ints. The default is the decimal form of
        // the hex value, e.g. #008080 decodes to 32896 and parses back to the same int.
        eventColor = Integer.parseInt(preferences.getString("eventColor",String.valueOf(Integer.decode("#008080"))));
        holidayColor = Integer.parseInt(preferences.getString("holidayColor",String.valueOf(Integer.decode("#A0522D"))));
        // Base text size; bindView draws event titles 3 units larger.
        fontSize = Integer.parseInt(preferences.getString("fontsize2","10"));
        setHasOptionsMenu(true);
        Calendar calendar = Calendar.getInstance();
        // The first title is the current month and year; scrolling later replaces it with the
        // first visible row's month.
        getActivity().setTitle(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR));


        SimpleDateFormat dateFormat= new SimpleDateFormat("dd MM yyyy");
        // Setting the day to 1 first means going back ten years and to January lands on 1 January,
        // e.g. 20 Jun 2024 becomes 1 Jan 2014, with the time of day unchanged.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.YEAR,-10);
        calendar.set(Calendar.MONTH,Calendar.JANUARY);
        startMillis = calendar.getTimeInMillis();


        calendar = CalendarUtils.getCalendar();
        // Range ends 10 years after the current year, the day set after December so that a
        // shorter current month does not roll it over
        calendar.add(Calendar.YEAR, 10);
        calendar.set(Calendar.MONTH,Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        endMillis = calendar.getTimeInMillis();

        // getLong gives 0 when CurrDay is missing, which makes queryPerMonth use its own calendar.
        if(getArguments()!=null)
        currentDay = getArguments().getLong("CurrDay");

        // Null without calendar permission, and the list then gets no adapter. The cursor of an
        // adapter from an earlier view is closed.
        Cursor cursor = queryPerMonth(startMillis,endMillis);
        if (cursor != null) {
            if (scheduleAdapter != null)
                scheduleAdapter.changeCursor(null);
            scheduleAdapter = new ScheduleAdapter(context, cursor);
            listView.setAdapter(scheduleAdapter);
            // Scrolls to the row queryPerMonth chose, or to the tapped row when the view is built
            // again after returning.
            listView.setSelection(selectedPosition);
        }

        // Opens the event editor with CurDate set to the begin of the first visible row. Nothing
        // opens when there is no adapter or the list is empty, because getItem then leaves the
        // cursor at a position not below its count. The interstitial is still requested in that
        // case.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showInterstitial();

                CalendarUtils.getCalendar();
                    Fragment fragment = new EventEditFragment();
                        Bundle bundle = new Bundle();
                        int position = listView.getFirstVisiblePosition();
                        Cursor cursor = scheduleAdapter != null ? (Cursor) scheduleAdapter.getItem(position) : null;
                        if(cursor!=null && cursor.getCount()>cursor.getPosition()) {
                        bundle.putLong("CurDate", cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN)));
                        bundle.putString("callFor", "EventCreation");
                        fragment.setArguments(bundle);
                        ((MainActivity) getActivity()).replaceFragment(fragment, true);
                    }
                }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skipped while the adapter is empty or its cursor is closed, e.g. after onDestroy
                // released it, since reading a closed cursor throws.
                if(scheduleAdapter!=null && scheduleAdapter.getCount()>0 && !scheduleAdapter.getCursor().isClosed()) {
                    Cursor cursor = (Cursor) scheduleAdapter.getItem(firstVisibleItem);
                    if(cursor!=null) {
                        long timeInMillis = cursor.getLong(2);
                        Calendar calendar = CalendarUtils.getCalendar();
                        calendar.setTimeInMillis(timeInMillis);
                        final String date = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.YEAR);
                        getActivity().setTitle(date);
                    }
                }
            }
        });


        return root;
    }
    /**
     * changeCursor(null) closes the adapter's cursor along with the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scheduleAdapter != null)
            scheduleAdapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    /**
     * Binds one instance row per list item. getItem returns the shared cursor itself, moved to the
     * asked row, so a caller must read from it before anything else moves it.
     */
    class ScheduleAdapter extends CursorAdapter {
        private LayoutInflater cursorInflater;


        public ScheduleAdapter(Context context, Cursor c) {
            super(context, c);
            cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return cursorInflater.inflate(R.layout.view_schedule_event, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView date = view.findViewById(R.id.date);
            TextView event = view.findViewById(R.id.event);
            LinearLayout llEvent = view.findViewById(R.id.llEvent);
            TextView days = view.findViewById(R.id.day);
            TextView month = view.findViewById(R.id.month);
            TextView eventTime = view.findViewById(R.id.eventTime);
            View daySpace = view.findViewById(R.id.daySpace);

            // The allDay column is read as text; any value other than 0 counts as all day.
            Boolean allDay = !cursor.getString(11).equals("0");
            Calendar calendar = Calendar.getInstance();
            long timeInMillis = cursor.getLong(2);
            if(allDay)
                timeInMillis = CalendarUtils.toLocalTimeZone(timeInMillis);
            calendar.setTimeInMillis(timeInMillis);
            String day=null,prevday=null;
            SimpleDateFormat dateFormat= new SimpleDateFormat("dd");
            day=dateFormat.format(calendar.getTimeInMillis());
            int currMonth = calendar.get(Calendar.MONTH);
            int prevMonth=-1;


            if(allDay){
                eventTime.setText(""+getString(R.string.allDay));
            }else {
                long startTime = new Date(timeInMillis).getTime();
                // The end comes from column 5 without that shift, and the row shows e.g. 09:00 AM
                // - 10:30 AM.
                long endTime = new Date(cursor.getLong(5)).getTime();
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                eventTime.setText("" + timeFormat.format(startTime) + " - " + timeFormat.format(endTime));
            }
            date.setText(""+day);
            days.setText(""+calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            month.setText(""+calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())+" "+
                    calendar.get(Calendar.YEAR));
            // Looks at the previous row to decide which headings to repeat, then moveToNext
            // returns to this row. The later reads of title, access level, color and event id
            // depend on being back on this row.
            if(cursor.getPosition()>0 && cursor.moveToPrevious()) {
                long prevTimeInMillis = cursor.getLong(2);
                // Shifted by the previous row's own all-day flag.
                if(!cursor.getString(11).equals("0"))
                    prevTimeInMillis = CalendarUtils.toLocalTimeZone(prevTimeInMillis);
                calendar.setTimeInMillis(prevTimeInMillis);
                prevday=dateFormat.format(calendar.getTimeInMillis());
                prevMonth = calendar.get(Calendar.MONTH);
                cursor.moveToNext();
            }

            // Date and weekday show for the first row and whenever the day of month changes. They
            // also show when the same day number falls in another month, e.g. 5 Mar after 5 Feb. A
            // second event on the same day hides them with INVISIBLE, which keeps their width, and
            // collapses daySpace.
            if(prevday==null || !prevday.equals(day)){
                date.setVisibility(View.VISIBLE);
                days.setVisibility(View.VISIBLE);
                daySpace.setVisibility(View.VISIBLE);
            }else{
                if (prevday.equals(day) && prevMonth!=currMonth){
                    date.setVisibility(View.VISIBLE);
                    days.setVisibility(View.VISIBLE);
                    daySpace.setVisibility(View.VISIBLE);
                }else{
                    date.setVisibility(View.INVISIBLE);
                    days.setVisibility(View.INVISIBLE);
                    daySpace.setVisibility(View.GONE);
                }
            }
            // The month heading shows only on the first row and when the month differs from the
            // previous row's month.
            if(prevMonth==-1 || prevMonth!=currMonth){
                month.setVisibility(View.VISIBLE);
            }else{
                month.setVisibility(View.GONE);
            }

            // Preferences are read again on each bind, so a changed holiday or default event color
            // applies to rows bound afterwards.
            preferences = PreferenceManager.getDefaultSharedPreferences(((Activity) context).getBaseContext());
            holidayColor = Integer.parseInt(preferences.getString("holidayColor",String.valueOf(Integer.decode("#A0522D"))));
            event.setText(cursor.getString(1));
            String strColor;


            // Read-only calendars use holidayColor. Other calendars use the instance's own color,
            // or the preference color when that is 0. Masking drops alpha, e.g. 0xFF008080 formats
            // as #008080, which parseColor reads back as opaque.
            if (cursor.getInt(10) == CalendarContract.Calendars.CAL_ACCESS_READ) {
                strColor = String.format("#%06X", (0xFFFFFF & holidayColor));
            } else {
                if (cursor.getInt(3) != 0) {
                    eventColor = cursor.getInt(3);
                } else {
                    eventColor = Integer.parseInt(preferences.getString("eventColor", String.valueOf(Integer.decode("#008080"))));
                }
                strColor = String.format("#%06X", (0xFFFFFF & eventColor));
            }
            event.setTextSize(fontSize+3);
            // The title is always red and bold, whatever the block color.
            event.setTextColor(Color.RED);
            event.setTypeface(event.getTypeface(), Typeface.BOLD);

            //rectangular color of event
            GradientDrawable drawable = (GradientDrawable) llEvent.getBackground();
            // llEvent's background must be a GradientDrawable, or the cast above throws.
            drawable.setColor(Color.parseColor(strColor));

            // Add event id
            long eventID = cursor.getLong(8);
            int position = cursor.getPosition();
            // Row values are copied into tags because the click comes later, when the shared
            // cursor sits on another row.
            view.setTag(R.id.scheduleEventId,eventID);
            view.setTag(R.id.scheduleEventBegin,timeInMillis);
            view.setTag(R.id.scheduleEventPosition,position);
            // Attach a click listener
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showInterstitial();

                    EventDetailFragment fragment = new EventDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("CurDate", (Long) v.getTag(R.id.scheduleEventBegin));
                    bundle.putLong("EventId", (Long) v.getTag(R.id.scheduleEventId));
                    fragment.setArguments(bundle);
                    // Storing the tapped row stops queryPerMonth from searching again, and lets
                    // onCreateView restore this row on return.
                    selectedPosition = (Integer) v.getTag(R.id.scheduleEventPosition);
                    ((MainActivity) getActivity()).replaceFragment(fragment, true);
                }
            });
        }

        /**
         * Returns the same Cursor object for every position; only its position changes.
         */
        @Override
        public Object getItem(int position) {
            scheduleAdapter.getCursor().moveToPosition(position);
            return scheduleAdapter.getCursor();
        }
    }

    /**
     * Reloads the list behind a progress dialog. fragment, startMillis and endMillis must be
     * assigned before execute, since nothing here sets them. The query in doInBackground is posted
     * to the main thread.
     */
    class AsyncGetEventData extends AsyncTask<Void,Void,Void>{
        ScheduleCursorAdapterFragment fragment;
        ProgressDialog progressDialog;
        long startMillis,endMillis;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setMessage("Please wait");
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            ((Activity) fragment.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.queryPerMonth(startMillis,endMillis);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // A new query backs the new adapter, and the row it picks, or the row already stored,
            // is then restored.
            fragment.scheduleAdapter = fragment.new ScheduleAdapter(fragment.context, fragment.queryPerMonth(startMillis,endMillis));
            fragment.listView.setAdapter(fragment.scheduleAdapter);
            fragment.listView.setSelection(fragment.selectedPosition);
        }
    }

    /**
     * Shows the support action bar and unlocks the navigation drawer. The host must be an
     * AppCompatActivity with an action bar and a drawer_layout view, or this throws.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.show();
        DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
