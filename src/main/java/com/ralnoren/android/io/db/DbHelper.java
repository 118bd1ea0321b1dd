/*
 * Opens the app's SQLite database through SQLiteOpenHelper. On first use it creates the
 * notification table, and when the stored schema version is older than DATABASE_VERSION it adds
 * the newer columns. The table SQL comes from NotificationDao.
 */
package com.ralnoren.android.io.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnoren.android.io.db.tables.NotificationDao;
import com.ralnoren.android.util.Logger;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tv24_SE";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each
     * raise needs a matching step there.
     */
    private static final int DATABASE_VERSION = 3;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NotificationDao.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs only when the old version predates it, so an upgrade from 1 to 3 applies
        // both ALTER statements in order, while 2 to 3 applies only the second.
        if (oldVersion < 2 && newVersion >= 2) {
            db.execSQL(NotificationDao.UPDATE_VERSION_2);
        }
        if (oldVersion < 3 && newVersion >= 3) {
            db.execSQL(NotificationDao.UPDATE_VERSION_3);
        }
        Logger.v(String.format("Upgrading database from version %s to %s", oldVersion, newVersion));
    }
}
