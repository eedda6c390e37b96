package com.pelnenix.android.helpers;

import android.content.Context;
import android.util.SparseIntArray;

import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.TrainingZone;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds seconds per heart rate zone over consecutive waypoint pairs. Totals persist in the
 * instance, so each calculate() call adds to earlier results.
 */
public class HeartRateZoneCalculator {

    private static final String TAG = HeartRateZoneCalculator.class.getSimpleName();

    private List<Integer> mSecondsInZones = new ArrayList<Integer>();

    public HeartRateZoneCalculator() {
        for (int i = 0; i < 4; i++) {
            mSecondsInZones.add(0);
        }
    }

    /**
     * calculate() writes indices 0 to 3, so x must be at least 4 for it to work.
     */
    public HeartRateZoneCalculator(int x) {
        for (int i = 0; i < x; i++) {
            mSecondsInZones.add(0);
        }
    }

    /**
     * @param x
     * @return Time in seconds spent in trainingzone x
     */
    public int getZoneSeconds(int x) {
        // Throws IndexOutOfBoundsException when x is outside the zone list.
        return mSecondsInZones.get(x);
    }

    /**
     * @param x
     * @return Time in minutes spent in trainingzone x
     */
    public int getZoneMinutes(int x) {
        // Rounds to the nearest minute: 90 s gives 1.5, which becomes 2, and 89 s gives 1.
        return (int) Math.round((double) (getZoneSeconds(x) / 60.0));
    }

    /**
     * @return Whole workout time in Z0 in minutes
     */
    public int getZ0() {
        return getZoneMinutes(0);
    }

    /**
     * @return Whole workout time in Z1 in minutes
     */
    public int getZ1() {
        return getZoneMinutes(1);
    }

    /**
     * @return Whole workout time in Z2 in minutes
     */
    public int getZ2() {
        return getZoneMinutes(2);
    }

    /**
     * @return Whole workout time in Z3 in minutes
     */
    public int getZ3() {
        return getZoneMinutes(3);
    }

    /**
     * Calculate heart rate training zones. 1st and 2nd waypoint always pair.
     *
     * @param context
     * @param waypoints List of workout waypoints
     */
    public List<Integer> calculate(Context context, List<Waypoint> waypoints) {

        Authentication.DefaultZones defaultZones = PrefUtils.loadDefaultZones(context);

        // Without saved zones nothing is added, and the current totals are returned as they are.
        if (defaultZones == null) {
            return mSecondsInZones;
        }

        // Loop through hr ranges and create map with key hr and value zoneindex
        // Example 1. waypoint 120bpm and 2. waypoint 130bpm. First pair of this hr (1.-2. waypoint) is list index 0 (array index 0 in trainingzone array). Second in list index 1 (array index 0 in trainingzone array), etc.
        if (waypoints != null && waypoints.size() > 1) {

            SparseIntArray zoneMap = new SparseIntArray();
            List<TrainingZone> trainingZones = new ArrayList<TrainingZone>(4);

            // Zones run 20 to Z1start, Z1start to Z2start, Z2start to Z3start, and Z3start to 250.
            trainingZones.add(new TrainingZone(0, Constants.HEART_RATE_MINIMUM, defaultZones.getZ1start()));
            trainingZones.add(new TrainingZone(1, defaultZones.getZ1start(), defaultZones.getZ2start()));
            trainingZones.add(new TrainingZone(2, defaultZones.getZ2start(), defaultZones.getZ3start()));
            trainingZones.add(new TrainingZone(3, defaultZones.getZ3start(), Constants.HEART_RATE_MAXIMUM));

            // Reverse mapping between hr and zone index
            for (int i = Constants.HEART_RATE_MINIMUM; i <= Constants.HEART_RATE_MAXIMUM; i++) {
                int zoneIndex = 0;

                for (TrainingZone zone : trainingZones) {
                    // A rate maps to the first zone whose max exceeds it. The max-250 zone takes
                    // the rest, including 250 itself. With Z1start 120, 119 maps to zone 0 and 120
                    // to zone 1.
                    if (zone.getMax() > i || zone.getMax() == Constants.HEART_RATE_MAXIMUM) {
                        zoneMap.append(i, zoneIndex);
                        break;
                    }
                    zoneIndex++;
                }
            }

            Waypoint prev = null;

            int key;
            int zoneIndex;
            int timeDiff;

            // Loop through waypoints and store time spent between hr ranges
            for (Waypoint wp : waypoints) {

                if (prev != null) {
                    // Calculate average hrm between two waypoints
                    double d = ((double) (wp.getHr() + prev.getHr()) / 2.0);
                    // The average is floored: 120 and 131 give 125.5, so the key is 125.
                    key = (int) Math.floor(d);
                    // Keys exist only for 20 to 250. SparseIntArray.get returns 0 for a missing
                    // key, so averages outside that range count as zone 0.
                    zoneIndex = zoneMap.get(key);

                    // Add time delta between two waypoints
                    timeDiff = (wp.getTimeSeconds() - prev.getTimeSeconds());
                    mSecondsInZones.set(zoneIndex, (mSecondsInZones.get(zoneIndex) + timeDiff));
                }
                prev = wp;
            }
        }
        LogUtils.Logger.v(TAG, "Seconds in zones " + mSecondsInZones.toString());
        LogUtils.Logger.v(TAG, "Default zones [z0: " + getZ0() + ", z1: " + getZ1() + ", z2: " + getZ2() + ", z3: " + getZ3() + "]");
        return mSecondsInZones;
    }
}
