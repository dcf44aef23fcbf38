/*
 * Receives the chosen time to full volume, or a cancel.
 */
package com.rennenia.alarmclock.interfaces;

public interface ChooseTimeToMaxVolumeClickListener {
    void chooseTimeToMaxVolumeOnOkClick(int time);
    void chooseTimeToMaxVolumeOnCancelClick();
}
