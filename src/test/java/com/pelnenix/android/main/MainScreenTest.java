/*
 * Robolectric tests for PelnenixActivity. They cover the drawer header and pager, the screen each
 * drawer and toolbar item opens, the sport chooser used for tracking, the dashboard cards, and the
 * leaderboard. Data is stored either locally through the data controller or on the server through
 * SyncUtils uploads under a logged-in account. Screens are started with Screens.mainScreen, and
 * content that loads later is polled with TestSupport.waitFor. The static page helper is also used
 * by DiaryTest to reach the pager's fragments.
 */
package com.pelnenix.android.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.*;
import com.pelnenix.android.data.*;
import com.pelnenix.android.fragments.ChooseActivityFragment;
import com.pelnenix.android.fragments.DiaryFragment;
import com.pelnenix.android.fragments.MainFragment;
import com.pelnenix.android.preferences.PreferencesActivity;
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
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.pelnenix.android.Screens.started;
import static com.pelnenix.android.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main shell, the dashboard, the leaderboard and the sport chooser, from the start with a stored login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private App app;
	/**
	 * The account logged in by setUp. Its user and agreement go with SyncUtils uploads so the data
	 * is stored under this account.
	 */
	private Authentication auth;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		auth = TestSupport.logIn(app, "main" + System.nanoTime() + "@test.local");
	}

	/**
	 * Looks a fragment up by the tag that Utils.getFragmentTagFromViewPager builds from the pager
	 * id and position. It finds only pages the pager has already created.
	 */
	static Fragment page(PelnenixActivity activity, int position) {
		return activity.getSupportFragmentManager().findFragmentByTag(Utils.getFragmentTagFromViewPager(R.id.pelnenixViewPager, position));
	}

	@Test
	public void startsIntoTheMainScreenWithDrawerHeaderAndPager() throws Exception {
		MemberFullProfile profile = new MemberFullProfile(auth.getUser(), 1, "Anna", "Runner", null, null, null,
				"anna@test.local", null, null, new ArrayList<Contact>());
		// An 85×85 bitmap is sent as the profile picture. The wait below for a
		// RoundedBitmapDrawable shows the picture was fetched and drawn in the drawer.
		profile.setPicture64(Utils.bitmapToBase64(Bitmap.createBitmap(85, 85, Bitmap.Config.ARGB_8888)));
		SyncUtils.uploadMemberProfile(app, profile, auth.getUser(), auth.getAgreement());

		final PelnenixActivity activity = Screens.mainScreen();
		// The header has no id of its own in this test, so it is reached as the parent of the
		// profile icon.
		View header = (View) activity.findViewById(R.id.drawerProfileIcon).getParent();
		assertEquals("Anna anna@test.local", text(header, R.id.drawerProfileName) + " " + text(header, R.id.drawerProfileEmail));
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) activity.findViewById(R.id.drawerProfileIcon)).getDrawable() instanceof RoundedBitmapDrawable;
			}
		});
		header.performClick();
		assertTrue(started(MemberProfileActivity.class).getBooleanExtra("startFromDrawer", false));
		assertTrue(page(activity, 0) instanceof MainFragment && page(activity, 1) instanceof DiaryFragment);
	}

	@Test
	public void everyDrawerAndMenuItemOpensItsScreen() throws Exception {
		PelnenixActivity activity = Screens.mainScreen();
		Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
		Menu toolbar = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// Each row holds the menu, the item id and the activity it should start. The loop checks
		// that every one of them is started with openFrom "open_from_menu".
		Object[][] targets = {{drawer, R.id.drawer_leaderboard, LeaderboardActivity.class},
				{drawer, R.id.drawer_weekly_stats, WeeklySummaryActivity.class},
				{drawer, R.id.drawer_test_results, TestResultsActivity.class},
				{drawer, R.id.drawer_exercises, ExerciseActivity.class},
				{drawer, R.id.drawer_settings, PreferencesActivity.class},
				{toolbar, R.id.mainMenuManualEntry, ManualEntryActivity.class},
				{toolbar, R.id.mainMenuPlan, PlanEditActivity.class},
				{toolbar, R.id.mainMenuDailyMetrics, DailyMetricsActivity.class},
				{toolbar, R.id.mainMenuDailyNote, DailyNoteActivity.class},
				{toolbar, R.id.mainMenuHealthProblem, HealthProblemsActivity.class},
				{toolbar, R.id.mainMenuEvent, EventsActivity.class},
				{toolbar, R.id.mainMenuCompetition, CompetitionsActivity.class},
				{toolbar, R.id.mainMenuTest, TestResultSummaryActivity.class}};
		for (Object[] target : targets) {
			((Menu) target[0]).performIdentifierAction((Integer) target[1], 0);
			assertEquals("open_from_menu", started((Class<?>) target[2]).getStringExtra("openFrom"));
		}
		// The diary item starts no activity: it moves the pager to page 1.
		drawer.performIdentifierAction(R.id.drawer_diary, 0);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pelnenixViewPager)).getCurrentItem());
	}

	@Test
	public void trackingAsksForTheSportOnceThenStartsWithIt() throws Exception {
		PelnenixActivity activity = Screens.mainScreen();
		Menu toolbar = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		toolbar.performIdentifierAction(R.id.mainMenuTracking, 0);
		// Runs the pending transaction so the chooser dialog can be found by its class-name tag.
		ShadowLooper.idleMainLooper();
		ChooseActivityFragment chooser = (ChooseActivityFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(ChooseActivityFragment.class.getSimpleName());
		// No workouts yet: the whole list, searchable.
		((EditText) chooser.getView().findViewById(R.id.chooseActivitySearch)).setText("nor");
		// The sticky-header view wraps a plain ListView, whose adapter holds the filtered rows.
		final ListView list = ((StickyListHeadersListView) chooser.getView().findViewById(R.id.chooseActivityStickyList)).getWrappedList();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The filtered list reaches the adapter later, so its count is polled until only
				// one match is left.
				return list.getAdapter().getCount() == 1;
			}
		});
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		// taken off the list of started screens, so that the check below sees only the next start
		assertEquals("Nordic walking", started(WorkoutActivity.class).getStringExtra("activity"));
		ShadowLooper.idleMainLooper();
		// After the main looper runs, the chooser has been dismissed and is no longer attached.
		assertFalse(chooser.isAdded());
		// The remembered sport starts tracking at once.
		toolbar.performIdentifierAction(R.id.mainMenuTracking, 0);
		assertEquals("Nordic walking", started(WorkoutActivity.class).getStringExtra("activity"));

		// With workouts stored, the chooser first offers the popular sports.
		app.getDataController().addOrUpdateWorkout(new Workout(1, DateTime.now(), "Cycling", 600, null, 0, null, false));
		// A new chooser is shown directly. With a stored workout, it first shows the short list of
		// popular sports, with Cycling on top.
		ChooseActivityFragment popular = new ChooseActivityFragment();
		popular.show(activity.getSupportFragmentManager(), "popular");
		ShadowLooper.idleMainLooper();
		ListView simple = (ListView) popular.getView().findViewById(R.id.chooseActivitySimpleList);
		assertEquals("Cycling", simple.getAdapter().getItem(0));
		// "Show all" swaps the short list for the full layout. Both visibilities are checked.
		popular.getView().findViewById(R.id.chooseActivityShowAllButton).performClick();
		assertTrue(popular.getView().findViewById(R.id.chooseActivityAllLayout).isShown() && !simple.isShown());
	}

	/** Starts and waits for the week's TOTAL row (the dashboard's last task), then for the active-workout check. */
	private PelnenixActivity startDashboard(final String total) throws Exception {
		final PelnenixActivity activity = Screens.mainScreen();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(activity.findViewById(R.id.mainWeeklySummaryContainer), R.id.mainWeeklySummaryDuration).equals(total);
			}
		});
		// Lets main-looper tasks due within one second run, so the active-workout card has been
		// updated before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	@Test
	public void emptyDashboardOffersToPlanAndToEnterMetrics() throws Exception {
		// The week's total reads "done / planned", both zero here, as the later "0:30 / 1:00" case
		// shows.
		PelnenixActivity activity = startDashboard("0:00 / 0:00");
		assertFalse(activity.findViewById(R.id.mainNextWorkoutLayout).isShown());
		assertFalse(activity.findViewById(R.id.mainActiveWorkoutLayout).isShown());
		// With no plan, the empty-info text is what opens the plan editor.
		activity.findViewById(R.id.mainNextWorkoutEmptyInfo).performClick();
		assertEquals("open_from_main", started(PlanEditActivity.class).getStringExtra("openFrom"));
		activity.findViewById(R.id.mainDailyMetricsNoData).performClick();
		assertEquals("open_from_main", started(DailyMetricsActivity.class).getStringExtra("openFrom"));
	}

	@Test
	public void dashboardShowsNextPlanWeekTotalsLastMetricsAndTheActiveWorkout() throws Exception {
		// A one-hour plan at 23:00 today, with route "Lake". The dashboard is expected to show it
		// as the next workout.
		app.getDataController().addOrUpdateWorkout(new Workout(3, DateTime.now().withTime(23, 0, 0, 0), "Running", 3600, "Lake", 0, null, false));
		app.getDataController().addOrUpdateWorkout(new Workout(0, DateTime.now().withTimeAtStartOfDay(), "Running", 1800, null, 0, null, false));
		app.getDataController().addOrUpdateWorkout(new Workout(-1, "Cycling"));
		// The test expects the weight "72.34" to be shown as 72.3 and "48" as the resting heart
		// rate.
		app.getDataController().addOrUpdateDailyMetric(new DailyMetric(0, DateTime.now().toString("yyyy-MM-dd"), "72.34",
				null, "8", "48", null, "1", null, null, null, null, null, null, null));

		// The diary page uploads the local workout and plan and reads the week back; the dashboard follows.
		PelnenixActivity activity = startDashboard("0:30 / 1:00");
		View screen = activity.findViewById(R.id.pelnenixViewPager);
		ViewGroup week = (ViewGroup) activity.findViewById(R.id.mainWeeklySummaryContainer);
		// The summary holds two children: the total at index 0, and one row per sport, here only
		// Running, at index 1.
		assertEquals("2 RUNNING 0:30 / 1:00", week.getChildCount() + " " + text(week.getChildAt(1), R.id.mainWeeklySummaryActivity)
				+ " " + text(week.getChildAt(1), R.id.mainWeeklySummaryDuration));
		assertEquals("RUNNING 1:00 h 23:00 Lake", text(screen, R.id.mainNextWorkoutActivity) + " " + text(screen, R.id.mainNextWorkoutDuration)
				+ " " + text(screen, R.id.mainNextWorkoutTime) + " " + text(screen, R.id.mainNextWorkoutRoute));
		activity.findViewById(R.id.mainNextWorkoutLayout).performClick();
		// Clicking the card opens the plan summary for the same workout that loadNextWorkout
		// returns.
		assertEquals(app.getDataController().loadNextWorkout().getId(), started(PlanSummaryActivity.class).getLongExtra("workoutId", 0));

		assertFalse(activity.findViewById(R.id.mainDailyMetricsNoData).isShown());
		assertEquals("72.3 48", text(screen, R.id.mainDailyMetricsWeight) + " " + text(screen, R.id.mainDailyMetricsRestingHr));
		assertEquals(50, ((ProgressBar) activity.findViewById(R.id.mainDailyMetricsRowProgress)).getProgress());

		activity.findViewById(R.id.mainActiveWorkoutReturn).performClick();
		// Returning to the active workout starts WorkoutActivity for a result, so it is read from
		// the started-for-result list.
		assertEquals(WorkoutActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		week.performClick();
		started(WeeklySummaryActivity.class);
		activity.findViewById(R.id.mainNextWorkoutPlan).performClick();
		// The card's plan button moves the pager to the diary page.
		assertEquals(1, ((ViewPager) screen).getCurrentItem());
	}

	@Test
	public void leaderboardFromTheServerInTheDashboardPaneAndOnItsScreen() throws Exception {
		// Six members train this week; a new member, with no workouts yet, comes last.
		for (int i = 1; i <= 6; i++) {
			// Each logIn replaces the stored login, so every workout of i hours is uploaded under
			// a different member.
			Authentication other = TestSupport.logIn(app, "lead" + i + "." + System.nanoTime() + "@test.local");
			SyncUtils.uploadWorkout(app, new Workout(0, DateTime.now().withTimeAtStartOfDay(), "Running", 3600 * i, null, 0, null, false),
					other.getUser(), other.getAgreement());
		}
		// Local data is cleared and a fresh member is logged in. This member has no workouts and
		// is expected to rank below the six.
		app.getDataController().deleteAllData(app, false);
		TestSupport.logIn(app, "lead" + System.nanoTime() + "@test.local");

		final PelnenixActivity activity = Screens.mainScreen();
		activity.findViewById(R.id.mainLeaderboardButton).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup pane = (ViewGroup) activity.findViewById(R.id.mainLeaderboardFragmentContainer);
				// The pane is filled only after the server replies, so six children are polled
				// for.
				return pane != null && pane.getChildCount() == 6;
			}
		});
		// The leader, "...", then the four places up to the member's own, in bold.
		ViewGroup pane = (ViewGroup) activity.findViewById(R.id.mainLeaderboardFragmentContainer);
		// The leader row starts with "1. ". Child 1 is an image, and child 5 is the member's own
		// row in bold.
		assertTrue(text(pane.getChildAt(0), R.id.leaderboardRowName).startsWith("1. "));
		assertTrue(pane.getChildAt(1) instanceof ImageView);
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) pane.getChildAt(5).findViewById(R.id.leaderboardRowName)).getTypeface());
		pane.performClick();
		started(LeaderboardActivity.class);

		// The returned network info is kept so restoreNetwork can put the same connection back
		// later.
		NetworkInfo network = Screens.cutNetwork();
		LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
		// Offline, the screen shows a dialog and its empty view.
		assertTrue(ShadowDialog.getLatestDialog().isShowing() && board.findViewById(R.id.leaderboardEmpty).isShown());
		// Back online, the retry loads the board.
		Screens.restoreNetwork(network);
		// The empty view serves as the retry button.
		board.findViewById(R.id.leaderboardEmpty).performClick();
		final ListView list = (ListView) board.findViewById(R.id.leaderboardList);
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// The member with no workouts is last, so the rank shown is the row count. For example, 7
		// rows give "7. Test User".
		int last = list.getAdapter().getCount() - 1;
		View row = list.getAdapter().getView(last, null, list);
		assertEquals((last + 1) + ". Test User", text(row, R.id.leaderboardRowName));
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row.findViewById(R.id.leaderboardRowName)).getTypeface());
	}
}
