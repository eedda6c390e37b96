/*
 * Shows a recorded workout's route on a Google map, with numbered markers at each whole kilometre
 * or mile, a highlighted stretch for an optional split, and start and finish markers. onCreate and
 * onResume both try to get the map, and the first time it is available a background task is
 * started. That task loads the workout, computes cumulative waypoint distances and builds the
 * route, the split path and the marker positions off the UI thread. It hands the two paths back
 * one at a time to be drawn, then adds the markers, fits the camera and places start and finish.
 * The map bounds are computed once and then reused by the "Center route" menu action.
 */
package com.pelnenix.android.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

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
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WorkoutSummaryMapActivity extends PelnenixBaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = WorkoutSummaryMapActivity.class
			.getSimpleName();
	/**
	 * Parallel to MAP_TYPE: the label at index i names the map type at index i, and the layers
	 * dialog relies on that pairing.
	 */
	private static final String[] MAP_TYPE_LABELS = new String[] { "Normal",
			"Hybrid", "Satellite", "Terrain" };
	private static final int[] MAP_TYPE = new int[] { GoogleMap.MAP_TYPE_NORMAL,
			GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE,
			GoogleMap.MAP_TYPE_TERRAIN };

	private GoogleMap mMap;

	/**
	 * Stays null until the route has loaded with at least one waypoint that has coordinates; after
	 * that it is reused for every recentring.
	 */
	private LatLngBounds mLatLngBounds;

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
	 * The null check means the route task starts at most once per activity instance. If getMap
	 * returns null, the next onResume tries again.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				initRoute();
			}
		}
	}

	private void initRoute() {
		// The workout id falls back to 0 when the extra is missing. A null split means no stretch
		// is highlighted.
		new PopulateMapWithRouteTask(getIntent().getLongExtra("workoutId", 0),
				(Split) getIntent().getSerializableExtra("split")).execute();
	}

	/**
	 * Sets each waypoint that has coordinates to its running distance from the first such
	 * waypoint; waypoints without coordinates are skipped. For example, steps of 120 m and 80 m
	 * give 0, 120 and 200. The route task relies on the first waypoint with coordinates being left
	 * at 0 here, because its own loop only updates waypoints that have a predecessor.
	 */
	private void initDistances(Workout workout) {
		if (workout.getWaypoints() != null) {
			double distance = 0;
			Waypoint prevWaypoint = null;
			for (Waypoint waypoint : workout.getWaypoints()) {
				if (waypoint.hasCoordinates()) {
					if (prevWaypoint != null) {
						distance += waypoint.distanceTo(prevWaypoint);
						waypoint.setDistanceFromStart(distance);
					}
					else {
						waypoint.setDistanceFromStart(0);
					}
					prevWaypoint = waypoint;
				}
			}

			// If the workout has no distance, use the one calculated from the waypoints
			if (workout.getDistance() == null || workout.getDistance().intValue() == 0) {
				workout.setDistance((int) Math.round(distance));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(
				menu.add(0, R.id.menu_map_layers, 0, "Map Type")
						.setIcon(R.drawable.ic_action_map_layers),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(
				menu.add(0, R.id.menu_map_my_location, 0, "Center route")
						.setIcon(R.drawable.ic_action_map_my_location),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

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
		}

		return super.onOptionsItemSelected(item);
	}

	private void showLayersDialog() {
		if (mMap != null) {
			AlertDialog.Builder builder = AlertDialogBuilder.create(this);
			builder.setTitle("Map Type");
			// Stays 0 (Normal) if the current map type is not one of the listed types.
			int activeItem = 0;
			for (int i = 0; i < MAP_TYPE.length; i++) {
				if (mMap.getMapType() == MAP_TYPE[i]) {
					activeItem = i;
					break;
				}
			}

			builder.setSingleChoiceItems(MAP_TYPE_LABELS, activeItem,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int position) {
							int type = MAP_TYPE[position];
							mMap.setMapType(type);
							dialog.cancel();
						}
					});

			builder.show();
		}
	}


	/**
	 * Interpolates linearly along the segment from prevWaypoint to waypoint to reach the given
	 * distance from start. r is the fraction of the segment covered, and the result works out to
	 * prev plus r times the difference. Example: prev at 900 m, waypoint at 2100 m, target 1000
	 * gives r = 100/1200, so the point is about 8% of the way from prev. A zero target or a
	 * zero-length segment returns prev's position.
	 */
	private LatLng getRecalculatedLatLng(Waypoint prevWaypoint, int distance, Waypoint waypoint) {
		LatLng latLng;
		double div = waypoint.getDistanceFromStart() - prevWaypoint.getDistanceFromStart();

		if (distance != 0 && div != 0) {
			double r = ((double) (distance - prevWaypoint.getDistanceFromStart()) / div);

			double lat = waypoint.getLat() - prevWaypoint.getLat();
			lat -= r * lat;


			double lng = waypoint.getLng() - prevWaypoint.getLng();
			lng -= r * lng;

			latLng = new LatLng(waypoint.getLat() - lat, waypoint.getLng() - lng);
		}
		else {
			latLng = prevWaypoint.toLatLng();
		}

		return latLng;
	}


	/**
	 * Null waypoints come from the menu action: it can only reuse bounds that already exist. The
	 * route task passes the loaded waypoints so the bounds can be built. The camera keeps 12 dp of
	 * padding around the route.
	 */
	private void setMapCentre(List<Waypoint> waypoints) {
		if (mMap != null) {
			if (mLatLngBounds == null) {
				// Bounds cannot be built before the route has been loaded
				if (waypoints == null) {
					return;
				}
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				boolean hasPoints = false;
				for (Waypoint waypoint : waypoints) {

					if (waypoint.hasCoordinates()) {
						builder.include(waypoint.toLatLng());
						hasPoints = true;
					}
				}

				// Bounds cannot be built without any waypoint that has coordinates
				if (!hasPoints) {
					return;
				}
				mLatLngBounds = builder.build();
			}
			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
					mLatLngBounds, Utils.convertDpToPx(12, this)));
		}
	}

	/**
	 * Progress values are whole polylines, which are drawn on the UI thread as each one is
	 * published. The result is the list of distance markers, which onPostExecute adds.
	 */
	private class PopulateMapWithRouteTask extends
			AsyncTask<Void, Path, List<Point>> {

		private List<Waypoint> waypoints;
		private long workoutId;
		private Split split;
		private LayoutInflater inflater;

		public PopulateMapWithRouteTask(long workoutId, Split split) {
			this.workoutId = workoutId;
			this.split = split;
			inflater = LayoutInflater.from(WorkoutSummaryMapActivity.this);
		}

		@Override
		protected List<Point> doInBackground(Void... params) {
			App app = (App) getApplicationContext();
			Workout workout = app.getDataController().loadWorkoutById(
					workoutId, true, false);


			initDistances(workout);
			// Kept in a field so onPostExecute can centre the map and place start and finish
			// markers from the same list.
			waypoints = workout.getWaypoints();

			List<LatLng> route = new ArrayList<LatLng>();
			List<LatLng> splitPath = new ArrayList<LatLng>();
			List<Point> markers = new ArrayList<Point>();

			if (waypoints != null) {
				LatLng startPoint = null;
				LatLng endPoint = null;

				Waypoint prevWaypoint = null;

				// Distance between distance markers: one kilometre or one mile in metres
				int unitDistance = App.getFormat().getUnits().equals("km") ? 1000 : 1609;

				// The distance in metres at which the next marker goes. The marker label is number
				// / unitDistance, so 3218 with miles gives 2.
				int number = unitDistance;

				for (Waypoint waypoint : waypoints) {
					if (waypoint.hasCoordinates()) {
						if (prevWaypoint != null) {
							// Recomputes the same running distance as initDistances. prevWaypoint
							// is always the previous waypoint with coordinates.
							waypoint.setDistanceFromStart(prevWaypoint.getDistanceFromStart() + waypoint.distanceTo(prevWaypoint));
						}

						LatLng latLng = waypoint.toLatLng();

						route.add(latLng);


						// The first waypoint with coordinates is at 0, below the first threshold,
						// so prevWaypoint is set before any interpolation here.
						while (waypoint.getDistanceFromStart() >= number) {
							LatLng point = getRecalculatedLatLng(prevWaypoint, number, waypoint);
							markers.add(new Point(point, ((number / unitDistance))));
							number += unitDistance;

							// A segment longer than one unit places one marker per unit crossed.
							// Example: prev 900 m, waypoint 2100 m: markers 1 and 2 are placed,
							// and number goes 2000 then 3000.
						}



						if (split != null && prevWaypoint != null) {


							// The split covers getStart() to getTotalDist() metres. A segment
							// takes part if it contains the split start, contains the split end,
							// or ends inside the split.
							boolean startInSection =  split.getStart() >= prevWaypoint.getDistanceFromStart() &&
									split.getStart() <= waypoint.getDistanceFromStart();

							boolean endInSection = split.getTotalDist() >= prevWaypoint.getDistanceFromStart() &&
									split.getTotalDist() <= waypoint.getDistanceFromStart();

							boolean inSection = waypoint.getDistanceFromStart() >= split.getStart() &&
									waypoint.getDistanceFromStart() <= split.getTotalDist();

							if (startInSection || endInSection || inSection) {
								// startPoint and endPoint are each set once, so the interpolated
								// entry and exit points are added only once even if later segments
								// also match.
								if (startInSection && startPoint == null) {
									startPoint = getRecalculatedLatLng(prevWaypoint, split.getStart(), waypoint);
									splitPath.add(startPoint);
								}

								if (endInSection && endPoint == null) {
									// The interpolated exit replaces the waypoint itself, so the
									// green path stops exactly at the split end. Example: split
									// from 1000 to 2000 with a segment from 1900 to 2100 ends the
									// path at 2000, not at 2100.
									endPoint = getRecalculatedLatLng(prevWaypoint, (int)split.getTotalDist(), waypoint);
									latLng = endPoint;
								}

								splitPath.add(latLng);

							}
						}
						prevWaypoint = waypoint;
					}
				}

				// Published in two separate calls because onProgressUpdate reads only values[0],
				// one Path per call.
				publishProgress(new Path(route, getResources().getColor(R.color.holo_blue_light)));
				publishProgress(new Path(splitPath, getResources().getColor(R.color.holo_green_dark)));
			}

			return markers;
		}

		private void addStartFinishMarker(LatLng latLng, int image, String title) {
			mMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.position(latLng).title(title)
					.icon(BitmapDescriptorFactory.fromResource(image)));
		}

		@Override
		protected void onProgressUpdate(Path... values) {
			super.onProgressUpdate(values);
			Path path = values[0];
			drawRoute(path.points, path.color);
		}


		@Override
		protected void onPostExecute(List<Point> result) {
			super.onPostExecute(result);
			for (Point point : result) {
				addMarker(point);
			}
			// Markers are added before the camera moves; the bounds are built here from the loaded
			// waypoints.
			setMapCentre(waypoints);
			setStartEndPoints();
		}

		private void addMarker(Point point) {
			mMap.addMarker(new MarkerOptions()
					.position(point.point)
					.title(Utils.format("%d %s", point.distance, App.getFormat().getUnits()))
					.icon(BitmapDescriptorFactory
							.fromBitmap(createBitmapFromView(inflater, point.distance))));
		}


		private void drawRoute(List<LatLng> points, int color) {
			mMap.addPolyline(new PolylineOptions().addAll(points)
					.color(color)
					.geodesic(true));
		}


		/**
		 * Scans forward for the first waypoint with coordinates and backward for the last one.
		 * Nothing is placed unless the list has more than one entry, whether or not those entries
		 * have coordinates.
		 */
		private void setStartEndPoints() {
			if (waypoints == null) {
				return;
			}

			int size = waypoints.size();

			if (size > 1) {
				// Find start
				int index = 0;
				while (index < size) {
					Waypoint start = waypoints.get(index++);
					if (start.hasCoordinates()) {
						addStartFinishMarker(start.toLatLng(), R.drawable.ic_map_start, "Start");
						break;
					}
				}

				// Find finish
				index = size - 1;
				while (index >= 0) {
					Waypoint finish = waypoints.get(index--);
					if (finish.hasCoordinates()) {
						addStartFinishMarker(finish.toLatLng(), R.drawable.ic_map_end, "Finish");
						break;
					}
				}
			}
		}
	}

	/**
	 * Renders the marker layout to a bitmap. The text shrinks as the number gets longer: 18 sp for
	 * one digit, 16 for two, 14 for three or more. The view is measured with no size limit, laid
	 * out at that measured size, and drawn through its drawing cache.
	 */
	private Bitmap createBitmapFromView(LayoutInflater inflater, int number) {

		int pTop = 0;

		int size = 18;
		if (number >= 100) {
			size = 14;
		}
		else if (number >= 10) {
			size = 16;
		}

		View view = inflater.inflate(R.layout.map_marker, null);
		TextView value = (TextView) view.findViewById(R.id.mapMarkerValue);
		value.setText(String.valueOf(number));
		value.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		value.setPadding(0, Utils.convertDpToPx(pTop, this), 0, 0);
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}


	/**
	 * The points and colour for one polyline, passed from doInBackground to onProgressUpdate.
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
	 * A marker's interpolated position and the whole number of units it marks.
	 */
	private class Point {
		private LatLng point;
		private int distance;

		public Point(LatLng point, int distance) {
			this.point = point;
			this.distance = distance;
		}
	}
}
