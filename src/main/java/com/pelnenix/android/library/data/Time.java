package com.pelnenix.android.library.data;

import com.pelnenix.android.library.utils.Utils;

import org.joda.time.LocalTime;
import org.joda.time.Minutes;

/**
 * The fields are public and the with* methods change this instance, so every holder of a shared
 * Time sees the change.
 */
public class Time {
    public int hours;
    public int minutes;

    public Time(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    /**
     * @param input                 time string from 00:00 to 24:59
     * @param defaultHoursOnError   default value for hours in case of failed parsing
     * @param defaultMinutesOnError default value for minutes in case of failed parsing
     */
    public static Time parse(String input, int defaultHoursOnError, int defaultMinutesOnError) {
        int hours = defaultHoursOnError;
        int minutes = defaultMinutesOnError;

        // Only the exact form "HH:MM" is parsed, so "9:30" keeps both defaults. Hours 0 to 24 and
        // minutes 0 to 59 are accepted. Each part falls back to its own default, so "25:30" with
        // defaults 0, 0 gives 00:30.
        if (input != null && input.length() == 5 && input.charAt(2) == ':') {
            String[] timeSplit = input.split(":");
            if (timeSplit.length == 2) {
                hours = Utils.parseInt(timeSplit[0], defaultHoursOnError);
                minutes = Utils.parseInt(timeSplit[1], defaultMinutesOnError);

                hours = (hours < 0 || hours > 24) ? defaultHoursOnError : hours;
                minutes = (minutes < 0 || minutes > 59) ? defaultMinutesOnError : minutes;
            }
        }
        return new Time(hours, minutes);
    }

    /**
     * Returns null when the input does not fully parse. -1 is outside both accepted ranges, so it
     * can only come from the fallback.
     */
    public static Time parse(String input) {
        Time parsed = parse(input, -1, -1);
        if (parsed.hours == -1 || parsed.minutes == -1) {
            return null;
        }
        return parsed;
    }

    @Override
    public String toString() {
        return Utils.format("%02d:%02d", hours, minutes);
    }

    public Time withHours(int hours) {
        this.hours = hours;
        return this;
    }

    public Time withMinutes(int minutes) {
        this.minutes = minutes;
        return this;
    }

    /**
     * LocalTime takes hours 0 to 23 only, so a Time parsed from "24:MM" throws here.
     */
    public LocalTime toLocalTime() {
        return new LocalTime(hours, minutes);
    }

    /**
     * Time b is from time a. If, for instance b is '18:00' and a is '10:00' the result will be 480.
     * Order matters, so if a is '18:00' and b is '10:00', then result will be -480.
     *
     * @param a first time
     * @param b second time
     * @return time that b is from a in minutes
     */
    public static int minutesBetween(Time a, Time b) {
        return Minutes.minutesBetween(a.toLocalTime(), b.toLocalTime()).getMinutes();
    }

    public int minutesBetween(Time to) {
        return minutesBetween(this, to);
    }

    /**
     * Compares hours first, then minutes. Equal times give false.
     */
    public boolean isBefore(Time nextTime) {
        if (this.hours < nextTime.hours) return true;
        if (this.hours > nextTime.hours) return false;
        // same hour, check minutes
        return this.minutes < nextTime.minutes;
    }

    /**
     * Equal times give true, because this is the negation of isBefore.
     */
    public boolean isAfter(Time prevTime) {
        return !isBefore(prevTime);
    }

    public boolean isEqual(Time compareTime) {
        return equals(compareTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Time)) return false;
        Time time = (Time) o;
        if (hours != time.hours) return false;
        return minutes == time.minutes;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so the two stay consistent.
        int result = hours;
        result = 31 * result + minutes;
        return result;
    }
}
