/*
 * Edits a single product line of an order. A DataLoader reads the order, its stock document, the
 * product, prices, promotions and catalogs off the main thread, and then applies any transferred
 * or saved values. onDataLoaded binds that result to the views and attaches the input listeners.
 * From then on, every callback changes loadedData.orderProduct or stockProduct and redraws through
 * refreshView, refreshPriceView and refreshAdapter, with the isRefreshing and priceEditRefreshing
 * flags keeping programmatic setText calls from feeding back into the model. onResume snapshots
 * the current edits and reloads each time. submitProduct either saves the order and stock document
 * to the database or returns the edited values to the calling activity.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.data.ProductType;
import net.jalraro.eorder2.entity.data.AbsPrice;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderPrice;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.data.StockProduct;
import net.jalraro.eorder2.helper.CalculationUtils;
import net.jalraro.eorder2.helper.EditTextChangedListener;
import net.jalraro.eorder2.manager.HistorySalesViewManager;
import net.jalraro.eorder2.manager.WebPageViewManager;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.ui.adapter.BonusPromotionsAdapter;
import net.jalraro.eorder2.ui.adapter.PackageAdapter;
import net.jalraro.eorder2.ui.adapter.PriceAdapter;
import net.jalraro.eorder2.ui.widget.SoftKeyboardHandledLinearLayout;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.BigDecimalUtils;
import net.jalraro.eorder2.util.CatalogCommonConfigs;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.Global;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.OnTouchContinuousListener;
import net.jalraro.eorder2.util.PackSizeUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.StockProductUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ValidPromotionFinder;
import net.jalraro.eorder2.util.ViewUtils;

/**
 * Serves as the listener for the keyboard, prices, discounts, promotions, pack sizes, text fields
 * and history sales. Each of these callbacks dereferences loadedData, and they are only registered
 * in setViewListeners, initPriceAdapter, initPackageView and initComponents, which run after the
 * first load has finished.
 */
