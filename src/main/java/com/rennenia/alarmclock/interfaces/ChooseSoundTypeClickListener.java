/*
 * Receives the chosen SoundType on OK, or a cancel without value.
 */
package com.rennenia.alarmclock.interfaces;

import com.rennenia.alarmclock.enums.SoundType;

public interface ChooseSoundTypeClickListener {
    void chooseSoundTypeOnOkClick(SoundType type);
    void chooseAlarmNameOnCancelClick();
}
