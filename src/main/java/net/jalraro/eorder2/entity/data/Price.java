/*
 * Models a price entry that sorts by sell quantity and turns a money sum into a quantity by
 * dividing by its price. The conversion comes in an instance form and a static form.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.math.MathContext;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Price extends AbsPrice implements Comparable<Price> {

	private boolean minQuantityPrice;

	public boolean isMinQuantityPrice() {
		return minQuantityPrice;
	}

	public void setMinQuantityPrice(boolean minQuantityPrice) {
		this.minQuantityPrice = minQuantityPrice;
	}

	@Override
	public int compareTo(Price another) {
		return this.sellQuantity.compareTo(another.sellQuantity);
	}

	public BigDecimal getQuantityBySum(final BigDecimal sum){
		// A zero price returns zero before any division is attempted, since dividing by zero would
		// throw ArithmeticException.
		if(getPrice().compareTo(BigDecimal.ZERO) == 0){
			return BigDecimal.ZERO;
		}
		if(sum.compareTo(BigDecimal.ZERO) == 0){
			return BigDecimal.ZERO;
		}else {
			// MathContext.DECIMAL32 keeps seven significant digits, rounded half-even: a sum of 10
			// at price 3 gives 3.333333.
			return sum.divide(getPrice(), MathContext.DECIMAL32);
		}
	}

	/**
	 * A zero sum or a zero price returns zero, as the instance method does; a null price returns
	 * null.
	 */
	public static BigDecimal getQuantityBySum(final BigDecimal sum, final AbsPrice price) {
		if(sum.compareTo(BigDecimal.ZERO) == 0 || (price != null && price.getPrice().compareTo(BigDecimal.ZERO) == 0)){
			return BigDecimal.ZERO;
		}
        if (price != null) {
			return sum.divide(price.getPrice(), MathContext.DECIMAL32);
        }
        return null;
    }
}
