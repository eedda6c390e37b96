/*
 * Lists the competitions of one day and opens CompetitionSummaryActivity to view an entry or add a
 * new one. The day comes from the "date" extra or today and is kept in mDateTime. It is passed as
 * a "yyyy-MM-dd" string both to the DataController query and to the add screen. The list is
 * reloaded in onStart, so entries saved or deleted on the summary screen show up on return, and
 * again after a new day is picked.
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
import com.pelnenix.android.adapters.CompetitionsAdapter;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.data.Competition;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;

public class CompetitionsActivity extends PelnenixBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener {

	private static final String TAG = CompetitionsActivity.class.getSimpleName();

	private App spl;

	/**
	 * Only the date part matters: the query and the add intent both use "yyyy-MM-dd".
	 */
	private DateTime mDateTime;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.competitions_activity);
		logOnCreate("Competitions");
		spl = getApp();
		initDate();
		initViews();
	}

	private void initDate() {
		// The extra is parsed by the Joda DateTime constructor, so it must be a string that
		// constructor accepts, such as "yyyy-MM-dd".
		if (getIntent().getStringExtra("date") != null) {
			mDateTime = new DateTime(getIntent().getStringExtra("date"));
		} else {
			mDateTime = new DateTime();
		}
		((TextView) findViewById(R.id.competitionsDateButton)).setText(Utils.getDateFormatted(mDateTime));
	}

	private void initViews() {
		findViewById(R.id.competitionsAddButton).setOnClickListener(this);
		findViewById(R.id.competitionsDateButton).setOnClickListener(this);
		final ListView list = (ListView) findViewById(R.id.competitionsList);
		// The empty view is shown whenever the adapter has no rows.
		list.setEmptyView(findViewById(R.id.competitionsEmptyView));
		list.setOnItemClickListener(this);
	}

	private void initList() {
		// The controller is opened before the query and released right after it.
		spl.getDataController().open();
		final List<Competition> competitions = spl.getDataController()
				.loadCompetitionsForDate(mDateTime.toString("yyyy-MM-dd"));
		spl.getDataController().closeRequest();
		final ListView list = (ListView) findViewById(R.id.competitionsList);
		list.setAdapter(new CompetitionsAdapter(this, competitions));
		final TextView emptyView = (TextView) findViewById(R.id.competitionsEmptyView);
		// The empty message is rebuilt from mDateTime on each reload, so it names the day
		// currently selected.
		emptyView.setText("No competitions found on " + Utils.getEngDateString("dX 'of' MMMM", mDateTime, true));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading here instead of onCreate refreshes the list every time the screen becomes
		// visible again.
		initList();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final Competition competition = (Competition) parent.getItemAtPosition(position);
		final Intent intent = new Intent(this, CompetitionSummaryActivity.class);
		// Only the id is passed; the summary screen loads the full record itself.
		intent.putExtra("competitionId", competition.getId());
		startActivity(intent);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.competitionsDateButton:
				handleDatePickerClick();
				break;
			case R.id.competitionsAddButton:
				handleAddClick();
				break;
		}
	}

	private void handleAddClick() {
		LogUtils.onEvent(this, "Competitions Add Click");
		final Intent intent = new Intent(this, CompetitionSummaryActivity.class);
		// The new competition starts on the day currently shown in the list.
		intent.putExtra("date", mDateTime.toString("yyyy-MM-dd"));
		startActivity(intent);
	}

	private void handleDatePickerClick() {
		LogUtils.onEvent(this, "Competitions Pick Date Click");
		final DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(mDateTime.getYear(),
				mDateTime.getMonthOfYear(),
				mDateTime.getDayOfMonth());
		datePickerFragment.setOnDateSetListener(this);
		datePickerFragment.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
	}

	@Override
	public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
		// Built from the current time and then given the picked date, so the time of day is
		// today's clock, which the date-only query ignores.
		mDateTime = new DateTime().withYear(year).withMonthOfYear(monthOfYear).withDayOfMonth(dayOfMonth);
		((TextView) findViewById(R.id.competitionsDateButton)).setText(Utils.getDateFormatted(mDateTime));
		initList();
	}
}
