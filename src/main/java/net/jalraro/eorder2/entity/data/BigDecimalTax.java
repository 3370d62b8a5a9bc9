/*
 * Pairs an amount with its tax-inclusive amount in public fields that are not checked;
 * getZeroBigDecimalTax sets both to zero instead of leaving them null.
 */
package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;

public class BigDecimalTax {
	public BigDecimal value;
	public BigDecimal valueWithTax;

	public BigDecimalTax() {
	}

	public BigDecimalTax(BigDecimal value, BigDecimal valueWithTax) {
		this.value = value;
		this.valueWithTax = valueWithTax;
	}

	public static BigDecimalTax getZeroBigDecimalTax() {
		return new BigDecimalTax(BigDecimal.ZERO, BigDecimal.ZERO);
	}
}
