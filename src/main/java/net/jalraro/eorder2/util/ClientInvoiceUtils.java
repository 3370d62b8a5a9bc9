/*
 * Extracts document numbers from client invoices and builds client invoices from cash receipt
 * invoices.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.CashReceiptInvoice;
import net.jalraro.eorder2.entity.data.ClientInvoice;

public class ClientInvoiceUtils {

    /**
     * An instance method, unlike the converter below; empty input gives an empty list.
     */
    public List<String> getDocumentNumbers(Collection<ClientInvoice> invoices) {
        if (Utils.isCollectionEmpty(invoices)) {
            return new ArrayList<>(0);
        }

        List<String> documentNumbers = new ArrayList<>(invoices.size());
        for (ClientInvoice invoice : invoices) {
            documentNumbers.add(invoice.documentNr);
        }
        return documentNumbers;
    }

    /**
     * Builds a ClientInvoice from each CashReceiptInvoice: invoiceId becomes documentNr and sum
     * becomes leftToPay, while payUntil, created and divisionId carry over. Other fields keep
     * their defaults.
     */
    public static List<ClientInvoice> convertClientInvoiceToCashReceiptInvoice(Collection<CashReceiptInvoice> cashReceiptInvoices) {
        if (Utils.isCollectionEmpty(cashReceiptInvoices)) {
            return new ArrayList<>(0);
        }

        List<ClientInvoice> output = new ArrayList<>(cashReceiptInvoices.size());
        for (CashReceiptInvoice invoice : cashReceiptInvoices) {
            ClientInvoice cInvoice = new ClientInvoice();
            cInvoice.payUntil = invoice.payUntil;
            cInvoice.documentNr  = invoice.invoiceId;
            cInvoice.leftToPay = invoice.sum;
            cInvoice.created = invoice.created;
            cInvoice.divisionId = invoice.divisionId;
            output.add(cInvoice);
        }

        return output;
    }

}
