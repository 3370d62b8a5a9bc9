/*
 * Keeps the bookkeeping for additional sync runs in a key-value store reached through MapTableDao:
 * a set of IDs to delete, a set of IDs to sync, and a map from entity class to update increment,
 * one of each for sales points, price lists and divisions. Each add or remove method reads the
 * stored value, changes it in memory and writes it back inside a non-exclusive transaction on the
 * DAO's database, so the read and the write are applied together. Getters return an empty list or
 * map when nothing is stored. Class keys are stored as class names by convertMap and turned back
 * into classes by readMap.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.data.dao.MapTableDao;
import net.jalraro.eorder2.util.Utils;

/**
 * Holds no state besides the DAO, so the separate instances each sync job creates per run all see
 * the same stored values.
 */
public class AdditionalSyncStateHolder {

    /**
     * Every read, write and delete goes through this DAO, and its dbw field supplies the
     * transaction around each read-modify-write.
     */
    private final MapTableDao mapTableDao;

    /**
     * Keys of the stored entries, each naming one value in the map table; fullClear deletes all
     * nine.
     */
    private static final String ID_SALES_POINT_IDS_TO_DELETE = "sp_ids_to_delete";
    private static final String ID_PRICE_LIST_IDS_TO_DELETE = "pl_ids_to_delete";
    private static final String ID_DIVISION_IDS_TO_DELETE = "div_ids_to_delete";
    private static final String ID_SALES_POINT_IDS_TO_SYNC = "sp_ids_to_sync";
    private static final String ID_PRICE_LIST_IDS_TO_SYNC = "pl_ids_to_sync";
    private static final String ID_DIVISION_IDS_TO_SYNC = "div_ids_to_sync";
    /**
     * These three keys hold maps from class name to update increment rather than ID sets, and are
     * read only through readMap.
     */
    private static final String ID_CLASS_UPDATED_INC_BY_SALES_POINTS = "class_upinc_by_sp";
    private static final String ID_CLASS_UPDATED_INC_BY_PRICE_LISTS = "class_upinc_by_pl";
    private static final String ID_CLASS_UPDATED_INC_BY_DIVISIONS = "class_upinc_by_divs";

    /**
     * The anonymous subclass keeps the generic type at runtime, so Jackson builds a HashMap with
     * String keys and Integer values instead of an untyped map.
     */
    private static final TypeReference<HashMap<String,Integer>> typeRef
            = new TypeReference<HashMap<String,Integer>>() {};

    public AdditionalSyncStateHolder(MapTableDao mapTableDao) {
        this.mapTableDao = mapTableDao;
    }

    public List<String> getPriceListIdsToDelete() {
        // When no entry is stored, a new empty list is returned, so callers such as the sync jobs
        // can call isEmpty without a null check.
        List<String> ids = mapTableDao.readObject(ID_PRICE_LIST_IDS_TO_DELETE, List.class);
        return ids == null ? new ArrayList<String>(0) : ids;
    }

    public List<String> getSalesPointIdsToDelete() {
        List<String> ids = mapTableDao.readObject(ID_SALES_POINT_IDS_TO_DELETE, List.class);
        return ids == null ? new ArrayList<String>(0) : ids;
    }

    public List<String> getDivisionIdsToDelete() {
        List<String> ids = mapTableDao.readObject(ID_DIVISION_IDS_TO_DELETE, List.class);
        return ids == null ? new ArrayList<String>(0) : ids;
    }

