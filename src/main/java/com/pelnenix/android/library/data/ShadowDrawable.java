/*
 * A BitmapDrawable that paints a blurred alpha silhouette of its own bitmap on top of that bitmap.
 * The constructors decode or accept the bitmap, pick a blur style and extract the shadow once.
 * draw then paints the bitmap and then the shadow, at the offset that the extraction reported.
 */
package com.pelnenix.android.library.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;

public class ShadowDrawable extends BitmapDrawable {

    private static final float DEFAULT_RADIUS = 2f;
    private static final Blur DEFAULT_BLUR = Blur.OUTER;

    private Bitmap mShadow;
    private int[] mOffsetXY;

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The shadow is drawn after super.draw, so it lies over the bitmap. It is placed at the
        // offset extractAlpha returned, not shifted by the drawable's bounds.
        canvas.drawBitmap(mShadow, mOffsetXY[0], mOffsetXY[1], null);
    }

    public ShadowDrawable(Resources res, @DrawableRes int id, float radius, Blur blur) {
        this(res, BitmapFactory.decodeResource(res, id), radius, blur);
    }

    public ShadowDrawable(Resources res, Bitmap d, float radius, int blur) {
        this(res, d, radius, blurFromType(blur));
    }

    public ShadowDrawable(Resources res, Bitmap d, float radius, Blur blur) {
        super(res, d);

        // BlurMaskFilter throws IllegalArgumentException for a radius that isn't above zero, so
        // any such value falls back to 2.
        if (radius <= 0) radius = DEFAULT_RADIUS;
        BlurMaskFilter blurFilter = new BlurMaskFilter(radius, blur);
        Paint shadowPaint = new Paint();
        shadowPaint.setMaskFilter(blurFilter);

        mOffsetXY = new int[2];
        // extractAlpha fills mOffsetXY with the position of the blurred alpha bitmap relative to
        // the source. It is usually negative, because the blur spreads outward.
        mShadow = getBitmap().extractAlpha(shadowPaint, mOffsetXY);
    }

    /**
     * Maps 0 to 3 onto the Blur constants in the order NORMAL, SOLID, OUTER, INNER. Any other int
     * gives OUTER.
     */
    private static Blur blurFromType(int type) {
        Blur blur;
        switch (type) {
            case 0: blur = Blur.NORMAL; break;
            case 1: blur = Blur.SOLID; break;
            case 2: blur = Blur.OUTER; break;
            case 3: blur = Blur.INNER; break;
            default: blur = DEFAULT_BLUR;
        }
        return blur;
    }
}
