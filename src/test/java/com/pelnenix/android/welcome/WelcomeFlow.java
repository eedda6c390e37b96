package com.pelnenix.android.welcome;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.activities.LauncherActivity;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.data.User;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.welcome.ui.main.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen as a user reaches it from the app's start, and the answers it gives. */
final class WelcomeFlow {

	/** Starts the app (no login stored), opens the welcome screen and presses one of its buttons. */
	static WelcomeActivity open(int button) throws Exception {
		TestSupport.startServer();
		Robolectric.buildActivity(LauncherActivity.class).setup();
		WelcomeActivity welcome = Screens.next(WelcomeActivity.class);
		welcome.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return welcome;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a dialog, returns its message and closes it. */
	static String dialogMessage() throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.dismiss();
		return message;
	}

	/** Waits for the restart after a login, follows it through LauncherActivity and starts the main screen. */
	static PelnenixActivity mainScreen(WelcomeActivity welcome) throws Exception {
		final Activity from = welcome;
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return from.isFinishing();
			}
		});
		Robolectric.buildActivity(LauncherActivity.class, Screens.started(LauncherActivity.class)).setup();
		return Screens.next(PelnenixActivity.class);
	}

	static void addAccount(String name, String type) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, type));
	}

	/** Answers the Google account chooser the screen opened (request 801) with the given account. */
	static void chooseGoogleAccount(WelcomeActivity welcome, String email) {
		ShadowActivity.IntentForResult chooser = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(801, chooser.requestCode);
		shadowOf(welcome).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
	}

	/** An account registered on the server the way another device would: by password or by a token. */
	static void register(String email, String googleToken, String facebookToken) throws Exception {
		TestSupport.startServer();
		User user = new User("Mari", "Tamm", email, null, null, null);
		user.setPassword("password1");
		user.setGoogleToken(googleToken);
		user.setFacebookToken(facebookToken);
		assertEquals("accepted", API.auth().register(user).getStatus());
	}
}
