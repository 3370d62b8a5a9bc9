/*
 * Draws a sales history table for one product and sales point into the given layout, filling its
 * rows from a background database read. start() queues an AsyncTask for the first rows, or only
 * redraws if rows are already held. onPostExecute appends the result to loadedData, tells the
 * listener, and calls notifyDataSetChanged(). That call returns every table and row view to two
 * static pools shared by all instances before draw() rebuilds the table from them. A tap on the
 * table runs loadMore(), which reads from the held row count with limit 0 and sets isAllLoaded, so
 * the next draw drops the expand button.
 */
package net.jalraro.eorder2.manager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.entity.data.HistorySale;
import net.jalraro.eorder2.tool.GenericPool;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Renders a product's sales history for one sales point as a pooled table inside mainLayout. It
 * loads the first collapsedListSize rows in the background, and a tap on the table loads the rest.
 * start() needs ARG_PRODUCT_ID and ARG_SALES_POINT_ID in the arguments, otherwise nothing is
 * loaded or drawn.
 */
public class HistorySalesViewManager implements Disposable, View.OnClickListener {
    /**
     * Starting value of collapsedListSize, which is both the limit of the first load and the row
     * count below which onPostExecute treats the list as complete.
     */
    public static final Long DEFAULT_COLLAPSED_LIST_SIZE = 5l;

    /**
     * Bundle keys. start(), loadMore() and reDraw() read both ids; only start() reads the price
     * decimal points.
     */
    public static final String ARG_PRODUCT_ID = "product_id";
    public static final String ARG_SALES_POINT_ID = "salespoint_id";
    public static final String ARG_PRICE_DECIMAL_POINTS = "price_decimal_points";

    private final CustomActivity activity;
    private final LinearLayout mainLayout;
    private final ProgressViewChangingManager progressViewChangingManager;
    private final LayoutInflater inflater;
    /**
     * Read once in the constructor, so a later settings change does not reach an existing
     * instance. Together with isPublicFunctionalityEnabled, it toggles the client stock column and
     * the two invoice columns, in the title row and in every data row alike.
     */
    private final boolean isStockRegisteringFunctionEnabled;
    private final boolean isPublicFunctionalityEnabled;
    private final Utils utils;
    /**
     * loadedData.historySales is set to this same list object, not a copy, so rows appended by a
     * later load are added to the caller's list as well.
     */
    private List<HistorySale> manualHistorySalesToDisplayFirst;

    /**
     * One long-lived holder for every row set or loaded so far. A null list means nothing is held
     * yet, which onPreExecute uses to decide whether to show progress.
     */
    private Result loadedData = new Result();
    private Bundle args;
    private boolean isTitleVisible = true;
    /**
     * Only decides whether the expand button is added. draw() still sets the table's click
     * listener, so a tap on the table runs loadMore() either way.
     */
    private boolean isMoreButtonEnabled = true;
    private View moreButtonLayout;
    /**
     * A value of 0 makes start() return without querying; the manual-list setters overwrite this
     * value.
     */
    private long collapsedListSize = DEFAULT_COLLAPSED_LIST_SIZE;
    /**
     * Only ever set to true: by loadMore() as it starts, or by onPostExecute when fewer than
     * collapsedListSize rows are held. clear() does not reset it.
     */
    private boolean isAllLoaded;
    /**
     * Shows only month and day, using the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
    private HistorySalesLoader historySalesLoader;
    private OnHistorySalesDataLoadedListener onHistorySalesDataLoadedListener;
    /**
     * Used for the price text only. start() replaces it when ARG_PRICE_DECIMAL_POINTS is present.
     */
    private NumberFormat priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
    private BigDecimal agentPrice;
    private boolean showDiffPercentage;

    public void setShowDiffPercentage(boolean showDiffPercentage) {
        this.showDiffPercentage = showDiffPercentage;
    }

    public void setAgentPrice(BigDecimal agentPrice) {
        this.agentPrice = agentPrice;
    }

    /**
     * Views this instance took from the pools, kept so notifyDataSetChanged() and clear() can hand
     * them back before the next draw.
     */
    private List<View> rowItemViews = new ArrayList<>();
    private List<View> tableLayoutViews = new ArrayList<>();

