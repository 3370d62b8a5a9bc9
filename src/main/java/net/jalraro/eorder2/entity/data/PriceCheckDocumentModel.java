/*
 * Models a price check document as JSON. It records who made the check, for which client and sales
 * point, and under which division and price list. It also holds start, finish and update times and
 * one line per product. It extends Entity, binds public fields to lowercase keys held in private
 * constants, and skips unknown keys on read.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceCheckDocumentModel extends Entity {

    private static final String JSON_FIELD_PRICE_CHECK_DOCUMENT_ID = "pricecheckdocumentid";
    private static final String JSON_FIELD_VISIT_ID = "visitid";
    private static final String JSON_FIELD_CLIENT = "client";
    private static final String JSON_FIELD_SALES_POINT = "salespoint";
    private static final String JSON_FIELD_USER_ID = "userid";
    private static final String JSON_FIELD_COMMENT = "comment";
    private static final String JSON_FIELD_DIVISION_ID = "divisionid";
    private static final String JSON_FIELD_FINISH = "finish";
    private static final String JSON_FIELD_LINES = "lines";
    private static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";
    private static final String JSON_FIELD_UPDATED = "updated";
    private static final String JSON_FIELD_START = "start";
    private static final String JSON_FIELD_LOCATION = "location";
    private static final String JSON_FIELD_SALES_POINT_ID = "salespointid";

    @JsonProperty(JSON_FIELD_PRICE_CHECK_DOCUMENT_ID)
    public String priceCheckDocumentId;

    @JsonProperty(JSON_FIELD_VISIT_ID)
    public String visitId;

    /**
     * Client and SalesPoint are nested whole objects, while salesPointId at the end is a separate
     * key; nothing in this class keeps them in step.
     */
    @JsonProperty(JSON_FIELD_CLIENT)
    public Client client;

    @JsonProperty(JSON_FIELD_SALES_POINT)
    public SalesPoint salesPoint;

    @JsonProperty(JSON_FIELD_USER_ID)
    public String userId;

    @JsonProperty(JSON_FIELD_COMMENT)
    public String comment;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    public String divisionId;

    /**
     * All three timestamps (start, finish and updated) go through the
     * IsoDateTimeZoneJsonDeserializer and IsoDateTimeZoneJsonSerializer pair instead of Jackson's
     * default Date handling. A new date field should carry the same pair so that every date uses
     * one format.
     */
    @JsonProperty(JSON_FIELD_START)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date start;

    @JsonProperty(JSON_FIELD_FINISH)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date finish;

    /**
     * Each entry is a PriceCheckDocumentProductModel; an absent key leaves the list null rather
     * than empty.
     */
    @JsonProperty(JSON_FIELD_LINES)
    public List<PriceCheckDocumentProductModel> lines;

    @JsonProperty(JSON_FIELD_PRICE_LIST_ID)
    public String priceListId;

    @JsonProperty(JSON_FIELD_UPDATED)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date updated;

    @JsonProperty(JSON_FIELD_LOCATION)
    public SmartLocation location;

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    public String salesPointId;
}
