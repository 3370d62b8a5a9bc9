/*
 * Reads a JSON value as a Boolean from true/false literals, strings or integers, the same way as
 * BooleanJsonDeserializer. Strings are trimmed and passed to ObjectConverter.stringToBoolean,
 * integers to ObjectConverter.intToBoolean. Unlike that class, unknown tokens, JSON null and empty
 * values all give null, so a missing value stays apart from false.
 */
package net.jalraro.eorder2.misc.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import net.jalraro.eorder2.util.ObjectConverter;

public class BooleanObjJsonDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        JsonToken token = jsonParser.getCurrentToken();
        if (token.equals(JsonToken.VALUE_FALSE)) {
            return false;
        }
        if (token.equals(JsonToken.VALUE_TRUE)) {
            return true;
        }
        if (token.equals(JsonToken.VALUE_STRING)) {
            return ObjectConverter.stringToBoolean(jsonParser.getText().trim());
        }
        if (token.equals(JsonToken.VALUE_NUMBER_INT)) {
            return ObjectConverter.intToBoolean(jsonParser.getIntValue());
        }
        // Tokens such as floats or objects end here and yield null, not false.
        return getNullValue();
    }

    @Override
    public Boolean getEmptyValue() {
        return null;
    }

    @Override
    public Boolean getNullValue() {
        return null;
    }
}
