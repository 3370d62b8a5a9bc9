/*
 * Describes one price entry for a product in a price list at a given sell quantity, mapped to the
 * JSON keys held in the public constants. Its id is a composite
 * "productId/priceListId/sellQuantity" string, rebuilt by each of the three key setters and again
 * on every getId call, and makeId builds the same form from strings for lookups. A price can be
 * turned into a VAT-inclusive figure, multiplied into a line sum, or compared against a given
 * price.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbsPrice extends Entity
{
    public static final String JSON_FIELD_PRODUCT_ID = "productid";
    public static final String JSON_FIELD_PRICE_LIST_ID = "pricelistid";
    public static final String JSON_FIELD_SELL_QUANTITY = "sellqnty";
    public static final String JSON_FIELD_PRICE = "price";

    @JsonProperty(value = JSON_FIELD_PRODUCT_ID,
    required = false)
    protected String productId;

    @JsonProperty(value = JSON_FIELD_PRICE_LIST_ID,
    required = false)
    protected String priceListId;

    @JsonProperty(value = JSON_FIELD_SELL_QUANTITY,
    required = false)
    protected BigDecimal sellQuantity;

    @JsonProperty(value = JSON_FIELD_PRICE,
    required = false)
    protected BigDecimal price;

    /* Substitution id built from product id, price list id and sell quantity */
    protected String id;

    public String getProductId()
    {
        return productId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
        setAndMakeId();
    }

    public String getPriceListId()
    {
        return priceListId;
    }

    public void setPriceListId(String priceListId)
    {
        this.priceListId = priceListId;
        setAndMakeId();
    }

    public BigDecimal getSellQuantity()
    {
        return sellQuantity;
    }

    public void setSellQuantity(BigDecimal sellQuantity)
    {
        this.sellQuantity = sellQuantity;
        setAndMakeId();
    }

    public BigDecimal getPrice()
    {
        return price;
    }

    public void setPrice(BigDecimal price)
    {
        this.price = price;
    }

    /**
     * Delegates to Utils with this entry's price and the given VAT value.
     */
    public BigDecimal getPriceWithVatPercent(BigDecimal vatAmountOfPrice)
    {
        return Utils.getPriceWithVatPercent(this.price, vatAmountOfPrice);
    }

    public String getId()
    {
        // Recomputes first, so a value from setId is replaced whenever all three key fields are
        // set.
        setAndMakeId();
        return id;
    }

    public void setId(String id)
    {
        // The value survives only while one of productId, priceListId or sellQuantity is null;
        // otherwise the next key setter or getId call overwrites it.
        this.id = id;
    }

    public BigDecimal getSum()
    {
        // Requires both price and sellQuantity to be set; e.g. 2.50 times 4 gives 10.00.
        return this.price.multiply(this.sellQuantity);
    }

    private void setAndMakeId()
    {
        // Leaves the id unchanged until all three parts are present; e.g. "P1", "L2" and 10.50
        // give "P1/L2/10.50", the quantity keeping its scale as in BigDecimal.toString.
        if (this.sellQuantity != null && this.productId != null && this.priceListId != null)
        {
            this.id = this.productId + "/" + this.priceListId + "/" + this.sellQuantity;
        }
    }

    /**
     * sellQuantity must be in the same text form as BigDecimal.toString for the result to equal an
     * instance id.
     */
    public static String makeId(String productId, String priceListId, String sellQuantity)
    {
        return productId + "/" + priceListId + "/" + sellQuantity;
    }

    public static <T extends AbsPrice> boolean isGivenPriceLowerThanPrices(List<T> prices, BigDecimal givenPrice)
    {
        if (givenPrice == null)
        {
            return false;
        }
        if (prices == null || prices.size() == 0)
        {
            return false;
        }

        for (T price : prices)
        {
            if (givenPrice.compareTo(price.getPrice()) < 0)
            {
                return true;
            }
        }
        return false;
    }
}
