/*
 * Writes a Boolean as a number through ObjectConverter.booleanToInt and writes JSON null for a
 * null Boolean, so absence is kept apart from false.
 */
package net.jalraro.eorder2.misc.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import net.jalraro.eorder2.util.ObjectConverter;

public class BooleanObjJsonSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean boo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        if (boo == null) {
            jsonGenerator.writeNull();
        } else
            jsonGenerator.writeNumber(ObjectConverter.booleanToInt(boo));
    }
}
