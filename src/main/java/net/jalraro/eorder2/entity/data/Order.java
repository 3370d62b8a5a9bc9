/*
 * Holds one order in memory: header data (client, sales point, delivery, state, flags, locations)
 * plus a list of OrderProduct lines and a list of statuses, both created lazily on first read.
 * Totals are computed on demand from the lines, while the saved totals are only stored values. The
 * promotion helpers aggregate the lines a promotion covers and count a candidate line that is not
 * yet in the order as if it had been added; the valid-limit methods build on them to find how much
 * quantity or sum the candidate may still take. State decides editability, createOrder builds a
 * new order, and compareTo sorts newest first by lastModified.
 */
package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import net.jalraro.eorder2.data.dao.tables.OrderTable;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;

public class Order implements OrderTable, Comparable<Order> {

    /**
     * Set to DELIVER_TO_CUSTOMER by the constructor, and createOrder keeps that default.
     */
    private DeliveryType deliveryType;
    /**
     * Null until set; isEditable treats a null state like a fresh order and allows edits.
     */
    private State state;
    private String divisionId;
    private String visitId;
    private String documentId;
    private String user;
    private String signatureLocation;
    private String priceListId;
    private Client client;
    private SalesPoint salesPoint;
    private String signatureUrl;
    private Date delivery;
    private String note;
    /**
     * May be null until first read through getProducts, which then creates an empty list.
     * removeResponseData and removeResponseDataEqual iterate this field directly and so need it
     * set.
     */
    private List<OrderProduct> products;
    private boolean takeMoney;
    private boolean sendToCreditDepartment;
    private boolean invoice;
    private String clientOrderId;
    private boolean callCenter;
    private Date created;
    private Date lastModified;
    private SmartLocation createLocation;
    private SmartLocation location;
    private String stockDocumentId;
    /**
     * Stored totals, changed only through their setters and never recomputed here. getTotalSum and
     * getTotalSumWithVatPercent compute fresh values from the lines, so the two can differ after
     * lines change.
     */
    private BigDecimal savedTotalSum;
    private BigDecimal savedTotalSumWithVatPercent;
    /**
     * Unlike products and statuses, these lists are not created on demand, so their getters can
     * return null.
     */
    private List<String> transportTypes;
    private List<String> loadingWarehouses;

    private List<OrderStatus> statuses;

    /**
     * Delivery defaults to the moment of construction. createOrder replaces it with
     * DateUtils.getTomorrowDate() and also sets created, which this constructor leaves null.
     */
    public Order() {
        this.deliveryType = DeliveryType.DELIVER_TO_CUSTOMER;
        this.delivery = new Date();
    }

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public SmartLocation getCreateLocation() {
        return createLocation;
    }

