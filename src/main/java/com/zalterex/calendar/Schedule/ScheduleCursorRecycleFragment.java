/*
 * Shows a scrollable agenda of calendar event instances read from the Android calendar provider,
 * from 1 January ten years back to 31 December ten years ahead. onCreateView computes that range,
 * reads colour and font preferences, fills the list through queryEvents and wires row and button
 * clicks to open the detail or edit screens through MainActivity. onActivityResult repeats the
 * same query and swaps in a new adapter. queryEvents splits long timed events into one row per
 * local day, filters rows against a rule's UNTIL value, adds placeholder rows for now and for a
 * selected day, and sorts everything by start time. As it does so it sets the position and
 * todayPosition fields that later scroll calls use. The inner adapter binds each row, hiding date
 * and month headers repeated from the previous row and colouring each card from the event or its
 * calendar.
 */
package com.zalterex.calendar.Schedule;

import android.Manifest;
import android.app.Activity;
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.calendar.CalendarUtils;
import com.zalterex.calendar.EventDetail;
import com.zalterex.calendar.EventDetailFragment;
import com.zalterex.calendar.EventEditFragment;
import com.zalterex.calendar.MainActivity;
import com.zalterex.calendar.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the schedule list; its fields hold the query range, preference values read in
 * onCreateView and the scroll targets that queryEvents sets.
 */
public class ScheduleCursorRecycleFragment extends Fragment {
    /**
     * Replaced entirely whenever the list is queried again; click handlers read the field at click
     * time, so they always see the current adapter's rows.
     */
    ScheduleRecyclerViewAdapter adapter;
    /**
     * Static, so it is shared by every instance of this fragment. It holds the index of the first
     * row dated today in the most recently sorted list, and the today action in the menu scrolls
     * to it.
     */
    static int todayPosition;
    /**
     * Index of the first row on the selected day. queryEvents sets it only when a selected time
     * exists; otherwise it keeps its previous value, starting at 0.
     */
    private int position = 0;
    private RecyclerView lstSchedule;
    String logTag = ScheduleCursorRecycleFragment.class.getSimpleName();
    private SharedPreferences sharedPreferences;
    private Context context;
    /**
     * Starts from the eventColor preference, then onBindViewHolder reassigns it for each row it
     * colours, so it holds the colour of the most recently resolved row.
     */
    private int eventColor;
    private int holidayColor;
    /**
     * Read from the fontsize2 preference; titles are drawn at this value plus 3.
     */
    private int fontSize;
    /**
     * Epoch millisecond bounds of the queried range. They are kept so onActivityResult can repeat
     * exactly the same query.
     */
    private long evtsEndTime, evtsStartTime;
    private TextView today;
    /**
     * Millisecond time of the day to show first; 0 means no day was selected, and then no
     * selected-day row is added.
     */
    private long selectedTime = 0;

    /**
     * Reads the instances between from and to (milliseconds) in the selected calendars, turns each
     * instance into one or more EventDetail rows, adds placeholder rows, sorts the list and
     * returns it. As side effects it updates position and todayPosition.
     */
    private List<EventDetail> queryEvents(long from, long to) {

        // Construct the query with the desired date range.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI expects the range start and then the end as path segments, so the two
        // appends must stay in this order.
        ContentUris.appendId(builder, from);
        ContentUris.appendId(builder, to);

        List<EventDetail> events = new ArrayList<>();

        // Submit the query
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

            // Without READ_CALENDAR the result is an empty list: no cursor is opened, no
            // placeholder rows are added and both positions keep their old values.
            return events;
        }
        // This text is placed directly inside the IN list of the selection below, so it must
        // already be a comma-separated run of calendar ids that forms valid SQL.
        String selFromPreference = CalendarUtils.getSelectedAccountIds(context);
        // The getters below read columns by their index in this projection: 1 title, 2 begin, 3
        // end, 4 colour, 5 rrule, 8 event id, 10 access level, 11 all-day and 12 calendar id. Rows
        // come back ordered by start day and then start minute.
        Cursor cur = context.getContentResolver().query(
                builder.build(),
                new String[]{CalendarContract.Instances._ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.RRULE, CalendarContract.Instances.DTEND, CalendarContract.Instances.DURATION, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.CALENDAR_DISPLAY_NAME, CalendarContract.Instances.CALENDAR_ACCESS_LEVEL, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.CALENDAR_ID},
                "calendar_id IN ( " + selFromPreference + " )", null, "startDay ASC, startMinute ASC");

