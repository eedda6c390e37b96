/*
 * Tints the button's compound drawables with a ColorStateList that follows the view's drawable
 * state. The list comes from the drawableTint attribute or from either public setter. Each
 * drawable swap, new list or state change runs updateTintColor, which resolves one color and
 * applies it as an SRC_ATOP filter to bitmap drawables, either directly or inside a layer list.
 * mPreviousColorFilter holds the last resolved color, so an unchanged color skips the filtering.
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
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.pelnenix.android.library.sportlyzerlibrary.R;

public class ColorButton extends AppCompatButton {

	/**
	 * Serves both as the fallback for unmatched states and as the "nothing applied yet" marker, so
	 * a resolved 0 is skipped whenever the cache is also 0.
	 */
	private static final int COLOR_FILTER_NOT_SET = 0;

	private ColorStateList mDrawableTint;
	private int mPreviousColorFilter = COLOR_FILTER_NOT_SET;

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ColorButton, 0, 0);

        try {
            // Stays null when the attribute is absent, and every update then does nothing until a
            // setter supplies a list.
            mDrawableTint = a.getColorStateList(R.styleable.ColorButton_drawableTint);
            updateTintColor();
        } finally {
            a.recycle();
        }
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawables(left, top, right, bottom);
		// The cached color belongs to the old drawables; clearing it makes the next update filter
		// the new ones even if the color is unchanged.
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
			// Returns 0 when no entry in the list matches the current drawable state.
			int resolvedColor = mDrawableTint.getColorForState(getDrawableState(),
					COLOR_FILTER_NOT_SET);

			// The four indices are left, top, right and bottom, in that order, as
			// getCompoundDrawables returns them.
			if (mPreviousColorFilter != resolvedColor) {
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
			// Below Lollipop a LayerDrawable takes the else branch, and applyColorFilter leaves it
			// unfiltered because it is not a BitmapDrawable.
			if (drawable instanceof LayerDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// mutate() gives this view its own drawable state, so the filter does not spread
				// to other users of the same resource.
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
		// Only bitmaps are filtered. SRC_ATOP keeps the bitmap's alpha and paints the color over
		// it.
		if (drawable != null && drawable instanceof BitmapDrawable) {
			drawable.mutate().setColorFilter(resolvedColor, PorterDuff.Mode.SRC_ATOP);
		}
	}
}
