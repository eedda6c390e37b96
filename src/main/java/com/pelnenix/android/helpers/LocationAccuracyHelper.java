/*
 * Turns a location accuracy value into a strength from 0 to 5 and a display label. A smaller
 * accuracy value gives a higher strength, tested against the Constants thresholds with a strict
 * less-than.
 */
package com.pelnenix.android.helpers;

import com.pelnenix.android.data.Constants;

public final class LocationAccuracyHelper {

    public static int getStrength(float accuracy) {
        int signalStrength = 0;

        // The first threshold the value is below wins, so the thresholds must rise from
        // ACCURACY_EXCELLENT to ACCURACY_POOR; a value at or above ACCURACY_POOR, or NaN, keeps 0.
        if (accuracy < Constants.ACCURACY_EXCELLENT) {
            signalStrength = 5;
        } else if (accuracy < Constants.ACCURACY_VERY_GOOD) {
            signalStrength = 4;
        } else if (accuracy < Constants.ACCURACY_GOOD) {
            signalStrength = 3;
        } else if (accuracy < Constants.ACCURACY_MEDIOCRE) {
            signalStrength = 2;
        } else if (accuracy < Constants.ACCURACY_POOR) {
            signalStrength = 1;
        }

        return signalStrength;
    }

    public static String getLabel(float accuracy) {
        int signalStrength = getStrength(accuracy);
        return getLabel(signalStrength);
    }

    /**
     * Any value outside 1 to 5, including the 0 from getStrength, falls through to the very bad
     * label.
     */
    public static String getLabel(int signalStrength) {
        String output = "";

        switch (signalStrength) {
            case 1:
                output = "GPS signal poor";
                break;
            case 2:
                output = "GPS signal mediocre";
                break;
            case 3:
                output = "GPS signal good";
                break;
            case 4:
                output = "GPS signal very good";
                break;
            case 5:
                output = "GPS signal excellent";
                break;
            default:
                output = "GPS signal very bad";
        }
        return output;
    }
}
