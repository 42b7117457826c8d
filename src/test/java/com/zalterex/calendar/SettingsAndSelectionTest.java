/*
 * Tests of the calendar list, the account selection screen, Settings and Help. Each is driven
 * through taps, and its result is checked where the app reads it back: the stored selection and
 * colours through CalendarUtils and MainActivity.getCalendarAccountList, preferences through
 * PreferenceManager, and the month view or theme on the next screen. Activities that MainActivity
 * starts for a result are built from the intent it recorded, and results are passed back by hand
 * with receiveResult. Dialogs are reached through the latest shown dialog or through the list
 * fragment's child fragments.
 */
package com.zalterex.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalterex.calendar.Settings.AccountPreferenceActivity;
import com.zalterex.calendar.Settings.SettingPreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import calendarprovider.CalendarProvider;

/**
 * The Calendars screen (drawer 6), the account selection screen, Settings (drawer 7) and Help
 * (drawer 8), used as a user does; the views read what they store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndSelectionTest {

    /**
     * Reassigned by each startApp() call.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.setUpHost();
    }

    private void startApp() {
        // The app is started with an explicit intent for MainActivity.
        activity = AppTestSupport.startApp(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private View container() {
        return activity.findViewById(R.id.container);
    }

    /** Today 10:00 to 11:00: always on the month page the app opens at. */
    private void insertEventToday(String title) {
        // Only the hour is set, so the other fields keep CalendarUtils.getCalendar()'s values.
        Calendar start = CalendarUtils.getCalendar();
        start.set(Calendar.HOUR_OF_DAY, 10);
        AppTestSupport.insertEvent(title, start.getTimeInMillis(), start.getTimeInMillis() + AppTestSupport.HOUR, false, null);
    }

    @Test
    public void calendarsScreenHidesUncheckedCalendarAndStoresItsColour() {
        insertEventToday("Dentist");
        startApp();
        // Checking that the event shows first ties its later absence to the unchecked calendar.
        assertTrue(AppTestSupport.containsText(container(), "Dentist"));

        AppTestSupport.openDrawerEntry(activity, 6);
        assertEquals("Calendars", activity.getTitle().toString());
        View row = ((ListView) activity.findViewById(R.id.lstCalendarAccount)).getChildAt(0);
        assertEquals("Events", ((TextView) row.findViewById(R.id.calendarDisplayName)).getText().toString());
        CheckBox selected = row.findViewById(R.id.chkCalendarSelected);
        assertTrue(selected.isChecked());

        // A tap on the name area toggles the box and at once empties the stored selection.
        row.findViewById(R.id.llDisplayName).performClick();
        assertFalse(selected.isChecked());
        assertEquals("", CalendarUtils.getSelectedAccountIds(activity));

        // The colour dot opens the colour list; "Brown" then Set.
        row.findViewById(R.id.accntColor).performClick();
        AppTestSupport.idle();
        Fragment list = AppTestSupport.shownFragment(activity);
        // The colour dialog is a child fragment of the list fragment, and the first one there.
        View dialog = ((DialogFragment) list.getChildFragmentManager().getFragments().get(0)).getView();
        ListView colours = dialog.findViewById(R.id.colorView).findViewById(R.id.lstEvent);
        // Position 9 gives 0xA0522D, stored with no alpha byte, unlike the 0xFF-prefixed calendar
        // colours below.
        colours.performItemClick(null, 9, 9);
        dialog.findViewById(R.id.set).performClick();
        AppTestSupport.idle();
        AccountDetails stored = MainActivity.getCalendarAccountList(activity).get(0);
        assertEquals(0xA0522D, stored.getAppAccntColor());
        // Saving a colour keeps the entry unselected.
        assertFalse(stored.selected);

        // Drawer entry 4 reopens the month view, which reads the stored selection.
        AppTestSupport.openDrawerEntry(activity, 4);
        assertFalse(AppTestSupport.containsText(container(), "Dentist"));
    }

    /** The colour of a row's dot. */
    private static int dotColour(View row) {
        return ((GradientDrawable) ((ImageView) row.findViewById(R.id.accntColor)).getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void calendarsScreenShowsEachCalendarsColourAndOneAccountHeader() throws Exception {
        // A second calendar of the account, "Work" in green; the provider stand-in takes no
        // calendar inserts, so it goes into its table.
        Field helper = CalendarProvider.class.getDeclaredField("helper");
        // getLocalContentProvider returns the provider object in this process, and its private
        // helper gives the database. The row goes in before startApp, so the app's first read
        // finds two calendars.
        helper.setAccessible(true);
        ContentValues work = new ContentValues();
        work.put(CalendarContract.Calendars.ACCOUNT_NAME, "Phone");
        work.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        work.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        work.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF0B8043);
        ((SQLiteOpenHelper) helper.get(RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(CalendarContract.AUTHORITY).getLocalContentProvider()))
                .getWritableDatabase().insert("Calendars", null, work);
        startApp();

        AppTestSupport.openDrawerEntry(activity, 6);
        ListView list = activity.findViewById(R.id.lstCalendarAccount);
        // Rows follow the table order: the first calendar's blue, then the inserted green.
        assertEquals(0xFF4285F4, dotColour(list.getChildAt(0)));
        assertEquals(0xFF0B8043, dotColour(list.getChildAt(1)));

        // The header's tap clears both calendars and redraws the list: the header stays on the
        // first row only.
        list.getChildAt(0).findViewById(R.id.llAccount).performClick();
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.llAccount).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.llAccount).getVisibility());
        // Both calendars are now unselected, so no id is stored.
        assertEquals("", CalendarUtils.getSelectedAccountIds(activity));
    }

    @Test
    public void colourChosenAfterTheScreenTurnsIsStored() {
        // A controller is needed here because recreate() is called later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        AppTestSupport.idle();
        AppTestSupport.openDrawerEntry(controller.get(), 6);
        ((ListView) controller.get().findViewById(R.id.lstCalendarAccount)).getChildAt(0)
                .findViewById(R.id.accntColor).performClick();
        AppTestSupport.idle();
        // turning the screen makes the activity, the list and the colour dialog anew
        controller.recreate();
        AppTestSupport.idle();

        Fragment list = AppTestSupport.shownFragment(controller.get());
        View dialog = ((DialogFragment) list.getChildFragmentManager().getFragments().get(0)).getView();
        ((ListView) dialog.findViewById(R.id.colorView).findViewById(R.id.lstEvent)).performItemClick(null, 9, 9);
        dialog.findViewById(R.id.set).performClick();
        AppTestSupport.idle();
        assertEquals(0xA0522D, MainActivity.getCalendarAccountList(controller.get()).get(0).getAppAccntColor());
    }

    /**
     * Settings no longer lists "Calendars" (it removes that preference), so the screen is started
     * as the preference's click would start it.
     */
    @Test
    public void accountScreenShowsStoredSelectionAndTogglesTheObjectsTheViewsRead() {
        startApp();
        // startApp() has already stored the selection with id 1, which this screen shows as
        // checked.
        PreferenceActivity screen = Robolectric.buildActivity(AccountPreferenceActivity.class).setup().get();
        AppTestSupport.idle();
        View row = screen.getListView().getChildAt(0);
        CheckBox box = row.findViewById(R.id.chkCalendarSelected);
        assertTrue(box.isChecked());

        // Each tap on the row flips both the box and the stored ids, between "" and "1".
        row.performClick();
        assertFalse(box.isChecked());
        assertEquals("", CalendarUtils.getSelectedAccountIds(screen));
        row.performClick();
        assertTrue(box.isChecked());
        assertEquals("1", CalendarUtils.getSelectedAccountIds(screen));
        // The colour is kept in the stored entry.
        assertEquals(0xFF4285F4, MainActivity.getCalendarAccountList(screen).get(0).getAppAccntColor());
    }

    /** Opens Settings from the drawer, as MainActivity starts it for a result. */
    private SettingPreferenceActivity openSettings() {
        AppTestSupport.openDrawerEntry(activity, 7);
        // Reusing the intent MainActivity recorded gives Settings the same extras and action.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingPreferenceActivity settings = Robolectric.buildActivity(SettingPreferenceActivity.class, started).setup().get();
        AppTestSupport.idle();
        return settings;
    }

    /** Taps the preference, then the entry in its list dialog. */
    private void choose(SettingPreferenceActivity settings, String key, String entry) {
        ListPreference pref = (ListPreference) settings.findPreference(key);
        ListView list = settings.getListView();
        // The preference's row is matched by identity with the preference object and clicked,
        // which opens its list dialog.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == pref)
                list.performItemClick(list.getChildAt(i), i, i);
        }
        AppTestSupport.idle();
        // The entry label is turned into its index among the entries; the dialog then clicks that
        // item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(pref.getEntries()).indexOf(entry));
        AppTestSupport.idle();
    }

    @Test
    public void startOfWeekChoiceShowsInSummaryAndMonthView() {
        startApp();
        SettingPreferenceActivity settings = openSettings();
        ListPreference startOfWeek = (ListPreference) settings.findPreference("startOfWeek");
        assertEquals("Sunday", startOfWeek.getSummary().toString());
        assertEquals("Selected Text Size: Normal", settings.findPreference("fontsize2").getSummary().toString());

        choose(settings, "startOfWeek", "Monday");
        assertEquals("Monday", startOfWeek.getSummary().toString());
        // "Monday" is stored as "2", the same number as Calendar.MONDAY.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("startOfWeek", ""));

        // Closing Settings and reopening the month view makes the header read the new week start,
        // so it runs Mon to Sun.
        settings.finish();
        AppTestSupport.openDrawerEntry(activity, 4);
        assertEquals("Mon", ((TextView) container().findViewById(R.id.txtDay1)).getText().toString());
        assertEquals("Sun", ((TextView) container().findViewById(R.id.txtDay7)).getText().toString());
    }

    @Test
    public void themeChangeAsksForRestartAndTheAppExitsThenStartsDark() {
        startApp();
        SettingPreferenceActivity settings = openSettings();
        choose(settings, "app_theme_pref", "Dark");

        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        // Confirming the restart finishes Settings with RESULT_OK.
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The result is handed to MainActivity by hand, which then finishes.
        shadowOf(activity).receiveResult(new Intent(activity, SettingPreferenceActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(activity.isFinishing());

        // A fresh start applies the stored dark theme, where themeFontColor resolves to
        // 0xFFEEEEEE.
        startApp();
        TypedValue fontColor = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.themeFontColor, fontColor, true);
        assertEquals(0xFFEEEEEE, fontColor.data);
    }

    @Test
    public void helpButtonsStartMailToDeveloperAndTheVideo() {
        startApp();
        AppTestSupport.openDrawerEntry(activity, 8);
        View help = container();

        // With no mail app the e-mail button does nothing.
        help.findViewById(R.id.btnHelpEmail).performClick();
        // No activity resolves the send intent yet, so nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // Registering a handler for ACTION_SEND with type message/rfc822 lets the button start the
        // mail intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        help.findViewById(R.id.btnHelpEmail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"developer@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is "Calendar(vc", then digits, then "): Query".
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Calendar\\(vc\\d+\\): Query"));

        help.findViewById(R.id.btnHelpYouTubeUrl).performClick();
        // The video button starts an ACTION_VIEW intent whose data is the fixed video URI.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=8Ukck77ucVc"), video.getData());
    }
}
