/*
 * Fills a TableLayout with one row per HistorySale, taking row views from a HistorySaleRowItemPool
 * and giving them back before each rebuild. Callers set the data, VAT percent, price format and
 * title visibility, then call invalidate(). invalidate hides the table when there is no data.
 * Otherwise it recycles the old rows, adds and fills one row per sale, and shows or hides the
 * client stock and invoice columns. Those two column switches are read from the application
 * settings once, in the constructor.
 */
package net.jalraro.eorder2.manager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.HistorySale;
import net.jalraro.eorder2.pools.HistorySaleRowItemPool;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.viewholder.HistorySaleRowViewHolder;

public class HistorySalesTableViewManager {

	private final LayoutInflater inflater;
	/**
	 * The "MM-dd" pattern shows 5 March as "03-05" and leaves out the year and time.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MM-dd");

	private final HistorySaleRowItemPool historySalesRowItemPool;

	private final List<HistorySale> historySalesToDisplay = new ArrayList<HistorySale>();
	private final ViewHolder viewHolder = new ViewHolder();
	/**
	 * Passed unchanged, with each price, to TextViewUtils.setPvmPriceForView; it may be null.
	 */
	private BigDecimal vatPercent;
	private NumberFormat priceNumberFormat = Utils.getInstance()
			.getTwoDecimalsNumberFormat();
	private boolean isTableForList;
	private boolean isTitleVisible;
	/**
	 * False means the title row height still has to be applied on the next invalidate. It starts
	 * false, so the first invalidate always sets it.
	 */
	private boolean isTitleVisibilityChanged;

	private final boolean isStockRegisteringFunctionEnabled;
	
	private final boolean isPublicFunctionalityEnabled;
	
	public boolean isTableForList() {
		return isTableForList;
	}

	public void setTableForList(boolean isTableForList) {
		this.isTableForList = isTableForList;
	}

	/**
	 * Returns the first sale, or null when the list is empty; this matches the single-sale setter.
	 */
	public HistorySale getHistorySale() {
		if (historySalesToDisplay.isEmpty()) {
			return null;
		}
		return historySalesToDisplay.get(0);
	}

	public void setHistorySale(HistorySale newHistorySale) {
		// Replaces the whole content, so passing null leaves the list empty and invalidate then
		// hides the table.
		historySalesToDisplay.clear();

		if (newHistorySale != null) {
			historySalesToDisplay.add(newHistorySale);
		}
	}

	public void setHistorySalesToDisplay(List<HistorySale> historySales) {
		historySalesToDisplay.clear();
		if (historySales != null) {
			historySalesToDisplay.addAll(historySales);
		}
	}

	public BigDecimal getVatPercent() {
		return vatPercent;
	}

	public void setVatPercent(BigDecimal vatPercent) {
		this.vatPercent = vatPercent;
	}

	public NumberFormat getPriceNumberFormat() {
		return priceNumberFormat;
	}

	public void setPriceNumberFormat(NumberFormat priceNumberFormat) {
		this.priceNumberFormat = priceNumberFormat;
	}

	public boolean isTitleVisible() {
		return isTitleVisible;
	}

	public void setTitleVisible(boolean isTitleVisible) {
		// Only a real change clears the flag, so repeated calls with the same value do not make
		// invalidate resize the title row again.
		if (this.isTitleVisible != isTitleVisible) {
			isTitleVisibilityChanged = false;
		}
		this.isTitleVisible = isTitleVisible;
	}

