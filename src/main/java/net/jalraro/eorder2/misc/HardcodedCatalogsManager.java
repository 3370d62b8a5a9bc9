/*
 * Builds two extra catalogs, offers and misdelivers, and assigns them to products from sales
 * statistics. setHardcodedCatalogsForValidProducts tags each order product with the catalog ids it
 * qualifies for and returns the matching product ids.
 * updateProductCatalogsBitwiseMapWithHardcodedCatalogs then turns those ids into bit flags,
 * setting the bit for listed products and clearing it for the others. A catalog's flag is its
 * position in the caller's catalog name list, and getCatalog and the two factory methods supply
 * the Catalog objects.
 */
package net.jalraro.eorder2.misc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.AndOrOperator;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.HistorySale;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.Utils;

public class HardcodedCatalogsManager
{
    private static final String LOG_TAG = HardcodedCatalogsManager.class.getSimpleName();
    public static final String CATALOG_OFFERS = "OFFERS";
    public static final String CATALOG_MISDELIVERS = "MISDELIVERS";
    public static final AndOrOperator CATALOG_OFFERS_AND_OR_OPERATOR = AndOrOperator.or;
    public static final AndOrOperator CATALOG_MISDELIVERS_AND_OR_OPERATOR = AndOrOperator.or;
    private static final String CATALOG_OFFERS_COLOR = "#FF9999";
    private static final String CATALOG_MISDELIVERS_COLOR = "#ff4444";
    /**
     * Percent passed to getValueWithTolerance when deciding whether a weighted product was
     * short-delivered.
     */
    public static final BigDecimal TOLERANCE_FOR_WEIGTED_PRODUCTS = new BigDecimal(20);

    /**
     * Returns a new Catalog for either hardcoded id and null for any other id; a null catalogId
     * throws NullPointerException because equals is called on it.
     */
    public static Catalog getCatalog(String catalogId)
    {
        if(catalogId.equals(CATALOG_OFFERS))
        {
            return getCatalogOffers();
        }
        else if(catalogId.equals(CATALOG_MISDELIVERS))
        {
            return getCatalogMisdelivers();
        }

        return null;
    }

