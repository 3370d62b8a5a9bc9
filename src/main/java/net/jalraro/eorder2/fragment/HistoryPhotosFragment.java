/*
 * Shows the history photos of one sales point in a grid with sticky headers. The photos load page
 * by page as the user scrolls, and can be filtered by source and by a from/to date range. onCreate
 * starts DataLoader to fetch the source display names for the multi-select spinner, and sets up
 * HistoryPhotosDynamicLoader with the current filters; when the scroll trigger fires it calls
 * loadMore, and each page is appended to the adapter. Changing any filter clears the adapter,
 * hands the new filters to the loader and resets it. Because the instance is retained, the filter
 * fields and loaded names survive view recreation, and onViewCreated rebuilds the widgets from
 * them.
 */
package net.jalraro.eorder2.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.dataloader.DynamicItemsLoader;
import net.jalraro.eorder2.entity.data.HistoryPhoto;
import net.jalraro.eorder2.helper.DynamicListItemsLoadingTrigger;
import net.jalraro.eorder2.manager.ShowHideViewManager;
import net.jalraro.eorder2.ui.adapter.HistoryPhotosAdapter;
import net.jalraro.eorder2.ui.adapter.StringSpinnerAdapter;
import net.jalraro.eorder2.ui.widget.ColorableToggleButton;
import net.jalraro.eorder2.ui.widget.MultiSpinner;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidFragment;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidListener;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.HistoryPhotoUtils;
import net.jalraro.eorder2.util.Utils;

public class HistoryPhotosFragment extends BaseFragment {

    /**
     * Argument key for the sales point id; both onCreate and DataLoader read it from the fragment
     * arguments.
     */
    public static final String EXTRA_SALES_POINT_ID = "salespointid";

    private final ViewHolder viewHolder = new ViewHolder();

    private final DynamicListItemsLoadingTrigger loadMoreTrigger = new DynamicListItemsLoadingTrigger();

    private final HistoryPhotosAdapter historyPhotosAdapter = new HistoryPhotosAdapter();

    /**
     * Created once in onCreate; with the retained instance it keeps its filters and paging across
     * view recreation.
     */
    private HistoryPhotosDynamicLoader historyPhotosDynamicLoader;

    /**
     * Starts with an empty name list so setUpFilterSpinner can run before DataLoader finishes;
     * OnDataLoaded replaces it.
     */
    private LoadedData loadedData = new LoadedData();

    /**
     * Holds display names, not raw source values; HistoryPhotoUtils.getSourcesByNiceSourceNames
     * converts them before they reach the loader. An empty list counts as no source filter in
     * onNoMoreDataToLoad.
     */
    private List<String> selectedSources = new ArrayList<>();

    /**
     * Null means no lower date bound; the dateFrom toggle button sets and clears it.
     */
    private Date selectedDateFrom;

    private Date selectedDateTo;

    private StringSpinnerAdapter filtersAdapter;

    private ShowHideViewManager topBarShowHideManager;

    /**
     * Remembers that the empty text was shown, so onViewCreated can show it again on a recreated
     * view.
     */
    private boolean showEmptyListText = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setHasOptionsMenu(true);
        filtersAdapter = new StringSpinnerAdapter(getContext());

        // Runs on the thread pool executor; the source names arrive later through OnDataLoaded,
        // which may come before or after the view exists.
        new DataLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        historyPhotosDynamicLoader = new HistoryPhotosDynamicLoader(getSalesApplication(), getArguments().getString(EXTRA_SALES_POINT_ID));
        // The loader receives raw source values converted from the selected display names,
        // matching the conversion in reloadHistoryPhotos.
        historyPhotosDynamicLoader.setSources(HistoryPhotoUtils.getSourcesByNiceSourceNames(getContext(), selectedSources));
        historyPhotosDynamicLoader.setDateFrom(selectedDateFrom);
        historyPhotosDynamicLoader.setDateTo(selectedDateTo);
        historyPhotosDynamicLoader.setOnNoMoreDataToLoadListener(onNoMoreDataToLoadListener);
        loadMoreTrigger.setOnMoreItemsToAddHandler(onScrollListLoadMoreDataListener);
        historyPhotosAdapter.setOnHistoryPhotoClickListener(onHistoryPhotoClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewHolder.prepare(view);
        topBarShowHideManager = new ShowHideViewManager(viewHolder.topBar, 1);

        final int columnWidth = 120;
        // The column count is the screen width in dp divided by 120, rounded up, so no column is
        // wider than 120dp: 360dp gives 3 columns, and 400dp gives ceil(3.33) = 4.
        int numColumns = (int) Math.ceil(Utils.getScreenWidthInDp(getActivity()) / (float) columnWidth);
        viewHolder.gridView.setNumColumns(numColumns);
        viewHolder.gridView.setAdapter(historyPhotosAdapter);
        viewHolder.gridView.setOnScrollListener(onScrollListener);

        // Restores the empty text that was set before the view was recreated.
        if (showEmptyListText)
            viewHolder.emptyView.setVisibility(View.VISIBLE);

        setUpFilterSpinner();
        setUpFilterDates();
    }