    public void addPriceListIdsToDelete(List<String> ids) {
        // Empty input returns before a transaction is opened, so nothing is read or written.
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }
        // The read, merge and write share one transaction; if readObject or insertOrReplaceObject
        // throws, endTransaction runs without setTransactionSuccessful and the stored set stays as
        // it was.
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Set<String> newSet = mapTableDao.readObject(ID_PRICE_LIST_IDS_TO_DELETE, Set.class);
            if (newSet == null) {
                newSet = new HashSet<String>(ids.size());
            }
            // Merging into a set drops duplicates: a stored {"a", "b"} plus input ["b", "c"] is
            // written back as {"a", "b", "c"}.
            newSet.addAll(ids);
            mapTableDao.insertOrReplaceObject(ID_PRICE_LIST_IDS_TO_DELETE, newSet);
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void addSalesPointIdsToDelete(List<String> ids) {
        // Same read-merge-write as addPriceListIdsToDelete, under the sales point delete key.
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Set<String> newSet = mapTableDao.readObject(ID_SALES_POINT_IDS_TO_DELETE, Set.class);
            if (newSet == null) {
                newSet = new HashSet<String>(ids.size());
            }
            newSet.addAll(ids);
            mapTableDao.insertOrReplaceObject(ID_SALES_POINT_IDS_TO_DELETE, newSet);
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void addDivisionIdsToDelete(List<String> ids) {
        // Same read-merge-write as addPriceListIdsToDelete, under the division delete key.
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Set<String> newSet = mapTableDao.readObject(ID_DIVISION_IDS_TO_DELETE, Set.class);
            if (newSet == null) {
                newSet = new HashSet<String>(ids.size());
            }
            newSet.addAll(ids);
            mapTableDao.insertOrReplaceObject(ID_DIVISION_IDS_TO_DELETE, newSet);
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void removePriceListIdsToRemove() {
        // Deletes the whole entry, so getPriceListIdsToDelete returns an empty list until new IDs
        // are added.
        mapTableDao.deleteObject(ID_PRICE_LIST_IDS_TO_DELETE);
    }

    public void removeSalesPointIdsToRemove() {
        mapTableDao.deleteObject(ID_SALES_POINT_IDS_TO_DELETE);
    }

    public void removeDivisionIdsToRemove() {
        mapTableDao.deleteObject(ID_DIVISION_IDS_TO_DELETE);
    }

    public List<String> getSalesPointIdsToSyncAdditionally() {
        List<String> ids = mapTableDao.readObject(ID_SALES_POINT_IDS_TO_SYNC, List.class);
        return ids == null ? new ArrayList<String>(0) : ids;
    }

    public void addSalesPointIdsToSyncAdditionally(List<String> ids) {
        // Same merge as the delete sets; AdditionalTasksBySpSyncJob reads this set to choose which
        // sales points to request tasks for.
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Set<String> newSet = mapTableDao.readObject(ID_SALES_POINT_IDS_TO_SYNC, Set.class);
            if (newSet == null) {
                newSet = new HashSet<String>(ids.size());
            }
            newSet.addAll(ids);
            mapTableDao.insertOrReplaceObject(ID_SALES_POINT_IDS_TO_SYNC, newSet);
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void removeSalesPointIdsToSync() {
        // With this entry gone, AdditionalTasksBySpSyncJob returns at its emptiness check on its
        // next run.
        mapTableDao.deleteObject(ID_SALES_POINT_IDS_TO_SYNC);
    }

    public List<String> getPriceListIdsToSyncAdditionally() {
        List<String> ids = mapTableDao.readObject(ID_PRICE_LIST_IDS_TO_SYNC, List.class);
        return ids == null ? new ArrayList<String>(0) : ids;
    }

    public void addPriceListIdsToSyncAdditionally(List<String> ids) {
        // Same merge as the other ID sets, under the price list sync key.
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Set<String> newSet = mapTableDao.readObject(ID_PRICE_LIST_IDS_TO_SYNC, Set.class);
            if (newSet == null) {
                newSet = new HashSet<String>(ids.size());
            }
            newSet.addAll(ids);
            mapTableDao.insertOrReplaceObject(ID_PRICE_LIST_IDS_TO_SYNC, newSet);
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void removePriceListIdsToSync() {
        // Removes the whole stored set; later reads give an empty list.
        mapTableDao.deleteObject(ID_PRICE_LIST_IDS_TO_SYNC);
    }

    public List<String> getDivisionIdsToSyncAdditionally() {
        List<String> ids = mapTableDao.readObject(ID_DIVISION_IDS_TO_SYNC, List.class);
        return ids == null ? new ArrayList<String>(0) : ids;
    }

    public void addDivisionIdsToSyncAdditionally(List<String> ids) {
        // Same merge as the other ID sets; AdditionalTasksByDivisionSyncJob reads this set to
        // choose which divisions to request tasks for.
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Set<String> newSet = mapTableDao.readObject(ID_DIVISION_IDS_TO_SYNC, Set.class);
            if (newSet == null) {
                newSet = new HashSet<String>(ids.size());
            }
            newSet.addAll(ids);
            mapTableDao.insertOrReplaceObject(ID_DIVISION_IDS_TO_SYNC, newSet);
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void removeDivisionIdsToSync() {
        // With this entry gone, AdditionalTasksByDivisionSyncJob returns at its emptiness check on
        // its next run.
        mapTableDao.deleteObject(ID_DIVISION_IDS_TO_SYNC);
    }

    public List<Class> getClassesToSyncBySalesPoints() {
        // The classes are the keys of the stored map, so a class is listed exactly while it has an
        // increment stored; the list order follows HashMap iteration and is not fixed.
        final Map<Class, Integer> updateIncs = getUpdateIncByClassesForSalesPoints();
        return new ArrayList<Class>(updateIncs.keySet());
    }

    public List<Class> getClassesToSyncByPriceLists() {
        final Map<Class, Integer> updateIncs = getUpdateIncByClassesForPriceLists();
        return new ArrayList<Class>(updateIncs.keySet());
    }

    public List<Class> getClassesToSyncByDivisions() {
        final Map<Class, Integer> updateIncs = getUpdateIncByClassesForDivisions();
        return new ArrayList<Class>(updateIncs.keySet());
    }

    public void addClassesUpdateIncsToSyncWithSalesPoints(Map<Class, Integer> pairs) {
        // Empty input returns without a transaction; otherwise putAll lets incoming values replace
        // stored ones for the same class, so stored {TaskModel: 5} merged with {TaskModel: 9} is
        // written as {TaskModel: 9}.
        if (Utils.isMapEmpty(pairs)) {
            return;
        }
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Map<Class, Integer> newMap = readMap(ID_CLASS_UPDATED_INC_BY_SALES_POINTS);
            if (newMap == null) {
                newMap = new HashMap<>(pairs.size());
            }
            newMap.putAll(pairs);
            // Converted back to class-name keys before writing, because readMap expects names it
            // can pass to Class.forName.
            mapTableDao.insertOrReplaceObject(ID_CLASS_UPDATED_INC_BY_SALES_POINTS, convertMap(newMap));
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    /**
     * Unlike the bulk variant there is no empty check, and the new value replaces any stored one
     * even when it is lower; the sync jobs call this to store the increment of each batch they
     * save.
     */
    public void addClassUpdateIncToSyncForSalesPoint(Class targetClass, int updatedInc) {
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Map<Class, Integer> newMap = readMap(ID_CLASS_UPDATED_INC_BY_SALES_POINTS);
            if (newMap == null) {
                newMap = new HashMap<>(0);
            }
            newMap.put(targetClass, updatedInc);
            mapTableDao.insertOrReplaceObject(ID_CLASS_UPDATED_INC_BY_SALES_POINTS, convertMap(newMap));
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void addClassesUpdateIncsToSyncWithPriceLists(Map<Class, Integer> pairs) {
        // Same merge as addClassesUpdateIncsToSyncWithSalesPoints, under the price list key.
        if (Utils.isMapEmpty(pairs)) {
            return;
        }
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Map<Class, Integer> newMap = readMap(ID_CLASS_UPDATED_INC_BY_PRICE_LISTS);
            if (newMap == null) {
                newMap = new HashMap<>(pairs.size());
            }
            newMap.putAll(pairs);
            mapTableDao.insertOrReplaceObject(ID_CLASS_UPDATED_INC_BY_PRICE_LISTS, convertMap(newMap));
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void addClassUpdateIncToSyncForPriceLists(Class targetClass, int updatedInc) {
        // Same single-entry replace as addClassUpdateIncToSyncForSalesPoint, under the price list
        // key.
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Map<Class, Integer> newMap = readMap(ID_CLASS_UPDATED_INC_BY_PRICE_LISTS);
            if (newMap == null) {
                newMap = new HashMap<>(0);
            }
            newMap.put(targetClass, updatedInc);
            mapTableDao.insertOrReplaceObject(ID_CLASS_UPDATED_INC_BY_PRICE_LISTS, convertMap(newMap));
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void addClassesUpdateIncsToSyncWithDivisions(Map<Class, Integer> pairs) {
        // Same merge as addClassesUpdateIncsToSyncWithSalesPoints, under the division key.
        if (Utils.isMapEmpty(pairs)) {
            return;
        }
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Map<Class, Integer> newMap = readMap(ID_CLASS_UPDATED_INC_BY_DIVISIONS);
            if (newMap == null) {
                newMap = new HashMap<>(pairs.size());
            }
            newMap.putAll(pairs);
            mapTableDao.insertOrReplaceObject(ID_CLASS_UPDATED_INC_BY_DIVISIONS, convertMap(newMap));
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void addClassUpdateIncToSyncForDivisions(Class targetClass, int updatedInc) {
        // Same single-entry replace as addClassUpdateIncToSyncForSalesPoint, under the division
        // key.
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            Map<Class, Integer> newMap = readMap(ID_CLASS_UPDATED_INC_BY_DIVISIONS);
            if (newMap == null) {
                newMap = new HashMap<>(0);
            }
            newMap.put(targetClass, updatedInc);
            mapTableDao.insertOrReplaceObject(ID_CLASS_UPDATED_INC_BY_DIVISIONS, convertMap(newMap));
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public Map<Class, Integer> getUpdateIncByClassesForSalesPoints() {
        // readMap gives null both for a missing entry and for a stored empty map; either way the
        // caller gets a freshly built map, so changing it alters nothing stored until it is
        // written back.
        final Map<Class, Integer> map = readMap(ID_CLASS_UPDATED_INC_BY_SALES_POINTS);
        return map == null ? new HashMap<Class, Integer>() : map;
    }

    public Map<Class, Integer> getUpdateIncByClassesForPriceLists() {
        final Map<Class, Integer> map = readMap(ID_CLASS_UPDATED_INC_BY_PRICE_LISTS);
        return map == null ? new HashMap<Class, Integer>() : map;
    }

    public Map<Class, Integer> getUpdateIncByClassesForDivisions() {
        final Map<Class, Integer> map = readMap(ID_CLASS_UPDATED_INC_BY_DIVISIONS);
        return map == null ? new HashMap<Class, Integer> () : map;
    }

    public void removeClassToSyncForSalesPoint(Class targetClass) {
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            // The getter never returns null, so a missing entry shows up as an empty map and the
            // method returns without writing, leaving the transaction unmarked.
            final Map<Class, Integer> map = getUpdateIncByClassesForSalesPoints();
            if (Utils.isMapEmpty(map)) {
                return;
            }
            // Removing a class that is absent rewrites the map unchanged; removing the last class
            // stores an empty map, which readMap then reports as missing.
            map.remove(targetClass);
            mapTableDao.insertOrReplaceObject(ID_CLASS_UPDATED_INC_BY_SALES_POINTS, convertMap(map));
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void removeClassToSyncForPriceList(Class targetClass) {
        // Same removal as removeClassToSyncForSalesPoint, under the price list key.
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            final Map<Class, Integer> map = getUpdateIncByClassesForPriceLists();
            if (Utils.isMapEmpty(map)) {
                return;
            }
            map.remove(targetClass);
            mapTableDao.insertOrReplaceObject(ID_CLASS_UPDATED_INC_BY_PRICE_LISTS, convertMap(map));
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void removeClassToSyncForDivisions(Class targetClass) {
        // Same removal as removeClassToSyncForSalesPoint, under the division key.
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            final Map<Class, Integer> map = getUpdateIncByClassesForDivisions();
            if (Utils.isMapEmpty(map)) {
                return;
            }
            map.remove(targetClass);
            mapTableDao.insertOrReplaceObject(ID_CLASS_UPDATED_INC_BY_DIVISIONS, convertMap(map));
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    public void fullClear() {
        // All nine deletions run inside one transaction on the DAO's database and are marked
        // successful only after the last one.
        mapTableDao.dbw.beginTransactionNonExclusive();
        try {
            mapTableDao.deleteObject(ID_CLASS_UPDATED_INC_BY_PRICE_LISTS);
            mapTableDao.deleteObject(ID_CLASS_UPDATED_INC_BY_SALES_POINTS);
            mapTableDao.deleteObject(ID_CLASS_UPDATED_INC_BY_DIVISIONS);

            mapTableDao.deleteObject(ID_SALES_POINT_IDS_TO_SYNC);
            mapTableDao.deleteObject(ID_SALES_POINT_IDS_TO_DELETE);
            mapTableDao.deleteObject(ID_PRICE_LIST_IDS_TO_SYNC);
            mapTableDao.deleteObject(ID_PRICE_LIST_IDS_TO_DELETE);
            mapTableDao.deleteObject(ID_DIVISION_IDS_TO_SYNC);
            mapTableDao.deleteObject(ID_DIVISION_IDS_TO_DELETE);
            mapTableDao.dbw.setTransactionSuccessful();
        } finally {
            mapTableDao.dbw.endTransaction();
        }
    }

    // Stored maps are keyed by fully qualified class names
    private Map<Class, Integer> readMap(String id) {
        // Reads the raw stored text and parses it here, because the stored form uses class names
        // that must be resolved into classes.
        String body = mapTableDao.readBody(id);
        // A missing or empty body returns null, which the getters turn into an empty map.
        if (Utils.isStringEmpty(body)) {
            return null;
        }
        try {
            // A parse failure is rethrown as an unchecked RuntimeException wrapping the
            // IOException.
            Map<String, Integer> map = Utils.getObjectMapper().readValue(body, typeRef);
            if (Utils.isMapEmpty(map)) {
                return null;
            }
            final Map<Class, Integer> outMap = new HashMap<>(map.size());
            for (Map.Entry<String,Integer> entry : map.entrySet()) {
                // Each name goes through getClassByKey, so a single name that no longer resolves
                // makes the whole read throw rather than skipping that entry.
                outMap.put(getClassByKey(entry.getKey()), entry.getValue());
            }
            return outMap;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inverse of readMap. For example, TaskModel.class becomes
     * "net.jalraro.eorder2.entity.data.TaskModel".
     */
    private Map<String,Integer> convertMap(Map<Class, Integer> map) {
        // Values are copied unchanged; only each Class key is replaced by its name.
        final Map<String, Integer> outMap = new HashMap<>(map.size());
        for (Map.Entry<Class, Integer> entry : map.entrySet()) {
            outMap.put(getKeyByClass(entry.getKey()), entry.getValue());
        }
        return outMap;
    }

    private static String getKeyByClass(Class aClass) {
        // Class.getName gives the binary name, with '$' for nested classes, which is the form
        // Class.forName accepts, so every key round-trips through getClassByKey.
        return aClass.getName();
    }

    private static Class getClassByKey(String id) {
        try {
            // Loads the class by name through the caller's class loader; a missing class is
            // rethrown as a RuntimeException carrying the key but not the original cause.
            return Class.forName(id);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(id + " key cant be handled");
        }
    }
}
