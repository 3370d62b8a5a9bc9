// Stand-in for the chart library's Entry (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.data;

/**
 * One value of a chart at an x index.
 */
public class Entry {
    private float val;
    private int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }

    @Override
    public String toString() {
        return "Entry, xIndex: " + xIndex + " val: " + val;
    }
}
