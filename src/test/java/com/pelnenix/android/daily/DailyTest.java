/*
 * Tests the daily metrics screen and the daily note screen through the taps a user makes. A metric
 * value is entered by tapping its cell and typing keys on the number picker dialog: pick finds the
 * dialog by its fragment tag, key finds each key, and value finds a metric's text by tag. Saved
 * metrics and notes are uploaded by running SyncService directly with the sync_all action, then
 * read back through the app's API client. Each logged-in test registers its own account.
 */
package com.pelnenix.android.daily;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.DailyMetricsActivity;
import com.pelnenix.android.activities.DailyNoteActivity;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.DailyNote;
import com.pelnenix.android.services.SyncService;
import com.pelnenix.android.utils.API;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Daily metrics (number picker, orthostatic test) and the daily note: saved and synced. */
@RunWith(RobolectricTestRunner.class)
public class DailyTest {

	/** The sync the main screen starts: it uploads the metrics and notes. */
	private static final String SYNC_ALL = "com.pelnenix.android.sync_all";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Yesterday, not today, because the metrics test later opens today's screen to see yesterday's
	 * values as hints.
	 */
	private final DateTime yesterday = new DateTime().minusDays(1);

	@Test
	public void pickedMetricsAreSavedSyncedAndHintTheNextDay() throws Exception {
		TestSupport.logIn(app, "metrics@example.com");
		DailyMetricsActivity activity = open(yesterday);
		// Lying 50 and standing 72 give an orthostatic result of 72 - 50 = 22 bpm, checked next.
		pick(activity, "hr_lying", "50");
		pick(activity, "hr_standing", "72");
		assertEquals("22 bpm", Screens.text(activity, R.id.dailyMetricOrthoTestResult));
		pick(activity, "weight", "70.5");
		((SeekBar) activity.findViewById(R.id.dailyMetricFeelingContainer).findViewWithTag("fatigue")).setProgress(20);
		activity.findViewById(R.id.dailyMetricSaveButton).performClick();
		// A successful save finishes the screen.
		assertTrue(activity.isFinishing());

		String date = yesterday.toString("yyyy-MM-dd");
		// handleIntent runs the sync in this thread, so the server already holds the upload when
		// it is read next.
		Robolectric.buildIntentService(SyncService.class, new Intent().setAction(SYNC_ALL)).handleIntent();
		List<DailyMetric> server = API.get(app).metrics(date);
		assertEquals(1, server.size());
		// getHeartRate carries the lying value, 50.
		assertEquals("50", server.get(0).getHeartRate());
		assertEquals("4", server.get(0).getFatigue());
		// The weight comes back as text, so it is parsed and compared within 0.001.
		assertEquals(70.5, Double.parseDouble(server.get(0).getWeight()), 0.001);

		// Today has no metrics yet, so the lying cell shows yesterday's 50 only as a hint, and the
		// orthostatic average is the single day's 22 bpm.
		DailyMetricsActivity today = open(new DateTime());
		assertEquals("50", value(today, "hr_lying").getHint().toString());
		assertEquals("22 bpm", Screens.text(today, R.id.dailyMetricOrthoAvgResult));
	}

	@Test
	public void aDayWithoutMetricsStartsEmptyAfterADateChange() throws Exception {
		// Two days ago gets a saved weight, so switching from there to yesterday shows whether the
		// screen clears values instead of carrying them over.
		DateTime before = yesterday.minusDays(1);
		DailyMetricsActivity first = open(before);
		pick(first, "weight", "70.5");
		first.findViewById(R.id.dailyMetricSaveButton).performClick();

		DailyMetricsActivity activity = open(before);
		// onDateSet is called directly, with no picker view, as the date change.
		activity.onDateSet(null, yesterday.getYear(), yesterday.getMonthOfYear(), yesterday.getDayOfMonth());
		assertEquals("", value(activity, "weight").getText().toString());
		activity.findViewById(R.id.dailyMetricSaveButton).performClick();
		DailyMetric saved = ((App) app).getDataController().loadDailyMetricsForDate(yesterday.toString("yyyy-MM-dd"));
		// Either no row for yesterday or a row without a weight passes; both mean the 70.5 of the
		// day before was not carried over.
		assertTrue(saved == null || saved.getWeight() == null);
	}

