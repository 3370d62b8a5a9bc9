/*
 * Shows the category tree for fulfilling an existing order, and loads its data with two background
 * tasks that run one after the other. On each resume, FulfilmentCatalogLoader reads the order, its
 * price list and the catalogs allowed for fulfilment, adding the hardcoded misdelivers catalog
 * and, when configured, the offers catalog. ProductLoader then reads the order products for those
 * catalogs, together with stock, sales history and catalog relations. Both results are gathered
 * into one LoadedData instance, which loadCustomCategories reads when categories are built;
 * category loading is started by onProductsLoaded rather than by the base class. Clicking a
 * category opens the fulfilment list for that order and category, and a scanned barcode opens the
 * product add screen when the product has a price.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.FulfilmentListActivity;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.data.ProductType;
import net.jalraro.eorder2.data.dao.CatalogDao;
import net.jalraro.eorder2.entity.data.AndOrOperator;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.HistorySale;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CategoryProductActivitiesSharedData;
import net.jalraro.eorder2.util.HistorySaleUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Reads three values from its arguments bundle: ARG_ORDER_DOCUMENT_ID, "pricelist_id" and
 * "salespoint_id".
 */
public class FulfilmentOrderCategoriesTreeFragment extends BaseCategoriesTreeFragment {

    /**
     * Key for the order document id, used both in the arguments bundle and as an extra on the
     * FulfilmentListActivity intent.
     */
    public static final String ARG_ORDER_DOCUMENT_ID = "order_document_id";
    public static final String ARG_IS_FULFILMENT_WINDOW = "fulfilment_cat_fragment";
    /**
     * Request code passed to startActivityForResult when a category is opened.
     */
    public static final int ACTIVITY_RESULT_CHANGE_ORDER = 4;
    /**
     * Stays null until the first FulfilmentCatalogLoader result arrives in onCatalogsLoaded, so
     * ProductLoader's constructor and loadCustomCategories must run only after that point.
     */
    private LoadedData loadedData;

    @Override
    protected List<String> loadCheckedCategories(ObjectManager objectManager) {
        List<String> checkedCategoriesIds = new ArrayList<>();
        Bundle args = getArguments();
        // Without arguments, the crash reporter gets a NullPointerException and an empty list is
        // returned instead of throwing.
        if(args == null) {
            CrashReporter.sendException(new NullPointerException("Fulfilment Order Categories Tree Fragment Load checked categories args is null"));
            return checkedCategoriesIds;
        }

        // The categories already used by this order, as read by the category DAO, become the
        // checked set.
        checkedCategoriesIds = objectManager.getHelper().getCategoryDao().readCategoryIdsForOrder(args.getString(ARG_ORDER_DOCUMENT_ID));

        return checkedCategoriesIds;
    }

    @Override
    protected void onCategoryClicked(List<String> categoriesPosition, HashMap<String, List<String>> checkedProductsIdsInCategory, List<SharedPriceList.SharedPriceListNewPrice> pricesToSave, List<SharedPriceList.SharedPriceListProductImage> imagesToAdd, boolean newCategoriesCheckedThatFallInOrder) {
        Intent intent = new Intent(getSalesApplication(), FulfilmentListActivity.class);

        intent.putExtra(ARG_ORDER_DOCUMENT_ID, getArguments().getString(ARG_ORDER_DOCUMENT_ID));
        // Only the first entry of categoriesPosition is passed on; the checked products, prices,
        // images and flag parameters are not forwarded.
        intent.putExtra("category_id", categoriesPosition.get(0));

        // Both the typed and the committed search text go into static shared fields that outlive
        // this fragment, so they are still available after the new activity starts.
        CategoryProductActivitiesSharedData.searchQuery = getSearchBarManager().getSearchText();
        CategoryProductActivitiesSharedData.commitedSearchQuery = getSearchBarManager().getCommitedSearch();

        // The catalogs enabled in the bar are stored in the application state holder under
        // "enabled_catalog_ids"; this step is skipped when no adapter exists yet.
        if(catalogAdapter != null) {
            getApplicationStateHolder().putValue("enabled_catalog_ids", catalogAdapter.getEnabledCatalogIds());
        }

        startActivityForResult(intent, ACTIVITY_RESULT_CHANGE_ORDER);
    }

