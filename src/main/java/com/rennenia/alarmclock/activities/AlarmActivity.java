/*
 * Shows the ringing screen for one alarm and drives its sound, vibration, screen wake-up, snooze
 * and dismissal, all set up from the launching intent's extras. onCreate sets a shared "playing"
 * preference, then initWidgets reads the alarm settings into fields, builds the themed views and
 * starts playback unless the intent asks only for a nap countdown. A snooze stops the sound,
 * schedules a PendingIntent back to this same activity through AlarmManager and records the nap in
 * the database. When later intents arrive, onNewIntent rings again for the same alarm or cancels
 * or takes over another alarm's nap. Dismissal cancels any pending nap, updates one-shot alarms
 * and finishes, after which onDestroy stops what is still running, clears the preference and calls
 * AlarmHelper.checkAlarmsAndNotify.
 */
package com.rennenia.alarmclock.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.enums.SoundType;
import com.rennenia.alarmclock.helpers.AlarmHelper;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.services.AlarmService;
import com.rennenia.alarmclock.utils.ThemeManager;
import com.rennenia.applib.activity.BaseActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Listens for its own button clicks and for touches on the slide-to-dismiss button. Fields hold
 * the current alarm's settings, which onNewIntent may overwrite with another alarm's, plus the
 * player, vibrator, timers and wake lock that nap, dismiss and onDestroy must release.
 */
