/*
 * Shows the list items of one form filling for a sales point and lets the user fill editable
 * fields inline, filter, search, scan barcodes, sort, and then send or delete the filling. On each
 * resume a DataLoader finds or creates the FormFilling and reads its Form on a background thread,
 * and onDataLoaded then starts FiltersLoader and FormListItemsLoader. FormListItemsLoader reads
 * items LIMIT at a time, and onFormListItemsLoaded appends each page and requests the next until a
 * page adds nothing. Inline edits change the in-memory loadedData.formFilling, which is written to
 * the database when an item is opened, on back, on state save and on send. Filter selections, the
 * committed search query and currentSortType are shared inputs to every reload, and each reload
 * resets offset to 0.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.FormListItemActivity;
import net.jalraro.eorder2.behavior.Searchable;
import net.jalraro.eorder2.broadcast.LocationReceiver;
import net.jalraro.eorder2.data.dao.FormListItemDao;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;
import net.jalraro.eorder2.manager.SearchViewManager;
import net.jalraro.eorder2.manager.ShowHideViewManager;
import net.jalraro.eorder2.misc.AdvancedToast;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.tool.BarcodeScanner;
import net.jalraro.eorder2.ui.adapter.FiltersAdapter;
import net.jalraro.eorder2.ui.adapter.FormListItemsAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FieldUtils;
import net.jalraro.eorder2.util.FormFillingUtils;
import net.jalraro.eorder2.util.FormUtils;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.MapUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.job.SendFormFillingJob;

/**
 * The fragment is retained across configuration changes (setRetainInstance in onCreate), so fields
 * such as currentSortType, loadedFilters and isFiltersLoaded survive activity recreation while the
 * views are rebuilt in onCreateView.
 */
public class ListedFormItemsFragment extends BaseFragment implements Searchable, BarcodeScanner.OnBarcodeScanningActionChangedListener, View.OnClickListener {

    /**
     * Argument keys: onCreate requires at least one of the three to be non-empty. A filling id
     * opens that filling; otherwise the form and sales point ids select the latest NEW filling or
     * lead to a new one.
     */
    public static final String EXTRA_LISTED_FORM_ID = "formid";
    public static final String EXTRA_SALES_POINT_ID = "salespointid";
    public static final String EXTRA_LISTED_FORM_FILLING_ID = "formfillingid";
    private static final String DIALOG_DELETE_TAG = ListedFormItemsFragment.class.getSimpleName() + "DeleteConfirmation";
    /**
     * SharedPreferences file holding the sort choice per form, under the key "sort_" plus the form
     * id, with the value "name" or "default".
     */
    private static final String PREFERENCES_NAME = "listed_form_items_fragment";

    /**
     * Request code for FormListItemActivity in create mode; onActivityResult hands any other
     * request code to the barcode scanner.
     */
    private static final int REQUEST_ID_FORM_LIST_ITEM_CREATE = 2473;
    /**
     * Bundle keys for the committed search query and for whether a scan result still awaits
     * action; both are restored in onViewCreated.
     */
    public static final String SAVED_QUERY = "savedquery";
    public static final String SAVED_IS_TOAST_ACTIVE = "istoastactive";

    /**
     * Page size for FormListItemsLoader; offset grows by this amount after each page that added
     * items.
     */
    private static final int LIMIT = 5;

    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Replaced as a whole by onDataLoaded. Its fields start as null, so code that can run before
     * the first load checks formFilling for null.
     */
    private LoadedDada loadedData = new LoadedDada();
    /**
     * Cache of the last filter result; together with isFiltersLoaded it lets onDataLoaded reuse
     * the filters instead of querying again on a later resume.
     */
    private LoadedFilters loadedFilters = new LoadedFilters();
    private boolean isFiltersLoaded = false;
    /**
     * Kept so that initSearchView can restore the SearchViewManager state from the latest bundle.
     */
    private Bundle savedInstanceState = null;

    private FormListItemsLoader formListItemsLoader;
    private SharedPreferences prefs;
    private ShowHideViewManager filtersBarHidingManager;
    /**
     * Maps a filter field id to its selected value; passed to every item query and filter query
     * and kept across reloads.
     */
    private Map<String, String> selectedFieldValues = new HashMap<>();
    private FiltersAdapter filtersAdapter;
    private FormListItemsAdapter formListItemsAdapter;
    private SearchViewManager searchViewManager;
    private ShowHideViewManager searchActionBarHidingManager;
    private FormListItemDao.FormListItemsSortType currentSortType;
    /**
     * Set when a scan succeeds and cleared once the result opens an item or the create action is
     * taken. While it is set, an empty result offers to create an item and a single result opens
     * that item.
     */
    private boolean barcodeScanned = false;
    private BarcodeScanner barcodeScanner;
    /**
     * All items of the pages loaded so far, in load order; also the source of the default values
     * written into the filling.
     */
    private List<FormListItem> formListItems = new ArrayList<>();
    /**
     * Offset of the page being loaded; every new query resets it to 0 and clears formListItems.
     */
    private int offset = 0;
    /**
     * Scroll position captured when an item is opened and reapplied after page loads, so the list
     * keeps its place when the user returns.
     */
    private int currentYScrollViewPosition = 0;

