/*
 * Shows the product list for one out-of-stock document, loaded by the id in its arguments, and
 * lets the user set a reason, a problem and photos for each product. Adapter callbacks edit the
 * document's lines and the parallel documentProducts list in loadedData, then
 * notifiDocumentProductsChanged redraws the list. Choosing the first reason in the list removes a
 * product's line. Photo paths are also kept per product in takenProductsImgUrls, so they survive
 * that removal and outlive the fragment's state save. Spinner changes call refreshData and start a
 * FiltersLoader, which rebuilds the three filter lists off the main thread. The document is
 * written to the database on every pause.
 */
package net.jalraro.eorder2.fragment;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.activity.ProductDetailsActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.dialog.StringListSimpleDialogFragment;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.OOSDocumentProductModel;
import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.manager.PhotoTaker;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.ui.adapter.DocumentProductAdapter;
import net.jalraro.eorder2.ui.adapter.StringSpinnerAdapter;
import net.jalraro.eorder2.util.CategoryUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.MapUtils;
import net.jalraro.eorder2.util.OOSDocumentModelUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.ViewUtils;

public class OOSProductListFragment extends BaseProductsListFragment{

    /**
     * Argument key holding the id of the document that onLoadingData reads.
     */
    public static final String EXTRA_OOS_DOCUMENT_ID = "oosdocumentid";

    /**
     * Fragment tag of the view/remove image dialog, so onResume can find and dismiss it.
     */
    private static final String DIALOG_TAG_IMAGE_ACTIONS = "imgactionsdialogtag";
    private static final String SAVED_ARG_TAKEN_PHOTOS_MAP = "takenphotosmap";
    private static final String SAVED_ARG_TAKEN_PHOTO_FOR_PRODUCT_URL = "takenphotoforproducturl";
    private static final String SAVED_ARG_TAKING_PHOTO_PRODUCT_ID = "takingphotoproductid";

    /**
     * Lets JsonUtils.decode rebuild the generic map type of takenProductsImgUrls from the JSON
     * written in onSaveInstanceState.
     */
    private static final TypeReference<Map<String, List<String>>> TAKEN_PRODUCT_PHOTOS_URLS_TYPE_REF = new TypeReference<Map<String, List<String>>>() {};

    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Holds the document, its list rows and the current filter choices. onLoadingData replaces its
     * contents, and onFiltersLoaded replaces its filter lists.
     */
    private LoadedData loadedData = new LoadedData();
    private StringSpinnerAdapter categoriesAdapter;
    /**
     * Null means no category filter, which matches the placeholder at position 0 of the categories
     * spinner.
     */
    private String selectedCategoryId;

    private StringSpinnerAdapter brandsAdapter;
    /**
     * Null means no brand filter. An empty string means the "unbranded" entry was picked.
     */
    private String selectedBrand;

    private StringSpinnerAdapter manufacturersAdapter;
    /**
     * Null means no manufacturer filter. An empty string means the "no manufacturer" entry was
     * picked.
     */
    private String selectedManufacturer;

    /**
     * Set from whichever lifecycle callback last received a bundle, and read once in onStart to
     * restore the photo state.
     */
    private Bundle savedInstanceState;
    private PhotoTaker photoTaker;
    /**
     * Product whose photo is being taken. It is set on long click and cleared once the photo is
     * attached to that product's line.
     */
    private String takingPhotoForProductId;
    /**
     * Photo path that arrived before the document was loaded. onDataLoaded attaches it and then
     * clears it.
     */
    private String takenPhotoForProductUrl;
    boolean isManufacturerUser;

