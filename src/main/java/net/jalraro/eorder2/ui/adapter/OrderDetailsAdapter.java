/*
 * Feeds a sticky-header list with caller-supplied static views, then one empty placeholder row,
 * then rows for either ordered products or stock-registered products, as chosen by currentTab.
 * getCount and getItem map positions so the current list starts at staticViews.size() + 1. From
 * the last static view onward the header is a TabsView that reports back to onTabChanged, which
 * switches lists and redraws. Product rows keep a ProductItemViewHolder in the view tag and draw
 * long hard-coloured dividers around rows that carry an error message. Callers set the lists and
 * tab counts, then call notifyDataSetChanged.
 */
package net.jalraro.eorder2.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.ProductType;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.ui.widget.TabsView;
import net.jalraro.eorder2.ui.widget.stickyheaderlist.StickyListHeadersAdapter;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.viewholder.ProductItemViewHolder;

public class OrderDetailsAdapter extends BaseAdapter implements StickyListHeadersAdapter, TabsView.OnTabChangedListener {

	private final static String LOG_TAG = OrderDetailsAdapter.class.getSimpleName();

	public interface OnAdapterItemClickListener {

		void onAdapterItemClicked(ProductType type, String id);

		void onAdapterItemLongClicked(ProductType type, String id);

	}

	public interface OrderDetailsAdapterOrderedProduct {

		String getId();

		String getName();

		String getBarcode();

		BigDecimal getVatPercent();

		String getUnit();

		BigDecimal getQuantity();

		BigDecimal getSpecialPrice();

		BigDecimal getBasePrice();

		BigDecimal getStock();

		String getErrorMessage();

	}

	public interface OrderDetailsAdapterStockRegisteredProduct {

		String getId();

		String getName();

		String getBarcode();

		String getUnit();

		BigDecimal getRegisteredStock();

		String getErrorMessage();

	}

	/**
	 * Holds a caller-supplied row shown above the products, plus the value isEnabled reports for
	 * that position.
	 */
	static class StaticViewHolder {
		View view;
		boolean enabled;
	}

	private final Context context;
	private final LayoutInflater inflater;
	private final SalesApplication application;

	/**
	 * Read once from settings in the constructor. When false, getHeaderId returns 0 for every
	 * position.
	 */
	private final boolean isStockRegisteringFunctionEnabled;

	/**
	 * Resolved once in the constructor, so all rows share the same colour values, span and
	 * drawable rather than creating them per bind.
	 */
	private final int COLOR_BLOCKED_LIGHT;
	private final int COLOR_BLOCKED_HARD;
	private final ColorDrawable COLOR_BLOCKED_HARD_DRAWABLE;
	private final int COLOR_SELECTOR;
	private final CharacterStyle SPANNABLE_RED_COLLOR;

	/**
	 * Returned by getItemViewType, and getViewTypeCount declares two types.
	 */
	private final int ORDER_PRODUCT_ITEM = 1;
	private final Utils utils;

	private NumberFormat priceNumberFormat;
	private boolean isItemsClickEnabled;

	private OnAdapterItemClickListener onAdapterItemClickListener;

	/**
	 * Rows shown before the placeholder, in insertion order. Their count offsets every product
	 * position.
	 */
	private List<StaticViewHolder> staticViews = new ArrayList<>();

	/**
	 * When true, getHeaderView paints the right tab's count in the hard blocked colour.
	 */
	private boolean isRightTabCountCheckedWarningColor;
	private int rightTabTitle;
	private int leftTabTitle;
	private List<OrderDetailsAdapterOrderedProduct> orderedProducts = new ArrayList<>(0);
	private List<OrderDetailsAdapterStockRegisteredProduct> stockRegisteredProducts = new ArrayList<>(0);

	/**
	 * 1 selects orderedProducts. Any other value selects stockRegisteredProducts in getCount,
	 * getItem, getView, the click handlers and isProductHasErrorMessage.
	 */
	private int currentTab = 1; // default

