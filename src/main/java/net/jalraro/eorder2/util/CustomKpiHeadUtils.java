/*
 * Collects the kpiType field of each head into a new list in input order, returning an empty list
 * when Utils.isCollectionEmpty reports no heads.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.entity.data.CustomKpiHead;

public class CustomKpiHeadUtils {
	public static <T extends CustomKpiHead> List<String> getKpiTypes(List<T> heads){
		if(Utils.isCollectionEmpty(heads)){
			return new ArrayList<String>(0);
		}
		List<String> out = new ArrayList<String>(heads.size());
		for(T head : heads){
			out.add(head.kpiType);
		}
		return out;
	}
}
