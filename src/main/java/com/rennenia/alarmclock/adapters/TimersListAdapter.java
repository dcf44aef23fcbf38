/*
 * Binds each countdown timer to a ListView row and runs the row's buttons, its dialogs and one
 * alert sound shared by all rows. getView picks one of three paths from the model's set flag and
 * helper. A new or edited timer starts itself one second later through startAction. A timer that
 * has a helper is redrawn from the helper's time. A set timer without a helper gets a new, stopped
 * helper. Every redraw goes through updateTime, which starts the blinking and the tone once a
 * running timer reaches zero, and edits, deletes, starts and stops are written to DbHelper and
 * passed to the timer service through MainActivity.
 */
package com.rennenia.alarmclock.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.dialogs.AreYouSureDialog;
import com.rennenia.alarmclock.dialogs.TimerDialog;
import com.rennenia.alarmclock.fragments.TimerFragment;
import com.rennenia.alarmclock.helpers.TimerHelper;
import com.rennenia.alarmclock.interfaces.AreYouSureClickListener;
import com.rennenia.alarmclock.interfaces.SetTimerClickListener;
import com.rennenia.alarmclock.models.TimerModel;
import com.rennenia.alarmclock.services.TimerService;
import com.rennenia.alarmclock.utils.ThemeManager;
import com.rennenia.applib.activity.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the list's ArrayAdapter over the given list and as the listener for both the delete
 * confirmation and the set-time dialog. The row a dialog acts on is kept in a field until that
 * dialog's callback runs.
 */
