// Stand-in for the chart library's LineDataSet (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/**
 * One line of a line chart with its width and point circles.
 */
public class LineDataSet extends DataSet<Entry> {
    private float mLineWidth = 1f;
    private float mCircleSize = 3f;
    private int mCircleColor;

    public LineDataSet(ArrayList<Entry> yVals, String label) {
        super(yVals, label);
        mCircleColor = getColor(0);
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public float getCircleSize() {
        return mCircleSize;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }
}
