/*
 * Reads out-of-stock problem rows: a problem id, the id of its reason, a name and a stored
 * position. The four column indexes are cached in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.OOSProblemTable;

public class OOSProblemCursorWrapper extends CustomCursorWrapper implements OOSProblemTable {

    private final int iOOSProblemId;

    private final int iOOSReasonId;

    private final int iName;

    private final int iPosition;

    public OOSProblemCursorWrapper(Cursor c) {
        super(c);
        iOOSProblemId = c.getColumnIndex("oosproblemid");
        iOOSReasonId = c.getColumnIndex("oosreasonid");
        iName = c.getColumnIndex("name");
        iPosition = c.getColumnIndex("position");
    }

    public String getOOSProblemId() {
        return getString(iOOSProblemId);
    }

    public String getOOSReasonId() {
        return getString(iOOSReasonId);
    }

    public String getName() {
        return getString(iName);
    }

    /**
     * Overrides Cursor.getPosition to return the position column of the current row, not the
     * cursor's row index.
     */
    @Override
    public int getPosition() {
        return getInt(iPosition);
    }
}
