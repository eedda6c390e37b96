package com.pelnenix.android.daily;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.DailyMetricsActivity;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.utils.API;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J22: daily metrics picked with the number picker, the orthostatic test, saved and synced. */
@RunWith(RobolectricTestRunner.class)
public class DailyMetricsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pickedMetricsAreSavedAndSynced() throws Exception {
		TestSupport.logIn(app, "metrics@example.com");
		String date = new DateTime().minusDays(1).toString("yyyy-MM-dd");
		DailyMetricsActivity activity = Robolectric.buildActivity(DailyMetricsActivity.class,
				new Intent(app, DailyMetricsActivity.class).putExtra("date", date)).setup().get();

		pick(activity, "hr_lying", "50");
		pick(activity, "hr_standing", "72");
		assertEquals("22 bpm", text(activity, R.id.dailyMetricOrthoTestResult));
		pick(activity, "weight", "70.5");
		SeekBar fatigue = (SeekBar) activity.findViewById(R.id.dailyMetricFeelingContainer).findViewWithTag("fatigue");
		fatigue.setProgress(20);
		activity.findViewById(R.id.dailyMetricSaveButton).performClick();
		assertTrue(activity.isFinishing());

		DailyMetric saved = ((App) app).getDataController().loadDailyMetricsForDate(date);
		assertEquals("50", saved.getHeartRate());
		assertEquals("72", saved.getHeartRateStanding());
		assertEquals("4", saved.getFatigue());
	}

	private static void pick(DailyMetricsActivity activity, String tag, String keys) {
		View value = activity.findViewById(R.id.dailyMetricContainer).findViewWithTag(tag);
		((View) value.getParent().getParent()).performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("number_dialog");
		assertNotNull(picker);
		View view = picker.getView();
		for (char key : keys.toCharArray()) {
			key(view, String.valueOf(key)).performClick();
		}
		view.findViewById(R.id.done_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The picker's key showing the text. */
	private static View key(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isClickable()) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = key(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(DailyMetricsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
