// Stand-in for AChartEngine's XYMultipleSeriesRenderer (not served): axes, labels, grid, colours and touch settings of a chart with one or more Y scales.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An axis bound that was never set reads Double.MAX_VALUE (min) or -Double.MAX_VALUE (max); the
 * chart then fits that bound to the data.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
    private final int mScales;

    private double mXMin = Double.MAX_VALUE;
    private double mXMax = -Double.MAX_VALUE;
    private final double[] mYMin;
    private final double[] mYMax;
    private final Paint.Align[] mYAxisAlign;

    private int mXLabels = 5;
    private int mYLabels = 5;
    private NumberFormat mXLabelFormat;
    private final NumberFormat[] mYLabelFormat;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private final Paint.Align[] mYLabelsAlign;
    private int mXLabelsColor = Color.LTGRAY;
    private final int[] mYLabelsColor;
    private float mLabelsTextSize = 10f;
    private float mYLabelsPadding;
    private boolean mShowLabels = true;

    private boolean mShowGridX;
    private boolean mShowGridY;
    private final int[] mGridColor;
    private boolean mShowLegend = true;

    private int mBackgroundColor = Color.BLACK;
    private boolean mApplyBackgroundColor;
    private int[] mMargins = new int[]{20, 30, 10, 20};
    private int mMarginsColor = Color.TRANSPARENT;
    private double mBarSpacing;
    private float mBarWidth;
    private float mPointSize = 3f;

    private boolean mPanX = true;
    private boolean mPanY = true;
    private boolean mZoomX = true;
    private boolean mZoomY = true;
    private boolean mInScroll;
    private double[] mPanLimits;
    private double[] mZoomLimits;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        mScales = scaleNumber;
        mYMin = new double[scaleNumber];
        mYMax = new double[scaleNumber];
        Arrays.fill(mYMin, Double.MAX_VALUE);
        Arrays.fill(mYMax, -Double.MAX_VALUE);
        mYAxisAlign = new Paint.Align[scaleNumber];
        Arrays.fill(mYAxisAlign, Paint.Align.LEFT);
        mYLabelFormat = new NumberFormat[scaleNumber];
        mYLabelsAlign = new Paint.Align[scaleNumber];
        Arrays.fill(mYLabelsAlign, Paint.Align.RIGHT);
        mYLabelsColor = new int[scaleNumber];
        Arrays.fill(mYLabelsColor, Color.LTGRAY);
        mGridColor = new int[scaleNumber];
        Arrays.fill(mGridColor, Color.argb(75, 200, 200, 200));
    }

    public int getScalesCount() {
        return mScales;
    }

    // Series renderers: the one at index i draws the dataset series at index i.

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
        mRenderers.add(index, renderer);
    }

    public void removeSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.remove(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    // Axes

    public void setXAxisMin(double min) {
        mXMin = min;
    }

    public double getXAxisMin() {
        return mXMin;
    }

    public void setXAxisMax(double max) {
        mXMax = max;
    }

    public double getXAxisMax() {
        return mXMax;
    }

    public void setYAxisMin(double min, int scale) {
        mYMin[scale] = min;
    }

    public double getYAxisMin(int scale) {
        return mYMin[scale];
    }

    public void setYAxisMax(double max, int scale) {
        mYMax[scale] = max;
    }

    public double getYAxisMax(int scale) {
        return mYMax[scale];
    }

    /** LEFT puts the axis and labels of the scale on the left edge of the plot, RIGHT on the right. */
    public void setYAxisAlign(Paint.Align align, int scale) {
        mYAxisAlign[scale] = align;
    }

    public Paint.Align getYAxisAlign(int scale) {
        return mYAxisAlign[scale];
    }

    // Labels

    /** Number of evenly spaced labels from the X minimum to the X maximum, both included. */
    public void setXLabels(int count) {
        mXLabels = count;
    }

    public int getXLabels() {
        return mXLabels;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public int getYLabels() {
        return mYLabels;
    }

    /** Null prints the plain number. */
    public void setXLabelFormat(NumberFormat format) {
        mXLabelFormat = format;
    }

    public NumberFormat getXLabelFormat() {
        return mXLabelFormat;
    }

    public void setYLabelFormat(NumberFormat format, int scale) {
        mYLabelFormat[scale] = format;
    }

    public NumberFormat getYLabelFormat(int scale) {
        return mYLabelFormat[scale];
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        setYLabelsAlign(align, 0);
    }

    public void setYLabelsAlign(Paint.Align align, int scale) {
        mYLabelsAlign[scale] = align;
    }

    public Paint.Align getYLabelsAlign(int scale) {
        return mYLabelsAlign[scale];
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public int getYLabelsColor(int scale) {
        return mYLabelsColor[scale];
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    /** Gap in px between a Y axis and its labels. */
    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return mYLabelsPadding;
    }

    /** False hides the axes and all their labels. */
    public void setShowLabels(boolean show) {
        mShowLabels = show;
    }

    public boolean isShowLabels() {
        return mShowLabels;
    }

    // Grid and legend

    /** Vertical lines at the X labels and horizontal lines at the Y labels. */
    public void setShowGrid(boolean show) {
        mShowGridX = show;
        mShowGridY = show;
    }

    /** The horizontal lines at the Y labels only. */
    public void setShowGridY(boolean show) {
        mShowGridY = show;
    }

    public boolean isShowGridX() {
        return mShowGridX;
    }

    public boolean isShowGridY() {
        return mShowGridY;
    }

    /** Colour of the grid lines of a scale; the vertical lines take the colour of scale 0. */
    public void setGridColor(int color, int scale) {
        mGridColor[scale] = color;
    }

    public int getGridColor(int scale) {
        return mGridColor[scale];
    }

    /** The legend is a row of the series titles in their colours under the chart. */
    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    // Look

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /** The background colour fills the plot area only when this is true. */
    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    /** Top, left, bottom, right, in px. */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    /** Gap between bars as a share of the bar width; used when no bar width is set. */
    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public double getBarSpacing() {
        return mBarSpacing;
    }

    /** Bar width in px; 0 (the default) fits the bars to the plot width. */
    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /** Radius in px of the point markers. */
    public void setPointSize(float size) {
        mPointSize = size;
    }

    public float getPointSize() {
        return mPointSize;
    }

    // Touch: dragging pans, pinching zooms.

    public void setPanEnabled(boolean x, boolean y) {
        mPanX = x;
        mPanY = y;
    }

    public boolean isPanEnabledX() {
        return mPanX;
    }

    public boolean isPanEnabledY() {
        return mPanY;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        mZoomX = x;
        mZoomY = y;
    }

    public boolean isZoomEnabledX() {
        return mZoomX;
    }

    public boolean isZoomEnabledY() {
        return mZoomY;
    }

    /** This stand-in draws no zoom buttons (the app never shows them); zooming is by pinch. */
    public void setZoomButtonsVisible(boolean visible) {
    }

    /** Step of the zoom buttons, which this stand-in does not draw. */
    public void setZoomRate(float rate) {
    }

    /** True when the chart sits in a scrolling parent that must keep getting the drags. */
    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }

    public boolean isInScroll() {
        return mInScroll;
    }

    /** {xMin, xMax, y bound, y bound}: panning keeps the visible range inside these. */
    public void setPanLimits(double[] limits) {
        mPanLimits = limits;
    }

    public double[] getPanLimits() {
        return mPanLimits;
    }

    /** Same layout as the pan limits: zooming out never shows more than these. */
    public void setZoomLimits(double[] limits) {
        mZoomLimits = limits;
    }

    public double[] getZoomLimits() {
        return mZoomLimits;
    }
}
