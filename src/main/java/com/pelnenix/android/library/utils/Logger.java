/*
 * Forwards log calls to Timber under a per-call tag. Each level method replaces a null message
 * with "null", sets the tag, then logs. Overloads for numbers, varargs, throwables and timings
 * turn their input into a single string and reuse the string forms.
 */
package com.pelnenix.android.library.utils;

import android.text.TextUtils;
import android.util.Log;

import timber.log.Timber;

public abstract class Logger {

    public static void v(String TAG, String msg) {
        if (msg == null) {
            msg = "null";
        }
        // Timber applies this tag only to the log call that follows it.
        Timber.tag(TAG);
        Timber.v(msg);
    }

    public static void d(String TAG, String msg) {
        if (msg == null) {
            msg = "null";
        }
        Timber.tag(TAG);
        Timber.d(msg);
    }

    public static void d(String TAG, Number msg) {
        // String.valueOf(Object) prints null as "null".
        d(TAG, String.valueOf(msg));
    }

    public static void d(String TAG, Object... msg) {
        d(TAG, TextUtils.join(" ", msg));
    }

    public static void i(String TAG, String msg) {
        if (msg == null) {
            msg = "null";
        }
        Timber.tag(TAG);
        Timber.i(msg);
    }

    public static void w(String TAG, String msg) {
        if (msg == null) {
            msg = "null";
        }
        Timber.tag(TAG);
        Timber.w(msg);
    }

    public static void e(String TAG, Throwable e) {
        e(TAG, Log.getStackTraceString(e));
    }

    public static void e(String TAG, String msg) {
        if (msg == null) {
            msg = "null";
        }
        Timber.tag(TAG);
        Timber.e(msg);
    }

    public static void e(String TAG, String msg, Throwable e) {
        if (msg == null) {
            msg = "null";
        }
        // Produces "[msg] stacktrace" and sends it through the plain `e` overload at error level.
        e(TAG, Utils.format("[%s] %s", msg, Log.getStackTraceString(e)));
    }

    /**
     * Logs the milliseconds since time and returns the current time, so calls can be chained. A
     * start of 1000 and a current time of 1250 logs "msg [250]" and returns 1250.
     */
    public static long time(String TAG, String msg, long time) {
        long t = System.currentTimeMillis();
        d(TAG, msg + " [" + (t - time) + "]");
        return t;
    }
}
