/*
 * Holds one alarm's settings: time text, hour and minute, name, repeat days, nap and volume
 * options, ringtone and sound type, along with status flags and nap scheduling values. Models sort
 * by hourSum, the time of day in milliseconds. Only the constructor that takes hour and minute
 * computes hourSum. The short constructor and the empty one leave it at 0, so such models compare
 * as midnight. setHour and setMinute change hour and minute but not hourSum. Apart from that
 * derived value, each field is plain data set by a constructor or a setter.
 */
package com.rennenia.alarmclock.models;

import com.rennenia.alarmclock.enums.SoundType;

/**
 * Class containing Alarm data model
 */

public class AlarmModel implements Comparable<AlarmModel>{

    private int id;
    private String timeString;
    private int hour;
    private int minute;
    private String alarmName;
    private int soundLevel;
    /**
     * The array reference is kept as passed, so later changes to the caller's array show up here
     * as well.
     */
    private boolean[] days;
    private int napTime;
    private int timeToMaxVolumeTime;
    private String ringtone;
    private SoundType type;
    private boolean isActive;
    private boolean volumeCrescendo;
    private boolean slideToDismiss;
    private boolean napTimeChange;
    private boolean isNap;
    private boolean isOneShot;
    /**
     * Milliseconds since midnight; set only by the full constructor and read by compareTo.
     */
    private long hourSum;

    private boolean updateNap;
    private boolean updateActive;

    public AlarmModel() {

    }

    /**
     * Leaves id, hour, minute, ringtone, type and hourSum at 0 or null.
     */
    public AlarmModel(String alarmName, String timeString, boolean[] days, int napTime, int timeToMaxVolumeTime,
                      boolean isActive, int soundLevel, boolean volumeCrescendo, boolean slideToDismiss,
                      boolean napTimeChange, boolean isNap, boolean isOneShot) {
        this.alarmName = alarmName;
        this.timeString = timeString;
        this.days = days;
        this.napTime = napTime;
        this.timeToMaxVolumeTime = timeToMaxVolumeTime;
        this.isActive = isActive;
        this.soundLevel = soundLevel;
        this.volumeCrescendo = volumeCrescendo;
        this.slideToDismiss = slideToDismiss;
        this.napTimeChange = napTimeChange;
        this.isNap = isNap;
        this.isOneShot = isOneShot;
    }

    public AlarmModel(int id, String timeString, boolean[] days, int hourInt, int minuteInt,
                      String alarmName, int napTime, int timeToMaxVolumeTime, String ringtone, SoundType type,
                      boolean isActive, int soundLevel,  boolean volumeCrescendo, boolean slideToDismiss, boolean napTimeChange, boolean isNap, boolean isOneShot) {
        this.id = id;
        this.timeString = timeString;
        this.days = days;
        this.hour = hourInt;
        this.minute = minuteInt;
        this.alarmName = alarmName;
        this.napTime = napTime;
        this.timeToMaxVolumeTime = timeToMaxVolumeTime;
        this.ringtone = ringtone;
        this.type = type;
        this.isActive = isActive;
        this.soundLevel = soundLevel;
        this.volumeCrescendo = volumeCrescendo;
        this.slideToDismiss = slideToDismiss;
        this.napTimeChange = napTimeChange;
        this.isNap = isNap;
        this.isOneShot = isOneShot;

        // Multiplied in int and then widened; for hours 0 to 23 the result stays well within int
        // range. Example: 7:30 gives 25200000 + 1800000 = 27000000.
        long h = hourInt * 1000 * 60 * 60;
        long m = minuteInt * 1000 * 60;
        hourSum = h + m;
    }

    /**
     * Example: an alarm at 07:30 (27000000) against one at 08:00 (28800000) returns -1, so sorting
     * puts 07:30 first whatever the days or active state.
     */
    @Override
    public int compareTo(AlarmModel model) {

        // Orders by time of day only; equal times give 0.
        if (this.hourSum > model.getHourSum()){
            return 1;
        } else if (this.hourSum < model.getHourSum()) {
            return -1;
        } else return 0;
    }

    public long getHourSum(){
        return hourSum;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getHour() {
        return hour;
    }

    /**
     * Does not recompute hourSum, so compareTo keeps using the time given to the constructor.
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Like setHour, leaves hourSum unchanged.
     */
    public void setMinute(int minute) {
        this.minute = minute;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public SoundType getType() {
        return type;
    }

    public void setType(SoundType type) {
        this.type = type;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public boolean[] getDays() {
        return days;
    }

    public void setDays(boolean[] days) {
        this.days = days;
    }

    public int getNapTime() {
        return napTime;
    }

    public void setNapTime(int napTime) {
        this.napTime = napTime;
    }

    public int getTimeToMaxVolumeTime() {
        return timeToMaxVolumeTime;
    }

    public void setTimeToMaxVolumeTime(int timeToMaxVolumeTime) {
        this.timeToMaxVolumeTime = timeToMaxVolumeTime;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public int getSoundLevel() {
        return soundLevel;
    }

    public void setSoundLevel(int soundLevel) {
        this.soundLevel = soundLevel;
    }

    public boolean isVolumeCrescendo() {
        return volumeCrescendo;
    }

    public void setVolumeCrescendo(boolean volumeCrescendo) {
        this.volumeCrescendo = volumeCrescendo;
    }

    public boolean isSlideToDismiss() {
        return slideToDismiss;
    }

    public void setSlideToDismiss(boolean slideToDismiss) {
        this.slideToDismiss = slideToDismiss;
    }

    public boolean isNapTimeChange() {
        return napTimeChange;
    }

    public void setNapTimeChange(boolean napTimeChange) {
        this.napTimeChange = napTimeChange;
    }

    public boolean isNap() {
        return isNap;
    }

    public void setNap(boolean nap) {
        isNap = nap;
    }

    public boolean isOneShot() {
        return isOneShot;
    }

    public void setOneShot(boolean oneShot) {
        isOneShot = oneShot;
    }

    public boolean isUpdateNap() {
        return updateNap;
    }

    public void setUpdateNap(boolean updateNap) {
        this.updateNap = updateNap;
    }

    public boolean isUpdateActive() {
        return updateActive;
    }

    public void setUpdateActive(boolean updateActive) {
        this.updateActive = updateActive;
    }

    /**
     * Neither field is set by any constructor: they start as null and 0 and change only through
     * their setters.
     */
    private String napDateString;
    private long napFireTime;

    public String getNapDateString() {
        return napDateString;
    }

    public void setNapDateString(String napDateString) {
        this.napDateString = napDateString;
    }

    public long getNapFireTime() {
        return napFireTime;
    }

    public void setNapFireTime(long napFireTime) {
        this.napFireTime = napFireTime;
    }
}
