/*
 * Stores a tracked run with known fixes, opens WorkoutSummaryActivity on it, and checks the
 * totals, splits, heart-rate zones and windows, the route map, the graph and deletion. Expected
 * distances and times are derived from STEP, the distance Location.distanceBetween gives for one
 * step, so they follow from the same arithmetic the fixes imply. run stores the workout and its
 * waypoints, and open builds the summary and waits until its splits and graph are ready. splits
 * and rows read the split list back as text.
 */
package com.pelnenix.android.summary;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.echo.holographlibrary.PieGraph;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.WorkoutSummaryActivity;
import com.pelnenix.android.activities.WorkoutSummaryGraphActivity;
import com.pelnenix.android.activities.WorkoutSummaryMapActivity;
import com.pelnenix.android.data.Format;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.db.DataController;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static com.pelnenix.android.Screens.text;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WorkoutSummaryTest {

	/**
	 * Start of the run, and also the day the server lists it under after upload.
	 */
	private static final DateTime START = new DateTime(2024, 5, 15, 12, 0);
	/** Metres between two fixes of the run (0.0009 degrees of latitude), and the whole run. */
	private static final double STEP = step();
	private static final double RUN = 30 * STEP;

	private App app;
	private DataController dc;

	@Before
	public void setUp() {
		app = (App) RuntimeEnvironment.getApplication();
		dc = app.getDataController();
		App.setFormat(Format.defaultFormat());
	}

	private static double step() {
		float[] result = new float[1];
		// About 100 m for this step, so RUN is a little over 3 km.
		Location.distanceBetween(59.0, 24.0, 59.0009, 24.0, result);
		return result[0];
	}

	/** A tracked 15-minute run: 31 fixes 30 s apart heading north, heart rate 100, 102, ... 160. */
	private Workout run() {
		// The stored distance is RUN rounded to whole metres, which the summary's distance shows;
		// the splits come from the fixes.
		Workout w = new Workout(0, START, "Running", 900, 300, "Park", (int) Math.round(RUN), 130, 160, 5, "easy",
				0, 0, 0, 0, 0d);
		dc.addOrUpdateWorkout(w);
		for (int i = 0; i <= 30; i++) {
			// Fix i is 30 s after the previous one, 0.0009 degrees further north, with altitude 10
			// + i and heart rate 100 + 2i.
			dc.addWaypointToDatabase(new Waypoint(i * 30000L, 59.0 + i * 0.0009, 24.0, 10 + i, w.getId(), 100 + 2 * i));
		}
		return w;
	}

	private WorkoutSummaryActivity open(Workout w) throws Exception {
		WorkoutSummaryActivity summary = Robolectric.buildActivity(WorkoutSummaryActivity.class,
				new Intent(app, WorkoutSummaryActivity.class).putExtra("workoutId", w.getId())).setup().get();
		// 0 rows means any count, so the first load is awaited without knowing how many splits
		// there are.
		waitFor(summary, 0, "SPEED");
		return summary;
	}

	/** Waits until the split list holds this many rows (any if 0) in this mode and the graph is drawn. */
	private static void waitFor(final Activity summary, final int rows, final String mode) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list's count includes its footer row, hence the minus 1.
				int count = splits(summary).getCount() - 1;
				// All three must hold together: the row count, the pace/speed label, and the graph
				// thumbnail being shown.
				return (rows == 0 ? count > 0 : count == rows) && mode.equals(text(summary, R.id.splitTogglePaceSpeedLabel))
						&& summary.findViewById(R.id.workoutSummaryGraphThumbnail).isShown();
			}
		});
	}

	private static ListView splits(Activity summary) {
		return (ListView) summary.findViewById(R.id.summarySplitList);
	}

	/** The texts of the list's rows (without the footer), one string per row. */
	private static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		// Stops before the footer views; getView with no view to reuse builds each row afresh, so
		// rows off screen are read too.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder sb = new StringBuilder();
			for (int id : ids) {
				// The cell texts of a row are joined with " | ".
				sb.append(sb.length() == 0 ? "" : " | ").append(text(row, id));
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	@Test
	public void summaryShowsTotalsSplitsAndHeartRateZonesComputedFromTheFixes() throws Exception {
		// Zone limits as the login stores them: zone 0 below 110, zone 1 below 130, zone 2 below 150
		app.getSharedPreferences("UserPrefs", 0).edit()
				.putString("default_zones", "{\"z1_start\":110,\"z2_start\":130,\"z3_start\":150}").commit();
		// The zone limits above were written with commit, which returns only after the write, so
		// they are in place when the screen opens.
		WorkoutSummaryActivity summary = open(run());

		assertEquals("RUNNING", text(summary, R.id.workoutSummaryDiscipline));
		assertEquals("0:15:00", text(summary, R.id.workoutSummaryDuration));
		// Kilometres in the app's DF3 number format.
		assertEquals(App.DF3.format(RUN / 1000), text(summary, R.id.workoutSummaryDistance));
		assertEquals("km", text(summary, R.id.workoutSummaryDistanceUnits));
		assertTrue(summary.findViewById(R.id.workoutSummaryMapThumbnail).isShown());
		// Pairs of fixes average 101, 103, ... 159 bpm: 5, 10, 10 and 5 half-minutes in the four zones
		List<String> zones = new ArrayList<String>();
		ViewGroup zoneRows = (ViewGroup) summary.findViewById(R.id.workoutSummaryZoneContainer);
		for (int i = 0; i < zoneRows.getChildCount(); i++) {
			zones.add(text(zoneRows.getChildAt(i), R.id.workoutSummaryZoneRowLabel));
		}
		// The label shows whole minutes: 5 half-minutes are 150 s and show as 0:03, and 10 are 300
		// s and show as 0:05.
		assertEquals("[Zone 0\t0:03, Zone 1\t0:05, Zone 2\t0:05, Zone 3\t0:03]", zones.toString());
		// One slice for each zone that holds time.
		assertEquals(4, ((PieGraph) summary.findViewById(R.id.workoutSummaryZonePieGraph)).getSlices().size());

		// 1 km splits at 12 km/h with the mean heart rate of their fixes; the last 8 m share the
		// mean of the leg in which they start
		String km = Utils.getMSS((int) Math.round(1000 / STEP * 30));
		// The last split is the leftover RUN minus 3000 m, a fraction of one leg.
		String last = Utils.getMSS((int) Math.round((RUN - 3000) / STEP * 30));
		assertEquals("[1 | " + km + " | 12 | 110, 2 | " + km + " | 12 | 130, 3 | " + km + " | 12 | 150, "
						+ App.DF3.format(RUN / 1000) + " | " + last + " | 12 | 150]",
				rows(splits(summary), R.id.splitRowDistance, R.id.splitRowTime, R.id.splitRowPace, R.id.splitRowSpeed)
						.toString());
		assertEquals("0:15:00", text(summary, R.id.splitFooterTotalTime));
		assertEquals(App.DF3.format(RUN / 1000), text(summary, R.id.splitFooterDistance));

		// Heart-rate page: one whole 10-minute window and the 5 minutes after it; the range leaves
		// out the first reading
		ListView heartRate = (ListView) summary.findViewById(R.id.summaryHrSplitList);
		// The window averages match readings 100 to 140 (mean 120) and 140 to 160 (mean 150).
		assertEquals("[0:10:00 | 102 - 140 | 120, 0:15:00 | 142 - 160 | 150]",
				rows(heartRate, R.id.hrSplitRowTime, R.id.hrSplitRowRange, R.id.hrSplitRowAverage).toString());
		assertEquals("102 - 160", text(summary, R.id.hrSplitFooterRange));
		// 130 is the mean of all 31 readings, from 100 to 160.
		assertEquals("130", text(summary, R.id.hrSplitFooterAvg));
	}

	@Test
	public void splitsFollowTheChosenLengthAndPaceOrSpeed() throws Exception {
		WorkoutSummaryActivity summary = open(run());
		summary.findViewById(R.id.splitTogglePaceSpeed).performClick();
		// Showing pace: 3 full kilometres plus the rest make 4 rows.
		waitFor(summary, 4, "PACE");
		((SeekBar) summary.findViewById(R.id.summarySplitSeekBar)).setProgress(2);
		// Progress 2 selects 500 m splits; 6 of them plus the rest make 7 rows.
		waitFor(summary, 7, "PACE");
		assertEquals("500 m", text(summary, R.id.summarySplitRangeView));
		assertEquals("min/km", text(summary, R.id.splitPaceUnits));
		List<String> rows = rows(splits(summary), R.id.splitRowDistance, R.id.splitRowPace);
		String pace = Utils.getMSS((int) Math.round(1000 / STEP * 30));
		assertEquals("0.5 | " + pace, rows.get(0));
		// Row 5 ends at 3 km; as the speed never changes, the pace per km equals the 1 km split
		// time.
		assertEquals("3 | " + pace, rows.get(5));
	}

	@Test
	public void imperialUnitsShowMilesOnTheSummaryAndItsSplits() throws Exception {
		// As the main screen sets it from the units setting
		App.setFormat(new Format("mi", "dd.mm.yyyy", "24H"));
		WorkoutSummaryActivity summary = open(run());
		// The summary converts the stored whole metres, while the split list uses the unrounded
		// RUN from the fixes.
		String miles = App.DF3.format(Math.round(RUN) / 1609.34);
		assertEquals(miles, text(summary, R.id.workoutSummaryDistance));
		assertEquals("mi.", text(summary, R.id.workoutSummaryDistanceUnits));
		// Miles also switch the split length to 1 mile and the second column to mph.
		assertEquals("1 mile", text(summary, R.id.summarySplitRangeView));
		assertEquals("mph", text(summary, R.id.splitPaceUnits));
		// A little under 2 miles gives one full-mile row and a last row at the total.
		assertEquals("[1, " + App.DF3.format(RUN / 1609.34) + "]", rows(splits(summary), R.id.splitRowDistance).toString());
	}

	@Test
	public void routeMapShowsTheRouteWithKilometreMarksAndATappedSplit() throws Exception {
		WorkoutSummaryActivity summary = open(run());
		summary.findViewById(R.id.workoutSummaryMapThumbnail).performClick();
		GoogleMap map = map(shadowOf(summary).getNextStartedActivity());
		// Polyline 0 runs through all 31 fixes; polyline 1 is the highlighted split and is empty
		// while none is tapped.
		assertEquals(31, map.getPolylines().get(0).getPoints().size());
		assertTrue(map.getPolylines().get(1).getPoints().isEmpty());
		List<String> markers = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			markers.add(marker.getTitle());
		}
		assertEquals("[1 km, 2 km, 3 km, Start, Finish]", markers.toString());
		// The camera centres on the middle of the run: 59.0 + 15 × 0.0009 = 59.0135.
		assertEquals(59.0135, map.getCameraPosition().target.latitude, 1e-4);

		// The second kilometre, drawn from where it starts to where it ends between the fixes
		splits(summary).performItemClick(null, 1, 1);
		// Position 1 is the second kilometre; tapping it starts the map activity again with that
		// split.
		List<LatLng> split = map(shadowOf(summary).getNextStartedActivity()).getPolylines().get(1).getPoints();
		// The split's ends fall between fixes: 1000 / STEP legs of 0.0009 degrees north, and twice
		// that for its end.
		assertEquals(59.0 + 1000 / STEP * 0.0009, split.get(0).latitude, 1e-6);
		assertEquals(59.0 + 2000 / STEP * 0.0009, split.get(split.size() - 1).latitude, 1e-6);
	}

	private static GoogleMap map(Intent intent) throws Exception {
		WorkoutSummaryMapActivity activity = Robolectric.buildActivity(WorkoutSummaryMapActivity.class, intent).setup().get();
		final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The markers appear once the map is filled in.
				return map.getMarkers().size() > 0;
			}
		});
		return map;
	}

	@Test
	public void graphOffersEachRecordedValueOnEitherScale() throws Exception {
		WorkoutSummaryActivity summary = open(run());
		summary.findViewById(R.id.workoutSummaryGraphThumbnail).performClick();
		final WorkoutSummaryGraphActivity graph = Robolectric.buildActivity(WorkoutSummaryGraphActivity.class,
				shadowOf(summary).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ViewGroup) graph.findViewById(R.id.workoutSummaryGraphContainer)).getChildCount() > 0;
			}
		});
		View bar = graph.getSupportActionBar().getCustomView();
		Spinner left = (Spinner) bar.findViewById(R.id.workoutSummaryGraphLeftScale);
		Spinner right = (Spinner) bar.findViewById(R.id.workoutSummaryGraphRightScale);
		// The right scale offers four values, with pace at index 3.
		assertEquals(4, right.getCount());
		assertEquals("ALTITUDE (m)", left.getSelectedItem());
		assertEquals("PACE (min/km)", right.getItemAtPosition(3));
		// Index 2 is Speed, drawn against the right-hand scale.
		right.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The chart data is read from the activity's private mDataSet field.
		XYMultipleSeriesDataset chart = ReflectionHelpers.getField(graph, "mDataSet");
		assertEquals("Altitude", chart.getSeriesAt(0).getTitle());
		assertEquals("Speed", chart.getSeriesAt(1).getTitle());
		// Speed is drawn on scale 1, the one the right spinner chose.
		assertEquals(1, chart.getSeriesAt(1).getScaleNumber());
	}

	@Test
	public void deletedWorkoutIsGoneHereAndOnTheServer() throws Exception {
		TestSupport.logIn(app, "delete@example.com");
		Workout w = run();
		// Uploads first so the delete has a server copy to remove.
		SyncService.syncWorkouts(app, PrefUtils.getUserId(app), PrefUtils.getAgreement(app));
		String day = START.toString("yyyy-MM-dd");
		assertEquals(1, API.get(app).done(day).size());

		WorkoutSummaryActivity summary = open(w);
		shadowOf(summary).clickMenuItem(R.id.menu_delete);
		Screens.confirm();
		assertTrue(summary.isFinishing());
		// The workout is removed locally at once; the server copy goes with the deleted-objects
		// sync.
		assertNull(dc.loadWorkoutById(w.getId(), false, false));
		Screens.sync("sync_deleted_objects");
		assertEquals(0, API.get(app).done(day).size());
	}
}
