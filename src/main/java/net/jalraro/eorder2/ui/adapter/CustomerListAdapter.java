/*
 * Backs an Android list of customer sales points: a background task reads one page of sales points
 * with their clients, tags, per-point filter flags and whether a document was created today, then
 * appends or replaces the adapter's rows on the main thread. reloadItems cancels any running load
 * and starts again from offset 0, replacing the rows when it finishes. loadMoreItems pages from
 * the current row count, but only when no load is running and the last page came back full.
 * notifyDataSetChanged recomputes formatted distances before refreshing, and getView binds each
 * row, colouring it by the client's blocked state and showing reminder, task and priority markers.
 * Visit dates, task filter state and location are copied into each task when it is created, so
 * they must be set before the load starts.
 */
package net.jalraro.eorder2.ui.adapter;

import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.data.dao.SalesPointDao;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.CustomerFilters;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.Tag;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedFrameLayout;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.DivisionClientUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.SalesPointUtils;
import net.jalraro.eorder2.util.SmartLocationUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Rows live in salesPointsData, which only onPostExecute and clearItems change; getView reads them
 * and also looks one row ahead to choose the divider style.
 */
public class CustomerListAdapter extends BaseAdapter {

    /**
     * Task filter states passed to the loader; doInBackground also checks a fourth value, 3, which
     * has no constant here.
     */
    public static final int FILTER_TASK_STATE_NONE = 0;
    public static final int FILTER_TASK_STATE_TASKS = 1;
    public static final int FILTER_TASK_STATE_TASK_RESULTS = 2;

    private int tasksFilterState = FILTER_TASK_STATE_NONE;

    /**
     * Background colours indexed by delayed blocked state 0..2; states 1 and 2 share a colour and
     * differ only in whether the blocked flag view is shown.
     */
    private int[] blockedTypeColors;

    private List<SalesPointData> salesPointsData = new ArrayList<>();
    private LayoutInflater inflater;
    private OnItemsLoadedListener onItemsLoadedListener;
    /**
     * Stays true until a page returns fewer rows than its limit, or none; loadMoreItems does
     * nothing while it is false.
     */
    private boolean hasMoreData;
    private Location currentLocation;
    private boolean showMiles = false;
    private ObjectManager objectMgr;
    private CustomActivity activity;
    private Settings settings;
    private SalesApplication app;
    /**
     * The single current load; each load replaces it, and reloadItems and dispose cancel it.
     */
    private MyTask task;
    private List<String> selectedTagIds;
    private boolean showDetailsLine = false;
    private List<Date> visitDates;
    private boolean showExpiringTasks = false;
    /**
     * Threshold read once in the constructor; a client's minimum available credit is shown only
     * when it is at or below this value.
     */
    private BigDecimal creditBalanceRedLine;

    /**
     * Colours and settings are read once here, so later changes to the credit red line take effect
     * only in a new adapter.
     */
    public CustomerListAdapter(CustomActivity activity, ObjectManager objectManager, int parallelThreadsCount) {
        this.activity = activity;
        settings = activity.getSettings();
        app = activity.getSalesApplication();
        inflater = LayoutInflater.from(activity);
        objectMgr = objectManager;
        hasMoreData = true;
        blockedTypeColors = new int[3];
        blockedTypeColors[0] = activity.getResources().getColor(R.color.white);
        blockedTypeColors[1] = activity.getResources().getColor(R.color.blocked_light);
        blockedTypeColors[2] = activity.getResources().getColor(R.color.blocked_light);
        COLOR_BLOCKED_HARD = activity.getResources().getColor(R.color.blocked_hard);

        creditBalanceRedLine = settings.getCreditBalanceRedLine();

        // The setting is a nullable Boolean; null counts as disabled.
        showExpiringTasks = activity.getSettingsPreferences().getSettings().isExpiringTaskReportEnabled != null && activity.getSettingsPreferences().getSettings().isExpiringTaskReportEnabled;
    }

    public boolean isShowDetailsLine() {
        return showDetailsLine;
    }

    public void setShowDetailsLine(boolean showDetailsLine) {
        this.showDetailsLine = showDetailsLine;
    }

