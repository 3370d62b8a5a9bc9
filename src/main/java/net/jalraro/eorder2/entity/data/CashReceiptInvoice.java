/*
 * Invoice data in JSON form: invoice and division ids, a created date and a pay-until date, and
 * BigDecimal sum and payed amounts. Both dates go through the UTC ISO date-time serializer pair,
 * unlike the plain ISO pairs in the other entities shown; unknown keys are ignored.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.Date;

import net.jalraro.eorder2.misc.serializer.UtcIsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.UtcIsoDateTimeJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CashReceiptInvoice {
	/**
	 * The constant names differ from the keys they hold: JSON_FIELD_DATE maps to created and
	 * JSON_FIELD_PAY_DATE maps to payuntil.
	 */
	public static final String JSON_FIELD_DATE = "created";
	public static final String JSON_FIELD_DIVISION_ID = "divisionid";
	public static final String JSON_FIELD_INVOICE_ID = "invoiceid";
	public static final String JSON_FIELD_PAY_DATE = "payuntil";
	public static final String JSON_FIELD_SUM = "sum";
	public static final String JSON_FIELD_PAYED = "payed";

	@JsonProperty(JSON_FIELD_DATE)
	@JsonSerialize(using = UtcIsoDateTimeJsonSerializer.class)
	@JsonDeserialize(using = UtcIsoDateTimeJsonDeserializer.class)
	public Date created;
	@JsonProperty(JSON_FIELD_DIVISION_ID)
	public String divisionId;
	@JsonProperty(JSON_FIELD_INVOICE_ID)
	public String invoiceId;
	@JsonProperty(JSON_FIELD_PAY_DATE)
	@JsonSerialize(using = UtcIsoDateTimeJsonSerializer.class)
	@JsonDeserialize(using = UtcIsoDateTimeJsonDeserializer.class)
	public Date payUntil;
	@JsonProperty(JSON_FIELD_PAYED)
	public BigDecimal payed;
	@JsonProperty(JSON_FIELD_SUM)
	public BigDecimal sum;
}
