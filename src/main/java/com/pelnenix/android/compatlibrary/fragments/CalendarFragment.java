/*
 * Shows a month calendar in a dialog and reports a picked day to a listener as year, 1-based month
 * and day. newInstance stores the day as UTC midnight in the arguments. onViewCreated reads it
 * back, and calendarToDate moves the view there and seeds the selection fields. On API 16 and
 * under a backported calendar view is wired up, above it the platform one, and each writes the
 * same three fields when the user taps a day. Today and Select send a date and dismiss; Cancel
 * only dismisses.
 */
package com.pelnenix.android.compatlibrary.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.compatlibrary.sportlyzercompatlibrary.R;
import com.pelnenix.android.library.utils.Utils;

import java.util.Calendar;

import net.simonvt.calendarview.CalendarView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@SuppressLint("NewApi")
public class CalendarFragment extends HoloDialogFragment implements View.OnClickListener {
    /**
     * Set through setOnDateSetListener and not kept in the arguments, so it is lost when the
     * system recreates the fragment.
     */
    private OnCalendarDateSetListener mListener;
    /**
     * Holds java.util.Calendar day constants, the form both calendar views take for their first
     * day of week.
     */
    private int mFirstDayOfWeek = Calendar.MONDAY;
    /**
     * The shown date (calendarToDate) and the date-change listeners write these. The month is
     * 0-based, as the view delivers it.
     */
    private int mSelectedDay, mSelectedMonth, mSelectedYear;

    public interface OnCalendarDateSetListener {
        void onCalendarDateSet(int year, int month, int day);
    }

