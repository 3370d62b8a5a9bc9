/*
 * Reads a date-time with a zone from a JSON string using the format given by
 * DateUtils.getNewIsoDateTimeZoneFormat. Non-string tokens raise an IOException and blank strings
 * yield getNullValue. A trailing Z or z is rewritten as a numeric offset before parsing, so both
 * zone spellings go through the same format.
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

/**
 * Change from Z to +00:00
 */
public class IsoDateTimeZoneJsonDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {

        if (!jsonParser.getCurrentToken().equals(JsonToken.VALUE_STRING)) {
            throw new IOException("Invalid date format");
        }
        // Trimming comes first so a value ending in "Z " is still caught by the endsWith checks
        // below.
        String strDate = jsonParser.getText().trim();
        if (Utils.isStringEmpty(strDate)) {
            return getNullValue();
        }
        SimpleDateFormat dateFormat = DateUtils.getNewIsoDateTimeZoneFormat();

        // For example "10:00:00Z" becomes "10:00:00+00:00"; replace changes every Z in the string,
        // not only the last one.
        if (strDate.endsWith("Z")) {
            strDate = strDate.replace("Z", "+00:00");
        } else if (strDate.endsWith("z")) {
            strDate = strDate.replace("z", "+00:00");
        }

        try {
            return dateFormat.parse(strDate);
        } catch (ParseException e) {
            // Any string the format cannot parse, even after the rewrite, surfaces as an
            // IOException wrapping the ParseException.
            throw new IOException(e);
        }
    }
}
