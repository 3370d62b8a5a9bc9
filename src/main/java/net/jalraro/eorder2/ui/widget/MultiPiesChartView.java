/*
 * Shows a titled set of pie charts from the MPAndroidChart library with one shared legend. setData
 * gives the list of MultiPieItemData to PiesAdapter, which inflates and styles a PieChart for each
 * item. It also builds the legend by mapping every x-value label across all pies to a colour. Both
 * adapters are created in init and bound to containers found in the inflated layout. A label that
 * appears in several pies keeps the colour from the last pie that contains it.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.manager.TypeFaceManager;
import net.jalraro.eorder2.ui.adapter.LegendAdapter;
import net.jalraro.eorder2.ui.adapter.MultiItemsInLineAdapter;

public class MultiPiesChartView extends FrameLayout {
    private final ViewHolder viewHolder = new ViewHolder();

    private PiesAdapter adapter;
    private LegendAdapter legendAdapter;

    public MultiPiesChartView(Context context) {
        super(context);
        init();
    }

    public MultiPiesChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiPiesChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MultiPiesChartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * data and every item's pieData must be non-null, because both the pie adapter and
     * getLegendItems read them.
     */
    public void setData(List<MultiPieItemData> data) {
        adapter.setItemsData(data);
        adapter.notifyDataSetChanged();
        // The legend is rebuilt from the same list, so it covers exactly the labels of the pies
        // just set.
        legendAdapter.setLegendItems(getLegendItems(data));
        legendAdapter.notifyDataSetChanged();
    }

    public void setTitle(String title) {
        viewHolder.titleView.setText(title);
    }

    private List<Pair<Integer, String>> getLegendItems(List<MultiPieItemData> data) {
        // Keyed by label, so each label gets one legend entry. A later pie overwrites an earlier
        // pie's colour for the same label.
        Map<String, Integer> dataToColor = new HashMap<>();
        for (MultiPieItemData pieItemData : data) {
            int index = 0;
            for (String s : pieItemData.pieData.getXVals()) {
                // Take pie A with labels [Paid, Open] and colours [c1, c2], then pie B with [Paid,
                // Late, Void] and [c3, c4]. The result is Paid c3, Open c2, Late c4 and Void c3,
                // because index 2 is past B's last colour index 1.
                dataToColor.put(s, getColorFromArray(pieItemData.pieData.getColors(), index));
                index++;
            }
        }

        List<Pair<Integer, String>> legendItems = new ArrayList<>();
        for (Map.Entry<String, Integer> set: dataToColor.entrySet()) {
            legendItems.add(new Pair<>(set.getValue(), set.getKey()));
        }
        // HashMap iteration order is not defined, so the reversed list has no order tied to the
        // pies or labels.
        Collections.reverse(legendItems);

        return legendItems;
    }

    private Integer getColorFromArray(int[] colors, int index) {
        // Falls back to the first colour when the label's index has no colour of its own. For
        // example, with 2 colours, index 3 gives colors[0]. colors needs at least one entry.
        if (colors.length - 1 < index) {
            return colors[0];
        } else {
            return colors[index];
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_multi_pies_chart, this, true);
        viewHolder.prepare(this);
        // Both adapters exist once construction ends, and setData relies on them.
        adapter = new PiesAdapter(viewHolder.container);
        adapter.notifyDataSetChanged();
        legendAdapter = new LegendAdapter(viewHolder.legendContainer);
        adapter.notifyDataSetChanged();
    }

    public static class MultiPieItemData {
        public PieData pieData;
        public String centerText;

        public MultiPieItemData(String centerText, PieData pieData) {
            this.centerText = centerText;
            this.pieData = pieData;
        }

        public MultiPieItemData() {
        }
    }

    private static class ViewHolder {
        TextView titleView;
        LinearLayout container;
        ViewGroup legendContainer;

        void prepare(View container) {
            this.container = (LinearLayout) container.findViewById(R.id.ll_container);
            this.titleView = (TextView) container.findViewById(R.id.tv_title);
            this.legendContainer = (ViewGroup) container.findViewById(R.id.fl_legent_container);
        }
    }

    private class PiesAdapter extends MultiItemsInLineAdapter {

        /**
         * Starts empty until setItemsData supplies the list that setData received.
         */
        private List<MultiPieItemData> itemsData = new ArrayList<>();
        private final Context context;

        public PiesAdapter(LinearLayout container) {
            super(2, container);
            this.context = container.getContext();
        }

        public void setItemsData(List<MultiPieItemData> itemsData) {
            this.itemsData = itemsData;
        }

        private MultiPieItemData getItem(int position) {
            // position must be below getCount(), the size of the list last given to setItemsData.
            return itemsData.get(position);
        }

        @Override
        protected int getCount() {
            return itemsData.size();
        }

        @Override
        protected View getView(int position, LinearLayout container) {
            MultiPieItemData item = getItem(position);

            // The root of the pie item layout must be a PieChart for this cast. It is inflated
            // without being attached to the container.
            PieChart pieChart = (PieChart)LayoutInflater.from(context).inflate(R.layout.view_multi_pies_chart_pie_item, container, false);

            pieChart.setDescription("");
            pieChart.setDrawHoleEnabled(true);
            pieChart.setClickable(false);
            // The hole and the transparent circle share the same 58 percent radius, so no
            // translucent ring appears around the hole.
            pieChart.setHoleRadius(58f);
            pieChart.setTransparentCircleRadius(58f);
            pieChart.setDrawLegend(false);
            pieChart.setDrawXValues(false);
            // Y value labels are hidden when the data set has exactly one slice. With two or more
            // slices, the chart's default applies.
            if (item.pieData.getDataSet().getYVals().size() == 1) {
                pieChart.setDrawYValues(false);
            }
            pieChart.setRotationAngle(180);
            pieChart.setOnTouchListener(null);
            pieChart.setCenterText(item.centerText);
            pieChart.setCenterTextSize(14f);
            pieChart.setValueTextColor(context.getResources().getColor(R.color.black));
            // Typefaces are looked up by file name through TypeFaceManager for every pie built.
            pieChart.setCenterTextTypeface(TypeFaceManager.getInstance(context).getTypeFace("Roboto-Bold.ttf"));
            pieChart.setValueTextSize(10f);
            pieChart.setValueTypeface(TypeFaceManager.getInstance(context).getTypeFace("Roboto-Black.ttf"));
            pieChart.animateXY(500, 500);
            // Data is set after all styling and is followed by invalidate, so the pie draws with
            // these settings.
            pieChart.setData(item.pieData);
            pieChart.invalidate();
            return pieChart;
        }
    }
}
