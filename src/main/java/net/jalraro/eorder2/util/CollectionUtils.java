/*
 * General collection helpers cover emptiness checks, element removal, case-insensitive lookup,
 * positional access on any collection, conversion to string lists and splitting into fixed-size
 * batches; the public splitCollection passes any Collection on to the private List version.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {
	public static boolean isEmpty(Collection<?> c) {
		return (c == null || c.isEmpty());
	}

	public static <T> void removeFromCollection(Collection<T> items,T item){
		if (Utils.isCollectionEmpty(items) || item == null) {
			return;
		}
		Iterator<T> iterator = items.iterator();
		while (iterator.hasNext()){
			// Removing through the iterator rather than the collection lets every element equal to
			// item be dropped in one pass without a ConcurrentModificationException.
			if(iterator.next().equals(item)){
				iterator.remove();
			}
		}

	}

	public static boolean isListContainsIgnoreCase(List<String> list, String str){
		for(String it : list){
			if(it.equalsIgnoreCase(str)){
				return true;
			}
		}
		return false;
	}

	public static <T> T getItemFromCollection(Collection<T> collection,int pos){
		Iterator<T> iterator = collection.iterator();
		int cursor = 0;
		while (iterator.hasNext()){
			T item = iterator.next();
			if(cursor == pos){
				return item;
			}
			cursor++;
		}
		// Reached when pos is negative or not below the collection size, since the cursor then
		// never equals it.
		throw new IndexOutOfBoundsException();
	}

	public static <T> List<T> getList(T... data){
		return new ArrayList<T>(Arrays.asList(data));
	}

	public static List<String> getListOfStrings(Collection collection){
		if(Utils.isCollectionEmpty(collection)){
			return new ArrayList<String>(0);
		}
		List<String> out = new ArrayList<String>(collection.size());
		for (Object o : collection) {
			out.add(o.toString());
		}
		return out;
	}
	/**
	 * Utility method to split a list into some partitions.
	 */
	private static <T> List<List<T>> splitCollection(final List<T> mongoDbBulkSize, final int batchSize) {

		final List<List<T>> activityBatches = new ArrayList<List<T>>();
		final int collectionSize = mongoDbBulkSize.size();
		for (int batchCount = 0; batchCount < collectionSize; batchCount = batchCount + batchSize) {

			// Each batch is a subList view of the input, so with size 5 and batchSize 2 the
			// batches cover indexes 0-1, 2-3 and 4.
			activityBatches.add(mongoDbBulkSize.subList(batchCount, Math.min(collectionSize, batchCount + batchSize)));
		}
		return activityBatches;
	}

	/*
	* util to split collection into some partitions
	*/
	public static <T> List<List<T>> splitCollection(final Collection<T> mongoDbBulkSize, final int batchSize) {
		// The cast makes the call resolve to the private List overload; any other collection is
		// first copied into an ArrayList in its iteration order.
		if (mongoDbBulkSize instanceof List<?>) {
			return splitCollection((List<T>) mongoDbBulkSize, batchSize);
		}
		List<T> list = new ArrayList(mongoDbBulkSize);
		return splitCollection(list, batchSize);
	}
}
