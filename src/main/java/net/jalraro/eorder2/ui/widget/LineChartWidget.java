/*
 * Shows a LineChart from the MPAndroidChart library under a title. init inflates the layout, finds
 * the title and the chart, and turns off the legend, border, grid background, marker views, Y
 * value labels and unit labels before starting an animation. setDate supplies the points
 * afterwards, and setTitle sets the heading separately.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import net.jalraro.eorder2.R;

public class LineChartWidget extends FrameLayout {
    private final ViewHolder viewHolder = new ViewHolder();

    public LineChartWidget(Context context) {
        super(context);
        init();
    }

    public LineChartWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChartWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public LineChartWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setTitle(String title) {
        viewHolder.titleView.setText(title);
    }

    /**
     * Replaces the chart data and then invalidates, so the chart redraws with the new lines.
     */
    public void setDate(LineData data) {
        viewHolder.lineChart.setData(data);
        viewHolder.lineChart.invalidate();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_line_chart, this, true);
        // Both lookups search the inflated layout, which is already attached to this frame.
        viewHolder.prepare(this);
        viewHolder.lineChart.setDescription("");
        viewHolder.lineChart.setDrawLegend(false);
        viewHolder.lineChart.setDrawBorder(false);
        viewHolder.lineChart.setDrawGridBackground(false);
        viewHolder.lineChart.setDrawMarkerViews(false);
        viewHolder.lineChart.setDrawYValues(false);
        viewHolder.lineChart.setDrawUnitsInChart(false);
        // Animates both the X and Y axes, each over 500 milliseconds.
        viewHolder.lineChart.animateXY(500, 500);
    }

    private static class ViewHolder {
        TextView titleView;
        LineChart lineChart;

        void prepare(View container) {
            titleView = (TextView) container.findViewById(R.id.tv_title);
            lineChart = (LineChart) container.findViewById(R.id.chart);
        }
    }
}
