/*
 * Counts revaluation products, or collects their product ids, by their deleted flag. An input that
 * CollectionUtils reports as empty gives 0 or a new empty list.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.RevaluationProduct;

public class RevaluationProductUtils {

    public static int getCountByDeletedState(Collection<RevaluationProduct> revaluationProducts, boolean deleted) {
        if (CollectionUtils.isEmpty(revaluationProducts)) {
            return 0;
        }
        int count = 0;
        for (RevaluationProduct product : revaluationProducts) {
            if (product.isDeleted() == deleted) {
                count++;
            }
        }
        return count;
    }

    /**
     * Ids are returned in iteration order. Duplicate and null ids are kept as they are.
     */
    public static Collection<String> getProductIdsByDeletedState(Collection<RevaluationProduct> revaluationProducts, boolean deleted) {
        if (CollectionUtils.isEmpty(revaluationProducts)) {
            return new ArrayList<>(0);
        }

        List<String> productIds = new ArrayList<>();
        for (RevaluationProduct product : revaluationProducts) {
            if (product.isDeleted() == deleted) {
                productIds.add(product.getProductId());
            }
        }
        return productIds;
    }

}
