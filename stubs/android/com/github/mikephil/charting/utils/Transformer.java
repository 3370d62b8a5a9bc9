// Stand-in for the chart library's Transformer (com.github.mikephil.charting, old API): only what this project calls.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;

import java.util.ArrayList;

/**
 * Maps chart values (x index, y value) to pixels of the content area; no zoom, so the scale is 1.
 */
public class Transformer {
    private float left;
    private float top;
    private float width = 1f;
    private float height = 1f;
    private float xMin;
    private float xRange = 1f;
    private float yMin;
    private float yRange = 1f;

    /** Sets the content area and the value ranges shown in it. */
    public void prepare(float left, float top, float width, float height,
                        float xMin, float xRange, float yMin, float yRange) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.xMin = xMin;
        this.xRange = xRange <= 0f ? 1f : xRange;
        this.yMin = yMin;
        this.yRange = yRange <= 0f ? 1f : yRange;
    }

    public float getScaleX() {
        return 1f;
    }

    /** Converts interleaved x, y value pairs to pixels in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = left + (pts[i] - xMin) / xRange * width;
            pts[i + 1] = top + height - (pts[i + 1] - yMin) / yRange * height;
        }
    }

    /**
     * Pixel positions (x, y pairs) of the tops of the bars of one data set. Bars of the data sets
     * stand side by side in each x index group, in data set order.
     */
    public float[] generateTransformedValuesBarChart(ArrayList<BarEntry> entries, int dataSet,
                                                      ChartData data, float phaseY) {
        float[] valuePoints = new float[entries.size() * 2];
        int setCount = Math.max(1, data.getDataSetCount());
        for (int j = 0; j < valuePoints.length; j += 2) {
            BarEntry entry = entries.get(j / 2);
            valuePoints[j] = entry.getXIndex() * setCount + dataSet + 0.5f;
            valuePoints[j + 1] = entry.getVal() * phaseY;
        }
        pointValuesToPixel(valuePoints);
        return valuePoints;
    }
}
