package net.jalraro.eorder2.misc.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

import net.jalraro.eorder2.util.DateUtils;

/**
 * Writes a date as text in the ISO date-time format that IsoDateTimeJsonDeserializer reads.
 */
public class IsoDateTimeJsonSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        if (date == null) {
            jsonGenerator.writeNull();
            return;
        }
        jsonGenerator.writeString(DateUtils.getNewIsoDateTimeFormat().format(date));
    }
}
