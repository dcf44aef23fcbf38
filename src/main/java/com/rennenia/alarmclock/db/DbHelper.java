/*
 * Stores alarms and timers in a local SQLite file through SQLiteOpenHelper. Both tables are
 * created on first open, and both are dropped and recreated on any version change. Models are
 * flattened into ContentValues: booleans become 1/0, alarm days become a string of flags, and the
 * sound type becomes its enum ordinal. Each read reverses that mapping. Every data method is
 * synchronized, opens the database itself and closes it before returning, so callers need no
 * open/close order. Rows are matched for update and delete by the model's own id column rather
 * than the autoincrement _ID.
 */
package com.rennenia.alarmclock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rennenia.alarmclock.enums.SoundType;
import com.rennenia.alarmclock.models.AlarmModel;
import com.rennenia.alarmclock.models.TimerModel;

import java.util.ArrayList;
import java.util.Collections;

public class DbHelper extends SQLiteOpenHelper {


    /**
     * Changing this number makes onUpgrade or onDowngrade run on the next open, and both drop
     * every stored alarm and timer.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "rennenia_alarms.db";
    /**
     * The leading space is needed because these are appended straight after a column name, e.g.
     * "alarm_hour" + " INTEGER".
     */
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * The autoincrement _ID is separate from timer_id, which comes from the model and is what
     * updateTimer and removeTimer match on. The last column has no COMMA_SEP before " )", so a
     * column added at the end needs a comma after the previous last one.
     */
    private static final String SQL_CREATE_ENTRIES_TIMERS =
            "CREATE TABLE " + TimerContract.TimerEntry.TABLE_NAME + " (" +
                    TimerContract.TimerEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    TimerContract.TimerEntry.COLUMN_NAME_ENTRY_ID + TEXT_TYPE + COMMA_SEP +
                    TimerContract.TimerEntry.COLUMN_NAME_TIMER_ID + INTEGER_TYPE + COMMA_SEP +
                    TimerContract.TimerEntry.COLUMN_NAME_ORIGINAL_TIME + INTEGER_TYPE + COMMA_SEP +
                    TimerContract.TimerEntry.COLUMN_NAME_IS_STARTED + INTEGER_TYPE + COMMA_SEP +
                    TimerContract.TimerEntry.COLUMN_NAME_IS_SET + INTEGER_TYPE + COMMA_SEP +
                    TimerContract.TimerEntry.COLUMN_NAME_IS_RUNNING + INTEGER_TYPE +
                    " )";
    /**
     * Booleans are stored as INTEGER 0/1, days as a TEXT flag string, the sound type as an INTEGER
     * ordinal, and the nap fire time as an INTEGER. The column order here need not match the
     * reads, which look columns up by name.
     */
    private static final String SQL_CREATE_ENTRIES_ALARMS =
            "CREATE TABLE " + AlarmContract.AlarmEntry.TABLE_NAME + " (" +
                    AlarmContract.AlarmEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ENTRY_ID + TEXT_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ID + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME + TEXT_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_DAYS + TEXT_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_HOUR + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_MINUTE + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAME + TEXT_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME_TO_MAX_VOLUME_TIME + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_RINGTONE + TEXT_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TYPE + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ACTIVE + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SOUND_LEVEL + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_VOLUME_CRESCENDO + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SLIDE_TO_DISMISS + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME_CHANGE + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_IS_NAP + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ONE_SHOT + INTEGER_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_DATE_STRING + TEXT_TYPE + COMMA_SEP +
                    AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_FIRE_TIME + INTEGER_TYPE +
                    " )";
    /**
     * IF EXISTS lets onUpgrade run even when a table is missing.
     */
    private static final String SQL_DELETE_ENTRIES_TIMERS =
            "DROP TABLE IF EXISTS " + TimerContract.TimerEntry.TABLE_NAME;
    private static final String SQL_DELETE_ENTRIES_ALARMS =
            "DROP TABLE IF EXISTS " + AlarmContract.AlarmEntry.TABLE_NAME;

