package android.support.v4.util;

/**
 * Stands in for the old support library's SparseArrayCompat, which the staggered grid
 * (com.etsy.android.grid 1.0.5) uses and which no registry here serves: the same map as
 * androidx.collection.SparseArrayCompat, under the old name.
 */
public class SparseArrayCompat<E> extends androidx.collection.SparseArrayCompat<E> {

    public SparseArrayCompat() {
        super();
    }

    public SparseArrayCompat(int initialCapacity) {
        super(initialCapacity);
    }
}
