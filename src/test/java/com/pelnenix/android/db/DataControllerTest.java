/*
 * Checks that DataController stores and queries the app's database correctly under Robolectric.
 * Each test saves rows through the controller's add-or-update methods, then asserts what its load,
 * count and delete methods return. Setup reuses the controller that the App already opened, so the
 * tests share the same instance the running app would use. Weeks are checked as running Monday to
 * Sunday around a fixed Wednesday. The tests cover per-day uniqueness of metrics and notes,
 * multi-day events, sync state changes, deleted-object records kept for upload, and the full wipe
 * on log out.
 */
package com.pelnenix.android.db;

import android.content.Context;

import com.pelnenix.android.App;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.DailyNote;
import com.pelnenix.android.data.DeletedObject;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.data.HeartRateZone;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.WeeklySummary;
import com.pelnenix.android.data.Workout;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataControllerTest {

	/** A Wednesday; its week runs from Monday 13 to Sunday 19 May 2024. */
	private static final DateTime WEDNESDAY = new DateTime(2024, 5, 15, 12, 0);

	/**
	 * Kept because deleteAllData needs a Context as well as the controller.
	 */
	private Context context;
	private DataController dc;

	@Before
	public void setUp() {
		// Under Robolectric this is the manifest's application object, so the cast to App on the
		// next line holds.
		context = RuntimeEnvironment.getApplication();
		// App.onCreate has opened the controller, as when the app starts
		dc = ((App) context).getDataController();
	}

	/**
	 * Stores a workout at once, with a fixed route name, a distance of 5000 and the comment
	 * "easy", so its id is set when the helper returns. The api id is set before the save, which
	 * lets the api-id queries see it; 0 means no server id. The status values used below are -1
	 * for active, 0 for changed, 1 for done and 2 or 3 for plans.
	 */
	private Workout workout(int status, String activity, DateTime at, int duration, long apiId) {
		Workout w = new Workout(status, at, activity, duration, "Park loop", 5000, "easy", false);
		w.setApiId(apiId);
		dc.addOrUpdateWorkout(w);
		return w;
	}

	@Test
	public void workoutIsLoadedWithItsWaypointsAndZoneTime() {
		Workout w = workout(0, "running", WEDNESDAY, 1800, 0);
		HeartRateZone zone = new HeartRateZone(7);
		zone.setX2(600);
		zone.setX10(30);
		w.setHeartRateZone(zone);
		// Saving the same object again updates its row instead of inserting one, so the returned
		// id equals the id from the first save.
		long id = dc.addOrUpdateWorkout(w);
		assertEquals(w.getId(), id);
		// The points are added out of time order (2000, 1000, 3000). The load comes back sorted by
		// time, so index 0 is the 1000 point without heart rate, index 1 the 2000 point with
		// coordinates and heart rate 141, and index 2 the point built from only time, workout id
		// and heart rate.
		for (Waypoint p : Arrays.asList(new Waypoint(2000, 59.43, 24.75, 12.5, id, 141),
				new Waypoint(1000, 59.42, 24.74, 12.25, id), new Waypoint(3000, id, 150))) {
			dc.addWaypointToDatabase(p);
		}

		Workout loaded = dc.loadWorkoutById(id, true, true);
		assertEquals("running", loaded.getActivityName());
		// The date-time is stored without a zone, and getDate is its date part.
		assertEquals("2024-05-15T12:00:00", loaded.getWdatetime());
		assertEquals("2024-05-15", loaded.getDate());
		assertEquals(0, loaded.getStatus().intValue());
		assertEquals(1800, loaded.getDuration().intValue());
		assertEquals(5000, loaded.getDistance().intValue());
		assertEquals("Park loop", loaded.getRouteName());
		assertEquals("easy", loaded.getComment());
		List<Waypoint> points = loaded.getWaypoints();
		assertEquals(3, points.size());
		assertEquals(1000, points.get(0).getTime());
		assertNull(points.get(0).getHr());
		assertEquals(59.43, points.get(1).getLat(), 1e-9);
		assertEquals(12.5, points.get(1).getAlt(), 1e-9);
		assertEquals(141, points.get(1).getHr().intValue());
		assertFalse(points.get(2).hasCoordinates());
		assertEquals(7, loaded.getHeartRateZone().getBundleId());
		assertEquals(600, loaded.getHeartRateZone().getX2());
		assertEquals(30, loaded.getHeartRateZone().getX10());
		assertTrue(dc.loadWorkoutHasWaypoints(id));
		// With both flags false, the waypoints are left as null rather than loaded as an empty
		// list.
		assertNull(dc.loadWorkoutById(id, false, false).getWaypoints());
	}

	@Test
	public void weekQueriesRunFromMondayToSunday() {
		// The Sunday 23:00 before the week and the Monday 00:30 after it are the boundary cases
		// that must stay outside.
		workout(3, "cycling", new DateTime(2024, 5, 12, 23, 0), 5000, 0);   // Sunday before
		Workout monday = workout(3, "running", new DateTime(2024, 5, 13, 6, 0), 1000, 0);
		Workout sunday = workout(2, "running", new DateTime(2024, 5, 19, 20, 0), 1200, 21);
		workout(2, "rowing", new DateTime(2024, 5, 19, 21, 0), 700, 22);
		workout(2, "running", new DateTime(2024, 5, 20, 0, 30), 4000, 23);  // Monday after
		workout(1, "running", new DateTime(2024, 5, 14, 7, 0), 1500, 31);  // done, not a plan

		// With status arguments 2 and 3, three rows match: Monday's, and Sunday's 20:00 and 21:00
		// plans. They come back in time order, and the status-1 Tuesday workout is left out.
		List<Workout> plans = dc.loadWorkoutsForWeek(WEDNESDAY, 2, 3);
		assertEquals(3, plans.size());
		assertEquals(monday.getId(), plans.get(0).getId());
		assertEquals(sunday.getId(), plans.get(1).getId());
		assertEquals(1, dc.loadWorkoutsForDate("2024-05-13", 2, 3).size());
		// Sunday at 23:59 still falls in the same week, so both Sunday plans' api ids are listed.
		assertEquals(Arrays.asList(21L, 22L), dc.loadWorkoutApiIdsForWeek(new DateTime(2024, 5, 19, 23, 59), 2));
		assertEquals(Arrays.asList(31L), dc.loadWorkoutApiIdsForWeek(WEDNESDAY, 1));
		// Sunday's two plans make the week's longest day
		assertEquals(1900, dc.loadWorkoutsMaxDurationForWeek(WEDNESDAY));
		int count = 0;
		int duration = 0;
		// The totals show which rows count: 3 workouts of 1000 + 1200 + 700 = 2900. The 5000 and
		// 4000 workouts outside the week and the status-1 one are excluded.
		for (WeeklySummary summary : dc.loadWeeklySummary(WEDNESDAY.withDayOfWeek(1), 3, 2)) {
			count += summary.getCount();
			duration += summary.getDuration();
		}
		assertEquals(3, count);
		assertEquals(2900, duration);

		// last updates are kept per week
		assertTrue(dc.loadLastUpdate(4, WEDNESDAY).shouldUpdate(24));
		dc.addOrUpdateLastUpdateToDatabase(dc.loadLastUpdate(4, WEDNESDAY));
		// Once saved, the record for type 4 holds for any time in the same week, but a new week
		// gets its own record, which is due again.
		assertFalse(dc.loadLastUpdate(4, new DateTime(2024, 5, 19, 22, 0)).shouldUpdate(24));
		assertTrue(dc.loadLastUpdate(4, new DateTime(2024, 5, 20, 8, 0)).shouldUpdate(24));
	}

	@Test
	public void dailyMetricsAndNotesAreOnePerDay() {
		// The first constructor value is what getState later returns. The week delete at the end
		// removes only rows where it is 1.
		dc.addOrUpdateDailyMetric(new DailyMetric(1, "2024-05-12", "70", null, "8", "50", "70", "2", null, null, null,
				null, null, null, null));
		dc.addOrUpdateDailyMetric(new DailyMetric(1, "2024-05-13", "71", "180", "7", "52", "74", "3", "1", "2", "4",
				"1", "15", "120", "80"));
		dc.addOrUpdateDailyMetric(new DailyMetric(1, "2024-05-19", "72.5", null, null, "48", "68", null, null, null,
				null, null, null, null, null));
		// a second save of the same day without id replaces that day's metric
		dc.addOrUpdateDailyMetric(new DailyMetric(0, "2024-05-13", "70.5", "180", "7", "52", "74", "3", "1", "2", "4",
				"1", "15", "120", "80"));

		// The replacement brought weight 70.5 and state 0, while the values it repeated stay as
		// they were.
		DailyMetric monday = dc.loadDailyMetricsForDate("2024-05-13");
		assertEquals("70.5", monday.getWeight());
		assertEquals("74", monday.getHeartRateStanding());
		assertEquals("80", monday.getBloodPressureDiastolic());
		assertEquals(0, monday.getState());
		// The week query from Monday returns Monday and Sunday in date order, and leaves out the
		// Sunday before.
		List<DailyMetric> week = dc.loadDailyMetricsForWeek(WEDNESDAY.withDayOfWeek(1));
		assertEquals(2, week.size());
		assertEquals("2024-05-19", week.get(1).getDate());
		assertEquals("2024-05-19", dc.loadLastDailyMetric().getDate());
		// Six days back from Sunday reaches Monday, which is the first row returned.
		assertEquals("2024-05-13", dc.loadDailyMetricsForDays("2024-05-19", 6, 1).get(0).getDate());
		assertEquals("21", dc.loadHealthInfoOrthoAvg("2024-05-19", 30));

		dc.addOrUpdateDailyNote(new DailyNote(1, "2024-05-14", "legs tired", "rest tomorrow"));
		// A second note for the same day replaces the first, so only one note per day is ever
		// kept.
		dc.addOrUpdateDailyNote(new DailyNote(0, "2024-05-14", "legs better", "rest tomorrow"));
		assertEquals("legs better", dc.loadDailyNotesForDate("2024-05-14").getPrivateNote());
		assertEquals(1, dc.loadDailyNotesForWeek(WEDNESDAY, 0, 1).size());

		// a download replaces the week's synced metrics only
		dc.deleteDailyMetricsForWeek(WEDNESDAY, 1);
		assertNull(dc.loadDailyMetricsForDate("2024-05-19"));
		assertEquals("70.5", dc.loadDailyMetricsForDate("2024-05-13").getWeight());
		assertEquals("70", dc.loadDailyMetricsForDate("2024-05-12").getWeight());
	}

	@Test
	public void eventsAreLoadedOnEveryDayTheyLast() {
		// A camp from Sunday to Tuesday, then a one-day race with no end date, time or text on the
		// following Wednesday.
		Event event = new Event(0, "2024-05-19", "2024-05-21", "09:30", "Camp", "Hills", "Otepää");
		event.setCoachName("Mart");
		dc.addOrUpdateEventToDatabase(event);
		dc.addOrUpdateEventToDatabase(new Event(0, "2024-05-22", null, null, "Race", "", ""));

		Event loaded = dc.loadEvent(event.getId());
		assertEquals("Camp", loaded.getName());
		assertEquals("2024-05-21", loaded.getEndDate());
		assertEquals("09:30", loaded.getStartTime());
		assertEquals("Otepää", loaded.getLocation());
		assertEquals("Hills", loaded.getDescription());
		assertFalse(loaded.isEditAllowed());
		// Wednesday's week contains only the camp's Sunday. The next week contains the camp's
		// Monday and Tuesday and the race, but each event is counted once.
		assertEquals(1, dc.loadEventsForWeek(WEDNESDAY).size());
		assertEquals(2, dc.loadEventsForWeek(new DateTime(2024, 5, 20, 0, 0)).size());
		assertEquals(1, dc.loadEventsForDate("2024-05-20").size());
		assertEquals(1, dc.loadEventsForDate("2024-05-22").size());
		// An event with a null end date appears only on its start day.
		assertTrue(dc.loadEventsForDate("2024-05-23").isEmpty());
	}

	@Test
	public void stateFollowsEditAndSync() {
		// A newly saved problem starts in state 0.
		HealthProblem problem = new HealthProblem(0, "2024-05-14", null, "knee");
		dc.addOrUpdateHealthProblemToDatabase(problem);
		assertEquals(0, dc.loadHealthProblem(problem.getId()).getState());

		// upload answered with a server id
		problem.setApiId(55);
		problem.setState(1);
		dc.addOrUpdateHealthProblemToDatabase(problem);
		// the same problem downloaded again (no local id) updates the row
		HealthProblem downloaded = new HealthProblem(1, "2024-05-14", "2024-05-20", "knee, better");
		downloaded.setApiId(55);
		dc.addOrUpdateHealthProblemToDatabase(downloaded);
		// The download has no local id, but its api id 55 matches the uploaded row. The save
		// updates that row and gives the object the same local id.
		assertEquals(problem.getId(), downloaded.getId());
		assertEquals(1, dc.loadHealthProblemsForWeek(WEDNESDAY).size());
		assertEquals(Arrays.asList(55L), dc.loadHealthProblemApiIdsForWeek(WEDNESDAY, 1));
		assertEquals("2024-05-20", dc.loadHealthProblem(problem.getId()).getEndDate());

		// an edit marks it changed again
		HealthProblem edited = dc.loadHealthProblem(problem.getId());
		edited.setDescription("knee again");
		edited.setState(0);
		dc.addOrUpdateHealthProblemToDatabase(edited);
		assertEquals(0, dc.loadHealthProblem(problem.getId()).getState());
		// Back in state 0, the problem drops out of the state-1 api-id list until it is synced
		// again.
		assertTrue(dc.loadHealthProblemApiIdsForWeek(WEDNESDAY, 1).isEmpty());

		// a finished workout is changed (0) until its upload marks it synced (1)
		Workout w = workout(-1, "running", WEDNESDAY, 0, 0);
		assertEquals(1, dc.loadCountOfWorkouts(-1));
		Workout active = dc.loadActiveWorkout(false, false);
		active.setStatus(0);
		dc.addOrUpdateWorkout(active);
		assertNull(dc.loadActiveWorkout(false, false));
		active.setStatus(1);
		active.setApiId(900);
		dc.addOrUpdateWorkout(active);
		assertEquals(Arrays.asList(900L), dc.loadWorkoutApiIdsForWeek(WEDNESDAY, 1));
		// All three saves went to one row, created by the helper.
		assertEquals(w.getId(), active.getId());
	}

	@Test
	public void deletedObjectsAreKeptForUploadByType() {
		// Api id 11 with status 1 and api id 12 with status 2 should be recorded under different
		// types. The local workout without an api id should leave no record.
		Workout done = workout(1, "running", WEDNESDAY, 600, 11);
		Workout plan = workout(2, "running", WEDNESDAY, 600, 12);
		Workout local = workout(0, "running", WEDNESDAY, 600, 0);
		dc.addWaypointToDatabase(new Waypoint(1000, done.getId(), 120));
		Event event = new Event(1, "2024-05-15", null, null, "Meet", null, null);
		event.setApiId(13);
		dc.addOrUpdateEventToDatabase(event);
		Event serverGone = new Event(1, "2024-05-15", null, null, "Old", null, null);
		serverGone.setApiId(14);
		dc.addOrUpdateEventToDatabase(serverGone);

		dc.deleteWorkout(done);
		dc.deleteWorkout(plan);
		dc.deleteWorkout(local);
		dc.deleteEvent(event);
		// Deleting by api id removes the event but records nothing, since only 13 is listed for
		// events.
		dc.deleteEventByApiId(14);

		assertEquals(Arrays.asList(11L), dc.loadDeletedApiIds(DeletedObject.TYPE_WORKOUT));
		assertEquals(Arrays.asList(12L), dc.loadDeletedApiIds(DeletedObject.TYPE_PLAN));
		assertEquals(Arrays.asList(13L), dc.loadDeletedApiIds(DeletedObject.TYPE_EVENT));
		assertTrue(dc.loadWorkoutsForWeek(WEDNESDAY, 0, 1).isEmpty());
		assertTrue(dc.loadEventsForWeek(WEDNESDAY).isEmpty());
		// Deleting a workout also removes its waypoints.
		assertFalse(dc.loadWorkoutHasWaypoints(done.getId()));

		// marking a deletion uploaded keeps it, so the next download does not bring the object back
		DeletedObject competition = new DeletedObject(DeletedObject.TYPE_COMPETITION, 0, 15);
		dc.addOrUpdateDeletedObject(competition);
		competition.setState(1);
		dc.addOrUpdateDeletedObject(competition);
		assertEquals(Arrays.asList(15L), dc.loadDeletedApiIds(DeletedObject.TYPE_COMPETITION));
	}

	/** What log out empties besides the workouts and preferences that welcome.LogOutAndSyncTest checks. */
	@Test
	public void logOutEmptiesEveryTable() {
		dc.addOrUpdateDailyMetric(new DailyMetric(0, "2024-05-15", "70", null, null, null, null, null, null, null,
				null, null, null, null, null));
		dc.addOrUpdateDeletedObject(new DeletedObject(DeletedObject.TYPE_EVENT, 0, 5));
		dc.addOrUpdateLastUpdateToDatabase(dc.loadLastUpdate(11));

		// Clears the daily metrics, deleted objects and last-update records seeded just above, as
		// the assertions show.
		dc.deleteAllData(context, true);

		assertNull(dc.loadLastDailyMetric());
		assertTrue(dc.loadDeletedApiIds(DeletedObject.TYPE_EVENT).isEmpty());
		// With the record gone, an update is due again.
		assertTrue(dc.loadLastUpdate(11).shouldUpdate(336));
	}
}
