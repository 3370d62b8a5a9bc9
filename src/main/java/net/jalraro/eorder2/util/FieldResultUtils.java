/*
 * Turns raw answer strings, keyed by field id, into typed FieldResult objects according to each
 * form field's type. It also checks whether results are present or filled in, and converts a whole
 * result map to and from a JSON list of FieldResultSerializer entries. makeFieldResult finds each
 * field through FieldUtils.generateMapOfFields and decodes values with the shared object mapper.
 * The serialize and deserialize pair hands the shaping to FieldResultSerializer and reports
 * Jackson failures to CrashReporter instead of throwing.
 */
package net.jalraro.eorder2.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.survey.FieldResultSerializer;

public class FieldResultUtils {
    /**
     * Kept as a constant so the generic List<String> type survives erasure and is shared by every
     * list decode.
     */
    private static final TypeReference<List<String>> listTypeReference = new TypeReference<List<String>>() {
    };

    /**
     * resultClass only fixes T for the caller. The cast is unchecked, so a wrong type shows up as
     * a ClassCastException where the returned value is used, not here.
     */
    public static <T> T getResultByClass(Class<T> resultClass , FieldResult<?> fieldResult) {
        if (fieldResult == null) {
            return null;
        }
        return (T) fieldResult.getResult();
    }

    public static Map<Integer, FieldResult> makeFieldResult(List<Form.Field> fields, Map<Integer, String> rawResultStrings) {
        Map<Integer, Form.Field> fieldsMap = FieldUtils.generateMapOfFields(fields);
        Map<Integer, FieldResult> fieldResults = new TreeMap<>();

        for (Map.Entry<Integer, String> entry : rawResultStrings.entrySet()) {
            if (Utils.isStringEmpty(entry.getValue())) {
                /**
                 * skip empty strings
                 */
                continue;
            }
            FieldResult fieldResult = null;
            // Each key in rawResultStrings is expected to be the id of a field in fields. The
            // results map is a TreeMap, so it is ordered by ascending id.
            Form.Field currentField = fieldsMap.get(entry.getKey());
            if (currentField.getType().equals("current_location")) {
                SmartLocation rawLocation = null;
                try {
                    rawLocation = Utils.getObjectMapper().readValue(entry.getValue(), SmartLocation.class);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                fieldResult = new BasicFieldResult<>(rawLocation);
            } else if (currentField.getType().equals("boolean")) {
                // Boolean(String) yields true only for "true" in any letter case; any other text,
                // such as "1" or "yes", becomes false.
                Boolean rawBool = new Boolean(entry.getValue());
                fieldResult = new BasicFieldResult<Boolean>(rawBool);
            } else if (currentField.getType().equals("date")) {
                try {
                    // The stored value is a JSON string, so it is unquoted first and then parsed
                    // with the yyyy-MM-dd pattern. A mismatch raises ParseException, which is
                    // rethrown unchecked.
                    String rawDate = Utils.getObjectMapper().readValue(entry.getValue(), String.class);
                    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(rawDate);

                    fieldResult = new BasicFieldResult<Date>(date);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }

            } else if (currentField.getType().equals("number")) {
                // Numbers are read as plain text without JSON decoding, so 12.50 becomes a
                // BigDecimal with scale 2. Non-numeric text throws NumberFormatException.
                BigDecimal rawNumber = new BigDecimal(entry.getValue());
                fieldResult = new BasicFieldResult<BigDecimal>(rawNumber);
            }
            else if ((currentField.getType().equals("category") && currentField.getSettings().isMultiple()) || currentField.getType().equals("photo")) {

                List<String> rawList = null;
                try {
                    // Multi-select categories and photos are stored as a JSON array of strings,
                    // such as ["a","b"].
                    rawList = Utils.getObjectMapper().readValue(entry.getValue(), listTypeReference);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // An empty array, or one whose first element is empty such as [""], adds no entry
                // at all for that field id.
                if (Utils.isCollectionEmpty(rawList) || Utils.isStringEmpty(rawList.get(0))) {
                    continue;
                }
                fieldResult =  new BasicFieldResult<List<String>>(rawList);
            } else {
                String rawString = null;
                try {
                    // Every other type, including single-choice categories, is decoded as a JSON
                    // string, so the quoted text "abc" yields abc.
                    rawString = Utils.getObjectMapper().readValue(entry.getValue(), String.class);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                fieldResult = new BasicFieldResult<String>(rawString);
            }
            fieldResults.put(entry.getKey(), fieldResult);
        }
        return fieldResults;
    }

    public static boolean isFieldResultsEmpty(Map<Integer, FieldResult> fieldResultMap) {
        for (Map.Entry<Integer, FieldResult> entry : fieldResultMap.entrySet()) {
            // Each value in the map must be non-null. An empty map counts as empty and returns
            // true.
            Object result = entry.getValue().getResult();
            if (result != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a non-empty string for text, signature, category_with_custom and single categories,
     * and a non-empty list for photos and multiple categories. Location, boolean, number and date
     * only need to be non-null. fieldResult must be non-null, and its value must match the cast.
     */
    public static boolean isFieldFilledCorrectly(Form.Field currentField, FieldResult<?> fieldResult) {
        switch (currentField.getType()) {
            case "text":
                return !Utils.isStringEmpty((String) fieldResult.getResult());
            case "category":
                if (currentField.getSettings().isMultiple()) {
                    List<String> manyRawResults = (List<String>) fieldResult.getResult();
                    return !Utils.isCollectionEmpty(manyRawResults);
                } else {
                    return !Utils.isStringEmpty((String) fieldResult.getResult());
                }
            case "current_location":
                return !(fieldResult.getResult() == null);
            case "boolean":
                return !((Boolean) fieldResult.getResult() == null);
            case "photo":
                return !Utils.isCollectionEmpty(((List<String>) fieldResult.getResult()));
            case "number":
                return !(fieldResult.getResult() == null);
            case "date":
                return !(fieldResult.getResult() == null);
            case "signature":
                return !Utils.isStringEmpty((String) fieldResult.getResult());
            case "category_with_custom":
                return !(Utils.isStringEmpty((String) fieldResult.getResult()));
            default:
                // A field type not listed above fails with a RuntimeException rather than counting
                // as filled or unfilled.
                throw new RuntimeException("Type: " + currentField.getType().toString() + " cant be handled");

        }
    }

    public static String serializeFieldResultsMap(List<Form.Field> fields, Map<Integer, FieldResult> fieldResultMap) {
        List<FieldResultSerializer> serializers =
                FieldResultSerializer.generateSerializers(fields, fieldResultMap);
        try {
            return Utils.getObjectMapper().writeValueAsString(serializers);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            e.printStackTrace();
        }
        // Reached only after a Jackson failure, so callers get an empty string instead of an
        // exception.
        return "";
    }
    public static Map<Integer, FieldResult> deserializeFieldResultsMap(String strSerializers) {
        // Returned empty when reading or converting the JSON fails, so a bad string gives an empty
        // map rather than an exception.
        Map<Integer, FieldResult> fieldResultMap = new HashMap();

        TypeReference<List<FieldResultSerializer>> typeReference = new TypeReference<List<FieldResultSerializer>>() {
        };
        List<FieldResultSerializer> fieldResultSerializers = null;
        try {
            fieldResultSerializers = Utils.getObjectMapper().readValue(strSerializers, typeReference);
            fieldResultMap = FieldResultSerializer.generateFieldResultsFromSerializers(fieldResultSerializers);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            e.printStackTrace();
        }

        return fieldResultMap;
    }

}
