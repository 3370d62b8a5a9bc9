/*
 * Writes and removes the promoclients links between a promotion id and client ids, one row per
 * client, through one compiled insert statement reused for every row.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.dao.tables.PromoClientsTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class PromoClientDao extends BaseDao implements PromoClientsTable {


    private static final String DELETE_BY_PROMOTION_IDS_FORMAT_QUERY
            = "DELETE FROM promoclients WHERE promotion_id IN (%s)";
    private final SQLiteStatement insertStatement;

    public PromoClientDao(DbHelper dbHelper) {
        super(dbHelper);
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "promoclients", COLUMNS);
    }

    public void createPromoClientsForPromotionId(String promotionId, List<String> clients) {

        // A null promotion id or a null or empty client list writes nothing. No transaction is
        // opened here, so each row is committed on its own unless the caller holds one.
        if (promotionId == null || clients == null || clients.size() == 0) {
            return;
        }

        for (String client : clients) {
            insertStatement.clearBindings();

            insertStatement.bindString(1, promotionId);
            insertStatement.bindString(2, client);

            insertStatement.execute();
        }
    }


    public void deletePromoClientsForPromotionIds(final List<String> promotionIds) {
        // A null or empty list is a no-op; otherwise every link for the given promotions goes in a
        // single DELETE ... IN statement.
        if (Utils.isCollectionEmpty(promotionIds)) {
            return;
        }
        final String query = String.format(DELETE_BY_PROMOTION_IDS_FORMAT_QUERY, DataBaseUtils.prepareListForInQuery(promotionIds));
        dbw.execSQL(query);
    }
}
