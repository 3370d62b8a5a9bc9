/*
 * A BarChart that draws its own value labels. For each data set, entries are turned into
 * interleaved x,y pixel pairs; points past the content edges are skipped. Each remaining value is
 * formatted, with the unit appended when enabled, above or below its bar end through
 * drawSpecificValue. When whole-stack values are enabled, stacked entries get one label per
 * segment. The override reads the base chart's transformer, animation phases, paint and canvas, so
 * it only runs once the chart has data and is laid out.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;

public class RevaluationBarChart extends BarChart {
    public RevaluationBarChart(Context context) {
        super(context);
    }

    public RevaluationBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevaluationBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * draws the values of the chart (the values that will appear above the bars)
     */
    @Override
    protected void drawValues() {

        // if values are drawn
        if (mDrawYValues && mData.getYValCount() < mMaxVisibleCount
                * mTrans.getScaleX()) {

            ArrayList<BarDataSet> dataSets = ((BarData) mData).getDataSets();

            float posOffset;
            float negOffset;

            // Screen y grows downward. With values above bars, positive bars move their label 5dp
            // up, and negative bars move it down by 1.5 text heights (30px for a 20px text). With
            // values inside bars, the shifts are reversed: positive bars go down by 1.1 text
            // heights and negative bars up by 5dp.
            if (isDrawValueAboveBarEnabled()) {
                posOffset = -Utils.convertDpToPixel(5f);
                negOffset = Utils.calcTextHeight(mValuePaint, "8") * 1.5f;
            } else {
                posOffset = Utils.calcTextHeight(mValuePaint, "8") * 1.1f;
                negOffset = -Utils.convertDpToPixel(5f);
            }

            for (int i = 0; i < mData.getDataSetCount(); i++) {

                ArrayList<BarEntry> entries = dataSets.get(i).getYVals();

                // Holds x,y pairs, one per entry, so the pair starting at index k belongs to
                // entries.get(k / 2).
                float[] valuePoints = mTrans.generateTransformedValuesBarChart(
                        entries, i, mData, mPhaseY);

                // if each value of a potential stack should be drawn
                if (isDrawValuesForWholeStackEnabled()) {

                    // The bound shrinks with mPhaseX during the animation. For four entries (8
                    // floats) at phase 0.5, 7 * 0.5 = 3.5 lets k take 0 and 2, so two labels are
                    // drawn. The loop ends at the first point past the right edge instead of
                    // skipping it.
                    for (int k = 0; k < (valuePoints.length - 1) * mPhaseX
                            && !isOffContentRight(valuePoints[k]); k += 2) {

                        if (isOffContentLeft(valuePoints[k]) || isOffContentTop(valuePoints[k + 1])
                                || isOffContentBottom(valuePoints[k + 1])) {
                            continue;
                        }

                        BarEntry entry = entries.get(k / 2);
                        float[] vals = entry.getVals();

                        // A null vals means the entry is not stacked, so it gets a single label at
                        // its bar end.
                        if (vals == null) {
                            drawSpecificValue(entry.getVal(), valuePoints[k],
                                    valuePoints[k + 1]
                                            + (entry.getVal() >= 0
                                    ? posOffset : negOffset));

                        } else {
                            float[] pixels = new float[vals.length * 2];

                            // posY starts at the entry's total; each segment is subtracted and its
                            // top is stored as segment plus remainder. For vals [3, 2] with total
                            // 5, the tops are 3 + 2 = 5 and 2 + 0 = 2, both scaled by mPhaseY.
                            float posY = entry.getVal();

                            int valCount = 0;
                            for (int pixIdx = 0; pixIdx < pixels.length; pixIdx += 2) {
                                posY -= vals[valCount];
                                pixels[pixIdx + 1] = (vals[valCount] + posY) * mPhaseY;
                                valCount++;
                            }

                            // Only the y half of each pair is filled and used; the label x comes
                            // from valuePoints[k].
                            mTrans.pointValuesToPixel(pixels);

                            for (int px = 0; px < pixels.length; px += 2) {
                                drawSpecificValue(vals[px / 2], valuePoints[k],
                                        pixels[px + 1]
                                                + (vals[px / 2] >= 0
                                        ? posOffset
                                        : negOffset));
                            }
                        }
                    }
                } else {

                    // Here the bound is valuePoints.length * mPhaseX without the -1 used above; at
                    // full phase both loops visit every pair.
                    for (int j = 0; j < valuePoints.length * mPhaseX
                            && !isOffContentRight(valuePoints[j]); j += 2) {

                        if (isOffContentLeft(valuePoints[j])
                                || isOffContentTop(valuePoints[j + 1])
                                || isOffContentBottom(valuePoints[j + 1])) {
                            continue;
                        }

                        float val = entries.get(j / 2).getVal();

                        drawSpecificValue(val, valuePoints[j],
                                valuePoints[j + 1] + (val >= 0 ?
                                        posOffset : negOffset));
                    }
                }
            }
        }
    }

    private void drawSpecificValue(float value, float originX, float originY) {
        // Every label goes through mValueFormatter, whatever path in drawValues produced it.
        String text = mValueFormatter.getFormattedValue(value);

        if (mDrawUnitInChart) {
            mDrawCanvas.drawText(text + mUnit, originX, originY, mValuePaint);
        } else {
            mDrawCanvas.drawText(text, originX, originY, mValuePaint);
        }
    }
}
