/*
 * SQLiteOpenHelper that creates and upgrades the schema from the table list in a DatabaseInfo, and
 * turns on foreign keys for writable connections. SQLiteOpenHelper calls onCreate or onUpgrade
 * before onOpen. Each of the three callbacks clears the DatabaseInfo, so after the first open a
 * later onCreate or onUpgrade would find it null.
 */
package com.pelnenix.android.library.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import com.pelnenix.android.library.utils.Logger;

import timber.log.Timber;

public class SQLiteHelper extends SQLiteOpenHelper {

    private DatabaseInfo mDatabaseInfo;

    /**
     * A version above the one stored in the file makes SQLiteOpenHelper call onUpgrade on the next
     * open.
     */
    public SQLiteHelper(Context context, DatabaseInfo dbInfo, SQLiteDatabase.CursorFactory cursorFactory) {
        super(context, dbInfo.name, cursorFactory, dbInfo.version);
        mDatabaseInfo = dbInfo;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This transaction nests inside the one SQLiteOpenHelper opens around onCreate. If any
        // table's create throws, endTransaction rolls it back and the outer transaction fails too.
        db.beginTransaction();
        try {
            for (ITable table : mDatabaseInfo.tables) {
                table.create(db);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // object is used just once, so cleanup
        mDatabaseInfo = null;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // foreign_keys is a per-connection setting, so it has to be set on every open. It is
        // skipped for read-only connections.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }

        // object is used just once, so cleanup
        mDatabaseInfo = null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.w(SQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Each table gets the whole old-to-new range and is left to step through its own versions.
        for (ITable table : mDatabaseInfo.tables) {
            table.upgrade(db, oldVersion, newVersion);
        }

        // object is used just once, so cleanup
        mDatabaseInfo = null;
    }

    /**
     * Logs the SQL of each query at verbose level through Timber, then returns a standard
     * SQLiteCursor. Pass it as the cursorFactory to trace queries.
     */
    public static class LoggingCursorFactory implements SQLiteDatabase.CursorFactory  {
        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
            Timber.v(query.toString());
            return new SQLiteCursor(masterQuery, editTable, query);
        }
    }
}
