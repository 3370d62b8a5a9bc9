/*
 * Drives a product list for filling an order, where each row flips between a front face for
 * products not in the order and a back face for products already in it. Incoming OrderProduct
 * objects are wrapped in FulfilmentListItem entries, and any matching entry in the Order is
 * replaced by the new instance so that row and order share one object. notifyDataSetChanged
 * narrows the loaded items first by a text search and then by enabled catalogs, and getCount and
 * getItem read only that narrowed list. getView binds each row through refreshHolder, which draws
 * titles, prices, stock, catalog logos and history-sale tables. Edits, hold-to-repeat buttons and
 * swipes write back into the shared products and the Order, then report through
 * OnQuantityChangedListener.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.dialog.HistorySalesDialog;
import net.jalraro.eorder2.entity.data.AbsPriceListProduct;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.HistorySale;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.manager.CatalogCommonConfigsManager;
import net.jalraro.eorder2.manager.HistorySalesTableViewManager;
import net.jalraro.eorder2.misc.HardcodedCatalogsManager;
import net.jalraro.eorder2.misc.ObjectsInstancesHolder;
import net.jalraro.eorder2.pools.HistorySaleRowItemPool;
import net.jalraro.eorder2.pools.LetterViewPool;
import net.jalraro.eorder2.tool.CatalogBitwiseCalculator;
import net.jalraro.eorder2.ui.widget.LetterView;
import net.jalraro.eorder2.util.BigDecimalUtils;
import net.jalraro.eorder2.util.CatalogCommonConfigs;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.Global;
import net.jalraro.eorder2.util.OnTouchContinuousListener;
import net.jalraro.eorder2.util.OrderProductUtils;
import net.jalraro.eorder2.util.PriceUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.viewholder.FulfilmentItemViewHolder;

/**
 * Serves as adapter, click, focus and editor-action listener for every row, and also creates the
 * icon spans for its two span holders. Setters such as setSearchQuery, setOrder and
 * setDisplayPrices only store their value, so callers must follow them with notifyDataSetChanged
 * before the list changes. setCatalogsForFiltering must run before setEnabledCatalogs or
 * addProductsToCatalogsBitwiseMap, because both of those use the calculator it creates.
 */
