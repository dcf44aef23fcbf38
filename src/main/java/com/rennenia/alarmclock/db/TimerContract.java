/*
 * Names the timers table and its columns. DbHelper builds the timers schema and every timer read
 * and write from these strings, and TimerEntry gets _ID from BaseColumns for the autoincrement
 * key.
 */
package com.rennenia.alarmclock.db;

import android.provider.BaseColumns;

public class TimerContract {

    public abstract static class TimerEntry implements BaseColumns {
        public static final String TABLE_NAME = "timers";
        public static final String COLUMN_NAME_ENTRY_ID = "entry_id";
        public static final String COLUMN_NAME_TIMER_ID = "timer_id";
        public static final String COLUMN_NAME_ORIGINAL_TIME = "original_time";
        public static final String COLUMN_NAME_IS_STARTED = "is_started";
        public static final String COLUMN_NAME_IS_SET = "is_set";
        public static final String COLUMN_NAME_IS_RUNNING = "is_running";
    }

}
