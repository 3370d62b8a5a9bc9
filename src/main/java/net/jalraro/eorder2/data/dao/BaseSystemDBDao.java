/*
 * Base for DAOs on the system database; it opens the readable and writable handles and caches the
 * helper's context once at construction, so subclasses use these fields.
 */
package net.jalraro.eorder2.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.jalraro.eorder2.SystemDbHelper;

public abstract class BaseSystemDBDao {

    protected final SystemDbHelper dbHelper;

    protected final SQLiteDatabase dbw;
    protected final SQLiteDatabase dbr;

    protected final Context context;

    public BaseSystemDBDao(SystemDbHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.context = dbHelper.getContext();
        dbr = dbHelper.getReadableDatabase();
        dbw = dbHelper.getWritableDatabase();
    }
}
