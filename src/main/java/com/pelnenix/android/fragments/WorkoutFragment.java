/*
 * Shows a running workout: four configurable data fields (main, middle, left, right), the activity
 * name and icon, GPS signal status and heart rate. Views are looked up once in onViewCreated, then
 * refreshed from main-thread bus events and from the label, value and unit lists of
 * WorkoutBaseFragment, picked by the per-slot field indexes. Button and status-area clicks go
 * through onClick, keyed by view id, while the field layouts use onFieldSelectListener. The GPS
 * icon's last drawable is cached so its animation restarts only on a change, and onResume clears
 * that cache. A "Comments" menu item appears only when the arguments carry a nonzero planId.
 */
package com.pelnenix.android.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.activities.WorkoutActivity;
import com.pelnenix.android.data.BusEvents;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

/**
 * Main workout view. Displays the activity name and icon, the workout data fields,
 * GPS signal strength and heart rate.
 */
public class WorkoutFragment extends WorkoutBaseFragment implements View.OnClickListener {
	private static final String TAG = WorkoutFragment.class.getSimpleName();

	/**
	 * Bar views ordered from first to last; bar i is lit when i is below the current signal
	 * strength, so strengths run from 0 (none lit) to 5 (all lit).
	 */
	private static final int GPS_SIGNAL_STRENGTH_BARS[] = {
			R.id.signalStrengthBar1,
			R.id.signalStrengthBar2,
			R.id.signalStrengthBar3,
			R.id.signalStrengthBar4,
			R.id.signalStrengthBar5,
	};

	/**
	 * Colour is chosen by overall strength, not by bar position: every lit bar uses entry
	 * strength-1. For strength 3, bars 0 to 2 all get holo_orange_light and bars 3 and 4 are
	 * transparent.
	 */
	private static final int GPS_SIGNAL_STRENGTH_INDICATORS[] = {
			R.color.holo_red_dark,
			R.color.holo_orange_dark,
			R.color.holo_orange_light,
			R.color.holo_green_dark,
			R.color.holo_blue_light,
	};

	private LinearLayout mMiddleFieldLayout;
	private LinearLayout mMainFieldLayout;
	private LinearLayout mLeftFieldLayout;
	private LinearLayout mRightFieldLayout;

	private TextView mMiddleFieldValue;
	private TextView mMiddleFieldUnits;
	private TextView mMiddleFieldLabel;
	private TextView mMainFieldValue;
	private TextView mMainFieldUnits;
	private TextView mMainFieldLabel;
	private TextView mLeftFieldValue;
	private TextView mLeftFieldUnits;
	private TextView mLeftFieldLabel;
	private TextView mRightFieldValue;
	private TextView mRightFieldUnits;
	private TextView mRightFieldLabel;

	private TextView mHeartRateValue;

