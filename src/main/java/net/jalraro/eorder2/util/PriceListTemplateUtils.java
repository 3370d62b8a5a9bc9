/*
 * Provides helpers over price list templates: it extracts template ids, finds or removes a
 * template by id in a collection, and builds a new template from a share dialog's result. The
 * lookups compare the public templateId field with equals, so each item in the collection must
 * have a non-null templateId. A null or empty collection yields an empty list, null, or no change.
 * Only the build method creates new state, and it draws a fresh id from UUIDGenerator for the
 * given user.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.jalraro.eorder2.dialog.SharePriceListDialogFragment;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.entity.data.PriceListTemplateCategory;
import net.jalraro.eorder2.misc.UUIDGenerator;

public class PriceListTemplateUtils {

    public static <T extends PriceListTemplate> List<String> getIds(List<T> list) {
        // Returns a fresh empty list rather than null, so callers can iterate without a check;
        // otherwise the ids keep the list's order.
        if (Utils.isCollectionEmpty(list)) {
            return new ArrayList<String>(0);
        } else {
            List<String> ids = new ArrayList<>();
            for (T item : list) {
                ids.add(item.templateId);
            }
            return ids;
        }
    }

    public static <T extends PriceListTemplate> void removeTemplateById(Collection<T> list, String id) {
        if (Utils.isCollectionEmpty(list)) return;
        Iterator<T> iterator = list.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            // equals is called on the item's id, so a null id argument matches nothing.
            if (item.templateId.equals(id)) {
                iterator.remove();
                // Stops at the first match, so if two templates share an id, only the earlier one
                // in iteration order is removed.
                break;
            }
        }
    }

    public static <T extends PriceListTemplate> T getTemplateById(Collection<T> list, String id) {
        if (Utils.isCollectionEmpty(list)) {
            return null;
        } else {
            for (T item : list) {
                if (item.templateId.equals(id)) {
                    return item;
                }
            }
            return null;
        }
    }

    public static PriceListTemplate buildPriceListTemplate(SharePriceListDialogFragment.SharedPriceListDialogResult result,
                                                           Collection<PriceListTemplateCategory> templateCategories,
                                                           int userId,
                                                           String priceListId) {
        PriceListTemplate template = null;
        // Leaves the result null when the dialog gave no template name, so callers must expect
        // null.
        if (!Utils.isStringEmpty(result.templateName)) {
            template = new PriceListTemplate();
            template.templateId = UUIDGenerator.generatePriceListTemplateId(userId);
            template.priceListId = priceListId;
            template.title = result.templateName;
            // The private flag is the inverse of the dialog's public flag: a public template gets
            // isPrivate false.
            template.isPrivate = !result.isTemplatePublic;
            // Copies the categories into a new list so later changes to the caller's collection do
            // not reach the template; null stays null.
            template.categories = (templateCategories != null) ? new ArrayList<>(templateCategories) : null;
            template.userId = userId;
        }
        return template;
    }

}
