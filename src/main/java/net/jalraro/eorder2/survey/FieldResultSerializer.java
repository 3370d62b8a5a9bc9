/*
 * Converts a form field's typed result to and from a flat record of field id, value kind and
 * string value, so that results can be stored as JSON through Jackson. serializeValue and
 * generateSerializers choose the kind from the field definition and encode the value as text.
 * getFieldResult and generateFieldResultsFromSerializers decode the text back by the stored kind.
 * A null result always encodes as a null value and decodes back to a null result, and an empty
 * string list also encodes as null.
 */
package net.jalraro.eorder2.survey;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

/**
 * The public fields and the no-arg constructor let Jackson create and fill instances directly.
 */
public class FieldResultSerializer {

    /**
     * The kind of value held in the value string, which decides how it is parsed back.
     */
    public enum ObjectType {
        STRING,
        BIG_DECIMAL,
        STRINGS_LIST, // e.g. photos or multiple categories
        BOOLEAN,
        DATE,
        SMART_LOCATION
    }

    public int id; // field id
    public ObjectType type;
    public String value;

    public FieldResultSerializer(int id, ObjectType type, String value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public FieldResultSerializer() { }

    @JsonIgnore
    public FieldResult<?> getFieldResult() {
        return new BasicFieldResult<>(deserializeValue());
    }

    private Object deserializeValue() {
        // A null type makes this switch throw NullPointerException; the default branch only runs
        // for an enum constant added without a matching case.
        switch (type) {
            case BIG_DECIMAL:
                return deserializeBigDecimalValue();
            case BOOLEAN:
                return deserializeBooleanValue();
            case DATE:
                return deserializeDateValue();
            case STRING:
                return deserializeStringValue();
            case STRINGS_LIST:
                return deserializeListOfStringsValue();
            case SMART_LOCATION:
                return deserializeSmartLocationValue();
            default:
                throw new RuntimeException("Not able to handle: " + type + " type");
        }
    }

    private String deserializeStringValue() {
        return value;
    }

    private BigDecimal deserializeBigDecimalValue() {
        if(value == null) {
            return null;
        }

        // Throws NumberFormatException if the text is not a decimal number.
        return new BigDecimal(value);
    }

    private List<String> deserializeListOfStringsValue() {
        if(value == null) {
            return null;
        }

        // The same delimiter used in serializeStringListValue. String.split treats it as a regex,
        // but it contains no metacharacters, so it matches literally: "a:,:b" gives [a, b]. An
        // empty string gives a single empty element, and trailing empty parts are dropped.
        String delimiter = ":,:";
        return new ArrayList<>(Arrays.asList(value.split(delimiter)));
    }

    private SmartLocation deserializeSmartLocationValue() {
        if(value == null) {
            return null;
        }

        // Parses the JSON written by serializeSmartLocationValue; on a parse failure, the error is
        // reported and null is returned.
        try {
            return Utils.getObjectMapper().readValue(value, SmartLocation.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            e.printStackTrace();
        }

        return null;
    }

    private Boolean deserializeBooleanValue() {
        if(value == null) {
            return null;
        }

        // Any text other than "true", ignoring case, yields false.
        return Boolean.valueOf(value);
    }

    private Date deserializeDateValue() {
        if(value == null) {
            return null;
        }

        // The value holds epoch milliseconds as decimal text, as written by serializeDateValue.
        return new Date(Long.valueOf(value));
    }


    /**
     * The kind comes from the field definition, not from the result object. A result whose runtime
     * type does not match that kind fails with ClassCastException in the matching helper.
     */
    public static String serializeValue(Form.Field field, FieldResult<?> result) {
        ObjectType objectType = getTypeByField(field);
        switch (objectType) {
            case BIG_DECIMAL:
                return serializeBigDecimalValue(result);
            case BOOLEAN:
                return serializeBooleanValue(result);
            case DATE:
                return serializeDateValue(result);
            case STRING:
                return serializeStringValue(result);
            case STRINGS_LIST:
                return serializeStringListValue(result);
            case SMART_LOCATION:
                return serializeSmartLocationValue(result);
            default:
                throw new RuntimeException("Not able to handle: " + objectType + " type");
        }
    }

    private static String serializeStringValue(FieldResult<?> result) {
        if(result.getResult() == null) {
            return null;
        }

        return (String) result.getResult();
    }

    private static String serializeBigDecimalValue(FieldResult<?> result) {
        if(result.getResult() == null) {
            return null;
        }

        return ((BigDecimal) result.getResult()).toString();
    }

    private static String serializeStringListValue(FieldResult<?> result) {
        if(result.getResult() == null) {
            return null;
        }

        List<String> list = (List<String>) result.getResult();

        // An empty list is stored as null, so after a round trip it comes back as a null result
        // rather than an empty list.
        if(Utils.isCollectionEmpty(list)) {
            return null;
        }

        String delimiter = ":,:";
        return TextUtils.join(delimiter, list);
    }

    private static String serializeBooleanValue(FieldResult<?> result) {
        if(result.getResult() == null) {
            return null;
        }

        return ((Boolean) result.getResult()).toString();
    }

    private static String serializeDateValue(FieldResult<?> result) {
        if(result.getResult() == null) {
            return null;
        }

        // Stores epoch milliseconds, so a Date 1500 ms after the epoch becomes "1500".
        return "" + ((Date) result.getResult()).getTime();
    }

    private static String serializeSmartLocationValue(FieldResult<?> result) {
        if(result.getResult() == null) {
            return null;
        }

        SmartLocation location = (SmartLocation) result.getResult();

        try {
            return Utils.getObjectMapper().writeValueAsString(location);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Keyed by field id; if two serializers share an id, the later one wins. Each value is decoded
     * eagerly, so a malformed number or date throws here.
     */
    public static Map<Integer, FieldResult> generateFieldResultsFromSerializers(List<FieldResultSerializer> serializers) {
        Map<Integer, FieldResult> map = new HashMap<>(serializers.size());
        for(FieldResultSerializer serializer : serializers) {
            FieldResult<?> result = serializer.getFieldResult();
            map.put(serializer.id, result);
        }

        return map;
    }

    /**
     * Walks the form's fields, not the results, so results with no matching field are dropped and
     * fields with no result are skipped. The output follows the field order.
     */
    public static List<FieldResultSerializer> generateSerializers(List<Form.Field> fields, Map<Integer, FieldResult> fieldResults) {
        List<FieldResultSerializer> resultSerializerList = new ArrayList<>(fieldResults.size());
        for(Form.Field field : fields) {
            FieldResult<?> result = fieldResults.get(field.getId());
            if(result == null) {
                continue;
            }

            resultSerializerList.add(new FieldResultSerializer(
                    field.getId(),
                    getTypeByField(field),
                    serializeValue(field, result)
            ));
        }

        return resultSerializerList;
    }

    /**
     * A "category" field maps to a list only when its settings allow multiple choices; unknown
     * field types throw.
     */
    private static ObjectType getTypeByField(Form.Field field) {
        switch (field.getType()) {
            case "boolean":
                return ObjectType.BOOLEAN;
            case "category":
                if(field.getSettings().isMultiple()) {
                    return ObjectType.STRINGS_LIST;
                } else {
                    return ObjectType.STRING;
                }
            case "date":
                return ObjectType.DATE;
            case "number":
                return ObjectType.BIG_DECIMAL;
            case "text":
                return ObjectType.STRING;
            case "current_location":
                return ObjectType.SMART_LOCATION;
            case "category_with_custom":
                return ObjectType.STRING;
            case "signature":
                return ObjectType.STRING;
            case "photo":
                return ObjectType.STRINGS_LIST;

            default:
                throw new RuntimeException("Cant convert " + field.getType() + " type");
        }
    }

}
