/*
 * Drives the product list, icon list and grid of a sales-document screen. Products are paged in by
 * a background DataLoader, which reads products, stock, catalog ids and last history sales. Its
 * results are merged into mProductList, productsMap and historySalesMap on the UI thread. Rows
 * come from mProductList, or from the name-sorted documentProducts when showOnlyCartProducts is
 * set, and the cart map marks which product ids are already in the document. Each bind layers name
 * badges, detail lines, prices or cart totals, catalog letter logos, custom images and the OOS and
 * price-check controls onto a recycled view. The overridden notifyDataSetChanged recomputes the
 * per-product catalog map and the history-title row before every redraw, so loadMoreItems or
 * reloadItems must have stored the catalogs first.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.data.dao.CatalogDao;
import net.jalraro.eorder2.dialog.StringListSimpleDialogFragment;
import net.jalraro.eorder2.entity.data.AbsPriceListProduct;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.HistorySale;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ProductWithPromotion;
import net.jalraro.eorder2.entity.data.PromoProduct;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.ReturnProduct;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.helper.CalculationUtils;
import net.jalraro.eorder2.manager.CatalogCommonConfigsManager;
import net.jalraro.eorder2.manager.HistorySalesTableViewManager;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.ObjectsInstancesHolder;
import net.jalraro.eorder2.misc.ProductSharingManager;
import net.jalraro.eorder2.pools.HistorySaleRowItemPool;
import net.jalraro.eorder2.pools.LetterViewPool;
import net.jalraro.eorder2.ui.widget.LetterView;
import net.jalraro.eorder2.util.BigDecimalUtils;
import net.jalraro.eorder2.util.CatalogCommonConfigs;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DocumentProductUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.OOSProblemUtils;
import net.jalraro.eorder2.util.PicassoUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.viewholder.ProductItemViewHolder;

/**
 * Implements the instance-creator callback so that the two ObjectsInstancesHolder fields can ask
 * createNewInstance for one tinted badge span per color, instead of building a drawable on every
 * bind.
 */
public class DocumentProductAdapter extends BaseAdapter implements Disposable, ObjectsInstancesHolder.InstanceCreator<Integer, CharacterStyle, CatalogCommonConfigs> {
    private final static String LOG_TAG = DocumentProductAdapter.class.getSimpleName();

    public static final int VIEW_TYPE_LIST = 0;
    public static final int VIEW_TYPE_ICON = 1;
    public static final int VIEW_TYPE_GRID = 2;

    /**
     * Holder ids passed to the two ObjectsInstancesHolder instances; createNewInstance switches on
     * them to choose the promo or the recommended icon.
     */
    private static final int PROMO_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID = 1;
    private static final int RECOMMENDED_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID = 2;

    /**
     * Fallback reasons used by setOOSReasons when it gets no reasons; setOOSButton reads entries 0
     * and 1, so this list keeps exactly two.
     */
    private static final List<OOSReason> DEFAULT_OOS_REASONS = new ArrayList<>(2);

    static {
        OOSReason reasonDefaultY = new OOSReason();
        reasonDefaultY.oosReasonId = "default_Y";
        reasonDefaultY.name = "Y";
        reasonDefaultY.position = 1;
        DEFAULT_OOS_REASONS.add(reasonDefaultY);

        OOSReason reasonDefault0 = new OOSReason();
        reasonDefault0.oosReasonId = "default_0";
        reasonDefault0.name = "0";
        reasonDefault0.position = 2;
        DEFAULT_OOS_REASONS.add(reasonDefault0);
    }

    /**
     * Active OOS reasons, owned by the adapter and refilled by setOOSReasons; setOOSButton reads
     * index 0 and 1, so setOOSReasons must have run before rows bind with the OOS button shown.
     */
    private final List<OOSReason> oosReasons = new ArrayList<>(0);
    /**
     * OOS problems grouped by the id of the reason they belong to; setOOSProblemButton looks up
     * the list for the row's selected reason.
     */
    private final Map<String, List<OOSProblem>> oosProblems = new LinkedHashMap<>(0);

    private boolean showOOSButton;
    private boolean showPriceField;

    /**
     * Chooses the source of the price field text: false reads the document product's price-check
     * price, true reads the sharing manager's new shared price for the product.
     */
    private boolean showingOrder;

    private OnOOSReasonChangedListener onOOSReasonChangedListener;
    private OnOOSProblemChangedListener onOOSProblemChangedListener;
    private OnPriceCheckPriceChangedListener onPriceCheckPriceChangedListener;

    protected CustomActivity activity;

    private int currentViewType = VIEW_TYPE_LIST;
    private OnItemClickListener onItemClickListener;
    protected OnItemsLoadedListener onItemsLoadedListener;
    private OnItemLongClickListener onItemLongClickListener;
    protected OnProductHistoryButtonListener onOrderProductHistoryLoadedListener;
    private final HistorySaleRowItemPool historySaleRowItemPool;

    /**
     * When true, getItem and getCount switch to documentProducts, getItem returns DocumentProduct
     * objects, and loadMoreItems returns at once.
     */
    private boolean showOnlyCartProducts = false;
    private boolean inShareMode;

    private OnCustomImageClickListener onCustomImageClickListener;
    /**
     * Copied into each DataLoader; false skips the catalog-id lookup and the misdelivered and
     * offers markers.
     */
    private boolean loadCatalogIds = true;
    private NumberFormat priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
    /**
     * Product id to the catalogs that product belongs to, rebuilt in notifyDataSetChanged; it
     * drives badges, bold font, background and letter logos.
     */
    private Map<String, List<Catalog>> productCatalogsMap = new HashMap<>();
    private CatalogCommonConfigsManager<String> catalogCommonConfigsManager = new CatalogCommonConfigsManager<>();
    private final PreparedStrings preparedStrings = new PreparedStrings();
    private final int GREEN;
    private ProductSharingManager productSharingManager;
    private CustomProductsLoader customProductsLoader;

    /**
     * Caches one promo ImageSpan per color value, so every row with the same promo color shares
     * one span instance.
     */
    private final ObjectsInstancesHolder<Integer, CharacterStyle, CatalogCommonConfigs> promoCharacterStylesInstancesHolder;
    private final ObjectsInstancesHolder<Integer, CharacterStyle, CatalogCommonConfigs> recommendedCharacterStylesInstancesHolder;

    /**
     * Paged products appended by DataLoader.onPostExecute and cleared on reload; the rows shown
     * when not in cart-only mode.
     */
    protected ArrayList<Product> mProductList = new ArrayList<>();
    /**
     * Rebuilt from the whole mProductList after each page; in cart-only mode getView prefers these
     * loaded products over ones built from document products.
     */
    protected Map<String, Product> productsMap = new HashMap<>();
    /**
     * Last history sale per product id; a row shows its history table only when its id has an
     * entry here.
     */
    protected HashMap<String, HistorySale> historySalesMap = new HashMap<>();
    private String pricelistId;
    private PriceList priceList;
    protected SalesApplication application;

    protected LayoutInflater inflater;
    private String manufacturer;
    private ObjectManager objectMgr;
    /**
     * Document products keyed by product id in insertion order; for a duplicated product id the
     * later entry replaces the earlier one here, while documentProducts keeps both.
     */
    private final Map<String, DocumentProduct> cart = new LinkedHashMap<>();
    /**
     * Same document products as the cart, sorted by name in makeCart; these are the rows in
     * cart-only mode.
     */
    private final List<DocumentProduct> documentProducts = new ArrayList<>();
    /**
     * Cache of Product objects built from document products, so each product id is converted at
     * most once across binds.
     */
    private final Map<String, Product> documentProductsMap = new HashMap<>();
    private List<String> selectedCategoryIds = new ArrayList<>();
    private List<Catalog> enabledCatalogs;
    private List<Catalog> catalogs;
    private boolean alwaysCheckStock;
    private String brand;
    private String category;
    /**
     * Guards against starting a second DataLoader while one runs; set true when a loader starts
     * and false in onPostExecute or reloadItems.
     */
    private boolean loading = false;
    /**
     * False once a page returns fewer products than the limit, or nothing; loadMoreItems then
     * starts no new loader until reloadItems resets it.
     */
    boolean hasMoreData = true;
    SimpleDateFormat dateFormat;
    private final LetterViewPool letterViewPool;
    private final CharacterStyle FOREGROUND_COLOR_SPAN_BLOCKED;

    /**
     * Caps how many letter logos one row can show; only logo catalogs count toward it.
     */
    private final int LIMIT_OF_CATALOG_LOGOS_DISPLAYED = 10;
    private final int DEFAULT_PADDING_BETWEN_CATALOG_LOGOS;

    /**
     * Product id of the first row in list order that has history sales; only that row shows the
     * history table title.
     */
    private String firstHistorySalesProductId;
    private Drawable noImageDrawable;
    private final int CUSTOM_IMAGE_SIZE;

