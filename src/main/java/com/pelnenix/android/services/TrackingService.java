/*
 * Runs a workout session as a foreground service driven by BusEvents.TrackingEvent messages, which
 * move it through count-down, start, pause/resume, stop, end and destroy. The workout state is
 * persisted in preferences and the active Workout is stored through the app's data controller, so
 * a recreated service can pick up where it left off. While running, a runnable on a background
 * HandlerThread posts elapsed time every 100 ms to the bus and to the TrackingDataProvider. Fused
 * location fixes and heart-rate readings also flow into that provider, which calls back with
 * aggregated data that is copied into the Workout and reposted, plus split bundles that become
 * spoken feedback. A partial wake lock is held from onCreate until onDestroy.
 */
package com.pelnenix.android.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.activities.WorkoutActivity;
import com.pelnenix.android.data.BusEvents;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.helpers.BluetoothConnection;
import com.pelnenix.android.helpers.HeartRateProvider;
import com.pelnenix.android.helpers.LocationAccuracyHelper;
import com.pelnenix.android.helpers.StopWatch;
import com.pelnenix.android.helpers.TextToSpeechProvider;
import com.pelnenix.android.helpers.TrackingDataProvider;
import com.pelnenix.android.interfaces.ITrackingState;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Handles workout tracking in the background.
 */
