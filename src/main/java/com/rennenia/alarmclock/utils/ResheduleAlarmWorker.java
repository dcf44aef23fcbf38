/*
 * Background job that re-registers the app's alarms by handing the application context to an
 * AlarmHelper and asking it to reset them.
 */
package com.rennenia.alarmclock.utils;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import com.rennenia.alarmclock.helpers.AlarmHelper;

public class ResheduleAlarmWorker extends Worker {
    public ResheduleAlarmWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
       AlarmHelper alarmHelper = new AlarmHelper(getApplicationContext());
       alarmHelper.resetAlarms();
        // Reports success once resetAlarms returns, attaching a fixed message under the
        // "work_result" key of the output data.
        return ListenableWorker.Result.success(new Data.Builder()
                .putString("work_result", "Jobs Finished")
                .build());
    }
}
