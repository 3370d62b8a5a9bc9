/*
 * Carries the parameters for sharing a price list, read from and written to JSON by Jackson.
 * Public fields hold the recipient email and the price list. They also hold which categories and
 * products to include, per-product new prices and image lists kept in two nested value classes,
 * and the output format, language, comment and two flags. The JSON_FIELD constants feed the
 * annotations, so each key is defined once, and unknown keys are ignored on read.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.util.CollectionUtils;

/**
 * A class for storing the parameters of a shared price list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharedPriceList {

    // field names that has to be the same as the JSON-fields

    public static final String JSON_FIELD_EMAIL = "email";
    public static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";
    public static final String JSON_FIELD_CATEGORY_IDS = "categoryids";
    public static final String JSON_FIELD_PRODUCT_IDS = "productids";
    public static final String JSON_FIELD_INCLUDE_UNCATEGORISED = "includeuncategorised";
    public static final String JSON_FIELD_NEW_PRODUCT_PRICES = "newproductprices";
    public static final String JSON_FIELD_PRODUCT_IMAGES = "productimages";
    public static final String JSON_FIELD_FORMAT = "format";
    public static final String JSON_FIELD_LANGUAGE = "language";
    public static final String JSON_FIELD_COMMENT = "comment";
    public static final String JSON_FIELD_SEND_ATTACHMENT = "sendattachment";

    public static final String FORMAT_XLSX = "xlsx";
    public static final String FORMAT_PDF = "pdf";
    /**
     * Lists the accepted format values, with PDF first. Nothing in this class checks format
     * against the list, so any validation happens where the object is used.
     */
    public static final List<String> FORMATS = CollectionUtils.getList(//
        FORMAT_PDF, //
        FORMAT_XLSX //
    );

    @JsonProperty(JSON_FIELD_EMAIL)
    public String email;

    @JsonProperty(JSON_FIELD_PRICE_LIST_ID)
    public String priceListId;

    @JsonProperty(JSON_FIELD_CATEGORY_IDS)
    public List<String> categoryIds;

    @JsonProperty(JSON_FIELD_PRODUCT_IDS)
    public List<String> productIds;

    /**
     * The project's boolean serializer pair decides how this flag appears in JSON. Because it is a
     * primitive, it reads as false when the key is absent.
     */
    @JsonProperty(JSON_FIELD_INCLUDE_UNCATEGORISED)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean includeUncategorised;

    /**
     * Each entry pairs a product id with a BigDecimal price, under the JSON keys productid and
     * price.
     */
    @JsonProperty(JSON_FIELD_NEW_PRODUCT_PRICES)
    public List<SharedPriceListNewPrice> productNewPrices;

    @JsonProperty(JSON_FIELD_PRODUCT_IMAGES)
    public List<SharedPriceListProductImage> productImages;

    /**
     * File format, one of the FORMATS.
     */
    @JsonProperty(JSON_FIELD_FORMAT)
    public String format;

    @JsonProperty(JSON_FIELD_LANGUAGE)
    public String language;

    @JsonProperty(JSON_FIELD_COMMENT)
    public String comment;

    /**
     * The Java name is all lowercase, but the JSON key still comes from the annotation. Like
     * includeUncategorised, it reads as false when missing.
     */
    @JsonProperty(JSON_FIELD_SEND_ATTACHMENT)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean sendattachment;

    // =============================
    // CLASSES
    // =============================

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SharedPriceListProductImage {

        /**
         * The annotations below do not use these private constants and repeat the same key text,
         * so a key rename must touch both places.
         */
        private final String JSON_FIELD_PRODUCT_ID = "productid";
        private final String JSON_FIELD_IMAGE_URLS = "imageurls";

        @JsonProperty("productid")
        private String productId;

        @JsonProperty("imageurls")
        private List<String> imgUrls;

        /**
         * Jackson builds instances through this no-argument constructor and then fills the fields
         * by annotation.
         */
        public SharedPriceListProductImage() {
            super();
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(final String productId) {
            this.productId = productId;
        }

        public List<String> getImgUrls() {
            return imgUrls;
        }

        public void setImgUrls(final List<String> imgUrls) {
            this.imgUrls = imgUrls;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SharedPriceListNewPrice {
        private final String JSON_FIELD_PRODUCT_ID = "productid";
        private final String JSON_FIELD_NEW_PRICE = "price";

        @JsonProperty("productid")
        private String productId;

        @JsonProperty("price")
        private BigDecimal price;

        /**
         * This constructor is needed beside the two-argument one because Jackson has no annotated
         * creator to call and instantiates through this one.
         */
        public SharedPriceListNewPrice() {
            super();
        }

        /**
         * Lets code build a new-price entry directly. The BigDecimal is stored as passed, so its
         * scale and precision are whatever the caller supplied.
         */
        public SharedPriceListNewPrice(final String productId, final BigDecimal newPrice) {
            super();
            this.productId = productId;
            this.price = newPrice;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(final String productId) {
            this.productId = productId;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(final BigDecimal newPrice) {
            this.price = newPrice;
        }

    }
}
