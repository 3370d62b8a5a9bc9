/*
 * One product rule of a promotion, bound from short JSON keys: promotion, category and product
 * ids, minimum quantity and sum thresholds, a fixed price, a fixed shop price and a discount.
 * Every numeric term is a BigDecimal that stays null when its key is absent, so any of them may be
 * unset and callers must check before computing with it. promoProductId has no annotated key and
 * is a primitive long.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.PromoProductTable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PromoProduct implements PromoProductTable {

    private long promoProductId;

    @JsonProperty("promotionid")
    private String promotionId;

    @JsonProperty("categoryid")
    private String categoryId;

    @JsonProperty("productid")
    private String productId;

    /**
     * Bound to "minquan". It stays null when the key is missing rather than meaning a minimum of
     * zero.
     */
    @JsonProperty("minquan")
    private BigDecimal minQuantity;

    @JsonProperty("minsum")
    private BigDecimal minSum;

    /**
     * Bound to "fixprice". The shop-side fixed price arrives separately under "fshopprice".
     */
    @JsonProperty("fixprice")
    private BigDecimal fixedPrice;

    @JsonProperty("fshopprice")
    private BigDecimal fixedShopPrice;

    /**
     * Discount for this product rule. It is null when the JSON omits "discount", the same as the
     * other optional terms.
     */
    @JsonProperty("discount")
    private BigDecimal discount;


    public long getPromoProductId() {
        return promoProductId;
    }

    public void setPromoProductId(long promoProductId) {
        this.promoProductId = promoProductId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public BigDecimal getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(BigDecimal minQuantity) {
        this.minQuantity = minQuantity;
    }

    public BigDecimal getMinSum() {
        return minSum;
    }

    public void setMinSum(BigDecimal minSum) {
        this.minSum = minSum;
    }

    public BigDecimal getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(BigDecimal fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public BigDecimal getFixedShopPrice() {
        return fixedShopPrice;
    }

    public void setFixedShopPrice(BigDecimal fixedShopPrice) {
        this.fixedShopPrice = fixedShopPrice;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }
}
