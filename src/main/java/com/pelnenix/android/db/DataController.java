/*
 * Maps the app's model objects to rows of the local SQLite tables and builds them back from query
 * cursors. Every query goes through db(), which asks the shared helper for its writable
 * connection, and writes go through save, saveDaily and delete, which pick the target row by local
 * id, server id or day. Child rows (waypoints, zone seconds, training zones, test attempts and
 * conditions, address, contacts) point at their parent by id and are deleted or replaced
 * explicitly next to it. Deleting an object the server knows leaves a row in the deleted table for
 * later upload. Apart from deleteAllData, no method opens its own transaction; callers that need
 * several writes to stick together wrap them in begin, success and end.
 */
package com.pelnenix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.android.data.Address;
import com.pelnenix.android.data.Competition;
import com.pelnenix.android.data.Contact;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.DailyNote;
import com.pelnenix.android.data.DeletedObject;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.data.Exercise;
import com.pelnenix.android.data.ExerciseCategory;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.data.HeartRateZone;
import com.pelnenix.android.data.HeartRateZoneBundle;
import com.pelnenix.android.data.LastUpdate;
import com.pelnenix.android.data.MemberFullProfile;
import com.pelnenix.android.data.MemberProfile;
import com.pelnenix.android.data.Test;
import com.pelnenix.android.data.TestAttempt;
import com.pelnenix.android.data.TestBattery;
import com.pelnenix.android.data.TestCondition;
import com.pelnenix.android.data.TestResult;
import com.pelnenix.android.data.TrainingZone;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.WeeklySummary;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.utils.PrefUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import static com.pelnenix.android.db.SQLiteHelper.*;

/**
 * The app's access to its local database (db/SQLiteHelper). One instance per process, from
 * App.getDataController().
 * <p>
 * Workout status: -1 active, 0 finished or changed, 1 synced, 2 planned and uploaded, 3 planned
 * locally. Other rows: state 0 changed locally, 1 synced. Dates are "yyyy-MM-dd" strings, workout
 * times "yyyy-MM-dd'T'HH:mm:ss"; a week runs from Monday to Sunday. The addOrUpdate methods update
 * the row with the object's local id, else the row with its server id, else insert one; they set
 * the row id on the object and return it.
 */
public class DataController {

	/**
	 * deleteAllData empties exactly these tables, so a table added to the schema but not listed
	 * here keeps its rows across a log out.
	 */
	private static final String[] ALL_TABLES = {TABLE_METRICS, TABLE_WORKOUTS, TABLE_WAYPOINTS,
			TABLE_HEALTH_PROBLEMS, TABLE_EXERCISES, TABLE_EX_CATEGORIES, TABLE_HEART_RATE_BUNDLES,
			TABLE_TRAINING_ZONES, TABLE_HEART_RATE_ZONES, TABLE_LAST_UPDATE, TABLE_TESTS, TABLE_TEST_BATTERIES,
			TABLE_TEST_RESULTS, TABLE_TEST_ATTEMPTS, TABLE_TEST_CONDITIONS, TABLE_DELETED, TABLE_NOTES,
			TABLE_EVENTS, TABLE_COMPETITIONS, TABLE_MEMBER_PROFILE, TABLE_MEMBER_ADDRESS, TABLE_MEMBER_CONTACTS};

	/**
	 * The single helper; SQLiteOpenHelper caches the connection it opens, so every db() call after
	 * the first returns the same database.
	 */
	private final SQLiteHelper mHelper;

	public DataController(Context context) {
		// Takes the application context so the long-lived helper keeps no screen's context alive.
		mHelper = new SQLiteHelper(context.getApplicationContext());
	}

	/* ---------------------------------------------------------------------------------------
	 * Connection and transactions
	 * --------------------------------------------------------------------------------------- */

	/**
	 * Opens the database, creating or upgrading it on first use.
	 */
	public void open() {
		// The returned database is discarded; later db() calls receive the same cached connection.
		mHelper.getWritableDatabase();
	}

	/**
	 * Ends a screen's or task's use of the database. The connection itself stays open for the
	 * process: SQLiteOpenHelper shares it between all threads, and other screens and background
	 * tasks may be using it at the same time.
	 */
	public void closeRequest() {
	}

	/**
	 * Starts a transaction on this thread; always returns true, to be handed to end().
	 */
	public boolean begin() {
		// Transactions belong to the calling thread, so success() and end() must run on the thread
		// that called begin().
		db().beginTransaction();
		// The constant true lets callers write a begin() into a local and hand it to end() in a
		// finally block.
		return true;
	}

	public void success() {
		// Marks the open transaction for commit when end() runs; database work done after this on
		// the same transaction is not meant to be part of it.
		db().setTransactionSuccessful();
	}

	/**
	 * Ends the transaction begin() opened, committing it if success() was called.
	 */
	public void end(boolean opened) {
		// With false nothing is ended, so a caller that never called begin() can still pass its
		// flag through.
		if (opened) {
			// Commits if success() was called since begin(); otherwise every write since begin()
			// is rolled back.
			db().endTransaction();
		}
	}

	/**
	 * Empties every table (log out); with deletePreferences also clears the user, workout and
	 * default preferences.
	 */
	public void deleteAllData(Context context, boolean deletePreferences) {
		SQLiteDatabase db = db();
		// One transaction makes the wipe all-or-nothing: if any delete throws, no table is
		// emptied.
		db.beginTransaction();
		try {
			for (String table : ALL_TABLES) {
				db.delete(table, null, null);
			}
			db.setTransactionSuccessful();
		} finally {
			// Runs in finally so the transaction closes on an exception too, rolling the deletes
			// back.
			db.endTransaction();
		}
		if (deletePreferences) {
			// Reached only after the wipe committed; an exception during the deletes skips
			// clearing the preferences.
			PrefUtils.deletePreferences(context);
		}
	}

	/* ---------------------------------------------------------------------------------------
	 * Workouts and waypoints
	 * --------------------------------------------------------------------------------------- */

