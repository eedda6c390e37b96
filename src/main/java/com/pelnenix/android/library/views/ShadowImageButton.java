/*
 * Replaces the image button's XML-supplied bitmap, at construction, with a ShadowDrawable built
 * from that bitmap and the shadowRadius and shadowBlur attributes.
 */
package com.pelnenix.android.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.pelnenix.android.library.data.ShadowDrawable;
import com.pelnenix.android.library.sportlyzerlibrary.R;

public class ShadowImageButton extends ColorImageButton {

    public ShadowImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ShadowImageButton, 0, 0);

        try {
            // Missing attributes reach ShadowDrawable as -1. getDrawable() must already hold a
            // BitmapDrawable for the cast below.
            float shadowRadius = a.getFloat(R.styleable.ShadowImageButton_shadowRadius, -1);
            int shadowBlur = a.getInt(R.styleable.ShadowImageButton_shadowBlur, -1);

            setImageDrawable(new ShadowDrawable(getResources(),
                    ((BitmapDrawable) getDrawable()).getBitmap(), shadowRadius, shadowBlur));
        } finally {
            a.recycle();
        }
    }
}
