package com.pelnenix.android.compatlibrary.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Wraps TimePickerDialog; the chosen hour of day and minute go to the listener.
 */
public class TimePickerFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener mListener;

    /**
     * Create a new Time Picker Fragment
     */
    public static TimePickerFragment newInstance(int hourOfDay, int minute, boolean is24HourView) {
        TimePickerFragment frag = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("hourOfDay", hourOfDay);
        args.putInt("minute", minute);
        args.putBoolean("is24HourView", is24HourView);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Set a listener to respond to the chosen time
     */
    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        mListener = listener;
    }

    /**
     * Constructs and returns a new instance of TimePickerDialog to show.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (mListener == null && getTargetFragment() instanceof TimePickerDialog.OnTimeSetListener) {
            mListener = (TimePickerDialog.OnTimeSetListener) getTargetFragment();
        } else if (mListener == null && getActivity() instanceof TimePickerDialog.OnTimeSetListener) {
            mListener = (TimePickerDialog.OnTimeSetListener) getActivity();
        }
        return new TimePickerDialog(getActivity(), mListener, args.getInt("hourOfDay"),
                args.getInt("minute"), args.getBoolean("is24HourView"));
    }
}
