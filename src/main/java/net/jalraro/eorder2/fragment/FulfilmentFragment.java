/*
 * Lets the user review and edit the products of one stored order, with registered stock per
 * product, then writes the order and its stock document back to the database. Loading runs as a
 * chain of background tasks: DataLoader reads the order, stock document, price list and catalogs,
 * ProductLoader then fetches products in two pages, and ProductsAdditionalDataLoading finally
 * attaches promotions, after which committing is enabled. Edits made in the list or in
 * OrderProductAddActivity are kept in SavedProductState parcels across recreation and re-applied
 * after each load stage. Search text and enabled catalogs pass between screen instances through
 * shared static data and application state.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.behavior.Searchable;
import net.jalraro.eorder2.data.dao.CatalogDao;
import net.jalraro.eorder2.dialog.TableAlertDialogFragment;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.AndOrOperator;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.HistorySale;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.data.StockProduct;
import net.jalraro.eorder2.manager.ListInstanceStateRestoringManager;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.SearchViewManager;
import net.jalraro.eorder2.manager.ShowHideViewManager;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.ui.adapter.CatalogAdapter;
import net.jalraro.eorder2.ui.adapter.FulfilmentAdapter;
import net.jalraro.eorder2.ui.widget.TwoWayView;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CategoryProductActivitiesSharedData;
import net.jalraro.eorder2.util.FulfilmentListItemUtils;
import net.jalraro.eorder2.util.HistorySaleUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.PackSizeUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.StockProductUtils;
import net.jalraro.eorder2.util.SwipeDetector;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ValidPromotionFinder;

public class FulfilmentFragment extends BaseFragment implements Searchable, AbsListView.OnScrollListener, BarcodeScanner.OnBarcodeScanningActionChangedListener, View.OnClickListener, CatalogAdapter.OnCatalogsChangedListener {
    /**
     * Argument keys read by the loader tasks: the category narrows the product query, and the
     * order document id selects the order read from the database.
     */
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_ORDER_DOCUMENT_ID = "order_document_id";
    /**
     * Bundle keys written by onSaveInstanceState and read back only once the asynchronous loads
     * deliver products and catalogs.
     */
    public static final String SAVED_PRODUCT_STATES = "saved_product_states";
    public static final String SAVED_ARG_ENABLED_CATALOGS = "enabled_catalogs";
    /**
     * Size of the first product page; the second request starts at this offset and asks for
     * everything after it.
     */
    private static final int DEFAULT_PRODUCTS_PAGE_SIZE = 50;
    /**
     * Request code for OrderProductAddActivity, started on a long press; onActivityResult acts
     * only on results with this code, but passes every result on to the barcode scanner.
     */
    private static final int REQUEST_CODE_ORDER_PRODUCT = 196;
    private Utils utils;
    private View mainView;
    private BarcodeScanner barcodeScanner;
    private ShowHideViewManager searchBarShowHideManager;
    private LoadedData loadedData;
    private boolean isStockRegisteringFunctionEnabled;
    private DataLoader dataLoader;
    private ProductLoader productsDataLoader;
    private FulfilmentAdapter fulfilmentAdapter;
    /**
     * Kept from onCreate because saved states are applied only when the asynchronous loads finish,
     * and onActivityResult edits the product states stored in it.
     */
    private Bundle savedInstanceState;
    private SearchViewManager searchViewManager;
    private MenuItem commitBtn;
    private MenuItem addAllBtn;
    private TableAlertDialogFragment fulfilmentConfirmationDialog;
    /**
     * Result of the last order product window; it stays set after being applied, so each later
     * onProductsDataLoaded call applies it again.
     */
    private OrderProducActivityResultState orderProductActivityResultState;
    /**
     * Product IDs edited in the order product window; readProductsStates marks their saved states
     * so their promotion is re-applied on restoration.
     */
    private Collection<String> productIdsChangedFromOrderProductWindow = new HashSet<>();
    /**
     * Set once the first product page has been delivered; before that an order product result is
     * only stored and applied later by onProductsDataLoaded.
     */
    private boolean isFragmentDataLoaded;
    private ProductsAdditionalDataLoading productsAdditionalDataLoading;
    private NumberFormat priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
    /**
     * Stays true until ProductLoader sees a later page or an empty page; while true the add-all
     * button is disabled and the search bar is invisible.
     */
    private boolean isMoreProductsToLoad = true;
    /**
     * Set after promotions are attached to the products; the commit button is enabled only then.
     */
    private boolean isAllDataLoaded = false;
    private final ViewHolder viewHolder = new ViewHolder();
    private CatalogAdapter catalogAdapter;
    /**
     * Pixel height used as the list's top padding while the catalog bar is shown.
     */
    private int CATALOGS_BAR_HEIGHT;
    private ShowHideViewManager catalogBarShowHideManager;

    /**
     * The scanner and the catalog adapter are created before the view exists, so onViewCreated can
     * attach the adapter to the bar; the stock-registering setting is read once here and decides
     * whether the confirmation dialog shows a stock row.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        utils = Utils.getInstance();
        isStockRegisteringFunctionEnabled = getSalesApplication().getSettingsPreferences().getSettings().isClientStockFunctionEnabled;
        barcodeScanner = new BarcodeScanner(this);
        barcodeScanner.setOnBarcodeScanningActionChangedListener(this);

        catalogAdapter = new CatalogAdapter(getActivity());
        catalogAdapter.setOnCatalogsChangedListener(this);
        CATALOGS_BAR_HEIGHT = getResources().getDimensionPixelSize(R.dimen.catalogs_bar_height);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu run, which keeps the commit and add-all items for
        // refreshActionBarButtonsState.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_fulfilment, container, false);
        return mainView;
    }

    /**
     * Views are looked up first because the show-hide managers and setUpSearch use the view
     * holder; loadData then starts the chain of tasks that ends in onDataLoaded.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareViewHolderViews();
        catalogBarShowHideManager = new ShowHideViewManager(viewHolder.catalogsBar, 1);
        viewHolder.catalogsBar.setAdapter(catalogAdapter);
        setUpSearch();
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The confirmation dialog is dismissed on pause, so pressing commit again rebuilds it from
        // the current values.
        if (fulfilmentConfirmationDialog != null) {
            fulfilmentConfirmationDialog.dismiss();
        }
    }

    /**
     * Stores the search text and committed query in static shared data and the enabled catalog IDs
     * in application state; setUpSearch and restoreCatalogsStates of the next instance read them
     * when there is no saved instance state.
     */
    @Override
    public boolean onBackPressed() {
        CategoryProductActivitiesSharedData.searchQuery = searchViewManager.getSearchText();
        CategoryProductActivitiesSharedData.commitedSearchQuery = searchViewManager.getCommitedSearch();
        if (catalogAdapter != null) {
            getApplicationStateHolder().putValue("enabled_catalog_ids", catalogAdapter.getEnabledCatalogIds());
        }
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces the enabled catalogs unless the saved instance state holds them: with nothing stored
     * under enabled_catalog_ids an empty list is passed.
     */
    protected void restoreCatalogsStates() {
        // Catalog IDs in the bundle win: setUpCatalogListView has already applied them, so the
        // stored preference set is skipped.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_ARG_ENABLED_CATALOGS)) {
            return;
        }
        // The preference set has no order; it is copied into a list only because the adapter takes
        // one.
        Set<String> enabledCatalogsIds = getApplicationStateHolder().getPreferences().getStringSet("enabled_catalog_ids", null);
        if (enabledCatalogsIds != null && enabledCatalogsIds.size() > 0) {
            List<String> list = new ArrayList<>(enabledCatalogsIds.size());
            list.addAll(enabledCatalogsIds);
            catalogAdapter.setEnabledCatalogsByCatalogIds(list);
        } else {
            catalogAdapter.setEnabledCatalogsByCatalogIds(new ArrayList<String>(0));
        }
        catalogAdapter.notifyDataSetChanged();
    }

    private void setUpSearch() {
        searchViewManager = new SearchViewManager(getActivity(), viewHolder.searchView);
        searchViewManager.setSearchable(this);
        // With a saved bundle the search view restores itself; otherwise the committed query of
        // the previous instance is set without submitting, and the view is expanded when that
        // query is not empty.
        if (savedInstanceState != null) {
            searchViewManager.restoreInstanceState(savedInstanceState);
        } else {
            searchViewManager.setCommitedSearch(CategoryProductActivitiesSharedData.commitedSearchQuery, false);
            if (!Utils.isStringEmpty(CategoryProductActivitiesSharedData.commitedSearchQuery)) {
                viewHolder.searchView.setIconified(false);
            }
        }
        viewHolder.barcodeBtn.setOnClickListener(this);
        searchBarShowHideManager = new ShowHideViewManager(viewHolder.searchBar, 2);
        // With clipping to padding off and a 60dp bottom padding, the last row can scroll 60dp
        // above the list's bottom edge while rows still draw in the padding area.
        viewHolder.fulfilmentList.setClipToPadding(false);
        viewHolder.fulfilmentList.setPadding(viewHolder.fulfilmentList.getPaddingLeft(), viewHolder.fulfilmentList.getPaddingTop(), viewHolder.fulfilmentList.getPaddingRight(), (int) Utils.convertDpToPixel(60, getActivity()));
    }

    /**
     * Called from onCreateOptionsMenu and after each load stage, in whichever order these happen,
     * so it returns early until both menu items exist.
     */
    private void refreshActionBarButtonsState() {
        if (addAllBtn == null || commitBtn == null) {
            return;
        }

        addAllBtn.setEnabled(false);
        // Add-all and the search bar become usable only after the last product page; disabled
        // icons are drawn at alpha 50 of 255.
        if (isMoreProductsToLoad) {
            addAllBtn.setEnabled(false);
            addAllBtn.getIcon().setAlpha(50);
            viewHolder.searchBar.setVisibility(View.INVISIBLE);
        } else {
            addAllBtn.setEnabled(true);
            addAllBtn.getIcon().setAlpha(255);
            viewHolder.searchBar.setVisibility(View.VISIBLE);
        }

        // Commit depends on isAllDataLoaded, which is set only after promotions are attached.
        if (isAllDataLoaded) {
            commitBtn.setEnabled(true);
            commitBtn.getIcon().setAlpha(255);
        } else {
            commitBtn.setEnabled(false);
            commitBtn.getIcon().setAlpha(50);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fulfilment_list, menu);
        // Two menu resources are inflated into one menu; the product-info item from them is hidden
        // right after.
        inflater.inflate(R.menu.order_product_add, menu);
        addAllBtn = menu.findItem(R.id.addAll);


        commitBtn = menu.findItem(R.id.ok);
        menu.findItem(R.id.menu_btn_product_info).setVisible(false);
        // Data may already have loaded before the menu was created, so button state is synced here
        // as well.
        refreshActionBarButtonsState();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no task
        // callback touches the destroyed view.
        super.onDestroyView();
        if (dataLoader != null) {
            dataLoader.cancel(true);
        }
        if (productsDataLoader != null) {
            productsDataLoader.cancel(true);
        }
        if (productsAdditionalDataLoading != null) {
            productsAdditionalDataLoading.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ok:
                // Focus is cleared from the focused view before the confirmation dialog counts the
                // items.
                View currentFocusView = getActivity().getCurrentFocus();
                if (currentFocusView != null) {
                    currentFocusView.clearFocus();
                }
                showSubmitOrderDialog();
                return true;
            case R.id.addAll:
                // Toggles: when every listed product is in the order all of them are removed,
                // otherwise all are added; with an empty list isAllProductsInCart returns true and
                // the removal loop does nothing.
                if (isAllProductsInCart()) {
                    removeAllProductsFromCart();
                } else {
                    addAllProductsToCart();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // readProductsStates may return null here; restoreSavedProductStates treats a null list
        // like having no states.
        outState.putParcelableArrayList(SAVED_PRODUCT_STATES, (ArrayList) readProductsStates());
        ListInstanceStateRestoringManager.saveInstanceState(viewHolder.fulfilmentList, outState);
        if (searchViewManager != null) {
            searchViewManager.saveInstanceState(outState);
        }
        if (catalogAdapter != null) {
            outState.putStringArrayList(SAVED_ARG_ENABLED_CATALOGS, (ArrayList<String>) catalogAdapter.getEnabledCatalogIds());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ORDER_PRODUCT) {
            // On success the returned data is stored and also written into the bundle's saved
            // product states, so a restoration still pending uses the edited values.
            if (resultCode == Activity.RESULT_OK) {
                OrderProductFragment.TransferableData td = data.getExtras().getParcelable("result_object");
                orderProductActivityResultState = new OrderProducActivityResultState(true, td);
                changeValuesForProductSavedState(td);
            } else {
                orderProductActivityResultState = new OrderProducActivityResultState(false, null);
            }
            // If the first page has not arrived yet, onProductsDataLoaded applies the stored
            // result instead; there quantity is not taken from the result but from the saved state
            // updated above.
            if (isFragmentDataLoaded) {
                applyOrderProductActivityResponseToFulfilmentItem(true);
            }
        }
        Log.i("eorder", "onActivityResult creatdd");
        // Every result, not only this request code, reaches the barcode scanner, which reports
        // scans through onBarcodeScanningActionChanged.
        barcodeScanner.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSearchClose() {
        if (fulfilmentAdapter != null) {
            fulfilmentAdapter.setSearchQuery(null);
            fulfilmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSearchSubmit(String query) {
        // Before the adapter exists the query is only recorded as committed; onProductsDataLoaded
        // hands it to the adapter once products arrive.
        if (fulfilmentAdapter != null) {
            fulfilmentAdapter.setSearchQuery(query);
            fulfilmentAdapter.notifyDataSetChanged();
        } else {
            searchViewManager.setCommitedSearch(query, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Both bars follow list scrolling; the adapter is never null here because this listener is
        // registered in loadView after the adapter is created.
        searchBarShowHideManager.onScrollStateChanged(view, scrollState);
        catalogBarShowHideManager.onScrollStateChanged(view, scrollState);

        fulfilmentAdapter.removeFocuses();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        searchBarShowHideManager.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        catalogBarShowHideManager.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onBarcodeScanningActionChanged(int requestCode, BarcodeScanner.ScanningStatus status, BarcodeScanner.ScanningResult result) {
        if (status == BarcodeScanner.ScanningStatus.SUCCESS) {
            // Passing true submits the query, so onSearchSubmit filters the list by the scanned
            // code; the view is expanded so the code stays visible.
            viewHolder.searchView.setQuery(result.content, true);
            viewHolder.searchView.setIconified(false);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(viewHolder.barcodeBtn)) {
            barcodeScanner.startScanning();
        }
    }

    @Override
    public void onCatalogsChanged(List<Catalog> enabledCatalogs) {
        // Called by the catalog adapter when the set of enabled catalogs changes; the list is
        // refiltered by the new set.
        fulfilmentAdapter.setEnabledCatalogs(enabledCatalogs);
        fulfilmentAdapter.notifyDataSetChanged();
    }

    private void prepareViewHolderViews() {
        viewHolder.findViews(getView());
    }

    /**
     * Runs in two modes: with onlyAdditionalData false after each product page, matching the given
     * products, and with true and no products after promotions are attached, walking the order's
     * own products instead. Without saved states it only refreshes the list.
     */
    private void restoreSavedProductStates(boolean onlyAdditionalData, List<OrderProduct> products) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(SAVED_PRODUCT_STATES)) {
            fulfilmentAdapter.notifyDataSetChanged();
            return;
        }
        List<SavedProductState> savedStates = savedInstanceState.getParcelableArrayList(SAVED_PRODUCT_STATES);
        if (savedStates == null || savedStates.size() == 0) {
            return;
        }
        // Keyed by product ID; if two states share an ID, the later one wins.
        Map<String, SavedProductState> savedStatesMap = new HashMap<>(savedStates.size());
        for (SavedProductState savedState : savedStates) {
            savedStatesMap.put(savedState.productId, savedState);
        }
        List<OrderProduct> notInCartItems = new ArrayList<>();
        List<OrderProduct> inCartItems = new ArrayList<>();
        if (!Utils.isCollectionEmpty(products)) {
            for (OrderProduct orderProduct : products) {
                SavedProductState savedState = savedStatesMap.get(orderProduct.getProductId());
                if (savedState == null) {
                    continue;
                }

                // Pack size and quantity are restored only on the product-page pass; the
                // additional pass sets quantity again once promotions exist.
                if (!onlyAdditionalData) {
                    orderProduct.checkPackSizeByValue(savedState.packSize);
                    orderProduct.setPureQuantity(savedState.quantity);
                }
                orderProduct.setComment(savedState.comment);

                // On this pass a saved promotion is re-applied only for products edited in the
                // order product window; the additional pass re-applies every saved promotion it
                // can find.
                if (savedState.isChangedFromOrderProductWindow && savedState.activatedPromotionId != null) {
                    Promotion foundPromo = orderProduct.getPromotion(savedState.activatedPromotionId);
                    if (foundPromo != null) {
                        orderProduct.applyPromotion(foundPromo);
                        if (savedState.activatedPromotionDiscount != null) {
                            foundPromo.getPromoStateHolder().setSavedDiscountState(savedState.activatedPromotionDiscount);
                            orderProduct.setDiscount(savedState.activatedPromotionDiscount);
                        }
                    }
                }
                orderProduct.setAgentPrice(savedState.agentPrice);

                // Products are split by their saved in-cart flag so the order's product list can
                // be rebuilt below.
                if (!onlyAdditionalData) {
                    if (!savedState.isInCart) {
                        notInCartItems.add(orderProduct);
                    } else {
                        inCartItems.add(orderProduct);
                    }
                }
                if (savedState.isChangedFromOrderProductWindow) {
                    productIdsChangedFromOrderProductWindow.add(orderProduct.getProductId());
                }
                orderProduct.refreshPriceByQuantity();
            }
        }
        // Not-in-cart products are removed from the order; in-cart ones are removed and appended
        // again, moving them to the end without leaving a second equal entry. Stock details from
        // all saved states go to the adapter between these steps.
        if (!onlyAdditionalData) {
            loadedData.order.getProducts().removeAll(notInCartItems);
            fulfilmentAdapter.restoreStockDetails(makeStockRegistrationDetailsFromSavedProductStates(savedStates));
            loadedData.order.getProducts().removeAll(inCartItems);
            loadedData.order.getProducts().addAll(inCartItems);
        } else {
            // Once additional data is loaded, re-apply saved promotions, discounts and quantities to the order products
            for (OrderProduct orderProduct : loadedData.order.getProducts()) {
                SavedProductState savedState = savedStatesMap.get(orderProduct.getProductId());
                if (savedState == null) {
                    continue;
                }
                if (savedState.activatedPromotionId != null) {
                    Promotion foundPromo = orderProduct.getPromotion(savedState.activatedPromotionId);
                    if (foundPromo != null) {
                        orderProduct.applyPromotion(foundPromo);
                        if (savedState.activatedPromotionDiscount != null) {
                            foundPromo.getPromoStateHolder().setSavedDiscountState(savedState.activatedPromotionDiscount);
                            orderProduct.setDiscount(savedState.activatedPromotionDiscount);
                        }
                    }
                }
                // Quantity is restored after the promotion, then the price is recomputed from that
                // quantity.
                orderProduct.setPureQuantity(savedState.quantity);
                orderProduct.refreshPriceByQuantity();
            }
        }
        fulfilmentAdapter.notifyDataSetChanged();
    }

    private void loadData() {
        dataLoader = new DataLoader();
        dataLoader.execute();
    }

    /**
     * Order matters: the number format is built from the price list's decimal points before
     * initFields hands it to the adapter, initFields creates the adapter and starts ProductLoader,
     * and restoreCatalogsStates runs before the adapter receives the enabled catalogs so it gets
     * the restored set.
     */
    private void onDataLoaded(LoadedData data) {

        this.loadedData = data;
        priceNumberFormat = Utils.getCustomNumberFormat(loadedData.decimalPoints);
        setUpCatalogListView();
        initFields();
        restoreCatalogsStates();
        fulfilmentAdapter.setCatalogsForProperties(loadedData.allCatalogs);
        fulfilmentAdapter.setCatalogsForFiltering(loadedData.catalogsForActionBar);
        fulfilmentAdapter.setEnabledCatalogs(catalogAdapter.getEnabledCatalogs());

        loadView();
    }

    private void setUpCatalogListView() {
        catalogAdapter.setCatalogs(loadedData.catalogsForActionBar);
        // Enabled IDs from the bundle are applied right after the catalogs are set;
        // restoreCatalogsStates later skips the preference set when this key exists.
        if (savedInstanceState != null) {
            ArrayList<String> enabledCatalogIDs = savedInstanceState.getStringArrayList(SAVED_ARG_ENABLED_CATALOGS);
            catalogAdapter.setEnabledCatalogsByCatalogIds(enabledCatalogIDs);
        }
        // With no catalog or only one, the bar is hidden and locked so scrolling cannot show it
        // and the list loses its top padding; otherwise the list is padded by the bar height so
        // its first row starts below the bar.
        if (Utils.isCollectionEmpty(loadedData.catalogsForActionBar) || loadedData.catalogsForActionBar.size() == 1) {
            viewHolder.catalogsBar.setVisibility(View.GONE);
            catalogBarShowHideManager.hideAggressive();
            catalogBarShowHideManager.setLocked(true);
            viewHolder.fulfilmentList.setPadding(viewHolder.fulfilmentList.getPaddingLeft(), 0, viewHolder.fulfilmentList.getPaddingRight(), viewHolder.fulfilmentList.getPaddingBottom());
        } else {
            viewHolder.catalogsBar.setVisibility(View.VISIBLE);
            catalogBarShowHideManager.setLocked(false);
            catalogBarShowHideManager.showAggressive();
            viewHolder.fulfilmentList.setPadding(viewHolder.fulfilmentList.getPaddingLeft(), CATALOGS_BAR_HEIGHT, viewHolder.fulfilmentList.getPaddingRight(), viewHolder.fulfilmentList.getPaddingBottom());
        }
        // The two hardcoded catalogs start hidden; ProductLoader makes each visible once any
        // loaded product belongs to it.
        List<String> catalogsToHide = new ArrayList<>();
        catalogsToHide.add("MISDELIVERS");
        catalogsToHide.add("OFFERS");
        catalogAdapter.setCatalogsVisibility(catalogsToHide, false);
        catalogAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after each product page. Example: the first page returns 50 products, the flag stays
     * true and a second request starts at offset 50; when that one returns the remaining 30, the
     * flag is false and the promotion load starts instead.
     */
    public void onProductsDataLoaded(List<OrderProduct> products) {
        isFragmentDataLoaded = true;
        restoreSavedProductStates(false, products);
        applyOrderProductActivityResponseToFulfilmentItem(false);
        restoreListInstanceState();
        if (isMoreProductsToLoad) {
            loadProductsData();
        } else {
            loadAdditionalProductsData();
        }
        // The committed query is applied here because onSearchSubmit only records it while there
        // is no adapter.
        fulfilmentAdapter.setSearchQuery(searchViewManager.getCommitedSearch());
        fulfilmentAdapter.notifyDataSetChanged();
        refreshActionBarButtonsState();
    }

    private void loadAdditionalProductsData() {
        // A running promotion load is cancelled; the new task takes a copy of all products loaded
        // so far.
        if (productsAdditionalDataLoading != null) {
            productsAdditionalDataLoading.cancel(true);
        }
        productsAdditionalDataLoading = new ProductsAdditionalDataLoading(loadedData.products);
        productsAdditionalDataLoading.execute();
    }

    private List<SavedProductState> readProductsStates() {
        // Without an adapter the states saved earlier are handed on unchanged, so a second
        // recreation before loading finishes keeps them; an empty list gives null.
        if (fulfilmentAdapter == null) {
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_PRODUCT_STATES)) {
                return savedInstanceState.getParcelableArrayList(SAVED_PRODUCT_STATES);
            }
            return null;
        }
        List<FulfilmentAdapter.FulfilmentListItem> fulfilmentItems = fulfilmentAdapter.getFulfilmentItems();
        if (fulfilmentItems == null || fulfilmentItems.size() == 0) {
            return null;
        }
        List<SavedProductState> states = new ArrayList<>();
        SavedProductState savedState;
        for (FulfilmentAdapter.FulfilmentListItem item : fulfilmentItems) {
            OrderProduct orderProduct = item.product;
            // isInCart records whether the order currently holds the product's ID, and the stock
            // value comes from the list item.
            savedState = new SavedProductState(orderProduct, loadedData.order.isProductById(orderProduct.getProductId()), item.registeredStock);
            if (productIdsChangedFromOrderProductWindow.contains(orderProduct.getProductId())) {
                savedState.isChangedFromOrderProductWindow = true;
            }
            states.add(savedState);
        }
        return states;
    }

    private void addAllProductsToCart() {
        for (FulfilmentAdapter.FulfilmentListItem item : fulfilmentAdapter.getFulfilmentItems()) {
            // Any order entry with the same ID is deleted before the listed product object is
            // added, so each ID appears once and the order holds the list's product objects.
            if (loadedData.order.isProductById(item.product.getProductId())) {
                loadedData.order.deleteProductById(item.product.getProductId());
            }
            loadedData.order.getProducts().add(item.product);
        }
        // The adapter's bitwise map is recalculated after the order's contents change.
        fulfilmentAdapter.recalculateBitwiseMap();
        fulfilmentAdapter.notifyDataSetChanged();
    }

    private boolean isAllProductsInCart() {
        for (FulfilmentAdapter.FulfilmentListItem item : fulfilmentAdapter.getFulfilmentItems()) {
            if (!loadedData.order.isProductById(item.product.getProductId())) {
                return false;
            }
        }
        return true;
    }

    private void removeAllProductsFromCart() {
        for (FulfilmentAdapter.FulfilmentListItem item : fulfilmentAdapter.getFulfilmentItems()) {
            // Only products whose ID is in the order are deleted, then the bitwise map is
            // recalculated as after adding.
            if (loadedData.order.isProductById(item.product.getProductId())) {
                loadedData.order.deleteProductById(item.product.getProductId());
            }
        }
        fulfilmentAdapter.recalculateBitwiseMap();
        fulfilmentAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a summary from the current state and the order as stored in the database. Example:
     * stored order A, B, C; listed products A with quantity 2, B with 0 and D with 1, all in the
     * current order, C absent: added counts 2 (A and D) and sums their totals, removed counts 2 (B
     * at zero, C missing).
     */
    private void showSubmitOrderDialog() {

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    submitDocumentsToDb();
                }
            }
        };

        Map<String, OrderProduct> orderProductsMap = AbsProduct.generateProductsMap(loadedData.order.getProducts());
        // generateProductsMap may return null; an empty map then makes every lookup miss.
        if (orderProductsMap == null) {
            orderProductsMap = new HashMap<>(0);
        }

        BigDecimal sumOfAddedProducts = BigDecimal.ZERO;
        int addedProductsSize = 0;
        int addedStockValues = 0;
        for (FulfilmentAdapter.FulfilmentListItem item : fulfilmentAdapter.getFulfilmentItems()) {
            OrderProduct foundProduct = orderProductsMap.get(item.product.getProductId());
            if (foundProduct != null && foundProduct.getQuantity().compareTo(BigDecimal.ZERO) > 0) {
                addedProductsSize++;
                sumOfAddedProducts = sumOfAddedProducts.add(item.product.getTotalSum());
            }
            // Stock is counted for every listed item with a registered value, whether or not the
            // product is in the order.
            if (item.registeredStock != null) {
                addedStockValues++;
            }
        }

        // Within this class the order is written only by submitDocumentsToDb, so the stored copy
        // holds the state from before this screen's edits.
        Order originalOrder = getObjectManager().getHelper().getOrderDao().readOrder(loadedData.order.getDocumentId());
        int removedProductSize = 0;
        for (OrderProduct orderProduct : originalOrder.getProducts()) {
            OrderProduct statedProductVersion = orderProductsMap.get(orderProduct.getProductId());
            if (statedProductVersion == null || statedProductVersion.getQuantity().compareTo(BigDecimal.ZERO) == 0) {
                removedProductSize++;
            }
        }

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.save_fulfilment_changes));
        fulfilmentConfirmationDialog = new TableAlertDialogFragment();
        fulfilmentConfirmationDialog.setArguments(args);

        View.OnClickListener buttonsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.fl_confirm_btn:
                        fulfilmentConfirmationDialog.dismiss();
                        submitDocumentsToDb();
                        break;
                    case R.id.fl_dismis_btn:
                        fulfilmentConfirmationDialog.dismiss();
                        break;
                }
            }
        };
        // Final copies for the row callback, which runs later when the dialog builds its table.
        final int addedItemsSizeFinal = addedProductsSize;
        final int removedItemsSizeFinal = removedProductSize;
        final int addedStockValuesSizeFinal = addedStockValues;
        final BigDecimal sumOfAddedProductsFinal = sumOfAddedProducts;
        TableAlertDialogFragment.RowsToAdd rowsToAddCallback = new TableAlertDialogFragment.RowsToAdd() {
            @Override
            public void rowsToAdd(LinearLayout table) {
                table.addView(TableAlertDialogFragment.getRowItem(getActivity(), getString(R.string.dialog_products_be_added), addedItemsSizeFinal + ""));
                table.addView(TableAlertDialogFragment.getRowItem(getActivity(), getString(R.string.dialog_products_be_removed), removedItemsSizeFinal + ""));
                if (isStockRegisteringFunctionEnabled) {
                    View view = TableAlertDialogFragment.getRowItem(getActivity(), getString(R.string.dialog_registered_stock), addedStockValuesSizeFinal + "");
                    table.addView(view);
                    TextView valueView = (TextView) view.findViewById(R.id.message_right);
                    TextView messageView = (TextView) view.findViewById(R.id.message_left);
                    int redColor = Color.RED;
                    // The stock row turns red when some but not all added products could have
                    // stock: 3 with stock against 5 added gives red, while 0 or 5 keep the default
                    // colour.
                    if (addedStockValuesSizeFinal > 0 && addedStockValuesSizeFinal < addedItemsSizeFinal) {
                        valueView.setTextColor(redColor);
                        messageView.setTextColor(redColor);
                    }
                }

                // The total uses utils.formatPrice and the session currency, not the price list's
                // number format.
                String text = utils.formatPrice(sumOfAddedProductsFinal) + " " + getSettings().getSessionCurrency();
                table.addView(TableAlertDialogFragment.getRowItem(getActivity(), getString(R.string.dialog_total_sum), text));
                View view = TableAlertDialogFragment.getButtonsRowItem(getActivity());
                table.addView(view);
                View dismissBtn = view.findViewById(R.id.fl_dismis_btn);
                View confirmBtn = view.findViewById(R.id.fl_confirm_btn);
                dismissBtn.setOnClickListener(buttonsClickListener);
                confirmBtn.setOnClickListener(buttonsClickListener);
            }
        };

        fulfilmentConfirmationDialog.setRowsToAdd(rowsToAddCallback);

        // Allowing state loss lets the dialog be added even after the activity state was saved;
        // onPause dismisses it again.
        getActivity().getFragmentManager().beginTransaction().add(fulfilmentConfirmationDialog, "fulfilment_confirmation_dialog").commitAllowingStateLoss();

    }

    /**
     * Zero-quantity products are dropped from the order before it is updated. The stock document
     * is then synced with the list: items without registered stock are removed from it, existing
     * stock products get the new value and comment, and other items get a new stock product built
     * from the order product. The activity finishes with RESULT_OK and an intent without extras.
     */
    private void submitDocumentsToDb() {

        fulfilmentAdapter.hideSoftKeyboard();
        Intent data = new Intent();


        List<OrderProduct> orderProductsToRemoveWithZeroQuantity = new ArrayList<>();
        // Removals are collected first and applied after the loop.
        for (OrderProduct orderProduct : loadedData.order.getProducts()) {
            if (orderProduct.getQuantity().compareTo(BigDecimal.ZERO) == 0) {
                orderProductsToRemoveWithZeroQuantity.add(orderProduct);
            }
        }
        loadedData.order.getProducts().removeAll(orderProductsToRemoveWithZeroQuantity);
        getObjectManager().getHelper().getOrderDao().updateOrder(loadedData.order);

        for (FulfilmentAdapter.FulfilmentListItem item : fulfilmentAdapter.getFulfilmentItems()) {
            if (item.registeredStock == null) {
                StockProductUtils.removeStockProductById(loadedData.stockDocument.getStockProducts(), item.product.getProductId());
            } else {
                StockProduct foundStockProduct = StockProductUtils.findStockProductById(loadedData.stockDocument.getStockProducts(), item.product.getProductId());
                if (foundStockProduct != null) {
                    foundStockProduct.setStockLeft(item.registeredStock);
                    foundStockProduct.setComment(item.product.getComment());
                    continue;
                }
                StockProduct stockProduct = new StockProduct(new Product(item.product));
                stockProduct.setStockLeft(item.registeredStock);
                stockProduct.setComment(item.product.getComment());
                loadedData.stockDocument.getStockProducts().add(stockProduct);
            }
        }
        // The whole stock document is replaced, so products not listed keep their stock entries
        // unchanged.
        getObjectManager().getHelper().getStockDocumentDao().replaceStockDocument(loadedData.stockDocument);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    private void initFields() {
        // Runs only once; a later onDataLoaded keeps the existing adapter and its items.
        if (fulfilmentAdapter != null) {
            return;
        }
        fulfilmentAdapter = new FulfilmentAdapter(getCustomActivity(), loadedData.order);
        fulfilmentAdapter.setPriceNumberFormat(priceNumberFormat);
        // The product load starts right after the adapter exists because ProductLoader reads the
        // adapter's item count when it is constructed.
        loadProductsData();
        fulfilmentAdapter.setOnQuantityChangedListener(new FulfilmentAdapter.OnQuantityChangedListener() {

            @Override
            public void quantityChanged() {
                // The empty text is shown whenever the adapter reports no items after a quantity
                // change.
                if (fulfilmentAdapter.getFulfilmentItems().size() == 0) {
                    viewHolder.emptyListText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.emptyListText.setVisibility(View.GONE);
                }
            }

        });

    }

    private void loadProductsData() {
        // A running product load is cancelled so only the newest page request delivers results.
        if (productsDataLoader != null) {
            productsDataLoader.cancel(true);
        }
        productsDataLoader = new ProductLoader();
        productsDataLoader.execute();
    }

    private void loadView() {
        viewHolder.fulfilmentList.setAdapter(fulfilmentAdapter);
        viewHolder.fulfilmentList.setOnScrollListener(this);
        // The detector records the gesture as a touch listener; the item click handler then reads
        // it to tell a swipe from a tap.
        SwipeDetector swipeDetector = new SwipeDetector();
        viewHolder.fulfilmentList.setOnTouchListener(swipeDetector);

        viewHolder.fulfilmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View validClickedView;
                // An LR swipe calls swipeRight and an RL swipe swipeLeft on the row's front layer;
                // focus is removed for every click.
                if (swipeDetector.swipeDetected()) {
                    if (swipeDetector.getAction().equals(SwipeDetector.Action.LR)) {
                        validClickedView = view.findViewById(R.id.ll_front);
                        fulfilmentAdapter.swipeRight(validClickedView);
                    } else if (swipeDetector.getAction().equals(SwipeDetector.Action.RL)) {
                        validClickedView = view.findViewById(R.id.ll_front);
                        fulfilmentAdapter.swipeLeft(validClickedView);
                    }
                }
                fulfilmentAdapter.removeFocuses();
            }

        });

        viewHolder.fulfilmentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Opens the order product window in return-values mode with the item's current
                // quantity, stock, promotion, pack size, agent price and comment; the answer
                // returns to onActivityResult under REQUEST_CODE_ORDER_PRODUCT.
                FulfilmentAdapter.FulfilmentListItem item = fulfilmentAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
                Bundle args = new Bundle();

                intent.putExtra("order_id", loadedData.order.getDocumentId());
                intent.putExtra("product_id", item.product.getProductId());
                intent.putExtra("price_list_id", loadedData.order.getPriceListId());
                intent.putExtra("salespoint_id", loadedData.order.getSalesPoint().getSalesPointId());
                intent.putExtra("return_values_mode", true);

                OrderProductFragment.TransferableData transferable = new OrderProductFragment.TransferableData();
                transferable.productId = item.product.getProductId();
                transferable.orderedQuantity = item.product.getQuantity();
                transferable.registeredStock = item.registeredStock;
                transferable.activatedPromotionId = item.product.getActivePromotionId();

                // The saved discount is read only when a promotion ID is set, because the active
                // promotion is dereferenced.
                if (transferable.activatedPromotionId != null) {
                    transferable.activatedPromotionDiscount = item.product.getActivePromotion().getPromoStateHolder().getSavedDiscountState();
                }

                transferable.packSize = item.product.getActivePackSize().getPackSize();
                transferable.agentPrice = item.product.getAgentPrice();
                transferable.comment = item.product.getComment();
                args.putParcelable("transfarable_data", transferable);
                intent.putExtras(args);
                startActivityForResult(intent, REQUEST_CODE_ORDER_PRODUCT);

                // Returning false leaves the long press unconsumed.
                return false;
            }

        });
        fulfilmentAdapter.setList(viewHolder.fulfilmentList);
    }

    private List<FulfilmentAdapter.StockRegistrationDetail> makeStockRegistrationDetailsFromSavedProductStates(List<SavedProductState> states) {
        // Each wrapper reads its SavedProductState on every call, so later changes to that object
        // show through to the adapter.
        List<FulfilmentAdapter.StockRegistrationDetail> list = new ArrayList<>(states.size());
        for (SavedProductState savedProductState : states) {
            list.add(makeStockRegistrationDetailFromSavedProductState(savedProductState));
        }
        return list;
    }

    private FulfilmentAdapter.StockRegistrationDetail makeStockRegistrationDetailFromSavedProductState(final SavedProductState savedProductState) {
        return new FulfilmentAdapter.StockRegistrationDetail() {

            @Override
            public BigDecimal getRegisteredStock() {
                return savedProductState.stockInPlace;
            }

            @Override
            public String getId() {
                return savedProductState.productId;
            }

        };
    }

    private void applyOrderProductActivityResponseToFulfilmentItem(boolean onlyModifiedFields) {
        // Nothing happens after a failed result or when the product is not in the list.
        if (orderProductActivityResultState == null || !orderProductActivityResultState.statusOK) {
            return;
        }
        OrderProductFragment.TransferableData td = orderProductActivityResultState.transferableData;
        FulfilmentAdapter.FulfilmentListItem item = fulfilmentAdapter.getFulfilmentListItemByProductId(td.productId);
        if (item == null) {
            return;
        }
        if (td.activatedPromotionId != null) {
            Promotion foundPromotion = item.product.getPromotion(td.activatedPromotionId);
            if (foundPromotion != null) {
                // The discount state is stored before the promotion is applied.
                if (td.activatedPromotionDiscount != null) {
                    foundPromotion.getPromoStateHolder().setSavedDiscountState(td.activatedPromotionDiscount);
                }
                item.product.applyPromotion(foundPromotion);
            }
        }
        item.product.checkPackSizeByValue(td.packSize);
        // Only the immediate path takes quantity from the result and refreshes prices; the
        // deferred path keeps the quantity restored from saved states.
        if (onlyModifiedFields) {
            item.product.setPureQuantity(td.orderedQuantity);
            item.product.refreshPriceByQuantity();
        }
        item.product.setAgentPrice(td.agentPrice);
        item.registeredStock = td.registeredStock;
        // A product with positive quantity that the order lacks is added; one set to zero stays in
        // the order until submitDocumentsToDb drops zero-quantity entries.
        if (item.product.getQuantity().compareTo(BigDecimal.ZERO) > 0 && !loadedData.order.isProductById(item.product.getProductId())) {
            loadedData.order.getProducts().add(item.product);
        }
        item.product.setComment(td.comment);
        fulfilmentAdapter.notifyDataSetChanged();
    }

    private void restoreListInstanceState() {
        ListInstanceStateRestoringManager.restoreInstanceState(viewHolder.fulfilmentList, savedInstanceState);
    }

    /**
     * Called once promotions are mapped: prices become visible, saved promotions and quantities
     * are re-applied to the order's products, and the commit button is enabled.
     */
    private void onProductsAdditionalDataLoaded() {
        fulfilmentAdapter.setDisplayPrices(true);
        restoreSavedProductStates(true, null);
        fulfilmentAdapter.notifyDataSetChanged();
        isAllDataLoaded = true;
        refreshActionBarButtonsState();
    }

    private void calculateQuantitiesForProducts(List<OrderProduct> products) {
        for (OrderProduct orderProduct : products) {
            HistorySale historySale = loadedData.lastInvoiceDateHistorySalesMap.get(orderProduct.getProductId());
            if (historySale == null || orderProduct.getPriceListProduct() == null) {
                orderProduct.setQuantity(orderProduct.getMinOrderQuantity());
                continue;
            }
            Pair<BigDecimal, PackSize> pair = PackSizeUtils.findSuitablePackSizeAndQuantity(historySale.getInvoiceQuantity(), orderProduct.getPriceListProduct().getPackSizes());
            if (pair == null) {
                orderProduct.setQuantity(historySale.getInvoiceQuantity());
                continue;
            }
            orderProduct.setPureQuantity(pair.first);
            orderProduct.checkPackSize(pair.second);
        }
    }

    /**
     * Every fetched product starts at quantity zero; saved states and order product results set
     * quantities afterwards.
     */
    private void setZeroQuantityForAllProducts(List<OrderProduct> products) {
        for (OrderProduct orderProduct : products) {
            orderProduct.setQuantity(BigDecimal.ZERO);
        }
    }

    /**
     * Updates the bundle's saved state for the returned product in place, so
     * restoreSavedProductStates later applies the edit; the ID is recorded as edited only when
     * saved states exist.
     */
    private void changeValuesForProductSavedState(OrderProductFragment.TransferableData td) {
        if (savedInstanceState == null) {
            return;
        }
        List<SavedProductState> savedStates = savedInstanceState.getParcelableArrayList(SAVED_PRODUCT_STATES);
        if (savedStates == null || savedStates.size() == 0) {
            return;
        }
        for (SavedProductState savedProductState : savedStates) {
            if (savedProductState.productId.equals(td.productId)) {
                savedProductState.quantity = td.orderedQuantity;
                savedProductState.activatedPromotionDiscount = td.activatedPromotionDiscount;
                savedProductState.activatedPromotionId = td.activatedPromotionId;
                savedProductState.agentPrice = td.agentPrice;
                savedProductState.packSize = td.packSize;
                savedProductState.stockInPlace = td.registeredStock;
                savedProductState.isChangedFromOrderProductWindow = true;
                savedProductState.comment = td.comment;
            }
        }
        productIdsChangedFromOrderProductWindow.add(td.productId);
    }

    /**
     * Copies stockLeft from the stock document onto list items with the same product ID; stock
     * products without a listed item are ignored. It runs after each page over all listed items,
     * so earlier items are set again from the document.
     */
    private void setStockQuantitiesForFulfilmentItems(List<StockProduct> stockProducts, List<FulfilmentAdapter.FulfilmentListItem> items) {
        Map<String, FulfilmentAdapter.FulfilmentListItem> itemsMap = FulfilmentListItemUtils.makeFulfilmentListItemsMap(items);
        if (Utils.isMapEmpty(itemsMap) || Utils.isCollectionEmpty(items)) {
            return;
        }
        FulfilmentAdapter.FulfilmentListItem fulfilmentListItem;
        for (StockProduct stockProduct : stockProducts) {
            fulfilmentListItem = itemsMap.get(stockProduct.getProductId());
            if (fulfilmentListItem != null) {
                fulfilmentListItem.registeredStock = stockProduct.getStockLeft();
            }
        }
    }

    /**
     * One product's edits, parcelled as a fixed-length array of strings.
     */
    private static class SavedProductState implements Parcelable {

        /**
         * Number of strings in the array; writeToParcel and the Parcel constructor must use the
         * same count and field order, because reading into a preallocated array requires the
         * written length to match.
         */
        private static final int DATA_TO_PARCE_COUNT = 10;

        public String productId;
        public BigDecimal quantity;
        public boolean isInCart;
        public String activatedPromotionId;
        public BigDecimal activatedPromotionDiscount;
        public BigDecimal packSize;
        public BigDecimal agentPrice;
        public boolean isChangedFromOrderProductWindow;
        public String comment;
        public BigDecimal stockInPlace;

        public static final Creator<SavedProductState> CREATOR = new Creator<SavedProductState>() {
            @Override
            public SavedProductState[] newArray(int size) {
                return new SavedProductState[size];
            }

            @Override
            public SavedProductState createFromParcel(Parcel in) {
                return new SavedProductState(in);
            }

        };

        /**
         * The in-cart flag and stock come from the caller; the discount is read only when a
         * promotion is active.
         */
        public SavedProductState(OrderProduct orderProduct, boolean isInCart, BigDecimal stockInPlace) {
            productId = orderProduct.getProductId();
            quantity = orderProduct.getQuantity();
            this.stockInPlace = stockInPlace;

            this.isInCart = isInCart;

            activatedPromotionId = orderProduct.getActivePromotionId();

            if (orderProduct.getActivePromotion() != null) {
                activatedPromotionDiscount = orderProduct.getActivePromotion().getPromoStateHolder().getSavedDiscountState();
            }

            packSize = orderProduct.getActivePackSize().getPackSize();
            agentPrice = orderProduct.getAgentPrice();
            comment = orderProduct.getComment();
        }

        /**
         * Each field is read from the index writeToParcel used; BigDecimals and booleans go
         * through ObjectConverter's string conversions.
         */
        public SavedProductState(Parcel parcel) {
            String[] data = new String[DATA_TO_PARCE_COUNT];
            parcel.readStringArray(data);
            int i = 0;
            productId = data[i++];
            quantity = ObjectConverter.stringToBigDecimal(data[i++]);
            stockInPlace = ObjectConverter.stringToBigDecimal(data[i++]);
            isInCart = ObjectConverter.stringToBoolean(data[i++]);
            activatedPromotionId = data[i++];
            activatedPromotionDiscount = ObjectConverter.stringToBigDecimal(data[i++]);
            packSize = ObjectConverter.stringToBigDecimal(data[i++]);
            agentPrice = ObjectConverter.stringToBigDecimal(data[i++]);
            isChangedFromOrderProductWindow = ObjectConverter.stringToBoolean(data[i++]);
            comment = data[i++];
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            String[] data = new String[DATA_TO_PARCE_COUNT];
            int i = 0;
            data[i++] = productId;
            data[i++] = quantity != null ? quantity.toString() : null;
            data[i++] = stockInPlace != null ? stockInPlace.toString() : null;
            data[i++] = ObjectConverter.booleanToString(isInCart);
            data[i++] = activatedPromotionId;
            data[i++] = activatedPromotionDiscount != null ? activatedPromotionDiscount.toString() : null;
            data[i++] = packSize != null ? packSize.toString() : null;
            data[i++] = agentPrice != null ? agentPrice.toString() : null;
            data[i++] = ObjectConverter.booleanToString(isChangedFromOrderProductWindow);
            data[i++] = comment;
            parcel.writeStringArray(data);
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }

    /**
     * Reads category IDs and promotions in the background for a copy of the loaded products, then
     * links the products to the on-screen order.
     */
    private class ProductsAdditionalDataLoading extends AsyncTask<Void, Void, ProductsAdditionalDataResult> {

        /**
         * These fields are set on the main thread when the task is created, before it runs.
         */
        private final DbHelper dbHelper = getObjectManager().getHelper();
        private final String salesPointId = loadedData.order.getSalesPoint().getSalesPointId();
        private final String priceListId = loadedData.order.getPriceListId();
        private final List<OrderProduct> products;
        private final String orderDocumentId;

        public ProductsAdditionalDataLoading(List<OrderProduct> products) {
            // The copy is taken at construction, so products added to loadedData.products later
            // are not part of this run.
            this.products = new ArrayList<>(products.size());
            this.products.addAll(products);
            this.orderDocumentId = getArguments().getString(ARG_ORDER_DOCUMENT_ID);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ProductsAdditionalDataResult doInBackground(Void... params) {
            ProductsAdditionalDataResult result = new ProductsAdditionalDataResult();
            Order order = dbHelper.getOrderDao().readOrder(orderDocumentId);
            // A missing order yields null, which onPostExecute reports with a toast.
            if (order == null) {
                return null;
            }

            result.order = order;
            // The order read from the database only carries the loaded products for the DAO calls;
            // each product is linked to the on-screen order once the task returns.
            order.getProducts().clear();
            order.getProducts().addAll(products);
            dbHelper.getCategoryDao().readCategoryIdsForProducts(order.getProducts());

            List<String> productIdsList = AbsProduct.generateProductIdsList(order.getProducts());
            // Promotions are limited to these product IDs, the order's sales point and price list,
            // and the operating promotion types.
            result.promotions = dbHelper.getPromotionDao().readPromotionsForProducts(productIdsList, salesPointId, priceListId,
                    Promotion.PROMO_TYPES_OPERATING_LIST);
            return result;
        }

        @Override
        protected void onPostExecute(ProductsAdditionalDataResult o) {
            super.onPostExecute(o);
            if (o == null) {
                // The error toast needs an attached activity, so a detached fragment returns
                // quietly.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.error_unexpected_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // Promotions are mapped on the main thread; each product is then linked to the
            // on-screen order instead of the order read in the background, before prices and the
            // promotion finder are set up.
            dbHelper.getPromotionDao().mapPromotionsWithProducts(o.promotions, o.order.getProducts());

            for (OrderProduct orderProduct : o.order.getProducts()) {
                orderProduct.setOrder(loadedData.order);
                orderProduct.enableAgentPromotionsByConfSalesPoints();
                orderProduct.refreshPriceByQuantity();
                orderProduct.setValidPromotionFinder(new ValidPromotionFinder(loadedData.order, orderProduct));
            }
            onProductsAdditionalDataLoaded();
        }
    }

    private class ProductsAdditionalDataResult {
        private Order order;
        private List<Promotion> promotions;
    }

    /**
     * Outcome of the order product window; the data is null when the result was not OK.
     */
    private class OrderProducActivityResultState {
        private boolean statusOK;
        private OrderProductFragment.TransferableData transferableData;

        public OrderProducActivityResultState(boolean statusOK, OrderProductFragment.TransferableData td) {
            this.statusOK = statusOK;
            this.transferableData = td;
        }

        private void clear() {
            statusOK = false;
            transferableData = null;

        }

    }

    private class ViewHolder {
        private ListView fulfilmentList;
        private TextView emptyListText;
        private SearchView searchView;
        private ImageView barcodeBtn;
        private View searchBar;
        private TwoWayView catalogsBar;

        /**
         * Called once per created view, from onViewCreated.
         */
        private void findViews(View baseView) {
            fulfilmentList = (ListView) baseView.findViewById(R.id.fulfilment_product_list);
            emptyListText = (TextView) baseView.findViewById(R.id.empty);
            searchView = (SearchView) baseView.findViewById(R.id.sv_search);
            barcodeBtn = (ImageView) baseView.findViewById(R.id.iv_barcode);
            searchBar = baseView.findViewById(R.id.ll_search_view_layout);
            catalogsBar = (TwoWayView) baseView.findViewById(R.id.twv_catalogs_list);
        }

    }

    /**
     * Everything DataLoader and the product pages gather, shared by later tasks and by commit; the
     * product list and history maps grow with each page.
     */
    private class LoadedData {
        private List<Catalog> allCatalogs;
        /**
         * Accumulates products of all pages; ProductsAdditionalDataLoading copies it.
         */
        private List<OrderProduct> products = new ArrayList<>();
        private HardcodedCatalogsManager.HardcodedCatalogProductIds hardcodedCatalogProductIds = new HardcodedCatalogsManager.HardcodedCatalogProductIds();
        private Map<String, HistorySale> lastOrderDateHistorySalesMap = new HashMap<>();
        private Map<String, HistorySale> lastInvoiceDateHistorySalesMap = new HashMap<>();
        private Map<String, List<HistorySale>> lastProductsHistorySalesRecords = new HashMap<>();
        /**
         * Catalogs named by the price list's fulfilment catalogs plus the hardcoded ones; shown in
         * the bar and used to filter products.
         */
        private List<Catalog> catalogsForActionBar;
        private Order order;
        private StockDocument stockDocument;
        private PriceList priceList;
        private String categoryId;
        /**
         * Decimal digits of the price list, used to build priceNumberFormat.
         */
        private int decimalPoints;
        /**
         * Read from the price list's offerafterpurchasedays column; zero means the OFFERS catalog
         * is not added.
         */
        private int offerDaysWarning;
        /**
         * Maximum history sale records loaded per product; 1 until DataLoader reads the value for
         * the price list.
         */
        private int maxHistorySaleLinesPerProduct = 1;


    }

    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

        /**
         * Set on the main thread when the task is created; doInBackground uses them with the DAOs.
         */
        private final DbHelper dbHelper = getObjectManager().getHelper();
        private final String orderDocumentId = getArguments().getString(ARG_ORDER_DOCUMENT_ID);

        public DataLoader() {
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            LoadedData loadedData = new LoadedData();
            loadedData.order = dbHelper.getOrderDao().readOrder(orderDocumentId);
            // A missing order or price list returns null, and onPostExecute finishes the activity.
            if (loadedData.order == null) {
                return null;
            }
            loadedData.stockDocument = dbHelper.getStockDocumentDao().readStockDocument(loadedData.order.getStockDocumentId());
            String priceListId = loadedData.order.getPriceListId();
            loadedData.decimalPoints = dbHelper.getPriceListDao().readDecimalPoints(priceListId);
            loadedData.priceList = dbHelper.getPriceListDao().readPriceList(priceListId);
            if (loadedData.priceList == null) {
                return null;
            }
            List<String> filterCatalogs = dbHelper.getPriceListDao().readFulfilmentCatalogNames(priceListId);
            // OFFERS is added from the settings on top of the price list's catalog names.
            if (getSettingsPreferences().getSettings().isShowOffersCatalog) {
                filterCatalogs.add("OFFERS");
            }
            // These early returns skip catalog setup and the conversion of the order's product
            // list at the end.
            if (Utils.isCollectionEmpty(filterCatalogs)) {
                return loadedData;
            }
            String salesPointId = loadedData.order.getSalesPoint().getSalesPointId();
            String salesPointTypeId = dbHelper.getSalesPointTypeDao().readSalesPointTypeId(salesPointId, priceListId);
            loadedData.allCatalogs = dbHelper.getCatalogDao().readCatalogs(priceListId, salesPointId, salesPointTypeId);
            if (Utils.isCollectionEmpty(loadedData.allCatalogs)) {
                return loadedData;
            }

            loadedData.offerDaysWarning = dbHelper.getPriceListDao().readIntColumn(priceListId, "offerafterpurchasedays");

            if (loadedData.catalogsForActionBar == null) {
                loadedData.catalogsForActionBar = new ArrayList<>(2);
            }
            // MISDELIVERS is always added to all catalogs and to the filter names; OFFERS only
            // when offerDaysWarning is nonzero.
            Catalog misdeliversCatalog = HardcodedCatalogsManager.getCatalog("MISDELIVERS");
            loadedData.allCatalogs.add(misdeliversCatalog);

            Catalog offersCatalog = null;
            if (loadedData.offerDaysWarning != 0) {
                offersCatalog = HardcodedCatalogsManager.getCatalog("OFFERS");
                loadedData.allCatalogs.add(offersCatalog);
            }

            // Sorted by Catalog's natural ordering, then reversed into descending order.
            Collections.sort(loadedData.allCatalogs);
            Collections.reverse(loadedData.allCatalogs);

            filterCatalogs.add(misdeliversCatalog.getCatalogName());
            if (loadedData.offerDaysWarning != 0 && offersCatalog != null) {
                filterCatalogs.add(offersCatalog.getCatalogName());
            }
            // Keeps the catalogs named in filterCatalogs, then attaches the AND/OR operator read
            // for each catalog ID.
            loadedData.catalogsForActionBar = CatalogUtils.filerCatalogsByCatalogNames(loadedData.allCatalogs, filterCatalogs);
            List<String> catalogIds = CatalogUtils.getCatalogIdsFromCatalogs(loadedData.catalogsForActionBar);
            HashMap<String, AndOrOperator> andOrOperatorMap = dbHelper.getCatalogDao().readCatalogOperatorsAsHasMap(catalogIds, priceListId);
            CatalogDao.mapCatalogsWithAndOrOperators(loadedData.catalogsForActionBar, andOrOperatorMap);

            // A copy-on-write list lets code modify the order's products while other loops iterate
            // them without ConcurrentModificationException; each change copies the array.
            loadedData.order.setProducts(new CopyOnWriteArrayList<>(loadedData.order.getProducts()));

            loadedData.maxHistorySaleLinesPerProduct = dbHelper.getDivisionDao().readProductHistorySalesItemsCountByPriceListId(priceListId);

            return loadedData;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            super.onPostExecute(loadedData);
            // A detached fragment ignores the result.
            if (getActivity() == null) {
                return;
            }
            if (loadedData != null && loadedData.order != null) {
                onDataLoaded(loadedData);
            } else {
                getActivity().finish();
            }
        }

    }

    /**
     * One product page with its catalog relations and history sales; onPostExecute merges it into
     * loadedData and the adapter.
     */
    class Result {
        List<OrderProduct> products;
        Map<String, Integer> productsToCatalogsRelationBitwiseMap;
        HardcodedCatalogsManager.HardcodedCatalogProductIds hardcodedCatalogProductIds;
        Map<String, HistorySale> lastInvoiceDateHistorySalesMap = new HashMap<>();
        Map<String, HistorySale> lastOrderDateHistorySalesMap = new HashMap<>();
        Map<String, List<HistorySale>> lastProductsHistorySalesRecords = new HashMap<>();
    }

    private class ProductLoader extends AsyncTask<Void, Void, Result> {

        /**
         * Captured on the main thread when the task is created, so the page offset reflects the
         * items loaded at that moment.
         */
        private final ObjectManager objectManager = getObjectManager();
        private final String salesPointId = loadedData.order.getSalesPoint().getSalesPointId();
        private final String priceListId = loadedData.order.getPriceListId();
        private final int offerDaysWarning = loadedData.offerDaysWarning;
        /**
         * Example: the first loader sees 0 items, so offset 0 and limit 50; the next one sees 50
         * items, so offset 50 and no effective limit.
         */
        private final long offset = fulfilmentAdapter.getCountOfLoadedItems() == 0 ? 0 : DEFAULT_PRODUCTS_PAGE_SIZE;
        private final int maxHistorySaleLinesPerProductToLoad = loadedData.maxHistorySaleLinesPerProduct;
        private final boolean loadAllPriceListProducts = loadedData.priceList.isFulfilmentShowAllPriceListProducts();

        public ProductLoader() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Result doInBackground(Void... params) {

            // The category argument is read again for each page.
            loadedData.categoryId = getArguments().getString(ARG_CATEGORY_ID);

            Result result = new Result();
            // The first request loads DEFAULT_PRODUCTS_PAGE_SIZE items, the next one loads all remaining products
            int limit = offset != 0 ? Integer.MAX_VALUE : DEFAULT_PRODUCTS_PAGE_SIZE;
            List<String> activeCatalogIds = CatalogUtils.getCatalogIdsFromCatalogs(loadedData.catalogsForActionBar);
            List<OrderProduct> orderProducts;
            // Manufacturer users restrict the query to their manufacturer codes; other users pass
            // null.
            List<String> manufacturerCodes = getSalesApplication().getSettingsPreferences().getSettings().isManufacturerUser ? getSalesApplication().getSettingsPreferences().getSettings().manufacturerCodes : null;

            // With show-all set, no catalog filter is passed; otherwise an empty set of active
            // catalogs gives no products.
            if (loadAllPriceListProducts) {
                if (loadedData.categoryId != null) {
                    orderProducts = objectManager.getHelper().getProductDao().getFulfilmentProductsByCategoryId(null, salesPointId,
                            offerDaysWarning, loadedData.categoryId, priceListId, limit, (int) offset, manufacturerCodes);
                } else {
                    orderProducts = objectManager.getHelper().getProductDao().readOrderProductsForFulfiment(priceListId, salesPointId,
                            offerDaysWarning, null, limit, (int) offset, manufacturerCodes);
                }
            } else if (Utils.isCollectionEmpty(activeCatalogIds)) {
                orderProducts = new ArrayList<>(0);
            } else if (loadedData.categoryId != null) {
                orderProducts = objectManager.getHelper().getProductDao().getFulfilmentProductsByCategoryId(activeCatalogIds, salesPointId,
                        offerDaysWarning, loadedData.categoryId, priceListId, limit, (int) offset, manufacturerCodes);
            } else {
                orderProducts = objectManager.getHelper().getProductDao().readOrderProductsForFulfiment(priceListId, salesPointId,
                        offerDaysWarning, activeCatalogIds, limit, (int) offset, manufacturerCodes);
            }

            // For a non-empty page: stock, history sales when that database has data, catalog IDs,
            // the bitwise product-to-catalog map, then hardcoded catalog membership computed from
            // history and offerDaysWarning and merged into the bitwise map.
            if (!Utils.isCollectionEmpty(orderProducts)) {
                List<String> productIds = ProductUtils.generateProductIdsList(orderProducts);
                ProductUtils.setStocksForProducts(orderProducts, objectManager.getHelper().getStockDao().readStockForProducts(priceListId, productIds));

                if (objectManager.getHistorySalesDataBaseManager().isDataAvailable()) {
                    result.lastInvoiceDateHistorySalesMap = objectManager.getHistorySalesDataBaseManager().getHistorySalesDao().readLastInvoiceDateHistorySalesForProducts(productIds, salesPointId);
                    result.lastProductsHistorySalesRecords = objectManager.getHistorySalesDataBaseManager().getHistorySalesDao().readLastHistorySaleRecordsForProducts(productIds, salesPointId, maxHistorySaleLinesPerProductToLoad);
                    result.lastOrderDateHistorySalesMap = HistorySaleUtils.getFirstHistorySaleRecordForProductsFormList(result.lastProductsHistorySalesRecords);
                }

                CatalogDao.mapProductsWithCatalogIds(orderProducts, objectManager.getHelper().getCatalogDao().readCatalogIdsForProducts(productIds, priceListId, salesPointId));

                result.productsToCatalogsRelationBitwiseMap = objectManager.getHelper().getCatalogDao().readCatalogsBitwiseForProducts(productIds, priceListId, salesPointId, activeCatalogIds);
                result.hardcodedCatalogProductIds = HardcodedCatalogsManager.setHardcodedCatalogsForValidProducts(orderProducts, result.lastInvoiceDateHistorySalesMap, result.lastOrderDateHistorySalesMap, offerDaysWarning);
                HardcodedCatalogsManager.updateProductCatalogsBitwiseMapWithHardcodedCatalogs(result.productsToCatalogsRelationBitwiseMap, activeCatalogIds, result.hardcodedCatalogProductIds);
            }

            if (!Utils.isCollectionEmpty(orderProducts)) {
                setZeroQuantityForAllProducts(orderProducts);
            }


            result.products = orderProducts;
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // A null product list becomes empty so the merging below can iterate it.
            if (result.products == null) {
                result.products = new ArrayList<>(0);
            }
            loadedData.products.addAll(result.products);
            if (result.lastOrderDateHistorySalesMap != null) {
                loadedData.lastOrderDateHistorySalesMap.putAll(result.lastOrderDateHistorySalesMap);
            }
            if (result.lastInvoiceDateHistorySalesMap != null) {
                loadedData.lastInvoiceDateHistorySalesMap.putAll(result.lastInvoiceDateHistorySalesMap);
            }
            if (result.lastProductsHistorySalesRecords != null) {
                loadedData.lastProductsHistorySalesRecords.putAll(result.lastProductsHistorySalesRecords);
            }
            if (result.hardcodedCatalogProductIds != null) {
                List<String> catalogsToShow = new ArrayList<>();
                // Hardcoded IDs accumulate across pages, so a catalog stays visible once any page
                // had products in it.
                loadedData.hardcodedCatalogProductIds.append(result.hardcodedCatalogProductIds);
                if (!loadedData.hardcodedCatalogProductIds.misdeliversCatalogProductIds.isEmpty()) {
                    catalogsToShow.add("MISDELIVERS");
                }
                if (!loadedData.hardcodedCatalogProductIds.offersCatalogProductIds.isEmpty()) {
                    catalogsToShow.add("OFFERS");
                }
                catalogAdapter.setCatalogsVisibility(catalogsToShow, true);
                catalogAdapter.notifyDataSetChanged();
            }
            // Example: the first page sees 0 loaded items and 50 products, so paging continues;
            // the second sees 50 loaded items and stops. An empty first page also stops paging.
            if (fulfilmentAdapter.getCountOfLoadedItems() != 0 || result.products.size() == 0) {
                isMoreProductsToLoad = false;
            }
            for (OrderProduct product : result.products) {
                product.refreshPriceByQuantity();
            }
            fulfilmentAdapter.setHardcodedCatalogProductIds(loadedData.hardcodedCatalogProductIds);
            // The first page replaces the adapter items, later pages append to them.
            if (fulfilmentAdapter.getCountOfLoadedItems() == 0) {
                fulfilmentAdapter.setProductItems(result.products);
            } else {
                fulfilmentAdapter.addProductItems(result.products);
            }
            // Stock is applied after the items are added, since only listed items are matched.
            setStockQuantitiesForFulfilmentItems(loadedData.stockDocument.getStockProducts(), fulfilmentAdapter.getFulfilmentItems());
            fulfilmentAdapter.addProductsToCatalogsBitwiseMap(result.productsToCatalogsRelationBitwiseMap);
            fulfilmentAdapter.addLastInvoiceDateHistorySalesMap(result.lastInvoiceDateHistorySalesMap);
            fulfilmentAdapter.addLastProductHistorySaleRecordsMap(result.lastProductsHistorySalesRecords);
            // Hands the page's products to restoration, which also decides whether to load the
            // next page or the promotions.
            onProductsDataLoaded(result.products);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
