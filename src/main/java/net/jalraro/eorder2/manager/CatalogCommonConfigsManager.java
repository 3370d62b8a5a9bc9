/*
 * Caches a CatalogCommonConfigs for each key, so CatalogUtils works out the common configuration
 * of a catalog list only once per key. The cache lasts until clear() empties it.
 */
package net.jalraro.eorder2.manager;

import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.behavior.Clearable;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.util.CatalogCommonConfigs;
import net.jalraro.eorder2.util.CatalogUtils;

public class CatalogCommonConfigsManager <T> implements Clearable {
	
	private final HashMap<T, CatalogCommonConfigs> catalogCommonConfigs;
	
	public CatalogCommonConfigsManager(){
		catalogCommonConfigs = new HashMap<T, CatalogCommonConfigs>();
	}
	
	public CatalogCommonConfigs getCatalogCommonConfiguration(T key, List<Catalog> catalogs){
		CatalogCommonConfigs result;
		
		// The check uses containsKey, so a null result is cached as well. On a hit the given
		// catalogs are ignored, so one key must keep standing for the same catalog list.
		if (catalogCommonConfigs.containsKey(key)){
			result = catalogCommonConfigs.get(key);
		} else {
			result = CatalogUtils.findCatalogCommonConfigurations(catalogs);
			catalogCommonConfigs.put(key, result);
		}
		return result;
	}

	@Override
	public void clear() {
		catalogCommonConfigs.clear();
	}
}
