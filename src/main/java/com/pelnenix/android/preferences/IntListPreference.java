package com.pelnenix.android.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose values are numbers and stored as an int, for a setting read with
 * getInt (voiceFeedbackVolume).
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return shouldPersist() ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
	}
}