public class FulfilmentAdapter extends BaseAdapter implements View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener,
        ObjectsInstancesHolder.InstanceCreator<Integer, CharacterStyle, CatalogCommonConfigs> {

    /**
     * Duration in milliseconds of each swipe TranslateAnimation.
     */
    public static final int ANIMATION_SPEED = 250;

    /**
     * Set on every product passed to setProductItems or addProductItems.
     */
    public static final String FULFILMENT_PRODUCT_TAG = "fulfilment_product";

    public static final String MAP_KEY_SALES_POINT_ID_NAME = "salespoint_id";
    public static final String MAP_KEY_PRICE_LIST_ID_NAME = "pricelist_id";
    public static final String MAP_KEY_LIKE_NAME = "like";
    public static final String MAP_KEY_LIMIT_NAME = "limit";
    public static final String MAP_KEY_OFFSET_NAME = "offset";

    /**
     * Holder ids passed back into createNewInstance, which uses them to choose between the promo
     * icon and the recommended icon.
     */
    private static final int PROMO_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID = 1;
    private static final int RECOMMENDED_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID = 2;
    private final String DEFAULT_NO_PRICE_SIMBOL = "???";
    private final int LIMIT_OF_CATALOG_LOGOS_DISPLAYED = 5;
    /**
     * Localised "stock" and "min" labels, loaded once in the constructor and reused by
     * setProductDetails2View for every row.
     */
    private final PreparedStrings preparedStrings = new PreparedStrings();
    /**
     * The list that getCount and getItem read, rebuilt on each notifyDataSetChanged. When no
     * catalogs are enabled it is the same list object as listItems or searchListItems rather than
     * a copy.
     */
    private List<FulfilmentListItem> filteredProducts = new ArrayList<FulfilmentListItem>();
    /**
     * Product id mapped to the catalogs that product belongs to. It feeds the row styling
     * configuration and the letter logos, and it is rebuilt by setProductItems and extended by
     * addProductItems.
     */
    private Map<String, List<Catalog>> productCatalogsMap = new HashMap<String, List<Catalog>>();
    private final Map<String, HistorySale> lastInvoiceDateHistorySalesMap = new HashMap<String, HistorySale>();
    /**
     * Product id mapped to its history-sale records. A key's presence decides which row shows the
     * table titles, and the list size sets the row height.
     */
    private final Map<String, List<HistorySale>> lastProductHistorySaleRecordsMap = new HashMap<String, List<HistorySale>>();
    /**
     * Shared by every editable field in every row. The first click after focus was lost selects
     * all the text and opens the keyboard, and it turns true again whenever any field loses focus.
     */
    private boolean isFirstTimeFocus = true;
    /**
     * Catalogs used to build productCatalogsMap. They must be set before setProductItems or
     * addProductItems for rows to get catalog styling and logos.
     */
    private List<Catalog> catalogs;
    private CatalogBitwiseCalculator<String> catalogBitwiseCalculator;
    /**
     * When null or empty, filterProductsByCatalogs skips catalog filtering entirely and returns
     * its input list unchanged.
     */
    private List<Catalog> enabledCatalogs;
    private NumberFormat priceNumberFormat = Utils
            .getInstance()
            .getTwoDecimalsNumberFormat();
    private boolean displayPrices;
    /**
     * Null or empty disables the search, and isSearchEnabled checks for exactly that.
     */
    private String searchQuery;
    private CatalogCommonConfigsManager<String> catalogCommonConfigsManager = new CatalogCommonConfigsManager<String>();
    /**
     * Baseline hardcoded catalog product ids. recalculateBitwiseMap works on a copy when it strips
     * ids, so this set is never reduced by products in the order.
     */
    private final HardcodedCatalogsManager.HardcodedCatalogProductIds originalHardcodedCatalogProductIds = new HardcodedCatalogsManager.HardcodedCatalogProductIds();
    /**
     * Product id of the first filtered row that has history records. Only that row shows the
     * history table titles and uses the taller base height.
     */
    private String firstListItemWithHistorySalesTitle;

    private CustomActivity activity;
    private List<FulfilmentListItem> listItems;
    private OnQuantityChangedListener onQuantityChangedListener;

    private Order order;
    private List<FulfilmentListItem> searchListItems;
    /**
     * Fallback holder that makeViewHolder fills and returns when no tagged holder is found above a
     * view. It is one shared instance, so each such call overwrites what the previous one filled.
     */
    private FulfilmentItemViewHolder tmpViewHolder;

    private Utils utils;

    private LayoutInflater inflater;

    /**
     * One pool shared by the front and back history tables of every row.
     */
    private final HistorySaleRowItemPool historySaleRowItemPool;
    private final LetterViewPool letterViewPool;
    /**
     * Read once at construction, so a later change to the setting does not reach this adapter.
     */
    private final boolean isStockRegisteringFunctionEnabled;
    /**
     * Both holders are created with this adapter as their creator, which makes createNewInstance
     * the source of the spans they return.
     */
    private final ObjectsInstancesHolder<Integer, CharacterStyle, CatalogCommonConfigs> promoCharacterStyleInstanceHolder;
    private final ObjectsInstancesHolder<Integer, CharacterStyle, CatalogCommonConfigs> recommendedCharacterStyleInstanceHolder;

    /**
     * Fixed texts shown in place of a price or a sum when displayPrices is false: the label, ": ",
     * then "???".
     */
    private final String DEFAULT_NO_PRICE_LINE_TEXT;
    private final String DEFAULT_NO_SUM_LINE_TEXT;
    private final int GREEN_COLOR;
    private final int LIST_ITEM_HEIGHT_WITH_HS_TITLES;
    private final int LIST_ITEM_HEIGHT_WITHOUT_HS_TITLES;
    private final int DEFAULT_PADDING_BETWEN_CATALOG_LOGOS;
    private final int HISTORY_SALES_ROW_ITEM_HEIGHT;
    private final CharacterStyle FOREGROUND_COLOR_SPAN_BLOCKED;

    private ListView list;

    /**
     * Order of setup matters. The resource-based constants and the prepared strings are filled
     * here, before any row can be bound. listItems and searchListItems start out empty, so
     * getCount is zero until products are added.
     */
    public FulfilmentAdapter(CustomActivity context, Order order) {
        super();

        activity = context;
        historySaleRowItemPool = new HistorySaleRowItemPool(
                context,
                net.jalraro.eorder2.pools.HistorySaleRowItemPool.RowViewType.SMALL);
        this.order = order;
        this.inflater = context.getLayoutInflater();
        this.letterViewPool = new LetterViewPool(context);

        // Looked up once through the activity's application settings. When the result is false,
        // getView hides the stock fields and never attaches listeners to them.
        this.isStockRegisteringFunctionEnabled = context.getSalesApplication()
                .getSettingsPreferences().getSettings().isClientStockFunctionEnabled;
        this.promoCharacterStyleInstanceHolder = new ObjectsInstancesHolder<Integer, CharacterStyle, CatalogCommonConfigs>(
                PROMO_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID, this);
        this.recommendedCharacterStyleInstanceHolder = new ObjectsInstancesHolder<Integer, CharacterStyle, CatalogCommonConfigs>(
                RECOMMENDED_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID, this);

        this.preparedStrings.prepare(context);
        this.listItems = new ArrayList<FulfilmentListItem>();
        this.searchListItems = new ArrayList<FulfilmentListItem>();
        this.tmpViewHolder = new FulfilmentItemViewHolder();
        this.utils = Utils.getInstance();
        // For example, if R.string.price resolves to "Price", this field becomes "Price: ???".
        this.DEFAULT_NO_PRICE_LINE_TEXT = activity.getString(R.string.price)
                + ": " + DEFAULT_NO_PRICE_SIMBOL;
        this.DEFAULT_NO_SUM_LINE_TEXT = activity.getString(R.string.sum) + ": "
                + DEFAULT_NO_PRICE_SIMBOL;
        this.GREEN_COLOR = activity.getResources().getColor(
                R.color.green_idle);
        this.LIST_ITEM_HEIGHT_WITH_HS_TITLES = activity
                .getResources()
                .getDimensionPixelSize(
                        R.dimen.fulfilment_list_item_height_with_history_sales_title);
        this.LIST_ITEM_HEIGHT_WITHOUT_HS_TITLES = activity
                .getResources()
                .getDimensionPixelSize(
                        R.dimen.fulfilment_list_item_height_without_history_sales_title);
        this.DEFAULT_PADDING_BETWEN_CATALOG_LOGOS = activity.getResources()
                .getDimensionPixelSize(R.dimen.padding_betwen_catalog_logos);
        this.HISTORY_SALES_ROW_ITEM_HEIGHT = activity.getResources()
                .getDimensionPixelSize(
                        R.dimen.history_sale_row_item_for_list_height);

        // A single span instance, applied by setProductDetails2View to the stock text of every row
        // that fails the stock check.
        this.FOREGROUND_COLOR_SPAN_BLOCKED = new ForegroundColorSpan(
                activity.getResources().getColor(R.color.blocked_hard));
    }

    /**
     * Replaces all entries. The map passed in is copied entry by entry into the adapter's own
     * final map, so later changes to the caller's map are not seen here.
     */
    public void setLastInvoiceDateHistorySalesMap(
            Map<String, HistorySale> lastInvoiceDateHistorySalesMap) {
        this.lastInvoiceDateHistorySalesMap.clear();
        this.lastInvoiceDateHistorySalesMap.putAll(lastInvoiceDateHistorySalesMap);
    }

    /**
     * Merges the entries. A key that is already present gets the new value.
     */
    public void addLastInvoiceDateHistorySalesMap(
            Map<String, HistorySale> lastInvoiceDateHistorySalesMap) {
        this.lastInvoiceDateHistorySalesMap.putAll(lastInvoiceDateHistorySalesMap);
    }

    /**
     * Merges the records per product id. Existing keys are overwritten and nothing else is
     * removed, and the list changes only on the next notifyDataSetChanged.
     */
    public void addLastProductHistorySaleRecordsMap(
            Map<String, List<HistorySale>> lastProductHistorySaleRecordsMap) {
        this.lastProductHistorySaleRecordsMap.putAll(lastProductHistorySaleRecordsMap);
    }

    /**
     * Clears the stored ids first, so passing null leaves the set empty.
     */
    public void setHardcodedCatalogProductIds(HardcodedCatalogsManager.HardcodedCatalogProductIds hardcodedCatalogProductIds) {
        this.originalHardcodedCatalogProductIds.clear();
        if (hardcodedCatalogProductIds != null) {
            this.originalHardcodedCatalogProductIds.append(hardcodedCatalogProductIds);
        }
    }

    public void setCatalogsForProperties(List<Catalog> catalogs) {
        this.catalogs = catalogs;
    }

    /**
     * Replaces the calculator, which drops every bitwise entry added before. Call
     * addProductsToCatalogsBitwiseMap and setEnabledCatalogs again after this.
     */
    public void setCatalogsForFiltering(List<Catalog> catalogs) {
        catalogBitwiseCalculator = new CatalogBitwiseCalculator<String>(catalogs);
    }

    /**
     * Needs setCatalogsForFiltering to have run first, because the calculator is null until then.
     */
    public void addProductsToCatalogsBitwiseMap(Map<String, Integer> productsCatalogsBitwiseMap) {
        catalogBitwiseCalculator.addItemsToBitwiseMap(productsCatalogsBitwiseMap);
    }

    /**
     * Also needs the calculator from setCatalogsForFiltering. The bitwise map is then recomputed
     * from the current order, but the visible list stays as it is until notifyDataSetChanged runs.
     */
    public void setEnabledCatalogs(List<Catalog> enabledCatalogs) {
        this.enabledCatalogs = enabledCatalogs;
        catalogBitwiseCalculator.setEnabledCatalogs(enabledCatalogs);
        recalculateBitwiseMap();
    }

    public NumberFormat getPriceNumberFormat() {
        return priceNumberFormat;
    }

    public void setPriceNumberFormat(NumberFormat priceNumberFormat) {
        this.priceNumberFormat = priceNumberFormat;
    }

    public void setDisplayPrices(boolean displayPrices) {
        this.displayPrices = displayPrices;
    }

    public boolean isDisplayPrices() {
        return displayPrices;
    }

    /**
     * Both null and "" count as no search.
     */
    public boolean isSearchEnabled() {
        return searchQuery != null && searchQuery.length() != 0;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Stores the query only. findSearchableProducts uses it on the next notifyDataSetChanged.
     */
    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Replaces the order used for all "in cart" checks. Rows keep the face they show now until
     * they are rebound.
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    public List<FulfilmentListItem> getListItems() {
        return listItems;
    }

    /**
     * Adopts the caller's list object. setProductItems then clears and refills that same list.
     */
    public void setListItems(List<FulfilmentListItem> listItems) {
        this.listItems = listItems;
    }

    /**
     * Must be set before any field is clicked or removeFocuses runs, because both change the
     * list's descendant focusability.
     */
    public void setList(ListView list) {
        this.list = list;
    }

    /**
     * Replaces all loaded items. A product that the order already holds by id takes over that slot
     * in the order, after state has been moved between the two instances by
     * setProductStateFromOtherProduct. From then on, editing a row changes the order's own product
     * object.
     */
    public void setProductItems(List<OrderProduct> products) {
        this.listItems.clear();

        for (OrderProduct product : products) {
            product.setTag(FULFILMENT_PRODUCT_TAG);
            FulfilmentListItem item = new FulfilmentListItem();
            // Matching is by product id, not by identity, so the order may still hold an older
            // instance of this product.
            OrderProduct orderProduct = order.getProductById(product
                    .getProductId());

            if (orderProduct != null) {
                OrderProductUtils.setProductStateFromOtherProduct(
                        orderProduct, product);
                // Removing the old instance and adding the new one moves the product to the end of
                // the order's product list.
                order.getProducts().remove(orderProduct);
                order.getProducts().add(product);
            }

            item.product = product;
            this.listItems.add(item);
        }

        // productCatalogsMap is rebuilt only after this refresh has already run, from the same
        // products and the stored catalogs.
        notifyDataSetChanged();
        prepareProductCatalogsMap(catalogs, products);
    }

    /**
     * Same merge into the order as setProductItems, but it appends to the loaded items and adds to
     * productCatalogsMap without clearing it first. A product id that is already loaded ends up
     * with two items in the list.
     */
    public void addProductItems(List<OrderProduct> products) {

        List<FulfilmentListItem> addedItems = new ArrayList<FulfilmentListItem>(
                products.size());

        for (OrderProduct product : products) {
            product.setTag(FULFILMENT_PRODUCT_TAG);
            FulfilmentListItem item = new FulfilmentListItem();
            OrderProduct orderProduct = order.getProductById(product
                    .getProductId());

            if (orderProduct != null) {
                OrderProductUtils.setProductStateFromOtherProduct(
                        orderProduct, product);
                order.getProducts().remove(orderProduct);
                order.getProducts().add(product);
            }

            item.product = product;
            this.listItems.add(item);
            addedItems.add(item);
        }
        notifyDataSetChanged();
        addToProductCatalogsMap(catalogs, products);
    }

    /**
     * Set order quantity listener.
     */
    public void setOnQuantityChangedListener(
            OnQuantityChangedListener onQuantityChangedListener) {
        this.onQuantityChangedListener = onQuantityChangedListener;
    }

    /**
     * Returns the live list of all loaded items, unaffected by search or catalog filtering.
     */
    public List<FulfilmentListItem> getFulfilmentItems() {
        return listItems;
    }

    /**
     * For every detail, each loaded item whose product id equals the detail's id takes its stock.
     * The cost is details × items comparisons, and ids that match nothing are ignored. It does not
     * refresh the list.
     */
    public void restoreStockDetails(
            List<StockRegistrationDetail> stockRegistrations) {
        for (StockRegistrationDetail stockRegistration : stockRegistrations) {
            for (FulfilmentListItem item : listItems) {
                if (item.product.getProductId().equals(
                        stockRegistration.getId())) {
                    item.registeredStock = stockRegistration
                            .getRegisteredStock();
                }
            }
        }

    }

    /**
     * Sets the stock on every loaded item with that product id. An unknown id does nothing, and
     * visible rows do not change until they are rebound.
     */
    public void setStockForProduct(String productId, BigDecimal levelOfStock) {
        for (FulfilmentListItem item : listItems) {
            if (item.product.getProductId().equals(productId)) {
                item.registeredStock = levelOfStock;
            }
        }
    }

    /**
     * Writes straight into the product object that may also be in the order, so the order's
     * quantity changes too. No listener is called and the list is not refreshed.
     */
    public void setQuantityForProduct(String productId, BigDecimal quantity) {
        for (FulfilmentListItem item : listItems) {
            if (item.product.getProductId().equals(productId)) {
                item.product.setQuantity(quantity);
            }
        }
    }

    /**
     * Returns the first loaded item with that id, or null. It searches all loaded items, including
     * ones hidden by search or catalog filtering.
     */
    public FulfilmentListItem getFulfilmentListItemByProductId(String productId) {
        for (FulfilmentListItem item : listItems) {
            if (item.product.getProductId().equals(productId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Counts every loaded item, whereas getCount counts only the filtered ones.
     */
    public int getCountOfLoadedItems() {
        if (listItems != null) {
            return listItems.size();
        }
        return 0;
    }

    /**
     * Only the search- and catalog-filtered items are exposed to the ListView.
     */
    @Override
    public int getCount() {
        return filteredProducts.size();
    }

    @Override
    public FulfilmentListItem getItem(int position) {
        return filteredProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A new row gets a holder with one HistorySalesTableViewManager each for its front and back
     * tables, kept as the tables' tags and read back by refreshHolder. A recycled row reuses its
     * holder, and every listener and tag is attached again so it points at the item now bound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FulfilmentItemViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new FulfilmentItemViewHolder(activity, parent);
            convertView = viewHolder.main;
            HistorySalesTableViewManager manager = new HistorySalesTableViewManager(
                    viewHolder.frontHistorySalesTable, historySaleRowItemPool);
            manager.setTableForList(true);
            manager.removeSelector();
            viewHolder.frontHistorySalesTable.setTag(manager);

            manager = new HistorySalesTableViewManager(
                    viewHolder.backHistorySalesTable, historySaleRowItemPool);
            manager.setTableForList(true);
            manager.removeSelector();
            viewHolder.backHistorySalesTable.setTag(manager);

            // Hiding the stock layouts here, once per new row, fits the flag read at construction,
            // which never changes afterwards.
            if (!isStockRegisteringFunctionEnabled) {
                viewHolder.backStockRegistrationLayout.setVisibility(View.GONE);
                viewHolder.frontStockRegistrationLayout.setVisibility(View.GONE);
            } else {
                viewHolder.backStockRegistrationLayout
                        .setVisibility(View.VISIBLE);
                viewHolder.frontStockRegistrationLayout
                        .setVisibility(View.VISIBLE);
            }

            // The holder is stored on convertView as the plain tag, which is where makeViewHolder
            // finds it when it walks up from a child. On the front and back faces it is stored
            // under a keyed tag, because their plain tag later holds the item.
            viewHolder.frontView.setTag(R.id.viewHolder, viewHolder);
            viewHolder.backView.setTag(R.id.viewHolder, viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FulfilmentItemViewHolder) convertView.getTag();
        }

        // Clearing focus while the field's tag still points at the previous item means
        // onFocusChange writes any typed value into that item, not the one being bound now.
        viewHolder.quantityInput.clearFocus();

        FulfilmentListItem item = getItem(position);
        // Stored on each bind, so it holds the position in the filtered list, not in listItems.
        item.position = position;
        OrderProduct product = item.product;
        viewHolder.frontView.setTag(item);

        // Drawn before the input fields get their new tags and listeners, so setting the quantity
        // text here cannot reach the new item through those listeners.
        refreshHolder(viewHolder, item);

        viewHolder.quantityInput.setTag(item);
        viewHolder.quantityInput.setOnClickListener(this);
        viewHolder.quantityInput.setOnFocusChangeListener(this);
        viewHolder.quantityInput.setOnEditorActionListener(this);

        // Stock fields get listeners and tags only when the function is enabled, which matches
        // their visibility set at row creation.
        if (isStockRegisteringFunctionEnabled) {
            viewHolder.backStockLeft.setOnFocusChangeListener(this);
            viewHolder.backStockLeft.setOnEditorActionListener(this);
            viewHolder.backStockLeft.setOnClickListener(this);
            viewHolder.backStockLeft.setTag(item);

            viewHolder.frontStockLeft.setOnFocusChangeListener(this);
            viewHolder.frontStockLeft.setOnEditorActionListener(this);
            viewHolder.frontStockLeft.setOnClickListener(this);
            viewHolder.frontStockLeft.setTag(item);
        }

        // Both buttons share continuousListener, which reads the button id to decide between
        // decreasing and increasing.
        viewHolder.decreaseQuantity.setTag(item);
        viewHolder.decreaseQuantity.setOnTouchListener(continuousListener);
        viewHolder.increaseQuantity.setTag(item);
        viewHolder.increaseQuantity.setOnTouchListener(continuousListener);

        // A product found in the order by id shows the back face with the quantity controls.
        // Otherwise the front face shows. Only one face is visible at a time.
        if (order.getProductById(product.getProductId()) != null) {
            viewHolder.frontView.setVisibility(View.INVISIBLE);
            viewHolder.backView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.frontView.setVisibility(View.VISIBLE);
            viewHolder.backView.setVisibility(View.INVISIBLE);

        }

        // Keyed tag holding the product id, so other code can find which product a row currently
        // shows.
        convertView.setTag(R.id.TAG_ID, item.product.getProductId());

        return convertView;
    }

    /**
     * Rebuilds filteredProducts from listItems: the search results first when a query is set, then
     * the catalog filter. The quantity listener is called on every refresh, even if no quantity
     * changed. The history-title row is recomputed before the base notify so that rows bound
     * afterwards see the new value.
     */
    @Override
    public void notifyDataSetChanged() {
        // A query that is not valid regex syntax leaves the search with no matches, and the list
        // is then empty while the query stays set.
        try {
            findSearchableProducts();
        } catch (PatternSyntaxException e) {
            searchListItems.clear();
        }
        if (isSearchEnabled()) {
            filteredProducts = filterProductsByCatalogs(searchListItems);
        } else {
            filteredProducts = filterProductsByCatalogs(listItems);
        }
        if (onQuantityChangedListener != null) {
            onQuantityChangedListener.quantityChanged();
        }
        if (getCount() == 0) {
            firstListItemWithHistorySalesTitle = null;
        } else {
            firstListItemWithHistorySalesTitle = findFirstVisibleHistorySaleProductId();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Scans in filtered order. For example, if row 0 has no records and rows 1 and 2 both do, row
     * 1's product id is returned.
     */
    private String findFirstVisibleHistorySaleProductId() {
        for (FulfilmentListItem orderListItem : filteredProducts) {
            if (lastProductHistorySaleRecordsMap
                    .containsKey(orderListItem.product.getProductId())) {
                return orderListItem.product.getProductId();
            }
        }
        return null;
    }

    /**
     * Handles Done or Enter key-down on the back quantity field and on both stock fields. It
     * commits the text, redraws the row, clears focus and returns true so the key is consumed. Any
     * other action returns false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.et_back_quantity) {
            // Editor actions arriving without a KeyEvent are left unhandled here, except Done.
            if (event == null && actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }

            // Operator precedence makes this Done, or (key down and Enter). The event is only
            // dereferenced when the action is not Done, and the earlier return has already
            // excluded a null event in that case.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                FulfilmentListItem item = (FulfilmentListItem) v.getTag();
                FulfilmentItemViewHolder viewHolder = makeViewHolder(v);

                // Text that parses and is at most the maximum becomes the quantity. Anything else,
                // including empty text, sets the quantity to Global.MAX_INPUT_VALUE_BIG_DECIMAL.
                // For example, "12" gives 12 and "abc" gives the maximum.
                if (validateQuantity((EditText) v)) {
                    item.product.setQuantity(new BigDecimal(
                            viewHolder.quantityInput.getText().toString()));
                } else {
                    item.product.setQuantity(Global.MAX_INPUT_VALUE_BIG_DECIMAL);
                }

                // The item's product may also be the order's instance, so the order already holds
                // the new quantity before the listener is told.
                refreshHolder(viewHolder, item);

                if (onQuantityChangedListener != null) {
                    onQuantityChangedListener.quantityChanged();
                }

                // Clearing focus runs onFocusChange for the field as well, which repeats the
                // commit and makes the field unfocusable again.
                removeFocuses();
                return true;
            }
        } else if (v.getId() == R.id.et_front_stock_in_place
                || v.getId() == R.id.et_back_stock_in_place) {
            if (event == null && actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }

            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                FulfilmentListItem item = (FulfilmentListItem) v.getTag();
                FulfilmentItemViewHolder viewHolder = makeViewHolder(v);

                // An empty or unparsable stock entry clears the registered stock to null instead
                // of keeping the old value.
                String value = v.getText().toString();

                if (value == null || value.isEmpty()) {
                    item.registeredStock = null;
                } else {
                    try {
                        item.registeredStock = new BigDecimal(value);
                    } catch (NumberFormatException e) {
                        item.registeredStock = null;
                    }
                }

                refreshHolder(viewHolder, item);

                removeFocuses();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on both gaining and losing focus, so opening a field also commits its current text. An
     * unparsable stock value throws inside this block and is caught below: the item keeps its
     * previous stock and the row is not redrawn.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            FulfilmentListItem item = (FulfilmentListItem) v.getTag();

            FulfilmentItemViewHolder viewHolder = makeViewHolder(v);

            if (v.getId() == R.id.et_back_quantity) {
                // Uses the same rule as onEditorAction: invalid or empty text sets the quantity to
                // the maximum input value.
                if (validateQuantity(viewHolder.quantityInput)) {
                    item.product.setQuantity(new BigDecimal(
                            viewHolder.quantityInput.getText().toString()));
                } else {
                    item.product.setQuantity(Global.MAX_INPUT_VALUE_BIG_DECIMAL);
                }

                refreshHolder(viewHolder, item);

                if (onQuantityChangedListener != null) {
                    onQuantityChangedListener.quantityChanged();
                }

                // After focus is lost the field becomes unfocusable again. isFirstTimeFocus is
                // reset so the next click selects all and opens the keyboard.
                if (!hasFocus) {
                    v.setFocusable(false);
                    v.setFocusableInTouchMode(false);
                    isFirstTimeFocus = true;
                }

            } else if (v.getId() == R.id.et_front_stock_in_place
                    || v.getId() == R.id.et_back_stock_in_place) {

                // Reads the text of whichever stock field, front or back, triggered the event. The
                // holder's other field is ignored.
                String value = null;
                if (v.getId() == R.id.et_front_stock_in_place) {
                    value = viewHolder.frontStockLeft.getText().toString();
                } else {
                    value = viewHolder.backStockLeft.getText().toString();
                }

                // The conversion here has no local catch. A NumberFormatException skips the
                // assignment and the redraw and falls through to the outer catch.
                if (value == null || value.isEmpty()) {
                    item.registeredStock = null;
                } else {
                    item.registeredStock = new BigDecimal(value);
                }

                refreshHolder(viewHolder, item);

                if (!hasFocus) {
                    v.setFocusable(false);
                    v.setFocusableInTouchMode(false);
                    isFirstTimeFocus = true;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the icon span for one holder. A config colour of 0 means unset and falls back to
     * GREEN_COLOR. The icon is tinted with MULTIPLY, and its bounds are set to its intrinsic size
     * because an ImageSpan draws the drawable within its bounds. An unknown holder id returns
     * null.
     */
    @Override
    public CharacterStyle createNewInstance(int holderId, Integer key,
                                            CatalogCommonConfigs argument) {
        int color = 0;
        switch (holderId) {
            case PROMO_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID:
                color = argument.promoColor == 0 ? GREEN_COLOR
                        : argument.promoColor;

                Drawable promoIcon = activity.getResources().getDrawable(
                        R.drawable.ic_promo);
                promoIcon.setColorFilter(color,
                        PorterDuff.Mode.MULTIPLY);
                promoIcon.setBounds(0, 0, promoIcon.getIntrinsicWidth(),
                        promoIcon.getIntrinsicHeight());
                return new ImageSpan(promoIcon,
                        DynamicDrawableSpan.ALIGN_BASELINE);
            case RECOMMENDED_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID:
                color = argument.recommendedColor == 0 ? GREEN_COLOR
                        : argument.recommendedColor;

                Drawable likeIcon = activity.getResources().getDrawable(
                        R.drawable.ic_recommended);
                likeIcon.setColorFilter(color,
                        PorterDuff.Mode.MULTIPLY);
                likeIcon.setBounds(0, 0, likeIcon.getIntrinsicWidth(),
                        likeIcon.getIntrinsicHeight());
                return new ImageSpan(likeIcon, DynamicDrawableSpan.ALIGN_BASELINE);
            default:

                break;
        }
        return null;
    }

    /**
     * Clicking an editable field lets the list's children take focus again, makes the field
     * focusable, and focuses it. Any other view wired to this listener opens the history-sales
     * dialog for the item in its tag.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof EditText) {
            // removeFocuses blocks descendant focus, so this must be undone before requestFocus
            // can succeed.
            list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            // Only the first click after focus was lost selects all the text and forces the
            // keyboard open. Later clicks in the same editing session just keep focus.
            if (isFirstTimeFocus) {
                ((EditText) v).selectAll();
                showSoftKeyboard(v);
                isFirstTimeFocus = false;
            }
        } else {
            FulfilmentListItem item = (FulfilmentListItem) v.getTag();
            showHistorySales(item.product);
        }
    }

    /**
     * Clears the map before rebuilding it. If makeProductCatalogsMap returns an empty map, per
     * Utils.isMapEmpty, the map stays empty.
     */
    private void prepareProductCatalogsMap(List<Catalog> catalogs, List<OrderProduct> items) {
        productCatalogsMap.clear();
        Map<String, List<Catalog>> map = CatalogUtils.makeProductCatalogsMap(items,
                catalogs);
        if (!Utils.isMapEmpty(map)) {
            productCatalogsMap.putAll(map);
        }
    }

    /**
     * Adds to the map without clearing, so a product id that appears again takes the newly built
     * catalog list.
     */
    private void addToProductCatalogsMap(List<Catalog> catalogs,
                                         List<OrderProduct> items) {
        Map<String, List<Catalog>> map = CatalogUtils.makeProductCatalogsMap(items,
                catalogs);
        if (!Utils.isMapEmpty(map)) {
            productCatalogsMap.putAll(map);
        }
    }

    private boolean isProductInCart(int position) {
        if (position < getCount() && position >= 0) {
            String presumablyProductId = getItem(position).product.getProductId();
            return order.isProductById(presumablyProductId);
        } else {
            return false;
        }
    }

    /**
     * Fills searchListItems with every loaded item, in load order, whose name, product id or
     * barcode matches the query. String.matches needs the whole string to match, so the appended
     * wildcard is what lets the query match only part of a value. A query with invalid regex
     * syntax throws PatternSyntaxException here, which notifyDataSetChanged catches.
     */
    private List<FulfilmentListItem> findSearchableProducts() {
        searchListItems.clear();
        if (isSearchEnabled()) {
            for (FulfilmentListItem fulfilmentListItem : listItems) {
                String likeQuery = Utils.deAccent(Utils.appendMatchWildcard(searchQuery)).toLowerCase();
                // Both the value and the pattern have accents removed and are lower-cased, so case
                // and accents do not affect matching. A null barcode is skipped by the null check
                // before it is used.
                if (Utils.deAccent(fulfilmentListItem.product.getName()).toLowerCase()
                        .matches(likeQuery)
                        || Utils.deAccent(fulfilmentListItem.product.getProductId().toLowerCase()).matches(
                        likeQuery)
                        || fulfilmentListItem.product.getBarcode() != null
                        && Utils.deAccent(fulfilmentListItem.product.getBarcode().toLowerCase())
                        .matches(likeQuery)) {
                    searchListItems.add(fulfilmentListItem);
                }
            }
        }
        return searchListItems;
    }

    /**
     * Keeps input order. An empty input gives a new empty list. With no enabled catalogs the input
     * list itself is returned, not a copy. Otherwise only items whose product id is among the
     * calculator's available ids are kept.
     */
    private List<FulfilmentListItem> filterProductsByCatalogs(List<FulfilmentListItem> items) {
        if (Utils.isCollectionEmpty(items)) {
            return new ArrayList<FulfilmentListItem>(0);
        } else if (Utils.isCollectionEmpty(enabledCatalogs)) {
            return items;
        } else {
            // List.contains makes each check linear, so filtering costs items × available ids
            // comparisons.
            List<String> availableProductIds = catalogBitwiseCalculator.findAvailableItems();

            List<FulfilmentListItem> filteredItems = new ArrayList<FulfilmentListItem>(availableProductIds.size());
            for (FulfilmentListItem listItem : items) {
                if (availableProductIds.contains(listItem.product.getProductId())) {
                    filteredItems.add(listItem);
                }
            }
            return filteredItems;
        }
    }

    /**
     * Accepts any text that BigDecimal can parse and that is not above the maximum input value.
     * Empty text fails at the parse step, because BigDecimal rejects "".
     */
    private boolean validateQuantity(EditText editView) {
        BigDecimal quantity = null;
        BigDecimal maxValue = Global.MAX_INPUT_VALUE_BIG_DECIMAL;

        try {
            quantity = new BigDecimal(editView.getText().toString());
        } catch (NumberFormatException e) {
            return false;
        }

        return editView.getText().length() != 0
                && quantity.compareTo(maxValue) <= 0;
    }

    /**
     * Captures the cart state in the animation first, then toggles the product in the order, then
     * redraws the row for its new state. The animation end handler relies on that captured value,
     * so the order of these calls matters.
     */
    public void swipeLeft(View view) {
        FulfilmentListItem item = (FulfilmentListItem) view.getTag();
        FulfilmentItemViewHolder holder = makeViewHolder(view);
        leftSwipeAnimation(item, holder);
        addOrRemoveProductFromOrder(item.product);
        refreshHolder(holder, item);
    }

    public void swipeRight(View view) {
        FulfilmentListItem item = (FulfilmentListItem) view.getTag();
        FulfilmentItemViewHolder holder = makeViewHolder(view);
        rightSwipeAnimation(item, holder);
        addOrRemoveProductFromOrder(item.product);
        refreshHolder(holder, item);
    }

    /**
     * Walks up the parent chain one step at a time, checking the plain tag of each parent; the
     * starting view's own tag is never checked. It stops at the first FulfilmentItemViewHolder
     * tag. If it reaches the main row layout first, it fills the shared tmpViewHolder from that
     * layout instead.
     */
    private FulfilmentItemViewHolder makeViewHolder(View view) {
        while (view.getId() != R.id.fl_main_fulfilment_layout) {
            view = (View) view.getParent();
            if (view.getTag() instanceof FulfilmentItemViewHolder) {
                return (FulfilmentItemViewHolder) view.getTag();
            }
        }
        tmpViewHolder.prepare(view);
        return tmpViewHolder;
    }

    private void addAllProductsToCart() {
        long start = System.nanoTime();
        for (FulfilmentListItem orderListItem : listItems) {
            order.getProducts().remove(orderListItem.product);
            order.getProducts().add(orderListItem.product);
        }
        Log.i("eorder", "2-2-1: " + (System.nanoTime() - start));
        start = System.nanoTime();
        if (onQuantityChangedListener != null) {
            onQuantityChangedListener.quantityChanged();
        }
        Log.i("eorder", "2-2-2: " + (System.nanoTime() - start));
        start = System.nanoTime();
    }

    private void addProductsToCart(List<FulfilmentListItem> items) {
        long start = System.nanoTime();
        for (FulfilmentListItem item : items) {
            order.getProducts().remove(item.product);
            order.getProducts().add(item.product);
        }
        Log.i("eorder", "2-2-1: " + (System.nanoTime() - start));
        start = System.nanoTime();
        if (onQuantityChangedListener != null) {
            onQuantityChangedListener.quantityChanged();
        }
        Log.i("eorder", "2-2-2: " + (System.nanoTime() - start));
        start = System.nanoTime();
    }

    /**
     * Passes the product id, the order's sales point id, and the number of decimals the price
     * format shows to the history-sales dialog.
     */
    private void showHistorySales(OrderProduct product) {
        Bundle data = new Bundle();
        data.putString("product_id", product.getProductId());
        data.putString("salespoint_id", order.getSalesPoint().getSalesPointId());
        data.putInt("price_decimal_points",
                priceNumberFormat.getMaximumFractionDigits());

        new HistorySalesDialog(activity, data).show();
    }

    /**
     * Blocks focus for every row field, clears focus from whatever view holds it, and hides the
     * keyboard. If no view has focus, getCurrentFocus returns null and the resulting exception is
     * swallowed, so the keyboard is not hidden on that path.
     */
    public void removeFocuses() {
        list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        try {
            activity.getCurrentFocus().clearFocus();
            hideSoftKeyboard();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Called after any cart or quantity change made through this adapter, and on every
     * notifyDataSetChanged.
     */
    public static interface OnQuantityChangedListener {
        public void quantityChanged();
    }

    /**
     * Non-static, so each item keeps a reference to its adapter.
     */
    public class FulfilmentListItem {
        /**
         * Set by getView to the item's position in the filtered list at bind time.
         */
        public int position;
        public OrderProduct product;
        /**
         * The stock the user entered for this product. Null means nothing was entered and is shown
         * as an empty field.
         */
        public BigDecimal registeredStock;
    }

    /**
     * Input to restoreStockDetails. getId is matched against product ids.
     */
    public interface StockRegistrationDetail {
        public String getId();

        public BigDecimal getRegisteredStock();
    }

    /**
     * Fills whichever face matches the product's cart state: the front face with price and stock
     * fields when it is not in the order, the back face with quantity, sum and pack multiplier
     * when it is. Both faces get details, catalog logos, a styled title, and a history table whose
     * row height grows with the record count.
     */
    private void refreshHolder(
            FulfilmentItemViewHolder viewHolder,
            FulfilmentListItem item) {
        BigDecimal currentPrice = item.product.getPrice();
        boolean inCart = order.isProductById(item.product.getProductId());

        // Built but not used by the rest of this method.
        Bundle data = new Bundle();
        data.putInt("price_decimal_points",
                priceNumberFormat.getMaximumFractionDigits());
        data.putString("product_id", item.product.getProductId());

        if (item.product.getVatPercent() != null) {
            data.putString("salespoint_id", order.getSalesPoint()
                    .getSalesPointId());
        }

        int historySaleRecordSize = 0;
        List<HistorySale> productHistorySalesRecords = lastProductHistorySaleRecordsMap
                .get(item.product.getProductId());
        if (productHistorySalesRecords != null) {
            historySaleRecordSize = productHistorySalesRecords.size();
        }

        // The styling options (background, bold, promo, recommended and their colours) come from
        // the product's catalogs, looked up by product id.
        CatalogCommonConfigs catalogCommonConfiguration = catalogCommonConfigsManager.getCatalogCommonConfiguration(item.product.getProductId(), productCatalogsMap.get(item.product.getProductId()));

        // A background colour of 0 means unset and falls back to white. Products whose catalog ids
        // include "MISDELIVERS" or "OFFERS" are forced to white once they are in the order.
        if (catalogCommonConfiguration.isBackground) {
            int color = catalogCommonConfiguration.bacgroundColor == 0 ? Color.WHITE
                    : catalogCommonConfiguration.bacgroundColor;
            if ((item.product.getCatalogIds().contains(
                    "MISDELIVERS") || item.product
                    .getCatalogIds().contains("OFFERS"))
                    && inCart) {
                color = Color.WHITE;
            }
            viewHolder.main.setBackgroundColorIddle(color);
        } else {
            viewHolder.main.setBackgroundColorIddle(Color.WHITE);
        }

        if (!inCart) {
            setProductDetails1View(item.product, viewHolder.frontProductDetails1);
            setProductDetails2View(item.product, viewHolder.frontProductDetails2, viewHolder.frontContentContainer);
            setCatalogLogos(productCatalogsMap.get(item.product.getProductId()),
                    viewHolder.fronCatalogLogosContainer);
            if (catalogCommonConfiguration.isBold) {
                viewHolder.frontTitle.setFont("Roboto-Bold.ttf");
            } else {
                viewHolder.frontTitle.setFont("Roboto-Regular.ttf");
            }
            if (!Utils.isStringEmpty(item.product.getName())) {
                SpannableString spannable = new SpannableString(
                        item.product.getName());
                // Leading spaces make room for the icon spans, each of which replaces one
                // character. With both flags the name gets four spaces: the recommended icon goes
                // on character 0 and the promo icon on character 2, leaving characters 1 and 3 as
                // gaps. With one flag there are two spaces and the icon goes on character 0.
                if (catalogCommonConfiguration.isRecommended && catalogCommonConfiguration.isPromo) {
                    spannable = new SpannableString("    "
                            + item.product.getName());
                    spannable.setSpan(
                            recommendedCharacterStyleInstanceHolder.getValue(
                                    catalogCommonConfiguration.recommendedColor, catalogCommonConfiguration),
                            0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(promoCharacterStyleInstanceHolder.getValue(
                            catalogCommonConfiguration.promoColor, catalogCommonConfiguration), 2, 3,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if (catalogCommonConfiguration.isRecommended) {
                    spannable = new SpannableString("  "
                            + item.product.getName());
                    spannable.setSpan(
                            recommendedCharacterStyleInstanceHolder.getValue(
                                    catalogCommonConfiguration.recommendedColor, catalogCommonConfiguration),
                            0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if (catalogCommonConfiguration.isPromo) {
                    spannable = new SpannableString("  "
                            + item.product.getName());
                    spannable.setSpan(promoCharacterStyleInstanceHolder.getValue(
                            catalogCommonConfiguration.promoColor, catalogCommonConfiguration), 0, 1,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                viewHolder.frontTitle.setVisibility(View.VISIBLE);
                viewHolder.frontTitle.setText(spannable,
                        TextView.BufferType.SPANNABLE);
            } else {
                viewHolder.frontTitle.setVisibility(View.GONE);
            }

            // With prices shown, the price goes through TextViewUtils along with the VAT percent.
            // Otherwise the fixed "???" text is shown.
            if (displayPrices) {
                TextViewUtils.setPriceWithVatPrice(activity, viewHolder.frontPrice,
                        currentPrice, item.product.getVatPercent(),
                        priceNumberFormat);
            } else {
                viewHolder.frontPrice.setText(DEFAULT_NO_PRICE_LINE_TEXT);
            }

            if (item.registeredStock == null) {
                viewHolder.frontStockLeft.setText("");
            } else {
                viewHolder.frontStockLeft.setText(item.registeredStock
                        .toString());
            }
            // The manager was stored as the table's tag when getView created the row.
            HistorySalesTableViewManager manager = (HistorySalesTableViewManager) viewHolder.frontHistorySalesTable
                    .getTag();
            manager.setHistorySalesToDisplay(productHistorySalesRecords);
            manager.setPriceNumberFormat(priceNumberFormat);
            manager.setVatPercent(item.product.getVatPercent());
            // For example, with 3 history records and a row item height of 40px, the row is the
            // titled or untitled base height plus 120px. Only the row whose product id is stored
            // in firstListItemWithHistorySalesTitle shows titles.
            if (firstListItemWithHistorySalesTitle != null
                    && firstListItemWithHistorySalesTitle.equals(item.product.getProductId())) {
                setHeightForFrontBackViews(viewHolder, LIST_ITEM_HEIGHT_WITH_HS_TITLES
                        + totalSumOfHistorySalesRowItemsHeight(historySaleRecordSize));
                manager.setTitleVisible(true);
            } else {
                setHeightForFrontBackViews(viewHolder, LIST_ITEM_HEIGHT_WITHOUT_HS_TITLES
                        + totalSumOfHistorySalesRowItemsHeight(historySaleRecordSize));
                manager.setTitleVisible(false);
            }
            manager.invalidate();
        } else {
            // Back face, used for products already in the order. It repeats the front's title
            // styling and adds the quantity text, the line sum and the pack multiplier.
            setProductDetails1View(item.product, viewHolder.backProductDetails1);
            setProductDetails2View(item.product, viewHolder.backProductDetails2, viewHolder.backContentContainer);
            setCatalogLogos(productCatalogsMap.get(item.product.getProductId()),
                    viewHolder.backCatalogLogosContainer);
            if (catalogCommonConfiguration.isBold) {
                viewHolder.backTitle.setFont("Roboto-Bold.ttf");
            } else {
                viewHolder.backTitle.setFont("Roboto-Regular.ttf");
            }
            if (!Utils.isStringEmpty(item.product.getName())) {
                SpannableString spannable = new SpannableString(
                        item.product.getName());
                if (catalogCommonConfiguration.isRecommended && catalogCommonConfiguration.isPromo) {
                    spannable = new SpannableString("    "
                            + item.product.getName());
                    spannable.setSpan(
                            recommendedCharacterStyleInstanceHolder.getValue(
                                    catalogCommonConfiguration.recommendedColor, catalogCommonConfiguration),
                            0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(promoCharacterStyleInstanceHolder.getValue(
                            catalogCommonConfiguration.promoColor, catalogCommonConfiguration), 2, 3,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if (catalogCommonConfiguration.isRecommended) {
                    spannable = new SpannableString("  "
                            + item.product.getName());
                    spannable.setSpan(
                            recommendedCharacterStyleInstanceHolder.getValue(
                                    catalogCommonConfiguration.recommendedColor, catalogCommonConfiguration),
                            0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if (catalogCommonConfiguration.isPromo) {
                    spannable = new SpannableString("  "
                            + item.product.getName());
                    spannable.setSpan(promoCharacterStyleInstanceHolder.getValue(
                            catalogCommonConfiguration.promoColor, catalogCommonConfiguration), 0, 1,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                viewHolder.backTitle.setVisibility(View.VISIBLE);
                viewHolder.backTitle.setText(spannable,
                        TextView.BufferType.SPANNABLE);
            } else {
                viewHolder.backTitle.setVisibility(View.GONE);
            }
            // A null quantity would throw here. Products in the order are expected to carry a
            // quantity.
            viewHolder.quantityInput.setText(item.product.getQuantity()
                    .toString());

            // The special price times the quantity is passed in alongside the base price, the
            // current price and the VAT.
            if (displayPrices) {
                TextViewUtils.setSumTextWithPvmForView(viewHolder.backPrice,
                        item.product.getBasePrice(), currentPrice,
                        item.product.getQuantity(),
                        item.product.getVatPercent(),
                        item.product.getQuantity().multiply(
                                item.product.getSpecialPrice()),
                        priceNumberFormat);
            } else {
                viewHolder.backPrice.setText(DEFAULT_NO_SUM_LINE_TEXT);
            }

            // Shows "1x" followed by the active pack size, formatted as a quantity.
            viewHolder.backMultiplier.setText("1x"
                    + utils.formatQuantity(item.product.getActivePackSize().getPackSize()));

            if (item.registeredStock == null) {
                viewHolder.backStockLeft.setText("");
            } else {
                viewHolder.backStockLeft.setText(item.registeredStock.toString());
            }

            HistorySalesTableViewManager manager = (HistorySalesTableViewManager) viewHolder.backHistorySalesTable
                    .getTag();
            manager.setHistorySalesToDisplay(productHistorySalesRecords);
            manager.setPriceNumberFormat(priceNumberFormat);
            manager.setVatPercent(item.product.getVatPercent());

            if (firstListItemWithHistorySalesTitle != null
                    && firstListItemWithHistorySalesTitle.equals(item.product.getProductId())) {
                setHeightForFrontBackViews(viewHolder, LIST_ITEM_HEIGHT_WITH_HS_TITLES
                        + totalSumOfHistorySalesRowItemsHeight(historySaleRecordSize));
                manager.setTitleVisible(true);
            } else {
                setHeightForFrontBackViews(viewHolder, LIST_ITEM_HEIGHT_WITHOUT_HS_TITLES
                        + totalSumOfHistorySalesRowItemsHeight(historySaleRecordSize));
                manager.setTitleVisible(false);
            }
            manager.invalidate();

        }
    }

    /**
     * Shows the product id, followed by ", " and the barcode when there is a barcode. For example:
     * "A100, 4770001".
     */
    private void setProductDetails1View(OrderProduct product, TextView textView) {
        StringBuilder stringBuilder = new StringBuilder(product.getProductId());
        if (!Utils.isStringEmpty(product.getBarcode())) {
            stringBuilder.append(", " + product.getBarcode());
        }

        textView.setText(stringBuilder.toString());
    }

    /**
     * Joins the stock part and the minimum-order part with "  |  ". For example: "Stock: 12  |
     * Min: 6 kg". The minimum part appears only when it is above zero, and the unit only when it
     * is non-empty. With both parts missing, the view is hidden.
     */
    private void setProductDetails2View(OrderProduct product, TextView textView, View contentContainer) {
        StringBuilder stringBuilder = new StringBuilder();
        String stockText = "";


        if (product.getStock() != null) {
            stockText = preparedStrings.stock + ": " + Utils.getInstance().formatQuantity(product.getStock());
            stringBuilder.append(stockText);
        }

        BigDecimal minOrderQuantity = getMinOrderQuantity(product);
        if (minOrderQuantity != null
                && minOrderQuantity.compareTo(BigDecimal.ZERO) > 0) {
            if (!Utils.isStringBuilderEmpty(stringBuilder)) {
                stringBuilder.append("  |  ");
            }
            stringBuilder.append(preparedStrings.min + ": " + Utils.getInstance().formatQuantity(minOrderQuantity));
            if (!Utils.isStringEmpty(product.getUnit())) {
                stringBuilder.append(" " + product.getUnit());
            }
        }

        // Recycled rows may have been dimmed before, so the alpha is reset on every bind.
        contentContainer.setAlpha(1);
        if (!Utils.isStringBuilderEmpty(stringBuilder)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(stringBuilder.toString(),
                    TextView.BufferType.SPANNABLE);

            // isCheckStock is true only when stock is non-null, so stockText here always holds the
            // stock part and the span starts at its first character.
            if (isCheckStock(product)) {
                // highlight the stock part and dim the row
                ((Spannable) textView.getText()).setSpan(FOREGROUND_COLOR_SPAN_BLOCKED, 0, stockText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                contentContainer.setAlpha(0.4f);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Combines the product's own minimum with the lowest sell quantity from its prices, using
     * BigDecimalUtils.getHigherValueIgnoreNull.
     */
    private BigDecimal getMinOrderQuantity(OrderProduct product) {
        return BigDecimalUtils.getHigherValueIgnoreNull(
                product.getMinOrderQuantity(),
                PriceUtils.getLowestSellQuantity(product.getPrices()));
    }

    /**
     * The stock counts as insufficient only when the product has stock, has a price-list product,
     * and that price-list product has check-stock turned on. It is then insufficient if stock is
     * zero, or if the combined minimum-or-sell quantity is above the stock. For example, a
     * combined value of 10 against stock 5 gives true. When no combined value exists, the result
     * is false.
     */
    private boolean isCheckStock(OrderProduct product) {
        BigDecimal stock = product.getStock();
        if (stock == null) {
            return false;
        }
        // Without a price-list product, checkStock stays false and the method returns false before
        // minOrderQuantity is ever needed.
        AbsPriceListProduct priceListProduct = product.getPriceListProduct();
        BigDecimal minOrderQuantity = null;
        boolean checkStock = false;
        if (priceListProduct != null) {
            minOrderQuantity = getMinOrderQuantity(product);
            checkStock = product.getPriceListProduct().isCheckStock();
        }
        if (!checkStock) {
            return false;
        }
        if (stock.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        // The sell quantity is read from the product's price-list entry only when a price is
        // present. Otherwise it stays null.
        BigDecimal sellQuantity = product.getPrice() == null ? null : product
                .getPriceInList().getSellQuantity();
        BigDecimal compareTo = BigDecimalUtils.getHigherValueIgnoreNull(minOrderQuantity, sellQuantity);
        if (compareTo == null) {
            return false;
        }

        return compareTo.compareTo(stock) > 0;
    }

    /**
     * A product with no records adds 0, leaving just the base height.
     */
    private int totalSumOfHistorySalesRowItemsHeight(int historySaleRecordSize) {
        return historySaleRecordSize * HISTORY_SALES_ROW_ITEM_HEIGHT;
    }

    /**
     * Both faces get the same height so that the two views stay aligned while a swipe animates
     * them past each other.
     */
    private void setHeightForFrontBackViews(FulfilmentItemViewHolder viewHolder, int height) {
        viewHolder.frontView.getLayoutParams().height = height;
        viewHolder.backView.getLayoutParams().height = height;
    }

    /**
     * Shows one letter logo per group of similar catalogs, using each group's first catalog and
     * skipping it unless it has a logo. At most LIMIT_OF_CATALOG_LOGOS_DISPLAYED logos are shown.
     * An empty or null catalog list hides the container.
     */
    @SuppressWarnings("deprecation")
    private void setCatalogLogos(List<Catalog> catalogs, ViewGroup container) {
        if (Utils.isCollectionEmpty(catalogs)) {
            container.setVisibility(View.GONE);
        } else {
            List<List<Catalog>> similarCatalogs = CatalogUtils
                    .groupSimilarCatalogs(catalogs);
            container.setVisibility(View.VISIBLE);
            // Returns the previous row's letter views to the pool before drawing new ones, so
            // recycled rows do not pile up old logos.
            recycleLetterViews(container);
            int counter = 0;
            Catalog catalog;
            LetterView letterView;
            Integer color;
            for (List<Catalog> similarCatalogsList : similarCatalogs) {
                catalog = similarCatalogsList.get(0);
                // The counter goes up only for catalogs that have a logo, so groups without one do
                // not use up the limit.
                if (counter >= LIMIT_OF_CATALOG_LOGOS_DISPLAYED) {
                    break;
                } else if (catalog.isLogo()) {
                    letterView = letterViewPool.obtainPoolItem();
                    letterView.setPadding(DEFAULT_PADDING_BETWEN_CATALOG_LOGOS,
                            letterView.getPaddingTop(),
                            letterView.getPaddingRight(),
                            letterView.getPaddingBottom());
                    letterView
                            .setText(catalog.getCatalogName().charAt(0) + "");
                    // GREEN_COLOR stays in place when Color.parseColor rejects the catalog's
                    // colour string.
                    color = GREEN_COLOR;
                    try {
                        color = Color.parseColor(catalog.getColor());
                    } catch (Exception e) {
                    }
                    letterView.setColor(color);
                    container.addView(letterView);
                    counter++;
                }
            }
        }
    }

    /**
     * Expects every child to be a LetterView. Each child goes back to the pool before
     * removeAllViews detaches it.
     */
    private void recycleLetterViews(ViewGroup container) {
        LetterView letterView;
        for (int i = 0; i < container.getChildCount(); i++) {
            letterView = (LetterView) container.getChildAt(i);
            letterViewPool.recyclePoolItem(letterView);
        }
        container.removeAllViews();
    }

    /**
     * Toggles by product id: a product not in the order is added, and one already in it is deleted
     * by id. The listener is then told either way.
     */
    public void addOrRemoveProductFromOrder(OrderProduct product) {
        if (!order.isProductById(product.getProductId())) {
            order.getProducts().add(product);
        } else {
            order.deleteProductById(product.getProductId());
        }

        if (onQuantityChangedListener != null) {
            onQuantityChangedListener.quantityChanged();
        }
    }

    /**
     * Slides the incoming face from the right edge (width to 0) and the outgoing face off to the
     * left (0 to -width). isInCart is read before the caller toggles the order. When it is true
     * the product is being removed, so the front face slides in and stays visible when the
     * animation ends.
     */
    public void leftSwipeAnimation(final FulfilmentListItem item, final FulfilmentItemViewHolder holder) {
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        holder.frontView.clearAnimation();
        holder.backView.clearAnimation();
        // Captured once so the end handler keeps the pre-swipe state even though the order changes
        // right after this method returns.
        final boolean isInCart = order.isProductById(item.product
                .getProductId());

        TranslateAnimation frontViewItemAnimation = new TranslateAnimation(
                width, 0, 0, 0);
        frontViewItemAnimation.setDuration(ANIMATION_SPEED);
        TranslateAnimation backViewItemAnimation = new TranslateAnimation(0,
                -width, 0, 0);
        backViewItemAnimation.setDuration(ANIMATION_SPEED);

        // The listener sits on the outgoing animation, which runs on whichever face is leaving.
        // Both faces are made visible while they move.
        backViewItemAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                holder.frontView.setVisibility(View.VISIBLE);
                holder.backView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (isInCart) {
                    holder.frontView.setVisibility(View.VISIBLE);
                    holder.backView.setVisibility(View.INVISIBLE);
                } else {
                    holder.frontView.setVisibility(View.INVISIBLE);
                    holder.backView.setVisibility(View.VISIBLE);
                }
            }
        });

        // When the product is not in the cart, the animation objects are swapped between the
        // faces, so the back face slides in and the front face slides out.
        if (isInCart) {
            holder.frontView.startAnimation(frontViewItemAnimation);
            holder.backView.startAnimation(backViewItemAnimation);
        } else {
            holder.frontView.startAnimation(backViewItemAnimation);
            holder.backView.startAnimation(frontViewItemAnimation);
        }

    }

    /**
     * Mirror of leftSwipeAnimation. The incoming face slides in from the left (-width to 0) and
     * the outgoing face leaves to the right (0 to width), with the same end-state rule.
     */
    public void rightSwipeAnimation(final FulfilmentListItem item, final FulfilmentItemViewHolder holder) {
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        holder.frontView.clearAnimation();
        holder.backView.clearAnimation();
        final boolean isInCart = order.isProductById(item.product
                .getProductId());

        TranslateAnimation frontViewItemAnimation = new TranslateAnimation(
                -width, 0, 0, 0);
        frontViewItemAnimation.setDuration(ANIMATION_SPEED);

        TranslateAnimation backViewItemAnimation = new TranslateAnimation(0,
                width, 0, 0);
        backViewItemAnimation.setDuration(ANIMATION_SPEED);
        backViewItemAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                holder.frontView.setVisibility(View.VISIBLE);
                holder.backView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (isInCart) {
                    holder.frontView.setVisibility(View.VISIBLE);
                    holder.backView.setVisibility(View.INVISIBLE);
                } else {
                    holder.frontView.setVisibility(View.INVISIBLE);
                    holder.backView.setVisibility(View.VISIBLE);
                }

            }
        });

        if (isInCart) {
            holder.frontView.startAnimation(frontViewItemAnimation);
            holder.backView.startAnimation(backViewItemAnimation);
        } else {
            holder.frontView.startAnimation(backViewItemAnimation);
            holder.backView.startAnimation(frontViewItemAnimation);
        }

    }

    /**
     * When no view has focus, getCurrentFocus is null. The exception is caught and logged, and the
     * keyboard stays as it is.
     */
    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =

                (InputMethodManager) activity.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Toggles the keyboard with SHOW_FORCED through the view's application window token. onClick
     * calls this only on the first click of an editing session.
     */
    public void showSoftKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInputFromWindow(
                view.getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Refreshes the hardcoded catalog entries in the calculator's bitwise map. With an empty order
     * the original ids are used. Otherwise a copy has the ids of products already in the order
     * removed, so those products drop out of the hardcoded catalogs while the original set stays
     * intact.
     */
    public void recalculateBitwiseMap() {
        List<String> ids = ProductUtils.generateProductIdsList(order.getProducts());
        if (Utils.isCollectionEmpty(ids)) {
            HardcodedCatalogsManager.updateProductCatalogsBitwiseMapWithHardcodedCatalogs(catalogBitwiseCalculator.getBitwiseMap(),
                    CatalogUtils.getCatalogIdsFromCatalogs(catalogBitwiseCalculator.getCatalogs()),
                    originalHardcodedCatalogProductIds);
        } else {
            HardcodedCatalogsManager.HardcodedCatalogProductIds hardcodedCatalogProductIds = new HardcodedCatalogsManager.HardcodedCatalogProductIds(originalHardcodedCatalogProductIds);
            hardcodedCatalogProductIds.removeIdsFromLists(ids);
            HardcodedCatalogsManager.updateProductCatalogsBitwiseMapWithHardcodedCatalogs(catalogBitwiseCalculator.getBitwiseMap(),
                    CatalogUtils.getCatalogIdsFromCatalogs(catalogBitwiseCalculator.getCatalogs()),
                    hardcodedCatalogProductIds);
        }
    }

    /**
     * Repeats its action while a quantity button is held, with the two timing values as given to
     * the listener's constructor.
     */
    OnTouchContinuousListener continuousListener = new OnTouchContinuousListener(
            500, 300) {

        @Override
        public void onTouchRepeat(View v) {

            // Clearing focus first makes onFocusChange commit any quantity still being typed, so
            // the step applies to that value and not to a stale one.
            removeFocuses();
            FulfilmentListItem orderListItem = (FulfilmentListItem) v.getTag();
            if (v.getId() == R.id.btn_back_decrease_quantity) {
                orderListItem.product.decreaseQuantity();
            } else if (v.getId() == R.id.btn_back_increase_quantity) {
                orderListItem.product.increaseQuantity();
            }

            if (onQuantityChangedListener != null) {
                onQuantityChangedListener.quantityChanged();
            }

            // Redraws the tapped row only. The holder is found by walking up from the button.
            FulfilmentItemViewHolder viewHolder = makeViewHolder(v);
            refreshHolder(viewHolder, orderListItem);

        }
    };

    /**
     * Caches the two localised labels so rows do not look them up on every bind.
     */
    private static class PreparedStrings {
        private String stock;
        private String min;

        private void prepare(Context context) {
            stock = context.getString(R.string.stock);
            min = context.getString(R.string.min);
        }
    }
}
