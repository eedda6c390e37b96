/*
 * Computes running track statistics from consecutive pairs of waypoints. Each method takes the
 * previous and current waypoint plus a MathUtilsHelper that carries totals, buffers and split
 * state between calls, so one helper from obtainHelper serves one track and pairs must be fed in
 * order. distance writes the distance fields on each waypoint and splitSpeed reads them, so
 * distance must run on a pair before splitSpeed does.
 */
package com.pelnenix.android.utils;

import android.util.Pair;

import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.MathUtilsHelper;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.library.utils.UnitConversions;

public class MathUtils {
  
  public static MathUtilsHelper obtainHelper() {
    return new MathUtilsHelper();
  }

  /**
   * Uses trapezoid weighting: each pair adds its gap in whole seconds, and that gap times the mean
   * of both heart rates. For example, 10 s at 100 and 120 bpm adds 10 and 1100, giving 110. While
   * the total time is 0 the ratio is NaN and the result is 0.
   */
  public static int weightedAverageHeartRate(Waypoint prev, Waypoint wp, MathUtilsHelper helper) {
    long timeDiff = Math.round((double) (wp.getTime() - prev.getTime()) / 1000.0);
    helper.timeWeight += timeDiff;
    helper.heartRateWeight += timeDiff * (double) (prev.getHr() + wp.getHr()) / 2.0;
    return (int) Math.round(helper.heartRateWeight / helper.timeWeight);
  }

  public static double distance(Waypoint prev, Waypoint wp, MathUtilsHelper helper) {
    double distanceDiff = prev.distanceTo(wp);
    helper.totalDistance += distanceDiff;
    wp.setDistanceFromLast(distanceDiff);
    wp.setDistanceFromStart(helper.totalDistance);
    return helper.totalDistance;
  }

  /**
   * With times in ms, the factor of 1000 makes rawSpeed a distance per second. The maximum is
   * taken from a sliding window of segments, and only once that window holds at least 3 of them.
   */
  public static double maxSpeed(Waypoint prevWp, Waypoint wp, MathUtilsHelper helper) {

    final long timeDiff = wp.getTime() - prevWp.getTime();
    if (timeDiff <= 0) return helper.maxSpeed;
    final double distanceDiff = prevWp.distanceTo(wp) * 1000.0;
    final double rawSpeed = distanceDiff / ((double) timeDiff);

    // For example, a last weighted speed of 2.0 and a raw speed of 45.0 give a ratio of 22.5, so
    // the window is emptied and the segment is ignored. While lastWeightedSpeed is 0 the ratio is
    // infinite, so any raw speed of 40 or more is rejected; lastWeightedSpeed itself is left
    // unchanged.
    if ((helper.lastWeightedSpeed > 0.7 && rawSpeed / helper.lastWeightedSpeed > 20.0) // sudden jump, over 20x the last weighted speed
        || (rawSpeed >= 40.0 && rawSpeed / helper.lastWeightedSpeed > 20.0)) { // very high speed, over 20x the last weighted speed
      // reset buffer
      helper.timeBuffer = 0;
      helper.distanceBuffer = 0.0;
      helper.maxSpeedBuffer.clear();
      return helper.maxSpeed;
    }
    
    helper.timeBuffer += timeDiff;
    helper.distanceBuffer += distanceDiff;
    helper.maxSpeedBuffer.add(new Pair<>(timeDiff, distanceDiff));
    final double weightedSpeed = helper.distanceBuffer / helper.timeBuffer;
    helper.lastWeightedSpeed = weightedSpeed;

    if (helper.maxSpeedBuffer.size() > 2) {
      helper.maxSpeed = Math.max(helper.maxSpeed, weightedSpeed);
    }

    // The oldest segments are dropped while there are more than 6, or more than 3 once timeBuffer
    // reaches 40.0. Both buffers are reduced by what is removed, so they stay the sums of the
    // window.
    while (helper.maxSpeedBuffer.size() > 6 || helper.timeBuffer >= 40.0 && helper.maxSpeedBuffer.size() > 3) {
      Pair<Long, Double> pop = helper.maxSpeedBuffer.remove(0);
      helper.timeBuffer -= pop.first;
      helper.distanceBuffer -= pop.second;
    }

    return helper.maxSpeed;
  }

  /**
   * Returns a moving average of the last 5 speeds. A zero between different locations clears the
   * buffer, so [2, 3, 4] followed by such a stop returns 0 at once; a zero between equal locations
   * is just averaged in.
   */
  public static double speed(final Waypoint prev, final Waypoint wp, MathUtilsHelper helper) {
    double newSpeed = speedBetween(prev, wp);
    
    if (newSpeed == 0 && !Utils.equalLocations(prev, wp)) {
      helper.speedBuffer.clear();
    }

    helper.speedBuffer.add(newSpeed);

    while (helper.speedBuffer.size() > 5) {
      helper.speedBuffer.remove(0);
    }

    double avg = 0.0;
    for (double speed : helper.speedBuffer) {
      avg += speed;
    }
    return avg / helper.speedBuffer.size();
  }
  
