/*
 * Maps custom KPI models to their ids in iteration order.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.CustomKpiModel;

public class CustomKpiUtils {
    public static <T extends CustomKpiModel> List<String> getCustomKpiIdsFromCustomKpis(Collection<T> validations){
        if(Utils.isCollectionEmpty(validations)){
            // Unlike the other id helpers, an empty input yields null rather than an empty list,
            // so callers must check for null.
            return null;
        }

        List<String> order2ValidationList = new ArrayList<String>(validations.size());
        for(T validation : validations){
            order2ValidationList.add(validation.getId());
        }
        return order2ValidationList;
    }
}
