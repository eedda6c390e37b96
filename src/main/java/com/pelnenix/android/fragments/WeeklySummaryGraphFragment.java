/*
 * Shows one seven-day window of training data as three charts: workout duration with fatigue,
 * sleep hours with morning heart rate, and weight. GraphLoader runs in the background. It
 * refreshes workouts and daily metrics from the network when their update records call for it,
 * reads them from the local data controller, and groups them into seven DailySummary buckets keyed
 * by date. Its result is handed to init on the UI thread. init turns each measure into a GraphData
 * (series, renderer, label format, scale, margin), combines them into achartengine datasets and
 * renderers, and inflates one row per chart. The inherited mDateTime is the first day of the
 * window, and mDateFormat maps chart x positions 0 to 6 back to weekdays from it.
 */
package com.pelnenix.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.LastUpdate;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.SyncUtils;
import com.pelnenix.android.utils.Utils;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * The week start, pull-to-refresh layout and alive flag are inherited; this subclass supplies only
 * the chart loading and drawing.
 */
public class WeeklySummaryGraphFragment extends WeeklySummaryFragment {

    /**
     * The same string serves as the GraphData type tag and as the chart type given to
     * XYCombinedChartDef in getChart, so it decides both legend placement and which achartengine
     * chart draws a series.
     */
    private static final String BAR_CHART = "Bar";
    private static final String LINE_CHART = "Line";

    /**
     * Set in onViewCreated before the first load; GraphLoader reads the data controller through it
     * on the background thread.
     */
    private App spl;

