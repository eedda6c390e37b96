/*
 * Robolectric tests of the sign-up form on WelcomeActivity, opened through WelcomeFlow.open with
 * the sign-up button. Tests fill the form with fill, click sign up, and judge the result in one of
 * three ways. These are field errors read through error, dialogs read through
 * WelcomeFlow.dialogMessage, or a finished sign-up followed into the main screen and confirmed by
 * logging in on the server with API.auth. The Google and Facebook tests first let the screen fill
 * the form from an AccountManager account, and waitForProfile holds them until the first name
 * arrives.
 */
package com.pelnenix.android.welcome;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.TestSupport;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.welcome.ui.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static com.pelnenix.android.Screens.text;
import static com.pelnenix.android.Screens.type;
import static com.pelnenix.android.welcome.WelcomeFlow.click;
import static com.pelnenix.android.welcome.WelcomeFlow.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign up with the form, or pre-filled from Google or Facebook. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Types the four sign-up fields in form order; tests use it for both valid and invalid input.
	 */
	private static void fill(WelcomeActivity welcome, String firstName, String lastName, String email, String password) {
		type(welcome, R.id.registerFirstName, firstName);
		type(welcome, R.id.registerLastName, lastName);
		type(welcome, R.id.registerEmail, email);
		type(welcome, R.id.registerPassword, password);
	}

	@Test
	public void signUpWithTheFormOpensTheMainScreen() throws Exception {
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeSignUpButton);
		// The first name is typed with spaces around it, and the stored user name shows them
		// removed.
		fill(welcome, " Kati ", "Kask", "kati.kask@signup.example", "password22");
		click(welcome, R.id.registerSignUpButton);

		WelcomeFlow.mainScreen(welcome);
		assertEquals("Kati Kask", PrefUtils.getUserName(app));
		// Logging in on the server with the new email and password returns accepted, so the
		// account exists there and not only on the device.
		assertEquals("accepted", API.auth("kati.kask@signup.example", "password22", null, null).login().getStatus());
	}

	@Test
	public void formValidationShowsTheFirstInvalidFieldAndSendsNothing() throws Exception {
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeSignUpButton);
		// Every field but the last name is invalid at first, and errors are checked one field at a
		// time, fixing each before the next click.
		fill(welcome, "   ", "Kask", "invalid@", "short");
		click(welcome, R.id.registerSignUpButton);
		assertEquals(app.getString(R.string.fragment_signup_form_invalid_first_name), error(welcome, R.id.registerFirstName));

		type(welcome, R.id.registerFirstName, "Kati");
		click(welcome, R.id.registerSignUpButton);
		assertEquals(app.getString(R.string.fragment_signup_form_invalid_email), error(welcome, R.id.registerEmail));

		type(welcome, R.id.registerEmail, "kati@form.example");
		// Padded with spaces this password is eleven characters long, yet it is still rejected.
		type(welcome, R.id.registerPassword, "  1234567  ");
		click(welcome, R.id.registerSignUpButton);
		assertEquals(app.getString(R.string.fragment_signup_form_invalid_password), error(welcome, R.id.registerPassword));
		// The progress view stays GONE, and the server answering no_email_account for these
		// details shows nothing was registered.
		assertEquals(View.GONE, welcome.findViewById(R.id.registerProgressView).getVisibility());
		assertEquals("no_email_account", API.auth("kati@form.example", "  1234567  ", null, null).login().getError());
	}

	/**
	 * Reads the field's error text, or null when the field shows none.
	 */
	private static String error(WelcomeActivity welcome, int id) {
		CharSequence error = ((TextView) welcome.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void signUpErrors() throws Exception {
		WelcomeFlow.register("taken@signup.example", null, null);
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeSignUpButton);
		fill(welcome, "Kati", "Kask", "taken@signup.example", "password22");
		click(welcome, R.id.registerSignUpButton);
		// The exists message and the back-to-login line arrive in one dialog, joined by a newline.
		assertEquals(app.getString(R.string.register_error_email_exists) + "\n" + app.getString(R.string.register_back_to_login), dialogMessage());

		// With the network cut and a free email, the dialog mentions the internet connection, no
		// agreement is stored, and the form remains visible.
		Screens.cutNetwork();
		type(welcome, R.id.registerEmail, "free@signup.example");
		click(welcome, R.id.registerSignUpButton);
		assertTrue(dialogMessage().contains("internet connection"));
		assertNull(PrefUtils.getAgreement(app));
		assertTrue(welcome.findViewById(R.id.registerFieldsContainer).isShown());
	}

	/**
	 * Polls through TestSupport.waitFor until the first-name field holds the expected text, then
	 * requires the social buttons to be INVISIBLE rather than GONE.
	 */
	private static void waitForProfile(final WelcomeActivity welcome, final String firstName) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return firstName.equals(text(welcome, R.id.registerFirstName));
			}
		});
		assertEquals(View.INVISIBLE, welcome.findViewById(R.id.registerSocialButtonsLayout).getVisibility());
	}

	@Test
	public void signUpPreFilledFromGoogle() throws Exception {
		WelcomeFlow.addAccount("liis.saar@google.example", "com.google");
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeSignUpButton);
		click(welcome, R.id.registerGoogleButton);
		WelcomeFlow.chooseGoogleAccount(welcome, "liis.saar@google.example");
		// After the chooser is answered, the form fills with first name, last name and the
		// account's email.
		waitForProfile(welcome, "Liis");
		assertEquals("Saar", text(welcome, R.id.registerLastName));
		assertEquals("liis.saar@google.example", text(welcome, R.id.registerEmail));

		type(welcome, R.id.registerPassword, "password22");
		click(welcome, R.id.registerSignUpButton);
		WelcomeFlow.mainScreen(welcome);
		// The new server account logs in by its google: token alone, with no email or password.
		assertEquals("accepted", API.auth(null, null, "google:liis.saar@google.example", null).login().getStatus());
	}

	@Test
	public void signUpPreFilledFromFacebook() throws Exception {
		WelcomeFlow.addAccount("jaan.mets@facebook.example", "com.facebook.auth.login");
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeSignUpButton);
		click(welcome, R.id.registerFacebookButton);
		// The Facebook pre-fill is expected to give the first name in lower case.
		waitForProfile(welcome, "jaan");
		assertEquals("jaan.mets@facebook.example", text(welcome, R.id.registerEmail));

		type(welcome, R.id.registerPassword, "password22");
		click(welcome, R.id.registerSignUpButton);
		WelcomeFlow.mainScreen(welcome);
		// The new server account logs in by its facebook: token alone.
		assertEquals("accepted", API.auth(null, null, null, "facebook:jaan.mets@facebook.example").login().getStatus());
	}

	@Test
	public void socialAccountAlreadyConnectedShowsItsMessage() throws Exception {
		// Another server account already holds the facebook: token for the device account added
		// next.
		WelcomeFlow.register("other@signup.example", null, "facebook:old@facebook.example");
		WelcomeFlow.addAccount("old@facebook.example", "com.facebook.auth.login");
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeSignUpButton);
		click(welcome, R.id.registerFacebookButton);
		waitForProfile(welcome, "old");
		type(welcome, R.id.registerLastName, "User");
		type(welcome, R.id.registerPassword, "password22");
		click(welcome, R.id.registerSignUpButton);
		// The server refuses the token as already connected, shown with the same back-to-login
		// line as a taken email.
		assertEquals(app.getString(R.string.register_error_facebook_connected) + "\n" + app.getString(R.string.register_back_to_login), dialogMessage());
	}
}
