// Stand-in for the chart library's LineData (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * The data of a line chart.
 */
public class LineData extends ChartData<LineDataSet> {

    public LineData(ArrayList<String> xVals, ArrayList<LineDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
