package net.jalraro.eorder2.tool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pool of reusable items: obtainPoolItem hands out a recycled item when one is free, else a new one
 * from onAllocatePoolItem; recyclePoolItem gives an item back for later use.
 */
public abstract class GenericPool<T> {
    private final Deque<T> availableItems = new ArrayDeque<T>();
    private final Map<T, Boolean> availableSet = new IdentityHashMap<T, Boolean>();

    /**
     * Creates a new item when the pool has none free.
     */
    protected abstract T onAllocatePoolItem();

    /**
     * Called for every item handed out, new or recycled.
     */
    protected void onHandleObtainItem(T item) {
    }

    /**
     * Called for every item given back, before it is stored.
     */
    protected void onHandleRecycleItem(T item) {
    }

    public synchronized T obtainPoolItem() {
        T item = availableItems.pollLast();
        if (item == null) {
            item = onAllocatePoolItem();
        } else {
            availableSet.remove(item);
        }
        onHandleObtainItem(item);
        return item;
    }

    /**
     * Gives an item back. Null and items already free in the pool are ignored, so no item can be
     * handed out twice.
     */
    public synchronized void recyclePoolItem(T item) {
        if (item == null || availableSet.containsKey(item)) {
            return;
        }
        onHandleRecycleItem(item);
        availableItems.addLast(item);
        availableSet.put(item, Boolean.TRUE);
    }

    public synchronized void recyclePoolItems(List<T> items) {
        if (items == null) {
            return;
        }
        for (T item : items) {
            recyclePoolItem(item);
        }
    }
}
