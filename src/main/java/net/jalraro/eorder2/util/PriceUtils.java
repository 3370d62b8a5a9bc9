/*
 * Supplies comparators that order prices by sell quantity, a helper that extracts price ids, and a
 * search for the price with the smallest sell quantity. getLowestSellQuantity builds on
 * getLowestSellQuantityPrice and turns "no price" into zero. Sell quantities are BigDecimal values
 * compared with compareTo, so values that differ only in scale, such as 1.0 and 1.00, count as
 * equal.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.jalraro.eorder2.entity.data.AbsPrice;
import net.jalraro.eorder2.entity.data.Price;

public class PriceUtils {

    public static final Comparator<Price> COMPARATOR_BY_SELL_QUANTITY_ASC = new Comparator<Price>() {
        @Override
        public int compare(Price o1, Price o2) {
            // compareTo ignores scale; each price must have a non-null sell quantity.
            return o1.getSellQuantity().compareTo(o2.getSellQuantity());
        }
    };

    public static final Comparator<Price> COMPARATOR_BY_SELL_QUANTITY_DESC = new Comparator<Price>() {
        @Override
        public int compare(Price o1, Price o2) {
            // The operands are swapped to reverse the order, so larger quantities sort first.
            return o2.getSellQuantity().compareTo(o1.getSellQuantity());
        }
    };

    public static <T extends AbsPrice> List<String> getIds(Collection<T> prices) {
        if (Utils.isCollectionEmpty(prices)) {
            return new ArrayList<String>(0);
        } else {
            List<String> ids = new ArrayList<String>(prices.size());
            for (T price : prices) {
                ids.add(price.getId());
            }
            return ids;
        }
    }

    public static <T extends AbsPrice> BigDecimal getLowestSellQuantity(Collection<T> collection) {
        AbsPrice lowestSellQuantityPrice = getLowestSellQuantityPrice(collection);
        if (lowestSellQuantityPrice == null) {
            // A null or empty collection gives zero rather than null.
            return BigDecimal.ZERO;
        } else {
            return lowestSellQuantityPrice.getSellQuantity();
        }
    }

    public static <T extends AbsPrice> T getLowestSellQuantityPrice(Collection<T> collection) {
        if (Utils.isCollectionEmpty(collection)) {
            return null;
        } else {
            T lowestSQ = null;
            for (T price : collection) {
                // The first element seeds the minimum and is then compared with itself, which
                // gives 0 and leaves it in place.
                if (lowestSQ == null) {
                    lowestSQ = price;
                }
                // A strict greater-than keeps the earliest price on ties: for quantities 5, 2, 2
                // the first price with 2 is returned.
                if (lowestSQ.getSellQuantity().compareTo(price.getSellQuantity()) > 0) {
                    lowestSQ = price;
                }
            }
            return lowestSQ;
        }
    }

}
