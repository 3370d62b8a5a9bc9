/*
 * Shows and edits one product line of a revaluation document and saves it back to the database.
 * onCreate reads the arguments and any saved state, and onViewCreated runs loadData to build the
 * RevaluationProductCalculator `orderProduct` from the database. It then sets up the views and
 * starts PromotionsLoader, whose onPostExecute finishes setup: it maps promotions, creates the
 * price adapter and applies the quantity, price and pack size already stored for this product.
 * After that, every input path (quantity, price and discount fields, the +/- buttons, pack size
 * buttons, price-row callbacks) changes `orderProduct` and redraws from it. submitProduct writes
 * the result into the document, or removes the product, and closes the activity.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.AbsPrice;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.RevaluationDocumentCalculator;
import net.jalraro.eorder2.entity.data.RevaluationProduct;
import net.jalraro.eorder2.entity.data.RevaluationProductCalculator;
import net.jalraro.eorder2.exception.DataBaseDataLoadingException;
import net.jalraro.eorder2.helper.CalculationUtils;
import net.jalraro.eorder2.helper.EditTextChangedListener;
import net.jalraro.eorder2.manager.HistorySalesViewManager;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.WebPageViewManager;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.ui.adapter.PackageAdapter;
import net.jalraro.eorder2.ui.adapter.RevaluationPricesAdapter;
import net.jalraro.eorder2.ui.widget.SoftKeyboardHandledLinearLayout;
import net.jalraro.eorder2.util.CatalogCommonConfigs;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.Global;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.OnTouchContinuousListener;
import net.jalraro.eorder2.util.PackSizeUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.RevaluationValidPromotionFinder;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.viewholder.RevaluationOrderProductWindowViewHolder;

/**
 * The fragment is itself the listener for the keyboard-aware layout, both adapters and the edit
 * text listeners, so every user action comes back to a method of this class that updates
 * `orderProduct` and then redraws.
 */
