/*
 * Gathers per-product pack size JSON into one array text, then parses it back to attach the pack
 * sizes to products. Callers append entries and then call a mapProductsWithParsedPackSizes
 * overload. That overload closes the array, parses it with the shared Jackson ObjectMapper, and
 * sets each parsed list on the matching product's price list product. A parse failure is sent to
 * CrashReporter and leaves the products unchanged.
 */
package net.jalraro.eorder2.util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.misc.CrashReporter;

public class PackSizesJsonArrayBuilder
{
    private static final String JSON_FIELD_ID = "id";
    private static final String JSON_FIELD_PACKSIZES = "ps";

    private boolean isBuilded;
    private StringBuilder packSizesStringBuilder;
    private final TypeReference<List<ProductPackSize>> typeReference = new TypeReference<List<ProductPackSize>>() {};


    public PackSizesJsonArrayBuilder()
    {
        packSizesStringBuilder = new StringBuilder("[");
    }

    public void appendPackSizes(String id, String packSizesJson)
    {
        // Appends one object and a trailing comma. id goes between quotes as given and
        // packSizesJson goes in verbatim, so both must already be valid JSON content.
        packSizesStringBuilder.append("{\"" + JSON_FIELD_ID + "\":\"" + id + "\",\"" + JSON_FIELD_PACKSIZES + "\":" + packSizesJson + "},");
    }

    public String getPackSizesJsonArray()
    {
        if(!isBuilded)
        {
            // A length of 1 means only "[" was written, which yields "[]".
            if(packSizesStringBuilder.length() <= 1)
            {
                packSizesStringBuilder.append("]");
            }
            else
            {
                // replace the trailing comma with the closing bracket
                packSizesStringBuilder.replace(packSizesStringBuilder.length() - 1, packSizesStringBuilder.length(), "]");
            }
        }
        return packSizesStringBuilder.toString();
    }

    /**
     * Looks up each parsed id in the map from ProductUtils.generateProductsMap, replaces that
     * product's pack sizes, and passes the product to the listener. Every parsed id must match a
     * product, because the lookup result is used without a null check.
     */
    public <T extends AbsProduct> void mapProductsWithParsedPackSizes(List<T> products, OnPackSizeAttache onPackSizeAttache)
    {
        if(products == null || products.isEmpty())
        {
            return;
        }

        List<ProductPackSize> packSizes = parseJsonArrayStringToMap();
        if(packSizes == null || packSizes.isEmpty())
        {
            return;
        }

        HashMap<String, T> productsMap = ProductUtils.generateProductsMap(products);
        for(ProductPackSize productPackSize : packSizes)
        {
            T tAbsProduct = productsMap.get(productPackSize.id);
            tAbsProduct.getPriceListProduct().setPackSizes(productPackSize.packSizes);
            onPackSizeAttache.onPackSizeAttached(tAbsProduct);
        }
    }
    /**
     * The same mapping, without the listener callback.
     */
    public <T extends AbsProduct> void mapProductsWithParsedPackSizes(List<T> products)
    {
        if(products == null || products.isEmpty())
        {
            return;
        }

        List<ProductPackSize> packSizes = parseJsonArrayStringToMap();
        if(packSizes == null || packSizes.isEmpty())
        {
            return;
        }

        HashMap<String, T> productsMap = ProductUtils.generateProductsMap(products);
        for(ProductPackSize productPackSize : packSizes)
        {
            T tAbsProduct = productsMap.get(productPackSize.id);
            tAbsProduct.getPriceListProduct().setPackSizes(productPackSize.packSizes);
        }
    }

    private List<ProductPackSize> parseJsonArrayStringToMap()
    {
        try
        {
            // The stored TypeReference keeps the generic element type that Jackson needs to build
            // ProductPackSize objects.
            return Utils.getObjectMapper().readValue(getPackSizesJsonArray(), typeReference);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            CrashReporter.sendException(ex);
            return null;
        }
    }

    /**
     * The public no-argument constructor and public fields let Jackson create and fill each array
     * element.
     */
    private static class ProductPackSize
    {
        @JsonProperty(JSON_FIELD_ID)
        public String id;
        @JsonProperty(JSON_FIELD_PACKSIZES)
        public List<PackSize> packSizes;

        public ProductPackSize() {}
    }

    public interface OnPackSizeAttache
    {
        void onPackSizeAttached(AbsProduct product);
    }
}
