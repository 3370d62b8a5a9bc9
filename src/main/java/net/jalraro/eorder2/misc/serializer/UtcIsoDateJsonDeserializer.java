/*
 * Reads a date from a JSON string using the format given by DateUtils.getNewUtcIsoDateFormat.
 * Non-string tokens raise an IOException, a blank or whitespace-only string yields getNullValue,
 * and a string the format cannot parse raises an IOException wrapping the ParseException.
 */
package net.jalraro.eorder2.misc.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;

public class UtcIsoDateJsonDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {

        // Numbers, booleans and other non-string tokens are rejected, so a numeric timestamp fails
        // here.
        if (!jsonParser.getCurrentToken().equals(JsonToken.VALUE_STRING)) {
            throw new IOException("Invalid date format");
        }
        String strDate = jsonParser.getText().trim();
        if (Utils.isStringEmpty(strDate)) {
            return getNullValue();
        }
        // A new format object is taken on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = DateUtils.getNewUtcIsoDateFormat();
        try {
            return dateFormat.parse(strDate);
        } catch (ParseException e) {
            // Wrapping fits the IOException in the method signature, so a bad date string surfaces
            // as a parse failure in the caller.
            throw new IOException(e);
        }
    }
}