    private void setUpFilterSpinner() {
        // Skipped when the layout has no filter spinner. The 40dp top padding on the grid is
        // applied only when the spinner exists.
        if (viewHolder.filterSpinner != null) {
            // Called twice: from onViewCreated with whatever names are loaded so far, and again
            // from OnDataLoaded once DataLoader finishes.
            viewHolder.filterSpinner.setItems(loadedData.niceSourceNames, getString(R.string.sources), selectedSources, onFilterSelectedListener);
            viewHolder.gridView.setPadding(viewHolder.gridView.getPaddingLeft(), Utils.convertDpToPixels(getContext(), 40),
                    viewHolder.gridView.getPaddingRight(), viewHolder.gridView.getPaddingBottom());
        }
    }

    /**
     * Each date button works as a toggle. When no date is set, a click opens the calendar; when a
     * date is set, a click clears it, flips the button state and reloads. The button's enabled
     * state marks whether a date is set.
     */
    private void setUpFilterDates() {
        if (viewHolder.dateFrom != null) {
            if (selectedDateFrom != null) {
                viewHolder.dateFrom.setText(DateUtils.getNewIsoDateFormat().format(selectedDateFrom));
                // On a recreated view the button must appear enabled for a date that is already
                // set; the check keeps an already enabled button from being flipped back.
                if (!viewHolder.dateFrom.isEnabled())
                    viewHolder.dateFrom.changeState();
            }

            viewHolder.dateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedDateFrom == null) {
                        choseCustomDateFrom();
                    } else {
                        selectedDateFrom = null;
                        viewHolder.dateFrom.changeState();
                        viewHolder.dateFrom.setText(getString(R.string.date_from));
                        reloadHistoryPhotos();
                    }
                }
            });
        }

        if (viewHolder.dateTo != null) {
            if (selectedDateTo != null) {
                viewHolder.dateTo.setText(DateUtils.getNewIsoDateFormat().format(selectedDateTo));
                if (!viewHolder.dateTo.isEnabled())
                    viewHolder.dateTo.changeState();
            }

            viewHolder.dateTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedDateTo == null) {
                        choseCustomDateTo();
                    } else {
                        selectedDateTo = null;
                        viewHolder.dateTo.changeState();
                        viewHolder.dateTo.setText(getString(R.string.date_to));
                        reloadHistoryPhotos();
                    }
                }
            });
        }
    }

    /**
     * Does nothing once the fragment is detached, because getContext is needed to convert the
     * source names.
     */
    private void reloadHistoryPhotos() {
        if (getActivity() == null)
            return;

        // Empties the grid first so that pages loaded under the old filters are not mixed with
        // pages loaded under the new ones.
        historyPhotosAdapter.setHistoryPhotos(null);
        historyPhotosAdapter.notifyDataSetChanged();
        historyPhotosDynamicLoader.setSources(HistoryPhotoUtils.getSourcesByNiceSourceNames(getContext(), selectedSources));
        historyPhotosDynamicLoader.setDateFrom(selectedDateFrom);
        historyPhotosDynamicLoader.setDateTo(selectedDateTo);
        historyPhotosDynamicLoader.reset();
    }

    /**
     * Receives each page from HistoryPhotosDynamicLoader.onPostExecute and appends it. Even an
     * empty page hides the empty text; onNoMoreDataToLoad decides whether to show it again.
     */
    public void onMoreHistoryPhotosLoaded(List<HistoryPhoto> list) {
        historyPhotosAdapter.addHistoryPhotos(list);
        historyPhotosAdapter.notifyDataSetChanged();
        showEmptyListText = false;
        viewHolder.emptyView.setVisibility(View.GONE);
    }

    /**
     * The data is stored before the activity check, so a later onViewCreated can still use it if
     * the fragment is detached right now.
     */
    private void OnDataLoaded(LoadedData loadedData) {
        this.loadedData = loadedData;

        if (getActivity() == null)
            return;

        filtersAdapter.setNames(loadedData.niceSourceNames);
        setUpFilterSpinner();
    }

    /**
     * Opens the full photo by passing photoUrl under ImageViewFragment's argument key, which that
     * fragment requires to be non-empty.
     */
    private final HistoryPhotosAdapter.OnHistoryPhotoClickListener onHistoryPhotoClickListener = new HistoryPhotosAdapter.OnHistoryPhotoClickListener() {
        @Override
        public void onHistoryPhotoClicked(HistoryPhoto historyPhoto) {
            Intent intent = new Intent(getActivity(), ImageViewActivity.class);
            intent.putExtra(ImageViewFragment.ARG_IMAGE_LOCATION, historyPhoto.photoUrl);
            getActivity().startActivity(intent);
        }
    };

    /**
     * Every scroll event goes to both the load-more trigger and the top bar manager, so the two
     * stay in step with the grid.
     */
    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            loadMoreTrigger.onScrollStateChanged(view, scrollState);
            topBarShowHideManager.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            loadMoreTrigger.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            topBarShowHideManager.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };

    /**
     * Called by the trigger when scrolling nears the end; this is the only place the fragment
     * requests the next page.
     */
    private final DynamicListItemsLoadingTrigger.OnScrollListLoadMoreDataListener onScrollListLoadMoreDataListener = new DynamicListItemsLoadingTrigger.OnScrollListLoadMoreDataListener() {
        @Override
        public void onScrollListLoadMoreData() {
            historyPhotosDynamicLoader.loadMore();
        }
    };

    private final DynamicItemsLoader.OnNoMoreDataToLoadListener onNoMoreDataToLoadListener = new DynamicItemsLoader.OnNoMoreDataToLoadListener() {

        @Override
        public void onNoMoreDataToLoad() {

            // The empty text appears only when nothing is loaded and no source or date filter is
            // set. An empty result under any filter just hides it.
            if (historyPhotosAdapter.getCount() <= 0 && CollectionUtils.isEmpty(selectedSources)
                    && selectedDateFrom == null && selectedDateTo == null) {
                showEmptyListText = true;
                viewHolder.emptyView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.emptyView.setVisibility(View.GONE);
            }

        }
    };

    /**
     * The selectedItems array is ignored; the returned name list replaces the whole selection and
     * triggers a reload.
     */
    private final MultiSpinner.MultiSpinnerListener onFilterSelectedListener = new MultiSpinner.MultiSpinnerListener() {
        @Override
        public void onItemsSelected(List<String> niceSourceNames, boolean[] selectedItems) {
            selectedSources = niceSourceNames;
            reloadHistoryPhotos();
        }
    };


    /**
     * Views are looked up once per created view; the spinner and date buttons are null-checked
     * before use, since the layout may not contain them.
     */
    private static class ViewHolder {
        StickyGridHeadersGridView gridView;
        View emptyView;
        View topBar;
        MultiSpinner filterSpinner;
        ColorableToggleButton dateFrom;
        ColorableToggleButton dateTo;

        void prepare(View parentView) {
            gridView = (StickyGridHeadersGridView) parentView.findViewById(R.id.grid_view);
            emptyView = parentView.findViewById(R.id.empty_container);
            topBar = parentView.findViewById(R.id.top_bar);
            filterSpinner = (MultiSpinner) parentView.findViewById(R.id.filters_spinner);
            dateFrom = (ColorableToggleButton) parentView.findViewById(R.id.date_from);
            dateTo = (ColorableToggleButton) parentView.findViewById(R.id.date_to);
        }
    }

    private static class LoadedData {
        List<String> niceSourceNames = new ArrayList<>();
    }

    /**
     * The application and sales point id are read when the task is constructed on the main thread,
     * so doInBackground does not touch the fragment.
     */
    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {
        private final SalesApplication app = getSalesApplication();
        private final String salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);

        @Override
        protected LoadedData doInBackground(Void... voids) {
            LoadedData loadedData = new LoadedData();

            // Each raw source from the DAO is mapped to its display name in the same order; the
            // spinner and the filter use these names.
            List<String> sources = app.getObjectManager().getHelper().getHistoryPhotoDao().readSources(salesPointId);
            for (String s : sources) {
                loadedData.niceSourceNames.add(HistoryPhotoUtils.getNiceSourceNameBySource(app, s));
            }

            return loadedData;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            super.onPostExecute(loadedData);
            OnDataLoaded(loadedData);
        }
    }

    /**
     * Loads one page of photos through the DAO, with the offset and count supplied by
     * DynamicItemsLoader. The source, date and sales point fields must be set before reset or
     * loadMore for a page to use them.
     */
    private class HistoryPhotosDynamicLoader extends DynamicItemsLoader<Void, List<HistoryPhoto>> {

        private Date dateFrom;
        private Date dateTo;
        private List<String> sources;
        private SalesApplication application;
        private String salesPointId;

        public HistoryPhotosDynamicLoader(SalesApplication application) {
            this.application = application;
        }

        public HistoryPhotosDynamicLoader(SalesApplication application, String salesPointId) {
            this.application = application;
            this.salesPointId = salesPointId;
        }

        public void setSources(List<String> sources) {
            this.sources = sources;
        }

        public List<String> getSources() {
            return sources;
        }

        public void setSalesPointId(String salesPointId) {
            this.salesPointId = salesPointId;
        }

        public void setDateFrom(Date dateFrom) {
            this.dateFrom = dateFrom;
        }

        public void setDateTo(Date dateTo) {
            this.dateTo = dateTo;
        }

        @Override
        public List<HistoryPhoto> doInBackground(int from, int count, Void... params) {
            List<HistoryPhoto> result;
            // The manufacturer flag and user id are read for every page, so each query uses the
            // settings current at that moment; the user id is turned into a string by
            // concatenation.
            boolean isManufacturerUser = application.getSettingsPreferences().getSettings().isManufacturerUser;
            String userId = application.getSettings().getLogInPrefs().getUserId() + "";
            result = application.getObjectManager().getHelper().getHistoryPhotoDao().readHistoryPhotos(salesPointId, sources, dateFrom, dateTo, from, count, userId, isManufacturerUser);
            return result;
        }

        @Override
        public int onPostExecute(List<HistoryPhoto> data) {
            onMoreHistoryPhotosLoaded(data);
            // Returns the next offset: with an offset of 40 and 20 rows returned, the next page
            // starts at 60.
            return getOffset() + data.size();
        }

    }

    /**
     * Keeps the selected source filters as a string set in a private preferences file.
     */
    private static class HistoryPhotosPreferences {

        private static final String PREF_FILE_NAME = "HistoryPhotosPreferences";
        private static final String PREF_SOURCES = "sources";

        SharedPreferences prefs;

        public HistoryPhotosPreferences(Context context) {
            prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        }

        public void saveSourceFilters(Collection<String> sources) {
            if (!CollectionUtils.isEmpty(sources)) {
                // Copying into a HashSet drops duplicates and order. An empty or null collection
                // stores null, which removes the key.
                prefs.edit().putStringSet(PREF_SOURCES, new HashSet<>(sources)).apply();
            } else {
                prefs.edit().putStringSet(PREF_SOURCES, null).apply();
            }
        }

        /**
         * Returns a new list that is empty when nothing is saved; its order follows the set's
         * iteration, not the order in which sources were saved.
         */
        public List<String> getSourceFilters() {
            Set<String> savedSources = prefs.getStringSet(PREF_SOURCES, null);
            List<String> sources = new ArrayList<>();

            if (savedSources != null)
                sources.addAll(savedSources);

            return sources;
        }
    }

    /**
     * Opens a calendar dialog on the current month, adding 1 because Calendar.MONTH counts from 0,
     * with weeks starting on Monday. Picking a day stores it, shows it in ISO format, closes the
     * dialog, flips the button state and reloads.
     */
    private void choseCustomDateFrom() {
        final Calendar cal = Calendar.getInstance();

        final CaldroidFragmentWithouTitle dialogCaldroidFragment = CaldroidFragmentWithouTitle.newInstance(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
        Bundle args = new Bundle();
        args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
        dialogCaldroidFragment.setArguments(args);

        if (selectedDateFrom != null)
            dialogCaldroidFragment.setSelectedDates(selectedDateFrom, selectedDateFrom);

        CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                selectedDateFrom = date;
                viewHolder.dateFrom.setText(DateUtils.getNewIsoDateFormat().format(date));
                dialogCaldroidFragment.dismiss();
                viewHolder.dateFrom.changeState();
                reloadHistoryPhotos();
            }
        };

        dialogCaldroidFragment.setCaldroidListener(listener);
        // Committed with commitAllowingStateLoss, so the dialog is added even after the activity
        // state was saved.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(dialogCaldroidFragment, "TAG_FROM")
                .commitAllowingStateLoss();
    }

    /**
     * Mirrors choseCustomDateFrom for the upper bound, using selectedDateTo, the dateTo button and
     * the "TAG_TO" tag.
     */
    private void choseCustomDateTo() {
        final Calendar cal = Calendar.getInstance();

        final CaldroidFragmentWithouTitle dialogCaldroidFragment = CaldroidFragmentWithouTitle.newInstance(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
        Bundle args = new Bundle();
        args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
        dialogCaldroidFragment.setArguments(args);

        if (selectedDateTo != null)
            dialogCaldroidFragment.setSelectedDates(selectedDateTo, selectedDateTo);

        CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                selectedDateTo = date;
                viewHolder.dateTo.setText(DateUtils.getNewIsoDateFormat().format(date));
                dialogCaldroidFragment.dismiss();
                viewHolder.dateTo.changeState();
                reloadHistoryPhotos();
            }
        };

        dialogCaldroidFragment.setCaldroidListener(listener);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(dialogCaldroidFragment, "TAG_TO")
                .commitAllowingStateLoss();
    }
}
