/*
 * Stores, lists and deletes program reminders in the notification table. A caller constructs it
 * and calls open to get a writable database from DbHelper, then uses the other methods; close
 * releases the helper. The save, clear, delete and list methods log a warning and return false or
 * null while the database is not open. The schema strings are shared with DbHelper, which runs
 * CREATE_TABLE on a new database and the ALTER statements when upgrading. A broadcast is
 * identified by its program id together with its start time in milliseconds.
 */
package com.ralnoren.android.io.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.ralnoren.android.io.db.DbHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

public class NotificationDao {

    /**
     * Already includes program_end_time and program_id, so a fresh database needs none of the
     * upgrade statements; a new column has to be added both here and as an upgrade step.
     */
    public static final String CREATE_TABLE = "CREATE TABLE notification ("
            + "_id INTEGER PRIMARY KEY, "
            + "broadcast_id INTEGER, "
            + "channel_id INTEGER, "
            + "channel_icon_id INTEGER, "
            + "channel_name TEXT, "
            + "program_title TEXT,"
            + "program_time INTEGER, "
            + "type INTEGER, "
            + "alert_time INTEGER, "
            + "program_end_time INTEGER, "
            + "program_id TEXT)";

    /**
     * Run by DbHelper.onUpgrade only for databases created before version 2; UPDATE_VERSION_3
     * likewise covers databases created before version 3.
     */
    public static final String UPDATE_VERSION_2 = "ALTER TABLE notification " +
            "ADD COLUMN program_end_time INTEGER";

    public static final String UPDATE_VERSION_3 = "ALTER TABLE notification " +
            "ADD COLUMN program_id TEXT";

    /**
     * Null until open is called; the save, clear, delete and list methods check it and its open
     * state before any use.
     */
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    /**
     * This order fixes the cursor indexes read in getAllNotifications: 0 is _id, 1 is program_id,
     * and so on up to 9, which is program_end_time.
     */
    private String[] allColumns = {"_id", "program_id", "channel_id", "channel_icon_id", "channel_name", "program_title",
            "program_time", "type", "alert_time", "program_end_time", "broadcast_id"};

    public NotificationDao(Context context) {
        dbHelper = new DbHelper(context);
    }

    public void open() throws SQLException {
        // getWritableDatabase creates or upgrades the database through DbHelper on its first call
        // and throws if the file cannot be opened.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // After this the open checks in this class fail until open is called again.
        dbHelper.close();
    }

    public boolean saveNotification(NotificationItem notificationItem) {

        // Check if database is open
        if (database == null || !database.isOpen()) {
            Logger.w("You need to open database before saving notifications.");
            return false;
        }

        // Check if the incoming notification is null. If it is, return immediately.
        if (notificationItem == null) {
            Logger.w("You cannot save a null notification in database.");
            return false;
        }

        // Save notification into the database
        ContentValues values = new ContentValues();
        // The alert id becomes the primary key, so saving a second item with the same alertId
        // makes insert fail and the method return false.
        values.put("_id", notificationItem.alertId);
        values.put("program_id", notificationItem.programId);
        values.put("channel_id", notificationItem.channelId);
        values.put("channel_icon_id", notificationItem.channelIconId);
        values.put("channel_name", notificationItem.channel);
        values.put("program_title", notificationItem.title);
        values.put("program_time", notificationItem.timeOfProgramStart);
        values.put("type", notificationItem.type);
        values.put("alert_time", notificationItem.timeOfAlert);
        values.put("program_end_time", notificationItem.timeOfProgramEnd);
        long insertId = database.insert("notification", null, values);

        // insert returns -1 on failure, a duplicate _id included, and the new row id otherwise.
        return insertId >= 0;
    }

