package com.pelnenix.android.interfaces;

import android.os.Bundle;

/**
 * Steps of a tracked workout, shared by the tracking service, the workout screen and its
 * fragments. The long arguments are timestamps in milliseconds.
 */
public interface ITrackingState {

    void onCreateWorkout(Bundle data);

    void onStartCountDown();

    void onStartWorkout(long millis);

    void onStopWorkout(long millis, Bundle activityData);

    void onPauseWorkout(long millis);

    void onResumeWorkout(long millis);

    void onEndWorkout();

    void onDestroyWorkout();

    void onUpdateRequest();
}
