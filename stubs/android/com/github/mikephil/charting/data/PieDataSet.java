// Stand-in for the chart library's PieDataSet (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * The slices of a pie chart.
 */
public class PieDataSet extends DataSet<Entry> {
    private float mSliceSpace = 0f;

    public PieDataSet(ArrayList<Entry> yVals, String label) {
        super(yVals, label);
    }

    public void setSliceSpace(float degrees) {
        mSliceSpace = Math.max(0f, Math.min(45f, degrees));
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }
}