	/**
	 * Saves the workout and, when it carries one, its heart-rate zone time. Waypoints are saved
	 * with addWaypointToDatabase.
	 */
	public long addOrUpdateWorkout(Workout workout) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_WORKOUT_STATE, workout.getStatus());
		values.put(COLUMN_WORKOUT_DATETIME, workout.getWdatetime());
		values.put(COLUMN_WORKOUT_ACTIVITY, workout.getActivityName());
		values.put(COLUMN_WORKOUT_DURATION, workout.getDuration());
		values.put(COLUMN_WORKOUT_CALORIES, workout.getCalories());
		values.put(COLUMN_WORKOUT_ROUTE, workout.getRouteName());
		values.put(COLUMN_WORKOUT_DISTANCE, workout.getDistance());
		values.put(COLUMN_WORKOUT_HR_AVG, workout.getAverageHR());
		values.put(COLUMN_WORKOUT_HR_MAX, workout.getMaxHR());
		values.put(COLUMN_WORKOUT_INTENSITY, workout.getIntensity());
		values.put(COLUMN_WORKOUT_COMMENT, workout.getComment());
		values.put(COLUMN_WORKOUT_Z0, workout.getZ0());
		values.put(COLUMN_WORKOUT_Z1, workout.getZ1());
		values.put(COLUMN_WORKOUT_Z2, workout.getZ2());
		values.put(COLUMN_WORKOUT_Z3, workout.getZ3());
		values.put(COLUMN_WORKOUT_SUGGESTION, workout.getSuggestion());
		// SQLite has no boolean type; loadWorkouts turns the stored 0 or 1 back with != 0.
		values.put(COLUMN_WORKOUT_TIMENOTSET, workout.isTimenotset() ? 1 : 0);
		values.put(COLUMN_WORKOUT_MAX_SPEED, workout.getMaxSpeed());
		values.put(COLUMN_WORKOUT_USER, workout.getUserId());
		values.put(COLUMN_WORKOUT_API_ID, workout.getApiId());
		values.put(COLUMN_WORKOUT_CAD_AVG, workout.getAverageCadence());
		// Tries the local id first, then the server id; a workout with both 0 always gets a new
		// row.
		long id = save(TABLE_WORKOUTS, COLUMN_WORKOUT_ID, workout.getId(), COLUMN_WORKOUT_API_ID, workout.getApiId(), values);
		// Writing the row id back means a second save of the same object updates its row instead
		// of inserting another.
		workout.setId(id);
		HeartRateZone zone = workout.getHeartRateZone();
		// A workout without zone seconds leaves any zone row already stored for it untouched.
		if (zone != null) {
			// Removing the old row first keeps one zone row per workout; loadHeartRateZone also
			// reads only the newest one.
			db().delete(TABLE_HEART_RATE_ZONES, COLUMN_HR_ZONE_WORKOUT_ID + " = ?", args(id));
			ContentValues zoneValues = new ContentValues();
			zoneValues.put(COLUMN_HR_ZONE_BUNDLE_ID, zone.getBundleId());
			zoneValues.put(COLUMN_HR_ZONE_WORKOUT_ID, id);
			// Zone seconds in order, so index x - 1 holds zone x: seconds[0] is getX1 and
			// seconds[9] is getX10.
			int[] seconds = {zone.getX1(), zone.getX2(), zone.getX3(), zone.getX4(), zone.getX5(), zone.getX6(),
					zone.getX7(), zone.getX8(), zone.getX9(), zone.getX10()};
			for (int x = 1; x <= 10; x++) {
				// Column names are built as "x1" to "x10" here and must match the zone columns
				// that loadHeartRateZone reads and the weekly zone query sums.
				zoneValues.put("x" + x, seconds[x - 1]);
			}
			db().insert(TABLE_HEART_RATE_ZONES, null, zoneValues);
		}
		return id;
	}

	public void addWaypointToDatabase(Waypoint waypoint) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_WP_TIME, waypoint.getTime());
		values.put(COLUMN_WP_LATITUDE, waypoint.getLat());
		values.put(COLUMN_WP_LONGITUDE, waypoint.getLng());
		values.put(COLUMN_WP_ALTITUDE, waypoint.getAlt());
		values.put(COLUMN_WP_WORKOUT_ID, waypoint.getWorkout_id());
		values.put(COLUMN_WP_HEART_RATE, waypoint.getHr());
		// Each call inserts a new row with no lookup, so recording the same point twice stores it
		// twice.
		db().insert(TABLE_WAYPOINTS, null, values);
	}

	/**
	 * Deletes the workout with its waypoints and zone time. A workout known to the server is
	 * kept in the deleted table (as workout or plan) until the deletion is uploaded.
	 */
	public void deleteWorkout(Workout workout) {
		// The local id is preferred; the server id is the fallback for a workout known only from a
		// download.
		if (workout.getId() != 0) {
			deleteWorkouts(COLUMN_WORKOUT_ID + " = ?", args(workout.getId()));
		} else if (workout.getApiId() != 0) {
			deleteWorkouts(COLUMN_WORKOUT_API_ID + " = ?", args(workout.getApiId()));
		}
		// The deletion record is written whether or not a local row was found, so the server still
		// learns of it.
		if (workout.getApiId() != 0) {
			addOrUpdateDeletedObject(DeletedObject.buildFrom(workout));
		}
	}

	public void deleteWorkoutByApiId(long apiId) {
		deleteWorkouts(COLUMN_WORKOUT_API_ID + " = ?", args(apiId));
	}

	public void deleteActiveWorkouts() {
		// Status -1 marks the workout being tracked; this removes every such row with its
		// waypoints and zone seconds.
		deleteWorkouts(COLUMN_WORKOUT_STATE + " = ?", args(-1));
	}

	private void deleteWorkouts(String where, String[] whereArgs) {
		// longs reads all matching ids into a list before any delete runs, so deleting rows does
		// not disturb the query.
		for (long id : longs("SELECT " + COLUMN_WORKOUT_ID + " FROM " + TABLE_WORKOUTS + " WHERE " + where, whereArgs)) {
			db().delete(TABLE_WAYPOINTS, COLUMN_WP_WORKOUT_ID + " = ?", args(id));
			db().delete(TABLE_HEART_RATE_ZONES, COLUMN_HR_ZONE_WORKOUT_ID + " = ?", args(id));
			// Children go first, then the workout row, so no waypoint or zone row is left pointing
			// at a missing workout.
			db().delete(TABLE_WORKOUTS, COLUMN_WORKOUT_ID + " = ?", args(id));
		}
	}

	/**
	 * The workout being tracked (status -1), or null.
	 */
	public Workout loadActiveWorkout(boolean withWaypoints, boolean withHeartRateZone) {
		// Newest row first, so if several rows are marked active the latest one is returned.
		List<Workout> list = loadWorkouts(COLUMN_WORKOUT_STATE + " = ?", args(-1), COLUMN_WORKOUT_ID + " DESC",
				withWaypoints, withHeartRateZone);
		return list.isEmpty() ? null : list.get(0);
	}

	public Workout loadWorkoutById(long id, boolean withWaypoints, boolean withHeartRateZone) {
		List<Workout> list = loadWorkouts(COLUMN_WORKOUT_ID + " = ?", args(id), null, withWaypoints, withHeartRateZone);
		return list.isEmpty() ? null : list.get(0);
	}

	public int loadCountOfWorkouts(int status) {
		// COUNT(*) always yields one row, so get(0) exists even when no workout has the status.
		return longs("SELECT COUNT(*) FROM " + TABLE_WORKOUTS + " WHERE " + COLUMN_WORKOUT_STATE + " = ?", args(status))
				.get(0).intValue();
	}

	/**
	 * The first planned workout (status 2 or 3) from today on, or null.
	 */
	public Workout loadNextWorkout() {
		// The bare day string sorts before any datetime that starts with it, so every workout of
		// today, at any time, passes the >= test; ordering by datetime puts the earliest plan
		// first.
		List<Workout> list = loadWorkouts(COLUMN_WORKOUT_STATE + " IN (?, ?) AND " + COLUMN_WORKOUT_DATETIME + " >= ?",
				args(2, 3, LocalDate.now().toString()), COLUMN_WORKOUT_DATETIME, false, false);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<Workout> loadWorkoutsForDate(String date, int status1, int status2) {
		// Using the same day for both ends turns the range into a single day.
		return loadWorkoutsBetween(date, date, status1, status2);
	}

	public List<Workout> loadWorkoutsForWeek(DateTime date, int status1, int status2) {
		// Spans the Monday to Sunday week that contains the date.
		return loadWorkoutsBetween(monday(date), sunday(date), status1, status2);
	}

	/**
	 * Workouts of one status, e.g. 0 (done, waiting for upload) or 3 (local plans).
	 */
	public List<Workout> loadWorkoutsByStatus(int status, boolean withWaypoints, boolean withHeartRateZone) {
		return loadWorkouts(COLUMN_WORKOUT_STATE + " = ?", args(status), null, withWaypoints, withHeartRateZone);
	}

	/**
	 * The seven days from the given date on.
	 */
	public List<Workout> loadWorkoutsForSevenDays(DateTime date, int status1, int status2) {
		// Both ends are inclusive, so date to date + 6 covers seven days.
		return loadWorkoutsBetween(date.toString("yyyy-MM-dd"), date.plusDays(6).toString("yyyy-MM-dd"), status1, status2);
	}

	private List<Workout> loadWorkoutsBetween(String from, String to, int status1, int status2) {
		// Compares only the day part of the datetime, so BETWEEN includes every workout on the
		// last day; passing the same status twice selects one status.
		return loadWorkouts(COLUMN_WORKOUT_STATE + " IN (?, ?) AND " + DAY_OF_WORKOUT + " BETWEEN ? AND ?",
				args(status1, status2, from, to), COLUMN_WORKOUT_DATETIME, false, false);
	}

	/**
	 * The longest daily total of planned (status 2, 3) or done (0, 1) workout seconds in the week.
	 */
	public int loadWorkoutsMaxDurationForWeek(DateTime date) {
		// The second grouping term splits each day into planned (2, 3) and done (0, 1) totals, so
		// a day with 3600 s planned and 1800 s done gives the candidates 3600 and 1800 and MAX
		// picks the largest over the week. A week without workouts makes MAX null, which longs
		// turns into 0.
		return longs("SELECT MAX(total) FROM (SELECT SUM(" + COLUMN_WORKOUT_DURATION + ") AS total FROM "
				+ TABLE_WORKOUTS + " WHERE " + COLUMN_WORKOUT_STATE + " IN (?, ?, ?, ?) AND " + DAY_OF_WORKOUT
				+ " BETWEEN ? AND ? GROUP BY " + DAY_OF_WORKOUT + ", " + COLUMN_WORKOUT_STATE + " IN (?, ?))",
				args(0, 1, 2, 3, monday(date), sunday(date), 2, 3)).get(0).intValue();
	}

	/**
	 * Server ids (0 for a workout not uploaded) of the week's workouts with the given status.
	 */
	public List<Long> loadWorkoutApiIdsForWeek(DateTime date, int status) {
		// One entry per row, so a week with two local-only workouts yields 0 twice.
		return longs("SELECT " + COLUMN_WORKOUT_API_ID + " FROM " + TABLE_WORKOUTS + " WHERE " + COLUMN_WORKOUT_STATE
				+ " = ? AND " + DAY_OF_WORKOUT + " BETWEEN ? AND ?", args(status, monday(date), sunday(date)));
	}

	public boolean loadWorkoutHasWaypoints(long workoutId) {
		// COUNT(*) always returns one row, so get(0) is safe.
		return longs("SELECT COUNT(*) FROM " + TABLE_WAYPOINTS + " WHERE " + COLUMN_WP_WORKOUT_ID + " = ?",
				args(workoutId)).get(0) > 0;
	}

	/**
	 * The workout's waypoints in time order.
	 */
	public List<Waypoint> loadWaypointsFromDatabase(long workoutId) {
		List<Waypoint> waypoints = new ArrayList<Waypoint>();
		// Ordering by row id after time keeps points with equal timestamps in the order they were
		// stored.
		Cursor c = db().query(TABLE_WAYPOINTS, null, COLUMN_WP_WORKOUT_ID + " = ?", args(workoutId), null, null,
				COLUMN_WP_TIME + ", " + COLUMN_WP_ID);
		try {
			while (c.moveToNext()) {
				waypoints.add(new Waypoint(lng(c, COLUMN_WP_TIME), dbl(c, COLUMN_WP_LATITUDE), dbl(c, COLUMN_WP_LONGITUDE),
						dbl(c, COLUMN_WP_ALTITUDE), workoutId, integer(c, COLUMN_WP_HEART_RATE)));
			}
		} finally {
			c.close();
		}
		return waypoints;
	}

	/**
	 * The most used activity names, most used first.
	 */
	public List<String> loadPopularActivities(int count) {
		return popular(COLUMN_WORKOUT_ACTIVITY, count);
	}

	public List<String> loadPopularRoutes(int count) {
		return popular(COLUMN_WORKOUT_ROUTE, count);
	}

	private List<String> popular(String column, int count) {
		List<String> result = new ArrayList<String>();
		// Groups rows by the column's value, skipping null and empty ones, and sorts by use count;
		// ties go to the value with the latest workout. With "Run" used 5 times and "Swim" 5
		// times, Swim comes first if its latest workout is later. count limits the rows returned.
		Cursor c = db().query(TABLE_WORKOUTS, new String[] {column}, column + " IS NOT NULL AND " + column + " != ''",
				null, column, null, "COUNT(*) DESC, MAX(" + COLUMN_WORKOUT_DATETIME + ") DESC", String.valueOf(count));
		try {
			while (c.moveToNext()) {
				result.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Per activity totals of the workouts with either status in the seven days from the date (the
	 * weekly summary's week: its Monday, or the day six days ago for the last seven days).
	 */
	public List<WeeklySummary> loadWeeklySummary(DateTime date, int status1, int status2) {
		List<WeeklySummary> result = new ArrayList<WeeklySummary>();
		// TOTAL yields 0.0 where SUM would yield null on no values. The CASE expressions turn
		// heart rates and intensities of 0 or less into null, which AVG skips, so workouts without
		// a reading do not pull the averages down; an activity with no readings gets a null
		// average, read as 0.
		Cursor c = db().rawQuery("SELECT " + COLUMN_WORKOUT_ACTIVITY + ", COUNT(*), TOTAL(" + COLUMN_WORKOUT_DURATION
				+ "), TOTAL(" + COLUMN_WORKOUT_DISTANCE + "), AVG(CASE WHEN " + COLUMN_WORKOUT_HR_AVG + " > 0 THEN "
				+ COLUMN_WORKOUT_HR_AVG + " END), AVG(CASE WHEN " + COLUMN_WORKOUT_INTENSITY + " > 0 THEN "
				+ COLUMN_WORKOUT_INTENSITY + " END) FROM " + TABLE_WORKOUTS + " WHERE " + COLUMN_WORKOUT_STATE
				+ " IN (?, ?) AND " + DAY_OF_WORKOUT + " BETWEEN ? AND ? GROUP BY " + COLUMN_WORKOUT_ACTIVITY,
				args(status1, status2, date.toString("yyyy-MM-dd"), date.plusDays(6).toString("yyyy-MM-dd")));
		try {
			while (c.moveToNext()) {
				// The duration total is cut to whole seconds and the heart rate average rounded,
				// so an average of 142.6 becomes 143.
				result.add(new WeeklySummary(c.getString(0), c.getInt(1), (int) c.getDouble(2), c.getDouble(3),
						(int) Math.round(c.getDouble(4)), c.getDouble(5)));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Seconds per heart-rate zone over the done workouts (status 0, 1) of the seven days from the
	 * date, zones in order.
	 * A zone is named and coloured after the training zone of the first bundle that has it.
	 */
	public Map<TrainingZone, Integer> loadWeeklySummaryHeartRateZones(DateTime date) {
		StringBuilder sums = new StringBuilder();
		// Appends ", TOTAL(z.x1)" through ", TOTAL(z.x10)", so cursor column x holds zone x while
		// column 0 holds the bundle id; getDouble(x) below relies on that alignment.
		for (int x = 1; x <= 10; x++) {
			sums.append(", TOTAL(z.x").append(x).append(")");
		}
		// TreeMaps keyed by zone number so the result comes out in zone order however the bundles
		// list their zones.
		Map<Integer, TrainingZone> zones = new TreeMap<Integer, TrainingZone>();
		Map<Integer, Integer> seconds = new TreeMap<Integer, Integer>();
		// One row per bundle: the week's done workouts are grouped by the bundle their zone
		// seconds were recorded with.
		Cursor c = db().rawQuery("SELECT z." + COLUMN_HR_ZONE_BUNDLE_ID + sums + " FROM " + TABLE_HEART_RATE_ZONES
				+ " z JOIN " + TABLE_WORKOUTS + " w ON z." + COLUMN_HR_ZONE_WORKOUT_ID + " = w." + COLUMN_WORKOUT_ID
				+ " WHERE w." + COLUMN_WORKOUT_STATE + " IN (?, ?) AND substr(w." + COLUMN_WORKOUT_DATETIME
				+ ", 1, 10) BETWEEN ? AND ? GROUP BY z." + COLUMN_HR_ZONE_BUNDLE_ID,
				args(0, 1, date.toString("yyyy-MM-dd"), date.plusDays(6).toString("yyyy-MM-dd")));
		try {
			while (c.moveToNext()) {
				// Zones are matched across bundles by number: with bundle A holding zones 1 to 5
				// and bundle B zones 1 to 3, zone 2 gets A's x2 plus B's x2 seconds, and the key
				// keeps whichever bundle's zone 2 came first.
				for (TrainingZone zone : loadTrainingZones(c.getInt(0))) {
					int x = zone.getX();
					// Only numbers 1 to 10 have a summed column; any other zone number is skipped.
					if (x >= 1 && x <= 10) {
						// The first TrainingZone seen for a number becomes the key and its seconds
						// start at 0 before adding.
						if (!zones.containsKey(x)) {
							zones.put(x, zone);
							seconds.put(x, 0);
						}
						seconds.put(x, seconds.get(x) + (int) c.getDouble(x));
					}
				}
			}
		} finally {
			c.close();
		}
		// LinkedHashMap keeps the TreeMap's zone order that the loop below visits.
		Map<TrainingZone, Integer> result = new LinkedHashMap<TrainingZone, Integer>();
		for (Integer x : zones.keySet()) {
			result.put(zones.get(x), seconds.get(x));
		}
		return result;
	}

	/**
	 * The workout's seconds per heart-rate zone, or null if none were stored.
	 */
	public HeartRateZone loadHeartRateZone(long workoutId) {
		HeartRateZone zone = null;
		Cursor c = db().query(TABLE_HEART_RATE_ZONES, null, COLUMN_HR_ZONE_WORKOUT_ID + " = ?", args(workoutId), null,
				null, COLUMN_HR_ZONE_ID + " DESC", "1");
		try {
			if (c.moveToFirst()) {
				zone = new HeartRateZone(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_BUNDLE_ID)));
				zone.setX1(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X1)));
				zone.setX2(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X2)));
				zone.setX3(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X3)));
				zone.setX4(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X4)));
				zone.setX5(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X5)));
				zone.setX6(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X6)));
				zone.setX7(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X7)));
				zone.setX8(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X8)));
				zone.setX9(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X9)));
				zone.setX10(c.getInt(c.getColumnIndexOrThrow(COLUMN_HR_ZONE_X10)));
			}
		} finally {
			c.close();
		}
		return zone;
	}

	/**
	 * The zones of the bundle with the given server id, by zone number.
	 */
	public List<TrainingZone> loadTrainingZones(int bundleId) {
		List<TrainingZone> zones = new ArrayList<TrainingZone>();
		// Ordered by zone number, which the weekly zone summary also keys on.
		Cursor c = db().query(TABLE_TRAINING_ZONES, null, COLUMN_TRAINING_ZONE_BUNDLE_ID + " = ?", args(bundleId), null,
				null, COLUMN_TRAINING_ZONE_X);
		try {
			while (c.moveToNext()) {
				zones.add(new TrainingZone(c.getInt(c.getColumnIndexOrThrow(COLUMN_TRAINING_ZONE_X)), bundleId,
						str(c, COLUMN_TRAINING_ZONE_NAME), str(c, COLUMN_TRAINING_ZONE_ABBR), str(c, COLUMN_TRAINING_ZONE_COLOR),
						integer(c, COLUMN_TRAINING_ZONE_MIN), integer(c, COLUMN_TRAINING_ZONE_MAX)));
			}
		} finally {
			c.close();
		}
		return zones;
	}

	/**
	 * The zones of the bundle valid on the given day (latest start first), or an empty list.
	 */
	public List<TrainingZone> loadValidTrainingZones(DateTime date) {
		String day = date.toString("yyyy-MM-dd");
		// A bundle counts on the day when it started on or before it and has no end or ends on or
		// after it; with several such bundles the one with the latest start is first.
		List<Long> bundleIds = longs("SELECT " + COLUMN_BUNDLE_API_ID + " FROM " + TABLE_HEART_RATE_BUNDLES + " WHERE "
				+ COLUMN_BUNDLE_VALID_FROM + " <= ? AND (" + COLUMN_BUNDLE_VALID_UNTIL + " IS NULL OR "
				+ COLUMN_BUNDLE_VALID_UNTIL + " >= ?) ORDER BY " + COLUMN_BUNDLE_VALID_FROM + " DESC", args(day, day));
		// Only the first id's zones are loaded, so overlapping bundles never mix.
		return bundleIds.isEmpty() ? new ArrayList<TrainingZone>() : loadTrainingZones(bundleIds.get(0).intValue());
	}

	/**
	 * Server ids of the stored zone bundles.
	 */
	public List<Integer> loadHeartRateBundleIds() {
		List<Integer> ids = new ArrayList<Integer>();
		// Server ids are narrowed to int to match the int bundle ids used elsewhere here.
		for (long id : longs("SELECT " + COLUMN_BUNDLE_API_ID + " FROM " + TABLE_HEART_RATE_BUNDLES, null)) {
			ids.add((int) id);
		}
		return ids;
	}

	/**
	 * Saves the bundle by its server id and replaces its training zones.
	 */
	public long addOrUpdateHeartRateZoneBundle(HeartRateZoneBundle bundle) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_BUNDLE_API_ID, bundle.getBundleId());
		values.put(COLUMN_BUNDLE_VALID_FROM, bundle.getValidFrom());
		values.put(COLUMN_BUNDLE_VALID_UNTIL, bundle.getValidUntil());
		// Found by local id, then by server bundle id, else inserted.
		long id = save(TABLE_HEART_RATE_BUNDLES, COLUMN_BUNDLE_ID, bundle.getId(), COLUMN_BUNDLE_API_ID,
				bundle.getBundleId(), values);
		// The row id is narrowed to int for the bundle object.
		bundle.setId((int) id);
		// Training zones are linked by the server bundle id, not the row id; deleting before
		// inserting drops zones the new list no longer has, and a null list leaves the bundle with
		// none.
		db().delete(TABLE_TRAINING_ZONES, COLUMN_TRAINING_ZONE_BUNDLE_ID + " = ?", args(bundle.getBundleId()));
		if (bundle.getTrainingZones() != null) {
			for (TrainingZone zone : bundle.getTrainingZones()) {
				ContentValues zoneValues = new ContentValues();
				zoneValues.put(COLUMN_TRAINING_ZONE_X, zone.getX());
				zoneValues.put(COLUMN_TRAINING_ZONE_BUNDLE_ID, bundle.getBundleId());
				zoneValues.put(COLUMN_TRAINING_ZONE_NAME, zone.getName());
				zoneValues.put(COLUMN_TRAINING_ZONE_ABBR, zone.getAbbr());
				zoneValues.put(COLUMN_TRAINING_ZONE_COLOR, zone.getColor());
				zoneValues.put(COLUMN_TRAINING_ZONE_MIN, zone.getMin());
				zoneValues.put(COLUMN_TRAINING_ZONE_MAX, zone.getMax());
				db().insert(TABLE_TRAINING_ZONES, null, zoneValues);
			}
		}
		return id;
	}

	public void deleteHeartRateZoneBundle(int bundleId) {
		db().delete(TABLE_HEART_RATE_BUNDLES, COLUMN_BUNDLE_API_ID + " = ?", args(bundleId));
		// Zones share the bundle's server id, so both deletes use the same key.
		db().delete(TABLE_TRAINING_ZONES, COLUMN_TRAINING_ZONE_BUNDLE_ID + " = ?", args(bundleId));
	}

	/**
	 * The first ten characters of "yyyy-MM-dd'T'HH:mm:ss" are the day, so day ranges can be
	 * compared as strings.
	 */
	private static final String DAY_OF_WORKOUT = "substr(" + COLUMN_WORKOUT_DATETIME + ", 1, 10)";

	private List<Workout> loadWorkouts(String where, String[] whereArgs, String orderBy, boolean withWaypoints,
			boolean withHeartRateZone) {
		List<Workout> workouts = new ArrayList<Workout>();
		// A null column list returns every column, which the str, lng and integer helpers look up
		// by name.
		Cursor c = db().query(TABLE_WORKOUTS, null, where, whereArgs, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				String dateTime = str(c, COLUMN_WORKOUT_DATETIME);
				// integer() returns null for a NULL column rather than 0, and max speed is checked
				// for NULL on its own so a missing value stays null instead of reading as 0.
				Workout workout = new Workout(lng(c, COLUMN_WORKOUT_ID), integer(c, COLUMN_WORKOUT_STATE), dateTime,
						str(c, COLUMN_WORKOUT_ACTIVITY), integer(c, COLUMN_WORKOUT_DURATION),
						integer(c, COLUMN_WORKOUT_CALORIES), str(c, COLUMN_WORKOUT_ROUTE), integer(c, COLUMN_WORKOUT_DISTANCE),
						integer(c, COLUMN_WORKOUT_HR_AVG), integer(c, COLUMN_WORKOUT_HR_MAX),
						integer(c, COLUMN_WORKOUT_INTENSITY), str(c, COLUMN_WORKOUT_COMMENT), integer(c, COLUMN_WORKOUT_Z0),
						integer(c, COLUMN_WORKOUT_Z1), integer(c, COLUMN_WORKOUT_Z2), integer(c, COLUMN_WORKOUT_Z3),
						str(c, COLUMN_WORKOUT_SUGGESTION), lng(c, COLUMN_WORKOUT_TIMENOTSET) != 0,
						c.isNull(c.getColumnIndexOrThrow(COLUMN_WORKOUT_MAX_SPEED)) ? null : dbl(c, COLUMN_WORKOUT_MAX_SPEED),
						lng(c, COLUMN_WORKOUT_USER), lng(c, COLUMN_WORKOUT_API_ID), dbl(c, COLUMN_WORKOUT_CAD_AVG));
				// The day is derived from the datetime's first ten characters; a null or shorter
				// value leaves the date unset.
				if (dateTime != null && dateTime.length() >= 10) {
					workout.setDate(dateTime.substring(0, 10));
				}
				workouts.add(workout);
			}
		} finally {
			c.close();
		}
		// Child rows are loaded only after the workout cursor is closed, so one cursor is open at
		// a time; each flag adds one query per workout.
		for (Workout workout : workouts) {
			if (withWaypoints) {
				workout.setWaypoints(loadWaypointsFromDatabase(workout.getId()));
			}
			if (withHeartRateZone) {
				workout.setHeartRateZone(loadHeartRateZone(workout.getId()));
			}
		}
		return workouts;
	}

	/* ---------------------------------------------------------------------------------------
	 * Daily metrics and notes (one per day)
	 * --------------------------------------------------------------------------------------- */

	/**
	 * Updates the metric with the same id or, lacking one, the same day.
	 */
	public long addOrUpdateDailyMetric(DailyMetric metric) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_METRIC_STATE, metric.getState());
		values.put(COLUMN_METRIC_DATE, metric.getDate());
		values.put(COLUMN_METRIC_WEIGHT, metric.getWeight());
		values.put(COLUMN_METRIC_HEIGHT, metric.getHeight());
		values.put(COLUMN_METRIC_SLEEP_HOURS, metric.getSleepHours());
		values.put(COLUMN_METRIC_HEARTRATE, metric.getHeartRate());
		values.put(COLUMN_METRIC_HEARTRATE_STANDING, metric.getHeartRateStanding());
		values.put(COLUMN_METRIC_FATIGUE, metric.getFatigue());
		values.put(COLUMN_METRIC_MUSCLEPAIN, metric.getMusclePain());
		values.put(COLUMN_METRIC_STRESS, metric.getStress());
		values.put(COLUMN_METRIC_SLEEPQUALITY, metric.getSleepProblems());
		values.put(COLUMN_METRIC_WORKLOAD, metric.getWorkLoad());
		values.put(COLUMN_METRIC_FAT_PERCENTAGE, metric.getFatPercentage());
		values.put(COLUMN_METRIC_BP_SYSTOLIC, metric.getBloodPressureSystolic());
		values.put(COLUMN_METRIC_BP_DIASTOLIC, metric.getBloodPressureDiastolic());
		// With no local id the row for the same day is updated, so each day keeps one metric row.
		long id = saveDaily(TABLE_METRICS, COLUMN_METRIC_ID, metric.getId(), COLUMN_METRIC_DATE, metric.getDate(), values);
		metric.setId(id);
		return id;
	}

	/**
	 * Deletes the week's metrics with the given state.
	 */
	public void deleteDailyMetricsForWeek(DateTime date, int state) {
		// Only rows in the given state go, so a week's server copies can be replaced without
		// touching unsent local edits.
		db().delete(TABLE_METRICS, COLUMN_METRIC_STATE + " = ? AND " + COLUMN_METRIC_DATE + " BETWEEN ? AND ?",
				args(state, monday(date), sunday(date)));
	}

	public DailyMetric loadDailyMetricsForDate(String date) {
		// The day is a key in saveDaily, so at most one row is expected.
		List<DailyMetric> list = loadDailyMetrics(COLUMN_METRIC_DATE + " = ?", args(date), null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The metrics of the given number of days that end offset days before the date, latest first;
	 * (date, 6, 1) gives the six days before the date.
	 */
	public List<DailyMetric> loadDailyMetricsForDays(String date, int days, int offset) {
		LocalDate day = LocalDate.parse(date);
		// From date - (offset + days - 1) to date - offset: (date, 7, 0) covers the date and the
		// six days before it.
		return loadDailyMetrics(COLUMN_METRIC_DATE + " BETWEEN ? AND ?",
				args(day.minusDays(offset + days - 1).toString(), day.minusDays(offset).toString()),
				COLUMN_METRIC_DATE + " DESC", null);
	}

	/**
	 * The seven days from the date (the callers give a Monday, or the first of the last seven days).
	 */
	public List<DailyMetric> loadDailyMetricsForWeek(DateTime date) {
		return loadDailyMetrics(COLUMN_METRIC_DATE + " BETWEEN ? AND ?",
				args(date.toString("yyyy-MM-dd"), date.plusDays(6).toString("yyyy-MM-dd")),
				COLUMN_METRIC_DATE, null);
	}

	public List<DailyMetric> loadDailyMetricsByState(int state) {
		return loadDailyMetrics(COLUMN_METRIC_STATE + " = ?", args(state), null, null);
	}

	public DailyMetric loadLastDailyMetric() {
		// No filter, newest day first, one row: the latest metric of any day.
		List<DailyMetric> list = loadDailyMetrics(null, null, COLUMN_METRIC_DATE + " DESC", "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Average orthostatic result (standing minus lying heart rate) over the given number of days
	 * up to the date, rounded to whole beats; null when no day has both rates.
	 */
	public String loadHealthInfoOrthoAvg(String date, int days) {
		String result = null;
		// The rates come back through str(), so CAST makes the subtraction and the > 0 filters
		// numeric; an empty rate casts to 0 and drops the day. Lying 60 and standing 78 gives 18;
		// days of 18 and 21 average 19.5. The range runs from date - (days - 1) to date.
		Cursor c = db().rawQuery("SELECT AVG(CAST(" + COLUMN_METRIC_HEARTRATE_STANDING + " AS INTEGER) - CAST("
				+ COLUMN_METRIC_HEARTRATE + " AS INTEGER)) FROM " + TABLE_METRICS + " WHERE " + COLUMN_METRIC_DATE
				+ " BETWEEN ? AND ? AND CAST(" + COLUMN_METRIC_HEARTRATE + " AS INTEGER) > 0 AND CAST("
				+ COLUMN_METRIC_HEARTRATE_STANDING + " AS INTEGER) > 0",
				args(LocalDate.parse(date).minusDays(days - 1).toString(), date));
		try {
			// With no matching day AVG returns one null row, so the result stays null.
			if (c.moveToFirst() && !c.isNull(0)) {
				// Math.round takes 19.5 to 20 before it becomes a string.
				result = String.valueOf(Math.round(c.getDouble(0)));
			}
		} finally {
			c.close();
		}
		return result;
	}

	private List<DailyMetric> loadDailyMetrics(String where, String[] whereArgs, String orderBy, String limit) {
		List<DailyMetric> metrics = new ArrayList<DailyMetric>();
		Cursor c = db().query(TABLE_METRICS, null, where, whereArgs, null, null, orderBy, limit);
		try {
			while (c.moveToNext()) {
				// State is read with getInt, so a NULL state comes back as 0.
				metrics.add(new DailyMetric(lng(c, COLUMN_METRIC_ID), c.getInt(c.getColumnIndexOrThrow(COLUMN_METRIC_STATE)),
						str(c, COLUMN_METRIC_DATE), str(c, COLUMN_METRIC_WEIGHT), str(c, COLUMN_METRIC_HEIGHT),
						str(c, COLUMN_METRIC_SLEEP_HOURS), str(c, COLUMN_METRIC_HEARTRATE),
						str(c, COLUMN_METRIC_HEARTRATE_STANDING), str(c, COLUMN_METRIC_FATIGUE),
						str(c, COLUMN_METRIC_MUSCLEPAIN), str(c, COLUMN_METRIC_STRESS), str(c, COLUMN_METRIC_SLEEPQUALITY),
						str(c, COLUMN_METRIC_WORKLOAD), str(c, COLUMN_METRIC_FAT_PERCENTAGE),
						str(c, COLUMN_METRIC_BP_SYSTOLIC), str(c, COLUMN_METRIC_BP_DIASTOLIC)));
			}
		} finally {
			c.close();
		}
		return metrics;
	}

	/**
	 * Updates the note with the same id or, lacking one, the same day.
	 */
	public long addOrUpdateDailyNote(DailyNote note) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NOTES_STATE, note.getState());
		values.put(COLUMN_NOTES_DATE, note.getDate());
		values.put(COLUMN_NOTES_PRIVATE_NOTE, note.getPrivateNote());
		values.put(COLUMN_NOTES_COACH_NOTE, note.getCoachNote());
		// The same one-row-per-day rule as the metrics: without an id, the day's existing note is
		// updated.
		long id = saveDaily(TABLE_NOTES, COLUMN_NOTES_ID, note.getId(), COLUMN_NOTES_DATE, note.getDate(), values);
		note.setId(id);
		return id;
	}

	public void deleteDailyNotesForWeek(DateTime date, int state) {
		db().delete(TABLE_NOTES, COLUMN_NOTES_STATE + " = ? AND " + COLUMN_NOTES_DATE + " BETWEEN ? AND ?",
				args(state, monday(date), sunday(date)));
	}

	public DailyNote loadDailyNotesForDate(String date) {
		List<DailyNote> list = loadDailyNotes(COLUMN_NOTES_DATE + " = ?", args(date));
		return list.isEmpty() ? null : list.get(0);
	}

	public List<DailyNote> loadDailyNotesForWeek(DateTime date, int state1, int state2) {
		// Week bounds as for the workouts; the two states let callers include local and synced
		// notes together.
		return loadDailyNotes(COLUMN_NOTES_STATE + " IN (?, ?) AND " + COLUMN_NOTES_DATE + " BETWEEN ? AND ?",
				args(state1, state2, monday(date), sunday(date)));
	}

	public List<DailyNote> loadDailyNotesByState(int state) {
		return loadDailyNotes(COLUMN_NOTES_STATE + " = ?", args(state));
	}

	private List<DailyNote> loadDailyNotes(String where, String[] whereArgs) {
		List<DailyNote> notes = new ArrayList<DailyNote>();
		// All note lists come back in day order.
		Cursor c = db().query(TABLE_NOTES, null, where, whereArgs, null, null, COLUMN_NOTES_DATE);
		try {
			while (c.moveToNext()) {
				notes.add(new DailyNote(lng(c, COLUMN_NOTES_ID), c.getInt(c.getColumnIndexOrThrow(COLUMN_NOTES_STATE)),
						str(c, COLUMN_NOTES_DATE), str(c, COLUMN_NOTES_PRIVATE_NOTE), str(c, COLUMN_NOTES_COACH_NOTE)));
			}
		} finally {
			c.close();
		}
		return notes;
	}

	/* ---------------------------------------------------------------------------------------
	 * Health problems, events and competitions (each runs from a start to an end date)
	 * --------------------------------------------------------------------------------------- */

	public long addOrUpdateHealthProblemToDatabase(HealthProblem problem) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_HEALTH_PROBLEM_API_ID, problem.getApiId());
		values.put(COLUMN_HEALTH_PROBLEM_STATUS, problem.getState());
		values.put(COLUMN_HEALTH_PROBLEM_START_DATE, problem.getStartDate());
		values.put(COLUMN_HEALTH_PROBLEM_END_DATE, problem.getEndDate());
		values.put(COLUMN_HEALTH_PROBLEM_DESCRIPTION, problem.getDescription());
		// Found by local id, then by server id, else inserted.
		long id = save(TABLE_HEALTH_PROBLEMS, COLUMN_HEALTH_PROBLEM_ID, problem.getId(), COLUMN_HEALTH_PROBLEM_API_ID,
				problem.getApiId(), values);
		problem.setId(id);
		return id;
	}

	/**
	 * Deletes the problem; one known to the server is kept in the deleted table for upload.
	 */
	public void deleteHealthProblem(HealthProblem problem) {
		// Removes by local id, or by server id when the object has no local id.
		delete(TABLE_HEALTH_PROBLEMS, COLUMN_HEALTH_PROBLEM_ID, problem.getId(), COLUMN_HEALTH_PROBLEM_API_ID, problem.getApiId());
		if (problem.getApiId() != 0) {
			addOrUpdateDeletedObject(DeletedObject.buildFrom(problem));
		}
	}

	public void deleteHealthProblemByApiId(long apiId) {
		db().delete(TABLE_HEALTH_PROBLEMS, COLUMN_HEALTH_PROBLEM_API_ID + " = ?", args(apiId));
	}

	public HealthProblem loadHealthProblem(long id) {
		List<HealthProblem> list = loadHealthProblems(COLUMN_HEALTH_PROBLEM_ID + " = ?", args(id));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Problems going on that day; a problem without end date goes on.
	 */
	public List<HealthProblem> loadHealthProblemsForDate(String date) {
		// Both placeholders get the day: the problem started by then and has not ended before it.
		return loadHealthProblems(PROBLEM_OVERLAPS, args(date, date));
	}

	public List<HealthProblem> loadHealthProblemsForWeek(DateTime date) {
		// Sunday fills the start test and Monday the end test, so a problem running from the
		// previous Friday to Tuesday overlaps this week.
		return loadHealthProblems(PROBLEM_OVERLAPS, args(sunday(date), monday(date)));
	}

	public List<HealthProblem> loadHealthProblemsByState(int state) {
		return loadHealthProblems(COLUMN_HEALTH_PROBLEM_STATUS + " = ?", args(state));
	}

	public List<Long> loadHealthProblemApiIdsForWeek(DateTime date, int state) {
		// The state comes first to match its placeholder, followed by Sunday and Monday for the
		// overlap test.
		return longs("SELECT " + COLUMN_HEALTH_PROBLEM_API_ID + " FROM " + TABLE_HEALTH_PROBLEMS + " WHERE "
				+ COLUMN_HEALTH_PROBLEM_STATUS + " = ? AND " + PROBLEM_OVERLAPS, args(state, sunday(date), monday(date)));
	}

	/**
	 * Unlike overlaps(), a null or empty end date means the problem is still going on rather than
	 * ending on its start date.
	 */
	private static final String PROBLEM_OVERLAPS = COLUMN_HEALTH_PROBLEM_START_DATE + " <= ? AND ("
			+ COLUMN_HEALTH_PROBLEM_END_DATE + " IS NULL OR " + COLUMN_HEALTH_PROBLEM_END_DATE + " = '' OR "
			+ COLUMN_HEALTH_PROBLEM_END_DATE + " >= ?)";

	private List<HealthProblem> loadHealthProblems(String where, String[] whereArgs) {
		List<HealthProblem> problems = new ArrayList<HealthProblem>();
		Cursor c = db().query(TABLE_HEALTH_PROBLEMS, null, where, whereArgs, null, null, COLUMN_HEALTH_PROBLEM_START_DATE);
		try {
			while (c.moveToNext()) {
				// The constructor takes no ids, so both are set from the row afterwards.
				HealthProblem problem = new HealthProblem(c.getInt(c.getColumnIndexOrThrow(COLUMN_HEALTH_PROBLEM_STATUS)),
						str(c, COLUMN_HEALTH_PROBLEM_START_DATE), str(c, COLUMN_HEALTH_PROBLEM_END_DATE),
						str(c, COLUMN_HEALTH_PROBLEM_DESCRIPTION));
				problem.setId(lng(c, COLUMN_HEALTH_PROBLEM_ID));
				problem.setApiId(lng(c, COLUMN_HEALTH_PROBLEM_API_ID));
				problems.add(problem);
			}
		} finally {
			c.close();
		}
		return problems;
	}

	public long addOrUpdateEventToDatabase(Event event) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_EVENT_API_ID, event.getApiId());
		values.put(COLUMN_EVENT_STATE, event.getState());
		values.put(COLUMN_EVENT_START_DATE, event.getStartDate());
		values.put(COLUMN_EVENT_END_DATE, event.getEndDate());
		values.put(COLUMN_EVENT_START_TIME, event.getStartTime());
		values.put(COLUMN_EVENT_NAME, event.getName());
		values.put(COLUMN_EVENT_DESCRIPTION, event.getDescription());
		values.put(COLUMN_EVENT_LOCATION, event.getLocation());
		values.put(COLUMN_EVENT_COACH_NAME, event.getCoachName());
		long id = save(TABLE_EVENTS, COLUMN_EVENT_ID, event.getId(), COLUMN_EVENT_API_ID, event.getApiId(), values);
		event.setId(id);
		return id;
	}

	/**
	 * Deletes the event; one known to the server is kept in the deleted table for upload.
	 */
	public void deleteEvent(Event event) {
		delete(TABLE_EVENTS, COLUMN_EVENT_ID, event.getId(), COLUMN_EVENT_API_ID, event.getApiId());
		if (event.getApiId() != 0) {
			addOrUpdateDeletedObject(DeletedObject.buildFrom(event));
		}
	}

	public void deleteEventByApiId(long apiId) {
		db().delete(TABLE_EVENTS, COLUMN_EVENT_API_ID + " = ?", args(apiId));
	}

	public Event loadEvent(long id) {
		List<Event> list = loadEvents(COLUMN_EVENT_ID + " = ?", args(id));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Events on that day; an event without end date lasts its start day.
	 */
	public List<Event> loadEventsForDate(String date) {
		// Passing the day twice asks for events that started by then and end on or after it.
		return loadEvents(overlaps(COLUMN_EVENT_START_DATE, COLUMN_EVENT_END_DATE), args(date, date));
	}

	public List<Event> loadEventsForWeek(DateTime date) {
		// Sunday then Monday, so an event overlapping any part of the week matches.
		return loadEvents(overlaps(COLUMN_EVENT_START_DATE, COLUMN_EVENT_END_DATE), args(sunday(date), monday(date)));
	}

	public List<Event> loadEventsByState(int state) {
		return loadEvents(COLUMN_EVENT_STATE + " = ?", args(state));
	}

	public List<Long> loadEventApiIdsForWeek(DateTime date, int state) {
		return longs("SELECT " + COLUMN_EVENT_API_ID + " FROM " + TABLE_EVENTS + " WHERE " + COLUMN_EVENT_STATE
				+ " = ? AND " + overlaps(COLUMN_EVENT_START_DATE, COLUMN_EVENT_END_DATE),
				args(state, sunday(date), monday(date)));
	}

	private List<Event> loadEvents(String where, String[] whereArgs) {
		List<Event> events = new ArrayList<Event>();
		// Same-day events come out in start-time order.
		Cursor c = db().query(TABLE_EVENTS, null, where, whereArgs, null, null,
				COLUMN_EVENT_START_DATE + ", " + COLUMN_EVENT_START_TIME);
		try {
			while (c.moveToNext()) {
				Event event = new Event(c.getInt(c.getColumnIndexOrThrow(COLUMN_EVENT_STATE)), str(c, COLUMN_EVENT_START_DATE),
						str(c, COLUMN_EVENT_END_DATE), str(c, COLUMN_EVENT_START_TIME), str(c, COLUMN_EVENT_NAME),
						str(c, COLUMN_EVENT_DESCRIPTION), str(c, COLUMN_EVENT_LOCATION));
				event.setId(lng(c, COLUMN_EVENT_ID));
				event.setApiId(lng(c, COLUMN_EVENT_API_ID));
				event.setCoachName(str(c, COLUMN_EVENT_COACH_NAME));
				events.add(event);
			}
		} finally {
			c.close();
		}
		return events;
	}

	public long addOrUpdateCompetitionToDatabase(Competition competition) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_COMPETITION_API_ID, competition.getApiId());
		values.put(COLUMN_COMPETITION_STATE, competition.getState());
		values.put(COLUMN_COMPETITION_START_DATE, competition.getStartDate());
		values.put(COLUMN_COMPETITION_END_DATE, competition.getEndDate());
		values.put(COLUMN_COMPETITION_START_TIME, competition.getStartTime());
		values.put(COLUMN_COMPETITION_NAME, competition.getName());
		values.put(COLUMN_COMPETITION_DESCRIPTION, competition.getDescription());
		values.put(COLUMN_COMPETITION_LOCATION, competition.getLocation());
		values.put(COLUMN_COMPETITION_ACTIVITY, competition.getActivity());
		values.put(COLUMN_COMPETITION_PRIORITY, competition.getPriority());
		values.put(COLUMN_COMPETITION_COACH_NAME, competition.getCoachName());
		long id = save(TABLE_COMPETITIONS, COLUMN_COMPETITION_ID, competition.getId(), COLUMN_COMPETITION_API_ID,
				competition.getApiId(), values);
		competition.setId(id);
		return id;
	}

	/**
	 * Deletes the competition; one known to the server is kept in the deleted table for upload.
	 */
	public void deleteCompetition(Competition competition) {
		delete(TABLE_COMPETITIONS, COLUMN_COMPETITION_ID, competition.getId(), COLUMN_COMPETITION_API_ID,
				competition.getApiId());
		if (competition.getApiId() != 0) {
			addOrUpdateDeletedObject(DeletedObject.buildFrom(competition));
		}
	}

	public void deleteCompetitionByApiId(long apiId) {
		db().delete(TABLE_COMPETITIONS, COLUMN_COMPETITION_API_ID + " = ?", args(apiId));
	}

	public Competition loadCompetition(long id) {
		List<Competition> list = loadCompetitions(COLUMN_COMPETITION_ID + " = ?", args(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public List<Competition> loadCompetitionsForDate(String date) {
		return loadCompetitions(overlaps(COLUMN_COMPETITION_START_DATE, COLUMN_COMPETITION_END_DATE), args(date, date));
	}

	public List<Competition> loadCompetitionsForWeek(DateTime date) {
		return loadCompetitions(overlaps(COLUMN_COMPETITION_START_DATE, COLUMN_COMPETITION_END_DATE),
				args(sunday(date), monday(date)));
	}

	public List<Competition> loadCompetitionsByState(int state) {
		return loadCompetitions(COLUMN_COMPETITION_STATE + " = ?", args(state));
	}

	public List<Long> loadCompetitionApiIdsForWeek(DateTime date, int state) {
		return longs("SELECT " + COLUMN_COMPETITION_API_ID + " FROM " + TABLE_COMPETITIONS + " WHERE "
				+ COLUMN_COMPETITION_STATE + " = ? AND " + overlaps(COLUMN_COMPETITION_START_DATE, COLUMN_COMPETITION_END_DATE),
				args(state, sunday(date), monday(date)));
	}

	private List<Competition> loadCompetitions(String where, String[] whereArgs) {
		List<Competition> competitions = new ArrayList<Competition>();
		Cursor c = db().query(TABLE_COMPETITIONS, null, where, whereArgs, null, null,
				COLUMN_COMPETITION_START_DATE + ", " + COLUMN_COMPETITION_START_TIME);
		try {
			while (c.moveToNext()) {
				Competition competition = new Competition(c.getInt(c.getColumnIndexOrThrow(COLUMN_COMPETITION_STATE)),
						str(c, COLUMN_COMPETITION_START_DATE), str(c, COLUMN_COMPETITION_END_DATE),
						str(c, COLUMN_COMPETITION_START_TIME), str(c, COLUMN_COMPETITION_NAME),
						str(c, COLUMN_COMPETITION_DESCRIPTION), str(c, COLUMN_COMPETITION_LOCATION),
						str(c, COLUMN_COMPETITION_ACTIVITY), c.getInt(c.getColumnIndexOrThrow(COLUMN_COMPETITION_PRIORITY)));
				competition.setId(lng(c, COLUMN_COMPETITION_ID));
				competition.setApiId(lng(c, COLUMN_COMPETITION_API_ID));
				competition.setCoachName(str(c, COLUMN_COMPETITION_COACH_NAME));
				competitions.add(competition);
			}
		} finally {
			c.close();
		}
		return competitions;
	}

	/**
	 * Rows that start by the first argument and end on or after the second; a row without end
	 * date ends on its start date.
	 */
	private static String overlaps(String startColumn, String endColumn) {
		// An empty end date becomes null through NULLIF and COALESCE then uses the start date: an
		// event starting on a Saturday with no end matches a week query (Sunday, Monday) only if
		// that Saturday is on or after the Monday.
		return startColumn + " <= ? AND COALESCE(NULLIF(" + endColumn + ", ''), " + startColumn + ") >= ?";
	}

	/* ---------------------------------------------------------------------------------------
	 * Tests, test batteries and test results
	 * --------------------------------------------------------------------------------------- */

	public long addOrUpdateTestToDatabase(Test test) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TEST_API_ID, test.getApiId());
		// Tests are linked to a battery through this column; a test row holds one battery id, so
		// saving the same test with another battery id overwrites it.
		values.put(COLUMN_TEST_BATTERY_API_ID, test.getTestBatteryApiId());
		values.put(COLUMN_TEST_ACTIVITY, test.getActivity());
		values.put(COLUMN_TEST_NAME, test.getName());
		values.put(COLUMN_TEST_FIELDS, test.getFields());
		values.put(COLUMN_TEST_DESCRIPTION, test.getDescription());
		values.put(COLUMN_TEST_FORMULA, test.getFormula());
		values.put(COLUMN_TEST_COACH_NAME, test.getCoachName());
		// Passing 0 as local id makes the server id the only key; the row id is returned but not
		// set on the Test.
		return save(TABLE_TESTS, COLUMN_TEST_ID, 0, COLUMN_TEST_API_ID, test.getApiId(), values);
	}

	public void deleteTest(long apiId) {
		db().delete(TABLE_TESTS, COLUMN_TEST_API_ID + " = ?", args(apiId));
	}

	public List<Test> loadAllTests() {
		return loadTests(null, null);
	}

	public List<Long> loadAllTestApiIds() {
		return longs("SELECT " + COLUMN_TEST_API_ID + " FROM " + TABLE_TESTS, null);
	}

	public Test loadTestFromDatabase(long apiId) {
		List<Test> list = loadTests(COLUMN_TEST_API_ID + " = ?", args(apiId));
		return list.isEmpty() ? null : list.get(0);
	}

	private List<Test> loadTests(String where, String[] whereArgs) {
		List<Test> tests = new ArrayList<Test>();
		// Tests are listed by name, in batteries too.
		Cursor c = db().query(TABLE_TESTS, null, where, whereArgs, null, null, COLUMN_TEST_NAME);
		try {
			while (c.moveToNext()) {
				tests.add(new Test(lng(c, COLUMN_TEST_API_ID), lng(c, COLUMN_TEST_BATTERY_API_ID), str(c, COLUMN_TEST_ACTIVITY),
						str(c, COLUMN_TEST_NAME), str(c, COLUMN_TEST_FIELDS), str(c, COLUMN_TEST_DESCRIPTION),
						str(c, COLUMN_TEST_FORMULA), str(c, COLUMN_TEST_COACH_NAME)));
			}
		} finally {
			c.close();
		}
		return tests;
	}

	public long addOrUpdateTestBatteryToDatabase(TestBattery battery) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_BATTERY_API_ID, battery.getApiId());
		values.put(COLUMN_BATTERY_NAME, battery.getName());
		values.put(COLUMN_BATTERY_DESCRIPTION, battery.getDescription());
		values.put(COLUMN_BATTERY_COACH_NAME, battery.getCoachName());
		// Like tests, batteries are matched by server id alone.
		return save(TABLE_TEST_BATTERIES, COLUMN_BATTERY_ID, 0, COLUMN_BATTERY_API_ID, battery.getApiId(), values);
	}

	public void deleteTestBattery(long apiId) {
		db().delete(TABLE_TEST_BATTERIES, COLUMN_BATTERY_API_ID + " = ?", args(apiId));
	}

	public List<TestBattery> loadAllTestBatteries(boolean withTests) {
		return loadTestBatteries(null, null, withTests);
	}

	public List<Long> loadAllTestBatteryApiIds() {
		return longs("SELECT " + COLUMN_BATTERY_API_ID + " FROM " + TABLE_TEST_BATTERIES, null);
	}

	public TestBattery loadTestBatteryFromDatabase(long apiId, boolean withTests) {
		List<TestBattery> list = loadTestBatteries(COLUMN_BATTERY_API_ID + " = ?", args(apiId), withTests);
		return list.isEmpty() ? null : list.get(0);
	}

	private List<TestBattery> loadTestBatteries(String where, String[] whereArgs, boolean withTests) {
		List<TestBattery> batteries = new ArrayList<TestBattery>();
		// Batteries are listed by name.
		Cursor c = db().query(TABLE_TEST_BATTERIES, null, where, whereArgs, null, null, COLUMN_BATTERY_NAME);
		try {
			while (c.moveToNext()) {
				batteries.add(new TestBattery(lng(c, COLUMN_BATTERY_API_ID), str(c, COLUMN_BATTERY_NAME),
						str(c, COLUMN_BATTERY_DESCRIPTION), str(c, COLUMN_BATTERY_COACH_NAME)));
			}
		} finally {
			c.close();
		}
		if (withTests) {
			for (TestBattery battery : batteries) {
				// Each battery's tests are found through their stored battery server id, after the
				// battery cursor is closed.
				battery.setTests(loadTests(COLUMN_TEST_BATTERY_API_ID + " = ?", args(battery.getApiId())));
			}
		}
		return batteries;
	}

	/**
	 * Saves the result and replaces its attempts and conditions: those of each of its tests, or,
	 * for a result without tests, its own for its test.
	 */
	public long addOrUpdateTestResultToDatabase(TestResult result) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TEST_RESULT_API_ID, result.getApiId());
		values.put(COLUMN_TEST_RESULT_STATUS, result.getStatus());
		values.put(COLUMN_TEST_RESULT_TEST_API_ID, result.getTestApiId());
		values.put(COLUMN_TEST_RESULT_TEST_BATTERY_API_ID, result.getTestBatteryApiId());
		values.put(COLUMN_TEST_RESULT_DATE, result.getDate());
		long id = save(TABLE_TEST_RESULTS, COLUMN_TEST_RESULT_ID, result.getId(), COLUMN_TEST_RESULT_API_ID,
				result.getApiId(), values);
		// Attempts and conditions reference this local row id, so it must be set before they are
		// saved.
		result.setId(id);
		// A battery result stores one set per test, under that test's server id.
		if (result.getTests() != null) {
			for (Test test : result.getTests()) {
				saveAttempts(id, test.getApiId(), test.getAttempts(), test.getCondition());
			}
		} else {
			// A single-test result stores its own attempts and condition under its test's server
			// id.
			saveAttempts(id, result.getTestApiId(), result.getAttempts(), result.getCondition());
		}
		return id;
	}

	private void saveAttempts(long resultId, long testApiId, List<TestAttempt> attempts, TestCondition condition) {
		// Attempts and conditions share the column names used by this filter, keyed by result row
		// and test server id.
		String where = COLUMN_TEST_ATTEMPT_TEST_RESULT_ID + " = ? AND " + COLUMN_TEST_ATTEMPT_TEST_API_ID + " = ?";
		// Deleting before inserting replaces the stored set: a null list leaves no attempts, a
		// null condition no condition row.
		db().delete(TABLE_TEST_ATTEMPTS, where, args(resultId, testApiId));
		db().delete(TABLE_TEST_CONDITIONS, where, args(resultId, testApiId));
		if (attempts != null) {
			for (TestAttempt attempt : attempts) {
				// Attempts are inserted in list order, which loadTestAttempts restores by row id.
				ContentValues values = new ContentValues();
				values.put(COLUMN_TEST_ATTEMPT_TEST_RESULT_ID, resultId);
				values.put(COLUMN_TEST_ATTEMPT_TEST_API_ID, testApiId);
				values.put(COLUMN_TEST_ATTEMPT_DATE, attempt.getDate());
				values.put(COLUMN_TEST_ATTEMPT_FLD_REPETITIONS, attempt.getRepetitions());
				values.put(COLUMN_TEST_ATTEMPT_FLD_DURATION, attempt.getDuration());
				values.put(COLUMN_TEST_ATTEMPT_FLD_LENGTH, attempt.getLength());
				values.put(COLUMN_TEST_ATTEMPT_FLD_SPEED, attempt.getSpeed());
				values.put(COLUMN_TEST_ATTEMPT_FLD_CADENCE, attempt.getCadence());
				values.put(COLUMN_TEST_ATTEMPT_FLD_STROKES, attempt.getStrokes());
				values.put(COLUMN_TEST_ATTEMPT_FLD_POWER, attempt.getPower());
				values.put(COLUMN_TEST_ATTEMPT_FLD_HR, attempt.getHeartRate());
				values.put(COLUMN_TEST_ATTEMPT_FLD_AVG_HR, attempt.getAverageHeartRate());
				values.put(COLUMN_TEST_ATTEMPT_FLD_MAX_HR, attempt.getMaxHeartRate());
				values.put(COLUMN_TEST_ATTEMPT_FLD_LACTATE, attempt.getLactate());
				values.put(COLUMN_TEST_ATTEMPT_FLD_MASS, attempt.getMass());
				values.put(COLUMN_TEST_ATTEMPT_FLD_POINTS, attempt.getPoints());
				values.put(COLUMN_TEST_ATTEMPT_FLD_VALUE, attempt.getValue());
				values.put(COLUMN_TEST_ATTEMPT_FLD_FORMULA, attempt.getFormula());
				values.put(COLUMN_TEST_ATTEMPT_FLD_PERCENTAGE, attempt.getPercentage());
				db().insert(TABLE_TEST_ATTEMPTS, null, values);
			}
		}
		if (condition != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_TEST_CONDITION_TEST_RESULT_ID, resultId);
			values.put(COLUMN_TEST_CONDITION_TEST_API_ID, testApiId);
			values.put(COLUMN_TEST_CONDITION_FLD_WEATHER, condition.getWeather());
			values.put(COLUMN_TEST_CONDITION_FLD_EQUIPMENT, condition.getEquipment());
			values.put(COLUMN_TEST_CONDITION_FLD_COMMENT, condition.getComment());
			db().insert(TABLE_TEST_CONDITIONS, null, values);
		}
	}

	/**
	 * Deletes the result; one known to the server is kept in the deleted table for upload.
	 */
	public void deleteTestResult(TestResult result) {
		// Removes by local id only; the deletion record is made only for a result the server
		// knows.
		deleteTestResult(result.getId());
		if (result.getApiId() != 0) {
			addOrUpdateDeletedObject(DeletedObject.buildFrom(result));
		}
	}

	/**
	 * Deletes the result with the given local id, with its attempts and conditions.
	 */
	public void deleteTestResult(long id) {
		// Attempts and conditions go before the result row, so none are left pointing at it.
		db().delete(TABLE_TEST_ATTEMPTS, COLUMN_TEST_ATTEMPT_TEST_RESULT_ID + " = ?", args(id));
		db().delete(TABLE_TEST_CONDITIONS, COLUMN_TEST_CONDITION_TEST_RESULT_ID + " = ?", args(id));
		db().delete(TABLE_TEST_RESULTS, COLUMN_TEST_RESULT_ID + " = ?", args(id));
	}

	public void deleteTestResultByApiId(long apiId) {
		// Every local row with the server id is deleted along with its attempts and conditions.
		for (long id : longs("SELECT " + COLUMN_TEST_RESULT_ID + " FROM " + TABLE_TEST_RESULTS + " WHERE "
				+ COLUMN_TEST_RESULT_API_ID + " = ?", args(apiId))) {
			deleteTestResult(id);
		}
	}

	public TestResult loadTestResultFromDatabase(long id) {
		List<TestResult> list = loadTestResults(COLUMN_TEST_RESULT_ID + " = ?", args(id));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * All results with either status, latest first, each with its test (single test) or its
	 * battery's tests, and their attempts and conditions in this result: a single test's also on
	 * the result itself, where they are uploaded.
	 */
	public List<TestResult> loadTestResultsAllTime(int status1, int status2) {
		List<TestResult> results = loadTestResults(COLUMN_TEST_RESULT_STATUS + " IN (?, ?)", args(status1, status2));
		for (TestResult result : results) {
			// A nonzero battery id makes this a battery result; otherwise the single test id is
			// used.
			if (result.getTestBatteryApiId() != 0) {
				TestBattery battery = loadTestBatteryFromDatabase(result.getTestBatteryApiId(), true);
				// A battery missing locally leaves the result without tests.
				if (battery != null) {
					// Loaded with withTests, so the tests list is set, possibly empty.
					for (Test test : battery.getTests()) {
						// Attempts and condition are looked up by this result's row id, so each
						// result shows its own data on the shared test objects.
						test.setAttempts(loadTestAttempts(result.getId(), test.getApiId()));
						test.setCondition(loadTestConditionFromDatabase(result.getId(), test.getApiId()));
					}
					result.setTestBattery(battery);
					result.setTests(battery.getTests());
				}
			} else {
				Test test = loadTestFromDatabase(result.getTestApiId());
				if (test != null) {
					test.setAttempts(loadTestAttempts(result.getId(), test.getApiId()));
					test.setCondition(loadTestConditionFromDatabase(result.getId(), test.getApiId()));
					result.setTest(test);
					// The same attempts list is also put on the result for upload.
					result.setAttempts(test.getAttempts());
					result.setCondition(test.getCondition());
				}
			}
		}
		return results;
	}

	public List<TestResult> loadTestResultsForDate(String date) {
		// Compares the day part of the stored date, whatever the status.
		return loadTestResults(DAY_OF_TEST_RESULT + " = ?", args(date));
	}

	public List<TestResult> loadTestResultsForWeek(DateTime date, int status1, int status2) {
		return loadTestResults(COLUMN_TEST_RESULT_STATUS + " IN (?, ?) AND " + DAY_OF_TEST_RESULT + " BETWEEN ? AND ?",
				args(status1, status2, monday(date), sunday(date)));
	}

	/**
	 * Server ids of the results with the status in the date's week, or of all of them for a null
	 * date.
	 */
	public List<Long> loadTestResultApiIds(DateTime date, int status) {
		String sql = "SELECT " + COLUMN_TEST_RESULT_API_ID + " FROM " + TABLE_TEST_RESULTS + " WHERE "
				+ COLUMN_TEST_RESULT_STATUS + " = ?";
		// A null date drops the week filter and its two arguments.
		if (date == null) {
			return longs(sql, args(status));
		}
		return longs(sql + " AND " + DAY_OF_TEST_RESULT + " BETWEEN ? AND ?", args(status, monday(date), sunday(date)));
	}

	/**
	 * First ten characters of the result date, matched against "yyyy-MM-dd" days.
	 */
	private static final String DAY_OF_TEST_RESULT = "substr(" + COLUMN_TEST_RESULT_DATE + ", 1, 10)";

	private List<TestResult> loadTestResults(String where, String[] whereArgs) {
		List<TestResult> results = new ArrayList<TestResult>();
		// Latest date first; row ids break ties so the later saved result comes first.
		Cursor c = db().query(TABLE_TEST_RESULTS, null, where, whereArgs, null, null,
				COLUMN_TEST_RESULT_DATE + " DESC, " + COLUMN_TEST_RESULT_ID + " DESC");
		try {
			while (c.moveToNext()) {
				results.add(new TestResult(lng(c, COLUMN_TEST_RESULT_ID), lng(c, COLUMN_TEST_RESULT_API_ID),
						c.getInt(c.getColumnIndexOrThrow(COLUMN_TEST_RESULT_STATUS)), lng(c, COLUMN_TEST_RESULT_TEST_API_ID),
						lng(c, COLUMN_TEST_RESULT_TEST_BATTERY_API_ID), str(c, COLUMN_TEST_RESULT_DATE)));
			}
		} finally {
			c.close();
		}
		return results;
	}

	/**
	 * The attempts of a test in a result, in the order they were saved.
	 */
	public List<TestAttempt> loadTestAttempts(long testResultId, long testApiId) {
		List<TestAttempt> attempts = new ArrayList<TestAttempt>();
		Cursor c = db().query(TABLE_TEST_ATTEMPTS, null, COLUMN_TEST_ATTEMPT_TEST_RESULT_ID + " = ? AND "
				+ COLUMN_TEST_ATTEMPT_TEST_API_ID + " = ?", args(testResultId, testApiId), null, null, COLUMN_TEST_ATTEMPT_ID);
		try {
			while (c.moveToNext()) {
				attempts.add(new TestAttempt(lng(c, COLUMN_TEST_ATTEMPT_ID), testResultId, testApiId,
						str(c, COLUMN_TEST_ATTEMPT_DATE), str(c, COLUMN_TEST_ATTEMPT_FLD_REPETITIONS),
						str(c, COLUMN_TEST_ATTEMPT_FLD_DURATION), str(c, COLUMN_TEST_ATTEMPT_FLD_LENGTH),
						str(c, COLUMN_TEST_ATTEMPT_FLD_SPEED), str(c, COLUMN_TEST_ATTEMPT_FLD_CADENCE),
						str(c, COLUMN_TEST_ATTEMPT_FLD_STROKES), str(c, COLUMN_TEST_ATTEMPT_FLD_POWER),
						str(c, COLUMN_TEST_ATTEMPT_FLD_HR), str(c, COLUMN_TEST_ATTEMPT_FLD_AVG_HR),
						str(c, COLUMN_TEST_ATTEMPT_FLD_MAX_HR), str(c, COLUMN_TEST_ATTEMPT_FLD_LACTATE),
						str(c, COLUMN_TEST_ATTEMPT_FLD_MASS), str(c, COLUMN_TEST_ATTEMPT_FLD_POINTS),
						str(c, COLUMN_TEST_ATTEMPT_FLD_VALUE), str(c, COLUMN_TEST_ATTEMPT_FLD_FORMULA),
						str(c, COLUMN_TEST_ATTEMPT_FLD_PERCENTAGE)));
			}
		} finally {
			c.close();
		}
		return attempts;
	}

	public TestCondition loadTestConditionFromDatabase(long testResultId, long testApiId) {
		TestCondition condition = null;
		Cursor c = db().query(TABLE_TEST_CONDITIONS, null, COLUMN_TEST_CONDITION_TEST_RESULT_ID + " = ? AND "
				+ COLUMN_TEST_CONDITION_TEST_API_ID + " = ?", args(testResultId, testApiId), null, null, null);
		try {
			// saveAttempts keeps at most one condition row per result and test, so the first row
			// is the only one.
			if (c.moveToFirst()) {
				condition = new TestCondition(str(c, COLUMN_TEST_CONDITION_FLD_WEATHER),
						str(c, COLUMN_TEST_CONDITION_FLD_EQUIPMENT), str(c, COLUMN_TEST_CONDITION_FLD_COMMENT));
			}
		} finally {
			c.close();
		}
		return condition;
	}

	/* ---------------------------------------------------------------------------------------
	 * Deleted objects and last updates
	 * --------------------------------------------------------------------------------------- */

	public long addOrUpdateDeletedObject(DeletedObject deletedObject) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_DELETED_TYPE, deletedObject.getType());
		values.put(COLUMN_DELETED_STATE, deletedObject.getState());
		values.put(COLUMN_DELETED_API_ID, deletedObject.getApiId());
		values.put(COLUMN_DELETED_DATE, deletedObject.getDate());
		// A null server column makes the local id the only key, so each call with id 0 inserts a
		// new row even for a server id already recorded.
		long id = save(TABLE_DELETED, COLUMN_DELETED_ID, deletedObject.getId(), null, 0, values);
		deletedObject.setId(id);
		return id;
	}

	/**
	 * Server ids of the deleted objects of the type (DeletedObject.TYPE_*), uploaded or not.
	 */
	public List<Long> loadDeletedApiIds(int type) {
		// No state filter: both waiting and uploaded records count.
		return longs("SELECT " + COLUMN_DELETED_API_ID + " FROM " + TABLE_DELETED + " WHERE " + COLUMN_DELETED_TYPE
				+ " = ?", args(type));
	}

	/**
	 * Deleted objects of the type in the state (0 = waiting for upload).
	 */
	public List<DeletedObject> loadDeletedObjects(int type, int state) {
		List<DeletedObject> deletedObjects = new ArrayList<DeletedObject>();
		Cursor c = db().query(TABLE_DELETED, null, COLUMN_DELETED_TYPE + " = ? AND " + COLUMN_DELETED_STATE + " = ?",
				args(type, state), null, null, null);
		try {
			while (c.moveToNext()) {
				// The type and state come from the arguments, so they are not read from the row.
				deletedObjects.add(new DeletedObject(lng(c, COLUMN_DELETED_ID), type, state, lng(c, COLUMN_DELETED_API_ID),
						str(c, COLUMN_DELETED_DATE)));
			}
		} finally {
			c.close();
		}
		return deletedObjects;
	}

	/**
	 * The type's last update, or a never-updated one (timestamp 0) if none is stored.
	 */
	public LastUpdate loadLastUpdate(int type) {
		// The cast chooses the private String overload; a bare null would match the DateTime one
		// too and fail to compile.
		return loadLastUpdate(type, (String) null);
	}

	/**
	 * The type's last update for the week of the date.
	 */
	public LastUpdate loadLastUpdate(int type, DateTime date) {
		// A week's update is keyed by the string of its Monday, so any day of the week finds the
		// same row.
		return loadLastUpdate(type, monday(date));
	}

	private LastUpdate loadLastUpdate(int type, String date) {
		// Returned unchanged when no row matches.
		LastUpdate lastUpdate = new LastUpdate(type, date);
		Cursor c = db().query(TABLE_LAST_UPDATE, null, lastUpdateWhere(date), lastUpdateArgs(type, date), null, null, null);
		try {
			if (c.moveToFirst()) {
				// The force column is stored as 0 or 1 and read back with != 0.
				lastUpdate = new LastUpdate(lng(c, COLUMN_UPDATE_ID), lng(c, COLUMN_UPDATE_USER_ID), type,
						lng(c, COLUMN_UPDATE_TIMESTAMP), str(c, COLUMN_UPDATE_DATE), lng(c, COLUMN_UPDATE_FORCE) != 0);
			}
		} finally {
			c.close();
		}
		return lastUpdate;
	}

	/**
	 * Records that the update was made now.
	 */
	public long addOrUpdateLastUpdateToDatabase(LastUpdate lastUpdate) {
		// The object itself gets the new timestamp, so the caller sees the stored time.
		lastUpdate.setTimestamp(System.currentTimeMillis());
		ContentValues values = new ContentValues();
		values.put(COLUMN_UPDATE_USER_ID, lastUpdate.getUserId());
		values.put(COLUMN_UPDATE_TYPE, lastUpdate.getType());
		values.put(COLUMN_UPDATE_TIMESTAMP, lastUpdate.getTimestamp());
		values.put(COLUMN_UPDATE_DATE, lastUpdate.getDate());
		// Every save clears the force flag.
		values.put(COLUMN_UPDATE_FORCE, 0);
		long id = lastUpdate.getId();
		// With no id the row for the same type and week is looked up, so each pair keeps one row.
		if (id == 0) {
			List<Long> ids = longs("SELECT " + COLUMN_UPDATE_ID + " FROM " + TABLE_LAST_UPDATE + " WHERE "
					+ lastUpdateWhere(lastUpdate.getDate()), lastUpdateArgs(lastUpdate.getType(), lastUpdate.getDate()));
			id = ids.isEmpty() ? 0 : ids.get(0);
		}
		// The null server column makes the id found above the only key.
		id = save(TABLE_LAST_UPDATE, COLUMN_UPDATE_ID, id, null, 0, values);
		lastUpdate.setId(id);
		return id;
	}

	private static String lastUpdateWhere(String date) {
		// A null date needs IS NULL, because "= NULL" never matches in SQL.
		return COLUMN_UPDATE_TYPE + " = ? AND " + COLUMN_UPDATE_DATE + (date == null ? " IS NULL" : " = ?");
	}

	private static String[] lastUpdateArgs(int type, String date) {
		// The argument count must match the placeholders lastUpdateWhere wrote.
		return date == null ? args(type) : args(type, date);
	}

	/* ---------------------------------------------------------------------------------------
	 * Member profile, address and contacts (linked by the member's server id)
	 * --------------------------------------------------------------------------------------- */

	/**
	 * Saves the profile by its member id. The picture id and URL come from the server and are
	 * kept when the profile carries none (as one built from the edit form).
	 */
	public long addOrUpdateMemberProfile(MemberFullProfile profile) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROFILE_MEMBER_API_ID, profile.getMemberApiId());
		values.put(COLUMN_PROFILE_STATE, profile.getState());
		values.put(COLUMN_PROFILE_FIRST_NAME, profile.getFirstName());
		values.put(COLUMN_PROFILE_LAST_NAME, profile.getLastName());
		values.put(COLUMN_PROFILE_GENDER, profile.getGender());
		values.put(COLUMN_PROFILE_BIRTHDAY, profile.getBirthday());
		values.put(COLUMN_PROFILE_PHONE, profile.getPhone());
		values.put(COLUMN_PROFILE_EMAIL, profile.getEmail());
		values.put(COLUMN_PROFILE_SCHOOL, profile.getSchool());
		// A 0 picture id omits the column, so an update keeps the stored one instead of
		// overwriting it.
		if (profile.getPictureId() != 0) {
			values.put(COLUMN_PROFILE_PICTURE_ID, profile.getPictureId());
		}
		// The small picture is always written, null included.
		values.put(COLUMN_PROFILE_PICTURE64, profile.getPicture64());
		// A null large picture URL likewise leaves the stored one untouched.
		if (profile.getPicture440() != null) {
			values.put(COLUMN_PROFILE_PICTURE_440, profile.getPicture440());
		}
		values.put(COLUMN_PROFILE_HEART_TROUBLE, profile.getHeartTrouble());
		values.put(COLUMN_PROFILE_CHEST_PAINS, profile.getChestPains());
		values.put(COLUMN_PROFILE_DIZZINESS, profile.getDizziness());
		values.put(COLUMN_PROFILE_BLOOD_PRESSURE, profile.getBloodPressureHigh());
		values.put(COLUMN_PROFILE_BONE_JOINT_PROBLEMS, profile.getBoneJointProblems());
		values.put(COLUMN_PROFILE_BEEN_HOSPITAL, profile.getBeenHospital());
		values.put(COLUMN_PROFILE_TAKING_MEDICATION, profile.getTakingMedication());
		values.put(COLUMN_PROFILE_BREATHING_DIFFICULTIES, profile.getBreathingDifficulties());
		values.put(COLUMN_PROFILE_DIABETES_EPILEPSY, profile.getDiabetesEpilepsy());
		values.put(COLUMN_PROFILE_ALLERGY, profile.getAllergy());
		values.put(COLUMN_PROFILE_OTHER_REASON, profile.getOtherReason());
		values.put(COLUMN_PROFILE_TRAINING_HISTORY, profile.getTrainingHistory());
		values.put(COLUMN_PROFILE_PHYSICAL_ACTIVITY, profile.getPhysicalActivity());
		values.put(COLUMN_PROFILE_BEST_RESULTS, profile.getBestResults());
		values.put(COLUMN_PROFILE_COMMENTS, profile.getComments());
		// Keyed only by member server id, so each member keeps one profile row.
		return save(TABLE_MEMBER_PROFILE, COLUMN_PROFILE_ID, 0, COLUMN_PROFILE_MEMBER_API_ID, profile.getMemberApiId(), values);
	}

	public MemberProfile loadMemberProfileFromDatabase(long memberApiId, boolean withAddress, boolean withContacts) {
		MemberFullProfile profile = null;
		Cursor c = db().query(TABLE_MEMBER_PROFILE, null, COLUMN_PROFILE_MEMBER_API_ID + " = ?", args(memberApiId), null,
				null, null);
		try {
			if (c.moveToFirst()) {
				// Always built as MemberFullProfile, which loadMemberFullProfileFromDatabase
				// depends on when it casts.
				profile = new MemberFullProfile(lng(c, COLUMN_PROFILE_ID), memberApiId,
						c.getInt(c.getColumnIndexOrThrow(COLUMN_PROFILE_STATE)), str(c, COLUMN_PROFILE_FIRST_NAME),
						str(c, COLUMN_PROFILE_LAST_NAME), str(c, COLUMN_PROFILE_GENDER), str(c, COLUMN_PROFILE_BIRTHDAY),
						str(c, COLUMN_PROFILE_PHONE), str(c, COLUMN_PROFILE_EMAIL), str(c, COLUMN_PROFILE_SCHOOL),
						lng(c, COLUMN_PROFILE_PICTURE_ID), str(c, COLUMN_PROFILE_PICTURE64), str(c, COLUMN_PROFILE_PICTURE_440),
						str(c, COLUMN_PROFILE_HEART_TROUBLE), str(c, COLUMN_PROFILE_CHEST_PAINS),
						str(c, COLUMN_PROFILE_DIZZINESS), str(c, COLUMN_PROFILE_BLOOD_PRESSURE),
						str(c, COLUMN_PROFILE_BONE_JOINT_PROBLEMS), str(c, COLUMN_PROFILE_BEEN_HOSPITAL),
						str(c, COLUMN_PROFILE_TAKING_MEDICATION), str(c, COLUMN_PROFILE_BREATHING_DIFFICULTIES),
						str(c, COLUMN_PROFILE_DIABETES_EPILEPSY), str(c, COLUMN_PROFILE_ALLERGY),
						str(c, COLUMN_PROFILE_OTHER_REASON), str(c, COLUMN_PROFILE_TRAINING_HISTORY),
						str(c, COLUMN_PROFILE_PHYSICAL_ACTIVITY), str(c, COLUMN_PROFILE_BEST_RESULTS),
						str(c, COLUMN_PROFILE_COMMENTS));
			}
		} finally {
			c.close();
		}
		// Address and contacts are loaded by member id after the profile cursor is closed.
		if (profile != null && withAddress) {
			profile.setAddress(loadAddress(memberApiId));
		}
		if (profile != null && withContacts) {
			profile.setContacts(loadContacts(memberApiId));
		}
		return profile;
	}

	/**
	 * The profile with its address and contacts, or null.
	 */
	public MemberFullProfile loadMemberFullProfileFromDatabase(int memberApiId) {
		// The cast holds because the loader builds only MemberFullProfile objects, or returns
		// null.
		return (MemberFullProfile) loadMemberProfileFromDatabase(memberApiId, true, true);
	}

	/**
	 * Saves the member's one address.
	 */
	public long addOrUpdateAddress(Address address) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ADDRESS_MEMBER_API_ID, address.getMemberApiId());
		values.put(COLUMN_ADDRESS_COUNTRY, address.getCountry());
		values.put(COLUMN_ADDRESS_STATE, address.getState());
		values.put(COLUMN_ADDRESS_CITY, address.getCity());
		values.put(COLUMN_ADDRESS_ZIP, address.getZip());
		values.put(COLUMN_ADDRESS_STREET, address.getStreet());
		values.put(COLUMN_ADDRESS_HOUSE, address.getHouse());
		values.put(COLUMN_ADDRESS_APARTMENT, address.getApartment());
		// Keyed only by member server id, so a second save replaces the member's one address row.
		return save(TABLE_MEMBER_ADDRESS, COLUMN_ADDRESS_ID, 0, COLUMN_ADDRESS_MEMBER_API_ID, address.getMemberApiId(), values);
	}

	public void deleteAddress(long memberApiId) {
		db().delete(TABLE_MEMBER_ADDRESS, COLUMN_ADDRESS_MEMBER_API_ID + " = ?", args(memberApiId));
	}

	private Address loadAddress(long memberApiId) {
		Address address = null;
		Cursor c = db().query(TABLE_MEMBER_ADDRESS, null, COLUMN_ADDRESS_MEMBER_API_ID + " = ?", args(memberApiId), null,
				null, null);
		try {
			if (c.moveToFirst()) {
				address = new Address(memberApiId, str(c, COLUMN_ADDRESS_COUNTRY), str(c, COLUMN_ADDRESS_STATE),
						str(c, COLUMN_ADDRESS_CITY), str(c, COLUMN_ADDRESS_ZIP), str(c, COLUMN_ADDRESS_STREET),
						str(c, COLUMN_ADDRESS_HOUSE), str(c, COLUMN_ADDRESS_APARTMENT));
			}
		} finally {
			c.close();
		}
		return address;
	}

	/**
	 * Server ids of the member's contacts.
	 */
	public List<Long> loadContactIdsFromDatabase(long memberApiId) {
		return longs("SELECT " + COLUMN_CONTACT_API_ID + " FROM " + TABLE_MEMBER_CONTACTS + " WHERE "
				+ COLUMN_CONTACT_MEMBER_API_ID + " = ?", args(memberApiId));
	}

	/**
	 * Saves a contact: one from the server (byApiId) by its server id, one from the edit form by
	 * its local id.
	 */
	public long addOrUpdateContact(Contact contact, boolean byApiId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CONTACT_API_ID, contact.getApiId());
		values.put(COLUMN_CONTACT_MEMBER_API_ID, contact.getMemberApiId());
		values.put(COLUMN_CONTACT_NAME, contact.getName());
		values.put(COLUMN_CONTACT_PHONE, contact.getPhone());
		values.put(COLUMN_CONTACT_EMAIL, contact.getEmail());
		// A contact from the server is found by its server id; one from the form by its local id,
		// and one without either is inserted.
		long id = byApiId
				? save(TABLE_MEMBER_CONTACTS, COLUMN_CONTACT_ID, 0, COLUMN_CONTACT_API_ID, contact.getApiId(), values)
				: save(TABLE_MEMBER_CONTACTS, COLUMN_CONTACT_ID, contact.getId(), null, 0, values);
		contact.setId(id);
		return id;
	}

	public void deleteContact(long apiId) {
		db().delete(TABLE_MEMBER_CONTACTS, COLUMN_CONTACT_API_ID + " = ?", args(apiId));
	}

	public void deleteContactById(long id) {
		db().delete(TABLE_MEMBER_CONTACTS, COLUMN_CONTACT_ID + " = ?", args(id));
	}

	private List<Contact> loadContacts(long memberApiId) {
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor c = db().query(TABLE_MEMBER_CONTACTS, null, COLUMN_CONTACT_MEMBER_API_ID + " = ?", args(memberApiId), null,
				null, COLUMN_CONTACT_ID);
		try {
			while (c.moveToNext()) {
				Contact contact = new Contact(memberApiId, str(c, COLUMN_CONTACT_NAME), str(c, COLUMN_CONTACT_PHONE),
						str(c, COLUMN_CONTACT_EMAIL));
				contact.setId(lng(c, COLUMN_CONTACT_ID));
				contact.setApiId(lng(c, COLUMN_CONTACT_API_ID));
				contacts.add(contact);
			}
		} finally {
			c.close();
		}
		return contacts;
	}

	/* ---------------------------------------------------------------------------------------
	 * Exercises and exercise categories (local only)
	 * --------------------------------------------------------------------------------------- */

	/**
	 * The default category (id 0) followed by the stored ones by name.
	 */
	public ArrayList<ExerciseCategory> loadAllExerciseCategories() {
		ArrayList<ExerciseCategory> categories = new ArrayList<ExerciseCategory>();
		// The default category is not stored; it is added in front so index 0 always holds it.
		categories.add(ExerciseCategory.getDefaultCategory());
		categories.addAll(loadExerciseCategories(null, null));
		return categories;
	}

	public ExerciseCategory loadExerciseCategory(long id) {
		List<ExerciseCategory> list = loadExerciseCategories(COLUMN_EX_CAT_ID + " = ?", args(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public long addOrUpdateExerciseCategory(ExerciseCategory category) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_EX_CAT_NAME, category.getName());
		values.put(COLUMN_EX_CAT_DESCRIPTION, category.getDescription());
		long id = save(TABLE_EX_CATEGORIES, COLUMN_EX_CAT_ID, category.getId(), null, 0, values);
		category.setId(id);
		return id;
	}

	/**
	 * Deletes the category and either its exercises or, keeping them, moves them to the default
	 * category.
	 */
	public void deleteExerciseCategory(long id, boolean withExercises) {
		if (withExercises) {
			// Removes the category's exercises outright.
			db().delete(TABLE_EXERCISES, COLUMN_EX_CATEGORY_ID + " = ?", args(id));
		} else {
			ContentValues values = new ContentValues();
			// Otherwise they move to category id 0, the default one.
			values.put(COLUMN_EX_CATEGORY_ID, 0);
			db().update(TABLE_EXERCISES, values, COLUMN_EX_CATEGORY_ID + " = ?", args(id));
		}
		db().delete(TABLE_EX_CATEGORIES, COLUMN_EX_CAT_ID + " = ?", args(id));
	}

	private List<ExerciseCategory> loadExerciseCategories(String where, String[] whereArgs) {
		List<ExerciseCategory> categories = new ArrayList<ExerciseCategory>();
		Cursor c = db().query(TABLE_EX_CATEGORIES, null, where, whereArgs, null, null, COLUMN_EX_CAT_NAME);
		try {
			while (c.moveToNext()) {
				ExerciseCategory category = new ExerciseCategory(str(c, COLUMN_EX_CAT_NAME), str(c, COLUMN_EX_CAT_DESCRIPTION));
				category.setId(lng(c, COLUMN_EX_CAT_ID));
				categories.add(category);
			}
		} finally {
			c.close();
		}
		return categories;
	}

	/**
	 * One list of exercises per category of loadAllExerciseCategories, in the same order;
	 * exercises of no stored category are in the default category's list.
	 */
	public List<List<Exercise>> loadAllExercises() {
		List<ExerciseCategory> categories = loadAllExerciseCategories();
		// Maps each category id to the list also placed in result, so filling the map fills result
		// in category order.
		Map<Long, List<Exercise>> byCategory = new LinkedHashMap<Long, List<Exercise>>();
		List<List<Exercise>> result = new ArrayList<List<Exercise>>();
		for (ExerciseCategory category : categories) {
			List<Exercise> exercises = new ArrayList<Exercise>();
			byCategory.put(category.getId(), exercises);
			result.add(exercises);
		}
		for (Exercise exercise : loadExercises(null, null)) {
			// An exercise whose category id matches no category lands in result.get(0), the
			// default list.
			List<Exercise> exercises = byCategory.get(exercise.getCategoryId());
			(exercises != null ? exercises : result.get(0)).add(exercise);
		}
		return result;
	}

	public Exercise loadExercise(long id) {
		List<Exercise> list = loadExercises(COLUMN_EX_ID + " = ?", args(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public long addOrUpdateExerciseToDatabase(Exercise exercise) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_EX_STATUS, exercise.getStatus());
		values.put(COLUMN_EX_CATEGORY_ID, exercise.getCategoryId());
		values.put(COLUMN_EX_DESCRIPTION, exercise.getDescription());
		long id = save(TABLE_EXERCISES, COLUMN_EX_ID, exercise.getId(), null, 0, values);
		exercise.setId(id);
		return id;
	}

	public void deleteExercise(long id) {
		db().delete(TABLE_EXERCISES, COLUMN_EX_ID + " = ?", args(id));
	}

	private List<Exercise> loadExercises(String where, String[] whereArgs) {
		List<Exercise> exercises = new ArrayList<Exercise>();
		// Exercises are sorted by description within every category.
		Cursor c = db().query(TABLE_EXERCISES, null, where, whereArgs, null, null, COLUMN_EX_DESCRIPTION);
		try {
			while (c.moveToNext()) {
				Exercise exercise = new Exercise(c.getInt(c.getColumnIndexOrThrow(COLUMN_EX_STATUS)),
						lng(c, COLUMN_EX_CATEGORY_ID), str(c, COLUMN_EX_DESCRIPTION));
				exercise.setId(lng(c, COLUMN_EX_ID));
				exercises.add(exercise);
			}
		} finally {
			c.close();
		}
		return exercises;
	}

	/* ---------------------------------------------------------------------------------------
	 * Helpers
	 * --------------------------------------------------------------------------------------- */

	private SQLiteDatabase db() {
		// Called per query; after the first open it returns the cached connection.
		return mHelper.getWritableDatabase();
	}

	/**
	 * Updates the row with the local id, else the row with the server id (apiColumn may be null),
	 * else inserts one; returns the row id.
	 */
	private long save(String table, String idColumn, long id, String apiColumn, long apiId, ContentValues values) {
		// update returns the count of changed rows, so a local id whose row is gone falls through
		// to the server id and then to an insert with a new id.
		if (id != 0 && db().update(table, values, idColumn + " = ?", args(id)) > 0) {
			return id;
		}
		if (apiColumn != null && apiId != 0) {
			List<Long> ids = longs("SELECT " + idColumn + " FROM " + table + " WHERE " + apiColumn + " = ?", args(apiId));
			if (!ids.isEmpty()) {
				// If several rows share the server id, only the first found is updated.
				db().update(table, values, idColumn + " = ?", args(ids.get(0)));
				return ids.get(0);
			}
		}
		// Android's insert returns -1 on failure, and that value then reaches the caller as the
		// id.
		return db().insert(table, null, values);
	}

	/**
	 * Like save, with the day as the second key of one-per-day rows.
	 */
	private long saveDaily(String table, String idColumn, long id, String dateColumn, String date, ContentValues values) {
		if (id == 0) {
			// Finds the day's row so a new object for an existing day updates it.
			List<Long> ids = longs("SELECT " + idColumn + " FROM " + table + " WHERE " + dateColumn + " = ?", args(date));
			id = ids.isEmpty() ? 0 : ids.get(0);
		}
		// No server column, so the local or found id is the only key.
		return save(table, idColumn, id, null, 0, values);
	}

	private void delete(String table, String idColumn, long id, String apiColumn, long apiId) {
		if (id != 0) {
			db().delete(table, idColumn + " = ?", args(id));
		} else if (apiId != 0) {
			// Reached only with a zero local id, so objects known by server id alone can be
			// removed.
			db().delete(table, apiColumn + " = ?", args(apiId));
		}
	}

	/**
	 * The first column of every row as a long (0 for null).
	 */
	private List<Long> longs(String sql, String[] selectionArgs) {
		List<Long> result = new ArrayList<Long>();
		Cursor c = db().rawQuery(sql, selectionArgs);
		try {
			while (c.moveToNext()) {
				// getLong reads a null column as 0, so COUNT and MAX queries without rows give 0.
				result.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return result;
	}

	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// Every value is turned into text, so args(-1) gives "-1" and a null value gives
			// "null".
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	private static String monday(DateTime date) {
		// Joda weeks start on Monday, so a Sunday date gives the Monday six days before.
		return date.withDayOfWeek(DateTimeConstants.MONDAY).toString("yyyy-MM-dd");
	}

	private static String sunday(DateTime date) {
		// Stays in the same Monday-based week, so a Monday date gives the Sunday six days later.
		return date.withDayOfWeek(DateTimeConstants.SUNDAY).toString("yyyy-MM-dd");
	}

	private static String str(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static long lng(Cursor c, String column) {
		return c.getLong(c.getColumnIndexOrThrow(column));
	}

	private static double dbl(Cursor c, String column) {
		return c.getDouble(c.getColumnIndexOrThrow(column));
	}

	private static Integer integer(Cursor c, String column) {
		int index = c.getColumnIndexOrThrow(column);
		// Checking isNull first gives null rather than the 0 that getInt returns for a NULL
		// column.
		return c.isNull(index) ? null : c.getInt(index);
	}
}
