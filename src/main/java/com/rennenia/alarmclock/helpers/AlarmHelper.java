/*
 * Schedules alarm broadcasts with the system AlarmManager, keeps them in step with alarms stored
 * through DbHelper, and starts or stops AlarmService with a description of the next alarm to fire.
 * Callers fill the fields through setters and then call setAlarm, which registers the broadcasts,
 * stores a new AlarmModel, re-registers every stored active alarm through resetAlarms and
 * refreshes AlarmService through checkAlarmsAndNotify. updateAlarm and removeAlarm cancel an
 * alarm's PendingIntents by its id before changing the database, then run the same two steps. Each
 * alarm owns request codes id to id + 6, one per weekday with index 0 as Monday, and every cancel
 * sequence also clears id + 10. Because the AlarmReceiver intents differ only in extras, which
 * PendingIntent matching ignores, the request code alone tells the slots apart.
 */
package com.rennenia.alarmclock.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.rennenia.alarmclock.R;
import com.rennenia.alarmclock.db.DbHelper;
import com.rennenia.alarmclock.enums.SoundType;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.receivers.AlarmReceiver;
import com.rennenia.alarmclock.receivers.RescheduleAlarmsReceiver;
import com.rennenia.alarmclock.services.AlarmService;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Each public operation opens its own DbHelper and looks up AlarmManager itself. Only the fields
 * below carry state from one call to the next.
 */
public class AlarmHelper {

    /**
     * Fifteen minutes in milliseconds. It serves as both the delay before the first rescheduling
     * broadcast and that broadcast's repeat period.
     */
    private final long ALARM_RESCHEDULE_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /**
     * Used for system services, DbHelper, string resources and starting AlarmService. The
     * scheduling PendingIntents are built from its application context.
     */
    private Context context;
    private String alarmName;
    private String timeString;
    private String ringtonePath;
    private SoundType soundType;
    /**
     * Nap length in minutes, since checkAlarmsAndNotify multiplies a model's nap time by 1000 * 60
     * to get milliseconds. It defaults to 5 and is sent as the nap_time extra.
     */
    private int napTime = 5;
    private int timeToMaxVolumeTime = 60;

    /**
     * Weekday flags with index 0 as Monday through index 6 as Sunday, following the DAY_OF_WEEK
     * mapping in setAlarm. They must be set before setAlarm for a repeating alarm, because its
     * loop reads the array's length and the array is stored in the new model.
     */
    private boolean[] weekdaysSet;
    /**
     * Starts with every entry true. setAlarmName marks index 0 and setRingtonePath marks index 2,
     * and callers read or replace the array through its accessors.
     */
    private boolean[] valuesSet = {true, true, true, true};
    /**
     * Hour in 24-hour form, passed to Calendar.HOUR_OF_DAY. The next field, minute, is passed to
     * Calendar.MINUTE.
     */
    private int hour;
    private int minute;

    /**
     * These flags are only stored and returned by their accessors. No scheduling code in this
     * class reads them.
     */
    private boolean edit;
    private boolean napTimeSet;
    private boolean timeToMaxVolumeTimeSet;
    private boolean slideToDismissSet;
    private boolean napTimeChangeSet;

    /**
     * Set by the two-argument constructor or by setAlarmModel and exposed only through accessors.
     * setAlarm builds a separate local model under the same name and leaves this field unchanged.
     */
    private AlarmModel alarmModel;

    private int soundLevel;
    private boolean volumeCrescendo;
    private boolean slideToDismiss;
    private boolean napTimeChange;
    private boolean isNap;
    /**
     * When true, setAlarm schedules a single non-repeating broadcast for the next occurrence of
     * hour:minute and ignores weekdaysSet.
     */
    private boolean isOneShot;

    /**
     * The sound type defaults to RINGTONE. Every other setting keeps its field default until a
     * setter changes it.
     */
    public AlarmHelper(Context context) {
        this.context = context;
        soundType = SoundType.RINGTONE;
    }

    public AlarmHelper(Context context, AlarmModel alarmModel) {
        this.context = context;
        this.alarmModel = alarmModel;
        soundType = SoundType.RINGTONE;
    }

