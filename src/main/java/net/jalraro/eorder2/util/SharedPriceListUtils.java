/*
 * Builds the SharedPriceList request from the share dialog's result and the caller's current
 * selection.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Collection;

import net.jalraro.eorder2.dialog.SharePriceListDialogFragment;
import net.jalraro.eorder2.entity.data.SharedPriceList;

public class SharedPriceListUtils {

    public static SharedPriceList buildSharedPriceList(SharePriceListDialogFragment.SharedPriceListDialogResult result,
                                                       String activePriceListId, Collection<String> activeUncategorisedCategoryIds, Collection<String> productIds,
                                                       Collection<SharedPriceList.SharedPriceListNewPrice> newPrices,
                                                       Collection<SharedPriceList.SharedPriceListProductImage> productImages) {
        SharedPriceList sharedPriceList = new SharedPriceList();
        sharedPriceList.priceListId = activePriceListId;
        sharedPriceList.comment = result.comment;
        sharedPriceList.email = result.email;
        sharedPriceList.language = result.language;
        sharedPriceList.format = result.format;
        // The dialog's sendAsLink choice is stored inverted, so choosing a link sets
        // sendattachment to false.
        sharedPriceList.sendattachment = !result.sendAsLink;
        // Each collection is copied into a new ArrayList, so later changes to the caller's
        // collections do not reach the request. A null input stays null.
        sharedPriceList.categoryIds = (activeUncategorisedCategoryIds != null) ? new ArrayList<>(activeUncategorisedCategoryIds) : null;
        sharedPriceList.productIds = (productIds != null) ? new ArrayList<>(productIds) : null;
        sharedPriceList.productNewPrices = (newPrices != null) ? new ArrayList<>(newPrices) : null;
        sharedPriceList.productImages = (productImages != null) ? new ArrayList<>(productImages) : null;
        // includeUncategorised is set only when category ids are present, from
        // StringUtils.isAnyStringContains over those ids and the marker string. Otherwise the
        // field keeps its default value.
        if (!Utils.isCollectionEmpty(activeUncategorisedCategoryIds)) {
            sharedPriceList.includeUncategorised = StringUtils.isAnyStringContains(activeUncategorisedCategoryIds, "Uncategorised_Hardcoded_Category");
        }
        return sharedPriceList;
    }

}
