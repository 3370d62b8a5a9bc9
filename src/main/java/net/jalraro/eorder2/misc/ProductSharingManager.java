/*
 * Collects what a user picks for sharing a price list: product ids grouped by category, image URLs
 * per product and overriding prices per product. Category selections come from the product DAO,
 * filtered by category and search criteria. When history-sales restriction is on, both that query
 * and directly added ids are limited to products found in history sales for the price list. The
 * restriction is fixed in the constructor, so it applies to every later add call. Removing
 * products by category also deletes their image files on disk through
 * removeImageFilesByProductIds.
 */
package net.jalraro.eorder2.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.StringUtils;

public class ProductSharingManager
{
	private CustomActivity customActivity;

	/**
	 * Declared as HashMap but created as a LinkedHashMap, so categories keep the order they were
	 * added in. A null value marks a category that is selected but has no product ids yet.
	 */
	private HashMap<String, List<String>> categoryIdProductIds = new LinkedHashMap<>();
	private List<SharedPriceList.SharedPriceListProductImage> productImages = new ArrayList<>(0);
	private List<SharedPriceList.SharedPriceListNewPrice> newSharedPrices = new ArrayList<>(0);

	/**
	 * Both stay null when no restriction applies. The string is passed as is to the DAO query in
	 * addProductIdsByCategoryIds, and the list filters ids in addCategoryIdProductIds.
	 */
	private List<String> restrictedProductIdsAsList;
	private String restrictedProductIds;

	public ProductSharingManager(CustomActivity customActivity, boolean restrictProductsByHistorySales, String pricelistId)
	{
		this.customActivity = customActivity;
		if (restrictProductsByHistorySales)
		{
			setRestrictedProductIds(pricelistId);
		}
	}

	public void setNewSharedPrices(List<SharedPriceList.SharedPriceListNewPrice> newSharedPrices)
	{
		this.newSharedPrices = newSharedPrices;
	}

	public void addNewSharedPrice(SharedPriceList.SharedPriceListNewPrice newSharedPrice)
	{
		// A list cleared through setNewSharedPrices(null) is recreated here.
		if (newSharedPrices == null)
		{
			newSharedPrices = new ArrayList<>(0);
		}
		// Updates the existing entry for the same product in place instead of adding a second one,
		// so entries added here stay unique per product.
		for (SharedPriceList.SharedPriceListNewPrice newSharedPriceTemp : newSharedPrices)
		{
			if (newSharedPriceTemp.getProductId().equals(newSharedPrice.getProductId()))
			{
				newSharedPriceTemp.setPrice(newSharedPrice.getPrice());
				return;
			}
		}
		newSharedPrices.add(newSharedPrice);
	}

	public void removeNewSharedPrice(SharedPriceList.SharedPriceListNewPrice newSharedPrice)
	{
		if (newSharedPrices == null)
		{
			return;
		}
		for (SharedPriceList.SharedPriceListNewPrice newSharedPriceTemp : newSharedPrices)
		{
			if (newSharedPriceTemp.getProductId().equals(newSharedPrice.getProductId()))
			{
				newSharedPrices.remove(newSharedPriceTemp);
				// Stops right after removing, since continuing the for-each over a modified list
				// would throw ConcurrentModificationException; only the first entry for the
				// product is removed.
				break;
			}
		}
	}

	public List<SharedPriceList.SharedPriceListNewPrice> getNewSharedPrices()
	{
		// The empty list returned for null is not stored, so items added to it are lost.
		return newSharedPrices == null ? new ArrayList<SharedPriceList.SharedPriceListNewPrice>(0) : newSharedPrices;
	}

	public void setProductImages(List<SharedPriceList.SharedPriceListProductImage> productImages)
	{
		this.productImages = productImages;
	}

	public void addProductIdImageUrl(String productId, String imgUrl)
	{
		addProductIdImageUrls(productId, CollectionUtils.getList(imgUrl));
	}

