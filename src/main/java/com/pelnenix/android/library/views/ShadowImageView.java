/*
 * At construction, wraps the bitmap set on the image view from XML in a ShadowDrawable configured
 * by the shadowRadius and shadowBlur attributes.
 */
package com.pelnenix.android.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.pelnenix.android.library.data.ShadowDrawable;
import com.pelnenix.android.library.sportlyzerlibrary.R;

public class ShadowImageView extends ColorImageView {

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ShadowImageView, 0, 0);

        try {
            // Absent attributes are passed on as -1. The cast below requires the current drawable
            // to be a BitmapDrawable.
            float shadowRadius = a.getFloat(R.styleable.ShadowImageView_shadowRadius, -1);
            int shadowBlur = a.getInt(R.styleable.ShadowImageView_shadowBlur, -1);

            setImageDrawable(new ShadowDrawable(getResources(),
                    ((BitmapDrawable) getDrawable()).getBitmap(), shadowRadius, shadowBlur));
        } finally {
            a.recycle();
        }
    }
}
