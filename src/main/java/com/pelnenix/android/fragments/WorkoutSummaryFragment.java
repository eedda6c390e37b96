/*
 * Shows the summary of one finished workout: text fields, distance and speed metrics, intensity,
 * heart-rate values, and a heart-rate zone pie chart with a legend. It also shows a static map
 * thumbnail and a small line-chart thumbnail, and tapping either one opens a full-screen activity.
 * onCreate takes the first and last locations and the zone calculator from the hosting
 * WorkoutSummaryActivity. onViewCreated reads the data flags from the arguments and starts two
 * AsyncTasks that build the map URL and the chart off the main thread. onStart loads the workout
 * from the data controller and fills every field. The arguments bundle is the shared input read
 * throughout: workoutId, the two data flags, distance, maxSpeed, elevationGain and elevationLoss.
 */
package com.pelnenix.android.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.WorkoutSummaryActivity;
import com.pelnenix.android.activities.WorkoutSummaryGraphActivity;
import com.pelnenix.android.activities.WorkoutSummaryMapActivity;
import com.pelnenix.android.adapters.MetricAdapter;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.HeartRateZone;
import com.pelnenix.android.data.Metric;
import com.pelnenix.android.data.TrainingZone;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.helpers.HeartRateZoneCalculator;
import com.pelnenix.android.helpers.PolylineEncoder;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.GraphUtils;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.DateTime;

/**
 * Listens for taps on both thumbnails and on pie slices; the host must be a
 * WorkoutSummaryActivity, because onCreate and getWaypoints cast getActivity() to it.
 */
public class WorkoutSummaryFragment extends PelnenixBaseFragment implements View.OnClickListener, PieGraph.OnSliceClickedListener {

    public static final String TAG = WorkoutSummaryFragment.class.getSimpleName();

    private App spl;

    /**
     * Both flags stay false until onViewCreated reads them; initGraphThumbnail uses them to hide
     * the chart, and initFields uses them for the distance fallback and the zone overwrite.
     */
    private boolean mHasLocationData = false;
    private boolean mHasHeartRateData = false;

    /**
     * Both come from the host; MapThumbnailLoader builds a URL only when both are non-null, and
     * uses them as the start and finish markers.
     */
    private Waypoint mFirstLocation;
    private Waypoint mLastLocation;

    /**
     * May be null, so initFields checks it before copying zone durations onto the workout.
     */
    private HeartRateZoneCalculator mHeartRateZoneCalculator;

    /**
     * Only the starting tolerance; getReducedWaypoints multiplies a local copy by 1.5 until the
     * path is small enough.
     */
    private static double EPSILON = 0.0001; //threshold for ramer-douglas-peucker algorithm.

    /**
     * Shared by every Metric built here; "#.##" keeps at most two decimals and drops trailing
     * zeros, so 3.14159 shows as "3.14" and 2.0 as "2".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    /**
     * The bundle must carry every key read later (workoutId, hasHeartRateData, hasLocationData,
     * distance, maxSpeed, elevationGain, elevationLoss), because the fragment has no other input.
     */
    public static Fragment newInstance(Bundle args) {
        Fragment f = new WorkoutSummaryFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spl = getApp();
        // The values are read once per fragment creation, and the cast fails if the host is any
        // other activity.
        mFirstLocation = ((WorkoutSummaryActivity) getActivity()).getFirstLocation();
        mLastLocation = ((WorkoutSummaryActivity) getActivity()).getLastLocation();
        mHeartRateZoneCalculator = ((WorkoutSummaryActivity) getActivity()).getHeartRateZoneCalculator();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bundle.getBoolean returns false for a missing key, so absent flags mean no data of that
        // kind.
        mHasHeartRateData = getArguments().getBoolean("hasHeartRateData");
        mHasLocationData = getArguments().getBoolean("hasLocationData");

        // Both thumbnail tasks run asynchronously, so their views may be filled after initViews
        // and even after onStart has filled the fields.
        initGraphThumbnail();
        initMapThumbnail();
        initViews();

    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen reloads the workout and rebuilds the
        // fields; initHeartRateZones clears its containers first, so zone rows do not pile up.
        initFields(getApp().getDataController().loadWorkoutById(getArguments()
                .getLong("workoutId"), false, false));
    }

