package com.rennenia.alarmclock.helpers;

import com.rennenia.alarmclock.models.LapModel;

import java.util.ArrayList;

/**
 * Class performing Stopper operations
 */

public class StopperHelper {

    //instance
    private static StopperHelper stopperHelper;

    /**
     * All times are wall-clock milliseconds from System.currentTimeMillis().
     */
    private long startTime;
    private long stopTime;
    private long lastLapTime;
    private boolean running;
    private boolean started;
    private ArrayList<LapModel> laps;

    /**
     * Starts from the reset state: no laps, stopTime 0, neither running nor started.
     */
    public StopperHelper() {
        reset();
    }

    //Method for returning instance of StopperHelper
    //Provides Singleton pattern
    public static StopperHelper getInstance(){
        if(stopperHelper == null){
            stopperHelper = new StopperHelper();
        }
        return stopperHelper;
    }

    /**
     * A stopTime of 0 marks a fresh start. Otherwise startTime and lastLapTime move forward by the
     * paused span, so the paused time is not counted. Example: start at 1000, stop at 5000, resume
     * at 8000 gives startTime 4000.
     */
    public void start() {
        if(stopTime == 0){
            startTime = System.currentTimeMillis();
            // The first lap after a fresh start is measured from startTime.
            lastLapTime = startTime;
        } else {
            startTime = startTime + (System.currentTimeMillis() - stopTime);
            lastLapTime = lastLapTime + (System.currentTimeMillis() - stopTime);
        }
        running = true;
        started = true;
    }

    /**
     * Lap numbers are 1-based and follow the list size. The difference is time since the previous
     * lap, and the elapsed time is the total since startTime.
     */
    public LapModel lap() {
        long lapTime = System.currentTimeMillis();
        int lapNumber = laps.size() + 1;
        long difference = lapTime - lastLapTime;
        long elapsedTime = lapTime - startTime;

        LapModel lapModel = new LapModel(lapNumber, difference, elapsedTime);
        laps.add(lapModel);

        lastLapTime = lapTime;
        return lapModel;
    }

    /**
     * Returns the live list, so changes made by the caller change the stored laps.
     */
    public ArrayList<LapModel> getLaps() {
        return laps;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
        running = false;
    }

    public long getElapsedTime() {
        // The two clock reads cancel out, leaving about stopTime - startTime, the time counted up
        // to the last stop.
        return System.currentTimeMillis() - (startTime + (System.currentTimeMillis() - stopTime));
    }

    public long getMilliseconds() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * startTime and lastLapTime are left as they are; the stopTime of 0 makes the next start() set
     * both fresh.
     */
    public void reset() {
        laps = new ArrayList<>();
        stopTime = 0;
        running = false;
        started = false;
    }
}
