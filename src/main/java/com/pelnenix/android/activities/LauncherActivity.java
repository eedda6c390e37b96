/*
 * Picks the first real screen at app start: PelnenixActivity when PrefUtils holds an agreement
 * value, otherwise WelcomeActivity. Then it finishes itself so it does not stay in the back stack.
 */
package com.pelnenix.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.welcome.ui.main.WelcomeActivity;

public class LauncherActivity extends PelnenixBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		if (PrefUtils.getAgreement(this) != null) {
			intent = new Intent(this, PelnenixActivity.class);
		} else {
			intent = new Intent(this, WelcomeActivity.class);
		}
        // CLEAR_TOP removes any copy of the target already on the stack, so exactly one fresh
        // instance ends up on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
	}

}
