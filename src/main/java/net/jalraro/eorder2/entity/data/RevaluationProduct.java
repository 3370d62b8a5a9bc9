/*
 * Product line of a revaluation, built on AbsProduct and exposed through DocumentProduct: it adds
 * quantity, base price, a discount percent, a deleted flag and an error message, all mapped for
 * Jackson. The special price is derived from base price and discount, and
 * makeRevaluationProductFromOrderProduct produces both from a RevaluationProductCalculator so the
 * pair can later rebuild a price. DocumentProduct members that have no revaluation data return
 * null.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.List;

import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.helper.CalculationUtils;
import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RevaluationProduct extends AbsProduct implements DocumentProduct {

    public RevaluationProduct(){}
    /**
     * Copies catalog fields from any AbsProduct by reference, so objects such as categories,
     * prices and catalogIds are shared with the source; a null source leaves the product empty.
     * Line fields such as quantity, base price and discount start unset.
     */
    public RevaluationProduct(AbsProduct product){
        if(product == null) {return;}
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

    @JsonProperty(RevaluationProduct.JSON_FIELD_DELETED)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    private boolean deleted;

    @JsonProperty(RevaluationProduct.JSON_FIELD_QUANTITY)
    private BigDecimal quantity;

    @JsonProperty(RevaluationProduct.JSON_FIELD_BASE_PRICE)
    private BigDecimal basePrice;

    @JsonProperty(RevaluationProduct.JSON_FIELD_ERROR_MESSAGE)
    private String errorMessage;

    @JsonProperty(RevaluationProduct.JSON_FIELD_DISCOUNT)
    private BigDecimal discount;

    /**
     * Extra line state, here only the checked pack size; created eagerly, so getStateHolder
     * returns non-null unless a null is passed to setStateHolder.
     */
    private StateHolder stateHolder = new StateHolder();

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    @Override
    public BigDecimal getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(BigDecimal basePrice) {
        this.basePrice = basePrice;
    }

    @Override
    public BigDecimal getSpecialPrice() {
        // compareTo rather than equals, so both 0 and 0.00 count as no discount and the base price
        // is returned unchanged; otherwise CalculationUtils.getNewPriceWithDiscount derives the
        // price.
        if(discount==null || discount.compareTo(BigDecimal.ZERO)==0) {
            return basePrice;
        } else {
            return CalculationUtils.getNewPriceWithDiscount(basePrice, discount);
        }
    }

    @Override
    public List<String> getImgUrls() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public OOSReason getOOSReason() {
        return null;
    }

    @Override
    public BigDecimal getPriceCheckPrice() {
        return null;
    }

    @Override
    public OOSProblem getOOSProblem() {
        return null;
    }

    @Override
    public BigDecimal getStockLeft() {
        return null;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class StateHolder {
        public BigDecimal checkedPackSizeValue;
    }

    public StateHolder getStateHolder() {
        return stateHolder;
    }

    public void setStateHolder(StateHolder stateHolder) {
        this.stateHolder = stateHolder;
    }


    public static final String JSON_FIELD_BASE_PRICE = "baseprice";
    public static final String JSON_FIELD_QUANTITY = "quantity";
    public static final String JSON_FIELD_DELETED = "deleted";
    public static final String JSON_FIELD_ERROR_MESSAGE = "errormessage";

    public static final String JSON_FIELD_DISCOUNT = "discount";
    public static final String JSON_FIELD_STATE_HOLDER = "stateHolder";

    /**
     * Copies quantity, takes the base price from getPriceExcludeAgentPrice and stores the discount
     * as CalculationUtils' percent difference between that base and the agent price, so
     * getSpecialPrice later works from base and discount. Of the catalog data, only name, barcode
     * and VAT percent are copied.
     */
    public static final RevaluationProduct makeRevaluationProductFromOrderProduct(RevaluationProductCalculator productCalc){
        RevaluationProduct result = new RevaluationProduct();
        result.productId = productCalc.getProductId();
        result.quantity = productCalc.getQuantity();
        result.basePrice = productCalc.getPriceExcludeAgentPrice();
        result.discount = CalculationUtils.getPercentDiferenceBetweenPrices(result.basePrice, productCalc.getAgentPrice());
        result.name = productCalc.name;
        result.barcode = productCalc.barcode;
        result.vatPercent = productCalc.vatPercent;

        // The pack size is recorded only when the calculator has an active pack size; otherwise
        // checkedPackSizeValue stays null.
        if(productCalc.getActivePackSize() != null){
            result.getStateHolder().checkedPackSizeValue = productCalc.getActivePackSize().getPackSize();
        }

        return result;
    }

}
