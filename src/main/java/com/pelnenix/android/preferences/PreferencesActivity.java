package com.pelnenix.android.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelnenix.android.R;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.utils.LogUtils;

/**
 * Settings screen opened from the drawer. Shows both preference files whose defaults App applies;
 * a changed setting hands the display format to App at once (PelnenixActivity.loadFormat, as at
 * the main screen's start).
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		addPreferencesFromResource(R.xml.preferences_voice_feedback);
		LogUtils.onEvent(this, LogUtils.LogEvent.PREFERENCES_ACTIVITY);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtils.onStartSession(this);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		LogUtils.onEndSession(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
		PelnenixActivity.loadFormat(this);
	}
}
