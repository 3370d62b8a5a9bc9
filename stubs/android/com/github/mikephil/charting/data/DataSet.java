// Stand-in for the chart library's DataSet (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * A series of entries with the colours they are drawn in (the label is not kept: nothing shows it).
 */
public abstract class DataSet<T extends Entry> {
    protected ArrayList<T> mYVals;
    protected ArrayList<Integer> mColors = new ArrayList<Integer>();

    public DataSet(ArrayList<T> yVals, String label) {
        this.mYVals = yVals == null ? new ArrayList<T>() : yVals;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public ArrayList<T> getYVals() {
        return mYVals;
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    public float getYValueSum() {
        float sum = 0f;
        for (T entry : mYVals) {
            sum += Math.abs(entry.getVal());
        }
        return sum;
    }

    public float getYMax() {
        float max = 0f;
        for (T entry : mYVals) {
            max = Math.max(max, entry.getVal());
        }
        return max;
    }

    public float getYMin() {
        float min = 0f;
        for (T entry : mYVals) {
            min = Math.min(min, entry.getVal());
        }
        return min;
    }

    public void setColors(ArrayList<Integer> colors) {
        this.mColors = colors;
    }

    public void setColor(int color) {
        mColors = new ArrayList<Integer>();
        mColors.add(color);
    }

    public ArrayList<Integer> getColors() {
        return mColors;
    }

    /** The colour at the index, repeating the list when the index is past its end. */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }
}
