/*
 * Drives ManualEntryActivity in three ways: as a new entry opened from the toolbar, as the editor
 * a workout summary opens, and as the caller of the exercise picker. It checks toasts, stored
 * workouts and the server copy. For every test the Joda clock is fixed at NOW, so the times shown
 * and the future-time check are predictable, and the default format makes distances read in
 * kilometres. newEntry builds the screen as the toolbar opens it, and choose picks a sport in the
 * chooser that screen opens with.
 */
package com.pelnenix.android.summary;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.ExerciseActivity;
import com.pelnenix.android.activities.ManualEntryActivity;
import com.pelnenix.android.activities.WorkoutSummaryActivity;
import com.pelnenix.android.compatlibrary.fragments.TimePickerFragment;
import com.pelnenix.android.data.Exercise;
import com.pelnenix.android.data.Format;
import com.pelnenix.android.data.Workout;
import com.pelnenix.android.db.DataController;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.PrefUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.pelnenix.android.Screens.text;
import static com.pelnenix.android.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManualEntryTest {

	/** "Now" for these tests: Wednesday 15 May 2024, noon. */
	private static final DateTime NOW = new DateTime(2024, 5, 15, 12, 0);

	private App app;
	private DataController dc;

	@Before
	public void setUp() {
		app = (App) RuntimeEnvironment.getApplication();
		dc = app.getDataController();
		App.setFormat(Format.defaultFormat());
		// Freezes Joda's clock for every DateTime.now() call; tearDown must undo this, or later
		// tests keep seeing this time.
		DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
	}

	@After
	public void tearDown() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	/** The new-entry screen as the toolbar opens it. */
	private ManualEntryActivity newEntry() {
		return Robolectric.buildActivity(ManualEntryActivity.class,
				new Intent(app, ManualEntryActivity.class).putExtra("openFrom", "open_from_menu")).setup().get();
	}

	/** Taps the sport in the chooser that a new entry opens with. */
	private static void choose(ManualEntryActivity entry, String sport) {
		// The sport chooser is taken as the first fragment the screen holds.
		DialogFragment chooser = (DialogFragment) entry.getSupportFragmentManager().getFragments().get(0);
		// The sticky-header list wraps a plain ListView whose items are the sport names.
		ListView list = ((StickyListHeadersListView) chooser.getDialog().findViewById(R.id.chooseActivityStickyList))
				.getWrappedList();
		for (int i = 0; i < list.getCount(); i++) {
			// Clicks each row equal to the name; if the sport is missing, nothing is clicked.
			if (sport.equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
			}
		}
		// Runs the work the pick posted so the button and fields update.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void manualEntryIsSavedAndAsksForItsUpload() throws Exception {
		TestSupport.logIn(app, "manual@example.com");
		ManualEntryActivity entry = newEntry();
		choose(entry, "Running");
		// The chosen sport shows in capitals, and running shows a distance field.
		assertEquals("RUNNING", text(entry, R.id.manualEntryActivityButton));
		assertTrue(entry.findViewById(R.id.manualEntryDistanceLayout).isShown());
		type(entry, R.id.manualEntryMinutes, "45");
		type(entry, R.id.manualEntrySeconds, "30");
		type(entry, R.id.manualEntryDistance, "8.5");
		type(entry, R.id.manualEntryRoute, "Park");
		type(entry, R.id.manualEntryComments, "easy");
		((SeekBar) entry.findViewById(R.id.manualEntryIntensitySeekBar)).setProgress(50);
		// The seek bar's 50 is stored as intensity 5.
		entry.findViewById(R.id.manualEntrySaveButton).performClick();

		assertEquals("Workout successfully saved!", ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
		List<Workout> saved = dc.loadWorkoutsByStatus(0, false, false);
		assertEquals(1, saved.size());
		// 45 min 30 s is 2730 s, and 8.5 km is 8500 m.
		assertEquals(2730, saved.get(0).getDuration().intValue());
		assertEquals(8500, saved.get(0).getDistance().intValue());
		assertEquals(5, saved.get(0).getIntensity().intValue());
		// Checks name, route and comment in one assertion by joining them with spaces.
		assertEquals("Running Park easy", saved.get(0).getActivityName() + " " + saved.get(0).getRouteName() + " " + saved.get(0).getComment());
		// the upload is the sync's job (welcome.LogOutAndSyncTest)
		Screens.askedSync("sync_workouts");
	}

	@Test
	public void workoutEditedFromItsSummaryKeepsItsIdsAndIsUploadedAgain() throws Exception {
		TestSupport.logIn(app, "edit@example.com");
		// Started three hours before NOW and lasting 3600 s over 25000 m, which the editor must
		// show as 1 h 00 min 00 s, 25 km and 09:00.
		Workout w = new Workout(0, NOW.minusHours(3), "Cycling", 3600, 600, "Coast", 25000, 120, 150, 4, "flat",
				0, 0, 0, 0, 0d);
		dc.addOrUpdateWorkout(w);
		// The upload gives the workout the server id compared after the edit.
		SyncService.syncWorkouts(app, PrefUtils.getUserId(app), PrefUtils.getAgreement(app));
		long apiId = dc.loadWorkoutById(w.getId(), false, false).getApiId();

		WorkoutSummaryActivity summary = Robolectric.buildActivity(WorkoutSummaryActivity.class,
				new Intent(app, WorkoutSummaryActivity.class).putExtra("workoutId", w.getId())).setup().get();
		shadowOf(summary).clickMenuItem(R.id.menu_edit);
		// The edit menu only starts the editor; its intent is used to build the screen here.
		ManualEntryActivity entry = Robolectric.buildActivity(ManualEntryActivity.class,
				shadowOf(summary).getNextStartedActivity()).setup().get();
		assertEquals("CYCLING", text(entry, R.id.manualEntryActivityButton));
		assertEquals(Arrays.asList("1", "00", "00", "25", "09:00", "flat"), Arrays.asList(text(entry, R.id.manualEntryHours),
				text(entry, R.id.manualEntryMinutes), text(entry, R.id.manualEntrySeconds), text(entry, R.id.manualEntryDistance),
				text(entry, R.id.manualEntryTimePickerButton), text(entry, R.id.manualEntryComments)));
		type(entry, R.id.manualEntryComments, "flat, windy");
		entry.findViewById(R.id.manualEntrySaveButton).performClick();

		Workout saved = dc.loadWorkoutById(w.getId(), false, false);
		assertEquals("flat, windy", saved.getComment());
		// Same row, same server id and still one done workout, so saving changed the workout
		// instead of adding one.
		assertEquals(apiId, saved.getApiId());
		assertEquals(1, dc.loadWorkoutsByStatus(0, false, false).size());
		Screens.sync("sync_workouts");
		// The server lists done workouts by day; NOW's day holds only this one.
		List<Workout> onServer = API.get(app).done("2024-05-15");
		assertEquals(1, onServer.size());
		assertEquals("flat, windy", onServer.get(0).getComment());
	}

	@Test
	public void entryWithMissingOrZeroFieldsOrAFutureTimeIsNotSaved() {
		ManualEntryActivity entry = newEntry();
		entry.findViewById(R.id.manualEntrySaveButton).performClick();
		// An empty entry names all three missing items in one toast, and the text is matched
		// exactly as the screen writes it.
		assertEquals("Insert required data:\n\t* activity\n\t* duration\n\t* intesity", ShadowToast.getTextOfLatestToast());

		choose(entry, "Yoga");
		// Yoga hides the distance field.
		assertFalse(entry.findViewById(R.id.manualEntryDistanceLayout).isShown());
		type(entry, R.id.manualEntryHours, "0");
		// 0 h 00 min is a zero duration and counts as missing; sport and intensity are set, so
		// only the duration is listed.
		type(entry, R.id.manualEntryMinutes, "00");
		((SeekBar) entry.findViewById(R.id.manualEntryIntensitySeekBar)).setProgress(30);
		entry.findViewById(R.id.manualEntrySaveButton).performClick();
		assertEquals("Insert required data:\n\t* duration", ShadowToast.getTextOfLatestToast());
		assertFalse(entry.isFinishing());
		// Nothing is stored, and the screen stays open.
		assertEquals(0, dc.loadWorkoutsByStatus(0, false, false).size());

		// The time picker turns down a time later than now and keeps the time shown
		entry.findViewById(R.id.manualEntryTimePickerButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog picker = (TimePickerDialog) ((TimePickerFragment) entry.getSupportFragmentManager()
				.findFragmentByTag(TimePickerFragment.class.getSimpleName())).getDialog();
		// 13:15 is after the fixed 12:00, so the choice is refused and the button keeps 12:00.
		picker.updateTime(13, 15);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cannot set time in the future", ShadowToast.getTextOfLatestToast());
		assertEquals("12:00", text(entry, R.id.manualEntryTimePickerButton));
	}

	@Test
	public void exercisesPickedForTheCommentAreAddedLineByLine() {
		for (String exercise : new String[] {"Squat 5x5", "Push-ups 3x20", "Plank 1 min"}) {
			// Stored in this order; the picker lists them by name as Plank, Push-ups, Squat.
			dc.addOrUpdateExerciseToDatabase(new Exercise(0, 0, exercise));
		}
		ManualEntryActivity entry = newEntry();
		type(entry, R.id.manualEntryComments, "Gym");
		entry.findViewById(R.id.manualEntryCommentsAddExercise).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
		// The picker is started for a result with request code 6, and its intent is used again
		// when the result is handed back.
		assertEquals(6, pick.requestCode);

		// The exercise list (sorted by name) as a picker: tick the first two and insert them
		ExerciseActivity exercises = Robolectric.buildActivity(ExerciseActivity.class, pick.intent).setup().get();
		ExpandableListView list = (ExpandableListView) exercises.findViewById(R.id.exerciseListView);
		// With group 0 expanded, row 0 is the group header, and rows 1 and 2 are its first two
		// exercises, Plank and Push-ups.
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		for (int row : new int[] {1, 2}) {
			list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		}
		exercises.findViewById(R.id.exerciseInsertButton).performClick();
		assertTrue(exercises.isFinishing());

		ShadowActivity picker = shadowOf(exercises);
		// The two activities were built separately, so the picker's result is handed back to the
		// entry by hand.
		shadowOf(entry).receiveResult(pick.intent, picker.getResultCode(), picker.getResultIntent());
		// Each picked exercise goes on its own line after the text already typed.
		assertEquals("Gym\nPlank 1 min\nPush-ups 3x20", text(entry, R.id.manualEntryComments));
	}
}
