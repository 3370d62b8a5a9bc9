/*
 * Describes one visit to a sales point: visit id, sales point id, start and finish times, location
 * and update time. It is read and written as JSON with unknown keys ignored. The field names are
 * public constants so other code can refer to the same keys.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeZoneJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VisitDocument {

    public static final String JSON_FIELD_START = "start";
    public static final String JSON_FIELD_FINISH = "finish";
    public static final String JSON_FIELD_LOCATION = "location";
    public static final String JSON_FIELD_VISIT_DOCUMENT_ID = "visitid";
    public static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    public static final String JSON_FIELD_UPDATED = "updated";

    /**
     * Start and finish go through the zone-aware ISO serializer pair, so a time zone is part of
     * their text form.
     */
    @JsonProperty(JSON_FIELD_START)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date start;
    @JsonProperty(JSON_FIELD_FINISH)
    @JsonDeserialize(using = IsoDateTimeZoneJsonDeserializer.class)
    @JsonSerialize(using = IsoDateTimeZoneJsonSerializer.class)
    public Date finish;
    @JsonProperty(JSON_FIELD_LOCATION)
    public SmartLocation location;
    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    public String salesPointId;
    @JsonProperty(JSON_FIELD_VISIT_DOCUMENT_ID)
    public String visitId;
    /**
     * Unlike start and finish, this date has no custom serializer, so its format is whatever the
     * mapper uses by default for Date.
     */
    @JsonProperty(JSON_FIELD_UPDATED)
    public Date updated;
}
