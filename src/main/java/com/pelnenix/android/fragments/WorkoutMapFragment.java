/*
 * Shows the active workout's route on a Google map, with two selectable summary fields above it.
 * Once the child map fragment delivers the map asynchronously, stored waypoints are loaded and
 * drawn as a polyline with a start marker, plus a finish marker when the workout is paused; each
 * later resume clears and redraws the whole route. Tracking bus events extend the polyline point
 * by point, while location events only move the camera, at most once per 15 seconds and, after the
 * first time, only when the position leaves the visible region. The map type is read from
 * preferences when the map is set up and saved back when the view is destroyed.
 */
package com.pelnenix.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.BusEvents;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WorkoutMapFragment extends WorkoutBaseFragment {

    private static final String TAG = WorkoutMapFragment.class.getSimpleName();

    // min time between automatic center-my-location
    private static final int CENTER_MY_LOCATION_INTERVAL = 15 * 1000; // 15 seconds

    /**
     * Set in onCreate and used only to reach the data controller when loading the active workout.
     */
    private App spl;

    /**
     * Null until onMapReady and again after onDestroyView; the menu, event handlers and camera
     * methods all check it before touching the map.
     */
    private GoogleMap mMap;
    /**
     * Created by drawRoute during populateMap and extended by addPointToRoute; tracking events
     * reach addPointToRoute only when mMap is set, and onMapReady sets mMap just before
     * populateMap runs.
     */
    private Polyline mRoute;
    private TextView mMapLeftFieldValue;
    private TextView mMapLeftFieldLabel;
    private TextView mMapLeftFieldUnits;
    private TextView mMapRightFieldValue;
    private TextView mMapRightFieldLabel;
    private TextView mMapRightFieldUnits;
    private LinearLayout mMapLeftFieldLayout;
    private LinearLayout mMapRightFieldLayout;

    /**
     * Last known point, fed both by kept waypoints and by location events; it filters repeated
     * waypoints, places the finish marker and is the target of forced recentering.
     */
    private LatLng mLastLocation;
    /**
     * Wall-clock millis of the last camera move; 0 means the camera was never centered, which
     * makes the first request do a forced center.
     */
    private long mLastCenterMyLocation;

    /**
     * Parallel to MAP_TYPE: label i names MAP_TYPE[i], so both arrays must keep the same order and
     * length for showLayersDialog.
     */
    private static final String[] MAP_TYPE_LABELS = new String[] { "Normal", "Hybrid", "Satellite", "Terrain" };
    private static final int[] MAP_TYPE = new int[] {
            GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_HYBRID,
            GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN
    };

    /**
     * Passes the flag through fragment arguments, which the framework keeps when it recreates the
     * fragment.
     */
    public static Fragment newInstance(boolean hasDistance) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasDistance", hasDistance);
        Fragment fragment = new WorkoutMapFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
        spl = getApp();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be looked up first, because the listener and field-text steps use those
        // fields.
        initViews();
        initListeners();
        initFieldLabelsValues();
        initFieldUnits();
    }

    @Override
    public void initButtonStates(int workoutState) {}

    private void initListeners() {
        mMapLeftFieldLayout.setOnClickListener(onFieldSelectListener);
        mMapRightFieldLayout.setOnClickListener(onFieldSelectListener);
    }

    private void initViews() {
        mMapLeftFieldLabel = (TextView) getView().findViewById(R.id.workoutMapLeftFieldLabel);
        mMapLeftFieldValue = (TextView) getView().findViewById(R.id.workoutMapLeftFieldValue);
        mMapLeftFieldUnits = (TextView) getView().findViewById(R.id.workoutMapLeftFieldUnits);
        mMapRightFieldLabel = (TextView) getView().findViewById(R.id.workoutMapRightFieldLabel);
        mMapRightFieldValue = (TextView) getView().findViewById(R.id.workoutMapRightFieldValue);
        mMapRightFieldUnits = (TextView) getView().findViewById(R.id.workoutMapRightFieldUnits);
        mMapLeftFieldLayout = (LinearLayout) getView().findViewById(R.id.workoutMapLeftFieldLayout);
        mMapRightFieldLayout = (LinearLayout) getView().findViewById(R.id.workoutMapRightFieldLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The map is requested only once per view; after onMapReady, mMap stays set across later
        // onStart calls until the view is destroyed.
        if (mMap == null) {
            // Assumes the layout hosts a SupportMapFragment under R.id.map; the cast fails
            // otherwise.
            SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            f.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map != null) {
                        mMap = map;
                        // initMap runs before drawing so the saved map type is applied and the
                        // menu is rebuilt now that mMap is non-null.
                        initMap();
                        populateMap(loadWaypoints());
                    }
                }
            });
        }
    }

    private void initMap() {
        mMap.setMyLocationEnabled(true);
        // The built-in button is hidden because the options menu supplies its own "My Location"
        // action.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setMapType(PrefUtils.loadMapType(getActivity()));
        // Rebuilding the menu re-runs onCreateOptionsMenu, which adds the map items only once mMap
        // is set.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Keeps waypoints that have coordinates and differ from the previously kept point, since
     * mLastLocation is updated inside the loop. For example, waypoints A, A, B, one without
     * coordinates, B give the points [A, B], if mLastLocation held neither before the call. The
     * first kept point gets the start marker, and the camera jumps without animation to the last
     * kept point.
     */
    private void populateMap(List<Waypoint> waypoints) {
        LatLng pos = null;
        List<LatLng> points = new ArrayList<>(waypoints.size());
        for (Waypoint wp : waypoints) {
            if (wp.hasCoordinates() && !wp.equalsLatLng(mLastLocation)) {
                LatLng point = wp.toLatLng();
                points.add(point);
                mLastLocation = point;
                if (pos == null) {
                    pos = point;
                }
            }
        }
        drawRoute(points);
        if (pos != null) {
            addStartMarker(pos);
            forceCenterMyLocation(false);
        }
        // The finish marker needs a known position and a saved state of paused; the position may
        // come from an earlier location event even when no waypoint was kept.
        if (mLastLocation != null && PrefUtils.loadWorkoutState(getActivity()) == Workout.STATE_PAUSED) {
            addEndMarker(mLastLocation);
        }
    }

    /**
     * An empty list still creates the polyline, so addPointToRoute has a route to extend; geodesic
     * draws each segment along the earth's curvature.
     */
    private void drawRoute(List<LatLng> waypoints) {
        mRoute = mMap.addPolyline(new PolylineOptions()
                .addAll(waypoints) // add all points at once
                .color(getResources().getColor(R.color.holo_blue_dark))
                .geodesic(true));
    }

    private void addStartMarker(LatLng point) {
        // Anchoring at 0.5, 0.5 centers the icon on the point rather than resting its bottom edge
        // there.
        mMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(point)
                .title("Start")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_start)));
    }

    private void addEndMarker(LatLng point) {
        mMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(point)
                .title("Finish")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_end)));
    }

    private void addPointToRoute(LatLng point) {
        // The edited list is handed back through setPoints so the drawn line updates.
        List<LatLng> points = mRoute.getPoints();
        // The first point of an empty route also gets the start marker.
        if (points.isEmpty()) {
            points.add(point);
            mRoute.setPoints(points);
            addStartMarker(point);
        } else if (!Utils.equalLocations(point, points.get(points.size() - 1))) { // don't add floating points with the same location coordinates
            points.add(point);
            mRoute.setPoints(points);
        }
    }

    /**
     * Returns an empty list when there is no active workout, so populateMap draws an empty route
     * and adds no start marker.
     */
    private List<Waypoint> loadWaypoints() {
        Workout workout = spl.getDataController().loadActiveWorkout(true, false);
        return workout != null ? workout.getWaypoints() : new ArrayList<Waypoint>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.workout_map_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume; the error dialog is shown only when Play Services supplies one
        // for the result code.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
        // The first draw happens in onMapReady; on later resumes the map is cleared and redrawn
        // from stored waypoints.
        if (mMap != null) {
            // clear removes the old polyline and markers; populateMap then replaces mRoute with a
            // new polyline.
            mMap.clear();
            populateMap(loadWaypoints());
        }
    }

    @Override
    public void initFieldLabelsValues() {
        mMapLeftFieldLabel.setText(mFieldLabels.get(mMapLeftFieldIndex));
        mMapRightFieldLabel.setText(mFieldLabels.get(mMapRightFieldIndex));
        mMapLeftFieldValue.setText(mFieldValues.get(mMapLeftFieldIndex));
        mMapRightFieldValue.setText(mFieldValues.get(mMapRightFieldIndex));
    }

    @Override
    public void initFieldUnits() {
        mMapLeftFieldUnits.setText(mFieldUnits.get(mMapLeftFieldIndex));
        mMapRightFieldUnits.setText(mFieldUnits.get(mMapRightFieldIndex));
    }

    /**
     * Only moves the camera; the route itself grows from tracking events. A point with latitude or
     * longitude exactly 0 is ignored.
     */
    public void onEventMainThread(BusEvents.LocationEvent event) {
        if (mMap != null && event.location != null) {
            double latitude = event.location.getLatitude();
            double longitude = event.location.getLongitude();
            if (latitude != 0 && longitude != 0) {
                LatLng point = new LatLng(latitude, longitude);
                requestCenterMyLocation(point);
                mLastLocation = point;
            }
        }
    }

    public void onEventMainThread(BusEvents.TrackingEvent event) {
        if (mMap != null && event.trackingData != null) {
            double latitude = event.trackingData.latitude;
            double longitude = event.trackingData.longitude;
            LatLng point = new LatLng(latitude, longitude);
            // Points failing Utils.isValidLocation never reach the route.
            if (Utils.isValidLocation(point)) {
                addPointToRoute(point);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the child map fragment can throw IllegalStateException when the state is
        // already saved; it is logged and teardown carries on.
        try {
            SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        } catch (IllegalStateException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        if (mMap != null) {
            PrefUtils.saveMapType(getActivity(), mMap.getMapType());
            // Clearing mMap makes the next onStart request a fresh map.
            mMap = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Until the map is ready these items are left out; initMap invalidates the menu so they
        // appear afterwards.
        if (mMap != null) {
            MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_map_layers, 0, "Map Type")
                    .setIcon(R.drawable.ic_action_map_layers), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_map_my_location, 0, "My Location")
                    .setIcon(R.drawable.ic_action_map_my_location), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_map_layers:
                showLayersDialog();
                break;
            case R.id.menu_map_my_location:
                forceCenterMyLocation(true);
                break;
        }
        // Handled items still go to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showLayersDialog() {
        AlertDialog.Builder builder = AlertDialogBuilder.create(getActivity());
        builder.setTitle("Map Type");
        // Falls back to index 0 (Normal) when the current type is not listed; a satellite map
        // preselects index 2.
        int checkedItem = 0;
        for (int i = 0; i < MAP_TYPE.length; i++) {
            if (mMap.getMapType() == MAP_TYPE[i]) {
                checkedItem = i;
                break;
            }
        }
        builder.setSingleChoiceItems(MAP_TYPE_LABELS, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int type = MAP_TYPE[which];
                // Applied at once but persisted only in onDestroyView.
                mMap.setMapType(type);
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void forceCenterMyLocation(boolean animate) {
        if (mLastLocation != null && mMap != null) {
            // Sits five levels below the map's maximum; a maximum of 21 gives a zoom of 16.
            float zoom = mMap.getMaxZoomLevel() - 5;
            centerMyLocation(mLastLocation, zoom, animate);
        }
    }

    private void requestCenterMyLocation(LatLng point) {
        // Throttled to one move per 15000 ms. With mLastCenterMyLocation still 0 the check always
        // passes, so the first request forces a center at the fixed zoom; later ones recenter at
        // the current zoom only when the point is outside the visible bounds.
        if (mMap != null && (System.currentTimeMillis() - mLastCenterMyLocation > CENTER_MY_LOCATION_INTERVAL)) {
            // center my location only when the user's location is out of the map camera bounds
            LatLngBounds cameraBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            if (mLastCenterMyLocation == 0) {
                forceCenterMyLocation(true);
            } else if (cameraBounds != null && !cameraBounds.contains(point)) {
                centerMyLocation(point, mMap.getCameraPosition().zoom, true);
            }
        }
    }

    private void centerMyLocation(LatLng location, float zoom, boolean animate) {
        if (mMap != null) {
            if (!animate) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
            }
            // Both animated and instant moves reset the throttle, so forced and menu-driven
            // centering also delay the next automatic one.
            mLastCenterMyLocation = System.currentTimeMillis();
        }
    }

}
