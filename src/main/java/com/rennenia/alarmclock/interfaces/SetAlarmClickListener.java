/*
 * Receives the configured AlarmHelper and whether an existing alarm was edited.
 */
package com.rennenia.alarmclock.interfaces;

import com.rennenia.alarmclock.helpers.AlarmHelper;

public interface SetAlarmClickListener {
    void setAlarmOnOkClick(AlarmHelper alarmHelper, boolean isEditingAlarm);
    void setAlarmOnCancelClick();
}
