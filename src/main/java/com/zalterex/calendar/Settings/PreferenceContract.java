/*
 * Holds the shared preference key for the app theme setting.
 */
package com.zalterex.calendar.Settings;

public class PreferenceContract {
    public static final String KEY_SETTINGS_PREF_APPTHEME = "app_theme_pref";
}
