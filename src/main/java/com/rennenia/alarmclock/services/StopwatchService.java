/*
 * Shows a foreground notification for the stopwatch and refreshes it once a second. Each start
 * command posts a first notification and restarts a Timer. The Timer's task reads elapsed
 * milliseconds and the lap list from the StopperHelper singleton. It formats them as HH:MM:SS and
 * a lap number, then rebuilds the notification under the same ID. Tapping the notification opens
 * MainActivity with fragment 2, and onDestroy cancels the Timer.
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

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.activities.MainActivity;
import com.rennenia.alarmclock.helpers.StopperHelper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class StopwatchService extends Service
{
    /**
     * Fixed ID so every startForeground call updates the same notification.
     */
    private final int NOTIFICATION_ID = 125;

    private Intent mainActivityIntent;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private Notification notification;

    private Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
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
        // Must run before startTimer, because updateInfo reuses the mainActivityIntent set here.
        showNotification();
        // Each start command cancels the old Timer before it makes a new one, so repeated starts
        // leave one task updating.
        startTimer();

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        stopTimer();
    }

    private void showNotification()
    {
        mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.putExtra("fragment", 2);
        pendingIntent = PendingIntent.getActivity(this, 1, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.stopwatch_notification_title))
                .setTicker(getString(R.string.stopwatch_notification_title))
                .setContentText(getString(R.string.lap))
                .setSmallIcon(R.drawable.ic_stopwatch)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    private void startTimer()
    {
        stopTimer();
        timer = new Timer();
        // Delay 0 makes the first tick run at once, then every 1000 ms on the Timer's own
        // background thread, not the main thread.
        timer.scheduleAtFixedRate(new StopwatchTimerTask(), 0, 1000);
    }

    private void stopTimer()
    {
        if(timer != null)
        {
            timer.cancel();
            // Clearing the field makes a second stopTimer call, as from onDestroy after a restart,
            // do nothing.
            timer = null;
        }
    }

    private void updateInfo(int lap, String timeText)
    {
        // Same request code 1 as showNotification, so FLAG_UPDATE_CURRENT reuses that
        // PendingIntent instead of creating another.
        pendingIntent = PendingIntent.getActivity(this, 1, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(this)
                .setContentTitle(timeText)
                .setTicker(getString(R.string.stopwatch_notification_title))
                .setContentText(getString(R.string.lap) + " " + lap)
                .setSmallIcon(R.drawable.ic_stopwatch)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        // Calling startForeground again with the same ID replaces the shown notification with the
        // new time and lap.
        startForeground(NOTIFICATION_ID, notification);
    }

    private class StopwatchTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            long time = StopperHelper.getInstance().getMilliseconds();

            // Example: 3725000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5,
            // formatted as "01:02:05"; hours are not wrapped, so 100 hours prints as "100".
            long hours = TimeUnit.MILLISECONDS.toHours(time);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(time) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(time) % 60;

            String timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            // The lap shown is the count of recorded laps plus one, the lap in progress; with no
            // laps recorded it reads lap 1.
            updateInfo(StopperHelper.getInstance().getLaps().size() + 1, timeText);
        }
    }
}