    /**
     * Action of the not-found toast: starts item creation with the scanned code, then clears the
     * flag so later loads do not repeat the barcode handling.
     */
    private final View.OnClickListener onCreateFormListItemByBarcodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCreateNewListItemButtonClicked(true);
            barcodeScanned = false;
        }
    };

    /**
     * Passes the ScrollView's vertical offset to both show/hide managers so that the search bar
     * and the filters bar react to scrolling. The guard covers calls made after the fragment has
     * lost its activity or before the views exist.
     */
    private final ViewTreeObserver.OnScrollChangedListener onScrollChangeListener = new ViewTreeObserver.OnScrollChangedListener() {

        @Override
        public void onScrollChanged() {
            if (getActivity() == null || viewHolder.scrollView == null) {
                return;
            }
            int y = viewHolder.scrollView.getScrollY(); //for verticalScrollView
            if (searchActionBarHidingManager != null) {
                searchActionBarHidingManager.onScrollWithCoordinates(getActivity(), y);
            }
            if (filtersBarHidingManager != null) {
                filtersBarHidingManager.onScrollWithCoordinates(getActivity(), y);
            }
        }
    };

    private final FormListItemsAdapter.OnFormListItemClickListener onFormListItemClickListener = new FormListItemsAdapter.OnFormListItemClickListener() {
        @Override
        public void onFormListItemClicked(String formListItemId) {

            // Saved before leaving, so onFormListItemsLoaded can scroll back when the reload in
            // onResume fills the list again.
            currentYScrollViewPosition = viewHolder.scrollView.getScrollY();

            // Defaults are applied for the items loaded so far and the filling is stored, so that
            // FormListItemActivity, which receives only ids, reads a filling that includes the
            // current edits. A filling with a null state counts as not SENT here.
            FormFillingUtils.fillFormFillingWithDefaultValues(loadedData.formFilling, formListItems);

            //we don't want to update formFilling in SENT state.
            if (loadedData.formFilling.getState() == null || !EnumSet.of(Order.State.SENT).contains(loadedData.formFilling.getState())) {
                getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(loadedData.formFilling);
            }

            Intent intent = new Intent(getContext(), FormListItemActivity.class);
            intent.putExtra("formfillingid", loadedData.formFilling.getFormFillingId());
            intent.putExtra("formlistitemid", formListItemId);
            getActivity().startActivity(intent);
        }
    };

    private final FormListItemsAdapter.OnFormListItemEditFieldChangedListener onFormListItemEditFieldChangedListener = new FormListItemsAdapter.OnFormListItemEditFieldChangedListener() {
        @Override
        public void onFormListItemEditFieldChanged(String formListItemId, Form.Field field, String value) {
            // A null value means the field was cleared. The item leaves filledFormListItemIds only
            // if it had edit-in-list values before the removal and has none after it; all its
            // values are then removed from the filling as well. For example, an item with two
            // filled edit-in-list fields stays listed when one is cleared and leaves the list when
            // the second is cleared.
            if (value == null) {

                //is used to check if the formlistitemid is no longer needed in filledFormListItemIds list (will be updated in the db).
                boolean isFormListItemNeededInTheForm = FormFillingUtils.containsEditInListValues(loadedData.formFilling, formListItemId, loadedData.editInListFields);
                loadedData.formFilling = FormFillingUtils.removeValue(loadedData.formFilling, field, formListItemId);
                if (isFormListItemNeededInTheForm && !FormFillingUtils.containsEditInListValues(loadedData.formFilling, formListItemId, loadedData.editInListFields)) {
                    FormFillingUtils.removeFormFillingValuesByFormListItemId(loadedData.formFilling.getValues(), formListItemId);
                    loadedData.filledFormListItemIds.remove(formListItemId);
                }
            } else {
                // A non-null value inserts or replaces this field's value for the item and marks
                // the item as filled, adding its id at most once.
                loadedData.formFilling = FormFillingUtils.insertOrReplaceValue(loadedData.formFilling, field, formListItemId, value);
                if (!loadedData.filledFormListItemIds.contains(formListItemId)) {
                    loadedData.filledFormListItemIds.add(formListItemId);
                }
            }
        }
    };
    /**
     * Applies a filter choice and reloads both the items and the filter values, because the values
     * offered depend on the current selections.
     */
    private FiltersAdapter.OnFilterClickListener onFilterClickListener = new FiltersAdapter.OnFilterClickListener() {

        @Override
        public void onFilterClicked(FiltersAdapter.SelectedFilter filter) {
            if (formListItemsLoader == null) {
                return;
            }
            // A selectedValuePosition of -1 clears the filter. firstSelectedFilterId keeps the
            // first filter chosen while it stays set; clearing that filter resets it, and the next
            // selection then becomes the first.
            if (filter.selectedValuePosition == -1) {
                selectedFieldValues.remove(filter.filter.id);
                if (filter.filter.id.equals(firstSelectedFilterId)) {
                    firstSelectedFilterId = null;
                }
            } else {
                selectedFieldValues.put(filter.filter.id, filter.selectedValue);
                if (firstSelectedFilterId == null) {
                    firstSelectedFilterId = filter.filter.id;
                }
            }

            // The adapter is emptied at once, so rows from the old query are not shown while the
            // first page of the new one loads.
            formListItemsAdapter.setFormListItems(null);
            formListItemsLoader.setFieldValues(selectedFieldValues);
            offset = 0;
            formListItems.clear();
            executeLoader(selectedFieldValues, getCurrentSearchQuery(), offset);
            new FiltersLoader().execute();
        }
    };

    /**
     * Id of the first selected filter that is still set; FiltersLoader receives it along with the
     * selections. Null when no such filter is set.
     */
    private String firstSelectedFilterId;

    /**
     * Throws IllegalArgumentException when arguments are missing or all three ids are empty. The
     * sort type is set only while it is null, so a retained instance keeps its current sort.
     * Otherwise it is read from prefs by form id: only "name" gives BY_NAME, and any other value
     * or a missing form id gives BY_DEFAULT.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        this.savedInstanceState = savedInstanceState;
        // The scanner reports results through onActivityResult and then
        // onBarcodeScanningActionChanged.
        barcodeScanner = new BarcodeScanner(this);

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("arguments not set");
        }

        if (StringUtils.isEmpty(args.getString(EXTRA_LISTED_FORM_FILLING_ID)) &&
                StringUtils.isEmpty(args.getString(EXTRA_LISTED_FORM_ID)) &&
                StringUtils.isEmpty(args.getString(EXTRA_SALES_POINT_ID))) {
            throw new IllegalArgumentException("arguments not set");
        }

        prefs = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (currentSortType == null) {
            currentSortType = FormListItemDao.FormListItemsSortType.BY_DEFAULT;
            String sort = Utils.isStringEmpty(args.getString(EXTRA_LISTED_FORM_ID)) ? "default" : prefs.getString("sort_" + args.getString(EXTRA_LISTED_FORM_ID), "default");
            if (sort.equals("name")) {
                currentSortType = FormListItemDao.FormListItemsSortType.BY_NAME;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Besides the query and the pending-scan flag, focus is cleared and the filling is stored,
        // so edits are persisted when the activity may be destroyed.
        super.onSaveInstanceState(outState);
        if (searchViewManager != null) {
            outState.putString(SAVED_QUERY, searchViewManager.getCommitedSearch());
            searchViewManager.saveInstanceState(outState);
        }
        outState.putBoolean(SAVED_IS_TOAST_ACTIVE, barcodeScanned);
        removeFocusInLayout();
        saveCurrentFormFilling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initSearchView, called from onViewCreated, restores the search state from the bundle
        // kept here.
        this.savedInstanceState = savedInstanceState;
        View v = inflater.inflate(R.layout.fragment_formlistitems, container, false);
        viewHolder.prepare(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initSearchView must run first, because the restore below uses searchViewManager.
        initSearchView();

        if (savedInstanceState != null) {
            searchViewManager.setCommitedSearch(savedInstanceState.getString(SAVED_QUERY), true);
            barcodeScanned = savedInstanceState.getBoolean(SAVED_IS_TOAST_ACTIVE);
            // A scan that was still awaiting action before recreation shows the not-found prompt
            // again.
            if (barcodeScanned) {
                showAddNewFormListItemWindow();
            }
        }

        // The views are recreated on each onCreateView, so the adapters and the scroll listener
        // are attached to the new views here every time.
        filtersBarHidingManager = new ShowHideViewManager(viewHolder.filtersBar, 1);
        filtersAdapter = new FiltersAdapter(viewHolder.filtersContainer);
        filtersAdapter.setOnFilterClickListener(onFilterClickListener);
        formListItemsAdapter = new FormListItemsAdapter(viewHolder.listLayout, getActivity());
        formListItemsAdapter.setOnFormListItemClickListener(onFormListItemClickListener);
        formListItemsAdapter.setOnFormListItemEditFieldChangedListener(onFormListItemEditFieldChangedListener);
        viewHolder.scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangeListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the filling and the form from the database, so changes made in
        // FormListItemActivity appear on return. The search bar manager is created once and
        // pointed at the current search bar view.
        offset = 0;
        formListItems.clear();
        new DataLoader().execute();
        initSearchBarShowHideManager().setView(viewHolder.searchViewBarLayout);
    }

    @Override
    public void onPause() {
        // The sort is stored per form only when a form id argument exists; when the screen is
        // opened by filling id alone, nothing is stored. onSortButtonClicked already writes the
        // same value as soon as the sort changes.
        if (prefs != null && currentSortType != null && !Utils.isStringEmpty(getArguments().getString(EXTRA_LISTED_FORM_ID))) {
            SharedPreferences.Editor editor = prefs.edit();
            switch (currentSortType) {
                case BY_NAME:
                    editor.putString("sort_" + getArguments().getString(EXTRA_LISTED_FORM_ID), "name");
                    break;
                default :
                    editor.putString("sort_" + getArguments().getString(EXTRA_LISTED_FORM_ID), "default");
                    break;
            }
            editor.apply();
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(viewHolder.barcodeBtn)) {
            barcodeScanner.startScanning();
        }
    }

    @Override
    public void onSearchClose() {
        offset = 0;
        formListItems.clear();
        executeLoader(selectedFieldValues, null, offset);
    }

    @Override
    public void onSearchSubmit(String searchQuery) {
        offset = 0;
        formListItems.clear();
        executeLoader(selectedFieldValues, searchQuery, offset);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.listedformitems_menu, menu);

        menu.findItem(R.id.menu_item_sort).setVisible(loadedData.formFilling != null && !EnumSet.of(Order.State.SENT).contains(loadedData.formFilling.getState()));
        menu.findItem(R.id.menu_item_overflow).setVisible(loadedData.formFilling != null && !EnumSet.of(Order.State.SENT).contains(loadedData.formFilling.getState()));
        menu.findItem(R.id.menu_item_send).setVisible(loadedData.formFilling != null && !EnumSet.of(Order.State.SENT).contains(loadedData.formFilling.getState()));
        menu.findItem(R.id.menu_item_delete).setVisible(loadedData.formFilling != null && !EnumSet.of(Order.State.SENT, Order.State.SENDING).contains(loadedData.formFilling.getState()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_create:
                // Creating from the menu never passes the search text as a barcode.
                onCreateNewListItemButtonClicked(false);
                return true;
            case R.id.menu_item_delete:
                onDeleteButtonClicked();
                return true;
            case R.id.menu_item_send:
                onSendButtonClicked();
                return true;
            case R.id.sort_by_default:
                onSortButtonClicked(FormListItemDao.FormListItemsSortType.BY_DEFAULT);
                return true;
            case R.id.sort_by_name:
                onSortButtonClicked(FormListItemDao.FormListItemsSortType.BY_NAME);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onLeaving() {
        super.onLeaving();

        Bundle args = getArguments();
        if (!StringUtils.isEmpty(args.getString(EXTRA_LISTED_FORM_ID))) {
            FormFilling formFilling = getObjectManager().getHelper().getFormFillingDao().getLastFormFilling(args.getString(EXTRA_LISTED_FORM_ID), args.getString(EXTRA_SALES_POINT_ID), Order.State.NEW);
            //delete an empty form filling
            if (formFilling != null && CollectionUtils.isEmpty(formFilling.getValues())) {
                getObjectManager().getHelper().getFormFillingDao().deleteFullFormFilling(formFilling.getFormFillingId());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful creation reloads the list from the first page; a cancelled creation
        // leaves the list as it is. The reload is skipped if no loader has run yet.
        if (requestCode == REQUEST_ID_FORM_LIST_ITEM_CREATE) {
            if (resultCode == Activity.RESULT_OK) {
                if (formListItemsLoader != null) {
                    offset = 0;
                    formListItems.clear();
                    executeLoader(selectedFieldValues, getCurrentSearchQuery(), offset);
                }
            }
        } else {
            barcodeScanner.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBarcodeScanningActionChanged(int resultCode, BarcodeScanner.ScanningStatus scanningStatus, BarcodeScanner.ScanningResult result) {
        // A successful scan submits its content as the search query. With barcodeScanned set,
        // onFormListItemsLoaded then either opens a single match or offers to create an item.
        if (scanningStatus == BarcodeScanner.ScanningStatus.SUCCESS) {
            barcodeScanned = true;
            viewHolder.searchView.setQuery(result.content, true);
            viewHolder.searchView.setIconified(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Pending edits are stored before the base class handles back.
        removeFocusInLayout();
        saveCurrentFormFilling();
        return super.onBackPressed();
    }

    /**
     * Choosing the current sort does nothing. A new sort is stored at once and the list reloads
     * from offset 0, since pages read under different sort orders cannot be combined.
     */
    private void onSortButtonClicked(FormListItemDao.FormListItemsSortType sortType) {
        if (currentSortType.equals(sortType)) {
            return;
        }
        currentSortType = sortType;
        if (prefs != null && currentSortType != null && !Utils.isStringEmpty(getArguments().getString(EXTRA_LISTED_FORM_ID))) {
            SharedPreferences.Editor editor = prefs.edit();
            switch (currentSortType) {
                case BY_NAME:
                    editor.putString("sort_" + getArguments().getString(EXTRA_LISTED_FORM_ID), "name");
                    break;
                default :
                    editor.putString("sort_" + getArguments().getString(EXTRA_LISTED_FORM_ID), "default");
                    break;
            }
            editor.apply();
        }
        formListItemsAdapter.setFormListItems(null);
        formListItemsLoader.setFieldValues(selectedFieldValues);
        offset = 0;
        formListItems.clear();
        executeLoader(selectedFieldValues, getCurrentSearchQuery(), offset);
    }

    /**
     * Returns null rather than an empty string when nothing is committed, so the DAO receives no
     * query.
     */
    private String getCurrentSearchQuery() {
        return (searchViewManager != null && !Utils.isStringEmpty(searchViewManager.getCommitedSearch())) ? searchViewManager.getCommitedSearch() : null;
    }

    /**
     * Creates the manager on the first call, which is the first resume, and returns the same
     * instance afterwards.
     */
    public ShowHideViewManager initSearchBarShowHideManager() {
        if (searchActionBarHidingManager == null) {
            searchActionBarHidingManager = new ShowHideViewManager(viewHolder.searchViewBarLayout, 2);
        }
        return searchActionBarHidingManager;
    }

    /**
     * Connects the search view, the barcode button and the scanner callbacks to this fragment, and
     * restores the manager state from the last view bundle.
     */
    private void initSearchView() {
        searchViewManager = new SearchViewManager(getActivity(), viewHolder.searchView);
        searchViewManager.restoreInstanceState(savedInstanceState);
        searchViewManager.setSearchable(this);
        viewHolder.barcodeBtn.setOnClickListener(this);
        barcodeScanner.setOnBarcodeScanningActionChangedListener(this);
    }

    /**
     * Any running loader is cancelled first; a cancelled AsyncTask skips onPostExecute, so results
     * from an older query or offset never reach onFormListItemsLoaded. Nothing loads until a
     * filling exists. The form and sales point ids come from the loaded filling, not from the
     * arguments.
     */
    private void executeLoader(Map<String, String> fieldValues, String searchQuery, int offset) {
        if (formListItemsLoader != null) {
            formListItemsLoader.cancel(true);
        }

        if (loadedData == null || loadedData.formFilling == null) {
            return;
        }

        formListItemsLoader = new FormListItemsLoader(getSalesApplication(), loadedData.formFilling.getFormId(), loadedData.formFilling.getSalesPointId(), searchQuery, offset);
        if (fieldValues != null) {
            formListItemsLoader.setFieldValues(fieldValues);
        }
        formListItemsLoader.execute();
    }

    private void removeFocusInLayout() {
        if (getActivity() != null) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    }

    /**
     * Stores the in-memory filling unless it is SENT, after adding default values for the items
     * loaded so far. It is called on back, on state save and on send.
     */
    private void saveCurrentFormFilling() {
        if (loadedData != null && loadedData.formFilling != null) {
            if (!EnumSet.of(Order.State.SENT).contains(loadedData.formFilling.getState())) {
                FormFillingUtils.fillFormFillingWithDefaultValues(loadedData.formFilling, formListItems);
                getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(loadedData.formFilling);
            }
        }
    }

    /**
     * Runs on the main thread for each finished page. A page at offset 0 starts a fresh list,
     * clearing whatever a cancelled query had added.
     */
    public void onFormListItemsLoaded(List<FormListItem> list) {
        if (offset == 0) {
            formListItems.clear();
            formListItemsAdapter.setFormListItems(null);
            formListItemsAdapter.notifyDataSetChanged();
        }

        int oldSize = formListItems.size();

        if (list != null) {
            formListItems.addAll(list);
        }

        int currentSize = formListItems.size();

        // The empty view and the barcode prompt depend on the accumulated list, so the not-found
        // prompt appears only when the first page is empty while a scan is pending.
        if (Utils.isCollectionEmpty(formListItems)) {
            viewHolder.emptyListView.setVisibility(View.VISIBLE);
            if (barcodeScanned) {
                showAddNewFormListItemWindow();
            }
        } else {
            viewHolder.emptyListView.setVisibility(View.GONE);
        }

        // A scanned code that matches exactly one item opens that item. The flag is cleared first,
        // so the reload on return does not open it again.
        if (barcodeScanned && formListItems.size() == 1 && list != null && list.get(0) != null) {
            barcodeScanned = false;
            onFormListItemClickListener.onFormListItemClicked(list.get(0).formListItemId);
        }
        formListItemsAdapter.setFilledFormListItemIds(loadedData.filledFormListItemIds);
        formListItemsAdapter.setFormListItems(formListItems);

        // The saved position is applied only once the content is at least that tall; a page that
        // leaves the content shorter keeps the current position, and a later, taller page applies
        // it.
        if (viewHolder.scrollView != null && viewHolder.scrollView.getChildAt(0) != null && viewHolder.scrollView.getChildAt(0).getHeight() >= currentYScrollViewPosition) {
            viewHolder.scrollView.scrollTo(0, currentYScrollViewPosition);
        }

        // Paging continues while pages add items and stops on a null or empty page. Example: 12
        // matching items load at offsets 0, 5 and 10 with 5, 5 and 2 items; offset 15 then returns
        // nothing and loading stops.
        if (oldSize < currentSize) {
            formListItemsAdapter.notifyDataSetChangedSoft();
            offset += LIMIT;
            executeLoader(selectedFieldValues, getCurrentSearchQuery(), offset);
        }
    }

    /**
     * Shows a toast for 5000 ms whose action starts creation with the scanned code; focus is
     * cleared first.
     */
    private void showAddNewFormListItemWindow() {
        removeFocusInLayout();
        AdvancedToast.makeText(getActivity(),
                5000L,
                getString(R.string.form_list_item_not_found),
                getString(R.string.create_new_form_list_item),
                onCreateFormListItemByBarcodeListener).show();
    }

    /**
     * Accepts a location only for the filling shown, matched by filling id. The location is kept
     * in memory and reaches the database on the next save.
     */
    public void onEventMainThread(LocationReceivedEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (loadedData.formFilling == null) {
            return;
        }

        if (!loadedData.formFilling.getFormFillingId().equals(event.id)) {
            return;
        }

        loadedData.formFilling.setLocation(new SmartLocation(event.location));
    }

    /**
     * Refuses to send a filling without filled items or with required fields missing. Otherwise it
     * marks the filling SENDING with a new sent date and no error; saveCurrentFormFilling skips
     * only SENT, so that state is stored.
     */
    private void onSendButtonClicked() {
        removeFocusInLayout();

        if (CollectionUtils.isEmpty(loadedData.filledFormListItemIds)) {
            Toast.makeText(getContext(), R.string.cant_sent_empty_document, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!FormFillingUtils.allRequiredFieldsAreFilled(loadedData.form, loadedData.formFilling)) {
            Toast.makeText(getContext(), R.string.not_all_required_fields_are_filled, Toast.LENGTH_SHORT).show();
            return;
        }

        loadedData.formFilling.setState(Order.State.SENDING);
        loadedData.formFilling.setErrorMessage(null);
        loadedData.formFilling.setSentDate(new Date());

        // The save and the job enqueue run inside one transaction on the helper's writable
        // database, which is marked successful only after both return; endTransaction in finally
        // rolls it back otherwise. The screen then closes.
        SQLiteDatabase database = getObjectManager().getHelper().getWritableDatabase();
        database.beginTransactionNonExclusive();
        try {

            if (getSalesApplication().getSettingsPreferences().getSettings().isAdvancedLogging) {
                IntercomUtils.Event.pressedFormFillingSend(loadedData.formFilling);
            }

            saveCurrentFormFilling();
            getSuspendableJobManager().addJob(new SendFormFillingJob(loadedData.formFilling));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        Toast.makeText(getContext(), R.string.sending, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    /**
     * Asks for confirmation first. On the positive button it deletes the filling, then the image
     * files referenced by its in-memory values, and closes the activity. Does nothing before a
     * filling is loaded or without an activity.
     */
    private void onDeleteButtonClicked() {
        if (loadedData.formFilling == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.order_delete_title));
        args.putString("message", getString(R.string.order_delete_message));
        args.putString("btn_negative", getString(R.string.no));
        args.putString("btn_positive", getString(R.string.yes));
        dialog.setArguments(args);
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    getObjectManager().getHelper().getFormFillingDao().deleteFullFormFilling(loadedData.formFilling.getFormFillingId());
                    FormFillingUtils.removeImageFilesByFormFillings(FieldUtils.generateMapOfFields(loadedData.form.getFields()), loadedData.formFilling.getValues());
                    Toast.makeText(getContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            }
        });

        dialog.show(getActivity().getFragmentManager(), DIALOG_DELETE_TAG);
    }

    /**
     * Opens FormListItemActivity in create mode for the filling's form and sales point. The
     * parameter, which hides the field, decides whether the committed search is passed as the
     * barcode. The result comes back under REQUEST_ID_FORM_LIST_ITEM_CREATE.
     */
    private void onCreateNewListItemButtonClicked(boolean barcodeScanned) {
        if (loadedData.formFilling == null) {
            return;
        }
        Intent intent = new Intent(getContext(), FormListItemActivity.class);
        intent.putExtra("createformlistitem", true);
        intent.putExtra("formid", loadedData.formFilling.getFormId());
        intent.putExtra("salespointid", loadedData.formFilling.getSalesPointId());

        if (barcodeScanned && searchViewManager != null) {
            intent.putExtra("barcode", searchViewManager.getCommitedSearch());
        }

        startActivityForResult(intent, REQUEST_ID_FORM_LIST_ITEM_CREATE);
    }

    private void onDataLoaded(LoadedDada data) {
        // loadedData is assigned before the activity check, so a retained instance keeps the
        // result even while detached. A missing form or filling shows an error and closes the
        // screen.
        loadedData = data;
        if (getActivity() == null) {
            return;
        }
        if (loadedData.form == null || loadedData.formFilling == null) {
            Toast.makeText(getContext(), R.string.error_unexpected_error, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        if (!StringUtils.isEmpty(loadedData.form.getName())) {
            getActivity().setTitle(loadedData.form.getName());
        }

        if (loadedData.form == null) {
            Toast.makeText(getContext(), R.string.survey_not_available, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        // Filters appear only for fillings that are not SENT and whose form has filterable fields;
        // filters cached from an earlier load are reused.
        if (loadedData.formFilling != null && !EnumSet.of(Order.State.SENT).contains(loadedData.formFilling.getState()) && !CollectionUtils.isEmpty(loadedData.filterableFieldsIds)) {
            viewHolder.filtersBar.setVisibility(View.VISIBLE);
            if (!isFiltersLoaded) {
                new FiltersLoader().execute();
            } else {
                onFiltersLoaded(loadedFilters);
            }
        } else {
            viewHolder.filtersBar.setVisibility(View.GONE);
        }

        // The adapter receives the field lists, the filled markers and the filling before the
        // first page loads, so rows show their edit and detail fields when they appear.
        formListItemsAdapter.setFilledFormListItemIds(loadedData.filledFormListItemIds);
        formListItemsAdapter.setSeeInDetailsFields(loadedData.seeInDetailsFields);
        formListItemsAdapter.setEditInListFields(loadedData.editInListFields);
        formListItemsAdapter.setFormFilling(loadedData.formFilling);

        formListItems.clear();
        offset = 0;
        executeLoader(selectedFieldValues, getCurrentSearchQuery(), offset);

        // Runs onCreateOptionsMenu again now that the filling state is known.
        getActivity().invalidateOptionsMenu();

        // An error message stored on the filling, if there is one, is shown in the error bar.
        String errorMessage = loadedData.formFilling.getErrorMessage();
        if (!StringUtils.isEmpty(errorMessage)) {
            viewHolder.errorContainer.setVisibility(View.VISIBLE);
            viewHolder.errorMessage.setText(errorMessage);
        } else {
            viewHolder.errorContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Caches the filters for reuse in onDataLoaded and pads the top of the list to leave room for
     * the filters bar.
     */
    public void onFiltersLoaded(LoadedFilters loadedFilters) {
        if (getActivity() == null) {
            return;
        }
        this.loadedFilters = loadedFilters;
        isFiltersLoaded = true;
        filtersAdapter.setFilters(loadedFilters.filters, selectedFieldValues);
        filtersAdapter.notifyDataSetChanged();
        updateListPadding();
    }

    private void updateListPadding() {
        // Example: 5 filters on a 360dp-wide screen need ceil(760 / 360) = 3 rows, so the top
        // padding is 3 times 40dp converted to pixels. With no filters the padding is 0.
        float width = Utils.getScreenWidthInDp(getActivity());
        // each filter takes 152dp of width, each row of filters 40dp of height
        int height = (int) Math.ceil(loadedFilters.filters.size() * 152 / width) * Utils.convertDpToPixels(getContext(), 40);
        viewHolder.listLayout.setPadding(viewHolder.listLayout.getPaddingLeft(), height, viewHolder.listLayout.getPaddingRight(), viewHolder.listLayout.getPaddingBottom());
    }

    /**
     * Holds the views of the current layout; prepare runs in onCreateView and must come before any
     * use of these views.
     */
    private static class ViewHolder {

        ViewGroup filtersContainer;
        View filtersBar;
        TextView errorMessage;
        View errorContainer;
        View emptyListView;
        LinearLayout listLayout;
        ScrollView scrollView;
        SearchView searchView;
        ImageView barcodeBtn;
        LinearLayout searchViewBarLayout;

        void prepare(View root) {
            errorMessage = (TextView) root.findViewById(R.id.tv_error_message);
            errorContainer = root.findViewById(R.id.error_message_container);
            filtersBar = root.findViewById(R.id.filters_bar);
            filtersContainer = (ViewGroup) root.findViewById(R.id.filter_container);
            emptyListView = root.findViewById(R.id.empty_view);
            listLayout = (LinearLayout) root.findViewById(R.id.list_layout);
            scrollView = (ScrollView) root.findViewById(R.id.scroll_view);
            searchView = (SearchView) root.findViewById(R.id.sv_search);
            barcodeBtn = (ImageView) root.findViewById(R.id.iv_barcode);
            searchViewBarLayout = (LinearLayout) root.findViewById(R.id.ll_search_view_layout);
        }
    }

    /**
     * Finds the filling and reads the form in the background. The constructor reads the arguments
     * and the application from the fragment on the main thread when the task is created.
     */
    private class DataLoader extends AsyncTask<Void, Void, LoadedDada> {

        private final String formId;
        private final String formFillingId;
        private final String salesPointId;
        private final SalesApplication app;

        public DataLoader() {
            this.formId = getArguments().getString(EXTRA_LISTED_FORM_ID);
            this.formFillingId = getArguments().getString(EXTRA_LISTED_FORM_FILLING_ID);
            this.salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
            this.app = getSalesApplication();
        }

        @Override
        protected LoadedDada doInBackground(Void... params) {
            LoadedDada res = new LoadedDada();

            // A filling id that no longer exists returns with a null form, which onDataLoaded
            // treats as an error. Without a filling id, the latest NEW filling for the form and
            // sales point is used if there is one.
            if (!StringUtils.isEmpty(formFillingId)) {
                res.formFilling = app.getObjectManager().getHelper().getFormFillingDao().getFormFilling(formFillingId);
                if (res.formFilling == null) {
                    return res;
                }
            } else {
                res.formFilling = app.getObjectManager().getHelper().getFormFillingDao().getLastFormFilling(formId, salesPointId, Order.State.NEW);
            }

            // The form id of an existing filling takes precedence over the argument.
            String formId = res.formFilling != null ? res.formFilling.getFormId() : this.formId;
            res.form = app.getObjectManager().getHelper().getFormDao().readForm(formId);

            if (res.form == null) {
                return res;
            }

            // With no filling, a new NEW filling is created without values, linked to the sales
            // point's visit document and stored at once. It is flagged so that onPostExecute
            // requests its location.
            if (res.formFilling == null) {
                res.formFilling = new FormFilling();
                res.formFilling.setVisitId(app.getObjectManager().getHelper().getVisitDocumentDao().getVisitDocumentId(salesPointId, false));
                res.formFilling.setCreated(new Date());
                res.formFilling.setFormId(formId);
                res.formFilling.setFormFillingId(UUIDGenerator.generateFormFillingId("" + app.getSettings().getLogInPrefs().getUserId()));
                res.formFilling.setSalesPointId(salesPointId);
                res.formFilling.setState(Order.State.NEW);
                res.formFilling.setValues(new ArrayList<>());
                app.getObjectManager().getHelper().getFormFillingDao().insertOrReplaceFullFormFilling(res.formFilling);
                res.isCreatedFormFilling = true;
            }

            // The derived lists are computed once per load and reused by the adapter and the
            // filters.
            res.filledFormListItemIds = FormFillingUtils.getFormListItemIdsFromFormFillingValues(res.formFilling.getValues());
            res.seeInDetailsFields = FormFillingUtils.getSeeInListFields(res.form.getFields());
            res.editInListFields = FormFillingUtils.getEditInListFields(res.form.getFields());
            res.filterableFieldsIds = CollectionUtils.getListOfStrings(FormUtils.getFilterableFieldIds(res.form.getFields()));
            return res;
        }

        @Override
        protected void onPostExecute(LoadedDada data) {
            super.onPostExecute(data);
            onDataLoaded(data);
            // For a new filling a single location is requested under the filling id;
            // onEventMainThread accepts only events whose id equals that filling id.
            if (data.isCreatedFormFilling) {
                final LocationTracker tracker = new LocationTracker(app);

                final LocationPickInstructions instructions = new LocationPickInstructions(data.formFilling.getFormFillingId(), 100);
                instructions.setRequestGroup("formfilling");
                instructions.setSingleLocation(true);
                instructions.setIntentToFire(new Intent(app, LocationReceiver.class));

                tracker.listenForLocations(instructions);
            }
        }
    }

    /**
     * Reads one page of items. Offset and query are fixed at creation and the filter map can be
     * set before execute; the sort type is read from the fragment when the query runs.
     */
    private class FormListItemsLoader extends AsyncTask<Void, Void, List<FormListItem>> {
        private final SalesApplication application;
        private final String salesPointId;
        private final String formId;
        private final String query;
        private final int offset;
        private Map<String, String> fieldValues;

        public FormListItemsLoader(SalesApplication application, String formId, String salesPointId, String query, int offset) {
            this.application = application;
            this.salesPointId = salesPointId;
            this.formId = formId;
            this.query = query;
            this.offset = offset;
        }

        public void setFieldValues(Map<String, String> fieldValues) {
            this.fieldValues = fieldValues;
        }

        @Override
        protected List<FormListItem> doInBackground(Void... voids) {
            // Missing ids give null, which onFormListItemsLoaded treats as an empty page, so
            // paging stops.
            if (salesPointId != null && formId != null) {
                return application.getObjectManager().getHelper().getFormListItemDao().readFormListItems(formId, salesPointId, offset, LIMIT, fieldValues, query, currentSortType);
            } else {
                return null;
            }
        }

        @Override
        public void onPostExecute(List<FormListItem> formListItems) {
            onFormListItemsLoaded(formListItems);
        }
    }


    /**
     * Loads the distinct values of each filterable field for the form and sales point under the
     * current selections and the first selected filter.
     */
    private class FiltersLoader extends AsyncTask<Void, Void, LoadedFilters> {

        private final SalesApplication application;
        private List<String> filterableFieldIds;
        private Form form;
        private String salesPointId;
        private final Map<String, String> selectedFieldValues;
        private final String firstSelectedFilterId;

        /**
         * The form, filterable IDs, sales point, a copy of selectedFieldValues and
         * firstSelectedFilterId are captured on the main thread.
         */
        public FiltersLoader() {
            this.application = getSalesApplication();
            this.selectedFieldValues = new HashMap<>(ListedFormItemsFragment.this.selectedFieldValues);
            this.firstSelectedFilterId = ListedFormItemsFragment.this.firstSelectedFilterId;
            this.filterableFieldIds = loadedData.filterableFieldsIds;
            this.form = loadedData.form;
            // The sales point comes from the arguments and falls back to the filling's own when
            // the screen was opened by filling id alone.
            this.salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
            if (StringUtils.isEmpty(salesPointId)) {
                salesPointId = loadedData.formFilling.getSalesPointId();
            }
        }

        @Override
        protected LoadedFilters doInBackground(Void... params) {
            LoadedFilters res = new LoadedFilters();

            // The result's keys are field ids as strings; each is parsed as an integer to find the
            // field label in the map built from the form. An empty result leaves the filters list
            // empty.
            Map<String, List<String>> m = application.getObjectManager().getHelper().getFormListItemFieldDao().getUniqueValuesByFields(form.getId(), salesPointId, filterableFieldIds, selectedFieldValues, firstSelectedFilterId);
            if (!MapUtils.isEmpty(m)) {
                List<FiltersAdapter.Filter> filters = new ArrayList<>(m.size());
                Map<Integer, Form.Field> fieldMap = FieldUtils.generateMapOfFields(form.getFields());
                for (Map.Entry<String, List<String>> e : m.entrySet()) {
                    FiltersAdapter.Filter f = new FiltersAdapter.Filter();
                    f.id = e.getKey();
                    f.values = e.getValue();

                    Form.Field field = fieldMap.get(Integer.parseInt(f.id));
                    f.label = field.getLabel();
                    filters.add(f);
                }
                res.filters = filters;
            }
            return res;
        }

        @Override
        protected void onPostExecute(LoadedFilters loadedFilters) {
            super.onPostExecute(loadedFilters);
            onFiltersLoaded(loadedFilters);
        }
    }

    /**
     * Starts with an empty list, so padding and the adapter work before any filters have loaded.
     */
    private static class LoadedFilters {
        List<FiltersAdapter.Filter> filters = new ArrayList<>();
    }

    /**
     * Result of DataLoader; isCreatedFormFilling is true only when DataLoader created and stored a
     * new filling.
     */
    private static class LoadedDada {

        FormFilling formFilling;
        Form form;
        /**
         * Ids of items that have values in the filling; the edit listener updates this list in
         * place, and the adapter marks these items as filled.
         */
        List<String> filledFormListItemIds;
        List<Form.Field> seeInDetailsFields;
        List<Form.Field> editInListFields;
        List<String> filterableFieldsIds;
        boolean isCreatedFormFilling;
    }

}
