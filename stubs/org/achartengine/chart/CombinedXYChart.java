// Stand-in for AChartEngine's CombinedXYChart (not served): holds the definition that gives each series its chart type.
package org.achartengine.chart;

public class CombinedXYChart {

    /** Draws the series at the given dataset indexes as the given type ("Line" or "Bar"). */
    public static class XYCombinedChartDef {
        private final String mType;
        private final int[] mSeriesIndex;

        public XYCombinedChartDef(String type, int... seriesIndex) {
            mType = type;
            mSeriesIndex = seriesIndex;
        }

        public String getType() {
            return mType;
        }

        public int[] getSeriesIndex() {
            return mSeriesIndex;
        }
    }
}
