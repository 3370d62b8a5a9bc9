/*
 * Reads user rows from a cursor: a numeric user id, full name, email and an admin flag. Column
 * indices are looked up once in the constructor, and is_admin is read through the inherited
 * getBoolean.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.UsersTable;

public class UsersCursorWrapper extends CustomCursorWrapper implements UsersTable {

    private final int iUserId, iFullName, iIsAdmin, iEmail;

    public UsersCursorWrapper(Cursor cursor) {
        super(cursor);
        iUserId = cursor.getColumnIndex("user_id");
        iFullName = cursor.getColumnIndex("fullname");
        iIsAdmin = cursor.getColumnIndex("is_admin");
        iEmail = cursor.getColumnIndex("email");
    }

    public int getUserId() {
        return getInt(iUserId);
    }

    public String getFullName() {
        return getString(iFullName);
    }

    public String getEmail() {
        return getString(iEmail);
    }

    public boolean isAdmin() {
        return getBoolean(iIsAdmin);
    }

}