public class TimersListAdapter extends ArrayAdapter<TimerModel>
        implements AreYouSureClickListener, SetTimerClickListener {

    /**
     * The host activity. Later code casts it to MainActivity and BaseAppCompatActivity, so those
     * calls need it to be both.
     */
    private Activity context;
    /**
     * The same list handed to ArrayAdapter, so super.add and the direct edits made here all change
     * one shared list.
     */
    private ArrayList<TimerModel> timerModels;
    private TimerFragment timerFragment;
    private ListView timersList;

    /**
     * Non-null only while the set-time dialog is open. updateTimer ignores taps until a dialog
     * callback clears it.
     */
    private DialogFragment timerDialog;

    /**
     * Row index saved when a dialog opens and read back in its callback, because the callbacks
     * carry no position.
     */
    private int updateTimerPositionClicked;
    private int deletePositionClicked;

    /**
     * Alert state shared by every row: one flag, the music-stream volume saved before it is
     * raised, and the tone that is playing.
     */
    private boolean alertPlaying;
    private int originalVolume;
    private ToneGenerator toneGenerator;
    /**
     * Set when a tone starts and only ever written to the log.
     */
    long playAlarmStartTime;

    public TimersListAdapter(Activity context, ArrayList<TimerModel> timerModels, TimerFragment timerFragment, ListView timersList) {
        // The row layout id goes to the superclass, but getView below inflates rows itself.
        super(context, R.layout.timers_list_row, timerModels);

        this.context = context;
        this.timerModels = timerModels;
        this.timerFragment = timerFragment;
        this.timersList = timersList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.timers_list_row, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.timerLayout = rowView.findViewById(R.id.timer_timer_layout);
            viewHolder.cardView = rowView.findViewById(R.id.timer_card);
            viewHolder.timerProgressBar = rowView.findViewById(R.id.timer_progress_bar);
            viewHolder.hoursTv = rowView.findViewById(R.id.timer_hours_tv);
            viewHolder.hoursDescTv = rowView.findViewById(R.id.timer_hours_desc_tv);
            viewHolder.minutesTv = rowView.findViewById(R.id.timer_minutes_tv);
            viewHolder.minutesDescTv = rowView.findViewById(R.id.timer_minutes_desc_tv);
            viewHolder.secondsTv = rowView.findViewById(R.id.timer_seconds_tv);
            viewHolder.secondsDescTv = rowView.findViewById(R.id.timer_seconds_desc_tv);
            viewHolder.splitBtnsLayout = rowView.findViewById(R.id.timer_split_btns_layout);
            viewHolder.resetBtn = rowView.findViewById(R.id.timer_reset_btn);
            viewHolder.stopBtn = rowView.findViewById(R.id.timer_stop_btn);
            viewHolder.removeBtn = rowView.findViewById(R.id.timer_delete_btn);

            // The holder is stored as the row's tag, so a recycled row skips the lookups, and any
            // code holding a row view can read the holder back.
            rowView.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) rowView.getTag();

        // Only DARK and BLUE restyle the views here. Under any other theme the views keep whatever
        // styles they already had.
        ThemeManager themeManager = ThemeManager.getInstance(getContext());
        viewHolder.cardView.setCardBackgroundColor(themeManager.getBackgroundLightColor());
        if (themeManager.getCurrentTheme() == ThemeManager.Theme.DARK) {
            viewHolder.resetBtn.setBackgroundResource(R.drawable.button_material_dark);
            viewHolder.stopBtn.setBackgroundResource(R.drawable.button_material_dark);
            viewHolder.timerProgressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.progress_bar_dark));
            viewHolder.hoursTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeDark);
            viewHolder.hoursDescTv.setTextAppearance(getContext(), R.style.Timer_Small_ThemeDark);
            viewHolder.minutesTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeDark);
            viewHolder.minutesDescTv.setTextAppearance(getContext(), R.style.Timer_Small_ThemeDark);
            viewHolder.secondsTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeDark);
            viewHolder.secondsDescTv.setTextAppearance(getContext(), R.style.Timer_Small_ThemeDark);
        } else if (themeManager.getCurrentTheme() == ThemeManager.Theme.BLUE) {
            viewHolder.resetBtn.setBackgroundResource(R.drawable.button_material_blue);
            viewHolder.stopBtn.setBackgroundResource(R.drawable.button_material_blue);
            viewHolder.timerProgressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.progress_bar_blue));
            viewHolder.hoursTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeBlue);
            viewHolder.hoursDescTv.setTextAppearance(getContext(), R.style.Timer_Small_ThemeBlue);
            viewHolder.minutesTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeBlue);
            viewHolder.minutesDescTv.setTextAppearance(getContext(), R.style.Timer_Small_ThemeBlue);
            viewHolder.secondsTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeBlue);
            viewHolder.secondsDescTv.setTextAppearance(getContext(), R.style.Timer_Small_ThemeBlue);
        }
        // White is applied after setTextAppearance, which also sets a text color, so white wins.
        // It also replaces the red left by an alert, which means updateTime's color check can
        // start the alert again when the row is bound again.
        viewHolder.hoursTv.setTextColor(Color.WHITE);
        viewHolder.hoursDescTv.setTextColor(Color.WHITE);
        viewHolder.minutesTv.setTextColor(Color.WHITE);
        viewHolder.minutesDescTv.setTextColor(Color.WHITE);
        viewHolder.secondsTv.setTextColor(Color.WHITE);
        viewHolder.secondsDescTv.setTextColor(Color.WHITE);

        // Listeners are set on every bind because a recycled row may now show a different
        // position, and each closure captures the current position.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimer(position);
            }
        });

        viewHolder.resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAction(position);
            }
        });
        viewHolder.stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAction(position);
            }
        });
        viewHolder.removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTimer(position);
            }
        });

        // fill data
        if (!timerModels.get(position).isSet()) {

            // Not set means the timer is new or was just edited, since setTimerOnOkClick clears
            // the flag. The row shows the full original time and gets stop/+30s labels because the
            // timer is about to run.
            Log.d("Alarm", "Is not set: " + position);

            viewHolder.stopBtn.setText(context.getString(R.string.stop));
            viewHolder.resetBtn.setText("+30s");

            updateTime(viewHolder, timerModels.get(position).getOriginalTime(), 1, timerModels.get(position));
            // The start is delayed by one second on a background thread. startAction then runs off
            // the UI thread, and updateTime posts its view changes back through runOnUiThread.
            // Started marks that thread, so the row bound again before it runs starts no other.
            if (!timerModels.get(position).isStarted()) {
                timerModels.get(position).setStarted(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception exc) {
                            // ignored
                        }
                        // getChildAt takes an index among the visible children, so the first
                        // visible position is subtracted: with first visible 3 and position 5 the
                        // child is index 2. For a row that is off screen the index is out of range
                        // and getChildAt returns null.
                        startAction(position, timersList.getChildAt(position - timersList.getFirstVisiblePosition()));
                    }
                }).start();
            }
        } else if (timerModels.get(position).getTimerHelper() != null) {
            // The existing helper is given this adapter, and the row is then redrawn from the
            // helper's remaining and total time.
            timerModels.get(position).getTimerHelper().setAdapter(this);

            if (!timerModels.get(position).getTimerHelper().isRunning()) {
                Log.d("Alarm", "Is not running: " + position);

                // The labels follow the helper's state: start/reset when it is paused, stop/+30s
                // when it is running.
                viewHolder.stopBtn.setText(context.getString(R.string.start));
                viewHolder.resetBtn.setText(context.getString(R.string.reset));
            } else {
                viewHolder.stopBtn.setText(context.getString(R.string.stop));
                viewHolder.resetBtn.setText("+30s");
            }

            updateTime(viewHolder, timerModels.get(position).getTimerHelper().getTime(), timerModels.get(position).getTimerHelper().getTimerTime(), timerModels.get(position));
        } else {
            // Set but without a helper: remaining equals total, so progress is 0. The row gets
            // start/reset labels and a stopped helper at the original time. Setting isSet and the
            // helper here sends later binds into the middle branch.
            Log.d("Alarm", "Timer helper is null");

            updateTime(viewHolder, timerModels.get(position).getOriginalTime(), timerModels.get(position).getOriginalTime(), timerModels.get(position));
            viewHolder.stopBtn.setText(context.getString(R.string.start));
            viewHolder.resetBtn.setText(context.getString(R.string.reset));

            TimerHelper timerHelper = new TimerHelper(context, rowView, timerModels.get(position), this);
            timerHelper.setTime(timerModels.get(position).getOriginalTime());
            timerModels.get(position).setTimerHelper(timerHelper);
            timerModels.get(position).setIsSet(true);
            timerModels.get(position).setIsActiveInActivity(true);
        }

        return rowView;
    }

    @Override
    public void add(TimerModel timerModel) {
        // super.add appends to the shared list, and the new timer is then stored in the database.
        super.add(timerModel);
        DbHelper dbHelper = new DbHelper(context);
        dbHelper.addTimer(timerModel);
    }

    @Override
    public void areYouSureOnYesClick() {

        // deletePositionClicked was set by deleteTimer before the dialog opened. The helper is
        // stopped first, then the database row is removed by id, then the list entry.
        // notifyDataSetChanged redraws with every later row moved up one position.
        timerModels.get(deletePositionClicked).getTimerHelper().stop();
        DbHelper dbHelper = new DbHelper(context);
        dbHelper.removeTimer(timerModels.get(deletePositionClicked).getId());
        timerModels.remove(deletePositionClicked);

        notifyDataSetChanged();

        boolean stopAlertSound = true;
        for (int i=0; i<timerModels.size(); i++) {
            // As in checkAndStopAlertSound, only a remaining running timer at or below zero keeps
            // the sound. A row never shown has no helper yet and is not running.
            if (timerModels.get(i).getTimerHelper() != null && timerModels.get(i).getTimerHelper().getTime() <= 0 && timerModels.get(i).getTimerHelper().isRunning()) {
                stopAlertSound = false;
            }
        }

        if (stopAlertSound) {
            stopAlertSound();
        }

        // With no timers left the service is stopped, and the fragment, if attached, shows its
        // empty layout.
        if (timerModels.size() == 0) {
            context.stopService(new Intent(context, TimerService.class));
            if (timerFragment != null) {
                timerFragment.showNoTimersLayout();
            }
        }
    }

    @Override
    public void areYouSureOnNoClick() {

    }

    @Override
    public void setTimerOnOkClick(long time) {
        // Clearing the dialog field first lets updateTimer open a dialog again.
        timerDialog = null;

        // The model and its helper are both reset to the new time, with no added or elapsed time
        // and not running. Clearing started and set sends the next getView into its first branch,
        // which starts the timer again one second later. For example, changing a 5:00 timer to
        // 2:00 restarts it at 2:00 under a new helper built by startAction.
        TimerModel timerModel = timerModels.get(updateTimerPositionClicked);
        timerModel.setOriginalTime(time);
        timerModel.getTimerHelper().stopTimer();
        timerModel.getTimerHelper().setTime(time);
        timerModel.getTimerHelper().setAddedTime(0);
        timerModel.getTimerHelper().setElapsedTime(0);
        timerModel.getTimerHelper().setIsRunning(false);
        timerModel.setAddedTime(0);
        timerModel.setElapsedTime(0);
        timerModel.setIsRunning(false);
        timerModel.setStarted(false);
        timerModel.setIsSet(false);
        timerModels.set(updateTimerPositionClicked, timerModel);

        DbHelper dbHelper = new DbHelper(context);
        dbHelper.updateTimer(timerModel);

        // The edited timer is no longer running, so the sound stops unless another running timer
        // is at or below zero.
        checkAndStopAlertSound();

        // The list is sent only when the activity already holds one from the service.
        if (((MainActivity) context).getTimerListFromService() != null) {
            ((MainActivity) context).sendTimersListToService(timerModels);
        }

        notifyDataSetChanged();
    }

    public void setTimerFragment(TimerFragment timerFragment) {
        this.timerFragment = timerFragment;
    }

    /**
     * The sound keeps playing while any timer is running with no time left. A model with no helper
     * throws when getTime is called on its null helper; the catch logs it, and that model counts
     * as not keeping the sound.
     */
    private void checkAndStopAlertSound() {
        boolean stopAlertSound = true;
        for (int i=0; i<timerModels.size(); i++) {
            try {
                Log.d("Alarm2", "Checking timer helper time: " + timerModels.get(i).getTimerHelper().getTime() + ", is running: " + (timerModels.get(i).getTimerHelper().isRunning() ? "yes" : "no"));
                if (timerModels.get(i).getTimerHelper().getTime() <= 0 && timerModels.get(i).getTimerHelper().isRunning()) {
                    Log.d("Alarm2", "Shouldnt stop alarm sound");
                    stopAlertSound = false;
                }
            } catch (Exception exc) {
                Log.d("Alarm2", "Checking timer time exception, " + exc.toString());
            }
        }

        if (stopAlertSound) {
            Log.d("Alarm2", "Stopping alarm sound");
            stopAlertSound();
        }
    }

    @Override
    public void setTimerOnCancelClick() {
        timerDialog = null;
    }

    /**
     * Returns the on-screen row for pos. For an off-screen pos it returns a new row built by this
     * adapter's getView with no recycled view, and that row is not attached to the list. With
     * first visible 5 and four children, positions 5 to 8 map to child indexes 0 to 3, so pos 7
     * gives child 2 and pos 10 builds a new row.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);

        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void animateAlertTimer(ViewHolder viewHolder) {
        // Fades the seconds from invisible to opaque in 200 ms and back, repeating forever, so the
        // digits blink on a 400 ms cycle. The red color is the marker updateTime checks so that
        // the alert is not restarted on every tick.
        AlphaAnimation alertAnimation = new AlphaAnimation(0.0f, 1.0f);
        alertAnimation.setDuration(200);
        alertAnimation.setRepeatMode(Animation.REVERSE);
        alertAnimation.setRepeatCount(Animation.INFINITE);
        viewHolder.secondsTv.setTextColor(Color.RED);
        viewHolder.secondsTv.startAnimation(alertAnimation);
    }

    /**
     * Undoes animateAlertTimer. The style is applied before white because the style also sets a
     * color.
     */
    private void stopAlertAnimation(ViewHolder viewHolder) {
        if (ThemeManager.getInstance(getContext()).getCurrentTheme() == ThemeManager.Theme.DARK) {
            viewHolder.secondsTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeDark);
        } else if (ThemeManager.getInstance(getContext()).getCurrentTheme() == ThemeManager.Theme.BLUE) {
            viewHolder.secondsTv.setTextAppearance(getContext(), R.style.Timer_Big_ThemeBlue);
        }
        viewHolder.secondsTv.setTextColor(Color.WHITE);
        viewHolder.secondsDescTv.setTextColor(Color.WHITE);
        viewHolder.secondsTv.clearAnimation();
    }

    /**
     * Runs only while a fragment is attached. alertPlaying turns repeated calls from each tick
     * into no-ops while the tone plays. The saved volume lets stopAlertSound restore the music
     * stream after it has been raised to its maximum.
     */
    private void playAlertSound() {
        if (timerFragment != null) {
            Log.d("Alarm2", "Timer fragment not null");
            if (playAlarmStartTime != 0){
                Log.d("Alarm2", "playAlertSound: " + playAlarmStartTime);
            }
            if (!alertPlaying) {
                playAlarmStartTime = System.currentTimeMillis();
                alertPlaying = true;
                AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Flag 0 changes the volume without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                    // startTone without a duration keeps playing until stopTone is called.
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
                } catch (Exception exc) {
                    // If the tone cannot be created, the volume is put back and the flag is
                    // cleared so a later tick can try again.
                    alertPlaying = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                    exc.printStackTrace();
                }
                Log.d("Alarm2", "Should play alarm sound: " + playAlarmStartTime);
            }
        } else {
            Log.d("Alarm2", "Timer fragment null");
        }
    }

    /**
     * Opens the set-time dialog seeded with the timer's original time and remembers the row for
     * setTimerOnOkClick. Taps are ignored while a dialog is already open. The click listener is
     * attached after show.
     */
    private void updateTimer(int position) {
        if (timerDialog == null) {
            updateTimerPositionClicked = position;
            Bundle args = new Bundle();
            args.putLong("time", timerModels.get(position).getOriginalTime());
            timerDialog = new TimerDialog();
            timerDialog.setCancelable(false);
            timerDialog.setArguments(args);
            timerDialog.show(((BaseAppCompatActivity) context).getSupportFragmentManager(), "TimerDialog");
            ((TimerDialog) timerDialog).setClickListener(this);
        }
    }

    /**
     * Does nothing unless a tone is playing. Otherwise it clears the flag, stops and releases the
     * tone, and restores the volume saved in playAlertSound.
     */
    public void stopAlertSound() {
        if (alertPlaying) {
            AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
            alertPlaying = false;
            toneGenerator.stopTone();
            toneGenerator.release();
            Log.d("Alarm2", "Setting original volume: " + originalVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
    }

    private void updateTime(final ViewHolder viewHolder, final long time, final long timerTime, final TimerModel timerModel) {

        // For 3725000 ms: 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as 1, 02
        // and 05.
        final long hours = TimeUnit.MILLISECONDS.toHours(time);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(time) % 60;
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(time) % 60;

        // Percentage of the total already used: 30000 ms left of 120000 gives 100 - 25 = 75. It is
        // computed before posting so the Runnable reads only final values.
        final int progress = 100 - (int) ((time / (timerTime * 1.0f)) * 100);

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewHolder.timerProgressBar.setProgress(progress);
                // At zero or below, only the seconds view is shown, as whole seconds truncated
                // toward zero: -4500 ms shows -4, and anything from -999 to 0 shows 0.
                if (time <= 0) {
                    // Red means the alert has already started, so later ticks skip this block.
                    // When a model is given, only a running helper starts the alert, so a stopped
                    // timer at zero stays quiet.
                    if (viewHolder.secondsTv.getCurrentTextColor() != Color.RED) {
                        if (timerModel != null) {
                            if (timerModel.getTimerHelper() != null && timerModel.getTimerHelper().isRunning()) {
                                animateAlertTimer(viewHolder);
                                playAlertSound();
                            }
                        } else {
                            animateAlertTimer(viewHolder);
                            playAlertSound();
                        }
                    }
                    viewHolder.hoursTv.setVisibility(View.GONE);
                    viewHolder.hoursDescTv.setVisibility(View.GONE);
                    viewHolder.minutesTv.setVisibility(View.GONE);
                    viewHolder.minutesDescTv.setVisibility(View.GONE);
                    viewHolder.secondsTv.setText("" + time / 1000);
                } else {
                    // Above zero the alert look is cleared on every tick. The largest non-zero
                    // unit then decides which parts show, and minutes and seconds get a leading
                    // zero below 10: 65000 ms shows 01 and 05 with the hours hidden.
                    stopAlertAnimation(viewHolder);
                    if (hours != 0) {
                        viewHolder.hoursTv.setVisibility(View.VISIBLE);
                        viewHolder.hoursDescTv.setVisibility(View.VISIBLE);
                        viewHolder.minutesTv.setVisibility(View.VISIBLE);
                        viewHolder.minutesDescTv.setVisibility(View.VISIBLE);
                        viewHolder.hoursTv.setText("" + hours);
                        if (minutes < 10) {
                            viewHolder.minutesTv.setText("0" + minutes);
                        } else {
                            viewHolder.minutesTv.setText("" + minutes);
                        }
                        if (seconds < 10) {
                            viewHolder.secondsTv.setText("0" + seconds);
                        } else {
                            viewHolder.secondsTv.setText("" + seconds);
                        }
                    } else if (minutes != 0) {
                        viewHolder.hoursTv.setVisibility(View.GONE);
                        viewHolder.hoursDescTv.setVisibility(View.GONE);
                        viewHolder.minutesTv.setVisibility(View.VISIBLE);
                        viewHolder.minutesDescTv.setVisibility(View.VISIBLE);
                        if (minutes < 10) {
                            viewHolder.minutesTv.setText("0" + minutes);
                        } else {
                            viewHolder.minutesTv.setText("" + minutes);
                        }
                        if (seconds < 10) {
                            viewHolder.secondsTv.setText("0" + seconds);
                        } else {
                            viewHolder.secondsTv.setText("" + seconds);
                        }
                    } else {
                        // Under a minute only the seconds show; 9000 ms appears as 09.
                        viewHolder.hoursTv.setVisibility(View.GONE);
                        viewHolder.hoursDescTv.setVisibility(View.GONE);
                        viewHolder.minutesTv.setVisibility(View.GONE);
                        viewHolder.minutesDescTv.setVisibility(View.GONE);
                        if (seconds < 10) {
                            viewHolder.secondsTv.setText("0" + seconds);
                        } else {
                            viewHolder.secondsTv.setText("" + seconds);
                        }
                    }
                }
            }
        });
    }

    /**
     * The views of one row, looked up once when the row is inflated and kept in its tag.
     */
    public static class ViewHolder {
        public RelativeLayout timerLayout;
        public CardView cardView;
        public ProgressBar timerProgressBar;
        public TextView hoursTv;
        public TextView hoursDescTv;
        public TextView minutesTv;
        public TextView minutesDescTv;
        public TextView secondsTv;
        public TextView secondsDescTv;
        public LinearLayout splitBtnsLayout;
        public Button stopBtn;
        public Button resetBtn;
        public Button removeBtn;
    }

    /**
     * Finds the model by identity rather than equals, then redraws its row with the given
     * remaining and total time. If no row view is available, the call ends.
     */
    public void updateView(TimerModel timerModel, final long time, final long timerTime) {
        if (context == null) {
            Log.d("Alarm2", "Context is null");
        } else {
            for (int i = 0; i < timerModels.size(); i++) {
                if (timerModel == timerModels.get(i)) {
                    if (getViewByPosition(i, timersList) == null) {
                        return;
                    }

                    final ViewHolder viewHolder = (ViewHolder) getViewByPosition(i, timersList).getTag();

                    updateTime(viewHolder, time, timerTime, timerModels.get(i));

                }
            }
        }
    }

    /**
     * Starts a new or edited timer from its original time. The service is started, a helper built
     * on the given row view runs the countdown, and the model is marked set and active before the
     * list is sent to the service. If the activity has no list from the service yet, the service
     * is started once more before sending.
     */
    public void startAction(int position, View view) {
        context.startService(new Intent(context, TimerService.class));

        TimerModel timerModel = timerModels.get(position);
        long time = timerModel.getOriginalTime();
        TimerHelper timerHelper = new TimerHelper(context, view, timerModel, this);
        timerHelper.start(time);
        timerModel.setTimerHelper(timerHelper);
        timerModel.setIsSet(true);
        timerModel.setIsActiveInActivity(true);
        if (((MainActivity) context).getTimerListFromService() != null) {
            ((MainActivity) context).sendTimersListToService(timerModels);
        } else {
            context.startService(new Intent(context, TimerService.class));
            ((MainActivity) context).sendTimersListToService(timerModels);
        }
    }

    private void resetAction(int position) {
        TimerModel timerModel = timerModels.get(position);
        // A new timer has no helper until its delayed start; as in stopAction, the tap does
        // nothing then.
        if (timerModel.getTimerHelper() == null) {
            return;
        }
        // The holder comes from the visible row or from a newly built one, as getViewByPosition
        // decides.
        ViewHolder viewHolder = (ViewHolder) getViewByPosition(position, timersList).getTag();
        stopAlertAnimation(viewHolder);
        // While running, the +30s button adds 30000 ms and the service gets the updated list.
        // While stopped, the same button resets the helper.
        if (timerModel.getTimerHelper().isRunning()) {
            timerModel.getTimerHelper().addTime(30000);
            if (((MainActivity) context).getTimerListFromService() != null) {
                ((MainActivity) context).sendTimersListToService(timerModels);
            }
        } else {
            timerModel.getTimerHelper().reset();
        }
        // Added time can lift an expired timer above zero, so the sound is checked again before
        // the redraw.
        checkAndStopAlertSound();
        updateTime(viewHolder, timerModel.getTimerHelper().getTime(), timerModel.getTimerHelper().getTimerTime(), timerModel);
    }

    /**
     * Start/stop toggle. A timer without a helper ignores the tap.
     */
    private void stopAction(int position) {
        TimerModel timerModel = timerModels.get(position);
        if (timerModel.getTimerHelper() != null) {
            ViewHolder viewHolder = (ViewHolder) getViewByPosition(position, timersList).getTag();
            stopAlertAnimation(viewHolder);
            if (timerModel.getTimerHelper().isRunning()) {
                // The helper's remaining, added and elapsed time are copied into the model so the
                // stored row matches the point where the timer paused.
                timerModel.getTimerHelper().stop();
                timerModel.setCurrentTime(timerModel.getTimerHelper().getTime());
                timerModel.setAddedTime(timerModel.getTimerHelper().getAddedTime());
                timerModel.setElapsedTime(timerModel.getTimerHelper().getElapsedTime());
                viewHolder.stopBtn.setText(context.getString(R.string.start));
                viewHolder.resetBtn.setText(context.getString(R.string.reset));

                // The service stops only when no timer has a running helper. This timer was just
                // stopped, so it does not count.
                boolean shouldStopService = true;
                for (TimerModel tm : timerModels) {
                    if (tm.getTimerHelper() != null && tm.getTimerHelper().isRunning()) {
                        shouldStopService = false;
                    }
                }

                if (shouldStopService) {
                    context.stopService(new Intent(context, TimerService.class));
                }

                DbHelper dbHelper = new DbHelper(context);
                dbHelper.updateTimer(timerModel);

                checkAndStopAlertSound();

            } else {
                startTimer(timerModel, viewHolder);
            }
        }
    }

    /**
     * Resumes a paused timer after starting the service and sending it the list. The else branch
     * starts the service a second time before sending.
     */
    private void startTimer(TimerModel timerModel, ViewHolder viewHolder) {
        context.startService(new Intent(context, TimerService.class));

        if (((MainActivity) context).getTimerListFromService() != null) {
            ((MainActivity) context).sendTimersListToService(timerModels);
        } else {
            context.startService(new Intent(context, TimerService.class));
            ((MainActivity) context).sendTimersListToService(timerModels);
        }

        timerModel.getTimerHelper().resume();

        viewHolder.stopBtn.setText(context.getString(R.string.stop));
        viewHolder.resetBtn.setText("+30s");
    }


    /**
     * Keeps the position for areYouSureOnYesClick, which removes the timer once it is confirmed.
     * Choosing No does nothing.
     */
    private void deleteTimer(int position) {
        deletePositionClicked = position;
        showAreYouSureDialog();
    }

    private void showAreYouSureDialog() {
        DialogFragment areYouSureDialog = new AreYouSureDialog(this, context.getString(R.string.are_you_sure_remove_timer));
        // The dialog is shown through the fragment's manager, so timerFragment must be set before
        // a delete.
        areYouSureDialog.show(timerFragment.getFragmentManager(), "AreYouSureDialog");
    }
}
