/*
 * Shows a searchable, scrollable product list for a document screen in list, icon or grid layout,
 * and leaves it to subclasses to supply the document's products and catalogs and to react to
 * picks. onCreate restores checked product ids, new shared prices and product images into a
 * ProductSharingManager, taking them from saved state or from the arguments. onViewCreated binds
 * the views and search and starts DataLoader, whose background reads reach loadedData through
 * onDataLoaded; onActivityCreated then builds the catalog bar and the DocumentProductAdapter.
 * Scrolling near the end, search changes, catalog toggles and activity results all go back through
 * the adapter's loadMoreItems or reloadItems, using the current categories, catalogs and committed
 * search. Search text and enabled catalogs are kept in static shared data and the application
 * state holder, and in share mode the checked products, prices and images go to the host activity
 * on back.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.etsy.android.grid.StaggeredGridView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ProductModifyActivity;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.behavior.OnResumeListener;
import net.jalraro.eorder2.behavior.Searchable;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.CatalogAdapterCatalogDisablingConfirmer;
import net.jalraro.eorder2.dialog.EditDeleteDialogFragment;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.dialog.SharePriceListDialogFragment;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.entity.data.PriceListTemplateCategory;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.PhotoTaker;
import net.jalraro.eorder2.manager.SearchViewManager;
import net.jalraro.eorder2.manager.ShowHideViewManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.PriceListSharingAsyncTask;
import net.jalraro.eorder2.misc.ProductSharingManager;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.ui.adapter.CatalogAdapter;
import net.jalraro.eorder2.ui.adapter.DocumentProductAdapter;
import net.jalraro.eorder2.ui.widget.TwoWayView;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CategoryProductActivitiesSharedData;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.PriceListTemplateUtils;
import net.jalraro.eorder2.util.SharedPriceListUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public abstract class BaseProductsListFragment extends BaseFragment implements
		DocumentProductAdapter.OnItemsLoadedListener,
		Searchable,
		AbsListView.OnScrollListener,
		DocumentProductAdapter.OnProductHistoryButtonListener,
		View.OnClickListener,
		BarcodeScanner.OnBarcodeScanningActionChangedListener,
		CatalogAdapter.OnCatalogsChangedListener {

	private static final String LOG_TAG = BaseProductsListFragment.class.getSimpleName();

	/**
	 * Tags under which dialogs are added, so findFragmentByTag can find them again after the
	 * activity is recreated and their listeners can be set once more.
	 */
	private static final String DIALOG_TAG_FIRST_PRODUCT = "first_product_tag";
	private static final String DIALOG_TAG_SHARE_PRICE_LIST = BaseProductsListFragment.class.getSimpleName() + "sharepricelist";
	private static final String DIALOG_TAG_PROGRESS = BaseProductsListFragment.class.getSimpleName() + "progressdialog";

	/**
	 * Request code for ProductModifyActivity; onActivityResult reloads for it only on RESULT_OK
	 * and treats every other code as an added product, also passing it to the barcode scanner.
	 */
	private static final int REQUEST_CODE_PRODUCT_MODIFY = 2197;

	private static final int MENU_DELETE = 0;
	private static final int MENU_EDIT = 1;

	/**
	 * Layout modes; the value is stored in ProductListPreferences, passed to the adapter's
	 * setViewType and used by updateGridView to choose the column count.
	 */
	private static final int VIEW_TYPE_LIST = 0;
	private static final int VIEW_TYPE_ICON = 1;
	private static final int VIEW_TYPE_GRID = 2;

	/**
	 * Argument keys read by onCreate, LoadedArguments and DataLoader; EXTRA_CATEGORY_IDS holds a
	 * string array list, and only its first id is used for the loaded category and the shared
	 * price list category.
	 */
	public static final String EXTRA_SALES_POINT_ID = "salespoint_id";
	public static final String EXTRA_CATEGORY_IDS = "category_ids";
	public static final String EXTRA_PRICELIST_ID = "pricelist_id";
	public static final String EXTRA_SHOW_FIRST_PRODUCT_CREATED_DIALOG = "first_product_created";
	public static final String EXTRA_USE_DEFAULT_TITLE = "use_default_title";
	public static final String EXTRA_SHOW_DOUBLE_BACK_BUTTON = "show_double_back_button";
	public static final String EXTRA_SALES_POINT_TYPE = "salesPointType";
	public static final String EXTRA_IN_SHARE_MODE = "in_share_mode";

	/**
	 * Keys for JSON strings carried in the arguments and in saved state; onSaveInstanceState
	 * writes them and onCreate parses them back with Jackson.
	 */
	public static final String EXTRA_NEW_SHARED_PRICES = "new_shared_prices";
	public static final String EXTRA_PRODUCT_IDS = "product_ids";
	public static final String EXTRA_PRODUCT_IMAGES = "product_images";

	public static final String SAVED_ARG_IS_FIRST_PRODUCT_DIALOG_CLOSED = "is_first_produc_dialog_closed";

	/**
	 * Replaced as a whole by onDataLoaded; until then it is the default instance, with
	 * isDataLoaded false and null lists, and the photo callback uses that flag to tell whether
	 * loading has finished.
	 */
	protected LoadedData loadedData = new LoadedData();
	private LoadedArguments loadedArguments = new LoadedArguments();

	// Search UI interface
	private SearchViewManager searchViewManager;

	private SettingsHolder settingsHolder = new SettingsHolder();

	protected DocumentProductAdapter productAdapter;

	private ViewHolder viewHolder = new ViewHolder();

	protected ObjectManager objectManager;
	protected View mainView;
	protected RelativeLayout productsList;

	private ShowHideViewManager searchActionBarHidingManager;
	private ShowHideViewManager priceListBarShowHideManager;

	private OnResumeListener onResumeListener;

	public static final String KEY_HISTORY_SALES = "history_sales";
	public static final String KEY_HISTORY_PRODUCT = "history_product";

	private Bundle savedInstanceState;

	/**
	 * Starts at two decimals and is rebuilt in onResume from the price list's decimal points.
	 */
	private NumberFormat pricesNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();

	private ShowHideViewManager customTopBarShowHideViewManager;

	private EditDeleteDialogFragment editDeleteDialogFragment;

	private Map<String, List<String>> takenProductsImgUrls = new HashMap<>();

	private ShowHideViewManager catalogsShowHideManager;

	/**
	 * Set in onCreate only when the host activity implements OnReturnDataPass; onBackPressed sends
	 * share results to it in share mode.
	 */
	private OnReturnDataPass dataPasser;

	private MenuItem listViewMenuItem;
	private MenuItem iconViewMenuItem;
	private MenuItem gridViewMenuItem;
	private MenuItem addProductMenuItem;

	/**
	 * Set in onViewCreated when a subclass supplies a top bar view; while it is true,
	 * setTopBarView(null) keeps the list's top padding and setPadingToList skips the bottom
	 * padding.
	 */
	private boolean isCustomTopBarExists = false;

	/**
	 * Its value at onCreate goes to the ProductSharingManager and its value at init goes to the
	 * adapter; nothing in this class assigns it.
	 */
	protected boolean restrictedProducts;

	/**
	 * Checked product ids keyed by string id: restored from JSON in onCreate, handed to the
	 * adapter in init and taken again from the adapter before state is saved.
	 */
	protected HashMap<String, List<String>> categoryIdProductIds;

	private BarcodeScanner barcodeScanner;

	protected List<Catalog> catalogs;
	protected CatalogAdapter catalogAdapter;


	protected CatalogAdapterCatalogDisablingConfirmer adapterCatalogDisablingConfirmer;

	/**
	 * Saved and restored under SAVED_ARG_IS_FIRST_PRODUCT_DIALOG_CLOSED, so a recreated screen
	 * does not show the first-product dialog again once it has been closed.
	 */
	boolean isFirstProductDialogWasClosed;

	protected Category category;

	private ProductListPreferences productListPreferences;

	/**
	 * Current layout mode, read from preferences in onCreate; init forces it to list in share
	 * mode.
	 */
	private int currentViewType = VIEW_TYPE_LIST;

	private int longClickedItem = 0;

	protected ProductSharingManager productSharingManager;
	/**
	 * Image uri held when a photo finishes before DataLoader has delivered; onDataLoaded hands it
	 * to the sharing manager together with takingPhotoForProductId.
	 */
	private String takenPhotoForProductUrl;

	/**
	 * Photo taker utility instance
	 */
	private PhotoTaker photoTaker;

	/**
	 * Id of the product the photo is being taken for
	 */
	private String takingPhotoForProductId;

	private final Bundle argumentsForCustomCatalogs = new Bundle();

	/**
	 * Invoked by PhotoTaker when taking a photo for a product is finished
	 */
	private final PhotoTaker.OnPhotoActionListener onPhotoActionListener = new PhotoTaker.OnPhotoActionListener() {
		@Override
		public void onPhotoAction(boolean success, final String imageUri) {
			if (!success) {
				return;
			}
			if (StringUtils.isEmpty(takingPhotoForProductId)) {
				// We haven't take any photo
				MLog.e(this, "Somehow, after taking photo productid is empty");
				return;
			}

			// If loading has finished, the uri goes to the sharing manager now and both pending
			// fields are cleared. Otherwise only the uri is kept, and onDataLoaded pairs it with
			// the still-set product id once DataLoader completes.
			if (loadedData.isDataLoaded) {
				if(null != productSharingManager) {
					productSharingManager.addProductIdImageUrl(
							takingPhotoForProductId, imageUri);
				}
				takingPhotoForProductId = null;
				takenPhotoForProductUrl = null;
			}else {
				takenPhotoForProductUrl = imageUri;
			}
			return;
		}
	};

	protected LoadedArguments getLoadedArguments() {
		return loadedArguments;
	}

	/**
	 * Created lazily because catalogListView exists only after findViews; before that it returns
	 * null, so callers check for null.
	 */
	private ShowHideViewManager getCatalogsShowHideManager() {
		if (catalogsShowHideManager == null && viewHolder.catalogListView != null) {
			catalogsShowHideManager = new ShowHideViewManager(viewHolder.catalogListView, 1);
		}

		return catalogsShowHideManager;
	}

	/**
	 * Lazily creates the manager over the search bar on first use; it relies on findViews having
	 * already bound searchViewBarLayout.
	 */
	private ShowHideViewManager initSearchBarShowHideManager() {
		if (searchActionBarHidingManager == null) {
			searchActionBarHidingManager = new ShowHideViewManager(viewHolder.searchViewBarLayout, 2);
		}

		return searchActionBarHidingManager;
	}

	public boolean isCatalogsBarHiden() {
		return settingsHolder.isCatalogsBarHiden;
	}

	public void setCatalogBarHiden(boolean isHiden) {
		settingsHolder.isCatalogsBarHiden = isHiden;
	}

	public void setOnResumeListener (OnResumeListener listener) {
		onResumeListener = listener;
	}

	/**
	 * Reads the serialized checked ids, new prices and images from saved state when recreating and
	 * from the arguments on first creation, so edits made before a rotation win over the launch
	 * values. getArguments() is read without a null check here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		if (getCustomActivity() instanceof OnReturnDataPass) {
			dataPasser = (OnReturnDataPass) getCustomActivity();
		}
		String productIdsSerialized = null;
		String newSharedPricesSerialized = null;
		String productImagesSerialized = null;

		if (savedInstanceState != null) {
			productIdsSerialized = savedInstanceState.getString(EXTRA_PRODUCT_IDS);
			isFirstProductDialogWasClosed = savedInstanceState.getBoolean(SAVED_ARG_IS_FIRST_PRODUCT_DIALOG_CLOSED);
			newSharedPricesSerialized = savedInstanceState.getString(EXTRA_NEW_SHARED_PRICES);
			productImagesSerialized = savedInstanceState.getString(EXTRA_PRODUCT_IMAGES);
		} else {
			productIdsSerialized = getArguments().getString(EXTRA_PRODUCT_IDS);
			newSharedPricesSerialized = getArguments().getString(EXTRA_NEW_SHARED_PRICES);
			productImagesSerialized = getArguments().getString(EXTRA_PRODUCT_IMAGES);
		}

		// Built before parsing so the parsed values can be pushed into it; it receives whatever
		// value restrictedProducts holds at this point.
		productSharingManager = new ProductSharingManager(getCustomActivity(),
				restrictedProducts, getArguments().getString(EXTRA_SALES_POINT_ID));

		// All three parses share one try block, so a malformed first string reports the error and
		// also skips the later parses, leaving those values unset.
		try {
			if (!Utils.isStringEmpty(productIdsSerialized)) {
				// Jackson needs a TypeReference to keep the generic map and list types at run
				// time; a plain class literal would lose the element types.
				TypeReference<HashMap<String, List<String>>> typeRef = new TypeReference<HashMap<String, List<String>>>() {
				};
				categoryIdProductIds = Utils.getObjectMapper().readValue(productIdsSerialized, typeRef);
				productSharingManager.setCategoryIdProductIds(categoryIdProductIds);
			}

			// Get new shared prices if exist
			if (!Utils.isStringEmpty(newSharedPricesSerialized)) {
				TypeReference<ArrayList<SharedPriceList.SharedPriceListNewPrice>> typeRef = new TypeReference<ArrayList<SharedPriceList.SharedPriceListNewPrice>>() {
				};
				List<SharedPriceList.SharedPriceListNewPrice> prices = Utils.getObjectMapper().readValue(
						newSharedPricesSerialized, typeRef);
				productSharingManager.setNewSharedPrices(prices);
			}
			if (!Utils.isStringEmpty(productImagesSerialized)) {
				TypeReference<ArrayList<SharedPriceList.SharedPriceListProductImage>> typeRef = new TypeReference<ArrayList<SharedPriceList.SharedPriceListProductImage>>() {
				};
				List<SharedPriceList.SharedPriceListProductImage> images = Utils.getObjectMapper().readValue(
						productImagesSerialized, typeRef);
				productSharingManager.setProductImages(images);
			}
		} catch (IOException e) {
			CrashReporter.sendException(e);
		}

		// Must exist before initSearchViews registers this fragment as its listener in
		// onViewCreated.
		barcodeScanner = new BarcodeScanner(this);
		// The stored view type is read before init, so the adapter starts in the last layout the
		// user picked.
		productListPreferences = new ProductListPreferences(getActivity());
		currentViewType = productListPreferences.getViewType();

		// Arguments are parsed into LoadedArguments here; later code reads salesPointId,
		// priceListId, categoryIds and inShareMode from that holder.
		loadArgumentsFromBundle();
		setHasOptionsMenu(true);
		// Results for the photo request come back through onActivityResult, which forwards every
		// result to photoTaker.
		photoTaker = new PhotoTaker(this, 6518);
		photoTaker.setOnPhotoTakenListener(onPhotoActionListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so bus events reach this fragment only while
		// it is started.
		SmartEventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		SmartEventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_products, container, false);
		return mainView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The toolbar belongs to the host activity and is cast without a check. The double-arrow
		// button added to it finishes the activity with RESULT_OK and an exit extra set to true.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		viewHolder.doubleArrowBackBtn = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_doubleback_item, toolbar, false);
		viewHolder.doubleArrowBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("exit", true);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});

		toolbar.addView(viewHolder.doubleArrowBackBtn);

		// The default setQuickReturnButton hides this button; subclasses can override it to show
		// the button.
		setQuickReturnButton(viewHolder.doubleArrowBackBtn);

		// With the default title, init later sets the activity title. Otherwise a white 18sp
		// TextView is added to the toolbar, init writes the category title into it, and the
		// activity title stays empty.
		if (getArguments().getBoolean(EXTRA_USE_DEFAULT_TITLE)) {
			getActivity().setTitle("");
		} else {
			viewHolder.toolbarTitle = new TextView(getActivity());
			viewHolder.toolbarTitle.setText("");
			viewHolder.toolbarTitle.setTextSize(18);
			viewHolder.toolbarTitle.setTextColor(getResources().getColor(R.color.white));
			viewHolder.toolbarTitle.setPadding(viewHolder.toolbarTitle.getPaddingLeft(),
					viewHolder.toolbarTitle.getPaddingTop(), viewHolder.toolbarTitle.getPaddingRight(),
					viewHolder.toolbarTitle.getPaddingBottom() + 2);
			toolbar.addView(viewHolder.toolbarTitle);
		}


		// The views must be bound before initSearchViews and updateGridView, because both use them.
		initViewHolder();
		initSearchViews();
		updateGridView();
		// A subclass may supply a bar above the list. When it does, the list is padded down by
		// getCustomTopBarHeight and stops clipping to its padding, so rows scroll under the bar,
		// and the bar gets its own show-hide manager driven from onScroll.
		View customTopBarView = getCustomTopBarView(viewHolder.customTopBar);
		if(customTopBarView != null) {
			isCustomTopBarExists = true;
			viewHolder.customTopBar.setVisibility(View.VISIBLE);
			viewHolder.customTopBar.addView(customTopBarView);

			if (customTopBarShowHideViewManager == null) {
				customTopBarShowHideViewManager = new ShowHideViewManager(viewHolder.customTopBar, 1);
			}

			viewHolder.list.setPadding(viewHolder.list.getPaddingLeft(), getCustomTopBarHeight(),
					viewHolder.list.getPaddingRight(), viewHolder.list.getPaddingBottom());
			viewHolder.list.setClipToPadding(false);
		} else {
			isCustomTopBarExists = false;
			viewHolder.customTopBar.setVisibility(View.GONE);
		}

		// The progress view shows until onItemsLoaded reports the first result.
		viewHolder.progressView.setVisibility(View.VISIBLE);
		viewHolder.emptyStateView.setVisibility(View.GONE);

		// Any touch on the list hides the soft keyboard and moves focus to the empty state view,
		// so the search field loses focus; returning false lets the list still handle the touch.
		viewHolder.list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				} catch (Exception e) {
					CrashReporter.sendException(e);
				}
				viewHolder.emptyStateView.requestFocus();
				return false;
			}
		});

		// DataLoader reads the sales point, category, shareability and OOS data off the main
		// thread; running it on the pool executor keeps it from waiting behind other tasks on
		// AsyncTask's serial default executor.
		new DataLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.products_menu, menu);

		listViewMenuItem = menu.findItem(R.id.list_view);
		iconViewMenuItem = menu.findItem(R.id.icon_view);
		gridViewMenuItem = menu.findItem(R.id.grid_view);
		addProductMenuItem = menu.findItem(R.id.add_product);

		// Share visibility depends on loadedData, so onDataLoaded invalidates the menu to
		// recompute it once loading ends.
		menu.findItem(R.id.share).setVisible(displayShareButton());

		refreshViewChangeIcon();
	}

	/**
	 * Sharing is offered only when settings enable it, DataLoader found the price list shareable,
	 * and this screen is not itself in share mode; before loading ends isPriceListShareable is
	 * false, so the button stays hidden.
	 */
	protected boolean displayShareButton() {
		boolean priceListSharing = getSettingsPreferences().getSettings().isPriceListSharingEnabled;
		boolean pricelistShareable = loadedData.isPriceListShareable;
		boolean inShareMode = loadedArguments.inShareMode;
		return priceListSharing && pricelistShareable && !inShareMode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each layout choice is saved to preferences, then the menu icon, the column count and the
		// adapter are updated and a view-change event is reported.
		switch (item.getItemId()) {
		case R.id.list_view:
			currentViewType = VIEW_TYPE_LIST;
			productListPreferences.setViewType(VIEW_TYPE_LIST);
			refreshViewChangeIcon();
			changeAdapterView();
			IntercomUtils.Event.changedProductsListView();
			return true;
		case R.id.icon_view:
			currentViewType = VIEW_TYPE_ICON;
			productListPreferences.setViewType(VIEW_TYPE_ICON);
			refreshViewChangeIcon();
			changeAdapterView();
			IntercomUtils.Event.changedProductsListView();
			return true;
		case R.id.grid_view:
			currentViewType = VIEW_TYPE_GRID;
			productListPreferences.setViewType(VIEW_TYPE_GRID);
			refreshViewChangeIcon();
			changeAdapterView();
			IntercomUtils.Event.changedProductsListView();
			return true;
		case R.id.add_product:
			openAddProductWindow();
			return true;
		case R.id.share:
			onShareButtonClicked();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// init needs the views bound in onViewCreated and the arguments parsed in onCreate, so it
		// runs here rather than earlier.
		init();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (searchViewManager != null) {
			searchViewManager.saveInstanceState(outState);
		}

		// Saves the first visible position and the pixel offset of its top edge. For example, idx
		// 12 and pos -30 mean row 12 was scrolled 30 pixels above the top, and onItemsLoaded
		// restores exactly that.
		if (viewHolder.list != null) {
			int idx = viewHolder.list.getFirstVisiblePosition();
			View v = viewHolder.list.getChildAt(0);
			int pos = v == null ? 0 : v.getTop();

			outState.putInt("idx", idx);
			outState.putInt("pos", pos);
			outState.putBoolean(SAVED_ARG_IS_FIRST_PRODUCT_DIALOG_CLOSED,
					isFirstProductDialogWasClosed);
		}

		// The adapter holds the live checked state, so the field is refreshed from it before being
		// written as JSON.
		if (null != productAdapter) {
			categoryIdProductIds = productAdapter.getCheckedProductIds();
			try {
				outState.putString(EXTRA_PRODUCT_IDS,
						Utils.getObjectMapper().writeValueAsString(categoryIdProductIds));
			} catch (final JsonProcessingException e) {
				CrashReporter.sendException(e);
			}
		}

		// Both values share one try block: if the prices fail to serialize, the error is reported
		// and the images are not written either.
		if (null != productSharingManager) {
			try {
				outState.putString(EXTRA_NEW_SHARED_PRICES,
						Utils.getObjectMapper().writeValueAsString(productSharingManager.getNewSharedPrices()));

				outState.putString(EXTRA_PRODUCT_IMAGES,
						Utils.getObjectMapper().writeValueAsString(productSharingManager.getProductImages()));
			} catch (final JsonProcessingException e) {
				CrashReporter.sendException(e);
			}
		}
	}

	@Override
	public void onItemsLoaded(boolean hasItems) {
		updateGridView();

		if (savedInstanceState != null) {
			try {
				final int idx = this.savedInstanceState.getInt("idx");
				final int pos = this.savedInstanceState.getInt("pos");
				if (viewHolder.list != null) {
					viewHolder.list.setSelectionFromTop(idx, pos);
				}
			} catch (Exception e) {
			}
		}

		// With items, the catalog bar is forced back into view; with none, the empty state
		// replaces the spinner.
		if (hasItems) {
			viewHolder.emptyStateView.setVisibility(View.GONE);
			viewHolder.progressView.setVisibility(View.GONE);
			final ShowHideViewManager hideManager = getCatalogsShowHideManager();
			if (hideManager != null) {
				hideManager.showAggressive();
			}
		} else {
			viewHolder.emptyStateView.setVisibility(View.VISIBLE);
			viewHolder.progressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		// Enabled catalogs are stored in the application state holder under enabled_catalog_ids,
		// the key initCatalogsView reads back. The confirmer is disposed and the edit dialog
		// dismissed so neither outlives the pause.
		if (catalogAdapter != null) {
			getApplicationStateHolder().putValue("enabled_catalog_ids", catalogAdapter.getEnabledCatalogIds());
		}

		if (adapterCatalogDisablingConfirmer != null) {
			adapterCatalogDisablingConfirmer.dispose();
		}

		if (editDeleteDialogFragment != null) {
			editDeleteDialogFragment.dismiss();
		}


		super.onPause();
	}

	@Override
	public void onResume() {
		
		// Reads the catalog lists before the super call; productAdapter and searchViewManager are
		// used without null checks and are built earlier in the lifecycle by init and
		// initSearchViews.
		List<Catalog> adapterCatalogs = null;
		List<Catalog> enabledCatalogs = null;
		if (catalogAdapter != null) {
			adapterCatalogs = catalogAdapter.getCatalogs();
			enabledCatalogs = catalogAdapter.getEnabledCatalogs();
		}
		
		// Decimal places are read from the price list on every resume, so the format follows the
		// price list's current setting.
		pricesNumberFormat = Utils.getCustomNumberFormat(getCustomPriceDecimalPoints());
		productAdapter.setPriceNumberFormat(pricesNumberFormat);

		final SalesApplication application = getSalesApplication();
		// Restricted product ids are fetched only when the subclass restricts the list; otherwise
		// null is passed.
		final boolean restrictProducts = isRestrictedListByProductIds(application);

		String productIds = null;
		if (restrictProducts) {
			productIds = getRestrictedProductIds();
		}

		// Subclasses returning false from loadSelfAutomatically start loading themselves;
		// otherwise every resume starts a load with the committed search.
		if (loadSelfAutomatically()) {
			productAdapter.loadMoreItems(getCategoryIds(), loadedArguments.salesPointId, adapterCatalogs,
					enabledCatalogs, searchViewManager.getCommitedSearch(), false, 50, false, restrictProducts,
					productIds);
		}

		super.onResume();

		getCatalogsShowHideManager();


		// Shown only when the screen was launched after the first product was created and the
		// dialog has not been closed; the flag is set by the dialog's click listener and survives
		// recreation.
		if (getArguments().getBoolean(EXTRA_SHOW_FIRST_PRODUCT_CREATED_DIALOG) && !isFirstProductDialogWasClosed) {
			showFirstProductDialog();
		}

		// A share dialog restored by the activity's fragment manager is given this instance's
		// listener again, so its share click reaches the current fragment.
		final SharePriceListDialogFragment sharePriceListDialogFragment = (SharePriceListDialogFragment) getActivity().getFragmentManager()
				.findFragmentByTag(DIALOG_TAG_SHARE_PRICE_LIST);
		if (sharePriceListDialogFragment != null) {
			sharePriceListDialogFragment.setOnPriceListDialogShareClickedListener(onPriceListDialogShareClickedListener);
		}

		if (onResumeListener != null) {
			onResumeListener.onResume();
		}
	}

	@Override
	public void onSearchClose() {
		// Closing and submitting search both reload from the start with the committed search and
		// raise the shared isCatalogsChanged flag.
		CategoryProductActivitiesSharedData.isCatalogsChanged = true;
		refreshData();
	}

	@Override
	public void onSearchSubmit(String query) {
		CategoryProductActivitiesSharedData.isCatalogsChanged = true;
		refreshData();
	}

	@Override
	public void onDestroy() {

		// dispose is skipped when init never built the adapter.
		if (productAdapter != null)
			productAdapter.dispose();

		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {

		if (getActivity() != null) {
			final View focusedView = getActivity().getCurrentFocus();
			if (focusedView != null) {
				focusedView.clearFocus();
			}
		}

		// Kept in static shared data. A later screen created without saved state starts from this
		// committed query in initSearchViews.
		CategoryProductActivitiesSharedData.searchQuery = searchViewManager.getSearchText();
		CategoryProductActivitiesSharedData.commitedSearchQuery = searchViewManager.getCommitedSearch();

		if (catalogAdapter != null) {
			getApplicationStateHolder().putValue("enabled_catalog_ids", catalogAdapter.getEnabledCatalogIds());
		}

		// In share mode the host receives the checked ids together with the new prices and images;
		// without a sharing manager the last two are null.
		if (loadedArguments.inShareMode) {
			if (productAdapter != null && dataPasser != null) {

				if(productSharingManager != null) {
					dataPasser.onDataPassOnExit(productAdapter.getCheckedProductIds(),
							productSharingManager.getNewSharedPrices(),
							productSharingManager.getProductImages());
				} else {
					dataPasser.onDataPassOnExit(productAdapter.getCheckedProductIds(),
							null, null);
				}

			}
		}

		return super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from product creation reloads the list, so the new product appears.
		if (requestCode == REQUEST_CODE_PRODUCT_MODIFY) {
			if (resultCode == Activity.RESULT_OK) {
				refreshData();
			}
		} else {
			// Every other request code on RESULT_OK raises the shared isProductAdded flag and lets
			// the subclass refresh its document before the adapter redraws; the barcode scanner
			// receives the result whatever its code.
			if (Activity.RESULT_OK == resultCode) {
				CategoryProductActivitiesSharedData.isProductAdded = true;
				onProductsDataChanged();
				productAdapter.notifyDataSetChanged();
			}
			barcodeScanner.onActivityResult(requestCode, resultCode, data);
		}
		photoTaker.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(viewHolder.barcodeBtn)) {
			barcodeScanner.startScanning();
		}
	}

	@Override
	public void onBarcodeScanningActionChanged(int requestCode,
											   BarcodeScanner.ScanningStatus status, BarcodeScanner.ScanningResult result) {
		// A successful scan puts the scanned content into the search field, submits it, and
		// expands the search view so the query is visible.
		if (status == BarcodeScanner.ScanningStatus.SUCCESS) {
			viewHolder.searchView.setQuery(result.content, true);
			viewHolder.searchView.setIconified(false);
			IntercomUtils.Event.scannedBarcode();
		}
	}

	@Override
	public void onCatalogsChanged(List<Catalog> enabledCatalogs) {
		// The adapter's enabled set is updated before the reload so that the reload filters with
		// it.
		productAdapter.setEnabledCatalogs(enabledCatalogs);
		refreshData();
		CategoryProductActivitiesSharedData.isCatalogsChanged = true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {

		// An empty list triggers no bar movement and no paging.
		if (totalItemCount == 0) {
			return;
		}

		if (priceListBarShowHideManager != null) {
			priceListBarShowHideManager.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		// Try to load more
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 20) {
			List<Catalog> adapterCatalogs = null;
			List<Catalog> enabledCatalogs = null;
			if (catalogAdapter != null) {
				adapterCatalogs = catalogAdapter.getCatalogs();
				enabledCatalogs = catalogAdapter.getEnabledCatalogs();
			}
			final SalesApplication application = getSalesApplication();
			
			productAdapter.loadMoreItems(getCategoryIds(), loadedArguments.salesPointId, adapterCatalogs,
					enabledCatalogs, searchViewManager.getCommitedSearch(), false, 50, false,
					isRestrictedListByProductIds(application), getRestrictedProductIds());
		}

		// The catalog bar follows scrolling only when it is not flagged hidden and has catalogs.
		if (!isCatalogsBarHiden() && catalogAdapter != null && catalogAdapter.getCount() != 0) {
			ShowHideViewManager hideManager = getCatalogsShowHideManager();
			if (hideManager != null) {
				hideManager.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		if (customTopBarShowHideViewManager != null) {
			customTopBarShowHideViewManager.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		// The search bar always follows scrolling; its manager is created on first use.
		initSearchBarShowHideManager().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	/**
	 * Decimal places stored for the current price list; subclasses can override this to use
	 * another source.
	 */
	protected int getCustomPriceDecimalPoints() {
		return getObjectManager().getHelper().getPriceListDao()
				.readDecimalPoints(loadedArguments.priceListId);
	}

	/**
	 * Builds a one-category price list template and a shared price list from the dialog result,
	 * shows a blocking progress dialog and runs the sharing task; with no category ids in the
	 * arguments nothing is shared.
	 */
	private final SharePriceListDialogFragment.OnPriceListDialogShareClickedListener onPriceListDialogShareClickedListener = new SharePriceListDialogFragment.OnPriceListDialogShareClickedListener() {

		@Override
		public void onPriceListDialogShareClicked(
				SharePriceListDialogFragment.SharedPriceListDialogResult result) {

			final int userId = getLogInPreferences().getUserId();
			final String priceListId = getArguments().getString(EXTRA_PRICELIST_ID);
			final List<PriceListTemplateCategory> categories = new ArrayList<PriceListTemplateCategory>(1);
			final PriceListTemplateCategory category = new PriceListTemplateCategory();
			final List<String> categoryIds = getArguments().getStringArrayList(
					EXTRA_CATEGORY_IDS);

			if (CollectionUtils.isEmpty(categoryIds)) {
				return;
			}

			// Only the first category id is used; its name comes from the category DataLoader
			// read, falling back to the id when that category was not found or loading has not
			// finished.
			category.categoryId = categoryIds.get(0);
			category.isChecked = true;
			category.name = loadedData.category != null ? loadedData.category
					.getName() : category.categoryId;

			categories.add(category);


			final ArrayList<String> categoryIdsList = getArguments()
					.getStringArrayList(EXTRA_CATEGORY_IDS);

			final PriceListTemplate priceListTemplate = PriceListTemplateUtils
					.buildPriceListTemplate(result, categories, userId,
							priceListId);
			final SharedPriceList sharedPriceList = SharedPriceListUtils
					.buildSharedPriceList(result, priceListId, categoryIdsList, null, null, null);

			showProgressDialog(getString(R.string.order_progress));

			final PriceListSharingAsyncTask task = new PriceListSharingAsyncTask(
					getSalesApplication(), priceListTemplate, sharedPriceList);
			task.setOnPriceListSharingTaskCompletedListener(onPriceListSharingTaskCompletedListener);

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	};

	/**
	 * Only dismisses the progress dialog, and does nothing when the fragment no longer has an
	 * activity.
	 */
	private PriceListSharingAsyncTask.OnPriceListSharingTaskCompletedListener onPriceListSharingTaskCompletedListener = new PriceListSharingAsyncTask.OnPriceListSharingTaskCompletedListener() {

		@Override
		public void onPriceListSharingTaskCompleted(
				PriceListSharingAsyncTask.PriceListSharingTaskResult result) {
			if (getActivity() == null) {
				return;
			}
			dismissProgressDialog();
		}
	};

	/**
	 * Called when a price-check price is edited. A non-null price is rounded to two places with
	 * HALF_EVEN (10.125 becomes 10.12 and 10.135 becomes 10.14) and stored for the product, while
	 * null removes the product's entry; the cart is then rebuilt so the list shows the change.
	 */
	private DocumentProductAdapter.OnPriceCheckPriceChangedListener onPriceCheckPriceChangedListener = new DocumentProductAdapter.OnPriceCheckPriceChangedListener() {

		@Override
		public void onPriceCheckPriceChangedListener(Product product,
				BigDecimal sharedPrice) {
			if(productSharingManager == null) {
				return ;
			}
			if (sharedPrice != null) {
				sharedPrice = sharedPrice.setScale(2, RoundingMode.HALF_EVEN);
			}
			final SharedPriceList.SharedPriceListNewPrice price = new SharedPriceList.SharedPriceListNewPrice();
			price.setProductId(product.getProductId());
			price.setPrice(sharedPrice);

			if (sharedPrice == null) {
				productSharingManager.removeNewSharedPrice(price);
			} else {
				productSharingManager.addNewSharedPrice(price);
			}
			notifiDocumentProductsChanged();
		}
	};

	protected DocumentProductAdapter.OnPriceCheckPriceChangedListener getOnPriceCheckPriceChangedListener() {
		return onPriceCheckPriceChangedListener;
	}

	/**
	 * Runs on the main thread after DataLoader. The pending photo is applied before the activity
	 * check, so it is kept even if the fragment was detached meanwhile; then the menu is rebuilt
	 * for share visibility, and subclasses showing OOS buttons or price fields reload so the
	 * adapter receives the OOS lists just loaded.
	 */
	protected void onDataLoaded(final LoadedData result) {
		this.loadedData = result;

		if (takingPhotoForProductId != null && takenPhotoForProductUrl != null && productSharingManager != null) {
			productSharingManager.addProductIdImageUrl(takingPhotoForProductId, takenPhotoForProductUrl);
			takingPhotoForProductId = null;
			takenPhotoForProductUrl = null;
		}

		if (getActivity() == null) {
			return;
		}

		getActivity().invalidateOptionsMenu();
		if (showOOSButton()) {
			refreshData();
		}
		if (showPriceField()) {
			refreshData();
		}
	}

	/**
	 * Result of DataLoader, filled on the background thread and read only after onPostExecute
	 * hands it over; fields stay null when their inputs are empty or OOS data was not requested.
	 */
	protected static class LoadedData {
		boolean isDataLoaded = false;
		SalesPoint salesPoint;
		List<OOSReason> oosReasons;
		List<OOSProblem> oosProblems;
		Category category;
		boolean isPriceListShareable;

	}

	/**
	 * Replaces the holder rather than changing it; missing keys give null strings and lists, and
	 * false for inShareMode.
	 */
	protected void loadArgumentsFromBundle() {
		this.loadedArguments = new LoadedArguments();
		loadedArguments.loadArgument(getArguments());
	}

	protected class LoadedArguments {

		private void loadArgument(Bundle bundle) {
			categoryIds = bundle.getStringArrayList(EXTRA_CATEGORY_IDS);
			priceListId = bundle.getString(EXTRA_PRICELIST_ID);
			salesPointId = bundle.getString(EXTRA_SALES_POINT_ID);
			salesPointType = bundle.getString(EXTRA_SALES_POINT_TYPE);
			inShareMode = bundle.getBoolean(EXTRA_IN_SHARE_MODE);
		}

		boolean inShareMode;
		String salesPointId;
		String salesPointType;
		String priceListId;
		List<String> categoryIds;
	}

	/**
	 * Not cancelable, so the user waits for the sharing task; dismissProgressDialog finds it again
	 * by tag.
	 */
	private void showProgressDialog(String progressText) {
		final ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
		final Bundle args = new Bundle();
		args.putString("message", progressText);
		dialogFragment.setArguments(args);
		dialogFragment.setCancelable(false);
		dialogFragment.show(getFragmentManager(), DIALOG_TAG_PROGRESS);
	}

	/**
	 * dismissAllowingStateLoss keeps a completion that arrives after state was saved from
	 * throwing; a missing dialog is ignored.
	 */
	private void dismissProgressDialog() {
		final ProgressDialogFragment dialogFragment = (ProgressDialogFragment) getFragmentManager()
				.findFragmentByTag(DIALOG_TAG_PROGRESS);
		if (dialogFragment == null) {
			return;
		}
		dialogFragment.dismissAllowingStateLoss();
	}

	/**
	 * Lets the host place a bar over the list. A view gets its own show-hide manager for onScroll,
	 * and the list's top padding is set to the view's measured height, which is 0 if it has not
	 * been measured yet; null removes that padding unless a custom top bar owns it.
	 */
	public void setTopBarView(View view) {

		if (view == null) {
			if (!isCustomTopBarExists) {
				viewHolder.list.setPadding(viewHolder.list.getPaddingLeft(), 0,
						viewHolder.list.getPaddingRight(),
						viewHolder.list.getPaddingBottom());
				viewHolder.list.setClipToPadding(true);
			}
		} else {
			priceListBarShowHideManager = new ShowHideViewManager(view, 1);

			viewHolder.list.setPadding(viewHolder.list.getPaddingLeft(),
					view.getMeasuredHeight(), viewHolder.list.getPaddingRight(),
					viewHolder.list.getPaddingBottom());
			viewHolder.list.setClipToPadding(false);

		}
	}

	/**
	 * Pre-fills the sales point's email when it has one; the dialog's share click reaches
	 * onPriceListDialogShareClickedListener.
	 */
	private void onShareButtonClicked() {
		final SharePriceListDialogFragment dialogFragment = new SharePriceListDialogFragment();

		final Bundle args = new Bundle();
		if (loadedData.salesPoint != null
				&& !Utils.isStringEmpty(loadedData.salesPoint.getEmail())) {
			args.putString("email",
					loadedData.salesPoint.getEmail());
		}
		dialogFragment.setArguments(args);
		dialogFragment
				.setOnPriceListDialogShareClickedListener(onPriceListDialogShareClickedListener);
		dialogFragment.show(getActivity().getFragmentManager(),
				DIALOG_TAG_SHARE_PRICE_LIST);
	}

	/**
	 * By default hides the toolbar button; subclasses override this to keep it visible.
	 */
	protected void setQuickReturnButton(View buttonHolder) {
		buttonHolder.setVisibility(View.GONE);

	}

	/**
	 * Implemented by the host activity to receive share results on back; onCreate picks it up only
	 * if the activity implements it.
	 */
	public interface OnReturnDataPass {
		public void onDataPassOnExit(final HashMap<String, List<String>> data,
				List<SharedPriceList.SharedPriceListNewPrice> newPrices,
				List<SharedPriceList.SharedPriceListProductImage> productImages);

	}

	/**
	 * 
	 * Dialog listener, when first product is created
	 */
	private DialogInterface.OnClickListener onFirstClientDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			isFirstProductDialogWasClosed = true;
		}
	};

	/**
	 * Show the dialog telling that the first product is created
	 */
	private void showFirstProductDialog() {

		// A dialog left under the tag from before recreation is reused and given the listener
		// again, so it is never shown twice.
		AlertDialogFragment dialog = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(
				DIALOG_TAG_FIRST_PRODUCT);

		if(dialog != null) {
			dialog.setOnClickListener(onFirstClientDialogClickListener);
			return;
		}

		Bundle extras = new Bundle();
		extras.putString("title", getString(R.string.yeah));
		extras.putString("message", getString(R.string.created_first_product));
		extras.putString("btn_positive", getString(R.string.ok));

		dialog = new AlertDialogFragment();
		dialog.setArguments(extras);
		dialog.setOnClickListener(onFirstClientDialogClickListener);
		dialog.show(getActivity().getFragmentManager(), DIALOG_TAG_FIRST_PRODUCT);
	}

	private void openAddProductWindow() {

		// The price list id is passed under price_list_id; the result comes back to
		// onActivityResult under REQUEST_CODE_PRODUCT_MODIFY.
		final Intent intent = new Intent(getActivity(), ProductModifyActivity.class);
		intent.putExtra("price_list_id",
				getArguments().getString(EXTRA_PRICELIST_ID));

		startActivityForResult(intent, REQUEST_CODE_PRODUCT_MODIFY);
	}

	/**
	 * The menu shows only the item for the next mode, so the three items cycle list, icon, grid,
	 * list. It returns early until onCreateOptionsMenu has found all four items.
	 */
	private void refreshViewChangeIcon() {
		if (listViewMenuItem == null || iconViewMenuItem == null || gridViewMenuItem == null
				|| addProductMenuItem == null) {
			return;
		}
		if (currentViewType == VIEW_TYPE_LIST) {
			listViewMenuItem.setVisible(false);
			iconViewMenuItem.setVisible(true);
			gridViewMenuItem.setVisible(false);
		} else if (currentViewType == VIEW_TYPE_ICON) {
			listViewMenuItem.setVisible(false);
			iconViewMenuItem.setVisible(false);
			gridViewMenuItem.setVisible(true);
		} else {
			// In grid mode on screens wider than 850dp the list jumps back to the first row;
			// updateGridView gives such screens more than one column.
			if (getActivity() != null && Utils.getScreenWidthInDp(getActivity()) > 850) {
				viewHolder.list.setSelection(0);
			}
			listViewMenuItem.setVisible(true);
			iconViewMenuItem.setVisible(false);
			gridViewMenuItem.setVisible(false);
		}

		addProductMenuItem.setVisible(showProductCreationButton());

		// Share mode locks the layout, so all three switch items are hidden after the choice
		// above.
		if (loadedArguments.inShareMode) {
			listViewMenuItem.setVisible(false);
			iconViewMenuItem.setVisible(false);
			gridViewMenuItem.setVisible(false);
		}
	}

	protected boolean showProductCreationButton() {
		return getSalesApplication().getSettingsPreferences().isFunctionAvailable(
				"iscreatingproductallowed");
	}

	/**
	 * Columns are set before the adapter redraws in the new view type.
	 */
	private void changeAdapterView() {
		updateGridView();
		if (productAdapter != null) {
			productAdapter.setViewType(currentViewType);
			productAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Icon and list modes use one column. Grid uses 3 columns above 1200dp, 2 above 850dp and 1
	 * otherwise, so a 1000dp screen gets 2 and exactly 850dp gets 1.
	 */
	private void updateGridView() {
		if (currentViewType == VIEW_TYPE_ICON) {
			viewHolder.list.setColumnCount(1);
		} else if (currentViewType == VIEW_TYPE_GRID) {
			float screenDp = Utils.getScreenWidthInDp(getActivity());
			MLog.d(LOG_TAG, "ScreenWidth: " + screenDp);
			int columns = 1;
			if (screenDp > 1200) {
				columns = 3;
			} else if (screenDp > 850) {
				columns = 2;
			}

			viewHolder.list.setColumnCount(columns);

		} else {
			viewHolder.list.setColumnCount(1);
		}
	}

	/**
	 * With saved state the manager restores its own text; on a fresh screen it starts from the
	 * query last committed on an earlier screen, without submitting it.
	 */
	private void initSearchViews() {
		searchViewManager = new SearchViewManager(getActivity(), viewHolder.searchView);
		searchViewManager.setSearchable(this);

		if (savedInstanceState != null) {
			searchViewManager.restoreInstanceState(savedInstanceState);
		} else {
			searchViewManager.setCommitedSearch(
					CategoryProductActivitiesSharedData.commitedSearchQuery, false);
			if (!Utils.isStringEmpty(CategoryProductActivitiesSharedData.commitedSearchQuery)) {
				// Actual search window is pop
				viewHolder.searchView.setIconified(false);
			}
		}

		// The barcode button and the scanner both call back into this fragment: onClick starts a
		// scan and onBarcodeScanningActionChanged receives its result.
		viewHolder.barcodeBtn.setOnClickListener(this);
		barcodeScanner.setOnBarcodeScanningActionChangedListener(this);

	}

	private void initViewHolder() {
		viewHolder.findViews(mainView);

	}

	/**
	 * Subclasses may pass another adapter; init passes productAdapter.
	 */
	protected void initList(BaseAdapter adapter) {
		viewHolder.list.setAdapter(adapter);
	}

	/**
	 * Swaps the list for the R.id.empty view when the adapter has no items.
	 */
	protected void adapterDataChanged(BaseAdapter adapter) {
		final boolean empty = adapter.isEmpty();
		viewHolder.list.setVisibility(empty ? View.GONE : View.VISIBLE);
		mainView.findViewById(R.id.empty).setVisibility((empty ? View.VISIBLE : View.GONE));
		viewHolder.list.invalidate();
	}

	/**
	 * Views found in fragment_products by findViews; doubleArrowBackBtn and toolbarTitle are
	 * created in onViewCreated instead, and toolbarTitle stays null when the default title is
	 * used.
	 */
	private class ViewHolder {
		RelativeLayout productsList;
		StaggeredGridView list;
		TwoWayView catalogListView;

		SearchView searchView;
		ImageView barcodeBtn;

		View emptyStateView;
		View progressView;
		View searchViewBarLayout;
		View doubleArrowBackBtn;

		ViewGroup customTopBar;

		TextView toolbarTitle;

		private void findViews(View mainView) {
			catalogListView = (TwoWayView) mainView.findViewById(R.id.twv_catalogs_list);
			productsList = (RelativeLayout) mainView.findViewById(R.id.products_list);
			list = (StaggeredGridView) mainView.findViewById(R.id.list);
			emptyStateView = mainView.findViewById(R.id.ll_watermark_container);
			searchViewBarLayout = mainView.findViewById(R.id.ll_search_view_layout);
			searchView = (SearchView) mainView.findViewById(R.id.sv_search);
			barcodeBtn = (ImageView) mainView.findViewById(R.id.iv_barcode);
			progressView = mainView.findViewById(R.id.pb_progress);
			customTopBar = (ViewGroup) mainView.findViewById(R.id.custom_top_bar);
		}
	}

	/**
	 * The constructor runs on the main thread and copies what doInBackground needs from the
	 * arguments and showOOSButton, so the background work does not read the fragment's arguments.
	 */
	private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

		private final SalesApplication application;

		private final String salesPointId;
		private final List<String> categoryIds;
		private final String priceListId;

		private final boolean loadOOSReasons;

		public DataLoader() {
			this.application = getSalesApplication();

			this.salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
			this.categoryIds = getArguments().getStringArrayList(EXTRA_CATEGORY_IDS);

			this.priceListId = getArguments().getString(EXTRA_PRICELIST_ID);

			this.loadOOSReasons = showOOSButton();
		}

		@Override
		protected LoadedData doInBackground(Void... params) {

			final LoadedData result = new LoadedData();

			// Set first, so any instance this task returns counts as loaded even when every read
			// below is skipped.
			result.isDataLoaded = true;

			if (!Utils.isStringEmpty(salesPointId)) {
				result.salesPoint = application.getObjectManager().getHelper()
						.getSalesPointDao().readSalesPoint(salesPointId);
			}

			// Only the first category id is looked up; an empty or null list leaves category null.
			String categoryId = null;
			if (!Utils.isCollectionEmpty(categoryIds)) {
				categoryId = categoryIds.get(0);
			}

			if (!StringUtils.isEmpty(categoryId)) {
				result.category = application.getObjectManager().getHelper().getCategoryDao()
						.getCategory(categoryId);
			}

			result.isPriceListShareable = application.getObjectManager().getHelper()
					.getPriceListDao().isPriceListSharable(priceListId);

			// OOS reasons and problems are read only when the subclass shows OOS buttons;
			// otherwise both lists stay null.
			if (loadOOSReasons) {
				result.oosReasons = application.getObjectManager().getHelper().getOOSReasonDao()
						.readOOSReasons();
			}

			if (loadOOSReasons) {
				result.oosProblems = application.getObjectManager().getHelper()
						.getOOSProblemDao().readOOSProblems();
			}

			// Subclass hook that runs on the background thread after the reads above and before
			// the result is posted.
			onLoadingData(application);

			return result;
		}

		@Override
		protected void onPostExecute(final LoadedData result) {
			onDataLoaded(result);
		}
	}

	/**
	 * Stores the chosen layout mode in private shared preferences; commit writes synchronously,
	 * and an unset value reads as list mode.
	 */
	private static class ProductListPreferences {
		private static final String PREF_NAME = "ProductListPreferences";
		private static final String PREF_VIEW_TYPE = "viewtype";

		private SharedPreferences prefs;

		public ProductListPreferences(Context context) {
			prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}

		public void setViewType(int viewType) {
			prefs.edit().putInt(PREF_VIEW_TYPE, viewType).commit();
		}

		public int getViewType() {
			return prefs.getInt(PREF_VIEW_TYPE, VIEW_TYPE_LIST);
		}
	}

	/**
	 * Runs on DataLoader's background thread, so overrides must not touch views.
	 */
	protected void onLoadingData(SalesApplication application) {

	}

	protected void startLoadingCatalogs() {

	}

	/**
	 * Called from initCatalogsView on the main thread; a null or empty result hides the catalog
	 * bar.
	 */
	protected abstract List<Catalog> loadCatalogs();

	protected List<Catalog> loadCustomCatalogs(ObjectManager manager, Bundle bundle) {
		return null;
	}

	protected boolean isCustomCatalogsBeLoaded(Bundle bundle) {
		return false;
	}

	protected boolean isLoadCatalogIds() {
		return true;
	}

	/**
	 * Returning false stops onResume from starting a load.
	 */
	protected boolean loadSelfAutomatically() {
		return true;
	}

	/**
	 * Builds everything that needs the bound views and parsed arguments: first the catalog bar, so
	 * catalogAdapter exists for later reloads, then the title, then the adapter wired with
	 * subclass hooks and listeners.
	 */
	private void init() {
		initCatalogsView();

		// The default title goes to the activity; otherwise the toolbar TextView made in
		// onViewCreated receives it, and a null title from getCustomTitle is set as is.
		if (getArguments().getBoolean(EXTRA_USE_DEFAULT_TITLE)) {
			getCustomActivity().setTitle(getCustomTitle(getCategoryIds()));
		} else {
			getCustomActivity().setTitle("");
			viewHolder.toolbarTitle.setText(getCustomTitle(getCategoryIds()));
		}

		productsList = (RelativeLayout) mainView.findViewById(R.id.products_list);

		// Share mode always uses the list view mode
		if (loadedArguments.inShareMode) {
			currentViewType = VIEW_TYPE_LIST;
		}

		// The adapter gets loadedData's OOS lists as they stand now, which may still be null; for
		// subclasses that use them, onDataLoaded's refreshData passes the loaded lists later.
		productAdapter = new DocumentProductAdapter(getCustomActivity(), getObjectManager(), this);

		productAdapter.setAlwaysCheckStock(getSettingsPreferences().getSettings().isAlwaysCheckStock);

		productAdapter.setOnOOSReasonChangedListener(getOnOOSReasonChangedListener());
		productAdapter.setOnOOSProblemChangedListener(getOnOOSProblemChangedListener());
		productAdapter.setShowOOSButton(showOOSButton());
		productAdapter.setOnPriceCheckPriceChangedListener(getOnPriceCheckPriceChangedListener());
		productAdapter.setShowPriceField(showPriceField());
		productAdapter.setShowingOrder(showingOrder());
		productAdapter.setOOSReasons(loadedData.oosReasons);
		productAdapter.setOOSProblems(loadedData.oosProblems);
		productAdapter.setLoadCatalogIds(isLoadCatalogIds());
		productAdapter.setPricelistId(loadedArguments.priceListId);
		productAdapter.setInShareMode(loadedArguments.inShareMode);

		// Restored checked ids reach the adapter here, so selections survive recreation.
		productAdapter.setCheckedProductIds(categoryIdProductIds, restrictedProducts, loadedArguments.salesPointId);
		productAdapter.setProductSharingManager(productSharingManager);

		productAdapter.setClickedCategoryIds(getCategoryIds());
		productAdapter.setOnOrderProductHistoryLoadedListener(this);
		productAdapter.setCustomProductsLoader(getCustomProductLoader());

		productAdapter.setViewType(currentViewType);

		productAdapter.setOnItemClickListener(getOnItemClickListener());

		// In share mode a long click takes a photo for the product; otherwise it opens the edit
		// and delete dialog.
		productAdapter.setOnItemLongClickListener(loadedArguments.inShareMode
				? getOnItemLongClickListenerForPhoto()
				: getOnItemLongClickListener());

		productAdapter.setOnCustomImageClickListener(getOnCustomImageClickListener());

		initList(productAdapter);

		viewHolder.list.setOnScrollListener(this);
		viewHolder.list.setVisibility(View.VISIBLE);

		// A NullPointerException while building the cart is reported and closes the activity, and
		// the list padding is then never set.
		try{
			productAdapter.makeCart(getDocumentProducts());
		}catch (NullPointerException exc){
			Log.e("eorder","Error: " + exc.getMessage());

			CrashReporter.sendException(exc);
			getActivity().finish();
			return;
		}
		setPadingToList();
	}

	protected DocumentProductAdapter.OnItemClickListener getOnItemClickListener() {
		return new DocumentProductAdapter.OnItemClickListener() {
			@Override
			public void onItemClicked(int position, Product item) {
				// Products already in the cart open for editing; others are added as new picks.
				if (productAdapter.getCart().containsKey(item.getProductId())) {
					onExistingProductChosen(item.getProductId());
				} else {
					onProductChosen(item.getProductId());
				}
			}

		};
	}

	protected DocumentProductAdapter.OnItemLongClickListener getOnItemLongClickListenerForPhoto() {
		return new DocumentProductAdapter.OnItemLongClickListener() {

			@Override
			public void onItemLongClicked(View view, int pos, Product product) {
				// Photos can be taken only for checked products; takingPhotoForProductId is
				// recorded before capture starts, so onPhotoActionListener knows which product the
				// image belongs to.
				if (getLoadedArguments().inShareMode
						&& null != productSharingManager) {
					if(productAdapter != null && productAdapter.isProductChecked(product.getProductId())) {
						takingPhotoForProductId = product.getProductId();
						photoTaker.startTakingPhoto();
					}else {
						Toast.makeText(getContext(), getResources().getString(R.string.product_not_selected), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}

	protected DocumentProductAdapter.OnItemLongClickListener getOnItemLongClickListener() {
		return new DocumentProductAdapter.OnItemLongClickListener() {

			@Override
			public void onItemLongClicked(View v, int pos,
					final Product product) {

				// Acts only outside share mode and only for products already in the cart.
				if (getActivity() != null && !loadedArguments.inShareMode) {
					if (product == null) {
						return;
					}

					if (productAdapter == null) {
						return;
					}

					if (!productAdapter.getCart().containsKey(product.getProductId())) {
						return;
					}

					final Bundle bundle = new Bundle();
					bundle.putString("title", product.getName());

					// The dialog is kept in a field so onPause can dismiss it; its edit and delete
					// buttons come from a shared row layout added through setRowsToAdd.
					editDeleteDialogFragment = new EditDeleteDialogFragment();
					editDeleteDialogFragment.setArguments(bundle);

					final View buttonsRow = EditDeleteDialogFragment.getButtonsRowItem(getActivity());

					final View deleteBtn = buttonsRow.findViewById(R.id.fl_delete_btn);
					final View editBtn = buttonsRow.findViewById(R.id.fl_edit_btn);

					editDeleteDialogFragment
							.setRowsToAdd(new EditDeleteDialogFragment.RowsToAdd() {

								@Override
								public void rowsToAdd(LinearLayout row,
										LinearLayout buttons) {
									buttons.addView(buttonsRow);
								}
							});

					final View.OnClickListener listener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Delete removes the product from the cart and lets the subclass drop
							// it from the document; edit opens it as a click on a cart product
							// would. Either choice closes the dialog.
							if (v.equals(deleteBtn)) {
								deleteExistingProduct(product.getProductId());
								editDeleteDialogFragment.dismiss();
							} else if (v.equals(editBtn)) {
								onExistingProductChosen(product.getProductId());
								editDeleteDialogFragment.dismiss();
							}
						}
					};

					deleteBtn.setOnClickListener(listener);
					editBtn.setOnClickListener(listener);
					editDeleteDialogFragment.show(getActivity().getFragmentManager(), "edit_delete_dialog");

				}
			}
		};
	}

	/**
	 * Products already on the document; init and notifiDocumentProductsChanged build the adapter's
	 * cart from them.
	 */
	protected abstract <T extends DocumentProduct> List<T> getDocumentProducts() throws NullPointerException;

	protected abstract void onProductsDataChanged();

	protected abstract void onDeleteExistingProduct(String productId);

	protected abstract void onExistingProductChosen(String productId);

	protected abstract void onProductChosen(String productId);

	/**
	 * No ids give an empty title and several give the generic products string; a single id is
	 * looked up by name with a bound parameter, and null is returned when no category has that id.
	 */
	protected String getCustomTitle(List<String> categoryIds) {
		if (Utils.isCollectionEmpty(categoryIds)) {
			return "";
		}
		if (categoryIds.size() > 1) {
			return getResources().getString(R.string.products);
		}

		final Cursor cursor = getObjectManager().getHelper().getReadableDatabase()
				.rawQuery("SELECT name FROM categories " + "WHERE category_id = ?",
						new String[] { categoryIds.get(0) });

		try {
			// getColumnIndexOrThrow throws if the query lacks the column; the finally block still
			// closes the cursor.
			final int nameIdx = cursor
					.getColumnIndexOrThrow("name");

			if (!cursor.moveToFirst()) {
				return null;
			}
			return cursor.getString(nameIdx);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	protected boolean isRestrictedListByProductIds(SalesApplication application) {
		return false;
	}

	/**
	 * Reloads from the start, unlike onScroll and onResume, which call loadMoreItems. The OOS
	 * lists and the subclass's category, brand and vendor filters are pushed to the adapter before
	 * the reload so that it applies them.
	 */
	protected void refreshData() {
		List<Catalog> adapterCatalogs = null;
		List<Catalog> enabledCatalogs = null;
		if (catalogAdapter != null) {
			adapterCatalogs = catalogAdapter.getCatalogs();
			enabledCatalogs = catalogAdapter.getEnabledCatalogs();
		}
		productAdapter.setOOSReasons(loadedData.oosReasons);
		productAdapter.setOOSProblems(loadedData.oosProblems);

		productAdapter.setCategory(getCustomCategory());
		productAdapter.setBrand(getCustomBrand());
		productAdapter.setManufacturer(getCustomVendor());
		productAdapter.reloadItems(getCategoryIds(), loadedArguments.salesPointId, adapterCatalogs, enabledCatalogs,
				searchViewManager.getCommitedSearch(), false, 50, isRestrictedListByProductIds(getSalesApplication()),
				getRestrictedProductIds());
	}

	/**
	 * Rebuilds the cart from the subclass's document, applies the only-cart filter and redraws;
	 * used after a shared price changes.
	 */
	protected void notifiDocumentProductsChanged() {
		productAdapter.makeCart(getDocumentProducts());
		productAdapter.setShowOnlyCartProducts(getShowOnlyCartProducts());
		productAdapter.notifyDataSetChanged();
	}

	protected DocumentProductAdapter.OnOOSReasonChangedListener getOnOOSReasonChangedListener() {
		return null;
	}

	protected DocumentProductAdapter.OnOOSProblemChangedListener getOnOOSProblemChangedListener() {
		return null;
	}

	protected DocumentProductAdapter.OnCustomImageClickListener getOnCustomImageClickListener() {
		return null;
	}

	protected boolean showOOSButton() {
		return false;
	}

	protected boolean showingOrder() {
		return false;
	}

	protected boolean showPriceField() {
		return false;
	}

	/**
	 * Changes visibility only; the isCatalogsBarHiden flag that onScroll checks is separate.
	 */
	public void hideCatalogsBar() {
		if (viewHolder.catalogListView != null) {
			viewHolder.catalogListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Passes through to catalogAdapter; nothing happens when the catalog bar was never built.
	 */
	public void enableAndLockCatalogs(boolean enabling) {
		if (catalogAdapter != null) {
			catalogAdapter.enableAllCatalogs(enabling);
		}
	}

	/**
	 * Share mode and empty catalog lists hide the bar and leave catalogAdapter null, which its
	 * callers check.
	 */
	private void initCatalogsView() {
		catalogs = loadCatalogs();

		if (catalogs == null || catalogs.isEmpty() || loadedArguments.inShareMode) {
			viewHolder.catalogListView.setVisibility(View.GONE);
			return;
		}

		catalogAdapter = new CatalogAdapter(getCustomActivity(), catalogs);
		viewHolder.catalogListView.setVisibility(View.VISIBLE);

		// Restore the previously enabled catalogs
		final Set<String> selectedCatalogs = getApplicationStateHolder().getPreferences().getStringSet(
				"enabled_catalog_ids", null);

		// Enabled ids saved by onPause or onBackPressed are reapplied; a null or empty set keeps
		// the adapter's own default.
		if (selectedCatalogs != null && !selectedCatalogs.isEmpty()) {
			final List<String> selectedCatalogsList = new ArrayList<String>(selectedCatalogs.size());
			selectedCatalogsList.addAll(selectedCatalogs);
			catalogAdapter.setEnabledCatalogsByCatalogIds(selectedCatalogsList);
		}

		catalogAdapter.setOnCatalogsChangedListener(this);
		viewHolder.catalogListView.setAdapter(catalogAdapter);

		final String priceListId = getArguments().getString(EXTRA_PRICELIST_ID);

		// The price list names its always-on catalogs; the names are mapped to ids among the
		// loaded catalogs and given to the confirmer, which onPause disposes.
		final List<String> alwaysOnCatalogNames = getObjectManager().getHelper().getPriceListDao()
				.readAlwaysOnCatalogNames(priceListId);

		final List<String> alwaysOnCatalogIds = CatalogUtils.getCatalogIdsByCatalogNames(catalogs,
				alwaysOnCatalogNames);

		adapterCatalogDisablingConfirmer = new CatalogAdapterCatalogDisablingConfirmer(
				catalogAdapter, alwaysOnCatalogIds, getCustomActivity());
		adapterCatalogDisablingConfirmer.setUp();
		catalogAdapter.notifyDataSetChanged();
	}

	protected String getCustomCategory() {
		return null;
	}

	protected String getCustomBrand() {
		return null;
	}

	protected String getCustomVendor() {
		return null;
	}

	protected boolean getShowOnlyCartProducts() {
		return false;
	}

	protected String getRestrictedProductIds() {
		return null;
	}

	protected DocumentProductAdapter.CustomProductsLoader getCustomProductLoader() {
		return null;
	}

	/**
	 * Ignores products not in the cart. Otherwise it removes the product from the adapter's cart
	 * before the subclass drops it from the document, then redraws and raises isCatalogsChanged.
	 */
	private void deleteExistingProduct(final String productId) {

		if (!productAdapter.getCart().containsKey(productId)) {
			return;
		}
		productAdapter.getCart().remove(productId);

		onDeleteExistingProduct(productId);

		productAdapter.notifyDataSetChanged();
		CategoryProductActivitiesSharedData.isCatalogsChanged = true;
	}

	protected int getCustomTopBarHeight() {
		return 0;
	}

	protected View getCustomTopBarView(ViewGroup topBar) {
		return null;
	}

	/**
	 * When the catalog bar is visible and not flagged hidden, the list's top padding equals the
	 * bar's height, so the first row starts below it. Without a custom top bar, a 60dp bottom
	 * padding is added and clipping is turned off so rows scroll through that padding.
	 */
	private void setPadingToList() {
		if (!isCatalogsBarHiden() && viewHolder.catalogListView.getVisibility() == View.VISIBLE) {
			viewHolder.list.setPadding(viewHolder.list.getPaddingLeft(),
					getResources().getDimensionPixelSize(R.dimen.catalogs_bar_height),
					viewHolder.list.getPaddingRight(), viewHolder.list.getPaddingBottom());
		}

		if (!isCustomTopBarExists) {
			viewHolder.list.setClipToPadding(false);
			viewHolder.list.setPadding(viewHolder.list.getPaddingLeft(),
					viewHolder.list.getPaddingTop(), viewHolder.list.getPaddingRight(),
					(int) Utils.convertDpToPixel(60, getActivity()));
		}
	}

	/**
	 * A non-empty list from getCustomCategoryIds overrides the category ids from the arguments.
	 */
	private List<String> getCategoryIds() {
		if (!Utils.isCollectionEmpty(getCustomCategoryIds())) {
			return getCustomCategoryIds();
		}

		return loadedArguments.categoryIds;
	}

	protected List<String> getCustomCategoryIds() {
		return null;
	}

	/**
	 * Holder of toggleable UI settings, e.g. whether the catalogs bar is hidden
	 */
	private class SettingsHolder {
		boolean isCatalogsBarHiden;
	}

}
