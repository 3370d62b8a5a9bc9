/*
 * Describes one custom KPI definition as it moves through JSON: display settings (colour, bold,
 * inversion, position), where it is shown (dashboard, sales point), which aggregate function
 * applies and a tolerance percent. Jackson reads and writes the public fields directly, mapping
 * each field to the lowercase key held in the private constants. The deleted flag and the
 * updatedInc counter come from Entity. ALL_FUNCTIONS gathers the five function names for callers
 * that need to list or check them.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;

/**
 * Keys in the incoming JSON that have no matching field are skipped, so deserialization does not
 * fail on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomKpiHead extends Entity {
	private static final String JSON_FIELD_COLOR = "color";
	private static final String JSON_FIELD_FOR_DASHBOARD = "fordashboard";
	private static final String JSON_FIELD_FOR_SALES_POINT = "forsalespoint";
	private static final String JSON_FIELD_FUNCTION = "function";
	private static final String JSON_FIELD_IS_BOLD = "isbold";
	private static final String JSON_FIELD_IS_INVERSED = "isinversed";
	private static final String JSON_FIELD_KPI_TYPE = "kpitype";
	private static final String JSON_FIELD_NAME = "name";
	private static final String JSON_FIELD_POSITION = "position";
	private static final String JSON_FIELD_TOLERANCE_PERCENT = "tolerancepercent";
	private static final String JSON_FIELD_USE_TEXT_VALUE = "usetextvalue";

	public static final String FUNCTION_AVG = "avg";
	public static final String FUNCTION_SUM = "sum";
	public static final String FUNCTION_COUNT = "count";
	public static final String FUNCTION_MIN = "min";
	public static final String FUNCTION_MAX = "max";

	/**
	 * The names are copied into a new ArrayList rather than kept in the fixed-size Arrays.asList
	 * view, so add and remove work. The one static list is shared by every user of the class.
	 */
	public static final List<String> ALL_FUNCTIONS = new ArrayList<String>(
			Arrays.asList(FUNCTION_AVG, FUNCTION_SUM, FUNCTION_COUNT, FUNCTION_MIN, FUNCTION_MAX));

	@JsonProperty(JSON_FIELD_COLOR)
	public String color;
	/**
	 * BooleanJsonSerializer and BooleanJsonDeserializer convert each boolean flag to and from JSON
	 * in place of Jackson's default true/false handling, so those classes decide the wire form.
	 */
	@JsonProperty(JSON_FIELD_FOR_DASHBOARD)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	public boolean forDashboard;
	@JsonProperty(JSON_FIELD_FOR_SALES_POINT)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	public boolean forSalesPoint;
	@JsonProperty(JSON_FIELD_FUNCTION)
	public String function;
	@JsonProperty(JSON_FIELD_IS_BOLD)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	public boolean isBold;
	@JsonProperty(JSON_FIELD_IS_INVERSED)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	public boolean isInversed;
	@JsonProperty(JSON_FIELD_KPI_TYPE)
	public String kpiType;
	@JsonProperty(JSON_FIELD_NAME)
	public String name;
	/**
	 * These are primitive ints, so a JSON document without position or tolerancepercent leaves
	 * them at 0.
	 */
	@JsonProperty(JSON_FIELD_POSITION)
	public int position;
	@JsonProperty(JSON_FIELD_TOLERANCE_PERCENT)
	public int tolerancePercent;
	@JsonProperty(JSON_FIELD_USE_TEXT_VALUE)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	public boolean useTextValue;
}
