/*
 * Turns collections of form filling values into lookup maps keyed by field id, and collects the
 * distinct list item ids they refer to.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.FormFillingModel;

public class FormFillingValueUtils {
    /**
     * Maps field id to the value's text. The collection must be non-null, because its size sets
     * the map's capacity. A repeated id keeps the last value.
     */
    public static Map<Integer, String> makeMapFromFormFillingValues(Collection<FormFillingModel.FormFillingValue> formFillingValues){
        Map<Integer, String> result = new HashMap<Integer, String>(formFillingValues.size());

        for (FormFillingModel.FormFillingValue formFillingValue: formFillingValues) {
            result.put(formFillingValue.id, formFillingValue.value);
        }

        return result;
    }

    /**
     * Uses the same keying for FormFilling values but keeps the value objects. Values of different
     * list items that share a field id overwrite each other, so the last one is kept.
     */
    public static Map<Integer, FormFilling.FormFillingValue> makeMapFromFormFillingValues2(Collection<FormFilling.FormFillingValue> formFillingValues){
        Map<Integer, FormFilling.FormFillingValue> result = new HashMap<Integer, FormFilling.FormFillingValue>(formFillingValues.size());

        for (FormFilling.FormFillingValue formFillingValue: formFillingValues) {
            result.put(formFillingValue.id, formFillingValue);
        }

        return result;
    }

    /**
     * Collects distinct, non-empty list item ids, in HashSet order.
     */
    public static List<String> getFormListItemIds(List<FormFilling.FormFillingValue> values){
        if(CollectionUtils.isEmpty(values)){
            return new ArrayList<String>(0);
        }

        Set<String> result = new HashSet<String>();

        for (FormFilling.FormFillingValue formFillingValue: values) {
            if(!StringUtils.isEmpty(formFillingValue.formListItemId)){
                result.add(formFillingValue.formListItemId);
            }
        }

        return new ArrayList<String>(result);
    }
}