    /**
     * Every row reports the same id 0.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Matches the three VIEW_TYPE constants, so the list keeps a separate recycle pool per layout.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share the current type, so after setViewType the list hands getView only views
        // of the new layout.
        return currentViewType;
    }

    /**
     * Resolves colors, dimensions, the no-image drawable, the date pattern and label strings once,
     * so row binding does no resource lookups for them.
     */
    public DocumentProductAdapter(CustomActivity activity, ObjectManager objectMgr, OnItemsLoadedListener onItemsLoadedListener) {
        this.activity = activity;
        historySaleRowItemPool = new HistorySaleRowItemPool(activity, HistorySaleRowItemPool.RowViewType.SMALL);
        this.onItemsLoadedListener = onItemsLoadedListener;
        preparedStrings.prepare(activity);
        promoCharacterStylesInstancesHolder = new ObjectsInstancesHolder<>(PROMO_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID, this);
        recommendedCharacterStylesInstancesHolder = new ObjectsInstancesHolder<>(RECOMMENDED_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID, this);
        this.objectMgr = objectMgr;
        GREEN = activity.getResources().getColor(R.color.green_idle);
        application = ((SalesApplication) activity.getApplication());
        inflater = activity.getLayoutInflater();
        dateFormat = new SimpleDateFormat(activity.getSettings().getDateFormat());
        letterViewPool = new LetterViewPool(activity);
        FOREGROUND_COLOR_SPAN_BLOCKED = new ForegroundColorSpan(activity.getResources().getColor(R.color.blocked_hard));
        DEFAULT_PADDING_BETWEN_CATALOG_LOGOS = activity.getResources().getDimensionPixelSize(R.dimen.padding_betwen_catalog_logos);
        noImageDrawable = activity.getResources().getDrawable(R.drawable.ic_no_image);
        CUSTOM_IMAGE_SIZE = activity.getResources().getDimensionPixelSize(R.dimen.product_list_image_size);
    }

    public void setProductSharingManager(ProductSharingManager productSharingManager) {
        this.productSharingManager = productSharingManager;
    }

