/*
 * Keeps a working set of category check states, checked against a known category tree, and turns
 * it back into template categories. setCategoryNodes has to run first, because every add goes
 * through buildItem, and buildItem drops any id that is not in nodesMap. applyPriceListTemplate
 * rebuilds the set from a template. The add and remove methods then edit it, and getResult exports
 * it. All of them share the items map, keyed by category id.
 */
package net.jalraro.eorder2.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.entity.data.PriceListTemplateCategory;
import net.jalraro.eorder2.util.Utils;

public class CategorySharingManager {

	/**
	 * One node of the category tree; childCategories holds the ids of its direct children, which
	 * the cascading add and remove methods walk.
	 */
	public static class CategoryNode {
		public String categoryId;
		public List<String> childCategories;
	}

	/**
	 * Pairs a node with its current check state; an item exists only while its category is in the
	 * working set.
	 */
	private static class CategoryItem {
		CategoryNode categoryNode;
		boolean     checked;
	}

	private final Map<String, CategoryItem> items;
	private final Map<String, CategoryNode> nodesMap;

	public CategorySharingManager() {
		items = new HashMap<>();
		nodesMap = new HashMap<>();
	}

	/**
	 * Replaces every known node, and a later node with the same id overwrites an earlier one;
	 * items built from the old nodes are left untouched.
	 */
	public void setCategoryNodes(Collection<CategoryNode> nodes) {
		nodesMap.clear();
		if (!Utils.isCollectionEmpty(nodes)) {
			for (CategoryNode node : nodes) {
				nodesMap.put(node.categoryId, node);
			}
		}
	}

	/**
	 * Checked categories are applied in a first pass and unchecked ones in a second, so an
	 * unchecked parent can still cascade. Example: parent P unchecked, child C checked, flag true:
	 * pass one adds C, pass two adds P unchecked and removes C. With the flag false, the result is
	 * P unchecked and C checked.
	 */
	public void applyPriceListTemplate(PriceListTemplate priceListTemplate, boolean isUncheckRootCategoryAlsoUnchecksChilds) {
		if(priceListTemplate == null) {
			throw new NullPointerException("null template is given");
		}

		// Cleared before the empty check, so a template without categories leaves an empty set.
		items.clear();
		if (Utils.isCollectionEmpty(priceListTemplate.categories)) {
			return;
		}

		for (PriceListTemplateCategory category : priceListTemplate.categories) {
			if (!isNodeExists(category.categoryId)) {
				continue;
			}
			if (category.isChecked) {
				addCheckedCategory(category.categoryId);
			}
		}

		for (PriceListTemplateCategory category : priceListTemplate.categories) {
			if (!isNodeExists(category.categoryId)) {
				continue;
			}
			if (!category.isChecked) {
				addUncheckedCategory(category.categoryId, isUncheckRootCategoryAlsoUnchecksChilds);
			}
		}
	}

	/**
	 * Builds new objects on each call, in HashMap iteration order rather than template order.
	 */
	public List<PriceListTemplateCategory> getResult() {
		List<PriceListTemplateCategory> priceListTemplateCategories = new ArrayList<>(items.size());
		for (CategoryItem categoryItem : items.values()) {
			PriceListTemplateCategory category = new PriceListTemplateCategory();
			category.categoryId = categoryItem.categoryNode.categoryId;
			category.isChecked = categoryItem.checked;
			priceListTemplateCategories.add(category);
		}
		return priceListTemplateCategories;
	}

	/**
	 * Checking a category drops the unchecked entries of its direct children but keeps the checked
	 * ones; grandchildren are not visited. Unknown ids are ignored.
	 */
	public void addCheckedCategory(String checkedCategoryId) {
		CategoryItem item = items.get(checkedCategoryId);
		if (item == null) {
			item = buildItem(checkedCategoryId, true);
			if (item == null) {
				return;
			}
		}

		item.checked = true;
		items.put(checkedCategoryId, item);

		removeUncheckedItems(item.categoryNode.childCategories);
	}

	public void addCheckedCategories(Collection<String> categories) {
		if (Utils.isCollectionEmpty(categories)) {
			return;
		}
		for (String category : categories) {
			addCheckedCategory(category);
		}
	}

	/**
	 * An id already in the set, checked or not, is removed instead of being marked unchecked; only
	 * a new id becomes an unchecked entry. Calling this twice on a fresh id adds it, then removes
	 * it. The child cascade runs in both cases.
	 */
	public void addUncheckedCategory(String categoryId, boolean isUncheckRootCategoryAlsoUnchecksChilds) {
		CategoryItem item = items.get(categoryId);
		if (item == null) {
			item = buildItem(categoryId, false);
			if (item == null) {
				return;
			}
			items.put(categoryId, item);
		} else {
			items.remove(categoryId);
		}

		if (isUncheckRootCategoryAlsoUnchecksChilds) {
			removeItems(item.categoryNode.childCategories);
		}
	}

	public void addUncheckedCategories(Collection<String> categories, boolean isUncheckRootCategoryAlsoUnchecksChilds) {
		if (Utils.isCollectionEmpty(categories)) {
			return;
		}
		for (String category : categories) {
			addUncheckedCategory(category, isUncheckRootCategoryAlsoUnchecksChilds);
		}
	}


	/**
	 * Descends only through children that are present in items, so a branch stops at the first
	 * child that is not in the set; the parent is removed after its subtree.
	 */
	public void removeCategoriesAndChilds(Collection<String> categories) {
		if (Utils.isCollectionEmpty(categories)) {
			return;
		}

		for (String categoryId : categories) {
			CategoryItem item = items.get(categoryId);
			if (item == null) {
				continue;
			}

			removeCategoriesAndChilds(item.categoryNode.childCategories);
			items.remove(categoryId);
		}
	}

	public  void removeAllCategories() {
		items.clear();
	}

	private CategoryItem buildItem(String categoryId, boolean isChecked) {
		CategoryNode categoryNode = nodesMap.get(categoryId);
		if (categoryNode == null) {
			return null;
		}

		CategoryItem item = new CategoryItem();
		item.categoryNode = categoryNode;
		item.checked = isChecked;
		return item;
	}

	/**
	 * True only for ids passed in through the last setCategoryNodes call.
	 */
	public boolean isNodeExists(String categoryId) {
		return nodesMap.containsKey(categoryId);
	}

	/**
	 * Removes direct children whatever their state, one level deep.
	 */
	private void removeItems(Collection<String> categories) {
		if (Utils.isCollectionEmpty(categories)) {
			return;
		}
		for (String category : categories) {
			items.remove(category);
		}
	}


	private void removeUncheckedItems(Collection<String> categories) {
		if (Utils.isCollectionEmpty(categories)) {
			return;
		}
		for (String category : categories) {
			CategoryItem item = items.get(category);
			if (item == null || item.checked) {
				continue;
			}
			items.remove(category);
		}
	}

}
