/*
 * A diary page shows a single day: the planned and completed workouts for it, plus a summary row
 * that marks which other kinds of data exist for that date. The day comes from the "date"
 * argument, or is today when the argument is absent. Each onStart runs a DiaryDayLoader: on the UI
 * thread its constructor fills the summary list with an empty DiaryItem. In the background it
 * first publishes a WorkoutAdapter so the workout list appears early, then loads metrics, notes
 * and the other per-day flags and hands the finished DiaryItem back to the summary adapter. Taps
 * on workout rows, menu items and tagged row views open plan, summary or entry screens, passing
 * the date and, when there is one, the workout id.
 */
package com.pelnenix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.ManualEntryActivity;
import com.pelnenix.android.activities.PlanEditActivity;
import com.pelnenix.android.activities.PlanSummaryActivity;
import com.pelnenix.android.activities.WorkoutSummaryActivity;
import com.pelnenix.android.adapters.DiaryAdapter;
import com.pelnenix.android.adapters.WorkoutAdapter;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.DailyNote;
import com.pelnenix.android.data.DiaryItem;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DiaryDayFragment extends PelnenixBaseFragment implements 
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, View.OnClickListener {

    private static final String TAG = DiaryDayFragment.class.getSimpleName();

    /**
     * The application object, taken once in onCreate; the loader and getDiaryItem use it to reach
     * the data controller.
     */
    private App spl;

    /**
     * The day being shown, set in onViewCreated and then read by the loader, the menu and every
     * click handler.
     */
    private DateTime mDateTime;

    /**
     * Callers should pass arguments here, because initDate reads getArguments() without checking
     * it for null.
     */
    public static Fragment newInstance(Bundle args) {
        Fragment f = new DiaryDayFragment();
        f.setArguments(args);
        return f;
    }

    public DiaryDayFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu would never be called.
        setHasOptionsMenu(true);
        spl = getApp();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diary_day_fragment, container, false);
    }

    private void initList() {
        // A new loader runs on every start, so the page reloads when the user comes back from an
        // entry or summary screen.
        Utils.execute(new DiaryDayLoader(getActivity()));
    }

    private void initViews() {
        ExpandableListView workoutList = (ExpandableListView) getView().findViewById(R.id.diaryDayWorkoutList);
        workoutList.setOnGroupClickListener(this);
        workoutList.setOnChildClickListener(this);
    }

    private void initDate() {
        // The string is parsed by Joda's DateTime constructor, for example "2015-03-02" becomes
        // midnight of that day in the default zone; without the argument the current moment is
        // used.
        if (getArguments().getString("date") != null) {
            mDateTime = new DateTime(getArguments().getString("date"));
        } else {
            mDateTime = new DateTime();
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The date has to be set before onStart builds the loader, since the loader's constructor
        // formats mDateTime.
        initDate();
        initViews();
    }

    @Override public void onStart() {
        super.onStart();
        initList();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Workout workout = (Workout) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

        Intent i = null;
        // Group 0 holds plans and group 1 holds completed workouts, so the group alone decides
        // between the plan screens and the workout screens.
        switch (groupPosition) {
            case 0:
                // A null child opens an editor for a new plan rather than a summary of an existing
                // one.
                if (workout == null) {
                    i = new Intent(getActivity(), PlanEditActivity.class);
                } else {
                    i = new Intent(getActivity(), PlanSummaryActivity.class);
                }
                break;
            case 1:
                // A null child in the completed group opens manual entry for a new workout.
                if (workout == null) {
                    i = new Intent(getActivity(), ManualEntryActivity.class);
                } else {
                    i = new Intent(getActivity(), WorkoutSummaryActivity.class);
                }
                break;
        }

        if (i != null) {
            if (workout != null) {
                i.putExtra("workoutId", workout.getId());
            }
            // Every screen opened here gets the day as yyyy-MM-dd, and only existing workouts also
            // get their id.
            i.putExtra("date", mDateTime.toString("yyyy-MM-dd"));
            startActivity(i);
        }

        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the group tap, so the user cannot collapse the groups that
        // onProgressUpdate expands.
        return true;
    }

    /**
     * The loader publishes the workout adapter partway through the background work, so the workout
     * list appears before the slower per-day flags are loaded.
     */
    private class DiaryDayLoader extends AsyncTask<Void, WorkoutAdapter, DiaryItem> {
        private Context context;
        private DiaryAdapter diaryAdapter;
        private String day;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ListView list = ((ListView) getView().findViewById(R.id.diaryFragmentList));
            list.setAdapter(diaryAdapter);
        }

        /**
         * It is built on the UI thread from initList, so mDateTime is read here and not from the
         * background thread.
         */
        private DiaryDayLoader(Context context) {
            this.context = context;
            day = mDateTime.toString("yyyy-MM-dd");
            Map<String, DiaryItem> items = new HashMap<>();
            // The map holds one entry keyed by the day, and onPostExecute later replaces that
            // entry with the loaded item.
            items.put(day, new DiaryItem(day));
            diaryAdapter = new DiaryAdapter(context, items);
        }

        @Override
        protected DiaryItem doInBackground(Void... params) {
            // workout types 2 and 3 are plans, 0 and 1 are completed workouts
            List<Workout> plans = spl.getDataController().loadWorkoutsForDate(day, 2, 3);
            List<Workout> done = spl.getDataController().loadWorkoutsForDate(day, 0, 1);

            // Sends the adapter to onProgressUpdate on the UI thread, before the metrics and flags
            // below are loaded.
            publishProgress(new WorkoutAdapter(context, done, plans, mDateTime));

            DailyMetric metric = spl.getDataController().loadDailyMetricsForDate(day);
            DailyNote note = spl.getDataController().loadDailyNotesForDate(day);

            DiaryItem item = getDiaryItem(context, plans, done);
            // A flag is set only when a record exists and reports content, so a null or empty
            // metric or note leaves it false.
            item.setHasDailyMetrics(metric != null && metric.hasHealthData());
            item.setHasDailyNote(note != null && note.hasNotes());

            // Each of these four flags is true when at least one record exists for the day.
            item.setHasHealthProblem(!spl.getDataController().loadHealthProblemsForDate(day).isEmpty());
            item.setHasCompetitions(!spl.getDataController().loadCompetitionsForDate(day).isEmpty());
            item.setHasEvents(!spl.getDataController().loadEventsForDate(day).isEmpty());
            item.setHasTestResults(!spl.getDataController().loadTestResultsForDate(day).isEmpty());

            return item;
        }

        @Override
        protected void onProgressUpdate(WorkoutAdapter... values) {
            super.onProgressUpdate(values);
            // isAlive gates all view work in these callbacks, which run on the UI thread after the
            // background work.
            if (isAlive) {
                ExpandableListView workoutList = (ExpandableListView) getView().findViewById(R.id.diaryDayWorkoutList);
                WorkoutAdapter adapter = values[0];
                workoutList.setAdapter(adapter);
                // Every group is expanded once the adapter is set, and onGroupClick keeps them
                // expanded.
                for (int groupPos = 0; groupPos < adapter.getGroupCount(); groupPos++) {
                    workoutList.expandGroup(groupPos);
                }
            }
        }

        @Override
        protected void onPostExecute(DiaryItem diaryItem) {
            super.onPostExecute(diaryItem);
            if (isAlive) {
                diaryAdapter.set(day, diaryItem);
            }
        }
    }

    private DiaryItem getDiaryItem(Context context, List<Workout> plans, List<Workout> done) {
        // The longest workout duration in the week sets the scale, so bars on different days of
        // one week can be compared.
        int maxDuration = spl.getDataController().loadWorkoutsMaxDurationForWeek(mDateTime);
        // Utils.getDisplayWidthInPixels turns the value 92 into the pixel width of a full-length
        // bar.
        int maxBarWidth = Utils.getDisplayWidthInPixels(context, 92);
        DiaryItem item = new DiaryItem(mDateTime.toString("yyyy-MM-dd"));

        int doneDuration = 0;
        int planDuration = 0;
        for (Workout plan : plans) {
            planDuration += plan.getDuration();
            item.addPlan(plan);
        }
        for (Workout workout : done) {
            doneDuration += workout.getDuration();
            item.addDone(workout);
        }
        // The totals add up getDuration over each list, so an empty list gives 0 and a zero-width
        // bar.
        item.setPlanDuration(planDuration);
        item.setDoneDuration(doneDuration);
        item.setDoneBarWidth(getBarWidth(maxBarWidth, maxDuration, item.getDoneDuration()));
        item.setPlanBarWidth(getBarWidth(maxBarWidth, maxDuration, item.getPlanDuration()));
        item.setMaxDuration(maxDuration);
        return item;
    }

    /**
     * Scales a duration to a bar width; with maxBarWidth 300, maxDuration 120 and duration 60 it
     * returns 60*300/120 = 150.
     */
    public int getBarWidth(int maxBarWidth, int maxDuration, int duration) {
        // A week without workouts has a maximum of 0, so this returns 0 before the division would
        // fail.
        if (maxDuration == 0) return 0;
        // Multiplying before dividing keeps precision under integer division: 45*300/120 gives
        // 112, whereas dividing first would give 0.
        return duration * maxBarWidth / maxDuration;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SubMenu sub = menu.addSubMenu(Menu.NONE, R.id.menu_add, Menu.NONE, "Add data");
        MenuItemCompat.setShowAsAction(sub.getItem(), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        sub.setIcon(R.drawable.ic_action_add);
        // Manual entry is offered only when the day starts before tomorrow does, that is for today
        // or an earlier day; plans can be added for any day.
        if (mDateTime.withTimeAtStartOfDay().isBefore(DateTime.now().plusDays(1).withTimeAtStartOfDay())) {
            sub.add(Menu.NONE, R.id.menu_tracking, Menu.NONE, getString(R.string.menu_manual_entry));
        }
        sub.add(Menu.NONE, R.id.menu_plan_workout, Menu.NONE, getString(R.string.menu_plan_workout));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_plan_workout:
                handlePlanClick();
                break;
            case R.id.menu_tracking:
                handleManualEntryClick();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void handlePlanClick() {
        Intent intent = new Intent(getActivity(), PlanEditActivity.class);
        intent.putExtra("date", mDateTime.toString("yyyy-MM-dd"));
        // This marks the plan editor as opened from this menu rather than from a list row.
        intent.putExtra("openFrom", "open_from_menu");
        startActivity(intent);
    }

    private void handleManualEntryClick() {
        Intent intent = new Intent(getActivity(), ManualEntryActivity.class);
        intent.putExtra("date", mDateTime.toString("yyyy-MM-dd"));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.diaryWorkoutItemLayout:
                Intent intent = null;

                // The row's tag has the form "plan:<id>" or "done:<id>", and the part before the
                // colon picks the summary screen.
                String[] tag = ((String)v.getTag()).split(":");
                if ("plan".equals(tag[0])) {
                    intent = new Intent(getActivity(), PlanSummaryActivity.class);
                }

                else if ("done".equals(tag[0])) {
                    intent = new Intent(getActivity(), WorkoutSummaryActivity.class);
                }

                intent.putExtra("workoutId", Long.parseLong(tag[1]));
                startActivity(intent);
                break;
        }
    }
}
