package net.jalraro.eorder2.helper;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Price and discount-percent arithmetic.
 */
public class CalculationUtils {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * The price lowered by the given percent: 200 with 15 gives 170. A null percent leaves the
     * price unchanged; a null price gives null.
     */
    public static BigDecimal getNewPriceWithDiscount(BigDecimal price, BigDecimal discountPercent) {
        if (price == null) {
            return null;
        }
        if (discountPercent == null) {
            return price;
        }
        return price.multiply(HUNDRED.subtract(discountPercent)).divide(HUNDRED, MathContext.DECIMAL64);
    }

    /**
     * How many percent the new price is below the base price: 200 and 170 give 15, a higher new
     * price gives a negative value. Zero when either price is null or the base price is zero.
     */
    public static BigDecimal getPercentDiferenceBetweenPrices(BigDecimal basePrice, BigDecimal newPrice) {
        if (basePrice == null || newPrice == null || basePrice.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return basePrice.subtract(newPrice).multiply(HUNDRED).divide(basePrice, MathContext.DECIMAL64);
    }
}
