/*
 * Holds a start and an end DateTime, built either from DateTimes or from LocalDates taken at the
 * start of the day, and formats either end as a date or a date-time string. currentWeek builds a
 * range from the Monday that DateUtils.toMonday gives for the current time. getMonths lists
 * first-of-month values covering the range whichever end comes first, and getDays counts whole
 * days between the ends. The setters change the ends in place, so every derived value uses the
 * latest ends.
 */
package com.pelnenix.android.library.data;

import com.pelnenix.android.library.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class DateRange {

    private DateTime start;
    private DateTime end;

    public DateRange(DateTime start, DateTime end) {
        this.start = start;
        this.end = end;
    }

    public DateRange(LocalDate start, LocalDate end) {
        // Each LocalDate is turned into midnight in the default time zone, so getDays counts
        // calendar days between the two dates.
        this.start = start.toDateTimeAtStartOfDay();
        this.end = end.toDateTimeAtStartOfDay();
    }

    public DateTime getStart() {
        return this.start;
    }

    public DateTime getEnd() {
        return this.end;
    }

    public String getStartDate() {
        return this.start.toString("yyyy-MM-dd");
    }

    public String getStartDateTime() {
        return this.start.toString("yyyy-MM-dd'T'HH:mm:ss");
    }

    public String getEndDate() {
        return this.end.toString("yyyy-MM-dd");
    }

    public String getEndDateTime() {
        return this.end.toString("yyyy-MM-dd'T'HH:mm:ss");
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }

    public static DateRange currentWeek() {
        DateTime monday = DateUtils.toMonday(new DateTime());
        // withDayOfWeek(7) moves to the Sunday of the same ISO week, keeping monday's time of day.
        return new DateRange(monday, monday.withDayOfWeek(7));
    }

    public List<DateTime> getMonths() {
        List<DateTime> months = new ArrayList<>();
        // When both ends fall in one month, the single entry is start moved to day 1 with its time
        // of day kept. The other branch also resets the time to midnight.
        if (DateUtils.equalMonths(start, end)) {
            months.add(start.withDayOfMonth(1));
        } else {
            DateTime s, e;
            // The ends may come in either order. Both are moved to midnight on the 1st, so the
            // loop steps whole months from the earlier one. For example, the 15th of one month to
            // the 2nd of the month two later gives three entries, each on day 1.
            if (start.isBefore(end)) {
                s = new DateTime(start).withDayOfMonth(1).withTimeAtStartOfDay();
                e = new DateTime(end).withDayOfMonth(1).withTimeAtStartOfDay();
            } else {
                s = new DateTime(end).withDayOfMonth(1).withTimeAtStartOfDay();
                e = new DateTime(start).withDayOfMonth(1).withTimeAtStartOfDay();
            }
            while (e.isAfter(s)) {
                months.add(s);
                s = s.plusMonths(1);
            }
            // The loop stops once s reaches e, so the last month is added here.
            months.add(s);
        }
        return months;
    }

    @Override
    public String toString() {
        return "DateRange{" +
               "start=" + start +
               ", end=" + end +
               '}';
    }

    public int getDays() {
        // Only whole days count, and a partial day is dropped. The result is negative when end
        // comes before start.
        return Days.daysBetween(start, end).getDays();
    }
}
