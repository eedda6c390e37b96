/*
 * Edits a private note and a coach note for one date. onCreate wires the date and save buttons,
 * picks the date from the intent (or today) and loads that day's note into the two text fields.
 * Picking a different date reloads the fields. Save builds a DailyNote from the text, stores it
 * and closes the screen. Each access to the data controller is wrapped in open() and
 * closeRequest().
 */
package com.pelnenix.android.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.data.DailyNote;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import org.joda.time.DateTime;

public class DailyNoteActivity extends PelnenixBaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * The date being edited; loads and saves use its yyyy-MM-dd form.
     */
    private DateTime mDateTime;

    private App spl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_note_activity);
        logOnCreate("Daily Note");
        spl = getApp();
        initViews();
        initDate();
        init();
    }

    private void initViews() {
        findViewById(R.id.dailyNoteDatePickerButton).setOnClickListener(this);
        findViewById(R.id.dailyNoteSaveButton).setOnClickListener(this);
    }

    /**
     * The intent date is used as given, with no check against future days.
     */
    private void initDate() {
        if (getIntent().getStringExtra("date") != null) {
            mDateTime = new DateTime(getIntent().getStringExtra("date"));
        } else {
            mDateTime = new DateTime();
        }
        // Set date formatted
        ((TextView) findViewById(R.id.dailyNoteDatePickerButton)).
                setText(Utils.getDateFormatted(mDateTime));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
            int dayOfMonth) {
        String oldDate = mDateTime.toString("yyyy-MM-dd");
        // withDate sets year, month and day in one call on the current time. The fields reload
        // only if the formatted day differs.
        mDateTime = new DateTime().withDate(year, monthOfYear, dayOfMonth);
        String newDate = mDateTime.toString("yyyy-MM-dd");
        if (!newDate.equals(oldDate)) {
            ((TextView) findViewById(R.id.dailyNoteDatePickerButton)).
                    setText(Utils.getDateFormatted(mDateTime));
            init();
        }
    }

    /**
     * open must come before the load and closeRequest after it, so each read is wrapped in its own
     * open/close pair.
     */
    private void init() {
        spl.getDataController().open();
        DailyNote note = spl.getDataController().loadDailyNotesForDate(
                mDateTime.toString("yyyy-MM-dd"));
        initFields(note);
        spl.getDataController().closeRequest();
    }

    /**
     * A missing note, or a null note field, clears the text, so text from the previously shown
     * date does not remain after a reload.
     */
    private void initFields(DailyNote note) {
        if (note != null && note.getPrivateNote() != null) {
            ((EditText) findViewById(R.id.dailyNotePrivateNote)).setText(note.getPrivateNote());
        } else {
            ((EditText) findViewById(R.id.dailyNotePrivateNote)).setText("");
        }
        if (note != null && note.getCoachNote() != null) {
            ((EditText) findViewById(R.id.dailyNoteCoachNote)).setText(note.getCoachNote());
        } else {
            ((EditText) findViewById(R.id.dailyNoteCoachNote)).setText("");
        }
    }

    /**
     * Gives the view focus, then toggles the soft keyboard with HIDE_IMPLICIT_ONLY. The null check
     * covers getSystemService returning no manager.
     */
    public void focus(View layout) {
        layout.requestFocus();
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (m != null) {
            m.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * The toast is shown before closeRequest, once addOrUpdateDailyNote has returned.
     */
    private void saveDailyNote(DailyNote note) {
        spl.getDataController().open();
        spl.getDataController().addOrUpdateDailyNote(note);
        Toast.makeText(this, "Daily note saved", Toast.LENGTH_SHORT).show();
        spl.getDataController().closeRequest();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dailyNoteDatePickerButton:
            handleDatePickerClick();
            break;
        case R.id.dailyNoteSaveButton:
            handleSaveClick();
            break;
        }
    }

    private void handleSaveClick() {
        LogUtils.onEvent(this, "Daily Note Save Click");
        DailyNote dailyNote = dailyNoteFromFields();
        saveDailyNote(dailyNote);
        finish();
    }

    /**
     * Unlike the metrics screen, this picker does not forbid future dates.
     */
    private void handleDatePickerClick() {
        LogUtils.onEvent(this, "Daily Note Pick Date Click");
        DatePickerFragment datePicker = DatePickerFragment.newInstance(
                mDateTime.getYear(),
                mDateTime.getMonthOfYear(),
                mDateTime.getDayOfMonth());
        datePicker.setOnDateSetListener(this);
        datePicker.show(getSupportFragmentManager(),
                DatePickerFragment.class.getSimpleName());
    }

    /**
     * Empty fields are stored as empty strings, not null; the 0 passed first goes to
     * addOrUpdateDailyNote unchanged.
     */
    private DailyNote dailyNoteFromFields() {
        String privateText = ((EditText) findViewById(R.id.dailyNotePrivateNote)).getText()
                .toString();
        String coachText = ((EditText) findViewById(R.id.dailyNoteCoachNote)).getText().toString();
        String date = mDateTime.toString("yyyy-MM-dd");
        return new DailyNote(0, date, privateText, coachText);
    }
}