    /**
     * Registers the alarm described by the fields, stores it as a new active model, and returns
     * false only when the database insert reports -1. The base request code comes from the clock:
     * casting the millisecond timestamp to int keeps its low 32 bits, and Math.abs is then
     * applied. A new alarm therefore gets a fresh base for its seven weekday slots.
     */
    public boolean setAlarm() {
        boolean success = true;
        int requestCodeCounter = 0;
        long timestamp = System.currentTimeMillis();
        int requestCode = Math.abs((int) timestamp);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // One Intent, with its extras filled once, backs every weekday slot. FLAG_UPDATE_CURRENT
        // below writes these extras into any existing PendingIntent that has the same code.
        Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);

        intent.putExtra("request_code", requestCode);
        intent.putExtra("ringtone", ringtonePath);
        intent.putExtra("name", alarmName);
        intent.putExtra("type", soundType.ordinal());
        intent.putExtra("nap_time", napTime);
        intent.putExtra("time_to_max_volume_time", timeToMaxVolumeTime);
        intent.putExtra("sound_level", soundLevel);
        intent.putExtra("volume_crescendo", volumeCrescendo);
        intent.putExtra("slide_to_dismiss", slideToDismiss);
        intent.putExtra("nap_time_change", napTimeChange);
        intent.putExtra("is_nap", isNap);
        intent.putExtra("is_one_shot", isOneShot);
        // regular_alarm is always true here. resetAlarms and updateAlarm add it only for non-nap
        // models.
        intent.putExtra("regular_alarm", true);