	public OrderDetailsAdapter(Activity context) {
		super();
		priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
		isItemsClickEnabled = true;
		this.context = context;
		inflater = context.getLayoutInflater();
		application = (SalesApplication) context.getApplication();
		utils = Utils.getInstance();

		isStockRegisteringFunctionEnabled = application.getSettingsPreferences().getSettings().isClientStockFunctionEnabled;

		COLOR_BLOCKED_LIGHT = context.getResources().getColor(R.color.blocked_light);
		COLOR_BLOCKED_HARD = context.getResources().getColor(R.color.blocked_hard);
		COLOR_SELECTOR = context.getResources().getColor(R.color.green_lighter);
		SPANNABLE_RED_COLLOR = new ForegroundColorSpan(COLOR_BLOCKED_HARD);
		COLOR_BLOCKED_HARD_DRAWABLE = new ColorDrawable(COLOR_BLOCKED_HARD);
	}

	public boolean isItemsClickEnabled() {
		return isItemsClickEnabled;
	}

	public void setItemsClickEnabled(boolean isItemsClickEnabled) {
		this.isItemsClickEnabled = isItemsClickEnabled;
	}

	public NumberFormat getPriceNumberFormat() {
		return priceNumberFormat;
	}

	public void setPriceNumberFormat(NumberFormat priceNumberFormat_) {
		priceNumberFormat = priceNumberFormat_;
	}

	public void setRightTabTitleCount(int rightTabTitleCount, boolean isWarningCollorCount_) {
		rightTabTitle = rightTabTitleCount;
		isRightTabCountCheckedWarningColor = isWarningCollorCount_;
	}

	public void setLeftTabTitleCount(int leftTabTitleCount) {
		leftTabTitle = leftTabTitleCount;
	}

	public void setOnAdapterItemClickListener(OnAdapterItemClickListener listener) {
		this.onAdapterItemClickListener = listener;
	}

	/**
	 * For example, with 2 static views, positions 0 and 1 give -1 and every position from 2 on
	 * gives 0, including the placeholder.
	 */
	public long getDynamicItemId(int position) {
		if (position < staticViews.size()) {
			return -1; // static view
		} else {
			return 0; // dynamic view (products list)
		}
	}

	/**
	 * Both list setters store the caller's list and do not redraw. Call notifyDataSetChanged
	 * afterwards so getCount and getView see the new data.
	 */
	public void setStockRegisteredProducts(
			List<OrderDetailsAdapterStockRegisteredProduct> product) {
		stockRegisteredProducts = product;
	}

	public void setOrderedProducts(List<OrderDetailsAdapterOrderedProduct> products) {
		orderedProducts = products;
	}

	public int getCurrentTab() {
		return currentTab;
	}

