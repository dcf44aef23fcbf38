/*
 * Receives the chosen timer length as a long, or cancel.
 */
package com.rennenia.alarmclock.interfaces;

public interface SetTimerClickListener {
    void setTimerOnOkClick(long time);
    void setTimerOnCancelClick();
}
