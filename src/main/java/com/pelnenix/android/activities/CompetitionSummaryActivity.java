/*
 * Screen that creates, shows, edits and deletes one competition. onCreate loads the record named
 * by the "competitionId" extra (0 when absent), sets the start date from the "date" extra or
 * today, and, when a record was found, fills the form from it. mStartDate carries both the date
 * and, when mIsTimeSet is true, the start time; the stored time, the date picker and the time
 * picker all write into it, and competitionFromFields turns it back into "yyyy-MM-dd" and "HH:mm"
 * strings. Saving and deleting go through the App's DataController and start SyncService with an
 * action string before the screen finishes.
 */
package com.pelnenix.android.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.compatlibrary.fragments.TimePickerFragment;
import com.pelnenix.android.data.Competition;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.fragments.ChooseActivityFragment;
import com.pelnenix.android.interfaces.OnActivitySelectedListener;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class CompetitionSummaryActivity extends PelnenixBaseActivity implements OnActivitySelectedListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	private static final String TAG = CompetitionSummaryActivity.class.getSimpleName();

	private App spl;

	/**
	 * True only once a time came from the stored record or the time picker; the remove button sets
	 * it back to false, and while false the clock part of mStartDate is not saved.
	 */
	private boolean mIsTimeSet;

	private Competition mCompetition;

	/**
	 * Holds the start date plus, when mIsTimeSet, the start time. Days and end date are derived
	 * from it on save.
	 */
	private DateTime mStartDate;

	/**
	 * Null until an activity is chosen or loaded, in which case the competition is saved with a
	 * null activity.
	 */
	private String mActivityName;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.competition_summary_activity);
		LogUtils.onEvent(this, "Competition Summary");
		spl = getApp();
		final long competitionId = getIntent().getLongExtra("competitionId", 0);
		// Each DataController use here is bracketed by open and closeRequest.
		spl.getDataController().open();
		mCompetition = spl.getDataController().loadCompetition(competitionId);
		spl.getDataController().closeRequest();
		initViews();
		// initDate runs before initFields, so an existing competition's own date replaces the date
		// from the intent.
		initDate();
		if (mCompetition != null) {
			initFields(mCompetition);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The delete item appears only for a loaded competition that allows editing, so read-only
		// and new records have no delete action.
		if (mCompetition != null && mCompetition.isEditAllowed()) {
			final MenuItem delete = menu.add(0, R.id.menu_delete, 0, "Delete");
			delete.setIcon(R.drawable.ic_action_delete);
			MenuItemCompat.setShowAsAction(delete, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_delete:
				handleDeleteClick();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void handleDeleteClick() {
		// With nothing loaded there is nothing to delete, so the screen just closes.
		if (mCompetition == null) {
			finish();
		} else {
			final AlertDialog.Builder builder = AlertDialogBuilder.create(this);
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							LogUtils.onEvent(CompetitionSummaryActivity.this, "Competition Delete Click");
							// Deletes locally first, then starts the deleted-objects sync action,
							// then closes.
							spl.getDataController().deleteCompetition(mCompetition);
							SyncService.start(CompetitionSummaryActivity.this, "com.pelnenix.android.sync_deleted_objects");
							finish();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel closes the whole screen, not only the dialog.
							finish();
							break;
					}
				}
			};
			builder.setPositiveButton("Delete", listener).setNegativeButton("Cancel", listener);
			builder.setTitle("Delete competition?").setMessage("Competition will also be deleted from trainingsite.example");
			builder.show();
		}
	}

	private void initViews() {
		findViewById(R.id.competitionSummaryCancelButton).setOnClickListener(this);
		findViewById(R.id.competitionSummarySaveButton).setOnClickListener(this);
		findViewById(R.id.competitionSummaryStartDate).setOnClickListener(this);
		findViewById(R.id.competitionSummaryStartTimeButton).setOnClickListener(this);
		findViewById(R.id.competitionSummaryRemoveTime).setOnClickListener(this);
		findViewById(R.id.competitionSummaryActivityButton).setOnClickListener(this);
		final Spinner spinner = (Spinner) findViewById(R.id.competitionSummaryPriority);
		// Spinner positions map to priorities by adding one: position 0 is priority 1 (see
		// initFields and competitionFromFields).
		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item, Constants.COMPETITION_PRIORITY);
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	private void initActivityName(final String activity) {
		// A null name leaves the button text unchanged, but mActivityName is still set to null.
		if (activity != null) {
			((TextView) findViewById(R.id.competitionSummaryActivityButton)).setText(activity.toUpperCase());
		}
		mActivityName = activity;
	}

	private void initFields(final Competition competition) {
		// Replaces the date from initDate with the stored start date.
		mStartDate = new DateTime(competition.getStartDate());
		((TextView) findViewById(R.id.competitionSummaryStartDate)).setText(Utils.getDateFormatted(mStartDate));
		if (competition.getStartTime() != null && !competition.getStartTime().equals("")) {
			// The stored time must be "H:mm" with exactly two parts, e.g. "09:30" sets hour 9 and
			// minute 30. Any other number of parts is ignored, and non-numeric parts are logged
			// and the time stays unset.
			final String[] parts = competition.getStartTime().split(":");
			if (parts.length == 2) {
				try {
					mStartDate = mStartDate.withHourOfDay(Integer.parseInt(parts[0])).withMinuteOfHour(Integer.parseInt(parts[1]));
					((TextView) findViewById(R.id.competitionSummaryStartTime)).setText(Utils.getTimeFormatted(mStartDate));
					showRemoveTime();
					mIsTimeSet = true;
				} catch (final NumberFormatException ex) {
					LogUtils.Logger.e(TAG, "Cannot parse time: " + competition.getStartTime());
				}
			}
		}
		final Spinner spinner = (Spinner) findViewById(R.id.competitionSummaryPriority);
		// Reverses the +1 mapping, so priority 1 selects position 0.
		spinner.setSelection(mCompetition.getPriority() - 1);
		if (competition.getEndDate() != null) {
			// Both ends are taken at start of day and the end is moved one day later, so the count
			// is inclusive. An end on the start day gives 1, and an end two days later gives 3. An
			// end before the start is raised to 1.
			final Days days = Days.daysBetween(mStartDate.withTimeAtStartOfDay(), new DateTime(competition.getEndDate()).plusDays(1).withTimeAtStartOfDay());
			int d = days.getDays();
			if (d < 1) {
				d = 1;
			}
			((EditText)findViewById(R.id.competitionSummaryDays)).setText(String.valueOf(d));
		}
		if (competition.getName() != null) {
			((EditText) findViewById(R.id.competitionSummaryName)).setText(competition.getName());
		}
		if (competition.getActivity() != null) {
			onActivitySelected(competition.getActivity());
		}
		if (competition.getDescription() != null && competition.getDescription().length() > 0) {
			((EditText) findViewById(R.id.competitionSummaryDescription)).setText(competition.getDescription());
		}
		if (competition.getLocation() != null && competition.getLocation().length() > 0) {
			((EditText) findViewById(R.id.competitionSummaryLocation)).setText(competition.getLocation());
		}
		// Read-only mode: save and cancel are hidden and the coach notice is shown instead.
		if (!competition.isEditAllowed()) {
			findViewById(R.id.competitionSummaryCancelButton).setVisibility(View.GONE);
			findViewById(R.id.competitionSummarySaveButton).setVisibility(View.GONE);
			final TextView coach = (TextView) findViewById(R.id.competitionSummaryCoach);
			coach.setVisibility(View.VISIBLE);
			coach.setText(Utils.format("This competition was planned by coach %s.\nOnly he/she can edit and delete the competition.", competition.getCoachName()));
		}
		// Rebuilds the options menu so the delete item reflects the competition that was just
		// loaded.
		supportInvalidateOptionsMenu();
	}

	private void showRemoveTime() {
		findViewById(R.id.competitionSummaryRemoveTime).setVisibility(View.VISIBLE);
	}

	private void hideRemoveTime() {
		findViewById(R.id.competitionSummaryRemoveTime).setVisibility(View.INVISIBLE);
	}

	private void saveCompetition(final Competition competition) {
		spl.getDataController().open();
		spl.getDataController().addOrUpdateCompetitionToDatabase(competition);
		spl.getDataController().closeRequest();
	}

	private void initDate() {
		if (getIntent().getStringExtra("date") != null) {
			mStartDate = new DateTime(getIntent().getStringExtra("date"));
		} else {
			mStartDate = new DateTime();
		}
		// Only the hour is replaced, so minutes and seconds stay as they came from the current
		// clock or the parsed string.
		mStartDate = mStartDate.withHourOfDay(12);
		((TextView) findViewById(R.id.competitionSummaryStartDate)).setText(Utils.getDateFormatted(mStartDate));
	}

	public void focus(final View layout) {
		layout.requestFocus();
		// toggleSoftInput toggles, so a keyboard already on screen would be hidden by this call.
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Returns null when validation fails; handleSaveClick treats null as staying on the screen.
	 */
	private Competition competitionFromFields() {
		Competition competition = null;
		if(validateFields()) {
			// Missing or unparseable input counts as one day.
			final int days = Utils.parseInt(((EditText)findViewById(R.id.competitionSummaryDays)).getText().toString(), 1);
			String time = null;
			if(mIsTimeSet) {
				// The clock part of mStartDate is saved only when a time was set; otherwise time
				// stays null.
				time = mStartDate.toString("HH:mm");
			}
			final String startDate = mStartDate.toString("yyyy-MM-dd");
			// The end date is start plus days minus one, e.g. 1 day ends on the start date and 3
			// days ends two days later.
			final String endDate = mStartDate.plusDays(days - 1).toString("yyyy-MM-dd");
			final String name = ((EditText)findViewById(R.id.competitionSummaryName)).getText().toString();
			final String description = ((EditText)findViewById(R.id.competitionSummaryDescription)).getText().toString();
			final String location = ((EditText)findViewById(R.id.competitionSummaryLocation)).getText().toString();
			final String activity = mActivityName;
			final int priority = ((Spinner)findViewById(R.id.competitionSummaryPriority)).getSelectedItemPosition() + 1;
			// Id 0 marks a new record; for an edit, the id, API id and coach name of the loaded
			// competition are carried over.
			competition = new Competition(0, startDate, endDate, time, name, description, location, activity, priority);
			if (mCompetition != null) {
				competition.setId(mCompetition.getId());
				competition.setApiId(mCompetition.getApiId());
				competition.setCoachName(mCompetition.getCoachName());
			}
		}
		return competition;
	}

	private boolean validateFields() {
		boolean result = true;
		// Only the name is required. Whitespace-only text passes this check.
		if(((EditText)findViewById(R.id.competitionSummaryName)).getText().toString().equals("")) {
			Toast.makeText(this, "No name entered", Toast.LENGTH_SHORT).show();
			result = false;
		}
		return result;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.competitionSummaryStartTimeButton:
				handleStartTimeClick();
				break;
			case R.id.competitionSummaryRemoveTime:
				handleStartTimeRemoveClick();
				break;
			case R.id.competitionSummaryStartDate:
				handleStartDateClick();
				break;
			case R.id.competitionSummaryCancelButton:
				finish();
				break;
			case R.id.competitionSummaryActivityButton:
				showChooseActivityDialog();
				break;
			case R.id.competitionSummarySaveButton:
				handleSaveClick();
				break;
		}
	}

	private void handleSaveClick() {
		final Competition competition = competitionFromFields();
		if (competition != null) {
			LogUtils.onEvent(this, "Competition Save Click");
			// Starts the competitions sync action, then writes the record and closes the screen.
			SyncService.start(this, "com.pelnenix.android.sync_competitions");
			saveCompetition(competition);
			finish();
		}
	}

	private void handleStartTimeRemoveClick() {
		// Restores the button's default label and hides the remove button; mStartDate keeps its
		// clock part, but it is no longer saved.
		mIsTimeSet = false;
		((TextView) findViewById(R.id.competitionSummaryStartTime)).setText(getString(R.string.timePickerButton));
		hideRemoveTime();
	}

	private void handleStartDateClick() {
		showDatePicker(mStartDate);
	}

	private void handleStartTimeClick() {
		showTimePicker(mStartDate);
	}

	/**
	 * The month goes to the picker as a Joda 1-12 value, and onDateSet passes the month it
	 * receives straight to withDate with no conversion in this class.
	 */
	private void showDatePicker(final DateTime date) {
		final DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(date.getYear(),
				date.getMonthOfYear(),
				date.getDayOfMonth());
		datePickerFragment.setOnDateSetListener(this);
		datePickerFragment.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
	}

	private void showTimePicker(final DateTime time) {
		final TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(time.getHourOfDay(),
				time.getMinuteOfHour(),
				App.getFormat().getTime().equals("24H"));
		timePickerFragment.setOnTimeSetListener(this);
		timePickerFragment.show(getSupportFragmentManager(), TimePickerFragment.class.getSimpleName());
	}

	@Override
	public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		// withDate keeps the time of day, so a set start time survives a date change.
		mStartDate = mStartDate.withDate(year, monthOfYear, dayOfMonth);
		((TextView) findViewById(R.id.competitionSummaryStartDate)).setText(Utils.getDateFormatted(mStartDate));
	}

	@Override
	public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
		// Seconds and milliseconds are zeroed, so the saved "HH:mm" matches what the picker
		// showed.
		mStartDate = mStartDate.withTime(hourOfDay, minute, 0, 0);
		showRemoveTime();
		mIsTimeSet = true;
		((TextView) findViewById(R.id.competitionSummaryStartTime)).setText(Utils.getTimeFormatted(mStartDate));
	}

	@Override
	public void onActivitySelected(final String activity) {
		initActivityName(activity);
	}

	private void showChooseActivityDialog() {
		final ChooseActivityFragment dialog = new ChooseActivityFragment();
		// This activity is the listener, so the chosen name comes back through onActivitySelected.
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), null);
	}
}
