/*
 * Robolectric tests that drive the event form as a user would, then check what it stored by
 * querying the calendar provider's Instances URI. Each test starts the app through AppTestSupport
 * and reaches the form from the week screen or a detail screen. Dates and times go in through the
 * form's own callbacks, and a tap on save writes the event. The helpers depend on one ordering
 * rule: shown() idles the main looper, so pending fragment transactions and dialogs have finished
 * before any view is read. The tests cover a timed event, all-day storage, choices made after an
 * activity recreate, and editing a single instance of a weekly series.
 */
package com.zalterex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;


@RunWith(RobolectricTestRunner.class)
public class EventEditFragmentTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It is used only as the width of the query
     * windows, so a 23- or 25-hour daylight-saving day still falls inside them.
     */
    private static final long DAY = 86400000L;
    /**
     * This is reassigned in the recreate test, because controller.get() returns a new activity
     * after each recreate.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.setUpHost();
        activity = AppTestSupport.startApp(null);
    }

    private Fragment shown() {
        // Without this idle, a fragment that was just replaced or added would not yet be in the
        // container, and the lookup would return the previous one.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The week screen's add button opens the form for today. */
    private EventEditFragment openFormFromWeekView() {
        // Drawer entry 3 opens the week pager, whose add button is clicked below.
        activity.openDrawerEntry(3);
        // Called only to idle, so that the week screen's views exist before findViewById.
        shown();
        activity.findViewById(R.id.addEvent).performClick();
        return (EventEditFragment) shown();
    }

    /**
     * clear() zeroes the seconds and milliseconds, so the result equals the times the form stores.
     * The month is the zero-based Calendar constant and the default time zone applies: local(2030,
     * MARCH, 12, 10, 0) is 10:00 local time on 12 March 2030.
     */
    private static long local(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTimeInMillis();
    }

    /** "title|begin|end" of each instance in the window, by begin. */
    private List<String> instances(long begin, long end) {
        // The Instances URI takes the window as two path segments, begin then end, appended in
        // that order. The provider returns one row per occurrence inside the window, so a
        // recurring event gives several rows.
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        Cursor cursor = activity.getContentResolver().query(builder.build(),
                new String[]{Instances.TITLE, Instances.BEGIN, Instances.END}, null, null, Instances.BEGIN);
        List<String> rows = new ArrayList<>();
        // Joining each row into one string lets a whole ordered result be checked with a single
        // assertEquals against List.of.
        while (cursor.moveToNext())
            rows.add(cursor.getString(0) + "|" + cursor.getLong(1) + "|" + cursor.getLong(2));
        cursor.close();
        return rows;
    }

    /** The first instance from begin to a day later. */
    private Cursor instanceRow(long begin, String[] projection) {
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, begin + DAY);
        Cursor cursor = activity.getContentResolver().query(builder.build(), projection, null, null, Instances.BEGIN);
        // This fails the test if no instance lies in the window. On success the cursor is left on
        // the first row, and the caller reads it and must close it.
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    /**
     * The picker dialogs are skipped by calling the form's callbacks directly with the tags
     * "startDate", "startTime" and "endTime". The date is set before the times, and day is
     * expected to be a midnight.
     */
    private void fill(EventEditFragment form, String title, long day, int fromHour, int toHour) {
        ((EditText) form.getView().findViewById(R.id.edtEventTitle)).setText(title);
        form.onEventDateSet("startDate", day);
        form.onEventTimeSet("startTime", fromHour, 0);
        form.onEventTimeSet("endTime", toHour, 0);
    }

    private void save(EventEditFragment form) {
        // The idle lets save's work and the return from the form finish before the provider is
        // queried.
        form.getView().findViewById(R.id.txtSave).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timedEventShowsAsInstance() {
        EventEditFragment form = openFormFromWeekView();
        long day = local(2030, Calendar.MARCH, 12, 0, 0);
        fill(form, "Dentist", day, 10, 11);
        save(form);

        // The window [day, day + DAY) holds only the 10:00–11:00 instance on 12 March.
        assertEquals(List.of("Dentist|" + local(2030, Calendar.MARCH, 12, 10, 0) + "|" + local(2030, Calendar.MARCH, 12, 11, 0)),
                instances(day, day + DAY));
        // A successful save leaves the form, so something other than the form is shown.
        assertTrue(!(shown() instanceof EventEditFragment));
    }

    @Test
    public void timeAndColourChosenAfterTheScreenTurnsReachTheNewForm() {
        // A controller is built here instead of using setUp's activity, because only a controller
        // can call recreate().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Tapping the start time opens the time dialog. shown() then idles so that its dialog
        // fragment is added before the recreate.
        openFormFromWeekView().getView().findViewById(R.id.txtStartTime).performClick();
        shown();
        // turning the screen makes the activity, the form and the dialog anew
        controller.recreate();
        activity = controller.get();
        // The fragment manager restores the dialog fragment under its class-name tag, and the new
        // TimePickerDialog is taken from it.
        TimePickerDialog times = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TimeDialogForEventCreation.class.getName())).getDialog();
        times.updateTime(15, 30);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form's new instance must show the chosen time, in 12-hour form with a leading zero:
        // 15:30 reads "03:30 PM".
        assertEquals("03:30 PM", ((TextView) shown().getView().findViewById(R.id.txtStartTime)).getText().toString());

        shown().getView().findViewById(R.id.imgEventColor).performClick();
        shown();
        controller.recreate();
        activity = controller.get();
        DialogFragment colours = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EventColorDialogFragment.class.getName());
        ((ListView) colours.getView().findViewById(R.id.lstEvent)).performItemClick(null, 2, 2);
        colours.getView().findViewById(R.id.set).performClick();
        EventEditFragment form = (EventEditFragment) shown();
        ((EditText) form.getView().findViewById(R.id.edtEventTitle)).setText("Dentist");
        save(form);
        // The form from the week screen is for today, so the saved event is the first instance
        // within a day of CalendarUtils.getCalendar()'s time.
        Cursor cursor = instanceRow(CalendarUtils.getCalendar().getTimeInMillis(), new String[]{Instances.EVENT_COLOR});
        // Integer.decode accepts the hex prefix of the resource string, and the cast unboxes it
        // for comparison with getInt.
        assertEquals((int) Integer.decode(activity.getResources().getStringArray(R.array.eventColorValue)[2]), cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void allDayEventIsStoredWithUtcMidnights() {
        EventEditFragment form = openFormFromWeekView();
        // The times are set before all-day is ticked. The expected start is the UTC midnight of
        // the same date, whatever the local zone.
        fill(form, "Holiday", local(2030, Calendar.MARCH, 12, 0, 0), 10, 11);
        form.getView().findViewById(R.id.chkAllDay).performClick();
        save(form);

        // After clear() and set(), this is 00:00 UTC on 12 March 2030. The stored end is exactly
        // one DAY later, and ALL_DAY is 1.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2030, Calendar.MARCH, 12);
        Cursor cursor = instanceRow(utc.getTimeInMillis(), new String[]{Instances.DTSTART, Instances.DTEND, Instances.ALL_DAY});
        assertEquals(utc.getTimeInMillis(), cursor.getLong(0));
        assertEquals(utc.getTimeInMillis() + DAY, cursor.getLong(1));
        assertEquals(1, cursor.getInt(2));
        cursor.close();
    }

    @Test
    public void editingOneInstanceOfWeeklyEventChangesOnlyIt() {
        EventEditFragment form = openFormFromWeekView();
        long day = local(2030, Calendar.MARCH, 12, 0, 0);
        fill(form, "Gym", day, 10, 11);
        // "Weekly" in the repeat list
        form.getView().findViewById(R.id.txtRepeat).performClick();
        // Position 2 of the list in the latest dialog is the weekly choice.
        ListView repeatList = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        repeatList.performItemClick(null, 2, 2);
        save(form);
        // The event id is read here so that the detail screen below opens this same series.
        Cursor cursor = instanceRow(day, new String[]{Instances.EVENT_ID, Instances.RRULE});
        long eventId = cursor.getLong(0);
        // A weekly rule with the week starting on Sunday, and no count or end date.
        assertEquals("FREQ=WEEKLY;WKST=SU", cursor.getString(1));
        cursor.close();

        // the second week's instance, edited from its detail screen
        long secondBegin = local(2030, Calendar.MARCH, 19, 10, 0);
        EventDetailFragment detail = new EventDetailFragment();
        Bundle args = new Bundle();
        // The detail screen gets the second occurrence's begin as CurDate together with the series
        // id.
        args.putLong("CurDate", secondBegin);
        args.putLong("EventId", eventId);
        detail.setArguments(args);
        activity.replaceFragment(detail, true);
        shown();
        detail.getView().findViewById(R.id.eventEdit).performClick();
        EventEditFragment edit = (EventEditFragment) shown();
        ((EditText) edit.getView().findViewById(R.id.edtEventTitle)).setText("Gym moved");
        // Only the start moves, to 18:00. The check below expects the end at 19:00, so the
        // one-hour length is kept.
        edit.onEventTimeSet("startTime", 18, 0);
        save(edit);
        // the option dialog starts on "this event"
        DialogFragment options = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EventDeleteOptionDialogFragment.class.getName());
        // Confirming with the default choice applies the change to this occurrence alone, and
        // control returns to the detail screen.
        options.getView().findViewById(R.id.ok).performClick();
        assertTrue(shown() instanceof EventDetailFragment);

        long hour = 3600000L;
        // A 15-day window from 12 March covers the 12th, 19th and 26th. Only the 19th is renamed
        // and moved, and the occurrences before and after keep the series' title and time.
        assertEquals(List.of(
                "Gym|" + local(2030, Calendar.MARCH, 12, 10, 0) + "|" + (local(2030, Calendar.MARCH, 12, 10, 0) + hour),
                "Gym moved|" + local(2030, Calendar.MARCH, 19, 18, 0) + "|" + (local(2030, Calendar.MARCH, 19, 18, 0) + hour),
                "Gym|" + local(2030, Calendar.MARCH, 26, 10, 0) + "|" + (local(2030, Calendar.MARCH, 26, 10, 0) + hour)),
                instances(day, day + 15 * DAY));
    }
}
