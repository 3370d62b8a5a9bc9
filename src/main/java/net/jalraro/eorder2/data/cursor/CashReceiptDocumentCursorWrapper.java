/*
 * Reads stored cash receipt documents from a database cursor: the receipt itself, its Order.State,
 * last-modified time, error text and image locations. Column indexes are resolved once in the
 * constructor. The receipt and the image locations are kept as JSON text, which is parsed with the
 * shared Utils object mapper on each call.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.CashReceiptDocumentTable;
import net.jalraro.eorder2.entity.data.CashReceiptModel;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class CashReceiptDocumentCursorWrapper extends CustomCursorWrapper implements CashReceiptDocumentTable {

    private final int iCashReceiptId;
    private final int iCashReceipt;
    private final int iState;
    private final int iLastModifiedDate;
    private final int iErrorMessage;
    private final int iImageLocations;

    public CashReceiptDocumentCursorWrapper(Cursor cursor) {
        super(cursor);

        iCashReceiptId = cursor.getColumnIndex("cashreceiptid");
        iCashReceipt = cursor.getColumnIndex("cashreceipt");
        iState = cursor.getColumnIndex("state");
        iLastModifiedDate = cursor.getColumnIndex("lastmodifieddate");
        iErrorMessage = cursor.getColumnIndex("error");
        iImageLocations = cursor.getColumnIndex("imglocs");
    }

    public String getCashReceiptId() {
        return getString(iCashReceiptId);
    }

    /**
     * Unlike the list getters, an empty column gives null here. A parse failure also gives null
     * and is reported to CrashReporter.
     */
    public CashReceiptModel getCashReceipt() {
        String cashReceiptStr = getString(iCashReceipt);
        if (Utils.isStringEmpty(cashReceiptStr)) {
            return null;
        }

        try {
            return Utils.getObjectMapper().readValue(cashReceiptStr, CashReceiptModel.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }

    /**
     * No NULL check is made, so the column must hold the exact name of an Order.State constant;
     * any other text makes valueOf throw.
     */
    public Order.State getState() {
        return Order.State.valueOf(getString(iState));
    }

    public Date getLastModifiedDate() {
        return getDateFromLong(iLastModifiedDate);
    }

    public String getErrorMessage() {
        return getString(iErrorMessage);
    }

    /**
     * Empty text gives an empty list; unparsable JSON is reported and gives null.
     */
    public List<ImageLocation> getImageLocations() {
        String imageLocationsStr = getString(iImageLocations);
        if (Utils.isStringEmpty(imageLocationsStr)) {
            return new ArrayList<>(0);
        }
        try {
            return Utils.getObjectMapper().readValue(
                    imageLocationsStr,
                    new TypeReference<List<ImageLocation>>() {}
            );
        } catch (IOException e) {
            CrashReporter.sendException(e);
            return null;
        }
    }
}
