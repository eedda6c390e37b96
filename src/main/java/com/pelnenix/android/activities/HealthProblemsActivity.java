/*
 * Lists the health problems recorded for one selected day. mDateTime comes from the "date" extra
 * or today, and initList reloads the rows for its yyyy-MM-dd key. That reload runs in onStart and
 * after every date pick. Tapping a row opens HealthProblemSummaryActivity with that row's id, and
 * Add opens it with the current day. Because the reload runs in onStart, returning from the
 * summary screen shows saved or deleted records.
 */
package com.pelnenix.android.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.adapters.HealthProblemsAdapter;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;

public class HealthProblemsActivity extends PelnenixBaseActivity implements View.OnClickListener, 
	AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener {

	@SuppressWarnings("unused")
	private static final String TAG = HealthProblemsActivity.class.getSimpleName();
	
	/**
	 * The selected day; only its year, month and day matter, since initList and handleAddClick
	 * format it as yyyy-MM-dd.
	 */
	private DateTime mDateTime;
	
	private App spl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.health_problems_activity);
		logOnCreate("Health Problems");
		
		// Database access
		spl = getApp();
		
		// DATES
		initDate();
		
		// VIEWS
		initViews();
	}
	
	private void initDate() {
        if (getIntent().getStringExtra("date") != null) {
            String date = getIntent().getStringExtra("date");
            mDateTime = new DateTime(date);
        } else {
        	mDateTime = new DateTime();
        }
        ((TextView) findViewById(R.id.healthProblemsDateButton)).
        	setText(Utils.getDateFormatted(mDateTime));
	}

	private void initViews() {
		findViewById(R.id.healthProblemsAddButton).setOnClickListener(this);
		findViewById(R.id.healthProblemsDateButton).setOnClickListener(this);
		
		ListView list = ((ListView) findViewById(R.id.healthProblemsList));
		// The ListView shows this view instead of rows whenever its adapter has no items.
		list.setEmptyView(findViewById(R.id.healthProblemsEmptyView));
		list.setOnItemClickListener(this);
	}
	
	/**
	 * Builds a fresh adapter on every call rather than updating the existing one, so each reload
	 * fully replaces the displayed rows.
	 */
	private void initList() {
		// Initialize list
		spl.getDataController().open();
		List<HealthProblem> healthProblems = spl.getDataController().loadHealthProblemsForDate(
				mDateTime.toString("yyyy-MM-dd"));
		spl.getDataController().closeRequest();
		
		ListView list = ((ListView) findViewById(R.id.healthProblemsList));
		list.setAdapter(new HealthProblemsAdapter(this, healthProblems));
		
		TextView emptyView = ((TextView) findViewById(R.id.healthProblemsEmptyView));
		// The empty text is rebuilt on each reload so it names the day currently selected.
		emptyView.setText("No health problems reported for " + Utils.getEngDateString("dX 'of' MMMM", mDateTime, true));
	}
	
	/**
	 * onStart runs after onCreate and again whenever the user comes back from another activity, so
	 * the list reflects changes made there.
	 */
	@Override protected void onStart() {
		super.onStart();
		
		initList();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Items come from the HealthProblemsAdapter built in initList, so the cast matches what it
		// was given.
		HealthProblem healthProblem = (HealthProblem) parent.getItemAtPosition(position);
		Intent i = new Intent(this, HealthProblemSummaryActivity.class);
		i.putExtra("healthProblemId", healthProblem.getId());
		startActivity(i);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.healthProblemsDateButton:
			handleDatePickerClick();
			break;
		case R.id.healthProblemsAddButton:
			handleAddClick();
			break;
		}
	}

	private void handleAddClick() {
		LogUtils.onEvent(this, "Health Problems Add Click");
		Intent i = new Intent(this, HealthProblemSummaryActivity.class);
		// The summary screen's initDate parses this string to seed the new record's start date.
		i.putExtra("date", mDateTime.toString("yyyy-MM-dd"));
		startActivity(i);
	}
	
	private void handleDatePickerClick() {
		LogUtils.onEvent(this, "Health Problems Pick Date Click");
		DatePickerFragment datePicker = DatePickerFragment.newInstance(
				mDateTime.getYear(), 
				mDateTime.getMonthOfYear(),
				mDateTime.getDayOfMonth());
		datePicker.setOnDateSetListener(this);
		datePicker.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Months are set before days. Example: if today is the 31st and the pick is day 10 of a
		// 30-day month, withMonthOfYear first rounds the day down to 30, then withDayOfMonth sets
		// 10. The new DateTime keeps the current time of day.
		mDateTime = new DateTime().withYear(year).
				withMonthOfYear(monthOfYear).
				withDayOfMonth(dayOfMonth);
		((TextView) findViewById(R.id.healthProblemsDateButton)).
			setText(Utils.getDateFormatted(mDateTime));
		
		// Reloads the rows for the new day right away, without waiting for onStart.
		initList();
	}

}