    /**
     * Returns null for a null or empty product list, otherwise a new id holder. Both maps must be
     * non-null because get is called on them for each product. Each product's own catalog id
     * collection is changed in place, so a product can gain OFFERS, MISDELIVERS, both or neither.
     */
    public static HardcodedCatalogProductIds setHardcodedCatalogsForValidProducts(List<OrderProduct> orderProducts, Map<String, HistorySale>
            orderedProductsStats, Map<String, HistorySale> historyStats, int defaultDaysForOffer)
    {
        if(Utils.isCollectionEmpty(orderProducts))
        {
            return null;
        }
        HardcodedCatalogProductIds result = new HardcodedCatalogProductIds();
        HistorySale historyRecord;

        int daysForOffer = 0;
        long diffInMillis;
        final long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

        for(OrderProduct product : orderProducts)
        {
            // A product with no purchase history falls to the else branch and is always offered.
            historyRecord = historyStats.get(product.getProductId());

            if(historyRecord != null)
            {
                // Reset for each product so the previous product's value is never reused. A price
                // list value of 0 falls back to the default, and a negative result turns the offer
                // check off.
                daysForOffer = 0;
                if(product.getPriceListProduct() != null)
                {
                    daysForOffer = product.getPriceListProduct().getOfferAfterPurchaseDays();
                }

                if(daysForOffer == 0)
                {
                    daysForOffer = defaultDaysForOffer;
                }

                if(daysForOffer > 0)
                {
                    diffInMillis = currentTimeInMillis - historyRecord.getOrderDate().getTime();

                    // The product is offered once its last order is older than the offer window.
                    // The long cast prevents int overflow: 30 days is 30 × 86,400,000 =
                    // 2,592,000,000 ms, which is above Integer.MAX_VALUE.
                    if(diffInMillis > (((long)daysForOffer) * 24 * 60 * 60 * 1000))
                    {
                        product.getCatalogIds().add(HardcodedCatalogsManager.CATALOG_OFFERS);
                        result.offersCatalogProductIds.add(product.getProductId());
                    }
                }
            }
            else
            {
                product.getCatalogIds().add(HardcodedCatalogsManager.CATALOG_OFFERS);
                result.offersCatalogProductIds.add(product.getProductId());
            }

            // The misdelivery check runs whatever the offer result was, and it uses the
            // ordered-products statistics rather than the history ones.
            historyRecord = orderedProductsStats.get(product.getProductId());
            if(historyRecord == null)
            {
                continue;
            }

            if(historyRecord.getOrderQuantity() != null && historyRecord.getInvoiceQuantity() != null)
            {
                // Only short deliveries count, where less was invoiced than ordered, for example 8
                // invoiced of 10 ordered; equal or larger invoices never qualify.
                if(historyRecord.getInvoiceQuantity().compareTo(historyRecord.getOrderQuantity()) < 0)
                {
                    if(product.isWeighted())
                    {
                        // For weighted products the invoiced amount is first adjusted by the
                        // tolerance, and the product qualifies only if the adjusted value is still
                        // below the ordered one. Non-weighted products qualify on any shortfall.
                        if(getValueWithTolerance(historyRecord.getInvoiceQuantity(), TOLERANCE_FOR_WEIGTED_PRODUCTS).compareTo(historyRecord
                                .getOrderQuantity()) < 0)
                        {
                            product.getCatalogIds().add(HardcodedCatalogsManager.CATALOG_MISDELIVERS);
                            result.misdeliversCatalogProductIds.add(product.getProductId());
                        }
                    }
                    else
                    {
                        product.getCatalogIds().add(HardcodedCatalogsManager.CATALOG_MISDELIVERS);
                        result.misdeliversCatalogProductIds.add(product.getProductId());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Delegates to Utils.getPriceWithVatPercent, passing the tolerance as its percent argument.
     */
    private static BigDecimal getValueWithTolerance(BigDecimal value, BigDecimal tolerance)
    {
        return Utils.getPriceWithVatPercent(value, tolerance);
    }

    /**
     * Returns without changes when the map or the name list is empty or the id holder is null.
     * Each flag is 1 shifted by the catalog's index in catalogNames, so OFFERS at index 2 gives 4;
     * catalogNames therefore has to list both hardcoded ids. Listed products missing from the map
     * are skipped, not added.
     */
    public static void updateProductCatalogsBitwiseMapWithHardcodedCatalogs(Map<String, Integer> productCatalogBitwiseMap, List<String>
            catalogNames, HardcodedCatalogProductIds hardcodedProductIds)
    {
        if(Utils.isMapEmpty(productCatalogBitwiseMap) || hardcodedProductIds == null || CollectionUtils.isEmpty(catalogNames))
        {
            return;
        }

        final int offersCatalogFlag = 1 << catalogNames.indexOf(CATALOG_OFFERS);
        final int misdeliversCatalogFlag = 1 << catalogNames.indexOf(CATALOG_MISDELIVERS);
        int currentFlags;

        if(!Utils.isCollectionEmpty(hardcodedProductIds.offersCatalogProductIds))
        {
            for(String productId : hardcodedProductIds.offersCatalogProductIds)
            {
                Integer flags = productCatalogBitwiseMap.get(productId);
                if(flags == null)
                {
                    continue;
                }

                currentFlags = flags.intValue();
                currentFlags |= offersCatalogFlag;

                productCatalogBitwiseMap.put(productId, currentFlags);
            }
        }

        // Runs even when the offers list is empty, and in that case it clears the offers bit for
        // every product in the map.
        disableCatalogsInBitwiseMap(productCatalogBitwiseMap, hardcodedProductIds.offersCatalogProductIds, offersCatalogFlag);

        if(!Utils.isCollectionEmpty(hardcodedProductIds.misdeliversCatalogProductIds))
        {
            for(String productId : hardcodedProductIds.misdeliversCatalogProductIds)
            {
                Integer flags = productCatalogBitwiseMap.get(productId);
                if(flags == null)
                {
                    continue;
                }

                currentFlags = flags.intValue();
                currentFlags |= misdeliversCatalogFlag;

                productCatalogBitwiseMap.put(productId, currentFlags);
            }
        }

        disableCatalogsInBitwiseMap(productCatalogBitwiseMap, hardcodedProductIds.misdeliversCatalogProductIds, misdeliversCatalogFlag);
    }

    /**
     * Clears catalogBit for each map entry whose id is not in productsToSkip. The XOR runs only
     * when the bit is set, so it acts as a clear: flags 6 with bit 4 become 2. A null skip list
     * clears the bit everywhere, and each visited entry is written back whether or not it changed.
     */
    private static void disableCatalogsInBitwiseMap(Map<String, Integer> productCatalogBitwiseMap, List<String>
            productsToSkip, int catalogBit)
    {
        if(productsToSkip == null)
        {
            productsToSkip = new ArrayList<>();
        }

        int currentFlags;
        for(String productId : productCatalogBitwiseMap.keySet())
        {
            if(productsToSkip.contains(productId))
            {
                continue;
            }

            currentFlags = productCatalogBitwiseMap.get(productId).intValue();

            if((currentFlags & catalogBit) != 0)
            {
                currentFlags = currentFlags ^ catalogBit;
            }

            productCatalogBitwiseMap.put(productId, currentFlags);
        }
    }

    /**
     * Creates a new offers Catalog on each call, with a priority one below the misdelivers
     * catalog.
     */
    public static Catalog getCatalogOffers()
    {
        Catalog c = new Catalog();
        c.setCatalogId(CATALOG_OFFERS);
        c.setCatalogName(CATALOG_OFFERS);
        c.setBackground(true);
        c.setColor(CATALOG_OFFERS_COLOR);
        c.setPriority(Integer.MAX_VALUE - 1);
        c.setFilterOperator(CATALOG_OFFERS_AND_OR_OPERATOR);

        return c;
    }

    /**
     * Creates a new misdelivers Catalog on each call with the highest int priority.
     */
    public static Catalog getCatalogMisdelivers()
    {
        Catalog c = new Catalog();
        c.setCatalogId(CATALOG_MISDELIVERS);
        c.setCatalogName(CATALOG_MISDELIVERS);
        c.setBackground(true);
        c.setColor(CATALOG_MISDELIVERS_COLOR);
        c.setPriority(Integer.MAX_VALUE);
        c.setFilterOperator(CATALOG_MISDELIVERS_AND_OR_OPERATOR);

        return c;
    }

    /**
     * Holds the product ids chosen for each hardcoded catalog. The lists are final references but
     * can still be changed, and they can hold duplicates after append.
     */
    public static class HardcodedCatalogProductIds
    {
        public final List<String> offersCatalogProductIds = new ArrayList<>();
        public final List<String> misdeliversCatalogProductIds = new ArrayList<>();

        public HardcodedCatalogProductIds()
        {

        }

        /**
         * Copies both lists element by element, so later changes to either holder don't affect the
         * other.
         */
        public HardcodedCatalogProductIds(HardcodedCatalogProductIds toClone)
        {
            this.offersCatalogProductIds.addAll(toClone.offersCatalogProductIds);
            this.misdeliversCatalogProductIds.addAll(toClone.misdeliversCatalogProductIds);
        }

        public void append(HardcodedCatalogProductIds toAppend)
        {
            if(toAppend == null)
            {
                return;
            }

            this.offersCatalogProductIds.addAll(toAppend.offersCatalogProductIds);
            this.misdeliversCatalogProductIds.addAll(toAppend.misdeliversCatalogProductIds);
        }

        public void clear()
        {
            offersCatalogProductIds.clear();
            misdeliversCatalogProductIds.clear();
        }

        /**
         * List.remove(Object) drops only the first occurrence, so an id appended twice needs two
         * removals. A null or empty argument changes nothing.
         */
        public void removeIdsFromLists(List<String> productIds)
        {
            if(Utils.isCollectionEmpty(productIds))
            {
                return;
            }

            for(String id : productIds)
            {
                offersCatalogProductIds.remove(id);
                misdeliversCatalogProductIds.remove(id);
            }
        }
    }
}
