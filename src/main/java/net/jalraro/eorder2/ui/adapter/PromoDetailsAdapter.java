/*
 * Feeds a sticky-header list with a fixed block of static views at the top, followed by either
 * client rows or product rows for a promotion, chosen through a two-tab header. Callers supply the
 * static views, clients, products, configured sales points and a hide list, then call
 * notifyDataSetChanged, which rebuilds the visible client subset before refreshing. Client rows
 * hold an editable discount capped at maxDiscount and an optional checkbox, both stored on shared
 * ClientItem objects. getPromoConfClientDatas turns that state into PromoConfClientData entries
 * for every client. setClientItems has to run before setPromoConfSalesPoints, because the latter
 * only marks client items that already exist.
 */
package net.jalraro.eorder2.ui.adapter;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.PromoClientHead;
import net.jalraro.eorder2.entity.data.PromoConfSalesPoint;
import net.jalraro.eorder2.entity.data.PromoProductHead;
import net.jalraro.eorder2.helper.EditTextChangedListener;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.ui.widget.TabsView;
import net.jalraro.eorder2.ui.widget.stickyheaderlist.StickyListHeadersAdapter;
import net.jalraro.eorder2.util.PromoConfSalesPointUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

public class PromoDetailsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	/**
	 * Values returned by getItemViewType; list view recycling expects them to stay below
	 * getViewTypeCount, which is 3.
	 */
	private static final int VIEW_TYPE_CLIENT = 0;
	private static final int VIEW_TYPE_PRODUCT = 1;
	private static final int VIEW_TYPE_STATIC = 2;

	/**
	 * Stored under R.id.TAG_TYPE on header views so getHeaderView can tell a recycled tabs header
	 * from the invisible placeholder.
	 */
	private static final int HEAD_VIEW_TYPE_INVISIBLE = 1;
	private static final int HEAD_VIEW_TYPE_TAB = 2;

	/**
	 * Values of enabledTab and of the position reported to OnTabSwitchedListener; TabsView
	 * positions are these plus one.
	 */
	public static final int TAB_CLIENTS = 0;
	public static final int TAB_PRODUCTS = 1;

	private static final BigDecimal BIG_DECIMAL_100 = new BigDecimal(100);


	private final Activity ctx;

	/**
	 * Caller views plus one gone view appended by setStaticViews, so after that call the list is
	 * never empty; the tabs header starts at its last entry.
	 */
	private final List<View> staticViews = new ArrayList<>();
	private final List<ClientItem> clients = new ArrayList<>();
	/**
	 * The clients not listed in salesPointIdsToHide, rebuilt on each notifyDataSetChanged; client
	 * row positions index this list, while getPromoConfClientDatas reads clients.
	 */
	private final List<ClientItem> clientsToShow = new ArrayList<>();

	private final List<ProductItem> products = new ArrayList<>();

	private final Map<String, PromoConfSalesPoint> promoConfSalesPoints = new HashMap<>();

	private final List<String> salesPointIdsToHide = new ArrayList<>();

	private int enabledTab = TAB_CLIENTS;

	/**
	 * Cap applied to typed discounts; zero also hides the discount field in client rows.
	 */
	private BigDecimal maxDiscount = BigDecimal.ZERO;

	private OnTabSwitchedListener onTabSwitchedListener;

	private boolean showCheckBox = false;

	/**
	 * The discount field typed into last; it is rewritten from its ClientItem when typing moves to
	 * another field, when a client row is bound, or when data is collected.
	 */
	private EditText previousFocusedEditText;

	public PromoDetailsAdapter(Activity ctx) {
		this.ctx = ctx;
	}

	/**
	 * Takes effect at the next notifyDataSetChanged, which refilters clientsToShow; null or empty
	 * shows every client.
	 */
	public void setSalesPointIdsToHide(Collection<String> salesPointIdsToHide) {
		this.salesPointIdsToHide.clear();

		if (!Utils.isCollectionEmpty(salesPointIdsToHide)) {
			this.salesPointIdsToHide.addAll(salesPointIdsToHide);
		}
	}

	public void setOnTabSwitchedListener(OnTabSwitchedListener onTabSwitchedListener) {
		this.onTabSwitchedListener = onTabSwitchedListener;
	}

	public void setStaticViews(List<View> staticViews) {
		this.staticViews.clear();
		if (!Utils.isCollectionEmpty(staticViews)) {
			this.staticViews.addAll(staticViews);
		}

		this.staticViews.add(getEmptyView());
	}

	/**
	 * Builds fresh items with no discount and nothing checked, dropping earlier edits;
	 * clientsToShow stays stale until notifyDataSetChanged.
	 */
	public void setClientItems(Collection<PromoClientHead> clients) {
		this.clients.clear();
		if (!Utils.isCollectionEmpty(clients)) {
			this.clients.addAll(generateClientItems(clients));
		}
	}

	public void setProductItems(Collection<PromoProductHead> products) {
		this.products.clear();
		if (!Utils.isCollectionEmpty(products)) {
			this.products.addAll(generateProductItems(products));
		}
	}

	public void setPromoConfSalesPoints(List<PromoConfSalesPoint> promoConfSalesPoints) {
		this.promoConfSalesPoints.clear();
		if (!Utils.isCollectionEmpty(promoConfSalesPoints)) {
			this.promoConfSalesPoints.putAll(PromoConfSalesPointUtils.generateMap(promoConfSalesPoints));
		}

		// A client with a configured entry becomes default and checked and takes the configured
		// discount; other clients keep their current state.
		for (ClientItem clientItem : clients) {
			PromoConfSalesPoint promoConfSalesPoint = this.promoConfSalesPoints.get(clientItem.client.salesPointId);
			if (promoConfSalesPoint != null) {
				clientItem.isDefault = true;
				clientItem.isChecked = true;
				clientItem.discount = promoConfSalesPoint.getDiscount();
			}
		}
	}

	public void setShowCheckBox(boolean showCheckBox) {
		this.showCheckBox = showCheckBox;
	}

	/**
	 * A null cap becomes zero, which hides the discount inputs and clamps any typed value to zero.
	 */
	public void setMaxDiscount(BigDecimal maxDiscount) {
		this.maxDiscount = maxDiscount;
		if (this.maxDiscount == null) {
			this.maxDiscount = BigDecimal.ZERO;
		}
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Positions before the last static view get the invisible header, and the rest get the
		// tabs. With two caller views plus the appended one, positions 0 and 1 get the invisible
		// header and position 2 onward gets the tabs.
		if (!isPositionOfStaticView(position + 1)) {
			TabsView tabsView;
			// A recycled view is reused as the tabs view when its TAG_TYPE tag is
			// HEAD_VIEW_TYPE_TAB or is not an Integer; otherwise a new tagged TabsView is built.
			if (convertView != null && (
					(!(convertView.getTag(R.id.TAG_TYPE) instanceof Integer))
							|| (int) convertView.getTag(R.id.TAG_TYPE) == HEAD_VIEW_TYPE_TAB)) {
				tabsView = (TabsView) convertView;
			} else {
				tabsView = getTabView();
				tabsView.setTag(R.id.TAG_TYPE, HEAD_VIEW_TYPE_TAB);
			}

			tabsView.setEnabledTab(enabledTab + 1);
			return tabsView;
		} else {
			// A new placeholder is made when nothing can be reused or the recycled view carries a
			// different Integer type tag.
			if (convertView == null || (convertView.getTag(R.id.TAG_TYPE) instanceof Integer) && (int) convertView.getTag(R.id.TAG_TYPE) != HEAD_VIEW_TYPE_INVISIBLE) {
				convertView = getEmptyView();
				convertView.setTag(R.id.TAG_TYPE, HEAD_VIEW_TYPE_INVISIBLE);
			}

			return convertView;
		}
	}

	@Override
	public long getHeaderId(int position) {
		// Two header groups matching getHeaderView: 0 for the static rows before the last one, and
		// 1 for everything after.
		return isPositionOfStaticView(position + 1) ? 0 : 1;
	}

	@Override
	public int getCount() {
		// Static rows come first in both tabs, followed by the visible clients or all products.
		if (enabledTab == TAB_CLIENTS) {
			return staticViews.size() + clientsToShow.size();
		} else if (enabledTab == TAB_PRODUCTS) {
			return staticViews.size() + products.size();
		} else {
			throw new IllegalStateException("unknow tab selected");
		}
	}

	@Override
	public Object getItem(int position) {
		// Static rows return the View itself. Later positions are shifted by the static count, so
		// with three static views position 3 is the first client or product.
		if (isPositionOfStaticView(position)) return staticViews.get(position);

		if (enabledTab == TAB_CLIENTS) {
			return clientsToShow.get(position - staticViews.size());
		} else if (enabledTab == TAB_PRODUCTS) {
			return products.get(position - staticViews.size());
		} else {
			throw new IllegalStateException("Unknown position");
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
			case VIEW_TYPE_PRODUCT:
				return getProductView(position, convertView, parent);

			case VIEW_TYPE_CLIENT:
				return getClientView(position, convertView, parent);

			case VIEW_TYPE_STATIC:
				// The stored view is returned as is, ignoring convertView, since each static row
				// is a single fixed instance.
				return staticViews.get(position);

			default:
				throw new IllegalStateException("Unknown View Type");
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (isPositionOfStaticView(position)) {
			return VIEW_TYPE_STATIC;
		}

		if (enabledTab == TAB_CLIENTS) {
			return VIEW_TYPE_CLIENT;
		} else if (enabledTab == TAB_PRODUCTS) {
			return VIEW_TYPE_PRODUCT;
		} else {
			throw new IllegalStateException("Unknown state to give proper view type");
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputing clientsToShow before the refresh keeps getCount and getItem consistent with
		// the hide list.
		findClientToShow();
		super.notifyDataSetChanged();
	}

	/**
	 * Keeps the order of clients. The ClientItem objects are shared, so edits made on shown rows
	 * are visible through clients as well.
	 */
	private void findClientToShow() {
		clientsToShow.clear();

		if (clients.isEmpty()) return;

		if (salesPointIdsToHide.isEmpty()) {
			clientsToShow.addAll(clients);
		} else {
			for (ClientItem clientItem : clients) {
				if (!salesPointIdsToHide.contains(clientItem.client.salesPointId)) {
					clientsToShow.add(clientItem);
				}
			}
		}
	}

	/**
	 * Returns one entry per client, including hidden ones. It first rewrites the last edited field
	 * so the display matches the stored, possibly clamped value.
	 */
	public List<PromoConfClientData> getPromoConfClientDatas() {
		refreshEditText(previousFocusedEditText);
		if (Utils.isCollectionEmpty(clients)) {
			return new ArrayList<>(0);
		}

		List<PromoConfClientData> promoConfClientDatas = new ArrayList<>(clients.size());
		for (ClientItem client : clients) {

			PromoConfClientData promoConfClientData = new PromoConfClientData();
			promoConfClientData.salesPointId = client.client.salesPointId;
			promoConfClientData.discount = client.discount;

			// Without checkboxes, a default client with no typed discount is reported with zero
			// instead of null.
			if (client.isDefault && promoConfClientData.discount == null && !showCheckBox) {
				promoConfClientData.discount = BigDecimal.ZERO;
			}

			// In checkbox mode the checked state decides. Otherwise a client is enabled when it
			// has a discount or is default. For example, a non-default client left blank gives
			// false and null, and one with 5 gives true and 5.
			if (showCheckBox) {
				promoConfClientData.isEnabled = client.isChecked;
			} else {
				promoConfClientData.isEnabled = client.discount != null || client.isDefault;
			}

			promoConfClientDatas.add(promoConfClientData);
		}

		return promoConfClientDatas;
	}

	private View getClientView(int position, View convertView, ViewGroup parent) {
		// Clearing focus and rewriting the previously edited field before binding stops a recycled
		// EditText from carrying its old text or focus into another client's row.
		View cFocus = ctx.getCurrentFocus();
		if (cFocus != null) {
			cFocus.clearFocus();
			refreshEditText(previousFocusedEditText);
			previousFocusedEditText = null;
		}

		ClientViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_promo_client, parent, false);
			holder = new ClientViewHolder();
			holder.prepare(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ClientViewHolder) convertView.getTag();
		}

		ClientItem item = (ClientItem) getItem(position);
		PromoClientHead client = item.client;

		ViewUtils.setVisibility(holder.checkBox, showCheckBox);
		// The discount field is shown only when maxDiscount is nonzero.
		ViewUtils.setVisibility(holder.discount, maxDiscount.compareTo(BigDecimal.ZERO) != 0);

		holder.name.setText(client.name);
		holder.address.setText(client.address);

		if (item.discount == null) {
			holder.discount.setText("");
		} else {
			holder.discount.setText(item.discount.toString());
		}

		final ClientViewHolder clientHolder = holder;

		// The old listener is detached before setChecked so that binding does not write into the
		// ClientItem this view showed before.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(item.isChecked);
		// Default clients stay checked because their checkbox cannot be toggled.
		holder.checkBox.setEnabled(!item.isDefault);
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				item.isChecked = isChecked;
			}
		});

		// refreshEditText reads the ClientItem back from this tag.
		holder.discount.setTag(item);

		EditTextChangedListener editTextChangedListener = new EditTextChangedListener(ctx, holder.discount);
		editTextChangedListener.setOnTextChangedListener(new EditTextChangedListener.OnTextChangedListener() {
			@Override
			public void onTextChanged(EditText editText, String text) {
				MLog.d(this, editText.getId() + " text: " + text);

				// When typing moves to another field, the previous field is rewritten from its
				// model and then shows the clamped or reset value.
				if (previousFocusedEditText == null) {
					previousFocusedEditText = editText;
				} else if (previousFocusedEditText != editText) {
					refreshEditText(previousFocusedEditText);
					previousFocusedEditText = editText;
				}

				// Empty text clears the discount, and unparsable text stores zero. A value above
				// the cap is stored as the cap: with a max of 15, typing 20 stores 15 while the
				// field still shows 20 until it is refreshed.
				if (text.isEmpty()) {
					item.discount = null;
				} else {
					try {
						item.discount = new BigDecimal(text);

						if (item.discount.compareTo(maxDiscount) > 0) {
							item.discount = maxDiscount;
						}

					} catch (NumberFormatException e) {
						item.discount = BigDecimal.ZERO;
					}
				}
			}
		});
		editTextChangedListener.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Done or Enter rewrites the field with the stored value; returning false leaves
				// the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					refreshEditText(clientHolder.discount);
				}

				return false;
			}
		});

		return convertView;
	}

	private void refreshEditText(EditText editText) {
		if (editText == null) return;

		// The tag must be the ClientItem set in getClientView; a null discount shows as empty
		// text.
		ClientItem tag = (ClientItem) editText.getTag();
		if (tag.discount == null) {
			editText.setText("");
		} else {
			editText.setText(tag.discount.toString());
		}
	}

	private View getProductView(int position, View convertView, ViewGroup parent) {
		ProductViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_promo_product, parent, false);
			holder = new ProductViewHolder();
			holder.prepare(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ProductViewHolder) convertView.getTag();
		}

		PromoProductHead product = ((ProductItem) getItem(position)).product;

		holder.name.setText(product.name);

		// Details
		String productId = product.productId;
		String details;
		// The details line is the product id, followed by the barcode when one is present.
		if (!Utils.isStringEmpty(product.barcode)) {
			details = productId + ", " + product.barcode;
		} else {
			details = productId;
		}
		holder.details.setText(details);

		// price
		String price = "";
		// A product-level discount wins over the promotion discount and is shown as, for example,
		// "<10%". A fixed price replaces either, and the view is hidden when neither exists.
		if (product.promoProductDiscount != null) {
			price = "<" + product.promoProductDiscount.toPlainString() + "%";
		} else if (product.promoDiscount != null) {
			price = "<" + product.promoDiscount.toPlainString() + "%";
		}
		if (product.fixedPrice != null) {
			price = Utils.getInstance().formatPrice(product.fixedPrice);
		}

		holder.price.setText(price);
		ViewUtils.setVisibility(holder.price, !Utils.isStringEmpty(price));

		return convertView;
	}

	private static List<ClientItem> generateClientItems(Collection<PromoClientHead> promoClientHead) {
		if (Utils.isCollectionEmpty(promoClientHead)) {
			return new ArrayList<>(0);
		}

		List<ClientItem> clients = new ArrayList<>(promoClientHead.size());
		for (PromoClientHead client : promoClientHead) {
			clients.add(new ClientItem(client));
		}

		return clients;
	}

	private static List<ProductItem> generateProductItems(Collection<PromoProductHead> promoProductHead) {
		if (Utils.isCollectionEmpty(promoProductHead)) {
			return new ArrayList<>(0);
		}

		List<ProductItem> products = new ArrayList<>(promoProductHead.size());
		for (PromoProductHead product : promoProductHead) {
			products.add(new ProductItem(product));
		}

		return products;
	}

	private boolean isPositionOfStaticView(int position) {
		// Same as position < staticViews.size().
		return position <= staticViews.size() - 1;
	}

	private final TabsView.OnTabChangedListener onTabChangedListener = new TabsView.OnTabChangedListener() {
		@Override
		public void onTabChanged(int tabPosition) {
			// Converts TabsView's one-based position back to a TAB_ value and refreshes, so the
			// count and view types follow the new tab before the listener is told.
			enabledTab = tabPosition - 1;
			notifyDataSetChanged();
			if (onTabSwitchedListener != null) {
				onTabSwitchedListener.onTabSwitched(enabledTab);
			}
		}
	};


	private TabsView getTabView() {
		TabsView tabsView = new TabsView(ctx);
		// Every TabsView shares this listener, so any header instance changes the same enabledTab.
		tabsView.setOnTabChangedListener(onTabChangedListener);
		tabsView.setRightTitleText(ctx.getString(R.string.products));
		tabsView.setLeftTitleText(ctx.getString(R.string.clients));
		tabsView.setOnTabChangedListener(onTabChangedListener);

		return tabsView;
	}

	private View getEmptyView() {
		View view = new View(ctx);
		// Gone view used as the last static row and as the invisible header.
		view.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Editable per-client state: isDefault and isChecked come from a configured sales point, and
	 * discount comes from that configuration or typed text, with null meaning none.
	 */
	private static class ClientItem {
		PromoClientHead client;
		boolean isDefault;
		boolean isChecked;
		BigDecimal discount;

		public ClientItem(PromoClientHead promoClientHead) {
			this.client = promoClientHead;
		}
	}

	private static class ProductItem {
		PromoProductHead product;

		public ProductItem(PromoProductHead product) {
			this.product = product;
		}
	}

	private static class ClientViewHolder {
		TextView name;
		TextView address;
		CheckBox checkBox;
		EditText discount;

		void prepare(View convertView) {
			address = (TextView) convertView.findViewById(R.id.address);
			name = (TextView) convertView.findViewById(R.id.name);
			checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
			discount = (EditText) convertView.findViewById(R.id.discount);
		}

	}

	private static class ProductViewHolder {
		TextView name;
		TextView details;
		TextView price;

		void prepare(View convertView) {
			name = (TextView) convertView.findViewById(R.id.name);
			details = (TextView) convertView.findViewById(R.id.details);
			price = (TextView) convertView.findViewById(R.id.price);
		}
	}

	/**
	 * Jackson writes the fields as salespointid, discount and enabled, and ignores unknown
	 * properties when reading.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PromoConfClientData {
		private static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
		private static final String JSON_FIELD_DISCOUNT = "discount";
		private static final String JSON_FIELD_ENABLED = "enabled";

		@JsonProperty(JSON_FIELD_SALES_POINT_ID)
		public String salesPointId;
		@JsonProperty(JSON_FIELD_DISCOUNT)
		public BigDecimal discount;
		@JsonProperty(JSON_FIELD_ENABLED)
		public boolean isEnabled;
	}

	/**
	 * Called with TAB_CLIENTS or TAB_PRODUCTS after the list has been refreshed for the new tab.
	 */
	public interface OnTabSwitchedListener {
		void onTabSwitched(int tabPos);
	}
}
