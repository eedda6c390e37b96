/*
 * Serves as the base for entity DAOs that read through a cursor-based data mapper. Subclasses
 * supply the table name, a query builder and `loadList`, and every single-entity load is built on
 * `loadList` by taking its first result. Writes go through `save`, which tries an UPDATE and falls
 * back to an INSERT. Static helpers build WHERE fragments with `?` placeholders, and matching
 * argument arrays whose order must follow the placeholders. The Rx variants wrap `loadList` in an
 * `Observable` that runs on the io scheduler.
 */
package com.pelnenix.android.library.database2;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.pelnenix.android.library.database.Query;
import com.pelnenix.android.library.utils.Logger;
import com.pelnenix.android.library.utils.Utils;

import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Entity database DAO with SQL cursors.
 *
 */
public abstract class CursorDAO<T, Q extends Query, QB extends Query.QueryBuilder, DM extends CursorDataMapper<T>> implements IDAO<T> {
    private static final String TAG = CursorDAO.class.getSimpleName();

    /**
     * Both fields are package-private and assigned only by the constructor.
     */
    DM mDataMapper;
    Database mDatabase;

    public CursorDAO(Database database, DM dataMapper) {
        mDatabase = database;
        mDataMapper = dataMapper;
    }

    protected abstract String getTable();

    public abstract List<T> loadList(Q query);

    @Override
    public T loadById(long id) {
        // Builds a by-id query through the subclass builder and casts it unchecked to `Q`, then
        // returns the first loaded entity or null.
        return load((Q) getQueryBuilder().byId(id).build());
    }

    public T load(Q query) {
        List<T> objects = loadList(query);
        // Returns null whenever `Utils.isEmpty` reports the list empty, so callers cannot tell "no
        // row" from a null list.
        return !Utils.isEmpty(objects) ? objects.get(0) : null;
    }

    public void beginTransaction() {
        mDatabase.begin();
    }

    public void endTransaction() {
        mDatabase.end(true);
    }

    public void success() {
        mDatabase.success();
    }

    /**
     * Calls `success()` before `endTransaction()`; calling `endTransaction()` on its own skips the
     * success call.
     */
    public void completeTransaction() {
        success();
        endTransaction();
    }

    public String getIDColumn() {
        return "_id";
    }

    /**
     * Override point for when the column used in selections differs from `getIDColumn`. `delete`,
     * `save` and the `whereId`/`whereIdIn` helpers all use this value.
     */
    public String getSelectionIDColumn() {
        return getIDColumn();
    }

    public void delete(long id) {
        String where = Utils.format("%s=?", getSelectionIDColumn());
        String[] whereArgs = {String.valueOf(id)};
        mDatabase.delete(getTable(), where, whereArgs);
    }

    public long save(T model, long oldID) {
        // The mapper's output is cast to `ContentValues`, so a mapper returning any other type
        // fails here with `ClassCastException`.
        return save((ContentValues) getDataMapper().map(model), oldID);
    }

    public long save(ContentValues values, long oldID) {
        String selection = Utils.format("%s=?", getSelectionIDColumn());
        String[] selectionArgs = {String.valueOf(oldID)};
        return save(values, oldID, selection, selectionArgs);
    }

    public long save(ContentValues values, long oldID, String selection,
            String[] selectionArgs) {
        // Acts as an upsert. If the UPDATE matched rows, `oldID` is returned unchanged (oldID 5
        // with an existing row returns 5). If no row matched, the INSERT result from
        // `Database.insert` is returned instead.
        final int updated = mDatabase.update(getTable(), values, selection, selectionArgs);
        if (updated == 0) {
            return mDatabase.insert(getTable(), values);
        }
        return oldID;
    }

    /**
     * Generates where clause for the table in the form "table.id=?", with the ID to be passed
     * as a selection argument.
     *
     */
    public String whereId(long id) {
        // Produces " table.column=? ", whose placeholder must be filled by `whereIdArgs` in the
        // matching position.
        return Utils.format(" %s.%s=? ", getTable(), getSelectionIDColumn(), id);
    }

    public String whereId(Query query) {
        return whereId(query.byId());

    }

    public String whereIdIn(List<Long> ids) {
        return whereIdIn(ids, getSelectionIDColumn());
    }

    public String whereIdIn(List<Long> ids, String idColumn) {
        // For three ids on table "items" this gives " items._id IN(?, ?, ?) ". Arguments must come
        // from `whereIdsArgs` in the same list order. An empty list throws
        // `IllegalArgumentException` from `makePlaceholders`.
        return Utils.format(" %s.%s IN(%s) ", getTable(), idColumn, makePlaceholders(ids.size()));
    }

    public String whereIdIn(Query query) {
        return whereIdIn(query.byIds());
    }

    public static String[] whereIdArgs(Query query, String[] whereArgs) {
        return whereIdArgs(query.byId(), whereArgs);
    }

    public static String[] whereIdArgs(long id, String[] whereArgs) {
        // Appends the id after any existing arguments, so the id clause must be the last
        // placeholder in the combined WHERE string.
        return DatabaseUtils.appendSelectionArgs(whereArgs, new String[]{String.valueOf(id)});
    }

    public static String[] whereIdsArgs(List<Long> ids, String[] whereArgs) {
        return DatabaseUtils.appendSelectionArgs(whereArgs, idsToWhereArgs(ids));
    }

