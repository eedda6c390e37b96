/*
 * Shows a workout's pace or speed split by distance. The seek bar picks one of seven split
 * lengths, and App.isImperial() picks the metric or imperial tables. onViewCreated restores the
 * saved index and speed/pace choice, builds the list, footer and seek bar, fills the footer
 * totals, and starts a SplitLoader. Seek-bar moves and taps on the toggle start new loaders. The
 * loader cuts the hosting activity's waypoints into Split objects off the main thread,
 * interpolating time where a segment crosses a boundary, and then replaces the adapter's contents.
 * Tapping a split opens WorkoutSummaryMapActivity; the index and toggle are saved in
 * onDestroyView.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.WorkoutSummaryActivity;
import com.pelnenix.android.activities.WorkoutSummaryMapActivity;
import com.pelnenix.android.adapters.SplitAdapter;
import com.pelnenix.android.data.MathUtilsHelper;
import com.pelnenix.android.data.Split;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.utils.MathUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WorkoutSummarySplitFragment extends PelnenixBaseFragment implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private final static String TAG = WorkoutSummarySplitFragment.class.getSimpleName();
    /**
     * Split lengths in meters for each seek-bar position. The five unit and label arrays below
     * share these indexes, so all six arrays hold seven entries.
     */
    private static final int[] mSplitValuesMetric = {200, 400, 500, 1000, 2000, 5000, 10000};
    /**
     * Also in meters. Matching mDistanceValuesImperial, 402, 805 and 1609 are a quarter, half and
     * whole mile, rounded; the remaining entries stay kilometre-based.
     */
    private static final int[] mSplitValuesImperial = {402, 805, 1000, 1609, 2000, 5000, 10000};
    private static final String[] mSplitUnitsMetric = {
            "min/200m", "min/400m", "min/500m", "min/km", "min/2km", "min/5km", "min/10km"
    };
    private static final String[] mSplitUnitsImperial = {
            "min/1/4mi.", "min/1/2mi.", "min/km", "min/mile", "min/2K", "min/5K", "min/10K"
    };
    private static final String[] mDistanceValuesImperial = {
            "1/4 mile", "1/2 mile", "1 km", "1 mile", "2K", "5K", "10K"
    };
    private static final String[] mDistanceValuesMetric = {
            "200 m", "400 m", "500 m", "1 km", "2 km", "5 km", "10 km"
    };
    private static final int DEFAULT_INDEX = 3; // default -> 1 km / 1 mile
    private SplitAdapter mAdapter;
    private TextView mPaceSpeedLabel;
    private TextView mPaceSpeedUnits;
    private TextView mSplitUnits;
    private TextView mSplitRangeView;
    /**
     * Footer pace and speed strings. initFields sets them in the active unit system, and
     * onPostExecute shows one according to mShowSpeed.
     */
    private String mFooterPace;
    private String mFooterSpeed;
    private int mProgress;
    /**
     * true shows speed and false shows pace. calcSplitSpeed reads it on the loader's background
     * thread.
     */
    private boolean mShowSpeed;

    public static Fragment newInstance(Bundle args) {
        Fragment f = new WorkoutSummarySplitFragment();
        f.setArguments(args);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.workout_summary_split_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SharedPreferences settings = getActivity().getSharedPreferences("UserPrefs", Activity.MODE_PRIVATE);
        settings.edit()
                .putInt("mProgress", mProgress)
                .putBoolean("showSpeed", mShowSpeed)
                .commit();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences settings = getActivity().getSharedPreferences("UserPrefs", Activity.MODE_PRIVATE);
        // The saved index and toggle default to index 3 (1 km or 1 mile) with speed shown. They
        // are read before initViews, which positions the seek bar.
        mProgress = settings.getInt("mProgress", DEFAULT_INDEX);
        mShowSpeed = settings.getBoolean("showSpeed", true);
        initViews();
        initListeners();

        Workout workout = getApp().getDataController().loadWorkoutById(getArguments().getLong("workoutId"), true, false);
        initFields(workout);

        // The seek bar got its progress before the listener was attached, so this call computes
        // the first splits. initFields runs first because onPostExecute shows mFooterPace or
        // mFooterSpeed.
        calculateSplitsForProgress(mProgress);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the workout and refreshes the footer each time the fragment starts, for example
        // after returning from the map activity.
        Workout workout = getApp().getDataController().loadWorkoutById(getArguments().getLong("workoutId"), true, false);
        initFields(workout);
    }

    private void initViews() {
        mAdapter = new SplitAdapter(getActivity(), new ArrayList<Split>());
        ListView list = (ListView) getView().findViewById(R.id.summarySplitList);

        // footer
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.split_footer, null, false);
        list.addFooterView(footerView, null, false);

        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        mSplitRangeView = (TextView) getView().findViewById(R.id.summarySplitRangeView);
        SeekBar seekBar = (SeekBar) getView().findViewById(R.id.summarySplitSeekBar);
        // Uses the metric table's length, which matches the imperial table's seven entries.
        seekBar.setMax(mSplitValuesMetric.length - 1);
        seekBar.setProgress(mProgress);
        mPaceSpeedUnits = (TextView) getView().findViewById(R.id.splitPaceUnits);
        mPaceSpeedLabel = (TextView) getView().findViewById(R.id.splitTogglePaceSpeedLabel);
        mSplitUnits = (TextView) getView().findViewById(R.id.splitUnits);
        Animation blink = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
        getView().findViewById(R.id.splitTogglePaceSpeedLabel).startAnimation(blink);
    }

    private void initFooterField(int view, String value) {
        ((TextView) getView().findViewById(view)).setText(value);
    }

    private void initFields(Workout workout) {
        // footer data
        initFooterField(R.id.splitFooterTotalTime, Utils.getHMMSS(workout.getDuration().intValue()));
        if (Utils.isValidHeartRate(workout.getAverageHR())) {
            initFooterField(R.id.splitFooterAvgHeartRate, String.valueOf(workout.getAverageHR()));
        } else {
            initFooterField(R.id.splitFooterAvgHeartRate, "---");
        }

        // Footer values follow the unit setting at load time; the loader reads App.isImperial()
        // again when it runs.
        if (App.isImperial()) {
            mFooterPace = Utils.getMSS(workout.getPaceMile());
            mFooterSpeed = App.DF1.format(workout.getSpeedMile());
            initFooterField(R.id.splitFooterDistance, App.DF3.format(workout.getDistanceMile()));
        } else {
            mFooterPace = Utils.getMSS(workout.getPaceKM());
            mFooterSpeed = App.DF1.format(workout.getSpeedKM());
            initFooterField(R.id.splitFooterDistance, App.DF3.format(workout.getDistanceKM()));
        }
    }

    private List<Waypoint> getWaypoints() {
        return ((WorkoutSummaryActivity) getActivity()).getWaypoints();
    }

    private String calcSplitSpeed(double distance, double splitTime, boolean imperial) {
        // Meters over milliseconds gives m/s; for example, 1000 m in 300000 ms is about 3.33 m/s.
        // Both the pace and the displayed speed are derived from this value.
        double speedMeterPerSecond = distance / (splitTime / 1000);
        // After the conversion below it holds the pace in seconds per kilometre or per mile, as
        // the conversion names state.
        int paceSecondPerMeter;
        if (imperial) {
            paceSecondPerMeter = UnitConversions.paceSecondPerMeterToSecondPerMile(
                    UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(speedMeterPerSecond)
            );
            speedMeterPerSecond = UnitConversions.speedMeterPerSecondToMilePerHour(speedMeterPerSecond);
        } else {
            paceSecondPerMeter = UnitConversions.paceSecondPerMeterToSecondPerKilometer(
                    UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(speedMeterPerSecond)
            );
            speedMeterPerSecond = UnitConversions.speedMeterPerSecondToKilometerPerHour(speedMeterPerSecond);
        }
        // Both forms are computed, but only the one selected by mShowSpeed is returned, as a
        // formatted string.
        return mShowSpeed ? App.DF1.format(speedMeterPerSecond) : Utils.getMSS(paceSecondPerMeter);
    }

    private void togglePaceSpeed() {
        // Each Split stores its formatted speed or pace string, so toggling must recompute the
        // splits rather than only relabel the list.
        mShowSpeed = !mShowSpeed;
        calculateSplitsForProgress(mProgress);
    }

    private void initListeners() {
        ((SeekBar) getView().findViewById(R.id.summarySplitSeekBar)).setOnSeekBarChangeListener(this);
        getView().findViewById(R.id.splitTogglePaceSpeed).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Split split = (Split) adapterView.getItemAtPosition(i);

        // open map for split
        openMap(split);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.splitTogglePaceSpeed:
                togglePaceSpeed();
                break;
        }
    }

    private class SplitLoader extends AsyncTask<Void, Split, List<Split>> {

        private int splitValue;
        private int progress;
        private List<Waypoint> waypoints;

        private SplitLoader(int progress) {
            this.progress = progress;
            // The waypoints are fetched in the constructor, on the thread that creates the loader,
            // so doInBackground never calls getActivity().
            this.waypoints = getWaypoints();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (App.isImperial()) {
                mSplitUnits.setText(mSplitUnitsImperial[progress]);
                mSplitRangeView.setText(mDistanceValuesImperial[progress]);
                splitValue = mSplitValuesImperial[progress];

                // Imperial lengths that are whole thousands of meters are labelled km, the rest
                // mile. Index 3 is 1609, and 1609 % 1000 = 609, so it shows mile.
                if (mSplitValuesImperial[progress] % 1000 == 0) {
                    ((TextView) getView().findViewById(R.id.splitDistanceUnits)).setText("km");
                } else {
                    ((TextView) getView().findViewById(R.id.splitDistanceUnits)).setText("mile");
                }
            } else {
                mSplitUnits.setText(mSplitUnitsMetric[progress]);
                mSplitRangeView.setText(mDistanceValuesMetric[progress]);
                splitValue = mSplitValuesMetric[progress];
            }
        }

        @Override
        protected List<Split> doInBackground(Void... params) {
            MathUtilsHelper mathUtilsHelper = MathUtils.obtainHelper();
            Waypoint prevWaypoint = null;
            Waypoint prevHeartRateWaypoint = null;
            int avgHr = 0;
            List<Split> splits = new ArrayList<Split>();
            // The list starts with one open split that the loop fills. The open split is always
            // the last entry.
            Split currentSplit = new Split();
            splits.add(currentSplit);
            for(Waypoint waypoint : waypoints) {
                // Heart-rate and coordinate handling are independent: a waypoint may have either,
                // both or neither, and each kind keeps its own previous waypoint.
                if (waypoint.hasHeartRate()) {
                    if (prevHeartRateWaypoint != null) {
                        // avgHr is the latest pairwise weighted average. It is stamped onto the
                        // splits closed or created next.
                        avgHr = MathUtils.weightedAverageHeartRate(prevHeartRateWaypoint, waypoint, mathUtilsHelper);
                    }
                    prevHeartRateWaypoint = waypoint;
                }
                if (waypoint.hasCoordinates()) {
                    // The first waypoint with coordinates only becomes prevWaypoint; its
                    // getDistanceFromLast is not added.
                    if (prevWaypoint != null) {
                        // The segment reaches or passes the boundary, so its distance and time are
                        // divided in proportion to distance. Example: with a 1000 m split, the
                        // current split at 900 m and a segment of 250 m over 50000 ms, the
                        // overshoot is 150, the shortfall 100 and the percentage 0.4. The current
                        // split gains 100 m and 20000 ms.
                        if (currentSplit.getDist() + waypoint.getDistanceFromLast() >= splitValue) {
                            double newWaypointOverSplit = (currentSplit.getDist() + waypoint.getDistanceFromLast()) - splitValue;
                            double prevWaypointUnderSplit = splitValue - currentSplit.getDist();
                            long timeDiff = waypoint.getDurationFromLast();
                            double distanceDiff = waypoint.getDistanceFromLast();
                            double percentage = prevWaypointUnderSplit / distanceDiff;

                            // fill the current split up to the split boundary
                            currentSplit.setDur(currentSplit.getDur() + timeDiff * percentage);
                            currentSplit.setDist(currentSplit.getDist() + percentage * distanceDiff);
                            currentSplit.setTotalDist(currentSplit.getTotalDist() + percentage * distanceDiff);
                            currentSplit.setHr(avgHr);

                            // add whole splits covered by this waypoint
                            if (newWaypointOverSplit > 0) {
                                // time is one whole split's duration at this segment's rate: the
                                // overshoot's share of timeDiff, scaled from overshoot distance to
                                // splitValue. Example: with 900 m current and a 2600 m segment
                                // over 26000 ms, the overshoot is 2500 and time is 10000. The loop
                                // adds two full 1000 m splits, leaving 500.
                                double time = (1 - percentage) * timeDiff * splitValue / newWaypointOverSplit;
                                while (newWaypointOverSplit > splitValue) {
                                    int totalDistance = (int) currentSplit.getTotalDist();
                                    // A full split is exactly splitValue long, and its total
                                    // distance runs on from the previous split's total.
                                    currentSplit = new Split(splitValue, splitValue + currentSplit.getTotalDist(), time, avgHr);
                                    // start is the previous split's total distance, truncated to
                                    // an int.
                                    currentSplit.setStart(totalDistance);
                                    splits.add(currentSplit);
                                    newWaypointOverSplit -= splitValue;
                                }
                            }

                            // start remaining new split
                            percentage = newWaypointOverSplit / distanceDiff;
                            int totalDistance = (int) currentSplit.getTotalDist();
                            currentSplit = new Split(newWaypointOverSplit, newWaypointOverSplit + currentSplit.getTotalDist(), percentage * timeDiff, avgHr);
                            currentSplit.setStart(totalDistance);
                            splits.add(currentSplit);
                            // The helper is replaced at each boundary, so the heart-rate averages
                            // that follow use a new one.
                            mathUtilsHelper = MathUtils.obtainHelper();
                        } else {
                            // Below the boundary, the whole segment goes into the open split.
                            currentSplit.setDist(currentSplit.getDist() + waypoint.getDistanceFromLast());
                            currentSplit.setTotalDist(currentSplit.getTotalDist() + waypoint.getDistanceFromLast());
                            currentSplit.setDur(currentSplit.getDur() + waypoint.getDurationFromLast());
                        }
                    }
                    prevWaypoint = waypoint;
                }
                if (waypoint.hasHeartRate()) {
                    prevHeartRateWaypoint = waypoint;
                }
            }
            // The boundary code sets the heart rate only on splits it closes or creates, so the
            // open last split gets the final average here.
            currentSplit.setHr(avgHr);
            // Drops the last split when it has no distance, for example when no waypoint has
            // coordinates or the last boundary was hit exactly. The list may then be empty.
            if (currentSplit.getDist() == 0) {
                splits.remove(splits.size() - 1);
            }
            // The unit setting is read once, so every split is formatted in the same units.
            boolean imperial = App.isImperial();
            for (Split split : splits) {
                split.setSpeedPace(calcSplitSpeed(split.getDist(), split.getDur(), imperial));
            }
            return splits;
        }

        @Override
        protected void onProgressUpdate(Split... values) {
            super.onProgressUpdate(values);
            if (isAlive) {
                mAdapter.add(values[0]);
            }
        }

        @Override
        protected void onPostExecute(List<Split> splits) {
            super.onPostExecute(splits);
            // When isAlive is false, the results are dropped and no view is touched.
            if (isAlive) {
                String speedPaceUnits = "km/h";
                String paceUnits = "min/km";
                if (App.isImperial()) {
                    speedPaceUnits = "mph";
                    paceUnits = "min/mile";
                }

                // The footer value, header label and units follow mShowSpeed and the unit setting
                // at the time the loader finishes.
                if (mShowSpeed) {
                    initFooterField(R.id.splitFooterSpeedPace, mFooterSpeed);
                    mPaceSpeedLabel.setText("SPEED");
                    mPaceSpeedUnits.setText(speedPaceUnits);
                } else {
                    initFooterField(R.id.splitFooterSpeedPace, mFooterPace);
                    mPaceSpeedLabel.setText("PACE");
                    mPaceSpeedUnits.setText(paceUnits);
                }
                // Clears, then re-adds, so each run replaces the list built by the previous one.
                mAdapter.clear();
                for (Split split : splits) {
                    mAdapter.add(split);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void openMap(Split split) {
        Intent i = new Intent(getActivity(), WorkoutSummaryMapActivity.class);
        // The Split goes into the Intent as an extra, along with this fragment's workout id.
        i.putExtra("split", split);
        i.putExtra("workoutId", getArguments().getLong("workoutId"));
        startActivity(i);
    }

    private void calculateSplitsForProgress(int progress) {
        mProgress = progress;
        // mProgress is updated before the loader starts, so onDestroyView saves the latest index
        // even if a loader is still running.
        new SplitLoader(progress).execute();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called for every progress change, by the user or by code; each call starts a full
        // recomputation.
        calculateSplitsForProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
