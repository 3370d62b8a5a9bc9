/*
 * Shows an optional heading above a table of KPI rows. The frame inflates its layout, then builds
 * a KpiAdapter over the row container; setKpiData swaps in new KpiData and notifies the adapter.
 * The adapter treats the titles list, when present, as row 0 and each kpisData list as a later
 * row. It turns each list into a TableRow with one text cell per string and asks for a divider
 * after every row but the last.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.adapter.NonRecyclableAdapter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.Utils;

public class BasicListKpiView extends FrameLayout {

    private final ViewHolder viewHolder = new ViewHolder();
    private KpiAdapter adapter;

    /**
     * titles and kpisData may each be null; a null field adds no rows.
     */
    public static class KpiData {
        public List<String> titles;
        public List<List<String>> kpisData;
    }

    public BasicListKpiView(Context context) {
        super(context);
        init();
    }

    public BasicListKpiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasicListKpiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BasicListKpiView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The heading is hidden when Utils.isStringEmpty reports the text empty, and shown otherwise.
     */
    public void setTitle(String title) {
        viewHolder.title.setText(title);
        if (Utils.isStringEmpty(title)) {
            viewHolder.title.setVisibility(GONE);
        } else {
            viewHolder.title.setVisibility(VISIBLE);
        }
    }

    /**
     * kpis must not be null, because getCount reads its fields directly.
     */
    public void setKpiData(KpiData kpis) {
        adapter.setKpiData(kpis);
        adapter.notifyDataSetChanged();
    }

    private void init() {

        // add container
        LayoutInflater.from(getContext()).inflate(R.layout.view_basic_list_kpi, this, true);
        viewHolder.prepare(this);
        adapter = new KpiAdapter(viewHolder.kpiContainer);
    }

    private static class KpiAdapter extends NonRecyclableAdapter {

        private KpiData kpiData = new KpiData();
        private final LayoutInflater inflater;
        private final int defaultKpiColor;
        private final int paddingBetweenRows;

        public KpiAdapter(ViewGroup container) {
            super(container);
            inflater = LayoutInflater.from(container.getContext());
            defaultKpiColor = container.getContext().getResources().getColor(R.color.green_idle);
            paddingBetweenRows = container.getContext().getResources().getDimensionPixelSize(R.dimen.padding_betwen_items_normal);
        }

        void setKpiData(KpiData kpiData) {
            this.kpiData = kpiData;
        }

        @Override
        public int getCount() {
            // Example: titles present plus three data lists gives 1 + 3 = 4 rows; with titles null
            // it gives 3.
            int count = 0;

            if (kpiData.titles != null) {
                count++;
            }

            if (kpiData.kpisData != null) {
                count += kpiData.kpisData.size();
            }
            return count;
        }

        @Override
        public List<String> getItem(int position) {
            // Position 0 is the title row when titles exist. Example with titles: position 2 maps
            // to kpisData.get(1); without titles it maps to kpisData.get(2).
            if (position == 0 && kpiData.titles != null) {
                return kpiData.titles;
            }

            // the title row, when present, shifts the data rows by one
            return kpiData.kpisData.get(kpiData.titles != null ? position - 1 : position);
        }

        public boolean isLast(int position) {
            return getCount() - 1 == position;
        }

        @SuppressWarnings("ResourceType")
        @Override
        public View getView(ViewGroup container, int position) {
            TableRow row = new TableRow(container.getContext());

            // setup padding between rows
            int paddingTop = row.getPaddingTop();
            int paddingBottom = row.getPaddingBottom();
            // Only inner edges get the fixed row gap. The first row keeps its own top padding and
            // the last keeps its own bottom padding, so a single row gets no added padding.
            if (!isFirst(position)) {
                paddingTop = paddingBetweenRows;
            }

            if (!isLast(position)) {
                paddingBottom = paddingBetweenRows;
            }

            row.setPadding(row.getPaddingLeft(), paddingTop, row.getPaddingRight(), paddingBottom);

            int column = 0;
            // Only row 0, and only when titles are present, counts as the title row, which keeps
            // the default font and color.
            boolean isTitle = position == 0 && kpiData.titles != null;

            for (String item : getItem(position)) {
                AdvancedTextView textView = (AdvancedTextView) inflater.inflate(R.layout.view_basic_list_kpi_item_text_view, row, false);
                textView.setText(item);
                // Every cell gets the same arrow drawable on its left side.
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_down_forword, 0, 0, 0);

                // set weight of every section after the first
                if (column != 0) {
                    // The first cell keeps the weight from its layout file. Every later cell gets
                    // 0.7, and in data rows those cells also switch to bold Roboto in the default
                    // KPI color.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                    layoutParams.weight = 0.7f;

                    // is it not title?
                    if (!isTitle) {
                        textView.setFont("Roboto-Bold.ttf");
                        textView.setTextColor(defaultKpiColor);
                    }
                }

                row.addView(textView);
                column += 1;
            }

            return row;
        }

        @Override
        public boolean addDivider(int position) {
            return !isLast(position);
        }

        @Override
        public View getDividerView(ViewGroup container, int position) {
            return inflater.inflate(R.layout.view_horizontal_divider_long_weight, container, false);
        }

        public boolean isFirst(int position) {
            return position == 0;
        }
    }

    private static class ViewHolder {

        TextView title;
        ViewGroup kpiContainer;

        void prepare(View mainView) {
            title = (TextView) mainView.findViewById(R.id.tv_title);
            kpiContainer = (ViewGroup) mainView.findViewById(R.id.ll_kpi_container);
        }
    }
}