	public void addProductIdImageUrls(String productId, List<String> imgUrls)
	{
		// Null or empty URL lists and empty product ids are ignored.
		if (CollectionUtils.isEmpty(imgUrls) || StringUtils.isEmpty(productId))
		{
			return;
		}

		for (SharedPriceList.SharedPriceListProductImage productImage : productImages)
		{
			// URLs for a product that is already listed are appended to its entry, duplicates
			// included; otherwise a new entry is added at the end.
			if (productImage.getProductId().equals(productId))
			{
				List<String> imgUrlsTemp = productImage.getImgUrls();
				imgUrlsTemp = imgUrlsTemp == null ? new ArrayList<String>() : imgUrlsTemp;
				imgUrlsTemp.addAll(imgUrls);
				productImage.setImgUrls(imgUrlsTemp);
				return;
			}
		}
		SharedPriceList.SharedPriceListProductImage productImage = new SharedPriceList.SharedPriceListProductImage();
		productImage.setProductId(productId);
		productImage.setImgUrls(imgUrls);
		productImages.add(productImage);
	}

	public void removeImageFilesByProductIds(List<String> productIds)
	{
		if (CollectionUtils.isEmpty(productIds) || productImages == null)
		{
			return;
		}
		// Entries are collected first and removed after the loops, so productImages is not
		// modified while being iterated; every entry matching an id is removed, not only the
		// first.
		List<SharedPriceList.SharedPriceListProductImage> imagesToRemove = new ArrayList<>(0);
		for (String productId : productIds)
		{
			for (SharedPriceList.SharedPriceListProductImage productImage : productImages)
			{
				if (productImage.getProductId().equals(productId))
				{
					List<String> imgUrlsTemp = productImage.getImgUrls();
					if (!CollectionUtils.isEmpty(imgUrlsTemp))
					{
						// Deletes the image files at these paths before the entry is dropped.
						FileUtils.removeFiles(imgUrlsTemp);
					}
					imagesToRemove.add(productImage);
				}
			}
		}
		productImages.removeAll(imagesToRemove);
	}

	public void removeAllImageFiles()
	{
		if (productImages == null)
		{
			return;
		}
		// Collects every listed product id and delegates, so all image files are deleted and the
		// list ends empty.
		List<String> productIds = new ArrayList<>();
		for (SharedPriceList.SharedPriceListProductImage productImage : productImages)
		{
			productIds.add(productImage.getProductId());
		}
		if (!CollectionUtils.isEmpty(productIds))
		{
			removeImageFilesByProductIds(productIds);
		}
	}

	public List<SharedPriceList.SharedPriceListProductImage> getProductImages()
	{
		return productImages;
	}

	public void setCategoryIdProductIds(HashMap<String, List<String>> categoryIdProductIds)
	{
		this.categoryIdProductIds = categoryIdProductIds;
	}

	public void addCategoryIdProductIds(String categoryId, List<String> productIds)
	{
		// With a restriction, ids outside it are dropped from the caller's own list in place, and
		// a category left with no ids is not added at all.
		if (restrictedProductIdsAsList != null && productIds != null)
		{
			productIds.retainAll(restrictedProductIdsAsList);
		}
		if (restrictedProductIdsAsList != null && productIds != null && productIds.size() == 0)
		{
			return;
		}
		// Appends to an existing list, so repeated ids are kept: an existing [p1] plus [p1, p2]
		// gives [p1, p1, p2]. A null productIds takes the else branch and stores null for the
		// category, replacing any list it had.
		if (categoryIdProductIds.containsKey(categoryId) && productIds != null)
		{
			List<String> productIdsTemp = categoryIdProductIds.get(categoryId);
			productIdsTemp = productIdsTemp == null ? new ArrayList<String>() : productIdsTemp;
			productIdsTemp.addAll(productIds);
			categoryIdProductIds.put(categoryId, productIdsTemp);
		}
		else
		{
			categoryIdProductIds.put(categoryId, productIds);
		}
	}

	public HashMap<String, List<String>> getCategoryIdProductIds()
	{
		return categoryIdProductIds;
	}