        // With no cursor or no rows, no dummy entries are added and position and todayPosition are
        // left unchanged.
        if (cur != null && cur.getCount() > 0) {
            if (cur.moveToFirst()) {
                do {
                    // EVENT_ID is used rather than the instance _ID, so every instance of a
                    // recurring event carries the same id, and that id is what the detail screen
                    // receives.
                    long eventId = cur.getLong(8);
                    String title = cur.getString(1);
                    long eventBegin = cur.getLong(2);
                    int color = cur.getInt(4);
                    Date eventEnd = new Date(cur.getLong(3));
                    int accessLevel = cur.getInt(10);
                    boolean eventAllDay = (cur.getInt(11) > 0);
                    int calendarId = cur.getInt(12);
                    String rrule = cur.getString(5);
                    // An all-day begin is passed through CalendarUtils.toLocalTimeZone before use;
                    // a timed begin is used as stored.
                    Date eventStart = eventAllDay ? new Date(CalendarUtils.toLocalTimeZone(eventBegin)) : new Date(eventBegin);

                    // TimeUnit.convert truncates, so only events of 24 hours or more are split.
                    int daysdiff = (int) TimeUnit.DAYS.convert((eventEnd.getTime() - eventStart.getTime()), TimeUnit.MILLISECONDS);
                    // Splitting needs both a span of at least one whole day and an access level
                    // other than CAL_ACCESS_READ. Shorter events and events from read-only
                    // calendars take the else branch and become a single row.
                    if (daysdiff >= 1 && accessLevel != CalendarContract.Calendars.CAL_ACCESS_READ) {
                        // The entries follow local calendar days, from the start's day to the day
                        // of the end's last moment. For example, a start on Monday at 22:00 and an
                        // end on Wednesday at 10:00 give daysdiff 2 and "Day 1/3" to "Day 3/3".
                        long lastMoment = eventEnd.getTime() - 1;
                        // Adding the zone offset before dividing counts local calendar days.
                        // Example: a timed event from Monday 00:00 to Tuesday 00:00 truncates to 1
                        // above, but its last moment falls on Monday, so daysdiff becomes 0 and it
                        // stays a single "Day 1/1" row.
                        daysdiff = (int) (TimeUnit.MILLISECONDS.toDays(lastMoment + TimeZone.getDefault().getOffset(lastMoment))
                                - TimeUnit.MILLISECONDS.toDays(eventStart.getTime() + TimeZone.getDefault().getOffset(eventStart.getTime())));
                        String newTitle = title;
                        // All-day events keep their plain title and get no further day rows,
                        // because the loop below runs only for timed events.
                        if (!eventAllDay) {
                            newTitle = title + " (Day 1/" + (daysdiff + 1) + ")";
                        }
                        // For the first row, both the date and the start are the instance start,
                        // and the end is the instance's real end.
                        EventDetail event = new EventDetail(eventId, newTitle, eventStart, eventEnd, eventAllDay, color, accessLevel, eventStart);
                        event.setMultiDayEvent(true);
                        event.setCalendarId(calendarId);
                        // The rule is split on ";" and then on "=" into a key-to-value map; a part
                        // with no "=" is left out of the map.
                        if (rrule != null && rrule.contains("UNTIL")) {
                            String[] rules = rrule.split(";");
                            HashMap<String, String> ruleParts = new HashMap<>();
                            for (int i = 0; i < rules.length; i++) {
                                String r = rules[i];
                                String[] rsplit = r.split("=");
                                if (rsplit.length > 1) {
                                    ruleParts.put(rsplit[0], rsplit[1]);
                                }
                            }
                            // A date-time UNTIL (ending in Z) is read as a UTC instant, a date UNTIL
                            // as that local day. The entry is kept when the start, read the same
                            // way, is not after it, so an occurrence on UNTIL itself stays. If
                            // parsing throws, the entry is dropped.
                            DateFormat df = new SimpleDateFormat(String.valueOf(ruleParts.get("UNTIL")).endsWith("Z") ? "yyyyMMdd'T'HHmmssXX" : "yyyyMMdd");
                            try {
                                Date untilDate = df.parse(ruleParts.get("UNTIL"));
                                // The start is formatted and parsed again with the same pattern,
                                // so with the date-only pattern both sides lose their time of day
                                // and compare as whole days. With the UTC pattern they compare
                                // down to the second.
                                if (!df.parse(df.format(eventStart)).after(untilDate)) {
                                    events.add(event);
                                }
                            } catch (Exception e) {
                                // A parse failure is only printed, and this row is not added.
                                e.printStackTrace();
                            }
                        } else {
                            events.add(event);
                        }
                        // Later day rows begin at local midnight, so currEntry starts from the
                        // midnight of the start's own day.
                        Calendar currEntry = Calendar.getInstance();
                        currEntry.setTime(eventStart);
                        currEntry.set(Calendar.HOUR_OF_DAY, 0);
                        currEntry.set(Calendar.MINUTE, 0);
                        currEntry.set(Calendar.SECOND, 0);
                        currEntry.set(Calendar.MILLISECOND, 0);
                        if (!eventAllDay) {
                            // Adds daysdiff more rows, one day apart. With daysdiff 2, rows at
                            // midnight of the second and third days are titled "Day 2/3" and "Day
                            // 3/3".
                            for (int i = 1; i <= daysdiff; i++) {
                                currEntry.add(Calendar.DATE, 1);
                                newTitle = title + " (Day " + (i + 1) + "/" + (daysdiff + 1) + ")";
                                // Each later row passes false for all-day and uses midnight as
                                // both its date and its start; it keeps the instance's real end.
                                EventDetail _next = new EventDetail(eventId, newTitle, currEntry.getTime(), eventEnd, false, color, accessLevel, currEntry.getTime());
                                _next.setMultiDayEvent(true);
                                _next.setCalendarId(calendarId);
                                if (rrule != null && rrule.contains("UNTIL")) {
                                    String[] rules = rrule.split(";");
                                    HashMap<String, String> ruleParts = new HashMap<>();
                                    for (int j = 0; j < rules.length; j++) {
                                        String r = rules[j];
                                        String[] rsplit = r.split("=");
                                        if (rsplit.length > 1) {
                                            ruleParts.put(rsplit[0], rsplit[1]);
                                        }
                                    }
                                    DateFormat df = new SimpleDateFormat(String.valueOf(ruleParts.get("UNTIL")).endsWith("Z") ? "yyyyMMdd'T'HHmmssXX" : "yyyyMMdd");
                                    try {
                                        Date untilDate = df.parse(ruleParts.get("UNTIL"));
                                        // The UNTIL test uses the instance's first-day start, not
                                        // currEntry, so each later day row gets the same outcome
                                        // as the first row.
                                        if (!df.parse(df.format(eventStart)).after(untilDate)) {
                                            events.add(_next);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    events.add(_next);
                                }
                            }
                        }
                    } else {
                        // An event that is not split becomes one row carrying its own title, start
                        // and end.
                        EventDetail event = new EventDetail(eventId, title, eventStart, eventEnd, eventAllDay, color, accessLevel, eventStart);
                        event.setCalendarId(calendarId);
                        if (rrule != null && rrule.contains("UNTIL")) {
                            String[] rules = rrule.split(";");
                            HashMap<String, String> ruleParts = new HashMap<>();
                            for (int i = 0; i < rules.length; i++) {
                                String r = rules[i];
                                String[] rsplit = r.split("=");
                                if (rsplit.length > 1) {
                                    ruleParts.put(rsplit[0], rsplit[1]);
                                }
                            }
                            DateFormat df = new SimpleDateFormat(String.valueOf(ruleParts.get("UNTIL")).endsWith("Z") ? "yyyyMMdd'T'HHmmssXX" : "yyyyMMdd");
                            try {
                                Date untilDate = df.parse(ruleParts.get("UNTIL"));
                                if (!df.parse(df.format(eventStart)).after(untilDate)) {
                                    events.add(event);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            events.add(event);
                        }
                    }
                } while (cur.moveToNext());
            }

            // Today is captured once here, so the now row and the todayPosition search both use
            // the same day.
            final Calendar today = Calendar.getInstance();
            // ArrayList.indexOf calls the argument's equals on each element, so this anonymous
            // object acts as a predicate. It returns the index of the first row whose date falls
            // on today's local year, month and day, or -1.
            int todayIndex = events.indexOf(new Object() {
                @Override
                public boolean equals(Object tmp) {
                    EventDetail tmpevt = (EventDetail) tmp;
                    Calendar evtcal = Calendar.getInstance();
                    evtcal.setTime(tmpevt.getDate());
                    return (evtcal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                            evtcal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                            evtcal.get(Calendar.YEAR) == today.get(Calendar.YEAR));
                }

            });
            // The now row is dated at the current instant and uses NOW_EVENT_ID. It is marked as a
            // placeholder, so tapping it opens event creation for that date.
            EventDetail nowEvent = new EventDetail(EventDetail.NOW_EVENT_ID, getString(R.string.noEventsToday), today.getTime(),
                    today.getTime(), false, 2062715, 1, today.getTime());
            nowEvent.setIsNowEvent(true);
            nowEvent.setIsDummyEvent(true);
            // This flag tells the binder whether to draw only the now line (today already has
            // rows) or a placeholder card (today has none).
            if (todayIndex > -1) {
                nowEvent.setTodayHasEvents(true);
            } else {
                nowEvent.setTodayHasEvents(false);
            }
            events.add(nowEvent);
            Calendar selectedDate = Calendar.getInstance();
            EventDetail selectedEvent = null;
            // The now row has already been added, so when the selected day is today the search
            // always finds a row, and no extra placeholder is added for it.
            if (selectedTime != 0) {
                selectedDate.setTimeInMillis(selectedTime);
                int selectedIndex = events.indexOf(new Object() {
                    @Override
                    public boolean equals(Object tmp) {
                        EventDetail tmpevt = (EventDetail) tmp;
                        Calendar evtcal = Calendar.getInstance();
                        evtcal.setTime(tmpevt.getDate());
                        return (evtcal.get(Calendar.DAY_OF_MONTH) == selectedDate.get(Calendar.DAY_OF_MONTH) &&
                                evtcal.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) &&
                                evtcal.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR));
                    }

                });
                if (selectedIndex == -1) {
                    // A placeholder is added only for a selected day that has no rows; it is dated
                    // at the selected time, so it sorts into that day.
                    EventDetail selDateEvent = new EventDetail(EventDetail.SELDATE_EVENT_ID, getString(R.string.noEventsToday), selectedDate.getTime(),
                            selectedDate.getTime(), false, 2062715, 1, selectedDate.getTime());
                    selDateEvent.setIsDummyEvent(true);
                    selDateEvent.setTodayHasEvents(false);
                    events.add(selDateEvent);
                    selectedEvent = selDateEvent;
                } else {
                    selectedEvent = events.get(selectedIndex);
                }
            }
            // Collections.sort is stable, so rows with equal start times keep the order they were
            // added in. The now row sorts among today's rows by the current time.
            Collections.sort(events, new Comparator<EventDetail>() {
                @Override
                public int compare(EventDetail e1, EventDetail e2) {
                    return e1.getStartTime().compareTo(e2.getStartTime());
                }
            });
            if (selectedEvent != null) {
                // Indexes taken before the sort are no longer valid, so the selected day is looked
                // up again in the sorted list. With selectedEvent null, position keeps its previous
                // value.
                position = events.indexOf(new Object() {
                    @Override
                    public boolean equals(Object tmp) {
                        EventDetail tmpevt = (EventDetail) tmp;
                        Calendar evtcal = Calendar.getInstance();
                        evtcal.setTime(tmpevt.getDate());
                        return (evtcal.get(Calendar.DAY_OF_MONTH) == selectedDate.get(Calendar.DAY_OF_MONTH) &&
                                evtcal.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) &&
                                evtcal.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR));
                    }

                });
            }
            // This runs only when the cursor had rows, and then the now row guarantees a match, so
            // todayPosition is at least 0.
            todayPosition = events.indexOf(new Object() {
                @Override
                public boolean equals(Object tmp) {
                    EventDetail tmpevt = (EventDetail) tmp;
                    Calendar evtcal = Calendar.getInstance();
                    evtcal.setTime(tmpevt.getDate());
                    return (evtcal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
                            evtcal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                            evtcal.get(Calendar.YEAR) == today.get(Calendar.YEAR));
                }

            });
        }
        // The cursor is closed after the rows are read; the permission check above returns before
        // any cursor exists.
        if (cur != null)
            cur.close();
        return events;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The whole ten-year range is queried again and the adapter is replaced, keeping its click
        // listener, so edits made in the opened screen show up here.
        List<EventDetail> events = queryEvents(evtsStartTime, evtsEndTime);
        // The listener is taken from the old adapter before the new one replaces it. lstSchedule
        // and adapter are both created in onCreateView.
        ItemClickListener itemClickListener = adapter.onItemClickListener;
        adapter = new ScheduleRecyclerViewAdapter(events);
        adapter.setItemClickListener(itemClickListener);
        lstSchedule.setAdapter(adapter);
        // This scrolls to the selected day computed by the query just made, not to where the user
        // had scrolled before.
        lstSchedule.scrollToPosition(position);
    }
    /**
     * Replaces the whole menu with R.menu.main and shows today's day of month, from
     * CalendarUtils.getCalendar, in the current-date action view. Tapping it scrolls the list to
     * todayPosition as it stood after the latest query.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        MenuItem todayItem = menu.findItem(R.id.action_currentDate);
        todayItem.setVisible(true);
        todayItem.setActionView(R.layout.item_current_date_textview);
        today = todayItem.getActionView().findViewById(R.id.today);
        Calendar today1 = CalendarUtils.getCalendar();
        today.setText("" + today1.get(Calendar.DAY_OF_MONTH));
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lstSchedule.scrollToPosition(todayPosition);
            }
        });
    }
    /**
     * Builds the schedule screen. context must be set before queryEvents runs, since the query and
     * row binding both read it, and the range fields must be computed before the first query.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_schedule_cursor_recycle, container, false);
        context = getActivity();
        setHasOptionsMenu(true);
        lstSchedule = rootView.findViewById(R.id.lstSchedule);
        FloatingActionButton fab = rootView.findViewById(R.id.addEvent);
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getBaseContext());
        // Colours are stored as decimal strings of int values, and the defaults are produced the
        // same way: "#008080" decodes to 32896. A stored value that is not a decimal integer makes
        // parseInt throw.
        eventColor = Integer.parseInt(sharedPreferences.getString(
                "eventColor", String.valueOf(Integer.decode("#008080"))));
        holidayColor = Integer.parseInt(sharedPreferences.getString(
                "holidayColor", String.valueOf(Integer.decode("#A0522D"))));

        // The default of 10 gives 13sp titles, since TextView.setTextSize with one argument uses
        // sp.
        fontSize = Integer.parseInt(sharedPreferences.getString(
                "fontsize2", "10"));


        setHasOptionsMenu(true);
        Calendar today1 = Calendar.getInstance();
        // The title starts as the short month name and year of today; the scroll listener later
        // keeps it in step with the list.
        getActivity().setTitle(today1.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + today1.get(Calendar.YEAR));
        SimpleDateFormat stdf = new SimpleDateFormat("dd MM yyyy");
        // curDate is the same object as today1, which is safe because the title has already been
        // set. The steps give 1 January ten years back, at the current time of day.
        Calendar curDate = today1;
        curDate.set(Calendar.DATE, 1);
        curDate.add(Calendar.YEAR, -10);
        curDate.set(Calendar.MONTH, Calendar.JANUARY);
        evtsStartTime = curDate.getTimeInMillis();

        curDate = CalendarUtils.getCalendar();
        // The range ends on 31 December, ten years ahead. The day is set after the month, so a
        // shorter current month does not roll it over.
        curDate.add(Calendar.YEAR, 10);
        curDate.set(Calendar.MONTH, Calendar.DECEMBER);
        curDate.set(Calendar.DATE, 31);
        evtsEndTime = curDate.getTimeInMillis();
        // Only a fragment started with arguments gets a selected day; a missing or zero CurrDay
        // becomes the current time.
        if (getArguments() != null) {
            selectedTime = getArguments().getLong("CurrDay");
            if (selectedTime == 0)
                selectedTime = Calendar.getInstance().getTimeInMillis();
        }
        List<EventDetail> events = queryEvents(evtsStartTime, evtsEndTime);
        adapter = new ScheduleRecyclerViewAdapter(events);
        lstSchedule.setAdapter(adapter);
        // Placeholder rows open EventEditFragment in creation mode for the row's date; real rows
        // open EventDetailFragment with the row's date and event id.
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                ((MainActivity) getActivity()).showInterstitial();
                // adapter is read when the click happens, so after onActivityResult swaps adapters
                // the position still indexes the rows on screen.
                EventDetail evt = (EventDetail) adapter.events.get(position);
                Fragment fragment = null;
                Bundle bundle;
                if (evt.isDummyEvent()) {
                    ((MainActivity) getActivity()).showInterstitial();
                    fragment = new EventEditFragment();
                    bundle = new Bundle();
                    bundle.putLong("CurDate", evt.getDate().getTime());
                    bundle.putString("callFor", "EventCreation");

                } else {
                    fragment = new EventDetailFragment();
                    bundle = new Bundle();
                    bundle.putLong("CurDate", evt.getDate().getTime());
                    bundle.putLong("EventId", evt.getEventId());

                }
                fragment.setArguments(bundle);
                ((MainActivity) getActivity()).replaceFragment(fragment, true);

            }
        });
        // position is 0 on a new instance when no day was selected, which shows the list from its
        // top.
        lstSchedule.scrollToPosition(position);
        // getItemId returns a row's date in milliseconds, so the title follows the month and year
        // of the first fully visible row. When no row is fully visible (-1), the current date is
        // used.
        lstSchedule.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                Calendar dt = Calendar.getInstance();
                if (firstVisiblePosition >= 0)
                    dt.setTimeInMillis(adapter.getItemId(firstVisiblePosition));
                String monthYearContent = dt.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + dt.get(Calendar.YEAR);
                getActivity().setTitle(monthYearContent);
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showInterstitial();
                Calendar calendar = CalendarUtils.getCalendar();
                Fragment fragment = new EventEditFragment();
                Bundle bundle = new Bundle();
                // Unlike the scroll listener, this uses the first row even when it is only partly
                // visible; with an empty list the current time is used.
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) lstSchedule.getLayoutManager();
                int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
                bundle.putLong("CurDate", firstVisiblePosition > -1 ? adapter.getItemId(firstVisiblePosition) : calendar.getTimeInMillis());
                bundle.putString("callFor", "EventCreation");
                fragment.setArguments(bundle);
                ((MainActivity) getActivity()).replaceFragment(fragment, true);
            }
        });
        return rootView;
    }

    /**
     * Shows the action bar, unlocks the drawer and switches the toolbar back to the drawer
     * indicator, through MainActivity's static fields, which must already be set.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        DrawerLayout drawer = getActivity().findViewById(
                R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        MainActivity.mActionBar.setDisplayHomeAsUpEnabled(false);
        MainActivity.mainActivity.toggle.setDrawerIndicatorEnabled(true);
        MainActivity.mainActivity.toggle.setToolbarNavigationClickListener(null);
        MainActivity.mainActivity.mToolBarNavigationListenerIsRegistered = false;
    }

    /**
     * Holds the EventDetail rows in a raw List and binds each one to a view_schedule_event layout.
     */
    class ScheduleRecyclerViewAdapter extends RecyclerView.Adapter<ScheduleRecyclerViewAdapter.ScheduleEventViewHolder> {
        private ItemClickListener onItemClickListener;

        List events = new ArrayList<EventDetail>();
        ScheduleRecyclerViewAdapter(List evts) {
            events = evts;
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public long getItemId(int position) {
            EventDetail evt = (EventDetail) events.get(position);
            return evt.getDate().getTime();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @NonNull
        @Override
        public ScheduleEventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // inflates the cell layout from xml
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.view_schedule_event, parent, false);
            return new ScheduleEventViewHolder(view, (EventDetail) this.events.get(viewType));
        }

        @Override
        public void onBindViewHolder(@NonNull ScheduleEventViewHolder holder, int position) {
            EventDetail evt = (EventDetail) events.get(position);
            Calendar calendar = Calendar.getInstance();
            long evtTime = evt.getDate().getTime();
            Boolean isAllDay = evt.isAllDay();
            // bind data here
            calendar.setTimeInMillis(evtTime);
            Format formatter = new SimpleDateFormat("dd");
            String curDay = formatter.format(calendar.getTimeInMillis());
            int curMonth = calendar.get(Calendar.MONTH);
            // The time line is hidden for access level 1, multi-day rows and read-only calendars.
            // All-day rows show the allDay string; other rows show start and end, such as "09:00
            // AM - 10:30 AM".
            if (evt.getAccessLevel() == 1 || evt.isMultiDayEvent() || evt.getAccessLevel() == CalendarContract.Calendars.CAL_ACCESS_READ) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                if (isAllDay) {
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeText.setText(getString(R.string.allDay) + "");
                } else {
                    holder.timeText.setVisibility(View.VISIBLE);
                    long evtStart = new Date(evtTime).getTime();
                    long evtEnd = evt.getEndTime().getTime();
                    Format timeFormat = new SimpleDateFormat("hh:mm a");
                    holder.timeText.setText(timeFormat.format(evtStart) + " - " + timeFormat.format(evtEnd));
                }
            }
            holder.titleText.setText(evt.getTitle());
            holder.dateText.setText("" + curDay);
            holder.weekdayText.setText("" + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).toUpperCase());
            holder.monthText.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT
                    , Locale.getDefault()) + " " + calendar.get(Calendar.YEAR));
            Calendar today1 = Calendar.getInstance();
            // A row dated today draws its day number in a filled circle with white text. Other
            // rows reset the background and take the theme's font colour.
            if (calendar.get(Calendar.DAY_OF_MONTH) == today1.get(Calendar.DAY_OF_MONTH) &&
                    calendar.get(Calendar.MONTH) == today1.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == today1.get(Calendar.YEAR)) {
                holder.dateText.setBackgroundResource(R.drawable.circle_app_color);//sets the circle_only
                holder.dateText.setTextColor(Color.WHITE);
                holder.weekdayText.setTextColor(getResources().getColor(R.color.colorPrimary));

            } else {
                TypedValue typedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.themeFontColor, typedValue, true);
                holder.dateText.setBackgroundResource(0);
                holder.dateText.setTextColor(typedValue.data);
                holder.weekdayText.setTextColor(typedValue.data);

            }
            // On the now row the date and weekday are hidden, and todayHasEvents picks the now
            // line or the placeholder card. On other rows, todayHasEvents set hides both the card
            // and the line.
            if (evt.isNowEvent()) {
                if (evt.todayHasEvents()) {
                    holder.eventLayout.setVisibility(View.GONE);
                    holder.nowLineLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.eventLayout.setVisibility(View.VISIBLE);
                    holder.nowLineLayout.setVisibility(View.GONE);
                }
                holder.dateText.setVisibility(View.GONE);
                holder.weekdayText.setVisibility(View.GONE);
            } else {
                if (!evt.todayHasEvents()) {
                    holder.eventLayout.setVisibility(View.VISIBLE);
                    holder.nowLineLayout.setVisibility(View.GONE);
                } else {
                    holder.eventLayout.setVisibility(View.GONE);
                    holder.nowLineLayout.setVisibility(View.GONE);
                    holder.dateText.setVisibility(View.GONE);
                    holder.weekdayText.setVisibility(View.GONE);

                }

            }
            // The header block below runs after the one above, so its visibility calls win. A row
            // whose day differs from the previous row shows its date and weekday again.
            String previousDate = null;
            int previousMonth = -1;
            if (position > 0) {
                Calendar prevCalendar = Calendar.getInstance();
                EventDetail prevEvt = (EventDetail) events.get(position - 1);
                prevCalendar.setTimeInMillis(prevEvt.getDate().getTime());
                previousDate = formatter.format(prevCalendar.getTimeInMillis());
                previousMonth = prevCalendar.get(Calendar.MONTH);
            }
            // The condition holds exactly when the previous row has the same day of month and the
            // same month; the year is not compared. Placeholder rows then drop the date column
            // (GONE), while real rows keep its width (INVISIBLE) so titles line up.
            if (previousDate != null && (previousDate.equals(curDay) && (!previousDate.equals(curDay) || previousMonth == curMonth))) {
                if (evt.isDummyEvent()) {
                    holder.dateText.setVisibility(View.GONE);
                    holder.weekdayText.setVisibility(View.GONE);
                } else {
                    holder.dateText.setVisibility(View.INVISIBLE);
                    holder.weekdayText.setVisibility(View.INVISIBLE);
                }
                holder.daySpace.setVisibility(View.GONE);

            } else {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.weekdayText.setVisibility(View.VISIBLE);
                holder.daySpace.setVisibility(View.VISIBLE);
            }
            // The month header shows on the first row and wherever the month differs from the
            // previous row's month.
            if (previousMonth != -1 && previousMonth == curMonth) {
                holder.monthText.setVisibility(View.GONE);
            } else {
                holder.monthText.setVisibility(View.VISIBLE);
            }


            // Preferences are read again on each bind, so a changed holidayColor is picked up
            // without recreating the screen.
            sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(((Activity) context).getBaseContext());

            holidayColor = Integer.parseInt(sharedPreferences.getString(
                    "holidayColor", String.valueOf(Integer.decode("#A0522D"))));
            String title = evt.getTitle();
            holder.titleText.setText(title);
            String colorHex;
            // Access level 1 rows get a white card with black text. Other rows use the event's own
            // colour, or, when it is 0, the AccntColor of the entry in the SelCalendars JSON array
            // whose AccntId equals the row's calendar id.
            if (evt.getAccessLevel() == 1) {
                holder.titleText.setTextColor(Color.BLACK);
                colorHex = "#ffFFFFFF";
            } else {
                if (evt.getColor() == 0) {
                    String selFromPreference = getActivity()
                            .getSharedPreferences(
                                    getActivity().getString(
                                            R.string.app_name),
                                    0)
                            .getString("SelCalendars", "");
                    try {
                        JSONArray accnt = new JSONArray(selFromPreference);
                        for (int i = 0; i < accnt.length(); i++) {
                            JSONObject c = accnt.getJSONObject(i);
                            if (evt.getCalendarId() == c.getInt("AccntId")) {
                                eventColor = c.getInt("AccntColor");
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (evt.getColor() != 0) {
                    eventColor = evt.getColor();
                }
                // Alpha is dropped and six hex digits are kept: 0xFF008080 becomes "#008080".
                colorHex = String.format("#%06X", 0xFFFFFF & eventColor);
                holder.titleText.setTextColor(Color.WHITE);
            }
            holder.titleText.setTextSize(fontSize + 3);
            holder.titleText.setTypeface(holder.titleText.getTypeface(), Typeface.BOLD);
            // The llEvent background must be a GradientDrawable for this cast to succeed.
            GradientDrawable bg = (GradientDrawable) holder.eventLayout.getBackground();
            bg.setColor(Color.parseColor(colorHex));
        }

        /**
         * Stores the listener that ScheduleEventViewHolder.onClick forwards to; onActivityResult
         * reads it back through the field.
         */
        public void setItemClickListener(ItemClickListener itemClickListener) {
            this.onItemClickListener = itemClickListener;
        }

        /**
         * Stores and recycles views as they are scrolled off screen
         */
        class ScheduleEventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View daySpace;
            LinearLayout eventLayout;
            LinearLayout nowLineLayout;
            TextView dateText;
            TextView timeText;
            TextView titleText;
            TextView weekdayText;
            TextView monthText;

            /**
             * Looks up the row's child views once and makes the holder itself the row's click
             * listener.
             */
            ScheduleEventViewHolder(View itemView, EventDetail event) {
                super(itemView);
                itemView.setTag(event);
                itemView.setOnClickListener(this);
                dateText = itemView.findViewById(R.id.date);
                weekdayText = itemView.findViewById(R.id.day);
                titleText = itemView.findViewById(R.id.event);
                timeText = itemView.findViewById(R.id.eventTime);
                monthText = itemView.findViewById(R.id.month);
                daySpace = itemView.findViewById(R.id.daySpace);
                eventLayout = itemView.findViewById(R.id.llEvent);
                nowLineLayout = itemView.findViewById(R.id.lineForNow);
            }

            @Override
            public void onClick(View view) {
                EventDetail currevent = (EventDetail) events.get(getAdapterPosition());
                EventDetail evt = (EventDetail) view.getTag();
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(view, getAdapterPosition());
                }

            }


        }
    }
}
