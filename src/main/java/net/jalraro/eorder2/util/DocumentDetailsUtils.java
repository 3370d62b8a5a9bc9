/*
 * Indexes document details by document id in a HashMap; a later entry with the same id overwrites
 * an earlier one, and an empty input gives null, not an empty map.
 */
package net.jalraro.eorder2.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.IDocumentDetails;

public class DocumentDetailsUtils {
    public static <T extends IDocumentDetails> Map<String,T> makeMapFromDocumentDetails(List<T> documentDetails){
            if(Utils.isCollectionEmpty(documentDetails)){
                return null;
            }
        Map<String,T> out = new HashMap<String, T>(documentDetails.size());
        for (T details : documentDetails) {
            out.put(details.getDocumentId(),details);
        }
            return out;
    }

}
