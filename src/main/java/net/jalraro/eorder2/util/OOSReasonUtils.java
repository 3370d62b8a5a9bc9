package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.OOSReason;

public class OOSReasonUtils {
	
	/**
	 * One id per reason in iteration order. An empty list, not null, for null or empty input.
	 */
	public static List<String> getIds(Collection<OOSReason> oosReasons){
		if(CollectionUtils.isEmpty(oosReasons)){
			return new ArrayList<>(0);
		}
		
		List<String> ids = new ArrayList<>(oosReasons.size());
		for(OOSReason oosReason : oosReasons){
			ids.add(oosReason.oosReasonId);
		}
		
		return ids;
	}
	
}
