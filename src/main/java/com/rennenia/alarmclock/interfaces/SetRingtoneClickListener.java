/*
 * Receives the chosen ringtone as an int id, or a cancel.
 */
package com.rennenia.alarmclock.interfaces;

public interface SetRingtoneClickListener {
    void setRingtoneOnOkClick(int ringtoneId);
    void setRingtoneOnCancelClick();
}
