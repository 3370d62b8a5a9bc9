/*
 * Binds a sales point type to JSON with Jackson: the keys typeid, typename and pricelistid fill
 * three string fields behind plain accessors, and unknown keys are skipped instead of failing the
 * read.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesPointType {

    /**
     * The annotations below do not use these constants and repeat the same key text literally, so
     * renaming a key means editing the annotation as well.
     */
    private final String JSON_FIELD_TYPE_ID = "typeid";
    private final String JSON_FIELD_TYPE_NAME = "typename";
    private final String JSON_FIELD_PRICELIST_ID = "pricelistid";

    @JsonProperty("typeid")
    private String typeId;

    @JsonProperty("typename")
    private String typeName;

    @JsonProperty("pricelistid")
    private String priceListId;

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(final String typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(final String typeName) {
        this.typeName = typeName;
    }

    public String getPriceListId() {
        return priceListId;
    }

    public void setPriceListId(final String priceListId) {
        this.priceListId = priceListId;
    }

}
