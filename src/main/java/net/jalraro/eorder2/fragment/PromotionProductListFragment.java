/*
 * Lists the products of one promotion, reusing the base product list screen with the catalog bar,
 * catalogs, product creation, sharing and document products turned off. The product loader reads
 * products by the promotion id from the arguments. Choosing a product or scanning a known barcode
 * opens ProductDetailsActivity, and an OK result from it refreshes the list. The manufacturer flag
 * and codes are read from settings in onCreate.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ProductDetailsActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.ui.adapter.DocumentProductAdapter;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class PromotionProductListFragment extends BaseProductsListFragment {

    /**
     * The request code that onActivityResult matches to refresh after the details screen.
     */
    private static final int REQUEST_CODE_PRODUCT_DETAILS = 511;

    public static final String EXTRA_PROMOTION_ID = "promotionid";

    public static final String EXTRA_TITLE = "title";

    private DocumentProductAdapter.CustomProductsLoader customProductsLoader;

    private boolean isManufacturerUser;
    private List<String> manufacturerCodes;

    @Override
    protected boolean showProductCreationButton() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCatalogBarHiden(true);

        // manufacturerCodes is set only for manufacturer users and stays null otherwise.
        isManufacturerUser = getSettingsPreferences().getSettings().isManufacturerUser;
        if(isManufacturerUser){
            manufacturerCodes = getSettingsPreferences().getSettings().manufacturerCodes;
        }
    }

    @Override
    protected void onProductChosen(String productId) {
        gotoProductDetailsWindow(productId);
    }

    @Override
    protected String getCustomTitle(List<String> selectedCatalogIds) {
        // A missing title argument gives an empty title, so null is never returned.
        String customTitle = getArguments().getString(EXTRA_TITLE);
        return customTitle == null ? "" : customTitle;
    }

    @Override
    protected DocumentProductAdapter.CustomProductsLoader getCustomProductLoader() {
        // The loader is built once and cached, capturing the promotion id read at the first call;
        // it ignores the catalog, category and query arguments and passes only the sort, order,
        // promotion, paging and selected ids to the DAO.
        if (customProductsLoader == null) {
            final String promotionId = getArguments().getString(EXTRA_PROMOTION_ID);

            customProductsLoader = new DocumentProductAdapter.CustomProductsLoader() {
                @Override
                public List getProducts(SalesApplication application, List catalogIds,
                                        List categoryIds, String sortBy, String orderBy,
                                        String query, long index, long count, List selectedProductIds) {
                    return application.getObjectManager()
                            .getHelper()
                            .getProductDao()
                            .readProductsByPromotion(sortBy,
                                                        orderBy,
                                                        promotionId,
                                                        index,
                                                        count,
                                                        selectedProductIds);
                }
            };
        }
        return customProductsLoader;
    }

    @Override
    public void onBarcodeScanningActionChanged(int action, BarcodeScanner.ScanningStatus status,
                                               BarcodeScanner.ScanningResult result) {
        // Only successful scans are handled; the scan event is logged whether or not a product
        // matches the barcode.
        if (status == BarcodeScanner.ScanningStatus.SUCCESS) {
            String productId = getObjectManager().getHelper().getProductDao()
                    .readProductIdByBarcode(result.content);
            if (!Utils.isStringEmpty(productId)) {
                gotoProductDetailsWindow(productId);
            } else {
                Toast.makeText(getActivity(),
                        R.string.product_cant_be_found,
                        Toast.LENGTH_LONG).show();
            }
            IntercomUtils.Event.scannedBarcode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the details screen reloads the list; any other result leaves it
        // unchanged.
        if (requestCode == REQUEST_CODE_PRODUCT_DETAILS && resultCode == Activity.RESULT_OK) {
            refreshData();
        }
    }

    private void gotoProductDetailsWindow(String productId) {
        Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
        intent.putExtra("productId", productId);
        // The price list id is passed through from this fragment's own arguments under
        // "pricelist_id" and is null when that key is missing.
        intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        startActivityForResult(intent, REQUEST_CODE_PRODUCT_DETAILS);
    }

    @Override
    protected boolean isLoadCatalogIds() {
        return false;
    }

    @Override
    protected List<Catalog> loadCatalogs() {
        // No catalogs are loaded, in line with isLoadCatalogIds returning false and the catalog
        // bar being hidden.
        return null;
    }

    @Override
    protected boolean displayShareButton() {
        return false;
    }

    @Override
    protected <T extends DocumentProduct> List<T> getDocumentProducts() {
        return null;
    }

	@Override
	protected void onDeleteExistingProduct(String productId) {
        //Do nothing
	}

    @Override
    protected void onExistingProductChosen(String productId) {
        //Do nothing
    }

    @Override
    protected void onProductsDataChanged() {
        //Do nothing
    }

    @Override
    public void onProductHistoryButtonClicked(Product product) {
        //Do nothing
    }

}
