/*
 * Reads the visit id, the sales point id and a VisitDocument decoded from JSON with JsonUtils from
 * the current cursor row.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.VisitDocumentTable;
import net.jalraro.eorder2.entity.data.VisitDocument;
import net.jalraro.eorder2.util.JsonUtils;

public class VisitDocumentCursorWrapper extends CustomCursorWrapper implements VisitDocumentTable{

    /**
     * These field initializers run right after super(cursor) returns and before the empty
     * constructor body. At that point getColumnIndex already reaches the wrapped cursor, so the
     * indices are valid.
     */
    private final int iVisitId = getColumnIndex("visitid"),
            iSalesPointId = getColumnIndex("salespointid"),
            iVisit = getColumnIndex("visit");

    public VisitDocumentCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public String getVisitId(){
        return getString(iVisitId);
    }

    public String getSalesPointId(){
        return getString(iSalesPointId);
    }

    public VisitDocument getVisitDocument(){
        return JsonUtils.decode(getString(iVisit), VisitDocument.class);
    }

}
