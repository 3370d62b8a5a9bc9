/*
 * Shows the promotions of one sales point and price list, filtered by two toggle buttons whose
 * state is saved in private SharedPreferences. Each filter change works out a select type and
 * starts a background DataLoader. Its result replaces loadedData, refills the adapter and redraws
 * the options menu. The share item is offered only when settings allow price list sharing, the
 * price list is sharable and no share action mode is active. Sharing puts the adapter in check
 * mode, and accepting opens a dialog whose result starts a PriceListSharingAsyncTask with the
 * checked promotion IDs.
 */
package net.jalraro.eorder2.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.data.dao.PromotionDao;
import net.jalraro.eorder2.dialog.SharePriceListDialogFragment;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.manager.ShowHideViewManager;
import net.jalraro.eorder2.misc.PriceListSharingAsyncTask;
import net.jalraro.eorder2.ui.adapter.ClientPromotionsAdapter;
import net.jalraro.eorder2.ui.widget.ColorableToggleButton;
import net.jalraro.eorder2.util.SharedPriceListUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

/**
 * Fragment, that displays client promotions (personal, common).
 */

public class ClientPromotionsFragment extends BaseFragment {

    public static final String EXTRA_SALES_POINT_ID = "salespointid";
    public static final String EXTRA_PRICE_LIST_NAME = "pricelistname";
    public static final String EXTRA_PRICE_LIST_ID = "pricelistid";

    /**
     * Dialog tag built from the class simple name, so the tag is unique to this fragment's share
     * dialog.
     */
    private static final String DIALOG_TAG_SHARE_PRICE_LIST = (ClientPromotionsFragment.class.getSimpleName() + "share_price_list_dialog");

    private ShowHideViewManager topBarShowHideViewManager;
    private final ViewHolder viewHolder = new ViewHolder();
    private final ClientPromotionsAdapter adapter = new ClientPromotionsAdapter();
    private ClientPromotionPreferences clientPromotionPreferences;

    private ActionMode shareActionMode;
    /**
     * Starts as an empty instance rather than null, so isShareButtonMustBeShown can run before the
     * first load finishes; isPriceListShareable defaults to false, which hides the share item
     * until data arrives.
     */
    private LoadedData loadedData = new LoadedData();
    private PromotionDao.ClientPromotionSelectType clientPromotionSelectType = PromotionDao.ClientPromotionSelectType.ALL;
    /**
     * Set in showSharePriceListDialog and read later by the dialog's share callback, so it holds
     * the selection taken when the dialog was opened.
     */
    private List<String> checkedPromotionIds;

