/*
 * One document line mapped to lowercase JSON keys, with unknown keys ignored: a product given both
 * as an id and as a nested Product, its OOSProblem and OOSReason, a comment and a list of image
 * URL strings.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OOSDocumentProductModel {

    private static final String JSON_FIELD_COMMENT = "comment";
    private static final String JSON_FIELD_IMG_URLS = "imgurls";
    private static final String JSON_FIELD_OOS_PROBLEM = "oosproblem";
    private static final String JSON_FIELD_OOS_REASON = "oosreason";
    private static final String JSON_FIELD_PRODUCT = "product";
    private static final String JSON_FIELD_PRODUCT_ID = "productid";

    @JsonProperty(JSON_FIELD_COMMENT)
    public String comment;

    /**
     * Null when the key is missing; each entry is kept as a plain string with no parsing.
     */
    @JsonProperty(JSON_FIELD_IMG_URLS)
    public List<String> imgUrls;

    @JsonProperty(JSON_FIELD_OOS_PROBLEM)
    public OOSProblem oosProblem;

    @JsonProperty(JSON_FIELD_OOS_REASON)
    public OOSReason oosReason;

    /**
     * Both product and productId are read independently, so either can be present without the
     * other.
     */
    @JsonProperty(JSON_FIELD_PRODUCT)
    public Product product;

    @JsonProperty(JSON_FIELD_PRODUCT_ID)
    public String productId;
}
