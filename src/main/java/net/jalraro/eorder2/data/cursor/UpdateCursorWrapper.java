/*
 * Reads an entity type and its updated_inc counter as an int from the current cursor row. The
 * entity type comes from the column called name, not from a column named after the getter.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.UpdateTable;

public class UpdateCursorWrapper extends CustomCursorWrapper implements UpdateTable {

    private final int iEntityType, iUpdatedInc;

    public UpdateCursorWrapper(Cursor cursor) {
        super(cursor);
        iEntityType = cursor.getColumnIndex("name");
        iUpdatedInc = cursor.getColumnIndex("updated_inc");
    }

    public String getEntityType() {
        return getString(iEntityType);
    }

    public int getUpdatedInc() {
        return getInt(iUpdatedInc);
    }


}
