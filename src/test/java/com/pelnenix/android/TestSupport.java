package com.pelnenix.android;

import android.content.Context;

import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.User;
import com.pelnenix.android.utils.API;
import com.pelnenix.server.ApiServer;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Shared by the tests: the server stand-in on a free local port (the app's API and Google people
 * URLs point at it), an account with a stored login, and waiting for background work.
 */
public final class TestSupport {

	private static int sPort;

	private TestSupport() {
	}

	/** Starts the server stand-in once and points the app's settings at it. */
	public static synchronized int startServer() throws Exception {
		if (sPort == 0) {
			sPort = ApiServer.start(0);
		}
		System.setProperty("pelnenix.api.url", "http://localhost:" + sPort + "/");
		System.setProperty("pelnenix.google.url", "http://localhost:" + sPort + "/plus/v1/people");
		return sPort;
	}

	/** Registers a new account on the server through the app's API and stores its login as LoginHandler does. */
	public static Authentication logIn(Context context, String email) throws Exception {
		startServer();
		User user = new User("Test", "User", email, null, null, null);
		user.setPassword("password1");
		Authentication authentication = API.auth().register(user);
		context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
				.putString("status", authentication.getStatus())
				.putString("userName", authentication.getUserName())
				.putString("agreement", authentication.getAgreement())
				.putInt("user", authentication.getUser())
				.commit();
		return authentication;
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}
}
