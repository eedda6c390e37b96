package com.pelnenix.android.library.database;

import java.util.List;

/**
 * Name, version and tables of a database that SQLiteHelper opens.
 */
public class DatabaseInfo {

    public String name;

    public int version;

    public List<ITable> tables;
}
