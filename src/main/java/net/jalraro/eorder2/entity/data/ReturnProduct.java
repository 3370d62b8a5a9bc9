/*
 * Represents one product line of a return document, pairing a product with a quantity and an
 * optional error message, and exposes it through the DocumentProduct interface. Name, id, barcode
 * and unit are read through to the wrapped product and left out of JSON, while the price, stock,
 * image and out-of-stock getters return null and isDeleted returns false.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.List;

import net.jalraro.eorder2.behavior.DocumentProduct;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnProduct implements DocumentProduct {
    public static final String JSON_FIELD_PRODUCT = "product";
    public static final String JSON_FIELD_QUANTITY = "quantity";
    public static final String JSON_FIELD_ERROR_MESSAGE = "error_message";

    /**
     * Starts at zero, so a freshly built line has a non-null quantity until setQuantity or the
     * JSON supplies another value, which may itself be null.
     */
    @JsonProperty(JSON_FIELD_QUANTITY)
    private BigDecimal quantity = BigDecimal.ZERO;

    @JsonDeserialize(as = Product.class)
    @JsonProperty(JSON_FIELD_PRODUCT)
    private AbsProduct product;

    @JsonProperty(JSON_FIELD_ERROR_MESSAGE)
    private String errorMessage;

    public ReturnProduct() {
    }

    public ReturnProduct(AbsProduct product) {
        this.product = product;
    }

    @Override
    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public AbsProduct getProduct() {
        return product;
    }

    public void setProduct(AbsProduct product) {
        this.product = product;
    }

    /**
     * Reads through to the wrapped product, so this and the other read-through getters throw
     * NullPointerException when no product has been set, as after the no-argument constructor.
     */
    @Override
    @JsonIgnore
    public String getName() {
        return product.getName();
    }

    @Override
    @JsonIgnore
    public String getProductId() {
        return product.getProductId();
    }

    @Override
    @JsonIgnore
    public String getBarcode() {
        return product.getBarcode();
    }

    @JsonIgnore
    public String getUnit() {
        return product.getUnit();
    }

    @JsonIgnore
    @Override
    public BigDecimal getBasePrice() {
        return null;
    }

    @Override
    public List<String> getImgUrls() {
        return null;
    }

    @Override
    public OOSProblem getOOSProblem() {
        return null;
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
    @JsonIgnore
    public BigDecimal getSpecialPrice() {
        return null;
    }

    @Override
    @JsonIgnore
    public BigDecimal getStockLeft() {
        return null;
    }

    @Override
    @JsonIgnore
    public BigDecimal getVatPercent() {
        return null;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
