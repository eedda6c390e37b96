/*
 * Checks the settings the app stores at start, and that a choice made on PreferencesActivity
 * reaches App.getFormat, PrefUtils and what DailyMetricsActivity shows. The second test changes
 * the global format through the units choice, so resetFormat restores the default after every
 * test. choose taps a ListPreference's row in the settings list and then picks the value in the
 * dialog that row opens.
 */
package com.pelnenix.android.profile;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.pelnenix.android.App;
import com.pelnenix.android.activities.DailyMetricsActivity;
import com.pelnenix.android.data.Format;
import com.pelnenix.android.preferences.PreferencesActivity;
import com.pelnenix.android.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.pelnenix.android.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings: what is chosen on the settings screen is what the code reads later. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * App.setFormat keeps its value past the end of a test; without this reset, the miles chosen
	 * below would carry into later tests.
	 */
	@After
	public void resetFormat() {
		App.setFormat(Format.defaultFormat());
	}

	@Test
	public void appStartStoresEveryReadSettingWithTheDefaultTheCodeUses() {
		// Each key is mapped to the value and type expected once the app has started: strings,
		// booleans and the int volume.
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("unitsPreference", "km");
		expected.put("datePreference", "dd.mm.yyyy");
		expected.put("timePreference", "24H");
		expected.put("heartRatePreference", "none");
		expected.put("countDownPreference", "10 seconds");
		expected.put("splitInterval", "1000");
		expected.put("workoutAudioPreference", false);
		expected.put("keepScreenAwakePreference", false);
		expected.put("voiceFeedbackVolume", 8);
		String[] items = {"Duration", "Distance", "HeartRate", "AvgHeartRate", "SplitHeartRate", "SplitDuration", "SplitDistance"};
		String[] labels = {"Time", "Distance", "Heart rate", "Average heart rate", "Split heart rate", "Split time", "Split distance"};
		// Seven voice-feedback items: indexes 0, 1 and 5 (Duration, Distance and SplitDuration)
		// are on by default, and each item also stores a label under its key with List appended.
		for (int i = 0; i < items.length; i++) {
			expected.put("voiceFeedback" + items[i], i == 0 || i == 1 || i == 5);
			expected.put("voiceFeedback" + items[i] + "List", labels[i]);
		}
		Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(app).getAll();
		for (Map.Entry<String, Object> entry : expected.entrySet()) {
			// The key is the failure message; a key that was never stored reads as null and fails.
			assertEquals(entry.getKey(), entry.getValue(), stored.get(entry.getKey()));
		}
	}

	@Test
	public void imperialUnitsChosenInSettingsChangeWhatTheDailyMetricsScreenShows() {
		// Before any change, the daily metrics screen shows kilograms.
		assertTrue(texts(Robolectric.buildActivity(DailyMetricsActivity.class).setup().get().findViewById(android.R.id.content)).contains("kg"));

		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		choose(settings, "unitsPreference", "mi");
		choose(settings, "datePreference", "mm/dd/yyyy");
		choose(settings, "voiceFeedbackVolume", "3");
		assertEquals("mi", App.getFormat().getUnits());
		assertEquals("mm/dd/yyyy", App.getFormat().getDate());
		// The stored 3 is returned instead of the 10 passed in.
		assertEquals(3, PrefUtils.getVoiceFeedbackVolume(app, 10));

		List<String> texts = texts(Robolectric.buildActivity(DailyMetricsActivity.class).setup().get().findViewById(android.R.id.content));
		// A screen built after the change shows pounds and no kilograms.
		assertTrue(texts.contains("lb"));
		assertFalse(texts.contains("kg"));
	}

	/** Taps the preference in the settings list and picks the value in its dialog, as the user does. */
	@SuppressWarnings("deprecation")
	private static void choose(PreferencesActivity settings, String key, String value) {
		// Found by its key; the cast holds only for list preferences.
		ListPreference preference = (ListPreference) settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matched by identity to find the preference's row in the list's adapter.
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		// Lets the dialog open before it is fetched.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// findIndexOfValue turns the value into its position in the dialog's list; for example, mi
		// becomes the row of the miles entry.
		dialog.getListView().performItemClick(null, preference.findIndexOfValue(value), 0);
		ShadowLooper.idleMainLooper();
		// The dialog closes once a value is picked.
		assertFalse(dialog.isShowing());
	}
}
