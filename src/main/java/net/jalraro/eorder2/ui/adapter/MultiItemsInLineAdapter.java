/*
 * Lays out getCount() views in a grid-like stack of horizontal rows inside mainLayout, each row
 * holding itemsInLine views taken from subclass getView. Each row is inflated from
 * view_multi_items_in_line_row, and everything is rebuilt from scratch only when
 * notifyDataSetChanged calls draw.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.jalraro.eorder2.R;

public abstract class MultiItemsInLineAdapter {

	protected final LinearLayout mainLayout;
	protected final LayoutInflater inflater;
	protected final int itemsInLine;

	public MultiItemsInLineAdapter(int itemsInLine_, LinearLayout mainLayout_) {
		mainLayout = mainLayout_;
		inflater = LayoutInflater.from(mainLayout.getContext());
		itemsInLine = itemsInLine_;
	}

	private void draw() {
		mainLayout.removeAllViews();
		int size = getCount();
		LinearLayout row = (LinearLayout) ((LinearLayout) inflater.inflate(R.layout.view_multi_items_in_line_row, null, false))
                .findViewById(R.id.ll_multi_items_in_line_row);
		// Tracks whether the last row was just attached. For example, 5 items with 2 per line
		// attach rows after items 2 and 4, and the 1-item row is added after the loop. With 4
		// items no empty row follows. With 0 items one empty row is added.
		boolean added = false;
		for (int i = 0; i < size; ++i) {
			row.addView(getView(i, row));
			if ((i + 1) % itemsInLine == 0) {
				mainLayout.addView(row);
				row = (LinearLayout) ((LinearLayout) inflater.inflate(
                        R.layout.view_multi_items_in_line_row, null, false))
                        .findViewById(R.id.ll_multi_items_in_line_row);
				added = true;
			} else {
				added = false;
			}
		}
		if (added == false)
			mainLayout.addView(row);
	}

	public void notifyDataSetChanged() {
		draw();
	}

	protected abstract int getCount();

	protected abstract View getView(int position, LinearLayout parent);

}
