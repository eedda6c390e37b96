/*
 * Checks the string helpers in Utils, and the pace helpers of UnitConversions, against fixed
 * expected text. The checks cover duration formats, pace per kilometre and mile, English dates
 * with a day suffix, parsing with fallbacks, and which sports have a distance. Each test calls the
 * helpers directly and shares no state. The one exception is the JVM default locale, which the
 * date test changes and then restores.
 */
package com.pelnenix.android.utils;

import android.app.Application;

import com.pelnenix.android.library.utils.UnitConversions;

import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void durationsReadAsScreensShowThem() {
        // Workout screen, summaries, test attempts: always h:mm:ss.
        assertEquals("0:01:23", Utils.getHMMSS(83));
        // Graph axis labels leave out zero hours.
        assertEquals("1:23", Utils.getHMMSS(83, false));
        // 3600 s with the false flag still shows "1:00:00", so the flag only drops the hour when
        // it is zero.
        assertEquals("1:00:00", Utils.getHMMSS(3600, false));
        // Diary and weekly totals: h:mm, leftover seconds dropped.
        assertEquals("0:59", Utils.getHMM(3599));
        // 90000 s is 25 hours, and the hours are not wrapped into days.
        assertEquals("25:00", Utils.getHMM(90000));
        // Split times: minutes are not carried into hours.
        assertEquals("62:05", Utils.getMSS(3725));
    }

    @Test
    public void paceInMetricAndImperial() {
        // 4 m/s: 250 s per km, 402 s per mile.
        double secondPerMeter = UnitConversions.speedMeterPerSecondtoPaceSecondPerMeter(4);
        // 4 m/s is 0.25 s per metre, which gives 250 s per km and so "4:10".
        assertEquals("4:10", Utils.getMSS(UnitConversions.paceSecondPerMeterToSecondPerKilometer(secondPerMeter)));
        // 0.25 s/m times 1609.344 m per mile is about 402 s, and so "6:42".
        assertEquals("6:42", Utils.getMSS(UnitConversions.paceSecondPerMeterToSecondPerMile(secondPerMeter)));
    }

    @Test
    public void englishDatesWithDaySuffix() {
        Locale saved = Locale.getDefault();
        // A German default makes the check prove that month and day names still come out in
        // English.
        Locale.setDefault(Locale.GERMAN);
        try {
            DateTime day = new DateTime(2015, 3, 3, 10, 0);
            assertEquals("3rd of March", Utils.getEngDateString("dX 'of' MMMM", day, true));
            // The extra true argument gives an upper-case result, as "MARCH" shows. The day 22
            // takes the "nd" suffix.
            assertEquals("22nd MARCH 2015", Utils.getEngDateString("dX MMMM yyyy", day.withDayOfMonth(22), true, true));
            assertEquals("11th - ", Utils.getEngDateString("dX '-' ", day.withDayOfMonth(11), true));
            assertEquals("TUE", Utils.getEngDateString("EEE", day, false, true));
            assertEquals("Mar", Utils.getEngDateString("MMM", day));
            // Numbers keep a '.' whatever the device language.
            assertEquals(" | 5.250 km", Utils.format(" | %.3f %s", 5.25, "km"));
        } finally {
            // Restoring the locale keeps the German default from leaking into later tests on the
            // same JVM.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void parsingFallsBackToTheDefault() {
        assertEquals(12, Utils.parseInt("12", 0));
        assertEquals(-1, Utils.parseInt("1a", -1));
        assertEquals(1, Utils.parseInt(null, 1));
        assertEquals(0.0, Utils.parseDouble(null, 0.0), 0);
        // An empty string falls back to the caller's default, here null, and not to zero.
        assertNull(Utils.parseDouble("", null));
        assertEquals(Double.valueOf(3), Utils.parseDouble("3", null));
    }

    @Test
    public void distanceSportsAndEmails() {
        assertTrue(Utils.workoutHasDistance("Running"));
        assertTrue(Utils.workoutHasDistance("running"));
        assertFalse(Utils.workoutHasDistance("Aerobics"));
        assertFalse(Utils.workoutHasDistance("Activity"));
        assertFalse(Utils.workoutHasDistance(null));
        assertTrue(Utils.isEmailValid("ann@example.com"));
        assertFalse(Utils.isEmailValid("ann@"));
    }
}
