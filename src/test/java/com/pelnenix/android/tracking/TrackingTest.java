package com.pelnenix.android.tracking;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.activities.WorkoutActivity;
import com.pelnenix.android.activities.WorkoutSummaryActivity;
import com.pelnenix.android.data.Waypoint;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.db.DataController;
import com.pelnenix.android.fragments.ChooseActivityFragment;
import com.pelnenix.android.fragments.WorkoutStopDialogFragment;
import com.pelnenix.android.helpers.HeartRateZoneCalculator;
import com.pelnenix.android.services.TrackingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import zephyr.android.HxMBT.BTClient;

import static com.pelnenix.android.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records workouts from WorkoutActivity through TrackingService, fed with GPS fixes through the system
 * LocationManager and heart-rate packets through the Zephyr device stand-in. The helpers package reads the
 * clock through Robolectric (instrumented), so stopwatch and waypoint times follow the looper clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelnenix.android.helpers")
public class TrackingTest {

	/** 0.0001 degrees of latitude at 59 N, in metres. */
	private static final double STEP = 11.14;

	private final Application app = RuntimeEnvironment.getApplication();
	private DataController dc;
	private WorkoutActivity activity;
	private ServiceController<TrackingService> service;

	/** Posted behind the screen's commands: the service has handled them when it arrives. */
	public static class Drained {
		final CountDownLatch latch = new CountDownLatch(1);

		public void onEventBackgroundThread(Drained event) {
			event.latch.countDown();
		}
	}

	@Before
	public void setUp() {
		SystemClock.setCurrentTimeMillis((System.currentTimeMillis() / 1000 + 1) * 1000);
		// Frames run as the clock moves on (not on each idle, which moves the clock on by a frame)
		ShadowChoreographer.setPaused(true);
		dc = ((App) app).getDataController();
		prefs().putString("countDownPreference", "0 seconds").commit();
	}