    private final DocumentProductAdapter.OnOOSReasonChangedListener onOOSReasonChangedListener = new DocumentProductAdapter.OnOOSReasonChangedListener() {
        @Override
        public void onOOSReasonChanged(Product product, OOSReason oosReason, List<OOSReason> oosReasons) {
            // The first entry of the reason list acts as "no reason". Picking it for a product
            // that has a line removes that line from the document.
            boolean isSelectingFirstReason = oosReasons.get(0).equals(oosReason);
            boolean isAdd = false;
            OOSDocumentProductModel bindingOOSDocumentProduct = null;
            // Looks for the product's existing line. The first line whose productId matches is
            // updated in place.
            for(OOSDocumentProductModel documentProductModel : loadedData.oosDocument.getOOSDocumentModel().lines) {
                if(!documentProductModel.productId.equals(product.getProductId())){
                    continue;
                }

                documentProductModel.product = product;

                // A different reason id clears the problem, so a problem picked under the old
                // reason is not kept with the new one.
                if(!documentProductModel.oosReason.oosReasonId.equals(oosReason.oosReasonId)){
                    documentProductModel.oosProblem = null;
                }
                documentProductModel.oosReason = oosReason;

                bindingOOSDocumentProduct = documentProductModel;
                break;
            }

            // No line matched, so a new line is appended. A matching row is built for
            // documentProducts as well, keeping both lists in step.
            if(bindingOOSDocumentProduct == null){
                isAdd = true;
                bindingOOSDocumentProduct = new OOSDocumentProductModel();
                bindingOOSDocumentProduct.productId = product.getProductId();
                bindingOOSDocumentProduct.product = product;
                bindingOOSDocumentProduct.oosReason = oosReason;
                loadedData.oosDocument.getOOSDocumentModel().lines.add(bindingOOSDocumentProduct);

                List<DocumentProduct> newDocumentProducts = OOSDocumentModelUtils.makeDocumentProductsFromOOSDocumentProducts(CollectionUtils.getList(bindingOOSDocumentProduct));
                loadedData.documentProducts.addAll(newDocumentProducts);
            }else if(isSelectingFirstReason){
                //keep previously taken photos, if any, before removing the product from oosDocument
                if(!CollectionUtils.isEmpty(bindingOOSDocumentProduct.imgUrls)) {
                    List<String> takenPhotos = takenProductsImgUrls.get(bindingOOSDocumentProduct.productId);
                    if (takenPhotos == null) {
                        takenProductsImgUrls.put(bindingOOSDocumentProduct.productId, bindingOOSDocumentProduct.imgUrls);
                    } else {
                        Set<String> existingUrlsSet = new LinkedHashSet<>(bindingOOSDocumentProduct.imgUrls);
                        existingUrlsSet.addAll(takenPhotos);
                        takenProductsImgUrls.put(bindingOOSDocumentProduct.productId, new ArrayList<>(existingUrlsSet));
                    }
                }

                loadedData.oosDocument.getOOSDocumentModel().lines.remove(bindingOOSDocumentProduct);
                DocumentProduct documentProduct = null;
                // Removes the first display row with the same product id, so the list stops
                // showing a product that no longer has a line.
                for(DocumentProduct oldDocumentProduct : loadedData.documentProducts){
                    if(oldDocumentProduct.getProductId().equals(product.getProductId())){
                        documentProduct = oldDocumentProduct;
                        break;
                    }
                }
                if(documentProduct != null){
                    loadedData.documentProducts.remove(documentProduct);
                }
            }

            // Only a freshly added line with a real reason gets photos back. Kept paths are merged
            // into its imgUrls with the same order-keeping de-duplication used above.
            if(!isSelectingFirstReason && isAdd){
                //if after changing first oos reason to some other reason - add previously taken photos (if any) to oosDocument
                List<String> takenPhotos = takenProductsImgUrls.get(product.getProductId());
                if(!CollectionUtils.isEmpty(takenPhotos)){
                    if(bindingOOSDocumentProduct.imgUrls == null){
                        bindingOOSDocumentProduct.imgUrls = new ArrayList<>(takenPhotos);
                    }else{
                        Set<String> existingUrlsSet = new LinkedHashSet<>(bindingOOSDocumentProduct.imgUrls);
                        existingUrlsSet.addAll(takenPhotos);
                        bindingOOSDocumentProduct.imgUrls = new ArrayList<>(existingUrlsSet);
                    }
                }
            }

            notifiDocumentProductsChanged();
        }
    };

    private final DocumentProductAdapter.OnOOSProblemChangedListener onOOSProblemChangedListener = new DocumentProductAdapter.OnOOSProblemChangedListener() {
        @Override
        public void onOOSProblemChanged(Product product, OOSProblem oosProblem) {
            // Sets the problem on the first line that matches the product. If the product has no
            // line yet, nothing is stored, but the list is still redrawn.
            for(OOSDocumentProductModel documentProductModel : loadedData.oosDocument.getOOSDocumentModel().lines) {
                if(!documentProductModel.productId.equals(product.getProductId())){
                    continue;
                }
                documentProductModel.oosProblem = oosProblem;
                break;
            }

            notifiDocumentProductsChanged();
        }
    };

