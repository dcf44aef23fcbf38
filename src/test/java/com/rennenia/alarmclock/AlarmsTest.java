/*
 * Robolectric tests that drive MainActivity's alarm page, the SetAlarmActivity editor, its dialogs
 * and AdvancedSettingsActivity as a user would. They then check three outcomes: the rows DbHelper
 * stores, the AlarmReceiver alarms ShadowAlarmManager holds, and the cards the page shows. setUp
 * fixes a clock near local noon and a device alarm sound. Launches are followed by taking the next
 * started intent from the shadows and building the target activity from it. close() hands the
 * editor's result code back to MainActivity by hand. Some tests call AlarmHelper and DbHelper
 * directly to check scheduling and storage rules without the UI.
 */
package com.rennenia.alarmclock;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rennenia.alarmclock.activities.AdvancedSettingsActivity;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.activities.SetAlarmActivity;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.dialogs.AlarmDialog;
import com.rennenia.alarmclock.enums.SoundType;
import com.rennenia.alarmclock.fragments.MainFragment;
import com.rennenia.alarmclock.helpers.AlarmHelper;
import com.rennenia.alarmclock.helpers.SetAlarmHelper;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.receivers.AlarmReceiver;
import com.rennenia.alarmclock.services.AlarmService;
import com.rennenia.alarmclock.utils.ThemeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarms: add, edit, duplicate, enable/disable and remove, from MainActivity's alarm page. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * Days in the stored order, index 0 Monday to index 6 Sunday; this array selects Monday and
     * Sunday.
     */
    private static final boolean[] MON_SUN = {true, false, false, false, false, false, true};

    private Application app;
    private MainActivity main;
    private ActivityController<MainActivity> mainController;
    private TimeZone timeZone;

    @Before
    public void setUp() {
        // The local clock reads about noon, so 11:00 is past and 13:00 is still ahead today.
        timeZone = TimeZone.getDefault();
        // Milliseconds since midnight UTC. The offset below shifts local time to noon. Example: at
        // 09:30 UTC dayMillis is 34,200,000, so the offset is 43,200,000 − 34,200,000 = 9,000,000
        // ms (+2.5 h) and local time reads 12:00. At 20:00 UTC the offset is −8 h.
        long dayMillis = System.currentTimeMillis() % AlarmManager.INTERVAL_DAY;
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - dayMillis), "Noon"));
        // Clears the two static singletons so that theme and editor state from an earlier test
        // does not carry into this one.
        ReflectionHelpers.setStaticField(ThemeManager.class, "themeManager", null);
        ReflectionHelpers.setStaticField(SetAlarmHelper.class, "setAlarmHelper", null);
        app = RuntimeEnvironment.getApplication();
        // A device has a default alarm sound that its player can open.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/7");
        // Gives every data source a default MediaInfo, so ShadowMediaPlayer can prepare and play
        // any uri the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        TestDevice.bindTimerService();
    }

    @After
    public void tearDown() {
        // Restores the zone replaced in setUp so that later tests in the same JVM see the real
        // one.
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void addStoresSchedulesAndShowsTheAlarm() {
        start();
        tap(main.findViewById(R.id.alarm_set_alarm_btn));
        SetAlarmActivity editor = openEditor();
        setTime(editor, 13, 5);
        editor.findViewById(R.id.weekday_mo).performClick();
        editor.findViewById(R.id.weekday_su).performClick();

        // Editor rows: 0 sound type, 1 ringtone, 2 name, 3 advanced settings.
        rowClick(editor, 0);
        choose(dialog(editor, "ChooseSoundType"), R.id.dialog_choose_sound_type_radio_group, R.id.dialog_choose_sound_type_ringtone_vibrations_rb);

        rowClick(editor, 1);
        ListView ringtones = dialog(editor, "SetRingtoneDialog").findViewById(R.id.dialog_set_ringtone_list_view);
        // Exactly one ringtone is listed here, and its uri is the alarm sound set in setUp, as the
        // check at 708 shows.
        assertEquals(1, ringtones.getAdapter().getCount());
        ringtones.performItemClick(ringtones.getChildAt(0), 0, 0);
        ok(dialog(editor, "SetRingtoneDialog"));

        // An empty name is refused with a toast and the dialog stays open; a real one is taken.
        rowClick(editor, 2);
        ((EditText) dialog(editor, "ChooseNameDialog").findViewById(R.id.dialog_choose_name_et)).setText("");
        ok(dialog(editor, "ChooseNameDialog"));
        assertEquals(app.getString(R.string.name_cant_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.press_to_enter_name), rowText(editor, 2));
        ((EditText) dialog(editor, "ChooseNameDialog").findViewById(R.id.dialog_choose_name_et)).setText("Work");
        ok(dialog(editor, "ChooseNameDialog"));
        assertEquals("Work", rowText(editor, 2));

        ((SeekBar) editor.findViewById(R.id.dialog_alarm_sound_level_seek_bar)).setProgress(70);

        rowClick(editor, 3);
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        advanced.findViewById(R.id.dialog_alarm_slide_to_dismiss_cbx).performClick();
        advanced.findViewById(R.id.dialog_alarm_nap_change_cbx).performClick();
        advanced.findViewById(R.id.nap_time_layout).performClick();
        idle();
        choose(dialog(advanced, "ChooseNapTimeDialog"), R.id.dialog_set_nap_time_radio_group, R.id.dialog_set_nap_time_10_rb);
        advanced.findViewById(R.id.time_to_max_volume_layout).performClick();
        idle();
        choose(dialog(advanced, "ChooseTimeToMaxVolumeDialog"), R.id.dialog_set_time_to_max_volume_radio_group, R.id.dialog_time_to_max_volume_30_rb);
        advanced.findViewById(R.id.adv_settings_upper_layout).performClick();
        assertTrue(advanced.isFinishing());

        // Drains the services started so far, so that the call at 724 returns one started by the
        // save.
        lastStartedService(); // drops the services started before the save
        save(editor);

        AlarmModel alarm = onlyAlarm();
        assertEquals(13, alarm.getHour());
        assertEquals(5, alarm.getMinute());
        // Monday (index 0) and Sunday (index 6) were tapped, giving "1000001".
        assertEquals("1000001", days(alarm));
        assertEquals("Work", alarm.getAlarmName());
        assertEquals(SoundType.RINGTONE_VIBRATIONS, alarm.getType());
        assertEquals("content://media/internal/audio/media/7", alarm.getRingtone());
        assertEquals(70, alarm.getSoundLevel());
        assertTrue(alarm.isVolumeCrescendo());
        assertTrue(alarm.isSlideToDismiss());
        assertTrue(alarm.isNapTimeChange());
        assertEquals(10, alarm.getNapTime());
        assertEquals(30, alarm.getTimeToMaxVolumeTime());
        assertTrue(alarm.isActive());
        assertFalse(alarm.isOneShot());

        // One alarm per chosen weekday, keyed by request code minus the alarm id: Monday at 0 and
        // Sunday at 6.
        assertEquals("[0, 6]", scheduled(alarm).keySet().toString());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, scheduled(alarm).get(6).interval);
        assertEquals(View.GONE, main.findViewById(R.id.no_alarms_layout).getVisibility());
        assertEquals(alarm.getTimeString(), cardText(0, R.id.alarm_list_row_hour_tv));
        assertEquals("Monday Sunday", cardText(0, R.id.alarm_list_row_days_tv));
        assertEquals("Work", cardText(0, R.id.alarm_list_row_name_tv));
        Intent service = lastStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // The service's date string names the nearer of the two firings. Its prefix is "Mo " if
        // Monday's trigger is earlier and "Su " otherwise, followed by the locale's time format.
        long next = Math.min(scheduled(alarm).get(0).triggerAtTime, scheduled(alarm).get(6).triggerAtTime);
        String day = next == scheduled(alarm).get(0).triggerAtTime ? "Mo " : "Su ";
        assertEquals(day + DateFormat.getTimeFormat(app).format(new Date(next)), service.getStringExtra("date_string"));
    }

    @Test
    public void cancelStoresNothingAndNoWeekdayMakesAOneShotAlarm() {
        start();
        tap(main.findViewById(R.id.alarm_set_alarm_btn));
        SetAlarmActivity editor = openEditor();
        // Cancel returns a result that MainActivity ignores, so nothing is stored and the empty
        // layout stays.
        close(editor, R.id.set_alarm_cancel_btn);
        assertEquals(0, new DbHelper(app).getAlarms().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_alarms_layout).getVisibility());

        tap(main.findViewById(R.id.alarm_set_alarm_btn));
        editor = openEditor();
        // With the clock at noon, 13:00 is still ahead today, so the one-shot card reads "today".
        setTime(editor, 13, 0);
        save(editor);

        AlarmModel alarm = onlyAlarm();
        assertTrue(alarm.isOneShot());
        assertEquals("0000000", days(alarm));
        assertEquals("[0]", scheduled(alarm).keySet().toString());
        // An interval of 0 means the alarm fires once; repeating alarms at 719 use seven days.
        assertEquals(0, scheduled(alarm).get(0).interval);
        assertEquals(app.getString(R.string.today), cardText(0, R.id.alarm_list_row_days_tv));
    }

    @Test
    public void editChangesTheSameAlarmAndItsSchedule() {
        AlarmModel before = seed(7, 0, MON_SUN);
        start();
        main.findViewById(R.id.alarms_list_row_card).performClick();
        SetAlarmActivity editor = openEditor();
        assertEquals(7, (int) ((TimePicker) editor.findViewById(R.id.alarmTimePicker)).getCurrentHour());
        assertEquals("Seeded", rowText(editor, 2));
        setTime(editor, 8, 30);
        // Monday was on, so tapping it turns it off, and Tuesday turns on. Worked: "1000001"
        // becomes "0100001", scheduled at offsets 1 and 6.
        editor.findViewById(R.id.weekday_mo).performClick();
        editor.findViewById(R.id.weekday_tu).performClick();
        save(editor);

        AlarmModel alarm = onlyAlarm();
        // The id is unchanged, so the save updated the row instead of adding one.
        assertEquals(before.getId(), alarm.getId());
        assertEquals(8, alarm.getHour());
        assertEquals(30, alarm.getMinute());
        assertEquals("0100001", days(alarm));
        assertEquals("Seeded", alarm.getAlarmName());
        assertEquals("[1, 6]", scheduled(alarm).keySet().toString());
        assertEquals(alarm.getTimeString(), cardText(0, R.id.alarm_list_row_hour_tv));

        // A long tap's menu: Edit opens the same alarm.
        main.findViewById(R.id.alarms_list_row_card).performLongClick();
        pick(R.id.menu_edit);
        editor = openEditor();
        setTime(editor, 9, 0);
        save(editor);
        assertEquals(before.getId(), onlyAlarm().getId());
        assertEquals(9, onlyAlarm().getHour());
    }

    @Test
    public void duplicateStoresASecondAlarmWithTheSameSettings() {
        AlarmModel original = seed(7, 0, MON_SUN);
        start();
        menu(0, R.id.menu_duplicate);
        save(openEditor());

        List<AlarmModel> alarms = new DbHelper(app).getAlarms();
        assertEquals(2, alarms.size());
        // getAlarms' order is not relied on; the copy is whichever row has the other id.
        AlarmModel copy = alarms.get(0).getId() == original.getId() ? alarms.get(1) : alarms.get(0);
        assertNotEquals(original.getId(), copy.getId());
        assertEquals(7, copy.getHour());
        assertEquals(days(original), days(copy));
        assertEquals("Seeded", copy.getAlarmName());
        assertEquals(SoundType.VIBRATIONS, copy.getType());
        assertEquals(40, copy.getSoundLevel());
        assertEquals(15, copy.getNapTime());
        assertEquals(45, copy.getTimeToMaxVolumeTime());
        assertTrue(copy.isSlideToDismiss());
        assertTrue(copy.isNapTimeChange());
        assertEquals("[0, 6]", scheduled(copy).keySet().toString());
        assertEquals("[0, 6]", scheduled(original).keySet().toString());
        assertEquals(2, list().getChildCount());
    }

    @Test
    public void theEnableButtonTurnsTheAlarmOffAndOn() {
        seed(7, 0, MON_SUN);
        start();
        View card = main.findViewById(R.id.alarms_list_row_card);
        main.findViewById(R.id.alarm_list_row_enable_btn).performClick();
        idle();
        assertFalse(onlyAlarm().isActive());
        // Disabling cancels every weekday alarm; enabling at 824 schedules both again.
        assertTrue(scheduled(onlyAlarm()).isEmpty());
        assertEquals(0.4f, card.getAlpha(), 0.001f);

        main.findViewById(R.id.alarm_list_row_enable_btn).performClick();
        idle();
        assertTrue(onlyAlarm().isActive());
        assertEquals("[0, 6]", scheduled(onlyAlarm()).keySet().toString());
        assertEquals(1.0f, card.getAlpha(), 0.001f);
    }

    @Test
    public void removeAsksFirstAndTheLastRemovedShowsTheEmptyLayout() {
        AlarmModel alarm = seed(7, 0, MON_SUN);
        start();
        main.findViewById(R.id.alarm_list_row_delete_btn).performClick();
        idle();
        // The negative button keeps the alarm, its two schedules and its card.
        dialog(main, "AlarmDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, new DbHelper(app).getAlarms().size());
        assertEquals(2, scheduled(alarm).size());
        assertEquals(1, list().getChildCount());

        menu(0, R.id.menu_remove);
        ok(dialog(main, "AlarmDialog"));
        assertEquals(0, new DbHelper(app).getAlarms().size());
        assertTrue(scheduled(alarm).isEmpty());
        assertEquals(0, list().getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_alarms_layout).getVisibility());
    }

    @Test
    public void aDraggedAddButtonKeepsItsPlaceAndATapOpensTheEditor() {
        start();
        View button = main.findViewById(R.id.alarm_set_alarm_btn);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        // Four moves of (−10, −20) each add up to a drag of (−40, −80), which the margins and the
        // stored preferences must match.
        touch(button, MotionEvent.ACTION_DOWN, 100, 300);
        for (int i = 1; i <= 4; i++) {
            touch(button, MotionEvent.ACTION_MOVE, 100 - i * 10, 300 - i * 20);
        }
        touch(button, MotionEvent.ACTION_UP, 60, 220);
        // A drag releases without launching the editor.
        assertNull(shadowOf(main).getNextStartedActivity());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // −9876 is only a marker for a missing key, so a stored value cannot be mistaken for the
        // default.
        assertEquals(left - 40, prefs.getInt("alarm_add_left_margin", -9876));
        assertEquals(top - 80, prefs.getInt("alarm_add_top_margin", -9876));

        // Back in its place after a restart; three moves are still a tap: it snaps back and opens.
        start();
        button = main.findViewById(R.id.alarm_set_alarm_btn);
        params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertEquals(left - 40, params.leftMargin);
        assertEquals(top - 80, params.topMargin);
        touch(button, MotionEvent.ACTION_DOWN, 100, 300);
        for (int i = 1; i <= 3; i++) {
            touch(button, MotionEvent.ACTION_MOVE, 100 - i * 10, 300 - i * 20);
        }
        touch(button, MotionEvent.ACTION_UP, 70, 240);
        // The margins still hold the stored values after three moves. openEditor then proves that
        // the release launched the editor.
        assertEquals(left - 40, params.leftMargin);
        assertEquals(top - 80, params.topMargin);
        openEditor();
    }

    /** Index 0 is Monday and index 6 Sunday, in setAlarm, resetAlarms and updateAlarm alike. */
    @Test
    public void weekdayIndexesMapToCalendarDays() {
        boolean[] all = {true, true, true, true, true, true, true};
        AlarmModel alarm = seed(13, 0, all);
        int[] expected = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        AlarmHelper helper = new AlarmHelper(app);
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Pass 0 checks the schedule made by seed's setAlarm, pass 1 the one made by resetAlarms,
        // and pass 2 the one made by updateAlarm, each after clearing the alarm manager.
        for (int pass = 0; pass < 3; pass++) {
            if (pass == 1) {
                manager.cancelAll();
                helper.resetAlarms();
            } else if (pass == 2) {
                manager.cancelAll();
                helper.updateAlarm(alarm);
            }
            TreeMap<Integer, ScheduledAlarm> scheduled = scheduled(alarm);
            assertEquals(7, scheduled.size());
            for (int i = 0; i < 7; i++) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(scheduled.get(i).triggerAtTime);
                assertEquals("pass " + pass + " index " + i, expected[i], at.get(Calendar.DAY_OF_WEEK));
                assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
                // With the clock at noon and the alarm at 13:00, every weekday's next firing falls
                // after now and within seven days, today's included.
                assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
                assertTrue(at.getTimeInMillis() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY * 7);
            }
        }
    }

    @Test
    public void aPastOneShotTimeMovesToTomorrow() {
        // No weekday is set, so it is a one-shot, and 11:00 has already passed on the noon clock.
        AlarmModel alarm = seed(11, 0, new boolean[7]);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled(alarm).get(0).triggerAtTime);
        // The single trigger lands at 11:00 on tomorrow's day of the month, and the card reads
        // "tomorrow".
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), at.get(Calendar.DAY_OF_MONTH));
        assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
        start();
        assertEquals(app.getString(R.string.tomorrow), cardText(0, R.id.alarm_list_row_days_tv));
    }

    @Test
    public void theDaysStringIsStoredAndReadBack() {
        AlarmModel alarm = seed(7, 0, new boolean[] {false, true, false, false, false, true, false});
        DbHelper db = new DbHelper(app);
        // Reads the raw column, so the check covers the stored string itself and not only what
        // getAlarms parses back.
        assertEquals("0100010", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT alarm_days FROM alarms", null));
        db.close();
        assertEquals("0100010", days(onlyAlarm()));
        assertEquals("0100010", days(new DbHelper(app).checkAlarm(alarm.getId())));
    }

    @Test
    public void updateAlarmWritesAllSettingsOnlyTheNapOrOnlyTheActiveFlag() {
        AlarmModel alarm = seed(7, 0, MON_SUN);
        DbHelper db = new DbHelper(app);

        alarm.setAlarmName("Full");
        alarm.setHour(9);
        alarm.setIsActive(false);
        // With neither flag set, updateAlarm writes every setting and returns 1, the number of
        // rows changed.
        assertEquals(1, db.updateAlarm(alarm));
        assertEquals("Full", onlyAlarm().getAlarmName());
        assertEquals(9, onlyAlarm().getHour());
        assertFalse(onlyAlarm().isActive());

        alarm.setAlarmName("Ignored");
        alarm.setIsActive(true);
        alarm.setUpdateActive(true);
        // With updateActive set, only the active flag is written, so "Ignored" is not stored.
        assertEquals(1, db.updateAlarm(alarm));
        assertEquals("Full", onlyAlarm().getAlarmName());
        assertTrue(onlyAlarm().isActive());
        assertFalse(onlyAlarm().isNap());

        alarm.setUpdateActive(false);
        alarm.setUpdateNap(true);
        alarm.setNap(true);
        alarm.setIsActive(false);
        alarm.setNapDateString("Mo 09:05");
        alarm.setNapFireTime(123456L);
        // With updateNap set, only the nap fields are written; the isActive false set above is not
        // stored.
        assertEquals(1, db.updateAlarm(alarm));
        AlarmModel stored = onlyAlarm();
        assertTrue(stored.isNap());
        assertEquals("Mo 09:05", stored.getNapDateString());
        assertEquals(123456L, stored.getNapFireTime());
        assertTrue(stored.isActive());
        assertEquals("Full", stored.getAlarmName());

        alarm.setId(alarm.getId() + 1);
        // An id with no row changes 0 rows.
        assertEquals(0, db.updateAlarm(alarm));
    }

    /** OK with no ringtone selected shows a toast and keeps the dialog open. */
    @Test
    public void okWithNoRingtoneSelectedKeepsTheDialogOpen() {
        seed(7, 0, MON_SUN);
        // The device's alarm sound has changed since: the alarm's ringtone is no longer listed.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, "content://media/internal/audio/media/8");
        start();
        main.findViewById(R.id.alarms_list_row_card).performClick();
        SetAlarmActivity editor = openEditor();
        rowClick(editor, 1);
        ok(dialog(editor, "SetRingtoneDialog"));
        assertEquals(app.getString(R.string.ringtone_not_selected), ShadowToast.getTextOfLatestToast());
        ListView ringtones = dialog(editor, "SetRingtoneDialog").findViewById(R.id.dialog_set_ringtone_list_view);
        ringtones.performItemClick(ringtones.getChildAt(0), 0, 0);
        ok(dialog(editor, "SetRingtoneDialog"));
        save(editor);
        // Picking the listed sound and saving stores the new device alarm sound.
        assertEquals("content://media/internal/audio/media/8", onlyAlarm().getRingtone());
    }

    /** A dialog the system recreates (a rotation) answers the recreated screen, or closes. */
    @Test
    public void aRecreatedDialogAnswersTheRecreatedScreenOrCloses() {
        start();
        tap(main.findViewById(R.id.alarm_set_alarm_btn));
        ActivityController<SetAlarmActivity> controller = editorController();
        rowClick(controller.get(), 2);
        // recreate() rebuilds the editor the way a rotation does. The name dialog is restored with
        // it and answers the new editor.
        SetAlarmActivity editor = controller.recreate().get();
        idle();
        ((EditText) dialog(editor, "ChooseNameDialog").findViewById(R.id.dialog_choose_name_et)).setText("Work");
        ok(dialog(editor, "ChooseNameDialog"));
        assertEquals("Work", rowText(editor, 2));

        // The ringtone list lived in the old screen: that dialog closes.
        rowClick(editor, 1);
        editor = controller.recreate().get();
        idle();
        // The ringtone dialog is closed after recreation and not restored.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("SetRingtoneDialog"));

        // The nap time dialog answers the recreated advanced settings.
        rowClick(editor, 3);
        ActivityController<AdvancedSettingsActivity> advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup();
        advanced.get().findViewById(R.id.nap_time_layout).performClick();
        idle();
        advanced.recreate();
        idle();
        choose(dialog(advanced.get(), "ChooseNapTimeDialog"), R.id.dialog_set_nap_time_radio_group, R.id.dialog_set_nap_time_10_rb);
        // The chosen nap time reaches the shared SetAlarmHelper singleton, not just a screen.
        assertEquals(10, SetAlarmHelper.getInstance().getAlarmHelper().getNapTime());

        // On the main screen the older editor's listener was a page, the remove question's the
        // list: both close.
        seed(7, 0, MON_SUN);
        start();
        new AlarmDialog(mainFragment()).show(main.getSupportFragmentManager(), "Editor");
        main.findViewById(R.id.alarm_list_row_delete_btn).performClick();
        idle();
        main = mainController.recreate().get();
        idle();
        // Neither the older editor nor the remove question survives the main screen's recreation.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Editor"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AlarmDialog"));
    }

    /** The sound level's preview: one that ends is released and the next move plays again. */
    @Test
    public void aFinishedPreviewIsReleasedAndClosingTheEditorStopsOne() {
        start();
        tap(main.findViewById(R.id.alarm_set_alarm_btn));
        ActivityController<SetAlarmActivity> controller = editorController();
        SeekBar level = controller.get().findViewById(R.id.dialog_alarm_sound_level_seek_bar);
        level.setProgress(60);
        MediaPlayer first = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
        assertTrue(first.isPlaying());
        // Five seconds of looper time lets the first preview finish; it is then released (state
        // END) before the next move plays a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        level.setProgress(70);
        MediaPlayer second = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
        assertTrue(second.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Tearing down the editor releases the preview that is still playing.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    /** AlarmDialog, the older editor: its preview is released and the music volume comes back. */
    @Test
    public void theOlderEditorsPreviewIsReleasedAndTheMusicVolumeRestored() {
        start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Sets a known music volume that the editor's preview must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Casting truncates the value. Example: with a maximum of 15, 15 × 0.98 = 14.7, giving 14.
        int level98 = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.98f);
        AlarmDialog editor = new AlarmDialog(mainFragment());
        editor.show(main.getSupportFragmentManager(), "Editor");
        idle();
        SeekBar level = editor.getDialog().findViewById(R.id.dialog_alarm_sound_level_seek_bar);
        level.setProgress(99);
        MediaPlayer first = ReflectionHelpers.getField(editor, "mediaPlayer");
        assertTrue(first.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // After the preview ends, the music volume is back to 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        level.setProgress(98);
        MediaPlayer second = ReflectionHelpers.getField(editor, "mediaPlayer");
        assertTrue(second.isPlaying());
        // While the preview plays at level 98, the music stream is set to that share of its
        // maximum.
        assertEquals(level98, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        editor.dismiss();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void start() {
        // setup() runs create, start and resume. Each call replaces main, and the idle lets posted
        // work finish.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
    }

    private MainFragment mainFragment() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainFragment) {
                return (MainFragment) fragment;
            }
        }
        throw new AssertionError("no alarm page");
    }

    /** Stores an alarm through AlarmHelper, as the editor would, with settings off the defaults. */
    private AlarmModel seed(int hour, int minute, boolean[] days) {
        AlarmHelper helper = new AlarmHelper(app);
        helper.setHour(hour);
        helper.setMinute(minute);
        helper.setTimeString(String.format("%02d:%02d", hour, minute));
        helper.setWeekdaysSet(days);
        // A day array with no true entry makes a one-shot alarm, matching the editor's rule.
        helper.setOneShot(!java.util.Arrays.toString(days).contains("true"));
        helper.setAlarmName("Seeded");
        helper.setRingtonePath("content://media/internal/audio/media/7");
        helper.setSoundType(SoundType.VIBRATIONS);
        helper.setSoundLevel(40);
        helper.setNapTime(15);
        helper.setTimeToMaxVolumeTime(45);
        helper.setSlideToDismiss(true);
        helper.setNapTimeChange(true);
        // setAlarm must report success. onlyAlarm then also asserts the database holds exactly
        // this one alarm.
        assertTrue(helper.setAlarm());
        return onlyAlarm();
    }

    /**
     * Fails the test unless exactly one alarm is stored.
     */
    private AlarmModel onlyAlarm() {
        List<AlarmModel> alarms = new DbHelper(app).getAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private static String days(AlarmModel alarm) {
        StringBuilder s = new StringBuilder();
        for (boolean b : alarm.getDays()) {
            s.append(b ? '1' : '0');
        }
        return s.toString();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The AlarmReceiver alarms scheduled for this alarm, by request code minus its id. */
    private TreeMap<Integer, ScheduledAlarm> scheduled(AlarmModel alarm) {
        TreeMap<Integer, ScheduledAlarm> result = new TreeMap<>();
        for (ScheduledAlarm scheduled : alarmManager().getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            // Alarms are matched by request code minus the alarm id. Only AlarmReceiver intents
            // with an offset from 0 to 10 are kept, so the keys are the weekday indexes used
            // above.
            int offset = shadowOf(scheduled.operation).getRequestCode() - alarm.getId();
            if (intent.getComponent().getClassName().equals(AlarmReceiver.class.getName()) && offset >= 0 && offset <= 10) {
                result.put(offset, scheduled);
            }
        }
        return result;
    }

    private Intent lastStartedService() {
        Intent last = null;
        // Drains the queue of started services and returns the last one, or null if none was
        // started.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    private ListView list() {
        return main.findViewById(R.id.alarms_list_view);
    }

    private String cardText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String rowText(SetAlarmActivity editor, int row) {
        ListView list = editor.findViewById(R.id.dialog_set_alarm_list_view);
        return ((TextView) list.getChildAt(row).findViewById(R.id.dialog_set_alarm_list_desc_tv)).getText().toString();
    }

    /** Opens a card's menu with its menu button and picks an item in the popup. */
    private void menu(int row, int itemId) {
        list().getChildAt(row).findViewById(R.id.alarm_list_row_menu_btn).performClick();
        pick(itemId);
    }

    private void pick(int itemId) {
        idle();
        // The popup menu is the newest window added to the window manager, so its list is searched
        // there.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView items = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first search; it returns the first ListView found, or null when the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up on the view: a tap. */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down time and the event time are the same, and the looper runs after each event, so
        // handlers posted by the touch take effect before the next event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    /** Starts SetAlarmActivity from the intent MainActivity (or a card) launched for request 2351. */
    private SetAlarmActivity openEditor() {
        return editorController().get();
    }

    private ActivityController<SetAlarmActivity> editorController() {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SetAlarmActivity.class.getName(), started.intent.getComponent().getClassName());
        // 2351 is the request code the alarm page starts the editor with; onActivityResult
        // compares it with MainFragment's constant.
        assertEquals(2351, started.requestCode);
        ActivityController<SetAlarmActivity> editor = Robolectric.buildActivity(SetAlarmActivity.class, started.intent).setup();
        idle();
        return editor;
    }

    private static void setTime(SetAlarmActivity editor, int hour, int minute) {
        TimePicker picker = editor.findViewById(R.id.alarmTimePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private void save(SetAlarmActivity editor) {
        close(editor, R.id.set_alarm_save_btn);
    }

    /** Save or cancel, then hand the editor's result back to MainActivity as the device would. */
    private void close(SetAlarmActivity editor, int button) {
        editor.findViewById(button).performClick();
        idle();
        assertTrue(editor.isFinishing());
        // Robolectric does not return the editor's result on its own, so the result code is handed
        // to MainActivity here.
        shadowOf(main).receiveResult(new Intent(main, SetAlarmActivity.class), shadowOf(editor).getResultCode(), null);
        idle();
    }

    private static void rowClick(SetAlarmActivity editor, int row) {
        ListView list = editor.findViewById(R.id.dialog_set_alarm_list_view);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a dialog that is missing or closed is named in the
        // report.
        assertTrue(tag, fragment != null && fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }

    private static void choose(AlertDialog dialog, int group, int button) {
        ((RadioGroup) dialog.findViewById(group)).check(button);
        ok(dialog);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