    /**
     * The null cursor factory selects the default cursors. No file is opened here: the first
     * getWritableDatabase or getReadableDatabase call creates it and triggers onCreate.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so a change here reaches existing
        // installs only through a version bump.
        db.execSQL(SQL_CREATE_ENTRIES_ALARMS);
        db.execSQL(SQL_CREATE_ENTRIES_TIMERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES_ALARMS);
        // Both tables are dropped before onCreate because its CREATE TABLE statements have no IF
        // NOT EXISTS and would fail on a leftover table.
        db.execSQL(SQL_DELETE_ENTRIES_TIMERS);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade, so it also wipes all data.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Inserts one timer row from the model and returns the new _ID, not the timer's own id.
     * SQLiteDatabase.insert returns -1 if the insert fails.
     */
    public synchronized long addTimer(TimerModel timer) {

        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(TimerContract.TimerEntry.COLUMN_NAME_TIMER_ID, timer.getId());
        values.put(TimerContract.TimerEntry.COLUMN_NAME_ORIGINAL_TIME, timer.getOriginalTime());
        // Flags are stored as 1/0 because getTimers decodes a flag as true only when the stored
        // value equals 1.
        values.put(TimerContract.TimerEntry.COLUMN_NAME_IS_STARTED, timer.isStarted() ? 1 : 0);
        values.put(TimerContract.TimerEntry.COLUMN_NAME_IS_SET, timer.isSet() ? 1 : 0);
        values.put(TimerContract.TimerEntry.COLUMN_NAME_IS_RUNNING, timer.isRunning() ? 1 : 0);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(TimerContract.TimerEntry.TABLE_NAME, null, values);

        // Closing the database and then the helper leaves nothing open between calls; the next
        // method reopens through getWritableDatabase.
        db.close();
        close();

        return newRowId;
    }

