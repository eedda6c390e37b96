/*
 * Base for a provider helper bound to an Activity. The handlers pair getProfile with a
 * SocialProfileListener that receives a User and token, and authenticate with a
 * SocialTokenListener that receives a token. Both listeners report cancellation or failure through
 * the shared base interface. The owner forwards onActivityResult and calls cleanUp when done.
 */
package com.pelnenix.android.api.authentication;

import android.app.Activity;
import android.content.Intent;

import com.pelnenix.android.data.User;

public abstract class SocialAuthentication {

	public interface SocialAuthenticationListener {
		public void onUserCancelled(String msg);
		public void onUnspecificError(Throwable e);
	}
	
	public interface SocialProfileListener extends SocialAuthenticationListener {
		public void onProfileReceived(User user, String token);
	}
	
	public interface SocialTokenListener extends SocialAuthenticationListener {
		public void onTokenReceived(String token);
	}
	
	protected SocialAuthentication(Activity activity, SocialAuthenticationListener authenticationListener) {
		mActivity = activity;
		mAuthenticationListener = authenticationListener;
	}
	
	public Activity mActivity;
	public SocialAuthenticationListener mAuthenticationListener;
	
	public abstract void getProfile();
	public abstract void authenticate();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void cleanUp();
}
