/*
 * Shows a form for one event and either creates it or updates and deletes an existing one.
 * onCreate loads the event named by the "eventId" extra through the app's data controller,
 * bracketed by open and closeRequest, then wires the buttons. It sets mStartDate from the "date"
 * extra or the current moment, then replaces it with the stored values when an event was found.
 * mStartDate is the state shared by every handler: it carries the chosen day and, only while
 * mIsTimeSet is true, a start time that the date and time picker callbacks update. Saving rebuilds
 * an Event from the fields, requests a sync and writes the event to the database; deleting asks
 * for confirmation first.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.compatlibrary.fragments.TimePickerFragment;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class EventSummaryActivity extends PelnenixBaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
    private static final String TAG = EventSummaryActivity.class.getSimpleName();

    /**
     * Null when no event was loaded for the id, which puts the screen in create mode: no delete
     * menu item and no copied ids on save.
     */
    private Event mEvent;
    private App spl;

    /**
     * Holds the selected day plus hour and minute; the time part is written out only when
     * mIsTimeSet is true.
     */
    private DateTime mStartDate;
    private boolean mIsTimeSet;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_summary_activity);
        LogUtils.onEvent(this, "Event Summary");
        spl = getApp();

        // An intent without "eventId" falls back to 0, and whatever loadEvent returns for it
        // decides between create and edit mode.
        long id = getIntent().getLongExtra("eventId", 0);
        spl.getDataController().open();
        mEvent = spl.getDataController().loadEvent(id);
        spl.getDataController().closeRequest();

        initViews();
        // initDate must run before initFields, because initFields overwrites mStartDate with the
        // stored date; the reverse order would show the intent date instead of the event's.
        initDate();

        if (mEvent != null) {
            initFields(mEvent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete action is added only for a loaded event the user may edit, so read-only coach
        // events cannot be deleted from here.
        if (mEvent != null && mEvent.isEditAllowed()) {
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

        return super.onOptionsItemSelected(item);
    }

    private void handleDeleteClick()
    {
        // With no loaded event there is nothing stored to delete, so the screen just closes.
        if (mEvent == null) { // non-existent event
            finish();
        } else {
            AlertDialog.Builder builder = AlertDialogBuilder.create(this);

            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            LogUtils.onEvent(EventSummaryActivity.this, "Event Delete Click");
                            // The record is removed locally first, then the sync service is
                            // started with the deleted-objects action, and the screen closes.
                            spl.getDataController().deleteEvent(mEvent);
                            SyncService.start(EventSummaryActivity.this, "com.pelnenix.android.sync_deleted_objects");
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            builder.setPositiveButton("Delete", onClick).setNegativeButton("Cancel", onClick);
            builder.setTitle("Delete event?").setMessage("Event will also be deleted from fitlog.example");
            builder.show();
        }
    }

    private void initViews()
    {
        findViewById(R.id.eventSummaryCancelButton).setOnClickListener(this);
        findViewById(R.id.eventSummarySaveButton).setOnClickListener(this);
        findViewById(R.id.eventSummaryStartDate).setOnClickListener(this);
        findViewById(R.id.eventSummaryStartTimeButton).setOnClickListener(this);
        findViewById(R.id.eventSummaryRemoveTime).setOnClickListener(this);
    }

    private void initFields(Event event)
    {
        mStartDate = new DateTime(event.getStartDate());
        ((TextView) findViewById(R.id.eventSummaryStartDate)).setText(Utils.getDateFormatted(mStartDate));

        // starting time
        if (event.getStartTime() != null && !event.getStartTime().equals("")) {
            // Only an "H:mm" style value with exactly two parts is used, e.g. "09:30" gives hours
            // 9 and minutes 30. Any other number of parts is ignored and leaves mIsTimeSet false.
            // A non-numeric part is logged and also leaves the time unset.
            String[] tokens = event.getStartTime().split(":");

            if (tokens.length == 2) {
                try {
                    int hours = Integer.parseInt(tokens[0]);
                    int minutes = Integer.parseInt(tokens[1]);

                    mStartDate = mStartDate.withHourOfDay(hours).withMinuteOfHour(minutes);
                    ((TextView) findViewById(R.id.eventSummaryStartTime)).setText(Utils.getTimeFormatted(mStartDate));
                    showRemoveTime();
                    mIsTimeSet = true;
                } catch (NumberFormatException nfe) {
                    LogUtils.Logger.e(TAG, "Cannot parse time: " + event.getStartTime());
                }
            }
        }

        // duration
        if (event.getEndDate() != null) {
            // The day count is inclusive. Example: start on the 3rd and end on the 5th gives an
            // end of midnight on the 6th, and daysBetween returns 3. An end before the start gives
            // 0 or less and is clamped to 1. eventFromFields reverses this as end = start + days -
            // 1.
            final DateTime startDate = mStartDate.withTimeAtStartOfDay();
            final DateTime endDate = new DateTime(event.getEndDate()).plusDays(1).withTimeAtStartOfDay();
            Days days = Days.daysBetween(startDate, endDate);
            int difference = days.getDays();
            if (difference < 1) { difference = 1; }

            ((EditText) findViewById(R.id.eventSummaryDays)).setText(String.valueOf(difference));
        }

        // everything else
        if (event.getName() != null) {
            ((EditText)findViewById(R.id.eventSummaryName)).setText(event.getName());
        }

        if (event.getDescription() != null && !event.getDescription().equals("")) {
            ((EditText)findViewById(R.id.eventSummaryDescription)).setText(event.getDescription());
        }

        if (event.getLocation() != null && !event.getLocation().equals("")) {
            ((EditText)findViewById(R.id.eventSummaryLocation)).setText(event.getLocation());
        }

        // Events the user may not edit lose Save and Cancel, and a note with the coach's name is
        // shown instead.
        if (!event.isEditAllowed()) {
            findViewById(R.id.eventSummaryCancelButton).setVisibility(View.GONE);
            findViewById(R.id.eventSummarySaveButton).setVisibility(View.GONE);

            TextView coach = (TextView) findViewById(R.id.eventSummaryCoach);
            coach.setVisibility(View.VISIBLE);
            coach.setText(Utils.format("This event was planned by coach %s.\nOnly he/she can edit and delete the event.",  event.getCoachName()));
        }
    }

    private void showRemoveTime() {
        findViewById(R.id.eventSummaryRemoveTime).setVisibility(View.VISIBLE);
    }

    private void hideRemoveTime() {
        // INVISIBLE keeps the button's space in the layout, so the time row does not shift when it
        // is hidden.
        findViewById(R.id.eventSummaryRemoveTime).setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the same open, call, closeRequest bracketing as the load in onCreate.
     */
    private void saveEvent(Event event)
    {
        spl.getDataController().open();
        spl.getDataController().addOrUpdateEventToDatabase(event);
        spl.getDataController().closeRequest();
    }

    private void initDate()
    {
        String extraDate = getIntent().getStringExtra("date");
        if (extraDate != null) {
            // Expects the "yyyy-MM-dd" string that EventsActivity passes, which the DateTime
            // constructor parses.
            mStartDate = new DateTime(getIntent().getStringExtra("date"));
        } else {
            mStartDate = new DateTime();
        }
        mStartDate = mStartDate.withHourOfDay(12); // for times
        ((TextView) findViewById(R.id.eventSummaryStartDate)).setText(Utils.getDateFormatted(mStartDate));
    }

    /**
     * Requests focus for the given view, then toggles the soft keyboard when the input service is
     * available.
     */
    public void focus(View layout)
    {
        layout.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, 1);
        }
    }

    /**
     * Returns null when validation fails, and callers treat null as "do not save". The days field
     * falls back to 1 when it cannot be parsed; e.g. 3 days from the 3rd stores an end date of the
     * 5th. startTime stays null unless a time is set. An edit copies the id, API id and coach name
     * from the loaded event, so addOrUpdateEventToDatabase targets the same record rather than the
     * new id 0.
     */
    private Event eventFromFields()
    {
        Event event = null;

        if (validateFields()) {
            int days = Utils.parseInt(((EditText) findViewById(R.id.eventSummaryDays)).getText().toString(), 1);
            String startTime = null;
            if (mIsTimeSet) { startTime = mStartDate.toString("HH:mm"); }
            String startDate = mStartDate.toString("yyyy-MM-dd");
            String endDate = mStartDate.plusDays(days - 1).toString("yyyy-MM-dd");
            String name = ((EditText) findViewById(R.id.eventSummaryName)).getText().toString();
            String description = ((EditText) findViewById(R.id.eventSummaryDescription)).getText().toString();
            String location = ((EditText) findViewById(R.id.eventSummaryLocation)).getText().toString();

            event = new Event(0, startDate, endDate, startTime, name, description, location);

            if (mEvent != null) {
                event.setId(mEvent.getId());
                event.setApiId(mEvent.getApiId());
                event.setCoachName(mEvent.getCoachName());
            }
        }

        return event;
    }

    /**
     * Only the name is required; an empty name shows a toast and blocks the save.
     */
    private boolean validateFields()
    {
        boolean result = true;

        if (((EditText) findViewById(R.id.eventSummaryName)).getText().toString().equals("")) {
            result = false;
            Toast.makeText(this, "No name entered", Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.eventSummaryStartDate:
                handleStartDateClick();
                break;

            case R.id.eventSummaryStartTimeButton:
                handleStartTimeClick();
                break;

            case R.id.eventSummaryRemoveTime:
                handleStartTimeRemoveClick();
                break;

            case R.id.eventSummaryCancelButton:
                finish();
                break;

            case R.id.eventSummarySaveButton:
                handleSaveClick();
                break;
        }
    }

    /**
     * When validation fails nothing else happens; the toast from validateFields is the only
     * feedback.
     */
    private void handleSaveClick()
    {
        Event event = eventFromFields();
        if (event != null) {
            LogUtils.onEvent(this, "Event Save Click");
            SyncService.start(EventSummaryActivity.this, "com.pelnenix.android.sync_events");
            saveEvent(event);
            finish();
        }
    }

    private void handleStartTimeRemoveClick()
    {
        // mStartDate keeps its hour and minute, but with the flag cleared eventFromFields stores
        // no start time.
        mIsTimeSet = false;
        ((TextView) findViewById(R.id.eventSummaryStartTime)).setText(getString(R.string.timePickerButton));
        hideRemoveTime();
    }

    private void handleStartDateClick()
    {
        showDatePicker(mStartDate);
    }

    private void handleStartTimeClick()
    {
        showTimePicker(mStartDate);
    }

    private void showDatePicker(DateTime date)
    {
        // Passes Joda's 1-based month, and onDateSet feeds the callback's month straight into
        // withDate, so both ends rely on the fragment using that same numbering.
        DatePickerFragment datePicker = DatePickerFragment.newInstance(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
        datePicker.setOnDateSetListener(this);
        datePicker.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
    }

    private void showTimePicker(DateTime time)
    {
        // The picker uses 24-hour mode only when the app's time format setting equals "24H".
        TimePickerFragment timePicker = TimePickerFragment.newInstance(time.getHourOfDay(), time.getMinuteOfHour(), App.getFormat().getTime().equals("24H"));
        timePicker.setOnTimeSetListener(this);
        timePicker.show(getSupportFragmentManager(), TimePickerFragment.class.getSimpleName());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // withDate changes only the calendar date, so an already chosen time of day is kept.
        mStartDate = mStartDate.withDate(year, monthOfYear, dayOfMonth);
        ((TextView) findViewById(R.id.eventSummaryStartDate)).setText(Utils.getDateFormatted(mStartDate));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Seconds and milliseconds are zeroed, so only hour and minute reach the "HH:mm" output.
        mStartDate = mStartDate.withTime(hourOfDay, minute, 0, 0);
        mIsTimeSet = true;
        showRemoveTime();
        ((TextView) findViewById(R.id.eventSummaryStartTime)).setText(Utils.getTimeFormatted(mStartDate));
    }
}
