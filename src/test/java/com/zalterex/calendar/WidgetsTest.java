/*
 * Each test inserts events and runs the app once, then places a widget with placeWidget, which
 * binds an id and hands the update broadcast straight to that provider. The widget's view comes
 * from the shadow AppWidgetManager. rowsOf swaps the list's RemoteViewsAdapter for a Rows adapter:
 * it builds the RemoteViewsService named in that adapter's intent and draws the factory's rows in
 * the test's own process. Nothing refreshes those rows by itself, so after every tap or change in
 * the app a test calls dataChanged before reading them. Taps fire the widget's PendingIntents, and
 * startedByTheTap takes the resulting activity intent so that the app can be started with it.
 */
package com.zalterex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalterex.calendar.AppWidget.MonthWidgetProvider;
import com.zalterex.calendar.AppWidget.ScheduleWidgetProvider;
import com.zalterex.calendar.Schedule.ScheduleCursorRecycleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The two home-screen widgets, with Robolectric's AppWidgetManager standing in for the launcher:
 * what they show, their buttons, their taps (which start MainActivity at the tapped day or event),
 * and how they follow changes made in the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgetManager = AppWidgetManager.getInstance(app);
    /**
     * Robolectric's shadow of widgetManager; it binds the widgets and holds the views built from
     * their updates.
     */
    private final ShadowAppWidgetManager launcher = Shadows.shadowOf(widgetManager);

    @Before
    public void setUp() {
        AppTestSupport.setUpHost();
    }

    @Test
    public void monthWidgetShowsTheMonthsEventsAndPrevNextTodayChangeTheMonth() {
        // One event on the 15th of this month and one on the 15th of next month, so each month's
        // grid can be told apart.
        AppTestSupport.insertEvent("Dentist", dayOfMonth(0, 15, 12), dayOfMonth(0, 15, 13), false, null);
        AppTestSupport.insertEvent("Conference", dayOfMonth(1, 15, 9), dayOfMonth(1, 15, 17), false, null);
        firstStartOfTheApp();

        View widget = launcher.getViewFor(placeWidget(MonthWidgetProvider.class));
        Rows grid = rowsOf(widget, R.id.gridViewWidgetMonth);
        assertEquals(monthTitle(0), title(widget));
        // 42 cells: six weeks of seven days.
        assertEquals(42, grid.list.getChildCount());
        assertTrue(AppTestSupport.containsText(dayCell(grid, 15), "Dentist"));

        tap(widget, R.id.widgetNext);
        // The tap redraws the widget's title, but the Rows adapter reads the factory directly, so
        // its rows reload only through dataChanged.
        grid.dataChanged();
        assertEquals(monthTitle(1), title(widget));
        assertTrue(AppTestSupport.containsText(dayCell(grid, 15), "Conference"));

        tap(widget, R.id.widgetPrev);
        // Two taps back from next month land on last month.
        tap(widget, R.id.widgetPrev);
        grid.dataChanged();
        assertEquals(monthTitle(-1), title(widget));
        // Checked on the whole grid. Last month's 28 to 31 days leave at most 14 of the 42 cells
        // for neighbouring months, so no cell reaches this month's 15th.
        assertFalse(AppTestSupport.containsText(grid.list, "Dentist"));

        tap(widget, R.id.widgetToday);
        grid.dataChanged();
        assertEquals(monthTitle(0), title(widget));
        assertTrue(AppTestSupport.containsText(dayCell(grid, 15), "Dentist"));
    }

    @Test
    public void monthWidgetKeepsItsButtonsAndGridWhenTheLauncherRedrawsItAndShowsARepeatsLastDay() {
        // A daily repeat from the 14th with UNTIL on the 15th's date, so the 15th is the last
        // occurrence the grid must show.
        AppTestSupport.insertEvent("Dentist", dayOfMonth(0, 14, 11), dayOfMonth(0, 14, 12), false,
                "FREQ=DAILY;" + untilTheDayOf(dayOfMonth(0, 15, 11)));
        firstStartOfTheApp();
        int id = placeWidget(MonthWidgetProvider.class);
        CalendarUtils.updateWidgets(app);
        AppTestSupport.idle();

        // The launcher draws the widget anew from its last update, as after a rotation.
        launcher.reconstructWidgetViewAsIfPhoneWasRotated(id);
        tap(launcher.getViewFor(id), R.id.widgetNext);
        // Rebuilt again after the provider's redraw, so the title, the Today text and the weekday
        // names are checked on a view made from the last update.
        launcher.reconstructWidgetViewAsIfPhoneWasRotated(id);
        View widget = launcher.getViewFor(id);
        Rows grid = rowsOf(widget, R.id.gridViewWidgetMonth);
        assertEquals(monthTitle(1), title(widget));
        // The Today button shows today's day of month.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
                ((TextView) widget.findViewById(R.id.widgetToday)).getText().toString());
        assertTrue(AppTestSupport.containsText(widget, "Wed"));

        tap(widget, R.id.widgetPrev);
        grid.dataChanged();
        // Prev from next month returns to this month, where the repeat's last day, the 15th, still
        // lists the event.
        assertTrue(AppTestSupport.containsText(dayCell(grid, 15), "Dentist"));
    }

    @Test
    public void tapOnAMonthWidgetDayOpensTheScheduleAtThatDay() {
        // A day of this month at least ten days from today, within two months of daily entries,
        // so that the schedule has to scroll to it.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= 15 ? 26 : 5;
        // 62 daily occurrences from that day of last month span 61 days, past the same day of this
        // month even after a 31-day month.
        AppTestSupport.insertEvent("Standup", dayOfMonth(-1, day, 9), dayOfMonth(-1, day, 10), false, "FREQ=DAILY;COUNT=62");
        AppTestSupport.insertEvent("Dentist", dayOfMonth(0, day, 8), dayOfMonth(0, day, 9), false, null);
        firstStartOfTheApp();
        Rows grid = rowsOf(launcher.getViewFor(placeWidget(MonthWidgetProvider.class)), R.id.gridViewWidgetMonth);

        View cell = dayCell(grid, day);
        assertTrue(grid.list.performItemClick(cell, grid.list.getPositionForView(cell), 0));

        Fragment shown = AppTestSupport.shownFragment(AppTestSupport.startApp(startedByTheTap()));
        assertTrue(shown instanceof ScheduleCursorRecycleFragment);
        RecyclerView schedule = shown.getView().findViewById(R.id.lstSchedule);
        // The first visible row carries Dentist, so the schedule opened scrolled to the tapped day
        // rather than at its top.
        assertTrue(AppTestSupport.containsText(schedule.getChildAt(0), "Dentist"));
    }

    @Test
    public void scheduleWidgetListsTheComingDaysAndItsTapsOpenTheEventOrToday() {
        AppTestSupport.insertEvent("Dentist", inDays(1, 12), inDays(1, 13), false, null);
        AppTestSupport.insertEvent("Dinner", inDays(3, 19), inDays(3, 21), false, null);
        AppTestSupport.insertEvent("Holiday", inDays(20, 9), inDays(20, 10), false, null);
        firstStartOfTheApp();

        Rows list = rowsOf(launcher.getViewFor(placeWidget(ScheduleWidgetProvider.class)), R.id.widgetScheduleListView);
        // Two rows, for Dentist and Dinner; Holiday, twenty days out, is not listed.
        assertEquals(2, list.list.getChildCount());
        View first = list.list.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.widgetScheduleNoEvent).getVisibility());
        assertTrue(AppTestSupport.containsText(first, "Dentist"));
        assertTrue(AppTestSupport.containsText(list.list.getChildAt(1), "Dinner"));

        assertTrue(first.findViewById(R.id.llWidgetScheduleEventItem).performClick());
        Fragment shown = AppTestSupport.shownFragment(AppTestSupport.startApp(startedByTheTap()));
        assertTrue(shown instanceof EventDetailFragment);
        assertEquals("Dentist", ((TextView) shown.getView().findViewById(R.id.eventTitle)).getText().toString());

        assertTrue(first.findViewById(R.id.widgetScheduleNoEvent).performClick());
        assertTrue(AppTestSupport.shownFragment(AppTestSupport.startApp(startedByTheTap())) instanceof ScheduleCursorRecycleFragment);
    }

    @Test
    public void scheduleWidgetListsTheSecondDayOfALongEventAndTheLastDayOfARepeat() {
        // Trip runs from 10:00 on day 2 to 16:00 on day 3, and Course repeats on days 4 and 5.
        // That gives four rows: Trip, Trip (Day 2/2), Course, and Course on its last day.
        AppTestSupport.insertEvent("Trip", inDays(2, 10), inDays(3, 16), false, null);
        AppTestSupport.insertEvent("Course", inDays(4, 11), inDays(4, 12), false, "FREQ=DAILY;" + untilTheDayOf(inDays(5, 11)));
        firstStartOfTheApp();

        Rows list = rowsOf(launcher.getViewFor(placeWidget(ScheduleWidgetProvider.class)), R.id.widgetScheduleListView);
        assertEquals(4, list.list.getChildCount());
        assertTrue(AppTestSupport.containsText(list.list.getChildAt(1), "Trip (Day 2/2)"));
        assertTrue(AppTestSupport.containsText(list.list.getChildAt(3), "Course"));
    }

    @Test
    public void unselectingTheCalendarInTheAppEmptiesBothWidgets() {
        AppTestSupport.insertEvent("Dentist", inDays(1, 12), inDays(1, 13), false, null);
        // Kept running, unlike in firstStartOfTheApp, since the test goes on to use its drawer.
        MainActivity activity = AppTestSupport.startApp(new Intent(app, MainActivity.class));
        Rows month = rowsOf(launcher.getViewFor(placeWidget(MonthWidgetProvider.class)), R.id.gridViewWidgetMonth);
        Rows schedule = rowsOf(launcher.getViewFor(placeWidget(ScheduleWidgetProvider.class)), R.id.widgetScheduleListView);
        assertTrue(AppTestSupport.containsText(month.list, "Dentist"));
        assertTrue(AppTestSupport.containsText(schedule.list, "Dentist"));

        AppTestSupport.openDrawerEntry(activity, 6);
        AppTestSupport.shownFragment(activity).getView().findViewById(R.id.llDisplayName).performClick();
        AppTestSupport.idle();
        month.dataChanged();
        schedule.dataChanged();

        assertFalse(AppTestSupport.containsText(month.list, "Dentist"));
        // The schedule list is left with no rows, while the month grid keeps its day cells and
        // only loses the event.
        assertEquals(0, schedule.list.getChildCount());
    }

    // ---- the user's and the launcher's steps ----

    /** The user opens the app once: it asks for the calendar permissions and stores the calendars shown. */
    private void firstStartOfTheApp() {
        AppTestSupport.startApp(new Intent(app, MainActivity.class)).finish();
    }

    /** The launcher binds a new widget of the provider at its default size and asks it to draw; returns its id. */
    private int placeWidget(Class<? extends AppWidgetProvider> provider) {
        // Without this, bindAppWidgetIdIfAllowed returns false and the assertion below fails.
        launcher.setAllowedToBindAppWidgets(true);
        // Each call allocates a new widget id, so every placed widget is distinct.
        int id = new AppWidgetHost(app, 1).allocateAppWidgetId();
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
        assertTrue(widgetManager.bindAppWidgetIdIfAllowed(id, new ComponentName(app, provider), size));
        // The system's APPWIDGET_UPDATE for the new widget, to this provider alone (Robolectric's
        // sendBroadcast would also hand it to the other provider, whose filter has the action).
        try {
            // A fresh provider made through its no-argument constructor; if that constructor is
            // missing or fails, the test ends with an AssertionError.
            provider.getDeclaredConstructor().newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setClass(app, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Lets the work the provider posted while updating finish before the widget's view is
        // read.
        AppTestSupport.idle();
        return id;
    }

    /** Taps a button of the widget (its PendingIntent is sent) and lets the provider redraw. */
    private static void tap(View widget, int buttonId) {
        assertTrue(widget.findViewById(buttonId).performClick());
        AppTestSupport.idle();
    }

    /**
     * A collection as the launcher shows it: the factory that the RemoteViewsService named in the
     * provider's adapter intent makes from that intent, its rows marked as collection items as the
     * platform's RemoteViewsAdapter marks them, so that their fill-in taps go through the
     * provider's PendingIntent template.
     */
    private static final class Rows extends BaseAdapter {
        /**
         * Left open to the tests, which count, search and click the rows that the list has laid
         * out.
         */
        final AbsListView list;
        private final RemoteViewsService.RemoteViewsFactory factory;
        private final View widget;

        Rows(View widget, AbsListView list, RemoteViewsService.RemoteViewsFactory factory) {
            this.widget = widget;
            this.list = list;
            this.factory = factory;
            // The factory lifecycle as the platform drives it: onCreate once, then
            // onDataSetChanged before any getCount or getViewAt.
            factory.onCreate();
            // Replaces the RemoteViewsAdapter, so rows come straight from the factory rather than
            // through a service connection.
            list.setAdapter(this);
            dataChanged();
        }

        /** What the launcher does on notifyAppWidgetViewDataChanged: reloads and redraws the rows. */
        void dataChanged() {
            factory.onDataSetChanged();
            notifyDataSetChanged();
            // A list makes child views only for the rows that fit. Laying out at a large fixed
            // 1080 by 2400 turns every row, such as all 42 month cells, into a child that
            // getChildCount and getChildAt reach.
            widget.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, 1080, 2400);
        }

        @Override public int getCount() { return factory.getCount(); }
        @Override public Object getItem(int position) { return null; }
        @Override public long getItemId(int position) { return factory.getItemId(position); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteViews row = factory.getViewAt(position);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // convertView is ignored: each call inflates a new view from the factory's
            // RemoteViews.
            return row.apply(parent.getContext(), parent);
        }
    }

    @SuppressWarnings("unchecked")
    private static Rows rowsOf(View widget, int listId) {
        AbsListView list = widget.findViewById(listId);
        assertTrue("the widget has no adapter on its list", list.getAdapter() instanceof RemoteViewsAdapter);
        Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        try {
            Class<? extends RemoteViewsService> service =
                    (Class<? extends RemoteViewsService>) Class.forName(intent.getComponent().getClassName());
            // create() runs the service's onCreate before onGetViewFactory is asked, with the same
            // intent, for the factory.
            return new Rows(widget, list, Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The grid cell of a day of the shown month: counted from the month's first "1". */
    private static View dayCell(Rows grid, int day) {
        // Leading cells from the previous month show its last days, never 1, so the first "1" is
        // this month's first day. With it at index 3, day 15 is at index 17.
        for (int i = 0; i < grid.list.getChildCount(); i++) {
            if (((TextView) grid.list.getChildAt(i).findViewById(R.id.widgetDate)).getText().toString().equals("1"))
                return grid.list.getChildAt(i + day - 1);
        }
        // Reached when no cell shows 1, as when the list has no child views.
        throw new AssertionError("the grid shows no month");
    }

    private static String title(View widget) {
        // After a Prev/Next/Today tap the title has two spaces where onUpdate writes one.
        return ((TextView) widget.findViewById(R.id.widgetMonth)).getText().toString().replaceAll("\\s+", " ");
    }

    /** The intent that the tap started, with which the phone starts MainActivity. */
    private Intent startedByTheTap() {
        // getNextStartedActivity removes the intent it returns, so each tap's intent is taken
        // once; null means the tap started nothing.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static long dayOfMonth(int monthsFromNow, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // Day 1 is set before adding months so that add cannot clamp a late day, as 31 January
        // plus one month would become 28 or 29 February; the wanted day is set afterwards.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsFromNow);
        c.set(Calendar.DAY_OF_MONTH, day);
        return atHour(c, hour);
    }

    private static long inDays(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return atHour(c, hour);
    }

    private static long atHour(Calendar c, int hour) {
        // Whole hours with zero minutes, seconds and milliseconds.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A rule's end on the time's day, with the UTC time of day that other calendar apps write. */
    private static String untilTheDayOf(long time) {
        // The date is formatted in the default time zone and then given the end of that UTC date,
        // so an occurrence late on that local day still falls before UNTIL.
        return "UNTIL=" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(time) + "T235959Z";
    }

    private static String monthTitle(int monthsFromNow) {
        // Noon on the 1st of that month, formatted in the default locale, to be compared with the
        // widget's title as title() normalizes it.
        return new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(dayOfMonth(monthsFromNow, 1, 12));
    }
}
