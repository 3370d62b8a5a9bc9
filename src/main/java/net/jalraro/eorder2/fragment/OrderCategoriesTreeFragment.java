/*
 * Shows the category tree while building an order and routes the user onward to product screens.
 * Checked categories come from the order's stored category ids. A category click opens the product
 * list for that order, passing the order, price list and sales point arguments plus optional
 * JSON-encoded filter data. It also stores the current search state in shared static fields. A
 * successful barcode scan opens the add-product screen only when the scanned product has a price
 * in the order's price list.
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
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.data.ProductType;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.CategoryProductActivitiesSharedData;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class OrderCategoriesTreeFragment extends BaseCategoriesTreeFragment {

    public static final String ARG_ORDER_DOCUMENT_ID = "order_document_id";

    @Override
    protected List<String> loadCheckedCategories(ObjectManager objectManager) {
        Bundle args = getArguments();
        // Without arguments there is no order id, so the failure is reported and no categories are
        // checked.
        if (args == null) {
            CrashReporter.sendException(new NullPointerException("Order Categories Tree Fragment Load shecked categories args is null"));
            return new ArrayList<>();
        }
        return objectManager.getHelper().getCategoryDao().readCategoryIdsForOrder(args.getString(ARG_ORDER_DOCUMENT_ID));
    }

    @Override
    protected void onCategoryClicked(List<String> enabledCategoryIds, HashMap<String, List<String>> enabledProductIds, List<SharedPriceList.SharedPriceListNewPrice> sharedPriceListNewPrices, List<SharedPriceList.SharedPriceListProductImage> sharedPriceListProductImages, boolean inShareMode) {
        Intent i = new Intent(getActivity(), ProductsListActivity.class);
        i.putExtra("order_document_id", getArguments().getString(ARG_ORDER_DOCUMENT_ID));
        // The cast requires callers to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        i.putStringArrayListExtra("category_ids", (ArrayList<String>) enabledCategoryIds);
        i.putExtra("pricelist_id", getArguments().getString("pricelist_id"));
        i.putExtra("salespoint_id", getArguments().getString("salespoint_id"));
        // The argument key "salespoint_type" is forwarded under a different extra name,
        // "salesPointType".
        i.putExtra("salesPointType", getArguments().getString("salespoint_type"));
        i.putExtra("in_share_mode", inShareMode);
        i.putExtra("show_double_back_button", true);
        // Each optional payload is added only when non-null. A serialization failure is reported
        // and that extra is simply omitted, while the activity is still started.
        if (enabledProductIds != null) {
            try {
                i.putExtra("product_ids", Utils.getObjectMapper().writeValueAsString(enabledProductIds));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
        if (sharedPriceListNewPrices != null) {
            try {
                i.putExtra("new_shared_prices", Utils.getObjectMapper().writeValueAsString(sharedPriceListNewPrices));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
        if (sharedPriceListProductImages != null) {
            try {
                i.putExtra("product_images", Utils.getObjectMapper().writeValueAsString(sharedPriceListProductImages));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
        // The live and committed search texts are stored in static fields before launching, so
        // they outlive this fragment's views.
        CategoryProductActivitiesSharedData.searchQuery = getSearchBarManager().getSearchText();
        CategoryProductActivitiesSharedData.commitedSearchQuery = getSearchBarManager().getCommitedSearch();
        if (catalogAdapter != null) {
            getApplicationStateHolder().putValue("enabled_catalog_ids", catalogAdapter.getEnabledCatalogIds());
        }
        // Started for a result, so the outcome comes back to this fragment under request code 968.
        startActivityForResult(i, 968);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catalogs are reloaded on every resume; categories load only after the catalogs view
        // reports it was created.
        setCatalogsBarVisibility(true);
        startLoadingCatalogs();
    }

    @Override
    protected void onCatalogsViewCreated() {
        super.onCatalogsViewCreated();
        startLoadingCategories();
    }

    @Override
    public void onBarcodeScanningActionChanged(int requestCode, BarcodeScanner.ScanningStatus scanningStatus, BarcodeScanner.ScanningResult scanningResult) {
        // Only SUCCESS is handled; any other scanning status is ignored silently.
        if (scanningStatus == BarcodeScanner.ScanningStatus.SUCCESS) {
            String  productId = null,
                    barcode = scanningResult.content;
            productId = getObjectManager().getHelper().getProductDao().readProductIdByBarcode(barcode);
            boolean priceExistsForProduct = false;
            // The price check runs only for a known product. An unknown barcode leaves
            // priceExistsForProduct false and falls through to the toast.
            if (!Utils.isStringEmpty(productId)) {
                 priceExistsForProduct = getObjectManager().getHelper().getPriceDao().isPriceExistsForProduct(productId, getArguments().getString("pricelist_id"));
            }
            // For example, a barcode that resolves to a product id with no price in the argument's
            // price list still shows "product can't be found" and logs a scan event.
            if (priceExistsForProduct) {
                gotoOrderProductWindow(productId);
            }else {
                Toast.makeText(getActivity(), R.string.product_cant_be_found, Toast.LENGTH_LONG).show();
                IntercomUtils.Event.scannedBarcode();
            }
        }
    }

    private void gotoOrderProductWindow(String productId) {
        String orderId = getArguments().getString(ARG_ORDER_DOCUMENT_ID);
        String salesPointId = getArguments().getString("salespoint_id");
        Intent i = new Intent(getActivity(), OrderProductAddActivity.class);
        i.putExtra("product_id", productId);
        i.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        i.putExtra("order_id", orderId);
        i.putExtra("product_type", ProductType.ORDER.toString());
        i.putExtra("salespoint_id", salesPointId);
        // Launched with a plain startActivity from the activity, so no result returns to this
        // fragment.
        getActivity().startActivity(i);
    }
}