    private void initViews() {
        PieGraph pieGraph = (PieGraph) getView().findViewById(R.id.workoutSummaryZonePieGraph);
        // The dimension is in pixels and the cast drops any fractional part.
        pieGraph.setThickness((int) getResources().getDimension(R.dimen.piegraph_stroke_width));
        pieGraph.setOnSliceClickedListener(this);
    }

    /**
     * Each pass simplifies the original list, not the previous result, with a growing tolerance:
     * 0.0001, then 0.00015, then 0.000225 and so on, until at most 200 points remain for the
     * encoded path.
     */
    private List<Waypoint> getReducedWaypoints(List<Waypoint> waypoints) {
        LogUtils.Logger.d(TAG, "Waypoints before reduce: " + waypoints.size());
        double epsilon = EPSILON;
        List<Waypoint> result = PolylineEncoder.ramerDouglasPeucker(waypoints, epsilon);
        while (result.size() > 200) {
            epsilon *= 1.5;
            result = PolylineEncoder.ramerDouglasPeucker(waypoints, epsilon);
            LogUtils.Logger.d(TAG, "Waypoints after reduce: " + result.size());
        }
        return result;
    }

    private void initMapThumbnail() {
        new MapThumbnailLoader().execute();
    }

    /**
     * Returns the static map URL, or null when either endpoint is missing; onPostExecute hides the
     * thumbnail on null.
     */
    private class MapThumbnailLoader extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            if (mFirstLocation != null && mLastLocation != null) {
                List<Waypoint> waypoints = new ArrayList<>();
                // wp0 holds the last kept waypoint, so only consecutive repeats are dropped, and
                // waypoints without coordinates are skipped entirely.
                Waypoint wp0 = null;
                for (Waypoint wp : getWaypoints()) { //remove duplicated waypoints
                    if (wp.hasCoordinates() && !Utils.equalLocations(wp, wp0)) {
                        waypoints.add(wp);
                        wp0 = wp;
                    }
                }
                // The style prefix and the encoded polyline are URL-encoded separately and then
                // joined into the path parameter.
                String path = NetworkUtils.urlEncode("weight:5|color:blue|enc:")
                        + NetworkUtils.urlEncode(PolylineEncoder.encode(getReducedWaypoints(waypoints)));
                String markerStart = NetworkUtils.urlEncode("color:green|label:S|")
                        + mFirstLocation.getLat() + "," + mFirstLocation.getLng();
                String markerFinish = NetworkUtils.urlEncode("color:red|label:F|")
                        + mLastLocation.getLat() + "," + mLastLocation.getLng();
                // Example: a width of 1080 px gives scale 2 and a requested width of 540; a width
                // of 600 gives scale 1 and keeps 600; a width of 1440 gives scale 2 but is clamped
                // to 640. The height is divided by the same scale.
                int height = Utils.convertDpToPx(100, getActivity());
                int width = Utils.getDisplayWidthInPixels(getActivity(), 10);
                int scale = 2;
                if (width < 640) {
                    scale = 1;
                }
                if (width > 1280) {
                    width = 640;
                } else {
                    width = width / scale;
                }