	@Test
	public void valuesOutsideAMetricsRangeAreRefused() throws Exception {
		// No login is needed: these values are only checked on the screen and never synced.
		DailyMetricsActivity activity = open(yesterday);
		// 300 is outside the lying heart rate range, so Done is refused and the dialog stays open.
		DialogFragment picker = pick(activity, "hr_lying", "300");
		assertTrue(picker.getDialog().isShowing());
		// "-" is the cell's text while it has no value.
		assertEquals("-", value(activity, "hr_lying").getText().toString());
		// The refused dialog is dismissed by hand; left open, the next findFragmentByTag could
		// return it instead of the new picker.
		picker.dismiss();

		// 24 hours of sleep is accepted: Done closes the picker, so its fragment is no longer
		// added.
		assertFalse(pick(activity, "sleep_hours", "24").isAdded());
		// 25 is refused, and the cell keeps the 24 accepted before.
		assertTrue(pick(activity, "sleep_hours", "25").getDialog().isShowing());
		assertEquals("24", value(activity, "sleep_hours").getText().toString());
	}

	@Test
	public void notesAreSavedShownAgainAndSynced() throws Exception {
		TestSupport.logIn(app, "note@example.com");
		DailyNoteActivity activity = openNote();
		Screens.type(activity, R.id.dailyNotePrivateNote, "Slept badly");
		Screens.type(activity, R.id.dailyNoteCoachNote, "Easy run instead of intervals");
		activity.findViewById(R.id.dailyNoteSaveButton).performClick();
		// A successful save reports with this toast.
		assertEquals("Daily note saved", ShadowToast.getTextOfLatestToast());

		// A second screen for the same day reads both notes back from the database.
		DailyNoteActivity again = openNote();
		assertEquals("Slept badly", Screens.text(again, R.id.dailyNotePrivateNote));
		assertEquals("Easy run instead of intervals", Screens.text(again, R.id.dailyNoteCoachNote));

		// Notes go up with the same sync_all upload as the metrics.
		Robolectric.buildIntentService(SyncService.class, new Intent().setAction(SYNC_ALL)).handleIntent();
		List<DailyNote> server = API.get(app).notes("2024-03-05");
		assertEquals(1, server.size());
		assertEquals("Slept badly", server.get(0).getPrivateNote());
		assertEquals("Easy run instead of intervals", server.get(0).getCoachNote());
	}

	/**
	 * The note screen uses the fixed day 2024-03-05 in its "date" extra.
	 */
	private DailyNoteActivity openNote() {
		return Robolectric.buildActivity(DailyNoteActivity.class,
				new Intent(app, DailyNoteActivity.class).putExtra("date", "2024-03-05")).setup().get();
	}

	private DailyMetricsActivity open(DateTime date) {
		return Robolectric.buildActivity(DailyMetricsActivity.class,
				new Intent(app, DailyMetricsActivity.class).putExtra("date", date.toString("yyyy-MM-dd"))).setup().get();
	}

	/**
	 * Metric values are found by tag inside dailyMetricContainer; the tag is the metric's key,
	 * such as "hr_lying".
	 */
	private static TextView value(DailyMetricsActivity activity, String tag) {
		return (TextView) activity.findViewById(R.id.dailyMetricContainer).findViewWithTag(tag);
	}

	/** Taps the metric's cell, types the keys on the number picker and taps Done. */
	private static DialogFragment pick(DailyMetricsActivity activity, String tag, String keys) {
		// The tagged view is the value text inside a cell; climbing parents up to metricCellRoot
		// reaches the view that takes the tap.
		View cell = value(activity, tag);
		while (cell.getId() != R.id.metricCellRoot) {
			cell = (View) cell.getParent();
		}
		cell.performClick();
		// Idling lets the dialog fragment's transaction commit so findFragmentByTag can see it.
		ShadowLooper.idleMainLooper();
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("number_dialog");
		// Each character is one key tap, so "70.5" taps 7, 0, . and 5.
		for (char key : keys.toCharArray()) {
			key(picker.getView(), String.valueOf(key)).performClick();
		}
		// Done is tapped whatever the value; pick returns the fragment so callers can check
		// whether it closed or stayed open.
		picker.getView().findViewById(R.id.done_button).performClick();
		ShadowLooper.idleMainLooper();
		return picker;
	}

	/**
	 * Depth-first search for a clickable TextView whose text equals the key. The first match in
	 * layout order wins, and null is returned when nothing matches.
	 */
	private static View key(View view, String text) {
		if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The ViewGroup check sits in the loop condition, so leaf views skip the loop.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = key(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