    /**
     * Static, so every instance draws from and recycles into the same two pools.
     */
    private static HistorySalesRowItemPool historySalesRowItemPool;
    private static HistorySalesTableItemPool historySalesTableItemPool;

    /**
     * args may be null here; start() then does nothing until setArguments() supplies both ids.
     */
    public HistorySalesViewManager(CustomActivity activity, LinearLayout mainLayout, Bundle args) {
        this.activity = activity;
        this.mainLayout = mainLayout;
        this.args = args;

        this.utils = Utils.getInstance();
        this.inflater = activity.getLayoutInflater();
        // Wraps mainLayout; the loader starts progress on the first load and ends it when a load
        // finishes or is cancelled.
        this.progressViewChangingManager = new ProgressViewChangingManager(mainLayout);

        isStockRegisteringFunctionEnabled = activity.getSettingsPreferences().getSettings().isClientStockFunctionEnabled;
        isPublicFunctionalityEnabled = activity.getSettingsPreferences().getSettings().isPublic;
    }

    public HistorySalesViewManager(CustomActivity activity, LinearLayout mainLayout) {
        this(activity, mainLayout, null);
    }

    /**
     * The pool is static and built from the first non-null parent, and rebuilt only when a parent
     * from another context arrives. A null parent never creates a pool and returns null if none exists yet, which lets
     * clear() skip recycling.
     */
    private static HistorySalesRowItemPool getHistorySalesRowItemPool(ViewGroup parentView) {
        if (parentView == null) {
            return historySalesRowItemPool;
        }

        if (historySalesRowItemPool == null || historySalesRowItemPool.parentView.getContext() != parentView.getContext()) {
            historySalesRowItemPool = new HistorySalesRowItemPool(parentView);
        }
        return historySalesRowItemPool;
    }

    /**
     * Same rules as the row pool getter, but draw() passes mainLayout as the parent, while the row
     * pool receives the table view.
     */
    private static HistorySalesTableItemPool getHistorySalesTableItemPool(ViewGroup parentView) {
        if (parentView == null) {
            return historySalesTableItemPool;
        }

        if (historySalesTableItemPool == null || historySalesTableItemPool.parentView.getContext() != parentView.getContext()) {
            historySalesTableItemPool = new HistorySalesTableItemPool(parentView);
        }
        return historySalesTableItemPool;
    }

    public void setOnHistorySalesDataLoadedListener(OnHistorySalesDataLoadedListener onHistorySalesDataLoadedListener) {
        this.onHistorySalesDataLoadedListener = onHistorySalesDataLoadedListener;
    }

    /**
     * Counts every held row, manual ones included, and returns 0 before anything is set or loaded.
     */
    public int getSize() {
        if (loadedData.historySales != null) {
            return loadedData.historySales.size();
        }

        return 0;
    }

    public boolean isTitleVisible() {
        return isTitleVisible;
    }

    public void setTitleVisible(boolean isTitleVisible) {
        this.isTitleVisible = isTitleVisible;
    }

    /**
     * With a list of 3, collapsedListSize becomes 3 and start() draws those 3 rows without a
     * query. isAllLoaded stays false, so the expand button appears and a tap loads from offset 3.
     * A null list gives 0, and start() then returns before loading.
     */
    public void setManualHistorySalesToDisplayFirst(List<HistorySale> manualHistorySalesToDisplayFirst) {
        this.manualHistorySalesToDisplayFirst = manualHistorySalesToDisplayFirst;
        this.loadedData.historySales = manualHistorySalesToDisplayFirst;
        if (manualHistorySalesToDisplayFirst == null) {
            this.collapsedListSize = 0;
        } else {
            this.collapsedListSize = manualHistorySalesToDisplayFirst.size();
        }
    }

