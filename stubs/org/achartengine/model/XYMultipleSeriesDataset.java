// Stand-in for AChartEngine's XYMultipleSeriesDataset (not served): the ordered series of one chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a chart's series in an ordered list, so inserting or removing one shifts the indexes of
 * the series after it.
 */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public void addSeries(int index, XYSeries series) {
        mSeries.add(index, series);
    }

    public void removeSeries(int index) {
        mSeries.remove(index);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
