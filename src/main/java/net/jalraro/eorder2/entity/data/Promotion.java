/*
 * Holds one promotion as read from JSON, with its type, limits, target lists and promoted
 * products, plus the runtime choices a caller makes: the active promo product and the conf sales
 * point. With those set, compareTo ranks competing promotions, the getPromotionActionForPrice
 * overloads and getCalculatedDiscountForPrice compute the resulting price, and the limit methods
 * give thresholds. The region, sales point, shop chain and client setters switch on the matching
 * filter flag when given a non-empty list, and the list getters lazily create empty lists. The
 * static helpers filter and shallow-clone lists of promotions, and PromoStateHolder keeps each
 * instance's agent and sales point state.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.PromotionTable;
import net.jalraro.eorder2.helper.CalculationUtils;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Promotion extends Entity implements Comparable<Promotion>, PromotionTable {
    public static final String JSON_FIELD_CONF_SALES_POINT = "confsalespoint";
    /**
     * Goodact values: isAvailableForProduct treats 2 as every product qualifying and 0 as only the
     * listed promoted products qualifying; any other value makes it return false.
     */
    public static final int PROMO_GOODACT_ALL = 2;

    public static final int PROMO_GOODACT_CHOOSEN = 0;
    /**
     * Limit kinds: 1 lets getHightestQuantityLimit use limitQuantity, 2 lets getHighestSumLimit
     * use limitSum, and 0 adds no promotion-level limit.
     */
    public static final int PROMO_LIMIT_NO_LIMIT = 0;
    public static final int PROMO_LIMIT_QUANTITY = 1;
    public static final int PROMO_LIMIT_SUM = 2;
    /**
     * Type codes: getPriorityNumberByPromoType groups 1 and 2 as percent (rank 1), 3 and 4 as
     * fixed price (rank 2), and 5 as bonus (rank 3).
     */
    public static final int PROMO_TYPE_BONUS = 5;
    public static final int PROMO_TYPE_FIXED_PERCENT = 1;
    public static final int PROMO_TYPE_FIXED_PERCENT_AGENT = 2;
    public static final int PROMO_TYPE_FIXED_PRICE = 3;
    public static final int PROMO_TYPE_FIXED_PRICE_AGENT = 4;

    /**
     * Type groups passed to isPromotionTypeIn, which boxes the int type and checks membership
     * through Arrays.asList.
     */
    public static final Integer[] PROMO_TYPES_OPERATING = new Integer[]{1, 2, 3, 4};
    public static final Integer[] PROMO_TYPES_NON_OPERATING = new Integer[]{5};
    public static final Integer[] PROMO_TYPES_FIXED_PRICES = new Integer[]{3, 4};
    public static final Integer[] PROMO_TYPES_FIXED_PERCENTS = new Integer[]{1, 2};
    public static final Integer[] PROMO_TYPES_AGENT = new Integer[]{2, 4};
    public static final Integer[] PROMO_TYPES_NOT_AGENT = new Integer[]{1, 3};

    public static final List<Integer> PROMO_TYPES_OPERATING_LIST = CollectionUtils.getList(PROMO_TYPES_OPERATING);
    public static final List<Integer> PROMO_TYPES_NON_OPERATING_LIST = CollectionUtils.getList(PROMO_TYPES_NON_OPERATING);
    /**
     * Each flag is switched on by its list setter, never switched off by it, and is not copied by
     * the copy constructor, so a copy starts with all four false.
     */
    private boolean filterClients;
    private boolean filterRegions;
    private boolean filterSalesPoints;
    private boolean filterShopChains;

    /**
     * Created lazily by getPromoStateHolder; the copy constructor leaves it unset, so each copy
     * gets its own fresh state.
     */
    private PromoStateHolder promoStateHolder;

    @JsonProperty("promoid")
    private String promotionId;

    private String description;

    @JsonProperty("pricelistid")
    private List<String> priceListIds;

    @JsonProperty("promotype")
    private int promotionType;

    @JsonProperty("datefrom")
    private Date dateFrom;

    @JsonProperty("dateto")
    private Date dateTo;

    @JsonProperty("promolimit")
    private int promotionLimit;

    @JsonProperty("priority")
    private int priority;

    @JsonProperty("limitsum")
    private BigDecimal limitSum;

    @JsonProperty("limitqnty")
    private BigDecimal limitQuantity;

    private BigDecimal discount;

    @JsonProperty("shopprice")
    private BigDecimal shopPrice;

    private int goodact;

    @JsonProperty("promoproduct")
    private List<PromoProduct> promotedProducts;

    @JsonProperty("shopchain")
    private List<String> shopChains;

    @JsonProperty("region")
    private List<String> regions;

    @JsonProperty("salespoint")
    private List<String> salesPoints;

    /**
     * The entry chosen by the caller for the product at hand; compareTo, the price methods and the
     * limit methods read its discount, fixed price and minimums, and null means no product-level
     * values apply.
     */
    private PromoProduct activePromoProduct;

    @JsonProperty("client")
    private List<String> clientIds;

    @JsonProperty(JSON_FIELD_CONF_SALES_POINT)
    private List<PromoConfSalesPoint> confSalesPoints;

    /**
     * A single selected entry, kept apart from the confSalesPoints list and set only through its
     * setter.
     */
    private PromoConfSalesPoint confSalesPoint;

    @JsonProperty("subpricelistcode")
    private String subPriceListCode;

    public Promotion() {
    }

    /**
     * Shallow copy: lists and nested objects are shared by reference, so adding to a copied list
     * also changes the source; the filter flags and the state holder are not copied.
     */
    public Promotion(Promotion p) {
        this.promotionId = p.promotionId;
        this.description = p.description;
        this.priceListIds = p.priceListIds;
        this.promotionType = p.promotionType;
        this.dateFrom = p.dateFrom;
        this.dateTo = p.dateTo;
        this.promotionLimit = p.promotionLimit;
        this.priority = p.priority;
        this.limitSum = p.limitSum;
        this.limitQuantity = p.limitQuantity;
        this.discount = p.discount;
        this.shopPrice = p.shopPrice;
        this.goodact = p.goodact;
        this.promotedProducts = p.promotedProducts;
        this.shopChains = p.shopChains;
        this.regions = p.regions;
        this.salesPoints = p.salesPoints;
        this.activePromoProduct = p.activePromoProduct;
        this.clientIds = p.clientIds;
        this.confSalesPoints = p.confSalesPoints;
        this.confSalesPoint = p.confSalesPoint;
        this.subPriceListCode = p.subPriceListCode;
    }

    public String getSubPriceListCode() {
        return subPriceListCode;
    }

    public void setSubPriceListCode(String subPriceListCode) {
        this.subPriceListCode = subPriceListCode;
    }

    public boolean isFilterClients() {
        return filterClients;
    }

    public void setFilterClients(boolean filterClients) {
        this.filterClients = filterClients;
    }

    public boolean isFilterSalesPoints() {
        return filterSalesPoints;
    }

    public void setFilterSalesPoints(boolean filterSalesPoints) {
        this.filterSalesPoints = filterSalesPoints;
    }

    public boolean isFilterRegions() {
        return filterRegions;
    }

    public void setFilterRegions(boolean filterRegions) {
        this.filterRegions = filterRegions;
    }

    public boolean isFilterShopChains() {
        return filterShopChains;
    }

    public void setFilterShopChains(boolean filterShopChains) {
        this.filterShopChains = filterShopChains;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The new list is stored in the field, so items a caller adds to the returned list stay with
     * this promotion.
     */
    public List<String> getPriceListIds() {
        if (this.priceListIds == null) {
            this.priceListIds = new ArrayList<>();
        }
        return priceListIds;
    }

    public void setPriceListIds(List<String> priceListIds) {
        this.priceListIds = priceListIds;
    }

    public int getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(int promotionType) {
        this.promotionType = promotionType;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = Utils.getZeroTimeDate(dateFrom);
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = Utils.getZeroTimeDate(dateTo);
    }

    public int getPromotionLimit() {
        return promotionLimit;
    }

    public void setPromotionLimit(int promotionLimit) {
        this.promotionLimit = promotionLimit;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public BigDecimal getLimitSum() {
        return limitSum;
    }

    public void setLimitSum(BigDecimal limitSum) {
        this.limitSum = limitSum;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getLimitQuantity() {
        return limitQuantity;
    }

    public void setLimitQuantity(BigDecimal limitQuantity) {
        this.limitQuantity = limitQuantity;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public int getGoodact() {
        return goodact;
    }

    public void setGoodact(int goodact) {
        this.goodact = goodact;
    }

    public List<PromoProduct> getPromotedProducts() {
        if (this.promotedProducts == null) {
            this.promotedProducts = new ArrayList<>();
        }
        return promotedProducts;
    }

    /**
     * Returns the first entry whose product id equals productId; entries with a null id are
     * skipped, and a null promotedProducts is first replaced by an empty list.
     */
    public PromoProduct getPromotedProduct(String productId) {
        for (PromoProduct promoProduct : getPromotedProducts()) {
            if (promoProduct . getProductId() != null && promoProduct . getProductId() . equals(productId)) {
                return promoProduct;
            }
        }
        return null;
    }
    
    public void setPromotedProducts(List<PromoProduct> promotedProducts) {
        this.promotedProducts = promotedProducts;
    }

    public List<String> getShopChains() {
        if (this.shopChains == null) {
            this.shopChains = new ArrayList<>();
        }
        return shopChains;
    }

    public List<String> getRegions() {
        if (this.regions == null) {
            this.regions = new ArrayList<>();
        }
        return regions;
    }

    public void setRegions(List<String> regions) {
        this.regions = regions;
        // A null or empty list leaves filterRegions at its previous value rather than clearing it.
        if (regions != null && regions.size() > 0) {
            this.filterRegions = true;
        }
    }

    public List<String> getSalesPoints() {

        if (this.salesPoints == null) {
            this.salesPoints = new ArrayList<>();
        }
        return salesPoints;
    }

    public void setSalesPoints(List<String> salesPoints) {
        this.salesPoints = salesPoints;
        if (salesPoints != null && salesPoints.size() > 0) {
            this.filterSalesPoints = true;
        }
    }

    
    public void setShopChains(List<String> shopChains) {
        this.shopChains = shopChains;
        if (shopChains != null && shopChains.size() > 0) {
            this.filterShopChains = true;
        }
    }


    public List<String> getClientIds() {
        if (this.clientIds == null) {
            this.clientIds = new ArrayList<>();
        }
        return clientIds;
    }

    public void setClientIds(List<String> clientIds) {
        this.clientIds = clientIds;
        if (clientIds != null && clientIds.size() > 0) {
            this.filterClients = true;
        }
    }
    
    public PromoProduct getActivePromoProduct() {
        return activePromoProduct;
    }

    /**
     * Same search as getPromotedProduct, but returns null on a null or empty list without creating
     * one.
     */
    public PromoProduct getPromoProductById(String productId) {
        if (promotedProducts == null || promotedProducts.size() == 0) {
            return null;
        }

        for (PromoProduct p : promotedProducts) {
            if (p.getProductId() != null && p.getProductId() . equals(productId)) {
                return p;
            }
        }

        return null;
    }

    public void setActivePromoProduct(PromoProduct activePromoProduct) {
        this.activePromoProduct = activePromoProduct;
    }

    public List<PromoConfSalesPoint> getConfSalesPoints() {
        if (confSalesPoints == null) {
            confSalesPoints = new LinkedList<>();
        }
        return confSalesPoints;
    }

    public void setConfSalesPoints(List<PromoConfSalesPoint> confSalesPoints) {
        this.confSalesPoints = confSalesPoints;
    }

    public PromoConfSalesPoint getConfSalesPoint() {
        return confSalesPoint;
    }

    public void setConfSalesPoint(PromoConfSalesPoint confSalesPoint) {
        this.confSalesPoint = confSalesPoint;
    }

    public PromoStateHolder getPromoStateHolder() {
        if (promoStateHolder == null) {
            promoStateHolder = new PromoStateHolder();
        }
        return promoStateHolder;
    }

    public void setPromoStateHolder(PromoStateHolder promoStateHolder) {
        this.promoStateHolder = promoStateHolder;
    }

    /**
     * Orders first by ascending priority, then by type group (percent before fixed price before
     * bonus), then by discount or fixed price; a promotion that sorts later has a larger priority
     * value, a later group, a larger discount or a lower fixed price. Example: equal priority and
     * type 3 with active fixed prices 10 versus 8 gives 10.compareTo(8) = 1, negated to -1, so the
     * 8 promotion sorts after.
     */
    @Override
    public int compareTo(Promotion p) {
        PromoProduct otherPromoProduct = p.getActivePromoProduct();

        if (priority != p.priority) {
            return ((Integer) priority).compareTo(p.priority);
        }

        // Both group numbers are subtracted, so an unknown type (group 0) sorts before a percent
        // promotion: 0 - 1 = -1.
        int priorityNumber = getPriorityNumberByPromoType(promotionType);
        int diff = priorityNumber - getPriorityNumberByPromoType(p.promotionType);
        if (diff != 0) {
            return diff;
        }

        // Only this promotion's type is tested, which is enough because a zero diff means both are
        // in the same group.
        if (goodact == PROMO_GOODACT_CHOOSEN && p.goodact == PROMO_GOODACT_CHOOSEN && isPromotionTypeIn(PROMO_TYPES_FIXED_PERCENTS)) {
            boolean hasDiscount = false;
            boolean hasDiscountOther = false;

            // ZERO.compareTo(d) < 0 means d > 0, so a zero or negative product discount counts as
            // none.
            if (activePromoProduct != null && activePromoProduct.getDiscount() != null && BigDecimal.ZERO.compareTo(activePromoProduct.getDiscount()) < 0) {
                hasDiscount = true;
            }

            if (otherPromoProduct != null && otherPromoProduct.getDiscount() != null && BigDecimal.ZERO.compareTo(otherPromoProduct.getDiscount()) < 0) {
                hasDiscountOther = true;
            }

            if (hasDiscount && hasDiscountOther) {
                return activePromoProduct.getDiscount() . compareTo(otherPromoProduct.getDiscount());
            }

            // A positive product discount on only one side makes that side sort later, regardless
            // of the promotion-level discounts.
            if (hasDiscount) {
                return 1;
            }

            if (hasDiscountOther) {
                return -1;
            }
        }

        // Percent group with no product discount on either side falls back to the promotion-level
        // discounts; if either is null the two tie.
        if (priorityNumber == 1) {
            if (getDiscount() != null && p.getDiscount() != null) {
                return getDiscount() . compareTo(p.getDiscount());
            } 
            return 0;
        }
        
        // Group 0 (unknown type) ties here; groups 2 and 3 go on to the fixed price check.
        if (priorityNumber != 2 && priorityNumber != 3) {
            return 0;
        }

        // Multiplying by -1 reverses the order, so a lower fixed price makes the promotion sort
        // later; a missing active product or fixed price on either side ties.
        if (activePromoProduct != null && activePromoProduct.getFixedPrice() != null && otherPromoProduct != null && otherPromoProduct.getFixedPrice() != null) {
            return activePromoProduct . getFixedPrice() . compareTo(otherPromoProduct.getFixedPrice()) * -1;
        }

        return 0;
    }

    /**
     * Maps a type code to its group; an unknown code is reported through CrashReporter on every
     * call and gets 0, and compareTo calls this twice per comparison.
     */
    private static int getPriorityNumberByPromoType(int promoType) {
        if (promoType != PROMO_TYPE_FIXED_PERCENT && promoType != PROMO_TYPE_FIXED_PERCENT_AGENT) {
            if (promoType != PROMO_TYPE_FIXED_PRICE && promoType != PROMO_TYPE_FIXED_PRICE_AGENT) {
                if (promoType == PROMO_TYPE_BONUS) {
                    return 3;
                }
                CrashReporter.sendException(new IllegalStateException("Promotion hase invalid promotype: " + promoType));
                return 0;
            }
            return 2;
        }
        return 1;
    }

    /**
     * promotionType is boxed to Integer, so contains compares by value.
     */
    public boolean isPromotionTypeIn(Integer[] promoTypes) {
        return Arrays.asList(promoTypes). contains(promotionType);
    }

    /**
     * For percent types the result is price minus price/100*discount, preferring the active
     * product's discount when goodact is 0, else the promotion's discount; the division rounds to
     * 7 significant digits (DECIMAL32). Example: 250 at 10% gives 2.5 * 10 = 25.0 and 250 - 25.0 =
     * 225.0. For fixed price types it returns the active product's fixed price; a bonus type, no
     * usable discount or no active product gives null.
     */
    public BigDecimal getPromotionActionForPrice(AbsPrice price) {
        BigDecimal priceValue = null;

        if (isPromotionTypeIn(PROMO_TYPES_FIXED_PERCENTS)) {
            if (activePromoProduct != null && goodact == PROMO_GOODACT_CHOOSEN && activePromoProduct.getDiscount() != null) {
                priceValue = (price.getPrice(). subtract(price.getPrice(). divide(new BigDecimal(100), MathContext.DECIMAL32). multiply(activePromoProduct . getDiscount()) ));
            } else if (discount != null) {
                priceValue = (price.getPrice(). subtract(price.getPrice(). divide(new BigDecimal(100), MathContext.DECIMAL32). multiply(discount) ));
            }
        } else if (isPromotionTypeIn(PROMO_TYPES_FIXED_PRICES) && activePromoProduct != null && activePromoProduct.getFixedPrice() != null) {
            priceValue = activePromoProduct.getFixedPrice();
        }

        return priceValue;
    }
    
    /**
     * Same calculation as the AbsPrice overload, on a bare amount; pricePure must be non-null when
     * a percent branch runs.
     */
    public BigDecimal getPromotionActionForPrice(BigDecimal pricePure) {
        BigDecimal priceValue = null;

        if (isPromotionTypeIn(PROMO_TYPES_FIXED_PERCENTS)) {
            if (activePromoProduct != null && goodact == PROMO_GOODACT_CHOOSEN && activePromoProduct.getDiscount() != null) {
                priceValue = (pricePure.subtract(pricePure.divide(new BigDecimal(100), MathContext.DECIMAL32). multiply(activePromoProduct . getDiscount()) ));
            } else if (discount != null) {
                priceValue = (pricePure.subtract(pricePure.divide(new BigDecimal(100), MathContext.DECIMAL32). multiply(discount) ));
            }
        } else if (isPromotionTypeIn(PROMO_TYPES_FIXED_PRICES) && activePromoProduct != null && activePromoProduct.getFixedPrice() != null) {
            priceValue = activePromoProduct.getFixedPrice();
        }

        return priceValue;
    }

    /**
     * A non-empty subPriceListCode first requires the product's price list product to carry the
     * same non-empty code; after that, goodact 2 admits every product, goodact 0 requires a
     * matching promoted product, and any other goodact rejects.
     */
    public boolean isAvailableForProduct(AbsProduct product) {
        if (!Utils.isStringEmpty(subPriceListCode)) {
            if (product.getPriceListProduct() == null) {
                return false;
            }

            if (Utils.isStringEmpty(product . getPriceListProduct() . getSubPriceListCode())) {
                return false;
            }

            if (!subPriceListCode.equals(product.getPriceListProduct() . getSubPriceListCode())) {
                return false;
            }
        }

        if (goodact != PROMO_GOODACT_CHOOSEN) {
            return goodact == PROMO_GOODACT_ALL;
        }

        return containsProduct(product);
    }

    /**
     * Returns the first entry in list order that either names this product id or has no product id
     * and a category the product belongs to, so list order decides which entry wins when both a
     * category entry and a product entry match.
     */
    public PromoProduct getPromoProductByProductFromPromoProducts(AbsProduct product) {
        for (PromoProduct promoProduct : getPromotedProducts()) {
            if (promoProduct.getProductId() != null && promoProduct . getProductId() . equals(product . getProductId())) {
                return promoProduct;
            } else if (promoProduct.getProductId() == null && promoProduct . getCategoryId() != null && product . getCategories() . contains(promoProduct . getCategoryId())) {

                return promoProduct;
            } else if (promoProduct.getProductId() != null && promoProduct . getProductId() . equals(product . getProductId()) && promoProduct . getCategoryId() != null && product . getCategories() . contains(promoProduct . getCategoryId())) {

                return promoProduct;
            }
        }

        return null;
    }

    /**
     * Only promotions limited to chosen products (goodact 0) yield an entry; for any other goodact
     * this returns null even when entries are listed.
     */
    public PromoProduct getValidPromoProductByProductFromPromoProducts(AbsProduct product) {
        if (goodact != PROMO_GOODACT_CHOOSEN) {
            return null;
        }

        return getPromoProductByProductFromPromoProducts(product);
    }

    public boolean containsProduct(AbsProduct product) {
        return getPromoProductByProductFromPromoProducts(product) != null;
    }

    /**
     * Static form for a bare type code, same boxed membership test.
     */
    public static boolean isPromotionTypeIn(int promotionType, Integer[] promoTypes) {
        return Arrays.asList(promoTypes). contains(promotionType);
    }

    /**
     * Keeps types 1 and 3 always, and every other type (agent, bonus or unknown) only when its
     * state holder is enabled by the agent; calling getPromoStateHolder creates a holder where
     * none exists, and input order is kept.
     */
    public static List<Promotion> filterAutoPromotions(List<Promotion> promotions) {
        List<Promotion> result = new ArrayList<>();
        for (Promotion p : promotions) {
            if (p. isPromotionTypeIn(PROMO_TYPES_NOT_AGENT) || p . getPromoStateHolder() . isEnabledByAgent()) {
                result.add(p);
            }
        }

        return result;
    }

    /**
     * Each element is a shallow copy from the copy constructor, so copies share lists with the
     * originals but start with no state holder and false filter flags.
     */
    public static List<Promotion> clonePromotions(List<Promotion> promotions) {
        List<Promotion> result = new ArrayList<>(promotions.size());
        for (Promotion p : promotions) {
            result.add(new Promotion(p));
        }

        return result;
    }

    /**
     * Returns a new list of the promotions whose type is in promoTypes, keeping input order.
     */
    public static List<Promotion> filterPromotions(List<Promotion> promotions, Integer[] promoTypes) {
        List<Promotion> result = new ArrayList<>();
        for (Promotion p : promotions) {
            if (p. isPromotionTypeIn(promoTypes)) {
                result.add(p);
            }
        }

        return result;
    }

    /**
     * A category-only entry (no product id, with a category) met before a matching id makes the
     * result true for any productId.
     */
    public boolean isPromoProductsContain(String productId) {
        for (PromoProduct promoProduct : getPromotedProducts()) {
            if (promoProduct.getProductId() == null && promoProduct . getCategoryId() != null) {
                return true;
            }

            if (promoProduct . getProductId() . equals(productId)) {
                return true;
            }
        }

        return false;
    }
    
    /*
    * Check if product is in allowed category
    */
    public boolean isCategoriesValid(List<String> productCategories, String productId) {
        // With no promoted products every product passes; otherwise each category entry that is
        // category-only or bound to this productId must name one of productCategories.
        if (promotedProducts == null || promotedProducts.size() == 0) {
            return true;
        }

        for (PromoProduct promoProduct : promotedProducts) {
            //Category check
            if (promoProduct.getProductId() != null && !promoProduct . getProductId() . equals(productId) || promoProduct . getCategoryId() == null) {
                continue;
            }

            if (!productCategories.contains(promoProduct . getCategoryId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the larger of the promotion quantity limit (when the limit kind is 1 and the value
     * is positive) and the active product's positive minimum quantity, or zero if neither applies;
     * example: limit 10 and minimum 12 give 12.
     */
    public BigDecimal getHightestQuantityLimit() {
        BigDecimal limit = BigDecimal.ZERO;
        BigDecimal promoLimit = BigDecimal.ZERO;

        if (getPromotionLimit() == PROMO_LIMIT_QUANTITY && getLimitQuantity() != null && getLimitQuantity() . compareTo(BigDecimal.ZERO) > 0) {
            limit = getLimitQuantity();
        }

        if (activePromoProduct != null && activePromoProduct.getMinQuantity() != null && activePromoProduct . getMinQuantity() . compareTo(BigDecimal.ZERO) > 0) {
            promoLimit = activePromoProduct.getMinQuantity();
        }

        return limit.compareTo(promoLimit) > 0 ? limit : promoLimit;
    }

    /**
     * Like the quantity version but without the positivity checks: the promotion sum limit (limit
     * kind 2) and the active product's minimum sum each replace zero when non-null, and the larger
     * is returned.
     */
    public BigDecimal getHighestSumLimit() {
        BigDecimal limit = BigDecimal.ZERO;
        BigDecimal promoLimit = BigDecimal.ZERO;

        if (getPromotionLimit() == PROMO_LIMIT_SUM && getLimitSum() != null) {
            limit = getLimitSum();
        }

        if (activePromoProduct != null && activePromoProduct.getMinSum() != null) {
            promoLimit = activePromoProduct.getMinSum();
        }

        return limit.compareTo(promoLimit) > 0 ? limit : promoLimit;
    }

    public BigDecimal getHighestQuantityLimitLeftByPrice(BigDecimal price) {
        BigDecimal limitQuantity = getHightestQuantityLimit();
        // The sum limit becomes a quantity by dividing by the unit price at 7 significant digits;
        // price must be non-zero, since BigDecimal division by zero throws ArithmeticException.
        BigDecimal limitSum = getHighestSumLimit().divide(price, MathContext.DECIMAL32);

        // Example: sum limit 100 at price 30 gives 3.333333, which beats a quantity limit of 2.
        if (limitQuantity.compareTo(limitSum) > 0) {
            return limitQuantity;
        } else {
            return limitSum;
        }
    }

    /**
     * Percent types use only the promotion-level discount, not the active product's; fixed price
     * types need a non-null active product; any other type gives null.
     */
    public BigDecimal getCalculatedDiscountForPrice(BigDecimal price) {
        if (isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS)) {
            return CalculationUtils.getNewPriceWithDiscount(price, getDiscount());
        } else if (isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)) {
            return getActivePromoProduct().getFixedPrice();
        }

        return null;
    }

    /**
     * Inner (non-static) class, so each holder belongs to the Promotion that created it;
     * isEnabledByAgent is what filterAutoPromotions checks.
     */
    public class PromoStateHolder {
        private BigDecimal savedDiscountState;
        private boolean isActivatedByConfSalesPoint;
        private boolean isEnabledByAgent;

        public PromoStateHolder() {

        }

        public BigDecimal getSavedDiscountState() {
            return savedDiscountState;
        }

        public void setSavedDiscountState(BigDecimal savedDiscountState) {
            this.savedDiscountState = savedDiscountState;
        }

        public boolean isActivatedByConfSalesPoint() {
            return isActivatedByConfSalesPoint;
        }

        public void setActivatedByConfSalesPoint(boolean isActivatedByConfSalesPoint) {
            this.isActivatedByConfSalesPoint = isActivatedByConfSalesPoint;
        }

        public boolean isEnabledByAgent() {
            return isEnabledByAgent;
        }

        public void setEnabledByAgent(boolean isEnabledByAgent) {
            this.isEnabledByAgent = isEnabledByAgent;
        }

    }

}
