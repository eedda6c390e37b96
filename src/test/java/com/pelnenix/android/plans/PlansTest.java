/*
 * Drives the plan screens under Robolectric as a freshly logged-in user, then checks the result in
 * the local database and in the lists API.get returns from the server. Plans are either made in
 * PlanEditActivity or stored directly with DataController. They are then uploaded with
 * Screens.sync or SyncService.syncWorkouts and reopened in PlanSummaryActivity or
 * PlanEditActivity. Across the tests a plan has status 3 until a sync, status 2 after it, and a
 * done workout made from a plan has status 0.
 */
package com.pelnenix.android.plans;

import android.app.Activity;
import android.content.Intent;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.ManualEntryActivity;
import com.pelnenix.android.activities.PlanEditActivity;
import com.pelnenix.android.activities.PlanSummaryActivity;
import com.pelnenix.android.data.DeletedObject;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.db.DataController;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.PrefUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.pelnenix.android.Screens.text;
import static com.pelnenix.android.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {

	private App app;
	private DataController dc;
	/**
	 * This week's Monday as yyyy-MM-dd, the date every API.plan lookup here uses; Joda weeks start
	 * on Monday, so on a Sunday this lies six days back.
	 */
	private String monday;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		dc = app.getDataController();
		// A new address from System.nanoTime on every run, so each test logs in as a user whose
		// server lists hold only what the test itself uploads, which the size checks rely on.
		TestSupport.logIn(app, "planner" + System.nanoTime() + "@example.com");
		monday = DateTime.now().withDayOfWeek(DateTimeConstants.MONDAY).toString("yyyy-MM-dd");
	}

	/** A new plan is uploaded (server id, status 2), shown, and its deletion is synced as a plan (type 5). */
	@Test
	public void newPlanIsUploadedShownAndDeletedOnTheServer() throws Exception {
		// as the toolbar item "Plan workout" opens it
		Intent toolbar = new Intent(app, PlanEditActivity.class).putExtra("openFrom", "open_from_menu");
		PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class, toolbar).setup().get();
		edit.onActivitySelected("Running"); // the activity chooser opened with the screen reports the pick
		// 1 h 30 min and 12.5 km come back below as the "1:30 h" text and a stored distance of
		// 12500, so distance is kept in metres.
		type(edit, R.id.planEditHours, "1");
		type(edit, R.id.planEditMinutes, "30");
		type(edit, R.id.planEditDistance, "12.5");
		type(edit, R.id.planEditRoute, "Lake loop");
		edit.findViewById(R.id.planEditSaveButton).performClick();
		// Saving only closes the editor; the upload happens in the sync run next.
		assertTrue(edit.isFinishing());
		Screens.sync("sync_workouts");

		Workout plan = dc.loadNextWorkout();
		// 2 is the status after upload; the other tests store plans with 3 and see it turn to 2
		// only after syncing.
		assertEquals(2, plan.getStatus().intValue());
		assertEquals(12500, plan.getDistance().intValue());
		List<Workout> onServer = API.get(app).plan(monday);
		assertEquals(1, onServer.size());
		assertEquals(plan.getApiId(), onServer.get(0).getApiId());
		assertEquals("Lake loop", onServer.get(0).getRouteName());

		// as the dashboard's next-plan card opens it
		Intent card = new Intent(app, PlanSummaryActivity.class).putExtra("workoutId", plan.getId()).putExtra("openFrom", "open_from_main");
		PlanSummaryActivity summary = Robolectric.buildActivity(PlanSummaryActivity.class, card).setup().get();
		assertEquals("RUNNING", text(summary, R.id.planSummaryActivity));
		assertEquals("1:30 h", text(summary, R.id.planSummaryDuration));
		// No start time was picked in the editor, so the time shows the placeholder.
		assertEquals("- - : - -", text(summary, R.id.planSummaryTime));

		shadowOf(summary).clickMenuItem(R.id.menu_delete);
		Screens.confirm();
		assertTrue(summary.isFinishing());
		// The local row is gone at once, before any sync; the server copy is removed only by the
		// deleted-objects sync below.
		assertEquals(null, dc.loadWorkoutById(plan.getId(), false, false));
		Screens.sync("sync_deleted_objects");
		assertEquals(0, API.get(app).plan(monday).size());
		// The deleted-object record still holds the plan's server id after that sync.
		assertEquals(plan.getApiId(), dc.loadDeletedObjects(DeletedObject.TYPE_PLAN, 1).get(0).getApiId());
	}

	/** A plan marked done is entered manually as a new done workout; the plan stays planned. */
	@Test
	public void planMarkedDoneBecomesADoneWorkout() throws Exception {
		// The first argument 3 is the status the plan keeps throughout this test; 2700 s is the
		// duration the done workout inherits.
		Workout plan = new Workout(3, DateTime.now().withTime(7, 0, 0, 0), "Running", 2700, "Park", 8000, "easy", false);
		dc.addOrUpdateWorkout(plan);
		Intent open = new Intent(app, PlanSummaryActivity.class).putExtra("workoutId", plan.getId());
		PlanSummaryActivity summary = Robolectric.buildActivity(PlanSummaryActivity.class, open).setup().get();
		summary.findViewById(R.id.planSummaryDoneButton).performClick();
		// The Done button starts ManualEntryActivity; the intent it used is taken from
		// Screens.started so the entry screen can be built from it.
		Intent entry = Screens.started(ManualEntryActivity.class);

		ManualEntryActivity manual = Robolectric.buildActivity(ManualEntryActivity.class, entry).setup().get();
		((android.widget.SeekBar) manual.findViewById(R.id.manualEntryIntensitySeekBar)).setProgress(50);
		// The seek bar set above gives the intensity the entry needs; without one the save is
		// refused.
		manual.findViewById(R.id.manualEntrySaveButton).performClick();

		List<Workout> done = dc.loadWorkoutsForDate(DateTime.now().toString("yyyy-MM-dd"), 0, 1);
		assertEquals(1, done.size());
		assertEquals("Running", done.get(0).getActivityName());
		assertEquals(2700, done.get(0).getDuration().intValue());
		assertEquals(0, done.get(0).getStatus().intValue());
		// A new row, not the plan itself turned into a done workout.
		assertTrue(done.get(0).getId() != plan.getId());
		assertEquals(3, dc.loadWorkoutById(plan.getId(), false, false).getStatus().intValue());
		// The summary closes once the entry's OK result is handed back to it.
		shadowOf(summary).receiveResult(entry, Activity.RESULT_OK, null);
		assertTrue(summary.isFinishing());
	}

	/** An edited plan keeps its server id: the upload replaces the server's copy. */
	@Test
	public void editedPlanReplacesTheServersCopy() throws Exception {
		Workout plan = new Workout(3, DateTime.now().withTime(18, 30, 0, 0), "Swimming", 1800, "", 0, "", false);
		dc.addOrUpdateWorkout(plan);
		// Uploading first gives the plan a server id to compare after the edit.
		SyncService.syncWorkouts(app, PrefUtils.getUserId(app), PrefUtils.getAgreement(app));
		long apiId = dc.loadWorkoutById(plan.getId(), false, false).getApiId();

		Intent open = new Intent(app, PlanEditActivity.class).putExtra("workoutId", plan.getId());
		PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class, open).setup().get();
		// The editor opens filled from the stored plan, including its 18:30 start.
		assertEquals("18:30", text(edit, R.id.planEditTimePickerButton));
		// Only the minutes change: 0 h 45 min is the 2700 s the server copy must hold after the
		// sync.
		type(edit, R.id.planEditMinutes, "45");
		edit.findViewById(R.id.planEditSaveButton).performClick();
		// An edited plan goes back to status 3 until the next sync.
		assertEquals(3, dc.loadWorkoutById(plan.getId(), false, false).getStatus().intValue());
		Screens.sync("sync_workouts");

		Workout saved = dc.loadWorkoutById(plan.getId(), false, false);
		assertEquals(2, saved.getStatus().intValue());
		// Same server id and still one plan on the server, so the upload replaced the copy instead
		// of adding a second one.
		assertEquals(apiId, saved.getApiId());
		List<Workout> onServer = API.get(app).plan(monday);
		assertEquals(1, onServer.size());
		assertEquals(2700, onServer.get(0).getDuration().intValue());
	}
}
