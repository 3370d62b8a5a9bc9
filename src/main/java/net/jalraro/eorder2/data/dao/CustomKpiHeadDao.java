/*
 * Writes KPI head definitions (name, aggregate function, flags, position, color) into the
 * customkpihead table. Within one transaction it deletes the heads flagged deleted by kpiType,
 * then writes every other head through one precompiled insert-or-replace statement.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.CustomKpiHeadTable;
import net.jalraro.eorder2.entity.data.CustomKpiHead;
import net.jalraro.eorder2.util.CustomKpiHeadUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.Utils;

public class CustomKpiHeadDao extends BaseDao implements CustomKpiHeadTable, InsertOrReplaceItems<CustomKpiHead> {

    /**
     * %s receives the comma separated IN list from DataBaseUtils.prepareListForInQuery.
     */
    private static final String DELETE_KPIS_BY_KPI_TYPES_QUERY_FORMAT =
            "DELETE FROM customkpihead WHERE kpitype IN (%s)";

    /**
     * Built once in the constructor; bind indexes 1 to 11 follow the column array order.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public CustomKpiHeadDao(DbHelper dbHelper) {
        super(dbHelper);

        String[] columns = {
                "kpitype",
                "name",
                "function",
                "tolerancepercent",
                "fordashboard",
                "forsalespoint",
                "isbold",
                "isinversed",
                "position",
                "color",
                "usetextvalue"};
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "customkpihead", columns);
    }

    @Override
    public void insertOrReplace(List<CustomKpiHead> customKpiHeads) {
        if (Utils.isCollectionEmpty(customKpiHeads)) {
            return;
        }

        // Types of the heads flagged deleted, collected before the transaction opens.
        List<String> kpiTypes = CustomKpiHeadUtils.getKpiTypes(
                EntityUtils.filterEntitiesByDeletedValue(customKpiHeads, true));

        dbw.beginTransactionNonExclusive();
        try {
            // Deleting first and inserting after in the same transaction means an error in either
            // step rolls back both.
            deleteCustomKpiHeadsBuKpiTypes(kpiTypes);

            for (CustomKpiHead customKpiHead : customKpiHeads) {
                // Deleted heads serve only the delete above and are never written.
                if (customKpiHead.deleted) {
                    continue;
                }

                // Clearing makes a skipped name or color bind as NULL instead of the previous
                // head's value.
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, customKpiHead.kpiType);
                if (!Utils.isStringEmpty(customKpiHead.name)) {
                    insertOrReplaceStatement.bindString(2, customKpiHead.name);
                }
                insertOrReplaceStatement.bindString(3, customKpiHead.function);
                insertOrReplaceStatement.bindLong(4, customKpiHead.tolerancePercent);
                // Boolean flags are stored as integers; CustomKpiDao selects heads with
                // fordashboard = 1 and forsalespoint = 1.
                insertOrReplaceStatement.bindLong(5, ObjectConverter.booleanToInt(customKpiHead.forDashboard));
                insertOrReplaceStatement.bindLong(6, ObjectConverter.booleanToInt(customKpiHead.forSalesPoint));
                insertOrReplaceStatement.bindLong(7, ObjectConverter.booleanToInt(customKpiHead.isBold));
                insertOrReplaceStatement.bindLong(8, ObjectConverter.booleanToInt(customKpiHead.isInversed));
                insertOrReplaceStatement.bindLong(9, customKpiHead.position);
                if (!Utils.isStringEmpty(customKpiHead.color)) {
                    insertOrReplaceStatement.bindString(10, customKpiHead.color);
                }
                insertOrReplaceStatement.bindLong(11, ObjectConverter.booleanToInt(customKpiHead.useTextValue));

                insertOrReplaceStatement.execute();
            }

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * An empty type list runs nothing; otherwise the types are spliced into the SQL text, not
     * bound.
     */
    private void deleteCustomKpiHeadsBuKpiTypes(List<String> kpiTypes) {
        if (Utils.isCollectionEmpty(kpiTypes)) {
            return;
        }

        dbw.execSQL(String.format(DELETE_KPIS_BY_KPI_TYPES_QUERY_FORMAT, DataBaseUtils.prepareListForInQuery(kpiTypes)));
    }
}
