/*
 * Represents one product line of an order, built from a catalog product: it keeps a quantity tied
 * to pack sizes and a minimum order quantity, picks a tiered list price by that quantity, and
 * applies a percent discount held between a min and max bound. One active promotion at a time can
 * replace the price with a fixed price or set the discount bounds, and the price resolves in this
 * order: agent price, fixed promotion price, action price, list price. Quantity and discount
 * mutators end in refreshPriceByQuantity, which re-picks the tier price, drops the agent price
 * when that tier price changes, notifies the ValidPromotionFinder and pushes the discount to
 * sibling lines on the same promotion. The finder calls back onPromotionChanged, which activates
 * or drops the promotion here and on the sibling lines taken from the Order in setOrder. Setting
 * isLockedForPromoProductsRefreshing on a sibling while it is being updated stops that sibling
 * from pushing the change back.
 */
package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.data.dao.tables.OrderProductTable;
import net.jalraro.eorder2.util.BigDecimalUtils;
import net.jalraro.eorder2.util.NumberUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ValidPromotionFinder;

public class OrderProduct extends AbsProduct implements OrderProductTable, ValidPromotionFinder.OnPromotionChangedListener, DocumentProduct {
    /**
     * Discounts are percents, as getTotalSum and getPrice divide by 100, so these defaults span 0
     * to 100 percent.
     */
    public static final BigDecimal DEFAULT_MIN_DISCOUNT = new BigDecimal(0);
    public static final BigDecimal DEFAULT_MAX_DISCOUNT = new BigDecimal(100);

    /**
     * Supplies the document id for OrderPrice and the order-wide totals for promotion limits;
     * getPromotions and the limit methods dereference it, so it must be set before they run.
     */
    private Order order;
    /**
     * A new line starts at one unit; setQuantity or setPureQuantity replace it.
     */
    private BigDecimal quantity = new BigDecimal(1);
    private BigDecimal discount = new BigDecimal(0);
    private BigDecimal totalSum = new BigDecimal(0);
    /**
     * Bounds used to clamp discount; removeDiscount sets the max to zero and setActivePromotion
     * widens or pins both for percent promotions.
     */
    private BigDecimal maxDiscount = DEFAULT_MAX_DISCOUNT;
    private BigDecimal minDiscount = DEFAULT_MIN_DISCOUNT;
    /**
     * Tier price chosen by refreshPriceByQuantity; getSpecialPrice and getBasePrice fall back to
     * it and dereference it, so a refresh must run before they do.
     */
    private OrderPrice priceInList;
    private long orderProductId;
    private boolean persistent;
    /**
     * The active promotion, its id, promo product, actionPrice and promotionType are cleared
     * together by resetActivePromotion.
     */
    private Promotion activePromotion;
    private String activePromotionId;
    private PromoProduct activePromoProduct;
    /**
     * Promotional unit price; filled from the promo product's fixed price when a fixed-price
     * promotion is active and used by getSpecialPrice when no agent price is set.
     */
    private BigDecimal actionPrice;
    private ValidPromotionFinder promotionUtils;
    /**
     * Lines of the same order, shared with the Order; the propagation loops skip the entry equal
     * to this line where they must not act on it.
     */
    private List<OrderProduct> orderProducts;
    /**
     * Type copied from the active promotion, zero when none; isHaveBetterPromotion compares it
     * with a candidate.
     */
    private int promotionType;
    /**
     * Promotion the user chose, kept apart from the active one: applyPromotion sets it without
     * activating anything.
     */
    private String selectedPromotionId;
    /**
     * Manually entered price that takes precedence over every other price in getSpecialPrice;
     * refreshPriceByQuantity clears it when the tier price changes.
     */
    private BigDecimal agentPrice;
    private String comment;
    private String responseMessage;

    private String tag;

    /**
     * Set by another line while it updates this one so that this line's refresh does not spread
     * the same change back to the rest of the order.
     */
    public boolean isLockedForPromoProductsRefreshing = false;

    public OrderProduct() {

    }

