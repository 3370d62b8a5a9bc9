/*
 * Stores and loads sales orders in the SQLite orders table, together with their linked rows:
 * statuses, order products, order prices, order-to-product links, document details and stock
 * documents. Two statements are compiled once and reused. The plain insert writes a new order
 * header. The insert-or-replace rewrites an existing header after updateOrder has deleted and
 * re-created all of its child rows. Reads first rebuild an Order from its orders row, then
 * readOrder joins its products with prices and price-list data. cloneOrder, splitOrder and
 * deleteOrder combine these calls inside one outer write transaction, so the nested transactions
 * opened by createOrder and updateOrder join it and commit or roll back with it.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.cursor.DocumentDetailsCursorWrapper;
import net.jalraro.eorder2.data.cursor.OrderCursorWrapper;
import net.jalraro.eorder2.data.cursor.OrderPriceCursorWrapper;
import net.jalraro.eorder2.data.cursor.OrderProductCursorWrapper;
import net.jalraro.eorder2.data.cursor.PriceListProductCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.OrderTable;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderPrice;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.OrderStatus;
import net.jalraro.eorder2.entity.data.PackSize;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.data.StockProduct;
import net.jalraro.eorder2.exception.DocumentRecreationException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.OrderUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ValidPromotionFinder;

/**
 * Writes go through dbw and most reads through dbr; a few reads use dbw so that they see rows
 * written earlier in the same transaction.
 */
public class OrderDao extends BaseDocumentDao implements OrderTable {

    private static final String LOG_TAG = OrderDao.class.getSimpleName();

    /**
     * Position in this array is the 1-based bind index used by createOrderObject: unique_id is 1,
     * location is 18, sendtocreditdepartment is 19 and visitid is 25. Reordering or inserting a
     * name shifts every later index, so the binds must change with it.
     */
    private final String[] COLUMNS_FOR_INSERT_STATEMENT = {"unique_id", "user",
            "stock_document_id", "call_center", "client_order_id",
            "delivery", "delivery_type", "invoice",
            "last_modified", "note", "state",
            "total_sum", "salespoint_id", "client",
            "salespoint", "pricelistid", "divisionid", "location",
            "sendtocreditdepartment", "takemoney",
            "transporttypes", "loadingwarehouses", "createdate", "createlocation", "visitid"};
    /**
     * Bind order for replaceOrderObject, 27 columns. It adds signature_location and signature_url
     * at 14 and 15, so from client onward each index is two higher than in the insert list; for
     * example client is 16 here and 14 there.
     */
    private final String[] COLUMNS_FOR_REPLACE_STATEMENT = {"unique_id", "user",
            "stock_document_id", "call_center", "client_order_id",
            "delivery", "delivery_type", "invoice",
            "last_modified", "note", "state",
            "total_sum", "salespoint_id", "signature_location", "signature_url", "client",
            "salespoint", "pricelistid", "divisionid", "location", "sendtocreditdepartment"
            , "takemoney", "transporttypes", "loadingwarehouses", "createdate", "createlocation", "visitid"};


    /**
     * Obtained from dbHelper once at construction. State changes, creation, updates and deletion
     * of orders are mirrored into it so that the document details row matches the orders row.
     */
    private final DocumentDetailsDao documentDetailsDao;

    public OrderDao(DbHelper dbHelper) {
        super(dbHelper);
        this.documentDetailsDao = dbHelper.getDocumentDetailsDao();
        // Both statements are compiled against dbw and then reused for every write. Each write
        // method therefore clears old bindings before binding new values.
        compileInsertStatement();
        compileReplaceStatement();
    }

