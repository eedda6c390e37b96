/*
 * Robolectric tests for the diary page of the main screen and for the day screen that
 * DiaryWeekActivity pages through. Data is written locally through the app's data controller and,
 * in the first test, uploaded by the sync service. Each test logs in under an address made unique
 * by System.nanoTime, so it gets an account of its own. The row helper turns a drawn diary row
 * into a short string, waitForDiary polls until loading is done, and dayPage opens one day and
 * waits for it. The tests then compare those strings and the intents that Screens.started returns
 * after a click.
 */
package com.pelnenix.android.main;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.*;
import com.pelnenix.android.adapters.DiaryAdapter;
import com.pelnenix.android.compatlibrary.fragments.CalendarFragment;
import com.pelnenix.android.data.*;
import com.pelnenix.android.fragments.DiaryFragment;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.Utils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.Callable;

import static com.pelnenix.android.Screens.started;
import static com.pelnenix.android.Screens.text;
import static com.pelnenix.android.main.MainScreenTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weekly diary and the day view, from the start with a stored login against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

	/**
	 * Ids of the six icon views in a diary row, in the order row() appends their names. The
	 * expected strings in the tests follow this order, for example "daily_metrics daily_note" and
	 * "event competition".
	 */
	private static final int[] ICONS = {R.id.diaryRowDailyMetrics, R.id.diaryRowDailyNote, R.id.diaryRowHealthProblem,
			R.id.diaryRowEvent, R.id.diaryRowCompetition, R.id.diaryRowTestResult};

	private App app;
	/**
	 * Start of this week's Monday, taken once per test instance. day(n) and the workout start
	 * times are offsets from it, so every date the tests check falls in the week they run in.
	 */
	private final DateTime monday = DateTime.now().withDayOfWeek(1).withTimeAtStartOfDay();

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		TestSupport.logIn(app, "diary" + System.nanoTime() + "@test.local");
	}

	/**
	 * For example, day(4) is this week's Friday as "yyyy-MM-dd". Callers take substring(8) of it
	 * to get the two-digit day of the month.
	 */
	private String day(int plusDays) {
		return monday.plusDays(plusDays).toString("yyyy-MM-dd");
	}

	/** A day row as drawn: "MON 14 0:30/1:00 daily_metrics daily_note" (done/plan durations, then the icons that are set). */
	private static String row(ListView list, int position) {
		// The list carries a header, so its adapter is a HeaderViewListAdapter. Asking the wrapped
		// adapter makes position 0 mean Monday, not the header. A null convertView builds a fresh
		// row view on each call.
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(position, null, list);
		StringBuilder s = new StringBuilder(text(row, R.id.diaryRowDayOfWeek) + " " + text(row, R.id.diaryRowDayOfMonth) + " "
				+ text(row, R.id.diaryRowDoneDuration) + "/" + text(row, R.id.diaryRowPlanDuration));
		for (int i = 0; i < ICONS.length; i++) {
			// The icon's state is read from the drawable resource the ImageView was given, not
			// from any flag.
			int icon = shadowOf(((ImageView) row.findViewById(ICONS[i])).getDrawable()).getCreatedFromResId();
			String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon);
			// Only resource names ending in "_set" are added. substring(3, length - 4) drops the
			// first three characters and the four-character "_set" suffix, leaving names such as
			// "daily_note" that the expected strings use.
			s.append(name.endsWith("_set") ? " " + name.substring(3, name.length() - 4) : "");
		}
		return s.toString();
	}

	/** Waits until the loaders are done and the row of the day of the week (1 = Monday) reads as expected. */
	private static ListView waitForDiary(final PelnenixActivity activity, final int dayOfWeek, final String expected) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.diaryFragmentList);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The refresh check keeps the wait going until the pull-to-refresh load is over,
				// not just until the row first matches. The index is dayOfWeek - 1 because Joda
				// counts Monday as 1 while the list counts it as row 0.
				return list.getAdapter() != null && !((SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout)).isRefreshing()
						&& row(list, dayOfWeek - 1).equals(expected);
			}
		});
		return list;
	}

	@Test
	public void weekFromTheServerShowsEveryKindOnItsDayInDateOrder() throws Exception {
		// The test later expects Monday to read "0:30/1:00". So this 1800 s workout counts as
		// done, and the 3600 s one on the next line counts as planned.
		app.getDataController().addOrUpdateWorkout(new Workout(0, monday.withHourOfDay(8), "Running", 1800, null, 0, null, false));
		app.getDataController().addOrUpdateWorkout(new Workout(3, monday.withHourOfDay(18), "Cycling", 3600, null, 0, null, false));
		app.getDataController().addOrUpdateDailyMetric(new DailyMetric(0, day(1), "70", null, null, null, null, null, null, null, null, null, null, null, null));
		app.getDataController().addOrUpdateDailyNote(new DailyNote(0, day(1), "Easy day", null));
		// The event runs from Wednesday to Thursday, so both of those rows show the event icon.
		app.getDataController().addOrUpdateEventToDatabase(new Event(0, day(2), day(3), "10:00", "Camp", null, null));
		app.getDataController().addOrUpdateCompetitionToDatabase(new Competition(0, day(3), day(3), "12:00", "Race", null, null, "Running", 1));
		// With no end date, the problem is expected to mark Friday and every day after it to
		// Sunday.
		app.getDataController().addOrUpdateHealthProblemToDatabase(new HealthProblem(0, day(4), null, "Knee"));
		// All of it goes up with the full sync, then the phone forgets it: the diary downloads the week.
		Robolectric.buildIntentService(SyncService.class, new Intent(app, SyncService.class).setAction("com.pelnenix.android.sync_all")).handleIntent();
		app.getDataController().deleteAllData(app, false);

		PelnenixActivity activity = Screens.mainScreen();
		// Friday's row is waited on because its icon comes from the downloaded data, which proves
		// the week has arrived from the server.
		ListView list = waitForDiary(activity, 5, "FRI " + day(4).substring(8) + " 0:00/0:00 health_problem");
		String[] expected = {"0:30/1:00", "0:00/0:00 daily_metrics daily_note", "0:00/0:00 event", "0:00/0:00 event competition",
				"0:00/0:00 health_problem", "0:00/0:00 health_problem", "0:00/0:00 health_problem"};
		for (int i = 0; i < 7; i++) {
			// getEngDateString("EEE") in upper case gives labels such as "MON", followed by the
			// two-digit day and the expected durations and icons.
			assertEquals(Utils.getEngDateString("EEE", monday.plusDays(i)).toUpperCase() + " " + day(i).substring(8) + " " + expected[i], row(list, i));
		}
		// The first plan and done duration views found in the list read 1:00 and 0:30, the totals
		// from Monday's plan and workout.
		assertEquals("1:00 0:30", text(list, R.id.diaryRowPlanDuration) + " " + text(list, R.id.diaryRowDoneDuration));

		// Position 2 is Wednesday, so both the selector and the event icon are expected to pass
		// day(2).
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(2, null, list);
		row.findViewById(R.id.diaryRowSelector).performClick();
		assertEquals(day(2), started(DiaryWeekActivity.class).getStringExtra("date"));
		row.findViewById(R.id.diaryRowEvent).performClick();
		Intent events = started(EventsActivity.class);
		assertEquals(day(2) + " open_from_diary", events.getStringExtra("date") + " " + events.getStringExtra("openFrom"));
		// The total row opens the weekly summary for the week's Monday, day(0).
		activity.findViewById(R.id.diaryTotalRowSelector).performClick();
		assertEquals(day(0), started(WeeklySummaryActivity.class).getStringExtra("date"));
	}

	@Test
	public void emptyWeekPullToRefreshAndNoNetwork() throws Exception {
		// This is Joda's day of week (1 = Monday), the same scale waitForDiary takes.
		int today = DateTime.now().getDayOfWeek();
		String todayRow = Utils.getEngDateString("EEE", DateTime.now()).toUpperCase() + " " + DateTime.now().toString("dd") + " 0:00/0:00";
		PelnenixActivity activity = Screens.mainScreen();
		waitForDiary(activity, today, todayRow);
		activity.findViewById(R.id.diaryRowDatePickerNextButton).performClick();
		// After "next", Monday's row is the Monday a week on, day(7), still with no data.
		waitForDiary(activity, 1, "MON " + day(7).substring(8) + " 0:00/0:00");
		// With no plans in the shown week, the plan bar is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.diaryRowPlanBar).getVisibility());
		// Back through the calendar's "today".
		activity.findViewById(R.id.diaryRowDatePickerButton).performClick();
		// Runs the pending fragment transaction so the calendar fragment can be found by its tag
		// below.
		ShadowLooper.idleMainLooper();
		// Pager page 1 is the diary fragment, as MainScreenTest also checks.
		DiaryFragment diary = (DiaryFragment) page(activity, 1);
		diary.getChildFragmentManager().findFragmentByTag(CalendarFragment.class.getSimpleName()).getView()
				.findViewById(R.id.calendarFragmentTodayButton).performClick();
		waitForDiary(activity, today, todayRow);

		// A problem entered elsewhere reaches the server; the week was just loaded, so only a pull brings it.
		API.post(app).healthproblems(Collections.singletonList(new HealthProblem(0, DateTime.now().toString("yyyy-MM-dd"), null, "Cold")));
		// Calling onRefresh directly stands for the pull gesture.
		diary.onRefresh();
		waitForDiary(activity, today, todayRow + " health_problem");

		Screens.cutNetwork();
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout);
		// The spinner is switched on first, so the assertion that follows shows onRefresh switched
		// it off when there was no network, and showed a dialog instead.
		refresh.setRefreshing(true);
		diary.onRefresh();
		assertFalse(refresh.isRefreshing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * position is the day's index in the week pager (0 = Monday). planned is the plan duration in
	 * seconds that the day's summary row must report before the page counts as loaded. Both that
	 * and the workout list's adapter are polled, because the two load separately.
	 */
	private Fragment dayPage(String date, int position, final int planned) throws Exception {
		DiaryWeekActivity week = Robolectric.buildActivity(DiaryWeekActivity.class, new Intent(app, DiaryWeekActivity.class).putExtra("date", date)).setup().get();
		final Fragment day = week.getSupportFragmentManager().findFragmentByTag(Utils.getFragmentTagFromViewPager(R.id.diaryWeekViewPager, position));
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((DiaryAdapter) ((ListView) day.getView().findViewById(R.id.diaryFragmentList)).getAdapter()).getItem(0).getPlanDuration() == planned
						&& ((ExpandableListView) day.getView().findViewById(R.id.diaryDayWorkoutList)).getExpandableListAdapter() != null;
			}
		});
		return day;
	}

	@Test
	public void dayViewListsPlansAndWorkoutsAndAddsData() throws Exception {
		Workout plan = new Workout(3, monday.withHourOfDay(18), "Cycling", 3600, null, 0, null, false);
		app.getDataController().addOrUpdateWorkout(plan);
		Workout done = new Workout(0, monday.withHourOfDay(8), "Running", 1800, null, 0, null, false);
		app.getDataController().addOrUpdateWorkout(done);

		Fragment day = dayPage(day(0), 0, 3600);
		DiaryWeekActivity week = (DiaryWeekActivity) day.getActivity();
		ExpandableListView workouts = (ExpandableListView) day.getView().findViewById(R.id.diaryDayWorkoutList);
		ExpandableListAdapter groups = workouts.getExpandableListAdapter();
		// Each group holds its one workout plus an "add" child, which is why both counts are 2.
		assertEquals("PLANNED WORKOUTS 2 DONE WORKOUTS 2", groups.getGroup(0) + " " + groups.getChildrenCount(0) + " " + groups.getGroup(1) + " " + groups.getChildrenCount(1));
		// Flat positions: plans 0, Cycling 1, add 2, done 3, Running 4, add 5.
		workouts.performItemClick(null, 1, 0);
		assertEquals(plan.getId(), started(PlanSummaryActivity.class).getLongExtra("workoutId", 0));
		workouts.performItemClick(null, 4, 0);
		assertEquals(done.getId(), started(WorkoutSummaryActivity.class).getLongExtra("workoutId", 0));
		// Flat position 5 is the add row under done workouts, which opens manual entry for this
		// day.
		workouts.performItemClick(null, 5, 0);
		assertEquals(day(0), started(ManualEntryActivity.class).getStringExtra("date"));
		// In the day's row each bar cell opens its own workout.
		ListView summary = (ListView) day.getView().findViewById(R.id.diaryFragmentList);
		// The summary list here has no header, so its own adapter is used. Child 0 of the plan
		// layout is the only plan's bar cell.
		View row = summary.getAdapter().getView(0, null, summary);
		((ViewGroup) row.findViewById(R.id.diaryRowPlanLayout)).getChildAt(0).performClick();
		assertEquals(plan.getId(), started(PlanSummaryActivity.class).getLongExtra("workoutId", 0));

		// The options menu is built by hand, so the fragment's own menu code is tested without
		// going through the toolbar.
		Menu menu = new MenuBuilder(week);
		day.onCreateOptionsMenu(menu, week.getMenuInflater());
		assertTrue(menu.findItem(R.id.menu_tracking) != null);
		day.onOptionsItemSelected(menu.findItem(R.id.menu_plan_workout));
		assertEquals(day(0), started(PlanEditActivity.class).getStringExtra("date"));

		// A day to come offers no manual entry and no done workouts.
		Fragment later = dayPage(DateTime.now().plusDays(7).toString("yyyy-MM-dd"), DateTime.now().getDayOfWeek() - 1, 0);
		// The pager position is today's weekday index, so the page is exactly one week ahead. A
		// day in the future has only the planned group.
		assertEquals(1, ((ExpandableListView) later.getView().findViewById(R.id.diaryDayWorkoutList)).getExpandableListAdapter().getGroupCount());
		menu = new MenuBuilder(later.getActivity());
		later.onCreateOptionsMenu(menu, later.getActivity().getMenuInflater());
		assertTrue(menu.findItem(R.id.menu_tracking) == null && menu.findItem(R.id.menu_plan_workout) != null);
	}
}
