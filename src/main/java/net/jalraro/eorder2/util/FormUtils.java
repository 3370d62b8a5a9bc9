/*
 * Filters and splits forms and their fields by publish state, hidden flag, filterable flag and
 * type. The methods return new lists, except removeHidenFields, which edits the collection it is
 * given.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.Form;

public class FormUtils {
    /**
     * Returns form ids in the collection's iteration order.
     */
    public static List<String> getFormIdsFromForms(Collection<Form> forms) {
        if (Utils.isCollectionEmpty(forms)) {
            return new ArrayList<String>(0);
        }

        List<String> result = new ArrayList<>(forms.size());

        for (Form form : forms) {
            result.add(form.getId());
        }

        return result;
    }

    /**
     * Splits forms on their isPublished field. The result's lists are created up front, so empty
     * input returns two empty lists rather than nulls.
     */
    public static SeparatedFormsByPublishValue separateFormsByPublishValue(Collection<Form> forms){
        SeparatedFormsByPublishValue result = new SeparatedFormsByPublishValue();

        if(Utils.isCollectionEmpty(forms)){
            return result;
        }

        for(Form form : forms){
            if(form.isPublished){
                result.publishedForms.add(form);
            } else {
                result.nonPublishedForms.add(form);
            }
        }

        return result;
    }

    /**
     * Hidden fields are collected first and removed afterwards, so the collection is not changed
     * while it is being iterated.
     */
    public static void removeHidenFields(Collection<Form.Field> formFields){
        if(CollectionUtils.isEmpty(formFields)){
            return;
        }

        List<Form.Field> toRemove = new ArrayList<>();
        for(Form.Field field : formFields){
            if(field.isHidden()){
                toRemove.add(field);
            }
        }

        formFields.removeAll(toRemove);
    }

    public static List<Integer> getFilterableFieldIds(Collection<Form.Field> formFields) {
        if (CollectionUtils.isEmpty(formFields)) {
            return new ArrayList<Integer>(0);
        }

        List<Integer> result = new ArrayList<>();

        for (Form.Field field : formFields) {
            if (field.isFiltered()) {
                result.add(field.getId());
            }
        }

        return result;
    }

    /**
     * The type match ignores case, so "Photo" and "photo" both match. The type argument must be
     * non-null, while a field with a null type simply does not match.
     */
    public static List<Integer> getFieldIdsByType(Collection<Form.Field> formFields, String type) {
        if (CollectionUtils.isEmpty(formFields)) {
            return new ArrayList<Integer>(0);
        }

        List<Integer> result = new ArrayList<>();

        for (Form.Field field : formFields) {
            if (type.equalsIgnoreCase(field.getType())) {
                result.add(field.getId());
            }
        }

        return result;
    }

    /**
     * Holds the result of separateFormsByPublishValue.
     */
    public static class SeparatedFormsByPublishValue {
        public List<Form> publishedForms = new ArrayList<>();
        public List<Form> nonPublishedForms = new ArrayList<>();
    }
}
