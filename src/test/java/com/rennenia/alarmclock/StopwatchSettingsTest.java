/*
 * Robolectric tests drive MainActivity through the stopwatch page, the settings dialog reached
 * from the drawer, the two colour themes, the keep-screen-on flag and the drawer rows. setUp and
 * tearDown null the static ThemeManager and StopperHelper instance fields by reflection, so no
 * test begins with an instance an earlier test left behind. tearDown also destroys every activity
 * that start() recorded and that is still alive. The helpers open the activity on a page through
 * the "fragment" extra and drain the main looper after each click. They also fake elapsed time by
 * shifting the stopwatch's stored timestamps instead of waiting.
 */
package com.rennenia.alarmclock;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.adapters.LapsListAdapter;
import com.rennenia.alarmclock.adapters.RecyclerViewAdapter;
import com.rennenia.alarmclock.fragments.StoperFragment;
import com.rennenia.alarmclock.helpers.StopperHelper;
import com.rennenia.alarmclock.models.LapModel;
import com.rennenia.alarmclock.services.StopwatchService;
import com.rennenia.alarmclock.utils.ThemeManager;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.sidemenu.ApplibSideMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The stopwatch page, the settings dialog and its themes, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * restart() destroys older controllers itself, so tearDown checks isDestroyed before
     * destroying each one; destroying one twice is avoided.
     */
    private final ArrayList<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ThemeManager.class, "themeManager", null);
        ReflectionHelpers.setStaticField(StopperHelper.class, "stopperHelper", null);
        TestDevice.bindTimerService();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        ReflectionHelpers.setStaticField(ThemeManager.class, "themeManager", null);
        ReflectionHelpers.setStaticField(StopperHelper.class, "stopperHelper", null);
    }

    /**
     * The page goes in as the "fragment" extra; the tests use 0 for the first page and 2 for the
     * stopwatch, which is also view pager item 2. setup() runs create, start and resume, and
     * idle() then runs what they posted.
     */
    private MainActivity start(int page) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("fragment", page)).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Leaves the app (back) and opens it again. */
    private MainActivity restart(int page) {
        // Needs at least one earlier start(), or the index is -1 and get throws. The newest
        // activity is destroyed before its replacement is built.
        started.get(started.size() - 1).pause().stop().destroy();
        return start(page);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performClick runs the listener at once; idling afterwards runs anything the listener posted
     * to the main looper.
     */
    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the stopwatch's own Timer redraw the digits. */
    private static void tick() throws InterruptedException {
        // The stopwatch redraws from its own Timer thread. The 30 ms real sleep gives that thread
        // a chance to post an update, which idle() then runs on the main looper.
        Thread.sleep(30);
        idle();
    }

    /** As if ms had passed on the stopwatch: every moment it holds moves back. */
    private static void pass(StopperHelper helper, long ms) {
        // Moving every non-zero stored moment back by ms makes "now minus moment" grow by ms. For
        // example, startTime 100_000 shifted by 65_000 becomes 35_000, so 65 s more appear to have
        // passed. Fields still at zero stay zero, and the three fields must hold longs.
        for (String field : new String[]{"startTime", "lastLapTime", "stopTime"}) {
            long value = ReflectionHelpers.<Long>getField(helper, field);
            if (value != 0) {
                ReflectionHelpers.setField(helper, field, value - ms);
            }
        }
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers open
     * the drawer and idle first.
     */
    private static View drawerRow(MainActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.drawer_recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Drawer row 4 opens settings; the dialog is reached through the fragment tagged
     * "SettingsDialog" rather than through the view tree.
     */
    private static AlertDialog openSettings(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        click(drawerRow(activity, 4));
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsDialog");
        return (AlertDialog) fragment.getDialog();
    }

    private static int color(int res) {
        return RuntimeEnvironment.getApplication().getResources().getColor(res);
    }

    /**
     * Fails with ClassCastException when the background is not a plain ColorDrawable.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static boolean screenKeptOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Covers the stopwatch's whole run: start, two laps, the service notification, a restart of
     * the app, stop, then reset.
     */
    @Test
    public void stopwatchStartsLapsStopsAndResetsAndKeepsItsStateOverANewStart() throws Exception {
        MainActivity activity = start(2);
        // Clears services started during activity startup, so the next started service is the one
        // the start click asked for.
        shadowOf(app).clearStartedServices();
        click(activity.findViewById(R.id.start_btn));
        assertEquals("Stop", text(activity, R.id.start_btn));
        assertEquals("Lap", text(activity, R.id.reset_btn));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(StopwatchService.class.getName(), service.getComponent().getClassName());

        // After 65 s are faked, the minutes field reads "01". Two lap clicks 3 s apart follow, and
        // the list shows the newest lap first. So row 0 is lap "02" with lap time 00:00:03.xx and
        // a total of 65 + 3 = 68 s, which reads as 00:01:08.
        pass(StopperHelper.getInstance(), 65_000);
        tick();
        assertEquals("01", text(activity, R.id.stoper_minutes_tv));
        click(activity.findViewById(R.id.reset_btn));
        pass(StopperHelper.getInstance(), 3_000);
        click(activity.findViewById(R.id.reset_btn));
        ListView laps = (ListView) activity.findViewById(R.id.lap_list_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopper_total_tv).getVisibility());
        assertEquals(2, laps.getAdapter().getCount());
        View newest = laps.getAdapter().getView(0, null, laps);
        assertEquals("02", ((TextView) newest.findViewById(R.id.lap_id_tv)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.lap_time_tv)).getText().toString().startsWith("00:00:03."));
        assertTrue(((TextView) newest.findViewById(R.id.lap_total_tv)).getText().toString().startsWith("00:01:0"));

        // The device runs the service it was asked for: its notification shows the time and lap.
        ServiceController<StopwatchService> controller = Robolectric.buildService(StopwatchService.class, service).create().startCommand(0, 1);
        Notification notification = null;
        // The service is run by hand from the recorded intent. Its foreground notification is
        // polled every 10 ms, at most 200 times, until its text reads "Lap 3", the lap in progress
        // after two finished laps. Its title holds the running time.
        for (int i = 0; i < 200 && (notification == null || !"Lap 3".equals(String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)))); i++) {
            Thread.sleep(10);
            notification = shadowOf(controller.get()).getLastForegroundNotification();
        }
        assertEquals("Lap 3", String.valueOf(notification.extras.get(Notification.EXTRA_TEXT)));
        assertTrue(String.valueOf(notification.extras.get(Notification.EXTRA_TITLE)).startsWith("00:01:"));

        // Leaving and coming back keeps the running count and the laps.
        activity = restart(2);
        assertEquals("Stop", text(activity, R.id.start_btn));
        assertEquals(2, ((ListView) activity.findViewById(R.id.lap_list_view)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopper_total_tv).getVisibility());

        // Drains stops recorded earlier, so the next stopped service is the one the stop click
        // causes.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        click(activity.findViewById(R.id.start_btn));
        assertEquals("Start", text(activity, R.id.start_btn));
        assertEquals("Reset", text(activity, R.id.reset_btn));
        assertEquals(StopwatchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After stopping, the digits must not change between two ticks, and they still begin with
        // minute "01".
        controller.destroy();
        tick();
        String frozen = text(activity, R.id.stoper_minutes_tv) + text(activity, R.id.stoper_seconds_tv) + text(activity, R.id.stoper_milliseconds_tv);
        assertTrue(frozen, frozen.startsWith("01"));
        tick();
        assertEquals(frozen, text(activity, R.id.stoper_minutes_tv) + text(activity, R.id.stoper_seconds_tv) + text(activity, R.id.stoper_milliseconds_tv));

        // Reset while stopped zeroes all six digits, empties the lap list and hides the total
        // line.
        click(activity.findViewById(R.id.reset_btn));
        assertEquals("000000", text(activity, R.id.stoper_minutes_tv) + text(activity, R.id.stoper_seconds_tv) + text(activity, R.id.stoper_milliseconds_tv));
        assertEquals(0, ((ListView) activity.findViewById(R.id.lap_list_view)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.stopper_total_tv).getVisibility());
    }

    /**
     * java.util.Timer throws IllegalStateException from schedule once it is cancelled. So
     * scheduling on the Timer taken from the "timer" field after the first start proves that the
     * second start cancelled it. fail throws an AssertionError, which the catch does not swallow.
     */
    @Test
    public void aSecondStartOfTheServiceCancelsTheFirstSchedule() {
        ServiceController<StopwatchService> controller = Robolectric.buildService(StopwatchService.class).create().startCommand(0, 1);
        Timer first = ReflectionHelpers.getField(controller.get(), "timer");
        controller.startCommand(0, 2).destroy();
        try {
            first.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the first schedule still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    /**
     * One lap is recorded before the activity starts, so the lap list has a row whose colours can
     * be checked. Picking row 1 of the theme list stores theme 1. It then recolours the toolbar,
     * tabs, page containers, lap row and the open dialog's button and background at once.
     * Afterwards row 1's radio button is the checked one.
     */
    @Test
    public void blueThemeRecoloursAtOnceAndIsKeptOverARestart() {
        StopperHelper.getInstance().start();
        StopperHelper.getInstance().lap();
        StopperHelper.getInstance().stop();
        MainActivity activity = start(0);
        AlertDialog dialog = openSettings(activity);
        ListView themes = (ListView) dialog.findViewById(R.id.themes_list_view);
        assertTrue(((RadioButton) themes.getChildAt(0).findViewById(R.id.themes_list_row_rb)).isChecked());

        shadowOf(themes).performItemClick(1);
        idle();
        int blue = color(R.color.colorBackgroundThemeBlue);
        // The default 0 differs from the expected 1, so the assertion passes only if the key was
        // written.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("theme", 0));
        assertEquals(color(R.color.colorPrimaryThemeBlue), background(activity.findViewById(R.id.toolbar)));
        assertEquals(color(R.color.colorPrimaryThemeBlue), background(activity.findViewById(R.id.tab_layout)));
        assertEquals(blue, background(activity.findViewById(R.id.main_fragment_container)));
        assertEquals(blue, background(activity.findViewById(R.id.main_timer_container)));
        assertEquals(blue, background(activity.findViewById(R.id.stopper_main_layout)));
        View lapRow = ((ListView) activity.findViewById(R.id.lap_list_view)).getChildAt(0);
        assertEquals(color(R.color.colorBackgroundLightThemeBlue), background(lapRow));
        assertEquals(color(R.color.colorTextLightThemeBlue), ((TextView) lapRow.findViewById(R.id.lap_time_tv)).getCurrentTextColor());
        assertEquals(color(R.color.colorAccentThemeBlue), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        assertEquals(color(R.color.colorPrimaryThemeBlue), ((ColorDrawable) dialog.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(((RadioButton) themes.getChildAt(1).findViewById(R.id.themes_list_row_rb)).isChecked());

        // A new start, in a new process: the theme comes from the preference.
        ReflectionHelpers.setStaticField(ThemeManager.class, "themeManager", null);
        // With the ThemeManager instance cleared as in a new process, the blue colours after the
        // restart can only come from the stored preference.
        activity = restart(0);
        assertEquals(color(R.color.colorPrimaryThemeBlue), background(activity.findViewById(R.id.toolbar)));
        assertEquals(blue, background(activity.findViewById(R.id.stopper_main_layout)));
        dialog = openSettings(activity);
        themes = (ListView) dialog.findViewById(R.id.themes_list_view);
        assertTrue(((RadioButton) themes.getChildAt(1).findViewById(R.id.themes_list_row_rb)).isChecked());

        shadowOf(themes).performItemClick(0);
        idle();
        // The default 1 makes this pass only if 0 was actually stored; choosing row 0 brings back
        // the dark colours.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("theme", 1));
        assertEquals(color(R.color.colorPrimaryThemeDark), background(activity.findViewById(R.id.toolbar)));
        assertEquals(color(R.color.colorBackgroundThemeDark), background(activity.findViewById(R.id.main_fragment_container)));
    }

    /**
     * The flag is set only while pager item 2 shows, and the checkbox, checked by default, toggles
     * it at once. After a third click leaves it unchecked, leaving page 2 and coming back shows
     * the stored false is honoured.
     */
    @Test
    public void screenIsKeptOnWhileTheStopwatchShowsAsTheSettingSays() {
        MainActivity activity = start(0);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertFalse(screenKeptOn(activity));
        pager.setCurrentItem(2);
        idle();
        assertTrue(screenKeptOn(activity));
        pager.setCurrentItem(1);
        idle();
        assertFalse(screenKeptOn(activity));

        pager.setCurrentItem(2);
        idle();
        CheckBox box = (CheckBox) openSettings(activity).findViewById(R.id.dialog_settings_keep_screen_on_cbx);
        assertTrue(box.isChecked());
        click(box);
        // The default true means false here proves the preference was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("keep_screen_on_stopwatch", true));
        assertFalse(screenKeptOn(activity));
        click(box);
        assertTrue(screenKeptOn(activity));
        click(box);

        pager.setCurrentItem(0);
        idle();
        pager.setCurrentItem(2);
        idle();
        assertFalse(screenKeptOn(activity));
    }

    @Test
    public void stopwatchOpenedAtStartKeepsTheScreenOn() {
        // Opening straight on page 2 sets the flag without any page change.
        assertTrue(screenKeptOn(start(2)));
    }

    /**
     * The default true passed to isAnalyticsOn makes the false result come from the stored value.
     * Reopening the dialog after the positive button shows that the checkbox reads the stored
     * state.
     */
    @Test
    public void analyticsSettingIsStoredAndShownWhenReopened() {
        MainActivity activity = start(0);
        AlertDialog dialog = openSettings(activity);
        CheckBox box = (CheckBox) dialog.findViewById(R.id.dialog_settings_analytics_cbx);
        assertTrue(box.isChecked());
        click(box);
        assertFalse(Settings.isAnalyticsOn(app, true));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));

        dialog = openSettings(activity);
        assertFalse(((CheckBox) dialog.findViewById(R.id.dialog_settings_analytics_cbx)).isChecked());
    }

    /**
     * Rows 3, 2 and 1 select pager items 2, 1 and 0 and close the drawer. Going downward from page
     * 0, every click changes the page. Row 5 holds the footer, whose like button starts an
     * ACTION_VIEW on the link string resource.
     */
    @Test
    public void drawerRowsSwitchPagesOrOpenSettingsAndTheFooterOpensTheLink() {
        MainActivity activity = start(0);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        for (int row = 3; row >= 1; row--) {
            drawer.openDrawer(GravityCompat.START);
            idle();
            click(drawerRow(activity, row));
            assertEquals(row - 1, pager.getCurrentItem());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        assertNotNull(openSettings(activity));

        click(drawerRow(activity, 5).findViewById(R.id.buttonFbLike));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.applib_exa_fblink), browser.getDataString());
    }

    /**
     * With five titles the fifth shows at row 5 and the footer moves to row 6, so the footer's
     * position follows the number of titles rather than a fixed index.
     */
    @Test
    public void drawerFooterFollowsTheTitlesItIsGiven() {
        MainActivity activity = start(0);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.drawer_recycler_view);
        int[] icons = {R.drawable.tab_alarm, R.drawable.tab_timer, R.drawable.tab_stopwatch, R.drawable.ic_settings, R.drawable.ic_alarm};
        list.setAdapter(new RecyclerViewAdapter(new String[]{"a", "b", "c", "d", "e"}, icons, activity));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        assertEquals("e", ((TextView) drawerRow(activity, 5).findViewById(R.id.drawer_row_text)).getText().toString());
        assertNotNull(drawerRow(activity, 6).findViewById(R.id.buttonFbLike));
    }

    @Test
    public void sideMenuIconTintsFromOneResourceStayApart() {
        // Both items load the same drawable resource. Building the blue one after the red one must
        // leave the red item's filter red with SRC_IN.
        ApplibSideMenuItem red = new ApplibSideMenuItem.Builder(app, R.drawable.ic_settings, R.string.drawer_settings).setIconColorFilter(Color.RED).build();
        new ApplibSideMenuItem.Builder(app, R.drawable.ic_settings, R.string.drawer_settings).setIconColorFilter(Color.BLUE).build();
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), red.getItemIcon().getColorFilter());
    }

    /**
     * Trace: 10 s then lap 1, which has a lap time of 10 s and a total of 10 s. Then 3 s more and
     * stop, so elapsed is 13 s. The 5 s faked while stopped shift all three moments alike, so
     * elapsed stays 13 s. After restarting and 2 s more, lap 2 measures 3 + 2 = 5 s from lap 1
     * with a total of 15 s; the pause counts in neither. Each check allows 5 ms.
     */
    @Test
    public void lapsMeasureFromThePreviousLapAndTotalsLeaveOutPauses() {
        StopperHelper helper = StopperHelper.getInstance();
        helper.start();
        pass(helper, 10_000);
        LapModel first = helper.lap();
        pass(helper, 3_000);
        helper.stop();
        pass(helper, 5_000);
        assertEquals(13_000, helper.getElapsedTime(), 5);
        helper.start();
        pass(helper, 2_000);
        LapModel second = helper.lap();

        assertEquals(1, first.getId());
        assertEquals(10_000, first.getLapTime(), 5);
        assertEquals(10_000, first.getTotalTime(), 5);
        assertEquals(2, second.getId());
        assertEquals(5_000, second.getLapTime(), 5);
        assertEquals(15_000, second.getTotalTime(), 5);
        assertEquals(Arrays.asList(first, second), helper.getLaps());

        helper.reset();
        assertFalse(helper.isStarted());
        assertEquals(0, helper.getLaps().size());
    }

    /**
     * Laps added later appear first, and ids are padded to two digits. Times show hundredths cut,
     * not rounded: 57 ms gives 00:00:00.05. And 3_723_456 ms is 1 h 2 min 3.456 s, giving
     * 01:02:03.45; 36_061_230 ms gives 10:01:01.23.
     */
    @Test
    public void lapRowsAndDigitsArePaddedAndShowHundredths() {
        MainActivity activity = start(2);
        LapsListAdapter adapter = new LapsListAdapter(activity, new ArrayList<LapModel>());
        adapter.addLap(new LapModel(7, 57, 3_723_456));
        adapter.addLap(new LapModel(12, 61_230, 36_061_230));
        String[][] rows = {{"12", "00:01:01.23", "10:01:01.23"}, {"07", "00:00:00.05", "01:02:03.45"}};
        for (int i = 0; i < rows.length; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.lap_id_tv)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.lap_time_tv)).getText().toString());
            assertEquals(rows[i][2], ((TextView) row.findViewById(R.id.lap_total_tv)).getText().toString());
        }

        Object page = null;
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            // Keeps the last StoperFragment among the manager's fragments, whose private
            // updateTime is then called by reflection.
            page = fragment instanceof StoperFragment ? fragment : page;
        }
        // Minutes, seconds and hundredths, two digits each. 125_430 ms is 2 min 5.43 s, giving
        // "020543". 754_057 ms is 12 min 34.057 s, giving "123405". 5_999_990 ms is 99 min 59.99
        // s, giving "995999", so minutes are not wrapped at 60.
        long[] times = {125_430, 754_057, 5_999_990};
        String[] shown = {"020543", "123405", "995999"};
        for (int i = 0; i < times.length; i++) {
            ReflectionHelpers.callInstanceMethod(page, "updateTime", ClassParameter.from(long.class, times[i]));
            idle();
            assertEquals(shown[i], text(activity, R.id.stoper_minutes_tv) + text(activity, R.id.stoper_seconds_tv) + text(activity, R.id.stoper_milliseconds_tv));
        }
    }

    @Test
    public void storedThemeZeroOrNoneIsDarkAndAnyOtherIsBlue() {
        // Each pair is a stored value and the expected theme (1 blue), and -1 stores nothing, so
        // the first case checks a missing key. Case 2 shows that any non-zero value reads as blue.
        // A fresh ThemeManager is built for each case, so each reads the value just stored.
        int[][] cases = {{-1, 0}, {0, 0}, {1, 1}, {2, 1}};
        for (int[] c : cases) {
            if (c[0] >= 0) {
                PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("theme", c[0]).commit();
            }
            ThemeManager themeManager = new ThemeManager(app);
            boolean blue = c[1] == 1;
            assertEquals(color(blue ? R.color.colorPrimaryThemeBlue : R.color.colorPrimaryThemeDark), themeManager.getPrimaryColor());
            assertEquals(blue ? ThemeManager.Theme.BLUE : ThemeManager.Theme.DARK, themeManager.getCurrentTheme());
            assertEquals(color(blue ? R.color.colorAccentThemeBlue : R.color.colorAccentThemeDark), new ThemeManager(app).getAccentColor());
            assertEquals(color(blue ? R.color.colorBackgroundLightThemeBlue : R.color.colorBackgroundLightThemeDark), new ThemeManager(app).getBackgroundLightColor());
        }
        ThemeManager themeManager = new ThemeManager(app);
        // The preference still holds 2 (blue) here, so the dark background shows that
        // setCurrentTheme overrides what was read at construction.
        themeManager.setCurrentTheme(ThemeManager.Theme.DARK);
        assertEquals(color(R.color.colorBackgroundThemeDark), themeManager.getBackgroundColor());
    }
}
