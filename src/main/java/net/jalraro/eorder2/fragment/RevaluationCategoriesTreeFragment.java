/*
 * Shows the category tree used to build a revaluation document, with the catalogs bar hidden and
 * all catalogs locked on. The arguments are copied into loadedArgument once in onCreate. Each
 * onResume clears the cached document and reloads the categories, and loadCheckedCategories marks
 * the categories that hold products already in the document. When the price list's revaluation
 * show-all flag is false, categories are loaded manually from sales-history product counts. A
 * category click opens ProductsListActivity, and a successful scan that passes the price and
 * history checks opens OrderProductAddActivity for a REVALUATION product.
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
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.DocumentProductUtils;
import net.jalraro.eorder2.util.Utils;

public class RevaluationCategoriesTreeFragment extends BaseCategoriesTreeFragment {

    public static final String ARG_REVALUATION_DOCUMENT_ID = "revaluation_document_id";

    private final LoadedArgument loadedArgument = new LoadedArgument();
    private RevaluationDocument document;
    /**
     * Cached together with document and recomputed only when document is null.
     */
    private List<String> checkedCategoryIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        restrictedProducts = true;
        super.onCreate(savedInstanceState);

        getArgumentFromBundle();
        enableAndLockAllCatalogs();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCatalogsVisible(false);
    }

    @Override
    protected List<String> loadCheckedCategories(ObjectManager objectManager) {
        // The document and its checked categories are computed once per resume. A missing document
        // returns null and leaves the field null, so the next call retries.
        if (document == null) {
            document = objectManager.getHelper().getRevaluationDocumentDao().selectRevaluationDocument(loadedArgument.documentId);
            if(document == null) {
                return null;
            }
            else {
                // Checked categories are derived from the ids of products already in the document.
                // Later product changes are picked up on the next resume, which clears the cached document.
                checkedCategoryIds = objectManager.getHelper().getCategoryDao()
                        .readCategoryIdsByProductIds(DocumentProductUtils
                                .extractProductIdsFromProducts(document.getProducts()));
                return checkedCategoryIds;
            }
        }
        else
            return checkedCategoryIds;
    }

    @Override
    protected void onCategoryClicked(List<String> categoryIds, HashMap<String, List<String>> productIds, List<SharedPriceList.SharedPriceListNewPrice> newPrices,
                                     List<SharedPriceList.SharedPriceListProductImage> productImages, boolean intentSharedMode) {
        Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        intent.putStringArrayListExtra("category_ids", (ArrayList<String>) categoryIds);
        intent.putExtra("pricelist_id", loadedArgument.priceListId);
        intent.putExtra("salespoint_id", loadedArgument.salesPointId);
        intent.putExtra("salesPointType", loadedArgument.salesPointType);

        intent.putExtra("in_share_mode", intentSharedMode);
        intent.putExtra("revaluation_document_id", loadedArgument.documentId);
        // The product ids are sent as a JSON string. If serialization fails, the error is reported
        // and the activity still starts without that extra.
        if (productIds != null) {
            try {
                String json = Utils.getObjectMapper().writeValueAsString(productIds);
                intent.putExtra("product_ids", json);
            }
            catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
        startActivityForResult(intent, 968);
    }

    @Override
    public void onResume() {
        super.onResume();
        setCatalogsBarVisibility(false);
        // Clearing the document makes loadCheckedCategories read it again, so changes made while
        // the fragment was paused show up as checked categories.
        document = null;
        startLoadingCategories();
    }

    @Override
    protected boolean isCategoriesLoadManualy(SalesApplication salesApplication) {
        // The price list is read once and cached, and a missing one is treated as an error. Manual
        // loading is chosen exactly when the revaluation show-all flag is false.
        if(priceList == null)
            priceList = salesApplication.getObjectManager().getHelper().getPriceListDao()
                    .readPriceList(getArguments().getString("pricelist_id"));
        if (priceList == null)
            throw new IllegalStateException("PriceList is null");
        return priceList.isRevaluationShowAllPriceListProducts() == false;
    }

    private PriceList priceList;

    @Override
    protected List<Category> loadCustomCategories(ObjectManager objectManager) {
        String pricelistId = getArguments().getString("pricelist_id");
        String salesPointId = getArguments().getString("salespoint_id");
        // Manufacturer users are limited to their manufacturer codes. For other users null is
        // passed.
        List<String> manufacturerIds = getSalesApplication().getSettingsPreferences().getSettings().isManufacturerUser
                ? getSalesApplication().getSettingsPreferences().getSettings().manufacturerCodes : null;
        // Categories and their product counts come from the sales history of this sales point,
        // filtered by the committed search text.
        return objectManager.getHelper().getCategoryDao().readCategoriesWithProductCountsByHistorySales(pricelistId,
                salesPointId, getSearchBarManager().getCommitedSearch(), 0, manufacturerIds);
    }

    @Override
    public void onBarcodeScanningActionChanged(int requestCode, BarcodeScanner.ScanningStatus status, BarcodeScanner.ScanningResult result) {
        // The same scan flow as the return list: the product needs a price in this price list and,
        // unless the price list shows all its products, sales history at this sales point;
        // otherwise a toast is shown.
        if(status == BarcodeScanner.ScanningStatus.SUCCESS) {
            String productId = getObjectManager().getHelper().getProductDao().readProductIdByBarcode(result.content);
            boolean isProductExistsAtPricelist = false;
            boolean isProductExistsAtHistorySale = false;
            if(!Utils.isStringEmpty(productId)) {
                String priceListId = getArguments().getString("pricelist_id");
                isProductExistsAtPricelist = getObjectManager().getHelper().getPriceDao().isPriceExistsForProduct(productId, priceListId);
            }

            if(isProductExistsAtPricelist) {
                // isCategoriesLoadManualy also reads and caches the price list, so the check works
                // even before any categories were loaded. When the list is restricted and no
                // history data is available, the flag stays false and the toast is shown, which
                // differs from the return list, where such a product is accepted.
                if (!isCategoriesLoadManualy(getSalesApplication())) {
                    isProductExistsAtHistorySale = true;
                } else if (getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()) {
                    String salesPointId = getArguments().getString("salespoint_id");
                    isProductExistsAtHistorySale = getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().isHistorySaleExists(salesPointId, productId);
                }

                if(isProductExistsAtHistorySale) {
                    gotoRevaluationOrderProductWindow(productId);
                    return;
                }
            }

            Toast.makeText(getActivity(), R.string.product_cant_be_found, Toast.LENGTH_LONG).show();
        }
    }

    //region AUX methods
    private void getArgumentFromBundle() {
        //Wymaga aby bundle zawieral argumenty wymagane
        Bundle bundle = getArguments();

        // A key that is absent from the bundle leaves the field null. The sales point type is read
        // from the salespoint_type key.
        loadedArgument.documentId = bundle.getString(ARG_REVALUATION_DOCUMENT_ID);
        loadedArgument.priceListId = bundle.getString("pricelist_id");
        loadedArgument.salesPointId = bundle.getString("salespoint_id");
        loadedArgument.salesPointType = bundle.getString("salespoint_type");
    }

    /**
     * Starts the activity from the host activity with no request code, passing the REVALUATION
     * product type and the sales point id.
     */
    private void gotoRevaluationOrderProductWindow(String productId) {
        final String revaluationDocumentId = getArguments().getString(ARG_REVALUATION_DOCUMENT_ID);
        final String salesPointId = getArguments().getString("salespoint_id");

        Intent intent = new Intent(getActivity(), OrderProductAddActivity.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        intent.putExtra("revaluation_document_id", revaluationDocumentId);
        intent.putExtra("product_type", ProductType.REVALUATION.toString());
        intent.putExtra("salespoint_id", salesPointId);
        getActivity().startActivity(intent);
    }
    //endregion


    private class LoadedArgument {
        private String documentId;
        private String priceListId;
        private String salesPointId;
        private String salesPointType;
    }
}
