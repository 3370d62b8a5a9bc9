/*
 * Holds one KPI value for a KPI type, optionally tied to a division, a sales point and a period,
 * with either a numeric or a text value. Jackson maps the fields from lowercase JSON keys, and
 * periodStart passes through the ISO date serializer pair. getId joins the identifying fields into
 * a single string key.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.Date;

import net.jalraro.eorder2.misc.serializer.IsoDateJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomKpiModel extends Entity {
	private static final String JSON_FIELD_DIVISION_ID = "divisionid";
	private static final String JSON_FIELD_KPI_TYPE = "kpitype";
	private static final String JSON_FIELD_PERIOD_START = "periodstart";
	private static final String JSON_FIELD_PERIOD_TYPE = "periodtype";
	private static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
	private static final String JSON_FIELD_TEXT_VALUE = "textvalue";
	private static final String JSON_FIELD_VALUE = "value";

	public static final int PERIOD_TYPE_NONE = 0;
	public static final int PERIOD_TYPE_WEEK = 7;
	public static final int PERIOD_TYPE_MONTH = 30;

	@JsonProperty(JSON_FIELD_DIVISION_ID)
	public String divisionId;
	@JsonProperty(JSON_FIELD_KPI_TYPE)
	public String kpiType;
	@JsonProperty(JSON_FIELD_PERIOD_START)
	@JsonDeserialize(using = IsoDateJsonDeserializer.class)
	@JsonSerialize(using = IsoDateJsonSerializer.class)
	public Date periodStart;
	@JsonProperty(JSON_FIELD_PERIOD_TYPE)
	public int periodType;
	@JsonProperty(JSON_FIELD_SALES_POINT_ID)
	public String salesPointId;
	@JsonProperty(JSON_FIELD_TEXT_VALUE)
	public String textValue;
	@JsonProperty(JSON_FIELD_VALUE)
	public BigDecimal value;

	/**
	 * Kept out of JSON. A null divisionId, salesPointId or periodStart becomes an empty segment, a
	 * null kpiType appears as the text null, and periodStart is written as epoch milliseconds.
	 * Example: kpiType "sales", divisionId "D1", no sales point, periodType 7 and periodStart at
	 * 1000 ms give "sales|D1||7|1000".
	 */
	@JsonIgnore
	public String getId() {
		String periodStartValue = "";
		if (this.periodStart != null) {
			periodStartValue = this.periodStart.getTime() + "";
		}
		String salesPointIdValue = "";
		if (this.salesPointId != null) {
			salesPointIdValue = this.salesPointId + "";
		}
		String divisionIdValue = "";
		if (this.divisionId != null) {
			divisionIdValue = this.divisionId + "";
		}
		String key = this.kpiType + "|" + divisionIdValue + "|" + salesPointIdValue + "|" + this.periodType + "|"
				+ periodStartValue;
		return key;
	}
}