    /**
     * Copies the catalog fields by reference, so collections such as prices, categories and
     * catalogIds are shared with the source product rather than copied.
     */
    public OrderProduct(Product product) {
        this.productId = product.productId;
        this.barcode = product.barcode;
        this.description = product.description;
        this.imageUrl = product.imageUrl;
        this.unit = product.unit;
        this.primeCost = product.primeCost;
        this.weight = product.weight;
        this.volume = product.volume;
        this.categories = product.categories;
        this.name = product.name;
        this.catalogIds = product.catalogIds;
        this.hiden = product.hiden;
        this.prices = product.prices;
        this.vatPercent = product.vatPercent;
        this.stock = product.stock;
        this.realPackSize = product.realPackSize;
        this.priceListProduct = product.priceListProduct;
        this.imageLocation = product.imageLocation;
        this.supplierCode = product.supplierCode;
        this.vendor = product.vendor;
        this.manufacturer = product.manufacturer;
        this.manufacturerCode = product.manufacturerCode;
        this.brand = product.brand;
        this.relativeUnit = product.relativeUnit;
        this.relativeCoefficient = product.relativeCoefficient;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The listener is registered before onQuantityChanged runs, so any promotion change that call
     * reports reaches onPromotionChanged on this line; the cleaned promotion list is read
     * afterwards.
     */
    public void setValidPromotionFinder(ValidPromotionFinder promotionUtils) {
        this.promotionUtils = promotionUtils;
        if (promotionUtils != null) {
            promotionUtils.setOnPromotionChangedListener(this);
            promotionUtils.onQuantityChanged();
            setPromotions(promotionUtils.getCleanedPromotions());
        }
    }

    public BigDecimal getAgentPrice() {
        return this.agentPrice;
    }

    public void setAgentPrice(BigDecimal agentPrice) {
        this.agentPrice = agentPrice;
    }

    /**
     * Returns the first checked pack size, otherwise the first one marked default, otherwise null;
     * null also results when there is no price-list product or it has no pack sizes, and callers
     * doing pack arithmetic must cope with that.
     */
    public PackSize getActivePackSize() {
        if (this.priceListProduct == null) {
            return null;
        }
        if (this.priceListProduct.getPackSizes().size() == 0) {
            return null;
        }
        for (PackSize packSize : this.priceListProduct.getPackSizes()) {
            if (packSize.isChecked()) {
                return packSize;
            }
        }
        for (PackSize packSize : this.priceListProduct.getPackSizes()) {
            if (packSize.isDefault()) {
                return packSize;
            }
        }
        return null;
    }

    /**
     * Works like a radio group: only entries equal to the argument stay checked, and an argument
     * not in the list leaves all of them unchecked.
     */
    public void checkPackSize(PackSize packSize) {
        if (this.priceListProduct == null) {
            return;
        }
        if (this.priceListProduct.getPackSizes().size() == 0) {
            return;
        }
        for (PackSize pSize : this.priceListProduct.getPackSizes()) {
            if (pSize.equals(packSize)) {
                pSize.setChecked(true);
            } else {
                pSize.setChecked(false);
            }
        }
    }

    /**
     * Matches with BigDecimal.equals, which also compares scale, so a value of 1 does not match a
     * pack size of 1.0; if several pack sizes share the value, only the first is checked.
     */
    public void checkPackSizeByValue(BigDecimal packSizeValue) {
        if (packSizeValue == null) {
            return;
        }
        if (this.priceListProduct == null) {
            return;
        }
        if (this.priceListProduct.getPackSizes().size() == 0) {
            return;
        }
        boolean checked = false;
        for (PackSize pSize : this.priceListProduct.getPackSizes()) {
            if (pSize.getPackSize().equals(packSizeValue) && checked == false) {
                pSize.setChecked(true);
                checked = true;
            } else {
                pSize.setChecked(false);
            }
        }
    }

    /**
     * Unchecks every other pack size but leaves the given one's checked state as it was.
     */
    public void uncheckPackSizesExcept(PackSize exception) {
        if (this.priceListProduct == null) {
            return;
        }
        if (this.priceListProduct.getPackSizes().size() == 0) {
            return;
        }
        for (PackSize pSize : this.priceListProduct.getPackSizes()) {
            if (!pSize.equals(exception)) {
                pSize.setChecked(false);
            }
        }
    }

    public int getPromotionType() {
        return this.promotionType;
    }

    public void setPromotionType(int promotionType) {
        this.promotionType = promotionType;
    }

    public String getSelectedPromotionId() {
        return this.selectedPromotionId;
    }

    public void setSelectedPromotionId(String selectedPromotionId) {
        this.selectedPromotionId = selectedPromotionId;
    }

    /**
     * Steps down by one active pack; a result below the minimum order quantity drops the line to
     * zero instead. Example: quantity 12, pack 6, minimum 4 gives 6; quantity 6 gives 0. An active
     * pack size must exist.
     */
    public void decreaseQuantity() {
        BigDecimal change = this.getActivePackSize().getPackSize();
        if (this.quantity.subtract(change).compareTo(this.getMinOrderQuantity()) < 0) {
            this.quantity = BigDecimal.ZERO;
        } else {
            this.quantity = checkQuantity(this.quantity.subtract(change));
        }
        this.refreshPriceByQuantity();
    }

    /**
     * From zero the line jumps to the smallest whole-pack quantity that meets the minimum, passed
     * through Utils.roundUp and formatQuantity; otherwise it adds one pack and checkQuantity lifts
     * the result to the minimum. Example: minimum 5, pack 6 gives 6 on the first press.
     */
    public void increaseQuantity() {

        BigDecimal change = this.getActivePackSize().getPackSize();

        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal newQuantity = getMinPackSizeQuantity();
            if (quantity.compareTo(newQuantity) < 0)
                quantity = newQuantity;
            double d = Utils.roundUp(quantity, change);
            String formattedValue = Utils.getInstance().formatQuantity(d);
            quantity = new BigDecimal(formattedValue);
        } else {
            this.quantity = checkQuantity(this.quantity.add(change));
        }

        this.refreshPriceByQuantity();
    }

    @Override
    public BigDecimal getQuantity() {
        return this.quantity;
    }

    /**
     * Falls back to a pack size of one when no pack size is active; zero passes through unchanged
     * so a line can be emptied.
     */
    public void setQuantity(BigDecimal quantity) {

        BigDecimal packSize;
        PackSize myPackSize = this.getActivePackSize();
        if (myPackSize == null)
            packSize = BigDecimal.ONE;
        else
            packSize = myPackSize.getPackSize();

        // A nonzero quantity under the minimum is raised to the minimum order quantity, or to one
        // pack when a pack is at least the minimum. Example: minimum 5, pack 2, input 3 gives 5;
        // with pack 6 it gives 6.
        if (quantity != null && quantity.compareTo(BigDecimal.ZERO) != 0 && quantity.doubleValue() < this.getMinOrderQuantity().doubleValue()) {
            if (packSize.compareTo(getMinOrderQuantity()) < 0)
                quantity = this.getMinOrderQuantity();
            else
                quantity = packSize;
        }

        // The value goes through Utils.roundUp with the pack size and formatQuantity, then is
        // parsed back, so the stored quantity carries the formatted scale.
        double d = Utils.roundUp(quantity, packSize);
        String formattedValue = Utils.getInstance().formatQuantity(d);
        this.quantity = new BigDecimal(formattedValue);
        this.refreshPriceByQuantity();
    }

    /**
     * Stores the value as given, with no minimum, pack rounding or price refresh, so priceInList
     * keeps its old tier until the next refresh.
     */
    public void setPureQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    /**
     * Loops because the tier price depends on quantity: each pass divides the sum by the current
     * special price, rounds up to whole units and sets that quantity, which may move to another
     * tier; it stops when a pass leaves the special price unchanged. Example: sum 100 at price 10
     * gives 10 units; if 10 units reach a tier priced 8, the next pass gives 12.5, rounded to 13,
     * and a steady price of 8 ends the loop.
     */
    public void setQuantityBySum(BigDecimal sum) {
        BigDecimal quantityBefore = this.getQuantity();
        BigDecimal oldSpecialPrice = null;
        do {
            double quantityD = sum.doubleValue() / this.getSpecialPrice().doubleValue();

            oldSpecialPrice = this.getSpecialPrice();

            if (oldSpecialPrice.doubleValue() > 0)
                this.setQuantity(round(BigDecimal.valueOf(quantityD), 0, true));
        }
        while (!oldSpecialPrice.equals(this.getSpecialPrice()));

        // The result never goes below the whole-unit part of the quantity held before the call; a
        // smaller computed quantity is replaced by the old one.
        if (quantityBefore.longValue() > this.getQuantity().longValue()) {
            this.setQuantity(quantityBefore);
        }
    }

    /**
     * An order with no products keeps the previously held sibling list; only a null order clears
     * both fields.
     */
    public void setOrder(Order order) {
        this.order = order;
        if (order != null && order.getProducts() != null && order.getProducts().size() > 0)
            this.orderProducts = order.getProducts();
        else if (order == null) {
            this.order = null;
            this.orderProducts = null;
        }
    }

    public OrderPrice getPriceInList() {
        return this.priceInList;
    }

