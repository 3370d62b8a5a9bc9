/*
 * Collects the productId field of each stock into a new list, keeping order and duplicates. Null
 * or empty input gives an empty list.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.entity.data.Stock;

public class StockUtils {

    public static <T extends Stock> List<String> getProductIds(List<T> stocks) {
        if (Utils.isCollectionEmpty(stocks)) {
            return new ArrayList<>(0);
        }

        List<String> productIds = new ArrayList<>(stocks.size());
        for (T stock : stocks) {
            productIds.add(stock.productId);
        }

        return productIds;
    }
}
