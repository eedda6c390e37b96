// Stand-in for AChartEngine's ChartFactory (not served): builds the chart views the app shows.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    private ChartFactory() {
    }

    /** Every series as a straight-segment line. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer, null, GraphicalView.LINE, 0f);
    }

    /** Every series as a smooth curve; smoothness 0 gives straight segments. */
    public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, float smoothness) {
        return new GraphicalView(context, dataset, renderer, null, GraphicalView.CUBIC, smoothness);
    }

    /** Each series as the type its definition gives; a series no definition names is not drawn. */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, CombinedXYChart.XYCombinedChartDef[] types) {
        return new GraphicalView(context, dataset, renderer, types, null, 0f);
    }
}
