/*
 * Catalog entity that maps both to JSON and to table columns through CatalogTable. The five
 * display flags arrive in JSON as ints, through int overloads of their setters that
 * ObjectConverter.intToBoolean turns into booleans. The filter operator arrives as text and is
 * parsed into AndOrOperator by a String setter. Catalogs sort by priority through compareTo, and
 * findBestCatalogFromAvailable picks the highest-priority catalog among allowed ids.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.CatalogTable;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Catalog extends Entity implements CatalogTable, Comparable<Catalog> {

    /**
     * Default name and filter-operator text; unlike the key constants below, these two are not
     * final.
     */
    public static String DEFAULT_PURCHASED_CATALOG_NAME = "BOUGHT";
    public static String DEFAULT_PURCHASED_CATALOG_FILTER_OPERATOR = "or";

    public static final String JSON_FIELD_CATALOG_ID = "catalogid";
    public static final String JSON_FIELD_CLIENT_ID = "clientid";
    public static final String JSON_FIELD_PRICELIST_ID = "pricelistid";
    public static final String JSON_FIELD_NAME = "name";
    public static final String JSON_FIELD_SALESPOINT_TYPE = "salespointtype";
    public static final String JSON_FIELD_SALESPOINT_ID = "salespointid";
    public static final String JSON_FIELD_FILTER_OPERATOR = "filteroperator";
    public static final String JSON_FIELD_PRODUCT_IDS = "productid";
    public static final String JSON_FIELD_IS_PROMO = "ispromo";
    public static final String JSON_FIELD_IS_RECOMENDED = "isrecommended";
    public static final String JSON_FIELD_IS_BOLD = "isbold";
    public static final String JSON_FIELD_HAS_LOGO = "haslogo";
    public static final String JSON_FIELD_HAS_BACKGROUND = "hasbackground";
    public static final String JSON_FIELD_PRIORITY = "priority";
    public static final String JSON_FIELD_COLOR = "color";

    @JsonProperty(JSON_FIELD_CATALOG_ID)
    private String catalogId;
    @JsonProperty(JSON_FIELD_CLIENT_ID)
    private String clientId;
    @JsonProperty(JSON_FIELD_PRICELIST_ID)
    private String priceListId;
    @JsonProperty(JSON_FIELD_NAME)
    private String catalogName;
    @JsonProperty(JSON_FIELD_SALESPOINT_TYPE)
    private String salesPointType;
    @JsonProperty(JSON_FIELD_SALESPOINT_ID)
    private String salespointId;
    /**
     * Has no field-level key, so JSON reads and writes it only through the String accessors
     * annotated with JSON_FIELD_FILTER_OPERATOR.
     */
    private AndOrOperator filterOperator;
    @JsonProperty(JSON_FIELD_PRODUCT_IDS)
    private List<String> productIds;
    /**
     * The flag fields carry no annotations; JSON fills them only through the int setters, e.g.
     * "ispromo": 1 reaches setPromo(int) and becomes a boolean.
     */
    private boolean isPromo;
    private boolean isRecommended;
    private boolean isBold;
    private boolean isLogo;
    private boolean isBackground;
    @JsonProperty(JSON_FIELD_COLOR)
    private String color;
    @JsonProperty(JSON_FIELD_PRIORITY)
    private int priority;
    /**
     * Has no JSON key constant and no constructor sets it, so it stays 0 until setProductCount is
     * called.
     */
    private long productCount;

    public Catalog() {
    }

    /**
     * Convenience constructor that leaves the ids, flags and filter operator unset; the productIds
     * list is stored as the same object the caller passed in.
     */
    public Catalog(String catalogName, String priceList, String color, int priority, List<String> productIds) {
        this.catalogName = catalogName;
        this.priceListId = priceList;
        this.color = color;
        this.priority = priority;
        this.productIds = productIds;

    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public long getProductCount() {
        return productCount;
    }

    public void setProductCount(long productCount) {
        this.productCount = productCount;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    /**
     * Creates and keeps an empty list on first access, so callers never get null, and items added
     * to the returned list become part of this catalog.
     */
    public List<String> getProductIds() {
        if (productIds == null) {
            productIds = new ArrayList<>();
        }
        return productIds;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }

    public String getPriceListId() {
        return priceListId;
    }

    public void setPriceListId(String priceListId) {
        this.priceListId = priceListId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSalespointId() {
        return salespointId;
    }

    public void setSalespointId(String salespointId) {
        this.salespointId = salespointId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSalesPointType() {
        return salesPointType;
    }

    public void setSalesPointType(String salesPointType) {
        this.salesPointType = salesPointType;
    }

    public AndOrOperator getFilterOperator() {
        return filterOperator;
    }

    public void setFilterOperator(AndOrOperator filterOperator) {
        this.filterOperator = filterOperator;
    }

    @JsonProperty(JSON_FIELD_FILTER_OPERATOR)
    public String getFilterOperatorAsString() {
        // Writes the operator's toString() text for JSON, or null when no operator is set.
        return filterOperator != null ? filterOperator.toString() : null;
    }

    @JsonProperty(JSON_FIELD_FILTER_OPERATOR)
    public void setFilterOperator(String filterOperatorName) {
        if (Utils.isStringEmpty(filterOperatorName)) {
            return;
        }
        this.filterOperator = AndOrOperator.valueOf(filterOperatorName);
    }

    public boolean isPromo() {
        return isPromo;
    }

    public void setPromo(boolean promo) {
        isPromo = promo;
    }

    @JsonProperty(JSON_FIELD_IS_PROMO)
    public void setPromo(int isPromo) {
        this.isPromo = ObjectConverter.intToBoolean(isPromo);
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    public void setRecommended(boolean recommended) {
        isRecommended = recommended;
    }

    @JsonProperty(JSON_FIELD_IS_RECOMENDED)
    public void setRecommended(int isRecommended) {
        this.isRecommended = ObjectConverter.intToBoolean(isRecommended);
    }

    public boolean isBold() {
        return isBold;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }

    @JsonProperty(JSON_FIELD_IS_BOLD)
    public void setBold(int isBold) {
        this.isBold = ObjectConverter.intToBoolean(isBold);
    }

    public boolean isLogo() {
        return isLogo;
    }

    public void setLogo(boolean logo) {
        isLogo = logo;
    }

    @JsonProperty(JSON_FIELD_HAS_LOGO)
    public void setLogo(int isLogo) {
        this.isLogo = ObjectConverter.intToBoolean(isLogo);
    }

    public boolean isBackground() {
        return isBackground;
    }

    public void setBackground(boolean background) {
        isBackground = background;
    }

    @JsonProperty(JSON_FIELD_HAS_BACKGROUND)
    public void setBackground(int isBackground) {
        this.isBackground = ObjectConverter.intToBoolean(isBackground);
    }

    @Override
    public int compareTo(Catalog another) {
        // Orders by ascending priority through subtraction, e.g. priorities 3 and 5 give -2, so
        // the catalog with priority 3 sorts first.
        return priority - another.priority;
    }

    /**
     * Returns null when either list is null or empty, or when no catalog id is in available.
     * Otherwise it returns the allowed catalog with the largest priority. Because the comparison
     * is strict, the earlier one in all wins a tie. E.g. all = [A(2), B(5), C(5)] with all three
     * ids allowed gives B.
     */
    public static Catalog findBestCatalogFromAvailable(List<Catalog> all, List<String> available) {
        Catalog catalog = null;
        if (all == null || all.size() == 0 ||
                available == null || available.size() == 0) {
            return catalog;

        }
        for (Catalog catTmp : all) {
            if (available.contains(catTmp.getCatalogId())) {
                // The first allowed catalog seeds the result; the check below then compares it
                // with itself and leaves it unchanged.
                if (catalog == null) {
                    catalog = catTmp;
                }
                if (catalog.getPriority() < catTmp.getPriority()) {
                    catalog = catTmp;
                }

            }
        }

        return catalog;
    }
}
