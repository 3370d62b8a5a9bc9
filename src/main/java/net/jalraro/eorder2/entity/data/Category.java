/*
 * Category entity for JSON and table storage (CategoryTable), plus static helpers that search a
 * flat list of categories to rebuild the parent and child tree. Links between categories are
 * parentID strings matched against categoryId. The child helpers treat a parentID of null or "0"
 * as having no parent. The getters of the list fields create empty lists on first access, and a
 * position of 0 is stored as Integer.MAX_VALUE.
 */
package net.jalraro.eorder2.entity.data;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.data.dao.tables.CategoryTable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category extends Entity implements CategoryTable {

    /**
     * Id given to the synthetic category built by getOtherCategory.
     */
    public static final String OTHER_CATEGORY_ID_NAME = "other";
    private static final String JSON_FIELD_PARENT_CATEGORY_ID = "parentcategoryid";
    private static final String JSON_FIELD_GROUP_ID = "groupid";
    private static final String JSON_FIELD_CATEGORY_ID = "categoryid";
    private static final String JSON_FIELD_POSITION = "position";

    @JsonProperty(JSON_FIELD_CATEGORY_ID)
    private String categoryId;
    @JsonProperty(JSON_FIELD_GROUP_ID)
    private String groupId;
    /**
     * Unlike the neighbouring fields, name has no JSON key annotation.
     */
    private String name;
    @JsonProperty(JSON_FIELD_PARENT_CATEGORY_ID)
    private String parentID;
    @JsonProperty(JSON_FIELD_POSITION)
    private int position;
    private int productAmount;
    private List<Catalog> catalogs;
    private List<Product> products;
    private List<String> catalogNames;
    private List<Integer> orderNumber;

    private List<Category> childCategories;

    public Category() {
    }

    /**
     * createdOn and isDeleted are accepted but not stored anywhere.
     */
    public Category(String name, Date createdOn, boolean isDeleted, String categoryId, String parentID) {
        this.name = name;
        this.categoryId = categoryId;
        this.parentID = parentID;
    }

    public Category(String categoryId, String parentCategoryId, String name, int productsAmount) {
        this.categoryId = categoryId;
        this.parentID = parentCategoryId;
        this.name = name;
        this.productAmount = productsAmount;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public List<String> getCatalogNames() {
        return catalogNames;
    }

    public void setCatalogNames(List<String> catalogNames) {
        this.catalogNames = catalogNames;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getOrderNumber() {
        if (orderNumber == null) {
            orderNumber = new ArrayList<>();
        }
        return orderNumber;
    }

    public void setOrderNumber(List<Integer> orderNumber) {
        this.orderNumber = orderNumber;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        // A position of 0 is stored as the largest int, e.g. setPosition(0) followed by
        // getPosition() returns 2147483647, which getHighestPosition will then report.
        if (position == 0) {
            this.position = Integer.MAX_VALUE;
        } else {
            this.position = position;
        }
    }

    public List<Product> getProducts() {
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public int getProductAmount() {
        return productAmount;
    }

    public void setProductAmount(int productAmount) {
        this.productAmount = productAmount;
    }

    public List<Catalog> getCatalogs() {
        if (catalogs == null) {
            catalogs = new ArrayList<>();
        }
        return catalogs;
    }

    public void setCatalogs(List<Catalog> catalogs) {
        this.catalogs = catalogs;
    }

    /**
     * Scans allCategories linearly for the first entry whose id equals parentID. It returns null
     * when parentID is null or nothing matches. Every scanned category needs a non-null
     * categoryId, or equals throws a NullPointerException.
     */
    public Category getParentCategory(List<Category> allCategories) {
        if (parentID != null) {
            for (Category category : allCategories) {
                if (category.getCategoryId().equals(this.parentID)) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first category with a matching id, or null. A null categoryId argument also
     * gives null, because equals(null) is false.
     */
    public static Category getCategoryById(List<Category> allCategories, String categoryId) {
        for (Category category : allCategories) {
            if (category.getCategoryId().equals(categoryId)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Returns direct children only, in list order, as a new LinkedList on each call. Categories
     * whose parentID is null or "0" are skipped, so passing "0" always yields an empty list.
     */
    public static List<Category> getChildCategoriesByParentId(List<Category> allCategories, String parentCategoryId) {
        List<Category> childCategories = new LinkedList<>();
        for (Category category : allCategories) {
            if (category.parentID != null && !category.parentID.equals("0")) {
                if (category.parentID.equals(parentCategoryId)) {
                    childCategories.add(category);
                }
            }
        }
        return childCategories;
    }

    /**
     * Sums productAmount over direct children only, using the same skip rule. E.g. children with 4
     * and 6 products give 10, and grandchildren add nothing.
     */
    public static int getChildCategoriesProductCountByParentId(List<Category> allCategories, String parentCategoryId) {
        int amount = 0;
        for (Category category : allCategories) {
            if (category.parentID != null && !category.parentID.equals("0")) {
                if (category.parentID.equals(parentCategoryId)) {
                    amount = amount + category.productAmount;
                }
            }
        }
        return amount;
    }

    /**
     * Returns the first child found, or null. There is no null or "0" check here, so a category
     * with a null parentID before the match throws a NullPointerException.
     */
    public static Category getChildCategoryByParentId(List<Category> allCategories, String parentCategoryId) {
        for (Category category : allCategories) {
            if (category.getParentID().equals(parentCategoryId)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Starts from 0, so an empty list, or one where every position is 0 or less, returns 0.
     */
    public static int getHighestPosition(List<Category> categories) {
        int highestPosition = 0;
        for (Category category : categories) {
            if (category.getPosition() > highestPosition) {
                highestPosition = category.getPosition();
            }
        }
        return highestPosition;
    }

    /**
     * Builds a new category on each call, with id "other", a localized name from R.string.other
     * and the largest position.
     */
    public static Category getOtherCategory(Context context) {
        Category otherCategory = new Category();
        otherCategory.setCategoryId(OTHER_CATEGORY_ID_NAME);
        otherCategory.setName(context.getString(R.string.other));
        otherCategory.setPosition(Integer.MAX_VALUE);

        return otherCategory;
    }

    /**
     * Created on first access, so it is empty rather than null until children are added or set.
     */
    public List<Category> getChildCategories() {
        if (childCategories == null) {
            childCategories = new ArrayList<>();
        }
        return childCategories;
    }

    public void setChildCategories(List<Category> childCategories) {
        this.childCategories = childCategories;
    }

}
