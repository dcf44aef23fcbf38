/*
 * Receives the entered alarm name on yes, or a no.
 */
package com.rennenia.alarmclock.interfaces;

public interface ChooseAlarmNameClickListener {
    void chooseAlarmNameOnYesClick(String alarmName);
    void chooseAlarmNameOnNoClick();
}