public class OrderProductFragment extends BaseFragment implements
		SoftKeyboardHandledLinearLayout.OnSoftKeyboardStateChangedListener,
		PriceAdapter.OnPromotionActionListener, PriceAdapter.OnDiscountChangedListener, PackageAdapter.OnPackageSizeChangedListener,
		PriceAdapter.OnPriceChangedListener, EditTextChangedListener.OnTextChangedListener, HistorySalesViewManager.OnHistorySalesDataLoadedListener {
	/**
	 * Filled by ViewHolder.prepare in onViewCreated. Every view access in the fragment goes
	 * through these fields, so no refresh may run before onViewCreated.
	 */
	private final ViewHolder viewHolder = new ViewHolder();

	public static final String ARG_PRODUCT_ID = "product_id";
	public static final String ARG_PRODUCT_TYPE = "product_type";
	public static final String ARG_ORDER_ID = "order_id";
	/**
	 * Holds a TransferableData read in onCreate. On every load its non-null values override what
	 * was read from the database.
	 */
	public static final String ARG_TRANSFARABLE_DATA = "transfarable_data";
	/**
	 * When true, submitProduct returns a TransferableData under RESULT_ARG_RESULT_OBJECT and
	 * finishes. It does not write the order or the stock document.
	 */
	public static final String ARG_RETURN_VALUES_MODE = "return_values_mode";
	public static final String RESULT_ARG_RESULT_OBJECT = "result_object";
	/**
	 * Key under which onSaveInstanceState stores a SavedProductState. onCreate reads it back when
	 * the fragment is recreated.
	 */
	private static final String SAVED_ARG_PRODUCT_STATE = "product_state";

	private OnWebViewLoadedListener webViewLoadedListener;
	/**
	 * Stays null until the first load finishes and is replaced by each later load. While it is
	 * null, onCreateOptionsMenu inflates nothing.
	 */
	private LoadedData loadedData;
	private BonusPromotionsAdapter bonusPromotionAdapter;
	private PackageAdapter packageAdapter;
	/**
	 * Only the most recently started loader is kept here, so onDestroy can cancel only that one.
	 */
	private DataLoader dataLoader;
	/**
	 * Starts as a two-decimal format. onDataLoaded replaces it with a format built from the price
	 * list's decimal points, and every price string after that uses it.
	 */
	private NumberFormat priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
	private PriceAdapter priceAdapter;
	private EditTextChangedListener priceViewListener;

	private Utils utils;

	/**
	 * Besides listening to the quantity field, this acts as a flag. Null means the listeners are
	 * not yet attached to the current views, and onViewCreated resets it so a recreated view gets
	 * fresh listeners.
	 */
	private EditTextChangedListener productQuantityViewListener;
	private EditTextChangedListener stockQuantityViewListener;
	private EditTextChangedListener commentViewListener;
	private EditTextChangedListener discountViewListener;
	private HistorySalesViewManager historySalesViewManager;

	private TransferableData transferredData;
	/**
	 * Set from the instance state in onCreate or from a snapshot in onResume. It is applied after
	 * every load, after transferredData, so its values win.
	 */
	private SavedProductState savedProductState;
	/**
	 * True only while the soft keyboard is shown and the quantity field has focus. In that mode a
	 * pack size button multiplies the typed quantity instead of replacing it.
	 */
	private boolean isPackSizeMultiplyingModeEnabled;
	private boolean isWebInfoFunctionEnabled;
	private boolean isStockRegisteringFunctionEnabled;
	private WebPageViewManager webPageViewManager;
	private Bundle savedInstanceState;
	/**
	 * Passed to the web page manager on restore, so it can tell whether this instance has itself
	 * saved state.
	 */
	private boolean onSaveInstanceStateCalled = false;
	/**
	 * False until the user first sets quantity, price or a promotion. While it is false, the first
	 * pack size button press sets the quantity to that pack size. The loader sets it to true up
	 * front for lines already in the order or when a positive quantity was transferred.
	 */
	private boolean isFirstQuantitySet = false;
	private OnTouchContinuousListener continuousListener;

	//used to block text watcher for price edit text during setText call
	private boolean priceEditRefreshing = false;
	/**
	 * True while the price watcher applies a typed price, so refreshPriceView leaves the field the
	 * user is typing into unchanged.
	 */
	private boolean priceChanging = false;
	/**
	 * True for the duration of refreshView. The raw price and quantity watchers skip their work
	 * while it is set, so the setText calls inside refreshView do not write back into the model.
	 */
	private boolean isRefreshing;

	private ProgressViewChangingManager progressViewChangingManager;

	/**
	 * Reasons the loader stops early. onPostExecute shows a matching toast and finishes the
	 * activity.
	 */
	private enum ProductsLoadingErrorType {
		NO_PRODUCT,
		NO_PRICE
	}

	public OrderProductFragment() {
	}

	private class ViewHolder {
		private WebView productWeb;
		private LinearLayout pricesContainer;
		private LinearLayout packSizesContainer;
		private LinearLayout stockInPlaceView;
		private LinearLayout minPriceView;
		private LinearLayout prodCommentContainerView;
		private View discountViewContainer;

		private ScrollView scrollView;
		private AdvancedTextView productName;
		private TextView productDetails1;
		private TextView priceText;
		private TextView stock;
		private TextView packSizeDetails;
		private TextView relativePrice;
		private AdvancedTextView productComment;

		private TextView minPrice;
		private TextView minQuantity;

		private EditText price;
		private EditText quantity;
		private EditText stockInPlace;
		private EditText discount;
		private EditText comment;
		private Button decreaseQuantityBtn;
		private Button increaseQuantityBtn;
		private ProgressBar progressBar;
		private View catalogBackgroundBlock;
		private ViewGroup catalogsContainer;
		private View relativePriceBlock;

		private LinearLayout bonusPromotionsContainer;
		private LinearLayout historySalesContainer;

		private SoftKeyboardHandledLinearLayout contentView;

		private View dividerUnderHistorySalesContainer;

		/**
		 * Looks every view up by id in the inflated layout. It must run before any refresh or
		 * listener setup touches viewHolder.
		 */
		private void prepare(View resultView) {
			catalogBackgroundBlock = resultView.findViewById(R.id.left_block);
			productName = (AdvancedTextView) resultView.findViewById(R.id.atv_product_name);
			productDetails1 = (TextView) resultView.findViewById(R.id.atv_product_details_1);
			minPrice = (TextView) resultView.findViewById(R.id.atv_min_price);
			minQuantity = (TextView) resultView.findViewById(R.id.atv_min_quantity);
			productComment = (AdvancedTextView) resultView.findViewById(R.id.pr_comment);
			priceText = (TextView) resultView.findViewById(R.id.atv_current_price);
			packSizeDetails = (TextView) resultView.findViewById(R.id.atv_packsize_details);
			stock = (TextView) resultView.findViewById(R.id.atv_stock);
			relativePrice = (TextView) resultView.findViewById(R.id.relative_price);

			price = (EditText) resultView.findViewById(R.id.et_price);
			quantity = (EditText) resultView.findViewById(R.id.et_quantity);
			stockInPlace = (EditText) resultView.findViewById(R.id.et_stock_in_place);
			discount = (EditText) resultView.findViewById(R.id.et_discount);
			comment = (EditText) resultView.findViewById(R.id.et_comment);

			decreaseQuantityBtn = (Button) resultView.findViewById(R.id.abtn_decrease_quantity);
			increaseQuantityBtn = (Button) resultView.findViewById(R.id.abtn_increase_quantity);

			productWeb = (WebView) resultView.findViewById(R.id.wv_product_info);
			packSizesContainer = (LinearLayout) resultView.findViewById(R.id.ll_pack_sizes_container);
			pricesContainer = (LinearLayout) resultView.findViewById(R.id.ll_prices_container);
			stockInPlaceView = (LinearLayout) resultView.findViewById(R.id.ll_stock_layout);

			minPriceView = (LinearLayout) resultView.findViewById(R.id.ll_min_price_layout);
			prodCommentContainerView = (LinearLayout) resultView.findViewById(R.id.pr_comment_container);
			discountViewContainer = resultView.findViewById(R.id.ll_discount_layout);

			historySalesContainer = (LinearLayout) resultView.findViewById(R.id.ll_history_sales_container);
			bonusPromotionsContainer = (LinearLayout) resultView.findViewById(R.id.bonus_promotions_container);
			catalogsContainer = (ViewGroup) resultView.findViewById(R.id.catalogs_container);
			contentView = (SoftKeyboardHandledLinearLayout) resultView.findViewById(R.id.ll_content);
			scrollView = (ScrollView) resultView.findViewById(R.id.sv_main);
			progressBar = (ProgressBar) resultView.findViewById(R.id.pb_progress);
			dividerUnderHistorySalesContainer = resultView.findViewById(R.id.fl_divider_above_history_sales_container);

			relativePriceBlock = resultView.findViewById(R.id.relative_price_block);
		}
	}

	/**
	 * Lets the host activity receive the web view as soon as it exists. onCreate wires this up
	 * only when the host is an OrderProductAddActivity.
	 */
	public interface OnWebViewLoadedListener {
		/**
		 * Gets caled when in {@link #onViewCreated(View, Bundle)} method
		 * this fragment's web view gets created and ready.
		 */
		void webViewLoadedListener(WebView webView);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		utils = Utils.getInstance();
		this.savedInstanceState = savedInstanceState;
		// Both settings flags are read once per fragment instance. A settings change takes effect
		// only when the fragment is created again.
		isStockRegisteringFunctionEnabled = getSettingsPreferences().getSettings().isClientStockFunctionEnabled;
		isWebInfoFunctionEnabled = getSettingsPreferences().getSettings().isWebInfoFunctionEnabled;
		if (getCustomActivity() instanceof OrderProductAddActivity) {
			webViewLoadedListener = (OrderProductAddActivity) getCustomActivity();
		}

		setHasOptionsMenu(true);

		// The arguments must be present, since getArguments() is dereferenced without a check. The
		// transferred data inside may be absent, which leaves the field null.
		transferredData = getArguments().getParcelable(ARG_TRANSFARABLE_DATA);
		// A saved state exists only when the fragment is recreated. On a fresh start the field
		// stays null until onResume snapshots a loaded state.
		if (savedInstanceState != null) {
			savedProductState = savedInstanceState.getParcelable(SAVED_ARG_PRODUCT_STATE);
		}
	}

	@Override
	public void onDestroy() {
		// cancel AsyncTask that is loading product
		if (dataLoader != null)
			dataLoader.cancel(true);

		if (historySalesViewManager != null) {
			// Releases the history sales manager created in initComponents.
			historySalesViewManager.dispose();
		}

		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		// While the product web page is open, the first back press closes it instead of leaving
		// the screen.
		if (webPageViewManager != null && webPageViewManager.isWebOpen()) {
			webPageViewManager.closeWebView();
			return true;
		} else {
			return super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (packageAdapter != null) {
			// Redraws the pack size buttons in case their backing data changed while the fragment
			// was in the background.
			packageAdapter.notifyDataSetChanged();
		}
		// Data is reloaded from the database on every resume, replacing loadedData. Values already
		// chosen on this screen are kept and applied again after the reload.
		if (loadedData != null) {
			savedProductState = new SavedProductState();
			savedProductState.prepare(loadedData);
		}
		// Starts a new loader on every resume, the first one included. The screen shows progress
		// until onPostExecute runs.
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Takes focus away from whichever view holds it. getActivity() is dereferenced without a
		// check, so this relies on the fragment still being attached during onPause.
		View currentView = getActivity().getCurrentFocus();
        if (currentView != null) {
            currentView.clearFocus();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_order_product, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewHolder.prepare(view);
		// Clearing this makes onDataLoaded call setViewListeners again for the newly inflated
		// views.
		productQuantityViewListener = null;
		if (webViewLoadedListener != null) {
			webViewLoadedListener.webViewLoadedListener(viewHolder.productWeb);
		}
		viewHolder.productWeb.restoreState(savedInstanceState);

		// Switches between the content view and the progress bar while a load runs.
		progressViewChangingManager = new ProgressViewChangingManager(viewHolder.contentView, viewHolder.progressBar);
		bonusPromotionAdapter = new BonusPromotionsAdapter(viewHolder.bonusPromotionsContainer);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The confirm button saves or returns the line, depending on ARG_RETURN_VALUES_MODE.
		case R.id.ok: {
			submitProduct();
			return true;
		}
		case R.id.close_web: {
			// close_web is only made visible when webPageViewManager exists and the web page is
			// open, so the manager is non-null here.
			webPageViewManager.closeWebView();
			viewHolder.productWeb.clearHistory();
			return true;
		}
		case R.id.open_web: {
			// Opening the web page rebuilds the web page manager and restarts the history sales
			// manager before showing the page.
			initComponents();
			webPageViewManager.openWebView();
			return true;
		}
		case R.id.menu_btn_product_info: {
			onProductDetailsButtonClicked();
			return true;
		}
		default:
			break;
		}
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Nothing is inflated before data is loaded. onDataLoaded calls invalidateOptionsMenu so
		// the menu is built once loadedData is set.
		if (loadedData != null) {
			MLog.i(this, "Inflate order_product_add and web_view in OrderProductFragment");
			inflater.inflate(R.menu.order_product_add, menu);
			inflater.inflate(R.menu.web_view, menu);
			MLog.i(this, "Inflate successful");

			// Defaults are open_web shown and close_web hidden. They stay in effect when the web
			// function is on but no manager exists yet or the web page is not enabled.
			menu.findItem(R.id.open_web).setVisible(true);
			menu.findItem(R.id.close_web).setVisible(false);

			// With the web function on, an open page shows only close_web and hides confirm, while
			// a closed but enabled page shows open_web and confirm. The product info button stays
			// hidden either way. With the function off, both web items are hidden and the info
			// button is shown.
			if (isWebInfoFunctionEnabled) {
				if ((webPageViewManager != null) && (webPageViewManager.isWebOpen()) && (webPageViewManager.isWebEnabled())) {
					menu.findItem(R.id.open_web).setVisible(false);
					menu.findItem(R.id.close_web).setVisible(true);
					menu.findItem(R.id.ok).setVisible(false);
				} else if ((webPageViewManager != null) && (webPageViewManager.isWebEnabled())) {
					menu.findItem(R.id.open_web).setVisible(true);
					menu.findItem(R.id.close_web).setVisible(false);
					menu.findItem(R.id.ok).setVisible(true);
				}
				menu.findItem(R.id.menu_btn_product_info).setVisible(false);
			} else {
				menu.findItem(R.id.open_web).setVisible(false);
				menu.findItem(R.id.close_web).setVisible(false);
				menu.findItem(R.id.menu_btn_product_info).setVisible(true);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onAcceptPromotion(PriceAdapter.ItemContainer container) {
		isFirstQuantitySet = true;
		// A promotion counts as a tool when it is among the visible promotions and its container
		// quantity is zero or less. For any other promotion the container quantity is added to the
		// line: quantity 2 with a container quantity of 6 becomes 8.
		boolean isTool = priceAdapter.getVisiblePromotions().contains(container.item) &&
				container.quantity.compareTo(BigDecimal.ZERO) <= 0;
		// если продукт не tool , тогда нужно увеличить кол-во на размер цены для продажи
		if (!isTool) {
			loadedData.orderProduct.setQuantity(loadedData.orderProduct.getQuantity().add(container.quantity));
		}
		// The agent price is cleared so the accepted promotion's price applies instead of a
		// manually typed price.
		loadedData.orderProduct.setAgentPrice(null);
		loadedData.orderProduct.applyPromotion((Promotion) container.item);
		refreshViewByProduct();
		// For promotions of type 2 the scroll view is moved down so the bottom of the item's main
		// view comes into sight.
		if (((Promotion) container.item).getPromotionType() == 2) {
			scrollToView(container.holder.main);
		}
	}

	@Override
	public void onCancelPromotion(PriceAdapter.ItemContainer container) {
		isFirstQuantitySet = true;
		// The promotion is cancelled on the model and the whole view is redrawn, which also
		// re-enables the price field when no promotion remains active.
		loadedData.orderProduct.cancelPromotion((Promotion) container.item);
		refreshViewByProduct();
	}

	@Override
	public void onRemovePromotion(PriceAdapter.ItemContainer container) {
		isFirstQuantitySet = true;
		// Only agent-type promotions are switched off and removed from the line. Any other type
		// only triggers a redraw.
		if (Arrays.asList(Promotion.PROMO_TYPES_AGENT).contains(((Promotion)container.item).getPromotionType())) {
			((Promotion)container.item).getPromoStateHolder().setEnabledByAgent(false);
			loadedData.orderProduct.getPromotions().remove(container.item);
		}
		refreshViewByProduct();
	}

	@Override
	public void onDiscountIncrease() {
		// Discount changes redraw only the price and the title. Quantity, pack sizes and the
		// promotions adapter are not refreshed.
		loadedData.orderProduct.increaseDiscount();
		refreshPriceView();
		refreshTitle();
	}

	@Override
	public void onDiscountDecrease() {
		loadedData.orderProduct.decreaseDiscount();
		refreshPriceView();
		refreshTitle();
	}

	@Override
	public void onDiscountChange(BigDecimal discount) {
		loadedData.orderProduct.setDiscount(discount);
		refreshPriceView();
		refreshTitle();
	}

	/**
	 * Set product qty to value of selected package's pack_size
	 */
	@Override
	public void onPackageButtonClicked(PackSize packSize) {
		// The first pack press on a line whose quantity has not been set yet, outside multiplying
		// mode, sets the quantity to the pack size. Pressing 12 gives quantity 12. Later presses
		// outside multiplying mode only select the pack and leave the quantity unchanged.
		if (!isFirstQuantitySet) {
			isFirstQuantitySet = true;
			if (!isPackSizeMultiplyingModeEnabled) {
				loadedData.orderProduct.checkPackSize(packSize);
				loadedData.orderProduct.setQuantity(packSize.getPackSize());
			}
		}

		loadedData.orderProduct.checkPackSize(packSize);
		// In multiplying mode the typed quantity is multiplied by the pack size at DECIMAL32
		// precision. Typing 3 and pressing 12 gives 36. A product above
		// Global.MAX_INPUT_VALUE_BIG_DECIMAL shows a toast and keeps the old quantity, although
		// the pack is still selected.
		if (isPackSizeMultiplyingModeEnabled) {
			BigDecimal quantity = getValueFromQuantityView();

			quantity = quantity.multiply(packSize.getPackSize(), MathContext.DECIMAL32);

			if (quantity.compareTo(Global.MAX_INPUT_VALUE_BIG_DECIMAL) <= 0) {
				loadedData.orderProduct.setQuantity(quantity);
			} else {
				Toast.makeText(getActivity(), R.string.cant_input_biger_quantity,
						Toast.LENGTH_SHORT).show();
			}

			// Hiding the keyboard triggers onSoftKeyboardShown(false), which turns multiplying
			// mode off again.
			Utils.hideSoftKeyboard(getActivity());
		}

		refreshView();
	}

	@Override
	public void onApplyPrice(AbsPrice priceAdapterItem) {
		isFirstQuantitySet = true;
		// Choosing a price from the list drops any agent price, so the chosen list price becomes
		// effective in the redraw.
		loadedData.orderProduct.setAgentPrice(null);
		refreshViewByProduct();
	}

	/**
	 * Reads the quantity field leniently: "1.5" gives 1.5, while an empty field or text that does
	 * not parse, such as "abc", gives zero instead of an exception.
	 */
	private BigDecimal getValueFromQuantityView() {
		String value = viewHolder.quantity.getText().toString();
		if (value.isEmpty()) {
			return BigDecimal.ZERO;
		}

		try {
			return new BigDecimal(value);
		} catch (NumberFormatException ex) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Pushes the current mode and the typed quantity into the pack size adapter before redrawing
	 * it. loadedData is dereferenced, so this needs a completed load.
	 */
	private void refreshPackageAdapter() {
		if (packageAdapter != null) {
			packageAdapter.setMulplyingMode(isPackSizeMultiplyingModeEnabled);
			if (loadedData.orderProduct != null) {
				packageAdapter.setQuantityToMultiply(getValueFromQuantityView());
			}
			packageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Refresh all views that does not change their position / text dynamically
	 */
	private void loadStaticViewContent() {
		// The comment field is shown only when the "enabled_orderline_comment" function is
		// available.
		int productCommentVisibility = getSettingsPreferences().isFunctionAvailable(
				"enabled_orderline_comment") ? View.VISIBLE : View.GONE;
		viewHolder.comment.setVisibility(productCommentVisibility);
		String commentStrFromOrderLine = null;
		String commentStrFromStockProduct = null;
		if (!Utils.isStringEmpty(loadedData.orderProduct.getComment())){
			commentStrFromOrderLine = loadedData.orderProduct.getComment();
		}
		if (!Utils.isStringEmpty(loadedData.stockProduct.getComment())){
			commentStrFromStockProduct = loadedData.stockProduct.getComment();
		}
		// A non-empty stock product comment takes precedence over the order line comment. If both
		// are empty the field is set to null, which shows as empty.
		String commentText = commentStrFromStockProduct != null ? commentStrFromStockProduct : commentStrFromOrderLine;
		viewHolder.comment.setText(commentText);
		// With at most one pack size there is nothing to choose between, so the pack size buttons
		// are hidden.
		if (loadedData.orderProduct.getPriceListProduct().getPackSizes().size() <= 1) {
			viewHolder.packSizesContainer.setVisibility(View.GONE);
		}

		// The minimum quantity line appears only for a positive minimum and shows the unit name,
		// or nothing when the unit is null.
		BigDecimal trueMinOrderQuantity = getTrueMinOrderQuantity();
		if (trueMinOrderQuantity != null && trueMinOrderQuantity.compareTo(BigDecimal.ZERO) > 0) {
			viewHolder.minQuantity.setVisibility(View.VISIBLE);
			String unitName = loadedData.orderProduct.getUnit();
			if (unitName == null) {
				unitName = "";
			}

			Spanned text = Html.fromHtml(getString(R.string.min_quantity)
					+ ": <big><font color=\"black\">"
					+ utils.formatQuantity(trueMinOrderQuantity)
					+ "</font></big>" + " " + unitName);
			viewHolder.minQuantity.setText(text);
		} else {
			viewHolder.minQuantity.setVisibility(View.GONE);
		}

		// The detail line joins the product id and, when present, the barcode. Id A1 with barcode
		// B2 shows as "A1, B2".
		List<String> list = new ArrayList<>(2);
		list.add(loadedData.orderProduct.getProductId());
		if (!Utils.isStringEmpty(loadedData.orderProduct.getBarcode())) {
			list.add(loadedData.orderProduct.getBarcode());
		}
		viewHolder.productDetails1.setText(TextUtils.join(", ", list));

		// The stock line is shown only when a stock value was loaded for this price list.
		if (loadedData.orderProduct.getStock() != null) {
			String unitName = loadedData.orderProduct.getUnit();
			if (unitName == null) {
				unitName = "";
			}

			Spanned text = Html.fromHtml(getString(R.string.in_stock)
					+ ": <big><font color=\"black\">"
					+ utils.formatQuantity(loadedData.orderProduct.getStock())
					+ "</font></big>" + " " + unitName);

			viewHolder.stock.setText(text);
			viewHolder.stock.setVisibility(View.VISIBLE);
		} else {
			viewHolder.stock.setVisibility(View.GONE);
		}

		// A null stock left shows as an empty field. Any other value shows its BigDecimal
		// toString.
		if (loadedData.stockProduct.getStockLeft() == null){
			viewHolder.stockInPlace.setText("");
		} else {
			viewHolder.stockInPlace.setText(loadedData.stockProduct.getStockLeft().toString());
		}

		// The stock in place input appears only when client stock registration is enabled in
		// settings.
		if (isStockRegisteringFunctionEnabled) {
			viewHolder.stockInPlaceView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.stockInPlaceView.setVisibility(View.GONE);
		}

		viewHolder.productName.setText(loadedData.orderProduct.getName());
		// The price list product's comment gets its own labelled block, which is hidden when there
		// is no price list product or its comment is empty.
		if (loadedData.orderProduct.getPriceListProduct() != null &&
				!StringUtils.isEmpty(loadedData.orderProduct.getPriceListProduct().getComment())){
			viewHolder.prodCommentContainerView.setVisibility(View.VISIBLE);
			SalesApplication app = getSalesApplication();
			viewHolder.productComment.setText(app.getString(R.string.comment) + ": " +
					loadedData.orderProduct.getPriceListProduct().getComment());
		} else {
			viewHolder.prodCommentContainerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Combines the line's own minimum order quantity with the sell quantity of the first loaded
	 * price, using BigDecimalUtils.getHigherValueIgnoreNull. With no prices loaded, the price side
	 * is null.
	 */
	private BigDecimal getTrueMinOrderQuantity() {
		BigDecimal priceMinOrderQuantity = !Utils.isCollectionEmpty(loadedData.orderProduct.getPrices()) ? ((Price) loadedData.orderProduct.getPrices().get(0)).getSellQuantity() : null;
		return BigDecimalUtils.getHigherValueIgnoreNull(loadedData.orderProduct.getMinOrderQuantity(), priceMinOrderQuantity);
	}

	/**
	 * The adapter draws the prices and promotions into pricesContainer and reports back through
	 * the three listeners registered here. It is created after the first refreshView in
	 * onDataLoaded.
	 */
	private void initPriceAdapter() {
		priceAdapter = new PriceAdapter(getCustomActivity(), loadedData.orderProduct, loadedData.order, viewHolder.pricesContainer, priceNumberFormat);
		priceAdapter.setOnDiscountChangedListener(this);
		priceAdapter.setOnPromotionActionListener(this);
        priceAdapter.setOnPriceChangedListener(this);
		refreshAdapter();
	}

	private void initPackageView() {
		// A pack size adapter is created only when the line has a price list product with at least
		// one pack size. Otherwise packageAdapter keeps its previous value.
		if (loadedData.orderProduct.getPriceListProduct() != null &&
				!Utils.isCollectionEmpty(loadedData.orderProduct.getPriceListProduct().getPackSizes())) {
			packageAdapter = new PackageAdapter(getActivity(), loadedData.orderProduct.getPriceListProduct().getPackSizes(), viewHolder.packSizesContainer);
			packageAdapter.setOnPackageSizeChangedListener(this);
		}
	}

	/**
	 * Attaches every input listener for the current views. The EditTextChangedListener instances
	 * forward edits to onTextChanged(EditText, String). The price and quantity fields also get raw
	 * TextWatchers, so the quantity field ends up with two listeners.
	 */
	private void setViewListeners() {
		viewHolder.contentView.setOnSoftKeyboardStateChangedListener(this);

		productQuantityViewListener = new EditTextChangedListener(getActivity(), viewHolder.quantity);
		productQuantityViewListener.setOnTextChangedListener(this);
		// StockInPlace
		stockQuantityViewListener = new EditTextChangedListener(getActivity(), viewHolder.stockInPlace);
		stockQuantityViewListener.setOnTextChangedListener(this);

		commentViewListener = new EditTextChangedListener(getActivity(), viewHolder.comment);
		commentViewListener.setOnTextChangedListener(this);

        priceViewListener = new EditTextChangedListener(getActivity(), viewHolder.price);
        priceViewListener.setOnTextChangedListener(this);

		discountViewListener = new EditTextChangedListener(getActivity(), viewHolder.discount);
		discountViewListener.setOnTextChangedListener(this);

		// Holding either quantity button keeps calling onTouchRepeat. Each call steps the model
		// quantity and redraws the whole view.
		continuousListener = new OnTouchContinuousListener(500, 300) {

			@Override
			public void onTouchRepeat(View view) {
				isFirstQuantitySet = true;
				if (view.equals(viewHolder.decreaseQuantityBtn)) {
					loadedData.orderProduct.decreaseQuantity();
				} else
					if (view.equals(viewHolder.increaseQuantityBtn)) {
					loadedData.orderProduct.increaseQuantity();
				}
				refreshView();
			}
		};

		viewHolder.decreaseQuantityBtn.setOnTouchListener(continuousListener);
		viewHolder.increaseQuantityBtn.setOnTouchListener(continuousListener);

		viewHolder.price.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Edits that come from setText inside refreshView or refreshPriceView are skipped.
				// Only text typed by the user reaches the model.
				if(!priceEditRefreshing && !isRefreshing) {
					if (viewHolder.price.getText().toString() != null && viewHolder.price.getText().length() > 0) {
						try {
                            // priceChanging stays set while the model is updated, so
                            // refreshPriceView leaves the field text alone. The finally block
                            // clears it even when the text does not parse, for example ".".
                            priceChanging = true;
							BigDecimal value = new BigDecimal(viewHolder.price.getText().toString());
							// The typed value is passed through getValidAgentPrice before being
							// stored as the agent price, and setting a manual price cancels the
							// active promotion.
							value = loadedData.orderProduct.getValidAgentPrice(value);
							loadedData.orderProduct.setAgentPrice(value);
							loadedData.orderProduct.cancelPromotion(loadedData.orderProduct.getActivePromotion());
							getCustomActivity().getSupportActionBar().setTitle(utils.formatPrice(loadedData.orderProduct.getTotalSum()));
							refreshPriceView();
							refreshAdapter();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} finally {
                            priceChanging = false;
                        }
					}
                }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		viewHolder.quantity.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Programmatic updates during refreshView are ignored. For typed text an empty
				// field counts as zero, and a value above Global.MAX_INPUT_VALUE_BIG_DECIMAL is
				// dropped, so the model keeps its previous quantity.
				if(!isRefreshing ) {
					isFirstQuantitySet = true;
					try {
						String qtyStr = viewHolder.quantity.getText().toString();
						BigDecimal quantity;
						if(qtyStr != null && ! qtyStr.isEmpty()) { quantity = new BigDecimal(qtyStr); }
						else { quantity = BigDecimal.ZERO; }
						if (quantity.compareTo(Global.MAX_INPUT_VALUE_BIG_DECIMAL) <= 0) {
							loadedData.orderProduct.setQuantity(quantity);
							getCustomActivity().getSupportActionBar().setTitle(utils.formatPrice(loadedData.orderProduct.getTotalSum()));
							// Only price, adapters, pack buttons and title are refreshed here.
							// refreshView is not called, so the quantity text the user is typing
							// is not rewritten.
							refreshPriceView();
							refreshAdapter();
							refreshPackageAdapter();
						}
					}catch(NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}

	/**
	 * Shows the percent difference between the price excluding the agent price and the agent
	 * price. The field shows zero when either of them is null.
	 */
	private void setDiscountViewByAgentPrice() {
		BigDecimal agentPrice = loadedData.orderProduct.getAgentPrice();
		BigDecimal listPrice = loadedData.orderProduct.getPriceExcludeAgentPrice();
		BigDecimal discountValue = BigDecimal.ZERO;
		if (agentPrice != null && listPrice != null) {
			discountValue = CalculationUtils.getPercentDiferenceBetweenPrices(listPrice, agentPrice);
		}
		viewHolder.discount.setText(utils.formatPrice(discountValue));
	}

	/**
	 * Show real and ordered pack sizes, then refresh prices, quantity, min price, title and promotions
	 */
	private void refreshView() {
		// All setText calls below run with isRefreshing set, so the price and quantity watchers
		// ignore them. The flag is cleared only at the very end.
		isRefreshing = true;
		BigDecimal realPackSize = loadedData.orderProduct.getRealPackSize();
		boolean isRealPackSet = realPackSize != null;
		PackSize activePackSizeStructure = loadedData.orderProduct.getActivePackSize();
		boolean isOrderedPackSet = activePackSizeStructure != null && activePackSizeStructure.getPackSize() != null;

		SpannableStringBuilder detailBuilder = new SpannableStringBuilder();
		// The real pack size and the ordered pack size are joined by "  |  " when both exist. A
		// real pack of 6 with an ordered pack of 12 shows the packed-by text with 6, then the
		// order-by text with 1x12.
		if (isRealPackSet) {
			Spanned realPackSpanned = Html.fromHtml(getString(R.string.packed_by)
					+ ": <big><font color=\"black\">"
					+ utils.formatQuantity(realPackSize)
					+ "</font></big>");
			detailBuilder.append(realPackSpanned);
		}

		if (isOrderedPackSet) {
			if (isRealPackSet) {
				detailBuilder.append("  |  ");
			}

			BigDecimal orderedPackSize = activePackSizeStructure.getPackSize();
			Spanned orderedPackSpanned = Html.fromHtml(getString(R.string.order_by)
					+ ": <big><font color=\"black\">"
					+ "1x"
					+ utils.formatQuantity(orderedPackSize)
					+ "</font></big>");
			detailBuilder.append(orderedPackSpanned);
		}
		viewHolder.packSizeDetails.setText(detailBuilder, TextView.BufferType.SPANNABLE);
        refreshPriceView();

		// The quantity field is always rewritten from the model, using BigDecimal toString.
		viewHolder.quantity.setText(loadedData.orderProduct.getQuantity().toString());

		BigDecimal minPrice = loadedData.orderProduct.getBottomPrice(false);
		// if there is no active promotion set
		if (loadedData.orderProduct.getActivePromotionId() == null && minPrice != null) {
			viewHolder.minPrice.setText(utils.formatPrice(minPrice));
			viewHolder.minPriceView.setVisibility(View.VISIBLE);
			viewHolder.discountViewContainer.setVisibility(View.VISIBLE);
			viewHolder.price.setEnabled(true);
		} else {
			viewHolder.minPriceView.setVisibility(View.GONE);
			viewHolder.discountViewContainer.setVisibility(View.GONE);
			viewHolder.price.setEnabled(false);
		}
		refreshTitle();
		refreshAdapter();
		isRefreshing = false;
    }

    /**
     * The price in list must have been set by the loader; an empty price list stops the load
     * earlier. The list price and getPrice are compared after formatting, so with two decimals
     * 10.001 and 10.004 both become "10.00" and count as equal.
     */
    private void refreshPriceView() {
		OrderProduct product = loadedData.orderProduct;
		BigDecimal listPrice = loadedData.orderProduct.getPriceInList().getPrice();
		BigDecimal totalSum = product.getPrice();
		BigDecimal priceExcludeAgentPrice = product.getPriceExcludeAgentPrice();

        String listPriceAsString = priceNumberFormat.format(listPrice.doubleValue());
        String totalSumAsString = priceNumberFormat.format(totalSum.doubleValue());
		// With an agent price, the field shows that price. When the list price differs from the
		// price excluding the agent price, the field also gets strikeText with the getPrice
		// string. Otherwise priceText shows getPrice with its VAT tag. None of this runs while the
		// user is typing a price.
		if (product.getAgentPrice() != null) {
            if (!priceChanging) {
                priceEditRefreshing = true;
                viewHolder.price.setText(priceNumberFormat.format(product.getAgentPrice().doubleValue()));
                if (listPrice.compareTo(priceExcludeAgentPrice) != 0) {
                    TextViewUtils.strikeText(viewHolder.price, totalSumAsString);
                } else {
                    TextViewUtils.setPvmPriceForView(viewHolder.priceText, totalSum, product.getVatPercent(), false, priceNumberFormat);
                }
                priceEditRefreshing = false;
            }
		} else {
			// Without an agent price, the field shows the list price, struck through when the list
			// price differs from the price excluding the agent price.
			if (!priceChanging) {
				priceEditRefreshing = true;
				// if promotion
				if (listPrice.compareTo(priceExcludeAgentPrice) != 0) {
					TextViewUtils.strikeText(viewHolder.price, listPriceAsString);
				} else {
					viewHolder.price.setText(listPriceAsString);
				}
				priceEditRefreshing = false;
			}

			// if no promotion
			if (listPriceAsString.equals(totalSumAsString)) {
				// if there is just prices, show list price with vat tag
				TextViewUtils.setPvmPriceForView(viewHolder.priceText, listPrice, product.getVatPercent(), false, priceNumberFormat);
				viewHolder.priceText.setVisibility(View.VISIBLE);
			} else {

				viewHolder.priceText.setVisibility(View.VISIBLE);
				TextViewUtils.setPvmPriceForView(viewHolder.priceText, totalSum, product.getVatPercent(), true, priceNumberFormat);
			}

		}
		// The discount field and the relative price follow every price redraw, including the ones
		// from discount and price callbacks.
		setDiscountViewByAgentPrice();

        refreshRelativePriceView();
	}

    private void refreshRelativePriceView() {
        final OrderProduct productToBuy = loadedData.orderProduct;
        // The relative price block appears only for a non-null, non-zero relative coefficient.
        if (productToBuy.getRelativeCoefficient() != null &&
                productToBuy.getRelativeCoefficient().compareTo(BigDecimal.ZERO) != 0) {
            ViewUtils.setVisibility(viewHolder.relativePriceBlock, true);
            SpannableString relativePriceSpanString =
                    Utils.buildRelativePriceString(
                            getContext(), productToBuy.getPriceInList().getPrice(),
                            productToBuy.getPrice(), productToBuy.getVatPercent(),
                            productToBuy.getRelativeCoefficient(), productToBuy.getRelativeUnit(),
                            priceNumberFormat);
            viewHolder.relativePrice.setText(relativePriceSpanString);
        }
        else {
            ViewUtils.setVisibility(viewHolder.relativePriceBlock, false);
        }
    }

	private void refreshTitle() {
		// The action bar title always shows the line's total sum. An action bar must be present.
		getCustomActivity().getSupportActionBar().setTitle(utils.formatPrice(loadedData.orderProduct.getTotalSum()));
	}

	/**
	 * Refresh visible promotions (old and new styles) and their promotions
	 */
	private void refreshAdapter() {
		// Before the price adapter redraws, the focused EditText and its selection are captured.
		// They are put back afterwards, so typing continues at the same cursor position.
		EditText saveFocusedElement = null;
		int start = 0;
		int end = 0;
		if (getActivity().getCurrentFocus() instanceof EditText) {
			saveFocusedElement = (EditText) getActivity().getCurrentFocus();

			start = saveFocusedElement.getSelectionStart();
			end = saveFocusedElement.getSelectionEnd();
		}

		if (priceAdapter != null) {
			priceAdapter.notifyDataSetChanged();
		}

		if (saveFocusedElement != null) {
			saveFocusedElement.requestFocus();
			saveFocusedElement.setSelection(start, end);
		}
	}

	public void submitProduct() {
		// Focus is cleared before the values are read.
		clearCurrentFocus();

		Intent intent = new Intent();

		// In return mode the edited values go back to the caller in a TransferableData and nothing
		// is written to the database. An active pack size must exist, because its value is read
		// without a null check.
		if (getArguments().getBoolean(ARG_RETURN_VALUES_MODE)) {
			TransferableData resultData = new TransferableData();

			resultData.productId = loadedData.orderProduct.getProductId();
			resultData.orderedQuantity = loadedData.orderProduct.getQuantity();
			resultData.registeredStock = loadedData.stockProduct.getStockLeft();
			resultData.activatedPromotionId = loadedData.orderProduct.getActivePromotionId();
			resultData.packSize = loadedData.orderProduct.getActivePackSize().getPackSize();
			resultData.comment = loadedData.orderProduct.getComment();
			if (loadedData.orderProduct.getActivePromotion() != null &&
					loadedData.orderProduct.getActivePromotion().getPromoStateHolder() != null){
				resultData.activatedPromotionDiscount = loadedData.orderProduct.getActivePromotion().getPromoStateHolder().getSavedDiscountState();
			}
			resultData.agentPrice = loadedData.orderProduct.getAgentPrice();

			Bundle bundle = new Bundle();
			bundle.putParcelable(RESULT_ARG_RESULT_OBJECT, resultData);
			intent.putExtras(bundle);

			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		} else {
			boolean isAlreadyInOrder = loadedData.order.getProducts().contains(loadedData.orderProduct);
			// A positive quantity adds the line to the order or updates it. A zero or negative
			// quantity deletes an existing line. A new line with zero quantity is not added.
			if (loadedData.orderProduct.getQuantity().compareTo(BigDecimal.ZERO) > 0) {
				if (!isAlreadyInOrder) {
					loadedData.order.getProducts().add(loadedData.orderProduct);
				} else {
					loadedData.order.updateProduct(loadedData.orderProduct);
				}
			} else if (isAlreadyInOrder) {
				loadedData.order.deleteProductById(getArguments().getString(
						ARG_PRODUCT_ID));
			}

			// The order is written back on every normal submit, even when its lines did not
			// change.
			getObjectManager().getHelper().getOrderDao().updateOrder(loadedData.order);
			// A stock product with no stock left entered is removed from the document before
			// saving. A stock entry created by the loader is therefore kept only when a value was
			// typed.
			if (loadedData.stockProduct.getStockLeft() == null) {
				StockProductUtils.removeStockProductById(loadedData.stockDocument.getStockProducts(), getArguments().getString(ARG_PRODUCT_ID));
			}
			getObjectManager().getHelper().getStockDocumentDao().replaceStockDocument(loadedData.stockDocument);

			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();

			// The added-product event is recorded after the activity is asked to finish.
			IntercomUtils.Event.addedProductToOrder(loadedData.order, loadedData.orderProduct);
		}
	}

	private void clearCurrentFocus() {
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			view.clearFocus();
        }
	}

	/**
	 * Posting to a new Handler defers the measurement to a later message on the main thread's
	 * queue. The view only scrolls down, never up, and only when its bottom lies below the current
	 * scroll position.
	 */
	private final void scrollToView(final View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int top = view.getBottom();

                if (viewHolder.scrollView.getScrollY() < top) {
                    viewHolder.scrollView.smoothScrollTo(0, top);
                }
            }
        });
	}

	/**
	 * The settings, database helper and argument values are captured when the task is constructed
	 * on the main thread, before doInBackground runs.
	 */
	private class DataLoader extends AsyncTask<Void, Void, LoadedData> {
		private final SalesApplication app = getSalesApplication();
		private final DbHelper dbHelper = getObjectManager().getHelper();
		private final String orderDocumentId = getArguments().getString(ARG_ORDER_ID);
		private final String productId = getArguments().getString(ARG_PRODUCT_ID);
		private final ProductType productType;

		public DataLoader() {
			// A product type string that does not name a ProductType constant makes valueOf throw.
			// A missing string leaves productType null.
			if (getArguments().getString(ARG_PRODUCT_TYPE) != null ) {
				this.productType = ProductType.valueOf(getArguments()
						.getString(ARG_PRODUCT_TYPE));
			} else {
				this.productType = null;
			}
		}

		@Override
		protected void onPreExecute() {
			progressViewChangingManager.startProgress();
			super.onPreExecute();
		}

		@Override
		protected LoadedData doInBackground(Void... params) {
			LoadedData result = new LoadedData();
			// If the order cannot be read, the activity is finished and a result with a null order
			// is returned. onPostExecute then takes its finish branch.
			result.order = dbHelper.getOrderDao().readOrder(orderDocumentId);
			// the order may not exist (yet) - nothing to load
			if (result.order == null) {
				if(getActivity() != null) {
					getActivity().finish();
				}
				return result;
			}
			// The stock document is found through the order's stock document id. Its stock product
			// for this id may be absent.
			result.stockDocument = dbHelper.getStockDocumentDao().readStockDocument(result.order.getStockDocumentId());
			result.stockProduct = StockProductUtils.findStockProductById(result.stockDocument.getStockProducts(), productId);

			Product product = dbHelper.getProductDao().readProduct(productId);

			if (product == null) {
				result.errorType = ProductsLoadingErrorType.NO_PRODUCT;
				return result;
			}

			boolean hasToAddStockProduct = false;
			// A missing stock product is created from the product and appended to the document in
			// memory. hasToAddStockProduct records this for the stock-type check further down.
			if (result.stockProduct == null) {
				result.stockProduct = StockProductUtils.createStockProductFromProduct(product);
				hasToAddStockProduct = true;
				result.stockDocument.getStockProducts().add(result.stockProduct);
			}

			final String priceListId = result.order.getPriceListId();

			boolean isNewProduct;
			// A product not yet in the order gets its price list product read and a fresh
			// OrderProduct. An existing line is refreshed from the product instead.
			if (result.order.getProductById(productId) == null) {
				// this case always assings PriceListProduct (when product gets added)
				product.setPriceListProduct(dbHelper.getPriceListProductDao()
						.readPriceListProduct(productId, priceListId));
				result.orderProduct = new OrderProduct(product);
				isNewProduct = true;
			}
			else {
				result.orderProduct = result.order.getProductById(productId);
				ProductUtils.updateProductData(product, result.orderProduct);
				isNewProduct = false;
			}

			// Previous promotions are dropped here. mapPromotionsWithProducts attaches the current
			// ones again further down.
			result.orderProduct.getPromotions().clear();

			result.orderProduct.addUnitPackSize();

			// sort pack sizes
			Collections.sort(result.orderProduct.getPriceListProduct().getPackSizes());

			// checks pack size as default
			result.orderProduct.checkDefaultPackSize();

			// Stock and prices are both read for the order's price list. The first price becomes
			// the line's price in list, and without any price the load stops with NO_PRICE.
			result.orderProduct.setStock(dbHelper.getStockDao().readStock(priceListId, result.orderProduct.getProductId()));
			result.orderProduct.setPrices(dbHelper.getPriceDao()
					.readPrices(result.orderProduct.getProductId(), result.order.getPriceListId()));
			// there is no prices for this product - stop
			if (result.orderProduct.getPrices().isEmpty()) {
				result.errorType = ProductsLoadingErrorType.NO_PRICE;
				return result;
			} else {
				result.orderProduct.setPriceInList(new OrderPrice((Price) result.orderProduct.getPrices().get(0)));
			}
			result.orderProduct.setOrder(result.order);

			// An active promotion id is resolved to its promotion. Agent-type promotions are
			// marked as enabled by the agent. An agent-created selected promotion is re-enabled
			// only when no active promotion id exists.
			if (result.orderProduct.getActivePromotionId() != null) {
				Promotion activePromotion = result.orderProduct.getPromotion(result.orderProduct.getActivePromotionId());
				if (activePromotion != null) {
					if (Arrays.asList(Promotion.PROMO_TYPES_AGENT).contains(activePromotion.getPromotionType())){
						activePromotion.getPromoStateHolder().setEnabledByAgent(true);
					}
					result.orderProduct.setActivePromotion(activePromotion);
				}
			} else if (result.orderProduct.getSelectedPromotionId() != null){ // enable promotion if it was created by user, activePromotion can not be applied
				Promotion activeAgentPromotion = result.orderProduct.getPromotion(result.orderProduct.getSelectedPromotionId());
				if (activeAgentPromotion != null && Arrays.asList(Promotion.PROMO_TYPES_AGENT).contains(activeAgentPromotion.getPromotionType())) {
					activeAgentPromotion.getPromoStateHolder().setEnabledByAgent(true);
					result.orderProduct.setSelectedPromotionForAllAvailableProducts(activeAgentPromotion);
				}
			}

			// fix min order quantity field, choosing closest bigger value from given pack sizes if it was not set from order line
			if (!result.order.isProductById(result.orderProduct.getProductId())) {
				List<PackSize> packSizes = result.orderProduct.getPriceListProduct() != null ? result.orderProduct.getPriceListProduct().getPackSizes() : null;
				if (!Utils.isCollectionEmpty(packSizes) && packSizes.size() != 1) {
					MLog.i(this, "getMinOrderQuantity from loaded data. Sending this value to findClosestBiggestValuesFromGivenPackSizes: " + result.orderProduct.getMinOrderQuantity());
					BigDecimal newMinOrderQuantity = PackSizeUtils.findClosestBiggestValuesFromGivenPackSizes(result.orderProduct.getMinOrderQuantity(), packSizes);
					result.orderProduct.setPureQuantity(newMinOrderQuantity);
				} else {
					result.orderProduct.setPureQuantity(result.orderProduct.getMinPackSizeQuantity());
				}
			}
			// The price is recomputed from the quantity here and again after the promotions are
			// mapped, so the final price reflects the promotions.
			result.orderProduct.refreshPriceByQuantity(true);
			List<String> productIds = new ArrayList<>(1);
			productIds.add(productId);
			dbHelper.getCategoryDao().readCategoryIdsForProducts(result.order.getProducts());
			// Both reads take the same product, sales point and price list but different type
			// lists. The operating ones are mapped onto the line, and the rest feed the bonus
			// promotions panel.
			result.promotions = dbHelper.getPromotionDao()
					.readPromotionsForProducts(productIds, result.order
									.getSalesPoint().getSalesPointId(),
							result.order.getPriceListId(), Promotion.PROMO_TYPES_OPERATING_LIST);
			result.bonusPromotions = dbHelper.getPromotionDao()
					.readPromotionsForProducts(productIds, result.order
									.getSalesPoint().getSalesPointId(),
							result.order.getPriceListId(), Promotion.PROMO_TYPES_NON_OPERATING_LIST);

			List<OrderProduct> productList = new ArrayList<>();
			productList.add(result.orderProduct);

            dbHelper.getPromotionDao().mapPromotionsWithProducts(result.promotions, productList);
			result.orderProduct.enableAgentPromotionsByConfSalesPoints();
			result.orderProduct.refreshPriceByQuantity(true);

			// Each line in the order gets a back reference to the order, not only the line being
			// edited.
			for (OrderProduct p : result.order.getProducts()) {
				p.setOrder(result.order);
			}

			result.orderProduct.setValidPromotionFinder(new ValidPromotionFinder(result.order, result.orderProduct));
			// A new stock-type product whose stock entry already existed starts at quantity zero.
			if (this.productType != null
					&& this.productType == ProductType.STOCK && isNewProduct && !hasToAddStockProduct) {
				result.orderProduct.setQuantity(BigDecimal.ZERO);
			}

			result.decimalPoints = dbHelper.getPriceListDao().readDecimalPoints(priceListId);

			// A positive transferred quantity or an existing line means the quantity is already
			// chosen, so pack buttons will not overwrite it.
			if ((transferredData != null && Utils.isBigDecimalMoreThan0(transferredData.orderedQuantity)) || !isNewProduct) {
				isFirstQuantitySet = true;
			}

            // isNewProduct is false when product was already added to order
            result.isNewProduct = isNewProduct;

            result.catalogs = dbHelper.getCatalogDao().readProductCatalogs(productId, priceListId,
                    result.order.getSalesPoint().getSalesPointId());

            // Weighted products pass the tolerance for weighted products to the misdelivered
            // catalog query, and other products pass null. Without a history sales manager or its
            // DAO, no such catalog is added.
            if (app.getSettingsPreferences().getSettings().isShowMisdeliveredCatalog) {
                BigDecimal productMaxUndeliveredQuantity = result.orderProduct != null && result.orderProduct.isWeighted()
                        ? HardcodedCatalogsManager.TOLERANCE_FOR_WEIGTED_PRODUCTS : null;
                Catalog misdeliverCatalog = app.getObjectManager().getHistorySalesDataBaseManager() != null &&
                        app.getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao() != null ?
                        app.getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().
                                readMisdeliverCatalog(result.order.getSalesPoint().getSalesPointId(), productId, productMaxUndeliveredQuantity)
                        : null;
                if (misdeliverCatalog != null) {
                    result.catalogs.add(misdeliverCatalog);
                }
            }

            if (app.getSettingsPreferences().getSettings().isShowOffersCatalog) {
                PriceListProduct priceListProduct = dbHelper.getPriceListProductDao().readPriceListProduct(productId, priceListId);
                // The product's offer days take precedence. The price list's value is used only
                // when the product gives 0 or has no price list product. A product with 0 on a
                // price list with 14 uses 14, and the catalog is read only when the result is
                // positive.
                int offerDays = 0;
                if (priceListProduct != null) {
                    offerDays = priceListProduct.getOfferAfterPurchaseDays();
                }

                if (offerDays == 0){
                    PriceList priceList = dbHelper.getPriceListDao().readPriceList(priceListId);
                    if (priceList != null) {
                        offerDays = priceList.getOfferAfterPurchaseDays();
                    }
                }
                if (offerDays > 0){
                    Catalog offerCatalog = app.getObjectManager().getHistorySalesDataBaseManager() != null &&
                            app.getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao() != null ?
                            app.getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().
                                    readOfferCatalog(result.order.getSalesPoint().getSalesPointId(), priceListId, productId, offerDays) : null
                            ;
                    if (offerCatalog != null){
                        result.catalogs.add(offerCatalog);
                    }
                }
            }

            // merge similar catalogs together
            result.catalogs = CatalogUtils.mergeSimilarCatalogs(result.catalogs);

			// The shared configuration drawn from the merged catalogs drives the background and
			// name styling in onDataLoaded.
			result.catalogCommonConfigs = CatalogUtils.findCatalogCommonConfigurations(result.catalogs);

			return result;
		}

		@Override
		protected void onPostExecute(LoadedData result) {
			super.onPostExecute(result);

			// A fragment that is no longer attached gets nothing bound, and the progress view is
			// left as it is.
			if(getActivity() == null) return;

			// A missing order or stock document ends the screen. A reported error shows its toast
			// first and then finishes.
			if (result == null
					|| (result.order == null || result.stockDocument == null)) {
				if (getActivity() != null) {
					getActivity().finish();
				}
			} else {
				if (result.errorType != null) {
					switch (result.errorType) {
					case NO_PRODUCT:
						Toast.makeText(getActivity(), R.string.no_product_anymore, Toast.LENGTH_LONG)
							.show();
						break;
					case NO_PRICE:
						Toast.makeText(getActivity(), R.string.no_prices_anymore, Toast.LENGTH_LONG)
							.show();
						break;
					default:
						throw new IllegalArgumentException("Error type "
								+ String.valueOf(result.errorType)
								+ " not supported");
					}

					getActivity().finish();
				} else {
					// A new line without transferred data starts at the minimum pack size
					// quantity, replacing the value chosen in doInBackground.
					if (result.isNewProduct) {
						if (transferredData == null)
						result.orderProduct.setQuantity(result.orderProduct.getMinPackSizeQuantity());
					}

					// Transferred values are applied first: promotion with its saved discount,
					// quantity through setPureQuantity, stock, pack, agent price and comment. The
					// price is then recomputed from the quantity.
					if (transferredData != null) {
						if (transferredData.activatedPromotionId != null
								&& !transferredData.activatedPromotionId.isEmpty()) {
							Promotion promotion = result.orderProduct.getPromotion(transferredData.activatedPromotionId);
							if (promotion != null) {
								if (transferredData.activatedPromotionDiscount != null) {
									promotion.getPromoStateHolder().setSavedDiscountState(transferredData.activatedPromotionDiscount);
								}
								result.orderProduct.applyPromotion(promotion);
							}
						}
						if (transferredData.orderedQuantity != null) {
							result.orderProduct.setPureQuantity(transferredData.orderedQuantity);
						}
						if (transferredData.registeredStock != null){
							result.stockProduct.setStockLeft(transferredData.registeredStock);
						}

						result.orderProduct.checkPackSizeByValue(transferredData.packSize);
						result.orderProduct.setAgentPrice(transferredData.agentPrice);
						result.orderProduct.setComment(transferredData.comment);
						result.stockProduct.setComment(transferredData.comment);
						result.orderProduct.refreshPriceByQuantity();
                    }

					// The saved state is applied after the transferred data, so its values win. A
					// transferred quantity of 5 with a saved quantity of 8 ends as 8. Agent price
					// and comment are overwritten even when the saved value is null.
					if (savedProductState != null) {
						if (savedProductState.activatedPromotionId != null
								&& !savedProductState.activatedPromotionId.isEmpty()) {
							Promotion promotion = result.orderProduct.getPromotion(savedProductState.activatedPromotionId);
							if (promotion != null) {
								if (savedProductState.activatedPromotionDiscount != null) {
									promotion.getPromoStateHolder().setSavedDiscountState(savedProductState.activatedPromotionDiscount);
								}
								result.orderProduct.applyPromotion(promotion);
							}
						}
						if (savedProductState.orderedQuantity != null) {
							result.orderProduct.setQuantity(savedProductState.orderedQuantity);
						}
						if (savedProductState.registeredStock != null){
							result.stockProduct.setStockLeft(savedProductState.registeredStock);
						}
						result.orderProduct.checkPackSizeByValue(savedProductState.packSize);
						result.orderProduct.setAgentPrice(savedProductState.agentPrice);
						result.orderProduct.setComment(savedProductState.comment);
						result.stockProduct.setComment(savedProductState.comment);
					}

					// Progress ends before onDataLoaded, so the views are visible while they are
					// being bound.
					progressViewChangingManager.endProgress();
					onDataLoaded(result);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// A detached fragment skips ending the progress view and the super call.
			if(isDetached()) {
				return;
			}
			progressViewChangingManager.endProgress();
			super.onCancelled();
		}
	}

	/**
	 * Carries the user's edits across a reload or a recreation. The parcel is one string array
	 * whose positions must match between writeToParcel and the Parcel constructor: quantity,
	 * stock, promotion id, promotion discount, pack size, agent price, comment.
	 */
	private static class SavedProductState implements Parcelable {
		private final int DATA_TO_PARCE_COUNT = 7;

		public BigDecimal orderedQuantity;
		public BigDecimal registeredStock;
		public String activatedPromotionId;
		public BigDecimal activatedPromotionDiscount;
		public BigDecimal packSize;
		public BigDecimal agentPrice;
		public String comment;

		public SavedProductState() {}

		public SavedProductState(Parcel in) {
			final String[] data = new String [DATA_TO_PARCE_COUNT];

			in.readStringArray(data);

			// Numeric slots go through ObjectConverter.stringToBigDecimal, and null entries are
			// written as null strings.
			this.orderedQuantity = ObjectConverter.stringToBigDecimal(data[0]);
			this.registeredStock = ObjectConverter.stringToBigDecimal(data[1]);
			this.activatedPromotionId = data[2];
			this.activatedPromotionDiscount = ObjectConverter.stringToBigDecimal(data[3]);
			this.packSize = ObjectConverter.stringToBigDecimal(data[4]);
			this.agentPrice = ObjectConverter.stringToBigDecimal(data[5]);
			this.comment = data[6];
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeStringArray(new String[] {
					orderedQuantity != null ? orderedQuantity.toString(): null,
					registeredStock != null ? registeredStock.toString(): null,
					activatedPromotionId,
					activatedPromotionDiscount != null ? activatedPromotionDiscount.toString(): null,
					packSize != null ? packSize.toString() : null,
					agentPrice != null ? agentPrice.toString() : null,
					comment
			});
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override
			public SavedProductState createFromParcel(Parcel in) {
				return new SavedProductState(in);
			}

			@Override
			public SavedProductState[] newArray(int size) {
				return new SavedProductState[size];
			}
		};

		/**
		 * The snapshot is taken from the current line and stock product. When a stock product
		 * exists, its comment replaces the order line comment copied just before. The line must
		 * have an active pack size.
		 */
		private void prepare(LoadedData loadedData) {
			if (loadedData == null){
				return;
			}
			if (loadedData.orderProduct != null) {
				this.orderedQuantity = loadedData.orderProduct.getQuantity();
				this.activatedPromotionId = loadedData.orderProduct.getActivePromotionId();
				this.packSize = loadedData.orderProduct.getActivePackSize().getPackSize();

				if (loadedData.orderProduct.getActivePromotion() != null &&
						loadedData.orderProduct.getActivePromotion().getPromoStateHolder() != null) {
					this.activatedPromotionDiscount = loadedData.orderProduct.getActivePromotion()
                                                            .getPromoStateHolder().getSavedDiscountState();
				}
				this.agentPrice = loadedData.orderProduct.getAgentPrice();
				this.comment = loadedData.orderProduct.getComment();
			}
			if (loadedData.stockProduct != null){
				this.registeredStock = loadedData.stockProduct.getStockLeft();
				this.comment = loadedData.stockProduct.getComment();
			}
		}
	}

	/**
	 * Passes line values between activities, both as the ARG_TRANSFARABLE_DATA argument and as the
	 * submit result. Its layout matches SavedProductState with the product id added at position 0,
	 * for eight strings.
	 */
	public static class TransferableData implements Parcelable {
		private final int DATA_TO_PARCE_COUNT = 8;

		public String productId;
		public BigDecimal orderedQuantity;
		public BigDecimal registeredStock;
		public String activatedPromotionId;
		public BigDecimal activatedPromotionDiscount;
		public BigDecimal packSize;
		public BigDecimal agentPrice;
		public String comment;

		public TransferableData() {}

		public TransferableData(Parcel in) {
			final String[] data = new String [DATA_TO_PARCE_COUNT];

			in.readStringArray(data);

			this.productId = data[0];
			this.orderedQuantity = ObjectConverter.stringToBigDecimal(data[1]);
			this.registeredStock = ObjectConverter.stringToBigDecimal(data[2]);
			this.activatedPromotionId = data[3];
			this.activatedPromotionDiscount = ObjectConverter.stringToBigDecimal(data[4]);
			this.packSize = ObjectConverter.stringToBigDecimal(data[5]);
			this.agentPrice = ObjectConverter.stringToBigDecimal(data[6]);
			this.comment = data[7];
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeStringArray(new String[] {
					productId,
					orderedQuantity != null ? orderedQuantity.toString(): null,
					registeredStock != null ? registeredStock.toString(): null,
					activatedPromotionId,
					activatedPromotionDiscount != null ? activatedPromotionDiscount.toString(): null,
					packSize != null ? packSize.toString() : null,
					agentPrice != null ? agentPrice.toString() : null,
					comment != null ? comment : null
			});
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override
			public TransferableData createFromParcel(Parcel in) {
				return new TransferableData(in);
			}

			@Override
			public TransferableData[] newArray(int size) {
				return new TransferableData[size];
			}
		};

	}

	/**
	 * One load's result. When errorType is set, the fields after the failing step are left
	 * unfilled.
	 */
	private class LoadedData {
		private Order order;
		private StockDocument stockDocument;
		private StockProduct stockProduct;
        private OrderProduct orderProduct;
		private List<Promotion> promotions;
		private List<Promotion> bonusPromotions;
		/**
		 * Starts empty. The loader replaces it with the catalogs read for the product, adds any
		 * misdelivered or offer catalogs, and then swaps in the merged list.
		 */
		private List<Catalog> catalogs = new ArrayList<>(0);
		CatalogCommonConfigs catalogCommonConfigs;
		private int decimalPoints;
        private boolean isNewProduct;
		private ProductsLoadingErrorType errorType;
	}

	public void loadData() {
		// Each call replaces dataLoader. The thread pool executor lets the load run alongside
		// other AsyncTasks instead of queuing behind them on the serial executor.
		dataLoader = new DataLoader();
		dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void refreshViewByProduct() {
        refreshView();
	}

	/**
	 * Rebuilds the web page manager with the product's URL and restarts history sales for this
	 * product and sales point, disposing of any earlier manager first. Runs after each load and
	 * when the web page is opened.
	 */
	private void initComponents() {
        webPageViewManager = new WebPageViewManager(getCustomActivity(), viewHolder.productWeb, viewHolder.contentView);
        webPageViewManager.setWebUrl(getSettings().getProductUrl(loadedData.orderProduct.getProductId()));

		Bundle bundle = new Bundle();
		bundle.putString("product_id", getArguments().getString(ARG_PRODUCT_ID));
		bundle.putString("salespoint_id", loadedData.order.getSalesPoint().getSalesPointId());
		bundle.putInt("price_decimal_points", loadedData.decimalPoints);
		if (historySalesViewManager != null) {
			historySalesViewManager.dispose();
		}
		historySalesViewManager = new HistorySalesViewManager(getCustomActivity(), viewHolder.historySalesContainer, bundle);
		historySalesViewManager.setOnHistorySalesDataLoadedListener(this);
		historySalesViewManager.start();
    }

	private void onDataLoaded(LoadedData result) {
		this.loadedData = result;

		// Prices are formatted from here on with the price list's decimal points.
		priceNumberFormat = Utils.getCustomNumberFormat(result.decimalPoints);

		loadStaticViewContent();
		initPackageView();
		// Listeners are attached once per view, before the first refreshView. That is safe only
		// because isRefreshing blocks the watchers during it.
		if (productQuantityViewListener == null) {
			setViewListeners();
		}

		// The views are drawn here before the price adapter exists. refreshAdapter therefore has
		// nothing new to notify until initPriceAdapter has run.
		refreshViewByProduct();
		refreshView();
        getActivity().getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The web manager must exist before restoreWebComponent at the end, and the price adapter
		// before the bonus panel title is decided.
		initComponents();
		initPriceAdapter();
        refreshPriceView();
		refreshTitle();
		refreshBonusPromotionAdapter();

        if (StringUtils.isEmpty(result.orderProduct.getName())) {
            result.orderProduct.getProductId();
        }
        // Catalog settings colour the left block, style the product name and add the catalog
        // logos.
        CatalogUtils.setBackgroundPropertyToView(result.catalogCommonConfigs, viewHolder.catalogBackgroundBlock);
        CatalogUtils.setCatalogPropertiesToTextView(result.catalogCommonConfigs, viewHolder.productName, result.orderProduct.getName());
        CatalogUtils.addCatalogLogosToView(result.catalogs, viewHolder.catalogsContainer);

        // Rebuilds the options menu now that loadedData is set.
        getActivity().invalidateOptionsMenu();
		// Uses the instance state kept from onCreate, which is null on a fresh start.
		restoreWebComponent(savedInstanceState);
	}

	private void refreshBonusPromotionAdapter(){
		// The bonus panel is hidden when the list is empty. Its title shows only when there are no
		// operating promotions and at most one price.
		if (loadedData.bonusPromotions.isEmpty()){
			viewHolder.bonusPromotionsContainer.setVisibility(View.GONE);
		} else {
			viewHolder.bonusPromotionsContainer.setVisibility(View.VISIBLE);
		}
		bonusPromotionAdapter.setShowTitle(CollectionUtils.isEmpty(loadedData.promotions) &&
				(CollectionUtils.isEmpty(loadedData.orderProduct.getPrices()) ||
						loadedData.orderProduct.getPrices().size() <= 1));
		bonusPromotionAdapter.setPromotions(loadedData.bonusPromotions);
		bonusPromotionAdapter.notifyDataSetChanged();
	}

	@Override
	public void onTextChanged(EditText view, String text) {
		int id = view.getId();
		// Stock in place: an empty field clears the stock left to null. Text that does not parse
		// also stores null.
		if (id == R.id.et_stock_in_place) {
			BigDecimal value = null;
			if (text != null && !text.isEmpty()){
				try{
					value = new BigDecimal(text);
				} catch (NumberFormatException e) {
					// invalid input leaves the value empty
				}
				loadedData.stockProduct.setStockLeft(value);
			} else {
				loadedData.stockProduct.setStockLeft(null);
			}

		} else {
			// Discount: a valid percentage turns the price excluding the agent price into a new
			// agent price, which getValidAgentPrice adjusts. Empty or invalid text leaves the
			// agent price unchanged. The full redraw happens either way.
			if (view.getId() == R.id.et_discount) {
				if (text != null && !text.isEmpty()) {
					BigDecimal value = null;
					try {
						value = new BigDecimal(text);
					} catch (NumberFormatException e) {
						// invalid input is ignored
					}
					if(value != null) {
						BigDecimal agentPrice = CalculationUtils.getNewPriceWithDiscount(loadedData.orderProduct.getPriceExcludeAgentPrice(), value);
						agentPrice = loadedData.orderProduct.getValidAgentPrice(agentPrice);
						loadedData.orderProduct.setAgentPrice(agentPrice);
					}
				}
                refreshView();//to refresh title & price promo
			} else if (view.getId() == R.id.et_comment) {
				// The comment is stored on both the order line and the stock product, so both keep
				// the same text.
				String stringToSet = view.getText().toString();
				loadedData.orderProduct.setComment(stringToSet);
				loadedData.stockProduct.setComment(stringToSet);
			} else if (view.getId() == R.id.et_quantity) {
				// A quantity edit marks the quantity as chosen, so later pack button presses will
				// not replace it.
				isFirstQuantitySet = true;
				refreshView();
			} else {
				refreshView();
			}
		}
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		View v = getActivity().getCurrentFocus();
		// Multiplying mode turns on only when the keyboard opens with the quantity field focused.
		// Any keyboard close turns it off.
		if (isShowing) {
			if (v != null && v.getId() == R.id.et_quantity) {
				isPackSizeMultiplyingModeEnabled = true;
				refreshPackageAdapter();
				scrollOffset();
			}
		} else {
			isPackSizeMultiplyingModeEnabled = false;
			refreshPackageAdapter();
		}
	}

	private void scrollOffset() {
		// Keeps the scroll view at least 40 dp from the top, so the quantity row is not hidden by
		// the keyboard.
		int minOffset = (int) Utils.convertDpToPixel(40, getActivity());
		if (viewHolder.scrollView.getScrollY() < minOffset) {
			viewHolder.scrollView.scrollTo(viewHolder.scrollView.getScrollX(), minOffset);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		saveWebComponentState(outState);
	    // save quantity and other values set for selected product
		SavedProductState savedProductState = new SavedProductState();
		savedProductState.prepare(loadedData);
		outState.putParcelable(SAVED_ARG_PRODUCT_STATE, savedProductState);
		viewHolder.productWeb.saveState(outState);
		onSaveInstanceStateCalled = true;
		super.onSaveInstanceState(outState);

	}

	private void saveWebComponentState(Bundle outState) {
		if (webPageViewManager != null) {
			webPageViewManager.saveInstanceState(outState);
		}
	}

	private void restoreWebComponent(Bundle savedInstanceState) {
		if (webPageViewManager != null) {
			webPageViewManager.restoreInstanceState(savedInstanceState, onSaveInstanceStateCalled);
		}
	}

	/**
	 * Switches the host activity to its tab 1. The cast throws if the host is not an
	 * OrderProductAddActivity.
	 */
	private void onProductDetailsButtonClicked() {
		((OrderProductAddActivity)getActivity()).setTab(1);
	}

	@Override
	public void onHistorySalesLoaded(HistorySalesViewManager.HistorySalesLoadingPhase phase, int addedItemAmount) {
		switch (phase){
			// Only the first loading phase is handled. The divider is hidden when that phase added
			// no items and shown otherwise.
			case FIRST_LOADING:
				if (addedItemAmount == 0){
					viewHolder.dividerUnderHistorySalesContainer.setVisibility(View.GONE);
				} else {
					viewHolder.dividerUnderHistorySalesContainer.setVisibility(View.VISIBLE);
				}
				break;
            default:
				// other options unsupported
				break;
		}
	}

}
