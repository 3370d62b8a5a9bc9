/*
 * Filters or splits entities by their public deleted flag, keeping the input order within each
 * result.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.Entity;

public class EntityUtils {

    /**
     * Returns a new list, empty when nothing matches, and leaves the input unchanged.
     */
    public static final <T extends Entity> List<T> filterEntitiesByDeletedValue(Collection<T> entities, boolean deleted){

        List<T> filteredEntities = new ArrayList<>();

        for(T entity: entities){
            if(entity.deleted == deleted){
                filteredEntities.add(entity);
            }
        }

        return filteredEntities;
    }

    /**
     * A null or empty input yields a holder whose two lists are both empty, not null.
     */
    public static <T extends Entity> SeparatedEntitiesByDeletedValue separateEntitiesByDeletedValue(Collection<T> entities){

        SeparatedEntitiesByDeletedValue<T> separatedEntities = new SeparatedEntitiesByDeletedValue<>();

        if(Utils.isCollectionEmpty(entities)){
            return separatedEntities;
        }

        for(T entity: entities){
            if(entity.deleted){
                separatedEntities.deletedEntities.add(entity);
            }else{
                separatedEntities.nonDeletedEntities.add(entity);
            }
        }

        return separatedEntities;
    }

    /**
     * Filled in one pass by separateEntitiesByDeletedValue, which puts each entity into exactly
     * one of the two lists.
     */
    public static class SeparatedEntitiesByDeletedValue<T extends Entity> {

        public List<T> deletedEntities = new ArrayList<>();
        public List<T> nonDeletedEntities = new ArrayList<>();
    }
}
