/*
 * Reads out-of-stock reason rows with an id, a name and a stored position. The three column
 * indexes are cached when the wrapper is built.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.OOSReasonTable;

public class OOSReasonCursorWrapper extends CustomCursorWrapper implements OOSReasonTable {

    private final int iOOSReasonId;

    private final int iName;

    private final int iPosition;

    public OOSReasonCursorWrapper(Cursor c) {
        super(c);
        iOOSReasonId = c.getColumnIndex("oosreasonid");
        iName = c.getColumnIndex("name");
        iPosition = c.getColumnIndex("position");
    }

    public String getOOSReasonId() {
        return getString(iOOSReasonId);
    }

    public String getName() {
        return getString(iName);
    }

    /**
     * Returns the position column in place of Cursor's row index.
     */
    @Override
    public int getPosition() {
        return getInt(iPosition);
    }
}
