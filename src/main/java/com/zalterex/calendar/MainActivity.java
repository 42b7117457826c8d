/*
 * Sets the theme from the stored preference before any view is inflated, then wires the toolbar,
 * the drawer toggle and the drawer list, and keeps one screen fragment at a time in
 * R.id.container. On a fresh start it asks for the calendar permissions when they are missing.
 * Once they are held or answered, it seeds the calendar selection and picks the first screen from
 * the widget extras of the launching intent. Fragments reach back through the static mActionBar
 * and mainActivity, so onCreate must have run before they use them. Results from Settings return
 * through onActivityResult, which either finishes the activity or passes the result to the shown
 * fragment.
 */
package com.zalterex.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalterex.calendar.AppWidget.MonthWidgetProvider;
import com.zalterex.calendar.AppWidget.ScheduleWidgetProvider;
import com.zalterex.calendar.Schedule.ScheduleCursorRecycleFragment;
import com.zalterex.calendar.Settings.PreferenceContract;
import com.zalterex.calendar.Settings.SettingPreferenceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The launcher. Hosts every screen in R.id.container, below the toolbar, with the drawer that
 * switches between them. Widget taps start it with the tapped day or event as an extra.
 */
public class MainActivity extends AppCompatActivity implements CalendarAccountListFragment.changeCalendarList {
    String tag = "MainActivity";
    /**
     * The permission answer is matched on REQUEST_CALENDAR_PERMISSIONS, while onActivityResult
     * ignores the request code and forwards every result it does not finish on.
     */
    static final int REQUEST_CALENDAR_PERMISSIONS = 1;
    static final int REQUEST_SETTINGS = 2;

