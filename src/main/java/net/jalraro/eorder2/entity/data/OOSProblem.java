/*
 * Problem entry read from and written to JSON, with unknown keys ignored. It links to its
 * OOSReason through the same "oosreasonid" key that OOSReason uses, and its key constants are
 * public so other code can reuse them.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OOSProblem extends Entity {

    public static final String JSON_FIELD_OOS_REASON_ID = "oosreasonid";
    public static final String JSON_FIELD_POSITION = "position";
    public static final String JSON_FIELD_NAME = "name";
    public static final String JSON_FIELD_OOS_PROBLEM_ID = "oosproblemid";

    @JsonProperty(JSON_FIELD_OOS_REASON_ID)
    public String oosReasonId;

    /**
     * Primitive int, so a missing key leaves 0 rather than null.
     */
    @JsonProperty(JSON_FIELD_POSITION)
    public int position;

    @JsonProperty(JSON_FIELD_NAME)
    public String name;

    @JsonProperty(JSON_FIELD_OOS_PROBLEM_ID)
    public String oosProblemId;

}
