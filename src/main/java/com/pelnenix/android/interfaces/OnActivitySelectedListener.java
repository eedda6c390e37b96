package com.pelnenix.android.interfaces;

/**
 * Receives the activity (sport) name picked in ChooseActivityFragment.
 */
public interface OnActivitySelectedListener {

    void onActivitySelected(String activityName);
}
