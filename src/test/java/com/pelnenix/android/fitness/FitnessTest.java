/*
 * Drives the fitness-test screens end to end under Robolectric against an HTTP API whose base URL
 * comes from a system property. Most tests log in a fresh account and seed tests and batteries by
 * posting JSON as that user. They then operate the screens and check both the local database and
 * what the API returns. Helpers send requests with the stored agreement, seed two tests and a
 * battery of both, and type into nested edit fields found by id. One test checks TestAttempt's
 * unit conversions directly, and another checks the spike-testing map.
 */
package com.pelnenix.android.fitness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.activities.SpikeTestingActivity;
import com.pelnenix.android.activities.TestResultSummaryActivity;
import com.pelnenix.android.activities.TestResultsActivity;
import com.pelnenix.android.data.TestAttempt;
import com.pelnenix.android.data.TestResult;
import com.pelnenix.android.db.DataController;
import com.pelnenix.android.fragments.TestChooseTestFragment;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.SpikeTester;
import com.pelnenix.android.utils.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.pelnenix.android.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fitness tests: recording a result, the results history, the spike-testing screen. */
@RunWith(RobolectricTestRunner.class)
public class FitnessTest {

	/**
	 * The Robolectric application, whose controller is shared by every test here.
	 */
	private final App app = (App) RuntimeEnvironment.getApplication();
	private final DataController dc = app.getDataController();

