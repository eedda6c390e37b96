// Stand-in for Simple Facebook SimpleFacebook (not served): signs in the first device account of type
// "com.facebook.auth.login" (AccountManager), with the access token "facebook:<account name>" that the server
// stand-in accepts; with no such account the login fails (onFail). The profile is that account's: email = account
// name, first/last name from the part before '@' split on '.'. Results come on the main thread.
package com.sromku.simple.fb;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.Session;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.Arrays;

public class SimpleFacebook {

    public static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    private static final String TOKEN_PREFIX = "facebook:";

    private static SimpleFacebook sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private Session mSession;
    private String mAccountName;

    private SimpleFacebook() {
    }

    public static synchronized SimpleFacebook getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new SimpleFacebook();
        }
        sInstance.mActivity = activity;
        return sInstance;
    }

    /** Nothing to set up: no Facebook app is contacted. */
    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
    }

    public Session getSession() {
        return mSession;
    }

    public void login(final OnLoginListener listener) {
        final Context context = mActivity.getApplicationContext();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
                mSession = null;
                if (accounts.length == 0) {
                    listener.onFail("no Facebook account on this device");
                    return;
                }
                mAccountName = accounts[0].name;
                mSession = new Session(TOKEN_PREFIX + mAccountName);
                listener.onLogin();
            }
        });
    }

    public void getProfile(final Profile.Properties properties, final OnProfileListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSession == null) {
                    listener.onFail("not logged in");
                    return;
                }
                int at = mAccountName.indexOf('@');
                String[] names = (at < 0 ? mAccountName : mAccountName.substring(0, at)).split("\\.");
                String lastName = names.length > 1
                        ? TextUtils.join(" ", Arrays.copyOfRange(names, 1, names.length)) : null;
                listener.onComplete(new Profile(
                        properties.contains("first_name") ? names[0] : null,
                        properties.contains("last_name") ? lastName : null,
                        properties.contains("email") ? mAccountName : null));
            }
        });
    }

    /** The login opens no screen, so there is no result to take. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void clean() {
        mActivity = null;
    }
}
