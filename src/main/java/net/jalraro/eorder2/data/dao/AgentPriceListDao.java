/*
 * Keeps the agentpricelist table of price list to warehouse links in step with incoming
 * AgentPriceList items. insertOrReplace first deletes the stored rows for the price list ids
 * gathered from a batch. It then inserts one row per item not flagged deleted, all in one
 * transaction, so a batch replaces those price lists' rows as a whole. getWarehouseId reads a link
 * back by price list id, and clear empties the table.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.Clearable;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.AgentPriceListTable;
import net.jalraro.eorder2.entity.data.AgentPriceList;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.AgentPriceListUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class AgentPriceListDao extends BaseDao implements AgentPriceListTable, InsertOrReplaceItems<AgentPriceList>, Clearable {
    /**
     * Compiled once per instance; parameter 1 is pricelistid and 2 is warehouseid, in the order of
     * the column array.
     */
    private final SQLiteStatement insertStatement = DataBaseUtils.makeInsertStatement(dbw, "agentpricelist", new String[]{"pricelistid", "warehouseid"});

    public AgentPriceListDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public void insertOrReplace(List<AgentPriceList> items) {
        if (Utils.isCollectionEmpty(items)) return;
        final List<String> priceListIds = AgentPriceListUtils.getPriceListIds(items);
        dbw.beginTransactionNonExclusive();

        try {
            // Deleting first, inside the same transaction, makes the batch replace earlier rows;
            // if an insert throws, endTransaction rolls the delete back too.
            deleteAgentPriceLists(priceListIds);

            for (AgentPriceList item : items) {
                // A deleted item is never inserted, so any rows the delete above removed for its
                // id stay gone.
                if (item.deleted) {
                    continue;
                }

                // Clearing resets every parameter to NULL, so an item with an empty warehouseId
                // stores NULL instead of the previous item's warehouse.
                insertStatement.clearBindings();
                insertStatement.bindString(1, item.priceListId);

                if (!Utils.isStringEmpty(item.warehouseId)) {
                    insertStatement.bindString(2, item.warehouseId);
                }

                insertStatement.execute();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    public void deleteAgentPriceLists(Collection<String> priceListIds) {
        if (Utils.isCollectionEmpty(priceListIds)) return;
        final String query = "DELETE FROM agentpricelist WHERE pricelistid IN (" + DataBaseUtils.prepareListForInQuery(priceListIds) + ") ";
        dbw.execSQL(query);
    }

    public String getWarehouseId(String priceListId) {
        final String query = "SELECT warehouseid FROM agentpricelist WHERE pricelistid = ? ";
        return DataBaseUtils.readValue(dbr, query, new String[]{priceListId});
    }

    @Override
    public void clear() {
        MLog.d(this, "Clear");
        DataBaseUtils.clearTable(dbw, "agentpricelist");
    }
}
