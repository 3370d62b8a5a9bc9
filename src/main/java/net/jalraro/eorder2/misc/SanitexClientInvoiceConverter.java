/*
 * Retrofit converter that reads client balance responses sent as XML and maps them to the
 * requested type with Jackson. fromBody turns the XML into JSON with org.json, takes the Balance
 * entries under ClientBalance as a JSON array, and lets the ObjectMapper bind that array. Writing
 * request bodies is not supported.
 */
package net.jalraro.eorder2.misc;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import net.jalraro.eorder2.util.ObjectConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class SanitexClientInvoiceConverter implements Converter
{
	private static final String MIME_TYPE_XML = "text/xml";
	private final ObjectMapper objectMapper;

	/**
	 * Create an instance using a default {@link ObjectMapper} instance for
	 * conversion.
	 */
	public SanitexClientInvoiceConverter()
	{
		this(new ObjectMapper());
	}

	/** Create an instance using the supplied {@link ObjectMapper} instance for conversion. */
	public SanitexClientInvoiceConverter(ObjectMapper objectMapper)
	{
		this.objectMapper = objectMapper;
	}

	@Override
	public Object fromBody(TypedInput typedInput, Type type) throws ConversionException
	{
		// An empty body yields null before the mime type is even checked.
		if (typedInput.length() == 0)
		{
			return null;
		}

		if (!typedInput.mimeType().contains(MIME_TYPE_XML))
		{
			throw new ConversionException("Given mimetype is not supported");
		}

		try
		{
			String balanceXml = ObjectConverter.inputStreamToString(typedInput.in());

			JSONObject jsonObj = XML.toJSONObject(balanceXml);

			// Handling data
			if (jsonObj.has("ClientBalance"))
			{
				try
				{
					// Get data
					JSONObject jsonObjRoot = jsonObj.getJSONObject("ClientBalance");

					if (!jsonObjRoot.has("Balance"))
					{
						// A ClientBalance without Balance entries gives null, as does a body with
						// no ClientBalance at all.
						return null;
					}

					JSONArray jsonInvoicesArray = null;
					try
					{
						// A single Balance element comes out of the XML conversion as an object
						// rather than an array, so getJSONArray throws and the object is wrapped
						// in a one-element array.
						jsonInvoicesArray = jsonObjRoot.getJSONArray("Balance");
					}
					catch (Exception e)
					{
						if (jsonInvoicesArray == null)
						{
							jsonInvoicesArray = new JSONArray();
							jsonInvoicesArray.put(jsonObjRoot.getJSONObject("Balance"));
						}
					}
					String jsonToParse = jsonInvoicesArray.toString();
					JavaType javaType = objectMapper.getTypeFactory().constructType(type);
					return objectMapper.readValue(jsonToParse, javaType);
				}
				catch (JSONException e)
				{
					// A JSON error here, including a Balance that is neither an array nor an
					// object, gives null rather than an exception.
					return null;
				}
				catch (IOException e)
				{
					throw new ConversionException(e);
				}
			}
		}
		catch (JSONException e)
		{
			// XML that cannot be converted, or a body that cannot be read, ends in a
			// ConversionException.
			throw new ConversionException(e);
		}
		catch (IOException e)
		{
			throw new ConversionException(e);
		}
		return null;
	}

	@Override
	public TypedOutput toBody(Object o)
	{
		throw new UnsupportedOperationException("Operation is not suported");
	}
}
