package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.OOSDocumentModel;
import net.jalraro.eorder2.entity.data.OOSDocumentProductModel;
import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.entity.data.Order;

public class OOSDocumentModelUtils {
	
	/**
	 * False for a null or empty collection. Each element's productId must be non-null. A null
	 * productId argument never matches.
	 */
	public static boolean isProductsContains(String productId, Collection<OOSDocumentProductModel> oosDocProducts){
		if(CollectionUtils.isEmpty(oosDocProducts)){
			return false;
		}
		
		boolean isProductsContains = false;
		for(OOSDocumentProductModel oosDocumentProduct : oosDocProducts){
			if(oosDocumentProduct.productId.equals(productId)){
				isProductsContains = true;
				break;
			}
		}
		
		return isProductsContains;
	}
	
	/**
	 * One id per model in iteration order, with null ids kept. An empty list, not null, for null
	 * or empty input.
	 */
	public static List<String> getIds(Collection<OOSDocumentModel> oosDocumentModels){
		if(CollectionUtils.isEmpty(oosDocumentModels)){
			return new ArrayList<>(0);
		}
		
		List<String> ids = new ArrayList<>(oosDocumentModels.size());
		for(OOSDocumentModel documentModel : oosDocumentModels){
			ids.add(documentModel.oosDocumentId);
		}
		
		return ids;
	}
	
	/**
	 * Throws for a null model instead of returning null. The document is always marked SENT and
	 * wraps the model itself.
	 */
	public static OOSDocument createOOSDocumentFromModel(OOSDocumentModel documentModel){
		if(documentModel == null){
			throw new NullPointerException("documentmodel is null");
		}
		
		OOSDocument oosDocument = new OOSDocument();
		oosDocument.setState(Order.State.SENT);
		oosDocument.setOosDocumentModel(documentModel);
		
		return oosDocument;
	}
	
	/**
	 * Adapts each model to DocumentProduct. Only product id, barcode, name, images, reason and
	 * problem carry data. Prices, quantity, stock, VAT and error message are always null, and
	 * isDeleted is always false, so consumers must accept those nulls. Each wrapper reads the
	 * model's fields at call time, so later changes to a model show through.
	 */
	public static List<DocumentProduct> makeDocumentProductsFromOOSDocumentProducts(final Collection<OOSDocumentProductModel> oosDocProducts){
        if(CollectionUtils.isEmpty(oosDocProducts)){
            return new ArrayList<DocumentProduct>(0);
        }

        List<DocumentProduct> result = new ArrayList<>(oosDocProducts.size());
        for(final OOSDocumentProductModel productModel : oosDocProducts){
            DocumentProduct documentProduct = new DocumentProduct() {

                @Override
                public BigDecimal getBasePrice() {
                    return null;
                }

                @Override
                public BigDecimal getSpecialPrice() {
                    return null;
                }

                @Override
                public BigDecimal getPriceCheckPrice() {
                    return null;
                }

                @Override
                public BigDecimal getQuantity() {
                    return null;
                }

                @Override
                public String getErrorMessage() {
                    return null;
                }

                @Override
                public boolean isDeleted() {
                    return false;
                }

                @Override
                public BigDecimal getStockLeft() {
                    return null;
                }

                @Override
                public BigDecimal getVatPercent() {
                    return null;
                }

                @Override
                public String getBarcode() {
                    // Null when the model has no linked product.
                    if (productModel.product != null) {
                        return productModel.product.getBarcode();
                    } else {
                        return null;
                    }
                }

                @Override
                public String getName() {
                    if (productModel.product != null) {
                        return productModel.product.getName();
                    } else {
                        return null;
                    }
                }

                @Override
                public String getProductId() {
                    return productModel.productId;
                }

                @Override
                public List<String> getImgUrls() {
                    return productModel.imgUrls;
                }

                @Override
                public OOSReason getOOSReason() {
                    return productModel.oosReason;
                }

                @Override
                public OOSProblem getOOSProblem() {
                    return productModel.oosProblem;
                }
            };

            // Output order follows the input collection's iteration order.
            result.add(documentProduct);
        }

        return result;
    }

}
