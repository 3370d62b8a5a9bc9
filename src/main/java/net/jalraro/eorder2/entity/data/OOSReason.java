/*
 * Reason entry with an id, a name and an int position, mapped to JSON with unknown keys ignored;
 * OOSProblem refers to it through the matching "oosreasonid" key.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OOSReason extends Entity {

    public static final String JSON_FIELD_OOS_REASON_ID = "oosreasonid";
    public static final String JSON_FIELD_POSITION = "position";
    public static final String JSON_FIELD_NAME = "name";

    @JsonProperty(JSON_FIELD_OOS_REASON_ID)
    public String oosReasonId;

    @JsonProperty(JSON_FIELD_POSITION)
    public int position;

    @JsonProperty(JSON_FIELD_NAME)
    public String name;

}
