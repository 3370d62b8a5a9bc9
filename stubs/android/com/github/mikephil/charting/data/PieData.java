// Stand-in for the chart library's PieData (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * The data of a pie chart: its labels and its single data set.
 */
public class PieData extends ChartData<PieDataSet> {

    public PieData(ArrayList<String> xVals, PieDataSet dataSet) {
        super(xVals, toList(dataSet));
    }

    public PieDataSet getDataSet() {
        return mDataSets.get(0);
    }

    /** The colours of the data set, one per slice in slice order. */
    public int[] getColors() {
        ArrayList<Integer> colors = getDataSet().getColors();
        int[] result = new int[colors.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = colors.get(i);
        }
        return result;
    }

    private static ArrayList<PieDataSet> toList(PieDataSet dataSet) {
        ArrayList<PieDataSet> list = new ArrayList<PieDataSet>();
        list.add(dataSet);
        return list;
    }
}
