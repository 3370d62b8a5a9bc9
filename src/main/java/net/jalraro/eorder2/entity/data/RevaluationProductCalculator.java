/*
 * Represents one product line of a revaluation document: it copies a Product's catalog data and
 * derives the unit price and totals from quantity, discount, agent price and the active promotion.
 * Quantity and discount changes end in refreshPriceByQuantity, which picks the price tier for the
 * current quantity, drops the agent price when that tier's price changes, notifies the attached
 * RevaluationValidPromotionFinder and pushes the discount to sibling products that share the
 * active promotion. The finder reports back through onPromotionChanged, which activates or clears
 * promotions here and on the order's other products. Sibling propagation needs setOrder to have
 * supplied the order's product list, and isLockedForPromoProductsRefreshing stops an update of a
 * sibling from spreading back out again.
 */
package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import net.jalraro.eorder2.util.Global;
import net.jalraro.eorder2.util.RevaluationValidPromotionFinder;
import net.jalraro.eorder2.util.Utils;

/**
 * Implements the finder's listener so that promotion changes detected after a quantity change
 * arrive here through onPromotionChanged.
 */
public class RevaluationProductCalculator extends AbsProduct implements RevaluationValidPromotionFinder.OnPromotionChangedListener {
    public static final BigDecimal DEFAULT_MIN_DISCOUNT = BigDecimal.ZERO;
    /**
     * Discounts are percentages: getPrice subtracts price / 100 * discount, so 100 removes the
     * whole price.
     */
    public static final BigDecimal DEFAULT_MAX_DISCOUNT = new BigDecimal(100);

    /**
     * When non-null, this overrides every other price source in getSpecialPrice and getTotalSum;
     * refreshPriceByQuantity sets it back to null whenever the selected tier price changes.
     */
    private BigDecimal agentPrice;

    /**
     * Should be inner, price without promotion
     */
    private AbsPrice priceInList; // showed price to user


    /**
     * A new line starts at one unit, and the tier for that quantity is chosen on the first
     * refresh.
     */
    private BigDecimal quantity = BigDecimal.ONE;
    private BigDecimal discount = BigDecimal.ZERO;
    /**
     * Cached result: getTotalSum overwrites it whenever quantity is non-null, so a value from
     * setTotalSum only survives until then.
     */
    private BigDecimal totalSum = BigDecimal.ZERO;
    /**
     * Upper bound enforced by setAnyQuantity, increaseQuantity and, rounded down to the pack size,
     * by checkQuantity.
     */
    private BigDecimal maxQuantity = Global.MAX_INPUT_VALUE_BIG_DECIMAL;
    /**
     * Discount bounds stored on the line; setActivePromotion and removeDiscount rewrite them, and
     * getMaxDiscount prefers a percent promotion's own discount over this field.
     */
    private BigDecimal maxDiscount = DEFAULT_MAX_DISCOUNT;
    private BigDecimal minDiscount = DEFAULT_MIN_DISCOUNT;

    private String tag;
    private HistorySale historySale;

    private RevaluationDocumentCalculator order;
    /**
     * The order's shared product list, including this line; every propagation method walks it and
     * does nothing while it is null.
     */
    private List<RevaluationProductCalculator> orderProducts;
    private String note;
    private long orderProductId;
    private boolean persistent;

    private Promotion activePromotion;
    private PromoProduct activePromoProduct;
    private String activePromotionId;
    /**
     * Kept apart from activePromotionId: a promotion can be chosen here before it is valid enough
     * to become active, and cancelPromotion clears both.
     */
    private String selectedPromotionId;
    /**
     * Takes precedence over the list price in getSpecialPrice; setActivePromotion fills it from a
     * positive fixed promo price, and resetActivePromotion clears it.
     */
    private BigDecimal actionPrice;
    /**
     * Set to true on a sibling while this line updates it, so that the sibling's own refresh skips
     * setDiscountForAllAvailableProducts and setPromotionForAllAvailableProducts instead of
     * spreading the change back.
     */
    public boolean isLockedForPromoProductsRefreshing = false;

    /**
     * Copied from the active promotion and reset to 0 with it; isHaveBetterPromotion compares
     * against it.
     */
    private int promotionType;

    private RevaluationValidPromotionFinder promotionUtils;

    private String responseMessage;

    /**
     * When false, refreshPriceByQuantity returns at once: no tier change, no agent price reset, no
     * finder call and no sibling update.
     */
    private boolean refreshActionsByQuantityChange = true;

    /**
     * Copies the catalog fields only; quantity, discount and promotion state keep their defaults.
     * Object fields such as prices are assigned by reference, so this line and the Product share
     * them.
     */
    public RevaluationProductCalculator(Product product) {
        productId = product.productId;
        barcode = product.barcode;
        description = product.description;
        unit = product.unit;
        primeCost = product.primeCost;
        weight = product.weight;
        volume = product.volume;
        categories = product.categories;
        name = product.name;
        catalogIds = product.catalogIds;
        hiden = product.hiden;
        prices = product.prices;
        vatPercent = product.vatPercent;
        stock = product.stock;
        realPackSize = product.realPackSize;
        priceListProduct = product.priceListProduct;
        imageLocation = product.imageLocation;
        supplierCode = product.supplierCode;
        vendor = product.vendor;
        manufacturer = product.manufacturer;
        manufacturerCode = product.manufacturerCode;
        brand = product.brand;
        relativeUnit = product.relativeUnit;
        relativeCoefficient = product.relativeCoefficient;
    }

    /**
     * The listener is registered before onQuantityChanged so that any promotion the finder settles
     * on right away reaches onPromotionChanged; the cleaned promotions are loaded afterwards.
     * Passing null only clears the reference.
     */
    public void setValidPromotionFinder(RevaluationValidPromotionFinder promotionFinder) {
        this.promotionUtils  = promotionFinder;
        if (promotionFinder != null) {
            promotionFinder.setOnPromotionChangedListener(this);
            promotionFinder.onQuantityChanged();
            setPromotions(promotionFinder.getCleanedPromotions());
        }
    }

    public boolean isRefreshActionsByQuantityChange() {
        return refreshActionsByQuantityChange;
    }

    public void setRefreshActionsByQuantityChange(boolean refreshActionsByQuantityChange) {
        this.refreshActionsByQuantityChange = refreshActionsByQuantityChange;
    }

    public BigDecimal getAgentPrice() {
        return agentPrice;
    }


    public void setAgentPrice(BigDecimal agentPrice) {
        this.agentPrice = agentPrice;
    }

