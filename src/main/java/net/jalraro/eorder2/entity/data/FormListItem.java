/*
 * Describes one list item of a form as read from JSON. It records its form, position and text,
 * tags, date bounds, and the sales point and position-list ids it applies to. It also holds
 * per-item default values and category item lists, each tagged with an int id. Each nested type
 * offers a static generateMap that turns its list into a HashMap keyed by that id, so entries can
 * be looked up directly. Dates use the IsoDate serializer pair, and the mandatory flag uses the
 * same boolean pair as Form's flags.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateJsonSerializer;
import net.jalraro.eorder2.util.CollectionUtils;

/**
 * Unlike Form and FormFilling, this class carries no ignoreUnknown annotation, so unknown keys are
 * handled by the mapper's own setting.
 */
public class FormListItem extends Entity {

    /**
     * These are the keys as they appear in the payload. formlistitemid is also the key
     * FormFilling.FormFillingValue uses for its list item reference.
     */
    private static final String JSON_FIELD_FORM_LIST_ITEM_ID = "formlistitemid";
    private static final String JSON_FIELD_FORM_ID = "formid";
    private static final String JSON_FIELD_POSITION = "position";
    private static final String JSON_FIELD_TITLE = "title";
    private static final String JSON_FIELD_DESCRIPTION = "description";
    private static final String JSON_FIELD_TAGS = "tags";
    private static final String JSON_FIELD_DEFAULT_VALUES = "defaultvalues";
    private static final String JSON_FIELD_CATEGORY_ITEMS = "categoryitems";
    private static final String JSON_FIELD_POS_LIST_IDS = "poslistids";
    private static final String JSON_FIELD_MANDATORY = "mandatory";
    private static final String JSON_FIELD_DATE_FROM = "datefrom";
    private static final String JSON_FIELD_DATE_TO = "dateto";
    private static final String JSON_FIELD_SALES_POINT_IDS = "salespointids";

    @JsonProperty(JSON_FIELD_FORM_LIST_ITEM_ID)
    public String formListItemId;

    @JsonProperty(JSON_FIELD_FORM_ID)
    public String formId;

    /**
     * Because this is a primitive int, an item without a position reads as 0.
     */
    @JsonProperty(JSON_FIELD_POSITION)
    public int position;

    @JsonProperty(JSON_FIELD_TITLE)
    public String title;

    @JsonProperty(JSON_FIELD_DESCRIPTION)
    public String description;

    @JsonProperty(JSON_FIELD_TAGS)
    public List<String> tags;

    @JsonProperty(JSON_FIELD_DEFAULT_VALUES)
    public List<FormListItemDefaultValue> defaultValues;

    @JsonProperty(JSON_FIELD_CATEGORY_ITEMS)
    public List<FormListItemCategoryItem> categoryItems;

    @JsonProperty(JSON_FIELD_POS_LIST_IDS)
    public List<String> posListIds;

    /**
     * Uses the same boolean serializer pair as Form's flags, and stays false when the key is
     * missing.
     */
    @JsonProperty(JSON_FIELD_MANDATORY)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean isMandatory;

    /**
     * Both bounds use the IsoDate pair and stay null when absent. Nothing here checks that
     * dateFrom comes before dateTo.
     */
    @JsonProperty(JSON_FIELD_DATE_FROM)
    @JsonDeserialize(using = IsoDateJsonDeserializer.class)
    @JsonSerialize(using = IsoDateJsonSerializer.class)
    public Date dateFrom;

    @JsonProperty(JSON_FIELD_DATE_TO)
    @JsonDeserialize(using = IsoDateJsonDeserializer.class)
    @JsonSerialize(using = IsoDateJsonSerializer.class)
    public Date dateTo;

    @JsonProperty(JSON_FIELD_SALES_POINT_IDS)
    public List<String> salesPointIds;

    public static class FormListItemDefaultValue {

        private static final String JSON_FIELD_ID = "id";
        private static final String JSON_FIELD_VALUE = "value";

        @JsonProperty(JSON_FIELD_ID)
        public int id;

        @JsonProperty(JSON_FIELD_VALUE)
        public Object value;

        /**
         * Builds a HashMap from id to value. A null or empty input, as CollectionUtils.isEmpty
         * judges it, yields a new empty map rather than null. With duplicate ids the later entry
         * wins: ids 3 then 3 with values a then b give {3=b}.
         */
        @JsonIgnore
        public static Map<Integer, Object> generateMap(Collection<FormListItemDefaultValue> formListItemDefaultValues) {
            if (CollectionUtils.isEmpty(formListItemDefaultValues)) {
                return new HashMap<Integer, Object>(0);
            } else {
                // The map is sized to the input count, but it ends up with fewer entries when ids
                // repeat.
                Map<Integer, Object> defaultValuesMap = new HashMap<Integer, Object>(formListItemDefaultValues.size());
                for (FormListItemDefaultValue formListItemDefaultValue : formListItemDefaultValues) {
                    defaultValuesMap.put(formListItemDefaultValue.id, formListItemDefaultValue.value);
                }
                return defaultValuesMap;
            }
        }

    }

    public static class FormListItemCategoryItem {

        private static final String JSON_FIELD_ID = "id";
        private static final String JSON_FIELD_ITEMS = "items";

        @JsonProperty(JSON_FIELD_ID)
        public int id;

        @JsonProperty(JSON_FIELD_ITEMS)
        public List<String> items;

        /**
         * Builds the same shape as the default-value map, mapping each id to the item's own items
         * list. Later duplicates overwrite earlier ones, and an empty or null input gives an empty
         * map.
         */
        @JsonIgnore
        public static Map<Integer, List<String>> generateMap(Collection<FormListItemCategoryItem> formListItemCategoryItems) {
            if (CollectionUtils.isEmpty(formListItemCategoryItems)) {
                return new HashMap<Integer, List<String>>(0);
            } else {
                Map<Integer, List<String>> categoryItemsMap = new HashMap<Integer, List<String>>(formListItemCategoryItems.size());
                for (FormListItemCategoryItem formListItemCategoryItem : formListItemCategoryItems) {
                    // Puts the item's list itself, not a copy, so edits through the map change the
                    // item. A null items list becomes a null map value.
                    categoryItemsMap.put(formListItemCategoryItem.id, formListItemCategoryItem.items);
                }
                return categoryItemsMap;
            }
        }

    }

}