	/** A request to the server stand-in as the logged-in user (as another device or a coach); the answer. */
	private String server(String method, String path, String body) throws Exception {
		// Written by the log-in helper; sent as a query parameter so the request acts as that
		// user.
		String agreement = app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString("agreement", null);
		// The path's leading slash is dropped, so "/test/bundles" becomes the base URL plus
		// "test/bundles". The property value must therefore end with a slash.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("pelnenix.api.url") + path.substring(1)
				+ "?agreement=" + agreement).openConnection();
		c.setRequestMethod(method);
		// A GET passes a null body, and then no output stream is opened.
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole stream one token. An empty answer would make next throw
		// NoSuchElementException.
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return answer;
	}

	/** A coach seeds a jump test and a run test, then a battery of both; answers [jump id, run id, battery id]. */
	private long[] seedBundles() throws Exception {
		// Id 0 asks for new tests. The answer lists them in the order sent, with their assigned
		// ids. Each field name may carry a unit after a colon.
		JsonArray tests = JsonParser.parseString(server("POST", "/test/bundles", "{\"tests\":["
				+ "{\"id\":0,\"name\":\"Jump\",\"activity\":\"jumping\",\"fields\":\"fld_repetitions,fld_length:si-cm\"},"
				+ "{\"id\":0,\"name\":\"Run\",\"activity\":\"running\",\"fields\":\"fld_duration:ms,fld_weather\",\"coach_name\":\"Coach\"}],"
				+ "\"batteries\":[]}")).getAsJsonObject().getAsJsonArray("tests");
		long jump = tests.get(0).getAsJsonObject().get("id").getAsLong();
		long run = tests.get(1).getAsJsonObject().get("id").getAsLong();
		// The battery refers to the test ids, so it can only be posted after the first answer
		// arrives.
		JsonArray batteries = JsonParser.parseString(server("POST", "/test/bundles", "{\"tests\":[],\"batteries\":[{\"id\":0,"
				+ "\"name\":\"Battery\",\"test_ids\":[" + jump + "," + run + "]}]}")).getAsJsonObject().getAsJsonArray("batteries");
		return new long[] {jump, run, batteries.get(0).getAsJsonObject().get("id").getAsLong()};
	}

	@Test
	public void recordABatteryResultFromTheMainMenu() throws Exception {
		TestSupport.logIn(app, "fit.record@example.com");
		long[] ids = seedBundles();
		PelnenixActivity main = Screens.mainScreen();
		shadowOf(main).clickMenuItem(R.id.mainMenuTest);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9, started.requestCode);

		TestResultSummaryActivity summary = Robolectric.buildActivity(TestResultSummaryActivity.class, started.intent).setup().get();
		TestChooseTestFragment chooser = (TestChooseTestFragment) summary.getSupportFragmentManager().findFragmentByTag("TestChooseTestFragment");
		final StickyListHeadersListView list = (StickyListHeadersListView) chooser.getView().findViewById(R.id.testChooseTestList);
		// The bundles download in the background. The wait ends once the chooser lists both tests
		// and the battery.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});
		// the downloaded bundles: two tests, then the battery
		((EditText) chooser.getView().findViewById(R.id.testChooseTestSearch)).setText("batt");
		// Runs the queued filtering so the count below reflects "batt".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		// Position 0 is the only remaining entry, the battery.
		list.getWrappedList().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// One row per test of the battery, in the order jump then run.
		LinearLayout tests = (LinearLayout) summary.findViewById(R.id.testResultSummaryTestContainer);
		View jump = tests.getChildAt(0);
		View run = tests.getChildAt(1);
		assertEquals("Battery", text(summary, R.id.testResultSummaryTestBatteryName));
		assertEquals(View.GONE, jump.findViewById(R.id.testResultTestRowWeather).getVisibility());
		// The type helper counts matching fields depth-first. Attempt one's repetitions and length
		// are fields 0 and 1, and the added attempt's are fields 2 and 3.
		type(jump, R.id.testAttemptEditRowField, 0, "12");
		type(jump, R.id.testAttemptEditRowField, 1, "250");
		jump.findViewById(R.id.testResultTestRowAddAttempt).performClick();
		type(jump, R.id.testAttemptEditRowField, 2, "10");
		type(jump, R.id.testAttemptEditRowField, 3, "240");
		type(run, R.id.testResultTestRowWeather, 0, "Sunny");
		// 12 minutes and 5 seconds give 725 seconds, and the hundredths box supplies the fraction
		// seen in the upload, 725.5.
		type(run, R.id.testAttemptEditDurationRowMinutes, 0, "12");
		type(run, R.id.testAttemptEditDurationRowSeconds, 0, "5");
		type(run, R.id.testAttemptEditDurationRowHundreds, 0, "5");
		summary.findViewById(R.id.testResultSummarySaveButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
		assertTrue(summary.isFinishing());

		Screens.sync("sync_test_results");
		JsonObject stored = JsonParser.parseString(server("GET", "/test/results", null)).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals(ids[2], stored.get("test_battery_id").getAsLong());
		JsonArray exercises = stored.getAsJsonArray("exercises");
		// Lengths typed in centimetres reach the API in metres: 250 becomes 2.5 and 240 becomes
		// 2.4. Repetitions become decimals, such as 12.0.
		assertEquals("[{\"fld_repetitions\":\"12.0\",\"fld_length\":\"2.5\"},{\"fld_repetitions\":\"10.0\",\"fld_length\":\"2.4\"}]",
				exercises.get(0).getAsJsonObject().get("attempts").toString());
		assertEquals("725.5", exercises.get(1).getAsJsonObject().getAsJsonArray("attempts").get(0).getAsJsonObject().get("fld_duration").getAsString());
		assertEquals("Sunny", exercises.get(1).getAsJsonObject().getAsJsonObject("condition").get("fld_weather").getAsString());
		// the server's copy replaced the local one, which keeps its attempts and condition
		TestResult local = dc.loadTestResultsAllTime(1, 1).get(0);
		assertEquals(stored.get("id").getAsLong(), local.getApiId());
		assertEquals(2, dc.loadTestAttempts(local.getId(), ids[0]).size());
		assertEquals("Sunny", dc.loadTestConditionFromDatabase(local.getId(), ids[1]).getWeather());

		// Returning RESULT_OK for the request the main screen started makes it open the results
		// history.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		Screens.started(TestResultsActivity.class);
	}

	@Test
	public void resultsHistoryShowsTheServersResultsAndRefreshes() throws Exception {
		TestSupport.logIn(app, "fit.history@example.com");
		final long[] ids = seedBundles();
		// A single jump result is posted straight to the API, with battery id 0, before the
		// history opens.
		server("POST", "/test/results", "[{\"id\":0,\"test_id\":" + ids[0] + ",\"test_battery_id\":0,\"tested_at\":\"2024-05-15\","
				+ "\"attempts\":[{\"fld_repetitions\":\"12\",\"fld_length\":\"2.5\"}]}]");
		TestResultsActivity history = Robolectric.buildActivity(TestResultsActivity.class).setup().get();
		final ExpandableListView list = (ExpandableListView) history.findViewById(R.id.testResultsList);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter() != null;
			}
		});
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Jump", list.getExpandableListAdapter().getGroup(0));
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertEquals("15", text(row, R.id.testResultsListRowDayOfMonth));
		// The stored 2.5 m is shown in the field's unit as 250 cm.
		assertEquals("#1\tRepetitions: 12 x  Distance: 250 cm  ",
				text(row, R.id.testResultsListTestRowFields));

		// a battery result done on another device comes down with a pull to refresh
		server("POST", "/test/results", "[{\"id\":0,\"test_id\":0,\"test_battery_id\":" + ids[2] + ",\"tested_at\":\"2024-05-16\","
				+ "\"exercises\":[{\"id\":" + ids[1] + ",\"attempts\":[{\"fld_duration\":\"61.25\"}]}]}]");
		((SwipeRefreshLayout.OnRefreshListener) history).onRefresh();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter().getGroupCount() == 2;
			}
		});
		// The later battery result becomes group 0, so the jump group moves to 1.
		assertEquals("Battery", list.getExpandableListAdapter().getGroup(0));
		row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		// The run is the battery's second test row, and 61.25 seconds is shown as 0:01:01.25.
		assertTrue(((TextView) ((ViewGroup) row.findViewById(R.id.testResultsListRowTestsContainer)).getChildAt(1)
				.findViewById(R.id.testResultsListTestRowFields)).getText().toString().startsWith("#1\tDuration: 0:01:01.25"));

		// a result opens for editing; a group's add button starts a new result of its test
		TestResult result = (TestResult) list.getExpandableListAdapter().getChild(1, 0);
		history.onChildClick(list, row, 1, 0, 0);
		assertEquals(result.getId(), shadowOf(history).getNextStartedActivity().getLongExtra("testResultId", 0));
		// A group's add button starts a new result carrying the jump test's api id.
		list.getExpandableListAdapter().getGroupView(1, true, null, list).findViewById(R.id.testResultsListGroupRowAddButton).performClick();
		assertEquals(ids[0], shadowOf(history).getNextStartedActivity().getLongExtra("testApiId", 0));
	}

	@Test
	public void singleTestResultKeepsItsAttemptsAcrossAServerRoundTrip() throws Exception {
		TestSupport.logIn(app, "fit.single@example.com");
		long[] ids = seedBundles();
		// Downloading the bundles first lets the summary open directly on a test by its api id,
		// without the chooser.
		SyncUtils.downloadTestBundles(app, 0, null);
		TestResultSummaryActivity summary = Robolectric.buildActivity(TestResultSummaryActivity.class,
				new Intent(app, TestResultSummaryActivity.class).putExtra("testApiId", ids[1])).setup().get();
		View run = ((LinearLayout) summary.findViewById(R.id.testResultSummaryTestContainer)).getChildAt(0);
		// With a single test, the per-test header is hidden.
		assertEquals(View.GONE, run.findViewById(R.id.testResultTestRowHeader).getVisibility());
		type(run, R.id.testResultTestRowWeather, 0, "Rain");
		// 75 seconds are stored as 75.0 and shown again below as 01 minute and 15 seconds.
		type(run, R.id.testAttemptEditDurationRowSeconds, 0, "75");
		summary.findViewById(R.id.testResultSummarySaveButton).performClick();
		Screens.sync("sync_test_results");

		// Downloading after the upload keeps the local attempt and condition, as the assertions
		// check.
		SyncUtils.downloadTestResults(app, null, 0, null);
		TestResult local = dc.loadTestResultsAllTime(1, 1).get(0);
		assertEquals("75.0", dc.loadTestAttempts(local.getId(), ids[1]).get(0).getDuration());
		assertEquals("Rain", dc.loadTestConditionFromDatabase(local.getId(), ids[1]).getWeather());

		// opened again it shows what was stored, and Delete removes it here and on the server
		TestResultSummaryActivity edit = Robolectric.buildActivity(TestResultSummaryActivity.class,
				new Intent(app, TestResultSummaryActivity.class).putExtra("testResultId", local.getId())).setup().get();
		assertEquals("Rain", text(edit, R.id.testResultTestRowWeather));
		assertEquals("01", text(edit, R.id.testAttemptEditDurationRowMinutes));
		assertEquals("15", text(edit, R.id.testAttemptEditDurationRowSeconds));
		shadowOf(edit).clickMenuItem(R.id.menu_delete);
		Screens.confirm();
		Screens.sync("sync_deleted_objects");
		// The deletion is synced, so both the local list and the API's list are empty.
		assertTrue(dc.loadTestResultsAllTime(0, 1).isEmpty());
		assertEquals("[]", server("GET", "/test/results", null));
	}

	@Test
	public void resultOfATestWithoutFieldsIsSaved() throws Exception {
		TestSupport.logIn(app, "fit.nofields@example.com");
		long id = JsonParser.parseString(server("POST", "/test/bundles", "{\"tests\":[{\"id\":0,\"name\":\"Plank\","
				+ "\"activity\":\"core\"}],\"batteries\":[]}")).getAsJsonObject().getAsJsonArray("tests")
				.get(0).getAsJsonObject().get("id").getAsLong();
		SyncUtils.downloadTestBundles(app, 0, null);
		TestResultSummaryActivity summary = Robolectric.buildActivity(TestResultSummaryActivity.class,
				new Intent(app, TestResultSummaryActivity.class).putExtra("testApiId", id)).setup().get();
		// With no fields to fill in, saving still stores one result.
		summary.findViewById(R.id.testResultSummarySaveButton).performClick();
		assertEquals(1, dc.loadTestResultsAllTime(0, 1).size());
	}

	@Test
	public void speedEnteredInMetresPerSecondIsSaved() throws Exception {
		TestSupport.logIn(app, "fit.speed@example.com");
		long id = JsonParser.parseString(server("POST", "/test/bundles", "{\"tests\":[{\"id\":0,\"name\":\"Sprint\","
				+ "\"activity\":\"running\",\"fields\":\"fld_speed:si-ms\"}],\"batteries\":[]}")).getAsJsonObject()
				.getAsJsonArray("tests").get(0).getAsJsonObject().get("id").getAsLong();
		SyncUtils.downloadTestBundles(app, 0, null);
		TestResultSummaryActivity summary = Robolectric.buildActivity(TestResultSummaryActivity.class,
				new Intent(app, TestResultSummaryActivity.class).putExtra("testApiId", id)).setup().get();
		type(summary.findViewById(R.id.testResultSummaryTestContainer), R.id.testAttemptEditRowField, 0, "4.5");
		summary.findViewById(R.id.testResultSummarySaveButton).performClick();
		TestResult saved = dc.loadTestResultsAllTime(0, 1).get(0);
		// Metres per second is the base unit for speed, so 4.5 is stored unchanged.
		assertEquals("4.5", dc.loadTestAttempts(saved.getId(), id).get(0).getSpeed());
	}

	@Test
	public void cancellingTheChooserSavesNothing() throws Exception {
		TestSupport.logIn(app, "fit.cancel@example.com");
		TestResultSummaryActivity summary = Robolectric.buildActivity(TestResultSummaryActivity.class).setup().get();
		TestChooseTestFragment chooser = (TestChooseTestFragment) summary.getSupportFragmentManager().findFragmentByTag("TestChooseTestFragment");
		// Cancelling the chooser finishes the summary with RESULT_CANCELED before anything is
		// saved.
		chooser.getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(summary.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(summary).getResultCode());
		assertTrue(dc.loadTestResultsAllTime(0, 1).isEmpty());
	}

	@Test
	public void uploadedIdsGoToTheResultsThatWereSent() throws Exception {
		TestSupport.logIn(app, "fit.ids@example.com");
		TestResult fresh = new TestResult(0, 5, 0, "2024-05-15");
		dc.addOrUpdateTestResultToDatabase(fresh);
		// deleted on the server meanwhile: it answers id 0 for it, and only the fresh one in its results
		TestResult gone = new TestResult(0, 999999, 0, 5, 0, "2024-05-15");
		dc.addOrUpdateTestResultToDatabase(gone);
		SyncService.start(app, "com.pelnenix.android.sync_test_results");
		Screens.sync("sync_test_results");

		List<TestResult> results = dc.loadTestResultsAllTime(0, 1);
		assertEquals(1, results.size());
		// The result that came back with id 0 is removed locally. The fresh one is marked status 1
		// and keeps the api id it was given.
		assertEquals(fresh.getId(), results.get(0).getId());
		assertEquals(1, results.get(0).getStatus());
		assertTrue(results.get(0).getApiId() != 0);
	}

	@Test
	public void attemptValuesAreStoredInBaseUnitsAndShownPerFieldType() {
		TestAttempt a = new TestAttempt(1, 0);
		// 1.5 km is stored as 1500.0 m and read back in centimetres as 150000.
		a.setFieldValue("fld_length:si-km", 1.5);
		assertEquals("1500.0", a.getFieldMap().get("fld_length"));
		assertEquals(150000.0, a.getFieldValue("fld_length:si-cm"), 1e-9);
		a.setFieldValue("fld_speed:si-kmh", 36.0);
		// 36 km/h is stored as 10 m/s.
		assertEquals(10.0, a.getFieldValue("fld_speed:si-ms"), 1e-9);
		a.setDurationValue("fld_speed:si-minkm", 250000);
		// 250000 ms per km is 250 s per 1000 m, or 4.0 m/s. At that speed 500 m take 125 s, shown
		// as 0:02:05:00.
		assertEquals("4.0", a.getFieldMap().get("fld_speed"));
		assertEquals("0:02:05:00", a.getDurationValue("fld_speed:si-min500m", false));
		a.setDurationValue("fld_duration:hms", 3725500);
		// 3725500 ms is 1 h 2 min 5.5 s. The minutes-seconds format folds the hour into 62
		// minutes.
		assertEquals("1:02:05:50", a.getDurationValue("fld_duration:hms", false));
		assertEquals("0:62:05:50", a.getDurationValue("fld_duration:ms", false));
		assertNull(a.getFieldValue("fld_unknown"));
		a.populateAttemptFromFields();
		// Populating copies the stored duration, 3725.5 seconds, into the attempt.
		assertEquals("3725.5", a.getDuration());
		assertFalse(new TestAttempt(1, 0).hasData());
	}

	@Test
	public void spikeTestingScreenDrawsADownloadedWorkoutAndRemovesItsSpike() throws Exception {
		TestSupport.logIn(app, "fit.spike@example.com");
		// Point i is at i × 10 seconds, so the 12 points span 0 to 110 seconds, matching the
		// posted duration.
		StringBuilder points = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			// 30 m north every 10 s; the 9th point jumps 280 m east
			points.append(i == 0 ? "" : ",").append("[").append(i * 10).append(",").append(59.4 + i * 0.00027)
					.append(",").append(i == 8 ? 24.74 : 24.735).append(",10]");
		}
		long apiId = JsonParser.parseString(server("POST", "/workout2", "{\"id\":0,\"wdatetime\":\"2024-05-15T10:00:00\","
				+ "\"activity_name\":\"running\",\"duration\":110,\"waypoints\":[" + points + "]}")).getAsJsonObject().get("id").getAsLong();
		new SpikeTester(app, "spikes.txt").downloadByIds(Arrays.asList(apiId));
		// The downloaded workout is stored with status 1.
		long id = dc.loadWorkoutsByStatus(1, false, false).get(0).getId();

		Intent intent = new Intent(app, SpikeTestingActivity.class).putExtra("workoutId", id);
		// Confirms the activity is declared in the manifest before building it.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		SpikeTestingActivity spikes = Robolectric.buildActivity(SpikeTestingActivity.class, intent).setup().get();
		final GoogleMap map = ((SupportMapFragment) spikes.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMarkers().size() == 2;
			}
		});
		// Before any removal, one line joins all 12 points.
		assertEquals(12, map.getPolylines().get(0).getPoints().size());
		assertEquals("Start", map.getMarkers().get(0).getTitle());

		shadowOf(spikes).clickMenuItem(123);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMarkers().size() == 2 && map.getPolylines().size() == 3;
			}
		});
		List<Integer> colors = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			colors.add(map.getPolylines().get(i).getColor());
		}
		// The red line is found by colour, not by position among the three lines.
		int red = colors.indexOf(Color.RED);
		// The red line has 3 points: the spike and its two neighbours. The other long line has the
		// 11 points left once the spike is dropped.
		assertEquals(3, map.getPolylines().get(red).getPoints().size());
		assertEquals(11, map.getPolylines().get(red == 0 ? 1 : 0).getPoints().size());
	}

	/** Types text into the n-th view with the id inside the row. */
	private static void type(View row, int id, int n, String text) {
		// Collects every view with the id, in depth-first order, and fills the n-th one. The cast
		// fails if that view is not an EditText.
		List<View> found = new ArrayList<View>();
		find(row, id, found);
		((EditText) found.get(n)).setText(text);
	}

	/**
	 * Pre-order walk that also tests the starting view itself, so matches are found in layout
	 * order.
	 */
	private static void find(View v, int id, List<View> found) {
		if (v.getId() == id) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), id, found);
			}
		}
	}
}