    /**
     * Updates the orders row and the document details state in one transaction. If
     * updateDocumentState throws, the orders update is rolled back too. The state is stored as its
     * toString form, the same form that the insert and replace statements bind.
     */
    public void changeOrderState(String documentId, Order.State state) {
        dbw.beginTransactionNonExclusive();
        try {
            dbw.execSQL("UPDATE orders SET state = ? WHERE unique_id = ? ", new String[]{state.toString(), documentId});
            documentDetailsDao.updateDocumentState(documentId, state);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * A null location, or one that fails to serialize, is stored as an empty string rather than
     * NULL. The failure is only reported to CrashReporter.
     */
    public void updateLocation(String documentId, SmartLocation location) {
        String locationJson = "";
        if (location != null) {
            try {
                locationJson = Utils.getObjectMapper().writeValueAsString(location);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
        dbw.execSQL("UPDATE orders SET location = ? WHERE unique_id = ? ", new String[]{locationJson, documentId});
    }

    /**
     * The column name is put straight into the SQL text, so it must be an actual column of orders;
     * only the id is bound. Returns null when no row matches, and getString also yields null when
     * the column holds SQL NULL.
     */
    public String readColumn(String documentId, String column) {
        String sql = "SELECT " + column + " FROM orders WHERE unique_id = ?";
        // Concatenating with an empty string turns a null id into the text "null", so the argument
        // array never contains null.
        Cursor cursor = dbr.rawQuery(sql, new String[]{"" + documentId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Existence check keyed only on unique_id, delegated to DataBaseUtils with a one-entry where
     * map.
     */
    public boolean isOrderDocumentExists(String orderId) {
        Map<String, String> whereMap = new HashMap<>(1);
        whereMap.put("unique_id", orderId);
        return DataBaseUtils.isRowExists(dbr, "orders", whereMap);
    }

    /**
     * Null or empty ids short-circuit to false without querying. Otherwise the result is true only
     * when a row exists and its stored state parses to SENT; a missing row or an unreadable state
     * gives false.
     */
    public boolean isOrderSent(String orderId) {
        if (Utils.isStringEmpty(orderId)) {
            return false;
        }

        String query = "SELECT state FROM orders WHERE unique_id = ?";
        Cursor c = dbr.rawQuery(query, new String[]{orderId});
        OrderCursorWrapper cursorWrapper = new OrderCursorWrapper(c);
        try {
            if (!cursorWrapper.moveToFirst() || cursorWrapper.getOrderState() == null) {
                return false;
            }
            return cursorWrapper.getOrderState() == Order.State.SENT;
        } finally {
            cursorWrapper.close();
        }
    }

    /**
     * Returns true if order document contains some data (at least one item in order document details or stock document products)
     */
    public boolean isOrderDocumentContainsSomeData(String documentId) {
        // The inner join drops orders that have no document_details row. For those, no row comes
        // back, the sku count stays 0 and stockDocumentId stays an empty string.
        String query = "SELECT dd.sku, o.stock_document_id FROM orders o "
                + "INNER JOIN document_details dd ON (dd.document_id = o.unique_id) "
                + "WHERE unique_id = ?";

        Cursor c = dbr.rawQuery(query, new String[]{documentId});
        OrderCursorWrapper cursorWrapper = new OrderCursorWrapper(c);
        // Both wrappers sit on the same cursor, so they read columns of the same current row.
        // Closing cursorWrapper closes the underlying cursor for both.
        DocumentDetailsCursorWrapper documentDetailsWrapper = new DocumentDetailsCursorWrapper(cursorWrapper);

        int skuLikeCount = 0;
        String stockDocumentId = "";

        try {
            if (cursorWrapper.moveToFirst()) {
                // Only the first joined row is read. Its sku value is taken as a count: for
                // example, sku 0 plus a stock document with 2 products gives 2, so the method
                // returns true.
                skuLikeCount = documentDetailsWrapper.getSku();
                stockDocumentId = cursorWrapper.getStockDocumentId();
            }
        } finally {
            cursorWrapper.close();
        }

        // The stock document lookup runs after the cursor is closed and uses the id taken from the
        // orders row, or the empty default.
        StockDocument stockDocument = dbHelper.getStockDocumentDao().readStockDocument(stockDocumentId);
        int stockDocumentProductsCount = stockDocument != null ? stockDocument.getStockProducts().size() : 0;
        return (skuLikeCount + stockDocumentProductsCount) != 0;
    }

    /**
     * Loads the header through readOrderObject and returns null if no row exists. Only then does
     * it query the product lines, because the join needs the order's price list id.
     */
    public Order readOrder(String orderId) {
        Order order = readOrderObject(orderId);
        if (order == null) {
            return null;
        }
        // Lines are reached through the order_order_product link table, and each must have an
        // order_price row. The left join keeps lines whose product is not in the order's price
        // list; their price-list fields then read as null.
        String QUERY = "SELECT p.order_product_id, p.product_id, p.barcode, p.suppliercode, " +
                "p.vendor, p.relativecoefficient, p.relativeunit, p.unit, p.name, p.vat_percent, p.product_discount, p.total_sum, p.comment, p.active_promotion_id, " +
                "p.promotion_type, p.selected_promotion_id, p.action_price, "
                + " p.product_quantity, p.checked_pack_size_value " + ", p.resp_message, p.agentprice, "
                + " op.order_price_id , op.sell_quantity, op.price,  "
                + " plp.min_order_quantity, plp.packsizes, plp.bottomprice, plp.checkstock, plp.subpricelistcode"
                + " FROM "

                + " order_product p INNER JOIN order_order_product"
                + " oop ON(oop.order_product_id=p.order_product_id)"
                + " INNER JOIN order_price"
                + " op ON(op.order_price_id=p.order_price_id)"
                + " LEFT JOIN pricelistproducts plp ON "
                + "(plp.product_id=p.product_id AND plp.pricelist_id = ?)"

                + " WHERE oop.document_id= ?";

        // The arguments follow placeholder order: the price list id fills the placeholder in the
        // LEFT JOIN condition, which comes before the document id in WHERE.
        Cursor c = dbw.rawQuery(QUERY, new String[]{order.getPriceListId(), order.getDocumentId()});
        // The three wrappers share cursor c. Moving orderProductCursorWrapper moves all of them,
        // and closing it in finally closes c.
        OrderProductCursorWrapper orderProductCursorWrapper = new OrderProductCursorWrapper(c);
        OrderPriceCursorWrapper orderPriceCursorWrapper = new OrderPriceCursorWrapper(c);
        PriceListProductCursorWrapper priceListProductCursorWrapper = new PriceListProductCursorWrapper(c);
        List<OrderProduct> products = new ArrayList<>();
        try {
            if (orderProductCursorWrapper.moveToFirst()) {
                do {
                    OrderProduct orderProduct = new OrderProduct();
                    orderProduct.setOrderProductId(orderProductCursorWrapper.getOrderProductId());
                    orderProduct.setProductId(orderProductCursorWrapper.getProductId());
                    orderProduct.setBarcode(orderProductCursorWrapper.getBarcode());
                    orderProduct.setUnit(orderProductCursorWrapper.getUnit());
                    orderProduct.setName(orderProductCursorWrapper.getName());
                    orderProduct.setVatPercent(orderProductCursorWrapper.getVatPercent());
                    orderProduct.setDiscountWithoutRefresh(orderProductCursorWrapper.getDiscount());
                    orderProduct.setTotalSum(orderProductCursorWrapper.getTotalSum());
                    orderProduct.setComment(orderProductCursorWrapper.getComment());
                    orderProduct.setActivePromotionId(orderProductCursorWrapper.getActivePromotionId());
                    orderProduct.setPromotionType(orderProductCursorWrapper.getPromotionType());
                    orderProduct.setSelectedPromotionId(orderProductCursorWrapper.getSelectedPromotionId());
                    orderProduct.setActionPrice(orderProductCursorWrapper.getActionPrice());

                    orderProduct.setPureQuantity(orderProductCursorWrapper.getQuantity());
                    orderProduct.setResponseMessage(orderProductCursorWrapper.getResponseMessage());
                    orderProduct.setAgentPrice(orderProductCursorWrapper.getAgentPrice());
                    orderProduct.setSupplierCode(orderProductCursorWrapper.getSupplierCode());
                    orderProduct.setVendor(orderProductCursorWrapper.getVendor());
                    orderProduct.setRelativeCoefficient(orderProductCursorWrapper.getRelativeCoefficient());
                    orderProduct.setRelativeUnit(orderProductCursorWrapper.getRelativeUnit());

                    OrderPrice orderPrice = new OrderPrice();
                    orderPrice.setOrderPriceId(orderPriceCursorWrapper.getOrderPriceId());
                    orderPrice.setSellQuantity(orderPriceCursorWrapper.getSellQuantity());
                    orderPrice.setPrice(orderPriceCursorWrapper.getPrice());

                    PriceListProduct priceListProduct = new PriceListProduct();
                    priceListProduct.setMinOrderQuantity(priceListProductCursorWrapper.getMinOrderQuantity());
                    priceListProduct.setPackSizes(priceListProductCursorWrapper.getPackSizes());
                    priceListProduct.setBottomPrice(priceListProductCursorWrapper.getBottomPrice());
                    priceListProduct.setCheckStock(priceListProductCursorWrapper.isCheckStock());
                    priceListProduct.setSubPriceListCode(priceListProductCursorWrapper.getSubPriceListCode());

                    // The price-list product, whose pack sizes come from plp.packsizes, and the
                    // order price are attached before checkPackSizeByValue runs on the stored
                    // checked pack size value.
                    orderProduct.setPriceListProduct(priceListProduct);

                    orderProduct.setPriceInList(orderPrice);
                    orderProduct.checkPackSizeByValue(orderProductCursorWrapper.getCheckedPackSizeValue());
                    products.add(orderProduct);
                } while (orderProductCursorWrapper.moveToNext());
            }
        } finally {
            orderProductCursorWrapper.close();
        }
        order.setProducts(products);
        return order;
    }

    /**
     * Always assigns a fresh UUID, replacing any id the object already has, and forces state NEW
     * and last modified to now. Only the header and document details are written; callers that
     * need product lines follow up with updateOrder.
     */
    public void createOrder(Order order) {
        dbw.beginTransactionNonExclusive();
        try {
            // The application context must be a SalesApplication, because the UUID generator is
            // obtained from it.
            String newId = UUIDGenerator.getInstance(((SalesApplication) dbHelper.getContext().getApplicationContext())).generateStringUUID();
            order.setLastModified(new Date());
            order.setDocumentId(newId);
            order.setState(Order.State.NEW);

            createOrderObject(order);

            documentDetailsDao.insertOrReplace(OrderUtils.makeDocumentDetails(order, getUserId()));

            // The sales point must be set on the order; its id is used here and also bound as
            // salespoint_id in createOrderObject.
            documentCreated(order.getSalesPoint().getSalesPointId());

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Builds a new NEW order from an existing one, using current catalog data instead of the
     * stored lines. It returns the re-read copy. Any DocumentRecreationException is thrown before
     * setTransactionSuccessful, so the header that createOrder inserted is rolled back with the
     * outer transaction.
     */
    public Order cloneOrder(String orderId) throws DocumentRecreationException {
        dbw.beginTransactionNonExclusive();
        try {
            // The order is read twice. cloneOrder is changed and saved under a new id, while
            // oldOrder keeps the source values and lines that are copied back later.
            Order cloneOrder = readOrder(orderId);
            Order oldOrder = readOrder(orderId);
            // The sales point is re-read from its own table rather than taken from the JSON stored
            // on the order. The clone is refused if the sales point or its client no longer
            // exists, or if the source has no division id.
            SalesPoint salesPoint = dbHelper.getSalesPointDao().readSalesPoint(cloneOrder.getSalesPoint().getSalesPointId());
            if (salesPoint == null) {
                throw new DocumentRecreationException(DocumentRecreationException.ExceptionType.NO_SALESPOINT);
            }

            Client client = dbHelper.getClientDao().readClientBySalesPointId(salesPoint.getSalesPointId());
            if (client == null) {
                throw new DocumentRecreationException(DocumentRecreationException.ExceptionType.NO_CLIENT);
            }
            if (Utils.isStringEmpty(oldOrder.getDivisionId())) {
                throw new DocumentRecreationException(DocumentRecreationException.ExceptionType.UNKNOWN);
            }

            salesPoint.setClient(client);
            cloneOrder.setPriceListId(oldOrder.getPriceListId());
            cloneOrder.setSalesPoint(salesPoint);
            cloneOrder.setClient(client);
            cloneOrder.setState(Order.State.NEW);
            cloneOrder.setLastModified(new Date());
            cloneOrder.setClientOrderId(null);
            cloneOrder.setNote(null);
            cloneOrder.setStockDocumentId(null);
            cloneOrder.setSignatureUrl(null);
            cloneOrder.setSignatureLocation(null);
            cloneOrder.setLocation(null);
            cloneOrder.setSendToCreditDepartment(false);
            cloneOrder.setCreated(new Date());
            cloneOrder.setCreateLocation(null);
            cloneOrder.setVisitId(dbHelper.getVisitDocumentDao().getVisitDocumentId(cloneOrder.getSalesPoint().getSalesPointId(), false));
            Date deliveryDay = cloneOrder.getDelivery();
            // A delivery date earlier than the current moment is replaced with tomorrow. For
            // example, a source delivered yesterday, or earlier today, gets tomorrow; a future
            // date is kept as it is.
            deliveryDay = (deliveryDay.compareTo(new Date()) < 0) ? DateUtils.getTomorrowDate() : deliveryDay;
            cloneOrder.setDelivery(deliveryDay);
            // Lines are emptied before createOrder. createOrder assigns the new document id, which
            // the later updateOrder and the returned re-read use.
            cloneOrder.getProducts().clear();

            createOrder(cloneOrder);

            Product product;
            OrderProduct newProduct;
            // Each source line is rebuilt from the catalog product for the clone's price list,
            // with its current stock. A product missing from the catalog aborts the whole clone.
            for (OrderProduct orderProduct : oldOrder.getProducts()) {
                product = dbHelper.getProductDao().readProductWithPriceListProductAndMinQntPrice(orderProduct.getProductId(), cloneOrder.getPriceListId());
                if (product == null) {
                    throw new DocumentRecreationException(DocumentRecreationException.ExceptionType.NO_PRODUCT);
                }

                BigDecimal stock = dbHelper.getStockDao().readStock(cloneOrder.getPriceListId(), product.getProductId());
                product.setStock(stock);
                newProduct = new OrderProduct(product);
                cloneOrder.getProducts().add(newProduct);
            }

            // Prices, categories and promotions are loaded in bulk for all rebuilt lines. The
            // product id list is built once and used for both prices and promotions.
            PriceDao priceDao = dbHelper.getPriceDao();
            List<String> productIds = AbsProduct.generateProductIdsList(cloneOrder.getProducts());
            HashMap<String, List<Price>> productIdPricesMap = priceDao.readPricesForProducts(productIds, cloneOrder.getPriceListId());
            priceDao.mapProductsWithPrices(cloneOrder.getProducts(), productIdPricesMap);

            CategoryDao categoryDao = dbHelper.getCategoryDao();
            categoryDao.readCategoryIdsForProducts(cloneOrder.getProducts());

            List<Promotion> promotions = dbHelper.getPromotionDao().readPromotionsForProducts(productIds, cloneOrder.getSalesPoint().getSalesPointId(),
                    cloneOrder.getPriceListId(), Promotion.PROMO_TYPES_OPERATING_LIST);
            dbHelper.getPromotionDao().mapPromotionsWithProducts(promotions, cloneOrder.getProducts());

            // Source lines are matched to rebuilt lines by product id, so quantity, promotion
            // choices and discount carry over. The agent price is cleared on every line.
            Map<String, OrderProduct> oldProductsMap = AbsProduct.generateProductsMap(oldOrder.getProducts());
            OrderProduct oldOrderProduct;
            for (OrderProduct orderProduct : cloneOrder.getProducts()) {
                oldOrderProduct = oldProductsMap.get(orderProduct.getProductId());

                orderProduct.setOrder(cloneOrder);
                orderProduct.enableAgentPromotionsByConfSalesPoints();
                orderProduct.setQuantity(oldOrderProduct.getQuantity());
                orderProduct.setActivePromotionId(oldOrderProduct.getActivePromotionId());
                orderProduct.setSelectedPromotionId(oldOrderProduct.getSelectedPromotionId());
                orderProduct.setDiscount(oldOrderProduct.getDiscount());
                orderProduct.setAgentPrice(null);
                orderProduct.setValidPromotionFinder(new ValidPromotionFinder(cloneOrder, orderProduct));
            }

            // updateOrder writes the lines and replaces the header. The order is then read back so
            // the caller receives exactly what was stored.
            updateOrder(cloneOrder);
            Order createdOrder = readOrder(cloneOrder.getDocumentId());
            dbw.setTransactionSuccessful();
            return createdOrder;
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Changes only signature_url and leaves signature_location as it is.
     */
    public void updateSignatureUrl(String orderId, String signatureUrl) {
        dbw.execSQL("UPDATE orders SET signature_url = ? WHERE unique_id = ?", new String[]{signatureUrl, orderId});

    }

    /**
     * Sets both signature columns in one statement, with arguments in placeholder order: url,
     * location, then id.
     */
    public void updateSignatureUrl(String orderId, String signatureUrl, String signatureLocation) {
        dbw.execSQL("UPDATE orders SET signature_url = ?, "
                        + "signature_location = ? WHERE "
                        + "unique_id = ?",
                new String[]{signatureUrl, signatureLocation, orderId});
    }

    /**
     * Same JSON handling as updateLocation, but for createlocation: null or unserializable values
     * are stored as an empty string, which getCreateLocation reads back as null.
     */
    public void updateOrderCreateLocation(String orderId, SmartLocation createLocation) {
        String locationJson = "";
        if (createLocation != null) {
            try {
                locationJson = Utils.getObjectMapper().writeValueAsString(createLocation);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        dbw.execSQL("UPDATE orders SET createlocation = ? WHERE unique_id = ? ", new String[]{locationJson, orderId});
    }

    /**
     * Non-batch update: stamps last modified with the current time and rewrites document details.
     */
    public void updateOrder(Order order) {
        updateOrder(order, false);
    }

    /**
     * Rewrites order with its statuses, products and prices
     *
     * @param order
     * @param isBatch if true keeps last modified date and skips document details
     */
    public void updateOrder(Order order, boolean isBatch) {
        OrderStatusDao orderStatusDao = dbHelper.getOrderStatusDao();
        OrderProductDao orderProductDao = dbHelper.getOrderProductDao();
        OrderOrderProductOrmDao orderOrderProductDao = dbHelper.getOrderOrderProductDao();
        OrderPriceDao orderPriceDao = dbHelper.getOrderPriceDao();

        dbw.beginTransactionNonExclusive();
        try {
            // delete all order data (orderStatuses, orderProducts, orderPrices, orderOrderProduct)
            orderStatusDao.deleteOrderStatusesForOrderId(order.getDocumentId());
            orderPriceDao.deleteOrderPricesForOrderId(order.getDocumentId());
            orderProductDao.deleteOrderProductsByOrderId(order.getDocumentId());
            orderOrderProductDao.deleteOrderOrderProductsByOrderId(order.getDocumentId());
            // create order;
            order.setSavedTotalSum(order.getTotalSum());
            order.setSavedTotalSumWithVatPercent(order.getTotalSumWithVatPercent());
            if (!isBatch) {
                order.setLastModified(new Date());
            }
            // The replace statement writes NULL for an unset create location, so a stored value is
            // read back first and kept when the object has none.
            if (order.getCreateLocation() == null) {
                SmartLocation createLocation = getCreateLocation(order.getDocumentId());
                if (createLocation != null) {
                    order.setCreateLocation(createLocation);
                }
            }
            replaceOrderObject(order);

            // Batch writes skip document details entirely.
            if (!isBatch) {
                documentDetailsDao.insertOrReplace(OrderUtils.makeDocumentDetails(order, getUserId()), isBatch);
            }

            // create order statuses
            for (OrderStatus orderStatus : order.getStatuses()) {
                // Statuses missing a document id, key or value are not written.
                if (orderStatus.getDocumentId() != null && orderStatus.getKey() != null && orderStatus.getValue() != null) {
                    orderStatusDao.createOrderStatus(orderStatus);
                }
            }
            // create order products, order prices re create order order products
            for (OrderProduct orderProduct : order.getProducts()) {
                // The line total is normalized through the text produced by Utils formatPrice and
                // parsed back into a BigDecimal, so the stored sum has that formatting's
                // precision.
                orderProduct.setTotalSum(new BigDecimal(Utils.getInstance().formatPrice(orderProduct.getTotalSum())));
                // For each line the price row is written first, then the product, then the link
                // row. readOrder finds the line again only if all three exist and the product's
                // order price id matches the price row.
                orderPriceDao.createOrderPrice(orderProduct.getPriceInList());
                orderProductDao.createOrderProduct(orderProduct);
                orderOrderProductDao.createOrderOrderProductsForOrderId(order.getDocumentId(), orderProduct.getOrderProductId());
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns null for an empty id or when no orders row exists. It reads through dbw, so within a
     * transaction it sees uncommitted changes.
     */
    public Date readOrderLastModifiedDate(String orderId) {
        if (Utils.isStringEmpty(orderId)) {
            return null;
        }
        String query = "SELECT last_modified FROM orders WHERE unique_id = ?";
        Cursor c = dbw.rawQuery(query, new String[]{orderId});
        OrderCursorWrapper orderCursorWrapper = new OrderCursorWrapper(c);
        try {
            if (!orderCursorWrapper.moveToFirst()) {
                return null;
            }
            return orderCursorWrapper.getLastModifiedDate();
        } finally {
            orderCursorWrapper.close();
        }
    }

    /**
     * Returns null for a missing row, an empty column or JSON that fails to parse; parse failures
     * are reported to CrashReporter.
     */
    public SmartLocation getCreateLocation(String orderId) {
        String json = DataBaseUtils.readValue(dbr, "SELECT createlocation FROM orders WHERE unique_id = ? LIMIT 1", new String[]{orderId});
        if (Utils.isStringEmpty(json)) {
            return null;
        }
        try {
            return Utils.getObjectMapper().readValue(json, SmartLocation.class);
        } catch (IOException e) {
            CrashReporter.sendException(e);
        }

        return null;
    }

    /**
     * Deletes order with its products, prices, stock document, document details and signature image
     *
     * @param orderId
     */
    public void deleteOrder(final String orderId) {
        OrderProductDao orderProductDao = dbHelper.getOrderProductDao();
        OrderPriceDao orderPriceDao = dbHelper.getOrderPriceDao();
        OrderOrderProductOrmDao orderOrderProductDao = dbHelper.getOrderOrderProductDao();
        dbw.beginTransactionNonExclusive();
        try {
            // prepare SP data
            Order order = readOrderObject(orderId);
            if (order == null) {
                return;
            }
            String salesPointId = order.getSalesPoint().getSalesPointId();

            // read relevant  values
            Date orderLastModifiedDate = readOrderLastModifiedDate(orderId);
            String detailsColumnId = readColumn(orderId, "unique_id");
            String stockDocumentColumnId = readColumn(orderId, "stock_document_id");
            // read signature location
            String signatureLocation = readColumn(orderId, "signature_location");
            // The signature image file is removed right away. This happens outside the database
            // transaction, so a later rollback does not restore it.
            if (!Utils.isStringEmpty(signatureLocation)) {
                File signatureImage = new File(signatureLocation);
                if (signatureImage.exists()) {
                    signatureImage.delete();
                }
            }

            // Child rows are removed before the orders row itself. After that come the stock
            // document, the document details and the sales point bookkeeping.
            dbHelper.getOrderStatusDao().deleteOrderStatusesForOrderId(orderId);
            orderPriceDao.deleteOrderPricesForOrderId(orderId);
            orderProductDao.deleteOrderProductsByOrderId(orderId);
            orderOrderProductDao.deleteOrderOrderProductsByOrderId(orderId);
            // delete order
            deleteOrderObject(orderId);
            dbHelper.getStockDocumentDao().deleteStockDocument(stockDocumentColumnId);
            documentDetailsDao.deleteDocumentDetails(detailsColumnId);
            // update SP data
            documentDeleted(salesPointId, orderLastModifiedDate);
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Splits one order into two. originalOrder keeps its id, is reset to NEW and keeps the
     * quantities the stock can cover. order becomes a new document in state WARNING that holds
     * lines with error responses and the uncovered part of short lines.
     */
    public void splitOrder(String orderId) {
        dbw.beginTransactionNonExclusive();
        try {
            Order originalOrder = readOrder(orderId);
            Order order = readOrder(orderId);
            originalOrder.setState(Order.State.NEW);
            // Only order, the future new document, loses its stock document, signature and
            // location, because createOrder inserts it with whatever these fields hold.
            order.setLastModified(new Date());
            order.setStockDocumentId(null);
            order.setSignatureLocation(null);
            order.setSignatureUrl(null);
            order.setLocation(null);

            // Current stocks are attached to the new order's lines before the loop, because the No
            // stock branch compares them with quantities.
            List<String> productIdList = ProductUtils.generateProductIdsList(order.getProducts());
            Map<String, BigDecimal> productsStocks = dbHelper.getStockDao().readStockForProducts(order.getPriceListId(), productIdList);
            ProductUtils.setStocksForProducts(order.getProducts(), productsStocks);

            Iterator<OrderProduct> iterator = order.getProducts().iterator();
            OrderProduct originalProduct;
            BigDecimal stock;
            // originalProduct iterates the new order's lines and cloneOrderProduct is the matching
            // line in originalOrder. A line with no response message is removed from the new
            // order. A message other than "No stock" moves the line to the new order. A "No stock"
            // line with null stock, or with stock at least equal to the quantity, is removed from
            // the new order and stays in originalOrder.
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                } else {
                    originalProduct = iterator.next();

                    if (originalProduct.getResponseMessage() != null &&
                            originalProduct.getResponseMessage().length() != 0) {
                        if (!originalProduct.getResponseMessage().equals("No stock")) {
                            originalOrder.deleteProductById(originalProduct.getProductId());
                        } else {

                            stock = originalProduct.getStock();
                            if (stock != null) {
                                // When stock is below the ordered quantity and not zero,
                                // originalOrder keeps the stock amount in unit pack size and the
                                // new order gets the rest. For example, quantity 10 and stock 4
                                // leave 4 in originalOrder and 6 in the new order. With zero
                                // stock, the whole line moves to the new order.
                                if (stock.compareTo(originalProduct.getQuantity()) < 0) {
                                    if (stock.compareTo(BigDecimal.ZERO) != 0) {
                                        OrderProduct cloneOrderProduct = originalOrder.getProductById(originalProduct.getProductId());
                                        BigDecimal quantity = cloneOrderProduct.getQuantity();
                                        cloneOrderProduct.removePackSizes();
                                        cloneOrderProduct.addUnitPackSize();
                                        cloneOrderProduct.setQuantity(stock);
                                        // If setQuantity leaves more than the stock on the
                                        // originalOrder line, that line is removed from
                                        // originalOrder.
                                        if (cloneOrderProduct.getQuantity().compareTo(stock) > 0) {
                                            originalOrder.deleteProductById(originalProduct.getProductId());
                                        } else {
                                            originalProduct.removePackSizes();
                                            originalProduct.addUnitPackSize();
                                            originalProduct.setQuantity(quantity.subtract(cloneOrderProduct.getQuantity()));
                                        }
                                    } else {
                                        originalOrder.deleteProductById(originalProduct.getProductId());
                                    }
                                } else {
                                    iterator.remove();
                                }
                            } else {
                                iterator.remove();
                            }
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
            // createOrder inserts the new order as NEW with a fresh id. The WARNING state set next
            // is stored by the following updateOrder, which also rewrites document details.
            createOrder(order);
            order.setState(Order.State.WARNING);

            // Prices and promotions are reloaded for the remaining lines, and each line's price is
            // recalculated by quantity before the order is saved.
            List<String> productIds = new ArrayList<>();
            for (OrderProduct orderProduct : order.getProducts()) {
                productIds.add(orderProduct.getProductId());
                List<Price> prices = dbHelper.getPriceDao().readPrices(orderProduct.getProductId(), order.getPriceListId());
                orderProduct.setPrices(prices);
            }
            List<Promotion> promotions = dbHelper.getPromotionDao().readPromotionsForProducts(productIds,
                    order.getSalesPoint().getSalesPointId(), order.getPriceListId(), Promotion.PROMO_TYPES_OPERATING_LIST);
            dbHelper.getPromotionDao().mapPromotionsWithProducts(promotions, order.getProducts());

            for (OrderProduct orderProduct : order.getProducts()) {
                orderProduct.setOrder(order);
                orderProduct.refreshPriceByQuantity();
            }
            order.getTotalSum();
            PriceListProductDao priceListProductDao = dbHelper.getPriceListProductDao();
            // Pack sizes are read for the new order's product ids from the price list of
            // originalOrder; the same map is passed to mapProductsWithPackSizes again for
            // originalOrder's lines.
            HashMap<String, List<PackSize>> packSizesMap = priceListProductDao.readPackSizesForProducts(productIds, originalOrder.getPriceListId());
            priceListProductDao.mapProductsWithPackSizes(order.getProducts(), packSizesMap);
            updateOrder(order);

            // The same reload and recalculation is repeated for originalOrder. Its response data
            // is cleared before it is rewritten.
            productIds = new ArrayList<>();
            for (OrderProduct orderProduct : originalOrder.getProducts()) {
                productIds.add(orderProduct.getProductId());
                List<Price> prices = dbHelper.getPriceDao().readPrices(orderProduct.getProductId(), originalOrder.getPriceListId());
                orderProduct.setPrices(prices);
            }
            promotions = dbHelper.getPromotionDao().readPromotionsForProducts(productIds,
                    originalOrder.getSalesPoint().getSalesPointId(), originalOrder.getPriceListId(), Promotion.PROMO_TYPES_OPERATING_LIST);
            dbHelper.getPromotionDao().mapPromotionsWithProducts(promotions, originalOrder.getProducts());

            for (OrderProduct orderProduct : originalOrder.getProducts()) {
                orderProduct.setOrder(originalOrder);
                orderProduct.refreshPriceByQuantity();
            }
            originalOrder.getTotalSum();
            dbHelper.getPriceListProductDao().mapProductsWithPackSizes(originalOrder.getProducts(), packSizesMap);
            originalOrder.removeResponseData();
            updateOrder(originalOrder);

            // The original stock document is read twice under the same id. The copy gets a new
            // UUID and keeps only products that have an error message; the original keeps only
            // those without one.
            StockDocument originalStock = dbHelper.getStockDocumentDao().readStockDocument(originalOrder.getStockDocumentId());
            StockDocument clonedStock = dbHelper.getStockDocumentDao().readStockDocument(originalOrder.getStockDocumentId());
            String stockId = UUIDGenerator.getInstance(((SalesApplication) dbHelper.getContext().getApplicationContext())).generateStringUUID();
            clonedStock.setDocumentId(stockId);
            StockProduct stockProduct;
            for (Iterator<StockProduct> it = clonedStock.getStockProducts().iterator(); it.hasNext(); ) {
                stockProduct = it.next();

                if (Utils.isStringEmpty(stockProduct.getErrorMessage())) {
                    it.remove();
                }
            }
            // A failure to create the copied stock document is reported and not rethrown, so the
            // split still commits. The new order is still linked to the copy's id and saved a
            // second time.
            try {
                dbHelper.getStockDocumentDao().createStockDocument(clonedStock);
            } catch (DocumentRecreationException e) {
                e.printStackTrace();
                CrashReporter.sendException(e);
            }
            order.setStockDocumentId(clonedStock.getDocumentId());
            updateOrder(order);

            for (Iterator<StockProduct> it = originalStock.getStockProducts().iterator(); it.hasNext(); ) {
                stockProduct = it.next();

                if (!Utils.isStringEmpty(stockProduct.getErrorMessage())) {
                    it.remove();
                }
            }

            dbHelper.getStockDocumentDao().replaceStockDocument(originalStock);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Deletes only order object (row in orders table) no other records are removed
     *
     * @param orderId
     */
    public void deleteOrderObject(String orderId) {
        dbw.execSQL("DELETE FROM orders WHERE unique_id = ?", new String[]{"" + orderId});
    }

    /**
     * Maps every orders column onto a new Order and returns null when no row exists. The stored
     * total lands in savedTotalSum, and product lines are not loaded.
     */
    private Order readOrderObject(String orderId) {
        Cursor c = dbw.rawQuery("SELECT * FROM orders WHERE unique_id = ?", new String[]{orderId});
        OrderCursorWrapper orderCursorWrapper = new OrderCursorWrapper(c);
        try {
            if (!orderCursorWrapper.moveToFirst()) {
                return null;
            }
            Order order = new Order();
            order.setDocumentId(orderCursorWrapper.getDocumentId());
            order.setDivisionId(orderCursorWrapper.getDivisionId());
            order.setUser(orderCursorWrapper.getUserName());
            order.setStockDocumentId(orderCursorWrapper.getStockDocumentId());
            order.setCallCenter(orderCursorWrapper.isCallCenter());
            order.setClientOrderId(orderCursorWrapper.getClientNumber());
            order.setDelivery(orderCursorWrapper.getDeliveryDate());
            order.setDeliveryType(orderCursorWrapper.getDeliveryType());
            order.setInvoice(orderCursorWrapper.isInvoice());
            order.setLastModified(orderCursorWrapper.getLastModifiedDate());
            order.setNote(orderCursorWrapper.getNote());
            order.setState(orderCursorWrapper.getOrderState());
            order.setSavedTotalSum(orderCursorWrapper.getTotalSum());
            order.setSignatureLocation(orderCursorWrapper.getSignatureLocation());
            order.setSignatureUrl(orderCursorWrapper.getSignatureUrl());
            order.setClient(orderCursorWrapper.getClient());
            order.setSalesPoint(orderCursorWrapper.getSalesPoint());
            order.setPriceListId(orderCursorWrapper.getPriceListId());
            order.setLocation(orderCursorWrapper.getLocation());
            order.setSendToCreditDepartment(orderCursorWrapper.isSendToCreditDepartment());
            order.setTakeMoney(orderCursorWrapper.isTakeMoney());
            order.setTransportTypes(orderCursorWrapper.getTransportTypes());
            order.setLoadingWarehouses(orderCursorWrapper.getLoadingWarehouses());
            order.setCreated(orderCursorWrapper.getCreatedDate());
            order.setCreateLocation(orderCursorWrapper.getCreateLocation());
            order.setVisitId(orderCursorWrapper.getVisitId());
            return order;
        } finally {
            orderCursorWrapper.close();
        }
    }

    /**
     * Inserts or replaces given orders in batch mode, keeping their last modified dates
     *
     * @param orders Orders to be stored
     */
    public void createOrders(List<Order> orders) {
        dbw.beginTransactionNonExclusive();
        try {
            for (Order onlineOrder : orders) {
                updateOrder(onlineOrder, true);
            }
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Clearing the bindings first keeps values from the previous order out of this insert; each
     * parameter left unbound is stored as NULL. The sales point, price list id and division id are
     * bound without null checks, because bindString rejects null, so they must be set. A failure
     * to serialize client or sales point JSON is rethrown as a RuntimeException and aborts the
     * surrounding transaction.
     */
    private void createOrderObject(Order order) {
        insertStatement.clearBindings();

        if (order.getDocumentId() != null) {
            insertStatement.bindString(1, order.getDocumentId());
        }
        if (order.getUser() != null) {
            insertStatement.bindString(2, order.getUser());
        }
        if (order.getStockDocumentId() != null) {
            insertStatement.bindString(3, order.getStockDocumentId());
        }

        insertStatement.bindLong(4, ObjectConverter.booleanToLong(order.isCallCenter()));

        if (order.getClientOrderId() != null) {
            insertStatement.bindString(5, order.getClientOrderId());
        }
        if (order.getDelivery() != null) {
            insertStatement.bindLong(6, order.getDelivery().getTime());
        }
        if (order.getDeliveryType() != null) {
            insertStatement.bindString(7, order.getDeliveryType().toString());
        }
        insertStatement.bindLong(8, ObjectConverter.booleanToLong(order.isInvoice()));

        if (order.getLastModified() != null) {
            insertStatement.bindLong(9, order.getLastModified().getTime());
        }
        if (order.getNote() != null) {
            insertStatement.bindString(10, order.getNote());
        }
        if (order.getState() != null) {
            insertStatement.bindString(11, order.getState().toString());
        }
        if (order.getSavedTotalSum() != null) {
            insertStatement.bindString(12, order.getSavedTotalSum().toString());
        }
        insertStatement.bindString(13, order.getSalesPoint().getSalesPointId());
        try {
            insertStatement.bindString(14, Utils.getObjectMapper().writeValueAsString(order.getClient()));
            insertStatement.bindString(15, Utils.getObjectMapper().writeValueAsString(order.getSalesPoint()));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        insertStatement.bindString(16, order.getPriceListId());
        if (order.getSavedTotalSum() != null) {
            insertStatement.bindString(12, order.getSavedTotalSum().toString());
        }
        insertStatement.bindString(17, order.getDivisionId());
        // Bind 19 is sendtocreditdepartment and 18 is location, following the order of
        // COLUMNS_FOR_INSERT_STATEMENT rather than the order of these statements.
        insertStatement.bindLong(19, ObjectConverter.booleanToInt(order.isSendToCreditDepartment()));
        if (order.getLocation() != null) {
            try {
                insertStatement.bindString(18, Utils.getObjectMapper().writeValueAsString(order.getLocation()));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
        insertStatement.bindLong(20, ObjectConverter.booleanToLong(order.isTakeMoney()));


        // An empty or null collection is left unbound and stored as NULL; a serialization failure
        // is only reported and also leaves NULL.
        if (!Utils.isCollectionEmpty(order.getTransportTypes())) {
            String transportTypesJson;
            try {
                transportTypesJson = Utils.getObjectMapper().writeValueAsString(order.getTransportTypes());
                insertStatement.bindString(21, transportTypesJson);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
        if (!Utils.isCollectionEmpty(order.getLoadingWarehouses())) {
            String loadingWarehousesJson;
            try {
                loadingWarehousesJson = Utils.getObjectMapper().writeValueAsString(order.getLoadingWarehouses());
                insertStatement.bindString(22, loadingWarehousesJson);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);

            }
        }
        if (order.getCreated() != null) {
            insertStatement.bindLong(23, order.getCreated().getTime());
        }
        if (order.getCreateLocation() != null) {
            try {
                insertStatement.bindString(24, Utils.getObjectMapper().writeValueAsString(order.getCreateLocation()));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        // An empty visit id is stored as NULL rather than as an empty string.
        if (!StringUtils.isEmpty(order.getVisitId())) {
            insertStatement.bindString(25, order.getVisitId());
        }


        insertStatement.execute();
    }

    /**
     * Every column in COLUMNS_FOR_REPLACE_STATEMENT is written from this Order. A field left
     * unbound is stored as NULL and is not kept from the existing row, which is why updateOrder
     * restores the create location first. The document id, sales point and price list id must be
     * non-null.
     */
    private void replaceOrderObject(Order order) {
        insertOrReplaceStatement.clearBindings();

        insertOrReplaceStatement.bindString(1, order.getDocumentId());
        if (order.getUser() != null) {
            insertOrReplaceStatement.bindString(2, order.getUser());
        }
        if (order.getStockDocumentId() != null) {
            insertOrReplaceStatement.bindString(3, order.getStockDocumentId());
        }
        insertOrReplaceStatement.bindLong(4, ObjectConverter.booleanToLong(order.isCallCenter()));
        if (order.getClientOrderId() != null) {
            insertOrReplaceStatement.bindString(5, order.getClientOrderId());
        }
        if (order.getDelivery() != null) {
            insertOrReplaceStatement.bindLong(6, order.getDelivery().getTime());
        }
        if (order.getDeliveryType() != null) {
            insertOrReplaceStatement.bindString(7, order.getDeliveryType().toString());
        }
        insertOrReplaceStatement.bindLong(8, ObjectConverter.booleanToLong(order.isInvoice()));
        if (order.getLastModified() != null) {
            insertOrReplaceStatement.bindLong(9, order.getLastModified().getTime());
        }
        if (order.getNote() != null) {
            insertOrReplaceStatement.bindString(10, order.getNote());
        }
        if (order.getState() != null) {
            insertOrReplaceStatement.bindString(11, order.getState().toString());
        }
        if (order.getSavedTotalSum() != null) {
            insertOrReplaceStatement.bindString(12, order.getSavedTotalSum().toString());
        }
        insertOrReplaceStatement.bindString(13, order.getSalesPoint().getSalesPointId());
        // Empty signature strings are stored as NULL, the same as missing ones.
        if (!Utils.isStringEmpty(order.getSignatureLocation())) {
            insertOrReplaceStatement.bindString(14, order.getSignatureLocation());
        }
        if (!Utils.isStringEmpty(order.getSignatureUrl())) {
            insertOrReplaceStatement.bindString(15, order.getSignatureUrl());
        }

        try {
            insertOrReplaceStatement.bindString(16, Utils.getObjectMapper().writeValueAsString(order.getClient()));
            insertOrReplaceStatement.bindString(17, Utils.getObjectMapper().writeValueAsString(order.getSalesPoint()));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        insertOrReplaceStatement.bindString(18, order.getPriceListId());
        // Unlike the insert path, an empty division id is allowed here and stored as NULL.
        if (!Utils.isStringEmpty(order.getDivisionId())) {
            insertOrReplaceStatement.bindString(19, order.getDivisionId());
        }
        if (order.getLocation() != null) {
            try {
                insertOrReplaceStatement.bindString(20, Utils.getObjectMapper().writeValueAsString(order.getLocation()));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }


        insertOrReplaceStatement.bindLong(21, ObjectConverter.booleanToInt(order.isSendToCreditDepartment()));
        insertOrReplaceStatement.bindLong(22, ObjectConverter.booleanToInt(order.isTakeMoney()));

        if (!Utils.isCollectionEmpty(order.getTransportTypes())) {
            String transportTypesJson;
            try {
                transportTypesJson = Utils.getObjectMapper().writeValueAsString(order.getTransportTypes());
                insertOrReplaceStatement.bindString(23, transportTypesJson);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
        if (!Utils.isCollectionEmpty(order.getLoadingWarehouses())) {
            String loadingWarehousesJson;
            try {
                loadingWarehousesJson = Utils.getObjectMapper().writeValueAsString(order.getLoadingWarehouses());
                insertOrReplaceStatement.bindString(24, loadingWarehousesJson);
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }
        if (order.getCreated() != null) {
            insertOrReplaceStatement.bindLong(25, order.getCreated().getTime());
        }
        if (order.getCreateLocation() != null) {
            try {
                insertOrReplaceStatement.bindString(26, Utils.getObjectMapper().writeValueAsString(order.getCreateLocation()));
            } catch (JsonProcessingException e) {
                CrashReporter.sendException(e);
            }
        }

        if (!StringUtils.isEmpty(order.getVisitId())) {
            insertOrReplaceStatement.bindString(27, order.getVisitId());
        }



        insertOrReplaceStatement.execute();
    }

    /**
     * Both statements are shared by every call on this instance and compiled once in the
     * constructor; each use rebinds all values after clearing.
     */
    private SQLiteStatement insertStatement;
    private SQLiteStatement insertOrReplaceStatement;

    /**
     * The column array fixes the parameter positions that createOrderObject binds.
     */
    private void compileInsertStatement() {
        insertStatement = DataBaseUtils.makeInsertStatement(dbw, "orders", COLUMNS_FOR_INSERT_STATEMENT);
    }

    /**
     * The column array fixes the parameter positions that replaceOrderObject binds.
     */
    private void compileReplaceStatement() {
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "orders", COLUMNS_FOR_REPLACE_STATEMENT);
    }
}