                height = height / scale;
                result = String.format("http://maps.googleapis.com/maps/api/staticmap?sensor=false" +
                                "&scale=%d&size=%dx%d&markers=%s&markers=%s&path=%s",
                        scale, width, height, markerStart, markerFinish, path);
            }
            LogUtils.Logger.v(TAG, "Google Static Maps API: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String googleUrl) {
            super.onPostExecute(googleUrl);
            // isAlive comes from PelnenixBaseFragment; without this check, a task finishing after
            // the view is gone would call getView() on nothing.
            if (isAlive) {
                if (googleUrl == null) {
                    getView().findViewById(R.id.workoutSummaryMapThumbnail).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.workoutSummaryMapThumbnail).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.workoutSummaryMapThumbnail).setOnClickListener(WorkoutSummaryFragment.this);
                    // Shows the accent colour while loading and the bundled map drawable if
                    // loading fails, cropped to fill the thumbnail.
                    Glide.with(getActivity()).load(googleUrl).placeholder(R.color.accent_30).error(R.drawable.map_thumbnail).dontAnimate().centerCrop().into((ImageView) getView().findViewById(R.id.workoutSummaryMapThumbnail));
                }
            }
        }
    }

    /**
     * With neither flag set, the container is hidden at once and no task runs; otherwise the task
     * makes it visible when done.
     */
    private void initGraphThumbnail() {
        if (!mHasLocationData && !mHasHeartRateData) { //no data
            getView().findViewById(R.id.workoutSummaryGraphThumbnail).setVisibility(View.GONE);
        } else {
            new GraphThumbnailLoader().execute();
        }
    }

    /**
     * Builds the dataset and the renderer in the background; the chart view itself is created in
     * onPostExecute on the main thread.
     */
    private class GraphThumbnailLoader extends AsyncTask<Void, Void, Void> {

        private XYMultipleSeriesDataset mDataSet = new XYMultipleSeriesDataset();
        /**
         * Each series is added to the dataset together with its own renderer, so achartengine
         * pairs them by the same index.
         */
        private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(2);

        /**
         * Visibility values are worked out in the background and only applied to the label views
         * in onPostExecute.
         */
        private int mAltitudeLabel = View.GONE;
        private int mSpeedLabel = View.GONE;
        private int mHeartRateLabel = View.GONE;

        @Override
        protected Void doInBackground(Void... params) {
            // A null series means the waypoints hold no usable data of that kind, so no series,
            // renderer or label is added for it.
            XYSeries altitudeSeries = GraphUtils.getAltitudeXYSeries(getWaypoints(), true, 0);
            if (altitudeSeries != null) {
                XYSeriesRenderer altitudeRenderer = new XYSeriesRenderer();
                altitudeRenderer.setColor(getResources().getColor(R.color.grey_shade_5));
                mDataSet.addSeries(altitudeSeries);
                mRenderer.addSeriesRenderer(altitudeRenderer);
                mAltitudeLabel = View.VISIBLE;
            }
            XYSeries speedSeries = GraphUtils.getSpeedXYSeries(getWaypoints(), true, App.isImperial(), 1);
            if (speedSeries != null) {
                XYSeriesRenderer speedRenderer = new XYSeriesRenderer();
                speedRenderer.setColor(getResources().getColor(R.color.holo_green_dark));
                mDataSet.addSeries(speedSeries);
                mRenderer.addSeriesRenderer(speedRenderer);
                mSpeedLabel = View.VISIBLE;
            }
            XYSeries heartRateSeries = GraphUtils.getHeartRateXYSeries(getWaypoints(), true, 0);
            if (heartRateSeries != null) {
                XYSeriesRenderer heartRateRenderer = new XYSeriesRenderer();
                heartRateRenderer.setColor(getResources().getColor(R.color.holo_red_dark));
                mDataSet.addSeries(heartRateSeries);
                mRenderer.addSeriesRenderer(heartRateRenderer);
                mHeartRateLabel = View.VISIBLE;
            }

            // Applied after all series are added, so it covers however many renderers exist (zero
            // to three).
            int lineWidth = Utils.convertDpToPx(3, getActivity());
            for (int index = 0; index < mRenderer.getSeriesRendererCount(); index++) {
                ((XYSeriesRenderer) mRenderer.getSeriesRendererAt(index)).setLineWidth(lineWidth);
            }

            // Alpha 0 makes this fully transparent; it is used for the grid, the background and
            // the margins.
            int transparent = Color.argb(0, 1, 1, 1);

            mRenderer.setShowGrid(true);
            mRenderer.setShowGridY(false);
            mRenderer.setShowLegend(false);
            mRenderer.setShowLabels(false);
            mRenderer.setYLabels(10);
            mRenderer.setGridColor(transparent, 1);
            mRenderer.setInScroll(true);

            mRenderer.setPanEnabled(false, false);
            mRenderer.setZoomEnabled(false, false);
            mRenderer.setZoomButtonsVisible(false);

            mRenderer.setBackgroundColor(transparent);
            mRenderer.setApplyBackgroundColor(true);

            // achartengine orders margins as top, left, bottom, right, so only a 12 dp top margin
            // is reserved.
            mRenderer.setMargins(new int[] {Utils.convertDpToPx(12, getActivity()), 0, 0, 0});
            mRenderer.setMarginsColor(transparent);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAlive) {
                // Builds a smoothed line chart with a smoothness of 0.5 from the prepared dataset
                // and renderer.
                GraphicalView chartView = ChartFactory.getCubeLineChartView(getActivity(), mDataSet, mRenderer, 0.5f);
                ViewGroup container = (ViewGroup) getView().findViewById(R.id.workoutSummaryGraphThumbnail);
                container.setVisibility(View.VISIBLE);
                container.setOnClickListener(WorkoutSummaryFragment.this);
                // Inserted as the first child of the container.
                container.addView(chartView, 0);
                getView().findViewById(R.id.workoutSummaryGraphLabelAltitude).setVisibility(mAltitudeLabel);
                getView().findViewById(R.id.workoutSummaryGraphLabelSpeed).setVisibility(mSpeedLabel);
                getView().findViewById(R.id.workoutSummaryGraphLabelHeartRate).setVisibility(mHeartRateLabel);
            }
        }
    }

    private Waypoint getFirstLocation() {
        if (getActivity() != null) {
            ((WorkoutSummaryActivity) getActivity()).getFirstLocation();
        }
        return null;
    }

    /**
     * Null or empty values are shown as "-" so the field is never blank.
     */
    private void initField(int viewId, String value) {
        if (value == null || value.length() == 0) {
            value = "-";
        }
        ((TextView) getView().findViewById(viewId)).setText(value);
    }

    @Override
    public void onClick(View v) {
        // Both thumbnails register this fragment as their listener, so the view id picks the
        // target screen.
        switch (v.getId()) {
            case R.id.workoutSummaryGraphThumbnail:
                openGraph();
                break;
            case R.id.workoutSummaryMapThumbnail:
                openMap();
                break;
        }
    }

    /**
     * Order matters: the distance fallback and the zone copy must change the workout before the
     * distance check and before initHeartRateZones reads Z0 to Z3.
     */
    private void initFields(Workout workout) {
        List<Metric> layoutMetrics = new ArrayList<>();
        initField(R.id.workoutSummaryDiscipline, workout.getActivityName().toUpperCase());
        initField(R.id.workoutSummaryDuration, Utils.getHMMSS(workout.getDuration()));
        DateTime dateTime = new DateTime(workout.getWdatetime());
        initField(R.id.workoutSummaryTime, Utils.getTimeFormatted(dateTime));
        initField(R.id.workoutSummaryDate, Utils.getDateFormatted(dateTime));
        initField(R.id.workoutSummaryPlace, workout.getRouteName());
        initField(R.id.workoutSummaryComment, workout.getComment());
        // Only when the stored distance is zero; the argument is rounded, so 1234.6 becomes 1235.
        if (mHasLocationData && workout.getDistance() == 0) {
            workout.setDistance((int) Math.round(getArguments().getDouble("distance")));
        }
        // Zone durations from the calculator replace the stored ones unless the workout status is
        // 1.
        if (mHasHeartRateData && mHeartRateZoneCalculator != null && workout.getStatus() != 1) {
            workout.setZ0(mHeartRateZoneCalculator.getZ0());
            workout.setZ1(mHeartRateZoneCalculator.getZ1());
            workout.setZ2(mHeartRateZoneCalculator.getZ2());
            workout.setZ3(mHeartRateZoneCalculator.getZ3());
        }
        // maxSpeed from the arguments overwrites the workout's value only on this branch, and the
        // speed and pace metrics exist only when there is a distance.
        if (workout.getDistance() != 0) {
            getView().findViewById(R.id.workoutSummaryDistanceLayout).setVisibility(View.VISIBLE);
            workout.setMaxSpeed(getArguments().getDouble("maxSpeed"));
            // Only the exact units string "mi" selects miles; anything else falls through to
            // kilometres.
            if (App.getFormat().getUnits().equals("mi")) {
                initField(R.id.workoutSummaryDistance, App.DF3.format(workout.getDistanceMile()));
                initField(R.id.workoutSummaryDistanceUnits, "mi.");
                layoutMetrics.add(getMetric(workout.getSpeedMile(), "Avg. speed", "mph", R.color.holo_green_dark));
                layoutMetrics.add(getMetric(Utils.getMSS(workout.getPaceMile()), "Avg. pace", "min/mi.", R.color.holo_green_dark));
                // Max speed and max pace are added only when the max speed from the arguments is
                // non-zero.
                if (workout.getMaxSpeed() != 0) {
                    layoutMetrics.add(getMetric(workout.getMaxSpeedMile(), "Max speed", "mph", R.color.holo_green_dark));
                    layoutMetrics.add(getMetric(Utils.getMSS(workout.getMaxPaceMile()), "Max pace", "min/mi.", R.color.holo_green_dark));
                }
            } else {
                initField(R.id.workoutSummaryDistance, App.DF3.format(workout.getDistanceKM()));
                initField(R.id.workoutSummaryDistanceUnits, "km");
                layoutMetrics.add(getMetric(workout.getSpeedKM(), "Avg. speed", "km/h", R.color.holo_green_dark));
                layoutMetrics.add(getMetric(Utils.getMSS(workout.getPaceKM()), "Avg. pace", "min/km", R.color.holo_green_dark));
                if (workout.getMaxSpeed() != 0) {
                    layoutMetrics.add(getMetric(workout.getMaxSpeedKM(), "Max speed", "km/h", R.color.holo_green_dark));
                    layoutMetrics.add(getMetric(Utils.getMSS(workout.getMaxPaceKM()), "Max pace", "min/km", R.color.holo_green_dark));
                }
            }
        } else {
            // INVISIBLE keeps the layout's space, unlike GONE, so the surrounding views do not
            // shift.
            getView().findViewById(R.id.workoutSummaryDistanceLayout).setVisibility(View.INVISIBLE);
        }

        // The intensity indexes both the label and colour arrays, so it must be inside their
        // bounds or an ArrayIndexOutOfBoundsException is thrown.
        int intensity = workout.getIntensity();
        ProgressBar intensityBar = (ProgressBar) getView().findViewById(R.id.workoutSummaryIntensityProgressBar);
        intensityBar.setProgress(intensity);
        TextView intensityText = (TextView) getView().findViewById(R.id.workoutSummaryIntensity);
        intensityText.setText(Constants.INTENSITY_VALUES[intensity].toUpperCase());
        intensityText.setTextColor(getResources().getColor(Constants.INTENSITY_COLORS[intensity]));

        // When a value is absent, the text view keeps whatever its layout defines.
        if (workout.hasAvgHeartRate()) {
            ((TextView) getView().findViewById(R.id.workoutSummaryAvgHeartRate))
                    .setText(String.format("AVG %d", workout.getAverageHR()));
        }
        if (workout.hasMaxHeartRate()) {
            ((TextView) getView().findViewById(R.id.workoutSummaryMaxHeartRate))
                    .setText(String.format("MAX %d", workout.getMaxHR()));
        }
        layoutMetrics.add(getMetric(workout.getCalories(), "Kcal burned", "", R.color.holo_green_dark));
        layoutMetrics.add(getMetric(workout.getAverageCadence(), "Avg. cadence", "", R.color.holo_green_dark));
        // Elevation is shown only when both gain and loss are non-zero; one zero hides both.
        if (getArguments().getDouble("elevationGain") != 0
                && getArguments().getDouble("elevationLoss") != 0) {
            layoutMetrics.add(getMetric(getArguments().getDouble("elevationGain"), "Elevation gain", "m", R.color.grey_shade_5));
            layoutMetrics.add(getMetric(getArguments().getDouble("elevationLoss"), "Elevation loss", "m", R.color.grey_shade_5));
        }
        if (layoutMetrics.isEmpty()) {
            getView().findViewById(R.id.workoutSummaryAdvancedLayout).setVisibility(View.GONE);
        } else {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.workoutSummaryAdvancedLayout);
            layout.setVisibility(View.VISIBLE);
            // The adapter gets the child fragment manager and places each metric into the layout.
            MetricAdapter metricAdapter = new MetricAdapter(layoutMetrics, layout, getChildFragmentManager());
            metricAdapter.layout();
        }

        initHeartRateZones(workout);
    }

    /**
     * Both overloads build a metric the same way (shared formatter, disabled); one takes a number
     * and the other an already formatted string such as a pace.
     */
    private Metric getMetric(Number value, String label, String units, int colorRes) {
        return new Metric(value, label, units, getResources().getColor(colorRes), true).df(df).disable();
    }

    private Metric getMetric(String value, String label, String units, int colorRes) {
        return new Metric(value, label, units, getResources().getColor(colorRes), true).df(df).disable();
    }

    /**
     * One legend row and its slice; zone is a duration in seconds, label is shown in the legend,
     * and extra becomes the slice title shown on tap.
     */
    private class HeartRateZoneRow {

        public int color;
        public String label;
        public String extra;
        public int zone;

        /**
         * Used for the workout's own Z0 to Z3, which are in minutes: 12 becomes 720 seconds, and
         * the plain label is also the slice title.
         */
        public HeartRateZoneRow(int zone, int colorResource, String label) {
            this.color = getResources().getColor(colorResource);
            this.label = label;
            this.extra = label;
            // minutes to seconds
            this.zone = zone * 60;
        }

        /**
         * The duration is used unchanged, and the colour comes from the zone's hex string, so an
         * unparsable colour makes Color.parseColor throw IllegalArgumentException.
         */
        public HeartRateZoneRow(int zone, TrainingZone trainingZone) {
            this.color = Color.parseColor("#" + trainingZone.getColor());
            this.label = trainingZone.getName();
            this.extra = getLabel(trainingZone);
            this.zone = zone;
        }
    }

    /**
     * A zero bound prints "...", so abbreviation "Z2" with min 120 and max 0 gives "Z2 (120 - ...
     * bpm)".
     */
    private String getLabel(TrainingZone zone) {
        return zone.getAbbr() + " ("
                + (zone.getMin() == 0 ? "..." : zone.getMin())
                + " - "
                + (zone.getMax() == 0 ? "..." : zone.getMax()) + " bpm)";
    }

    /**
     * Zero-length zones get no slice, although addZoneRow still adds their legend row.
     */
    private void addPieSlice(PieGraph pieGraph, HeartRateZoneRow row) {
        if (row.zone != 0) {
            PieSlice slice = new PieSlice();
            slice.setColor(row.color);
            slice.setValue(row.zone);
            slice.setTitle(row.extra);
            pieGraph.addSlice(slice);
        }
    }

    private View getZoneRow(LayoutInflater inflater, HeartRateZoneRow zone, ViewGroup root) {
        View row = inflater.inflate(R.layout.workout_summary_heart_rate_zone_row, root, false);
        row.findViewById(R.id.workoutSummaryZoneRowColor)
                .setBackgroundColor(zone.color);
        ((TextView) row.findViewById(R.id.workoutSummaryZoneRowLabel))
                .setText(zone.label + "\t" + Utils.getHMM(zone.zone));
        return row;
    }

    private void addZoneRow(LayoutInflater inflater, LinearLayout legendContainer, PieGraph pieGraph, HeartRateZoneRow row) {
        legendContainer.addView(getZoneRow(inflater, row, legendContainer));
        addPieSlice(pieGraph, row);
    }

    @Override
    public void onClick(PieGraph pieGraph, int index) {
        PieSlice slice = pieGraph.getSlice(index);
        String msg;
        if (slice.getTitle().equals("not_set")) {
            msg = "Heart Rate zones not set or not yet downloaded";
        } else {
            msg = slice.getTitle();
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the stored zone setup for this workout if one exists; otherwise falls back to the four
     * default zones kept on the workout.
     */
    private void initHeartRateZones(Workout workout) {
        HeartRateZone zoneSetup = spl.getDataController().loadHeartRateZone(workout.getId());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout table;

        table = (LinearLayout) getView().findViewById(R.id.workoutSummaryZoneContainer);
        // Both containers are cleared first, because onStart can call this again on the same view.
        table.removeAllViews();

        PieGraph pg = (PieGraph) getView().findViewById(R.id.workoutSummaryZonePieGraph);
        pg.removeSlices();

        // Without a stored setup, four fixed rows are built from Z0 to Z3, which initFields may
        // just have overwritten from the calculator.
        if (zoneSetup == null) {
            addZoneRow(inflater, table, pg, new HeartRateZoneRow(workout.getZ0(), R.color.zone_holo_0, "Zone 0"));
            addZoneRow(inflater, table, pg, new HeartRateZoneRow(workout.getZ1(), R.color.zone_holo_1, "Zone 1"));
            addZoneRow(inflater, table, pg, new HeartRateZoneRow(workout.getZ2(), R.color.zone_holo_2, "Zone 2"));
            addZoneRow(inflater, table, pg, new HeartRateZoneRow(workout.getZ3(), R.color.zone_holo_3, "Zone 3"));
        } else {
            List<TrainingZone> zones = spl.getDataController().loadTrainingZones(zoneSetup.getBundleId());
            if (zones.size() > 0) {
                // rows are added from the highest zone down, falling through to zone 1
                int x = zones.get(zones.size() - 1).getX();
                switch (x) {
                    case 10:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX10(), zones.get(9)));
                    case 9:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX9(), zones.get(8)));
                    case 8:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX8(), zones.get(7)));
                    case 7:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX7(), zones.get(6)));
                    case 6:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX6(), zones.get(5)));
                    case 5:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX5(), zones.get(4)));
                    case 4:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX4(), zones.get(3)));
                    case 3:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX3(), zones.get(2)));
                    case 2:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX2(), zones.get(1)));
                    case 1:
                        addZoneRow(inflater, table, pg, new HeartRateZoneRow(zoneSetup.getX1(), zones.get(0)));
                }
            }
        }

        // When every zone was zero or no rows were added, one grey full-circle slice keeps the
        // graph from being empty and marks it as not set.
        if (pg.getSlices().isEmpty()) {
            PieSlice slice = new PieSlice();
            slice.setColor(getResources().getColor(R.color.grey_shade_2));
            slice.setTitle("not_set");
            slice.setValue(100);
            pg.addSlice(slice);
        }
    }


    /**
     * Only the workout id is passed; the map activity loads everything else itself.
     */
    private void openMap() {
        Intent i = new Intent(getActivity(), WorkoutSummaryMapActivity.class);
        i.putExtra("workoutId", getArguments().getLong("workoutId"));
        startActivity(i);
    }

    /**
     * Only the workout id is passed; the graph activity loads everything else itself.
     */
    private void openGraph() {
        Intent i = new Intent(getActivity(), WorkoutSummaryGraphActivity.class);
        i.putExtra("workoutId", getArguments().getLong("workoutId"));
        startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.workout_summary_fragment, container, false);
    }

    private List<Waypoint> getWaypoints() {
        // The background tasks call this, and if the fragment has been detached by then, the
        // waypoints are loaded from the database using the workout id instead of the host.
        return getActivity() == null ?
                spl.getDataController().loadWaypointsFromDatabase(getArguments().getLong("workoutId"))
                : ((WorkoutSummaryActivity) getActivity()).getWaypoints();
    }
}
