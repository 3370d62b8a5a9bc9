/*
 * Lays out one toggle button per PackSize in rows of three inside the given LinearLayout, and lets
 * the user pick one pack size. The row count is worked out first, then draw() builds each button
 * through getView(), which uses that count to choose the padding. Clicking a button checks it and
 * its PackSize, unchecks all other buttons and PackSizes, and then calls the listener. Changes to
 * the list, to multiplying mode or to the quantity only show after notifyDataSetChanged() rebuilds
 * the buttons.
 */
package net.jalraro.eorder2.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.Utils;

public class PackageAdapter {

    private Activity activity;

    private List<PackSize> packSizes;
    private LayoutInflater inflater;
    private Utils utils;
    private LinearLayout mainLayout;
    private OnPackageSizeChangedListener onPackageSizeChangedListener;

    /**
     * Ten dp turned into pixels once. It is used as the right padding between buttons in a row and
     * as the bottom padding of every row above the last.
     */
    private final int PADDING_BETWEEN_BUTTONS;
    private final int BUTTONS_IN_ROW = 3;
    /**
     * One holder per button made by the latest draw(). It is cleared at the start of each draw, so
     * unchecking only reaches the buttons on screen.
     */
    private List<ViewHolder> viewHolders;
    /**
     * The row count, ceil(count / 3). It must be set before draw(), because getView() compares
     * each item's row with it.
     */
    private int maxRowsCount = 0;

    private BigDecimal quantityToMultiply;
    /**
     * Only affects labels when quantityToMultiply is also non-null, and only from the next draw().
     */
    private boolean isMultiplyingMode;

    private class ViewHolder {
        public ToggleButton toggleButton;
    }

    public interface OnPackageSizeChangedListener {
        void onPackageButtonClicked(PackSize selectedPackSize);
    }

    /**
     * Draws nothing. Call setPackSizes() and then notifyDataSetChanged() to show buttons.
     */
    public PackageAdapter(final Activity activity, LinearLayout mainLayout) {
        this.packSizes = new ArrayList<>(0);
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.utils = Utils.getInstance();
        this.mainLayout = mainLayout;
        viewHolders = new ArrayList<>();
        this.PADDING_BETWEEN_BUTTONS = (int) Utils.convertDpToPixel((float) 10, activity);
    }

    /**
     * Draws at once unless Utils.isCollectionEmpty reports the list empty. No listener is set yet,
     * but onClick reads the field at click time, so a listener set later still gets the clicks.
     */
    public PackageAdapter(final Activity activity, List<PackSize> packSizes, LinearLayout mainLayout) {
        this.packSizes = packSizes;
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.utils = Utils.getInstance();
        this.mainLayout = mainLayout;
        viewHolders = new ArrayList<>();
        this.PADDING_BETWEEN_BUTTONS = (int) Utils.convertDpToPixel((float) 10, activity);
        if (!Utils.isCollectionEmpty(packSizes)) {
            findMaxRowsCount();
            draw();
        }
    }

    public void setOnPackageSizeChangedListener(OnPackageSizeChangedListener onPackageSizeChangedListener) {
        this.onPackageSizeChangedListener = onPackageSizeChangedListener;
    }

    /**
     * Does not redraw. Follow it with notifyDataSetChanged().
     */
    public void setPackSizes(List<PackSize> packSizes) {
        this.packSizes = packSizes;
    }

    public PackSize getPackSizeItem(int position) {
        return packSizes.get(position);
    }

    public int getCount() {
        return packSizes.size();
    }

    public void setMulplyingMode(boolean multiplyingMode) {
        isMultiplyingMode = multiplyingMode;
    }

    public boolean isMulplyingMode() {
        return isMultiplyingMode;
    }

    public void setQuantityToMultiply(BigDecimal quantityToMultiply) {
        this.quantityToMultiply = quantityToMultiply;
    }

    public BigDecimal getQuantityToMultiply() {
        return quantityToMultiply;
    }

    /**
     * Fills a row layout and appends it to mainLayout after every third button. With 7 items, rows
     * are appended at i = 2 and i = 5, and item 6 is appended after the loop. With 6 items, the
     * new empty row made at i = 5 is not appended, because the flag is set.
     */
    private void draw() {
        mainLayout.removeAllViews();
        viewHolders.clear();
        int count = getCount();
        LinearLayout childLayout = (LinearLayout) (((LinearLayout)inflater.inflate(R.layout.package_adapter_item_layout, null, false)).findViewById(R.id.package_item_layout));
        // Records whether the loop's last pass already appended its row, so no empty trailing row
        // is added.
        boolean justAddedChildLayout = false;
        for(int i = 0; i < count; i++) {
            justAddedChildLayout = false;
            childLayout.addView(getView(i, childLayout));
            if((i + 1) % BUTTONS_IN_ROW == 0) {
                justAddedChildLayout = true;
                mainLayout.addView(childLayout);
                childLayout = (LinearLayout) (((LinearLayout)inflater.inflate(R.layout.package_adapter_item_layout, null, false)).findViewById(R.id.package_item_layout));
            }
        }
        if(!justAddedChildLayout) mainLayout.addView(childLayout);
    }

