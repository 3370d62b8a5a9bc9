/*
 * Collects posListId from each PosList in iteration order. Returns a new empty list when
 * CollectionUtils.isEmpty reports the collection empty.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.PosList;

public class PosListUtils
{
    public static List<String> getIds(Collection<PosList> collection)
    {
        if(CollectionUtils.isEmpty(collection))
        {
            return new ArrayList<>(0);
        }
        List<String> idsList = new ArrayList<>(collection.size());
        for(PosList posList : collection)
        {
            // Null ids are added as they are.
            idsList.add(posList.posListId);
        }
        return idsList;
    }
}
