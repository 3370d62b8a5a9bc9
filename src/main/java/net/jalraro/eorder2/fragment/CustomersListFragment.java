/*
 * Shows a paged, searchable list of customers (sales points) with catalog-date filters, a
 * multi-state task filter, a tag-filter dialog and sorting by name or distance. onViewCreated
 * builds the catalog adapter, customer adapter, search manager and task filter in that order, and
 * onResume requests a location fix, reloads the list and attaches the scroll listener. Search
 * changes, sort choices, location fixes, finished syncs, task-flag events and confirmed tag
 * selections all end in refreshCustomersList, which reloads customerAdapter from the committed
 * search, sort type, row count and selected tag ids. The adapter then calls back through isItems
 * and onItemsLoaded to hide the progress view, show the empty watermark, restore the saved scroll
 * position and refresh the add-client and tag buttons. Sort type, location, task filter, tag ids
 * and dialog visibility go into the instance Bundle and are read back in onCreate.
 */
package net.jalraro.eorder2.fragment;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.SettingsPreferences;
import net.jalraro.eorder2.activity.ClientModifyActivity;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.behavior.Searchable;
import net.jalraro.eorder2.data.dao.SalesPointDao;
import net.jalraro.eorder2.data.preferences.StatePreferences;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.TagFilterDialogFragment;
import net.jalraro.eorder2.eventitem.UserSynced;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.SearchViewManager;
import net.jalraro.eorder2.manager.ShowHideViewManager;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.misc.ViewsFactory;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.service.sync.SyncState;
import net.jalraro.eorder2.ui.adapter.CustomerListAdapter;
import net.jalraro.eorder2.ui.adapter.SalesPointsCatalogAdapter;
import net.jalraro.eorder2.ui.adapter.TagListAdapter;
import net.jalraro.eorder2.ui.widget.MultiStateToggleButton;
import net.jalraro.eorder2.ui.widget.TwoWayView;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class CustomersListFragment extends BaseFragment implements Searchable,
        SalesPointsCatalogAdapter.OnDatesChangedListener,
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener,
        CustomerListAdapter.OnItemsLoadedListener,
        TagListAdapter.OnTagsLoadedListener,
        View.OnClickListener {

    /**
     * Fragment-manager tag for the visits tutorial dialog, used to avoid showing a second copy and
     * to reattach the click listener to a dialog restored after recreation.
     */
    private final static String DIALOG_TAG_VISITS_TUTORIAL = "visits_tutorial_dialog";

    private static final String SAVED_ARG_SORT_TYPE = "sort_type";

    /**
     * Latitude and longitude are written only when a location is known, and restoreInstanceState
     * checks only the longitude key before reading both.
     */
    private static final String SAVED_ARG_LATITUDE = "lat";
    private static final String SAVED_ARG_LONGITUDE = "lng";
    private static final String SAVED_ARG_FILTER_TASKS = "task_filter";
    private static final String SAVED_LIST_SELECTED_TAG_IDS = "selected_tag_ids";
    private static final String SAVED_IS_DIALOG_VISIBLE= "is_dialog_visible";

    /**
     * The holder's fields stay null until initViewHolder runs in onViewCreated, so nothing may
     * touch them before the view exists.
     */
    private final ViewHolder viewHolder = new ViewHolder();

    private SearchViewManager searchViewManager;
    private SalesApplication application;
    private SalesPointsCatalogAdapter catalogAdapter;
    private CustomerListAdapter customerAdapter;
    private TagListAdapter tagListAdapter;
    private LocationTracker locationTracker;
    private Location currentLocation;

    private SalesPointDao.CustomersSortType currentSortType;

    private SettingsPreferences settingsPreferences;
    private Bundle savedInstanceState;
    /**
     * Lets onItemsLoaded apply the saved scroll position on the first load only, so later reloads
     * don't jump the list back.
     */
    private boolean isCustomersListPositionRestored;

    private ShowHideViewManager filtersActionBarHidingManager;
    private ShowHideViewManager searchActionBarHidingManager;

    private MenuItem createClientBtn;
    private MenuItem sortMenuBtn;
    private MenuItem tagMenuBtn;

    /**
     * An empty list means no tag filter; refreshCustomersList then caps the row count, while any
     * selected tag makes it load every row.
     */
    private List<String> selectedTagIds = new ArrayList<>();
    private View buttonsRow;

    /**
     * Mirrors the task filter toggle's state and is passed to both adapters; the add-client button
     * can only show while it is 0.
     */
    private int filterTaskState = 0;
    /**
     * Rebuilt on each tag menu click and shown only once the tag adapter reports its tags loaded.
     */
    private TagFilterDialogFragment dialogBuilder;
    /**
     * Set when the tag dialog is shown, cleared by confirm, dismiss or back, and saved in the
     * Bundle; onPause dismisses the dialog while it is true.
     */
    private boolean isDialogVisible;

    /**
     * Creates the filter-bar manager once; onResume calls setView on it so it follows the current
     * view after the fragment's view is recreated.
     */
    public ShowHideViewManager initFiltersShowHideManager() {
        if (filtersActionBarHidingManager == null) {
            filtersActionBarHidingManager
                    = new ShowHideViewManager(viewHolder.filtersTopBar, 1);
        }
        return filtersActionBarHidingManager;
    }

    /**
     * Same lazy creation as the filter-bar manager, but for the search bar layout.
     */
    public ShowHideViewManager initSearchBarShowHideManager() {
        if (searchActionBarHidingManager == null) {
            searchActionBarHidingManager
                    = new ShowHideViewManager(viewHolder.searchViewBarLayout,
                    2);
        }
        return searchActionBarHidingManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = getSalesApplication();
        this.savedInstanceState = savedInstanceState;

        settingsPreferences = getSalesApplication().getSettingsPreferences();

        setHasOptionsMenu(true);

        getCustomActivity().setTitle(R.string.customer_list);

        locationTracker = new LocationTracker(getSalesApplication());

        currentSortType = SalesPointDao.CustomersSortType.BY_NAME;

        restoreInstanceState();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered from onStart to onStop, so the onEventMainThread handlers get events only
        // while the fragment is started.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        SmartEventBus.getDefault().unregister(this);

        // Clears the add-client click listener that registerListeners sets on each resume.
        unregisterListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViewHolder must run first since every later step reads viewHolder; initCatalogsView
        // precedes initCustomersView so the customer adapter picks up the checked catalog dates;
        // initSearchView creates the searchViewManager that every reload reads. The progress view
        // stays visible until isItems reports.
        super.onViewCreated(view, savedInstanceState);

        initViewHolder();

        initCatalogsView();
        initCustomersView();
        initSearchView();
        initReminderFilterView();
        viewHolder.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The items are kept in fields so refreshOptionsMenu and refreshTagButton can change their
        // visibility later; until this runs they are null and both methods return early.
        inflater.inflate(R.menu.customers_list, menu);

        createClientBtn = menu.findItem(R.id.create_client);
        sortMenuBtn = menu.findItem(R.id.sort);
        tagMenuBtn = menu.findItem(R.id.tag);

        super.onCreateOptionsMenu(menu, inflater);
        refreshOptionsMenu();
    }

    private void refreshOptionsMenu() {
        if (createClientBtn == null || sortMenuBtn == null || tagMenuBtn == null) return;
        // Always hidden here; only refreshTagButton can show it again, when the customer adapter
        // has tags, which is why onResume calls refreshTagButton after this method.
        tagMenuBtn.setVisible(false);

        SettingsPreferences settingsPrefs = application.getSettingsPreferences();


        // Same permission check as refreshAddClientButton, so the menu item and the floating add
        // button agree on whether creation is allowed.
        boolean isClientCreationAllowed = settingsPrefs.isFunctionAvailable(
                "iscreatingcustomersalowed");

        boolean isClientCreationVisible = isClientCreationAllowed;
        createClientBtn.setVisible(isClientCreationVisible);
    }

    private void refreshTagButton() {
        if (tagMenuBtn == null) {
            return;
        }

        tagMenuBtn.setVisible(false);

        // Reads customerAdapter, which exists once onViewCreated has run.
        if (customerAdapter.hasTags()) {
            tagMenuBtn.setVisible(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both sort items go through onSortButtonClicked, which stores the type and reloads,
        // before logging the sort event.
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.create_client:
                onCreateClientButtonClicked();
                return true;
            case R.id.sort_by_distance:
                onSortButtonClicked(SalesPointDao.CustomersSortType.BY_DISTANCE);
                IntercomUtils.Event.sortedClients();
                return true;
            case R.id.sort_by_name:
                onSortButtonClicked(SalesPointDao.CustomersSortType.BY_NAME);
                IntercomUtils.Event.sortedClients();
                return true;
            case R.id.tag:
                onTagButtonClicked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // Listeners are registered first so a restored tutorial dialog gets its click handler
        // before anything else runs.
        super.onResume();
        registerListeners();

        // Asks for one fix, waiting up to 120000 ms with accuracy 100 under request id
        // "loc_for_sp"; the answer arrives in onLocationStateChangedListener, which reloads the
        // list.
        LocationPickInstructions instructions = new LocationPickInstructions();
        instructions.singleLocation = true;
        instructions.maxTimeToWait = 120000;
        instructions.accuracy=100;
        instructions.requestId = "loc_for_sp";
        locationTracker.listenForLocations(instructions, onLocationStateChangedListener);
        // Takes the tracker's last known location (called with 60000L) so this first reload can
        // already sort by distance; a later fix triggers another reload.
        currentLocation = locationTracker.getLastKnownLocation(60000L);
        refreshCustomersList();

        // Hides the watermark but leaves the progress view alone, because the reload above has not
        // answered yet.
        refreshEmptyListStateContainer(false, false);

        // Rebinds both hide managers to the current views, which are new objects when the view was
        // recreated while the managers survived.
        initFiltersShowHideManager().setView(viewHolder.filtersTopBar);
        initSearchBarShowHideManager().setView(viewHolder.searchViewBarLayout);

        attachScrollListener();

        refreshAddClientButton();

        refreshOptionsMenu();

        refreshTagButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (searchViewManager != null) {
            searchViewManager.saveInstanceState(outState);
            saveCustomerListPosition(outState);
        }

        outState.putString(SAVED_ARG_SORT_TYPE, currentSortType.toString());
        if (currentLocation != null) {
            outState.putDouble(SAVED_ARG_LATITUDE, currentLocation.getLatitude());
            outState.putDouble(SAVED_ARG_LONGITUDE, currentLocation.getLongitude());
        }

        outState.putInt(SAVED_ARG_FILTER_TASKS, filterTaskState);

        outState.putStringArrayList(SAVED_LIST_SELECTED_TAG_IDS, new ArrayList<>(selectedTagIds));

        outState.putBoolean(SAVED_IS_DIALOG_VISIBLE, isDialogVisible);
    }

    @Override
    public boolean onBackPressed() {
        // The tag dialog is treated as gone after back, so it is not dismissed again in onPause or
        // recorded as open.
        isDialogVisible = false;
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The customer adapter is disposed only here, while initCustomersView disposes an earlier
        // adapter when the view is rebuilt.
        super.onDestroy();
        if (customerAdapter != null) {
            customerAdapter.dispose();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (catalogAdapter != null) {
            catalogAdapter.onDestroy();
        }
        if (locationTracker != null) {
            locationTracker.dispose();
        }
        if (isDialogVisible && dialogBuilder != null) {
            dialogBuilder.dismiss();
        }
    }

    @Override
    public void onSearchClose() {
        refreshCustomersList();
    }

    @Override
    public void onSearchSubmit(String query) {
        refreshCustomersList();
        IntercomUtils.Event.searchedClient();
    }

    @Override
    public void onDatesChanged(List<Date> dates) {
        if (customerAdapter != null) {
            customerAdapter.setVisitDates(dates);
            customerAdapter.reloadItems(searchViewManager.getCommitedSearch(),
                    currentSortType, 50, selectedTagIds);
        }

        StatePreferences statePreferences = getStatePreferences();
        boolean isAnySalesPointContainsVisits
                = statePreferences.isAnySalesPointContainsVisits(true);

        boolean isTutorialDisplayed = statePreferences.isVisitsTutorialDialogDisplayed();

        if (!Utils.isCollectionEmpty(dates) &&
                (!isAnySalesPointContainsVisits || !isTutorialDisplayed)) {

            displayVisitsTutorialDialog();
        }

        IntercomUtils.Event.filteredSalesPointsByVisits();
    }

    /**
     * Marks the tutorial as seen only when its button is clicked, so a dialog closed another way
     * will still show again.
     */
    private final DialogInterface.OnClickListener onVisitsTutorialDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            getStatePreferences().setVisitsTutorialDialogDisplayed(true);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), CustomerDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("salesPointId",
                customerAdapter.getSalesPointId(position));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {

        if (totalItemCount == 0) {
            return;
        }

        if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 20)) {

            customerAdapter.loadMoreItems(searchViewManager.getCommitedSearch(),
                    currentSortType, 50, false);
        }

        initFiltersShowHideManager().onScroll(view, firstVisibleItem,
                visibleItemCount, totalItemCount);

        initSearchBarShowHideManager().onScroll(view, firstVisibleItem,
                visibleItemCount, totalItemCount);
    }

    @Override
    public void isItems(boolean loadSucceed) {
        refreshEmptyListStateContainer(loadSucceed, true);
    }

    @Override
    public void onItemsLoaded() {
        refreshAddClientButton();
        refreshTagButton();
        if (!isCustomersListPositionRestored) {
            restoreCustomerListPosition();
            isCustomersListPositionRestored = true;
        }

        if (customerAdapter.getCount() == 0) {
            initFiltersShowHideManager().showAggressive();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(viewHolder.addClientBtn)) {
            onCreateClientButtonClicked();
        }
    }

    /**
     * Plain string events are compared with "TASK_FLAGS_CHANGED"; a detached fragment (no
     * activity) ignores all events.
     */
    public void onEventMainThread(String event) {

        if (getActivity() == null) {
            return;
        }

        if (event != null && event.equals("TASK_FLAGS_CHANGED")) {
            refreshCustomersList();
        }
    }

    /**
     * Only the FINISHED state reloads, and the menu is refreshed too because synced settings
     * decide whether client creation is allowed.
     */
    public void onEventMainThread(SyncServiceEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (event.syncState == SyncState.FINISHED) {
            refreshCustomersList();
            refreshOptionsMenu();
        }
    }

    /**
     * Needs no activity check because both refresh methods return early while their menu items are
     * null.
     */
    public void onEventMainThread(UserSynced userSyncNotification) {
        refreshOptionsMenu();
        refreshTagButton();
    }

    @Override
    public void onTagsLoaded() {
        if (dialogBuilder != null && tagListAdapter != null) {

            dialogBuilder.setRowsToAdd(new TagFilterDialogFragment.RowsToAdd() {
                @Override
                public void rowsToAdd(LinearLayout row, LinearLayout buttonsRow) {
                    ListView listViews = new ListView(row.getContext());
                    listViews.setItemsCanFocus(true);
                    listViews.setAdapter(tagListAdapter);
                    setListViewHeightBasedOnChildren(listViews, tagListAdapter);
                    row.addView(listViews);
                    // The qualified name picks the fragment's buttonsRow field, which the
                    // rowsToAdd parameter of the same name hides.
                    buttonsRow.addView(CustomersListFragment.this.buttonsRow);
                }
            });
            isDialogVisible = true;
            dialogBuilder.show(getActivity().getFragmentManager(), "tag_filter_dialog");
        }
    }

    private void onTagButtonClicked() {
        // Each click builds a new dialog and tag adapter, seeded with the current tag selection,
        // checked catalog dates, location, task filter, committed search and sort type. Confirm
        // copies the adapter's selection into selectedTagIds and reloads, while dismiss closes the
        // dialog and keeps the old selection.
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.tag_filter_title));
        dialogBuilder = new TagFilterDialogFragment();
        dialogBuilder.setArguments(bundle);

        tagListAdapter = new TagListAdapter(getCustomActivity(), getObjectManager(),this);
        tagListAdapter.setSelectedTags(selectedTagIds);
        tagListAdapter.setVisitDates(catalogAdapter.getCheckedCatalogDates());
        tagListAdapter.setCurrentLocation(currentLocation);
        tagListAdapter.setTasksFilterState(filterTaskState);
        tagListAdapter.reloadItems(searchViewManager.getCommitedSearch(), currentSortType, 50);

        buttonsRow = TagFilterDialogFragment.getButtonsRowItem(getActivity());

        final View dismissBtn = buttonsRow.findViewById(R.id.fl_dismis_btn);
        final View confirmBtn = buttonsRow.findViewById(R.id.fl_confirm_btn);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.equals(confirmBtn)) {
                    selectedTagIds = tagListAdapter.getSelectedTagIds();
                    refreshCustomersList();
                    isDialogVisible = false;
                    dialogBuilder.dismiss();
                } else if (v.equals(dismissBtn)) {
                    isDialogVisible = false;
                    dialogBuilder.dismiss();
                }
            }
        };
        dismissBtn.setOnClickListener(onClickListener);
        confirmBtn.setOnClickListener(onClickListener);
    }

    /**
     * Gives the list a fixed height equal to the sum of all rows plus dividers, reusing one
     * convertView to measure each row. Example: 3 rows of 48 px with a 1 px divider give 144 + 2 =
     * 146.
     */
    private void setListViewHeightBasedOnChildren(ListView listViews, TagListAdapter tagListAdapter) {
        if (tagListAdapter == null) {
            return;
        }

        // The list's width is used with UNSPECIFIED mode, so rows are measured without a width
        // limit.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listViews.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        int totalHeight = 0;

        for (int i = 0; i < tagListAdapter.getCount(); i++) {
            view = tagListAdapter.getView(i, view, listViews);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listViews.getLayoutParams();
        // A list not yet attached has no layout params, so new match-parent params are created to
        // carry the height.
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        params.height = totalHeight + listViews.getDividerHeight() * (tagListAdapter.getCount() - 1);

        listViews.setLayoutParams(params);
    }


    private void initReminderFilterView() {
        // Users who are not manufacturer users get a max state of 3; the toggle then starts from
        // the restored filterTaskState.
        if (!getSettingsPreferences().getSettings().isManufacturerUser) {
            viewHolder.reminderBtn.setMaxState(3);
        }
        ViewsFactory.makePinMultiStateToggleButton(getSalesApplication(), viewHolder.reminderBtn);

        viewHolder.reminderBtn.setCurrentState(filterTaskState);

        // When neither pin photos nor tasks are enabled the filter is hidden and no listener is
        // attached, so filterTaskState keeps its restored value.
        if (!getSettingsPreferences().getSettings().isAllowedPinPhoto &&
                !getSettingsPreferences().getSettings().isTaskFunctionEnabled) {
            viewHolder.reminderFilterContainer.setVisibility(View.GONE);
            return;
        }
        viewHolder.reminderFilterContainer.setVisibility(View.VISIBLE);

        viewHolder.reminderBtn
                .setOnStateChangedListener(new MultiStateToggleButton.OnStateChangedListener() {
                    @Override
                    public void onStateChanged(int selectedState) {
                        // Each state change stores the new value, passes it to the adapter and
                        // reloads 50 rows with the current search, sort and tags.
                        filterTaskState = selectedState;
                        customerAdapter.setTasksFilterState(filterTaskState);
                        customerAdapter.reloadItems(searchViewManager.getCommitedSearch(),
                                currentSortType, 50, selectedTagIds);
                    }
                });
    }

    /**
     * Reattaches the OK handler to a tutorial dialog that the fragment manager restored, so a
     * click after recreation still marks the tutorial as seen.
     */
    private void registerListeners() {
        viewHolder.addClientBtn.setOnClickListener(this);
        AlertDialogFragment visitsTutorialDialog
                = (AlertDialogFragment) getActivity().getFragmentManager()
                .findFragmentByTag(DIALOG_TAG_VISITS_TUTORIAL);
        if (visitsTutorialDialog != null) {
            visitsTutorialDialog.setOnClickListener(onVisitsTutorialDialogClickListener);
        }
    }

    private void unregisterListeners() {
        viewHolder.addClientBtn.setOnClickListener(null);
    }

    /**
     * The location is stored even with no activity, so a later resume or reload uses it; the
     * reload is posted with runOnUiThread so the adapter work runs on the main thread.
     */
    private final LocationTracker.OnLocationStateChangedListener onLocationStateChangedListener = new LocationTracker.OnLocationStateChangedListener() {
        @Override
        public void onLocationGot(LocationTracker locationTracker, LocationPickInstructions instructions, Location location) {
            currentLocation = location;
            if (getActivity() == null || customerAdapter == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshCustomersList();
                }
            });
        }
    };

    private void refreshEmptyListStateContainer(boolean isItems, boolean isItemsReceived) {
        // With no answer yet, only the watermark is hidden; once items are received the progress
        // view goes away and the watermark shows exactly when there are no items.
        if (isItemsReceived) {
            viewHolder.progressView.setVisibility(View.GONE);
            if (isItems) {
                viewHolder.waterMarkContainer.setVisibility(View.GONE);
            }
            else {
                viewHolder.waterMarkContainer.setVisibility(View.VISIBLE);
            }
        }
        else {
            viewHolder.waterMarkContainer.setVisibility(View.GONE);
        }
    }

    /**
     * isSearchEntered is true when a committed search text exists. The add button shows only when
     * creation is allowed, no catalog is checked, the search is blank and filterTaskState is 0.
     */
    private void refreshAddClientButton() {
        boolean isCustomerCreationAllowed = getSettingsPreferences().isFunctionAvailable(
                "iscreatingcustomersalowed");
        // Reads catalogAdapter and searchViewManager, so it may only run after onViewCreated has
        // built them.
        boolean isCatalogChecked = catalogAdapter.isCheckedCatalogs();
        boolean isSearchEntered = !Utils.isStringEmpty(searchViewManager.getCommitedSearch());
        if (!isCustomerCreationAllowed || isCatalogChecked || isSearchEntered ||
                filterTaskState != 0) {
            viewHolder.addClientBtn.setVisibility(View.GONE);
        }
        else {
            viewHolder.addClientBtn.setVisibility(View.VISIBLE);
        }
    }

    private void restoreInstanceState() {
        // Missing values fall back to BY_NAME, task state 0 and an empty tag list; the location is
        // rebuilt with an empty provider string from the saved coordinates.
        if (savedInstanceState == null) {
            return;
        }

        // valueOf needs the saved name to match an enum constant exactly, which holds because
        // onSaveInstanceState writes toString of the same enum.
        currentSortType = SalesPointDao.CustomersSortType.valueOf(
                savedInstanceState.getString(SAVED_ARG_SORT_TYPE,
                        SalesPointDao.CustomersSortType.BY_NAME.toString()));

        if (savedInstanceState.containsKey(SAVED_ARG_LONGITUDE)) {
            currentLocation = new Location("");
            currentLocation.setLatitude(savedInstanceState.getDouble(SAVED_ARG_LATITUDE));
            currentLocation.setLongitude(savedInstanceState.getDouble(SAVED_ARG_LONGITUDE));
        }

        filterTaskState = savedInstanceState.getInt(SAVED_ARG_FILTER_TASKS);

        isDialogVisible = savedInstanceState.getBoolean(SAVED_IS_DIALOG_VISIBLE);

        selectedTagIds = savedInstanceState.getStringArrayList(SAVED_LIST_SELECTED_TAG_IDS);
        if(selectedTagIds == null) {
            selectedTagIds = new ArrayList<>();
        }
    }

    private void onSortButtonClicked(SalesPointDao.CustomersSortType sortType) {
        // Changing the sort keeps the search, tags and row count that refreshCustomersList
        // applies.
        currentSortType = sortType;
        refreshCustomersList();
    }

    /**
     * Holds the view references looked up once per created view; findViews casts each id to the
     * type the rest of the fragment expects.
     */
    private class ViewHolder {
        private TwoWayView catalogsTWV;
        private ListView customersLV;
        private View waterMarkContainer;
        private LinearLayout searchViewBarLayout;
        private SearchView searchView;
        private View addClientBtn;
        private View progressView;
        private MultiStateToggleButton reminderBtn;
        private View reminderFilterContainer;
        private View filtersTopBar;

        private void findViews(View root) {
            catalogsTWV = (TwoWayView) root.findViewById(R.id.twv_catalogs_list);
            customersLV = (ListView) root.findViewById(R.id.list);
            waterMarkContainer = root.findViewById(R.id.ll_watermark_container);
            searchViewBarLayout = (LinearLayout) root.findViewById(R.id.ll_search_view_layout);
            searchView = (SearchView) root.findViewById(R.id.sv_search);
            addClientBtn = root.findViewById(R.id.btn_add_client);
            progressView = root.findViewById(R.id.pb_progress);
            reminderBtn = (MultiStateToggleButton) root.findViewById(R.id.reminder_filter_btn);
            reminderFilterContainer = root.findViewById(R.id.reminder_filter_container);
            filtersTopBar = root.findViewById(R.id.filters_top_bar);
        }
    }

    private void initViewHolder() {
        viewHolder.findViews(getView());
    }

    private void initCatalogsView() {
        catalogAdapter = new SalesPointsCatalogAdapter(getCustomActivity());
        catalogAdapter.setOnDatesChangedListener(this);
        viewHolder.catalogsTWV.setAdapter(catalogAdapter);
    }

    private void initCustomersView() {
        // A recreated view gets a new adapter, so the old one is disposed first.
        if (customerAdapter != null) {
            customerAdapter.dispose();
        }
        customerAdapter = new CustomerListAdapter(getCustomActivity(), getObjectManager(),
                R.layout.fragment_customer_list);
        customerAdapter.setShowMiles(application
                .getConfigurationPreferences()
                .isDistanceUnitsIsMiles());
        customerAdapter.setOnItemsLoadedListener(this);
        customerAdapter.setCurrentLocation(currentLocation);
        customerAdapter.setTasksFilterState(filterTaskState);
        customerAdapter.setShowDetailsLine(getSettingsPreferences().getSettings().isShowMoreSalesPointInfoInList);

        viewHolder.customersLV.setAdapter(customerAdapter);
        viewHolder.customersLV.setOnItemClickListener(this);

        // Seeds the new adapter with the dates of the currently checked catalogs so the first load
        // honors them.
        if (catalogAdapter != null) {
            customerAdapter.clearItems();
            customerAdapter.setVisitDates(catalogAdapter.getCheckedCatalogDates());
        }
    }

    private void refreshCustomersList() {
        // Returns early before onViewCreated has built the adapter.
        if (customerAdapter == null) return;

        // Reloads at least 50 rows, or as many as are already loaded so paging is not lost: with
        // 120 rows loaded the reload asks for 120. Any selected tag raises the count to
        // Integer.MAX_VALUE so every matching row loads.
        int selectCount = 50;
        if (customerAdapter.getCount() > selectCount) {
            selectCount = customerAdapter.getCount();
        }

        customerAdapter.setCurrentLocation(currentLocation);
        int count = Utils.isCollectionEmpty(selectedTagIds) ? selectCount : Integer.MAX_VALUE;
        customerAdapter.reloadItems(searchViewManager.getCommitedSearch(), currentSortType,
                count, selectedTagIds);
    }

    private void saveCustomerListPosition(Bundle outState) {
        // Stores the first visible row index under "idx" and that row's top offset under "pos";
        // with no child rows the offset is 0. Example: row 30 scrolled up 12 px saves 30 and -12.
        final int listIndex = viewHolder.customersLV.getFirstVisiblePosition();
        final View listItemView = viewHolder.customersLV.getChildAt(0);
        final int listItemTop = listItemView != null ? listItemView.getTop() : 0;

        outState.putInt("idx", listIndex);
        outState.putInt("pos", listItemTop);
    }

    private void restoreCustomerListPosition() {
        // Uses the Bundle kept from onCreate; on a fresh start there is nothing to restore.
        if (savedInstanceState != null) {
            viewHolder.customersLV.setSelectionFromTop(savedInstanceState.getInt("idx"), savedInstanceState.getInt("pos"));
        }
    }

    private void initSearchView() {
        // The committed search is restored before setSearchable, so the first reload already
        // filters by it.
        searchViewManager = new SearchViewManager(getActivity(), viewHolder.searchView);

        searchViewManager.restoreInstanceState(savedInstanceState);
        searchViewManager.setSearchable(this);
    }

    private void attachScrollListener() {
        viewHolder.customersLV.setOnScrollListener(this);
    }

    private void onCreateClientButtonClicked() {
        startActivity(new Intent(getActivity(), ClientModifyActivity.class));
    }

    private void displayVisitsTutorialDialog() {
        // Returns if a dialog with this tag already exists, including one restored after
        // recreation. The dialog can't be cancelled, so it closes only by its OK button, which
        // marks it as seen.
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        AlertDialogFragment dialog
                = (AlertDialogFragment) fragmentManager.findFragmentByTag(DIALOG_TAG_VISITS_TUTORIAL);
        if (dialog != null) {
            return;
        }

        getStatePreferences();

        Bundle args = new Bundle();
        args.putString("title", getString(R.string.vizits));
        args.putString("message", getString(R.string.visits_tutorial));
        args.putString("btn_positive", getString(R.string.ok));

        dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.show(getActivity().getFragmentManager(), DIALOG_TAG_VISITS_TUTORIAL);
        dialog.setOnClickListener(onVisitsTutorialDialogClickListener);
    }
}
