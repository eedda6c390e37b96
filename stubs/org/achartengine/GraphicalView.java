// Stand-in for AChartEngine's GraphicalView (not served): a View that draws the dataset as lines, curves or bars with the renderer's axes, labels, grid and colours, and pans/zooms on touch.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.NumberFormat;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * This view draws the chart and handles touch itself, while the library's view wraps a separate
 * chart object and a touch handler. It draws no chart title, axis titles or zoom buttons, although
 * the library draws the renderer's titles.
 */
public class GraphicalView extends View {
    static final String LINE = "Line";
    static final String BAR = "Bar";
    static final String CUBIC = "Cubic";

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    /** Null when every series is drawn as mDefaultType. */
    private final CombinedXYChart.XYCombinedChartDef[] mTypes;
    private final String mDefaultType;
    private final float mSmoothness;

    /**
     * Drawing is always antialiased, because no renderer antialiasing setting is read. The library
     * switches antialiasing according to the renderer.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mPlot = new RectF();
    private final NumberFormat mDefaultFormat = NumberFormat.getNumberInstance();
    private final ScaleGestureDetector mScaleDetector;
    private float mLastX;
    private float mLastY;
    private int mLastPointers;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            CombinedXYChart.XYCombinedChartDef[] types, String defaultType, float smoothness) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mTypes = types;
        mDefaultType = defaultType;
        mSmoothness = smoothness;
        mDefaultFormat.setMaximumFractionDigits(2);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** Draws again with the current dataset and renderer; safe to call from any thread. */
    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = mRenderer;
        int[] margins = r.getMargins();
        float textSize = r.getLabelsTextSize();
        mPaint.setTextSize(textSize);
        float legendHeight = r.isShowLegend() ? textSize * 2f : 0f;
        float xLabelsHeight = r.isShowLabels() ? textSize * 1.5f : 0f;
        mPlot.set(margins[1], margins[0], getWidth() - margins[3], getHeight() - margins[2] - xLabelsHeight - legendHeight);
        if (mPlot.width() <= 0 || mPlot.height() <= 0) {
            return;
        }

        fill(canvas, r.getMarginsColor(), 0, 0, getWidth(), getHeight());
        if (r.isApplyBackgroundColor()) {
            fill(canvas, r.getBackgroundColor(), mPlot.left, mPlot.top, mPlot.right, mPlot.bottom);
        }

        double[] xRange = range(-1);
        int xCount = r.getXLabels();
        for (int i = 0; i < xCount; i++) {
            // Exactly xCount labels split the range evenly, both ends included, where the library
            // picks about that many rounded values. For a range of 0 to 10 with 3 labels this
            // gives 0, 5 and 10.
            double x = xCount == 1 ? xRange[0] : xRange[0] + (xRange[1] - xRange[0]) * i / (xCount - 1);
            float sx = toScreenX(x, xRange);
            if (r.isShowGridX()) {
                line(canvas, r.getGridColor(0), 1f, sx, mPlot.top, sx, mPlot.bottom);
            }
            if (r.isShowLabels()) {
                text(canvas, r.getXLabelsColor(), r.getXLabelsAlign(), format(r.getXLabelFormat(), x), sx, mPlot.bottom + textSize * 1.25f);
            }
        }
        if (r.isShowLabels()) {
            line(canvas, r.getXLabelsColor(), 1f, mPlot.left, mPlot.bottom, mPlot.right, mPlot.bottom);
        }

