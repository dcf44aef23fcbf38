/*
 * Runs the alarm clock's ringing path under Robolectric: alarms are stored and scheduled through
 * AlarmHelper, their scheduled broadcasts are sent by hand, and the AlarmActivity each broadcast
 * starts is built and clicked. The tests then read shadows of AlarmManager, MediaPlayer, Vibrator
 * and the application's queues of started activities and services to see what each step scheduled,
 * played or notified. The "playing" default shared preference serves as the ringing flag the
 * checks read. Helpers pop those queues as they read them, so a test sees only starts newer than
 * its last read. Screen updates driven by Timer threads are awaited by polling while the main
 * looper is idled.
 */
package com.rennenia.alarmclock;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.rennenia.alarmclock.activities.AlarmActivity;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.enums.SoundType;
import com.rennenia.alarmclock.helpers.AlarmHelper;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.services.AlarmService;
import com.rennenia.alarmclock.utils.ResheduleAlarmWorker;
import com.rennenia.alarmclock.utils.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ringing, nap, dismiss, notifications and rescheduling. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    /**
     * The only URI given media info in setUp, so players opened on it can prepare; any other path
     * has none.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/7";
    private Application app;
    /**
     * Every MediaPlayer the code creates, in creation order, so index 0 is the first alarm's
     * player; JUnit makes a new test instance, and so an empty list, for each test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ThemeManager.class, "themeManager", null);
        TestDevice.bindTimerService();
        app = RuntimeEnvironment.getApplication();
        // Registers a 60000 ms track with no preparation delay for RINGTONE.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The create listener is static in ShadowMediaPlayer, so it is set again for each test to
        // feed this instance's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    // Each part, as the program runs it.

    @Test
    public void storedAlarmFiresAndRings() throws Exception {
        // Due at the current minute, repeating on today's weekday only.
        AlarmHelper helper = alarm("Wake", 0, today());
        helper.setSoundType(SoundType.RINGTONE_VIBRATIONS);
        int id = save(helper);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        // fire() sends the broadcast AlarmHelper scheduled and returns the activity it started.
        Intent ring = fire(id);
        assertEquals(AlarmActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(id, ring.getIntExtra("request_code", 0));
        assertEquals("Wake", ring.getStringExtra("name"));
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, ring).setup().get();
        // The hour text is filled by a Timer, so the test waits for it before comparing.
        await(() -> text(activity, R.id.alarm_hour_tv).length() > 0);

        assertEquals(DateFormat.getTimeFormat(app).format(Calendar.getInstance().getTime()),
                text(activity, R.id.alarm_hour_tv));
        assertEquals("Wake", text(activity, R.id.alarm_name_tv));
        MediaPlayer player = players.get(0);
        // The ringtone must loop on the alarm stream while the vibrator runs and the "playing"
        // flag is set.
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        assertTrue(vibrator().isVibrating());
        assertTrue(playing());
        // The service's foreground notification is built from the last intent that started
        // AlarmService.
        Notification ringing = notification(lastAlarmServiceIntent());
        assertEquals(app.getString(R.string.select_to_show_alarm), ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void napSchedulesCountsDownAndReopensFromItsNotification() throws Exception {
        // Passing null days makes a one-shot alarm with no weekdays set.
        AlarmHelper helper = alarm("Nap", 0, null);
        helper.setNapTimeChange(true);
        helper.setSoundType(SoundType.RINGTONE_VIBRATIONS);
        int id = save(helper);
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, fire(id)).setup();
        AlarmActivity activity = controller.get();
        // One press raises the nap from its default of 5 minutes to 10.
        activity.findViewById(R.id.nap_add_btn).performClick();
        assertEquals("10 " + app.getString(R.string.nap_min), text(activity, R.id.nap_tv));
        // Taken before the click, so the trigger must lie within 1000 ms of before plus ten
        // minutes.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.alarm_nap_btn).performClick();
        idle();

        // The nap is scheduled under request code id + 10, apart from the alarm's own code.
        ShadowAlarmManager.ScheduledAlarm nap = scheduled(id + 10);
        assertTrue(shadowOf(nap.operation).isActivityIntent());
        assertEquals(before + 10 * 60000, nap.getTriggerAtMs(), 1000);
        assertFalse(players.get(0).isPlaying());
        assertFalse(vibrator().isVibrating());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_nap_time_container).getVisibility());
        await(() -> text(activity, R.id.alarm_nap_tv).length() > 0);
        // The first countdown tick of a ten-minute nap shows 09:59.
        assertEquals("09:59", text(activity, R.id.alarm_nap_tv));
        AlarmModel stored = new DbHelper(app).checkAlarm(id);
        assertTrue(stored.isNap());
        assertEquals(nap.getTriggerAtMs(), stored.getNapFireTime(), 1000);
        // The stored date string ends with the nap fire time in the device's time format.
        assertTrue(stored.getNapDateString().endsWith(DateFormat.getTimeFormat(app).format(stored.getNapFireTime())));

        // Leaving the screen must clear the ringing flag and swap the notification to the snooze
        // one.
        activity.onBackPressed();
        controller.destroy();
        assertFalse(playing());
        Notification notification = notification(lastAlarmServiceIntent());
        assertEquals(app.getString(R.string.alarm_snooze), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(stored.getNapDateString()));
        // Tapping the notification reopens the screen asking it to show the nap timer.
        notification.contentIntent.send();
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertTrue(reopen.getBooleanExtra("show_nap_timer", false));
        int playersBefore = players.size();
        AlarmActivity shown = Robolectric.buildActivity(AlarmActivity.class, reopen).setup().get();
        await(() -> text(shown, R.id.alarm_nap_tv).length() > 0);
        assertTrue(text(shown, R.id.alarm_nap_tv).matches("09:5\\d"));
        // Showing the countdown again must create no new player and leave the scheduled nap
        // trigger unchanged.
        assertEquals(playersBefore, players.size());
        assertEquals(nap.getTriggerAtMs(), scheduled(id + 10).getTriggerAtMs());
    }

    @Test
    public void dismissOfANappedOneShotTurnsItOffInTheList() throws Exception {
        // One-shot, so dismissing its nap must also turn the alarm off.
        int id = save(alarm("Once", 0, null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, fire(id)).setup();
        AlarmActivity activity = controller.get();
        activity.findViewById(R.id.alarm_nap_btn).performClick();
        idle();
        // The nap fires while the screen shows: the same alarm rings again.
        controller.newIntent(shadowOf(scheduled(id + 10).operation).getSavedIntent());
        idle();
        // The nap's firing opens a second player, which is the one now ringing.
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_nap_card).getVisibility());

        activity.findViewById(R.id.alarm_dismiss_normal_btn).performClick();
        idle();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertFalse(players.get(1).isPlaying());
        // Dismiss cancels the pending nap, so nothing remains under id + 10.
        assertNull(scheduledOrNull(id + 10));
        AlarmModel stored = new DbHelper(app).checkAlarm(id);
        assertFalse(stored.isNap());
        assertFalse(stored.isActive());
        assertFalse(playing());
        ListView list = (ListView) main.findViewById(R.id.alarms_list_view);
        // The main list marks the now inactive alarm by drawing its row card at alpha 0.4.
        assertEquals(0.4f, list.getChildAt(0).findViewById(R.id.alarms_list_row_card).getAlpha(), 0.001);
    }

    @Test
    public void slideDismissesOnceTheFingerTravelsDividerMinusButton() throws Exception {
        AlarmHelper helper = alarm("Slide", 0, today());
        helper.setSlideToDismiss(true);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, fire(save(helper))).setup().get();
        idle();
        // With slide-to-dismiss set, the dismiss button card is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.alarm_dismiss_card).getVisibility());
        View button = activity.findViewById(R.id.alarm_dismiss_img);
        // Distance the button may move inside the divider; e.g. a 300 px divider and a 60 px
        // button give 240.
        int travel = activity.findViewById(R.id.alarm_dismiss_divider).getWidth() - button.getWidth();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // The finger starts at the button's horizontal centre on screen.
        int x = at[0] + button.getWidth() / 2;
        // The button's resting left margin, from which the drag offsets are measured.
        int rest = ((RelativeLayout.LayoutParams) button.getLayoutParams()).leftMargin;

        touch(button, MotionEvent.ACTION_DOWN, x);
        // One pixel short of the full travel: the screen stays open and the margin follows the
        // finger, e.g. rest + 239.
        touch(button, MotionEvent.ACTION_MOVE, x + travel - 1);
        assertFalse(activity.isFinishing());
        assertEquals(rest + travel - 1, ((RelativeLayout.LayoutParams) button.getLayoutParams()).leftMargin);
        // A move landing a full travel to the left of the down point makes the screen finish.
        touch(button, MotionEvent.ACTION_MOVE, x - travel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextAlarmNotificationShowsTheEarliestActiveAlarm() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // With no alarms stored, setting up the main screen stops AlarmService.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Index 0 is Monday in todayIndex()'s scheme.
        boolean[] monday = new boolean[7];
        monday[0] = true;
        AlarmHelper later = alarm("Later", 0, monday);
        later.setHour(9);
        later.setMinute(30);
        save(later);
        AlarmHelper off = alarm("Off", 0, monday);
        off.setHour(7);
        off.setMinute(0);
        // The 07:00 alarm is saved and then turned off, so only the 09:30 one may be shown.
        new AlarmHelper(app).updateAlarm(inactive(save(off)));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Rebuilds the expected text: a Monday at 09:30 formatted like the notification.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 30);
        Notification notification = notification(lastAlarmServiceIntent());
        assertEquals(app.getString(R.string.next_alarm_set) + " " + app.getString(R.string.weekday_short_mon) + " "
                        + DateFormat.getTimeFormat(app).format(expected.getTime()),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.contentIntent.send();
        // The notification opens the main screen on page 0.
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("fragment", -1));
    }

    @Test
    public void rescheduleReceiversAndWorkerRebuildEveryActiveAlarm() throws Exception {
        int id = save(alarm("Daily", 0, today()));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The periodic PendingIntent is found under request code 2000.
        PendingIntent every15 = scheduled(2000).operation;

        clearAlarms();
        // After all alarms are cleared, sending it reschedules the daily alarm under id + today's
        // index.
        every15.send();
        idle();
        assertNotNull(scheduledOrNull(id + todayIndex()));

        clearAlarms();
        // A package-replaced broadcast must rebuild the same alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle();
        assertNotNull(scheduledOrNull(id + todayIndex()));

        clearAlarms();
        ListenableWorker.Result result = runWorker();
        // The worker succeeds with work_result "Jobs Finished" in its output data.
        assertEquals(ListenableWorker.Result.success(new Data.Builder().putString("work_result", "Jobs Finished").build()), result);
        assertNotNull(scheduledOrNull(id + todayIndex()));
    }

    // The rules these parts rest on.

    @Test
    public void receiverRingsOnlyAnActiveAlarmDueWithinTenMinutesOnItsDay() throws Exception {
        boolean[] notToday = new boolean[7];
        // Tomorrow's index, wrapping Sunday (6) to Monday (0).
        notToday[(todayIndex() + 1) % 7] = true;
        // Away from midnight, as the check compares with today, or yesterday for a time still ahead.
        int sign = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? 1 : -1;
        // Before noon the offsets point ahead, after noon behind, so 9 and 11 minutes never cross
        // midnight.
        Intent soon = scheduledIntent(save(alarm("Soon", 9 * sign, today())));
        // Eleven minutes off lies outside the ten-minute window and must not ring.
        Intent late = scheduledIntent(save(alarm("Late", 11 * sign, null)));
        Intent otherDay = scheduledIntent(save(alarm("Other day", 0, notToday)));
        Intent off = scheduledIntent(save(alarm("Off", 0, null)));
        // Turned off straight in the database after scheduling, so its broadcast is still pending.
        new DbHelper(app).updateAlarm(inactive(off.getIntExtra("request_code", 0)));
        // Same broadcast, but request code 12345, which the test expects to match no stored alarm.
        Intent missing = new Intent(soon).putExtra("request_code", 12345);

        assertTrue(delivers(soon));
        assertFalse(delivers(late));
        assertFalse(delivers(otherDay));
        assertFalse(delivers(off));
        assertFalse(delivers(missing));
    }

    @Test
    public void napTimeChangesInStepsOfFiveBetweenFiveAndSixty() throws Exception {
        AlarmActivity fixed = Robolectric.buildActivity(AlarmActivity.class, fire(save(alarm("Fixed", 0, null)))).setup().get();
        // When nap time change is off, the nap controls are hidden.
        assertEquals(View.GONE, fixed.findViewById(R.id.nap_time_change_layout).getVisibility());

        AlarmHelper helper = alarm("Change", 0, null);
        helper.setNapTimeChange(true);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, fire(save(helper))).setup().get();
        View minus = activity.findViewById(R.id.nap_subtract_btn);
        View plus = activity.findViewById(R.id.nap_add_btn);
        // At the 5-minute floor, minus leaves it at 5.
        minus.performClick();
        assertEquals("5 " + app.getString(R.string.nap_min), text(activity, R.id.nap_tv));
        // Twelve presses from 5 would reach 65; the value stops at 60.
        for (int i = 0; i < 12; i++) plus.performClick();
        assertEquals("60 " + app.getString(R.string.nap_min), text(activity, R.id.nap_tv));
        minus.performClick();
        assertEquals("55 " + app.getString(R.string.nap_min), text(activity, R.id.nap_tv));
    }

    @Test
    public void theEarliestOfNapFireTimeAndRegularTimeIsNotified() throws Exception {
        // Its regular time is half an hour past, so only its nap can come first.
        int napped = save(alarm("Napped", -30, null));
        save(alarm("Regular", 20, null));
        // Nap at +10 minutes beats the regular alarm at +20.
        storeNap(napped, System.currentTimeMillis() + 10 * 60000, "soon");
        new AlarmHelper(app).checkAlarmsAndNotify();
        Intent intent = lastAlarmServiceIntent();
        assertTrue(intent.getBooleanExtra("is_nap", false));
        assertEquals(napped, intent.getIntExtra("request_code", 0));
        assertEquals("soon", intent.getStringExtra("date_string"));

        // Moved to +30, the nap is later than the regular +20 alarm, so a non-nap alarm is
        // notified; the default of true makes the false check strict.
        storeNap(napped, System.currentTimeMillis() + 30 * 60000, "later");
        new AlarmHelper(app).checkAlarmsAndNotify();
        assertFalse(lastAlarmServiceIntent().getBooleanExtra("is_nap", true));
    }

    @Test
    public void nothingIsRescheduledWhileAnAlarmRings() throws Exception {
        int id = save(alarm("Daily", 0, today()));
        // Marks an alarm as ringing before any rescheduling request arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("playing", true).commit();
        clearAlarms();
        app.sendBroadcast(new Intent(app, com.rennenia.alarmclock.receivers.RescheduleAlarmsReceiver.class));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        idle();
        // Neither the reschedule receiver nor the package-replaced broadcast may restore the
        // cleared alarm.
        assertNull(scheduledOrNull(id + todayIndex()));
    }

    @Test
    public void crescendoRampsFromSilenceToTheSoundLevel() throws Exception {
        AlarmHelper helper = alarm("Soft", 0, null);
        helper.setVolumeCrescendo(true);
        // A 600-second ramp.
        helper.setTimeToMaxVolumeTime(600);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, fire(save(helper))).setup().get();
        ShadowMediaPlayer player = shadowOf(players.get(0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // While ringing, the alarm stream is set to its maximum, and the player's own volume does
        // the ramping.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The ramp starts near silence.
        assertTrue(player.getLeftVolume() < 0.01f);
        // The ramp's own timer ticks every 500 ms; its start is moved back 5, then 10 minutes.
        ReflectionHelpers.setField(activity, "crescendoStartTime", System.currentTimeMillis() - 300000);
        await(() -> player.getLeftVolume() > 0.04f);
        // Halfway through the ramp the volume is still below 0.1, well under the linear midpoint
        // of 0.25.
        assertTrue(player.getLeftVolume() < 0.1f);
        ReflectionHelpers.setField(activity, "crescendoStartTime", System.currentTimeMillis() - 600000);
        // Once the full ramp time has passed, the timer is cleared and the volume stays at sound
        // level 50 as 0.5.
        await(() -> ReflectionHelpers.getField(activity, "crescendoTimer") == null);
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
    }

    @Test
    public void anotherAlarmsNapFiringIsClearedAndTheShownAlarmKeepsItsOwn() throws Exception {
        // B and C are both napped and left, leaving their nap intents to deliver later.
        Intent napB = napAndLeave(save(alarm("B", 0, null)));
        Intent napC = napAndLeave(save(alarm("C", 0, null)));
        int a = save(alarm("A", 0, null));
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, fire(a)).setup();
        // B's nap reaches A's open screen and starts ringing there.
        controller.newIntent(napB);
        assertTrue(players.get(players.size() - 1).isPlaying());
        controller.get().findViewById(R.id.alarm_nap_btn).performClick();
        idle();
        controller.newIntent(napC);
        // C's nap arrives after A was napped; A's own nap stays scheduled.
        assertNotNull(scheduledOrNull(a + 10));
        for (Intent nap : new Intent[] {napB, napC}) {
            AlarmModel other = new DbHelper(app).checkAlarm(nap.getIntExtra("request_code", 0));
            // Each other alarm whose nap reached this screen ends neither napped nor active.
            assertFalse(other.isNap() || other.isActive());
        }
    }

    @Test
    public void anAlarmDueJustBeforeMidnightRingsWhenDeliveredJustAfter() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A zone where it is 00:03 now.
        int offset = (3 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) * 60000;
        // Offsets below -12 h (43200000 ms) get a day (86400000 ms) added, so -857 minutes becomes
        // +583, and 14:20 + 9:43 is 00:03.
        TimeZone.setDefault(new SimpleTimeZone(offset < -43200000 ? offset + 86400000 : offset, "00:03"));
        try {
            boolean[] yesterday = new boolean[7];
            // Yesterday's index, e.g. Sunday (6) when today is Monday (0).
            yesterday[(todayIndex() + 6) % 7] = true;
            // Due five minutes ago at 23:58 yesterday, it is still inside the ten-minute window.
            assertTrue(delivers(scheduledIntent(save(alarm("23:58", -5, yesterday)))));
            assertTrue(delivers(scheduledIntent(save(alarm("Once 23:58", -5, null)))));
            // Fifteen minutes ago, at 23:48, is outside the window.
            assertFalse(delivers(scheduledIntent(save(alarm("23:48", -15, yesterday)))));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void napThenDismissPutsTheUsersAlarmVolumeBack() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The user's own alarm volume, to be restored after ringing.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        int id = save(alarm("Loud", 0, null));
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, fire(id)).setup();
        // Ringing raises the stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        controller.get().findViewById(R.id.alarm_nap_btn).performClick();
        idle();
        controller.newIntent(shadowOf(scheduled(id + 10).operation).getSavedIntent());
        assertTrue(players.get(1).isPlaying());
        controller.get().findViewById(R.id.alarm_dismiss_normal_btn).performClick();
        controller.destroy();
        // Dismissing the nap's ringing puts the volume back to 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void theClockAndNapCountdownStopWithTheScreen() throws Exception {
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, fire(save(alarm("Nap", 0, null)))).setup();
        AlarmActivity activity = controller.get();
        activity.findViewById(R.id.alarm_nap_btn).performClick();
        await(() -> text(activity, R.id.alarm_nap_tv).length() > 0);
        activity.findViewById(R.id.alarm_dismiss_normal_btn).performClick();
        controller.destroy();
        // Lets updates posted before destroy run first, so only later ones could refill the
        // blanked text.
        Thread.sleep(100);
        idle();
        ((TextView) activity.findViewById(R.id.alarm_hour_tv)).setText("");
        ((TextView) activity.findViewById(R.id.alarm_nap_tv)).setText("");
        // Longer than a tick of the clock and countdown; both views must stay empty.
        Thread.sleep(1500);
        idle();
        assertEquals("", text(activity, R.id.alarm_hour_tv) + text(activity, R.id.alarm_nap_tv));
    }

    @Test
    public void anUnplayableRingtoneIsReleasedAndTheAlarmVibrates() throws Exception {
        AlarmHelper helper = alarm("Missing", 0, null);
        // No media info is registered for this path.
        helper.setRingtonePath("content://media/internal/audio/media/404");
        Robolectric.buildActivity(AlarmActivity.class, fire(save(helper))).setup();
        // The failed player is released, and vibration still runs.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(vibrator().isVibrating());
    }

    /**
     * Builds an unsaved alarm at now plus the given minutes.
     */
    private AlarmHelper alarm(String name, int minutesFromNow, boolean[] days) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutesFromNow);
        AlarmHelper helper = new AlarmHelper(app);
        helper.setAlarmName(name);
        // Unpadded, e.g. 07:05 becomes "7:5".
        helper.setTimeString(at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        helper.setHour(at.get(Calendar.HOUR_OF_DAY));
        helper.setMinute(at.get(Calendar.MINUTE));
        helper.setRingtonePath(RINGTONE);
        helper.setSoundLevel(50);
        // A null days array makes a one-shot with no weekdays set.
        helper.setOneShot(days == null);
        helper.setWeekdaysSet(days == null ? new boolean[7] : days);
        return helper;
    }

    /** Stores and schedules the alarm as MainFragment does; returns its id. */
    private int save(AlarmHelper helper) throws InterruptedException {
        // Stores the alarm and schedules it.
        helper.setAlarm();
        Thread.sleep(2);
        // Returns the first stored alarm with this name, so names must differ within a test.
        for (AlarmModel model : new DbHelper(app).getAlarms()) {
            if (model.getAlarmName().equals(helper.getAlarmName())) return model.getId();
        }
        throw new AssertionError("not stored");
    }

    /** Rings the alarm, naps it and leaves the screen; returns the nap's intent. */
    private Intent napAndLeave(int id) throws Exception {
        // Naps the alarm and then backs out of the screen and destroys it.
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, fire(id)).setup();
        controller.get().findViewById(R.id.alarm_nap_btn).performClick();
        idle();
        controller.get().onBackPressed();
        controller.destroy();
        return shadowOf(scheduled(id + 10).operation).getSavedIntent();
    }

    private void clearAlarms() {
        // Cancels through the real service so the shadow's list empties.
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
    }

    /**
     * Loads the stored alarm and turns it off; the caller saves it.
     */
    private AlarmModel inactive(int id) {
        AlarmModel model = new DbHelper(app).checkAlarm(id);
        model.setIsActive(false);
        return model;
    }

    private void storeNap(int id, long fireTime, String dateString) {
        // A fresh model holding only the id and nap fields, passed to updateAlarm.
        AlarmModel model = new AlarmModel();
        model.setId(id);
        model.setNap(true);
        model.setUpdateNap(true);
        model.setNapFireTime(fireTime);
        model.setNapDateString(dateString);
        new DbHelper(app).updateAlarm(model);
    }

    private static boolean[] today() {
        boolean[] days = new boolean[7];
        days[todayIndex()] = true;
        return days;
    }

    /**
     * Maps Calendar's Sunday=1 … Saturday=7 to Monday 0 … Sunday 6; e.g. Monday (2) gives (2 + 5)
     * % 7 = 0.
     */
    private static int todayIndex() {
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches on the PendingIntent's own request code, as used for naps (id + 10) and weekday
     * alarms (id + index).
     */
    private ShadowAlarmManager.ScheduledAlarm scheduledOrNull(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm scheduled(int requestCode) {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduledOrNull(requestCode);
        assertNotNull("nothing scheduled with request code " + requestCode, alarm);
        return alarm;
    }

    /** The broadcast AlarmHelper scheduled for the alarm. */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(int id) {
        // Matches on the "request_code" extra of the saved intent rather than the PendingIntent's
        // code.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("request_code", 0) == id) return alarm;
        }
        throw new AssertionError("alarm " + id + " not scheduled");
    }

    private Intent scheduledIntent(int id) {
        return shadowOf(alarmOf(id).operation).getSavedIntent();
    }

    /** Delivers the alarm's scheduled broadcast as the device would; returns what it started. */
    private Intent fire(int id) throws Exception {
        // Idling lets the receiver run and start its activity; null is returned if none started.
        alarmOf(id).operation.send();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Pops one started activity; true only if the broadcast started one.
     */
    private boolean delivers(Intent broadcast) {
        app.sendBroadcast(broadcast);
        idle();
        return shadowOf(app).getNextStartedActivity() != null;
    }

    private Intent lastAlarmServiceIntent() {
        Intent last = null;
        Intent next;
        // Drains the whole started-service queue, keeping the last AlarmService start.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(AlarmService.class.getName())) last = next;
        }
        assertNotNull(last);
        return last;
    }

    private Notification notification(Intent intent) {
        // Starts the service with the intent and reads the notification it put in the foreground.
        AlarmService service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    private ListenableWorker.Result runWorker() throws Exception {
        // A direct executor runs the work on the calling thread, so get() returns without waiting
        // on another thread.
        Executor direct = Runnable::run;
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, ResheduleAlarmWorker.class.getName(), params);
        return worker.startWork().get();
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private boolean playing() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("playing", false);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, int rawX) {
        // y is fixed at 10; only x matters for the slide.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, rawX, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's Timer threads post their updates. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 250 tries of 20 ms, about 5 seconds, idling the main looper so Timer posts run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
