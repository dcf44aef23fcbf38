/*
 * Counts a timer down in milliseconds from a starting length, with extra time added on top. Once
 * started, a java.util.Timer task runs every second on the Timer's own background thread: it takes
 * one second off through tick and passes the remaining time and the total length to the adapter
 * for timerModel. start zeroes the elapsed time before ticking. resume ticks on from the current
 * counts. stop cancels the scheduler but keeps the counts.
 */
package com.rennenia.alarmclock.helpers;

import android.app.Activity;
import android.media.ToneGenerator;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.rennenia.alarmclock.adapters.TimersListAdapter;
import com.rennenia.alarmclock.models.TimerModel;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class performing Timer operations
 */

public class TimerHelper {

    private Activity context;
    private View timerView;

    private TimersListAdapter adapter;
    private TimerModel timerModel;

    private Timer timer;

    private AlphaAnimation alertAnimation;
    private boolean alertPlaying;
    private boolean alertAnimating;
    private ToneGenerator toneGenerator;
    private int originalVolume;

    /**
     * Remaining time is time - elapsedTime + addedTime. elapsedTime grows by 1000 per tick.
     */
    private long time;
    private long addedTime;
    private long elapsedTime;
    private boolean isRunning;

    public TimerHelper() {

    }

    public TimerHelper(Activity context, View timerView, TimerModel timerModel, TimersListAdapter adapter) {
        this.context = context;
        this.timerView = timerView;
        this.timerModel = timerModel;
        this.adapter = adapter;
    }

    public void start(long time) {
        this.time = time;
        elapsedTime = 0;
        isRunning = true;
        initTimer();
    }

    public void resume() {
        isRunning = true;
        initTimer();
    }

    public void stop() {
        isRunning = false;
        stopTimer();
    }

    public void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Does not stop the scheduler or change time, so a running timer goes on ticking from the full
     * length.
     */
    public void reset() {
        elapsedTime = 0;
        addedTime = 0;
    }

    public void addTime(long timeToAdd) {
        addedTime = addedTime + timeToAdd;
    }

    public long tick() {
        elapsedTime = elapsedTime + 1000;
        // Example: time 60000, addedTime 30000, three ticks give elapsedTime 3000, so it returns
        // 87000. It can go below zero, because nothing here stops at zero.
        return time - elapsedTime + addedTime;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time - elapsedTime + addedTime;
    }

    public long getTimerTime() {
        return time + addedTime;
    }

    public Timer getTimer() {
        return timer;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setAdapter(TimersListAdapter adapter) {
        this.adapter = adapter;
    }

    private void initTimer() {
        // Without this check a second start or resume would schedule a second task, and the count
        // would drop two seconds per second.
        if(timer == null) {
            timer = new Timer();
            // With a zero initial delay the first tick runs at once, so start(60000) first shows
            // 59000.
            timer.scheduleAtFixedRate(new CountdownTimerTask(), 0, 1000);
            Log.d("Alarm", "init timer");
        }
    }

    public void stopTimer() {
        if(timer != null) {
            timer.cancel();
            // A cancelled java.util.Timer cannot schedule again, so the field is cleared to let
            // initTimer build a new one.
            timer = null;
        }
    }

    private void updateView(final long t) {
        Log.d("Alarm", "updateView time: " + t);
        adapter.updateView(timerModel, t, getTimerTime());
    }

    //TimerTask that will be used for updating text every second
    private class CountdownTimerTask extends TimerTask {
        @Override
        public void run() {
            tick();
            long currentTime = getTime();
            updateView(currentTime);
        }
    }
}
