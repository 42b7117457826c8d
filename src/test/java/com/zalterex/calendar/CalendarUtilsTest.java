/*
 * Checks three helpers of CalendarUtils against the app's own preference file, the JVM default
 * time zone and Robolectric's shadow AlarmManager. selectedIdsOf stores a selection array and
 * reads it back as the id string. The time-zone test switches the default zone and restores it in
 * finally, so later tests run in the machine's zone.
 */
package com.zalterex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.zalterex.calendar.AppWidget.MonthWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

/** The rules of CalendarUtils that every view and widget rests on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String selectedIdsOf(String stored) {
        // commit writes at once, so the read on the next line sees the new string.
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString(CalendarUtils.SELECTED_CALENDARS, stored).commit();
        return CalendarUtils.getSelectedAccountIds(context);
    }

    private static String entry(int id, boolean selected) {
        // Builds an entry with the keys getCalendarAccountList reads (AccntId, AccntColor,
        // Selected) plus AccountType.
        return "{\"AccntId\":" + id + ",\"AccntColor\":0,\"Selected\":" + selected + ",\"AccountType\":\"LOCAL\"}";
    }

    @Test
    public void selectedAccountIdsListOnlySelectedEntries() {
        // With nothing stored yet, an empty string comes back.
        assertEquals("", CalendarUtils.getSelectedAccountIds(context));
        // The selected ids are joined with ", " in stored order, and unselected entries are
        // dropped wherever they stand.
        assertEquals("3, 7", selectedIdsOf("[" + entry(1, false) + "," + entry(3, true) + "," + entry(7, true) + "]"));
        assertEquals("3, 7", selectedIdsOf("[" + entry(3, true) + "," + entry(5, false) + "," + entry(7, true) + "]"));
        assertEquals("", selectedIdsOf("[" + entry(3, false) + "]"));
    }

    /** All-day events are stored at UTC midnight; the views show them on that local date. */
    @Test
    public void timeZoneConversionKeepsTheWallClockDate() {
        TimeZone machine = TimeZone.getDefault();
        try {
            // Local midnight equals UTC midnight minus the zone's offset, so Kolkata's falls
            // before UTC midnight, Los Angeles's after it, and the machine's zone covers wherever
            // the tests run.
            for (String zone : new String[]{"Asia/Kolkata", "America/Los_Angeles", machine.getID()}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // clear() zeroes the time fields and milliseconds, so set(year, month, day) lands
                // exactly on midnight.
                utc.clear();
                utc.set(2026, Calendar.JULY, 10);
                Calendar local = Calendar.getInstance();
                local.clear();
                local.set(2026, Calendar.JULY, 10);

                assertEquals(zone, local.getTimeInMillis(), CalendarUtils.toLocalTimeZone(utc.getTimeInMillis()));
                assertEquals(zone, utc.getTimeInMillis(), CalendarUtils.toUtcTimeZone(local.getTimeInMillis()));
            }
        } finally {
            // Restored even when an assertion fails, because the default zone is shared by every
            // later test.
            TimeZone.setDefault(machine);
        }
    }

    /**
     * The expected trigger time: the next day from CalendarUtils.getCalendar, plus one second.
     */
    private static long nextMidnightPlusOneSecond() {
        Calendar cal = CalendarUtils.getCalendar();
        cal.add(Calendar.DATE, 1);
        return cal.getTimeInMillis() + 1000;
    }

    @Test
    public void scheduleNextUpdateKeepsOneAlarmJustAfterNextMidnight() {
        // The time is computed before and after the calls, so a midnight that passes during the
        // test still matches one of the two.
        long before = nextMidnightPlusOneSecond();
        CalendarUtils.scheduleNextUpdate(context, MonthWidgetProvider.class);
        CalendarUtils.scheduleNextUpdate(context, MonthWidgetProvider.class);
        long after = nextMidnightPlusOneSecond();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Calling twice must leave a single scheduled alarm, not two.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC_WAKEUP fires on wall-clock time and wakes the device for the update.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() == before || alarm.getTriggerAtMs() == after);
    }
}