public class TrackingService extends PelnenixEventBusService implements ITrackingState,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, HeartRateProvider.HeartRateListener,
        BluetoothConnection.OnConnectionLostListener, TrackingDataProvider.TrackingDataListener {


    /**
     * Used both as the log tag and as the wake-lock tag.
     */
    private static final String TAG = TrackingService.class.getSimpleName();

    // Stuff required for foreground service:
    private static final int NOTIFICATION_ID = 999;
    /**
     * Built once by getNotification and reused for every startForeground call.
     */
    private Notification mNotification; // Notification displayed for as long as service is running.
    /**
     * Optional key in the stop bundle; when present its string becomes the workout comment.
     */
    public static final String ARG_COMMENT = "comment";

    /**
     * Keys of the split bundles read by handleSplitUpdate: durations and heart rates are ints, and
     * distances are doubles in meters that are converted before being spoken.
     */
    public static final String ARG_DURATION = "duration";
    public static final String ARG_DISTANCE = "distance";
    public static final String ARG_HEART_RATE = "hr";
    public static final String ARG_AVG_HEART_RATE = "avg_hr";
    public static final String ARG_SPLIT_DURATION = "split_time";
    public static final String ARG_SPLIT_DISTANCE = "split_distance";
    public static final String ARG_SPLIT_AVG_HEART_RATE = "split_avg_hr";

    /**
     * Codes carried in BusEvents.TrackingEvent.msg and dispatched by handleEvent on the background
     * thread. MSG_START_COUNT_DOWN is instead handled by the main-thread subscriber, so the
     * CountDownTimer is created and ticks there.
     */
    public static final int MSG_CREATE_WORKOUT     = 2;
    public static final int MSG_START_WORKOUT      = 3;
    public static final int MSG_STOP_WORKOUT       = 4;
    public static final int MSG_PAUSE_WORKOUT      = 5;
    public static final int MSG_RESUME_WORKOUT     = 6;
    public static final int MSG_END_WORKOUT        = 7;
    public static final int MSG_DESTROY_WORKOUT    = 8;
    public static final int MSG_START_COUNT_DOWN   = 9;
    public static final int MSG_REQUEST_UPDATE    = 11;

    /**
     * Posted back on the bus after a stopped workout has been saved.
     */
    public static final int MSG_STOP_DIALOG = 101;
    public static final int MSG_HEART_RATE_UPDATE = 102;

    // Location and time update intervals in milliseconds
    private static final int UPDATE_INTERVAL = 100;
    /**
     * Both intervals shape the location request; UPDATE_INTERVAL also sets the period of
     * mTimeRunnable.
     */
    private static final int FASTEST_INTERVAL = 16;

    /**
     * Current workout record; null until it is created at count-down or start, or loaded from the
     * data controller.
     */
    private Workout mWorkout;
    /**
     * Decides whether init connects to location services and whether a GoogleServicesResolvedEvent
     * triggers a new connection.
     */
    private boolean mWorkoutHasDistance;

    // Member vars:
    private App spl;

    /**
     * Restored as running when prefs say the workout is running, so elapsed time survives a
     * service restart.
     */
    private StopWatch mStopWatch;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;   // Request for FusedLocationProviderApi
    /**
     * Created once in requestTrackingDataUpdates. onStartWorkout, onStopWorkout, onPauseWorkout,
     * onResumeWorkout, onLocationChanged and onHeartRateUpdate dereference it without a null
     * check, so init must have run first.
     */
    private TrackingDataProvider mTrackingDataProvider;
    private HeartRateProvider mHeartRateProvider;
    private String mActivityName;
    /**
     * The service thread's looper runs mTimeRunnable; the location thread's looper receives fused
     * location callbacks. Both are quit in onDestroy.
     */
    private HandlerThread mServiceThread;
    private HandlerThread mLocationUpdateThread;
    private Handler mTimeHandler;
    private CountDownTimer mCountDownTimer;
    private TextToSpeechProvider mTextToSpeechProvider;
    /**
     * Id of a stored workout used as a template by createWorkout; 0 means no template and a blank
     * workout is created.
     */
    private long mPlanId;

    // The media player for playing sound
    private MediaPlayer mMediaPlayer;

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, keeping the CPU running
     * during tracking with the screen off.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onCreate() {
        super.onCreate();

        // The application object gives access to the data controller used for all workout
        // persistence.
        spl = ((App) getApplicationContext());

        // Create background thread for sending messages
        mServiceThread = new HandlerThread("ServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called below, otherwise there is no
        // looper to hand to the Handler.
        mServiceThread.start();
        // STATE_RUNNING means tracking is running. It is passed in so that a service recreated
        // mid-workout restores the stopwatch as running.
        mStopWatch = new StopWatch(this, PrefUtils.loadWorkoutState(this) == Workout.STATE_RUNNING);
        mTimeHandler = new Handler(mServiceThread.getLooper());

        acquireWakeLock();
    }

    /**
     * Reposts itself every UPDATE_INTERVAL ms, so one post keeps it ticking about ten times per
     * second until removeCallbacks is called in pause, stop or init. Each tick sends the elapsed
     * time to the UI bus and to the data provider.
     */
    private final Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            sendTimeUpdate();
            sendTimeUpdateToProvider();
            mTimeHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    /**
     * Tracking messages are received here.
     */
    public void onEventBackgroundThread(BusEvents.TrackingEvent event) {
        // Runs on an event-bus background thread, so database writes and provider calls stay off
        // the main thread.
        handleEvent(event);
    }

    public void onEventBackgroundThread(BusEvents.GoogleServicesResolvedEvent event) {
        // Location services may only become usable after the UI resolves a Google services
        // problem, so the connection is retried here for distance workouts only.
        if (event.resolved && mWorkoutHasDistance) {
            // After google services are resolved we should start receiving location updates.
            requestLocationUpdates();
        }
    }

    /**
     * The count-down is started from the main thread.
     */
    public void onEventMainThread(BusEvents.TrackingEvent event) {
        if (event.msg == MSG_START_COUNT_DOWN) {
            onStartCountDown();
        }
    }

    /**
     * Handling events in background thread
     */
    private void handleEvent(BusEvents.TrackingEvent event) {
        // Codes without a case, including MSG_START_COUNT_DOWN, are ignored here.
        switch (event.msg) {
            case MSG_CREATE_WORKOUT:
                onCreateWorkout(event.data);
                break;
            case MSG_START_WORKOUT:
                onStartWorkout(event.time);
                break;
            case MSG_STOP_WORKOUT:
                onStopWorkout(event.time, event.data);
                break;
            case MSG_PAUSE_WORKOUT:
                onPauseWorkout(event.time);
                break;
            case MSG_RESUME_WORKOUT:
                onResumeWorkout(event.time);
                break;
            case MSG_END_WORKOUT:
                onEndWorkout();
                break;
            case MSG_DESTROY_WORKOUT:
                onDestroyWorkout();
                break;
            case MSG_REQUEST_UPDATE:
                onUpdateRequest();
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service, so the activity name is
        // then unknown.
        String activity = intent == null ? null : intent.getStringExtra("activity");
        // Goes into the foreground right away so the service is not killed while tracking in the
        // background.
        startForeground(NOTIFICATION_ID, getNotification(this, activity));

        // First creating the WorkoutActivity creates a new workout.
        // If user goes back to app from launcher, we load an existing workout.
        // After it is finished, we remove it from DB.
        mWorkout = loadActiveWorkout();
        // An active workout already in the database wins and is resumed via init. Otherwise a
        // fresh intent creates one, and with neither there is nothing to track, so the service
        // stops itself.
        if (mWorkout != null) {
            init(mWorkout.getActivityName());
        } else if (intent != null) {
            onCreateWorkout(intent.getExtras());
        } else {
            stopSelf();
        }

        // START_STICKY makes the system recreate the service with a null intent, which takes the
        // loadActiveWorkout branch above.
        return START_STICKY;
    }

    @Override
    public void onStartCountDown() {
        // The workout record is created as soon as the count-down begins, and createWorkout(long)
        // reuses it when the count-down finishes.
        mCountDownTimer = startCountDownTimer();
        mWorkout = createWorkout();
    }

    private CountDownTimer startCountDownTimer() {
        // The count-down length comes from preferences, and onTick runs every 100 ms.
        final long countDownMillis = PrefUtils.loadWorkoutCountDownMillis(this);
        return new CountDownTimer(countDownMillis, 100) {

            int mStart = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                // Example with 3000 ms: at 2950 ms left, floor gives 2, which differs from the
                // initial 0, so 3 is posted. Near 1950 ms it posts 2, and near 950 ms it posts 1.
                // A count-down shorter than one second posts no number, because the floor stays 0.
                final double secondsLeft = Math.floor(millisUntilFinished / 1000.0);
                if (secondsLeft != mStart) {
                    mStart = (int) secondsLeft;
                    bus().post(new BusEvents.CountDownEvent(mStart + 1));
                }
            }

            @Override
            public void onFinish() {
                // The workout starts at the current instant, and only then is the finished event
                // posted.
                onStartWorkout(StopWatch.now());
                bus().post(new BusEvents.CountDownEvent(true));
            }
        }.start();
    }

    @Override
    public void onCreateWorkout(Bundle data) {
        // The bundle must be non-null; a missing planId reads as 0, which means no template.
        init(data.getString("activity"));
        mPlanId = data.getLong("planId");
    }

    /**
     * Providers are created only when absent, so calling this again after a restart does not
     * duplicate them.
     */
    private void init(String activity) {
        mActivityName = activity;
        mWorkoutHasDistance = Utils.workoutHasDistance(mActivityName);

        // Must run before the provider setup so a count-down interrupted by a crash is restarted.
        recoverFromCrashDuringCountDownWhenNecessary();
        requestTrackingDataUpdates();

        // Non-distance workouts tear down any existing location client instead of connecting one.
        if (mWorkoutHasDistance) {
            requestLocationUpdates();
        } else {
            stopLocationUpdates();
        }

        if (PrefUtils.isHeartRateMonitorSelected(this)) {
            requestHeartRateUpdates();
        } /* No need to handle case where monitor is not connected anymore, because in that case connection will be dropped and onConnectionLost() called. */

        // Tracking is running
        if(PrefUtils.loadWorkoutState(this) == Workout.STATE_RUNNING) {
            mTimeHandler.removeCallbacks(mTimeRunnable);
            mTimeHandler.post(mTimeRunnable);
        }

        // Pushes the current tracking data and time to the UI at once, without waiting for the
        // next tick.
        onUpdateRequest();
    }

    private void recoverFromCrashDuringCountDownWhenNecessary() {
        // Count down was in progress
        if (mCountDownTimer == null && PrefUtils.loadWorkoutState(this) == Workout.STATE_COUNT_DOWN) {
            mCountDownTimer = startCountDownTimer();
        }
    }

    private void requestTrackingDataUpdates() {
        // The provider is started here only if a workout already exists; otherwise onStartWorkout
        // starts it.
        if(mTrackingDataProvider == null) {
            mTrackingDataProvider = new TrackingDataProvider(this, this);
            if(mWorkout != null) {
                mTrackingDataProvider.start(
                        mWorkout.getId(),
                        mStopWatch.getStartTime(),
                        PrefUtils.loadWorkoutState(this) == Workout.STATE_RUNNING);
            }
        }
    }

    private void requestHeartRateUpdates() {
        // A single provider instance; a dropped connection is reported through onConnectionLost.
        if (mHeartRateProvider == null) {
            mHeartRateProvider = new HeartRateProvider(this, this, this);
            mHeartRateProvider.connect();
        }
    }

    private void requestLocationUpdates() {
        // A connected or connecting client is reused; only a missing or idle one is rebuilt. The
        // actual update request is made in onConnected once the asynchronous connect succeeds.
        if(mGoogleApiClient == null || (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())) {
            // Create a GoogleApiClient instance
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            // Create the LocationRequest object
            mLocationRequest = LocationRequest.create();
            // Use high accuracy
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Set the update interval to 100 Milliseconds
            mLocationRequest.setInterval(UPDATE_INTERVAL);
            // Set the fastest update interval to 16 ms (60fps)
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStartWorkout(long timeStamp) {
        // The running state is persisted first so a restart during the steps below restores the
        // stopwatch and ticking.
        PrefUtils.saveWorkoutState(this, Workout.STATE_RUNNING);
        // Reset before start so elapsed time counts from timeStamp rather than adding to an
        // earlier session.
        mStopWatch.reset();
        mStopWatch.start(timeStamp);
        mTimeHandler.post(mTimeRunnable);
        // Reuses the record made at count-down if there is one, and stamps it with the start time.
        mWorkout = createWorkout(timeStamp);
        mTrackingDataProvider.start(mWorkout.getId(), timeStamp, true);

        // Vibrate the device here
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // 200 ms vibration marks the start.
        v.vibrate(200);

        if (PrefUtils.isVoiceFeedbackEnabled(this)) {
            playStartSound();
        }

        logWorkoutStart();
    }

    private void logWorkoutStart() {
        Map<String, String> map = new HashMap<>();
        // Records the count-down setting, whether the workout has distance, and the selected
        // monitor with the start event.
        int countDown = PrefUtils.loadWorkoutCountDown(this);
        map.put("countdown", String.valueOf(countDown));
        map.put("has_distance", String.valueOf(mWorkoutHasDistance));
        map.put("heart_rate_monitor", PrefUtils.loadHeartRateMonitor(this));
        LogUtils.onEvent(this, "Tracking Start Button Click", map);
    }

    private void logWorkoutEnd() {
        if (mWorkoutHasDistance) {
            LogUtils.onEvent(this, "Save Workout With Distance Click");
        } else {
            LogUtils.onEvent(this, "Save Tracking Click");
        }
    }

    private void playStartSound() {
        // create returns null if the sound cannot be prepared, so playback is skipped.
        mMediaPlayer = MediaPlayer.create(this, R.raw.start_sound);
        if (mMediaPlayer != null) {
            int volumePercentage = PrefUtils.getVoiceFeedbackVolume(this, 10);
            // The preference scale is divided by 10, defaulting to 10; for example 7 gives 0.7 per
            // channel, and the default gives full volume 1.0.
            float volume = volumePercentage / 10.0f;
            mMediaPlayer.setVolume(volume, volume);
            mMediaPlayer.start();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing on completion frees the player, and clearing the field drops the
                    // reference.
                    mp.release();
                    mMediaPlayer = null;
                }
            });
        }
    }

    @Override
    public void onStopWorkout(long time, Bundle data) {
        // Stops timing, then pauses the provider and ticking, and saves the duration and optional
        // comment. The workout is not ended or deleted here; that happens on MSG_END_WORKOUT or
        // MSG_DESTROY_WORKOUT.
        mStopWatch.stop(time);
        mTrackingDataProvider.pause();
        mTimeHandler.removeCallbacks(mTimeRunnable);
        mWorkout.setDuration(mStopWatch.getElapsedTimeSeconds());

        if (data.containsKey(ARG_COMMENT)) {
            mWorkout.setComment(data.getString(ARG_COMMENT));
        }

        saveWorkout(mWorkout);
        bus().post(new BusEvents.TrackingEvent(MSG_STOP_DIALOG));
    }

    @Override
    public void onResumeWorkout(long timeStamp) {
        // The stopwatch continues from timeStamp, and mWorkout is replaced by the copy held in the
        // database.
        mStopWatch.start(timeStamp);
        mTrackingDataProvider.resume();
        mTimeHandler.post(mTimeRunnable);
        mWorkout = loadActiveWorkout();
    }

    @Override
    public void onPauseWorkout(long time) {
        // Pausing keeps the workout and provider alive; only timing and ticking halt until
        // onResumeWorkout.
        mStopWatch.stop(time);
        mTrackingDataProvider.pause();
        mTimeHandler.removeCallbacks(mTimeRunnable);
    }

    @Override
    public void onEndWorkout() {
        // Finalizing has to come first: onDestroyWorkout resets the stopwatch and deletes active
        // workouts, after which the duration and record would no longer be available.
        finalizeWorkout();
        logWorkoutEnd();
        onDestroyWorkout();
    }

    @Override
    public void onDestroyWorkout() {
        // Cancelling prevents a pending onFinish from starting a workout after teardown.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        stopLocationUpdates();
        if (mHeartRateProvider != null) {
            mHeartRateProvider.disconnect();
        }
        if (mTrackingDataProvider != null) {
            mTrackingDataProvider.end();
        }
        mStopWatch.reset();
        deleteActiveWorkout();
        // true also removes the foreground notification before the service stops itself.
        stopForeground(true);
        stopSelf();
    }

    private void stopLocationUpdates() {
        // Location updates can only be removed from a connected client, but disconnect is called
        // in either state.
        if(mGoogleApiClient != null) {
            if(mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the loopers ends both background threads; a thread that was never created is
        // skipped.
        if(mServiceThread != null) mServiceThread.quit();
        if(mLocationUpdateThread != null) mLocationUpdateThread.quit();
        releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Location requests are made only for distance workouts.
        if(mWorkoutHasDistance) {
            // Register for location updates from FusedLocationProviderApi
            if (mLocationUpdateThread == null) {
                // Created lazily so fused location callbacks, and thus onLocationChanged, run on
                // their own background thread rather than the main thread.
                mLocationUpdateThread = new HandlerThread("LocationUpdateThread", Process.THREAD_PRIORITY_BACKGROUND);
                mLocationUpdateThread.start();
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this, mLocationUpdateThread.getLooper());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Do nothing
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is only logged; a later GoogleServicesResolvedEvent can retry it.
        LogUtils.Logger.e(TAG, "onConnectionFailed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix goes to the provider together with the current elapsed seconds, and is then
        // posted to the UI with a signal strength.
        if(location != null) {
            mTrackingDataProvider.onLocationChanged(location, mStopWatch.getElapsedTimeSeconds());
            handleSimpleLocationUpdate(location);
        }
    }


    private void handleSimpleLocationUpdate(Location location) {
        // The strength is derived from the fix's reported accuracy by LocationAccuracyHelper.
        int strength = LocationAccuracyHelper.getStrength(location.getAccuracy());
        bus().post(new BusEvents.LocationEvent(location, strength));
    }

    /**
     * Cached after the first call, so the activity extra only comes from the first caller.
     */
    public Notification getNotification(Context context, String activity) {
        // Check here if the notification was already created. If yes, just return it.
        if (mNotification == null) {
            Intent resultIntent = new Intent(this, WorkoutActivity.class);
            // SINGLE_TOP reuses an existing WorkoutActivity on top of the stack instead of
            // stacking another copy.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("activity", activity);
            resultIntent.setAction("com.pelnenix.android.action.WorkoutActivity");

            // The stack builder object will contain an artificial back stack for the started Activity.
            // This ensures that navigating backward from the Activity leads out of your app to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(WorkoutActivity.class);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT makes a matching pending intent take the new
            // extras.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(resultPendingIntent).setSmallIcon(R.drawable.ic_notification_logo)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(
                                    context.getResources(),
                                    R.mipmap.ic_launcher
                            )
                    )
                    .setTicker(getString(R.string.application_name))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.application_name))
                    .setContentText("Tap to open Pelnenix app");

            mNotification = builder.build();
            // Plain assignment replaces any flags the builder set; FLAG_NO_CLEAR keeps the
            // notification from being dismissed with clear-all.
            mNotification.flags = Notification.FLAG_NO_CLEAR;
        }
        return mNotification;
    }

    private void sendTimeUpdate() {
        bus().post(new BusEvents.TimeEvent(mStopWatch.getElapsedTimeSeconds()));
    }

    private void deleteActiveWorkout() {
        // Removes every workout the data controller considers active, not only mWorkout.
        spl.getDataController().deleteActiveWorkouts();
    }

    private void finalizeWorkout() {
        // Requires an active workout in the database; status 0 and the final duration are written
        // back.
        Workout workout = spl.getDataController().loadActiveWorkout(false, false);
        workout.setStatus(0);
        workout.setDuration(mStopWatch.getElapsedTimeSeconds());
        spl.getDataController().addOrUpdateWorkout(workout);
    }

    private Workout createWorkout() {
        Workout workout;
        // With a plan, the stored workout is copied: clearing its ids makes the save insert a new
        // row, and its distance and status are reset.
        if(mPlanId != 0) {
            workout = spl.getDataController().loadWorkoutById(mPlanId, false, false);
            workout.setApiId(0);
            workout.setId(0); // Erasing id means that it will be saved as new workout.
            workout.setDistance(0);
            workout.setStatus(-1);
        } else {
            workout = new Workout(-1, mActivityName);
        }
        // Persisted immediately.
        spl.getDataController().addOrUpdateWorkout(workout);
        return workout;
    }

    private Workout createWorkout(long startTimeStamp) {
        // A record already created at count-down is reused, so starting does not create a
        // duplicate.
        if (mWorkout == null) {
            mWorkout = createWorkout();
        }
        mWorkout.setDateTime(new DateTime(startTimeStamp));
        saveWorkout(mWorkout);
        return mWorkout;
    }

    private Workout loadActiveWorkout() {
        return spl.getDataController().loadActiveWorkout(false, false);
    }

    private void saveWorkout(Workout workout) {
        spl.getDataController().addOrUpdateWorkout(workout);
    }

    @Override
    public void onConnectionLost() {
        // Subscribers receive -1 in place of a reading when the monitor disconnects.
        bus().post(new BusEvents.HeartRateEvent(-1));
        LogUtils.Logger.w(TAG, "Bluetooth connection with heart rate monitor has dropped.");
    }

    @Override
    public void onHeartRateUpdate(int heartRate) {
        // The provider aggregates the reading before the raw value is posted for display.
        mTrackingDataProvider.onHeartRateUpdated(heartRate);
        bus().post(new BusEvents.HeartRateEvent(heartRate));
        LogUtils.Logger.v(TAG, "onHeartRateUpdate: " + heartRate);
    }

    @Override
    public void onTrackingDataUpdated(TrackingDataProvider.TrackingData data) {
        // Copies aggregates into the in-memory workout only; they are saved later, for example in
        // onStopWorkout. The distance is truncated by the int cast, so 1234.9 becomes 1234.
        if(data != null && mWorkout != null) {
           mWorkout.setAverageHR(data.averageHeartRate);
           mWorkout.setMaxHR(data.maxHeartRate);
           mWorkout.setDistance((int) data.distance);
        }
        // Posted even when data is null or there is no workout.
        bus().post(new BusEvents.TrackingEvent(data));
    }

    @Override
    public void onUpdateRequest() {
        // Asks the provider to report current aggregates for the current elapsed time, then sends
        // the time itself.
        if (mTrackingDataProvider != null) {
            mTrackingDataProvider.requestUpdate(mStopWatch.getElapsedTimeSeconds());
        }
        sendTimeUpdate();
    }

    private void sendTimeUpdateToProvider() {
        if (mTrackingDataProvider != null) {
            mTrackingDataProvider.onTimeUpdate(mStopWatch.getElapsedTimeSeconds());
        }
    }

    /**
     * The speech provider is created lazily and dropped when voice feedback is off, which makes
     * handleSplitUpdate skip speaking.
     */
    private void requestTextToSpeech() {
        if (PrefUtils.isVoiceFeedbackEnabled(this)) {
            if (mTextToSpeechProvider == null) {
                mTextToSpeechProvider = new TextToSpeechProvider(this);
            }
        } else {
            mTextToSpeechProvider = null;
        }
    }

    @Override
    public void onDistanceSplitUpdate(Bundle data) {
        LogUtils.Logger.d(TAG, "onDistanceSplit: " + data);
        handleSplitUpdate(data);
    }

    @Override
    public void onDurationSplitUpdate(Bundle data) {
        LogUtils.Logger.d(TAG, "onDurationSplit: " + data);
        handleSplitUpdate(data);
    }

    private void handleSplitUpdate(Bundle data) {
        // Re-reads the voice preference on every split, so toggling it mid-workout takes effect at
        // the next split.
        requestTextToSpeech();

        if (mTextToSpeechProvider != null) {
            // Stop any previous voice feedback when new one is given.
            //
            // Example: if user didn't listen to previous tip and new one appeared again.
            mTextToSpeechProvider.stopSpeak();

            Bundle speaks = new Bundle();

            int hr = data.getInt(ARG_HEART_RATE);
            int avgHr = data.getInt(ARG_AVG_HEART_RATE);
            int splitAvgHr = data.getInt(ARG_SPLIT_AVG_HEART_RATE);

            double distance = data.getDouble(ARG_DISTANCE);
            double splitDistance = data.getDouble(ARG_SPLIT_DISTANCE);
            // Meters are converted to the user's unit; for example, 1500 m becomes 1.5 km in
            // metric.
            if (App.isImperial()) {
                distance = UnitConversions.distanceMeterToMile(distance);
            } else {
                distance = UnitConversions.distanceMeterToKilometer(distance);
            }

            if (App.isImperial()) {
                splitDistance = UnitConversions.distanceMeterToMile(splitDistance);
            } else {
                splitDistance = UnitConversions.distanceMeterToKilometer(splitDistance);
            }

            // Values below 0.05 are left out so a near-zero distance is not spoken. With the "#.#"
            // pattern, 1.54 is spoken as "1.5", and 0.03 is omitted.
            if (distance >= 0.05) {
                speaks.putString("distance", new DecimalFormat("#.#").format(distance));
            }

            if (splitDistance >= 0.05) {
                speaks.putString("split_distance", new DecimalFormat("#.#").format(splitDistance));
            }

            // Durations are always included; the heart rates below are included only when valid.
            speaks.putInt("duration", data.getInt(TrackingService.ARG_DURATION));
            speaks.putInt("split_duration", data.getInt(TrackingService.ARG_SPLIT_DURATION));

            if (Utils.isValidHeartRate(hr)) {
                speaks.putString("hr", String.valueOf(hr));
            }

            if (Utils.isValidHeartRate(avgHr)) {
                speaks.putString("avg_hr", String.valueOf(avgHr));
            }

            if (Utils.isValidHeartRate(splitAvgHr)) {
                speaks.putString("split_hr", String.valueOf(splitAvgHr));
            }

            // The bundle is queued behind anything already added, and then speaking starts.
            mTextToSpeechProvider.addBundle(speaks, TextToSpeech.QUEUE_ADD);
            mTextToSpeechProvider.startSpeak(true);
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A missing power manager is only logged, and tracking continues without a wake lock.
            if(powerManager == null) {
                LogUtils.Logger.e(TAG, "powerManager is null.");
            } else {
                // The lock object is created once and reused; acquire is called only when it is
                // not held, and without a timeout.
                if(mWakeLock == null) {
                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    if (mWakeLock == null) {
                        LogUtils.Logger.e(TAG, "wakeLock is null.");
                        return;
                    }
                }
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                    if (!mWakeLock.isHeld()) {
                        LogUtils.Logger.e(TAG, "Unable to hold wakeLock.");
                    }
                }
            }
        } catch (RuntimeException e) {
            // Runtime failures while getting the lock are logged rather than allowed to crash
            // service creation.
            LogUtils.Logger.e(TAG, "Caught unexpected exception", e);
        }
    }

    private void releaseWakeLock() {
        // Releases only a held lock, then clears the field so a later acquireWakeLock creates a
        // fresh one.
        if(mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Replays fixes from an asset file as mock locations through the given location client.
     */
    private static class LocationMocker {
        private static final String TAG = LocationMocker.class.getSimpleName();

        private Context mContext;
        private String mFileName;
        private GoogleApiClient mLocationClient;

        public LocationMocker(Context context, String fileName, GoogleApiClient locationClient) {
            mContext = context;
            mFileName = fileName;
            mLocationClient = locationClient;
        }

        public List<Location> readLocationsFromFile() {
            List<Location> locations = new ArrayList<>();
            AssetManager am = mContext.getAssets();
            // Each line holds latitude, longitude, altitude, accuracy and time in ms,
            // comma-separated; unparseable numbers become 0.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(am.open(mFileName)))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String[] tokens = line.split(",");
                    Location location = new Location("flp");
                    location.setLatitude(Utils.parseDouble(tokens[0], 0));
                    location.setLongitude(Utils.parseDouble(tokens[1], 0));
                    location.setAltitude(Utils.parseDouble(tokens[2], 0));
                    if (Build.VERSION.SDK_INT >= 17) {
                        // Milliseconds are converted to nanoseconds, so 1500 ms becomes
                        // 1,500,000,000 ns. This setter exists only from API 17.
                        location.setElapsedRealtimeNanos(Utils.parseLong(tokens[4], 0) * 1000 * 1000);
                    }
                    location.setAccuracy((float) Utils.parseDouble(tokens[3], 0));
                    location.setTime(Utils.parseLong(tokens[4], 0));
                    locations.add(location);
                }
            } catch (IOException e) {
                // On a read error, the locations parsed so far are still returned.
                LogUtils.Logger.e("SpikeTester", "Failed to read file", e);
            }
            return locations;
        }

        public void startMock() {
            // Mock mode is switched on before replay starts, so the client must already be
            // connected.
            LocationServices.FusedLocationApi.setMockMode(mLocationClient, true);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    List<Location> locations = readLocationsFromFile();

                    // The gap between consecutive timestamps is slept before the earlier fix is
                    // pushed; for example, times 1000 and 3000 give a 2000 ms sleep. The last fix
                    // is pushed without sleeping.
                    while(locations.size() != 0) {
                        Location l1 = locations.remove(0), l2 = null;
                        if(locations.size() > 0) {
                            l2 = locations.get(0);
                        }

                        if(l2 != null) {
                            try {
                                Thread.sleep(l2.getTime() - l1.getTime());
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // A fix reached while the client is disconnected is dropped, not queued.
                        if (mLocationClient.isConnected()) {
                            LocationServices.FusedLocationApi.setMockLocation(mLocationClient, l1);
                        }
                    }
                }
            }).start();
        }
    }

}
