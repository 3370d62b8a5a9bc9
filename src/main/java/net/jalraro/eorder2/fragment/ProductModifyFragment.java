/*
 * Shows a form that creates a product or edits an existing one. The mode depends on whether the
 * arguments carry a product id key. The product is saved to the local SQLite database, then a
 * CreateProductInApi or UpdateProductInApi job is queued. In edit mode DataLoader reads the
 * product, its price-list entry and its stock off the main thread, then fills the fields and
 * snapshots them into startupFormData. On commit, collectFormData turns the fields into a
 * key-value map that ProductCreateTask or ProductUpdateTask writes in one transaction, and
 * ProductSendingHelper builds entities and changed-field maps from such maps.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.data.dao.CategoryDao;
import net.jalraro.eorder2.data.dao.OrderProductDao;
import net.jalraro.eorder2.data.dao.PriceDao;
import net.jalraro.eorder2.data.dao.PriceListDao;
import net.jalraro.eorder2.data.dao.PriceListProductDao;
import net.jalraro.eorder2.data.dao.ProductDao;
import net.jalraro.eorder2.data.dao.StockDao;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.data.preferences.CategoryStatePreferences;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.Stock;
import net.jalraro.eorder2.manager.PhotoTaker;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.PicassoUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.job.CreateProductInApi;
import net.jalraro.eorder2.worker.job.UpdateProductInApi;

/**
 * Acts as the click, barcode, popup-menu and photo listener for its own views, so each callback
 * below dispatches on which view, menu item or request code fired.
 */