    /**
     * With replace set, manualHistorySalesToDisplayFirst is left unchanged and collapsedListSize
     * becomes 0. start() then only redraws a non-empty list and never queries.
     */
    public void setManualHistorySalesToDisplayFirst(List<HistorySale> manualHistorySalesToDisplayFirst, boolean replaceExistingHistorySales) {
        if (replaceExistingHistorySales) {
            this.loadedData.historySales = manualHistorySalesToDisplayFirst;
            this.collapsedListSize = 0;
        } else {
            setManualHistorySalesToDisplayFirst(manualHistorySalesToDisplayFirst);
        }
    }

    public List<HistorySale> getManualHistorySalesToDisplayFirst() {
        return manualHistorySalesToDisplayFirst;
    }

    /**
     * Takes effect for the first load only if it is set before start(). It also moves the
     * threshold that onPostExecute uses to set isAllLoaded.
     */
    public void setCollapsedListSize(long collapsedListSize) {
        this.collapsedListSize = collapsedListSize;
    }

    public long getCollapsedListSize() {
        return collapsedListSize;
    }

    public void setArguments(Bundle args) {
        this.args = args;
    }

    public Bundle getArguments() {
        return args;
    }

    public boolean isMoreButtonEnabled() {
        return isMoreButtonEnabled;
    }

    public void setMoreButtonEnabled(boolean isMoreButtonEnabled) {
        this.isMoreButtonEnabled = isMoreButtonEnabled;
    }

    /**
     * Cancels with interruption; onCancelled then ends the progress view. Drawn views are not
     * recycled here.
     */
    @Override
    public void dispose() {
        if (historySalesLoader != null) {
            historySalesLoader.cancel(true);
            historySalesLoader = null;
        }
    }

    /**
     * Registered on the whole table in draw(), so any tap on it starts loadMore().
     */
    @Override
    public void onClick(View v) {
        loadMore();
    }

    /**
     * The price format is applied before the id check, so it changes even when start() returns
     * early. Checks run in order: both ids present, then rows already held (redraw only), then
     * collapsedListSize not 0. Only after all three does a query run.
     */
    public void start() {
        String productId = null;
        String salesPointId = null;
        if (args != null) {
            productId = args.getString(ARG_PRODUCT_ID);
            salesPointId = args.getString(ARG_SALES_POINT_ID);
            if (args.containsKey(ARG_PRICE_DECIMAL_POINTS)) {
                priceNumberFormat = Utils.getCustomNumberFormat(args.getInt(ARG_PRICE_DECIMAL_POINTS));
            }
        }

        if (productId == null || salesPointId == null) {
            return;
        }
        // Held rows short-circuit the query, so calling start() again after a load redraws without
        // reloading; clear() is what empties loadedData.
        if (loadedData.historySales != null && !loadedData.historySales.isEmpty()) {
            notifyDataSetChanged();
            return;
        }

        if (collapsedListSize == 0) {
            return;
        }
        HashMap<String, Object> argMap = new HashMap<>();
        argMap.put(HistorySalesLoader.ARG_PRODUCT_ID, productId);
        argMap.put(HistorySalesLoader.ARG_SALES_POINT_ID, salesPointId);
        // Offset 0 is what makes onPostExecute report FIRST_LOADING.
        argMap.put(HistorySalesLoader.ARG_OFFSET, 0l);
        argMap.put(HistorySalesLoader.ARG_LIMIT, collapsedListSize);

        // An AsyncTask can be executed only once, so each request builds a new loader.
        historySalesLoader = new HistorySalesLoader(argMap);
        historySalesLoader.execute();
    }

    /**
     * After this, args is null, so start() and reDraw() do nothing until setArguments() is called
     * again. collapsedListSize, isAllLoaded and any running loader are left as they are.
     */
    public void clear() {
        // A null pool means no instance has drawn yet, so this instance holds no pooled views to
        // return.
        if (getHistorySalesRowItemPool(null) != null) {
            getHistorySalesRowItemPool(null).recyclePoolItems(rowItemViews);
            rowItemViews.clear();
        }
        if (getHistorySalesTableItemPool(null) != null) {
            getHistorySalesTableItemPool(null).recyclePoolItems(tableLayoutViews);
            tableLayoutViews.clear();
        }
        mainLayout.removeAllViews();
        loadedData.historySales = null;
        args = null;
    }

