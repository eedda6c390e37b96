// Stand-in for Google Play services maps Polyline (not served): a line the map keeps; its points can be replaced.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

    private final PolylineOptions mOptions;
    private List<LatLng> mPoints;

    public Polyline(PolylineOptions options) {
        mOptions = options;
        mPoints = new ArrayList<>(options.getPoints());
    }

    /**
     * Returns a copy; changes show on the line only through setPoints.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public int getColor() {
        return mOptions.getColor();
    }
}
