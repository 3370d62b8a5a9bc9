/*
 * Indexes sales point types by price list id. A null or empty input gives null rather than an
 * empty map, and a repeated price list id keeps the last type seen.
 */
package net.jalraro.eorder2.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.SalesPointType;

public class SalesPointTypeUtils {

    public static Map<String, SalesPointType> generateMapPriceListIdAsKey(List<SalesPointType> salesPointTypes) {
        if (Utils.isCollectionEmpty(salesPointTypes)) {
            return null;
        }

        Map<String, SalesPointType> priceListMap = new HashMap<>(salesPointTypes.size());
        for (SalesPointType salesPointType : salesPointTypes) {
            priceListMap.put(salesPointType.getPriceListId(), salesPointType);
        }
        return priceListMap;
    }

}
