/*
 * Hosts the workout-tracking screen, choosing a fragment for the selected activity type and
 * passing user actions to the tracking service as events posted on the bus. On create it loads the
 * active workout. If there is none, it resets the stored state to not started and takes the
 * activity name from the intent or from a training plan. Each state-changing callback first saves
 * the new workout state to preferences, keeps the returned value in mWorkoutState, and then posts
 * a message. Count-down ticks and stop requests come back as bus events. Ending a stored workout
 * opens its summary and starts a sync.
 */
package com.pelnenix.android.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.BusEvents;
import com.pelnenix.android.data.Request;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.fragments.WorkoutBaseFragment;
import com.pelnenix.android.fragments.WorkoutMapFragment;
import com.pelnenix.android.fragments.WorkoutStopDialogFragment;
import com.pelnenix.android.helpers.StopWatch;
import com.pelnenix.android.interfaces.ITrackingState;
import com.pelnenix.android.interfaces.OnActivitySelectedListener;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.services.TrackingService;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

/**
 * Fragments drive tracking through the ITrackingState callbacks. OnCancelListener resumes the
 * workout when a dialog that reports here is cancelled. OnActivitySelectedListener swaps the
 * fragment when the activity type changes.
 */
public class WorkoutActivity extends PelnenixEventBusActivity implements ITrackingState, DialogInterface.OnCancelListener, OnActivitySelectedListener {

	private static final String TAG = WorkoutActivity.class.getSimpleName();
	
	private App spl;
	
	private Workout mWorkout;
	
	private Toast mCountDownToast;
	
	/**
	 * Mirrors the state saved in preferences. handleDestroyActivity reads it to decide whether
	 * back or up may discard the workout.
	 */
	private int mWorkoutState;
	
	/**
	 * Set once in onCreate. Only distance activities run the Play services and GPS checks.
	 */
	private boolean mWorkoutHasDistance;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        logOnCreate("Workout");
		
		spl = getApp();
		
		initScreenAwake();	
				
		mWorkout = loadActiveWorkout();
		if(mWorkout == null) {
			// If workout is not in DB then it is not running
			PrefUtils.saveWorkoutState(this, Workout.STATE_NOT_STARTED);
		}
		// Read from preferences, so a recreated activity keeps the state the workout was in, such
		// as count down, running or paused.
		mWorkoutState = PrefUtils.loadWorkoutState(this);
								
		// 0 means no plan. The same 0 sentinel is used wherever planId is read.
		long trainingPlanIdFromIntent = getIntent().getLongExtra("planId", 0);
		