	public void addProductIdsByCategoryIds(List<String> categoryIds, String searchCriteria, String searchPriceFrom, String searchPriceTo, List<String> optAttributeIds)
	{
		// register every requested category, even without product ids yet (a document's product
		// list has none)
		for (String categoryId : categoryIds != null ? categoryIds : new ArrayList<String>())
		{
			if (!categoryIdProductIds.containsKey(categoryId))
			{
				categoryIdProductIds.put(categoryId, null);
			}
		}

		// The restriction string goes to the DAO so the query itself limits the results; it is
		// null when no restriction is set. categoryIds is passed even when it is null.
		HashMap<String, List<String>> productIdsMapTemp = customActivity.getObjectManager().getHelper().getProductDao().readProductIdsByCategoryIds(categoryIds, searchCriteria, searchPriceFrom, searchPriceTo, optAttributeIds, restrictedProductIds);

		if (productIdsMapTemp == null)
		{
			return;
		}

		// Returned ids are appended to each category's list, which is created if null; categories
		// the DAO returns that were not requested are added as well.
		for (String categoryId : productIdsMapTemp.keySet())
		{
			if (categoryIdProductIds.containsKey(categoryId))
			{
				List<String> productIds = categoryIdProductIds.get(categoryId);

				if (productIds == null)
				{
					productIds = new ArrayList<>();
				}

				productIds.addAll(productIdsMapTemp.get(categoryId));
				categoryIdProductIds.put(categoryId, productIds);
			}
			else
			{
				categoryIdProductIds.put(categoryId, productIdsMapTemp.get(categoryId));
			}
		}
	}

	public void removeProductIdsByCategoryIds(List<String> categoryIds, String searchCriteria, String searchPriceFrom, String searchPriceTo, List<String> optAttributeIds)
	{
		// Unlike the add path, this query ignores the history restriction, so every matching
		// product is removed whether or not it was restricted.
		HashMap<String, List<String>> productIdsMapTemp = customActivity.getObjectManager().getHelper().getProductDao().readProductIdsByCategoryIds(categoryIds, searchCriteria, searchPriceFrom, searchPriceTo, optAttributeIds, null);

		if (productIdsMapTemp == null)
		{
			return;
		}

		List<String> productIdsRemovalAll = new ArrayList<>();
		for (String categoryId : productIdsMapTemp.keySet())
		{
			// Only tracked categories lose ids. Their entries stay in the map even when emptied,
			// and a null list becomes an empty one.
			if (categoryIdProductIds.containsKey(categoryId))
			{
				List<String> productIds = categoryIdProductIds.get(categoryId);
				productIds = productIds == null ? new ArrayList<String>() : productIds;
				productIds.removeAll(productIdsMapTemp.get(categoryId));
				categoryIdProductIds.put(categoryId, productIds);
				productIdsRemovalAll.addAll(productIdsMapTemp.get(categoryId));
			}
			else
			{
				// Skips a returned category that is not tracked; the remaining
				// categories are still processed.
				continue;
			}
		}
		// Image files are deleted only for ids that were matched in tracked categories.
		if (!CollectionUtils.isEmpty(productIdsRemovalAll))
		{
			removeImageFilesByProductIds(productIdsRemovalAll);
		}
	}

	private void setRestrictedProductIds(String priceListId)
	{
		// Without history-sales data or a price list id, the restriction fields stay null and
		// nothing is filtered.
		if (!customActivity.getObjectManager().getHistorySalesDataBaseManager().isDataAvailable() || priceListId == null)
		{
			return;
		}

		restrictedProductIds = customActivity.getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().readHistorySalesProductIds(priceListId);

		if (StringUtils.isEmpty(restrictedProductIds))
		{
			return;
		}
		// The DAO string becomes a list by removing single quotes and splitting on commas: 'a','b'
		// becomes [a, b].
		restrictedProductIdsAsList = new ArrayList<>(Arrays.asList(restrictedProductIds.replaceAll("'", "").split(",")));
	}
}
