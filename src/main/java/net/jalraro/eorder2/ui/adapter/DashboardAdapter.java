/*
 * Builds the dashboard list from views made up front out of turnover and KPI data.
 * startDataLoading runs a DataLoader AsyncTask on the thread pool. It reads per-channel sums for
 * today, this week and this month, a 30-day total series, a color per channel and the custom KPI
 * data into one LoadedData bundle. onPostExecute hands that bundle back on the UI thread, where
 * notifyDataSetChanged rebuilds preparedViews from it. The adapter methods then serve those stored
 * views by position, so the list stays empty until the first load finishes, and dispose cancels
 * any load still running.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.data.dao.CustomKpiDao;
import net.jalraro.eorder2.entity.data.UserTurnover;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.ui.widget.CustomKpiView;
import net.jalraro.eorder2.ui.widget.LineChartWidget;
import net.jalraro.eorder2.ui.widget.MultiPiesChartView;
import net.jalraro.eorder2.util.ChartUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.UserTurnoverUtils;
import net.jalraro.eorder2.util.Utils;

public class DashboardAdapter extends BaseAdapter implements Disposable {

    private static final String LOG_TAG = DashboardAdapter.class.getSimpleName();

    /**
     * Two-digit day used for the line chart x labels; only used from the UI-thread view-building
     * path, which matters because SimpleDateFormat instances are not thread-safe.
     */
    private final SimpleDateFormat dateFormatOnlyDay = new SimpleDateFormat("dd");
    /**
     * Filled by createViews after each load; the first entry is always the turnover view (basic or
     * pie), followed by the optional 30-day chart and the optional KPI view, so it holds one to
     * three views.
     */
    private final List<View> preparedViews = new ArrayList<View>(2);
    /**
     * Month-day key that ties a turnover date to its x index; the year is left out, which is
     * enough to keep keys distinct within the 30-day span read by DataLoader.
     */
    private final SimpleDateFormat monthDayDateFormat = new SimpleDateFormat("MM-dd");
    private final SalesApplication application;
    private final ObjectManager objectManager;
    private DataLoader dataLoader;
    /**
     * Null until the first DataLoader finishes; the create methods dereference it, so they must
     * only run after it is assigned.
     */
    private LoadedData loadedData;
    private final int COLOR_GREEN_NORMAL;

    /**
     * Result bundle filled on the worker thread; the turnover maps are keyed by channel id, while
     * userTurnovers holds only the series stored under the key "total".
     */
    private static class LoadedData {
        public Map<String, BigDecimal> todayUserTurnover;
        public Map<String, List<UserTurnover>> userTurnovers;
        public Map<String, Integer> colorsByChannelIdMap;
        public Map<String, CustomKpiDao.CustomKpiData> customKpiData;
        public Map<String, BigDecimal> monthUserTurnover;
        public Map<String, BigDecimal> weekUserTurnover;
    }

    /**
     * Keeps the application context, and all views built later are created from it rather than
     * from the passed context.
     */
    public DashboardAdapter(Context context) {
        this.application = (SalesApplication) context.getApplicationContext();
        this.objectManager = application.getObjectManager();
        COLOR_GREEN_NORMAL = context.getResources().getColor(R.color.green_idle);
    }

    @Override
    public void dispose() {
        // A cancelled AsyncTask does not run onPostExecute, so no views are rebuilt after
        // disposal.
        if (dataLoader != null) {
            dataLoader.cancel(true);
        }
    }

    @Override
    public int getCount() {
        return preparedViews.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are views, not data objects, so there is nothing to return by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and no recycling happens; each position always maps to the same
        // prebuilt view until the next reload.
        return preparedViews.get(position);
    }

    public void startDataLoading() {
        // Cancelling the previous task keeps an older, slower load from replacing newer data,
        // because its onPostExecute is skipped.
        if (dataLoader != null) {
            dataLoader.cancel(true);
        }
        dataLoader = new DataLoader();
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the UI thread; loadedData must be set before createViews reads it, and the old views
     * are cleared so they do not pile up before the list re-queries getCount and getView.
     */
    private void notifyDataSetChanged(LoadedData loadedData) {
        this.loadedData = loadedData;
        preparedViews.clear();
        createViews();
        super.notifyDataSetChanged();
    }

    private void createViews() {
        // With at most one channel in every period a pie would show a single slice, so plain
        // numbers are used; e.g. today {shop: 10}, week {shop: 50}, month {} gives the basic view,
        // but two channels in any period gives the pie view.
        if (loadedData.todayUserTurnover.size() <= 1 && loadedData.weekUserTurnover.size() <= 1
                && loadedData.monthUserTurnover.size() <= 1) {
            createBasicTurnoversView();
        } else {
            createPieTurnoverView();
        }
        // The order of these calls sets the position of each view in the list.
        create30DaysTurnoverChartView();
        createCustomKpisView();
    }

    private void create30DaysTurnoverChartView() {
        // Empty when no total turnover rows were read for the last 30 days.
        if (loadedData.userTurnovers.isEmpty()) {
            return;
        }
        LineChartWidget lineChartWidget = new LineChartWidget(application);
        lineChartWidget.setTitle(application.getString(R.string.turnover_last_30_days));
        LineData lineData = prepareDataForTurnoverLineChart();
        lineChartWidget.setDate(lineData);
        preparedViews.add(lineChartWidget);
    }

    /**
     * The x axis gets one label per calendar day from the earliest to the latest turnover, padded
     * with an empty label at each end; e.g. turnovers on 03-28 and 03-30 give labels ["", "28",
     * "29", "30", ""] with keys 03-28→1, 03-29→2 and 03-30→3.
     */
    private LineData prepareDataForTurnoverLineChart() {
        Map<String, List<UserTurnover>> userTurnovers = loadedData.userTurnovers;
        final ArrayList<String> xLabels = new ArrayList<String>();
        Map<String, Integer> xLabelsIndexesMap = new HashMap<String, Integer>();
        final UserTurnover earliestUserTurnover = UserTurnoverUtils.getEarliestTurnoverFromMap(userTurnovers);
        final UserTurnover latestUserTurnover = UserTurnoverUtils.getLatestTurnoverFromMap(userTurnovers);
        final String formatedDateOfLastUserTurnoverItem = dateFormatOnlyDay.format(latestUserTurnover.date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(earliestUserTurnover.date);
        xLabels.add(""); // first empty day
        // Steps one day at a time up to, but not including, the latest day; that day is added
        // after the loop, from the same calendar position.
        while (!DateUtils.isSameDay(calendar.getTime(), latestUserTurnover.date)) {
            final String formatedDate = dateFormatOnlyDay.format(calendar.getTime());
            xLabelsIndexesMap.put(monthDayDateFormat.format(calendar.getTime()), xLabels.size());
            xLabels.add(formatedDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // add last day
        xLabelsIndexesMap.put(monthDayDateFormat.format(calendar.getTime()), xLabels.size());
        // The latest turnover's own date is formatted here, which is the same day the calendar
        // stopped on.
        xLabels.add(formatedDateOfLastUserTurnoverItem);
        xLabels.add(""); // second empty day

        // data sets
        ArrayList<LineDataSet> dataList = new ArrayList<LineDataSet>(userTurnovers.size());
        // The configuration value takes priority, and null means it is not set, so the app
        // settings decide; this matches the choice made in DataLoader, so the values shown agree
        // with the sums.
        Boolean showWithVat = application.getConfigurationPreferences().isShowUserTurnoverWithVat();
        if (showWithVat == null) {
            showWithVat = application.getSettingsPreferences().getSettings().isShowTurnoverWithVat;
        }
        for (Map.Entry<String, List<UserTurnover>> entry : userTurnovers.entrySet()) {
            List<UserTurnover> turnovers = entry.getValue();
            ArrayList<Entry> yEntries = new ArrayList<Entry>(turnovers.size());
            for (UserTurnover turnover : turnovers) {
                float turnoverValue = (showWithVat ? turnover.turnover : turnover.turnoverWithoutVat).floatValue();
                String formatedDate = monthDayDateFormat.format(turnover.date);
                // Yields null when the turnover's day has no label, and unboxing that null inside
                // the Entry constructor throws the NullPointerException caught below, which
                // reports the context and skips only that point.
                Integer xLabelIndex = xLabelsIndexesMap.get(formatedDate);
                try {
                    Entry entryItem = new Entry(turnoverValue, xLabelIndex);
                    yEntries.add(entryItem);
                } catch (NullPointerException npe) {
                    String moreInfo = turnover.toString() + " , currentDate:" + new Date() + " , formatedDate: " + formatedDate +
                            ", xLabelIndex:" + xLabelIndex + ", xLabelsIndexesMap: " +
                            xLabelsIndexesMap.toString() + " KPIS: " + turnovers.toString();
                    CrashReporter.sendException(new NullPointerException(moreInfo));
                }
            }
            // Unboxing is expected to succeed because DataLoader put every userTurnovers key into
            // the color map.
            int colorForChannel = loadedData.colorsByChannelIdMap.get(entry.getKey());
            LineDataSet dataSet = ChartUtils.getPreparedLineDataSet(yEntries, entry.getKey(), colorForChannel);
            dataList.add(dataSet);
        }

        return new LineData(xLabels, dataList);
    }

    private void createPieTurnoverView() {
        MLog.e(LOG_TAG, "pie creating");

        if (loadedData.todayUserTurnover.isEmpty() && loadedData.weekUserTurnover.isEmpty() && loadedData.monthUserTurnover.isEmpty()) {
            return;
        }
        List<MultiPiesChartView.MultiPieItemData> promptItemsData = new ArrayList<MultiPiesChartView.MultiPieItemData>(3);
        // today
        Map<String, BigDecimal> todayTurnover = loadedData.todayUserTurnover;
        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> todayYVals = new ArrayList<Entry>();
        // Slice index within one pie; xVals, the entries and the colors from getColorsForChannels
        // all follow the same map iteration order, so labels, values and colors stay aligned.
        int yIndex = 0;
        if (!todayTurnover.isEmpty()) {
            BigDecimal total = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal> entry : todayTurnover.entrySet()) {
                xVals.add(entry.getKey());
                todayYVals.add(new Entry(entry.getValue().floatValue(), yIndex));
                total = total.add(entry.getValue());
                ++yIndex;
            }
            PieDataSet pieDataSet = ChartUtils.getPreparedPieDataSet(todayYVals, "", getColorsForChannels(todayTurnover.keySet()));
            PieData data = new PieData(xVals, pieDataSet);
            // Label is the period name, a blank line, then the sum of all channels for that
            // period, formatted as a price.
            MultiPiesChartView.MultiPieItemData promptItemData = new MultiPiesChartView.MultiPieItemData(application.getString(R.string.today) + "\n\n" + Utils.getInstance().formatPrice(total), data);
            promptItemsData.add(promptItemData);
        }
        // week
        Map<String, BigDecimal> weekTurnover = loadedData.weekUserTurnover;
        // Same construction as today, with its own label list and an index starting again at zero.
        if (!weekTurnover.isEmpty()) {
            ArrayList<String> pieXVals = new ArrayList<String>();
            ArrayList<Entry> weekYVals = new ArrayList<Entry>();
            BigDecimal total = BigDecimal.ZERO;
            yIndex = 0;
            for (Map.Entry<String, BigDecimal> entry : weekTurnover.entrySet()) {
                pieXVals.add(entry.getKey());
                weekYVals.add(new Entry(entry.getValue().floatValue(), yIndex));
                total = total.add(entry.getValue());
                ++yIndex;
            }
            PieDataSet pieDataSet = ChartUtils.getPreparedPieDataSet(weekYVals, "", getColorsForChannels(weekTurnover.keySet()));
            PieData data = new PieData(pieXVals, pieDataSet);
            MultiPiesChartView.MultiPieItemData promptItemData = new MultiPiesChartView.MultiPieItemData(application.getString(R.string.week) + "\n\n" + Utils.getInstance().formatPrice(total), data);
            promptItemsData.add(promptItemData);
        }
        // month
        Map<String, BigDecimal> monthTurnover = loadedData.monthUserTurnover;
        // Same construction again for the month totals since the first day of the month.
        if (!monthTurnover.isEmpty()) {
            ArrayList<String> pieXVals = new ArrayList<String>();
            ArrayList<Entry> monthYVals = new ArrayList<Entry>();
            BigDecimal total = BigDecimal.ZERO;
            yIndex = 0;
            for (Map.Entry<String, BigDecimal> entry : monthTurnover.entrySet()) {
                pieXVals.add(entry.getKey());
                monthYVals.add(new Entry(entry.getValue().floatValue(), yIndex));
                total = total.add(entry.getValue());
                ++yIndex;
            }
            PieDataSet pieDataSet = ChartUtils.getPreparedPieDataSet(monthYVals, "", getColorsForChannels(monthTurnover.keySet()));
            PieData data = new PieData(pieXVals, pieDataSet);
            MultiPiesChartView.MultiPieItemData promptItemData = new MultiPiesChartView.MultiPieItemData(application.getString(R.string.month) + "\n\n" + Utils.getInstance().formatPrice(total), data);
            promptItemsData.add(promptItemData);
        }

        // create view
        MultiPiesChartView multiPiesChartView = new MultiPiesChartView(application);
        // Only periods that had data get a pie, so the view receives one to three items.
        multiPiesChartView.setData(promptItemsData);
        multiPiesChartView.setTitle(application.getString(R.string.turnover));
        preparedViews.add(multiPiesChartView);
    }

    /**
     * Used when every period has at most one channel, so the first value of each map is its only
     * value; a period with no data shows a formatted zero.
     */
    private void createBasicTurnoversView() {
        View rootView = LayoutInflater.from(application).inflate(R.layout.list_item_dashboard_turnover_basic, null, false);
        BasicTurnoverViewHolder viewHolder = new BasicTurnoverViewHolder();
        viewHolder.prepare(rootView);
        // today
        BigDecimal todayTurnover;
        if (loadedData.todayUserTurnover.size() != 0) {
            // Takes the single value of the map, since the size check in createViews allows at
            // most one.
            todayTurnover = CollectionUtils.getItemFromCollection(loadedData.todayUserTurnover.values(), 0);
            viewHolder.turnoverToday.setText(Utils.getInstance().formatPrice(todayTurnover));
        } else {
            todayTurnover = BigDecimal.ZERO;
            viewHolder.turnoverToday.setText(Utils.getInstance().formatPrice(todayTurnover));
        }
        // week
        BigDecimal weekTurnover;
        if (loadedData.weekUserTurnover.size() != 0) {
            weekTurnover = CollectionUtils.getItemFromCollection(loadedData.weekUserTurnover.values(), 0);
            viewHolder.turnoverWeek.setText(Utils.getInstance().formatPrice(weekTurnover));
        } else {
            weekTurnover = BigDecimal.ZERO;
            viewHolder.turnoverWeek.setText(Utils.getInstance().formatPrice(weekTurnover));
        }
        // month
        if (loadedData.monthUserTurnover.size() != 0) {
            BigDecimal monthTurnover = CollectionUtils.getItemFromCollection(loadedData.monthUserTurnover.values(), 0);
            viewHolder.turnoverMonth.setText(Utils.getInstance().formatPrice(monthTurnover));
        } else {
            viewHolder.turnoverMonth.setText(Utils.getInstance().formatPrice(BigDecimal.ZERO));
        }
        preparedViews.add(rootView);
    }


    private void createCustomKpisView() {
        // No KPI view is added when nothing is returned, so the list shrinks by one position.
        if (loadedData.customKpiData.isEmpty()) {
            return;
        }
        CustomKpiView customKpiView = new CustomKpiView(application);
        CustomKpiView.KpiData data = new CustomKpiView.KpiData();
        data.customKpiData = loadedData.customKpiData;
        customKpiView.setKpiData(data);
        preparedViews.add(customKpiView);
    }

    /**
     * Builds the color list in the iteration order of the given keys; every channel from the three
     * period maps was put into the color map during loading, so each lookup finds a color.
     */
    private ArrayList<Integer> getColorsForChannels(Collection<String> channelIds) {
        ArrayList<Integer> channelsTemplateColors = new ArrayList<Integer>(channelIds.size());
        for (String channelId : channelIds) {
            channelsTemplateColors.add(loadedData.colorsByChannelIdMap.get(channelId));
        }
        return channelsTemplateColors;
    }

    /**
     * Holds the three TextViews of one inflated basic layout and is used once, right after
     * inflation.
     */
    private class BasicTurnoverViewHolder {
        private TextView turnoverToday;
        private TextView turnoverWeek;
        private TextView turnoverMonth;

        private void prepare(View view) {
            turnoverToday = (TextView) view.findViewById(R.id.tv_turnover_today);
            turnoverWeek = (TextView) view.findViewById(R.id.tv_turnover_week);
            turnoverMonth = (TextView) view.findViewById(R.id.tv_turnover_month);
        }
    }

    /**
     * All database reads happen in doInBackground off the UI thread, and the result is only
     * applied in onPostExecute.
     */
    private class DataLoader extends AsyncTask<Void, Void, LoadedData> {

        private final SalesApplication app;
        private final ObjectManager objectManager;

        public DataLoader() {
            this.app = application;
            this.objectManager = application.getObjectManager();
        }

        @Override
        protected LoadedData doInBackground(Void... params) {
            LoadedData data = new LoadedData();
            Boolean showWithVat = app.getConfigurationPreferences().isShowUserTurnoverWithVat();
            if (showWithVat == null) {
                showWithVat = app.getSettingsPreferences().getSettings().isShowTurnoverWithVat;
            }
            // today
            data.todayUserTurnover = objectManager.getHelper().getUserTurnoverDao().readTurnoversSumByChannel(new Date(), showWithVat);
            // week
            data.weekUserTurnover = objectManager.getHelper().getUserTurnoverDao().readTurnoversSumByChannel(DateUtils.getMondayDate(), null, showWithVat);
            // month
            data.monthUserTurnover = objectManager.getHelper().getUserTurnoverDao().readTurnoversSumByChannel(DateUtils.getFirstMonthDayDate(), null, showWithVat);

            // 30 days
            Calendar startDay = Calendar.getInstance();
            // The series starts 30 days before the current moment.
            startDay.add(Calendar.DAY_OF_MONTH, -30);
            data.userTurnovers = new HashMap<String, List<UserTurnover>>();
            // total turnovers of the user
            List<UserTurnover> userTurnovers = objectManager.getHelper().getUserTurnoverDao().readUserTotalUserTurnovers(startDay.getTime(), null);
            if (!userTurnovers.isEmpty()) {
                // Only the user's total is charted, under the fixed key "total", and nothing is
                // stored when no rows exist.
                data.userTurnovers.put("total", userTurnovers);
            }
            if (!data.userTurnovers.isEmpty()) {
                // fill gap between days
                Map<String, List<UserTurnover>> userTurnoversFixed = new HashMap<String, List<UserTurnover>>(data.userTurnovers.size());
                for (Map.Entry<String, List<UserTurnover>> entry : data.userTurnovers.entrySet()) {
                    // Each series is replaced by the output of fillGapBetweenTurnovers, and the
                    // map itself is swapped so the chart reads only the processed lists.
                    List<UserTurnover> value = UserTurnoverUtils.fillGapBetweenTurnovers(entry.getValue());
                    userTurnoversFixed.put(entry.getKey(), value);
                }
                data.userTurnovers = userTurnoversFixed;
            }
            // colors
            Set<String> channels = new HashSet<String>();
            // Colors are generated for the union of all channels, so a channel keeps one color
            // across the three pies and the line chart.
            channels.addAll(data.todayUserTurnover.keySet());
            channels.addAll(data.weekUserTurnover.keySet());
            channels.addAll(data.monthUserTurnover.keySet());
            channels.addAll(data.userTurnovers.keySet());
            data.colorsByChannelIdMap = ChartUtils.generateColorsMap(channels);
            // The total series always uses the green_idle resource color instead of the generated
            // one.
            if (data.colorsByChannelIdMap.containsKey("total")) {
                data.colorsByChannelIdMap.put("total", application.getResources().getColor(R.color.green_idle));
            }
            // custom kpi
            data.customKpiData = objectManager.getHelper().getCustomKpiDao().readDashboardCustomKpis();
            return data;
        }

        @Override
        protected void onPostExecute(LoadedData loadedData) {
            // Runs on the UI thread, and only if the task was not cancelled.
            DashboardAdapter.this.notifyDataSetChanged(loadedData);
        }
    }
}
