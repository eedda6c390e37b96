/*
 * Shows the end-of-workout form for the active workout and saves what the user enters back into
 * it. When the view is created, the active workout is loaded and its values fill the route,
 * comment, title, intensity bar and a list of numeric metrics laid out by a MetricAdapter. Save
 * checks the intensity, copies every field back into the workout, stores it and tells the host
 * activity. Cancelling stores the form unless a delete was confirmed, then passes the cancel on to
 * the activity. The activity must implement both ITrackingState and
 * DialogInterface.OnCancelListener, which onAttach checks before any view exists.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.adapters.MetricAdapter;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.HeartRateZone;
import com.pelnenix.android.data.Metric;
import com.pelnenix.android.data.TrainingZone;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.helpers.StopWatch;
import com.pelnenix.android.interfaces.ITrackingState;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class WorkoutStopDialogFragment extends PelnenixBaseDialogFragment implements ITrackingState, View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = WorkoutStopDialogFragment.class.getSimpleName();
    /**
     * Set only after the user confirms deletion, so that a later cancel does not store the workout
     * again.
     */
    private boolean mDiscardClicked;
    /**
     * Loaded in onViewCreated; populateWorkoutFromFields writes into this same instance before
     * each save.
     */
    private Workout mWorkout;
    /**
     * Application object giving access to the data controller; it must be set before any load or
     * save call.
     */
    private App spl;
    private ITrackingState mCallback;
    private DialogInterface.OnCancelListener mCancelListener;
    /**
     * Bundle id of the first valid training zone, or 0 when no zones were found; zoneFromFields
     * builds no custom zone times when it is 0.
     */
    private int mTrainingZoneBundleId;
    /**
     * Created in initMetrics; every numeric field is read back through it by tag, so it must exist
     * before populateWorkoutFromFields runs.
     */
    private MetricAdapter mMetricAdapter;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (!mDiscardClicked) {
            populateWorkoutFromFields();
            saveWorkout(mWorkout);
        }
        mCancelListener.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be turned off before the layout is inflated; the layout has its
        // own title view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.workout_stop_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spl = (App) getActivity().getApplication();
        mWorkout = loadActiveWorkout();
        initViews();
        initFields(mWorkout);
        initListeners();
        LogUtils.onEvent(getActivity(), "Workout Stop Dialog");
    }

    private void initViews() {
        initRouteAutoComplete();
        ScrollView scroll = (ScrollView) getView().findViewById(R.id.workoutStopDialogScrollView);
        // Scrolls the form to its bottom when it opens.
        scroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides any keyboard left open by the route or comment fields once the view is gone.
        Utils.hideKeyboard(getActivity());
    }

    private Workout loadActiveWorkout() {
        return spl.getDataController().loadActiveWorkout(false, true);
    }

    private void populateWorkoutFromFields() {
        // Fill the workout with values entered in fields
        int avgHr = getField("avg_hr");
        int maxHr = getField("max_hr");
        int calories = getField("kcal");
        int z0 = getField("z0");
        int z1 = getField("z1");
        int z2 = getField("z2");
        int z3 = getField("z3");
        double averageCadence = getDoubleField("avg_cad");
        String route = ((EditText) getView().findViewById(R.id.workoutStopDialogRoute)).getText().toString();
        String comment = ((EditText) getView().findViewById(R.id.workoutStopDialogComments)).getText().toString();
        // The bar works in tenths: progress 25 gives ceil(2.5) = 3, and progress 0 gives 0.
        int intensity = (int) Math.ceil(((SeekBar) getView().findViewById(R.id.workoutStopDialogIntensity)).getProgress() / 10d);
        mWorkout.setAverageHR(avgHr);
        mWorkout.setMaxHR(maxHr);
        mWorkout.setCalories(calories);
        mWorkout.setZ0(z0);
        mWorkout.setZ1(z1);
        mWorkout.setZ2(z2);
        mWorkout.setZ3(z3);
        mWorkout.setAverageCadence(averageCadence);
        mWorkout.setRouteName(route);
        mWorkout.setComment(comment);
        mWorkout.setIntensity(intensity);
        // Null when no training zones were found, so the workout then keeps only the fixed z0 to
        // z3 times.
        mWorkout.setHeartRateZone(zoneFromFields());
    }

    private double getDoubleField(String tag) {
        return mMetricAdapter.getValueDouble(tag);
    }

    private int getField(String tag) {
        return mMetricAdapter.getValueInt(tag);
    }

    private void saveWorkout(Workout workout) {
        spl.getDataController().addOrUpdateWorkout(workout);
    }

    private void initHeartRateViews(Workout workout, List<Metric> metrics) {
        // An empty result selects the fixed four-zone layout in the else branch.
        List<TrainingZone> zones = spl.getDataController().loadValidTrainingZones(DateTime.now());
        if (zones.size() != 0) {

            // get training zone set ID
            mTrainingZoneBundleId = zones.get(0).getBundleId();

            // load workout heart rate zone
            HeartRateZone hrZone = null;
            if (workout != null) {
                hrZone = workout.getHeartRateZone();
            }
            // With no stored zone times, a fresh HeartRateZone for this bundle is used so its
            // getters can supply the initial values.
            if (hrZone == null) {
                hrZone = new HeartRateZone(mTrainingZoneBundleId);
            }

            // display amount of zones
            if (zones.size() > 0) {
                // The last zone's getX() gives the number of zones. The cases have no breaks, so
                // each one falls through: a count of 5 adds custom5, custom4 and so on down to
                // custom1. A count outside 1 to 10 adds nothing, and the list must hold at least
                // count entries because each metric reads zones.get(i - 1).
                int count = zones.get(zones.size() - 1).getX();
                switch (count) {
                    case 10:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 10, hrZone.getX10()));
                    case 9:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 9, hrZone.getX9()));
                    case 8:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 8, hrZone.getX8()));
                    case 7:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 7, hrZone.getX7()));
                    case 6:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 6, hrZone.getX6()));
                    case 5:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 5, hrZone.getX5()));
                    case 4:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 4, hrZone.getX4()));
                    case 3:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 3, hrZone.getX3()));
                    case 2:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 2, hrZone.getX2()));
                    case 1:
                        metrics.add(getCustomHeartRateZoneMetric(zones, 1, hrZone.getX1()));
                        break;
                }
            }
        } else {
            // Here workout is never null, because initMetrics replaces null with a new Workout
            // before calling this method.
            metrics.add(getZoneMetric("z0", workout.getZ0(), "Zone 0", getResources().getColor(R.color.zone_holo_0)));
            metrics.add(getZoneMetric("z1", workout.getZ1(), "Zone 1", getResources().getColor(R.color.zone_holo_1)));
            metrics.add(getZoneMetric("z2", workout.getZ2(), "Zone 2", getResources().getColor(R.color.zone_holo_2)));
            metrics.add(getZoneMetric("z3", workout.getZ3(), "Zone 3", getResources().getColor(R.color.zone_holo_3)));
        }
    }

    private HeartRateZone zoneFromFields() {
        // Stays null when no training zones were loaded.
        HeartRateZone heartRateZone = null;
        if (mTrainingZoneBundleId != 0) {
            heartRateZone = new HeartRateZone(mTrainingZoneBundleId);
            for (int i = 1; i <= 10; i++) {
                // The field shows minutes and the zone stores seconds, so 12 min becomes 720 s.
                int seconds = mMetricAdapter.getValueInt("custom" + i) * 60;
                switch (i) {
                    case 1:
                        heartRateZone.setX1(seconds);
                        break;
                    case 2:
                        heartRateZone.setX2(seconds);
                        break;
                    case 3:
                        heartRateZone.setX3(seconds);
                        break;
                    case 4:
                        heartRateZone.setX4(seconds);
                        break;
                    case 5:
                        heartRateZone.setX5(seconds);
                        break;
                    case 6:
                        heartRateZone.setX6(seconds);
                        break;
                    case 7:
                        heartRateZone.setX7(seconds);
                        break;
                    case 8:
                        heartRateZone.setX8(seconds);
                        break;
                    case 9:
                        heartRateZone.setX9(seconds);
                        break;
                    case 10:
                        heartRateZone.setX10(seconds);
                        break;
                }
            }
        }
        return heartRateZone;
    }

    /**
     * The zone color is stored without the leading hash; an unparseable value falls back to a grey
     * shade.
     */
    private Metric getZoneMetric(String tag, int time, String label, String color) {
        int colorHex;
        try {
            colorHex = Color.parseColor("#" + color);
        } catch (IllegalArgumentException e) {
            colorHex = getResources().getColor(R.color.grey_shade_5);
        }
        return getZoneMetric(tag, time, label, colorHex);
    }

    /**
     * A null time is shown as 0. Values are limited to 0 to 1440 minutes, which is one day.
     */
    private Metric getZoneMetric(String tag, Integer time, String label, int colorHex) {
        if (time == null) {
            time = 0;
        }
        return new Metric(tag, time, "Time in " + label, "min", colorHex, false).max(1440).min(0);
    }

    private Metric getCustomHeartRateZoneMetric(List<TrainingZone> zones, int i, int time) {
        TrainingZone zone = zones.get(i - 1);
        String tag = "custom" + i;
        // Stored seconds are shown as whole minutes by integer division, so 150 s shows as 2.
        int seconds = time / 60;
        return getZoneMetric(tag, seconds, zone.getAbbr(), zone.getColor());
    }

    /**
     * The route is filled in first, then the suggestion goes into the comment box. A non-empty
     * stored comment then replaces that suggestion.
     */
    private void initFields(Workout workout) {
        if (workout.getRouteName() != null) {
            ((TextView) getView().findViewById(R.id.workoutStopDialogRoute)).setText(workout.getRouteName());
        }
        if (workout.getSuggestion() != null) {
            ((TextView) getView().findViewById(R.id.workoutStopDialogComments)).setText(workout.getSuggestion());
        }
        if (workout.getComment() != null && workout.getComment().length() != 0) {
            ((TextView) getView().findViewById(R.id.workoutStopDialogComments)).setText(workout.getComment());
        }

        // Set duration & distance as title
        String title = Utils.getHMMSS(workout.getDuration().intValue());
        // The distance is added only when its integer value is above zero. A workout without
        // distance or intensity (nothing stored yet) reads them as null.
        if (workout.getDistance() != null && workout.getDistance() > 0) {
            // Shown in miles or kilometres depending on the app-wide unit setting, with three
            // decimals, for example "0:42:10 | 8.250 km".
            double distance;
            String unit;
            if (App.isImperial()) {
                distance = workout.getDistanceMile();
                unit = "mi.";
            } else {
                distance = workout.getDistanceKM();
                unit = "km";
            }
            title += Utils.format(" | %.3f %s", distance, unit);
        }
        ((TextView) getView().findViewById(R.id.workoutStopDialogTitle)).setText(title);

        // Set intensity
        if (workout.getIntensity() != null && workout.getIntensity() != 0) {
            ((SeekBar) getView().findViewById(R.id.workoutStopDialogIntensity)).setProgress(workout.getIntensity() * 10);
            // The intensity indexes INTENSITY_VALUES and INTENSITY_COLORS directly, so it must be
            // a valid index into both arrays.
            TextView view = (TextView) getView().findViewById(R.id.workoutStopDialogIntensityLabel);
            view.setText(Constants.INTENSITY_VALUES[workout.getIntensity()].toUpperCase());
            view.setTextColor(getResources().getColor(Constants.INTENSITY_COLORS[workout.getIntensity()]));
        }

        // Must run after getView() is available, since the adapter lays its rows into the advanced
        // view container.
        initMetrics(workout);
    }

    private void initMetrics(Workout workout) {
        // A null workout is replaced by an empty one, so the getters below always have an object
        // to read from.
        if (workout == null) {
            workout = new Workout();
        }
        // Fixed metrics come first, then the zone times added by initHeartRateViews; their tags
        // must match the ones read in populateWorkoutFromFields.
        List<Metric> metrics = new ArrayList<>();
        metrics.add(new Metric("kcal", workout.getCalories(), "Kcal burned", "", false).max(100000).min(0));
        metrics.add(new Metric("avg_cad", workout.getAverageCadence(), "Avg. cadence", "", true).max(1000).min(0).df(App.DF2));
        metrics.add(new Metric("avg_hr", workout.getAverageHR(), "Avg. heart rate", "bpm", false).max(250).min(0));
        metrics.add(new Metric("max_hr", workout.getMaxHR(), "Max heart rate", "bpm", false).max(250).min(0));
        initHeartRateViews(workout, metrics);
        // The adapter takes the child fragment manager along with the list and its container
        // before it lays out the rows.
        mMetricAdapter = new MetricAdapter(metrics, (LinearLayout) getView().findViewById(R.id.workoutStopDialogAdvancedView), getChildFragmentManager());
        mMetricAdapter.layout();
    }

    private void initRouteAutoComplete() {
        // Up to ten popular route names are offered, and suggestions appear after two typed
        // characters.
        List<String> routes = spl.getDataController().loadPopularRoutes(10);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, routes);
        AutoCompleteTextView routeAutoComplete = (AutoCompleteTextView) getView().findViewById(R.id.workoutStopDialogRoute);
        routeAutoComplete.setAdapter(adapter);
        routeAutoComplete.setThreshold(2);
    }

    /**
     * The four buttons share this fragment's onClick, which tells them apart by view id.
     */
    private void initListeners() {
        getView().findViewById(R.id.workoutStopDialogToggleAdvancedView).setOnClickListener(this);
        getView().findViewById(R.id.workoutStopDialogSaveButton).setOnClickListener(this);
        getView().findViewById(R.id.workoutStopDialogDiscardButton).setOnClickListener(this);
        getView().findViewById(R.id.workoutStopDialogResumeButton).setOnClickListener(this);
        getDialog().setOnCancelListener(mCancelListener);
        ((SeekBar) getView().findViewById(R.id.workoutStopDialogIntensity)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and colors use the same tenths rounding as the saved value, so
                // progress 23 shows intensity 3.
                int intensity = (int) Math.ceil(progress / 10d);
                TextView view = (TextView) getView().findViewById(R.id.workoutStopDialogIntensityLabel);
                view.setText(Constants.INTENSITY_VALUES[intensity].toUpperCase());
                int colorCurrent = getResources().getColor(Constants.INTENSITY_COLORS[intensity]);
                view.setTextColor(colorCurrent);
                int enumCount = Constants.INTENSITY_COLORS.length;
                // The next color index is clamped so the highest intensity blends with itself
                // instead of reading past the array.
                int colorNext = getResources().getColor(Constants.INTENSITY_COLORS[Math.min(intensity + 1, enumCount - 1)]);
                // This gives how far into the current tenth the bar sits: progress 23 gives 1 -
                // 0.3 = 0.7. At an exact multiple such as 30 the first step gives 1, and the
                // modulo turns that into 0.
                float percent = 1 - (((float) progress % 10) / 10);
                percent = (percent) % 1;
                int colorBlended = Utils.blendColors(colorCurrent, colorNext, percent);
                seekBar.getProgressDrawable().setColorFilter(colorBlended, PorterDuff.Mode.SRC_IN);
                // Each bar move takes focus away from the text fields.
                focusFix();
            }
        });
    }

    /**
     * Clears focus from both text fields and moves it to a separate focus-holder view, both
     * normally and in touch mode.
     */
    private void focusFix() {
        getView().findViewById(R.id.workoutStopDialogRoute).clearFocus();
        getView().findViewById(R.id.workoutStopDialogComments).clearFocus();
        getView().findViewById(R.id.workoutStopDialogFocusFix).requestFocus();
        getView().findViewById(R.id.workoutStopDialogFocusFix).requestFocusFromTouch();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.workoutStopDialogDiscardButton:
                handleDiscardClick();
                break;
            case R.id.workoutStopDialogToggleAdvancedView:
                handleAdvancedClick();
                break;
            case R.id.workoutStopDialogResumeButton:
                handleResumeButtonClick();
                break;
            case R.id.workoutStopDialogSaveButton:
                handleSaveClick();
                break;
        }

    }

    /**
     * Toggles the metric container and keeps the expander icon and label in step with its
     * visibility.
     */
    private void handleAdvancedClick() {
        View layout = getView().findViewById(R.id.workoutStopDialogAdvancedView);
        if (layout.getVisibility() == View.VISIBLE) {
            ((ImageView) getView().findViewById(R.id.workoutStopDialogAdvancedButtonIcon)).setImageResource(R.drawable.expander_ic_minimized);
            ((TextView) getView().findViewById(R.id.workoutStopDialogAdvancedButtonLabel)).setText("ADVANCED VIEW");
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            ((ImageView) getView().findViewById(R.id.workoutStopDialogAdvancedButtonIcon)).setImageResource(R.drawable.expander_ic_maximized);
            ((TextView) getView().findViewById(R.id.workoutStopDialogAdvancedButtonLabel)).setText("SIMPLE VIEW");
        }
    }

    private void handleSaveClick() {
        onEndWorkout();
    }

    private void handleDiscardClick() {
        onDestroyWorkout();
        LogUtils.onEvent(getActivity(), "Tracking Discard Click");
    }

    private void handleResumeButtonClick() {
        // The local onResumeWorkout only cancels the dialog, so the activity hears about the
        // resume through the cancel path, which also saves the form.
        onResumeWorkout(StopWatch.now());
        LogUtils.onEvent(getActivity(), "Tracking Resume Click");
    }

    @Override
    public void onUpdateRequest() {
    }

    @Override
    public void onCreateWorkout(Bundle bundle) {
    }

    @Override
    public void onStartWorkout(long timeStamp) {
    }

    @Override
    public void onStopWorkout(long timeStamp, Bundle bundle) {
    }

    @Override
    public void onPauseWorkout(long timeStamp) {
    }

    @Override
    public void onResumeWorkout(long timeStamp) {
        // A cancel, unlike dismiss, goes through the cancel listener.
        getDialog().cancel();
    }

    @Override
    public void onEndWorkout() {
        // If intensity is still 0, nothing is saved and the dialog stays open.
        if (validateFields()) {
            populateWorkoutFromFields();
            saveWorkout(mWorkout);
            mCallback.onEndWorkout();
            // Dismissing rather than cancelling does not fire onCancel, so the workout is not
            // saved a second time.
            getDialog().dismiss();
        }
    }

    @Override
    public void onDestroyWorkout() {
        // Deletion always asks for confirmation first; the actual delete is in the confirm
        // dialog's positive button.
        showDiscardDialog();
    }

    /**
     * @return true if the fields are valid and ready to be saved to db
     */
    private boolean validateFields() {
        boolean valid = true;
        // Uses the same tenths rounding as populateWorkoutFromFields, so only progress 0 counts as
        // no intensity.
        int intensity = (int) Math.ceil(((SeekBar) getView().findViewById(R.id.workoutStopDialogIntensity)).getProgress() / 10d);
        if (intensity == 0) {
            Toast.makeText(getActivity(), "Set intensity to save workout!", Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    private void showDiscardDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The flag is set before this dialog is closed, so any later onCancel
                        // skips saving.
                        mDiscardClicked = true;
                        mCallback.onDestroyWorkout();
                        getDialog().dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Closes only the confirm dialog and leaves the workout form open.
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = AlertDialogBuilder.create(getContext());
        builder.setTitle("Delete workout?");
        builder.setMessage("Tracking data will be lost!").
                setPositiveButton("Delete", dialogClickListener).
                setNegativeButton("Cancel", dialogClickListener).
                show();
    }

    @Override
    public void onStartCountDown() {
    }

    @Override
    public void onAttach(Activity activity) {
        // Both casts must succeed, because the cancel listener and the callback are used without
        // null checks later. A failed cast is thrown again with a message naming ITrackingState.
        super.onAttach(activity);
        try {
            mCancelListener = (DialogInterface.OnCancelListener) activity;
            mCallback = (ITrackingState) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getCallingPackage() + " must implement " +
                    ITrackingState.class.getSimpleName());
        }
    }
}