    /**
     * One listener is shared by both toggle buttons, so it ignores the state argument and reads
     * the enabled flag of both buttons, which serves as their on/off state.
     */
    private final ColorableToggleButton.OnStateChangedListener onFiltersStateChangedListener = new ColorableToggleButton.OnStateChangedListener() {
        @Override
        public void onStateChanged(boolean state) {
            // persist changes to preferences for future sessions
            boolean personal = viewHolder.personalBtn.isEnabled();
            boolean common = viewHolder.commonBtn.isEnabled();
            clientPromotionPreferences.setPersonal(personal);
            clientPromotionPreferences.setCommon(common);

            // getSelectType also writes the field itself, so the new loader below is started with
            // the updated type.
            clientPromotionSelectType = getSelectType(personal, common);
            startDataLoading();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment instance survives configuration changes, so loadedData, shareActionMode and
        // the adapter persist while onViewCreated runs again with new views.
        setRetainInstance(true);

        clientPromotionPreferences = new ClientPromotionPreferences(getContext());
        // With no saved preferences both flags default to false, which maps to ALL.
        clientPromotionSelectType = getSelectType(clientPromotionPreferences.isPersonal(), clientPromotionPreferences.isCommon());

        // The arguments bundle must be set, and empty or missing sales point or price list IDs
        // stop creation with an exception.
        if (StringUtils.isEmpty(getArguments().getString(EXTRA_SALES_POINT_ID))) {
            throw new IllegalArgumentException("salespointid as argument must be given");
        }

        if (StringUtils.isEmpty(getArguments().getString(EXTRA_PRICE_LIST_ID))) {
            throw new IllegalArgumentException("pricelistid as argument must be given");
        }

        if (!StringUtils.isEmpty(getArguments().getString(EXTRA_PRICE_LIST_NAME))) {
            getActivity().setTitle(getArguments().getString(EXTRA_PRICE_LIST_NAME));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_client_promotions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder.prepare(view);

        viewHolder.commonBtn.setEnabledStateColor(getResources().getColor(R.color.orange));
        // The manager is attached as the list's scroll listener so it can react to scrolling with
        // the filter top bar.
        topBarShowHideViewManager = new ShowHideViewManager(viewHolder.topBar, 1);
        viewHolder.list.setOnScrollListener(topBarShowHideViewManager);

        // Saved filter states are restored before the listeners are attached, so nothing fired by
        // restoring them can reach onFiltersStateChangedListener and trigger a second load.
        viewHolder.personalBtn.setEnabled(clientPromotionPreferences.isPersonal());
        viewHolder.commonBtn.setEnabled(clientPromotionPreferences.isCommon());

        viewHolder.commonBtn.setOnStateChangedListener(onFiltersStateChangedListener);
        viewHolder.personalBtn.setOnStateChangedListener(onFiltersStateChangedListener);

        startDataLoading();
        // After a recreation with share mode still active, this restores the check-all block and
        // hides the filters.
        refreshCheckAllButton();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.client_promotion_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setVisible(isShareButtonMustBeShown());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            onShareButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Call it when you are modified "share mode".
     */
    private void refreshCheckAllButton() {
        // Guards against calls before onViewCreated has filled the view holder, or a layout
        // without the check-all box.
        if (viewHolder.checkAllBtn == null) {
            return;
        }

        ViewUtils.setVisibility(viewHolder.checkAllBlock, shareActionMode != null);
        ViewUtils.setVisibility(viewHolder.commonBtn, shareActionMode == null);
        ViewUtils.setVisibility(viewHolder.personalBtn, shareActionMode == null);

        // Checking or unchecking the box marks every row or clears every row in the adapter, then
        // redraws the list.
        viewHolder.checkAllBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    adapter.checkAll();
                } else {
                    adapter.uncheckAll();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    protected boolean isShareButtonMustBeShown() {

        // All three must hold: sharing enabled in settings, a sharable price list from the last
        // load, and no share action mode already running.
        boolean showSettings = getSettingsPreferences().getSettings().isPriceListSharingEnabled;
        boolean priceListSharable = loadedData.isPriceListShareable;
        boolean shareActionModeActive = (shareActionMode != null);
        return showSettings && priceListSharable && !shareActionModeActive;
    }

    private void onShareButtonClicked() {
        shareActionMode = getActivity().startActionMode(onShareModeMenu);
        // The callback's own refresh can run before startActionMode returns and the field is set,
        // so this second refresh sees the non-null mode and shows the check-all block.
        refreshCheckAllButton();
    }

    private ActionMode.Callback onShareModeMenu = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            getActivity().getMenuInflater().inflate(R.menu.categories_share_context_menu, menu);

            // Check mode makes the adapter track selected promotions, which getCheckedPromotionIds
            // later reads.
            adapter.setCheckMode(true);
            adapter.notifyDataSetChanged();

            refreshCheckAllButton();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.accept) {
                onAcceptSharingButtonClicked();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Leaving the action mode, by accept or by the user, turns check mode off, clears the
            // field and redraws the options menu so the share item can show again.
            adapter.setCheckMode(false);
            adapter.notifyDataSetChanged();
            shareActionMode = null;

            // The activity may already be gone when the mode is torn down.
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();

            refreshCheckAllButton();
        }
    };

    private void onAcceptSharingButtonClicked() {
        List<String> checkedPromotionsIds = adapter.getCheckedPromotionIds();
        // A null or empty selection only shows a toast and leaves the action mode open.
        if (Utils.isCollectionEmpty(checkedPromotionsIds)) {
            Toast.makeText(getSalesApplication(), R.string.nothing_selected, Toast.LENGTH_LONG).show();
            return;
        }
        showSharePriceListDialog(checkedPromotionsIds);
    }

    private void showSharePriceListDialog(List<String> checkedPromotionsIds) {
        this.checkedPromotionIds = checkedPromotionsIds;
        SharePriceListDialogFragment sharePriceListDialog = new SharePriceListDialogFragment();
        Bundle arguments = new Bundle();
        // The email argument is passed only when the loaded sales point has a non-empty email.
        arguments.putBoolean("template_block", false);
        if(loadedData.salesPoint != null && !Utils.isStringEmpty(loadedData.salesPoint.getEmail())){
            arguments.putString("email", loadedData.salesPoint.getEmail());
        }
        sharePriceListDialog.setArguments(arguments);
        sharePriceListDialog.setOnPriceListDialogShareClickedListener(onPriceListDialogShareClickedListener);
        sharePriceListDialog.show(getActivity().getFragmentManager(), DIALOG_TAG_SHARE_PRICE_LIST);
    }

    private SharePriceListDialogFragment.OnPriceListDialogShareClickedListener onPriceListDialogShareClickedListener =
            new SharePriceListDialogFragment.OnPriceListDialogShareClickedListener() {
                @Override
                public void onPriceListDialogShareClicked(SharePriceListDialogFragment.SharedPriceListDialogResult dialogResult) {
                    // The shared price list is built from the dialog result and this fragment's
                    // price list ID; the other four parameters are passed as null.
                    SharedPriceList sharedPriceList = SharedPriceListUtils.buildSharedPriceList(dialogResult,
                            getArguments().getString(EXTRA_PRICE_LIST_ID),
                            null, null, null, null);
                    PriceListSharingAsyncTask sharingTask = new PriceListSharingAsyncTask(
                            getSalesApplication(), sharedPriceList, checkedPromotionIds
                    );
                    // The task runs on the parallel pool, and the toast below is shown at once,
                    // not when sending completes.
                    sharingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    if(shareActionMode != null){
                        // Finishing the mode runs onDestroyActionMode, which leaves check mode.
                        shareActionMode.finish();
                    }

                    Toast.makeText(getContext(), R.string.sending, Toast.LENGTH_SHORT).show();
                }
            };



    /**
     * Both flags on or both off give ALL, only personal gives ONLY_PERSONAL, only common gives
     * ONLY_COMMON; for example personal=true and common=false gives ONLY_PERSONAL. The result is
     * also stored in the field.
     */
    private PromotionDao.ClientPromotionSelectType getSelectType(boolean personal, boolean common) {

        if ((personal && common) || (!personal && !common)) {
            clientPromotionSelectType = PromotionDao.ClientPromotionSelectType.ALL;
        } else if (personal) {
            clientPromotionSelectType = PromotionDao.ClientPromotionSelectType.ONLY_PERSONAL;
        } else {
            clientPromotionSelectType = PromotionDao.ClientPromotionSelectType.ONLY_COMMON;
        }

        return clientPromotionSelectType;
    }

    private void startDataLoading() {
        // Each call starts a new loader bound to the current select type. Earlier loaders are not
        // cancelled. On the parallel executor, only results for the current select type are applied.
        new DataLoader(clientPromotionSelectType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onDataLoaded(LoadedData loadedData) {
        // Results that arrive after the fragment is detached are dropped.
        if (getActivity() == null) return;

        this.loadedData = loadedData;
        refreshAdapter();
        // The options menu is redrawn so the share item follows the new isPriceListShareable
        // value.
        getActivity().invalidateOptionsMenu();

        // If share mode was active, it is started again so onCreateActionMode puts the reloaded
        // adapter back into check mode.
        if (shareActionMode != null) {
            shareActionMode = getActivity().startActionMode(onShareModeMenu);
            refreshCheckAllButton();
        }
    }

    private void refreshAdapter() {
        // The adapter is attached again on every refresh because a retained fragment gets a new
        // ListView after its view is recreated.
        viewHolder.list.setAdapter(adapter);
        adapter.setPromotions(loadedData.promotions);
        adapter.notifyDataSetChanged();

        adapter.setOnPromotionItemClickListener(new ClientPromotionsAdapter.OnPromotionItemClickListener() {
            @Override
            public void onPromotionItemClicked(ClientPromotionsAdapter.ClientPromotion promotion) {
                openPromotionProductsWindow(promotion);
            }
        });
    }

    private void openPromotionProductsWindow(ClientPromotionsAdapter.ClientPromotion promotion) {

        // The products screen receives the promotion ID, this fragment's price list and sales
        // point IDs, and the promotion description as its title.
        Intent intent = new Intent(getActivity(), ProductsListActivity.class);
        intent.putExtra("promotionid", promotion.promoId);
        intent.putExtra("pricelist_id", getArguments().getString(EXTRA_PRICE_LIST_ID));
        intent.putExtra("salespoint_id", getArguments().getString(EXTRA_SALES_POINT_ID));
        intent.putExtra("title", promotion.description);
        startActivity(intent);
    }

    /**
     * Result of one load: promotions for the select type, the sales point record and the sharable
     * flag. Fields stay null or false until a loader fills them.
     */
    private static class LoadedData {
        List<ClientPromotionsAdapter.ClientPromotion> promotions;
        SalesPoint salesPoint;
        boolean isPriceListShareable;
    }

    /**
     * The application, IDs and select type are taken when the loader is constructed on the main
     * thread, so doInBackground does not read fragment arguments or fields.
     */
    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

        final SalesApplication application = getSalesApplication();
        final String salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
        final String priceListId = getArguments().getString(EXTRA_PRICE_LIST_ID);
        final PromotionDao.ClientPromotionSelectType clientPromotionSelectType;

        public DataLoader(PromotionDao.ClientPromotionSelectType clientPromotionSelectType) {
            this.clientPromotionSelectType = clientPromotionSelectType;
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            // The three reads run one after another on the background thread and together make up
            // one result.
            LoadedData loadedData = new LoadedData();

            loadedData.promotions = application.getObjectManager().getHelper().
                    getPromotionDao().readAllClientPromotions(salesPointId, priceListId, clientPromotionSelectType);

            loadedData.isPriceListShareable = application.getObjectManager().getHelper().
                    getPriceListDao().isPriceListSharable(priceListId);

            loadedData.salesPoint =
                    application.getObjectManager().getHelper().getSalesPointDao().readSalesPoint(salesPointId);
            return loadedData;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            if (getActivity() == null) return;
            // Stale results are dropped. For example, if turning off personal starts an
            // ONLY_COMMON load and turning off common then starts an ALL load, the earlier
            // ONLY_COMMON result is ignored if it arrives last.
            if (clientPromotionSelectType != ClientPromotionsFragment.this.clientPromotionSelectType) return;
            onDataLoaded(loadedData);
        }
    }

    /**
     * Caches the fragment's views once per view creation.
     */
    private static class ViewHolder {
        ListView list;
        View topBar;
        ColorableToggleButton personalBtn;
        ColorableToggleButton commonBtn;
        CheckBox checkAllBtn;
        View checkAllBlock;

        void prepare(View fragmentV) {
            list = (ListView) fragmentV.findViewById(R.id.list);
            topBar = fragmentV.findViewById(R.id.filters_top_bar);
            personalBtn = (ColorableToggleButton) fragmentV.findViewById(R.id.personal_btn);
            commonBtn = (ColorableToggleButton) fragmentV.findViewById(R.id.commen_btn);
            checkAllBtn = (CheckBox) fragmentV.findViewById(R.id.check_all);
            checkAllBlock = fragmentV.findViewById(R.id.check_all_block);
        }
    }

    /**
     * Stores the two filter flags in a private preferences file, and both read as false when
     * unset.
     */
    private static class ClientPromotionPreferences {

        private static final String PREF_IS_PERSONAL = "ispersonal";
        private static final String PREF_IS_COMMON = "iscommon";

        private static final String PREF_NAME = "ClientPromotionPrefs";

        SharedPreferences prefs;

        public ClientPromotionPreferences(Context context) {
            this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        public boolean isPersonal() {
            return prefs.getBoolean(PREF_IS_PERSONAL, false);
        }

        public void setPersonal(boolean isPersonal) {
            // apply writes the change in the background without waiting for it to complete.
            prefs.edit().putBoolean(PREF_IS_PERSONAL, isPersonal).apply();
        }

        public boolean isCommon() {
            return prefs.getBoolean(PREF_IS_COMMON, false);
        }

        public void setCommon(boolean isCommon) {
            prefs.edit().putBoolean(PREF_IS_COMMON, isCommon).apply();
        }
    }
}
