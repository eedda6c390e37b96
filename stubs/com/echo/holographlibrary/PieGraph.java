// Stand-in for HoloGraphLibrary's PieGraph (not served): draws its slices as a ring of the set thickness and reports a tapped slice to its listener.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Slices run clockwise from the top, each taking its share of the sum of all values. The ring is
 * the thickness wide (a full pie when the thickness is at least the radius).
 */
public class PieGraph extends View {
    private final List<PieSlice> mSlices = new ArrayList<PieSlice>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mThickness = 50;
    private OnSliceClickedListener mListener;

    public interface OnSliceClickedListener {
        void onClick(PieGraph graph, int index);
    }

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlice(PieSlice slice) {
        mSlices.add(slice);
        postInvalidate();
    }

    public PieSlice getSlice(int index) {
        return mSlices.get(index);
    }

    public List<PieSlice> getSlices() {
        return mSlices;
    }

    public void removeSlices() {
        mSlices.clear();
        postInvalidate();
    }

    /** Width of the ring in px. */
    public void setThickness(int thickness) {
        mThickness = thickness;
        postInvalidate();
    }

    public void setOnSliceClickedListener(OnSliceClickedListener listener) {
        mListener = listener;
    }

    private float radius() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float total() {
        float total = 0;
        for (PieSlice slice : mSlices) {
            total += slice.getValue();
        }
        return total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = radius();
        float total = total();
        if (radius <= 0 || total <= 0) {
            return;
        }
        float width = Math.min(mThickness, radius);
        float middle = radius - width / 2f;
        mOval.set(centerX() - middle, centerY() - middle, centerX() + middle, centerY() + middle);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(width);
        float start = -90f;
        for (PieSlice slice : mSlices) {
            float sweep = 360f * slice.getValue() / total;
            mPaint.setColor(slice.getColor());
            canvas.drawArc(mOval, start, sweep, false, mPaint);
            start += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int index = sliceAt(event.getX(), event.getY());
            if (index >= 0) {
                mListener.onClick(this, index);
            }
        }
        return true;
    }

    /** Index of the slice under the point, or -1 when the point is off the ring. */
    private int sliceAt(float x, float y) {
        float radius = radius();
        float total = total();
        float dx = x - centerX();
        float dy = y - centerY();
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (total <= 0 || distance > radius || distance < radius - Math.min(mThickness, radius)) {
            return -1;
        }
        // Clockwise angle from the top, 0 to 360.
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90d + 360d) % 360d;
        float start = 0f;
        for (int i = 0; i < mSlices.size(); i++) {
            start += 360f * mSlices.get(i).getValue() / total;
            if (angle < start) {
                return i;
            }
        }
        return mSlices.size() - 1;
    }
}
