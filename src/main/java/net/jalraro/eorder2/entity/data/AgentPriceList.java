/*
 * Links an agent code to a price-list id and a warehouse id, all strings, under public JSON key
 * constants that other code can reuse; unknown keys are ignored.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentPriceList extends Entity {
	public static final String JSON_FIELD_AGENT_CODE = "agentcode";
	public static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";
	public static final String JSON_FIELD_WAREHOUSE_ID = "warehouseid";

	@JsonProperty(JSON_FIELD_AGENT_CODE)
	public String agentCode;
	@JsonProperty(JSON_FIELD_PRICE_LIST_ID)
	public String priceListId;
	@JsonProperty(JSON_FIELD_WAREHOUSE_ID)
	public String warehouseId;
}
