/*
 * Receives the yes or no answer from a confirmation prompt.
 */
package com.rennenia.alarmclock.interfaces;

public interface AreYouSureClickListener {
    void areYouSureOnYesClick();
    void areYouSureOnNoClick();
}
