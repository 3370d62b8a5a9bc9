/*
 * Extracts the sales point id of each promo client head in collection order; duplicates are kept,
 * and null or empty input gives an empty list.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.PromoClientHead;

public class PromoClientHeadUtils {

    public static <T extends PromoClientHead> List<String> getIds(Collection<T> heads) {
        if (Utils.isCollectionEmpty(heads)) {
            return new ArrayList<String>(0);
        } else {
            List<String> ids = new ArrayList<String>();
            for (T head : heads) {
                ids.add(head.salesPointId);
            }
            return ids;
        }
    }

}
