/*
 * Names the photo_meta_data table and its columns. The names latitude, longitude, note and
 * last_modified also appear in other tables here, so qualify them with the table when joining.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface PhotoMetaDataTable {
    String TABLE_PHOTO_META_DATA = "photo_meta_data";
    String COLUMN_PHOTO_META_DATA_ID = "photo_meta_data_id";
    String COLUMN_TAGS = "tags";
    String COLUMN_NOTE = "note";
    String COLUMN_LAST_MODIFIED_DATE = "last_modified";
    String COLUMN_LATITUDE = "latitude";
    String COLUMN_LONGITUDE = "longitude";
    String COLUMN_PINNED = "pinned";
    String COLUMN_IMAGE_LOCATIONS = "img_locations";
}
