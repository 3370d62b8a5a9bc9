/*
 * Copies a tree list item's category id and child id list into a new CategoryNode; the child list
 * is assigned by reference, so both objects share it.
 */
package net.jalraro.eorder2.util;

import net.jalraro.eorder2.data.TreeListItem;
import net.jalraro.eorder2.misc.CategorySharingManager;

public class CategoryNodeUtils {

    public static CategorySharingManager.CategoryNode buildCategoryNodeFromTreeListItem(TreeListItem treeListItem) {
        CategorySharingManager.CategoryNode categoryNode = new CategorySharingManager.CategoryNode();
        categoryNode.categoryId = treeListItem.category.getCategoryId();
        categoryNode.childCategories = treeListItem.childIds;
        return categoryNode;
    }
}
