/*
 * Static unit conversions for distance, speed, pace and weight, using the factors declared as
 * constants. The private constructor blocks instances. Pace helpers work in seconds per metre:
 * speed is inverted first, and the result is then scaled to seconds per kilometre or per mile.
 */
package com.pelnenix.android.library.utils;

/**
 * Provides unit conversion methods
 */
public class UnitConversions {

    /**
     * Approximate constant
     */
    public static final double SPEED_KM_PER_HOUR = 3.6;

    /**
     * Approximate constant
     */
    public static final double SPEED_MILE_PER_HOUR = 2.23694;

    public static final double YARDS_PER_METER = 0.9144;

    public static final double POUNDS_PER_KG = 2.20462;

    /**
     * Conversion factor from degrees to radians
     */
    public static final double DEG_TO_RAD = Math.PI / 180.0;

    public static final double KILOMETERS_PER_MILE = 1.60934;

    public static final double METERS_PER_MILE = 1609.34;

    /**
     * Conversion factor.
     */
    public static final double METERS_PER_KILOMETRE = 1000.0;

    /**
     * Conversion factor.
     */
    public static final double CM_PER_METRE = 100.0;

    /**
     * Method stub to prevent instantiation
     */
    private UnitConversions() {
    }

    public static double distanceMeterToMile(double meters) {
        return meters / METERS_PER_MILE;
    }

    public static double distanceMeterToKilometer(double meters) {
        return meters / METERS_PER_KILOMETRE;
    }

    public static double distanceMileToMeter(double miles) {
        return miles * METERS_PER_MILE;
    }

    public static double distanceYardToMeter(double yard) {
        // Multiplies yards by 0.9144, so 100 yards gives 91.44 metres.
        return yard * YARDS_PER_METER;
    }

    public static double distanceKilometerToMeter(double kilometers) {
        return kilometers * METERS_PER_KILOMETRE;
    }

    /**
     * Multiplies by 2.23694, so 10 m/s gives 22.3694 mph. The km/h version multiplies by 3.6,
     * giving 36.
     */
    public static double speedMeterPerSecondToMilePerHour(double meterPerSecond) {
        return meterPerSecond * SPEED_MILE_PER_HOUR;
    }

    public static double speedMeterPerSecondToKilometerPerHour(double meterPerSecond) {
        return meterPerSecond * SPEED_KM_PER_HOUR;
    }

    public static double speedMilePerHourToMeterPerSecond(double milePerHour) {
        return milePerHour / SPEED_MILE_PER_HOUR;
    }

    public static double speedKilometerPerHourToMeterPerSecond(double kilometerPerHour) {
        return kilometerPerHour / SPEED_KM_PER_HOUR;
    }

    /**
     * A speed of zero returns 0 instead of infinity, so callers cannot tell "stopped" from "no
     * pace". 4 m/s gives 0.25 s/m.
     */
    public static double speedMeterPerSecondtoPaceSecondPerMeter(double speed) {
        return speed != 0 ? 1 / speed : 0;
    }

    /**
     * Rounds to whole seconds, so 0.25 s/m gives 250 s/km.
     */
    public static int paceSecondPerMeterToSecondPerKilometer(double secondPerMeter) {
        return (int)Math.round(1000 * secondPerMeter);
    }

    /**
     * Uses 1609.34, the same value as METERS_PER_MILE. 0.25 s/m gives 402.335, which rounds to
     * 402.
     */
    public static int paceSecondPerMeterToSecondPerMile(double secondPerMeter) {
        return (int)Math.round(1609.34 * secondPerMeter);
    }

    public static double weightKilogramsToPounds(double weightInKg) {
        return POUNDS_PER_KG * weightInKg;
    }
}