    public void setPriceInList(OrderPrice priceInList) {
        this.priceInList = priceInList;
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
     * A non-goodact promotion of type 1 whose promo product has a positive discount overrides and
     * stores that discount; in all other cases the stored value is clamped to the current bounds
     * and returned as a fresh, formatted BigDecimal while the field stays as it is. Example:
     * stored 15 with max 10 returns 10.
     */
    public BigDecimal getDiscount() {
        if (this.getActivePromotion() != null && this.getActivePromotion().getGoodact() == 0 && this.getActivePromoProduct() != null && this.getActivePromoProduct().getDiscount() != null) {
            if (this.getActivePromotion().getPromotionType() == 1 && BigDecimal.ZERO.compareTo(this.getActivePromoProduct().getDiscount()) < 0) {
                this.discount = this.getActivePromoProduct().getDiscount();
                return this.discount;
            }
        }
        if (discount.compareTo(this.getMaxDiscount()) > 0) {
            return new BigDecimal(Utils.getInstance().formatPrice(this.getMaxDiscount()));
        } else if (discount.compareTo(this.getMinDiscount()) < 0) {
            return new BigDecimal(Utils.getInstance().formatPrice(this.getMinDiscount()));
        } else {
            return new BigDecimal(Utils.getInstance().formatPrice(this.discount));
        }
    }

    /**
     * Same clamping as setDiscount but without price refresh or sibling propagation.
     */
    public void setDiscountWithoutRefresh(BigDecimal discount) {
        // Reaching the max exactly stores the max object itself; the saved state lets
        // setActivePromotion restore this value when the promotion is activated again.
        final BigDecimal maxDiscount = this.getMaxDiscount();
        if (discount.compareTo(maxDiscount) >= 0) {
            this.discount = maxDiscount;
        } else {
            if (discount.compareTo(this.getMinDiscount()) <= 0) {
                this.discount = this.getMinDiscount();
            } else {
                this.discount = discount;
            }
        }
        this.saveDiscountStateForPromotion(this.discount);
    }

    /**
     * Clamps the same way, saves the result on the active promotion's state holder, then
     * refreshes, and the refresh copies the discount to sibling lines on the same promotion.
     */
    public void setDiscount(BigDecimal discount) {
        final BigDecimal maxDiscount = this.getMaxDiscount();
        if (discount.compareTo(maxDiscount) >= 0) {
            this.discount = maxDiscount;
        } else {
            if (discount.compareTo(this.getMinDiscount()) <= 0) {
                this.discount = this.getMinDiscount();
            } else {
                this.discount = discount;
            }
        }
        this.saveDiscountStateForPromotion(this.discount);
        this.refreshPriceByQuantity();
    }

    public void decreaseDiscount() {

        // Steps by one percentage point and stops at the min bound, then saves and refreshes like
        // setDiscount.
        if (this.discount.subtract(BigDecimal.ONE).compareTo(this.getMinDiscount()) < 0) {
            this.discount = this.getMinDiscount();
        } else {
            this.discount = this.discount.subtract(BigDecimal.ONE);
        }
        this.saveDiscountStateForPromotion(discount);
        this.refreshPriceByQuantity();
    }

    public void increaseDiscount() {

        final BigDecimal maxDiscount = this.getMaxDiscount();

        // Steps up by one point; reaching or passing the max stores the max.
        if (this.discount.add(BigDecimal.ONE).compareTo(maxDiscount) >= 0) {
            this.discount = maxDiscount;
        } else {
            this.discount = this.discount.add(BigDecimal.ONE);
        }
        this.saveDiscountStateForPromotion(discount);
        this.refreshPriceByQuantity();
    }

    public BigDecimal getTotalSumWithoutDiscount() {
        // Quantity times the tier list price, ignoring discounts and promotions; without a tier
        // price it returns the last stored totalSum.
        if (this.quantity != null && this.getPriceInList() != null) {
            return this.quantity.multiply(this.getPriceInList().getPrice());
        } else {
            return this.totalSum;
        }
    }

    public BigDecimal getTotalSumWithoutDiscountForPrice(AbsPrice price) {
        // The given price must be non-null; a null quantity yields null.
        if (this.quantity != null) {
            return this.quantity.multiply(price.getPrice());
        } else {
            return null;
        }
    }

    /**
     * Caches the result in totalSum; when the special price is null the previous cached value is
     * returned unchanged.
     */
    public BigDecimal getTotalSum() {
        if (this.quantity != null && this.getSpecialPrice() != null) {
            if (this.getDiscount().compareTo(BigDecimal.ZERO) == 0) {//если скидки нет
                totalSum = this.quantity.multiply(this.getSpecialPrice());
            } else { //если скидка есть
                BigDecimal priceT = this.quantity.multiply(this.getSpecialPrice());
                // The one-percent share is divided under DECIMAL32, which keeps seven significant
                // digits. Example: 3 units at 20 with a 10 percent discount gives 60 minus 0.6
                // times 10, which is 54.
                priceT = priceT.subtract(priceT.divide(Utils.BIG_DECIMAL_100, MathContext.DECIMAL32).multiply(this.getDiscount()));

                totalSum = priceT;
            }
        }

        return totalSum;
    }

    public BigDecimal getRoundedTotalSum(BigDecimal sum) {
        return NumberUtils.roundEven(sum);
    }

    public BigDecimal getTotalSumWithVatPercent() {
        return Utils.getPriceWithVatPercent(this.getTotalSum(), vatPercent);
    }

    public BigDecimal getRoundedTotalSumWithVatPercent() {
        BigDecimal priceVat = Utils.getPriceWithVatPercent(this.getTotalSum(), vatPercent);
        return NumberUtils.roundEven(priceVat);
    }

    public void setTotalSum(BigDecimal totalSum) {
        this.totalSum = totalSum;
    }

    /**
     * Unit price after the discount. Example: special price 20 and discount 10 give 20 minus 0.2
     * times 10, which is 18; a negative discount leaves the price as is, and a null price yields
     * zero.
     */
    public BigDecimal getPrice() {
        BigDecimal price = this.getSpecialPrice();

        if (price != null && this.getDiscount().compareTo(DEFAULT_MIN_DISCOUNT) >= 0) {
            price = price.subtract(price.divide(Utils.BIG_DECIMAL_100, MathContext.DECIMAL32).multiply(this.getDiscount()));
        } else if (price != null) {
            //price не меняется
        } else {
            price = BigDecimal.ZERO;
        }
        return price;
    }

    /**
     * Same calculation starting from the special price with the agent price left out.
     */
    public BigDecimal getPriceExcludeAgentPrice() {
        BigDecimal price = this.getSpecialPriceExcludeAgentPrice();

        if (price != null && this.getDiscount().compareTo(DEFAULT_MIN_DISCOUNT) >= 0) {
            price = price.subtract(price.divide(Utils.BIG_DECIMAL_100, MathContext.DECIMAL32).multiply(this.getDiscount()));
        } else if (price != null) {
            //price не меняется
        } else {
            price = BigDecimal.ZERO;
        }
        return price;
    }

    public BigDecimal getPriceWithVatPercent() {
        return Utils.getPriceWithVatPercent(this.getPrice(), vatPercent);
    }

    /**
     * Picks the tier with the largest sell quantity not above the given quantity, whatever the
     * list order, and yields zero when no tier qualifies. Example: tiers at 1 for 10 and at 10 for
     * 8, quantity 7, gives 10.
     */
    public BigDecimal getPriceWithoutDiscountByQuantity(BigDecimal quantity) {
        Price maxPrice = null;
        for (Price price : this.getPrices()) {
            if (price.getSellQuantity().compareTo(quantity) <= 0) {
                if (maxPrice == null) {
                    maxPrice = price;
                } else {
                    if (maxPrice.getSellQuantity().compareTo(price.sellQuantity) < 0) {
                        maxPrice = price;
                    }
                }
            }
        }
        return maxPrice == null ? BigDecimal.valueOf(0) : maxPrice.getPrice();
    }

    /**
     * Minimal order quantity for specific pack size.
     */
    public BigDecimal getMinPackSizeQuantity() {
        // Rounds the minimum order quantity up to whole packs. Example: minimum 5 and pack 2 give
        // 2.5 packs, rounded to 3, so 6; a zero minimum gives one pack. An active pack size must
        // exist.
        BigDecimal minOrderQuantity = this.getMinOrderQuantity();

        PackSize packSize = this.getActivePackSize();

        if (minOrderQuantity.compareTo(BigDecimal.ZERO) == 0) {
            return packSize.getPackSize();
        }
        BigDecimal fullPacksDiv = minOrderQuantity.divide(packSize.getPackSize(), MathContext.DECIMAL128);
        fullPacksDiv = fullPacksDiv.setScale(0, RoundingMode.UP);
        return packSize.getPackSize().multiply(fullPacksDiv, MathContext.DECIMAL128);
    }

    /**
     * Minimal order quantity. It doesn't depend on pack size; it is the higher of
     * PriceListProduct.minOrderQuantity and the sell quantity of the first price.
     */
    @Override
    public BigDecimal getMinOrderQuantity() {
        BigDecimal minOrderQuantity = BigDecimal.ZERO;
        BigDecimal sellQuantity = BigDecimal.ZERO;
        if (priceListProduct != null && priceListProduct.getMinOrderQuantity() != null) {
            minOrderQuantity = priceListProduct.getMinOrderQuantity();
        }
        AbsPrice firstPrice = this.getFirstPrice();

        if (firstPrice != null) {
            sellQuantity = firstPrice.getSellQuantity();
        }

        BigDecimal result = BigDecimalUtils.getHigherValueIgnoreNull(minOrderQuantity, sellQuantity);
        return result;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The discount is set first, so it is clamped to the old bounds and saved on the previously
     * active promotion; setActivePromotion may then zero or pin it, which is the reverse of the
     * ordering in the two-argument setActivePromotion.
     */
    public void setActivePromotionWithoutRefresh(Promotion promotion, BigDecimal discount) {
        this.setDiscountWithoutRefresh(discount);
        this.setActivePromotion(promotion);
    }

    /**
     * The promotion is set before the discount, so the discount is held within the new
     * promotion's range and its saved state goes to the new promotion. Fixed-price promotions
     * zero it, and non-agent percent promotions pin it.
     */
    public void setActivePromotion(Promotion activePromotion, BigDecimal discount) {
        this.setActivePromotion(activePromotion);
        this.setDiscount(discount);
        this.refreshPriceByQuantity();
    }

    public void setActivePromotion(Promotion activePromotion) {
        // Clears the previous promotion fields first; the discount bounds are left alone unless
        // removeDiscount runs, which it does for null and fixed-price promotions so no percent
        // discount stacks on a fixed price.
        this.resetActivePromotion();
        if (activePromotion == null || (activePromotion != null && activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES))) {
            this.removeDiscount();
        }
        // Assigned before the type checks because the agent branch reads this.getActivePromotion()
        // and must see the new promotion.
        this.activePromotion = activePromotion;
        if (activePromotion != null) {
            this.promotionType = activePromotion.getPromotionType();
            this.setActivePromotionId(activePromotion.getPromotionId());
            this.setSelectedPromotionId(this.getActivePromotionId());
            // Uses the promotion's own promo product for this line when the promotion contains it,
            // otherwise the product promoted under this line's product id.
            if (activePromotion.containsProduct(this)) {
                this.activePromoProduct = activePromotion.getValidPromoProductByProductFromPromoProducts(this);
            } else {
                this.activePromoProduct = activePromotion.getPromotedProduct(productId);
            }
            if (activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS)) {
                if (activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)) {
                    // order of the steps below matters
                    if (activePromotion != null && activePromotion.getDiscount() != null && activePromotion.getDiscount().compareTo(BigDecimal.ZERO) > 0) {

                        // Agent percent promotions let the agent choose within zero to the promo
                        // product's discount, or the promotion's discount if the promo product has
                        // none; a saved discount is restored and capped at that max.
                        this.minDiscount = OrderProduct.DEFAULT_MIN_DISCOUNT;
                        if (this.getActivePromotion() != null && this.getActivePromotion().getActivePromoProduct() != null && this.getActivePromotion().getActivePromoProduct().getDiscount() != null) {
                            this.maxDiscount = this.getActivePromotion().getActivePromoProduct().getDiscount();
                        } else {
                            this.maxDiscount = activePromotion.getDiscount();
                        }
                        if (activePromotion.getPromoStateHolder().getSavedDiscountState() != null) {
                            this.discount = activePromotion.getPromoStateHolder().getSavedDiscountState();
                        }
                        if (this.discount.compareTo(this.maxDiscount) > 0)
                            this.discount = this.maxDiscount;
                    } else {
                        this.removeDiscount();
                    }
                } else {
                    // Non-agent percent promotions pin min, max and the discount to the
                    // promotion's value, so setDiscount cannot move it.
                    if (activePromotion != null && activePromotion.getDiscount() != null && activePromotion.getDiscount().compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal discount = activePromotion.getDiscount();
                        this.minDiscount = discount;
                        this.maxDiscount = discount;
                        this.discount = discount;
                    }
                }
            } else if (activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)) {
                // Only a positive fixed price becomes the action price; otherwise the price falls
                // back as in getSpecialPrice.
                if (this.activePromoProduct != null && this.activePromoProduct.getFixedPrice() != null && this.activePromoProduct.getFixedPrice().compareTo(BigDecimal.ZERO) > 0) {
                    this.actionPrice = this.activePromoProduct.getFixedPrice();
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

    @Override
    public BigDecimal getSpecialPrice() {
        // Resolution order is agent price, fixed promotion price, stored action price, then tier
        // list price; the fixed-price branch also writes actionPrice as a side effect. The last
        // branch requires priceInList to be set.
        if (this.agentPrice != null) {
            return this.agentPrice;
        } else if (this.getActivePromotion() != null && this.getActivePromotion().isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES) && this.getActivePromoProduct() != null && this.getActivePromoProduct().getFixedPrice() != null) {
            this.actionPrice = this.getActivePromoProduct().getFixedPrice();
            return this.getActivePromoProduct().getFixedPrice();
        } else if (this.getActionPrice() != null) {
            return this.getActionPrice();
        } else {
            return this.getPriceInList().getPrice();
        }
    }

    public BigDecimal getSpecialPriceExcludeAgentPrice() {
        if (this.getActivePromotion() != null && this.getActivePromotion().isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES) && this.getActivePromoProduct() != null && this.getActivePromoProduct().getFixedPrice() != null) {
            this.actionPrice = this.getActivePromoProduct().getFixedPrice();
            return this.getActivePromoProduct().getFixedPrice();
        } else if (this.getActionPrice() != null) {
            return this.getActionPrice();
        } else {
            return this.getPriceInList().getPrice();
        }
    }

