package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * One line of a stock document: the stock of a product left at the sales point, with a comment
 * and the error message the server gave for the line. Stored as part of the stock document JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StockProduct {

    private static final String JSON_FIELD_PRODUCT_ID = "product_id";
    private static final String JSON_FIELD_PRODUCT = "product";
    private static final String JSON_FIELD_STOCK_LEFT = "stock_left";
    private static final String JSON_FIELD_COMMENT = "comment";
    private static final String JSON_FIELD_ERROR_MESSAGE = "error_message";

    @JsonProperty(JSON_FIELD_PRODUCT_ID)
    private String productId;

    @JsonProperty(JSON_FIELD_PRODUCT)
    private Product product;

    @JsonProperty(JSON_FIELD_STOCK_LEFT)
    private BigDecimal stockLeft;

    @JsonProperty(JSON_FIELD_COMMENT)
    private String comment;

    @JsonProperty(JSON_FIELD_ERROR_MESSAGE)
    private String errorMessage;

    public StockProduct() {
    }

    /**
     * A line for the given product, with its id taken from it.
     */
    public StockProduct(Product product) {
        this.product = product;
        this.productId = product.getProductId();
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public BigDecimal getStockLeft() {
        return stockLeft;
    }

    public void setStockLeft(BigDecimal stockLeft) {
        this.stockLeft = stockLeft;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
