package com.pelnenix.android.api.authentication;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelnenix.android.R;
import com.pelnenix.android.api.WebService;
import com.pelnenix.android.data.User;
import com.pelnenix.android.library.utils.Logger;
import com.pelnenix.android.library.utils.NetworkUtils;
import com.pelnenix.android.utils.Utils;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import retrofit.RetrofitError;

/**
 * Google sign-in flow: account picker, then GoogleAuthUtil token, then optionally the Google Plus
 * profile. Each step resumes from onActivityResult, so the host activity must forward results
 * here.
 */
public class GoogleAuth extends SocialAuthentication {

    private static final String TAG = GoogleAuth.class.getSimpleName();

    // -------------------------------------------------------------------------------------
    // Parameters
    // -------------------------------------------------------------------------------------

    private SocialTokenListener mSocialTokenListener;
    private SocialProfileListener mSocialProfileListener;

    /**
     * OAuth2 scope used to request the user's profile and email address.
     */
    private static final String SCOPE = "oauth2:profile email";

    /**
     * A constant helping us to recognize when the user has picked a user
     * account in onActivityResult().
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 801;

    /**
     * A constant identifying a request that was caused by a
     * GooglePlayServicesAvailabilityException.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 802;

    /**
     * A constant identifying a request that was caused by a
     * UserRecoverableAuthException.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 803;

    /**
     * Chosen google account email. Gets stored upon returning from Account
     * Picker activity.
     */
    private String mGoogleAccountEmail;

    // -------------------------------------------------------------------------------------
    // CLASS
    // -------------------------------------------------------------------------------------

    public GoogleAuth(Activity activity, SocialTokenListener socialTokenListener) {
        super(activity, socialTokenListener);
        mSocialTokenListener = socialTokenListener;
    }

    public GoogleAuth(Activity activity, SocialProfileListener socialProfileListener) {
        super(activity, socialProfileListener);
        mSocialProfileListener = socialProfileListener;
    }

    @Override
    public void authenticate() {
        // Both entry points start at the picker; the listener given to the constructor decides
        // what is delivered.
        pickGoogleAccount();
    }

    @Override
    public void getProfile() {
        pickGoogleAccount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code other than 801-803 goes to the default branch and is reported as an
        // error. The host should forward only these codes, and must not reuse them itself.
        switch(requestCode) {

            case REQUEST_CODE_PICK_ACCOUNT:
                // Result codes other than OK and CANCELED are ignored without a callback.
                if (resultCode == Activity.RESULT_OK) {
                    // The account name is the email later passed to GoogleAuthUtil.getToken.
                    mGoogleAccountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    getUserAccount();

                } else if (resultCode == Activity.RESULT_CANCELED && mAuthenticationListener != null) {
                    mAuthenticationListener.onUserCancelled(mActivity.getString(R.string.social_authentication_google_account_not_picked));
                }
                break;

            case REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
            case REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR:
                // If we received a RESULT_OK, simply try to get the token
                // again. if not, we shouldn't try.
                if (resultCode == Activity.RESULT_OK) {
                    // Retries with the stored email. If cleanUp cleared it, getUserAccount opens
                    // the picker again.
                    getUserAccount();

                } else if (resultCode == Activity.RESULT_CANCELED && mAuthenticationListener != null) {
                    mAuthenticationListener.onUserCancelled(mActivity.getString(R.string.social_authentication_google_permissions_not_accepted));
                }
                break;

            default:
                if (mAuthenticationListener != null) {
                    mAuthenticationListener.onUnspecificError(new IOException("Unknown or unhandled activity result"));
                }
                break;
        }
    }

    @Override
    public void cleanUp() {
        // Some values get stored onActivityResult and we need to clean them up
        mActivity = null;
        // Clearing the email means a late recovery result restarts from the picker.
        mGoogleAccountEmail = null;
        mAuthenticationListener = null;
    }

    // -------------------------------------------------------------------------------------
    // PRIVATE METHODS
    // -------------------------------------------------------------------------------------

