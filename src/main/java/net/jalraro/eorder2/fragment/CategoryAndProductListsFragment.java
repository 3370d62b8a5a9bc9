/*
 * Shows a spinner of price lists above a container that holds either a category tree or a product
 * list for the chosen price list. An AsyncTask reads the price lists off the main thread. Then
 * refresh() fills the spinner, picks a position and calls onItemSelected directly, so the child
 * fragment is swapped in without waiting for the spinner listener. A successful sync event reloads
 * the lists and keeps the current selection. previouslySelectedPriceList stops the child from
 * being rebuilt when the same id is chosen twice in a row.
 */
package net.jalraro.eorder2.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.behavior.OnResumeListener;
import net.jalraro.eorder2.data.preferences.CategoryStatePreferences;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.ui.adapter.StringSpinnerAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.Utils;

public class CategoryAndProductListsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    public static final String ARG_SELECTED_PRICE_LIST_ID = "sel_price_list_id";

    private static final String TAG_FRAGMENT_CATEGORY = "cat_frag_tag";
    private static final String TAG_FRAGMENT_PRODUCT_LIST = "cat_prod_list_tag";

    private final ViewHolder viewHolder = new ViewHolder();
    private StringSpinnerAdapter priceListsAdapter;
    private String selectedPriceListId;
    private String previouslySelectedPriceList;
    private PriceListsLoader priceListsLoader;
    private PriceListsLoaderResult priceListLoaderResult = new PriceListsLoaderResult();
    private boolean isPriceListWasSetByArg;

    /**
     * Maps the spinner position to the id at the same index in the loaded ids. It returns ""
     * before the view exists, when nothing is selected (position -1), or when the position lies
     * past the loaded ids.
     */
    public String getSelectedPriceListId() {
        if (viewHolder.priceListsSpinner != null) {
            int selectedItemPosition = viewHolder.priceListsSpinner.getSelectedItemPosition();
            return selectedItemPosition >= 0 && selectedItemPosition < priceListLoaderResult.priceListIds.size() ? priceListLoaderResult.priceListIds.get(selectedItemPosition) : "";
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the loader and its result across configuration changes, so
        // a recreated view reuses the loaded names instead of reading them again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        priceListsAdapter = new StringSpinnerAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_and_product_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder.prepare(view);
        viewHolder.priceListsSpinner.setBackgroundResource(0);
        // Each new view gets its own adapter, filled from whatever result is already held, so a
        // recreated spinner shows the loaded names at once.
        priceListsAdapter = new StringSpinnerAdapter(getActivity());
        priceListsAdapter.setNames(priceListLoaderResult.priceListNames);
        viewHolder.priceListsSpinner.setAdapter(priceListsAdapter);
        // Loads only once per retained instance; a recreated view gets a new adapter filled with
        // the loaded names.
        if (priceListsLoader == null) {
            startPriceListLoading();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus is registered only between onStart and onStop, which limits when
        // onEventMainThread can run.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner listener is attached only while resumed. refresh() calls onItemSelected
        // itself, so the child fragment is chosen even when the listener is absent.
        registerListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
    }

    @Override
    public void onStop() {
        super.onStop();
        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Each child is detached by tag in its own transaction with commitAllowingStateLoss. An
        // IllegalStateException from the fragment manager is swallowed so detaching never fails.
        try {
            Fragment fragmentProductList = getFragmentManager().findFragmentByTag(TAG_FRAGMENT_PRODUCT_LIST);
            if (fragmentProductList != null) {
                getFragmentManager().beginTransaction().detach(fragmentProductList).commitAllowingStateLoss();
            }
            Fragment fragmentCategory = getFragmentManager().findFragmentByTag(TAG_FRAGMENT_CATEGORY);
            if (fragmentCategory != null) {
                getFragmentManager().beginTransaction().detach(fragmentCategory).commitAllowingStateLoss();
            }
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // This can run after the fragment has left its activity, for example from the loader's
        // onPostExecute, when there is no fragment manager.
        if (getFragmentManager() == null) { // important to avoid crash
            return;
        }
        // refresh() passes -1 only when no price list was loaded. The tree then gets an empty
        // bundle with no pricelist_id.
        if (position == -1) {
            // no price list available: show the category tree without a price list
            final CategoriesTreeFragment childFragment = new CategoriesTreeFragment();
            Bundle args = new Bundle();
            childFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(viewHolder.fragmentContainer.getId(),
                    childFragment, TAG_FRAGMENT_CATEGORY).commitAllowingStateLoss();
            return;
        }
        final String priceListId = priceListLoaderResult.priceListIds.get(position);
        // refresh() calls this method directly and then setSelection() on the same position, which
        // can reach this method again through the listener. The second call with the same id
        // returns here instead of replacing the child twice.
        if (Utils.isStringsEqual(priceListId, previouslySelectedPriceList)) {
            return;
        }
        previouslySelectedPriceList = priceListId;

        // A stored single category for this price list sends the user straight to that category's
        // product list. With no stored category, the full tree is shown.
        String categoryId = CategoryStatePreferences.getInstance(getSalesApplication()).getPriceListSingleCategory(priceListId);

        if (Utils.isStringEmpty(categoryId)) {
            Bundle args = new Bundle();
            args.putString("pricelist_id", priceListId);
            final CategoriesTreeFragment childFragment = new CategoriesTreeFragment();
            // The spinner bar is given to the child as its top bar only when there is more than
            // one price list. The listener sets it again on every resume of the child.
            if (priceListLoaderResult.priceListIds.size() > 1) {
                childFragment.setOnResumeListener(new OnResumeListener() {
                    @Override
                    public void onResume() {
                        childFragment.setTopBarView(viewHolder.spinnerBar);
                    }
                });
            } else {
                childFragment.setOnResumeListener(new OnResumeListener() {
                    @Override
                    public void onResume() {
                        childFragment.setTopBarView(null);
                    }
                });
            }
            childFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(viewHolder.fragmentContainer.getId(),
                    childFragment, TAG_FRAGMENT_CATEGORY).commitAllowingStateLoss();
        } else {
            Bundle args = new Bundle();
            args.putStringArrayList("category_ids", (ArrayList<String>)CollectionUtils.getList(categoryId));
            args.putString("pricelist_id", priceListId);
            args.putBoolean("use_default_title", true);
            final ProductListFragment childFragment = new ProductListFragment();
            // The same top-bar rule as for the category tree applies to the product list.
            if (priceListLoaderResult.priceListIds.size() > 1) {
                childFragment.setOnResumeListener(new OnResumeListener() {
                    @Override
                    public void onResume() {
                        childFragment.setTopBarView(viewHolder.spinnerBar);
                    }
                });
            } else {
                childFragment.setOnResumeListener(new OnResumeListener() {
                    @Override
                    public void onResume() {
                        childFragment.setTopBarView(null);
                    }
                });
            }
            childFragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(viewHolder.fragmentContainer.getId(),
                    childFragment, TAG_FRAGMENT_PRODUCT_LIST).commitAllowingStateLoss();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SyncServiceEvent event) {
        // Lists are reloaded only after a successful sync, and not while a previous load is still
        // pending or running. The current selection is saved first so that refresh() can restore
        // it.
        if (!event.isFinishedSuccessfully()) {
            return;
        }
        if (priceListsLoader != null && priceListsLoader.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        this.selectedPriceListId = getSelectedPriceListId();
        startPriceListLoading();
    }

    private void startPriceListLoading() {
        // Each load uses a new task, since an AsyncTask runs only once. The thread pool executor
        // lets it run alongside other tasks.
        priceListsLoader = new PriceListsLoader(this);
        priceListsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void registerListeners() {
        viewHolder.priceListsSpinner.setOnItemSelectedListener(this);
    }

    private void unregisterListeners() {
        viewHolder.priceListsSpinner.setOnItemSelectedListener(null);
    }

    private void onPriceListsLoaded(PriceListsLoaderResult result) {
        this.priceListLoaderResult = result;
        refresh();
    }

    private void refresh() {
        priceListsAdapter.setNames(priceListLoaderResult.priceListNames);
        priceListsAdapter.notifyDataSetChanged();

        // Selection priority works like this. The argument id is used only on the first refresh,
        // after which the flag blocks it. Next comes the id saved before a sync reload, which is
        // then cleared. Otherwise the first item is used. For example, with ids [A,B,C] and
        // argument "B", index 1 is chosen first. If C was selected when a sync finished, index 2
        // follows. If a saved id has vanished, indexOf gives -1 and the choice falls back to 0.
        int selectedPositionIndex = -1;
        // This step requires the fragment to have been created with an arguments bundle.
        String priceListFromArguments = getArguments().getString(ARG_SELECTED_PRICE_LIST_ID);
        if (!Utils.isStringEmpty(priceListFromArguments) && !isPriceListWasSetByArg) {
            selectedPositionIndex = priceListLoaderResult.priceListIds.indexOf(priceListFromArguments);
            isPriceListWasSetByArg = true;
        } else if (!Utils.isStringEmpty(selectedPriceListId)) {
            selectedPositionIndex = priceListLoaderResult.priceListIds.indexOf(selectedPriceListId);
            selectedPriceListId = null;
        }

        if (selectedPositionIndex < 0 && priceListLoaderResult.priceListNames.size() >= 1) {
            selectedPositionIndex = 0;
        }
        // parent and view are passed as null because onItemSelected uses only the position.
        onItemSelected(null, null, selectedPositionIndex, 0L);

        if (selectedPositionIndex >= 0) {
            viewHolder.priceListsSpinner.setSelection(selectedPositionIndex);
        }
        // The bar is hidden for zero or one price list, since there is nothing to choose.
        if (priceListLoaderResult.priceListNames.size() <= 1) {
            viewHolder.spinnerBar.setVisibility(View.GONE);
        } else {
            viewHolder.spinnerBar.setVisibility(View.VISIBLE);
        }
    }

    private static class ViewHolder {

        ViewGroup fragmentContainer;
        Spinner priceListsSpinner;
        View spinnerBar;

        void prepare(View view) {
            fragmentContainer = (ViewGroup) view.findViewById(R.id.category_or_product_container);
            priceListsSpinner = (Spinner) view.findViewById(R.id.spinner_price_lists);
            spinnerBar = view.findViewById(R.id.spinner_bar);
        }
    }

    /**
     * The task keeps a reference to the fragment and delivers its result to it in onPostExecute.
     * The application is read in the constructor, which runs on the calling thread.
     */
    private static class PriceListsLoader extends AsyncTask<Void, Void, PriceListsLoaderResult> {

        private CategoryAndProductListsFragment fragment;
        private SalesApplication application;

        public PriceListsLoader(CategoryAndProductListsFragment fragment) {
            this.fragment = fragment;
            this.application = fragment.getSalesApplication();
        }

        @Override
        protected PriceListsLoaderResult doInBackground(Void... params) {
            PriceListsLoaderResult result = new PriceListsLoaderResult();
            // For a manufacturer user, the query is limited to that user's manufacturer codes.
            // Otherwise null is passed.
            List<String> manufacturers = application.getSettingsPreferences().getSettings().isManufacturerUser ?
                    application.getSettingsPreferences().getSettings().manufacturerCodes : null;
            result.priceLists = application.getObjectManager().getHelper().getPriceListDao().readSimplePriceListsForList(manufacturers);
            // With no price lists, the default empty id and name lists are kept. refresh() then
            // sees zero names and selects position -1.
            if (Utils.isCollectionEmpty(result.priceLists)) {
                return result;
            }
            // The ids and names are parallel lists: spinner position i shows names.get(i) and
            // selects ids.get(i).
            result.priceListIds = new ArrayList<>(result.priceLists.size());
            result.priceListNames = new ArrayList<>(result.priceLists.size());
            for (PriceList priceList : result.priceLists) {
                result.priceListIds.add(priceList.getPricelistId());
                result.priceListNames.add(priceList.getName());
            }
            return result;
        }

        @Override
        protected void onPostExecute(PriceListsLoaderResult result) {
            this.fragment.onPriceListsLoaded(result);
        }
    }

    /**
     * The empty defaults let the fragment read sizes and indexes safely before the first load
     * completes.
     */
    private static class PriceListsLoaderResult {

        private List<PriceList> priceLists = new ArrayList<>(0);
        private List<String> priceListIds = new ArrayList<>(0);
        private List<String> priceListNames = new ArrayList<>(0);
    }
}