    private boolean showOnlyCartProducts = false;
    /**
     * Photo paths per product id, kept apart from the document lines. Photos outlive the removal
     * of a line, are saved across recreation as JSON, and drive file cleanup in onLeaving.
     */
    private Map<String, List<String>> takenProductsImgUrls = new HashMap<>();

    private final PhotoTaker.OnPhotoActionListener onPhotoActionListener = new PhotoTaker.OnPhotoActionListener() {
        @Override
        public void onPhotoAction(boolean isSuccess, String imageUrl) {
            // A failed or cancelled capture leaves takingPhotoForProductId set, so the next long
            // click simply overwrites it.
            if(!isSuccess){
                return;
            }

            if(StringUtils.isEmpty(takingPhotoForProductId)){
                MLog.e(this, "Somehow, after taking photo productid is empty");
                return;
            }

            // After recreation the photo result can arrive before onLoadingData has read the
            // document. The path is parked in takenPhotoForProductUrl, and onDataLoaded attaches
            // it to takingPhotoForProductId.
            if(loadedData.oosDocument == null){
                takenPhotoForProductUrl = imageUrl;
                return;
            }

            addImageUrlToOOSProduct(takingPhotoForProductId, imageUrl);

            takingPhotoForProductId = null;
            takenPhotoForProductUrl = null;
        }
    };

