package net.jalraro.eorder2.data.dao.tables;

/**
 * Table for photo metadata to be uploaded to the server or just failed upon it
 */
public interface ClientPhotoDocumentTable {

    String TABLE_PHOTO_DOCUMENT = "client_photo_documents";

    /**
     * Spellings mix styles: salespoint_id has an underscore, visitid and divisionid do not.
     */
    String COLUMN_PHOTO_METADATA_ID = "photo_metadata_id";
    String COLUMN_SALES_POINT_ID = "salespoint_id";
    String COLUMN_VISIT_ID = "visitid";
    String COLUMN_CREATED = "created";
    String COLUMN_DOCUMENT_STATE = "document_state";
    /**
     * Same value as DocumentDetailsTable.COLUMN_DOCUMENT_ID.
     */
    String COLUMN_DOCUMENT_ID = "document_id";
    /**
     * Stored as errormessage, whereas CashReceiptDocumentTable names its error column error.
     */
    String COLUMN_ERROR_MESSAGE = "errormessage";
    String COLUMN_DIVISION_ID = "divisionid";

    String COLUMN_IS_PHOTO_SENT = "is_photo_sent";
    String COLUMN_LAST_SENT_IMAGE_POSITION = "last_sent_img_position";

}
