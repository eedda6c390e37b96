/*
 * Shows a workout screen whose data fields are filled from event-bus updates and whose start,
 * stop, pause and resume buttons pass commands to the hosting activity. The newInstance factory
 * picks a fragment class by whether the activity has distance, and that flag then decides every
 * field layout. Three parallel lists hold each field's label, unit and shown value by field index.
 * Tracking, time and heart-rate events write values through setFieldValue and then call two
 * refresh hooks. The field index chosen for each screen slot is loaded from shared preferences
 * when the view is created, changed through a selection dialog, and saved when the view is
 * destroyed.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.BusEvents;
import com.pelnenix.android.data.Index;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.helpers.StopWatch;
import com.pelnenix.android.helpers.TrackingDataProvider;
import com.pelnenix.android.interfaces.ITrackingState;
import com.pelnenix.android.interfaces.OnActivitySelectedListener;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkoutBaseFragment extends PelnenixEventBusFragment
        implements ITrackingState, AdapterView.OnItemClickListener {

    /**
     * Read from the arguments in onViewCreated; it picks the 16-field or the 4-field layout in
     * every method that builds, fills, saves or logs fields.
     */
    public boolean mWorkoutHasDistance;

    public String mActivityName;

    /**
     * Field index shown in each screen slot, pointing into the three lists below; the middle and
     * map slots are only loaded and saved for distance workouts.
     */
    public int mMainFieldIndex;
    public int mMiddleFieldIndex;
    public int mLeftFieldIndex;
    public int mRightFieldIndex;
    public int mMapLeftFieldIndex;
    public int mMapRightFieldIndex;

    /**
     * Parallel lists: the same position gives a field's label, its unit and its current text. They
     * are rebuilt by initFieldLabelsUnitsValuesLists and must exist before any event calls
     * setFieldValue.
     */
    public List<String> mFieldLabels;
    public List<String> mFieldUnits;
    public List<String> mFieldValues;

    /**
     * Distance uses three decimals, speeds two, and altitude and elevation one.
     */
    public DecimalFormat df1 = new DecimalFormat("0.0");
    public DecimalFormat df2 = new DecimalFormat("0.00");
    public DecimalFormat df3 = new DecimalFormat("0.000");

    /**
     * Last icon resource set on the heart-rate monitor icon; it starts at 0, so the first real
     * drawable always counts as a change.
     */
    public int mBluetoothIconLastDrawable;

    /**
     * Both set from the host activity in onAttach; every workout command and update request goes
     * through mCallback.
     */
    private ITrackingState mCallback;

    private OnActivitySelectedListener mOnActivitySelectedListener;

    /**
     * A null args gets a fresh Bundle; otherwise the caller's bundle itself gets the "activity"
     * and "hasDistance" keys. For example, an activity for which Utils.workoutHasDistance is true
     * yields a WorkoutFragment and the other case a WorkoutNoDistanceFragment.
     */
    public static WorkoutBaseFragment newInstance(String activityName, Bundle args) {
        if (args == null) args = new Bundle();
        boolean hasDistance = Utils.workoutHasDistance(activityName);
        args.putString("activity", activityName);
        args.putBoolean("hasDistance", hasDistance);
        WorkoutBaseFragment f;
        if (hasDistance) {
            f = new WorkoutFragment();
        } else {
            f = new WorkoutNoDistanceFragment();
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag has to be read before the next two calls, because both branch on
        // mWorkoutHasDistance; the lists have to exist before onUpdateRequest, because the data it
        // asks for is written into mFieldValues.
        if (getArguments() != null) {
            mWorkoutHasDistance = getArguments().getBoolean("hasDistance");
            mActivityName = getArguments().getString("activity");
        }
        loadFieldIndexes();
        initFieldLabelsUnitsValuesLists();
        onUpdateRequest();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Button visibility is rebuilt from the stored workout state each time the fragment
        // becomes visible, so it matches a workout that changed state while the fragment was away.
        initButtonStates(PrefUtils.loadWorkoutState(getActivity()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Persists the slot choices so the next onViewCreated reloads them.
        saveFieldIndexes();
    }

    public void onEventBackgroundThread(BusEvents.TrackingEvent event) {
        onTrackingDataUpdate(event.trackingData);
    }

    public void onEventMainThread(BusEvents.CountDownEvent event) {
        if (event.finished) {
            onPostStartWorkout();
        }
    }

    /**
     * Index 0 is the duration field in both layouts.
     */
    public void onEventMainThread(BusEvents.TimeEvent event) {
        setFieldValue(0, Utils.getHMMSS(event.seconds));
        initFieldLabelsValues();
        initFieldUnits();
    }

    public void onEventMainThread(BusEvents.HeartRateEvent event) {
        // Index 13 is heart rate in the distance layout; setFieldValue converts it for the
        // no-distance one. A reading that Utils.isValidHeartRate rejects is shown as the no-data
        // text.
        setFieldValue(13, Utils.isValidHeartRate(event.heartRate) ?
                String.valueOf(event.heartRate) : getString(R.string.field_value_no_data));
        initFieldLabelsValues();
        initFieldUnits();
    }

    /**
     * A null data object leaves every field as it was. Indexes follow the distance layout set up
     * in initFieldLabelsUnitsValuesLists.
     */
    public void onTrackingDataUpdate(TrackingDataProvider.TrackingData data) {
        if (data != null) {
            // field values
            setFieldValue(8, df1.format(data.altitude));
            setFieldValue(9, df1.format(data.elevationGain));
            setFieldValue(10, df1.format(data.elevationLoss));

            // unit conversions
            double distance = data.distance;
            double speed = data.speed;
            double avgSpeed = data.averageSpeed;
            double maxSpeed = data.maxSpeed;
            double pace = data.pace;
            double avgPace = data.averagePace;
            double maxPace = data.maxPace;
            double splitSpeed = data.splitSpeed;
            double splitPace = data.splitPace;
            // Raw values are in meters, meters per second and seconds per meter, converted here to
            // miles or kilometers. For example, 2.5 m/s becomes 9.00 km/h, and a pace of 0.3 s/m
            // becomes 300 s/km.
            if (App.isImperial()) {
                distance = UnitConversions.distanceMeterToMile(distance);
                speed = UnitConversions.speedMeterPerSecondToMilePerHour(speed);
                avgSpeed = UnitConversions.speedMeterPerSecondToMilePerHour(avgSpeed);
                maxSpeed = UnitConversions.speedMeterPerSecondToMilePerHour(maxSpeed);
                splitSpeed = UnitConversions.speedMeterPerSecondToMilePerHour(splitSpeed);
                pace = UnitConversions.paceSecondPerMeterToSecondPerMile(pace);
                avgPace = UnitConversions.paceSecondPerMeterToSecondPerMile(avgPace);
                maxPace = UnitConversions.paceSecondPerMeterToSecondPerMile(maxPace);
                splitPace = UnitConversions.paceSecondPerMeterToSecondPerMile(splitPace);
            } else {
                distance = UnitConversions.distanceMeterToKilometer(distance);
                speed = UnitConversions.speedMeterPerSecondToKilometerPerHour(speed);
                avgSpeed = UnitConversions.speedMeterPerSecondToKilometerPerHour(avgSpeed);
                maxSpeed = UnitConversions.speedMeterPerSecondToKilometerPerHour(maxSpeed);
                splitSpeed = UnitConversions.speedMeterPerSecondToKilometerPerHour(splitSpeed);
                pace = UnitConversions.paceSecondPerMeterToSecondPerKilometer(pace);
                avgPace = UnitConversions.paceSecondPerMeterToSecondPerKilometer(avgPace);
                maxPace = UnitConversions.paceSecondPerMeterToSecondPerKilometer(maxPace);
                splitPace = UnitConversions.paceSecondPerMeterToSecondPerKilometer(splitPace);
            }

            final String noDataString = getString(R.string.field_value_no_data);
            setFieldValue(1, df3.format(distance));

            setFieldValue(2, df2.format(speed));
            setFieldValue(3, df2.format(avgSpeed));
            setFieldValue(4, df2.format(maxSpeed));
            setFieldValue(12, df2.format(splitSpeed));

            // A pace of zero or below is shown as the no-data text instead of a time; a positive
            // pace is cut to whole seconds, so 300.7 s/km is formatted from 300.
            setFieldValue(5, pace > 0 ? Utils.getMSS((int) pace) : noDataString);
            setFieldValue(6, avgPace > 0 ? Utils.getMSS((int) avgPace) : noDataString);
            setFieldValue(7, maxPace > 0 ? Utils.getMSS((int) maxPace) : noDataString);
            setFieldValue(11, splitPace > 0 ? Utils.getMSS((int) splitPace) : noDataString);

            int avgHr = data.averageHeartRate;
            int maxHr = data.maxHeartRate;
            setFieldValue(14, Utils.isValidHeartRate(avgHr) ? String.valueOf(avgHr) : noDataString);
            setFieldValue(15, Utils.isValidHeartRate(maxHr) ? String.valueOf(maxHr) : noDataString);
        }
    }

    /**
     * Callers always pass indexes from the distance layout; for no-distance workouts the position
     * is converted through Index.noDistanceIndex before the list is written. List.set needs the
     * position to exist, so the lists must already be filled.
     */
    private void setFieldValue(int index, String value){
        // convert index if workout has no distance
        index = mWorkoutHasDistance? index : Index.noDistanceIndex(index);
        mFieldValues.set(index, value);
    }

    /**
     * Runs both after a direct start and when a CountDownEvent reports it has finished, so the
     * buttons leave the hidden count-down state.
     */
    private void onPostStartWorkout() {
        initButtonStates(PrefUtils.loadWorkoutState(getActivity()));
    }

    @Override
    public void onCreateWorkout(Bundle activityData) {}

    /**
     * Each command below first forwards to the activity callback and then re-reads the stored
     * workout state to set the buttons.
     */
    @Override
    public void onStartWorkout(long millis) {
        mCallback.onStartWorkout(millis);
        onPostStartWorkout();
    }

    @Override
    public void onStartCountDown() {
        mCallback.onStartCountDown();
        initButtonStates(PrefUtils.loadWorkoutState(getActivity()));
    }

    @Override
    public void onStopWorkout(long millis, Bundle activityData) {
        mCallback.onStopWorkout(millis, activityData);
        initButtonStates(PrefUtils.loadWorkoutState(getActivity()));
        // Records which fields were on screen when the workout was stopped.
        logFieldTypes();
    }

    @Override
    public void onResumeWorkout(long millis) {
        mCallback.onResumeWorkout(millis);
        initButtonStates(PrefUtils.loadWorkoutState(getActivity()));
        LogUtils.onEvent(getActivity(), "Tracking Resume Click");
    }

    @Override
    public void onPauseWorkout(long millis) {
        mCallback.onPauseWorkout(millis);
        initButtonStates(PrefUtils.loadWorkoutState(getActivity()));
        LogUtils.onEvent(getActivity(), "Tracking Pause Click");
    }

    @Override
    public void onEndWorkout() {
    }

    @Override
    public void onDestroyWorkout() {
    }

    @Override
    public void onUpdateRequest() {
        // Only forwards to the activity; any response comes back through the bus events above.
        mCallback.onUpdateRequest();
    }

    /**
     * Builds the three lists in the same field order: 16 entries for distance workouts, 4 for the
     * others. Changing a position here means changing the indexes used by setFieldValue's callers
     * and the defaults in loadFieldIndexes too.
     */
    public void initFieldLabelsUnitsValuesLists() {
        // set field labels
        mFieldLabels = new ArrayList<String>();
        mFieldUnits = new ArrayList<String>();
        mFieldValues = new ArrayList<String>();
        mFieldLabels = new ArrayList<String>();

        if (mWorkoutHasDistance){
            mFieldLabels.add(0, "DURATION");
            mFieldLabels.add(1, "DISTANCE");
            mFieldLabels.add(2, "SPEED");
            mFieldLabels.add(3, "AVG SPEED");
            mFieldLabels.add(4, "MAX SPEED");
            mFieldLabels.add(5, "PACE");
            mFieldLabels.add(6, "AVG PACE");
            mFieldLabels.add(7, "MAX PACE");
            mFieldLabels.add(8, "ALTITUDE");
            mFieldLabels.add(9, "ELEVATION GAIN");
            mFieldLabels.add(10, "ELEVATION LOSS");
            mFieldLabels.add(11, "SPLIT PACE");
            mFieldLabels.add(12, "SPLIT SPEED");
            mFieldLabels.add(13, "HEART RATE");
            mFieldLabels.add(14, "AVG HEART RATE");
            mFieldLabels.add(15, "MAX HEART RATE");
        } else {
            mFieldLabels.add(0, "DURATION");
            mFieldLabels.add(1, "HEART RATE");
            mFieldLabels.add(2, "AVG HEART RATE");
            mFieldLabels.add(3, "MAX HEART RATE");
        }

        // set field units
        String speedUnit = "km/h";
        String distanceUnit = "km";
        String paceUnit = "min/km";
        String heartRateUnit = "bpm";
        if (App.isImperial()) {
            speedUnit = "mph";
            distanceUnit = "mi.";
            paceUnit = "min/mi.";
        }
        mFieldUnits = new ArrayList<String>(mFieldLabels.size());
        if (mWorkoutHasDistance){
            mFieldUnits.add(0, "");
            mFieldUnits.add(1, distanceUnit);
            mFieldUnits.add(2, speedUnit);
            mFieldUnits.add(3, speedUnit);
            mFieldUnits.add(4, speedUnit);
            mFieldUnits.add(5, paceUnit);
            mFieldUnits.add(6, paceUnit);
            mFieldUnits.add(7, paceUnit);
            mFieldUnits.add(8, "m");
            mFieldUnits.add(9, "m");
            mFieldUnits.add(10, "m");
            mFieldUnits.add(11, paceUnit);
            mFieldUnits.add(12, speedUnit);
            mFieldUnits.add(13, heartRateUnit);
            mFieldUnits.add(14, heartRateUnit);
            mFieldUnits.add(15, heartRateUnit);
        } else {
            mFieldUnits.add(0, "");
            mFieldUnits.add(1, heartRateUnit);
            mFieldUnits.add(2, heartRateUnit);
            mFieldUnits.add(3, heartRateUnit);
        }

        // set no data string as field value
        mFieldValues = new ArrayList<String>(mFieldLabels.size());
        String noDataString = getString(R.string.field_value_no_data);
        if (mWorkoutHasDistance){
            mFieldValues.add(0, "0:00:00");
            mFieldValues.add(1, "0.000");
            mFieldValues.add(2, noDataString);
            mFieldValues.add(3, noDataString);
            mFieldValues.add(4, noDataString);
            mFieldValues.add(5, noDataString);
            mFieldValues.add(6, noDataString);
            mFieldValues.add(7, noDataString);
            mFieldValues.add(8, noDataString);
            mFieldValues.add(9, noDataString);
            mFieldValues.add(10, noDataString);
            mFieldValues.add(11, noDataString);
            mFieldValues.add(12, noDataString);
            mFieldValues.add(13, noDataString);
            mFieldValues.add(14, noDataString);
            mFieldValues.add(15, noDataString);
        } else {
            mFieldValues.add(0, "0:00:00");
            mFieldValues.add(1, noDataString);
            mFieldValues.add(2, noDataString);
            mFieldValues.add(3, noDataString);
        }
    }

    /**
     * Does nothing in this class; it is called after every value change and slot change so an
     * overriding class can redraw the fields. The same holds for initFieldUnits.
     */
    public void initFieldLabelsValues(){

    }

    public void initFieldUnits(){

    }

    /**
     * Maps a tapped slot layout to the field index it shows; an unknown view id gives 0, the
     * duration field.
     */
    private int getIndexFromView(View view) {
        switch (view.getId()) {
            case R.id.workoutMainFieldLayout:
                return mMainFieldIndex;
            case R.id.workoutMiddleFieldLayout:
                return mMiddleFieldIndex;
            case R.id.workoutLeftFieldLayout:
                return mLeftFieldIndex;
            case R.id.workoutRightFieldLayout:
                return mRightFieldIndex;
            case R.id.workoutMapLeftFieldLayout:
                return mMapLeftFieldIndex;
            case R.id.workoutMapRightFieldLayout:
                return mMapRightFieldIndex;
        }
        return 0;
    }

    /**
     * Opens the field chooser with the current labels and units, marks the current choice, and
     * passes the tapped layout's id as the callback id. onItemClick matches its id argument
     * against the same layout ids.
     */
    public View.OnClickListener onFieldSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FieldSelectionFragment dialog = new FieldSelectionFragment();
            dialog.setListener(WorkoutBaseFragment.this);
            dialog.setLabelsUnits(mFieldLabels, mFieldUnits);
            dialog.setCallbackId(v.getId());
            dialog.setSelectedIndex(getIndexFromView(v));
            dialog.show(getChildFragmentManager(), FieldSelectionFragment.class.getSimpleName());
        }
    };

    /**
     * The id argument is cast to int and compared with the slot layout ids, and the chosen list
     * position becomes that slot's field index; an id matching no slot changes nothing but still
     * runs the refresh hooks.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case R.id.workoutMainFieldLayout:
                mMainFieldIndex = position;
                break;
            case R.id.workoutMiddleFieldLayout:
                mMiddleFieldIndex = position;
                break;
            case R.id.workoutLeftFieldLayout:
                mLeftFieldIndex = position;
                break;
            case R.id.workoutRightFieldLayout:
                mRightFieldIndex = position;
                break;
            case R.id.workoutMapLeftFieldLayout:
                mMapLeftFieldIndex = position;
                break;
            case R.id.workoutMapRightFieldLayout:
                mMapRightFieldIndex = position;
                break;
        }
        initFieldLabelsValues();
        initFieldUnits();
    }

    /**
     * Mode 0 is private preferences. No-distance workouts use their own keys, so the two layouts
     * keep separate choices and a 4-field index is never loaded into a 16-field screen; the middle
     * and map slots are not saved for them. commit writes synchronously.
     */
    private void saveFieldIndexes() {
        SharedPreferences.Editor settings = getActivity().getSharedPreferences("workoutPrefs", 0).edit();
        if (mWorkoutHasDistance){
            settings.putInt("mMainFieldIndex", mMainFieldIndex);
            settings.putInt("mMiddleFieldIndex", mMiddleFieldIndex);
            settings.putInt("mLeftFieldIndex", mLeftFieldIndex);
            settings.putInt("mRightFieldIndex", mRightFieldIndex);
            settings.putInt("mMapLeftFieldIndex", mMapLeftFieldIndex);
            settings.putInt("mMapRightFieldIndex", mMapRightFieldIndex);
        } else {
            settings.putInt("mNoDistMainFieldIndex", mMainFieldIndex);
            settings.putInt("mNoDistLeftFieldIndex", mLeftFieldIndex);
            settings.putInt("mNoDistRightFieldIndex", mRightFieldIndex);
        }
        settings.commit();
    }

    /**
     * Defaults in the distance layout are duration, distance, speed and pace for the main, middle,
     * left and right slots, with distance and speed on the map; in the no-distance layout they are
     * duration, heart rate and average heart rate.
     */
    private void loadFieldIndexes() {
        SharedPreferences settings = getActivity().getSharedPreferences("workoutPrefs", 0);
        if (mWorkoutHasDistance){
            mMainFieldIndex = safeLoadIndex(settings, "mMainFieldIndex", 0);
            mMiddleFieldIndex = safeLoadIndex(settings, "mMiddleFieldIndex", 1);
            mLeftFieldIndex = safeLoadIndex(settings, "mLeftFieldIndex", 2);
            mRightFieldIndex = safeLoadIndex(settings, "mRightFieldIndex", 5);
            mMapLeftFieldIndex = safeLoadIndex(settings, "mMapLeftFieldIndex", 1);
            mMapRightFieldIndex = safeLoadIndex(settings, "mMapRightFieldIndex", 2);
        } else {
            mMainFieldIndex = safeLoadIndex(settings, "mNoDistMainFieldIndex", 0);
            mLeftFieldIndex = safeLoadIndex(settings, "mNoDistLeftFieldIndex", 1);
            mRightFieldIndex = safeLoadIndex(settings, "mNoDistRightFieldIndex", 2);
        }
    }

    /**
     * Caps a stored index at 15, the last position of the distance layout; the default is returned
     * when the key is absent.
     */
    private int safeLoadIndex(SharedPreferences settings, String key, int defaultIndex) {
        return Math.min(settings.getInt(key, defaultIndex), 15);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both interfaces; if either cast fails, a new
        // ClassCastException is thrown with a message.
        try {
            mCallback = (ITrackingState) activity;
            mOnActivitySelectedListener = (OnActivitySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getCallingPackage() + " must implement " + ITrackingState.class.getSimpleName());
        }
    }

    /**
     * The tag is set by the button-morphing methods below, for example "stop" by
     * startButtonToStopButton; any other tag is ignored. handlePauseResumeClick works the same way
     * with "resume" and "pause".
     */
    public void handleStopStartClick(String tag) {
        if ("start".equals(tag)) {
            handleStartButtonClick();
        } else if ("stop".equals(tag)) {
            handleStopButtonClick();
        }
    }

    public void handlePauseResumeClick(String tag) {
        if ("resume".equals(tag)) {
            handleResumeButtonClick();
        } else if ("pause".equals(tag)) {
            handlePauseButtonClick();
        }
    }

    public void handleStartButtonClick() {
        // A count-down setting of zero starts at once with the current time; any other value
        // starts the count down, and the workout start is then handled elsewhere while the buttons
        // wait for the finishing CountDownEvent.
        if (PrefUtils.loadWorkoutCountDownMillis(getActivity()) == 0) {
            onStartWorkout(StopWatch.now());
        } else {
            onStartCountDown();
        }
    }

    public void handleStopButtonClick() {
        // The stop passes a new empty Bundle as the activity data.
        onStopWorkout(StopWatch.now(), new Bundle());
    }

    public void handleResumeButtonClick() {
        onResumeWorkout(StopWatch.now());
    }

    public void handlePauseButtonClick() {
        onPauseWorkout(StopWatch.now());
    }

    /**
     * Each morph sets the tag read by the click handlers along with the background, label and
     * icon, so the look and the next action stay in step.
     */
    public void startButtonToStopButton(){
        View button = getView().findViewById(R.id.workoutStopStartButton);
        button.setTag("stop");
        button.setBackgroundResource(R.drawable.btn_holo_dark_red);
        ((TextView) getView().findViewById(R.id.workoutStopStartButtonLabel)).setText(getString(R.string.workoutStopButtonLabel));
        ((ImageView) getView().findViewById(R.id.workoutStopStartButtonIcon)).setImageResource(R.drawable.ic_stat_stop);
    }

    public void resumeButtonToPauseButton(){
        View button = getView().findViewById(R.id.workoutPauseResumeButton);
        button.setTag("pause");
        button.setBackgroundResource(R.drawable.btn_holo_dark_orange);
        ((TextView) getView().findViewById(R.id.workoutPauseResumeButtonLabel)).setText(getString(R.string.workoutPauseButtonLabel));
        ((ImageView) getView().findViewById(R.id.workoutPauseResumeButtonIcon)).setImageResource(R.drawable.ic_stat_pause);
    }

    public void pauseButtonToResumeButton(){
        View button = getView().findViewById(R.id.workoutPauseResumeButton);
        button.setTag("resume");
        button.setBackgroundResource(R.drawable.btn_holo_dark_green);
        ((TextView) getView().findViewById(R.id.workoutPauseResumeButtonLabel)).setText(getString(R.string.workoutResumeButtonLabel));
        ((ImageView) getView().findViewById(R.id.workoutPauseResumeButtonIcon)).setImageResource(R.drawable.ic_stat_play);
    }

    /**
     * Only the four Workout states are handled; any other value leaves the buttons as they are.
     * Before the start only start is shown and the activity name can be changed. Paused, the second
     * button offers Resume, and running it offers Pause. During the count down both are hidden.
     */
    public void initButtonStates(int workoutState) {
        switch (workoutState) {
            case Workout.STATE_NOT_STARTED:
                getView().findViewById(R.id.workoutPauseResumeButton).setVisibility(View.GONE);
                getView().findViewById(R.id.workoutStopStartButton).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.workoutActivityName).setEnabled(true);
                break;
            case Workout.STATE_PAUSED:
                getView().findViewById(R.id.workoutPauseResumeButton).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.workoutStopStartButton).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.workoutActivityName).setEnabled(false);
                // Both buttons are morphed because the stored state may jump here from any other
                // state, such as straight from not started.
                pauseButtonToResumeButton();
                startButtonToStopButton();
                break;
            case Workout.STATE_RUNNING:
                getView().findViewById(R.id.workoutPauseResumeButton).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.workoutStopStartButton).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.workoutActivityName).setEnabled(false);
                resumeButtonToPauseButton();
                startButtonToStopButton();
                break;
            case Workout.STATE_COUNT_DOWN:
                getView().findViewById(R.id.workoutPauseResumeButton).setVisibility(View.GONE);
                getView().findViewById(R.id.workoutStopStartButton).setVisibility(View.GONE);
                getView().findViewById(R.id.workoutActivityName).setEnabled(false);
                break;
        }
    }

    /**
     * Nothing happens when the same drawable is requested again, so a running animation is not
     * restarted on every heart-rate update. The resource must be an AnimationDrawable or the cast
     * fails. Starting is posted to the view's message queue so it runs after the new image is in
     * place.
     */
    public void initBluetoothIcon(final int drawable) {
        if (mBluetoothIconLastDrawable != drawable) {
            ImageView hrIcon = (ImageView) getView().findViewById(R.id.workoutHRMIcon);
            setBluetoothIconImageResource(drawable);
            final AnimationDrawable frameAnimation = (AnimationDrawable) hrIcon.getDrawable();
            hrIcon.post(new Runnable() {
                @Override
                public void run() {
                    frameAnimation.start();
                }
            });
        }
    }

    public void setBluetoothIconImageResource(int drawable) {
        ((ImageView) getView().findViewById(R.id.workoutHRMIcon)).setImageResource(drawable);
        // Recording the resource here also lets a static icon, such as the disabled one, count as
        // a change, so a later animated icon is set up again.
        mBluetoothIconLastDrawable = drawable;
    }

    public void initHeartRateIcon(int heartRate) {
        // A heart rate of -1 is treated as no reading: the searching animation if Bluetooth is on,
        // otherwise the static disabled icon; any other value shows the receiving animation.
        if (heartRate == -1) {
            if (Utils.isBluetoothEnabled()) {
                initBluetoothIcon(R.drawable.bluetooth_searching);
            } else {
                setBluetoothIconImageResource(R.drawable.ic_bluetooth_disabled);
            }
        } else {
            initBluetoothIcon(R.drawable.bluetooth_receiving);
        }
    }

    public void handleHRMClick() {
        // Opens the system Bluetooth settings screen; handleGPSClick opens the location source
        // settings.
        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public void handleGPSClick() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void handleActivityNameClick(){
        // Matches initButtonStates: the activity can be changed only before the start.
        if (PrefUtils.loadWorkoutState(getActivity()) == Workout.STATE_NOT_STARTED) {
            ChooseActivityFragment dialog = new ChooseActivityFragment();
            dialog.setListener(mOnActivitySelectedListener);
            dialog.show(getChildFragmentManager(), ChooseActivityFragment.class.getSimpleName());
        }
    }

    /**
     * Sends one analytics event holding the name from Index.getString for each saved slot, with
     * the same slots as saveFieldIndexes.
     */
    public void logFieldTypes(){
        Map<String, String> params = new HashMap<String, String>();
        if (mWorkoutHasDistance) {
            params.put("MainFieldIndex", Index.getString(mMainFieldIndex));
            params.put("MiddleFieldIndex", Index.getString(mMiddleFieldIndex));
            params.put("LeftFieldIndex", Index.getString(mLeftFieldIndex));
            params.put("RightFieldIndex", Index.getString(mRightFieldIndex));
            params.put("MapLeftFieldIndex", Index.getString(mMapLeftFieldIndex));
            params.put("MapRightFieldIndex", Index.getString(mMapRightFieldIndex));
        } else {
            params.put("MainFieldIndex", Index.getString(mMainFieldIndex));
            params.put("LeftFieldIndex", Index.getString(mLeftFieldIndex));
            params.put("RightFieldIndex", Index.getString(mRightFieldIndex));
        }
        LogUtils.onEvent(getActivity(), "Workout Field Types", params);
    }
}