    /**
     * Pack sizes are retrieved from PriceListProduct:
     * the checked one, otherwise the default one
     *
     * @return active pack size
     */
    public PackSize getActivePackSize() {
        if (priceListProduct == null || priceListProduct.getPackSizes().size() == 0) {
            return null;
        }
        for (PackSize packSize : priceListProduct.getPackSizes()) {
            if (packSize.isChecked()) {
                return packSize;
            }
        }
        // Reached only when no pack size is checked; the first default one wins, and null results
        // when none is default.
        for (PackSize packSize : priceListProduct.getPackSizes()) {
            if (packSize.isDefault()) {
                return packSize;
            }
        }

        return null;
    }

    public BigDecimal getMaxQuantity() {
        return maxQuantity;
    }

    public void setMaxQuantity(BigDecimal maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    /**
     * Every pack size equal to the argument becomes checked and all others unchecked; an argument
     * not in the list leaves none checked.
     */
    public void checkPackSize(PackSize packSize) {
        if (priceListProduct == null || priceListProduct.getPackSizes().size() == 0) {
            return;
        }
        for (PackSize ps : priceListProduct.getPackSizes()) {
            if (ps.equals(packSize)) {
                ps.setChecked(true);
            } else {
                ps.setChecked(false);
            }
        }
    }

    /**
     * Unlike checkPackSize, the matching entries keep their current checked state.
     */
    public void uncheckPackSizesExcept(PackSize packSize) {
        if (priceListProduct == null || priceListProduct.getPackSizes().size() == 0) {
            return;
        }
        for (PackSize ps : priceListProduct.getPackSizes()) {
            if (!ps.equals(packSize)) {
                ps.setChecked(false);
            }
        }
    }

    public HistorySale getHistorySale() {
        return historySale;
    }

    public void setHistorySale(HistorySale historySale) {
        this.historySale = historySale;
    }

    public int getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(int promotionType) {
        this.promotionType = promotionType;
    }

    public String getSelectedPromotionId() {
        return selectedPromotionId;
    }

    public void setSelectedPromotionId(String selectedPromotionId) {
        this.selectedPromotionId = selectedPromotionId;
    }

    /**
     * Steps down by the active pack size and snaps to zero when the result would drop below the
     * minimum, which is zero. Example: quantity 4, pack 6 gives -2, so the quantity becomes 0;
     * quantity 12 gives 6, which then passes through checkQuantity.
     */
    public void decreaseQuantity() {
        final BigDecimal minSizes = getActivePackSize().getPackSize();
        if (quantity.subtract(minSizes).compareTo(getMinPackSizesQuantity()) < 0) {
            quantity = BigDecimal.ZERO;
        } else {
            quantity = checkQuantity(quantity.subtract(minSizes));
        }
        refreshPriceByQuantity();
    }

    /**
     * Steps up by the active pack size and caps at maxQuantity, compared as doubles. Example:
     * quantity 10, pack 6, max 12 gives 16 > 12, so the quantity becomes 12, which is not a pack
     * multiple.
     */
    public void increaseQuantity() {
        final BigDecimal minSizes = getActivePackSize().getPackSize();
        if (quantity.add(minSizes).doubleValue() <= maxQuantity.doubleValue()) {
            quantity = quantity.add(minSizes);
        } else {
            quantity = maxQuantity;
        }
        refreshPriceByQuantity();
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Only the upper bound is applied; zero or negative values pass through unchanged before the
     * refresh.
     */
    public void setAnyQuantity(BigDecimal quantity) {
        if (quantity.compareTo(maxQuantity) > 0) {
            this.quantity = maxQuantity;
        } else {
            this.quantity = quantity;
        }
        refreshPriceByQuantity();
    }

    public void setQuantity(BigDecimal quantity) {
        setAnyQuantity(quantity);
    }

    /**
     * Bypasses the cap and the refresh, so the price tier, agent price and promotions keep
     * reflecting the previous quantity.
     */
    public void setPureQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    /**
     * Repeats because a new quantity can move to another tier and change the special price.
     * Example: sum 100 at price 30 gives 3.33, rounded up to 4; if 4 falls into a tier priced 25,
     * the next pass gives 100 / 25 = 4, the price holds, and the loop ends. A non-positive price
     * leaves the quantity alone.
     */
    public void setQuantityBySum(BigDecimal sum) {
        final BigDecimal oldQuantity = getQuantity();
        BigDecimal price;
        do {
            final double quantityF = sum.doubleValue() / getSpecialPrice().doubleValue();
            price = getSpecialPrice();
            if (price.doubleValue() > 0) {
                setQuantity(round(BigDecimal.valueOf(quantityF), 0, true));
            }
        } while (!price.equals(getSpecialPrice()));
        // The sum can only raise the quantity: a smaller result is undone. The comparison
        // truncates both sides to whole numbers.
        if (oldQuantity.longValue() > getQuantity().longValue()) {
            setQuantity(oldQuantity);
        }
    }

    /**
     * orderProducts is taken only from an order with at least one product; a non-null order with a
     * null or empty list leaves the earlier orderProducts in place.
     */
    public void setOrder(RevaluationDocumentCalculator order) {
        this.order = order;
        if (this.order != null && order.getProducts() != null && order.getProducts().size() > 0) {
            orderProducts = order.getProducts();
        } else if (this.order == null) {
            this.order = null;
            orderProducts = null;
        }
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Before the first refresh, and while nothing was set, the first entry of prices stands in;
     * with no prices the result is null.
     */
    public AbsPrice getPriceInList() {
        if (priceInList == null && !Utils.isCollectionEmpty(prices)) {
            return prices.get(0);
        }
        return priceInList;
    }

    public void setPriceInList(AbsPrice price) {
        priceInList = price;
    }

    public long getOrderProductId() {
        return orderProductId;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setOrderProductId(long orderProductId) {
        this.orderProductId = orderProductId;
    }

    /**
     * Clamps at read time because getMaxDiscount can follow the active percent promotion rather
     * than the stored field, then normalises the value through formatPrice. Example: stored 15
     * under a 10 percent promotion returns 10.
     */
    public BigDecimal getDiscount() {
        if (discount.compareTo(getMaxDiscount()) > 0) {
            return new BigDecimal(Utils.getInstance().formatPrice(getMaxDiscount()));
        }
        if (discount.compareTo(getMinDiscount()) < 0) {
            return new BigDecimal(Utils.getInstance().formatPrice(getMinDiscount()));
        }
        return new BigDecimal(Utils.getInstance().formatPrice(discount));
    }

    /**
     * Same clamping and state saving as setDiscount but without a refresh, so neither the finder
     * nor siblings hear about it.
     */
    public void setDiscountWithoutRefresh(BigDecimal discount) {
        BigDecimal max = getMaxDiscount();
        if (discount.compareTo(max) >= 0) {
            this.discount = max;
        } else if (discount.compareTo(getMinDiscount()) <= 0) {
            this.discount = getMinDiscount();
        } else {
            this.discount = discount;
        }
        saveDiscountStateForPromotion(this.discount);
    }

    /**
     * The refresh at the end also pushes the new discount to siblings that share the active
     * promotion.
     */
    public void setDiscount(BigDecimal discount) {
        BigDecimal max = getMaxDiscount();
        if (discount.compareTo(max) >= 0) {
            this.discount = max;
        } else if (discount.compareTo(getMinDiscount()) <= 0) {
            this.discount = getMinDiscount();
        } else {
            this.discount = discount;
        }
        saveDiscountStateForPromotion(this.discount);
        refreshPriceByQuantity();
    }

    /**
     * The bound check uses the clamped getDiscount value while the step is taken from the stored
     * field. Example: 0.5 with minimum 0 gives -0.5 < 0, so the discount becomes 0.
     */
    public void decreaseDiscount() {
        if (getDiscount().subtract(BigDecimal.ONE).compareTo(getMinDiscount()) < 0) {
            discount = getMinDiscount();
        } else {
            discount = discount.subtract(BigDecimal.ONE);
        }
        saveDiscountStateForPromotion(discount);
        refreshPriceByQuantity();

    }

    /**
     * Example: maximum 10 and discount 9.5 give 10.5 >= 10, so the discount becomes 10.
     */
    public void increaseDiscount() {
        final BigDecimal max = getMaxDiscount();
        if (getDiscount().add(BigDecimal.ONE).compareTo(max) >= 0) {
            discount = max;
        } else {
            discount = discount.add(BigDecimal.ONE);
        }
        saveDiscountStateForPromotion(discount);
        refreshPriceByQuantity();
    }

    /**
     * Quantity times the selected tier's list price, ignoring agent price, promotions and
     * discount; this is the base that minimum-sum rules compare against.
     */
    public BigDecimal getTotalSumWithoutDiscount() {
        if (quantity != null && getPriceInList() != null) {
            return quantity.multiply(getPriceInList().getPrice());
        } else {
            return totalSum;
        }
    }

    /**
     * Prices this quantity at a caller-supplied tier; the tier must be non-null, and the result is
     * null while quantity is null.
     */
    public BigDecimal getTotalSumWithoutDiscountForPrice(AbsPrice received) {
        if (quantity != null) {
            BigDecimal price = received.getPrice();
            return quantity.multiply(price);
        } else {
            return null;
        }
    }

    /**
     * With an agent price, the total is quantity times that price with no discount applied;
     * otherwise the discounted special price without the agent price is used. Example: quantity 3
     * and agent price 20 give 60.
     */
    public BigDecimal getTotalSum() {
        if (quantity != null && getAgentPrice() != null) {
            totalSum = quantity.multiply(getAgentPrice());
        } else if (quantity != null) {
            totalSum = quantity.multiply(getPriceExcludeAgentPrice());
        }
        return totalSum;
    }

    public BigDecimal getTotalSumWithVatPercent() {
        return Utils.getPriceWithVatPercent(getTotalSum(), vatPercent);
    }

    public void setTotalSum(BigDecimal totalSum) {
        this.totalSum = totalSum;
    }

    /**
     * Applies the discount to getSpecialPrice, which includes the agent price, so the unit price
     * here can be discounted while getTotalSum is not. Example: price 200, discount 15 gives 200 -
     * 2 * 15 = 170; the division uses seven significant digits.
     */
    public BigDecimal getPrice() {
        BigDecimal price = getSpecialPrice();
        if (price != null && getDiscount().compareTo(DEFAULT_MIN_DISCOUNT) >= 0) {
            return price.subtract(price.divide(Utils.BIG_DECIMAL_100, MathContext.DECIMAL32).multiply(getDiscount()));
        } else if (price != null) {
            return price;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * The same formula on the price chain without the agent price; getTotalSum relies on it.
     */
    public BigDecimal getPriceExcludeAgentPrice() {
        BigDecimal price = getSpecialPriceExcludeAgentPrice();
        if (price != null && getDiscount().compareTo(DEFAULT_MIN_DISCOUNT) >= 0) {
            return price.subtract(price.divide(Utils.BIG_DECIMAL_100, MathContext.DECIMAL32).multiply(getDiscount()));
        } else if (price != null) {
            return price;
        } else {
            return BigDecimal.ZERO;
        }
    }

    public BigDecimal getPriceWithVatPercent() {
        return Utils.getPriceWithVatPercent(getPrice(), vatPercent);
    }

    /**
     * Picks the tier with the highest sell quantity not above the argument, regardless of list
     * order. Example: tiers 1, 10 and 50 with quantity 12 select tier 10; a quantity below every
     * tier yields 0.
     */
    public BigDecimal getPriceWithoutDiscountByQuantity(final BigDecimal quantity) {
        Price closestPrice = null;

        for (Price price : getPrices()) {
            if (price.getSellQuantity().compareTo(quantity) <= 0 && (closestPrice == null || closestPrice.getSellQuantity().compareTo(price.sellQuantity) < 0)) {
                closestPrice = price;
            }
        }
        return closestPrice == null ? BigDecimal.valueOf(0) : closestPrice.getPrice();
    }

    /**
     * Always zero, so decreaseQuantity only snaps values that would go negative, and checkQuantity
     * never raises a positive value.
     */
    public BigDecimal getMinPackSizesQuantity() {
        return BigDecimal.ZERO;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The discount is stored before the switch, so it is clamped by and saved into the previous
     * promotion's state, and setActivePromotion may then replace it.
     */
    public void setActivePromotionWithoutRefresh(Promotion activePromotion, BigDecimal discount) {
        setDiscountWithoutRefresh(discount);
        setActivePromotion(activePromotion);
    }

    /**
     * The promotion is set first so the discount is clamped by its new bounds; setDiscount already
     * refreshes, so the refresh runs twice.
     */
    public void setActivePromotion(Promotion activePromotion, BigDecimal discount) {
        setActivePromotion(activePromotion);
        setDiscount(discount);
        refreshPriceByQuantity();
    }
    public void setActivePromotion(Promotion activePromotion) {
        // Every field of the previous promotion is cleared first, so an old action price or promo
        // product cannot outlive a switch.
        resetActivePromotion();

        // With no promotion or a fixed-price one, the discount is zeroed and maxDiscount is set to
        // 0, so later discount changes clamp to zero.
        if (activePromotion == null || (activePromotion != null && activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES))) {
            removeDiscount();
        }
        this.activePromotion = activePromotion;

        if (activePromotion != null) {
            promotionType = activePromotion.getPromotionType();
            setActivePromotionId(activePromotion.getPromotionId());
            setSelectedPromotionId(activePromotionId);
            // The promo product comes from the promotion's promo-product list when it contains
            // this line, otherwise from a lookup by product id.
            if (activePromotion.containsProduct(this)) {
                activePromoProduct = activePromotion.getValidPromoProductByProductFromPromoProducts(this);
            } else {
                activePromoProduct = activePromotion.getPromotedProduct(productId);
            }

            if (activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS)) {
                // Agent percent promotions let the agent choose between 0 and the promotion's
                // discount; a saved state is restored and then capped. Example: promotion 10 with
                // saved 12 gives 10; with no saved state the existing discount is capped the same
                // way.
                if (activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)) {
                    if (activePromotion.getDiscount() != null && activePromotion.getDiscount().compareTo(BigDecimal.ZERO) > 0) {
                        minDiscount = DEFAULT_MIN_DISCOUNT;
                        maxDiscount = activePromotion.getDiscount();
                        // set saved/predefined discount or make valid
                        if (activePromotion.getPromoStateHolder().getSavedDiscountState() != null) {
                            discount = activePromotion.getPromoStateHolder().getSavedDiscountState();
                        }
                        if (discount.compareTo(maxDiscount) > 0) {
                            discount = maxDiscount;
                        }
                    } else {
                        // An agent percent promotion without a positive discount allows no
                        // discount at all.
                        removeDiscount();
                    }
                } else {
                    // Other percent promotions fix the discount: min, max and value are all equal,
                    // so the step and set methods cannot move it. Without a positive discount, the
                    // bounds stay as before.
                    if (activePromotion.getDiscount() != null && activePromotion.getDiscount().compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal d = activePromotion.getDiscount();
                        minDiscount = d;
                        maxDiscount = d;
                        discount = d;
                    }
                }

            } else if (activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)) {
                // Only a positive fixed price is copied here, although getSpecialPrice uses any
                // non-null fixed price.
                if (activePromoProduct != null && activePromoProduct.getFixedPrice() != null && activePromoProduct.getFixedPrice().compareTo(BigDecimal.ZERO) > 0) {
                    actionPrice = activePromoProduct.getFixedPrice();
                }
            }

        }
    }

    public Promotion getActivePromotion() {
        return activePromotion;
    }

    public PromoProduct getActivePromoProduct() {
        return activePromoProduct;
    }

    /**
     * Precedence is agent price, then the fixed promo price, then the action price, then the tier
     * list price.
     */
    public BigDecimal getSpecialPrice() {
        // first check for agent state
        if (agentPrice != null) {
            return agentPrice;
        }

        if (getActivePromotion() != null) {
            // check for active promotions, then for customer's action price, then basic prices

            if (getActivePromotion().isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)
                    && getActivePromoProduct() != null && getActivePromoProduct().getFixedPrice() != null) {
                // Reading the price also writes the fixed price into actionPrice, and
                // isSpecialPrice and isHaveBetterPromotion later see that value.
                actionPrice = getActivePromoProduct().getFixedPrice();
                return getActivePromoProduct().getFixedPrice();
            } else if (getActionPrice() != null) {
                return getActionPrice();
            } else {
                return getPriceInList().getPrice();
            }
        } else if (getActionPrice() != null) {
            return getActionPrice();
        }
        return getPriceInList().getPrice();
    }

    /**
     * Використовується для сум, так як ціна сум одразу передбачав ціну кліента
     */
    public BigDecimal getSpecialPriceExcludeAgentPrice() {
        // The same chain as getSpecialPrice, minus the agent price, for the totals computed by
        // getTotalSum.
        if (getActivePromotion() != null) {
            // check for active promotions, then for customer's action price, then basic prices

            if (getActivePromotion().isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)
                    && getActivePromoProduct() != null && getActivePromoProduct().getFixedPrice() != null) {
                actionPrice = getActivePromoProduct().getFixedPrice();
                return getActivePromoProduct().getFixedPrice();
            } else if (getActionPrice() != null) {
                return getActionPrice();
            } else {
                return getPriceInList().getPrice();
            }
        } else if (getActionPrice() != null) {
            return getActionPrice();
        }
        return getPriceInList().getPrice();
    }

    /**
     * Percent promotions define the maximum discount themselves
     */
    public BigDecimal getMaxDiscount() {
        // A percent promotion's own discount wins even over a larger stored bound; otherwise the
        // field applies, which is 0 after removeDiscount.
        if (activePromotion != null && activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS)) {
            if (getActivePromotion().getDiscount() != null) {
                return getActivePromotion().getDiscount();
            }
        }
        return maxDiscount;
    }

