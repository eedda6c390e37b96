/*
 * Lists the events stored for one day and opens EventSummaryActivity to view, edit or add an
 * event. The day comes from the "date" extra or today. The list is reloaded in onStart, so
 * returning from the summary screen shows saved or deleted events, and it is reloaded again
 * whenever a new date is picked. An item click passes the event's id as "eventId", and the add
 * button passes the shown day as "date" in yyyy-MM-dd form.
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
import com.pelnenix.android.adapters.EventsAdapter;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.util.List;

import org.joda.time.DateTime;

public class EventsActivity extends PelnenixBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener
{
	private static final String TAG = EventsActivity.class.getSimpleName();

	private App spl;

	/**
	 * Only the calendar date matters here; queries and intents use the "yyyy-MM-dd" form.
	 */
	private DateTime mDateTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_activity);
        logOnCreate("Events");
		spl = getApp(); // cached app instance

		initDate();
		initViews();
	}

	private void initDate()
	{
		String extraDate = getIntent().getStringExtra("date");
		if (extraDate != null) {
			mDateTime = new DateTime(getIntent().getStringExtra("date"));
		} else {
			mDateTime = new DateTime();
		}

		((TextView) findViewById(R.id.eventsDateButton)).setText(Utils.getDateFormatted(mDateTime));
	}

	private void initViews() 
	{
		findViewById(R.id.eventsAddButton).setOnClickListener(this);
		findViewById(R.id.eventsDateButton).setOnClickListener(this);

		ListView list = (ListView)findViewById(R.id.eventsList);
		// The ListView shows this view by itself whenever the adapter has no items.
		list.setEmptyView(findViewById(R.id.eventsEmptyView));
		list.setOnItemClickListener(this);
	}

	private void initList()
	{
		spl.getDataController().open();
		// Events are looked up by the "yyyy-MM-dd" string, the same format EventSummaryActivity
		// writes as the start date.
		List<Event> events = spl.getDataController().loadEventsForDate(mDateTime.toString("yyyy-MM-dd"));
		spl.getDataController().closeRequest();
		ListView list = (ListView)findViewById(R.id.eventsList);
		list.setAdapter(new EventsAdapter(this, events));

		TextView emptyView = (TextView)findViewById(R.id.eventsEmptyView);
		// The empty text is rebuilt on each load so that it names the date now shown.
		emptyView.setText("No events found on " + Utils.getEngDateString("dX 'of' MMMM", mDateTime, true));
	}

	@Override
	protected void onStart() {
		// Loading here rather than in onCreate refreshes the list each time the activity becomes
		// visible again.
		super.onStart();
		initList();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Event event = (Event)adapterView.getItemAtPosition(position);

		Intent intent = new Intent(this, EventSummaryActivity.class);
		intent.putExtra("eventId", event.getId());
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.eventsDateButton:
                handleDatePickerClick();
                break;

            case R.id.eventsAddButton:
                handleAddClick();
                break;
        }
	}

    private void handleAddClick()
    {
        LogUtils.onEvent(this, "Events Add Click");
        Intent intent = new Intent(this, EventSummaryActivity.class);
        intent.putExtra("date", mDateTime.toString("yyyy-MM-dd"));
        startActivity(intent);
    }

    private void handleDatePickerClick()
    {
        LogUtils.onEvent(this, "Events Pick Date Click");
        DatePickerFragment datePicker = DatePickerFragment.newInstance(mDateTime.getYear(), mDateTime.getMonthOfYear(), mDateTime.getDayOfMonth());
        datePicker.setOnDateSetListener(this);
        datePicker.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Joda clamps the day when the month changes, so the order is safe. Example: today is the
        // 31st and the user picks 15 February; withMonthOfYear(2) first gives the 28th or 29th,
        // then withDayOfMonth(15) sets the 15th. The time of day is the current time.
        mDateTime = new DateTime().withYear(year).withMonthOfYear(monthOfYear).withDayOfMonth(dayOfMonth);
        ((TextView) findViewById(R.id.eventsDateButton)).setText(Utils.getDateFormatted(mDateTime));
        initList();
    }
}
