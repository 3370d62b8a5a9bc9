/*
 * Shows the products of one order. getDocumentProducts reads the order named in the arguments and
 * its linked stock document, then merges the order's products with the stock products so each row
 * carries a left-stock value. loadCatalogs adds up to two hardcoded catalogs, for offers and for
 * misdeliveries, to the stored ones when settings and sales history allow. Picking a product,
 * tapping an existing row or scanning a barcode opens OrderProductAddActivity, and deleting a row
 * writes the changed order back. The click, delete and history handlers read orderDocument, which
 * only getDocumentProducts assigns, so that load has to come first.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.data.ProductType;
import net.jalraro.eorder2.dialog.HistorySalesDialog;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.CategoryProductActivitiesSharedData;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.StockProductUtils;
import net.jalraro.eorder2.util.Utils;

public class OrderProductListFragment extends BaseProductsListFragment {

    /**
     * Argument key holding the id of the order to show; getDocumentProducts reads it on every
     * load.
     */
    public static final String ARG_ORDER_DOCUMENT_ID = "order_document_id";

    /**
     * Both documents stay null until getDocumentProducts reads them, and each load replaces them.
     */
    private Order           orderDocument;
    private StockDocument   stockDocument;

    /**
     * Last merged list returned by getDocumentProducts; it is empty until the first load.
     */
    private List<DocumentProduct> documentProducts = new ArrayList<>(0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onProductHistoryButtonClicked(final Product product) {
        // The dialog is keyed by the product and by the sales point of the currently loaded order.
        final Bundle bundle = new Bundle();
        bundle.putString("product_id", product.getProductId());
        bundle.putString("salespoint_id", orderDocument.getSalesPoint().getSalesPointId());
        new HistorySalesDialog(getCustomActivity(), bundle).show();
    }

    @Override
    protected void setQuickReturnButton(View quickReturnButton) {
        // Bundle.getBoolean gives false for a missing key, so the button is hidden unless the
        // caller set the flag.
        if(getArguments().getBoolean("show_double_back_button")) {
            quickReturnButton.setVisibility(View.VISIBLE);
        } else {
            quickReturnButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected List<Catalog> loadCatalogs() {
        List<Catalog> catalogs;

        // The DAO may return null, and that null is returned as-is when neither hardcoded catalog
        // is added.
        catalogs = getObjectManager().getHelper().getCatalogDao().readCatalogs(
                getLoadedArguments().priceListId,
                getLoadedArguments().salesPointId,
                getLoadedArguments().salesPointType);

        // The offers catalog needs all of these: the setting is on, the price list exists with
        // more than 0 offer days, and the history database, its DAO, its data flag and the offer
        // query all agree. The && chain stops at the first failure, so no null manager or DAO is
        // ever dereferenced.
        if(getSettingsPreferences().getSettings().isShowOffersCatalog) {
            boolean hasOffers = false;
            final PriceList priceList = getObjectManager().getHelper().getPriceListDao().readPriceList(getLoadedArguments().priceListId);
            if(priceList!=null && priceList.getOfferAfterPurchaseDays()>0) {
                hasOffers = getObjectManager().getHistorySalesDataBaseManager()!=null
                        && getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao()!=null
                        && getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()
                        && getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().isOfferCatalog(getLoadedArguments().salesPointId, priceList.getPricelistId(), priceList.getOfferAfterPurchaseDays());
            }
            if(hasOffers) {
                if(catalogs==null) {
                    catalogs = new ArrayList<>();
                }
                catalogs.add(HardcodedCatalogsManager.getCatalogOffers());
            }
        }

        if(getSettingsPreferences().getSettings().isShowMisdeliveredCatalog) {
            // Unlike offers, this check needs no price list and does not ask isDataAvailable.
            boolean hasMisdelivered = getObjectManager().getHistorySalesDataBaseManager()!=null
                    && getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao()!=null
                    && getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().isMisdeliverCatalog(getLoadedArguments().salesPointId);
            if(hasMisdelivered) {
                if(catalogs==null) {
                    catalogs = new ArrayList<>();
                }
                catalogs.add(HardcodedCatalogsManager.getCatalogMisdelivers());
            }
        }

        return catalogs;
    }

    /**
     * The order's product list is cast through a raw List so it can be passed as
     * List<DocumentProduct>.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <T extends DocumentProduct> List<T> getDocumentProducts() {
        orderDocument = getObjectManager().getHelper().getOrderDao().readOrder(getArguments().getString(ARG_ORDER_DOCUMENT_ID));

        // With no order or no stock document, the hosting activity is finished and null is
        // returned in place of a list.
        if (orderDocument == null) {
            getActivity().finish();
            return null;
        }
        stockDocument = getObjectManager().getHelper().getStockDocumentDao().readStockDocument(orderDocument.getStockDocumentId());
        if (stockDocument == null) {
            getActivity().finish();
            return null;
        }

        List<DocumentProduct> stockProducts = StockProductUtils.makeDocumentProducts(stockDocument.getStockProducts());
        // The result holds the order's products with left-stock values taken from the matching
        // stock products.
        documentProducts = StockProductUtils.setLeftStockValuesForDocumentProducts((List<DocumentProduct>) (List) orderDocument.getProducts(), stockProducts);

        return (List<T>) documentProducts;
    }

    @Override
    protected void onExistingProductChosen(String productId) {
        final Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("order_id", orderDocument.getDocumentId());
        intent.putExtra("price_list_id", orderDocument.getPriceListId());
        intent.putExtra("salespoint_id", orderDocument.getSalesPoint().getSalesPointId());

        // product_type is added only when the product is also on the stock document; otherwise the
        // extra is left out.
        if (StockProductUtils.findStockProductById(stockDocument.getStockProducts(), productId) != null) {
            intent.putExtra("product_type", ProductType.STOCK.toString());
        }

        // Uses the same request code, 999, as onProductChosen.
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onProductsDataChanged() {
        notifiDocumentProductsChanged();
    }

    @Override
    protected void onProductChosen(String productId) {
        // Same extras as onExistingProductChosen, except that product_type is never set.
        final Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("order_id", orderDocument.getDocumentId());
        intent.putExtra("price_list_id", orderDocument.getPriceListId());
        intent.putExtra("salespoint_id", orderDocument.getSalesPoint().getSalesPointId());

        startActivityForResult(intent, 999);
    }

    @Override
    protected void onDeleteExistingProduct(String productId) {
        // The product is removed in memory and then persisted; the shared isProductAdded flag is
        // set to true on deletion as well.
        orderDocument.deleteProductById(productId);
        getObjectManager().getHelper().getOrderDao().updateOrder(orderDocument);
        productAdapter.notifyDataSetChanged();
        CategoryProductActivitiesSharedData.isProductAdded = true;
    }

    @Override
    public void onBarcodeScanningActionChanged(final int requestCode, final BarcodeScanner.ScanningStatus status, final BarcodeScanner.ScanningResult data) {
        // Statuses other than SUCCESS are ignored.
        if (status == BarcodeScanner.ScanningStatus.SUCCESS) {
            boolean successful = false;
            final String productId = getObjectManager().getHelper().getProductDao().readProductIdByBarcode(data.content);
            // A barcode counts as found only if it maps to a product id and that product has a
            // price in the price list given by the "pricelist_id" argument.
            if(!Utils.isStringEmpty(productId)) {
                final String priceListId = getArguments().getString("pricelist_id");
                successful = getObjectManager().getHelper().getPriceDao().isPriceExistsForProduct(productId, priceListId);
            }

            if(successful) {
                gotoOrderProductWindow(productId);
            } else {
                Toast.makeText(getActivity(), R.string.product_cant_be_found, Toast.LENGTH_LONG).show();
                IntercomUtils.Event.scannedBarcode();
            }
        }
    }

    @Override
    protected boolean showPriceField() {
        // The price field is shown only when the "in_share_mode" argument is true.
        return getArguments().getBoolean("in_share_mode");
    }

    private void gotoOrderProductWindow(final String productId) {
        // Unlike the click handlers, the ids here come from the fragment arguments, not from
        // orderDocument. The activity is started without waiting for a result, and product_type is
        // always ORDER.
        final String orderId = getArguments().getString("order_document_id");
        final String salespointId = getArguments().getString("salespoint_id");

        final Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("order_id", orderId);
        intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        intent.putExtra("product_type", ProductType.ORDER.toString());
        intent.putExtra("salespoint_id", salespointId);
        getActivity().startActivity(intent);
    }

    @Override
    protected boolean showingOrder() {
        return true;
    }
}
