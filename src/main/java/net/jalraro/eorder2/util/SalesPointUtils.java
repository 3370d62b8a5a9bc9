/*
 * Indexes sales points by id, lists their ids, and makes new ids. A null or empty input gives null
 * from both collection helpers. In the map, a repeated id keeps the last sales point seen, while
 * the id list keeps duplicates in iteration order.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.entity.data.AbsSalesPoint;

public class SalesPointUtils {

    public static <T extends AbsSalesPoint> HashMap<String, T> generateSalesPointsMap(List<T> salesPoints) {
        if (salesPoints == null || salesPoints.isEmpty()) {
            return null;
        }

        HashMap<String, T> map = new HashMap<>(salesPoints.size());
        for (T salesPoint : salesPoints) {
            map.put(salesPoint.getSalesPointId(), salesPoint);
        }
        return map;
    }

    public static <T extends AbsSalesPoint> List<String> getSalesPointIdsFromSalesPoints(Collection<T> salesPoints) {
        if (Utils.isCollectionEmpty(salesPoints)) {
            return null;
        }

        List<String> salesPointIds = new ArrayList<>(salesPoints.size());
        for (T salesPoint : salesPoints) {
            salesPointIds.add(salesPoint.getSalesPointId());
        }
        return salesPointIds;
    }

    public static String generateId() {
        // The id is "sp-" followed by the current time in milliseconds since the epoch.
        return "sp-" + (new Date()).getTime();
    }

}