    /**
     * Both are set in onCreate and read by fragments and by showUpButton, so they always refer to
     * the most recently created instance, including after a recreation.
     */
    public static ActionBar mActionBar;
    public static MainActivity mainActivity;
    public ActionBarDrawerToggle toggle;
    /**
     * True while the Up click listener from showUpButton is on the toggle, so repeated calls add
     * it only once. MonthlyViewPagerFragment.onResume resets it when it removes the listener.
     */
    public boolean mToolBarNavigationListenerIsRegistered = false;
    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // "0" follows the system, "1" is dark, "2" is light.
        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString(PreferenceContract.KEY_SETTINGS_PREF_APPTHEME, "0");
        boolean systemDark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // setTheme comes before super.onCreate and setContentView so the inflated views take it.
        // For example, a stored "0" with the system in night mode gives AppTheme_Dark, and a
        // stored "2" always gives AppTheme.
        setTheme(theme.equals("1") || (theme.equals("0") && systemDark) ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before any fragment is added, because the fragments and the static helpers below go
        // through it.
        mainActivity = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle links the drawer's open state to the toolbar's navigation icon, and
        // registering it as a drawer listener lets the icon follow the drawer as it slides.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawerOpen, R.string.drawerClose);
        drawerLayout.addDrawerListener(toggle);
        // The toolbar layout's arrow turned home-as-up on, and the views' later turning it off
        // would take the drawer icon away: off first, the arrow staying the toggle's Up icon.
        mActionBar.setDisplayHomeAsUpEnabled(false);
        // Draws the icon to match the drawer's current state, now that home-as-up is off.
        toggle.syncState();

        ListView drawerList = findViewById(R.id.drawerList);
        // The drawer entries come from R.array.drawerEntries, and a tapped row's position is the
        // number that openDrawerEntry switches on.
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.drawerEntries)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The drawer closes first, so for Settings the new activity opens with the drawer
                // already shut.
                drawerLayout.closeDrawers();
                openDrawerEntry(position);
            }
        });

        // Fragments already in the container come back by themselves after a recreation.
        if (savedInstanceState != null)
            return;
        // Both permissions must be granted. If either one is missing, both are requested, and the
        // answer arrives in onRequestPermissionsResult, which then runs the same two steps.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // Seeding the selection before the first screen is built gives that screen calendars
            // to filter on from its first query.
            storeSelectedCalendars();
            showFirstView();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQUEST_CALENDAR_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CALENDAR_PERMISSIONS) {
            // If the user refused, getCalendarAccountList returns an empty list, nothing is
            // stored, and the seeding is tried again on a later start.
            storeSelectedCalendars();
            // Shown whatever the answer: without the permission the views just show no events.
            showFirstView();
        }
    }

    /**
     * The month view, unless a widget tap asks for an event ("<day millis>/<event id>") or for the
     * schedule at a day.
     */
    void showFirstView() {
        // The extras come from the intent that launched the activity, and only the widget taps put
        // them there.
        Intent intent = getIntent();
        String eventClick = intent.getStringExtra(ScheduleWidgetProvider.SCHEDULE_WIDGET_CLICK);
        String dayClick = intent.getStringExtra(MonthWidgetProvider.MONTH_WIDGET_CLICK);
        Fragment fragment;
        Bundle args = new Bundle();
        if (eventClick != null) {
            fragment = new EventDetailFragment();
            // The event extra is split on "/": "1000/42" gives CurDate 1000 and EventId 42.
            args.putLong("CurDate", Long.parseLong(eventClick.split("/")[0]));
            args.putLong("EventId", Long.parseLong(eventClick.split("/")[1]));
            fragment.setArguments(args);
        } else if (dayClick != null || intent.hasExtra(ScheduleWidgetProvider.SCHEDULE_WIDGET_NO_EVENT_CLICK)) {
            // A month-widget tap on a day uses only the part of its string before any "/". A
            // schedule-widget tap on an empty day carries the day as a long extra, and
            // getLongExtra gives 0 when that extra is not a long.
            fragment = new ScheduleCursorRecycleFragment();
            args.putLong("CurrDay", dayClick != null ? Long.parseLong(dayClick.split("/")[0])
                    : intent.getLongExtra(ScheduleWidgetProvider.SCHEDULE_WIDGET_NO_EVENT_CLICK, 0));
            fragment.setArguments(args);
        } else {
            fragment = new MonthlyViewPagerFragment();
        }
        // The first screen is not put on the back stack, so Back from it leaves the activity.
        replaceFragment(fragment, false);
    }

    /**
     * Positions follow R.array.drawerEntries: Schedule, Day, Day list, Week, Month, Year,
     * Calendars, Settings, Help.
     */
    void openDrawerEntry(int position) {
        // Settings is an activity rather than a fragment, so it returns before the container or
        // the back stack is touched, and its answer comes back in onActivityResult.
        if (position == 7) {
            startActivityForResult(new Intent(this, SettingPreferenceActivity.class), REQUEST_SETTINGS);
            return;
        }
        Fragment fragment;
        switch (position) {
            case 0: fragment = new ScheduleCursorRecycleFragment(); break;
            case 1: fragment = new DayViewPagerFragment(); break;
            case 2: fragment = new DayScheduleViewPagerFragment(); break;
            case 3: fragment = new WeekViewPagerFragment(); break;
            case 4: fragment = new MonthlyViewPagerFragment(); break;
            case 5: fragment = new YearlyViewPagerFragment(); break;
            // Hands over this activity, which implements changeCalendarList, so changes on that
            // screen reach onChangeCalendarList.
            case 6: fragment = CalendarAccountListFragment.withListener(this); break;
            // Covers position 8, Help, and any position outside the array.
            default: fragment = new HelpFragment(); break;
        }
        // Positions 0 to 3 (Schedule, Day, Day list, Week) get the current moment as "CurrDay".
        // Month, given no arguments, starts from today by itself.
        if (position <= 3) {
            // The day pagers lock the drawer only when "CallFrom" is "MonthView".
            Bundle args = new Bundle();
            args.putLong("CurrDay", Calendar.getInstance().getTimeInMillis());
            args.putString("CallFrom", "Drawer");
            fragment.setArguments(args);
        }
        // A drawer entry starts afresh: screens opened from the previous one are dropped.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The pop above is queued ahead of this replace, so the new screen lands on an empty back
        // stack.
        replaceFragment(fragment, false);
    }

    /**
     * Swaps out whatever R.id.container holds. With addToBackStack, Back undoes this replace and
     * brings back the previous screen. commit only schedules the change, so the new fragment is in
     * place after the main looper runs it.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Asks the ad service for an interstitial. Navigation goes on whether one is shown or not.
     */
    public void showInterstitial() {
        ads.AdService.showInterstitial(this);
    }

    /**
     * Static so that callers can pass whichever activity hosts them. That activity must be an
     * AppCompatActivity with an R.id.drawer_layout, or the casts and the lookup fail. A drawer
     * locked closed cannot be swiped open while the bar is hidden.
     */
    public static void hideActionBarAndDrawer(Activity activity) {
        ((AppCompatActivity) activity).getSupportActionBar().hide();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Shows the Up arrow in place of the drawer icon, Up going back; or puts the drawer icon back.
     */
    public static void showUpButton(boolean show) {
        if (show) {
            // With the indicator off, the toggle shows the Up arrow, and a tap on it goes to the
            // toolbar navigation listener instead of opening the drawer.
            mainActivity.toggle.setDrawerIndicatorEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            if (!mainActivity.mToolBarNavigationListenerIsRegistered) {
                mainActivity.toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Up goes through the back dispatcher, so it pops the fragment back stack
                        // just as the Back key does.
                        mainActivity.getOnBackPressedDispatcher().onBackPressed();
                    }
                });
                mainActivity.mToolBarNavigationListenerIsRegistered = true;
            }
        } else {
            // Removing the listener and clearing the flag lets the next call with true register
            // the listener again.
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mainActivity.toggle.setDrawerIndicatorEnabled(true);
            mainActivity.toggle.setToolbarNavigationClickListener(null);
            mainActivity.mToolBarNavigationListenerIsRegistered = false;
        }
    }

    /**
     * Puts back the theme's status bar colour, which EventDetailFragment tints.
     */
    public void updateStatusBarColor() {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, a colour given by reference is resolved, so data holds the final
        // colour value.
        getTheme().resolveAttribute(android.R.attr.statusBarColor, typedValue, true);
        getWindow().setStatusBarColor(typedValue.data);
    }

    /**
     * The calendars on the device, ordered by account name, each with the selection and colour
     * stored under CalendarUtils.SELECTED_CALENDARS. A calendar with no stored entry is selected,
     * in its own colour. Empty without READ_CALENDAR.
     */
    public static List<AccountDetails> getCalendarAccountList(Context context) {
        List<AccountDetails> accounts = new ArrayList<>();
        // Without READ_CALENDAR the list comes back empty, and no query is made.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return accounts;

        // If the stored string cannot be parsed, stored stays empty, and every calendar falls back
        // to selected in its own colour.
        JSONArray stored = new JSONArray();
        try {
            // This is the app's own preference file, named after app_name, and is separate from
            // the default preferences that hold the settings.
            stored = new JSONArray(context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                    .getString(CalendarUtils.SELECTED_CALENDARS, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.CALENDAR_COLOR};
        // Sorting by ACCOUNT_NAME keeps the calendars of one account next to each other.
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, null, null,
                CalendarContract.Calendars.ACCOUNT_NAME + " ASC");
        if (cursor == null)
            return accounts;
        while (cursor.moveToNext()) {
            // The column indexes follow the projection: 0 is _ID, 1 the display name, 2 the
            // account name, 3 the account type and 4 the colour. The trailing true is the default
            // selection.
            AccountDetails accountDetails = new AccountDetails(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4), true);
            // The first stored entry whose AccntId matches wins, so a later duplicate is ignored.
            // For example, an entry {"AccntId":3,"Selected":false} makes calendar 3 unselected,
            // and because AccntColor is absent, its own colour stays.
            for (int i = 0; i < stored.length(); i++) {
                JSONObject jObj = stored.optJSONObject(i);
                if (jObj != null && jObj.optInt("AccntId", -1) == accountDetails.accntId) {
                    accountDetails.setSelected(jObj.optBoolean("Selected", true));
                    accountDetails.setAppAccntColor(jObj.optInt("AccntColor", accountDetails.appAccntColor));
                    break;
                }
            }
            accounts.add(accountDetails);
        }
        cursor.close();
        return accounts;
    }

    /**
     * On the first start, stores every calendar as selected, through
     * CalendarAccountListFragment.saveSelectedCalendars, so the views show events from the start.
     */
    void storeSelectedCalendars() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // Once the key exists, even holding an empty array, this method never overwrites it, so
        // selections the user makes later are kept.
        if (prefs.contains(CalendarUtils.SELECTED_CALENDARS))
            return;
        List<AccountDetails> accountList = getCalendarAccountList(this);
        // An empty list means no permission or no calendars. Nothing is stored then, so the
        // seeding runs again on a later start.
        if (!accountList.isEmpty())
            CalendarAccountListFragment.saveSelectedCalendars(this, accountList);
    }

    /**
     * The views read the stored selection whenever they are built, so there is nothing to reload
     * here.
     */
    @Override
    public void onChangeCalendarList() {
    }

    /**
     * Screens that set a menu of their own may clear and re-inflate this one, as
     * MonthlyViewPagerFragment does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Some screens only look up action_currentDate in this menu.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A theme change asks for a restart: the app exits and the user launches it again.
        if (data != null && data.getBooleanExtra("Restart", false)) {
            finish();
            return;
        }
        // Settings was started from the activity, so its result only reaches a fragment through
        // this forwarding. That lets, for example, WeekViewFragment reload. The value is null
        // while no screen is shown.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }
}
