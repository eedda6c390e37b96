// Stand-in for AChartEngine's BasicStroke (not served): cap, join, miter and dash of a series line.
package org.achartengine.renderer;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class BasicStroke {
    private final Paint.Cap mCap;
    private final Paint.Join mJoin;
    private final float mMiter;
    private final float[] mIntervals;
    private final float mPhase;

    public BasicStroke(Paint.Cap cap, Paint.Join join, float miter, float[] intervals, float phase) {
        mCap = cap;
        mJoin = join;
        mMiter = miter;
        mIntervals = intervals;
        mPhase = phase;
    }

    /**
     * AChartEngine's BasicStroke has only getters; this stub sets the paint's stroke itself.
     */
    public void applyTo(Paint paint) {
        paint.setStrokeCap(mCap);
        paint.setStrokeJoin(mJoin);
        paint.setStrokeMiter(mMiter);
        paint.setPathEffect(mIntervals == null ? null : new DashPathEffect(mIntervals, mPhase));
    }
}
