/*
 * Holds one filling of a form as it travels in JSON. It records the form and sales point it
 * belongs to, its state and any error message, creation and sent timestamps, an optional location
 * and visit id, and the list of entered values. Each FormFillingValue carries an int id, the same
 * type as Form.Field's id, plus an untyped value. It may also carry the formlistitemid key that
 * FormListItem uses. Both dates go through the IsoDateTimeZone serializer pair, and getValues
 * hands out a stored list, so values can be appended in place.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormFilling {

    private static final String JSON_FIELD_SENT_DATE = "sentdate";
    private static final String JSON_FIELD_LOCATION = "location";
    private static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    private static final String JSON_FIELD_FORM_ID = "formid";
    private static final String JSON_FIELD_FORM_FILLING_ID = "formfillingid";
    private static final String JSON_FIELD_VALUES = "values";
    private static final String JSON_FIELD_STATE = "state";
    private static final String JSON_FIELD_CREATED = "created";
    private static final String JSON_FIELD_VISIT_ID = "visitid";
    private static final String JSON_FIELD_ERROR_MESSAGE = "errormessage";

    @JsonProperty(JSON_FIELD_ERROR_MESSAGE)
    private String errorMessage;

    /**
     * Reuses the State type nested in Order instead of a form-specific one, so fillings and orders
     * draw on one set of states.
     */
    @JsonProperty(JSON_FIELD_STATE)
    private Order.State state;

    @JsonProperty(JSON_FIELD_VISIT_ID)
    private String visitId;

    /**
     * Both timestamps use the IsoDateTimeZone serializer pair, while FormListItem's date bounds
     * use the IsoDate pair, so the two wire formats can differ.
     */
    @JsonProperty(JSON_FIELD_CREATED)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    private Date created;

    @JsonProperty(JSON_FIELD_SENT_DATE)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    private Date sentDate;

    /**
     * formId is bound to the same formid key that Form uses for its own id.
     */
    @JsonProperty(JSON_FIELD_FORM_FILLING_ID)
    private String formFillingId;

    @JsonProperty(JSON_FIELD_FORM_ID)
    private String formId;

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    private String salesPointId;

    /**
     * This stays null until it is set or read, and getValues replaces null with a stored empty
     * list.
     */
    @JsonProperty(JSON_FIELD_VALUES)
    private List<FormFillingValue> values;

    @JsonProperty(JSON_FIELD_LOCATION)
    private SmartLocation location;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Order.State getState() {
        return state;
    }

    public void setState(Order.State state) {
        this.state = state;
    }

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public String getFormFillingId() {
        return formFillingId;
    }

    public void setFormFillingId(String formFillingId) {
        this.formFillingId = formFillingId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(String salesPointId) {
        this.salesPointId = salesPointId;
    }

    /**
     * Creates and keeps the list on first access, so callers may add values directly. For example,
     * getValues().add(new FormFillingValue(3, "x")) leaves one value with id 3 in this filling.
     */
    public List<FormFillingValue> getValues() {
        if (values == null) {
            values = new ArrayList<FormFillingValue>();
        }
        return values;
    }

    public void setValues(List<FormFillingValue> values) {
        this.values = values;
    }

    public SmartLocation getLocation() {
        return location;
    }

    public void setLocation(SmartLocation location) {
        this.location = location;
    }

    /**
     * Holds one entered value. Jackson creates it through the no-argument constructor, since the
     * other two constructors carry no creator annotation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FormFillingValue {

        private static final String JSON_FIELD_FORM_LIST_ITEM_ID = "formlistitemid";
        private static final String JSON_FIELD_ID = "id";
        private static final String JSON_FIELD_VALUE = "value";

        /**
         * Because this is a primitive int, a value object without an id reads as 0.
         */
        @JsonProperty(JSON_FIELD_ID)
        public int id;

        /**
         * This is untyped like Form.Field's defaultValue, so Jackson fills it with a String,
         * number, Boolean, List or Map depending on the JSON.
         */
        @JsonProperty(JSON_FIELD_VALUE)
        public Object value;

        @JsonProperty(JSON_FIELD_FORM_LIST_ITEM_ID)
        public String formListItemId;

        public FormFillingValue() {
        }

        /**
         * This leaves formListItemId null; use the three-argument constructor to set it as well.
         */
        public FormFillingValue(int id, Object value) {
            this.id = id;
            this.value = value;
        }

        public FormFillingValue(String formListItemId, int id, Object value) {
            this.formListItemId = formListItemId;
            this.id = id;
            this.value = value;
        }

    }

}
