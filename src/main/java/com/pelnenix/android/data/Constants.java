/*
 * Holds only static values; being abstract, it cannot be instantiated directly.
 */
package com.pelnenix.android.data;

import com.pelnenix.android.R;

public abstract class Constants {

    public static final int HEART_RATE_MINIMUM = 20;
    public static final int HEART_RATE_MAXIMUM = 250;

    public static final double ZERO_SPEED = 0.224;

    /**
     * Parallel to INTENSITY_COLORS: both have 11 entries, index 0 is the header label and black,
     * and index n from 1 to 10 gives that level's label and color. The colors are resource ids, so
     * they must be resolved through Resources before drawing.
     */
    public static final String[] INTENSITY_VALUES = {"INTENSITY", "1 Very light", "2 Fairly light", "3 Moderate", "4 Somewhat hard", "5 Hard", "6 Hard", "7 Very hard", "8 Very-very hard", "9 Nearly maximal", "10 Maximal"};
    public static final int[] INTENSITY_COLORS = {R.color.black, R.color.intensity_holo_1, R.color.intensity_holo_2, R.color.intensity_holo_3, R.color.intensity_holo_4, R.color.intensity_holo_5, R.color.intensity_holo_6, R.color.intensity_holo_7, R.color.intensity_holo_8, R.color.intensity_holo_9, R.color.intensity_holo_10};
    /**
     * Six resource ids: index 0 is black and indexes 1 to 5 are the feeling levels.
     */
    public static final int[] FEELING_COLORS_HOLO = {R.color.black, R.color.feeling_holo_1, R.color.feeling_holo_2, R.color.feeling_holo_3, R.color.feeling_holo_4, R.color.feeling_holo_5};

    public static final CharSequence[] COMPETITION_PRIORITY = { "A", "B", "C", "D" };

    /**
     * Ascending thresholds, from 5 for excellent to 40 for poor.
     */
    public static final int ACCURACY_EXCELLENT = 5;
    public static final int ACCURACY_VERY_GOOD = 10;
    public static final int ACCURACY_GOOD = 15;
    public static final int ACCURACY_MEDIOCRE = 25;
    public static final int ACCURACY_POOR = 40;

    public static final int UPDATE_FORCE   = 0;
    public static final int UPDATE_IGNORE  = -1;
    public static final int UPDATE_SHORT   = 1;
    public static final int UPDATE_LONG    = 24;
    public static final int UPDATE_EXTRA_LONG = 336;
}
