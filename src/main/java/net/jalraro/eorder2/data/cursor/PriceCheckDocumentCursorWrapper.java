/*
 * Exposes one price check document row: its ids as text, its state as an Order.State enum, and the
 * document body decoded from JSON into a PriceCheckDocument. Indexes are fixed at construction,
 * and each getter reads the cursor's current row.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.PriceCheckDocumentTable;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PriceCheckDocument;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.StringUtils;

public class PriceCheckDocumentCursorWrapper extends CustomCursorWrapper implements PriceCheckDocumentTable {

    private final int iPriceCheckDocumentId;
    private final int iSalesPointId;
    private final int iState;
    private final int iPriceCheckDocument;

    public PriceCheckDocumentCursorWrapper(Cursor cursor) {
        super(cursor);

        iPriceCheckDocumentId = cursor.getColumnIndex("pricecheckdocumentid");
        iSalesPointId = cursor.getColumnIndex("salespointid");
        iState = cursor.getColumnIndex("state");
        iPriceCheckDocument = cursor.getColumnIndex("pricecheckdocument");

    }

    public String getPriceCheckDocumentId() {
        return getString(iPriceCheckDocumentId);
    }

    public String getSalesPointId() {
        return getString(iSalesPointId);
    }

    public Order.State getState() {
        // An empty state yields null. Any other text must match an Order.State constant name
        // exactly, since valueOf throws IllegalArgumentException otherwise.
        String state = getString(iState);
        if(StringUtils.isEmpty(state))
            return null;
        return Order.State.valueOf(state);
    }

    public PriceCheckDocument getPriceCheckDocument() {
        // The whole document is kept as one JSON text column and is decoded again on every call.
        return JsonUtils.decode(getString(iPriceCheckDocument), PriceCheckDocument.class);
    }
}
