package com.pelnenix.android.helpers;

import com.pelnenix.android.data.Waypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Java coordinate compression, polyline encoder.
 */
public class PolylineEncoder {

    /**
     * Encode given list's lat lng coordinates to google map polyline lat lng coordinate encoding.
     *
     * @param path Waypoint list
     * @return Encoded String of lat lng coordinates.
     */
    public static String encode(List<Waypoint> path) {
        // Coordinates are scaled to integer units of 1e-5 degrees, so 38.5 becomes 3850000. Each
        // point is stored as a delta from the previous one, and the first point is measured from
        // 0,0.
        long lastLat = 0;
        long lastLng = 0;

        StringBuffer result = new StringBuffer();

        for (Waypoint point : path) {
            long lat = Math.round(point.getLat() * 1e5);
            long lng = Math.round(point.getLng() * 1e5);

            long dLat = lat - lastLat;
            long dLng = lng - lastLng;

            encode(dLat, result);
            encode(dLng, result);

            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encode(long v, StringBuffer result) {
        // Puts the sign in the lowest bit: 1 becomes 2 and -1 becomes 1.
        v = v < 0 ? ~(v << 1) : v << 1;
        // Writes 5-bit chunks, lowest first. 0x20 marks that more chunks follow, and +63 keeps the
        // characters printable, so a value of 2 is the single character 'A' (65).
        while (v >= 0x20) {
            result.append(Character.toChars((int) ((0x20 | (v & 0x1f)) + 63)));
            v >>= 5;
        }
        result.append(Character.toChars((int) (v + 63)));
    }

    /**
     * Ramer Douglas Peucker line simplification algorithm
     *
     * @param Points  - List of waypoints
     * @param Epsilon - Max distance deviation from original line
     * @return - Simplified line
     */
    public static List<Waypoint> ramerDouglasPeucker(List<Waypoint> Points, double Epsilon) {
        // Find the point with the maximum distance
        double dmax = 0;
        int index = -1;

        // Lists of fewer than three points are returned unchanged, as the same instance.
        if (Points.size() >= 3) {

            Waypoint fstPoint = Points.get(0);
            Waypoint lstPoint = Points.get(Points.size() - 1);

            for (int i = 1; i < Points.size() - 1; i++) {
                double d = findPerpendicularDistance(Points.get(i), fstPoint, lstPoint);
                if (d > dmax) {
                    index = i;
                    dmax = d;
                }
            }

            // If max distance is greater than epsilon, recursively simplify
            if (dmax > Epsilon) {

                // Recursive call
                // notice the +1 to the index, to account for this slicing business
                List<Waypoint> l1 = new ArrayList<Waypoint>(Points.subList(0, index + 1));
                // Both halves include the split point.
                List<Waypoint> l2 = new ArrayList<Waypoint>(Points.subList(index, Points.size()));

                List<Waypoint> r1 = ramerDouglasPeucker(l1, Epsilon);
                List<Waypoint> r2 = ramerDouglasPeucker(l2, Epsilon);

                // The last point of r1 is the first point of r2, so it is dropped here to keep the
                // split point only once.
                List<Waypoint> rs = new ArrayList<Waypoint>(r1.subList(0, r1.size() - 1));
                rs.addAll(r2);

                Points = rs;

            } else {
                List<Waypoint> wp = new ArrayList<Waypoint>(2);
                wp.add(fstPoint);
                wp.add(lstPoint);
                Points = wp;
            }
        }
        return Points;
    }

    /**
     * Distance is in degrees, with lat as x and lng as y, not in meters, so Epsilon must use the
     * same units. Equal latitudes give a line of constant lat.
     */
    private static double findPerpendicularDistance(Waypoint p, Waypoint p1, Waypoint p2) {
        double result = 0;
        double slope = 0;
        double intercept = 0;

        if (p1.getLat() == p2.getLat()) {
            result = Math.abs(p.getLat() - p1.getLat());
        } else {
            slope = (p2.getLng() - p1.getLng()) / (p2.getLat() - p1.getLat());
            intercept = p1.getLng() - (slope * p1.getLat());
            result = Math.abs(slope * p.getLat() - p.getLng() + intercept) / Math.sqrt(Math.pow(slope, 2) + 1);
        }

        return result;
    }
}
