package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.CashReceiptInvoice;
import net.jalraro.eorder2.entity.data.ClientInvoice;
import net.jalraro.eorder2.ui.adapter.ClientInvoiceAdapter;

/**
 * Builds the invoice lines of a cash receipt from the invoices the user checked.
 */
public class CashReceiptInvoiceUtils {

    /**
     * One CashReceiptInvoice per item: documentNr becomes invoiceId, leftToPay becomes sum and the
     * amount being paid now (fulfilledSum) becomes payed. The reverse of
     * ClientInvoiceUtils.convertClientInvoiceToCashReceiptInvoice. Null input gives an empty list.
     */
    public static List<CashReceiptInvoice> convertClientInvoiceToCashReceiptInvoice(Collection<ClientInvoiceAdapter.ClientInvoiceItem> items) {
        if (Utils.isCollectionEmpty(items)) {
            return new ArrayList<>(0);
        }
        List<CashReceiptInvoice> result = new ArrayList<>(items.size());
        for (ClientInvoiceAdapter.ClientInvoiceItem item : items) {
            ClientInvoice clientInvoice = item.invoice;
            CashReceiptInvoice invoice = new CashReceiptInvoice();
            invoice.invoiceId = clientInvoice.documentNr;
            invoice.divisionId = clientInvoice.divisionId;
            invoice.created = clientInvoice.created;
            invoice.payUntil = clientInvoice.payUntil;
            invoice.sum = clientInvoice.leftToPay;
            invoice.payed = item.fulfilledSum;
            result.add(invoice);
        }
        return result;
    }
}
