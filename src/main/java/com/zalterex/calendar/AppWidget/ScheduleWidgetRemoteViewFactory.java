/*
 * Supplies the rows of the schedule widget's list. On each data refresh it reads the color
 * preferences and queries the system calendar's Instances table one day at a time for 15 days,
 * then turns each kept instance into a row view. onDataSetChanged must run before getCount or
 * getViewAt return rows, because it fills the events list those methods read. queryPerMonth both
 * fills that shared field and returns it. A row shows a date header only when its day differs from
 * the previous row's, a time range unless the event is all-day, a color dot, and a fill-in click
 * intent whose extras complete the provider's template.
 */
package com.zalterex.calendar.AppWidget;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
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
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleWidgetRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Marks the start of the query window and is reset to now on each refresh. Its time also goes
     * into the "No Events" click extra.
     */
    public Calendar cal = Calendar.getInstance();
    boolean darkTheme;
    SharedPreferences prefs;
    /**
     * These color ints come from preferences. getViewAt overwrites eventColor with any event's own
     * nonzero color.
     */
    int eventColor, holidayColor;
    Context context;
    Intent intent;
    /**
     * Holds the EventDetail items shared by queryPerMonth, getCount and getViewAt. It stays null
     * until the first refresh.
     */
    List events;
    String tag = "ScheduleWidgetRemoteViewFactory";

    public ScheduleWidgetRemoteViewFactory(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        // ScheduleWidgetProvider sets this flag on the adapter intent; it is false when the extra
        // is absent.
        darkTheme = intent.getBooleanExtra("isDarkTheme", false);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        cal = Calendar.getInstance();
        // Clears the widget host's calling identity, so the calendar query below runs as this app,
        // which holds the READ_CALENDAR permission that queryPerMonth checks.
        Binder.clearCallingIdentity();
        events = new ArrayList<>();
        // ScheduleWidgetRemoteViewService passes the application context, so this cast holds for
        // factories it creates.
        prefs = PreferenceManager.getDefaultSharedPreferences(((Application) context).getBaseContext());
        // Colors are stored as decimal strings of the color int. The defaults are #008080 and
        // #A0522D written in decimal; for example, 0x008080 is stored as "32896".
        String eventColorPrefVal = prefs.getString("eventColor", String.valueOf(Integer.decode("#008080")));
        eventColor = Integer.parseInt(eventColorPrefVal);
        String holidayColorPrefVal = prefs.getString("holidayColor", String.valueOf(Integer.decode("#A0522D")));
        holidayColor = Integer.parseInt(holidayColorPrefVal);
        setUpCalendarAdapter();

    }

    public void setUpCalendarAdapter() {
        events = new ArrayList<>();
        // queryPerMonth already assigns the field, so this assignment stores the same list it
        // returns.
        events = queryPerMonth(cal.getTimeInMillis());

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // Returns zero before the first refresh, while events is still null.
        return events != null ? events.size() : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // position will always range from 0 to getCount() - 1.
        // Construct a RemoteViews item based on the app widget item XML file,
        // and set the text based on the position.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_schedule_widget);
        EventDetail dayEvent = (EventDetail) events.get(position);

        // cal1 first supplies today's date parts. It is then moved to this row's date for the
        // comparisons and the header text.
        Calendar cal1 = CalendarUtils.getCalendar();
        int todayDate = cal1.get(Calendar.DATE);
        int currentYear = cal1.get(Calendar.YEAR);
        int currentMonth = cal1.get(Calendar.MONTH);
        cal1.setTimeInMillis(dayEvent.getDate().getTime());
        int date = cal1.get(Calendar.DATE);
        int month = cal1.get(Calendar.MONTH);
        int year = cal1.get(Calendar.YEAR);

        if (position == 0) { //show "No Events" if there no events on first day of schedule
            // The window starts today. If the first row is from today, the widget header already
            // shows that date, so the banner and the row date are hidden. Otherwise today had no
            // events, so the banner and the first row's date are shown.
            if (todayDate == date && currentMonth == month && currentYear == year) {
                rv.setViewVisibility(R.id.widgetScheduleNoEvent, View.GONE);
                rv.setViewVisibility(R.id.widgetScheduleDate, View.GONE);
            } else {
                rv.setViewVisibility(R.id.widgetScheduleNoEvent, View.VISIBLE);
                Date eventDate = ((EventDetail) events.get(0)).getDate();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(eventDate.getTime());
                rv.setViewVisibility(R.id.widgetScheduleDate, View.VISIBLE);
                rv.setTextViewText(R.id.widgetScheduleDate, cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal.get(Calendar.DAY_OF_MONTH));
                Intent fillInIntent = new Intent();
                Bundle extras = new Bundle();
                // Tapping the banner sends the window start time, which is when onDataSetChanged
                // last ran.
                extras.putLong(ScheduleWidgetProvider.SCHEDULE_WIDGET_NO_EVENT_CLICK, this.cal.getTimeInMillis());
                fillInIntent.putExtras(extras);
                rv.setOnClickFillInIntent(R.id.widgetScheduleNoEvent, fillInIntent);
            }
        } else {
            rv.setViewVisibility(R.id.widgetScheduleNoEvent, View.GONE);
        }

        if (position > 0) {  //show event date if its different date from last day and its not first event
            Date eventDate = ((EventDetail) events.get(position - 1)).getDate(); //getting last day date
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(eventDate.getTime());
            int dateFromLastItem = cal.get(Calendar.DATE);
            int monthFromLastItem = cal.get(Calendar.MONTH);
            int yearFromLastItem = cal.get(Calendar.YEAR);
            // For example, rows dated the 3rd, 3rd and 4th get a header on the third row only,
            // apart from any header set by the position-0 rule.
            if (date == dateFromLastItem && month == monthFromLastItem && year == yearFromLastItem) {
                rv.setViewVisibility(R.id.widgetScheduleDate, View.GONE);
            } else {
                rv.setViewVisibility(R.id.widgetScheduleDate, View.VISIBLE);
                // The header text uses cal1, this row's date, giving for example "Tue, Mar 5". The
                // local cal holds the previous row's date.
                rv.setTextViewText(R.id.widgetScheduleDate, cal1.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) + ", " + cal1.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + cal1.get(Calendar.DAY_OF_MONTH));
            }
        }

        if (dayEvent.isAllDay()) {
            rv.setViewVisibility(R.id.widgetScheduleEventTime, View.GONE);
        } else {
            // Times are formatted in the default locale, for example "02:30 PM-03:00 PM".
            DateFormat dateFormat = new SimpleDateFormat("hh:mm a");
            rv.setViewVisibility(R.id.widgetScheduleEventTime, View.VISIBLE);
            rv.setTextViewText(R.id.widgetScheduleEventTime, dateFormat.format(dayEvent.getStartTime()) + "-" + dateFormat.format(dayEvent.getEndTime()));
        }

        String hexColor = null;
        int scheduleColorFromIndex = dayEvent.getColor();
        // A nonzero event color takes priority. The mask keeps only the RGB bits, so 0xFF008080
        // formats as "#008080".
        if (scheduleColorFromIndex != 0) {
            eventColor = scheduleColorFromIndex;
            hexColor = String.format("#%06X", (0xFFFFFF & eventColor));
        } else {
            // Otherwise the color comes from the SelCalendars JSON array: the event's calendar id
            // is matched against each entry's AccntId. An empty or malformed string throws
            // JSONException, which is caught and logged.
            SharedPreferences accountPrefs = context.getSharedPreferences(context.getString(R.string.app_name),
                    Context.MODE_PRIVATE);
            String selCalendarsJson = accountPrefs.getString("SelCalendars", "");
            JSONArray selCalendars = null;
            try {
                selCalendars = new JSONArray(selCalendarsJson);
                for (int i = 0; i < selCalendars.length(); i++) {
                    JSONObject account = selCalendars.getJSONObject(i);
                    if (dayEvent.getCalendarId() == account.getInt("AccntId")) {
                        hexColor = String.format("#%06X", (0xFFFFFF & account.getInt("AccntColor")));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        rv.setInt(R.id.imgScheduleEvent, "setColorFilter", Color.parseColor(hexColor));
        rv.setTextViewText(R.id.widgetScheduleEvent, dayEvent.getTitle());

        // Set the click fill-in intent carrying the event's date and id.
        final Intent fillInIntent = new Intent();
        final Bundle extras = new Bundle();
        // The extra is "millis/eventId", for example "86400000/42".
        extras.putString(ScheduleWidgetProvider.SCHEDULE_WIDGET_CLICK, dayEvent.getDate().getTime() + "/" + dayEvent.getEventId());
        fillInIntent.putExtras(extras);
        // The whole row is the click target. Its extras merge into the provider's MainActivity
        // template.
        rv.setOnClickFillInIntent(R.id.llWidgetScheduleEventItem, fillInIntent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the item id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returns an empty list without READ_CALENDAR permission. Otherwise it queries Instances one
     * day at a time for 15 days from startMillis and collects rows into the events field, which it also
     * returns.
     */
    private List<EventDetail> queryPerMonth(long startMillis) {

        // The shared field is replaced before the permission check, so a denied permission also
        // clears any previous rows.
        events = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return events;
        }
        // This string is placed as it is inside the CALENDAR_ID IN ( ... ) selection.
        String accountIds = CalendarUtils.getSelectedAccountIds(context);

        // Makes fifteen one-day queries, the first covering today.
        int days = 15;
        int count = 0;

        final Calendar startDate = CalendarUtils.getCalendar();
        startDate.setTimeInMillis(startMillis);

        do {
            final Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            long stDate;
            // stDate is captured before the time is cleared. On the first pass it holds the
            // current time, and on later passes it holds midnight. It becomes each row's date and
            // supplies the day used in dateCompare.
            stDate = startDate.getTimeInMillis();
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);
            // The Instances URI needs a begin and an end appended. Here they run from midnight to
            // one millisecond before the next midnight, so any instance overlapping that day is
            // returned.
            ContentUris.appendId(builder, startDate.getTimeInMillis());
            ContentUris.appendId(builder, startDate.getTimeInMillis() + DateUtils.DAY_IN_MILLIS - 1);
            ContentResolver cr = context.getContentResolver();
            // The cursor reads below use these column indexes, so the projection order must not
            // change. Rows are sorted by start day, then by start minute.
            final Cursor cursor = cr.query(builder.build(), new String[]{CalendarContract.Instances.TITLE,
                            CalendarContract.Instances.BEGIN, CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.RRULE,
                            CalendarContract.Instances.END, CalendarContract.Instances.DTEND,
                            CalendarContract.Instances.DURATION, CalendarContract.Instances.DTSTART,
                            CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,
                            CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.CALENDAR_ID},
                    CalendarContract.Instances.CALENDAR_ID + " IN ( " + accountIds + " )",
                    null, CalendarContract.Instances.START_DAY + " ASC, " + CalendarContract.Instances.START_MINUTE + " ASC");
            List<EventDetail> eventList = new ArrayList<>();
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        String title = cursor.getString(0);
                        long eventBegin = cursor.getLong(1);
                        int color = cursor.getInt(2);
                        String rrule = cursor.getString(3);
                        Date end = new Date(cursor.getLong(4));
                        Date date = new Date(cursor.getLong(5));
                        long duration = cursor.getLong(6);
                        Date start = new Date(cursor.getLong(7));
                        long eventId = cursor.getLong(8);
                        int accessLevel = cursor.getInt(9);
                        int tempAllDay = cursor.getInt(10);
                        boolean isAllDay = tempAllDay > 0;
                        int calendarId = cursor.getInt(11);
                        // All-day begin times pass through CalendarUtils.toLocalTimeZone, while
                        // timed begin times are used as they are.
                        Date StartTime = isAllDay ? new Date(CalendarUtils.toLocalTimeZone(eventBegin)) : new Date(eventBegin);

                        DateFormat formatter = new SimpleDateFormat("dd");
                        // Only day-of-month numbers are compared. An instance counts as starting
                        // on the query day when its start day number equals that day's number.
                        int startDayIndex = Integer.parseInt(formatter.format(StartTime));
                        int endDayIndex = Integer.parseInt(formatter.format(end));
                        int dateCompare = Integer.parseInt(formatter.format(stDate));
                        // Counts whole days from start to end, truncated. For example, 10:00 on
                        // one day to 09:00 two days later is 47 hours, which gives 1.
                        int totalCol = (int) TimeUnit.MILLISECONDS.toDays(end.getTime() - StartTime.getTime());
                        if (dateCompare == startDayIndex) {
                            // A timed instance from a calendar that isn't read-only, spanning at
                            // least one day, gets a suffix on its first day: totalCol 1 becomes 2,
                            // giving "(Day 1/2)".
                            if (totalCol >= 1 && accessLevel != CalendarContract.Calendars.CAL_ACCESS_READ && !isAllDay) {
                                totalCol = totalCol + 1;
                                title = title + " (Day 1/" + totalCol + ")";
                            }
                            eventList.add(new EventDetail(eventId, title, StartTime, end, isAllDay, color, accessLevel, new Date(stDate)));
                            // This copy is the one stored in events, because it carries the
                            // calendar id that getViewAt's color lookup needs.
                            EventDetail event = new EventDetail(eventId, title, StartTime, end, isAllDay, color, accessLevel, new Date(stDate));
                            event.setCalendarId(calendarId);
                            // With an UNTIL, the instance is kept only if it starts on or before
                            // the UNTIL date. The parser reads only the leading yyyyMMdd, and any
                            // failure, including a missing value, drops the instance.
                            if (rrule != null && rrule.contains("UNTIL")) {
                                // Splits the RRULE into key/value pairs; for example,
                                // "FREQ=DAILY;UNTIL=..." maps UNTIL to its value.
                                String[] multipleReoccurringRules = rrule.split(";");
                                HashMap<String, String> untilRule = new HashMap<>();
                                for (int i = 0; i < multipleReoccurringRules.length; i++) {
                                    String rule = multipleReoccurringRules[i];
                                    if (rule.split("=").length > 1)
                                        untilRule.put(rule.split("=")[0], rule.split("=")[1]);
                                }
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); // your custom format
                                try {
                                    if (!CalendarUtils.setToStartOfDay(StartTime).after(sdf.parse(untilRule.get("UNTIL")))) {
                                        events.add(event);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Without an UNTIL, the instance is always kept.
                                events.add(event);
                            }
                        } else {
                            // The instance started on an earlier day. It is repeated only if it
                            // spans at least one full day (more than one for all-day events) and
                            // its access level isn't 200. Its day counts from its start day.
                            if ((accessLevel != CalendarContract.Calendars.CAL_ACCESS_READ && (totalCol > 1 || (totalCol == 1 && !isAllDay)))) {
                                if (totalCol >= 1 && accessLevel != CalendarContract.Calendars.CAL_ACCESS_READ) {
                                    // The day number counts from midnight of the start day. For
                                    // example, an instance from 10:00 on day one to 09:00 on day
                                    // four has totalCol 2, which becomes 3. On day three, currCol
                                    // is 2 + 1, so the title reads "(Day 3/3)". Rounding absorbs
                                    // days of 23 or 25 hours.
                                    int currCol = Math.round((startDate.getTimeInMillis() - CalendarUtils.setToStartOfDay(StartTime).getTime()) / 86400000f) + 1;
                                    totalCol = totalCol + 1;
                                    title = title + " (Day " + currCol + "/" + totalCol + ")";
                                }
                                eventList.add(new EventDetail(eventId, title, StartTime, end, isAllDay, color, accessLevel, new Date(stDate)));
                                EventDetail event = new EventDetail(eventId, title, StartTime, end, isAllDay, color, accessLevel, new Date(stDate));
                                event.setCalendarId(calendarId);
                                // Applies the same UNTIL filter as for instances that start on the
                                // query day.
                                if (rrule != null && rrule.contains("UNTIL")) {
                                    String[] multipleReoccurringRules = rrule.split(";");
                                    HashMap<String, String> untilRule = new HashMap<>();
                                    for (int i = 0; i < multipleReoccurringRules.length; i++) {
                                        String rule = multipleReoccurringRules[i];
                                        if (rule.split("=").length > 1)
                                            untilRule.put(rule.split("=")[0], rule.split("=")[1]);
                                    }
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd"); // your custom format
                                    try {
                                        if (!CalendarUtils.setToStartOfDay(StartTime).after(sdf.parse(untilRule.get("UNTIL")))) {
                                            events.add(event);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    events.add(event);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            // Each day's cursor is closed before the next day's query, so at most one cursor is
            // open at a time.
            cursor.close();
            // Advances to the next day. Because the set() calls above cleared the time, each later
            // pass starts at midnight.
            startDate.add(Calendar.DATE, 1);
            count = count + 1;
        } while (count < days);

        return events;
    }
}
