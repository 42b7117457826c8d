/*
 * Draws the schedule home-screen widget. Any broadcast this provider receives rebuilds every
 * widget instance of it, setting today's date header, choosing a light or dark palette from the
 * app_theme_pref preference and the system night mode, and attaching
 * ScheduleWidgetRemoteViewService as the list adapter. The theme choice reaches the list factory
 * as the isDarkTheme extra. A single click template opens MainActivity with its parent stack, and
 * each list row completes it with its own fill-in extras. After each instance is set, the host is
 * told to reload the list data, and the provider class is passed to
 * CalendarUtils.scheduleNextUpdate.
 */
package com.zalterex.calendar.AppWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import com.zalterex.calendar.CalendarUtils;
import com.zalterex.calendar.MainActivity;
import com.zalterex.calendar.R;

import java.util.Calendar;
import java.util.Locale;

public class ScheduleWidgetProvider extends AppWidgetProvider {

    /**
     * Extra key under which each event row's fill-in intent carries its "millis/eventId" string.
     */
    public static final String SCHEDULE_WIDGET_CLICK = "ScheduleEventClick";
    /**
     * Extra key for the long start time sent when the "No Events" row is tapped.
     */
    public static final String SCHEDULE_WIDGET_NO_EVENT_CLICK = "ScheduleNoEventClick";
    /**
     * onUpdate writes these theme fields, so isDarkTheme reflects the preference and night mode
     * read by the last onUpdate call.
     */
    boolean systemDarkTheme;
    int themePref;
    boolean darkTheme;
    String tag = "ScheduleWidgetProvider";

    public boolean isDarkTheme() {
        // themePref 0 follows the system night mode, 1 forces dark, and any other value gives
        // light.
        return (themePref == 0 && systemDarkTheme) || themePref == 1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Control always reaches the rebuild below, whatever the broadcast action was.
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidgetProvider = new ComponentName(context.getPackageName(), ScheduleWidgetProvider.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetProvider);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, so a value that isn't an integer makes parseInt
        // throw NumberFormatException.
        themePref = Integer.parseInt(prefs.getString("app_theme_pref", "0"));
        systemDarkTheme = (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        darkTheme = isDarkTheme();

        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews;
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_schedule);

            Calendar mCal = Calendar.getInstance();

            // The header reads like "5 Mar, ", and txtDay then shows the short weekday. Both use
            // the default locale.
            remoteViews.setTextViewText(R.id.txtMonth, mCal.get(Calendar.DAY_OF_MONTH) + " " + mCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + ", ");
            remoteViews.setTextViewText(R.id.txtDay, mCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

            // Set up the collection
            Intent intent = new Intent(context, ScheduleWidgetRemoteViewService.class);
            // The factory reads this flag from the adapter intent, with false as the default.
            intent.putExtra("isDarkTheme", darkTheme);
            remoteViews.setRemoteAdapter(R.id.widgetScheduleListView, intent);
            int widgetContainerColor, widgetListColor;
            // Dark gives a dark gray container around a black list, and light gives light gray
            // around white.
            if (darkTheme) {
                widgetContainerColor = Color.DKGRAY;
                widgetListColor = Color.BLACK;
            } else {
                widgetContainerColor = Color.LTGRAY;
                widgetListColor = Color.WHITE;
            }
            remoteViews.setInt(R.id.scheduleWidgetContainer, "setBackgroundColor", widgetContainerColor); //set containers background color

            remoteViews.setInt(R.id.widgetScheduleListView, "setBackgroundColor", widgetListColor); //set listview background color

            // Here we set up the single item template to use on every item in the collection
            Intent templateIntent = new Intent(context, MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent.
            // FLAG_MUTABLE lets each row's fill-in intent merge its extras into it.
            PendingIntent clickPendingIntentTemplate = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(templateIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            remoteViews.setPendingIntentTemplate(R.id.widgetScheduleListView, clickPendingIntentTemplate);

            // This makes the host call the factory's onDataSetChanged, so the calendar is queried
            // again.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetScheduleListView);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

            CalendarUtils.scheduleNextUpdate(context, ScheduleWidgetProvider.class);
        }
    }

    /**
     * Does the same rebuild as onReceive, for callers that aren't handling a broadcast.
     */
    public void refreshWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidgetProvider = new ComponentName(context.getPackageName(), ScheduleWidgetProvider.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidgetProvider);
        onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