		String workoutActivity;
		if(mWorkout == null) {
			mWorkoutState = PrefUtils.saveWorkoutState(this, Workout.STATE_NOT_STARTED);
		
			workoutActivity = getIntent().getStringExtra("activity");
			
			// A plan id overrides the activity extra. The plan's activity name is written back
			// into the intent, so later reads of "activity" see the same value: the comparison in
			// onActivitySelected and the extras in doBindService.
			if(trainingPlanIdFromIntent != 0){
				Workout plan = spl.getDataController().loadWorkoutById(trainingPlanIdFromIntent, false, false);
				workoutActivity = plan.getActivityName();
				getIntent().putExtra("activity", workoutActivity);
			}
			
			// With no activity name, no fragment can be chosen. The screen finishes and returns
			// before any fragment is created.
			if(workoutActivity == null) {
				Toast.makeText(this, "An unexpected error has occurred. Please open Tracking from Fitlog App instead of Notification.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		else {
			workoutActivity = mWorkout.getActivityName();
		}
		
		mWorkoutHasDistance = Utils.workoutHasDistance(workoutActivity);
        
		// Distance activities need location, so they check Play services and prompt when GPS is
		// off.
		if(mWorkoutHasDistance) {
			checkIsGooglePlayServicesAvailable();
			initNoGpsDialog();
		}
				
		Bundle arguments = new Bundle();
		if(trainingPlanIdFromIntent != 0){
			arguments.putLong("planId", trainingPlanIdFromIntent);
		}
		// The fragment is picked from the activity name. It is not added to the back stack, so
		// back leaves the activity instead of emptying the screen.
		WorkoutBaseFragment fragment = WorkoutBaseFragment.newInstance(workoutActivity, arguments);
		replaceFragment(fragment, false);
    }
		
	private Workout loadActiveWorkout() {
		return spl.getDataController().loadActiveWorkout(false, false);
	}
	
	private void initScreenAwake() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean keepScreenAwake = prefs.getBoolean("keepScreenAwakePreference", false);
		if(keepScreenAwake) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	private void initNoGpsDialog() {
		if(!Utils.isGPSEnabled(this)) {
			AlertDialog.Builder alertDialogBuilder = AlertDialogBuilder.create(this);	 
			alertDialogBuilder.setMessage("Your route cannot be tracked when GPS is disabled, would you like to enable it?")
			.setTitle("GPS disabled")
			.setPositiveButton("Enable",  
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Request.LOCATION_SETTINGS);
				}
			});
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
			alertDialogBuilder.show();
		}
	}
	
	@Override
	public void onActivitySelected(String workoutActivity) {
		// If the activity has changed, replace fragment
		if(!workoutActivity.equals(getIntent().getStringExtra("activity"))) {
			// Save last activity to prefs
			PrefUtils.saveLastTrackingActivity(this, workoutActivity);
			
			// Set workoutActivity to intent
			getIntent().putExtra("activity", workoutActivity);
			
			// Check if we need to create workout
			handleCreateWorkoutIfRequired();
			
			Bundle arguments = new Bundle();
			long trainingPlanIdFromIntent = getIntent().getLongExtra("planId", 0);
			if(trainingPlanIdFromIntent != 0){
				arguments.putLong("planId", trainingPlanIdFromIntent);
			}
			WorkoutBaseFragment fragment = WorkoutBaseFragment.newInstance(workoutActivity, arguments);
			replaceFragment(fragment, false);
		}
		Utils.hideKeyboard(this);
	}
	
	/**
	 * Bus subscriber for TrackingEvent, delivered on the main thread.
	 */
	public void onEventMainThread(BusEvents.TrackingEvent event) {
        handleMessage(event);
    }
	
	private void handleMessage(BusEvents.TrackingEvent event) {
		// Only MSG_STOP_DIALOG is acted on. Any other code, including those this class posts itself, falls
		// through and is ignored.
		switch (event.msg) {
		case TrackingService.MSG_STOP_DIALOG:
			// Stop requested, show stop dialog
			showStopDialog();
			break;
		default:
			break;
		}
	}
	
	/**
	 * A finished event shows "GO" and marks the workout running. Otherwise the remaining seconds
	 * are shown.
	 */
	public void onEventMainThread(BusEvents.CountDownEvent event) {
        if (event.finished) {
            onCountDownFinish();
        } else {
            onCountDownTick(event.seconds);
        }
    }
	
	private void showStopDialog() {
		WorkoutStopDialogFragment stopDialog = new WorkoutStopDialogFragment();
		stopDialog.show(getSupportFragmentManager(), WorkoutStopDialogFragment.class.getSimpleName());
	}
	
	private void onCountDownTick(int seconds) {
		LogUtils.Logger.d(TAG, "Count down: " + seconds);
		showCountDownToast(String.valueOf(seconds));
	}
	
	/**
	 * The state becomes running here as soon as the count down ends, independent of
	 * onStartWorkout.
	 */
	private void onCountDownFinish() {
		// Show GO toast
		showCountDownToast("GO");
		
		// Set state to started
		mWorkoutState = PrefUtils.saveWorkoutState(this, Workout.STATE_RUNNING);
	}
	
	/**
	 * The toast is created on first use and then reused, so each tick rewrites one view's text
	 * instead of building a new toast.
	 */
	private void showCountDownToast(String text) {
		if(mCountDownToast == null) {
			initCountDownToast();
		}
		
		TextView countDownTextView = (TextView) mCountDownToast.getView().findViewById(R.id.toastTextView);
		countDownTextView.setText(text);
		
		mCountDownToast.show();
	}
	
	/**
	 * replaceFragment puts fragments into android.R.id.content, so that is where the current one
	 * is looked up. The cast expects a WorkoutBaseFragment there.
	 */
	private WorkoutBaseFragment getCurrentFragment() {
		return (WorkoutBaseFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
	}
	
	/**
	 * Starts the service with startService and sends the current activity and plan id; nothing is
	 * bound. It is called from onStart, so the service receives the latest extras each time the
	 * screen becomes visible.
	 */
	private void doBindService() {
		Intent intent = new Intent(this, TrackingService.class);
		intent.putExtra("activity", getIntent().getStringExtra("activity"));
		intent.putExtra("planId", getIntent().getLongExtra("planId", 0));
		startService(intent);
	}
	
	/**
	 * The tag is the fragment's simple class name, so each fragment type can be found by its
	 * class.
	 */
	public void replaceFragment(Fragment fragment, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		String tag = fragment.getClass().getSimpleName();
		FragmentTransaction transact = fm.beginTransaction().replace(android.R.id.content, fragment, tag);
		if(addToBackStack) {
			transact.addToBackStack(null);
		}
		transact.commit();
	}
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	if(!handleUpNavigation()) {
        		if(!handleDestroyActivity()) {
        			result = super.onOptionsItemSelected(item);
        		}
        	}
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
	
	/**
	 * Only a WorkoutMapFragment is treated as stacked on top. Returning true tells the caller the
	 * press was handled.
	 */
	private boolean handleUpNavigation() {
		boolean result = false;
		WorkoutBaseFragment f = getCurrentFragment();
		if(f != null) {
			if(f instanceof WorkoutMapFragment) {
				// Pop stack
				getSupportFragmentManager().popBackStack();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * mWorkout is assigned only in onCreate. So while it stays null, every activity change posts
	 * another MSG_CREATE_WORKOUT with the current activity and plan id.
	 */
	private void handleCreateWorkoutIfRequired() {
		String workoutActivity = getIntent().getStringExtra("activity");
		if(workoutActivity != null) {
			if(mWorkout == null) {
				// Create new workout
				Bundle bundle = new Bundle();
				bundle.putString("activity", workoutActivity);
				bundle.putLong("planId", getIntent().getLongExtra("planId", 0));
				onCreateWorkout(bundle);
			}
		}
	}
	
	@Override
	public void onCreateWorkout(Bundle bundle) {
		sendMessage(TrackingService.MSG_CREATE_WORKOUT, bundle);
	}
	
	@Override
	public void onStartWorkout(long timeStamp) {
		// Set state to started
		mWorkoutState = PrefUtils.saveWorkoutState(this, Workout.STATE_RUNNING);
		
		// Logs the wall-clock time at which the start was forwarded, so it can be compared with
		// the timestamp that is sent.
		LogUtils.Logger.d(TAG, "Activity:" + System.currentTimeMillis());
		
		sendMessage(TrackingService.MSG_START_WORKOUT, timeStamp);
	}
	
	@Override
	public void onStartCountDown() {
		// Set count down state
		mWorkoutState = PrefUtils.saveWorkoutState(this, Workout.STATE_COUNT_DOWN);
		
		sendMessage(TrackingService.MSG_START_COUNT_DOWN);
	}
	
	@Override
	public void onStopWorkout(long timeStamp, Bundle bundle) {
		// Set state to paused
		mWorkoutState = PrefUtils.saveWorkoutState(this, Workout.STATE_PAUSED);
		
		sendMessage(TrackingService.MSG_STOP_WORKOUT, timeStamp, bundle);
	}
	
	@Override
	public void onResumeWorkout(long timeStamp) {
		// Set state to started
		mWorkoutState = PrefUtils.saveWorkoutState(this, Workout.STATE_RUNNING);
		
		sendMessage(TrackingService.MSG_RESUME_WORKOUT, timeStamp);
	}

	@Override
	public void onPauseWorkout(long timeStamp) {
		// Set state to paused
		mWorkoutState = PrefUtils.saveWorkoutState(this, Workout.STATE_PAUSED);
		
		sendMessage(TrackingService.MSG_PAUSE_WORKOUT, timeStamp);
	}
	
	@Override
	public void onEndWorkout() {
		// Set state to stopped
		mWorkoutState = PrefUtils.saveWorkoutState(this, Workout.STATE_NOT_STARTED);
		
		// Read before MSG_END_WORKOUT is posted, and the summary opens only for a stored workout (id
		// not 0).
		Workout endedWorkout = spl.getDataController().loadActiveWorkout(false, false);
				
		// The service is told to end the workout before this screen navigates up.
		sendMessage(TrackingService.MSG_END_WORKOUT);
		finishNavigateUp();
		
		if(endedWorkout != null && endedWorkout.getId() != 0) {
		  // Start WorkoutSummaryActivity only if the workout has been stored
		  openWorkoutSummary(endedWorkout.getId());
		}
		
		// Starts SyncService with its workout sync action.
		SyncService.start(this, "com.pelnenix.android.sync_workouts");
	}
	
	private void openWorkoutSummary(long workoutId) {
		Intent i = new Intent(this, WorkoutSummaryActivity.class);
		i.putExtra("workoutId", workoutId);
		startActivity(i);
	}

	private void finishNavigateUp() {
		NavUtils.navigateUpTo(this,	NavUtils.getParentActivityIntent(this));
	}
	
	@Override
	public void onDestroyWorkout() {
		// Set state to stopped
		mWorkoutState = PrefUtils.saveWorkoutState(this, Workout.STATE_NOT_STARTED);
		
		sendMessage(TrackingService.MSG_DESTROY_WORKOUT);
		finishNavigateUp();
	}
	
	@Override
	public void onUpdateRequest() {
		sendMessage(TrackingService.MSG_REQUEST_UPDATE);
	}
					
	/**
	 * The error dialog uses request code 0.
	 */
	private void checkIsGooglePlayServicesAvailable() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// If Google Play services is not available, show the error dialog
		if (resultCode != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
			dialog.show();
		}
	}
	
	/**
	 * Only a not-started workout is discarded. A count-down, running or paused workout is left
	 * alone, and false lets the caller fall back.
	 */
	private boolean handleDestroyActivity() {
		boolean result = false;
		// Check whether workout is stopped
		if(mWorkoutState == Workout.STATE_NOT_STARTED) {
			onDestroyWorkout();
			result = true;
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// super runs first, so default back handling has already happened before the map check and
		// the destroy check.
		super.onBackPressed();
		// Try to handle up navigation; if this fails handle destroy activity
		if(!handleUpNavigation()) {
			handleDestroyActivity();
		}
	}
	
	/**
	 * The time is 0 when no time applies. The bundle is passed through as given.
	 */
	private void sendMessage(int msg, Bundle bundle) {
		bus().post(new BusEvents.TrackingEvent(msg, 0, bundle));
	}
	
	private void sendMessage(int msg) {
		bus().post(new BusEvents.TrackingEvent(msg));
	}
	
	private void sendMessage(int msg, long time) {
		bus().post(new BusEvents.TrackingEvent(msg, time));
	}
	
	/**
	 * A null bundle becomes an empty Bundle, so the event always carries one.
	 */
	private void sendMessage(int msg, long time, Bundle bundle) {
		bundle = (bundle == null ? new Bundle() : bundle);
		bus().post(new BusEvents.TrackingEvent(msg, time, bundle));
	}
	
	private void initCountDownToast() {
	    // Load custom toast layout
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.countdown_toast, null);
		
		// The toast is built with the application context, centred and short, around the inflated
		// countdown layout.
		mCountDownToast = new Toast(getApplicationContext());
		mCountDownToast.setGravity(Gravity.CENTER, 0, 0);
		mCountDownToast.setDuration(Toast.LENGTH_SHORT);
		mCountDownToast.setView(layout);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		doBindService();
	}
		
	@Override
	public void onCancel(DialogInterface d) {
		// The fragment receives the resume first. Without one, the activity's own onResumeWorkout
		// saves the running state and posts MSG_RESUME_WORKOUT.
		long timeStamp = StopWatch.now();
		WorkoutBaseFragment f = getCurrentFragment();
		if(f != null) {
			f.onResumeWorkout(timeStamp);
		}
		else {
			// Workout fragment not yet created, call activity resume
			onResumeWorkout(timeStamp);
		}
	}
	
}
