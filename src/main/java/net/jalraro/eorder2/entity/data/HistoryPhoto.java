/*
 * Jackson-mapped bean for one photo entry in history: who and where it belongs to (user, division,
 * sales point, object id), when it was updated, its kind, a position and one photo URL. A small
 * nested Header carries a name and a boolean flag. Unknown keys are ignored at both levels.
 * `updated` uses the same UTC date-time serializer pair as History, so both beans share one
 * timestamp format.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.UtcIsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.UtcIsoDateTimeJsonSerializer;

/**
 * Bean class for History Photos
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryPhoto extends Entity {
    /**
     * A kind value for this bean. It sits apart from History's KIND_ constants and is not in
     * History.SUPPORTED_KINDS.
     */
    public static final String KIND_TASK = "task";
    public static final String JSON_FIELD_USER_ID = "userid";
    public static final String JSON_FIELD_DIVISION_ID = "divisionid";
    public static final String JSON_FIELD_OBJECT_ID = "objectid";
    public static final String JSON_FIELD_UPDATED = "updated";
    public static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    public static final String JSON_FIELD_HEADER = "header";
    public static final String JSON_FIELD_POSITION = "position";
    public static final String JSON_FIELD_KING = "kind";
    /**
     * The photo URL is read from "historyphotourl", not from History.Header's "photourl".
     */
    public static final String JSON_FIELD_PHOTO_URL = "historyphotourl";


    @JsonProperty(JSON_FIELD_USER_ID)
    public String userId;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    public String divisionId;

    @JsonProperty(JSON_FIELD_OBJECT_ID)
    public String objectId;

    @JsonProperty(JSON_FIELD_UPDATED)
    @JsonDeserialize(using=UtcIsoDateTimeJsonDeserializer.class)
    @JsonSerialize(using=UtcIsoDateTimeJsonSerializer.class)
    public Date updated;

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    public String salesPointId;

    @JsonProperty(JSON_FIELD_HEADER)
    public Header header;

    /**
     * Primitive int, so a missing "position" reads as 0.
     */
    @JsonProperty(JSON_FIELD_POSITION)
    public int position;


    @JsonProperty(JSON_FIELD_KING)
    public String kind;

    @JsonProperty(JSON_FIELD_PHOTO_URL)
    public String photoUrl;


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Header {


        public static final String JSON_FIELD_NAME = "name";
        public static final String JSON_FIELD_LIST = "list";


        @JsonProperty(JSON_FIELD_NAME)
        public String name;

        /**
         * Goes through the custom boolean serializer pair. A missing key leaves it false.
         */
        @JsonProperty(JSON_FIELD_LIST)
        @JsonDeserialize(using= BooleanJsonDeserializer.class)
        @JsonSerialize(using=BooleanJsonSerializer.class)
        public boolean list;
    }
}
