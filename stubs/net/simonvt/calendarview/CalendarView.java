// Stand-in for the simonvt CalendarView backport (not served): a month of day cells under a month header with previous/next arrows; a tapped or set date is reported to the OnDateChangeListener.
package net.simonvt.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.android.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * This stub pages month by month, with arrow cells and a fixed grid of six weeks. The library
 * scrolls a continuous list of weeks instead, and that list does not exist here.
 */
public class CalendarView extends LinearLayout {
    private static final int WEEKS = 6;

    private final TextView mMonthName;
    private final TextView[] mWeekDays = new TextView[7];
    private final TextView[] mDays = new TextView[WEEKS * 7];
    /** First day of the month on screen. */
    private final Calendar mShown = Calendar.getInstance();
    private final Calendar mSelected = Calendar.getInstance();
    private int mFirstDayOfWeek = mShown.getFirstDayOfWeek();
    private OnDateChangeListener mListener;

    public interface OnDateChangeListener {
        /** The month is 0-based, as in Calendar. */
        void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth);
    }

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        // The attribute set reaches only LinearLayout. Calendar attributes that the library reads
        // from XML, such as the first day of the week or the minimum and maximum date, have no
        // effect here.
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.addView(cell(context, "<", new OnClickListener() {
            @Override
            public void onClick(View v) {
                mShown.add(Calendar.MONTH, -1);
                show();
            }
        }));
        mMonthName = cell(context, null, null);
        mMonthName.setId(R.id.cv_month_name);
        header.addView(mMonthName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(cell(context, ">", new OnClickListener() {
            @Override
            public void onClick(View v) {
                mShown.add(Calendar.MONTH, 1);
                show();
            }
        }));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekDays = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            mWeekDays[i] = cell(context, null, null);
            weekDays.addView(mWeekDays[i]);
        }
        addView(weekDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        OnClickListener dayClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis((Long) v.getTag());
                select(day);
            }
        };
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < 7; i++) {
                mDays[week * 7 + i] = cell(context, null, dayClick);
                row.addView(mDays[week * 7 + i]);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }

        mShown.set(Calendar.DAY_OF_MONTH, 1);
        show();
    }

    /** Calendar.SUNDAY, Calendar.MONDAY, ...: the weekday of the first column. */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        mFirstDayOfWeek = firstDayOfWeek;
        show();
    }

    /** Selects the day of the given time and shows its month; animate and center change nothing here. */
    public void setDate(long date, boolean animate, boolean center) {
        // No minimum or maximum date is kept, so every date is accepted. The library throws
        // IllegalArgumentException for a date outside its min–max range.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(date);
        select(day);
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        mListener = listener;
    }

    private void select(Calendar day) {
        boolean changed = day.get(Calendar.YEAR) != mSelected.get(Calendar.YEAR)
                || day.get(Calendar.DAY_OF_YEAR) != mSelected.get(Calendar.DAY_OF_YEAR);
        mSelected.setTimeInMillis(day.getTimeInMillis());
        mShown.setTimeInMillis(day.getTimeInMillis());
        mShown.set(Calendar.DAY_OF_MONTH, 1);
        show();
        if (changed && mListener != null) {
            mListener.onSelectedDayChange(this, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }
    }

    private void show() {
        mMonthName.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mShown.getTime()));
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            mWeekDays[i].setText(names[(mFirstDayOfWeek - 1 + i) % 7 + 1]);
        }
        Calendar day = (Calendar) mShown.clone();
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + 7) % 7));
        for (TextView cell : mDays) {
            boolean inMonth = day.get(Calendar.MONTH) == mShown.get(Calendar.MONTH);
            boolean selected = day.get(Calendar.YEAR) == mSelected.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == mSelected.get(Calendar.DAY_OF_YEAR);
            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            cell.setTextColor(inMonth ? Color.BLACK : Color.GRAY);
            cell.setBackgroundColor(selected ? Color.LTGRAY : Color.TRANSPARENT);
            cell.setTag(day.getTimeInMillis());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static TextView cell(Context context, String text, OnClickListener listener) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(8, 8, 8, 8);
        cell.setText(text);
        if (listener != null) {
            cell.setOnClickListener(listener);
        }
        cell.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return cell;
    }
}
