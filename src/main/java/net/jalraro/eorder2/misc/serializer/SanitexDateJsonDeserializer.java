/*
 * Reads a date from a JSON string written as year, month and day joined by dots, with a four-digit
 * year. Non-string tokens raise an IOException, blank strings yield getNullValue, and unparseable
 * text raises an IOException wrapping the ParseException. The format is built locally on each
 * call, so no SimpleDateFormat instance is shared between threads.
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
import java.util.Locale;
import java.util.TimeZone;

import net.jalraro.eorder2.util.Utils;

public class SanitexDateJsonDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {

        if (!jsonParser.getCurrentToken().equals(JsonToken.VALUE_STRING)) {
            throw new IOException("Invalid date format");
        }
        String strDate = jsonParser.getText().trim();
        if (Utils.isStringEmpty(strDate)) {
            return getNullValue();
        }
        // The English locale keeps parsing independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);
        // Parsing in UTC makes the result midnight UTC of the given day, whatever the device time
        // zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.parse(strDate);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }
}
