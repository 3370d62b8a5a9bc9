/*
 * Collects the sales point ids of promo configuration rows, optionally filtered by their enabled
 * flag. A null isEnabled means no filter. True or false keeps only the rows whose flag matches.
 * Null or empty input gives an empty list.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.ui.adapter.PromoDetailsAdapter;

public class PromoConfClientDataUtils {

    public static <T extends PromoDetailsAdapter.PromoConfClientData> List<String> getIds(Collection<T> confs, Boolean isEnabled) {
        if (Utils.isCollectionEmpty(confs)) {
            return new ArrayList<String>(0);
        } else {
            // The list is sized for the case where every row passes; with a filter it may end up
            // shorter.
            List<String> ids = new ArrayList<String>(confs.size());
            for (T conf : confs) {
                if (isEnabled == null) {
                    ids.add(conf.salesPointId);
                } else {
                    if (conf.isEnabled == isEnabled) {
                        ids.add(conf.salesPointId);
                    }
                }
            }
            return ids;
        }
    }

}
