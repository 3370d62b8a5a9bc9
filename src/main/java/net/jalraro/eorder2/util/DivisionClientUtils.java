/*
 * Helpers over division-client records: one indexes them by division id, the other folds their
 * delayed and blocked flags into a single state code.
 */
package net.jalraro.eorder2.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.DivisionClient;

public class DivisionClientUtils {
    public static Map<String, DivisionClient> generateMapDivisionIddAsKey(List<DivisionClient> divisionClients){
            if(Utils.isCollectionEmpty(divisionClients)){
                return null;
            }
            Map<String,DivisionClient> map = new HashMap<String,DivisionClient >(divisionClients.size());
            for (DivisionClient client: divisionClients) {
                // When two clients share a division id, the later one in the list replaces the
                // earlier one in the map.
                map.put(client.getDivisionId(),client);
            }
            return map;

    }
    public static int getDelayedBlockedState(Collection<DivisionClient> divisionClients){
        if(Utils.isCollectionEmpty(divisionClients)){
            return 0;
        }
        boolean delayed = false;
        boolean blocked = false;
        for (DivisionClient client: divisionClients) {
            // Each flag stays set once any client sets it, so the result is 2 if any client is
            // blocked, else 1 if any is delayed, else 0; one delayed client plus one blocked
            // client gives 2.
            if(!delayed){
                delayed=client.isDelayed();
            }
            if(!blocked){
                blocked=client.isBlocked();
            }
        }
        if(blocked){
            return 2;
        }
        if(delayed){
            return 1;
        }
        return 0;
    }
}
