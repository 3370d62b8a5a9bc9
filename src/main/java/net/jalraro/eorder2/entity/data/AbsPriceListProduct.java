/*
 * Holds the terms under which a product appears in a price list, bound to JSON keys through
 * Jackson: minimum order quantity, "new" cutoff date, stock checking, pack sizes, warehouse,
 * sub-list code and bottom price. Two flags also accept a String from JSON through annotated
 * overloads, where "0" means false and anything else means true. Pack sizes exist in two forms, a
 * list and a cached JSON string. getPackSizesJson serialises the list once and caches the text,
 * while makePackSizesFromJson rebuilds the list from that text, so callers that load only the
 * string must call it before reading the list.
 */
package net.jalraro.eorder2.entity.data;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.json.JsonPriceListProduct;
import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbsPriceListProduct extends Entity implements JsonPriceListProduct
{
    /**
     * Numeric key kept outside JSON and set only through its setter.
     */
    @JsonIgnore
    protected long priceListProductId;

    @JsonProperty(value = "pricelistid",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected String priceListId;

    @JsonProperty(value = "productid",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected String productId;

    @JsonProperty(value = "minorderqnty",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected BigDecimal minOrderQuantity;

    @JsonProperty(value = "newtill",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected Date newTill;

    /**
     * Primitive, so it stays false when the key is absent.
     */
    @JsonProperty(value = "profitable",
    required = false)
    protected boolean profitable;

    /**
     * Primitive int, so an absent key leaves 0.
     */
    @JsonProperty(value = "offerafterpurchasedays",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected int offerAfterPurchaseDays;

    @JsonProperty(value = "checkstock",
    required = false)
    protected boolean checkStock;

    @JsonProperty(value = "comment",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected String comment;

    @JsonProperty(value = "packsize",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected List<PackSize> packSizes;

    /**
     * Cache of packSizes as JSON text; null until built by getPackSizesJson or set directly.
     */
    @JsonIgnore
    protected String packSizesJson;

    @JsonProperty(value = "warehouseid",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected String warehouseId;

    @JsonProperty(value = "subpricelistcode",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected String subPriceListCode;

    @JsonProperty(value = "bottomprice",
    required = false)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    protected BigDecimal bottomPrice;

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getWarehouseId()
    {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId)
    {
        this.warehouseId = warehouseId;
    }

    public String getSubPriceListCode()
    {
        return subPriceListCode;
    }

    public void setSubPriceListCode(String subPriceListCode)
    {
        this.subPriceListCode = subPriceListCode;
    }

    public boolean isCheckStock()
    {
        return checkStock;
    }

    public void setCheckStock(boolean checkStock)
    {
        this.checkStock = checkStock;
    }

    /**
     * Bound to the JSON key checkstock for input; "0" gives false and every other string, such as
     * "1" or "", gives true.
     */
    @JsonProperty("checkstock")
    public void setCheckStock(String checkStock)
    {
        if (checkStock.equals("0"))
        {
            this.checkStock = false;
        }
        else
        {
            this.checkStock = true;
        }
    }

    public BigDecimal getBottomPrice()
    {
        return bottomPrice;
    }

    public void setBottomPrice(BigDecimal bottomPrice)
    {
        this.bottomPrice = bottomPrice;
    }

    public long getPriceListProductId()
    {
        return priceListProductId;
    }

    public void setPriceListProductId(long priceListProductId)
    {
        this.priceListProductId = priceListProductId;
    }

    public String getPriceListId()
    {
        return priceListId;
    }

    public void setPriceListId(String priceListId)
    {
        this.priceListId = priceListId;
    }

    public String getProductId()
    {
        return productId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public BigDecimal getMinOrderQuantity()
    {
        return minOrderQuantity;
    }

    public void setMinOrderQuantity(BigDecimal minOrderQuantity)
    {
        this.minOrderQuantity = minOrderQuantity;
    }

    public Date getNewTill()
    {
        return newTill;
    }

    public void setNewTill(Date newTill)
    {
        this.newTill = newTill;
    }

    public boolean isProfitable()
    {
        return profitable;
    }

    public void setProfitable(boolean profitable)
    {
        this.profitable = profitable;
    }

    /**
     * Same rule as the checkstock overload: only "0" maps to false.
     */
    @JsonProperty("profitable")
    public void setProfitable(String profitable)
    {
        if (profitable.equals("0"))
        {
            this.profitable = false;
        }
        else
        {
            this.profitable = true;
        }
    }

    public int getOfferAfterPurchaseDays()
    {
        return offerAfterPurchaseDays;
    }

    public void setOfferAfterPurchaseDays(int offerAfterPurchaseDays)
    {
        this.offerAfterPurchaseDays = offerAfterPurchaseDays;
    }

    public List<PackSize> getPackSizes()
    {
        // Lazily creates an empty list so this getter never returns null, though the field itself
        // may still be null.
        if (this.packSizes == null)
        {
            this.packSizes = new ArrayList<PackSize>();
        }
        return this.packSizes;
    }

    public void setPackSizes(List<PackSize> packSizes)
    {
        this.packSizes = packSizes;
    }

    public String getPackSizesJson()
    {
        // Builds the text only on the first call; later changes to packSizes are not reflected
        // until packSizesJson is set back to null.
        if (this.packSizesJson == null)
        {
           // A null or empty list leaves the cache null, so this returns null rather than "[]".
           if (this.packSizes != null && this.packSizes.size() > 0)
           {
                try 
                { 
                    this.packSizesJson = Utils.getObjectMapper().writeValueAsString(this.packSizes);
                }
                catch (IOException e)
                {
                    // A serialisation failure is logged and the cache stays null, so the next call
                    // tries again.
                    e.printStackTrace();
                    Log.e("eorder", "Cant generating json from packsize objects");
                }
           }
        }

        return this.packSizesJson;
    }

    public void setPackSizesJson(String packSizesJson)
    {
        this.packSizesJson = packSizesJson;
    }

    public void makePackSizesFromJson()
    {
        // A null string leaves the current list untouched, while an empty string replaces the list
        // with null through the static overload.
        if (this.packSizesJson == null)
        {
            return;
        }

        this.packSizes = makePackSizesFromJson(this.packSizesJson);
    }

    public static List<PackSize> makePackSizesFromJson(String jsonPacsizes)
    {
        // Returns null for null or empty text and also when Jackson fails to parse it, so callers
        // must handle null.
        if (jsonPacsizes == null || jsonPacsizes.length() == 0)
        {
            return null;
        }
        List<PackSize> packSizes = null;
        try
        {
            // The anonymous TypeReference carries the List<PackSize> element type, which a plain
            // class literal would lose to erasure.
            packSizes = Utils.getObjectMapper().readValue(jsonPacsizes, new TypeReference<List<PackSize>>() {});
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.i("eorder", "Parsing json from string error");
        }
        return packSizes;
    }
}