  public static double pace(final Waypoint prev, final Waypoint wp, MathUtilsHelper helper) {
    double newPace = UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(speedBetween(prev, wp));
    
    if (newPace == 0.0) {
      helper.paceBuffer.clear();
    }

    helper.paceBuffer.add(newPace);

    while (helper.paceBuffer.size() > 5) {
      helper.paceBuffer.remove(0);
    }

    double avg = 0.0;
    for (double pace : helper.paceBuffer) {
      avg += pace;
    }

    return avg / helper.paceBuffer.size();
  }

  private static double speedBetween(Waypoint prev, Waypoint wp) {
    long timeDiff = wp.getTime() - prev.getTime();
    // Equal timestamps give 0, which avoids dividing by zero.
    if (timeDiff == 0) {
      return 0;
    }
    double distance = prev.distanceTo(wp);
    double speed = 1000.0 * distance / (double) timeDiff;
    // Speeds below ZERO_SPEED (m/s) count as standing still.
    return speed < Constants.ZERO_SPEED ? 0 : speed;
  }
  
  public static double averageSpeed(int durationSeconds, double distanceMeters) {
    if (durationSeconds == 0) {
      return 0;
    }
    return distanceMeters / durationSeconds;
  }

  /**
   * Rises and drops are summed separately, so climbing 5 and then dropping 5 gives a gain of 5 and
   * a loss of 5.
   */
  public static double elevationGain(Waypoint prev, Waypoint wp, MathUtilsHelper helper) {
    if (prev.getAlt() < wp.getAlt()) {
      helper.elevationGain += wp.getAlt() - prev.getAlt();
    }
    return helper.elevationGain;
  }

  public static double elevationLoss(Waypoint prev, Waypoint wp, MathUtilsHelper helper) {
    if (prev.getAlt() > wp.getAlt()) {
      helper.elevationLoss += prev.getAlt() - wp.getAlt();
    }
    return helper.elevationLoss;
  }

  /**
   * splitTotalDistance holds the next split boundary and splitDuration the time since the last
   * boundary. Example: with an interval of 1000, prev at 980 with 290000 ms accumulated and wp at
   * 1020 10000 ms later, the share before the boundary is 0.5, the offset is 5000, splitTime
   * becomes 295000, the next boundary is 2000 and splitDuration is 5000. The result is about 3.39
   * per second. newDistanceSplit is true only on the call that closes a split.
   */
  public static double splitSpeed(Waypoint prev, Waypoint wp, final double distanceInterval, MathUtilsHelper helper) {
    helper.newDistanceSplit = false;
    if (helper.splitTotalDistance == 0) {
      helper.splitTotalDistance = distanceInterval;
    }
    if (wp.getDistanceFromStart() >= helper.splitTotalDistance) {
      // assumes the distance from the last waypoint is covered at a uniform rate
      long durationDiff = wp.durationTo(prev);
      double newDistanceOverSplit = wp.getDistanceFromStart() - helper.splitTotalDistance;
      double prevDistanceUnderSplit = helper.splitTotalDistance - prev.getDistanceFromStart();
      double offsetPercentage = prevDistanceUnderSplit / wp.distanceTo(prev);
      long durationOffset = Math.round(durationDiff * offsetPercentage);
      // Overshooting by more than one interval spans several splits, so the time is scaled from
      // the part past the boundary. The loop moves the boundary on: with wp at 3500 it reaches
      // 3000, and the addition below makes it 4000.
      if (newDistanceOverSplit > distanceInterval) {
        helper.splitTime = Math.round(
            (1 - offsetPercentage)
            * durationDiff
            * distanceInterval
            / newDistanceOverSplit);
        while (wp.getDistanceFromStart() > helper.splitTotalDistance + distanceInterval) {
          helper.splitTotalDistance += distanceInterval;
        }
      } else {
        helper.splitTime = helper.splitDuration + durationOffset;
      }
      helper.splitTotalDistance += distanceInterval;
      helper.splitDuration = durationDiff - durationOffset;

      helper.newDistanceSplit = true;
    } else {
      helper.splitDuration += wp.durationTo(prev);
    }

    // Every call returns the speed of the last closed split, with splitTime rounded to whole
    // seconds; it returns 0 while that rounds to 0.
    return averageSpeed((int) Math.round(helper.splitTime / 1000.0), distanceInterval);
  }
  
}
