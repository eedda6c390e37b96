package com.pelnenix.android.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.CompetitionsActivity;
import com.pelnenix.android.activities.DailyMetricsActivity;
import com.pelnenix.android.activities.DailyNoteActivity;
import com.pelnenix.android.activities.EventsActivity;
import com.pelnenix.android.activities.ExerciseActivity;
import com.pelnenix.android.activities.HealthProblemsActivity;
import com.pelnenix.android.activities.LauncherActivity;
import com.pelnenix.android.activities.LeaderboardActivity;
import com.pelnenix.android.activities.ManualEntryActivity;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.activities.PlanEditActivity;
import com.pelnenix.android.activities.TestResultSummaryActivity;
import com.pelnenix.android.activities.TestResultsActivity;
import com.pelnenix.android.activities.WeeklySummaryActivity;
import com.pelnenix.android.activities.WorkoutActivity;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.MemberFullProfile;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.fragments.ChooseActivityFragment;
import com.pelnenix.android.fragments.DiaryFragment;
import com.pelnenix.android.fragments.MainFragment;
import com.pelnenix.android.library.utils.Utils;
import com.pelnenix.android.preferences.PreferencesActivity;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.SyncUtils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main shell (section 0.4): start with a stored login, drawer, toolbar menu, sync; and J13. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private App app;
	private Authentication auth;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		auth = TestSupport.logIn(app, "main" + System.nanoTime() + "@test.local");
	}

	/** Starts the app as Android does; with the stored login the launcher opens the main screen. */
	static PelnenixActivity start(App app) {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(PelnenixActivity.class, next).setup().get();
	}

	static Intent next(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static Fragment page(PelnenixActivity activity, int position) {
		return activity.getSupportFragmentManager().findFragmentByTag(
				com.pelnenix.android.utils.Utils.getFragmentTagFromViewPager(R.id.pelnenixViewPager, position));
	}

	@Test
	public void startsIntoTheMainScreenWithDrawerHeaderPagerAndFullSync() throws Exception {
		MemberFullProfile profile = new MemberFullProfile(auth.getUser(), 1, "Anna", "Runner", null, null, null,
				"anna@test.local", null, null, new java.util.ArrayList<com.pelnenix.android.data.Contact>());
		profile.setPicture64(Utils.bitmapToBase64(Bitmap.createBitmap(85, 85, Bitmap.Config.ARGB_8888)));
		SyncUtils.uploadMemberProfile(app, profile, auth.getUser(), auth.getAgreement());

		final PelnenixActivity activity = start(app);

		Menu toolbarMenu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(toolbarMenu.findItem(R.id.mainMenuTracking).isVisible());
		assertEquals("Competition", toolbarMenu.findItem(R.id.mainMenuCompetition).getTitle());
		Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
		assertEquals(8, drawer.size());
		assertEquals("Anna", ((TextView) activity.findViewById(R.id.drawerProfileName)).getText().toString());
		assertEquals("anna@test.local", ((TextView) activity.findViewById(R.id.drawerProfileEmail)).getText().toString());
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) activity.findViewById(R.id.drawerProfileIcon)).getDrawable() instanceof RoundedBitmapDrawable;
			}
		});
		((View) activity.findViewById(R.id.drawerProfileIcon).getParent()).performClick();
		assertTrue(next(activity, com.pelnenix.android.activities.MemberProfileActivity.class).getBooleanExtra("startFromDrawer", false));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pelnenixViewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(page(activity, 0) instanceof MainFragment);
		assertTrue(page(activity, 1) instanceof DiaryFragment);

		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals("com.pelnenix.android.sync_all", sync.getAction());
		assertEquals(null, PrefUtils.loadLeaderBoard(app));
		Robolectric.buildIntentService(SyncService.class, sync).handleIntent();
		assertEquals("Anna Runner", PrefUtils.loadLeaderBoardForUser(app).getName());
	}

	@Test
	public void everyDrawerAndMenuItemOpensItsScreen() throws Exception {
		PelnenixActivity activity = start(app);
		Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
		Menu toolbar = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		Object[][] targets = {
				{drawer, R.id.drawer_leaderboard, LeaderboardActivity.class},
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
			assertEquals("open_from_menu", next(activity, (Class<?>) target[2]).getStringExtra("openFrom"));
		}
		// A saved test result (request 9) goes on to the results.
		shadowOf(activity).receiveResult(new Intent(activity, TestResultSummaryActivity.class), Activity.RESULT_OK, null);
		next(activity, TestResultsActivity.class);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pelnenixViewPager);
		drawer.performIdentifierAction(R.id.drawer_diary, 0);
		assertEquals(1, pager.getCurrentItem());
		activity.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(drawer.findItem(R.id.drawer_dashboard).isChecked());

		drawer.performIdentifierAction(R.id.drawer_log_out, 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void trackingAsksForTheSportOnceThenStartsWithIt() throws Exception {
		final PelnenixActivity activity = start(app);
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.mainMenuTracking, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final ChooseActivityFragment chooser = (ChooseActivityFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(ChooseActivityFragment.class.getSimpleName());
		// No workouts yet: the whole list with its search box.
		assertTrue(chooser.getView().findViewById(R.id.chooseActivityAllLayout).isShown());
		((EditText) chooser.getView().findViewById(R.id.chooseActivitySearch)).setText("nor");
		final ListView list = ((StickyListHeadersListView) chooser.getView().findViewById(R.id.chooseActivityStickyList)).getWrappedList();
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		Intent tracking = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(WorkoutActivity.class.getName(), tracking.getComponent().getClassName());
		assertEquals("Nordic walking", tracking.getStringExtra("activity"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(!chooser.isAdded());

		// The next time the remembered sport starts tracking at once.
		toolbar.getMenu().performIdentifierAction(R.id.mainMenuTracking, 0);
		assertEquals("Nordic walking", next(activity, WorkoutActivity.class).getStringExtra("activity"));

		// With workouts stored, the chooser first offers the popular sports.
		app.getDataController().addOrUpdateWorkout(new Workout(1, DateTime.now(), "Cycling", 600, null, 0, null, false));
		ChooseActivityFragment popular = new ChooseActivityFragment();
		popular.show(activity.getSupportFragmentManager(), "popular");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView simple = (ListView) popular.getView().findViewById(R.id.chooseActivitySimpleList);
		assertEquals("Cycling", simple.getAdapter().getItem(0));
		assertTrue(simple.isShown());
		popular.getView().findViewById(R.id.chooseActivityShowAllButton).performClick();
		assertTrue(popular.getView().findViewById(R.id.chooseActivityAllLayout).isShown());
		assertTrue(!simple.isShown());
	}
}
