/*
 * Reduces each list of history sale records to its first record.
 */
package net.jalraro.eorder2.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.HistorySale;

public class HistorySaleUtils {
    /**
     * Each list must be non-empty, since get(0) is taken. The result has one entry per key of the
     * input map.
     */
    public static Map<String, HistorySale> getFirstHistorySaleRecordForProductsFormList(Map<String, List<HistorySale>> historySales){
        Map<String, HistorySale> map = new HashMap<>(historySales.size());

        for(Map.Entry<String, List<HistorySale>> entry : historySales.entrySet()){
            map.put(entry.getKey(), entry.getValue().get(0));
        }

        return map;
    }
}
