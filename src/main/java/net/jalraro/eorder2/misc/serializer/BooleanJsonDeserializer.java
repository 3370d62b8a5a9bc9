/*
 * Reads a JSON value as a Boolean, accepting true/false literals, strings and integers, and never
 * returns null. Strings are trimmed and converted with ObjectConverter.stringToBoolean, integers
 * with ObjectConverter.intToBoolean. Any other token, such as a float or an object, falls back to
 * getNullValue, which gives false, as does getEmptyValue.
 */
package net.jalraro.eorder2.misc.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import net.jalraro.eorder2.util.ObjectConverter;

public class BooleanJsonDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        JsonToken token = jsonParser.getCurrentToken();
        if (token.equals(JsonToken.VALUE_FALSE)) {
            return false;
        }
        if (token.equals(JsonToken.VALUE_TRUE)) {
            return true;
        }
        if (token.equals(JsonToken.VALUE_STRING)) {
            // Trimming lets padded strings such as " 1 " convert the same way as "1".
            return ObjectConverter.stringToBoolean(jsonParser.getText().trim());
        }
        if (token.equals(JsonToken.VALUE_NUMBER_INT)) {
            return ObjectConverter.intToBoolean(jsonParser.getIntValue());
        }
        return getNullValue();
    }

    /**
     * JSON null and missing values map to false here, so a field using this deserializer is never
     * null.
     */
    @Override
    public Boolean getNullValue() {
        return false;
    }

    @Override
    public Boolean getEmptyValue() {
        return false;
    }
}
