/*
 * Helpers over form fields: index them by id, check that every field type is in
 * Form.SUPPORTED_FIELD_TYPES, and set each field's read-only flag in place.
 */
package net.jalraro.eorder2.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.Form;

public class FieldUtils {

    public static Map<Integer, Form.Field> generateMapOfFields(Collection<Form.Field> fields) {
        if (Utils.isCollectionEmpty(fields)) {
            return new HashMap<>(0);
        }
        Map<Integer, Form.Field> finalMap = new HashMap<>(fields.size());
        for (Form.Field field : fields) {
            // When ids repeat, the last field in iteration order replaces the earlier ones.
            finalMap.put(field.getId(), field);
        }
        return finalMap;
    }

    public static boolean isAllFieldsSupported(Collection<Form.Field> fields) {
        for (Form.Field f : fields) {
            if (!Form.SUPPORTED_FIELD_TYPES.contains(f.getType())) {
                return false;
            }
        }
        // An empty collection passes the check.
        return true;
    }

    public static void setReadOnly(List<Form.Field> fields, boolean readOnlyValue) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        for (Form.Field field : fields) {
            field.setReadOnly(readOnlyValue);
        }
    }
}
