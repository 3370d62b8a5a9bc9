package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.entity.data.AgentPriceList;

/**
 * Filters and id lists for agent price list rows.
 */
public class AgentPriceListUtils {

    /**
     * Keeps only the rows of the given agent code, in input order. Null input gives an empty
     * list.
     */
    public static List<AgentPriceList> removeAllExcepAgent(List<AgentPriceList> agentPriceLists, String agentCode) {
        if (Utils.isCollectionEmpty(agentPriceLists)) {
            return new ArrayList<>(0);
        }
        List<AgentPriceList> result = new ArrayList<>(agentPriceLists.size());
        for (AgentPriceList agentPriceList : agentPriceLists) {
            if (Utils.isStringsEqual(agentCode, agentPriceList.agentCode)) {
                result.add(agentPriceList);
            }
        }
        return result;
    }

    /**
     * The distinct price list ids of the rows, in first-seen order; null ids are left out.
     */
    public static List<String> getPriceListIds(List<AgentPriceList> agentPriceLists) {
        if (Utils.isCollectionEmpty(agentPriceLists)) {
            return new ArrayList<>(0);
        }
        Set<String> ids = new LinkedHashSet<>();
        for (AgentPriceList agentPriceList : agentPriceLists) {
            if (agentPriceList.priceListId != null) {
                ids.add(agentPriceList.priceListId);
            }
        }
        return new ArrayList<>(ids);
    }
}
