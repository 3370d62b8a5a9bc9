package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.SalesPointPriceListsTable;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Class that represents a DAO and contains a pre-defined set of useful operations that refer to
 * the SalesPointPriceListsTable table.
 */
public class SalesPointPriceListsDao extends BaseDao implements SalesPointPriceListsTable {

    /**
     * %s receives the list built by prepareListForInQuery, so the ids become part of the SQL text.
     */
    private static final String DELETE_BY_SALESPOINT_IDS_QUERY_FORMAT = "DELETE FROM salespointpricelists"
            + " WHERE salespoint_id IN (%s)";

    /**
     * SQLite statement that performs row deletion by the given salespoint id.
     */
    private final SQLiteStatement deleteBySalesPointIdStatement;

    /**
     * SQLite statement that inserts a price list / sales point link.
     */
    private final SQLiteStatement insertStatement;

    /**
     * Constructor.
     */
    public SalesPointPriceListsDao(DbHelper dbh) {
        super(dbh);

        deleteBySalesPointIdStatement = this.dbw.compileStatement(
                "DELETE FROM salespointpricelists WHERE "
                        + "salespoint_id = ?");

        // Binds below put the price list id at index 1 and the sales point id at index 2. COLUMNS
        // must list the columns in that order.
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "salespointpricelists", SalesPointPriceListsDao.COLUMNS);
    }

    /**
     * Удаляет прайслисты, связанные с торговыми точками, переданными в список
     *
     * @param salespointIds список id торговых точек
     */
    public void deletePriceListsBySalesPointIds(List<String> salespointIds) {
        // An empty or null list returns without running a DELETE.
        if (Utils.isCollectionEmpty(salespointIds)) return;

        dbw.execSQL(String.format(DELETE_BY_SALESPOINT_IDS_QUERY_FORMAT, DataBaseUtils.prepareListForInQuery(salespointIds)));
    }

    /**
     * Создание прайс-листа для торговой точки.
     *
     * @param salesPointId  - идентификатор торговой точки.
     * @param priceListsIds - список прайс-листов.
     */
    public void createPriceListsForSalesPointId(String salesPointId, List<String> priceListsIds) {
        // A null sales point, a null list or an empty list inserts nothing. No transaction is
        // opened here, so each row is its own statement unless the caller wraps the loop.
        if (salesPointId == null || priceListsIds == null || priceListsIds.size() == 0) return;

        for (String priceListId : priceListsIds) {
            // The compiled statement is reused across rows and calls, so old bindings are cleared
            // first.
            insertStatement.clearBindings();

            // Изменяем значения запроса и производим вставку.
            insertStatement.bindString(1, priceListId);
            insertStatement.bindString(2, salesPointId);
            insertStatement.execute();
        }
    }

    /**
     * Removes price list identifiers associated with the supplied sales point id.
     *
     * @param salesPointId the identifier of the sales point which associated price lists to be
     *                     removed.
     */
    public void deletePriceListsForSalesPointId(String salesPointId) {
        // Привязываем идентификатор торговой точки и производим удаление.
        deleteBySalesPointIdStatement.clearBindings();
        // This is the single-id counterpart of deletePriceListsBySalesPointIds. It uses the
        // precompiled statement.
        deleteBySalesPointIdStatement.bindString(1, salesPointId);
        deleteBySalesPointIdStatement.execute();
    }

    /**
     * Returns an empty list when the sales point has no linked price lists.
     */
    public List<String> readSalesPointPriceLists(String salesPointId) {
        final String query = "SELECT pricelist_id FROM salespointpricelists"
                + " WHERE salespoint_id = ? ";

        CustomCursorWrapper cursor = new CustomCursorWrapper(dbr.rawQuery(query, new String[]{salesPointId}));
        try {
            return cursor.getList(0);
        } finally {
            cursor.close();
        }
    }
}
