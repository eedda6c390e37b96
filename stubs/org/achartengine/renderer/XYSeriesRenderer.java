// Stand-in for AChartEngine's XYSeriesRenderer (not served): colour, line and point look of one series.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private float mLineWidth = 1f;
    private boolean mFillPoints;
    private PointStyle mPointStyle;
    private BasicStroke mStroke;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setFillPoints(boolean fillPoints) {
        mFillPoints = fillPoints;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    /** Null (the default) draws no markers. */
    public void setPointStyle(PointStyle pointStyle) {
        mPointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    /** Null (the default) draws a plain solid line. */
    public void setStroke(BasicStroke stroke) {
        mStroke = stroke;
    }

    public BasicStroke getStroke() {
        return mStroke;
    }
}