    public void setShowMiles(boolean showMiles) {
        this.showMiles = showMiles;
    }

    /**
     * The list is kept by reference and used by the next load that is started, not by one already
     * running.
     */
    public void setVisitDates(List<Date> filterVisitDatesSelected) {
        visitDates = filterVisitDatesSelected;
    }

    public void setOnItemsLoadedListener(OnItemsLoadedListener onItemsLoadedListener) {
        this.onItemsLoadedListener = onItemsLoadedListener;
    }

    /**
     * Used both to format row distances and, when sorting by distance, as the origin passed to the
     * query.
     */
    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setTasksFilterState(int tasksFilterState) {
        this.tasksFilterState = tasksFilterState;
    }

    /**
     * Runs a tags DAO query on the calling thread on every call.
     */
    public boolean hasTags() {
        return objectMgr.getHelper().getTagsDao().isAnySalesPointContainsTags(false);
    }

    @Override
    public int getCount() {
        return salesPointsData.size();
    }

    @Override
    public SalesPointData getItem(int position) {
        return salesPointsData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public String getSalesPointId(int position) {
        return salesPointsData.get(position).salesPoint.getSalesPointId();
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A row is inflated and given a holder via setTag only when no recycled view is passed in;
        // recycled views bring their holder back through getTag.
        if (vi == null) {
            view = inflater.inflate(R.layout.ll_v3_customer_list_item, null, false);
            holder = new ViewHolder();
            holder.main = (AdvancedFrameLayout) view;
            holder.salesPointAddress = (TextView) view.findViewById(R.id.atv_sales_point_address);
            holder.distance = (TextView) view.findViewById(R.id.atv_distance);
            holder.clientName = (TextView) view.findViewById(R.id.atv_client_name);
            holder.creditLeft = (TextView) view.findViewById(R.id.atv_credit_left);
            holder.dividerIddleBottom = view.findViewById(R.id.fl_divider_iddle_bottom);
            holder.dividerLongBottom = view.findViewById(R.id.fl_divider_long_bottom);
            holder.tagsContainer = (ViewGroup) view.findViewById(R.id.tags_container);
            holder.blockedFlag = view.findViewById(R.id.afl_blocked_flag);
            holder.reminderFlag = view.findViewById(R.id.reminder_flag);
            holder.priorityFlag = view.findViewById(R.id.priority_flag);
            holder.triangle = (AdvancedImageView) view.findViewById(R.id.triangle);
            holder.dividerLongTop = view.findViewById(R.id.fl_divider_long_top);
            holder.dividerIddleTop = view.findViewById(R.id.fl_divider_iddle_top);
            holder.pinIcon = (AdvancedImageView) view.findViewById(R.id.pin_icon);
            holder.details2 = (TextView) view.findViewById(R.id.details2);
            view.setTag(holder);
        } else {
            view = vi;
            holder = (ViewHolder) vi.getTag();
        }
        SalesPointData salesPointData = getItem(position);
        SalesPoint salesPoint = salesPointData.salesPoint;
        Client client = salesPoint.getClient();
        // Rows whose sales point has no client are returned without binding any field.
        if (salesPoint.getClient() == null) {
            return view;
        }
        // The client's name goes into the first text view and the address line into the second.
        holder.salesPointAddress.setText(client.getName());
        // Joins address and city with " | " only when both are present, e.g. address "Main St 5"
        // and city "Riga" give "Main St 5 | Riga", while only "Riga" gives "Riga".
        String details = "";
        if (!StringUtils.isEmpty(salesPoint.getAddress())) {
            details += salesPoint.getAddress();
        }
        if (!StringUtils.isEmpty(salesPoint.getCity())) {
            if (!StringUtils.isEmpty(details)) {
                details += " | ";
            }
            details += salesPoint.getCity();
        }
        holder.clientName.setText(details);
        // The distance string comes from calculateSalesPointDistances, which runs inside
        // notifyDataSetChanged; it is shown only when both the device and the sales point have a
        // location.
        if (currentLocation != null && salesPoint.getLocation() != null) {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(salesPointData.distance);
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        BigDecimal minAvailableCredit = client.getMinAvailableCredit();
        if (minAvailableCredit != null && minAvailableCredit.compareTo(creditBalanceRedLine) <= 0) {
            String creditString = activity.getString(R.string.two_args,
                    Utils.getInstance().formatPrice(minAvailableCredit), settings.getSessionCurrency());
            holder.creditLeft.setText(creditString);
        } else {
            holder.creditLeft.setText(null);
        }

        // The extra line is the sales point id, plus " | " and the shop level when one is set,
        // e.g. "SP1 | A".
        if (showDetailsLine) {
            holder.details2.setVisibility(View.VISIBLE);
            String details2 = salesPoint.getSalesPointId();
            if (!StringUtils.isEmpty(salesPoint.getShopLevel())) {
                details2 += " | " + salesPoint.getShopLevel();
            }
            holder.details2.setText(details2);
        } else {
            holder.details2.setVisibility(View.GONE);

        }
        // addTagsToParent empties the container before adding tag views, so a recycled row does
        // not keep the previous row's tags.
        if (!Utils.isCollectionEmpty(salesPointData.salesPointTags)) {
            holder.tagsContainer.setVisibility(View.VISIBLE);
            addTagsToParent(salesPointData.salesPointTags, holder.tagsContainer);
        } else {
            holder.tagsContainer.setVisibility(View.GONE);
        }

        boolean isFirstPosition = false;
        if (position == 0) {
            isFirstPosition = true;
        }
        // Each of states 0, 1 and 2 sets the background, divider style and blocked flag; any other
        // value leaves these as a recycled view last had them.
        int delayedBlockedState = DivisionClientUtils.getDelayedBlockedState(client.getDivisionClients());
        if (delayedBlockedState == 0) {
            holder.main.setBackgroundColorIddle(blockedTypeColors[0]);
            setDividerBlockedState(holder, false);
            holder.blockedFlag.setVisibility(View.GONE);
            // Top dividers are visible only on the first row; setTopDividerState hides both on
            // every other row.
            setTopDividerState(holder, false, isFirstPosition);
        } else if (delayedBlockedState == 1) {
            holder.main.setBackgroundColorIddle(blockedTypeColors[1]);
            setDividerBlockedState(holder, true);
            setTopDividerState(holder, true, isFirstPosition);
            holder.blockedFlag.setVisibility(View.GONE);
        } else if (delayedBlockedState == 2) {
            holder.main.setBackgroundColorIddle(blockedTypeColors[2]);
            setDividerBlockedState(holder, true);
            setTopDividerState(holder, true, isFirstPosition);
            holder.blockedFlag.setVisibility(View.VISIBLE);
        }

        if (salesPointData.filters.hasPriorityVisits) {
            holder.priorityFlag.setVisibility(View.VISIBLE);
        } else {
            holder.priorityFlag.setVisibility(View.GONE);
        }

        // When this manufacturer-user setting is true, the red triangle colour below is never
        // applied.
        boolean isSmartCallPrivatePublic = activity.getSettingsPreferences().getSettings().isManufacturerUser;
        // Triangle colour assignments run in order and the last one wins: green for reminders or
        // tasks, then red for special tasks together with public or other tasks, or for expiring
        // tasks, then orange for task results. A point with both tasks and task results ends up
        // orange.
        if (salesPointData.filters.hasReminders || salesPointData.filters.hasTasks || salesPointData.filters.hasTaskResults) {
            holder.reminderFlag.setVisibility(View.VISIBLE);
            if (salesPointData.filters.hasReminders || salesPointData.filters.hasTasks) {
                holder.triangle.setMaskColor(activity.getResources().getColor(R.color.green_idle));
            }
            if (!isSmartCallPrivatePublic) {
                if (((salesPointData.filters.hasPublicTasks || salesPointData.filters.hasTasks) && salesPointData.filters.hasSpecialTasks) || salesPointData.filters.hasExpiringTasks) {
                    holder.triangle.setMaskColor(activity.getResources().getColor(R.color.red_dark));
                }
            }

            if (salesPointData.filters.hasTaskResults) {
                holder.triangle.setMaskColor(activity.getResources().getColor(R.color.orange_middle));
            }
            // The pin icon gets a black mask only for public tasks; otherwise its mask is reset to
            // 0 so a recycled row loses it.
            if (salesPointData.filters.hasPublicTasks) {
                holder.pinIcon.setMaskColor(activity.getResources().getColor(R.color.black));
            } else {
                holder.pinIcon.setMaskColor(0);
            }
        } else {
            holder.reminderFlag.setVisibility(View.GONE);
        }

        // Looks ahead one row: if the next row's client has a delayed blocked state above 0, this
        // row switches to the long bottom divider even when it is not blocked itself, e.g.
        // unblocked row 3 followed by blocked row 4.
        if ((getCount() - 1 > position)) {
            Client nextClient = getItem(position + 1).salesPoint.getClient();
            if (nextClient != null && DivisionClientUtils.getDelayedBlockedState(nextClient.getDivisionClients()) > 0) {
                setDividerBlockedState(holder, true);
            }
        }

        // Rows with a document created today are dimmed to 40% opacity; other rows are set back to
        // full opacity because views are recycled.
        if (salesPointData.isDocumentWasCreatedToday) {
            holder.main.setAlpha(0.4f);
        } else {
            holder.main.setAlpha(1.0f);
        }

        return view;
    }

    /**
     * Distances are recomputed before the base class tells the list to rebind, so rows read fresh
     * distance text.
     */
    @Override
    public void notifyDataSetChanged() {
        calculateSalesPointDistances();
        super.notifyDataSetChanged();
    }

    /**
     * On an empty list this returns without clearing, but getView hides the container in that
     * case.
     */
    private void addTagsToParent(List<Tag> salesPointTags, ViewGroup containerView) {
        if (Utils.isCollectionEmpty(salesPointTags)) {
            return;
        }
        containerView.removeAllViews();
        for (Tag tag : salesPointTags) {
            AdvancedTextView tagTextView = new AdvancedTextView(containerView.getContext());
            // The tag colour is parsed from the tag's hex string, with green as the fallback.
            tagTextView.setTextColor(CatalogUtils.parseHexColor(tag.getColor(),
                    containerView.getContext().getResources().getColor(R.color.green_idle)));
            tagTextView.setTextSize(14);
            tagTextView.setText("#" + tag.getName() + "  ");
            containerView.addView(tagTextView);
        }
    }

    private final int COLOR_BLOCKED_HARD;

    static class ViewHolder {
        TextView salesPointAddress;
        TextView distance;
        TextView clientName;
        TextView creditLeft;
        AdvancedFrameLayout main;
        View dividerIddleBottom;
        View dividerLongBottom;
        ViewGroup tagsContainer;
        View blockedFlag;
        View reminderFlag;
        View priorityFlag;
        AdvancedImageView triangle;
        View dividerLongTop;
        View dividerIddleTop;
        AdvancedImageView pinIcon;
        TextView details2;
    }

    /**
     * Exactly one of the two bottom dividers is visible: the long one when true, the idle one when
     * false.
     */
    private void setDividerBlockedState(ViewHolder holder, boolean showMarginLeft) {
        if (showMarginLeft) {
            holder.dividerIddleBottom.setVisibility(View.GONE);
            holder.dividerLongBottom.setVisibility(View.VISIBLE);
        } else {
            holder.dividerIddleBottom.setVisibility(View.VISIBLE);
            holder.dividerLongBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first row shows a top divider, chosen the same way as the bottom one.
     */
    private void setTopDividerState(ViewHolder holder, boolean showMarginLeft, boolean isFirstPosition) {
        if (!isFirstPosition) {
            holder.dividerIddleTop.setVisibility(View.GONE);
            holder.dividerLongTop.setVisibility(View.GONE);
        } else {
            if (showMarginLeft) {
                holder.dividerIddleTop.setVisibility(View.GONE);
                holder.dividerLongTop.setVisibility(View.VISIBLE);
            } else {
                holder.dividerIddleTop.setVisibility(View.VISIBLE);
                holder.dividerLongTop.setVisibility(View.GONE);
            }
        }

    }

    /**
     * At most one decimal digit and no trailing zero, e.g. 12.34 formats as "12.3" and 5.0 as "5".
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("####.#");

    /**
     * onItemsLoaded is called after every finished load, then isItems reports whether the adapter
     * holds any rows; a listener must be set before a load completes, since onPostExecute calls it
     * without a null check.
     */
    public interface OnItemsLoadedListener {
        void onItemsLoaded();

        void isItems(boolean hasItems);
    }

    /**
     * Empties the rows without notifying the list.
     */
    public void clearItems() {
        if (salesPointsData != null) {
            salesPointsData.clear();
        }
    }

    /**
     * A task cancelled through AsyncTask.cancel skips onPostExecute, so its rows are never added.
     */
    public void dispose() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Resets paging and remembers the tag ids for later loadMoreItems calls; the old rows stay
     * until the new page arrives, because the task runs with offset 0 and resetData true.
     */
    public void reloadItems(String query, SalesPointDao.CustomersSortType sortType, int limit, List<String> selectedTagIds) {
        if (task != null) {
            task.cancel(true);
        }
        hasMoreData = true;
        this.selectedTagIds = selectedTagIds;
        SmartLocation currentSmartLocation = null;
        // A SmartLocation origin is passed only for distance sorting; otherwise the query gets
        // null.
        if (sortType == SalesPointDao.CustomersSortType.BY_DISTANCE) {
            currentSmartLocation = new SmartLocation(currentLocation);
        }
        task = new MyTask(query, currentSmartLocation, limit, 0, true, visitDates, tasksFilterState, selectedTagIds);
        task.execute();
    }

    /**
     * The offset is the current row count, e.g. with 40 rows and limit 20 this requests rows 40 to
     * 59. It uses the tag ids from the last reloadItems, and passing resetData true makes the page
     * replace the rows instead of appending.
     */
    public void loadMoreItems(String query, SalesPointDao.CustomersSortType sortType, int limit, boolean resetData) {
        if (hasMoreData) {
            if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                SmartLocation currentSmartLocation = null;
                if (sortType == SalesPointDao.CustomersSortType.BY_DISTANCE) {
                    currentSmartLocation = new SmartLocation(currentLocation);
                }
                task = new MyTask(query, currentSmartLocation, limit, getCount(), resetData, visitDates, tasksFilterState, selectedTagIds);
                task.execute();
            }
        }
    }

    /**
     * Holds a snapshot of the query parameters; doInBackground reads the database off the main
     * thread, and onPostExecute changes the adapter's rows on the main thread.
     */
    class MyTask extends AsyncTask<Void, Void, List<SalesPointData>> {

        private SmartLocation currentLocation;
        int limit;
        int offset;
        String query;
        boolean resetData;
        private List<Date> visitDates;

        int taskState;
        private List<String> selectedTagIds;

        public MyTask(String query, SmartLocation currentSmartLocation, int limit, int offset, boolean resetData, List<Date> visitDates, int taskState, List<String> selectedTagIds) {
            this.limit = limit;
            this.offset = offset;
            this.query = query;
            this.resetData = resetData;
            this.visitDates = visitDates;
            currentLocation = currentSmartLocation;
            this.taskState = taskState;
            this.selectedTagIds = selectedTagIds;
        }

        @Override
        protected List<SalesPointData> doInBackground(Void... params) {
            // Maps the state to query flags: 1 sets tasks and reminders, 2 sets task results, 3
            // sets the expiring flag, and 0 sets none.
            boolean hasTasks = taskState == FILTER_TASK_STATE_TASKS;
            boolean hasReminders = taskState == FILTER_TASK_STATE_TASKS;
            boolean hasTaskResults = taskState == FILTER_TASK_STATE_TASK_RESULTS;
            boolean hasExpiringTask = taskState == 3;
            // Requires state 3 and the expiring-task report setting enabled, with null counting as
            // disabled.
            boolean showExpiringTasks = hasExpiringTask && app.getSettingsPreferences().getSettings().isExpiringTaskReportEnabled != null && app.getSettingsPreferences().getSettings().isExpiringTaskReportEnabled;

            List<SalesPoint> salesPoints = objectMgr.getHelper().getSalesPointDao().readSalesPointsWithClientsByTagIds(visitDates, currentLocation, limit, offset, query, hasTasks, hasReminders, hasTaskResults, hasExpiringTask, showExpiringTasks, selectedTagIds);

            // An empty page is returned as null; onPostExecute adds no rows then and ends paging.
            if (Utils.isCollectionEmpty(salesPoints)) {
                return null;
            }

            List<String> salesPointIds = SalesPointUtils.getSalesPointIdsFromSalesPoints(salesPoints);

            List<String> createdDocumentsSalesPointIdsToday = objectMgr.getHelper().getSalesPointStatesDao().readSalesPointsForThoseThatWhomCreatedDocumentsToday(salesPointIds);

            List<SalesPointData> salesPointsData = new ArrayList<>(salesPoints.size());
            Map<String, CustomerFilters> customerFilters = objectMgr.getHelper().getSalesPointDao().getCustomerFilters(salesPointIds, visitDates);
            // Without selected visit dates the filters are taken for today
            if (Utils.isCollectionEmpty(visitDates)) {
                List<Date> dates = new ArrayList<Date>();
                dates.add(new Date());
                // When no visit dates are set, this second read replaces the first one's map.
                customerFilters = objectMgr.getHelper().getSalesPointDao().getCustomerFilters(salesPointIds, dates);
            }

            // Tags are read with one DAO query per sales point.
            for (SalesPoint salesPoint : salesPoints) {
                SalesPointData salesPointData = new SalesPointData();
                salesPointData.salesPointTags = objectMgr.getHelper().getTagsDao().getTagsBySalesPointId(salesPoint.getSalesPointId(), false);
                salesPointData.salesPoint = salesPoint;
                salesPointData.isDocumentWasCreatedToday = createdDocumentsSalesPointIdsToday.contains(salesPoint.getSalesPointId());
                salesPointData.filters = customerFilters.get(salesPoint.getSalesPointId());
                // A point missing from the filters map gets a default CustomerFilters, so getView
                // can read its flags without null checks.
                if (salesPointData.filters == null) {
                    salesPointData.filters = new CustomerFilters();
                }
                salesPointsData.add(salesPointData);
            }
            return salesPointsData;
        }

        @Override
        protected void onPostExecute(List<SalesPointData> result) {
            // Clearing happens here rather than when the load starts, so the list keeps its old
            // rows until the replacement arrives.
            if (resetData) {
                salesPointsData.clear();
            }
            if (result != null) {
                salesPointsData.addAll(result);
            }
            notifyDataSetChanged();
            // With limit 20, a full page of 20 keeps paging on, while 13 rows or null stops it.
            hasMoreData = result != null && result.size() == limit;
            onItemsLoadedListener.onItemsLoaded();
            if (salesPointsData.size() > 0) {
                onItemsLoadedListener.isItems(true);
            } else {
                onItemsLoadedListener.isItems(false);
            }
        }
    }

    /**
     * Does nothing without a device location; rows whose sales point has no location keep whatever
     * distance text they had.
     */
    private void calculateSalesPointDistances() {
        if (currentLocation == null) {
            return;
        }
        String postfix;
        if (showMiles) {
            postfix = activity.getString(R.string.ml);
        } else {
            postfix = activity.getString(R.string.km);
        }

        for (SalesPointData salesPoint : salesPointsData) {
            if (salesPoint.salesPoint.getLocation() == null) {
                continue;
            }
            // The distance in metres is converted to miles or kilometres and formatted with the
            // unit string, e.g. 1534 m gives "1.5" followed by the km postfix.
            double distance = SmartLocationUtils.getDistanceBetweenCoordinates(currentLocation, salesPoint.salesPoint.getLocation());
            if (showMiles) {
                distance = ObjectConverter.metersToMiles(distance);
            } else {
                distance = ObjectConverter.metersToKilometers(distance);
            }
            salesPoint.distance = distanceFormat.format(distance) + " " + postfix;
        }
    }

    /**
     * Row model: the loader fills the sales point, tags, filters and today flag, and
     * calculateSalesPointDistances fills distance later.
     */
    private class SalesPointData {
        private String distance;
        private boolean isDocumentWasCreatedToday;
        private SalesPoint salesPoint;
        private List<Tag> salesPointTags;
        private CustomerFilters filters;
    }
}
