package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.ui.adapter.OrderDetailsAdapter;

public class OrderProductUtils {

    /**
     * Copies user-set state onto another product. Does nothing if either is null. The promotion is
     * applied before quantity, pack size, agent price and discount are copied, so those later
     * values are the ones left on the target.
     */
    public static void setProductStateFromOtherProduct(OrderProduct from, OrderProduct to) {
        if (from == null || to == null) {
            return;
        }
        //set promotion
        to.setSelectedPromotionId(from.getSelectedPromotionId());
        if (from.getActivePromotionId() != null) {
            // The promotion is looked up on the target by the source's active id. If the target
            // lacks it, no promotion is applied, but the selected id is still copied.
            Promotion promo = to.getPromotion(from.getActivePromotionId());
            if (promo != null) {
                if (from.getDiscount() != null) {
                    // The saved discount is stored on the promotion before applyPromotion runs.
                    promo.getPromoStateHolder().setSavedDiscountState(from.getDiscount());
                }
                to.applyPromotion(promo);
            }
        }

        to.setPureQuantity(from.getQuantity());

        PackSize packSize = from.getActivePackSize();
        if (packSize != null) {
            // The pack size is matched on the target by its value, not by object, since the object
            // belongs to the source.
            to.checkPackSizeByValue(packSize.getPackSize());
        }

        to.setAgentPrice(from.getAgentPrice());

        to.setDiscountWithoutRefresh(from.getDiscount());

        to.setResponseMessage(from.getResponseMessage());
        to.setComment(from.getComment());
    }

    /**
     * The wrapper reads the product at call time. getBasePrice requires getPriceInList to be
     * non-null when it is called.
     */
    public static OrderDetailsAdapter.OrderDetailsAdapterOrderedProduct makeOrderDetailsAdapterOrderedProduct(final OrderProduct product) {
        OrderDetailsAdapter.OrderDetailsAdapterOrderedProduct orderDetailsProduct = new OrderDetailsAdapter.OrderDetailsAdapterOrderedProduct() {

            @Override
            public String getId() {
                return product.getProductId();
            }

            @Override
            public String getName() {
                return product.getName();
            }

            @Override
            public BigDecimal getSpecialPrice() {
                return product.getPrice();
            }

            @Override
            public BigDecimal getBasePrice() {
                return product.getPriceInList().getPrice();
            }

            @Override
            public String getUnit() {
                return product.getUnit();
            }

            @Override
            public BigDecimal getStock() {
                return product.getStock();
            }

            @Override
            public BigDecimal getVatPercent() {
                return product.getVatPercent();
            }

            @Override
            public String getBarcode() {
                return product.getBarcode();
            }

            @Override
            public String getErrorMessage() {
                return product.getResponseMessage();
            }

            @Override
            public BigDecimal getQuantity() {
                return product.getQuantity();
            }

        };

        return orderDetailsProduct;
    }


    /**
     * The list must not be null. Output order matches input order.
     */
    public static List<OrderDetailsAdapter.OrderDetailsAdapterOrderedProduct> makeOrderDetailsAdapterOrderedProducts(List<OrderProduct> orderedProducts) {
        List<OrderDetailsAdapter.OrderDetailsAdapterOrderedProduct> result = new ArrayList<>(orderedProducts.size());
        for (OrderProduct product: orderedProducts) {
            result.add(makeOrderDetailsAdapterOrderedProduct(product));
        }
        return result;

    }

}
