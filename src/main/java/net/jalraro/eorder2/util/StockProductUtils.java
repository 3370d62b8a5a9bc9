/*
 * Indexes, finds and removes stock products by product id, and adapts them to the DocumentProduct
 * and OrderDetailsAdapter row views. The adapters return wrappers that read the underlying
 * StockProduct on every getter call, so later changes to it show through.
 * setLeftStockValuesForDocumentProducts merges order lines with stock lines by product id. Where
 * ids match, a private wrapper takes pricing and quantity from the order line and stock left from
 * the stock line. Some helpers turn null or empty input into an empty result, but the list
 * adapters and the merge call size() on their lists, so those lists must be non-null.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.StockProduct;
import net.jalraro.eorder2.ui.adapter.OrderDetailsAdapter;

public class StockProductUtils {

    /**
     * Preserves input order and keeps duplicate ids. A null or empty list gives a new empty list.
     */
    public static <T extends StockProduct> List<String> generateProductIdsList(List<T> products) {
        if (Utils.isCollectionEmpty(products)) {
            return new ArrayList<>(0);
        }

        List<String> productIds = new ArrayList<>();
        for (T product : products) {
            productIds.add(product.getProductId());
        }

        return productIds;
    }


    public static Map<String, StockProduct> makeStockProductsMap(List<StockProduct> stockProducts) {
        if (Utils.isCollectionEmpty(stockProducts)) {
            return new HashMap<>(0);
        }

        // The map is presized to the list length. With duplicate ids the later product wins: for
        // two products with id "A", the map holds the second one.
        Map<String, StockProduct> stockProductMap = new HashMap<>(stockProducts.size());
        for (StockProduct product : stockProducts) {
            stockProductMap.put(product.getProductId(), product);
        }

        return stockProductMap;
    }

    /**
     * Copies only the id and the product reference; stock left and error message keep their
     * defaults.
     */
    public static StockProduct createStockProductFromProduct(Product product) {
        StockProduct stockProduct = new StockProduct();
        stockProduct.setProductId(product.getProductId());
        stockProduct.setProduct(product);

        return stockProduct;
    }

    /**
     * Returns the first match in list order. It returns null for a null or empty list, a null or
     * empty id, or no match.
     */
    public static StockProduct findStockProductById(List<StockProduct> stockProducts, String productId) {
        if (stockProducts == null || stockProducts.isEmpty() || productId == null || productId.isEmpty()) {
            return null;
        }

        for (StockProduct stockProduct : stockProducts) {
            if (stockProduct.getProductId().equals(productId)) {
                return stockProduct;
            }
        }

        return null;
    }

    /**
     * Changes the caller's list in place and removes only the first element with the id; later
     * duplicates stay.
     */
    public static <T extends StockProduct> void removeStockProductById(List<T> stockProducts, String productId) {
        if (stockProducts == null || stockProducts.isEmpty() || productId == null || productId.isEmpty()) {
            return;
        }

        // An explicit iterator is used because removing through a for-each loop would throw
        // ConcurrentModificationException.
        for (Iterator<T> iterator = stockProducts.iterator(); iterator.hasNext();) {
            if (iterator.next().getProductId().equals(productId)) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Builds one wrapper per stock product, in the same order. A null list throws
     * NullPointerException at size().
     */
    public static List<DocumentProduct> makeDocumentProducts(List<StockProduct> stockProducts) {
        List<DocumentProduct> documentProducts = new ArrayList<>(stockProducts.size());

        for (StockProduct stockProduct : stockProducts) {
            documentProducts.add(makeDocumentProduct(stockProduct));
        }

        return documentProducts;
    }

    /**
     * Clears each product's error message in place. A null or empty list does nothing.
     */
    public static void removeErrorMessagesFromProducts(List<StockProduct> products) {
        if (Utils.isCollectionEmpty(products)) {
            return;
        }

        for (StockProduct product : products) {
            product.setErrorMessage(null);
        }
    }

    /**
     * Only the id, name, barcode and stock left carry data. Prices, quantity, VAT, images, OOS
     * fields and the error message are null, and isDeleted is false. getName and getBarcode go
     * through getProduct() at call time, so the product reference must be set by then.
     */
    public static DocumentProduct makeDocumentProduct(final StockProduct stockProduct) {
        return new DocumentProduct() {
            @Override
            public String getName() {
                return stockProduct.getProduct().getName();
            }

            @Override
            public boolean isDeleted() {
                return false;
            }

            @Override
            public String getBarcode() {
                return stockProduct.getProduct().getBarcode();
            }

            @Override
            public String getProductId() {
                return stockProduct.getProductId();
            }

            @Override
            public List<String> getImgUrls() {
                return null;
            }

            @Override
            public BigDecimal getPriceCheckPrice() {
                return null;
            }

            @Override
            public BigDecimal getVatPercent() {
                return null;
            }

            @Override
            public BigDecimal getQuantity() {
                return null;
            }

            @Override
            public BigDecimal getBasePrice() {
                return null;
            }

            @Override
            public BigDecimal getSpecialPrice() {
                return null;
            }

            @Override
            public BigDecimal getStockLeft() {
                return stockProduct.getStockLeft();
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
            public String getErrorMessage() {
                return null;
            }
        };
    }

    /**
     * Keys the order lines by id, then walks the stock lines. A matching id is replaced by a
     * combined wrapper, and an unknown id is added as the stock line itself. Order lines without
     * stock stay unchanged. Example: order [A, B] and stock [B, C] give A as the order line, B
     * combined with the stock's stock left, and C as the stock line. Result order follows HashMap
     * iteration, not the input order. Neither input list is modified. Duplicate order ids keep the
     * last one.
     */
    public static List<DocumentProduct> setLeftStockValuesForDocumentProducts(List<DocumentProduct> orderProducts, List<DocumentProduct> stockProducts) {
        HashMap<String, DocumentProduct> productById = new HashMap<>(orderProducts.size());

        for (DocumentProduct product : orderProducts) {
            productById.put(product.getProductId(), product);
        }

        for (DocumentProduct stockProduct : stockProducts) {
            if (productById.containsKey(stockProduct.getProductId())) {
                // If an id is repeated in stockProducts, the second occurrence finds the first
                // stock line already in the map and wraps it as the order side.
                DocumentProduct orderProduct = productById.get((stockProduct.getProductId()));
                productById.put(stockProduct.getProductId(), setLeftStockValueForDocumentProduct(orderProduct, stockProduct));
            } else {
                productById.put(stockProduct.getProductId(), stockProduct);
            }
        }

        return new ArrayList<>(productById.values());
    }

    /**
     * Identity, name, barcode, VAT, quantity, both prices and the error message come from the
     * order line. Only stock left comes from the stock line. Images, price check and OOS fields
     * are null. Each getter delegates at call time instead of copying.
     */
    private static DocumentProduct setLeftStockValueForDocumentProduct(final DocumentProduct orderProduct, final DocumentProduct stockProduct) {
        return new DocumentProduct() {
            @Override
            public String getName() {
                return orderProduct.getName();
            }

            @Override
            public boolean isDeleted() {
                return false;
            }

            @Override
            public String getBarcode() {
                return orderProduct.getBarcode();
            }

            @Override
            public String getProductId() {
                return orderProduct.getProductId();
            }

            @Override
            public List<String> getImgUrls() {
                return null;
            }

            @Override
            public BigDecimal getPriceCheckPrice() {
                return null;
            }

            @Override
            public BigDecimal getVatPercent() {
                return orderProduct.getVatPercent();
            }

            @Override
            public BigDecimal getQuantity() {
                return orderProduct.getQuantity();
            }

            @Override
            public BigDecimal getBasePrice() {
                return orderProduct.getBasePrice();
            }

            @Override
            public BigDecimal getSpecialPrice() {
                return orderProduct.getSpecialPrice();
            }

            @Override
            public BigDecimal getStockLeft() {
                return stockProduct.getStockLeft();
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
            public String getErrorMessage() {
                return orderProduct.getErrorMessage();
            }
        };
    }

    /**
     * Maps stock left to registered stock. Name, barcode and unit are read through getProduct() on
     * each call, so the product must be non-null.
     */
    public static OrderDetailsAdapter.OrderDetailsAdapterStockRegisteredProduct makeOrderDetailsAdapterStockRegisteredProduct(final StockProduct stockProduct) {
        return new OrderDetailsAdapter.OrderDetailsAdapterStockRegisteredProduct() {
            @Override
            public String getId() {
                return stockProduct.getProductId();
            }

            @Override
            public String getName() {
                return stockProduct.getProduct().getName();
            }

            @Override
            public String getBarcode() {
                return stockProduct.getProduct().getBarcode();
            }

            @Override
            public String getUnit() {
                return stockProduct.getProduct().getUnit();
            }

            @Override
            public BigDecimal getRegisteredStock() {
                return stockProduct.getStockLeft();
            }

            @Override
            public String getErrorMessage() {
                return stockProduct.getErrorMessage();
            }
        };
    }

    /**
     * Builds one row per stock product, in the same order. A null list throws NullPointerException
     * at size().
     */
    public static List<OrderDetailsAdapter.OrderDetailsAdapterStockRegisteredProduct> makeOrderDetailsAdapterStockRegisteredProducts(List<StockProduct> stockProducts) {
        List<OrderDetailsAdapter.OrderDetailsAdapterStockRegisteredProduct> result = new ArrayList<>(stockProducts.size());

        for (StockProduct stockProduct : stockProducts) {
            result.add(makeOrderDetailsAdapterStockRegisteredProduct(stockProduct));
        }

        return result;
    }
}
