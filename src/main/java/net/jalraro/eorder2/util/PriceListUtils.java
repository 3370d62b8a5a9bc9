/*
 * Extracts ids from price lists and finds one price list by id. Division ids are deduplicated
 * through a HashSet, so their order in the result is not defined. Price list ids keep collection
 * order and keep duplicates. Null or empty input gives an empty list from the id helpers and null
 * from the lookup.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.entity.data.PriceList;

public class PriceListUtils {

    public static List<String> getDivisionIdsFromPriceLists(Collection<PriceList> priceLists) {
        if (Utils.isCollectionEmpty(priceLists)) {
            return new ArrayList<String>(0);
        } else {
            // The set drops repeats, so price lists in divisions A, A and B yield two ids; null or
            // empty division ids are skipped.
            Set<String> divisionSet = new HashSet<String>(priceLists.size());
            for (PriceList priceList : priceLists) {
                if (!Utils.isStringEmpty(priceList.getDivisionId()))
                    divisionSet.add(priceList.getDivisionId());
            }
            return new ArrayList<String>(divisionSet);
        }
    }

    public static <T extends PriceList> List<String> getPriceListIdsFromPriceLists(Collection<T> priceLists) {
        if (Utils.isCollectionEmpty(priceLists)) {
            return new ArrayList<String>(0);
        } else {
            List<String> ids = new ArrayList<>(priceLists.size());
            for (T priceList : priceLists) {
                // One id is added per element, so the result has the same size as the input,
                // repeats included.
                ids.add(priceList.getPricelistId());
            }
            return ids;
        }
    }

    public static <T extends PriceList> T getPriceListByIdFromCollection(Collection<T> collection, String id) {
        if (Utils.isCollectionEmpty(collection)) {
            return null;
        } else {
            for (T pl : collection) {
                // Each element's price list id must be non-null; the first match in iteration
                // order is returned.
                if (pl.getPricelistId().equals(id)) {
                    return pl;
                }
            }
            return null;
        }
    }

}
