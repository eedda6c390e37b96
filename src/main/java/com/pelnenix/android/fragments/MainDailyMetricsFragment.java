/*
 * Shows the latest daily metric on the dashboard. On every onStart or reload, a DailyMetricsTask
 * loads the metric off the UI thread, and its onPostExecute fills in resting heart rate, weight,
 * sleep and five feeling bars. When no metric exists, the no-data view is shown and the feeling
 * rows are built from a fresh DailyMetric. Taps on the no-data view or the container open
 * DailyMetricsActivity. The inherited isAlive flag guards both reload and the task's UI update.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.DailyMetricsActivity;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.utils.Utils;

import java.text.DecimalFormat;

public class MainDailyMetricsFragment extends PelnenixBaseFragment implements View.OnClickListener {

    public static Fragment newInstance(Bundle args) {
        Fragment f = new MainDailyMetricsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_daily_metrics_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views send taps to onClick, which treats them the same way.
        getView().findViewById(R.id.mainDailyMetricsNoData).setOnClickListener(this);
        getView().findViewById(R.id.mainDailyMetricsContainer).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading in onStart rather than onViewCreated refreshes the values each time the fragment
        // becomes visible again, for example after returning from DailyMetricsActivity.
        loadContent();
    }

    /**
     * Lets the parent fragment request a refresh. The request is ignored once the inherited
     * isAlive flag is false, so no task starts for a fragment that is going away.
     */
    public void reload() {
        if (isAlive)
            loadContent();
    }

    private void loadContent() {
        // The hosting activity is passed as the task's context and is cast to Activity in the
        // constructor, so this must run while the fragment is attached.
        Utils.execute(new DailyMetricsTask(getActivity()));
    }


    private class DailyMetricsTask extends AsyncTask<Void, Void, DailyMetric> {
        private Context context;
        private App spl;

        private DailyMetricsTask(Context context) {
            this.context = context;
            spl = getApp((Activity) context);
        }

        @Override
        protected DailyMetric doInBackground(Void... params) {
            return spl.getDataController().loadLastDailyMetric();
        }

        @Override
        protected void onPostExecute(DailyMetric dailyMetric) {
            super.onPostExecute(dailyMetric);
            // The fragment may have lost its view while the background load ran, and getView() is
            // used on every line below.
            if (!isAlive)
                return;

            if (dailyMetric != null) {
                // Daily metric data present.
                getView().findViewById(R.id.mainDailyMetricsNoData).setVisibility(View.GONE);
                String restingHr = "-";
                if (dailyMetric.getHeartRate() != null)
                    restingHr = dailyMetric.getHeartRate();
                ((TextView)(getView().findViewById(R.id.mainDailyMetricsRestingHr))).setText(restingHr);

                String weight = "-";
                if (dailyMetric.getWeightFormatted() != null)
                    weight = new DecimalFormat("#.#").format(Utils.parseDouble(dailyMetric.getWeightFormatted(), 0.0));
                ((TextView)(getView().findViewById(R.id.mainDailyMetricsWeight))).setText(weight);

                String weightUnits = "Weight (kg)";
                // Only the label changes with the unit setting. The number shown is the metric's
                // own formatted weight, not a converted one.
                if (App.isImperial())
                    weightUnits = "Weight (lb)";
                ((TextView)(getView().findViewById(R.id.mainDailyMetricsWeightLabelUnits))).setText(weightUnits);

                String sleep = "-";
                if (dailyMetric.getSleepHours() != null)
                    sleep = dailyMetric.getSleepHours();
                ((TextView)(getView().findViewById(R.id.mainDailyMetricsSleep))).setText(sleep);
            }
            else { // No daily metric data available.
                // An empty metric is substituted so that the five feeling rows below are still
                // built, from its default values, instead of leaving stale rows.
                dailyMetric = new DailyMetric();
                // Show 'no daily metric info', indicate by making it visible.
                getView().findViewById(R.id.mainDailyMetricsNoData).setVisibility(View.VISIBLE);
            }

            LinearLayout container = (LinearLayout) getView().findViewById(R.id.mainDailyMetricsFeelingContainer);
            // Clears the rows from a previous load so that repeated onStart or reload calls do not
            // stack duplicate rows.
            container.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(context);
            // A height of 0 with weight 1 makes the five rows share the container's height
            // equally.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            container.addView(getFeelingView(inflater, container, dailyMetric.getFatigue(), "FATIGUE"), lParams);
            container.addView(getFeelingView(inflater, container, dailyMetric.getMusclePain(), "MUSCLE PAIN"), lParams);
            container.addView(getFeelingView(inflater, container, dailyMetric.getStress(), "STRESS"), lParams);
            container.addView(getFeelingView(inflater, container, dailyMetric.getSleepProblems(), "SLEEP PROBLEMS"), lParams);
            container.addView(getFeelingView(inflater, container, dailyMetric.getWorkLoad(), "WORK/SCHOOL LOAD"), lParams);
        }
    }


    private int valueToProgress(int value) {
        // Inverts the feeling scale into a progress value: 1 gives 50, 3 gives 30, 5 gives 10, and
        // 0, meaning no answer, gives an empty bar.
        return value == 0 ? 0 : (6 - value) * 10;
    }

    private View getFeelingView(LayoutInflater inflater, final LinearLayout container, String valueString, String label) {
        int value = Utils.parseInt(valueString, 0);
        View row = inflater.inflate(R.layout.main_daily_metrics_row, container, false);
        ((TextView) row.findViewById(R.id.mainDailyMetricsRowLabel)).setText(label);
        ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.mainDailyMetricsRowProgress);
        progressBar.setProgress(valueToProgress(value));
        // The raw value indexes FEELING_COLORS_HOLO, so it must be a valid index of that array. A
        // value of 0 keeps the drawable's default color.
        if (value != 0)
            progressBar.getProgressDrawable().setColorFilter(getResources().getColor(Constants.FEELING_COLORS_HOLO[value]), PorterDuff.Mode.SRC_IN);
        return row;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mainDailyMetricsNoData:
            case R.id.mainDailyMetricsContainer: {
                handleDailyMetricsClick();
                break;
            }

        }

    }


    private void handleDailyMetricsClick() {
        Intent intent = new Intent(getActivity(), DailyMetricsActivity.class);
        // The openFrom extra tells DailyMetricsActivity that it was launched from the main screen.
        intent.putExtra("openFrom", "open_from_main");
        startActivity(intent);
    }


}
