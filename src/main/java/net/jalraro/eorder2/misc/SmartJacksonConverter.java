/*
 * Jackson converter for Retrofit that returns null for an empty response body instead of passing
 * it to Jackson; any other body is parsed by JacksonConverter unchanged.
 */
package net.jalraro.eorder2.misc;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.JacksonConverter;
import retrofit.mime.TypedInput;

public class SmartJacksonConverter extends JacksonConverter
{
	public SmartJacksonConverter()
	{
		this(new ObjectMapper());
	}

	public SmartJacksonConverter(ObjectMapper mapper)
	{
		super(mapper);
	}

	@Override
	public Object fromBody(TypedInput typedInput, Type type) throws ConversionException
	{
		if (typedInput.length() == 0)
		{
			return null;
		}
		return super.fromBody(typedInput, type);
	}
}
