/*
 * Base for DAOs on the main DbHelper database: it holds the write and read handles, runs a query
 * into a set, and reads the logged-in user's name and id from the application's login settings.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Set;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;

public abstract class BaseDao {

    public static final String LIST_DELIMITER = ":,:";

    public final SQLiteDatabase dbw;
    public final SQLiteDatabase dbr;

    protected final DbHelper dbHelper;

    public BaseDao(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
        dbw = dbHelper.getWritableDatabase();
        // Both handles come from getWritableDatabase here; the two-helper constructor below takes
        // them from a separate helper instead.
        dbr = dbHelper.getWritableDatabase();
    }

    public BaseDao(DbHelper dbHelper, SQLiteOpenHelper dbReadWriteHelper) {
        this.dbHelper = dbHelper;
        dbw = dbReadWriteHelper.getWritableDatabase();
        dbr = dbReadWriteHelper.getReadableDatabase();
    }


    public Set<String> readSet(String query, String[] selectionArgs) {
        // A null query or null args yields null rather than an empty set; the cursor is closed in
        // finally even if reading throws.
        if (query == null || selectionArgs == null) return null;
        final Cursor c = dbw.rawQuery(query, selectionArgs);
        final CustomCursorWrapper cursor = new CustomCursorWrapper(c);

        try {
            return cursor.getSet(1);
        } finally {
            cursor.close();
        }
    }

    public String getUserName() {
        // The helper's context must belong to a SalesApplication, otherwise the cast throws
        // ClassCastException.
        return ((SalesApplication) dbHelper.getContext().getApplicationContext()).getSettings().getLogInPrefs().getUserName();
    }


    public String getUserId() {
        // String concatenation turns the returned id into text whatever its type.
        return "" + ((SalesApplication) dbHelper.getContext().getApplicationContext()).getSettings().getLogInPrefs().getUserId();
    }
}
