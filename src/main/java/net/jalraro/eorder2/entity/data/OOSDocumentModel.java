/*
 * Jackson data model for one document: header fields (comment, user, division, visit, sales point,
 * price list, timestamps, location) plus a list of OOSDocumentProductModel lines, each naming a
 * product with its OOSProblem and OOSReason. Each Java field is bound to a lowercase JSON key
 * through the private constants, so renaming a field leaves the wire format unchanged, while
 * editing a constant changes it. Unknown keys are skipped on read instead of failing. The three
 * Date fields go through the same custom serializer and deserializer pair in both directions.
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
public class OOSDocumentModel extends Entity {

    /**
     * Keys must match the JSON exactly: they are all lowercase with no separators, and Jackson
     * compares property names case-sensitively by default.
     */
    private static final String JSON_FIELD_COMMENT = "comment";
    private static final String JSON_FIELD_USER_ID = "userid";
    private static final String JSON_FIELD_UPDATED = "updated";
    private static final String JSON_FIELD_DIVISION_ID = "divisionid";
    private static final String JSON_FIELD_OOS_DOCUMENT_ID = "oosdocumentid";
    private static final String JSON_FIELD_LINES = "lines";
    private static final String JSON_FIELD_LOCATION = "location";
    private static final String JSON_FIELD_VISIT_ID = "visitid";
    private static final String JSON_FIELD_START = "start";
    private static final String JSON_FIELD_FINISH = "finish";
    private static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    private static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";
    private static final String JSON_FIELD_CLIENT = "client";
    private static final String JSON_FIELD_SALES_POINT = "salespoint";

    @JsonProperty(JSON_FIELD_COMMENT)
    public String comment;

    @JsonProperty(JSON_FIELD_USER_ID)
    public String userId;

    /**
     * All three dates share one serializer/deserializer pair, so a change to that pair changes how
     * updated, start and finish are read and written together.
     */
    @JsonProperty(JSON_FIELD_UPDATED)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date updated;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    public String divisionId;

    @JsonProperty(JSON_FIELD_OOS_DOCUMENT_ID)
    public String oosDocumentId;

    /**
     * Stays null when the key is absent from the JSON, so readers must check for null rather than
     * expect an empty list.
     */
    @JsonProperty(JSON_FIELD_LINES)
    public List<OOSDocumentProductModel> lines;

    @JsonProperty(JSON_FIELD_LOCATION)
    public SmartLocation location;

    @JsonProperty(JSON_FIELD_VISIT_ID)
    public String visitId;

    @JsonProperty(JSON_FIELD_START)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date start;

    @JsonProperty(JSON_FIELD_FINISH)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date finish;

    /**
     * The id and the nested SalesPoint object are separate keys, and nothing here keeps them
     * consistent; the same holds for the price list id and the Client object.
     */
    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    public String salesPointId;

    @JsonProperty(JSON_FIELD_PRICE_LIST_ID)
    public String priceListId;

    @JsonProperty(JSON_FIELD_CLIENT)
    public Client client;

    @JsonProperty(JSON_FIELD_SALES_POINT)
    public SalesPoint salesPoint;
}
