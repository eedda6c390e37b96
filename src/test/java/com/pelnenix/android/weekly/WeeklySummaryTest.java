/*
 * Drives WeeklySummaryActivity over workouts and metrics stored locally through DataController or
 * posted through API, then reads the views back into strings to compare. The pager's three pages
 * (done, planned, health) are found by the tag FragmentPagerAdapter gives each page. Each page
 * loads its data in AsyncTasks. A wrapping executor counts the unfinished tasks in sRunning, and
 * settle waits for that count to reach zero. So every screen action is followed by settle before
 * its views are read.
 */
package com.pelnenix.android.weekly;

import android.app.Application;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.google.gson.GsonBuilder;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.activities.WeeklySummaryActivity;
import com.pelnenix.android.compatlibrary.fragments.CalendarFragment;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.HeartRateZone;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.db.DataController;
import com.pelnenix.android.fragments.WeeklySummaryFragment;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.SyncUtils;
import com.pelnenix.android.utils.Utils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.mime.TypedByteArray;

import static com.pelnenix.android.Screens.text;
import static com.pelnenix.android.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weekly summary: done and planned pies per sport, heart-rate zones, health graphs, week by week. */
@RunWith(RobolectricTestRunner.class)
public class WeeklySummaryTest {

	/**
	 * Pager positions of the three pages, used by tag() to find each fragment.
	 */
	private static final int DONE = 0, PLANNED = 1, HEALTH = 2;
	/**
	 * Monday 9:00 of the current week. Data dated from here to Sunday lands in the week the screen
	 * opens on, and anything before it falls outside that week.
	 */
	private static final DateTime MONDAY = DateTime.now().withDayOfWeek(1).withTime(9, 0, 0, 0);

	/**
	 * Kept static so the anonymous executor and the static settle share the count of tasks taken
	 * but not yet finished.
	 */
	private static final AtomicInteger sRunning = new AtomicInteger();

	private final Application app = RuntimeEnvironment.getApplication();
	private final DataController data = ((App) app).getDataController();

