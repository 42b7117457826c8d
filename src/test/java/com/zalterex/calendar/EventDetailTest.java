/*
 * Robolectric tests of the event detail screen. Each inserts events with AppTestSupport and opens
 * MainActivity with the ScheduleEventClick extra that a schedule widget tap carries. One group
 * reads the title, time, calendar, repeat and reminder lines the detail shows. The other deletes
 * from the detail and checks which begin times are left in May 2027. For a repeating event, the
 * delete button opens EventDeleteOptionDialogFragment, whose three radio options remove one
 * instance, the whole series, or this instance and the following ones.
 */
package com.zalterex.calendar;

import static com.zalterex.calendar.AppTestSupport.idle;
import static com.zalterex.calendar.AppTestSupport.instanceBegins;
import static com.zalterex.calendar.AppTestSupport.insertEvent;
import static com.zalterex.calendar.AppTestSupport.shownFragment;
import static com.zalterex.calendar.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * The event detail screen, opened as a schedule widget tap opens it, and deleting from it.
 * Fixed days of May 2027; the weekly series below repeats on Tuesdays at 10:00.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventDetailTest {
    /**
     * No BYDAY, so the series repeats on its start's weekday. Started on Tuesday 4 May 2027, it
     * has instances on the 4th, 11th, 18th and 25th.
     */
    private static final String WEEKLY = "FREQ=WEEKLY;WKST=SU";

    @Before
    public void setUp() {
        AppTestSupport.setUpHost();
    }

    private static long local(int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear leaves only the fields set below, so times are exact to the millisecond.
        cal.clear();
        cal.set(2027, Calendar.MAY, day, hour, 0);
        return cal.getTimeInMillis();
    }

    /** The app started by a tap on the event in the schedule widget: "<day millis>/<event id>". */
    private static MainActivity openDetail(int day, long eventId) {
        // The extra is the instance day's local midnight and the event id joined by a slash. The
        // detail must be the shown fragment right after start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ScheduleEventClick", local(day, 0) + "/" + eventId);
        MainActivity activity = startApp(intent);
        assertTrue(shownFragment(activity) instanceof EventDetailFragment);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) shownFragment(activity).getView().findViewById(id)).getText().toString();
    }

    /** The repeat line of the detail of a 10:00 event on Tuesday May 11 with this rule; null when hidden. */
    private static String repeatLine(String rrule) {
        // Each call inserts a new event and starts a new activity on it, so the calls in one test
        // don't share a screen.
        long id = insertEvent("Repeating", local(11, 10), local(11, 11), false, rrule);
        View view = shownFragment(openDetail(11, id)).getView().findViewById(R.id.eventRepeatDetail);
        // With a null rule the repeat line is not visible, and the helper returns null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Begin times of all instances in May 2027. */
    private static List<Long> instancesInMay() {
        // From 1 May 00:00 to 31 May 23:00, which takes in a 10:00 instance on any day of May.
        return instanceBegins(local(1, 0), local(31, 23));
    }

    /** The detail's delete button, then in the dialog for repeating events the given option and its delete button. */
    private static void deleteWithOption(MainActivity activity, int optionId) {
        shownFragment(activity).getView().findViewById(R.id.eventDelete).performClick();
        idle();
        // The option dialog is found by its class name, used as its tag in the activity's fragment
        // manager.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EventDeleteOptionDialogFragment.class.getName());
        // The radio option must be clicked before ok, which carries out the delete.
        dialog.getView().findViewById(optionId).performClick();
        dialog.getView().findViewById(R.id.ok).performClick();
        idle();
    }

    @Test
    public void detailShowsTitleTimeCalendarRepeatAndReminder() {
        // Weekly on Tuesdays and Thursdays from Tuesday 4 May, so Thursday the 13th is an
        // instance.
        long id = insertEvent("Team sync", local(4, 10), local(4, 11), false, "FREQ=WEEKLY;INTERVAL=1;BYDAY=TU,TH");
        ContentValues reminder = new ContentValues();
        reminder.put(Reminders.EVENT_ID, id);
        reminder.put(Reminders.MINUTES, 30);
        reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        // A 30-minute alert reminder for the event, inserted directly into the Reminders table.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Reminders.CONTENT_URI, reminder);

        MainActivity activity = openDetail(13, id);

        assertEquals("Team sync", text(activity, R.id.eventTitle));
        String time = text(activity, R.id.eventTime);
        // Only the weekday, the month and the day number are checked, not the full date format.
        assertTrue(time, time.startsWith("Thursday, May") && time.contains("13"));
        assertTrue(time, time.endsWith("10:00 AM - 11:00 AM"));
        assertEquals("Phone", text(activity, R.id.eventCalendarName));
        String repeat = text(activity, R.id.eventRepeatDetail);
        assertTrue(repeat, repeat.contains("on Tuesday") && repeat.contains("Thursday"));
        assertEquals("30 minutes before", text(activity, R.id.eventReminder));
    }

    @Test
    public void repeatLineSpellsOutTheRule() {
        // the rule the custom recurrence screen writes for "monthly on the second Tuesday"
        String monthly = repeatLine("FREQ=MONTHLY;INTERVAL=1;BYDAY=2TU");
        assertTrue(monthly, monthly.contains("second Tuesday"));
        // the repeat list's preset rules show its labels
        assertEquals("Yearly", repeatLine("FREQ=YEARLY;WKST=SU"));
        String everyOtherWeek = repeatLine("FREQ=WEEKLY;INTERVAL=2;BYDAY=TU;COUNT=5");
        assertTrue(everyOtherWeek, everyOtherWeek.contains("every 2 weeks") && everyOtherWeek.contains("for 5 times"));
        // A date-only UNTIL; the line shows it as month/day/year.
        String until = repeatLine("FREQ=DAILY;INTERVAL=1;UNTIL=20270531");
        assertTrue(until, until.contains("Until 05/31/2027"));
        assertNull(repeatLine(null));
    }

    @Test
    public void deletingOneOffEventRemovesIt() {
        long id = insertEvent("Dentist", local(11, 10), local(11, 11), false, null);
        MainActivity activity = openDetail(11, id);

        shownFragment(activity).getView().findViewById(R.id.eventDelete).performClick();
        // A one-off event gets a plain confirm dialog rather than the option dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of(), instancesInMay());
    }

    @Test
    public void deletingThisEventRemovesOnlyThatInstance() {
        long id = insertEvent("Gym", local(4, 10), local(4, 11), false, WEEKLY);

        // Deleting on the 18th with option 1 leaves the 4th, 11th and 25th.
        deleteWithOption(openDetail(18, id), R.id.rdbDeleteOption1);

        assertEquals(List.of(local(4, 10), local(11, 10), local(25, 10)), instancesInMay());
    }

    @Test
    public void deletingAllEventsRemovesTheSeries() {
        long id = insertEvent("Gym", local(4, 10), local(4, 11), false, WEEKLY);

        deleteWithOption(openDetail(18, id), R.id.rdbDeleteOption2);

        assertEquals(List.of(), instancesInMay());
    }

    @Test
    public void deleteOptionChosenAfterTheScreenTurnsReachesTheNewScreen() {
        long id = insertEvent("Gym", local(4, 10), local(4, 11), false, WEEKLY);
        // Built through a controller so the activity can be recreated later. setup runs it up to
        // the resumed state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .putExtra("ScheduleEventClick", local(18, 0) + "/" + id)).setup();
        idle();
        shownFragment(controller.get()).getView().findViewById(R.id.eventDelete).performClick();
        idle();
        // turning the screen makes the activity, the detail and the option dialog anew
        controller.recreate();
        idle();

        // The dialog is looked up in the new activity's fragment manager, because recreate
        // destroyed the old one.
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(EventDeleteOptionDialogFragment.class.getName());
        dialog.getView().findViewById(R.id.rdbDeleteOption2).performClick();
        dialog.getView().findViewById(R.id.ok).performClick();
        idle();
        assertEquals(List.of(), instancesInMay());
    }

    @Test
    public void deletingThisAndFollowingKeepsEarlierInstances() {
        long id = insertEvent("Gym", local(4, 10), local(4, 11), false, WEEKLY);

        deleteWithOption(openDetail(18, id), R.id.rdbDeleteOption3);
        // Option 3 on the 18th ends the series before that day, keeping the 4th and the 11th.
        assertEquals(List.of(local(4, 10), local(11, 10)), instancesInMay());

        // the series now has an UNTIL, which is moved earlier
        deleteWithOption(openDetail(11, id), R.id.rdbDeleteOption3);
        assertEquals(List.of(local(4, 10)), instancesInMay());

        // on the series' first instance the whole event goes
        deleteWithOption(openDetail(4, id), R.id.rdbDeleteOption3);
        assertEquals(List.of(), instancesInMay());
    }
}
