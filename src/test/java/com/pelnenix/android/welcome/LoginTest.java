/*
 * Robolectric tests of the welcome screen's login paths. Each test reaches WelcomeActivity through
 * LauncherActivity with WelcomeFlow.open, which also starts the test server. It then types into
 * fields, clicks, and reads back dialogs, view state or the next activity. Server accounts are
 * created beforehand with WelcomeFlow.register, which always sets password1 and one fixed first
 * and last name; Google and Facebook accounts go into the shadow AccountManager with addAccount. A
 * successful login is recognised by WelcomeFlow.mainScreen, after which PrefUtils shows the stored
 * agreement, user id and name.
 */
package com.pelnenix.android.welcome;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.Screens;
import com.pelnenix.android.activities.PelnenixActivity;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.welcome.ui.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.pelnenix.android.Screens.text;
import static com.pelnenix.android.Screens.type;
import static com.pelnenix.android.welcome.WelcomeFlow.click;
import static com.pelnenix.android.welcome.WelcomeFlow.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen, log in by email and password, Google or Facebook, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void welcomeButtonsOpenTheFormsAndBackBringsThemBack() throws Exception {
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeLogInButton);
		View buttons = welcome.findViewById(R.id.welcomeInitialButtonsLayout);
		// The log-in button swaps the initial buttons for the login form inside the same activity.
		assertTrue(welcome.findViewById(R.id.loginEmailEditText).isShown());
		assertFalse(buttons.isShown());

		// loginNoAccount replaces the login form with the register form; the email field is gone
		// from the view tree, so findViewById returns null rather than a hidden view.
		click(welcome, R.id.loginNoAccount);
		assertTrue(welcome.findViewById(R.id.registerFirstName).isShown());
		assertNull(welcome.findViewById(R.id.loginEmailEditText));

		// Back brings the initial buttons back, and the main looper is idled so work posted by the
		// back press runs before the checks.
		welcome.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(buttons.isShown());
		assertNull(welcome.findViewById(R.id.registerFirstName));
	}

	@Test
	public void logInWithEmailAndPasswordOpensTheMainScreen() throws Exception {
		// register gives the account password1, the same password typed below.
		WelcomeFlow.register("mari.tamm@login.example", null, null);
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeLogInButton);
		type(welcome, R.id.loginEmailEditText, "mari.tamm@login.example");
		type(welcome, R.id.loginPasswordEditText, "password1");
		click(welcome, R.id.loginLogInButton);

		// mainScreen waits for the welcome screen to finish and returns the PelnenixActivity
		// started after it.
		PelnenixActivity main = WelcomeFlow.mainScreen(welcome);
		assertNotNull(PrefUtils.getAgreement(app));
		int user = PrefUtils.getUserId(app);
		assertTrue(user > 0);
		// The preference name and the database profile both come from the name the account was
		// registered with.
		assertEquals("Mari Tamm", PrefUtils.getUserName(app));
		assertEquals("Mari", ((App) app).getDataController().loadMemberProfileFromDatabase(user, false, false).getFirstName());
		assertFalse(main.isFinishing());
	}

	@Test
	public void loginErrorsShowTheirOwnMessages() throws Exception {
		WelcomeFlow.register("known@login.example", null, null);
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeLogInButton);

		type(welcome, R.id.loginEmailEditText, "known@login.example");
		// A password of only spaces counts as missing credentials.
		type(welcome, R.id.loginPasswordEditText, "  ");
		click(welcome, R.id.loginLogInButton);
		// Each dialogMessage call dismisses the dialog it read, so the next call waits for a new
		// dialog rather than rereading this one.
		assertEquals(app.getString(R.string.activity_login_credentials_empty), dialogMessage());

		// A wrong password both shows its message and empties the password field.
		type(welcome, R.id.loginPasswordEditText, "wrong-password");
		click(welcome, R.id.loginLogInButton);
		assertEquals(app.getString(R.string.login_error_invalid_password), dialogMessage());
		assertEquals("", text(welcome, R.id.loginPasswordEditText));

		// An email the server does not know gives its own message, distinct from a wrong password.
		type(welcome, R.id.loginEmailEditText, "nobody@login.example");
		type(welcome, R.id.loginPasswordEditText, "password1");
		click(welcome, R.id.loginLogInButton);
		assertEquals(app.getString(R.string.login_error_email_not_found), dialogMessage());

		// With the network cut, valid credentials give a message mentioning the internet
		// connection, no agreement is stored, and the form stays visible for another try.
		Screens.cutNetwork();
		type(welcome, R.id.loginEmailEditText, "known@login.example");
		type(welcome, R.id.loginPasswordEditText, "password1");
		click(welcome, R.id.loginLogInButton);
		assertTrue(dialogMessage().contains("internet connection"));
		assertNull(PrefUtils.getAgreement(app));
		assertTrue(welcome.findViewById(R.id.loginFieldsContainer).isShown());
	}

	@Test
	public void logInWithGoogle() throws Exception {
		// The server account holds a google: token for the address, and the same address is added
		// as a com.google account, so choosing it logs in.
		WelcomeFlow.register("mari@google.example", "google:mari@google.example", null);
		WelcomeFlow.addAccount("mari@google.example", "com.google");
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeLogInButton);
		click(welcome, R.id.loginLogInGoogleButton);
		// chooseGoogleAccount checks that the screen asked with request code 801 and answers with
		// the account name.
		WelcomeFlow.chooseGoogleAccount(welcome, "mari@google.example");

		WelcomeFlow.mainScreen(welcome);
		assertNotNull(PrefUtils.getAgreement(app));
	}

	@Test
	public void googleAccountUnknownToTheServerIsNotConnected() throws Exception {
		// The account exists only on the device, with nothing registered on the server, so the
		// screen reports it as not connected.
		WelcomeFlow.addAccount("stranger@google.example", "com.google");
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeLogInButton);
		click(welcome, R.id.loginLogInGoogleButton);
		WelcomeFlow.chooseGoogleAccount(welcome, "stranger@google.example");
		assertEquals(app.getString(R.string.login_error_google_not_connected), dialogMessage());
	}

	@Test
	public void logInWithFacebook() throws Exception {
		// For Facebook no chooser is answered: the click alone logs in once a
		// com.facebook.auth.login account matches the server's facebook: token.
		WelcomeFlow.register("mari@facebook.example", null, "facebook:mari@facebook.example");
		WelcomeFlow.addAccount("mari@facebook.example", "com.facebook.auth.login");
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeLogInButton);
		click(welcome, R.id.loginLogInFacebookButton);

		WelcomeFlow.mainScreen(welcome);
		assertNotNull(PrefUtils.getAgreement(app));
	}

	@Test
	public void forgotPasswordOpensTheBrowser() throws Exception {
		WelcomeActivity welcome = WelcomeFlow.open(R.id.welcomeLogInButton);
		click(welcome, R.id.loginForgotPassword);
		// The forgot-password link starts an ACTION_VIEW intent for the site's forgot-password
		// page rather than a screen of the app.
		Intent browser = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.trainingsite.example/forgotpassword", browser.getDataString());
	}
}
