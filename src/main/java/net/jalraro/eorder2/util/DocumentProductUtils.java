/*
 * Helpers for lists of document products matched by product id: build a plain Product from a
 * document product, find, remove or replace an entry by id, and collect the ids. Lookup and
 * removal stop at the first match. They do nothing, or return null, when the list or the id is
 * empty.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.entity.data.Product;

public class DocumentProductUtils {

    /**
     * Copies only the id, barcode, name and VAT percent; any other fields of the new Product keep
     * their defaults.
     */
    public static Product makeProductFromDocumentProduct(DocumentProduct documentProduct){

        Product product = new Product();

        product.setProductId(documentProduct.getProductId());
        product.setBarcode(documentProduct.getBarcode());
        product.setName(documentProduct.getName());
        product.setVatPercent(documentProduct.getVatPercent());

        return product;
    }

    /**
     * Removes just the first entry whose id equals productId, so later duplicates stay; a null or
     * empty list or id leaves the list untouched.
     */
    public static <T extends DocumentProduct> void deleteProductFromListByProductId(List<T> products, String productId){

        if(Utils.isCollectionEmpty(products) ||
                Utils.isStringEmpty(productId)){
            return;
        }

        Iterator<T> iterator = products.iterator();

        while(iterator.hasNext()){
            T product = iterator.next();

            if(product.getProductId().equals(productId)){
                // Removing through the iterator keeps the walk valid, and the break ends it right
                // after the first match.
                iterator.remove();
                break;
            }
        }
    }

    /**
     * The old entry with the same id is dropped and the new one is appended, so its position
     * changes: [a, b, c] with a new b becomes [a, c, b].
     */
    public static <T extends DocumentProduct> void addOrReplaceProductInList(List<T> products, T product){
        deleteProductFromListByProductId(products, product.getProductId());
        products.add(product);
    }

    public static <T extends DocumentProduct> T getProductFromListById(List<T> products, String productId){

        if(Utils.isCollectionEmpty(products) ||
                Utils.isStringEmpty(productId)){
            return null;
        }

        for(T product: products){
            if(product.getProductId().equals(productId)){
                return product;
            }
        }

        return null;
    }

    /**
     * Returns null rather than an empty list for a null or empty input, so callers must check
     * before iterating.
     */
    public static <T extends DocumentProduct> List<String> extractProductIdsFromProducts(List<T> products){
        if(products == null || products.isEmpty()){
            return null;
        }

        List<String> productIds=  new ArrayList<>(products.size());

        for(T product: products){
            productIds.add(product.getProductId());
        }

        return productIds;
    }
}
