/*
 * Describes a form template as Jackson reads and writes it to and from JSON. It covers form-level
 * identity, publication and targeting flags, sales point id lists, and an ordered list of Field
 * definitions. Each Field holds a type string, listed by the FIELD_TYPE constants, along with
 * display flags, an untyped default value and a lazily created Settings that carries an options
 * list. Jackson reads and writes the lowercase keys held in the private JSON_FIELD constants, and
 * all three classes skip JSON keys they do not declare. The list getters and getSettings return an
 * empty object instead of null, but only some of them store it.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;

/**
 * With ignoreUnknown, the payload can carry keys beyond those mapped here and Jackson still
 * completes the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Form extends Entity {

    /**
     * These are the values a Field's type string is expected to take, spelled as they appear in
     * the payload.
     */
    public static final String FIELD_TYPE_TEXT = "text";
    public static final String FIELD_TYPE_NUMBER = "number";
    public static final String FIELD_TYPE_CATEGORY = "category";
    public static final String FIELD_TYPE_DATE = "date";
    public static final String FIELD_TYPE_BOOLEAN = "boolean";
    public static final String FIELD_TYPE_CATEGORY_WITH_CUSTOM = "category_with_custom";
    public static final String FIELD_TYPE_CURRENT_LOCATION = "current_location";
    public static final String FIELD_TYPE_SIGNATURE = "signature";
    public static final String FIELD_TYPE_PHOTO = "photo";
    /**
     * The static block below fills this once with all nine type constants in declaration order, so
     * a membership check tells whether a Field's type string is one of them.
     */
    public static final List<String> SUPPORTED_FIELD_TYPES = new ArrayList<String>(8);

    static
    {
        SUPPORTED_FIELD_TYPES.add(FIELD_TYPE_TEXT);
        SUPPORTED_FIELD_TYPES.add(FIELD_TYPE_NUMBER);
        SUPPORTED_FIELD_TYPES.add(FIELD_TYPE_CATEGORY);
        SUPPORTED_FIELD_TYPES.add(FIELD_TYPE_DATE);
        SUPPORTED_FIELD_TYPES.add(FIELD_TYPE_BOOLEAN);
        SUPPORTED_FIELD_TYPES.add(FIELD_TYPE_CATEGORY_WITH_CUSTOM);
        SUPPORTED_FIELD_TYPES.add(FIELD_TYPE_CURRENT_LOCATION);
        SUPPORTED_FIELD_TYPES.add(FIELD_TYPE_SIGNATURE);
        SUPPORTED_FIELD_TYPES.add(FIELD_TYPE_PHOTO);
    }

    private static final String JSON_FIELD_ID = "formid";
    private static final String JSON_FIELD_DIVISION_ID = "divisionid";
    private static final String JSON_FIELD_NAME = "name";
    private static final String JSON_FIELD_FIELDS = "fields";
    private static final String JSON_FIELD_EMAILS = "emails";
    private static final String JSON_FIELD_IS_PUBLISHED = "published";
    private static final String JSON_FIELD_IS_LIST = "list";
    private static final String JSON_FIELD_COMPLETED_FOR_SALES_POINT_IDS = "completedforsalespointids";
    private static final String JSON_FIELD_SALES_POINT_IDS = "salespointids";
    private static final String JSON_FIELD_ONCE_PER_SALES_POINT = "oncepersalespoint";

    /**
     * This is bound to the key formid, not id, and getId and setId read and write this same field.
     */
    @JsonProperty(JSON_FIELD_ID)
    public String id;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    public String divisionId;

    @JsonProperty(JSON_FIELD_NAME)
    public String name;

    /**
     * Holds the field definitions in payload order. It stays null when the key is absent, a case
     * getFields hides from callers.
     */
    @JsonProperty(JSON_FIELD_FIELDS)
    public List<Field> fields;

    @JsonProperty(JSON_FIELD_EMAILS)
    public List<String> emails;

    /**
     * These three flags go through the BooleanJsonDeserializer and BooleanJsonSerializer pair
     * instead of Jackson's default boolean handling, while the Field flags further down use the
     * default. Each stays false when its key is missing.
     */
    @JsonProperty(JSON_FIELD_IS_PUBLISHED)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean isPublished;

    @JsonProperty(JSON_FIELD_IS_LIST)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean isListType;

    @JsonProperty(JSON_FIELD_ONCE_PER_SALES_POINT)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean oncePersaleSpoint;

    /**
     * Both sales point lists are plain string lists with no conversion. completedForSalesPointIds
     * has no accessor and is reached only through its public field.
     */
    @JsonProperty(JSON_FIELD_SALES_POINT_IDS)
    public List<String> salesPointIds;

    @JsonProperty(JSON_FIELD_COMPLETED_FOR_SALES_POINT_IDS)
    public List<String> completedForSalesPointIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns a fresh empty list without storing it when fields is null, so items added to that
     * returned list are lost. Use setFields to attach a new list.
     */
    public List<Field> getFields() {
        return fields == null ? new ArrayList<Field>() : fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    /**
     * Unlike getFields, this stores the empty list it creates, so later calls return the same
     * instance and additions through it stay on the form.
     */
    public List<String> getSalesPointIds() {
        if (salesPointIds == null) {
            salesPointIds = new ArrayList<String>();
        }
        return salesPointIds;
    }

    public void setSalesPointIds(List<String> salesPointIds) {
        this.salesPointIds = salesPointIds;
    }

    /**
     * Holds one field definition read from the form's fields array. Nothing in this class links a
     * Field back to its Form.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Field {

        /**
         * These are the keys inside each field object. The id key here is plain id, unlike the
         * form's formid.
         */
        private static final String JSON_FIELD_ID = "id";
        private static final String JSON_FIELD_TYPE = "type";
        private static final String JSON_FIELD_HIDDEN = "hidden";
        private static final String JSON_FIELD_LABEL = "label";
        private static final String JSON_FIELD_REQUIRED = "required";
        private static final String JSON_FIELD_SETTINGS = "settings";
        private static final String JSON_FIELD_DEFAULT_VALUE = "defaultvalue";
        private static final String JSON_FIELD_BARCODE = "barcode";
        private static final String JSON_FIELD_FILTERED = "filtered";
        private static final String JSON_FIELD_READ_ONLY = "readonly";
        private static final String JSON_FIELD_SEE_IN_DETAILS = "seeindetails";
        private static final String JSON_FIELD_EDIT_IN_LIST = "editinlist";

        /**
         * Because this is a primitive int, a field object without an id reads as 0.
         */
        @JsonProperty(JSON_FIELD_ID)
        private int id;

        /**
         * Expected to be one of the Form FIELD_TYPE constants, but Jackson accepts and stores any
         * string here unchanged.
         */
        @JsonProperty(JSON_FIELD_TYPE)
        private String type;

        @JsonProperty(JSON_FIELD_LABEL)
        private String label;

        @JsonProperty(JSON_FIELD_REQUIRED)
        private boolean required;

        @JsonProperty(JSON_FIELD_SETTINGS)
        private Settings settings;

        /**
         * Because it is untyped, Jackson fills it with whatever the JSON holds, such as a String,
         * a number, a Boolean, a List or a Map. Callers must check its class before use.
         */
        @JsonProperty(JSON_FIELD_DEFAULT_VALUE)
        private Object defaultValue;

        /**
         * These flags use Jackson's default boolean binding with no custom deserializer, and each
         * stays false when its key is missing.
         */
        @JsonProperty(JSON_FIELD_BARCODE)
        private boolean barcode;

        @JsonProperty(JSON_FIELD_FILTERED)
        private boolean filtered;

        @JsonProperty(JSON_FIELD_READ_ONLY)
        private boolean readOnly;

        @JsonProperty(JSON_FIELD_SEE_IN_DETAILS)
        private boolean seeInDetails;

        @JsonProperty(JSON_FIELD_EDIT_IN_LIST)
        private boolean editInList;

        @JsonProperty(JSON_FIELD_HIDDEN)
        private boolean hidden;

        public boolean isFiltered() {
            return filtered;
        }

        public void setFiltered(boolean filtered) {
            this.filtered = filtered;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
        }

        public boolean isSeeInDetails() {
            return seeInDetails;
        }

        public void setSeeInDetails(boolean seeInDetails) {
            this.seeInDetails = seeInDetails;
        }

        public boolean isEditInList() {
            return editInList;
        }

        public void setEditInList(boolean editInList) {
            this.editInList = editInList;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public boolean isBarcode() {
            return barcode;
        }

        public void setBarcode(boolean barcode) {
            this.barcode = barcode;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        /**
         * Creates and stores an empty Settings on the first call when none was read, so
         * getSettings().getOptions() can be chained without null checks. This call therefore
         * changes the Field itself.
         */
        public Settings getSettings() {
            if (settings == null) {
                settings = new Settings();
            }
            return settings;
        }

        public void setSettings(Settings settings) {
            this.settings = settings;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * Per-field settings read from the settings object. Only the options list and the multiple
         * flag are mapped, and other keys are skipped.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Settings {

            private static final String JSON_FIELD_MULTIPLE = "multiple";
            private static final String JSON_FIELD_OPTIONS = "options";

            @JsonProperty(JSON_FIELD_OPTIONS)
            private List<String> options;

            @JsonProperty(JSON_FIELD_MULTIPLE)
            private boolean multiple;

            /**
             * Creates and keeps an empty options list, so a Settings read without an options key
             * still yields a list that can be added to.
             */
            public List<String> getOptions() {
                if (options == null) {
                    options = new ArrayList<String>();
                }
                return options;
            }

            public void setOptions(List<String> options) {
                this.options = options;
            }

            public boolean isMultiple() {
                return multiple;
            }

            public void setMultiple(boolean multiple) {
                this.multiple = multiple;
            }
        }

    }

}
