/*
 * Base for document DAOs that tracks each sales point's count of created documents, forwarding
 * creations and deletions to the SalesPointStatesDao taken from the helper at construction.
 */
package net.jalraro.eorder2.data.dao;

import java.util.Date;

import net.jalraro.eorder2.DbHelper;

public class BaseDocumentDao extends BaseDao {
    private final SalesPointStatesDao salesPointStatesDao;

    public BaseDocumentDao(DbHelper dbHelper) {
        super(dbHelper);
        salesPointStatesDao = dbHelper.getSalesPointStatesDao();
    }

    protected void documentCreated(String salesPointId) {
        salesPointStatesDao.incrementDocumentsCreatedCountForToday(salesPointId);
    }

    protected void documentDeleted(String salesPointId, Date documentDate) {
        salesPointStatesDao.decrementDocumentsCreatedCountForToday(salesPointId, documentDate);
    }
}
