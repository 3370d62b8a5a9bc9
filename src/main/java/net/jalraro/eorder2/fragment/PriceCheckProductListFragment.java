/*
 * Lets the user enter checked prices for the products of one price-check document, and attach
 * photos to them, in a product list filtered by category, brand and manufacturer. The document and
 * its lines are read from the DAO in onLoadingData and shown by the base list through
 * getDocumentProducts. Each price edit goes through the price listener, which adds, updates or
 * removes a document line and its DocumentProduct. Photo URLs are kept both on the lines and in
 * takenProductsImgUrls, which survives recreation via the saved-state bundle; on leaving, files of
 * products without a line are deleted. The document is written back with insertOrReplaceFull on
 * every pause.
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

import java.math.BigDecimal;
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
import net.jalraro.eorder2.entity.data.PriceCheckDocument;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentProductModel;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;
import net.jalraro.eorder2.manager.PhotoTaker;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.ui.adapter.DocumentProductAdapter;
import net.jalraro.eorder2.ui.adapter.StringSpinnerAdapter;
import net.jalraro.eorder2.util.CategoryUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.MapUtils;
import net.jalraro.eorder2.util.PriceCheckDocumentModelUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.ViewUtils;

public class PriceCheckProductListFragment extends BaseProductsListFragment {
    public static final String EXTRA_PRICE_CHECK_DOCUMENT_ID = "pricecheckdocumentid";
    private static final String DIALOG_TAG_IMAGE_ACTIONS = "imgactionsdialogtag";

    private static final String SAVED_ARG_TAKING_PHOTO_PRODUCT_ID = "takingphotoproductid";
    private static final String SAVED_ARG_TAKEN_PHOTO_FOR_PRODUCT_URL = "takenphotoforproducturl";
    private static final String SAVED_ARG_TAKEN_PHOTOS_MAP = "takenphotosmap";
    /**
     * Jackson type token needed to decode the saved JSON back into a map from product id to its
     * list of photo URLs.
     */
    private static final TypeReference<Map<String, List<String>>> TAKEN_PRODUCT_PHOTOS_URLS_TYPE_REF = new TypeReference<Map<String, List<String>>>() {};

    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * This class's own loaded state, separate from the base class's LoadedData that onDataLoaded
     * receives as its argument.
     */
    private LoadedData loadedData = new LoadedData();

    /**
     * Set by the top-bar checkbox and read by the base class through getShowOnlyCartProducts.
     */
    private boolean showOnlyCartProducts = false;
    private StringSpinnerAdapter categoriesAdapter;
    private StringSpinnerAdapter brandsAdapter;
    private StringSpinnerAdapter manufacturersAdapter;
    /**
     * Null means no filter; an empty string means filter for products with no brand or no
     * manufacturer (see the spinner listeners).
     */
    private String selectedCategoryId;
    private String selectedBrand;
    private String selectedManufacturer;

    /**
     * Last bundle received by onCreate, onCreateView or onViewCreated; onStart reads the photo
     * state from it once and then clears it.
     */
    private Bundle savedInstanceState;
    private PhotoTaker photoTaker;
    /**
     * Product whose photo is being taken; it is set before the camera starts so the result can be
     * matched back, and it is kept in the saved state across recreation.
     */
    private String takingPhotoForProductId;
    /**
     * Photo URL that arrived before the document was loaded; onDataLoaded attaches it and clears
     * it.
     */
    private String takenPhotoForProductUrl;
    /**
     * Every photo URL taken this session, keyed by product id. It is kept apart from the lines so
     * photos outlive a cleared price and can be reattached when a price is entered again, and so
     * onLeaving can tell which files are left without a line.
     */
    private Map<String, List<String>> takenProductsImgUrls = new HashMap<>();

    boolean isManufacturerUser;

    /**
     * Called when the user edits a product's price. It keeps the document lines, the
     * DocumentProduct list and the photo map in step, then redraws the list.
     */
    private DocumentProductAdapter.OnPriceCheckPriceChangedListener onPriceCheckPriceChangedListener = new DocumentProductAdapter.OnPriceCheckPriceChangedListener() {
        @Override
        public void onPriceCheckPriceChangedListener(Product product, BigDecimal priceCheckPrice) {
            if (priceCheckPrice != null) {
                // Rounds to two decimals with banker's rounding before storing, so 1.005 becomes
                // 1.00 and 1.015 becomes 1.02.
                priceCheckPrice = priceCheckPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN);
            }
            PriceCheckDocumentProductModel priceCheckDocumentProductModel = null;
            final List<PriceCheckDocumentProductModel> priceCheckDocumentProductModels = loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines;
            // Looks up the existing line for this product and writes the new price, which may be
            // null, straight onto it.
            for (PriceCheckDocumentProductModel documentProductModel : priceCheckDocumentProductModels) {
                if (documentProductModel.productId.equals(product.getProductId())) {
                    priceCheckDocumentProductModel = documentProductModel;
                    priceCheckDocumentProductModel.product = product;
                    priceCheckDocumentProductModel.priceCheckPrice = priceCheckPrice;
                    break;
                }
            }
            boolean addedNew = false;
            DocumentProduct documentProduct = null;
            // No line yet and a real price, so a new line is created. When there is no line and
            // the price is null, nothing changes apart from the redraw.
            if (priceCheckDocumentProductModel == null && priceCheckPrice != null) { //just single line added, no model and entered price is not empty
                //add single line
                addedNew = true;
                priceCheckDocumentProductModel = new PriceCheckDocumentProductModel();
                priceCheckDocumentProductModel.productId = product.getProductId();
                priceCheckDocumentProductModel.product = product;
                priceCheckDocumentProductModel.priceCheckPrice = priceCheckPrice;
                loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines.add(priceCheckDocumentProductModel);

                // The DocumentProduct for the new line is built with the same helper as
                // onLoadingData uses, so it matches the entries made at load time.
                List<DocumentProduct> documentProductList = PriceCheckDocumentModelUtils.makeDocumentProductsFromPriceCheckDocumentProducts(CollectionUtils.getList(new PriceCheckDocumentProductModel[]{priceCheckDocumentProductModel}));
                //must add another documentproduct, it is existing products section
                loadedData.documentProducts.addAll(documentProductList);
            } else if (priceCheckDocumentProductModel != null) {
                //model, just empty price
                //model, new price
                if (!CollectionUtils.isEmpty(priceCheckDocumentProductModel.imgUrls)) {
                    final List<String> imgUrls = takenProductsImgUrls.get(priceCheckDocumentProductModel.productId);
                    if (imgUrls == null) {
                        takenProductsImgUrls.put(priceCheckDocumentProductModel.productId, new ArrayList<>(priceCheckDocumentProductModel.imgUrls));
                    } else {
                        final Set<String> urls = new LinkedHashSet<>();
                        urls.addAll(priceCheckDocumentProductModel.imgUrls);
                        urls.addAll(imgUrls);
                        takenProductsImgUrls.put(priceCheckDocumentProductModel.productId, new ArrayList<>(urls));
                    }
                }
                // The line's price was just set to the incoming value, so null here means the user
                // cleared the price. The line and its DocumentProduct are both dropped, while its
                // photos stay in the session map.
                if (priceCheckDocumentProductModel.priceCheckPrice == null) {
                    //empty price, model and documentproduct must be removed
                    loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines.remove(priceCheckDocumentProductModel);
                    for (DocumentProduct dp : loadedData.documentProducts) {
                        if (dp.getProductId().equals(product.getProductId())) {
                            documentProduct = dp;
                            break;
                        }
                    }
                }
                if (documentProduct != null) {
                    loadedData.documentProducts.remove(documentProduct);
                }
            }
            // A new line picks up any photos taken earlier for the same product, for example
            // before its price was cleared. At this point its imgUrls is still null, so the first
            // branch copies the stored list.
            if (addedNew) {
                final List<String> imgUrls = takenProductsImgUrls.get(product.getProductId());
                if (!CollectionUtils.isEmpty(imgUrls)) {
                    if (priceCheckDocumentProductModel.imgUrls == null) {
                        priceCheckDocumentProductModel.imgUrls = new ArrayList<>(imgUrls);
                    } else {
                        final Set<String> urls = new LinkedHashSet<>();
                        urls.addAll(priceCheckDocumentProductModel.imgUrls);
                        urls.addAll(imgUrls);
                        priceCheckDocumentProductModel.imgUrls = new ArrayList<>(urls);
                    }
                }
            }

            notifiDocumentProductsChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;
        categoriesAdapter = new StringSpinnerAdapter(getContext());
        brandsAdapter = new StringSpinnerAdapter(getContext());
        manufacturersAdapter = new StringSpinnerAdapter(getContext());

        photoTaker = new PhotoTaker(this);
        photoTaker.setOnPhotoTakenListener(onPhotoActionListener);
        isManufacturerUser = getSettingsPreferences().getSettings().isManufacturerUser;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (savedInstanceState != null) {
            takingPhotoForProductId = savedInstanceState.getString(SAVED_ARG_TAKING_PHOTO_PRODUCT_ID);
            takenPhotoForProductUrl = savedInstanceState.getString(SAVED_ARG_TAKEN_PHOTO_FOR_PRODUCT_URL);
            final String json = savedInstanceState.getString(SAVED_ARG_TAKEN_PHOTOS_MAP);
            if (!StringUtils.isEmpty(json)) {
                // Replaces the whole map with the decoded one; when the saved JSON is empty, the
                // map created at construction is kept.
                takenProductsImgUrls = JsonUtils.decode(json, TAKEN_PRODUCT_PHOTOS_URLS_TYPE_REF);
            }
            savedInstanceState = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the newest bundle so that onStart, which runs after the view callbacks, reads that
        // one.
        this.savedInstanceState = savedInstanceState;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        super.onViewCreated(view, savedInstanceState);
        photoTaker.restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        photoTaker.saveInstanceState(outState);
        if (!StringUtils.isEmpty(takingPhotoForProductId)) {
            outState.putString(SAVED_ARG_TAKING_PHOTO_PRODUCT_ID, takingPhotoForProductId);
        }
        if (!StringUtils.isEmpty(takenPhotoForProductUrl)) {
            outState.putString(SAVED_ARG_TAKEN_PHOTO_FOR_PRODUCT_URL, takenPhotoForProductUrl);
        }
        outState.putString(SAVED_ARG_TAKEN_PHOTOS_MAP, JsonUtils.encode(takenProductsImgUrls));
    }

    @Override
    public void onResume() {
        super.onResume();
        final DialogFragment showImagesDialog = (DialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_IMAGE_ACTIONS);
        if (showImagesDialog != null) {
            showImagesDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onLeaving() {
        super.onLeaving();

        // Nothing is done before the document has loaded.
        if (loadedData.priceCheckDocument != null) {
            if (!MapUtils.isEmpty(takenProductsImgUrls)) {
                for (PriceCheckDocumentProductModel d : loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines) {  //here we remove all images that were attached to added products
                    takenProductsImgUrls.remove(d.productId);
                }
                for (List<String> imgUrls : takenProductsImgUrls.values()) {    //those taken imgUrls which are left are distinct and left over without their products
                    FileUtils.removeFiles(imgUrls);
                }
            }
        }

    }

    @Override
    protected DocumentProductAdapter.OnPriceCheckPriceChangedListener getOnPriceCheckPriceChangedListener() {
        return onPriceCheckPriceChangedListener;
    }

    @Override
    protected List<DocumentProduct> getDocumentProducts() throws NullPointerException {
        if (loadedData.priceCheckDocument == null) {
            return null;
        }
        return loadedData.documentProducts;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadedData.priceCheckDocument != null) {
            getObjectManager().getHelper().getPriceCheckDocumentDao().insertOrReplaceFull(loadedData.priceCheckDocument);
        }
    }

    @Override
    protected String getCustomTitle(List<String> catalogIds) {
        return getString(R.string.document_price_check);
    }


    public void onEventMainThread(LocationReceivedEvent locationReceivedEvent) {
        if (getActivity() == null) {
            return;
        }


    }

    @Override
    protected void onLoadingData(SalesApplication application) {
        loadedData.priceCheckDocument = application.getObjectManager().getHelper().getPriceCheckDocumentDao().readPriceCheckDocument(getArguments().getString(EXTRA_PRICE_CHECK_DOCUMENT_ID));
        loadedData.documentProducts = PriceCheckDocumentModelUtils.makeDocumentProductsFromPriceCheckDocumentProducts(loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines);
        List<String> manufacturerCodes = null;
        if (isManufacturerUser) {
            manufacturerCodes = application.getSettingsPreferences().getSettings().manufacturerCodes;
        }

        // Categories are counted within the document's price list, and only within the user's
        // manufacturer codes when the user is a manufacturer user; the null arguments apply no
        // further filter.
        List<Category> categories = application.getObjectManager().getHelper().getCategoryDao().readCategoriesWithProductCounts(null, loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceListId, null, null, 0, manufacturerCodes);
        if (!CollectionUtils.isEmpty(categories)) {
            categories = CategoryUtils.getCategoriesWithProducts(categories);
        }
        if (!CollectionUtils.isEmpty(categories)) {
            // A nameless placeholder category is put at index 0, so spinner position 0 means no
            // category and positions line up with this list. For example, two real categories give
            // a list of three entries.
            loadedData.categories = new ArrayList<>();
            final Category defaultEmptyCategory = new Category();
            defaultEmptyCategory.setName(application.getString(R.string.select_category));
            loadedData.categories.add(defaultEmptyCategory);
            loadedData.categories.addAll(categories);
        } else {
            loadedData.categories = new ArrayList<>(0);
        }

        // The first brand and manufacturer lists have no category or cross filter. Later lists
        // come from FiltersLoader.
        loadedData.brands.clear();
        loadedData.brands.addAll(loadBrands(getSalesApplication(), loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceListId, null, null));
        loadedData.manufacturers.clear();
        loadedData.manufacturers.addAll(loadManufacturers(getSalesApplication(), loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceListId, null, null));

    }

    @Override
    protected void onDataLoaded(BaseProductsListFragment.LoadedData loadedData) {
        super.onDataLoaded(loadedData);
        // A photo that arrived before loading is attached here, but only when the document has
        // lines; otherwise it stays pending.
        if (!this.loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines.isEmpty()) {
            if (!StringUtils.isEmpty(takenPhotoForProductUrl)) {
                addImageUrlToPriceCheckProduct(takingPhotoForProductId, takenPhotoForProductUrl);
                takenPhotoForProductUrl = null;
                takingPhotoForProductId = null;
            }
            notifiDocumentProductsChanged();
        }
        categoriesAdapter.setNames(CategoryUtils.getCategoryNames(this.loadedData.categories));
        // The category spinner is hidden when no category has products, because the list is then
        // empty and has no placeholder.
        ViewUtils.setVisibility(viewHolder.categoriesSpinner, !this.loadedData.categories.isEmpty());
        categoriesAdapter.notifyDataSetChanged();
        brandsAdapter.setNames(this.loadedData.brands);
        brandsAdapter.notifyDataSetChanged();
        manufacturersAdapter.setNames(this.loadedData.manufacturers);
        manufacturersAdapter.notifyDataSetChanged();
    }

    @Override
    protected View getCustomTopBarView(ViewGroup topBarViewParent) {
        View topBar = LayoutInflater.from(getContext()).inflate(R.layout.view_price_check_product_top_bar, topBarViewParent, false);
        viewHolder.prepareCustomTopBar(topBar);

        viewHolder.showAllCarProductsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getActivity() != null) {
                    // The focused view, such as a price field being edited, loses focus before the
                    // list is redrawn.
                    View focusedView = getActivity().getCurrentFocus();
                    if (focusedView != null) {
                        focusedView.clearFocus();
                    }
                }
                showOnlyCartProducts = isChecked;
                notifiDocumentProductsChanged();
                // Filters are disabled while only products with lines are shown, and enabled again
                // when the box is cleared.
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
                String categoryId;
                // Position 0 is the placeholder category and means no category filter.
                if (position == 0) {
                    categoryId = null;
                } else {
                    categoryId = loadedData.categories.get(position).getCategoryId();
                }
                // Only a real change acts. Brand and manufacturer are reset to null before their
                // spinners move to position 0, so the callbacks those spinners fire see no change
                // and do not refresh a second time.
                if (!StringUtils.isEqual(selectedCategoryId, categoryId)) {
                    selectedBrand = null;
                    selectedManufacturer = null;
                    viewHolder.brandsSpinner.setSelection(0);
                    viewHolder.manufacturersSpinner.setSelection(0);
                    selectedCategoryId = categoryId;

                    if (getActivity() != null) {
                        final View currentFocus = getActivity().getCurrentFocus();
                        if (currentFocus != null) {
                            currentFocus.clearFocus();
                        }
                    }
                    refreshData();

                    // The new brand and manufacturer lists are loaded off the main thread for the
                    // current filters; stale results are dropped in FiltersLoader.onPostExecute.
                    new FiltersLoader(loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceListId, selectedCategoryId, selectedBrand, selectedManufacturer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        viewHolder.brandsSpinner.setAdapter(brandsAdapter);
        viewHolder.brandsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String brand;
                if (position == 0) {
                    brand = null;
                } else {
                    brand = loadedData.brands.get(position);
                    // The unbranded label stands for products with an empty brand, so it becomes
                    // "" rather than null, which would mean no filter.
                    if (brand.equals(getString(R.string.unbranded))) {
                        brand = "";
                    }
                }
                if (!StringUtils.isEqual(selectedBrand, brand)) {
                    selectedBrand = brand;
                    if (getActivity() != null) {
                        final View currentFocus = getActivity().getCurrentFocus();
                        if (currentFocus != null) {
                            currentFocus.clearFocus();
                        }
                    }
                    refreshData();
                    new FiltersLoader(loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceListId, selectedCategoryId, selectedBrand, selectedManufacturer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
                String manufacturer;
                if (position == 0) {
                    manufacturer = null;
                } else {
                    manufacturer = loadedData.manufacturers.get(position);
                    // The no-manufacturer label maps to "" for the same reason as the unbranded
                    // brand label.
                    if (manufacturer.equals(getString(R.string.no_manufacturer))) {
                        manufacturer = "";
                    }
                }
                if (!StringUtils.isEqual(selectedManufacturer, manufacturer)) {
                    selectedManufacturer = manufacturer;
                    if (getActivity() != null) {
                        final View currentFocus = getActivity().getCurrentFocus();
                        if (currentFocus != null) {
                            currentFocus.clearFocus();
                        }
                    }
                    refreshData();
                    new FiltersLoader(loadedData.priceCheckDocument.getPriceCheckDocumentModel().priceListId, selectedCategoryId, selectedBrand, selectedManufacturer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return topBar;
    }

    @Override
    protected boolean getShowOnlyCartProducts() {
        return showOnlyCartProducts;
    }

    @Override
    protected int getCustomTopBarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.price_check_products_top_bar_height);
    }

    @Override
    protected List<String> getCustomCategoryIds() {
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
    protected List<Catalog> loadCatalogs() {
        return null;
    }

    @Override
    protected boolean loadSelfAutomatically() {
        return false;
    }

    @Override
    protected boolean displayShareButton() {
        return false;
    }

    @Override
    protected DocumentProductAdapter.OnItemLongClickListener getOnItemLongClickListener() {
        return new DocumentProductAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClicked(View itemView, int position, Product product) {
                if (!PriceCheckDocumentModelUtils.isProductsContains(product.getProductId(), loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines)) {
                    Toast.makeText(getContext(), getString(R.string.price_check_price_must_be_set_before_taking_photo), Toast.LENGTH_SHORT).show();
                } else {
                    takingPhotoForProductId = product.getProductId();
                    photoTaker.startTakingPhoto();
                }
            }
        };
    }

    @Override
    protected DocumentProductAdapter.OnItemClickListener getOnItemClickListener() {
        return new DocumentProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, Product product) {
                Intent intent = new Intent(getActivity(), ProductDetailsActivity.class);
                intent.putExtra("productId", product.getProductId());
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
                final StringListSimpleDialogFragment stringListSimpleDialogFragment = new StringListSimpleDialogFragment();
                final Bundle args = new Bundle();
                final ArrayList<String> stringArrayList = new ArrayList<>(2);
                stringArrayList.add(getString(R.string.view).toUpperCase());
                stringArrayList.add(getString(R.string.remove).toUpperCase());
                args.putStringArrayList("values_array_list", stringArrayList);
                stringListSimpleDialogFragment.setArguments(args);

                stringListSimpleDialogFragment.setOnItemClickListener(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                    @Override
                    public void onDialogItemClicked(String value, int clickedPosition) {
                        switch (clickedPosition) {
                            case 0: {
                                final Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                                intent.putExtra("img_location", imgUrl);
                                getActivity().startActivity(intent);
                                break;
                            }

                            case 1: {
                                removeImageUrlFromPriceCheckProduct(product.getProductId(), imgUrl);
                                break;
                            }
                        }
                    }
                });
                stringListSimpleDialogFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_IMAGE_ACTIONS);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the photo taker, which reports back through
        // onPhotoActionListener.
        super.onActivityResult(requestCode, resultCode, data);
        photoTaker.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The callbacks from here down to onProductHistoryButtonClicked do nothing. In this class,
     * lines are added and removed only by the price listener.
     */
    @Override
    protected void onProductChosen(String productId) {
    }

    @Override
    protected void onExistingProductChosen(String productId) {
    }

    @Override
    protected void onDeleteExistingProduct(String productId) {
    }

    @Override
    protected boolean showPriceField() {
        return true;
    }

    @Override
    protected void onProductsDataChanged() {
    }

    @Override
    public void onProductHistoryButtonClicked(Product product) {
    }

    /**
     * Replaces both filter lists with the freshly loaded ones and moves each spinner back to its
     * current choice. When the choice is not in the new list, for example null for no filter,
     * indexOf gives -1 and the spinner stays where it is.
     */
    private void onFiltersLoaded(LoadedFilters loadedFilters) {
        loadedData.brands = loadedFilters.brands;
        loadedData.manufacturers = loadedFilters.manufacturers;
        brandsAdapter.setNames(loadedData.brands);
        final int selectedPos = loadedData.brands.indexOf(selectedBrand);
        if (selectedPos >= 0) {
            viewHolder.brandsSpinner.setSelection(selectedPos);
        }
        brandsAdapter.notifyDataSetChanged();
        manufacturersAdapter.setNames(loadedData.manufacturers);
        final int selectedManuPos = loadedData.manufacturers.indexOf(selectedManufacturer);
        if (selectedManuPos >= 0) {
            viewHolder.manufacturersSpinner.setSelection(selectedManuPos);
        }
        manufacturersAdapter.notifyDataSetChanged();
    }

    /**
     * Queries brands in the price list, optionally limited by category, manufacturer and
     * manufacturer codes. It drops the first null entry and puts the select-brand label at index
     * 0, so spinner position 0 means no filter. For example, [null, X, Y] becomes [label, X, Y].
     */
    private List<String> loadBrands(SalesApplication application, String priceListId, String categoryId, String selectedManufacturer) {
        List<String> manufacturerCodes = null;
        if (isManufacturerUser) {
            manufacturerCodes = getSettingsPreferences().getSettings().manufacturerCodes;
        }
        final List<String> brands = application.getObjectManager().getHelper().getProductDao().readBrandsByCategoryId(priceListId, categoryId, selectedManufacturer, manufacturerCodes);
        if (brands.contains(null)) {
            brands.remove(null);
        }
        brands.add(0, application.getString(R.string.select_brand));
        return brands;
    }

    /**
     * Works like loadBrands, but the query is limited by brand instead of manufacturer and the
     * placeholder is the select-manufacturer label.
     */
    private List<String> loadManufacturers(SalesApplication application, String priceListId, String categoryId, String selectedBrand) {
        List<String> manufacturerCodes = null;
        if (isManufacturerUser) {
            manufacturerCodes = getSettingsPreferences().getSettings().manufacturerCodes;
        }
        final List<String> vendors = application.getObjectManager().getHelper().getProductDao().readManufacturersByCategoryIdAndBrand(priceListId, categoryId, selectedBrand, manufacturerCodes);
        if (vendors.contains(null)) {
            vendors.remove(null);
        }
        vendors.add(0, application.getString(R.string.select_manufacturer));
        return vendors;
    }

    /**
     * Records the URL in the session map first, so the photo is tracked even when no line matches,
     * and then appends it to the product's line. The list is redrawn only when a line was found.
     */
    private void addImageUrlToPriceCheckProduct(String productId, String imgUrl) {
        List<String> list = takenProductsImgUrls.get(productId);
        if (list == null) {
            list = CollectionUtils.getList(new String[]{imgUrl});
            takenProductsImgUrls.put(productId, list);
        } else {
            list.add(imgUrl);
        }
        for (PriceCheckDocumentProductModel d : loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines) {
            if (!d.productId.equals(productId)) {
                continue;
            }
            if (d.imgUrls == null) {
                d.imgUrls = new ArrayList<>();
            }
            d.imgUrls.add(imgUrl);
            notifiDocumentProductsChanged();
            break;
        }
    }

    /**
     * Drops the URL from the session map, deletes the file, and then removes the URL from the
     * matching line. The list is redrawn only when that line had photos.
     */
    private void removeImageUrlFromPriceCheckProduct(String productId, String imgUrl) {
        final List<String> list = takenProductsImgUrls.get(productId);
        if (list != null) {
            list.remove(imgUrl);
        }
        FileUtils.removeFile(imgUrl);
        for (PriceCheckDocumentProductModel d : loadedData.priceCheckDocument.getPriceCheckDocumentModel().lines) {
            if (!d.productId.equals(productId)) {
                continue;
            }
            if (d.imgUrls == null) {
                break;
            }
            d.imgUrls.remove(imgUrl);
            notifiDocumentProductsChanged();
            break;
        }
    }

    /**
     * Handles the camera result. Failures are ignored, and a missing product id is logged and
     * dropped.
     */
    private final PhotoTaker.OnPhotoActionListener onPhotoActionListener = new PhotoTaker.OnPhotoActionListener() {
        @Override
        public void onPhotoAction(boolean success, final String imgUrl) {
            if (!success) {
                return;
            }
            if (StringUtils.isEmpty(takingPhotoForProductId)) {
                MLog.e(this, "Somehow, after taking photo productid is empty");
                return;
            }
            // When the fragment was recreated while the camera was open, the document may not have
            // loaded yet. The URL is then kept, along with the pending product id, and is attached
            // in onDataLoaded.
            if (loadedData.priceCheckDocument == null) {  //data is not loaded yet, the photo is attached in onDataLoaded
                takenPhotoForProductUrl = imgUrl;
                return;
            }
            addImageUrlToPriceCheckProduct(takingPhotoForProductId, imgUrl);
            takingPhotoForProductId = null;
            takenPhotoForProductUrl = null;
        }
    };

    /**
     * Loads brands and manufacturers off the main thread for the filters that were current when it
     * was started. Brands are limited by the chosen manufacturer and manufacturers by the chosen
     * brand.
     */
    private class FiltersLoader extends AsyncTask<Void, Void, LoadedFilters> {

        /**
         * The application is taken when the task is built on the main thread, not in the
         * background.
         */
        private final SalesApplication application = getSalesApplication();

        private final String priceListId;
        private final String categoryId;
        private final String manufacturer;
        private final String brand;

        public FiltersLoader(String priceListId, String categoryId, String brand, String manufacturer) {
            this.priceListId = priceListId;
            this.categoryId = categoryId;
            this.manufacturer = manufacturer;
            this.brand = brand;
        }

        @Override
        protected LoadedFilters doInBackground(Void... params) {
            final LoadedFilters filters = new LoadedFilters();
            filters.brands.addAll(loadBrands(application, priceListId, categoryId, manufacturer));
            filters.manufacturers.addAll(loadManufacturers(application, priceListId, categoryId, brand));
            return filters;
        }

        @Override
        protected void onPostExecute(LoadedFilters loadedFilters) {
            super.onPostExecute(loadedFilters);
            // Results are applied only when the category, brand and manufacturer are still the
            // ones this task was started with. This keeps a slower, older task from overwriting
            // the lists for newer filters.
            if (StringUtils.isEqual(categoryId, selectedCategoryId) && StringUtils.isEqual(brand, selectedBrand) && StringUtils.isEqual(manufacturer, selectedManufacturer)) {
                onFiltersLoaded(loadedFilters);
            }
        }
    }

    private static class LoadedFilters {
        List<String> brands = new ArrayList<>();
        List<String> manufacturers = new ArrayList<>();
    }

    /**
     * The loaded document, its DocumentProducts and the filter lists. Category, brand and
     * manufacturer lists hold their placeholder at index 0 once loaded, so they line up with
     * spinner positions.
     */
    private static class LoadedData {
        PriceCheckDocument priceCheckDocument;
        List<DocumentProduct> documentProducts = new ArrayList<>(0);
        List<Category> categories = new ArrayList<>(0);
        List<String> brands = new ArrayList<>(0);
        List<String> manufacturers = new ArrayList<>(0);
    }

    private static class ViewHolder {
        Spinner categoriesSpinner;
        Spinner brandsSpinner;
        Spinner manufacturersSpinner;
        CheckBox showAllCarProductsCheckBox;

        /**
         * Must run on the inflated top-bar layout before any spinner or the checkbox is used.
         */
        void prepareCustomTopBar(View view) {
            showAllCarProductsCheckBox = (CheckBox) view.findViewById(R.id.show_all_price_check_product_cb);
            categoriesSpinner = (Spinner) view.findViewById(R.id.categories_spinner);
            brandsSpinner = (Spinner) view.findViewById(R.id.brands_spinner);
            manufacturersSpinner = (Spinner) view.findViewById(R.id.korg_spinner);
        }
    }

}