	/**
	 * Resource id last set on the GPS status icon; 0 means none, so the next initGPSIcon call
	 * always sets and animates.
	 */
	private int mGPSIconLastDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the plan comments item never
		// appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.workout_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initViews must run first, because the later steps use the TextViews and layouts it
		// stores.
		initViews();
		initListeners();
		initActivityIconName();
		initFieldLabelsValues();
		initFieldUnits();
	}

	private void initViews() {
		mLeftFieldLabel = 		(TextView)getView().findViewById(R.id.workoutLeftFieldLabel);
		mLeftFieldValue = 		(TextView)getView().findViewById(R.id.workoutLeftFieldValue);
		mLeftFieldUnits = 		(TextView)getView().findViewById(R.id.workoutLeftFieldUnits);
		mRightFieldLabel = 		(TextView)getView().findViewById(R.id.workoutRightFieldLabel);
		mRightFieldValue = 		(TextView)getView().findViewById(R.id.workoutRightFieldValue);
		mRightFieldUnits = 		(TextView)getView().findViewById(R.id.workoutRightFieldUnits);
		mMainFieldLabel = 		(TextView)getView().findViewById(R.id.workoutMainFieldLabel);
		mMainFieldValue = 		(TextView)getView().findViewById(R.id.workoutMainFieldValue);
		mMainFieldUnits = 		(TextView)getView().findViewById(R.id.workoutMainFieldUnits);
		mMiddleFieldValue = 	(TextView)getView().findViewById(R.id.workoutMiddleFieldValue);
		mMiddleFieldUnits = 	(TextView)getView().findViewById(R.id.workoutMiddleFieldUnits);
		mMiddleFieldLabel = 	(TextView)getView().findViewById(R.id.workoutMiddleFieldLabel);
		mMiddleFieldLayout = 	(LinearLayout)getView().findViewById(R.id.workoutMiddleFieldLayout);
		mMainFieldLayout = 		(LinearLayout)getView().findViewById(R.id.workoutMainFieldLayout);
		mLeftFieldLayout = 		(LinearLayout)getView().findViewById(R.id.workoutLeftFieldLayout);
		mRightFieldLayout = 	(LinearLayout)getView().findViewById(R.id.workoutRightFieldLayout);

		mHeartRateValue = (TextView) getView().findViewById(R.id.workoutHRMValue);
		// The heart rate and GPS areas are made clickable here rather than in initListeners.
		getView().findViewById(R.id.workoutHRMLayout).setOnClickListener(this);
		getView().findViewById(R.id.workoutGPSLayout).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing both caches forces the icons to be set again after resume, restarting their
		// animations. Strength 0 shows the searching or disabled state until the first location
		// event.
		mGPSIconLastDrawable = 0;
		mBluetoothIconLastDrawable = 0;
		displaySignalStrength(0);
		// setup heart rate monitor icon
		if (PrefUtils.isHeartRateMonitorSelected(getActivity())) {
			getView().findViewById(R.id.workoutHRMLayout).setVisibility(View.VISIBLE);
			// -1 is passed as the heart rate because no reading has arrived yet.
			initHeartRateIcon(-1);
		} else {
			getView().findViewById(R.id.workoutHRMLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * Initialize views' click listeners
	 */
	private void initListeners() {
		getView().findViewById(R.id.workoutStopStartButton)	.setOnClickListener(this);
		getView().findViewById(R.id.workoutPauseResumeButton).setOnClickListener(this);
		getView().findViewById(R.id.workoutMapButton)		.setOnClickListener(this);
		getView().findViewById(R.id.workoutActivityName)	.setOnClickListener(this);

		mMainFieldLayout.	setOnClickListener(onFieldSelectListener);
		mMiddleFieldLayout.	setOnClickListener(onFieldSelectListener);
		mLeftFieldLayout.	setOnClickListener(onFieldSelectListener);
		mRightFieldLayout.	setOnClickListener(onFieldSelectListener);
	}

	private void initActivityIconName() {
		// The "activity" argument must be present; a null value fails at toUpperCase.
		String activity = getArguments().getString("activity");
		((TextView)getView().findViewById(R.id.workoutActivityName))	.setText(activity.toUpperCase());
		((ImageView)getView().findViewById(R.id.workoutActivityIcon))	.setImageResource(Utils.getWorkoutIconResource(activity, true));
	}

	public void onEventMainThread(BusEvents.LocationEvent event) {
		// The event's signalStrength drives both the status icon and the bars.
		displaySignalStrength(event.signalStrength);
	}

	@Override
	public void onEventMainThread(BusEvents.HeartRateEvent event) {
		// The base handler runs before this fragment updates its own heart rate display.
		super.onEventMainThread(event);
		displayHeartRate(event.heartRate);
	}

	private void displayHeartRate(int heartRate) {
		// An invalid reading clears the text so no stale value stays on screen. The icon is still
		// updated with the raw value.
		if (!Utils.isValidHeartRate(heartRate)) {
			mHeartRateValue.setText("");
		} else {
			mHeartRateValue.setText(String.valueOf(heartRate));
		}
		initHeartRateIcon(heartRate);
	}


	/**
	 * These workout-state overrides only delegate to the base class.
	 */
	@Override
	public void onStartWorkout(long timeStamp) {
		super.onStartWorkout(timeStamp);
	}

	@Override
	public void onStartCountDown() {
		super.onStartCountDown();
	}

	@Override
	public void onStopWorkout(long timeStamp, Bundle data) {

		super.onStopWorkout(timeStamp, data);
	}

	@Override
	public void onResumeWorkout(long timeStamp) {
		super.onResumeWorkout(timeStamp);
	}

	@Override
	public void onPauseWorkout(long timeStamp) {
		super.onPauseWorkout(timeStamp);
	}

	@Override
	public void onEndWorkout() {
		super.onEndWorkout();
	}

	@Override
	public void onDestroyWorkout() {
		super.onDestroyWorkout();
	}

	@Override
	public void initFieldLabelsValues() {
		// Each slot index selects from the parallel base-class lists, so every index must lie
		// within the list sizes.
		mMainFieldLabel	 .setText(mFieldLabels	.get(mMainFieldIndex));
		mMiddleFieldLabel.setText(mFieldLabels	.get(mMiddleFieldIndex));
		mLeftFieldLabel	 .setText(mFieldLabels	.get(mLeftFieldIndex));
		mRightFieldLabel .setText(mFieldLabels	.get(mRightFieldIndex));

		mMainFieldValue	 .setText(mFieldValues	.get(mMainFieldIndex));
		mMiddleFieldValue.setText(mFieldValues	.get(mMiddleFieldIndex));
		mLeftFieldValue	 .setText(mFieldValues	.get(mLeftFieldIndex));
		mRightFieldValue .setText(mFieldValues	.get(mRightFieldIndex));
	}

	@Override
	public void initFieldUnits() {
		mMainFieldUnits	 .setText(mFieldUnits.get(mMainFieldIndex));
		mMiddleFieldUnits.setText(mFieldUnits.get(mMiddleFieldIndex));
		mLeftFieldUnits	 .setText(mFieldUnits.get(mLeftFieldIndex));
		mRightFieldUnits .setText(mFieldUnits.get(mRightFieldIndex));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.workoutStopStartButton:
				// The button's tag carries its current state as text; a missing tag becomes the
				// string "null".
				handleStopStartClick(String.valueOf(v.getTag()));
				break;
			case R.id.workoutPauseResumeButton:
				handlePauseResumeClick(String.valueOf(v.getTag()));
				break;
			case R.id.workoutActivityName:
				handleActivityNameClick();
				break;
			case R.id.workoutHRMLayout:
				handleHRMClick();
				break;
			case R.id.workoutGPSLayout:
				handleGPSClick();
				break;
			case R.id.workoutMapButton:
				handleMapButtonClick();
				break;
		}
	}

	/**
	 * Opens the map view, passing whether the workout records distance, and logs the click.
	 */
	public void handleMapButtonClick() {
		((WorkoutActivity)getActivity()).replaceFragment(WorkoutMapFragment.newInstance(mWorkoutHasDistance), true);
		LogUtils.onEvent(getActivity(), "Tracking Map Button Click");
	}

	private void initGPSIcon(int drawableId) {
		// Skipping an unchanged drawable keeps frequent location events from restarting an
		// animation that is already running.
		if (mGPSIconLastDrawable != drawableId) {
			ImageView icon;
			icon = ((ImageView)getView().findViewById(R.id.workoutGPSStatusIcon));
			setGPSIconImageResource(drawableId);
			// The cast requires the drawable to be an AnimationDrawable. Starting it is posted to
			// the view's queue so it runs after the current UI work finishes.
			final AnimationDrawable anim = (AnimationDrawable) icon.getDrawable();
			icon.post(new Runnable() {
				@Override
				public void run() {
					anim.start();
				}
			});
		}
	}

	private void displaySignalStrength(int signalStrength) {
		// Strength 0 means no signal: show the animated searching icon if GPS is enabled,
		// otherwise a static disabled icon. That icon is set directly but still updates the cache.
		if (signalStrength == 0) {
			if (Utils.isGPSEnabled(getActivity()))
				initGPSIcon(R.drawable.gps_searching);
			else
				setGPSIconImageResource(R.drawable.ic_gps_disabled);
		} else {
			initGPSIcon(R.drawable.gps_receiving);
		}
		// Example with strength 2: bars 0 and 1 get entry 1 (holo_orange_dark) and bars 2 to 4
		// become transparent.
		for (int i = 0; i < GPS_SIGNAL_STRENGTH_BARS.length; ++i) {
			ImageView barIcon = (ImageView)getView().findViewById(GPS_SIGNAL_STRENGTH_BARS[i]);
			if (i < signalStrength) { // signal exists
				barIcon.setImageResource(GPS_SIGNAL_STRENGTH_INDICATORS[signalStrength-1]);
			} else { // no signal or signal not yet present
				barIcon.setImageResource(R.color.transparent);
			}
		}
	}

	private void setGPSIconImageResource(int drawableId) {
		((ImageView)getView().findViewById(R.id.workoutGPSStatusIcon)).setImageResource(drawableId);
		// Recording the id lets initGPSIcon skip identical updates.
		mGPSIconLastDrawable = drawableId;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// show suggested workout menu item?
		if (getArguments().containsKey("planId") && getArguments().getLong("planId") != 0L) {
			MenuItem item = menu.add(0, R.id.menu_workout_suggestion, 0,
					"Comments")
					.setIcon(R.drawable.ic_action_info);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.menu_workout_suggestion:
				showSuggestions();
				result = true;
				break;
			// Any other item is left to the base class.
			default: result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void showSuggestions() {
		// Stays null when there is no plan or the plan cannot be loaded, which leads to the
		// fallback message.
		String text = null;
		if (getArguments().containsKey("planId")) {
			long planId = getArguments().getLong("planId");
			if (planId != 0L) {
				// Loads the planned workout by id; a null result leaves text unset.
				Workout workout = getApp().getDataController().loadWorkoutById(planId, false, false);
				if (workout != null)
					text = workout.getSuggestion();
				// A non-empty comment overrides the suggestion.
				if (workout != null && workout.getComment() != null && workout.getComment().length() != 0) {
					text = workout.getComment();
				}
			}
		}
		AlertDialog.Builder builder = AlertDialogBuilder.create(getActivity());
		// An empty suggestion is treated the same as a missing one.
		if (text == null || text.isEmpty())
			text = "No comments or suggestions.";
		builder.setMessage(text);
		builder.setNeutralButton("Close", null);
		builder.show();
	}
}
