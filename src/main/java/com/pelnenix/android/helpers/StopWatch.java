/*
 * Workout stopwatch that keeps its start, stop and total pause times in the workoutPrefs shared
 * preferences, so timing carries on across restarts. Elapsed time is the span from start to now
 * while running, or to the stored stop time otherwise, minus the total idle duration. A stored 0
 * means unset: the load methods replace it with the given default and persist it. start adds the
 * gap since the stored stop time to the idle total and clears the stop time. stop records a time
 * only while running, and reset sets all three values to zero.
 */
package com.pelnenix.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class StopWatch {
    private static final long NANOS_PER_MILLI = 1000000L;

    private Context context;
    private boolean running;

    private long startTime = 0;
    private long stopTime = 0;

    public static long now() {
        return System.currentTimeMillis();
    }

    public StopWatch(Context context, boolean running) {
        this.context = context;
        this.running = running;

        // The constructor reads the persisted times without setting new ones; a default of 0
        // writes 0 back, which still reads as unset.
        startTime = loadStartTime(0);
        stopTime = loadStopTime(0);
    }

    public void start(long timeStamp) {
        // timeStamp is used only when no start is stored, so resuming keeps the first start time.
        startTime = loadStartTime(timeStamp);
        this.running = true;

        // Idle grows by now minus the stored stop time: stopped at 10000 and resumed at 25000 adds
        // 15000 ms. With no stored stop, the default is now, so the gap is 0.
        saveIdleDuration(now(), loadStopTime(now()));
        // Clearing the stop time marks the pause as counted, so the next start does not add it
        // again.
        stopTime = saveStopTime(0);
    }

    public void stop(long timeStamp) {
        // Only a running watch records a stop time, so a second stop keeps the first pause point.
        if (running) {
            stopTime = saveStopTime(timeStamp);
        }
        this.running = false;
    }

    public void reset() {
        startTime = saveStartTime(0);
        stopTime = saveStopTime(0);
        this.running = false;

        resetIdleDuration();
    }

    public long getElapsedTimeMillis() {
        long elapsed = 0;
        if (running) {
            elapsed = now() - startTime;
        } else {
            elapsed = stopTime - startTime;
        }
        elapsed = elapsed - loadIdleDuration();

        // For example, start 1000, stop 61000 and idle 15000 give 45000 ms; any negative result
        // becomes 0.
        if (elapsed < 0) {
            elapsed = 0;
        }

        return elapsed;
    }

    public int getElapsedTimeSeconds() {
        return (int) (getElapsedTimeMillis() / 1000);
    }

    public long getStartTime() {
        // Unlike the startTime field, this reloads the value from preferences and stores now as
        // the start when none is set.
        return loadStartTime(now());
    }

    // /////////////////////////////////////////////////////////////////////
    // Set of methods for persisting start and stop time. They get loaded from disk when workout
    // is paused or forced to close. These should be improved with SQLite probably.
    // /////////////////////////////////////////////////////////////////////

    private long loadStartTime(long defaultTime) {
        // 0 means unset, so an unset value is replaced by defaultTime and persisted.
        long startTime = getPreferences().getLong("stopWatchStart", 0);

        if (startTime == 0) {
            startTime = saveStartTime(defaultTime);
        }

        return startTime;
    }

    private long saveStartTime(long startTime) {
        getPreferences().edit().putLong("stopWatchStart", startTime).commit();
        return startTime;
    }

    // TODO: Nuliranje startTime-a iz SharedPreferences, ko se preneha zapisovat

    private long loadStopTime(long defaultTime) {
        long stopTime = getPreferences().getLong("stopWatchStop", 0);
        if (stopTime == 0) {
            stopTime = saveStopTime(defaultTime);
        }
        return stopTime;
    }

    private long saveStopTime(long stopTime) {
        getPreferences().edit().putLong("stopWatchStop", stopTime).commit();
        return stopTime;
    }

    // /////////////////////////////////////////////////////////////////////
    // Methods to save duration in millis when workout was paused
    // /////////////////////////////////////////////////////////////////////
    private long saveIdleDuration(long startTime, long stopTime) {
        // Callers pass the resume time as startTime and the last stop time as stopTime, so the
        // difference is the pause length added to the running total.
        long idle = startTime - stopTime + loadIdleDuration();
        getPreferences().edit().putLong("stopWatchIdle", idle).commit();
        return idle;
    }

    private void resetIdleDuration() {
        getPreferences().edit().putLong("stopWatchIdle", 0).commit();
    }

    private long loadIdleDuration() {
        return getPreferences().getLong("stopWatchIdle", 0);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("workoutPrefs",
                Context.MODE_PRIVATE);
    }
}
