package com.pelnenix.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.android.activities.LauncherActivity;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.services.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Acting on the app's screens as the user does, and running the syncs they ask for; shared by every area. */
public final class Screens {

	private Screens() {
	}

	/** Starts the app as Android does; with a stored login the launcher opens the main screen. */
	public static PelnenixActivity mainScreen() {
		Robolectric.buildActivity(LauncherActivity.class).setup();
		return next(PelnenixActivity.class);
	}

	/** The intent of the activity started last, which must be of the class. */
	public static Intent started(Class<?> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the activity started last (asserting its class). */
	public static <T extends Activity> T next(Class<T> type) {
		return Robolectric.buildActivity(type, started(type)).setup().get();
	}

	/** Waits for the SyncService start with the action ("sync_workouts", ...), passing over other service starts. */
	public static Intent askedSync(String action) throws Exception {
		final String wanted = "com.pelnenix.android." + action;
		final Intent[] asked = new Intent[1];
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent intent;
				while (asked[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
					if (intent.getComponent().getClassName().equals(SyncService.class.getName()) && wanted.equals(intent.getAction())) {
						asked[0] = intent;
					}
				}
				return asked[0] != null;
			}
		});
		return asked[0];
	}

	/** Runs the sync the app asked for with the action, as the system would. */
	public static void sync(String action) throws Exception {
		Robolectric.buildIntentService(SyncService.class, askedSync(action)).handleIntent();
	}

	/** Takes the device off the network; answers the network it had. */
	public static NetworkInfo cutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		return network;
	}

	/** Puts the device back on the network that cutNetwork answered. */
	public static void restoreNetwork(NetworkInfo network) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network);
	}

	/** Taps the view that opens the date picker, picks the day (month 1..12) and taps Set. */
	public static void pickDate(Activity activity, int id, int year, int month, int day) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month - 1, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The texts of the visible TextViews, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** The options menu the screen builds; null when it offers no Delete. */
	public static MenuItem deleteItem(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.menu_delete);
	}

	/** Menu Delete, then Delete in the confirmation dialog. */
	public static void delete(Activity activity) {
		activity.onOptionsItemSelected(deleteItem(activity));
		confirm();
	}

	/** Taps the positive button of the dialog shown last. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
