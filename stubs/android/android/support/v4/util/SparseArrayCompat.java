package android.support.v4.util;

/**
 * Stands in for the old support library's SparseArrayCompat, which the served StaggeredGridView library
 * loads: androidx's SparseArrayCompat under the old name.
 */
public class SparseArrayCompat<E> extends androidx.collection.SparseArrayCompat<E> {
}