	/** The loaders still run side by side on the app's thread pool; this counts the unfinished ones. */
	@Before
	public void countLoaders() {
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(final Runnable task) {
				// Counting up before the hand-off means settle can never see zero while a task is
				// queued but not yet started.
				sRunning.incrementAndGet();
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					public void run() {
						try {
							task.run();
						} finally {
							// Counting down in finally means a task that throws still releases
							// settle.
							sRunning.decrementAndGet();
						}
					}
				});
			}
		});
	}

	@Test
	public void weekOfTwoSportsShowsASlicePerSportWithTotalsZonesAndGraphs() throws Exception {
		Authentication login = TestSupport.logIn(app, "two-sports@weekly.example");
		// Downloads the zone bundles so that loadHeartRateBundleIds has an id for zone() to use.
		SyncUtils.downloadHeartRateZoneBundles(app, login.getUser(), login.getAgreement());
		int bundle = data.loadHeartRateBundleIds().get(0);
		saveDone(MONDAY, "Running", 1800, 5000, zone(bundle, 600, 1200));
		saveDone(MONDAY.plusDays(1), "Cycling", 3600, 20000, zone(bundle, 0, 1800));
		saveDone(MONDAY.plusDays(2), "Running", 1200, 3000, null);
		// Three days before Monday falls in the previous week, so these 7200 s and 50 km must be
		// missing from every total.
		saveDone(MONDAY.minusDays(3), "Cycling", 7200, 50000, null);
		// A daily metric posted for Monday makes the health page list its graph titles instead of
		// not-logged notes.
		API.post(app).metrics(Arrays.asList(new DailyMetric(0, MONDAY.toString("yyyy-MM-dd"), "70.5", null, "7.5", "52",
				null, "2", null, null, null, null, null, null, null)));

		PelnenixActivity main = Screens.mainScreen();
		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_weekly_stats, 0);
		WeeklySummaryActivity activity = Screens.next(WeeklySummaryActivity.class);
		settle();

		// Duration is 3600+1800+1200 = 6600 s, shown as 1:50h, with Running 1800+1200 = 3000.
		// Distance is 20000+5000+3000 m = 28 km. Each zone sums its x1 or x2 field across the
		// week's workouts: x1 is 600+0 = 600 and x2 is 1200+1800 = 3000.
		assertEquals("Done duration 1:50h Cycling=3600 Running=3000 | Done distance 28km Cycling=20000 Running=8000 "
				+ "| Heart Rate\nZones Recovery (0:10 h)=600 Aerobic (0:50 h)=3000 | 3 WORKOUTS", pies(activity, DONE));
		assertEquals("[CYCLING, 1 workout] [RUNNING, 2 workouts]", groups(activity, DONE));
		// Group 1 is Running, since groups are in alphabetical order. Its 3000 s is 0:50 h, and
		// the average over two workouts is 1500 s, or 0:25. The speed is 8000 m / 3000 s = 2.67
		// m/s, or 9.6 km/h.
		assertEquals("[Total duration, 0:50, h, Avg. duration, 0:25, h, Total distance, 8, km, Avg. speed, 9.6, km/h, Avg. effort, 0]",
				child(activity, DONE, 1));
		assertEquals("[Duration, Fatigue, Sleep hours, Morning heart rate, Weight (kg)]", texts(page(activity, HEALTH)).toString());
	}

	@Test
	public void emptyWeekShowsGreyRingsAndNoGraphs() throws Exception {
		TestSupport.logIn(app, "empty@weekly.example");
		// The Sunday before lies outside this week, so the week is empty although a workout
		// exists.
		saveDone(MONDAY.minusDays(1), "Running", 1800, 5000, null);
		WeeklySummaryActivity activity = Robolectric.buildActivity(WeeklySummaryActivity.class).setup().get();
		settle();

		// An empty row draws a single full slice of 100 as a grey ring: a null title for duration
		// and distance, and not_set for zones.
		assertEquals("Done duration 0:00h null=100 | Done distance 0km null=100 | Heart Rate\nZones not_set=100 | 0 WORKOUTS",
				pies(activity, DONE));
		assertEquals("Plan duration 0:00h null=100 | Plan distance 0km null=100 | 0 WORKOUTS", pies(activity, PLANNED));
		assertEquals("", groups(activity, DONE));
		// Both pages that download done workouts upload the waiting one first, once between them.
		assertEquals(1, API.get(app).done(MONDAY.minusDays(1).toString("yyyy-MM-dd")).size());
		// With no metrics posted, the health page shows a not-logged note for each group of
		// graphs.
		assertTrue(texts(page(activity, HEALTH)).containsAll(Arrays.asList("Duration and Fatigue not logged for the selected week",
				"Sleep hours and Morning heart rate not logged for the selected week", "Weight (kg) not logged for the selected week")));
	}

	@Test
	public void plannedPageShowsLocalAndServerPlansAndTheDonePageOnlyDoneWorkouts() throws Exception {
		Authentication login = TestSupport.logIn(app, "plans@weekly.example");
		// Three sources meet here: a local done workout, a local plan pushed by syncWorkouts, and
		// a plan that exists only on the server.
		saveDone(MONDAY, "Cycling", 3600, 20000, null);
		data.addOrUpdateWorkout(new Workout(3, MONDAY.plusDays(2), "Swimming", 2700, null, 1500, null, false));
		SyncService.syncWorkouts(app, login.getUser(), login.getAgreement());
		API.post(app).plans(Arrays.asList(new Workout(3, MONDAY.plusDays(3), "Running", 3600, null, 10000, null, false)));
		WeeklySummaryActivity activity = Robolectric.buildActivity(WeeklySummaryActivity.class).setup().get();
		settle();

		// 3600+2700 = 6300 s is 1:45h, and 10000+1500 m is 11.5 km. The done Cycling workout is
		// not counted among the plans.
		assertEquals("Plan duration 1:45h Running=3600 Swimming=2700 | Plan distance 11.5km Running=10000 Swimming=1500 | 2 WORKOUTS",
				pies(activity, PLANNED));
		assertEquals("[RUNNING, 1 workout] [SWIMMING, 1 workout]", groups(activity, PLANNED));
		// The two sports get different icons.
		assertNotEquals(icon(activity, PLANNED, 0), icon(activity, PLANNED, 1));
		// Planned groups have no effort line.
		assertFalse(child(activity, PLANNED, 0).contains("Avg. effort"));
		assertEquals("[CYCLING, 1 workout]", groups(activity, DONE));
		// The server's plan list for Monday holds both plans, so the local plan reached it through
		// the sync.
		assertEquals(2, API.get(app).plan(MONDAY.toString("yyyy-MM-dd")).size());
	}

	@Test
	public void anOlderWeekIsDownloadedOnceADayAndAgainOnPullToRefresh() throws Exception {
		TestSupport.logIn(app, "last-week@weekly.example");
		DateTime lastWeek = MONDAY.minusWeeks(1);
		postDone(lastWeek, "Rowing", 1800);
		WeeklySummaryActivity activity = Robolectric.buildActivity(WeeklySummaryActivity.class).setup().get();
		settle();
		// Opening the calendar and pressing select without picking a day must leave the shown week
		// unchanged.
		shadowOf(activity).clickMenuItem(R.id.menu_calendar);
		settle();
		CalendarFragment calendar = (CalendarFragment) activity.getSupportFragmentManager().findFragmentByTag("CalendarFragment");
		String thisWeek = text(activity, R.id.weeklySummaryDateRange);
		calendar.getView().findViewById(R.id.calendarFragmentSelectButton).performClick();
		assertEquals(thisWeek, text(activity, R.id.weeklySummaryDateRange));

		// Picking a Wednesday shows the week that contains it.
		pick(activity, lastWeek.plusDays(2));
		assertEquals("[ROWING, 1 workout]", groups(activity, DONE));

		// The second workout appears only on the server, after the week was already loaded today.
		postDone(lastWeek.plusDays(1), "Rowing", 1800);
		pick(activity, MONDAY);
		pick(activity, lastWeek);
		// Leaving the week and coming back still shows one workout, so the week was not downloaded
		// again.
		assertEquals("[ROWING, 1 workout]", groups(activity, DONE));

		WeeklySummaryFragment done = (WeeklySummaryFragment) activity.getSupportFragmentManager().findFragmentByTag(tag(DONE));
		// Pull-to-refresh downloads the week anyway and picks up the second workout.
		done.onRefresh();
		settle();
		assertEquals("[ROWING, 2 workouts]", groups(activity, DONE));

		Screens.cutNetwork();
		((SwipeRefreshLayout) page(activity, DONE).findViewById(R.id.ptr_layout)).setRefreshing(true);
		done.onRefresh();
		assertFalse(((SwipeRefreshLayout) page(activity, DONE).findViewById(R.id.ptr_layout)).isRefreshing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The day the user picks in the calendar dialog. */
	private static void pick(WeeklySummaryActivity activity, DateTime day) throws Exception {
		// Passes Joda's month number as it is, 1 to 12.
		activity.onCalendarDateSet(day.getYear(), day.getMonthOfYear(), day.getDayOfMonth());
		settle();
	}

	@Test
	public void lastSevenDaysShowTheDaysOfTheirLabel() throws Exception {
		TestSupport.logIn(app, "seven-days@weekly.example");
		DateTime now = DateTime.now();
		// Seven days ago lies just outside the seven-day range, while yesterday lies inside it, as
		// the single Running group shows.
		saveDone(now.minusDays(7), "Rowing", 1800, 0, null);
		saveDone(now.minusDays(1), "Running", 1800, 0, null);
		data.addOrUpdateDailyMetric(new DailyMetric(0, now.minusDays(1).toString("yyyy-MM-dd"), "70", null, null, null, null,
				null, null, null, null, null, null, null, null));
		WeeklySummaryActivity activity = Robolectric.buildActivity(WeeklySummaryActivity.class).setup().get();
		settle();
		shadowOf(activity).clickMenuItem(R.id.menu_last_week);
		settle();

		String label = text(activity, R.id.weeklySummaryDateRange);
		// The range label ends on today's date, in the same English format with its day suffix.
		assertTrue(label, label.endsWith(Utils.getEngDateString("dX MMMM yyyy", now, true, true)));
		assertEquals("[RUNNING, 1 workout]", groups(activity, DONE));
		// Yesterday's daily metric keeps the weight note off the health page.
		assertFalse(texts(page(activity, HEALTH)).contains("Weight (kg) not logged for the selected week"));
	}

	private void saveDone(DateTime date, String activity, int seconds, int meters, HeartRateZone zone) {
		// Saved with status 0, the status this class uses for done workouts; the plans here use 3.
		Workout workout = new Workout(0, date, activity, seconds, null, meters, null, false);
		workout.setHeartRateZone(zone);
		data.addOrUpdateWorkout(workout);
	}

	/** A done workout that reached the server from another device. */
	private void postDone(DateTime date, String activity, int seconds) throws Exception {
		// Only @Expose fields are written, which gives the JSON body that the workout post sends.
		String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
				.toJson(new Workout(1, date, activity, seconds, null, 0, null, false));
		API.post(app).workout(new TypedByteArray("application/json", json.getBytes("UTF-8")));
	}

	/**
	 * x1 and x2 are the zone's seconds. In the two-sports week they add up under Recovery and
	 * Aerobic respectively.
	 */
	private static HeartRateZone zone(int bundle, int x1, int x2) {
		HeartRateZone zone = new HeartRateZone(bundle);
		zone.setX1(x1);
		zone.setX2(x2);
		return zone;
	}

	/** Waits until the pages' loaders have finished and their results are shown. */
	private static void settle() throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// True only once every task the executor took has returned.
				return sRunning.get() == 0;
			}
		});
	}

	private static String tag(int position) {
		// FragmentPagerAdapter tags its pages as "android:switcher:" plus the pager id plus the
		// position.
		return "android:switcher:" + R.id.weeklySummaryViewPager + ":" + position;
	}

	private static View page(WeeklySummaryActivity activity, int position) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag(position)).getView();
	}

	/** Each pie row as "label value+units title=value ... |", then the workout total. */
	private static String pies(WeeklySummaryActivity activity, int position) {
		View page = page(activity, position);
		ViewGroup rows = (ViewGroup) page.findViewById(R.id.weeklySummaryPieGraphContainer);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			s.append(text(row, R.id.weeklySummaryPieGraphRowPieLabel)).append(' ');
			// Rows with a hidden value layout add only their label and slices. The heart-rate row
			// is one example.
			if (row.findViewById(R.id.weeklySummaryPieGraphRowPieValueLayout).getVisibility() == View.VISIBLE) {
				s.append(text(row, R.id.weeklySummaryPieGraphRowPieValue)).append(text(row, R.id.weeklySummaryPieGraphRowPieUnits)).append(' ');
			}
			for (PieSlice slice : ((PieGraph) row.findViewById(R.id.weeklySummaryPieGraphRowPie)).getSlices()) {
				// Slice values are cast to int, giving seconds or metres as whole numbers, for
				// example Cycling=3600.
				s.append(slice.getTitle()).append('=').append((int) slice.getValue()).append(' ');
			}
			s.append("| ");
		}
		// The page total and its label are appended, for example "3 WORKOUTS".
		return s + text(page, R.id.weeklySummaryTotalWorkouts) + " " + text(page, R.id.weeklySummaryTotalWorkoutsLabel);
	}

	private static String groups(WeeklySummaryActivity activity, int position) {
		ExpandableListView list = (ExpandableListView) page(activity, position).findViewById(R.id.weeklySummaryList);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			// Each group row's texts are shown as a list, for example "[CYCLING, 1 workout]",
			// separated by a single space.
			s.append(i == 0 ? "" : " ").append(texts(list.getExpandableListAdapter().getGroupView(i, false, null, list)));
		}
		return s.toString();
	}

	private static int icon(WeeklySummaryActivity activity, int position, int group) {
		ExpandableListView list = (ExpandableListView) page(activity, position).findViewById(R.id.weeklySummaryList);
		View row = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		// The resource the icon drawable was made from, so rows can be compared by icon.
		return shadowOf(((ImageView) row.findViewById(R.id.weeklySummaryGroupRowIcon)).getDrawable()).getCreatedFromResId();
	}

	private static String child(WeeklySummaryActivity activity, int position, int group) {
		ExpandableListView list = (ExpandableListView) page(activity, position).findViewById(R.id.weeklySummaryList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The first child row of the group, drawn as expanded.
		return texts(adapter.getChildView(group, 0, true, null, list)).toString();
	}
}
