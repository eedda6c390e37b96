/*
 * Main screen with two swipeable pages, a dashboard and a diary, plus a navigation drawer and a
 * toolbar menu. onCreate stores the display format in App, then builds the toolbar and drawer,
 * then the pager. Drawer items and toolbar items both go through onOptionsItemSelected, which
 * either switches pages or opens other screens tagged with an "openFrom" extra. Starting tracking
 * either resumes the active workout or picks an activity (the last one used, or one chosen in a
 * dialog), and every choice ends in onActivitySelected. onStart starts a full server sync, but
 * only when an agreement is stored.
 */
package com.pelnenix.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Format;
import com.pelnenix.android.data.Request;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.fragments.ChooseActivityFragment;
import com.pelnenix.android.fragments.DiaryFragment;
import com.pelnenix.android.fragments.DrawerHeaderView;
import com.pelnenix.android.fragments.MainFragment;
import com.pelnenix.android.fragments.PelnenixBaseFragment;
import com.pelnenix.android.interfaces.OnActivitySelectedListener;
import com.pelnenix.android.preferences.PreferencesActivity;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;

public class PelnenixActivity extends PelnenixBaseActivity implements OnActivitySelectedListener {

    private static final String TAG = PelnenixActivity.class.getSimpleName();

    public static final int FRAGMENT_DASHBOARD = 0;
    public static final int FRAGMENT_DIARY = 1;

