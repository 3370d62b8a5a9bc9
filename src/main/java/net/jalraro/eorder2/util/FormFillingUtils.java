/*
 * Static helpers that move form answers between survey documents, FormFilling values and form
 * field definitions. Survey results enter through makeFormFillingFromSurveyDocument or
 * convertToFromFillingValues, which drop null results and store dates as ISO strings;
 * fixFormFillingResultTypes later turns stored values back into String, BigDecimal or Date by each
 * field's type. Values are keyed by a field id plus a form list item id, so lookups, edits and
 * removals match on both. Several methods change the passed lists or value objects in place rather
 * than copying them.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.FormListItem;

public class FormFillingUtils {
    /**
     * Copies the document's id, form id, sales point, location, creation time and visit id, then
     * turns each field result into a value keyed by its field number. Null results are skipped and
     * Date results become ISO date strings via DateUtils. Values follow the iteration order of the
     * document's result map.
     */
    public static FormFilling makeFormFillingFromSurveyDocument(SurveyDocument document) {
        FormFilling formFilling = new FormFilling();
        formFilling.setFormFillingId(document.getDocumentId());
        formFilling.setFormId(document.getForm().getId());
        formFilling.setSalesPointId(document.getSalesPointId());
        formFilling.setLocation(document.getLocation());
        formFilling.setCreated(document.getCreated());
        formFilling.setVisitId(document.getVisitId());

        List<FormFilling.FormFillingValue> formFillingValues = new ArrayList<>();

        for (Map.Entry<Integer, FieldResult> resultEntry : document.getFieldResults().entrySet()) {
            Object result = resultEntry.getValue().getResult();

            if (result == null) {
                continue;
            }

            if (result instanceof Date) {
                result = DateUtils.getNewIsoDateFormat().format((Date) result);
            }

            formFillingValues.add(new FormFilling.FormFillingValue(resultEntry.getKey(), result));
        }

        formFilling.setValues(formFillingValues);

        return formFilling;
    }

    /**
     * Groups values into a two-level map from list item id to field id to value. For example (item
     * A, field 1, x), (item A, field 2, y) and (item B, field 1, z) give {A: {1: x, 2: y}, B: {1:
     * z}}. A repeated item and field pair keeps the last value seen, and empty input yields an
     * empty map.
     */
    public static Map<String, Map<Integer, Object>> generateMapOfFormFillingValues(Collection<FormFilling.FormFillingValue> formFillingValues){
        if (CollectionUtils.isEmpty(formFillingValues)) {
            return new HashMap<>(0);
        }

        Map<String, Map<Integer, Object>> result = new HashMap<String, Map<Integer, Object>>(formFillingValues.size());
        for(FormFilling.FormFillingValue formFillingValue : formFillingValues){
            if(result.get(formFillingValue.formListItemId) != null) {
                result.get(formFillingValue.formListItemId).put(formFillingValue.id, formFillingValue.value);
            } else {
                Map<Integer, Object> map = new HashMap<Integer, Object>(1);
                map.put(formFillingValue.id, formFillingValue.value);
                result.put(formFillingValue.formListItemId, map);
            }
        }

        return result;
    }

    /**
     * Rewrites each value in place to the Java type its form field expects, finding the field by
     * the value's id. Values whose id matches no field of the form are left as they are. The date
     * branch reverses the ISO string form that makeFormFillingFromSurveyDocument gives dates.
     */
    public static void fixFormFillingResultTypes(FormFilling formFilling, Form form) {

        List<FormFilling.FormFillingValue> formFillingValues = formFilling.getValues();

        if (CollectionUtils.isEmpty(formFillingValues)) {
            return;
        }

        Map<Integer, Form.Field> formFields = FieldUtils.generateMapOfFields(form.getFields());

        for (FormFilling.FormFillingValue formFillingValue : formFillingValues) {

            Form.Field field = formFields.get(formFillingValue.id);

            if (field == null) {
                continue;
            }

            formFillingValue.value = fixObjectByFieldType(formFillingValue.value, field.getType());
        }
    }

    /**
     * Coerces a value to a field type: text becomes its toString, number a BigDecimal, date a
     * Date. Other field types, and values already of the target type, are returned unchanged. The
     * object must be non-null whenever a conversion is needed, since its toString is called.
     */
    public static Object fixObjectByFieldType(Object object, String fieldType) {
        if (fieldType.equals("text")) {
            if (object instanceof String) {
                return object;
            }

            return object.toString();
        }

        if (fieldType.equals("number")) {
            if (object instanceof BigDecimal) {
                return object;
            }

            // Commas are read as decimal points, so "1,5" becomes BigDecimal 1.5.
            // Double.parseDouble serves as a check, and text it rejects, such as "abc", yields
            // zero instead of an exception.
            String s = object.toString().replace(",", ".");

            try {
                Double.parseDouble(s);
            } catch (NumberFormatException nfe) {
                return new BigDecimal(0);
            }

            return new BigDecimal(s);
        }

        if (fieldType.equals("date")) {
            if (object instanceof Date) {
                return object;
            }

            // A date is first tried as epoch milliseconds, so "1000" becomes the Date one second
            // after the epoch. Text that is not a long, such as an ISO date string, falls to the
            // catch block and is parsed with the ISO format; only if that also fails is a
            // RuntimeException thrown.
            try {
                Long l = Long.valueOf(object.toString()).longValue();

                if (l == null) {
                    return object;
                }

                return new Date(l);
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    return DateUtils.getNewIsoDateFormat().parse(object.toString());
                } catch (ParseException exe) {
                    throw new RuntimeException(exe);
                }
            }
        }

        return object;
    }

    /**
     * Same conversion as the value loop in makeFormFillingFromSurveyDocument, but for a bare
     * result map: nulls are dropped, dates become ISO strings, and each remaining field id gives
     * one value.
     */
    public static List<FormFilling.FormFillingValue> convertToFromFillingValues(Map<Integer, FieldResult> map) {
        List<FormFilling.FormFillingValue> result = new ArrayList<>();

        for (Map.Entry<Integer, FieldResult> resultEntry : map.entrySet()) {
            Object value = resultEntry.getValue().getResult();

            if (value == null) {
                continue;
            }

            if (value instanceof Date) {
                value = DateUtils.getNewIsoDateFormat().format((Date) value);
            }

            result.add(new FormFilling.FormFillingValue(resultEntry.getKey(), value));
        }

        return result;
    }

    /**
     * Stamps every value in the collection with the given list item id, changing the objects in
     * place.
     */
    public static void setFormListItemIdForFormFillingValues(String formListItemId, Collection<FormFilling.FormFillingValue> formFillingValues) {
        if (CollectionUtils.isEmpty(formFillingValues)) {
            return;
        }

        Iterator<FormFilling.FormFillingValue> iterator = formFillingValues.iterator();
        while (iterator.hasNext()) {
            iterator.next().formListItemId = formListItemId;
        }
    }

    /**
     * True once any value belongs to the given list item. Each value must carry a non-null list
     * item id, because equals is called on it.
     */
    public static boolean isFormFillingFilledForFormListItem(Collection<FormFilling.FormFillingValue> formFillingValues, String formListItemId) {
        if (CollectionUtils.isEmpty(formFillingValues)) {
            return false;
        }

        for (FormFilling.FormFillingValue formFillingValue : formFillingValues) {
            if (formFillingValue.formListItemId.equals(formListItemId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches are gathered first and removed afterwards, because removing from the collection
     * while the for-each loop walks it would throw ConcurrentModificationException.
     */
    public static void removeFormFillingValuesByFormListItemId(Collection<FormFilling.FormFillingValue> formFillingValues, String formListItemId) {
        if (CollectionUtils.isEmpty(formFillingValues)) {
            return;
        }

        List<FormFilling.FormFillingValue> toRemove = new ArrayList<>();

        for (FormFilling.FormFillingValue formFillingValue : formFillingValues) {
            if (formFillingValue.formListItemId.equals(formListItemId)) {
                toRemove.add(formFillingValue);
            }
        }

        formFillingValues.removeAll(toRemove);
    }

    /**
     * Deletes the files behind photo and signature answers of one list item. A String value goes
     * to FileUtils.removeFile and a List value to FileUtils.removeFiles. Other value types and
     * other field types are left alone, and the values themselves stay in the collection.
     */
    public static void removeImageFilesByFormFillings(Map<Integer, Form.Field> formFields, Collection<FormFilling.FormFillingValue> formFillingValues, String formListItemId) {
        if (CollectionUtils.isEmpty(formFillingValues)) {
            return;
        }

        for (FormFilling.FormFillingValue formFillingValue : formFillingValues) {
            if (!StringUtils.isEqual(formFillingValue.formListItemId, formListItemId)) {
                continue;
            }

            Form.Field field = formFields.get(formFillingValue.id);

            if (field == null) {
                continue;
            }

            if (!field.getType().equals("photo") && !field.getType().equals("signature")) {
                continue;
            }

            if (formFillingValue.value instanceof String) {
                FileUtils.removeFile((String) formFillingValue.value);
            } else if (formFillingValue.value instanceof List) {
                FileUtils.removeFiles((Collection<String>) formFillingValue.value);
            }
        }
    }

    /**
     * Same as the overload above, but for values of every list item, with no id filter.
     */
    public static void removeImageFilesByFormFillings(Map<Integer, Form.Field> formFields, Collection<FormFilling.FormFillingValue> formFillingValues) {
        if (CollectionUtils.isEmpty(formFillingValues)) {
            return;
        }

        for (FormFilling.FormFillingValue formFillingValue : formFillingValues) {
            Form.Field field = formFields.get(formFillingValue.id);

            if (field == null) {
                continue;
            }

            if (!field.getType().equals("photo") && !field.getType().equals("signature")) {
                continue;
            }

            if (formFillingValue.value instanceof String) {
                FileUtils.removeFile((String) formFillingValue.value);
            } else if (formFillingValue.value instanceof List) {
                FileUtils.removeFiles((Collection<String>) formFillingValue.value);
            }
        }
    }

    /**
     * Sets the text of a number or text field for one list item. An existing value with the same
     * field id and list item id is overwritten; otherwise a new value is appended. Null arguments
     * and other field types return the filling unchanged. When the filling has no value list yet,
     * a new one is created and set on it. The value is stored as the given String, not converted
     * to the field's type.
     */
    public static FormFilling insertOrReplaceValue(FormFilling filling, Form.Field field, String formListItemId, String value) {
        if (formListItemId == null || filling == null || field == null || value == null) {
            return filling;
        }

        if (!field.getType().equals("number") && !field.getType().equals("text")) {
            return filling;
        }

        List<FormFilling.FormFillingValue> list = filling.getValues();

        if (list == null) {
            list = new ArrayList<>();
        }

        for (FormFilling.FormFillingValue formFillingValue : list) {
            if (formFillingValue.id == field.getId() && formFillingValue.formListItemId.equals(formListItemId)) {
                formFillingValue.value = value;

                filling.setValues(list);

                return filling;
            }
        }

        FormFilling.FormFillingValue formFillingValue = new FormFilling.FormFillingValue();
        formFillingValue.formListItemId = formListItemId;
        formFillingValue.value = value;
        formFillingValue.id = field.getId();

        list.add(formFillingValue);

        filling.setValues(list);

        return filling;
    }

    /**
     * Removes the first value matching both the field id and the list item id. The loop walks the
     * same list it removes from, so the break right after the removal keeps the iterator from
     * advancing over a changed list and throwing ConcurrentModificationException.
     */
    public static FormFilling removeValue(FormFilling filling, Form.Field field, String formListItemId) {
        if (filling == null || field == null || formListItemId == null) {
            return filling;
        }

        List<FormFilling.FormFillingValue> list = filling.getValues();

        if (Utils.isCollectionEmpty(list)) {
            return filling;
        }

        for (FormFilling.FormFillingValue value : filling.getValues()) {
            if (field.getId() == value.id && formListItemId.equals(value.formListItemId)) {
                list.remove(value);
                filling.setValues(list);
                break;
            }
        }

        return filling;
    }

    /**
     * True when the filling already has a value for this list item in any of the given fields.
     */
    public static boolean containsEditInListValues(FormFilling filling, String formListItemId, List<Form.Field> fields) {
        if (filling == null || formListItemId == null || Utils.isCollectionEmpty(fields)) {
            return false;
        }

        if (Utils.isCollectionEmpty(filling.getValues())) {
            return false;
        }

        for (FormFilling.FormFillingValue value : filling.getValues()) {
            if (!value.formListItemId.equals(formListItemId)) {
                continue;
            }

            for (Form.Field field : fields) {
                if (value.id == field.getId()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first value for the field and list item, or null. The filling's value list must
     * be non-null.
     */
    public static FormFilling.FormFillingValue getFormFillingValue(FormFilling filling, String formListItemId, int fieldId) {
        if (filling == null || formListItemId == null) {
            return null;
        }

        for (FormFilling.FormFillingValue value : filling.getValues()) {
            if (value.id == fieldId && value.formListItemId.equals(formListItemId)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Collects the values of one list item, in list order. A null filling or id gives an empty
     * list.
     */
    public static List<FormFilling.FormFillingValue> getFormFillingValues(FormFilling filling, String formListItemId) {
        List<FormFilling.FormFillingValue> result = new ArrayList<>();

        if (filling == null || formListItemId == null) {
            return result;
        }

        for (FormFilling.FormFillingValue value : filling.getValues()) {
            if (value.formListItemId.equals(formListItemId)) {
                result.add(value);
            }
        }

        return result;
    }

    /**
     * Checks that every list item present in the filling has a value for each required, visible
     * field. Values are grouped into distinct field ids per list item, and each group must contain
     * all required ids. With required ids {1, 2}, item A holding {1, 2, 3} passes, but item B
     * holding only {1} makes the result false. List items with no values are never seen, so an
     * empty value list returns true.
     */
    public static boolean allRequiredFieldsAreFilled(Form form, FormFilling filling) {
        if (form == null || filling == null) {
            return false;
        }

        List<Integer> requiredFieldIds = new ArrayList<>();

        for (Form.Field field : form.getFields()) {
            if (field.isRequired() && !field.isHidden()) {
                requiredFieldIds.add(field.getId());
            }
        }

        Map<String, List<Integer>> map = new HashMap<>();

        for (FormFilling.FormFillingValue value : filling.getValues()) {
            List<Integer> list = map.get(value.formListItemId);

            if (list == null) {
                list = new ArrayList<>();
                list.add(value.id);
                map.put(value.formListItemId, list);
            } else {
                if (!list.contains(value.id)) {
                    list.add(value.id);
                }
            }
        }

        for (Map.Entry<String, List<Integer>> entry : map.entrySet()) {
            if (!entry.getValue().containsAll(requiredFieldIds)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Distinct list item ids of the values. Order comes from the HashSet, not from the input.
     */
    public static List<String> getFormListItemIdsFromFormFillingValues(Collection<FormFilling.FormFillingValue> formFillingValues) {
        if (CollectionUtils.isEmpty(formFillingValues)) {
            return new ArrayList<>(0);
        }

        Set<String> set = new HashSet<String>();

        for (FormFilling.FormFillingValue formFillingValue : formFillingValues) {
            set.add(formFillingValue.formListItemId);
        }

        return new ArrayList<String>(set);
    }

    /**
     * Builds values for the hidden fields of one list item from defaults keyed by field id.
     * Visible fields, and hidden fields without a non-null default, are skipped. The defaults map
     * must be non-null whenever a hidden field is given.
     */
    public static List<FormFilling.FormFillingValue> createFormFillingValuesForHiddenFields(Collection<Form.Field> formFields, Map<Integer, Object> defaultValuesMap, String formListItemId) {
        if (CollectionUtils.isEmpty(formFields)) {
            return new ArrayList<FormFilling.FormFillingValue>(0);
        }

        List<FormFilling.FormFillingValue> result = new ArrayList<>();

        for (Form.Field field : formFields) {
            if (!field.isHidden()) {
                continue;
            }

            Object defaultValue = defaultValuesMap.get(field.getId());
            if (defaultValue == null) {
                continue;
            }

            result.add(new FormFilling.FormFillingValue(formListItemId, field.getId(), defaultValue));
        }

        return result;
    }

    /**
     * Ids of the fields flagged read-only, in input order.
     */
    public static List<Integer> getReadOnlyFieldIds(Collection<Form.Field> formFields) {
        if (CollectionUtils.isEmpty(formFields)) {
            return new ArrayList<Integer>(0);
        }

        List<Integer> result = new ArrayList<>();

        for (Form.Field field : formFields) {
            if (field.isReadOnly()) {
                result.add(field.getId());
            }
        }

        return result;
    }

    /**
     * Same filter as getReadOnlyFieldIds, but it returns the field objects.
     */
    public static List<Form.Field> getReadOnlyFields(Collection<Form.Field> formFields) {
        if (CollectionUtils.isEmpty(formFields)) {
            return new ArrayList<Form.Field>(0);
        }

        List<Form.Field> result = new ArrayList<>();

        for (Form.Field field : formFields) {
            if (field.isReadOnly()) {
                result.add(field);
            }
        }

        return result;
    }

    /**
     * Selects the fields whose isSeeInDetails flag is set, in input order.
     */
    public static List<Form.Field> getSeeInListFields(Collection<Form.Field> formFields) {
        if (CollectionUtils.isEmpty(formFields)) {
            return new ArrayList<>(0);
        }

        List<Form.Field> result = new ArrayList<>();

        for (Form.Field field : formFields) {
            if (field.isSeeInDetails()) {
                result.add(field);
            }
        }

        return result;
    }

    /**
     * Selects the fields whose isEditInList flag is set, in input order.
     */
    public static List<Form.Field> getEditInListFields(Collection<Form.Field> formFields) {
        if (CollectionUtils.isEmpty(formFields)) {
            return new ArrayList<>(0);
        }

        List<Form.Field> result = new ArrayList<>();

        for (Form.Field field : formFields) {
            if (field.isEditInList()) {
                result.add(field);
            }
        }

        return result;
    }

    /**
     * Adds list item default values to the filling, but only for items that already have at least
     * one value in it, and only for fields with no value, or a null value, for that item. If item
     * A has a value for field 1 and defaults for fields 1 and 2, only field 2's default is
     * appended. An item with no values at all gets none. New values go into the filling's own
     * list.
     */
    public static FormFilling fillFormFillingWithDefaultValues(FormFilling formFilling, List<FormListItem> formListItems) {
        if (formFilling == null || Utils.isCollectionEmpty(formListItems)) {
            return formFilling;
        }

        Map<String, Map<Integer, Object>> map = FormFillingUtils.generateMapOfFormFillingValues(formFilling.getValues());

        for (FormListItem formListItem : formListItems) {
            for (FormListItem.FormListItemDefaultValue defaultValue : formListItem.defaultValues) {
                if (map.get(formListItem.formListItemId) != null) {
                    if (map.get(formListItem.formListItemId).get(defaultValue.id) == null) {
                        FormFilling.FormFillingValue formFillingValue = new FormFilling.FormFillingValue(formListItem.formListItemId, defaultValue.id, defaultValue.value);
                        formFilling.getValues().add(formFillingValue);
                    }
                }
            }
        }

        return formFilling;
    }
}
