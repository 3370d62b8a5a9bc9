/*
 * Binds a POS list to JSON: its own id, a division id and the ids of its sales points, added to
 * whatever Entity carries.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PosList extends Entity {

    private static final String JSON_FIELD_POS_LIST_ID = "poslistid";
    private static final String JSON_FIELD_DIVISION_ID = "divisionid";
    private static final String JSON_FIELD_SALES_POINT_IDS = "salespointids";

    @JsonProperty(JSON_FIELD_POS_LIST_ID)
    public String posListId;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    public String divisionId;

    @JsonProperty(JSON_FIELD_SALES_POINT_IDS)
    public List<String> salesPointIds;
}