    /**
     * For non-goodact promotions of type 1 or 2 with a positive promo product discount, that
     * discount is the max; otherwise a percent promotion's own discount is; each branch also
     * stores the max it returns.
     */
    public BigDecimal getMaxDiscount() {
        if (this.getActivePromotion() != null && this.getActivePromotion().getGoodact() == 0 && this.getActivePromoProduct() != null && this.getActivePromoProduct().getDiscount() != null) {
            if ((this.getActivePromotion().getPromotionType() == 1 || this.getActivePromotion().getPromotionType() == 2) && BigDecimal.ZERO.compareTo(this.getActivePromoProduct().getDiscount()) < 0) {
                this.maxDiscount = this.getActivePromoProduct().getDiscount();
                return this.getActivePromoProduct().getDiscount();
            }
        }
        if (this.activePromotion != null && this.activePromotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS) && this.getActivePromotion().getDiscount() != null) {
            this.maxDiscount = this.getActivePromotion().getDiscount();
            return this.getActivePromotion().getDiscount();
        } else {
            return this.maxDiscount;
        }
    }

    public BigDecimal getMinDiscount() {
        return this.minDiscount;
    }

    /**
     * True when any of these holds: a positive discount, an active promotion, an action price, or
     * a positive agent price.
     */
    public boolean isSpecialPrice() {
        if (this.getDiscount().doubleValue() > 0) {
            return true;
        } else if (this.getActivePromotion() != null) {
            return true;
        } else if (this.getActionPrice() != null) {
            return true;
        } else return this.getAgentPrice() != null && this.getAgentPrice().compareTo(BigDecimal.ZERO) > 0;
    }

    public String getActivePromotionId() {
        return activePromotionId;
    }

    public void setActivePromotionId(String activePromotionId) {
        this.activePromotionId = activePromotionId;
    }

    @Override
    public List<Promotion> getPromotions() {
        // The parent getter is called first, then each agent-type promotion that the order has
        // activated or selected is marked as enabled by the agent; every call repeats this
        // marking, so the order must be set.
        super.getPromotions();

        for (Promotion promotion : this.promotions) {
            if (this.order.isPromotionActivated(promotion.getPromotionId()) || this.order.isPromotionSelected(promotion.getPromotionId())) {
                if (promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)) {
                    promotion.getPromoStateHolder().setEnabledByAgent(true);
                }
            }
        }
        return this.promotions;
    }

    /**
     * Returns the first promotion with the given id, or null; going through getPromotions also
     * applies its agent marking.
     */
    public Promotion getPromotion(String promotionId) {
        for (Promotion promotion : this.getPromotions()) {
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

    /**
     * Going through getPromotions, this also marks the order's activated or selected agent
     * promotions before checking them.
     */
    public boolean isAgentEnabledPromotions() {
        for (Promotion promotion : this.getPromotions()) {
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

    public BigDecimal getQuantityBySum(BigDecimal sum) {
        // Uses only the tier list price, with no discount or promotion, divided to seven
        // significant digits and passed to Utils.round with scale zero and the round-up flag.
        BigDecimal quantity = sum.divide(priceInList.getPrice(), MathContext.DECIMAL32);
        return Utils.round(quantity, 0, true);
    }

    public void cancelPromotion(Promotion promotion) {
        if (promotion == null) {
            return;
        }
        // Clears the promotion on every line where it is active, this one included, before
        // disabling the agent flag and resetting this line.
        this.unsetPromotionForAllAvailableProducts(promotion, true);
        promotion.getPromoStateHolder().setEnabledByAgent(false);
        this.setSelectedPromotionId(null);
        this.setActivePromotion(null);
        // Re-setting the same quantity reapplies the minimum and pack rules and refreshes the
        // price, which notifies the finder.
        this.setQuantity(this.getQuantity());
    }

    /**
     * Activation is not done here: the previous promotion is cancelled, the new one is recorded as
     * selected and agent-enabled, and the refresh notifies the finder, which decides through
     * onPromotionChanged.
     */
    public void applyPromotion(Promotion promotion) {
        if (this.activePromotion != null) {
            this.cancelPromotion(this.activePromotion);
        }
        this.setSelectedPromotionId(promotion.getPromotionId());
        if (promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)) {
            promotion.getPromoStateHolder().setEnabledByAgent(true);
        }
        this.refreshPriceByQuantity();
    }

    /**
     * Leaves the discount, its bounds and selectedPromotionId untouched; callers clear those
     * separately.
     */
    private void resetActivePromotion() {
        this.actionPrice = null;
        this.activePromotion = null;
        this.activePromoProduct = null;
        this.activePromotionId = null;
        this.promotionType = 0;
    }

    /**
     * A max of zero makes setDiscount clamp any later value to zero until a promotion raises the
     * bound or getMaxDiscount supplies one.
     */
    private void removeDiscount() {
        this.minDiscount = DEFAULT_MIN_DISCOUNT;
        this.maxDiscount = BigDecimal.ZERO;
        this.discount = BigDecimal.ZERO;
    }

    /**
     * Raises the agent price to the floor from getBottomPrice(false) when it is lower; with no
     * floor the input is returned as is. Example: floor 8 and input 7 give 8.
     */
    public BigDecimal getValidAgentPrice(BigDecimal agentPrice) {
        BigDecimal lowestPrice = this.getBottomPrice(false);
        if (lowestPrice == null) return agentPrice;
        if (agentPrice.compareTo(lowestPrice) < 0) {
            return lowestPrice;
        } else {
            return agentPrice;
        }
    }

    public boolean isPromoValidForPrice(Promotion promotion, AbsPrice firstPrice) {
        // Tests a candidate price tier rather than the current quantity: the remaining sum must be
        // covered and the remaining quantity must not exceed the tier's sell quantity.
        if (isPromoMinSumSoloValid(promotion, firstPrice) && isPromoMinQuantitySoloValid(promotion, firstPrice)) {
            return true;
        }
        return false;
    }

    /**
     * The quantity still missing for the promotion must fit within the sell quantity of the
     * candidate tier.
     */
    private boolean isPromoMinQuantitySoloValid(Promotion promotion, AbsPrice firstPrice) {
        if (getHighestQuantityLimitLeft(promotion).compareTo(firstPrice.getSellQuantity()) <= 0)
            return true;
        return false;
    }

    private boolean isPromoMinSumSoloValid(Promotion promotion, AbsPrice firstPrice) {
        if (this.getHighestSumLimitLeft(promotion, firstPrice).compareTo(BigDecimal.ZERO) <= 0)
            return true;
        return false;
    }

    public boolean isPromoValidForPrice2(Promotion promotion, AbsPrice firstPrice) {
        if (isPromoMinSumSoloValid(promotion, firstPrice) && isPromoMinQuantitySoloValid(promotion, firstPrice)) {
            return true;
        }
        return false;
    }

    /**
     * Checks only this line's current quantity against the promoted product's minimum; a missing
     * product or minimum counts as satisfied.
     */
    private boolean isPromoMinQuantitySoloValid(Promotion promotion) {
        PromoProduct promoProduct = promotion.getPromotedProduct(this.productId);
        return promoProduct == null || promoProduct.getMinQuantity() == null || promoProduct.getMinQuantity().compareTo(this.getQuantity()) <= 0;
    }

    /**
     * Looks up the promo product differently from the quantity check and compares its minimum sum
     * with this line's undiscounted total, with a missing product or minimum counting as
     * satisfied.
     */
    private boolean isPromoMinSumSoloValid(Promotion promotion) {

        PromoProduct promoProduct = promotion.getValidPromoProductByProductFromPromoProducts(this);

        return promoProduct == null || promoProduct.getMinSum() == null || promoProduct.getMinSum().doubleValue() <= this.getTotalSumWithoutDiscount().doubleValue();
    }

    public boolean isPromoValid(Promotion promotion) {
        // Per-line test only; isPromotionCanBeActivated adds the order-wide limits.
        if (this.isPromoMinSumSoloValid(promotion) && this.isPromoMinQuantitySoloValid(promotion)) {
            return true;
        }
        return false;
    }

    /**
     * Both the quantity and sum shortfalls, which include order-wide limits, must be zero or
     * negative.
     */
    public boolean isPromotionCanBeActivated(Promotion promotion) {
        BigDecimal quantityLeft = findQuantityLeftForPromotionToBeValid(promotion);
        BigDecimal sumLeft = this.findSumLeftForPromotionToBeValid(promotion);
        boolean quantityValid = quantityLeft.compareTo(BigDecimal.ZERO) <= 0;
        boolean sumValid = sumLeft.compareTo(BigDecimal.ZERO) <= 0;
        return quantityValid && sumValid;
    }

    private BigDecimal findQuantityLeftForPromotionToBeValid(Promotion promotion) {
        return this.getHighestQuantityLimitLeft(promotion);
    }

    private BigDecimal findSumLeftForPromotionToBeValid(Promotion promotion) {
        return this.getHighestSumLimitLeft(promotion);
    }

    /**
     * Copies the discount from the first other line already on this promotion so a line joining it
     * takes the same percent; setDiscount clamps it to this line's bounds and refreshes.
     */
    private void setPromoDiscountFromOtherProduct(Promotion promotion) {
        if (orderProducts != null) {
            for (OrderProduct orderProduct : orderProducts) {
                if (!orderProduct.equals(this)) {
                    if (orderProduct.getActivePromotionId() != null && orderProduct.getActivePromotionId().equals(promotion.getPromotionId())) {
                        this.setDiscount(orderProduct.getDiscount());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Skipped while this line is itself locked, since another line is driving it; each other line
     * that can take the promotion, meets its minimums and has nothing better gets it with this
     * line's discount.
     */
    private void setPromotionForAllAvailableProducts(Promotion promotion) {
        if (!isLockedForPromoProductsRefreshing && orderProducts != null) {
            for (OrderProduct orderProduct : orderProducts) {
                if (!orderProduct.equals(this)) {

                    // Locked around the call so the sibling's setDiscount refresh does not spread
                    // the promotion or discount back.
                    orderProduct.isLockedForPromoProductsRefreshing = true;
                    if (promotion.isAvailableForProduct(orderProduct) && orderProduct.isPromoValid(promotion) && !orderProduct.isHaveBetterPromotion(promotion)) {
                        orderProduct.setActivePromotion(promotion, this.getDiscount());
                    }

                    orderProduct.isLockedForPromoProductsRefreshing = false;
                }
            }
        }
    }

    /**
     * Pushes this line's discount to other lines already on the same promotion, under the same
     * lock, so all lines of an agent promotion share one percent.
     */
    private void setDiscountForAllAvailableProducts() {
        if (!isLockedForPromoProductsRefreshing && activePromotion != null) {
            if (orderProducts != null) {
                for (OrderProduct orderProduct : orderProducts) {
                    if (!orderProduct.equals(this)) {

                        orderProduct.isLockedForPromoProductsRefreshing = true;
                        if (activePromotion.isAvailableForProduct(orderProduct) && orderProduct.isPromoValid(activePromotion) && orderProduct.getActivePromotionId() != null && orderProduct.getActivePromotionId().equals(activePromotion.getPromotionId())) {
                            orderProduct.setDiscount(this.getDiscount());
                        }
                        orderProduct.isLockedForPromoProductsRefreshing = false;
                    }
                }
            }
        }
    }

    /**
     * Marks the selection only, with no validity check or activation.
     */
    public void setSelectedPromotionForAllAvailableProducts(Promotion promotion) {
        if (this.orderProducts != null) {
            for (OrderProduct orderProduct : this.orderProducts) {
                if (!orderProduct.equals(this)) {
                    if (promotion.isAvailableForProduct(orderProduct) && !orderProduct.isHaveBetterPromotion(promotion)) {
                        orderProduct.setSelectedPromotionId(promotion.getPromotionId());
                    }
                }
            }
        }
    }

    /**
     * Includes this line, since there is no check against this, and touches only lines on which
     * the promotion is active.
     */
    public void autoUnsetPromotionForAllAvailableProducts(Promotion promotion, boolean clearSelectedPromoForAllProducts) {
        if (this.orderProducts != null) {
            for (OrderProduct orderProduct : this.orderProducts) {
                if (promotion.isAvailableForProduct(orderProduct) && orderProduct.getActivePromotionId() != null && orderProduct.getActivePromotionId().equals(promotion.getPromotionId())) {
                    orderProduct.setActivePromotion(null);
                    if (clearSelectedPromoForAllProducts) {
                        orderProduct.setSelectedPromotionId(null);
                    }
                }
            }
        }
    }

    /**
     * Deactivates the promotion on all products it is available for and, if requested,
     * also clears it as their selected promotion.
     *
     * @param promotion
     * @param clearSelectedPromoForAllProducts
     */
    public void unsetPromotionForAllAvailableProducts(Promotion promotion, boolean clearSelectedPromoForAllProducts) {
        if (this.orderProducts != null) {
            for (OrderProduct orderProduct : this.orderProducts) {
                // Unlike autoUnsetPromotionForAllAvailableProducts, lines that merely selected the
                // promotion lose that selection too when clearing is requested.
                if (promotion.isAvailableForProduct(orderProduct)) {
                    if (orderProduct.getActivePromotionId() != null && orderProduct.getActivePromotionId().equals(promotion.getPromotionId())) {
                        orderProduct.setActivePromotion(null);
                        if (clearSelectedPromoForAllProducts) {
                            orderProduct.setSelectedPromotionId(null);
                        }
                    } else if (orderProduct.getSelectedPromotionId() != null && orderProduct.getSelectedPromotionId().equals(promotion.getPromotionId()) && clearSelectedPromoForAllProducts) {
                        orderProduct.setSelectedPromotionId(null);
                    }
                }
            }
        }
    }

    /**
     * Drops the promotion only from lines that hold it and can no longer meet its limits; lines
     * that still qualify keep it.
     */
    private void unsetPromotionForAllAvailableProductsThatPromoIsNoLongerValid(Promotion promotion) {
        if (orderProducts != null && orderProducts.size() != 0 && promotion != null) {
            for (OrderProduct orderProduct : this.orderProducts) {
                if (promotion.isAvailableForProduct(orderProduct)) {
                    if (orderProduct.getActivePromotionId() != null && orderProduct.getActivePromotionId().equals(promotion.getPromotionId())) {
                        if (!orderProduct.isPromotionCanBeActivated(promotion)) {
                            orderProduct.setActivePromotion(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * True means the current promotion should be kept: a fixed price beats any percent, a percent
     * loses to a fixed price, a percent wins if its max discount is at least the candidate's, and
     * a fixed price wins if its action price is not above the candidate's fixed price. Example:
     * current max 10 against a candidate 8 percent returns true. No active promotion gives false.
     */
    public boolean isHaveBetterPromotion(Promotion promotion) {
        if (this.getActivePromotionId() == null) {
            return false;
        }
        PromoProduct promoProduct = promotion.getPromotedProduct(this.productId);
        if (Promotion.isPromotionTypeIn(this.promotionType, Promotion.PROMO_TYPES_FIXED_PRICES) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS)) {
            return true;
        } else if (Promotion.isPromotionTypeIn(this.promotionType, Promotion.PROMO_TYPES_FIXED_PERCENTS) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)) {
            return false;
        } else if (Promotion.isPromotionTypeIn(this.promotionType, Promotion.PROMO_TYPES_FIXED_PERCENTS) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS)) {
            if (promotion.getDiscount() != null) {
                return this.getMaxDiscount().compareTo(promotion.getDiscount()) >= 0;
            }
        } else if (Promotion.isPromotionTypeIn(this.promotionType, Promotion.PROMO_TYPES_FIXED_PRICES) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)) {
            return !(promoProduct == null || promoProduct.getFixedPrice() == null) && this.getActionPrice() != null && this.getActionPrice().compareTo(promoProduct.getFixedPrice()) <= 0;
        }
        return false;
    }

    public void refreshPriceByQuantity() {
        refreshPriceByQuantity(false);
    }

    /**
     * Expects prices sorted by ascending sell quantity: it keeps the last tier at or below the
     * quantity and stops at the first above, defaulting to the first tier when the quantity is
     * below all of them. Example: tiers at 1, 10 and 50 with quantity 12 select the tier at 10. An
     * empty price list keeps the old priceInList.
     */
    public void refreshPriceByQuantity(boolean listenerIsNull) {
        AbsPrice oldPrice = this.getPriceInList();
        if (this.getPrices().size() > 0) {
            Price selectedPrice = this.getPrices().get(0);
            for (Price price : this.getPrices()) {
                if (price.getSellQuantity().compareTo(this.quantity) <= 0) {
                    selectedPrice = price;
                } else {
                    break;
                }
            }
            if (this.order != null) {
                this.priceInList = new OrderPrice(selectedPrice, this.order.getDocumentId());
            } else {
                this.priceInList = new OrderPrice(selectedPrice);
            }
        }

        if (!listenerIsNull) {
            // Compares with BigDecimal.equals, so a change of scale alone also clears the agent
            // price; passing true keeps the agent price whatever happens.
            if ((oldPrice != null && this.getPriceInList() != null && !oldPrice.getPrice().equals(this.getPriceInList().getPrice())) || (oldPrice == null && this.getPriceInList() != null)) {
                agentPrice = null;
            }
        }

        // Notifying the finder can call back onPromotionChanged, so the promotion may change
        // before the discount is pushed to siblings.
        if (this.promotionUtils != null) {
            this.promotionUtils.onQuantityChanged();
        }
        this.setDiscountForAllAvailableProducts();
    }

    @Override
    public void onPromotionChanged(Promotion promotion) {
        if (promotion != null) {
            if (this.activePromotion == null) {
                this.setActivePromotion(promotion);
                this.setPromoDiscountFromOtherProduct(promotion);
                this.setPromotionForAllAvailableProducts(promotion);
            } else if (this.activePromotion != null && !this.activePromotion.equals(promotion)) {

                this.setActivePromotion(promotion);
                this.setPromotionForAllAvailableProducts(promotion);
            }
        } else {
            // Runs before the reset because it reads activePromotion, which
            // setActivePromotion(null) clears.
            this.unsetPromotionForAllAvailableProductsThatPromoIsNoLongerValid(activePromotion);
            this.setActivePromotion(null);
        }
    }

    /**
     * Zero passes through and anything under the minimum is raised to it, with no pack rounding.
     * Example: minimum 5 and input 3 give 5.
     */
    private BigDecimal checkQuantity(BigDecimal quantity) {
        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            return quantity;
        }
        BigDecimal minOrderQuantity = getMinOrderQuantity();
        if (quantity.compareTo(minOrderQuantity) < 0) {
            return minOrderQuantity;
        }
        return quantity;
    }

    /**
     * Rounds the decimal value to decimal places.
     *
     * @param round_up If true, round the value up (for instance 4.2 - to 5).
     * @param value    value to round.
     * @param scale    number of decimal places.
     * @return rounded value.
     */
    public static BigDecimal round(BigDecimal value, int scale, boolean round_up) {

        // RoundingMode.DOWN truncates toward zero, so 4.8 becomes 4, and UP rounds away from zero,
        // so -4.2 becomes -5.
        if (!round_up)
            return value.setScale(scale, RoundingMode.DOWN);
        return value.setScale(scale, RoundingMode.UP);
    }

    /**
     * Найти минимальное значение количества для промоушена, которое еще не достигнуто
     */
    public BigDecimal getHighestQuantityLimitLeft(Promotion promotion) {
        // Takes the larger of two shortfalls, both measured against the order's total from
        // order.getTotalQuantity: the promotion's quantity limit when it is of limit type 1, and
        // the promo product's minimum quantity. Example: limit 20 with a total of 12 leaves 8, a
        // minimum of 5 leaves -7, so the result is 8; zero results when neither applies.
        PromoProduct promoProduct = promotion.getValidPromoProductByProductFromPromoProducts(this);
        BigDecimal highestQuantityLimitLeft;
        BigDecimal positiveQuantityLimitLeft = BigDecimal.ZERO;
        BigDecimal minQuantityLimitLeft = BigDecimal.ZERO;
        if (promotion.getPromotionLimit() == 1 && promotion.getLimitQuantity() != null && promotion.getLimitQuantity().compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal totalQuantity = order.getTotalQuantity(promotion, this);
            positiveQuantityLimitLeft = promotion.getLimitQuantity().subtract(totalQuantity);
        }
        if (promoProduct != null && promoProduct.getMinQuantity() != null && promoProduct.getMinQuantity().compareTo(BigDecimal.ZERO) > 0) {
            minQuantityLimitLeft = promoProduct.getMinQuantity().subtract(this.order.getTotalQuantity(promotion, this));
        }
        highestQuantityLimitLeft = positiveQuantityLimitLeft.compareTo(minQuantityLimitLeft) <= 0 ? minQuantityLimitLeft : positiveQuantityLimitLeft;
        return highestQuantityLimitLeft;
    }

    /**
     * Найти минимальное значение суммы для промоушена, которое еще не достигнуто
     */
    public BigDecimal getHighestSumLimitLeft(Promotion promotion) {
        // Same rule for sums: the limit of type 2 is measured against the order total, but the
        // promo product's minimum sum only against this line's undiscounted total.
        PromoProduct promoProduct = promotion.getValidPromoProductByProductFromPromoProducts(this);
        BigDecimal positiveSumLimitLeft = BigDecimal.ZERO;
        BigDecimal minSumLimitLeft = BigDecimal.ZERO;
        if (promotion.getPromotionLimit() == 2 && promotion.getLimitSum() != null && promotion.getLimitSum().compareTo(BigDecimal.ZERO) > 0) {
            positiveSumLimitLeft = promotion.getLimitSum().subtract(this.order.getTotalSumWithoutDiscountForAvailable(promotion, this));
        }
        if (promoProduct != null && promoProduct.getMinSum() != null && promoProduct.getMinSum().compareTo(BigDecimal.ZERO) > 0) {
            minSumLimitLeft = promoProduct.getMinSum().subtract(this.getTotalSumWithoutDiscount());
        }
        return positiveSumLimitLeft.compareTo(minSumLimitLeft) <= 0 ? minSumLimitLeft : positiveSumLimitLeft;
    }

    public BigDecimal getHighestSumLimitLeft(Promotion promotion, AbsPrice firstPrice) {
        // Assumes this line were priced at the candidate tier by swapping its current sum for the
        // tier's sum. Example: limit 100, order total 70 including this line's 20, and a candidate
        // sum of 40 give 100 minus 70 minus 40 plus 20, so 10 still missing. Unlike the other
        // overload, limits are not required to be positive.
        PromoProduct promoProduct = promotion.getValidPromoProductByProductFromPromoProducts(this);
        BigDecimal positiveSumLimitLeft = BigDecimal.ZERO;
        BigDecimal minSumLimitLeft = BigDecimal.ZERO;
        if (promotion.getPromotionLimit() == 2 && promotion.getLimitSum() != null) {
            positiveSumLimitLeft = promotion.getLimitSum().subtract(this.order.getTotalSumWithoutDiscountForAvailable(promotion, this)).subtract(firstPrice.getSum()).add(this.getTotalSumWithoutDiscount());
        }
        if (promoProduct != null && promoProduct.getMinSum() != null) {
            minSumLimitLeft = promoProduct.getMinSum().subtract(firstPrice.getSum());
        }
        return positiveSumLimitLeft.compareTo(minSumLimitLeft) <= 0 ? minSumLimitLeft : positiveSumLimitLeft;
    }

    /**
     * Starts from the first price, then moves up to each higher tier until one exceeds the
     * quantity; the first price is returned even if its sell quantity is above the quantity, and
     * null results only for an empty list.
     */
    public AbsPrice getPriceByQuantity(BigDecimal quantity) {
        AbsPrice priceByQuantity = null;
        for (AbsPrice price : this.getPrices()) {
            if (priceByQuantity != null) {
                if (price.getSellQuantity().compareTo(quantity) > 0) {
                    return priceByQuantity;
                } else {
                    if (price.getSellQuantity().compareTo(priceByQuantity.getSellQuantity()) > 0) {
                        priceByQuantity = price;
                    }
                }
            } else {
                priceByQuantity = price;
            }
        }
        return priceByQuantity;
    }

    @Override
    public BigDecimal getBasePrice() {
        // The tier list price, ignoring agent, promotion and action prices; priceInList must
        // already be set.
        return this.getPriceInList().getPrice();
    }

    /**
     * Gives the pack-size list at least one entry so the pack-size lookups have something to work
     * on.
     */
    public void addUnitPackSize() {
        if (this.priceListProduct == null) {
            this.priceListProduct = new PriceListProduct();
        }
        if (this.priceListProduct.getPackSizes().size() == 0) {
            this.priceListProduct.getPackSizes().add(PackSize.getUnitPackSize());
        }
    }

    /**
     * Does nothing when any pack size is checked; otherwise it checks every default entry, so
     * several can end up checked. priceListProduct must not be null.
     */
    public void checkDefaultPackSize() {
        for (PackSize packSize : this.priceListProduct.packSizes) {
            if (packSize.isChecked()) {
                return;
            }
        }
        for (PackSize packSize : this.priceListProduct.packSizes) {
            if (packSize.isDefault()) {
                packSize.setChecked(true);
            }
        }
    }

    /**
     * Each promotion with a sales-point configuration is marked activated and agent-enabled; its
     * saved discount, which setActivePromotion restores, is this line's current discount when it
     * is the active promotion, and the configured discount otherwise.
     */
    public void enableAgentPromotionsByConfSalesPoints() {
        if (this.promotions == null) {
            return;
        }
        for (Promotion promotion : this.promotions) {
            if (promotion.getConfSalesPoint() != null) {
                promotion.getPromoStateHolder().setActivatedByConfSalesPoint(true);
                promotion.getPromoStateHolder().setEnabledByAgent(true);

                if (promotion.getConfSalesPoint().getDiscount() != null) {
                    if (this.activePromotionId != null && promotion.getPromotionId().equals(this.activePromotionId)) {
                        promotion.getPromoStateHolder().setSavedDiscountState(this.discount);
                    } else {
                        promotion.getPromoStateHolder().setSavedDiscountState(promotion.getConfSalesPoint().getDiscount());
                    }
                }
            }
        }
    }

    /**
     * With no active promotion nothing is saved, so the value is lost if a promotion is activated
     * later.
     */
    private void saveDiscountStateForPromotion(BigDecimal discount) {
        if (this.activePromotion != null) {
            this.activePromotion.getPromoStateHolder().setSavedDiscountState(discount);
        }
    }

    @Override
    public String getErrorMessage() {
        return this.getResponseMessage();
    }

    /**
     * These DocumentProduct members carry no data for an order line and report null, or false for
     * isDeleted.
     */
    @Override
    public BigDecimal getPriceCheckPrice() {
        return null;
    }

    @Override
    public OOSReason getOOSReason() {
        return null;
    }

    @Override
    public OOSProblem getOOSProblem() {
        return null;
    }

    @Override
    public List<String> getImgUrls() {
        return null;
    }

    @Override
    public BigDecimal getStockLeft() {
        return null;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }
}
