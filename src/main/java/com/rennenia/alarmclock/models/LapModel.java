package com.rennenia.alarmclock.models;

/**
 * One stopwatch lap: its 1-based number, the time since the previous lap and the total time.
 */
public class LapModel {

    private int id;
    private long lapTime;
    private long totalTime;

    /**
     * Values are kept as given; nothing checks that the lap time is within the total.
     */
    public LapModel(int id, long lapTime, long totalTime) {
        this.id = id;
        this.lapTime = lapTime;
        this.totalTime = totalTime;
    }

    public int getId() {
        return id;
    }

    public long getLapTime() {
        return lapTime;
    }

    public long getTotalTime() {
        return totalTime;
    }
}
