/*
 * Tints a text view's compound drawables according to its drawable state, using a ColorStateList
 * from the drawableTint attribute or from a setter. Drawable replacement, a new list and state
 * changes all lead to updateTintColor. That method picks the color for the current state and
 * applies it with SRC_ATOP to bitmap drawables, including the bitmap layers of a layer list on
 * Lollipop and later. The last applied color is cached so that repeated identical states cost
 * nothing.
 */
package com.pelnenix.android.library.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.pelnenix.android.library.sportlyzerlibrary.R;

public class ColorTextView extends AppCompatTextView {

	/**
	 * Used as the fallback for states the list does not match and as the empty cache value, so
	 * resolving to 0 after a reset applies no filter.
	 */
	private static final int COLOR_FILTER_NOT_SET = 0;

	private ColorStateList mDrawableTint;
	private int mPreviousColorFilter = COLOR_FILTER_NOT_SET;

	public ColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ColorTextView, 0, 0);

        try {
            // Null when the attribute is missing. No tint is applied until setDrawableTint or
            // setImageColorList provides one.
            mDrawableTint = a.getColorStateList(R.styleable.ColorTextView_drawableTint);
            updateTintColor();
        } finally {
            a.recycle();
        }
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawables(left, top, right, bottom);
		// The cache refers to the previous drawables. Resetting it forces the new ones to be
		// filtered on the next update.
		mPreviousColorFilter = COLOR_FILTER_NOT_SET;
		updateTintColor();
	}

	public void setDrawableTint(@ColorRes int colorRes) {
		mDrawableTint = getContext().getResources().getColorStateList(colorRes);
		mPreviousColorFilter = COLOR_FILTER_NOT_SET;
		updateTintColor();
	}

	public void setImageColorList(ColorStateList colorStateList) {
		mDrawableTint = colorStateList;
		mPreviousColorFilter = COLOR_FILTER_NOT_SET;
		updateTintColor();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		updateTintColor();

	}

	private void updateTintColor() {
		if (mDrawableTint != null) {
			// Yields 0 if no state in the list matches getDrawableState().
			int resolvedColor = mDrawableTint.getColorForState(getDrawableState(),
					COLOR_FILTER_NOT_SET);

			if (mPreviousColorFilter != resolvedColor) {
				// Indices 0 to 3 are left, top, right and bottom.
				setColorFilter(resolvedColor, getCompoundDrawables()[0]);
				setColorFilter(resolvedColor, getCompoundDrawables()[1]);
				setColorFilter(resolvedColor, getCompoundDrawables()[2]);
				setColorFilter(resolvedColor, getCompoundDrawables()[3]);
			}

			mPreviousColorFilter = resolvedColor;
		}
	}

	private void setColorFilter(int resolvedColor, Drawable drawable) {
		if (drawable != null) {
			// On versions before Lollipop a layer list goes to the else branch and stays untinted,
			// because it is not a BitmapDrawable.
			if (drawable instanceof LayerDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// mutate() keeps the filter from reaching other views that share this drawable's
				// state.
				LayerDrawable layerDrawable = (LayerDrawable) drawable.mutate();
				for (int index = 0; index < layerDrawable.getNumberOfLayers(); index++) {
					applyColorFilter(resolvedColor, layerDrawable.getDrawable(index));
				}
			} else {
				applyColorFilter(resolvedColor, drawable);
			}
		}
	}

	private void applyColorFilter(int resolvedColor, Drawable drawable) {
		// Non-bitmap drawables are skipped. SRC_ATOP recolors the pixels while keeping their
		// alpha.
		if (drawable != null && drawable instanceof BitmapDrawable) {
			drawable.mutate().setColorFilter(resolvedColor, PorterDuff.Mode.SRC_ATOP);
		}
	}
}
