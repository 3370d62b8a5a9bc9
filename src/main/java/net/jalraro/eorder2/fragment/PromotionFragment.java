/*
 * Shows one promotion's details and lets the user change which sales points take part, then saves
 * those changes locally and queues them for upload. onViewCreated builds the adapter once and
 * starts DataLoader, whose result onDataLoaded pushes into PromoDetailsAdapter. The filter toggle
 * and the search view both call reloadSalesPointsList, which runs a SalesPointsSearcher whose
 * result hides the sales points that do not match. The send menu item runs UpdatePromotionTask on
 * the adapter's edited data, which rewrites the promotion's conf rows in one transaction and adds
 * an UpdatePromotionConfsInApi job. loadedData is the state shared by these steps, replaced by
 * DataLoader's result and read in the main-thread callbacks.
 */
package net.jalraro.eorder2.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.behavior.Searchable;
import net.jalraro.eorder2.data.dao.PromoConfSalesPointDao;
import net.jalraro.eorder2.data.dao.PromotionDao;
import net.jalraro.eorder2.data.dao.SalesPointDao;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.entity.data.PromoClientHead;
import net.jalraro.eorder2.entity.data.PromoConfSalesPoint;
import net.jalraro.eorder2.entity.data.PromoProductHead;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.manager.SearchViewManager;
import net.jalraro.eorder2.manager.ShowHideViewManager;
import net.jalraro.eorder2.misc.ViewsFactory;
import net.jalraro.eorder2.ui.adapter.PromoDetailsAdapter;
import net.jalraro.eorder2.ui.widget.MultiStateToggleButton;
import net.jalraro.eorder2.ui.widget.stickyheaderlist.CustomStickyListHeadersListView;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.PromoConfClientDataUtils;
import net.jalraro.eorder2.util.PromoConfSalesPointUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.job.UpdatePromotionConfsInApi;

public class PromotionFragment extends BaseFragment {

	public static final String EXTRA_PROMOTION_ID = "promotionid";
	
	private static final String SAVED_ARG_SP_FILTER_STATE = "spfilterstate";
	/**
	 * The same tag is used to show the dialog and to find it again in dismissProgressDialog, so
	 * both must keep using this constant.
	 */
	private static final String DIALOG_TAG_PROGRESS = PromotionFragment.class
			.getSimpleName() + "progress";
	private final ViewHolder viewHolder = new ViewHolder();
	/**
	 * Starts empty, with a null promotion, so the menu and callbacks can read it before DataLoader
	 * finishes; onDataLoaded replaces it as a whole.
	 */
	private LoadedData loadedData = new LoadedData();
	/**
	 * Survives view recreation because the instance is retained; a non-null adapter is how
	 * onViewCreated knows the data is already loaded.
	 */
	private PromoDetailsAdapter adapter;
	private ShowHideViewManager showHideViewManager;
	private SearchViewManager salesPointsSearchViewManager;
	/**
	 * The last search started, kept so that a new search can cancel it.
	 */
	private SalesPointsSearcher salesPointsSearcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Keeps adapter and loadedData across configuration changes, which is why onViewCreated
		// reloads only when the adapter is still null.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_promotion, container, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewHolder.prepare(view);

		showHideViewManager = new ShowHideViewManager(viewHolder.searchBar,
				2);

		salesPointsSearchViewManager = new SearchViewManager(getActivity(),
				viewHolder.searchView);
		salesPointsSearchViewManager.setSearchable(salesPointsSearchListener);
		salesPointsSearchViewManager.restoreInstanceState(savedInstanceState);

		boolean needsDataLoad = false;
		// Null only on the first view creation of this instance; after recreation the retained
		// adapter, with its data, is reattached and needsDataLoad stays false.
		if (adapter == null) {
			
			adapter = new PromoDetailsAdapter(getActivity());
			needsDataLoad = true;
		}

