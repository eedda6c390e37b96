package com.pelnenix.android.library.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Groups of activity (sport) names offered by the activity chooser. A workout stores the name
 * as shown here in its activity_name; the activities of a group with distance record a route
 * (GPS tracking, distance field). ALL holds no names of its own and stands for every group.
 */
public enum Discipline {
    ENDURANCE("Endurance", true, "Running", "Walking", "Nordic walking", "Hiking", "Cycling",
            "Mountain biking", "Cross-country skiing", "Roller skiing", "Inline skating",
            "Orienteering", "Rowing", "Swimming"),
    FITNESS("Fitness", false, "Aerobics", "Strength training", "Circuit training", "Stretching",
            "Yoga", "Pilates"),
    BALL_GAMES("Ball games", false, "Football", "Basketball", "Volleyball", "Tennis", "Badminton",
            "Floorball", "Ice hockey"),
    OTHER("Other", false, "Dancing", "Martial arts", "Other"),
    ALL("All", false);

    private final String mLabel;
    private final boolean mHasDistance;
    private final List<String> mActivities;

    Discipline(String label, boolean hasDistance, String... activities) {
        mLabel = label;
        mHasDistance = hasDistance;
        mActivities = Arrays.asList(activities);
    }

    public String getLabel() {
        return mLabel;
    }

    public boolean hasDistance() {
        return mHasDistance;
    }

    /**
     * The names of this group in display order; for ALL, every group's names one group after
     * the other.
     */
    public List<String> getActivities() {
        if (this != ALL) {
            return mActivities;
        }
        List<String> all = new ArrayList<>();
        for (Discipline discipline : values()) {
            all.addAll(discipline.mActivities);
        }
        return all;
    }

    /**
     * The group holding the activity name (case ignored), or null for an unknown name.
     */
    public static Discipline of(String activity) {
        for (Discipline discipline : values()) {
            for (String name : discipline.mActivities) {
                if (name.equalsIgnoreCase(activity)) {
                    return discipline;
                }
            }
        }
        return null;
    }
}
