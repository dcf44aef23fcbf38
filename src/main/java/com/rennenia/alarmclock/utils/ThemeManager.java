/*
 * Maps the selected visual theme to concrete color values from the app's resources, deciding the
 * theme lazily from default shared preferences. getInstance hands out one shared instance that
 * keeps the Context from its first call and the current theme. Each color getter first fills in
 * the theme if it is still unset: the integer preference "theme" gives DARK when it is 0 and BLUE
 * for any other value. The getter then switches on the theme to pick a resource color. After the
 * first fill the preference is not read again, so only setCurrentTheme changes the result.
 */
package com.rennenia.alarmclock.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.rennenia.alarmclock.R;

public class ThemeManager {
    /**
     * Shared instance created on the first getInstance call; its Context is the one passed at that
     * moment.
     */
    private static ThemeManager themeManager;
    /**
     * Stays null until setCurrentTheme or the first color getter; each getter resolves a null
     * value from preferences and stores it here.
     */
    private Theme currentTheme;
    private Context context;

    /**
     * Every call after the first returns the same object, so the Context argument of later calls
     * is not used.
     */
    public static ThemeManager getInstance(Context c) {
        if (themeManager == null) {
            themeManager = new ThemeManager(c);
        }
        return themeManager;
    }

    /**
     * Being public, the constructor also allows separate instances whose theme state is
     * independent of the shared one.
     */
    public ThemeManager(Context context) {
        this.context = context;
    }

    public enum Theme {
        DARK, LIGHT, BLUE
    }

    /**
     * The value set here wins over the stored preference for all later getters; setting null makes
     * the next getter read the preference again.
     */
    public void setCurrentTheme(Theme currentTheme) {
        this.currentTheme = currentTheme;

    }

    public Theme getCurrentTheme() {
        return currentTheme;
    }

    /**
     * Example: with the preference "theme" stored as 2 and no theme set yet, currentTheme becomes
     * BLUE and colorBackgroundThemeBlue is returned.
     */
    public int getBackgroundColor() {
        if (currentTheme == null) {
            // A missing "theme" key yields the default 0, so a fresh install resolves to DARK.
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0) == 0) {
                currentTheme = Theme.DARK;
            } else {
                currentTheme = Theme.BLUE;
            }
        }
        int color = 0;
        switch (currentTheme) {
            case DARK:
                color = context.getResources().getColor(R.color.colorBackgroundThemeDark);
                break;
            case BLUE:
                color = context.getResources().getColor(R.color.colorBackgroundThemeBlue);
                break;
            // Only LIGHT reaches this branch, so LIGHT yields the dark background color.
            default:
                color = context.getResources().getColor(R.color.colorBackgroundThemeDark);
                break;
        }
        return color;

    }

    /**
     * Resolves the theme the same way as getBackgroundColor, then picks the lighter background
     * variant.
     */
    public int getBackgroundLightColor() {
        if (currentTheme == null) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0) == 0) {
                currentTheme = Theme.DARK;
            } else {
                currentTheme = Theme.BLUE;
            }
        }
        int color = 0;
        switch (currentTheme) {
            case DARK:
                color = context.getResources().getColor(R.color.colorBackgroundLightThemeDark);
                break;
            case BLUE:
                color = context.getResources().getColor(R.color.colorBackgroundLightThemeBlue);
                break;
            default:
                color = context.getResources().getColor(R.color.colorBackgroundLightThemeDark);
                break;
        }
        return color;

    }

    /**
     * Same resolution as the other getters; LIGHT falls to the dark primary color.
     */
    public int getPrimaryColor() {
        if (currentTheme == null) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0) == 0) {
                currentTheme = Theme.DARK;
            } else {
                currentTheme = Theme.BLUE;
            }
        }
        int color = 0;
        switch (currentTheme) {
            case DARK:
                color = context.getResources().getColor(R.color.colorPrimaryThemeDark);
                break;
            case BLUE:
                color = context.getResources().getColor(R.color.colorPrimaryThemeBlue);
                break;
            default:
                color = context.getResources().getColor(R.color.colorPrimaryThemeDark);
                break;
        }
        return color;

    }

    /**
     * Same resolution; getTabIconSelectedColor returns these same accent colors.
     */
    public int getAccentColor() {
        if (currentTheme == null) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0) == 0) {
                currentTheme = Theme.DARK;
            } else {
                currentTheme = Theme.BLUE;
            }
        }
        int color = 0;
        switch (currentTheme) {
            case DARK:
                color = context.getResources().getColor(R.color.colorAccentThemeDark);
                break;
            case BLUE:
                color = context.getResources().getColor(R.color.colorAccentThemeBlue);
                break;
            default:
                color = context.getResources().getColor(R.color.colorAccentThemeDark);
                break;
        }
        return color;

    }

    /**
     * Uses the light text colors, so it returns the same value as getTextLightColor for every
     * theme.
     */
    public int getTabIconColor() {
        if (currentTheme == null) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0) == 0) {
                currentTheme = Theme.DARK;
            } else {
                currentTheme = Theme.BLUE;
            }
        }
        int color = 0;
        switch (currentTheme) {
            case DARK:
                color = context.getResources().getColor(R.color.colorTextLightThemeDark);
                break;
            case BLUE:
                color = context.getResources().getColor(R.color.colorTextLightThemeBlue);
                break;
            default:
                color = context.getResources().getColor(R.color.colorTextLightThemeDark);
                break;
        }
        return color;
    }

    /**
     * Uses the accent colors, so a selected tab icon always matches getAccentColor.
     */
    public int getTabIconSelectedColor() {
        if (currentTheme == null) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0) == 0) {
                currentTheme = Theme.DARK;
            } else {
                currentTheme = Theme.BLUE;
            }
        }
        int color = 0;
        switch (currentTheme) {
            case DARK:
                color = context.getResources().getColor(R.color.colorAccentThemeDark);
                break;
            case BLUE:
                color = context.getResources().getColor(R.color.colorAccentThemeBlue);
                break;
            default:
                color = context.getResources().getColor(R.color.colorAccentThemeDark);
                break;
        }
        return color;
    }

    /**
     * Same theme resolution; LIGHT falls back to the dark text color.
     */
    public int getTextColor() {
        if (currentTheme == null) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0) == 0) {
                currentTheme = Theme.DARK;
            } else {
                currentTheme = Theme.BLUE;
            }
        }
        int color = 0;
        switch (currentTheme) {
            case DARK:
                color = context.getResources().getColor(R.color.colorTextThemeDark);
                break;
            case BLUE:
                color = context.getResources().getColor(R.color.colorTextThemeBlue);
                break;
            default:
                color = context.getResources().getColor(R.color.colorTextThemeDark);
                break;
        }
        return color;
    }

    /**
     * Same lookup as getTabIconColor, kept as a separate entry point for text.
     */
    public int getTextLightColor() {
        if (currentTheme == null) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("theme", 0) == 0) {
                currentTheme = Theme.DARK;
            } else {
                currentTheme = Theme.BLUE;
            }
        }
        int color = 0;
        switch (currentTheme) {
            case DARK:
                color = context.getResources().getColor(R.color.colorTextLightThemeDark);
                break;
            case BLUE:
                color = context.getResources().getColor(R.color.colorTextLightThemeBlue);
                break;
            default:
                color = context.getResources().getColor(R.color.colorTextLightThemeDark);
                break;
        }
        return color;
    }

}
