// Stand-in for the chart library's BarEntry (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.data;

/**
 * A bar value; a stacked bar holds its parts in vals and their sum as its value.
 */
public class BarEntry extends Entry {
    private float[] vals;

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        this.vals = vals;
    }

    public float[] getVals() {
        return vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }
}
