/*
 * Holds the table name and two column names for agent price lists.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface AgentPriceListTable {

    String TABLE_AGENT_PRICE_LIST = "agentpricelist";

    String COLUMN_PRICE_LIST_ID = "pricelistid";
    String COLUMN_WAREHOUSE_ID = "warehouseid";
}
