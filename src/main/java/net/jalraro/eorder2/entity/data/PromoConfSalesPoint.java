/*
 * Per-sales-point settings for a promotion: sales point id, agent code, discount and shop price,
 * all read from JSON. promotionId is excluded from JSON, so it stays null after deserialization
 * until setPromotionId is called. The monetary values are BigDecimal and stay null when their keys
 * are absent.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.PromoConfSalesPointTable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PromoConfSalesPoint implements PromoConfSalesPointTable {

    /**
     * The key names are public constants so other code can refer to them. They are bound to the
     * private fields below, and unknown keys are ignored.
     */
    public static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    public static final String JSON_FIELD_AGENT_CODE = "agentcode";
    public static final String JSON_FIELD_DISCOUNT = "discount";
    public static final String JSON_FIELD_SHOP_PRICE = "shopprice";

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    private String salesPointId;

    /**
     * BigDecimal rather than a primitive, so a missing "discount" stays null instead of becoming
     * zero. Callers must null-check before arithmetic. The same applies to shopPrice.
     */
    @JsonProperty(JSON_FIELD_DISCOUNT)
    private BigDecimal discount;

    @JsonProperty(JSON_FIELD_SHOP_PRICE)
    private BigDecimal shopPrice;

    @JsonProperty(JSON_FIELD_AGENT_CODE)
    private String agentCode;

    /**
     * Set by code only, never read from or written to JSON.
     */
    @JsonIgnore
    private String promotionId;

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(String salesPointId) {
        this.salesPointId = salesPointId;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public void setAgentCode(String agentCode) {
        this.agentCode = agentCode;
    }
}
