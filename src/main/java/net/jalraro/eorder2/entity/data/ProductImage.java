package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys are ignored. Fields bind directly through their annotations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductImage {

    public static final String JSON_FIELD_PRODUCT_ID = "productid";

    public static final String JSON_FIELD_SOURCE_URL = "sourceurl";

    @JsonProperty(JSON_FIELD_PRODUCT_ID)
    public String productId;

    @JsonProperty(JSON_FIELD_SOURCE_URL)
    public String sourceUrl;

    /**
     * Jackson needs this no-arg constructor to build instances.
     */
    public ProductImage() {

    }

    public ProductImage(String productId, String sourceUrl) {
        this.productId = productId;
        this.sourceUrl = sourceUrl;
    }
}
