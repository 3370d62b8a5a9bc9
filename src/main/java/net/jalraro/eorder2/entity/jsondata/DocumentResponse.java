/*
 * Holds the server's reply to a sent document: status, messages, error details, per-line results,
 * remaining order sum and available credit. It also applies the line results to local data.
 * getStock turns the lines into Stock entries, with warehouse ids looked up through the stock DAO.
 * updateOrderData splits line messages between order products and stock products. Two further
 * methods copy line messages onto revaluation or return products by index. statusCode is kept out
 * of the JSON.
 */
package net.jalraro.eorder2.entity.jsondata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.entity.data.ReturnProduct;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.RevaluationProduct;
import net.jalraro.eorder2.entity.data.Stock;
import net.jalraro.eorder2.entity.data.StockDocument;
import net.jalraro.eorder2.entity.data.StockProduct;
import net.jalraro.eorder2.onlinedata.Error;
import net.jalraro.eorder2.util.StockProductUtils;
import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentResponse {

    /**
     * Only the status text STATUS_SUCCESS makes sentSuccessfully return true.
     */
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_ERROR = "error";

    public static final String ERROR_CODE_CLIENT_IS_BLOCKED = "client_is_blocked";
    public static final String ERROR_CODE_CREDIT_LIMIT_EXCEEDED = "credit_limit_exceeded";
    public static final String ERROR_CODE_SMALL_ORDER_AMOUNT = "small_order_amount";

    private static final String JSON_FIELD_LINES = "lines";
    private static final String JSON_FIELD_STATUS = "status";
    private static final String JSON_FIELD_MESSAGE = "message";
    private static final String JSON_FIELD_ERROR = "error";
    private static final String JSON_FIELD_ORDER_LEFT_SUM = "orderleftsum";
    private static final String JSON_FIELD_AVAILABLE_CREDIT = "availablecredit";
    private static final String JSON_FIELD_ERROR_CODE = "errorcode";

    @JsonProperty(JSON_FIELD_LINES)
    public List<OrderLineResponse> lines;
    @JsonProperty(JSON_FIELD_STATUS)
    public String status;
    @JsonProperty(JSON_FIELD_MESSAGE)
    public String message;
    @JsonProperty(JSON_FIELD_ERROR)
    public Error error;
    @JsonProperty(JSON_FIELD_ORDER_LEFT_SUM)
    public BigDecimal orderLeftSum;
    @JsonProperty(JSON_FIELD_ERROR_CODE)
    public String errorCode;
    @JsonProperty(JSON_FIELD_AVAILABLE_CREDIT)
    public BigDecimal availableCredit;

    /**
     * Ignored by Jackson, so it never comes from or goes into the response body.
     */
    @JsonIgnore
    public int statusCode;

    @JsonIgnore
    public String getErrorMessage() {
        if (!Utils.isStringEmpty(this.message)) {
            return this.message;
        } else {
            if (this.error != null && this.error.message != null) {
                return this.error.message;
            }
        }
        return null;
    }

    @JsonIgnore
    public boolean sentSuccessfully() {
        if (this.status == null) {
            return false;
        } else if (this.status.equals(STATUS_SUCCESS)) {
            return true;
        }
        return false;
    }

    @JsonIgnore
    public List<Stock> getStock(Order orderDocument, SalesApplication eOrderApplication) {
        HashMap<String, Stock> stock = new HashMap<>();
        if (this.lines != null) {
            for (OrderLineResponse line : this.lines) {
                if (line.line >= orderDocument.getProducts().size()) {
                    // line number outside the order products
                    continue;
                }
                if (line.stock == null) {
                    // value not provided
                    continue;
                }
                OrderProduct product = orderDocument.getProducts().get(line.line);
                stock.put(product.getProductId(), new Stock(product.getProductId(), line.stock));
            }
        }
        if (!Utils.isMapEmpty(stock)) {
            final Map<String, String> productIdWarehouseIdMap = eOrderApplication.getObjectManager().getHelper().getStockDao().readProductWarehouses(stock.keySet(), orderDocument.getPriceListId());
            for (Map.Entry<String, Stock> entry : stock.entrySet()) {
                entry.getValue().warehouseId = productIdWarehouseIdMap.get(entry.getKey());
            }
        }
        return new ArrayList<>(stock.values());
    }

    @JsonIgnore
    public void updateOrderData(Order orderDocument, StockDocument stockDocument) {
        if (Utils.isCollectionEmpty(lines)) {
            return;
        }
        // Map from product id to stock product, used to pass an order line's message to the
        // matching stock product.
        Map<String, StockProduct> productIdSalesProductMap = StockProductUtils.makeStockProductsMap(stockDocument.getStockProducts());
        // first process errors that relate to order lines
        // and collect all other errors
        List<OrderLineResponse> stockProductErrors = new ArrayList<>();
        for (OrderLineResponse lineResponse : lines) {
            if (lineResponse.line < orderDocument.getProducts().size()) {
                // message relates to order product
                OrderProduct orderProduct = orderDocument.getProducts().get(lineResponse.line);
                // set message to the order document
                orderProduct.setResponseMessage(lineResponse.message);
                // The message is compared by exact text with MESSAGE_NO_STOCK.
                if (!lineResponse.message.equals(OrderLineResponse.MESSAGE_NO_STOCK)) {
                    // "No stock" is not passed on to the stock product
                    StockProduct stockProduct = productIdSalesProductMap.get(orderProduct.getProductId());
                    if (stockProduct != null) {
                        // assign error to corresponding sales document item
                        stockProduct.setErrorMessage(lineResponse.message);
                    }
                }
            } else {
                // message relates to sales product
                stockProductErrors.add(lineResponse);
            }
        }
        // numbering of errors for stock products includes order lines,
        // but numbering of the corresponding sales products does not account for order products
        int stockProductShift =
                stockDocument.getStockProducts().size() - getStockProductsThatHasNoOrderProducts(orderDocument.getProducts(), stockDocument.getStockProducts()).size();
        for (OrderLineResponse responseLine : stockProductErrors) {
            // adjust the line number of the error to the actual index of sales product in the corresponding list collection
            StockProduct stockProduct = stockDocument.getStockProducts().get(responseLine.line + stockProductShift - orderDocument.getProducts().size());
            stockProduct.setErrorMessage(responseLine.message);
        }
    }

    @JsonIgnore
    private List<StockProduct> getStockProductsThatHasNoOrderProducts(List<OrderProduct> orderProducts, List<StockProduct> stockProducts) {
        if (Utils.isCollectionEmpty(stockProducts)) {
            return new ArrayList<>(0);
        }
        // keep only stock products whose product id is not among the order products
        List<String> orderProductIds = OrderProduct.generateProductIdsList(orderProducts);
        List<StockProduct> result = new ArrayList<>(stockProducts);
        Iterator<StockProduct> iterator = result.iterator();
        while (iterator.hasNext()) {
            StockProduct stockProduct = iterator.next();
            if (orderProductIds.contains(stockProduct.getProductId())) {
                iterator.remove();
            }
        }
        return result;
    }

    @JsonIgnore
    public void setErrorMessagesForRevaluationDocumentProducts(RevaluationDocument revaluationDocument) {
        if (this.lines != null) {
            for (OrderLineResponse line : this.lines) {
                RevaluationProduct product = revaluationDocument.getProducts().get(line.line);
                product.setErrorMessage(line.message);
            }
        }
    }

    @JsonIgnore
    public void setErrorMessagesForReturnDocumentProducts(ReturnDocument returnDocument) {
        if (this.lines != null) {
            for (OrderLineResponse line : this.lines) {
                ReturnProduct product = returnDocument.getProducts().get(line.line);
                product.setErrorMessage(line.message);
            }
        }
    }
}
