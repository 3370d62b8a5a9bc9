/*
 * Provides helpers over products keyed by product id. They build an id map, test membership, copy
 * descriptive fields from one product to another, list ids, fill in missing categories, detect
 * images and attach stock levels from a map. Several methods change the products they are given
 * rather than returning copies: updateProductData writes into its target, and the category and
 * stock helpers write into each element.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.AbsProduct;

public class ProductUtils {

    public static <T extends AbsProduct> HashMap<String, T> generateProductsMap(List<T> list) {
        // Returns null, not an empty map, for null or empty input, unlike the list helpers in this
        // code, which return empty lists.
        if (list!=null && !list.isEmpty()) {
            HashMap<String, T> map = new HashMap<String, T>(list.size());
            for (T product : list) {
                // put overwrites, so when two products share an id the later one in list order is
                // kept.
                map.put(product.getProductId(), product);
            }
            return map;
        }
        return null;
    }

    public static <T extends AbsProduct> boolean isProductExistsInListByProductId(List<T> list, String productId) {
        // A null or empty product id returns false without scanning the list.
        if (!Utils.isCollectionEmpty(list) && !Utils.isStringEmpty(productId)) {
            for (T product : list) {
                if (product.getProductId().equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T extends AbsProduct> void updateProductData(T from, T to) {
        // Copies only descriptive and packaging fields; the target keeps its own product id, stock
        // and image fields.
        to.setName(from.getName());
        to.setBarcode(from.getBarcode());
        to.setDescription(from.getDescription());
        to.setUnit(from.getUnit());
        to.setWeight(from.getWeight());
        to.setVolume(from.getVolume());
        to.setCategories(from.getCategories());
        to.setName(from.getName());
        to.setVatPercent(from.getVatPercent());
        to.setRealPackSize(from.getRealPackSize());
    }

    public static <T extends AbsProduct> List<String> generateProductIdsList(List<T> products) {
        if (Utils.isCollectionEmpty(products)) {
            return new ArrayList<String>(0);
        } else {
            List<String> ids = new ArrayList<String>();
            for (T product : products) {
                ids.add(product.getProductId());
            }
            return ids;
        }
    }

    public static <T extends AbsProduct> void addUncategorisedCategoryForProductWithoutCategories(List<T> list) {
        if (Utils.isCollectionEmpty(list)) {
            return;
        } else {
            for (T product : list) {
                // A product whose category collection is empty gets the marker category added in
                // place.
                if (Utils.isCollectionEmpty(product.getCategories())) {
                    product.getCategories().add("Uncategorised_Hardcoded_Category");
                }
            }
        }
    }

    public static <T extends AbsProduct> boolean isProductContainsImage(T product) {
        // Either a local image location or a remote image URL is enough to count as having an
        // image.
        return (!Utils.isStringEmpty(product.getImageLocation()) || !Utils.isStringEmpty(product.getImageUrl()));
    }

    public static <T extends AbsProduct> void setStocksForProducts(Collection<T> products, Map<String, BigDecimal> stocks) {
        // When no stocks are given, nothing is touched, so products keep whatever stock they
        // already had.
        if (Utils.isCollectionEmpty(products) || Utils.isMapEmpty(stocks)) {
            return;
        } else {
            for (T product : products) {
                // Map.get returns null for ids missing from the map, so such products have their
                // stock set to null.
                product.setStock(stocks.get(product.getProductId()));
            }
        }
    }

}