    /**
     * childLayout only supplies layout parameters to inflate(). The returned view is not attached,
     * and draw() adds it. Each call also records a new holder in viewHolders.
     */
    public View getView(final int position, View childLayout) {
        final ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = this.inflater;
        View rowView = inflater.inflate(R.layout.package_adapter_item, (ViewGroup) childLayout, false);
        holder.toggleButton = (ToggleButton) rowView.findViewById(R.id.package_toggle_btn);

        final boolean inLastRow = isItemInLastRow(position);
        MLog.d("logta", position + " inLastRow: " + inLastRow);
        // Rows other than the last get the gap as bottom padding. The last row keeps the padding
        // from the layout.
        if(!inLastRow) {
            rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop(), rowView.getPaddingRight(), PADDING_BETWEEN_BUTTONS);
        }

        // The third button of a row and the very last button get no right padding, so there is no
        // trailing gap. With 5 items, positions 2 and 4 get 0 and the rest get the gap.
        if(isItemLastInRow(position) || getCount() == position+1) {
            rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop(), 0, rowView.getPaddingBottom());
        }
        else {
            rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop(), PADDING_BETWEEN_BUTTONS, rowView.getPaddingBottom());
        }

        final PackSize packSize = getPackSizeItem(position);
        // Both the on and off texts get the same label, so it does not change when the checked
        // state changes.
        if(isMultiplyingMode && quantityToMultiply != null) {
            String text = getMultiplyingModeString(packSize);
            holder.toggleButton.setTextOff(text);
            holder.toggleButton.setTextOn(text);
        }
        else {
            holder.toggleButton.setTextOff("1 x " + utils.formatQuantity(packSize.getPackSize()));
            holder.toggleButton.setTextOn("1 x " + utils.formatQuantity(packSize.getPackSize()));
        }

        holder.toggleButton.setChecked(packSize.isChecked());
        // Forcing the button to checked keeps it on even when the user taps a button that is
        // already checked, which a ToggleButton would otherwise switch off. The PackSize flags are
        // updated as well, so the choice survives the next redraw.
        holder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.toggleButton.setChecked(true);
                packSize.setChecked(true);
                uncheckButtonExcept(holder.toggleButton);
                uncheckPackSizesExcept(packSize);
                if(onPackageSizeChangedListener != null) {
                    onPackageSizeChangedListener.onPackageButtonClicked(packSize);
                }
            }
        });
        viewHolders.add(holder);
        return rowView;
    }

    /**
     * Gives the 1-based row as ceil((position + 1) / 3). For position 4 that is 5 / 3 ≈ 1.67,
     * rounded up to 2. With 5 items maxRowsCount is 2, so the result is true.
     */
    private boolean isItemInLastRow(int position) {
        BigDecimal value = new BigDecimal((position+1) / 3.0 + "", MathContext.DECIMAL32);
        value = value.setScale(0, BigDecimal.ROUND_UP);
        return maxRowsCount == value.intValue();
    }

    /**
     * Recomputes the row count before drawing, because getView() depends on it. Checked states are
     * read back from each PackSize.
     */
    public void notifyDataSetChanged() {
        findMaxRowsCount();
        draw();
    }

    /**
     * ceil(count / 3), so 7 items gives 3 rows, 6 gives 2 and 0 gives 0.
     */
    private void findMaxRowsCount() {
        BigDecimal value = new BigDecimal(getCount() / 3.0 + "", MathContext.DECIMAL32);
        value = value.setScale(0, BigDecimal.ROUND_UP);
        maxRowsCount = value.intValue();
    }

    /**
     * True for the third column, which is position 2, 5, 8 and so on.
     */
    private boolean isItemLastInRow(int position) {
        return (position+1) % 3 == 0;
    }

    private void uncheckButtonExcept(ToggleButton toggleButtonToExclude) {
        for(ViewHolder holder : viewHolders) {
            if(!holder.toggleButton.equals(toggleButtonToExclude)) {
                holder.toggleButton.setChecked(false);
            }
        }
    }

    /**
     * Compares with equals(), so any list element equal to the clicked PackSize keeps its checked
     * state.
     */
    private void uncheckPackSizesExcept(PackSize toChangePackSize) {
        for(PackSize packSize : packSizes) {
            if(!packSize.equals(toChangePackSize)) {
                packSize.setChecked(false);
            }
        }
    }

    /**
     * Builds "quantity x pack size = product". The product is rounded to DECIMAL32 precision of 7
     * significant digits, so quantity 3 and size 12 give 36 before formatQuantity formats it.
     */
    private String getMultiplyingModeString(PackSize packSize) {
        BigDecimal price = quantityToMultiply.multiply(packSize.getPackSize(), MathContext.DECIMAL32);
        return utils.formatQuantity(quantityToMultiply) + " x " + utils.formatQuantity(packSize.getPackSize()) + " = " + utils.formatQuantity(price);
    }
}
