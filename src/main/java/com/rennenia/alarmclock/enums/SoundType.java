/*
 * Lists the three ways an alarm can sound: ringtone, vibration or both.
 */
package com.rennenia.alarmclock.enums;

public enum SoundType {

    RINGTONE,
    VIBRATIONS,
    RINGTONE_VIBRATIONS

}
