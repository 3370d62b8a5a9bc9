/*
 * Lists the division id of each division in iteration order, keeping duplicates, and gives an
 * empty list when Utils.isCollectionEmpty reports no divisions.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.Division;

public class DivisionUtils {
    public static <T extends Division> List<String> getDivisionIdsFromDivisions(Collection<T> divisions){
        if(Utils.isCollectionEmpty(divisions)){
            return new ArrayList<String>(0);
        }
        List<String> out = new ArrayList<String>(divisions.size());
        for(T division : divisions){
            out.add(division.getDivisionId());
        }
        return out;
    }
}
