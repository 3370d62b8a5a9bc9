/*
 * Indexes fulfilment list items by their product's id.
 */
package net.jalraro.eorder2.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.ui.adapter.FulfilmentAdapter;

public class FulfilmentListItemUtils {
    /**
     * Empty input returns null rather than an empty map, so callers must check for null. When
     * items share a product id, the last one is kept.
     */
    public static Map<String, FulfilmentAdapter.FulfilmentListItem> makeFulfilmentListItemsMap(List<FulfilmentAdapter.FulfilmentListItem> list){
        if(Utils.isCollectionEmpty(list)){
            return null;
        }

        Map<String, FulfilmentAdapter.FulfilmentListItem> map = new HashMap<>(list.size());
        for(FulfilmentAdapter.FulfilmentListItem fulfilmentListItem : list){
            map.put(fulfilmentListItem.product.getProductId(),fulfilmentListItem);
        }

        return map;
    }
}
