/*
 * Turns the current row of a photo metadata query into typed values. Image locations are parsed
 * from a JSON column with Jackson, and tags are split from one text column. The modification time
 * is read as a long into a Date, and the pinned flag is read as an int. Column indexes are
 * resolved once in the constructor, so the getters only read the row the caller has moved the
 * cursor to.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.PhotoMetaDataTable;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.Utils;

public class PhotoMetaDataCursorWrapper extends CustomCursorWrapper implements PhotoMetaDataTable {

    private final int iPhotoMetaDataId;
    private final int iImageLocations;
    private final int iLongitude;
    private final int iLatitude;
    private final int iNote;
    private final int iTags;
    private final int iLastModified;
    private final int iPinned;

    /**
     * Jackson needs a TypeReference to keep the element type ArrayList<ImageLocation>, which
     * erasure would otherwise drop; it is built once per wrapper and reused for every row read.
     */
    TypeReference<ArrayList<ImageLocation>> imageLocationsTypeRef  = new TypeReference<ArrayList<ImageLocation>>() {
    };

    public PhotoMetaDataCursorWrapper(Cursor cursor) {
        super(cursor);

        iPhotoMetaDataId = cursor.getColumnIndex("photo_meta_data_id");
        iImageLocations = cursor.getColumnIndex("img_locations");
        iLongitude = cursor.getColumnIndex("longitude");
        iLatitude = cursor.getColumnIndex("latitude");
        iNote = cursor.getColumnIndex("note");
        iTags = cursor.getColumnIndex("tags");
        iLastModified = cursor.getColumnIndex("last_modified");
        iPinned = cursor.getColumnIndex("pinned");
    }


    public long getPhotoMetaDataId() {
        return getLong(iPhotoMetaDataId);
    }

    /**
     * Parse failures surface as IOException. They are reported through CrashReporter and turned
     * into an empty list, so a malformed row gives callers a list rather than an exception.
     */
    public List<ImageLocation> getImageLocations() {
        String json = getString(iImageLocations);
        try {
            return Utils.getObjectMapper().readValue(json, imageLocationsTypeRef);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return new ArrayList<>(0);
        }
    }

    public String getLongitude() {
        return getString(iLongitude);
    }

    public String getLatitude() {
        return getString(iLatitude);
    }

    public String getNote() {
        return getString(iNote);
    }

    public List<String> getTags() {
        // Tags are stored in one column joined by the ":,:" separator, and the inherited helper
        // splits them back into a list.
        return getListFromArrayColumn(iTags, ":,:");
    }

    public Date getLastModifiedDate() {
        return getDateFromLong(iLastModified);
    }

    public boolean isPinned() {
        // The pinned column holds an int that ObjectConverter maps to a boolean.
        return ObjectConverter.intToBoolean(getInt(iPinned));
    }

}
