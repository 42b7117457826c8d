/*
 * Runs a home-screen month calendar widget. It builds the widget's RemoteViews with prev, next and
 * today buttons, a weekday header row, a month label and a grid whose rows come from
 * MonthWidgetRemoteViewsService. The displayed month is kept as a millisecond timestamp under the
 * "dateTime" key, in the SharedPreferences file named by the app_name string. Button clicks come
 * back to onReceive as broadcasts to this provider, which shift that timestamp, send a
 * "WidgetUpdateData" broadcast carrying it, and refresh the label and grid 100 ms later. onUpdate
 * rebuilds each widget id it is given for today's date and writes today back to the stored key.
 * The theme fields are set at the start of onUpdate and onReceive and read by applyWeekDayHeaders,
 * so they must be set before it runs.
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
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import com.zalterex.calendar.CalendarUtils;
import com.zalterex.calendar.MainActivity;
import com.zalterex.calendar.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */

public class MonthWidgetProvider extends AppWidgetProvider {

    /**
     * Builds an explicit broadcast back to this provider with the given action. All buttons use
     * request code 0 but still get separate PendingIntents, because the action takes part in
     * intent matching. FLAG_UPDATE_CURRENT keeps one PendingIntent per action across rebuilds.
     */
    protected PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, MonthWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Button actions: createActionIntent puts them on the click broadcasts, and onReceive compares
     * incoming actions with them using case-sensitive equals, unlike the equalsIgnoreCase checks
     * it uses for system actions.
     */
    String prevAction = "Prev";
    String nextAction = "Next";
    String todayAction = "Today";

    /**
     * Used as the action of the implicit broadcast that onReceive sends, with a "date" extra,
     * whenever the shown month changes or is refreshed.
     */
    public static final String EXTRA_CALL_WIDGET_UPDATE_DATA = "WidgetUpdateData";
    public static String EXTRA_CALL_FOR;
    public static String EXTRA_CALL_WIDGET_DAY_NO_EVENT = "WidgetDayNoEvent";
    public static String EXTRA_CALL_WIDGET_DAY_EVENT = "WidgetDayEvent";
    public static String MONTH_WIDGET_CLICK = "MonthWidgetClick";

    /**
     * Fills the seven weekday header cells and colors the header strip and grid background. The
     * first column's day is the "startOfWeek" preference, parsed as a Calendar.DAY_OF_WEEK value
     * where 1 is Sunday. Later columns add 1 to 6, and the lenient Calendar carries values past 7
     * into the next week, so a start of 2 yields Mon through Sun. Names are short English names
     * from Locale.US whatever the device locale is.
     */
    void applyWeekDayHeaders(Context context, RemoteViews views) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String strStartOfWeek= preferences.getString("startOfWeek","1");
        int startOfWeek = Integer.parseInt(strStartOfWeek);

        Calendar calLocale = Calendar.getInstance();
        int nextDayOfWeek = startOfWeek;

