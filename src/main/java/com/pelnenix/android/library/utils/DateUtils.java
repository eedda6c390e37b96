/*
 * Converts between "HH:mm" strings, Joda `LocalDate`/`DateTime` values and display strings. The
 * `DateTime` format overloads convert to `LocalDate` and call the `LocalDate` forms, so each
 * pattern is written once. The range formatters use `equalDates` and `equalMonths` to choose how
 * much of the start date to print. The time parsers gate on `isValidTime` and fall back to a
 * caller-given default. `toMonday` anchors dates to the start of their week. Text patterns (EEE,
 * MMM) follow Joda's default-locale behaviour.
 */
package com.pelnenix.android.library.utils;

import android.text.TextUtils;

import com.pelnenix.android.library.data.DateRange;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

public abstract class DateUtils {

    /**
     * Accepts only five-character strings that split on ':' into two parts, each of which
     * `Utils.parseInt` does not map to its -1 fallback. "09:30" passes and "9:30" fails on length.
     * There is no range check here; the parsers do that.
     */
    public static boolean isValidTime(String timeString) {
        boolean valid = true;
        if (TextUtils.isEmpty(timeString) || timeString.length() != 5) {
            valid = false;
        } else {
            String[] tokens = timeString.split(":");
            if (tokens.length != 2) {
                valid = false;
            } else if (Utils.parseInt(tokens[0], -1) == -1 || Utils.parseInt(tokens[1], -1) == -1) {
                valid = false;
            }
        }
        return valid;
    }

    public static int parseHours(String timeString) {
        return parseHours(timeString, 0);
    }

    /**
     * Rejects only hours above 24, so "24:00" yields 24 and "25:00" yields defaultValue. Invalid
     * strings also yield defaultValue.
     */
    public static int parseHours(String timeString, int defaultValue) {
        int hours = defaultValue;
        if (isValidTime(timeString)) {
            hours = Utils.parseInt(timeString.split(":")[0], defaultValue);
            if (hours > 24) {
                hours = defaultValue;
            }
        }
        return hours;
    }

    public static int parseMinutes(String timeString) {
        return parseMinutes(timeString, 0);
    }

    /**
     * Minutes of 60 or more are replaced by defaultValue, so "10:75" gives defaultValue rather
     * than rolling into the hour.
     */
    public static int parseMinutes(String timeString, int defaultValue) {
        int minutes = defaultValue;
        if (isValidTime(timeString)) {
            minutes = Utils.parseInt(timeString.split(":")[1], defaultValue);
            if (minutes >= 60) {
                minutes = defaultValue;
            }
        }
        return minutes;
    }

    public static String fullDate(LocalDate date) {
        return date.toString("EEEE, d MMM yyyy");
    }

    public static String longDate(LocalDate date) {
        return date.toString("EEE, d MMM yyyy");
    }

    public static String mediumDate(LocalDate date) {
        return date.toString("d MMM yyyy");
    }

    /**
     * Picks the shortest unambiguous form. On the same day, it prints one date. In the same month,
     * it prints the start day then the full end, e.g. "3 - 7 Mar" plus the end's year. In the same
     * year, it prints start day and month, then the full end. Otherwise it prints both in full.
     */
    public static String mediumDateRange(DateRange dateRange) {
        DateTime start = dateRange.getStart();
        DateTime end = dateRange.getEnd();
        return equalDates(start, end) ? mediumDate(start) : equalMonths(start, end) ?
                start.getDayOfMonth() + " - " + mediumDate(end)
                : start.getYear() == end.getYear() ? start.toString("d MMM") + " - "
                        + end.toString("d MMM yyyy") :
                        mediumDate(start) + " - " + mediumDate(end);
    }

    /**
     * Same branching as `mediumDateRange` with numeric fields: "dd - dd.MM.yyyy", then "dd.MM -
     * dd.MM.yyyy", then two full dates.
     */
    public static String shortDateRange(DateRange dateRange) {
        DateTime start = dateRange.getStart();
        DateTime end = dateRange.getEnd();
        return equalDates(start, end) ? shortDate(start)
                : equalMonths(start, end) ? start.toString("dd") + " - " + shortDate(end)
                : start.getYear() == end.getYear() ?
                start.toString("dd.MM") + " - " + end.toString("dd.MM.yyyy")
                : shortDate(start) + " - " + shortDate(end);
    }