	/**
	 * Unlike onTabChanged, this only stores the value and does not redraw.
	 */
	public void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
	}

	@Override
	public void notifyDataSetChanged() {
		MLog.d(LOG_TAG, "notifyDataSetChanged");
		super.notifyDataSetChanged();
	}

	/**
	 * TabsView calls this because the adapter registers itself as its listener. A redraw is needed
	 * because getCount and every product position switch to the other list.
	 */
	@Override
	public void onTabChanged(int tabId) {
		currentTab = tabId;
		MLog.d(LOG_TAG, "tab changed: " + tabId);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// With 2 static views, positions 0 to 2 return ORDER_PRODUCT_ITEM and positions from 3 on
		// return 0.
		if (staticViews.size() >= position) {
			return ORDER_PRODUCT_ITEM;
		}
		return 0;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// The tabs header starts at the last static view, matching getHeaderId. With no static
		// views the bound is -1, so every position gets the tabs.
		if (position >= staticViews.size() - 1) {
			// The "title" tag marks a TabsView. An untagged convertView is a plain spacer that
			// cannot be cast, so a new TabsView is built instead.
			if (convertView == null || convertView.getTag() == null) {
				view = new TabsView(context);
				((TabsView) view).setOnTabChangedListener(this);
				view.setTag("title");
			} else {
				view = convertView;
			}
			TabsView tabs = (TabsView) view;
			// Tab state and labels are rewritten on every bind, so the count setters take effect
			// at the next redraw.
			tabs.setEnabledTab(currentTab);

			if (isRightTabCountCheckedWarningColor) {
				StringBuilder tabBuilder = new StringBuilder(context.getString(R.string.recorded_stocks));
				// The span starts after the title text, so only the " (n)" count is coloured.
				int spannableStartIndex = tabBuilder.length();
				tabBuilder = tabBuilder.append(" (" + rightTabTitle + ")");

				SpannableString spannableString = new SpannableString(tabBuilder);
				spannableString.setSpan(SPANNABLE_RED_COLLOR, spannableStartIndex, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				tabs.getRightTitleTitleTextView().setText(spannableString, TextView.BufferType.SPANNABLE);
			} else {
				tabs.setRightTitleText(context.getString(R.string.recorded_stocks) + " (" + rightTabTitle + ")");
			}
			tabs.setLeftTitleText(context.getString(R.string.ordered_products) + " (" + leftTabTitle + ")");

		} else {
			// Headers above the tabs are empty Views. A tagged TabsView convertView is not reused
			// for them, so the two header kinds do not mix.
			if (convertView != null && convertView.getTag() == null) {
				view = convertView;
			} else {
				view = new View(context);
			}
		}
		return view;
	}

	@Override
	public long getHeaderId(int position) {
		if (!isStockRegisteringFunctionEnabled)
			return 0;
		// For example, with 3 static views, positions 0 and 1 return 0 and positions from 2 on
		// return 1.
		if (position >= staticViews.size() - 1)
			return 1;
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// Static rows return the stored view as is and ignore convertView.
		if (position < staticViews.size()) {
			return staticViews.get(position).view;
		} else if (position == staticViews.size()) { // empty placeholder row
														// after the static views
			return new View(context);
		} else {
			final Object itemObj = getItem(position);
			// Past the end of the current list getItem returns null, and convertView is returned
			// unchanged, which may itself be null.
			if (itemObj == null) {
				return convertView;
			}
			if (currentTab == 1) {
				view = getOrderProductView(position, convertView, parent);
			} else {
				view = getStockProductView(position, convertView, parent);
			}
			// Listeners are set on every bind because rows are recycled. The else branch clears
			// them so a reused row does not keep handlers from a bind when clicks were enabled.
			if (isItemsClickEnabled) {
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Re-reads the item when tapped, so the id comes from whichever list and
						// position are current at click time.
						Object itemObj = getItem(position);
						if (itemObj == null)
							return;
						if (onAdapterItemClickListener != null) {
							if (currentTab == 1) {
								onAdapterItemClickListener.onAdapterItemClicked(ProductType.ORDER,
										((OrderDetailsAdapterOrderedProduct) itemObj).getId()); // for
																	// product
							} else {
								onAdapterItemClickListener.onAdapterItemClicked(ProductType.STOCK,
										((OrderDetailsAdapterStockRegisteredProduct) itemObj)
												.getId()); // for
																	// stock
																	// registered
																	// product
							}

						}
					}
				});
				// Uses itemObj as captured at bind time. Returns true, consuming the long click,
				// only when a listener is set.
				view.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (onAdapterItemClickListener != null) {
							if (currentTab == 1)
								onAdapterItemClickListener
										.onAdapterItemLongClicked(ProductType.ORDER,
												((OrderDetailsAdapterOrderedProduct) itemObj)
														.getId());
							else {
								onAdapterItemClickListener
										.onAdapterItemLongClicked(ProductType.STOCK,
												((OrderDetailsAdapterStockRegisteredProduct) itemObj)
														.getId());
							}
							return true;
						}
						return false;
					}
				});
			} else {
				view.setOnClickListener(null);
				view.setOnLongClickListener(null);
				view.setClickable(false);
			}

		}
		return view;
	}

	/**
	 * Builds or rebinds an ordered-product row. The setup in the first branch runs only when a new
	 * holder is created, and recycled rows keep it through the view tag.
	 */
	private View getOrderProductView(int position, View convertView, ViewGroup parent) {
		ProductItemViewHolder holder;
		View view;
		if (convertView == null) {
			// The last argument is false here and true in getStockProductView.
			holder = new ProductItemViewHolder(context, parent, 0, false);
			view = holder.main;
			holder.registeredStock.setVisibility(View.GONE);
			holder.historySalesTable.setVisibility(View.GONE);

			ViewUtils.setBackground(holder.dividerLongTop, COLOR_BLOCKED_HARD_DRAWABLE);
			ViewUtils.setBackground(holder.dividerLongBottom, COLOR_BLOCKED_HARD_DRAWABLE);

			holder.itemStateMark.setVisibility(View.GONE);
			holder.productDetails2.setTextSize(14);
			holder.productDetails2.setTextColor(COLOR_BLOCKED_HARD);

			view.setTag(holder);
		} else {
			holder = (ProductItemViewHolder) convertView.getTag();
			view = convertView;
		}

		OrderDetailsAdapterOrderedProduct product = (OrderDetailsAdapterOrderedProduct) getItem(position);

		// For example, with 2 static views the first product sits at position 3, after the
		// placeholder at 2.
		boolean isProductFirst = isProductIsFirst(position);

		if (isItemsClickEnabled) {
			holder.container.setBackgroundColorOnSelect(COLOR_SELECTOR);
		} else {
			holder.container.setBackgroundColorOnSelect(0);
		}

		// An error row always gets a long bottom divider, and a long top one only when it is the
		// first product. For any later error row, the row above already shows a long bottom
		// divider, because that row looks ahead.
		if (!Utils.isStringEmpty(product.getErrorMessage())) {// product has
																// error
																// message
			holder.dividerIddleBottom.setVisibility(View.GONE);
			holder.dividerIddleTop.setVisibility(View.GONE);
			holder.dividerLongBottom.setVisibility(View.VISIBLE);
			if (isProductFirst) {
				holder.dividerLongTop.setVisibility(View.VISIBLE);
			} else {
				holder.dividerLongTop.setVisibility(View.GONE);
			}
		} else { // Product has no error message
			// Looks one row ahead so the line between a plain row and a following error row is
			// drawn long. At the last product, getItem returns null and the check yields false.
			boolean isNextProductHasMessage = isProductHasErrorMessage(position + 1);
			holder.dividerLongTop.setVisibility(View.GONE);
			holder.dividerIddleTop.setVisibility(View.GONE);
			if (isNextProductHasMessage) {
				holder.dividerIddleBottom.setVisibility(View.GONE);
				holder.dividerLongBottom.setVisibility(View.VISIBLE);
			} else {
				holder.dividerIddleBottom.setVisibility(View.VISIBLE);
				holder.dividerLongBottom.setVisibility(View.GONE);
			}
		}

		// The idle background is set on every bind so a recycled row does not keep the previous
		// row's colour.
		if (product.getErrorMessage() != null) {
			holder.container.setBackgroundColorIddle(COLOR_BLOCKED_LIGHT);
		} else {
			holder.container.setBackgroundColorIddle(0);
		}

		holder.productName.setText(product.getName());

		// ID, Barcode
		List<String> detailIds = new ArrayList<>();
		// The id is always listed, and the barcode is appended only when non-empty, joined as "id,
		// barcode".
		detailIds.add(product.getId());
		if (product.getBarcode() != null && product.getBarcode().length() > 0)
			detailIds.add(product.getBarcode());
		String detailsIdsString = TextUtils.join(", ", detailIds);
		holder.productDetails1.setText(detailsIdsString);

		// Price
		holder.priceDetails.setVisibility(View.VISIBLE);
		// The line total passed in is quantity times special price, for example 3 × 2.50 = 7.50,
		// formatted with priceNumberFormat.
		TextViewUtils.setSumTextWithPvmForView(holder.priceDetails,
				product.getBasePrice(), product.getSpecialPrice(),
				product.getQuantity(), product.getVatPercent(), product
						.getQuantity().multiply(product.getSpecialPrice()),
				priceNumberFormat);

		if (product.getErrorMessage() != null) {
			holder.productDetails2.setText(product.getErrorMessage());
			holder.productDetails2.setVisibility(View.VISIBLE);
		} else {
			holder.productDetails2.setVisibility(View.GONE);
		}

		// Client stock
		holder.productDetails3.setVisibility(View.GONE);

		// For the "No stock" error, the stock is appended to the message just set, giving "No
		// stock: " followed by the formatted stock and the unit.
		if (product.getStock() != null && product.getErrorMessage() != null
				&& product.getErrorMessage().equals("No stock")) {
			String stockText = holder.productDetails2.getText().toString()
					+ ": ";
			stockText = stockText + utils.formatQuantity(product.getStock())
					+ " " + product.getUnit();

			holder.productDetails2.setText(stockText);
		}

		return view;
	}

	/**
	 * Uses the same setup and divider rules as the ordered row, but priceDetails shows the
	 * registered stock instead of a price.
	 */
	private View getStockProductView(int position, View convertView,
			ViewGroup parent) {
		ProductItemViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ProductItemViewHolder(context, parent, 0, true);
			view = holder.main;
			holder.registeredStock.setVisibility(View.GONE);
			holder.itemStateMark.setVisibility(View.GONE);
			holder.historySalesTable.setVisibility(View.GONE);

			ViewUtils.setBackground(holder.dividerLongTop, COLOR_BLOCKED_HARD_DRAWABLE);
			ViewUtils.setBackground(holder.dividerLongBottom, COLOR_BLOCKED_HARD_DRAWABLE);

			holder.productDetails2.setTextSize(14);
			holder.productDetails2.setTextColor(COLOR_BLOCKED_HARD);

			view.setTag(holder);
		} else {
			holder = (ProductItemViewHolder) convertView.getTag();
			view = convertView;
		}

		OrderDetailsAdapterStockRegisteredProduct product = (OrderDetailsAdapterStockRegisteredProduct) getItem(position);

		boolean isProductFirst = isProductIsFirst(position);

		if (!Utils.isStringEmpty(product.getErrorMessage())) {// product has
																// error
																// message
			holder.dividerIddleBottom.setVisibility(View.GONE);
			holder.dividerIddleTop.setVisibility(View.GONE);
			holder.dividerLongBottom.setVisibility(View.VISIBLE);
			if (isProductFirst) {
				holder.dividerLongTop.setVisibility(View.VISIBLE);
			} else {
				holder.dividerLongTop.setVisibility(View.GONE);
			}
		} else { // Product has no error message
			boolean isNextProductHasMessage = isProductHasErrorMessage(position + 1);
			holder.dividerLongTop.setVisibility(View.GONE);
			holder.dividerIddleTop.setVisibility(View.GONE);
			if (isNextProductHasMessage) {
				holder.dividerIddleBottom.setVisibility(View.GONE);
				holder.dividerLongBottom.setVisibility(View.VISIBLE);
			} else {
				holder.dividerIddleBottom.setVisibility(View.VISIBLE);
				holder.dividerLongBottom.setVisibility(View.GONE);
			}
		}

		if (product.getErrorMessage() != null) {
			holder.container.setBackgroundColorIddle(COLOR_BLOCKED_LIGHT);
		} else {
			holder.container.setBackgroundColorIddle(0);
		}

		holder.productName.setText(product.getName());

		// ID, Barcode
		List<String> detailIds = new ArrayList<>();
		detailIds.add(product.getId());
		if (product.getBarcode() != null && product.getBarcode().length() > 0)
			detailIds.add(product.getBarcode());
		String detailsIdsString = TextUtils.join(", ", detailIds);
		holder.productDetails1.setText(detailsIdsString);

		// Registered stock
		if (product.getRegisteredStock() != null) {
			// For example, stock 12 with unit kg gives the stock_today label followed by ": 12
			// kg". Without a unit the text ends in a space.
			String unit = "";
			if (product.getUnit() != null && !product.getUnit().isEmpty())
				unit = product.getUnit();
			holder.priceDetails.setText(context
					.getString(R.string.stock_today)
					+ ": "
					+ product.getRegisteredStock().toString() + " " + unit);
			holder.priceDetails.setVisibility(View.VISIBLE);
		} else {
			holder.priceDetails.setVisibility(View.GONE);
		}

		if (product.getErrorMessage() != null) {
			holder.productDetails2.setText(product.getErrorMessage());
			holder.productDetails2.setVisibility(View.VISIBLE);
		} else {
			holder.productDetails2.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * For example, 2 static views and 5 ordered products give 2 + 1 + 5 = 8 rows. With no products
	 * the count is still the static views plus the placeholder.
	 */
	@Override
	public int getCount() {
		MLog.d(LOG_TAG, "getCount. tab: " + currentTab);
		return staticViews.size()
				+ 1
				+ (currentTab == 1 ? orderedProducts.size()
						: stockRegisteredProducts.size());
	}

	@Override
	public Object getItem(int position) {
		MLog.d(LOG_TAG, "getItem. position: " + position + ", tab: "
				+ currentTab);
		try {
			// With 2 static views, position 2 is the placeholder, position 3 maps to list index 0
			// and position 7 to index 4.
			if (staticViews.size() == position)
				return null;// placeholder row after the static views
			if (staticViews.size() < position) {
				if (currentTab == 1) {
					return orderedProducts.get(position
							- staticViews.size() - 1);
				}
				return stockRegisteredProducts.get(position
						- staticViews.size() - 1);
			} else {
				// Returns the StaticViewHolder, not a product, so the casts in
				// isProductHasErrorMessage fail there and report false.
				return staticViews.get(position);
			}
		} catch (IndexOutOfBoundsException e) {
			// A product position beyond the current list yields null instead of throwing.
			return null;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// The placeholder and all product rows share isItemsClickEnabled.
		if (position < staticViews.size()) {
			return staticViews.get(position).enabled;
		} else {
			return isItemsClickEnabled;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public boolean isProductIsFirst(int position_) {
		return position_ == staticViews.size() + 1;
	}

	/**
	 * Any failure counts as no error message. This covers the null past the end, the placeholder,
	 * and a StaticViewHolder that cannot be cast.
	 */
	public boolean isProductHasErrorMessage(int position_) {
		try {
			Object item = getItem(position_);
			String errorMessage = currentTab == 1
					? ((OrderDetailsAdapterOrderedProduct) item).getErrorMessage()
					: ((OrderDetailsAdapterStockRegisteredProduct) item).getErrorMessage();
			return !Utils.isStringEmpty(errorMessage);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each call redraws, and the placeholder and every product position shift by one.
	 */
	public void addStaticView(String title, View view, boolean enabled) {
		StaticViewHolder h = new StaticViewHolder();
		h.enabled = enabled;
		h.view = view;
		staticViews.add(h);
		notifyDataSetChanged();
	}

	/**
	 * Removes only the static views and leaves the product lists and tab counts in place,
	 * signalling with notifyDataSetInvalidated.
	 */
	public void clearAll() {
		staticViews.clear();

		notifyDataSetInvalidated();
	}

}