        calLocale.set(Calendar.DAY_OF_WEEK, nextDayOfWeek);
        String[] weekDays = new String[7];
        weekDays[0] = calLocale.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);

        calLocale.set(Calendar.DAY_OF_WEEK, nextDayOfWeek + 1);
        weekDays[1] = calLocale.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);

        calLocale.set(Calendar.DAY_OF_WEEK, nextDayOfWeek + 2);
        weekDays[2] = calLocale.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);

        calLocale.set(Calendar.DAY_OF_WEEK, nextDayOfWeek + 3);
        weekDays[3] = calLocale.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);

        calLocale.set(Calendar.DAY_OF_WEEK, nextDayOfWeek + 4);
        weekDays[4] = calLocale.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);

        calLocale.set(Calendar.DAY_OF_WEEK, nextDayOfWeek + 5);
        weekDays[5] = calLocale.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);

        calLocale.set(Calendar.DAY_OF_WEEK, nextDayOfWeek + 6);
        weekDays[6] = calLocale.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);

        views.setTextViewText(R.id.txtDay1, weekDays[0]);
        views.setTextViewText(R.id.txtDay2, weekDays[1]);
        views.setTextViewText(R.id.txtDay3, weekDays[2]);
        views.setTextViewText(R.id.txtDay4, weekDays[3]);
        views.setTextViewText(R.id.txtDay5, weekDays[4]);
        views.setTextViewText(R.id.txtDay6, weekDays[5]);
        views.setTextViewText(R.id.txtDay7, weekDays[6]);

        // Both branches below overwrite these start values, except stripColor, which stays white
        // in the light theme.
        int dayNameColor = Color.WHITE;
        int colorBG = 0xff333333;
        int stripColor = Color.WHITE;

        // darkTheme is set in onUpdate and onReceive, from the theme preference and the night mode.
        if (darkTheme) {
            stripColor = Color.BLACK;
            dayNameColor = Color.WHITE;
            colorBG = Color.parseColor("#333333");
        } else {
            dayNameColor = Color.BLACK;
            colorBG = Color.LTGRAY;
        }

        views.setTextColor(R.id.txtDay1, dayNameColor);
        views.setTextColor(R.id.txtDay2, dayNameColor);
        views.setTextColor(R.id.txtDay3, dayNameColor);
        views.setTextColor(R.id.txtDay4, dayNameColor);
        views.setTextColor(R.id.txtDay5, dayNameColor);
        views.setTextColor(R.id.txtDay6, dayNameColor);
        views.setTextColor(R.id.txtDay7, dayNameColor);
        views.setInt(R.id.weekDaysStrip, "setBackgroundColor", stripColor);

        views.setInt(R.id.gridTopSeperator, "setBackgroundColor", colorBG);
        views.setInt(R.id.gridViewWidgetMonth, "setBackgroundColor", colorBG);

        // Recolors the column that holds Sunday with widgetSunday: column 1 when the week starts
        // on Sunday, 7 when it starts on Monday, and 2 when it starts on Saturday. The other
        // columns named in each branch get widgetDay.
        if (startOfWeek == Calendar.SUNDAY) {
            views.setTextColor(R.id.txtDay1, context.getResources().getColor(R.color.widgetSunday));
            views.setTextColor(R.id.txtDay7, context.getResources().getColor(R.color.widgetDay));
        }else if(startOfWeek == Calendar.MONDAY){
            views.setTextColor(R.id.txtDay7, context.getResources().getColor(R.color.widgetSunday));
            views.setTextColor(R.id.txtDay1, context.getResources().getColor(R.color.widgetDay));
        }
        else {
            if(startOfWeek == Calendar.SATURDAY){
                views.setTextColor(R.id.txtDay2, context.getResources().getColor(R.color.widgetSunday));
                views.setTextColor(R.id.txtDay1, context.getResources().getColor(R.color.widgetDay));
                views.setTextColor(R.id.txtDay7, context.getResources().getColor(R.color.widgetDay));
            }
            // Returning here skips the column-2 reset below, so only Sunday and Monday starts
            // reach it. Any start other than Sunday, Monday or Saturday keeps the theme color in
            // every column.
            return;
        }
        // For Sunday and Monday starts, column 2 also gets widgetDay in place of the theme color
        // set above.
        views.setTextColor(R.id.txtDay2, context.getResources().getColor(R.color.widgetDay));
    }

    String tag = "MonthWidgetProvider";

    /**
     * Converts a dp value to pixels using the display density; at density 2.0, 58 dp becomes 116
     * px.
     */
    public static float dipToPixels(Context ctx, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Theme inputs: themeMode is the "app_theme_pref" preference parsed as an int, systemDarkTheme
     * is the night-mode bit of the current configuration, and darkTheme is isDarkTheme's result.
     * onUpdate and onReceive fill them in that order.
     */
    int themeMode;
    boolean systemDarkTheme;
    boolean darkTheme;
    /**
     * Maps themeMode to the dark flag: 0 follows systemDarkTheme, 1 is dark, 2 is light, and any
     * other value is light.
     */
    public boolean isDarkTheme(){
        boolean IS_DARK_THEME = false;
        // SYSTEM settings
        if (themeMode == 0) {IS_DARK_THEME = systemDarkTheme;}
        // LIGHT settings
        if (themeMode == 2) {IS_DARK_THEME = false;}
        // DARK settings
        if (themeMode == 1) {IS_DARK_THEME = true;}
        if(IS_DARK_THEME){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Widget heights in dp from the options bundle; maxHeight sizes the grid, and onReceive's loop
     * leaves it at the last widget's value.
     */
    int minHeight,maxHeight;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Reads the options again from the manager instead of using newOptions. It then redraws
        // only this widget through onUpdate, which reads the heights itself.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        // Height in landscape mode
        minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // Height in portrait mode.
        maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        onUpdate(context,appWidgetManager,new int[]{appWidgetId});
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Each deleted id writes the current time under the shared date key, so the next Prev,
        // Next or event refresh starts from today's month.
        for (int appWidgetId : appWidgetIds) {
            Calendar calendar = Calendar.getInstance();
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
            prefs.edit().putLong(DATE_TIME, calendar.getTimeInMillis()).commit();
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Set only in the Today branch of onReceive; the delayed refresh checks it before rewriting
     * the Today button's number.
     */
    boolean todayClicked = false;
    /**
     * Preference key of the displayed date in millis. onReceive and refreshWidget treat a stored 0
     * as unset.
     */
    private String DATE_TIME = "dateTime";
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts to onUpdate, onDeleted
        // and its other callbacks; the action checks below run after that.
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), MonthWidgetProvider.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_monthview);
        // Only the action is set here; each branch adds the "date" extra before sending.
        Intent updateIntent = new Intent(EXTRA_CALL_WIDGET_UPDATE_DATA);
        Calendar calendar = Calendar.getInstance();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Stored month of the widget, or now when the key is missing.
        long day = prefs.getLong(DATE_TIME, calendar.getTimeInMillis());
        // A stored 0 counts as unset, so it is replaced with now. commit writes synchronously, so
        // the value is saved before any broadcast below.
        if (day == 0) {day = calendar.getTimeInMillis();prefs.edit().putLong(DATE_TIME, day).commit();}
        // The updates below replace the whole widget, so views also carries the theme, the
        // buttons, today's number, the grid's adapter and its click template as onUpdate sets them.
        // All widgets share these views, so the adapter takes the last widget's height.
        themeMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("app_theme_pref", "0"));
        // Night mode comes from the UI_MODE_NIGHT bits of the current configuration, the same test
        // that onUpdate makes with its switch.
        systemDarkTheme = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        darkTheme = isDarkTheme();
        views.setOnClickPendingIntent(R.id.widgetPrev, createActionIntent(context, prevAction));
        views.setOnClickPendingIntent(R.id.widgetNext, createActionIntent(context, nextAction));
        views.setOnClickPendingIntent(R.id.widgetToday, createActionIntent(context, todayAction));
        // Shows today's day of month on the Today button, e.g. "7", whatever month is displayed.
        views.setTextViewText(R.id.widgetToday, ""+calendar.get(Calendar.DAY_OF_MONTH));
        for (int appWidgetId : appWidgetIds) {
            maxHeight = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }
        Intent adapterIntent = new Intent(context, MonthWidgetRemoteViewsService.class);
        // The adapter key joins the grid height in px and the stored date with a dash. A 300 dp
        // widget at density 2.0 gives 600 - 116 = 484, so the key is "484-" followed by the
        // millis.
        adapterIntent.putExtra("minHeightAndDate", (int) (dipToPixels(context, maxHeight) - dipToPixels(context, 58.0f))+"-"+day);
        adapterIntent.putExtra("isDarkTheme", darkTheme);
        // The same height as an int, except that here each term is truncated before the
        // subtraction, so the two values can differ by one.
        adapterIntent.putExtra("gridHeight", (int) dipToPixels(context, maxHeight) - (int) dipToPixels(context, 58.0f));
        views.setRemoteAdapter(R.id.gridViewWidgetMonth, adapterIntent);
        // Template for clicks on grid cells: it opens MainActivity on top of its parent stack.
        // FLAG_MUTABLE lets each cell's fill-in intent add its own extras.
        views.setPendingIntentTemplate(R.id.gridViewWidgetMonth, TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(new Intent(context, MainActivity.class))
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_MUTABLE));
        // Enable, update, time-change and date-change broadcasts rebuild every widget through
        // onUpdate. onUpdate also resets the stored date to today, which drops any month reached
        // with Prev or Next.
        if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equalsIgnoreCase(intent.getAction())
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())
                || Intent.ACTION_TIME_CHANGED.equalsIgnoreCase(intent.getAction())
                || Intent.ACTION_DATE_CHANGED.equalsIgnoreCase(intent.getAction())){
            onUpdate(context,appWidgetManager,appWidgetIds);
        }else if (intent.getAction().equals("com.zalterex.calendar.SCHEDULED_UPDATE")) {
            //reset to today's date and refresh the widget
            day = calendar.getTimeInMillis();
            prefs.edit().putLong(DATE_TIME, day).commit();
            updateIntent.putExtra("date", day);
            context.sendBroadcast(updateIntent);
            // Handler() binds to the calling thread's looper, the main thread for onReceive, so
            // the runnable runs there 100 ms after the broadcast is sent.
            Handler mHandler = new Handler();
            // Header text and colors go into views now, so the delayed updateAppWidget pushes them
            // along with the label.
            applyWeekDayHeaders(context, views);
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            views.setTextViewText(R.id.widgetToday, ""+calendar.get(Calendar.DAY_OF_MONTH));
                            views.setTextViewText(R.id.widgetMonth, calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "  "+calendar.get(Calendar.YEAR));
                            // Tells the grid's adapter in every widget to reload its data, then
                            // pushes the whole views.
                            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget), R.id.gridViewWidgetMonth);
                            appWidgetManager.updateAppWidget(appWidgetIds, views);
                        }
                    }, 100);
        } else if (Intent.ACTION_PROVIDER_CHANGED.equalsIgnoreCase(intent.getAction())
                || "com.zalterex.calendar.EVENT_UPDATE".equalsIgnoreCase(intent.getAction())) {
                    // Provider or event changes keep the stored month. calendar takes the stored
                    // date so the label names that month, and the same value is written back
                    // before the broadcast.
                    calendar.setTimeInMillis(day);
                    prefs.edit().putLong(DATE_TIME, day).commit();
                    updateIntent.putExtra("date", day);
                    context.sendBroadcast(updateIntent);
                    Handler mHandler = new Handler();
                    applyWeekDayHeaders(context, views);
                    mHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the other branches, this one does not rewrite the
                                    // Today button text; views already carries it from above.
                                    views.setTextViewText(R.id.widgetMonth, calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "  "+calendar.get(Calendar.YEAR));
                                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget), R.id.gridViewWidgetMonth);
                                    appWidgetManager.updateAppWidget(appWidgetIds, views);
                                }
                            }, 100);
                return;
        } else if ((todayAction.equals(intent.getAction()))
                    || (prevAction.equals(intent.getAction()))
                    || (nextAction.equals(intent.getAction()))) {
            // Paging starts from the stored date. add on MONTH clamps the day, so day 31 plus one
            // month lands on the last day of a shorter month, such as 30, and later steps keep
            // that smaller day.
            calendar.setTimeInMillis(day);
            if (prevAction.equals(intent.getAction())) {
                calendar.add(Calendar.MONTH, -1);
            } else if (nextAction.equals(intent.getAction())) {
                calendar.add(Calendar.MONTH, +1);
            } else if (todayAction.equals(intent.getAction())) {
                todayClicked = true;
                // Today replaces the stored date with the current time, not just the current
                // month.
                calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            }
            // The new date is stored before the broadcast, so a later Prev or Next steps from it.
            day = calendar.getTimeInMillis();
            prefs.edit().putLong(DATE_TIME, day).commit();
            updateIntent.putExtra("date", day);
            context.sendBroadcast(updateIntent);
            final Handler handler = new Handler();
            applyWeekDayHeaders(context, views);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (todayClicked) {
                        views.setTextViewText(R.id.widgetToday, ""+calendar.get(Calendar.DAY_OF_MONTH));
                    }
                    views.setTextViewText(R.id.widgetMonth, calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "  "+calendar.get(Calendar.YEAR));
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget), R.id.gridViewWidgetMonth);
                    appWidgetManager.updateAppWidget(appWidgetIds, views);
                    handler.removeCallbacks(this);
                }
            }, 100);
        } else {
            // Any other action rebuilds every widget through onUpdate, including actions the base
            // class has already dispatched.
            onUpdate(context,appWidgetManager,appWidgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The theme fields are set before the loop, so every widget and its header coloring use
        // the same darkTheme.
        SharedPreferences appPrefs= PreferenceManager.getDefaultSharedPreferences(context);
        themeMode= Integer.parseInt(appPrefs.getString("app_theme_pref", "0"));

        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // STANDARD modes
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we are in night/dark mode
                systemDarkTheme=true;
                break;
            default:
                // Night mode is not active, we are in day mode
                systemDarkTheme=false;
                break;
        }

        darkTheme = isDarkTheme();

        for (int appWidgetId : appWidgetIds) {

            // Each widget gets fresh views with buttons, label, headers and adapter, always for
            // the current month.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_monthview);
            Calendar calendar = Calendar.getInstance();
            long date = calendar.getTimeInMillis();
            views.setOnClickPendingIntent(R.id.widgetPrev, createActionIntent(context, prevAction));
            views.setOnClickPendingIntent(R.id.widgetNext, createActionIntent(context, nextAction));
            views.setOnClickPendingIntent(R.id.widgetToday, createActionIntent(context, todayAction));
            views.setTextViewText(R.id.widgetToday, ""+calendar.get(Calendar.DAY_OF_MONTH));

            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            // Height in landscape mode
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            // Height in portrait mode.
            maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            // grid height excludes the 58dp header area
            int gridHeight = (int) (dipToPixels(context, maxHeight) - dipToPixels(context, 58.0f));
            // Truncating each term separately can differ by one from gridHeight. At density 1.75,
            // a 299 dp height gives 523.25 - 101.5 = 421.75, so gridHeight is 421 while h is 523 -
            // 101 = 422.
            int h = (int) dipToPixels(context, maxHeight) - (int) dipToPixels(context, 58.0f);
            Intent intent = new Intent(context, MonthWidgetRemoteViewsService.class);
            intent.putExtra("minHeightAndDate",gridHeight+"-"+date);
            intent.putExtra("isDarkTheme", darkTheme);
            intent.putExtra("gridHeight",h);
            views.setRemoteAdapter(R.id.gridViewWidgetMonth, intent);
            //notify for adapter changes
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridViewWidgetMonth);

            Intent intentOnDayClick = new Intent(context, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(intentOnDayClick);
            // Rebuilt for each widget with request code 0; FLAG_UPDATE_CURRENT keeps a single
            // shared PendingIntent.
            PendingIntent monthPI = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_MUTABLE);

            views.setPendingIntentTemplate(R.id.gridViewWidgetMonth, monthPI);

            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
            Calendar currentCal = CalendarUtils.getCalendar();
            currentCal.setTimeInMillis(date);
            // Stores now for each widget, so a later Prev or Next steps from the current month.
            prefs.edit().putLong(DATE_TIME, date).commit();
            // The label is the short month name in the default locale plus the year. It uses one
            // space here and two in onReceive's refreshes.
            views.setTextViewText(R.id.widgetMonth,currentCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())+" "+currentCal.get(Calendar.YEAR));
            applyWeekDayHeaders(context, views);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            // Called once per widget id inside the loop, always with this provider's class.
            CalendarUtils.scheduleNextUpdate(context,MonthWidgetProvider.class);
        }
    }

    /**
     * Rebuilds all placed widgets of this provider from outside a broadcast. The stored date is
     * first set to now if missing or 0, and onUpdate then overwrites it with the current time
     * again.
     */
    public void refreshWidget(Context context) {

        Calendar calendar = Calendar.getInstance();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        long day = prefs.getLong(DATE_TIME, calendar.getTimeInMillis());
        if (day == 0) {
            day = calendar.getTimeInMillis();prefs.edit().putLong(DATE_TIME, day).commit();
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context, MonthWidgetProvider.class);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
    }
}
