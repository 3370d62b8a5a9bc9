/*
 * Shows a price list's categories as an expandable tree, filtered by a catalogs bar, a search box
 * and a barcode scan, and lets the user pick categories and products to share. CategoriesLoader
 * reads the categories in the background and links them into levels by parent id. onDataLoaded
 * then stores the result in categoriesLoaderResult, fills the templates spinner and restores
 * checked state. The share action mode turns on check boxes; CategorySharingManager and
 * ProductSharingManager collect the checked categories and product ids, which the share dialog
 * turns into a template and a shared price list sent by PriceListSharingAsyncTask. Subclasses
 * supply loadCheckedCategories and onCategoryClicked. Selection state survives recreation as JSON
 * in the saved Bundle.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.CategoriesTreeActivity;
import net.jalraro.eorder2.activity.ProductModifyActivity;
import net.jalraro.eorder2.behavior.Searchable;
import net.jalraro.eorder2.data.SortedTreeListItem;
import net.jalraro.eorder2.data.TreeListItem;
import net.jalraro.eorder2.data.dao.PriceListDao;
import net.jalraro.eorder2.data.dao.PriceListTemplateDao;
import net.jalraro.eorder2.data.dao.SalesPointDao;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.CatalogAdapterCatalogDisablingConfirmer;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.dialog.SharePriceListDialogFragment;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.entity.data.PriceListTemplateCategory;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.SearchViewManager;
import net.jalraro.eorder2.manager.ShowHideViewManager;
import net.jalraro.eorder2.misc.CategorySharingManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.PriceListSharingAsyncTask;
import net.jalraro.eorder2.misc.ProductSharingManager;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.ui.adapter.CatalogAdapter;
import net.jalraro.eorder2.ui.adapter.RemovableKeyValueTemplatesSpinnerAdapter;
import net.jalraro.eorder2.ui.adapter.TreeListAdapter;
import net.jalraro.eorder2.ui.widget.TwoWayView;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CategoriesSorter;
import net.jalraro.eorder2.util.CategoryNodeUtils;
import net.jalraro.eorder2.util.CategoryProductActivitiesSharedData;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.PriceListTemplateCategoryUtils;
import net.jalraro.eorder2.util.PriceListTemplateUtils;
import net.jalraro.eorder2.util.SharedPriceListUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.TreeListItemUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.job.DeletePriceListTemplateFromApiJob;

/**
 * Abstract base for category tree screens. Subclasses must implement loadCheckedCategories, which
 * runs on a background thread, and onCategoryClicked. They may override the empty hooks
 * collectOrderedProductsSum, addPadingToList, onCatalogsViewCreated, onCategoriesLoaded and
 * onActionMode, or switch to custom categories through isCategoriesLoadManualy and
 * loadCustomCategories.
 */
