/*
 * Edits one test result. It loads a stored result by id, or builds a new one for a single test or
 * a test battery, taken from intent extras or picked in a chooser dialog. It then inflates one row
 * per test, with condition fields and one attempt row per attempt, laid out from each test's
 * comma-separated field list. Saving reads every row back into the model, stores the result and
 * starts a sync. View tags carry state between building and saving: the Test on each test row, the
 * field name on each field row and an alternation flag on each attempt container. initDate must
 * run before init, because a new result takes its date from mDateTime.
 */
package com.pelnenix.android.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.data.Test;
import com.pelnenix.android.data.TestAttempt;
import com.pelnenix.android.data.TestBattery;
import com.pelnenix.android.data.TestCondition;
import com.pelnenix.android.data.TestResult;
import com.pelnenix.android.fragments.TestChooseTestFragment;
import com.pelnenix.android.interfaces.OnTestSelectedListener;
import com.pelnenix.android.library.helpers.DecimalDigitsInputFilter;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The activity is the listener for its own buttons, the date picker, dialog cancellation and test
 * selection, so each callback works on the shared fields below.
 */
public class TestResultSummaryActivity extends PelnenixBaseActivity implements
		View.OnClickListener, DatePickerDialog.OnDateSetListener,
		DialogInterface.OnCancelListener, OnTestSelectedListener {

	private static final String TAG = TestResultSummaryActivity.class
			.getSimpleName();

	private App spl;

	private LayoutInflater mInflater;

	/**
	 * Starts from the "date" extra or the current time. init replaces it with a stored result's
	 * date, and the date picker replaces it again. On save only yyyy-MM-dd is kept.
	 */
	private DateTime mDateTime;

	/**
	 * Stays null until a stored result loads or init creates one. An id of 0 means the result is
	 * not in the database yet.
	 */
	private TestResult mTestResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_result_summary_activity);
		logOnCreate("Test Result Summary");

		spl = getApp();
		mInflater = LayoutInflater.from(this);

		// initDate has to come first because init stamps a new TestResult with mDateTime.
		initDate();
		initListeners();

		// If the extra is absent, the lookup uses id 0. A null result falls through to the extras
		// checks.
		mTestResult = spl.getDataController().loadTestResultFromDatabase(
				getIntent().getLongExtra("testResultId", 0L));

		if (mTestResult != null) {
			long testBatteryApiId = mTestResult.getTestBatteryApiId();
			long testApiId = mTestResult.getTestApiId();

			init(testBatteryApiId, testApiId);
		}

		else if (getIntent().hasExtra("testApiId")
				|| getIntent().hasExtra("testBatteryApiId")) {
			// Either extra alone is enough to get here, and the missing one defaults to 0. A
			// battery id of 0 makes init take the single-test path.
			long testBatteryApiId = getIntent().getLongExtra(
					"testBatteryApiId", 0L);
			long testApiId = getIntent().getLongExtra("testApiId", 0L);

			init(testBatteryApiId, testApiId);
		}

		else
			showSelectTestDialog();
	}

	/**
	 * Shown when nothing identifies a test. The chooser's selection reaches onTestSelected or
	 * onTestBatterySelected, and both call init.
	 */
	private void showSelectTestDialog() {
		TestChooseTestFragment dialog = (TestChooseTestFragment) TestChooseTestFragment
				.newInstance(null);
		dialog.show(getSupportFragmentManager(),
				TestChooseTestFragment.class.getSimpleName());
	}

	private void initDate() {
		// Joda's DateTime parses the string as ISO 8601, for example "2015-03-04".
		if (getIntent().getStringExtra("date") != null)
			mDateTime = new DateTime(getIntent().getStringExtra("date"));
		else
			mDateTime = new DateTime();
	}

	/**
	 * A battery id of 0 means single-test mode, and testApiId is loaded. Otherwise the battery's
	 * tests are used, and testApiId is only recorded on a new result. If nothing loads, the test
	 * list stays empty and no rows appear.
	 */
	private void init(long testBatteryApiId, long testApiId) {
		List<Test> tests = new ArrayList<Test>();

		// A single test being displayed
		if (testBatteryApiId == 0) {
			Test test = spl.getDataController().loadTestFromDatabase(testApiId);

			if (test != null) {
				tests.add(test);
				((TextView) findViewById(R.id.testResultSummaryTestBatteryName))
						.setText(test.getName());
				((TextView) findViewById(R.id.testResultSummaryActivity))
						.setText(test.getActivity().toUpperCase());
				((TextView) findViewById(R.id.testResultSummaryBatteryDescription))
						.setText(test.getDescription());
			}
		}

		// Test Battery being displayed
		else {
			TestBattery battery = spl
					.getDataController()
					.loadTestBatteryFromDatabase(testBatteryApiId, true);

			if (battery != null) {
				tests.addAll(battery.getTests());

				((TextView) findViewById(R.id.testResultSummaryTestBatteryName))
						.setText(battery.getName());
				findViewById(R.id.testResultSummaryActivity).setVisibility(
						View.GONE);

				((TextView) findViewById(R.id.testResultSummaryBatteryDescription))
						.setText(battery.getDescription());
			}
		}

		// Create a new test result if one does not exist in the database
		if (mTestResult == null) {
			// The new result gets id 0 and the current mDateTime formatted as yyyy-MM-dd. Id 0
			// keeps the Delete menu item hidden.
			mTestResult = new TestResult(0, testApiId, testBatteryApiId,
					mDateTime.toString("yyyy-MM-dd"));

		}

		// Populate date if test result already exists
		else
			mDateTime = new DateTime(mTestResult.getDate());

		// The freshly loaded tests replace the result's list, so conditions and attempts are
		// attached to these Test objects.
		mTestResult.setTests(tests);

		// Populate conditions
		for (Test test : mTestResult.getTests())
			test.setCondition(spl.getDataController()
					.loadTestConditionFromDatabase(mTestResult.getId(),
							test.getApiId()));

		// The menu is rebuilt because onCreateOptionsMenu may have run before mTestResult existed,
		// for example when the chooser dialog was shown first.
		setDateButtonLabel();
		supportInvalidateOptionsMenu();
		addTestRows(mTestResult);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Delete is offered only for a result already stored, meaning its id is not 0.
		if (mTestResult != null && mTestResult.getId() != 0) {
			MenuItem item = menu.add(0, R.id.menu_delete, 0, "Delete")
					.setIcon(R.drawable.ic_action_delete);

			MenuItemCompat.setShowAsAction(item,
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onCreateOptionsMenu(menu);
	}

	private void initListeners() {
		findViewById(R.id.testResultSummaryCancelButton)
				.setOnClickListener(this);
		findViewById(R.id.testResultSummarySaveButton).setOnClickListener(this);
		findViewById(R.id.testResultSummaryDateButton).setOnClickListener(this);
	}

	private void addTestRows(TestResult result) {
		LinearLayout container = (LinearLayout) findViewById(R.id.testResultSummaryTestContainer);
		// Clearing first lets init run again without duplicating test rows.
		container.removeAllViews();

		for (Test test : result.getTests()) {
			View testRow = getTestRow(container, result, test);
			container.addView(testRow);
		}
	}

	private View getTestRow(LinearLayout container, TestResult result,
			Test test) {
		// attachToRoot is false, so addTestRows does the adding.
		View testRow = mInflater.inflate(R.layout.test_result_test_row,
				container, false);

		// Test battery
		if (result.getTestBatteryApiId() != 0) {
			TextView name = (TextView) testRow
					.findViewById(R.id.testResultTestRowName);
			TextView description = (TextView) testRow
					.findViewById(R.id.testResultTestRowDescription);
			TextView activity = (TextView) testRow
					.findViewById(R.id.testResultTestRowActivity);

			activity.setText(test.getActivity().toUpperCase());

			if (test.getName() == null || test.getName().length() == 0)
				name.setVisibility(View.GONE);
			else
				name.setText(test.getName());

			if (test.getDescription() == null
					|| test.getDescription().length() == 0)
				description.setVisibility(View.GONE);
			else
				description.setText(test.getDescription());
		}

		// Hide name, description & activity for a single test
		else
			testRow.findViewById(R.id.testResultTestRowHeader).setVisibility(
					View.GONE);

		// Conditions and attempts are built before the row is tagged; neither step reads the tag.
		addConditionRows(testRow, test);
		addAttemptRows(testRow, result, test);

		Button addAttemptButton = (Button) testRow
				.findViewById(R.id.testResultTestRowAddAttempt);
		addAttemptButton.setOnClickListener(this);
				
		// saveTestResultAndConditions finds this row with findViewWithTag(test), and
		// handleAddAttemptClick reads the Test back from the add button's parent.
		testRow.setTag(test);

		return testRow;
	}

	private void addConditionRows(View testRow, Test test) {
		// If the test has no condition fields, none of the condition views are touched, and a
		// missing stored condition is replaced by an empty one so the getters can be called.
		if (test.hasTestConditionFields()) {
			TestCondition condition = test.getCondition();

			if (condition == null)
				condition = new TestCondition();

			// Each condition EditText is made visible only when its key appears in the test's raw
			// field string.
			if (test.getFields().contains("fld_weather"))
				getConditionRow(condition.getWeather(), testRow,
						R.id.testResultTestRowWeather);

			if (test.getFields().contains("fld_equipment"))
				getConditionRow(condition.getEquipment(), testRow,
						R.id.testResultTestRowEquipment);

			if (test.getFields().contains("fld_comment"))
				getConditionRow(condition.getComment(), testRow,
						R.id.testResultTestRowComment);
		}
	}

	/**
	 * A null condition value leaves the now-visible field empty.
	 */
	private void getConditionRow(String condition, View row, int viewId) {
		EditText conditionView = (EditText) row.findViewById(viewId);
		conditionView.setVisibility(View.VISIBLE);

		if (condition != null)
			conditionView.setText(condition);
	}

	private void addAttemptRows(View testRow, TestResult result, Test test) {
		LinearLayout attemptContainer = (LinearLayout) testRow
				.findViewById(R.id.testResultTestRowAttemptContainer);
		// Attempts are loaded by the result's database id, so a new result (id 0) normally starts
		// with the blank attempt added below.
		List<TestAttempt> attempts = spl.getDataController()
				.loadTestAttempts(result.getId(), test.getApiId());

		// Blank new attempt
		if (attempts.size() == 0) {
			// The blank attempt means every test shows at least one editable row.
			attempts.add(new TestAttempt(test.getApiId(), result.getApiId()));
		}

		for (TestAttempt attempt : attempts) {
			View attemptRow = getAttemptRow(attempt, test, attemptContainer);
			attemptContainer.addView(attemptRow);
		}
	}

	private View getAttemptRow(TestAttempt attempt, Test test,
			ViewGroup container) {
		View attemptRow = mInflater.inflate(R.layout.test_attempt_row,
				container, false);
		// onClick deletes an attempt by removing this button's parent, so the button must be a
		// direct child of the attempt row.
		attemptRow.findViewById(R.id.testAttemptRowDeleteButton)
				.setOnClickListener(this);

		LinearLayout fieldContainer = (LinearLayout) attemptRow
				.findViewById(R.id.testAttemptRowContainer);
		List<String> fields = new ArrayList<String>();

		// Field names are split on commas without trimming. Names not in TestAttempt.FIELDS are
		// skipped below.
		if (test.getFields() != null)
			fields.addAll(Arrays.asList(test.getFields().split(",")));

		LogUtils.Logger.d(TAG, "Fields: " + fields);

		// Add attempt result fields
		for (String field : fields) {
			int index = TestAttempt.FIELDS.indexOf(field);

			// Names containing "duration" or "min" get an hours/minutes/seconds/hundredths row.
			// All others get a single numeric field.
			if (index != -1)
				if (field.contains("duration") || field.contains("min"))
					fieldContainer.addView(getDurationRow(fieldContainer,
							attempt, test, field));
				else
					fieldContainer.addView(getFieldRow(fieldContainer, attempt,
							test, field));
		}

		// Alternate row backgrounds, tracked in the container's tag
		boolean oddEven = Boolean.valueOf(container.getTag().toString());
		// The container must carry a tag whose text is "true" or "false", and any other text reads
		// as false. The flag flips after each row, so a container tagged "false" gets white, then
		// grey, then white.
		if (oddEven)
			attemptRow.setBackgroundColor(getResources().getColor(
					R.color.grey_light));
		else
			attemptRow.setBackgroundColor(Color.WHITE);

		container.setTag(!oddEven);

		return attemptRow;
	}

	private View getFieldRow(LinearLayout container, TestAttempt attempt,
			Test test, String field) {
		View row = mInflater.inflate(R.layout.test_attempt_field_row,
				container, false);

		TextView label = (TextView) row.findViewById(R.id.testAttemptEditRowLabel);
		TextView units = (TextView) row.findViewById(R.id.testAttemptEditRowUnits);
		EditText input = (EditText) row.findViewById(R.id.testAttemptEditRowField);
		// The caller has already checked the field is in FIELDS, so index is valid for the
		// parallel arrays LABELS, UNITS, INPUT_TYPE and DIGIT_LIMITS.
		int index = TestAttempt.FIELDS.indexOf(field);

		label.setText(TestAttempt.LABELS[index].toUpperCase());
		units.setText(TestAttempt.UNITS[index]);

		// Show the test's formula as units for formula fields
		if (field.contains("formula") && test.getFormula() != null)
			units.setText(test.getFormula());

		// Set up value & input type of the field
		Double value = attempt.getFieldValue(field);
		// An INPUT_TYPE other than 0 or 1 leaves TYPE_NULL in place, so such a field gets no input
		// type for typing.
		input.setInputType(InputType.TYPE_NULL);

		// Set up for double type fields
		if (TestAttempt.INPUT_TYPE[index] == 0) {
			// "#.######" drops trailing zeros and keeps up to six decimals, so 12.50 shows as
			// "12.5" and 3.0 as "3".
			if (value != null)
				input.setText(new DecimalFormat("#.######").format(value));

			// Decimal digits filter
			InputFilter[] editFilters = new InputFilter[1];
			// The decimal filter gets the whole DIGIT_LIMITS entry, while the integer branch uses
			// only its first element as a length cap.
			editFilters[0] = new DecimalDigitsInputFilter(
					TestAttempt.DIGIT_LIMITS[index]);
			input.setFilters(editFilters);
			input.setHint("0.0");
			input.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		// Set up for integer type fields
		else if (TestAttempt.INPUT_TYPE[index] == 1) {
			// intValue truncates, so a stored 7.9 shows as "7".
			if (value != null)
				input.setText(String.valueOf(value.intValue()));

			// Digit length filter
			InputFilter[] editFilters = new InputFilter[1];
			editFilters[0] = new InputFilter.LengthFilter(
					TestAttempt.DIGIT_LIMITS[index][0]);
			input.setFilters(editFilters);
			input.setHint("0");
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		// populateTestWithAttempts finds this row with findViewWithTag(field), so the tag must be
		// the exact field name.
		row.setTag(field);

		return row;
	}

	private View getDurationRow(LinearLayout container, TestAttempt attempt,
			Test test, String field) {
		View row = mInflater.inflate(R.layout.test_attempt_duration_row,
				container, false);

		TextView label = (TextView) row.findViewById(R.id.testAttemptEditRowLabel);
		TextView units = (TextView) row.findViewById(R.id.testAttemptEditRowUnits);
		EditText hours = (EditText) row.findViewById(R.id.testAttemptEditDurationRowHours);
		EditText minutes = (EditText) row.findViewById(R.id.testAttemptEditDurationRowMinutes);
		EditText seconds = (EditText) row.findViewById(R.id.testAttemptEditDurationRowSeconds);
		EditText hundreds = (EditText) row.findViewById(R.id.testAttemptEditDurationRowHundreds);
		int index = TestAttempt.FIELDS.indexOf(field);

		label.setText(TestAttempt.LABELS[index].toUpperCase());
		units.setText(TestAttempt.UNITS[index]);

		// Set allowed input for the duration field
		String[] tokens = field.split(":");
		String type;
		if (tokens.length > 1)
			type = tokens[1];
		else
			type = "";

		// Without hours, the largest shown unit takes up to 3 characters: minutes if "m" is
		// present, otherwise seconds, so 125 minutes or 125 seconds fit.
		if (!type.contains("h")) {
			if (type.contains("m")) {
				minutes.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						3) });
			} else {
				seconds.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						3) });
			}
		}

		// The stored value is expected as four colon-separated parts: hours, minutes, seconds and
		// hundredths.
		String durationString = attempt.getDurationValue(field, false);

		if (durationString != null) {
			String[] time = durationString.split(":");
			hours.setText(time[0]);
			minutes.setText(time[1]);
			seconds.setText(time[2]);
			hundreds.setText(time[3]);
		}

		// Hours and minutes, each with the view that follows it, become visible only when the type
		// names them. This assumes seconds' parent also holds the hours and minutes fields.
		LinearLayout HMSContainer = (LinearLayout) seconds.getParent();
		if (type.contains("h")) {
			HMSContainer.getChildAt(HMSContainer.indexOfChild(hours) + 1)
					.setVisibility(View.VISIBLE);
			hours.setVisibility(View.VISIBLE);
		}
		if (type.contains("m")) {
			HMSContainer.getChildAt(HMSContainer.indexOfChild(minutes) + 1)
					.setVisibility(View.VISIBLE);
			minutes.setVisibility(View.VISIBLE);
		}

		row.setTag(field);

		return row;
	}

	/**
	 * Each attempt row becomes a fresh TestAttempt with result id 0. Only attempts that report
	 * data after populateAttemptFromFields are appended to the test's list.
	 */
	private void populateTestWithAttempts(View testRow, Test test) {
		List<String> fields = new ArrayList<String>();
		if (test.getFields() != null)
			fields.addAll(Arrays.asList(test.getFields().split(",")));
		LinearLayout attemptContainer = ((LinearLayout) testRow
				.findViewById(R.id.testResultTestRowAttemptContainer));

		for (int i = 0; i < attemptContainer.getChildCount(); i++) {
			View attemptRow = attemptContainer.getChildAt(i);
			TestAttempt attempt = new TestAttempt(test.getApiId(), 0);

			// Read field values from the attempt row
			for (String field : fields) {
				if (TestAttempt.FIELDS.indexOf(field) != -1) {
					View fieldRow = attemptRow.findViewById(
							R.id.testAttemptRowContainer).findViewWithTag(field);

					// Duration fields are stored as milliseconds from durationFromRow. Every other
					// field is stored as a nullable double.
					if (field.contains("duration")
							|| field.contains("min500m")
							|| field.contains("minkm"))
						attempt.setDurationValue(field,
								durationFromRow(fieldRow, field));
					else
						attempt.setFieldValue(field,
								rawValueFromRow(fieldRow, field));
				}
			}

			// Evaluate all calculated fields from fields
			attempt.populateAttemptFromFields();

			if (attempt.hasData())
				test.getAttempts().add(attempt);
		}
	}

	/**
	 * Empty or unparsable text goes to Utils.parseDouble with null as the fallback, so a blank
	 * field does not become 0.
	 */
	private Double rawValueFromRow(View row, String field) {
		EditText edit = (EditText) row.findViewById(R.id.testAttemptEditRowField);
		String string = edit.getText().toString();
		return Utils.parseDouble(string, null);
	}

	/**
	 * Returns milliseconds. A single hundredths digit counts as tenths: 1h 2m 3s with "5" gives
	 * 5×10=50, then 3600000+120000+3000+500 = 3723500. The sum is an int, so it stays exact only
	 * up to Integer.MAX_VALUE ms, about 596 hours.
	 */
	private double durationFromRow(View row, String field) {
		int duration = 0;

		int hours = Utils.parseInt(((TextView) row
				.findViewById(R.id.testAttemptEditDurationRowHours)).getText()
				.toString(), 0);
		int minutes = Utils.parseInt(((TextView) row
				.findViewById(R.id.testAttemptEditDurationRowMinutes))
				.getText().toString(), 0);
		int seconds = Utils.parseInt(((TextView) row
				.findViewById(R.id.testAttemptEditDurationRowSeconds))
				.getText().toString(), 0);
		int hundreds = 0;
		try {
			String rawHundreds = ((TextView) row
					.findViewById(R.id.testAttemptEditDurationRowHundreds)).getText()
					.toString();
			hundreds = Utils.parseInt(rawHundreds, 0);
			if (rawHundreds.length() == 1)
				hundreds *= 10;
		} catch (NumberFormatException e) {
			Log.w(TAG, "Hundreds not included in duration result");
		}

		duration += (hours * 3600000);
		duration += (minutes * 60000);
		duration += (seconds * 1000);
		duration += (hundreds * 10);

		return duration;
	}

	@Override
	public void onClick(View v) {
		// One listener serves the buttons in every inflated row. The add and delete cases rely on
		// the parent structure of the clicked view.
		switch (v.getId()) {
		case R.id.testResultSummaryCancelButton:
			handleCancelClick();
			break;
		case R.id.testResultSummaryDateButton:
			showDatePicker();
			break;
		case R.id.testResultSummarySaveButton:
			handleSaveClick();
			break;
		case R.id.testAttemptRowDeleteButton:
			handleDeleteAttemptClick(v);
			break;
		case R.id.testResultTestRowAddAttempt:
			handleAddAttemptClick(v);
			break;
		}
	}

	private void handleAddAttemptClick(View v) {
		LogUtils.onEvent(this, "Test Result Add Attempt Click");
		// The add button's direct parent must be the test row tagged with its Test. The new row
		// keeps the container's alternating background.
		View testRow = (View) v.getParent();
		Test test = (Test) testRow.getTag();

		TestAttempt attempt = new TestAttempt(test.getApiId(), 0);
		LinearLayout attemptContainer = (LinearLayout) testRow.findViewById(R.id.testResultTestRowAttemptContainer);
		attemptContainer.addView(getAttemptRow(attempt, test, attemptContainer));
	}

	private void handleDeleteAttemptClick(View v) {
		// Removing every row of a test leaves it with no attempts on save. Backgrounds of the
		// remaining rows are not recomputed.
		View row = (View) v.getParent();
		LinearLayout container = (LinearLayout) row.getParent();
		container.removeView(row);
	}

	private void handleSaveClick() {
		saveTestResultAndConditions();
		// RESULT_OK goes to the caller only after a save, not on cancel.
		setResult(RESULT_OK);
		finish();
	}

	private void handleCancelClick() {
		finish();
	}

	private void saveTestResultAndConditions() {
		// For each test this reads conditions (only when the test has condition fields) and
		// attempts from its tagged row, then stamps the date, stores the result and starts the
		// test-result sync.
		for (Test test : mTestResult.getTests()) {
			View testRow = findViewById(android.R.id.content)
					.findViewWithTag(test);

			if (test.hasTestConditionFields())
				populateTestWithConditions(testRow, test);

			populateTestWithAttempts(testRow, test);
		}

		mTestResult.setDate(mDateTime.toString("yyyy-MM-dd"));
		mTestResult.setStatus(0);

		spl.getDataController().addOrUpdateTestResultToDatabase(mTestResult);

		SyncService.start(this, "com.pelnenix.android.sync_test_results");

		Toast.makeText(this, "Test result saved", Toast.LENGTH_SHORT).show();

		logSaveTestResult();
	}

	private void logSaveTestResult() {
		// Counts attempts across all tests for the analytics event. A null result or test list
		// gives 0.
		int attempts = 0;

		if (mTestResult != null && mTestResult.getTests() != null)

			for (Test test : mTestResult.getTests()) {

				if (test.getAttempts() != null)
					attempts += test.getAttempts().size();
			}

		Map<String, String> params = new HashMap<String, String>();
		params.put("attempts", String.valueOf(attempts));

		LogUtils.onEvent(this, "Test Result Save Click", params);
	}

	/**
	 * All three EditTexts are read even if some stay hidden, and hidden ones contribute their
	 * empty text.
	 */
	private void populateTestWithConditions(View testRow, Test test) {
		String weather = ((EditText) testRow
				.findViewById(R.id.testResultTestRowWeather)).getText()
				.toString();
		String equipment = ((EditText) testRow
				.findViewById(R.id.testResultTestRowEquipment)).getText()
				.toString();
		String comment = ((EditText) testRow
				.findViewById(R.id.testResultTestRowComment)).getText()
				.toString();

		test.setCondition(new TestCondition(weather, equipment, comment));
	}

	private void showDatePicker() {
		// Joda months run 1–12. onDateSet passes monthOfYear straight to withDate, so the fragment
		// must use the same month numbering in both directions.
		DatePickerFragment datePicker = DatePickerFragment.newInstance(
				mDateTime.getYear(), mDateTime.getMonthOfYear(),
				mDateTime.getDayOfMonth());
		datePicker.setOnDateSetListener(this);
		datePicker.show(getSupportFragmentManager(),
				DatePicker.class.getSimpleName());
	}

	private void setDateButtonLabel() {
		((Button) findViewById(R.id.testResultSummaryDateButton))
				.setText(Utils.getDateFormatted(mDateTime));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The current time of day is kept, but only the yyyy-MM-dd part is saved.
		mDateTime = new DateTime().withDate(year, monthOfYear, dayOfMonth);
		setDateButtonLabel();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:
			handleDeleteClick();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for confirmation. The positive button deletes the result, starts the deleted-objects
	 * sync and closes the screen, and any other button only dismisses the dialog.
	 */
	private void handleDeleteClick() {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					LogUtils.onEvent(TestResultSummaryActivity.this,
							"Test Result Delete Click");
					spl.getDataController().deleteTestResult(mTestResult);
					SyncService.start(TestResultSummaryActivity.this,
							"com.pelnenix.android.sync_deleted_objects");
					finish();
					break;

				default:
					dialog.dismiss();
					break;
				}
			}
		};

		AlertDialogBuilder.create(this).setTitle("Delete test result?")
				.setMessage("Attempts and conditions will be lost")
				.setPositiveButton("Delete", listener)
				.setNegativeButton("Cancel", listener).show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling a dialog, such as the test chooser, closes the screen, since without a
		// selection there is no result to edit.
		finish();
	}

	@Override
	public void onTestSelected(long testApiId) {
		// A battery id of 0 makes init load the single test.
		init(0, testApiId);
	}

	@Override
	public void onTestBatterySelected(long testBatteryApiId) {
		// A test id of 0 is only recorded on a new result. The battery's tests are loaded.
		init(testBatteryApiId, 0);
	}
}
