package com.pelnenix.android.library.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * Base image button of the library's image buttons (ShadowImageButton).
 */
public class ColorImageButton extends AppCompatImageButton {

	public ColorImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
