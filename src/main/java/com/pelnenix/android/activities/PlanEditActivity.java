package com.pelnenix.android.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.compatlibrary.fragments.TimePickerFragment;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.fragments.ChooseActivityFragment;
import com.pelnenix.android.interfaces.OnActivitySelectedListener;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import org.joda.time.DateTime;

/**
 * Screen for planning a workout, or editing the plan passed as "workoutId". A new plan starts on
 * the "date" extra (yyyy-MM-dd) or today. Saving stores it as a local plan (status 3) and starts a
 * sync, which uploads it and marks it planned and uploaded (status 2).
 */
public class PlanEditActivity extends PelnenixBaseActivity implements OnActivitySelectedListener,
		View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	private App spl;
	private Workout mPlan;
	private String mActivityName;
	private DateTime mDateTime;
	/**
	 * Without a picked time the plan is saved at the start of its day with timenotset.
	 */
	private boolean mIsTimeSet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_edit_activity);
		logOnCreate(LogUtils.LogEvent.PLAN_EDIT_ACTIVITY);
		spl = getApp();
		initListeners();

		long workoutId = getIntent().getLongExtra("workoutId", 0);
		if (workoutId != 0) {
			mPlan = spl.getDataController().loadWorkoutById(workoutId, false, false);
		}

		if (mPlan != null) {
			initFields(mPlan);
		} else {
			initDate();
			showChooseActivityDialog();
		}
	}

	private void initListeners() {
		findViewById(R.id.planEditActivityButton).setOnClickListener(this);
		findViewById(R.id.planEditDatePickerButton).setOnClickListener(this);
		findViewById(R.id.planEditTimePickerButton).setOnClickListener(this);
		findViewById(R.id.planEditCancelButton).setOnClickListener(this);
		findViewById(R.id.planEditSaveButton).setOnClickListener(this);
	}

	private void initDate() {
		String date = getIntent().getStringExtra("date");
		mDateTime = date != null ? new DateTime(date) : DateTime.now().withTimeAtStartOfDay();
		((Button) findViewById(R.id.planEditDatePickerButton)).setText(Utils.getDateFormatted(mDateTime));
	}

	private void initFields(Workout plan) {
		onActivitySelected(plan.getActivityName());
		mDateTime = new DateTime(plan.getWdatetime());
		((Button) findViewById(R.id.planEditDatePickerButton)).setText(Utils.getDateFormatted(mDateTime));
		mIsTimeSet = !plan.isTimenotset();
		if (mIsTimeSet) {
			((Button) findViewById(R.id.planEditTimePickerButton)).setText(Utils.getTimeFormatted(mDateTime));
		}
		// getHMM gives "h:mm".
		String[] duration = Utils.getHMM(plan.getDuration()).split(":");
		((EditText) findViewById(R.id.planEditHours)).setText(duration[0]);
		((EditText) findViewById(R.id.planEditMinutes)).setText(duration[1]);
		if (plan.getDistance() != null && plan.getDistance() != 0) {
			((EditText) findViewById(R.id.planEditDistance)).setText(App.DF3.format(
					App.isImperial() ? plan.getDistanceMile() : plan.getDistanceKM()));
		}
		((EditText) findViewById(R.id.planEditRoute)).setText(plan.getRouteName());
		((EditText) findViewById(R.id.planEditComment)).setText(plan.getComment());
	}

	private void showChooseActivityDialog() {
		ChooseActivityFragment activityFragment = new ChooseActivityFragment();
		activityFragment.setListener(this);
		activityFragment.show(getSupportFragmentManager(), null);
	}

	@Override
	public void onActivitySelected(String activityName) {
		mActivityName = activityName;
		((Button) findViewById(R.id.planEditActivityButton)).setText(activityName.toUpperCase());
		// Distance is planned only for activities that record one, in the user's units.
		findViewById(R.id.planEditDistanceLayout).setVisibility(
				Utils.workoutHasDistance(activityName) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.planEditDistanceUnit)).setText(App.isImperial() ? "MI" : "KM");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.planEditActivityButton:
				showChooseActivityDialog();
				break;
			case R.id.planEditDatePickerButton:
				DatePickerFragment datePicker = DatePickerFragment.newInstance(mDateTime.getYear(),
						mDateTime.getMonthOfYear(), mDateTime.getDayOfMonth());
				datePicker.setOnDateSetListener(this);
				datePicker.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
				break;
			case R.id.planEditTimePickerButton:
				TimePickerFragment timePicker = TimePickerFragment.newInstance(mDateTime.getHourOfDay(),
						mDateTime.getMinuteOfHour(), App.getFormat().getTime().equals("24H"));
				timePicker.setOnTimeSetListener(this);
				timePicker.show(getSupportFragmentManager(), TimePickerFragment.class.getSimpleName());
				break;
			case R.id.planEditCancelButton:
				finish();
				break;
			case R.id.planEditSaveButton:
				handleSaveClick();
				break;
		}
	}

	private void handleSaveClick() {
		Workout plan = planFromFields();
		if (plan != null) {
			LogUtils.onEvent(this, LogUtils.LogEvent.PLAN_SAVE_CLICK);
			spl.getDataController().open();
			spl.getDataController().addOrUpdateWorkout(plan);
			spl.getDataController().closeRequest();
			// Plans in status 3 are uploaded with the workouts.
			SyncService.start(this, "com.pelnenix.android.sync_workouts");
			Toast.makeText(this, "Plan successfully saved!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	// Returns null, after a toast naming the missing fields, when activity or duration is missing
	private Workout planFromFields() {
		int duration = Utils.parseInt(text(R.id.planEditHours), 0) * 3600
				+ Utils.parseInt(text(R.id.planEditMinutes), 0) * 60;
		String missing = "";
		if (mActivityName == null) {
			missing += "\n\t* activity";
		}
		if (duration <= 0) {
			missing += "\n\t* duration";
		}
		if (missing.length() != 0) {
			Toast.makeText(this, "Insert required data:" + missing, Toast.LENGTH_LONG).show();
			return null;
		}

		double distance = 0;
		if (Utils.workoutHasDistance(mActivityName)) {
			distance = Utils.parseDouble(text(R.id.planEditDistance), 0);
			distance = App.isImperial() ? UnitConversions.distanceMileToMeter(distance)
					: UnitConversions.distanceKilometerToMeter(distance);
		}

		Workout plan = new Workout(3, mIsTimeSet ? mDateTime : mDateTime.withTimeAtStartOfDay(), mActivityName,
				duration, text(R.id.planEditRoute), (int) Math.round(distance), text(R.id.planEditComment), !mIsTimeSet);
		if (mPlan != null) {
			// An edited plan keeps its ids, so the upload replaces the server's copy, and the
			// coach's message.
			plan.setId(mPlan.getId());
			plan.setApiId(mPlan.getApiId());
			plan.setSuggestion(mPlan.getSuggestion());
		}
		return plan;
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Opened with getMonthOfYear(), so monthOfYear is 1-based here.
		mDateTime = mDateTime.withDate(year, monthOfYear, dayOfMonth);
		((Button) findViewById(R.id.planEditDatePickerButton)).setText(Utils.getDateFormatted(mDateTime));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mDateTime = mDateTime.withTime(hourOfDay, minute, 0, 0);
		mIsTimeSet = true;
		((Button) findViewById(R.id.planEditTimePickerButton)).setText(Utils.getTimeFormatted(mDateTime));
	}
}