    /**
     * Present user with a choice of Google accounts installed on the device.
     * Result of picking an account is returned in
     * {@link #onActivityResult(int, int, android.content.Intent)}.
     */
    private void pickGoogleAccount() {
        String[] accountTypes = new String[] {GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE};
        // Offers only Google accounts. false lets the picker skip the prompt when a single account
        // matches.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
        try {
            // A missing picker usually means Google Play services are absent or out of date. Their
            // resolution dialog returns under 802, which retries the token.
            mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            // Check whether Google Play services is available
            int statusCode = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(mActivity);
            if (statusCode != ConnectionResult.SUCCESS) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                        mActivity, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                dialog.show();
            } else if (mAuthenticationListener != null) {
                mAuthenticationListener.onUnspecificError(e);
            }
        }
    }

    /**
     * Get user token and then his profile info.
     * Token is only returned as {@link SocialTokenListener#onTokenReceived(String)} if token
     * listener was set.
     */
    private void getUserAccount() {
        // No account chosen yet, so ask for one first.
        if (mGoogleAccountEmail == null) {
            pickGoogleAccount();

        } else if (NetworkUtils.isNetworkAvailable(mActivity)) {
            Utils.execute(new LoadTokenTask(mGoogleAccountEmail));

        } else {
            // Without a network only the dialog is shown; no listener is notified.
            NetworkUtils.showNoNetworkConnectionDialog(mActivity);
        }
    }

    /**
     * Fetches the auth token in the background and, if a profile listener is set,
     * downloads the Google Plus profile. Recoverable errors are handed to the UI thread.
     */
    private class LoadTokenTask extends AsyncTask<Void, Exception, Void> {

        /**
         * Stored user email address.
         */
        private String email;

        LoadTokenTask(String email) {
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String token = fetchToken();

                // A null token means fetchToken already published a GoogleAuthException. Nothing
                // else is reported here.
                if (token != null) {
                    Logger.i(TAG, "Google Plus token received");
                    // The token listener takes precedence; the profile is downloaded only when no
                    // token listener is set.
                    if (mSocialTokenListener != null) {
                        mSocialTokenListener.onTokenReceived(token);

                    } else if (mSocialProfileListener != null) {
                        PlusProfile plusProfile = GoogleAuth.downloadPlusProfile(token);

                        if (plusProfile != null) {
                            User user = plusProfile.toUser();
                            mSocialProfileListener.onProfileReceived(user, token);
                            Logger.d(TAG, "Google Plus profile: " + user);
                        } else if (mAuthenticationListener != null) {
                            mAuthenticationListener.onUnspecificError(new NullPointerException("Google Plus profile not downloaded"));
                        }
                    }
                }
            } catch (IOException e) {
                if (mAuthenticationListener != null) {
                    mAuthenticationListener.onUnspecificError(e);
                }
            }
            return null;
        }

        /**
         * Get an authentication token. If that fails with a Google auth error,
         * the error is published to the UI thread and null is returned.
         */
        protected String fetchToken() throws IOException {
            // Any other GoogleAuthException subtype is published and handleException reports it
            // to the listener as an error.
            String token = null;
            try {
                // Blocking call; must stay off the main thread.
                token = GoogleAuthUtil.getToken(mActivity, email, SCOPE);
            } catch (GoogleAuthException fatalException) {
                // publishProgress() will be executed on the UI thread and handles the
                // recoverable auth exception.
                publishProgress(fatalException);
            }
            return token;
        }

        @Override
        protected void onProgressUpdate(Exception... values) {
            super.onProgressUpdate(values);
            // fetchToken publishes at most one exception, so only the first element matters.
            handleException(values[0]);
        }

        /**
         * Handles recoverable getToken exceptions; other exceptions are reported to the listener.
         *
         * @param e the exception to handle.
         */
        public void handleException(final Exception e) {
            // Checked before UserRecoverableAuthException, of which it is a subclass. Swapping the
            // order would start its intent instead of showing the Play services dialog.
            if (e instanceof GooglePlayServicesAvailabilityException) {
                int statusCode = ((GooglePlayServicesAvailabilityException) e)
                        .getConnectionStatusCode();
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, mActivity,
                    REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                dialog.show();
            } else if (e instanceof UserRecoverableAuthException) {
                Intent intent = ((UserRecoverableAuthException) e).getIntent();
                // The consent screen's result returns under 803 and triggers a token retry.
                mActivity.startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
            } else if (mAuthenticationListener != null) {
                mAuthenticationListener.onUnspecificError(e);
            }
        }

    }

    /**
     * Download user Google plus profile to get basic info
     *
     * @param accessToken oauth2 access token
     * @return {@link PlusProfile} if everything went well, otherwise null
     */
    private static PlusProfile downloadPlusProfile(String accessToken) {
        PlusProfile plusProfile = null;

        // An empty token returns null without sending a request.
        if (!TextUtils.isEmpty(accessToken)) {
            try {
                plusProfile = WebService.get(WebService.ENDPOINT_GOOGLE_PLUS_PEOPLE)
                        .googlePlusProfileMe(accessToken);

                // An error response still parses into a PlusProfile, with only "error" filled in;
                // this rejects it.
                if (plusProfile.isSuccessful()) {
                    return plusProfile;
                } else {
                    plusProfile = null;
                }
            } catch (RetrofitError | NullPointerException e) {
                Logger.e(TAG, "Could not download Google Plus profile", e);
                // Plus profile is already null
            }
        }
        return plusProfile;
    }

    /**
     * Class for parsing of Google Plus {@link PlusProfile} into {@link User}
     * object.
     *
     */
    public static class PlusProfile {

        private static class PlusProfileName {
            @Expose @SerializedName("givenName")
            private String firstName;
            @Expose @SerializedName("familyName")
            private String lastName;
        }

        private static class PlusProfileEmail {
            @Expose @SerializedName("value")
            private String email;
            @Expose @SerializedName("type")
            private String type;
        }

        private static class PlusProfileImage {
            @Expose @SerializedName("isDefault")
            private boolean isDefault;
            @Expose @SerializedName("url")
            private String url;
        }

        private static class PlusProfileError {
            @Expose @SerializedName("code")
            private int code;
            @Expose @SerializedName("message")
            private String message;
        }

        @Expose @SerializedName("gender")
        private String gender;
        @Expose @SerializedName("name")
        private PlusProfileName name;
        @Expose @SerializedName("image")
        private PlusProfileImage image;
        @Expose @SerializedName("birthday")
        private String birthday;
        @Expose @SerializedName("emails")
        private List<PlusProfileEmail> emails;
        @Expose @SerializedName("error")
        private PlusProfileError error;

        private String getFirstName() {
            return name == null ? null : name.firstName;
        }

        private String getLastName() {
            return name == null ? null : name.lastName;
        }

        private String getEmail() {
            // Only the first listed email is used.
            return Utils.isEmpty(emails) ? null : emails.get(0).email;
        }

        private String getGender() {
            return gender;
        }

        private String getBirthday() {
            return birthday;
        }

        private String getImageUrl() {
            // The default placeholder image is treated as no image.
            return image == null || image.isDefault ? null : image.url;
        }

        private boolean isSuccessful() {
            return error == null;
        }

        /**
         * Gender and email follow the same rules as the Facebook mapping. Birthday is parsed and
         * rewritten as yyyy-MM-dd, so impossible dates such as "1990-02-30" become null.
         */
        public User toUser() {
            String gender = getGender();

            if ("male".equalsIgnoreCase(gender)) {
                gender = "male";
            } else if ("female".equalsIgnoreCase(gender)) {
                gender = "female";
            } else {
                gender = null;
            }

            String birthday = getBirthday();
            if (!TextUtils.isEmpty(birthday)) {
                try {
                    DateTime dateTime = DateTime.parse(birthday, DateTimeFormat.forPattern("yyyy-MM-dd"));
                    birthday = dateTime.toString("yyyy-MM-dd");
                } catch (IllegalArgumentException e) {
                    birthday = null;
                    Logger.e(TAG, "Could not parse birthday", e);
                }
            }

            String email = null;
            if (Utils.isEmailValid(getEmail())) {
                email = getEmail();
            }

            return new User(getFirstName(), getLastName(), email, gender, birthday, getImageUrl());
        }

    }

}
