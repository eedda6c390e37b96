/*
 * Turns heart-rate readings and location fixes into stored workout waypoints and running
 * statistics. Locations go into onLocationChanged, which keeps the most accurate fix. Every
 * UPDATE_INTERVAL milliseconds a Runnable on a private HandlerThread takes that fix and builds a
 * waypoint from it and the latest heart rate. The SpikeHandler filters GPS jumps out of the
 * waypoint. The waypoint is then appended to mWaypoints, written to the database and sent to the
 * listener as the shared TrackingData. start must run before resume or before the Runnable ticks,
 * so that mWaypoints is loaded and the totals are replayed from the saved waypoints.
 */
package com.pelnenix.android.helpers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.pelnenix.android.App;
import com.pelnenix.android.data.MathUtilsHelper;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.MathUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TrackingDataProvider {
    private static final String TAG = TrackingDataProvider.class.getSimpleName();

    /**
     * Delay in milliseconds between two runs of mTrackingDataRunnable.
     */
    public static final int UPDATE_INTERVAL = 3000;

    private Context mContext;
    private TrackingDataListener mCallback;
    private App spl;

    private HandlerThread mThread;
    private Handler mHandler;

    // Working variables
    private int mDurationSeconds;
    private double mSplitDistanceInterval;
    private int mSplitTimeInterval;
    private int mSplitTotalDuration;
    private double mLastSplitStartDistance;
    private SpikeHandler mSpikeHandler;
    private long mStartTimeStamp;
    private int mLatestHeartRate;
    private long mLatestHeartRateTime;
    /**
     * Passed to every MathUtils call for the whole workout, so its running state carries the
     * cumulative distance, maxima and averages from one waypoint pair to the next; its
     * newDistanceSplit flag is read and cleared below.
     */
    private MathUtilsHelper mMathUtilsHelper;
    private MathUtilsHelper mSplitReference;// used for calculating average HR per split
    /**
     * Written by onLocationChanged and taken and cleared by the Runnable, both while holding this
     * object's monitor, so each fix is used at most once.
     */
    private Location mBestLocation;
    /**
     * The heart rate at the moment the chosen fix arrived, so the location waypoint carries the
     * rate that matched that position.
     */
    private int mHeartRateWhenLocationChanged;

    // Data object
    private TrackingData mData;

    /* Workout values
    * Variables that are needed for different calculations
    */
    private long mWorkoutId;
    private List<Waypoint> mWaypoints;

    /**
     * Written by the caller's thread and read on the handler thread, so volatile makes a pause
     * visible to the next tick.
     */
    private volatile boolean mRunning;

    public interface TrackingDataListener {
        void onDistanceSplitUpdate(Bundle splitData);

        void onDurationSplitUpdate(Bundle splitData);

        void onTrackingDataUpdated(TrackingData data);
    }

    public TrackingDataProvider(Context context, TrackingDataListener callback) {
        mContext = context;
        spl = (App) mContext.getApplicationContext();
        mCallback = callback;
        mMathUtilsHelper = MathUtils.obtainHelper();
        mSplitReference = MathUtils.obtainHelper();

        mData = new TrackingData();

        mSpikeHandler = new SpikeHandler();

        // Create thread
        mThread = new HandlerThread("TrackingDataProvider", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());

        mSplitTimeInterval = PrefUtils.getSplitTimeInterval(mContext);
        // The next elapsed-seconds boundary at which a time split is due; with an interval of 60
        // the first split fires at 60 s.
        mSplitTotalDuration = mSplitTimeInterval;

        double distanceSplitInterval = PrefUtils.getSplitDistanceInterval(mContext);

        // Convert miles to kilometers, keeping -1 as "distance splits disabled"
        if (App.isImperial() && distanceSplitInterval != PrefUtils.Prefs.SPLIT_INTERVAL_NOT_SET) {
            distanceSplitInterval = distanceSplitInterval * UnitConversions.KILOMETERS_PER_MILE;
        }

        mSplitDistanceInterval = distanceSplitInterval;
    }

    public void start(long workoutId, long startTimeStamp, boolean isContinuedWorkout) {
        // A new workout stays idle until resume is called, while a continued workout starts
        // ticking at once.
        mRunning = isContinuedWorkout;

        mWorkoutId = workoutId;
        mStartTimeStamp = startTimeStamp;
        mWaypoints = spl.getDataController().loadWaypointsFromDatabase(mWorkoutId);

        // Calculate values from previously saved waypoints
        calculateValues(mWaypoints);

        // Start updating immediately
        if (mRunning) {
            mHandler.post(mTrackingDataRunnable);
        }
    }

    public void pause() {
        if (mRunning) {
            mRunning = false;
            // Removes the queued tick; a tick already running sees mRunning false and does not
            // reschedule itself.
            mHandler.removeCallbacks(mTrackingDataRunnable);
        }
    }

    public void resume() {
        if (!mRunning) {
            mRunning = true;
            mHandler.post(mTrackingDataRunnable);
        }
    }

    public void end() {
        mRunning = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mTrackingDataRunnable);
        }

        if (mThread != null) {
            // Once the looper has quit, the handler no longer runs anything posted to it, so the
            // provider cannot be restarted after end.
            mThread.quit();
        }
    }

    public synchronized void onLocationChanged(Location location, int elapsedTimeInSeconds) {
        if (mRunning && Utils.isValidLocationAccuracy(location)) {
            // Keeps the fix with the smallest accuracy radius seen since the last tick, among
            // fixes that pass the accuracy check.
            if (mBestLocation == null || location.getAccuracy() < mBestLocation.getAccuracy()) {
                mBestLocation = location;
                // Replaces the fix time with the wall-clock time of arrival, so waypoint times
                // line up with the heart-rate times taken from System.currentTimeMillis.
                mBestLocation.setTime(System.currentTimeMillis());
                mHeartRateWhenLocationChanged = mLatestHeartRate;
            }
        }
    }

    public void onHeartRateUpdated(int hr) {
        if (mRunning) {
            mLatestHeartRate = hr;
            mLatestHeartRateTime = System.currentTimeMillis();
            // Updated here directly, so the heart rate shown reflects every reading even between
            // ticks.
            mData.heartRate = hr;
        }
    }

    private Runnable mTrackingDataRunnable = new Runnable() {
        @Override
        public void run() {
            Location location;
            synchronized (TrackingDataProvider.this) {
                // Takes the fix and clears the field under the same lock onLocationChanged uses,
                // so a fix arriving mid-tick waits for the next tick.
                location = mBestLocation;
                mBestLocation = null;
            }

            Waypoint waypoint = new Waypoint();
            Waypoint lastLocationWp = getLastLocationWaypoint();
            Waypoint lastHeartRateWp = getLastHeartRateWaypoint();

            // Set latest HR
            waypoint.setHr(mLatestHeartRate);

            // Before the first heart-rate reading the waypoint keeps the time it was built with.
            if (mLatestHeartRateTime != 0) {
                waypoint.setTime(mLatestHeartRateTime);
            }

            if (location != null) {
                // GPS is only processed if it is not the same as before
                if (lastLocationWp == null || !lastLocationWp.equalsLatLng(location)) {
                    // Saves the heart-rate time, because populateFromLocation overwrites it and a
                    // spike must fall back to a heart-rate-only waypoint.
                    long time = waypoint.getTime();
                    waypoint.populateFromLocation(location);
                    waypoint.setHr(mHeartRateWhenLocationChanged);

                    // Pass waypoint to spike handler and check for spikes
                    mSpikeHandler.onLocationWaypoint(waypoint);

                    // The spike handler works on its own copy, so stripping the location here
                    // leaves its buffered points intact.
                    if (mSpikeHandler.isSpikeDetected()) {
                        // This is a spike, keep only the heart rate part of the waypoint
                        waypoint.removeLocation();
                        waypoint.setTime(time);
                    }
                }
            }

            // Publish previously held back waypoints that turned out not to be a spike
            includeIgnoredWaypoints(mSpikeHandler.getIgnoredWaypoints());

            // Calculate and publish
            if (waypoint.hasCoordinates()) {
                calculateLocationBasedValues(lastLocationWp, waypoint);
            }

            if (waypoint.hasHeartRate()) {
                calculateHeartRateBasedValues(lastHeartRateWp, waypoint);
            }

            // A tick with neither a new location nor a heart rate publishes nothing.
            if (waypoint.hasCoordinates() || waypoint.hasHeartRate()) {
                // When last waypoint is not available, take start time for first pending
                if (lastLocationWp == null && lastHeartRateWp == null) {
                    waypoint.setTime(mStartTimeStamp);
                }

                publishWaypoint(waypoint);
            }

            // Schedule next update
            if (mRunning) {
                // Clears any duplicate copy of this Runnable, for example one posted by resume, so
                // only one chain of ticks exists.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Publishes points the spike handler held back and then let through, in the order they
     * arrived. They go only through publishWaypoint, so no distance or heart-rate values are
     * computed from them. The list is the handler's own, so clearing it here makes sure each point
     * is published once.
     */
    private void includeIgnoredWaypoints(List<Waypoint> ignoredWaypoints) {
        if (ignoredWaypoints != null && !ignoredWaypoints.isEmpty()) {
            for (Waypoint waypoint : ignoredWaypoints) {
                publishWaypoint(waypoint);
            }

            LogUtils.Logger.d(TAG, "Ignored waypoints added back to map " + ignoredWaypoints.size());

            ignoredWaypoints.clear();
        }
    }

    /**
     * Appending first lets the next tick's getLast* calls see this waypoint; saveWaypoint stamps
     * the workout id before the insert.
     */
    private void publishWaypoint(Waypoint waypoint) {
        mWaypoints.add(waypoint);
        saveWaypoint(waypoint);
        sendUpdate(waypoint);
    }

    private Waypoint getLastLocationWaypoint() {
        return getLastWaypoint(true, false);
    }

    private Waypoint getLastHeartRateWaypoint() {
        return getLastWaypoint(false, true);
    }

    /**
     * Scans from the newest waypoint back and returns the first one that has every requested part;
     * with both flags false it returns the newest waypoint. It returns null when the list is null
     * or empty, or when nothing matches.
     */
    private Waypoint getLastWaypoint(boolean checkLocation, boolean checkHR) {
        if (mWaypoints != null && !mWaypoints.isEmpty()) {
            for (int i = mWaypoints.size() - 1; i >= 0; i--) {
                if (checkLocation && checkHR) {
                    if (mWaypoints.get(i).hasHeartRate() && mWaypoints.get(i).hasCoordinates()) {
                        return mWaypoints.get(i);
                    }
                } else if (checkLocation) {
                    if (mWaypoints.get(i).hasCoordinates()) {
                        return mWaypoints.get(i);
                    }
                } else if (checkHR) {
                    if (mWaypoints.get(i).hasHeartRate()) {
                        return mWaypoints.get(i);
                    }
                } else {
                    return mWaypoints.get(i);
                }
            }
        }

        return null;
    }

    private void saveWaypoint(Waypoint waypoint) {
        waypoint.setWorkoutId(mWorkoutId);
        spl.getDataController().addWaypointToDatabase(waypoint);
    }

    /**
     * Walks the waypoints in order and pairs each with the previous waypoint of the same kind. The
     * first location waypoint only becomes the baseline. The first heart-rate waypoint sets only
     * the maximum.
     */
    private void calculateValues(List<Waypoint> waypoints) {
        Waypoint lastLocationWp = null;
        Waypoint lastHeartRateWp = null;

        for (Waypoint waypoint : waypoints) {
            if (waypoint.hasCoordinates()) {
                calculateLocationBasedValues(lastLocationWp, waypoint);
                lastLocationWp = waypoint;
            }

            if (waypoint.hasHeartRate()) {
                calculateHeartRateBasedValues(lastHeartRateWp, waypoint);
                lastHeartRateWp = waypoint;
            }
        }
    }

    /**
     * A null predecessor means this is the first location, so there is no pair to measure and
     * nothing changes.
     */
    private void calculateLocationBasedValues(Waypoint first, Waypoint second) {
        if (first == null) {
            return;
        }

        // Calculate distance
        mData.distance = MathUtils.distance(first, second, mMathUtilsHelper);

        // Calculate speed
        mData.speed = MathUtils.speed(first, second, mMathUtilsHelper);

        // Calculate pace
        mData.pace = UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(mData.speed);

        // Calculate max speed
        mData.maxSpeed = MathUtils.maxSpeed(first, second, mMathUtilsHelper);

        // Calculate max pace
        mData.maxPace = UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(mData.maxSpeed);

        // Calculate average speed
        mData.averageSpeed = MathUtils.averageSpeed(mDurationSeconds, mData.distance);

        // Calculate average pace
        mData.averagePace = UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(mData.averageSpeed);

        // Calculate elevation gain
        mData.elevationGain = MathUtils.elevationGain(first, second, mMathUtilsHelper);

        // Calculate elevation loss
        mData.elevationLoss = MathUtils.elevationLoss(first, second, mMathUtilsHelper);

        if (mSplitDistanceInterval != PrefUtils.Prefs.SPLIT_INTERVAL_NOT_SET) {
            // Calculate distance split speed
            mData.splitSpeed = MathUtils.splitSpeed(first, second, mSplitDistanceInterval, mMathUtilsHelper);

            // Calculate split pace
            mData.splitPace = UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(mData.splitSpeed);

            // Check if new split is available with this location
            if (mMathUtilsHelper.newDistanceSplit) {
                mSplitReference = MathUtils.obtainHelper();

                // Notify split time update
                int splitDurationInSeconds = (int) Math.round(mSplitDistanceInterval / mData.splitSpeed);
                mCallback.onDistanceSplitUpdate(prepareSplitDistanceBundle(splitDurationInSeconds));

                // Reset data to indicate split done
                mMathUtilsHelper.newDistanceSplit = false;
            }
        }
    }

    /**
     * Time-based splits: the speed is the distance covered since the last split divided by the
     * nominal interval. If ticks were missed, for example an interval of 60, a boundary at 60 and
     * elapsed time 130, the loop moves the boundary on to 180 so only one split is reported.
     */
    private void lookForNewSplit(int elapsedTimeInSeconds) {
        if (elapsedTimeInSeconds >= mSplitTotalDuration) {
            double splitDistance = mData.distance - mLastSplitStartDistance;
            mData.splitSpeed = MathUtils.averageSpeed(mSplitTimeInterval, splitDistance);

            // Calculate split pace
            mData.splitPace = UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(mData.splitSpeed);

            // Move the next split boundary past the elapsed time
            while (elapsedTimeInSeconds >= mSplitTotalDuration) {
                mSplitTotalDuration += mSplitTimeInterval;
            }

            // Remembers where this split ended, so the next split's distance is measured from
            // here.
            mLastSplitStartDistance = mData.distance;
            mSplitReference = MathUtils.obtainHelper();

            // Notify split update
            mCallback.onDurationSplitUpdate(prepareSplitDurationBundle(elapsedTimeInSeconds, splitDistance));
        }
    }

    /**
     * Both averages are weighted over the same pair of waypoints. The split average uses
     * mSplitReference, which is replaced at every split, so it covers only the current split. The
     * maximum is updated even for the first reading.
     */
    private void calculateHeartRateBasedValues(Waypoint first, Waypoint second) {
        if (first != null) {
            // Calculate weighted average HR compared to last time
            mData.averageHeartRate = MathUtils.weightedAverageHeartRate(first, second, mMathUtilsHelper);
            mData.splitHeartRate = MathUtils.weightedAverageHeartRate(first, second, mSplitReference);
        }

        // Check for new max HR
        mData.maxHeartRate = Math.max(second.getHr(), mData.maxHeartRate);
    }

    /**
     * Fields shared by both split bundles; each caller then adds its own duration keys.
     */
    private Bundle prepareSplitBundle() {
        Bundle bundle = new Bundle();

        bundle.putDouble("distance", mData.distance);
        bundle.putInt("hr", mData.heartRate);
        bundle.putInt("avg_hr", mData.averageHeartRate);
        bundle.putInt("split_avg_hr", mData.splitHeartRate);

        return bundle;
    }

    private Bundle prepareSplitDistanceBundle(int splitDurationInSeconds) {
        Bundle bundle = prepareSplitBundle();

        // Distance splits report the last known workout duration, while duration splits report the
        // elapsed time that triggered them.
        bundle.putInt("duration", mDurationSeconds);
        bundle.putInt("split_time", splitDurationInSeconds);

        return bundle;
    }

    private Bundle prepareSplitDurationBundle(int elapsedTimeInSeconds, double splitDistance) {
        Bundle bundle = prepareSplitBundle();

        bundle.putInt("duration", elapsedTimeInSeconds);
        bundle.putDouble("split_distance", splitDistance);

        return bundle;
    }

    /**
     * Writes into and returns the single shared mData instance, so listeners receive the same
     * object on every update.
     */
    private TrackingData populateDataWithLocation(Waypoint waypoint) {
        mData.altitude = waypoint.getAlt();
        mData.latitude = waypoint.getLat();
        mData.longitude = waypoint.getLng();

        return mData;
    }

    private void sendUpdate(Waypoint latestLocation) {
        mCallback.onTrackingDataUpdated(populateDataWithLocation(latestLocation));
    }

    /**
     * Refreshes the listener on demand. It prefers the newest waypoint with coordinates so a
     * position is shown, falls back to the newest heart-rate waypoint, and sends nothing when
     * neither exists.
     */
    public void requestUpdate(int durationInSeconds) {
        // Set duration
        mDurationSeconds = durationInSeconds;

        // Send update for latest location
        Waypoint waypoint = getLastLocationWaypoint();
        if (waypoint != null) {
            sendUpdate(waypoint);
        } else {
            waypoint = getLastHeartRateWaypoint();

            if (waypoint != null) {
                sendUpdate(waypoint);
            }
        }
    }

    public void onTimeUpdate(int durationInSeconds) {
        // Set duration
        mDurationSeconds = durationInSeconds;

        // Time splits are checked only when a split time interval is configured.
        if (mSplitTimeInterval != PrefUtils.Prefs.SPLIT_INTERVAL_NOT_SET) {
            lookForNewSplit(mDurationSeconds);
        }
    }

    private static class Speed {
        private double distance;
        private double time;

        /**
         * durationTo is divided by 1000 to give seconds, so val is distance per second; callers
         * check for zero time before calling val.
         */
        private Speed(Waypoint wp1, Waypoint wp2) {
            this.time = wp1.durationTo(wp2) / 1000.0;
            this.distance = wp1.distanceTo(wp2);
        }

        private double val() {
            return distance / time;
        }
    }

    /**
     * Rolling window of recent speeds, used as the baseline to compare new speeds with. Totals are
     * kept alongside, so avg is total distance over total time rather than a mean of the ratios.
     */
    private static class SpeedBuffer {
        private static final int MAX_SIZE = 5;
        private List<Speed> buffer;
        private double totalDistance;
        private double totalTime;

        private SpeedBuffer() {
            buffer = new ArrayList<>(MAX_SIZE);
        }

        private void add(Speed speed) {
            // Zero-time or zero-distance samples are dropped, so the totals stay positive once the
            // buffer holds samples.
            if (speed.time == 0f ||
                    speed.distance == 0f) {
                return;
            }
            buffer.add(speed);
            totalTime += speed.time;
            totalDistance += speed.distance;
        }

        private int size() {
            return buffer.size();
        }

        private double avg() {
            return totalDistance / totalTime;
        }

        /**
         * Drops the oldest samples until MAX_SIZE remain and takes them out of the totals; add can
         * briefly leave one sample too many.
         */
        private void removeOverflow() {
            while (buffer.size() > MAX_SIZE) {
                Speed removedItem = buffer.remove(0);
                totalTime -= removedItem.time;
                totalDistance -= removedItem.distance;
            }
        }
    }

    /**
     * Detects GPS spikes. The first MAX_SIZE usable speeds only fill the baseline. After that, a
     * speed that fails magicCondition against the baseline average starts a spike, and the
     * waypoints that follow are buffered and reported as spikes. The spike ends when a second jump
     * brings the track back. If more than MAX_MINUTES pass first, the buffered points are handed
     * back through getIgnoredWaypoints to be published after all.
     */
    private static class SpikeHandler {
        private static final double MAX_POSSIBLE_SPEED = 35.0;
        private static final double MAGIC_NUMBER = 4.0;
        private static final double MIN_SPEED = 3.0;
        private static final double MIN_AVG_SPEED = 224.0 / 1000.0;
        private static final double MAX_MINUTES = 2.0;
        private boolean mSpikeDetected;
        private Waypoint prev;
        private SpeedBuffer mSpeedBuffer;
        private Waypoint mSpikeStartPoint;
        private List<Waypoint> mIgnoredPoints;
        private List<Waypoint> mSpikeBuffer;

        private SpikeHandler() {
            mSpeedBuffer = new SpeedBuffer();
            mIgnoredPoints = new ArrayList<>();
            mSpikeBuffer = new ArrayList<>();
        }

        public boolean isSpikeDetected() {
            return mSpikeDetected;
        }

        public void onLocationWaypoint(Waypoint wp) {
            // Don't pass reference to HR waypoint
            wp = new Waypoint(wp.getTime(), wp.getLat(), wp.getLng(), wp.getAlt(), wp.getWorkout_id(), wp.getHr());

            if (prev != null) {
                Speed speed = new Speed(prev, wp);
                if (speed.time != 0) {
                    if (mSpeedBuffer.size() < SpeedBuffer.MAX_SIZE) {
                        mSpeedBuffer.add(speed);
                    } else {
                        boolean spikeStopped = false;
                        // Once a spike has started, every later point goes into this branch until
                        // reset, whatever its speed.
                        if (mSpikeDetected || magicCondition(speed.val(), mSpeedBuffer.avg())) {
                            if (mSpikeStartPoint == null) {
                                mSpikeStartPoint = wp;
                                mSpikeDetected = true;
                                LogUtils.Logger.d(TAG, "Spike start detected" + "\n" + mSpikeStartPoint);
                            } else {
                                long spikeDuration = wp.durationTo(mSpikeStartPoint) / 1000; // seconds
                                LogUtils.Logger.d(TAG, "Spike duration " + spikeDuration);
                                // The return jump ends the spike. Its buffered points are dropped,
                                // having already been published without location, and the current
                                // point keeps its location.
                                if (isSpikeStop(mSpikeStartPoint, prev, wp, mSpeedBuffer.avg())) {
                                    LogUtils.Logger.d(TAG, "Spike stop detected, removing spike with " + mSpikeBuffer.size() + " points");
                                    reset();
                                    // Prevents the speed of the return jump from being added to
                                    // the baseline.
                                    spikeStopped = true;
                                } else if (spikeDuration > MAX_MINUTES * 60.0) {
                                    mIgnoredPoints.addAll(mSpikeBuffer);
                                    LogUtils.Logger.d(TAG, "Spike over maximum time, not removing spike with " + mSpikeBuffer.size() + " points");
                                    reset();
                                }
                            }
                        }
                        // The point that starts a spike is buffered as well, so it is either
                        // dropped or handed back with the rest of the spike.
                        if (mSpikeDetected) {
                            mSpikeBuffer.add(wp);
                        } else if (!spikeStopped) {
                            mSpeedBuffer.add(speed);
                        }

                        mSpeedBuffer.removeOverflow();
                    }
                }
            }
            prev = wp;
        }

        private void reset() {
            mSpikeDetected = false;
            mSpikeStartPoint = null;
            mSpikeBuffer.clear();
        }

        /**
         * && binds tighter than ||, so a speed counts as a jump if it is above MAX_POSSIBLE_SPEED,
         * or if it is at the same time more than MAGIC_NUMBER times the average, above MIN_SPEED,
         * and the average is above MIN_AVG_SPEED. With an average of 2 and a speed of 9, all three
         * hold, because 9 > 8, 9 > 3 and 2 > 0.224.
         */
        private boolean magicCondition(double speed, double avgSpeed) {
            return speed > MAX_POSSIBLE_SPEED ||
                        speed > MAGIC_NUMBER * avgSpeed &&
                        speed > MIN_SPEED &&
                        avgSpeed > MIN_AVG_SPEED;
        }

        private boolean isSpikeStop(Waypoint wpStart, Waypoint wp1, Waypoint wp2, double avgSpd) {
            // Compare current speed to the average speed before the spike; another jump ends the spike
            Speed speed = new Speed(wp1, wp2);

            return magicCondition(speed.val(), avgSpd);
        }

        public List<Waypoint> getIgnoredWaypoints() {
            return mIgnoredPoints;
        }
    }

    /**
     * Helper class that holds the calculated values
     */
    public class TrackingData {
        public double altitude;
        public double latitude;
        public double longitude;
        public double speed;
        public double pace;
        public double maxSpeed;
        public double maxPace;
        public double elevationGain;
        public double elevationLoss;
        public double averageSpeed;
        public double averagePace;
        public double splitSpeed;
        public double splitPace;
        public double distance;
        public int heartRate;
        public int averageHeartRate;
        public int splitHeartRate;
        public int maxHeartRate;
    }

}
