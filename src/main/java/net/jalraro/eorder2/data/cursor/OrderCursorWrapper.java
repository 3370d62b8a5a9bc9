/*
 * Maps order rows from a Cursor to typed values. The constructor resolves twenty-six column
 * indexes once, and the getters then read the current row. Dates go through getDateFromLong, enums
 * through Enum.valueOf, amounts through getBigDecimal and flags through getBoolean. Client, sales
 * point and both locations are stored as JSON and decoded with the ObjectMapper from Utils; a
 * parse failure is reported to CrashReporter and turned into null. Transport types and loading
 * warehouses are JSON string arrays decoded through JsonUtils.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.OrderTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.Utils;

public class OrderCursorWrapper extends CustomCursorWrapper implements OrderTable {

    private final int iDocumentId;

    private final int iLastModifiedDate;

    private final int iDeliveryType;

    private final int iDeliveryDate;

    private final int iCallCenter;

    private final int iUserName;

    private final int iTotalSum;

    private final int iNote;

    private final int iOrderState;

    private final int iInvoice;

    private final int iClientNumber;

    private final int iStockDocumentId;

    private final int iSignatureLocation;

    private final int iSignatureUrl;

    private final int iClient;

    private final int iSalespoint;

    private final int iPriceListId;

    private final int iDivisionId;

    private final int iSendToCreditDepartment;

    private final int iLocation;

    private final int iTakeMoney;

    private final int iTransportTypes;

    private final int iLoadingWarehouses;

    private final int iCreatedDate;

    private final int iCreatedLocation;

    private final int iVisitId;

    /**
     * Column names differ from field names in places: unique_id feeds the document id,
     * client_order_id the client number, and createdate the created date. A renamed column must
     * therefore be changed here. A column absent from the query leaves its index at -1.
     */
    public OrderCursorWrapper(Cursor c) {
        super(c);
        iDocumentId = c.getColumnIndex("unique_id");
        iLastModifiedDate = c.getColumnIndex("last_modified");
        iDeliveryType = c.getColumnIndex("delivery_type");
        iDeliveryDate = c.getColumnIndex("delivery");
        iCallCenter = c.getColumnIndex("call_center");
        iUserName = c.getColumnIndex("user");
        iTotalSum = c.getColumnIndex("total_sum");
        iNote = c.getColumnIndex("note");
        iOrderState = c.getColumnIndex("state");
        iInvoice = c.getColumnIndex("invoice");
        iClientNumber = c.getColumnIndex("client_order_id");
        iStockDocumentId = c.getColumnIndex("stock_document_id");
        iSignatureLocation = c.getColumnIndex("signature_location");
        iSignatureUrl = c.getColumnIndex("signature_url");
        iClient = c.getColumnIndex("client");
        iSalespoint = c.getColumnIndex("salespoint");
        iPriceListId = c.getColumnIndex("pricelistid");
        iDivisionId = c.getColumnIndex("divisionid");
        iSendToCreditDepartment = c.getColumnIndex("sendtocreditdepartment");
        iLocation = c.getColumnIndex("location");
        iTakeMoney = c.getColumnIndex("takemoney");
        iTransportTypes = c.getColumnIndex("transporttypes");
        iLoadingWarehouses = c.getColumnIndex("loadingwarehouses");
        iCreatedDate = c.getColumnIndex("createdate");
        iCreatedLocation = c.getColumnIndex("createlocation");
        iVisitId = c.getColumnIndex("visitid");
    }

    public String getVisitId() {
        return getString(iVisitId);
    }

    /**
     * Take money, call center, invoice and credit department flags all go through the inherited
     * getBoolean helper.
     */
    public boolean isTakeMoney() {
        return getBoolean(iTakeMoney);
    }

    public String getDivisionId() {
        return getString(iDivisionId);
    }

    public String getDocumentId() {
        return getString(iDocumentId);
    }

    public Date getLastModifiedDate() {
        return getDateFromLong(iLastModifiedDate);
    }

    public Date getCreatedDate() {
        return getDateFromLong(iCreatedDate);
    }

    /**
     * Checks isNull first, so a SQL NULL gives null instead of passing null to valueOf. Non-null
     * text must be an exact DeliveryType constant name, or valueOf throws
     * IllegalArgumentException.
     */
    public Order.DeliveryType getDeliveryType() {
        return isNull(iDeliveryType) ? null : Order.DeliveryType.valueOf(getString(iDeliveryType));
    }

    public Date getDeliveryDate() {
        return getDateFromLong(iDeliveryDate);
    }

    public boolean isCallCenter() {
        return getBoolean(iCallCenter);
    }

    public String getUserName() {
        return getString(iUserName);
    }

    public BigDecimal getTotalSum() {
        return getBigDecimal(iTotalSum);
    }

    public String getNote() {
        return getString(iNote);
    }

    /**
     * Uses the same null check as getDeliveryType and maps the state text to Order.State.
     */
    public Order.State getOrderState() {
        return isNull(iOrderState) ? null : Order.State.valueOf(getString(iOrderState));
    }

    public boolean isInvoice() {
        return getBoolean(iInvoice);
    }

    public String getClientNumber() {
        return getString(iClientNumber);
    }

    public String getStockDocumentId() {
        return getString(iStockDocumentId);
    }

    public String getSignatureLocation() {
        return getString(iSignatureLocation);
    }

    public String getSignatureUrl() {
        return getString(iSignatureUrl);
    }

    /**
     * Empty text returns null without parsing. Malformed JSON makes readValue throw IOException,
     * which is reported to CrashReporter and also returns null, so a caller cannot tell a missing
     * client from an unreadable one.
     */
    public Client getClient() {
        String s = getString(iClient);
        if (Utils.isStringEmpty(s))
            return null;

        try {
            return Utils.getObjectMapper().readValue(s, Client.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);

            return null;
        }
    }

    /**
     * Uses the same empty and failure handling as getClient, decoding into SalesPoint.
     */
    public SalesPoint getSalesPoint() {
        String s = getString(iSalespoint);
        if (Utils.isStringEmpty(s))
            return null;

        try {
            return Utils.getObjectMapper().readValue(s, SalesPoint.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);

            return null;
        }
    }

    public String getPriceListId() {
        return getString(iPriceListId);
    }

    public boolean isSendToCreditDepartment() {
        return getBoolean(iSendToCreditDepartment);
    }

    /**
     * Reads the location column as a SmartLocation, with the getClient rules for empty text and
     * parse errors.
     */
    public SmartLocation getLocation() {
        String s = getString(iLocation);
        if (Utils.isStringEmpty(s))
            return null;

        try {
            return Utils.getObjectMapper().readValue(s, SmartLocation.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);

            return null;
        }
    }

    /**
     * Decodes the same way as getLocation, but from the createlocation column.
     */
    public SmartLocation getCreateLocation() {
        String s = getString(iCreatedLocation);
        if (Utils.isStringEmpty(s))
            return null;

        try {
            return Utils.getObjectMapper().readValue(s, SmartLocation.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);

            return null;
        }
    }

    /**
     * Decodes a JSON array of strings through JsonUtils. There is no empty check here, so what a
     * null or empty column yields depends on decode.
     */
    public List<String> getTransportTypes() {
        return JsonUtils.decode(getString(iTransportTypes), JsonUtils.TYPE_REF_LIST_OF_STRING);
    }

    /**
     * Decodes the loading warehouses column the same way as getTransportTypes.
     */
    public List<String> getLoadingWarehouses() {
        return JsonUtils.decode(getString(iLoadingWarehouses), JsonUtils.TYPE_REF_LIST_OF_STRING);
    }
}
