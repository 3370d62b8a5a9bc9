/*
 * Supplies custom KPI rows to the NonRecyclableAdapter base, whose getView takes the parent first.
 * setData replaces the held list with a copy of the given entries. Each getView inflates a new row
 * and lets CustomKpiViewBuilder fill in its title, current value, previous value and arrow.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.data.dao.CustomKpiDao;
import net.jalraro.eorder2.misc.CustomKpiViewBuilder;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;

public class CustomKpisForCustomerAdapter extends NonRecyclableAdapter {
    private final List<CustomKpiDao.CustomKpiData> customKpis = new ArrayList<>();

    private final CustomKpiViewBuilder customKpiViewBuilder;
    private final LayoutInflater inflater;

    public CustomKpisForCustomerAdapter(ViewGroup parent) {
        super(parent);
        inflater = LayoutInflater.from(parent.getContext());
        customKpiViewBuilder = new CustomKpiViewBuilder(parent.getContext());
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach this adapter. It does
     * not redraw anything, and a null list fails in addAll.
     */
    public void setData(List<CustomKpiDao.CustomKpiData> data) {
        customKpis.clear();
        customKpis.addAll(data);
    }

    @Override
    public int getCount() {
        return customKpis.size();
    }

    @Override
    public View getView(ViewGroup parent, int position) {
        // A new row is inflated on every call; the holder only gathers the child views for the
        // builder and is never stored on the row.
        View item = inflater.inflate(R.layout.view_custom_kpi_for_customer, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.prepare(item);
        CustomKpiDao.CustomKpiData kpiData = getItem(position);
        customKpiViewBuilder.buildCustomKpiView(kpiData, holder.title, holder.currentValue, holder.previousValue, holder.arrowView);
        return item;
    }

    @Override
    public CustomKpiDao.CustomKpiData getItem(int position) {
        return customKpis.get(position);
    }

    public boolean isLast(int position) {
        // True only for the final index, for example position 4 of 5 entries; with no entries the
        // target is -1, so no valid position matches.
        return getCount() - 1 == position;
    }

    private static class ViewHolder {
        TextView title;
        TextView currentValue;
        TextView previousValue;
        AdvancedImageView arrowView;

        void prepare(View view) {
            this.title = (TextView) view.findViewById(R.id.tv_title);
            this.currentValue = (TextView) view.findViewById(R.id.tv_month_this);
            this.previousValue = (TextView) view.findViewById(R.id.tv_month_previous);
            this.arrowView = (AdvancedImageView) view.findViewById(R.id.iv_month_arrow);
        }
    }
}
