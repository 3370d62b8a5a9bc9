/*
 * Shows and edits the product list of one return document, using the document id, price list id
 * and sales point id taken from the fragment arguments. The return document is read the first time
 * getDocumentProducts runs and is kept in loadedData. It is read again whenever product data
 * changes, and the whole document is written back after a deletion. Choosing a product, or
 * scanning a barcode that passes the price-list and sales-history checks, opens
 * OrderProductAddActivity for that product. Whether the list is limited to the sales point's
 * history products depends on the price list's return show-all flag, and the history product ids
 * are read at most once per fragment instance.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.data.ProductType;
import net.jalraro.eorder2.dialog.HistorySalesDialog;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.DocumentProductUtils;
import net.jalraro.eorder2.util.Utils;

public class ReturnProductListFragment extends BaseProductsListFragment {

    public static final String ARG_RETURN_DOCUMENT_ID = "return_document_id";

    /**
     * Starts empty. getDocumentProducts fills it on first use, and onProductsDataChanged replaces
     * it with a fresh read.
     */
    private final LoadedData loadedData = new LoadedData();

    private class LoadedData {
        private ReturnDocument document;
    }

    private PriceList priceList;

    /**
     * The flag turns true only after a read has actually been made, so a read that yields null is
     * not repeated either.
     */
    private boolean isRestrictedProductIdsLoaded = false;
    private String restrictedProductIds = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        restrictedProducts = true;
        super.onCreate(savedInstanceState);
        setCatalogBarHiden(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideCatalogsBar();
        enableAndLockCatalogs(false);
    }

    @Override
    protected void setQuickReturnButton(View container) {
        container.setVisibility(View.VISIBLE);
    }

    @Override
    protected <T extends DocumentProduct> List<T> getDocumentProducts() throws NullPointerException {
        // The document is read only on the first call. If that read also gives null, a
        // NullPointerException is thrown instead of an empty list being returned, so callers get
        // an exception rather than an empty cart.
        if (loadedData.document == null) {
            loadedData.document = getObjectManager().getHelper().getReturnDocumentDao().readReturnDocument(getArguments().getString(ARG_RETURN_DOCUMENT_ID));
            if (loadedData.document == null) {
                throw new NullPointerException("Not able to load return document in product list");
            }
        }
        // The cast is unchecked: the caller's T must match the element type of the document's
        // product list, or a ClassCastException appears later when the elements are used.
        return (List<T>) loadedData.document.getProducts();
    }

    @Override
    public void onProductHistoryButtonClicked(Product product) {
        Bundle args = new Bundle();
        args.putString("product_id", product.getProductId());
        args.putString("salespoint_id", loadedData.document.getSalesPoint().getSalesPointId());
        new HistorySalesDialog(getCustomActivity(), args).show();

    }

    @Override
    protected List<Catalog> loadCatalogs() {
        String pricelistId = getArguments().getString("pricelist_id");
        String salesPointId = getArguments().getString("salespoint_id");

        String salesPointType = getArguments().getString("salesPointType");
        // Catalogs are filtered by price list, sales point and sales point type. The type is read
        // under the argument key salesPointType.
        return getObjectManager().getHelper().getCatalogDao().readCatalogs(pricelistId, salesPointId, salesPointType);
    }

    @Override
    protected void onExistingProductChosen(String productId) {
        Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra(ARG_RETURN_DOCUMENT_ID, getArguments().getString(ARG_RETURN_DOCUMENT_ID));
        intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        intent.putExtra("product_id", productId);
        // Uses the same extras and request code 999 as onProductChosen, so both paths open the
        // same add screen for this return document.
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onProductsDataChanged() {
        // The document is read again unconditionally so the cart reflects changes saved elsewhere.
        // The following getDocumentProducts call then returns this fresh copy without another
        // read.
        loadedData.document = getObjectManager().getHelper().getReturnDocumentDao().readReturnDocument(getArguments().getString(ARG_RETURN_DOCUMENT_ID));
        productAdapter.makeCart(getDocumentProducts());
    }

    @Override
    protected void onProductChosen(String productId) {
        Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra(ARG_RETURN_DOCUMENT_ID, getArguments().getString(ARG_RETURN_DOCUMENT_ID));
        intent.putExtra("product_id", productId);
        intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onDeleteExistingProduct(String productId) {
        // The product is removed from the in-memory list first, then the whole document is
        // persisted with a replace, and only after that is the view refreshed.
        DocumentProductUtils.deleteProductFromListByProductId(loadedData.document.getProducts(), productId);
        getObjectManager().getHelper().getReturnDocumentDao().replaceReturnDocument(loadedData.document);
        refreshData();

    }

    @Override
    protected boolean isRestrictedListByProductIds(SalesApplication salesApplication) {
        // The price list is read once and cached. A missing price list is treated as an error, not
        // as an unrestricted list; the list is restricted exactly when the return show-all flag is
        // false.
        if (priceList == null)
            priceList = salesApplication.getObjectManager().getHelper().getPriceListDao()
                .readPriceList(getArguments().getString("pricelist_id"));
        if (priceList == null)
            throw new IllegalStateException("PriceList is null");
        return priceList.isReturnShowAllPriceListProducts() == false;
    }

    @Override
    protected String getRestrictedProductIds() {
        // Until the history database reports data, each call returns null and the check runs
        // again, so the ids are picked up once data becomes available.
        if(isRestrictedProductIdsLoaded == false && getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()){
            restrictedProductIds = getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().readHistorySalesProductIds(getArguments().getString("salespoint_id"));
            isRestrictedProductIdsLoaded = true;
            return restrictedProductIds;
        }
        else
            return restrictedProductIds;
    }

    @Override
    public void onBarcodeScanningActionChanged(int requestCode, BarcodeScanner.ScanningStatus status, BarcodeScanner.ScanningResult result) {
        // A scan opens the product only if the barcode resolves to a product, that product has a
        // price in this price list, and, when the list is restricted by history, it appears in this
        // sales point's sales history. Any other outcome shows a toast. Non-success statuses are
        // ignored silently.
        if(status == BarcodeScanner.ScanningStatus.SUCCESS) {
            String productId = getObjectManager().getHelper().getProductDao().readProductIdByBarcode(result.content);
            boolean isProductExistsAtPricelist = false;
            boolean isProductExistsAtHistorySale = false;
            // A null or empty product id skips the price check and leaves both flags false, so the
            // toast is shown.
            if(!Utils.isStringEmpty(productId)) {
                String priceListId = getArguments().getString("pricelist_id");
                isProductExistsAtPricelist = getObjectManager().getHelper().getPriceDao().isPriceExistsForProduct(productId, priceListId);
            }

            if(isProductExistsAtPricelist) {
                // If the price list shows all its products or no history data is available, any
                // priced product is accepted, matching the unrestricted list.
                if (!priceList.isReturnShowAllPriceListProducts()
                        && getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()) {
                    String salesPointId = getArguments().getString("salespoint_id");
                    // For example, with the show-all flag false, history data present and no sale
                    // of this product at the sales point, this gives false and the scan ends in
                    // the toast.
                    isProductExistsAtHistorySale = getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().isHistorySaleExists(salesPointId, productId);
                } else {
                    isProductExistsAtHistorySale = true;
                }

                if(isProductExistsAtHistorySale) {
                    gotoReturnOrderProductWindow(productId);
                    return;
                }
            }


            Toast.makeText(getActivity(), R.string.product_cant_be_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike onProductChosen, this starts the activity from the host activity with no request
     * code, and it also passes the RETURN product type and the sales point id.
     */
    private void gotoReturnOrderProductWindow(String productId) {
        final String returnDocumentId = getArguments().getString(ReturnProductListFragment.ARG_RETURN_DOCUMENT_ID);
        final String salesPointId = getArguments().getString("salespoint_id");

        Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        intent.putExtra("return_document_id", returnDocumentId);
        intent.putExtra("product_type", ProductType.RETURN.toString());
        intent.putExtra("salespoint_id", salesPointId);
        getActivity().startActivity(intent);
    }



}
