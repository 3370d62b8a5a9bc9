/*
 * Gives typed access to category rows from a database cursor: id, parent id, name, stored position
 * and group. Column indexes are looked up once in the constructor.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.CategoryTable;

public class CategoryCursorWrapper extends CustomCursorWrapper implements CategoryTable {

    private final int iCategoryId;
    private final int iParentCategoryId;
    private final int iName;
    private final int iPosition;
    private final int iGroupId;


    public CategoryCursorWrapper(Cursor cursor) {
        super(cursor);

        iCategoryId = cursor.getColumnIndex("category_id");
        iParentCategoryId = cursor.getColumnIndex("parent_id");
        iName = cursor.getColumnIndex("name");
        iPosition = cursor.getColumnIndex("position");
        iGroupId = cursor.getColumnIndex("group_id");
    }

    public String getCategoryId() {
        return getString(iCategoryId);
    }
    public String getParentCategoryId() {
        return getString(iParentCategoryId);
    }
    public String getName() {
        return getString(iName);
    }

    /**
     * Overrides Cursor.getPosition, so on this wrapper the call returns the stored position column
     * of the current row instead of the cursor's row index.
     */
    @Override
    public int getPosition() {
        return getInt(iPosition);
    }

    public String getGroupId() {
        return getString(iGroupId);
    }
}
