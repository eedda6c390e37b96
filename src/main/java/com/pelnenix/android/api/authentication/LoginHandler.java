/*
 * Signs a user in from an Activity by one of three routes: a Google or Facebook
 * SocialAuthentication that obtains a token, or email with password. Each route checks the network
 * first, then runs an AuthenticationTask that sends the credentials through API.auth(...).login()
 * off the UI thread. An accepted result is stored in shared preferences and the social helper is
 * released. mSocialAuth holds the one active social helper, and the owning Activity must forward
 * onActivityResult to it and call cleanUp when done. Outcomes reach the caller only through
 * LoginListener.
 */
package com.pelnenix.android.api.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.library.utils.Logger;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.Utils;

import retrofit.RetrofitError;

public class LoginHandler implements SocialAuthentication.SocialTokenListener {

	private static final String TAG = LoginHandler.class.getSimpleName();
	
	/**
	 * Every outcome is reported through these callbacks, and each call site skips them when the
	 * listener is null.
	 */
	public interface LoginListener {
		public void onLoginSuccess(Authentication authentication);
		public void onLoginError(String msg);
		public void onLoginNetworkUnavailable();
	}
	
	private Activity mContext;
	private LoginListener mLoginListener;
	/**
	 * Social helper currently in progress, or null; it is replaced on each social login and
	 * cleared once a login is accepted or on cleanUp.
	 */
	private SocialAuthentication mSocialAuth;
	
	public LoginHandler(Activity loginActivity, LoginListener listener) {
		mContext = loginActivity;
		mLoginListener = listener;
	}
	
	public void logInWithGoogle() {
		authenticate(new GoogleAuth(mContext, this));
	}
	
	public void logInWithFacebook() {
		authenticate(new FacebookAuth(mContext, this));
	}
	
	public void logInWithEmailPassword(String email, String password) {
		executeAuthentication(email, password, null, null);
	}
	
