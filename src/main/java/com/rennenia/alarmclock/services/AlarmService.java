/*
 * Keeps one ongoing foreground notification for the alarm feature. A start command carrying
 * "alarm_playing" set to true shows a ringing notification that reopens AlarmActivity without
 * sound. A start command without that extra copies the alarm settings into fields. It then shows
 * either a snooze notification, which reopens AlarmActivity with those settings and its nap timer,
 * or a next-alarm notification leading to MainActivity. Every variant is posted under one ID, so
 * each call replaces the one shown before.
 */
package com.rennenia.alarmclock.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.activities.AlarmActivity;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.enums.SoundType;

public class AlarmService extends Service
{
    /**
     * One ID for every notification here, so calling startForeground again updates the shown
     * notification instead of adding a second one.
     */
    private final int NOTIFICATION_ID = 126;

    private Intent mainActivityIntent;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private Notification notification;

    private int requestCode;
    private String alarmName;
    private String ringtonePath;
    private SoundType soundType;
    private int napTime;
    private int timeToMaxVolume;
    private int soundLevel;
    private boolean volumeCrescendo;
    private boolean slideToDismiss;
    private boolean isNap;
    private long napFireTime;
    private boolean isOneShot;

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            // The key's presence, not its value, picks the branch; "alarm_playing" set to false
            // posts nothing but still returns START_STICKY.
            if(intent.hasExtra("alarm_playing"))
            {
                if(intent.getBooleanExtra("alarm_playing", false))
                    showAlarmRingingNotification();
            }
            else
            {
                String dateString = intent.getStringExtra("date_string");
                this.requestCode = intent.getIntExtra("request_code", 0);
                this.alarmName = intent.getStringExtra("name");
                this.ringtonePath = intent.getStringExtra("ringtone");
                // The sound type arrives as an ordinal; a value outside SoundType throws here.
                this.soundType = SoundType.values()[intent.getIntExtra("type", 0)];
                this.napTime = intent.getIntExtra("nap_time", 5);
                this.timeToMaxVolume = intent.getIntExtra("time_to_max_volume_time", 45);
                this.soundLevel = intent.getIntExtra("sound_level", 50);
                this.volumeCrescendo = intent.getBooleanExtra("volume_crescendo", false);
                this.slideToDismiss = intent.getBooleanExtra("slide_to_dismiss", false);
                this.isNap = intent.getBooleanExtra("is_nap", false);
                // Defaults to 0 when the sender gives no nap fire time.
                this.napFireTime = intent.getLongExtra("nap_fire_time", 0);
                this.isOneShot = intent.getBooleanExtra("is_one_shot", false);

                showNotification(dateString, isNap);
            }

            // START_STICKY asks the system to restart the service if it is killed; such a restart
            // can deliver a null intent, which takes the else branch.
            return START_STICKY;
        }
        else return super.onStartCommand(intent, flags, startId);
    }

    private void showAlarmRingingNotification()
    {
        Intent alarmIntent = new Intent(this, AlarmActivity.class);
        // Tells AlarmActivity to open without playing the alarm sound.
        alarmIntent.putExtra("dont_play_sound", true);
        // Request codes 1003, 1000 and 1002 keep the three PendingIntents apart;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code.
        pendingIntent = PendingIntent.getActivity(this, 1003, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.alarm))
                .setTicker(getString(R.string.alarm))
                .setContentText(getString(R.string.select_to_show_alarm))
                .setSmallIcon(R.drawable.ic_sound)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    private void showNotification(String dateString, boolean isNap)
    {
        if(isNap)
        {
            Log.d("AlarmNew", "Should show nap notification");
            mainActivityIntent = new Intent(this, AlarmActivity.class);
            // "show_nap_timer" plus the full settings let AlarmActivity rebuild the snooze state,
            // including the nap fire time, when the notification is tapped.
            mainActivityIntent.putExtra("show_nap_timer", true);
            mainActivityIntent.putExtra("request_code", requestCode);
            mainActivityIntent.putExtra("ringtone", ringtonePath);
            mainActivityIntent.putExtra("name", alarmName);
            mainActivityIntent.putExtra("type", soundType.ordinal());
            mainActivityIntent.putExtra("nap_time", napTime);
            mainActivityIntent.putExtra("time_to_max_volume_time", timeToMaxVolume);
            mainActivityIntent.putExtra("sound_level", soundLevel);
            mainActivityIntent.putExtra("volume_crescendo", volumeCrescendo);
            mainActivityIntent.putExtra("slide_to_dismiss", slideToDismiss);
            mainActivityIntent.putExtra("is_nap", isNap);
            mainActivityIntent.putExtra("nap_fire_time", napFireTime);
            mainActivityIntent.putExtra("is_one_shot", isOneShot);
            pendingIntent = PendingIntent.getActivity(this, 1000, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
        {
            mainActivityIntent = new Intent(this, MainActivity.class);
            // Extra "fragment" 0 is the page MainActivity receives from this notification.
            mainActivityIntent.putExtra("fragment", 0);
            pendingIntent = PendingIntent.getActivity(this, 1002, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notification = new NotificationCompat.Builder(this)
                .setContentTitle(isNap ? getString(R.string.alarm_snooze) : getString(R.string.alarm))
                .setTicker(isNap ? getString(R.string.alarm_snooze) : getString(R.string.alarm))
                .setContentText(getString(R.string.next_alarm_set) + " " + dateString)
                .setSmallIcon(isNap ? R.drawable.ic_snooze : R.drawable.ic_alarm)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }
}
