/*
 * One marked category inside a price-list template: its id, display name, a checked flag and the
 * ids of the products under it. Jackson binds the public fields, and unknown keys are ignored.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceListTemplateCategory {

    public static final String JSON_FIELD_CATEGORY_ID = "categoryid";

    public static final String JSON_FIELD_IS_CHECKED = "checked";

    public static final String JSON_FIELD_NAME = "name";

    public static final String JSON_FIELD_PRODUCT_IDS = "productids";

    /**
     * Uses the same custom boolean serializer pair as the other flags, so the wire form of
     * "checked" comes from those classes.
     */
    @JsonProperty(JSON_FIELD_IS_CHECKED)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean isChecked;

    @JsonProperty(JSON_FIELD_NAME)
    public String name;

    @JsonProperty(JSON_FIELD_CATEGORY_ID)
    public String categoryId;

    /**
     * No default list is created, so this is null when "productids" is missing. Callers must check
     * before iterating.
     */
    @JsonProperty(JSON_FIELD_PRODUCT_IDS)
    public List<String> productids;
}
