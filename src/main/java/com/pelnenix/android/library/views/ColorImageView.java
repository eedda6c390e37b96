/*
 * Plain AppCompatImageView subclass that adds no behaviour; its three constructors pass context,
 * attributes and default style straight to the superclass, so it can be built in code or inflated
 * from XML.
 */
package com.pelnenix.android.library.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Base image view of the library's image views (HexagonImageView, ShadowImageView).
 */
public class ColorImageView extends AppCompatImageView {

	public ColorImageView(Context context) {
		super(context);
	}

	public ColorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
