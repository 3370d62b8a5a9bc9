/*
 * Plain Jackson data holder for a cash receipt sent or received as JSON. Each public field is
 * bound to a lower-case key through the JSON_FIELD constants. The dates and the advance-payment
 * flag go through custom serializer and deserializer pairs. Callers read and write the fields
 * directly, and the class has no behaviour or validation of its own.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;

/**
 * Unknown keys in incoming JSON are skipped instead of failing deserialization, so extra
 * server-side keys do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CashReceiptModel {

    /**
     * The key names are public constants so other code can refer to exactly the strings the
     * annotations use.
     */
    public static final String JSON_FIELD_CASH_RECEIPT_ID = "cashreceiptid";
    public static final String JSON_FIELD_CASH_RECEIPT_DOCUMENT_NR = "cashreceiptdocumentnr";
    public static final String JSON_FIELD_SENT_DATE = "sentdate";
    public static final String JSON_FIELD_VISIT_ID = "visitid";
    public static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    public static final String JSON_FIELD_INVOICES = "invoices";
    public static final String JSON_FIELD_IMAGE_URLS = "imgurls";
    public static final String JSON_FIELD_ADVANCE_PAYMENT = "advancepayment";
    public static final String JSON_FIELD_CREATED = "created";
    public static final String JSON_FIELD_UPDATED = "updated";
    public static final String JSON_FIELD_SUM = "sum";

    @JsonProperty(JSON_FIELD_CASH_RECEIPT_ID)
    public String cashReceiptId;
    @JsonProperty(JSON_FIELD_CASH_RECEIPT_DOCUMENT_NR)
    public String cashReceiptDocumentNr;
    /**
     * sentDate and created use the time-zone-aware ISO serializer pair, while updated uses the
     * plain ISO pair, so the three dates may not share one text format on the wire.
     */
    @JsonProperty(JSON_FIELD_SENT_DATE)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date sentDate;
    @JsonProperty(JSON_FIELD_VISIT_ID)
    public String visitId;
    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    public String salesPointId;
    /**
     * Like every field here, the list is not initialised, so it stays null when the key is missing
     * from the JSON.
     */
    @JsonProperty(JSON_FIELD_INVOICES)
    public List<CashReceiptInvoice> invoices;
    @JsonProperty(JSON_FIELD_IMAGE_URLS)
    public List<String> imageUrls;
    /**
     * A primitive boolean, so it reads as false when the key is absent; the Boolean serializer
     * pair decides its wire form.
     */
    @JsonProperty(JSON_FIELD_ADVANCE_PAYMENT)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    public boolean advancePayment;
    @JsonProperty(JSON_FIELD_CREATED)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date created;
    /**
     * Uses the plain ISO pair, unlike sentDate and created; changing the pair changes the format
     * of this one key only.
     */
    @JsonProperty(JSON_FIELD_UPDATED)
    @JsonDeserialize(using = IsoDateTimeJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeJsonSerializer.class)
    public Date updated;
    /**
     * BigDecimal keeps the decimal digits of the amount exact, where a double could round them.
     */
    @JsonProperty(JSON_FIELD_SUM)
    public BigDecimal sum;
}