    public boolean clearPastProgrammes() {

        // Check if database is open
        if (database == null || !database.isOpen()) {
            Logger.w("You need to open database before clearing past notifications.");
            return false;
        }

        // Removes rows whose program_time is earlier than now minus twice TimeHelper.HOUR_IN_MS.
        // program_time is in milliseconds, the same unit as System.currentTimeMillis.
        String clearCondition = "program_time < " + (System.currentTimeMillis() - 2 * TimeHelper.HOUR_IN_MS);
        Logger.v("Deleting notifications. Clear condition = " + clearCondition);
        int clearedRows = database.delete("notification", clearCondition, null);
        // Returns false both when no row was old enough and when the database was closed, so a
        // caller cannot tell these cases apart.
        return clearedRows > 0;
    }

    public boolean deleteNotification(String programId, long programTimeStart) {

        // Check if database is open
        if (database == null || !database.isOpen()) {
            Logger.w("You need to open database before deleting notifications.");
            return false;
        }

        // The program id is bound as an argument while the long start time is concatenated.
        // String.valueOf turns a null id into the text "null", which matches no stored id unless
        // one was saved as that text.
        String clearCondition = "program_id = ? AND program_time = " + programTimeStart;
        Logger.v("Deleting notifications. Clear condition = " + clearCondition);
        int clearedRows = database.delete("notification", clearCondition, new String[]{String.valueOf(programId)});
        // Deletes every row that matches the pair, so copies of one broadcast stored under
        // different alert ids all go.
        return clearedRows > 0;
    }

    /**
     * Returns null when the database is closed. If the query or a row read throws, it returns an
     * empty or partial list, because the exception is only reported to Crashlytics.
     */
    public ArrayList<NotificationItem> getAllNotifications() {

        // Check if database is open
        if (database == null || !database.isOpen()) {
            Logger.w("You need to open database before clearing past notifications.");
            return null;
        }

        // The cursor gets set in the try statement.
        Cursor cursor = null;

        // This is the array that we will return from this method.
        ArrayList<NotificationItem> notifications = new ArrayList<>();

        // Reads all stored notifications, ordered by program start time.
        try {
            // Sorted by program_time ascending, so the earliest program comes first.
            cursor = database.query("notification", allColumns, null, null, null, null, "program_time");
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                NotificationItem notificationItem = new NotificationItem();
                // Indexes follow allColumns, not the column order of CREATE_TABLE.
                notificationItem.alertId = cursor.getInt(0);
                notificationItem.programId = cursor.getString(1);
                notificationItem.channelId = cursor.getInt(2);
                notificationItem.channelIconId = cursor.getInt(3);
                notificationItem.channel = cursor.getString(4);
                notificationItem.title = cursor.getString(5);
                notificationItem.timeOfProgramStart = cursor.getLong(6);
                notificationItem.type = cursor.getInt(7);
                notificationItem.timeOfAlert = cursor.getLong(8);
                notificationItem.timeOfProgramEnd = cursor.getLong(9);
                notifications.add(notificationItem);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }

    /**
     * Counts the rows stored for the program id and start time. There is no open check here: any
     * exception, including one from a database that was never opened, is reported to Crashlytics
     * and gives false.
     */
    public boolean broadcastHasAlert(String programId, long timeOfProgramStart) {

        // Count of notifications for this broadcast
        int numberOfResults = 0;

        // The cursor gets set in the try statement.
        Cursor cursor = null;

        // Counts the notifications stored for this broadcast.
        try {

            // Find notification for this broadcast, but report and ignore the error if the query fails.
            cursor = database.rawQuery("SELECT COUNT(*) FROM notification WHERE program_id = ? " +
                    "AND program_time = " + timeOfProgramStart, new String[]{String.valueOf(programId)});
            // COUNT(*) always returns exactly one row, so moveToFirst lands on it even when no
            // reminder matches.
            cursor.moveToFirst();

            // Index 0 is the COUNT(*) column of the query above.
            numberOfResults = cursor.getInt(0);

        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Return whether we got anything.
        return numberOfResults > 0;
    }
}
