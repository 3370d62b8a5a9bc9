/*
 * Reads out-of-stock document rows. The id and sales point come back as strings, the state as an
 * Order.State enum, and the full document as JSON decoded into an OOSDocument.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.OOSDocumentTable;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.StringUtils;

public class OOSDocumentCursorWrapper extends CustomCursorWrapper implements OOSDocumentTable {

    private final int iOOSDocumentId;

    private final int iSalesPointId;

    private final int iState;

    private final int iOOSDocument;

    public OOSDocumentCursorWrapper(Cursor c) {
        super(c);
        iOOSDocumentId = c.getColumnIndex("oosdocumentid");
        iSalesPointId = c.getColumnIndex("salespointid");
        iState = c.getColumnIndex("state");
        iOOSDocument = c.getColumnIndex("oosdocument");
    }

    public String getOOSDocumentId() {
        return getString(iOOSDocumentId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    /**
     * Empty text maps to null. Any other text must match an Order.State constant name exactly, or
     * Enum.valueOf throws IllegalArgumentException.
     */
    public Order.State getState() {
        String s = getString(iState);
        if (StringUtils.isEmpty(s))
            return null;

        return Order.State.valueOf(s);
    }

    /**
     * Decodes the whole column with JsonUtils and does no empty check first, so what a null or
     * empty value yields depends on decode.
     */
    public OOSDocument getOOSDocument() {
        return JsonUtils.decode(getString(iOOSDocument), OOSDocument.class);
    }
}
