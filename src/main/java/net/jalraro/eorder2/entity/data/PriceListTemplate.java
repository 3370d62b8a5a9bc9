/*
 * Public-field JSON model of a saved price-list template. It holds a title, an int user id, the
 * price list it targets, a shared template id, a privacy flag and the marked categories. Unknown
 * keys are ignored, and the privacy flag goes through the custom boolean serializer pair.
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
public class PriceListTemplate extends Entity {

    /**
     * The wire-name constants are public, so other code can refer to these keys without repeating
     * the strings.
     */
    public static final String JSON_FIELD_IS_PRIVATE = "private";

    public static final String JSON_FIELD_MARKED_CATEGORIES = "markedcategories";

    public static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";

    public static final String JSON_FIELD_SHARED_PRICE_LIST_TEMPLATE_ID = "sharedpricelisttemplateid";

    public static final String JSON_FIELD_TITLE = "title";

    public static final String JSON_FIELD_USER_ID = "userid";

    @JsonProperty(JSON_FIELD_IS_PRIVATE)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean isPrivate;

    /**
     * Each element is deserialized as a PriceListTemplateCategory. The list stays null when
     * "markedcategories" is absent.
     */
    @JsonProperty(JSON_FIELD_MARKED_CATEGORIES)
    public List<PriceListTemplateCategory> categories;

    @JsonProperty(JSON_FIELD_PRICE_LIST_ID)
    public String priceListId;

    /**
     * The field named templateId is bound to the key "sharedpricelisttemplateid".
     */
    @JsonProperty(JSON_FIELD_SHARED_PRICE_LIST_TEMPLATE_ID)
    public String templateId;

    @JsonProperty(JSON_FIELD_TITLE)
    public String title;

    /**
     * Primitive int, so a missing "userid" reads as 0.
     */
    @JsonProperty(JSON_FIELD_USER_ID)
    public int userId;
}