        // Repeating path: one weekly alarm is registered for each chosen weekday.
        if(!isOneShot) {
            for (int i = 0; i < weekdaysSet.length; i++) {
                if (weekdaysSet[i]) {
                    Calendar calendar = Calendar.getInstance();
                    // Indices 0 to 5 become DAY_OF_WEEK 2 to 7, MONDAY to SATURDAY, and index 6
                    // becomes SUNDAY. For example, i = 2 gives 4, which is WEDNESDAY.
                    if(i == 6) {
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    } else {
                        calendar.set(Calendar.DAY_OF_WEEK, i + 2);
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    // Seconds and milliseconds are zeroed so the alarm fires exactly at the start
                    // of the chosen minute.
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    long calTime = calendar.getTimeInMillis();
                    // Setting DAY_OF_WEEK stays within the current calendar week, so the result
                    // can lie in the past, and then it moves one week on. For example, on a
                    // Thursday a Monday 07:00 slot computes this week's Monday, which has passed,
                    // so the first fire is next Monday at 07:00.
                    if (System.currentTimeMillis() > calTime) {
                        calTime += AlarmManager.INTERVAL_DAY * 7;
                    }
                    // The slot code is the base plus the weekday index. With base 1000 and Monday
                    // and Wednesday chosen, the codes are 1000 and 1002.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // RTC_WAKEUP wakes the device, and the alarm repeats every seven days from the
                    // first fire time.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calTime, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                    requestCodeCounter++;
                } else {
                    // Unchosen days still advance the counter, which keeps slot i at base + i. The
                    // seven-step cancel loops in this class depend on that layout.
                    requestCodeCounter++;
                }
            }
        } else {
            // One-shot path: the alarm fires today at hour:minute, or tomorrow if that time has
            // passed. For example, at 22:00 a 07:30 alarm fires tomorrow at 07:30. Because the
            // counter is still 0, the base code itself is used.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long calTime = calendar.getTimeInMillis();
            if(System.currentTimeMillis() > calTime) {
                calTime += AlarmManager.INTERVAL_DAY;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // set() fires once and does not repeat.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calTime, pendingIntent);
        }

        // The new model receives requestCode as its first argument, is marked active by the
        // literal true, and carries the same settings as the intent extras.
        AlarmModel alarmModel = new AlarmModel(
                requestCode,
                timeString,
                weekdaysSet,
                hour,
                minute,
                alarmName,
                napTime,
                timeToMaxVolumeTime,
                ringtonePath,
                soundType,
                true,
                soundLevel,
                volumeCrescendo,
                slideToDismiss,
                napTimeChange,
                isNap,
                isOneShot
                );

        // The value returned by addAlarm is treated as a row id, with -1 marking a failed insert.
        long rowId = new DbHelper(context).addAlarm(alarmModel);
        Log.d("Alarm", "rowId: " + rowId);
        // resetAlarms runs before the failure check, whatever the insert result. It re-registers
        // every stored active alarm and ends by calling checkAlarmsAndNotify itself, so the next
        // line refreshes AlarmService a second time.
        resetAlarms();
        checkAlarmsAndNotify();
        // On a failed insert, the method cancels what was registered above: seven weekday codes
        // starting at the model's id, plus id + 10. It then reports false.
        if(rowId == -1) {
            int idOffset = 10;
            success = false;
            requestCode = alarmModel.getId();
            requestCodeCounter = 0;
            for (int i = 0; i < 7; i++) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
                requestCodeCounter++;
            }
            // Every cancel sequence in this class also clears id + 10 after the seven weekday
            // slots.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + idOffset, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }

        return success;
    }

    /**
     * Reads all stored alarms and registers each active one again under its stored id, leaving
     * inactive ones untouched. AlarmManager replaces an alarm that has a matching PendingIntent,
     * and FLAG_UPDATE_CURRENT refreshes the extras, so repeated runs do not duplicate alarms. The
     * timing rules match setAlarm, with the model's fields taking the place of the helper's.
     */
    public void resetAlarms() {
        int requestCodeCounter = 0;
        Log.d("Alarm", "Reseting alarms");
        ArrayList<AlarmModel> alarms = new DbHelper(context).getAlarms();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for(AlarmModel alarmModel: alarms) {
            if (alarmModel.isActive()) {
                boolean[] days = alarmModel.getDays();
                Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                intent.putExtra("request_code", alarmModel.getId());
                intent.putExtra("ringtone", alarmModel.getRingtone());
                intent.putExtra("name", alarmModel.getAlarmName());
                intent.putExtra("type", alarmModel.getType().ordinal());
                intent.putExtra("nap_time", alarmModel.getNapTime());
                intent.putExtra("time_to_max_volume_time", alarmModel.getTimeToMaxVolumeTime());
                intent.putExtra("sound_level", alarmModel.getSoundLevel());
                intent.putExtra("volume_crescendo", alarmModel.isVolumeCrescendo());
                intent.putExtra("slide_to_dismiss", alarmModel.isSlideToDismiss());
                intent.putExtra("nap_time_change", alarmModel.isNapTimeChange());
                intent.putExtra("is_nap", alarmModel.isNap());
                intent.putExtra("is_one_shot", alarmModel.isOneShot());
                Log.d("AlarmNew", "Resetting alarm with one shot: " + (alarmModel.isOneShot() ? 1 : 0));
                // Nap models are not marked with regular_alarm.
                if (!alarmModel.isNap()) {
                    intent.putExtra("regular_alarm", true);
                }

                // The counter restarts for each model, so its slot codes are id plus the weekday
                // index.
                requestCodeCounter = 0;
                int requestCode = alarmModel.getId();

                if(!alarmModel.isOneShot()) {
                    for (int i = 0; i < days.length; i++) {
                        if (days[i]) {
                            Calendar calendar = Calendar.getInstance();

                            if(i == 6) {
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            } else {
                                calendar.set(Calendar.DAY_OF_WEEK, (i + 2));
                            }
                            calendar.set(Calendar.HOUR_OF_DAY, alarmModel.getHour());
                            calendar.set(Calendar.MINUTE, alarmModel.getMinute());
                            calendar.set(Calendar.SECOND, 0);
                            // Milliseconds are not cleared here, so the fire time keeps the
                            // sub-second part of the moment Calendar.getInstance was called.
                            long calTime = calendar.getTimeInMillis();
                            if (System.currentTimeMillis() > calTime) {
                                calTime += AlarmManager.INTERVAL_DAY * 7;
                            }
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calTime, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                            requestCodeCounter++;
                        } else {
                            requestCodeCounter++;
                        }
                    }
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, alarmModel.getHour());
                    calendar.set(Calendar.MINUTE, alarmModel.getMinute());
                    calendar.set(Calendar.SECOND, 0);
                    long calTime = calendar.getTimeInMillis();
                    if(System.currentTimeMillis() > calTime) {
                        calTime += AlarmManager.INTERVAL_DAY;
                    }
                    // A one-shot model uses its id directly, because the counter is 0.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calTime, pendingIntent);
                }
            }
        }
        checkAlarmsAndNotify();
    }

