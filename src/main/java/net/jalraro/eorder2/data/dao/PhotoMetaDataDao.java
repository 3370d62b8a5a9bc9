/*
 * Keeps metadata for photos in photo_meta_data: image locations serialised to JSON with the shared
 * Jackson ObjectMapper, coordinates, a note, tags, a last-modified time and a pinned flag.
 * createPhotoMetaData inserts a row and returns its generated id, the key every other method takes
 * to change the pinned flag or image locations, read the row back or delete it. JSON errors are
 * reported to CrashReporter and not rethrown.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.data.PhotosMetaData;
import net.jalraro.eorder2.data.cursor.PhotoMetaDataCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PhotoMetaDataTable;
import net.jalraro.eorder2.entity.data.IPhotosMetaData;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.Utils;

public class PhotoMetaDataDao extends BaseDao implements PhotoMetaDataTable {

    private static final String[] COLUMNS_FOR_INSERT_STATEMENT = new String[] {
            "img_locations",
            "latitude",
            "longitude",
            "note",
            "tags",
            "last_modified",
            "pinned"
    };

    private final SQLiteStatement insertStatement;

    public PhotoMetaDataDao(DbHelper dbHelper) {
        super(dbHelper);
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "photo_meta_data", COLUMNS_FOR_INSERT_STATEMENT);
    }


    public long createPhotoMetaData(IPhotosMetaData photoMetaData) {
        insertStatement.clearBindings();
        // If serialising the locations fails, the error is reported, img_locations stays NULL and
        // the rest of the row is still inserted.
        try {
            String imgLocations = Utils.getObjectMapper().writeValueAsString(photoMetaData.getImageLocations());
            insertStatement.bindString(1, imgLocations);
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }

        // Text fields that Utils.isStringEmpty rejects are left unbound and stored as NULL.
        if (!Utils.isStringEmpty(photoMetaData.getLatitude())) {
            insertStatement.bindString(2, photoMetaData.getLatitude());
        }
        if (!Utils.isStringEmpty(photoMetaData.getLongitude())) {
            insertStatement.bindString(3, photoMetaData.getLongitude());
        }
        if (!Utils.isStringEmpty(photoMetaData.getNote())) {
            insertStatement.bindString(4, photoMetaData.getNote());
        }
        if (!Utils.isCollectionEmpty(photoMetaData.getTags())) {
            // Tags are joined with the separator ":,:", e.g. tags a and b become "a:,:b".
            insertStatement.bindString(5, TextUtils.join(":,:", photoMetaData.getTags()));
        }
        // last_modified is the current time in epoch milliseconds at insert, not a value taken
        // from photoMetaData.
        insertStatement.bindLong(6, new Date().getTime());
        insertStatement.bindLong(7, ObjectConverter.booleanToLong(photoMetaData.isPinned()));

        // Returns the new rowid, or -1 if the insert fails, as executeInsert does.
        return insertStatement.executeInsert();
    }

    public void updatePinned(long photoMetaDataId, boolean isPinned) {

        String query = "UPDATE photo_meta_data SET " +
                "pinned = ?" +
                " WHERE photo_meta_data_id = ? ";

        // Both the booleanToInt result and the id are passed as their decimal text.
        dbw.execSQL(query, new String[]{ObjectConverter.booleanToInt(isPinned) + "", photoMetaDataId + ""});
    }

    public PhotosMetaData readPhotoMetaData(long photoMetaDataId) {
        String[] columns = new String[] {
                "photo_meta_data_id",
                "img_locations",
                "latitude",
                "longitude",
                "note",
                "tags",
                "last_modified",
                "pinned"
        };

        // Columns are listed explicitly so the query returns exactly these eight fields for the
        // wrapper to read.
        String query = "SELECT " + TextUtils.join(",", columns) + " FROM photo_meta_data" +
        " WHERE photo_meta_data_id = ?";

        Cursor cursor = dbr.rawQuery(query, new String[]{photoMetaDataId + ""});
        PhotoMetaDataCursorWrapper wrapper = new PhotoMetaDataCursorWrapper(cursor);
        try {
            // Only the first row is read since photo_meta_data_id selects one row; if none
            // matches, the cursor is closed in finally and null is returned.
            if (wrapper.moveToFirst()) {
                PhotosMetaData photosMetaData = new PhotosMetaData();
                photosMetaData.setImageId(wrapper.getPhotoMetaDataId());
                photosMetaData.setImageLocations(wrapper.getImageLocations());
                photosMetaData.setLatitude(wrapper.getLatitude());
                photosMetaData.setLongitude(wrapper.getLongitude());
                photosMetaData.setNote(wrapper.getNote());
                photosMetaData.setTags(wrapper.getTags());
                photosMetaData.setLastModifiedDate(wrapper.getLastModifiedDate());
                photosMetaData.setPinned(wrapper.isPinned());
                return photosMetaData;
            }
        } finally {
            wrapper.close();
        }

        return null;
    }

    public void updateImageLocations(long photoMetaDataId, List<ImageLocation> imageLocations) {
        try {
            // The list is serialised before the UPDATE runs, so a serialisation failure is
            // reported and the stored locations stay as they were.
            String imgLocations = Utils.getObjectMapper().writeValueAsString(imageLocations);
            final String query = "UPDATE photo_meta_data" +
                    " SET img_locations = ?" +
                    " WHERE photo_meta_data_id = ?";
            dbw.execSQL(query, new String[]{imgLocations, photoMetaDataId + ""});
        } catch (JsonProcessingException e) {
            CrashReporter.sendException(e);
        }
    }

    public void deletePhotoMetaData(long photoMetaDataId) {
        final String photoMetaDataQuery = "DELETE FROM photo_meta_data" +
                " WHERE photo_meta_data_id = " + "?";
        dbw.execSQL(photoMetaDataQuery, new String[]{photoMetaDataId + ""});
    }
}
