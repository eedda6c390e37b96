// Stand-in for Flurry analytics (not served): writes sessions, events and errors to the log, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static String sUserId;

    private FlurryAgent() {
    }

    /** Nothing is sent, so there is no transport to choose. */
    public static void setUseHttps(boolean useHttps) {
    }

    /** Nothing is sent, so no location is reported either way. */
    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start: " + context.getClass().getSimpleName() + " user " + sUserId);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event: " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.i(TAG, "error: " + errorId + " " + message, throwable);
    }
}
