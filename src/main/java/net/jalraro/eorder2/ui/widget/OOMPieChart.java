/*
 * A PieChart that, if handling a size change runs out of memory, requests a garbage collection and
 * tries once more.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.PieChart;

public class OOMPieChart extends PieChart {
    public OOMPieChart(Context context) {
        super(context);
    }

    public OOMPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OOMPieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (OutOfMemoryError e) {
            // System.gc is only a request. If the second attempt also throws OutOfMemoryError, the
            // error propagates to the caller.
            System.gc();
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
