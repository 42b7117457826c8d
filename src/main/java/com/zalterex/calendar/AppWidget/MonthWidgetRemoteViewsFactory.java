/*
 * Supplies the day cells of a month-grid widget to the platform's collection-view machinery. The
 * constructor reads the theme, height and fallback height extras, registers a receiver for
 * "WidgetUpdateData" and builds the grid through setUpCalendarAdapter. That method lists 42
 * consecutive midnight dates around the month held in cal and asks queryEvents for a map from
 * start-of-day dates to calendar instances. getViewAt reads both shared structures,
 * dayValueInCells and result, to draw one cell per position. The receiver rebuilds them under the
 * same lock when a broadcast moves cal, and onDestroy unregisters it.
 */
package com.zalterex.calendar.AppWidget;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.zalterex.calendar.CalendarUtils;
import com.zalterex.calendar.EventDetail;
import com.zalterex.calendar.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Six rows of seven days, enough to show any month whatever weekday it starts on, plus the
     * days of the adjacent months that fill its first and last rows.
     */
    private static final int MAX_CALENDAR_COLUMN = 42;
    private Context mContext = null;
    /**
     * Replaced by the "startOfWeek" preference on every grid build; getViewAt uses it to find the
     * Sunday column.
     */
    private int startOfWeek = Calendar.SUNDAY;
    /**
     * Keys come from CalendarUtils.setToStartOfDay, and getViewAt looks them up with the midnight
     * dates in dayValueInCells, so a day shows events only when the two values are equal.
     */
    private HashMap<Date, List<EventDetail>> result;
    String tag = "MonthWidgetRemoteViewsFactory";
    /**
     * The month being displayed; getViewAt compares each cell's month with it to shade the days of
     * adjacent months, and the broadcast receiver moves it.
     */
    public Calendar cal = CalendarUtils.getCalendar();
    /**
     * Index in this list is the grid position, so position 0 is the top-left cell.
     */
    private List<Date> dayValueInCells = new ArrayList<>();
    boolean darkTheme;
    /**
     * holidayColor is stored in preferences as decimal text, so the default is the decimal form of
     * the hex colour literal and parseInt turns it back into the same int.
     */
    int color, holidayColor;
    SharedPreferences preferences;
    /**
     * Passed to setHeight on each cell's fillView; starts at 50 and is normally replaced in the
     * constructor.
     */
    int gridHeight = 50;

    public MonthWidgetRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        // Only the part before the first '-' is read, as the height available to the whole grid.
        String minHeightAndDate = intent.getStringExtra("minHeightAndDate");
        darkTheme = intent.getBooleanExtra("isDarkTheme", false);
        int gridH = intent.getIntExtra("gridHeight", 50);
        preferences = PreferenceManager.getDefaultSharedPreferences((((Application) mContext)).getBaseContext());
        holidayColor = Integer.parseInt(preferences.getString("holidayColor", String.valueOf(Integer.decode("#A0522D"))));
        try {
            int maxHeight = Integer.parseInt(minHeightAndDate.split("-")[0]);
            // Six rows share the height, so a value of 600 gives cells of 100.
            gridHeight = maxHeight / 6;
            // The receiver and the first grid build happen only when the height parses; after a
            // NumberFormatException the list stays empty and getCount returns 0.
            setupIntentListener();
            dayValueInCells = setUpCalendarAdapter();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Under 60 (including the default 50 left by a failed parse), the fallback extra is
        // divided instead: "300-..." gives 50, so a gridHeight extra of 480 gives 80.
        if (gridHeight < 60) {
            gridHeight = gridH / 6;
        }
    }


    /**
     * Nothing is loaded here; the constructor has already built the grid.
     */
    public void onCreate() {
    }

    /**
     * Left empty, so a data-changed notification redraws cells from the cached lists without
     * querying the provider again; only the "WidgetUpdateData" broadcast reloads events.
     */
    public void onDataSetChanged() {
    }

    /**
     * Get all events falling within the current month and map the event to its corresponding day
     */
    private HashMap<Date, List<EventDetail>> queryEvents(long startDate, long endDate) {
        HashMap<Date, List<EventDetail>> eventsMap = new HashMap<>();

        // Returns an empty map rather than null, so the grid still shows its dates.
        if (mContext == null) {
            return eventsMap;
        }


        // Without READ_CALENDAR the grid shows dates with no events instead of failing on the
        // query.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return eventsMap;
        }

        // The reads below go by column position, index 0 for title up to 12 for calendar_id, so
        // reordering this array changes what every getX call returns; index 11 is not read.
        String[] projection = new String[]
                {
                        "title",
                        "begin",
                        "eventColor",
                        "rrule",
                        "end",
                        "dtend",
                        "duration",
                        "dtstart",
                        "event_id",
                        "calendar_access_level",
                        "allDay",
                        "duration",
                        "calendar_id"
                };

        String SELECTION = "";
        // Limits rows to the calendar ids returned by CalendarUtils.getSelectedAccountIds, pasted
        // as the IN list.
        SELECTION = CalendarContract.Instances.CALENDAR_ID + " IN ( " + CalendarUtils.getSelectedAccountIds(mContext) + " )";
        // Rows are appended to the map as they are read, so each day's list keeps this start
        // order, and getViewAt shows its first one or two entries.
        String order = "startDay ASC, startMinute ASC";
        Calendar calendar = CalendarUtils.getCalendar();
        calendar.setTimeInMillis(startDate);
        // The Instances URI takes the range begin and end in millis as path segments; the provider
        // expands recurring events into one row per occurrence overlapping that range.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startDate);
        ContentUris.appendId(builder, endDate);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(builder.build(), projection, SELECTION, null, order);

        // The cursor is closed both after the loop and when it is empty.
        if (cur != null && cur.getCount() > 0) {
            if (cur.moveToFirst()) {
                do {
                    String title = cur.getString(0);
                    long startMs = cur.getLong(1);
                    int eventColor = cur.getInt(2);
                    String rRule = cur.getString(3);
                    Date endDt = new Date(cur.getLong(4));
                    Date endEventDate = new Date(cur.getLong(5));
                    long duration = cur.getLong(6);
                    Date frequentEvent1 = new Date(cur.getLong(7));
                    long eventId = cur.getLong(8);
                    int accessLevel = cur.getInt(9);
                    boolean allDay = cur.getInt(10) > 0;
                    int calendarId = cur.getInt(12);

                    Date d = new Date(startMs);
                    // Whole days between the instance's begin and end, rounded down: a 36-hour
                    // event gives 1, a 23-hour event crossing midnight gives 0 and appears only on
                    // its first day.
                    int eventDaysDifference = (int) TimeUnit.MILLISECONDS.toDays(endDt.getTime() - d.getTime());
                    // Only multi-day instances from calendars whose access level is not
                    // CAL_ACCESS_READ are spread over several days; the rest take the single-entry
                    // branch further down.
                    if (eventDaysDifference >= 1 && accessLevel != CalendarContract.Calendars.CAL_ACCESS_READ) {
                        String eventTitle = title;
                        // Timed events get a day counter, so the 36-hour example reads " (Day
                        // 1/2)"; all-day events keep their plain title.
                        if (!allDay) {
                            String dayCountSuffix = " (Day " + 1 + "/" + (eventDaysDifference + 1) + ")";
                            eventTitle = title + dayCountSuffix;
                        }

                        EventDetail eventDetail = new EventDetail(eventId,
                                eventTitle, d,
                                endDt,
                                allDay,
                                eventColor,
                                accessLevel,
                                d);
                        eventDetail.setCalendarId(calendarId);

                        // The instance's start, cut to midnight, decides the day under which its
                        // first entry is stored.
                        Date startDay = CalendarUtils.setToStartOfDay(eventDetail.getStartTime());

                        List<EventDetail> eventsForTheDay = eventsMap.get(startDay);
                        // if the day exists, append it at the end, else add it to the HashMap
                        if (eventsForTheDay == null) {
                            eventsForTheDay = new ArrayList<>();
                            eventsMap.put(startDay, eventsForTheDay);
                        }
                        // With an UNTIL part in the rule, the entry is kept only when the instance
                        // starts on or before the UNTIL date, read as yyyyMMdd from its leading
                        // characters. When UNTIL cannot be parsed, the entry is dropped and the
                        // error logged.
                        if (rRule != null && rRule.contains("UNTIL")) {

                            // Splits the rule into NAME=VALUE parts; a part without '=' is skipped
                            // and a repeated name keeps its last value.
                            String[] rrule = rRule.split(";");
                            HashMap<String, String> keyMap = new HashMap<String, String>();
                            for (int index = 0; index < rrule.length; index++) {
                                String key = rrule[index];
                                if (key.split("=").length > 1) {
                                    String name = key.split("=")[0];
                                    String value = key.split("=")[1];
                                    keyMap.put(name, value);

                                }
                            }
                            DateFormat format = new SimpleDateFormat("yyyyMMdd");
                            try {
                                Date dateEndDate = format.parse(keyMap.get("UNTIL"));


                                // Compares the instance's start day with UNTIL at midnight, so an
                                // instance on the UNTIL day itself is kept.
                                if (!CalendarUtils.setToStartOfDay(d).after(dateEndDate)) {
                                    eventsForTheDay.add(eventDetail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            eventsForTheDay.add(eventDetail);
                        }

                        Calendar counterCalendar = Calendar.getInstance();
                        counterCalendar.setTime(d);
                        counterCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        counterCalendar.set(Calendar.MINUTE, 0);
                        counterCalendar.set(Calendar.SECOND, 0);
                        counterCalendar.set(Calendar.MILLISECOND, 0);
                        // Only timed events get copies on the following days; a multi-day all-day
                        // event is listed only under its first day.
                        if (!allDay)
                            for (int count = 1; count <= eventDaysDifference; count++) {
                                counterCalendar.add(Calendar.DATE, 1);
                                String dayCountSuffix = " (Day " + (count + 1) + "/" + (eventDaysDifference + 1) + ")";
                                String dayTitle = title + dayCountSuffix;
                                if (!allDay) {
                                    // The copy's start is the following day's midnight, which
                                    // makes it land under that day's key; its end and last
                                    // argument stay the original instance's values.
                                    EventDetail dayEventDetail = new EventDetail(eventId,
                                            dayTitle, counterCalendar.getTime(),
                                            endDt,
                                            allDay,
                                            eventColor,
                                            accessLevel,
                                            d);
                                    dayEventDetail.setCalendarId(calendarId);

                                    Date dayStart = CalendarUtils.setToStartOfDay(dayEventDetail.getStartTime());

                                    List<EventDetail> dayEvents = eventsMap.get(dayStart);
                                    // if the day exists, append it at the end, else add it to the HashMap
                                    if (dayEvents == null) {
                                        dayEvents = new ArrayList<>();
                                        eventsMap.put(dayStart, dayEvents);
                                    }
                                    if (rRule != null && rRule.contains("UNTIL")) {
                                        String[] rrule = rRule.split(";");
                                        HashMap<String, String> keyMap = new HashMap<String, String>();
                                        for (int i = 0; i < rrule.length; i++) {
                                            String key = rrule[i];
                                            if (key.split("=").length > 1) {
                                                String name = key.split("=")[0];
                                                String value = key.split("=")[1];
                                                keyMap.put(name, value);

                                            }
                                        }
                                        DateFormat format = new SimpleDateFormat("yyyyMMdd");
                                        try {
                                            Date dateEndDate = format.parse(keyMap.get("UNTIL"));
                                            // The UNTIL test uses the original start d, not the
                                            // copy's day, so every copy gets the same outcome as
                                            // the first-day entry.
                                            if (!CalendarUtils.setToStartOfDay(d).after(dateEndDate)) {

                                                dayEvents.add(dayEventDetail);

                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        dayEvents.add(dayEventDetail);
                                    }
                                }
                            }


                    } else {
                        // Single-day instances, and multi-day ones from read-only calendars, get
                        // exactly one entry under their start day.
                        EventDetail eventDetail = new EventDetail(eventId,
                                title, d,
                                endDt,
                                allDay,
                                eventColor,
                                accessLevel,
                                d);
                        eventDetail.setCalendarId(calendarId);

                        Date startDay = CalendarUtils.setToStartOfDay(eventDetail.getStartTime());

                        List<EventDetail> eventsForTheDay = eventsMap.get(startDay);
                        // if the day exists, append it at the end, else add it to the HashMap
                        if (eventsForTheDay == null) {
                            eventsForTheDay = new ArrayList<>();
                            eventsMap.put(startDay, eventsForTheDay);
                        }
                        if (rRule != null && rRule.contains("UNTIL")) {
                            String[] rrule = rRule.split(";");
                            HashMap<String, String> keyMap = new HashMap<String, String>();
                            for (int i = 0; i < rrule.length; i++) {
                                String key = rrule[i];
                                if (key.split("=").length > 1) {
                                    String name = key.split("=")[0];
                                    String value = key.split("=")[1];
                                    keyMap.put(name, value);

                                }
                            }
                            DateFormat format = new SimpleDateFormat("yyyyMMdd");
                            try {
                                Date dateEndDate = format.parse(keyMap.get("UNTIL"));
                                if (!CalendarUtils.setToStartOfDay(d).after(dateEndDate)) {
                                    eventsForTheDay.add(eventDetail);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            eventsForTheDay.add(eventDetail);
                        }
                    }
                } while (cur.moveToNext());
                cur.close();
            }
        } else if (cur != null) {
            cur.close();
        }

        return eventsMap;
    }

    /**
     * The receiver registered in the constructor refers to this factory, so it is removed here to
     * stop broadcasts reaching a discarded factory.
     */
    public void onDestroy() {
        // in onDestroy() you should tear down anything that was setup for your data source,
        // eg. cursors, connections, etc.
        teardownIntentListener();
    }

    /**
     * 42 after a successful build; 0 when the constructor could not build the grid.
     */
    public int getCount() {
        if (dayValueInCells != null)
            return dayValueInCells.size();
        else
            return 0;
    }

    /**
     * Non-null only while registered; the null checks make a second setupIntentListener or
     * teardownIntentListener call do nothing.
     */
    BroadcastReceiver calendarReceiver;

    private void setupDataChange() {
    }

    private void setupIntentListener() {
        if (calendarReceiver == null) {
            calendarReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // getViewAt runs on a binder thread, so the rebuild holds the same lock.
                    synchronized (MonthWidgetRemoteViewsFactory.this) {
                        // A broadcast without a "date" extra keeps cal where it is, so the same
                        // month is rebuilt with freshly queried events.
                        long date = intent.getLongExtra("date", cal.getTimeInMillis());
                        cal.setTimeInMillis(date);
                        // The old list and map are emptied before setUpCalendarAdapter assigns new
                        // ones to both fields.
                        dayValueInCells.clear();
                        result.clear();
                        dayValueInCells = setUpCalendarAdapter();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("WidgetUpdateData");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(mContext, calendarReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
        }

    }

    private void teardownIntentListener() {
        if (calendarReceiver != null) {
            mContext.unregisterReceiver(calendarReceiver);
            calendarReceiver = null;
        }
    }

    /**
     * Positions 0 to 41 always stand for the same grid slot, which is why ids are reported as
     * stable.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Synchronized with the receiver's rebuild, so a cell never reads a list from one build and a
     * map from another; every call returns a new RemoteViews for the cell's date.
     */
    public synchronized RemoteViews getViewAt(int position) {

        // darkTheme is fixed for the factory's life, so every cell uses the same layout and one
        // view type is enough.
        RemoteViews row = darkTheme ? new RemoteViews(mContext.getPackageName(), R.layout.view_monthly_widget_grid_darktheme) : new RemoteViews(mContext.getPackageName(), R.layout.view_monthly_widget_grid);
        row.setInt(R.id.fillView, "setHeight", gridHeight);
        Date dateInCell = null;
        // A position past the list gets the bare layout with only its height set.
        if (position < dayValueInCells.size())
            dateInCell = dayValueInCells.get(position);
        else {
            return row;
        }


        // Date.getDate gives the day of the month in the default time zone.
        row.setTextViewText(R.id.widgetDate, String.valueOf(dateInCell.getDate()));
        //initialize
        List<EventDetail> eventsForTheDay = new ArrayList<>();
        // Null for days without events, which then take the else branch below.
        eventsForTheDay = result.get(dateInCell);

        if (eventsForTheDay != null && eventsForTheDay.size() > 0) {

            Calendar calendarToday = CalendarUtils.getCalendar();
            int dayToday = calendarToday.get(Calendar.DAY_OF_MONTH);
            int currentYear = calendarToday.get(Calendar.YEAR);
            int currentMonth = calendarToday.get(Calendar.MONTH);
            EventDetail eventDetail = eventsForTheDay.get(0);
            Date date = eventDetail.getStartTime();

            // cal1 is the same object as calendarToday, so today's fields must be read before
            // setTimeInMillis overwrites it.
            Calendar cal1 = calendarToday;

            Date eventStart = eventDetail.getStartTime();
            cal1.setTimeInMillis(eventStart.getTime());

            // Every entry in a day's list starts on that day, so eventDay, eventMonth and
            // eventYear are the cell's own day.
            int eventDay = cal1.get(Calendar.DAY_OF_MONTH);
            int eventMonth = cal1.get(Calendar.MONTH);
            int eventYear = cal1.get(Calendar.YEAR);
            int currentDisplayedMonth = cal.get(Calendar.MONTH);

            // The app-colour circle marks today's cell.
            if (dayToday == eventDay && currentMonth == eventMonth && currentYear == eventYear) {
                row.setInt(R.id.widgetDate, "setBackgroundResource", R.drawable.circle_app_color);
            } else {
                row.setInt(R.id.widgetDate, "setBackgroundResource", 0);
            }

            // Event views are filled only when the first entry has a start time and a non-zero
            // event id.
            if (date != null && eventDetail.getEventId() != 0) {
                String hexColor = null;
                // With three or more events only the first is shown and the badge counts the rest:
                // 4 events give "+3"; with exactly 2 the second gets its own row below instead.
                if (eventsForTheDay.size() > 2) {
                    row.setViewVisibility(R.id.widgetEventCount, View.VISIBLE);
                    row.setTextViewText(R.id.widgetEventCount, "+" + (eventsForTheDay.size() - 1));
                } else {
                    row.setViewVisibility(R.id.widgetEventCount, View.GONE);
                }
                eventDetail.getAccessLevel();
                // An event colour is masked to its RGB part, so 0xFF3366CC becomes "#3366CC".
                if (eventDetail.getColor() != 0) {
                    color = eventDetail.getColor();
                    hexColor = String.format("#%06X", (0xFFFFFF & color));
                } else {
                    // Without an event colour, the colour comes from the "SelCalendars" JSON array
                    // in the app-name preferences, taking the first entry whose AccntId equals the
                    // event's calendar id; unparsable JSON is logged.
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
                    String selCalendars = sharedPreferences.getString("SelCalendars", "");
                    try {
                        JSONArray jsonArray = new JSONArray(selCalendars);
                        for (int count = 0; count < jsonArray.length(); count++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(count);
                            int calId = jsonObject.getInt("AccntId");
                            if (eventDetail.getCalendarId() == calId) {
                                int clrId = jsonObject.getInt("AccntColor");
                                hexColor = String.format("#%06X", (0xFFFFFF & clrId));
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                int color = Color.parseColor(hexColor);
                row.setInt(R.id.imgEvent, "setColorFilter", color);
                row.setViewVisibility(R.id.widgetEvent, View.VISIBLE);
                row.setTextViewText(R.id.widgetEvent, eventDetail.getTitle());

                // The second row repeats the colour rules above for the entry at index 1.
                if (eventsForTheDay.size() == 2) {
                    row.setViewVisibility(R.id.flEvent, View.VISIBLE);
                    EventDetail eventDetail1 = eventsForTheDay.get(1);
                    eventDetail1.getAccessLevel();
                    hexColor = null;
                    if (eventDetail1.getColor() != 0) {
                        this.color = eventDetail1.getColor();
                        hexColor = String.format("#%06X", (0xFFFFFF & this.color));
                    } else {
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
                        String selCalendars = sharedPreferences.getString("SelCalendars", "");
                        try {
                            JSONArray jsonArray = new JSONArray(selCalendars);
                            for (int count = 0; count < jsonArray.length(); count++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(count);
                                int calId = jsonObject.getInt("AccntId");
                                if (eventDetail1.getCalendarId() == calId) {
                                    int clrId = jsonObject.getInt("AccntColor");
                                    hexColor = String.format("#%06X", (0xFFFFFF & clrId));
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    int color1 = Color.parseColor(hexColor);
                    row.setInt(R.id.imgEvent1, "setColorFilter", color1);
                    row.setViewVisibility(R.id.widgetEvent1, View.VISIBLE);
                    row.setTextViewText(R.id.widgetEvent1, eventDetail1.getTitle());
                } else {
                    row.setViewVisibility(R.id.flEvent, View.GONE);
                }
                // The host merges this fill-in intent into the collection's click template; the
                // extra is "<start millis>/<EXTRA_CALL_WIDGET_DAY_EVENT>", with the millis taken
                // from the first entry.
                Intent in = new Intent();
                Bundle b = new Bundle();
                b.putString(MonthWidgetProvider.MONTH_WIDGET_CLICK, eventStart.getTime() + "/" + MonthWidgetProvider.EXTRA_CALL_WIDGET_DAY_EVENT);
                in.putExtras(b);
                row.setOnClickFillInIntent(R.id.gridItemRoot, in);
            }
            // Sunday's column depends on the first day of the week: column 0 for a Sunday start, 6
            // for a Monday start, 1 for a Saturday start; any other setting colours no column.
            if (currentDisplayedMonth == eventMonth) {
                if (dayToday == eventDay && currentMonth == eventMonth && currentYear == eventYear) {
                    row.setTextColor(R.id.widgetDate, mContext.getResources().getColor(R.color.colorWhite));
                } else if ((((position % 7) == 0) && startOfWeek == Calendar.SUNDAY) ||
                        (((position % 7) == 6) && startOfWeek == Calendar.MONDAY) ||
                        (((position % 7) == 1) && startOfWeek == Calendar.SATURDAY)) {
                    row.setTextColor(R.id.widgetDate, mContext.getResources().getColor(R.color.widgetSunday));
                } else {
                    row.setTextColor(R.id.widgetDate, darkTheme ? Color.WHITE : Color.BLACK);
                }
            } else {

                if ((((position % 7) == 0) && startOfWeek == Calendar.SUNDAY) ||
                        (((position % 7) == 6) && startOfWeek == Calendar.MONDAY) ||
                        (((position % 7) == 1) && startOfWeek == Calendar.SATURDAY)) {
                    row.setTextColor(R.id.widgetDate, mContext.getResources().getColor(R.color.widgetSundayAnotherMonth));
                } else {
                    row.setTextColor(R.id.widgetDate, darkTheme ? Color.DKGRAY : Color.LTGRAY);
                }
                // Days of adjacent months never get the today circle.
                row.setInt(R.id.widgetDate, "setBackgroundResource", 0);
            }

        } else {
            int originalMonth, currentMonth;
            int originalDay, currentDay;
            int originalYear, currentYear;

            // As above, today's fields are read before setTime reuses the same Calendar for the
            // cell's date.
            Calendar calendarToday = CalendarUtils.getCalendar();

            originalMonth = calendarToday.get(Calendar.MONTH);
            originalYear = calendarToday.get(Calendar.YEAR);
            originalDay = calendarToday.get(Calendar.DAY_OF_MONTH);

            calendarToday.setTime(dateInCell);
            currentMonth = calendarToday.get(Calendar.MONTH);
            currentYear = calendarToday.get(Calendar.YEAR);
            currentDay = calendarToday.get(Calendar.DAY_OF_MONTH);

            if (cal.get(Calendar.MONTH) == currentMonth) {

                if (originalDay == currentDay && originalMonth == currentMonth && originalYear == currentYear) {
                    row.setInt(R.id.widgetDate, "setBackgroundResource", R.drawable.circle_app_color);
                    row.setTextColor(R.id.widgetDate, mContext.getResources().getColor(R.color.colorWhite));
                } else {
                    row.setInt(R.id.widgetDate, "setBackgroundResource", 0);
                    if ((((position % 7) == 0) && startOfWeek == Calendar.SUNDAY) ||
                            (((position % 7) == 6) && startOfWeek == Calendar.MONDAY) ||
                            (((position % 7) == 1) && startOfWeek == Calendar.SATURDAY)) {
                        row.setTextColor(R.id.widgetDate, mContext.getResources().getColor(R.color.widgetSunday));
                    } else {
                        row.setTextColor(R.id.widgetDate, darkTheme ? Color.WHITE : Color.BLACK);
                    }
                }
            } else {
                if ((((position % 7) == 0) && startOfWeek == Calendar.SUNDAY) ||
                        (((position % 7) == 6) && startOfWeek == Calendar.MONDAY) ||
                        (((position % 7) == 1) && startOfWeek == Calendar.SATURDAY)) {
                    row.setTextColor(R.id.widgetDate, mContext.getResources().getColor(R.color.widgetSundayAnotherMonth));
                } else {
                    row.setTextColor(R.id.widgetDate, darkTheme ? Color.DKGRAY : Color.LTGRAY);
                }
                row.setInt(R.id.widgetDate, "setBackgroundResource", 0);
            }
            // The host can reuse cell views, so a cell that once showed events has its tint,
            // titles and second row reset; the badge stays INVISIBLE so it keeps its space.
            row.setInt(R.id.imgEvent, "setColorFilter", Color.TRANSPARENT);
            row.setViewVisibility(R.id.widgetEvent, View.GONE);
            row.setViewVisibility(R.id.widgetEventCount, View.INVISIBLE);
            row.setViewVisibility(R.id.flEvent, View.GONE);
            row.setViewVisibility(R.id.flEvent0, View.GONE);

            Intent in = new Intent();
            Bundle b = new Bundle();
            // The click extra carries the cell's midnight millis with the no-event marker.
            b.putString(MonthWidgetProvider.MONTH_WIDGET_CLICK, dateInCell.getTime() + "/" + MonthWidgetProvider.EXTRA_CALL_WIDGET_DAY_NO_EVENT);
            in.putExtras(b);
            row.setOnClickFillInIntent(R.id.gridItemRoot, in);
        }

        return row;
    }

    /**
     * Returning null makes the host show its default loading view.
     */
    public RemoteViews getLoadingView() {
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Rebuilds the whole grid from cal: 42 midnight dates plus a fresh event map covering exactly
     * those days, and returns the list it also stores in the field.
     */
    public List<Date> setUpCalendarAdapter() {
        result = new HashMap<>();

        // Works on a clone so the displayed month in cal is not moved.
        Calendar tempDate = (Calendar) cal.clone();

        tempDate.set(Calendar.DATE, 1);
        tempDate.set(Calendar.HOUR_OF_DAY, 0);
        tempDate.set(Calendar.MINUTE, 0);
        tempDate.set(Calendar.SECOND, 0);
        tempDate.set(Calendar.MILLISECOND, 0);

        // to get that start date of the week
        // eg: if month of sept starts on friday, if start of the week is sunday, we should get the date of sunday to display in cells
        int actualStartingDay = Integer.parseInt(preferences.getString("startOfWeek", "1"));
        startOfWeek = actualStartingDay;
        int dateDifference = 0;
        if (actualStartingDay == Calendar.SUNDAY) {
            // A month starting on Friday (DAY_OF_WEEK 6) steps back 5 days to Sunday, or 4 days to
            // Monday; for a Saturday start 6 - 7 = -1 becomes 6 below.
            dateDifference = (tempDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
        } else if (actualStartingDay == Calendar.MONDAY) {
            dateDifference = (tempDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY);
        } else if (actualStartingDay == Calendar.SATURDAY) {
            dateDifference = (tempDate.get(Calendar.DAY_OF_WEEK) - Calendar.SATURDAY);
        }

        // A month beginning on the week's first day gives 0, which becomes 7, so the first row
        // always holds a full week of the previous month.
        if (dateDifference <= 0) {
            dateDifference += 7;
        }
        tempDate.add(Calendar.DATE, -dateDifference);
        dayValueInCells = new ArrayList<Date>();
        dayValueInCells.clear();
        // this loop to fill up the cells with date count
        while (dayValueInCells.size() < MAX_CALENDAR_COLUMN) {
            dayValueInCells.add(tempDate.getTime());
            tempDate.add(Calendar.DATE, 1);
        }

        // A local Calendar, separate from the field cal, used only to derive the query range.
        Calendar cal = (Calendar) tempDate.clone();

        cal.setTimeInMillis(dayValueInCells.get(0).getTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long startDate = cal.getTimeInMillis();

        // The range ends at the last millisecond of the last cell's day, so events on the next
        // month's trailing days are included.
        cal.setTimeInMillis(dayValueInCells.get(dayValueInCells.size() - 1).getTime());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        long endDate = cal.getTimeInMillis();

        // Queried over all 42 days, so cells of adjacent months show their events too.
        result = queryEvents(startDate, endDate);
        return dayValueInCells;
    }

}
