/*
 * Builds the dialog that creates a new alarm or edits an existing one, with a time picker, seven
 * weekday toggles, a four-row settings list (sound type, ringtone, nap time, name), two option
 * checkboxes and a volume seek bar that previews the chosen sound. Each choice is written into an
 * AlarmHelper and, when an AlarmModel was passed in, into that model as well. Sub-dialogs report
 * back through the listener methods, which rewrite a row of `values` and refresh the adapter.
 * onCreateDialog must fill `values` and create the adapter before getMusicFiles runs, because
 * getMusicFiles rewrites the ringtone row. On OK the input is validated and the helper is handed
 * to the owning MainFragment. Any preview is stopped when the dialog closes, which also restores
 * the media volume.
 */
package com.rennenia.alarmclock.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.adapters.SetAlarmListAdapter;
import com.rennenia.alarmclock.enums.SoundType;
import com.rennenia.alarmclock.fragments.MainFragment;
import com.rennenia.alarmclock.helpers.AlarmHelper;
import com.rennenia.alarmclock.interfaces.ChooseAlarmNameClickListener;
import com.rennenia.alarmclock.interfaces.ChooseNapTimeClickListener;
import com.rennenia.alarmclock.interfaces.ChooseSoundTypeClickListener;
import com.rennenia.alarmclock.interfaces.SetAlarmClickListener;
import com.rennenia.alarmclock.interfaces.SetRingtoneClickListener;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.models.MusicFileModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmDialog extends DialogFragment implements ChooseAlarmNameClickListener, ChooseSoundTypeClickListener, SetRingtoneClickListener, ChooseNapTimeClickListener {

    /**
     * Receives the OK and Cancel results; it is taken from `fragment` in onCreateDialog.
     */
    private SetAlarmClickListener clickListener;

    /**
     * The running sound preview, or null when none is playing; only playSample creates it and only
     * stopMediaPlayer clears it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * originalVolume is the media stream volume read when the dialog is built, and stopMediaPlayer
     * restores it. previousAlarmVolume is the last volume the seek bar applied, so an unchanged
     * value is not applied again.
     */
    private int originalVolume, previousAlarmVolume;
    private TextView maxAlarmVolumeTv;

    /**
     * Index 0 is Monday through index 6 Sunday, the same order as the AlarmModel days array that
     * is copied in and out of it.
     */
    private ToggleButton[] weekdaysBtns;
    private AlarmHelper alarmHelper;
    private AlarmModel alarmModel;

    /**
     * Each row is {label, shown value}, and its position fixes its meaning: 0 sound type, 1
     * ringtone, 2 nap time, 3 name. The list click handler and every callback rely on that order.
     */
    private ArrayList<String[]> values;
    private SetAlarmListAdapter adapter;
    /**
     * Every sound the ringtone picker offers; the picker's position argument indexes into this
     * list.
     */
    private ArrayList<MusicFileModel> musicFiles;
    /**
     * The nap lengths in minutes; the nap-time picker's position indexes into this array, so
     * position 2 is 5 minutes.
     */
    private int[] napTimes;

    private MainFragment fragment;
    /**
     * Passed unchanged to setAlarmOnOkClick so the fragment can tell an edit from a new alarm.
     */
    private boolean edit;

    private CheckBox volumeCrescendoCbx, slideToDismissCbx;

    /**
     * Leaves `fragment` null, so onCreate closes the dialog right away.
     */
    public AlarmDialog() {
    }

    @SuppressLint("ValidFragment")
    public AlarmDialog(MainFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressLint("ValidFragment")
    public AlarmDialog(MainFragment fragment, AlarmModel alarmModel, boolean edit) {
        this.fragment = fragment;
        this.alarmModel = alarmModel;
        this.edit = edit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost its fragment, the listener, which nothing
        // here can give back: it closes.
        if (fragment == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The helper collects every choice for this dialog and is recreated each time the dialog
        // is built.
        alarmHelper = new AlarmHelper(getActivity());
        clickListener = fragment;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_set_alarm, null);

        // The buttons get null listeners here and their real handlers in onShow. A handler set
        // through the builder would close the dialog on every click, even when validation fails.
        builder.setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        this.weekdaysBtns = new ToggleButton[]{
                view.findViewById(R.id.weekday_mo),
                view.findViewById(R.id.weekday_tu),
                view.findViewById(R.id.weekday_we),
                view.findViewById(R.id.weekday_th),
                view.findViewById(R.id.weekday_fr),
                view.findViewById(R.id.weekday_sa),
                view.findViewById(R.id.weekday_su)};

        // Toggling any day stops a playing preview, as do most other controls in the dialog.
        for (ToggleButton i : weekdaysBtns) {
            i.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopMediaPlayer();
                }
            });
        }

        maxAlarmVolumeTv = view.findViewById(R.id.max_alarm_volume_tv);
        volumeCrescendoCbx = view.findViewById(R.id.dialog_alarm_volume_crescendo_cbx);
        slideToDismissCbx = view.findViewById(R.id.dialog_alarm_slide_to_dismiss_cbx);

        napTimes = new int[]{1, 2, 5, 10, 15, 20};

        // The placeholder text is stored as the name first. An edited alarm with a non-empty name
        // replaces it below.
        alarmHelper.setAlarmName(getString(R.string.press_to_enter_name));

        ListView listView = view.findViewById(R.id.dialog_set_alarm_list_view);
        values = new ArrayList<>();

        if (alarmModel != null) {
            alarmHelper.setAlarmModel(alarmModel);

            if (alarmModel.getAlarmName() != null && !alarmModel.getAlarmName().isEmpty())
                alarmHelper.setAlarmName(alarmModel.getAlarmName());

            alarmHelper.setSoundType(alarmModel.getType());
            alarmHelper.setRingtonePath(alarmModel.getRingtone());
            alarmHelper.setNapTime(alarmModel.getNapTime());
            alarmHelper.setVolumeCrescendo(alarmModel.isVolumeCrescendo());

            if (alarmModel.isVolumeCrescendo())
                volumeCrescendoCbx.setChecked(true);

            if (alarmModel.isSlideToDismiss())
                slideToDismissCbx.setChecked(true);

            // Copies saved days by index onto the buttons, Monday first, then mirrors every button
            // state into the helper.
            for (int i = 0; i < alarmModel.getDays().length; i++)
                if (alarmModel.getDays()[i]) {
                    weekdaysBtns[i].setChecked(true);
                }

            alarmHelper.setWeekdaysSet(new boolean[]{
                    weekdaysBtns[0].isChecked(),
                    weekdaysBtns[1].isChecked(),
                    weekdaysBtns[2].isChecked(),
                    weekdaysBtns[3].isChecked(),
                    weekdaysBtns[4].isChecked(),
                    weekdaysBtns[5].isChecked(),
                    weekdaysBtns[6].isChecked()
            });

            // Row 0 gets the label for the saved sound type. For a new alarm it always starts as
            // Ringtone.
            switch (alarmModel.getType()) {
                case RINGTONE:
                    values.add(new String[]{getString(R.string.sound_type), getString(R.string.ringtone)});
                    break;
                case VIBRATIONS:
                    values.add(new String[]{getString(R.string.sound_type), getString(R.string.vibrations)});
                    break;
                case RINGTONE_VIBRATIONS:
                    values.add(new String[]{getString(R.string.sound_type), getString(R.string.ringtone_vibrations)});
                    break;
            }

        } else {

            // A new alarm starts with volume crescendo on, both on the checkbox and in the helper.
            volumeCrescendoCbx.setChecked(true);
            alarmHelper.setVolumeCrescendo(true);

            values.add(new String[]{getString(R.string.sound_type), getString(R.string.ringtone)});
        }
        // Row 1 starts with a generic label, and getMusicFiles later replaces it with the name of
        // the matching sound.
        values.add(new String[]{getString(R.string.ringtone), getString(R.string.default_ringtone)});

        // For a new alarm the row shows napTimes[2], which is "5 min".
        if (alarmModel != null)
            values.add(new String[]{getString(R.string.nap_time), alarmModel.getNapTime() + " " + getString(R.string.nap_min)});
        else
            values.add(new String[]{getString(R.string.nap_time), napTimes[2] + " " + getString(R.string.nap_min)});

        // Shows the saved name when it is non-empty and the placeholder text otherwise, the same
        // rule the helper name follows above.
        values.add(new String[]{
                getString(R.string.alarm_name),
                alarmModel != null ? (alarmModel.getAlarmName() != null && !alarmModel.getAlarmName().isEmpty() ? alarmModel.getAlarmName() : getString(R.string.press_to_enter_name)) : getString(R.string.press_to_enter_name)
        });

        // These listeners are attached after the setChecked calls above, so restoring saved state
        // does not stop a preview or write back into the model.
        volumeCrescendoCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stopMediaPlayer();

                if (alarmModel != null)
                    alarmModel.setVolumeCrescendo(isChecked);

                alarmHelper.setVolumeCrescendo(isChecked);
            }
        });

        slideToDismissCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stopMediaPlayer();

                if (alarmModel != null)
                    alarmModel.setSlideToDismiss(isChecked);

                alarmHelper.setSlideToDismiss(isChecked);
            }
        });

        adapter = new SetAlarmListAdapter(getActivity(), values);
        listView.setAdapter(adapter);
        // Each position opens the sub-dialog for the row with the same index in `values`.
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
                        showSetNapTimeDialog();
                        break;
                    case 3:
                        showChooseNameDialog();
                        break;
                }
            }
        });

        // The list sits inside a ScrollView, so it is sized to show every row at once instead of
        // scrolling on its own.
        setListViewHeight(listView);

        final ScrollView scrollView = view.findViewById(R.id.dialog_set_alarm_scroll_view);
        // The post runs after layout, so the dialog opens scrolled to the top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the ScrollView, so scrolling still works
                // while the preview is stopped.
                Log.d("Alarm2", "Scroll on touch");
                stopMediaPlayer();
                return false;
            }
        });

        final TimePicker alarmTimePicker = view.findViewById(R.id.alarmTimePicker);
        alarmTimePicker.setOnTimeChangedListener(new android.widget.TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(android.widget.TimePicker timePicker, int hourOfDay, int minute) {
                stopMediaPlayer();
            }
        });

        alarmTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        // The picker starts at the current time; an edited alarm overrides it with its saved hour
        // and minute just below.
        final Date date = new Date();
        Calendar calendarDesired = Calendar.getInstance();
        calendarDesired.setTime(date);

        alarmTimePicker.setCurrentHour(calendarDesired.get(Calendar.HOUR_OF_DAY));
        alarmTimePicker.setCurrentMinute(calendarDesired.get(Calendar.MINUTE));

        if (alarmModel != null) {
            alarmTimePicker.setCurrentHour(alarmModel.getHour());
            alarmTimePicker.setCurrentMinute(alarmModel.getMinute());
            alarmHelper.setHour(alarmModel.getHour());
            alarmHelper.setMinute(alarmModel.getMinute());
        }

        // originalVolume is read once per dialog build, so the restored volume is the one in
        // effect when the dialog opened.
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        final SeekBar soundLevelSeekBar = view.findViewById(R.id.dialog_alarm_sound_level_seek_bar);
        soundLevelSeekBar.setFocusable(true);
        soundLevelSeekBar.setFocusableInTouchMode(true);

        // The progress is set before the change listener is attached, so showing the dialog does
        // not start a preview.
        if (alarmModel != null)
            soundLevelSeekBar.setProgress(alarmModel.getSoundLevel());
        else
            soundLevelSeekBar.setProgress(50);

        maxAlarmVolumeTv.setText(getString(R.string.max_alarm_volume) + " " + soundLevelSeekBar.getProgress() + "%");

        soundLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress percentage is scaled to the stream's volume steps and truncated.
                // With a maximum of 15, progress 50 gives 7 and progress 52 gives 7.8, which
                // truncates to 7, so only the first of the two calls setStreamVolume.
                int alarmVolume = (int) (maxVolume * (progress / 100f));
                if (alarmVolume != previousAlarmVolume) {
                    previousAlarmVolume = alarmVolume;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, alarmVolume, 0);
                }

                // A preview is started only when none is playing, so dragging the bar changes the
                // volume of the same playback instead of restarting it.
                if (mediaPlayer == null)
                    playSample();

                maxAlarmVolumeTv.setText(getString(R.string.max_alarm_volume) + " " + soundLevelSeekBar.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        soundLevelSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("Alarm2", "Seek focus change");
                // Moving focus away from the bar ends the preview.
                if (!hasFocus)
                    stopMediaPlayer();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The buttons exist only once the dialog is shown, which is why their handlers are
                // attached here.
                final Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                final Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                positiveBtn.setTextColor(getResources().getColor(R.color.colorAccent));
                negativeBtn.setTextColor(getResources().getColor(R.color.colorAccent));

                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The checks run in a fixed order: at least one weekday, then helper flag
                        // 0, then helper flag 2. Each failure shows its own toast and leaves the
                        // dialog open. checkWeekdays also stores the checked days as a side
                        // effect.
                        if (checkWeekdays()) {
                            if (alarmHelper.getValuesSet()[0]) {

                                if (alarmHelper.getValuesSet()[2]) {
                                    // The sound level is the seek bar percentage, not the stream
                                    // volume it was mapped to.
                                    alarmHelper.setSoundLevel(soundLevelSeekBar.getProgress());

                                    if (alarmModel != null)
                                        alarmModel.setSoundLevel(soundLevelSeekBar.getProgress());

                                    alarmHelper.setHour(alarmTimePicker.getCurrentHour());
                                    alarmHelper.setMinute(alarmTimePicker.getCurrentMinute());

                                    if (alarmModel != null) {
                                        alarmHelper.getAlarmModel().setHour(alarmTimePicker.getCurrentHour());
                                        alarmHelper.getAlarmModel().setMinute(alarmTimePicker.getCurrentMinute());
                                    }

                                    String timeString;
                                    if (alarmHelper.getHour() < 10)
                                        timeString = "0" + alarmHelper.getHour();
                                    else
                                        timeString = "" + alarmHelper.getHour();

                                    timeString += ":";

                                    if (alarmHelper.getMinute() < 10)
                                        timeString += "0" + alarmHelper.getMinute();
                                    else
                                        timeString += alarmHelper.getMinute();

                                    // A Calendar for today at the picked time, formatted in the
                                    // user's 12- or 24-hour style.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(Calendar.HOUR_OF_DAY, alarmTimePicker.getCurrentHour());
                                    calendar.set(Calendar.MINUTE, alarmTimePicker.getCurrentMinute());
                                    timeString = DateFormat.getTimeFormat(getActivity()).format(calendar.getTime());
                                    // pad a single-digit hour with a leading zero
                                    if (timeString.contains(":")) {
                                        // For example, "7:05 AM" splits into "7", so it becomes
                                        // "07:05 AM", while "19:05" is left unchanged.
                                        String[] timeParts = timeString.split(":");
                                        if (timeParts[0].length() == 1)
                                            timeString = "0" + timeString;
                                    }
                                    alarmHelper.setTimeString(timeString);

                                    if (alarmModel != null)
                                        alarmHelper.getAlarmModel().setTimeString(timeString);

                                    // The fragment receives the helper with every choice made
                                    // here, then the dialog closes; onDismiss stops any preview.
                                    clickListener.setAlarmOnOkClick(alarmHelper, edit);

                                    dismiss();
                                } else
                                    Toast.makeText(getActivity(), getString(R.string.set_ringtone), Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(getActivity(), getString(R.string.set_alarm_name), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getActivity(), getString(R.string.no_days_selected), Toast.LENGTH_SHORT).show();
                    }
                });

                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fragment is told about the cancel before the dialog closes.
                        clickListener.setAlarmOnCancelClick();
                        dismiss();
                    }
                });
            }
        });
        getMusicFiles();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs however the dialog closes, so a preview never outlives it and the volume it changed
        // is restored.
        stopMediaPlayer();
    }

    /**
     * Any old player is stopped first so only one preview plays. The ringtone path must already be
     * set. A sound that cannot be opened gives no player; one that ends is stopped like any other.
     */
    private void playSample() {
        stopMediaPlayer();
        // The path is either a URI from RingtoneManager or a file path from MediaStore, depending
        // on which entry was picked.
        mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(alarmHelper.getRingtonePath()));
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Going through stopMediaPlayer on completion also releases the player and
                    // restores the volume, so the next seek bar change starts a fresh preview.
                    stopMediaPlayer();
                }
            });
            mediaPlayer.start();
        }
    }

    /**
     * Stops a playing preview, then releases and clears the player, playing or finished, and
     * restores the volume, which the seek bar sets again on its next change.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            // The volume is restored only when a player existed, so calls with no preview running
            // leave the stream untouched.
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            // The next seek bar change is compared with the restored volume. With an original
            // volume of 10 and a bar that maps to 7, the next move sets 7 again.
            previousAlarmVolume = originalVolume;
        }
    }

    @Override
    public void chooseAlarmNameOnYesClick(String name) {
        // Row 3 is the name row. The helper always gets the new name, and an edited model gets it
        // too.
        values.get(3)[1] = name;
        adapter.notifyDataSetChanged();
        alarmHelper.setAlarmName(name);

        if (alarmModel != null)
            alarmHelper.getAlarmModel().setAlarmName(name);
    }

    @Override
    public void chooseAlarmNameOnNoClick() {

    }

    @Override
    public void chooseSoundTypeOnOkClick(SoundType soundType) {
        // Row 0 shows the label for the chosen type; the helper, and an edited model, store the
        // type itself.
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

        if (alarmModel != null)
            alarmHelper.getAlarmModel().setType(soundType);
    }

    @Override
    public void chooseAlarmNameOnCancelClick() {

    }

    @Override
    public void setRingtoneOnOkClick(int position) {
        // Position indexes musicFiles, the same list passed to SetRingtoneDialog, so the order
        // built in getMusicFiles must not change while that dialog is open. The row shows the
        // name, while the helper and model store the path.
        values.get(1)[1] = musicFiles.get(position).getName();
        adapter.notifyDataSetChanged();
        alarmHelper.setRingtonePath(musicFiles.get(position).getPath());

        if (alarmModel != null)
            alarmHelper.getAlarmModel().setRingtone(musicFiles.get(position).getPath());
    }

    @Override
    public void setRingtoneOnCancelClick() {
    }

    @Override
    public void chooseNapTimeOnOkClick(int position) {
        // Position indexes napTimes. For example, position 3 shows "10 min" and stores 10.
        values.get(2)[1] = napTimes[position] + " " + getString(R.string.nap_min);
        adapter.notifyDataSetChanged();
        alarmHelper.setNapTime(napTimes[position]);

        if (alarmModel != null)
            alarmHelper.getAlarmModel().setNapTime(napTimes[position]);
    }

    @Override
    public void chooseNapTimeOnCancelClick() {

    }

    /**
     * Returns true only when at least one day is checked. In that case the helper gets all seven
     * states, and so does an edited model. When no day is checked nothing is written.
     */
    private boolean checkWeekdays() {

        boolean result = false;

        if(weekdaysBtns[0].isChecked() ||
                weekdaysBtns[1].isChecked() ||
                weekdaysBtns[2].isChecked() ||
                weekdaysBtns[3].isChecked() ||
                weekdaysBtns[4].isChecked() ||
                weekdaysBtns[5].isChecked() ||
                weekdaysBtns[6].isChecked())
        {
            alarmHelper.setWeekdaysSet(new boolean[]{
                    weekdaysBtns[0].isChecked(),
                    weekdaysBtns[1].isChecked(),
                    weekdaysBtns[2].isChecked(),
                    weekdaysBtns[3].isChecked(),
                    weekdaysBtns[4].isChecked(),
                    weekdaysBtns[5].isChecked(),
                    weekdaysBtns[6].isChecked()});

                    if (alarmModel != null)
                        alarmHelper.getAlarmModel().setDays(new boolean[]{
                                weekdaysBtns[0].isChecked(),
                                weekdaysBtns[1].isChecked(),
                                weekdaysBtns[2].isChecked(),
                                weekdaysBtns[3].isChecked(),
                                weekdaysBtns[4].isChecked(),
                                weekdaysBtns[5].isChecked(),
                                weekdaysBtns[6].isChecked()});

            result = true;
        }

        return result;
    }

    /**
     * Rebuilds musicFiles in this order: the device default alarm sound (when it resolves), then
     * the system alarm sounds, then every external audio file sorted by lower-cased title. It also
     * chooses what the ringtone row shows. A new alarm gets the default sound, and an edited alarm
     * gets the entry whose path matches its saved ringtone case-insensitively; when several match,
     * the last one wins.
     */
    private void getMusicFiles() {

        musicFiles = new ArrayList<>();

        RingtoneManager ringtoneMgr = new RingtoneManager(getActivity());

        ringtoneMgr.setType(RingtoneManager.TYPE_ALARM);

        Cursor alarmsCursor = ringtoneMgr.getCursor();

        int alarmsCount = alarmsCursor.getCount();

        // With no system alarm sounds, only the default sound is added before the media files.
        if (alarmsCount == 0 && !alarmsCursor.moveToFirst()) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Settings.System.DEFAULT_ALARM_ALERT_URI);

            if (ringtone != null) {

                MusicFileModel defModel = new MusicFileModel(ringtone.getTitle(getActivity()),
                        RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM).toString());

                if (alarmModel == null) {
                    values.get(1)[1] = defModel.getName();
                    adapter.notifyDataSetChanged();
                    alarmHelper.setRingtonePath(defModel.getPath());
                } else {
                    if (alarmModel.getRingtone().equalsIgnoreCase(defModel.getPath())) {
                        values.get(1)[1] = defModel.getName();
                        adapter.notifyDataSetChanged();
                        alarmHelper.setRingtonePath(defModel.getPath());
                    }
                }

                musicFiles.add(defModel);
            }
        } else {

            // The default alarm sound goes first in the list, ahead of the system sounds.
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Settings.System.DEFAULT_ALARM_ALERT_URI);

            if (ringtone != null) {

                MusicFileModel defModel = new MusicFileModel(ringtone.getTitle(getActivity()),
                        RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM).toString());

                if (alarmModel == null) {
                    values.get(1)[1] = defModel.getName();
                    adapter.notifyDataSetChanged();
                    alarmHelper.setRingtonePath(defModel.getPath());
                } else {
                    if (alarmModel.getRingtone().equalsIgnoreCase(defModel.getPath())) {
                        values.get(1)[1] = defModel.getName();
                        adapter.notifyDataSetChanged();
                        alarmHelper.setRingtonePath(defModel.getPath());
                    }
                }

                musicFiles.add(defModel);
            }

            // The count check short-circuits, so moveToFirst is never called on this path and the
            // cursor still sits before its first row. moveToNext therefore starts the loop at row
            // 0.
            while (!alarmsCursor.isAfterLast() && alarmsCursor.moveToNext()) {
                int currentPosition = alarmsCursor.getPosition();
                // The title and URI are looked up by the cursor's current position.
                MusicFileModel model = new MusicFileModel(ringtoneMgr.getRingtone(currentPosition).getTitle(getActivity()),
                        ringtoneMgr.getRingtoneUri(currentPosition).toString());

                // Only an edited alarm is matched here; a new alarm keeps the default chosen
                // above.
                if (alarmModel != null)
                    if (alarmModel.getRingtone().equalsIgnoreCase(model.getPath())) {
                        values.get(1)[1] = model.getName();
                        adapter.notifyDataSetChanged();
                        alarmHelper.setRingtonePath(model.getPath());
                    }
                musicFiles.add(model);
            }
        }

        String[] projection = new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA};
        // The DATA column provides a file path, which becomes the entry's path. Rows are ordered
        // by lower-cased title, so capitalisation does not split the order.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC");

        // An empty result adds no entries but still closes the cursor.
        if (cursor.moveToFirst()) {
            do {
                MusicFileModel model = new MusicFileModel(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                musicFiles.add(model);
            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Sets the list's height to the sum of its rows' natural heights plus the dividers between
     * them. For example, four rows of 48 px with 1 px dividers give 4 × 48 + 3 = 195 px.
     */
    private void setListViewHeight(final ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter != null) {
            int totalHeight = 0;
            for (int position = 0; position < myListAdapter.getCount(); position++) {
                View listItem = myListAdapter.getView(position, null, myListView);
                // Passing 0, 0 measures each row unconstrained, so it reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = myListView.getLayoutParams();
            params.height = myListView.getDividerHeight() * (myListAdapter.getCount() - 1) + totalHeight;
            myListView.setLayoutParams(params);
        }
    }

    /**
     * The name sub-dialog receives the current name and reports back through
     * chooseAlarmNameOnYesClick.
     */
    private void showChooseNameDialog() {
        if (alarmHelper != null) {
            ChooseAlarmNameDialog chooseAlarmNameDialog = new ChooseAlarmNameDialog(this, alarmHelper.getAlarmName());
            chooseAlarmNameDialog.show(getActivity().getSupportFragmentManager(), "ChooseNameDialog");
        } else {
            ChooseAlarmNameDialog chooseAlarmNameDialog = new ChooseAlarmNameDialog(this, getString(R.string.press_to_enter_name));
            chooseAlarmNameDialog.show(getActivity().getSupportFragmentManager(), "ChooseNameDialog");
        }
    }

    /**
     * The picker starts at the current sound type, or at Ringtone when there is no helper, and
     * answers through chooseSoundTypeOnOkClick.
     */
    private void showSetSoundTypeDialog() {
        if (alarmHelper != null) {
            ChooseSoundTypeDialog chooseSoundTypeDialog = new ChooseSoundTypeDialog(this, alarmHelper.getSoundType());
            chooseSoundTypeDialog.show(getActivity().getSupportFragmentManager(), "ChooseSoundType");
        } else {
            ChooseSoundTypeDialog chooseSoundTypeDialog = new ChooseSoundTypeDialog(this, SoundType.RINGTONE);
            chooseSoundTypeDialog.show(getActivity().getSupportFragmentManager(), "ChooseSoundType");
        }
    }

    /**
     * The picker gets the full sound list and the current path to preselect, or null when no path
     * is set; the result comes back to setRingtoneOnOkClick as a list position.
     */
    private void showSetRingtoneDialog() {
        if (alarmHelper.getRingtonePath() != null && !alarmHelper.getRingtonePath().isEmpty()) {
            SetRingtoneDialog setRingtoneDialog = new SetRingtoneDialog(this, musicFiles, alarmHelper.getRingtonePath());
            setRingtoneDialog.show(getActivity().getSupportFragmentManager(), "SetRingtoneDialog");
        } else {
            SetRingtoneDialog setRingtoneDialog = new SetRingtoneDialog(this, musicFiles, null);
            setRingtoneDialog.show(getActivity().getSupportFragmentManager(), "SetRingtoneDialog");
        }
    }

    /**
     * The picker starts at the current nap time, or 5 minutes when there is no helper, and answers
     * with a napTimes index.
     */
    private void showSetNapTimeDialog() {
        if (alarmHelper != null) {
            ChooseNapTimeDialog chooseNapTimeDialog = new ChooseNapTimeDialog(this, alarmHelper.getNapTime());
            chooseNapTimeDialog.show(getActivity().getSupportFragmentManager(), "ChooseNapTimeDialog");
        } else {
            ChooseNapTimeDialog chooseNapTimeDialog = new ChooseNapTimeDialog(this, 5);
            chooseNapTimeDialog.show(getActivity().getSupportFragmentManager(), "ChooseNapTimeDialog");
        }
    }
}
