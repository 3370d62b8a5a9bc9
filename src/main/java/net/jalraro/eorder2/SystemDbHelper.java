package net.jalraro.eorder2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.jalraro.eorder2.data.dao.UserLocationsDao;
import net.jalraro.eorder2.data.dao.tables.UserLocationsTable;

/**
 * Opens the system database, a file kept apart from the data database so that it survives a
 * data wipe. It holds the tracked user locations waiting to be sent.
 */
public class SystemDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "system";
    private static final int DB_VERSION = 1;

    private final Context context;
    private UserLocationsDao userLocationsDao;

    public SystemDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + UserLocationsTable.TABLE_USER_LOCATIONS + "` ("
                + "`" + UserLocationsTable.COLUMN_LOCATION + "` TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    /**
     * Built on first use and then shared.
     */
    public synchronized UserLocationsDao getUserLocationsDao() {
        if (userLocationsDao == null) {
            userLocationsDao = new UserLocationsDao(this);
        }
        return userLocationsDao;
    }
}
