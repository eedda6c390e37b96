/*
 * Edits one health problem record, or creates one when none loads. onCreate looks the record up by
 * the "healthProblemId" extra (0 when absent), then initDate seeds the From date from the "date"
 * extra or today. initFields then overwrites the dates and description from a loaded record. Both
 * date buttons share one DatePickerFragment listener, and mCurrentPicker tells onDateSet which
 * date to update. Save validates the form, copies it into mProblem, starts a sync and writes the
 * record; Delete is offered only for a loaded record.
 */
package com.pelnenix.android.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import org.joda.time.DateTime;

public class HealthProblemSummaryActivity extends PelnenixBaseActivity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener {

	@SuppressWarnings("unused")
	private static final String TAG = HealthProblemSummaryActivity.class.getSimpleName();

	/**
	 * Values stored in mCurrentPicker so the shared onDateSet callback knows which date the picker
	 * was opened for.
	 */
	private static final int DATE_PICKER_FROM = 0;
	private static final int DATE_PICKER_TILL = 1;
	
	private App spl;
	
	/**
	 * mFromDateTime is always set by initDate, so it is non-null after onCreate; mTillDateTime
	 * stays null until an end date is loaded or picked.
	 */
	private DateTime mFromDateTime, mTillDateTime;
	/**
	 * Null means the screen is creating a new record: no Delete item is added, and
	 * healthProblemFromFields constructs a new HealthProblem instead of updating this one.
	 */
	private HealthProblem mProblem;
	
