/*
 * Reads the location column of the current cursor row and parses its JSON into a SmartLocation.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.io.IOException;

import net.jalraro.eorder2.data.dao.tables.UserLocationsTable;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class UserLocationCursorWrapper extends CustomCursorWrapper implements UserLocationsTable {

    private final int iLocation;

    public UserLocationCursorWrapper(Cursor cursor) {
        super(cursor);
        iLocation = cursor.getColumnIndex("location");
    }

    /**
     * The column is parsed without first checking whether it is empty. An IOException is reported
     * to CrashReporter and printed, and null is returned.
     */
    public SmartLocation getLocation() {
        try {
            return Utils.getObjectMapper().readValue(getString(iLocation), SmartLocation.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            e.printStackTrace();
            return null;
        }
    }

}
