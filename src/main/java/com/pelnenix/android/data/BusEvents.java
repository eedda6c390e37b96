/*
 * Small message classes, each with public mutable fields that its constructors fill, so a receiver
 * tells messages apart by class and reads the fields directly. Any field a constructor does not
 * set keeps its Java default: 0, false or null.
 */
package com.pelnenix.android.data;

import android.location.Location;
import android.os.Bundle;

import com.pelnenix.android.helpers.TrackingDataProvider;

import org.joda.time.DateTime;

public class BusEvents {

    public static class TimeEvent {
        public int seconds;

        public TimeEvent(int seconds) {
            this.seconds = seconds;
        }
    }

    /**
     * The constructors are exclusive: the seconds one leaves finished false, and the finished one
     * leaves seconds 0, so read finished before trusting seconds.
     */
    public static class CountDownEvent {
        public int seconds;
        public boolean finished;

        public CountDownEvent(int seconds) {
            this.seconds = seconds;
        }

        public CountDownEvent(boolean finished) {
            this.finished = finished;
        }
    }

    public static class DateEvent {
        public DateTime date;

        public DateEvent(DateTime date) {
            this.date = date;
        }
    }

    /**
     * Each constructor sets a different subset: time is 0 and data null unless passed, and only
     * the TrackingData constructor sets trackingData, leaving msg and time at 0.
     */
    public static class TrackingEvent {
        public int msg;
        public long time;
        public Bundle data;
        public TrackingDataProvider.TrackingData trackingData;

        public TrackingEvent(int msg) {
            this.msg = msg;
        }

        public TrackingEvent(int msg, long time) {
            this.msg = msg;
            this.time = time;
        }

        public TrackingEvent(int msg, long time, Bundle data) {
            this.msg = msg;
            this.time = time;
            this.data = data;
        }

        public TrackingEvent(TrackingDataProvider.TrackingData trackingData) {
            this.trackingData = trackingData;
        }
    }

    /**
     * Keeps a reference to the passed Location, so later changes to that object show through in
     * the event.
     */
    public static class LocationEvent {
        public Location location;
        public int signalStrength;

        public LocationEvent(Location location, int signalStrength) {
            this.location = location;
            this.signalStrength = signalStrength;
        }
    }

    public static class HeartRateEvent {
        public int heartRate;

        public HeartRateEvent(int heartRate) {
            this.heartRate = heartRate;
        }
    }

    /**
     * IntEvent, LongEvent, DoubleEvent and StringEvent each carry one bare value, so its meaning
     * comes only from the code that creates and reads them.
     */
    public static class IntEvent {
        public int value;

        public IntEvent(int value) {
            this.value = value;
        }
    }

    public static class LongEvent {
        public long value;

        public LongEvent(long value) {
            this.value = value;
        }
    }

    public static class DoubleEvent {
        public double value;

        public DoubleEvent(double value) {
            this.value = value;
        }
    }

    public static class StringEvent {
        public String string;

        public StringEvent(String string) {
            this.string = string;
        }
    }

    public static class GoogleServicesResolvedEvent {
        public boolean resolved;

        public GoogleServicesResolvedEvent(boolean resolved) {
            this.resolved = resolved;
        }
    }
}
