/*
 * Wraps the platform DatePickerDialog in a fragment that takes and reports months 1-based and can
 * refuse dates before or after today. onCreateDialog builds the dialog from the arguments and
 * installs guards by API level. On API 16 and up its own Set button calls onDateSet. On API 11 and
 * up the picker's min and max dates bound the range, and below API 11 reflection attaches
 * onDateChanged so the picker snaps back. Each confirmed date goes through onDateSet, which resets
 * a rejected date to the opening one and forwards the rest.
 */
package com.pelnenix.android.compatlibrary.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import java.lang.reflect.Field;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener, DatePicker.OnDateChangedListener {

    private static final String TAG = DatePickerFragment.class.getSimpleName();

    private DatePickerDialog.OnDateSetListener mListener;
    private boolean mAllowPast = true;
    private boolean mAllowFuture = true;
    private int mDay;
    private int mMonth;
    private int mYear;

    /**
     * Create a new Date Picker Fragment
     */
    public static DatePickerFragment newInstance(int year, int month, int day) {
        // The month is expected 1-based: onCreateDialog subtracts 1, so month 3 opens the picker
        // on its 0-based month 2.
        DatePickerFragment frag = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Set a listener to respond to calendar clicks
     */
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        // Not kept in the arguments, so after the system recreates the fragment onDateSet forwards
        // nothing.
        mListener = listener;
    }

    public void setAllowDatesInPast(boolean allow) {
        // Both flags are read when the dialog is built and again in each callback, so set them
        // before the dialog is shown.
        mAllowPast = allow;
    }

    public void setAllowDatesInTheFuture(boolean allow) {
        mAllowFuture = allow;
    }

    /**
     * Constructs and returns a new instance of DatePickerDialog to show.
     */
    @Override
    @NonNull
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // These three fields also serve as the date that a rejected pick is reset to.
        mYear = args.getInt("year");
        mMonth = args.getInt("month") - 1;
        mDay = args.getInt("day");
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                getConstructorListener(),
                mYear,
                mMonth,
                mDay);
        // On API 16 and up the dialog was built with a null listener, so this replacement Set
        // button is the path to onDateSet; it reads the picker's current values, month 0-based.
        if (hasJellyBeanAndAbove()) {
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Set",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DatePickerDialog.BUTTON_POSITIVE:
                                    DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
                                    onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                                    break;
                                case DatePickerDialog.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    });
            // Cancel only closes the dialog and never reaches onDateSet.
            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DatePickerDialog.BUTTON_POSITIVE:
                                    break;
                                case DatePickerDialog.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    });
        }
        // HONEYCOMB is API 11. From there the picker itself bounds the range at the current
        // instant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (!mAllowFuture) {
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            }
            if (!mAllowPast) {
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
            }
        } else {
            try {
                // getDeclaredField sees only fields declared on the runtime class, here
                // DatePickerDialog itself; setAccessible lets the private field be read.
                Field mDatePickerField = datePickerDialog.getClass().getDeclaredField("mDatePicker");
                mDatePickerField.setAccessible(true);
                DatePicker mDatePickerInstance = (DatePicker) mDatePickerField.get(datePickerDialog);
                // init sets the date and makes this fragment the change listener, so onDateChanged
                // runs on each change.
                mDatePickerInstance.init(mYear, mMonth, mDay, this);
            } catch (NoSuchFieldException e) {
                // On any of these exceptions the error is logged and the dialog is still shown,
                // without the snap-back check.
                Log.e(TAG, Log.getStackTraceString(e));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } catch (IllegalAccessException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        }
        return datePickerDialog;
    }

    /**
     * Called when the user confirms a date.
     * Forwards the user choice to the given listener if the date is allowed.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Compares whole days in the default zone; today passes both checks, being neither after
        // nor before itself.
        LocalDate now = new LocalDate();
        LocalDate newDate = new LocalDate(year, month + 1, day);
        boolean success = true;
        // A rejected date resets the picker to its opening date and is not forwarded. Example:
        // with mAllowFuture false, picking tomorrow moves the picker back and the listener hears
        // nothing.
        if (!mAllowFuture && newDate.isAfter(now)) {
            view.updateDate(mYear, mMonth, mDay);
            success = false;
        }
        if (!mAllowPast && newDate.isBefore(now)) {
            view.updateDate(mYear, mMonth, mDay);
            success = false;
        }
        if (success && mListener != null) {
            // The picker's 0-based month goes out 1-based, matching newInstance: picker month 0
            // reaches the listener as 1.
            mListener.onDateSet(view, year, month + 1, day);
        }
    }

    /**
     * Called before Honeycomb when the user changes the date
     * in the UI, without yet needing to confirm it.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Both sides are cut to the start of the day, so only the calendar day decides; withDate
        // takes a 1-based month, hence the +1.
        DateTime now = DateTime.now().withTimeAtStartOfDay();
        DateTime newDate = now.withDate(year, monthOfYear + 1, dayOfMonth).withTimeAtStartOfDay();
        if (!mAllowFuture && newDate.isAfter(now)) {
            // Resets to the opening date and passes this again, so the fragment stays the change
            // listener.
            view.init(mYear, mMonth, mDay, this);
        }
        if (!mAllowPast && newDate.isBefore(now)) {
            view.init(mYear, mMonth, mDay, this);
        }
    }

    private static boolean hasJellyBeanAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * A null listener is passed to the dialog on JB and above; there the
     * dialog's own "Set" button calls onDateSet.
     */
    private DatePickerDialog.OnDateSetListener getConstructorListener() {
        // Below API 16 the dialog's constructor listener is this fragment, which is how onDateSet
        // is reached there.
        return hasJellyBeanAndAbove() ? null : this;
    }
}
