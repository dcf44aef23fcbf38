/*
 * Holds one timer's state: id, starting length, current and start times, status flags, and the
 * TimerHelper that runs it. Each constructor fills a different subset of fields, and the rest stay
 * 0, false or null. addedTime and elapsedTime match the TimerHelper fields of the same names.
 * Passing originalTime, elapsedTime and addedTime to a helper's setTime, setElapsedTime and
 * setAddedTime gives it remaining time originalTime - elapsedTime + addedTime. For example,
 * 300000, 120000 and 60000 give 240000.
 */
package com.rennenia.alarmclock.models;

import com.rennenia.alarmclock.helpers.TimerHelper;

/**
 * Class containing Timer data model
 */

public class TimerModel {

    private int id;
    private long originalTime;
    private long currentTime;
    private long startTimerTime;
    private boolean started;
    private boolean isRunning;
    private boolean isSet;
    private boolean isActiveInActivity;
    /**
     * Holds the same helper object that was passed in, so its running counts are read live through
     * this reference.
     */
    private TimerHelper timerHelper;

    private long addedTime;
    private long elapsedTime;

    public TimerModel() {

    }

    /**
     * Starts with every flag false and no helper.
     */
    public TimerModel(int id, long originalTime) {
        this.id = id;
        this.originalTime = originalTime;
    }

    /**
     * Carries the counts needed to resume a timer; id and the time fields stay 0.
     */
    public TimerModel(boolean isRunning, long originalTime, long addedTime, long elapsedTime) {
        this.isRunning = isRunning;
        this.originalTime = originalTime;
        this.addedTime = addedTime;
        this.elapsedTime = elapsedTime;
    }

    /**
     * Leaves addedTime and elapsedTime at 0, so a helper set up from this model counts from the
     * full length.
     */
    public TimerModel(long originalTime, long currentTime, long startTimerTime, boolean isRunning) {
        this.originalTime = originalTime;
        this.currentTime = currentTime;
        this.startTimerTime = startTimerTime;
        this.isRunning = isRunning;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getOriginalTime() {
        return originalTime;
    }

    public void setOriginalTime(long originalTime) {
        this.originalTime = originalTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getStartTimerTime() {
        return startTimerTime;
    }

    public void setStartTimerTime(long startTimerTime) {
        this.startTimerTime = startTimerTime;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public boolean isSet() {
        return isSet;
    }

    public void setIsSet(boolean isSet) {
        this.isSet = isSet;
    }

    public TimerHelper getTimerHelper() {
        return timerHelper;
    }

    public void setTimerHelper(TimerHelper timerHelper) {
        this.timerHelper = timerHelper;
    }

    public boolean isActiveInActivity() {
        return isActiveInActivity;
    }

    public void setIsActiveInActivity(boolean isActiveInActivity) {
        this.isActiveInActivity = isActiveInActivity;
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
}
