/*
 * Returns the categories whose categoryId is not among the template ids, in input order. An empty
 * category collection gives an empty list, and empty template ids give a copy of all categories.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.entity.data.PriceListTemplateCategory;

public class PriceListTemplateCategoryUtils
{
    public static <T extends PriceListTemplateCategory> List<T> getNotExistingCategories(Collection<T> priceListCategories, Collection<String> templateCategoryIds)
    {
        List<T> result = new ArrayList<>();

        if(Utils.isCollectionEmpty(priceListCategories))
        {
            return result;
        }

        if(Utils.isCollectionEmpty(templateCategoryIds))
        {
            return new ArrayList<>(priceListCategories);
        }

        for(T priceListTemplateCategory : priceListCategories)
        {
            // The speed of contains depends on the collection type: a HashSet checks in constant
            // time, while a List scans.
            if(!templateCategoryIds.contains(priceListTemplateCategory.categoryId))
            {
                result.add(priceListTemplateCategory);
            }
        }

        return result;
    }
}