    /**
     * Saves the edited model first. Only when the database reports at least one updated row does
     * it clear the model's request codes and register it again if active. A count of zero shows
     * the error_saving_alarm toast and leaves every scheduled alarm as it was.
     */
    public void updateAlarm(AlarmModel alarmModel) {
        int rowsUpdated = new DbHelper(context).updateAlarm(alarmModel);

        if(rowsUpdated > 0) {
            if(alarmModel.isActive()) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                int requestCode = alarmModel.getId();
                int requestCodeCounter = 0;
                PendingIntent pendingIntent;
                Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);

                intent.putExtra("request_code", requestCode);
                intent.putExtra("ringtone", alarmModel.getRingtone());
                intent.putExtra("name", alarmModel.getAlarmName());
                intent.putExtra("type", alarmModel.getType().ordinal());
                intent.putExtra("nap_time", alarmModel.getNapTime());
                intent.putExtra("time_to_max_volume_time", alarmModel.getTimeToMaxVolumeTime());
                intent.putExtra("sound_level", alarmModel.getSoundLevel());
                intent.putExtra("volume_crescendo", alarmModel.isVolumeCrescendo());
                intent.putExtra("slide_to_dismiss", alarmModel.isSlideToDismiss());
                intent.putExtra("nap_time_change", alarmModel.isNapTimeChange());
                intent.putExtra("is_nap", alarmModel.isNap());
                intent.putExtra("is_one_shot", alarmModel.isOneShot());

                if(!alarmModel.isNap()) {
                    intent.putExtra("regular_alarm", true);
                }


                // All seven weekday slots and id + 10 are cancelled before rescheduling, so days
                // unticked in the edit stop firing. PendingIntent matching ignores extras, so this
                // intent finds the old entries even though the settings changed.
                for (int i = 0; i < 7; i++) {
                    pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                    requestCodeCounter++;
                }
                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alarmModel.getId() + 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);