    /**
     * The bundle is passed to setArguments unchanged.
     */
    public static Fragment newInstance(Bundle args) {
        Fragment f = new WeeklySummaryGraphFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.weekly_summary_graph_fragment, container, false);
    }

    /**
     * Uses getView(), so it must run after onCreateView has returned, which is why it is called
     * from onViewCreated.
     */
    private void initViews() {
        mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        spl = getApp();

        initViews();
        initDate();

        // This comes last because the loader reads spl, mDateTime and the refresh layout, so all
        // three must be set up first.
        executeTask(getActivity(), Constants.UPDATE_LONG);
    }

    @Override
    public void executeTask(Context context, int updateInterval) {
        super.executeTask(context, updateInterval);

        // Each call makes a new loader carrying the interval, which downloadData compares against
        // the stored update records to decide whether to hit the network.
        Utils.execute(new GraphLoader(context, updateInterval));
    }

    /**
     * Results are produced off the UI thread and handed to init in onPostExecute.
     */
    private class GraphLoader extends WeeklySummaryLoader<Void, Void, List<DailySummary>> {

        public GraphLoader(Context context, int updateInterval) {
            super(context, updateInterval);
        }

        @Override
        protected List<DailySummary> doInBackground(Void... params) {
            int userId = PrefUtils.getUserId(context);
            String hash = PrefUtils.getAgreement(context);

            downloadData(mDateTime, userId, hash);

            // If the start date is not a Monday, also download data for the current week
            if (mDateTime.getDayOfWeek() != DateTimeConstants.MONDAY) {
                // A window that does not start on a Monday spans two Monday-based weeks, so a
                // second download is made using the current date.
                downloadData(DateTime.now(), userId, hash);
            }

            // Get done workouts for each day for provided week
            List<Workout> workouts = spl.getDataController().loadWorkoutsForSevenDays(mDateTime, 0, 1);
            List<DailyMetric> metrics = spl.getDataController().loadDailyMetricsForWeek(mDateTime);

            List<DailySummary> summaries = new ArrayList<>();

            // Init 'summaries' list
            for (int i = 0; i <= 6; ++i) {
                String date = mDateTime.plusDays(i).toString("yyyy-MM-dd");
                summaries.add(new DailySummary(date));
            }

            // Add done workout durations with corresponding dates
            for (Workout w : workouts) {
                for (DailySummary summary : summaries) {
                    if (w.getDate().equals(summary.date)) {
                        summary.doneDuration += w.getDuration().intValue();
                        break;
                    }
                }
            }

            // Merge daily metrics with daily summaries
            for (DailyMetric m : metrics) {
                for (DailySummary summary : summaries) {
                    if (m.getDate().equals(summary.date)) {
                        summary.metric = m;
                        break;
                    }
                }
            }

            return summaries;
        }

        /**
         * Workouts and daily metrics are checked independently. Each step loads its own update
         * record for the date, needs both network and staleness, reports progress, downloads, and
         * only then writes the record back. If a download throws, the record is not stored and the
         * next run will try again.
         */
        private void downloadData(DateTime dt, int userId, String hash) {
            LastUpdate updateDone = spl.getDataController().loadLastUpdate(LastUpdate.DONE_WORKOUTS, dt);
            if (NetworkUtils.isNetworkAvailable(context) && updateDone.shouldUpdate(updateInterval) ) {
                publishProgress();
                SyncService.syncWorkouts(context, userId, hash);
                SyncUtils.downloadDoneWorkouts(context, dt, userId, hash);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(updateDone);
            }

            LastUpdate updateDailyMetrics = spl.getDataController().loadLastUpdate(LastUpdate.DAILY_METRICS, dt);
            if (NetworkUtils.isNetworkAvailable(context) && updateDailyMetrics.shouldUpdate(updateInterval) ) {
                publishProgress();
                SyncUtils.downloadDailyMetrics(context, dt, userId, hash);
                spl.getDataController().addOrUpdateLastUpdateToDatabase(updateDailyMetrics);
            }
        }

        @Override
        protected void onPostExecute(List<DailySummary> dailySummaries) {
            super.onPostExecute(dailySummaries);

            // init calls getView(), so drawing is skipped once the inherited alive flag is
            // cleared.
            if (isAlive) init(context, dailySummaries);
        }
    }

    /**
     * The first two charts pair a bar series on scale 0 with a line series on scale 1; weight is a
     * single line on scale 0. The argument order matters: the first GraphData sets the left margin
     * and becomes the bar chart in getChart.
     */
    private void init(Context context, List<DailySummary> dailySummaries) {
        // Init views for first graph that shows session durations and fatigue
        GraphData dDurations  = getDurationData(context, dailySummaries, 0);
        GraphData dFatigue    = getFatigueData(context, dailySummaries, 1);
        GraphicalView gv1 = getChart(context, buildDataset(dDurations, dFatigue), buildRenderer(context, dDurations, dFatigue));

        // Init views for second graph that shows sleep hours and morning heart rate
        GraphData dSleepHours   = getSleepHoursData(context, dailySummaries, 0);
        GraphData dHeartRate    = getHeartRateData(context, dailySummaries, 1);
        GraphicalView gv2 = getChart(context, buildDataset(dSleepHours, dHeartRate), buildRenderer(context, dSleepHours, dHeartRate));

        // Init views for third graph that shows weight
        GraphData dWeight = getWeightData(context, dailySummaries, 0);
        GraphicalView gv3 = getChart(context, buildDataset(dWeight), buildRenderer(context, dWeight));

        // Add graphs
        LinearLayout container = (LinearLayout) getView().findViewById(R.id.weeklySummaryGraphContainer);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Old rows are removed first so a refresh replaces the charts instead of stacking new ones
        // below them.
        container.removeAllViews();
        container.addView(getGraphRow(inflater, container, gv1, dDurations, dFatigue));
        container.addView(getGraphRow(inflater, container, gv2, dSleepHours, dHeartRate));
        container.addView(getGraphRow(inflater, container, gv3, dWeight));
    }

    private GraphData getDurationData(Context context, List<DailySummary> dailySummaries, int scale) {
        XYSeries series = getDurationSeries(dailySummaries, scale);
        XYSeriesRenderer renderer = getRenderer(context, BAR_CHART, R.color.holo_blue_dark);
        // The margin in pixels becomes the chart's left margin because this series is first. It
        // leaves room for the H:MM labels made by mTimeFormat.
        return new GraphData("Duration", BAR_CHART, series, renderer, mTimeFormat, scale, Utils.convertDpToPx(42f, context));
    }

    private GraphData getFatigueData(Context context, List<DailySummary> dailySummaries, int scale) {
        XYSeries series = getFatigueSeries(dailySummaries, scale);
        XYSeriesRenderer renderer = getRenderer(context, LINE_CHART, R.color.grey_shade_4);
        // As the second series, its margin is used as the chart's right margin for the scale 1
        // labels.
        return new GraphData("Fatigue", LINE_CHART, series, renderer, null, scale, Utils.convertDpToPx(18, context));
    }

    private GraphData getSleepHoursData(Context context, List<DailySummary> dailySummaries, int scale) {
        XYSeries series = getSleepHoursSeries(dailySummaries, scale);
        XYSeriesRenderer renderer = getRenderer(context, BAR_CHART, R.color.holo_blue_dark);
        return new GraphData("Sleep hours", BAR_CHART, series, renderer, mDecimalFormat1, scale, Utils.convertDpToPx(32f, context));
    }

    private GraphData getHeartRateData(Context context, List<DailySummary> dailySummaries, int scale) {
        XYSeries series = getHeartRateSeries(dailySummaries, scale);
        XYSeriesRenderer renderer = getRenderer(context, LINE_CHART, R.color.holo_red_dark);
        return new GraphData("Morning heart rate", LINE_CHART, series, renderer, null, scale, Utils.convertDpToPx(24f, context));
    }

    private GraphData getWeightData(Context context, List<DailySummary> dailySummaries, int scale) {
        XYSeries series = getWeightSeries(dailySummaries, scale);
        XYSeriesRenderer renderer = getRenderer(context, LINE_CHART, R.color.holo_blue_dark);
        // The unit in the label follows App.isImperial; the plotted numbers come from
        // getWeightFormatted.
        String label = App.isImperial() ? "Weight (lb)" : "Weight (kg)";
        return new GraphData(label, LINE_CHART, series, renderer, mDecimalFormat1, scale, Utils.convertDpToPx(42, context));
    }

    /**
     * Bars get only a colour. Lines also get filled circle points and a 3 dp stroke. Any other
     * type string returns a renderer with no colour set.
     */
    private XYSeriesRenderer getRenderer(Context context, String type, int color) {
        XYSeriesRenderer renderer = new XYSeriesRenderer();

        // Customize the series renderer
        if (type.equals(BAR_CHART)) {
            renderer.setColor(context.getResources().getColor(color));
        }
        else if (type.equals(LINE_CHART)) {
            // Set point values
            int lineWidth = Utils.convertDpToPx(3f, context);

            // XYSeriesRenderer customization
            renderer.setFillPoints(true);
            renderer.setPointStyle(PointStyle.CIRCLE);
            renderer.setLineWidth(lineWidth);
            renderer.setColor(context.getResources().getColor(color));
        }

        return renderer;
    }

    /**
     * The row layout has one label and legend slot per type, so a row holds at most one bar and
     * one line series; a second series of the same type would overwrite the first's label. The
     * chart is added even when empty, and the empty message is shown alongside it.
     */
    private View getGraphRow(LayoutInflater inflater, LinearLayout container, GraphicalView chart, GraphData... data) {
        View view = inflater.inflate(R.layout.weekly_summary_graph_row, container, false);

        // Add chart to the row
        ViewGroup graphContainer = (ViewGroup) view.findViewById(R.id.weeklySummaryGraphRowGraphContainer);
        graphContainer.addView(chart);

        boolean hasData = false;
        for (GraphData gd : data) {
            // Check whether there is data available
            if (gd.series.getItemCount() != 0) {
                hasData = true;
            }

            // Show legend
            if (gd.type.equals(LINE_CHART)) {
                TextView labelV = (TextView) view.findViewById(R.id.weeklySummaryGraphRowLineLabel);
                ImageView legendV = (ImageView) view.findViewById(R.id.weeklySummaryGraphRowLineLegend);

                labelV.setText(gd.label);

                // The legend image must be a LayerDrawable with at least three layers. Layers 1
                // and 2 are tinted with the series colour using SRC_IN, which keeps their alpha
                // shape; layer 0 keeps its own colours.
                LayerDrawable d = (LayerDrawable) legendV.getDrawable();
                d.getDrawable(1).setColorFilter(gd.renderer.getColor(), PorterDuff.Mode.SRC_IN);
                d.getDrawable(2).setColorFilter(gd.renderer.getColor(), PorterDuff.Mode.SRC_IN);
                legendV.setImageDrawable(d);

                labelV.setVisibility(View.VISIBLE);
                legendV.setVisibility(View.VISIBLE);
            }
            else if (gd.type.equals(BAR_CHART)) {
                TextView labelV = (TextView) view.findViewById(R.id.weeklySummaryGraphRowBarLabel);
                ImageView legendV = (ImageView) view.findViewById(R.id.weeklySummaryGraphRowBarLegend);

                labelV.setText(gd.label);
                legendV.setImageDrawable(new ColorDrawable(gd.renderer.getColor()));

                labelV.setVisibility(View.VISIBLE);
                legendV.setVisibility(View.VISIBLE);
            }
        }

        // Show empty view, if needed
        if (!hasData) {
            // Concatenate data labels
            String missingData = data[0].label;
            missingData += data.length == 2 ? " and " + data[1].label : "";
            missingData += " not logged for the selected week";

            // Show empty view to inform the user that data is missing
            TextView emptyView = (TextView) view.findViewById(R.id.weeklySummaryGraphRowGraphEmptyView);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(missingData);
        }

        return view;
    }

    /**
     * Series are added in argument order, so dataset index i lines up with renderer i here and
     * with chart definition i in getChart.
     */
    private XYMultipleSeriesDataset buildDataset(GraphData... data) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        for (GraphData gd : data) {
            dataset.addSeries(gd.series);
        }

        return dataset;
    }

    /**
     * The renderer is created with one scale per GraphData. Each scale gets its own label format
     * and label colour. Axis ranges are set only for non-empty series. Bars get extra headroom: a
     * max of 90 and min of 30 give an axis from 22.5 to 135. Lines are rounded outward: 60 and 50
     * give ceil(69.0) = 69 and floor(42.5) = 42.
     */
    private XYMultipleSeriesRenderer buildRenderer(Context context, GraphData... data) {
        // XYSeriesRenderer's for each graph dataset
        int length = data.length;
        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer(length);

        for (GraphData gd : data) {
            // XYSeriesRenderer for dataset
            multiRenderer.addSeriesRenderer(gd.renderer);
            multiRenderer.setYLabelFormat(gd.format, gd.scale);
            multiRenderer.setYLabelsColor(gd.scale, gd.renderer.getColor());

            // Safety check for empty data
            if (gd.series.getItemCount() != 0) {
                if (gd.type.equals(BAR_CHART)) {
                    multiRenderer.setBarSpacing(1);
                    multiRenderer.setBarWidth(Utils.convertDpToPx(8f, context));
                    multiRenderer.setYAxisMax(gd.series.getMaxY() * 1.5, gd.scale);
                    multiRenderer.setYAxisMin(gd.series.getMinY() * 0.75, gd.scale);
                }
                else {
                    multiRenderer.setPointSize(Utils.convertDpToPx(4f, context));
                    multiRenderer.setYAxisMax(Math.ceil(gd.series.getMaxY() * 1.15), gd.scale);
                    multiRenderer.setYAxisMin(Math.floor(gd.series.getMinY() * 0.85), gd.scale);
                }
            }
        }

        // Get transparent background color
        int background = Color.argb(0, 1, 1, 1);

        // Set margins
        int top = Utils.convertDpToPx(4f, context);
        // The order is top, left, bottom, right, as setMargins expects. Left comes from the first
        // series' margin; right is replaced by the second series' margin when there are two.
        int left = data[0].margin;
        int bottom = 0;
        int right = Utils.convertDpToPx(4f, context);

        // If two datasets, display labels for both scales
        if (data.length == 2) {
            // The second scale's axis goes on the right with its labels aligned left, so they
            // extend outward. Its grid colour is transparent, so only scale 0 draws grid lines.
            multiRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
            multiRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
            multiRenderer.setGridColor(background, 1);
            right = data[1].margin;
        }

        // Customize renderer
        multiRenderer.setXLabelFormat(mDateFormat);
        // The x range runs from -1 to 7, leaving one unit of padding around days 0 and 6 so the
        // end bars are not clipped. mDateFormat blanks labels outside 0 to 6.
        multiRenderer.setXAxisMax(6 + 1);	                // We have 7 days in a week
        multiRenderer.setXAxisMin(0 - 1);	                // We want the first and last labels visible
        multiRenderer.setXLabelsAlign(Paint.Align.CENTER);	// Center labels on X-axis
        multiRenderer.setYLabelsAlign(Paint.Align.RIGHT);	// Align labels for Y-axis
        multiRenderer.setXLabelsColor(Color.DKGRAY);		// Set labels' text color
        multiRenderer.setShowGrid(true);
        multiRenderer.setShowGridY(false);
        multiRenderer.setShowLegend(false);
        multiRenderer.setYLabelsPadding(Utils.convertDpToPx(4f, context));
        multiRenderer.setLabelsTextSize(Utils.convertSpToPx(12f, context));
        // Nine labels across the span from -1 to 7 put one label on each of its nine integers.
        multiRenderer.setXLabels(9);                        // Number of X labels
        multiRenderer.setYLabels(7);
        multiRenderer.setInScroll(true);                    // Enable scrolling for chart within scrollview
        multiRenderer.setPanEnabled(false, false);
        multiRenderer.setZoomEnabled(false, false);
        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setBackgroundColor(background);
        multiRenderer.setApplyBackgroundColor(true);
        multiRenderer.setMargins(new int[]{top, left, bottom, right});
        multiRenderer.setMarginsColor(background);

        return multiRenderer;
    }

    /**
     * By default, dataset 0 is drawn as bars and dataset 1 as lines. With a single dataset it is
     * drawn as a line, whatever type its GraphData carries.
     */
    private GraphicalView getChart(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        CombinedXYChart.XYCombinedChartDef[] chart = new CombinedXYChart.XYCombinedChartDef[] {
                new CombinedXYChart.XYCombinedChartDef(BAR_CHART, 0),
                new CombinedXYChart.XYCombinedChartDef(LINE_CHART, 1)
        };

        // Only one dataset
        if (dataset.getSeriesCount() == 1) {
            chart = new CombinedXYChart.XYCombinedChartDef[] {
                    new CombinedXYChart.XYCombinedChartDef(LINE_CHART, 0)
            };
        }

        return ChartFactory.getCombinedXYChartView(context, dataset, renderer, chart);
    }

    /**
     * Days with zero duration are left out rather than added as zero-height bars, so an empty week
     * yields an empty series and triggers the empty message in getGraphRow.
     */
    private XYSeries getDurationSeries(List<DailySummary> dailySummaries, int scale) {
        XYSeries series = new XYSeries("Duration", scale);

        for (int i = 0; i < dailySummaries.size(); ++i) {
            DailySummary summary = dailySummaries.get(i);
            if (summary.doneDuration != 0) {
                series.add(i, summary.doneDuration);
            }
        }

        return series;
    }

    /**
     * Unparsable or absent values fall back to 0 and are skipped, like a real 0. Values are
     * plotted as 6 minus the stored number: 1 plots as 5 and 5 as 1.
     */
    private XYSeries getFatigueSeries(List<DailySummary> dailySummaries, int scale) {
        XYSeries series = new XYSeries("Fatigue", scale);

        for (int i = 0; i < dailySummaries.size(); ++i) {
            DailySummary summary = dailySummaries.get(i);
            double serie = 0;

            if (summary.metric != null) {
                serie = Utils.parseInt(summary.metric.getFatigue(), 0);
            }

            if (serie != 0) {
                series.add(i, 6 - serie);
            }
        }

        return series;
    }

    private XYSeries getSleepHoursSeries(List<DailySummary> dailySummaries, int scale) {
        // The series title is never drawn because setShowLegend(false) hides achartengine's
        // legend; the row shows GraphData.label instead.
        XYSeries series = new XYSeries("Fatigue", scale);

        for (int i = 0; i < dailySummaries.size(); ++i) {
            DailySummary summary = dailySummaries.get(i);
            double serie = 0;

            if (summary.metric != null) {
                serie = Utils.parseDouble(summary.metric.getSleepHours(), 0);
            }

            if (serie != 0) {
                series.add(i, serie);
            }
        }

        return series;
    }

    private XYSeries getWeightSeries(List<DailySummary> dailySummaries, int scale) {
        XYSeries series = new XYSeries("Fatigue", scale);

        for (int i = 0; i < dailySummaries.size(); ++i) {
            DailySummary summary = dailySummaries.get(i);
            double serie = 0;

            if (summary.metric != null) {
                // The formatted weight string is parsed back into a number; text that fails to
                // parse gives 0 and that day is omitted.
                serie = Utils.parseDouble(summary.metric.getWeightFormatted(), 0);
            }

            if (serie != 0) {
                series.add(i, serie);
            }
        }

        return series;
    }

    private XYSeries getHeartRateSeries(List<DailySummary> dailySummaries, int scale) {
        XYSeries series = new XYSeries("Fatigue", scale);

        for (int i = 0; i < dailySummaries.size(); ++i) {
            DailySummary summary = dailySummaries.get(i);
            double serie = 0;

            if (summary.metric != null) {
                // Parsed as an integer, so a heart rate stored with a decimal part falls back to 0
                // and is left out, assuming Utils.parseInt uses its default on any parse failure.
                serie = Utils.parseInt(summary.metric.getHeartRate(), 0);
            }

            if (serie != 0) {
                series.add(i, serie);
            }
        }

        return series;
    }

    /**
     * label is shown in the legend and the empty message; type picks the legend slot and the axis
     * padding rule. scale is the y-axis index the series uses. margin is in pixels and becomes the
     * chart's left or right margin, depending on position.
     */
    private class GraphData {
        private String label;
        private String type;
        private XYSeries series;
        private XYSeriesRenderer renderer;
        private NumberFormat format;
        private int scale;
        private int margin;

        private GraphData(String label, String type, XYSeries series, XYSeriesRenderer renderer, NumberFormat format, int scale, int margin) {
            this.label = label;
            this.type = type;
            this.series = series;
            this.renderer = renderer;
            this.format = format;
            this.scale = scale;
            this.margin = margin;
        }
    }

    /**
     * date is the yyyy-MM-dd key used for matching. doneDuration starts at 0 and sums matching
     * workouts. metric stays null when no daily metric exists for that date.
     */
    private class DailySummary {
        public String date;
        public int doneDuration;
        public DailyMetric metric;

        public DailySummary(String date) {
            this.date = date;
        }
    }

    /**
     * These formatters are only used to render axis labels, so parse returns null. The long
     * overload widens to double so both paths share one implementation.
     */
    private final NumberFormat mDecimalFormat1 = new NumberFormat() {
        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            return buffer.append(App.DF1.format(value));
        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            return format((double) value, buffer, field);
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            return null;
        }
    };

    private final NumberFormat mTimeFormat = new NumberFormat() {
        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            // The value is truncated to int before being rendered with Utils.getHMM, so fractional
            // axis ticks lose their fraction.
            return buffer.append(Utils.getHMM((int) value));
        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            return format((double) value, buffer, field);
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            return null;
        }
    };

    /**
     * This turns an x position into a weekday name using the "EEE" pattern, counted from
     * mDateTime. 2.0 becomes mDateTime plus 2 days, and the cast truncates 2.5 to the same day.
     * The padding positions -1 and 7 return blank text.
     */
    private final NumberFormat mDateFormat = new NumberFormat() {
        @Override
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            // Check whether day is negative or greater than 6, that won't be shown anyway
            if (value < 0 || value > 6) return buffer.append("");

            DateTime target = mDateTime.plusDays((int) value);
            String formatted = Utils.getEngDateString("EEE", target);

            return buffer.append(formatted);
        }

        @Override
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            return format((double) value, buffer, field);
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            return null;
        }
    };
}
