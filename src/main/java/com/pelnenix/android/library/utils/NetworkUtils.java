/*
 * Static network helpers: a check that a network is connected, a dialog that asks the user to
 * connect, and UTF-8 URL encoding of text.
 */
package com.pelnenix.android.library.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class NetworkUtils {

    /**
     * True while the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check gives
        // false there rather than throwing.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNoNetworkConnectionDialog(Context context) {
        // The OK button has a null listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle("No network connection")
                .setMessage("This needs an internet connection. Please connect and try again.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * UTF-8 URL encoding, e.g. "weight:5|color:blue" gives "weight%3A5%7Ccolor%3Ablue".
     */
    public static String urlEncode(String text) {
        try {
            // URLEncoder does form encoding, so a space becomes '+' rather than %20.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform has UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