public class ProductModifyFragment extends BaseFragment implements
        View.OnClickListener,
        BarcodeScanner.OnBarcodeScanningActionChangedListener, PopupMenu.OnMenuItemClickListener, PhotoTaker.OnPhotoActionListener {

    /**
     * Argument key whose presence, not its value, switches the fragment into edit mode; a
     * non-empty value also picks the edit title.
     */
    public static final String EXTRA_PRODUCT_ID = "product_id_to_edit";
    /**
     * Argument key for the price list used to find the stock warehouse; on create it must be
     * non-empty or creation stops with a warning.
     */
    public static final String EXTRA_PRICELIST_ID = "price_list_id";
    public static final String RESULT_EXTRA_IS_FIRST_PRODUCT_CREATED = "is_first_created";
    public static final String RESULT_EXTRA_PRODUCT_CATEGORY_ID = "category_id";
    /**
     * Request codes stored in BarcodeScanner so a scan result is routed to either the code field
     * or the barcode field.
     */
    private static final int REQUEST_CODE_BARCODE_FOR_CODE = 1254;
    private static final int REQUEST_CODE_BARCODE_FOR_BARCODE = 4541;

    private static final String LOG_TAG = ProductModifyFragment.class.getSimpleName();
    private static final String SAVED_ARG_BARCODE_REQUEST_CODE = "barcode_request_code";
    private static final String SAVED_ARG_TAKEN_PHOTO_LOCATION = "taken_photo_loc";
    private static final String SAVED_ARG_IS_PHOTO_REMOVED = "is_photo_removed";
    /**
     * Keys under which the pending photo path and the removal flag travel inside the form-data
     * map, next to the product field keys.
     */
    public static final String FORM_ID_PHOTO_LOCATION = "photolocation";
    public static final String FORM_ID_IS_PHOTO_REMOVED = "isphotoremoved";
    private static final String DIALOG_TAG_PROGRESS = "progress_dialog_tag";

    private final ViewHolder viewHolder = new ViewHolder();
    private BarcodeScanner barcodeScanner;
    private boolean isEditingMode;

    /**
     * Non-null once loading has started; because the instance is retained, onViewCreated uses it
     * to skip loading again after the view is rebuilt.
     */
    private DataLoader dataLoader;
    /**
     * Starts empty so code that reads loadedData before loading finishes finds a holder;
     * onDataLoaded replaces it.
     */
    private LoadedData loadedData = new LoadedData();
    private ProductCreateTask productCreateTask;
    private ProductUpdateTask productUpdateTask;
    /**
     * Path of a photo taken on this screen and not yet committed; the previous file is deleted
     * whenever this is replaced or the photo removed.
     */
    private String takenPhotoLocation;
    /**
     * Set when the user removes the photo and cleared again when a new photo arrives; the update
     * task turns it into blank image columns.
     */
    private boolean isPhotoRemoved;
    /**
     * Kept so setUpFields can tell a fresh create screen, which gets default values, from a
     * recreated one whose EditTexts restore their own text.
     */
    private Bundle savedInstanceState;
    private PhotoTaker photoTaker;
    /**
     * Form map taken right after edit data is shown; it is the baseline for the unchanged check
     * and for the changed-field maps sent with the update job.
     */
    private Map<String, Object> startupFormData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before edit mode is derived so bad arguments throw before any setup.
        validateArguments();
        isEditingMode = getArguments() != null && getArguments().containsKey(EXTRA_PRODUCT_ID);
        this.savedInstanceState = savedInstanceState;
        setHasOptionsMenu(true);
        // The fragment instance, with its running tasks and loaded data, survives configuration
        // changes; only the view hierarchy is rebuilt.
        setRetainInstance(true);
        barcodeScanner = new BarcodeScanner(this);
        photoTaker = new PhotoTaker(this);
        photoTaker.setLocalImageFolder("pictures/productScope/");
        // Restores the pending scan target and photo state when the fragment is recreated from
        // saved state.
        if (savedInstanceState != null) {
            barcodeScanner.setRequestCode(savedInstanceState.getInt(SAVED_ARG_BARCODE_REQUEST_CODE));
            photoTaker.restoreInstanceState(savedInstanceState);
            takenPhotoLocation = savedInstanceState.getString(SAVED_ARG_TAKEN_PHOTO_LOCATION);
            isPhotoRemoved = savedInstanceState.getBoolean(SAVED_ARG_IS_PHOTO_REMOVED);
        }
        // Title uses a non-empty product id, while edit mode above only needs the key to be
        // present.
        if (getArguments() != null && !Utils.isStringEmpty(getArguments().getString(EXTRA_PRODUCT_ID))) {
            getActivity().setTitle(R.string.edit_product);
        } else {
            getActivity().setTitle(R.string.new_product);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.product_modify_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the commit item is handled here; other items fall through to the default handling.
        if (item.getItemId() != R.id.commit) {
            return super.onOptionsItemSelected(item);
        }
        onCommitButtonClicked();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_modify, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        viewHolder.prepare(rootView);
        // Edit fields can only be filled after DataLoader finishes. If it already ran for this
        // retained instance, the EditTexts restore their text themselves and only the photo needs
        // redrawing.
        if (isEditingMode) {
            if (dataLoader == null) {
                startDataLoading();
            } else {
                refreshPhotoBlockView();
            }
        } else {
            // Create mode has no data to load, so defaults and the photo block are set up at once.
            setUpFields();
            refreshPhotoBlockView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Click listeners exist only while resumed, so no clicks are handled while the fragment is
        // paused.
        registerListeners();
    }


    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a scan result delivered after recreation still lands in the field that started
        // the scan.
        outState.putInt(SAVED_ARG_BARCODE_REQUEST_CODE, barcodeScanner.getRequestCode());
        outState.putString(SAVED_ARG_TAKEN_PHOTO_LOCATION, takenPhotoLocation);
        outState.putBoolean(SAVED_ARG_IS_PHOTO_REMOVED, isPhotoRemoved);
        photoTaker.saveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // The same scanner serves both fields; setting the request code first is what later routes
        // the result.
        if (v.equals(viewHolder.btnScanBarcodeForCode)) {
            barcodeScanner.setRequestCode(REQUEST_CODE_BARCODE_FOR_CODE);
            barcodeScanner.startScanning();
        } else if (v.equals(viewHolder.btnScanBarcodeForBarcode)) {
            barcodeScanner.setRequestCode(REQUEST_CODE_BARCODE_FOR_BARCODE);
            barcodeScanner.startScanning();
        } else if (v.equals(viewHolder.btnChangePhoto)) {
            // With an image present the button offers change or remove via a popup; without one it
            // goes straight to the camera.
            if (isImageToShow()) {
                showChangeProductImageSpinner();
            } else {
                takeProductPhoto();
            }
        } else if (v.equals(viewHolder.productImage) && isImageToShow()) {
            showFullSizePhoto();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Listeners are attached right before each forward so results arriving after recreation
        // still call back into this fragment.
        barcodeScanner.setOnBarcodeScanningActionChangedListener(this);
        barcodeScanner.onActivityResult(requestCode, resultCode, data);
        photoTaker.setOnPhotoTakenListener(this);
        photoTaker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBarcodeScanningActionChanged(int requestCode,
                                               BarcodeScanner.ScanningStatus scanningStatus,
                                               BarcodeScanner.ScanningResult scanningResult) {
        // A failed scan leaves both fields unchanged; on success the stored request code picks
        // which field gets the content.
        if (scanningStatus == BarcodeScanner.ScanningStatus.FAIL) {
            return;
        }
        if (requestCode == REQUEST_CODE_BARCODE_FOR_CODE) {
            viewHolder.code.setText(scanningResult.content);
        } else if (requestCode == REQUEST_CODE_BARCODE_FOR_BARCODE) {
            viewHolder.barcode.setText(scanningResult.content);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items come from change_photo_menu shown by showChangeProductImageSpinner.
        switch (item.getItemId()) {
            case R.id.take_photo:
                takeProductPhoto();
                return true;
            case R.id.remove:
                removePhoto();
                return true;
        }
        return false;
    }

    @Override
    public void onPhotoAction(boolean hasPhoto, String photoLocation) {
        // Only a successful capture replaces the pending file, deleting the old one first so at
        // most one uncommitted photo stays on disk; the view is refreshed either way.
        if (hasPhoto) {
            FileUtils.removeFile(takenPhotoLocation);
            takenPhotoLocation = photoLocation;
            isPhotoRemoved = false;
        }
        refreshPhotoBlockView();
    }

    @Override
    public void onLeaving() {
        super.onLeaving();
        MLog.d(LOG_TAG, "onLeaving " + getClass().getSimpleName());
        FileUtils.removeFile(takenPhotoLocation);
    }

    /**
     * Priority is the removal flag, then a pending taken photo, then in edit mode the stored image
     * of the loaded product; create mode has no stored image to fall back on.
     */
    private boolean isImageToShow() {
        if (isPhotoRemoved) {
            // The user removed the photo, so neither a taken nor a stored image is shown
            return false;
        } else if (!Utils.isStringEmpty(takenPhotoLocation)) {
            return true;
        } else if (isEditingMode) {
            return ProductUtils.isProductContainsImage(loadedData.product);
        }
        return false;
    }

    /**
     * Null arguments pass; otherwise at least one of the product id or price list id keys must be
     * present, or IllegalArgumentException is thrown.
     */
    private void validateArguments() {
        if (getArguments() == null) {
            return;
        }
        if (!getArguments().containsKey(EXTRA_PRODUCT_ID) &&
                !getArguments().containsKey(EXTRA_PRICELIST_ID)) {
            throw new IllegalArgumentException("Product id, or pricelistid as Extra must be given");
        }
    }

    private void startDataLoading() {
        // Runs on the thread pool executor so the load doesn't wait behind other AsyncTasks on the
        // default serial executor.
        dataLoader = new DataLoader(getSalesApplication());
        dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setUpFields() {
        // Edit mode needs loadedData filled; priceListProduct is never null after loading because
        // DataLoader uses an empty instance when none is found.
        if (isEditingMode) {
            viewHolder.code.setText(loadedData.product.getProductId());
            viewHolder.name.setText(loadedData.product.getName());
            viewHolder.unit.setText(loadedData.product.getUnit());
            viewHolder.description.setText(loadedData.product.getDescription());
            viewHolder.barcode.setText(loadedData.product.getBarcode());
            if (loadedData.product.getPrimeCost() != null) {
                viewHolder.primePrice.setText(loadedData.product.getPrimeCost().toString());
            }
            if (loadedData.product.getVatPercent() != null) {
                viewHolder.taxPercent.setText(loadedData.product.getVatPercent().toString());
            }
            // Stock is optional; when absent the field stays empty, and collectFormData turns that
            // back into null.
            if (loadedData.stock != null) {
                viewHolder.stockValue.setText(loadedData.stock.toString());
            }
            if (loadedData.priceListProduct.getBottomPrice() != null) {
                viewHolder.bottomPrice.setText(loadedData.priceListProduct.getBottomPrice().toString());
            }

            // The product id can't change in edit mode, and price is only entered on create, so
            // its hidden empty field yields a null price in the form map.
            viewHolder.code.setEnabled(false);
            viewHolder.price.setVisibility(View.GONE);
            viewHolder.btnScanBarcodeForCode.setVisibility(View.INVISIBLE);
        } else {
            // Restored fields keep their values
            if (savedInstanceState == null) {
                // Create defaults: a generated product id, bottom price 0 and the pieces unit.
                viewHolder.code.setText(UUIDGenerator.generateProductId());
                viewHolder.bottomPrice.setText("0");
                viewHolder.unit.setText(getString(R.string.pcs));
            }
        }
    }

    private void refreshPhotoBlockView() {
        // A pending taken photo wins over the stored one; the stored image's location and URL are
        // merged into one string before loading it with Picasso.
        if (isImageToShow()) {
            if (!Utils.isStringEmpty(takenPhotoLocation)) {
                PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(
                        getActivity(), takenPhotoLocation, viewHolder.productImage);
            } else if (isEditingMode) {
                ImageLocation imageLocation = new ImageLocation(loadedData.product.getImageLocation(),
                        loadedData.product.getImageUrl());
                PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(
                        getActivity(),
                        ImageLocationUtils.mergeImageLocation(imageLocation),
                        viewHolder.productImage);
            }
            viewHolder.btnChangePhoto.setText(getString(R.string.change));
        } else {
            // Without an image the button invites taking a photo and the placeholder drawable is
            // shown.
            viewHolder.btnChangePhoto.setText(getString(R.string.take_photo));
            viewHolder.productImage.setImageResource(R.drawable.ic_no_image);
        }
    }

    private void registerListeners() {
        // The code scan button is wired only on create, matching its hidden state in edit mode.
        if (!isEditingMode) {
            viewHolder.btnScanBarcodeForCode.setOnClickListener(this);
        }
        viewHolder.btnScanBarcodeForBarcode.setOnClickListener(this);
        viewHolder.btnChangePhoto.setOnClickListener(this);
        viewHolder.productImage.setOnClickListener(this);
    }

    private void unregisterListeners() {
        // Clears all four listeners, including the code scan button, whichever mode set them.
        viewHolder.btnScanBarcodeForCode.setOnClickListener(null);
        viewHolder.btnScanBarcodeForBarcode.setOnClickListener(null);
        viewHolder.btnChangePhoto.setOnClickListener(null);
        viewHolder.productImage.setOnClickListener(null);
    }

    private void onCommitButtonClicked() {
        // The mode chosen in onCreate decides between the create path and the update path.
        if (isEditingMode) {
            onUpdateButtonClicked();
        } else {
            onCreateButtonClicked();
        }
    }

    private void onCreateButtonClicked() {
        // Validation errors stay on the fields and stop the commit. Otherwise the form is
        // snapshotted on the main thread before the task starts, and the non-cancelable dialog
        // blocks further commits until the result returns.
        if (!validateEnteredValues()) {
            return;
        }
        Map<String, Object> formData = collectFormData();
        showProgressDialog(getString(R.string.creating));
        productCreateTask = new ProductCreateTask(this, formData);
        productCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Utils.hideSoftKeyboard(getActivity());
    }

    private void onUpdateButtonClicked() {
        if (!validateEnteredValues()) {
            return;
        }
        Map<String, Object> formData = collectFormData();
        // Map equality compares every key, photo path and removal flag included, so an untouched
        // form finishes with RESULT_OK and writes nothing. BigDecimal equality also compares
        // scale, so changing "5" to "5.0" counts as a change.
        if (startupFormData.equals(formData)) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return;
        }
        showProgressDialog(getString(R.string.updating));
        // The task gets the loaded product for its stored image path, both form snapshots for
        // diffing, and the price list id argument.
        productUpdateTask = new ProductUpdateTask(this,
                loadedData.product,
                startupFormData,
                formData,
                getArguments().getString(EXTRA_PRICELIST_ID));
        productUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Utils.hideSoftKeyboard(getActivity());
    }

    private void takeProductPhoto() {
        photoTaker.startTakingPhoto();
    }

    private void showChangeProductImageSpinner() {
        // Popup is anchored to the change-photo button and reports its choice back through
        // onMenuItemClick.
        PopupMenu popupMenu = new PopupMenu(getActivity(), viewHolder.btnChangePhoto);
        popupMenu.inflate(R.menu.change_photo_menu);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    private void showFullSizePhoto() {
        // Passes either the pending file path or the merged stored location to ImageViewActivity.
        // The request is started from the host activity, so its result goes to the activity, not
        // to this fragment.
        if (!isImageToShow()) {
            return ;
        }
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        if (!Utils.isStringEmpty(takenPhotoLocation)) {
            intent.putExtra("img_location", takenPhotoLocation);
        } else {
            ImageLocation imageLocation = new ImageLocation(loadedData.product.getImageLocation(),
                    loadedData.product.getImageUrl());
            intent.putExtra("img_location",
                    ImageLocationUtils.mergeImageLocation(imageLocation));
        }
        getActivity().startActivityForResult(intent, 471);
    }

    private void removePhoto() {
        // Deletes only the pending file; the stored image is cleared from the database and disk by
        // ProductUpdateTask on commit.
        FileUtils.removeFile(takenPhotoLocation);
        takenPhotoLocation = null;
        isPhotoRemoved = true;
        refreshPhotoBlockView();
    }

    private boolean validateEnteredValues() {
        // Checks every field without stopping at the first error, so all messages show at once.
        boolean isAllValid = true;
        // Code and name must be non-blank.
        if (viewHolder.code.getText().toString().trim().isEmpty()) {
            viewHolder.code.setError(getString(R.string.field_cannot_be_empty));
            isAllValid = false;
        }
        if (viewHolder.name.getText().toString().trim().isEmpty()) {
            viewHolder.name.setError(getString(R.string.field_cannot_be_empty));
            isAllValid = false;
        }
        // The four numeric fields may be blank but otherwise must parse as BigDecimal; for example
        // "12.5" passes while "12,5" or "abc" marks the field invalid.
        if (!viewHolder.price.getText().toString().trim().isEmpty()) {
            try {
                new BigDecimal(viewHolder.price.getText().toString());
            } catch (NumberFormatException e) {
                viewHolder.price.setError(getString(R.string.invalid_value));
                isAllValid = false;
            }
        }
        if (!viewHolder.bottomPrice.getText().toString().trim().isEmpty()) {
            try {
                new BigDecimal(viewHolder.bottomPrice.getText().toString());
            } catch (NumberFormatException e) {
                viewHolder.bottomPrice.setError(getString(R.string.invalid_value));
                isAllValid = false;
            }
        }
        if (!viewHolder.taxPercent.getText().toString().trim().isEmpty()) {
            try {
                new BigDecimal(viewHolder.taxPercent.getText().toString());
            } catch (NumberFormatException e) {
                viewHolder.taxPercent.setError(getString(R.string.invalid_value));
                isAllValid = false;
            }
        }
        if (!viewHolder.stockValue.getText().toString().trim().isEmpty()) {
            try {
                new BigDecimal(viewHolder.stockValue.getText().toString());
            } catch (NumberFormatException e) {
                viewHolder.stockValue.setError(getString(R.string.invalid_value));
                isAllValid = false;
            }
        }
        return isAllValid;
    }

    private Map<String, Object> collectFormData() {
        // Builds the map shared by the save tasks and the unchanged check. Text fields are trimmed
        // strings, numeric fields become BigDecimal or null when blank, and the photo path and
        // removal flag are added. For example, prime cost " 3.50 " becomes 3.50 and an empty tax
        // field becomes null. On commit, parsing relies on validateEnteredValues having passed.
        Map<String, Object> map = new HashMap<>();

        String productId = viewHolder.code.getText().toString().trim();
        String name = viewHolder.name.getText().toString().trim();
        String price = viewHolder.price.getText().toString().trim();
        String bottomPrice = viewHolder.bottomPrice.getText().toString().trim();
        String unit = viewHolder.unit.getText().toString().trim();
        String description = viewHolder.description.getText().toString().trim();
        String barcode = viewHolder.barcode.getText().toString().trim();
        String primeCost = viewHolder.primePrice.getText().toString().trim();
        String taxPercent = viewHolder.taxPercent.getText().toString().trim();
        String stock = viewHolder.stockValue.getText().toString().trim();

        map.put("productid", productId);
        map.put("name", name);
        map.put("unit", unit);
        map.put("description", description);
        map.put("barcode", barcode);
        map.put("primecost", !Utils.isStringEmpty(primeCost) ? new BigDecimal(primeCost) : null);
        map.put("vatpercent", !Utils.isStringEmpty(taxPercent) ? new BigDecimal(taxPercent) : null);
        map.put("price", !Utils.isStringEmpty(price) ? new BigDecimal(price) : null);
        map.put("bottomprice", !Utils.isStringEmpty(bottomPrice) ? new BigDecimal(bottomPrice) : null);
        map.put("stock", !Utils.isStringEmpty(stock) ? new BigDecimal(stock) : null);
        map.put(FORM_ID_PHOTO_LOCATION, takenPhotoLocation);
        map.put(FORM_ID_IS_PHOTO_REMOVED, isPhotoRemoved);
        return map;
    }

    /**
     * Static builders that turn a form map into entities, column maps or changed-field maps; they
     * read the keys collectFormData writes and cast values to the types it stores there.
     */
    public static class ProductSendingHelper {
        /**
         * Copies only the listed product keys that are present; price, bottom price, stock and the
         * photo keys are left out.
         */
        public static Map<String, Object> makeProductCreateMapFromFormData(Map<String, Object> formData) {
            String[] dbKeysForProduct = {
                    "productid",
                    "name",
                    "unit",
                    "description",
                    "barcode",
                    "primecost",
                    "vatpercent",
            };
            Map<String, Object> productMap = new HashMap<>();
            for (String key : dbKeysForProduct) {
                if (formData.containsKey(key)) {
                    productMap.put(key, formData.get(key));
                }
            }
            return productMap;
        }

        public static Product makeProductFromFormData(Map<String, Object> formData) {
            // Image location comes from the pending taken photo, so a product created without a
            // photo gets a null location.
            Product p = new Product();
            p.setProductId((String) formData.get("productid"));
            p.setName((String) formData.get("name"));
            p.setUnit((String) formData.get("unit"));
            p.setDescription((String) formData.get("description"));
            p.setBarcode((String) formData.get("barcode"));
            p.setPrimeCost((BigDecimal) formData.get("primecost"));
            p.setVatPercent((BigDecimal) formData.get("vatpercent"));
            p.setImageLocation((String) formData.get(FORM_ID_PHOTO_LOCATION));
            return p;
        }

        public static Map<String, Object> makeProductUpdateMapFromFormData(
                Map<String, Object> startupFormData,
                Map<String, Object> currentFormData) {
            // productid is not compared since it can't be edited; returns null rather than an
            // empty map when none of the listed fields changed.
            String[] dbKeysForProduct = {
                    "name",
                    "unit",
                    "description",
                    "barcode",
                    "primecost",
                    "vatpercent",
            };
            Map<String, Object> updatedFields = getMapKeyDifferences(Arrays.asList(dbKeysForProduct),
                    startupFormData,
                    currentFormData);
            return Utils.isMapEmpty(updatedFields) ? null : updatedFields;
        }

        /**
         * @param formData from main product fields
         */
        public static List<Price> makePricesFromFormData(Map<String, Object> formData, List<String> priceListIds) {
            // One Price per price list, all with the form price and a zero sell quantity; for
            // example a blank price with lists A and B gives two prices of 0.
            List<Price> prices = new ArrayList<>(priceListIds.size());
            for (String priceListId : priceListIds) {
                Price price = new Price();
                price.setProductId((String) formData.get("productid"));
                price.setPrice((BigDecimal) formData.get("price"));
                if (price.getPrice() == null) {
                    price.setPrice(BigDecimal.ZERO);
                }
                price.setPriceListId(priceListId);
                price.setSellQuantity(BigDecimal.ZERO);
                prices.add(price);
            }
            return prices;
        }

        /**
         * Map form of makePricesFromFormData, using the column keys pricelistid and sellqnty.
         */
        public static List<Map<String, Object>> makePricesMapsFromFormData(Map<String, Object> formData, List<String> priceListIds) {
            List<Map<String, Object>> prices = new ArrayList<>(priceListIds.size());
            for (String priceListId : priceListIds) {
                Map<String, Object> priceMap = new HashMap<>();
                BigDecimal price = ((BigDecimal) formData.get("price"));
                if (price == null) {
                    price = BigDecimal.ZERO;
                }
                priceMap.put("price", price);
                priceMap.put("pricelistid", priceListId);
                priceMap.put("sellqnty", BigDecimal.ZERO);
                priceMap.put("productid", formData.get("productid"));
                prices.add(priceMap);
            }
            return prices;
        }


        public static List<Stock> makeStocksFromFormData(Map<String, Object> formData, Collection<String> distinctListOfWarehouseIds) {
            // Returns an empty list when there are no warehouses or no stock was entered.
            if (Utils.isCollectionEmpty(distinctListOfWarehouseIds)) {
                return new ArrayList<>(0);
            }
            if (((BigDecimal) formData.get("stock")) == null) {
                return new ArrayList<>(0);
            }
            List<Stock> stockList = new ArrayList<>(distinctListOfWarehouseIds.size());
            // Duplicate warehouse ids collapse through the HashSet, so the list can hold fewer
            // entries than the collection's size.
            for (String wareHouseId : new HashSet<>(distinctListOfWarehouseIds)) {
                stockList.add(makeStockFromFormData(formData, wareHouseId));
            }
            return stockList;
        }

        public static Stock makeStockFromFormData(Map<String, Object> formData, String warehouseId) {
            // Null when the stock field was blank, which tells callers to skip the stock write;
            // the warehouse id is stored as given.
            BigDecimal stock = (BigDecimal) formData.get("stock");
            if (stock == null) {
                return null;
            }
            Stock stockObj = new Stock();
            stockObj.productId = (String) formData.get("productid");
            stockObj.stock = stock;
            stockObj.warehouseId = warehouseId;
            return stockObj;
        }

        public static Map<String, Object> makeStockMapFromFormData(Map<String, Object> formData, String warehouseId) {
            // Map form of makeStockFromFormData, also null when no stock was entered.
            BigDecimal stock = (BigDecimal) formData.get("stock");
            if (stock == null) {
                return null;
            }
            Map<String, Object> stockMap = new HashMap<>(2);
            stockMap.put("productid", formData.get("productid"));
            stockMap.put("stock", stock);
            stockMap.put("warehouseid", warehouseId);
            return stockMap;
        }

        public static Map<String, Object> makeStockUpdateMapFromFormData(Map<String, Object> startupFormData,
                                                                         Map<String, Object> currentFormData) {
            // Only stock is compared; for example startup 5 and a blank current field give
            // {stock=null}, while equal values give null.
            String[] dbKeysForStock = {
                    "stock"
            };
            Map<String, Object> updatedFields = getMapKeyDifferences(Arrays.asList(dbKeysForStock),
                    startupFormData,
                    currentFormData);
            return Utils.isMapEmpty(updatedFields) ? null : updatedFields;
        }

        public static List<PriceListProduct> makePriceListProductsFromFormData(Map<String, Object> formData,
                                                                               Collection<String> priceListIds) {
            // One PriceListProduct per price list id, all sharing the same product id and bottom
            // price.
            List<PriceListProduct> priceListProducts = new ArrayList<>(priceListIds.size());
            for (String priceListId : priceListIds) {
                priceListProducts.add(makePriceListProductFromFormData(formData, priceListId));
            }
            return priceListProducts;
        }

        public static PriceListProduct makePriceListProductFromFormData(Map<String, Object> formData, String priceListId) {
            String productId = (String) formData.get("productid");
            // Bottom price may be null; check stock is set true on every entry built here.
            BigDecimal bottomPrice = (BigDecimal) formData.get("bottomprice");
            PriceListProduct priceListProduct = new PriceListProduct();
            priceListProduct.setProductId(productId);
            priceListProduct.setPriceListId(priceListId);
            priceListProduct.setBottomPrice(bottomPrice);
            priceListProduct.setCheckStock(true);
            return priceListProduct;
        }

        /**
         * Map form of makePriceListProductsFromFormData, with checkstock written as 1.
         */
        public static List<Map<String, Object>> makePriceListProductsMapsFromFormData(Map<String, Object> formData,
                                                                                      Collection<String> priceListIds) {
            List<Map<String, Object>> priceListProducts = new ArrayList<>(priceListIds.size());
            String productId = (String) formData.get("productid");
            BigDecimal bottomPrice = (BigDecimal) formData.get("bottomprice");
            for (String priceListId : priceListIds) {
                Map<String, Object> priceListProductMap = new HashMap<>(4);
                priceListProductMap.put("productid", productId);
                priceListProductMap.put("bottomprice", bottomPrice);
                priceListProductMap.put("pricelistid", priceListId);
                priceListProductMap.put("checkstock", 1);
                priceListProducts.add(priceListProductMap);
            }
            return priceListProducts;
        }

        public static Map<String, Object> makePriceListProductUpdateMapFromFormData(
                Map<String, Object> startupFormData,
                Map<String, Object> currentFormData) {
            // Only bottomprice is compared; the result is null when it is unchanged.
            String[] dbKeysForPriceListProduct = {
                    "bottomprice",
            };
            Map<String, Object> currentPriceListProduct = getMapKeyDifferences(Arrays.asList(dbKeysForPriceListProduct),
                    startupFormData,
                    currentFormData);
            return Utils.isMapEmpty(currentPriceListProduct) ? null : currentPriceListProduct;
        }
    }

    private static Map<String, String> makeProductMapForDbUpdateFromFormData(Map<String, Object> formData) {
        // Name is always put; unit, description and barcode whenever their keys exist, which
        // collectFormData always provides.
        Map<String, String> productMap = new HashMap<>();
        productMap.put("name", (String) formData.get("name"));
        if (formData.containsKey("unit")) {
            productMap.put("unit", (String) formData.get("unit"));
        }
        if (formData.containsKey("description")) {
            productMap.put("description", (String) formData.get("description"));
        }
        if (formData.containsKey("barcode")) {
            productMap.put("barcode", (String) formData.get("barcode"));
        }
        // Prime cost and VAT are added only when non-null, and VAT goes under the column name
        // vat_percent.
        if (formData.get("primecost") != null) {
            productMap.put("primecost", formData.get("primecost").toString());
        }
        if (formData.get("vatpercent") != null) {
            productMap.put("vat_percent", formData.get("vatpercent").toString());
        }
        // Image columns: removal blanks both, a new pending photo sets the location and blanks the
        // URL, and otherwise both are left out of the map.
        boolean isPhotoRemoved = (boolean) formData.get(FORM_ID_IS_PHOTO_REMOVED);
        if (isPhotoRemoved) {
            productMap.put("imageurl", "");
            productMap.put("imagelocation", "");
        } else {
            String photoLocation = (String) formData.get(FORM_ID_PHOTO_LOCATION);
            if (!Utils.isStringEmpty(photoLocation)) {
                productMap.put("imageurl", "");
                productMap.put("imagelocation", photoLocation);
            }
        }
        return productMap;
    }

    private static Map<String, String> makePriceListProductMapForDbUpdateFromFormData(Map<String, Object> formData) {
        // bottomprice is added whenever the key exists, with a null value when the field was
        // blank.
        Map<String, String> priceListProductMap = new HashMap<>();
        if (formData.containsKey("bottomprice")) {
            BigDecimal bottomPrice = (BigDecimal) formData.get("bottomprice");
            priceListProductMap.put("bottomprice", bottomPrice != null ?
                    bottomPrice.toString() : null);
        }
        return priceListProductMap;
    }

    private void onDataLoaded(LoadedData loadedData) {
        // Results arriving after the fragment lost its activity are dropped.
        if (getActivity() == null) {
            return;
        }
        this.loadedData = loadedData;
        // A product that can't be read cancels the screen with a message instead of showing an
        // empty form.
        if (loadedData.product == null) {
            Toast.makeText(getActivity(), getString(R.string.product_cant_be_found), Toast.LENGTH_LONG).show();
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return;
        }
        setUpFields();
        refreshPhotoBlockView();
        // Taken after fields and photo are filled so the baseline matches exactly what the user
        // starts editing.
        startupFormData = collectFormData();
    }

    public void onProductCreated(ProductCreatorResult result) {
        // Called on the main thread by ProductCreateTask.
        MLog.d(LOG_TAG, "onProductCreated ProductCreatorResult activity is not null");
        dismissProgressDialog();
        // An existing id or missing price lists keep the form open with a message so the user can
        // react.
        if (result.productExistLocally) {
            Toast.makeText(getActivity(), getString(R.string.product_already_exists), Toast.LENGTH_LONG).show();
            return;
        }
        if (result.priceListsNotExists) {
            String warnMessage = getString(R.string.no_pricelists_to_add) + ". " + getString(R.string.try_to_sync_data);
            Toast.makeText(getActivity(), warnMessage, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.product_created), Toast.LENGTH_LONG).show();
            Intent data = new Intent();
            // On success the caller learns whether this was the first product and which category
            // it landed in.
            data.putExtra(RESULT_EXTRA_IS_FIRST_PRODUCT_CREATED, result.isFirstProductCreated);
            data.putExtra(RESULT_EXTRA_PRODUCT_CATEGORY_ID, result.productCategory);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    public void onProductUpdated(ProductUpdaterResult result) {
        // Update always ends the screen with RESULT_OK; the result object carries no data.
        dismissProgressDialog();
        Toast.makeText(getActivity(), getString(R.string.product_updated), Toast.LENGTH_LONG).show();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private void showProgressDialog(String message) {
        // Not cancelable, so it can't be dismissed while a save task runs; the fixed tag lets
        // dismissProgressDialog find it, even after recreation.
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), DIALOG_TAG_PROGRESS);
    }

    private void dismissProgressDialog() {
        ProgressDialogFragment progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
        if (progressDialog == null) {
            return;
        }
        // State-loss-tolerant dismissal, since a task result may arrive after the state was saved;
        // a missing dialog is simply ignored.
        progressDialog.dismissAllowingStateLoss();
    }

    private static Map<String,Object> getMapKeyDifferences(Collection<String> keys,
                                                           Map<String, Object> oldMap,
                                                           Map<String, Object> newMap) {
        // For each listed key the new value is put wherever old and new differ, including changes
        // to or from null. For example old {stock=5} and new {stock=null} give {stock=null}, and
        // old {name=A} and new {name=B} give {name=B}. Keys equal in both maps, or absent from
        // both, are skipped.
        Map<String, Object> mapKeyDifferences = new HashMap<>();
        for (String key : keys) {
            Object oldValue = oldMap.get(key);
            Object newValue = newMap.get(key);
            if (oldValue == null && newValue != null ||
                    oldValue != null && newValue == null) {
                mapKeyDifferences.put(key, newValue);
            }
            if (oldValue != null && newValue != null && !oldValue.equals(newValue)) {
                mapKeyDifferences.put(key, newValue);
            }
        }
        return mapKeyDifferences;
    }



    /**
     * Holds DataLoader's reads: product null means not found, stock may be null, and
     * priceListProduct is never null after loading.
     */
    private static class LoadedData {
        Product product;
        PriceListProduct priceListProduct;
        BigDecimal stock;
    }


    /**
     * Caches the views of the inflated layout; refilled on each onViewCreated since the retained
     * fragment outlives its views.
     */
    private static class ViewHolder {
        EditText code;
        EditText name;
        EditText price;
        EditText bottomPrice;
        EditText unit;
        EditText description;
        EditText barcode;
        EditText primePrice;
        EditText taxPercent;
        EditText stockValue;
        View btnScanBarcodeForCode;
        View btnScanBarcodeForBarcode;
        Button btnChangePhoto;
        ImageView productImage;

        void prepare(View rootView) {
            code = (EditText) rootView.findViewById(R.id.product_code);
            name = (EditText) rootView.findViewById(R.id.name);
            price = (EditText) rootView.findViewById(R.id.price);
            bottomPrice = (EditText) rootView.findViewById(R.id.bottom_price);
            unit = (EditText) rootView.findViewById(R.id.unit);
            description = (EditText) rootView.findViewById(R.id.description);
            barcode = (EditText) rootView.findViewById(R.id.barcode);
            primePrice = (EditText) rootView.findViewById(R.id.prime_cost);
            taxPercent = (EditText) rootView.findViewById(R.id.tax_percent);
            stockValue = (EditText) rootView.findViewById(R.id.stock_value);
            btnScanBarcodeForCode = rootView.findViewById(R.id.btn_scan_barcode_for_code);
            btnScanBarcodeForBarcode = rootView.findViewById(R.id.btn_scan_barcode_for_barcode);
            btnChangePhoto = (Button) rootView.findViewById(R.id.change_photo);
            productImage = (ImageView) rootView.findViewById(R.id.product_img);
        }
    }

    /**
     * Reads edit data off the main thread. Arguments are captured in the constructor, which runs
     * on the main thread, and being an inner class it calls the fragment's onDataLoaded directly.
     */
    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

        SalesApplication application;
        String productId;
        String priceListId;

        public DataLoader(SalesApplication application) {
            this.application = application;
            productId = getArguments().getString(EXTRA_PRODUCT_ID);
            priceListId = getArguments().getString(EXTRA_PRICELIST_ID);
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            LoadedData loadedData = new LoadedData();
            // The bottom price comes from the first price list id returned; with no price lists,
            // or no entry for them, an empty PriceListProduct is used instead.
            List<String> pricelistsList = application.getObjectManager().getHelper().getPriceListDao().readPriceListIds();
            if (!Utils.isCollectionEmpty(pricelistsList)) {
                loadedData.priceListProduct = application.getObjectManager().getHelper().getPriceListProductDao().readPriceListProduct(productId,
                        pricelistsList.get(0));
            }
            if (loadedData.priceListProduct == null) {
                loadedData.priceListProduct = new PriceListProduct();
            }
            loadedData.product = application.getObjectManager().getHelper().getProductDao().readProduct(productId);
            // Stock is looked up with the price list id argument and the product id, and may be
            // null.
            loadedData.stock = application.getObjectManager().getHelper().getStockDao().readStock(priceListId, productId);
            return loadedData;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            onDataLoaded(loadedData);
        }
    }

    /**
     * Flags read by onProductCreated, checked in this order: existing product, missing price
     * lists, then success data.
     */
    private static class ProductCreatorResult {
        boolean productExistLocally;
        boolean priceListsNotExists;
        boolean isFirstProductCreated;
        String productCategory;
    }

    /**
     * Static nested class that reaches the fragment only through an explicit field; all database
     * work runs on a pool thread and the result goes back in onPostExecute.
     */
    private static class  ProductCreateTask extends AsyncTask<Void, Void, ProductCreatorResult>{
        final SalesApplication application;
        final ProductModifyFragment fragment;
        final Map<String, Object> formData;
        final String priceListId;

        public ProductCreateTask(ProductModifyFragment fragment, Map<String, Object> formData) {
            this.application = fragment.getSalesApplication();
            this.fragment = fragment;
            this.formData = formData;
            // Read on the main thread at construction; it may be null, which doInBackground treats
            // as missing price lists.
            priceListId = fragment.getArguments().getString(EXTRA_PRICELIST_ID);
        }

        @Override
        protected ProductCreatorResult doInBackground(Void... params) {
            ProductCreatorResult creationResult = new ProductCreatorResult();
            ProductDao productDao = application.getObjectManager().getHelper().getProductDao();
            PriceDao priceDao = application.getObjectManager().getHelper().getPriceDao();
            PriceListDao priceListDao = application.getObjectManager().getHelper().getPriceListDao();
            StockDao stockDao = application.getObjectManager().getHelper().getStockDao();
            CategoryDao categoryDao = application.getObjectManager().getHelper().getCategoryDao();
            PriceListProductDao priceListProductDao = application.getObjectManager().getHelper().getPriceListProductDao();
            UpdateDao updateDao = application.getObjectManager().getHelper().getUpdateDao();

            SQLiteDatabase db = application.getObjectManager().getHelper().getWritableDatabase();
            // Stops before any write if the product id is already stored locally.
            creationResult.productExistLocally = productDao.isProductExists((String) formData.get("productid"));
            if (creationResult.productExistLocally) {
                return creationResult;
            }
            // Creation also needs at least one local price list and a non-empty price list id
            // argument.
            List<String> worksPriceListIds = priceListDao.readPriceListIds();
            creationResult.priceListsNotExists = Utils.isCollectionEmpty(worksPriceListIds) ||
                    StringUtils.isEmpty(priceListId);
            if (creationResult.priceListsNotExists) {
                return creationResult;
            }
            // Entities are built before the transaction; the warehouse id comes from the stock
            // table for this price list and product, and a blank stock field gives no stock row.
            Product product = ProductSendingHelper.makeProductFromFormData(formData);
            List<Price> prices = ProductSendingHelper.makePricesFromFormData(formData, worksPriceListIds);
            String wareHouseId = stockDao.readProductWarehouseId(priceListId, product.getProductId());
            Stock stock = ProductSendingHelper.makeStockFromFormData(formData, wareHouseId);
            List<PriceListProduct> priceListProducts = ProductSendingHelper.makePriceListProductsFromFormData(formData, worksPriceListIds);
            // All inserts, category fix-ups and bookkeeping commit together; an exception ends the
            // transaction without setTransactionSuccessful, so nothing is kept and the job below
            // isn't queued.
            db.beginTransactionNonExclusive();
            try {
                productDao.insertOrReplace(CollectionUtils.getList(product));
                priceDao.insertOrReplace(prices);
                if (stock != null) {
                    stockDao.insertOrReplace(CollectionUtils.getList(stock));
                }
                priceListProductDao.insertOrReplace(priceListProducts);
                // After the inserts, products without a category get uncategorised categories and
                // minimum-quantity prices are set, so the category lookup below can see the new
                // product.
                categoryDao.createUncategorisedCategoriesForProductsWithoutCategories();
                priceDao.findAndSetMinQuantityPrices();
                Map<String, String> priceListCategoriesMap = application.getObjectManager().getHelper()
                        .getCategoryDao().getSingleCategoriesByPriceListId();
                // Cached category state is cleared and refilled with the current
                // single-category-per-price-list map.
                CategoryStatePreferences preferences = CategoryStatePreferences.getInstance(application);
                preferences.clear();
                preferences.setPriceListSingleCategories(priceListCategoriesMap);
                if (!Utils.isStringEmpty(priceListId)) {
                    creationResult.productCategory = categoryDao.getCategoryId(priceListId, product.getProductId());
                }
                // For each entity type written, an update counter of 1 is inserted when the stored
                // one reads 0; stock only counts when a stock row was written.
                if (updateDao.readUpdatedIncForEntityType(Product.class) == 0) {
                    updateDao.insertUpdatedInc(Product.class.getSimpleName(), 1);
                }
                if (updateDao.readUpdatedIncForEntityType(Price.class) == 0) {
                    updateDao.insertUpdatedInc(Price.class.getSimpleName(), 1);
                }
                if (updateDao.readUpdatedIncForEntityType(PriceListProduct.class) == 0) {
                    updateDao.insertUpdatedInc(PriceListProduct.class.getSimpleName(), 1);
                }
                if (stock != null && updateDao.readUpdatedIncForEntityType(Stock.class) == 0) {
                    updateDao.insertUpdatedInc(Stock.class.getSimpleName(), 1);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Queued only after the local transaction completes, with the full form map, the price
            // list id and all local price list ids.
            application.getOrdinaryJobManager().addJob(new CreateProductInApi(formData, priceListId, worksPriceListIds));
            long productsCount = productDao.getCount();
            // A count of 1 or less after inserting means this is the first product.
            creationResult.isFirstProductCreated = productsCount <= 1;
            IntercomUtils.Event.createdProduct();

            return creationResult;
        }

        @Override
        protected void onPostExecute(ProductCreatorResult productCreatorResult) {
            fragment.onProductCreated(productCreatorResult);
        }
    }

    /**
     * Carries no data; it only signals that the update finished.
     */
    private static class ProductUpdaterResult {

    }

    /**
     * Writes the current form locally in one transaction, then deletes removed photo files and
     * queues the API update with per-entity changed-field maps.
     */
    private static class ProductUpdateTask extends AsyncTask<Void, Void, ProductUpdaterResult>{
        final SalesApplication application;
        final ProductModifyFragment fragment;
        final Product product;
        final Map<String, Object> oldFormData;
        final Map<String, Object> formData;
        final String priceListId;

        public ProductUpdateTask(ProductModifyFragment fragment,
                                 Product product,
                                 Map<String, Object> oldFormData,
                                 Map<String, Object> newFormData,
                                 String priceListId) {
            this.application = fragment.getSalesApplication();
            this.fragment = fragment;
            this.product = product;
            this.oldFormData = oldFormData;
            this.formData = newFormData;
            this.priceListId = priceListId;
        }

        @Override
        protected ProductUpdaterResult doInBackground(Void... voids) {
            ProductUpdaterResult updaterResult = new ProductUpdaterResult();
            ProductDao productDao = application.getObjectManager().getHelper().getProductDao();
            PriceListProductDao priceListProductDao = application.getObjectManager().getHelper().getPriceListProductDao();
            OrderProductDao orderProductDao = application.getObjectManager().getHelper().getOrderProductDao();
            StockDao stockDao = application.getObjectManager().getHelper().getStockDao();

            SQLiteDatabase db = application.getObjectManager().getHelper().getWritableDatabase();

            // The id comes from the form; its field is disabled in edit mode, so it matches the
            // loaded product.
            String productId = (String) formData.get("productid");
            List<String> worksPriceListIds = application.getObjectManager().getHelper().getPriceListDao().readPriceListIds();
            Map<String, String> productMap = makeProductMapForDbUpdateFromFormData(formData);
            Map<String, String> priceListProductMap = makePriceListProductMapForDbUpdateFromFormData(formData);
            String wareHouseId = stockDao.readProductWarehouseId(priceListId, productId);
            Stock stock = ProductSendingHelper.makeStockFromFormData(formData, wareHouseId);
            db.beginTransactionNonExclusive();
            try {
                // Product columns come from the current form rather than only the changed ones;
                // stock is replaced only when a value was entered.
                productDao.updateProductColumns(productId, productMap);
                if (stock != null) {
                    stockDao.insertOrReplace(CollectionUtils.getList(stock));
                }
                // Each local price list ends with a bottom-price entry: existing rows are updated
                // and missing ones inserted.
                for (String wpid : worksPriceListIds) {
                    if (priceListProductDao.isExists(productId, wpid)) {
                        priceListProductDao.updatePriceListProductColumns(productId, wpid, priceListProductMap);
                    } else {
                        PriceListProduct priceListProduct = ProductSendingHelper.makePriceListProductFromFormData(formData, wpid);
                        priceListProductDao.insertOrReplace(CollectionUtils.getList(priceListProduct));
                    }
                }

                // Draft orders receive the remaining product columns, that is name, unit, barcode
                // and VAT when present; description, prime cost and image columns are removed
                // first.
                Map<String, Object> draftProductMap = new HashMap<>(productMap);
                draftProductMap.remove("description");
                draftProductMap.remove("primecost");
                draftProductMap.remove("imagelocation");
                draftProductMap.remove("imageurl");
                orderProductDao.updateProductColumnsForDraftOrders(productId, draftProductMap);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // File deletion runs after the commit and covers both the form's pending path and the
            // product's stored local image.
            boolean isPhotoRemoved = (boolean) formData.get(FORM_ID_IS_PHOTO_REMOVED);
            if (isPhotoRemoved) {
                FileUtils.removeFile((String) formData.get(FORM_ID_PHOTO_LOCATION));
                FileUtils.removeFile(product.getImageLocation());
            }
            // Diffs against the startup snapshot decide which fields the job sends; each map is
            // null when its fields didn't change.
            Map<String, Object> productUpdateMap = ProductSendingHelper.makeProductUpdateMapFromFormData(oldFormData, formData);
            Map<String, Object> stockUpdateMap = ProductSendingHelper.makeStockUpdateMapFromFormData(oldFormData, formData);
            Map<String, Object> priceListProductUpdateMap = ProductSendingHelper.makePriceListProductUpdateMapFromFormData(oldFormData, formData);
            application.getOrdinaryJobManager().addJob(new UpdateProductInApi(productId, formData, productUpdateMap, stockUpdateMap,
                    priceListProductUpdateMap, worksPriceListIds));
            IntercomUtils.Event.updatedProduct();
            return updaterResult;
        }

        @Override
        protected void onPostExecute(ProductUpdaterResult productUpdaterResult) {
            fragment.onProductUpdated(productUpdaterResult);
        }
    }

}
