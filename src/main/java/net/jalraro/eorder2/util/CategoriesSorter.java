/*
 * Orders categories depth-first along their parent links, then prunes branches that hold no
 * products. The constructor runs four steps in a fixed order: index by id, attach each category to
 * its parent's child list, walk the tree from a synthetic root into sortedList, then drop empty
 * leaves bottom-up from both the tree and that list. Sibling order is input order; no comparison
 * sort is done.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.jalraro.eorder2.entity.data.Category;

public class CategoriesSorter {
    private static final String ROOT_CATEGORY_ID = "root_category";

    private List<Category> categories;
    private HashMap<String, Category> categoriesMap;
    private List<Category> sortedList;
    private List<Category> mainCategories;

    public CategoriesSorter(List<Category> categories) {
        this.categories = categories;

        categoriesMap = new HashMap<>(categories.size());
        mainCategories = new LinkedList<>();

        initMap();
        mapParentsWithChilds();
        sortList();
        removeEmptyCategories();
    }

    private void initMap() {
        for (Category category : this.categories) {
            categoriesMap.put(category.getCategoryId(), category);
        }
    }

    private void mapParentsWithChilds() {
        // Appends to the child lists of the given Category objects, so the input is mutated, and
        // building a second sorter from the same objects would duplicate children.
        for (Category category : this.categories) {
            if (category.getParentID() == null) {
                //noinspection UnnecessaryContinue
                continue;
            } else {
                Category parentCategory = this.categoriesMap.get(category.getParentID());
                if (parentCategory != null) {
                    parentCategory.getChildCategories().add(category);
                }
            }
        }
    }

    private void sortList() {
        sortedList = new ArrayList<Category>();

        Category root = new Category();
        root.setCategoryId(ROOT_CATEGORY_ID);
        root.setName("Root");
        for (Category category : this.categories) {
            // A category is top-level when its parent id is null or names no category in the
            // input.
            if (this.categoriesMap.get(category.getParentID()) == null) {
                mainCategories.add(category);
            }
        }

        root.setChildCategories(mainCategories);
        sort(root);
    }

    private void sort(Category category) {
        for (Category cat : category.getChildCategories()) {
            this.sortedList.add(cat);
            sort(cat);
        }
    }

    public void removeEmptyCategories() {
        Category root = new Category();
        root.setCategoryId(ROOT_CATEGORY_ID);
        root.setName("Root");
        root.setChildCategories(this.mainCategories);
        remove(root);
    }

    /**
     * Post-order: children are pruned first, so a parent with no products whose children were all
     * removed is removed too, e.g. A (0 products) over B (0 products) removes B, then A.
     */
    private boolean remove(Category rootCategory) {
        Iterator<Category> childCats = rootCategory.getChildCategories().iterator();
        while (childCats.hasNext()) {
            if (remove(childCats.next())) {
                childCats.remove();
            }
        }
        if (rootCategory.getChildCategories().size() == 0 && rootCategory.getProductAmount() == 0) {
            sortedList.remove(rootCategory);
            return true;
        } else {
            return false;
        }
    }

    public List<Category> getSortedList() {
        return sortedList;
    }

}
