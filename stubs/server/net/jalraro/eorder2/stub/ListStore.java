package net.jalraro.eorder2.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One synced list of an account in the server stand-in (clients, products, history ...): JSON
 * objects keyed by the list's id field(s), each carrying "updatedinc" and "deleted".
 */
public class ListStore {

    final String name;
    final String[] keyFields;
    private final Map<String, Map<String, Object>> items = new LinkedHashMap<>();
    private int autoKey;

    ListStore(String name, String[] keyFields) {
        this.name = name;
        this.keyFields = keyFields;
    }

    /** The key of an item: its key fields joined, or null when the item has none of them. */
    String keyOf(Map<String, Object> item) {
        StringBuilder key = new StringBuilder();
        boolean any = false;
        for (String field : keyFields) {
            Object value = item.get(field);
            if (value != null && !String.valueOf(value).isEmpty()) {
                any = true;
            }
            key.append(value == null ? "" : String.valueOf(value)).append('|');
        }
        return any ? key.toString() : null;
    }

    /** The stored item with the given key values (in key field order), or null. */
    public Map<String, Object> get(Object... keyValues) {
        StringBuilder key = new StringBuilder();
        for (Object value : keyValues) {
            key.append(value == null ? "" : String.valueOf(value)).append('|');
        }
        return items.get(key.toString());
    }

    /** The first stored item whose field equals value (compared as strings), or null. */
    public Map<String, Object> find(String field, Object value) {
        for (Map<String, Object> item : items.values()) {
            if (value != null && String.valueOf(value).equals(String.valueOf(item.get(field)))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Stores an item under its key: merged into the stored one when merge is set, else replacing
     * it. Sets updatedinc (the given next value) and deleted (kept from the item, else 0).
     */
    Map<String, Object> write(Map<String, Object> item, boolean merge, int updatedInc) {
        String key = keyOf(item);
        if (key == null) {
            key = "#" + (++autoKey);
        }
        Map<String, Object> stored = items.get(key);
        if (stored == null || !merge) {
            Map<String, Object> fresh = new LinkedHashMap<>(item);
            if (stored != null && !item.containsKey("deleted")) {
                fresh.put("deleted", 0);
            }
            stored = fresh;
            items.put(key, stored);
        } else {
            stored.putAll(item);
        }
        if (!stored.containsKey("deleted") || stored.get("deleted") == null) {
            stored.put("deleted", 0);
        } else {
            stored.put("deleted", StandInServer.truthy(stored.get("deleted")) ? 1 : 0);
        }
        stored.put("updatedinc", updatedInc);
        return stored;
    }

    /** Every stored item, deleted ones too, in the order they were first stored. */
    public Collection<Map<String, Object>> all() {
        return items.values();
    }

    /** The stored items that are not deleted. */
    public List<Map<String, Object>> live() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : items.values()) {
            if (!StandInServer.truthy(item.get("deleted"))) {
                result.add(item);
            }
        }
        return result;
    }

}
