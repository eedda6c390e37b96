/*
 * Lets the user enter or edit a workout by hand, saves it locally and then starts a sync. onCreate
 * either loads the workout named by the "workoutId" extra and fills the form from it, or asks for
 * an activity and sets the date from the "date" extra or the current time. Training zones are
 * looked up by that date, so the heart-rate zone rows are built only after the date is known. The
 * pickers, the activity dialog and the exercise screen report back to this activity, which updates
 * mDateTime, mActivityName and the comment field. Save reads every field into a new Workout,
 * checks the required fields and stores it.
 */
package com.pelnenix.android.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.adapters.MetricAdapter;
import com.pelnenix.android.compatlibrary.fragments.DatePickerFragment;
import com.pelnenix.android.compatlibrary.fragments.TimePickerFragment;
import com.pelnenix.android.data.Constants;
import com.pelnenix.android.data.HeartRateZone;
import com.pelnenix.android.data.Metric;
import com.pelnenix.android.data.Request;
import com.pelnenix.android.data.TrainingZone;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.fragments.ChooseActivityFragment;
import com.pelnenix.android.interfaces.OnActivitySelectedListener;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The activity is its own click, date, time and activity-selection listener, so every dialog
 * result arrives in a method of this class.
 */
public class ManualEntryActivity extends PelnenixBaseActivity implements
		OnActivitySelectedListener, View.OnClickListener, DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {

	private static final String		TAG						= ManualEntryActivity.class.getSimpleName();
	/**
	 * Shows distances with at most three decimals and no trailing zeros, so 5.250 becomes "5.25"
	 * and 10.0 becomes "10".
	 */
	private static final DecimalFormat	distanceFormat			= new DecimalFormat("#.###");

	private App						spl;

	/**
	 * The workout being edited, or null for a new entry; on save its status and ids decide which
	 * ids the new Workout carries.
	 */
	private Workout					mWorkout;
	private String						mActivityName;
	/**
	 * Date and time of the workout, shared by the pickers, the training-zone lookup and the saved
	 * workout; it must be set before initMetrics runs.
	 */
	private DateTime					mDateTime;
	/**
	 * Holds the editable metric rows, which are read back later by string id such as "kcal" or
	 * "custom3".
	 */
	private MetricAdapter				mMetricAdapter;
	/**
	 * Bundle ID of the currently valid {@link TrainingZone}s, used for the
	 * custom {@link HeartRateZone} of the workout. 0 if there are no valid
	 * training zones.
	 */
	private int						mTrainingZoneBundleId;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_entry_activity);

		LogUtils.onEvent(this, "Manual Entry");

		// Cleared before the metrics are built. initHeartRateViews sets it only when valid
		// training zones exist, and zoneFromFields treats 0 as "build no zone".
		mTrainingZoneBundleId = 0;
		spl = getApp();
		// Views are set up before any fields are filled, so the distance unit spinner already has
		// its adapter when initDisciplineAndDistance selects a unit.
		initViews();
		initListeners();

		// find workout
		long workoutId = getIntent().getLongExtra("workoutId", 0);
		// 0 is the default when the extra is absent and means a new entry. A failed load also
		// leaves mWorkout null, so it falls to the new-entry branch.
		if(workoutId != 0){
			mWorkout = spl.getDataController().loadWorkoutById(workoutId, false, true);
		}
		
		if(mWorkout != null){
			initFields(mWorkout);
		}
		else{
			showChooseActivityDialog();
			initDate();
		}
		// Runs last because it needs mDateTime, set by initFields or initDate, to choose the
		// training zones valid on the workout's date.
		initMetrics(mWorkout);
	}
	
	private void showChooseActivityDialog(){
		ChooseActivityFragment activityFragment = new ChooseActivityFragment();
		activityFragment.setListener(this);
		activityFragment.show(getSupportFragmentManager(), null);
	}

	/**
	 * The name is stored even when null, so validation later reports the activity as missing; the
	 * button text changes only for a non-null name.
	 */
	private void initActivityName(String activityName){
		if(activityName != null){
			((Button) findViewById(R.id.manualEntryActivityButton)).setText(activityName.toUpperCase());
		}
		mActivityName = activityName;
	}

	private void initFields(Workout workout){
		initActivityName(workout.getActivityName());
		((TextView) findViewById(R.id.manualEntryRoute)).setText(workout.getRouteName());

		if(workout.getSuggestion() != null)
			((TextView) findViewById(R.id.manualEntryComments)).setText(workout
					.getSuggestion());
		// Comment and suggestion share one view, so a non-empty comment replaces the suggestion
		// written just before it.
		if(workout.getComment() != null && workout.getComment().length() != 0)
			((TextView) findViewById(R.id.manualEntryComments)).setText(workout
					.getComment());
		// The formatted duration is split on colons into the hours, minutes and seconds fields,
		// which workoutFromFields turns back into seconds.
		String duration = Utils.getHMMSS(workout.getDuration());
		((TextView) findViewById(R.id.manualEntryHours)).setText(duration.split(":")[0]);
		((TextView) findViewById(R.id.manualEntryMinutes)).setText(duration.split(":")[1]);
		((TextView) findViewById(R.id.manualEntrySeconds)).setText(duration.split(":")[2]);

		initDisciplineAndDistance(workout.getActivityName(), workout);

		mDateTime = new DateTime(workout.getWdatetime());
		((Button) findViewById(R.id.manualEntryDatePickerButton)).setText(Utils
				.getDateFormatted(mDateTime));
		// When the workout was stored without a time of day, the time button keeps its layout
		// text.
		if(!workout.isTimenotset()){
			((Button) findViewById(R.id.manualEntryTimePickerButton)).setText(Utils
					.getTimeFormatted( mDateTime));
			}
		// intensity
		if(workout.getIntensity() != null){
			((SeekBar) findViewById(R.id.manualEntryIntensitySeekBar)).setProgress(workout
					.getIntensity() * 10);
			// Seek bar progress is intensity times ten. Intensity 3 sets progress 30 and uses
			// entry 3 of both constant arrays, and reading it back gives ceil(30 / 10) = 3 again.
			TextView intensity = (TextView) findViewById(R.id.manualEntryIntensityLabel);
			intensity.setText(Constants.INTENSITY_VALUES[workout.getIntensity()]
					.toUpperCase());
			intensity.setTextColor(getResources().getColor(
					Constants.INTENSITY_COLORS[workout.getIntensity()]));
		}
	}

	// basic metrics and heart-rate zones
	private void initMetrics(Workout workout){
		// An empty Workout supplies the starting values for a new entry, so the zone getters in
		// initHeartRateViews never run on null.
		if(workout == null){
			workout = new Workout();
		}

		// The basic metrics are added first, so the zone rows from initHeartRateViews follow them
		// in the list.
		List<Metric> metrics = new ArrayList<Metric>();
		metrics.add(new Metric("kcal", workout.getCalories(), "Kcal burned", "", false)
				.max(100000).min(0));
		metrics.add(new Metric("avg_cad", workout.getAverageCadence(), "Avg. cadence", "",
				true).max(1000).min(0).df(App.DF2));
		metrics.add(new Metric("avg_hr", workout.getAverageHR(), "Avg. heart rate", "bpm",
				false).max(250).min(0));
		metrics.add(new Metric("max_hr", workout.getMaxHR(), "Max heart rate", "bpm",
				false).max(250).min(0));

		initHeartRateViews(workout, mDateTime, metrics);

		// The adapter gets the advanced view container, and layout() is called only once every
		// metric, including the zone rows, is in the list.
		mMetricAdapter = new MetricAdapter(metrics,
				(LinearLayout) findViewById(R.id.manualEntryAdvancedView),
				getSupportFragmentManager());
		mMetricAdapter.layout();
	}

	private void initRouteAutoComplete(){
		// Asks for 10 popular routes as suggestions, which show once two characters have been
		// typed.
		List<String> popularRoutes = spl.getDataController().loadPopularRoutes(10);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, popularRoutes);
		AutoCompleteTextView tvRoute = (AutoCompleteTextView) findViewById(R.id.manualEntryRoute);
		tvRoute.setAdapter(adapter);
		tvRoute.setThreshold(2);
	}

	/**
	 * Chooses between two sets of zone rows. When training zones are valid on the workout date it
	 * adds custom rows custom1 up to the highest zone; otherwise it adds four fixed rows, z0 to
	 * z3, read from the workout.
	 */
	private void initHeartRateViews(Workout workout, DateTime workoutDateTime, List<Metric> metrics){
		List<TrainingZone> trainingZones = spl.getDataController().loadValidTrainingZones(
				workoutDateTime);

		if(trainingZones.size() != 0){

			// The first zone's bundle id is used for the whole list and later tags the
			// HeartRateZone built on save.
			mTrainingZoneBundleId = trainingZones.get(0).getBundleId();
			HeartRateZone heartRateZone = null;

			if(workout != null){
				heartRateZone = workout.getHeartRateZone();
			}
			// When the workout has no stored zone times, a new HeartRateZone for the current
			// bundle supplies the starting custom values.
			if(heartRateZone == null){
				heartRateZone = new HeartRateZone(mTrainingZoneBundleId);
			}

			if(trainingZones.size() > 0){
				// x of the last zone is the highest zone number. With the fall-through below, x =
				// 5 adds custom5, custom4 and so on down to custom1, in that order.
				int x = trainingZones.get(trainingZones.size() - 1).getX();
				// falls through on purpose: adds every zone from x down to 1
				switch(x){
					case 10:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 10,
							heartRateZone.getX10()));
					case 9:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 9,
							heartRateZone.getX9()));
					case 8:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 8,
							heartRateZone.getX8()));
					case 7:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 7,
							heartRateZone.getX7()));
					case 6:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 6,
							heartRateZone.getX6()));
					case 5:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 5,
							heartRateZone.getX5()));
					case 4:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 4,
							heartRateZone.getX4()));
					case 3:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 3,
							heartRateZone.getX3()));
					case 2:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 2,
							heartRateZone.getX2()));
					case 1:
					metrics.add(getCustomHeartRateZoneMetric(trainingZones, 1,
							heartRateZone.getX1()));
					default:

				}
			}
		}
		else{
			// These rows use the ids z0 to z3, which are the ids workoutFromFields reads back.
			metrics.add(getZoneMetric("z0", workout.getZ0(), "Zone 0",
					getResources().getColor(R.color.zone_holo_0)));
			metrics.add(getZoneMetric("z1", workout.getZ1(), "Zone 1",
					getResources().getColor(R.color.zone_holo_1)));
			metrics.add(getZoneMetric("z2", workout.getZ2(), "Zone 2",
					getResources().getColor(R.color.zone_holo_2)));
			metrics.add(getZoneMetric("z3", workout.getZ3(), "Zone 3",
					getResources().getColor(R.color.zone_holo_3)));
		}
	}

	/**
	 * Zone colors arrive as hex without a leading '#'. Any value that Color.parseColor rejects
	 * falls back to grey.
	 */
	private Metric getZoneMetric(String id, int zoneTime, String zoneName, String zoneColor){
		int color;

		try{
			color = Color.parseColor("#" + zoneColor);
		}
		catch(IllegalArgumentException e){
			color = getResources().getColor(R.color.grey_shade_5);
		}
		return getZoneMetric(id, zoneTime, zoneName, color);
	}

	private Metric getZoneMetric(String id, Integer zoneTime, String zoneName, int zoneColor){
		// A missing time becomes 0 minutes. The 24 * 60 upper bound caps a zone at 1440 minutes,
		// one full day.
		if(zoneTime == null) zoneTime = 0;
		return new Metric(id, zoneTime, "Time in " + zoneName, "min", zoneColor, false)
				.max(24 * 60).min(0);
	}

	private Metric getCustomHeartRateZoneMetric(List<TrainingZone> trainingZones, int x,
			int value){
		// Assumes zone number x sits at index x - 1 of the list. Times are stored in seconds but
		// the rows show minutes, and integer division drops the remainder: 125 s shows as 2 min
		// and is saved back as 120 s.
		TrainingZone z = trainingZones.get(x - 1);
		String id = "custom" + x;
		return getZoneMetric(id, value / 60, z.getAbbr(), z.getColor());
	}

	private void initViews(){
		// The spinner positions matter: workoutFromFields converts position 0 from km, 1 from
		// miles and 3 from yards, and leaves position 2, meters, unchanged.
		CharSequence[] units = new CharSequence[] { "KM", "MILE", "METER", "YARD" };
		ArrayAdapter<CharSequence> adapterUnits = new ArrayAdapter<CharSequence>(this,
				R.layout.spinner_item, units);
		adapterUnits.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		((Spinner) findViewById(R.id.manualEntryDistanceUnits)).setAdapter(adapterUnits);
		initRouteAutoComplete();
	}

	private void initDate(){
		// The "date" extra is parsed as a Joda DateTime string. Its time is replaced with the
		// current hour and minute, and the seconds are cleared.
		if(getIntent().getStringExtra("date") != null){
			// use the given date with the current time of day
			DateTime tmp = DateTime.now();
			mDateTime = new DateTime(getIntent().getStringExtra("date")).withTime(
					tmp.getHourOfDay(), tmp.getMinuteOfHour(), 0, 0);
		}
		else mDateTime = new DateTime();

		((Button) findViewById(R.id.manualEntryDatePickerButton)).setText(Utils
				.getDateFormatted(mDateTime));
		((Button) findViewById(R.id.manualEntryTimePickerButton)).setText(Utils
				.getTimeFormatted(mDateTime));
	}

	private void saveWorkout(Workout workout){
		// Each save runs open, write and closeRequest in that order.
		spl.getDataController().open();
		spl.getDataController().addOrUpdateWorkout(workout);
		spl.getDataController().closeRequest();
	}

	private void initListeners(){
		findViewById(R.id.manualEntryCancelButton).setOnClickListener(this);
		findViewById(R.id.manualEntrySaveButton).setOnClickListener(this);
		findViewById(R.id.manualEntryDatePickerButton).setOnClickListener(this);
		findViewById(R.id.manualEntryTimePickerButton).setOnClickListener(this);
		findViewById(R.id.manualEntryActivityButton).setOnClickListener(this);
		findViewById(R.id.manualEntryCommentsAddExercise).setOnClickListener(this);
		// These views are final so the anonymous listener below can use them.
		final View advancedLayout = findViewById(R.id.manualEntryAdvancedView);
		final TextView advancedLabel = (TextView) findViewById(R.id.manualEntryAdvancedButtonLabel);
		final ImageView advancedIcon = (ImageView) findViewById(R.id.manualEntryAdvancedButtonIcon);

		View.OnClickListener advancedViewListener = new View.OnClickListener(){

			@Override
			public void onClick(View v){
				if(advancedLayout.getVisibility() == View.VISIBLE){
					advancedLayout.setVisibility(View.GONE);
					advancedLabel.setText("ADVANCED VIEW");
					advancedIcon.setImageResource(R.drawable.expander_ic_minimized);
				}
				else{
					// Expanding fades the advanced section in over 1500 ms; collapsing hides it at
					// once.
					AlphaAnimation animation = new AlphaAnimation(0F, 1F);
					animation.setDuration(1500);
					advancedLayout.startAnimation(animation);
					advancedLayout.setVisibility(View.VISIBLE);
					advancedLabel.setText("SIMPLE VIEW");
					advancedIcon.setImageResource(R.drawable.expander_ic_maximized);
					// The scroll waits 100 ms so the newly visible section has been laid out and
					// getBottom() reflects its height.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable(){

						@Override
						public void run(){
							findViewById(R.id.manualEntryScrollView).scrollTo(
									0, advancedLayout.getBottom() - advancedLabel.getHeight());
						}
					}, 100);
				}
			}
		};

		findViewById(R.id.manualEntryToggleAdvancedView).setOnClickListener(
				advancedViewListener);

		((SeekBar) findViewById(R.id.manualEntryIntensitySeekBar))
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar){}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar){}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
						// Maps progress to an intensity index by rounding up: progress 25 gives
						// ceil(2.5) = 3, and progress 0 gives 0.
						int intensity = (int) Math.ceil(progress / 10d);
						TextView label = (TextView) findViewById(R.id.manualEntryIntensityLabel);
						label.setText(Constants.INTENSITY_VALUES[intensity].toUpperCase());

						int colorCurrent = getResources().getColor(
								Constants.INTENSITY_COLORS[intensity]);
						label.setTextColor(colorCurrent);

						// The next color is clamped to the last array entry, so the highest
						// intensity never reads past the end of the array.
						int colorNext = getResources().getColor(
								Constants.INTENSITY_COLORS[Math.min(intensity + 1,
										Constants.INTENSITY_COLORS.length - 1)]);
						// ratio is 1 minus the position within the current step of ten: progress
						// 25 gives 0.5 and 27 gives 0.3. At exact multiples such as 20 it is 1,
						// and the modulo turns that into 0.
						float ratio = 1f - (progress % 10) / 10f;
						ratio %= 1;
						seekBar.getProgressDrawable().setColorFilter(
								Utils.blendColors(colorCurrent, colorNext, ratio),
								PorterDuff.Mode.SRC_IN);
					}
				});
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.manualEntryActivityButton:
				showChooseActivityDialog();
				break;
			case R.id.manualEntryTimePickerButton:
				showTimePicker();
				break;
			case R.id.manualEntryDatePickerButton:
				showDatePicker();
				break;
			case R.id.manualEntryCommentsAddExercise:
				openAddExercise();
				break;
			case R.id.manualEntryCancelButton:
				finish();
				break;
			case R.id.manualEntrySaveButton:
				handleSaveClick();
				break;
		}
	}

	private void handleSaveClick(){
		// save click
		Workout workout = workoutFromFields();

		// A null workout means validation failed and has already shown its toast, so the screen
		// stays open.
		if(workout != null){
			
			LogUtils.onEvent(this, "Manual Entry Save Click");

			saveWorkout(workout);
			// A sync with the workouts action starts after the local save, and RESULT_OK tells the
			// caller that a workout was stored.
			SyncService.start(this, "com.pelnenix.android.sync_workouts");
			Toast.makeText(this, "Workout successfully saved!", Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Reads an EditText as a double and truncates it, so "1.9" gives 1. Empty or unparseable text
	 * yields 0 after a log entry.
	 */
	private int getField(int id){
		int r = 0;
		r = (int) getDoubleField(id);
		return r;
	}

	private double getDoubleField(int id){
		double r = 0;
		try{
			r = Double.parseDouble(((EditText) findViewById(id)).getText().toString());
		}
		catch(NumberFormatException e){
			LogUtils.Logger.e(TAG, "Cannot parse field for integer value.");
		}
		return r;
	}

	/**
	 * The string-keyed overloads read values from the metric rows in mMetricAdapter rather than
	 * from views.
	 */
	private double getDoubleField(String id){
		return mMetricAdapter.getValueDouble(id);
	}

	private int getField(String id){
		return mMetricAdapter.getValueInt(id);
	}

	private Workout workoutFromFields(){
		Workout workout = null;

		final int hours = getField(R.id.manualEntryHours);
		final int minutes = getField(R.id.manualEntryMinutes);
		final int seconds = getField(R.id.manualEntrySeconds);
		// Converts to seconds: 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723.
		final int duration = hours * 3600 + minutes * 60 + seconds;
		final int averageHRM = getField("avg_hr");
		final int maxHRM = getField("max_hr");
		final int calories = getField("kcal");
		final int z0 = getField("z0");
		final int z1 = getField("z1");
		final int z2 = getField("z2");
		final int z3 = getField("z3");
		final double averageCad = getDoubleField("avg_cad");
		final String disciplineName = mActivityName;

		double distance = 0;
		// Distance is read only for activities that have one; otherwise it stays 0.
		if(Utils.workoutHasDistance(mActivityName)){

			// Distance text that cannot be parsed becomes 0.
			distance = Utils.parseDouble(
					((EditText) findViewById(R.id.manualEntryDistance)).getText()
							.toString(), 0);

			switch(((Spinner) findViewById(R.id.manualEntryDistanceUnits))
					.getSelectedItemPosition()){
				case 0:
					distance = UnitConversions.distanceKilometerToMeter(distance);
					break;
				case 1:
					distance = UnitConversions.distanceMileToMeter(distance);
					break;
				case 3:
					distance = UnitConversions.distanceYardToMeter(distance);
					break;
			}

			// Rounded to whole meters before the int cast, so 2.5 km gives 2500.
			distance = Math.round(distance);
		}

		String route = ((EditText) findViewById(R.id.manualEntryRoute)).getText()
				.toString();
		String comment = ((EditText) findViewById(R.id.manualEntryComments)).getText()
				.toString();

		// Uses the same rounding-up mapping as the seek bar listener, so the saved intensity
		// matches the label the user saw.
		int intensity = (int) Math.ceil(((SeekBar) findViewById(R.id.manualEntryIntensitySeekBar))
				.getProgress() / 10d);

		boolean isInfoCorrect = validateUploadData(disciplineName, duration, intensity);

		if(!isInfoCorrect){
			workout = null;
		}
		else{
			workout = new Workout(0, mDateTime, disciplineName, duration, calories, route,
					(int) distance, averageHRM, maxHRM, intensity, comment, z0, z1, z2,
					z3,
					averageCad);
			// For an edited workout, status 2 or 3 clears both ids. Any other status copies the
			// loaded workout's id and apiId, so addOrUpdateWorkout receives the same ids.
			if(mWorkout != null){
				if(mWorkout.getStatus() == 2
						|| mWorkout.getStatus() == 3){
					// start saving. remove existing apiId and Id, so new
					// workout is added
					workout.setId(0l);
					workout.setApiId(0l);
				}
				else{
					workout.setApiId(mWorkout.getApiId());
					workout.setId(mWorkout.getId());
				}
			}
			// Set last. It is null when no training zones were valid.
			workout.setHeartRateZone(zoneFromFields());
		}
		return workout;
	}

	/**
	 * If custom heart rate zone is active (present), read metrics and
	 * instantiate a new {@link HeartRateZone} object.
	 * 
	 * @return the read zone, or null if no custom zone is active
	 */
	private HeartRateZone zoneFromFields(){
		HeartRateZone zone = null;

		// Runs only when initHeartRateViews found valid zones. The minutes in each custom row are
		// multiplied by 60 back to seconds, and all ten slots are read.
		if(mTrainingZoneBundleId != 0){
			zone = new HeartRateZone(mTrainingZoneBundleId);

			for(int x = 1; x <= 10; x++){
				int value = mMetricAdapter.getValueInt("custom" + x) * 60;
				switch(x){
					case 10:
						zone.setX10(value);
						break;
					case 9:
						zone.setX9(value);
						break;
					case 8:
						zone.setX8(value);
						break;
					case 7:
						zone.setX7(value);
						break;
					case 6:
						zone.setX6(value);
						break;
					case 5:
						zone.setX5(value);
						break;
					case 4:
						zone.setX4(value);
						break;
					case 3:
						zone.setX3(value);
						break;
					case 2:
						zone.setX2(value);
						break;
					case 1:
						zone.setX1(value);
						break;
					default:

				}
			}
		}

		return zone;
	}

	private void showDatePicker(){
		// set current date
		DatePickerFragment datePicker = DatePickerFragment.newInstance(mDateTime.getYear(), mDateTime.getMonthOfYear() , mDateTime.getDayOfMonth());
		
		// The picker itself blocks future dates, while onTimeSet checks the time separately.
		datePicker.setOnDateSetListener(this);
		datePicker.setAllowDatesInTheFuture(false);
		datePicker.show(getSupportFragmentManager(), DatePickerFragment.class.getSimpleName());
	}

	private void showTimePicker(){
		// set current time
		TimePickerFragment timePicker = TimePickerFragment.newInstance(mDateTime.getHourOfDay(), mDateTime.getMinuteOfHour(), App.getFormat().getTime().equals("24H"));
		
		// The time picker uses 24-hour mode only when the app's time format is "24H".
		timePicker.setOnTimeSetListener(this);
		timePicker.show(getSupportFragmentManager(), TimePickerFragment.class.getSimpleName());
	}

	private void openAddExercise(){
		Intent intent = new Intent(this, ExerciseActivity.class);
		// The result comes back through onActivityResult with request code Request.EXERCISE.
		intent.putExtra("requestExercise", true);
		startActivityForResult(intent, Request.EXERCISE);
	}

	/**
	 * Public so it can be called with any view. It moves focus to that view and asks for the soft
	 * keyboard.
	 */
	public void focus(View layout){
		layout.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if(imm != null){
			imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Checks all three rules before returning, so one toast lists every missing item. An activity
	 * named "activity", in any letter case, counts as missing.
	 */
	private boolean validateUploadData(String disciplineName, int duration, int intensity){
		String str = "Insert required data:";
		boolean isInfoCorrect = true;

		if(disciplineName == null || "activity".equals(disciplineName.toLowerCase())){
			isInfoCorrect = false;
			str += "\n\t* activity";
		}
		if(duration == 0){
			isInfoCorrect = false;
			str += "\n\t* duration";
		}
		if(intensity == 0){
			isInfoCorrect = false;
			str += "\n\t* intesity";
		}

		if(!isInfoCorrect) Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		return isInfoCorrect;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Appends each returned exercise on its own line. With an empty comment the first exercise
		// gets no leading newline, so Squat and Lunge become "Squat", a newline, then "Lunge".
		if(requestCode == Request.EXERCISE && resultCode == RESULT_OK && data != null
				&& data.hasExtra("exercises")){
			EditText comment = ((EditText) findViewById(R.id.manualEntryComments));
			List<String> exercises = data.getStringArrayListExtra("exercises");
			String comments = comment.getText().toString();
			StringBuilder sb = new StringBuilder(comments);

			for(int i = 0; i < exercises.size(); i++){
				if(i == 0 && comments.length() == 0)
					sb.append(exercises.get(i));
				else
					sb.append("\n").append(exercises.get(i));
			}

			comment.setText(sb);
		}
	}

	/**
	 * Shows the distance row only for activities that have a distance, and preselects the unit
	 * from the app's units setting: "km" at position 0, "mi" at position 1. Any other setting
	 * leaves the spinner where it is.
	 */
	private void initDisciplineAndDistance(String disciplineName, Workout workout){
		initActivityName(disciplineName);
		if(Workout.hasDistance(disciplineName)){

			// workout has distance
			findViewById(R.id.manualEntryDistanceLayout).setVisibility(View.VISIBLE);

			EditText etDistance = (EditText) findViewById(R.id.manualEntryDistance);
			Spinner spinner = (Spinner) findViewById(R.id.manualEntryDistanceUnits);

			// set the string appropriately
			if(App.getFormat().getUnits().equals("km")){
				spinner.setSelection(0);
				// The distance text is filled only when editing a workout with a non-zero
				// distance.
				if(workout != null && workout.getDistance() != 0){
					etDistance.setText(distanceFormat.format(workout.getDistanceKM()));
				}
			}
			else if(App.getFormat().getUnits().equals("mi")){
				spinner.setSelection(1);
				if(workout != null && workout.getDistance() != 0){
					etDistance.setText(distanceFormat.format(workout.getDistanceMile()));
				}
			}
		}
		else{
			findViewById(R.id.manualEntryDistanceLayout).setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivitySelected(String name){
		// No workout is passed, so picking a new activity keeps any distance text already typed.
		initDisciplineAndDistance(name, null);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute){
		// Seconds and milliseconds are cleared. A result later than now is refused with a toast,
		// and mDateTime stays as it was.
		DateTime newTime = mDateTime.withTime(hourOfDay, minute, 0, 0);

		if(newTime.isAfterNow()){
			Toast.makeText(this, "Cannot set time in the future",
					Toast.LENGTH_SHORT).show();
		}
		else{
			mDateTime = newTime;
			((Button) findViewById(R.id.manualEntryTimePickerButton)).setText(Utils
					.getTimeFormatted(mDateTime));
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
		// Keeps the time of day and changes only the date.
		mDateTime = mDateTime.withDate(year, monthOfYear, dayOfMonth);
		((Button) findViewById(R.id.manualEntryDatePickerButton)).setText(Utils
				.getDateFormatted(mDateTime));
	}
	
@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;

		switch(item.getItemId()){
		// The action bar's home button closes the screen; any other item goes to the base class.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
