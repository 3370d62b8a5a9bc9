package android.support.v4.util;

/**
 * Stands in for the old support library's LruCache, which android-priority-jobqueue 2.0.1 uses and which no
 * registry here serves: the same cache as androidx.collection.LruCache, under the old name.
 */
public class LruCache<K, V> extends androidx.collection.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