public abstract class BaseCategoriesTreeFragment extends BaseFragment implements Searchable, TreeListAdapter.OnTreeItemClickListener, CatalogAdapter.OnCatalogsChangedListener, AbsListView.OnScrollListener, View.OnClickListener,
		BarcodeScanner.OnBarcodeScanningActionChangedListener {
	/**
	 * Request codes checked in onActivityResult. PRODUCT_MODIFY is sent by openAddProductWindow.
	 * CAT_ID_PRODUCT_IDS brings product selections back as JSON extras.
	 */
	public static final int REQUEST_CODE_PRODUCT_LIST = 963;
	public static final int REQUEST_CODE_PRODUCT_MODIFY = 965;
	public static final int REQUEST_CODE_CAT_ID_PRODUCT_IDS = 968;
	private static final String LOG_TAG = BaseCategoriesTreeFragment.class.getSimpleName();
	/**
	 * Argument keys read from getArguments(). An empty or missing price list id makes
	 * CategoriesLoader skip loading and hides the add product button and menu item.
	 */
	public static final String ARG_PRICE_LIST_ID = "pricelist_id";
	public static final String ARG_SALES_POINT_ID = "salespoint_id";
	public static final String ARG_SALES_POINT_TYPE = "salespoint_type";
	public static final String ARG_SHOW_FIRST_PRODUCT_DIALOG = "first_product_created";
	/**
	 * When any returned intent carries this extra as true, onActivityResult finishes the host
	 * activity, whatever the request code.
	 */
	public static final String RESULT_ARG_EXIT = "exit";
	/**
	 * Bundle keys for onSaveInstanceState. Lists and maps are stored as JSON strings written with
	 * Utils.getObjectMapper() and parsed back in onCreate and onDataLoaded.
	 */
	private static final String SAVED_ARG_WAS_PRODUCT_LIST_OPENED = "was_pr_list_opened";
	private static final String SAVED_ARG_WAS_FIRST_PRODUCT_DIALOG_CLOSED = "was_first_pr_dialog_closed";
	private static final String SAVED_ARG_CATEGORY_CHECKED_STATE = "category_checked_state";
	private static final String SAVED_ARG_PRODUCT_CHECKED_STATE = "product_checked_state";
	private static final String SAVED_ARG_NEW_PRICES = "new_prices";
	private static final String SAVED_ARG_PRODUCT_IMAGES = "product_images";
	private static final String SAVED_ARG_DISPLAY_FIRST_PRODUCT_DIALOG = "display_first_product_dialog";
	private static final String SAVED_ARG_TEMPLATE_ID_TO_DELETE = "template_id_to_delete";
	private static final String SAVED_ARG_IN_SHARE_ACTION_MODE = "in_share_action_mode";
	private static final String SAVED_ARG_CATEGORY_IDS_TO_SHARE = "category_ids_to_share";
	private static final String SAVED_ARG_TEMPLATE_CATEGORIES = "template_categories";
	/**
	 * Dialog tags let registerListeners and showFirstProductDialog find dialogs that the fragment
	 * manager restored after recreation.
	 */
	private static final String DIALOG_TAG_PROGRESS = "progress_bar" + BaseCategoriesTreeFragment.class.getSimpleName();
	private static final String DIALOG_TAG_REMOVE_PRICE_LIST = BaseCategoriesTreeFragment.class.getSimpleName() + "remove_pricelist";
	private static final String DIALOG_TAG_SHARE_PRICE_LIST = "share_price_list_dialog";
	private static final String DIALOG_TAG_FIRST_PRODUCT = "first_product_tag";
	private static final String DIALOG_TAG_NON_EXISTING_CATEGORIES = BaseCategoriesTreeFragment.class.getSimpleName() + "not_existing";
	/**
	 * Background loaders; onDestroy cancels each one that was created, so a late result does not
	 * reach a destroyed view.
	 */
	private CategoriesLoader categoriesLoader;
	private CatalogsLoader catalogsLoader;
	private CheckedCategoriesLoader orderProductCategoryIdsLoader;
	private CatalogAdapterCatalogDisablingConfirmer adapterCatalogDisablingConfirmer;
	private View mainView;
	protected TreeListAdapter treeListAdapter;
	/**
	 * Pending share data, set by showSharePriceListDialog and consumed once by the share dialog
	 * callback. It is also saved across recreation, so the dialog can still complete after a
	 * rotation.
	 */
	private List<String> categoryIdsToShare;
	protected CatalogAdapter catalogAdapter;
	private CategorySharingManager categorySharingManager;
	private ProductSharingManager productSharingManager;
	/**
	 * Set when the first product dialog is clicked; saved so that onCreate does not show the
	 * dialog again after recreation.
	 */
	boolean isFirstProductDialogWasClosed;
	boolean displayFirstProductDialog;
	/**
	 * Starts with all flags false, so the share menu item stays hidden until DataLoader replaces
	 * this and invalidates the options menu.
	 */
	protected LoadedData loadedData = new LoadedData();
	private ShowHideViewManager searchActionBarHidingManager;
	private ShowHideViewManager catalogsShowHideManager;
	private SearchViewManager searchViewManager;
	private ViewHolder viewHolder = new ViewHolder();
	private final Configurations configurations = new Configurations();
	private boolean wasProductsListOpened;
	/**
	 * Once enableAndLockAllCatalogs sets this, every catalog state restore and every category load
	 * switches all catalogs back on.
	 */
	private boolean isAllCatalogsEnabledAndLocked;
	private BarcodeScanner barcodeScanner;
	/**
	 * When true, onCreateOptionsMenu hides the share item even if sharing is enabled and the price
	 * list is sharable.
	 */
	protected boolean isInFulfilmentWindow = false;
	/**
	 * Read by the next CategoriesLoader in onPreExecute; when true, that load returns null and the
	 * empty watermark is shown.
	 */
	private boolean isDisplayEmptyList;
	/**
	 * Scratch lists filled by traverseCategoryTreeToLeafs and traverseCategoryTreeToParents. They
	 * are created in onResume, and every listener clears them before use.
	 */
	private List<String> leafCategoryIds;
	private List<String> parentCategoryIds;
	private ActionMode shareActionMode;
	private List<PriceListTemplateCategory> templateCategoriesForTemplate;
	private List<PriceListTemplateCategory> savedTemplateCategories;
	private String templateToDeleteId;
	private boolean inShareActionMode = false;
	/**
	 * True when product selections came back from the product list activity. It stops saved Bundle
	 * state from overwriting them in onDataLoaded and refreshViewHard. Search and catalog changes
	 * reset it to false.
	 */
	private boolean dataGatheredFromActivity = false;
	protected boolean restrictedProducts;
	private RemovableKeyValueTemplatesSpinnerAdapter<PriceListTemplate> templatesSpinnerAdapter;
	/**
	 * The last successful tree, set in onDataLoaded. It stays null until the first load finishes,
	 * and the traversals, template selection and share callbacks all read its resultMap.
	 */
	private CategoriesLoaderResult categoriesLoaderResult;
	/**
	 * Kept beyond onCreate because the asynchronous loaders restore selection, scroll position and
	 * checked state from it after the view exists.
	 */
	private Bundle savedInstanceState;

	/**
	 * Marks the first product dialog as closed for any button, and onSaveInstanceState persists
	 * the flag.
	 */
	private DialogInterface.OnClickListener onFirstClientDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			isFirstProductDialogWasClosed = true;
		}
	};
	/**
	 * Fills leafCategoryIds with the toggled category followed by all its descendants. Checking
	 * adds them all to both managers. Unchecking removes them and also marks every ancestor
	 * unchecked. Example: in the tree A > B > C, unchecking B sends [B, C] as leaves and [A] as
	 * parents.
	 */
	private TreeListAdapter.OnCategoryCheckedListener onCategoryCheckedListener = new TreeListAdapter.OnCategoryCheckedListener() {
		@Override
		public void onCategoryChecked(TreeListItem item, boolean checked) {
			leafCategoryIds.clear();
			leafCategoryIds.add(item.category.getCategoryId());
			traverseCategoryTreeToLeafs(item.category.getCategoryId());
			if (checked) {
				categorySharingManager.addCheckedCategories(leafCategoryIds);
				productSharingManager.addProductIdsByCategoryIds(leafCategoryIds, getArguments().getString(ARG_PRICE_LIST_ID), null, null, null);
			} else {
				// Ancestors go to addUncheckedCategories with false, while the toggled subtree
				// goes with true.
				parentCategoryIds.clear();
				traverseCategoryTreeToParents(item.category.getCategoryId());
				categorySharingManager.addUncheckedCategories(leafCategoryIds, true);
				categorySharingManager.addUncheckedCategories(parentCategoryIds, false);
				productSharingManager.removeProductIdsByCategoryIds(leafCategoryIds, getArguments().getString(ARG_PRICE_LIST_ID), null, null, null);
			}
		}
	};
	/**
	 * Checks or unchecks every level 1 category together with all its descendants. The product map
	 * is replaced with an empty one first, so after this action it holds only what this toggle
	 * adds.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckAllCategoriesListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			treeListAdapter.setCheckAllMains(isChecked);
			treeListAdapter.notifyDataSetChanged();

			// Needs categoriesLoaderResult, so the box only works once a load has finished;
			// onDataLoaded attaches this listener at that point.
			List<String> categoryIdsByLevel = TreeListItemUtils.getCategoryIdsByLevel(categoriesLoaderResult.resultMap.values(), 1);
			leafCategoryIds.clear();
			leafCategoryIds.addAll(categoryIdsByLevel);
			productSharingManager.setCategoryIdProductIds(new HashMap<String, List<String>>());
			for (String categoryId : categoryIdsByLevel) {
				traverseCategoryTreeToLeafs(categoryId);
			}
			if (isChecked) {
				categorySharingManager.addCheckedCategories(leafCategoryIds);
				productSharingManager.addProductIdsByCategoryIds(leafCategoryIds, getArguments().getString(ARG_PRICE_LIST_ID), null, null, null);
			} else {
				categorySharingManager.addUncheckedCategories(leafCategoryIds, false);
				productSharingManager.removeProductIdsByCategoryIds(leafCategoryIds, getArguments().getString(ARG_PRICE_LIST_ID), null, null, null);
			}
		}
	};
	/**
	 * Share mode callback. Entering it turns on check boxes, shows the filters bar with the
	 * templates spinner and check-all box, and hides the catalogs bar together with its list
	 * padding. Leaving it reverses these steps and clears shareActionMode.
	 */
	private ActionMode.Callback onShareModeMenu = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			inShareActionMode = true;
			getActivity().getMenuInflater().inflate(R.menu.categories_share_context_menu, menu);
			treeListAdapter.setCheckMode(true);
			treeListAdapter.notifyDataSetChanged();
			viewHolder.filtersTopBar.setVisibility(View.VISIBLE);
			setCatalogsBarVisibility(false);
			removePadingFromListByCatalogsBarIfNeeded();
			// Turns off any enabled catalogs and reloads through onCatalogsChanged, so every
			// category can be picked while sharing. The reload runs only when some catalog was
			// enabled.
			if (catalogAdapter != null && !Utils.isCollectionEmpty(catalogAdapter.getEnabledCatalogIds())) {
				catalogAdapter.enableAllCatalogs(false);
				catalogAdapter.notifyDataSetChanged();
				onCatalogsChanged(new ArrayList<Catalog>());
			}
			onActionMode(true);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// Returning false tells the framework the menu was not changed on prepare.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			switch (menuItem.getItemId()) {
				case R.id.accept:
					onAcceptSharingButtonClicked();
					return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			inShareActionMode = false;
			treeListAdapter.setCheckMode(false);
			treeListAdapter.notifyDataSetChanged();
			viewHolder.filtersTopBar.setVisibility(View.GONE);
			shareActionMode = null;
			setCatalogsBarVisibility(true);
			addPadingToListByCatalogsBarIfNeeded();
			if (catalogAdapter != null) {
				// Leaving share mode turns catalogs off again, but nothing here starts a reload;
				// the tree is refreshed by the next load.
				catalogAdapter.enableAllCatalogs(false);
				catalogAdapter.notifyDataSetChanged();
			}
			onActionMode(false);
		}
	};
	/**
	 * Runs when the share dialog is confirmed. For each category in the product map that has a
	 * list and still exists in the tree, it adds the ids to productIds and copies the list into
	 * the matching template category, or appends a new checked one. Example: map {X:[p1]} with
	 * template categories [Y] gives productIds {p1} and template categories [Y, X].
	 */
	private SharePriceListDialogFragment.OnPriceListDialogShareClickedListener onPriceListDialogShareClickedListener = new SharePriceListDialogFragment.OnPriceListDialogShareClickedListener() {

		@Override
		public void onPriceListDialogShareClicked(SharePriceListDialogFragment.SharedPriceListDialogResult result) {
			List<PriceListTemplateCategory> priceListTemplateCategories = templateCategoriesForTemplate;
			List<String> categoryIds = categoryIdsToShare;
			Set<String> productIds = new HashSet<>();
			boolean isContains;
			if (productSharingManager != null) {
				HashMap<String, List<String>> categoryIdProductIds = productSharingManager.getCategoryIdProductIds();

				for (String catId : categoryIdProductIds.keySet()) {
					if (categoryIdProductIds.get(catId) != null && categoriesLoaderResult.resultMap.get(catId) != null) {
						productIds.addAll(categoryIdProductIds.get(catId));

						// Add category to template categories if it is not contained there
						isContains = false;
						for (PriceListTemplateCategory priceListTemplateCategory : priceListTemplateCategories) {
							if (priceListTemplateCategory.categoryId.equals(catId)) {
								isContains = true;
								priceListTemplateCategory.productids = productSharingManager.getCategoryIdProductIds().get(catId);
								break;
							}
						}

						if (!isContains) {
							PriceListTemplateCategory priceListTemplateCategory = new PriceListTemplateCategory();
							priceListTemplateCategory.categoryId = catId;
							priceListTemplateCategory.isChecked = true;
							priceListTemplateCategory.name = categoriesLoaderResult.resultMap.get(catId).category.getName();
							priceListTemplateCategory.productids = productSharingManager.getCategoryIdProductIds().get(catId);
							priceListTemplateCategories.add(priceListTemplateCategory);
						}
					}
				}
			}
			// The pending fields are cleared before the checks, so a failed or repeated click
			// cannot reuse them. The local copies keep the values for this call.
			templateCategoriesForTemplate = null;
			categoryIdsToShare = null;
			// Both lists must be non-empty. onAcceptSharingButtonClicked only opens the dialog
			// when they are non-empty, so this holds unless the restored state lost them.
			if (Utils.isCollectionEmpty(priceListTemplateCategories)) {
				throw new NullPointerException("Empty categories list vas given by SharePriceList Dialog");
			}
			if (Utils.isCollectionEmpty(categoryIds)) {
				throw new NullPointerException("Empty category ids list vas given by SharePriceList Dialog");
			}
			int userId = getLogInPreferences().getUserId();
			String priceListId = getArguments().getString(ARG_PRICE_LIST_ID);
			// Builds both payloads from the dialog result, the current user and the price list id.
			// A new template shows up in the spinner right away, before the upload finishes.
			final PriceListTemplate priceListTemplate = PriceListTemplateUtils.buildPriceListTemplate(result, priceListTemplateCategories, userId, priceListId);
			SharedPriceList sharedPriceList = SharedPriceListUtils.buildSharedPriceList(result, priceListId,
					categoryIds, productIds, productSharingManager.getNewSharedPrices(), productSharingManager.getProductImages());
			if (priceListTemplate != null) {
				addTemplateToSpinner(priceListTemplate);
			}
			// The progress dialog cannot be cancelled and stays up until the completion listener
			// dismisses it. Finishing the action mode afterwards triggers onDestroyActionMode.
			showProgressDialog(getString(R.string.order_progress));
			PriceListSharingAsyncTask asyncTask = new PriceListSharingAsyncTask(getSalesApplication(), priceListTemplate, sharedPriceList);
			asyncTask.setOnPriceListSharingTaskCompletedListener(onPriceListSharingTaskCompletedListener);
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			if (shareActionMode != null) {
				shareActionMode.finish();
			}
		}
	};
	/**
	 * Only dismisses the progress dialog. It returns early if the fragment is no longer attached,
	 * because the fragment manager would not be usable then.
	 */
	private PriceListSharingAsyncTask.OnPriceListSharingTaskCompletedListener onPriceListSharingTaskCompletedListener = new PriceListSharingAsyncTask.OnPriceListSharingTaskCompletedListener() {

		@Override
		public void onPriceListSharingTaskCompleted(PriceListSharingAsyncTask.PriceListSharingTaskResult result) {
			if (getActivity() == null) {
				return;
			}
			dismissProgressDialog();
		}
	};
	/**
	 * Applying a template checks its categories in the manager and the adapter, then rebuilds the
	 * product map from only those template categories present in the current tree. Absent
	 * categories are listed in a dialog. Position 0 is the placeholder prompt added first in
	 * onDataLoaded, so selecting it does nothing.
	 */
	AdapterView.OnItemSelectedListener onTemplateSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			if (position == 0) {
				return;
			}
			RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem spinnerItem = (RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem)
					templatesSpinnerAdapter.getItem(position);
			categorySharingManager.applyPriceListTemplate((PriceListTemplate) spinnerItem.object, true);
			treeListAdapter.checkByPriceListTemplate((PriceListTemplate) spinnerItem.object, false);
			treeListAdapter.notifyDataSetChanged();
			List<PriceListTemplateCategory> notExistingCategories = PriceListTemplateCategoryUtils.getNotExistingCategories(((PriceListTemplate) spinnerItem.object).categories,
					categoriesLoaderResult.resultMap.keySet());
			leafCategoryIds.clear();
			productSharingManager.setCategoryIdProductIds(new HashMap<String, List<String>>());
			boolean isExist;
			// Example: template categories [A, B, C] where B is missing from resultMap; only A and
			// C get their product ids added.
			for (PriceListTemplateCategory priceListTemplateCategory : ((PriceListTemplate) spinnerItem.object).categories) {
				isExist = false;
				for (PriceListTemplateCategory notExistingCategory : notExistingCategories) {
					if (priceListTemplateCategory.categoryId.equals(notExistingCategory.categoryId)) {
						isExist = true;
						break;
					}
				}

				if (!isExist) {
					productSharingManager.addCategoryIdProductIds(priceListTemplateCategory.categoryId, priceListTemplateCategory.productids);
				}
			}
			if (!Utils.isCollectionEmpty(notExistingCategories)) {
				showNotExistingCategoriesDialog(notExistingCategories);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};
	/**
	 * Returning false keeps the item in the spinner for now; the id is remembered and saved so the
	 * confirm dialog can still act after recreation.
	 */
	RemovableKeyValueTemplatesSpinnerAdapter.OnRemoveButtonClickedListener<PriceListTemplate> onRemoveButtonClickedListener = new RemovableKeyValueTemplatesSpinnerAdapter.OnRemoveButtonClickedListener<PriceListTemplate>() {
		@Override
		public boolean onRemoveButtonClicked(RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem<PriceListTemplate> spinnerItem, int position) {
			templateToDeleteId = spinnerItem.object.templateId;
			showRemovePriceListDialog(spinnerItem.object);
			// The item is removed in onDeletePriceListDialogClickedListener
			return false;
		}
	};
	/**
	 * On positive confirmation, queues a deletion job and removes the template from the loaded
	 * list and from the spinner. Any button, including cancel, clears the pending id.
	 */
	DialogInterface.OnClickListener onDeletePriceListDialogClickedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				getSuspendableJobManager().addJob(new DeletePriceListTemplateFromApiJob(templateToDeleteId));
				if (!Utils.isCollectionEmpty(categoriesLoaderResult.priceListTemplates)) {
					PriceListTemplateUtils.removeTemplateById(categoriesLoaderResult.priceListTemplates, templateToDeleteId);
				}
				PriceListTemplate priceListTemplate = PriceListTemplateUtils.getTemplateById(templatesSpinnerAdapter.getItems(), templateToDeleteId);
				templatesSpinnerAdapter.removeItem(priceListTemplate);
				templatesSpinnerAdapter.notifyDataSetChanged();
			}
			templateToDeleteId = null;
		}
	};
	/**
	 * Set in onActivityResult after a scan, so the next onResume skips restoring the search text
	 * from shared data and keeps the scanned query.
	 */
	private boolean isBarcodeScanned = false;
	/**
	 * Makes sure the catalogs bar height is added to the list padding at most once and removed
	 * only after it was added.
	 */
	private boolean isPadingAddedByCatalogsBar = false;

	/**
	 * Created on first call and reused afterwards. It wraps catalogsListView, so it must not be
	 * called before onViewCreated has filled the view holder.
	 */
	public ShowHideViewManager initCatalogsShowHideManager() {
		if (catalogsShowHideManager == null) {
			catalogsShowHideManager = new ShowHideViewManager(viewHolder.catalogsListView, 1);
		}
		return catalogsShowHideManager;
	}

	private ShowHideViewManager initSearchBarShowHideManager() {
		if (searchActionBarHidingManager == null) {
			searchActionBarHidingManager = new ShowHideViewManager(viewHolder.searchViewLayout, 2);
		}
		return searchActionBarHidingManager;
	}

	protected ViewHolder getViewHolder() {
		return viewHolder;
	}

	public SearchViewManager getSearchBarManager() {
		return searchViewManager;
	}

	protected CatalogAdapter getCatalogAdapter() {
		return catalogAdapter;
	}

	protected void setCatalogsVisible(boolean visible) {
		if (visible) {
			viewHolder.catalogsListView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.catalogsListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Any earlier catalogs load is cancelled first, so only the newest result reaches
	 * onPostExecute.
	 */
	protected void startLoadingCatalogs() {
		if (catalogsLoader != null) {
			catalogsLoader.cancel(true);
		}
		catalogsLoader = new CatalogsLoader();
		catalogsLoader.execute();
	}

	/**
	 * Reloads with the committed search, not the text still being typed, and keeps the current
	 * selection.
	 */
	protected void startLoadingCategories() {
		reloadData(searchViewManager.getCommitedSearch(), true);
	}

	/**
	 * Holds the views looked up once in onViewCreated; every method that touches the UI reads them
	 * from here.
	 */
	protected static class ViewHolder {
		SearchView searchView;
		ListView categoriesList;
		TwoWayView catalogsListView;
		ImageView barcodeScanningButton;
		View searchViewLayout;
		View addProductBtn;
		View waterMarkContainer;
		View progressView;
		View filtersTopBar;
		Spinner templates;
		CheckBox checkAll;

		private void findViews(View v) {
			categoriesList = (ListView) v.findViewById(R.id.list);
			catalogsListView = (TwoWayView) v.findViewById(R.id.twv_catalogs_list);
			searchViewLayout = v.findViewById(R.id.ll_search_view_layout);
			searchView = (SearchView) v.findViewById(R.id.sv_search);
			barcodeScanningButton = (ImageView) v.findViewById(R.id.iv_barcode);
			waterMarkContainer = v.findViewById(R.id.ll_watermark_container);
			addProductBtn = v.findViewById(R.id.btn_add_product);
			progressView = v.findViewById(R.id.pb_progress);
			filtersTopBar = v.findViewById(R.id.filters_top_bar);
			checkAll = (CheckBox) v.findViewById(R.id.check_all);
			templates = (Spinner) v.findViewById(R.id.templates);
		}
	}

	/**
	 * Builds both sharing managers and restores scalar state and pending template categories from
	 * the Bundle. The manager gets restrictedProducts at this moment, so a subclass must set that
	 * field before calling super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		categorySharingManager = new CategorySharingManager();
		productSharingManager = new ProductSharingManager(getCustomActivity(), restrictedProducts,
				getArguments().getString(ARG_SALES_POINT_ID));
		dataGatheredFromActivity = false;
		if (savedInstanceState != null) {
			wasProductsListOpened = savedInstanceState.getBoolean(SAVED_ARG_WAS_PRODUCT_LIST_OPENED);
			isFirstProductDialogWasClosed = savedInstanceState.getBoolean(SAVED_ARG_WAS_FIRST_PRODUCT_DIALOG_CLOSED);
			displayFirstProductDialog = savedInstanceState.getBoolean(SAVED_ARG_DISPLAY_FIRST_PRODUCT_DIALOG);
			templateToDeleteId = savedInstanceState.getString(SAVED_ARG_TEMPLATE_ID_TO_DELETE);
			categoryIdsToShare = savedInstanceState.getStringArrayList(SAVED_ARG_CATEGORY_IDS_TO_SHARE);
			inShareActionMode = savedInstanceState.getBoolean(SAVED_ARG_IN_SHARE_ACTION_MODE);
			try {
				String priceListTemplateCategoriesJson = savedInstanceState.getString(SAVED_ARG_TEMPLATE_CATEGORIES);
				if (!Utils.isStringEmpty(priceListTemplateCategoriesJson)) {
					TypeReference<List<PriceListTemplateCategory>> typeReference = new TypeReference<List<PriceListTemplateCategory>>() {
					};
					templateCategoriesForTemplate = Utils.getObjectMapper().readValue(priceListTemplateCategoriesJson, typeReference);
				}
			} catch (IOException e) {
				CrashReporter.sendException(e);
			}
		}
		this.savedInstanceState = savedInstanceState;
		barcodeScanner = new BarcodeScanner(this);
		setHasOptionsMenu(true);

		// Shows the first product dialog when the argument or the restored flag asks for it,
		// unless this is a recreation after the user already closed it. Example: argument true,
		// Bundle present, closed flag true, so nothing is shown.
		if (getArguments().getBoolean(ARG_SHOW_FIRST_PRODUCT_DIALOG) || displayFirstProductDialog) {
			boolean isRotation = savedInstanceState != null && isFirstProductDialogWasClosed;
			if (!isRotation) {
				showFirstProductDialog();
			}
		}
	}

	/**
	 * Inflates without a parent and keeps the root view, which setUpView uses to reach the
	 * catalogs list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		mainView = inflater.inflate(R.layout.fragment_categories_tree, null);
		return mainView;
	}

	/**
	 * Order matters here. Views must be found before the adapters and managers that wrap them are
	 * built. The progress view stays visible until CategoriesLoader.onPostExecute hides it.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CategoryProductActivitiesSharedData.isCatalogsChanged = false;

		viewHolder.findViews(view);
		setUpView();
		initCatalogsAdapter();
		initCatalogsShowHideManager();
		initSearchViewManager();
		initSearchBarShowHideManager();
		viewHolder.progressView.setVisibility(View.VISIBLE);
		viewHolder.waterMarkContainer.setVisibility(View.GONE);
	}

	/**
	 * Closing or submitting a search drops any selections gathered from the product activity and
	 * reloads without restoring the selected item.
	 */
	@Override
	public void onSearchClose() {
		dataGatheredFromActivity = false;
		reloadData("", false);
	}

	@Override
	public void onSearchSubmit(String query) {
		dataGatheredFromActivity = false;
		reloadData(query, false);
	}

	/**
	 * Each resume refreshes everything. It creates the scratch lists, reloads ordered categories
	 * if a product was added, restores the search unless a barcode was just scanned, and reloads
	 * the sales point data. It also registers listeners and restarts share mode if it was active
	 * before recreation.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (leafCategoryIds == null) {
			leafCategoryIds = new ArrayList<>();
		}
		if (parentCategoryIds == null) {
			parentCategoryIds = new ArrayList<>();
		}
		if (CategoryProductActivitiesSharedData.isProductAdded) {
			orderProductCategoryIdsLoader = new CheckedCategoriesLoader();
			orderProductCategoryIdsLoader.execute();
		}
		CategoryProductActivitiesSharedData.isProductAdded = false;
		if (!isBarcodeScanned) {
			restoreSearchViewState();
		}
		isBarcodeScanned = false;
		DataLoader dataLoader = new DataLoader();
		dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		refreshView();
		addPadingToList();
		registerListListeners();
		refreshAddProductButton();
		registerListeners();
		if (inShareActionMode) {
			shareActionMode = getActivity().startActionMode(onShareModeMenu);
		}
	}

	/**
	 * The catalog disabling confirmer is disposed here and recreated by the next CatalogsLoader
	 * result.
	 */
	@Override
	public void onPause() {
		super.onPause();
		unregisterListeners();

		if (adapterCatalogDisablingConfirmer != null) {
			adapterCatalogDisablingConfirmer.dispose();
		}
	}

	@Override
	public void onDestroy() {
		if (categoriesLoader != null) {
			categoriesLoader.cancel(true);
		}
		if (catalogsLoader != null) {
			catalogsLoader.cancel(true);
		}
		if (orderProductCategoryIdsLoader != null) {
			orderProductCategoryIdsLoader.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Leaving the screen with back clears the shared category and product data and deletes
	 * collected product image files.
	 */
	@Override
	public boolean onBackPressed() {
		CategoryProductActivitiesSharedData.clearField();
		if (productSharingManager != null) {
			productSharingManager.removeAllImageFiles();
		}
		return super.onBackPressed();
	}

	/**
	 * Saves the search and enabled catalogs so the next screen and a later return can restore
	 * them. wasProductsListOpened makes restoreCatalogsStates reapply always-on catalogs on
	 * return. In share mode the whole subtree is passed, together with the current selections.
	 */
	@Override
	public void OnTreeItemClick(TreeListItem item) {
		CategoryProductActivitiesSharedData.searchQuery = searchViewManager.getSearchText();
		CategoryProductActivitiesSharedData.commitedSearchQuery = searchViewManager.getCommitedSearch();
		if (catalogAdapter != null) {
			getApplicationStateHolder().putValue("enabled_catalog_ids", catalogAdapter.getEnabledCatalogIds());
		}
		wasProductsListOpened = true;
		leafCategoryIds.clear();
		leafCategoryIds.add(item.category.getCategoryId());
		if (inShareActionMode) {
			traverseCategoryTreeToLeafs(item.category.getCategoryId());
		}
		onCategoryClicked(leafCategoryIds, productSharingManager.getCategoryIdProductIds(), productSharingManager.getNewSharedPrices(),
				productSharingManager.getProductImages(), inShareActionMode);
	}

	/**
	 * Appends the descendants of categoryId to leafCategoryIds depth first; the caller adds
	 * categoryId itself. Example: A has children B and C, and B has child D; a caller seeding [A]
	 * ends with [A, B, D, C]. Unknown ids add nothing.
	 */
	private void traverseCategoryTreeToLeafs(String categoryId) {
		if (categoriesLoaderResult.resultMap.get(categoryId) == null) {
			return;
		}
		if (categoriesLoaderResult.resultMap.get(categoryId).childIds.size() > 0) {
			for (String catId : categoriesLoaderResult.resultMap.get(categoryId).childIds) {
				leafCategoryIds.add(catId);
				traverseCategoryTreeToLeafs(catId);
			}
		}
	}

	/**
	 * Walks up parent ids and appends each ancestor, nearest first. It stops at a null parent or
	 * at an id missing from resultMap. Roots have a null parent because CategoriesLoader clears
	 * the parent of any category whose parent was not loaded.
	 */
	private void traverseCategoryTreeToParents(String categoryId) {
		if (categoriesLoaderResult.resultMap.get(categoryId) == null) {
			return;
		}
		String parentId = categoriesLoaderResult.resultMap.get(categoryId).category.getParentID();
		if (parentId == null) {
			return;
		}
		parentCategoryIds.add(parentId);
		traverseCategoryTreeToParents(parentId);
	}

	/**
	 * Saves the first visible row index and its top offset so the list can return to the same
	 * scroll position, and saves selection and expanded items through saveCategoriesInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ((viewHolder.categoriesList != null) && (treeListAdapter != null)) {
			int idx = viewHolder.categoriesList.getFirstVisiblePosition();
			View v = viewHolder.categoriesList.getChildAt(0);
			int pos = (v == null) ? 0 : v.getTop();
			outState.putInt("idx", idx);
			outState.putInt("pos", pos);
			saveCategoriesInstanceState(outState);
		}
		if (catalogAdapter != null) {
			getApplicationStateHolder().putValue("enabled_catalog_ids", catalogAdapter.getEnabledCatalogIds());
		}

		if (searchViewManager != null) {
			CategoryProductActivitiesSharedData.searchQuery = searchViewManager.getSearchText();
			CategoryProductActivitiesSharedData.commitedSearchQuery = searchViewManager.getCommitedSearch();
		}
		outState.putBoolean(SAVED_ARG_WAS_PRODUCT_LIST_OPENED, wasProductsListOpened);
		outState.putBoolean(SAVED_ARG_WAS_FIRST_PRODUCT_DIALOG_CLOSED, isFirstProductDialogWasClosed);

		// Checked categories are also kept in savedTemplateCategories, which onDataLoaded uses
		// when it has no Bundle to read.
		if (categorySharingManager != null) {
			List<PriceListTemplateCategory> categories = categorySharingManager.getResult();
			savedTemplateCategories = categories;
			if (!Utils.isCollectionEmpty(categories)) {
				try {
					String categoriesJson = Utils.getObjectMapper().writeValueAsString(categories);
					outState.putString(SAVED_ARG_CATEGORY_CHECKED_STATE, categoriesJson);
				} catch (JsonProcessingException e) {
					CrashReporter.sendException(e);
				}
			}
		}

		// Product selections, new prices and images are stored as three separate JSON strings; a
		// serialization error is reported and the remaining keys are skipped.
		if (productSharingManager != null) {
			String json = null;
			try {
				json = Utils.getObjectMapper().writeValueAsString(productSharingManager.getCategoryIdProductIds());
				outState.putString(SAVED_ARG_PRODUCT_CHECKED_STATE, json);
				String priceJson = Utils.getObjectMapper().writeValueAsString(productSharingManager.getNewSharedPrices());
				outState.putString(SAVED_ARG_NEW_PRICES, priceJson);
				String imageJson = Utils.getObjectMapper().writeValueAsString(productSharingManager.getProductImages());
				outState.putString(SAVED_ARG_PRODUCT_IMAGES, imageJson);
			} catch (JsonProcessingException e) {
				CrashReporter.sendException(e);
			}
		}
		if (!Utils.isStringEmpty(templateToDeleteId)) {
			outState.putString(SAVED_ARG_TEMPLATE_ID_TO_DELETE, templateToDeleteId);
		}
		outState.putBoolean(SAVED_ARG_IN_SHARE_ACTION_MODE, inShareActionMode);
		if (!Utils.isCollectionEmpty(categoryIdsToShare)) {
			outState.putStringArrayList(SAVED_ARG_CATEGORY_IDS_TO_SHARE, new ArrayList<>(categoryIdsToShare));
		}
		if (!Utils.isCollectionEmpty(templateCategoriesForTemplate)) {
			try {
				String priceListTemplateCategoriesJson = Utils.getObjectMapper().writeValueAsString(templateCategoriesForTemplate);
				outState.putString(SAVED_ARG_TEMPLATE_CATEGORIES, priceListTemplateCategoriesJson);
			} catch (JsonProcessingException e) {
				CrashReporter.sendException(e);
			}
		}
	}

	@Override
	public void onLeaving() {
		super.onLeaving();
		if (catalogAdapter != null) {
			getApplicationStateHolder().putValue("enabled_catalog_ids", catalogAdapter.getEnabledCatalogIds());
		}
	}

	/**
	 * Any catalog toggle discards selections gathered from the product activity and reloads the
	 * tree with the committed search, keeping the selection.
	 */
	@Override
	public void onCatalogsChanged(List<Catalog> enabledCatalogs) {
		dataGatheredFromActivity = false;
		reloadData(searchViewManager.getCommitedSearch(), true);
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {

	}

	/**
	 * Forwards scrolling to both show/hide managers, so the catalogs bar and the search bar react
	 * to list movement.
	 */
	@Override
	public void onScroll(AbsListView absListView, int i, int i1, int i2) {
		if (initCatalogsShowHideManager() != null) {
			initCatalogsShowHideManager().onScroll(absListView, i, i1, i2);
		}
		initSearchBarShowHideManager().onScroll(absListView, i, i1, i2);
	}

	/**
	 * A returned intent with RESULT_ARG_EXIT finishes the host. A first created product either
	 * shows the first product dialog or opens its category. A CAT_ID_PRODUCT_IDS result replaces
	 * the manager's products, prices and images with each non-empty JSON extra.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MLog.d(LOG_TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 852) {
			barcodeScanner.onActivityResult(requestCode, resultCode, data);
			isBarcodeScanned = true;
		}

		if (data != null && data.getBooleanExtra(RESULT_ARG_EXIT, false)) {
			getActivity().finish();
		}

		if (requestCode == REQUEST_CODE_PRODUCT_MODIFY && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getBooleanExtra("is_first_created", false)) {
				String categoryId = data.getStringExtra("category_id");
				if (Utils.isStringEmpty(categoryId)) {
					showFirstProductDialog();
				} else {
					// When the host is CategoriesTreeActivity it is finished, and the new
					// product's category is still opened through onCategoryClicked.
					if (getActivity() instanceof CategoriesTreeActivity) {
						getActivity().finish();
					}
					List<String> categoryIds = new ArrayList<>();
					categoryIds.add(categoryId);
					onCategoryClicked(categoryIds, productSharingManager.getCategoryIdProductIds(), productSharingManager.getNewSharedPrices(),
							productSharingManager.getProductImages(), inShareActionMode);
				}
			}
		}
		if (requestCode == REQUEST_CODE_CAT_ID_PRODUCT_IDS && resultCode == Activity.RESULT_OK) {
			try {
				if (data != null) {
					String json = data.getStringExtra("product_ids");
					String priceJson = data.getStringExtra("new_shared_prices");
					String imageJson = data.getStringExtra("product_images");
					if (!Utils.isStringEmpty(json)) {
						TypeReference<HashMap<String, List<String>>> typeReference = new TypeReference<HashMap<String, List<String>>>() {
						};
						HashMap<String, List<String>> categoryIdProductIds = Utils.getObjectMapper().readValue(json, typeReference);
						productSharingManager.setCategoryIdProductIds(categoryIdProductIds);
						// This flag keeps the next onDataLoaded and refreshViewHard from
						// overwriting these selections with older saved state.
						dataGatheredFromActivity = true;
					}
					if (!Utils.isStringEmpty(priceJson)) {
						TypeReference<List<SharedPriceList.SharedPriceListNewPrice>> typeReference = new TypeReference<List<SharedPriceList.SharedPriceListNewPrice>>() {
						};
						List<SharedPriceList.SharedPriceListNewPrice> newPrices = Utils.getObjectMapper().readValue(priceJson, typeReference);
						productSharingManager.setNewSharedPrices(newPrices);
						dataGatheredFromActivity = true;
					}

					if (!Utils.isStringEmpty(imageJson)) {
						TypeReference<List<SharedPriceList.SharedPriceListProductImage>> typeReference = new TypeReference<List<SharedPriceList.SharedPriceListProductImage>>() {
						};
						List<SharedPriceList.SharedPriceListProductImage> productImages = Utils.getObjectMapper().readValue(imageJson, typeReference);
						productSharingManager.setProductImages(productImages);
						dataGatheredFromActivity = true;
					}
				}
			} catch (IOException e) {
				CrashReporter.sendException(e);
			}
		}
	}

	/**
	 * Share is visible only when the sharing setting, the loaded sharable flag and a
	 * non-fulfilment window all allow it. Add product needs the product creation function and a
	 * non-empty price list id.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.categories_menu, menu);
		MenuItem shareMenuItem = menu.findItem(R.id.share);
		MenuItem addProductMenuItem = menu.findItem(R.id.add_product);

		boolean isPriceListSharingEnabled = getSettingsPreferences().getSettings().isPriceListSharingEnabled;
		boolean isPriceListSharable = loadedData.isPriceListSharable;
		shareMenuItem.setVisible(isPriceListSharingEnabled && isPriceListSharable && !isInFulfilmentWindow);

		boolean isAddProductVisible = getSettingsPreferences().isFunctionAvailable("iscreatingproductallowed") &&
				!StringUtils.isEmpty(getArguments().getString(ARG_PRICE_LIST_ID));
		addProductMenuItem.setVisible(isAddProductVisible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.share:
				onShareButtonClicked();
				return true;
			case R.id.add_product:
				openAddProductWindow();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One listener serves both buttons; comparing views decides between starting a scan and
	 * opening the add product screen.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(viewHolder.barcodeScanningButton)) {
			barcodeScanner.startScanning();
		} else if (v.equals(viewHolder.addProductBtn)) {
			openAddProductWindow();
		}
	}

	/**
	 * On a successful scan the barcode content is put in the search view and submitted as the
	 * query, and the search view is expanded.
	 */
	@Override
	public void onBarcodeScanningActionChanged(int actionType, BarcodeScanner.ScanningStatus scanningStatus, BarcodeScanner.ScanningResult scanningResult) {
		if (scanningStatus == BarcodeScanner.ScanningStatus.SUCCESS) {
			viewHolder.searchView.setQuery(scanningResult.content, true);
			viewHolder.searchView.setIconified(false);
			IntercomUtils.Event.scannedBarcode();
		}
	}

	/**
	 * Matches by catalog name, not id, so two catalogs with the same name count as the same.
	 */
	public static boolean containsCatalog(List<Catalog> catalogList, Catalog catalog) {
		for (Catalog catalogItem : catalogList) {
			if (catalogItem.getCatalogName().equals(catalog.getCatalogName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Multiplies by display density and rounds to the nearest integer; at density 1.75, 10 gives
	 * (int)(17.5 + 0.5) = 18.
	 */
	public int convertToDp(int value) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) (value * metrics.density + 0.5f);
	}

	public void displayEmptyList(boolean isDisplayEmptyList) {
		this.isDisplayEmptyList = isDisplayEmptyList;
	}

	private void registerListListeners() {
		viewHolder.categoriesList.setOnScrollListener(this);
	}

	/**
	 * Enables every catalog now and sets the lock flag, so later catalog restores and category
	 * loads switch them all back on.
	 */
	public void enableAndLockAllCatalogs() {
		if (catalogAdapter != null) {
			catalogAdapter.enableAllCatalogs(true);
		}
		isAllCatalogsEnabledAndLocked = true;
	}

	/**
	 * Listeners are not kept in the saved state, so dialogs restored after recreation get their
	 * click listeners attached again on each resume.
	 */
	private void registerListeners() {
		viewHolder.addProductBtn.setOnClickListener(this);

		AlertDialogFragment dialogFragment = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_REMOVE_PRICE_LIST);
		if (dialogFragment != null) {
			dialogFragment.setOnClickListener(onDeletePriceListDialogClickedListener);
		}

		SharePriceListDialogFragment sharePriceListDialogFragment = (SharePriceListDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_SHARE_PRICE_LIST);
		if (sharePriceListDialogFragment != null) {
			sharePriceListDialogFragment.setOnPriceListDialogShareClickedListener(onPriceListDialogShareClickedListener);
		}

		AlertDialogFragment firstProductDialogFragment = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_FIRST_PRODUCT);
		if (firstProductDialogFragment != null) {
			firstProductDialogFragment.setOnClickListener(onFirstClientDialogClickListener);
		}
	}

	private void unregisterListeners() {
		viewHolder.addProductBtn.setOnClickListener(null);
	}

	/**
	 * The floating add button shows only when product creation is allowed, no search is committed,
	 * no catalog is enabled and a price list id exists; otherwise it is hidden.
	 */
	private void refreshAddProductButton() {
		if (getSettingsPreferences().isFunctionAvailable("iscreatingproductallowed")) {
			boolean isSearch = !Utils.isStringEmpty(searchViewManager.getCommitedSearch());
			boolean isCatalogEnabled = (catalogAdapter != null) ? !Utils.isCollectionEmpty(catalogAdapter.getEnabledCatalogIds()) : false;
			if (isSearch || isCatalogEnabled || StringUtils.isEmpty(getArguments().getString(ARG_PRICE_LIST_ID))) {
				viewHolder.addProductBtn.setVisibility(View.GONE);
			} else {
				viewHolder.addProductBtn.setVisibility(View.VISIBLE);
			}
		} else {
			viewHolder.addProductBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * The dialog cannot be cancelled, so it stays until dismissProgressDialog finds it by tag.
	 */
	private void showProgressDialog(String message) {
		ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		dialogFragment.setArguments(args);
		dialogFragment.setCancelable(false);
		dialogFragment.show(getFragmentManager(), DIALOG_TAG_PROGRESS);
	}

	/**
	 * dismissAllowingStateLoss is used because the sharing task may complete after the fragment
	 * state was saved.
	 */
	private void dismissProgressDialog() {
		ProgressDialogFragment dialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
		if (dialogFragment == null) {
			return;
		}
		dialogFragment.dismissAllowingStateLoss();
	}

	private void openAddProductWindow() {
		Intent intent = new Intent(getActivity(), ProductModifyActivity.class);
		intent.putExtra("price_list_id", getArguments().getString(ARG_PRICE_LIST_ID));
		startActivityForResult(intent, REQUEST_CODE_PRODUCT_MODIFY);
	}

	/**
	 * The dialog's message names the template; the positive button leads to deletion through
	 * onDeletePriceListDialogClickedListener.
	 */
	private void showRemovePriceListDialog(PriceListTemplate priceListTemplate) {
		AlertDialogFragment dialogFragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("btn_positive", getString(R.string.ok));
		args.putString("btn_negative", getString(R.string.cancel));

		String title = getString(R.string.order_delete_title);
		String message = getString(R.string.delete_template, priceListTemplate.title);
		args.putString("title", title);
		args.putString("message", message);
		dialogFragment.setArguments(args);
		dialogFragment.setOnClickListener(onDeletePriceListDialogClickedListener);
		dialogFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_REMOVE_PRICE_LIST);
	}

	/**
	 * A committed search left in shared data is put back without submitting and the search view is
	 * expanded; the barcode scanner reports its results back to this fragment.
	 */
	private void initSearchViewManager() {
		searchViewManager = new SearchViewManager(getActivity(), viewHolder.searchView);
		searchViewManager.setSearchable(this);
		barcodeScanner.setOnBarcodeScanningActionChangedListener(this);
		if (!Utils.isStringEmpty(CategoryProductActivitiesSharedData.commitedSearchQuery)) {
			searchViewManager.setCommitedSearch(CategoryProductActivitiesSharedData.commitedSearchQuery, false);
			viewHolder.searchView.setIconified(false);
		}
		viewHolder.barcodeScanningButton.setOnClickListener(this);
	}

	private void onShareButtonClicked() {
		shareActionMode = getActivity().startActionMode(onShareModeMenu);
	}

	protected boolean isShareActionMode() {
		return shareActionMode != null;
	}

	/**
	 * Shows a toast and stops when nothing is checked. Otherwise it fills each template category's
	 * name from the current tree; categories no longer in the tree keep the name they already had.
	 */
	private void onAcceptSharingButtonClicked() {
		List<PriceListTemplateCategory> priceListTemplateCategories = categorySharingManager.getResult();
		List<String> checkedCategoryIds = treeListAdapter.getCheckedCategoryIds();
		if (Utils.isCollectionEmpty(priceListTemplateCategories) || Utils.isCollectionEmpty(checkedCategoryIds)) {
			Toast.makeText(getSalesApplication(), R.string.nothing_selected, Toast.LENGTH_LONG).show();
			return;
		}
		for (PriceListTemplateCategory priceListTemplateCategory : priceListTemplateCategories) {
			TreeListItem regularTreeListItem = categoriesLoaderResult.resultMap.get(priceListTemplateCategory.categoryId);
			if (regularTreeListItem != null) {
				priceListTemplateCategory.name = regularTreeListItem.category.getName();
			} else {
				continue;
			}
		}
		showSharePriceListDialog(priceListTemplateCategories, checkedCategoryIds);
	}

	/**
	 * Stores the pending lists for the dialog callback and passes the sales point email, when
	 * present, as the dialog's "email" argument.
	 */
	private void showSharePriceListDialog(List<PriceListTemplateCategory> priceListTemplateCategories, List<String> categoryIds) {
		templateCategoriesForTemplate = priceListTemplateCategories;
		categoryIdsToShare = categoryIds;
		SharePriceListDialogFragment sharePriceListDialogFragment = new SharePriceListDialogFragment();
		Bundle bundle = new Bundle();
		if ((loadedData.salesPoint != null) && (!Utils.isStringEmpty(loadedData.salesPoint.getEmail()))) {
			bundle.putString("email", loadedData.salesPoint.getEmail());
		}
		sharePriceListDialogFragment.setArguments(bundle);
		sharePriceListDialogFragment.setOnPriceListDialogShareClickedListener(onPriceListDialogShareClickedListener);
		sharePriceListDialogFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_SHARE_PRICE_LIST);
	}

	/**
	 * Saves the selected category id and the ids of the rows not hidden, which refreshViewHard
	 * passes back to the adapter after recreation.
	 */
	private void saveCategoriesInstanceState(Bundle out) {
		TreeListItem selectedItem = treeListAdapter.getSelectedItem();
		if (selectedItem != null) {
			out.putString("itemSelected", selectedItem.category.getCategoryId());
		}
		String[] nonHiddenItems = treeListAdapter.getNonHiddenItemIds();
		out.putStringArray("nonHiddenItems", nonHiddenItems);
	}

	/**
	 * Adds the catalogs bar height to the list's top padding and turns off clipping, so rows can
	 * scroll under the bar. It is skipped while detached, in share mode, or when the padding is
	 * already added.
	 */
	public void addPadingToListByCatalogsBarIfNeeded() {
		if (isAdded() && getContext() != null && !isPadingAddedByCatalogsBar && (!inShareActionMode)) {
			viewHolder.categoriesList.setPadding(viewHolder.categoriesList.getPaddingLeft(),
					viewHolder.categoriesList.getPaddingTop() + getResources().getDimensionPixelSize(R.dimen.catalogs_bar_height),
					viewHolder.categoriesList.getPaddingRight(),
					viewHolder.categoriesList.getPaddingBottom());
			isPadingAddedByCatalogsBar = true;
			viewHolder.categoriesList.setClipToPadding(false);
		}
	}

	/**
	 * Subtracts the same height that was added, so repeated enter and exit of share mode leaves
	 * the original padding.
	 */
	private void removePadingFromListByCatalogsBarIfNeeded() {
		if (isPadingAddedByCatalogsBar) {
			viewHolder.categoriesList.setPadding(viewHolder.categoriesList.getPaddingLeft(),
					viewHolder.categoriesList.getPaddingTop() - getResources().getDimensionPixelSize(R.dimen.catalogs_bar_height),
					viewHolder.categoriesList.getPaddingRight(),
					viewHolder.categoriesList.getPaddingBottom());
			isPadingAddedByCatalogsBar = false;
			viewHolder.categoriesList.setClipToPadding(true);
		}
	}

	private void restoreSearchViewState() {
		searchViewManager.setCommitedSearch(CategoryProductActivitiesSharedData.commitedSearchQuery, false);
	}

	/**
	 * Records the choice in configurations, which CatalogsLoader checks before showing the bar,
	 * and locks the show/hide manager while the bar is hidden so scrolling cannot bring it back.
	 */
	protected void setCatalogsBarVisibility(boolean visibility) {
		configurations.isCatalogsVisible = visibility;
		initCatalogsShowHideManager().setLocked(!visibility);
		if (visibility) {
			viewHolder.catalogsListView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.catalogsListView.setVisibility(View.GONE);
		}
	}

	/**
	 * The adapter starts with empty data; refreshViewHard fills it after each load.
	 */
	private void setUpView() {
		mainView.findViewById(R.id.twv_catalogs_list).setVisibility(View.GONE);
		getCustomActivity().setTitle(R.string.category_tree);
		viewHolder.waterMarkContainer.setVisibility(View.GONE);
		treeListAdapter = new TreeListAdapter(getCustomActivity(), new ArrayList<SortedTreeListItem>(), new HashMap<String, TreeListItem>(), viewHolder.categoriesList, this);
		treeListAdapter.setOnCategoryCheckedListener(onCategoryCheckedListener);
		viewHolder.categoriesList.setAdapter(treeListAdapter);
	}

	private void initCatalogsAdapter() {
		catalogAdapter = new CatalogAdapter(getActivity());
		viewHolder.catalogsListView.setAdapter(catalogAdapter);
		catalogAdapter.setOnCatalogsChangedListener(this);
	}

	/**
	 * Does nothing if a dialog with the same tag already exists, so recreation and repeated
	 * results cannot stack two copies.
	 */
	private void showFirstProductDialog() {
		AlertDialogFragment dialogFragment = (AlertDialogFragment) getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_FIRST_PRODUCT);
		if (dialogFragment != null) {
			return;
		}
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.yeah));
		args.putString("message", getString(R.string.created_first_product));
		args.putString("btn_positive", getString(R.string.ok));
		dialogFragment = new AlertDialogFragment();
		dialogFragment.setArguments(args);
		dialogFragment.setOnClickListener(onFirstClientDialogClickListener);
		dialogFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_FIRST_PRODUCT);
	}

	protected void onCatalogsViewCreated() {
	}

	/**
	 * An empty or null list hides the bar and leaves the adapter's catalogs unchanged.
	 */
	protected void setCatalogsForCatalogsBar(List<Catalog> catalogs) {
		if (catalogs == null || catalogs.size() == 0) {
			viewHolder.catalogsListView.setVisibility(View.GONE);
		} else {
			viewHolder.catalogsListView.setVisibility(View.VISIBLE);
			catalogAdapter.setCatalogs(catalogs);
			catalogAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Enabled catalogs start from the ids stored in preferences. On a fresh start or after
	 * returning from the product list, always-on catalogs are added by name. While
	 * "reset_catalogs" is still true (its default), the always-on and default-on names replace
	 * that set and the flag is cleared. Example: stored {c1}, always-on name N matching id c2
	 * gives {c1, c2}.
	 */
	protected void restoreCatalogsStates(List<String> alwaysOnCatalogNames, List<String> defaultOnCatalogNames) {
		Set<String> storedCatalogIds = getApplicationStateHolder().getPreferences().getStringSet("enabled_catalog_ids", null);
		Set<String> buffer = (storedCatalogIds != null) ? new HashSet<>(storedCatalogIds) : null;
		if (wasProductsListOpened || savedInstanceState == null) {
			if (!Utils.isCollectionEmpty(alwaysOnCatalogNames) && !Utils.isCollectionEmpty(catalogAdapter.getCatalogs())) {
				if (buffer == null) {
					buffer = new HashSet<>(alwaysOnCatalogNames.size());
				}
				for (Catalog catalog : catalogAdapter.getCatalogs()) {
					if (!Utils.isStringEmpty(catalog.getCatalogName())) {
						if (alwaysOnCatalogNames.contains(catalog.getCatalogName())) {
							buffer.add(catalog.getCatalogId());
						}
					}
				}
			}
			wasProductsListOpened = false;
		}
		if (buffer != null && buffer.size() > 0) {
			List<String> enabledCatalogIds = new ArrayList<>(buffer.size());
			enabledCatalogIds.addAll(buffer);
			catalogAdapter.setEnabledCatalogsByCatalogIds(enabledCatalogIds);
		} else {
			catalogAdapter.setEnabledCatalogsByCatalogIds(new ArrayList<String>(0));
		}

		if (getApplicationStateHolder().getPreferences().getBoolean("reset_catalogs", true)) {
			getApplicationStateHolder().putValue("reset_catalogs", false);
			Set<String> catalogIds = mergeCollections(alwaysOnCatalogNames, defaultOnCatalogNames);
			List<String> enabledCatalogIds = CatalogUtils.getCatalogIdsByCatalogNames(catalogAdapter.getCatalogs(), new ArrayList<>(catalogIds));
			catalogAdapter.setEnabledCatalogsByCatalogIds(enabledCatalogIds);
		}
		if (isAllCatalogsEnabledAndLocked) {
			catalogAdapter.enableAllCatalogs(true);
		}
		catalogAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the union of both lists; null or empty inputs contribute nothing and duplicates
	 * collapse.
	 */
	private Set<String> mergeCollections(List<String> first, List<String> second) {
		Set<String> catalogIds = new HashSet<>();
		if (!Utils.isCollectionEmpty(first)) {
			catalogIds.addAll(first);
		}
		if (!Utils.isCollectionEmpty(second)) {
			catalogIds.addAll(second);
		}
		return catalogIds;
	}


	/**
	 * Light refresh that keeps the current data; it recalculates ordered sums on the adapter's own
	 * item map.
	 */
	private void refreshView() {
		if (treeListAdapter != null) {
			collectOrderedProductsSum(treeListAdapter.getItemMap());
			treeListAdapter.notifyDataSetChanged();
		}
		if (catalogAdapter != null) {
			catalogAdapter.notifyDataSetChanged();
		}
	}

	protected void collectOrderedProductsSum(Map<String, TreeListItem> itemMap) {

	}

	/**
	 * Shows the watermark when the sorted list is empty. Outside search, while a saved Bundle
	 * exists, it reapplies the saved selection, expanded rows and scroll position. Otherwise it
	 * swaps the data in only when no selections came from the product activity.
	 */
	private void refreshViewHard(boolean searchMode, HashMap<String, TreeListItem> resultMap, ArrayList<SortedTreeListItem> resultMapSorted, List<String> orderedProductsCategoryIds) {
		if (resultMapSorted.size() > 0) {
			viewHolder.waterMarkContainer.setVisibility(View.GONE);
			viewHolder.categoriesList.setVisibility(View.VISIBLE);
		} else {
			viewHolder.waterMarkContainer.setVisibility(View.VISIBLE);
			viewHolder.categoriesList.setVisibility(View.GONE);
		}
		if (treeListAdapter != null) {
			collectOrderedProductsSum(resultMap);
			treeListAdapter.setSearchMode(searchMode);
			treeListAdapter.setOrderedProductsCategoryIds(orderedProductsCategoryIds);
			if (!searchMode && savedInstanceState != null) {
				treeListAdapter.notifyDataSetChanged(resultMap, resultMapSorted, savedInstanceState.getString("itemSelected"), savedInstanceState.getStringArray("nonHiddenItems"));
				viewHolder.categoriesList.setSelectionFromTop(savedInstanceState.getInt("idx"), savedInstanceState.getInt("pos"));
			} else if (!dataGatheredFromActivity) {
				treeListAdapter.notifyDataSetChanged(resultMap, resultMapSorted);
			}
		}

	}

	/**
	 * By default categories come from the DAO query; a subclass returning true gets them from
	 * loadCustomCategories instead.
	 */
	protected boolean isCategoriesLoadManualy(SalesApplication application) {
		return false;
	}

	/**
	 * Called from doInBackground, so it must not touch views. A NullPointerException is caught by
	 * CategoriesLoader and produces an empty result, but CheckedCategoriesLoader does not catch
	 * it.
	 */
	protected abstract List<String> loadCheckedCategories(ObjectManager objectManager) throws NullPointerException;

	protected List<Category> loadCustomCategories(ObjectManager objectManager) {
		return null;
	}

	protected abstract void onCategoryClicked(List<String> categoryIds, HashMap<String, List<String>> priceListTemplateCategories, List<SharedPriceList.SharedPriceListNewPrice> newPrices, List<SharedPriceList.SharedPriceListProductImage> productImages, boolean shareMode);

	/**
	 * Only a running load is cancelled before the new one starts; the enabled catalogs are read by
	 * the new loader in onPreExecute.
	 */
	protected void reloadData(String searchQuery, boolean restoreCategoriesState) {
		if (categoriesLoader != null && categoriesLoader.getStatus() == AsyncTask.Status.RUNNING) {
			categoriesLoader.cancel(true);
		}
		categoriesLoader = new CategoriesLoader(searchQuery, catalogAdapter.getEnabledCatalogs(), restoreCategoriesState);
		categoriesLoader.execute();
	}

	/**
	 * Builds the category tree off the UI thread: resultMap maps id to item with level, hidden
	 * flag and child ids, and the sorted list keeps display order.
	 */
	private class CategoriesLoader extends AsyncTask<Void, CategoriesLoaderResult, CategoriesLoaderResult> {
		private String search;
		private boolean searchMode = true;
		private boolean restoreCategoriesState;
		private final String pricelistId;
		private final String salesPointId;
		private List<Catalog> catalogs;
		private boolean dontLoadData;
		private final ObjectManager objectManager;
		private final SalesApplication application;
		private List<String> enabledCatalogIds;

		/**
		 * A null or empty search turns off search mode, which hides child rows and enables
		 * restoring saved selection.
		 */
		public CategoriesLoader(String pSearch) {
			search = pSearch;
			if ((search == null) || (search.isEmpty())) {
				searchMode = false;
			}
			pricelistId = getArguments().getString(ARG_PRICE_LIST_ID);
			salesPointId = getArguments().getString(ARG_SALES_POINT_ID);
			objectManager = getObjectManager();
			application = getSalesApplication();
		}

		public CategoriesLoader(String pSearch, boolean pRestoreCategoriesState) {
			this(pSearch);
			restoreCategoriesState = pRestoreCategoriesState;
		}

		public CategoriesLoader(String pSearch, List<Catalog> catalogsList, boolean pRestoreCategoriesState) {
			this(pSearch, pRestoreCategoriesState);
		}

		/**
		 * Runs on the UI thread, so it reads the empty list flag and enabled catalog ids here
		 * before the background step; a missing price list id also skips loading.
		 */
		@Override
		protected void onPreExecute() {
			dontLoadData = isDisplayEmptyList;
			String pricelistId = this.pricelistId;
			if (pricelistId == null || pricelistId.isEmpty()) {
				dontLoadData = true;
			}
			enabledCatalogIds = catalogAdapter.getEnabledCatalogIds();
			super.onPreExecute();
		}

		@Override
		protected CategoriesLoaderResult doInBackground(Void... arg0) {
			if (dontLoadData) {
				return null;
			}
			PriceListTemplateDao priceListTemplateDao = objectManager.getHelper().getPriceListTemplateDao();
			PriceList priceList = objectManager.getHelper().getPriceListDao().readPriceList(pricelistId);
			// A missing price list gives zero offer days to the category query.
			int offerAfterPurchaseDays = priceList != null ? priceList.getOfferAfterPurchaseDays() : 0;

			Category parentCategory;
			HashMap<String, TreeListItem> itemsMap = new HashMap<String, TreeListItem>();
			ArrayList<SortedTreeListItem> itemMapSorted = new ArrayList<SortedTreeListItem>();
			ArrayList<TreeListItem> itemsList = new ArrayList<TreeListItem>();
			ArrayList<TreeListItem> itemsToReallocate = new ArrayList<TreeListItem>();
			int nestinglevel = 1;
			List<Category> categories;
			List<String> checkedCategoryIds;
			List<String> manufacturerCodes = null;
			// Manufacturer codes filter the query only for manufacturer users; for others they
			// stay null.
			if (application.getSettingsPreferences().getSettings().isManufacturerUser) {
				manufacturerCodes = application.getSettingsPreferences().getSettings().manufacturerCodes;
			}
			if (isCategoriesLoadManualy(application)) {
				categories = loadCustomCategories(objectManager);
			} else {
				categories = objectManager.getHelper().getCategoryDao().readCategoriesWithProductCounts(salesPointId, pricelistId, enabledCatalogIds, search, offerAfterPurchaseDays, manufacturerCodes);
			}
			// No categories returns null, which onPostExecute turns into the watermark and a
			// visible catalogs bar.
			if (Utils.isCollectionEmpty(categories)) {
				return null;
			}
			try {
				checkedCategoryIds = loadCheckedCategories(objectManager);
			} catch (NullPointerException e) {
				CrashReporter.sendException(e);
				return null;
			}
			// Items are created in sorted order; the sorted id/order list drives display order
			// while the map is filled level by level below.
			List<Category> sortedCategories = new CategoriesSorter(categories).getSortedList();
			for (Category cat : sortedCategories) {
				itemsList.add(new TreeListItem(cat, cat.getProductAmount()));
				itemMapSorted.add(new SortedTreeListItem(cat.getCategoryId(), cat.getOrderNumber()));
			}
			// Top level: categories without a parent in the loaded set
			for (TreeListItem itemToProcess : itemsList) {
				parentCategory = findParentCategory(sortedCategories, itemToProcess.category.getParentID());
				if (parentCategory == null) {
					itemToProcess.category.setParentID(null);
				}
				if ((itemToProcess.category.getParentID() == null) ||
						(itemToProcess.category.getParentID() == "-2L") ||
						(itemToProcess.category.getParentID() == "-1L") ||
						(itemToProcess.category.getParentID() == "0L")) {
					itemToProcess.level = 1;
					itemToProcess.hidden = false;
					itemsMap.put(itemToProcess.category.getCategoryId(), itemToProcess);
					itemsToReallocate.add(itemToProcess);
				}
			}
			for (TreeListItem itemToReallocate : itemsToReallocate) {
				itemsList.remove(itemToReallocate);
			}

			itemsToReallocate.clear();
			nestinglevel++;

			// Attach the remaining items level by level under already placed parents
			while (!itemsList.isEmpty()) {
				for (TreeListItem itemToProcess : itemsList) {
					TreeListItem parentItem = itemsMap.get(itemToProcess.category.getParentID());
					if (parentItem != null) {
						parentItem.childIds.add(itemToProcess.category.getCategoryId());
						itemToProcess.level = nestinglevel;
						itemsToReallocate.add(itemToProcess);
					}

				}
				for (TreeListItem itemToReallocate : itemsToReallocate) {
					itemToReallocate.hidden = !searchMode;
					itemsMap.put(itemToReallocate.category.getCategoryId(), itemToReallocate);
					itemsList.remove(itemToReallocate);
				}
				itemsToReallocate.clear();
				nestinglevel++;
			}
			// One node is built per tree item. categoryNodes is the map's values view, replaced by
			// an empty list when nothing was built.
			CategoriesLoaderResult result = new CategoriesLoaderResult(itemsMap, itemMapSorted, checkedCategoryIds);
			Map<Object, CategorySharingManager.CategoryNode> categoryNodeHashMap = new HashMap<>(itemsMap.size());

			for (Map.Entry<String, TreeListItem> treeItem : itemsMap.entrySet()) {
				CategorySharingManager.CategoryNode categoryNode = categoryNodeHashMap.get(treeItem.getKey());
				if (categoryNode == null) {
					categoryNode = CategoryNodeUtils.buildCategoryNodeFromTreeListItem(treeItem.getValue());
					categoryNodeHashMap.put(treeItem.getKey(), categoryNode);

				}
				result.categoryNodes = categoryNodeHashMap.values();
			}
			if (result.categoryNodes == null) {
				result.categoryNodes = new ArrayList<>(0);
			}
			result.priceListTemplates = priceListTemplateDao.readPriceListTemplates(pricelistId);
			return result;
		}

		/**
		 * Captures the selected id before the data is replaced so it can be checked again
		 * afterwards. A null result shows the watermark and forces the catalogs bar into view.
		 */
		@Override
		protected void onPostExecute(CategoriesLoaderResult resultMap) {
			super.onPostExecute(resultMap);
			if (getActivity() == null) {
				return;
			}
			String id = null;
			if (restoreCategoriesState) {
				id = treeListAdapter.getSelectedItemId();
			}
			viewHolder.progressView.setVisibility(View.GONE);
			if (resultMap == null) {
				viewHolder.categoriesList.setVisibility(View.GONE);
				viewHolder.waterMarkContainer.setVisibility(View.VISIBLE);
				if (initCatalogsShowHideManager() != null) {
					initCatalogsShowHideManager().showAggressive();
				}
				refreshAddProductButton();
				return;
			}
			refreshViewHard(searchMode, resultMap.resultMap, resultMap.resultSortedList, resultMap.orderedProductsCategoryIds);
			// Selections gathered from the product activity take priority over the restored
			// selected item.
			if (restoreCategoriesState && !dataGatheredFromActivity) {
				treeListAdapter.checkCategoryByCategoryId(id, false, true);
			}
			if (isAllCatalogsEnabledAndLocked && (catalogAdapter != null)) {
				catalogAdapter.enableAllCatalogs(true);
			}
			onDataLoaded(resultMap);
			onCategoriesLoaded();
			refreshAddProductButton();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Stores the tree for the traversals and share callbacks and attaches the check-all and
	 * template listeners. It rebuilds the templates spinner, then restores product and category
	 * selections from the Bundle or from savedTemplateCategories.
	 */
	protected void onDataLoaded(CategoriesLoaderResult categoriesLoaderResult) {
		if (getActivity() == null) {
			return;
		}
		this.categoriesLoaderResult = categoriesLoaderResult;
		categorySharingManager.setCategoryNodes(categoriesLoaderResult.categoryNodes);
		List<PriceListTemplateCategory> priceListTemplateCategories = null;
		viewHolder.checkAll.setOnCheckedChangeListener(onCheckAllCategoriesListener);
		viewHolder.templates.setOnItemSelectedListener(onTemplateSelectedListener);
		templatesSpinnerAdapter = new RemovableKeyValueTemplatesSpinnerAdapter<>(getSalesApplication());
		templatesSpinnerAdapter.setOnRemoveButtonClickedListener(onRemoveButtonClickedListener);
		// The spinner's first entry is the non-removable prompt. A template can be removed by
		// admins, or by other users only when its owner id matches theirs.
		List<RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem<PriceListTemplate>> spinnerItems =
				new ArrayList<>(categoriesLoaderResult.priceListTemplates.size());
		spinnerItems.add(new RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem<PriceListTemplate>(getString(R.string.choose_template), null, false));
		int userId = getLogInPreferences().getUserId();
		boolean isUserAdmin = getLogInPreferences().getUser().isAdmin;
		for (PriceListTemplate priceListTemplate : categoriesLoaderResult.priceListTemplates) {
			RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem<PriceListTemplate> spinnerItem =
					new RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem<>(priceListTemplate.title, priceListTemplate);
			if (isUserAdmin) {
				spinnerItem.removable = true;
			} else if (priceListTemplate.userId == userId) {
				spinnerItem.removable = true;
			} else {
				spinnerItem.removable = false;
			}
			spinnerItems.add(spinnerItem);
		}
		templatesSpinnerAdapter.setItems(spinnerItems);
		viewHolder.templates.setAdapter(templatesSpinnerAdapter);

		// Saved product selections are restored only when no newer ones came back from the product
		// activity.
		if (savedInstanceState != null && productSharingManager != null && !dataGatheredFromActivity) {
			try {
				String json = savedInstanceState.getString(SAVED_ARG_PRODUCT_CHECKED_STATE);
				if (!Utils.isStringEmpty(json)) {
					TypeReference<HashMap<String, List<String>>> typeReference = new TypeReference<HashMap<String, List<String>>>() {
					};
					HashMap<String, List<String>> categoryIdProductIds = Utils.getObjectMapper().readValue(json, typeReference);
					productSharingManager.setCategoryIdProductIds(categoryIdProductIds);
				}
				String priceJson = savedInstanceState.getString(SAVED_ARG_NEW_PRICES);
				if (!Utils.isStringEmpty(priceJson)) {
					TypeReference<List<SharedPriceList.SharedPriceListNewPrice>> typeReference = new TypeReference<List<SharedPriceList.SharedPriceListNewPrice>>() {
					};
					List<SharedPriceList.SharedPriceListNewPrice> newPrices = Utils.getObjectMapper().readValue(priceJson, typeReference);
					productSharingManager.setNewSharedPrices(newPrices);
				}

				String imageJson = savedInstanceState.getString(SAVED_ARG_PRODUCT_IMAGES);
				if (!Utils.isStringEmpty(imageJson)) {
					TypeReference<List<SharedPriceList.SharedPriceListProductImage>> typeReference = new TypeReference<List<SharedPriceList.SharedPriceListProductImage>>() {
					};
					List<SharedPriceList.SharedPriceListProductImage> productImages = Utils.getObjectMapper().readValue(imageJson, typeReference);
					productSharingManager.setProductImages(productImages);
				}
			} catch (IOException e) {
				CrashReporter.sendException(e);
			}
		}
		if (savedInstanceState != null) {
			String json = savedInstanceState.getString(SAVED_ARG_CATEGORY_CHECKED_STATE);
			if (!Utils.isStringEmpty(json)) {
				TypeReference<List<PriceListTemplateCategory>> typeReference = new TypeReference<List<PriceListTemplateCategory>>() {
				};
				try {
					priceListTemplateCategories = Utils.getObjectMapper().readValue(json, typeReference);
				} catch (IOException e) {
					CrashReporter.sendException(e);
				}
			}
		} else {
			if (savedTemplateCategories != null) {
				priceListTemplateCategories = savedTemplateCategories;
			}
		}

		if (!Utils.isCollectionEmpty(priceListTemplateCategories)) {
			PriceListTemplate priceListTemplate = new PriceListTemplate();
			priceListTemplate.categories = priceListTemplateCategories;
			categorySharingManager.applyPriceListTemplate(priceListTemplate, false);
			treeListAdapter.checkByPriceListTemplate(priceListTemplate, false);
		}
		// Only selections gathered from the product activity update the check boxes here.
		// Categories with products become checked. For a category with none, it and every ancestor
		// without products become unchecked. Example: {B:[]} under A with no entry for A unchecks
		// B and A.
		if (!dataGatheredFromActivity) {
			return;
		}
		HashMap<String, List<String>> categoryIdProductIds = productSharingManager.getCategoryIdProductIds();
		boolean state;
		for (String key : categoryIdProductIds.keySet()) {
			if (categoryIdProductIds.get(key) == null) {
				continue;
			}
			state = false;
			if (categoryIdProductIds.get(key).size() > 0) {
				state = !treeListAdapter.getCheckedCategoryIds().contains(key);
				categorySharingManager.addCheckedCategory(key);
				treeListAdapter.checkCategoryByCategoryId(key, true, state);
			}
			if (categoryIdProductIds.get(key).size() == 0) {

				parentCategoryIds.clear();
				parentCategoryIds.add(key);
				traverseCategoryTreeToParents(key);
				for (String parentCategoryId : parentCategoryIds) {
					if (categoryIdProductIds.get(parentCategoryId) == null || categoryIdProductIds.get(parentCategoryId).size() == 0) {
						state = treeListAdapter.getCheckedCategoryIds().contains(key);
						categorySharingManager.addUncheckedCategory(parentCategoryId, false);
						treeListAdapter.checkCategoryByCategoryId(parentCategoryId, false, state);
					}
				}

			}

		}

	}

	/**
	 * Adds a removable entry at the end; skipped before the first load has created the adapter.
	 */
	protected void addTemplateToSpinner(PriceListTemplate priceListTemplate) {
		RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem<PriceListTemplate> spinnerItem = new RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem<PriceListTemplate>
				(priceListTemplate.title, priceListTemplate, true);
		if (templatesSpinnerAdapter != null) {
			templatesSpinnerAdapter.addItems(CollectionUtils.<RemovableKeyValueTemplatesSpinnerAdapter.SpinnerItem<PriceListTemplate>>getList(spinnerItem));
			templatesSpinnerAdapter.notifyDataSetChanged();
		}
	}

	protected void addPadingToList() {
	}

	/**
	 * Stores the data even when detached; invalidating the menu makes onCreateOptionsMenu
	 * recompute share visibility from it.
	 */
	protected void onDataLoaded(LoadedData loadedData) {
		this.loadedData = loadedData;
		if (getActivity() == null) {
			return;
		}
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Linear search by id over the loaded categories; a null parent id matches nothing and gives
	 * null.
	 */
	private Category findParentCategory(List<Category> sortedCategories, String parentID) {
		for (Category sortedCategory : sortedCategories) {
			if (sortedCategory.getCategoryId().equals(parentID)) {
				return sortedCategory;
			}
		}
		return null;
	}

	protected void onCategoriesLoaded() {
	}

	/**
	 * Lists only checked categories that are missing, one per line, using the category id when the
	 * name is empty.
	 */
	private void showNotExistingCategoriesDialog(Collection<PriceListTemplateCategory> notExistingCategories) {
		AlertDialogFragment notExistingCategoriesDialogFragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.categories_that_not_exists));
		StringBuilder notExistingCategoriesStringBuilder = new StringBuilder();
		for (PriceListTemplateCategory priceListTemplateCategory : notExistingCategories) {
			if (!priceListTemplateCategory.isChecked) {
				continue;
			}
			String name = (!Utils.isStringEmpty(priceListTemplateCategory.name)) ? priceListTemplateCategory.name : priceListTemplateCategory.categoryId;
			notExistingCategoriesStringBuilder.append(name + "\n");
		}
		args.putString("message", notExistingCategoriesStringBuilder.toString());
		args.putString("btn_negative", getString(R.string.close));
		notExistingCategoriesDialogFragment.setArguments(args);
		notExistingCategoriesDialogFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_NON_EXISTING_CATEGORIES);
	}

	/**
	 * Filled by DataLoader: the sales point gives the share dialog's email, and
	 * isPriceListSharable controls the share menu item.
	 */
	protected static class LoadedData {
		SalesPoint salesPoint;
		boolean loaded;
		boolean isPriceListSharable;
	}

	/**
	 * Result of one category load: the tree map, display order, ordered product category ids,
	 * nodes for the sharing manager and the price list's templates, which default to an empty
	 * list.
	 */
	private static class CategoriesLoaderResult {
		public HashMap<String, TreeListItem> resultMap;
		public List<String> orderedProductsCategoryIds;
		public ArrayList<SortedTreeListItem> resultSortedList;
		public Collection<CategorySharingManager.CategoryNode> categoryNodes;
		public List<PriceListTemplate> priceListTemplates = new ArrayList<>(0);

		public CategoriesLoaderResult(HashMap<String, TreeListItem> pResultMap, ArrayList<SortedTreeListItem> pResultSorted, List<String> orderedProductsCategoryIds) {
			resultMap = pResultMap;
			resultSortedList = pResultSorted;
			this.orderedProductsCategoryIds = orderedProductsCategoryIds;
		}
	}

	/**
	 * Reads the catalogs for the price list and sales point. It adds the offers catalog when the
	 * setting is on, the price list has offer days and history data confirms it. It adds the
	 * misdelivered catalog when its setting is on and history data confirms it. It also reads the
	 * always-on and default-on names.
	 */
	private class CatalogsLoader extends AsyncTask<Void, Void, CatalogsLoaderResult> {
		private final ObjectManager objectManager;
		private final Bundle args;

		public CatalogsLoader() {
			objectManager = getObjectManager();
			args = getArguments();
		}

		@Override
		protected CatalogsLoaderResult doInBackground(Void... arg) {
			CatalogsLoaderResult result = new CatalogsLoaderResult();
			String priceListId = args.getString(ARG_PRICE_LIST_ID);
			String salesPointId = args.getString(ARG_SALES_POINT_ID);
			result.catalogs = objectManager.getHelper().getCatalogDao().readCatalogs(priceListId, args.getString(ARG_SALES_POINT_ID),
					args.getString(ARG_SALES_POINT_TYPE));

			PriceList priceList;
			boolean isAddCatalogOffers = getSettingsPreferences().getSettings().isShowOffersCatalog;
			if (isAddCatalogOffers) {
				priceList = getObjectManager().getHelper().getPriceListDao().readPriceList(priceListId);
				if (priceList != null && priceList.getOfferAfterPurchaseDays() > 0) {
					isAddCatalogOffers = (getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()) ?
							getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().isOfferCatalog(salesPointId,
									priceListId, priceList.getOfferAfterPurchaseDays())
							: false;
					if (isAddCatalogOffers) {
						if (result.catalogs == null) {
							result.catalogs = new ArrayList<>();
						}
						result.catalogs.add(HardcodedCatalogsManager.getCatalogOffers());
					}
				}
			}
			boolean isAddCatalogMisdelivers = getSettingsPreferences().getSettings().isShowMisdeliveredCatalog;
			if (isAddCatalogMisdelivers) {
				isAddCatalogMisdelivers = (getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()) ?
						getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().isMisdeliverCatalog(salesPointId) : false;
				if (isAddCatalogMisdelivers) {
					if (result.catalogs == null) {
						result.catalogs = new ArrayList<>();
					}
					result.catalogs.add(HardcodedCatalogsManager.getCatalogMisdelivers());
				}
			}
			result.alwaysOnCatalogNames = objectManager.getHelper().getPriceListDao().readAlwaysOnCatalogNames(priceListId);
			result.defaultOnCatalogNames = objectManager.getHelper().getPriceListDao().readDefaultOnCatalogNames(priceListId);
			return result;
		}

		@Override
		protected void onPostExecute(CatalogsLoaderResult result) {
			if (getActivity() == null) {
				return;
			}

			// Catalog states are restored right after the adapter gets the new list, because names
			// are matched against it. An empty list hides and locks the bar.
			catalogAdapter.setCatalogs(result.catalogs);
			restoreCatalogsStates(result.alwaysOnCatalogNames, result.defaultOnCatalogNames);
			if (Utils.isCollectionEmpty(result.catalogs)) {
				viewHolder.catalogsListView.setVisibility(View.GONE);
				initCatalogsShowHideManager().hideAggressive();
				initCatalogsShowHideManager().setLocked(true);
			} else {
				if (configurations.isCatalogsVisible) {
					addPadingToListByCatalogsBarIfNeeded();
					viewHolder.catalogsListView.setVisibility(View.VISIBLE);
					initCatalogsShowHideManager().showAggressive();
				}
			}
			// Always-on catalog ids go to the confirmer built here; onPause disposes it.
			List<String> catalogsToCheckIds = CatalogUtils.getCatalogIdsByCatalogNames(catalogAdapter.getCatalogs(), result.alwaysOnCatalogNames);
			adapterCatalogDisablingConfirmer = new CatalogAdapterCatalogDisablingConfirmer(catalogAdapter, catalogsToCheckIds, getCustomActivity());
			adapterCatalogDisablingConfirmer.setUp();
			onCatalogsViewCreated();
			// Keeps the bar hidden in share mode even though the code above may have shown it.
			if (inShareActionMode) {
				setCatalogsBarVisibility(false);
			}
		}
	}

	private class CatalogsLoaderResult {
		List<Catalog> catalogs;
		List<String> alwaysOnCatalogNames;
		List<String> defaultOnCatalogNames;
	}

	/**
	 * Runs after a product was added and refreshes which categories have ordered products, without
	 * reloading the tree.
	 */
	private class CheckedCategoriesLoader extends AsyncTask<Void, Void, List<String>> {
		private final ObjectManager objectManager = getObjectManager();

		@Override
		protected List<String> doInBackground(Void... arg0) {
			return loadCheckedCategories(objectManager);
		}

		@Override
		protected void onPostExecute(List<String> categoryIds) {
			if (treeListAdapter != null) {
				treeListAdapter.setOrderedProductsCategoryIds(categoryIds);
				refreshView();
			}
			super.onPostExecute(categoryIds);
		}
	}

	protected void onActionMode(boolean actionMode) {

	}

	/**
	 * Reads the sales point and the price list's sharable flag on each resume; empty ids leave the
	 * matching fields at their defaults.
	 */
	private class DataLoader extends AsyncTask<Void, Void, LoadedData> {
		final SalesApplication application = getSalesApplication();
		final String priceListId = getArguments().getString(ARG_PRICE_LIST_ID);
		final String salesPointId = getArguments().getString(ARG_SALES_POINT_ID);

		@Override
		protected LoadedData doInBackground(Void... aVoid) {
			LoadedData result = new LoadedData();
			result.loaded = true;
			PriceListDao priceListDao = application.getObjectManager().getHelper().getPriceListDao();
			SalesPointDao salesPointDao = application.getObjectManager().getHelper().getSalesPointDao();
			if (!Utils.isStringEmpty(priceListId)) {
				result.isPriceListSharable = priceListDao.isPriceListSharable(priceListId);
			}
			if (!Utils.isStringEmpty(salesPointId)) {
				result.salesPoint = salesPointDao.readSalesPoint(salesPointId);
			}
			return result;
		}

		@Override
		protected void onPostExecute(LoadedData data) {
			onDataLoaded(data);
		}
	}

	/**
	 * isCatalogsVisible starts false and changes only through setCatalogsBarVisibility;
	 * CatalogsLoader shows the bar only when it is true.
	 */
	private class Configurations {
		private boolean isCatalogsVisible = false;
	}
}
