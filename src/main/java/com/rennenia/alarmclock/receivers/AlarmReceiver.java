/*
 * Handles a fired alarm broadcast and decides whether to open the ringing screen. onReceive copies
 * the alarm settings from the incoming extras into fields and packs them into an AlarmActivity
 * intent under the same keys. It then loads the stored alarm by its request code. The activity is
 * started only if that alarm exists, is active and passes verifyAlarm. Any exception inside
 * onReceive is caught and logged, so a bad extra shows nothing instead of crashing the receiver.
 */
package com.rennenia.alarmclock.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.rennenia.alarmclock.activities.AlarmActivity;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.enums.SoundType;
import com.rennenia.alarmclock.models.AlarmModel;

import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver
{
    /**
     * Ten minutes in milliseconds: 10 * 60000 = 600000.
     */
    private final int MAX_VERIFICATION_TIME = 10 * 60000;

    private int requestCode;
    private String alarmName;
    private String ringtonePath;
    private SoundType soundType;
    private int napTime;
    private int timeToMaxVolume;
    private int soundLevel;
    private boolean volumeCrescendo;
    private boolean slideToDismiss;
    private boolean napTimeChange;
    private boolean isNap;
    private long napFireTime;
    private boolean isOneShot;
    private boolean regularAlarm;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            Log.d("AlarmNew", "Received alarm");
            requestCode = intent.getIntExtra("request_code", 0);
            alarmName = intent.getStringExtra("name");
            ringtonePath = intent.getStringExtra("ringtone");
            // The "type" extra is an ordinal into SoundType; a value outside the enum throws,
            // lands in the catch below, and no alarm screen is shown.
            soundType = SoundType.values()[intent.getIntExtra("type", 0)];
            // Defaults apply when the sender leaves an extra out: a nap time of 5, 45 for time to
            // max volume and a sound level of 50.
            napTime = intent.getIntExtra("nap_time", 5);
            timeToMaxVolume = intent.getIntExtra("time_to_max_volume_time", 45);
            soundLevel = intent.getIntExtra("sound_level", 50);
            volumeCrescendo = intent.getBooleanExtra("volume_crescendo", false);
            slideToDismiss = intent.getBooleanExtra("slide_to_dismiss", false);
            napTimeChange = intent.getBooleanExtra("nap_time_change", false);
            isNap = intent.getBooleanExtra("is_nap", false);
            isOneShot = intent.getBooleanExtra("is_one_shot", false);
            regularAlarm = intent.getBooleanExtra("regular_alarm", false);

            Intent alarmIntent = new Intent(context, AlarmActivity.class);
            // Starting an activity from a receiver's Context, which is not an Activity, needs
            // FLAG_ACTIVITY_NEW_TASK.
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Extras are forwarded under the same keys the receiver read, so AlarmActivity can
            // read them the same way; the sound type goes back out as its ordinal.
            alarmIntent.putExtra("request_code", requestCode);
            alarmIntent.putExtra("ringtone", ringtonePath);
            alarmIntent.putExtra("name", alarmName);
            alarmIntent.putExtra("type", soundType.ordinal());
            alarmIntent.putExtra("nap_time", napTime);
            alarmIntent.putExtra("time_to_max_volume_time", timeToMaxVolume);
            alarmIntent.putExtra("sound_level", soundLevel);
            alarmIntent.putExtra("volume_crescendo", volumeCrescendo);
            alarmIntent.putExtra("slide_to_dismiss", slideToDismiss);
            alarmIntent.putExtra("nap_time_change", napTimeChange);
            alarmIntent.putExtra("is_nap", isNap);
            alarmIntent.putExtra("regular_alarm", regularAlarm);
            alarmIntent.putExtra("is_one_shot", isOneShot);

            DbHelper dbHelper = new DbHelper(context);
            // The stored alarm, not the intent, decides activity and schedule, so a broadcast for
            // an alarm that was since deactivated or changed is ignored.
            AlarmModel alarm = dbHelper.checkAlarm(requestCode);

            if (alarm != null)
            {
                Log.d("AlarmNew", "Received alarm its in db and should start activity");
                if (alarm.isActive())
                {
                    if (verifyAlarm(alarm))
                        context.startActivity(alarmIntent);
                }
                else
                {
                    Log.d("AlarmNew", "Received alarm but its not active");
                }
            }
            else
            {
                Log.d("AlarmNew", "Received alarm but its not in db");
            }

            // Tells WakefulBroadcastReceiver that work for this intent is finished; it is reached
            // on every path that does not throw.
            completeWakefulIntent(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.d("AlarmNew", "Received alarm error: " + e.toString());
        }
    }

    /**
     * True when the alarm's hour and minute are within ten minutes of now, and, for repeating
     * alarms, the day it was due is one of its days.
     */
    private boolean verifyAlarm(AlarmModel alarm)
    {
        boolean ret = true;
        Calendar cal = Calendar.getInstance();
        // Seconds and milliseconds keep the current values; only hour and minute are replaced
        // below.
        cal.setTimeInMillis(System.currentTimeMillis());
        // The set time is placed on the day it was due: one more than ten minutes ahead of now
        // was due yesterday, such as an alarm at 23:58 delivered at 00:03.
        cal.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        cal.set(Calendar.MINUTE, alarm.getMinute());
        // Example: now 00:03 and alarm 23:58; today's 23:58 is about 23h55m ahead, more than
        // 600000 ms, so the calendar moves to yesterday 23:58.
        if(cal.getTimeInMillis() - System.currentTimeMillis() > MAX_VERIFICATION_TIME) cal.add(Calendar.DAY_OF_MONTH, -1);
        // Convert Calendar's day of week (Sunday = 1) to a Monday-based index
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so Monday 2 becomes 0, Saturday 7 becomes
        // 5, and Sunday 1 becomes -1 and is mapped to 6.
        day -= 2;
        if(day == -1) day = 6;

        Log.d("AlarmNew", "DAY: " + day);

        // Repeating alarms must be due on a selected weekday as well as near in time; getDays() is
        // indexed from Monday and needs at least seven entries.
        if(alarm.isOneShot() == false)
        {
            if(alarm.getDays()[day])
            {
                int hour = alarm.getHour();
                int minute = alarm.getMinute();
                // Hour and minute are already set from the step above, so this keeps the calendar
                // on the day chosen there.
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);

                Log.d("AlarmNew", "time: " + Math.abs(System.currentTimeMillis() - cal.getTimeInMillis()));

                // Compares with the day it was due, so an alarm at 23:58 checked at 00:03 is five
                // minutes away.
                if(Math.abs(System.currentTimeMillis() - cal.getTimeInMillis()) > MAX_VERIFICATION_TIME) ret = false;
            }
            else ret = false;
        }
        else
        {
            // One-shot alarms skip the weekday check and pass on time distance alone, in either
            // direction.
            int hour = alarm.getHour();
            int minute = alarm.getMinute();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            if(Math.abs(System.currentTimeMillis() - cal.getTimeInMillis()) > MAX_VERIFICATION_TIME) ret = false;
        }

        return ret;
    }
}