    public static String[] whereIdsArgs(Query query, String[] whereArgs) {
        return whereIdsArgs(query.byIds(), whereArgs);
    }

    /**
     * Converts ids one string per element, preserving list order to match the placeholders from
     * `makePlaceholders`.
     */
    public static String[] idsToWhereArgs(List<Long> ids) {
        final String[] whereArgs;
        whereArgs = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            whereArgs[i] = String.valueOf(ids.get(i));
        }
        return whereArgs;
    }

    /**
     * Makes the "?, ?, ?" placeholder list for the "WHERE column IN (list_of_values)" part of the query.
     *
     * @param len number of values in the IN clause
     */
    public static String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new IllegalArgumentException("No placeholders for selection arguments");
        } else {
            // The capacity `len*2-1` is only a starting size; the real length is `3*len-2` and the
            // builder grows as needed. For example, len 3 yields "?, ?, ?" (7 chars).
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(", ?");
            }
            return sb.toString();
        }
    }

    /**
     * Transforms an array of String columns, e.g. {SlotEntry._ID, PlayerEntry.COL_NAME} to a String
     * of columns prefixed with the given table, e.g. "table._ID,table.name"
     */
    public static String columnsToString(String[] columns, String table) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (String column : columns){
            // Skips the comma before the first column, so the output has separators only between
            // entries.
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(",");
            }
            sb.append(table).append(".").append(column);
        }
        return sb.toString();
    }

    public String columnsToString(String[] columns) {
        return columnsToString(columns, getTable());
    }

    public int loadCount() {
        // `count(*)` is read as a long and narrowed to int.
        return (int) getSingleLong(getTable(), "count(*)", null);
    }

    public SQLiteStatement getSingleValue(String table, String column, String where) {
        // A null `where` leaves the clause out entirely; otherwise " where " is prepended to the
        // given text.
        String sql = Utils.format("select %s from %s %s;", column, table, where == null ? "" : " where " + where);
        return mDatabase.compileStatement(sql);
    }

    public String getSingleString(String table, String column, String where) {
        String value = null;
        SQLiteStatement sqLiteStatement = getSingleValue(table, column, where);
        try {
            value = sqLiteStatement.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            Logger.w(TAG, "Could not load single string [SELECT " + column + " FROM " + table + " WHERE " + where + "]");
        }
        sqLiteStatement.close();
        return value;
    }

    public long getSingleLong(String table, String column, String where) {
        long value = 0;
        SQLiteStatement sqLiteStatement = getSingleValue(table, column, where);
        try {
            value = sqLiteStatement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            Logger.w(TAG, "Could not load single long [SELECT " + column + " FROM " + table + " WHERE " + where + "]");
        }
        sqLiteStatement.close();
        return value;
    }

    public static String dateWhere(String column, DateTime dateTime) {
        // Formats the date as yyyy-MM-dd for SQLite `date()`. A null `dateTime` falls through to
        // the always-true "1=1".
        return dateWhere(column, dateTime == null ? null : dateTime.toString("yyyy-MM-dd"));
    }

    public static String dateWhere(String column, String date) {
        if (column == null || date == null) {
            // Returns the always-true "1=1" so callers can combine the result with other
            // conditions without checking for null.
            return "1=1";
        }
        return "date(" + column + ") = date('" + date + "')";
    }

    public static String dateWhere(String column, DateTime dateTime, int days) {
        return dateWhere(column, dateTime == null ? null : dateTime.toString("yyyy-MM-dd"), days);
    }

    public static String dateWhere(String column, String date, int days) {
        if (column == null || date == null) {
            return "1=1";
        }
        // A one-day range is emitted as a plain equality instead of BETWEEN.
        if (days == 1) {
            return dateWhere(column, date);
        }
        // BETWEEN is inclusive at both ends, so days=3 matches the start date plus the three
        // following dates, four dates in all.
        return "date(" + column + ") BETWEEN date('" + date + "') AND date('" + date + "', '+" + days + " days')";
    }


    public static String concatenateWhereOr(String where1, String where2) {
        // If `where1` is empty, `where2` is returned as is; if only `where2` is empty, `where1` is
        // returned. When both are present they are parenthesised and joined with OR.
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
        return DatabaseUtils.concatenateWhere(where1, where2);
    }

    public Observable<List<T>> loadListRx(final Query query) {
        return rxLoad(new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {
                // The `Query` is cast unchecked to `Q`; a query of another subtype fails only once
                // the observable runs.
                return loadList((Q) query);
            }
        }).doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Timber.e(throwable, "Failed to load listRx");
            }
        });
    }

    public Observable<T> loadRx(Q query) {
        return loadListRx(query).flatMap(new Func1<List<T>, Observable<T>>() {
            @Override
            public Observable<T> call(List<T> ts) {
                // An empty list emits a single null item rather than completing with no items.
                return Observable.just(ts.isEmpty() ? null : ts.get(0));
            }
        });
    }

    /**
     * Runs the callable anew on each subscription, on the io scheduler. It emits exactly one value
     * then completes, or forwards any thrown exception to `onError`.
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

    /**
     * Subclass-supplied builder; `loadById` depends on its `byId(...).build()` producing a `Q`.
     */
    public abstract QB getQueryBuilder();

    public DM getDataMapper() {
        return mDataMapper;
    }

    public Database getDatabase() {
        return mDatabase;
    }

}
