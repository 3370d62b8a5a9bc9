/*
 * Read-only view of one product line inside a document, grouping its identity and images, VAT and
 * the several price figures, quantity and stock left, out-of-stock reason and problem, an error
 * message and a deleted flag.
 */
package net.jalraro.eorder2.behavior;

import java.math.BigDecimal;
import java.util.List;

import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.entity.data.OOSReason;

public interface DocumentProduct {
    String getProductId();
    String getName();
    BigDecimal getVatPercent();
    BigDecimal getBasePrice();
    BigDecimal getSpecialPrice();
    BigDecimal getQuantity();
    OOSReason getOOSReason();
    OOSProblem getOOSProblem();
    BigDecimal getStockLeft();
    BigDecimal getPriceCheckPrice();
    String getErrorMessage();
    String getBarcode();
    List<String> getImgUrls();
    boolean isDeleted();
}
