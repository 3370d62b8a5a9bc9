/*
 * Shared upper limit for input values, given as an int and as an equal BigDecimal.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;

public interface Global {
    int MAX_INPUT_VALUE_INT = 1000000;

    BigDecimal MAX_INPUT_VALUE_BIG_DECIMAL = new BigDecimal(MAX_INPUT_VALUE_INT);
}