    /**
     * Unlike start(), this never queries. It redraws only when rows are held and both ids are
     * still in args.
     */
    public void reDraw() {
        if (loadedData == null || loadedData.historySales == null || loadedData.historySales.isEmpty()) {
            return;
        }
        if (args == null || args.getString(ARG_PRODUCT_ID) == null || args.getString(ARG_SALES_POINT_ID) == null) {
            return;
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the table from nothing, so the caller must have removed and recycled the previous
     * views first, as notifyDataSetChanged() does. With no rows it returns early and leaves
     * mainLayout's visibility as it was.
     */
    private void draw() {
        if (loadedData.historySales == null || loadedData.historySales.size() == 0) {
            return;
        }
        mainLayout.setVisibility(View.VISIBLE);

        LinearLayout tableLayout = (LinearLayout) getHistorySalesTableItemPool(mainLayout).obtainPoolItem();

        View clientStockTitle = tableLayout.findViewById(R.id.tv_history_sales_client_stock_title);
        View invoiceDateTitle = tableLayout.findViewById(R.id.tv_history_sales_invoice_date_title);
        View invoiceQuantityTitle = tableLayout.findViewById(R.id.tv_history_sales_invoice_quantity_title);
        if (isStockRegisteringFunctionEnabled) {
            clientStockTitle.setVisibility(View.VISIBLE);
        } else {
            clientStockTitle.setVisibility(View.GONE);
        }
        if (isPublicFunctionalityEnabled) {
            invoiceDateTitle.setVisibility(View.GONE);
            invoiceQuantityTitle.setVisibility(View.GONE);
        } else {
            invoiceDateTitle.setVisibility(View.VISIBLE);
            invoiceQuantityTitle.setVisibility(View.VISIBLE);
        }

        // Recorded so the next recycle detaches it from mainLayout and returns it to the pool.
        tableLayoutViews.add(tableLayout);
        mainLayout.addView(tableLayout);

        TableRow trTitles = (TableRow) tableLayout.findViewById(R.id.tr_history_sales_titles);
        // INVISIBLE still keeps the row in the layout, so the heights of its children are set to 0
        // to collapse it while the table keeps its structure.
        if (isTitleVisible) {
            trTitles.setVisibility(View.VISIBLE);
            trTitles.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            trTitles.setVisibility(View.INVISIBLE);
            setHeightForChildViews(trTitles, 0);
        }

        TableLayout historySalesTableLayout = (TableLayout) tableLayout.findViewById(R.id.tl_history_sales);
        // A pooled table still holds the divider and expand button of its last use; only the
        // titles row stays.
        historySalesTableLayout.removeViews(1, historySalesTableLayout.getChildCount() - 1);
        // One pooled row per sale, in list order, each recorded in rowItemViews for the next
        // recycle.
        for (HistorySale historySale : loadedData.historySales) {
            // The table view is the parent here, so the row pool is rebuilt whenever a table from
            // another context is drawn.
            View rowItem = getHistorySalesRowItemPool(tableLayout).obtainPoolItem();
            rowItemViews.add(rowItem);

            TextView tvHistorySalesOrderDate = (TextView) rowItem.findViewById(R.id.tv_date);
            TextView tvHistorySalesOrderQuantity = (TextView) rowItem.findViewById(R.id.tv_quantity);

            TextView tvHistorySalesClientStock = (TextView) rowItem.findViewById(R.id.tv_client_stock);
            TextView tvHistorySalesInvoiceDate = (TextView) rowItem.findViewById(R.id.tv_invoice_date);
            TextView tvHistorySalesInvoiceQuantity = (TextView) rowItem.findViewById(R.id.tv_invoice_quantity);

            TextView tvHistorySalesPrice = (TextView) rowItem.findViewById(R.id.tv_price);

            // Each missing value is shown as "-", so a pooled row never keeps text from its last
            // use.
            if (historySale.getOrderDate() != null) {
                tvHistorySalesOrderDate.setText(dateFormat.format(historySale.getOrderDate()));
            } else {
                tvHistorySalesOrderDate.setText("-");
            }
            if (historySale.getOrderQuantity() != null) {
                tvHistorySalesOrderQuantity.setText(utils.formatQuantity(historySale.getOrderQuantity()));
            } else {
                tvHistorySalesOrderQuantity.setText("-");
            }

            if (historySale.getClientStock() != null) {
                tvHistorySalesClientStock.setText(utils.formatQuantity(historySale.getClientStock()));
            } else {
                tvHistorySalesClientStock.setText("-");
            }

            if (historySale.getInvoiceDate() != null) {
                tvHistorySalesInvoiceDate.setText(dateFormat.format(historySale.getInvoiceDate()));
            } else {
                tvHistorySalesInvoiceDate.setText("-");
            }

            if (historySale.getInvoiceQuantity() != null) {
                tvHistorySalesInvoiceQuantity.setText(utils.formatQuantity(historySale.getInvoiceQuantity()));
            } else {
                tvHistorySalesInvoiceQuantity.setText("-");
            }

            // The price uses priceNumberFormat, while the percentage always uses the fixed
            // two-decimal format from the line above.
            if (historySale.getPrice() != null) {
                NumberFormat numberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
                TextViewUtils.setPriceAndPriceWithTaxesForView(tvHistorySalesPrice, historySale.getPrice(), historySale.getPriceWithTaxes(), true, priceNumberFormat);
                // Percentage is 100 minus agentPrice times 100 divided by price, to 2 places with
                // half-even rounding. Agent 9 and price 10 give 90.00, so 10 is shown; agent 12
                // and price 10 give 120.00, so -20 is shown. A null agent price or a price of 0 or
                // less shows " 0.00%" instead.
                if (agentPrice != null && showDiffPercentage && historySale.getPrice() != null && historySale.getPrice().compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal percentage = (agentPrice.multiply(new BigDecimal(100))).divide(historySale.getPrice(), 2, BigDecimal.ROUND_HALF_EVEN);
                    tvHistorySalesPrice.append(" " + numberFormat.format(new BigDecimal(100).subtract(percentage).doubleValue()) + "%");
                } else if (showDiffPercentage) {
                    tvHistorySalesPrice.append(" 0.00%");
                }
            } else {
                tvHistorySalesPrice.setText("-");
            }

            // Row cells are toggled by the same flags as the title row, so the columns stay
            // aligned.
            if (isStockRegisteringFunctionEnabled) {
                tvHistorySalesClientStock.setVisibility(View.VISIBLE);
            } else {
                tvHistorySalesClientStock.setVisibility(View.GONE);
            }

            if (isPublicFunctionalityEnabled) {
                tvHistorySalesInvoiceDate.setVisibility(View.GONE);
                tvHistorySalesInvoiceQuantity.setVisibility(View.GONE);
            } else {
                tvHistorySalesInvoiceDate.setVisibility(View.VISIBLE);
                tvHistorySalesInvoiceQuantity.setVisibility(View.VISIBLE);
            }


            historySalesTableLayout.addView(rowItem);
        }

        // Inflated on every draw and not pooled, so the removeViews call on the table's next reuse
        // is what drops it. When the button is disabled it is inflated but never added.
        if (!isAllLoaded) {
            moreButtonLayout = inflater.inflate(R.layout.item_expand_button, mainLayout, false);
            if (isMoreButtonEnabled) {
                historySalesTableLayout.addView(inflater.inflate(R.layout.ll_horizontal_divider, historySalesTableLayout, false));
                historySalesTableLayout.addView(moreButtonLayout);
            }
        }

        // The listener goes on the whole table, not only the expand button, and is set even after
        // everything is loaded.
        historySalesTableLayout.setOnClickListener(this);
    }

    /**
     * Changes the layout params of direct children only; it expects each child to already have
     * layout params, as views inflated from XML do.
     */
    private void setHeightForChildViews(ViewGroup group, int height) {
        int cnt = group.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View child = group.getChildAt(i);
            child.getLayoutParams().height = height;
        }
    }

    /**
     * Needs args with both ids and a non-null held list. With 5 rows held it asks for offset 5 and
     * limit 0. isAllLoaded is set first, so the draw after this load has no expand button.
     */
    private void loadMore() {
        isAllLoaded = true;
        HashMap<String, Object> argMap = new HashMap<>();
        argMap.put(HistorySalesLoader.ARG_PRODUCT_ID, args.getString(ARG_PRODUCT_ID));
        argMap.put(HistorySalesLoader.ARG_SALES_POINT_ID, args.getString(ARG_SALES_POINT_ID));
        argMap.put(HistorySalesLoader.ARG_OFFSET, (long) loadedData.historySales.size());
        argMap.put(HistorySalesLoader.ARG_LIMIT, 0l);
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so an unfinished
        // earlier load cannot also append its rows.
        if (historySalesLoader != null && !historySalesLoader.getStatus().equals(AsyncTask.Status.FINISHED)) {
            historySalesLoader.cancel(true);
        }
        historySalesLoader = new HistorySalesLoader(argMap);
        historySalesLoader.execute();
    }

    /**
     * The tracking lists are emptied even when no pool exists, and mainLayout is emptied before
     * draw() adds the new table.
     */
    public void notifyDataSetChanged() {
        if (getHistorySalesRowItemPool(null) != null) {
            getHistorySalesRowItemPool(null).recyclePoolItems(rowItemViews);
        }
        rowItemViews.clear();
        if (getHistorySalesTableItemPool(null) != null) {
            getHistorySalesTableItemPool(null).recyclePoolItems(tableLayoutViews);
        }
        tableLayoutViews.clear();
        if (mainLayout != null) {
            mainLayout.removeAllViews();
        }
        draw();
    }


    /**
     * Passes the total held row count after this load's rows are appended, not the number this
     * load returned.
     */
    private void fireOnHistorySalesDataLoadedListener(HistorySalesLoadingPhase phase) {
        if (onHistorySalesDataLoadedListener != null) {
            onHistorySalesDataLoadedListener.onHistorySalesLoaded(phase, getSize());
        }
    }

    /**
     * A non-static inner task: it reads its parameters on the calling thread and changes the outer
     * instance's state only in onPostExecute and onCancelled. Its keys name entries of the map
     * given to its constructor, not Bundle entries.
     */
    private class HistorySalesLoader extends AsyncTask<Void, Void, Result> {
        public static final String ARG_PRODUCT_ID = "product_id";
        public static final String ARG_SALES_POINT_ID = "salespoint_id";
        public static final String ARG_OFFSET = "ofset";
        public static final String ARG_LIMIT = "limit";

        private final Long offset;
        private final String productId;
        private final String salesPointId;
        private final Long limit;

        private ObjectManager objectManager;

        public HistorySalesLoader(HashMap<String, Object> argMap) {
            objectManager = activity.getObjectManager();

            productId = (String) argMap.get(ARG_PRODUCT_ID);
            salesPointId = (String) argMap.get(ARG_SALES_POINT_ID);
            offset = (Long) argMap.get(ARG_OFFSET);
            limit = (Long) argMap.get(ARG_LIMIT);
        }

        @Override
        protected void onPreExecute() {
            // Progress shows only while no rows are held, so loads from loadMore() run without it;
            // onPostExecute ends progress either way.
            if (loadedData.historySales == null) {
                progressViewChangingManager.startProgress();
            }
            super.onPreExecute();
        }

        @Override
        protected Result doInBackground(Void... voids) {
            Result result = new Result();

            // When the database reports no data, the returned Result holds a null list and
            // onPostExecute appends nothing.
            if (!objectManager.getHistorySalesDataBaseManager().isDataAvailable()) {
                return result;
            }

            result.historySales = objectManager.getHistorySalesDataBaseManager().getHistorySalesDao().readHistorySales(productId, salesPointId, offset, limit);
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // New rows are appended after any already held, manual rows included.
            if (loadedData.historySales == null) {
                loadedData.historySales = new ArrayList<>();
            }
            if (result.historySales != null) {
                loadedData.historySales.addAll(result.historySales);
            }
            // With collapsedListSize 5, a first load of 3 rows sets isAllLoaded and draws no
            // button, while 5 rows keep the button. The comparison uses the total held rows, not
            // this load's count.
            if (loadedData.historySales.size() < collapsedListSize) {
                isAllLoaded = true;
            }


            // Offset comes only from the argMap. loadMore() with an empty held list also passes 0,
            // so it would report FIRST_LOADING too.
            if (offset == 0) {
                fireOnHistorySalesDataLoadedListener(HistorySalesLoadingPhase.FIRST_LOADING);
            } else {
                fireOnHistorySalesDataLoadedListener(HistorySalesLoadingPhase.ADDITIONAL_LOADING);
            }

            // The listener runs before this redraw, so it sees the new count while the old views
            // are still on screen.
            notifyDataSetChanged();
            progressViewChangingManager.endProgress();
        }

        /**
         * Leaves loadedData untouched; rows held before the cancelled load stay as they were.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressViewChangingManager.endProgress();
        }
    }

    /**
     * loadedData is one long-lived instance of this holder, while each loader returns a fresh one.
     */
    private class Result {
        public List<HistorySale> historySales;
    }

    /**
     * Builds six sales dated now, each with order quantity, invoice quantity, client stock and
     * price drawn from Math.random(), so each lies in [0, 1). No price with taxes is set.
     */
    public static List<HistorySale> getFakeHistorySales() {
        int amountFakeItems = 6;

        List<HistorySale> fakeItems = new ArrayList<>(amountFakeItems);

        for (int i = 0; i < amountFakeItems; i++) {
            HistorySale fakeHistorySale = new HistorySale();
            fakeHistorySale.setOrderDate(new Date());
            fakeHistorySale.setOrderQuantity(BigDecimal.valueOf(Math.random()));

            fakeHistorySale.setInvoiceDate(new Date());
            fakeHistorySale.setInvoiceQuantity(BigDecimal.valueOf(Math.random()));

            fakeHistorySale.setClientStock(BigDecimal.valueOf(Math.random()));

            fakeHistorySale.setPrice(BigDecimal.valueOf(Math.random()));

            fakeItems.add(fakeHistorySale);
        }

        return fakeItems;
    }

    /**
     * FIRST_LOADING is reported for loads at offset 0, ADDITIONAL_LOADING for all others.
     */
    public enum HistorySalesLoadingPhase {
        FIRST_LOADING, ADDITIONAL_LOADING
    }

    /**
     * dataCount is getSize() at the time of the call, i.e. every row held so far.
     */
    public interface OnHistorySalesDataLoadedListener {
        public void onHistorySalesLoaded(HistorySalesLoadingPhase phase, int dataCount);
    }


    /**
     * Inflates table views against the stored parent without attaching them; the parent is kept as
     * well so the getter can compare its context.
     */
    private static class HistorySalesTableItemPool extends GenericPool<View> {

        private final LayoutInflater inflater;
        private final ViewGroup parentView;

        public HistorySalesTableItemPool(ViewGroup parentView) {
            this.parentView = parentView;
            inflater = LayoutInflater.from(parentView.getContext());
        }

        @Override
        protected View onAllocatePoolItem() {
            return inflater.inflate(R.layout.ll_history_sales_table_layout, parentView, false);
        }

        @Override
        protected void onHandleRecycleItem(View view) {
            super.onHandleRecycleItem(view);
            // A view can have only one parent, so it is detached on recycle to let it be added
            // again on a later draw.
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
    }

    /**
     * Same as the table pool, but it inflates single rows with the table view as their parent.
     */
    private static class HistorySalesRowItemPool extends GenericPool<View> {
        private final LayoutInflater inflater;
        private final ViewGroup parentView;

        public HistorySalesRowItemPool(ViewGroup parentView) {
            this.parentView = parentView;
            inflater = LayoutInflater.from(parentView.getContext());
        }

        @Override
        protected View onAllocatePoolItem() {
            return inflater.inflate(R.layout.tr_history_sales_item_row, parentView, false);
        }

        @Override
        protected void onHandleRecycleItem(View view) {
            super.onHandleRecycleItem(view);
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
    }
}
