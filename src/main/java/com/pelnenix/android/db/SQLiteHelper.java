/*
 * Defines the app's local SQLite schema and creates or migrates it. Every table and column name is
 * a public string constant, and each CREATE TABLE statement is built from those same constants, so
 * one name serves both the DDL and any query that uses it. SQLiteOpenHelper compares the version
 * stored in the file with DATABASE_VERSION. On a new file it calls onCreate, which builds all
 * tables at once. On an older file it calls onUpgrade, which enters a fall-through switch at the
 * stored version and runs every later upgradeToVersionN step in ascending order. No table declares
 * foreign keys, so links between tables exist only as matching integer values.
 */
package com.pelnenix.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelnenix.android.utils.LogUtils;

/**
 * Simple local database handling.
 *
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Columns of the metrics table. Apart from the id, state and user columns, every value is
	 * declared text, so SQLite stores numbers such as a weight as strings, and ORDER BY or
	 * comparisons on them are textual: '10' sorts before '9'.
	 */
	public static final String TABLE_METRICS = "daily_metrics";
	public static final String COLUMN_METRIC_ID = "_id";
	public static final String COLUMN_METRIC_STATE = "state";
	public static final String COLUMN_METRIC_DATE = "metric_date";
	public static final String COLUMN_METRIC_WEIGHT = "weight";
	public static final String COLUMN_METRIC_HEIGHT = "height";
	public static final String COLUMN_METRIC_SLEEP_HOURS = "sleep";
	public static final String COLUMN_METRIC_HEARTRATE = "heartrate";
	public static final String COLUMN_METRIC_HEARTRATE_STANDING = "heartrate_standing";
	public static final String COLUMN_METRIC_FATIGUE = "fatigue";
	public static final String COLUMN_METRIC_MUSCLEPAIN = "muscle_pain";
	public static final String COLUMN_METRIC_STRESS = "stress";
	public static final String COLUMN_METRIC_SLEEPQUALITY = "sleep_quality";
	public static final String COLUMN_METRIC_WORKLOAD = "work_load";
	public static final String COLUMN_METRIC_FAT_PERCENTAGE = "fat_percentage";
	public static final String COLUMN_METRIC_BP_SYSTOLIC = "bp_systolic";
	public static final String COLUMN_METRIC_BP_DIASTOLIC = "bp_diastolic";
    public static final String COLUMN_METRIC_USER = "user_id";

	/**
	 * Columns of the workouts table. The state column is named "_status", unlike "state" or
	 * "status" in other tables, so queries must use this constant rather than a guessed name. Rows
	 * carry both a local _id and a separate api_id.
	 */
	public static final String TABLE_WORKOUTS = "workouts";
	public static final String COLUMN_WORKOUT_ID = "_id";
	public static final String COLUMN_WORKOUT_STATE = "_status";
	public static final String COLUMN_WORKOUT_DATETIME = "wdatetime";
	public static final String COLUMN_WORKOUT_DURATION = "duration";
	public static final String COLUMN_WORKOUT_ROUTE = "route_name";
	public static final String COLUMN_WORKOUT_ACTIVITY = "activity_name";
	public static final String COLUMN_WORKOUT_DISTANCE = "distance";
	public static final String COLUMN_WORKOUT_CALORIES = "calories";
	public static final String COLUMN_WORKOUT_HR_AVG = "hr_avg";
	public static final String COLUMN_WORKOUT_HR_MAX = "hr_max";
	public static final String COLUMN_WORKOUT_INTENSITY = "intensity";
	public static final String COLUMN_WORKOUT_COMMENT = "comment";
	public static final String COLUMN_WORKOUT_Z0 = "z0";
	public static final String COLUMN_WORKOUT_Z1 = "z1";
	public static final String COLUMN_WORKOUT_Z2 = "z2";
	public static final String COLUMN_WORKOUT_Z3 = "z3";
    public static final String COLUMN_WORKOUT_SUGGESTION = "message";
    public static final String COLUMN_WORKOUT_TIMENOTSET = "timenotset";
    public static final String COLUMN_WORKOUT_MAX_SPEED = "max_speed";
    public static final String COLUMN_WORKOUT_USER = "user_id";
    public static final String COLUMN_WORKOUT_API_ID = "api_id";
    public static final String COLUMN_WORKOUT_CAD_AVG = "cad_avg";

	/**
	 * Columns of the waypoints table. workout_id is the only NOT NULL column in the whole schema.
	 * Nothing in the DDL ties it to workouts._id, so SQLite does not cascade deletes: removing a
	 * workout leaves its waypoints in place unless they are deleted too.
	 */
	public static final String TABLE_WAYPOINTS = "waypoints";
	public static final String COLUMN_WP_ID = "_id";
	public static final String COLUMN_WP_WORKOUT_ID = "workout_id";
	public static final String COLUMN_WP_TIME = "time";
	public static final String COLUMN_WP_LATITUDE = "lat";
	public static final String COLUMN_WP_LONGITUDE = "lon";
	public static final String COLUMN_WP_ALTITUDE = "alt";
    public static final String COLUMN_WP_HEART_RATE = "heart_rate";
    public static final String COLUMN_WP_CADENCE = "cadence";

    /**
     * Columns of the health problems table; start and end dates are stored as text.
     */
    public static final String TABLE_HEALTH_PROBLEMS = "health_problems";
    public static final String COLUMN_HEALTH_PROBLEM_ID = "_id";
    public static final String COLUMN_HEALTH_PROBLEM_STATUS = "status";
    public static final String COLUMN_HEALTH_PROBLEM_START_DATE = "start_date";
    public static final String COLUMN_HEALTH_PROBLEM_END_DATE = "end_date";
    public static final String COLUMN_HEALTH_PROBLEM_DESCRIPTION = "problem";
    public static final String COLUMN_HEALTH_PROBLEM_API_ID = "api_id";
    public static final String COLUMN_HEALTH_PROBLEM_USER = "user_id";

    /**
     * Columns of the exercises table. The "category" column holds an integer meant to match an
     * exercise_category _id, but no constraint enforces that match.
     */
    public static final String TABLE_EXERCISES = "exercises";
    public static final String COLUMN_EX_ID = "_id";
    public static final String COLUMN_EX_STATUS = "status";
    public static final String COLUMN_EX_CATEGORY_ID = "category";
    public static final String COLUMN_EX_DESCRIPTION = "description";
    public static final String COLUMN_EX_REPS = "reps";
    public static final String COLUMN_EX_TIME = "time";
    public static final String COLUMN_EX_DISTANCE = "distance";
    public static final String COLUMN_EX_WEIGHT = "weight";
    public static final String COLUMN_EX_HEIGHT = "height";
    public static final String COLUMN_EX_USER = "user_id";

    public static final String TABLE_EX_CATEGORIES = "exercise_category";
    public static final String COLUMN_EX_CAT_ID = "_id";
    public static final String COLUMN_EX_CAT_NAME = "name";
    public static final String COLUMN_EX_CAT_DESCRIPTION = "description";
    public static final String COLUMN_EX_CAT_USER = "user_id";

    /**
     * Columns of the bundles table. Its key column is "id" rather than the "_id" used by most
     * other tables, and COLUMN_BUNDLE_API_ID's value differs from the plain "api_id" used
     * elsewhere.
     */
    public static final String TABLE_HEART_RATE_BUNDLES = "heart_rate_bundles";
    public static final String COLUMN_BUNDLE_ID = "id";
    public static final String COLUMN_BUNDLE_API_ID = "bundle_api_id";
    public static final String COLUMN_BUNDLE_VALID_FROM = "valid_from";
    public static final String COLUMN_BUNDLE_VALID_UNTIL = "valid_until";

    /**
     * Columns of the training zones table. No primary key is declared, so rows are told apart only
     * by SQLite's implicit rowid and by the x and bundle_id values, which are not required to be
     * unique.
     */
    public static final String TABLE_TRAINING_ZONES = "training_zones";
    public static final String COLUMN_TRAINING_ZONE_X = "x";
    public static final String COLUMN_TRAINING_ZONE_BUNDLE_ID = "bundle_id";
    public static final String COLUMN_TRAINING_ZONE_NAME = "name";
    public static final String COLUMN_TRAINING_ZONE_ABBR = "abbr";
    public static final String COLUMN_TRAINING_ZONE_COLOR = "color";
    public static final String COLUMN_TRAINING_ZONE_MIN = "min";
    public static final String COLUMN_TRAINING_ZONE_MAX = "max";

    /**
     * Columns of the heart-rate zones table, also keyed on "id". It has exactly ten numbered value
     * columns, x1 to x10, so storing an eleventh value would need a new column and a new upgrade
     * step.
     */
    public static final String TABLE_HEART_RATE_ZONES = "heart_rate_zones";
    public static final String COLUMN_HR_ZONE_ID = "id";
    public static final String COLUMN_HR_ZONE_BUNDLE_ID = "bundle_id";
    public static final String COLUMN_HR_ZONE_WORKOUT_ID = "workout_id";
    public static final String COLUMN_HR_ZONE_X1 = "x1";
    public static final String COLUMN_HR_ZONE_X2 = "x2";
    public static final String COLUMN_HR_ZONE_X3 = "x3";
    public static final String COLUMN_HR_ZONE_X4 = "x4";
    public static final String COLUMN_HR_ZONE_X5 = "x5";
    public static final String COLUMN_HR_ZONE_X6 = "x6";
    public static final String COLUMN_HR_ZONE_X7 = "x7";
    public static final String COLUMN_HR_ZONE_X8 = "x8";
    public static final String COLUMN_HR_ZONE_X9 = "x9";
    public static final String COLUMN_HR_ZONE_X10 = "x10";

    /**
     * Columns of the last-update table. Both timestamp and lu_date are declared integer.
     */
    public static final String TABLE_LAST_UPDATE = "last_update";
    public static final String COLUMN_UPDATE_ID = "_id";
    public static final String COLUMN_UPDATE_USER_ID = "user_id";
    public static final String COLUMN_UPDATE_TYPE = "type";
    public static final String COLUMN_UPDATE_TIMESTAMP = "timestamp";
    public static final String COLUMN_UPDATE_DATE = "lu_date";
    public static final String COLUMN_UPDATE_FORCE = "force_update";

    /**
     * Columns of the tests table. Rows link to a battery through battery_api_id, and fields and
     * formula are kept as free text.
     */
    public static final String TABLE_TESTS = "tests";
    public static final String COLUMN_TEST_ID = "_id";
    public static final String COLUMN_TEST_BATTERY_API_ID = "battery_api_id";
    public static final String COLUMN_TEST_ACTIVITY = "activity";
    public static final String COLUMN_TEST_NAME = "name";
    public static final String COLUMN_TEST_FIELDS = "fields";
    public static final String COLUMN_TEST_DESCRIPTION = "description";
    public static final String COLUMN_TEST_FORMULA = "formula";
    public static final String COLUMN_TEST_API_ID = "api_id";
    public static final String COLUMN_TEST_COACH_API_ID = "coach_api_id";
    public static final String COLUMN_TEST_COACH_NAME = "coach_name";

    public static final String TABLE_TEST_BATTERIES = "test_batteries";
    public static final String COLUMN_BATTERY_ID = "_id";
    public static final String COLUMN_BATTERY_API_ID = "api_id";
    public static final String COLUMN_BATTERY_CLUB_API_ID = "club_api_id";
    public static final String COLUMN_BATTERY_NAME = "name";
    public static final String COLUMN_BATTERY_DESCRIPTION = "description";
    public static final String COLUMN_BATTERY_COACH_API_ID = "coach_api_id";
    public static final String COLUMN_BATTERY_COACH_NAME = "coach_name";

    /**
     * Columns of the test results table. A result refers to its test and battery by their api ids,
     * not by local _id values.
     */
    public static final String TABLE_TEST_RESULTS = "test_results";
    public static final String COLUMN_TEST_RESULT_ID = "_id";
    public static final String COLUMN_TEST_RESULT_API_ID = "api_id";
    public static final String COLUMN_TEST_RESULT_STATUS = "status";
    public static final String COLUMN_TEST_RESULT_TEST_API_ID = "test_api_id";
    public static final String COLUMN_TEST_RESULT_TEST_BATTERY_API_ID = "test_battery_api_id";
    public static final String COLUMN_TEST_RESULT_DATE = "test_result_date";

    /**
     * Columns of the test attempts table. Each attempt points to a local test result through
     * test_result_id. All fld_ measurement columns are text, so numeric values come back as
     * strings.
     */
    public static final String TABLE_TEST_ATTEMPTS = "test_attempts";
    public static final String COLUMN_TEST_ATTEMPT_ID = "_id";
    public static final String COLUMN_TEST_ATTEMPT_TEST_RESULT_ID = "test_result_id";
    public static final String COLUMN_TEST_ATTEMPT_TEST_API_ID = "test_api_id";
    public static final String COLUMN_TEST_ATTEMPT_FLD_REPETITIONS = "fld_repetitions";
    public static final String COLUMN_TEST_ATTEMPT_FLD_DURATION = "fld_duration";
    public static final String COLUMN_TEST_ATTEMPT_FLD_LENGTH = "fld_length";
    public static final String COLUMN_TEST_ATTEMPT_FLD_SPEED = "fld_speed";
    public static final String COLUMN_TEST_ATTEMPT_FLD_CADENCE = "fld_cadence";
    public static final String COLUMN_TEST_ATTEMPT_FLD_STROKES = "fld_strokes";
    public static final String COLUMN_TEST_ATTEMPT_FLD_POWER = "fld_power";
    public static final String COLUMN_TEST_ATTEMPT_FLD_HR = "fld_hr";
    public static final String COLUMN_TEST_ATTEMPT_FLD_AVG_HR = "fld_avg_hr";
    public static final String COLUMN_TEST_ATTEMPT_FLD_MAX_HR = "fld_max_hr";
    public static final String COLUMN_TEST_ATTEMPT_FLD_LACTATE = "fld_lactate";
    public static final String COLUMN_TEST_ATTEMPT_FLD_MASS = "fld_mass";
    public static final String COLUMN_TEST_ATTEMPT_FLD_POINTS = "fld_points";
    public static final String COLUMN_TEST_ATTEMPT_FLD_VALUE = "fld_value";
    public static final String COLUMN_TEST_ATTEMPT_FLD_FORMULA = "fld_formula";
    public static final String COLUMN_TEST_ATTEMPT_FLD_PERCENTAGE = "fld_percentage";
    public static final String COLUMN_TEST_ATTEMPT_DATE = "test_attempt_date";

    /**
     * Columns of the test conditions table, linked to a result the same way attempts are: a local
     * test_result_id plus the test's api id.
     */
    public static final String TABLE_TEST_CONDITIONS = "test_conditions";
    public static final String COLUMN_TEST_CONDITION_ID = "_id";
    public static final String COLUMN_TEST_CONDITION_TEST_RESULT_ID = "test_result_id";
    public static final String COLUMN_TEST_CONDITION_TEST_API_ID = "test_api_id";
    public static final String COLUMN_TEST_CONDITION_FLD_WEATHER = "fld_weather";
    public static final String COLUMN_TEST_CONDITION_FLD_EQUIPMENT = "fld_equipment";
    public static final String COLUMN_TEST_CONDITION_FLD_COMMENT = "fld_comment";

    /**
     * Columns of the deleted table. Unlike other tables, every column here carries a "del_"
     * prefix, including the key "del_id".
     */
    public static final String TABLE_DELETED = "deleted";
    public static final String COLUMN_DELETED_ID = "del_id";
    public static final String COLUMN_DELETED_TYPE = "del_type";
    public static final String COLUMN_DELETED_STATE = "del_state";
    public static final String COLUMN_DELETED_API_ID = "del_api_id";
    public static final String COLUMN_DELETED_DATE = "del_date";

    /**
     * Columns of the notes table. A row holds a private note and a coach note for one date.
     */
    public static final String TABLE_NOTES = "daily_notes";
    public static final String COLUMN_NOTES_ID = "_id";
    public static final String COLUMN_NOTES_STATE = "state";
    public static final String COLUMN_NOTES_DATE = "note_date";
    public static final String COLUMN_NOTES_PRIVATE_NOTE = "note";
    public static final String COLUMN_NOTES_COACH_NOTE = "coach_note";

    public static final String TABLE_EVENTS = "events";
    public static final String COLUMN_EVENT_ID = "_id";
    public static final String COLUMN_EVENT_STATE = "state";
    public static final String COLUMN_EVENT_START_DATE = "start_date";
    public static final String COLUMN_EVENT_END_DATE = "end_date";
    public static final String COLUMN_EVENT_START_TIME = "start_time";
    public static final String COLUMN_EVENT_NAME = "name";
    public static final String COLUMN_EVENT_DESCRIPTION = "description";
    public static final String COLUMN_EVENT_LOCATION = "location";
    public static final String COLUMN_EVENT_COACH_NAME = "coach_name";
    public static final String COLUMN_EVENT_API_ID = "api_id";

    /**
     * Columns of the competitions table. It has the same layout as events plus an activity text
     * and an integer priority.
     */
    public static final String TABLE_COMPETITIONS = "competitions";
    public static final String COLUMN_COMPETITION_ID = "_id";
    public static final String COLUMN_COMPETITION_STATE = "state";
    public static final String COLUMN_COMPETITION_START_DATE = "start_date";
    public static final String COLUMN_COMPETITION_END_DATE = "end_date";
    public static final String COLUMN_COMPETITION_START_TIME = "start_time";
    public static final String COLUMN_COMPETITION_NAME = "name";
    public static final String COLUMN_COMPETITION_DESCRIPTION = "description";
    public static final String COLUMN_COMPETITION_LOCATION = "location";
    public static final String COLUMN_COMPETITION_ACTIVITY = "activity";
    public static final String COLUMN_COMPETITION_PRIORITY = "priority";
    public static final String COLUMN_COMPETITION_COACH_NAME = "coach_name";
    public static final String COLUMN_COMPETITION_API_ID = "api_id";

    /**
     * Columns of the member profiles table. A profile is matched to a member through
     * member_api_id. The health-question columns are all declared text.
     */
    public static final String TABLE_MEMBER_PROFILE = "member_profiles";
    public static final String COLUMN_PROFILE_ID = "_id";
    public static final String COLUMN_PROFILE_STATE = "state";
    public static final String COLUMN_PROFILE_MEMBER_API_ID = "member_api_id";
    public static final String COLUMN_PROFILE_FIRST_NAME = "first_name";
    public static final String COLUMN_PROFILE_LAST_NAME = "last_name";
    public static final String COLUMN_PROFILE_GENDER = "gender";
    public static final String COLUMN_PROFILE_BIRTHDAY = "birthday";
    public static final String COLUMN_PROFILE_PHONE = "phone";
    public static final String COLUMN_PROFILE_EMAIL = "email";
    public static final String COLUMN_PROFILE_SCHOOL = "school";
    public static final String COLUMN_PROFILE_PICTURE_ID = "picture_id";
    public static final String COLUMN_PROFILE_PICTURE64 = "picture64";
    public static final String COLUMN_PROFILE_PICTURE_440 = "picture_440";
    public static final String COLUMN_PROFILE_HEART_TROUBLE = "heart_trouble";
    public static final String COLUMN_PROFILE_CHEST_PAINS = "chest_pains";
    public static final String COLUMN_PROFILE_DIZZINESS = "dizziness";
    public static final String COLUMN_PROFILE_BLOOD_PRESSURE = "blood_pressure";
    public static final String COLUMN_PROFILE_BONE_JOINT_PROBLEMS = "bone_joint_problems";
    public static final String COLUMN_PROFILE_BEEN_HOSPITAL = "been_hospital";
    public static final String COLUMN_PROFILE_TAKING_MEDICATION = "taking_medication";
    public static final String COLUMN_PROFILE_BREATHING_DIFFICULTIES = "breathing_difficulties";
    public static final String COLUMN_PROFILE_DIABETES_EPILEPSY = "diabetes_epilepsy";
    public static final String COLUMN_PROFILE_ALLERGY = "allergy";
    public static final String COLUMN_PROFILE_OTHER_REASON = "other_reason";
    public static final String COLUMN_PROFILE_TRAINING_HISTORY = "training_history";
    public static final String COLUMN_PROFILE_PHYSICAL_ACTIVITY = "physical_activity";
    public static final String COLUMN_PROFILE_BEST_RESULTS = "best_results";
    public static final String COLUMN_PROFILE_COMMENTS = "comments";

    /**
     * Columns of the member address table. Here "state" is a text address field, unlike the
     * integer "state" columns in other tables that share the same name.
     */
    public static final String TABLE_MEMBER_ADDRESS = "member_address";
    public static final String COLUMN_ADDRESS_ID = "_id";
    public static final String COLUMN_ADDRESS_MEMBER_API_ID = "member_api_id";
    public static final String COLUMN_ADDRESS_COUNTRY = "country";
    public static final String COLUMN_ADDRESS_STATE = "state";
    public static final String COLUMN_ADDRESS_CITY = "city";
    public static final String COLUMN_ADDRESS_ZIP = "zip";
    public static final String COLUMN_ADDRESS_STREET = "street";
    public static final String COLUMN_ADDRESS_HOUSE = "house";
    public static final String COLUMN_ADDRESS_APARTMENT = "apartment";

    /**
     * Columns of the member contacts table. A member can have several rows, tied together by
     * member_api_id.
     */
    public static final String TABLE_MEMBER_CONTACTS = "member_contacts";
    public static final String COLUMN_CONTACT_ID = "_id";
    public static final String COLUMN_CONTACT_API_ID = "api_id";
    public static final String COLUMN_CONTACT_MEMBER_API_ID = "member_api_id";
    public static final String COLUMN_CONTACT_NAME = "name";
    public static final String COLUMN_CONTACT_PHONE = "phone";
    public static final String COLUMN_CONTACT_EMAIL = "email";

    /**
     * File name the helper opens in the app's database directory. Changing it makes the helper
     * open a different, empty file, which onCreate then builds from scratch.
     */
    private static final String DATABASE_NAME = "pelnenix.db";
    /**
     * Stored in the database file once onCreate or onUpgrade succeeds. Raising it requires a
     * matching "case" and upgradeToVersionN step in onUpgrade, or existing installs never receive
     * the new schema. Lowering it on an installed database triggers the base class's default
     * onDowngrade, which this class does not override and which throws.
     */
    private static final int DATABASE_VERSION = 13;

	// Database creation sql statement
	private static final String DATABASE_CREATE_METRICS = "create table "
			+ TABLE_METRICS + "(" + COLUMN_METRIC_ID
			+ " integer primary key autoincrement, " + COLUMN_METRIC_STATE
			+ " integer, " + COLUMN_METRIC_DATE + " text, "
			+ COLUMN_METRIC_WEIGHT + " text, " + COLUMN_METRIC_HEIGHT
			+ " text, " + COLUMN_METRIC_SLEEP_HOURS + " text, "
			+ COLUMN_METRIC_HEARTRATE + " text, "
			+ COLUMN_METRIC_HEARTRATE_STANDING + " text, "
			+ COLUMN_METRIC_FATIGUE + " text, " + COLUMN_METRIC_MUSCLEPAIN + " text, "
			+ COLUMN_METRIC_STRESS + " text, " + COLUMN_METRIC_SLEEPQUALITY + " text, "
			+ COLUMN_METRIC_WORKLOAD + " text, " + COLUMN_METRIC_FAT_PERCENTAGE + " text, "
            + COLUMN_METRIC_BP_SYSTOLIC + " text, " + COLUMN_METRIC_BP_DIASTOLIC + " text, "
            + COLUMN_METRIC_USER + " integer);";
    /**
     * Every CREATE statement in this class is plain "create table" without "if not exists", so
     * running one against a database that already holds the table throws. The upgrade steps
     * therefore only create tables introduced in their own version, or tables they drop first. The
     * trailing max_speed, user_id, api_id and cad_avg columns appear in the same order that
     * versions 4, 8 and 12 add them, so new and migrated tables end with matching columns.
     */
    private static final String DATABASE_CREATE_WORKOUTS = "create table "
			+ TABLE_WORKOUTS + "(" + COLUMN_WORKOUT_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_WORKOUT_STATE + " integer, "
			+ COLUMN_WORKOUT_DATETIME + " text, "
			+ COLUMN_WORKOUT_ACTIVITY + " text, "
			+ COLUMN_WORKOUT_DURATION + " integer, "
			+ COLUMN_WORKOUT_CALORIES + " integer, "
			+ COLUMN_WORKOUT_ROUTE + " text, "
			+ COLUMN_WORKOUT_DISTANCE + " integer, "
			+ COLUMN_WORKOUT_HR_AVG + " integer, "
			+ COLUMN_WORKOUT_HR_MAX + " integer, "
			+ COLUMN_WORKOUT_INTENSITY + " integer, "
			+ COLUMN_WORKOUT_COMMENT + " text, "
			+ COLUMN_WORKOUT_Z0 + " integer, "
			+ COLUMN_WORKOUT_Z1 + " integer, "
			+ COLUMN_WORKOUT_Z2 + " integer, "
			+ COLUMN_WORKOUT_Z3 + " integer, "
			+ COLUMN_WORKOUT_SUGGESTION + " text, "
			+ COLUMN_WORKOUT_TIMENOTSET + " integer, "
            + COLUMN_WORKOUT_MAX_SPEED + " real, "
            + COLUMN_WORKOUT_USER + " integer, "
            + COLUMN_WORKOUT_API_ID + " integer, "
            + COLUMN_WORKOUT_CAD_AVG + " real);";
	/**
	 * workout_id is declared NOT NULL, so an insert without it fails. heart_rate and cadence come
	 * last, in the order versions 6 and 13 append them to older tables.
	 */
	private static final String DATABASE_CREATE_WAYPOINTS = "create table "
			+ TABLE_WAYPOINTS + "(" + COLUMN_WP_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_WP_TIME + " integer, "
			+ COLUMN_WP_LATITUDE + " real, "
			+ COLUMN_WP_LONGITUDE + " real, "
			+ COLUMN_WP_ALTITUDE + " real, "
			+ COLUMN_WP_WORKOUT_ID + " integer not null, "
			+ COLUMN_WP_HEART_RATE + " integer, "
            + COLUMN_WP_CADENCE + " real);";
	/**
	 * Already includes user_id. A database that got this table from the version 3 step therefore
	 * has the column before the version 5 step tries to add it, which is why that step catches the
	 * failure.
	 */
	private static final String DATABASE_CREATE_PROBLEMS = "create table "
			+ TABLE_HEALTH_PROBLEMS + "(" + COLUMN_HEALTH_PROBLEM_ID
			+ " integer primary key autoincrement, "
            + COLUMN_HEALTH_PROBLEM_API_ID + " integer, "
			+ COLUMN_HEALTH_PROBLEM_STATUS + " integer, "
			+ COLUMN_HEALTH_PROBLEM_START_DATE + " text, "
			+ COLUMN_HEALTH_PROBLEM_END_DATE + " text, "
			+ COLUMN_HEALTH_PROBLEM_DESCRIPTION + " text, "
            + COLUMN_HEALTH_PROBLEM_USER + " integer);";
    /**
     * Executed both by onCreate and by the version 7 step, so a migrated exercises table always
     * gets this full current column list.
     */
    private static final String DATABASE_CREATE_EXERCISES = "create table "
            + TABLE_EXERCISES + "(" + COLUMN_EX_ID
            + " integer primary key autoincrement, "
            + COLUMN_EX_STATUS + " integer, "
            + COLUMN_EX_CATEGORY_ID + " integer, "
            + COLUMN_EX_DESCRIPTION + " text, "
            + COLUMN_EX_REPS + " integer, "
            + COLUMN_EX_TIME + " integer, "
            + COLUMN_EX_DISTANCE + " integer, "
            + COLUMN_EX_WEIGHT + " real, "
            + COLUMN_EX_HEIGHT + " real, "
            + COLUMN_EX_USER + " integer);";
    private static final String DATABASE_CREATE_EX_CATEGORIES = "create table "
            + TABLE_EX_CATEGORIES + "(" + COLUMN_EX_CAT_ID
            + " integer primary key autoincrement, "
            + COLUMN_EX_CAT_NAME + " text, "
            + COLUMN_EX_CAT_DESCRIPTION + " text, "
            + COLUMN_EX_CAT_USER + " integer);";
    /**
     * The only CREATE statement with no primary key column. It is executed by onCreate and by the
     * version 9 step.
     */
    private static final String DATABASE_CREATE_TRAINING_ZONES = "create table "
            + TABLE_TRAINING_ZONES + "("
            + COLUMN_TRAINING_ZONE_X + " integer, "
            + COLUMN_TRAINING_ZONE_BUNDLE_ID + " integer, "
            + COLUMN_TRAINING_ZONE_NAME + " text, "
            + COLUMN_TRAINING_ZONE_ABBR + " text, "
            + COLUMN_TRAINING_ZONE_COLOR + " text, "
            + COLUMN_TRAINING_ZONE_MIN + " integer, "
            + COLUMN_TRAINING_ZONE_MAX + " integer" + ");";
    /**
     * Ten fixed integer columns, x1 to x10, follow bundle_id and workout_id.
     */
    private static final String DATABASE_CREATE_HEART_RATE_ZONES = "create table "
            + TABLE_HEART_RATE_ZONES + "(" + COLUMN_HR_ZONE_ID
            + " integer primary key autoincrement, "
            + COLUMN_HR_ZONE_BUNDLE_ID + " integer, "
            + COLUMN_HR_ZONE_WORKOUT_ID + " integer, "
            + COLUMN_HR_ZONE_X1 + " integer, "
            + COLUMN_HR_ZONE_X2 + " integer, "
            + COLUMN_HR_ZONE_X3 + " integer, "
            + COLUMN_HR_ZONE_X4 + " integer, "
            + COLUMN_HR_ZONE_X5 + " integer, "
            + COLUMN_HR_ZONE_X6 + " integer, "
            + COLUMN_HR_ZONE_X7 + " integer, "
            + COLUMN_HR_ZONE_X8 + " integer, "
            + COLUMN_HR_ZONE_X9 + " integer, "
            + COLUMN_HR_ZONE_X10 + " integer);";
    private static final String DATABASE_CREATE_HEART_RATE_BUNDLES = "create table "
            + TABLE_HEART_RATE_BUNDLES + "(" + COLUMN_BUNDLE_ID
            + " integer primary key autoincrement, "
            + COLUMN_BUNDLE_API_ID + " integer, "
            + COLUMN_BUNDLE_VALID_FROM + " text, "
            + COLUMN_BUNDLE_VALID_UNTIL + " text);";
    /**
     * Used by onCreate and by the version 10 step. Both timestamp and lu_date are integer columns.
     */
    private static final String DATABASE_CREATE_LAST_UPDATE = "create table "
            + TABLE_LAST_UPDATE + "(" + COLUMN_UPDATE_ID
            + " integer primary key autoincrement, "
            + COLUMN_UPDATE_USER_ID + " integer, "
            + COLUMN_UPDATE_TYPE + " integer, "
            + COLUMN_UPDATE_TIMESTAMP + " integer, "
            + COLUMN_UPDATE_DATE + " integer, "
            + COLUMN_UPDATE_FORCE + " integer);";
    private static final String DATABASE_CREATE_TESTS = "create table "
            + TABLE_TESTS + "(" + COLUMN_TEST_ID
            + " integer primary key autoincrement, "
            + COLUMN_TEST_API_ID + " integer, "
            + COLUMN_TEST_BATTERY_API_ID + " integer, "
            + COLUMN_TEST_ACTIVITY + " text, "
            + COLUMN_TEST_NAME + " text, "
            + COLUMN_TEST_FIELDS + " text, "
            + COLUMN_TEST_DESCRIPTION + " text, "
            + COLUMN_TEST_FORMULA + " text, "
            + COLUMN_TEST_COACH_API_ID + " integer, "
            + COLUMN_TEST_COACH_NAME + " text);";
    private static final String DATABASE_CREATE_TEST_BATTERIES = "create table "
            + TABLE_TEST_BATTERIES + "(" + COLUMN_BATTERY_ID
            + " integer primary key autoincrement, "
            + COLUMN_BATTERY_API_ID + " integer, "
            + COLUMN_BATTERY_CLUB_API_ID + " integer, "
            + COLUMN_BATTERY_NAME + " text, "
            + COLUMN_BATTERY_DESCRIPTION + " text, "
            + COLUMN_BATTERY_COACH_API_ID + " integer, "
            + COLUMN_BATTERY_COACH_NAME + " text);";
    private static final String DATABASE_CREATE_TEST_RESULTS = "create table "
            + TABLE_TEST_RESULTS + "(" + COLUMN_TEST_RESULT_ID
            + " integer primary key autoincrement, "
            + COLUMN_TEST_RESULT_API_ID + " integer, "
            + COLUMN_TEST_RESULT_STATUS + " integer, "
            + COLUMN_TEST_RESULT_TEST_API_ID + " integer, "
            + COLUMN_TEST_RESULT_TEST_BATTERY_API_ID + " integer, "
            + COLUMN_TEST_RESULT_DATE + " text);";
    /**
     * Every measurement column after the date is declared text.
     */
    private static final String DATABASE_CREATE_TEST_ATTEMPTS = "create table "
            + TABLE_TEST_ATTEMPTS + "(" + COLUMN_TEST_ATTEMPT_ID
            + " integer primary key autoincrement, "
            + COLUMN_TEST_ATTEMPT_TEST_RESULT_ID + " integer, "
            + COLUMN_TEST_ATTEMPT_TEST_API_ID + " integer, "
            + COLUMN_TEST_ATTEMPT_DATE + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_REPETITIONS + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_DURATION + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_LENGTH + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_SPEED + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_CADENCE + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_STROKES + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_POWER + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_HR + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_AVG_HR + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_MAX_HR + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_LACTATE + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_MASS + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_POINTS + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_VALUE + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_FORMULA + " text, "
            + COLUMN_TEST_ATTEMPT_FLD_PERCENTAGE + " text);";
    private static final String DATABASE_CREATE_TEST_CONDITIONS = "create table "
            + TABLE_TEST_CONDITIONS + "(" + COLUMN_TEST_CONDITION_ID
            + " integer primary key autoincrement, "
            + COLUMN_TEST_CONDITION_TEST_RESULT_ID + " integer, "
            + COLUMN_TEST_CONDITION_TEST_API_ID + " integer, "
            + COLUMN_TEST_CONDITION_FLD_WEATHER + " text, "
            + COLUMN_TEST_CONDITION_FLD_EQUIPMENT + " text, "
            + COLUMN_TEST_CONDITION_FLD_COMMENT + " text);";
    /**
     * Primary key "del_id" autoincrements, so ids are never reused, even after rows are removed.
     */
    private static final String DATABASE_CREATE_DELETED = "create table "
            + TABLE_DELETED + "(" + COLUMN_DELETED_ID
            + " integer primary key autoincrement, "
            + COLUMN_DELETED_TYPE + " integer, "
            + COLUMN_DELETED_STATE + " integer, "
            + COLUMN_DELETED_API_ID + " integer, "
            + COLUMN_DELETED_DATE + " text);";
    private static final String DATABASE_CREATE_NOTES = "create table "
            + TABLE_NOTES + "(" + COLUMN_NOTES_ID
            + " integer primary key autoincrement, "
            + COLUMN_NOTES_STATE + " integer, "
            + COLUMN_NOTES_DATE + " text, "
            + COLUMN_NOTES_PRIVATE_NOTE + " text, "
            + COLUMN_NOTES_COACH_NOTE + " text);";
    private static final String DATABASE_CREATE_EVENTS = "create table "
            + TABLE_EVENTS + "(" + COLUMN_EVENT_ID
            + " integer primary key autoincrement, "
            + COLUMN_EVENT_API_ID + " integer, "
            + COLUMN_EVENT_STATE + " integer, "
            + COLUMN_EVENT_START_DATE + " text, "
            + COLUMN_EVENT_END_DATE + " text, "
            + COLUMN_EVENT_START_TIME + " text, "
            + COLUMN_EVENT_NAME + " text, "
            + COLUMN_EVENT_DESCRIPTION + " text, "
            + COLUMN_EVENT_LOCATION + " text, "
            + COLUMN_EVENT_COACH_NAME + " text);";
    private static final String DATABASE_CREATE_COMPETITIONS = "create table "
            + TABLE_COMPETITIONS + "(" + COLUMN_COMPETITION_ID
            + " integer primary key autoincrement, "
            + COLUMN_COMPETITION_API_ID + " integer, "
            + COLUMN_COMPETITION_STATE + " integer, "
            + COLUMN_COMPETITION_START_DATE + " text, "
            + COLUMN_COMPETITION_END_DATE + " text, "
            + COLUMN_COMPETITION_START_TIME + " text, "
            + COLUMN_COMPETITION_NAME + " text, "
            + COLUMN_COMPETITION_DESCRIPTION + " text, "
            + COLUMN_COMPETITION_LOCATION + " text, "
            + COLUMN_COMPETITION_ACTIVITY + " text, "
            + COLUMN_COMPETITION_PRIORITY + " integer, "
            + COLUMN_COMPETITION_COACH_NAME + " text);";
    /**
     * The longest table. It holds identity fields, two picture text columns besides the integer
     * picture id, and the health-question text answers.
     */
    private static final String DATABASE_CREATE_MEMBER_PROFILES = "create table "
            + TABLE_MEMBER_PROFILE + "(" + COLUMN_PROFILE_ID
            + " integer primary key autoincrement, "
            + COLUMN_PROFILE_MEMBER_API_ID + " integer, "
            + COLUMN_PROFILE_STATE + " integer, "
            + COLUMN_PROFILE_FIRST_NAME + " text, "
            + COLUMN_PROFILE_LAST_NAME + " text, "
            + COLUMN_PROFILE_GENDER + " text, "
            + COLUMN_PROFILE_BIRTHDAY + " text, "
            + COLUMN_PROFILE_PHONE + " text, "
            + COLUMN_PROFILE_EMAIL + " text, "
            + COLUMN_PROFILE_SCHOOL + " text, "
            + COLUMN_PROFILE_PICTURE_ID + " integer, "
            + COLUMN_PROFILE_PICTURE64 + " text, "
            + COLUMN_PROFILE_PICTURE_440 + " text, "
            + COLUMN_PROFILE_HEART_TROUBLE + " text, "
            + COLUMN_PROFILE_CHEST_PAINS + " text, "
            + COLUMN_PROFILE_DIZZINESS + " text, "
            + COLUMN_PROFILE_BLOOD_PRESSURE + " text, "
            + COLUMN_PROFILE_BONE_JOINT_PROBLEMS + " text, "
            + COLUMN_PROFILE_BEEN_HOSPITAL + " text, "
            + COLUMN_PROFILE_TAKING_MEDICATION + " text, "
            + COLUMN_PROFILE_BREATHING_DIFFICULTIES + " text, "
            + COLUMN_PROFILE_DIABETES_EPILEPSY + " text, "
            + COLUMN_PROFILE_ALLERGY + " text, "
            + COLUMN_PROFILE_OTHER_REASON + " text, "
            + COLUMN_PROFILE_TRAINING_HISTORY + " text, "
            + COLUMN_PROFILE_PHYSICAL_ACTIVITY + " text, "
            + COLUMN_PROFILE_BEST_RESULTS + " text, "
            + COLUMN_PROFILE_COMMENTS + " text);";
    private static final String DATABASE_CREATE_MEMBER_ADDRESS = "create table "
            + TABLE_MEMBER_ADDRESS + "(" + COLUMN_ADDRESS_ID
            + " integer primary key autoincrement, "
            + COLUMN_ADDRESS_MEMBER_API_ID + " integer, "
            + COLUMN_ADDRESS_COUNTRY + " text, "
            + COLUMN_ADDRESS_STATE + " text, "
            + COLUMN_ADDRESS_CITY + " text, "
            + COLUMN_ADDRESS_ZIP + " text, "
            + COLUMN_ADDRESS_STREET + " text, "
            + COLUMN_ADDRESS_HOUSE + " text, "
            + COLUMN_ADDRESS_APARTMENT + " text);";
    /**
     * Created together with the profile and address tables by onCreate and by the version 11 step.
     */
    private static final String DATABASE_CREATE_MEMBER_CONTACTS = "create table "
            + TABLE_MEMBER_CONTACTS + "(" + COLUMN_CONTACT_ID
            + " integer primary key autoincrement, "
            + COLUMN_CONTACT_API_ID + " integer, "
            + COLUMN_CONTACT_MEMBER_API_ID + " integer, "
            + COLUMN_CONTACT_NAME + " text, "
            + COLUMN_CONTACT_PHONE + " text, "
            + COLUMN_CONTACT_EMAIL + " text);";

	/**
	 * Passes a null CursorFactory, so queries return the platform's default cursors. The base
	 * class opens the file, and runs onCreate or onUpgrade, on the first getReadableDatabase or
	 * getWritableDatabase call, not here.
	 */
	public SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the file has no stored version, that is, on a fresh install. The base class
	 * wraps it in a transaction, so if any statement throws, none of the tables remain and the
	 * version is not recorded. Because no table references another by constraint, the order of
	 * these statements does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_METRICS);
		database.execSQL(DATABASE_CREATE_WORKOUTS);
		database.execSQL(DATABASE_CREATE_WAYPOINTS);
		database.execSQL(DATABASE_CREATE_PROBLEMS);
        database.execSQL(DATABASE_CREATE_EXERCISES);
        database.execSQL(DATABASE_CREATE_EX_CATEGORIES);
        database.execSQL(DATABASE_CREATE_TRAINING_ZONES);
        database.execSQL(DATABASE_CREATE_HEART_RATE_ZONES);
        database.execSQL(DATABASE_CREATE_HEART_RATE_BUNDLES);
        database.execSQL(DATABASE_CREATE_LAST_UPDATE);
        database.execSQL(DATABASE_CREATE_TESTS);
        database.execSQL(DATABASE_CREATE_TEST_BATTERIES);
        database.execSQL(DATABASE_CREATE_TEST_RESULTS);
        database.execSQL(DATABASE_CREATE_TEST_ATTEMPTS);
        database.execSQL(DATABASE_CREATE_TEST_CONDITIONS);
        database.execSQL(DATABASE_CREATE_DELETED);
        database.execSQL(DATABASE_CREATE_NOTES);
        database.execSQL(DATABASE_CREATE_EVENTS);
        database.execSQL(DATABASE_CREATE_COMPETITIONS);
        database.execSQL(DATABASE_CREATE_MEMBER_PROFILES);
        database.execSQL(DATABASE_CREATE_MEMBER_ADDRESS);
        database.execSQL(DATABASE_CREATE_MEMBER_CONTACTS);
	}

	/**
	 * Called by the base class when the stored version is below DATABASE_VERSION, inside a
	 * transaction. If any step throws an uncaught exception, the whole migration rolls back and
	 * the old version stays stored, so the same chain runs again on the next open. A fresh install
	 * never reaches this method.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(SQLiteHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion);
		// The cases deliberately have no break, so entry at oldVersion runs that step and every
		// later one. For example, with oldVersion 9 the steps for versions 10, 11, 12 and 13 run
		// in turn. With oldVersion 12, only the version 13 step runs.
		switch (oldVersion) {
		case 1:
			upgradeToVersion2(db);
		case 2:
            upgradeToVersion3(db);
		case 3:
            upgradeToVersion4(db);
        case 4:
            upgradeToVersion5(db);
		case 5:
            upgradeToVersion6(db);
		case 6:
            upgradeToVersion7(db);
		case 7:
            upgradeToVersion8(db);
		case 8:
            upgradeToVersion9(db);
        case 9:
            upgradeToVersion10(db);
        case 10:
            upgradeToVersion11(db);
        case 11:
            upgradeToVersion12(db);
        case 12:
            upgradeToVersion13(db);
			// The single break, after the last step, ends the chain. A new version's case must be
			// added before this break, and the break moved below it.
			break;
		// Stored versions outside 1 to 12 get no schema change at all.
		default:
            break;
		}
	}

    /**
     * Adds user_id to health_problems. If the table was created by the version 3 step, it already
     * has this column, so the ALTER fails. The exception is logged and swallowed, and the chain
     * continues to version 6 instead of rolling back the whole upgrade.
     */
    private void upgradeToVersion5(SQLiteDatabase db) {
        try {
            db.execSQL("alter table " + TABLE_HEALTH_PROBLEMS +
                    " add column " + COLUMN_HEALTH_PROBLEM_USER + " integer");
        } catch (Exception e) {
            LogUtils.Logger.e("SQLiteHelper", "Column health_problems user already exists", e);
        }
    }

    /**
     * Makes no schema change. Entry at case 1 simply falls through to the version 3 step.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
	}

    /**
     * Creates health_problems with its full current columns, including user_id, which the version
     * 5 step later tries to add again.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_PROBLEMS);
	}

    /**
     * Each ALTER adds one column to existing workout rows, which read NULL for it until written.
     * If either column already exists, the exception is not caught and aborts the upgrade.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        db.execSQL("alter table " + TABLE_WORKOUTS + " add column " + COLUMN_WORKOUT_MAX_SPEED + " real");
        db.execSQL("alter table " + TABLE_WORKOUTS + " add column " + COLUMN_WORKOUT_USER + " integer");
    }

    /**
     * Appends heart_rate to waypoints; existing rows get NULL.
     */
    private void upgradeToVersion6(SQLiteDatabase db) {
        db.execSQL("alter table " + TABLE_WAYPOINTS + " add column " + COLUMN_WP_HEART_RATE + " integer");
    }

    /**
     * Creates both exercise tables with their current column lists. This step throws if either
     * table already exists.
     */
    private void upgradeToVersion7(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_EXERCISES);
        db.execSQL(DATABASE_CREATE_EX_CATEGORIES);
    }

    /**
     * Adds api_id to workouts; existing rows read NULL for it.
     */
    private void upgradeToVersion8(SQLiteDatabase db) {
        db.execSQL("alter table " + TABLE_WORKOUTS + " add column " + COLUMN_WORKOUT_API_ID + " integer");
    }

    /**
     * Creates the three zone and bundle tables together. Because CREATE is not conditional, any
     * one of them already existing aborts the upgrade.
     */
    private void upgradeToVersion9(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_TRAINING_ZONES);
        db.execSQL(DATABASE_CREATE_HEART_RATE_ZONES);
        db.execSQL(DATABASE_CREATE_HEART_RATE_BUNDLES);
    }

    /**
     * Creates the tables introduced in version 10 and rebuilds the metrics table.
     */
    private void upgradeToVersion10(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_LAST_UPDATE);
        db.execSQL(DATABASE_CREATE_TESTS);
        db.execSQL(DATABASE_CREATE_TEST_BATTERIES);
        db.execSQL(DATABASE_CREATE_TEST_RESULTS);
        db.execSQL(DATABASE_CREATE_TEST_ATTEMPTS);
        db.execSQL(DATABASE_CREATE_TEST_CONDITIONS);
        db.execSQL(DATABASE_CREATE_DELETED);
        // Dropping metrics before recreating it lets DATABASE_CREATE_METRICS run without a "table
        // exists" error. Every metrics row stored before this step is discarded, and the table
        // returns empty with the full current column list.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_METRICS);
        db.execSQL(DATABASE_CREATE_METRICS);
        db.execSQL(DATABASE_CREATE_NOTES);
        db.execSQL(DATABASE_CREATE_EVENTS);
        db.execSQL(DATABASE_CREATE_COMPETITIONS);
    }

    /**
     * Creates the three member tables with their current column lists.
     */
    private void upgradeToVersion11(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_MEMBER_PROFILES);
        db.execSQL(DATABASE_CREATE_MEMBER_ADDRESS);
        db.execSQL(DATABASE_CREATE_MEMBER_CONTACTS);
    }

    /**
     * Appends cad_avg as real to workouts; existing rows get NULL.
     */
    private void upgradeToVersion12(SQLiteDatabase db) {
        db.execSQL("alter table " + TABLE_WORKOUTS + " add column " + COLUMN_WORKOUT_CAD_AVG + " real");
    }

    /**
     * Last step in the chain; appends cadence as real to waypoints. A version 14 step would follow
     * this one in a new "case 13" placed before the break.
     */
    private void upgradeToVersion13(SQLiteDatabase db) {
        db.execSQL("alter table " + TABLE_WAYPOINTS + " add column " + COLUMN_WP_CADENCE + " real");
    }
}