    public void setOnCustomImageClickListener(OnCustomImageClickListener onCustomImageClickListener) {
        this.onCustomImageClickListener = onCustomImageClickListener;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrand() {
        return brand;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setShowOnlyCartProducts(boolean showOnlyCartProducts) {
        this.showOnlyCartProducts = showOnlyCartProducts;
    }

    public boolean isShowOnlyCartProducts() {
        return showOnlyCartProducts;
    }

    public void setOnOOSReasonChangedListener(OnOOSReasonChangedListener onOOSReasonChangedListener) {
        this.onOOSReasonChangedListener = onOOSReasonChangedListener;
    }

    public void setOnOOSProblemChangedListener(OnOOSProblemChangedListener onOOSProblemChangedListener) {
        this.onOOSProblemChangedListener = onOOSProblemChangedListener;
    }

    public OnOOSReasonChangedListener getOnOOSReasonChangedListener() {
        return onOOSReasonChangedListener;
    }

    /**
     * Copies the given reasons into the adapter's own list; a null or empty argument installs the
     * two default reasons instead, so the list ends up with at least two entries when empty input
     * is given.
     */
    public void setOOSReasons(List<OOSReason> oosReasons) {
        this.oosReasons.clear();
        if (!CollectionUtils.isEmpty(oosReasons)) {
            this.oosReasons.addAll(oosReasons);
        }
        if (CollectionUtils.isEmpty(oosReasons)) {
            this.oosReasons.addAll(DEFAULT_OOS_REASONS);
        }
    }

    public List<OOSReason> getOOsReasons() {
        return oosReasons;
    }

    /**
     * Replaces the problem map; a null or empty list leaves it empty, so every problem-button tap
     * then shows the no-problems toast.
     */
    public void setOOSProblems(List<OOSProblem> oosProblems) {
        this.oosProblems.clear();
        if (CollectionUtils.isEmpty(oosProblems)) {
            return;
        }
        this.oosProblems.putAll(OOSProblemUtils.mapByOOSReasonId(oosProblems));
    }

    public void setShowOOSButton(boolean showOOSButton) {
        this.showOOSButton = showOOSButton;
    }

    public boolean isShowOOSButton() {
        return showOOSButton;
    }

    public void setOnPriceCheckPriceChangedListener(OnPriceCheckPriceChangedListener onPriceCheckPriceChangedListener) {
        this.onPriceCheckPriceChangedListener = onPriceCheckPriceChangedListener;
    }

    public void setShowPriceField(boolean showPriceField) {
        this.showPriceField = showPriceField;
    }

    public void setShowingOrder(boolean showingOrder) {
        this.showingOrder = showingOrder;
    }

    public OnPriceCheckPriceChangedListener getOnPriceCheckPriceChangedListener() {
        return onPriceCheckPriceChangedListener;
    }

    public void setLoadCatalogIds(boolean loadCatalogIds) {
        this.loadCatalogIds = loadCatalogIds;
    }

    public boolean isLoadCatalogIds() {
        return loadCatalogIds;
    }

    public void setCustomProductsLoader(CustomProductsLoader customProductsLoader) {
        this.customProductsLoader = customProductsLoader;
    }

    public interface OnProductHistoryButtonListener {
        void onProductHistoryButtonClicked(Product product);
    }

    /**
     * Receives taps on a row's history sales table.
     */
    public void setOnOrderProductHistoryLoadedListener(OnProductHistoryButtonListener listener) {
        this.onOrderProductHistoryLoadedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setViewType(int viewType) {
        this.currentViewType = viewType;
    }

    public interface OnItemsLoadedListener {
        void onItemsLoaded(boolean isSorted);
    }

    public interface OnCustomImageClickListener {
        void onCustomImageClicked(Product product, String imageUrl);
    }

    public interface OnItemClickListener {
        void onItemClicked(int position, Product product);
    }

    public void setPricelistId(String pricelist) {
        pricelistId = pricelist;
    }

    public void setInShareMode(boolean inShareMode) {
        this.inShareMode = inShareMode;
    }

    /**
     * Hands the category-to-product-ids map to the sharing manager; without a manager the call has
     * no effect.
     */
    public void setCheckedProductIds(HashMap<String, List<String>> selectedProductIds, boolean getAllProducs, String tabType) {
        if (productSharingManager != null) {
            productSharingManager.setCategoryIdProductIds(selectedProductIds);
        }
    }

    /**
     * Returns null when no sharing manager is set.
     */
    public HashMap<String, List<String>> getCheckedProductIds() {
        if (productSharingManager == null) {
            return null;
        }
        return productSharingManager.getCategoryIdProductIds();
    }

    /**
     * True if any category's list contains the product id, whatever categories are selected;
     * productIsSelected, in contrast, looks only at the selected categories.
     */
    public boolean isProductChecked(String productId) {
        if (!StringUtils.isEmpty(productId) && productSharingManager != null && productSharingManager.getCategoryIdProductIds() != null) {
            for (Map.Entry<String, List<String>> categoryProducts : productSharingManager.getCategoryIdProductIds().entrySet()) {
                if (categoryProducts.getValue().contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setClickedCategoryIds(List<String> clickedCategories) {
        this.selectedCategoryIds = clickedCategories;
    }

    /**
     * Synchronized so that the flag read by loadMoreItems and written when a loader finishes is
     * seen consistently across threads.
     */
    public synchronized boolean isLoading() {
        return loading;
    }

    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Lazily replaces a null list with an empty one, so this getter never returns null, even after
     * setEnabledCatalogs(null).
     */
    public List<Catalog> getEnabledCatalogs() {
        if (enabledCatalogs == null) {
            enabledCatalogs = new ArrayList<>();
        }
        return enabledCatalogs;
    }

    public void setEnabledCatalogs(List<Catalog> enabledCatalogs) {
        this.enabledCatalogs = enabledCatalogs;
    }

    /**
     * Same lazy empty-list rule as getEnabledCatalogs.
     */
    public List<Catalog> getCatalogs() {
        if (catalogs == null) {
            catalogs = new ArrayList<>(0);
        }
        return catalogs;
    }

    public void setCatalogs(List<Catalog> catalogs) {
        this.catalogs = catalogs;
    }

    public void setAlwaysCheckStock(boolean alwaysCheckStock) {
        this.alwaysCheckStock = alwaysCheckStock;
    }

    public boolean isAlwaysCheckStock() {
        return alwaysCheckStock;
    }

    public Map<String, DocumentProduct> getCart() {
        return cart;
    }

    /**
     * Rebuilds the cart map and the row list together, so getCount and the cart always agree; null
     * or empty input leaves both empty.
     */
    public <T extends DocumentProduct> void makeCart(List<T> documentProducts) {
        cart.clear();
        this.documentProducts.clear();
        if (CollectionUtils.isEmpty(documentProducts)) {
            return;
        }
        for (T documentProduct : documentProducts) {
            cart.put(documentProduct.getProductId(), documentProduct);
        }

        this.documentProducts.addAll(documentProducts);

        // Sorts by name with null names treated as empty, so they come first; String.compareTo is
        // case-sensitive, so "Zinc" sorts before "apple".
        Collections.sort(this.documentProducts, new Comparator<DocumentProduct>() {
            @Override
            public int compare(DocumentProduct documentProduct1, DocumentProduct documentProduct2) {
                String name1 = documentProduct1.getName() != null ? documentProduct1.getName() : "";
                String name2 = documentProduct2.getName() != null ? documentProduct2.getName() : "";

                return name1.compareTo(name2);
            }
        });
    }

    public List<Product> getProducts() {
        // Only the reference is read under the lock; callers use the returned list directly.
        synchronized (mProductList) {
            return mProductList;
        }
    }

    public void setPriceNumberFormat(NumberFormat priceNumberFormat) {
        this.priceNumberFormat = priceNumberFormat;
    }

    public NumberFormat getPriceNumberFormat() {
        return priceNumberFormat;
    }

    /**
     * Grid rows are built by getGridItemView; list and icon rows share ProductItemViewHolder and
     * differ only in whether the checkbox and product image are handled.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (currentViewType == VIEW_TYPE_GRID) {
            return getGridItemView(position, convertView, parent);
        }
        ProductItemViewHolder holder;
        View convertViewForList;

        // A new row gets its own HistorySalesTableViewManager stored in the table's tag; later
        // binds read it back from the tag instead of creating one.
        if (convertView == null) {
            holder = new ProductItemViewHolder(activity, parent, currentViewType, false);
            convertViewForList = holder.main;

            // set TableViewManager on the ViewHolder
            HistorySalesTableViewManager manager = new HistorySalesTableViewManager(holder.historySalesTable, historySaleRowItemPool);
            manager.setTableForList(true);
            manager.removeSelector();
            holder.historySalesTable.setTag(manager);

            convertViewForList.setTag(holder);
        } else {
            holder = (ProductItemViewHolder) convertView.getTag();
            convertViewForList = convertView;
        }

        // In cart-only mode the row object is a DocumentProduct and the displayed Product is
        // resolved in order: the loaded productsMap, then the built-product cache, then a new
        // product built from the document product and cached.
        final DocumentProduct documentProduct = showOnlyCartProducts ? (DocumentProduct) getItem(position) : null;
        Product productTemp = showOnlyCartProducts ? null : (Product) getItem(position);
        if (showOnlyCartProducts && documentProduct != null && documentProduct.getProductId() != null) {
            Product product = productsMap.get(documentProduct.getProductId());

            if (product != null) {
                productTemp = product;
            } else {
                product = documentProductsMap.get(documentProduct.getProductId());
                if (product != null) {
                    productTemp = product;
                } else {
                    product = DocumentProductUtils.makeProductFromDocumentProduct(documentProduct);
                    documentProductsMap.put(product.getProductId(), product);
                    productTemp = product;
                }
            }
        }

        final Product product = productTemp;
        // getItem returns null for an out-of-range position; the view then goes back without
        // rebinding.
        if (product == null) {
            return convertViewForList;
        }

        // The checkbox is touched only in list type; in icon type its visibility is left as the
        // layout set it.
        if (inShareMode && currentViewType == VIEW_TYPE_LIST) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(productIsSelected(product.getProductId()));
        } else if (currentViewType == VIEW_TYPE_LIST) {
            holder.checkBox.setVisibility(View.GONE);
        }

        if (onItemClickListener != null) {
            final ProductItemViewHolder fHolder = holder;

            // Listeners are attached again on every bind because a recycled view must capture this
            // row's position and product; in share mode a tap toggles the share checkbox instead
            // of opening the product.
            convertViewForList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!inShareMode) {
                        fireOnItemClickListener(position, product);
                    } else {
                        checkBoxClickListener(fHolder.checkBox, product, documentProduct, fHolder);
                    }
                }
            });

        }
        if (onItemLongClickListener != null) {
            final View convertViewFinal = convertViewForList;
            convertViewForList.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fireOnItemLongClickListener(convertViewFinal, position, product);
                    return true;
                }
            });
        }

        // Only icon rows carry a product image.
        if (currentViewType == VIEW_TYPE_ICON) {
            setProductImageView(holder.productImageView, product);
        }

        List<Catalog> productCatalogs = productCatalogsMap.get(product.getProductId());
        // Flags and colors for badges, bold and background are derived from the catalogs this
        // product belongs to.
        CatalogCommonConfigs catalogCommonConfigs = catalogCommonConfigsManager.getCatalogCommonConfiguration(product.getProductId(), productCatalogs);
        final boolean productInCart = isProductInCart(position);

        // Cart-only rows use their own document product; other rows look it up in the cart and get
        // null when the product is not in it, which the helpers below check.
        DocumentProduct cartDocumentProduct = documentProduct != null ? documentProduct : cart.get(product.getProductId());

        if (!Utils.isStringEmpty(product.getName())) {
            Spannable name = new SpannableString(product.getName());

            // Leading spaces reserve characters for the ImageSpans: with both flags "Milk" becomes
            // "    Milk", the recommended icon replaces character 0 and the promo icon character
            // 2, keeping a space between them; a single flag uses two spaces and character 0.
            if (catalogCommonConfigs.isRecommended && catalogCommonConfigs.isPromo) {
                String nameString = "    " + product.getName();
                name = new SpannableString(nameString);
                CharacterStyle recommendedCS = recommendedCharacterStylesInstancesHolder.getValue(catalogCommonConfigs.recommendedColor, catalogCommonConfigs);
                CharacterStyle promoCS = promoCharacterStylesInstancesHolder.getValue(catalogCommonConfigs.promoColor, catalogCommonConfigs);
                name.setSpan(recommendedCS, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                name.setSpan(promoCS, 2, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (catalogCommonConfigs.isRecommended) {
                String nameString = "  " + product.getName();
                name = new SpannableString(nameString);
                CharacterStyle recommendedCS = recommendedCharacterStylesInstancesHolder.getValue(catalogCommonConfigs.recommendedColor, catalogCommonConfigs);
                name.setSpan(recommendedCS, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else if (catalogCommonConfigs.isPromo) {
                String nameString = "  " + product.getName();
                name = new SpannableString(nameString);
                CharacterStyle promoCS = promoCharacterStylesInstancesHolder.getValue(catalogCommonConfigs.promoColor, catalogCommonConfigs);
                name.setSpan(promoCS, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            holder.productName.setVisibility(View.VISIBLE);
            holder.productName.setText(name, TextView.BufferType.SPANNABLE);
        } else {
            holder.productName.setVisibility(View.GONE);
        }

        // Both branches set a font, so a recycled row never keeps the previous product's weight.
        if (catalogCommonConfigs.isBold) {
            holder.productName.setFont("Roboto-Bold.ttf");
        } else {
            holder.productName.setFont("Roboto-Regular.ttf");
        }

        // A configured background of 0 counts as unset and falls back to white; rows without the
        // flag are reset to white for the same recycling reason.
        if (catalogCommonConfigs.isBackground) {
            int bgColor = Color.WHITE;
            if (catalogCommonConfigs.bacgroundColor != 0) {
                bgColor = catalogCommonConfigs.bacgroundColor;
            }
            holder.container.setBackgroundColorIddle(bgColor);
        } else {
            holder.container.setBackgroundColorIddle(Color.WHITE);
        }

        // Second detail line: each part is added only when present and joined with "  |  ", e.g.
        // stock 5, minimum 2 and unit pcs give the stock label ": 5  |  " then the min label ": 2
        // pcs".
        StringBuilder productDetails2SB = new StringBuilder(); // stock, min quantity, manufacturer, manufacturer code and brand
        StringBuilder productDetails1SB = new StringBuilder(product.getProductId()); // product id and barcode
        if (!Utils.isStringEmpty(product.getBarcode())) {
            productDetails1SB.append(", " + product.getBarcode());
        }
        holder.productDetails1.setText(productDetails1SB.toString());
        // Kept as a separate string because its length later bounds the blocked-color span to the
        // stock part at the start of the line.
        String stock = "";
        if (product.getStock() != null) {
            stock = preparedStrings.stock + ": " + Utils.getInstance().formatQuantity(product.getStock());
            productDetails2SB.append(stock);
        }
        // The larger of the product minimum and the price's sell quantity; it is shown only when
        // above zero.
        BigDecimal quantity = getMinOrderQuantity(product);
        if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) {
            if (!Utils.isStringBuilderEmpty(productDetails2SB)) {
                productDetails2SB.append("  |  ");
            }
            productDetails2SB.append(preparedStrings.min + ": " + Utils.getInstance().formatQuantity(quantity));
            if (!Utils.isStringEmpty(product.getUnit())) {
                productDetails2SB.append(" " + product.getUnit());
            }
        }
        if (!StringUtils.isEmpty(product.getManufacturer())) {
            if (!Utils.isStringBuilderEmpty(productDetails2SB)) {
                productDetails2SB.append("  |  ");
            }
            productDetails2SB.append(application.getString(R.string.manuf) + ": " + product.getManufacturer());
        }

        if (!StringUtils.isEmpty(product.getManufacturerCode())) {
            if (!Utils.isStringBuilderEmpty(productDetails2SB)) {
                productDetails2SB.append("  |  ");
            }
            productDetails2SB.append(application.getString(R.string.manuf_code) + ": " + product.getManufacturerCode());
        }

        if (!StringUtils.isEmpty(product.getBrand())) {
            if (!Utils.isStringBuilderEmpty(productDetails2SB)) {
                productDetails2SB.append("  |  ");
            }
            productDetails2SB.append(application.getString(R.string.brand_short) + ": " + product.getBrand());
        }

        // Reset on every bind so a faded recycled row does not fade the next product.
        holder.productItemContent.setAlpha(1.0f);
        if (!Utils.isStringBuilderEmpty(productDetails2SB)) {
            holder.productDetails2.setVisibility(View.VISIBLE);
            holder.productDetails2.setText(productDetails2SB.toString(), TextView.BufferType.SPANNABLE);

            // A blocked product gets its stock text colored and the whole row faded; when stock is
            // null isCheckStock returns false, so the span never runs over an empty stock string.
            if (isCheckStock(product)) {
                ((Spannable) holder.productDetails2.getText()).setSpan(FOREGROUND_COLOR_SPAN_BLOCKED, 0, stock.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.productItemContent.setAlpha(0.4f);
            }
        } else {
            holder.productDetails2.setVisibility(View.GONE);
        }

        if (product.getPriceListProduct() != null && !StringUtils.isEmpty(product.getPriceListProduct().getComment())) {
            holder.productDetails3.setVisibility(View.VISIBLE);
            holder.productDetails3.setText(application.getString(R.string.comment)
                    + ": " + product.getPriceListProduct().getComment());
        } else {
            holder.productDetails3.setVisibility(View.GONE);
        }

        // Old letter views go back to the pool before new ones are added; similar catalogs are
        // grouped so each group shows one logo, taken from its first catalog.
        if (!Utils.isCollectionEmpty(productCatalogs)) {
            holder.catalogLogosContainer.setVisibility(View.VISIBLE);
            recycleLetterViews(holder.catalogLogosContainer);

            int index = 0;
            List<List<Catalog>> groupedCatalogs = CatalogUtils.groupSimilarCatalogs(productCatalogs);

            for (List<Catalog> similarCatalogs : groupedCatalogs) {
                Catalog catalog = similarCatalogs.get(0);
                if (index >= LIMIT_OF_CATALOG_LOGOS_DISPLAYED) {
                    break;
                }
                // Groups without a logo are skipped and do not count toward the limit of ten.
                if (catalog.isLogo()) {
                    LetterView letterView = letterViewPool.obtainPoolItem();

                    letterView.setPadding(DEFAULT_PADDING_BETWEN_CATALOG_LOGOS, letterView.getPaddingTop(), letterView.getPaddingRight(), 6);
                    // The logo shows only the first character of the catalog name.
                    letterView.setText(catalog.getCatalogName().charAt(0) + "");
                    int color = GREEN;
                    // A catalog color that Color.parseColor rejects, null included, leaves the
                    // default green.
                    try {
                        color = Color.parseColor(catalog.getColor());
                    } catch (Exception e) {
                    }
                    letterView.setColor(color);
                    holder.catalogLogosContainer.addView(letterView);
                    index++;
                }
            }
        } else {
            holder.catalogLogosContainer.setVisibility(View.GONE);
        }
        // The helpers below each set both the shown and the hidden state, which recycled rows
        // need.
        setCustomImages(cartDocumentProduct, product, holder.imagesContainer);
        setDividersState(holder.dividerIddleTop, holder.dividerLongTop, holder.dividerIddleBottom, holder.dividerLongBottom, position);
        // In OOS mode the cart mark is hidden even for products in the cart.
        setProductInCartState(holder.itemStateMark, productInCart && !showOOSButton);
        setProductPriceView(holder.priceDetails, product, cartDocumentProduct, productInCart);

        // When there is history, the table's stored manager is refreshed with this product's sale,
        // VAT and number format, then invalidated to redraw.
        if (historySalesMap.get(product.getProductId()) == null) {
            holder.historySalesTable.setVisibility(View.GONE);
        } else {
            holder.historySalesTable.setVisibility(View.VISIBLE);
            HistorySalesTableViewManager historySalesManager = (HistorySalesTableViewManager) holder.historySalesTable.getTag();
            historySalesManager.setPriceNumberFormat(priceNumberFormat);
            historySalesManager.setHistorySale(historySalesMap.get(product.getProductId()));
            historySalesManager.setVatPercent(product.getVatPercent());
            // Only the first product with history in list order shows the table title, so the
            // title appears once at the top of the history rows.
            if (firstHistorySalesProductId != null && firstHistorySalesProductId.equals(product.getProductId())) {
                historySalesManager.setTitleVisible(true);
            } else {
                historySalesManager.setTitleVisible(false);
            }
            historySalesManager.invalidate();
            final Product historyProduct = product;
            holder.historySalesTable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onOrderProductHistoryLoadedListener != null) {
                        onOrderProductHistoryLoadedListener.onProductHistoryButtonClicked(historyProduct);
                    }
                }
            });
        }
        // setOOSButton and setPriceField both set the price details visibility to the opposite of
        // showOOSButton, so their order does not change the result.
        setRegisteredStockView(holder.registeredStock, product, cartDocumentProduct, productInCart);
        setOOSButton(holder.oosButton, holder.priceDetails, product, cartDocumentProduct);
        setOOSProblemButton(holder.oosProblemButton, product, cartDocumentProduct);
        setPriceField(holder, holder.priceEditText, holder.priceDetails, product, cartDocumentProduct);
        return convertViewForList;
    }

    /**
     * Grid counterpart of getView without badges, detail lines, logos, history or share checkbox;
     * in cart-only mode it resolves the product from the built-product cache only, not from
     * productsMap.
     */
    public View getGridItemView(final int position, View convertView, ViewGroup parent) {
        GridItemViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ll_v3_product_list_grid_item, parent, false);
            holder = new GridItemViewHolder();
            holder.prepare(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GridItemViewHolder) convertView.getTag();
        }

        final DocumentProduct documentProduct = showOnlyCartProducts ? (DocumentProduct) getItem(position) : null;
        Product productTemp = showOnlyCartProducts ? null : (Product) getItem(position);
        if (showOnlyCartProducts) {
            productTemp = documentProductsMap.get(documentProduct.getProductId());
            if (productTemp == null) {
                productTemp = DocumentProductUtils.makeProductFromDocumentProduct(documentProduct);
                documentProductsMap.put(productTemp.getProductId(), productTemp);
            }
        }

        final Product product = productTemp;

        if (product == null) {
            return convertView;
        }

        if (onItemClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fireOnItemClickListener(position, product);
                }
            });

        }
        if (onItemLongClickListener != null) {
            final View convertViewFinal = convertView;
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    fireOnItemLongClickListener(convertViewFinal, position, product);
                    return true;
                }
            });
        }


