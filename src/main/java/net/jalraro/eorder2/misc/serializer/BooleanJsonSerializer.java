/*
 * Writes a Boolean as a number through ObjectConverter.booleanToInt, so the JSON holds a number
 * instead of true/false. A null Boolean is written as the number for false, so the output is never
 * JSON null.
 */
package net.jalraro.eorder2.misc.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import net.jalraro.eorder2.util.ObjectConverter;

public class BooleanJsonSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean aBoolean, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        if (aBoolean == null) {
            jsonGenerator.writeNumber(ObjectConverter.booleanToInt(false));
        } else
            jsonGenerator.writeNumber(ObjectConverter.booleanToInt(aBoolean));
    }
}