    @Override
    protected List<Category> loadCustomCategories(ObjectManager objectManager) {
        List<String> enabledCatalogIds = catalogAdapter.getEnabledCatalogIds();

        // When no catalog is toggled in the bar and the price list does not show all products, all
        // bar catalogs are used; for example, bar catalogs A and B with none toggled query A and
        // B. When the price list shows all products, a null or empty list passes through
        // unchanged.
        if((enabledCatalogIds == null || enabledCatalogIds.size() == 0) && !loadedData.priceList.isFulfilmentShowAllPriceListProducts()) {
            enabledCatalogIds = CatalogUtils.getCatalogIdsFromCatalogs(loadedData.catalogsForActionBar);
        }

        List<String> allowedOfferCatalogProductIds = null;

        // "OFFERS" is a hardcoded catalog id; its product ids come from the hardcoded catalog
        // results that ProductLoader merged into loadedData.
        if(enabledCatalogIds != null && enabledCatalogIds.contains("OFFERS")) {
            // restrict the query to the products of the offers catalog
            allowedOfferCatalogProductIds = loadedData.hardcodedCatalogProductIds.offersCatalogProductIds;
        }

        // Filters by sales point, price list, offer-after-purchase days, committed search text,
        // catalog ids and, only for offers, the allowed product ids; a null product id list means
        // no product restriction is requested.
        return objectManager.getHelper().getCategoryDao().getCategoriesForFulfilment(
                loadedData.salesPointId,
                loadedData.priceListId,
                loadedData.priceList.getOfferAfterPurchaseDays(),
                getSearchBarManager().getCommitedSearch(),
                enabledCatalogIds,
                allowedOfferCatalogProductIds);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before loading starts, so the base class sees fulfilment mode for this reload.
        isInFulfilmentWindow = true;

        // Every resume starts a fresh catalog load, which then chains ProductLoader. Returning
        // from the fulfilment list or the product add screen therefore reloads everything.
        new FulfilmentCatalogLoader().execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onBarcodeScanningActionChanged(int activityNumId, BarcodeScanner.ScanningStatus scanningStatus, BarcodeScanner.ScanningResult scanningResult) {
        // Only SUCCESS is handled; every other scanning status is ignored.
        if (scanningStatus == BarcodeScanner.ScanningStatus.SUCCESS) {
            boolean productExistsAndHasPrice = false;
            ObjectManager objectManager = getObjectManager();

            // An empty product id means that no product has this barcode.
            String productId = objectManager.getHelper().getProductDao().readProductIdByBarcode(scanningResult.content);

            if(!Utils.isStringEmpty(productId)) {
                // The price check uses the "pricelist_id" argument, not the price list of the
                // order held in loadedData.
                String priceListId = getArguments().getString("pricelist_id");
                productExistsAndHasPrice = objectManager.getHelper().getPriceDao().isPriceExistsForProduct(productId, priceListId);
            }

            // An unknown barcode and a product without a price both lead to the same toast and
            // Intercom event.
            if (productExistsAndHasPrice) {
                gotoOrderProductWindow(productId);
            } else {
                Toast.makeText(getActivity(), R.string.product_cant_be_found, Toast.LENGTH_LONG).show();
                IntercomUtils.Event.scannedBarcode();
            }
        }
    }

    private void gotoOrderProductWindow(String productId) {
        // Every id sent to OrderProductAddActivity comes from the fragment arguments, and the
        // product type is always ORDER.
        String orderId = getArguments().getString(ARG_ORDER_DOCUMENT_ID);
        String salesPointId = getArguments().getString("salespoint_id");

        Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        intent.putExtra("order_id", orderId);
        intent.putExtra("product_type", ProductType.ORDER.toString());
        intent.putExtra("salespoint_id", salesPointId);

        // Started without a request code, so no result comes back here; the reload in onResume
        // runs when this screen is shown again.
        getActivity().startActivity(intent);
    }

    private void onCatalogsLoaded(LoadedData loadedData){
        // Must be stored before ProductLoader is created, because its constructor reads the order,
        // price list, offer days and bar catalogs from loadedData.
        this.loadedData = loadedData;

        new ProductLoader().execute();
    }

    private void onProductsLoaded(Result result) {
        // Categories start loading even when no catalog remains. The catalogs bar is set up,
        // padded and restored only when ProductLoader left at least one catalog in it.
        startLoadingCategories();

        if (Utils.isCollectionEmpty(loadedData.catalogsForActionBar))
            return;

        setCatalogsForCatalogsBar(loadedData.catalogsForActionBar);
        addPadingToListByCatalogsBarIfNeeded();
        restoreCatalogsStates(null, null);
    }

    @Override
    protected boolean isCategoriesLoadManualy(SalesApplication salesApplication) {
        // Returns true for every application; categories are started from onProductsLoaded
        // instead.
        return true;
    }

    /**
     * Per-load state. FulfilmentCatalogLoader builds it on a worker thread, then
     * ProductLoader.onPostExecute merges products, history maps and hardcoded product ids into it
     * on the main thread.
     */
    private class LoadedData
    {
        private Order order;
        private List<OrderProduct> products = new ArrayList<>();
        private HardcodedCatalogsManager.HardcodedCatalogProductIds hardcodedCatalogProductIds = new HardcodedCatalogsManager.HardcodedCatalogProductIds();
        private Map<String, HistorySale> lastOrderDateHistorySalesMap = new HashMap<>();
        private Map<String, HistorySale> lastInvoiceDateHistorySalesMap = new HashMap<>();
        private Map<String, List<HistorySale>> lastProductsHistorySalesRecords = new HashMap<>();
        /**
         * Catalogs shown in the bar: those named for fulfilment plus the hardcoded ones. It stays
         * null when no fulfilment catalog name exists or no catalog was read.
         */
        private List<Catalog> catalogsForActionBar;
        private List<Catalog> allCatalogs;
        private String salesPointId;
        private String priceListId;
        private PriceList priceList;
        /**
         * Read from the price list column "offerafterpurchasedays"; zero keeps the offers catalog
         * out of the catalog lists.
         */
        private int offerDaysWarning;
    }

    /**
     * Output of one ProductLoader run. The history maps start empty, so merging still works when
     * no history data exists; products and the bitwise map stay null when no product is found.
     */
    class Result
    {
        Map<String, HistorySale> lastOrderDateHistorySalesMap = new HashMap<>();
        Map<String, HistorySale> lastInvoiceDateHistorySalesMap = new HashMap<>();
        Map<String, List<HistorySale>> lastProductsHistorySalesRecords = new HashMap<>();
        HardcodedCatalogsManager.HardcodedCatalogProductIds hardcodedCatalogProductIds;
        /**
         * Maps each product id to the integer read from the catalog DAO, later updated to include
         * hardcoded catalog membership.
         */
        Map<String, Integer> productsToCatalogsRelationBitwiseMap;
        List<OrderProduct> products;
    }

    private class ProductLoader extends AsyncTask<Void, Void, Result>
    {

        /**
         * All of these values are captured in the constructor on the main thread, so
         * doInBackground never touches loadedData.
         */
        private final ObjectManager objectManager;
        private final String salesPointId;
        private final String priceListId;
        /**
         * Always zero; together with the Integer.MAX_VALUE limit below, every matching product is
         * read in one pass.
         */
        private final long offset;
        private final int offerDaysWarning;
        private final boolean loadAllPriceListProducts;
        private final List<String> catalogIds;

        public ProductLoader() {
            this.objectManager = getObjectManager();
            this.salesPointId = loadedData.order.getSalesPoint().getSalesPointId();
            this.priceListId = loadedData.order.getPriceListId();
            this.offset = 0;
            this.offerDaysWarning = loadedData.offerDaysWarning;
            this.loadAllPriceListProducts = loadedData.priceList.isFulfilmentShowAllPriceListProducts();
            // Bar catalog ids at construction time; empty hardcoded catalogs are removed from the
            // bar only after this run finishes.
            this.catalogIds = CatalogUtils.getCatalogIdsFromCatalogs(loadedData.catalogsForActionBar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FulfilmentOrderCategoriesTreeFragment.Result doInBackground(Void... params) {
            // get history sales items count configuration
            final int inventorySalesItemsCount = objectManager.getHelper().
                    getDivisionDao().readProductHistorySalesItemsCountByPriceListId(priceListId);

            List<OrderProduct> validProducts;
            List<String> catalogIds;
            FulfilmentOrderCategoriesTreeFragment.Result result;

            result = new FulfilmentOrderCategoriesTreeFragment.Result();
            catalogIds = this.catalogIds;

            List<String> manufacturerCodes = null;

            // Manufacturer users see only products with their manufacturer codes; for all other
            // users the codes stay null.
            if (getSalesApplication().getSettingsPreferences().getSettings().isManufacturerUser)
            {
                manufacturerCodes = getSalesApplication().getSettingsPreferences().getSettings().manufacturerCodes;
            }

            // Get products
            if (loadAllPriceListProducts) {
                validProducts = objectManager.getHelper().getProductDao()
                        .readOrderProductsForFulfiment(priceListId, salesPointId, offerDaysWarning, null, Integer.MAX_VALUE, (int) offset, manufacturerCodes);
            } else if (Utils.isCollectionEmpty(catalogIds)) {
                validProducts = new ArrayList<>(0);
            } else {
                validProducts = objectManager.getHelper().getProductDao()
                        .readOrderProductsForFulfiment(priceListId, salesPointId, offerDaysWarning, catalogIds, Integer.MAX_VALUE, (int) offset, manufacturerCodes);
            }

            // An early return leaves products null; onPostExecute replaces null products with an
            // empty list.
            if (Utils.isCollectionEmpty(validProducts))
                return result;

            List<String> productIds;

            // Get IDs from products
            productIds = ProductUtils.generateProductIdsList(validProducts);

            // Attach Stocks
            ProductUtils.setStocksForProducts(validProducts, objectManager.getHelper().getStockDao().readStockForProducts(priceListId, productIds));

            // History is read only when the separate history database has data; otherwise both
            // maps stay empty and the hardcoded catalog step below sees no history.
            if (objectManager.getHistorySalesDataBaseManager().isDataAvailable()) {
                // Merge products with sales
                result.lastInvoiceDateHistorySalesMap = objectManager.getHistorySalesDataBaseManager().getHistorySalesDao().
                        readLastInvoiceDateHistorySalesForProducts(productIds, salesPointId);

                // get product history sales items
                result.lastProductsHistorySalesRecords = objectManager.getHistorySalesDataBaseManager().getHistorySalesDao().
                        readLastHistorySaleRecordsForProducts(productIds, salesPointId, inventorySalesItemsCount);

                // The last order date map is built from the first record of each product's history
                // list, so no extra query is needed.
                result.lastOrderDateHistorySalesMap = HistorySaleUtils.getFirstHistorySaleRecordForProductsFormList(result.lastProductsHistorySalesRecords);
            }

            // Get Product to Catalog Relations
            CatalogDao.mapProductsWithCatalogIds(validProducts,
                    objectManager.getHelper().getCatalogDao().readCatalogIdsForProducts(productIds, priceListId, salesPointId));

            // Fill productsToCatalogs Map
            Map<String, Integer> productsToCatalogs = objectManager.getHelper().getCatalogDao().readCatalogsBitwiseForProducts(productIds, priceListId, salesPointId, catalogIds);

            // Set hardcoded catalogs
            result.hardcodedCatalogProductIds = HardcodedCatalogsManager.setHardcodedCatalogsForValidProducts(validProducts, result.lastInvoiceDateHistorySalesMap, result.lastOrderDateHistorySalesMap, offerDaysWarning);
            // The bitwise map is updated in place so that products placed in hardcoded catalogs
            // also count as members of those catalogs.
            HardcodedCatalogsManager.updateProductCatalogsBitwiseMapWithHardcodedCatalogs(productsToCatalogs, catalogIds, result.hardcodedCatalogProductIds);

            result.products = validProducts;
            result.productsToCatalogsRelationBitwiseMap = productsToCatalogs;

            return result;
        }

        @Override
        protected void onPostExecute(FulfilmentOrderCategoriesTreeFragment.Result result) {
            super.onPostExecute(result);

            // A detached fragment drops the result, because the steps below need the activity.
            if(getActivity() == null)
                return;

            if (result.products == null)
                result.products = new ArrayList<>(0);

            // Appended into the LoadedData instance of the current catalog load.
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

            // After merging, a hardcoded catalog with no products is removed from the bar. For
            // example, an empty offers set with two misdelivered products removes only OFFERS. The
            // match here is by catalog id, while the loader added the hardcoded catalogs by name.
            if (result.hardcodedCatalogProductIds != null && loadedData.catalogsForActionBar != null) {
                List<String> hardcodedCatalogIdsToPreventDrawing = new ArrayList<>();

                loadedData.hardcodedCatalogProductIds.append(result.hardcodedCatalogProductIds);
                if (loadedData.hardcodedCatalogProductIds.misdeliversCatalogProductIds.isEmpty()) {
                    hardcodedCatalogIdsToPreventDrawing.add("MISDELIVERS");
                }
                if (loadedData.hardcodedCatalogProductIds.offersCatalogProductIds.isEmpty()) {
                    hardcodedCatalogIdsToPreventDrawing.add("OFFERS");
                }
                List<Catalog> catalogsToPreventDrawing = new ArrayList<>();
                for (String hardcodedCatalogId : hardcodedCatalogIdsToPreventDrawing) {
                    for (Catalog catalog : loadedData.catalogsForActionBar) {
                        if (catalog.getCatalogId().equals(hardcodedCatalogId)) {
                            catalogsToPreventDrawing.add(catalog);
                        }
                    }
                }
                // Changes the same list that loadCustomCategories and the catalogs bar use later.
                loadedData.catalogsForActionBar.removeAll(catalogsToPreventDrawing);
            }

            // All loaded data is already merged into loadedData; the bar and categories are built
            // from it there.
            onProductsLoaded(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private class FulfilmentCatalogLoader extends AsyncTask<Void, Void, LoadedData>
    {
        /**
         * Both are captured on the main thread in the constructor, because they come from fragment
         * methods.
         */
        private final DbHelper dbHelper;
        private final String orderDocumentId;

        public FulfilmentCatalogLoader() {
            this.dbHelper = getObjectManager().getHelper();
            this.orderDocumentId = getArguments().getString(ARG_ORDER_DOCUMENT_ID);
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            LoadedData loadedData = new LoadedData();

            loadedData.order = dbHelper.getOrderDao().readOrder(orderDocumentId);
            // A missing order or price list yields null, which makes onPostExecute finish the host
            // activity.
            if (loadedData.order == null)
                return null;

            loadedData.salesPointId = loadedData.order.getSalesPoint().getSalesPointId();
            loadedData.priceListId = loadedData.order.getPriceListId();

            String priceListId = loadedData.order.getPriceListId();

            loadedData.priceList = dbHelper.getPriceListDao().readPriceList(priceListId);
            if (loadedData.priceList == null) {
                return null;
            }

            List<String> fulfilmentCatalogNames = dbHelper.getPriceListDao().readFulfilmentCatalogNames(priceListId);

            // "OFFERS" is added by name when settings enable it, so the list can be non-empty even
            // when no fulfilment catalog name was read.
            if (getSettingsPreferences().getSettings().isShowOffersCatalog) {
                fulfilmentCatalogNames.add("OFFERS");
            }

            // Return if Catalogs not exists
            if (Utils.isCollectionEmpty(fulfilmentCatalogNames)) {
                return loadedData;
            }

            String salesPointId = loadedData.order.getSalesPoint().getSalesPointId();
            // The sales point type is needed to read the catalogs that apply to this sales point.
            String salesPointTypeId = dbHelper.getSalesPointTypeDao().readSalesPointTypeId(salesPointId, priceListId);

            loadedData.allCatalogs = dbHelper.getCatalogDao().readCatalogs(priceListId, salesPointId, salesPointTypeId);
            if (Utils.isCollectionEmpty(loadedData.allCatalogs)) {
                return loadedData;
            } else {
                // length for offers hardcoded catalog
                loadedData.offerDaysWarning = dbHelper.getPriceListDao().readIntColumn(priceListId, "offerafterpurchasedays");
                if (loadedData.catalogsForActionBar == null) {
                    loadedData.catalogsForActionBar = new ArrayList<>(2);
                }
                // The misdelivers catalog is always added once catalogs exist; the offers catalog
                // is added only when offerDaysWarning is not zero.
                Catalog misdeliversCatalog = HardcodedCatalogsManager.getCatalog("MISDELIVERS");
                Catalog offersCatalog = null;
                loadedData.allCatalogs.add(misdeliversCatalog);
                if (loadedData.offerDaysWarning != 0) {
                    offersCatalog = HardcodedCatalogsManager.getCatalog("OFFERS");
                    loadedData.allCatalogs.add(offersCatalog);
                }

                // Sorting and then reversing leaves the catalogs in descending order of Catalog's
                // natural ordering.
                Collections.sort(loadedData.allCatalogs);
                Collections.reverse(loadedData.allCatalogs);

                // The hardcoded names are added so the name filter below keeps those catalogs in
                // the bar.
                fulfilmentCatalogNames.add(misdeliversCatalog.getCatalogName());
                if (loadedData.offerDaysWarning != 0 && offersCatalog != null) {
                    fulfilmentCatalogNames.add(offersCatalog.getCatalogName());
                }

                loadedData.catalogsForActionBar = CatalogUtils.filerCatalogsByCatalogNames(loadedData.allCatalogs, fulfilmentCatalogNames);

                // set operator for catalogs
                List<String> catalogIds = CatalogUtils.getCatalogIdsFromCatalogs(loadedData.catalogsForActionBar);
                // Each bar catalog gets its and/or operator for this price list, looked up by
                // catalog id.
                HashMap<String, AndOrOperator> catalogOperators = dbHelper.getCatalogDao().readCatalogOperatorsAsHasMap(catalogIds, priceListId);

                CatalogDao.mapCatalogsWithAndOrOperators(loadedData.catalogsForActionBar, catalogOperators);
            }

            // Copy the order products into a thread-safe list
            loadedData.order.setProducts(new CopyOnWriteArrayList<>(loadedData.order.getProducts()));

            return loadedData;
        }

        @Override
        protected void onPostExecute(LoadedData result) {
            super.onPostExecute(result);

            if(getActivity() == null) {
                return;
            }

            // The host activity is finished instead of showing an empty tree.
            if (result == null || result.order == null) {
                // order or price list could not be read
                getActivity().finish();
                return;
            }

            // Starts ProductLoader, which continues the load chain.
            onCatalogsLoaded(result);
        }
    }
}
