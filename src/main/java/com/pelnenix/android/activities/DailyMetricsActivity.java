/*
 * Lets the user enter one day's health metrics and feelings. onCreate picks the day from the
 * intent (or today), starts a clock that shows the current second, wires the buttons, then init
 * loads that day's record and an earlier record. It builds the metric rows through MetricAdapter
 * and five feeling seek bars. Editing either heart rate updates the orthostatic difference, and
 * choosing a different date rebuilds everything. Save reads every field back into a DailyMetric,
 * stores weight in kg when units are "mi", persists it and closes the screen.
 */
package com.pelnenix.android.activities;

import android.app.DatePickerDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.adapters.MetricAdapter;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.Metric;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class DailyMetricsActivity extends PelnenixBaseActivity implements
        View.OnClickListener,
        DatePickerDialog.OnDateSetListener,
        SeekBar.OnSeekBarChangeListener,
        MetricAdapter.MetricChangeListener {
    private static final String TAG = DailyMetricsActivity.class.getSimpleName();
    /**
     * Replaced on every init call, and read by getValue when saving, so it only holds the rows of
     * the date currently shown.
     */
    private MetricAdapter mMetricAdapter;
    /**
     * Indexed by feeling value: 0 means no value set and 1 to 5 come from progressToValue. Both
     * getFeelingRow and onProgressChanged pick the icon through this array.
     */
    private static final int[] FEELING_ICONS = new int[] {
        R.drawable.feeling_0,
        R.drawable.feeling_1,
        R.drawable.feeling_2,
        R.drawable.feeling_3,
        R.drawable.feeling_4,
        R.drawable.feeling_5 };
    /**
     * The day being edited. Every load and save uses its yyyy-MM-dd form, so only the date part
     * matters.
     */
    private DateTime mDateTime;
    private App spl;
    private TextView mTimerTextView;
    /**
     * Runs on the main thread because it touches the view; mTimer's background thread only posts
     * it to mTimerTextView.
     */
    private Runnable mUpdateTimer;
    private Timer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_metrics_activity);
        logOnCreate("Daily Metrics");
        spl = getApp();
        // Order matters: initViews must assign mTimerTextView before initTimer, because the first
        // tick is scheduled with no delay and posts through that view.
        initDate();
        initViews();
        initTimer();
        initListeners();
        init(false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling first stops new ticks from being posted; removeCallbacks then drops any tick
        // already queued on the view.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimerTextView.removeCallbacks(mUpdateTimer);
        super.onDestroy();
    }

    private void initFields(DailyMetric healthInfo, DailyMetric lastHealthInfo) {
        // The list order is the order the rows appear in. Each tag string is the key that getValue
        // and the change listeners use later.
        List<Metric> metrics = new ArrayList<Metric>();
        metrics.add(getIntMetric(
                "hr_lying",
                healthInfo.getHeartRate(),
                "Lying heart rate",
                "bpm",
                lastHealthInfo.getHeartRate(),
                R.color.holo_red_dark)
                .max(250).min(0));
        metrics.add(getIntMetric(
                "hr_standing",
                healthInfo.getHeartRateStanding(),
                "Standing heart rate",
                "bpm",
                lastHealthInfo.getHeartRateStanding(),
                R.color.holo_red_dark)
                .max(250).min(0));
        // Shows the difference from the stored values right away; later edits reach it through
        // onMetricChanged.
        initOrthostaticTestResult(
                healthInfo.getHeartRate(),
                healthInfo.getHeartRateStanding());
        metrics.add(getMetric(
                "sleep_hours",
                healthInfo.getSleepHours(),
                "Sleep hours",
                "h",
                lastHealthInfo.getSleepHours(),
                App.DF1,
                R.color.holo_green_dark)
                .max(24).min(0));
        // The body-weight label follows the distance unit: "km" gives kg and anything else gives
        // lb. healthInfoFromFields converts lb input back to kg.
        String bodyWeightUnits = App.getFormat().getUnits().equals("km") ? "kg" : "lb";
        metrics.add(getMetric(
                "weight",
                healthInfo.getWeightFormatted(),
                "Weight",
                bodyWeightUnits,
                lastHealthInfo.getWeightFormatted(),
                App.DF3,
                R.color.holo_green_dark)
                .max(500).min(0));
        metrics.add(getMetric(
                "fat",
                healthInfo.getFatPercentage(),
                "Fat percentage",
                "%",
                lastHealthInfo.getFatPercentage(),
                App.DF1,
                R.color.holo_green_dark)
                .max(100).min(0));
        metrics.add(getMetric(
                "height",
                healthInfo.getHeight(),
                "Height",
                "cm",
                lastHealthInfo.getHeight(),
                App.DF2,
                R.color.holo_green_dark)
                .max(250).min(0));
        metrics.add(getIntMetric(
                "bp_systolic",
                healthInfo.getBloodPressureSystolic(),
                "Systolic BP",
                "mmHg",
                lastHealthInfo.getBloodPressureSystolic(),
                R.color.holo_blue_dark)
                .max(300).min(0));
        metrics.add(getIntMetric(
                "bp_diastolic",
                healthInfo.getBloodPressureDiastolic(),
                "Diastolic BP",
                "mmHg",
                lastHealthInfo.getBloodPressureDiastolic(),
                R.color.holo_blue_dark)
                .max(300).min(0));

        // The adapter gets the container and the fragment manager, and layout() then fills that
        // container with one row per metric.
        mMetricAdapter = new MetricAdapter(
                // metrics
                metrics,
                // container
                ((LinearLayout) findViewById(R.id.dailyMetricContainer)),
                getSupportFragmentManager());
        // Only the two heart-rate rows report changes, because no other row feeds a derived value.
        mMetricAdapter.addMetricChangeListener("hr_lying", this);
        mMetricAdapter.addMetricChangeListener("hr_standing", this);
        mMetricAdapter.layout();
    }

    /**
     * Builds a decimal row: the true flag plus the DecimalFormat. The previous record's value
     * becomes the hint shown in the field.
     */
    private Metric getMetric(
            final String tag,
            final String value,
            final String label,
            final String units,
            final String hint,
            final DecimalFormat df,
            int colorId) {
        return new Metric(tag, value, label, units,
                getResources().getColor(colorId), true)
                .setHint(hint)
                .df(df);
    }

    /**
     * Builds a whole-number row: it passes false and sets no DecimalFormat. Otherwise it works
     * like getMetric.
     */
    private Metric getIntMetric(
            final String tag,
            final String value,
            final String label,
            final String units,
            final String hint,
            int colorId) {
        return new Metric(tag, value, label, units,
                getResources().getColor(colorId), false)
                .setHint(hint);
    }

    /**
     * update is false on first load and true after a date change. A missing or empty record
     * becomes an empty DailyMetric, so the fields are always built.
     */
    private void init(boolean update) {
        DailyMetric healthInfo = spl.getDataController()
                .loadDailyMetricsForDate(mDateTime.toString("yyyy-MM-dd"));
        if (healthInfo == null || healthInfo.hasHealthData() == false) {
            // initiate empty
            healthInfo = new DailyMetric();
        }

        // Takes the first entry of the history lookup as the previous record for hints. An empty
        // list, or a record without health data, becomes an empty DailyMetric, so initFields never
        // gets null.
        DailyMetric lastHealthInfo = null;
        List<DailyMetric> histroryHealthInfo = spl.getDataController()
                .loadDailyMetricsForDays(mDateTime.toString("yyyy-MM-dd"), 6, 1);
        if (histroryHealthInfo.size() != 0) {
            lastHealthInfo = histroryHealthInfo.get(0);
        }
        if (lastHealthInfo == null || lastHealthInfo.hasHealthData() == false) {
            // initiate empty
            lastHealthInfo = new DailyMetric();
        }
        initFields(healthInfo, lastHealthInfo);
        initFeelingsContainer(healthInfo);
        loadOrthoAverageResult();
    }

    /**
     * Schedules a TimerTask every 1000 ms with no initial delay. Example: 1234567 ms gives 1234 s,
     * and 1234 % 60 = 34, so "34" is shown.
     */
    private void initTimer() {
        mUpdateTimer = new Runnable() {
            public void run() {
                long s = (System.currentTimeMillis() / 1000) % 60;
                mTimerTextView.setText(String.valueOf(s));
            }
        };
        Timer timer = new Timer();
        mTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mTimerTextView.post(mUpdateTimer); // Move it to main thread
            }
        }, 0, 1000);
    }

    /**
     * The average only replaces the text when it parses to a nonzero number; null, unparsable or
     * "0" results leave the view as it was.
     */
    private void loadOrthoAverageResult() {
        String result = spl.getDataController().loadHealthInfoOrthoAvg(
                mDateTime.toString("yyyy-MM-dd"), 30);
        if (result != null && Utils.parseDouble(result, 0.0) != 0) {
            ((TextView) findViewById(R.id.dailyMetricOrthoAvgResult)).setText(
                    result + " bpm");
        }
    }

    private void initViews() {
        mTimerTextView = (TextView) findViewById(R.id.dailyMetricTimer);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the ids that initListeners registers; any other id is ignored.
        switch (v.getId()) {
        case R.id.dailyMetricOrthoLayout:
            handleOrthostaticTestInfoClick();
            break;
        case R.id.dailyMetricDateButton:
            handleDateClick();
            break;
        case R.id.dailyMetricSaveButton:
            handleSaveClick();
            break;
        }
    }

    private void handleDateClick() {
        LogUtils.onEvent(this, "Daily Metrics Pick Date Click");
        showDatePicker();
    }

    /**
     * The toast and finish follow the save directly, with no check on the entered values.
     */
    private void handleSaveClick() {
        LogUtils.onEvent(this, "Daily Metrics Save Click");
        DailyMetric healthInfo = healthInfoFromFields();
        saveHealthInfo(healthInfo);
        Toast.makeText(this, "Daily health info successfully saved!", Toast.LENGTH_LONG).show();
        finish();
    }

    private void saveHealthInfo(DailyMetric clientHealthInfo) {
        spl.getDataController()
                .addOrUpdateDailyMetric(clientHealthInfo);
    }

    /**
     * withTimeAtStartOfDay().isAfterNow() is true only for days after today. Tomorrow's midnight
     * lies ahead, so it falls back to now; today's midnight has passed, so it is kept.
     */
    private void initDate() {
        if (getIntent().getStringExtra("date") != null) {
            mDateTime = new DateTime(getIntent().getStringExtra("date"));
            if (mDateTime.withTimeAtStartOfDay().isAfterNow()) {
                mDateTime = new DateTime();
                Toast.makeText(this, "Daily metrics not supported for future." +
                        "\nDate set to today", Toast.LENGTH_SHORT).show();
            }
        } else {
            mDateTime = new DateTime();
        }
        // Set date formatted
        ((TextView) findViewById(R.id.dailyMetricDateButton)).
                setText(Utils.getDateFormatted(mDateTime));
    }

    /**
     * Finds the bar by the tag that getFeelingRow gave it. A value of 0 is returned as null, so an
     * unset feeling is saved as null and not as "0".
     */
    private String getFeelingFromSeekBar(String viewTag) {
        LinearLayout LinearLayout = (LinearLayout) findViewById(R.id.dailyMetricFeelingContainer);

        SeekBar seekBar = (SeekBar) LinearLayout.findViewWithTag(viewTag);
        int progress = seekBar.getProgress();
        int value = progressToValue(progress);
        if (value == 0)
            return null;

        return String.valueOf(value);
    }

    private String getValue(String tag) {
        return mMetricAdapter.getValue(tag);
    }

    @Override
    public void onMetricChanged(Metric metric) {
        if ("hr_lying".equals(metric.getTag()) ||
                "hr_standing".equals(metric.getTag())) {
            initOrthostaticTestResult(
                    getValue("hr_lying"), getValue("hr_standing"));
        }
    }

    /**
     * Unparsable input counts as 0. Only a positive standing-minus-lying difference is shown.
     * Example: lying 55 and standing 72 gives "17 bpm"; lying 70 and standing 65 gives "- bpm".
     */
    private void initOrthostaticTestResult(String lyingHrS, String standingHrS) {
        int lyingHr = Utils.parseInt(lyingHrS, 0);
        int standingHr = Utils.parseInt(standingHrS, 0);
        int res = 0;
        if (standingHr - lyingHr > 0) {
            res = standingHr - lyingHr;
        }
        if (res > 0) {
            ((TextView) findViewById(R.id.dailyMetricOrthoTestResult)).setText(res + " bpm");
        } else {
            ((TextView) findViewById(R.id.dailyMetricOrthoTestResult)).setText("- bpm");
        }
    }

    private DailyMetric healthInfoFromFields() {
        String weight = getValue("weight");
        String height = getValue("height");
        String sleep = getValue("sleep_hours");
        String heartRate = getValue("hr_lying");
        String heartRateStanding = getValue("hr_standing");
        String fat = getValue("fat");
        String systolic = getValue("bp_systolic");
        String diastolic = getValue("bp_diastolic");
        String fatigue = getFeelingFromSeekBar("fatigue");
        String muscle = getFeelingFromSeekBar("muscle_pain");
        String stress = getFeelingFromSeekBar("stress");
        String sleepProblems = getFeelingFromSeekBar("sleep");
        String workLoad = getFeelingFromSeekBar("work");

        // if required convert kg/lb
        Double weightD = Utils.parseDouble(weight, null);
        // In "mi" mode the field holds pounds, so it is divided by POUNDS_PER_KG to store
        // kilograms. Multiplying by 100, rounding and dividing by 100d keeps two decimals, e.g.
        // 68.0388 becomes 6804 and then 68.04.
        if (weightD != null && App.getFormat().getUnits().equals("mi")) {
            weightD = Math.round(weightD / UnitConversions.POUNDS_PER_KG * 100) / 100d;
        }

        String weightS = weightD == null ? null : String.valueOf(weightD);
        String date = mDateTime.toString("yyyy-MM-dd");
        // Values that are empty or were set to null above go into the record unchanged; the 0
        // passed first is handed as is to addOrUpdateDailyMetric.
        DailyMetric healthInfo = new DailyMetric(0, date, weightS, height, sleep,
                heartRate, heartRateStanding,
                fatigue, muscle, stress, sleepProblems, workLoad,
                fat, systolic, diastolic);
        return healthInfo;
    }

    private void initListeners() {
        findViewById(R.id.dailyMetricDateButton).setOnClickListener(this);
        findViewById(R.id.dailyMetricSaveButton).setOnClickListener(this);
        findViewById(R.id.dailyMetricOrthoLayout).setOnClickListener(this);
    }

    private void handleOrthostaticTestInfoClick() {
        AlertDialogBuilder.create(this)
                .setTitle("Orthostatic test")
                .setMessage(R.string.orthostatic_test_information)
                .setPositiveButton("Got it", null)
                .show();
    }

    /**
     * removeAllViews keeps rows from piling up when a date change calls init again. The tags,
     * labels and values arrays are parallel by index, and the tags must match the ones
     * healthInfoFromFields looks up.
     */
    private void initFeelingsContainer(DailyMetric healthInfo) {
        LinearLayout container = (LinearLayout) findViewById(R.id.dailyMetricFeelingContainer);
        LayoutInflater inflater = LayoutInflater.from(this);
        container.removeAllViews();
        String[] tags = new String[] { "fatigue", "muscle_pain",
                "stress", "sleep", "work" };
        String[] labels = new String[] { "FATIGUE", "MUSCLE PAIN",
                "STRESS", "SLEEP PROBLEMS", "WORK/STUDY" };

        String[] values = new String[] { null, null, null, null, null };
        if (healthInfo != null) {
            values = new String[] {
                    healthInfo.getFatigue(),
                    healthInfo.getMusclePain(), healthInfo.getStress(),
                    healthInfo.getSleepProblems(), healthInfo.getWorkLoad() };
        }
        for (int j = 0; j < tags.length; j++) {
            View row = getFeelingRow(inflater, container,
                    tags[j], labels[j], values[j]);
            container.addView(row);
        }
    }

    /**
     * A missing or unparsable value becomes 0, which selects feeling_0 and progress 0. The
     * listener is attached before setProgress, so a stored value that moves the bar also runs
     * onProgressChanged and tints it.
     */
    private View getFeelingRow(LayoutInflater inflater, ViewGroup parent,
            String tag, String label, String valueS) {
        int value = Utils.parseInt(valueS, 0);
        View row = inflater.inflate(
                R.layout.daily_metric_edit_row, parent, false);
        ((TextView) row.findViewById(R.id.dailyMetricEditRowLabel)).setText(label);
        ((ImageView) row.findViewById(R.id.dailyMetricEditRowIcon)).
                setImageResource(FEELING_ICONS[value]);
        SeekBar seekBar = ((SeekBar) row.findViewById(R.id.dailyMetricEditRowSeekBar));
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(valueToProgress(value));
        seekBar.setTag(tag);
        return row;
    }

    /**
     * Maps bar position to a feeling value, inverted in blocks of ten: 0 gives 0, 1–10 gives 5,
     * 11–20 gives 4, and 41–50 gives 1.
     */
    private int  progressToValue(int progress) {
        return progress == 0 ? 0 : 6 - (int) Math.ceil(progress / 10.0);
    }

    /**
     * The inverse of progressToValue for 0 to 5: 5 gives 10 and 1 gives 50, and both map back to
     * the same value.
     */
    private int valueToProgress(int value) {
        return value == 0 ? 0 : (6 - value) * 10;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        String oldDate = mDateTime.toString("yyyy-MM-dd");
        // Starts from the current time and replaces the year, month and day, so the time of day is
        // now. The screen reloads only when the formatted day actually changed.
        mDateTime = new DateTime().withYear(year).withMonthOfYear(monthOfYear).
                withDayOfMonth(dayOfMonth);
        String newDate = mDateTime.toString("yyyy-MM-dd");
        if (!newDate.equals(oldDate)) {
            ((TextView) findViewById(R.id.dailyMetricDateButton)).
                    setText(Utils.getDateFormatted(mDateTime));
            init(true);
        }
    }

    private void showDatePicker() {
        DatePickerFragment datePicker = DatePickerFragment.newInstance(
                mDateTime.getYear(),
                mDateTime.getMonthOfYear(),
                mDateTime.getDayOfMonth());
        // Future days are blocked here to match the check initDate makes on the intent date.
        datePicker.setAllowDatesInTheFuture(false);
        datePicker.setOnDateSetListener(this);
        datePicker.show(getSupportFragmentManager(),
                DatePickerFragment.class.getSimpleName());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        ImageView seekBarIcon = (ImageView) ((View) seekBar.getParent()).
                findViewById(R.id.dailyMetricEditRowIcon);
        // Within a block of ten, the bar colour blends the colour of this value with the colour of
        // the next value, capped at the last index. Example: progress 13 gives value 4 and alpha
        // (1 - 0.3) % 1 = 0.7. Progress 20 gives alpha 1 % 1 = 0.
        int value = progressToValue(progress);
        seekBarIcon.setImageResource(FEELING_ICONS[value]);

        int nColor = getResources().getColor(
                Constants.FEELING_COLORS_HOLO[value]);
        int cColor = getResources().getColor(Constants.FEELING_COLORS_HOLO[
                Math.min(value + 1, Constants.FEELING_COLORS_HOLO.length - 1)]);
        float alpha = (1 - progress % 10 / 10f) % 1;
        seekBar.getProgressDrawable().setColorFilter(
                Utils.blendColors(cColor, nColor, alpha), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Required by SeekBar.OnSeekBarChangeListener; all the work happens in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
