/*
 * Lays out a variable number of item views in rows of a fixed size inside a vertical LinearLayout
 * and adds a divider after each row. Subclasses supply the count and the views. Nothing is drawn
 * until notifyDataSetChanged runs draw, which throws away the previous layout.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.ViewUtils;

public abstract class CountItemsInLineAdapter {
    protected final LinearLayout mainLayout;
    protected final LayoutInflater inflater;

    public CountItemsInLineAdapter(LinearLayout layout) {
        this.mainLayout = layout;
        inflater = LayoutInflater.from(this.mainLayout.getContext());
    }

    /**
     * With 7 items and 3 per row, rows close after items 2 and 5, each followed by the v3 divider,
     * and item 6 ends up in a partial row that gets a plain divider. With 6 items no trailing row
     * is added, and with 0 items one empty row is added.
     */
    private void draw() {
        mainLayout.removeAllViews();
        int count = getCount();
        LinearLayout currentLineParent = (LinearLayout) inflater.inflate(R.layout.ll_three_items_line_container, null, false);
        LinearLayout currentLineContainer = (LinearLayout) currentLineParent.findViewById(R.id.ll_three_items_line_layout);
        boolean lastLineAdded = false;
        int oneLineItemsNumber = getItemsInLineCount();
        for (int i = 0; i < count; ++i) {
            View view = getView(i, currentLineContainer);
            // A view still attached to an earlier row would make addView throw, so it is detached
            // first.
            ViewUtils.removeViewFromParent(view);
            currentLineContainer.addView(view);
            lastLineAdded = false;
            // getItemsInLineCount must be positive, because zero makes this modulo throw.
            if ((i + 1) % oneLineItemsNumber == 0) {
                mainLayout.addView(currentLineContainer);
                lastLineAdded = true;
                mainLayout.addView(inflater.inflate(R.layout.ll_v3_horizontal_divider_iddle, mainLayout, false));
                currentLineParent = (LinearLayout) inflater.inflate(R.layout.ll_three_items_line_container, null, false);
                currentLineContainer = (LinearLayout) currentLineParent.findViewById(R.id.ll_three_items_line_layout);
            }
        }
        // The trailing line (partial or empty) is added with a plain divider
        if (!lastLineAdded) {
            mainLayout.addView(currentLineContainer);
            mainLayout.addView(inflater.inflate(R.layout.ll_horizontal_divider, mainLayout, false));
        }
    }

    public void notifyDataSetChanged() {
        draw();
    }

    protected int getItemsInLineCount() {
        return 3;
    }

    protected abstract View getView(int position, LinearLayout parent);

    protected abstract int getCount();
}
