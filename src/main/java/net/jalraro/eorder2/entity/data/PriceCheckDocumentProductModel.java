/*
 * Represents one line of a price check: a product id and an optional nested Product, a price, a
 * comment and a list of image URLs.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceCheckDocumentProductModel {

    private static final String JSON_FIELD_PRODUCT_ID = "productid";
    private static final String JSON_FIELD_PRICE = "price";
    private static final String JSON_FIELD_COMMENT = "comment";
    private static final String JSON_FIELD_IMG_URLS = "imgurls";
    private static final String JSON_FIELD_PRODUCT = "product";

    @JsonProperty(JSON_FIELD_PRODUCT_ID)
    public String productId;

    /**
     * The JSON key is price but the field is priceCheckPrice; renaming the field leaves the key
     * unchanged.
     */
    @JsonProperty(JSON_FIELD_PRICE)
    public BigDecimal priceCheckPrice;

    @JsonProperty(JSON_FIELD_COMMENT)
    public String comment;

    @JsonProperty(JSON_FIELD_IMG_URLS)
    public List<String> imgUrls;

    @JsonProperty(JSON_FIELD_PRODUCT)
    public Product product;
}
