/*
 * Reads the form, field, list item and value columns of each row as strings. The four column
 * indexes are looked up once when the wrapper is built, so the getters only read by index from the
 * current row.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.FormListItemFieldTable;

public class FormListItemFieldCursorWrapper extends CustomCursorWrapper implements FormListItemFieldTable {

    private final int iFormListItemUniqueId;

    private final int iFormId;

    private final int iFieldId;

    private final int iValue;

    /**
     * A column missing from the query gets index -1.
     */
    public FormListItemFieldCursorWrapper(Cursor cursor) {
        super(cursor);
        iFormListItemUniqueId = cursor.getColumnIndex("formlistitemuniqueid");
        iFormId = cursor.getColumnIndex("formid");
        iFieldId = cursor.getColumnIndex("fieldid");
        iValue = cursor.getColumnIndex("value");
    }

    public String getFormId() {
        return getString(iFormId);
    }

    public String getValue() {
        return getString(iValue);
    }

    public String getFieldId() {
        return getString(iFieldId);
    }

    public String getFormListItemUniqueId() {
        return getString(iFormListItemUniqueId);
    }
}
