package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MapUtils {

    /**
     * Returns values in key iteration order and skips keys that are absent or map to null. Never
     * returns null.
     */
    public static <K, V> List<V> getValuesFromMapByKeys(Map<K, V> fromMap, Collection<K> keysToFindFor) {
        if (isEmpty(fromMap) || CollectionUtils.isEmpty(keysToFindFor)) {
            return new ArrayList<>(0);
        }

        List<V> values = new ArrayList<>(keysToFindFor.size());

        for (K key : keysToFindFor) {
            V value = fromMap.get(key);
            if (value != null) {
                values.add(value);
            }
        }

        return values;
    }

    /**
     * A null map counts as empty.
     */
    public static boolean isEmpty(Map selectedMap) {
        return selectedMap == null || selectedMap.size() == 0;
    }

}
