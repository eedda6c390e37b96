/*
 * Abstract base for data access objects. It pairs an object-to-ContentValues mapper and a query
 * builder with the table named by getTable, and loads, saves and deletes rows through the Database
 * helper. Single loads go through loadList with a built Query. A save first tries an update by ID
 * and inserts only when no row matched. Static helpers build SQL fragments and selection arguments
 * (ID IN lists, date filters, AND/OR joins) and read single scalar values. The mapper and builder
 * come from newDataMapper and newQueryBuilder and are cached.
 */
package com.pelnenix.android.library.database;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.pelnenix.android.library.utils.Logger;
import com.pelnenix.android.library.utils.Utils;

import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public abstract class DAO<T, Q extends Query, QB extends Query.QueryBuilder, M extends DataMapper<T>> implements IDAO<T, Q, QB, M> {

    private static final String TAG = DAO.class.getSimpleName();

    private M dataMapper;
    /**
     * Public and mutable. If it is set to null, the next getQueryBuilder call creates a new one.
     */
    public QB queryBuilder;

    /**
     * The getters call the subclass factories while this superclass constructor runs. At that
     * point the subclass's own field initialisers have not run yet, so the factories must not
     * depend on those fields.
     */
    public DAO() {
        dataMapper = getDataMapper();
        queryBuilder = getQueryBuilder();
    }

    public String getIDColumn() {
        return "_id";
    }

    /**
     * Selection ID column is the column that should be used in selection queries for ID-related queries.
     */
    public String getSelectionIDColumn() {
        // delete, save, whereId and whereIdIn all select by this column rather than by getIDColumn
        // directly.
        return getIDColumn();
    }

    @Override
    public T loadById(long id) {
        // byId sets the id on the cached builder, so that id and any state or limit set before
        // stay on it for later builds from the same builder.
        return load((Q) getQueryBuilder().byId(id).build());
    }

    @Override
    public T load(Q q) {
        List<T> objects = loadList(q);
        // Gives only the first row of the list, and null when nothing was loaded.
        return !Utils.isEmpty(objects) ? objects.get(0) : null;
    }

    /**
     * Wraps a blocking Callable in a cold Observable. On each subscription it runs the call on the
     * RxJava io scheduler and emits one value then completes, or passes any thrown Exception to
     * onError.
     */
    public static <T> Observable<T> rxLoad(final Callable<T> func) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    subscriber.onNext(func.call());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    public void delete(long id) {
        String where = Utils.format("%s=?", getSelectionIDColumn());
        String[] whereArgs = {String.valueOf(id)};
        Database.delete(getTable(), where, whereArgs);
    }

    public long save(T object, long id) {
        return save(getDataMapper().toMap(object), id);
    }

    public long save(ContentValues values, long id) {
        String selection = Utils.format("%s=?", getSelectionIDColumn());
        String[] selectionArgs = {String.valueOf(id)};
        return save(values, id, selection, selectionArgs);
    }

    public long save(ContentValues values, long id, String selection, String[] selectionArgs) {
        // When no row was updated, the values are inserted and the result of Database.insert is
        // returned in place of id. On a successful update, the given id comes back.
        if (Database.update(getTable(), values, selection, selectionArgs) == 0) {
            return Database.insert(getTable(), values);
        }
        return id;
    }

    public String whereId(long id) {
        // Gives a " table.column=? " fragment. The id is not placed in the text; it must be bound
        // as an argument, for example through whereIdArgs.
        return Utils.format(" %s.%s=? ", getTable(), getSelectionIDColumn(), id);
    }

    public String whereId(Query query) {
        return whereId(query.byId());
    }

    public String whereIdIn(List<Long> ids) {
        return whereIdIn(ids, getSelectionIDColumn());
    }

    public String whereIdIn(List<Long> ids, String idColumn) {
        // For three ids on a table t this gives " t._id IN(?, ?, ?) ". An empty list makes
        // makePlaceholders throw.
        return Utils.format(" %s.%s IN(%s) ", getTable(), idColumn, makePlaceholders(ids.size()));
    }

    public String whereIdIn(Query query) {
        return whereIdIn(query.byIds());
    }

    public static String[] whereIdArgs(Query query, String[] where) {
        return whereIdArgs(query.byId(), where);
    }

    public static String[] whereIdArgs(long id, String[] where) {
        // appendSelectionArgs puts the id after any existing args. The args must be in the same
        // order as the ? marks in the selection.
        return DatabaseUtils.appendSelectionArgs(where, new String[]{String.valueOf(id)});
    }

    public static String[] whereIdsArgs(List<Long> ids, String[] where) {
        return DatabaseUtils.appendSelectionArgs(where, idsToWhereArgs(ids));
    }

    public static String[] whereIdsArgs(Query query, String[] where) {
        return whereIdsArgs(query.byIds(), where);
    }

    public static String[] idsToWhereArgs(List<Long> ids) {
        String[] whereArgs = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            whereArgs[i] = String.valueOf(ids.get(i));
        }
        return whereArgs;
    }

    /**
     * Helper method for easier IN query creation.
     *
     * @param len number of question marks
     * @return IN query placeholders in format "?, ?, ?"
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new IllegalArgumentException("No placeholders for selection arguments");
        } else {
            // For len 3 this builds "?" and then two ", ?" pieces, giving "?, ?, ?".
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(", ?");
            }
            return sb.toString();
        }
    }

    public static String columnsToString(String[] columns, String table) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (String column : columns) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(",");
            }
            // Each column gets the table prefix, and the columns are joined by commas without
            // spaces: {"a","b"} on t gives "t.a,t.b". An empty array gives "".
            sb.append(table).append(".").append(column);
        }
        return sb.toString();
    }

    public String columnsToString(String[] columns) {
        return columnsToString(columns, getTable());
    }

    public static SQLiteStatement getSingleValue(String table, String valueColumn, String selection) {
        // A null selection leaves out the WHERE clause. The selection text goes into the SQL as
        // is, because no arguments are bound.
        String sql = Utils.format("select %s from %s %s;",
                                  valueColumn,
                                  table,
                                  (selection == null) ? "" : " where " + selection);
        return Database.compileStatement(sql);
    }

    public static String getSingleString(String table, String valueColumn, String selection) {
        String value = null;
        SQLiteStatement sqLiteStatement = getSingleValue(table, valueColumn, selection);

        try {
            // SQLiteDoneException means the query returned no row. In that case null is returned
            // and a warning is logged.
            value = sqLiteStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            Logger.w(TAG, "Could not load single string " + "[" + "SELECT " + valueColumn + " FROM " + table + " WHERE " + selection + "]");
        }

        sqLiteStatement.close();
        return value;
    }

    public static long getSingleLong(String table, String valueColumn, String selection) {
        long value = 0L;

        SQLiteStatement sqLiteStatement = getSingleValue(table, valueColumn, selection);

        try {
            // No row gives 0, which cannot be told apart from a stored zero.
            value = sqLiteStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            Logger.w(TAG, "Could not load single long " + "[" + "SELECT " + valueColumn + " FROM " + table + " WHERE " + selection + "]");
        }

        sqLiteStatement.close();
        return value;
    }

    public static String orderWeekday(String column) {
        // strftime('%w') gives 0 for Sunday up to 6 for Saturday. Adding 6 modulo 7 turns that
        // into Monday 0 up to Sunday 6, so sorting by this puts Monday first. The %% escapes keep
        // the percent signs through the format call.
        return Utils.format("((6 + strftime('%%w', %s)) %% 7)", column);
    }

    public static String dateWhere(String dateColumn, DateTime date) {
        return dateWhere(dateColumn, (date == null) ? null : date.toString("yyyy-MM-dd"));
    }

    public static String dateWhere(String dateColumn, String date) {
        if (dateColumn != null && date != null) {
            // The date goes into the SQL as a quoted literal. Only the date part of the column is
            // compared.
            return "date(" + dateColumn + ") = date('" + date + "')";
        }
        // invalid query, give back sql that shows all ..
        return "1=1";
    }

    public static String dateWhere(String dateColumn, DateTime date, int days) {
        return dateWhere(dateColumn, (date == null) ? null : date.toString("yyyy-MM-dd"), days);
    }

    public static String dateWhere(String dateColumn, String date, int days) {
        if (dateColumn != null && date != null) {
            // BETWEEN includes both ends, so days 7 covers date to date plus 7, which is eight
            // calendar days. Days 1 is treated as the single day, while days 0 also matches only
            // that day.
            if (days == 1) {
                return dateWhere(dateColumn, date);
            } else {
                return "date(" + dateColumn + ") BETWEEN date('" + date + "') AND date('" + date + "', '+" +  days + " days')";
            }
        }
        // invalid query, give back sql that shows all ..
        return "1=1";
    }

    /**
     * Plain holder for an optional table with a selection and its arguments.
     */
    public static class SelectionHelper {
        public String table;
        public String selection;
        public String[] selectionArgs;

        public SelectionHelper(String selection, String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }

        public SelectionHelper(String table, String selection, String[] selectionArgs) {
            this.table = table;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }
    }

    public M getDataMapper() {
        if (dataMapper == null) {
            dataMapper = newDataMapper();
        }
        return dataMapper;
    }

    public QB getQueryBuilder() {
        if (queryBuilder == null) {
            queryBuilder = newQueryBuilder();
        }
        return queryBuilder;
    }

    /**
     * If either part is empty, the other one is returned unchanged, possibly null or empty.
     * Otherwise the result is "(where1) OR (where2)".
     */
    public static String concatenateWhereOr(String where1, String where2) {
        if (!TextUtils.isEmpty(where1)) {
            if (TextUtils.isEmpty(where2)) {
                where2 = where1;
            } else {
                where2 = "(" + where1 + ") OR (" + where2 + ")";
            }
        }
        return where2;
    }

    public static String concatenateWhereAnd(String where1, String where2) {
        // concatenateWhere wraps each non-empty part in parentheses and joins them with AND.
        return DatabaseUtils.concatenateWhere(where1, where2);
    }
}
