/*
 * Tracks when one kind of data, chosen by the type constants, was last refreshed for a user, and
 * decides whether it is due again. The timestamp is in epoch milliseconds. The shouldUpdate
 * methods add an age limit in hours to it and compare the sum with the current clock, with
 * forceUpdate overriding the age check. toDateString turns the same timestamp into a short label.
 */
package com.pelnenix.android.data;

import com.pelnenix.android.library.utils.DateUtils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class LastUpdate {

    private long id;
    private long userId;
    private long timestamp;
    private String date;

    /**
     * Holds one of the constants below; nothing here checks that it does.
     */
    private int type;
    public static final int APPLICATION_UPDATE = 0;
    public static final int TEST_BUNDLE = 1;
    public static final int TEST_RESULTS = 2;
    public static final int DONE_WORKOUTS = 3;
    public static final int PLANNED_WORKOUTS = 4;
    public static final int DAILY_METRICS = 5;
    public static final int DAILY_NOTES = 6;
    public static final int HEALTH_PROBLEMS = 7;
    public static final int EVENTS = 8;
    public static final int TEST_RESULTS_ALL_TIME = 9;
    public static final int COMPETITIONS = 10;
    public static final int MEMBER_PROFILE = 11;
    public static final int LEADERBOARD = 12;

    /**
     * When true, every shouldUpdate variant returns true regardless of age, except that an
     * interval of -1 still gives false.
     */
    private boolean forceUpdate;

    public LastUpdate(long id, long userId, int type, long timestamp, String date, boolean forceUpdate) {
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.timestamp = timestamp;
        this.date = date;
        this.forceUpdate = forceUpdate;
    }

    /**
     * Leaves timestamp at 0, so toDateString gives "never" and the age checks treat the data as
     * long overdue.
     */
    public LastUpdate(int type) {
        this.type = type;
    }

    public LastUpdate(int type, String date) {
        this.type = type;
        setDate(date);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The interval is in hours, and -1 turns refreshing off altogether. Example: interval 6 adds 6
     * * 3,600,000 = 21,600,000 ms, so data stamped at 10:00 becomes due just after 16:00.
     */
    public boolean shouldUpdate(int interval) {
        return interval != -1 && (timestamp + interval * 60 * 60 * 1000 < System.currentTimeMillis() || forceUpdate);
    }

    /**
     * Same check with a fixed 24-hour limit and no -1 escape.
     */
    public boolean shouldUpdateLong() {
        return timestamp + 24 * 60 * 60 * 1000 < System.currentTimeMillis() || forceUpdate;
    }

    /**
     * Same check with a fixed 1-hour limit.
     */
    public boolean shouldUpdateShort() {
        return timestamp + 1 * 60 * 60 * 1000 < System.currentTimeMillis() || forceUpdate;
    }

    /**
     * Static form of shouldUpdate(int). Because of the short-circuit, last is never read when
     * interval is -1, so last may be null only in that case.
     */
    public static boolean shouldUpdate(LastUpdate last, int interval) {
        return interval != -1 && (last.getTimestamp() + interval * 60 * 60 * 1000 < System.currentTimeMillis() || last.forceUpdate);
    }

    /**
     * Checks run in order: 0 gives "never", a local date one day before today gives "yesterday",
     * today gives hour and minute such as "14:05", and anything else, including future dates,
     * gives weekday, day and English month name. In that last case the colon in the pattern is
     * only a marker after the day number, replaced by what DateUtils.dayOfMonthSuffix returns.
     */
    public String toDateString() {
        String toReturn = "";
        if(timestamp == 0) {
            toReturn = "never";
        } else if(new DateTime(timestamp).toLocalDate().equals(DateTime.now().minusDays(1).toLocalDate())) {
            toReturn = "yesterday";
        } else if(new DateTime(timestamp).toLocalDate().equals(DateTime.now().toLocalDate())) {
            toReturn = new DateTime(timestamp).toString("HH:mm");
        } else {
            DateTime time = new DateTime(timestamp);
            String suffix = DateUtils.dayOfMonthSuffix(time.getDayOfMonth());
            toReturn = DateTimeFormat.forPattern("EEE d: MMMM").withLocale(Locale.ENGLISH).print(time).replace(":", suffix);
        }
        return toReturn;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