	private android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/**
	 * Runs what is due on the main thread, then on each handler thread in the order of their names (each kept
	 * paused between these calls), so threads whose timers fall due together always run in the same order.
	 */
	private static void idleAll() {
		shadowOf(Looper.getMainLooper()).idle();
		TreeMap<String, HandlerThread> threads = new TreeMap<String, HandlerThread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof HandlerThread && thread.isAlive()) {
				threads.put(thread.getName() + thread.getId(), (HandlerThread) thread);
			}
		}
		for (HandlerThread thread : threads.values()) {
			ShadowLooper looper = shadowOf(thread.getLooper());
			if (!looper.isPaused()) {
				looper.pause();
			}
			looper.idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the clock on in steps of 100 ms (the service's timer tick), letting every thread catch up at
	 * each step, so timers of all threads run at the same clock readings every time.
	 */
	private static void pass(long millis) {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			idleAll();
		}
	}

	private void drain() throws Exception {
		Drained drained = new Drained();
		EventBus.getDefault().register(drained);
		EventBus.getDefault().post(drained);
		assertTrue(drained.latch.await(10, TimeUnit.SECONDS));
		EventBus.getDefault().unregister(drained);
		idleAll();
	}

	private Intent nextService(Class<?> type) {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		return intent;
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(WorkoutActivity.class, intent).setup().get();
		service = Robolectric.buildService(TrackingService.class, nextService(TrackingService.class)).create().startCommand(0, 1);
		pass(100);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		drain();
		pass(100);
	}

	private void feed(double lat, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(24.0);
		location.setAccuracy(accuracy);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idleAll();
	}

	/** Feeds route points from..to-1 (0.0001 degrees apart), one per 3 s tick. */
	private void run(int from, int to) {
		for (int i = from; i < to; i++) {
			feed(59.0 + i * 0.0001, 5);
			pass(3000);
		}
	}

	/** Stop, set the intensity in the stop dialog and save: the workout the summary opens with. */
	private Workout stopAndSave() throws Exception {
		click(R.id.workoutStopStartButton);
		WorkoutStopDialogFragment dialog = (WorkoutStopDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(WorkoutStopDialogFragment.class.getSimpleName());
		((SeekBar) dialog.getView().findViewById(R.id.workoutStopDialogIntensity)).setProgress(50);
		dialog.getView().findViewById(R.id.workoutStopDialogSaveButton).performClick();
		drain();
		Intent summary = shadowOf(activity).getNextStartedActivity();
		assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
		return dc.loadWorkoutById(summary.getLongExtra("workoutId", 0), true, false);
	}

	private static List<Double> latitudes(Workout workout) {
		List<Double> result = new ArrayList<Double>();
		for (Waypoint waypoint : workout.getWaypoints()) {
			result.add(waypoint.hasCoordinates() ? Math.round((waypoint.getLat() - 59.0) * 10000) / 1.0 : null);
		}
		return result;
	}

	@Test
	public void fedRouteBecomesASavedWorkoutAndAsksForItsUpload() throws Exception {
		TestSupport.logIn(app, "runner@example.com");
		PelnenixActivity main = Screens.mainScreen();
		shadowOf(main).clickMenuItem(R.id.mainMenuTracking);
		pass(100);
		ChooseActivityFragment chooser = (ChooseActivityFragment) main.getSupportFragmentManager()
				.findFragmentByTag(ChooseActivityFragment.class.getSimpleName());
		StickyListHeadersListView sports = (StickyListHeadersListView) chooser.getView().findViewById(R.id.chooseActivityStickyList);
		assertEquals("Running", sports.getItemAtPosition(0));
		shadowOf(sports.getWrappedList()).performItemClick(0);
		open(shadowOf(main).getNextStartedActivityForResult().intent);
		click(R.id.workoutStopStartButton);
		run(0, 6);
		pass(100);
		assertEquals("0.056", text(activity, R.id.workoutMiddleFieldValue));

		Workout workout = stopAndSave();
		assertEquals(0, (int) workout.getStatus());
		assertEquals(18, (int) workout.getDuration());
		assertEquals((int) (5 * STEP), (int) workout.getDistance());
		assertEquals(5, (int) workout.getIntensity());
		assertEquals(Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0, 5.0), latitudes(workout));
		// the upload is the sync's job (welcome.LogOutAndSyncTest)
		Screens.askedSync("sync_workouts");
	}

	@Test
	public void countDownThenPausedTimeAndFixesAreLeftOut() throws Exception {
		prefs().putString("countDownPreference", "3 seconds").commit();
		open(new Intent(app, WorkoutActivity.class).putExtra("activity", "Running"));
		click(R.id.workoutStopStartButton);
		pass(3000);
		assertEquals("GO", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextView)).getText());
		run(0, 3);
		click(R.id.workoutPauseResumeButton);
		assertEquals("Resume", text(activity, R.id.workoutPauseResumeButtonLabel));
		feed(59.01, 5);
		pass(60000);
		click(R.id.workoutPauseResumeButton);
		run(3, 6);

		Workout workout = stopAndSave();
		assertEquals(18, (int) workout.getDuration());
		assertEquals(Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0, 5.0), latitudes(workout));
	}

	@Test
	public void inaccurateFixesAndGpsSpikesAreLeftOutOfTheRoute() throws Exception {
		open(new Intent(app, WorkoutActivity.class).putExtra("activity", "Running"));
		click(R.id.workoutStopStartButton);
		feed(59.5, 41); // over 40 m: not taken
		pass(3000);
		feed(59.4, 30); // the better fix of a tick wins
		pass(1000);
		feed(59.0, 5);
		pass(2000);
		run(1, 6);
		feed(59.0106, 5); // a 1.1 km jump in 3 s, and the jump back: the spike is dropped
		pass(3000);
		feed(59.0007, 12); // strength 3 of 5
		pass(3000);
		assertEquals(R.color.holo_orange_light, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.signalStrengthBar3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.color.transparent, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.signalStrengthBar4)).getDrawable()).getCreatedFromResId());

		Workout workout = stopAndSave();
		assertEquals(Arrays.asList(0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 7.0), latitudes(workout));
		assertEquals((int) (7 * STEP), (int) workout.getDistance());
	}

	@Test
	public void voiceFeedbackAtAKilometreSplit() throws Exception {
		prefs().putBoolean("workoutAudioPreference", true).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		open(new Intent(app, WorkoutActivity.class).putExtra("activity", "Running"));
		click(R.id.workoutStopStartButton);
		for (int i = 0; i <= 30; i++) {
			feed(59.0 + i * 0.0003, 5);
			pass(3000);
		}
		// 33.4 m a tick: the 1000 m mark falls 89.8 s in, told at the tick of 93 s
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Arrays.asList("Time", "1 minute", "33 seconds", "Distance", "1 kilometre", "Split time", "1 minute",
				"30 seconds"), shadowOf(tts).getSpokenTextList());
	}

	@Test
	public void plannedWorkoutWithoutDistanceRecordsHeartRateZones() throws Exception {
		prefs().putString("heartRatePreference", "zephyr").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		app.getSharedPreferences("UserPrefs", 0).edit()
				.putString("default_zones", "{\"z1_start\":120,\"z2_start\":140,\"z3_start\":160}").commit();
		Workout plan = new Workout(3, "Yoga");
		plan.setComment("Sun salutations");
		dc.addOrUpdateWorkout(plan);

		open(new Intent(app, WorkoutActivity.class).putExtra("planId", plan.getId()));
		assertEquals("Sun salutations", text(activity, R.id.workoutComments));
		click(R.id.workoutStopStartButton);
		for (int bpm : new int[] {100, 100, 100, 150, 150, 150}) {
			for (int i = 0; i < 5; i++) {
				BTClient.receivePacket(0x26, new byte[] {(byte) bpm});
			}
			pass(3000);
		}
		assertEquals("150", text(activity, R.id.workoutHRMValue));

		Workout workout = stopAndSave();
		assertNotEquals(plan.getId(), workout.getId());
		assertEquals("Yoga", workout.getActivityName());
		assertEquals("Sun salutations", workout.getComment());
		assertEquals(0, (int) workout.getDistance());
		assertEquals(125, (int) workout.getAverageHR());
		assertEquals(150, (int) workout.getMaxHR());
		assertEquals(3, (int) dc.loadWorkoutById(plan.getId(), false, false).getStatus());
		// 100/100 pairs below Z1 (6 s), the 100/150 pair averages 125 (Z1, 3 s), 150/150 pairs in Z2 (6 s)
		assertEquals(Arrays.asList(6, 3, 6, 0), new HeartRateZoneCalculator().calculate(app, workout.getWaypoints()));
	}
}
