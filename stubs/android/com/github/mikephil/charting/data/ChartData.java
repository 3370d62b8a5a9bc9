// Stand-in for the chart library's ChartData (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * The x labels of a chart and its data sets.
 */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected ArrayList<String> mXVals;
    protected ArrayList<T> mDataSets;

    public ChartData(ArrayList<String> xVals, ArrayList<T> dataSets) {
        this.mXVals = xVals == null ? new ArrayList<String>() : xVals;
        this.mDataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public ArrayList<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public ArrayList<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /** Number of entries over all data sets. */
    public int getYValCount() {
        int count = 0;
        for (T set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public float getYValueSum() {
        float sum = 0f;
        for (T set : mDataSets) {
            sum += set.getYValueSum();
        }
        return sum;
    }

    public float getYMax() {
        float max = 0f;
        for (T set : mDataSets) {
            max = Math.max(max, set.getYMax());
        }
        return max;
    }

    public float getYMin() {
        float min = 0f;
        for (T set : mDataSets) {
            min = Math.min(min, set.getYMin());
        }
        return min;
    }
}