    public void setCreateLocation(SmartLocation createLocation) {
        this.createLocation = createLocation;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public boolean isTakeMoney() {
        return takeMoney;
    }

    public void setTakeMoney(boolean takeMoney) {
        this.takeMoney = takeMoney;
    }

    public boolean isSendToCreditDepartment() {
        return sendToCreditDepartment;
    }

    public void setSendToCreditDepartment(boolean sendToCreditDepartment) {
        this.sendToCreditDepartment = sendToCreditDepartment;
    }

    public String getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(String divisionId) {
        this.divisionId = divisionId;
    }

    public String getPriceListId() {
        return priceListId;
    }

    public void setPriceListId(String priceListId) {
        this.priceListId = priceListId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    /**
     * Only SENDING, SENT and SENDING_ERROR lock the order. NEW, WARNING, WAITING_FOR_APPROVAL,
     * REJECTED and a null state all stay editable.
     */
    public boolean isEditable() {
        if (state == null) {
            return true;
        }
        return !EnumSet.of(State.SENDING, State.SENT, State.SENDING_ERROR).contains(state);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getDelivery() {
        return delivery;
    }

    public void setDelivery(Date delivery) {
        this.delivery = delivery;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getSignatureLocation() {
        return signatureLocation;
    }

    public void setSignatureLocation(String signatureLocation) {
        this.signatureLocation = signatureLocation;
    }

    public void setStatuses(List<OrderStatus> statuses) {
        this.statuses = statuses;
    }

    public List<OrderStatus> getStatuses() {
        // Creates and keeps an empty list on first access, so the list returned is the live one
        // and items callers add become part of the order.
        if (statuses == null) {
            statuses = new ArrayList<>();
        }
        return statuses;
    }

    /**
     * Linear scan returning the first line whose orderProductId matches. Returns null when nothing
     * matches or no list exists yet, and unlike getProducts it does not create the list.
     */
    public OrderProduct getProductById(long orderProductId) {
        if (products != null) {
            for (OrderProduct product : products) {
                if (product.getOrderProductId() == orderProductId) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Same first-match scan keyed by productId; a later line with the same productId is never
     * returned.
     */
    public OrderProduct getProductById(String productId) {
        if (products != null) {
            for (OrderProduct product : products) {
                if (product.getProductId().equals(productId)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * True exactly when getProductById(productId) would return a line.
     */
    public boolean isProductById(String productId) {
        if (products != null) {
            for (OrderProduct product : products) {
                if (product.getProductId().equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<OrderProduct> getProducts() {
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    /**
     * Finds the first line with the productId and removes it only after the loop, because removing
     * inside the for-each would make the iterator throw ConcurrentModificationException. Only one
     * line is removed even if several share the productId.
     */
    public void deleteProductById(String productId) {
        if (products != null) {
            OrderProduct product = null;
            for (OrderProduct orderProduct : products) {
                if (orderProduct.getProductId().equals(productId)) {
                    product = orderProduct;
                    break;
                }
            }

            if (product != null) {
                products.remove(product);
            }
        }
    }

    /**
     * Replaces by productId: the old line is removed and the new one appended, so the updated line
     * moves to the end. Example: lines A, B, C with B replaced become A, C, B'.
     */
    public void updateProduct(OrderProduct orderProduct) {
        deleteProductById(orderProduct.getProductId());
        getProducts().add(orderProduct);
    }

    public void setProducts(List<OrderProduct> products) {
        this.products = products;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public BigDecimal getSavedTotalSum() {
        return savedTotalSum;
    }

    public void setSavedTotalSum(BigDecimal savedTotalSum) {
        this.savedTotalSum = savedTotalSum;
    }

    public BigDecimal getSavedTotalSumWithVatPercent() {
        return savedTotalSumWithVatPercent;
    }

    public void setSavedTotalSumWithVatPercent(BigDecimal savedTotalSumWithVatPercent) {
        this.savedTotalSumWithVatPercent = savedTotalSumWithVatPercent;
    }

    public boolean isInvoice() {
        return invoice;
    }

    public void setInvoice(boolean invoice) {
        this.invoice = invoice;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public boolean isCallCenter() {
        return callCenter;
    }

    public void setCallCenter(boolean requireUpdate) {
        this.callCenter = requireUpdate;
    }

    public SalesPoint getSalesPoint() {
        return salesPoint;
    }

    public void setSalesPoint(SalesPoint salesPoint) {
        this.salesPoint = salesPoint;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public void setSignatureUrl(String signatureUrl) {
        this.signatureUrl = signatureUrl;
    }

    public String getStockDocumentId() {
        return stockDocumentId;
    }

    public void setStockDocumentId(String stockDocumentId) {
        this.stockDocumentId = stockDocumentId;
    }

    public SmartLocation getLocation() {
        return location;
    }

    public void setLocation(SmartLocation location) {
        this.location = location;
    }

    /**
     * Adds each line's getTotalSum starting from BigDecimal.ZERO, so an order without lines totals
     * 0; reading through getProducts also creates the list if it was null.
     */
    public BigDecimal getTotalSum() {
        BigDecimal totalSum = BigDecimal.ZERO;
        for (OrderProduct product : getProducts()) {
            totalSum = totalSum.add(product.getTotalSum());
        }
        return totalSum;
    }

    /**
     * Same summation, using each line's getTotalSumWithVatPercent.
     */
    public BigDecimal getTotalSumWithVatPercent() {
        BigDecimal totalSum = BigDecimal.ZERO;
        for (OrderProduct product : getProducts()) {
            totalSum = totalSum.add(product.getTotalSumWithVatPercent());
        }
        return totalSum;
    }

    public List<String> getTransportTypes() {
        return transportTypes;
    }

    public void setTransportTypes(List<String> transportTypes) {
        this.transportTypes = transportTypes;
    }

    public List<String> getLoadingWarehouses() {
        return loadingWarehouses;
    }

    public void setLoadingWarehouses(List<String> loadingWarehouses) {
        this.loadingWarehouses = loadingWarehouses;
    }

    /**
     * Sums the undiscounted totals of lines whose active promotion id equals the promotion's id.
     * The candidate is looked up with equals rather than by productId, and if absent its own total
     * is added as though it were in the order. Example: lines with this active promotion worth 100
     * and 50 plus an absent candidate worth 30 give 180. A candidate that is present but has a
     * different or no active promotion adds nothing.
     */
    public BigDecimal getTotalSumWithoutDiscount(Promotion promotion, OrderProduct orderProduct) {
        BigDecimal totalSumWithoutDiscount = BigDecimal.ZERO;
        boolean found = false;
        for (OrderProduct productItem : getProducts()) {
            if (productItem.equals(orderProduct)) {
                found = true;
            }
            if (productItem.getActivePromotionId() != null
                    && productItem.getActivePromotionId().equals(promotion.getPromotionId())) {
                totalSumWithoutDiscount = totalSumWithoutDiscount.add(productItem.getTotalSumWithoutDiscount());
            }
        }

        if (!found) {
            totalSumWithoutDiscount = totalSumWithoutDiscount.add(orderProduct.getTotalSumWithoutDiscount());
        }

        return totalSumWithoutDiscount;
    }

    /**
     * Sums the quantities of all lines the promotion accepts. orderProduct's quantity is added
     * when it is missing by productId, or when it has no active promotion and the promotion does
     * not accept it. Example: eligible lines of 3 and 2, where the 2 is orderProduct without an
     * active promotion, give 3 + 2 = 5.
     */
    public BigDecimal getTotalQuantity(Promotion promotion, OrderProduct orderProduct) {
        BigDecimal totalQuantity = BigDecimal.ZERO;
        boolean found = false;
        for (OrderProduct productItem : getProducts()) {
            if (productItem.getProductId().equals(orderProduct.getProductId())) {
                found = true;
            }
            if (promotion.isAvailableForProduct(productItem)) {
                totalQuantity = totalQuantity.add(productItem.getQuantity());
            }
        }

        if (!found || (orderProduct.getActivePromotionId() == null && !promotion.isAvailableForProduct(orderProduct))) {
            totalQuantity = totalQuantity.add(orderProduct.getQuantity());
        }
        return totalQuantity;
    }

    /**
     * Like getTotalSumWithoutDiscount, but it picks lines with promotion.isAvailableForProduct and
     * finds the candidate by productId. Example: accepted lines worth 40 and 60 plus a candidate
     * with a new productId worth 25 give 125; if the productId is already listed, only the loop's
     * 100 counts.
     */
    public BigDecimal getTotalSumWithoutDiscountForAvailable(Promotion promotion, OrderProduct orderProduct) {
        BigDecimal totalSumWithoutDiscount = BigDecimal.ZERO;
        boolean found = false;
        for (OrderProduct productItem : getProducts()) {
            if (productItem.getProductId().equals(orderProduct.getProductId())) {
                found = true;
            }
            if (promotion.isAvailableForProduct(productItem)) {
                totalSumWithoutDiscount = totalSumWithoutDiscount.add(productItem.getTotalSumWithoutDiscount());
            }
        }

        if (!found) {
            totalSumWithoutDiscount = totalSumWithoutDiscount.add(orderProduct.getTotalSumWithoutDiscount());
        }
        return totalSumWithoutDiscount;
    }

    /**
     * Quantity counterpart of getTotalSumWithoutDiscountForAvailable. Unlike getTotalQuantity, it
     * adds the candidate's quantity only when its productId is absent.
     */
    public BigDecimal getTotalQuantityForAvailable(Promotion promotion, OrderProduct orderProduct) {
        BigDecimal totalQuantity = BigDecimal.ZERO;
        boolean found = false;
        for (OrderProduct productItem : getProducts()) {
            if (productItem.getProductId().equals(orderProduct.getProductId())) {
                found = true;
            }
            if (promotion.isAvailableForProduct(productItem)) {
                totalQuantity = totalQuantity.add(productItem.getQuantity());
            }
        }

        if (!found) {
            totalQuantity = totalQuantity.add(orderProduct.getQuantity());
        }
        return totalQuantity;
    }

    /**
     * True when any line has this promotion as its active promotion. isPromotionSelected reads
     * selectedPromotionId instead, and the two fields are checked independently.
     */
    public boolean isPromotionActivated(String promotionId) {
        for (OrderProduct productItem : getProducts()) {
            if (productItem.getActivePromotionId() != null && productItem.getActivePromotionId().equals(promotionId)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPromotionSelected(String promotionId) {
        for (OrderProduct productItem : getProducts()) {
            if (productItem.getSelectedPromotionId() != null && productItem.getSelectedPromotionId().equals(promotionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the larger of the remaining quantity allowance and the active promo product's
     * minimum quantity, each 0 when missing. The candidate's own quantity is added back so it is
     * not counted against itself. Example: limit 10 and accepted lines totalling 7, including the
     * candidate's 3, give 10 − 7 + 3 = 6; with a minimum of 2 the result is 6, and an allowance of
     * −1 would yield 2.
     */
    public BigDecimal getValidQuantityLimit(Promotion promotion, OrderProduct orderProduct) {
        PromoProduct activePromoProduct = promotion.getActivePromoProduct();
        BigDecimal limitMinQuantity = new BigDecimal(0);
        BigDecimal limitQuantity = new BigDecimal(0);
        BigDecimal allQuantity = new BigDecimal(0);
        // Any promotionLimit other than 1, or a null limitQuantity, leaves the allowance at 0, so
        // the result falls back to the minimum or to 0.
        if (promotion.getPromotionLimit() == 1) {
            if (promotion.getLimitQuantity() != null) {
                allQuantity = promotion.getLimitQuantity();
                limitQuantity = allQuantity.subtract(getTotalQuantityForAvailable(promotion, orderProduct))
                        .add(orderProduct.getQuantity());
            }
        }
        if (activePromoProduct != null && activePromoProduct.getMinQuantity() != null) {
            limitMinQuantity = activePromoProduct.getMinQuantity();
        }
        if (limitQuantity.compareTo(limitMinQuantity) <= 0) {
            return limitMinQuantity;
        } else {
            return limitQuantity;
        }
    }

    /**
     * Sum counterpart of getValidQuantityLimit, used only when getPromotionLimit() is 2 and
     * getLimitSum() is set. The allowance is the limit minus the undiscounted total of accepted
     * lines plus the candidate's own undiscounted total, raised to the active promo product's
     * minimum sum when that is larger. Example: limit 500 and accepted lines of 420, including the
     * candidate's 100, give 500 − 420 + 100 = 180.
     */
    public BigDecimal getValidSumLimit(Promotion promotion, OrderProduct orderProduct) {
        PromoProduct activePromoProduct = promotion.getActivePromoProduct();
        BigDecimal limitMinSum = new BigDecimal(0);
        BigDecimal limitSum = new BigDecimal(0);
        BigDecimal allSum = new BigDecimal(0);
        if (promotion.getPromotionLimit() == 2) {
            if (promotion.getLimitSum() != null) {
                allSum = promotion.getLimitSum();
                limitSum = allSum.subtract(getTotalSumWithoutDiscountForAvailable(promotion, orderProduct))
                        .add(orderProduct.getTotalSumWithoutDiscount());
            }
        }
        if (activePromoProduct != null && activePromoProduct.getMinSum() != null) {
            limitMinSum = activePromoProduct.getMinSum();
        }
        if (limitSum.compareTo(limitMinSum) <= 0) {
            return limitMinSum;
        } else {
            return limitSum;
        }
    }

    /**
     * Clears every line's response message. Iterates the products field directly rather than
     * getProducts, so it needs a non-null list.
     */
    public void removeResponseData() {
        for (OrderProduct orderProduct : products) {
            orderProduct.setResponseMessage(null);
        }
    }

    /**
     * Clears only messages equal to the given text; lines with other messages or none keep them.
     */
    public void removeResponseDataEqual(String equalsResponseMessage) {
        for (OrderProduct orderProduct : products) {
            if (orderProduct.getResponseMessage() != null
                    && orderProduct.getResponseMessage().equals(equalsResponseMessage)) {
                orderProduct.setResponseMessage(null);
            }
        }
    }

    /**
     * Factory for a new order: delivery is set to DateUtils.getTomorrowDate() instead of the
     * constructor's current time, and created is stamped now. State stays null, so the order
     * starts editable.
     */
    public static Order createOrder(SalesPoint salesPoint, Client client, String userId) {
        Order order = new Order();
        order.setSalesPoint(salesPoint);
        order.setClient(client);
        order.setUser(userId);
        order.setDelivery(DateUtils.getTomorrowDate());
        order.setCreated(new Date());
        return order;
    }

    public enum DeliveryType {
        DELIVER_TO_CUSTOMER,
        DELIVER_AGENT,
        RECLAIM_CLIENT
    }

    public enum State {
        NEW, SENDING, SENT, WARNING, SENDING_ERROR, WAITING_FOR_APPROVAL, REJECTED;

        /**
         * Maps names one by one with State.valueOf, keeping the input order. Names must match
         * constants exactly, case included, and a single unknown name throws
         * IllegalArgumentException for the whole call. Whatever Utils.isCollectionEmpty reports as
         * empty gives a new empty list.
         */
        public static ArrayList<State> castFromStrings(Collection<String> stringCollection) {
            if (Utils.isCollectionEmpty(stringCollection)) {
                return new ArrayList<>(0);
            } else {
                ArrayList<State> states = new ArrayList<>(stringCollection.size());
                for (String s : stringCollection) {
                    states.add(State.valueOf(s));
                }
                return states;
            }
        }
    }

    // Newest orders first (descending by last modification date)
    @Override
    public int compareTo(Order another) {
        // Reads lastModified of both orders without null checks, so sorting needs it set on every
        // order; equal timestamps compare as 0.
        return another.lastModified.compareTo(lastModified);
    }
}
