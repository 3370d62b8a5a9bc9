/*
 * Helpers for price check documents that arrive as models. They check whether a product id is
 * present, collect document ids, wrap a model in a PriceCheckDocument marked SENT, and expose
 * product models through the DocumentProduct interface. The wrappers read the underlying model on
 * every call, and fields a price check does not record return null.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PriceCheckDocument;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentModel;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentProductModel;

public class PriceCheckDocumentModelUtils
{

    /**
     * Linear scan; a null productId argument never matches, since String.equals(null) is false.
     */
    public static boolean isProductsContains(String productId, Collection<PriceCheckDocumentProductModel> productsCollection)
    {
        if(CollectionUtils.isEmpty(productsCollection))
        {
            return false;
        }

        for(PriceCheckDocumentProductModel priceCheckDocumentProductModel : productsCollection)
        {
            if(priceCheckDocumentProductModel.productId.equals(productId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * One id per model in iteration order; duplicates are kept.
     */
    public static List<String> getIds(Collection<PriceCheckDocumentModel> collection)
    {
        if(CollectionUtils.isEmpty(collection))
        {
            return new ArrayList<>(0);
        }
        List<String> idsList = new ArrayList<>(collection.size());
        for(PriceCheckDocumentModel priceCheckDocumentModel : collection)
        {
            idsList.add(priceCheckDocumentModel.priceCheckDocumentId);
        }
        return idsList;
    }

    /**
     * A null model gets an explicit NullPointerException. Otherwise the document holds the model
     * itself and is marked SENT.
     */
    public static PriceCheckDocument createPriceCheckDocumentFromModel(PriceCheckDocumentModel model)
    {
        if(model == null)
        {
            throw new NullPointerException("documentmodel is null");
        }

        PriceCheckDocument result = new PriceCheckDocument();
        result.setState(Order.State.SENT);
        result.setPriceCheckDocumentModel(model);
        return result;
    }

    public static List<DocumentProduct> makeDocumentProductsFromPriceCheckDocumentProducts(Collection<PriceCheckDocumentProductModel> priceCheckDocumentProductModels)
    {
        if(CollectionUtils.isEmpty(priceCheckDocumentProductModels))
        {
            return new ArrayList<>(0);
        }

        List<DocumentProduct> result = new ArrayList<>(priceCheckDocumentProductModels.size());


        for(final PriceCheckDocumentProductModel p : priceCheckDocumentProductModels)
        {
            // Each wrapper captures its model p. Name, barcode, VAT and base price come from
            // p.product and are null without it. Quantity, stock, special price and out-of-stock
            // data are always null, and isDeleted is always false.
            result.add(new DocumentProduct() {
                @Override
                public BigDecimal getBasePrice() {
                    // Both the product and its price object must exist; otherwise the result is
                    // null rather than an exception.
                    if(p.product != null && p.product.getPrice() != null)
                    {
                        return p.product.getPrice().getPrice();
                    }
                    return null;
                }

                @Override
                public BigDecimal getPriceCheckPrice() {
                    return p.priceCheckPrice;
                }

                @Override
                public String getProductId() {
                    return p.productId;
                }

                @Override
                public BigDecimal getQuantity() {
                    return null;
                }

                @Override
                public boolean isDeleted() {
                    return false;
                }

                @Override
                public String getErrorMessage() {
                    return null;
                }

                @Override
                public OOSProblem getOOSProblem() {
                    return null;
                }

                @Override
                public OOSReason getOOSReason() {
                    return null;
                }

                @Override
                public BigDecimal getSpecialPrice() {
                    return null;
                }

                @Override
                public String getName() {
                    if(p.product != null)
                    {
                        return p.product.getName();
                    }
                    return null;
                }

                @Override
                public List<String> getImgUrls() {
                    // Returns the model's own list field, so changes made through it reach the
                    // model.
                    return p.imgUrls;
                }

                @Override
                public String getBarcode() {
                    if(p.product != null)
                    {
                        return p.product.getBarcode();
                    }
                    return null;
                }

                @Override
                public BigDecimal getVatPercent() {
                    if(p.product != null)
                    {
                        return p.product.getVatPercent();
                    }
                    return null;
                }

                @Override
                public BigDecimal getStockLeft() {
                    return null;
                }
            });
        }

        return result;
    }

}
