/*
 * Loads one product of a return document in the background, shows it for editing and writes the
 * whole document back when the user confirms. onViewCreated sets up the progress view and
 * pack-size adapter, then starts DataLoader. DataLoader reads the document, price list, maximum
 * returnable quantity, product and pack sizes, and hands them to onDataLoaded on the main thread.
 * From then on, quantityValueManager holds the quantity. The buttons, the text field and the
 * pack-size buttons change it through the manager, and onNumberValueChanged copies each new value
 * into the ReturnProduct and the field. The checked pack size and the quantity survive recreation
 * as strings in the saved bundle and are reapplied only after loading finishes.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.entity.data.ReturnProduct;
import net.jalraro.eorder2.exception.DataBaseDataLoadingException;
import net.jalraro.eorder2.helper.EditTextChangedListener;
import net.jalraro.eorder2.manager.HistorySalesViewManager;
import net.jalraro.eorder2.manager.NumberValueManager;
import net.jalraro.eorder2.manager.WebPageViewManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.ui.adapter.PackageAdapter;
import net.jalraro.eorder2.ui.widget.SoftKeyboardHandledLinearLayout;
import net.jalraro.eorder2.util.DocumentProductUtils;
import net.jalraro.eorder2.util.OnTouchContinuousListener;
import net.jalraro.eorder2.util.PackSizeUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.viewholder.ReturnOrderProductWindowViewHolder;

/**
 * Acts as four listeners at once: for the quantity manager, the pack-size buttons, the
 * soft-keyboard layout and the quantity field's text.
 */
public class ReturnOrderProductFragment extends BaseFragment implements NumberValueManager.OnNumberValueChangedListener, PackageAdapter.OnPackageSizeChangedListener, SoftKeyboardHandledLinearLayout.OnSoftKeyboardStateChangedListener, TextWatcher {

    /**
     * The return document argument is read by DataLoader. The product id argument is also used for
     * the web URL and the sales-history bundle.
     */
    public static final String ARG_RETURN_DOCUMENT_ID = "return_document_id";
    public static final String ARG_PRODUCT_ID = "product_id";
    /**
     * Both saved values are stored as BigDecimal strings and parsed back with new BigDecimal.
     */
    private static final String SAVED_ARG_CHECKED_PACKSIZE = "packSize";
    private static final String SAVED_ARG_QUANTITY = "quantity";
    private ProgressViewChangingManager progressViewChangingManager;
    private DataLoader dataLoader;
    /**
     * Starts with all fields null and is replaced as a whole in onDataLoaded, so code that runs
     * before loading finishes must expect nulls.
     */
    private LoadedData loadedData = new LoadedData();
    private ReturnOrderProductWindowViewHolder viewHolder;
    private PackageAdapter packageAdapter;
    private boolean isWebInfoFunctionEnabled;
    /**
     * Kept from onCreate because the saved values can only be applied after the asynchronous load
     * has produced the product and pack sizes.
     */
    private Bundle savedInstanceState;
    /**
     * Holds the current quantity; its limits and multiplier are set in initQuantityValueManager.
     */
    private final NumberValueManager quantityValueManager = new NumberValueManager();
    private HistorySalesViewManager historiesDisplayingComponent;
    private WebPageViewManager webPageViewManager;
    private View mainView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        // Read once per creation; onCreateOptionsMenu uses it to pick between the product-info
        // button and the web items.
        isWebInfoFunctionEnabled = getSettingsPreferences().getSettings().isWebInfoFunctionEnabled;
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        viewHolder = new ReturnOrderProductWindowViewHolder(getActivity(), container);

