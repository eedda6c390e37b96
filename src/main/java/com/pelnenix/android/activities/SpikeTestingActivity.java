/*
 * Shows one workout's route on a Google map. It draws distance markers at every km or mile, a
 * green segment for an optional split, and start and finish markers. It can also filter GPS
 * spikes, drawing the removed stretches in red and showing before and after statistics in a toast.
 * Control runs from onCreate or onResume through setUpMapIfNeeded to PopulateMapWithRouteTask.
 * That task loads the workout and computes distances off the UI thread, and may call removeSpikes.
 * It hands polylines to onProgressUpdate and markers to onPostExecute for drawing. The menu
 * redraws the map, and mMap, mLatLngBounds and the static thresholds are shared across runs.
 */
package com.pelnenix.android.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Split;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.LogUtils.Logger;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpikeTestingActivity extends PelnenixBaseActivity {

	private static final String TAG = SpikeTestingActivity.class.getSimpleName();

	/**
	 * Speeds here are in metres per second, as Speed computes them; any step faster than this
	 * counts as a spike whatever the rolling average is.
	 */
	private static final double MAX_POSSIBLE_SPEED = 35;
	/**
	 * The rolling average must exceed this for the ratio test in magicCondition to apply, so a
	 * near-stationary history alone does not flag a step.
	 */
	private static final double MIN_AVG_SPEED = 0.224;

	/**
	 * A step must also be faster than this for the ratio test to flag it.
	 */
	private static final double MIN_SPEED = 3;

    /**
     * Index i of these labels matches MAP_TYPE[i], which showLayersDialog relies on.
     */
    private static final String[] MAP_TYPE_LABELS = new String[]{"Normal", "Hybrid", "Satellite", "Terrain"};
    private static final int[] MAP_TYPE = {
            GoogleMap.MAP_TYPE_NORMAL, /* Normal */
            GoogleMap.MAP_TYPE_HYBRID, /* Hybrid */
            GoogleMap.MAP_TYPE_SATELLITE, /* Satellite */
            GoogleMap.MAP_TYPE_TERRAIN /* Terrain */
    };

    /**
     * Stays null until the map fragment returns a map; every drawing method assumes it is set.
     */
    private GoogleMap mMap;
	/**
	 * Built on the first setMapCentre call that has waypoints, then reused by the "Center route"
	 * action, which passes null.
	 */
	private LatLngBounds mLatLngBounds;

	/**
	 * Ratio threshold: a step is a spike when its speed exceeds the rolling average times this. It
	 * is static and set by menu items 123 to 125, so the value outlives a single task run.
	 */
	private static double MAGIC_NUMBER = 5;
	/**
	 * Longest time, in minutes, that a spike may last before it is abandoned instead of removed.
	 */
	private static int MAX_MINUTES = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workout_summary_map_activity);
		LogUtils.onEvent(this, "Workout Summary Map");
		setUpMapIfNeeded();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	/**
	 * Called from both onCreate and onResume; the null check starts the route task only once, on
	 * the first call where getMap returns a map.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				initRoute();
			}
		}
	}

	private void initRoute() {
		// Executed with no parameters, so doInBackground gets an empty array and skips spike
		// removal; the workout id defaults to 0 and the split may be null.
		new PopulateMapWithRouteTask(this.getIntent().getLongExtra("workoutId", 0), (Split)this.getIntent().getSerializableExtra("split")).execute();
	}

	/**
	 * Initialize separate distances between waypoints and also store sum of these
	 * distances. This sum will be used as distance of workout if workout doesn't
	 * have any distance initialized
	 * 
	 * @param workout Workout to store distances for
	 */
	private void initDistances(Workout workout) {
		// Waypoints without coordinates are skipped and keep whatever distance they had; the first
		// one with coordinates gets 0. Example: three fixes 100 m apart get 0, 100 and 200, and a
		// workout with no stored distance gets 200.
		if (workout.getWaypoints() != null) {
			double sumDistance = 0;
			Waypoint prevWaypoint = null;
			for (Waypoint wp : workout.getWaypoints()) {
				if (wp.hasCoordinates()) {
					if (prevWaypoint != null) {
						sumDistance += wp.distanceTo(prevWaypoint);
						wp.setDistanceFromStart(sumDistance);
					}
					else {
						wp.setDistanceFromStart(0);
					}
					prevWaypoint = wp;
				}
			}
			// Only a missing or zero distance is replaced; a stored distance is kept.
			if (workout.getDistance() == null || workout.getDistance() == 0) {
				workout.setDistance((int)Math.round(sumDistance));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_map_layers, 0, "Map Type").setIcon(R.drawable.ic_action_map_layers), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_map_my_location, 0, "Center route").setIcon(R.drawable.ic_action_map_my_location), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_map_layers:
				showLayersDialog();
				break;
			case R.id.menu_map_my_location:
				setMapCentre(null);
				break;
			// menu_add redraws without spike filtering, while 123, 124 and 125 set a threshold and
			// time limit and then redraw with filtering. Example: 124 needs a step above six times
			// the average and allows spikes up to 4 minutes.
			case R.id.menu_add:
				redrawMap(false);
				break;
			case 123:
				MAGIC_NUMBER = 5;
				MAX_MINUTES = 3;
				redrawMap(true);
				break;
			case 124:
				MAGIC_NUMBER = 6;
				MAX_MINUTES = 4;
				redrawMap(true);
				break;
			case 125:
				MAGIC_NUMBER = 4;
				MAX_MINUTES = 2;
				redrawMap(true);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Show layers dialog to change map type (normal, satellite, hybrid, terrain).
     */
    private void showLayersDialog() {
        AlertDialog.Builder builder = AlertDialogBuilder.create(this);
        builder.setTitle("Map Type");
        // Falls back to the first entry when the current map type matches none of MAP_TYPE.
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
                int mapType = MAP_TYPE[which];
                mMap.setMapType(mapType);
                dialog.cancel();
            }
        });
        builder.show();
    }

	/**
	 * Draw route defined by list of LatLng
	 *
	 * @param points Points (from list of Waypoints) of route
	 */
	private void drawRoute(List<LatLng> points, int color) {
		// Red spike overlays get z-index 10 so they draw above the blue route and green split at
		// 0.
		mMap.addPolyline(new PolylineOptions().addAll(points).zIndex(color == Color.RED ? 10 : 0).color(color).geodesic(true));
	}

	/**
	 * Get coordinate somewhere between specified waypoints, based on distance you specify
	 *
	 * @param prevWaypoint Waypoint before wanted coordinate
	 * @param distance Distance from first waypoint to wanted coordinate in meters
	 * @param waypoint Waypoint after wanted coordinate
	 * @return Calculated LatLng between these points
	 */
	private LatLng getRecalculatedLatLng(Waypoint prevWaypoint, int distance, Waypoint waypoint) {
		LatLng latLng;
		// Linear interpolation in latitude and longitude: with p = (distance - prev distance) /
		// betweenDistance, the result is prev + p * (waypoint - prev). Example: prev at 900 m,
		// waypoint at 1100 m, distance 1000 gives p = 0.5, the midpoint.
		double betweenDistance = waypoint.getDistanceFromStart() - prevWaypoint.getDistanceFromStart();
		// A zero target distance or two waypoints at the same distance return prevWaypoint's
		// position, which avoids dividing by zero.
		if (distance != 0 && betweenDistance != 0) {
			double percentage = (double)(distance - prevWaypoint.getDistanceFromStart()) / betweenDistance;
			double latDiff = (waypoint.getLat() - prevWaypoint.getLat());
			latDiff = latDiff - percentage * latDiff;
			double lngDiff = (waypoint.getLng() - prevWaypoint.getLng());
			lngDiff = lngDiff - percentage * lngDiff;
			double lat = waypoint.getLat() - latDiff;
			double lng = waypoint.getLng() - lngDiff;
			latLng = new LatLng(lat, lng);
		}
		else {
			latLng = prevWaypoint.toLatLng();
		}
		return latLng;
	}

	/**
	 * Set map center according to list of waypoints
	 *
	 * @param waypoints List of waypoints
	 */
	private void setMapCentre(List<Waypoint> waypoints) {
		// With null waypoints and no cached bounds, for example before the task has finished,
		// nothing happens.
		if ((waypoints != null && !waypoints.isEmpty()) || mLatLngBounds != null) {
			if (mLatLngBounds == null) {
				/*
				 * Create bound to define which area map should always display
				 */
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Waypoint wpt : waypoints) {
					if (wpt.hasCoordinates()) {
						builder.include(wpt.toLatLng());
					}
				}
				mLatLngBounds = builder.build();
			}
			// The 12 dp padding keeps the edges of the route off the screen border.
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds( mLatLngBounds, Utils.convertDpToPx(12, this)));
		}
	}

	/**
	 * Renders the numeric marker layout to a bitmap. Text is 18 sp for one digit, 16 sp for two,
	 * and 14 sp for three or more.
	 */
	private Bitmap createBitmapFromView(LayoutInflater inflater, int value) {
		int textSize = 18;
		int padding = 0;
		if (value >= 100) {
			textSize = 14;
		}
		else if (value >= 10) {
			textSize = 16;
		}
		View customMarkerView = inflater.inflate(R.layout.map_marker, null);
		TextView textView = (TextView)customMarkerView.findViewById(R.id.mapMarkerValue);
		textView.setText(String.valueOf(value));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		textView.setPadding(0, Utils.convertDpToPx(padding, this), 0, 0);
		// The inflated view is not attached to a window, so it must be measured and laid out by
		// hand before the drawing cache has a size; UNSPECIFIED lets it take its natural size.
		customMarkerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
		customMarkerView.setDrawingCacheEnabled(true);
		customMarkerView.buildDrawingCache();
		return customMarkerView.getDrawingCache();
	}

	/**
	 * A distance marker's position and its whole-unit label, for example 3 at the third kilometre.
	 */
	private class Point {
		private LatLng point;
		private int distance;

		public Point(LatLng point, int distance) {
			this.point = point;
			this.distance = distance;
		}
	}

	/**
	 * A polyline and its colour, passed from doInBackground to onProgressUpdate for drawing.
	 */
	private class Path {
		private List<LatLng> points;
		private int color;

		public Path(List<LatLng> points, int color) {
			this.points = points;
			this.color = color;
		}
	}

	/**
	 * The optional Boolean parameter turns on spike removal; each Path is drawn on the UI thread,
	 * and the resulting Point list becomes distance markers in onPostExecute.
	 */
	private class PopulateMapWithRouteTask extends AsyncTask<Boolean, Path, List<Point>> {

		/**
		 * Set in doInBackground and read again in onPostExecute for centring and for the start and
		 * finish markers.
		 */
		private List<Waypoint> waypoints;
		private LayoutInflater inflater;

		private long workoutId;
		private Split split;

		public PopulateMapWithRouteTask(long workoutId, Split split) {
			this.workoutId = workoutId;
			this.split = split;
			// Created when the task is built and used later in onPostExecute through addMarker.
			this.inflater = LayoutInflater.from(SpikeTestingActivity.this);
		}

		@Override
		protected List<Point> doInBackground(Boolean... params) {
			App app = (App)getApplicationContext();
			Workout workout = app.getDataController().loadWorkoutById(workoutId, true, false);
			// Distances are set before spike removal; the loop below then recomputes them over the
			// remaining waypoints, so markers follow the filtered track.
			initDistances(workout);
			waypoints = workout.getWaypoints();
			// An empty array, as from initRoute, or false skips removal.
			if (params.length != 0 && params[0]) {
				removeSpikes(waypoints);
			}
			List<LatLng> points = new ArrayList<LatLng>();
			List<LatLng> splitPoints = new ArrayList<LatLng>();
			List<Point> marks = new ArrayList<Point>();
			if (waypoints != null) {
				LatLng start = null;
				LatLng end = null;
				Waypoint prevWaypoint = null;
				int multiplyDistance;
				// The "km" format places markers every 1000 m, and any other unit every 1609 m.
				if (App.getFormat().getUnits().equals("km")) {
					multiplyDistance = 1000;
				}
				else {
					multiplyDistance = 1609;
				}
				int nextDistance = multiplyDistance;
				for (Waypoint wp : waypoints) {
					if (wp.hasCoordinates()) {
						/*
						 * Recalculate distance from start using
						 * the previous waypoint
						 */
						if (prevWaypoint != null) {
							// The first waypoint with coordinates keeps the distance initDistances
							// gave it.
							wp.setDistanceFromStart(prevWaypoint.getDistanceFromStart() + wp.distanceTo(prevWaypoint));
						}
						LatLng point = wp.toLatLng();
						points.add(point);
						// When this step crosses nextDistance, a marker goes at the interpolated
						// crossing point. Example: in km, prev at 950 m and wp at 1050 m put
						// marker 1 at 1000 m, and nextDistance becomes 2000.
						if (wp.getDistanceFromStart() >= nextDistance) {
							LatLng markLatLng = getRecalculatedLatLng(prevWaypoint, nextDistance, wp);
							marks.add(new Point(markLatLng, nextDistance / multiplyDistance));
							nextDistance = nextDistance + multiplyDistance;
							/*
							 * Also take into account spaces between waypoints
							 * larger than distance check-point (km / mi)
							 */
							while (wp.getDistanceFromStart() >= nextDistance) {
								nextDistance =  nextDistance + multiplyDistance;
							}
						}
						if (split != null && prevWaypoint != null) {
							// These test whether segment prev-wp contains the split start or the
							// split end, or whether wp lies inside the split. Example: a split
							// from 1000 to 2000 matches a 950-1050 segment at the start, inner
							// segments by wp, and a 1950-2050 segment at the end.
							boolean atStartPoint = split.getStart() >= prevWaypoint.getDistanceFromStart() && split.getStart() <= wp.getDistanceFromStart();
							boolean atEndPoint = split.getTotalDist() >= prevWaypoint.getDistanceFromStart() && split.getTotalDist() <= wp.getDistanceFromStart();
							boolean inBetween = wp.getDistanceFromStart() >= split.getStart() && wp.getDistanceFromStart() <= split.getTotalDist();
							if (atStartPoint || atEndPoint || inBetween) {
								// The start is added once and before the segment point, so the
								// green line begins exactly at the split start.
								if (atStartPoint && start == null) {
									start = getRecalculatedLatLng(prevWaypoint, split.getStart(), wp);
									splitPoints.add(start);
								}
								if (atEndPoint && end == null) {
									end = getRecalculatedLatLng(prevWaypoint, (int)split.getTotalDist(), wp);
									// Replacing point with the interpolated end makes the green
									// line stop at the split end rather than at wp.
									point = end;
								}
								splitPoints.add(point);
							}
						}
						prevWaypoint = wp;
					}
				}
				// Each publishProgress call draws one polyline on the UI thread; splitPoints stays
				// empty when there is no split.
				publishProgress(new Path(points, getResources().getColor(R.color.holo_blue_light)));
				publishProgress(new Path(splitPoints, getResources().getColor(R.color.holo_green_dark)));
			}
			return marks;
		}

		private void addStartFinishMarker(LatLng latLng, int resId, String title) {
			mMap.addMarker(new MarkerOptions()
					.anchor(0.5f, 0.5f)
					.position(latLng)
					.title(title)
					.icon(BitmapDescriptorFactory.fromResource(resId)));
		}

		@Override
		protected void onProgressUpdate(Path... values) {
			super.onProgressUpdate(values);
			Path path = values[0];
			drawRoute(path.points, path.color);
		}

		@Override
		protected void onPostExecute(List<Point> marks) {
			super.onPostExecute(marks);
			for (Point point : marks) {
				addMarker(point);
			}
			// The first call with waypoints builds and caches mLatLngBounds.
			setMapCentre(waypoints);
			setStartEndPoints();
		}

		private void addMarker(Point point) {
			mMap.addMarker(new MarkerOptions()
				.position(point.point)
				.title(Utils.format("%d %s", point.distance, App.getFormat().getUnits()))
				.icon(BitmapDescriptorFactory.fromBitmap(createBitmapFromView(inflater, point.distance))));
		}

		private void setStartEndPoints() {
			// Needs more than one waypoint; Start is the first waypoint with coordinates, and
			// Finish is the last, found by scanning backwards.
			if (waypoints != null && waypoints.size() > 1) {
				for (Waypoint wp : waypoints) {
					if (wp.hasCoordinates()) {
						addStartFinishMarker(wp.toLatLng(), R.drawable.ic_map_start, "Start");
						break;
					}
				}
				for (int i = waypoints.size() - 1; i >= 0; --i) {
					Waypoint wp = waypoints.get(i);
					if (wp.hasCoordinates()) {
						addStartFinishMarker(wp.toLatLng(), R.drawable.ic_map_end, "Finish");
						break;
					}
				}
			}
		}
	}

	private void redrawMap(boolean removeSpikes) {
		// Clearing removes every polyline and marker, and the new task then loads the workout
		// again and redraws everything.
		mMap.clear();
		new PopulateMapWithRouteTask(this.getIntent().getLongExtra("workoutId", 0), (Split)this.getIntent().getSerializableExtra("split")).execute(removeSpikes);
	}

	/**
	 * Removes each waypoint at the same position as the one before it; prev also advances to
	 * removed items, so a run of identical points collapses to its first.
	 */
	private void deleteEqualWaypoints(List<Waypoint> list) {
		Waypoint prev = null;
		for (Iterator<Waypoint> it = list.iterator(); it.hasNext();) {
			Waypoint wp = it.next();
			if (prev != null) {
				if (wp.equalsLatLng(prev)) {
					it.remove();
				}
			}
			prev = wp;
		}
	}

	/**
	 * Sums the steps between successive coordinate waypoints and formats the total in kilometres;
	 * used only for the toast statistics.
	 */
	private String distance(List<Waypoint> list) {
		Waypoint prev = null;
		double distance = 0;
		for (Waypoint wp : list) {
			if (wp.hasCoordinates()) {
				if (prev != null) {
					distance += wp.distanceTo(prev);
				}
				prev = wp;
			}
		}
		return App.DF2.format(UnitConversions.distanceMeterToKilometer(distance));
	}

	/**
	 * Speed of one step in metres per second; a zero time would make val() divide by zero, so
	 * callers check time first.
	 */
	private static class Speed {
		private double time;
		private double distance;
		private Speed(Waypoint prev, Waypoint next) {
			time = (prev.durationTo(next)) / 1000.0; // in sec
			distance = prev.distanceTo(next); // in meters
		}
		private double val() {
			return distance / time;
		}
	}

	/**
	 * Removes consecutive duplicates, then walks the steps between coordinate waypoints. A flagged
	 * step opens a spike, and its waypoints are buffered until a later step is flagged again,
	 * which confirms the spike and marks those points for removal. If the spike lasts over
	 * MAX_MINUTES instead, it is dropped and its points are kept. Speeds seen while in a spike
	 * never enter the rolling buffer, so the average reflects normal movement.
	 */
	private void removeSpikes(List<Waypoint> list) {
		Waypoint prev = null;
		Waypoint start = null;
		boolean inSpike = false;
		SpeedBuffer buffer = new SpeedBuffer();
		List<Waypoint> badList = new ArrayList<Waypoint>();
		List<Waypoint> badBuffer = new ArrayList<Waypoint>();
		final List<List<LatLng>> polylines = new ArrayList<List<LatLng>>();
		final String distanceBeforeDelete = distance(list);
		final long sizeBeforeDelete = list.size();
		long removed = 0;
		long ignored = 0;
		deleteEqualWaypoints(list);
		final String distanceAfterDelete = distance(list);
		final long sizeAfterDelete = list.size();
		for (Waypoint wp : list) {
			if (wp.hasCoordinates()) {
				if (prev != null) {
					Speed speed = new Speed(prev, wp);
					if (speed.time != 0) {
						Logger.d(TAG, wp + " - " + prev);
						Logger.d(TAG, "Speed " + speed.val() + " time " + speed.time + " distance " + speed.distance);
						// Warm-up: steps only fill the buffer until it holds five, with no spike
						// test; SpeedBuffer.add ignores zero-distance steps, so warm-up needs five
						// moving steps.
						if (buffer.size() < 5) {
							buffer.add(speed);
						}
						else {
							// Once inSpike is set, every step enters here whatever its speed.
							// Example with an average of 2 m/s and MAGIC_NUMBER 5: 12 m/s is
							// flagged, 9 m/s is not, and 40 m/s is always flagged.
							if (inSpike || magicCondition(speed.val(), buffer.avg())) {
								Logger.d(TAG, "Speed value: " +  speed.val() + " buffer avg: " + buffer.avg() + " magic: " + buffer.avg() * MAGIC_NUMBER);
								// Start of spike
								if (start == null) {
									Logger.d(TAG, "Start detected");
									start = wp;
									inSpike = true;
								}
								else {
									// Time since the spike's first waypoint in whole seconds,
									// compared with MAX_MINUTES * 60, which is 180 s by default.
									long inSpikeTimeInSec = wp.durationTo(start) / 1000;
									// The stop test runs before the time limit, so a spike that
									// ends on time is removed.
									if (isSpikeStop(start, prev, wp, buffer.avg())) {
										removed++;
										// The red overlay is taken from the buffered points before
										// the buffer is cleared.
										polylines.add(getSpikeRoute(badBuffer));
										badList.addAll(badBuffer);
										Logger.d(TAG, "Stop detected, removing spike with " +  badBuffer.size() + " points");
										inSpike = false;
										start = null;
										badBuffer.clear();
									}
									else if (inSpikeTimeInSec > (MAX_MINUTES * 60)) {
										// Noise is running too long
										ignored++;
										Logger.d(TAG, "Over maximum time, not removing spike with " + badBuffer.size() + " points");
										inSpike = false;
										start = null;
										badBuffer.clear();
									}
								}
							}
							if (inSpike) {
								// Save waypoints that we need to delete later
								badBuffer.add(wp);
							}
							else {
								buffer.add(speed);
							}
						}
						// Trims the window to the last five speeds, keeping the running totals in
						// step.
						buffer.removeOverflow();
					}
				}
				prev = wp;
			}
		}

		/*
		 * Add points before and after spike to show properly whole missing spike
		 */
		for (List<LatLng> polyline : polylines) {
			if (polyline.size() != 0) {
				LatLng spikeStart = polyline.get(0);
				LatLng spikeStop = polyline.get(polyline.size() - 1);

				for (int i = 0; i < list.size(); i++) {
					Waypoint wp = list.get(i);
					// Add good-point before spike
					if (wp.equalsLatLng(spikeStart)) {
						polyline.add(0, list.get(i - 1).toLatLng());
					}
					// Add good-point after spike
					if (wp.equalsLatLng(spikeStop)) {
						polyline.add(list.get(i + 1).toLatLng());
					}
				}
			}
		}
		// Deletion comes after the overlay pass because that pass finds neighbours through the
		// spike points' positions in list.
		for (Waypoint wp : badList) {
			// Waypoint fails the speed check, delete it
			list.remove(wp);
		}
		final String distanceAfterSpikes = distance(list);
		final long sizeAfterSpikes = list.size();
		final long removed2 = removed;
		final long ignored2 = ignored;
		// removeSpikes runs inside doInBackground, so the toast and the red polylines are posted
		// to the UI thread; the counters are copied into final locals so the anonymous Runnable
		// can capture them.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String s = "Before size: " + sizeBeforeDelete + " - distance: " + distanceBeforeDelete
						+ "\nAfter size: " + sizeAfterDelete + " - distance: " + distanceAfterDelete
						+ "\nSpikes size: " + sizeAfterSpikes + " - distance: " + distanceAfterSpikes
						+ "\nRemoved: " + removed2 + " - ignored: " + ignored2;
				Toast.makeText(SpikeTestingActivity.this, s, Toast.LENGTH_LONG).show();
				Logger.w(TAG, s);
				for (List<LatLng> spike : polylines) {
					drawRoute(spike, Color.RED);
				}
			}
		});
	}

	private List<LatLng> getSpikeRoute(List<Waypoint> spike) {
		List<LatLng> route = new ArrayList<LatLng>();
		for (Waypoint wp : spike) {
			route.add(wp.toLatLng());
		}
		return route;
	}

	private boolean isSpikeStop(Waypoint start, Waypoint last, Waypoint next, double valBuffer) {
		Speed speedFromLast = new Speed(last, next);
		// Compares the step from last to next with the buffer average, using the same test that
		// opened the spike.
		return magicCondition(speedFromLast.val(), valBuffer);
	}

	private boolean magicCondition(double value, double buffer) {
		// && binds tighter than ||, so this is true above MAX_POSSIBLE_SPEED, or when the ratio,
		// minimum speed and minimum average conditions all hold.
		return	value > MAX_POSSIBLE_SPEED ||
				value > buffer * MAGIC_NUMBER &&
				value > MIN_SPEED &&
				buffer > MIN_AVG_SPEED;
	}

	/**
	 * A rolling window of recent normal speeds. Its average is total distance over total time, not
	 * a mean of step speeds: 10 m in 5 s plus 30 m in 5 s gives 4 m/s. add may push it to six
	 * entries until removeOverflow trims it.
	 */
	private static class SpeedBuffer {
		private static final int MAX_SIZE = 5;
		private List<Speed> buffer;
		private double totalTime;
		private double totalDistance;
		private SpeedBuffer() {
			buffer = new ArrayList<Speed>(MAX_SIZE);
		}
		private void add(Speed speed) {
			// Steps with zero time or zero distance are not added, so they never affect the
			// average.
			if (speed.time != 0 && speed.distance != 0) {
				this.buffer.add(speed);
				this.totalTime += speed.time;
				this.totalDistance += speed.distance;
			}
		}
		private int size() {
			return buffer.size();
		}
		private double avg() {
			return totalDistance / totalTime;
		}
		private void removeOverflow() {
			// Drops the oldest speeds first and subtracts them from the totals.
			while (buffer.size() > MAX_SIZE) {
				Speed speed = buffer.remove(0);
				this.totalTime -= speed.time;
				this.totalDistance -= speed.distance;
			}
		}
	}

}
