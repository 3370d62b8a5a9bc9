/*
 * Shows the category tree for choosing products to return against one return document, with
 * restricted products, all catalogs enabled and locked, and the catalog bar hidden. Each resume
 * reloads the categories: the checked ones come from the products already on the document, and
 * isCategoriesLoadManualy reports whether the price list limits returns to products the sales
 * point has bought before, which loadCustomCategories counts from sales history. Clicking
 * categories opens the product list for this return, and a successful barcode scan opens the
 * add-product screen directly when the product passes the price and history checks. The arguments
 * must hold the return document id, "pricelist_id" and "salespoint_id".
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.data.ProductType;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.DocumentProductUtils;
import net.jalraro.eorder2.util.Utils;

public class ReturnCategoriesTreeFragment extends BaseCategoriesTreeFragment {
    public static final String ARG_RETURN_DOCUMENT_ID = "return_document_id";

    /**
     * Holds the document and category ids from the latest loadCheckedCategories call;
     * onCategoryClicked reads the document id from here, so a load must have run first.
     */
    private final LoadedData loadedData = new LoadedData();
    /**
     * Read once on the first isCategoriesLoadManualy call and then reused, so later changes to the
     * stored price list are not seen by this fragment instance.
     */
    private PriceList priceList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already in place when the base class's onCreate runs.
        restrictedProducts = true;
        super.onCreate(savedInstanceState);
        enableAndLockAllCatalogs();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCatalogsVisible(false);
    }

    @Override
    protected List<String> loadCheckedCategories(ObjectManager objectManager) throws NullPointerException {
        // The document and its category ids are read again on every call, so products added since
        // the last load are reflected.
        final ReturnDocument document = objectManager.getHelper().getReturnDocumentDao().readReturnDocument(getArguments().getString(ARG_RETURN_DOCUMENT_ID));
        if (document == null) {
            throw new NullPointerException("Not able to load return document");
        }
        loadedData.document = document;
        // Turns the document's product ids into the ids of the categories those products belong
        // to, which become the checked categories.
        loadedData.checkedCategoryIds = objectManager.getHelper().getCategoryDao().readCategoryIdsByProductIds(DocumentProductUtils.extractProductIdsFromProducts(document.getProducts()));
        return loadedData.checkedCategoryIds;
    }

    @Override
    public void onResume() {
        super.onResume();
        setCatalogsBarVisibility(false);
        // Reloading on every resume picks up products added or removed in the screens opened from
        // this fragment.
        startLoadingCategories();
    }

    @Override
    protected boolean isCategoriesLoadManualy(SalesApplication salesApplication) {
        if (priceList == null) {
            priceList = salesApplication.getObjectManager().getHelper().getPriceListDao().readPriceList(getArguments().getString("pricelist_id"));
        }
        if (priceList == null) {
            // A missing or unknown price list id is treated as a fatal state rather than falling
            // back to showing all products.
            throw new IllegalStateException("PriceList is null");
        }
        // True, meaning categories are loaded by loadCustomCategories, exactly when the price list
        // does not show all its products for returns.
        return !priceList.isReturnShowAllPriceListProducts();
    }

    @Override
    protected List<Category> loadCustomCategories(ObjectManager objectManager) {
        final String priceListId = getArguments().getString("pricelist_id");
        String salesPointId = getArguments().getString("salespoint_id");
        List<String> manufacturerCodes = null;
        // Manufacturer users pass their manufacturer codes to the query; for everyone else null is
        // passed.
        if (getSalesApplication().getSettingsPreferences().getSettings().isManufacturerUser) {
            manufacturerCodes = getSalesApplication().getSettingsPreferences().getSettings().manufacturerCodes;
        }
        return objectManager.getHelper().getCategoryDao().readCategoriesWithProductCountsByHistorySales(priceListId, salesPointId, getSearchBarManager().getCommitedSearch(), 0, manufacturerCodes);
    }

    @Override
    protected void onCategoryClicked(List<String> categoryIds, HashMap<String, List<String>> productsIdsByResidenceIds, List<SharedPriceList.SharedPriceListNewPrice> newPrices, List<SharedPriceList.SharedPriceListProductImage> productImages, boolean inShareMode) {
        final String salesPointId = getArguments().getString("salespoint_id");
        final String priceListId = getArguments().getString("pricelist_id");
        final String salesPointType = getArguments().getString("salespoint_type");
        final Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        // The cast needs the caller to supply an ArrayList; any other List implementation would
        // throw ClassCastException here.
        intent.putStringArrayListExtra("category_ids", (ArrayList<String>) categoryIds);
        intent.putExtra("pricelist_id", priceListId);
        intent.putExtra("salespoint_id", salesPointId);
        intent.putExtra("salesPointType", salesPointType);
        intent.putExtra("in_share_mode", inShareMode);
        intent.putExtra("return_document_id", loadedData.document.getDocumentId());
        if (productsIdsByResidenceIds != null) {
            try {
                // The residence-to-product map is sent as a JSON string; if serialization fails
                // the error is reported and the product list still opens, just without
                // "product_ids".
                intent.putExtra("product_ids", Utils.getObjectMapper().writeValueAsString(productsIdsByResidenceIds));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        startActivityForResult(intent, 968);
    }

    @Override
    public void onBarcodeScanningActionChanged(int requestCode, BarcodeScanner.ScanningStatus status, BarcodeScanner.ScanningResult result) {
        if (status == BarcodeScanner.ScanningStatus.SUCCESS) {
            final String productId = getObjectManager().getHelper().getProductDao().readProductIdByBarcode(result.content);
            // An empty or unknown barcode gives an empty product id, which counts as not existing
            // without querying prices.
            final boolean isProductExists = !Utils.isStringEmpty(productId) && getObjectManager().getHelper().getPriceDao().isPriceExistsForProduct(productId, getArguments().getString("pricelist_id"));
            final boolean historySaleExists;
            if (isProductExists) {
                // A scanned product is accepted only if it is priced in this price list and, unless
                // the price list shows all its products, the sales point has bought it before.
                // Without history data, every such scan is rejected.
                if (!isCategoriesLoadManualy(getSalesApplication())) {
                    historySaleExists = true;
                } else if (getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()) {
                    final String salesPointId = getArguments().getString("salespoint_id");
                    historySaleExists = getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().isHistorySaleExists(salesPointId, productId);
                } else {
                    historySaleExists = false;
                }
            } else {
                historySaleExists = false;
            }
            if (historySaleExists) {
                gotoReturnOrderProductWindow(productId);
            } else {
                // One message covers every rejection: unknown barcode, no price in this price
                // list, or no sales history.
                Toast.makeText(getActivity(), R.string.product_cant_be_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Started without waiting for a result; note that this screen takes the price list under
     * "price_list_id", not "pricelist_id", and marks the product as a return.
     */
    private void gotoReturnOrderProductWindow(String productId) {
        final String returnDocumentId = getArguments().getString(ARG_RETURN_DOCUMENT_ID);
        final String salespointId = getArguments().getString("salespoint_id");
        final Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("return_document_id", returnDocumentId);
        intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        intent.putExtra("product_type", ProductType.RETURN.toString());
        intent.putExtra("salespoint_id", salespointId);
        getActivity().startActivity(intent);
    }

    private class LoadedData {
        private ReturnDocument document;
        private List<String> checkedCategoryIds;
    }
}
