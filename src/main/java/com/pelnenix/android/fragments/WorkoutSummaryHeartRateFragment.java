/*
 * Shows a workout's heart-rate readings split into fixed time windows, with the window length
 * picked from seven choices by a seek bar. onViewCreated restores the saved window index from
 * preferences, builds the list, footer and seek bar, fills the footer from the workout, and starts
 * an HrSplitsLoader. Each later seek-bar change starts another loader. The loader walks the
 * hosting WorkoutSummaryActivity's waypoints off the main thread and then replaces the adapter's
 * contents. The index is written back to preferences in onDestroyView.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.activities.WorkoutSummaryActivity;
import com.pelnenix.android.adapters.HrSplitAdapter;
import com.pelnenix.android.data.MathUtilsHelper;
import com.pelnenix.android.data.Split;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.MathUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WorkoutSummaryHeartRateFragment extends PelnenixBaseFragment implements SeekBar.OnSeekBarChangeListener {

    private final static String TAG = WorkoutSummaryHeartRateFragment.class.getSimpleName();
    /**
     * Window lengths in minutes. They share indexes with mTimeLabels and with seek-bar positions 0
     * to 6. The loader multiplies the chosen value by 60000, so index 0 becomes 30000 ms.
     */
    private static final double[] mTimeValuesMinutes = {0.5d, 1d, 5d, 10d, 15d, 30d, 60d};
    private static final String[] mTimeLabels = {"30 sec", "1 min", "5 min", "10 min", "15 min", "30 min", "60 min"};
    private static final int DEFAULT_INDEX = 3; // default -> 10 min
    private ArrayAdapter<Split> mAdapter;
    /**
     * Lowest reading seen by any loader run. Starting at Integer.MAX_VALUE lets the first Math.min
     * take the reading. Nothing in this class resets it, so later runs can only lower it.
     */
    private int mMinimumHeartRate = Integer.MAX_VALUE;
    /**
     * Set in initFields only when the workout's max heart rate is valid; otherwise it keeps its
     * earlier value, 0 at first.
     */
    private int mMaximumHeartRate;
    private TextView mSplitRangeView;
    private int mProgress;

    public static Fragment newInstance(Bundle args) {
        Fragment f = new WorkoutSummaryHeartRateFragment();
        f.setArguments(args);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.workout_summary_hr_split_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences settings = getActivity().getSharedPreferences("UserPrefs", Activity.MODE_PRIVATE);
        // The "heartRateProgress" key is shared with onDestroyView. The index must be read before
        // initViews, which positions the seek bar from it.
        mProgress = settings.getInt("heartRateProgress", DEFAULT_INDEX);

        initViews();
        initListeners();
        initFields(getApp().getDataController().loadWorkoutById(getArguments().getLong("workoutId"), false, false));
        // initViews set the seek bar's progress before initListeners attached this fragment, so
        // that setProgress started nothing; this call starts the first calculation.
        calculateSplitsForProgress(mProgress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SharedPreferences settings = getActivity().getSharedPreferences("UserPrefs", Activity.MODE_PRIVATE);
        // commit() writes synchronously, so the index is stored before the view goes away.
        settings.edit().putInt("heartRateProgress", mProgress).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the footer from a fresh load each time the fragment starts; on first creation
        // this repeats the load done in onViewCreated.
        initFields(getApp().getDataController().loadWorkoutById(getArguments().getLong("workoutId"), false, false));
    }

    private void initViews() {
        mAdapter = new HrSplitAdapter(getActivity(), new ArrayList<Split>());
        ListView list = (ListView) getView().findViewById(R.id.summaryHrSplitList);

        // footer
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.hr_split_footer, list, false);
        // The footer is added as not selectable.
        list.addFooterView(footerView, null, false);

        list.setAdapter(mAdapter);

        mSplitRangeView = (TextView) getView().findViewById(R.id.summaryHrSplitRangeView);
        SeekBar seekBar = (SeekBar) getView().findViewById(R.id.summaryHrSplitSeekBar);
        // Positions 0 to length-1 are used directly as indexes into mTimeValuesMinutes and
        // mTimeLabels.
        seekBar.setMax(mTimeValuesMinutes.length - 1);
        seekBar.setProgress(mProgress);
    }

    private void initFields(Workout workout) {
        if (Utils.isValidHeartRate(workout.getAverageHR())) {
            initFooterField(R.id.hrSplitFooterAvg, String.valueOf(workout.getAverageHR()));
        }

        if (Utils.isValidHeartRate(workout.getMaxHR())) {
            mMaximumHeartRate = workout.getMaxHR();
        }

        initFooterField(R.id.hrSplitFooterTime, Utils.getHMMSS(workout.getDuration().intValue()));
    }

    private void initFooterField(int viewId, String value) {
        ((TextView) getView().findViewById(viewId)).setText(value);
    }

    private List<Waypoint> getWaypoints() {
        return ((WorkoutSummaryActivity) getActivity()).getWaypoints();
    }

    private void initListeners() {
        ((SeekBar) getView().findViewById(R.id.summaryHrSplitSeekBar)).setOnSeekBarChangeListener(this);

    }

    private class HrSplitsLoader extends AsyncTask<Void, Split, List<Split>> {

        private int timeValue;
        private int progress;

        private HrSplitsLoader(int progress) {
            this.progress = progress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSplitRangeView.setText(mTimeLabels[progress]);
            // Converts minutes to milliseconds on the main thread before the background pass;
            // index 3 is 10 min, so 600000 ms.
            timeValue = (int) (mTimeValuesMinutes[progress] * 60000);
        }

        @Override
        protected List<Split> doInBackground(Void... params) {
            List<Split> splits = new ArrayList<Split>();
            MathUtilsHelper mathUtilsHelper = MathUtils.obtainHelper();
            int totalTime = timeValue;
            long start = System.currentTimeMillis();
            // Windows are measured from the first waypoint's time, whether or not that waypoint
            // has a reading. An empty waypoint list makes get(0) throw.
            long splitStart = getWaypoints().get(0).getTime();
            int rangeStart = Integer.MAX_VALUE;
            int rangeEnd = Integer.MIN_VALUE;
            Waypoint prevWaypoint = null;
            int avgHr = 0;
            for (Waypoint waypoint : getWaypoints()) {
                if (waypoint.hasHeartRate()) {
                    // The first waypoint with a reading only seeds prevWaypoint. Its own heart
                    // rate enters neither the range nor the minimum; it counts only in the next
                    // pair's weighted average.
                    if (prevWaypoint != null) {
                        avgHr = MathUtils.weightedAverageHeartRate(prevWaypoint, waypoint, mathUtilsHelper);
                        rangeEnd = Math.max(waypoint.getHr(), rangeEnd);
                        rangeStart = Math.min(waypoint.getHr(), rangeStart);
                        mMinimumHeartRate = Math.min(waypoint.getHr(), mMinimumHeartRate);

                        // Closes every window boundary this reading reaches or passes. Example:
                        // with 1 min windows and splitStart 1000, a reading at 61000 closes the
                        // window ending at 60000 ms. If the next reading is at 190000, two windows
                        // close at once, and the second gets the reset bounds Integer.MAX_VALUE
                        // and Integer.MIN_VALUE.
                        while (waypoint.getTime() >= totalTime + splitStart) {
                            // The split's time is the window's end as elapsed ms since splitStart,
                            // paired with the latest pairwise weighted average.
                            splits.add(new Split(totalTime, rangeText(rangeStart, rangeEnd), avgHr));
                            totalTime += timeValue;
                            rangeStart = Integer.MAX_VALUE;
                            rangeEnd = Integer.MIN_VALUE;
                            // A new helper is obtained per window, so averages in the next window
                            // use their own helper.
                            mathUtilsHelper = MathUtils.obtainHelper();
                        }
                    }
                    prevWaypoint = waypoint;
                }
            }
            // Readings after the last full window form a shorter trailing window.
            if (rangeEnd != Integer.MIN_VALUE) {
                // Its time is the last reading's offset from splitStart, not a window length.
                // prevWaypoint is non-null here because rangeEnd only changes once prevWaypoint is
                // set.
                splits.add(new Split((int) (prevWaypoint.getTime() - splitStart), rangeText(rangeStart, rangeEnd), avgHr));
            }
            LogUtils.Logger.d(TAG, "Calculating heart rate splits took: " + (System.currentTimeMillis() - start) + " ms");
            return splits;
        }

        @Override
        protected void onPostExecute(List<Split> splits) {
            super.onPostExecute(splits);
            // When isAlive is false, the results are dropped and no view is touched.
            if (isAlive) {
                // The footer range comes from the fields, not from this run's windows: the lowest
                // reading seen so far and the workout's max.
                initFooterField(R.id.hrSplitFooterRange, rangeText(mMinimumHeartRate, mMaximumHeartRate));
                // Clears before adding, so runs for different window lengths never mix in the
                // list.
                mAdapter.clear();
                for (Split split : splits) {
                    mAdapter.add(split);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /** "low - high", or "---" when either is no valid heart rate. */
    private static String rangeText(int low, int high) {
        if (!Utils.isValidHeartRate(low) || !Utils.isValidHeartRate(high)) {
            return "---";
        }
        return low + " - " + high;
    }

    private void calculateSplitsForProgress(int progress) {
        mProgress = progress;
        // Each call starts a new loader; nothing here cancels an earlier one, and each loader that
        // finishes replaces the list.
        new HrSplitsLoader(progress).execute();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for both user and programmatic changes, since fromUser is not checked.
        calculateSplitsForProgress(progress);
    }
}
