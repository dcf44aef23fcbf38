/*
 * Robolectric tests that drive MainActivity's timer page through its views, dialogs and list
 * adapter, and drive the bound TimerService directly. startApp binds the service first, then
 * builds the activity on the timer page and refreshes the shared service, controller and activity
 * fields, so a restart inside a test replaces all three. Each added timer's real schedule is
 * allowed exactly one run, which firstSecond waits for and then cancels. After that, runTask
 * builds the private CountdownTimerTask by reflection to play each further second by hand, for a
 * row's TimerHelper and for the service alike. tearDown stops every bound row's helper and then
 * destroys the service.
 */
package com.rennenia.alarmclock;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.dialogs.TimerDialog;
import com.rennenia.alarmclock.helpers.TimerHelper;
import com.rennenia.alarmclock.interfaces.SetTimerClickListener;
import com.rennenia.alarmclock.models.TimerModel;
import com.rennenia.alarmclock.services.TimerService;
import com.rennenia.alarmclock.utils.ThemeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Timers, run from MainActivity's timer page. The app counts with java.util.Timer: each
 * test waits for a schedule's first (immediate) run, then cancels it and runs the app's own
 * CountdownTimerTask by hand for every further second.
 */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {

    /**
     * The instance handed out by bindService; tests call onStartCommand, onDestroy and its task on
     * it directly, so its schedule and notification are under the test's control.
     */
    private TimerService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Clears the cached static instance so each test's activity builds its theme state afresh
        // instead of inheriting one from an earlier test.
        ReflectionHelpers.setStaticField(ThemeManager.class, "themeManager", null);
        startApp();
    }

    @After
    public void tearDown() {
        // Only rows present in the adapter are visited, and rows never bound have a null helper,
        // as deleteWhileOtherRowsWereNeverShown shows, so those are skipped.
        for (TimerModel model : models()) {
            if (model.getTimerHelper() != null) {
                model.getTimerHelper().stopTimer();
            }
        }
        // The service comes from setupService, not from a framework start, so it has to be
        // destroyed by hand.
        service.onDestroy();
    }

    private void startApp() {
        // The service must be registered for binding before the activity is built, or the
        // activity's bindService would get no binder; the "fragment" extra of 1 opens the timer
        // page.
        service = TestDevice.bindTimerService();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", 1)).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, including those posted from the app's Timer
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, 10 ms apart, so about five seconds plus the checks themselves. It
     * idles before every check so that updates posted by background schedules reach the views, and
     * fails the test once the attempts run out.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event stamped with the current uptime and no meta state, dispatched
        // straight to the view and recycled afterwards because obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tapAddButton() {
        View add = activity.findViewById(R.id.timer_set_timer_btn);
        // Down and up at the same point make a tap with no movement; movement between them is
        // handled as a drag instead, as theAddButtonIsDraggedAndStaysPlaced shows.
        touch(add, MotionEvent.ACTION_DOWN, 10, 10);
        touch(add, MotionEvent.ACTION_UP, 10, 10);
        idle();
    }

    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment carries the tag, which tests use to confirm that a dialog has been
        // dismissed.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static NumberPicker picker(AlertDialog dialog, int id) {
        return (NumberPicker) dialog.findViewById(id);
    }

    private void pickTime(int h, int m, int s) {
        // Requires a TimerDialog that is already open, since dialog returns null otherwise and the
        // picker lookup then throws.
        AlertDialog dialog = dialog("TimerDialog");
        picker(dialog, R.id.timer_hours_picker).setValue(h);
        picker(dialog, R.id.timer_minutes_picker).setValue(m);
        picker(dialog, R.id.timer_seconds_picker).setValue(s);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.timers_list_view);
    }

    private ArrayList<TimerModel> models() {
        ArrayList<TimerModel> models = new ArrayList<>();
        // The list and adapter are checked on every pass, so a missing list view or adapter yields
        // an empty result instead of an exception.
        for (int i = 0; list() != null && list().getAdapter() != null && i < list().getAdapter().getCount(); i++) {
            models.add((TimerModel) list().getAdapter().getItem(i));
        }
        return models;
    }

    private TimerHelper helper(int row) {
        // Null for a row whose view was never bound.
        return models().get(row).getTimerHelper();
    }

    private String text(int row, int id) {
        // getChildAt indexes visible child views, so a row number matches a model position only
        // while the list sits at its top.
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /** What the row shows, e.g. "01:29", or "-3" past zero. */
    private String shown(int row) {
        // The minutes view is hidden once a row shows only seconds, as with "0", "30" or "-1".
        TextView minutes = (TextView) list().getChildAt(row).findViewById(R.id.timer_minutes_tv);
        return (minutes.getVisibility() == View.VISIBLE ? minutes.getText() + ":" : "") + text(row, R.id.timer_seconds_tv);
    }

    private void click(int row, int id) {
        list().getChildAt(row).findViewById(id).performClick();
        idle();
    }

    /** Waits for the row's running schedule to show its first second, then stops the schedule. */
    private void firstSecond(final int row, final String expected) throws Exception {
        // Requires a live Timer as well as the expected text, so a view still showing the whole
        // time, such as "01:30" for a 1:30 timer, does not pass before the first run has taken
        // place.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper(row) != null && helper(row).getTimer() != null && shown(row).equals(expected);
            }
        });
        // Cancelling the real schedule here means every later second comes only from tick, which
        // keeps the counts exact.
        helper(row).stopTimer();
    }

    /** Adds a timer through the add button and TimerDialog and waits for its first second. */
    private void addTimer(int m, int s, String afterOneSecond) throws Exception {
        tapAddButton();
        pickTime(0, m, s);
        // A new timer is appended, so its row is the last model index.
        firstSecond(models().size() - 1, afterOneSecond);
    }

    /** One second of a timer, run by its own CountdownTimerTask. */
    private void tick(int row) throws Exception {
        runTask(TimerHelper.class, helper(row));
    }

    private static <T> void runTask(Class<T> outer, T instance) throws Exception {
        // The nested class is found by its binary name Outer$CountdownTimerTask, and its
        // constructor takes the outer instance as its only parameter; setAccessible allows calling
        // it whatever its declared access.
        Constructor<?> constructor = Class.forName(outer.getName() + "$CountdownTimerTask").getDeclaredConstructor(outer);
        constructor.setAccessible(true);
        ((TimerTask) constructor.newInstance(instance)).run();
        // Applies whatever the task posted to the main looper before the test reads the views.
        idle();
    }

    /**
     * Delivers the first recorded start to TimerService (an add asks twice; one is enough), then
     * stops its schedule so its seconds are run by hand.
     */
    private void deliverServiceStart() {
        // Each call consumes one recorded start, so the second start recorded by an add stays
        // queued.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(TimerService.class.getName(), start.getComponent().getClassName());
        // Passes flags 0 and startId 1; the start begins the service's own schedule, which the
        // private stopTimer, called by reflection, cancels at once.
        service.onStartCommand(start, 0, 1);
        ReflectionHelpers.callInstanceMethod(service, "stopTimer");
    }

    private String notificationText() {
        // The text read is EXTRA_TEXT of the notification last passed to startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private int musicVolume() {
        // Compared with the value taken before an alarm, this shows whether the app raised the
        // music stream while ringing and lowered it again afterwards.
        return ((AudioManager) activity.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void addRefusesZeroThenCountsDownStoresAndFeedsTheService() throws Exception {
        tapAddButton();
        pickTime(0, 0, 0);
        // A time of zero is refused with a toast, and the dialog stays open for a second try.
        assertEquals(activity.getString(R.string.choose_correct_time), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog("TimerDialog").isShowing());

        pickTime(0, 1, 30);
        assertNull(dialog("TimerDialog"));
        assertEquals(View.GONE, activity.findViewById(R.id.no_timers_layout).getVisibility());
        assertEquals("01:30", shown(0));
        // 1 min 30 s is stored as 90,000 ms of original time.
        assertEquals(90000, new DbHelper(activity).getTimers().get(0).getOriginalTime());

        firstSecond(0, "01:29");
        tick(0);
        assertEquals("01:28", shown(0));
        assertEquals(activity.getString(R.string.stop), text(0, R.id.timer_stop_btn));
        // The service's list holds the very model shown in the row, so the service sees each
        // second the row counts.
        assertSame(models().get(0), service.getTimerModels().get(0));

        deliverServiceStart();
        runTask(TimerService.class, service);
        // Both sides show 01:28: the service formats the same helper that the row's tick advanced.
        assertEquals("01:28", notificationText());
    }

    @Test
    public void stopPausesAndStoresStartResumes() throws Exception {
        addTimer(1, 30, "01:29");
        tick(0);
        click(0, R.id.timer_stop_btn);
        assertFalse(helper(0).isRunning());
        assertNull(helper(0).getTimer());
        assertEquals(activity.getString(R.string.start), text(0, R.id.timer_stop_btn));
        assertEquals(activity.getString(R.string.reset), text(0, R.id.timer_reset_btn));
        // Pausing the last running timer sends a stop request to the service.
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        assertEquals("01:28", shown(0));
        DbHelper dbHelper = new DbHelper(activity);
        // is_set stays 1 after a pause, so a paused timer still counts as set when it is loaded
        // again.
        Cursor stored = dbHelper.getReadableDatabase().rawQuery("SELECT is_set FROM timers", null);
        assertTrue(stored.moveToFirst());
        assertEquals(1, stored.getInt(0));
        stored.close();
        dbHelper.close();

        click(0, R.id.timer_stop_btn);
        // Resuming continues from 01:28, so the next schedule's first run shows 01:27, not a time
        // counted from the start.
        firstSecond(0, "01:27");
        assertTrue(helper(0).isRunning());
        assertEquals(activity.getString(R.string.stop), text(0, R.id.timer_stop_btn));
        assertEquals("+30s", text(0, R.id.timer_reset_btn));
    }

    @Test
    public void plus30WhileRunningAndResetWhileStopped() throws Exception {
        addTimer(1, 30, "01:29");
        // While running, this button adds 30 s, so 01:29 becomes 01:59.
        click(0, R.id.timer_reset_btn);
        assertEquals("01:59", shown(0));
        tick(0);
        assertEquals("01:58", shown(0));

        click(0, R.id.timer_stop_btn);
        // While stopped, the same button restores the original 01:30 and leaves the timer stopped.
        click(0, R.id.timer_reset_btn);
        assertEquals("01:30", shown(0));
        assertEquals(activity.getString(R.string.start), text(0, R.id.timer_stop_btn));
    }

    @Test
    public void tapOnTheCardEditsAndRestarts() throws Exception {
        addTimer(1, 30, "01:29");
        click(0, R.id.timer_card);
        // The dialog opens preset with the timer's original 1:30, split into hours, minutes and
        // seconds.
        AlertDialog dialog = dialog("TimerDialog");
        assertEquals(0, picker(dialog, R.id.timer_hours_picker).getValue());
        assertEquals(1, picker(dialog, R.id.timer_minutes_picker).getValue());
        assertEquals(30, picker(dialog, R.id.timer_seconds_picker).getValue());

        pickTime(0, 2, 0);
        assertEquals("02:00", shown(0));
        // Two minutes are stored as 120,000 ms, and the timer starts again from 02:00.
        assertEquals(120000, new DbHelper(activity).getTimers().get(0).getOriginalTime());
        firstSecond(0, "01:59");
        assertEquals(activity.getString(R.string.stop), text(0, R.id.timer_stop_btn));
    }

    @Test
    public void deleteAsksFirstAndTheLastShowsTheEmptyPage() throws Exception {
        addTimer(1, 30, "01:29");
        click(0, R.id.timer_delete_btn);
        // The negative button keeps the row and leaves its timer running.
        dialog("AreYouSureDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, models().size());
        assertTrue(helper(0).isRunning());

        click(0, R.id.timer_delete_btn);
        dialog("AreYouSureDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, models().size());
        assertEquals(0, list().getChildCount());
        assertTrue(new DbHelper(activity).getTimers().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_timers_layout).getVisibility());
        // Removing the last timer also sends a stop request to the service.
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
    }

    @Test
    public void atZeroTheToneBlinksCountsBelowZeroAndWakesTheTimerPage() throws Exception {
        int volume = musicVolume();
        // A 1 s timer shows "0" after its first run, which sets off the alarm state checked below.
        addTimer(0, 1, "0");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(android.graphics.Color.RED, ((TextView) list().getChildAt(0).findViewById(R.id.timer_seconds_tv)).getCurrentTextColor());
        assertNotNull(list().getChildAt(0).findViewById(R.id.timer_seconds_tv).getAnimation());
        assertTrue(musicVolume() > volume);

        deliverServiceStart();
        // One more second goes past zero; the row shows a signed count and hides the minutes.
        tick(0);
        assertEquals("-1", shown(0));
        runTask(TimerService.class, service);
        assertEquals("-1" + activity.getString(R.string.timer_s), notificationText());
        // The service's run starts MainActivity, and that intent is replayed below to check how
        // the activity reacts.
        Intent wake = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), wake.getComponent().getClassName());
        // Clearing the flag and turning to page 0 first makes the effects of the wake intent
        // visible.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        controller.newIntent(wake);
        idle();
        assertEquals(1, activity.getCurrentFragment());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        click(0, R.id.timer_stop_btn);
        // Stopping the expired timer restores the music volume recorded at the start.
        assertEquals(volume, musicVolume());
    }

    private boolean keyguardEnabled() {
        // Reads the enabled state that Robolectric's shadow reports for a keyguard lock taken from
        // KeyguardManager.
        return shadowOf(((KeyguardManager) activity.getSystemService(KeyguardManager.class)).newKeyguardLock("test")).isEnabled();
    }

    @Test
    public void theKeyguardComesBackWhenTheAlertEnds() throws Exception {
        addTimer(0, 1, "0");
        deliverServiceStart();
        tick(0);
        runTask(TimerService.class, service);
        assertFalse(keyguardEnabled());
        // The timer is running, so this button adds 30 s: -1 s becomes 29 s, the alert ends, and
        // the service re-enables the keyguard.
        click(0, R.id.timer_reset_btn);
        runTask(TimerService.class, service);
        assertTrue(keyguardEnabled());

        // After the +30 s the timer time is 31,000 ms, so 32,000 ms elapsed gives -1,000 ms, past
        // zero again, which brings the alert back.
        helper(0).setElapsedTime(32000);
        runTask(TimerService.class, service);
        assertFalse(keyguardEnabled());
        // Destroying the service during an alert re-enables the keyguard.
        service.onDestroy();
        assertTrue(keyguardEnabled());
    }

    @Test
    public void aRowBoundAgainInItsFirstSecondCountsDownOnce() throws Exception {
        tapAddButton();
        pickTime(0, 1, 30);
        // Binding the visible row again through its recycled view must not start a second schedule
        // for the same timer.
        list().getAdapter().getView(0, list().getChildAt(0), list());
        firstSecond(0, "01:29");
        // Waiting past one more second lets any second schedule left running advance the count,
        // which the unchanged text rules out.
        Thread.sleep(1500);
        idle();
        assertEquals("01:29", shown(0));
    }

    @Test
    public void plus30InTheFirstSecondLeavesTheStartAsItIs() throws Exception {
        tapAddButton();
        pickTime(0, 1, 30);
        // Pressed before the schedule's first run, the button does not add 30 s: the first run
        // still shows 01:29, not 01:59.
        click(0, R.id.timer_reset_btn);
        firstSecond(0, "01:29");
    }

    @Test
    public void deleteWhileOtherRowsWereNeverShown() throws Exception {
        DbHelper dbHelper = new DbHelper(activity);
        for (int i = 1; i <= 20; i++) {
            // Twenty timers of 60 s each are written straight to the database, more than the page
            // binds as rows.
            dbHelper.addTimer(new TimerModel(i, 60000));
        }
        controller.pause().stop().destroy();
        startApp();
        // Rows the list never showed have no helper, and deleting row 0 must still remove exactly
        // one timer from both the adapter and the database.
        assertNull(helper(19));
        click(0, R.id.timer_delete_btn);
        dialog("AreYouSureDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(19, models().size());
        assertEquals(19, dbHelper.getTimers().size());
    }

    @Test
    public void afterARestartTheStoredTimersAreSetButNotRunning() throws Exception {
        addTimer(1, 30, "01:29");
        click(0, R.id.timer_stop_btn);
        controller.pause().stop().destroy();
        startApp();
        assertEquals(1, models().size());
        // After a restart a paused timer shows its original 01:30 rather than the 01:28 it had
        // reached, and it waits for start.
        assertEquals("01:30", shown(0));
        assertFalse(helper(0).isRunning());
        assertEquals(activity.getString(R.string.start), text(0, R.id.timer_stop_btn));
        assertEquals(View.GONE, activity.findViewById(R.id.no_timers_layout).getVisibility());
    }

    @Test
    public void theAddButtonIsDraggedAndStaysPlaced() throws Exception {
        View add = activity.findViewById(R.id.timer_set_timer_btn);
        int left = ((RelativeLayout.LayoutParams) add.getLayoutParams()).leftMargin;
        // The pointer goes down at (100, 500), moves in five steps of 10 px to (50, 450) and comes
        // up there: a drag of 50 px to the left and 50 px up.
        touch(add, MotionEvent.ACTION_DOWN, 100, 500);
        for (int i = 1; i <= 5; i++) {
            touch(add, MotionEvent.ACTION_MOVE, 100 - 10 * i, 500 - 10 * i);
        }
        touch(add, MotionEvent.ACTION_UP, 50, 450);
        idle();
        // A drag does not open the dialog the way a tap does.
        assertNull(dialog("TimerDialog"));
        // The left margin is stored reduced by the 50 px dragged; the stored top margin is read
        // back for the check after the restart.
        assertEquals(left - 50, PreferenceManager.getDefaultSharedPreferences(activity).getInt("timer_add_left_margin", 0));
        int top = PreferenceManager.getDefaultSharedPreferences(activity).getInt("timer_add_top_margin", 0);

        controller.pause().stop().destroy();
        startApp();
        add = activity.findViewById(R.id.timer_set_timer_btn);
        // A new activity places the button at the stored margins.
        assertEquals(left - 50, add.getLeft());
        assertEquals(top, add.getTop());
    }

    @Test
    public void onlyStoppingOrExtendingTheLastExpiredTimerStopsTheTone() throws Exception {
        int volume = musicVolume();
        addTimer(0, 1, "0");
        addTimer(0, 1, "0");
        // Stopping one of two expired timers keeps the volume raised while the other still rings.
        click(0, R.id.timer_stop_btn);
        assertTrue(musicVolume() > volume);
        click(1, R.id.timer_reset_btn);
        assertEquals("30", shown(1));
        assertEquals(volume, musicVolume());
        // Two expiries produced a single tone, and extending the last one to 30 s restored the
        // volume.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void timerHelperCountsElapsedAndAddedTime() {
        TimerHelper helper = new TimerHelper();
        helper.setTime(60000);
        // Each tick takes 1,000 ms away: 60,000 gives 59,000 and then 58,000.
        assertEquals(59000, helper.tick());
        assertEquals(58000, helper.tick());
        helper.addTime(5000);
        assertEquals(63000, helper.getTime());
        // addTime raises the timer time from 60,000 to 65,000; with 2,000 ms elapsed, the
        // remaining time is 65,000 − 2,000 = 63,000.
        assertEquals(65000, helper.getTimerTime());
        assertEquals(2000, helper.getElapsedTime());
        helper.reset();
        // reset returns both values to the 60,000 given to setTime.
        assertEquals(60000, helper.getTime());
        assertEquals(60000, helper.getTimerTime());
    }

    @Test
    public void timerDialogShowsAndGivesMilliseconds() {
        final long[] picked = {0};
        TimerDialog timerDialog = new TimerDialog();
        Bundle args = new Bundle();
        // 3,723,000 ms is 1 h 2 min 3 s, which the pickers show as 1, 2 and 3.
        args.putLong("time", 3723000);
        timerDialog.setArguments(args);
        timerDialog.setClickListener(new SetTimerClickListener() {
            public void setTimerOnOkClick(long time) {
                picked[0] = time;
            }

            public void setTimerOnCancelClick() {
            }
        });
        timerDialog.show(activity.getSupportFragmentManager(), "TimerDialog");
        idle();
        AlertDialog dialog = dialog("TimerDialog");
        assertEquals(1, picker(dialog, R.id.timer_hours_picker).getValue());
        assertEquals(2, picker(dialog, R.id.timer_minutes_picker).getValue());
        assertEquals(3, picker(dialog, R.id.timer_seconds_picker).getValue());
        pickTime(99, 59, 59);
        // 99 h 59 min 59 s is 359,999 s, which the dialog passes on in milliseconds.
        assertEquals(359999000L, picked[0]);
    }

    private static TimerModel timer(long time, boolean running) {
        // The model has a helper with its time and running flag set but no live schedule, so the
        // service's checks read fixed values.
        TimerModel model = new TimerModel(1, time);
        model.setTimerHelper(new TimerHelper());
        model.getTimerHelper().setTime(time);
        model.getTimerHelper().setIsRunning(running);
        return model;
    }

    @Test
    public void aSecondStartOfTheServiceCancelsTheFirstSchedule() {
        service.setTimerModels(new ArrayList<>(Arrays.asList(timer(60000, true))));
        service.onStartCommand(new Intent(activity, TimerService.class), 0, 1);
        // The first Timer is taken from the service's field before the second start replaces it.
        Timer first = ReflectionHelpers.getField(service, "timer");
        service.onStartCommand(new Intent(activity, TimerService.class), 0, 2);
        service.onDestroy();
        try {
            // Timer.schedule throws IllegalStateException once a Timer has been cancelled, so the
            // throw shows the second start cancelled the first schedule.
            first.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the first schedule still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void serviceShowsTheShortestRunningTimeAndStopsWhenNoneRuns() throws Exception {
        TimerModel first = timer(3724000, true);
        TimerModel second = timer(3723000, true);
        // Of the four models, only first (1:02:04) and second (1:02:03) are running; the stopped
        // 10 s timer and the model with no helper do not count.
        service.setTimerModels(new ArrayList<>(Arrays.asList(first, timer(10000, false), second, new TimerModel(2, 5000))));
        service.onStartCommand(new Intent(activity, TimerService.class), 0, 1);
        ReflectionHelpers.callInstanceMethod(service, "stopTimer");
        runTask(TimerService.class, service);
        // The shortest running time, 3,723,000 ms, is shown as h:mm:ss.
        assertEquals("1:02:03", notificationText());

        // The elapsed time exceeds the timer time by 65,000 ms, so the notification shows -65 with
        // the seconds suffix, and the service keeps running.
        second.getTimerHelper().setElapsedTime(3723000 + 65000);
        runTask(TimerService.class, service);
        assertEquals("-65" + activity.getString(R.string.timer_s), notificationText());
        assertFalse(shadowOf(service).isStoppedBySelf());

        first.getTimerHelper().setIsRunning(false);
        second.getTimerHelper().setIsRunning(false);
        // With no timer running, the service's next run stops itself and leaves the foreground.
        runTask(TimerService.class, service);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
