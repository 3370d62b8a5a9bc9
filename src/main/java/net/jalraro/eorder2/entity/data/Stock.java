/*
 * Represents the stock level of one product in one warehouse as a Jackson-bound entity. The
 * quantity is held as BigDecimal so fractional amounts keep exact precision.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Stock extends Entity {

    public static final String JSON_FIELD_PRODUCT_ID = "productid";
    public static final String JSON_FIELD_STOCK = "stock";
    public static final String JSON_FIELD_WAREHOUSE_ID = "warehouseid";

    /**
     * Nothing in this class assigns this value. The two-argument constructor leaves warehouseId
     * null, so callers must set it explicitly.
     */
    public static final String DEFAULT_WAREHOUSE_ID = "default";

    @JsonProperty(JSON_FIELD_PRODUCT_ID)
    public String productId;

    @JsonProperty(JSON_FIELD_STOCK)
    public BigDecimal stock;

    @JsonProperty(JSON_FIELD_WAREHOUSE_ID)
    public String warehouseId;

    public Stock() {
        super();
    }

    public Stock(final String productId, final BigDecimal stock) {
        super();
        this.productId = productId;
        this.stock = stock;
    }

}
