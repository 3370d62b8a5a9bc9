package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The position of a product within a category group, which puts it above the usual sort order
 * of the catalog.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductSuperPosition extends Entity {

    private static final String JSON_FIELD_PRODUCT_ID = "productid";
    private static final String JSON_FIELD_CATEGORY_GROUP_ID = "categorygroupid";
    private static final String JSON_FIELD_POSITION = "position";

    @JsonProperty(JSON_FIELD_PRODUCT_ID)
    private String productId;

    @JsonProperty(JSON_FIELD_CATEGORY_GROUP_ID)
    private String categoryGroupId;

    @JsonProperty(JSON_FIELD_POSITION)
    private int position;

    public String getProductId() {
        return productId;
    }

    public String getCategoryGroupId() {
        return categoryGroupId;
    }

    public int getPosition() {
        return position;
    }
}