        // In the grid, the in-cart flag already excludes OOS mode before it reaches the price,
        // stock and mark views.
        boolean productInCart = isProductInCart(position) && !showOOSButton;
        DocumentProduct cartDocumentProduct = documentProduct != null ? documentProduct : cart.get(product.getProductId());
        setCustomImages(cartDocumentProduct, product, holder.imagesContainer);
        setProductImageView(holder.productImage, product);
        setProductPriceView(holder.priceView, product, cartDocumentProduct, productInCart);
        setRegisteredStockView(holder.clientStockView, product, cartDocumentProduct, productInCart);
        setProductInCartState(holder.itemStateMark, productInCart);

        setOOSButton(holder.oosButton, holder.priceView, product, cartDocumentProduct);
        setOOSProblemButton(holder.oosProblemButton, product, cartDocumentProduct);
        setPriceField(null, holder.priceEditText, holder.priceView, product, cartDocumentProduct);

        // Grid cells switch between the long and idle divider pairs based only on their own cart
        // state.
        if (productInCart) {
            holder.dividerIddleBottom.setVisibility(View.GONE);
            holder.dividerIddleTop.setVisibility(View.GONE);
            holder.dividerLongBottom.setVisibility(View.VISIBLE);
            holder.dividerLongTop.setVisibility(View.VISIBLE);
        } else {
            holder.dividerIddleBottom.setVisibility(View.VISIBLE);
            holder.dividerIddleTop.setVisibility(View.VISIBLE);
            holder.dividerLongBottom.setVisibility(View.GONE);
            holder.dividerLongTop.setVisibility(View.GONE);
        }

