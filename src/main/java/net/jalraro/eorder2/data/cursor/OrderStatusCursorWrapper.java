/*
 * Reads order status rows as key and value text tied to a document id. Each getter returns a
 * column from the row the cursor currently points at, and moving the cursor is left to the caller.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.OrderStatusTable;

public class OrderStatusCursorWrapper extends CustomCursorWrapper implements OrderStatusTable {

    private final int iDocumentId;
    private final int iKey;
    private final int iValue;

    public OrderStatusCursorWrapper(Cursor cursor) {
        super(cursor);

        // Indexes are resolved once here, and getColumnIndex gives -1 for a column the query did
        // not select.
        iDocumentId = cursor.getColumnIndex("document_id");
        iKey = cursor.getColumnIndex("key");
        iValue = cursor.getColumnIndex("value");
    }

    /**
     * from orderstatus table
     */
    public String getDocumentId() {
        return getString(iDocumentId);
    }

    public String getKey() {
        return getString(iKey);
    }

    public String getValue() {
        return getString(iValue);
    }


}