        double[][] yRanges = new double[r.getScalesCount()][];
        for (int scale = 0; scale < yRanges.length; scale++) {
            yRanges[scale] = range(scale);
            if (!hasSeries(scale)) {
                continue;
            }
            boolean right = r.getYAxisAlign(scale) == Paint.Align.RIGHT;
            float axisX = right ? mPlot.right : mPlot.left;
            float labelX = right ? axisX + r.getYLabelsPadding() : axisX - r.getYLabelsPadding();
            int yCount = r.getYLabels();
            for (int i = 0; i < yCount; i++) {
                double y = yCount == 1 ? yRanges[scale][0] : yRanges[scale][0] + (yRanges[scale][1] - yRanges[scale][0]) * i / (yCount - 1);
                float sy = toScreenY(y, yRanges[scale]);
                if (r.isShowGridY()) {
                    line(canvas, r.getGridColor(scale), 1f, mPlot.left, sy, mPlot.right, sy);
                }
                if (r.isShowLabels()) {
                    text(canvas, r.getYLabelsColor(scale), r.getYLabelsAlign(scale), format(r.getYLabelFormat(scale), y), labelX, sy + textSize / 3f);
                }
            }
            if (r.isShowLabels()) {
                line(canvas, r.getYLabelsColor(scale), 1f, axisX, mPlot.top, axisX, mPlot.bottom);
            }
        }

        canvas.save();
        float slack = r.getPointSize();
        canvas.clipRect(mPlot.left - slack, mPlot.top - slack, mPlot.right + slack, mPlot.bottom + slack);
        int count = Math.min(mDataset.getSeriesCount(), r.getSeriesRendererCount());
        int bars = 0;
        for (int i = 0; i < count; i++) {
            if (BAR.equals(typeOf(i))) {
                bars++;
            }
        }
        int bar = 0;
        for (int i = 0; i < count; i++) {
            String type = typeOf(i);
            XYSeries series = mDataset.getSeriesAt(i);
            if (type == null || series.getItemCount() == 0) {
                continue;
            }
            double[] yRange = yRanges[Math.min(series.getScaleNumber(), yRanges.length - 1)];
            if (BAR.equals(type)) {
                drawBars(canvas, series, r.getSeriesRendererAt(i), xRange, yRange, bar++, bars);
            } else {
                drawLine(canvas, series, r.getSeriesRendererAt(i), xRange, yRange, CUBIC.equals(type));
            }
        }
        canvas.restore();

