/*
 * Filters items by catalog membership stored as bit masks: an item's int has bit i set when it
 * belongs to the catalog at index i of the constructor list. setEnabledCatalogs groups the enabled
 * catalogs and splits the groups by their filter operator. findAvailableItems then intersects
 * across "and" groups, takes the union within each group, and adds every item matching any catalog
 * of an "or" group. setEnabledCatalogs must first receive a non-empty list, or findAvailableItems
 * returns null.
 */
package net.jalraro.eorder2.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.entity.data.AndOrOperator;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.Utils;


public class CatalogBitwiseCalculator<T> {

    private final List<Catalog> catalogs;
    private final List<List<Catalog>> groupedCatalogs;

    private List<List<Catalog>> enabledCatalogGroups;

    private final HashMap<T, Integer> bitwiseMap = new HashMap<>();

    private final List<List<Catalog>> orOperatorCatalogGroups = new ArrayList<>();
    private final List<List<Catalog>> andOperatorCatalogGroups = new ArrayList<>();

    public CatalogBitwiseCalculator(List<Catalog> catalogs) {
        this.catalogs = catalogs;
        this.groupedCatalogs = CatalogUtils.groupSimilarCatalogs(catalogs);
    }

    public Map<T, Integer> getBitwiseMap() {
        return bitwiseMap;
    }

    public void setEnabledCatalogs(List<Catalog> enabledCatalogs) {
        this.enabledCatalogGroups = CatalogUtils.groupSimilarCatalogs(enabledCatalogs);
        findAndOrOperators();
    }

    public void addItemsToBitwiseMap(Map<T, Integer> items) {

        if(!Utils.isMapEmpty(items)) {
            bitwiseMap.putAll(items);
        }

    }

    public void clearBitwiseMap() {
        bitwiseMap.clear();
    }

    public List<Catalog> getCatalogs() {
        return catalogs;
    }


    private int getBitwiseNumberOfCatalog(Catalog catalog) {
        // The catalog at index 0 gives mask 1 and the one at index 3 gives mask 8.
        return 1 << this.catalogs.indexOf(catalog);
    }

    public List<T> findAvailableItems() {

        // Null, rather than an empty list, signals that no catalogs are enabled.
        if(Utils.isCollectionEmpty(enabledCatalogGroups)) {
            return null;
        }

        HashMap<T, Integer> andResultsMap = new HashMap<>();
        HashMap<T, Integer> orResultsMap = new HashMap<>();


        boolean isFirstAndGroup = true;

        // Within one "and" group, items in any of its catalogs are collected; across "and" groups
        // only items present in every group survive. For example, group A {x,y} and group B {y,z}
        // give {y}.
        for (List<Catalog> andOperatorCatalogGroup : andOperatorCatalogGroups) {

            final HashMap<T, Integer> helpHashMap = new HashMap<>();

            for (Catalog andOperatorCatalog : andOperatorCatalogGroup) {

                final int bitwiseNumberOfCatalog = getBitwiseNumberOfCatalog(andOperatorCatalog);

                for (T item : bitwiseMap.keySet()) {

                    final Integer bitCodeOfItem = bitwiseMap.get(item);

                    if ((bitCodeOfItem & bitwiseNumberOfCatalog) > 0) {
                        helpHashMap.put(item, bitCodeOfItem);
                    }

                }

            }

            // The first group seeds the running result, because intersecting with the initially
            // empty map would always leave it empty.
            if(isFirstAndGroup) {

                andResultsMap = helpHashMap;
                isFirstAndGroup = false;

            } else {


                final HashMap<T, Integer> newAndResultsMap = new HashMap<>();

                for (Map.Entry<T, Integer> pair : helpHashMap.entrySet()) {

                    if(andResultsMap.keySet().contains(pair.getKey())) {

                        newAndResultsMap.put(pair.getKey(), pair.getValue());

                    }

                }

                andResultsMap = newAndResultsMap;

            }

        }


        for (List<Catalog> orOperatorCatalogGroup : orOperatorCatalogGroups) {

            for (Catalog orOperatorCatalog : orOperatorCatalogGroup) {

                final int bitwiseNumberOfCatalog = getBitwiseNumberOfCatalog(orOperatorCatalog);

                for (T item : bitwiseMap.keySet()) {

                    final Integer bitCodeOfItem = bitwiseMap.get(item);

                    if ((bitwiseNumberOfCatalog & bitCodeOfItem) > 0) {
                        orResultsMap.put(item, bitCodeOfItem);
                    }

                }

            }

        }


        // The answer is the union of the "and" intersection and the "or" matches, free of
        // duplicates, in HashSet order.
        final Set<T> resultsSet = new HashSet<>(andResultsMap.keySet());
        resultsSet.addAll(orResultsMap.keySet());

        return new ArrayList<>(resultsSet);

    }

    private void findAndOrOperators() {

        this.andOperatorCatalogGroups.clear();
        this.orOperatorCatalogGroups.clear();

        if(Utils.isCollectionEmpty(this.enabledCatalogGroups)) {
            return;
        }

        for (List<Catalog> catalogGroup : this.enabledCatalogGroups) {

            // The operator of a group's first catalog decides for the whole group, and any value
            // other than "and" is treated as "or".
            if(catalogGroup.get(0).getFilterOperator() == AndOrOperator.and) {

                andOperatorCatalogGroups.add(catalogGroup);

            } else {

                orOperatorCatalogGroups.add(catalogGroup);

            }

        }

    }

}
