/*
 * Edits one alarm. It reads an AlarmHelper and an optional AlarmModel from the SetAlarmHelper
 * singleton, fills a time picker, seven weekday toggles, a volume seek bar and a four-row settings
 * list from them, and writes each later choice back to the helper and, when editing, to the model
 * the helper holds. Dialog callbacks change one entry of values and then notify the adapter, so
 * the list redraws. Moving the seek bar plays a ringtone preview on the alarm stream, and most
 * other touches and leaving the screen call stopMediaPlayer, which restores the stream volume
 * saved at start-up. Save runs confirmAlarm, which copies the time, sound level, weekdays and a
 * formatted time string into the helper before finishing with RESULT_OK.
 */
package com.rennenia.alarmclock.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.adapters.SetAlarmListAdapter;
import com.rennenia.alarmclock.dialogs.ChooseAlarmNameDialog;
import com.rennenia.alarmclock.dialogs.ChooseNapTimeDialog;
import com.rennenia.alarmclock.dialogs.ChooseSoundTypeDialog;
import com.rennenia.alarmclock.dialogs.SetRingtoneDialog;
import com.rennenia.alarmclock.enums.SoundType;
import com.rennenia.alarmclock.fragments.MainFragment;
import com.rennenia.alarmclock.helpers.AlarmHelper;
import com.rennenia.alarmclock.helpers.SetAlarmHelper;
import com.rennenia.alarmclock.interfaces.ChooseAlarmNameClickListener;
import com.rennenia.alarmclock.interfaces.ChooseNapTimeClickListener;
import com.rennenia.alarmclock.interfaces.ChooseSoundTypeClickListener;
import com.rennenia.alarmclock.interfaces.SetRingtoneClickListener;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.models.MusicFileModel;
import com.rennenia.alarmclock.utils.ThemeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SetAlarmActivity extends AppCompatActivity implements View.OnClickListener,
        ChooseAlarmNameClickListener, ChooseSoundTypeClickListener, SetRingtoneClickListener, ChooseNapTimeClickListener {
    /**
     * Alarm stream volume read in initWidgets before the stream is raised to its maximum;
     * stopMediaPlayer and onDestroy write this value back.
     */
    private int originalVolume;

    private RelativeLayout container;
    private CardView timePickerCardView;
    private TextView cancelBtn;
    private TextView saveBtn;
    /**
     * Seven toggles, index 0 for Monday through 6 for Sunday, in the same order as the days array
     * loaded from and saved to the model.
     */
    private ToggleButton[] weekdaysBtns;
    private TextView maxAlarmVolumeTv;
    private CheckBox volumeCrescendoCbx;
    /**
     * Minute values indexed by the position the nap time dialog reports.
     */
    private int[] napTimes;
    /**
     * Rows of the settings list, each a pair of label and current value. Rows 0 to 3 are sound
     * type, ringtone, name and advanced settings, matching the onItemClick switch. Callbacks
     * overwrite element 1 in place and then notify the adapter.
     */
    private ArrayList<String[]> values;
    /**
     * Alarm ringtones first, then media files. setRingtoneOnOkClick indexes this list by dialog
     * position, so its order must match the list handed to SetRingtoneDialog.
     */
    private ArrayList<MusicFileModel> musicFiles;
    private Cursor alarmsCursor;
    private Cursor cursor;

    private MainFragment fragment;
    private AlarmHelper alarmHelper;
    /**
     * Null when a new alarm is being created and set when an existing one is edited; most branches
     * below depend on which case applies.
     */
    private AlarmModel alarmModel;
    private SetAlarmListAdapter adapter;

    private TimePicker alarmTimePicker;

    private SeekBar soundLevelSeekBar;

    private boolean edit;

    /**
     * Null whenever no preview is playing. The seek bar listener starts a new preview only in that
     * state.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Last player volume applied, so setVolume runs only when the mapped value changes; it starts
     * at 0.
     */
    private float previousAlarmVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_alarm);
        Log.d("Alarm", "onCreate setAlarmActivity");

        // Any exception from setup is printed and swallowed, so the activity stays open even if
        // setup stopped partway.
        try {
            initWidgets();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Alarm", "onResume()");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Closes both cursors here rather than after reading them, because getMusicFiles leaves them
     * open. It also stops a preview and puts the alarm stream back to the volume it had before
     * this screen raised it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMediaPlayer();
        if (alarmsCursor != null) {
            alarmsCursor.close();
        }

        if (cursor != null ) {
            cursor.close();
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
    }

    @Override
    public void onClick(View v) {
        // Cancel finishes with RESULT_CANCELED without running confirmAlarm. Save stops the
        // preview first, and confirmAlarm finishes the activity only when its checks pass.
        switch (v.getId()) {
            case R.id.set_alarm_cancel_btn:
                stopMediaPlayer();
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;

            case R.id.set_alarm_save_btn:
                stopMediaPlayer();
                confirmAlarm();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity; the preview is stopped afterwards, and
        // onDestroy stops it again.
        super.onBackPressed();
        stopMediaPlayer();
    }

    private void initWidgets() {
        ThemeManager themeManager = ThemeManager.getInstance(this);

        container = findViewById(R.id.set_alarm_cointainer);
        timePickerCardView = findViewById(R.id.set_alarm_timer_card);
        cancelBtn = findViewById(R.id.set_alarm_cancel_btn);
        cancelBtn.setOnClickListener(this);

        saveBtn = findViewById(R.id.set_alarm_save_btn);
        saveBtn.setOnClickListener(this);

        cancelBtn.setTextColor(themeManager.getAccentColor());
        saveBtn.setTextColor(themeManager.getAccentColor());
        container.setBackgroundColor(themeManager.getBackgroundColor());
        timePickerCardView.setCardBackgroundColor(themeManager.getBackgroundLightColor());

        // Both values come from the shared singleton, which must be filled before this activity
        // starts. A null model means a new alarm.
        alarmHelper = SetAlarmHelper.getInstance().getAlarmHelper();
        alarmModel = SetAlarmHelper.getInstance().getAlarmModel();

        weekdaysBtns = new ToggleButton[7];

        weekdaysBtns[0] = findViewById(R.id.weekday_mo);
        weekdaysBtns[1] = findViewById(R.id.weekday_tu);
        weekdaysBtns[2] = findViewById(R.id.weekday_we);
        weekdaysBtns[3] = findViewById(R.id.weekday_th);
        weekdaysBtns[4] = findViewById(R.id.weekday_fr);
        weekdaysBtns[5] = findViewById(R.id.weekday_sa);
        weekdaysBtns[6] = findViewById(R.id.weekday_su);

        // Themes other than DARK and BLUE keep the toggle background set by the layout.
        for (ToggleButton btn : weekdaysBtns) {
            if (themeManager.getCurrentTheme() == ThemeManager.Theme.DARK) {
                btn.setBackgroundResource(R.drawable.day_toggle_dark_selector);
            } else if (themeManager.getCurrentTheme() == ThemeManager.Theme.BLUE) {
                btn.setBackgroundResource(R.drawable.day_toggle_blue_selector);
            }
        }

        for (ToggleButton btn: weekdaysBtns) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopMediaPlayer();
                }
            });
        }

        maxAlarmVolumeTv = findViewById(R.id.max_alarm_volume_tv);
        volumeCrescendoCbx = findViewById(R.id.dialog_alarm_volume_crescendo_cbx);

        napTimes = new int[] {1,2,5,10,15,20};

        // The placeholder name is set first and is replaced below only when the model has a
        // non-empty name.
        alarmHelper.setAlarmName(getString(R.string.press_to_enter_name));

        ListView listView = findViewById(R.id.dialog_set_alarm_list_view);
        values = new ArrayList<>();

        if (alarmModel != null) {
            // In the editing branch each model setting is copied into the helper, so saving
            // without changes keeps the old values.
            alarmHelper.setAlarmModel(alarmModel);
            
            if (alarmModel.getAlarmName() != null && !alarmModel.getAlarmName().isEmpty()) {
                alarmHelper.setAlarmName(alarmModel.getAlarmName());
            }
            alarmHelper.setSoundType(alarmModel.getType());
            alarmHelper.setRingtonePath(alarmModel.getRingtone());
            alarmHelper.setNapTime(alarmModel.getNapTime());
            alarmHelper.setTimeToMaxVolumeTime(alarmModel.getTimeToMaxVolumeTime());
            alarmHelper.setSlideToDismiss(alarmModel.isSlideToDismiss());
            alarmHelper.setNapTimeChange(alarmModel.isNapTimeChange());
            alarmHelper.setVolumeCrescendo(alarmModel.isVolumeCrescendo());
            alarmHelper.setOneShot(alarmModel.isOneShot());

            if (alarmModel.isVolumeCrescendo()) {
                volumeCrescendoCbx.setChecked(true);
            }

            // Expects at most seven entries, one per toggle; a true entry checks the matching day.
            for (int i = 0; i < alarmModel.getDays().length; i++) {
                if (alarmModel.getDays()[i])
                    weekdaysBtns[i].setChecked(true);
            }

            // The helper's weekday flags are rebuilt from the toggles just set, so both agree
            // before any user input.
            alarmHelper.setWeekdaysSet(new boolean[] {weekdaysBtns[0].isChecked(),
                    weekdaysBtns[1].isChecked(),
                    weekdaysBtns[2].isChecked(),
                    weekdaysBtns[3].isChecked(),
                    weekdaysBtns[4].isChecked(),
                    weekdaysBtns[5].isChecked(),
                    weekdaysBtns[6].isChecked()});

            // Row 0 shows the label of the model's sound type.
            switch(alarmModel.getType()) {
                case RINGTONE:
                    values.add(new String[] {getString(R.string.sound_type), getString(R.string.ringtone)});
                    break;

                case VIBRATIONS:
                    values.add(new String[] {getString(R.string.sound_type), getString(R.string.vibrations)});
                    break;

                case RINGTONE_VIBRATIONS:
                    values.add(new String[] {getString(R.string.sound_type), getString(R.string.ringtone_vibrations)});
                    break;
            }
        } else {
            // A new alarm defaults to crescendo on and the ringtone sound type.
            volumeCrescendoCbx.setChecked(true);
            alarmHelper.setVolumeCrescendo(true);
            values.add(new String[] {getString(R.string.sound_type), getString(R.string.ringtone)});
        }

        // The ringtone row starts with the default text; getMusicFiles may replace it with a
        // matching ringtone title.
        values.add(new String[] {getString(R.string.ringtone), getString(R.string.default_ringtone)});
        // The name row shows the model's name when it is non-empty and the placeholder otherwise,
        // for both new and edited alarms.
        values.add(new String[] {getString(R.string.alarm_name), alarmModel != null ? (alarmModel.getAlarmName() != null && !alarmModel.getAlarmName().isEmpty() ? alarmModel.getAlarmName() :  getString(R.string.press_to_enter_name)) : getString(R.string.press_to_enter_name)});
        values.add(new String[] {getString(R.string.advanced_settings), ""});

        // The listener is attached after the checkbox was set from the model, so loading the saved
        // value does not fire it.
        volumeCrescendoCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stopMediaPlayer();

                if (alarmModel != null) {
                    alarmModel.setVolumeCrescendo(isChecked);
                }

                alarmHelper.setVolumeCrescendo(isChecked);
            }
        });

        adapter = new SetAlarmListAdapter(this, values);

        listView.setAdapter(adapter);
        // The positions match the row order built into values above.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopMediaPlayer();

                switch (position) {
                    case 0:
                        showSetSoundTypeDialog();
                        break;

                    case 1:
                        showSetRingtoneDialog();
                        break;

                    case 2:
                        showChooseNameDialog();
                        break;

                    case 3:
                        showAdvancedSettings();
                        break;

                    default:
                        break;
                }
            }
        });

        // The list sits inside a scroll view, so its height is fixed to the full height of its
        // rows instead of scrolling on its own.
        setListViewHeight(listView);

        final ScrollView scrollView = findViewById(R.id.dialog_set_alarm_scroll_view);
        // Posting runs the scroll after layout, so the screen opens at the top even though the
        // list height was just changed.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        // Returning false lets the scroll view still handle the touch; the touch only stops the
        // preview.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("Alarm2", "Scroll on touch");
                stopMediaPlayer();
                return false;
            }
        });

        alarmTimePicker = findViewById(R.id.alarmTimePicker);
        alarmTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                stopMediaPlayer();
            }
        });
        // Follows the device's 12 or 24 hour setting.
        boolean is24HourFormat = DateFormat.is24HourFormat(this);
        alarmTimePicker.setIs24HourView(is24HourFormat);
        Date date = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // The picker starts at the current time and is overwritten with the model's time when
        // editing; the helper's time is set only in the editing case.
        alarmTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        alarmTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        if (alarmModel != null) {
            alarmTimePicker.setCurrentHour(alarmModel.getHour());
            alarmTimePicker.setCurrentMinute(alarmModel.getMinute());

            alarmHelper.setHour(alarmModel.getHour());
            alarmHelper.setMinute(alarmModel.getMinute());
        }

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // Read before the stream is raised below, so there is a value to restore later.
        originalVolume = audioManager.getStreamVolume(
                AudioManager.STREAM_ALARM);

        int maxVolume = audioManager.getStreamMaxVolume(
                AudioManager.STREAM_ALARM);

        // The alarm stream is raised to its maximum here and again for each preview. The preview
        // loudness is then set by the player volume from the seek bar, not by the stream.
        audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                maxVolume,
                0);

        Log.d("Alarm", "Original vol: " + originalVolume);

        soundLevelSeekBar = findViewById(R.id.dialog_alarm_sound_level_seek_bar);
        soundLevelSeekBar.setFocusable(true);
        soundLevelSeekBar.setFocusableInTouchMode(true);

        // A new alarm starts at 50 on the 0 to 100 bar. The listener is attached afterwards, so
        // this setProgress starts no preview.
        if (alarmModel != null) {
            soundLevelSeekBar.setProgress(alarmModel.getSoundLevel());
        } else {
            soundLevelSeekBar.setProgress(50);
        }

        // A progress of 0 is shown as 1%, for example 0 shows "1%" and 37 shows "37%".
        maxAlarmVolumeTv.setText(getString(R.string.max_alarm_volume) + " " + (soundLevelSeekBar.getProgress() == 0 ? 1 : soundLevelSeekBar.getProgress()) + "%");

        soundLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Logarithmic mapping of the slider position to the player volume
                // (1 at 99; at 100 the log of 0 would make it infinite, so it is held at 1).
                final float alarmVolume = (float) Math.min(1, 1 - (Math.log(100 - (progress)) / Math.log(100)));
                // For example, progress 0 gives 1 - ln 100 / ln 100 = 0, progress 50 gives about 1
                // - 0.85 = 0.15, and progress 90 gives 1 - ln 10 / ln 100 = 0.5.
                if (alarmVolume != previousAlarmVolume) {
                    previousAlarmVolume = alarmVolume;
                    Log.d("AlarmNew", "Alarm vol: " + alarmVolume);

                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(alarmVolume, alarmVolume);
                    }
                }

                // With no preview playing, a change starts one. playSample begins muted, so the
                // mapped volume takes effect on the next change that gives a different value.
                if (mediaPlayer == null) {
                    playSample();
                }

                maxAlarmVolumeTv.setText(getString(R.string.max_alarm_volume) + " " + (soundLevelSeekBar.getProgress() == 0 ? 1 : soundLevelSeekBar.getProgress()) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The preview also stops when the bar loses focus, which is why the bar is made focusable
        // above.
        soundLevelSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("Alarm2", "Seek focus change");
                if (!hasFocus) {
                    stopMediaPlayer();
                }
            }
        });

        // Loaded last because getMusicFiles updates row 1 of values and notifies the adapter,
        // which must already exist.
        try {
            getMusicFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmAlarm() {
        Log.d("Alarm", "Should confirm alarm");
        // Reads the helper and model again from the singleton instead of using the fields.
        AlarmHelper alarmHelper = SetAlarmHelper.getInstance().getAlarmHelper();
        AlarmModel alarmModel = SetAlarmHelper.getInstance().getAlarmModel();
        // If the first flag of getValuesSet is false, a set_alarm_name message appears; if the
        // third is false, a set_ringtone message appears. In both cases the activity stays open.
        if (alarmHelper.getValuesSet()[0]) {
            if (alarmHelper.getValuesSet()[2]) {
                // No checked weekday marks the alarm as one-shot; any checked day makes it
                // repeating. checkWeekdays also stores the day flags.
                if (checkWeekdays()) {
                    alarmHelper.setOneShot(false);

                    if (alarmModel != null) {
                        alarmHelper.getAlarmModel().setOneShot(false);
                        alarmModel.setOneShot(false);
                    }
                } else {
                    alarmHelper.setOneShot(true);

                    if (alarmModel != null) {
                        alarmHelper.getAlarmModel().setOneShot(true);
                        alarmModel.setOneShot(true);
                    }
                }

                // Stores the raw 0 to 100 progress, not the logarithmic player volume used for the
                // preview.
                alarmHelper.setSoundLevel(soundLevelSeekBar.getProgress());

                if (alarmModel != null) {
                    alarmModel.setSoundLevel(soundLevelSeekBar.getProgress());
                }

                alarmHelper.setHour(alarmTimePicker.getCurrentHour());
                alarmHelper.setMinute(alarmTimePicker.getCurrentMinute());

                if (alarmModel != null) {
                    alarmHelper.getAlarmModel().setHour(alarmTimePicker.getCurrentHour());
                    alarmHelper.getAlarmModel().setMinute(alarmTimePicker.getCurrentMinute());
                }

                String timeString;
                if(alarmHelper.getHour() < 10) {
                    timeString = "0" + alarmHelper.getHour();
                } else {
                    timeString = "" + alarmHelper.getHour();
                }
                timeString += ":";
                if(alarmHelper.getMinute() < 10) {
                    timeString += "0" + alarmHelper.getMinute();
                } else {
                    timeString += "" + alarmHelper.getMinute();
                }

                // Formats today's date at the picked hour and minute in the device's time format.
                // A one-digit hour before the colon gets a leading zero, for example "7:05 AM"
                // becomes "07:05 AM".
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, alarmTimePicker.getCurrentHour());
                cal.set(Calendar.MINUTE, alarmTimePicker.getCurrentMinute());
                timeString = DateFormat.getTimeFormat(this).format(cal.getTime());
                if (timeString.contains(":")) {
                    String[] timeParts = timeString.split(":");
                    if (timeParts[0].length() == 1) {
                        timeString = "0" + timeString;
                    }
                }

                alarmHelper.setTimeString(timeString);

                if (alarmModel != null) {
                    alarmHelper.getAlarmModel().setTimeString(timeString);
                }

                // This is the only path that finishes with RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, getString(R.string.set_ringtone), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.set_alarm_name), Toast.LENGTH_SHORT).show();
        }
    }

    private void showAdvancedSettings() {
        stopMediaPlayer();

        // Starts the advanced settings screen without waiting for a result; this screen stays open
        // underneath.
        Intent intent = new Intent(this, AdvancedSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Starts a muted preview of the current ringtone on the alarm stream, raised to its maximum
     * again. A failure, such as an unreadable path, or the end of the sound stops it as
     * stopMediaPlayer does, so the next change starts a new one.
     */
    @SuppressWarnings("deprecation")
    private void playSample() {
        stopMediaPlayer();

        try {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setDataSource(this, Uri.parse(alarmHelper.getRingtonePath()));
            mediaPlayer.setVolume(0, 0);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopMediaPlayer();
                }
            });
            // prepare runs synchronously, so start runs only after the source is loaded, and any
            // failure from either call goes to the catch.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ex) {
            stopMediaPlayer();
        }
    }

    /**
     * Stops the player if it is playing, then releases and clears it, whether it is playing,
     * finished or never started. Stopping also puts the alarm stream back to its original volume.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;

            // The stream is restored only when a player existed, so extra calls with no preview
            // leave the volume as it is.
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    originalVolume,
                    0);
        }
    }

    @Override
    public void chooseAlarmNameOnYesClick(String name) {
        // Shows the new name in row 2, stores it in the helper and, when editing, in the helper's
        // model.
        values.get(2)[1] = name;
        adapter.notifyDataSetChanged();
        alarmHelper.setAlarmName(name);

        if (alarmModel != null) {
            alarmHelper.getAlarmModel().setAlarmName(name);
        }
    }

    @Override
    public void chooseAlarmNameOnNoClick() {

    }

    @Override
    public void chooseSoundTypeOnOkClick(SoundType soundType) {
        // Row 0 takes the label of the chosen type. The helper and, when editing, the model store
        // the type itself.
        switch (soundType) {
            case RINGTONE:
                values.get(0)[1] = getString(R.string.ringtone);
                break;

            case VIBRATIONS:
                values.get(0)[1] = getString(R.string.vibrations);
                break;

            case RINGTONE_VIBRATIONS:
                values.get(0)[1] = getString(R.string.ringtone_vibrations);
                break;
        }

        adapter.notifyDataSetChanged();
        alarmHelper.setSoundType(soundType);

        if (alarmModel != null) {
            alarmHelper.getAlarmModel().setType(soundType);
        }
    }

    @Override
    public void chooseAlarmNameOnCancelClick() {

    }

    @Override
    public void setRingtoneOnOkClick(int position) {
        // The position indexes musicFiles. Row 1 shows the file's name, and its path becomes the
        // ringtone path used by playSample.
        values.get(1)[1] = musicFiles.get(position).getName();
        adapter.notifyDataSetChanged();
        alarmHelper.setRingtonePath(musicFiles.get(position).getPath());

        if (alarmModel != null) {
            alarmHelper.getAlarmModel().setRingtone(musicFiles.get(position).getPath());
        }
    }

    @Override
    public void setRingtoneOnCancelClick() {

    }

    @Override
    public void chooseNapTimeOnOkClick(int position) {
        // The position selects from napTimes, for example position 2 gives 5 and the row text "5 "
        // followed by the nap_min string.
        values.get(2)[1] = napTimes[position] + " " + getString(R.string.nap_min);
        adapter.notifyDataSetChanged();
        alarmHelper.setNapTime(napTimes[position]);

        if (alarmModel != null) {
            alarmHelper.getAlarmModel().setNapTime(napTimes[position]);
        }
    }

    @Override
    public void chooseNapTimeOnCancelClick() {

    }

    private boolean checkWeekdays() {
        // Returns true when any day is checked. In either case it stores the seven flags in the
        // helper and, when editing, in the model; with no day checked it stores all false.
        if (weekdaysBtns[0].isChecked() || weekdaysBtns[1].isChecked() ||
                weekdaysBtns[2].isChecked() || weekdaysBtns[3].isChecked() ||
                weekdaysBtns[4].isChecked() || weekdaysBtns[5].isChecked() ||
                weekdaysBtns[6].isChecked()) {

            alarmHelper.setWeekdaysSet(new boolean[] {weekdaysBtns[0].isChecked(),
                    weekdaysBtns[1].isChecked(),
                    weekdaysBtns[2].isChecked(),
                    weekdaysBtns[3].isChecked(),
                    weekdaysBtns[4].isChecked(),
                    weekdaysBtns[5].isChecked(),
                    weekdaysBtns[6].isChecked()});

            if (alarmModel != null) {
                alarmHelper.getAlarmModel().setDays(new boolean[] {weekdaysBtns[0].isChecked(),
                        weekdaysBtns[1].isChecked(),
                        weekdaysBtns[2].isChecked(),
                        weekdaysBtns[3].isChecked(),
                        weekdaysBtns[4].isChecked(),
                        weekdaysBtns[5].isChecked(),
                        weekdaysBtns[6].isChecked()});
            }

            return true;
        } else {
            alarmHelper.setWeekdaysSet(new boolean[] {false, false, false, false, false, false, false});

            if (alarmModel != null) {
                alarmHelper.getAlarmModel().setDays(new boolean[] {false, false, false, false, false, false, false});
            }

            return false;
        }
    }

    // Collects the alarm ringtones first, then the audio files from external storage
    private void getMusicFiles() {
        // The default alarm sound comes first, then each alarm ringtone, then external audio. The
        // ringtone row label changes only for default and alarm ringtone entries: a new alarm
        // takes the default, and an edited one takes the entry whose path matches its saved
        // ringtone, ignoring case.
        musicFiles = new ArrayList<>();
        RingtoneManager ringtoneMgr = new RingtoneManager(this);

        ringtoneMgr.setType(RingtoneManager.TYPE_ALARM);
        this.alarmsCursor = ringtoneMgr.getCursor();
        try {
            int alarmsCount = this.alarmsCursor.getCount();
            MusicFileModel musicFileAlarm;
            // When the count is nonzero the && stops before moveToFirst, so the cursor is still
            // before its first row and the loop below starts at row 0. With zero rows only the
            // default entry is added.
            if ((alarmsCount == 0) && (!this.alarmsCursor.moveToFirst())) {

                Ringtone defaultRingtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_ALARM_ALERT_URI);
                if (defaultRingtone != null) {
                    MusicFileModel defModel = new MusicFileModel(defaultRingtone.getTitle(this), (RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)).toString());
                    if (alarmModel != null) {

                        if (alarmModel.getRingtone().equalsIgnoreCase(defModel.getPath())) {
                            values.get(1)[1] = defModel.getName();
                            adapter.notifyDataSetChanged();
                            alarmHelper.setRingtonePath(defModel.getPath());
                        }

                    } else {
                        values.get(1)[1] = defModel.getName();
                        adapter.notifyDataSetChanged();
                        alarmHelper.setRingtonePath(defModel.getPath());

                    }
                    this.musicFiles.add(defModel);
                }
            } else {

                Ringtone defaultRingtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_ALARM_ALERT_URI);
                if (defaultRingtone != null) {
                    // The title comes from the default alarm Ringtone and the path from the actual
                    // default alarm Uri, so a saved ringtone matches when it stores that resolved
                    // Uri.
                    MusicFileModel defModel = new MusicFileModel(defaultRingtone.getTitle(this), (RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM)).toString());
                    if (alarmModel != null) {

                        if (alarmModel.getRingtone().equalsIgnoreCase(defModel.getPath())) {
                            values.get(1)[1] = defModel.getName();
                            adapter.notifyDataSetChanged();
                            alarmHelper.setRingtonePath(defModel.getPath());
                        }
                    } else {
                        values.get(1)[1] = defModel.getName();
                        adapter.notifyDataSetChanged();
                        alarmHelper.setRingtonePath(defModel.getPath());

                    }
                    this.musicFiles.add(defModel);
                }

                while (this.alarmsCursor.moveToNext()) {
                    int currentPosition = this.alarmsCursor.getPosition();
                    // The cursor position indexes the manager's ringtone list for both the title
                    // and the Uri of the current row.
                    musicFileAlarm = new MusicFileModel(ringtoneMgr.getRingtone(currentPosition).getTitle(this), ringtoneMgr.getRingtoneUri(currentPosition).toString());
                    if (alarmModel != null) {

                        if (alarmModel.getRingtone().equalsIgnoreCase(musicFileAlarm.getPath())) {
                            values.get(1)[1] = musicFileAlarm.getName();
                            adapter.notifyDataSetChanged();
                            alarmHelper.setRingtonePath(musicFileAlarm.getPath());
                        }
                    }
                    this.musicFiles.add(musicFileAlarm);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if ((this.alarmsCursor != null) && (!this.alarmsCursor.isClosed())) {
            }
        }

        // Asks for the display name and file path of each external audio item, sorted by lowercase
        // title. These entries never change row 1.
        cursor = getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                        MediaStore.Audio.AudioColumns.DATA },
                null,
                null,
                "LOWER(title) ASC");
        try {
            // An empty result adds nothing; each row adds a model with its display name and path.
            if (cursor.moveToFirst()) {
                do {
                    String title = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
                    String musicPath = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                    MusicFileModel model = new MusicFileModel(title, musicPath);
                    musicFiles.add(model);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
            }
        }
    }

    /**
     * Sums each row's measured height plus one divider between rows. For example, four 60 px rows
     * with 1 px dividers give 4 * 60 + 3 * 1 = 243 px. measure(0, 0) asks for the unconstrained
     * size, and a null convertView builds a fresh view for each row.
     */
    private void setListViewHeight(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int position = 0; position < myListAdapter.getCount(); position++) {
            View listItem = myListAdapter.getView(position, null, myListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight
                + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
    }

    private void showChooseNameDialog() {
        // The dialog starts with the helper's current name, or the placeholder when there is no
        // helper.
        if (alarmHelper != null) {
            ChooseAlarmNameDialog dialog = new ChooseAlarmNameDialog(this, alarmHelper.getAlarmName());
            dialog.show(getSupportFragmentManager(), "ChooseNameDialog");
        } else {
            ChooseAlarmNameDialog dialog = new ChooseAlarmNameDialog(this, getString(R.string.press_to_enter_name));
            dialog.show(getSupportFragmentManager(), "ChooseNameDialog");
        }
    }

    /**
     * The dialog starts from the helper's sound type, or RINGTONE when there is no helper.
     */
    private void showSetSoundTypeDialog() {
        if (alarmHelper != null) {
            ChooseSoundTypeDialog dialog = new ChooseSoundTypeDialog(this, alarmHelper.getSoundType());
            dialog.show(getSupportFragmentManager(), "ChooseSoundType");
        } else {
            ChooseSoundTypeDialog dialog = new ChooseSoundTypeDialog(this, SoundType.RINGTONE);
            dialog.show(getSupportFragmentManager(), "ChooseSoundType");
        }
    }

    private void showSetRingtoneDialog() {
        // A null or empty path is passed as null, so the dialog gets no preselected path.
        if (alarmHelper.getRingtonePath() != null && !alarmHelper.getRingtonePath().isEmpty()) {
            SetRingtoneDialog dialog = new SetRingtoneDialog(this, musicFiles, alarmHelper.getRingtonePath());
            dialog.show(getSupportFragmentManager(), "SetRingtoneDialog");
        } else {
            SetRingtoneDialog dialog = new SetRingtoneDialog(this, musicFiles, null);
            dialog.show(getSupportFragmentManager(), "SetRingtoneDialog");
        }
    }

    private void showSetNapTimeDialog() {
        // The dialog starts from the helper's nap time, or 5 minutes when there is no helper.
        if (alarmHelper != null) {
            ChooseNapTimeDialog dialog = new ChooseNapTimeDialog(this, alarmHelper.getNapTime());
            dialog.show(getSupportFragmentManager(), "ChooseNapTimeDialog");
        } else {
            ChooseNapTimeDialog dialog = new ChooseNapTimeDialog(this, 5);
            dialog.show(getSupportFragmentManager(), "ChooseNapTimeDialog");
        }
    }
}
