// Stand-in for AChartEngine's PointStyle (not served): the marker drawn on each point of a line.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