    /**
     * Inserts one alarm row built from the model and returns its new _ID, or -1 if the insert
     * fails.
     */
    public synchronized long addAlarm(AlarmModel alarm) {
        Log.d("AlarmNew", "addAlarm start");
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Days are stored as a string of '1'/'0' flags
        String days = "";

        // One character per array entry, in index order. For example
        // {false,true,true,true,true,true,false} becomes "0111110", which getAlarms and checkAlarm
        // decode back by the same index.
        for(boolean b : alarm.getDays()) {
            days += b ? "1" : "0";
        }

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ID, alarm.getId());
        // The formatted time string and the separate hour and minute are all stored and read back
        // independently, so the caller has to keep them consistent.
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME, alarm.getTimeString());
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_DAYS, days);
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_HOUR, alarm.getHour());
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_MINUTE, alarm.getMinute());
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAME, alarm.getAlarmName());
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME, alarm.getNapTime());
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME_TO_MAX_VOLUME_TIME, alarm.getTimeToMaxVolumeTime());
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_RINGTONE, alarm.getRingtone());
        // Because the ordinal is stored, reordering SoundType constants or inserting new ones
        // before existing ones changes what old rows decode to.
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TYPE, alarm.getType().ordinal());
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ACTIVE, alarm.isActive() ? 1 : 0);
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SOUND_LEVEL, alarm.getSoundLevel());
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_VOLUME_CRESCENDO, alarm.isVolumeCrescendo() ? 1 : 0);
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SLIDE_TO_DISMISS, alarm.isSlideToDismiss() ? 1 : 0);
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME_CHANGE, alarm.isNapTimeChange() ? 1 : 0);
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_IS_NAP, alarm.isNap() ? 1 : 0);
        // The nap date string and nap fire time are not written, so a new row leaves them empty
        // until updateAlarm runs with isUpdateNap set.
        values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ONE_SHOT, alarm.isOneShot() ? 1 : 0);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(AlarmContract.AlarmEntry.TABLE_NAME, null, values);

        db.close();
        close();
        Log.d("AlarmNew", "addAlarm end");
        return newRowId;
    }

    /**
     * Reads every timer row into models in _ID order. On a read error it returns whatever was
     * built before the failure.
     */
    public synchronized ArrayList<TimerModel> getTimers() {
        ArrayList<TimerModel> timersList = new ArrayList<>();

        // Ascending _ID returns rows in insertion order.
        String query = "SELECT * FROM " + TimerContract.TimerEntry.TABLE_NAME + " ORDER BY " +
                TimerContract.TimerEntry._ID + " ASC;";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        try {
            // looping through all rows and adding to list
            cursor.moveToFirst();
            // moveToFirst followed by a loop bounded by getCount. On an empty table the count is
            // 0, so the list comes back empty.
            for (int i = 0; i < cursor.getCount(); i++) {

                int id = cursor.getInt(cursor.getColumnIndex(TimerContract.TimerEntry.COLUMN_NAME_TIMER_ID));
                long originalTime = cursor.getLong(cursor.getColumnIndex(TimerContract.TimerEntry.COLUMN_NAME_ORIGINAL_TIME));
                boolean isStarted = cursor.getInt(cursor.getColumnIndex(TimerContract.TimerEntry.COLUMN_NAME_IS_STARTED)) == 1? true : false;
                boolean isSet = cursor.getInt(cursor.getColumnIndex(TimerContract.TimerEntry.COLUMN_NAME_IS_SET)) == 1? true : false;
                boolean isRunning = cursor.getInt(cursor.getColumnIndex(TimerContract.TimerEntry.COLUMN_NAME_IS_RUNNING)) == 1? true : false;

                TimerModel timer = new TimerModel(id, originalTime);

                timersList.add(timer);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            // Runs even when reading fails, closing both the cursor and the helper's database.
            close();
        }

        return timersList;
    }

    /**
     * Reads every alarm row, rebuilds each AlarmModel including its nap state, and returns them
     * sorted. It returns null, not a partial list, if any row fails to decode.
     */
    public synchronized ArrayList<AlarmModel> getAlarms() {
        Log.d("AlarmNew", "getAlarms start");
        ArrayList<AlarmModel> alarmsList = new ArrayList<>();

        String query = "SELECT * FROM " + AlarmContract.AlarmEntry.TABLE_NAME + " ORDER BY " +
                AlarmContract.AlarmEntry._ID + " ASC;";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        try {
            // looping through all rows and adding to list
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {

                int id = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ID));
                String timeString = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME));
                String daysString = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_DAYS));
                int hour = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_HOUR));
                int minute = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_MINUTE));
                String alarmName = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAME));
                int napTime = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME));
                int timeToMaxVolumeTime = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME_TO_MAX_VOLUME_TIME));
                String ringtone = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_RINGTONE));
                // Maps the stored ordinal back through values(). A number outside the enum range
                // throws, which the catch below turns into a null result.
                SoundType type = SoundType.values()[cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TYPE))];
                boolean active = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ACTIVE)) == 1 ? true : false;
                int soundLevel = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SOUND_LEVEL));
                boolean volumeCrescendo = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_VOLUME_CRESCENDO)) == 1 ? true : false;
                boolean slideToDismiss = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SLIDE_TO_DISMISS)) == 1 ? true : false;
                boolean napTimeChange = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME_CHANGE)) == 1 ? true : false;
                boolean isNap = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_IS_NAP)) == 1 ? true : false;
                boolean isOneShot = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ONE_SHOT)) == 1 ? true : false;
                String napDateString = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_DATE_STRING));
                long napFireTime = cursor.getLong(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_FIRE_TIME));

                // Always 7 entries. Any character other than '1' means false, and a shorter string
                // leaves the remaining days false by Java's array default. A string longer than 7
                // characters throws and makes the whole call return null. For example, "0111110"
                // sets indices 1 to 5.
                boolean[] days = new boolean[7];

                int counter = 0;
                for(char c : daysString.toCharArray()) {
                    if(c == '1') {
                        days[counter] = true;
                    } else {
                        days[counter] = false;
                    }
                    counter++;
                }

                Log.d("Alarm", "get alarms is nap: "+(isNap ? "yes" : "no")+", fire time: "+napFireTime);
                AlarmModel alarm = new AlarmModel(id, timeString, days, hour, minute, alarmName, napTime, timeToMaxVolumeTime, ringtone, type, active, soundLevel, volumeCrescendo, slideToDismiss, napTimeChange, isNap, isOneShot);
                // The nap date string is applied only when non-empty, so rows never touched by a
                // nap update keep the model's own default.
                if(napDateString != null && !napDateString.isEmpty()) {
                    alarm.setNapDateString(napDateString);
                }
                // A stored 0 is treated as "no nap fire time", and the setter is skipped.
                if(napFireTime != 0) {
                    alarm.setNapFireTime(napFireTime);
                }

                alarmsList.add(alarm);

                cursor.moveToNext();
            }

            Log.d("Alarm", "get alarms size: "+alarmsList.size());

            // Sorting uses AlarmModel's natural ordering, so the result order comes from that
            // comparison and not from the _ID order of the query.
            Collections.sort(alarmsList);

            Log.d("AlarmNew", "getAlarms end");

        } catch (Exception e) {
            // Unlike getTimers, this returns null on failure, so callers must check for null. The
            // finally block still closes the cursor and database.
            e.printStackTrace();
            return null;
        } finally {
            cursor.close();
            close();
            Log.d("AlarmNew", "CLOSING CURSOR");
        }

        return alarmsList;
    }



    /**
     * Looks up one alarm by its alarm_id and decodes it the same way as getAlarms. It returns null
     * when no row matches and uses only the first row if several share the id.
     */
    public synchronized AlarmModel checkAlarm(int id) {
        Log.d("AlarmNew", "checkAlarm start");
        AlarmModel alarm = null;
        SQLiteDatabase db = this.getReadableDatabase();

        // The WHERE clause is built by concatenating the int id. There is no sort order, so the
        // query does not define which row comes first among duplicates.
        Cursor cursor = db.query(
                AlarmContract.AlarmEntry.TABLE_NAME,   // The table to query
                null,      // The array of columns to return (pass null to get all)
                AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ID + "=" + id,            // The columns for the WHERE clause
                null,        // The values for the WHERE clause
                null,            // don't group the rows
                null,             // don't filter by row groups
                null        // The sort order
        );
        // moveToFirst returns false when nothing matches, which leaves alarm as null.
        if (cursor.moveToFirst()) {

            int alarmId = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ID));
            String timeString = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME));
            String daysString = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_DAYS));
            int hour = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_HOUR));
            int minute = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_MINUTE));
            String alarmName = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAME));
            int napTime = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME));
            int timeToMaxVolumeTime = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME_TO_MAX_VOLUME_TIME));
            String ringtone = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_RINGTONE));
            SoundType type = SoundType.values()[cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TYPE))];
            boolean active = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ACTIVE)) == 1 ? true : false;
            int soundLevel = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SOUND_LEVEL));
            boolean volumeCrescendo = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_VOLUME_CRESCENDO)) == 1 ? true : false;
            boolean slideToDismiss = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SLIDE_TO_DISMISS)) == 1 ? true : false;
            boolean napTimeChange = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME_CHANGE)) == 1 ? true : false;
            boolean isNap = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_IS_NAP)) == 1 ? true : false;
            boolean isOneShot = cursor.getInt(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ONE_SHOT)) == 1 ? true : false;
            String napDateString = cursor.getString(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_DATE_STRING));
            long napFireTime = cursor.getLong(cursor.getColumnIndex(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_FIRE_TIME));

            boolean[] days = new boolean[7];

            int counter = 0;
            // Same day decoding as getAlarms; a change to the format must be made in both places
            // and in the two encoders.
            for(char c : daysString.toCharArray()) {
                if(c == '1') {
                    days[counter] = true;
                } else {
                    days[counter] = false;
                }
                counter++;
            }

            Log.d("Alarm", "get alarms is nap: "+(isNap ? "yes" : "no")+", fire time: "+napFireTime);
            alarm = new AlarmModel(alarmId, timeString, days, hour, minute, alarmName, napTime, timeToMaxVolumeTime, ringtone, type, active, soundLevel, volumeCrescendo, slideToDismiss, napTimeChange, isNap, isOneShot);
            if(napDateString != null && !napDateString.isEmpty()) {
                alarm.setNapDateString(napDateString);
            }
            if(napFireTime != 0) {
                alarm.setNapFireTime(napFireTime);
            }
        }

        // There is no try/catch here, so a decoding exception such as a bad ordinal propagates to
        // the caller instead of producing null.
        cursor.close();
        db.close();

        Log.d("AlarmNew", "Check alarm end");
        return alarm;
    }

    /**
     * Rewrites every timer column on rows whose timer_id matches and returns how many rows
     * changed. It returns 0 and inserts nothing when the timer has no row.
     */
    public synchronized int updateTimer(TimerModel timer) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(TimerContract.TimerEntry.COLUMN_NAME_TIMER_ID, timer.getId());
        values.put(TimerContract.TimerEntry.COLUMN_NAME_ORIGINAL_TIME, timer.getOriginalTime());
        values.put(TimerContract.TimerEntry.COLUMN_NAME_IS_STARTED, timer.isStarted() ? 1 : 0);
        values.put(TimerContract.TimerEntry.COLUMN_NAME_IS_SET, timer.isSet() ? 1 : 0);
        values.put(TimerContract.TimerEntry.COLUMN_NAME_IS_RUNNING, timer.isRunning() ? 1 : 0);

        // Which row to update, based on the ID
        String selection = TimerContract.TimerEntry.COLUMN_NAME_TIMER_ID + " LIKE ?";
        String[] selectionArgs = {String.valueOf(timer.getId())};

        int count = db.update(
                TimerContract.TimerEntry.TABLE_NAME,
                values,
                selection,
                selectionArgs);

        db.close();
        close();

        return count;
    }

    /**
     * Updates the alarm row matching the model's id in one of two modes chosen by the model's
     * update flags, and returns the number of rows changed.
     */
    public synchronized int updateAlarm(AlarmModel alarm) {
        Log.d("AlarmNew", "updateAlarm start");
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The full mode runs when neither flag is set. It rewrites every column written by
        // addAlarm and leaves the nap date string and nap fire time as stored.
        if(!alarm.isUpdateNap() && !alarm.isUpdateActive()) {
            String days = "";

            for(boolean b : alarm.getDays()) {
                days += b ? "1" : "0";
            }

            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ID, alarm.getId());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME, alarm.getTimeString());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_DAYS, days);
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_HOUR, alarm.getHour());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_MINUTE, alarm.getMinute());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAME, alarm.getAlarmName());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME, alarm.getNapTime());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TIME_TO_MAX_VOLUME_TIME, alarm.getTimeToMaxVolumeTime());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_RINGTONE, alarm.getRingtone());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_TYPE, alarm.getType().ordinal());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ACTIVE, alarm.isActive() ? 1 : 0);
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SOUND_LEVEL, alarm.getSoundLevel());
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_VOLUME_CRESCENDO, alarm.isVolumeCrescendo() ? 1 : 0);
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_SLIDE_TO_DISMISS, alarm.isSlideToDismiss() ? 1 : 0);
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_TIME_CHANGE, alarm.isNapTimeChange() ? 1 : 0);
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_IS_NAP, alarm.isNap() ? 1 : 0);
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ONE_SHOT, alarm.isOneShot() ? 1 : 0);

        } else {
            // In partial mode only the selected groups are written and all other columns keep
            // their stored values. For example, with only isUpdateActive set and the alarm
            // inactive, just alarm_active is set to 0, plus alarm_id rewritten to its same value.
            values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ID, alarm.getId());

            // This is the only place the nap date string and nap fire time are written. Both flags
            // may be set together, so one update can change the nap fields and the active flag.
            if(alarm.isUpdateNap()) {
                Log.d("Alarm", "Updating nap");
                values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_IS_NAP, alarm.isNap() ? 1 : 0);
                values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_DATE_STRING, alarm.getNapDateString());
                values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_NAP_FIRE_TIME, alarm.getNapFireTime());
            }

            if(alarm.isUpdateActive()) {
                Log.d("Alarm", "Updating active: "+(alarm.isActive() ? 1 : 0));
                values.put(AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ACTIVE, alarm.isActive() ? 1 : 0);
            }
        }

        // Which row to update, based on the ID
        String selection = AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ID + " LIKE ?";
        String[] selectionArgs = {String.valueOf(alarm.getId())};

        int count = db.update(
                AlarmContract.AlarmEntry.TABLE_NAME,
                values,
                selection,
                selectionArgs);

        db.close();
        close();

        Log.d("AlarmNew", "updateAlarm end");

        return count;
    }

    /**
     * Deletes every timer row whose timer_id matches and returns the count, which is 0 when none
     * match.
     */
    public synchronized int removeTimer(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Define 'where' part of query.
        String selection = TimerContract.TimerEntry.COLUMN_NAME_TIMER_ID + " LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(id)};
        // Issue SQL statement.
        int count = db.delete(TimerContract.TimerEntry.TABLE_NAME, selection, selectionArgs);

        db.close();
        close();

        return count;
    }

    /**
     * Deletes every alarm row whose alarm_id matches. The count can exceed 1 if several rows share
     * the id, and is 0 when none match.
     */
    public synchronized int removeAlarm(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Define 'where' part of query.
        String selection = AlarmContract.AlarmEntry.COLUMN_NAME_ALARM_ID + " LIKE ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(id)};
        // Issue SQL statement.
        int count = db.delete(AlarmContract.AlarmEntry.TABLE_NAME, selection, selectionArgs);

        db.close();
        close();

        return count;
    }
}