    @Override
    protected boolean loadSelfAutomatically(){
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;

        categoriesAdapter = new StringSpinnerAdapter(getContext());
        brandsAdapter = new StringSpinnerAdapter(getContext());
        manufacturersAdapter = new StringSpinnerAdapter(getContext());

        // Creates the camera helper with this fragment and a fixed request code, and routes its
        // result to onPhotoActionListener.
        photoTaker = new PhotoTaker(this, 3665);
        photoTaker.setOnPhotoTakenListener(onPhotoActionListener);

        isManufacturerUser = getSettingsPreferences().getSettings().isManufacturerUser;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores the photo state only once, because the field is nulled afterwards. Without a
        // saved map string, the empty map from the field initializer stays.
        if(savedInstanceState != null){
            takingPhotoForProductId = savedInstanceState.getString(SAVED_ARG_TAKING_PHOTO_PRODUCT_ID);
            takenPhotoForProductUrl = savedInstanceState.getString(SAVED_ARG_TAKEN_PHOTO_FOR_PRODUCT_URL);
            String mapStr = savedInstanceState.getString(SAVED_ARG_TAKEN_PHOTOS_MAP);
            if(!StringUtils.isEmpty(mapStr)){
                takenProductsImgUrls = JsonUtils.decode(mapStr, TAKEN_PRODUCT_PHOTOS_URLS_TYPE_REF);
            }
            savedInstanceState = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the newest bundle in the field. On a first creation it is null, and onStart then
        // skips restoring.
        this.savedInstanceState = savedInstanceState;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;

        super.onViewCreated(view, savedInstanceState);
        // The helper restores its own pending-capture state from the same bundle that it writes to
        // in onSaveInstanceState.
        photoTaker.restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        photoTaker.saveInstanceState(outState);
        // Empty ids and paths are not stored, so onStart reads them back as null.
        if(!StringUtils.isEmpty(takingPhotoForProductId)){
            outState.putString(SAVED_ARG_TAKING_PHOTO_PRODUCT_ID, takingPhotoForProductId);
        }

        if(!StringUtils.isEmpty(takenPhotoForProductUrl)){
            outState.putString(SAVED_ARG_TAKEN_PHOTO_FOR_PRODUCT_URL, takenPhotoForProductUrl);
        }

        // The whole photo map is always saved as JSON, even when it is empty.
        outState.putString(SAVED_ARG_TAKEN_PHOTOS_MAP, JsonUtils.encode(takenProductsImgUrls));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog's item listener is attached in code and refers to the product and path it was
        // opened for, so any copy of it still in the fragment manager is dismissed on resume.
        DialogFragment dialogFragment = (DialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_IMAGE_ACTIONS);
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onLeaving() {
        super.onLeaving();

        // Products that still have a line keep their photos and are taken out of the map first.
        // Every path still left belongs to a product with no line and is deleted from disk.
        if(loadedData.oosDocument != null && !MapUtils.isEmpty(takenProductsImgUrls)) {
            for (OOSDocumentProductModel documentProductModel : loadedData.oosDocument.getOOSDocumentModel().lines) {
                takenProductsImgUrls.remove(documentProductModel.productId);
            }

            for (List<String> photosUrls : takenProductsImgUrls.values()) {
                FileUtils.removeFiles(photosUrls);
            }
        }
    }

    @Override
    protected List<DocumentProduct> getDocumentProducts() throws NullPointerException{
        // Returns null rather than an empty list while no document is loaded.
        if(loadedData.oosDocument == null){
            return null;
        }

        return loadedData.documentProducts;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the whole document on every pause, so reason, problem and photo edits persist even
        // if the fragment is later destroyed without saving state.
        if(loadedData.oosDocument != null) {
            getObjectManager().getHelper().getOOSDocumentDao().insertOrReplaceFull(loadedData.oosDocument);
        }
    }

    @Override
    protected String getCustomTitle(List<String> selectedCatalogIds) {
        return getString(R.string.document_oos);
    }

    @Override
    protected DocumentProductAdapter.OnOOSReasonChangedListener getOnOOSReasonChangedListener() {
        return onOOSReasonChangedListener;
    }

    @Override
    public DocumentProductAdapter.OnOOSProblemChangedListener getOnOOSProblemChangedListener() {
        return onOOSProblemChangedListener;
    }

    @Override
    protected void onLoadingData(SalesApplication app) {
        // Reads the document by the id in the arguments. If no document is found, the method stops
        // here and every other loaded list keeps its earlier contents.
        loadedData.oosDocument = app.getObjectManager().getHelper().getOOSDocumentDao().readOOSDocument(getArguments().getString(EXTRA_OOS_DOCUMENT_ID));
        if(loadedData.oosDocument == null){
            return;
        }

        loadedData.documentProducts = OOSDocumentModelUtils.makeDocumentProductsFromOOSDocumentProducts(loadedData.oosDocument.getOOSDocumentModel().lines);

        List<String> manufacturerCodes = null;
        // A manufacturer user only sees categories, brands and manufacturers for the manufacturer
        // codes in their settings. Null codes apply no such limit.
        if(isManufacturerUser) {
            manufacturerCodes = app.getSettingsPreferences().getSettings().manufacturerCodes;
        }

        List<Category> loadedCategories = app.getObjectManager().getHelper().getCategoryDao().readCategoriesWithProductCounts(null, loadedData.oosDocument.getOOSDocumentModel().priceListId, null, null, 0, manufacturerCodes);
        if(!CollectionUtils.isEmpty(loadedCategories)) {
            loadedCategories = CategoryUtils.getCategoriesWithProducts(loadedCategories);
        }

        // Puts an unnamed-id "select category" entry at index 0, so spinner position 0 maps to no
        // category. If no category has products, the list stays empty and the spinner is hidden in
        // onDataLoaded.
        if(!CollectionUtils.isEmpty(loadedCategories)) {
            loadedData.categories = new ArrayList<>();
            Category selectAllCategory = new Category();
            selectAllCategory.setName(app.getString(R.string.select_category));
            loadedData.categories.add(selectAllCategory);
            loadedData.categories.addAll(loadedCategories);
        }else{
            loadedData.categories = new ArrayList<>(0);
        }

        // Clears and refills the lists in place. No category or manufacturer filter is applied to
        // brands, and none is applied to manufacturers.
        loadedData.brands.clear();
        loadedData.brands.addAll(loadBrands(getSalesApplication(), loadedData.oosDocument.getOOSDocumentModel().priceListId, null, null));
        loadedData.manufacturers.clear();
        loadedData.manufacturers.addAll(loadManufacturers(getSalesApplication(), loadedData.oosDocument.getOOSDocumentModel().priceListId, null, null));
    }

    @Override
    protected void onDataLoaded(BaseProductsListFragment.LoadedData data) {
        super.onDataLoaded(data);

        // A parked photo path is attached only once the document has at least one line. Otherwise
        // it stays pending, along with its product id.
        if (loadedData.oosDocument != null && loadedData.oosDocument.getOOSDocumentModel() != null && loadedData.oosDocument.getOOSDocumentModel().lines != null && !loadedData.oosDocument.getOOSDocumentModel().lines.isEmpty()) {
            if(!StringUtils.isEmpty(takenPhotoForProductUrl)){
                addImageUrlToOOSProduct(takingPhotoForProductId, takenPhotoForProductUrl);
                takenPhotoForProductUrl = null;
                takingPhotoForProductId = null;
            }

            notifiDocumentProductsChanged();
        }

        categoriesAdapter.setNames(CategoryUtils.getCategoryNames(loadedData.categories));
        ViewUtils.setVisibility(viewHolder.categoriesSpinner, !loadedData.categories.isEmpty());
        categoriesAdapter.notifyDataSetChanged();

        brandsAdapter.setNames(loadedData.brands);
        brandsAdapter.notifyDataSetChanged();

        manufacturersAdapter.setNames(loadedData.manufacturers);
        manufacturersAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the filter bar with the cart-only checkbox and the category, brand and manufacturer
     * spinners, and wires them to the shared filter fields.
     */
    @Override
    protected View getCustomTopBarView(ViewGroup parent) {
        View customTopBarView = LayoutInflater.from(getContext()).inflate(R.layout.view_oos_product_top_bar, parent, false);
        viewHolder.prepareCustomTopBar(customTopBarView);
        viewHolder.showAllCarProductsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While checked, the list shows only products in the document, and all three
                // filter spinners and their adapters are disabled.
                showOnlyCartProducts = isChecked;

                notifiDocumentProductsChanged();

                viewHolder.categoriesSpinner.setEnabled(!isChecked);
                categoriesAdapter.setEnabled(!isChecked);
                categoriesAdapter.notifyDataSetChanged();

                viewHolder.brandsSpinner.setEnabled(!isChecked);
                brandsAdapter.setEnabled(!isChecked);
                brandsAdapter.notifyDataSetChanged();

                viewHolder.manufacturersSpinner.setEnabled(!isChecked);
                manufacturersAdapter.setEnabled(!isChecked);
                manufacturersAdapter.notifyDataSetChanged();
            }
        });
        viewHolder.categoriesSpinner.setAdapter(categoriesAdapter);
        viewHolder.categoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "select category" placeholder, so it maps to a null id,
                // meaning no filter.
                String newCategoryId = null;
                if (position != 0) {
                    newCategoryId = loadedData.categories.get(position).getCategoryId();
                }

                // Returns early when the category id is unchanged. This avoids a reload when a
                // spinner reports the same entry again, for example after onFiltersLoaded calls
                // setSelection.
                if(StringUtils.isEqual(selectedCategoryId, newCategoryId)){
                    return;
                }
                selectedCategoryId = newCategoryId;

                // First reloads the product list with the new filter. FiltersLoader then narrows
                // the other spinners' options to match the current three selections.
                refreshData();

                FiltersLoader filtersLoader = new FiltersLoader(loadedData.oosDocument.getOOSDocumentModel().priceListId, selectedCategoryId, selectedBrand, selectedManufacturer);
                filtersLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        viewHolder.brandsSpinner.setAdapter(brandsAdapter);
        viewHolder.brandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String newBrand = null;
                if(position != 0){
                    newBrand = loadedData.brands.get(position);
                    // The "unbranded" label becomes an empty string, which stays distinct from
                    // null, the value meaning no brand is selected.
                    if(newBrand.equals(getString(R.string.unbranded))){
                        newBrand = "";
                    }
                }
                if(!StringUtils.isEqual(selectedBrand, newBrand)){
                    selectedBrand = newBrand;

                    refreshData();

                    FiltersLoader filtersLoader = new FiltersLoader(loadedData.oosDocument.getOOSDocumentModel().priceListId, selectedCategoryId, selectedBrand, selectedManufacturer);
                    filtersLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        viewHolder.manufacturersSpinner.setAdapter(manufacturersAdapter);
        viewHolder.manufacturersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String newManufacturer = null;
                if(position == 0){
                    newManufacturer = null;
                }else{
                    newManufacturer = loadedData.manufacturers.get(position);
                    // The "no manufacturer" label becomes an empty string, which stays distinct
                    // from null, the value meaning no manufacturer is selected.
                    if(newManufacturer.equals(getString(R.string.no_manufacturer))){
                        newManufacturer = "";
                    }
                }

                if(!StringUtils.isEqual(selectedManufacturer, newManufacturer)){
                    selectedManufacturer = newManufacturer;

                    refreshData();

                    FiltersLoader filtersLoader = new FiltersLoader(loadedData.oosDocument.getOOSDocumentModel().priceListId, selectedCategoryId, selectedBrand, selectedManufacturer);
                    filtersLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return customTopBarView;
    }

    @Override
    protected boolean getShowOnlyCartProducts() {
        return showOnlyCartProducts;
    }

    @Override
    protected int getCustomTopBarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.oos_products_top_bar_height);
    }

