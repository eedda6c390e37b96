/*
 * Shows a finished workout in a tabbed pager. onCreate loads the workout and its waypoints by id.
 * A single pass over the waypoints fills per-point distance and duration, records the first and
 * last located point, sets the heart-rate and location flags, and takes totals from MathUtils.
 * With more than 1000 waypoints that pass runs in an AsyncTask behind a progress bar; otherwise it
 * runs inline before the views are built. The two flags decide how many pages the adapter shows
 * and which fragment each holds. The menu offers edit and delete, and delete starts a sync.
 */
package com.pelnenix.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelnenix.android.R;
import com.pelnenix.android.data.MathUtilsHelper;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.fragments.WorkoutSummaryFragment;
import com.pelnenix.android.fragments.WorkoutSummaryHeartRateFragment;
import com.pelnenix.android.fragments.WorkoutSummarySplitFragment;
import com.pelnenix.android.helpers.HeartRateZoneCalculator;
import com.pelnenix.android.library.views.SlidingTabLayout;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.AlertDialogBuilder;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class WorkoutSummaryActivity extends PelnenixBaseActivity {
	
	private static final String TAG = WorkoutSummaryActivity.class.getSimpleName();
			
	private Workout mWorkout;
	
	/**
	 * Set in init from waypoints that have coordinates. Both stay null when there are none.
	 */
	private Waypoint mFirstLocation;
	private Waypoint mLastLocation;
	
	/**
	 * Assigned from MathUtils at every located pair, passing the same helper, so they hold what
	 * the last call returned. They reach the fragments as arguments.
	 */
	private double mMaxSpeed;
	private double mElevationGain;
	private double mElevationLoss;
	private double mDistance;
	
	private boolean mHasHeartRateData;
	private boolean mHasLocationData;
	
	private HeartRateZoneCalculator mHeartRateZoneCalculator;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.onEvent(this, "Workout Summary");
        		
		// A missing id defaults to 0. A null workout finishes the screen without setting any
		// content.
		mWorkout = getApp().getDataController().loadWorkoutById(getIntent().getLongExtra("workoutId", 0), true, true);
		if(mWorkout == null) {
			finish();
		}
		else {
			LogUtils.Logger.d(TAG, "Workout id: " + mWorkout.getId() + " apiId: " + mWorkout.getApiId());
			
			// Above 1000 waypoints the pass runs off the main thread.
			if(mWorkout.getWaypoints().size() > 1000) {
				// Initiate in the background
				InitTask initTask = new InitTask();
				initTask.execute();
			}
			else {
				setContentView(R.layout.workout_summary_activity);
				init();
				initViews();
			}
		}
    }
	
	/**
	 * Waypoints without coordinates are skipped and do not reset previous, so distances bridge
	 * across them. With located points A, B and C that are 100 m and 50 m apart, B gets 100 from
	 * start and C gets 150. In the InitTask path this runs on a background thread, so it touches
	 * only fields and no views.
	 */
	private void init() {
		long start = System.currentTimeMillis();
		
		// Obtain MathUtilsHelper from pool
		MathUtilsHelper mhu = MathUtils.obtainHelper();
		Waypoint previous = null;
		for(Waypoint l : getWaypoints()) {
			// Check if summary has heart rate data
			if(!mHasHeartRateData && l.hasHeartRate()) {
				mHasHeartRateData = true;
			}
			// Check if summary has location data
			if(l.hasCoordinates()) {
				// Track first and last location
				mLastLocation = l;
				if(mFirstLocation == null) {
					mFirstLocation = l;
				}
				mHasLocationData = true;
				// Check if previous waypoint is not null
				if(previous != null) {
					double farAway = l.distanceTo(previous);
					l.setDistanceFromLast(farAway);
					l.setDurationFromLast(l.getTime() - previous.getTime());
					l.setDistanceFromStart(previous.getDistanceFromStart() + farAway);
					mElevationGain = MathUtils.elevationGain(previous, l, mhu);
					mElevationLoss = MathUtils.elevationLoss(previous, l, mhu);
					mDistance = MathUtils.distance(previous, l, mhu);
					mMaxSpeed = MathUtils.maxSpeed(previous, l, mhu);
				}
				// Set previous waypoint
				previous = l;
			}
		}
		
		// Zones are calculated only when heart-rate data exists, and are skipped when the workout
		// status is 1.
		if(mHasHeartRateData && mWorkout.getStatus().intValue() != 1) {
			// Init HRZCalculator only if we have HR data
			mHeartRateZoneCalculator = new HeartRateZoneCalculator();
			mHeartRateZoneCalculator.calculate(this, getWaypoints());
		}
		
		LogUtils.Logger.v(TAG, "Init distances took " + (System.currentTimeMillis() - start) + " ms");
	}
	
	private void initViews() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.workoutSummaryViewPager);
		FragmentPagerAdapter viewPagerAdapter = new WorkoutSummaryAdapter();
		viewPager.setAdapter(viewPagerAdapter);
		// A limit of 2 keeps up to three pages alive, which is every page the adapter can create.
		viewPager.setOffscreenPageLimit(2);
		int pagerMargin = getResources().getDimensionPixelOffset(R.dimen.viewpager_page_margin);
		viewPager.setPageMargin(pagerMargin);
		
		SlidingTabLayout slidingTabs = (SlidingTabLayout) findViewById(R.id.indicator);
		slidingTabs.setTabViewBackground(R.drawable.item_background);
		slidingTabs.setViewPager(viewPager);
		// With neither kind of data there is a single summary page.
		if(!mHasHeartRateData && !mHasLocationData) {
			// Indicator is slidingTabs, hide on 1 fragment
			slidingTabs.setVisibility(View.GONE);
		}
	}
	
	public List<Waypoint> getWaypoints() {
		// Falls back to an empty list, so init's loop runs zero times instead of failing on null.
		return mWorkout != null && mWorkout.getWaypoints() != null ? mWorkout.getWaypoints() : new ArrayList<Waypoint>();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Delete
		MenuItem deleteMenuItem = menu.add(Menu.NONE, R.id.menu_delete, Menu.NONE, "Delete").setIcon(R.drawable.ic_action_delete);
		MenuItemCompat.setShowAsAction(deleteMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
		// Edit
		MenuItem editMenuItem = menu.add(Menu.NONE, R.id.menu_edit, Menu.NONE, "Edit").setIcon(R.drawable.ic_action_edit);
		MenuItemCompat.setShowAsAction(editMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes and returns true. Delete and edit fall through to super and return its
		// result.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigate up
			finish();
			return true;
		case R.id.menu_delete:
			// Delete summary, show confirmation dialog
			handleDeleteClick();
			break;
		case R.id.menu_edit:
			handleEditClick();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
	private void handleEditClick() {
		LogUtils.onEvent(this, "Workout Edit Click");
		
		Intent i = new Intent(this, ManualEntryActivity.class);
		i.putExtra("workoutId", mWorkout.getId());
		startActivity(i);
	}
    
    private void handleDeleteClick() {
    	// One listener serves both buttons. Positive deletes locally, starts the deleted-objects
    	// sync and finishes; negative does nothing.
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	            // Yes button clicked
    	        	LogUtils.onEvent(WorkoutSummaryActivity.this, "Workout Delete Click");
    	        	getApp().getDataController().deleteWorkout(mWorkout);
    	        	SyncService.start(WorkoutSummaryActivity.this, "com.pelnenix.android.sync_deleted_objects");
    	        	finish();
    	            break;
    	        case DialogInterface.BUTTON_NEGATIVE:
    	            // No button clicked
    	            break;
    	        }
    	    }
    	};
    	
    	AlertDialog.Builder builder = AlertDialogBuilder.create(WorkoutSummaryActivity.this);
    	builder.setTitle("Delete workout?")
    		   .setMessage("Workout will also be deleted from www.fitlog.example")
    		   .setPositiveButton("Delete", dialogClickListener)
    	       .setNegativeButton("Cancel", dialogClickListener).show();
	}
    
	private class WorkoutSummaryAdapter extends FragmentPagerAdapter {
				
		public WorkoutSummaryAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int index) {
			Fragment fragment = null;
			Bundle args = new Bundle();
			args.putLong("workoutId", getIntent().getLongExtra("workoutId", 0));
			args.putBoolean("hasHeartRateData", mHasHeartRateData);
			args.putBoolean("hasLocationData", mHasLocationData);
			args.putDouble("distance", mDistance);
			args.putDouble("maxSpeed", mMaxSpeed);
			args.putDouble("elevationGain", mElevationGain);
			args.putDouble("elevationLoss", mElevationLoss);
			if(index == 0) {
				fragment = WorkoutSummaryFragment.newInstance(args);
			}
			else if(getCount() == 2) {
				if(mHasLocationData) {
					return WorkoutSummarySplitFragment.newInstance(args);
				} else if(mHasHeartRateData) {
					return WorkoutSummaryHeartRateFragment.newInstance(args);
				}				
			} 
			else if(index == 1) {
				fragment = WorkoutSummarySplitFragment.newInstance(args);
			}
			else if(index == 2) {
				fragment = WorkoutSummaryHeartRateFragment.newInstance(args);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Both flags give 3 pages, neither gives 1, and exactly one gives 2.
			return  (mHasHeartRateData && mHasLocationData) ? 3 : (!mHasHeartRateData && !mHasLocationData) ? 1 : 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the same page rules as getItem, so each tab label matches its
			// fragment.
			String title = "";
			if(position == 0) {
				title = "SUMMARY";
			}
			else if(getCount() == 2) {
				if(mHasLocationData) {
					title = "SPLITS";
				}
				else if(mHasHeartRateData) {
					title = "HEART RATE";
				}
			} 
			else if(position == 1) {
				title = "SPLITS";
			}
			else if(position == 2) {
				title = "HEART RATE";
			}
			
			return title;
		}
	}
	
	/**
	 * init runs in the background. The real layout and pager are set in onPostExecute, on the main
	 * thread, after the fields are filled.
	 */
	private class InitTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Show progress bar and wait for init task to finish
		    ProgressBar progressBar = new ProgressBar(WorkoutSummaryActivity.this);
		    setContentView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			init();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setContentView(R.layout.workout_summary_activity);
			initViews();
		}
		
	}
		
	/**
	 * Null until init has run, and also when no waypoint has coordinates.
	 */
	public Waypoint getFirstLocation() {
		return mFirstLocation;
	}
	
	public Waypoint getLastLocation() {
		return mLastLocation;
	}

	/**
	 * Null unless init found heart-rate data and the status is not 1.
	 */
	public HeartRateZoneCalculator getHeartRateZoneCalculator() {
		return mHeartRateZoneCalculator;
	}
	
}
