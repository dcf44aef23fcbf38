/*
 * Keeps one shared AlarmHelper, AlarmModel and a flag in a single lazily created instance, so code
 * that stores them and code that reads them later see the same objects. The flag changes only
 * through setAlarmHelperSet; setting the helper does not change it.
 */
package com.rennenia.alarmclock.helpers;

import com.rennenia.alarmclock.models.AlarmModel;

/**
 * Class for holding data about an alarm
 */

public class SetAlarmHelper {

    //instance
    private static SetAlarmHelper setAlarmHelper;

    private AlarmHelper alarmHelper;
    private AlarmModel alarmModel;
    private boolean alarmHelperSet = false;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static SetAlarmHelper getInstance(){
        if(setAlarmHelper == null) {
           setAlarmHelper = new SetAlarmHelper();
        }
        return setAlarmHelper;
    }

    public void setAlarmHelper(AlarmHelper alarmHelper){
        this.alarmHelper = alarmHelper;
    }

    public AlarmHelper getAlarmHelper(){
        return alarmHelper;
    }

    public void setAlarmModel(AlarmModel alarmModel){
        this.alarmModel = alarmModel;
    }

    public AlarmModel getAlarmModel(){
        return alarmModel;
    }

    public void setAlarmHelperSet(boolean isSet){
        this.alarmHelperSet = isSet;
    }

    public boolean isAlarmHelperSet(){
        return alarmHelperSet;
    }
}