public class RevaluationOrderProductFragment extends BaseFragment
        implements SoftKeyboardHandledLinearLayout.OnSoftKeyboardStateChangedListener,
        RevaluationPricesAdapter.OnPromotionActionListener,
        RevaluationPricesAdapter.OnDiscountChangedListener,
        PackageAdapter.OnPackageSizeChangedListener,
        RevaluationPricesAdapter.OnPriceChangedListener,
        EditTextChangedListener.OnTextChangedListener,
        TextWatcher {
    /**
     * Bundle key under which onSaveInstanceState stores the SavedProductState parcel that onCreate
     * reads back.
     */
    private static final String SAVED_ARG_SAVED_PRODUCT_STATE = "product_state";
    public static final String ARG_REVALUATION_DOCUMENT_ID = "revaluation_document_id";
    /**
     * Besides the fragment arguments, loadData reads this same key from the hosting activity's
     * intent extras to get the product id it loads.
     */
    public static final String ARG_PRODUCT_ID = "product_id";
    /**
     * Built in loadData from the merged catalogs and used to style the catalog background block
     * and the product name.
     */
    @SuppressWarnings("InnerClassFieldHidesOuterClassField")
    private CatalogCommonConfigs catalogCommonConfigs;
    /**
     * Started near the end of loadData and cancelled in onDestroy; its onPostExecute completes the
     * screen setup.
     */
    private PromotionsLoader promotionsLoader;
    /**
     * Document loaded in loadData; submitProduct changes its product list and replaces the whole
     * stored document.
     */
    private RevaluationDocument document;
    /**
     * Calculator view of the document's products; `orderProduct` is added to it when editing and
     * linked to it by setOrder, and the promotion loader and RevaluationValidPromotionFinder read
     * it.
     */
    private RevaluationDocumentCalculator order;
    @SuppressWarnings("InnerClassFieldHidesOuterClassField")
    private Bundle savedInstanceState;
    private String productId;
    /**
     * Starts as a two-decimal format and is replaced in loadData by one using the price list's
     * revaluation decimal points; its maximum fraction digits are also passed to the history-sales
     * view.
     */
    private NumberFormat priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
    private List<Catalog> catalogs = new ArrayList<>(0);
    /**
     * Working copy of the product being edited; all views are redrawn from it and every input
     * handler writes to it.
     */
    private RevaluationProductCalculator orderProduct;
    /**
     * True when the document already held this product id on load; submitProduct deletes the
     * product on zero quantity only in that case.
     */
    private boolean isEditingProduct;
    private RevaluationOrderProductWindowViewHolder viewHolder;
    /**
     * When true, a price typed into the price field and the price handed to the history-sales view
     * are first converted with Utils.getPriceWithoutVatPercent.
     */
    private boolean isVatPercentEnabled;
    private boolean isWebInfoFunctionEnabled;
    private RevaluationPricesAdapter priceAdapter;
    private PackageAdapter packageAdapter;
    private OnTouchContinuousListener continuousListener;
    private WebPageViewManager webPageViewManager;
    private HistorySalesViewManager historySalesViewManager;
    private EditTextChangedListener discountViewListener;
    private EditTextChangedListener priceViewListener;
    private EditTextChangedListener productQuantityViewListener;
    /**
     * Set while the soft keyboard is open with the quantity field focused; in this mode a pack
     * size button multiplies the typed quantity instead of only selecting the pack size.
     */
    private boolean isPackSizeMultiplyingModeEnabled;
    /**
     * Parcel read in onCreate after recreation; restoreProductState applies it at the end of
     * loadData.
     */
    private SavedProductState savedProductState;
    private Utils utils;
    /**
     * Filled by loadArgumentsFromBundle during onCreate.
     */
    private final LoadedArguments loadedArguments = new LoadedArguments();
    /**
     * Set to true only around the programmatic setText of the price field in refreshPriceView.
     */
    private boolean priceEditRefreshing = false;
    /**
     * True while onTextChanged is handling the price field's own edit, so refreshPriceView does
     * not overwrite the text the user is typing.
     */
    private boolean priceChanging = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is kept so that later lifecycle steps can reach the state handed to onCreate.
        this.savedInstanceState = savedInstanceState;
        this.isWebInfoFunctionEnabled = getSettingsPreferences().getSettings().isWebInfoFunctionEnabled;
        utils = Utils.getInstance();
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        loadArgumentsFromBundle();
        if (savedInstanceState != null) {
            // Only present after recreation; it is applied later, once loadData has built
            // `orderProduct`.
            savedProductState = savedInstanceState.getParcelable(SAVED_ARG_SAVED_PRODUCT_STATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pack size adapter exists only for products with pack sizes; redrawing it on resume
        // keeps its buttons in step with the current quantity and mode.
        if (packageAdapter != null) packageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view holder inflates the layout into the container and exposes every child view; its
        // mainView becomes the fragment's root view.
        viewHolder = new RevaluationOrderProductWindowViewHolder(getActivity(), container);
        return viewHolder.mainView;
    }

    @SuppressWarnings("OverlyLongMethod")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadData must succeed before any view setup, because every later step dereferences
        // `orderProduct`; on either failure the method returns early.
        try {
            loadData();
        } catch (DataBaseDataLoadingException e) {
            // Only a missing product produces a message and closes the activity; other loading
            // types just stop the setup with an empty screen.
            switch (e.getDataLoadingType()) {
                case PRODUCT:
                    onProductNotFound();
                    break;
            }
            return;
        } catch (NoPricesException e) {
            Toast.makeText(getActivity(), R.string.no_prices_anymore, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        // Order matters here: the pack adapter must exist before listeners and refreshView use it.
        // The web and history managers are created afterwards in initComponents, so refreshView
        // itself must not depend on them.
        loadView();
        loadStaticViewContent();
        initPackageView();
        setViewListeners();
        refreshView();
        // Keeps the soft keyboard hidden when the screen first opens, even though it contains edit
        // fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        additionalConfigurations();

        initComponents();

        // Called after initComponents, so the web manager exists when its saved state is restored.
        restoreWebComponent(savedInstanceState);

        String productName = orderProduct.getName();
        // Falls back to the product id when the product has no name, so the title block is never
        // blank.
        if (StringUtils.isEmpty(productName)) {
            productName = orderProduct.getProductId();
        }

        CatalogUtils.setBackgroundPropertyToView(catalogCommonConfigs, viewHolder.catalogBackgroundBlock);
        CatalogUtils.setCatalogPropertiesToTextView(catalogCommonConfigs, viewHolder.productName, productName);
        CatalogUtils.addCatalogLogosToView(catalogs, viewHolder.catalogsContainer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // OK saves the product and closes the screen; the product info item is consumed but
            // does nothing.
            case R.id.ok:
                submitProduct();
                return true;
            case R.id.open_web:
                webPageViewManager.openWebView();
                return true;
            case R.id.close_web:
                webPageViewManager.closeWebView();
                return true;
            case R.id.menu_btn_product_info:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menus are inflated each time; visibility then defaults to "open web" shown and
        // "close web" hidden.
        inflater.inflate(R.menu.order_product_add, menu);
        inflater.inflate(R.menu.web_view, menu);
        menu.findItem(R.id.open_web).setVisible(true);
        menu.findItem(R.id.close_web).setVisible(false);
        // With the web feature on and the manager created, an open web page shows only "close web"
        // and hides OK, while a closed but enabled page shows "open web" and OK. If the manager is
        // still null, for example before onViewCreated finished, the defaults stay.
        if (isWebInfoFunctionEnabled) {
            if (webPageViewManager != null) {
                if (webPageViewManager.isWebOpen() && webPageViewManager.isWebEnabled()) {
                    menu.findItem(R.id.open_web).setVisible(false);
                    menu.findItem(R.id.close_web).setVisible(true);
                    menu.findItem(R.id.ok).setVisible(false);
                } else if (webPageViewManager.isWebEnabled()) {
                    menu.findItem(R.id.open_web).setVisible(true);
                    menu.findItem(R.id.close_web).setVisible(false);
                    menu.findItem(R.id.ok).setVisible(true);
                }
            }
            // The product info item stays hidden in every branch.
            menu.findItem(R.id.menu_btn_product_info).setVisible(false);
        } else {
            menu.findItem(R.id.open_web).setVisible(false);
            menu.findItem(R.id.close_web).setVisible(false);
            menu.findItem(R.id.menu_btn_product_info).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the history-sales view manager created in initHistorySalesView.
        if (historySalesViewManager != null) historySalesViewManager.dispose();
        // Cancelling the loader stops onPostExecute from running after the fragment is destroyed.
        if (promotionsLoader != null) promotionsLoader.cancel(true);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open web page first and only leaves the screen when no page is open.
        if (webPageViewManager != null && webPageViewManager.isWebOpen()) {
            webPageViewManager.closeWebView();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveWebComponentState(outState);
        // Quantity, agent price and active pack size are saved as strings so they survive
        // recreation. restoreProductState puts them back after the data is reloaded.
        SavedProductState state = new SavedProductState();
        state.prepare(orderProduct);
        outState.putParcelable(SAVED_ARG_SAVED_PRODUCT_STATE, state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAceptPromotion(Promotion promotion) {

        // The promotion computes the new agent price from the list price, not from the current
        // agent price, so accepting a promotion twice gives the same result.
        BigDecimal priceBasedPromo = promotion.getPromotionActionForPrice(orderProduct.getPriceInList().getPrice());

        orderProduct.setAgentPrice(priceBasedPromo);

        refreshView();

    }

    @Override
    public void onDiscountIncrease() {
        // The discount buttons only redraw the price field and title; the full refreshView is not
        // run here.
        orderProduct.increaseDiscount();
        refreshPriceView();
        refreshTitle();
    }

    @Override
    public void onDiscountDecrease() {
        orderProduct.decreaseDiscount();
        refreshPriceView();
        refreshTitle();
    }

    @Override
    public void onDiscountChange(BigDecimal newDiscount) {
        orderProduct.setDiscount(newDiscount);
        refreshPriceView();
        refreshTitle();
    }

    @Override
    public void onPackageButtonClicked(PackSize packSize) {
        // The pack size is checked first, so it stays selected even when the multiplied quantity
        // is rejected below.
        orderProduct.checkPackSize(packSize);
        if (isPackSizeMultiplyingModeEnabled) {
            // Multiplies the typed quantity by the pack size with seven-digit precision
            // (MathContext.DECIMAL32). For example, a typed 3 with pack size 12 gives 36. A result
            // above Global.MAX_INPUT_VALUE_BIG_DECIMAL leaves the quantity unchanged and shows a
            // toast.
            BigDecimal result = getValueFromQuantityView().multiply(packSize.getPackSize(), MathContext.DECIMAL32);
            if (result.compareTo(Global.MAX_INPUT_VALUE_BIG_DECIMAL) <= 0) {
                orderProduct.setQuantity(result);
            } else {
                Toast.makeText(getActivity(), R.string.cant_input_biger_quantity, Toast.LENGTH_SHORT).show();
            }
            Utils.hideSoftKeyboard(getActivity());
        }
        refreshView();
    }

    @Override
    public void onApplyPrice(AbsPrice price) {
        // A price picked from the adapter becomes the agent price directly, with no VAT
        // conversion.
        orderProduct.setAgentPrice(price.getPrice());
        refreshView();
    }

    @Override
    public void onTextChanged(EditText view, String text) {
        try {
            // The same callback serves the price, quantity and discount fields, so the branch is
            // chosen by which EditText sent the text.
            if (view.equals(viewHolder.price)) {
                // Marks the price field as the edit source; the finally block clears the flag even
                // when parsing fails.
                priceChanging = true;
                // Empty or partial input such as "." throws NumberFormatException. The catch below
                // only logs it, so the model and the views stay unchanged for that keystroke.
                BigDecimal enteredAmount = new BigDecimal(text);
                if (isVatPercentEnabled) {
                    enteredAmount = Utils.getPriceWithoutVatPercent(enteredAmount, orderProduct.getVatPercent());
                }
                orderProduct.setAgentPrice(enteredAmount);
                // The history view compares past sales with the newly entered (VAT-excluded) price
                // and is redrawn at once.
                historySalesViewManager.setShowDiffPercentage(true);
                historySalesViewManager.setAgentPrice(enteredAmount);
                historySalesViewManager.reDraw();

                getCustomActivity().setTitle(utils.formatPrice(orderProduct.getTotalSum()));
                refreshPriceView();
                refreshAdapter();
            } else if (view.equals(viewHolder.quantity)) {
                BigDecimal quantity;
                // An emptied quantity field counts as zero rather than failing to parse.
                if (text == null || text.isEmpty()) {
                    quantity = BigDecimal.ZERO;
                } else {
                    quantity = new BigDecimal(text);
                }

                // A quantity above the maximum is not stored, but refreshView still runs below and
                // rewrites the field with the previous stored quantity.
                if (quantity.compareTo(Global.MAX_INPUT_VALUE_BIG_DECIMAL) <= 0) {
                    orderProduct.setAnyQuantity(quantity);
                    getCustomActivity().setTitle(utils.formatPrice(orderProduct.getTotalSum()));
                    refreshPriceView();
                    refreshAdapter();
                    refreshPackageAdapter();
                }
            } else if (view.equals(viewHolder.discount)) {
                // Clearing the discount field resets the agent price to the calculator's valid
                // agent price for the base price, which removes the manual discount.
                if (text == null || text.isEmpty()) {
                    orderProduct.setAgentPrice(orderProduct.getValidAgentPrice(orderProduct.getPrice()));
                } else {
                    BigDecimal discount = new BigDecimal(text);
                    // The discount is applied to the base price without the agent price, not to
                    // the current agent price, so each new discount replaces the previous one
                    // instead of stacking on it.
                    BigDecimal priceWithDiscount = CalculationUtils.getNewPriceWithDiscount(orderProduct.getPriceExcludeAgentPrice(), discount);
                    orderProduct.setAgentPrice(priceWithDiscount);
                }
            }
            // Rewrites the quantity and discount fields from the model, and the price field too
            // unless the price itself is being typed.
            refreshView();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            priceChanging = false;
        }
    }

    @Override
    public void onSoftKeyboardShown(boolean isShowing) {
        // The focused view decides the mode: multiplying is turned on only when the keyboard opens
        // for the quantity field, and it is always turned off when the keyboard hides.
        View view = getActivity().getCurrentFocus();
        if (isShowing) {
            if (view != null && view.getId() == R.id.et_quantity) {
                isPackSizeMultiplyingModeEnabled = true;
                refreshPackageAdapter();
                // Scrolls down a little so the quantity field and pack buttons are not hidden
                // behind the keyboard.
                scrollOffset();
            }
        } else {
            isPackSizeMultiplyingModeEnabled = false;
            refreshPackageAdapter();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs on every change of the quantity field so the pack size buttons can preview the
     * multiplied quantity. An empty or unparseable value previews as zero.
     */
    @Override
    public void afterTextChanged(Editable s) {
        int length = s.length();
        BigDecimal value;
        if (length == 0) {
            value = BigDecimal.ZERO;
        } else {
            try {
                value = new BigDecimal(s.toString());
            } catch (NumberFormatException e) {
                value = BigDecimal.ZERO;
            }
        }
        if (packageAdapter != null) {
            packageAdapter.setQuantityToMultiply(value);
            packageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Assumes the fragment was created with an arguments bundle; both ids come from it.
     */
    private void loadArgumentsFromBundle() {
        Bundle arguments = getArguments();
        loadedArguments.documentId = arguments.getString(ARG_REVALUATION_DOCUMENT_ID);
        loadedArguments.productId = arguments.getString(ARG_PRODUCT_ID);
    }

    /**
     * Reads the quantity field as a number; an empty or invalid entry becomes zero, so callers
     * never need to handle a parse failure.
     */
    private BigDecimal getValueFromQuantityView() {
        String value = viewHolder.quantity.getText().toString();
        if (Utils.isStringEmpty(value)) {
            return BigDecimal.ZERO;
        } else {
            try {
                return new BigDecimal(value);
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
    }

    /**
     * Does nothing when the product has no pack size adapter. Otherwise it passes the current mode
     * and typed quantity before the buttons are redrawn.
     */
    private void refreshPackageAdapter() {
        if (packageAdapter != null) {
            packageAdapter.setMulplyingMode(isPackSizeMultiplyingModeEnabled);
            if (orderProduct != null) {
                packageAdapter.setQuantityToMultiply(getValueFromQuantityView());
            }
            packageAdapter.notifyDataSetChanged();
        }
    }

    private void loadView() {
        // With one pack size or none there is nothing to choose, so the whole selector is hidden.
        int packSizesCount = orderProduct.getPriceListProduct().getPackSizes().size();
        if (packSizesCount <= 1) {
            viewHolder.packSizesContainer.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("OverlyLongMethod")
    private void loadStaticViewContent() {
        List<String> productDetails = new LinkedList<>();
        // The details line is the product id, followed by ", " and the barcode only when a barcode
        // exists.
        productDetails.add(orderProduct.getProductId());

        if (orderProduct.getBarcode() != null && orderProduct.getBarcode().length() > 0) {
            productDetails.add(orderProduct.getBarcode());
        }
        viewHolder.productDetails1.setText(TextUtils.join(", ", productDetails));

        // The comment row is shown only when the price list product exists and has a non-empty
        // comment; otherwise it is removed from the layout.
        if (orderProduct.getPriceListProduct() != null && !StringUtils.isEmpty(orderProduct.getPriceListProduct().getComment())) {
            viewHolder.prodCommentContainerView.setVisibility(View.VISIBLE);
            viewHolder.productComment.setText(getSalesApplication().getString(R.string.comment) + ": " + orderProduct.getPriceListProduct().getComment());
        } else {
            viewHolder.prodCommentContainerView.setVisibility(View.GONE);
        }
    }

    private void initHistorySalesView() {
        Bundle args = new Bundle();
        args.putString("salespoint_id", document.getSalesPoint().getSalesPointId());
        args.putString("product_id", orderProduct.getProductId());
        // The history view formats prices with the same number of decimals as this screen.
        args.putInt("price_decimal_points", priceNumberFormat.getMaximumFractionDigits());

        historySalesViewManager = new HistorySalesViewManager(getCustomActivity(), viewHolder.historySalesContainer, args);

        BigDecimal agentPrice = orderProduct.getAgentPrice();
        // The agent price is converted to VAT-excluded before it is passed on, matching how typed
        // prices are sent in onTextChanged.
        if (agentPrice != null && isVatPercentEnabled) {
            agentPrice = Utils.getPriceWithoutVatPercent(agentPrice, orderProduct.getVatPercent());
        }

        historySalesViewManager.setShowDiffPercentage(true);
        historySalesViewManager.setAgentPrice(agentPrice);
        historySalesViewManager.start();
    }

    @SuppressWarnings("MethodCanBeVariableArityMethod")
    private void setMaxQuantityValue(BigDecimal maxQuantity) {
        // Only a positive value sets a maximum. A zero sum, which is what onPostExecute passes
        // when no history data is available, leaves both the product and the label unchanged.
        if (maxQuantity != null && maxQuantity.compareTo(BigDecimal.ZERO) > 0) {
            orderProduct.setMaxQuantity(maxQuantity);
            Spanned htmlText = Html.fromHtml(getString(R.string.max_qnt) + ": <big><font color=\"black\"> " + utils.formatQuantity(maxQuantity) + "</font></big> " + orderProduct.getUnit());
            viewHolder.maxQuantity.setText(htmlText, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Called only from PromotionsLoader.onPostExecute, so `priceAdapter` stays null until
     * promotions have loaded; refreshAdapter checks for that.
     */
    private void initListView() {
        priceAdapter = new RevaluationPricesAdapter(getCustomActivity(), viewHolder.pricesContainer);
        priceAdapter.setPriceNumberFormat(priceNumberFormat);
        priceAdapter.setOnDiscountChangedListener(this);
        priceAdapter.setOnPromotionActionListener(this);
        priceAdapter.setOnPriceChangedListener(this);
        priceAdapter.setPromotions(orderProduct.getPromotions());
        priceAdapter.setPrices(orderProduct.getPrices());
    }

    private void initPackageView() {
        // Without a price list product or pack sizes, `packageAdapter` stays null, and every use
        // of it checks for null.
        if (orderProduct.getPriceListProduct() != null && orderProduct.getPriceListProduct().getPackSizes().size() > 0) {
            // Init packageAdapter only if product have pack sizes
            packageAdapter = new PackageAdapter(getActivity(), orderProduct.getPriceListProduct().getPackSizes(), viewHolder.packSizesContainer);
            packageAdapter.setOnPackageSizeChangedListener(this);
        }
    }

    private void setViewListeners() {
        viewHolder.contentView.setOnSoftKeyboardStateChangedListener(this);

        // The quantity field gets two listeners: EditTextChangedListener stores the value in the
        // model, and this fragment's TextWatcher only updates the pack button preview.
        productQuantityViewListener = new EditTextChangedListener(getActivity(), viewHolder.quantity);
        productQuantityViewListener.setOnTextChangedListener(this);
        // for fill pack size adapter
        viewHolder.quantity.addTextChangedListener(this);

        priceViewListener = new EditTextChangedListener(getActivity(), viewHolder.price);
        priceViewListener.setOnTextChangedListener(this);

        discountViewListener = new EditTextChangedListener(getActivity(), viewHolder.discount);
        discountViewListener.setOnTextChangedListener(this);

        // Holding a +/- button calls onTouchRepeat again and again; each call changes the quantity
        // by the calculator's own step and redraws the whole view.
        continuousListener = new OnTouchContinuousListener(500, 300) {
            @Override
            public void onTouchRepeat(View view) {

                if (view.equals(viewHolder.decreaseQuantityBtn)) {
                    orderProduct.decreaseQuantity();
                } else if (view.equals(viewHolder.increaseQuantityBtn)) {
                    orderProduct.increaseQuantity();
                }
                refreshView();
            }
        };

        viewHolder.decreaseQuantityBtn.setOnTouchListener(continuousListener);
        viewHolder.increaseQuantityBtn.setOnTouchListener(continuousListener);

    }

    @SuppressWarnings("OverlyComplexMethod")
    private void refreshView() {
        // Builds the pack size line from two optional parts, for example real pack 6 and active
        // pack 12 give "packed by: 6  |  order by: 1x12". The separator is added only when both
        // parts are present.
        BigDecimal realPackSizeValue = orderProduct.getRealPackSize();
        boolean isRealPackSizeExists = realPackSizeValue != null;
        PackSize activePackSize = orderProduct.getActivePackSize();
        boolean isActivePackSizeExists = activePackSize != null && activePackSize.getPackSize() != null;

        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (isRealPackSizeExists) {
            builder.append(Html.fromHtml(getString(R.string.packed_by) + ": <big><font color=\"black\">" + utils.formatQuantity(realPackSizeValue) + "</font></big>"));
        }

        if (isActivePackSizeExists) {
            if (isRealPackSizeExists) {
                builder.append("  |  ");
            }
            builder.append(Html.fromHtml(getString(R.string.order_by) + ": <big><font color=\"black\">1x" + utils.formatQuantity(activePackSize.getPackSize()) + "</font></big>"));
        }

        viewHolder.packSizeDetails.setText(builder, TextView.BufferType.SPANNABLE);

        refreshPriceView();

        refreshRelativePriceView();

        viewHolder.quantity.setText(utils.formatQuantity(orderProduct.getQuantity()));

        // The discount field shows the percent difference between the base price and the agent
        // price, and is left untouched while no agent price is set.
        if (orderProduct.getAgentPrice() != null) {
            BigDecimal discount = CalculationUtils.getPercentDiferenceBetweenPrices(orderProduct.getPriceExcludeAgentPrice(), orderProduct.getAgentPrice());
            viewHolder.discount.setText(utils.formatPrice(discount));
        }

        // The base price label shows the price without the agent price, with VAT.
        TextViewUtils.setPvmPriceForView(viewHolder.basePrice, orderProduct.getPriceExcludeAgentPrice(), orderProduct.getVatPercent(), true, priceNumberFormat);

        refreshTitle();
        refreshAdapter();
    }

    @SuppressWarnings("OverlyComplexMethod")
    private void refreshPriceView() {
        // Before any agent price is set (promotions not yet loaded and nothing restored) the price
        // views are left as they are.
        BigDecimal agentPrice = orderProduct.getAgentPrice();
        if (agentPrice == null) {
            return;
        }
        String agentPriceStr = priceNumberFormat.format(agentPrice.doubleValue());
        TextViewUtils.setPvmPriceForView(viewHolder.priceText, agentPrice, orderProduct.getVatPercent(), false, priceNumberFormat);


        // Skipped while the user is typing a price, because rewriting the field would reformat it
        // and move the cursor during typing.
        if (!priceChanging) {
            priceEditRefreshing = true;
            viewHolder.price.setText(agentPriceStr);
            priceEditRefreshing = false;
        }
    }

    private void refreshRelativePriceView() {
        RevaluationProductCalculator priceHolder = orderProduct;

        // A relative price (price per reference unit) is shown only for a non-null, non-zero
        // coefficient; otherwise the label is cleared.
        boolean isRelativePriceAvailable = priceHolder.getRelativeCoefficient() != null &&
                priceHolder.getRelativeCoefficient().compareTo(BigDecimal.ZERO) != 0;
        if (isRelativePriceAvailable) {
            SpannableString spannable = Utils.buildRelativePriceString(getContext(),
                    priceHolder.getPriceExcludeAgentPrice(),
                    priceHolder.getPrice(),
                    priceHolder.getVatPercent(),
                    priceHolder.getRelativeCoefficient(),
                    priceHolder.getRelativeUnit(),
                    priceNumberFormat);
            viewHolder.relativePrice.setText(spannable);
        } else {
            viewHolder.relativePrice.setText("");
        }
    }

    private void refreshTitle() {
        // The title always shows the line total followed by the session currency.
        getCustomActivity().setTitle(utils.formatPrice(orderProduct.getTotalSum()) + " " + getSettings().getSessionCurrency());
    }

    private void refreshAdapter() {
        // The focused field's selection is saved before the adapter redraws its rows and restored
        // afterwards, so the cursor of a field being typed in stays where it was.
        int selectionStart = 0;
        int selectionEnd = 0;
        EditText selectedEditText = null;
        boolean isFocusedViewIsEditText = (getActivity().getCurrentFocus() instanceof EditText);
        if (isFocusedViewIsEditText) {
            selectedEditText = (EditText) getActivity().getCurrentFocus();
            selectionStart = selectedEditText.getSelectionStart();
            selectionEnd = selectedEditText.getSelectionEnd();
        }

        if (priceAdapter != null) priceAdapter.notifyDataSetChanged();

        if (isFocusedViewIsEditText) {
            selectedEditText.requestFocus();
            selectedEditText.setSelection(selectionStart, selectionEnd);
        }
    }

    @SuppressWarnings("ObjectAllocationInLoop")
    public void submitProduct() {
        // Focus is cleared before the quantity is read, so the focused field is no longer being
        // edited when the document is written.
        clearFocusFromCurrentView();
        Intent resultIntent = new Intent();

        // A positive quantity adds or replaces the line and stores the whole document. A zero
        // quantity deletes the line only if it existed before; a new product with zero quantity is
        // not saved at all.
        if (orderProduct.getQuantity().compareTo(BigDecimal.ZERO) > 0) {
            document.addProductOrReplace(RevaluationProduct.makeRevaluationProductFromOrderProduct(orderProduct));
            getObjectManager().getHelper().getRevaluationDocumentDao().replaceRevaluationDocument(document);
        } else {
            if (isEditingProduct) {
                document.deleteProduct(orderProduct.getProductId());
                getObjectManager().getHelper().getRevaluationDocumentDao().replaceRevaluationDocument(document);
            }
        }

        // The result is OK in every case, including when nothing was saved.
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }

    private void clearFocusFromCurrentView() {
        final View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }

    /**
     * Load all data, needed by fragment
     *
     * @throws DataBaseDataLoadingException
     * @throws NoPricesException
     */
    @SuppressWarnings("OverlyNestedMethod")
    private void loadData() throws DataBaseDataLoadingException, NoPricesException {
        SalesApplication app = getSalesApplication();
        DbHelper db = app.getObjectManager().getHelper();

        String revDocumentId = getArguments().getString(ARG_REVALUATION_DOCUMENT_ID);
        // Loads the document by the id in the fragment arguments; every later lookup depends on
        // its price list and sales point links.
        document = getObjectManager().getHelper().getRevaluationDocumentDao().selectRevaluationDocument(revDocumentId);

        priceNumberFormat = Utils.getCustomNumberFormat(getObjectManager().getHelper().getPriceListDao().readRevaluationDecimalPoints(document.getRelationsLinksHolder().priceListId));
        order = RevaluationDocumentCalculator.makeOrderFromRevaluationDocument(getSalesApplication(), document);

        String priceListId = document.getRelationsLinksHolder().priceListId;
        productId = getActivity().getIntent().getExtras().getString(ARG_PRODUCT_ID);
        // Checked before anything is changed, so it tells whether the product was already in the
        // document when the screen opened.
        isEditingProduct = ProductUtils.isProductExistsInListByProductId(document.getProducts(), productId);

        Product product = getObjectManager().getHelper().getProductDao().readProduct(productId);

        // if product not found in DB we should show toast message and finish
        if (product == null) {
            // Handled in onViewCreated, which shows a message and closes the activity.
            throw new DataBaseDataLoadingException(DataBaseDataLoadingException.DataLoadingType.PRODUCT);
        }

        // This may be absent for the price list; several view methods check it for null before
        // use.
        PriceListProduct priceListProduct = getObjectManager().getHelper().getPriceListProductDao().readPriceListProduct(productId, priceListId);
        product.setPriceListProduct(priceListProduct);

        orderProduct = new RevaluationProductCalculator(product);
        // Only an existing line is added to the order calculator, so the order matches the
        // products already in the document.
        if (isEditingProduct) {
            order.getProducts().add(orderProduct);
        }
        // The unit pack size is added before sorting, so it gets its sorted place in the list
        // before a default pack size is chosen.
        orderProduct.addUnitPackSize();
        // sort pack sizes
        final List<PackSize> productPackSizes = orderProduct.getPriceListProduct().getPackSizes();
        Collections.sort(productPackSizes);

        orderProduct.checkDefaultPackSize();
        orderProduct.setStock(getObjectManager().getHelper().getStockDao().readStock(priceListId, orderProduct.getProductId()));

        orderProduct.setPrices(getObjectManager().getHelper().getPriceDao().readPrices(orderProduct.getProductId(), document.getRelationsLinksHolder().priceListId));
        // A product with no prices cannot be revalued; onViewCreated turns this into a toast and
        // closes the activity.
        if (Utils.isCollectionEmpty(orderProduct.getPrices())) {
            throw new NoPricesException();
        }

        // Promotions are cleared and then loaded in the background. The rest of loadData and the
        // view setup run at the same time, and the results are applied in onPostExecute on the
        // main thread.
        orderProduct.getPromotions().clear();
        promotionsLoader = new PromotionsLoader();
        HashMap<String, Object> promotionParams = new HashMap<>();

        promotionParams.put(PromotionsLoader.ORDER_PRODUCT_ID_KEY, orderProduct.getProductId());
        promotionParams.put(PromotionsLoader.SALES_POINT_ID_KEY, document.getRelationsLinksHolder().salesPointId);
        promotionParams.put(PromotionsLoader.PRICE_LIST_ID_KEY, document.getRelationsLinksHolder().priceListId);
        promotionsLoader.execute(promotionParams);

        List<RevaluationProductCalculator> productsInList = new ArrayList<>();
        productsInList.add(orderProduct);
        orderProduct.setOrder(order);

        // An active promotion wins over a selected one. A promotion of an agent type is marked as
        // enabled by the agent, and only a selected agent promotion is spread to all products it
        // applies to.
        if (orderProduct.getActivePromotionId() != null) {
            Promotion activePromotion = orderProduct.getPromotion(orderProduct.getActivePromotionId());
            if (activePromotion != null) {
                if (Arrays.asList(Promotion.PROMO_TYPES_AGENT).contains(activePromotion.getPromotionType())) {
                    activePromotion.getPromoStateHolder().setEnabledByAgent(true);
                }
                orderProduct.setActivePromotion(activePromotion);
            }
        } else if (orderProduct.getSelectedPromotionId() != null) {
            Promotion selectedPromotion = orderProduct.getPromotion(orderProduct.getSelectedPromotionId());
            if (selectedPromotion != null) {
                if (Arrays.asList(Promotion.PROMO_TYPES_AGENT).contains(selectedPromotion.getPromotionType())) {
                    selectedPromotion.getPromoStateHolder().setEnabledByAgent(true);
                    orderProduct.setSelectedPromotionForAllAvailableProducts(selectedPromotion);
                }

            }
        }

        // A product not yet in the order starts with the minimum quantity derived from its pack
        // sizes.
        if (!order.isProductById(orderProduct.getProductId())) {
            orderProduct.setPureQuantity(orderProduct.getMinPackSizesQuantity());
        }

        catalogs = getObjectManager().getHelper().getCatalogDao().readProductCatalogs(productId, priceListId, document.getSalesPoint().getSalesPointId());

        if (getSalesApplication().getSettingsPreferences().getSettings().isShowMisdeliveredCatalog) {

            BigDecimal tolerance = null;

            // A tolerance is passed only for weighted products; for other products the misdelivery
            // lookup gets null.
            if (orderProduct.isWeighted()) {
                tolerance = HardcodedCatalogsManager.TOLERANCE_FOR_WEIGTED_PRODUCTS;
            }

            //read misdelivered products catalog
            Catalog catalog = getObjectManager().getHistorySalesDataBaseManager()
                    .getHistorySalesDao()
                    .readMisdeliverCatalog(document.getSalesPoint().getSalesPointId(), productId, tolerance);

            if (catalog != null) {
                catalogs.add(catalog);
            }
        }

        if (app.getSettingsPreferences().getSettings().isShowOffersCatalog) {

            // The price list product's offer period comes first; only when it is zero is the price
            // list's own period used, and an offer catalog is read only for a positive period.
            int offerAfterPurchaseDays = 0;
            if (priceListProduct != null) {
                offerAfterPurchaseDays = priceListProduct.getOfferAfterPurchaseDays();
            }

            if (offerAfterPurchaseDays == 0) {
                PriceList priceList = db.getPriceListDao().readPriceList(priceListId);
                if (priceList != null) {
                    offerAfterPurchaseDays = priceList.getOfferAfterPurchaseDays();
                }
            }

            if (offerAfterPurchaseDays > 0) {

                Catalog catalog = app.getObjectManager().getHistorySalesDataBaseManager()
                        .getHistorySalesDao()
                        .readOfferCatalog(document.getSalesPoint().getSalesPointId(), priceListId, productId, offerAfterPurchaseDays);

                if (catalog != null) {
                    catalogs.add(catalog);
                }

            }

        }

        // Merging removes catalogs that duplicate each other before the shared styling is worked
        // out from the remaining ones.
        catalogs = CatalogUtils.mergeSimilarCatalogs(catalogs);
        catalogCommonConfigs = CatalogUtils.findCatalogCommonConfigurations(catalogs);

        orderProduct.refreshPriceByQuantity();

        // Restores saved state last, so it overrides the default quantity and pack size chosen
        // above.
        restoreProductState();
    }

    private void onProductNotFound() {
        Toast.makeText(getActivity(), R.string.no_product_anymore, Toast.LENGTH_LONG).show();
        getActivity().finish();
    }

    private void initComponents() {
        webPageViewManager = new WebPageViewManager(getCustomActivity(), viewHolder.productWeb, viewHolder.contentView);
        webPageViewManager.setWebUrl(getSettings().getProductUrl(orderProduct.getProductId()));
        initHistorySalesView();
    }

    private void onPromotionsLoaded() {
        // The promotion finder and quantity-driven refresh are switched off while stored values
        // are copied in below, so copying them does not change the price by itself.
        orderProduct.setValidPromotionFinder(null);
        orderProduct.setRefreshActionsByQuantityChange(false);

        for (Promotion promotion : orderProduct.getPromotions()) {
            promotion.setActivePromoProduct(promotion.getPromoProductByProductFromPromoProducts(orderProduct));
        }
        // Looked up in the document as stored, not in the order calculator.
        RevaluationProduct productFromOrder = document.getProductById(productId);

        // set quantity and price from edited product
        if (productFromOrder != null) {
            // When editing, the stored quantity is applied, and so are the stored special price
            // and pack size when present. For a new product, the agent price starts equal to the
            // calculated price.
            orderProduct.setQuantity(productFromOrder.getQuantity());

            // Refresh Product price
            if (productFromOrder.getSpecialPrice() != null) {
                orderProduct.setAgentPrice(productFromOrder.getSpecialPrice());
            }

            // Choose pack size
            PackSize packSize = PackSize.findPackSizeByPackageValue(orderProduct.getPriceListProduct().getPackSizes(), productFromOrder.getStateHolder().checkedPackSizeValue);
            if (packSize != null) {
                orderProduct.checkPackSize(packSize);
            }
        } else {
            orderProduct.setAgentPrice(orderProduct.getPrice());
        }

        // The adapter gets the list price and VAT rate only now, after promotions have loaded.
        priceAdapter.setBasePrice(orderProduct.getPriceInList().getPrice());
        priceAdapter.setVatPercent(orderProduct.getVatPercent());

        refreshView();
    }

    // Keeps the scroll view scrolled down by at least 40dp
    private void scrollOffset() {
        // Scrolls down to 40dp when the view is scrolled less than that; a view already scrolled
        // further is left alone.
        final int offDp = (int) Utils.convertDpToPixel(40, getActivity());
        if (viewHolder.scrollView.getScrollY() < offDp) {
            viewHolder.scrollView.scrollTo(viewHolder.scrollView.getScrollX(), offDp);
        }
    }

    private void saveWebComponentState(Bundle savedInstanceState) {
        if (webPageViewManager != null) {
            webPageViewManager.saveInstanceState(savedInstanceState);
        }
    }

    private void restoreWebComponent(Bundle savedInstanceState) {
        if (webPageViewManager != null) {
            webPageViewManager.restoreInstanceState(savedInstanceState);
        }
    }

    private void restoreProductState() {
        // Nothing happens on first creation. After recreation the quantity, pack size and agent
        // price from before are put back, and the pack size only if it still exists in the
        // product's list.
        if (savedProductState != null) {
            orderProduct.setQuantity(savedProductState.quantity);

            if (orderProduct.getPriceListProduct() != null) {
                PackSize packSize = PackSizeUtils.findPackSizeByPackageValue(orderProduct.getPriceListProduct().getPackSizes(), savedProductState.packSize);
                if (packSize != null) {
                    PackSizeUtils.checkPackSizeByPackSize(orderProduct.getPriceListProduct().getPackSizes(), packSize);
                }
            }

            orderProduct.setAgentPrice(savedProductState.agentPrice);
        }
    }

    /**
     * Hook for additional view configuration
     */
    private void additionalConfigurations() {
    }

    /**
     * Saves three decimal values as a string array; the array positions are quantity 0, agent
     * price 1 and pack size 2 in both read and write.
     */
    private static class SavedProductState implements Parcelable {

        /**
         * Must match the length of the array written in writeToParcel, or reading the array back
         * fails.
         */
        private final int DATA_TO_PARCE_COUNT = 3;
        public BigDecimal quantity;
        public BigDecimal agentPrice;
        public BigDecimal packSize;

        public SavedProductState() {
        }

        public SavedProductState(Parcel in) {
            String[] data = new String[DATA_TO_PARCE_COUNT];
            in.readStringArray(data);
            // the order needs to be the same as in writeToParcel() method
            quantity = ObjectConverter.stringToBigDecimal(data[0]);
            agentPrice = ObjectConverter.stringToBigDecimal(data[1]);
            packSize = ObjectConverter.stringToBigDecimal(data[2]);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            String[] data = new String[DATA_TO_PARCE_COUNT];

            // A null value is written as a null string, so the reading constructor sees null at
            // the same position.
            data[0] = quantity != null ? quantity.toString() : null;
            data[1] = agentPrice != null ? agentPrice.toString() : null;
            data[2] = packSize != null ? packSize.toString() : null;

            dest.writeStringArray(data);
        }

        /**
         * Required by Parcelable so getParcelable in onCreate can rebuild the object.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public SavedProductState createFromParcel(Parcel in) {
                return new SavedProductState(in);
            }

            public SavedProductState[] newArray(int size) {
                return new SavedProductState[size];
            }
        };

        /**
         * A null calculator leaves all three fields null, and restoreProductState then applies
         * those nulls.
         */
        private void prepare(RevaluationProductCalculator productCalculator) {
            if (productCalculator != null) {
                quantity = productCalculator.getQuantity();
                agentPrice = productCalculator.getAgentPrice();
                packSize = productCalculator.getActivePackSize().getPackSize();
            }
        }
    }

    @SuppressWarnings("unused")
    private class LoadedArguments {
        String documentId;
        String productId;
    }

    /**
     * Reads promotions for the single product off the main thread and applies them on the main
     * thread.
     */
    private class PromotionsLoader extends AsyncTask<HashMap<String, Object>, Void, List<Promotion>> {

        public final static String ORDER_PRODUCT_ID_KEY = "orderProductKey";
        public final static String SALES_POINT_ID_KEY = "salesPointKey";
        public final static String PRICE_LIST_ID_KEY = "pricelistKey";
        private final ObjectManager objectManager;

        @SuppressWarnings("ThisEscapedInObjectConstruction")
        public PromotionsLoader() {
            // The object manager is read at construction on the main thread, so doInBackground
            // does not call the fragment.
            objectManager = RevaluationOrderProductFragment.this.getObjectManager();
        }

        @Override
        protected List<Promotion> doInBackground(HashMap<String, Object>... params) {
            // Only the last parameter map counts; loadData passes exactly one, and missing keys
            // leave empty strings.
            String salesPointId = "";
            String orderProductId = "";
            String priceListId = "";
            for (HashMap<String, Object> promotionLoaderParam : params) {
                salesPointId = (String) promotionLoaderParam.get(SALES_POINT_ID_KEY);
                orderProductId = (String) promotionLoaderParam.get(ORDER_PRODUCT_ID_KEY);
                priceListId = (String) promotionLoaderParam.get(PRICE_LIST_ID_KEY);
            }
            List<String> productIds = new LinkedList<>();
            productIds.add(orderProductId);
            objectManager.getHelper().getCategoryDao().readCategoryIdsForProducts(order.getProducts());
            List<Promotion> promotions = objectManager.getHelper().getPromotionDao().readPromotionsForProducts(productIds, salesPointId, priceListId, Promotion.PROMO_TYPES_OPERATING_LIST);
            // A null result from the DAO becomes an empty list, so onPostExecute can always
            // iterate it.
            return promotions == null ? new ArrayList<Promotion>() : promotions;
        }

        @Override
        protected void onPostExecute(List<Promotion> promotions) {
            super.onPostExecute(promotions);

            // A detached fragment skips the setup; onDestroy also cancels the task, so this method
            // does not run after destruction.
            if (isDetached()) return;

            List<RevaluationProductCalculator> productsInList = new LinkedList<>();
            productsInList.add(orderProduct);
            // Links the loaded promotions to this product before agent promotions are enabled for
            // the configured sales points.
            objectManager.getHelper().getPromotionDao().mapPromotionsWithProducts(promotions, productsInList);

            orderProduct.enableAgentPromotionsByConfSalesPoints();
            // Sets the current quantity again after the promotions are linked.
            orderProduct.setQuantity(orderProduct.getQuantity());
            for (RevaluationProductCalculator anOrder : order.getProducts()) {
                anOrder.setOrder(order);
            }

            for (Promotion promo : orderProduct.getPromotions()) {
                promo.setActivePromoProduct(promo.getPromoProductByProductFromPromoProducts(orderProduct));
            }
            // The finder is built from the whole order and this product, which lets promotions
            // that depend on other lines be checked.
            orderProduct.setValidPromotionFinder(
                    new RevaluationValidPromotionFinder(order,
                            orderProduct));

            // The price adapter is created only here, after promotions are known.
            // onPromotionsLoaded then fills in its base price and VAT and copies the stored line
            // values.
            initListView();

            refreshPriceView();
            refreshTitle();
            onPromotionsLoaded();

            // Defaults to zero, which setMaxQuantityValue ignores, when no history sales data is
            // available.
            BigDecimal maxQuantity = BigDecimal.ZERO;
            if (getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()) {
                maxQuantity = getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao()
                        .getHistoryProductInvoiceQuantitySUM(document.getRelationsLinksHolder().salesPointId, productId);
            }
            setMaxQuantityValue(maxQuantity);

        }
    }

    /**
     * Thrown by loadData when the product has no prices in the document's price list.
     */
    private static class NoPricesException extends Exception {
    }
}
