/*
 * Builds the views for a row or column of tabs, each showing an image and a title supplied by
 * subclasses for an index. tabsPosition picks between a layout for tabs along the top and one for
 * tabs along the left. The selected tab gets a visible indicator and a solid background, while the
 * others keep a selector background. A click on a tab reports its index to the registered
 * OnTabClickedListener, and selectItem records the new selection and calls notifyDataSetChanged so
 * the tabs can be redrawn.
 */
package net.jalraro.eorder2.ui.widget.manysidedtabindicator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.adapter.NonRecyclableAdapter;

public abstract class SimpleImageTabAdapter extends NonRecyclableAdapter implements TabsAdapter {

    private final LayoutInflater inflater;
    private OnTabClickedListener onTabClickedListener;
    /**
     * Starts at 0, so the first tab shows as selected until selectItem is called.
     */
    private int selectedTab;
    private int tabsPosition = TABS_POSITION_TOP;

    public static final int TABS_POSITION_TOP = 0;
    public static final int TABS_POSITION_LEFT = 1;

    public SimpleImageTabAdapter(LinearLayout layoutContainer) {
        super(layoutContainer);
        inflater = LayoutInflater.from(layoutContainer.getContext());
    }

    public abstract int getImageResource(int index);

    public abstract String getTitle(int index);

    public int getTabsPosition() {
        return tabsPosition;
    }

    public void setTabsPosition(int tabsPosition) {
        this.tabsPosition = tabsPosition;
        // The layout choice is made when each view is built, so a change is signalled here through
        // notifyDataSetChanged.
        notifyDataSetChanged();
    }

    @Override
    public void setOnTabClickedListener(OnTabClickedListener onTabClickedListener) {
        this.onTabClickedListener = onTabClickedListener;
    }

    @Override
    public View getView(ViewGroup parent, final int position) {
        ViewHolder holder = new ViewHolder();
        View convertView = null;
        if (tabsPosition == TABS_POSITION_TOP) {
            convertView = inflater.inflate(R.layout.item_simple_image_top_tab, parent, false);
        } else if (tabsPosition == TABS_POSITION_LEFT) {
            convertView = inflater.inflate(R.layout.item_simple_image_left_tab, parent, false);
        }
        // Only the two TABS_POSITION constants have layouts, so any other tabsPosition value gives
        // a null view.
        if(convertView == null)
            return null;
        holder.imageView = (ImageView) convertView.findViewById(R.id.iv_tab_image);
        holder.titleTextView = (TextView) convertView.findViewById(R.id.tv_tab_title);
        holder.indicatorView = convertView.findViewById(R.id.ll_tab_indicator);
        holder.tabLayout = convertView.findViewById(R.id.ll_main_tab_layout);
        holder.divider = convertView.findViewById(R.id.ll_divider);
        // Hides the divider after the last tab only, e.g. with 4 tabs the tab at position 3.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        }
        boolean selected = selectedTab == position;
        viewStateDraw(convertView, holder, selected);
        holder.imageView.setImageResource(getImageResource(position));
        holder.titleTextView.setText(getTitle(position));

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onTabClickedListener != null) {
                    // The final position captured here is passed as the tab id, so the listener
                    // gets the tab's index widened to a long.
                    onTabClickedListener.onTabClicked(position);
                }
            }
        });
        return convertView;
    }

    @Override
    public void selectItem(int position) {
        this.selectedTab = position;
        // Redraws the tabs so the old tab loses its highlight and the new one gains it.
        notifyDataSetChanged();
    }

    protected void viewStateDraw(View view, ViewHolder holder, boolean selected) {
        if (selected) {
            holder.indicatorView.setVisibility(View.VISIBLE);
            // The selector drawable is cleared before the solid color is set for the selected tab;
            // unselected tabs get the selector back below.
            holder.tabLayout.setBackgroundResource(0);
            holder.tabLayout.setBackgroundColor(view.getContext().getResources().getColor(R.color.green_darken));
        } else {
            holder.indicatorView.setVisibility(View.INVISIBLE);
            holder.tabLayout.setBackgroundResource(R.drawable.simple_image_tab_bg_selector);
        }
    }

    private class ViewHolder {

        private ImageView imageView;
        private TextView titleTextView;
        private View indicatorView;
        private View tabLayout;
        private View divider;
    }
}
