/*
 * Drives the workout screen for activities without distance: three selectable summary fields, the
 * activity name and icon, an optional heart-rate readout and a free-text comment box. The comment
 * is first filled from a planned workout when a nonzero "planId" argument is present; that
 * argument is removed after one use, so later fills read the active workout. Typed text is saved
 * to the active workout on onStop and when a workout resumes, and is put into the stop bundle when
 * the workout stops. Exercises chosen in ExerciseActivity are appended to the comment, one per
 * line, and button clicks are dispatched by view id with the button's tag.
 */
package com.pelnenix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.ExerciseActivity;
import com.pelnenix.android.data.BusEvents;
import com.pelnenix.android.data.Request;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import java.util.List;

public class WorkoutNoDistanceFragment extends WorkoutBaseFragment implements View.OnClickListener {

    private static final String TAG = WorkoutNoDistanceFragment.class.getSimpleName();

    private TextView mLeftFieldValue;
    private TextView mLeftFieldUnits;
    private TextView mMainFieldValue;
    private TextView mMainFieldUnits;
    private TextView mRightFieldValue;
    private TextView mRightFieldUnits;
    private TextView mLeftFieldLabel;
    private TextView mRightFieldLabel;
    private TextView mMainFieldLabel;
    private LinearLayout mMainFieldLayout;
    private LinearLayout mLeftFieldLayout;
    private LinearLayout mRightFieldLayout;
    private TextView mHeartRateValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed when the screen opens, even though the layout holds an
        // editable comment field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.workout_no_distance_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up first because every later step uses those fields.
        initViews();
        initListeners();
        initActivityIconName();
        initFieldLabelsValues();
        initFieldUnits();
        initComment();
    }

    /**
     * For a plan, the suggestion is used unless the plan has a non-empty comment, which wins; a
     * planId of 0 yields no text. When nothing is found the comment box is left unchanged.
     */
    private void initComment() {
        String comment = null;
        App spl = getApp();
        if (getArguments().containsKey("planId")) {
            if (getArguments().getLong("planId") != 0) {
                Workout workout = spl.getDataController().loadWorkoutById(getArguments().getLong("planId"), false, false);
                if (workout != null) {
                    comment = workout.getSuggestion();
                }
                if (workout != null && workout.getComment() != null && workout.getComment().length() != 0)
                    comment = workout.getComment();
            }
            // Removing the key makes later calls, such as from onResumeWorkout, read the active
            // workout instead of the plan.
            getArguments().remove("planId");
        } else {
            Workout workout = spl.getDataController().loadActiveWorkout(false, false);
            if (workout != null) {
                comment = workout.getComment();
            }
        }
        if (comment != null)
            ((EditText) getView().findViewById(R.id.workoutComments)).setText(comment);
    }

    @Override
    public void onResumeWorkout(long timeStamp) {
        super.onResumeWorkout(timeStamp);
        // Saving before reloading means the reloaded text is what was just typed, not an older
        // stored value.
        saveComments();
        initComment();
    }

    private void initViews() {
        mLeftFieldLabel = (TextView) getView().findViewById(R.id.workoutLeftFieldLabel);
        mLeftFieldValue = (TextView) getView().findViewById(R.id.workoutLeftFieldValue);
        mLeftFieldUnits = (TextView) getView().findViewById(R.id.workoutLeftFieldUnits);
        mRightFieldLabel = (TextView) getView().findViewById(R.id.workoutRightFieldLabel);
        mRightFieldValue = (TextView) getView().findViewById(R.id.workoutRightFieldValue);
        mRightFieldUnits = (TextView) getView().findViewById(R.id.workoutRightFieldUnits);
        mMainFieldLabel = (TextView) getView().findViewById(R.id.workoutMainFieldLabel);
        mMainFieldValue = (TextView) getView().findViewById(R.id.workoutMainFieldValue);
        mMainFieldUnits = (TextView) getView().findViewById(R.id.workoutMainFieldUnits);
        mMainFieldLayout = (LinearLayout) getView().findViewById(R.id.workoutMainFieldLayout);
        mLeftFieldLayout = (LinearLayout) getView().findViewById(R.id.workoutLeftFieldLayout);
        mRightFieldLayout = (LinearLayout) getView().findViewById(R.id.workoutRightFieldLayout);
        mHeartRateValue = (TextView) getView().findViewById(R.id.workoutHRMValue);
        getView().findViewById(R.id.workoutHRMLayout).setOnClickListener(this);
    }

    private void initListeners() {
        getView().findViewById(R.id.workoutStopStartButton).setOnClickListener(this);
        getView().findViewById(R.id.workoutPauseResumeButton).setOnClickListener(this);
        getView().findViewById(R.id.workoutAddExercise).setOnClickListener(this);
        getView().findViewById(R.id.workoutActivityName).setOnClickListener(this);
        mMainFieldLayout.setOnClickListener(onFieldSelectListener);
        mLeftFieldLayout.setOnClickListener(onFieldSelectListener);
        mRightFieldLayout.setOnClickListener(onFieldSelectListener);
    }

    private void initActivityIconName() {
        // The "activity" argument must be present; a null value makes toUpperCase throw.
        String activity = getArguments().getString("activity");
        ((TextView) getView().findViewById(R.id.workoutActivityName)).setText(activity.toUpperCase());
        ((ImageView) getView().findViewById(R.id.workoutActivityIcon)).setImageResource(Utils.getWorkoutIconResource(activity, true));
    }

    @Override
    public void onEventMainThread(BusEvents.HeartRateEvent event) {
        // The superclass handles the event first; this class then fills the screen's own readout.
        super.onEventMainThread(event);
        displayHeartRate(event.heartRate);
    }

    private void displayHeartRate(int heartRate) {
        // -1 means no reading and blanks the field; any other out-of-range value shows "?". The
        // icon is updated with the same value in every case.
        if (heartRate == -1) {
            mHeartRateValue.setText("");
        } else if (!Utils.isValidHeartRate(heartRate)) {
            mHeartRateValue.setText("?");
        } else {
            mHeartRateValue.setText(String.valueOf(heartRate));
        }
        initHeartRateIcon(heartRate);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBluetoothIconLastDrawable = 0;
        if (PrefUtils.isHeartRateMonitorSelected(getActivity())) {
            getView().findViewById(R.id.workoutHRMLayout).setVisibility(View.VISIBLE);
            // -1 starts the icon in its no-reading state.
            initHeartRateIcon(-1);
        } else {
            getView().findViewById(R.id.workoutHRMLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public void initFieldLabelsValues() {
        mMainFieldLabel.setText(mFieldLabels.get(mMainFieldIndex));
        mLeftFieldLabel.setText(mFieldLabels.get(mLeftFieldIndex));
        mRightFieldLabel.setText(mFieldLabels.get(mRightFieldIndex));
        mMainFieldValue.setText(mFieldValues.get(mMainFieldIndex));
        mLeftFieldValue.setText(mFieldValues.get(mLeftFieldIndex));
        mRightFieldValue.setText(mFieldValues.get(mRightFieldIndex));
    }

    @Override
    public void initFieldUnits() {
        mMainFieldUnits.setText(mFieldUnits.get(mMainFieldIndex));
        mLeftFieldUnits.setText(mFieldUnits.get(mLeftFieldIndex));
        mRightFieldUnits.setText(mFieldUnits.get(mRightFieldIndex));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.workoutActivityName:
                handleActivityNameClick();
                break;
            case R.id.workoutHRMLayout:
                handleHRMClick();
                break;
            case R.id.workoutPauseResumeButton:
                // String.valueOf turns a missing tag into the text "null", so the handlers always
                // get a non-null string.
                handlePauseResumeClick(String.valueOf(v.getTag()));
                break;
            case R.id.workoutStopStartButton:
                handleStopStartClick(String.valueOf(v.getTag()));
                break;
            case R.id.workoutAddExercise:
                handleAddExercise();
                break;
        }
    }

    private void handleAddExercise() {
        Intent intent = new Intent(getActivity(), ExerciseActivity.class);
        intent.putExtra("requestExercise", true);
        // The request code is matched in onActivityResult to pick up the chosen exercises.
        startActivityForResult(intent, Request.EXERCISE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each exercise goes on its own line; only when the box was empty does the first one skip
        // the leading newline. An empty box plus [Squats, Lunges] gives "Squats\nLunges"; "Warmup"
        // plus [Squats] gives "Warmup\nSquats". The exercises list is assumed present whenever the
        // result is OK.
        if (requestCode == Request.EXERCISE && resultCode == Activity.RESULT_OK && data != null) {
            EditText comment = (EditText) getView().findViewById(R.id.workoutComments);
            List<String> exercises = data.getStringArrayListExtra("exercises");
            String comments = comment.getText().toString();
            StringBuilder sb = new StringBuilder(comments);
            for (int i = 0; i < exercises.size(); i++) {
                if (i == 0 && comments.length() == 0) {
                    sb.append(exercises.get(i));
                }
                else
                    sb.append("\n").append(exercises.get(i));
            }
            comment.setText(sb);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Persists typed text whenever the screen leaves view, so it survives the fragment being
        // stopped.
        saveComments();
    }

    @Override
    public void onStopWorkout(long timeStamp, Bundle data) {
        String comment = ((EditText) getView().findViewById(R.id.workoutComments)).getText().toString();
        // The comment is added before the superclass call so the stop handling there sees it in
        // the bundle.
        data.putString("comment", comment);
        super.onStopWorkout(timeStamp, data);
    }

    private void saveComments() {
        App spl = getApp();
        Workout workout = spl.getDataController().loadActiveWorkout(false, false);
        String comments = ((EditText) getView().findViewById(R.id.workoutComments)).getText().toString();
        // Writes only when an active workout exists and the text differs from the stored comment;
        // a stored null never equals the text, so even an empty box is written once.
        if (workout != null && !comments.equals(workout.getComment())) {
            workout.setComment(comments);
            spl.getDataController().addOrUpdateWorkout(workout);
        }
    }

}
