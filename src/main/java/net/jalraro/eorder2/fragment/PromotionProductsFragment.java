/*
 * Shows the products of one promotion in a list, priced against the price list passed in the
 * fragment arguments. onCreate checks the required arguments and sets the activity title, and
 * onViewCreated finds the list, builds a DocumentProductAdapter and starts a DataLoader on the
 * thread pool. When the task finishes while the fragment is still attached, onDataLoaded stores
 * its LoadedData and refreshAdapter binds the adapter and asks it to reload. The fragment is
 * retained across configuration changes, but each new view gets a new adapter and a new load.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.ui.adapter.DocumentProductAdapter;
import net.jalraro.eorder2.ui.adapter.PromotionProductsAdapter;
import net.jalraro.eorder2.util.StringUtils;

public class PromotionProductsFragment extends BaseFragment {
	public static final String EXTRA_PROMOTION_ID = "promotionid";
	public static final String EXTRA_PRICE_LIST_ID = "pricelistid";
	public static final String EXTRA_SALES_POINT_ID = "salespointid";
	public static final String EXTRA_PROMOTION_NAME = "promotionname";

	private final ViewHolder viewHolder = new ViewHolder();

	private DocumentProductAdapter adapter;
	private LoadedData loadedData = new LoadedData();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Retaining keeps loadedData across configuration changes, yet onViewCreated still
		// replaces the adapter and restarts loading for every new view.
		setRetainInstance(true);

		// Promotion id and price list id are both required, and a missing or empty value throws.
		// With no arguments bundle at all, getArguments() returns null and this line fails with a
		// NullPointerException.
		if (StringUtils.isEmpty(getArguments().getString((EXTRA_PROMOTION_ID)))) {
			throw new IllegalArgumentException(EXTRA_PROMOTION_ID + " as argument must be given");
		}

		if (StringUtils.isEmpty(getArguments().getString((EXTRA_PRICE_LIST_ID)))) {
			throw new IllegalArgumentException(EXTRA_PRICE_LIST_ID + " as argument must be given");
		}

		// The name is optional; without it the activity keeps whatever title it already had.
		if (!StringUtils.isEmpty(getArguments().getString((EXTRA_PROMOTION_NAME)))) {
			getActivity().setTitle(getArguments().getString((EXTRA_PROMOTION_NAME)));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotion_products, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewHolder.prepare(view);

        // Create adapter
        adapter = new DocumentProductAdapter(getCustomActivity(), getObjectManager(), new DocumentProductAdapter.OnItemsLoadedListener() {
            @Override
            public void onItemsLoaded(boolean itemsLoaded) {

            }
        });
        // The price list id is set before startDataLoading, so it is already in place when
        // refreshAdapter calls reloadItems.
        adapter.setPricelistId(getArguments().getString(EXTRA_PRICE_LIST_ID));

        startDataLoading();
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// DATA LOADING
	// //////////////////////////////////////////////////////////////////////////////////////

	private void startDataLoading() {
		DataLoader loader = new DataLoader();
		// THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind other
		// AsyncTasks on the default serial executor.
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void onDataLoaded(LoadedData loadedData) {
		this.loadedData = loadedData;

		refreshAdapter();
	}

	private void refreshAdapter() {
		// The adapter is bound here rather than in onViewCreated, so the ListView has no adapter
		// until the loader has delivered its result.
		viewHolder.list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.reloadItems(null, null, null, null, "", false, 50, false, null);
	}

	private class DataLoader extends AsyncTask<Void, Void, LoadedData> {
		final SalesApplication application;
		final String promotionId;

		/**
		 * The application and promotion id are read in the constructor, on the UI thread, so the
		 * background work never touches the fragment itself.
		 */
		public DataLoader() {
			application = getSalesApplication();
			promotionId = getArguments().getString(EXTRA_PROMOTION_ID);
		}

		@Override
		protected LoadedData doInBackground(Void... params) {
			LoadedData result = new LoadedData();

			return result;
		}

		@Override
		protected void onPostExecute(LoadedData result) {
			// A null activity means the fragment was detached during the load; the result is
			// dropped and nothing is bound to the list.
			Activity attachedActivity = getActivity();
			if (attachedActivity == null) {
				return; // task was finished, but fragment was detached
			}

			onDataLoaded(result);
		}

	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// SUBTYPES
	// //////////////////////////////////////////////////////////////////////////////////////

	private static class ViewHolder {
		ListView list;

		void prepare(View contentView) {
			list = (ListView) contentView.findViewById(R.id.list);
		}
	}

	private static class LoadedData {
		List<PromotionProductsAdapter.PromoProductListItem> promoProductListItems;
	}

}
