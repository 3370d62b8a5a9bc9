/*
 * Reads division settings rows by storing the column indices by name in the constructor; each
 * getter then converts the current row's value. The show flags use the base integer test, the
 * counts are plain ints, and two list-valued settings hold JSON arrays of strings that JsonUtils
 * decodes. The cursor must already be on a row before any getter is called.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.util.List;

import net.jalraro.eorder2.data.dao.tables.DivisionTable;
import net.jalraro.eorder2.util.JsonUtils;

public class DivisionCursorWrapper extends CustomCursorWrapper implements DivisionTable {

    private final int iDivisionId;
    private final int iName;
    private final int iProductHistoryLinesCount;
    private final int iShowCategoriesInFulfilmentOnCount;
    private final int iShowSignatureInDocumentDetails;
    private final int iShowCommentInDocumentDetails;
    private final int iShowClientOrderNoInDocumentDetails;
    private final int iShowSeparateInvoiceInDocumentDetails;
    private final int iShowCallCenterInDocumentDetails;
    private final int iShowTakeMoneyInDocumentDetails;
    private final int iShowDeliveryTypeInDocumentDetails;
    private final int iTransportTypesInDocumentDetails;
    private final int iLoadingWarehousesInDocumentDetails;

    public DivisionCursorWrapper(Cursor cursor) {
        super(cursor);
        iDivisionId = cursor.getColumnIndex("divisionid");
        iName = cursor.getColumnIndex("name");
        // Several column names differ in spelling from the field names, for example
        // product_hist_lines_count and the show_..._in_doc_details columns, so renaming a column
        // means editing the matching string here.
        iProductHistoryLinesCount = cursor.getColumnIndex("product_hist_lines_count");
        iShowCategoriesInFulfilmentOnCount = cursor.getColumnIndex("show_categories_in_fulfilment_on_count");
        iShowSignatureInDocumentDetails = cursor.getColumnIndex("show_signature_in_doc_details");
        iShowCommentInDocumentDetails = cursor.getColumnIndex("show_comment_in_doc_details");
        iShowClientOrderNoInDocumentDetails = cursor.getColumnIndex("show_client_order_no_in_doc_details");
        iShowSeparateInvoiceInDocumentDetails = cursor.getColumnIndex("show_separate_invoice_in_doc_details");
        iShowCallCenterInDocumentDetails = cursor.getColumnIndex("show_call_center_in_doc_details");
        iShowTakeMoneyInDocumentDetails = cursor.getColumnIndex("show_take_money_in_doc_details");
        iShowDeliveryTypeInDocumentDetails = cursor.getColumnIndex("show_delivery_type_in_doc_details");
        // The last two columns store JSON text rather than a flag or a number, and their getters
        // decode it.
        iTransportTypesInDocumentDetails = cursor.getColumnIndex("transport_types_in_document_details");
        iLoadingWarehousesInDocumentDetails = cursor.getColumnIndex("loading_warehouses_in_document_details");
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    public String getName() {
        return getString(iName);
    }

    public int getProductHistoryLinesCount() {
        return getInt(iProductHistoryLinesCount);
    }

    public int getShowCategoriesInFulfilmentOnCount() {
        return getInt(iShowCategoriesInFulfilmentOnCount);
    }

    /**
     * Each show flag is true only when the stored value is above zero; 0 or a negative value hides
     * the item.
     */
    public boolean showSignatureInDocumentDetails() {
        return getBoolean(iShowSignatureInDocumentDetails);
    }

    public boolean showCommentInDocumentDetails() {
        return getBoolean(iShowCommentInDocumentDetails);
    }

    /**
     * Reads the show_client_order_no_in_doc_details column, whatever the spelling of the method
     * name.
     */
    public boolean showClientOderNoInDocumentDetails() {
        return getBoolean(iShowClientOrderNoInDocumentDetails);
    }

    public boolean showSeparateInvoiceInDocumentDetails() {
        return getBoolean(iShowSeparateInvoiceInDocumentDetails);
    }

    public boolean showCallCenterInDocumentDetails() {
        return getBoolean(iShowCallCenterInDocumentDetails);
    }

    public boolean showTakeMoneyInDocumentDetails() {
        return getBoolean(iShowTakeMoneyInDocumentDetails);
    }

    public boolean showDeliveryTypeInDocumentDetails() {
        return getBoolean(iShowDeliveryTypeInDocumentDetails);
    }

    public List<String> getTransportTypesInDocumentDetails() {
        // The column holds a JSON array of strings; how NULL or malformed text is handled is left
        // to JsonUtils.decode.
        String jsonString = getString(iTransportTypesInDocumentDetails);
        return JsonUtils.decode(jsonString, JsonUtils.TYPE_REF_LIST_OF_STRING);
    }

    public List<String> getLoadingWarehousesInDocumentDetails() {
        // Decodes the loading warehouses column as a JSON string array, the same way as the
        // transport types setting.
        String jsonString = getString(iLoadingWarehousesInDocumentDetails);
        return JsonUtils.decode(jsonString, JsonUtils.TYPE_REF_LIST_OF_STRING);
    }
}
