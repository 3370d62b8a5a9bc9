package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a task that its result must answer: its id, type (only "category" is shown),
 * label, required flag and the settings with the options to choose from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskField {

    private static final String JSON_FIELD_ID = "id";
    private static final String JSON_FIELD_TYPE = "type";
    private static final String JSON_FIELD_LABEL = "label";
    private static final String JSON_FIELD_REQUIRED = "required";
    private static final String JSON_FIELD_SETTINGS = "settings";

    @JsonProperty(JSON_FIELD_ID)
    private String id;

    @JsonProperty(JSON_FIELD_TYPE)
    private String type;

    @JsonProperty(JSON_FIELD_LABEL)
    private String label;

    /**
     * Null when the JSON has no flag; callers treat null as not required.
     */
    @JsonProperty(JSON_FIELD_REQUIRED)
    private Boolean required;

    @JsonProperty(JSON_FIELD_SETTINGS)
    private Settings settings;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Never null: a field without settings gets empty ones.
     */
    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    /**
     * The choice settings of a field: the options and whether more than one may be picked.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Settings {

        private static final String JSON_FIELD_OPTIONS = "options";
        private static final String JSON_FIELD_MULTIPLE = "multiple";

        @JsonProperty(JSON_FIELD_OPTIONS)
        private List<String> options;

        @JsonProperty(JSON_FIELD_MULTIPLE)
        private Boolean multiple;

        /**
         * Never null: no options give an empty list.
         */
        public List<String> getOptions() {
            if (options == null) {
                options = new ArrayList<String>();
            }
            return options;
        }

        public Boolean getMultiple() {
            return multiple;
        }
    }
}
