/*
 * Converts objects to and from JSON text with the mapper from Utils.getObjectMapper. Any Jackson
 * failure is reported through CrashReporter, and the method returns null instead of throwing.
 */
package net.jalraro.eorder2.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import net.jalraro.eorder2.misc.CrashReporter;

public class JsonUtils {

    /**
     * The anonymous subclass keeps List<String> past erasure, so decode(json,
     * TYPE_REF_LIST_OF_STRING) yields a list of strings.
     */
    public static final TypeReference<List<String>> TYPE_REF_LIST_OF_STRING = new TypeReference<List<String>>(){};

    public static String encode(Object object) {
        try {
            return Utils.getObjectMapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }

    /**
     * A null result can mean empty input, a parse failure, or the JSON literal null.
     */
    public static <T> T decode(String value, TypeReference<T> type) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        try {
            ObjectMapper objectMapper = Utils.getObjectMapper();

            return objectMapper.readValue(value, type);
        } catch (IOException e) {
            CrashReporter.sendException(e);
        }

        return null;
    }

    public static <T> T decode(String data, Class<T> type) {
        try {
            return Utils.getObjectMapper().readValue(data, type);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }
}
