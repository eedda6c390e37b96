/*
 * Draws a pointy-topped hexagon, filled with a state-dependent color and optionally outlined,
 * beneath whatever the parent image view draws. onSizeChanged stores the size, sets the radius to
 * half the height and rebuilds both paths. setRadius rebuilds them for a custom radius,
 * setDrawBorder creates or drops the border paint, and drawableStateChanged switches the fill
 * color. onDraw paints the fill, then the border, then the superclass content.
 */
package com.pelnenix.android.library.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.pelnenix.android.library.utils.Utils;

public class HexagonImageView extends ColorImageView {

    public static final int BORDER_WIDTH_DP = 2;

    private Path hexagonBorderPath;
    private float height;
    private Paint mBorderPaint;
    private Paint mPaint;
    private ColorStateList mHexagonColor;
    private float radius;
    private Path hexagonPath;
    private float width;

    public HexagonImageView(Context context) {
        super(context);

        init();
    }

    public HexagonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public HexagonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        hexagonPath = new Path();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Set the radius of corners
     *
     * @param radius corner radius, 0 removes the rounding
     */
    public void setCornerRadius(float radius) {
        mPaint.setPathEffect(radius == 0 ? null : new CornerPathEffect(radius));
        // A border paint created later copies mPaint and so inherits the effect, but one that
        // already exists has to be updated here.
        if (mBorderPaint != null) {
            mBorderPaint.setPathEffect(radius == 0 ? null : new CornerPathEffect(radius));
        }

        invalidate();
    }

    private void initBorderPaint(int color) {
        if (mBorderPaint == null) {
            // The copy carries over the fill paint's anti-aliasing, round joins, round caps and
            // corner effect before it switches to stroke style.
            mBorderPaint = new Paint(mPaint);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(Utils.convertDpToPx(BORDER_WIDTH_DP, getContext()));
        }

        mBorderPaint.setColor(color);
    }

    public void setRadius(float radius) {
        // onSizeChanged overwrites radius with half the height, so a value set here is replaced on
        // the next size change.
        this.radius = radius;
        calculatePath();
        calculateBorderPath();
    }

    public void setDrawBorder(boolean drawBorder, @ColorInt int color) {
        if (drawBorder) {
            initBorderPaint(color);
            // The border path depends on the stroke width, so it can only be built once
            // mBorderPaint exists.
            calculateBorderPath();
        } else {
            mBorderPaint = null;
        }

        invalidate();
    }

    public void setHexagonColor(ColorStateList color) {
        mHexagonColor = color;
        mPaint.setColor(mHexagonColor.getDefaultColor());
        invalidate();
    }

    public void setHexagonColor(@ColorInt int color) {
        setHexagonColor(ColorStateList.valueOf(color));
    }


    private void calculatePath() {
        float centerX = width / 2;
        float centerY = height / 2;
        // Horizontal offset of the side vertices, r·√3/2. With radius 100 in a 300×200 view the
        // center is (150,100), and the vertices are (150,200), (63.4,150), (63.4,50), (150,0),
        // (236.6,50) and (236.6,150).
        float changePoint = (float) (Math.sqrt(3) * radius / 2);

        hexagonPath.reset();
        hexagonPath.moveTo(centerX, radius + centerY);
        hexagonPath.lineTo(centerX - changePoint, radius / 2 + centerY);
        hexagonPath.lineTo(centerX - changePoint, centerY - radius / 2);
        hexagonPath.lineTo(centerX, centerY - radius);
        hexagonPath.lineTo(centerX + changePoint, centerY - radius / 2);
        hexagonPath.lineTo(centerX + changePoint, radius / 2 + centerY);
        // The last two calls return to the start and retrace the first edge rather than closing
        // the path.
        hexagonPath.lineTo(centerX, radius + centerY);
        hexagonPath.lineTo(centerX - changePoint, radius / 2 + centerY);

        invalidate();
    }

    private void calculateBorderPath() {
        if (mBorderPaint != null) {
            float centerX = width / 2;
            float centerY = height / 2;

            hexagonBorderPath = new Path();

            // A stroke is centered on its path, so insetting by half the stroke width puts the
            // outline's outer edge on the fill's edge. A 4 px stroke on radius 50 gives a path
            // radius of 48.
            float radius = this.radius - mBorderPaint.getStrokeWidth() / 2;
            float changePoint = (float) (Math.sqrt(3) * (radius) / 2);

            hexagonBorderPath.moveTo(centerX, centerY + radius);
            hexagonBorderPath.lineTo(centerX - changePoint, radius / 2 + centerY);
            hexagonBorderPath.lineTo(centerX - changePoint, centerY - radius / 2);
            hexagonBorderPath.lineTo(centerX, centerY - radius);
            hexagonBorderPath.lineTo(centerX + changePoint, centerY - radius / 2);
            hexagonBorderPath.lineTo(centerX + changePoint, radius / 2 + centerY);
            hexagonBorderPath.lineTo(centerX, centerY + radius);
            hexagonBorderPath.lineTo(centerX - changePoint, radius / 2 + centerY);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mHexagonColor != null) {
            mPaint.setColor(mHexagonColor.getColorForState(getDrawableState(),
                    mHexagonColor.getDefaultColor()));
            invalidate();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c) {
        // The fill is drawn first and the superclass last, so the image sits above the hexagon and
        // its border.
        c.drawPath(hexagonPath, mPaint);
        if (mBorderPaint != null) {
            c.drawPath(hexagonBorderPath, mBorderPaint);
        }
        super.onDraw(c);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
        // A radius of half the height puts the top and bottom vertices on the view's edges. The
        // width is not taken into account.
        radius = height / 2;

        calculatePath();
        calculateBorderPath();
    }
}
