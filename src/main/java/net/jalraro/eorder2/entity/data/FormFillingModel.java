/*
 * A second JSON shape for a form filling that adds a user id and keeps each value as JSON text
 * instead of as a parsed object. Jackson passes the parsed value to setValue, which writes it
 * straight back out as a string through the mapper that Utils provides.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;

import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormFillingModel {

    public static final String JSON_FIELD_FORM_FILLING_ID = "formfillingid";
    public static final String JSON_FIELD_FORM_ID = "formid";
    public static final String JSON_FIELD_FORM_SALES_POINT_ID = "salespointid";
    public static final String JSON_FIELD_FORM_USER_ID = "userid";
    public static final String JSON_FIELD_FORM_FILLING_VALUES = "values";

    @JsonProperty(JSON_FIELD_FORM_FILLING_ID)
    public String formFillingId;

    @JsonProperty(JSON_FIELD_FORM_ID)
    public String formId;

    @JsonProperty(JSON_FIELD_FORM_SALES_POINT_ID)
    public String salesPointId;

    @JsonProperty(JSON_FIELD_FORM_USER_ID)
    public String userId;

    @JsonProperty(JSON_FIELD_FORM_FILLING_VALUES)
    public List<FormFillingValue> values;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FormFillingValue {

        public static final String JSON_FIELD_ID = "id";
        public static final String JSON_FIELD_VALUE = "value";

        /**
         * Because this is a boxed Integer, a missing id stays null instead of becoming 0 as in
         * FormFilling's values.
         */
        @JsonProperty(JSON_FIELD_ID)
        public Integer id;

        public String value;

        // Stores the incoming value as its JSON text
        @JsonProperty(JSON_FIELD_VALUE)
        public void setValue(Object value) {
            // A JSON null stays a Java null rather than becoming the four-character text null.
            if (value == null) {
                this.value = null;
            } else {
                try {
                    // Re-encodes whatever was read. A number 5 becomes the text 5, a string x
                    // becomes the quoted text "x", and an array of a and b becomes ["a","b"].
                    this.value = Utils.getObjectMapper().writeValueAsString(value);
                } catch (JsonProcessingException exception) {
                    // Wraps the checked exception, so a failed re-encoding aborts the read with an
                    // unchecked error.
                    throw new RuntimeException(exception);
                }
            }
        }

    }

}