                requestCodeCounter = 0;
                // Registers the model again with the same timing and slot rules as setAlarm.
                if(!alarmModel.isOneShot()) {
                    for (int i = 0; i < alarmModel.getDays().length; i++) {
                        if (alarmModel.getDays()[i]) {
                            Calendar calendar = Calendar.getInstance();
                            if(i == 6) {
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            } else {
                                calendar.set(Calendar.DAY_OF_WEEK, i + 2);
                            }
                            calendar.set(Calendar.HOUR_OF_DAY, alarmModel.getHour());
                            calendar.set(Calendar.MINUTE, alarmModel.getMinute());
                            calendar.set(Calendar.SECOND, 0);

                            long calTime = calendar.getTimeInMillis();
                            if (System.currentTimeMillis() > calTime) {
                                calTime += AlarmManager.INTERVAL_DAY * 7;
                            }
                            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calTime, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                            requestCodeCounter++;
                        } else {
                            requestCodeCounter++;
                        }
                    }
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, alarmModel.getHour());
                    calendar.set(Calendar.MINUTE, alarmModel.getMinute());
                    calendar.set(Calendar.SECOND, 0);
                    long calTime = calendar.getTimeInMillis();
                    if(System.currentTimeMillis() > calTime) {
                        calTime += AlarmManager.INTERVAL_DAY;
                    }
                    pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calTime, pendingIntent);
                }
            } else {
                // An inactive model is only cancelled. A bare AlarmReceiver intent matches the
                // stored PendingIntents because extras play no part in the match.
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                int requestCode = alarmModel.getId();
                int requestCodeCounter = 0;
                Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
                for (int i = 0; i < 7; i++) {
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                    requestCodeCounter++;
                }
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alarmModel.getId() + 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            }
            // The targeted cancel is followed by re-registering all active alarms from the
            // database, which picks this model up again when it is active.
            resetAlarms();
            checkAlarmsAndNotify();
        } else {
            Toast.makeText(context, context.getString(R.string.error_saving_alarm), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancels the model's seven weekday codes and id + 10, deletes its row, then re-registers the
     * remaining active alarms and refreshes AlarmService. The delete must come before resetAlarms,
     * which reads the database and would register the alarm again if its row were still there.
     */
    public void removeAlarm(AlarmModel alarmModel) {
        int requestCodeCounter = 0;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int requestCode = alarmModel.getId();
        Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);

        for (int i = 0; i < 7; i++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
            requestCodeCounter++;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);

        new DbHelper(context).removeAlarm(requestCode);
        resetAlarms();
        checkAlarmsAndNotify();
    }

    /**
     * Registers a repeating broadcast to RescheduleAlarmsReceiver that fires first after fifteen
     * minutes and then every fifteen minutes. RTC does not wake the device, so a broadcast that
     * falls due during sleep is delivered once the device wakes. The fixed request code 2000 with
     * FLAG_UPDATE_CURRENT makes a repeated call replace the same alarm instead of adding one.
     * Because the target class is not AlarmReceiver, this entry never matches an alarm slot.
     */
    public void scheduleReschedulingAlarms() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent reschedulingIntent = new Intent(context, RescheduleAlarmsReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2000, reschedulingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + ALARM_RESCHEDULE_INTERVAL, ALARM_RESCHEDULE_INTERVAL, pendingIntent);
    }

    /**
     * Scans all active alarms for the earliest next fire time and hands AlarmService a description
     * of it, or stops the service when no active alarm exists. time holds the best candidate in
     * epoch milliseconds, with -1 meaning none found yet. The strict less-than keeps the first
     * alarm found when two times tie.
     */
    public void checkAlarmsAndNotify() {
        ArrayList<AlarmModel> alarms = new DbHelper(context).getAlarms();

        long time = -1;
        boolean isNap = false;
        String dateNap = "";
        AlarmModel nextAlarm = null;
        // find next alarm
        for (AlarmModel alarmModel : alarms) {
            if(alarmModel.isActive()) {
                long currentTime = -1;
                // The calendar is set once per model to today's hour:minute, and the weekday loop
                // below changes only its DAY_OF_WEEK.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, alarmModel.getHour());
                calendar.set(Calendar.MINUTE, alarmModel.getMinute());
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // A one-shot candidate is today's time, or tomorrow if that time has passed. A
                // one-shot nap uses its stored nap fire time instead.
                if(alarmModel.isOneShot()) {
                    currentTime = System.currentTimeMillis();
                    long calTime = calendar.getTimeInMillis();
                    if(currentTime > calTime) {
                        calTime += AlarmManager.INTERVAL_DAY;
                    }

                    long timeToSet;
                    if(alarmModel.isNap()) {
                        timeToSet = alarmModel.getNapFireTime();
                    } else {
                        timeToSet = calTime;
                    }

                    // The best candidate is replaced only by an earlier one. nextAlarm and the nap
                    // date string follow the winner, so the extras sent later describe that same
                    // alarm.
                    if(time == -1 || timeToSet < time) {
                        time = timeToSet;
                        nextAlarm = alarmModel;
                        if(alarmModel.isNap()) {
                            isNap = true;
                            dateNap = alarmModel.getNapDateString();
                        } else {
                            isNap = false;
                        }
                    }
                } else {
                    for (int i = 0; i < alarmModel.getDays().length; i++) {
                        if (alarmModel.getDays()[i]) {
                            if(i == 6) {
                                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            } else {
                                calendar.set(Calendar.DAY_OF_WEEK, i + 2);
                            }
                            currentTime = System.currentTimeMillis();
                            long calTime = calendar.getTimeInMillis();
                            // A non-nap slot that has passed moves one week on. A nap model rolls
                            // only after calTime plus its nap minutes, napTime * 60000 ms, has
                            // passed: with nap time 5, a 07:00 slot stays in this week until
                            // 07:05. For naps, timeToSet then comes from getNapFireTime, not from
                            // calTime.
                            if (currentTime > calTime && !alarmModel.isNap()) {
                                calTime += AlarmManager.INTERVAL_DAY * 7;
                            } else if(alarmModel.isNap() && currentTime > (alarmModel.getNapTime() * 1000 * 60) + calTime) {
                                calTime += AlarmManager.INTERVAL_DAY * 7;
                            }

                            long timeToSet;
                            if(alarmModel.isNap()) {
                                timeToSet = alarmModel.getNapFireTime();
                            } else {
                                timeToSet = calTime;
                            }

                            if(time == -1 || timeToSet < time) {
                                time = timeToSet;
                                nextAlarm = alarmModel;
                                if(alarmModel.isNap()) {
                                    isNap = true;
                                    dateNap = alarmModel.getNapDateString();
                                } else {
                                    isNap = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        // set next notification
        if(time != -1) {
            // The summary text is the short weekday name from resources, a space, and the winning
            // time in the device's 12/24-hour format.
            Intent intent = new Intent(context, AlarmService.class);
            java.util.Date date = new java.util.Date(time);
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            String dateString = "";
            switch(day) {
                case Calendar.SUNDAY:
                    dateString = dateString + context.getString(R.string.weekday_short_sun);
                    break;
                case Calendar.MONDAY:
                    dateString = dateString + context.getString(R.string.weekday_short_mon);
                    break;
                case Calendar.TUESDAY:
                    dateString = dateString + context.getString(R.string.weekday_short_tue);
                    break;
                case Calendar.WEDNESDAY:
                    dateString = dateString + context.getString(R.string.weekday_short_wen);
                    break;
                case Calendar.THURSDAY:
                    dateString = dateString + context.getString(R.string.weekday_short_thu);
                    break;
                case Calendar.FRIDAY:
                    dateString = dateString + context.getString(R.string.weekday_short_fri);
                    break;
                case Calendar.SATURDAY:
                    dateString = dateString + context.getString(R.string.weekday_short_sat);
                    break;
            }
            dateString = dateString + " ";
            dateString = dateString + dateFormat.format(date);
            // For a nap, the service gets the model's own nap date string plus the full alarm
            // extras, including nap_fire_time. Otherwise it gets only the computed summary.
            if(isNap) {
                intent.putExtra("date_string", dateNap);
                if(nextAlarm != null) {
                    intent.putExtra("request_code", nextAlarm.getId());
                    intent.putExtra("ringtone", nextAlarm.getRingtone());
                    intent.putExtra("name", nextAlarm.getAlarmName());
                    intent.putExtra("type", nextAlarm.getType().ordinal());
                    intent.putExtra("nap_time", nextAlarm.getNapTime());
                    intent.putExtra("time_to_max_volume_time", nextAlarm.getTimeToMaxVolumeTime());
                    intent.putExtra("sound_level", nextAlarm.getSoundLevel());
                    intent.putExtra("volume_crescendo", nextAlarm.isVolumeCrescendo());
                    intent.putExtra("slide_to_dismiss", nextAlarm.isSlideToDismiss());
                    intent.putExtra("nap_time_change", nextAlarm.isNapTimeChange());
                    intent.putExtra("is_nap", nextAlarm.isNap());
                    intent.putExtra("nap_fire_time", nextAlarm.getNapFireTime());
                    intent.putExtra("is_one_shot", nextAlarm.isOneShot());
                }
            } else {
                intent.putExtra("date_string", dateString);
            }
            intent.putExtra("is_nap", isNap);
            // If AlarmService is already running, startService delivers this intent to it as a new
            // start request, so each call updates what the service holds.
            context.startService(intent);
        } else {
            // No active alarm was found, so the service is stopped.
            context.stopService(new Intent(context, AlarmService.class));
        }
    }

    /**
     * Performs the same next-alarm search as checkAlarmsAndNotify, split across threads.
     * doInBackground loads the alarms off the main thread, and onPostExecute picks the next time
     * on the main thread and starts or stops AlarmService. It walks weekday slots only, with no
     * one-shot branch, and sends only date_string and is_nap.
     */
    private class NotifyAlarmsAsyncTask extends AsyncTask<Void, ArrayList<AlarmModel>, ArrayList<AlarmModel>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<AlarmModel> doInBackground(Void... params) {
            // Reads the database through the enclosing helper's context.
            ArrayList<AlarmModel> alarmModels = new DbHelper(context).getAlarms();
            return alarmModels;
        }

        @Override
        protected void onPostExecute(ArrayList<AlarmModel> alarmModels) {
            super.onPostExecute(alarmModels);
            // A null list skips the whole update, so the service is neither started nor stopped.
            if(alarmModels != null) {
                long time = -1;
                String dateNap = "";
                boolean isNap = false;
                for (AlarmModel alarmModel : alarmModels) {
                    if (alarmModel.isActive()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, alarmModel.getHour());
                        calendar.set(Calendar.MINUTE, alarmModel.getMinute());
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        for (int i = 0; i < alarmModel.getDays().length; i++) {
                            if (alarmModel.getDays()[i]) {
                                if(i == 6) {
                                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                                } else {
                                    calendar.set(Calendar.DAY_OF_WEEK, i + 2);
                                }
                                long currentTime = System.currentTimeMillis();
                                long calTime = calendar.getTimeInMillis();
                                if (currentTime > calTime && !alarmModel.isNap()) {
                                    calTime += AlarmManager.INTERVAL_DAY * 7;
                                } else if(alarmModel.isNap() && currentTime > (alarmModel.getNapTime() * 1000 * 60) + calTime) {
                                    calTime += AlarmManager.INTERVAL_DAY * 7;
                                }
                                // Nap slots compete on calTime plus their nap minutes but store
                                // calTime itself as the winning time. Non-nap slots compete on
                                // calTime and store it directly.
                                if(alarmModel.isNap()) {
                                    Log.d("Alarm", "Alarm is nap and time is " + ((alarmModel.getNapTime() * 1000 * 60) + calTime) + ", compared to: " + currentTime);
                                    if(time == -1 || ((alarmModel.getNapTime() * 1000 * 60)+calTime) < time) {
                                        Log.d("Alarm", "setting next alarm time to " + calTime);
                                        time = calTime;
                                        if(alarmModel.isNap()) {
                                            Log.d("Alarm", "Is nap " + dateNap + ", cal time " + calTime);
                                            isNap = true;
                                            dateNap = alarmModel.getNapDateString();
                                        } else {
                                            isNap = false;
                                        }
                                    }
                                } else {
                                    if(time == -1 || calTime < time) {
                                        Log.d("Alarm", "setting next alarm time to " + calTime);
                                        time = calTime;
                                        if(alarmModel.isNap()) {
                                            Log.d("Alarm", "Is nap " + dateNap + ", cal time " + calTime);
                                            isNap = true;
                                            dateNap = alarmModel.getNapDateString();
                                        } else {
                                            isNap = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Builds the same summary and service hand-off as checkAlarmsAndNotify, without
                // the per-alarm extras for naps.
                if(time != -1) {
                    Intent intent = new Intent(context, AlarmService.class);
                    java.util.Date date = new java.util.Date(time);
                    java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(context);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(time);
                    int day = calendar.get(Calendar.DAY_OF_WEEK);
                    Log.d("Alarm", "Setting notif to day: " + day + " m: " + time);
                    String dateString = "";
                    switch(day) {
                        case Calendar.SUNDAY:
                            dateString = dateString + context.getString(R.string.weekday_short_sun);
                            break;
                        case Calendar.MONDAY:
                            dateString = dateString + context.getString(R.string.weekday_short_mon);
                            break;
                        case Calendar.TUESDAY:
                            dateString = dateString + context.getString(R.string.weekday_short_tue);
                            break;
                        case Calendar.WEDNESDAY:
                            dateString = dateString + context.getString(R.string.weekday_short_wen);
                            break;
                        case Calendar.THURSDAY:
                            dateString = dateString + context.getString(R.string.weekday_short_thu);
                            break;
                        case Calendar.FRIDAY:
                            dateString = dateString + context.getString(R.string.weekday_short_fri);
                            break;
                        case Calendar.SATURDAY:
                            dateString = dateString + context.getString(R.string.weekday_short_sat);
                            break;
                    }
                    dateString = dateString + " ";
                    dateString = dateString + dateFormat.format(date);
                    if(isNap) {
                        intent.putExtra("date_string", dateNap);
                    } else {
                        intent.putExtra("date_string", dateString);
                    }
                    intent.putExtra("is_nap", isNap);
                    context.startService(intent);
                } else {
                    context.stopService(new Intent(context, AlarmService.class));
                }
            }
        }
    }

    /**
     * The edit flag is only stored and returned. Scheduling in this class does not depend on it.
     */
    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setNapTimeSet(boolean napTimeSet) {
        this.napTimeSet = napTimeSet;
    }

    public boolean isNapTimeSet() {
        return napTimeSet;
    }

    public void setTimeToMaxVolumeTimeSet(boolean timeToMaxVolumeTimeSet) {
        this.timeToMaxVolumeTimeSet = timeToMaxVolumeTimeSet;
    }

    public boolean isTimeToMaxVolumeTimeSet() {
        return timeToMaxVolumeTimeSet;
    }

    public void setSlideToDismissSet(boolean slideToDismissSet) {
        this.slideToDismissSet = slideToDismissSet;
    }

    public boolean isSlideToDismissSet() {
        return slideToDismissSet;
    }

    public void setNapTimeChange(boolean napTimeChange) {
        this.napTimeChange = napTimeChange;
    }

    public boolean isNapTimeChange() {
        return napTimeChange;
    }

    public void setNapTimeChangeSet(boolean napTimeChangeSet) {
        this.napTimeChangeSet = napTimeChangeSet;
    }

    public boolean isNapTimeChangeSet() {
        return napTimeChangeSet;
    }

    public String getAlarmName() {
        return alarmName;
    }

    /**
     * Marks index 0 of valuesSet, even when the name passed is null.
     */
    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
        valuesSet[0] = true;
    }

    public SoundType getSoundType() {
        return soundType;
    }

    /**
     * The sound type's ordinal is sent as the type extra, so it travels as an int.
     */
    public void setSoundType(SoundType soundType) {
        this.soundType = soundType;
    }

    public String getRingtonePath() {
        return ringtonePath;
    }

    /**
     * Marks index 2 of valuesSet.
     */
    public void setRingtonePath(String ringtonePath) {
        this.ringtonePath = ringtonePath;
        valuesSet[2] = true;
    }

    public int getNapTime() {
        return napTime;
    }

    /**
     * Takes effect only for alarms created after the change, through setAlarm's extras and model.
     */
    public void setNapTime(int napTime) {
        this.napTime = napTime;
    }

    public int getTimeToMaxVolumeTime() {
        return timeToMaxVolumeTime;
    }

    public void setTimeToMaxVolumeTime(int timeToMaxVolumeTime) {
        this.timeToMaxVolumeTime = timeToMaxVolumeTime;
    }

    /**
     * Returns the array itself, so callers see later marks from setAlarmName and setRingtonePath.
     */
    public boolean[] getValuesSet() {
        return valuesSet;
    }

    /**
     * Swaps in the caller's array, which the setters above then write into at indices 0 and 2.
     */
    public void setValuesSet(boolean[] valuesSet) {
        this.valuesSet = valuesSet;
    }

    public boolean[] getWeekdaysSet() {
        return weekdaysSet;
    }

    /**
     * Stored by reference and handed to the new AlarmModel in setAlarm. Index 0 is Monday and
     * index 6 is Sunday.
     */
    public void setWeekdaysSet(boolean[] weekdaysSet) {
        this.weekdaysSet = weekdaysSet;
    }

    public String getTimeString() {
        return timeString;
    }

    /**
     * Only stored in the new model by setAlarm. Scheduling uses hour and minute, not this string.
     */
    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public int getHour() {
        return hour;
    }

    /**
     * 0 to 23, written to Calendar.HOUR_OF_DAY.
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public AlarmModel getAlarmModel() {
        return alarmModel;
    }

    /**
     * Replaces the model used only by the accessors. setAlarm, updateAlarm and removeAlarm work
     * from their own models.
     */
    public void setAlarmModel(AlarmModel alarmModel) {
        this.alarmModel = alarmModel;
    }

    /**
     * Sent as the sound_level extra and stored in the model. No timing decision in this class
     * reads it.
     */
    public void setSoundLevel(int soundLevel) {
        this.soundLevel = soundLevel;
    }

    public int getSoundLevel() {
        return soundLevel;
    }

    public void setVolumeCrescendo(boolean volumeCrescendo) {
        this.volumeCrescendo = volumeCrescendo;
    }

    public boolean isVolumeCrescendo() {
        return volumeCrescendo;
    }

    public void setSlideToDismiss(boolean slideToDismiss) {
        this.slideToDismiss = slideToDismiss;
    }

    public boolean isSlideToDismiss() {
        return slideToDismiss;
    }

    /**
     * Chooses between setAlarm's one-shot path and its weekly path.
     */
    public void setOneShot(boolean oneShot) {
        isOneShot = oneShot;
    }

    public boolean isOneShot() {
        return isOneShot;
    }
}
