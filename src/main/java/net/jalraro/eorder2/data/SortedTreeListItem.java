package net.jalraro.eorder2.data;

import java.util.List;

/**
 * This class is used to get all selected items from database (table category) and to order them from outside
 * (local database) to inside (researched category).
 * Table "position" shows only the position of a category between other categories
 */
public class SortedTreeListItem {

	/**
	 * An id of a category
	 */
	public String id;

	/**
	 * A list with position of this category from outside (local database) to
	 * inside (researched category)
	 */
	public List<Integer> ordering;

	/**
	 * Keeps the list it is given, not a copy, so later changes to that list show up here.
	 */
	public SortedTreeListItem(String id, List<Integer> ordering) {
		this.id = id;
		this.ordering = ordering;
	}
}
