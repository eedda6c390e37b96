package com.pelnenix.android.library.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLiteHelper calls create on every table when the database is first made, and upgrade on every
 * table when the version rises.
 */
public interface ITable {
    String getTable();

    String getCreateStatement();

    void create(SQLiteDatabase db);

    void drop(SQLiteDatabase db);

    boolean isDropped();

    /**
     * Complete table upgrade from old version to new one.
     */
    void upgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Incremental upgrade to a single version
     */
    void upgradeToVersion(SQLiteDatabase db, int version);

    void insertStaticData(SQLiteDatabase db);

    void delete(SQLiteDatabase db);
}
