/*
 * Creates a stock document for a sales point and price list, with a fresh string id taken from the
 * application's UUID generator. All other fields keep the StockDocument defaults.
 */
package net.jalraro.eorder2.util;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.misc.UUIDGenerator;

public class StockDocumentUtils {
    public static StockDocument createStockDocument(SalesApplication application, String salespointId, String priceListId) {
        StockDocument stockDocument = new StockDocument();
        stockDocument.setDocumentId(UUIDGenerator.getInstance(application).generateStringUUID());
        stockDocument.setSalesPointId(salespointId);
        stockDocument.setPriceListId(priceListId);

        return stockDocument;
    }
}
