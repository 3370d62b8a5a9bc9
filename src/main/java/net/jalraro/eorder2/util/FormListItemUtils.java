/*
 * Builds lookups over form list items: a map by item id, the list of ids, and one default value as
 * text.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.FormListItem;

public class FormListItemUtils {
    /**
     * Later items with the same id replace earlier ones.
     */
    public static Map<String, FormListItem> generateMap(Collection<FormListItem> formListItems) {
        if (CollectionUtils.isEmpty(formListItems)) {
            return new HashMap<>(0);
        }

        Map<String, FormListItem> result = new HashMap<>(formListItems.size());

        for (FormListItem formListItem : formListItems) {
            result.put(formListItem.formListItemId, formListItem);
        }

        return result;
    }

    /**
     * Keeps input order and duplicates.
     */
    public static List<String> generateFormListItemsIdList(List<FormListItem> formListItems){
        List<String> ids = new ArrayList<>();

        if(Utils.isCollectionEmpty(formListItems)){
            return ids;
        }

        for(FormListItem fli : formListItems){
            ids.add(fli.formListItemId);
        }

        return ids;
    }

    /**
     * Returns the toString of the first default whose field id matches. It returns null when the
     * item is null or has no such default. A matching default must hold a non-null value.
     */
    public static String  getDefaultValueAsString(FormListItem formListItem, int fieldId){
        if(formListItem == null){
            return null;
        }

        for(FormListItem.FormListItemDefaultValue defaultValue : formListItem.defaultValues){
            if(defaultValue.id == fieldId){
                return defaultValue.value.toString();
            }
        }

        return null;
    }

}
