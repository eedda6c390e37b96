/*
 * Static helpers that show a long or short Toast from a string resource ID or a plain string. When
 * the context is null they log an error and show nothing. The private constructor keeps the class
 * from being instantiated.
 */
package com.pelnenix.android.library.data;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.pelnenix.android.library.utils.Logger;

public class Toaster {

    private static final String TAG = Toaster.class.getSimpleName();

    /**
     * Toast.makeText resolves the int as a string resource. An int that names no resource makes it
     * throw Resources.NotFoundException, and the null check does not catch that.
     */
    public static void showLong(Context context, @StringRes int message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            Logger.e(TAG, "Context is null, couldn't showLong Toast");
        }
    }

    public static void showLong(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            Logger.e(TAG, "Context is null, couldn't showLong Toast");
        }
    }

    /**
     * Only the duration differs from showLong. LENGTH_SHORT is used here.
     */
    public static void showShort(Context context, @StringRes int message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            Logger.e(TAG, "Context is null, couldn't showShort Toast");
        }
    }

    public static void showShort(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            Logger.e(TAG, "Context is null, couldn't showShort Toast");
        }
    }

    private Toaster() {}
}
