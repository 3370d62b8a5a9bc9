/*
 * Shows one product's details and, when a sales point is given, its sales history. onCreate checks
 * for the product id argument and reads the settings. Each onResume starts a DataLoader on a
 * background thread that reads the product, its price list entry and its catalogs, adding
 * misdelivered and offer catalogs when the settings allow. onPostExecute passes the result to
 * notifyDataLoaded, which builds the web page manager, the detail rows and the history view. An
 * edit made in ProductModifyActivity is remembered across recreation and reported to the host
 * activity as RESULT_OK.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.activity.ProductModifyActivity;
import net.jalraro.eorder2.behavior.OnActivityResultListener;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.eventitem.UserSynced;
import net.jalraro.eorder2.manager.HistorySalesViewManager;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.WebPageViewManager;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.ui.widget.ColorableToggleButton;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.CatalogCommonConfigs;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.PicassoUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

import org.apmem.tools.layouts.FlowLayout;

public class ProductDetailsFragment
	extends BaseFragment
	implements View.OnClickListener
{

	/**
	 * Becomes true when ProductModifyActivity returns RESULT_OK and is saved in the instance
	 * state, so a back press after recreation still reports RESULT_OK to the host.
	 */
	private boolean isProductWasEdited;

	public boolean isDisabledOptionMenuInit() {
		return disabledOptionMenuInit;
	}

	/**
	 * Read only in onCreate, so it must be set before onCreate runs to keep the fragment from
	 * adding any options menu items.
	 */
	public void setDisabledOptionMenuInit(boolean disabledOptionMenuInit) {
		this.disabledOptionMenuInit = disabledOptionMenuInit;
	}

	private boolean disabledOptionMenuInit;

	public OnActivityResultListener getOnActivityResultListener() {
		return onActivityResultListener;
	}

	/**
	 * The listener receives every activity result, including the edit result, after this fragment
	 * has updated its own edited flag.
	 */
	public void setOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
		this.onActivityResultListener = onActivityResultListener;
	}

	private OnActivityResultListener onActivityResultListener;
	/**
	 * Kept from onCreate until the first data load, because the web page manager only exists after
	 * that; restoreWebComponentState applies it once and then clears it.
	 */
	private Bundle savedInstanceState;
	public static final int REQUEST_CODE_PRODUCT_EDIT = 3332;

	private static final String SAVED_ARG_IS_PRODUCT_WAS_EDITED = "is_pr_was_updated";

	/**
	 * Required argument; validateArguments throws when it is absent. ProductListFragment also uses
	 * these keys as intent extras.
	 */
	public static final String EXTRA_PRODUCT_ID = "productId";
	public static final String EXTRA_PRICE_LIST_ID = "price_list_id";
	/**
	 * A non-empty sales point id turns on the sales history view and the misdelivered and offer
	 * catalog lookups.
	 */
	public static final String EXTRA_SALES_POINT_ID = "salespoint_id";

	private final ViewHolder viewHolder = new ViewHolder();
	/**
	 * Taken from the application context in onCreate and used for every detail row inflated by
	 * setProductView.
	 */
	private LayoutInflater inflater;

	/**
	 * Null until the first load finishes and recreated on every load, so each use checks it for
	 * null.
	 */
	private WebPageViewManager webPageViewManager;

	/**
	 * Read once in onCreate; it decides whether the web menu items are inflated at all.
	 */
	private boolean isWebInfoFunctionEnabled;

	/**
	 * Created only when a sales point id is given; disposed before it is replaced and again in
	 * onDestroy.
	 */
	private HistorySalesViewManager historySalesViewManager;

	private static class ViewHolder {

		ImageView productImageView;
		WebView productWebView;
		LinearLayout historySalesContainer;
		ViewGroup productDetailsContainer;

		/**
		 * Must run in onViewCreated before registerListeners and before any loaded data is
		 * rendered into these views.
		 */
		void prepare(final View fragmentRootView) {
			productImageView = (ImageView) fragmentRootView.findViewById(R.id.iv_image);
			productWebView = (WebView) fragmentRootView.findViewById(R.id.web_product_info);
			historySalesContainer = (LinearLayout) fragmentRootView.findViewById(R.id.ll_history_sales_main_layout);
			productDetailsContainer = (ViewGroup) fragmentRootView.findViewById(R.id.product_details_items);
		}
	}

	private DataLoader dataLoader;
	/**
	 * Starts as an empty instance so that onViewImageClicked can test product for null before the
	 * first load; notifyDataLoaded replaces it.
	 */
	private LoadedData loadedData;
	public ProductDetailsFragment() {
		loadedData = new LoadedData();
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {
		MLog.i(this, "onCreateView fragment_product_details");
		return inflater
			.inflate(R.layout.fragment_product_details, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewHolder.prepare(view);
		registerListeners();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs first so that a missing product id fails at once, before the inflater, menu or
		// saved state are set up.
		validateArguments();
		MLog.i(this, "Initialise LayoutInflater in ProductDetailsFragment");
		inflater = LayoutInflater.from(getSalesApplication());
		if(!isDisabledOptionMenuInit())
		setHasOptionsMenu(true);
		this.savedInstanceState = savedInstanceState;
		if (savedInstanceState != null) {
			isProductWasEdited = savedInstanceState.getBoolean(SAVED_ARG_IS_PRODUCT_WAS_EDITED);
		}
		isWebInfoFunctionEnabled = getSettingsPreferences()
			.getSettings().isWebInfoFunctionEnabled;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		SmartEventBus.getDefault().register(this);
	}

	/**
	 * Reloads on every resume so that changes saved in ProductModifyActivity appear once that
	 * activity returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startDataLoading();
	}

	@Override
	public void onStop() {
		super.onStop();
		SmartEventBus.getDefault().unregister(this);

		// Cancelling keeps a load that finishes after onStop from touching the views, since a
		// cancelled AsyncTask calls onCancelled instead of onPostExecute.
		if (dataLoader != null) dataLoader.cancel(true);
	}

	/**
	 * The open item shows by default; the pair swaps only when the web page manager exists and the
	 * page is both open and enabled. The edit menu is added only when the
	 * "iscreatingproductallowed" function is available.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isWebInfoFunctionEnabled) {
			MLog.i(this, "Inflate web_view in OrderProductFragment");
			inflater.inflate(R.menu.web_view, menu);
			menu.findItem(R.id.open_web).setVisible(true);
			menu.findItem(R.id.close_web).setVisible(false);
			if (webPageViewManager != null) {
				if (webPageViewManager.isWebOpen() && webPageViewManager.isWebEnabled()) {
					menu.findItem(R.id.open_web).setVisible(false);
					menu.findItem(R.id.close_web).setVisible(true);
				} else if (webPageViewManager.isWebEnabled()) {
					menu.findItem(R.id.open_web).setVisible(true);
					menu.findItem(R.id.close_web).setVisible(false);
				}
			}
		}
		if (getSalesApplication().getSettingsPreferences()
			.isFunctionAvailable("iscreatingproductallowed")) {
			inflater.inflate(R.menu.product_details_menu, menu);
		}

		MLog.i(this, "Inflate completed");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other item returns false so the host activity can handle
		// it.
		switch (item.getItemId()) {
			case R.id.open_web:
				if (webPageViewManager != null) webPageViewManager.openWebView();
				return true;
			case R.id.close_web:
				if (webPageViewManager != null) webPageViewManager.closeWebView();
				return true;
			case R.id.edit:
				onProductEditButtonClicked();
				return true;
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// The first back press only closes an open web page and consumes the event; otherwise the
		// edited flag is turned into RESULT_OK before the default handling.
		if (webPageViewManager != null && webPageViewManager.isWebOpen()) {
			webPageViewManager.closeWebView();
			return true;
		} else if (isProductWasEdited) {
			getActivity().setResult(Activity.RESULT_OK);
		}
		return super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		saveWebComponentState(outState);
		outState.putBoolean(SAVED_ARG_IS_PRODUCT_WAS_EDITED, isProductWasEdited);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.iv_image) onViewImageClicked();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is set immediately as well as on back press, so the host gets RESULT_OK
		// however this screen is closed.
		if (requestCode == REQUEST_CODE_PRODUCT_EDIT && resultCode == Activity.RESULT_OK) {
			isProductWasEdited = true;
			getActivity().setResult(Activity.RESULT_OK);
		}
		if (onActivityResultListener != null ) onActivityResultListener.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (historySalesViewManager != null) {
			historySalesViewManager.dispose();
		}
	}

	//----------------------------------------------------------------------------------------------


	public void onEventMainThread(UserSynced userSynced) {
		// The event can arrive after the fragment is detached; invalidating the menu reruns
		// onCreateOptionsMenu so a change in available functions shows after a sync.
		if (null == getActivity()) return;

		getActivity().invalidateOptionsMenu();

	}

	//----------------------------------------------------------------------------------------------

	private void registerListeners() {
		viewHolder.productImageView.setOnClickListener(this);
	}

	//----------------------------------------------------------------------------------------------

	private void onViewImageClicked() {
		// Does nothing until the loader has delivered a product.
		if (loadedData.product == null) return;
		MLog.i(this, "New ImageViewActivity intent");
		Intent intent = new Intent(getActivity(), ImageViewActivity.class);
		// Uses the same merged location and URL string that setProductView uses to display the
		// image.
		intent.putExtra("img_location",
			ImageLocationUtils.mergeImageLocation
				(new ImageLocation(loadedData.product.getImageLocation(),
					loadedData.product.getImageUrl())));
		MLog.i(this, "getActivity().startActivity for ImageViewActivity intent");
		getActivity().startActivity(intent);
	}

	//----------------------------------------------------------------------------------------------

	private void startDataLoading() {
		// A new task each time, because an AsyncTask instance runs only once; the thread pool
		// executor keeps it from waiting behind other serial tasks.
		dataLoader = new DataLoader();
		dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	//----------------------------------------------------------------------------------------------

	private void validateArguments() {
		Bundle args = getArguments();
		// Only the presence of the key is checked; a key mapped to null passes.
		if (args == null || !args.containsKey(EXTRA_PRODUCT_ID))
			throw new IllegalArgumentException("productId argument must be given");
	}


	/**
	 * The product id and price list id go to the edit screen; its result comes back through
	 * onActivityResult under REQUEST_CODE_PRODUCT_EDIT.
	 */
	private void onProductEditButtonClicked() {
		MLog.i(this, "New ProductModifyActivity intent");
		Intent intent = new Intent(getActivity(), ProductModifyActivity.class);
		intent.putExtra(
			"product_id_to_edit",
			getArguments().getString(EXTRA_PRODUCT_ID));
		intent.putExtra(EXTRA_PRICE_LIST_ID, getArguments().getString(EXTRA_PRICE_LIST_ID));
		startActivityForResult(intent, REQUEST_CODE_PRODUCT_EDIT);
	}

	//----------------------------------------------------------------------------------------------

	private void setProductView() {
		Product p = loadedData.product;
		PriceListProduct plp = loadedData.priceListProduct;

		// Clearing first matters because this runs after every load, and each resume loads again;
		// without it the rows would pile up.
		viewHolder.productDetailsContainer.removeAllViews();

		//Set image ImageView
		String imageUrl = ImageLocationUtils.mergeImageLocation
			(new ImageLocation(p.getImageLocation(), p.getImageUrl()));

		// The image view is hidden when no image location or URL is known.
		if (!Utils.isStringEmpty(imageUrl)) {
			viewHolder.productImageView.setVisibility(View.VISIBLE);
			PicassoUtils.loadImageToImageViewByComposedUrl(getActivity(), imageUrl, viewHolder.productImageView);
		} else viewHolder.productImageView.setVisibility(View.GONE);

		addNameItem();
		addCatalogsItem();

		// The row order is fixed: name, catalogs, then each optional field, which is shown only
		// when it holds a value.
		if (p.getBarcode() != null && p.getBarcode().length() > 0)
			addItem(getString(R.string.barcode), p.getBarcode());

		if (p.getProductId() != null && p.getProductId().length() > 0)
			addItem(getString(R.string.code), p.getProductId());

		if (p.getDescription() != null && p.getDescription().length() > 0)
			addItem(getString(R.string.description), p.getDescription());
		if (plp != null && !StringUtils.isEmpty(plp.getComment())) {
			addItem(getString(R.string.comment), plp.getComment());
		}
		//set Categories
		List<String> categoryNames = getObjectManager().getHelper().getCategoryDao().readCategoryNames(p.getProductId());

		if (categoryNames != null && categoryNames.size() > 0) {


			StringBuilder sb = new StringBuilder();

			Iterator<String> iterator = categoryNames.iterator();

			while (iterator.hasNext()) sb.append(iterator.next() + ", ");
			// Each name gets ", " appended, and removing the character at length - 2 drops the
			// last comma; for example ["A", "B"] gives "A, B, ", which becomes "A, B ".
			sb.deleteCharAt(sb.length() - 2);

			addItem(getString(R.string.categories), sb.toString());
		}

		// Volume appears only when positive, while pack size below appears for any nonzero value,
		// negative included; the VAT rate appears even when it is zero.
		if (p.getVolume() != null && p.getVolume().doubleValue() > 0)
			addItem(getString(R.string.volume), utils.formatQuantity(p.getVolume()));

		if (Utils.isBigDecimalMoreThan0(p.getPrimeCost()))
			addItem(getString(R.string.prime_cost), utils.formatPrice(p.getPrimeCost()));

		if (p.getVatPercent() != null)
			addItem(getString(R.string.tax_rate_h), p.getVatPercent().toString() + " %");

		if (p.getUnit() != null && p.getUnit().length() > 0)
			addItem(getString(R.string.unit), p.getUnit());

		if (null != p.getRealPackSize() && p.getRealPackSize().compareTo(BigDecimal.ZERO) != 0)
			addItem(getString(R.string.packed_by), utils.formatQuantity(p.getRealPackSize()));

		if (!StringUtils.isEmpty(p.getManufacturer()))
			addItem(getString(R.string.manufacturer), p.getManufacturer());

		if (!StringUtils.isEmpty(p.getManufacturerCode()))
			addItem(getString(R.string.manufacturer_code), p.getManufacturerCode());

		if (!StringUtils.isEmpty(p.getVendor()))
			addItem(getString(R.string.vendor), p.getVendor());

		if (!StringUtils.isEmpty(p.getBrand()))
			addItem(getString(R.string.brand), p.getBrand());

		if (!StringUtils.isEmpty(p.getSupplierCode()))
			addItem(getString(R.string.supplier), p.getSupplierCode());

	}

	//----------------------------------------------------------------------------------------------

	private void addItem(String label, String text) {

		MLog.i(this, "Inflate product_details_item");
		View v = inflater.inflate(R.layout.product_details_item, null);

		((TextView) v.findViewById(R.id.label)).setText(label);
		((TextView) v.findViewById(R.id.text)).setText(text);
		viewHolder.productDetailsContainer.addView(v);
		MLog.i(this, "Inflate product_details_item complete");
	}
	private void addCatalogsItem(){
		// No catalogs row is added when the list is null or empty.
		if(CollectionUtils.isEmpty(loadedData.catalogs)) return;

		MLog.i(this, "Inflate product_details_catalog_item");
		View v = inflater.inflate(R.layout.product_details_catalog_item, null);

		((TextView) v.findViewById(R.id.label)).setText(getString(R.string.catalogs));

		FlowLayout flowLayout = (FlowLayout) v.findViewById(R.id.container);

		int catalogColor;
		for(Catalog catalog : loadedData.catalogs)
		{
			MLog.i(this, "Inflate catalog_item with flowLayout");
			View catalogItemPanel = inflater.inflate(R.layout.catalog_item, flowLayout, false);
			ColorableToggleButton tbCatalog = (ColorableToggleButton) catalogItemPanel.findViewById(R.id.tb_catalog);
			// Each catalog is shown as a toggle button that is enabled but not clickable, so it
			// serves as a coloured label only.
			tbCatalog.setActivated(false);
			tbCatalog.setClickable(false);
			tbCatalog.setEnabled(true);
			tbCatalog.setText(catalog.getCatalogName());
			catalogColor = CatalogUtils.parseHexColor(catalog.getColor());
			// A parsed color of 0 is treated as no color, and the green_idle resource is used
			// instead.
			if (catalogColor == 0) {
				catalogColor = getResources().getColor(R.color.green_idle);
			}
			tbCatalog.setEnabledStateColor(catalogColor);
			MLog.i(this, "Flowlayout addView catalogItem");
			flowLayout.addView(catalogItemPanel);
		}
		viewHolder.productDetailsContainer.addView(v);
	}
	private void addNameItem() {

		MLog.i(this, "Inflate product_details_name_item");
		View v = inflater.inflate(R.layout.product_details_name_item, null);

		AdvancedTextView labelTV = (AdvancedTextView) v.findViewById(R.id.label);
		AdvancedTextView valueTv = (AdvancedTextView) v.findViewById(R.id.text);
		FlowLayout catalogsFlowLayout = (FlowLayout) v.findViewById(R.id.catalogs_container);
		View leftBlock = v.findViewById(R.id.left_block);

		labelTV.setText(R.string.name);

		String productName = loadedData.product.getName();
		// Falls back to the product id when the product has no name.
		String productBlockName = StringUtils.isEmpty(productName) ? loadedData.product.getProductId() : productName;
		valueTv.setText(productBlockName);

		List<Catalog> catalogs = loadedData.catalogs;
		// The shared catalog configuration styles the left block and the name text, and each
		// catalog adds its logo next to the name.
		CatalogCommonConfigs catalogsConfiguration = loadedData.catalogCommonConfigs;
		MLog.i(this, "CatalogUtils properties");
		CatalogUtils.setBackgroundPropertyToView(catalogsConfiguration, leftBlock);
		CatalogUtils.setCatalogPropertiesToTextView(catalogsConfiguration, valueTv, productBlockName);
		CatalogUtils.addCatalogLogosToView(catalogs, catalogsFlowLayout);
		MLog.i(this, "productDetailsContainer addView");
		viewHolder.productDetailsContainer.addView(v);
	}

	private void saveWebComponentState(Bundle outState) {
		if (webPageViewManager != null) webPageViewManager.saveInstanceState(outState);
	}

	private void restoreWebComponentState() {
		if (webPageViewManager != null) {
			webPageViewManager.restoreInstanceState(savedInstanceState);
			// Cleared after one use so that reloads on later resumes do not reapply the state
			// saved before recreation.
			savedInstanceState = null;
		}
	}

	//----------------------------------------------------------------------------------------------

	private void notifyDataLoaded(LoadedData loadedData) {
		this.loadedData = loadedData;

		// The web page manager is created first because restoreWebComponentState needs it, and the
		// state is restored last, after the views are filled.
		initWebPageComponent();
		setProductView();
		setHistorySalesView();
		restoreWebComponentState();
	}

	//----------------------------------------------------------------------------------------------

	private void initWebPageComponent() {
		webPageViewManager = new WebPageViewManager(getCustomActivity(), viewHolder.productWebView);
		// The page URL is built from the loaded product's id, so this can only run after a
		// successful load.
		webPageViewManager.setWebUrl(getSettings().getProductUrl(loadedData.product.getProductId()));
	}
	private void setHistorySalesView() {
		Bundle args = getArguments();
		if (args != null) {
			String salesPointId = args.getString(EXTRA_SALES_POINT_ID);
			String productId = args.getString(EXTRA_PRODUCT_ID);
			// Without a sales point id no history view is built and any earlier one is kept.
			if (salesPointId != null && salesPointId.length() > 0) {
				Bundle historySalesManagerArgs = new Bundle();
				historySalesManagerArgs.putString("product_id", productId);
				historySalesManagerArgs.putString("salespoint_id", salesPointId);
				if (historySalesViewManager != null) historySalesViewManager.dispose();
				historySalesViewManager = new HistorySalesViewManager(getCustomActivity(), viewHolder.historySalesContainer, historySalesManagerArgs);
			}
		}
	}
	//----------------------------------------------------------------------------------------------

	private static class LoadedData {

		public PriceListProduct priceListProduct;
		public Product product;
		/**
		 * Starts empty rather than null so that a fresh instance can be iterated before anything
		 * is loaded.
		 */
		public List<Catalog> catalogs = new ArrayList<>(0);
		public CatalogCommonConfigs catalogCommonConfigs;

	}

	//----------------------------------------------------------------------------------------------

	private class DataLoader
		extends AsyncTask<Void, Void, LoadedData> {

		/**
		 * These field initializers run on the main thread when startDataLoading constructs the
		 * task, so the application, manager and arguments are captured before doInBackground
		 * starts.
		 */
		final SalesApplication app = getSalesApplication();
		final ObjectManager objectManager = getObjectManager();
		final String productId = getArguments().getString(EXTRA_PRODUCT_ID);
		final String priceListId = getArguments().getString(EXTRA_PRICE_LIST_ID);
		final String salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
		@Override
		protected LoadedData doInBackground(Void... params) {
			LoadedData loaded = new LoadedData();

			loaded.product = objectManager.getHelper().getProductDao()
				.readProduct(productId);
			// The price list entry is read only when a price list id is given; the catalog query
			// below runs either way.
			if(!StringUtils.isEmpty(priceListId)) {
				loaded.priceListProduct = objectManager.getHelper().getPriceListProductDao()
						.readPriceListProduct(productId, priceListId);
			}
			loaded.catalogs = objectManager.getHelper().getCatalogDao().readProductCatalogs(productId, priceListId, salesPointId);
			if(!StringUtils.isEmpty(salesPointId)){
				if(app.getSettingsPreferences().getSettings().isShowMisdeliveredCatalog) {
					Catalog misdeliveredCatalog = null;
					// A tolerance is passed only for weighted products; for all others it is null.
					BigDecimal tolerance = (null != loaded.product && loaded.product.isWeighted()) ? HardcodedCatalogsManager.TOLERANCE_FOR_WEIGTED_PRODUCTS : null;
					// Without a history sales database or its DAO, no misdelivered catalog is
					// added.
					if (objectManager.getHistorySalesDataBaseManager() != null && objectManager.getHistorySalesDataBaseManager().getHistorySalesDao() != null)
						misdeliveredCatalog = objectManager.getHistorySalesDataBaseManager()
								.getHistorySalesDao().readMisdeliverCatalog(salesPointId, productId, tolerance);
					if (null != misdeliveredCatalog) loaded.catalogs.add(misdeliveredCatalog);
				}
				if(app.getSettingsPreferences().getSettings().isShowOffersCatalog){
					int offer = 0;
					PriceListProduct priceListProduct =  objectManager.getHelper().getPriceListProductDao()
							.readPriceListProduct(productId, priceListId);
					// The product's own offer days take precedence; the price list value is used
					// only when that is 0 or the entry is missing. For example, an entry with 0
					// and a price list with 14 gives an offer of 14, so readOfferCatalog is called
					// with 14.
					if(priceListProduct != null) offer = priceListProduct.getOfferAfterPurchaseDays();
					if(offer == 0){
						PriceList priceList = objectManager.getHelper().getPriceListDao().readPriceList(priceListId);
						if(priceList != null) offer = priceList.getOfferAfterPurchaseDays();
					}
					if(offer > 0){
						Catalog offerCatalog = null;

						if (objectManager.getHistorySalesDataBaseManager() != null && objectManager.getHistorySalesDataBaseManager().getHistorySalesDao() != null)
							offerCatalog = objectManager.getHistorySalesDataBaseManager()
									.getHistorySalesDao().readOfferCatalog(salesPointId, priceListId, productId, offer);


						if (null != offerCatalog) loaded.catalogs.add(offerCatalog);
					}
				}
			}
			// Similar catalogs are merged first, and the common configuration is then derived from
			// the merged list that addNameItem and addCatalogsItem display.
			loaded.catalogs = CatalogUtils.mergeSimilarCatalogs(loaded.catalogs);
			loaded.catalogCommonConfigs = CatalogUtils.findCatalogCommonConfigurations(loaded.catalogs);

			return loaded;
		}

		@Override
		protected void onPostExecute(LoadedData loaded) {

			super.onPostExecute(loaded);

			// When the fragment is detached or no product was found, nothing is rendered and the
			// earlier views stay as they are.
			if (null == getActivity()
				|| null == loaded.product) {
				return;
			}

			notifyDataLoaded(loaded);

		}

	}

}
