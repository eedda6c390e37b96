package com.pelnenix.android.daily;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.services.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Acting on the daily screens as the user does, and running the sync they start. */
final class Screens {

	private Screens() {
	}

	/** Starts the activity the screen started last (asserting its class). */
	static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the SyncService start the screen made, which must be for the action. */
	static void sync(String action) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
		assertEquals("com.pelnenix.android." + action, intent.getAction());
		Robolectric.buildIntentService(SyncService.class, intent).handleIntent();
	}

	/** Taps the view that opens the date picker, picks the day (month 1..12) and taps Set. */
	static void pickDate(Activity activity, int id, int year, int month, int day) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month - 1, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return text(activity.findViewById(android.R.id.content), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The options menu the screen builds; null when it offers no Delete. */
	static android.view.MenuItem deleteItem(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.menu_delete);
	}

	/** Menu Delete, then Delete in the confirmation dialog. */
	static void delete(Activity activity) {
		activity.onOptionsItemSelected(deleteItem(activity));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
