/*
 * Bundles the mutable running state of a workout calculation as public fields with no methods:
 * time and heart-rate weights, distance and elevation totals, split progress, and buffers of
 * speed, pace and timed speed samples. Whoever uses it reads and updates these fields directly.
 */
package com.pelnenix.android.data;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class MathUtilsHelper {

    public long timeWeight = 0;
    public long splitDuration = 0;
    public long splitTime = 0;
    public double heartRateWeight = 0;
    public double totalDistance = 0;
    public double elevationGain = 0;
    public double elevationLoss = 0;

    public double splitTotalDistance = 0;

    public boolean newDistanceSplit;

    public List<Double> speedBuffer = new ArrayList<Double>();
    public List<Double> paceBuffer = new ArrayList<Double>();
    public List<Pair<Long, Double>> maxSpeedBuffer = new ArrayList<Pair<Long, Double>>();
    public long timeBuffer = 0;
    public double distanceBuffer = 0;
    public double lastWeightedSpeed = 0;

    public double maxSpeed = 0;
}
