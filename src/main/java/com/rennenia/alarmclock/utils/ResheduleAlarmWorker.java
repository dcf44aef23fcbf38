package com.rennenia.alarmclock.utils;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import alarm.AlarmNotifier;

/**
 * WorkManager job that rebuilds the scheduled alarms from the application context.
 */
public class ResheduleAlarmWorker extends Worker {
    public ResheduleAlarmWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
       AlarmNotifier alarmNotifier = new AlarmNotifier(getApplicationContext());
       // The reschedule flag is set before reschedule() so the notifier runs in rescheduling mode.
       alarmNotifier.setReschedule(true);
       alarmNotifier.reschedule();
        // The output data carries a single "work_result" string.
        return ListenableWorker.Result.d(new Data.Builder()
                .putString("work_result", "Jobs Finished")
                .build());
    }
}
