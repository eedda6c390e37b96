/*
 * Shows a workout's recorded waypoints as a two-axis line chart whose left and right Y axes can
 * each be switched between altitude, heart rate, speed and pace. onCreate loads the waypoints for
 * the intent's workoutId, configures the shared multi-renderer and starts GraphLoader, which
 * builds each available metric off the UI thread. GraphLoader appends to mSeries, mRenderers and
 * mScaleLabels in step, so one index names the same metric in all three. When loading ends, the
 * spinners are filled with the labels, the chart view is created and added, and the listeners are
 * attached. Each spinner selection then goes to handleScaleUpdate, which swaps the series in that
 * axis's slot and recomputes the axis ranges.
 */
package com.pelnenix.android.activities;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.utils.GraphUtils;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Workout summary graph activity.
 * Loads waypoint data from database and renders charts for altitude, HR, speed and pace.
 */
public class WorkoutSummaryGraphActivity extends PelnenixBaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Graph view.
     */
    private GraphicalView mGraph;

    /**
     * Graph scale labels.
     */
    private List<String> mScaleLabels = new ArrayList<String>();

    /**
     * Primary and secondary series.
     */
    private SparseArray<List<XYSeries>> mSeries = new SparseArray<List<XYSeries>>();

    /**
     * Series renderers.
     */
    private List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();

    /**
     * XY dataset.
     */
    private XYMultipleSeriesDataset mDataSet = new XYMultipleSeriesDataset();

    /**
     * Multi renderer.
     */
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(2);

    /**
     * Time-based number format.
     */
    private final NumberFormat mTimeFormat = new NumberFormat() {
        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            // The X value is cast to int before formatting, so fractions are dropped: 75.9 is
            // formatted as if it were 75.
            return buffer.append(Utils.getHMMSS((int)value, false));
        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            // Long values are routed through the double overload so both give the same label.
            return this.format((double)value, buffer, field);
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            // Returns null because these formats are only used to write axis labels and never to
            // parse them.
            return null;
        }
    };

    /**
     * Time-based number format.
     */
    private final NumberFormat mPaceFormat = new NumberFormat() {
        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            // Negative values get an empty label, so no time text is printed below zero on a pace
            // axis.
            return value < 0.0 ? buffer.append("") : buffer.append(Utils.getHMMSS((int)value, false));
        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            return this.format((double)value, buffer, field);
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            return null;
        }
    };

    /*************************************************************
     * OVERRIDDEN METHODS
     *************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_summary_graph_activity);

        logOnCreate("Workout Summary Graph");

        initActionBar();

        // Both scale lists must exist before GraphLoader runs, because doInBackground appends to
        // mSeries.get(0) and mSeries.get(1) without checking for null.
        mSeries.append(0, new ArrayList<XYSeries>());
        mSeries.append(1, new ArrayList<XYSeries>());

        // If the intent has no workoutId extra, 0 is passed as the id.
        final List<Waypoint> waypoints = getApp().getDataController().loadWaypointsFromDatabase(getIntent().getLongExtra("workoutId", 0l));
        LogUtils.Logger.d(TAG, "Waypoints: " + waypoints.size());

        // The renderer is configured here, before the loader starts, so it is ready when
        // onPostExecute builds the chart from it.
        initViews();

        new GraphLoader(waypoints).execute();
    }


    /**
     * Initializes action bar.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.workout_summary_graph_activity_actionbar);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setIcon(null);
        actionBar.setLogo(null);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Initializes views.
     */
    private void initViews() {
        // The renderer was created with two scales: scale 0 is the left Y axis and scale 1 is the
        // right Y axis, which is aligned right further down.
        mRenderer.setXLabels(12);
        mRenderer.setYLabels(12);
        mRenderer.setShowGrid(true);
        mRenderer.setShowLegend(false);
        // Zoom works on the X axis only, so pinching changes the visible time span but not the
        // value range.
        mRenderer.setZoomEnabled(true, false);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setZoomRate(2f);
        // An alpha of 0 makes the background and margins fully transparent, so the layout behind
        // the chart shows through.
        mRenderer.setBackgroundColor(Color.argb(0, 1, 1, 1));
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setYLabelsPadding(Utils.convertDpToPx(4f, this));
        // Leaves 32dp on each side for the two Y axes' labels, with no top or bottom margin.
        mRenderer.setMargins(new int[]{0, Utils.convertDpToPx(32f, this), 0, Utils.convertDpToPx(32f, this)});
        mRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));
        mRenderer.setLabelsTextSize(Utils.convertSpToPx(10f, this));
        mRenderer.setXLabelsColor(getResources().getColor(R.color.grey_shade_5));
        // X values are shown as time through mTimeFormat rather than as raw numbers.
        mRenderer.setXLabelFormat(mTimeFormat);
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        mRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
    }

    /**
     * Initializes scales spinners.
     */
    private void initScales() {
        final Spinner leftScale = (Spinner) getSupportActionBar().getCustomView().findViewById(R.id.workoutSummaryGraphLeftScale);
        final Spinner rightScale = (Spinner) getSupportActionBar().getCustomView().findViewById(R.id.workoutSummaryGraphRightScale);

        // Both spinners share one adapter, so their items and positions match the indexes of
        // mScaleLabels, mSeries and mRenderers.
        final ArrayAdapter<CharSequence> scaleAdapter = new ArrayAdapter<CharSequence>(this,
                R.layout.spinner_item_inverse, mScaleLabels.toArray(new String[mScaleLabels.size()]));
        scaleAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        leftScale.setAdapter(scaleAdapter);
        rightScale.setAdapter(scaleAdapter);

        leftScale.setSelection(0);
        // The right axis starts on the second metric only when there is one; with a single metric,
        // both spinners stay on index 0.
        if (mScaleLabels.size() > 1) {
            rightScale.setSelection(1);
        }
    }

    /**
     * Initializes listeners.
     */
    private void initListeners() {
        // These listeners are attached only after the chart view exists, because handleScaleUpdate
        // calls mGraph.repaint().
        final Spinner leftScale = (Spinner) getSupportActionBar().getCustomView().findViewById(R.id.workoutSummaryGraphLeftScale);
        final Spinner rightScale = (Spinner) getSupportActionBar().getCustomView().findViewById(R.id.workoutSummaryGraphRightScale);

        leftScale.setOnItemSelectedListener(this);
        rightScale.setOnItemSelectedListener(this);
    }


    /*************************************************************
     * IMPLEMENTATION
     *************************************************************/

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String scale = (String)parent.getItemAtPosition(position);
        int scaleNumber = 0;
        // Any spinner id other than the right one leaves scaleNumber at 0, the left axis.
        switch (parent.getId()) {
            case R.id.workoutSummaryGraphLeftScale:
                scaleNumber = 0;
                break;
            case R.id.workoutSummaryGraphRightScale:
                scaleNumber = 1;
                break;
        }
        handleScaleUpdate(scale, scaleNumber);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Handles value scale updates.
     * @param scale scale label
     * @param scaleNumber scale number
     */
    private void handleScaleUpdate(String scale, int scaleNumber) {
        // The label's position is the shared index: it picks the metric's renderer and, from the
        // list for this axis, the copy of the series built for this scale.
        int index = mScaleLabels.indexOf(scale);
        XYSeries series = mSeries.get(scaleNumber).get(index);
        XYSeriesRenderer renderer = mRenderers.get(index);

        // The old series in this axis's slot is removed and the new one inserted at the same
        // position, so dataset position k always holds the series for scale k.
        if (mDataSet.getSeriesCount() > scaleNumber) {
            mDataSet.removeSeries(scaleNumber);
        }
        renderer.setStroke(new BasicStroke(Paint.Cap.ROUND, Paint.Join.ROUND, 4f, null, 0f));
        mDataSet.addSeries(scaleNumber, series);

        // The renderer list is kept in the same order as the dataset, so each series is paired
        // with its own colour.
        if (mRenderer.getSeriesRendererCount() > scaleNumber) {
            mRenderer.removeSeriesRenderer(mRenderer.getSeriesRendererAt(scaleNumber));
        }
        mRenderer.addSeriesRenderer(scaleNumber, renderer);

        // The overall Y limits use both axes' current ranges plus the new series, widened by 10%.
        // For example, a heart-rate series with a maximum of 180 beside an altitude axis topping
        // at 1200 gives an upper limit of 1200 * 1.1 = 1320.
        double yAxisMax = Math.max(mRenderer.getYAxisMax(0), mRenderer.getYAxisMax(1));
        double yAxisMin = Math.min(mRenderer.getYAxisMin(0), mRenderer.getYAxisMin(1));
        double yAxisMaxLimit = Math.max(yAxisMax, series.getMaxY()) * 1.10d;
        // The lower bound moves down by 10% of its own magnitude: 50 gives 45, and -20 gives -22.
        double yAxisMinLimit = Math.min(yAxisMin, series.getMinY()) - Math.abs(Math.min(yAxisMin, series.getMinY())) * 0.10d;

        // The X range only grows, and it always starts at 0, so switching to a shorter series does
        // not shrink the visible time span.
        mRenderer.setXAxisMax(Math.max(series.getMaxX(), mRenderer.getXAxisMax()));
        mRenderer.setXAxisMin(0d);
        // This axis's own range covers only the selected series plus a 10% margin: a maximum of
        // 180 gives 198.
        mRenderer.setYAxisMax(series.getMaxY() * 1.10d, scaleNumber);
        mRenderer.setYAxisMin(series.getMinY() - Math.abs(series.getMinY()) * 0.10d, scaleNumber);
        double[] limits = new double[]{series.getMinX(), series.getMaxX(), yAxisMinLimit, yAxisMaxLimit};
        // Pan and zoom share one limits array: X is bounded by this series' extent, and Y by the
        // combined limits of both axes.
        mRenderer.setPanLimits(limits);
        mRenderer.setZoomLimits(limits);

        // Grid lines and axis labels take the series colour (the grid at half alpha), so each axis
        // can be matched to its line by colour.
        mRenderer.setGridColor(Utils.adjustColorAlpha(renderer.getColor(), 0.5f), scaleNumber);
        mRenderer.setShowGridY(false);
        mRenderer.setYLabelsColor(scaleNumber, renderer.getColor());

        renderer.setLineWidth(Utils.convertDpToPx(4f, this));

        // Pace is detected from the label text and gets mPaceFormat; a null format leaves the
        // library's default number labels for the other metrics.
        if (scale.toLowerCase().contains("pace")) {
            mRenderer.setYLabelFormat(mPaceFormat, scaleNumber);
        } else {
            mRenderer.setYLabelFormat(null, scaleNumber);
        }

        LogUtils.Logger.d(TAG, scaleNumber + " points: " + mDataSet.getSeriesAt(scaleNumber).getItemCount());

        mGraph.repaint();
    }


    /*************************************************************
     * CLASSES
     *************************************************************/

    /**
     * Asynchronously loads all graph data.
     */
    private class GraphLoader extends AsyncTask<Void, XYSeries, Void> {

        /**
         * Waypoints from which to process graph data.
         */
        private List<Waypoint> waypoints;

        /**
         * Constructor.
         * Injects waypoints for processing.
         * @param waypoints waypoints for processing
         */
        private GraphLoader(List<Waypoint> waypoints) {
            // The waypoints are kept for doInBackground, which builds every series from this same
            // list.
            this.waypoints = waypoints;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each metric is built first for scale 0; a null result skips that metric entirely, so
            // no list gets an entry for it and the shared indexes stay aligned.
            final XYSeries altitudes = GraphUtils.getAltitudeXYSeries(waypoints, false, 0);
            if (altitudes != null) {
                final XYSeriesRenderer altitudesRenderer = new XYSeriesRenderer();
                altitudesRenderer.setColor(getResources().getColor(R.color.grey_shade_5));
                publishProgress(altitudes);
                mSeries.get(0).add(altitudes);
                // A second copy is built with scale 1 because each XYSeries is tied to one scale
                // number, so one series object cannot serve both the left and the right axis.
                mSeries.get(1).add(GraphUtils.getAltitudeXYSeries(waypoints, false, 1));
                // The renderer and label are added right after the series so that all three lists
                // share the same index for this metric.
                mRenderers.add(altitudesRenderer);
                mScaleLabels.add("ALTITUDE (m)");
            }

            final XYSeries heartRates = GraphUtils.getHeartRateXYSeries(waypoints, false, 0);
            if (heartRates != null) {
                final XYSeriesRenderer heartRatesRenderer = new XYSeriesRenderer();
                heartRatesRenderer.setColor(getResources().getColor(R.color.holo_red_dark));
                publishProgress(heartRates);
                mSeries.get(0).add(heartRates);
                mSeries.get(1).add(GraphUtils.getHeartRateXYSeries(waypoints, false, 1));
                mRenderers.add(heartRatesRenderer);
                mScaleLabels.add("HEART RATE (bpm)");
            }

            // Speed and pace series and their labels follow App.isImperial(), so the units in the
            // label match the data.
            final XYSeries speeds = GraphUtils.getSpeedXYSeries(waypoints, false, App.isImperial(), 0);
            if (speeds != null) {
                final XYSeriesRenderer speedRenderer = new XYSeriesRenderer();
                speedRenderer.setColor(getResources().getColor(R.color.holo_green_dark));
                publishProgress(speeds);
                mSeries.get(0).add(speeds);
                mSeries.get(1).add(GraphUtils.getSpeedXYSeries(waypoints, false, App.isImperial(), 1));
                mRenderers.add(speedRenderer);
                // With no heart-rate data, for example, the labels become ALTITUDE, SPEED and
                // PACE, and speed takes index 1 in all three lists, which makes it the right
                // axis's default.
                mScaleLabels.add("SPEED " + (App.isImperial() ? "(mph)" : "(km/h)"));
            }

            final XYSeries paces = GraphUtils.getPaceXYSeries(waypoints, false, App.isImperial(), 0);
            if (paces != null) {
                final XYSeriesRenderer paceRenderer = new XYSeriesRenderer();
                paceRenderer.setColor(getResources().getColor(R.color.holo_orange_dark));
                publishProgress(paces);
                mSeries.get(0).add(paces);
                mSeries.get(1).add(GraphUtils.getPaceXYSeries(waypoints, false, App.isImperial(), 1));
                mRenderers.add(paceRenderer);
                mScaleLabels.add("PACE " + (App.isImperial() ? "(min/mi.)" : "(min/km)"));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(XYSeries... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The spinners are filled only now, once all labels have been collected; filling them
            // earlier would give an empty adapter.
            initScales();
            // The chart is created only after loading ends, from the dataset and renderer that
            // handleScaleUpdate later changes in place, and is inserted as the container's first
            // child.
            mGraph = ChartFactory.getLineChartView(WorkoutSummaryGraphActivity.this, mDataSet, mRenderer);
            ((ViewGroup)findViewById(R.id.workoutSummaryGraphContainer)).addView(mGraph, 0);
            // The listeners come last, so scale updates run only once mGraph exists and all the
            // lists are complete.
            initListeners();
        }
    }
}
