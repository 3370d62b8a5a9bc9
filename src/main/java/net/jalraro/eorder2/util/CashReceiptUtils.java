package net.jalraro.eorder2.util;

import java.util.Date;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.CashReceiptDocument;
import net.jalraro.eorder2.entity.data.CashReceiptInvoice;
import net.jalraro.eorder2.entity.data.CashReceiptModel;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SalesPoint;

/**
 * Creates cash receipt documents and their document-list summaries.
 */
public class CashReceiptUtils {

    /**
     * Wraps the receipt in a NEW document modified now, with no images.
     */
    public static CashReceiptDocument createNewDocument(CashReceiptModel cashReceipt) {
        CashReceiptDocument document = new CashReceiptDocument(cashReceipt);
        document.setState(Order.State.NEW);
        document.setLastModifiedDate(new Date());
        return document;
    }

    /**
     * The DocumentDetails row for the document list. The division is the first one found among
     * the paid invoices; salesPoint and client may be null and are then skipped.
     */
    public static DocumentDetails makeDocumentDetails(CashReceiptDocument document, SalesPoint salesPoint, Client client, String userId) {
        CashReceiptModel cashReceipt = document.getCashReceipt();
        DocumentDetails details = new DocumentDetails();

        if (client != null) {
            details.setClientName(client.getName());
        }
        if (salesPoint != null) {
            details.setSalesPointAddress(salesPoint.getAddress());
        }
        details.setSalespointId(cashReceipt.salesPointId);
        details.setUserId(userId);
        details.setDocumentId(cashReceipt.cashReceiptId);
        details.setDocumentType(DocumentType.CASH_RECEIPT);
        details.setDocumentState(document.getState());
        details.setLastModifiedDate(document.getLastModifiedDate());
        details.setTitle(cashReceipt.cashReceiptDocumentNr);
        details.setTotalSum(cashReceipt.sum);
        details.setDivisionId(findDivisionId(cashReceipt));
        details.setImageLocations(document.getImageLocations());
        details.setImageCount(document.getImageLocations().size());
        return details;
    }

    private static String findDivisionId(CashReceiptModel cashReceipt) {
        if (Utils.isCollectionEmpty(cashReceipt.invoices)) {
            return null;
        }
        for (CashReceiptInvoice invoice : cashReceipt.invoices) {
            if (!Utils.isStringEmpty(invoice.divisionId)) {
                return invoice.divisionId;
            }
        }
        return null;
    }
}