    public BigDecimal getMinDiscount() {
        return minDiscount;
    }

    /**
     * True as soon as anything departs from the plain tier price; an agent price of zero does not
     * count.
     */
    public boolean isSpecialPrice() {
        if (getDiscount().doubleValue() > 0) {
            return true;
        } else if (getActivePromotion() != null) {
            return true;
        } else if (getActionPrice() != null) {
            return true;
        } else if (getAgentPrice() != null && getAgentPrice().compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }
        return false;
    }

    public String getActivePromotionId() {
        return activePromotionId;
    }

    public void setActivePromotionId(String activePromotionId) {
        this.activePromotionId = activePromotionId;
    }

    @Override
    public List<Promotion> getPromotions() {
        // The superclass result is discarded and the inherited promotions field is returned;
        // agent-type promotions that the order reports as activated or selected get marked as
        // enabled by the agent. The order must be set.
        super.getPromotions();
        for (Promotion promotion : promotions) {
            if (!order.isPromotionActivated(promotion.getPromotionId()) && !order.isPromotionSelected(promotion.getPromotionId())) {
                continue;
            }
            if (promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)) {
                promotion.getPromoStateHolder().setEnabledByAgent(true);
            }
        }
        return promotions;
    }

    /**
     * Linear search by id through getPromotions, so the agent flags are updated as a side effect;
     * null when no promotion matches.
     */
    public Promotion getPromotion(String promotionId) {
        for (Promotion promotion : getPromotions()) {
            if (promotion.getPromotionId().equals(promotionId)) {
                return promotion;
            }
        }
        return null;
    }

    public BigDecimal getActionPrice() {
        return actionPrice;
    }

    public void setActionPrice(BigDecimal actionPrice) {
        this.actionPrice = actionPrice;
    }

    public boolean isAgentEnabledPromotions() {
        for (Promotion promotion : getPromotions()) {
            if (promotion.getPromoStateHolder().isEnabledByAgent()) {
                return true;
            }
        }
        return false;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * A single pass that reads the priceInList field directly, without the fallback, and rounds
     * up. Example: sum 100 at price 30 gives 3.333333, which becomes 4.
     */
    public BigDecimal getQuantityBySum(BigDecimal sum) {
        final BigDecimal decimal = sum.divide(priceInList.getPrice(), MathContext.DECIMAL32);
        return Utils.round(decimal, 0, true);
    }

    /**
     * The promotion is removed from every covered line, this one included, before the local
     * selection and activation are cleared; re-setting the same quantity then refreshes, so the
     * finder re-evaluates from a clean state.
     */
    public void cancelPromotion(Promotion promotion) {
        if (promotion == null) {
            return;
        }
        unsetPromotionForAllAvailableProducts(promotion, true);
        promotion.getPromoStateHolder().setEnabledByAgent(false);
        setSelectedPromotionId(null);
        // promotion can be already set as active on the product base on sell last limit left
        // so we should clear this promotion
        setActivePromotion(null);
        setQuantity(getQuantity());
    }

    /**
     * Does not activate directly: it cancels the current promotion, marks the new one selected and
     * leaves it to the finder, triggered by the refresh, to report it back through
     * onPromotionChanged.
     */
    public void applyPromotion(Promotion promotion) {
        if (activePromotion != null) {
            cancelPromotion(activePromotion);
        }
        setSelectedPromotionId(promotion.getPromotionId());
        if (promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)) {
            promotion.getPromoStateHolder().setEnabledByAgent(true);
        }
        refreshPriceByQuantity();
    }

    private void resetActivePromotion() {
        actionPrice = null;
        activePromotion = null;
        activePromoProduct = null;
        activePromotionId = null;
        promotionType = 0;
    }

    /**
     * A maximum of 0 keeps every later discount change at zero until a percent promotion raises
     * the bounds again.
     */
    private void removeDiscount() {
        minDiscount = DEFAULT_MIN_DISCOUNT;
        maxDiscount = BigDecimal.ZERO;
        discount = BigDecimal.ZERO;
    }

    /**
     * Floors the price at getBottomPrice(false). Example: bottom 50 and price 45 give 50; with no
     * bottom price, the input is returned unchanged.
     */
    public BigDecimal getValidAgentPrice(BigDecimal price) {
        BigDecimal bottomPrice = getBottomPrice(false);
        if (bottomPrice == null) {
            return price;
        } else {
            if (price.compareTo(bottomPrice) < 0) {
                return bottomPrice;
            } else {
                return price;
            }
        }
    }

    /**
     * Checks a candidate tier instead of the current state: the quantity still needed must not
     * exceed the tier's sell quantity, and the sum still needed with that tier's sum must be zero
     * or less.
     */
    public boolean isPromoValidForPrice(Promotion promotion, AbsPrice price) {
        return isPromoMinSumSoloValid(promotion, price) && isPromoMinQuantitySoloValid(promotion, price);
    }

    private boolean isPromoMinQuantitySoloValid(Promotion promotion, AbsPrice price) {
        final BigDecimal quantityLeftForPromoToBeValid = getHighestQuantityLimitLeft(promotion);
        BigDecimal quantity = price.getSellQuantity();
        return quantityLeftForPromoToBeValid.compareTo(quantity) <= 0;
    }

    private boolean isPromoMinSumSoloValid(Promotion promotion, AbsPrice price) {
        final BigDecimal sumLeftForPromoToBeValid = getHighestSumLimitLeft(promotion, price);
        return sumLeftForPromoToBeValid.compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * Same check as isPromoValidForPrice.
     */
    public boolean isPromoValidForPrice2(Promotion promotion, AbsPrice price) {
        return isPromoMinSumSoloValid(promotion, price) && isPromoMinQuantitySoloValid(promotion, price);
    }

    /**
     * Looks the promo product up by id, while the sum check below uses the promo-product list; a
     * missing product or minimum counts as met.
     */
    private boolean isPromoMinQuantitySoloValid(Promotion promotion) {
        PromoProduct validPromoProduct = promotion.getPromotedProduct(productId);
        return validPromoProduct == null || validPromoProduct.getMinQuantity() == null || validPromoProduct.getMinQuantity().compareTo(getQuantity()) <= 0;
    }

    /**
     * Compares as doubles against this line's undiscounted list total, not against the order.
     */
    private boolean isPromoMinSumSoloValid(Promotion promotion) {
        PromoProduct validPromoProduct = promotion.getValidPromoProductByProductFromPromoProducts(this);
        return validPromoProduct == null || validPromoProduct.getMinSum() == null || validPromoProduct.getMinSum().doubleValue() <= getTotalSumWithoutDiscount().doubleValue();
    }

    /**
     * Only this line's own minimums are checked; the sibling propagation methods use this before
     * handing a promotion on.
     */
    public boolean isPromoValid(Promotion promotion) {
        return isPromoMinSumSoloValid(promotion) && isPromoMinQuantitySoloValid(promotion);
    }

    /**
     * Uses order-wide limits, unlike isPromoValid. Example: minimum quantity 10 with 7 in the
     * order leaves 3, so the promotion cannot be activated.
     */
    public boolean isPromotionCanBeActivated(Promotion promotion) {
        BigDecimal quantityLeftForPromoToBeValid = findQuantityLeftForPromotionToBeValid(promotion);
        BigDecimal sumLeftForPromoToBeValid = findSumLeftForPromotionToBeValid(promotion);
        boolean isEnoughQuantity = quantityLeftForPromoToBeValid.compareTo(BigDecimal.ZERO) <= 0;
        boolean isEnoughSum = sumLeftForPromoToBeValid.compareTo(BigDecimal.ZERO) <= 0;
        return isEnoughQuantity && isEnoughSum;
    }

    private BigDecimal findQuantityLeftForPromotionToBeValid(Promotion promotion) {
        BigDecimal quantityLeftForPromoToBeValid = getHighestQuantityLimitLeft(promotion);
        return quantityLeftForPromoToBeValid;
    }

    private BigDecimal findSumLeftForPromotionToBeValid(Promotion promotion) {
        BigDecimal sumLeftForPromoToBeValid = getHighestSumLimitLeft(promotion);
        return sumLeftForPromoToBeValid;
    }

    /**
     * Copies the discount of the first sibling already running this promotion, so a newly
     * activated agent promotion starts at the value chosen elsewhere.
     */
    private void setPromoDiscountFromOtherProduct(Promotion promotion) {
        if (orderProducts != null) {
            for (RevaluationProductCalculator product : orderProducts) {
                if (!product.equals(this) && product.getActivePromotionId() != null && product.getActivePromotionId().equals(promotion.getPromotionId())) {
                    setDiscount(product.getDiscount());
                    break;
                }
            }
        }
    }

    /**
     * Each sibling covered by the promotion that meets its own minimums and holds no better
     * promotion receives it together with this line's discount; the lock is held during each
     * update.
     */
    private void setPromotionForAllAvailableProducts(Promotion promotion) {
        if (!isLockedForPromoProductsRefreshing) {
            if (orderProducts != null) {
                for (RevaluationProductCalculator product : orderProducts) {
                    if (product.equals(this)) {
                        continue;
                    }
                    product.isLockedForPromoProductsRefreshing = true;
                    if (promotion.isAvailableForProduct(product) && product.isPromoValid(promotion) && !product.isHaveBetterPromotion(promotion)) {
                        product.setActivePromotion(promotion, getDiscount());
                    }
                    product.isLockedForPromoProductsRefreshing = false;
                }
            }
        }
    }

    /**
     * Only siblings already active on the same promotion receive the discount; no sibling gets a
     * new promotion here.
     */
    private void setDiscountForAllAvailableProducts() {
        if (!isLockedForPromoProductsRefreshing && activePromotion != null) {
            if (orderProducts != null) {
                for (RevaluationProductCalculator product : orderProducts) {
                    if (product.equals(this)) {
                        continue;
                    }
                    product.isLockedForPromoProductsRefreshing = true;
                    if (activePromotion.isAvailableForProduct(product) && product.isPromoValid(activePromotion)) {
                        if (product.getActivePromotionId() != null && product.getActivePromotionId().equals(activePromotion.getPromotionId())) {
                            product.setDiscount(getDiscount());
                        }
                    }
                    product.isLockedForPromoProductsRefreshing = false;
                }
            }
        }
    }

    /**
     * Only marks the selection; setSelectedPromotionId does not refresh, so no lock is needed.
     */
    public void setSelectedPromotionForAllAvailableProducts(Promotion promotion) {
        if (orderProducts != null) {
            for (RevaluationProductCalculator product : orderProducts) {
                if (product.equals(this)) {
                    continue;
                }
                if (promotion.isAvailableForProduct(product) && !product.isHaveBetterPromotion(promotion)) {
                    product.setSelectedPromotionId(promotion.getPromotionId());
                }
            }
        }
    }

    /**
     * Includes this line, as the loop does not skip it; unlike
     * unsetPromotionForAllAvailableProducts, a line that only has the promotion selected keeps
     * that selection.
     */
    public void autoUnsetPromotionForAllAvailableProducts(Promotion promotion, boolean clearSelectedPromo) {
        if (orderProducts != null) {
            for (RevaluationProductCalculator product : orderProducts) {
                if (promotion.isAvailableForProduct(product)) {
                    if (product.getActivePromotionId() != null && product.getActivePromotionId().equals(promotion.getPromotionId())) {
                        product.setActivePromotion(null);
                        if (clearSelectedPromo) {
                            product.setSelectedPromotionId(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears active uses and, when requested, bare selections of the promotion on every covered
     * line, this one included.
     */
    public void unsetPromotionForAllAvailableProducts(Promotion promotion, boolean clearSelectedPromo) {
        if (orderProducts != null) {
            for (RevaluationProductCalculator product : orderProducts) {
                if (promotion.isAvailableForProduct(product)) {
                    if (product.getActivePromotionId() != null && product.getActivePromotionId().equals(promotion.getPromotionId())) {
                        product.setActivePromotion(null);
                        if (clearSelectedPromo) {
                            product.setSelectedPromotionId(null);
                        }
                    } else if (product.getSelectedPromotionId() != null && product.getSelectedPromotionId().equals(promotion.getPromotionId())) {
                        if (clearSelectedPromo) {
                            product.setSelectedPromotionId(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the promotion on lines that still satisfy the order-wide limits and drops it only from
     * those that no longer do.
     */
    private void unsetPromotionForAllAvailableProductsThatPromoIsNoLongerValid(Promotion promotion) {
        if (orderProducts == null || orderProducts.size() == 0 || promotion == null) {
            return;
        }
        for (RevaluationProductCalculator product : orderProducts) {
            if (promotion.isAvailableForProduct(product)) {
                if (product.getActivePromotionId() != null && product.getActivePromotionId().equals(promotion.getPromotionId())) {
                    if (!product.isPromotionCanBeActivated(promotion)) {
                        product.setActivePromotion(null);
                    }
                }
            }
        }
    }

    /**
     * Если текущий продукт имеет акцию, то текущая акция должна быть лучше, чем той, которая пытается активироваться
     */
    public boolean isHaveBetterPromotion(Promotion promotion) {
        if (getActivePromotionId() == null) { // Акция может быть выбрана или не выбрана
            return false;
        }
        PromoProduct promoProduct = promotion.getPromotedProduct(productId);

        // Rules: a current fixed price beats any percent offer; a current percent never beats a
        // fixed price; between percents, the current maximum must be at least the new discount;
        // between fixed prices, the current action price must be at most the new one. Example:
        // current 10 percent and new 15 give false, so the new one may replace it.
        if (Promotion.isPromotionTypeIn(promotionType, Promotion.PROMO_TYPES_FIXED_PRICES) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS)) {
            return true;
        } else if (Promotion.isPromotionTypeIn(promotionType, Promotion.PROMO_TYPES_FIXED_PERCENTS) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)) {
            return false;

        } else if (Promotion.isPromotionTypeIn(promotionType, Promotion.PROMO_TYPES_FIXED_PERCENTS) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS)) {
            if (promotion.getDiscount() != null) {
                return getMaxDiscount().compareTo(promotion.getDiscount()) >= 0;
            }
        } else if (Promotion.isPromotionTypeIn(promotionType, Promotion.PROMO_TYPES_FIXED_PRICES) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)) {
            // Example: current action price 80 and new fixed price 90 give true, so the line keeps
            // its promotion.
            if (promoProduct != null && promoProduct.getFixedPrice() != null && getActionPrice() != null) {
                return getActionPrice().compareTo(promoProduct.getFixedPrice()) <= 0;
            }
        }
        return false;
    }

    public void refreshPriceByQuantity() {
        if (!refreshActionsByQuantityChange) {
            return;
        }
        AbsPrice previousPriceInList = getPriceInList();

        // The walk stops at the first tier above the quantity, so it relies on prices ordered by
        // ascending sell quantity; a quantity below every tier still gets the first tier. Example:
        // tiers 1, 10 and 50 with quantity 12 select tier 10.
        if (getPrices().size() > 0) {
            AbsPrice closestPrice = getPrices().get(0);
            for (AbsPrice price : getPrices()) {
                if (price.getSellQuantity().compareTo(quantity) <= 0) {
                    closestPrice = price;
                } else {
                    break;
                }
            }if (order == null) {
                priceInList = new OrderPrice((Price) closestPrice);
            } else  {
                // The tier is wrapped in a new OrderPrice, tagged with the document id once an
                // order is attached.
                priceInList = new OrderPrice((Price) closestPrice, order.getDocumentId());
            }
        }

        // The agent price is tied to one tier price: it is dropped when the tier price changes,
        // with scale-sensitive equals, or when a tier is assigned for the first time.
        if (previousPriceInList != null && getPriceInList() != null && !previousPriceInList.getPrice().equals(getPriceInList().getPrice())) {
            agentPrice = null;
        } else if (previousPriceInList == null && getPriceInList() != null) {
            agentPrice = null;
        }

        if (promotionUtils != null) {
            // Runs after the tier is chosen so that the finder sees the new quantity and price; it
            // may call back into onPromotionChanged before the discount is spread.
            promotionUtils.onQuantityChanged();
        }
        setDiscountForAllAvailableProducts();
    }

    @Override
    public void onPromotionChanged(Promotion promotion) {
        // A first promotion is activated, takes the discount from a sibling running it and
        // spreads; a different one replaces the current promotion and spreads without copying a
        // discount; the same one changes nothing.
        if (promotion != null) {
            if (activePromotion == null) {
                setActivePromotion(promotion);
                setPromoDiscountFromOtherProduct(promotion);
                setPromotionForAllAvailableProducts(promotion);
            } else if (activePromotion != null && !activePromotion.equals(promotion)) {
                setActivePromotion(promotion);
                setPromotionForAllAvailableProducts(promotion);
            }
            
        } else {
            // Must run before setActivePromotion(null), because it needs the promotion that is
            // about to be cleared.
            unsetPromotionForAllAvailableProductsThatPromoIsNoLongerValid(activePromotion);
            setActivePromotion(null);
        }
    }

    /**
     * Zero is allowed as is; other values are raised to the minimum and capped at maxQuantity
     * rounded down by the active pack size. Utils.roundDown returns a double, so the cap is
     * rebuilt with BigDecimal.valueOf.
     */
    private BigDecimal checkQuantity(BigDecimal quantity) {
        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            return quantity;
        }
        // check if quantity is less than min
        final BigDecimal minSizesQuantity = getMinPackSizesQuantity();
        if (quantity.compareTo(minSizesQuantity) < 0) {
            return minSizesQuantity;
        }
        // check if quantity is more than max and round it down based on active pack size value
        final BigDecimal round = BigDecimal.valueOf(Utils.roundDown(maxQuantity, getActivePackSizeValue()));
        if (quantity.compareTo(round) > 0) {
            return round;
        }
        // quantity is valid, return original quantity
        return quantity;
    }

    private BigDecimal getActivePackSizeValue() {
        final PackSize activePackSize = getActivePackSize();
        // With no active pack size, the step is one unit.
        return (activePackSize != null) ? activePackSize.getPackSize() : BigDecimal.ONE;
    }

    public static BigDecimal round(BigDecimal quantity, int decimalPlaces, boolean roundUp) {
        // ROUND_UP moves away from zero (3.2 gives 4, -3.2 gives -4); ROUND_DOWN truncates (3.8
        // gives 3).
        return quantity.setScale(decimalPlaces, roundUp ? BigDecimal.ROUND_UP : BigDecimal.ROUND_DOWN);
    }

    /**
     * @return the higher value between the quantity left to LimitQuantity and to MinQuantity
     */
    public BigDecimal getHighestQuantityLimitLeft(Promotion promotion) {
        PromoProduct realPromoProduct = promotion.getValidPromoProductByProductFromPromoProducts(this);
        BigDecimal soloQuantityLimit = BigDecimal.ZERO;
        BigDecimal soloMinQuantity = BigDecimal.ZERO;

        // promotion limit 1 is a limit by quantity
        if (promotion.getPromotionLimit() == 1
                && promotion.getLimitQuantity() != null && promotion.getLimitQuantity().compareTo(BigDecimal.ZERO) > 0) {
            // Counts against the whole order's quantity for this promotion. Example: limit 20 with
            // 12 ordered leaves 8; a minimum of 5 leaves -7, so 8 is returned, and 0 results when
            // neither rule applies.
            soloQuantityLimit = promotion.getLimitQuantity().subtract(order.getTotalQuantity(promotion, this));
        }

        if (realPromoProduct != null && realPromoProduct.getMinQuantity() != null && realPromoProduct.getMinQuantity().compareTo(BigDecimal.ZERO) > 0) {
            soloMinQuantity = realPromoProduct.getMinQuantity().subtract(order.getTotalQuantity(promotion, this));
        }
        return soloQuantityLimit.compareTo(soloMinQuantity) <= 0? soloMinQuantity : soloQuantityLimit;
    }

    /**
     * @return the higher value between the sum left to LimitSum and MinSum
     */
    public BigDecimal getHighestSumLimitLeft(Promotion promotion) {
        PromoProduct realPromoProduct = promotion.getValidPromoProductByProductFromPromoProducts(this);
        BigDecimal soloSumLimit = BigDecimal.ZERO;
        BigDecimal soloMinSum = BigDecimal.ZERO;
        // promotion limit 2 is a limit by sum
        if (promotion.getPromotionLimit() == 2 && promotion.getLimitSum() != null && promotion.getLimitSum().compareTo(BigDecimal.ZERO) > 0) {
            // The limit counts the whole order's undiscounted sum, while the minimum below counts
            // only this line. Example: minimum 500 with an own total of 350 leaves 150.
            soloSumLimit = promotion.getLimitSum().subtract(order.getTotalSumWithoutDiscountForAvailable(promotion, this));
        }
        if (realPromoProduct != null && realPromoProduct.getMinSum() != null && realPromoProduct.getMinSum().compareTo(BigDecimal.ZERO) > 0) {
            soloMinSum = realPromoProduct.getMinSum().subtract(getTotalSumWithoutDiscount());
        }
        return soloSumLimit.compareTo(soloMinSum) <= 0? soloMinSum : soloSumLimit;
    }

    /**
     * @return  Highest limit of sum regarding price. Amount, that should ba added to reach the desired sum
     */
    public BigDecimal getHighestSumLimitLeft(Promotion promotion, AbsPrice price) {
        PromoProduct realPromoProduct = promotion.getValidPromoProductByProductFromPromoProducts(this);
        BigDecimal soloSumLimit = BigDecimal.ZERO;
        BigDecimal soloMinSum = BigDecimal.ZERO;

        if (promotion.getPromotionLimit() == 2 && promotion.getLimitSum() != null) {
            // Swaps this line's current total for the candidate tier sum. Example: limit 1000,
            // order total 700 including an own 200, tier sum 300 give 1000 - 700 - 300 + 200 =
            // 200. Unlike the other overload, the limits apply whenever they are non-null.
            soloSumLimit = promotion.getLimitSum().subtract(order.getTotalSumWithoutDiscountForAvailable(promotion, this)).subtract(price.getSum()).add(getTotalSumWithoutDiscount());
        }
        if (realPromoProduct != null && realPromoProduct.getMinSum() != null) {
            soloMinSum = realPromoProduct.getMinSum().subtract(price.getSum());
        }
        return soloSumLimit.compareTo(soloMinSum) <= 0? soloMinSum : soloSumLimit;
    }

    public AbsPrice getPriceByQuantity(BigDecimal quantity) {
        AbsPrice closestPrice = null;
        for (AbsPrice price : getPrices()) {
            // Since && binds before ||, the first price is always taken, and later ones replace it
            // only when they are within the quantity and higher. Example: tiers 1, 10 and 50 with
            // quantity 0.5 still return tier 1; null results only for an empty list.
            if (closestPrice == null || price.getSellQuantity().compareTo(quantity) <= 0 && price.getSellQuantity().compareTo(closestPrice.getSellQuantity()) > 0) {
                closestPrice =  price;
            } else if (closestPrice != null && price.getSellQuantity().compareTo(quantity) > 0) {
                break;
            }
        }
        return closestPrice;
    }

    /**
     * Ensures at least one pack size exists, creating the PriceListProduct if needed, so the
     * pack-size steps always have a value.
     */
    public void addUnitPackSize() {
        if (priceListProduct == null) {
            priceListProduct = new PriceListProduct();
        }
        if (priceListProduct.getPackSizes().size() == 0) {
            priceListProduct.getPackSizes().add(PackSize.getUnitPackSize());
        }
    }

    /**
     * Needs a non-null priceListProduct. When nothing is checked, every default entry becomes
     * checked, not just the first.
     */
    public void checkDefaultPackSize() {
        for (PackSize packSize : priceListProduct.packSizes) {
            if (packSize.isChecked()) {
                return;
            }
        }
        for (PackSize packSize : priceListProduct.packSizes) {
            if (packSize.isDefault()) {
                packSize.setChecked(true);
            }
        }
    }

    /**
     * Finds the smallest quantity not below the given one that can be composed of the pack sizes
     */
    public BigDecimal findClosestBiggestValuesFromPackSizes(BigDecimal quantity) {
        if (priceListProduct != null && priceListProduct.getPackSizes().size() > 0) {

            // If any pack size has a fraction, all sizes and the quantity are scaled by 100 to
            // work in integers; the int casts drop anything beyond two decimals.
            int osobFactor = 1;
            for (PackSize packSize : priceListProduct.getPackSizes()) {
                if (packSize.getPackSize().doubleValue() % 1 != 0) {
                    osobFactor = 100;
                    break;
                }
            }

            int[] packSizesMass = new int[priceListProduct.getPackSizes().size()];
            int z = 0;
            for (PackSize packSize : priceListProduct.getPackSizes()) {
                packSizesMass[z] = (int) (packSize.getPackSize().doubleValue() * osobFactor);
                z++;
            }

            int resultKnapsack = 0;
            int w = (int) (quantity.doubleValue() * osobFactor);
            // Raises the capacity one unit at a time, starting at the scaled quantity, until
            // Utils.unboundedKnapsack returns at least that scaled quantity; the result is then
            // scaled back.
            while (resultKnapsack < (int) (quantity.doubleValue() * osobFactor)) {
                resultKnapsack = Utils.unboundedKnapsack(packSizesMass, w);
                w++;
            }
            String quantityFormatted = Utils.getInstance().formatQuantity(resultKnapsack / (double) osobFactor);

            return new BigDecimal(quantityFormatted);
        } else {
            return quantity;
        }
    }

    /**
     * Every promotion with a conf sales point is flagged as activated and agent-enabled. The saved
     * discount keeps the current discount for the active promotion, so the agent's choice
     * survives, and uses the sales point's discount otherwise; setActivePromotion later restores
     * it.
     */
    public void enableAgentPromotionsByConfSalesPoints() {
        if (promotions == null) {
            return;
        }
        for (Promotion promotion : promotions) {
            if (promotion.getConfSalesPoint() != null) {
                promotion.getPromoStateHolder().setActivatedByConfSalesPoint(true);
                promotion.getPromoStateHolder().setEnabledByAgent(true);
                if (promotion.getConfSalesPoint().getDiscount() != null) {
                    if (activePromotionId != null && promotion.getPromotionId().equals(activePromotionId)) {
                        promotion.getPromoStateHolder().setSavedDiscountState(discount);
                    } else {
                        promotion.getPromoStateHolder().setSavedDiscountState(promotion.getConfSalesPoint().getDiscount());
                    }
                }
            }
        }
    }

    /**
     * The value is stored on the active promotion's state holder, so switching to another
     * promotion and back restores it for agent percent promotions.
     */
    private void saveDiscountStateForPromotion(BigDecimal discount) {
        if (activePromotion != null) {
            activePromotion.getPromoStateHolder().setSavedDiscountState(discount);
        }
    }
}