        if (r.isShowLegend()) {
            float x = mPlot.left;
            float y = getHeight() - margins[2] - textSize * 0.5f;
            for (int i = 0; i < count; i++) {
                String title = mDataset.getSeriesAt(i).getTitle();
                int color = r.getSeriesRendererAt(i).getColor();
                line(canvas, color, textSize / 3f, x, y - textSize / 3f, x + textSize, y - textSize / 3f);
                text(canvas, color, Paint.Align.LEFT, title, x + textSize * 1.5f, y);
                x += textSize * 3f + mPaint.measureText(title);
            }
        }
    }

    private void drawLine(Canvas canvas, XYSeries series, XYSeriesRenderer sr, double[] xRange, double[] yRange, boolean cubic) {
        int n = series.getItemCount();
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int j = 0; j < n; j++) {
            xs[j] = toScreenX(series.getX(j), xRange);
            ys[j] = toScreenY(series.getY(j), yRange);
        }
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        float k = mSmoothness / 3f;
        for (int j = 1; j < n; j++) {
            if (cubic) {
                // Catmull-Rom style: each control point follows the direction through the neighbours.
                int before = Math.max(j - 2, 0);
                int after = Math.min(j + 1, n - 1);
                path.cubicTo(xs[j - 1] + (xs[j] - xs[before]) * k, ys[j - 1] + (ys[j] - ys[before]) * k,
                        xs[j] - (xs[after] - xs[j - 1]) * k, ys[j] - (ys[after] - ys[j - 1]) * k, xs[j], ys[j]);
            } else {
                path.lineTo(xs[j], ys[j]);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(sr.getColor());
        mPaint.setStrokeWidth(sr.getLineWidth());
        BasicStroke stroke = sr.getStroke();
        if (stroke != null) {
            stroke.applyTo(mPaint);
        }
        canvas.drawPath(path, mPaint);
        resetStroke();

        // Only PointStyle.CIRCLE is drawn. The library also draws its other point styles, such as
        // squares and triangles, which leave no marks here.
        if (sr.getPointStyle() == PointStyle.CIRCLE) {
            mPaint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int j = 0; j < n; j++) {
                canvas.drawCircle(xs[j], ys[j], mRenderer.getPointSize(), mPaint);
            }
        }
    }

    private void drawBars(Canvas canvas, XYSeries series, XYSeriesRenderer sr, double[] xRange, double[] yRange, int bar, int bars) {
        float width = mRenderer.getBarWidth();
        if (width <= 0) {
            float slot = mPlot.width() / (float) Math.max(1d, xRange[1] - xRange[0] + 1d) / bars;
            width = slot / (float) (1d + mRenderer.getBarSpacing());
        }
        // Bars of several series stand side by side around their x value.
        float offset = (bar - (bars - 1) / 2f) * width;
        float base = toScreenY(Math.max(0d, yRange[0]), yRange);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(sr.getColor());
        for (int j = 0; j < series.getItemCount(); j++) {
            float x = toScreenX(series.getX(j), xRange) + offset;
            float top = toScreenY(series.getY(j), yRange);
            canvas.drawRect(x - width / 2f, Math.min(top, base), x + width / 2f, Math.max(top, base), mPaint);
        }
    }

    /** The series type at a dataset index, or null when no chart definition names it. */
    private String typeOf(int index) {
        if (mTypes == null) {
            return mDefaultType;
        }
        for (CombinedXYChart.XYCombinedChartDef def : mTypes) {
            for (int seriesIndex : def.getSeriesIndex()) {
                if (seriesIndex == index) {
                    return def.getType();
                }
            }
        }
        return null;
    }

    private boolean hasSeries(int scale) {
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            if (mDataset.getSeriesAt(i).getScaleNumber() == scale) {
                return true;
            }
        }
        return false;
    }

    /**
     * The visible {min, max} of the X axis (scale -1) or of a Y scale: the renderer's bounds, and
     * where one is not set, the bound of the data drawn against that axis.
     */
    private double[] range(int scale) {
        double min = scale < 0 ? mRenderer.getXAxisMin() : mRenderer.getYAxisMin(scale);
        double max = scale < 0 ? mRenderer.getXAxisMax() : mRenderer.getYAxisMax(scale);
        double dataMin = Double.MAX_VALUE;
        double dataMax = -Double.MAX_VALUE;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            if (series.getItemCount() == 0 || (scale >= 0 && series.getScaleNumber() != scale)) {
                continue;
            }
            dataMin = Math.min(dataMin, scale < 0 ? series.getMinX() : series.getMinY());
            dataMax = Math.max(dataMax, scale < 0 ? series.getMaxX() : series.getMaxY());
        }
        if (min == Double.MAX_VALUE) {
            min = dataMin;
        }
        if (max == -Double.MAX_VALUE) {
            max = dataMax;
        }
        if (min == Double.MAX_VALUE) {
            min = max == -Double.MAX_VALUE ? 0d : max - 1d;
        }
        if (max == -Double.MAX_VALUE || max <= min) {
            max = min + 1d;
        }
        return new double[]{min, max};
    }

    private float toScreenX(double x, double[] range) {
        return mPlot.left + (float) ((x - range[0]) / (range[1] - range[0]) * mPlot.width());
    }

    private float toScreenY(double y, double[] range) {
        return mPlot.bottom - (float) ((y - range[0]) / (range[1] - range[0]) * mPlot.height());
    }

    private String format(NumberFormat format, double value) {
        return (format != null ? format : mDefaultFormat).format(value);
    }

    private void fill(Canvas canvas, int color, float left, float top, float right, float bottom) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        canvas.drawRect(left, top, right, bottom, mPaint);
    }

    private void line(Canvas canvas, int color, float width, float x1, float y1, float x2, float y2) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, mPaint);
    }

    private void text(Canvas canvas, int color, Paint.Align align, String text, float x, float y) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTextAlign(align);
        canvas.drawText(text, x, y, mPaint);
    }

    private void resetStroke() {
        mPaint.setStrokeCap(Paint.Cap.BUTT);
        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setPathEffect(null);
    }

    // Touch: a one-finger drag pans, a pinch zooms, each only along the axes the renderer enables.
    // Without either the touch goes to the parent (e.g. a click listener on the chart's container).

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        XYMultipleSeriesRenderer r = mRenderer;
        boolean pan = r.isPanEnabledX() || r.isPanEnabledY();
        boolean zoom = r.isZoomEnabledX() || r.isZoomEnabledY();
        if (!pan && !zoom) {
            return false;
        }
        if (!r.isInScroll() && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (zoom) {
            mScaleDetector.onTouchEvent(event);
        }
        int pointers = event.getPointerCount();
        if (pan && event.getActionMasked() == MotionEvent.ACTION_MOVE && pointers == 1 && mLastPointers == 1
                && !mScaleDetector.isInProgress()) {
            pan(event.getX() - mLastX, event.getY() - mLastY);
        }
        mLastX = event.getX();
        mLastY = event.getY();
        mLastPointers = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? pointers - 1 : pointers;
        return true;
    }

    private void pan(float dx, float dy) {
        double[] limits = mRenderer.getPanLimits();
        if (mRenderer.isPanEnabledX()) {
            double[] x = range(-1);
            double shift = -dx / mPlot.width() * (x[1] - x[0]);
            if (limits != null) {
                shift = keepInside(shift, x, limits[0], limits[1]);
            }
            mRenderer.setXAxisMin(x[0] + shift);
            mRenderer.setXAxisMax(x[1] + shift);
        }
        if (mRenderer.isPanEnabledY()) {
            for (int scale = 0; scale < mRenderer.getScalesCount(); scale++) {
                double[] y = range(scale);
                double shift = dy / mPlot.height() * (y[1] - y[0]);
                if (limits != null) {
                    shift = keepInside(shift, y, Math.min(limits[2], limits[3]), Math.max(limits[2], limits[3]));
                }
                mRenderer.setYAxisMin(y[0] + shift, scale);
                mRenderer.setYAxisMax(y[1] + shift, scale);
            }
        }
        invalidate();
    }

    private void zoom(float factor, float focusX, float focusY) {
        double[] limits = mRenderer.getZoomLimits();
        if (mRenderer.isZoomEnabledX()) {
            double[] x = range(-1);
            double focus = x[0] + (focusX - mPlot.left) / mPlot.width() * (x[1] - x[0]);
            double[] zoomed = zoomed(x, focus, factor, limits == null ? null : new double[]{limits[0], limits[1]});
            mRenderer.setXAxisMin(zoomed[0]);
            mRenderer.setXAxisMax(zoomed[1]);
        }
        if (mRenderer.isZoomEnabledY()) {
            for (int scale = 0; scale < mRenderer.getScalesCount(); scale++) {
                double[] y = range(scale);
                double focus = y[0] + (mPlot.bottom - focusY) / mPlot.height() * (y[1] - y[0]);
                double[] zoomed = zoomed(y, focus, factor, limits == null ? null
                        : new double[]{Math.min(limits[2], limits[3]), Math.max(limits[2], limits[3])});
                mRenderer.setYAxisMin(zoomed[0], scale);
                mRenderer.setYAxisMax(zoomed[1], scale);
            }
        }
        invalidate();
    }

    /** The range shrunk (factor above 1) or grown around focus, kept within the limits if any. */
    private static double[] zoomed(double[] range, double focus, float factor, double[] limits) {
        double span = (range[1] - range[0]) / factor;
        if (limits != null) {
            span = Math.min(span, limits[1] - limits[0]);
        }
        double min = focus - (focus - range[0]) / factor;
        double[] result = new double[]{min, min + span};
        if (limits != null) {
            double shift = keepInside(0d, result, limits[0], limits[1]);
            result[0] += shift;
            result[1] += shift;
        }
        return result;
    }

    /** The shift, reduced so that the shifted range stays within [low, high]. */
    private static double keepInside(double shift, double[] range, double low, double high) {
        return Math.min(Math.max(shift, low - range[0]), Math.max(high - range[1], low - range[0]));
    }
}
