/*
 * Builds the settings screen from the setting_pref resource, shows each list value as its summary
 * and writes changes to the default shared preferences. The start-of-week and font-size listeners
 * update summary, value and storage themselves and return false. The two color entries get a
 * filled-circle icon in their stored color. The event color, holiday color and calendar list
 * entries are removed from the screen after setup. Changing the theme shows a dialog whose OK
 * updates widgets and finishes with a restart result, and onPostCreate adds a toolbar with a back
 * action above the list.
 */
package com.zalterex.calendar.Settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zalterex.calendar.CalendarUtils;
import com.zalterex.calendar.R;

public class SettingPreferenceActivity extends PreferenceActivity {
    SharedPreferences preferences;
    String tag = "SettingPreferenceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_pref);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final ListPreference startOfWeekPref  = (ListPreference) findPreference("startOfWeek");

        // The stored string is parsed and reformatted so it matches an entry value, e.g. "01"
        // becomes "1"; a value not among the entries gives index -1, and the array lookup below
        // throws.
        int startOfWeekIndex = startOfWeekPref.findIndexOfValue(String.valueOf(Integer.parseInt(preferences.getString("startOfWeek", "1"))));

        String startOfWeekListStr = startOfWeekPref.getEntries()[startOfWeekIndex].toString();
        startOfWeekPref.setSummary(startOfWeekListStr);

        startOfWeekPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object objNewVal) {
                // objNewVal is the chosen entry value, so its index maps it to the display text
                // used as the summary.
                int index = startOfWeekPref.findIndexOfValue(objNewVal.toString());
                String itemStr = startOfWeekPref.getEntries()[index].toString();
                startOfWeekPref.setSummary(itemStr);
                startOfWeekPref.setValue(objNewVal.toString());

                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(SettingPreferenceActivity.this).edit();
                e.putString("startOfWeek", objNewVal.toString());
                e.commit();

                // Returning false stops the framework from applying the change again, since the
                // value has already been set and committed above.
                return false;
            }
        });

        final ListPreference fontSizePref  = (ListPreference) findPreference("fontsize2");

        // Defaults to "10" when no size is stored; a non-numeric stored value throws
        // NumberFormatException.
        int selectedTextSize= Integer.parseInt(preferences.getString("fontsize2", "10"));

        int fontSizeIndex = fontSizePref.findIndexOfValue(String.valueOf(selectedTextSize));
        String fontSizeListStr = fontSizePref.getEntries()[fontSizeIndex].toString();
        fontSizePref.setSummary("Selected Text Size: " + fontSizeListStr);

        fontSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object objNewVal) {
                int index = fontSizePref.findIndexOfValue(objNewVal.toString());
                String itemStr = fontSizePref.getEntries()[index].toString();
                fontSizePref.setSummary("Selected Text Size: " + itemStr);
                fontSizePref.setValue(objNewVal.toString());

                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(SettingPreferenceActivity.this).edit();
                e.putString("fontsize2", objNewVal.toString());
                // commit writes synchronously, so the new size is stored before the listener
                // returns.
                e.commit();

                return false;
            }
        });

        final ColorPreference eventColorPreference = (ColorPreference) findPreference("eventColor");
        // Colors are stored as decimal strings of their int value, matching ColorPreference; the
        // default is the int of #008080.
        int prefColor = Integer.parseInt(preferences.getString("eventColor", String.valueOf(Integer.decode("#008080"))));
        GradientDrawable gdDefault = (GradientDrawable)getResources().getDrawable(R.drawable.filled_circle);
        // Masking with 0xFFFFFF drops the alpha byte and %06X pads to six hex digits, so the icon
        // is always opaque: -16744320 (0xFF008080) gives "#008080".
        gdDefault.setColor(Color.parseColor(String.format("#%06X", (0xFFFFFF & prefColor))));
        eventColorPreference.setIcon(gdDefault);

        PreferenceGroup preferenceScreen = getPreferenceScreen();
        // Removed from the screen after its icon is set, so it is not listed; the listener below
        // is still attached to the object.
        preferenceScreen.removePreference(eventColorPreference);

        eventColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object objNewVal) {
                GradientDrawable icon = (GradientDrawable)eventColorPreference.getIcon();
                // objNewVal is the Integer passed by ColorPreference.onDialogClosed, so the int
                // cast holds.
                icon.setColor(Color.parseColor(String.format("#%06X", (0xFFFFFF & ((int)objNewVal)))));

                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(SettingPreferenceActivity.this).edit();
                e.putString("eventColor", objNewVal.toString());
                e.commit();

                // Returning false does not stop storage here, because ColorPreference persists the
                // color itself after calling the listener.
                return false;
            }
        });

        final ColorPreference holidayColorPreference = (ColorPreference) findPreference("holidayColor");
        // Same stored format as the event color, with the int of #A0522D as default.
        int prefColorH = Integer.parseInt(preferences.getString("holidayColor", String.valueOf(Integer.decode("#A0522D"))));

        GradientDrawable gdDefaultH = (GradientDrawable)getResources().getDrawable(R.drawable.filled_circle);
        gdDefaultH.setColor(Color.parseColor(String.format("#%06X", (0xFFFFFF & prefColorH))));
        holidayColorPreference.setIcon(gdDefaultH);

        preferenceScreen.removePreference(holidayColorPreference);

        holidayColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object objNewVal) {
                GradientDrawable icon = (GradientDrawable)holidayColorPreference.getIcon();
                icon.setColor(Color.parseColor(String.format("#%06X", (0xFFFFFF & ((int)objNewVal)))));

                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(SettingPreferenceActivity.this).edit();
                e.putString("holidayColor", objNewVal.toString());
                e.commit();

                return false;
            }
        });

        //calendarPref
        Preference calendarListPref = findPreference(getString(R.string.calList));
        // Looked up by the calList string used as its key, then removed from the screen like the
        // color entries.
        preferenceScreen.removePreference(calendarListPref);
        calendarListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent accountIntent = new Intent(SettingPreferenceActivity.this,AccountPreferenceActivity.class);
                startActivity(accountIntent);
                // True marks the click as handled after opening the account list.
                return true;
            }
        });

        final ListPreference appThemePreference = (ListPreference)findPreference(PreferenceContract.KEY_SETTINGS_PREF_APPTHEME);
        // Parsed and reformatted like the start-of-week value, with "0" as default.
        int appThemeIndex = appThemePreference.findIndexOfValue(String.valueOf(Integer.parseInt(preferences.getString("app_theme_pref", "0"))));
        String appThemePreferenceStr = appThemePreference.getEntries()[appThemeIndex].toString();
        appThemePreference.setSummary(appThemePreferenceStr);

        appThemePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only a real change sets the value and asks for a restart; choosing the current
                // theme again does nothing except return true.
                if(!appThemePreference.getValue().equals(newValue)) {
                    appThemePreference.setValue((String) newValue);
                    showDialogAndRestart();
                }

                // True lets the framework store the value as well.
                return true;
            }
        });

    }

    private void showDialogAndRestart() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // The window feature must be requested before show(), so it is set right after create().
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        alertDialog.setMessage("App will exit now to apply the theme. Plaese launch the app again");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // If the dialog is cancelled instead, the new theme is already stored but no
                // restart result is set and the activity stays open.
                dialog.dismiss();

                //update widgets
                CalendarUtils.updateWidgets(getApplicationContext());

                Intent returnIntent = new Intent();
                returnIntent.putExtra("Restart", true);
                // The result reaches the starting activity only if that activity launched this one
                // for a result.
                setResult(RESULT_OK, returnIntent);
                finish();

            }
        });

        alertDialog.show();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Same three-parent climb as in AccountPreferenceActivity; a different layout nesting
        // makes the cast fail.
        LinearLayout toplayout = (LinearLayout) SettingPreferenceActivity.this.findViewById(android.R.id.list).getParent().getParent().getParent();

        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, toplayout, false);
        toplayout.addView(bar, 0); // insert at top
        bar.setTitle(R.string.action_settings);

        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SettingPreferenceActivity.this.finish();
            }
        });

    }
}