        if (!Utils.isStringEmpty(product.getName())) {
            holder.productNameView.setText(product.getName());
            holder.productNameView.setVisibility(View.VISIBLE);
        } else {
            holder.productNameView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Only lists under the currently selected categories count; a selected category with no list
     * is skipped. Reached from getView only in share mode, and it reads the sharing manager
     * without a null check, so share mode needs one set.
     */
    private boolean productIsSelected(String productId) {
        Set<String> keysCategoryProduct = productSharingManager.getCategoryIdProductIds().keySet();
        for (String typeTab : keysCategoryProduct) {
            if (selectedCategoryIds.contains(typeTab)) {
                if (productSharingManager.getCategoryIdProductIds().get(typeTab) == null) {
                    continue;
                }
                if (productSharingManager.getCategoryIdProductIds().get(typeTab).contains(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void fireOnItemClickListener(int position, Product product) {
        if (onItemClickListener == null) {
            return;
        }

        onItemClickListener.onItemClicked(position, product);
    }

    /**
     * Toggles by the checkbox's current state: a checked box removes the product from the selected
     * categories and redraws its custom images, an unchecked box adds it, and the checkbox is then
     * flipped to match.
     */
    private void checkBoxClickListener(CheckBox checkBox, Product product, DocumentProduct documentProduct, ProductItemViewHolder holder) {
        if (checkBox.isChecked()) {// remove product
            productSharingManager.removeProductIdsByCategoryIds(selectedCategoryIds, pricelistId, product.getProductId(), null, null);
            removeProductImages(documentProduct, product, holder);
            checkBox.setChecked(false);
        } else { //add product
            productSharingManager.addProductIdsByCategoryIds(selectedCategoryIds, pricelistId, product.getProductId(), null, null);
            checkBox.setChecked(true);
        }
    }

    private void removeProductImages(DocumentProduct documentProduct, Product product, ProductItemViewHolder holder) {
        setCustomImages(documentProduct, product, holder.imagesContainer);
    }

    /**
     * Clearing focus first makes a focused price field lose focus, which runs its focus listener
     * and commits the typed price before the long-click handler sees the product.
     */
    private void fireOnItemLongClickListener(View convertView, int position, Product product) {
        if (onItemLongClickListener == null) {
            return;
        }

        if (activity != null) {
            View focusedView = activity.getCurrentFocus();
            if (focusedView != null) {

                focusedView.clearFocus();
            }
        }
        onItemLongClickListener.onItemLongClicked(convertView, position, product);
    }

    public interface OnItemLongClickListener {
        void onItemLongClicked(View convertView, int position, Product product);
    }

    /**
     * Every child is cast to LetterView, so this container must hold only pool views; all children
     * are returned to the pool before removeAllViews detaches them.
     */
    private void recycleLetterViews(ViewGroup letterViewsParentContainer) {
        View childAt;
        for (int i = 0; i < letterViewsParentContainer.getChildCount(); i++) {
            childAt = (LetterView) letterViewsParentContainer.getChildAt(i);
            letterViewPool.recyclePoolItem((LetterView) childAt);
        }
        letterViewsParentContainer.removeAllViews();
    }

    /**
     * A long divider marks a boundary next to an in-cart row. In OOS mode no row counts as in the
     * cart.
     */
    private void setDividersState(View dividerIddleTop, View dividerLongTop, View dividerIddleBottom, View dividerLongBottom, int position) {
        boolean currentItemInCart = isProductInCart(position) && !showOOSButton;
        boolean nextItemInCart = isProductInCart(position + 1) && !showOOSButton;

        // only the first item has a top divider
        if (position == 0) {
            if (currentItemInCart) {
                dividerIddleTop.setVisibility(View.GONE);
                dividerLongTop.setVisibility(View.VISIBLE);
            } else {
                dividerIddleTop.setVisibility(View.VISIBLE);
                dividerLongTop.setVisibility(View.GONE);
            }
        } else {
            dividerIddleTop.setVisibility(View.GONE);
            dividerLongTop.setVisibility(View.GONE);
        }

        // The bottom divider is long if this row or the next is in the cart, e.g. a free row above
        // an in-cart row draws a long bottom so the in-cart block is framed on both sides.
        if (currentItemInCart || nextItemInCart) {
            dividerLongBottom.setVisibility(View.VISIBLE);
            dividerIddleBottom.setVisibility(View.GONE);
        } else {
            dividerLongBottom.setVisibility(View.GONE);
            dividerIddleBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Positions at or past the end count as not in the cart, which lets setDividersState ask about
     * position + 1 on the last row; in cart-only mode every row is in the cart.
     */
    private boolean isProductInCart(int productPosition) {
        if (productPosition >= getCount()) {
            return false;
        }

        if (showOnlyCartProducts) {
            return true;
        } else {
            return cart != null && cart.containsKey(((Product) getItem(productPosition)).getProductId());
        }
    }

    /**
     * Decides whether low stock blocks a product. Null stock never blocks. With the adapter-wide
     * flag, stock of zero or below blocks. Otherwise only a price-list product flagged to check
     * stock can block: zero stock blocks, and positive stock blocks when the larger of the
     * price-list minimum and the sell quantity exceeds it, e.g. stock 3 with minimum 5 blocks,
     * stock 3 with minimum 2 and sell quantity 1 does not.
     */
    private boolean isCheckStock(Product product) {
        BigDecimal stock = product.getStock();

        if (stock == null) {
            return false;
        }

        boolean isAlwaysCheckStock = isAlwaysCheckStock();

        if (isAlwaysCheckStock) {
            return stock.compareTo(BigDecimal.ZERO) <= 0;
        }

        BigDecimal minOrderQuantity = null;

        AbsPriceListProduct priceListProduct = product.getPriceListProduct();

        if (priceListProduct != null) {
            minOrderQuantity = product.getPriceListProduct().getMinOrderQuantity();
            isAlwaysCheckStock = product.getPriceListProduct().isCheckStock();
        }

        if (!isAlwaysCheckStock) {
            return false;
        }

        if (stock.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }

        BigDecimal priceSellQuantity = product.getPrice() != null ? product.getPrice().getSellQuantity() : null;
        BigDecimal checkQuantity = BigDecimalUtils.getHigherValueIgnoreNull(minOrderQuantity, priceSellQuantity);

        if (checkQuantity == null) {
            return false;
        }

        return checkQuantity.compareTo(stock) > 0;
    }

    /**
     * The document product's own image URLs come first; in share mode the first shared-image entry
     * for this product is appended. The container is cleared and rebuilt with one fixed-size
     * ImageView per URL, or hidden when there are none.
     */
    private void setCustomImages(DocumentProduct documentProduct, Product product, ViewGroup imagesContainer) {
        List<String> imgUrls = new ArrayList<>(0);

        if (documentProduct != null && !CollectionUtils.isEmpty(documentProduct.getImgUrls())) {
            imgUrls = new ArrayList<>(documentProduct.getImgUrls());
        }

        if (productSharingManager != null) {
            List<SharedPriceList.SharedPriceListProductImage> sharedPriceListProductImages = productSharingManager.getProductImages();
            if (inShareMode && !CollectionUtils.isEmpty(sharedPriceListProductImages)) {
                for (SharedPriceList.SharedPriceListProductImage sharedPriceListProductImage : sharedPriceListProductImages) {
                    if (sharedPriceListProductImage.getProductId().equals(product.getProductId()) && !CollectionUtils.isEmpty(sharedPriceListProductImage.getImgUrls())) {
                        imgUrls.addAll(sharedPriceListProductImage.getImgUrls());
                        break;
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(imgUrls)) {
            imagesContainer.setVisibility(View.VISIBLE);
            imagesContainer.removeAllViews();

            for (final String imgUrl : imgUrls) {
                ImageView imageView = new ImageView(activity);
                FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(CUSTOM_IMAGE_SIZE, CUSTOM_IMAGE_SIZE);
                imageView.setLayoutParams(imageViewLayoutParams);
                // The right padding spaces the images apart inside the container.
                imageView.setPadding(0, 0, 50, 0);

                if (onCustomImageClickListener != null) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCustomImageClickListener.onCustomImageClicked(product, imgUrl);
                        }
                    });
                }
                imageView.setClickable(true);
                PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(activity, imgUrl, imageView);
                imagesContainer.addView(imageView);
            }
        } else {
            imagesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The button toggles between the first two reasons: a row with no reason, or with the first
     * one, shows the neutral background and a tap sends the second; any other reason shows red and
     * a tap sends the first. With the default reasons, an untouched row shows "Y" and a tap sends
     * "0".
     */
    private void setOOSButton(Button oosButton, TextView priceDetailsText, final Product product, final DocumentProduct op) {
        ViewUtils.setVisibility(oosButton, showOOSButton);

        if (showOOSButton) {
            final OOSReason firstOOSReason = oosReasons.get(0);
            final OOSReason secondOOSReason = oosReasons.get(1);

            if (op == null || op.getOOSReason() == null || op.getOOSReason().oosReasonId.equals(firstOOSReason.oosReasonId)) {
                oosButton.setBackgroundResource(R.drawable.v3_button_bg_selector);
            } else {
                oosButton.setBackgroundResource(R.drawable.v3_button_bg_selector_red);
            }

            if (op != null && op.getOOSReason() != null) {
                oosButton.setText(op.getOOSReason().name);
            } else if (!oosReasons.isEmpty()) {
                oosButton.setText(firstOOSReason.name);
            }

            // The adapter does not change the document product itself; the listener must store the
            // new reason and trigger a rebind for the button to change.
            oosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onOOSReasonChangedListener != null) {
                        OOSReason oosReason = null;
                        if (op != null && op.getOOSReason() != null) {

                            if (op.getOOSReason().oosReasonId.equals(firstOOSReason.oosReasonId)) {
                                oosReason = secondOOSReason;
                            } else {
                                oosReason = firstOOSReason;
                            }
                        } else {
                            oosReason = secondOOSReason;
                        }
                        onOOSReasonChangedListener.onOOSReasonChanged(product, oosReason, oosReasons);
                    }
                }
            });

            // A long press offers every reason in a dialog, not just the first two; the chosen
            // index maps straight back into oosReasons because the names are added in the same
            // order.
            oosButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    StringListSimpleDialogFragment dialogFragment = new StringListSimpleDialogFragment();

                    Bundle args = new Bundle();
                    ArrayList<String> oosReasonNames = new ArrayList<>(oosReasons.size());
                    for (OOSReason oosReason : oosReasons) {
                        oosReasonNames.add(oosReason.name);
                    }

                    args.putStringArrayList("values_array_list", oosReasonNames);
                    dialogFragment.setArguments(args);
                    dialogFragment.setOnItemClickListener(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                        @Override
                        public void onDialogItemClicked(String value, int index) {
                            OOSReason oosReason = oosReasons.get(index);
                            if (onOOSReasonChangedListener != null) {
                                onOOSReasonChangedListener.onOOSReasonChanged(product, oosReason, oosReasons);
                            }
                        }
                    });
                    dialogFragment.show(activity.getFragmentManager(), "oos_reason_dialog_tag");

                    return true;
                }
            });
        }

        ViewUtils.setVisibility(priceDetailsText, !showOOSButton);
    }

    /**
     * Problems can be chosen only after a reason is set, so the button is disabled until the row's
     * document product has one.
     */
    private void setOOSProblemButton(final Button oosProblemButton, final Product product, final DocumentProduct op) {
        ViewUtils.setVisibility(oosProblemButton, showOOSButton);

        if (showOOSButton) {
            if (op != null && op.getOOSProblem() != null) {
                oosProblemButton.setText(op.getOOSProblem().name);
            } else {
                oosProblemButton.setText(R.string.choose_problem);
            }

            oosProblemButton.setEnabled(op != null && op.getOOSReason() != null);

            oosProblemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OOSReason selectedOOSReason = op != null ? op.getOOSReason() : null;
                    if (selectedOOSReason == null) {
                        return;
                    }

                    // The dialog lists only the problems filed under the selected reason; none
                    // shows a toast instead of an empty dialog.
                    final List<OOSProblem> problems = oosProblems.get(selectedOOSReason.oosReasonId);

                    if (CollectionUtils.isEmpty(problems)) {
                        Toast.makeText(oosProblemButton.getContext(), R.string.no_problems, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    List<String> problemNames = OOSProblemUtils.getNames(problems);

                    StringListSimpleDialogFragment dialogFragment = new StringListSimpleDialogFragment();

                    Bundle args = new Bundle();
                    args.putStringArrayList("values_array_list", new ArrayList<>(problemNames));
                    dialogFragment.setArguments(args);
                    dialogFragment.setOnItemClickListener(new StringListSimpleDialogFragment.OnDialogItemClickListener() {
                        @Override
                        public void onDialogItemClicked(String value, int index) {
                            OOSProblem oosProblem = problems.get(index);
                            if (onOOSProblemChangedListener != null) {
                                onOOSProblemChangedListener.onOOSProblemChanged(product, oosProblem);
                            }

                        }
                    });
                    dialogFragment.show(activity.getFragmentManager(), "oos_problem_dialog_tag");
                }
            });
        }
    }


