/*
 * Reschedules all alarms through AlarmHelper.resetAlarms when this broadcast arrives, but skips it
 * while the default shared preference "playing" is true; an unset preference reads as false, so
 * the reset runs.
 */
package com.rennenia.alarmclock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.rennenia.alarmclock.helpers.AlarmHelper;

public class RescheduleAlarmsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("playing",false))
        {
            AlarmHelper alarmHelper = new AlarmHelper(context);
            alarmHelper.resetAlarms();
        }
    }
}
