/*
 * Shows the price lists available to one sales point, grouped by division in an expandable list,
 * and lets the user pick one. When the view is created, a background task reads the sales point's
 * price list ids and then the division items for those ids. The result is handled on the main
 * thread in one of three ways: an empty result closes the screen, a single division with a single
 * price list is picked automatically, and anything else fills the adapter. A pick is either
 * returned to the calling activity as a result or forwarded to the client promotions screen,
 * depending on an argument flag.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ClientPromotionsActivity;
import net.jalraro.eorder2.ui.adapter.PriceListPickingAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.StringUtils;

public class PriceListPickingFragment extends BaseFragment {

    /**
     * Required argument: onCreate throws if it is missing or empty. It is also forwarded to the
     * promotions screen under the same key.
     */
    public static final String EXTRA_SALES_POINT_ID = "salespointid";
    public static final String RESULT_EXTRA_PRICE_LIST_ID = "pricelistid";
    public static final String RESULT_EXTRA_PRICE_LIST_NAME = "pricelistname";
    public static final String RESULT_EXTRA_DIVISION_ID = "divisionid";
    public static final String RESULT_EXTRA_DIVISION_NAME = "divisionname";
    /**
     * Boolean argument. When it is absent, getBoolean yields false, so the pick is returned as an
     * activity result.
     */
    public static final String EXTRA_START_CLIENT_PROMOTIONS_FRAGMENT = "startclientpromotionsfragment";

    private final ViewHolder viewHolder = new ViewHolder();
    private PriceListPickingAdapter adapter = null;
    private PriceListPickingFragment.LoadedData loadedData = new PriceListPickingFragment.LoadedData();
    /**
     * Ensures expandAll runs only on the first successful load of this retained instance. Later
     * loads keep whatever expansion the adapter restores.
     */
    private boolean isItemsExpandedFirstTime = false;
    /**
     * Kept because the adapter state is restored only after the asynchronous load finishes, when
     * the lifecycle bundle is no longer at hand.
     */
    private Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        setHasOptionsMenu(true);
        // With the instance retained, fields such as isItemsExpandedFirstTime survive
        // configuration changes. The view and adapter are still rebuilt in onViewCreated.
        setRetainInstance(true);
        getActivity().setTitle(getString(R.string.pick_price_list));
        if (StringUtils.isEmpty(getArguments().getString(EXTRA_SALES_POINT_ID))) {
            throw new IllegalArgumentException("salespointid argument must be given");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        return inflater.inflate(R.layout.fragment_price_list_picking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewHolder.prepare(view);
        this.adapter = new PriceListPickingAdapter(this.viewHolder.listView);
        // Each new view starts a fresh load, so the list is read again after every view
        // recreation.
        startDataLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is null until onViewCreated has run.
        if (this.adapter != null) this.adapter.saveInstanceState(outState);
    }

    private void startDataLoading() {
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queueing behind them on the serial default executor.
        new PriceListPickingFragment.DataLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onDataLoaded(PriceListPickingFragment.LoadedData data) {
        this.loadedData = data;
        if (loadedData.divisionListItems.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.client_dont_have_promotions), Toast.LENGTH_LONG).show();
            // Finishing without setResult leaves the caller with the default canceled result.
            getActivity().finish();
        } else if (loadedData.divisionListItems.size() == 1 && loadedData.divisionListItems.get(0).priceLists.size() == 1) {
            // A single available price list is picked without asking
            this.pickPriceList(loadedData.divisionListItems.get(0), loadedData.divisionListItems.get(0).priceLists.get(0));
            // In result mode pickPriceList has already finished the activity. In promotions mode,
            // this call closes the picker behind the newly started screen.
            getActivity().finish();
        } else {
            refreshAdapter();
            if (!isItemsExpandedFirstTime) {
                adapter.expandAll();
                isItemsExpandedFirstTime = true;
            }
            // Runs after expandAll, so any state the adapter restores from the saved bundle is
            // applied over the default expansion.
            adapter.restoreInstanceState(savedInstanceState);
        }
    }

    private void refreshAdapter() {
        this.viewHolder.listView.setAdapter(this.adapter);
        this.viewHolder.listView.setOnChildClickListener(this.onChildClickListener);
        // The whole division list from the latest load replaces the adapter's data. The adapter is
        // then notified to redraw.
        this.adapter.setDivisions(this.loadedData.divisionListItems);
        this.adapter.notifyDataSetChanged();
    }

    private void pickPriceList(PriceListPickingAdapter.DivisionListItem divisionListItem, PriceListPickingAdapter.PriceListListItem priceList) {
        // Result mode: the picked price list and its division go back to the caller through the
        // activity result.
        if (!getArguments().getBoolean(EXTRA_START_CLIENT_PROMOTIONS_FRAGMENT)) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_EXTRA_PRICE_LIST_ID, priceList.id);
            intent.putExtra(RESULT_EXTRA_PRICE_LIST_NAME, priceList.name);
            intent.putExtra(RESULT_EXTRA_DIVISION_ID, divisionListItem.id);
            intent.putExtra(RESULT_EXTRA_DIVISION_NAME, divisionListItem.name);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {

            // Promotions mode passes only the sales point and price list, not the division. The
            // picker itself stays open unless onDataLoaded finishes it.
            Intent intent = new Intent(getActivity(), ClientPromotionsActivity.class);
            intent.putExtra(EXTRA_SALES_POINT_ID, getArguments().getString(EXTRA_SALES_POINT_ID));
            // These literal keys match the values of RESULT_EXTRA_PRICE_LIST_ID and
            // RESULT_EXTRA_PRICE_LIST_NAME.
            intent.putExtra("pricelistid", priceList.id);
            intent.putExtra("pricelistname", priceList.name);
            startActivity(intent);
        }
    }

    private static class ViewHolder {
        ExpandableListView listView;

        void prepare(View v) {
            this.listView = (ExpandableListView) v.findViewById(R.id.list);
        }
    }


    private class DataLoader extends AsyncTask<Void, Void, PriceListPickingFragment.LoadedData> {

        /**
         * Both fields are read when the task is constructed on the main thread, so doInBackground
         * does not touch the fragment.
         */
        final SalesApplication app = PriceListPickingFragment.this.getSalesApplication();
        final String salesPointId = PriceListPickingFragment.this.getArguments().getString(EXTRA_SALES_POINT_ID);

        @Override
        protected PriceListPickingFragment.LoadedData doInBackground(Void... voids) {
            PriceListPickingFragment.LoadedData data = new PriceListPickingFragment.LoadedData();
            List<String> priceListIds = this.app.getObjectManager().getHelper().getSalesPointPriceListDao().readSalesPointPriceLists(this.salesPointId);
            // With no price lists the division query is skipped. The empty list then makes
            // onDataLoaded show the no-promotions message and close.
            if (CollectionUtils.isEmpty(priceListIds)) {
                data.divisionListItems = new ArrayList<>(0);
                return data;
            }

            data.divisionListItems = this.app.getObjectManager().getHelper().getDivisionDao().readDivisionListItemsForPromotions(priceListIds, this.salesPointId);
            return data;
        }

        @Override
        protected void onPostExecute(LoadedData result) {
            // The fragment may be detached by the time loading ends. Without this check,
            // onDataLoaded would call methods on a null activity.
            if (PriceListPickingFragment.this.getActivity() == null)
                return;
            PriceListPickingFragment.this.onDataLoaded(result);
        }
    }

    private static class LoadedData {
        List<PriceListPickingAdapter.DivisionListItem> divisionListItems;
    }

    final private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            PriceListPickingAdapter.DivisionListItem divisionListItem = adapter.getGroup(groupPosition);
            PriceListPickingAdapter.PriceListListItem priceList = adapter.getChild(groupPosition, childPosition);
            pickPriceList(divisionListItem, priceList);
            // Returning true marks the click as handled.
            return true;
        }
    };
}
