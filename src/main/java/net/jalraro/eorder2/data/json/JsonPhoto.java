/*
 * Key names for a photo JSON object, tying a photo to a visit, sales point and division. It also
 * carries notes, an image URL, a location, a pinned flag, tags and creation and sent dates.
 */
package net.jalraro.eorder2.data.json;

public interface JsonPhoto {

    String JSON_COLUMN_PHOTO_ID = "photoid";
    String JSON_COLUMN_VISIT_ID = "visitid";
    String JSON_COLUMN_SALESPOINT_ID = "salespointid";
    String JSON_COLUMN_DIVISION_ID = "divisionid";
    String JSON_COLUMN_CREATED = "created" ;
    /**
     * The key is plural, notes, while the constant is singular.
     */
    String JSON_COLUMN_NOTE = "notes";
    /**
     * The image address is read from the plain key url.
     */
    String JSON_COLUMN_IMAGE_URL = "url";
    String JSON_COLUMN_LOCATION = "location";
    String JSON_COLUMN_PINNED = "pinned";
    String JSON_COLUMN_TAGS = "tags";
    String JSON_COLUMN_SENT_DATE = "sentdate";
}
