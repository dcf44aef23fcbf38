/*
 * Runs the countdown timers' foreground notification and keeps the CPU awake while any timer runs.
 * In-process clients bind, get the service through LocalBinder, and hand it the TimerModel list
 * with setTimerModels. A Timer task runs every second, finds the smallest remaining time among
 * running timers and shows it in the notification. The first time that value goes below zero, the
 * task opens MainActivity on the timer page with "wake_up" and disables the keyguard. The service
 * stops itself once the list is null, empty or has no running timer. onDestroy releases the wake
 * lock and re-enables the keyguard.
 */
package com.rennenia.alarmclock.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.models.TimerModel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TimerService extends Service
{
    /**
     * Fixed ID so each update replaces the same foreground notification.
     */
    private final int NOTIFICATION_ID = 124;

    private Intent mainActivityIntent;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private Notification notification;
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Set by a bound client through setTimerModels and read on the Timer thread by every tick; the
     * service keeps the caller's list, so later changes to it are seen by the next tick.
     */
    private ArrayList<TimerModel> timerModels;
    private Timer timer;
    /**
     * Guards the expiry launch so the activity and keyguard change happen once while a timer stays
     * below zero.
     */
    private boolean activityStarted;

    /**
     * Captured once in showNotification and reused by updateInfo, so the notification's timestamp
     * stays fixed across the once-a-second rebuilds.
     */
    private long startNotificationTime;
    /**
     * Set true in onBind and onRebind and false in onUnbind.
     */
    private boolean bound;

    private final IBinder binder = new LocalBinder();

    /**
     * Hands bound clients in the same process a direct reference to this service instance.
     */
    public class LocalBinder extends Binder
    {
        public TimerService getService()
        {
            return TimerService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        bound = false;

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
        bound = true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("Alarm", "Service onCreate");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The wake lock is taken once per service instance and held until onDestroy, so ticks keep
        // running with the screen off.
        acquireWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The first tick runs at once; the models must be set by then, because a null or empty
        // list stops the service on that tick.
        showNotification();
        startTimer();

        Log.d("Alarm", "Service onStartCommand");

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.d("Alarm", "TimerService onDestroy");
        // Removes the notification before the Timer is cancelled and the wake lock and keyguard
        // are released.
        stopForeground(true);
        stopTimer();
        releaseWakeLock();
        reenableKeyguard();
        super.onDestroy();
    }

    public void setTimerModels(ArrayList<TimerModel> timerModels)
    {
        this.timerModels = timerModels;
        Log.d("Alarm", "Setting timer models");
    }

    public ArrayList<TimerModel> getTimerModels()
    {
        return timerModels;
    }

    private void showNotification()
    {
        mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra("fragment", 1);
        pendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.timer_notification_title))
                .setTicker(getString(R.string.timer_notification_title))
                .setSmallIcon(R.drawable.ic_timer)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        startNotificationTime = System.currentTimeMillis();
        notification.when = startNotificationTime;

        startForeground(NOTIFICATION_ID, notification);
    }

    private void acquireWakeLock()
    {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running but lets the screen turn off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Alarm Clock - TIMER SERVICE");
        wakeLock.acquire();
    }

    private void releaseWakeLock()
    {
        if(wakeLock != null)
        {
            wakeLock.release();
            // Clearing the field makes a second release call do nothing.
            wakeLock = null;
        }
    }

    private void reenableKeyguard()
    {
        if(keyguardLock != null)
        {
            keyguardLock.reenableKeyguard();
            // Clearing the field makes the next call do nothing until the expiry path creates a
            // new keyguard lock.
            keyguardLock = null;
        }
    }

    private void startTimer()
    {
        stopTimer();
        timer = new Timer();
        // Delay 0 and period 1000 ms; a repeated start command cancels the old Timer first, so
        // only one task ticks.
        timer.scheduleAtFixedRate(new CountdownTimerTask(), 0, 1000);
    }

    private void stopTimer()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    private void updateInfo(String timeText)
    {
        pendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.timer_notification_title))
                .setTicker(getString(R.string.timer_notification_title))
                .setContentText(timeText)
                .setSmallIcon(R.drawable.ic_timer)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        // Reuses the first notification's time so the shown timestamp does not move every second.
        notification.when = startNotificationTime;

        startForeground(NOTIFICATION_ID, notification);
    }

    private class CountdownTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            if(timerModels == null)
            {
                stopTimer();
                stopForeground(true);
                stopSelf();
            }
            else if(timerModels.size() == 0)
            {
                stopTimer();
                stopForeground(true);
                stopSelf();
            }
            else
            {
                boolean shouldStop = true;
                long smallestTime = -1;

                for(TimerModel timerModel : timerModels)
                {
                    // Models without a helper neither count as running nor supply a time.
                    if(timerModel.getTimerHelper() == null) continue;
                    // -1 means no running timer seen yet. Example: running timers at 90000 and
                    // 30000 ms plus a stopped one at 5000 ms give 30000, because stopped timers
                    // are ignored.
                    if(timerModel.getTimerHelper().isRunning() && (smallestTime == -1 || timerModel.getTimerHelper().getTime() < smallestTime))
                        smallestTime = timerModel.getTimerHelper().getTime();
                    if(timerModel.getTimerHelper().isRunning()) shouldStop = false;
                }

                // True only when no model has a running helper.
                if(shouldStop)
                {
                    stopTimer();
                    stopForeground(true);
                    stopSelf();
                }
                else
                {
                    long time = smallestTime;
                    long hours = TimeUnit.MILLISECONDS.toHours(time);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(time) % 60;
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(time) % 60;
                    String timeText = "";

                    // A negative smallest time means at least one running timer is past zero.
                    if(time < 0)
                    {
                        if(!activityStarted)
                        {
                            Log.d("Alarm2", "time < 0 and sending intent");
                            activityStarted = true;
                            Intent alarmIntent = new Intent(TimerService.this, MainActivity.class);
                            // Starting an activity from a service Context needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            alarmIntent.putExtra("fragment", 1);
                            alarmIntent.putExtra("wake_up", true);
                            startActivity(alarmIntent);

                            KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
                            keyguardLock = km.newKeyguardLock("Time");
                            // The keyguard stays disabled until a tick sees no timer below zero or
                            // the service is destroyed.
                            keyguardLock.disableKeyguard();
                        }
                        else Log.d("Alarm2", "time < 0 and activity started");

                        // TimeUnit division truncates toward zero, so -4500 ms shows as -4
                        // followed by the timer_s suffix.
                        timeText += TimeUnit.MILLISECONDS.toSeconds(time) + getString(R.string.timer_s);
                    }
                    else
                    {
                        // Cleared so that a later expiry opens the activity again. No running timer
                        // is past zero, so the keyguard comes back.
                        if(activityStarted) activityStarted = false;
                        reenableKeyguard();

                        // Hours appear only when nonzero: 3725000 ms shows "1:02:05" and 65000 ms
                        // shows "01:05".
                        if(hours != 0)
                            timeText += hours + ":";

                        if(minutes < 10)
                            timeText += "0" + minutes + ":";
                        else
                            timeText += minutes + ":";

                        if(seconds < 10)
                            timeText += "0" + seconds;
                        else
                            timeText += seconds;
                    }

                    // Posted on every tick that does not stop the service, past zero or not.
                    updateInfo(timeText);
                }
            }
        }
    }
}
