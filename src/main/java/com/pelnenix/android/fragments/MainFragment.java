/*
 * Drives the main dashboard page. It shows a next-workout card, a weekly done/planned table, an
 * active-workout banner and a swappable middle child fragment, either daily metrics or
 * leaderboard. The choice of middle fragment is saved to preferences in onDestroyView and restored
 * in onViewCreated. onStart launches NextWorkoutTask and WeeklyTotalTask, whose onPostExecute
 * methods fill the card and the table if the fragment is still alive. One second later it checks
 * on the main thread for a workout still in progress. Clicks open workout, plan and summary
 * activities, switch the parent ViewPager, or swap the middle fragment.
 */
package com.pelnenix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.activities.PlanEditActivity;
import com.pelnenix.android.activities.PlanSummaryActivity;
import com.pelnenix.android.activities.WeeklySummaryActivity;
import com.pelnenix.android.activities.WorkoutActivity;
import com.pelnenix.android.data.DiaryItem;
import com.pelnenix.android.data.Request;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class MainFragment extends PelnenixBaseFragment implements View.OnClickListener {

    private static final String TAG = MainFragment.class.getSimpleName();
    private App spl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // spl is cached here because the tasks, click handlers and loadActiveWorkout all use its
        // data controller, so none of them may run before onCreate.
        spl = getApp();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // This runs after the views exist because the middle fragment is placed into
        // mainMiddleContainer. If the child manager already restored a fragment of the wanted
        // type, nothing is replaced.
        showMiddleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The choice is saved here, while the child fragment can still be found in its container,
        // so the same one is shown when the view is next created.
        saveMiddleFragment();
    }

    private void showMiddleFragment() {
        // A stored 1 means leaderboard. Any other stored value falls through to daily metrics.
        if (PrefUtils.loadDashboardMiddleFragment(getActivity()) == 1) {
            showLeaderboard();
        }
        else { // Show daily metrics by default.
            showDailyMetrics();
        }
    }

    private void saveMiddleFragment() {
        Fragment f = getCurrentMiddleFragment();
        if (f instanceof MainLeaderboardFragment)
            PrefUtils.saveDashboardMiddleFragment(getActivity(), 1);
        else // Daily metrics
            PrefUtils.saveDashboardMiddleFragment(getActivity(), 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        executeNextWorkoutTask();
        executeWeeklyTotalTask();
        // Check for an active workout after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread because the Handler was created there. The fragment
                // may have lost its view within the one-second delay, which loadActiveWorkout
                // checks first.
                loadActiveWorkout();
            }
        }, 1000);
    }

    private void showLeaderboard() {
        Fragment f = getCurrentMiddleFragment();
        // A new instance replaces the current one only when the type differs, so tapping the
        // button for the fragment already shown does not rebuild it or reload its data.
        if (f == null || !(f instanceof MainLeaderboardFragment))
            replaceFragment(MainLeaderboardFragment.newInstance(null));
    }

    private void showDailyMetrics() {
        Fragment f = getCurrentMiddleFragment();
        if (f == null || !(f instanceof MainDailyMetricsFragment))
            replaceFragment(MainDailyMetricsFragment.newInstance(null));
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // Replace removes whichever fragment held the container and fades the new one in.
        ft.replace(R.id.mainMiddleContainer, fragment).commit();
    }

    private Fragment getCurrentMiddleFragment() {
        return getChildFragmentManager().findFragmentById(R.id.mainMiddleContainer);
    }

    public void executeNextWorkoutTask() {
        // The isAlive guard keeps a task from being started for a fragment that is going away. The
        // same check runs again when the task finishes.
        if (isAlive)
            new NextWorkoutTask().execute();
    }

    public void executeWeeklyTotalTask() {
        if (isAlive)
            new WeeklyTotalTask(getActivity()).execute();
    }

    /**
     * Public refresh hook: it only forwards to reload() when daily metrics is the middle fragment
     * shown. It is a no-op while the leaderboard is shown.
     */
    public void executeDailyMetricsTask() {
        if (isAlive) {
            Fragment f = getCurrentMiddleFragment();
            if (f != null && f instanceof MainDailyMetricsFragment)
                ((MainDailyMetricsFragment) f).reload();
        }
    }

    private void loadActiveWorkout() {
        if (getView() == null)
            return;
        // The count query runs synchronously on the UI thread and is bracketed by open() and
        // closeRequest() on the data controller.
        spl.getDataController().open();
        if (spl.getDataController().loadCountOfWorkouts(-1) != 0) {
            // Show workout in progress.
            getView().findViewById(R.id.mainActiveWorkoutLayout).setVisibility(View.VISIBLE);
            // The return button's listener is attached only when the banner is shown.
            getView().findViewById(R.id.mainActiveWorkoutReturn).setOnClickListener(this);
        }
        else {
            getView().findViewById(R.id.mainActiveWorkoutLayout).setVisibility(View.GONE);
        }
        spl.getDataController().closeRequest();
    }

    private void initViews() {
        getView().findViewById(R.id.mainNextWorkoutPlan).setOnClickListener(this);
        getView().findViewById(R.id.mainWeeklySummaryContainer).setOnClickListener(this);
        getView().findViewById(R.id.mainNextWorkoutEmptyInfo).setOnClickListener(this);
        getView().findViewById(R.id.mainNextWorkoutLayout).setOnClickListener(this);
        getView().findViewById(R.id.mainDailyMetricsButton).setOnClickListener(this);
        getView().findViewById(R.id.mainLeaderboardButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mainNextWorkoutPlan: {
                handleWeeklyPlanClick();
                break;
            }

            case R.id.mainNextWorkoutLayout:
            case R.id.mainNextWorkoutEmptyInfo: {
                handleNextWorkoutClick();
                break;
            }

            case R.id.mainWeeklySummaryContainer: {
                // Open weekly summary activity.
                Intent intent = new Intent(getActivity(), WeeklySummaryActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.mainActiveWorkoutReturn: {
                // The active workout is looked up again at tap time because the banner was set up
                // a second after onStart and may be stale. startActivityForResult is called on the
                // activity, so the Request.TRACKING result goes to the activity and not to this
                // fragment.
                if (spl.getDataController().loadActiveWorkout(false, false) != null) {
                    Intent intent = new Intent(getActivity(), WorkoutActivity.class);
                    getActivity().startActivityForResult(intent, Request.TRACKING);
                }
                else { // No active workout found, hide the banner.
                    getView().findViewById(R.id.mainActiveWorkoutLayout).setVisibility(View.GONE);
                }
                break;
            }

            case R.id.mainDailyMetricsButton: {
                showDailyMetrics();
                break;
            }

            case R.id.mainLeaderboardButton: {
                showLeaderboard();
                break;
            }

        }

    }



    private class NextWorkoutTask extends AsyncTask<String,String,Workout> {
        @Override
        protected Workout doInBackground(String... params) {
            return spl.getDataController().loadNextWorkout();
        }

        @Override
        protected void onPostExecute(Workout nextWorkout) {
            super.onPostExecute(nextWorkout);

            if (!isAlive)
                return;

            // A null result means no next planned workout. The card is then swapped for the empty
            // info view, which opens the new-plan screen when tapped.
            if (nextWorkout != null) {
                ((TextView)(getView().findViewById(R.id.mainNextWorkoutActivity))).setText(nextWorkout.getActivityUpper());

                DateTime dateTime = new DateTime(nextWorkout.getWdatetime());
                ((TextView)(getView().findViewById(R.id.mainNextWorkoutDate))).setText(Utils.getPrettyDate(dateTime));
                ((TextView)(getView().findViewById(R.id.mainNextWorkoutDuration))).setText(Utils.getHMM(nextWorkout.getDuration())+" h");

                // A null or empty route name shows "-".
                if (nextWorkout.getRouteName() == null || nextWorkout.getRouteName().length() == 0)
                    ((TextView)(getView().findViewById(R.id.mainNextWorkoutRoute))).setText("-");
                else
                    ((TextView)(getView().findViewById(R.id.mainNextWorkoutRoute))).setText(nextWorkout.getRouteName());

                // When no time was set, a placeholder is shown instead of the time part of the
                // same dateTime used for the date.
                if (nextWorkout.isTimenotset()) {
                    // Show placeholder for time.
                    ((TextView)getView().findViewById(R.id.mainNextWorkoutTime)).setText("- - : - -");
                }
                else {
                    // Show time set for workout.
                    ((TextView)(getView().findViewById(R.id.mainNextWorkoutTime))).setText(Utils.getTimeFormatted(dateTime));
                }

                ImageView iconView = (ImageView)getView().findViewById(R.id.mainNextWorkoutIcon);
                iconView.setImageResource(Utils.getWorkoutIconResource(nextWorkout.getActivityName(), true));

                // Hide empty info and show the next workout.
                getView().findViewById(R.id.mainNextWorkoutEmptyInfo).setVisibility(View.INVISIBLE);
                // INVISIBLE rather than GONE keeps the space of both the card and the empty view
                // reserved, so the layout does not shift when they swap.
                getView().findViewById(R.id.mainNextWorkoutLayout).setVisibility(View.VISIBLE);
            }
            else {
                // Show empty info, happens when no more planned workouts.
                getView().findViewById(R.id.mainNextWorkoutEmptyInfo).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.mainNextWorkoutLayout).setVisibility(View.INVISIBLE);
            }
        }
    }


    private class WeeklyTotalTask extends AsyncTask<Void, Void, Map<String, DiaryItem>> {
        private Context context;


        private WeeklyTotalTask(Context context) {
            this.context = context;
        }

        @Override
        protected Map<String, DiaryItem> doInBackground(Void... params) {
            // This is the pixel width of a full-length bar, derived from the display width by
            // Utils. Every done bar is scaled against it.
            int maxBarWidth = Utils.getDisplayWidthInPixels(context, 42);

            // The two lists come from different arguments to loadWorkoutsForWeek. The first is
            // treated as planned workouts and the second as done workouts. Both are consumed by
            // the loops below.
            List<Workout> listPlanned = spl.getDataController().loadWorkoutsForWeek(DateTime.now(), 2, 3);
            List<Workout> listDone = spl.getDataController().loadWorkoutsForWeek(DateTime.now(), 1, 0);
            // Key = activity name, value = DiaryItem holding the plan/done items in that category.
            Map<String, DiaryItem> weeklyTotals = new LinkedHashMap<String, DiaryItem>();

            // Add 'summary' item.
            weeklyTotals.put("summary", new DiaryItem(null));

            // First, add planned types.
            for (Workout workout : listPlanned) {
                // The LinkedHashMap keeps insertion order, which is also the row order on screen:
                // the summary row first, then planned activity types in first-seen order, then
                // types that only have done workouts. Duplicate names are added once.
                if (!weeklyTotals.containsKey(workout.getActivityName()))
                    weeklyTotals.put(workout.getActivityName(), new DiaryItem(null)); // Prepare key and instance which holds data for each row.
            }

            // Second, add done types.
            for (Workout workout : listDone) {
                if (!weeklyTotals.containsKey(workout.getActivityName()))
                    weeklyTotals.put(workout.getActivityName(), new DiaryItem(null)); // Prepare key and instance which holds data for each row.
            }

            int totalDone = 0;
            int totalPlanned = 0;

            // Third, calculate done/planned durations for each category.
            for (String activityName :  weeklyTotals.keySet()) {

                // The summary key also passes through this loop. No workout is matched to it here,
                // and its fields are overwritten by the summary pass below.
                int plannedDuration = 0;
                int doneDuration = 0;

                // Each matched workout is removed so that it is counted for only one category, and
                // later categories scan shorter lists.
                Iterator<Workout> iterator = listPlanned.iterator();
                while (iterator.hasNext()) {
                    Workout plan = iterator.next();
                    if (plan.getActivityName().equals(activityName)) {
                        plannedDuration += plan.getDuration();
                        weeklyTotals.get(activityName).addPlan(plan);
                        // Remove processed item.
                        iterator.remove();
                    }
                }

                iterator = listDone.iterator();
                while (iterator.hasNext()) {
                    Workout done = iterator.next();
                    if (done.getActivityName().equals(activityName)) {
                        doneDuration += done.getDuration();
                        weeklyTotals.get(activityName).addDone(done);
                        // Remove processed item.
                        iterator.remove();
                    }
                }

                // Max value, for bar graph widget size calculations.
                int maxValue = plannedDuration > doneDuration ? plannedDuration : doneDuration;

                // The summary row itself adds 0 here, so the grand totals cover only real activity
                // types.
                totalPlanned += plannedDuration;
                totalDone += doneDuration;

                DiaryItem diaryItem = weeklyTotals.get(activityName);
                diaryItem.setPlanDuration(plannedDuration);
                diaryItem.setDoneDuration(doneDuration);
                // According to max value, set widgets length.
                diaryItem.setDoneBarWidth(getTotalBarWidth(maxBarWidth, maxValue, diaryItem.getDoneDuration()));
                diaryItem.setMaxDuration(maxValue);

            }

            // Calculate summary.
            for (String key : weeklyTotals.keySet()) {
                if (key.equals("summary")) {
                    // The summary row uses the same scaling as the other rows, applied to the
                    // week's totals. For example, totals of planned 120 and done 90 give a done
                    // bar three quarters of the full width.
                    int maxValue = totalPlanned > totalDone ? totalPlanned : totalDone;
                    DiaryItem diaryItem = weeklyTotals.get(key); // Fill summary diary item.
                    diaryItem.setPlanDuration(totalPlanned);
                    diaryItem.setDoneDuration(totalDone);
                    // According to max value, set widgets length.
                    diaryItem.setDoneBarWidth(getTotalBarWidth(maxBarWidth, maxValue, diaryItem.getDoneDuration()));
                    diaryItem.setMaxDuration(maxValue);
                    break;
                }
            }

            // At the end there should be only 'summary' object and activity types contained in this week's trainings.

            return weeklyTotals;
        }


        @Override
        protected void onPostExecute(Map<String, DiaryItem> result) {
            super.onPostExecute(result);
            if (!isAlive)
                return;
            // The rows are built only if the fragment is still alive, because addWeeklyTotalRows
            // uses getView().
            addWeeklyTotalRows(result);
        }
    }


    /**
     * Handles 'next workout' click.
     * If no 'next' found, open new plan activity.
     * If 'next' workout found, open this planned workout.
     */
    private void handleNextWorkoutClick() {
        // The next workout is looked up again synchronously at tap time, so the choice between a
        // new plan and an existing plan follows current data rather than what the card last
        // showed.
        Workout nextWorkout = spl.getDataController().loadNextWorkout();
        if (nextWorkout == null) {
            // If no 'next' workout found, open 'new plan' activity.
            Intent i = new Intent(getActivity(), PlanEditActivity.class);
            i.putExtra("openFrom", "open_from_main");
            startActivity(i);
        }
        else {
            // Open 'planned' workout summary.
            Intent i = new Intent(getActivity(), PlanSummaryActivity.class);
            i.putExtra("workoutId", nextWorkout.getId());
            i.putExtra("openFrom", "open_from_main");
            startActivity(i);
        }
    }

    /**
     * Handles/responds to weekly plan title click.
     */
    private void handleWeeklyPlanClick() {
        // Change pager view to weekly plan.
        ((ViewPager) getActivity().findViewById(R.id.pelnenixViewPager)).setCurrentItem(PelnenixActivity.FRAGMENT_DIARY, true);
    }


    /**
     * Updates weekly total values in main page.
     * @param weeklyTotals totals keyed by activity name, including the 'summary' item
     */
    private void addWeeklyTotalRows(Map<String, DiaryItem> weeklyTotals) {
        LinearLayout containerView = (LinearLayout) getView().findViewById(R.id.mainWeeklySummaryContainer);
        // Old rows are cleared because this runs after every onStart.
        containerView.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (String key : weeklyTotals.keySet()) {

            DiaryItem item = weeklyTotals.get(key);

            View childView = inflater.inflate(R.layout.main_weekly_summary_row, containerView, false);
            TextView activity = (TextView) childView.findViewById(R.id.mainWeeklySummaryActivity);
            TextView duration = (TextView) childView.findViewById(R.id.mainWeeklySummaryDuration);
            duration.setText(Utils.getHMM(item.getDoneDuration()) + " / " + Utils.getHMM(item.getPlanDuration()));
            // Normal rows' done bars fill the row height.
            int doneBarHeight = ViewGroup.LayoutParams.MATCH_PARENT;

            // The summary row is labeled TOTAL. Its plan bar and done bar are both given a fixed
            // 18 dp height, while other rows' done bars fill the row height.
            if (key.contains("summary")) {
                activity.setText("TOTAL");

                duration.setTag("");
                doneBarHeight = Utils.convertDpToPx(18, getActivity());
                childView.findViewById(R.id.mainWeeklySummaryPlanBar).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, doneBarHeight));
            }
            else {
                // Show activity category name in upper case.
                activity.setText(key.toUpperCase());
            }

            // Done bar.
            childView.findViewById(R.id.mainWeeklySummaryDoneBar).setLayoutParams(new FrameLayout.LayoutParams(item.getDoneBarWidth(), doneBarHeight));

            // Rows are added in the map's iteration order, so the TOTAL row comes first.
            containerView.addView(childView);
        }
    }


    public int getTotalBarWidth(int totalBaseWidth, int maxValueInSet, int value) {
        if (maxValueInSet == 0)
            return 0;

        // The value is multiplied before dividing so that integer division keeps precision: value
        // 45 with maximum 90 and base 300 gives 150. A zero maximum returns 0 above to avoid
        // dividing by zero.
        return value * totalBaseWidth / maxValueInSet;
    }


}