    /**
     * Fills and wires the price-check field. The value is rounded to two places with half-even
     * rounding, e.g. a stored 2.345 shows as "2.34" and 2.355 as "2.36".
     */
    private void setPriceField(final ProductItemViewHolder viewHolder, final EditText textField, TextView priceDetailsText, final Product product, final DocumentProduct op) {
        ViewUtils.setVisibility(textField, showPriceField);
        if (showPriceField) {
            String price = null;
            boolean containsPrice = false;
            if (!showingOrder) {
                if (op != null && op.getPriceCheckPrice() != null) {
                    price = op.getPriceCheckPrice().setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
                    containsPrice = true;
                }
            } else {
                // While showing an order, the first shared new price entry for this product
                // decides the text; an entry with no price leaves the field empty.
                if (productSharingManager != null && productSharingManager.getNewSharedPrices() != null) {
                    for (SharedPriceList.SharedPriceListNewPrice sharedPriceListNewPrice : productSharingManager.getNewSharedPrices()) {
                        if (sharedPriceListNewPrice.getProductId().equals(product.getProductId())) {
                            if (sharedPriceListNewPrice.getPrice() != null) {
                                price = sharedPriceListNewPrice.getPrice().setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
                                containsPrice = true;
                            }
                            break;
                        }
                    }
                }
            }

            // Outside order mode the price is shown only when the document product belongs to this
            // row's product.
            if (!showingOrder && op != null) {
                containsPrice = product.getProductId().equals(op.getProductId());
            }

            if (price != null && containsPrice) {
                textField.setText(price);
                // Puts the cursor after the last digit so typing continues at the end.
                textField.setSelection(price.length());
            } else {
                textField.setText("");
            }

            // Losing focus commits the text: empty text sends null to clear the price, unparseable
            // text is ignored, and in list rows a committed price also ticks the share checkbox if
            // it is unticked. The price listener is called without a null check, so it must be set
            // whenever the field is shown.
            textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText v1 = (EditText) v;
                    String s = null;
                    if (v1.getText() != null) {
                        s = v1.getText().toString();
                    }

                    if (!hasFocus) {
                        if (s != null && s.length() > 0) {
                            BigDecimal price;
                            try {
                                price = new BigDecimal(s).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                            } catch (NumberFormatException e) {
                                return;
                            }

                            onPriceCheckPriceChangedListener.onPriceCheckPriceChangedListener(product, price);
                            if (viewHolder != null && !viewHolder.checkBox.isChecked()) {
                                checkBoxClickListener(viewHolder.checkBox, product, op, viewHolder);
                            }
                        } else {
                            onPriceCheckPriceChangedListener.onPriceCheckPriceChangedListener(product, null);
                        }
                    }
                }
            });

            // Enter commits the same way as losing focus, but only on the key-down event so one
            // press commits once; returning false lets the field still handle the key.
            textField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    EditText v2 = (EditText) view;
                    String s = null;
                    if (v2.getText() != null) {
                        s = v2.getText().toString();
                    }

                    if ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (s != null && s.length() > 0) {
                            BigDecimal price;
                            try {
                                price = new BigDecimal(s).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                            } catch (NumberFormatException e) {
                                return false;
                            }
                            onPriceCheckPriceChangedListener.onPriceCheckPriceChangedListener(product, price);
                            if (viewHolder != null && !viewHolder.checkBox.isChecked()) {
                                checkBoxClickListener(viewHolder.checkBox, product, op, viewHolder);
                            }
                        } else {
                            onPriceCheckPriceChangedListener.onPriceCheckPriceChangedListener(product, null);
                        }
                    }
                    return false;
                }
            });

        }

        ViewUtils.setVisibility(priceDetailsText, !showOOSButton);
    }

    /**
     * The image location and URL are merged into one composed URL; when PicassoUtils reports no
     * load, the no-image drawable is shown instead.
     */
    private void setProductImageView(ImageView productImage, final Product product) {
        ImageLocation imageLocation = new ImageLocation(product.getImageLocation(), product.getImageUrl());
        if (!PicassoUtils.loadImageToImageViewByComposedUrl(activity, ImageLocationUtils.mergeImageLocation(imageLocation), productImage)) {
            productImage.setImageDrawable(noImageDrawable);
        }
    }

    /**
     * Products not in the cart show a list or promotion price; products in the cart show what the
     * document holds for them.
     */
    private void setProductPriceView(TextView priceView, Product product, DocumentProduct op, boolean productInCart) {
        if (!productInCart) {
            if (product instanceof ProductWithPromotion) {
                ProductWithPromotion productWithPromotion = (ProductWithPromotion) product;
                Promotion promotion = productWithPromotion.getPromotion();
                PromoProduct promoProduct = productWithPromotion.getPromoProduct();

                BigDecimal discountPercent = null;
                BigDecimal promotionPrice = null;

                // types 1 and 2 give a percent discount, types 3 and 4 a fixed price
                if (promotion.getPromotionType() == 1
                        || promotion.getPromotionType() == 2) {
                    // A product-level discount wins only when the promotion's goodact is 0 and
                    // that discount is positive; otherwise a positive promotion-wide discount is
                    // used.
                    if (promoProduct != null && promotion.getGoodact() == 0
                            && promoProduct.getDiscount() != null
                            && BigDecimal.ZERO.compareTo(promoProduct.getDiscount()) < 0) {
                        discountPercent = promoProduct.getDiscount();
                    } else if (promotion.getDiscount() != null
                            && BigDecimal.ZERO.compareTo(promotion.getDiscount()) < 0) {
                        discountPercent = promotion.getDiscount();
                    }
                } else if (promotion.getPromotionType() == 3
                        || promotion.getPromotionType() == 4) {
                    if (promoProduct != null && promoProduct.getFixedPrice() != null
                            && BigDecimal.ZERO.compareTo(promoProduct.getFixedPrice()) < 0) {
                        promotionPrice = productWithPromotion.getPromoProduct().getFixedPrice();
                    }
                }

                // A fixed promotion price is turned into a percent against the list price so both
                // promotion kinds render through the same discount text.
                if (product.getPrice() != null && promotionPrice != null) {
                    discountPercent = CalculationUtils.getPercentDiferenceBetweenPrices(product.getPrice().getPrice(), promotionPrice);
                }

                if (discountPercent != null && product.getPrice() != null) {
                    TextViewUtils.setPriceWithDiscountAndPercentWithPrefix(priceView, application.getString(R.string.price) + ": ", product.getPrice().getPrice(), discountPercent, priceNumberFormat);
                } else if (product.getPrice() != null) {
                    priceView.setText(application.getString(R.string.price) + ": " + priceNumberFormat.format(product.getPrice().getPrice().doubleValue()));
                } else {
                    priceView.setText("");
                }
            } else {
                if (product.getPrice() != null) {
                    TextViewUtils.setPriceWithVatPrice(activity, priceView, product.getPrice().getPrice(), product.getVatPercent(), priceNumberFormat);
                } else {
                    priceView.setText("");
                }
            }
        } else {
            // Return products show only the quantity in bold with the unit after it, e.g. "3 kg"
            // with only "3" bold; unitStartPos marks where the bold span ends.
            if (op instanceof ReturnProduct) {
                StringBuilder unitQuantityText = new StringBuilder(Utils.getInstance().formatQuantity(op.getQuantity()));
                int unitStartPos = unitQuantityText.length();

                if (!Utils.isStringEmpty(product.getUnit())) {
                    unitQuantityText.append(" " + product.getUnit());
                }
                SpannableString unitQuantityTextSS = new SpannableString(unitQuantityText.toString());
                unitQuantityTextSS.setSpan(TextViewUtils.STYLED_SPAN_BOLD, 0, unitStartPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                priceView.setText(unitQuantityTextSS, TextView.BufferType.SPANNABLE);
            } else if ((op.getQuantity() != null) && (op.getBasePrice() != null)) {
                if (op instanceof OrderProduct) {
                    BigDecimal price = ((OrderProduct) op).getPrice();
                    TextViewUtils.setSumTextWithPvmForView(priceView, op.getBasePrice(), price, op.getQuantity(), op.getVatPercent(), price.multiply(op.getQuantity()), priceNumberFormat);
                } else {
                    TextViewUtils.setSumTextWithPvmForView(priceView, op.getBasePrice(), op.getSpecialPrice(), op.getQuantity(), op.getVatPercent(), op.getSpecialPrice().multiply(op.getQuantity()), priceNumberFormat);
                }
            } else if (op.getPriceCheckPrice() != null && product.getPrice() != null && product.getVatPercent() != null) {
                TextViewUtils.setPriceWithVatPrice(activity, priceView, product.getPrice().getPrice(), product.getVatPercent(), priceNumberFormat);
            } else if (op.getQuantity() != null && product.getPrice() != null) {
                TextViewUtils.setPriceWithVatPrice(activity, priceView, product.getPrice().getPrice(), product.getVatPercent(), priceNumberFormat);
            } else {
                priceView.setText("");
            }
        }
    }

    /**
     * Shown only for in-cart rows whose document product has a stock-left value; the in-cart check
     * comes first, so a null document product on a free row is never read.
     */
    private void setRegisteredStockView(TextView clientStockView, Product product, DocumentProduct op, boolean productInCart) {
        if (productInCart && op.getStockLeft() != null) {
            clientStockView.setText(preparedStrings.registeredStock + ": " + Utils.getInstance().formatQuantity(op.getStockLeft()));
            clientStockView.setVisibility(View.VISIBLE);
        } else {
            clientStockView.setVisibility(View.GONE);
        }
    }

    private void setProductInCartState(View itemStateMark, boolean productInCart) {
        if (productInCart) {
            itemStateMark.setVisibility(View.VISIBLE);
        } else {
            itemStateMark.setVisibility(View.GONE);
        }
    }

    /**
     * Cart-only mode returns DocumentProduct rows, otherwise Product rows; an out-of-range index
     * is caught and gives null, which both view builders handle by returning the view unbound.
     */
    @Override
    public Object getItem(int index) {
        try {
            if (showOnlyCartProducts) {
                return documentProducts.get(index);
            }

            if (getProducts().size() >= index) {
                return getProducts().get(index);
            }
        } catch (IndexOutOfBoundsException e) {
            Log.i("eorder", "error");
        }
        return null;
    }

    /**
     * Unlike getItem, an index outside the list throws here.
     */
    public String getProductId(int index) {
        if (showOnlyCartProducts) {
            return documentProducts.get(index).getProductId();
        }
        return getProducts().get(index).getProductId();
    }

    @Override
    public int getCount() {
        if (showOnlyCartProducts) {
            return documentProducts.size();
        }

        return getProducts().size();
    }

    /**
     * The larger of the product minimum and the price's sell quantity, skipping nulls, e.g.
     * minimum 6 and sell quantity 12 give 12.
     */
    private BigDecimal getMinOrderQuantity(Product product) {
        final BigDecimal priceSellQuantity = product.getPrice() != null ? product.getPrice().getSellQuantity() : null;
        return BigDecimalUtils.getHigherValueIgnoreNull(product.getMinOrderQuantity(), priceSellQuantity);
    }

    /**
     * Cancelling with cancel(true) stops onPostExecute from running, so a finished query no longer
     * writes into an adapter whose screen is gone.
     */
    @Override
    public void dispose() {
        if (dataLoader != null) {
            dataLoader.cancel(true);
        }
    }

    /**
     * Derived state is rebuilt before the list redraws, so every caller of notifyDataSetChanged
     * gets a fresh history-title row and catalog map for the current products and catalogs field.
     */
    @Override
    public void notifyDataSetChanged() {
        firstHistorySalesProductId = findFirstProductIdWithHistorySales();
        prepareProductCatalogsMap(catalogs, mProductList);
        super.notifyDataSetChanged();
    }

    /**
     * Takes the filters when constructed on the UI thread, runs every query in doInBackground, and
     * merges the page into the adapter in onPostExecute on the UI thread.
     */
    class DataLoader extends AsyncTask<Void, Void, DataLoader.Result> {
        List<String> categoryIds;
        String brand;
        String manufacturer;
        int limit;
        String salesPointId;
        List<Catalog> catalogs;
        int offset;
        String query;
        String salesPointType = "";
        boolean isOnlyOrderBefore;
        boolean reloadItems;
        PriceList priceList;
        String priceListId;
        CustomProductsLoader customProductsLoader;

        boolean isRestrictedByProductIds;
        String restrictedProductIds;
        SalesApplication app;
        boolean isManufacturerUser;
        boolean loadCatalogIds = true;

        /**
         * The price list id and price list are copied from the adapter at construction, and a
         * reload forces offset 0 whatever offset was passed. Restricted product ids are kept only
         * when the restriction is on, otherwise null reaches the query.
         */
        public DataLoader(List<String> categoryIds, String category, String brand, String manufacturer, String salesPointId,
                          List<Catalog> catalogs, String query, boolean isOnlyOrderBefore, int limit, int offset, boolean reloadItems,
                          boolean isRestrictedByProductIds, String restrictedProductIds, CustomProductsLoader customProductsLoader, boolean loadCatalogIds) {
            this.categoryIds = categoryIds;
            this.brand = brand;
            this.manufacturer = manufacturer;
            this.limit = limit;
            this.salesPointId = salesPointId;
            this.catalogs = catalogs;
            this.offset = offset;
            this.query = query;
            this.isOnlyOrderBefore = isOnlyOrderBefore;
            this.reloadItems = reloadItems;
            this.priceListId = pricelistId;

            if (reloadItems) {
                this.offset = 0;
            }

            this.isRestrictedByProductIds = isRestrictedByProductIds;
            if (isRestrictedByProductIds) {
                this.restrictedProductIds = restrictedProductIds;
            }

            this.customProductsLoader = customProductsLoader;
            this.loadCatalogIds = loadCatalogIds;

            this.priceList = DocumentProductAdapter.this.priceList;

            app = (SalesApplication) objectMgr.getContext().getApplicationContext();
            isManufacturerUser = app.getSettingsPreferences().getSettings().isManufacturerUser;
        }

        @Override
        protected DataLoader.Result doInBackground(Void... params) {
            // When the adapter has no price list yet, it is read here off the UI thread;
            // onPostExecute then hands it to the adapter.
            if (priceList == null) {
                priceList = objectMgr.getHelper().getPriceListDao().readPriceList(priceListId);
            }

            // Days used by the product and offers queries; 0 when no price list is found.
            int offerAfterPurchaseDays = priceList != null ? priceList.getOfferAfterPurchaseDays() : 0;

            final List<Product> products;

            List<String> catalogIds = new ArrayList<>();

            if (this.catalogs != null) {
                for (Catalog catalog : this.catalogs) {
                    catalogIds.add(catalog.getCatalogId());
                }
            }

            List<String> categories = null;
            List<String> manufacturerCodes = null;

            if (isManufacturerUser) {
                manufacturerCodes = app.getSettingsPreferences().getSettings().manufacturerCodes;
            }

            // A single category set on the adapter overrides the category id list; doInBackground
            // reads it at run time, not when the loader was built.
            if (getCategory() != null) {
                categories = new ArrayList<>();
                categories.add(getCategory());
            } else {
                categories = categoryIds;
            }
            // A custom loader replaces the DAO query and receives categories, catalog ids, price
            // list, query, sales point, paging and manufacturer codes, but not brand, manufacturer
            // or restricted ids.
            if (customProductsLoader != null) {
                products = customProductsLoader.getProducts(application, categories, catalogIds, priceListId, query, salesPointId, offset, limit, manufacturerCodes);
            } else {
                products = objectMgr.getHelper().getProductDao().readProducts(categories, brand, manufacturer, catalogIds, priceListId, query, salesPointId,
                        false, offset, limit, restrictedProductIds, null, offerAfterPurchaseDays, manufacturerCodes);
            }

            HashMap<String, HistorySale> productsHistorySales = null;

            // A null or empty page returns null, which onPostExecute treats as the end of data.
            if (products != null && !products.isEmpty()) {
                List<String> productsIds = ProductUtils.generateProductIdsList(products);

                ProductUtils.setStocksForProducts(products, objectMgr.getHelper().getStockDao().readStockForProducts(priceListId, productsIds));
                // The misdelivered and offers markers are added only when a sales point id is set,
                // the matching setting is on and the history sales database has data; each
                // matching product gets the marker added to its own catalog id list before the ids
                // are mapped onto the products.
                if (loadCatalogIds) {
                    Map<String, List<String>> catalogIdsForProducts = objectMgr.getHelper().getCatalogDao().readCatalogIdsForProducts(productsIds, priceListId, salesPointId);
                    if (!StringUtils.isEmpty(salesPointId)) {
                        boolean isShowMisdeliveredCatalog = app.getSettingsPreferences().getSettings().isShowMisdeliveredCatalog;
                        if (isShowMisdeliveredCatalog) {
                            List<String> misdeliveredLogoProductIds = new ArrayList<>(0);
                            if (objectMgr.getHistorySalesDataBaseManager().isDataAvailable()) {
                                misdeliveredLogoProductIds = objectMgr.getHistorySalesDataBaseManager().getHistorySalesDao().readMisdeliverCatalogProductIds(salesPointId, productsIds);
                            }

                            if (!CollectionUtils.isEmpty(misdeliveredLogoProductIds)) {
                                if (catalogIdsForProducts == null) {
                                    catalogIdsForProducts = new HashMap<>();
                                }

                                for (String misdeliveredProductId : misdeliveredLogoProductIds) {
                                    List<String> productCatalogIds = catalogIdsForProducts.get(misdeliveredProductId);
                                    if (productCatalogIds == null) {
                                        productCatalogIds = new ArrayList<>();
                                        catalogIdsForProducts.put(misdeliveredProductId, productCatalogIds);
                                    }
                                    productCatalogIds.add("MISDELIVERS");
                                }
                            }
                        }

                        boolean isShowOffersCatalog = app.getSettingsPreferences().getSettings().isShowOffersCatalog;
                        if (isShowOffersCatalog) {
                            List<String> offerLogoProductIds = new ArrayList<>(0);
                            if (objectMgr.getHistorySalesDataBaseManager().isDataAvailable()) {
                                offerLogoProductIds = objectMgr.getHistorySalesDataBaseManager().getHistorySalesDao().readOfferCatalogProductIds(salesPointId, priceListId, offerAfterPurchaseDays, productsIds);
                            }

                            if (!CollectionUtils.isEmpty(offerLogoProductIds)) {
                                if (catalogIdsForProducts == null) {
                                    catalogIdsForProducts = new HashMap<>();
                                }

                                for (String offerProductId : offerLogoProductIds) {
                                    List<String> productCatalogIds = catalogIdsForProducts.get(offerProductId);
                                    if (productCatalogIds == null) {
                                        productCatalogIds = new ArrayList<>();
                                        catalogIdsForProducts.put(offerProductId, productCatalogIds);
                                    }
                                    productCatalogIds.add("OFFERS");
                                }
                            }
                        }
                    }
                    CatalogDao.mapProductsWithCatalogIds(products, catalogIdsForProducts);
                }
                // History sales are read only when the history database reports data; otherwise
                // the page carries null and the history map keeps its entries.
                productsHistorySales = objectMgr.getHistorySalesDataBaseManager().isDataAvailable() ? objectMgr.getHistorySalesDataBaseManager().getHistorySalesDao().readLastOrderDateHistorySalesForProducts(productsIds, salesPointId) : null;
                return new Result(products, productsHistorySales);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Result result) {
            // The first loaded price list is kept by the adapter so later loaders reuse it instead
            // of reading it again.
            if (DocumentProductAdapter.this.priceList == null) {
                DocumentProductAdapter.this.priceList = priceList;
            }

            // A reload clears the old rows only now, on the UI thread, so the previous list stays
            // visible while the new page loads.
            if (reloadItems) {
                getProducts().clear();
                productsMap.clear();
                if (historySalesMap != null) {
                    historySalesMap.clear();
                }
            }

            // Cleared before notifying so that a scroll-triggered loadMoreItems during the redraw
            // can start the next page.
            setLoading(false);

            if (result != null) {
                getProducts().addAll(result.Products);
                // Rebuilt from the whole list, not only the new page, so ids from earlier pages
                // stay resolvable.
                productsMap = ProductUtils.generateProductsMap(getProducts());

                if (historySalesMap == null) {
                    historySalesMap = result.productsHistorySales;
                } else {
                    if (result.productsHistorySales != null) {
                        historySalesMap.putAll(result.productsHistorySales);
                    }
                }

                // A full page means more may follow, e.g. limit 50 and 50 products gives true, 37
                // products gives false.
                hasMoreData = result.Products.size() == limit;
            } else {
                hasMoreData = false;
            }

            notifyDataSetChanged();

            // The listener is the constructor argument and is called without a null check; it gets
            // true when the list holds any products after the merge.
            if (getProducts().size() > 0) {
                onItemsLoadedListener.onItemsLoaded(true);
            } else {
                onItemsLoadedListener.onItemsLoaded(false);
            }
        }

        public class Result {
            public Collection<Product> Products;
            public HashMap<String, HistorySale> productsHistorySales;

            public Result(List<Product> products, HashMap<String, HistorySale> productsHistorySales) {
                this.Products = products;
                this.productsHistorySales = productsHistorySales;
            }
        }
    }

    private DataLoader dataLoader;

    /**
     * Cancels any running loader and clears the loading flag so loadMoreItems is not blocked, and
     * resets hasMoreData so the first page is fetched even after the previous list ran out.
     */
    public void reloadItems(List<String> categories, String salesPointId, List<Catalog> catalogs, List<Catalog> enabledCatalogs, String query, boolean isOnlyOrderBefore, int limit, boolean isRestrictedByProductIds, String restrictedProductIds) {
        if (dataLoader != null) {
            dataLoader.cancel(true);
            setLoading(false);
        }

        hasMoreData = true;
        loadMoreItems(categories, salesPointId, catalogs, enabledCatalogs, query, isOnlyOrderBefore, limit, true, isRestrictedByProductIds, restrictedProductIds);
    }

    //This is for load more items to the array Lists.
    public void loadMoreItems(List<String> categories, final String salesPointId, final List<Catalog> catalogs, final List<Catalog> enabledCatalogs, final String query, final boolean isOnlyOrderBefore,
                              final int limit, final boolean reloadItems, final boolean isRestrictedByProductIds, final String restrictedProductIds) {
        if (showOnlyCartProducts) {
            return;
        }

        if (hasMoreData && !isLoading()) {
            {
                if (dataLoader != null) {
                    dataLoader.cancel(true);
                }

                dataLoader = new DataLoader(categories, getCategory(), getBrand(), getManufacturer(), salesPointId, enabledCatalogs, query, isOnlyOrderBefore, limit, getCount(), reloadItems,
                        isRestrictedByProductIds, restrictedProductIds, customProductsLoader, loadCatalogIds);
                setLoading(true);
                dataLoader.execute();
            }
        }

        setEnabledCatalogs(enabledCatalogs);
        setCatalogs(catalogs);
    }

    /**
     * Builds the badge span for one color: a color of 0 falls back to green, the icon is tinted
     * with MULTIPLY, its bounds are set to its intrinsic size so ImageSpan can draw it, and it
     * sits on the text baseline. Any other holder id gives null.
     */
    @Override
    public CharacterStyle createNewInstance(int instanceHolderId, Integer basicObject, CatalogCommonConfigs additionalConfigs) {
        switch (instanceHolderId) {
            case PROMO_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID:
                int colorPromo = additionalConfigs.promoColor == 0 ? GREEN : additionalConfigs.promoColor;
                Drawable promoLogoIcon = activity.getResources().getDrawable(R.drawable.ic_promo);
                promoLogoIcon.setColorFilter(colorPromo, PorterDuff.Mode.MULTIPLY);
                promoLogoIcon.setBounds(0, 0, promoLogoIcon.getIntrinsicWidth(), promoLogoIcon.getIntrinsicHeight());
                return new ImageSpan(promoLogoIcon, ImageSpan.ALIGN_BASELINE);

            case RECOMMENDED_LOGO_CHARACTER_STYLE_INSTANCE_HOLDER_ID:
                int colorRecomended = additionalConfigs.recommendedColor == 0 ? GREEN : additionalConfigs.recommendedColor;
                Drawable recommendedLogoIcon = activity.getResources().getDrawable(R.drawable.ic_recommended);
                recommendedLogoIcon.setColorFilter(colorRecomended, PorterDuff.Mode.MULTIPLY);
                recommendedLogoIcon.setBounds(0, 0, recommendedLogoIcon.getIntrinsicWidth(), recommendedLogoIcon.getIntrinsicHeight());
                return new ImageSpan(recommendedLogoIcon, ImageSpan.ALIGN_BASELINE);

            default:
                return null;
        }
    }

    /**
     * Scans products in list order, so the title goes to the topmost row that has history; null
     * when no history is loaded.
     */
    private String findFirstProductIdWithHistorySales() {
        if (historySalesMap == null || historySalesMap.isEmpty()) {
            return null;
        }

        for (AbsProduct product : mProductList) {
            if (historySalesMap.containsKey(product.getProductId())) {
                return product.getProductId();
            }
        }

        return null;
    }

    /**
     * Clears and refills the existing map rather than replacing it; when CatalogUtils returns
     * nothing the map stays empty and no row shows catalog badges, logos or styling.
     */
    private void prepareProductCatalogsMap(List<Catalog> catalogs, List<Product> products) {
        productCatalogsMap.clear();
        Map<String, List<Catalog>> catalogProductsMap = CatalogUtils.makeProductCatalogsMap(products, catalogs);
        if (!Utils.isMapEmpty(catalogProductsMap)) {
            productCatalogsMap.putAll(catalogProductsMap);
        }
    }

    /**
     * Replaces the DAO product query in DataLoader when set; its offset and limit page the same
     * way as the DAO query.
     */
    public static interface CustomProductsLoader<T extends DocumentProduct> {
        List<T> getProducts(SalesApplication application, List<String> categoryIds, List<String> catalogIds, String priceListId, String query, String salesPointId, long offset, long limit, List<String> manufacturerCodes);
    }

    public static interface OnOOSReasonChangedListener {
        void onOOSReasonChanged(Product product, OOSReason OOSReason, List<OOSReason> allReasons);
    }

    public static interface OnOOSProblemChangedListener {
        void onOOSProblemChanged(Product product, OOSProblem oosProblem);
    }

    public static interface OnPriceCheckPriceChangedListener {
        void onPriceCheckPriceChangedListener(Product product, BigDecimal price);
    }

    /**
     * Cached child views of a grid cell, looked up once in prepare and stored in the cell's tag.
     */
    private static class GridItemViewHolder {
        ImageView productImage;
        TextView productNameView;
        TextView clientStockView;
        TextView priceView;
        View itemStateMark;
        View dividerIddleTop;
        View dividerLongTop;
        View dividerIddleBottom;
        View dividerLongBottom;
        Button oosButton;
        Button oosProblemButton;
        EditText priceEditText;
        ViewGroup imagesContainer;

        void prepare(View view) {
            productImage = (ImageView) view.findViewById(R.id.iv_image);
            productNameView = (TextView) view.findViewById(R.id.atv_product_name);
            priceView = (TextView) view.findViewById(R.id.atv_price_details);
            clientStockView = (TextView) view.findViewById(R.id.atv_client_stock);
            itemStateMark = view.findViewById(R.id.fl_list_state_marker);
            dividerIddleBottom = view.findViewById(R.id.fl_divider_iddle_bottom);
            dividerIddleTop = view.findViewById(R.id.fl_divider_iddle_top);
            dividerLongBottom = view.findViewById(R.id.fl_divider_long_bottom);
            dividerLongTop = view.findViewById(R.id.fl_divider_long_top);
            oosButton = (Button) view.findViewById(R.id.oos_button);
            oosProblemButton = (Button) view.findViewById(R.id.oos_problem);
            priceEditText = (EditText) view.findViewById(R.id.price_edit_text);
            imagesContainer = (ViewGroup) view.findViewById(R.id.images_container);
        }
    }

    /**
     * Label strings resolved once in the constructor and joined with values on each bind.
     */
    private static class PreparedStrings {
        private String stock;
        private String min;
        private String registeredStock;

        private void prepare(Context context) {
            stock = context.getString(R.string.stock);
            min = context.getString(R.string.min);
            registeredStock = context.getString(R.string.remained_stock);
        }
    }
}
