/*
 * Category tree screen that opens product lists and product details and reacts to barcode scans. A
 * category click starts ProductsListActivity with the category ids, the price list id from the
 * arguments, the share mode flag and optional JSON payloads, after copying the search text into
 * static shared fields. Each resume hides the catalogs bar and loads the categories again. An
 * optional price list bar passed to setTopBarView sets the list's top padding and hides or shows
 * with scrolling and action mode.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.ProductDetailsActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.behavior.OnResumeListener;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.ShowHideViewManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.CategoryProductActivitiesSharedData;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class CategoriesTreeFragment extends BaseCategoriesTreeFragment {

    private static final int REQUEST_CODE_PRODUCT_LIST = 2215;

    /**
     * Bundle key under which the current price list id is saved.
     */
    private static final String SAVED_ARG_SELECTED_PRICE_LIST_ID = "selectedpricelistId";

    private ShowHideViewManager priceListBarShowHideManager;
    private Bundle savedInstanceState;
    /**
     * Optional callback, run at the end of each onResume.
     */
    private OnResumeListener onResumeListener;

    public void setOnResumeListener(OnResumeListener onResumeListener) {
        this.onResumeListener = onResumeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }


    @Override
    protected void onCategoryClicked(List<String> categoryId, HashMap<String, List<String>> productIds, List<SharedPriceList.SharedPriceListNewPrice> newPrices, List<SharedPriceList.SharedPriceListProductImage> productImages, boolean inShareMode) {
        Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        // The cast throws ClassCastException unless the caller passes an ArrayList.
        intent.putStringArrayListExtra("category_ids", (ArrayList<String>) categoryId);
        intent.putExtra("pricelist_id", getArguments().getString("pricelist_id"));
        intent.putExtra("in_share_mode", inShareMode);
        // Search state reaches the product list through static fields in
        // CategoryProductActivitiesSharedData, not through the Intent.
        CategoryProductActivitiesSharedData.searchQuery = this.getSearchBarManager().getSearchText();
        CategoryProductActivitiesSharedData.commitedSearchQuery = this.getSearchBarManager().getCommitedSearch();
        // Each optional payload is serialized on its own; if one fails, it is reported and left
        // out while the activity still starts. For example, a map of c1 to p1 and p2 becomes the
        // JSON text {"c1":["p1","p2"]}.
        if (productIds != null) {
            try {
                intent.putExtra("product_ids", Utils.getObjectMapper().writeValueAsString(productIds));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        if (newPrices != null) {
            try {
                intent.putExtra("new_shared_prices", Utils.getObjectMapper().writeValueAsString(newPrices));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        if (productImages != null) {
            try {
                intent.putExtra("product_images", Utils.getObjectMapper().writeValueAsString(productImages));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        startActivityForResult(intent, 968);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Null until setTopBarView receives a bar, so scrolling without a bar only reaches the
        // base class.
        if (priceListBarShowHideManager != null) {
            priceListBarShowHideManager.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Requires arguments holding the price list id; saved before super writes its own state.
        outState.putString(SAVED_ARG_SELECTED_PRICE_LIST_ID, getArguments().getString("pricelist_id"));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the product list, so categories are always
        // loaded again.
        setCatalogsBarVisibility(false);
        startLoadingCategories();
        if (onResumeListener != null) {
            onResumeListener.onResume();
        }
    }

    @Override
    protected void onCategoriesLoaded() {
        super.onCategoriesLoaded();
    }

    @Override
    public void onBarcodeScanningActionChanged(int requestPid, BarcodeScanner.ScanningStatus status, BarcodeScanner.ScanningResult data) {
        if (status == BarcodeScanner.ScanningStatus.SUCCESS) {
            // Looks up the scanned content as a product barcode; only a non-empty id opens
            // details, otherwise a toast says the product was not found.
            String productId = getObjectManager().getHelper().getProductDao().readProductIdByBarcode(data.content);
            if (!Utils.isStringEmpty(productId)) {
                gotoProductDetailsWindow(productId);
            } else {
                Toast.makeText(getActivity(), R.string.product_cant_be_found, Toast.LENGTH_LONG).show();
            }
            // Logged for every successful scan, whether or not a product was found.
            IntercomUtils.Event.scannedBarcode();
        }
    }

    @Override
    protected void onActionMode(boolean actionMode) {
        super.onActionMode(actionMode);
        // Without a price list bar, action mode changes stop at the base class.
        if (priceListBarShowHideManager == null) {
            return;
        }

        // In action mode the bar is hidden and locked against scrolling, and the list's top
        // padding drops to 0. Leaving action mode unlocks the bar, shows it again and sets the
        // padding to its height. For example, a 56 px bar gives 56 px of top padding, and with
        // clipping off the rows scroll underneath it.
        if (actionMode) {
            priceListBarShowHideManager.hideAggressive();
            priceListBarShowHideManager.setLocked(true);
            getViewHolder().categoriesList.setPadding(getViewHolder().categoriesList.getPaddingLeft(), 0, getViewHolder().categoriesList.getPaddingRight(), getViewHolder().categoriesList.getPaddingBottom());
            getViewHolder().categoriesList.setClipToPadding(true);
        } else {
            priceListBarShowHideManager.setLocked(false);
            priceListBarShowHideManager.showAggressive();
            getViewHolder().categoriesList.setPadding(getViewHolder().categoriesList.getPaddingLeft(), priceListBarShowHideManager.getView().getMeasuredHeight(), getViewHolder().categoriesList.getPaddingRight(), getViewHolder().categoriesList.getPaddingBottom());
            getViewHolder().categoriesList.setClipToPadding(false);
        }
    }

    public void setTopBarView(final View view) {
        // With no bar, or in share action mode, no manager is created and the list gets no top
        // inset.
        if (view == null || isShareActionMode()) {
            getViewHolder().categoriesList.setPadding(getViewHolder().categoriesList.getPaddingLeft(), 0, getViewHolder().categoriesList.getPaddingRight(), getViewHolder().categoriesList.getPaddingBottom());
            getViewHolder().categoriesList.setClipToPadding(true);
        } else {
            priceListBarShowHideManager = new ShowHideViewManager(view, 1);
            // getMeasuredHeight is 0 if the bar has not been measured yet, which leaves no top
            // inset.
            getViewHolder().categoriesList.setPadding(getViewHolder().categoriesList.getPaddingLeft(), view.getMeasuredHeight(), getViewHolder().categoriesList.getPaddingRight(), getViewHolder().categoriesList.getPaddingBottom());
            getViewHolder().categoriesList.setClipToPadding(false);
        }
    }

    private void reloadCategories() {
        reloadData(getSearchBarManager() != null ? getSearchBarManager().getCommitedSearch() : null, false);
    }


    /**
     * Note the extra key here is price_list_id, while the arguments use pricelist_id; the details
     * screen is opened without waiting for a result.
     */
    private void gotoProductDetailsWindow(String productId) {
        Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
        intent.putExtra("productId", productId);
        intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
        getActivity().startActivity(intent);
    }


    @Override
    protected List<String> loadCheckedCategories(ObjectManager objectManager) {
        return null;
    }
}
