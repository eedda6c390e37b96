/*
 * Shows one Monday-to-Sunday week of a training diary as a list with a header for switching weeks
 * and showing weekly totals. initDiary builds one DiaryItem per day, keyed by date, and hands that
 * map to a new DiaryAdapter. initList then adds or refreshes the header and redraws the list.
 * executeTasks starts five loader tasks. Each task may download fresh data when the network is up
 * and its LastUpdate allows, reads the week from the data controller in the background, and on the
 * UI thread sets flags, workouts and durations on the day items before calling initList. Changing
 * the week replaces mAdapter, so results from tasks started for the previous week are dropped.
 */
package com.pelnenix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.WeeklySummaryActivity;
import com.pelnenix.android.adapters.DiaryAdapter;
import com.pelnenix.android.compatlibrary.fragments.CalendarFragment;
import com.pelnenix.android.data.Competition;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.DailyNote;
import com.pelnenix.android.data.DiaryItem;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.data.LastUpdate;
import com.pelnenix.android.data.TestResult;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.SyncUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DiaryFragment extends PelnenixBaseFragment implements CalendarFragment.OnCalendarDateSetListener,
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = DiaryFragment.class.getSimpleName();
    private DiaryAdapter mAdapter;
    /**
     * Monday of the week on display; initDate and onCalendarDateSet both normalise it with
     * withDayOfWeek(1), and the loader tasks read it in the background to choose what to download
     * and load.
     */
    private DateTime mDateTime;
    private SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Spinner state saved in onPause, so onResume can restore it only if loader tasks are still
     * running.
     */
    private boolean mRefreshing;

    /**
     * Counts loader tasks between onPreExecute and onPostExecute; both callbacks run on the UI
     * thread, so the plain int needs no locking. The spinner is hidden only when it returns to
     * zero.
     */
    private int mRunningTasksCount;


    public DiaryFragment() {
    }

    /**
     * initDate runs here, before any view exists, because initDiary in onViewCreated needs
     * mDateTime to build the week's keys.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diary_fragment, container, false);
    }

    /**
     * initViews must set mPullToRefreshLayout before any task callback or onResume touches it;
     * initDiary creates the mAdapter that onStart's initList reads.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
        initDiary();
    }

    /**
     * Each start redraws the list from the current items and reloads the week with the short
     * update interval, so returning to the screen can refresh stale data.
     */
    @Override
    public void onStart() {
        super.onStart();

        initList();
        loadData();
    }

    private void loadData() {
        // Load diary, also updates if needed.
        executeTasks(Constants.UPDATE_SHORT);
    }

    /**
     * Creates the adapter with a linked map of DiaryItems mapped by date. The DiaryItems are filled
     * by the data loader tasks.
     *
     */
    private void initDiary() {
        // A LinkedHashMap keeps insertion order, so the adapter lists days Monday first; a HashMap
        // would shuffle them.
        Map<String, DiaryItem> map = new LinkedHashMap<String, DiaryItem>();

        String date;
        DiaryItem diaryItem;
        // Seven passes, i = 0 to 6, give Monday to Sunday; for a Thursday mDateTime,
        // withDayOfWeek(1) moves back three days and plusDays then walks forward.
        for (int i = 0; i <= 6; i++) {
            // Starts week from Monday
            date = mDateTime.withDayOfWeek(1).plusDays(i).toString("yyyy-MM-dd");
            diaryItem = new DiaryItem(date);
            // Linked to preserve date order
            map.put(date, diaryItem);
        }

        mAdapter = new DiaryAdapter(getActivity(), map);

        // On the first call no header exists yet, so the adapter is set later by initList after
        // the header is added; on week changes the header already exists and the new adapter
        // replaces the old one here.
        ListView listView = (ListView) getView().findViewById(R.id.diaryFragmentList);
        if (listView.getHeaderViewsCount() != 0) {
            listView.setAdapter(mAdapter);
        }
    }

    /**
     * The null check keeps a week chosen earlier on this fragment instance instead of resetting it
     * to the current week.
     */
    private void initDate() {
        if (mDateTime == null) {
            mDateTime = DateTime.now().withDayOfWeek(1);
        }

    }

    private void initViews() {
        mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remembers whether the spinner was showing and hides it while paused.
        mRefreshing = mPullToRefreshLayout.isRefreshing();
        mPullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the spinner only when it was showing before the pause and at least one task has
        // not yet finished.
        mPullToRefreshLayout.setRefreshing(mRefreshing && mRunningTasksCount > 0);
    }

    /**
     * Called from onStart and after each loader task finishes, so the header totals and the list
     * always reflect the items as filled so far.
     */
    private void initList() {
        ListView listView = (ListView) getView().findViewById(R.id.diaryFragmentList);
        // The totals come from the items' plan and done durations, which only LoadWorkoutsTask
        // sets; before it finishes both totals are zero.
        List<DiaryItem> itemList = new ArrayList<>(mAdapter.values());

        Pair<Integer, Integer> weeklyTotal = getWeeklyPlanDone(itemList);

        // No divider below the header
        listView.setHeaderDividersEnabled(false);

        if (listView.getHeaderViewsCount() == 0) {
            // Add header only once
            listView.addHeaderView(populateListHeader(weeklyTotal.first, weeklyTotal.second, false), null, false);
        } else {
            // Header already added, update it
            populateListHeader(weeklyTotal.first, weeklyTotal.second, true);
        }

        // Sets the adapter only on the first pass, after the header has been added; later passes
        // just notify the adapter already attached.
        if (listView.getAdapter() == null) {
            listView.setAdapter(mAdapter);
        }

        // The items are mutated in place by the tasks, so this notification is what makes the rows
        // redraw.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sums weekly planned/done duration from given list.
     *
     * @param itemList Diary items of the week
     * @return A pair with first item set to weekly planned duration and second item set to weekly
     * done duration
     */
    private Pair<Integer, Integer> getWeeklyPlanDone(List<DiaryItem> itemList) {
        // Plain int sums of every day's durations; for days of 60 and 90 planned and 45 done the
        // pair is (150, 45).
        int planDuration = 0;
        int doneDuration = 0;

        for (DiaryItem item : itemList) {
            planDuration += item.getPlanDuration();
            doneDuration += item.getDoneDuration();
        }

        return new Pair<Integer, Integer>(planDuration, doneDuration);
    }

    /**
     * Sets up weekly total information.
     *
     * @param weeklyPlan Planned duration of the week
     * @param weeklyDone Done duration of the week
     * @param updateOnly If true, the fragment's view is updated instead of inflating a new header
     * @return The newly inflated header if updateOnly is false, otherwise the fragment's view
     */
    private View populateListHeader(int weeklyPlan, int weeklyDone, boolean updateOnly) {
        // Builds the header on first use; with updateOnly the same lookups and listeners are
        // applied to views found from the fragment's root view.
        View header;
        if (updateOnly) {
            header = getView();
        } else {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            header = inflater.inflate(R.layout.diary_fragment_total_row, null, false);
        }

        // Date row
        Button calendarButton = (Button) header.findViewById(R.id.diaryRowDatePickerButton);
        View nextButton = header.findViewById(R.id.diaryRowDatePickerNextButton);
        View prevButton = header.findViewById(R.id.diaryRowDatePickerPreviousButton);
        // Clicks from all four header controls go to onClick, which dispatches by view id.
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        // Re-enables the week arrows that handlePrevWeekClick and handleNextWeekClick disabled,
        // once the list is redrawn after a task finishes.
        nextButton.setEnabled(true);
        prevButton.setEnabled(true);
        calendarButton.setOnClickListener(this);
        // Check if week contains parts of other month(s)
        if (mDateTime.getMonthOfYear() != mDateTime.plusDays(6).getMonthOfYear()) {
            calendarButton.setText(Utils.getEngDateString("dX MMM '-' ", mDateTime, true)
                    + Utils.getEngDateString("dX MMM", mDateTime.plusDays(6), true));
        } else {
            calendarButton.setText(Utils.getEngDateString("dX '-' ", mDateTime, true)
                    + Utils.getEngDateString("dX MMMM", mDateTime.plusDays(6), true));
        }

        // Weekly total row
        TextView planBar = (TextView) header.findViewById(R.id.diaryRowPlanBar);
        TextView doneBar = (TextView) header.findViewById(R.id.diaryRowDoneBar);
        TextView planDurationText = (TextView) header.findViewById(R.id.diaryRowPlanDuration);
        TextView doneDurationText = (TextView) header.findViewById(R.id.diaryRowDoneDuration);
        planDurationText.setText(Utils.getHMM(weeklyPlan));
        doneDurationText.setText(Utils.getHMM(weeklyDone));
        // The larger weekly total gets the full bar width and the other is scaled against it; with
        // plan 300 and done 150 the done bar is half as wide.
        int greaterDuration = weeklyPlan > weeklyDone ? weeklyPlan : weeklyDone;
        // The available width comes from Utils given 56 + 56, so the bars fit beside the other
        // columns of the row.
        int maxWidth = Utils.getDisplayWidthInPixels(getActivity(), 56 + 56);
        int planBarWidth = getBarWidth(maxWidth, greaterDuration, weeklyPlan);
        int doneBarWidth = getBarWidth(maxWidth, greaterDuration, weeklyDone);
        planBar.setWidth(planBarWidth);
        doneBar.setWidth(doneBarWidth);
        // A zero total hides its bar but keeps its space; when both totals are zero, getBarWidth
        // also returns 0.
        doneBar.setVisibility(weeklyDone == 0 ? View.INVISIBLE : View.VISIBLE);
        planBar.setVisibility(weeklyPlan == 0 ? View.INVISIBLE : View.VISIBLE);

        // Tapping the totals row opens the weekly summary through handleWeeklyTotalClick.
        header.findViewById(R.id.diaryTotalRowSelector).setOnClickListener(this);

        return header;
    }

    /**
     * Looks up the fragment at view pager position 0 by its tag; the result can be null if that
     * fragment is not attached, so callers check it.
     */
    private MainFragment getMainFragment() {
        return (MainFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(Utils.getFragmentTagFromViewPager(R.id.pelnenixViewPager, 0));
    }

    /**
     * The dialog opens on the current Monday and reports the chosen day back through
     * onCalendarDateSet.
     */
    private void showCalendar() {
        CalendarFragment calendarDialog = CalendarFragment.newInstance(mDateTime.getMillis());
        calendarDialog.setOnDateSetListener(this);
        // The calendar starts weeks on Sunday only when the app's date format is exactly
        // "mm/dd/yyyy".
        boolean shouldStartOnSunday = App.getFormat().getDate().equals("mm/dd/yyyy");
        calendarDialog.setFirstDayOfWeek(shouldStartOnSunday);
        calendarDialog.show(getChildFragmentManager(), CalendarFragment.class.getSimpleName());
    }

    private void handleCalendarClick() {
        showCalendar();
    }

    /**
     * Ids not listed here are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.diaryRowDatePickerNextButton:
                handleNextWeekClick(view);
                break;
            case R.id.diaryRowDatePickerPreviousButton:
                handlePrevWeekClick(view);
                break;
            case R.id.diaryRowDatePickerButton:
                handleCalendarClick();
                break;
            case R.id.diaryTotalRowSelector:
                handleWeeklyTotalClick();
                break;
        }
    }

    private void handlePrevWeekClick(View view) {
        // The arrow stays disabled until populateListHeader enables it again, which blocks
        // repeated taps while the new week loads.
        view.setEnabled(false);
        DateTime newDate = mDateTime.minusWeeks(1);
        // Routed through onCalendarDateSet so arrow navigation and calendar picks share the same
        // Monday normalisation and reload.
        onCalendarDateSet(newDate.getYear(), newDate.getMonthOfYear(), newDate.getDayOfMonth());
    }

    private void handleNextWeekClick(View view) {
        view.setEnabled(false);
        DateTime newDate = mDateTime.plusWeeks(1);
        onCalendarDateSet(newDate.getYear(), newDate.getMonthOfYear(), newDate.getDayOfMonth());
    }

    /**
     * Passes the shown Monday as a "yyyy-MM-dd" string under the "date" extra.
     */
    private void handleWeeklyTotalClick() {
        Intent intent = new Intent(getActivity(), WeeklySummaryActivity.class);
        intent.putExtra("date", mDateTime.toString("yyyy-MM-dd"));
        startActivity(intent);
    }

    @Override
    public void onCalendarDateSet(int year, int monthOfYear, int dayOfMonth) {
        // Any day the user picks is moved to its week's Monday; picking Friday of the shown week
        // gives the same Monday, so nothing reloads.
        DateTime newDate = mDateTime.withDate(year, monthOfYear, dayOfMonth).withDayOfWeek(1);
        // Reloading only on a real change avoids rebuilding the adapter and restarting five tasks
        // for the same week.
        if (!newDate.equals(mDateTime)) {
            mDateTime = newDate;
            // Replace diary items with new mappings
            initDiary();
            executeTasks(Constants.UPDATE_SHORT);
        }
    }

    /**
     * Executes data loader tasks which fill the diary items of the adapter.
     */
    private void executeTasks(int updateInterval) {
        // Each task captures the current mAdapter when it is constructed, so these calls must come
        // after initDiary when the week changes.
        Utils.execute(new LoadWorkoutsTask(getActivity()), new Integer[]{updateInterval});
        Utils.execute(new LoadDailyMetricsNotesTask(getActivity()), new Integer[]{updateInterval});
        Utils.execute(new LoadHealthProblemsTask(getActivity()), new Integer[]{updateInterval});
        Utils.execute(new LoadEventsCompetitionsTask(getActivity()), new Integer[]{updateInterval});
        Utils.execute(new LoadTestResultsTask(getActivity()), new Integer[]{updateInterval});
    }

    /**
     * A pull-to-refresh forces downloads by passing UPDATE_FORCE instead of the short interval
     * used on start and week changes.
     */
    @Override
    public void onRefresh() {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            executeTasks(Constants.UPDATE_FORCE);
        } else {
            // Without a network no task starts, so the spinner that the pull gesture showed would
            // never be hidden by a task callback.
            mPullToRefreshLayout.setRefreshing(false);
            NetworkUtils.showNoNetworkConnectionDialog(getActivity());
        }

        // The event is logged whether or not the refresh could run.
        LogUtils.onEvent(getActivity(), "Diary Pull To Refresh");
    }

    /**
     * Scales a duration to a bar width relative to the largest duration; with maxWidth 300,
     * greaterDuration 120 and duration 90 the result is 90 * 300 / 120 = 225.
     */
    public int getBarWidth(int maxWidth, int greaterDuration, int duration) {
        if (greaterDuration == 0) {
            return 0;
        }

        // Multiplying before dividing keeps precision until the final integer division, which
        // truncates; the zero check above avoids dividing by zero.
        return (duration * maxWidth) / greaterDuration;
    }


    /**
     * Resets one kind of data on every day of the current adapter, so a reload replaces earlier
     * results rather than adding to them.
     */
    private void clearDiaryItems(DiaryItem.Type type) {
        for (String key : mAdapter.keySet()) {
            DiaryItem item = mAdapter.get(key);
            switch (type) {
                case WORKOUTS:
                    item.clearWorkouts();
                    break;
                case DAILY_METRICS:
                    item.setHasDailyMetrics(false);
                    break;
                case DAILY_NOTES:
                    item.setHasDailyNote(false);
                    break;
                case HEALTH_PROBLEMS:
                    item.setHasHealthProblem(false);
                    break;
                case EVENTS:
                    item.setHasEvents(false);
                    break;
                case COMPETITIONS:
                    item.setHasCompetitions(false);
                    break;
                case TEST_RESULTS:
                    item.setHasTestResults(false);
                    break;
            }
        }
    }

    /**
     * Shared base for the five loaders: it counts running tasks, shows the spinner when a download
     * starts, and redraws the list when a task ends.
     */
    private abstract class DiaryLoaderTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {
        public Context context;
        /**
         * Taken from the application context and used for the data controller in the background.
         */
        public App spl;
        // The diary map this task was started for. A week change replaces mAdapter.
        public final DiaryAdapter weekAdapter = mAdapter;

        /**
         * Passes through to the subclass constructors; the weekAdapter field initializer has
         * already captured mAdapter by the time this body runs.
         */
        public DiaryLoaderTask(Context context) {
            this.context = context;
            spl = (App) context.getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the count includes the task from the
            // moment it starts.
            mRunningTasksCount++;
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            super.onProgressUpdate(values);

            // publishProgress is called right before each download, so the spinner appears only
            // when network work actually happens; isAlive guards against touching views when it
            // does not hold.
            if (isAlive) {
                mPullToRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            // Decremented even when isAlive does not hold, so the count returns to zero.
            mRunningTasksCount--;

            // Update list
            if (isAlive) {
                // Subclasses fill the items before calling this method, so initList redraws rows
                // and header totals with the new data.
                initList();

                // Hide only if all tasks are done
                if (mRunningTasksCount == 0) {
                    mPullToRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Loads events and competitions and marks every day that falls within one of them.
     */
    private class LoadEventsCompetitionsTask extends DiaryLoaderTask<Integer, Void, List<DiaryItem>> {
        private List<Event> eventList;
        private List<Competition> competitionList;

        public LoadEventsCompetitionsTask(Context context) {
            super(context);
        }

        @Override
        protected List<DiaryItem> doInBackground(Integer... params) {
            int updateInterval = params[0];

            int userId = PrefUtils.getUserId(context);
            String userToken = PrefUtils.getAgreement(context);

            // Events and competitions each have their own LastUpdate record for the week, so each
            // can be downloaded on its own schedule.
            LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.EVENTS, mDateTime);

            if (NetworkUtils.isNetworkAvailable(context)
                    && lastUpdate.shouldUpdate(updateInterval)) {
                publishProgress();
                SyncUtils.downloadEvents(context, mDateTime, userId, userToken);
                // The record is saved only after the download call returns.
                spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
            }

            lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.COMPETITIONS, mDateTime);

            if (NetworkUtils.isNetworkAvailable(context)
                    && lastUpdate.shouldUpdate(updateInterval)) {
                publishProgress();
                SyncUtils.downloadCompetitions(context, mDateTime, userId, userToken);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
            }

            // The lists are read from the local database whether or not a download happened, so
            // cached data shows offline.
            eventList = spl.getDataController().loadEventsForWeek(mDateTime);
            competitionList = spl.getDataController().loadCompetitionsForWeek(mDateTime);

            // The result is unused; the lists travel to onPostExecute through the task's fields.
            return null;
        }

        @Override
        protected void onPostExecute(List<DiaryItem> result) {
            // The shared DiaryItems are filled on the UI thread. The list picks up the changes
            // through initList.
            if (weekAdapter == mAdapter) {
                populateDiaryWithEventsCompetitions(eventList, competitionList);
            }

            super.onPostExecute(result);
        }

        /**
         * Clears the old flags first, then compares every day with every item.
         */
        private void populateDiaryWithEventsCompetitions(List<Event> events, List<Competition> competitions) {
            clearDiaryItems(DiaryItem.Type.EVENTS);
            clearDiaryItems(DiaryItem.Type.COMPETITIONS);

            for (String diaryDate : mAdapter.keySet()) {
                for (Event event : events) {
                    DateTime eventStartDate = new DateTime(event.getStartDate()).withTimeAtStartOfDay();
                    DateTime eventEndDate = new DateTime(event.getEndDate()).withTimeAtStartOfDay();
                    DateTime diaryKeyDate = new DateTime(diaryDate).withTimeAtStartOfDay();

                    // The range is inclusive at both ends: an event from Tuesday to Thursday marks
                    // Tuesday, Wednesday and Thursday.
                    if ((eventStartDate.isBefore(diaryKeyDate) || eventStartDate.isEqual(diaryKeyDate))
                            && (eventEndDate.isAfter(diaryKeyDate) || eventEndDate.isEqual(diaryKeyDate))) {
                        mAdapter.get(diaryDate).setHasEvents(true);
                    }
                }

                for (Competition competition : competitions) {
                    DateTime competitionStartDate = new DateTime(competition.getStartDate()).withTimeAtStartOfDay();
                    DateTime competitionEndDate = new DateTime(competition.getEndDate()).withTimeAtStartOfDay();
                    DateTime diaryKeyDate = new DateTime(diaryDate).withTimeAtStartOfDay();

                    if ((competitionStartDate.isBefore(diaryKeyDate) || competitionStartDate.isEqual(diaryKeyDate))
                            && (competitionEndDate.isAfter(diaryKeyDate) || competitionEndDate.isEqual(diaryKeyDate))) {
                        mAdapter.get(diaryDate).setHasCompetitions(true);
                    }
                }
            }
        }
    }

    /**
     * Loads health problems and marks each day that lies within a problem's period.
     */
    private class LoadHealthProblemsTask extends DiaryLoaderTask<Integer, Void, List<DiaryItem>> {
        private List<HealthProblem> problemList;

        public LoadHealthProblemsTask(Context context) {
            super(context);
        }

        @Override
        protected List<DiaryItem> doInBackground(Integer... params) {
            int updateInterval = params[0];

            int userId = PrefUtils.getUserId(context);
            String userToken = PrefUtils.getAgreement(context);

            LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.HEALTH_PROBLEMS, mDateTime);

            if (NetworkUtils.isNetworkAvailable(context)
                    && lastUpdate.shouldUpdate(updateInterval)) {
                publishProgress();
                SyncUtils.downloadHealthProblems(context, mDateTime, userId, userToken);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
            }

            // Loaded from the local database whether or not a download ran.
            problemList = spl.getDataController().loadHealthProblemsForWeek(mDateTime);

            return null;
        }

        @Override
        protected void onPostExecute(List<DiaryItem> result) {
            // Results for a week that has since been replaced are dropped; super still runs to
            // update the count and spinner.
            if (weekAdapter == mAdapter) {
                populateDiaryWithHealthProblems(problemList);
            }

            super.onPostExecute(result);
        }

        /**
         * A problem with no end date marks every shown day on or after its start.
         */
        private void populateDiaryWithHealthProblems(List<HealthProblem> healthProblems) {
            clearDiaryItems(DiaryItem.Type.HEALTH_PROBLEMS);

            for (String diaryDate : mAdapter.keySet()) {
                for (HealthProblem problem : healthProblems) {
                    // Times are cut to the start of the day so a problem starting at any hour
                    // still counts on that day.
                    DateTime eventStartDate = new DateTime(problem.getStartDate()).withTimeAtStartOfDay();
                    DateTime eventEndDate = null;
                    if (problem.getEndDate() != null) {
                        eventEndDate = new DateTime(problem.getEndDate()).withTimeAtStartOfDay();
                    }
                    DateTime diaryKeyDate = new DateTime(diaryDate).withTimeAtStartOfDay();

                    // Without an end date the problem lasts from its start onwards
                    if ((eventStartDate.isBefore(diaryKeyDate) || eventStartDate.isEqual(diaryKeyDate))
                            && eventEndDate == null) {
                        mAdapter.get(diaryDate).setHasHealthProblem(true);
                    // Else, if the diary's current date falls into the problem's period, show an icon
                    } else if ((eventStartDate.isBefore(diaryKeyDate) || eventStartDate.isEqual(diaryKeyDate))
                            && (eventEndDate.isAfter(diaryKeyDate) || eventEndDate.isEqual(diaryKeyDate))) {
                        // When an end date exists the check is inclusive: start on or before the
                        // day and end on or after it.
                        mAdapter.get(diaryDate).setHasHealthProblem(true);
                    }
                }
            }
        }
    }

    /**
     * Loads daily metrics and notes into mapped diary.
     */
    private class LoadDailyMetricsNotesTask extends DiaryLoaderTask<Integer, Void, List<DiaryItem>> {
        /**
         * Filled in doInBackground and read in onPostExecute.
         */
        private List<DailyMetric> metricList;
        private List<DailyNote> noteList;

        public LoadDailyMetricsNotesTask(Context context) {
            super(context);
        }

        /**
         * Daily metrics and notes are downloaded under separate LastUpdate records, each only when
         * the network is up and its record allows.
         */
        @Override
        protected List<DiaryItem> doInBackground(Integer... params) {
            int updateInterval = params[0];
            int userId = PrefUtils.getUserId(context);
            String userToken = PrefUtils.getAgreement(context);

            LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.DAILY_METRICS, mDateTime);

            if (NetworkUtils.isNetworkAvailable(context)
                    && lastUpdate.shouldUpdate(updateInterval)) {
                publishProgress();
                SyncUtils.downloadDailyMetrics(context, mDateTime, userId, userToken);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
            }

            lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.DAILY_NOTES, mDateTime);

            if (NetworkUtils.isNetworkAvailable(context)
                    && lastUpdate.shouldUpdate(updateInterval)) {
                publishProgress();
                SyncUtils.downloadDailyNotes(context, mDateTime, userId, userToken);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
            }

            metricList = spl.getDataController().loadDailyMetricsForWeek(mDateTime);
            // Loads daily notes for the week with the arguments 0 and 1 passed to the data
            // controller.
            noteList = spl.getDataController().loadDailyNotesForWeek(mDateTime, 0, 1);

            return null;
        }

        @Override
        protected void onPostExecute(List<DiaryItem> diaryItems) {
            if (weekAdapter == mAdapter) {
                populateDiaryWithDailyMetricsNotes(metricList, noteList);
            }

            // Called after the items are filled, so initList already sees the new flags.
            super.onPostExecute(diaryItems);

            // Called once the loaded lists have been applied to the items and the list redrawn.
            spl.getDataController().closeRequest();

            // When isAlive holds, asks the main fragment, if attached, to run its daily metrics
            // task after this load.
            if (isAlive) {
                MainFragment f = getMainFragment();
                if (f != null) {
                    f.executeDailyMetricsTask();
                }
            }
        }

        /**
         * A day gets a metrics flag only for a metric with health data, and a note flag only for a
         * note with notes; dates match as exact strings.
         */
        private void populateDiaryWithDailyMetricsNotes(List<DailyMetric> metricList, List<DailyNote> noteList) {
            clearDiaryItems(DiaryItem.Type.DAILY_METRICS);
            clearDiaryItems(DiaryItem.Type.DAILY_NOTES);

            for (String diaryDate : mAdapter.keySet()) {
                for (DailyMetric metric : metricList) {
                    if (diaryDate.equals(metric.getDate()) && metric.hasHealthData()) {
                        mAdapter.get(diaryDate).setHasDailyMetrics(true);
                    }
                }

                for (DailyNote note : noteList) {
                    if (diaryDate.equals(note.getDate()) && note.hasNotes()) {
                        mAdapter.get(diaryDate).setHasDailyNote(true);
                    }
                }
            }
        }
    }

    /**
     * Loads planned and done workouts into mapped diary.
     */
    private class LoadWorkoutsTask extends DiaryLoaderTask<Integer, Void, Void> {
        /**
         * Matched workouts are removed from these lists during population, so the lists hold only
         * workouts not placed on a shown day afterwards.
         */
        private List<Workout> doneList;
        private List<Workout> planList;

        public LoadWorkoutsTask(Context context) {
            super(context);
        }

        /**
         * The done and planned downloads each depend on their own LastUpdate record.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            int updateInterval = params[0];

            int userId = PrefUtils.getUserId(context);
            String userToken = PrefUtils.getAgreement(context);

            LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.DONE_WORKOUTS, mDateTime);

            // Download data if needed
            if (NetworkUtils.isNetworkAvailable(context)
                    && lastUpdate.shouldUpdate(updateInterval)) {
                publishProgress();
                // Runs SyncService.syncWorkouts before the week's done workouts are downloaded.
                SyncService.syncWorkouts(context, userId, userToken);
                SyncUtils.downloadDoneWorkouts(context, mDateTime, userId, userToken);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
            }

            lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.PLANNED_WORKOUTS, mDateTime);

            // Download data if needed
            if (NetworkUtils.isNetworkAvailable(context)
                    && lastUpdate.shouldUpdate(updateInterval)) {
                publishProgress();
                SyncUtils.downloadPlannedWorkouts(context, mDateTime, userId, userToken);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
            }

            // Two reads with different argument pairs fill the done and planned lists.
            doneList = spl.getDataController().loadWorkoutsForWeek(mDateTime, 1, 0);

            planList = spl.getDataController().loadWorkoutsForWeek(mDateTime, 2, 3);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Unlike the other loaders this also requires isAlive, because populating reads the
            // display width through getActivity.
            if (isAlive && weekAdapter == mAdapter) {
                populateDiaryWithWorkouts(planList, doneList);
            }

            // Runs after population so initList recalculates the weekly totals from the new
            // durations.
            super.onPostExecute(aVoid);

            // When isAlive holds, the main fragment, if attached, refreshes its next-workout and
            // weekly-total data after the diary has loaded.
            if (isAlive) {
                MainFragment f = getMainFragment();
                if (f != null) {
                    f.executeNextWorkoutTask();
                    f.executeWeeklyTotalTask();
                }
            }
        }

        // Note: removes the matched workouts from the given lists
        private void populateDiaryWithWorkouts(List<Workout> planList, List<Workout> doneList) {
            // Removes the days' previous workouts so a reload does not duplicate them.
            clearDiaryItems(DiaryItem.Type.WORKOUTS);

            // Largest single-day plan or done total in the week; every day's bars are scaled
            // against it.
            int maxDuration = 0;
            // This width is computed from 56 + 50, so day bars can differ in maximum width from
            // the header bars.
            int maxWidth = Utils.getDisplayWidthInPixels(getActivity(), 56 + 50);

            // Day keys and workout dates are compared as exact strings.
            for (String diaryDate : mAdapter.keySet()) {
                int planDuration = 0;
                int doneDuration = 0;

                // The iterator's remove is used because removing from the list inside a for-each
                // loop would throw ConcurrentModificationException.
                for (Iterator<Workout> iterator = planList.iterator(); iterator.hasNext(); ) {
                    Workout workout = iterator.next();

                    if (workout.getDate().equals(diaryDate)) {
                        planDuration += workout.getDuration();
                        mAdapter.get(diaryDate).addPlan(workout);
                        iterator.remove();
                    }
                }

                for (Iterator<Workout> iterator = doneList.iterator(); iterator.hasNext(); ) {
                    Workout workout = iterator.next();

                    if (workout.getDate().equals(diaryDate)) {
                        doneDuration += workout.getDuration();
                        mAdapter.get(diaryDate).addDone(workout);
                        iterator.remove();
                    }
                }

                // With Monday plan 60 and done 45 and Tuesday plan 90, maxDuration ends at 90.
                if (doneDuration > maxDuration) {
                    maxDuration = doneDuration;
                }

                if (planDuration > maxDuration) {
                    maxDuration = planDuration;
                }

                // The summed durations are what getWeeklyPlanDone later adds up for the header.
                mAdapter.get(diaryDate).setPlanDuration(planDuration);
                mAdapter.get(diaryDate).setDoneDuration(doneDuration);
            }

            // Calculate bar widths for planned and done associated with each entry
            for (String diaryDate : mAdapter.keySet()) {
                // A second pass is needed because maxDuration is known only after every day has
                // been summed; in the example Monday's plan bar is 60 * maxWidth / 90.
                DiaryItem item = mAdapter.get(diaryDate);
                item.setDoneBarWidth(getBarWidth(maxWidth, maxDuration, item.getDoneDuration()));
                item.setPlanBarWidth(getBarWidth(maxWidth, maxDuration, item.getPlanDuration()));

                // Each day keeps the shared maximum too, so every row uses the same scale.
                item.setMaxDuration(maxDuration);
            }
        }
    }

    /**
     * Loads test results and flags every day that has one.
     */
    private class LoadTestResultsTask extends DiaryLoaderTask<Integer, Void, Void> {
        private List<TestResult> testResults;

        public LoadTestResultsTask(Context context) {
            super(context);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int updateInterval = params[0];

            int userId = PrefUtils.getUserId(context);
            String userToken = PrefUtils.getAgreement(context);

            LastUpdate lastUpdate = spl.getDataController().loadLastUpdate(LastUpdate.TEST_RESULTS, mDateTime);

            if (NetworkUtils.isNetworkAvailable(context) && lastUpdate.shouldUpdate(updateInterval)) {
                publishProgress();
                SyncUtils.downloadTestResults(context, mDateTime, userId, userToken);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(lastUpdate);
            }

            // Reads the week's test results from the local database with the arguments 1 and 0,
            // whether or not a download ran.
            testResults = spl.getDataController().loadTestResultsForWeek(mDateTime, 1, 0);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Drops results for a replaced week but still calls super so the running count stays
            // correct.
            if (weekAdapter == mAdapter) {
                populateDiaryWithTestResults(testResults);
            }

            super.onPostExecute(result);
        }

        private void populateDiaryWithTestResults(List<TestResult> testResults) {
            clearDiaryItems(DiaryItem.Type.TEST_RESULTS);

            for (String diaryDate : mAdapter.keySet()) {
                for (TestResult testResult : testResults) {
                    // A day is flagged when at least one result's date string equals its key;
                    // further matches only set the flag again.
                    if (diaryDate.equals(testResult.getDate())) {
                        mAdapter.get(diaryDate).setHasTestResults(true);
                    }
                }
            }
        }
    }
}
