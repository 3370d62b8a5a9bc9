// Stand-in for the chart library's BarChart (com.github.mikephil.charting, old API): only the members
// and protected fields this project's subclasses and callers use. It draws plain bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

/**
 * Bar chart; stacked entries are drawn as one bar split into coloured parts.
 */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean mDrawValueAboveBar = true;
    private boolean mDrawValuesForWholeStack = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getXRange() {
        return Math.max(1, mData.getXValCount()) * Math.max(1, mData.getDataSetCount());
    }

    @Override
    protected void drawData() {
        float[] corners = new float[4];
        ArrayList<BarDataSet> dataSets = mData.getDataSets();
        for (int i = 0; i < dataSets.size(); i++) {
            BarDataSet set = dataSets.get(i);
            int setCount = Math.max(1, mData.getDataSetCount());
            for (BarEntry entry : set.getYVals()) {
                float x = entry.getXIndex() * setCount + i;
                float[] vals = entry.getVals();
                if (vals == null) {
                    vals = new float[]{entry.getVal()};
                }
                float bottom = 0f;
                for (int k = 0; k < vals.length; k++) {
                    corners[0] = x + 0.1f;
                    corners[1] = (bottom + vals[k]) * mPhaseY;
                    corners[2] = x + 0.9f;
                    corners[3] = bottom * mPhaseY;
                    mTrans.pointValuesToPixel(corners);
                    mRenderPaint.setColor(set.getColor(k));
                    mDrawCanvas.drawRect(corners[0], Math.min(corners[1], corners[3]),
                            corners[2], Math.max(corners[1], corners[3]), mRenderPaint);
                    bottom += vals[k];
                }
            }
        }
    }

    @Override
    protected void drawValues() {
        if (!mDrawYValues) {
            return;
        }
        ArrayList<BarDataSet> dataSets = mData.getDataSets();
        for (int i = 0; i < dataSets.size(); i++) {
            ArrayList<BarEntry> entries = dataSets.get(i).getYVals();
            float[] points = mTrans.generateTransformedValuesBarChart(entries, i, mData, mPhaseY);
            for (int j = 0; j < points.length; j += 2) {
                String text = mValueFormatter.getFormattedValue(entries.get(j / 2).getVal());
                if (mDrawUnitInChart) {
                    text += mUnit;
                }
                mDrawCanvas.drawText(text, points[j], points[j + 1], mValuePaint);
            }
        }
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public boolean isDrawValueAboveBarEnabled() {
        return mDrawValueAboveBar;
    }

    public boolean isDrawValuesForWholeStackEnabled() {
        return mDrawValuesForWholeStack;
    }

    public void setDrawBarShadow(boolean enabled) {
    }
}
