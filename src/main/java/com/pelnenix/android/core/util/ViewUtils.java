package com.pelnenix.android.core.util;

import android.view.View;

public abstract class ViewUtils {

    public static void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    public static void setViewsVisibility(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }
}
