/*
 * Checks MainActivity's paged layout in Robolectric: the tab and pager counts, the page chosen by
 * the "fragment" extra, that each page's views are present, and that page backgrounds follow a
 * theme set after the activity is recreated.
 */
package com.rennenia.alarmclock;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.utils.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Clears ThemeManager's static instance so a theme chosen in one test does not leak into
        // the next.
        ReflectionHelpers.setStaticField(ThemeManager.class, "themeManager", null);
        TestDevice.bindTimerService();
    }

    @Test
    public void startsWithThreePagesAndThePageFromTheExtra() {
        // The extra asks for page index 2, the third of the three tabs asserted below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("fragment", 2)).setup().get();
        // Drains posted main-thread work so the pager and its pages are laid out before the views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // With no alarms stored, the empty-state layout is expected to be shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_alarms_layout).getVisibility());
        assertTrue(activity.findViewById(R.id.timers_list_view) != null);
        assertTrue(activity.findViewById(R.id.lap_list_view) != null);
    }

    @Test
    public void pagesRestoredFromSavedStateFollowTheTheme() {
        // recreate() rebuilds the activity so its pages come from saved state rather than first
        // creation.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.setTheme(ThemeManager.Theme.BLUE);

        // Both containers are expected to take the blue theme's background colour.
        int blue = activity.getResources().getColor(R.color.colorBackgroundThemeBlue);
        assertEquals(blue, ((ColorDrawable) activity.findViewById(R.id.main_fragment_container).getBackground()).getColor());
        assertEquals(blue, ((ColorDrawable) activity.findViewById(R.id.main_timer_container).getBackground()).getColor());
    }
}
