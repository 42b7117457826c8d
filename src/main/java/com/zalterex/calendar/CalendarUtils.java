/*
 * Shared helpers for the calendar app: keys for shared preferences, broadcast actions,
 * local-midnight calendars, time zone shifts, and a daily alarm. getSelectedAccountIds reads the
 * JSON array that CalendarAccountListFragment.saveSelectedCalendars writes under
 * SELECTED_CALENDARS. updateWidgets sends the month and schedule widget providers
 * ACTION_EVENT_UPDATE. scheduleNextUpdate sends ACTION_SCHEDULED_UPDATE to a given receiver
 * shortly after each local midnight.
 */
package com.zalterex.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.zalterex.calendar.AppWidget.MonthWidgetProvider;
import com.zalterex.calendar.AppWidget.ScheduleWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarUtils {

    public static final String ACTION_SCHEDULED_UPDATE = "com.zalterex.calendar.SCHEDULED_UPDATE";
    public static final String ACTION_SETTING_CHANGE = "com.zalterex.calendar.SETTING_CHANGE";
    public static final String ACTION_EVENT_UPDATE = "com.zalterex.calendar.EVENT_UPDATE";
    public final static String TIMEZONE_UTC = "UTC";

    public final static String NO_ACCOUNT_SELECTION = "NoAccountSelected";
    public final static String NO_GOOGLE_ACCOUNT = "NoGoogleAccount";
    public final static String IS_FIRST_LAUNCH_TO_CALENDAR_SELECTION = "IsFirstLaunchCalendarSelection";
    public final static String NO_GOOGLE_ACCOUNT_ADDEVT = "NoGoogleAccountFoundForSave";
    public final static String DONT_SHOW_MSG_NO_ACCOUNT_SELECTION = "DontShowMsgNoAccountSelection";
    public final static String DONT_SHOW_MSG_NO_GOOGLE_ACCOUNT = "DontShowMsgNoGoogleAccount";
    /**
     * Key for the JSON array of objects with AccntId, AccntColor, Selected and AccountType.
     */
    public final static String SELECTED_CALENDARS = "SelCalendars";

    /**
     * Returns today at 00:00:00.000 in the default time zone, with the default locale's week
     * rules.
     */
    public static Calendar getCalendar()
    {
        Calendar midnight = Calendar.getInstance(Locale.getDefault());
        midnight.set(Calendar.HOUR_OF_DAY,0);
        midnight.set(Calendar.MINUTE,0);
        midnight.set(Calendar.SECOND,0);
        midnight.set(Calendar.MILLISECOND,0);
        return midnight;
    }

    /**
     * Returns the ids of the selected calendars as a comma-and-space separated string, or "" if
     * none are selected or nothing is stored. For example,
     * [{AccntId:3,Selected:false},{AccntId:7,Selected:true},{AccntId:12,Selected:true}] gives "7,
     * 12".
     */
    public static String getSelectedAccountIds(Context context)
    {
        SharedPreferences prefs= context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        String result = prefs.getString(CalendarUtils.SELECTED_CALENDARS, "[]");
        String accountIds = "";

        try{
            JSONArray jsonArray = new JSONArray(result);
            accountIds = "";
            //get all the selected calendar ids
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject object = jsonArray.getJSONObject(i);
                int calendarId = object.getInt("AccntId");
                boolean isSelected = object.getBoolean("Selected");
                if(isSelected)
                {
                    // The separator is added only once accountIds is non-empty, so skipping an
                    // unselected first entry never leaves a leading ", ".
                    if(i== 0)
                        accountIds = accountIds + "" + String.valueOf(calendarId) + "";
                    else
                    {
                        if(accountIds.equalsIgnoreCase(""))
                            accountIds = accountIds + "" + String.valueOf(calendarId) + "";
                        else
                            accountIds = accountIds + ", " + String.valueOf(calendarId) + "";
                    }
                }
            }
        }catch (JSONException ex)
        {
            // If an entry lacks a key or has the wrong type, the ids gathered before it are still
            // returned.
            ex.printStackTrace();
        }
        return accountIds;
    }

    public static void updateWidgets(Context context)
    {
        // Both broadcasts are explicit, naming each provider class, with the same
        // ACTION_EVENT_UPDATE action.
        Intent evtIntent = new Intent(context, MonthWidgetProvider.class);
        evtIntent.setAction(ACTION_EVENT_UPDATE);
        context.sendBroadcast(evtIntent);

        Intent sIntent = new Intent(context, ScheduleWidgetProvider.class);
        sIntent.setAction(ACTION_EVENT_UPDATE);
        context.sendBroadcast(sIntent);
    }

    /**
     * Keeps the local wall-clock reading and reinterprets it as UTC. In a UTC+2 zone, the instant
     * shown locally as 14:30 becomes the instant of 14:30 UTC, which is 2 hours later.
     */
    public static long toUtcTimeZone(long millis)
    {
        return convertTimeZone(TimeZone.getDefault(), TimeZone.getTimeZone(TIMEZONE_UTC), millis);
    }

    public static long toLocalTimeZone(long millis)
    {
        return convertTimeZone(TimeZone.getTimeZone(TIMEZONE_UTC), TimeZone.getDefault(), millis);
    }

    /**
     * Copies year, month, day, hour, minute and second from fromZone into toZone. Milliseconds
     * stay 0 from getCalendar, so any sub-second part is dropped.
     */
    private static long convertTimeZone(TimeZone fromZone, TimeZone toZone, long millis) {
        Calendar fromCalendar = getCalendar();
        fromCalendar.setTimeZone(fromZone);
        fromCalendar.setTimeInMillis(millis);

        Calendar toCalendar = getCalendar();
        toCalendar.setTimeZone(toZone);
        toCalendar.set(fromCalendar.get(Calendar.YEAR),
                fromCalendar.get(Calendar.MONTH),
                fromCalendar.get(Calendar.DATE),
                fromCalendar.get(Calendar.HOUR_OF_DAY),
                fromCalendar.get(Calendar.MINUTE),
                fromCalendar.get(Calendar.SECOND));
        return toCalendar.getTimeInMillis();
    }

    public static void scheduleNextUpdate(Context context, Class broadcastReceiver)
    {
        AlarmManager alarmMgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, broadcastReceiver);
        intent.setAction(ACTION_SCHEDULED_UPDATE);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for a given
        // receiver class, so each new call replaces that receiver's pending alarm instead of
        // adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set the alarm to go off one second after the next midnight
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 1);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        // The fields above set today's 00:00:01, which has already passed, so adding one day moves
        // the alarm to tomorrow.
        calendar.add(java.util.Calendar.DAY_OF_YEAR, 1);

        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * Returns how many days the given day lies after the locale's first day of the week, in the
     * range 0 to 6. With Monday first (2), a Sunday (1) gives -1, which wraps to 6.
     */
    public static int monthFirstDayOffset(long time) {
        Calendar tmp = getCalendar();
        tmp.setTimeInMillis(time);
        int offset = (tmp.get(Calendar.DAY_OF_WEEK) - tmp.getFirstDayOfWeek());
        return offset < 0 ? offset + 7 : offset;
    }

    public static int modifyBrightness(int color, float amount) {
        float[] hsv = new float[3];
        // Alpha is not carried into the HSV array, and HSVToColor(float[]) returns an opaque
        // colour, so any input alpha is lost.
        Color.colorToHSV(color, hsv);
        hsv[2] *= amount; // 1.1 is 10% brighter 0.9 is 10% darker than the original color
        return Color.HSVToColor(hsv); // return altered color as integer
    }

    /**
     * Formats the date's UTC wall-clock time and parses that text back in the default zone, which
     * shifts the instant by the zone offset and drops milliseconds.
     */
    public static Date localToUTC(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Date(simpleDateFormat.format(date));
    }

    /**
     * Midnight of the same date in the default time zone.
     */
    public static Date setToStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
