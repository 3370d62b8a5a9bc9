/*
 * Shows a titled list of custom KPI rows, one row per entry of a map passed through setKpiData.
 * Construction inflates the frame layout, finds the title and the row container, and binds a
 * KpiAdapter to that container. Each setKpiData call gives the map to the adapter, which copies
 * the entries into a list, and then notifies the adapter of the change. Every row is freshly
 * inflated and filled by CustomKpiViewBuilder, and addDivider asks for a divider on every row
 * except the last.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.data.dao.CustomKpiDao;
import net.jalraro.eorder2.misc.CustomKpiViewBuilder;
import net.jalraro.eorder2.ui.adapter.NonRecyclableAdapter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.util.Utils;

public class CustomKpiView extends FrameLayout {

    private final ViewHolder viewHolder = new ViewHolder();
    private KpiAdapter adapter;

    public CustomKpiView(Context context) {
        super(context);
        init();
    }

    public CustomKpiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomKpiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomKpiView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setTitle(String title) {
        viewHolder.title.setText(title);
        // An empty title is hidden so it takes no space. Any non-empty title makes it visible
        // again.
        if (Utils.isStringEmpty(title)) {
            viewHolder.title.setVisibility(GONE);
        } else {
            viewHolder.title.setVisibility(VISIBLE);
        }
    }

    public void setKpiData(KpiData kpiData) {
        // kpiData and its map must be non-null, because the adapter copies the map's entry set
        // immediately.
        adapter.setKpiData(kpiData);
        // Called after the data swap so the adapter works from the new entries.
        adapter.notifyDataSetChanged();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_basic_list_kpi_v2, this, true);
        viewHolder.prepare(this);
        // The adapter is bound to the inner row container, not to this frame.
        adapter = new KpiAdapter(viewHolder.kpiContainer);
    }

    public static class KpiData {
        /**
         * Rows follow this map's iteration order. Only each entry's value is rendered; the key is
         * not shown.
         */
        public Map<String, CustomKpiDao.CustomKpiData> customKpiData;
    }

    private static class ViewHolder {
        TextView title;
        ViewGroup kpiContainer;

        void prepare(View container) {
            title = (TextView) container.findViewById(R.id.tv_title);
            kpiContainer = (ViewGroup) container.findViewById(R.id.ll_kpi_container);
        }
    }

    private static class KpiAdapter extends NonRecyclableAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private final CustomKpiViewBuilder customKpiViewBuilder;

        /**
         * A list copy of the map entries, needed because getItem looks rows up by position.
         * Rebuilt on each setKpiData call.
         */
        private List<Map.Entry<String, CustomKpiDao.CustomKpiData>> kpiPerPeriodEntrySet;
        /**
         * Starts with a KpiData whose map is null, so getCount and getItem depend on setKpiData
         * having run first.
         */
        private KpiData kpiData = new KpiData();

        public KpiAdapter(ViewGroup container) {
            super(container);
            this.context = container.getContext();
            this.inflater = LayoutInflater.from(container.getContext());
            this.customKpiViewBuilder = new CustomKpiViewBuilder(context);
        }

        void setKpiData(KpiData kpiData) {
            this.kpiData = kpiData;
            // Copied once per call, so the positions stay fixed until the next call.
            kpiPerPeriodEntrySet = new ArrayList<>(kpiData.customKpiData.entrySet());
        }

        @Override
        public int getCount() {
            return kpiData.customKpiData.size();
        }

        @Override
        public Map.Entry<String, CustomKpiDao.CustomKpiData> getItem(int position) {
            return kpiPerPeriodEntrySet.get(position);
        }

        public boolean isLast(int position) {
            // With 3 entries, only position 2 counts as last.
            return getCount() - 1 == position;
        }

        @Override
        public View getView(ViewGroup container, int position) {
            // A new row is inflated on every call. attachToRoot is false, so the row is returned
            // unattached.
            View root = inflater.inflate(R.layout.view_basic_list_kpi_row_v3, container, false);

            AdapterViewHolder viewHolder = new AdapterViewHolder();
            viewHolder.prepare(root);

            CustomKpiDao.CustomKpiData customKpiData = getItem(position).getValue();
            // The builder fills the title, the this-month and previous-month texts and the arrow
            // from the entry's value. The key is not used here.
            customKpiViewBuilder.buildCustomKpiView(customKpiData, viewHolder.title, viewHolder.thisMonth, viewHolder.previousMonth, viewHolder.monthArrow);
            return root;
        }

        @Override
        public boolean addDivider(int position) {
            // Every position except the last answers true. For 3 rows, positions 0 and 1 return
            // true and position 2 returns false.
            return !isLast(position);
        }

        @Override
        public View getDividerView(ViewGroup container, int position) {
            return inflater.inflate(R.layout.view_horizontal_divider_long_weight, container, false);
        }
    }

    private static class AdapterViewHolder {
        TextView title;
        TextView thisMonth;
        TextView previousMonth;
        AdvancedImageView monthArrow;

        void prepare(View container) {
            title = (TextView) container.findViewById(R.id.tv_title);
            thisMonth = (TextView) container.findViewById(R.id.tv_month_this);
            previousMonth = (TextView) container.findViewById(R.id.tv_month_previous);
            monthArrow = (AdvancedImageView) container.findViewById(R.id.iv_month_arrow);
        }
    }
}