    @Override
    protected List<String> getCustomCategoryIds() {
        // Returns a new empty list on each call, so only the single category from
        // getCustomCategory is passed on.
        return new ArrayList<>();
    }

    @Override
    protected String getCustomCategory() {
        return selectedCategoryId;
    }

    @Override
    protected String getCustomBrand() {
        return selectedBrand;
    }

    @Override
    protected String getCustomVendor() {
        return selectedManufacturer;
    }

    @Override
    protected boolean displayShareButton() {
        return false;
    }

    @Override
    protected void onExistingProductChosen(String id) {

    }

    @Override
    protected boolean showOOSButton(){
        return true;
    }

    @Override
    protected void onDeleteExistingProduct(String id) {

    }

    @Override
    protected void onProductChosen(String id) {

    }

    @Override
    protected void onProductsDataChanged() {

    }

    @Override
    protected DocumentProductAdapter.OnItemLongClickListener getOnItemLongClickListener() {
        return new DocumentProductAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClicked(View view, int position, Product product) {
                // A photo can only be attached to a product that already has a line, because a
                // reason must be set first. Otherwise a toast is shown and no capture starts.
                if(!OOSDocumentModelUtils.isProductsContains(product.getProductId(), loadedData.oosDocument.getOOSDocumentModel().lines)){
                    Toast.makeText(getContext(), getString(R.string.oos_reason_must_be_set_before_taking_photo), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Remembered before the camera starts, so onPhotoActionListener and a state
                // restore know which product the photo belongs to.
                takingPhotoForProductId = product.getProductId();

                photoTaker.startTakingPhoto();
            }
        };
    }

    @Override
    protected DocumentProductAdapter.OnItemClickListener getOnItemClickListener() {
        return new DocumentProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, Product product) {
                Intent intent = new Intent(OOSProductListFragment.this.getActivity(), ProductDetailsActivity.class);
                intent.putExtra("productId", product.getProductId());
                // The price list id comes from the "pricelist_id" argument, not from the loaded
                // document.
                intent.putExtra("price_list_id", getArguments().getString("pricelist_id"));
                startActivityForResult(intent, 3121);
            }
        };
    }

    @Override
    protected DocumentProductAdapter.OnCustomImageClickListener getOnCustomImageClickListener() {
        return new DocumentProductAdapter.OnCustomImageClickListener() {
            @Override
            public void onCustomImageClicked(final Product product, final String imgUrl) {
                StringListSimpleDialogFragment imageActionsDialogFragment = new StringListSimpleDialogFragment();
                Bundle arguments = new Bundle();

                // Item order matters. Position 0 (view) opens the image viewer, and position 1
                // (remove) deletes the photo in the switch below.
                ArrayList<String> itemNames = new ArrayList<>(2);
                itemNames.add(getString(R.string.view).toUpperCase());
                itemNames.add(getString(R.string.remove).toUpperCase());
                arguments.putStringArrayList("values_array_list", itemNames);

                imageActionsDialogFragment.setArguments(arguments);
                imageActionsDialogFragment.setOnItemClickListener(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                    @Override
                    public void onDialogItemClicked(String dialogTag, int position) {
                        switch (position){
                            case 0:
                                Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                                intent.putExtra("img_location", imgUrl);
                                getActivity().startActivity(intent);
                                break;
                            case 1:
                                removeImageUrlFromOOSProduct(product.getProductId(), imgUrl);
                                break;
                        }
                    }
                });

                imageActionsDialogFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_IMAGE_ACTIONS);
            }
        };
    }

    @Override
    protected List<Catalog> loadCatalogs() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the photo helper, which delivers camera results to
        // onPhotoActionListener.
        photoTaker.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onProductHistoryButtonClicked(Product product) {

    }

    /**
     * Applies the filter lists from a FiltersLoader and re-selects each spinner's current value by
     * looking it up in its new list. If a value is not in the new list, the spinner keeps its
     * position.
     */
    private void onFiltersLoaded(LoadedFilters loadedFilters){
        loadedData.brands = loadedFilters.brands;
        loadedData.manufacturers = loadedFilters.manufacturers;
        loadedData.categories = loadedFilters.categories;

        brandsAdapter.setNames(loadedData.brands);
        int brandIndex = loadedData.brands.indexOf(selectedBrand);
        if(brandIndex >= 0){
            viewHolder.brandsSpinner.setSelection(brandIndex);
        }
        brandsAdapter.notifyDataSetChanged();

        manufacturersAdapter.setNames(loadedData.manufacturers);
        int manufacturerIndex = loadedData.manufacturers.indexOf(selectedManufacturer);
        if(manufacturerIndex >= 0){
            viewHolder.manufacturersSpinner.setSelection(manufacturerIndex);
        }
        manufacturersAdapter.notifyDataSetChanged();

        categoriesAdapter.setNames(CategoryUtils.getCategoryNames(loadedData.categories));
        int categoryIndex = -1;
        // Category ids are compared rather than names. The placeholder at index 0 has no id.
        for(int i = 0; i < loadedData.categories.size(); i++){
            if(StringUtils.isEqual(loadedData.categories.get(i).getCategoryId(), selectedCategoryId)){
                categoryIndex = i;
                break;
            }
        }
        if(categoryIndex >= 0){
            viewHolder.categoriesSpinner.setSelection(categoryIndex);
        }
        categoriesAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the brands of the price list, limited by category and manufacturer and by the user's
     * manufacturer codes. One null entry is removed and the "select brand" placeholder is put at
     * index 0. For example, [null, A, B] becomes [Select brand, A, B].
     */
    private List<String> loadBrands(SalesApplication app, String priceListId, String categoryId, String manufacturerName){
        List<String> manufacturerCodes = null;
        if(isManufacturerUser) {
            manufacturerCodes = getSettingsPreferences().getSettings().manufacturerCodes;
        }

        List<String> brands = app.getObjectManager().getHelper().getProductDao().readBrandsByCategoryId(priceListId, categoryId, manufacturerName, manufacturerCodes);
        if(brands.contains(null)){
            brands.remove(null);
        }
        brands.add(0, app.getString(R.string.select_brand));

        return brands;
    }

    /**
     * Same pattern as loadBrands, but limited by category and brand. A null manufacturer name is
     * dropped and the "select manufacturer" placeholder is put at index 0.
     */
    private List<String> loadManufacturers(SalesApplication app, String priceListId, String selectedCategoryId, String selectedBrand){
        List<String> manufacturerCodes = null;
        if(isManufacturerUser) {
            manufacturerCodes = getSettingsPreferences().getSettings().manufacturerCodes;
        }

        List<String> manufacturerNames = app.getObjectManager().getHelper().getProductDao().readManufacturersByCategoryIdAndBrand(priceListId, selectedCategoryId, selectedBrand, manufacturerCodes);
        if(manufacturerNames.contains(null)){
            manufacturerNames.remove(null);
        }
        manufacturerNames.add(0, app.getString(R.string.select_manufacturer));
        
        return manufacturerNames;
    }

    /**
     * Reads categories limited by brand and manufacturer, keeping only those that CategoryUtils
     * reports as having products. A placeholder is put first, or an empty list is returned when
     * none remain.
     */
    private List<Category> loadCategories(SalesApplication app, String priceListId, String selectedManufacturer, String selectedBrand){
        List<String> manufacturerCodes = null;
        if(isManufacturerUser) {
            manufacturerCodes = getSettingsPreferences().getSettings().manufacturerCodes;
        }

        List<Category> categories = app.getObjectManager().getHelper().getCategoryDao().readCategoriesWithProductCounts(null, priceListId, null, null, null, 0, manufacturerCodes, selectedBrand, selectedManufacturer);
        if(!CollectionUtils.isEmpty(categories)) {
            categories = CategoryUtils.getCategoriesWithProducts(categories);
        }

        if(!CollectionUtils.isEmpty(categories)) {
            Category selectAllCategory = new Category();
            selectAllCategory.setName(app.getString(R.string.select_category));
            categories.add(0, selectAllCategory);
        } else {
            categories = new ArrayList<>(0);
        }
        
        return categories;
    }

    /**
     * Records the path in takenProductsImgUrls first, so it survives later removal of the line. It
     * is then appended to the first line that matches the product, and the list is redrawn.
     */
    private void addImageUrlToOOSProduct(String productId, String imgUrl){
        List<String> takenPhotos = takenProductsImgUrls.get(productId);
        if(takenPhotos == null){
            takenPhotos = CollectionUtils.getList(imgUrl);
            takenProductsImgUrls.put(productId, takenPhotos);
        }else{
            takenPhotos.add(imgUrl);
        }

        for (OOSDocumentProductModel documentProductModel : loadedData.oosDocument.getOOSDocumentModel().lines) {
            if (!documentProductModel.productId.equals(productId)) {
                continue;
            }
            if (documentProductModel.imgUrls == null) {
                documentProductModel.imgUrls = new ArrayList<>();
            }
            documentProductModel.imgUrls.add(imgUrl);
            notifiDocumentProductsChanged();
            break;
        }
    }

    /**
     * Removes the path from the map, deletes the file, and removes it from the matching line's
     * imgUrls. The file is deleted even if the product has no line.
     */
    private void removeImageUrlFromOOSProduct(String productId, String imgUrl){
        List<String> takenPhotos = takenProductsImgUrls.get(productId);
        if(takenPhotos != null){
            takenPhotos.remove(imgUrl);
        }

        FileUtils.removeFile(imgUrl);

        for (OOSDocumentProductModel documentProductModel : loadedData.oosDocument.getOOSDocumentModel().lines) {
            if (!documentProductModel.productId.equals(productId)) {
                continue;
            }
            if (documentProductModel.imgUrls == null) {
                break;
            }
            documentProductModel.imgUrls.remove(imgUrl);
            notifiDocumentProductsChanged();
            break;
        }
    }

    /**
     * Lists read from the database for the current document. documentProducts mirrors
     * oosDocument's lines and is what getDocumentProducts returns to the list.
     */
    private static class LoadedData{
        OOSDocument oosDocument;
        List<DocumentProduct> documentProducts = new ArrayList<>(0);
        List<Category> categories = new ArrayList<>(0);
        List<String> brands = new ArrayList<>(0);
        List<String> manufacturers = new ArrayList<>(0);
    }

    private static class LoadedFilters{
        List<String> brands = new ArrayList<>();
        List<String> manufacturers = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
    }

    /**
     * Recomputes the filter options in the background. Brands are filtered by category and
     * manufacturer, manufacturers by category and brand, and categories by brand and manufacturer,
     * so each list is narrowed by the other two choices.
     */
    private class FiltersLoader extends AsyncTask<Void, Void, LoadedFilters>{

        /**
         * Taken when the task is built on the main thread, and reused by the loaders in
         * doInBackground.
         */
        private final SalesApplication app = getSalesApplication();
        private final String priceListId;
        private final String brand;
        private final String categoryId;
        private final String manufacturerName;

        public FiltersLoader(String priceListId, String categoryId, String brand, String manufacturerName) {
            this.priceListId = priceListId;
            this.categoryId = categoryId;
            this.manufacturerName = manufacturerName;
            this.brand = brand;
        }

        @Override
        protected LoadedFilters doInBackground(Void... params) {
            LoadedFilters result = new LoadedFilters();

            List<String> brands = OOSProductListFragment.this.loadBrands(app, priceListId, categoryId, manufacturerName);
            result.brands.addAll(brands);

            List<String> manufacturers = OOSProductListFragment.this.loadManufacturers(app, priceListId, categoryId, brand);
            result.manufacturers.addAll(manufacturers);

            List<Category> categories = OOSProductListFragment.this.loadCategories(app, priceListId, manufacturerName, brand);
            result.categories.addAll(categories);

            return result;
        }

        @Override
        protected void onPostExecute(LoadedFilters loadedFilters) {
            super.onPostExecute(loadedFilters);

            // Several loaders can run at once. Results are applied only if all three selections
            // still equal the ones this task was built with, so an older, slower task cannot
            // overwrite newer options.
            if(StringUtils.isEqual(categoryId, selectedCategoryId) && StringUtils.isEqual(brand, selectedBrand) && StringUtils.isEqual(manufacturerName, selectedManufacturer)){
                onFiltersLoaded(loadedFilters);
            }
        }
    }

    /**
     * Holds the filter bar views found in prepareCustomTopBar. They stay null until
     * getCustomTopBarView has run.
     */
    private static class ViewHolder{
        CheckBox showAllCarProductsCheckBox;
        Spinner categoriesSpinner;
        Spinner brandsSpinner;
        Spinner manufacturersSpinner;

        void prepareCustomTopBar(View customTopBarView){
            showAllCarProductsCheckBox = (CheckBox) customTopBarView.findViewById(R.id.show_all_oos_product_cb);
            categoriesSpinner = (Spinner) customTopBarView.findViewById(R.id.categories_spinner);
            brandsSpinner = (Spinner) customTopBarView.findViewById(R.id.brands_spinner);
            manufacturersSpinner = (Spinner) customTopBarView.findViewById(R.id.korg_spinner);
        }
    }
}
