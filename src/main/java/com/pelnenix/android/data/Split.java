/*
 * Serializable value object for one split. It holds the split distance, running total distance,
 * duration, heart rate, and optional labels for speed or pace and a heart-rate range. Constructors
 * fill either the distance-based fields or the time and heart-rate-range fields; the rest keep
 * Java defaults of 0 or null.
 */
package com.pelnenix.android.data;

import java.io.Serializable;

public class Split implements Serializable {

    /**
     * Fixed so that previously serialized Splits still deserialize. Changing this value makes data
     * serialized with the old value unreadable.
     */
    private static final long serialVersionUID = 3094791652199895593L;

    private int start;
    private int end;
    private long time;
    private double distance;
    private double totalDistance;
    private double dur;
    private int hr;
    private String speedPace;
    private String heartRateRange;

    /**
     * Leaves time, start, end and both string labels at their defaults.
     */
    public Split(double dist, double totalDist, double dur, int heartrate) {
        this.distance = dist;
        this.totalDistance = totalDist;
        this.dur = dur;
        this.hr = heartrate;
    }

    public Split(double dist, double totalDist, double dur, int heartrate, String speedOrPace) {
        this.dur = dur;
        this.totalDistance = totalDist;
        this.hr = heartrate;
        this.distance = dist;
        this.speedPace = speedOrPace;
    }

    /**
     * Sets only time, heart rate and range; the distances and duration stay 0.
     */
    public Split(long time, String hrRange, int hr) {
        this.time = time;
        this.hr = hr;
        setHeartRateRange(hrRange);
    }

    public Split() {
    }

    @Override
    public String toString() {
        return "Split [start=" + start + ", totalDistance=" + totalDistance + ", dur=" + dur + ", hr=" + hr
                + "]";
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSpeedPace() {
        return speedPace;
    }

    public void setSpeedPace(String speedOrPace) {
        this.speedPace = speedOrPace;
    }

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public String getHeartRateRange() {
        return heartRateRange;
    }

    public void setHeartRateRange(String heartRateRange) {
        this.heartRateRange = heartRateRange;
    }

    /**
     * The Dist accessors read and write the distance field, while the TotalDist accessors map to
     * totalDistance.
     */
    public double getDist() {
        return distance;
    }

    public void setDist(double dist) {
        this.distance = dist;
    }

    public double getTotalDist() {
        return totalDistance;
    }

    public void setTotalDist(double totalDist) {
        this.totalDistance = totalDist;
    }

    public double getDur() {
        return dur;
    }

    public void setDur(double dur) {
        this.dur = dur;
    }
}