	/**
	 * Without network the listener is told and no helper is created; otherwise any earlier helper
	 * is cleaned up first, so only one flow can deliver a token.
	 */
	private void authenticate(SocialAuthentication authentication) {
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			if (mLoginListener != null)
				mLoginListener.onLoginNetworkUnavailable();
		}
		else {
			cleanUpSocialAuthentication();
			mSocialAuth = authentication;
			mSocialAuth.authenticate();
		}
	}
	
	/**
	 * Only one credential set is expected to be non-null: email and password for a direct login,
	 * or one of the two tokens.
	 */
	private void executeAuthentication(String email, String password, String googleToken, String facebookToken) {
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			if (mLoginListener != null)
				mLoginListener.onLoginNetworkUnavailable();
		}
		else {
			Utils.execute(new AuthenticationTask(email, password, googleToken, facebookToken));
		}
	}
	
	@Override
	public void onTokenReceived(String token) {
		// The token is routed by the type of the active helper: a GoogleAuth sends it as
		// googleToken with facebookToken null, and a FacebookAuth the reverse; if mSocialAuth is
		// already null here, both tokens go out as null.
		executeAuthentication(null, null, mSocialAuth instanceof GoogleAuth ? token : null, mSocialAuth instanceof FacebookAuth ? token : null);
	}
	
	@Override
	public void onUnspecificError(Throwable e) {
		if (mLoginListener != null)
			mLoginListener.onLoginError(mContext.getString(R.string.login_error_unknown));
		// The cause is only logged, and the listener gets the generic unknown-login message.
		Logger.e(TAG, "Social authentication unhandled error", e);
	}
	
	@Override
	public void onUserCancelled(String msg) {
		if (mLoginListener != null)
			mLoginListener.onLoginError(msg);
	}
	
	private String getString(@StringRes int resourceId) {
		return mContext.getString(resourceId);
	}
	
	/**
	 * Writes status, user name, agreement and user id to the private "UserPrefs" file and the
	 * zones through PrefUtils. The default preferences get the user name and, only when a format
	 * is present, the units, date and time choices. App.setFormat receives the format even when it
	 * is null. Both editors use commit, which writes synchronously, and within this class it is
	 * called only from doInBackground.
	 */
	private void saveAuthenticationToPrefs(Authentication authentication) {
		SharedPreferences preferences = mContext.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("status", authentication.getStatus());
		editor.putString("userName", authentication.getUserName());
		editor.putString("agreement", authentication.getAgreement());
		editor.putInt("user", authentication.getUser());

		PrefUtils.saveDefaultZones(mContext, authentication.getZones());
		
		// Update default preferences
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor defaultEditor = defaultPreferences.edit();
		
		defaultEditor.putString("userName", authentication.getUserName());

		if (authentication.getFormat() != null) {
			defaultEditor.putString("unitsPreference", authentication.getFormat().getUnits());
			defaultEditor.putString("datePreference", authentication.getFormat().getDate());
			defaultEditor.putString("timePreference", authentication.getFormat().getTime());
		}
		
		defaultEditor.commit();
		
		editor.commit();
		
		App.setFormat(authentication.getFormat());
	}
	
	/**
	 * The Activity must forward its results here so the active helper can receive the results of
	 * screens it started; the call is ignored when no social login is active.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSocialAuth != null) {
			mSocialAuth.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Releases the active social helper; call it when the owning Activity no longer needs the
	 * login.
	 */
	public void cleanUp() {
		cleanUpSocialAuthentication();
	}
	
	private void cleanUpSocialAuthentication() {
		if (mSocialAuth != null) {
			mSocialAuth.cleanUp();
			mSocialAuth = null;
		}
	}
	
	/**
	 * The login call runs in doInBackground, and the outcome is reported from onPostExecute, which
	 * AsyncTask runs on the UI thread, so listener calls happen there.
	 */
	private class AuthenticationTask extends AsyncTask<Void, Void, Authentication> {
		
		private String email;
		private String password;
		private String googleToken;
		private String facebookToken;
		
		private AuthenticationTask(String email, String password, String googleToken, String facebookToken) {
			this.email = email;
			this.password = password;
			this.googleToken = googleToken;
			this.facebookToken = facebookToken;
		}

		@Override
		protected Authentication doInBackground(Void... params) {
			try {
				// Saving and cleanup happen here on the background thread before the result
				// reaches onPostExecute, so the preferences are committed by the time
				// onLoginSuccess fires; a null or rejected result skips both.
				Authentication authentication = API.auth(email, password, googleToken, facebookToken).login();
				if (authentication != null && authentication.wasAccepted()) {
					saveAuthenticationToPrefs(authentication);
					cleanUpSocialAuthentication();
				}
				return authentication;
			} catch (RetrofitError | NullPointerException e) {
				Logger.e(TAG, "Authentication failed", e);
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Authentication authentication) {
			super.onPostExecute(authentication);
			
			// Starts from the generic message, and only a recognised error code replaces it. For
			// example, "no_token_account" gives the Google message when googleToken was sent, the
			// Facebook message when facebookToken was sent, and stays generic otherwise.
			String errorMessage = getString(R.string.login_error_unknown);
			if (authentication != null) {
				if (authentication.wasAccepted()) {
					// Completed successfully!
					if (mLoginListener != null)
					    mLoginListener.onLoginSuccess(authentication);
					// Returning here keeps the success path from also reaching the error callback
					// below.
					return;
				}
				else {
					// Login error!
					if (authentication.getError() != null) {
						if ("invalid_password".equals(authentication.getError())) {
							errorMessage = getString(R.string.login_error_invalid_password);
						}
						else if ("no_email_account".equals(authentication.getError())) {
							errorMessage = getString(R.string.login_error_email_not_found);
						}
						else if ("no_token_account".equals(authentication.getError())) {
							if (googleToken != null) {
								errorMessage = getString(R.string.login_error_google_not_connected);
							}
							else if (facebookToken != null) {
								errorMessage = getString(R.string.login_error_facebook_not_connected);
							}
						}
						else if("invalid_token".equals(authentication.getError())) {}
					}
				}
			}
			// Error occurred!
			if (mLoginListener != null)
				mLoginListener.onLoginError(errorMessage);
		}
	}
}