    /**
     * Cuts the moment to the start of its day in the default zone, then keeps that wall-clock date
     * but relabels it UTC. Example: 01:30 local in a UTC+2 zone becomes 00:00 local, then 00:00
     * UTC on the same calendar day, which is 2 hours later in epoch millis.
     */
    public static CalendarFragment newInstance(long selectedDate) {
        DateTime date = new DateTime(selectedDate).withTimeAtStartOfDay();
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putLong("millis", date.withZoneRetainFields(DateTimeZone.UTC).getMillis());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        View calendar;
        // Both branches look up the same id but cast it to different classes, so the view under
        // that id must be the backported class on API 16 and under and the platform class above,
        // or the cast throws ClassCastException.
        if (isBackportRequired()) {
            calendar = view.findViewById(R.id.calendarView);
            ((TextView) calendar.findViewById(R.id.cv_month_name)).setTextColor(Color.BLACK);
            ((CalendarView) calendar).setFirstDayOfWeek(mFirstDayOfWeek);
            ((CalendarView) calendar).setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                    // The month arrives 0-based; handleSelectClick adds 1 before it reaches the
                    // listener.
                    mSelectedYear = year;
                    mSelectedMonth = month;
                    mSelectedDay = dayOfMonth;
                }
            });
        } else {
            calendar = view.findViewById(R.id.calendarView);
            ((android.widget.CalendarView) calendar).setFirstDayOfWeek(mFirstDayOfWeek);
            ((android.widget.CalendarView) calendar).setOnDateChangeListener(new android.widget.CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(android.widget.CalendarView view, int year, int month, int dayOfMonth) {
                    mSelectedYear = year;
                    mSelectedMonth = month;
                    mSelectedDay = dayOfMonth;
                }
            });
        }

        // These are LinearLayout parameters with weight 1, so they apply only while the calendar's
        // parent is a LinearLayout.
        calendar.setLayoutParams(new LinearLayout.LayoutParams(
                Utils.getDisplayWidthInPixels(getActivity(), 24), Utils.getDisplayHeightInPixels(getActivity(), 0), 1));
        // A window feature must be requested before the dialog's content is set, which
        // DialogFragment does only after onCreateView returns.
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        view.findViewById(R.id.calendarFragmentCancelButton).setOnClickListener(this);
        view.findViewById(R.id.calendarFragmentTodayButton).setOnClickListener(this);
        view.findViewById(R.id.calendarFragmentSelectButton).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call sets isAlive. The date is applied here, not in onCreateView, because
        // calendarToDate finds the calendar through getView(), which is set only after
        // onCreateView has returned.
        super.onViewCreated(view, savedInstanceState);
        long millis = getArguments().getLong("millis", 0);
        // 0 counts as no stored date: the view keeps its own default and the selection fields stay
        // 0 until the user taps a day.
        if (millis != 0) {
            calendarToDate(millis);
        }
    }

    public void setOnDateSetListener(OnCalendarDateSetListener listener) {
        mListener = listener;
    }

    /**
     * Takes effect only when called before onCreateView, the one place mFirstDayOfWeek is read.
     */
    public void setFirstDayOfWeek(boolean sunday) {
        mFirstDayOfWeek = sunday ? Calendar.SUNDAY : Calendar.MONDAY;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id; a click from any other view does nothing.
        if (v.getId() == R.id.calendarFragmentTodayButton) {
            handleTodayClick();
        } else if (v.getId() == R.id.calendarFragmentCancelButton) {
            getDialog().dismiss();
        } else if (v.getId() == R.id.calendarFragmentSelectButton) {
            handleSelectClick();
        }
    }

    private void handleTodayClick() {
        // Sends the current day in the default zone, ignoring whatever day is selected.
        DateTime now = DateTime.now();
        // A dialog recreated by the system has no listener, and the day is then dropped. Joda
        // months are already 1-based.
        if (mListener != null)
            mListener.onCalendarDateSet(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth());
        getDialog().dismiss();
    }

    private void handleSelectClick() {
        // Adds 1 because the selection fields hold the view's 0-based month, so Today and Select
        // both give the listener a 1-based month.
        if (mListener != null)
            mListener.onCalendarDateSet(mSelectedYear, mSelectedMonth + 1, mSelectedDay);
        getDialog().dismiss();
    }

    /**
     * Moves the calendar to the given date. The date is set twice: first to the day before,
     * then to the given day.
     */
    private void calendarToDate(long millis) {
        // The views read the date in the local zone, so move the UTC midnight to local midnight.
        long localMillis = new DateTime(millis, DateTimeZone.UTC).withZoneRetainFields(DateTimeZone.getDefault()).getMillis();
        // The backported calendar view is used on 4.1 and under
        if (isBackportRequired()) {
            // Example of the conversion above: in a UTC-5 zone, 00:00 UTC keeps its fields as
            // 00:00 local, 5 hours later in epoch millis. Each setDate call passes animate false
            // and center true.
            View calendar = getView().findViewById(R.id.calendarView);
            ((TextView) calendar.findViewById(R.id.cv_month_name)).setTextColor(Color.BLACK);
            ((CalendarView) calendar).setDate(localMillis - 24 * 60 * 60 * 1000, false, true);
            ((CalendarView) calendar).setDate(localMillis, false, true);
        } else {
            // Same two steps as the backport branch; 24 * 60 * 60 * 1000 is 86,400,000 ms, one
            // day, and fits in int arithmetic.
            View calendar = getView().findViewById(R.id.calendarView);
            ((android.widget.CalendarView) calendar).setDate(localMillis - 24 * 60 * 60 * 1000, false, true);
            ((android.widget.CalendarView) calendar).setDate(localMillis, false, true);
        }
        // The view reports only days the user taps, so Select without a tap gives the shown date.
        DateTime shown = new DateTime(millis, DateTimeZone.UTC);
        mSelectedYear = shown.getYear();
        // Joda months run 1 to 12, so 1 is subtracted to match the 0-based month the date-change
        // listeners store. Reading the UTC value yields the same calendar day the view now shows.
        mSelectedMonth = shown.getMonthOfYear() - 1;
        mSelectedDay = shown.getDayOfMonth();
    }

    private boolean isBackportRequired() {
        // JELLY_BEAN is API 16, so the backported view is used on API 16 and under.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }
}
