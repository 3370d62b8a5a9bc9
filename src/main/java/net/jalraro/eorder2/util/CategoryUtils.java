/*
 * Helpers that build the placeholder category for products without a category, and that pull ids,
 * names or product-holding entries out of category collections.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.Category;

public class CategoryUtils {
    public final static String UNCATEGORISED_CATEGORY_ID_PREFIX = "Uncategorised_Hardcoded_Category";

    /**
     * Builds one synthetic category per group; a position of Integer.MAX_VALUE places it after any
     * real position.
     */
    public static Category getUncategorisedCategory(String groupId) {
        Category goneProductCategory = new Category();
        goneProductCategory.setCategoryId(makeUncategorisedCategoryId(groupId));
        goneProductCategory.setName("(Uncategorised)");
        goneProductCategory.setPosition(Integer.MAX_VALUE);
        goneProductCategory.setParentID("zzzzzzzzzz"); // HACKY: it should be the last item in the Category Tree
        goneProductCategory.setGroupId(groupId);
        return goneProductCategory;
    }

    /**
     * Appends the group id with no separator, e.g. "g7" gives
     * "Uncategorised_Hardcoded_Categoryg7".
     */
    public static String makeUncategorisedCategoryId(String groupId) {
        return UNCATEGORISED_CATEGORY_ID_PREFIX + groupId;
    }

    public static List<String> getIds(List<Category> categories) {
        // Unlike the catalog lookups, empty input returns an empty list, never null.
        if (Utils.isCollectionEmpty(categories)) {
            return new ArrayList<>(0);
        }

        List<String> categoryIds = new ArrayList<>(categories.size());
        for (Category category : categories) {
            categoryIds.add(category.getCategoryId());
        }
        return categoryIds;
    }

    /**
     * Names are copied in iteration order, null names included.
     */
    public static List<String> getCategoryNames(Collection<Category> categories) {
        if (CollectionUtils.isEmpty(categories)) {
            return new ArrayList<>(0);
        }

        List<String> categoryNames = new ArrayList<>(categories.size());
        for (Category category : categories) {
            categoryNames.add(category.getName());
        }
        return categoryNames;
    }

    /**
     * Keeps categories with a strictly positive product amount, in iteration order; zero and
     * negative amounts are dropped.
     */
    public static List<Category> getCategoriesWithProducts(Collection<Category> categories) {
        if (CollectionUtils.isEmpty(categories)) {
            return new ArrayList<>(0);
        }

        List<Category> categoriesWithProducts = new ArrayList<>(categories.size());
        for (Category category : categories) {
            if (category.getProductAmount() > 0) {
                categoriesWithProducts.add(category);
            }
        }
        return categoriesWithProducts;
    }
}
