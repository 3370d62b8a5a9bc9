package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number checks and the money rounding used for totals.
 */
public class NumberUtils {

    private static final int MONEY_SCALE = 2;

    /**
     * Two decimal places with half-even rounding: 10.125 gives 10.12 and 10.135 gives 10.14.
     * Null stays null.
     */
    public static BigDecimal roundEven(BigDecimal value) {
        if (value == null) {
            return null;
        }
        return value.setScale(MONEY_SCALE, RoundingMode.HALF_EVEN);
    }

    /**
     * True for text that is a finite decimal number such as "12", "-3.5" or "1e3"; false for
     * null, empty text, "NaN" and "Infinity".
     */
    public static boolean isDoubleNumber(String text) {
        if (Utils.isStringEmpty(text)) {
            return false;
        }
        try {
            double value = Double.parseDouble(text.trim());
            return !Double.isNaN(value) && !Double.isInfinite(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