		adapter.setOnTabSwitchedListener(onTabSwitchedListener);
		viewHolder.listView.setAdapter(adapter);
		viewHolder.listView.setOnScrollListener(onScrollListener);

		ViewsFactory
				.makeThreeStateCheckBoxToggleButton(viewHolder.clientFilterButton);
		// Restored before the listener below is attached, so restoring the state cannot reach
		// reloadSalesPointsList.
		if (savedInstanceState != null) {
			viewHolder.clientFilterButton
					.setCurrentState(savedInstanceState
							.getInt(SAVED_ARG_SP_FILTER_STATE));
		}
		viewHolder.clientFilterButton
				.setOnStateChangedListener(onSalesPointFilterStateChangedListener);

		if (needsDataLoad) {
			startDataLoading();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.promotion_menu, menu);
		// The send item stays hidden until a promotion is loaded; onDataLoaded calls
		// invalidateOptionsMenu so this runs again with the loaded data.
		menu.findItem(R.id.menu_item_send).setVisible(
				loadedData.promotion != null);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_item_send:
				onSendButtonClicked();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (salesPointsSearchViewManager != null) {
			salesPointsSearchViewManager.saveInstanceState(outState);
		}
		outState.putInt(SAVED_ARG_SP_FILTER_STATE,
				viewHolder.clientFilterButton.getCurrentState());
		super.onSaveInstanceState(outState);
	}

	/**
	 * The progress dialog is not cancelable and stays up until onPromotionUpdated dismisses it;
	 * the adapter's edited list is read here on the main thread and handed to the task.
	 */
	private void onSendButtonClicked() {
		showProgressDialog(getString(R.string.updating));
		List<PromoDetailsAdapter.PromoConfClientData> promoConfClientDatas = adapter
				.getPromoConfClientDatas();
		new UpdatePromotionTask(promoConfClientDatas).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Builds the single header view shown above the list, holding the description and, only when
	 * an end date exists, that date; it reads loadedData.promotion without a null check, so it is
	 * called only after onDataLoaded has confirmed a promotion.
	 */
	private List<View> getStaticViews() {

		List<View> views = new ArrayList<View>(1);
		View view = LayoutInflater.from(getSalesApplication()).inflate(
				R.layout.list_item_promo_details, viewHolder.listView, false);
		TextView description = (TextView) view
				.findViewById(R.id.description);
		TextView details = (TextView) view.findViewById(R.id.details);
		description.setText(loadedData.promotion.getDescription());
		if (loadedData.promotion.getDateTo() != null){
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			details.setText(df.format(loadedData.promotion.getDateTo()));
			details.setVisibility(View.VISIBLE);
		} else {
			details.setVisibility(View.GONE);
		}
		views.add(view);

		return views;
	}

	private void startDataLoading() {

		new DataLoader()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * The data is stored before the activity check, so it is kept even when the fragment is
	 * detached when the load ends.
	 */
	private void onDataLoaded(LoadedData data) {

		loadedData = data;
		if (getActivity() == null) {
			return;
		}
		getActivity().invalidateOptionsMenu();
		if (loadedData.promotion == null) {
			return;
		}
		// The promotion id is the title unless the description is non-empty.
		String title = loadedData.promotion.getPromotionId();
		if (!Utils.isStringEmpty(loadedData.promotion.getDescription())) {
			title = loadedData.promotion.getDescription();
		}
		getActivity().setTitle(title);
		adapter.setStaticViews(getStaticViews());
		adapter.setClientItems(loadedData.clients);
		adapter.setPromoConfSalesPoints(loadedData.promotion
				.getConfSalesPoints());
		adapter.setProductItems(loadedData.products);
		if (loadedData.promotion.getPromotionType() == 2) {
			adapter.setMaxDiscount(loadedData.promotion
					.getDiscount());
		}
		
		if (loadedData.promotion.getPromotionType() == 4) {
			adapter.setShowCheckBox(true);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs with a search result; with no activity the result is dropped and nothing is hidden.
	 */
	private void onSalesPointLoaded(SalesPointsLoaderResult result) {

		if (getActivity() == null) {
			return;
		}
		// Hide every sales point of the promotion that is not in the search result
		List<String> salesPointIdsToHide = new ArrayList<String>();
		if (!CollectionUtils.isEmpty(loadedData.salesPointIds)) {
			salesPointIdsToHide.addAll(loadedData.salesPointIds); 
		}
		// removeAll drops every id found in the result: for promotion ids [A, B, C] and a result
		// of [B], A and C are hidden; if no ids were loaded the hide list is empty and nothing is
		// hidden.
		salesPointIdsToHide.removeAll(result.salesPointIds);
		adapter.setSalesPointIdsToHide(salesPointIdsToHide);
		adapter.notifyDataSetChanged();

	}

	/**
	 * No changes leaves the screen open with a toast; a saved change closes the activity.
	 */
	private void onPromotionUpdated(UpdatePromotionTaskResult result) {

		if (getActivity() == null) {
			return;
		}
		dismissProgressDialog();
		if (result.noChanges) {
			Toast.makeText(getActivity(), getString(R.string.nothing_to_update),
					Toast.LENGTH_LONG).show();
		} else {
			getActivity().finish();
		}
	}

	private void showProgressDialog(String message) {

		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.setArguments(args);
		fragment.setCancelable(false);
		fragment.show(getFragmentManager(), DIALOG_TAG_PROGRESS);
	}

	/**
	 * Does nothing when the dialog is not found; dismissAllowingStateLoss lets it run after the
	 * state has been saved.
	 */
	private void dismissProgressDialog() {

		ProgressDialogFragment fragment = (ProgressDialogFragment) getFragmentManager()
				.findFragmentByTag(DIALOG_TAG_PROGRESS);
		if (fragment == null) {
			return;
		}
		fragment.dismissAllowingStateLoss();
	}

	/**
	 * Cancelling the running search means AsyncTask skips its onPostExecute, so an older result
	 * cannot overwrite the newer one.
	 */
	private void reloadSalesPointsList() {
		if (salesPointsSearcher != null) {
			salesPointsSearcher.cancel(true);
		}
		Collection<String> salesPointIdsToSearch = new ArrayList<String>();
		int currentClientFilterState = viewHolder.clientFilterButton
				.getCurrentState();
		// State 0 searches all of the promotion's sales points; states 1 and 2 take ids from the
		// adapter's edited data through getIds with false and true; any other state searches an
		// empty list.
		switch (currentClientFilterState) {
			case 0:
				if (!CollectionUtils.isEmpty(loadedData.salesPointIds)) {
					salesPointIdsToSearch.addAll(loadedData.salesPointIds);
				}
				break;
			case 1:
				salesPointIdsToSearch.addAll(PromoConfClientDataUtils.getIds(
						adapter.getPromoConfClientDatas(), false));
				break;
			case 2:
				salesPointIdsToSearch.addAll(PromoConfClientDataUtils.getIds(
						adapter.getPromoConfClientDatas(), true));
				break;
		}
		salesPointsSearcher = new SalesPointsSearcher(salesPointIdsToSearch,
				salesPointsSearchViewManager.getCommitedSearch());
		salesPointsSearcher.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Caches the views of the layout; prepare must run before any field is used.
	 */
	private static class ViewHolder {

		CustomStickyListHeadersListView listView;
		View searchBar;
		SearchView searchView;
		MultiStateToggleButton clientFilterButton;

		void prepare(View view) {

			listView = (CustomStickyListHeadersListView) view.findViewById(R.id.lv_list);
			searchBar = view.findViewById(R.id.ll_search_view_layout);
			searchView = (SearchView) view.findViewById(R.id.sv_search);
			clientFilterButton = (MultiStateToggleButton) view
					.findViewById(R.id.sp_filter);
		}
	}

	/**
	 * salesPointIds stays null when the promotion is not found, because DataLoader returns before
	 * reading it.
	 */
	private static class LoadedData {

		Promotion promotion;
		List<String> salesPointIds;
		List<PromoClientHead> clients;
		List<PromoProductHead> products;
	}

	/**
	 * The application and the promotion are captured in the constructor, on the main thread, and
	 * used later in doInBackground.
	 */
	private class UpdatePromotionTask extends
			AsyncTask<Void, Void, UpdatePromotionTaskResult> {

		List<PromoDetailsAdapter.PromoConfClientData> promoConfClientDatas;
		Promotion promotion;
		SalesApplication application;

		public UpdatePromotionTask(
				List<PromoDetailsAdapter.PromoConfClientData> promoConfClientDatas) {

			this.promoConfClientDatas = promoConfClientDatas;
			application = getSalesApplication();
			promotion = loadedData.promotion;
		}

		@Override
		protected UpdatePromotionTaskResult doInBackground(Void... params) {

			UpdatePromotionTaskResult result = new UpdatePromotionTaskResult();
			PromoConfSalesPointDao dao = application.getObjectManager()
					.getHelper().getPromoConfSalesPointDao();
			SQLiteDatabase database = application.getObjectManager().getHelper()
					.getWritableDatabase();

			// Compares the promotion's stored confs with the edited data, using the logged-in
			// user's agent code; an empty result ends the task with noChanges and writes nothing.
			PromoConfSalesPointUtils.ConfSalesPointsChanges changes = PromoConfSalesPointUtils.getChangesMadeToConfSalesPoints(
					promotion.getConfSalesPoints(), promoConfClientDatas,
					application.getLogInPreferences().getUserAgentCode());
			if (changes.isEmpty()) {
				result.noChanges = true;
				return result;
			}
			// Starts from the promotion's conf list, drops every conf removed or updated (matched
			// by sales point id), then appends added and updated confs, so each updated conf
			// replaces its old entry.
			List<PromoConfSalesPoint> updatedPromoConfSalesPoints = promotion
					.getConfSalesPoints();

			List<String> salesPointIdsToDelete = PromoConfSalesPointUtils.getSalesPointIds(changes.removedConfs);
			salesPointIdsToDelete
					.addAll(PromoConfSalesPointUtils.getSalesPointIds(changes.updatedConfs));
			PromoConfSalesPointUtils.removeConfSalesPointsFromListByIds(updatedPromoConfSalesPoints,
					salesPointIdsToDelete);
			updatedPromoConfSalesPoints.addAll(changes.addedConfs);
			updatedPromoConfSalesPoints.addAll(changes.updatedConfs);

			// All rows of the promotion are deleted and then recreated in one transaction, so a
			// failure in create rolls back the delete; endTransaction in finally closes it either
			// way.
			database.beginTransactionNonExclusive();
			try {
				dao.delete(promotion.getPromotionId());
				dao.create(updatedPromoConfSalesPoints,
						promotion.getPromotionId());
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

			// The upload job is added only after the local write has committed; an exception
			// before this point queues no job.
			application.getOrdinaryJobManager().addJob(
					new UpdatePromotionConfsInApi(promotion.getPromotionId(),
							promoConfClientDatas));

			return result;
		}

		@Override
		protected void onPostExecute(UpdatePromotionTaskResult result) {

			onPromotionUpdated(result);
		}
	}

	private static class UpdatePromotionTaskResult {

		boolean noChanges;
	}

	/**
	 * Copies the candidate ids when built, so later changes to the caller's collection do not
	 * affect the search.
	 */
	private class SalesPointsSearcher extends
			AsyncTask<Void, Void, SalesPointsLoaderResult> {

		private final Collection<String> salesPointIds = new ArrayList<String>();
		private final String query;
		private final SalesApplication app = getSalesApplication();

		public SalesPointsSearcher(Collection<String> salesPointIds,
								   String query) {

			this.query = query;
			if (!Utils.isCollectionEmpty(salesPointIds)) {
				this.salesPointIds.addAll(salesPointIds);
			}
		}

		@Override
		protected SalesPointsLoaderResult doInBackground(Void... params) {

			SalesPointsLoaderResult result = new SalesPointsLoaderResult();
			SalesPointDao dao = app.getObjectManager().getHelper()
					.getSalesPointDao();

			// An empty query does no filtering, so every candidate id is returned; otherwise the
			// DAO matches the query within the candidates.
			if (Utils.isStringEmpty(query)) {
				result.salesPointIds.addAll(salesPointIds);
			} else {
				result.salesPointIds = dao.findSalesPointIdsByQuery(query,
						salesPointIds);
			}

			return result;
		}

		@Override
		protected void onPostExecute(SalesPointsLoaderResult result) {

			PromotionFragment.this.onSalesPointLoaded(result);
		}
	}

	private static class SalesPointsLoaderResult {

		List<String> salesPointIds = new ArrayList<String>();
	}

	/**
	 * The promotion id is read from the arguments in the constructor, on the main thread, before
	 * the work moves to the background.
	 */
	private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

		private final String promotionId;
		private final SalesApplication application;

		public DataLoader() {

			promotionId = getArguments().getString(EXTRA_PROMOTION_ID);
			application = getSalesApplication();
		}

		@Override
		protected LoadedData doInBackground(Void... params) {

			LoadedData result = new LoadedData();
			// Clients and products start as empty lists, so they are never null, even when no
			// sales points exist.
			result.clients = new ArrayList<>(0);
			result.products = new ArrayList<>(0);

			PromotionDao promotionDao = application.getObjectManager().getHelper()
					.getPromotionDao();
			SalesPointDao salesPointDao = application.getObjectManager().getHelper()
					.getSalesPointDao();

			result.promotion = promotionDao.readPromotion(promotionId);
			if (result.promotion == null) {
				return result;
			}
			result.salesPointIds = promotionDao.readPromotionSalesPointIds(promotionId);
			// Client heads are read only when the promotion has sales points.
			if (!result.salesPointIds.isEmpty()) {
				result.clients = salesPointDao.readPromoClientHeads(result.salesPointIds, 0, 0);
			}
			result.products = promotionDao.readPromotionProductIds(promotionId);

			return result;
		}

		@Override
		protected void onPostExecute(LoadedData result) {

			onDataLoaded(result);
		}
	}

	/**
	 * Each scroll is forwarded to showHideViewManager, which shows or hides the search bar.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {

			showHideViewManager.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
	};

	private PromoDetailsAdapter.OnTabSwitchedListener onTabSwitchedListener = new PromoDetailsAdapter.OnTabSwitchedListener() {

		@Override
		public void onTabSwitched(int tab) {

			// The search bar is only usable on the first tab
			if (tab == 0) {
				showHideViewManager.showAggressive();
				showHideViewManager.setLocked(false);
			} else {
				showHideViewManager.hideAggressive();
				showHideViewManager.setLocked(true);
			}
		}
	};

	/**
	 * Submitting and closing the search both re-run the search, which reads the committed query
	 * from salesPointsSearchViewManager.
	 */
	private Searchable salesPointsSearchListener = new Searchable() {

		@Override
		public void onSearchSubmit(String query) {

			reloadSalesPointsList();
		}

		@Override
		public void onSearchClose() {

			reloadSalesPointsList();
		}
	};

	/**
	 * Each change of the filter state re-runs the search with the new state.
	 */
	private MultiStateToggleButton.OnStateChangedListener onSalesPointFilterStateChangedListener = new MultiStateToggleButton.OnStateChangedListener() {

		@Override
		public void onStateChanged(int currentState) {

			reloadSalesPointsList();
		}
	};
}
