/*
 * Collects the category ids of tree list items at one given nesting level, in input order.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.data.TreeListItem;

public class TreeListItemUtils {

    /**
     * The result capacity is the input size as an upper bound. An empty input gives a new empty
     * list. Each matching item's category must be non-null.
     */
    public static List<String> getCategoryIdsByLevel(Collection<TreeListItem> treeListItemList,
        int level) {
        if (Utils.isCollectionEmpty(treeListItemList)) {
            return new ArrayList<>(0);
        }
        List<String> categoryIds = new ArrayList<>(treeListItemList.size());
        for (TreeListItem treeListItem : treeListItemList) {
            if (treeListItem.level == level) {
                categoryIds.add(treeListItem.category.getCategoryId());
            }
        }
        return categoryIds;
    }
}
