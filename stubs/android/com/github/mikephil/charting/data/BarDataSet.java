// Stand-in for the chart library's BarDataSet (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * The bars of one series of a bar chart.
 */
public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(ArrayList<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
