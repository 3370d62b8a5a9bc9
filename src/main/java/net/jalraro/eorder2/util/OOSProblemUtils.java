package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.OOSProblem;

public class OOSProblemUtils {
	
	/**
	 * One id per problem in iteration order, with nulls kept. An empty list for null or empty
	 * input.
	 */
	public static List<String> getIds(Collection<OOSProblem> oosProblems) {
		if(CollectionUtils.isEmpty(oosProblems)){
			return new ArrayList<>(0);
		}
		
		List<String> ids = new ArrayList<>(oosProblems.size());
		for(OOSProblem oosProblem : oosProblems){
			ids.add(oosProblem.oosProblemId);
		}
		
		return ids;
	}
	
	/**
	 * One name per problem in iteration order, with null names kept.
	 */
	public static List<String> getNames(Collection<OOSProblem> oosProblems){
		if(CollectionUtils.isEmpty(oosProblems)){
			return new ArrayList<>(0);
		}
		
		List<String> names = new ArrayList<>(oosProblems.size());
		for(OOSProblem oosProblem : oosProblems){
			names.add(oosProblem.name);
		}
		
		return names;
	}

    /**
     * Groups problems by oosReasonId, keeping first-seen order of reasons and input order within
     * each list. A null reason id becomes its own key. Empty input yields an empty map, not null.
     */
    public static Map<String, List<OOSProblem>> mapByOOSReasonId(Collection<OOSProblem> problems) {
        if(CollectionUtils.isEmpty(problems)){
            return new HashMap<>(0);
        }

        Map<String, List<OOSProblem>> map = new LinkedHashMap<>();

        for(OOSProblem problem : problems){

            List<OOSProblem> oosProblems = map.get(problem.oosReasonId);
            if(oosProblems == null){
                oosProblems = new ArrayList<>();
                map.put(problem.oosReasonId, oosProblems);
            }

            oosProblems.add(problem);
        }

        return map;
    }

}
