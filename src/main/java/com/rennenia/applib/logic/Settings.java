/*
 * Reads and writes a single boolean, whether analytics are on, in the default shared preferences.
 * The caller supplies the value returned when the flag was never written.
 */
package com.rennenia.applib.logic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Library settings kept in the default shared preferences.
 */
public class Settings {

    private static final String ANALYTICS_ON = "applib_analytics_on";

    public static boolean isAnalyticsOn(Context context, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ANALYTICS_ON, defaultValue);
    }

    public static void setAnalyticsOn(Context context, boolean analyticsOn) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ANALYTICS_ON, analyticsOn).apply();
    }
}