        return viewHolder.mainView;
    }

    @Override
    public void onViewCreated(View mainView, Bundle savedInstanceState) {
        super.onViewCreated(mainView, savedInstanceState);
        // The progress manager must exist before the loader starts, because onPreExecute calls
        // startProgress. The web manager is created after execute but before onPostExecute can run
        // on this same thread, so restoreWebView finds it set.
        initProgressViewChangingManager();
        initPackageAdapter();
        loadReturnDocument();
        initWebPageComponent();
        setUpKeyboardListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute. onPostExecute also
        // checks for a missing activity in case the result is already posted.
        if (dataLoader != null) {
            dataLoader.cancel(true);
        }
        if (historiesDisplayingComponent != null) {
            historiesDisplayingComponent.dispose();
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open web page takes the back press before the normal handling.
        if (webPageViewManager != null && webPageViewManager.isWebOpen()) {
            webPageViewManager.closeWebView();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.ok:
                // Focus leaves the quantity field before the document is written.
                clearCurrentFocus();
                onSubmitButtonClicked();
                return true;
            case R.id.open_web:
                // The web items are visible only when the web function is on, so
                // webPageViewManager has been created by then.
                webPageViewManager.openWebView();
                return true;
            case R.id.close_web:
                webPageViewManager.closeWebView();
                return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the web function is off, the product-info item is shown and both web items are
        // hidden. When it is on and the page is open and enabled, only close_web shows and ok is
        // hidden. When the page is enabled but closed, open_web and ok show. In the other cases
        // the defaults below stay: open_web is visible.
        inflater.inflate(R.menu.order_product_add, menu);
        inflater.inflate(R.menu.web_view, menu);
        menu.findItem(R.id.open_web).setVisible(true);
        menu.findItem(R.id.close_web).setVisible(false);
        menu.findItem(R.id.menu_btn_product_info).setVisible(!isWebInfoFunctionEnabled);

        if (!isWebInfoFunctionEnabled) {
            menu.findItem(R.id.open_web).setVisible(false);
            menu.findItem(R.id.close_web).setVisible(false);
        } else {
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
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pack size is saved by its numeric value, and restoring looks it up by that value in
        // the reloaded list.
        PackSize checkedPackSize = PackSizeUtils.findCheckedPackSize(loadedData.packSizes);
        if (checkedPackSize != null) {
            outState.putString(SAVED_ARG_CHECKED_PACKSIZE, checkedPackSize.getPackSize().toString());
        }
        if (loadedData.product != null) {
            // The product's quantity is kept equal to the manager's value by onNumberValueChanged,
            // so it is the one saved. Before loading, product is null and nothing is saved.
            outState.putString(SAVED_ARG_QUANTITY, loadedData.product.getQuantity().toString());
        }
        if (webPageViewManager != null) {
            webPageViewManager.saveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    // --------------- callbacks

    @Override
    public void onNumberValueChanged(BigDecimal newValue) {
        // Runs on every manager change and once directly at the end of initQuantityValueManager.
        // It needs loadedData.product, so it only runs after loading.
        loadedData.product.setQuantity(newValue);
        packageAdapter.setQuantityToMultiply(newValue);
        // Rewrites the field in the shared quantity format. Because this fragment is a TextWatcher
        // on it, afterTextChanged then runs as well.
        refreshQuantityEditText();
    }

    @Override
    public void onPackageButtonClicked(PackSize packSize) {
        // Multiplying mode is on while the soft keyboard is shown. For example, if the typed
        // quantity is 3 and the 12 pack is tapped, the multiplier becomes 12 and the value becomes
        // 36. Without the keyboard, only the multiplier changes.
        if (packageAdapter.isMulplyingMode()) {
            quantityValueManager.setMultiplier(packSize.getPackSize());
            quantityValueManager.setValue(packageAdapter.getQuantityToMultiply().multiply(packSize.getPackSize()));
            Utils.hideSoftKeyboard(getActivity());
        } else {
            quantityValueManager.setMultiplier(packSize.getPackSize());
        }
    }

    @Override
    public void onSoftKeyboardShown(boolean isShowing) {
        // Switches the adapter between multiplying and plain mode and redraws the buttons to
        // match.
        packageAdapter.setMulplyingMode(isShowing);
        packageAdapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty field counts as zero. Any other text is parsed as a BigDecimal, and the adapter
        // uses it as the amount to multiply by a pack size.
        BigDecimal quantityNumber = (s.length() == 0 ? BigDecimal.ZERO : new BigDecimal(s.toString()));

        // Guards the case where the watcher fires before the adapter exists.
        if (packageAdapter != null) {
            packageAdapter.setQuantityToMultiply(quantityNumber);
            packageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Required by TextWatcher. Only afterTextChanged is used.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Required by TextWatcher. Only afterTextChanged is used.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private void initProgressViewChangingManager() {
        progressViewChangingManager = new ProgressViewChangingManager(viewHolder.contentView, viewHolder.progressBar);
    }

    /**
     * Kept in a field so onDetach can cancel it.
     */
    private void loadReturnDocument() {
        dataLoader = new DataLoader();
        dataLoader.execute();
    }

    private void initWebPageComponent() {
        webPageViewManager = new WebPageViewManager(getCustomActivity(), viewHolder.productWeb, viewHolder.contentView);
        // The page address comes from the settings for the product id given in the arguments.
        webPageViewManager.setWebUrl(getSettings().getProductUrl(getArguments().getString(ARG_PRODUCT_ID)));
        // Rebuilds the menu now that webPageViewManager exists, so the web items reflect its
        // state.
        getActivity().invalidateOptionsMenu(); // show / hide web menu items
    }

    private void setUpKeyboardListener() {
        viewHolder.contentView.setOnSoftKeyboardStateChangedListener(this);
    }

    /**
     * The saved quantity is put on the product first because initQuantityValueManager reads it
     * from there. The field is filled before initQuantityViewCallbacks attaches the text
     * listeners, so the first text is not fed back into the manager.
     */
    private void onDataLoaded(LoadedData loadedData) {
        this.loadedData = loadedData;
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_ARG_QUANTITY)) {
            loadedData.product.setQuantity(new BigDecimal(savedInstanceState.getString(SAVED_ARG_QUANTITY)));
        }
        initHistorySalesTable();
        initStaticViewContent();
        initQuantityValueManager();
        setUpPackageAdapter();
        refreshQuantityEditText();
        initQuantityViewCallbacks();
        restoreWebView();
    }

    private void initStaticViewContent() {
        // The second line joins the product id and the barcode with a comma.
        viewHolder.productName.setText(loadedData.product.getProduct().getName());
        viewHolder.productDetails1.setText(loadedData.product.getProduct().getProductId()
                + ", " + loadedData.product.getProduct().getBarcode());
        // The comment row appears only when a price-list product exists and its comment is not
        // empty.
        if (loadedData.product.getProduct().getPriceListProduct() != null && !StringUtils.isEmpty(loadedData.product.getProduct().getPriceListProduct().getComment())) {
            viewHolder.prodCommentContainerView.setVisibility(View.VISIBLE);
            viewHolder.productComment.setText(getSalesApplication().getString(R.string.comment) + ": " + loadedData.product.getProduct().getPriceListProduct().getComment());
        } else {
            viewHolder.prodCommentContainerView.setVisibility(View.GONE);
        }
        // The maximum is null when the price list shows all products, and then the label is
        // hidden.
        ViewUtils.setVisibility(viewHolder.maxQuantity, loadedData.maxQuantity != null);
        if (loadedData.maxQuantity != null) {
            viewHolder.maxQuantity.setText(getString(R.string.max_qnt) + ": " + Utils.getInstance().formatQuantity(loadedData.maxQuantity) + " " + loadedData.product.getProduct().getUnit());
        }
    }

    private void initHistorySalesTable() {
        Bundle bundle = new Bundle();
        // Passes the product and sales point ids to the history view. onDetach later disposes of
        // this component.
        bundle.putString("product_id", getArguments().getString(ARG_PRODUCT_ID));
        bundle.putString("salespoint_id", loadedData.document.getSalesPoint().getSalesPointId());

        historiesDisplayingComponent = new HistorySalesViewManager(getCustomActivity(), viewHolder.historySalesContainer, bundle);
        historiesDisplayingComponent.start();
    }

    private void initQuantityValueManager() {
        // Zero is allowed because a zero quantity removes the product on submit. The maximum is
        // not tied to the multiplier, and typed values need not be multiples of the pack size.
        quantityValueManager.setZeroQuantityAvailable(true);
        quantityValueManager.setMaxValueRestrictedByMultiplier(false);
        quantityValueManager.setValueCanBeSettedWithoutMultiplierRestriction(true);

        // With no sales history the loader sets a maximum of zero, so only zero can be entered. A
        // null maximum sets no limit here.
        if (loadedData.maxQuantity != null) {
            quantityValueManager.setMaxValue(loadedData.maxQuantity);
        }
        quantityValueManager.setMinValue(BigDecimal.ZERO);
        quantityValueManager.setValue(loadedData.product.getQuantity());

        // The multiplier comes from the saved pack size if it is still in the list. Otherwise it
        // is the default pack size, otherwise the first. For example, sizes 1, 6 and 24 with no
        // default give 1. A saved size that is missing leaves the multiplier unset.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_ARG_CHECKED_PACKSIZE)) {
            BigDecimal packSizeNumber = new BigDecimal(savedInstanceState.getString(SAVED_ARG_CHECKED_PACKSIZE));
            if (PackSizeUtils.findPackSizeByPackageValue(loadedData.packSizes, packSizeNumber) != null) {
                quantityValueManager.setMultiplier(packSizeNumber);
            }
        } else {
            PackSize defaultPackSize = PackSize.findDefaultPackSize(loadedData.packSizes);
            if (defaultPackSize != null) {
                quantityValueManager.setMultiplier(defaultPackSize.getPackSize());
            } else if (!Utils.isCollectionEmpty(loadedData.packSizes)) {
                quantityValueManager.setMultiplier(loadedData.packSizes.get(0).getPackSize());
            }
        }

        // The listener is attached after setValue so the setup does not call back. The direct call
        // then syncs the product, adapter and field once.
        quantityValueManager.setOnNumberValueChangedListener(this);
        onNumberValueChanged(quantityValueManager.getValue());
    }

    private void initQuantityViewCallbacks() {
        // One listener serves both buttons and chooses the direction by view id. Each step goes
        // through the manager, which enforces the limits.
        final OnTouchContinuousListener touchListener = new OnTouchContinuousListener(500, 300) {
            @Override
            public void onTouchRepeat(View v) {
                switch (v.getId()) {
                    case R.id.abtn_increase_quantity:
                        quantityValueManager.increaseValue();
                        break;
                    case R.id.abtn_decrease_quantity:
                        quantityValueManager.decreaseValue();
                        break;
                }
            }
        };
        viewHolder.decreaseQuantityBtn.setOnTouchListener(touchListener);
        viewHolder.increaseQuantityBtn.setOnTouchListener(touchListener);
        // Typed text goes into the manager, with empty text meaning zero. The manager's callback
        // then rewrites the field in the formatted form.
        new EditTextChangedListener(getActivity(), viewHolder.quantity)
                .setOnTextChangedListener(new EditTextChangedListener.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(EditText editText, String text) {
                        if (text == null || text.isEmpty()) {
                            quantityValueManager.setValue(BigDecimal.ZERO);
                        } else {
                            quantityValueManager.setValue(new BigDecimal(text));
                        }

                    }
                });
        // Keeps the adapter's multiply quantity in step with the field as it is edited.
        viewHolder.quantity.addTextChangedListener(this);
    }

    private void restoreWebView() {
        if (webPageViewManager != null) {
            // Receives the bundle from onCreate, which is null on a fresh start.
            webPageViewManager.restoreInstanceState(savedInstanceState);
        }
    }

    private void initPackageAdapter() {
        packageAdapter = new PackageAdapter(getActivity(), viewHolder.packSizesContainer);
        packageAdapter.setOnPackageSizeChangedListener(this);
    }

    /**
     * Checks one pack size using the same priority as the multiplier: saved, then default, then
     * first. If the saved value is not in the list, none is checked. An empty or null list leaves
     * the adapter untouched.
     */
    private void setUpPackageAdapter() {
        if (!Utils.isCollectionEmpty(loadedData.packSizes)) {
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_ARG_CHECKED_PACKSIZE)) {
                BigDecimal packSizeNumber = new BigDecimal(savedInstanceState.getString(SAVED_ARG_CHECKED_PACKSIZE));
                PackSize restoredPackSize = PackSizeUtils.findPackSizeByPackageValue(loadedData.packSizes, packSizeNumber);
                if (restoredPackSize != null) {
                    PackSizeUtils.checkPackSizeByPackSize(loadedData.packSizes, restoredPackSize);
                }
            } else {
                PackSize defaultPackSize = PackSize.findDefaultPackSize(loadedData.packSizes);
                if (defaultPackSize == null) { //when default package not specified define first
                    loadedData.packSizes.get(0).setChecked(true);
                } else {
                    defaultPackSize.setChecked(true);
                }
            }

            packageAdapter.setPackSizes(loadedData.packSizes);
            packageAdapter.notifyDataSetChanged();
        }
    }

    private void refreshQuantityEditText() {
        viewHolder.quantity.setText(Utils.getInstance().formatQuantity(quantityValueManager.getValue()));
    }

    private void onSubmitButtonClicked() {
        // A submit before loading finishes does nothing.
        if (loadedData.product == null || loadedData.document == null) {
            return;
        }
        if (loadedData.product.getQuantity().compareTo(BigDecimal.ZERO) == 0) { // a product with zero quantity is removed from the document
            DocumentProductUtils.deleteProductFromListByProductId(loadedData.document.getProducts(), loadedData.product.getProductId());
        }
        // Writes the whole document, including a product line added by the loader, then returns
        // RESULT_OK to the calling screen.
        getObjectManager().getHelper().getReturnDocumentDao().replaceReturnDocument(loadedData.document);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private void clearCurrentFocus() {
        final View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }

    /**
     * Main-thread copy of what the screen needs after loading.
     */
    private static class LoadedData {
        private ReturnDocument document;
        private BigDecimal maxQuantity;
        private List<PackSize> packSizes;
        private ReturnProduct product;
    }

    /**
     * Background result. The price list and the exception are used only inside DataLoader and are
     * not copied to LoadedData.
     */
    private static class DataLoadingResult {
        private ReturnDocument document;
        private PriceList priceList;
        private BigDecimal maxQuantity;
        private List<PackSize> packSizes;
        private ReturnProduct product;
        private DataBaseDataLoadingException loadingException;
    }

    private class DataLoader extends AsyncTask<Void, Void, DataLoadingResult> {
        /**
         * These are initialised when DataLoader is constructed on the main thread, so
         * doInBackground does not call getArguments or getHelper.
         */
        private final String returnDocumentId = getArguments().getString(ARG_RETURN_DOCUMENT_ID);
        private final String productId = getArguments().getString(ARG_PRODUCT_ID);
        private final DbHelper dbHelper = getObjectManager().getHelper();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressViewChangingManager.startProgress();
        }

        @Override
        protected DataLoadingResult doInBackground(Void... params) {
            DataLoadingResult r = new DataLoadingResult();
            // A null return makes onPostExecute close the activity. A missing document is also
            // reported to CrashReporter.
            r.document = dbHelper.getReturnDocumentDao().readReturnDocument(returnDocumentId);


            if (r.document == null) {
                CrashReporter.sendException(new NullPointerException("Not able to load return document in return document product order window"));
                return null;
            }
            r.priceList = dbHelper.getPriceListDao().readPriceList(r.document.getRelationsLinksHolder().priceListId);
            if (r.priceList == null) {
                return null;
            }

            // The maximum is null (no limit) when the price list returns all products. Otherwise
            // it is the sum of invoiced quantities for this sales point and product, or zero if
            // history data is unavailable.
            if (r.priceList.isReturnShowAllPriceListProducts()) {
                r.maxQuantity = null;
            } else {
                if (getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()) {
                    r.maxQuantity = getObjectManager().getHistorySalesDataBaseManager()
                            .getHistorySalesDao()
                            .getHistoryProductInvoiceQuantitySUM(r.document.getSalesPoint().getSalesPointId(), productId);
                } else {
                    r.maxQuantity = BigDecimal.ZERO;
                }
            }

            // A missing product is returned as a PRODUCT loading error rather than null, so the
            // user sees a toast before the screen closes.
            Product product = dbHelper.getProductDao().readProduct(productId);
            if (product == null) {
                r.loadingException = new DataBaseDataLoadingException(DataBaseDataLoadingException.DataLoadingType.PRODUCT);
                return r;
            }
            // An existing line is reused so its quantity is kept. A new line is appended to the
            // in-memory document and stays there only if the user submits.
            final ReturnProduct productFromList = DocumentProductUtils.getProductFromListById(r.document.getProducts(), productId); // check if product is already in the document
            final boolean inList = productFromList != null;
            if (inList) {
                r.product = productFromList;
                r.product.setProduct(product);
            } else {
                r.product = new ReturnProduct(product);
                r.document.getProducts().add(r.product);
            }
            PriceListProduct priceListProduct = dbHelper.getPriceListProductDao().readPriceListProduct(productId, r.document.getRelationsLinksHolder().priceListId);
            r.product.getProduct().setPriceListProduct(priceListProduct);
            if (!inList && priceListProduct != null && priceListProduct.getMinOrderQuantity() != null && priceListProduct.getMinOrderQuantity().compareTo(BigDecimal.ZERO) > 0) {
                r.product.setQuantity(priceListProduct.getMinOrderQuantity());
            }
            // packSizes stays null when there is no price-list product, and setUpPackageAdapter
            // then skips the adapter.
            if (priceListProduct != null) {
                r.packSizes = priceListProduct.getPackSizes();
            }

            return r;
        }

        @Override
        protected void onPostExecute(final DataLoadingResult result) {
            super.onPostExecute(result);
            // The fragment is no longer attached, so the result is dropped.
            if (getActivity() == null) {
                return;
            }
            if (result == null) {
                getActivity().finish();
                return;
            }

            // Only the PRODUCT type is handled. In every error case the method returns here and
            // the progress view is not ended.
            if (result.loadingException != null) {
                switch (result.loadingException.getDataLoadingType()) {
                    case PRODUCT:
                        onProductNotLoaded();
                        break;
                }
                return;
            }

            // The progress view ends before the views are filled.
            progressViewChangingManager.endProgress();
            final LoadedData loadedData = new LoadedData();
            loadedData.document = result.document;
            loadedData.maxQuantity = result.maxQuantity;
            loadedData.packSizes = result.packSizes;
            loadedData.product = result.product;
            onDataLoaded(loadedData);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Ends the progress view here because onPostExecute does not run after cancellation.
            progressViewChangingManager.endProgress();
        }

        private void onProductNotLoaded() {
            Toast.makeText(getActivity(), R.string.no_product_anymore, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }
}
