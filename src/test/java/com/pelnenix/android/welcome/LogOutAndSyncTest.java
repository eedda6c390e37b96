/*
 * Robolectric tests that drive log-out from the main screen's drawer and the sync service against
 * a test server. Each test first logs in through TestSupport, then creates local state directly
 * through the shared DataController field. It then triggers the drawer or a sync action and checks
 * both sides: the server's list of workouts done today through API, and the local database and
 * default SharedPreferences. The Screens helper for each trigger is called before any assertion.
 */
package com.pelnenix.android.welcome;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.LauncherActivity;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.db.DataController;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.welcome.ui.main.WelcomeActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log out from the drawer; sync between the local database and the server. */
@RunWith(RobolectricTestRunner.class)
public class LogOutAndSyncTest {

	/**
	 * The Robolectric application, cast on the next line to App to reach the same DataController
	 * the app's screens and sync use.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final DataController data = ((App) app).getDataController();

	/**
	 * Saves a workout dated now with milliseconds set to zero and returns its row id; the 5000 and
	 * "easy" given here are what the upload test expects back from the server.
	 */
	private long saveLocalWorkout(String activity) {
		return data.addOrUpdateWorkout(new Workout(0, DateTime.now().withMillisOfSecond(0), activity, 1800, "Park", 5000, "easy", false));
	}

	@Test
	public void logOutDeletesLocalDataAndPreferencesAndTheWelcomeScreenComesBack() throws Exception {
		TestSupport.logIn(app, "leaving@sync.example");
		// An extra preference written by the test itself, so the empty-preferences check
		// afterwards proves log-out clears every key, not only the login ones.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userName", "Leaving User").commit();
		// A stored workout makes the zero count after log-out show deletion rather than an empty
		// start.
		saveLocalWorkout("Running");
		PelnenixActivity main = Screens.mainScreen();

		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_log_out, 0);
		// The drawer's log-out item is followed by Screens.confirm, and only then are the
		// activity, workouts, agreement and preferences checked.
		Screens.confirm();

		assertTrue(main.isFinishing());
		assertEquals(0, data.loadCountOfWorkouts(0));
		assertNull(PrefUtils.getAgreement(app));
		// getAll().isEmpty() covers every key, including userName written above.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
		// With nothing stored, a fresh LauncherActivity must lead to WelcomeActivity, checked
		// through Screens.started.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Screens.started(WelcomeActivity.class);
	}

	@Test
	public void locallySavedWorkoutReachesTheServer() throws Exception {
		TestSupport.logIn(app, "uploader@sync.example");
		long id = saveLocalWorkout("Cycling");
		// The sync_workouts action is started, and Screens.sync with the matching short name lets
		// it run before the server is queried.
		SyncService.start(app, "com.pelnenix.android.sync_workouts");
		Screens.sync("sync_workouts");

		// The server is asked for workouts done on today's date in yyyy-MM-dd form, the day
		// saveLocalWorkout stamped.
		List<Workout> onServer = API.get(app).done(DateTime.now().toString("yyyy-MM-dd"));
		assertEquals(1, onServer.size());
		// One joined string compares three fields at once: "Cycling", 5000 and "easy" give
		// "Cycling 5000 easy".
		assertEquals("Cycling 5000 easy", onServer.get(0).getActivityName() + " " + onServer.get(0).getDistance() + " " + onServer.get(0).getComment());
		Workout local = data.loadWorkoutById(id, false, false);
		// After upload the local row has status 1 and the same api id as the server's copy.
		assertEquals(1, (int) local.getStatus());
		assertEquals(onServer.get(0).getApiId(), local.getApiId());
	}

	@Test
	public void workoutWithABraceInItsCommentReachesTheServerWithItsWaypoints() throws Exception {
		TestSupport.logIn(app, "brace@sync.example");
		// A null location and a comment containing braces, which must reach the server unchanged.
		long id = data.addOrUpdateWorkout(new Workout(0, DateTime.now().withMillisOfSecond(0), "Running", 1800, null, 5000,
				"Hills {3 x 2 km}", false));
		// The waypoint is tied to the workout by its row id, so hasWaypoints on the server copy
		// shows waypoints were sent with it.
		data.addWaypointToDatabase(new Waypoint(1000, 59.42, 24.74, 12.25, id, 141));
		SyncService.start(app, "com.pelnenix.android.sync_workouts");
		Screens.sync("sync_workouts");

		List<Workout> onServer = API.get(app).done(DateTime.now().toString("yyyy-MM-dd"));
		assertEquals(1, onServer.size());
		assertEquals("Hills {3 x 2 km}", onServer.get(0).getComment());
		assertTrue(onServer.get(0).hasWaypoints());
	}

	@Test
	public void mainScreenSyncBringsTheServersDataDown() throws Exception {
		Authentication login = TestSupport.logIn(app, "downloader@sync.example");
		// Nothing is stored locally yet, so the profile and heart-rate bundles found later can
		// only have come from the sync.
		assertNull(data.loadMemberProfileFromDatabase(login.getUser(), false, false));
		assertTrue(data.loadHeartRateBundleIds().isEmpty());

		Screens.mainScreen();
		// The sync_all action runs only after the main screen is open.
		Screens.sync("sync_all");

		assertEquals("Test", data.loadMemberProfileFromDatabase(login.getUser(), false, false).getFirstName());
		assertFalse(data.loadHeartRateBundleIds().isEmpty());
	}
}
