package com.pelnenix.android.utils;

import com.pelnenix.android.data.MathUtilsHelper;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.library.utils.UnitConversions;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYSeries;

/**
 * Builds chart series from the waypoints of a workout. X is the time in seconds since the first
 * waypoint; scaleIndex is the Y scale the series is drawn against. Each method returns null when
 * no waypoint gives a value, so the caller can leave that graph out.
 */
public class GraphUtils {

    /**
     * A reduced series (for the small summary graph) has at most this many points.
     */
    private static final int REDUCED_POINTS = 100;

    private GraphUtils() {
    }

    /**
     * Altitude in metres of the waypoints that have a location.
     */
    public static XYSeries getAltitudeXYSeries(List<Waypoint> waypoints, boolean reduced, int scaleIndex) {
        List<double[]> points = new ArrayList<double[]>();
        for (Waypoint wp : waypoints) {
            if (wp.hasCoordinates()) {
                points.add(new double[]{seconds(waypoints, wp), wp.getAlt()});
            }
        }
        return toSeries("Altitude", points, reduced, scaleIndex);
    }

    /**
     * Heart rate in bpm of the waypoints that have a reading.
     */
    public static XYSeries getHeartRateXYSeries(List<Waypoint> waypoints, boolean reduced, int scaleIndex) {
        List<double[]> points = new ArrayList<double[]>();
        for (Waypoint wp : waypoints) {
            if (wp.hasHeartRate()) {
                points.add(new double[]{seconds(waypoints, wp), wp.getHr()});
            }
        }
        return toSeries("Heart rate", points, reduced, scaleIndex);
    }

    /**
     * Speed in km/h (mph when imperial) between located waypoints, as the moving average that the
     * live workout shows.
     */
    public static XYSeries getSpeedXYSeries(List<Waypoint> waypoints, boolean reduced, boolean imperial, int scaleIndex) {
        MathUtilsHelper helper = MathUtils.obtainHelper();
        List<double[]> points = new ArrayList<double[]>();
        Waypoint prev = null;
        for (Waypoint wp : waypoints) {
            if (!wp.hasCoordinates()) {
                continue;
            }
            if (prev != null) {
                double speed = MathUtils.speed(prev, wp, helper);
                points.add(new double[]{seconds(waypoints, wp), imperial
                        ? UnitConversions.speedMeterPerSecondToMilePerHour(speed)
                        : UnitConversions.speedMeterPerSecondToKilometerPerHour(speed)});
            }
            prev = wp;
        }
        return toSeries("Speed", points, reduced, scaleIndex);
    }

    /**
     * Pace in seconds per km (per mile when imperial) between located waypoints, as a moving
     * average. Standing still has no pace, so those points are left out.
     */
    public static XYSeries getPaceXYSeries(List<Waypoint> waypoints, boolean reduced, boolean imperial, int scaleIndex) {
        MathUtilsHelper helper = MathUtils.obtainHelper();
        List<double[]> points = new ArrayList<double[]>();
        Waypoint prev = null;
        for (Waypoint wp : waypoints) {
            if (!wp.hasCoordinates()) {
                continue;
            }
            if (prev != null) {
                double pace = MathUtils.pace(prev, wp, helper);
                if (pace != 0) {
                    points.add(new double[]{seconds(waypoints, wp), imperial
                            ? UnitConversions.paceSecondPerMeterToSecondPerMile(pace)
                            : UnitConversions.paceSecondPerMeterToSecondPerKilometer(pace)});
                }
            }
            prev = wp;
        }
        return toSeries("Pace", points, reduced, scaleIndex);
    }

    private static double seconds(List<Waypoint> waypoints, Waypoint wp) {
        return (wp.getTime() - waypoints.get(0).getTime()) / 1000.0;
    }

    /**
     * A reduced series averages each run of consecutive points into one, e.g. 250 points become
     * 84 averages of 3.
     */
    private static XYSeries toSeries(String title, List<double[]> points, boolean reduced, int scaleIndex) {
        if (points.isEmpty()) {
            return null;
        }
        XYSeries series = new XYSeries(title, scaleIndex);
        int step = reduced ? (points.size() + REDUCED_POINTS - 1) / REDUCED_POINTS : 1;
        for (int i = 0; i < points.size(); i += step) {
            int end = Math.min(i + step, points.size());
            double x = 0;
            double y = 0;
            for (int j = i; j < end; j++) {
                x += points.get(j)[0];
                y += points.get(j)[1];
            }
            series.add(x / (end - i), y / (end - i));
        }
        return series;
    }
}
