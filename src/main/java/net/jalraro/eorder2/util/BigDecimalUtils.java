package net.jalraro.eorder2.util;

import java.math.BigDecimal;

/**
 * Null-tolerant comparisons and differences of BigDecimal values.
 */
public class BigDecimalUtils {

    /**
     * The larger of the two, ignoring a null one; null only when both are null.
     */
    public static BigDecimal getHigherValueIgnoreNull(BigDecimal first, BigDecimal second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.compareTo(second) >= 0 ? first : second;
    }

    /**
     * The absolute difference of the two values, a null one counting as zero: 100 and 121 give
     * 21. Null only when both are null.
     */
    public static BigDecimal deference(BigDecimal first, BigDecimal second) {
        if (first == null && second == null) {
            return null;
        }
        BigDecimal a = first == null ? BigDecimal.ZERO : first;
        BigDecimal b = second == null ? BigDecimal.ZERO : second;
        return a.subtract(b).abs();
    }
}
