/*
 * Signs the user in through the SimpleFacebook library and reports either the access token or a
 * mapped User profile, depending on which listener the constructor received. authenticate() and
 * getProfile() both install a configuration with the app id, package namespace and public-profile
 * permission, then start login. On login, a token listener gets the session token, while a profile
 * listener triggers a second request for name, gender, email, birthday and a 440x440 square
 * picture. Failures, exceptions and refused permissions go to mAuthenticationListener, when it is
 * non-null, as errors or cancellations. The hosting activity must forward onActivityResult, and
 * cleanUp releases the library instance and drops the activity and listener references.
 */
package com.pelnenix.android.api.authentication;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.android.R;
import com.pelnenix.android.data.User;
import com.pelnenix.android.library.utils.Logger;
import com.pelnenix.android.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class FacebookAuth extends SocialAuthentication {

    private static final String TAG = FacebookAuth.class.getSimpleName();

    // -------------------------------------------------------------------------------------
    // Parameters
    // -------------------------------------------------------------------------------------

    private static final Permission[] PERMISSIONS = new Permission[]{
            Permission.PUBLIC_PROFILE
    };

    // -------------------------------------------------------------------------------------
    // CLASS
    // -------------------------------------------------------------------------------------

    private SocialTokenListener mSocialTokenListener;
    /**
     * Each constructor fills only one of the two listener fields and leaves the other null; the
     * login callback branches on which one is set.
     */
    private SocialProfileListener mSocialProfileListener;

    /**
     * Assigned in login() and again in loadProfile(). onActivityResult dereferences it, so an
     * earlier authenticate() must have set it.
     */
    private SimpleFacebook mSimpleFacebook;

    protected FacebookAuth(Activity activity, SocialTokenListener socialTokenListener) {
        super(activity, socialTokenListener);
        mSocialTokenListener = socialTokenListener;
    }

    protected FacebookAuth(Activity activity, SocialProfileListener socialProfileListener) {
        super(activity, socialProfileListener);
        mSocialProfileListener = socialProfileListener;
    }

    @Override
    public void authenticate() {
        // The configuration is set on the library statically, before login() asks for the
        // activity-bound instance.
        configure();
        login();
    }

    @Override
    public void getProfile() {
        // Login to facebook is needed to access the profile
        // So if need to load user's profile from facebook we use login()
        authenticate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result of the Facebook login screen back to the library so it can finish the
        // session and fire the OnLoginListener callbacks.
        mSimpleFacebook.onActivityResult(mActivity, requestCode, resultCode, data);
    }

    @Override
    public void cleanUp() {
        // cleanUp can run before authenticate(), while the instance is still null.
        if (mSimpleFacebook != null) {
            // Clean simple facebook instance
            mSimpleFacebook.clean();
        }
        // Clean up variables
        mActivity = null;
        // After this, the callbacks below skip reporting, because each checks
        // mAuthenticationListener for null first.
        mAuthenticationListener = null;
    }

    // -------------------------------------------------------------------------------------
    // PRIVATE METHODS
    // -------------------------------------------------------------------------------------

    /**
     * Build SimpleFacebook configuration
     */
    private void configure() {
        SimpleFacebookConfiguration.Builder builder = new SimpleFacebookConfiguration.Builder();
        // The app id comes from a string resource and the namespace is the app package name.
        // PERMISSIONS asks only for the public profile.
        SimpleFacebookConfiguration configuration = builder
                .setAppId(mActivity.getString(R.string.facebook_app_id))
                .setNamespace(mActivity.getPackageName())
                .setPermissions(PERMISSIONS)
                .build();
        SimpleFacebook.setConfiguration(configuration);
    }

    /**
     * Open facebook dialog and get facebook login result.
     * Depending on the listener set earlier, this method returns either the access token or
     * the user's profile.
     */
    private void login() {
        mSimpleFacebook = SimpleFacebook.getInstance(mActivity);
        OnLoginListener onLoginListener = new OnLoginListener() {

            @Override
            public void onLogin() {
                // The two checks are independent, but only one listener is ever non-null, so the
                // token is either delivered directly here or later alongside the profile from
                // loadProfile().
                if (mSocialTokenListener != null) {
                    String token = mSimpleFacebook.getSession().getAccessToken();
                    mSocialTokenListener.onTokenReceived(token);
                }
                // The profile request needs the session that this successful login just opened.
                if (mSocialProfileListener != null) {
                    // If we requested profile data not just token
                    // When login finished download user Facebook profile
                    loadProfile();
                }
                Logger.d(TAG, "Facebook token received");
            }

            @Override
            public void onThinking() {

            }

            // Exceptions are passed on unchanged as unspecific errors, not as cancellations.
            @Override
            public void onException(Throwable throwable) {
                if (mAuthenticationListener != null) {
                    mAuthenticationListener.onUnspecificError(throwable);
                }
            }

            @Override
            public void onFail(String reason) {
                if (mAuthenticationListener != null) {
                    // A login failure is reported as a cancellation, with the library's reason
                    // after a "Facebook: " prefix.
                    mAuthenticationListener.onUserCancelled("Facebook: " + reason);
                }
                Logger.w(TAG, String.format("Facebook auth fail %s", reason));
            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {
                if (mAuthenticationListener != null) {
                    // Refused permissions also count as a cancellation, with a localized message
                    // instead of the permission type. That type is only logged.
                    mAuthenticationListener.onUserCancelled(mActivity.getString(R.string.social_authentication_facebook_permissions_not_accepted));
                }
                Logger.w(TAG, String.format("Didn't accept %s permissions", type.name()));
            }
        };

        mSimpleFacebook.login(onLoginListener);
    }

    /**
     * Download user Facebook profile
     */
    private void loadProfile() {
        // Fetches the activity-bound instance again, so the profile request uses the same session
        // that login opened.
        mSimpleFacebook = SimpleFacebook.getInstance(mActivity);

        // Request data we need from Facebook
        PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
        // Asks for a 440 by 440 square picture, which reaches the User through
        // profile.getPicture().
        pictureAttributes.setHeight(440);
        pictureAttributes.setWidth(440);
        pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);

        // These are the fields that profileToUser reads from the returned Profile.
        Profile.Properties properties = new Profile.Properties.Builder()
                .add("first_name")
                .add("last_name")
                .add("gender")
                .add("email")
                .add("birthday")
                .add("picture", pictureAttributes)
                .build();

        // Build facebook profile listener for downloading
        OnProfileListener onProfileListener = new OnProfileListener() {

            @Override
            public void onComplete(Profile response) {
                super.onComplete(response);

                // Mapping runs first, so the listener gets a User with normalized gender and
                // birthday, and an email only if it is valid.
                User user = profileToUser(response);

                // The token is read from the current session when the profile arrives, so the
                // profile listener gets both in one call.
                String token = mSimpleFacebook.getSession().getAccessToken();

                if (mSocialProfileListener != null) {
                    mSocialProfileListener.onProfileReceived(user, token);
                }

                Logger.i(TAG, "Facebook token received");
                Logger.d(TAG, "Facebook profile: " + user);
            }

            @Override
            public void onException(Throwable throwable) {
                if (mAuthenticationListener != null) {
                    mAuthenticationListener.onUnspecificError(throwable);
                }
            }

            @Override
            public void onFail(String reason) {
                if (mAuthenticationListener != null) {
                    mAuthenticationListener.onUserCancelled("Facebook: " + reason);
                }
                Logger.w(TAG, String.format("Facebook auth fail %s", reason));
            }
        };

        mSimpleFacebook.getProfile(properties, onProfileListener);
    }

    /**
     * Map {@link com.sromku.simple.fb.entities.Profile} info to {@link User}
     * @param profile profile to be converted
     * @return {@link User}
     */
    private static User profileToUser(Profile profile) {
        // Case-insensitive mapping. For example, "MALE" becomes "male", and any other value,
        // including null, becomes null.
        String gender = profile.getGender();
        if ("male".equalsIgnoreCase(gender)) {
            gender = "male";
        } else if ("female".equalsIgnoreCase(gender)) {
            gender = "female";
        } else {
            gender = null;
        }

        String birthday = profile.getBirthday();

        // Parsing is attempted only for a non-empty value that is not the literal text "null".
        if (!TextUtils.isEmpty(birthday) && !"null".equalsIgnoreCase(birthday)) {
            try {
                // Facebook's month-first form is rewritten as ISO. For example, "03/25/1990"
                // becomes "1990-03-25". Text that does not match, such as "1990-03-25", throws
                // IllegalArgumentException and turns into null.
                DateTime dateTime = DateTime.parse(birthday, DateTimeFormat.forPattern("MM/dd/yyyy"));
                birthday = dateTime.toString("yyyy-MM-dd");

            } catch (IllegalArgumentException e) {
                birthday = null;
                Logger.e(TAG, "Could not parse birthday", e);
            }
        }

        String email = null;
        // An address that Utils.isEmailValid rejects is dropped, so the User gets a null email
        // rather than an invalid one.
        if (Utils.isEmailValid(profile.getEmail())) {
            email = profile.getEmail();
        }

        // The picture value is passed through as the profile returned it.
        return new User(
                profile.getFirstName(), profile.getLastName(), email,
                gender, birthday, profile.getPicture());
    }

}
