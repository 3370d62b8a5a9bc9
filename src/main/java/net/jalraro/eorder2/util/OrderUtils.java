/*
 * Converts server order data into the app's local document objects. makeOrderFromOrderModel builds
 * an Order and a companion StockDocument from one OrderModel. It copies the header fields, picks
 * the client and sales point, and sorts each order line into an ordered product, a stock reading,
 * or both. makeDocumentDetails wraps an Order in an IDocumentDetails view that reads the order on
 * every call instead of copying it. The static block fixes the fallback delivery date once, when
 * the class loads.
 */
package net.jalraro.eorder2.util;

import android.util.Pair;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderModel;
import net.jalraro.eorder2.entity.data.OrderPrice;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.OrderStatus;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.data.StockProduct;
import net.jalraro.eorder2.onlinedata.User;

public class OrderUtils {

    /**
     * Set once in the static block and given to every order whose model has no delivery date.
     */
    private static final Date defaultDeliveryDate;

    static
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set(year, month, day) keeps the hour, minute, second and millisecond from
        // getInstance(), so this date carries the time of day at class load; Calendar months are
        // zero-based.
        calendar.set(1999, 9, 9);
        defaultDeliveryDate = calendar.getTime();
    }

    /**
     * Each getter reads order at call time, so getClientName and the sales point getters throw if
     * the order's client or sales point is null. getDocumentType is always ORDER, and fields an
     * order does not carry return null, false or 0.
     */
    public static final IDocumentDetails makeDocumentDetails(final Order order, String userId)
    {
        return new IDocumentDetails() {
            @Override
            public String getDocumentId() {
                return order.getDocumentId() ;
            }

            @Override
            public String getClientName() {
                return order.getClient().getName();
            }

            @Override
            public String getSalesPointAddress() {
                return order.getSalesPoint().getAddress();
            }

            @Override
            public String getSalesPointId() {
                return order.getSalesPoint().getSalesPointId();
            }

            @Override
            public Date getDeliveryDate() {
                return order.getDelivery();
            }

            @Override
            public DocumentType getDocumentType() {
                return DocumentType.ORDER;
            }

            @Override
            public Order.State getDocumentState() {
                return order.getState();
            }

            @Override
            public String getDivisionId() {
                return order.getDivisionId();
            }

            @Override
            public BigDecimal getTotalSum() {
                // The document total reported here is the total with VAT, not the pre-VAT sum.
                return order.getTotalSumWithVatPercent();
            }

            @Override
            public int getSku() {
                // The SKU count is the number of product lines, not the sum of their quantities.
                return order.getProducts().size();
            }

            @Override
            public Date getLastModifiedDate() {
                return order.getLastModified();
            }

            @Override
            public String getComment() {
                return null;
            }

            @Override
            public User getCompleterUser() {
                return null;
            }

            @Override
            public String getUserId() {
                return userId;
            }

            @Override
            public String getValue() {
                return null;
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getSource() {
                return null;
            }

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public List<ImageLocation> getImageLocations() {
                return null;
            }

            @Override
            public List<String> getSupervisors() {
                return null;
            }

            @Override
            public boolean isListed() {
                return false;
            }

            @Override
            public boolean isClosed() {
                return false;
            }

            @Override
            public boolean isPinned() {
                return false;
            }

            @Override
            public List<String> getTags() {
                return null;
            }

            @Override
            public int getTaskUserId() {
                return 0;
            }

            @Override
            public User getRequesterUser() {
                return null;
            }
        };
    }


    /**
     * Builds both documents from one server model and returns them as a pair. origin, deliveryDate
     * and orderStatuses may be null, but orderLines is iterated without a check and must be
     * present.
     */
    public static Pair<Order, StockDocument> makeOrderFromOrderModel(OrderModel orderModel)
    {
        Order order = new Order();
        StockDocument stockDocument = new StockDocument();
        Pair<Order, StockDocument> orderPair = new Pair<Order, StockDocument>(order, stockDocument);

        order.setDocumentId(orderModel.documentId);
        if(orderModel.origin != null) {
            order.setDivisionId(orderModel.origin.divisionId);
        }

        if(orderModel.deliveryDate == null)
        {
            order.setDelivery(defaultDeliveryDate);
        }
        else
        {
            order.setDelivery(orderModel.deliveryDate);
        }

        order.setUser(orderModel.userId);
        order.setInvoice(orderModel.isSeparateInvoice);
        order.setCallCenter(orderModel.isSentToCallCenter);
        order.setSendToCreditDepartment(orderModel.isSendToCreditDepartment);
        order.setDeliveryType(orderModel.deliveryType);
        order.setSavedTotalSum(orderModel.subTotal);
        order.setSavedTotalSumWithVatPercent(orderModel.total);
        order.setNote(orderModel.comment);
        order.setClientOrderId(orderModel.clientOrderId);
        // The server timestamp is treated as UTC and stored in local time.
        order.setLastModified(DateUtils.convertUtcToLocal(orderModel.updated));
        // Every order built here is marked SENT; the server's own status entries are copied
        // separately below.
        order.setState(Order.State.SENT);
        if(orderModel.origin != null) {
            order.setSignatureUrl(orderModel.origin.signatureUrl);
            order.setTakeMoney(orderModel.origin.isTakeMoney);
            order.setTransportTypes(orderModel.origin.transportTypes);
            order.setLoadingWarehouses(orderModel.origin.loadingWarehouses);
            order.setPriceListId(orderModel.origin.priceListId);
        }


        // Falls back to an empty Client when origin has none, so the order and the stock document
        // never hold a null client.
        Client client = (orderModel.origin != null ? orderModel.origin.client : null);
        if(client == null)
        {
            client = new Client();
        }

        // An existing origin.salesPoint is used as is, so the two setters below modify that same
        // object.
        SalesPoint salesPoint = (orderModel.origin != null && orderModel.origin.salesPoint != null ? orderModel.origin.salesPoint : new SalesPoint());

        // The model's top-level salesPointId always overrides any id already on the sales point.
        salesPoint.setSalesPointId(orderModel.salesPointId);
        salesPoint.setClientId(client.getClientId());

        order.setSalesPoint(salesPoint);
        order.setClient(client);

        // The stock document id is the order id with an "s" prefix, e.g. "123" becomes "s123"; a
        // null documentId becomes "snull", because StringBuilder.append writes null as text.
        stockDocument.setDocumentId(new StringBuilder("s").append(orderModel.documentId).toString());
        // The order keeps the stock document id so it can find its stock document later.
        order.setStockDocumentId(stockDocument.getDocumentId());

        stockDocument.setSalesPointId(salesPoint.getSalesPointId());


        stockDocument.setSalesPoint(salesPoint);
        stockDocument.setClient(client);
        stockDocument.setClientId(client.getClientId());

        // Each key/value status becomes an OrderStatus tagged with the order id and appended to
        // the order's status list.
        if(orderModel.orderStatuses != null)
        {
            for(OrderModel.ApiOrderStatus orderStatus : orderModel.orderStatuses)
            {
                OrderStatus status = new OrderStatus();
                status.setDocumentId(orderModel.documentId);
                status.setKey(orderStatus.key);
                status.setValue(orderStatus.value);
                order.getStatuses().add(status);
            }
        }

        // Two independent checks decide what a line becomes: a non-null quantity makes it an order
        // product, and a non-null currentStock makes it a stock entry. One line can produce both,
        // either or neither.
        for(OrderModel.ApiOrderLine orderLine : orderModel.orderLines)
        {
            if(orderLine.quantity != null)
            {
                // The line's product data seeds the OrderProduct when present; productId is set
                // from the line in both cases.
                OrderProduct orderProduct = (orderLine.product != null ? new OrderProduct(orderLine.product) : new OrderProduct());
                orderProduct.setProductId(orderLine.productId);

                OrderPrice orderPrice = new OrderPrice();
                orderPrice.setProductId(orderLine.productId);
                orderPrice.setPrice(orderLine.priceInList);
                orderProduct.setPriceInList(orderPrice);

                // A positive discount wins over the agent price. For example, a discount of 5 is
                // stored and orderLine.price is ignored, while a null, zero or negative discount
                // stores orderLine.price instead.
                if(orderLine.discount != null && orderLine.discount.compareTo(BigDecimal.ZERO) > 0)
                {
                    orderProduct.setDiscountWithoutRefresh(orderLine.discount);
                }
                else
                {
                    orderProduct.setAgentPrice(orderLine.price);
                }

                orderProduct.setPureQuantity(orderLine.quantity);
                orderProduct.setUnit(orderLine.unit);
                orderProduct.setComment(orderLine.comment);

                order.getProducts().add(orderProduct);
            }

            if(orderLine.currentStock != null)
            {
                // The line's Product is reused, and its productId overwritten, when present;
                // otherwise a new Product holding only the id is attached.
                Product product = (orderLine.product != null ? orderLine.product : new Product());
                product.setProductId(orderLine.productId);

                StockProduct stockProduct = new StockProduct();
                stockProduct.setProductId(orderLine.productId);
                stockProduct.setStockLeft(orderLine.currentStock);
                stockProduct.setProduct(product);
                stockDocument.getStockProducts().add(stockProduct);

            }
        }

        return orderPair;
    }


}