    public static String shortDate(LocalDate date) {
        return date.toString("dd.MM.yyyy");
    }

    public static String longDate(DateTime date) {
        return DateUtils.longDate(date.toLocalDate());
    }

    public static String mediumDate(DateTime date) {
        return DateUtils.mediumDate(date.toLocalDate());
    }

    public static String shortDate(DateTime date) {
        return DateUtils.shortDate(date.toLocalDate());
    }

    public static String shortDateTime(DateTime date) {
        return date.toString("dd.MM.yyyy HH:mm");
    }

    public static String mediumDateTime(DateTime date) {
        return date.toString("d MMM yyyy HH:mm");
    }

    public static String longDateTime(DateTime date) {
        return date.toString("EEE, d MMM yyyy HH:mm");
    }

    public static String isoDate(LocalDate date) {
        return date.toString("yyyy-MM-dd");
    }

    public static String isoDate(DateTime date) {
        return date.toString("yyyy-MM-dd");
    }

    public static String toMondayString(DateTime dateTime) {
        return DateUtils.toMonday(dateTime).toString("yyyy-MM-dd", Locale.ENGLISH);
    }

    /**
     * Moves to the last millisecond of the same calendar day, keeping the zone, for use as an
     * inclusive range end.
     */
    public static DateTime toEndOfDay(DateTime dateTime) {
        return dateTime.withTime(23, 59, 59, 999);
    }

    /**
     * Joda's `withDayOfWeek` stays inside the Monday-based ISO week, so a Sunday moves back six
     * days rather than forward one. The time of day is kept.
     */
    public static DateTime toMonday(DateTime dateTime) {
        DateTime date = dateTime;
        if (dateTime.getDayOfWeek() != DateTimeConstants.MONDAY) {
            date = date.withDayOfWeek(DateTimeConstants.MONDAY);
        }
        return date;
    }

    public static LocalDate toMonday(LocalDate localDate) {
        LocalDate date = localDate;
        if (localDate.getDayOfWeek() != DateTimeConstants.MONDAY) {
            date = date.withDayOfWeek(DateTimeConstants.MONDAY);
        }
        return date;
    }

    /**
     * Days 11 to 13 always take "th". Otherwise the last digit decides, so 21 gives "st", 22 gives
     * "nd" and 12 gives "th".
     */
    public static String dayOfMonthSuffix(int n) {
        String suffix;
        if (n < 11 || n > 13) {
            switch (n % 10) {
                case 1:
                    suffix = "st";
                    break;
                case 2:
                    suffix = "nd";
                    break;
                case 3:
                    suffix = "rd";
                    break;
                default:
                    suffix = "th";
                    break;
            }
        } else {
            suffix = "th";
        }
        return suffix;
    }

    public static boolean equalDates(LocalDate date1, LocalDate date2) {
        return date1.getYear() == date2.getYear()
                && date1.getMonthOfYear() == date2.getMonthOfYear()
                && date1.getDayOfMonth() == date2.getDayOfMonth();
    }

    /**
     * Compares only the year, month and day fields in each value's own zone. Times of day are
     * ignored, and the two values are not converted to a common zone.
     */
    public static boolean equalDates(DateTime date1, DateTime date2) {
        return date1.getYear() == date2.getYear()
                && date1.getMonthOfYear() == date2.getMonthOfYear()
                && date1.getDayOfMonth() == date2.getDayOfMonth();
    }

    public static boolean equalMonths(LocalDate date1, LocalDate date2) {
        return date1.getYear() == date2.getYear()
                && date1.getMonthOfYear() == date2.getMonthOfYear();
    }

    public static boolean equalMonths(DateTime date1, DateTime date2) {
        return date1.getYear() == date2.getYear()
                && date1.getMonthOfYear() == date2.getMonthOfYear();
    }
}
