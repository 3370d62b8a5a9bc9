/*
 * Keeps a running long total per action key: each addValue call adds to that key's sum, getValue
 * reads the sum (zero for a key never added), and clear empties every total.
 */
package net.jalraro.eorder2.analytics;

import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.behavior.Clearable;

public class DataValueCollector implements Clearable {
    private Map<String, Long> dataMap = new HashMap<>();

    public void addValue(String action, long value) {
        long currentValue = 0;
        if (dataMap.containsKey(action)) {
            currentValue = dataMap.get(action).longValue();
        }
        currentValue += value;
        dataMap.put(action, currentValue);
    }

    public long getValue(String action) {
        if (dataMap.containsKey(action)) {
            return dataMap.get(action);
        } else {
            return 0;
        }
    }

    /**
     * Hands out the backing map itself, so caller edits change the totals and a later clear
     * empties what the caller holds.
     */
    public Map<String, Long> getValues() {
        return dataMap;
    }

    @Override
    public void clear() {
        dataMap.clear();
    }
}