    private ViewPager mViewPager;
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelnenix_activity);

        // Runs before initViews, so App holds the format before the pager adapter creates any page
        // fragment.
        loadFormat(this);

        initMenu();
        initViews();
    }

    private void initMenu() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The title is hidden, so the toolbar shows only its navigation button and menu.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mNavigationView.addHeaderView(new DrawerHeaderView(this));

        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Drawer taps reuse the toolbar menu handler, so each drawer id is handled in one
                // switch.
                return onOptionsItemSelected(menuItem);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pelnenix_activity_menu, menu);
        // Whether the menu is shown is left to the framework default.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that return early report true; every other path reaches the base class call below,
        // which decides the value returned.
        boolean handled = true;
        Intent i = null;
        // -1 marks "no result wanted", so the intent is started with plain startActivity.
        int request = -1;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the drawer here and returns before the base class call,
                // which would otherwise finish the activity.
                mDrawerLayout.openDrawer(GravityCompat.START);
                return handled;
            case R.id.drawer_dashboard:
                // Switching the page also fires the page listener in initViews, which checks the
                // same drawer item again.
                mViewPager.setCurrentItem(FRAGMENT_DASHBOARD, true);
                item.setChecked(true);
                closeDrawer();
                return handled;
            case R.id.drawer_diary:
                mViewPager.setCurrentItem(FRAGMENT_DIARY, true);
                item.setChecked(true);
                closeDrawer();
                return handled;
            case R.id.drawer_leaderboard:
                i = new Intent(this, LeaderboardActivity.class);
                closeDrawer();
                break;
            case R.id.drawer_weekly_stats:
                i = new Intent(this, WeeklySummaryActivity.class);
                closeDrawer();
                break;
            case R.id.drawer_test_results:
                i = new Intent(this, TestResultsActivity.class);
                closeDrawer();
                break;
            case R.id.drawer_exercises:
                i = new Intent(this, ExerciseActivity.class);
                closeDrawer();
                break;
            case R.id.drawer_settings:
                i = new Intent(this, PreferencesActivity.class);
                closeDrawer();
                break;
            case R.id.drawer_log_out:
                handleLogOut();
                return handled;
            case R.id.mainMenuTracking:
                // Tracking starts its own activities in handleOpenTracking and leaves i null, so
                // no "openFrom" extra is added for it.
                handleOpenTracking();
                break;
            case R.id.mainMenuManualEntry:
                i = new Intent(this, ManualEntryActivity.class);
                break;
            case R.id.mainMenuPlan:
                i = new Intent(this, PlanEditActivity.class);
                break;
            case R.id.mainMenuDailyMetrics:
                i = new Intent(this, DailyMetricsActivity.class);
                break;
            case R.id.mainMenuDailyNote:
                i = new Intent(this, DailyNoteActivity.class);
                break;
            case R.id.mainMenuHealthProblem:
                i = new Intent(this, HealthProblemsActivity.class);
                break;
            case R.id.mainMenuEvent:
                i = new Intent(this, EventsActivity.class);
                break;
            case R.id.mainMenuCompetition:
                i = new Intent(this, CompetitionsActivity.class);
                break;
            case R.id.mainMenuTest:
                // This request code is checked in onActivityResult, which opens TestResultsActivity
                // on RESULT_OK.
                request = Request.TEST_RESULT;
                i = new Intent(this, TestResultSummaryActivity.class);
                break;
            default:
                break;
        }

        if (i != null) {
            // Read back by PelnenixBaseActivity.logOnCreate in the opened screen and logged with
            // its screen event.
            i.putExtra("openFrom", "open_from_menu");
            if (request != -1) {
                startActivityForResult(i, request);
            } else {
                startActivity(i);
            }
        }

        // Runs for launched screens and unknown ids alike, so the base class sees every item that
        // did not return early.
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    private void handleOpenTracking() {
        Workout loadedWorkout = getApp().getDataController().loadActiveWorkout(false, false);

        // resume the active workout, or choose an activity if no workout is found
        if (loadedWorkout != null) {
            // Resuming passes no "activity" extra; the result for Request.TRACKING is ignored in
            // onActivityResult.
            startActivityForResult(new Intent(this, WorkoutActivity.class), Request.TRACKING);
        } else {
            // no workout found. Set active workout state to empty
            PrefUtils.saveWorkoutState(this, Workout.STATE_NOT_STARTED);
            // Null when no activity has been tracked yet; the dialog's choice arrives in
            // onActivitySelected because this activity is set as its listener.
            String lastActivity = PrefUtils.loadLastTrackingActivity(this);
            if (lastActivity != null) {
                onActivitySelected(lastActivity);
            } else {
                // show choose activity dialog
                ChooseActivityFragment dialog = new ChooseActivityFragment();
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), ChooseActivityFragment.class.getSimpleName());
            }
        }
    }

    private void initViews() {
        mViewPager = (ViewPager) findViewById(R.id.pelnenixViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping does not go through onOptionsItemSelected, so this keeps the drawer's
                // checked item in step with the visible page.
                if (position == FRAGMENT_DIARY) {
                    mNavigationView.getMenu().findItem(R.id.drawer_diary).setChecked(true);
                } else if (position == FRAGMENT_DASHBOARD) {
                    mNavigationView.getMenu().findItem(R.id.drawer_dashboard).setChecked(true);
                }
            }
        });

        FragmentPagerAdapter adapter = new PelnenixFragmentPagerAdapter();
        mViewPager.setAdapter(adapter);
        mViewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_page_margin));
    }

    private void handleLogOut() {

        // With no stored name the dialog title reads "Log out ?".
        final String userName = PreferenceManager.getDefaultSharedPreferences(this).getString("userName", "");
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        LogUtils.onEvent(PelnenixActivity.this, "Log Out Click");
                        // Data is deleted only after the user confirms, and the screen then
                        // closes.
                        getApp().getDataController().deleteAllData(PelnenixActivity.this, true);
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Only the positive and negative buttons are set, so no other button value
                        // reaches this switch.
                        dialog.dismiss();
                }
            }
        };

        AlertDialog.Builder builder = AlertDialogBuilder.create(this);
        builder.setTitle("Log out " + userName + "?");
        String warning = "Warning! Logging out will delete all your data from Pelnenix app! Make sure you have uploaded all your data!";
        builder.setMessage(warning).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No",
                dialogClickListener).show();
    }

    /**
     * Hands the display format saved in settings to App; PreferencesActivity calls it again when
     * a setting changes.
     */
    public static void loadFormat(Context context) {
        // The defaults "km", "dd.mm.yyyy" and "24H" apply until the user saves each setting.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String units = settings.getString("unitsPreference", "km");
        String date = settings.getString("datePreference", "dd.mm.yyyy");
        String time = settings.getString("timePreference", "24H");
        App.setFormat(new Format(units, date, time));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // synchronize with server
        if (PrefUtils.getAgreement(this) != null) {
            SyncService.start(this, "com.pelnenix.android.sync_all");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only Request.TEST_RESULT is handled; other results are dropped.
        switch (requestCode) {
            case Request.TEST_RESULT:
                if (resultCode == RESULT_OK) {
                    Intent i = new Intent(this, TestResultsActivity.class);
                    startActivity(i);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then returns from the diary to the dashboard, and only
        // on the dashboard leaves the activity.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else if (mViewPager.getCurrentItem() == FRAGMENT_DIARY) {
            mViewPager.setCurrentItem(FRAGMENT_DASHBOARD, true);
        } else {
            super.onBackPressed();
        }
    }

    private void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onActivitySelected(String activity) {
        // The chosen activity name reaches the workout screen as the "activity" extra.
        Intent i = new Intent(this, WorkoutActivity.class);
        i.putExtra("activity", activity);
        startActivityForResult(i, Request.TRACKING);

        // Saved after launching, so the next tracking request goes straight to this activity
        // without showing the dialog.
        PrefUtils.saveLastTrackingActivity(this, activity);
    }

    /**
     * FragmentPagerAdapter for pelnenix views.
     */
    private class PelnenixFragmentPagerAdapter extends FragmentPagerAdapter {

        public PelnenixFragmentPagerAdapter() {
            // Non-static inner class, so it can use this activity's support fragment manager.
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for any position other than the two page constants; getCount keeps the
            // pager from asking for one.
            PelnenixBaseFragment result = null;
            switch (position) {
                case FRAGMENT_DASHBOARD:
                    result = new MainFragment();
                    break;
                case FRAGMENT_DIARY:
                    result = new DiaryFragment();
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            // Two pages, matching FRAGMENT_DASHBOARD (0) and FRAGMENT_DIARY (1).
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions without a page get an empty title.
            String title = "";
            switch (position) {
                case FRAGMENT_DASHBOARD:
                    title = "DASHBOARD";
                    break;
                case FRAGMENT_DIARY:
                    title = "DIARY";
                    break;
            }
            return title;
        }
    }
}
