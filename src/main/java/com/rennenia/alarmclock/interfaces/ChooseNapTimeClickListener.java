/*
 * Receives the chosen nap time as an int, or a cancel.
 */
package com.rennenia.alarmclock.interfaces;

public interface ChooseNapTimeClickListener {
    void chooseNapTimeOnOkClick(int time);
    void chooseNapTimeOnCancelClick();
}
