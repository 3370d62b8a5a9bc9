/*
 * Clears the error message of each return product in place; a null or empty list leaves everything
 * unchanged.
 */
package net.jalraro.eorder2.util;

import java.util.List;

import net.jalraro.eorder2.entity.data.ReturnProduct;

public class ReturnProductUtils {

    public static void removeErrorMessagesFromProducts(List<ReturnProduct> returnProducts) {
        if (Utils.isCollectionEmpty(returnProducts)) {
            return;
        } else {
            for (ReturnProduct product : returnProducts) {
                product.setErrorMessage(null);
            }
        }
    }

}
