/*
 * Application subclass that sets up app-wide services at process start and holds state shared by
 * all screens. onCreate opens the DataController first, then initializes Joda time zone data, maps
 * the monospace, sans-serif and serif families to Roboto font types through FontUtils, installs
 * the default EventBus, seeds preference defaults once, and registers an OkHttp loader with Glide.
 * The display Format is held in a static field that is created lazily, so isImperial and every
 * caller of getFormat read the same instance until setFormat replaces it.
 */
package com.pelnenix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.pelnenix.android.activities.LauncherActivity;
import com.pelnenix.android.data.Format;
import com.pelnenix.android.db.DataController;
import com.pelnenix.android.library.utils.FontUtils;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.text.DecimalFormat;

import net.danlew.android.joda.JodaTimeAndroid;

public class App extends Application {

	///////////////////////////////////////////////////////////////////////////////////////
	// Constants and fields
	///////////////////////////////////////////////////////////////////////////////////////
	public static final boolean FLURRY_LOG = true;

	/**
	 * Passed to all three EventBus flags in initEventBus, so while false, missing subscribers and
	 * subscriber exceptions are neither logged nor rethrown.
	 */
	public static final boolean LOCAL_LOG = false;

	/**
	 * "#.###" prints at most three fraction digits and drops trailing zeros, e.g. 2.5 prints as
	 * "2.5" and 2.34567 as "2.346"; DF2 and DF1 do the same with two and one digits.
	 */
	public static final DecimalFormat DF3 = new DecimalFormat("#.###");

	public static final DecimalFormat DF2 = new DecimalFormat("#.##");

	public static final DecimalFormat DF1 = new DecimalFormat("#.#");

	private static Format sFormat;

	private DataController mDataController;

	///////////////////////////////////////////////////////////////////////////////////////
	// Static methods
	///////////////////////////////////////////////////////////////////////////////////////

	public static boolean isImperial() {
		// Only the exact string "mi" counts as imperial; any other units value is treated as
		// metric.
		final String units = getFormat().getUnits();
		return units.equals("mi");
	}

	public static Format getFormat() {
		if (sFormat == null) {
			sFormat = Format.defaultFormat();
		}
		return sFormat;
	}

	public static void setFormat(final Format format) {
		// A null argument keeps the current format, or the lazily created default, instead of
		// clearing the field.
		sFormat = format == null ? getFormat() : format;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Instance methods
	///////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Opened before anything else, so screens reach an open controller from their first
		// lifecycle call.
		getDataController().open();
		JodaTimeAndroid.init(this);
		overrideFonts();
		initEventBus();
		initPreferences();
		initImageLoader();
	}

	private void overrideFonts() {
		FontUtils.setDefaultFont(this, Typeface.MONOSPACE, FontUtils.FontType.ROBOTO_CONDENSED);
		FontUtils.setDefaultFont(this, Typeface.SANS_SERIF, FontUtils.FontType.ROBOTO_REGULAR);
		FontUtils.setDefaultFont(this, Typeface.SERIF, FontUtils.FontType.ROBOTO_LIGHT);
	}

	public void initPreferences() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is written by setDefaultValues, so after the first run the defaults are not
		// applied again. Both calls pass readAgain = true because the first call sets the flag,
		// and without it the second file would be skipped.
		final boolean hasSetDefaultValues = preferences.getBoolean(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, false);
		if (!hasSetDefaultValues) {
			PreferenceManager.setDefaultValues(this, R.xml.preferences_voice_feedback, true);
			PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
		}
	}

	/**
	 * Synchronized so concurrent first calls share a single controller instead of each creating
	 * one.
	 */
	public synchronized DataController getDataController() {
		if (mDataController == null) {
			mDataController = new DataController(this);
		}
		return mDataController;
	}

	private void initImageLoader() {
		// Routes every GlideUrl image load through OkHttp instead of Glide's default stack.
		Glide.get(this).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());
	}

	/**
	 * Initializes default EventBus
	 */
	private void initEventBus() {
		EventBus.builder()
				.logNoSubscriberMessages(LOCAL_LOG)
				.logSubscriberExceptions(LOCAL_LOG)
				.throwSubscriberException(LOCAL_LOG)
				.installDefaultEventBus();
	}

	/**
	 * CLEAR_TOP with NEW_TASK starts the launcher at the root of its task, and the calling
	 * activity is finished as well.
	 */
	public void restart(Activity activity) {
		final Intent mStartActivity = new Intent(activity, LauncherActivity.class);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mStartActivity);
		activity.finish();
	}
}
