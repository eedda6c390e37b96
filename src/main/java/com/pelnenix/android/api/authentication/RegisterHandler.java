/*
 * Creates an account from an Activity. A Google or Facebook SocialAuthentication first fetches a
 * profile, which comes back as a User carrying the matching token and is handed to the listener so
 * the caller can complete it. The caller then passes a User to registerUser. A RegisterTask sends
 * it through API.auth().register off the UI thread, and on acceptance saves the session to
 * preferences, releases the social helper and starts the member profile download. The owning
 * Activity must forward onActivityResult and call cleanUp.
 */
package com.pelnenix.android.api.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.User;
import com.pelnenix.android.library.utils.Logger;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.API;
import com.pelnenix.android.utils.PrefUtils;
import com.pelnenix.android.utils.SyncUtils;
import com.pelnenix.android.utils.Utils;

import retrofit.RetrofitError;

public class RegisterHandler implements SocialAuthentication.SocialProfileListener {

	private static final String TAG = RegisterHandler.class.getSimpleName();
	
	/**
	 * When the account already exists, onRegisterUserExists is called instead of onRegisterError,
	 * and it gets the User that was sent.
	 */
	public interface RegisterListener {
		public void onRegisterSuccess(Authentication authentication);
		public void onRegisterError(String msg);
		public void onProfileReceived(User user);
		public void onRegisterUserExists(User newUser, String msg);
		public void onRegisterNetworkUnavailable();
	}
	
	private RegisterListener mRegisterListener;
	private Activity mContext;
	/**
	 * Active profile helper, or null; at most one exists at a time because each register-with call
	 * cleans up the previous one first.
	 */
	private SocialAuthentication mSocialAuth;
	
	public RegisterHandler(RegisterListener registerListener, Activity registerActivity) {
		mRegisterListener = registerListener;
		mContext = registerActivity;
	}
	
	/**
	 * Only asks Facebook for the profile; no account is created until registerUser is called with
	 * the completed User.
	 */
	public void registerWithFacebook() {
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			if (mRegisterListener != null)
				mRegisterListener.onRegisterNetworkUnavailable();
		}
		else {
			cleanUpSocialAuthentication();
			mSocialAuth = new FacebookAuth(mContext, this);
			mSocialAuth.getProfile();
		}
	}
	
	public void registerWithGoogle() {
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			if (mRegisterListener != null)
				mRegisterListener.onRegisterNetworkUnavailable();
		}
		else {
			cleanUpSocialAuthentication();
			mSocialAuth = new GoogleAuth(mContext, this);
			mSocialAuth.getProfile();
		}
	}
	
	public void registerUser(User user) {
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			if (mRegisterListener != null)
				mRegisterListener.onRegisterNetworkUnavailable();
		}
		else {
			Logger.d(TAG, "Register user: " + user);
			Utils.execute(new RegisterTask(user));
		}
	}
	
	/**
	 * Network work and saving run in doInBackground, while onPostExecute, on the UI thread, maps
	 * the server's error code to a message and a listener call.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Authentication> {

		private User user;
		
		private RegisterTask(User user) {
			this.user = user;
		}
		
		@Override
		protected Authentication doInBackground(Void... params) {
			Authentication authentication;
			try {
				authentication = API.auth().register(user);
				if (authentication != null && authentication.wasAccepted()) {
					saveAuthenticationToPrefs(authentication);
					cleanUpSocialAuthentication();
					// Started only after both preference files are committed, using the new user
					// id and agreement string from the response.
					SyncUtils.downloadMemberProfile(mContext, authentication.getUser(), authentication.getAgreement());
				}
			} catch (RetrofitError | NullPointerException e) {
				Logger.e(TAG, "Register failed", e);
				authentication = null;
			}
			return authentication;
		}
		
		@Override
		protected void onPostExecute(Authentication authentication) {
			super.onPostExecute(authentication);
			
			String errorMessage = mContext.getString(R.string.register_error_unknown);
			if (authentication != null) {
				if (authentication.wasAccepted()) {
					// Completed successfully!
					if (mRegisterListener != null)
						mRegisterListener.onRegisterSuccess(authentication);
					return;
				}
				else {
					// Register error!
					if(authentication.getError() != null) {
						// When the email is taken, the listener gets onRegisterUserExists with the
						// submitted user and the method returns; with no listener the code falls
						// through to the final null check, which also does nothing.
						if("email_account_exists".equals(authentication.getError())) {
							errorMessage = mContext.getString(R.string.register_error_email_exists);
							if (mRegisterListener != null) {
								mRegisterListener.onRegisterUserExists(user, errorMessage);
								return;
							}
						}
						else if("token_account_exists".equals(authentication.getError())) {
							// The message names the provider whose token the user carried, with
							// Google checked first; with neither token it stays the generic
							// unknown message.
							if (user.getGoogleToken() != null) {
								errorMessage = mContext.getString(R.string.register_error_google_connected);
							}
							else if (user.getFacebookToken() != null) {
								errorMessage = mContext.getString(R.string.register_error_facebook_connected);
							}
							if (mRegisterListener != null) {
								mRegisterListener.onRegisterUserExists(user, errorMessage);
								return;
							}
						}
						else if("invalid_email".equals(authentication.getError())) {
							errorMessage = mContext.getString(R.string.register_error_invalid_email);
						}
						else if("invalid_password".equals(authentication.getError())) {
							errorMessage = mContext.getString(R.string.register_error_invalid_password);
						}	
					}				
				}
			}
			// Reached for a null result, for invalid_email or invalid_password, and for any
			// unrecognised or absent error code.
			if (mRegisterListener != null)
				mRegisterListener.onRegisterError(errorMessage);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSocialAuth != null) {
			mSocialAuth.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void cleanUp() {
		cleanUpSocialAuthentication();
	}
	
	private void cleanUpSocialAuthentication() {
		if (mSocialAuth != null) {
			mSocialAuth.cleanUp();
			mSocialAuth = null;
		}
	}
	
	@Override
	public void onProfileReceived(final User user, String token) {
		if (mRegisterListener != null) {
			if (mSocialAuth instanceof GoogleAuth) {
				user.setGoogleToken(token);
			}
			else if (mSocialAuth instanceof FacebookAuth) {
				user.setFacebookToken(token);
			}

			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRegisterListener.onProfileReceived(user);
				}
			});
		}
	}
	
	@Override
	public void onUnspecificError(Throwable e) {
		if (mRegisterListener != null) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRegisterListener.onRegisterError(mContext.getString(R.string.register_error_unknown));
				}
			});
		}
	}
	
	@Override
	public void onUserCancelled(final String msg) {
		if (mRegisterListener != null) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRegisterListener.onRegisterError(msg);
				}
			});
		}
	}
	
	/**
	 * Same writes as on login: "UserPrefs" gets status, user name, agreement and user id, and the
	 * default preferences get the user name and any format fields. Both commit synchronously, and
	 * within this class it is called only from doInBackground.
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
}
