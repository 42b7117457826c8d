/*
 * Robolectric tests that drive the custom recurrence screen with the same taps a user makes, then
 * read back which instances the saved event has. openCustomRecurrence must run first. It goes from
 * the week view's add button to the event form, fills in a title, a date and 10:00 to 11:00 times,
 * and picks Custom… from the repeat dialog. doneAndSave then confirms the screen and saves the
 * form, after which instances asks the provider for begin times over whole months of 2027.
 */
package com.zalterex.calendar;

import static com.zalterex.calendar.AppTestSupport.idle;
import static com.zalterex.calendar.AppTestSupport.instanceBegins;
import static com.zalterex.calendar.AppTestSupport.openDrawerEntry;
import static com.zalterex.calendar.AppTestSupport.shownFragment;
import static com.zalterex.calendar.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * The custom recurrence screen, reached as a user reaches it: the week view's add button, the
 * form's repeat list, "Custom…"; its rule comes back to the form and is saved with the event.
 * Events at 10:00 on fixed days of 2027.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomEventRecurrenceTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.setUpHost();
        // Each test gets a freshly started MainActivity after the host setup.
        activity = startApp(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static long local(int month, int day, int hour) {
        return local(2027, month, day, hour);
    }

    private static long local(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        // clear drops the current time's fields, so seconds and milliseconds are zero and the
        // value is exact. month is the zero-based Calendar constant; for example, Calendar.MAY is
        // 4.
        cal.clear();
        cal.set(year, month, day, hour, 0);
        return cal.getTimeInMillis();
    }

    /** A new event from 10:00 to 11:00 on the day, its repeat set to "Custom…": the custom screen. */
    private View openCustomRecurrence(int month, int day) {
        // Drawer entry 3 opens the week view, which holds the add button.
        openDrawerEntry(activity, 3);
        activity.findViewById(R.id.addEvent).performClick();
        idle();
        EventEditFragment form = (EventEditFragment) shownFragment(activity);
        ((EditText) form.getView().findViewById(R.id.edtEventTitle)).setText("Club");
        // The date goes in as local midnight, and the two time calls then put the event at 10:00
        // to 11:00 on it.
        form.onEventDateSet("startDate", local(month, day, 0));
        form.onEventTimeSet("startTime", 10, 0);
        form.onEventTimeSet("endTime", 11, 0);
        // The repeat field opens a list dialog. Item 5, clicked with no view, is Custom…, which
        // replaces the form with the custom screen.
        form.getView().findViewById(R.id.txtRepeat).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        idle();
        assertTrue(shownFragment(activity) instanceof CustomEventRecurrenceFragment);
        return shownFragment(activity).getView();
    }

    /** Done on the custom screen, then Save on the form. */
    private void doneAndSave() {
        // clickMenuItem returns false when no menu item handled the click, so the assert catches a
        // missing Done action.
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.action_done));
        idle();
        // Done returns to the form, whose Save button then stores the event with the rule.
        shownFragment(activity).getView().findViewById(R.id.txtSave).performClick();
        idle();
    }

    /** Begin times of the instances from the first day of one month of 2027 to that of another. */
    private static List<Long> instances(int fromMonth, int toMonth) {
        // The range ends at midnight on the later month's 1st, so a 10:00 instance on that day
        // falls outside it.
        return instanceBegins(local(fromMonth, 1, 0), local(toMonth, 1, 0));
    }

    @Test
    public void monthlyOnNthWeekdayNamesAndRepeatsTheSameWeekday() {
        // May 2027 starts on a Saturday: Sunday the 2nd is its first Sunday
        View screen = openCustomRecurrence(Calendar.MAY, 2);
        ((Spinner) screen.findViewById(R.id.spnRepeatOptions)).setSelection(2);
        Spinner monthly = screen.findViewById(R.id.spnMonthly);
        // Item 1 of the monthly spinner names the start date's weekday and its rank in the month.
        assertEquals("Monthly On first Sunday", monthly.getAdapter().getItem(1).toString());
        monthly.setSelection(1);
        doneAndSave();

        // June 2027 starts on a Tuesday and July on a Thursday, so their first Sundays are the 6th
        // and the 4th. The range stops before August.
        assertEquals(List.of(local(Calendar.MAY, 2, 10), local(Calendar.JUNE, 6, 10), local(Calendar.JULY, 4, 10)),
                instances(Calendar.MAY, Calendar.AUGUST));
        // ends never: a year on, May 2028's first Sunday, the 7th, still has one
        assertEquals(List.of(local(2028, Calendar.MAY, 7, 10)),
                instanceBegins(local(2028, Calendar.MAY, 1, 0), local(2028, Calendar.JUNE, 1, 0)));
    }

    @Test
    public void weeklyOnCheckedDaysEveryOtherWeekEndsAfterCount() {
        // Tuesday the 4th: its box starts checked
        View screen = openCustomRecurrence(Calendar.MAY, 4);
        // Tapping Thursday's box adds it next to the checked Tuesday. rdbAfter then makes the
        // number in edtAfter the count that ends the series.
        screen.findViewById(R.id.txtThu).performClick();
        ((EditText) screen.findViewById(R.id.edtRepeatEvery)).setText("2");
        screen.findViewById(R.id.rdbAfter).performClick();
        ((EditText) screen.findViewById(R.id.edtAfter)).setText("3");
        doneAndSave();

        // Every two weeks on Tuesday and Thursday, three times: Tuesday the 4th, Thursday the 6th,
        // then the week of the 11th is skipped and Tuesday the 18th is the third and last.
        assertEquals(List.of(local(Calendar.MAY, 4, 10), local(Calendar.MAY, 6, 10), local(Calendar.MAY, 18, 10)),
                instances(Calendar.MAY, Calendar.AUGUST));
    }

    @Test
    public void weeklyRuleLeftWithNoDayAndNoIntervalOpensAgain() {
        // Tuesday the 4th: its box unticked and the interval cleared, then Done
        View screen = openCustomRecurrence(Calendar.MAY, 4);
        screen.findViewById(R.id.txtTue).performClick();
        ((EditText) screen.findViewById(R.id.edtRepeatEvery)).setText("");
        // Done is accepted even with no day ticked and no interval, and brings the form back.
        assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.action_done));
        idle();

        // "Custom…" again on the form opens the screen with that rule, the interval at its default
        shownFragment(activity).getView().findViewById(R.id.txtRepeat).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        idle();
        View again = shownFragment(activity).getView();
        assertFalse(((CheckBox) again.findViewById(R.id.txtTue)).isChecked());
        assertEquals("1", ((EditText) again.findViewById(R.id.edtRepeatEvery)).getText().toString());
    }
}