	/**
	 * Must be assigned before showDatePicker, since the dialog reports back through the single
	 * onDateSet method.
	 */
	private int mCurrentPicker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.health_problem_summary_activity);
		
		LogUtils.onEvent(this, "Health Problems Summary");
		spl = getApp();
		
		// If loadHealthProblem returns null for this id, mProblem stays null and the activity
		// behaves as a create form.
		long id = getIntent().getLongExtra("healthProblemId", 0);
		// Each data controller call here is bracketed by open and closeRequest; saveHealthProblem
		// and initList follow the same pattern.
		spl.getDataController().open();
		mProblem = spl.getDataController().loadHealthProblem(id);
		spl.getDataController().closeRequest();
		
		// VIEWS
		initViews();
		
		// DATES
		initDate();
		
		// FIELDS
		if (mProblem != null) initFields(mProblem);
	}
	
	private void initViews() {
		findViewById(R.id.healthProblemSummaryCancelButton).setOnClickListener(this);
		findViewById(R.id.healthProblemSummarySaveButton).setOnClickListener(this);
		findViewById(R.id.healthProblemSummaryFromDate).setOnClickListener(this);
		findViewById(R.id.healthProblemSummaryTillDateButton).setOnClickListener(this);
		findViewById(R.id.healthProblemSummaryRemoveTill).setOnClickListener(this);
	}
	
	/**
	 * Runs after initDate, so a loaded record's start date replaces whatever the "date" extra
	 * supplied.
	 */
	private void initFields(HealthProblem healthProblem) {
		mFromDateTime = new DateTime(healthProblem.getStartDate());
		// A missing end date means the problem is ongoing
		mTillDateTime = healthProblem.getEndDate() != null ? new DateTime(healthProblem.getEndDate()) : null;
		
		((Button) findViewById(R.id.healthProblemSummaryFromDate)).
			setText(Utils.getDateFormatted(mFromDateTime));
		
		// The remove button is shown only when an end date exists; an ongoing problem keeps
		// whatever till text the layout provides.
		if (healthProblem.getEndDate() != null) { // May be null
			((TextView) findViewById(R.id.healthProblemSummaryTillDate)).
				setText(Utils.getDateFormatted(mTillDateTime));
			showRemoveTill();
		}

		if (healthProblem.getDescription() != null) { // May be null
			((EditText) findViewById(R.id.healthProblemSummaryDescription)).
				setText(healthProblem.getDescription());
		}
		
		// Forces onCreateOptionsMenu to run again so it sees the loaded mProblem and adds the
		// Delete item.
		supportInvalidateOptionsMenu();
	}
	
	private void showRemoveTill() {
		findViewById(R.id.healthProblemSummaryRemoveTill).setVisibility(View.VISIBLE);
	}
	
	private void hideRemoveTill() {
		// INVISIBLE rather than GONE keeps the button's space in the layout, so surrounding views
		// do not shift when the end date is cleared.
		findViewById(R.id.healthProblemSummaryRemoveTill).setVisibility(View.INVISIBLE);
	}
	
	private void saveHealthProblem(HealthProblem problem) {
		spl.getDataController().open();
		spl.getDataController().addOrUpdateHealthProblemToDatabase(problem);
		spl.getDataController().closeRequest();
	}
	
	private void initDate() {
		// The extra is a yyyy-MM-dd string, as HealthProblemsActivity sends it, and Joda parses it
		// as midnight in the default zone.
		if (getIntent().getStringExtra("date") != null) {
	        String date = getIntent().getStringExtra("date");
	        mFromDateTime = new DateTime(date);
		} else {
			mFromDateTime = new DateTime();
		}
		((Button) findViewById(R.id.healthProblemSummaryFromDate)).
			setText(Utils.getDateFormatted(mFromDateTime));
	}
	
	/**
	 * Requests focus on the given view; toggleSoftInput with HIDE_IMPLICIT_ONLY opens the keyboard
	 * if hidden and closes it only if it was opened implicitly.
	 */
	public void focus(View layout) {
		layout.requestFocus();
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (m != null) m.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private HealthProblem healthProblemFromFields() {
		if (validateFields()) {
			// Only the calendar day is stored; the time of day carried by either DateTime is
			// dropped here.
			String startDate = mFromDateTime.toString("yyyy-MM-dd");
			String endDate = null;
			if (mTillDateTime != null)  endDate = mTillDateTime.toString("yyyy-MM-dd");
			
			String description = ((EditText) findViewById(R.id.healthProblemSummaryDescription)).
					getText().toString();
			
			// The constructor's first argument is passed as 0; an existing record keeps its own id
			// and only has its fields replaced.
			if (mProblem == null) {
				mProblem = new HealthProblem(0, startDate, endDate, description);
			} else {
				mProblem.setStartDate(startDate);
				mProblem.setEndDate(endDate);
				// The state is reset to 0 on every edit, whatever value the loaded record had.
				mProblem.setState(0);
				mProblem.setDescription(description);
			}
			// Returns the same mProblem instance, so the field is already modified when this
			// returns, even before saveHealthProblem writes it.
			return mProblem;
		} else {
			return null;
		}
	}
	
	private boolean validateFields() {
		String description = ((EditText) findViewById(R.id.healthProblemSummaryDescription)).
			getText().toString();
		// Only an empty string is rejected; a description of spaces passes.
		if (description.length() == 0) {
			Toast.makeText(this, "No description entered", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (mTillDateTime != null) {
			// Both dates are cut to midnight so a same-day range passes. Example: From parsed from
			// the extra sits at 00:00, while a Till picked for the same day carries the current
			// clock time. A plain isAfter would still pass here, but a Till picked with a From
			// whose time is later in the day would not.
			if (mFromDateTime.withTimeAtStartOfDay().isAfter(mTillDateTime.withTimeAtStartOfDay())) {
				Toast.makeText(this, "Till date must be set after From date", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.healthProblemSummaryFromDate:
			handleFromDateClick();
			break;
		case R.id.healthProblemSummaryTillDateButton:
			handleTillDateClick();
			break;
		case R.id.healthProblemSummaryRemoveTill:
			handleTillDateRemoveClick();
			break;
		case R.id.healthProblemSummaryCancelButton:
			finish();
			break;
		case R.id.healthProblemSummarySaveButton:
			handleSaveClick();
			break;
		}
	}

	private void handleSaveClick() {
		HealthProblem healthProblem = healthProblemFromFields();
		if (healthProblem != null) {
			LogUtils.onEvent(this, "Health Problem Save Click");
			
			// The sync service is started before saveHealthProblem writes the record; the activity
			// finishes right after the write.
			SyncService.start(this, "com.pelnenix.android.sync_health_problems");
			
			saveHealthProblem(healthProblem);
			finish();
		}
	}

	private void handleTillDateRemoveClick() {
		// A null till date is how an ongoing problem is saved, as endDate null in
		// healthProblemFromFields.
		mTillDateTime = null;
		((TextView) findViewById(R.id.healthProblemSummaryTillDate)).setText("ONGOING");
		hideRemoveTill();
	}

	private void handleTillDateClick() {
		mCurrentPicker = DATE_PICKER_TILL;
		// With no end date yet, the picker opens at the From date; new DateTime(...) builds a
		// separate instance from it.
		if (mTillDateTime == null) {
			// Default date to show.
			showDatePicker(new DateTime(mFromDateTime));
		} else {
			showDatePicker(mTillDateTime);
		}
	}

	private void handleFromDateClick() {
		mCurrentPicker = DATE_PICKER_FROM;
		showDatePicker(mFromDateTime);
	}
	
	/**
	 * The month is Joda's 1 to 12 value; onDateSet hands the month it receives straight to
	 * withDate, which also expects 1 to 12.
	 */
	private void showDatePicker(DateTime date) {
		DatePickerFragment datePicker = 
				DatePickerFragment.newInstance(
						date.getYear(), 
						date.getMonthOfYear(),
						date.getDayOfMonth());
		datePicker.setOnDateSetListener(this);
		datePicker.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		switch (mCurrentPicker) {
		case DATE_PICKER_FROM:
			// withDate changes only the calendar day, so From keeps its existing time of day.
			mFromDateTime = mFromDateTime.withDate(year, monthOfYear, dayOfMonth);
			((Button) findViewById(R.id.healthProblemSummaryFromDate)).
				setText(Utils.getDateFormatted(mFromDateTime));
			break;
		case DATE_PICKER_TILL:
			// Built from the current instant, so Till carries the current clock time;
			// validateFields compares at start of day to cancel this out.
			mTillDateTime = new DateTime().withDate(year, monthOfYear, dayOfMonth);
			((TextView) findViewById(R.id.healthProblemSummaryTillDate)).
				setText(Utils.getDateFormatted(mTillDateTime));
			showRemoveTill();
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Delete is offered only for a loaded record; supportInvalidateOptionsMenu in initFields
		// triggers this check again after loading.
		if (mProblem != null) {
			MenuItem item = menu.add(0, R.id.menu_delete, 0, "Delete");
			item.setIcon(R.drawable.ic_action_delete);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:
			handleDeleteClick();
			break;
		}
		// The super result is returned even after the delete item was handled here.
		return super.onOptionsItemSelected(item);
	}

	private void handleDeleteClick() {
		if (mProblem == null) {
			finish();
		} else {
			AlertDialog.Builder builder = AlertDialogBuilder.create(this);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						LogUtils.onEvent(HealthProblemSummaryActivity.this, "Health Problem Delete Click");
						// A confirmed delete removes the record, starts the sync of deleted
						// objects and then closes the screen.
						spl.getDataController().deleteHealthProblem(mProblem);
						SyncService.start(HealthProblemSummaryActivity.this, "com.pelnenix.android.sync_deleted_objects");
						finish();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel only dismisses the dialog and leaves the activity open.
						dialog.dismiss();
						break;
					}
				}
			};
			builder.setPositiveButton("Delete", listener).setNegativeButton("Cancel", listener);
			builder.setTitle("Delete health problem?").setMessage("Health problem will also be deleted from pelnenix.com");
			builder.show();
		}
	}

}