	public HistorySalesTableViewManager(TableLayout tableLayout,
			HistorySaleRowItemPool historySalesRowItemPool) {

		this.historySalesRowItemPool = historySalesRowItemPool;

		viewHolder.historySalesTable = tableLayout;
		// The title row and column headers are looked up inside the given table, so its layout
		// must contain these ids.
		viewHolder.historySalesTitle = (TableRow) tableLayout
				.findViewById(R.id.tr_history_sales_titles);

		viewHolder.clientStockTitle = tableLayout
				.findViewById(R.id.tv_history_sales_client_stock_title);

		viewHolder.invoiceDateTitle = tableLayout
				.findViewById(R.id.tv_history_sales_invoice_date_title);

		viewHolder.invoiceQuantityTitle = tableLayout
				.findViewById(R.id.tv_history_sales_invoice_quantity_title);

		inflater = LayoutInflater.from(tableLayout.getContext());
		
		// Both flags are read once here, so a later settings change shows only in a newly built
		// manager.
		this.isStockRegisteringFunctionEnabled = ((SalesApplication) tableLayout
				.getContext().getApplicationContext()).getSettingsPreferences()
				.getSettings().isClientStockFunctionEnabled;
		
		this.isPublicFunctionalityEnabled = ((SalesApplication) tableLayout
				.getContext().getApplicationContext()).getSettingsPreferences()
				.getSettings().isPublic;
	}

	public void removeSelector() {
		// Resource id 0 removes the table's background drawable.
		viewHolder.historySalesTable.setBackgroundResource(0);
	}

