// Stand-in for Google Play services GoogleMap (not served): keeps what is added (polylines, markers),
// the camera and the map type, so they can be read back; draws no tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Width of the whole world in dp at zoom 0 (Web Mercator tiles). */
    private static final double TILE_SIZE = 256;

    private final View mView;
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;

    GoogleMap(View view) {
        mView = view;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mPolylines.clear();
        mMarkers.clear();
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            mCameraPosition = new CameraPosition(update.target, clampZoom(update.zoom));
            return;
        }
        LatLngBounds b = update.bounds;
        LatLng center = new LatLng(toLatitude((toMercatorY(b.southwest.latitude) + toMercatorY(b.northeast.latitude)) / 2),
                (b.southwest.longitude + b.northeast.longitude) / 2);
        float zoom = mCameraPosition.zoom;
        // Play services throws IllegalStateException for a bounds update before the map view is
        // laid out; this stub moves the target instead, and it does the same when padding leaves
        // no room.
        double width = mView.getWidth() - 2 * update.padding;
        double height = mView.getHeight() - 2 * update.padding;
        // Without a laid-out view only the target moves; the zoom stays.
        if (width > 0 && height > 0) {
            double zoomX = log2(360 * width / (worldSize(0) * (b.northeast.longitude - b.southwest.longitude)));
            double zoomY = log2(2 * Math.PI * height
                    / (worldSize(0) * (toMercatorY(b.northeast.latitude) - toMercatorY(b.southwest.latitude))));
            zoom = clampZoom((float) Math.min(zoomX, zoomY));
        }
        mCameraPosition = new CameraPosition(center, zoom);
    }

    /** Moves at once; there is no animation to show. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        LatLngBounds bounds = null;
        if (mView.getWidth() > 0 && mView.getHeight() > 0) {
            double world = worldSize(mCameraPosition.zoom);
            double halfLng = 180 * mView.getWidth() / world;
            double centerY = toMercatorY(mCameraPosition.target.latitude);
            double halfY = Math.PI * mView.getHeight() / world;
            bounds = new LatLngBounds(
                    new LatLng(toLatitude(centerY - halfY), mCameraPosition.target.longitude - halfLng),
                    new LatLng(toLatitude(centerY + halfY), mCameraPosition.target.longitude + halfLng));
        }
        return new Projection(new VisibleRegion(bounds));
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public float getMaxZoomLevel() {
        // Fixed at 21 here, while Play services gives the highest zoom for the current camera
        // position, which varies with place and map type.
        return MAX_ZOOM;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** The map draws nothing, so there is no my-location dot to show. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** World width in pixels at the given zoom. */
    private double worldSize(float zoom) {
        return TILE_SIZE * mView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double toMercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double toLatitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }
}