public class AlarmActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Non-null only while a ringtone player exists; nap, dismiss and onDestroy each stop and
     * release it and set it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True from the moment nap() runs until a new ring resets it; while false the back key is
     * ignored, and a delayed wakeUp checks it before lighting the screen.
     */
    private boolean nap;
    /**
     * Alarm id from the intent, used as the database row id and, plus 10, as the request code of
     * the nap PendingIntent.
     */
    private int requestCode;
    private String ringtonePath;
    private SoundType soundType;
    private boolean slideToDismiss;
    private TextView nameTv;

    private TextView timeTv;

    private RelativeLayout container;
    private CardView napCardView;
    private CardView dismissCardView;

    private RelativeLayout slideDismissLayout;
    private Button dismissImg;
    private View dismissDivider;
    /**
     * Offset between the finger's raw x and the button's left margin at touch-down, so the button
     * keeps its position relative to the finger while dragged.
     */
    private int xDelta;
    /**
     * Raw x at touch-down; the dismiss distance in onTouch is measured from here.
     */
    private int xTouchStart;
    private Vibrator vibrator;
    private Button napBtn;
    private Button alarmDismissNormalBtn;
    private TextView napTimeTv;
    /**
     * Ticks the clock label once a second from initWidgets until onDestroy cancels it.
     */
    private Timer timeTimer;

    /**
     * Built by nap(); dismiss cancels it, and onNewIntent cancels or drops it when another regular
     * alarm arrives.
     */
    private PendingIntent napPendingIntent;

    /**
     * Non-null while a nap countdown runs; the regular-alarm branch of onNewIntent acts only in
     * that case.
     */
    private Timer napTimer;
    private LinearLayout napLayout;
    private ImageView napImg;
    private TextView napTv;
    private LinearLayout napTimeChangeLayout;
    private TextView napTitleTv;
    private Button napSubtractBtn;
    private Button napAddBtn;

    /**
     * Snooze length in minutes, default 5; the +/- buttons change it in steps of 5 without going
     * to 0 or below or above 60.
     */
    private int napTime;
    private int timeToMaxVolume;
    /**
     * Desired loudness, default 50, fed into the logarithmic gain formulas in playMusic and
     * crescendoTick.
     */
    private int soundLevel;
    private boolean volumeCrescendo;
    /**
     * Measured left edge of the slide button after its first layout; the button snaps back here on
     * release.
     */
    private int dismissImgLeftMargin;
    /**
     * Milliseconds counted by tick(), 1000 per countdown tick; set back to 0 whenever a new ring
     * starts.
     */
    private long elapsedNapTime;
    private boolean napTimeChange;

    /**
     * True when the launching intent was itself a nap ring, unlike nap, which tracks whether the
     * screen is napping now; notifyNextAlarm checks both.
     */
    private boolean isNap;
    /**
     * A one-shot alarm is marked inactive in the database on dismissal, and a dismissal broadcast
     * is sent for it.
     */
    private boolean isOneShot;
    private String alarmName;

    /**
     * Runs while the volume ramps; stopped by nap, dismiss, onDestroy and by crescendoTick at the
     * end of the ramp.
     */
    private Timer crescendoTimer;
    /**
     * Wall-clock start of the volume ramp; crescendoTick measures elapsed time from it.
     */
    private long crescendoStartTime;
    private float crescendoCurrentVolume;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set when the activity is opened only to show a running nap's countdown; then no sound plays
     * and no wake-up happens at creation.
     */
    private boolean showNapTimer;
    /**
     * Epoch milliseconds at which the shown nap fires, read from the intent when showNapTimer is
     * set.
     */
    private long napFireTime;
    private int screenWidth;
    /**
     * Alarm stream volume saved before playMusic raises the stream to its maximum.
     */
    private int originalVolume;

    private float soundVolume;
    /**
     * Fixed player gain derived from soundLevel, used when the volume does not ramp.
     */
    private float alarmVolume;
    private final int VOLUME_CRESCENDO_TIME = 60000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // commit writes synchronously, so the flag is stored before setup goes on; onDestroy
        // writes it back to false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playing", true);
        editor.commit();
        Log.d("Alarm", "Alarm activity on create");
        // For a countdown-only launch the screen is not woken and the service is not told an alarm
        // is playing; initWidgets then calls nap(true) instead of playing.
        showNapTimer = getIntent().getBooleanExtra("show_nap_timer", false);
        if (!showNapTimer) {
            wakeUp();
            notifyAlarmPlaying();
        }
        initWidgets();
    }

    @Override
    public void onClick(View v) {
        // Routes the four buttons of the layout; any other view id is ignored.
        switch (v.getId()) {
            case R.id.alarm_nap_btn:
                nap(false);
                break;
            case R.id.nap_subtract_btn:
                subtractNap();
                break;
            case R.id.nap_add_btn:
                addNap();
                break;
            case R.id.alarm_dismiss_normal_btn:
                dismiss();
                break;
            default:
                //do nothing
        }
    }

    @Override
    public void onBackPressed() {
        // While the alarm rings, the back key does nothing; only after a nap does it close the
        // screen normally.
        if (nap) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen x rather than view-relative x, so positions stay comparable while the button
        // itself moves.
        final int x = (int) event.getRawX();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                xTouchStart = x;
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) dismissImg.getLayoutParams();
                // Example: a margin of 200 and a touch at 250 give xDelta 50; moving the finger to
                // 320 then sets the margin to 270.
                xDelta = x - lParams.leftMargin;
                break;
            case MotionEvent.ACTION_UP:
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dismissImg.getLayoutParams();
                // Letting go without dismissing puts the button back at its measured start
                // position.
                lp.leftMargin = dismissImgLeftMargin;
                dismissImg.setLayoutParams(lp);
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        dismissImg.getLayoutParams();

                layoutParams.leftMargin = x - xDelta;
                // Dismissal happens once the finger has travelled the divider width minus the
                // button width, in either direction. That distance is the full free track length.
                // Further moves after that do not dismiss again.
                if (!isFinishing() && Math.abs(xTouchStart - x) >= dismissDivider.getWidth() - dismissImg.getWidth()) {
                    dismiss();
                }
                // Negative margins are not applied, so the button cannot be dragged past the
                // layout's left edge.
                if (x - xDelta >= 0) {
                    dismissImg.setLayoutParams(layoutParams);
                }
                break;
            default:
        }
        // Returning false lets the button's own touch handling see each event too.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Screen locks and all three timers go first, so no further ticks are scheduled against
        // the player being released below.
        releaseWakeLock();
        stopCrescendoTimer();
        // timeTimer is created in initWidgets, which onCreate calls unconditionally, so it is
        // non-null here.
        timeTimer.cancel();
        stopNapTimer();
        // The stream volume is restored only if sound was still playing. After nap or dismiss,
        // this step is skipped here, as both have put it back already.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Log.d("Alarm2", "onDestroy: stop music");
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            //REset original volume
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
        }
        // Vibration is cancelled only here and in nap; dismiss leaves it to this step after
        // finish().
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        // Runs after the sound has stopped: stops AlarmService, clears the nap flag of a finished
        // nap ring and calls checkAlarmsAndNotify.
        notifyNextAlarm();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("playing", false);
        editor.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("AlarmNew", "Alarm activity onNewIntent");
        // Nap-ring branch: an is_nap intent that should sound and is not only a countdown view.
        if (intent.getBooleanExtra("is_nap", false) && !intent.getBooleanExtra("dont_play_sound", false) && !intent.getBooleanExtra("show_nap_timer", false)) {
            int requestCodeIntent = intent.getIntExtra("request_code", 0);
            boolean isOneShotIntent = intent.getBooleanExtra("is_one_shot", false);
            Log.d("AlarmNew", "is nap new intent, request code: " + requestCodeIntent + ", request original: " + requestCode);
            // Same alarm's snooze: the nap UI and counters are reset and it rings again with the
            // settings already in the fields; the new intent's other extras are not read.
            if (requestCode == requestCodeIntent) {
                nap = false;
                elapsedNapTime = 0;
                napLayout.setVisibility(View.GONE);
                napBtn.setVisibility(View.VISIBLE);
                napCardView.setVisibility(View.VISIBLE);
                stopNapTimer();
                wakeUp();
                playAlarm(soundType, ringtonePath);
                notifyAlarmPlaying();
            } else {
                // Another alarm's snooze arrived. That alarm's nap is cancelled and cleared in the
                // database, and it is marked inactive if one-shot.
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Request code plus 10 mirrors how nap() builds its PendingIntent, so this looks
                // up that alarm's scheduled snooze.
                alarmManager.cancel(PendingIntent.getActivity(this, requestCodeIntent + 10, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                AlarmModel alarmModel = new AlarmModel();
                alarmModel.setId(requestCodeIntent);
                alarmModel.setNap(false);
                alarmModel.setUpdateNap(true);
                if (isOneShotIntent) {
                    alarmModel.setUpdateActive(true);
                    alarmModel.setIsActive(false);
                }
                new DbHelper(this).updateAlarm(alarmModel);
            }
        } else if (intent.getBooleanExtra("regular_alarm", false)) {
            Log.d("AlarmNew", "onNewIntent regular alarm");
            int requestCodeIntent = intent.getIntExtra("request_code", 0);
            boolean isOneShotIntent = intent.getBooleanExtra("is_one_shot", false);
            if (napTimer != null) {
                Log.d("AlarmNew", "onNewIntent regular alarm nap timer is not null request code: " + requestCodeIntent + ", request original: " + requestCode);
                // A different alarm takes over, so the current alarm's snooze is cancelled and its
                // nap flag cleared, deactivating it if one-shot; for the same alarm this is
                // skipped.
                if (requestCode != requestCodeIntent) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(napPendingIntent);
                    AlarmModel alarmModel = new AlarmModel();
                    alarmModel.setId(requestCode);
                    alarmModel.setNap(false);
                    alarmModel.setUpdateNap(true);
                    if (isOneShot) {
                        alarmModel.setUpdateActive(true);
                        alarmModel.setIsActive(false);
                    }
                    new DbHelper(this).updateAlarm(alarmModel);
                }
                // From here the activity adopts the new intent's alarm, overwriting each setting
                // field with the same extras and defaults that initWidgets uses.
                napPendingIntent = null;
                requestCode = intent.getIntExtra("request_code", 0);
                alarmName = intent.getStringExtra("name");
                ringtonePath = intent.getStringExtra("ringtone");
                // The type extra must be a valid SoundType ordinal, as nap() writes it; indexing
                // values() throws ArrayIndexOutOfBoundsException for anything else.
                soundType = SoundType.values()[intent.getIntExtra("type", 0)];
                napTime = intent.getIntExtra("nap_time", 5);
                timeToMaxVolume = intent.getIntExtra("time_to_max_volume_time", 45);
                soundLevel = intent.getIntExtra("sound_level", 50);
                volumeCrescendo = intent.getBooleanExtra("volume_crescendo", false);
                slideToDismiss = intent.getBooleanExtra("slide_to_dismiss", false);
                napTimeChange = intent.getBooleanExtra("nap_time_change", false);
                isNap = intent.getBooleanExtra("is_nap", false);
                isOneShot = intent.getBooleanExtra("is_one_shot", false);

                nameTv.setText(alarmName);
                napTimeTv.setText(getString(R.string.nap) + " " + napTime + " " + getString(R.string.nap_min));

                // Nap state is reset as in the same-alarm case, then the nap-length controls are
                // shown or hidden for the new alarm's setting.
                nap = false;
                elapsedNapTime = 0;
                napLayout.setVisibility(View.GONE);
                napBtn.setVisibility(View.VISIBLE);
                napCardView.setVisibility(View.VISIBLE);
                if (napTimeChange) {
                    napTimeChangeLayout.setVisibility(View.VISIBLE);
                } else {
                    napTimeChangeLayout.setVisibility(View.GONE);
                }

                stopNapTimer();
                wakeUp();
                playAlarm(soundType, ringtonePath);
                notifyAlarmPlaying();
            } else {
                Log.d("AlarmNew", "onNewIntent regular alarm nap timer is null");
            }
        }
    }

    private void wakeUp() {
        // Sleeps half a second off the UI thread, then does the work on the UI thread; an
        // interrupted sleep only shortens the delay.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception exc) {
                    //do nothing
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A nap or dismiss within the delay has let the screen go already.
                        if (nap || isFinishing()) {
                            return;
                        }
                        // A lock from an earlier ring is released first, so repeated rings hold at
                        // most one lock.
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired; it is
                        // held without a timeout until nap or releaseWakeLock lets it go.
                        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Timer - FULL WAKE LOCK");
                        wakeLock.acquire();
                        // Keeps the window on and lets it appear over, and dismiss, the keyguard.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    }
                });
            }
        }).start();
    }

    private void releaseWakeLock() {
        // Drops the wake lock and all four window flags that wakeUp adds; called from onDestroy.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void initWidgets() {
        // Defaults for missing extras: request code 0, nap 5 minutes, ramp 45 seconds, sound level
        // 50, every flag false.
        requestCode = getIntent().getIntExtra("request_code", 0);
        alarmName = getIntent().getStringExtra("name");
        ringtonePath = getIntent().getStringExtra("ringtone");
        soundType = SoundType.values()[getIntent().getIntExtra("type", 0)];
        napTime = getIntent().getIntExtra("nap_time", 5);
        timeToMaxVolume = getIntent().getIntExtra("time_to_max_volume_time", 45);
        soundLevel = getIntent().getIntExtra("sound_level", 50);
        volumeCrescendo = getIntent().getBooleanExtra("volume_crescendo", false);
        slideToDismiss = getIntent().getBooleanExtra("slide_to_dismiss", false);
        napTimeChange = getIntent().getBooleanExtra("nap_time_change", false);
        isNap = getIntent().getBooleanExtra("is_nap", false);
        isOneShot = getIntent().getBooleanExtra("is_one_shot", false);

        Log.d("AlarmNew", "Alarm, req: " + requestCode + ", name: " + alarmName + ", nap time: " + napTime + ", sound level: " + soundLevel + ", is one shot: " + (isOneShot ? 1 : 0));
        ThemeManager themeManager = ThemeManager.getInstance(this);
        container = findViewById(R.id.alarm_main_container);
        container.setBackgroundColor(themeManager.getBackgroundColor());
        dismissImg = findViewById(R.id.alarm_dismiss_img);
        dismissImg.setOnTouchListener(this);
        dismissDivider = findViewById(R.id.alarm_dismiss_divider);
        dismissDivider.setBackgroundColor(themeManager.getPrimaryColor());

        TextView slideToDismissTv = findViewById(R.id.alarm_slide_to_dismiss_tv);
        slideToDismissTv.setTextColor(themeManager.getTextLightColor());

        // Only DARK and BLUE swap the button background; any other theme keeps the layout's
        // default.
        if (themeManager.getCurrentTheme() == ThemeManager.Theme.DARK) {
            dismissImg.setBackgroundResource(R.drawable.button_material_oval_dark);
        } else if (themeManager.getCurrentTheme() == ThemeManager.Theme.BLUE) {
            dismissImg.setBackgroundResource(R.drawable.button_material_oval_blue);
        }

        napLayout = findViewById(R.id.alarm_nap_time_container);
        napImg = findViewById(R.id.alarm_nap_img);
        napImg.getBackground().setColorFilter(themeManager.getTabIconColor(), PorterDuff.Mode.MULTIPLY);
        napCardView = findViewById(R.id.alarm_nap_card);
        dismissCardView = findViewById(R.id.alarm_dismiss_card);
        napCardView.setCardBackgroundColor(themeManager.getBackgroundLightColor());
        dismissCardView.setCardBackgroundColor(themeManager.getBackgroundLightColor());

        napTitleTv = findViewById(R.id.nap_title_tv);
        napTimeTv = findViewById(R.id.nap_tv);
        napTimeTv.setTextColor(themeManager.getTextLightColor());
        napTv = findViewById(R.id.alarm_nap_tv);
        napTv.setTextColor(themeManager.getTextLightColor());
        napTimeChangeLayout = findViewById(R.id.nap_time_change_layout);
        napSubtractBtn = findViewById(R.id.nap_subtract_btn);
        napSubtractBtn.setOnClickListener(this);
        napAddBtn = findViewById(R.id.nap_add_btn);
        napAddBtn.setOnClickListener(this);

        if (themeManager.getCurrentTheme() == ThemeManager.Theme.DARK) {
            napAddBtn.setBackgroundResource(R.drawable.button_material_oval_alarm_dark);
            napSubtractBtn.setBackgroundResource(R.drawable.button_material_oval_alarm_dark);
        } else if (themeManager.getCurrentTheme() == ThemeManager.Theme.BLUE) {
            napAddBtn.setBackgroundResource(R.drawable.button_material_oval_alarm_blue);
            napSubtractBtn.setBackgroundResource(R.drawable.button_material_oval_alarm_blue);
        }
        // The nap-length +/- controls appear only when the alarm allows changing the length.
        if (!napTimeChange) {
            napTimeChangeLayout.setVisibility(View.GONE);
        }

        timeTv = findViewById(R.id.alarm_hour_tv);
        nameTv = findViewById(R.id.alarm_name_tv);
        nameTv.setText(alarmName);
        slideDismissLayout = findViewById(R.id.alarm_slide_layout);
        alarmDismissNormalBtn = findViewById(R.id.alarm_dismiss_normal_btn);
        alarmDismissNormalBtn.setOnClickListener(this);
        // One dismiss control is shown: either the slide track or the plain button in its card.
        if (slideToDismiss) {
            slideDismissLayout.setVisibility(View.VISIBLE);
            alarmDismissNormalBtn.setVisibility(View.GONE);
            dismissCardView.setVisibility(View.GONE);
        } else {
            slideDismissLayout.setVisibility(View.GONE);
            alarmDismissNormalBtn.setVisibility(View.VISIBLE);
            dismissCardView.setVisibility(View.VISIBLE);
        }


        napBtn = findViewById(R.id.alarm_nap_btn);
        napBtn.setTextColor(themeManager.getTextLightColor());
        napTimeTv.setText(napTime + " " + getString(R.string.nap_min));
        napBtn.setOnClickListener(this);
        // Updates the clock every second, starting at once; runOnUiThread is needed because Timer
        // tasks run on the timer's own thread.
        timeTimer = new Timer();
        timeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTime();
                    }
                });
            }
        }, 0, 1000);


        if (!showNapTimer) {
            playAlarm(soundType, ringtonePath);
        }

        // onTouch moves the button by changing leftMargin, so after the first layout its centred
        // position is turned into a left margin at the measured spot.
        dismissImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so this runs on the first layout pass only; before Jelly Bean the
                // older method name is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    dismissImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    dismissImg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                dismissImgLeftMargin = dismissImg.getLeft();
                RelativeLayout.LayoutParams dismissImgParams = (RelativeLayout.LayoutParams) dismissImg.getLayoutParams();
                // addRule with 0 clears the centring rule, leaving the left margin in charge of
                // the horizontal position.
                dismissImgParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                dismissImgParams.leftMargin = dismissImgLeftMargin;
                dismissImg.setLayoutParams(dismissImgParams);
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // Countdown-only launch: the saved fire time feeds NapFromStartCountdownTimerTask, and
        // nap(true) shows the nap UI without scheduling or recording anything.
        if (showNapTimer) {
            napFireTime = getIntent().getLongExtra("nap_fire_time", 0);
            nap(true);
        }
    }

    private void notifyAlarmPlaying() {
        // Called when a ring starts, from onCreate and from both ring paths of onNewIntent; nap
        // and notifyNextAlarm stop the same service.
        stopService(new Intent(this, AlarmService.class));
        Intent intent = new Intent(AlarmActivity.this, AlarmService.class);
        intent.putExtra("alarm_playing", true);
        startService(intent);
    }

    private void notifyNextAlarm() {
        stopService(new Intent(this, AlarmService.class));
        // The nap flag is cleared only for a screen opened by a nap ring that was not snoozed
        // again; a fresh snooze keeps the flag that nap() wrote.
        if (isNap) {
            if (!nap) {
                AlarmModel alarmModel = new AlarmModel();
                alarmModel.setId(requestCode);
                alarmModel.setNap(false);
                alarmModel.setUpdateNap(true);
                new DbHelper(this).updateAlarm(alarmModel);
            }
        }
        new AlarmHelper(this).checkAlarmsAndNotify();
    }

    private void playAlarm(SoundType soundType, String ringtonePath) {
        // Any value not listed here neither sounds nor vibrates.
        switch (soundType) {
            case RINGTONE:
                playMusic(ringtonePath);
                break;
            case VIBRATIONS:
                vibrate();
                break;
            case RINGTONE_VIBRATIONS:
                playMusic(ringtonePath);
                vibrate();
                break;
            default:
                //do nothing
        }
    }

    private void playMusic(String ringtonePath) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Stored so nap, dismiss and onDestroy can put the alarm stream back after it is forced
        // to maximum below.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        // Logarithmic mapping of soundLevel to player gain: 50 gives 1 - ln50/ln100 ≈ 0.15, 90
        // gives 0.5, and levels 0 to 99 span gains 0 to 1.
        alarmVolume = (float) (1.0 - (Math.log(100 - soundLevel) / Math.log(100)));
        Log.d("AlarmNew", "Alarm volume: " + alarmVolume + ", crescendo: " + (volumeCrescendo ? "yes" : "no"));

        // The ramped path starts silent; crescendoTick raises the gain from here.
        crescendoCurrentVolume = 0;
        if (volumeCrescendo) {
            // The stream is forced to maximum in both paths, so the player gain, not the user's
            // alarm volume, sets the loudness.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
            crescendoStartTime = System.currentTimeMillis();
            // The timer starts before the player exists, but its tasks post to this UI thread, so
            // the first tick runs after this method returns and finds the player ready or null.
            initCrescendoTimer();

            try {
                mediaPlayer = new MediaPlayer();
                // If the path is null or unplayable, the unprepared player is released, the stream
                // put back, and the alarm vibrates instead.
                mediaPlayer.setDataSource(this, Uri.parse(ringtonePath));
                mediaPlayer.setLooping(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setVolume(crescendoCurrentVolume, crescendoCurrentVolume);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception exc) {
                exc.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
                vibrate();
            }
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this, Uri.parse(ringtonePath));
                mediaPlayer.setLooping(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // Fixed gain for the whole ring, with no ramp.
                mediaPlayer.setVolume(alarmVolume, alarmVolume);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception exc) {
                exc.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
                vibrate();
            }
        }
        Log.d("Alarm", "Alarm volume: " + alarmVolume);
    }

    private void initCrescendoTimer() {
        Log.d("Alarm", "init cresc timer");
        crescendoTimer = new Timer();
        // Ticks every 500 ms starting at once; crescendoTick stops it when the ramp time has
        // passed.
        crescendoTimer.schedule(new VolumeCrescendoTimerTask(), 0, 500);
    }

    private void stopCrescendoTimer() {
        if (crescendoTimer != null) {
            crescendoTimer.cancel();
            crescendoTimer = null;
        }
    }

    private void vibrate() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A single 120-second vibration. It is cancelled by a nap or in onDestroy.
        vibrator.vibrate(120000);
    }

    private void setTime() {
        Calendar calendar = Calendar.getInstance();
        // android.text.format.DateFormat follows the device's 12/24-hour setting.
        String timeString = DateFormat.getTimeFormat(this).format((calendar.getTime()));
        timeTv.setText(timeString);
    }

    private String createNapDateString(long napAlarmTime) {
        // Builds a short weekday name, a space and the local time, such as the Tuesday short
        // string followed by the formatted time for a nap due on a Tuesday.
        Date date = new Date(napAlarmTime);
        java.text.DateFormat dateFormat = DateFormat.getTimeFormat(this);
        String timeString = "";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(napAlarmTime);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        Log.d("Alarm", "Setting notif to day: " + day + " m: " + napAlarmTime);
        String dayString = "";
        // DAY_OF_WEEK yields one of the seven Calendar day constants, each mapped to its short
        // string resource.
        switch (day) {
            case Calendar.MONDAY:
                dayString = dayString + getString(R.string.weekday_short_mon);
                break;
            case Calendar.TUESDAY:
                dayString = dayString + getString(R.string.weekday_short_tue);
                break;
            case Calendar.WEDNESDAY:
                dayString = dayString + getString(R.string.weekday_short_wen);
                break;
            case Calendar.THURSDAY:
                dayString = dayString + getString(R.string.weekday_short_thu);
                break;
            case Calendar.FRIDAY:
                dayString = dayString + getString(R.string.weekday_short_fri);
                break;
            case Calendar.SATURDAY:
                dayString = dayString + getString(R.string.weekday_short_sat);
                break;
            case Calendar.SUNDAY:
                dayString = dayString + getString(R.string.weekday_short_sun);
                break;
            default:
                //Do nothing
        }
        dayString = dayString + " ";
        timeString = dayString + dateFormat.format(date);
        return timeString;
    }

    private void nap(boolean fromStart) {
        // fromStart is true for a countdown-only launch, where nothing is scheduled or written
        // here, and false for a tap on the nap button, which schedules and records the nap.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // Only keep-screen-on is cleared, so the window may still show over the lock screen during
        // the nap.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopCrescendoTimer();
        // The intent carries every setting that initWidgets and onNewIntent read, so the returning
        // ring can rebuild this alarm.
        Intent intent = new Intent(AlarmActivity.this, AlarmActivity.class);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("ringtone", ringtonePath);
        intent.putExtra("name", alarmName);
        // read back with getIntExtra, so pass the ordinal
        intent.putExtra("type", soundType.ordinal());
        intent.putExtra("nap_time", napTime);
        intent.putExtra("time_to_max_volume_time", timeToMaxVolume);
        intent.putExtra("sound_level", soundLevel);
        intent.putExtra("volume_crescendo", volumeCrescendo);
        intent.putExtra("slide_to_dismiss", slideToDismiss);
        intent.putExtra("nap_time_change", napTimeChange);
        intent.putExtra("is_nap", true);
        intent.putExtra("is_one_shot", isOneShot);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with the
        // same request code, and this is the object dismiss later cancels.
        napPendingIntent = PendingIntent.getActivity(this, requestCode + 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (!fromStart) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Example: napTime 5 gives now + 5 * 1000 * 60 = now + 300000 ms; RTC_WAKEUP wakes the
            // device at that wall-clock time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (napTime * 1000 * 60), napPendingIntent);

            Log.d("AlarmNew", "Setting nap to: " + (System.currentTimeMillis() + (napTime * 1000 * 60)));
        }
        napBtn.setVisibility(View.GONE);
        napCardView.setVisibility(View.GONE);
        napLayout.setVisibility(View.VISIBLE);
        napImg.clearAnimation();
        AnimationDrawable napAnimation = (AnimationDrawable) napImg.getBackground();
        napAnimation.start();
        // The player is released and the alarm stream put back, so the nap's ring saves the
        // user's volume again, not the forced maximum.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        // Started before nap is set to true; initNapTimer does nothing if a countdown already
        // runs.
        initNapTimer(fromStart);
        nap = true;
        if (!fromStart) {
            Log.d("AlarmNew", "Setting nap !fromStart");
            // Stops AlarmService, then stores the nap flag, a readable fire-time label and the
            // fire time in milliseconds for this alarm before AlarmHelper checks the alarms again.
            stopService(new Intent(this, AlarmService.class));
            String napAlarmTime = createNapDateString(System.currentTimeMillis() + (napTime * 1000 * 60));
            AlarmModel alarmModel = new AlarmModel();
            alarmModel.setId(requestCode);
            alarmModel.setNap(nap);
            alarmModel.setUpdateNap(true);
            alarmModel.setNapDateString(napAlarmTime);
            alarmModel.setNapFireTime(System.currentTimeMillis() + (napTime * 1000 * 60));
            new DbHelper(this).updateAlarm(alarmModel);
            new AlarmHelper(this).checkAlarmsAndNotify();
        }
    }

    private void subtractNap() {
        // Lowers by 5 minutes only if the result stays above 0: 10 becomes 5, but 5 stays 5. The
        // new length applies to the next nap() call.
        if (napTime - 5 > 0) {
            napTime -= 5;
            napTimeTv.setText(napTime + " " + getString(R.string.nap_min));
        }
    }

    private void addNap() {
        // Raises by 5 up to 60: 55 becomes 60, while 60 stays 60.
        if (napTime + 5 <= 60) {
            napTime += 5;
            napTimeTv.setText(napTime + " " + getString(R.string.nap_min));
        }
    }

    private void dismiss() {
        stopCrescendoTimer();
        // Only a player that is still playing is stopped here; onDestroy repeats the same check.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Log.d("Alarm2", "onDestroy: stop music");
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
        }

        // napPendingIntent is set by nap() and cleared when onNewIntent adopts a new regular
        // alarm; if set, the scheduled snooze is cancelled and the nap flag cleared.
        if (napPendingIntent != null) {
            Log.d("AlarmNew", "nap Pending is not null");
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(napPendingIntent);
            AlarmModel alarmModel = new AlarmModel();
            alarmModel.setId(requestCode);
            alarmModel.setNap(false);
            alarmModel.setUpdateNap(true);
            if (isOneShot) {
                Log.d("AlarmNew", "nap Pending is not null and one shot");
                alarmModel.setUpdateActive(true);
                alarmModel.setIsActive(false);
            } else {
                Log.d("AlarmNew", "nap Pending is not null and not one shot");
            }
            new DbHelper(this).updateAlarm(alarmModel);
        } else {
            Log.d("AlarmNew", "nap Pending is null");
            // Without a nap, only a one-shot alarm needs a database change: it is marked inactive.
            if (isOneShot) {
                Log.d("AlarmNew", "nap Pending is null and one shot");
                AlarmModel alarmModel = new AlarmModel();
                alarmModel.setId(requestCode);
                alarmModel.setIsActive(false);
                alarmModel.setUpdateActive(true);
                new DbHelper(this).updateAlarm(alarmModel);
            } else {
                Log.d("AlarmNew", "nap Pending is null and not one shot");
            }
        }
        if (isOneShot) {
            // One-shot dismissals are announced with this broadcast action, carrying the alarm id.
            Intent intent = new Intent("intent.action.ALARM_DISMISSED");
            intent.putExtra("id", requestCode);
            sendBroadcast(intent);
        }
        // finish() leads to onDestroy, which cancels vibration, stops AlarmService and clears the
        // playing preference.
        finish();
    }

    private void initNapTimer(boolean fromStart) {
        // A second call while a countdown runs leaves it alone. A tap on the nap button counts
        // down from napTime; a countdown-only launch counts down to the stored fire time.
        if (napTimer == null) {
            napTimer = new Timer();
            if (!fromStart) {
                napTimer.scheduleAtFixedRate(new CountdownTimerTask(), 0, 1000);
            } else {
                napTimer.scheduleAtFixedRate(new NapFromStartCountdownTimerTask(), 0, 1000);
            }
        }
    }

    private void stopNapTimer() {
        if (napTimer != null) {
            napTimer.cancel();
            napTimer = null;
        }
    }

    private void tick() {
        // Counts nap time by timer ticks, not by the wall clock.
        elapsedNapTime += 1000;
    }

    private void crescendoTick() {
        // Ramped target: soundLevel 50, timeToMaxVolume 45 and 9000 ms elapsed give round(50 *
        // 9000 / 45000) = 10.
        int vol = Math.round(soundLevel * ((System.currentTimeMillis() - crescendoStartTime) / (timeToMaxVolume * 1000 * 1.0f)));
        Log.d("Alarm", "Volume: " + vol + " sound lev: " + soundLevel + ", millis - cres: " + (System.currentTimeMillis() - crescendoStartTime) + " time to max: " + (timeToMaxVolume * 1000 * 1.0f));
        if (mediaPlayer != null) {
            // Same logarithmic curve as playMusic, taken over the ramped value. With soundLevel 50
            // and vol 10 this is 1 - log(400)/log(500) ≈ 0.036. At vol == soundLevel the log
            // argument is 0 and the result is infinite; past it, negative and the result is NaN.
            float volume = (float) (1 - (Math.log(soundLevel * 10 - vol * 10) / Math.log(soundLevel * 10)));
            // An infinite or NaN gain (ramp end or overshoot) is pinned to full before scaling.
            if (Float.isNaN(volume) || Float.isInfinite(volume)) {
                volume = 1.0f;
            }
            // Scaled so the ramp ends at soundLevel / 100: with level 50 the example 0.036 becomes
            // about 0.018, and the pinned 1.0 at the end becomes 0.5.
            volume = volume * (soundLevel / 100.0f);
            Log.d("Alarm", "Vol: " + volume);
            mediaPlayer.setVolume(volume, volume);
        }
        // The ramp ends once timeToMaxVolume seconds have passed; with 45 seconds that is after
        // about 90 ticks of 500 ms.
        if (System.currentTimeMillis() - crescendoStartTime >= timeToMaxVolume * 1000) {
            stopCrescendoTimer();
        }
    }

    private class CountdownTimerTask extends TimerTask {
        @Override
        public void run() {
            tick();
            // Remaining time is napTime minutes minus the counted ticks. The first run comes at
            // once, after tick() has added 1000, so napTime 5 shows 300000 - 1000 = 299000 ms as
            // 04:59.
            final long time = napTime * 1000 * 60 - elapsedNapTime;
            // The label reaches 00:00 when the ticks equal the nap length; after that the time is
            // negative and the label stays as it is.
            if (time >= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Whole minutes, then the seconds left after removing them: 297000 ms is 4
                        // minutes and 297 - 240 = 57 seconds, shown as 04:57.
                        napTv.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(time),
                                TimeUnit.MILLISECONDS.toSeconds(time) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))));
                    }
                });
            }

        }
    }

    private class NapFromStartCountdownTimerTask extends TimerTask {
        @Override
        public void run() {
            tick();
            // Remaining time comes from the wall clock against napFireTime, so it is right however
            // late the screen was opened; elapsedNapTime still advances but is not used here.
            final long time = napFireTime - System.currentTimeMillis();
            // With napFireTime 0 from a missing extra, time is negative and the label is never
            // set.
            if (time >= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        napTv.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(time),
                                TimeUnit.MILLISECONDS.toSeconds(time) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))));
                    }
                });
            }

        }
    }

    private class VolumeCrescendoTimerTask extends TimerTask {
        @Override
        public void run() {
            // On the UI thread, so a tick cannot touch a player that a nap or dismiss has stopped.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    crescendoTick();
                }
            });
        }
    }
}
