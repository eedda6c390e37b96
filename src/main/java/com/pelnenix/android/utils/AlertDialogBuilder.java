package com.pelnenix.android.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Builder of the app's alert dialogs (support v7, so they follow the AppCompat theme of the
 * given activity context).
 */
public abstract class AlertDialogBuilder {

    public static AlertDialog.Builder create(Context context) {
        return new AlertDialog.Builder(context);
    }
}
