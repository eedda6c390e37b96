package com.pelnenix.android;

import android.content.Intent;

import com.pelnenix.android.activities.LauncherActivity;
import com.pelnenix.android.welcome.ui.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void withoutLoginTheLauncherOpensTheWelcomeScreen() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
		assertTrue(welcome.findViewById(R.id.welcomeLogInButton).isShown());
		assertTrue(welcome.findViewById(R.id.welcomeSignUpButton).isShown());
	}
}
