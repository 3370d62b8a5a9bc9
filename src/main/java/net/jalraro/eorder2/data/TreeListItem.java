package net.jalraro.eorder2.data;

import java.math.BigDecimal;
import java.util.ArrayList;

import net.jalraro.eorder2.entity.data.Category;

/**
 * A wrapper for category.
 */
public class TreeListItem {

    /**
     * A category
     */
    public Category category;

    /**
     * In case that this category is not a "leaf", the variable shows all its
     * children (subcategories)
     */
    public ArrayList<String> childIds = new ArrayList<>();

    /**
     * Level of this category (root category has level = 0 and so on)
     */
    public int level;

    /**
     * Shows if this category is hide when user displays categories
     */
    public boolean hidden = true;

    /**
     * Shows if this category is selected (current category)
     */
    public boolean selected = false;

    public boolean isCheckedMain;

    public boolean isChecked;

    /*
     * Sum of order products for this category and all its subcategories
     */
    public BigDecimal orderSum = null;

    /*
     * id of the order. When there is a new order selected, a sum of a category should be set to zero
     */
    public int sessionId = 0;

    public int productCount = 0;

    /**
     * A constructor of the class
     * 
     * @param category
     *            A category
     */
    public TreeListItem(Category category, int productCount) {
        this.category = category;
        this.productCount = productCount;
    }

    /**
     * A different sessionId discards the previous order's sum. For example, session 1 adds 5 and
     * then 3 for a sum of 8, and session 2 then adds 4 for a sum of 4.
     */
    public void addProductPrice(int sessionId, BigDecimal price) {
        if (this.sessionId != sessionId) {
            orderSum = new BigDecimal(0);
            this.sessionId = sessionId;
        } else if (orderSum == null) {
            orderSum = new BigDecimal(0);
        }
        orderSum = orderSum.add(price);
    }

    /**
     * Uses null rather than zero, so hasOrderedProducts reports false until the next price is
     * added.
     */
    public void setOrderSumToZero() {
        orderSum = null;
    }

    public boolean hasOrderedProducts() {
        return orderSum != null;
    }
}
