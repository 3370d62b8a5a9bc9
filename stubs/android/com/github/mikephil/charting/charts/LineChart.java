// Stand-in for the chart library's LineChart (com.github.mikephil.charting, old API): only what this
// project calls. It draws plain lines with circles at the points.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

/**
 * Line chart: one line per data set through its entries at their x indexes.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getXRange() {
        return Math.max(1, mData.getXValCount() - 1);
    }

    @Override
    protected void drawData() {
        for (LineDataSet set : mData.getDataSets()) {
            float[] points = toPixels(set.getYVals());
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            mRenderPaint.setColor(set.getColor(0));
            for (int j = 2; j + 1 < points.length; j += 2) {
                mDrawCanvas.drawLine(points[j - 2], points[j - 1], points[j], points[j + 1], mRenderPaint);
            }
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(set.getCircleColor());
            for (int j = 0; j + 1 < points.length; j += 2) {
                mDrawCanvas.drawCircle(points[j], points[j + 1], set.getCircleSize(), mRenderPaint);
            }
        }
    }

    @Override
    protected void drawValues() {
        if (!mDrawYValues) {
            return;
        }
        for (LineDataSet set : mData.getDataSets()) {
            ArrayList<Entry> entries = set.getYVals();
            float[] points = toPixels(entries);
            for (int j = 0; j + 1 < points.length; j += 2) {
                String text = mValueFormatter.getFormattedValue(entries.get(j / 2).getVal());
                mDrawCanvas.drawText(mDrawUnitInChart ? text + mUnit : text, points[j], points[j + 1], mValuePaint);
            }
        }
    }

    private float[] toPixels(ArrayList<Entry> entries) {
        float[] points = new float[entries.size() * 2];
        for (int j = 0; j < points.length; j += 2) {
            Entry entry = entries.get(j / 2);
            points[j] = entry.getXIndex() * mPhaseX;
            points[j + 1] = entry.getVal() * mPhaseY;
        }
        mTrans.pointValuesToPixel(points);
        return points;
    }
}
