/*
 * A pie chart that, by way of the retry-on-out-of-memory parent, redraws its slice labels at its
 * own radius. Each slice's value and/or x-label is placed at the angular middle of the slice. A
 * running counter walks the chart's draw-angle and absolute-angle arrays across all data sets in
 * order, while j indexes entries and x-labels within one data set. When both kinds of label are
 * drawn, they are stacked as two lines around the slice's label point.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;

public class RevaluationPieChart extends OOMPieChart {

    public RevaluationPieChart(Context context) {
        super(context);
    }

    public RevaluationPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevaluationPieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * draws the x- and y-values on the chart
     */
    @Override
    protected void drawValues() {

        if (!isDrawXValuesEnabled() && !mDrawYValues)
            return;

        PointF center = getCenterCircleBox();
        float radius = getRadius();
        // With a hole, radius - (radius - radius * 0.5) / 2 is 0.75 of the radius; without one, it
        // is two thirds. For a radius of 120, that gives 90 or 80.
        float labelRadius = radius - (this.isDrawHoleEnabled() ? (radius - radius / 100f * 50f) / 2f : radius / 3f);


        ArrayList<PieDataSet> dataSets = ((PieData) mData).getDataSets();

        int cnt = 0;

        for (int i = 0; i < mData.getDataSetCount(); i++) {

            ArrayList<Entry> entries = dataSets.get(i).getYVals();

            // Scaling by mPhaseX draws fewer labels while the chart animates in.
            for (int j = 0; j < entries.size() * mPhaseX; j++) {

                // offset needed to center the drawn text in the slice
                float offset = getDrawAngles()[cnt] / 2.0f;

                // The absolute angle marks the end of the slice, so subtracting half its sweep
                // gives the middle. For example, rotation 270, absolute 90 and sweep 60 give 270 +
                // 90 - 30 = 330 degrees, scaled by mPhaseY.
                double transformedAngle = (mRotationAngle + getAbsoluteAngles()[cnt]
                        - offset) * mPhaseY;

                // calculate the text position
                float x = (float) (labelRadius * Math.cos(Math
                        .toRadians(transformedAngle)) + center.x);
                float y = (float) (labelRadius * Math.sin(Math
                        .toRadians(transformedAngle)) + center.y);

                float value = entries.get(j).getVal();
                String val;

                if (isUsePercentValuesEnabled()) {
                    // The absolute value keeps a negative entry from showing a negative
                    // percentage.
                    val = mValueFormatter.getFormattedValue(
                            Math.abs(getPercentOfTotal(value))) + " %";
                } else {
                    val = mValueFormatter.getFormattedValue(value);
                }

                if (mDrawUnitInChart) {
                    val += mUnit;
                }

                if (isDrawXValuesEnabled() && mDrawYValues) {
                    // ascent is negative and descent positive, so this is usually negative. With
                    // ascent -20 and descent 5, lineHeight is -24 and startY is y + 12; the value
                    // sits below the label point and the x-label 24px above it.
                    float lineHeight = (mValuePaint.ascent() + mValuePaint.descent()) * 1.6f;
                    float startY = y - (lineHeight / 2.0f);

                    // draw everything, depending on settings
                    mDrawCanvas.drawText(val, x, startY, mValuePaint);

                    // Guards against a list of x-labels shorter than the entries of this data set.
                    if (j < mData.getXValCount()) {
                        mDrawCanvas.drawText((String) ((PieData) mData).getXVals().get(j), x, startY + lineHeight, mValuePaint);
                    }
                } else if (isDrawXValuesEnabled() && !mDrawYValues) {
                    if (j < mData.getXValCount()) {
                        mDrawCanvas.drawText((String) ((PieData) mData).getXVals().get(j), x, y, mValuePaint);
                    }
                } else if (!isDrawXValuesEnabled() && mDrawYValues) {
                    mDrawCanvas.drawText(val, x, y, mValuePaint);
                }

                // Unlike j, cnt does not restart for each data set, so it stays aligned with the
                // chart-wide angle arrays.
                cnt++;
            }
        }
    }
}
