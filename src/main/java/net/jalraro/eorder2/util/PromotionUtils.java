/*
 * Extracts promotion ids from a list in order, keeping duplicates; the result is sized to the
 * input, and null or empty input gives an empty list.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.entity.data.Promotion;

public class PromotionUtils {

    public static <T extends Promotion> List<String> getIds(List<T> list) {
        if (Utils.isCollectionEmpty(list)) {
            return new ArrayList<String>(0);
        } else {
            List<String> ids = new ArrayList<String>(list.size());
            for (T promotion : list) {
                ids.add(promotion.getPromotionId());
            }
            return ids;
        }
    }

}
