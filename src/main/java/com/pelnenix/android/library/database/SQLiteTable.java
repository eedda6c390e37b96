package com.pelnenix.android.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnenix.android.library.utils.Logger;
import com.pelnenix.android.library.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public abstract class SQLiteTable implements ITable {
	public static final String COLUMN_ID = "_id";

	protected static final String INTEGER = "integer";
	protected static final String REAL = "real";
	protected static final String TEXT = "text";

	public static final String FK_CASCADE = "CASCADE";
	public static final String FK_NO_ACTION = "NO ACTION";
	public static final String FK_RESTRICT = "RESTRICT";
	public static final String FK_SET_DEFAULT = "SET DEFAULT";
	public static final String FK_SET_NULL = "SET NULL";

	@Retention(RetentionPolicy.SOURCE)
	public @interface TableColumnType {}

	@Retention(RetentionPolicy.SOURCE)
	public @interface ForeignKeyAction {}

	public SQLiteTable() {
		super();
	}

	protected static String fkUpdateDelete(String col, String refTable, String refCol) {
		return fkUpdateDelete(col, refTable, refCol, FK_CASCADE, FK_CASCADE);
	}

	/**
	 * Creates SQLite foreign key.
	 *
	 * @param col
	 *            The column.
	 * @param refTable
	 *            The reference table.
	 * @param refCol
	 *            The reference column.
	 * @param upd
	 *            The ON UPDATE action.
	 * @param del
	 *            The ON DELETE action.
	 */
	protected static String fkUpdateDelete(String col, String refTable, String refCol, @ForeignKeyAction String upd,
			@ForeignKeyAction String del) {
		return Utils.format(" FOREIGN KEY(%s) REFERENCES %s(%s) ON UPDATE %s ON DELETE %s", col, refTable, refCol, upd, del);
	}

	/**
	 * Creates SQLite index.
	 *
	 * @param table
	 *            The table.
	 * @param col
	 *            The column.
	 */
	protected static String createIndex(String table, String col) {
		// The index name is table and column joined by '_'. For example, table "user" and column
		// "name" give index "user_name".
		String idx = table + "_" + col;
		return Utils.format(" CREATE INDEX IF NOT EXISTS %s ON %s(%s); ", idx, table, col);
	}

	/**
	 * Creates index for a given column if it doesn't yet exist.
	 *
	 * @param db
	 *            The database.
	 * @param col
	 *            The column.
	 */
	protected final void addIndex(SQLiteDatabase db, String col) {
		db.execSQL(createIndex(getTable(), col));
	}

	/**
	 * Creates database table, and inserts static data if available.
	 *
	 * @see ITable#create(SQLiteDatabase)
	 */
	@Override
	public final void create(SQLiteDatabase db) {
		if (!isDropped()) {
			// execSQL runs one statement per call, so the create script is split on ';'. Index
			// statements from createIndex end in "; ", and this split lets them follow the CREATE
			// TABLE. A create statement must not contain ';' inside a literal, because the split
			// does not track quoting.
			final String[] statements = getCreateStatement().split(";");
			for (String statement : statements) {
				// Skips the empty or blank pieces left after the final ';'.
				if (!TextUtils.isEmpty(statement.trim())) {
					db.execSQL(statement);
				}
			}
			// Static data is inserted only after every create statement has run, so it can rely on
			// the table and its indexes existing.
			insertStaticData(db);
		}
	}

	/**
	 * Drop the table.
	 *
	 * @see ITable#drop(SQLiteDatabase)
	 */
	@Override
	public final void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + getTable());
	}

	/**
	 * Upgrades the table by calling upgradeToVersion, unless the table has been dropped.
	 *
	 * @see ITable#upgrade(SQLiteDatabase, int, int)
	 */
	@Override
	public final void upgrade(SQLiteDatabase db, int oldV, int newV) {
		if (!isDropped()) {
			// Only the old version is forwarded; newV does not reach upgradeToVersion.
			upgradeToVersion(db, oldV);
		}
	}

	/**
	 * Deletes all data from database table. Not all tables should support this operation. You have been warned!
	 */
	@Override
	public void delete(SQLiteDatabase db) {
		if (!isDropped()) {
			// A null where clause removes every row but keeps the table.
			db.delete(getTable(), null, null);
		}
	}

	protected final void addColumn(SQLiteDatabase db, String colName, @TableColumnType String type) {
		addColumn(db, colName, type, null);
	}

	/**
	 * Convenience method that simplifies added new column to DB table.
	 */
	protected final void addColumn(SQLiteDatabase db, String colName, @TableColumnType String type, Object defVal) {
		String def = "";
		if (defVal != null) {
			// TEXT defaults are wrapped in single quotes and other types are appended as they are.
			// For example, (TEXT, "x") gives " DEFAULT 'x'" and (INTEGER, 0) gives " DEFAULT 0".
			def = " DEFAULT " + (type.equals(TEXT) ? "'" + defVal + "'" : defVal);
		}
		db.execSQL(Utils.format("ALTER TABLE %s ADD COLUMN %s %s", getTable(), colName, type) + def);
	}

	@Override
	public void insertStaticData(SQLiteDatabase db) {
		// To be overridden in case insertion of static data is needed.
	}

	@Override
	public boolean isDropped() {
		return false;
	}

	/**
	 * Method dumps SQLite table to log.
	 */
	public final void dump() {
		String TAG = "PRINT_TABLE";

		if (isDropped()) {
			Logger.i(TAG, "Table " + getTable() + " has been dropped and is no longer available");
			return;
		}

		List<String> columnNames = new ArrayList<String>();
		List<List<String>> data = new ArrayList<List<String>>();
		List<Integer> length = new ArrayList<Integer>();

		// These queries go through the static Database, not a passed-in db handle.
		Cursor count = Database.rawQuery(Utils.format("select count(*) from %s;", getTable()), null);
		if (count.moveToFirst()) {
			Logger.i(TAG, "_______________________________________________________________________");
			Logger.i(TAG, "Table " + getTable() + " has " + count.getInt(0) + " rows.");
		}
		count.close();

		Cursor columns = Database.rawQuery(Utils.format("PRAGMA table_info(%s);", getTable()), null);
		columns.moveToFirst();
		while (!columns.isAfterLast()) {
			columnNames.add(columns.getString(1));
			columns.moveToNext();
		}
		columns.close();

		Cursor c = Database.query(getTable(), null, null, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Null cells become "null" so that the width calculation below never sees a null
				// string.
				row.add((c.getString(i) == null ? "null" : c.getString(i)));
			}
			data.add(row);
			c.moveToNext();
		}
		c.close();

		// Each width starts at the header length and grows to the longest value. A "select *" row
		// lists columns in table_info order, so index i matches the header.
		for (String colName : columnNames) {
			length.add(colName.length());
		}

		for (List<String> row : data) {
			for (int i = 0; i < row.size(); i++) {
				if (length.get(i) < row.get(i).length()) {
					length.set(i, row.get(i).length());
				}
			}
		}

		StringBuilder colNames = new StringBuilder();
		for (int i = 0; i < columnNames.size(); i++) {
			StringBuilder col = new StringBuilder(columnNames.get(i));
			int j = 0;
			// Padding alternates right then left, so any odd space falls on the right. For
			// example, "id" at width 5 becomes " id  ".
			while (col.length() < length.get(i)) {
				if (j % 2 == 0) {
					col.append(" ");
				} else {
					col.insert(0, " ");
				}
				j++;
			}
			colNames.append(" | ").append(col);
		}
		colNames.append(" |");
		Logger.i(TAG, colNames.toString());

		for (List<String> rowData : data) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < rowData.size(); i++) {
				StringBuilder col = new StringBuilder(rowData.get(i));
				int j = 0;
				while (col.length() < length.get(i)) {
					// The first two pad spaces go on the left and the rest on the right. For
					// example, "7" at width 5 becomes "  7  ".
					if (j < 2) {
						col.insert(0, " ");
					} else {
						col.append(" ");
					}
					j++;
				}
				row.append(" | ").append(col);
			}
			row.append(" |");
			Logger.i(TAG, row.toString());
		}
		Logger.i(TAG, "----------------------------------------------------------------------------------");
	}
}