	public void invalidate() {

		// An empty list hides the whole table, titles included, and returns before the old rows
		// are recycled.
		if (historySalesToDisplay.isEmpty()) {
			viewHolder.historySalesTable.setVisibility(View.GONE);
			return;
		} else {
			viewHolder.historySalesTable.setVisibility(View.VISIBLE);
		}

		viewHolder.clearHistorySaleRowViewHolders();

		if (isTitleVisible) {
			// Title cells are sized to wrap their content or to zero height, and only once after
			// each visibility change.
			if (!isTitleVisibilityChanged) {
				setHeightForChildViews(viewHolder.historySalesTitle,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				isTitleVisibilityChanged = true;
			}
		} else {
			if (!isTitleVisibilityChanged) {
				setHeightForChildViews(viewHolder.historySalesTitle, 0);
				isTitleVisibilityChanged = true;
			}
		}

		// Must run before the loop so that holders returned to the pool here can be handed out
		// again by obtainPoolItem.
		recycleAllRowItems();

		String orderQuantity;
		String clientStock;
		String invoiceQuantity;

		for (final HistorySale obj : historySalesToDisplay) {

			// This local variable shadows the field; this.viewHolder refers to the outer holder.
			final HistorySaleRowViewHolder viewHolder = historySalesRowItemPool
					.obtainPoolItem();
			// The tag lets recycleAllRowItems find this holder on the next rebuild.
			viewHolder.main.setTag(viewHolder);
			this.viewHolder.addHistorySaleRowViewHolder(viewHolder);
			
			this.viewHolder.historySalesTable.addView(viewHolder.main);

			if (obj.getOrderDate() != null) {
				viewHolder.orderDate.setText(dateFormat.format(obj
						.getOrderDate()));
			} else {
				// Each missing value shows as "-" rather than an empty cell.
				viewHolder.orderDate.setText("-");
			}

			if (obj.getOrderQuantity() != null) {
				orderQuantity = Utils.getInstance().formatQuantity(
						obj.getOrderQuantity());
				viewHolder.orderQuantity.setText(orderQuantity);
			} else {
				viewHolder.orderQuantity.setText("-");
			}

			if (obj.getClientStock() != null) {
				clientStock = Utils.getInstance().formatQuantity(
						obj.getClientStock());
				viewHolder.clientStock.setText(clientStock);
			} else {
				viewHolder.clientStock.setText("-");
			}

			if (obj.getInvoiceDate() != null) {
				viewHolder.invoiceDate.setText(dateFormat.format(obj
						.getInvoiceDate()));
			} else {
				viewHolder.invoiceDate.setText("-");
			}

			if (obj.getInvoiceQuantity() != null) {
				invoiceQuantity = Utils.getInstance().formatQuantity(
						obj.getInvoiceQuantity());
				viewHolder.invoiceQuantity.setText(invoiceQuantity);
			} else {
				viewHolder.invoiceQuantity.setText("-");
			}

			if (obj.getPrice() != null) {
				// The price is shown with the VAT percent and the current number format, which
				// defaults to two decimals.
				TextViewUtils.setPvmPriceForView(viewHolder.price,
						obj.getPrice(), vatPercent, true, priceNumberFormat);
			} else {
				viewHolder.price.setText("-");
			}

			// Row cells are shown or hidden with the same settings flags as the title cells.
			refreshRowViewBySettings(viewHolder);
			
		}

		refreshViewBySettings();
		
	}

	/**
	 * Removes all row items and releases holders. Keeps the first row because it
	 * is reserved for titles
	 **/
	private void recycleAllRowItems() {
		View child;
		// The count includes the title row at index 0. Only children tagged with a
		// HistorySaleRowViewHolder go back to the pool, so the title row is skipped.
		int count = viewHolder.historySalesTable.getChildCount();
		for (int childIdx = 0; childIdx < count; childIdx++) {
			child = viewHolder.historySalesTable.getChildAt(childIdx);
			if (child != null && child.getTag() != null
					&& child.getTag() instanceof HistorySaleRowViewHolder) {
				historySalesRowItemPool
						.recyclePoolItem((HistorySaleRowViewHolder) child
								.getTag());
			}
		}

		// Removes every child after index 0; for example, with a title and three rows, count is 4
		// and views 1 to 3 are removed.
		viewHolder.historySalesTable.removeViews(1, count - 1);
	}

	private static void setHeightForChildViews(ViewGroup viewGroup, int height) {
		int childCount = viewGroup.getChildCount();
		View child;
		for (int childIdx = 0; childIdx < childCount; childIdx++) {
			child = viewGroup.getChildAt(childIdx);
			// Edits the existing layout params in place, so the change takes effect on the next
			// layout pass.
			child.getLayoutParams().height = height;
		}
	}

	private class ViewHolder {

		/**
		 * Filled in invalidate and cleared at the start of each rebuild.
		 */
		private final List<HistorySaleRowViewHolder> historySaleRowItems = new ArrayList<HistorySaleRowViewHolder>();

		private TableLayout historySalesTable;
		private TableRow historySalesTitle;
		private View clientStockTitle;
		private View invoiceDateTitle;
		private View invoiceQuantityTitle;

		private void addHistorySaleRowViewHolder(HistorySaleRowViewHolder item) {
			historySaleRowItems.add(item);
		}
		
		private void clearHistorySaleRowViewHolders() {
			historySaleRowItems.clear();
		}

	}

	private void refreshRowViewBySettings(HistorySaleRowViewHolder viewHolder) {

		// The client stock cell is visible only when the client stock function is enabled in
		// settings.
		if (this.isStockRegisteringFunctionEnabled) {
			viewHolder.clientStock.setVisibility(View.VISIBLE);
		} else {
			viewHolder.clientStock.setVisibility(View.GONE);
		}
		
		// When the public flag is set, the invoice date and quantity cells are hidden.
		if (this.isPublicFunctionalityEnabled) {
			viewHolder.invoiceDate.setVisibility(View.GONE);
			viewHolder.invoiceQuantity.setVisibility(View.GONE);
		} else {
			viewHolder.invoiceDate.setVisibility(View.VISIBLE);
			viewHolder.invoiceQuantity.setVisibility(View.VISIBLE);
		}

	}

	private void refreshViewBySettings() {

		if (this.isStockRegisteringFunctionEnabled) {
			viewHolder.clientStockTitle.setVisibility(View.VISIBLE);
		} else {
			viewHolder.clientStockTitle.setVisibility(View.GONE);
		}

		if (this.isPublicFunctionalityEnabled) {
			viewHolder.invoiceDateTitle.setVisibility(View.GONE);
			viewHolder.invoiceQuantityTitle.setVisibility(View.GONE);
		} else {
			viewHolder.invoiceDateTitle.setVisibility(View.VISIBLE);
			viewHolder.invoiceQuantityTitle.setVisibility(View.VISIBLE);
		}
		
	}

}
