package com.pelnenix.android.core.util;

import android.view.View;

public abstract class ViewUtils {

    /**
     * Does nothing for a null view.
     */
    public static void setVisibility(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    public static void setViewsVisibility(int visibility, View... views) {
        for (View view : views) {
            setVisibility(view, visibility);
        }
    }
}
