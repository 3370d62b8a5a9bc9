/*
 * Turns a RevaluationModel into a RevaluationDocument, wraps such a document as an
 * IDocumentDetails for list display, maps status strings to Order.State, and sums line prices.
 * makeRevaluationDocumentFromRevaluationModel is the entry point: it uses
 * getStateFromDocumentStatus for the state and lays out products in the same order as the model's
 * lines, because server error lines point at products by position. The adapter from
 * makeDocumentDetails reads the document at each call instead of copying values, so later changes
 * to the document show through. getSubTotalSum and getTotalSum share one rule for which lines
 * count and which price is used; only getTotalSum adds VAT.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.RevaluationModel;
import net.jalraro.eorder2.entity.data.RevaluationProduct;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.onlinedata.User;

public class RevaluationDocumentUtils {

    public static RevaluationDocument makeRevaluationDocumentFromRevaluationModel(RevaluationModel revaluationModel) {
        RevaluationDocument revaluationDocument = new RevaluationDocument();

        RevaluationDocument.RelationsLinksHolder relationsLinksHolder = new RevaluationDocument.RelationsLinksHolder();
        revaluationDocument.setRelationsLinksHolder(relationsLinksHolder);
        // Every field read through revaluationModel.origin requires origin to be non-null, or a
        // NullPointerException is thrown here.
        relationsLinksHolder.priceListId = revaluationModel.origin.priceListId;
        relationsLinksHolder.divisionId = revaluationModel.origin.divisionId;

        revaluationDocument.setDocumentId(revaluationModel.documentId);
        revaluationDocument.setDocumentState(getStateFromDocumentStatus(revaluationModel.documentStatus));
        revaluationDocument.setLastModifiedDate(revaluationModel.updated);
        revaluationDocument.setNote(revaluationModel.comment);
        revaluationDocument.setSignatureUrl(revaluationModel.origin.signatureUrl);
        revaluationDocument.setUserId(revaluationModel.userId);
        revaluationDocument.setRejectReason(revaluationModel.rejectReason);
        revaluationDocument.setSupervisors(revaluationModel.supervisors);
        revaluationDocument.setRevaluationReason(revaluationModel.origin.revaluationReason);
        revaluationDocument.setRevaluationReasonCode(revaluationModel.origin.revaluationReasonCode);
        // A document built from the model is flagged as already sent to the API.
        revaluationDocument.setSentToApi(true);

        // When origin carries no full sales point, a placeholder holding only the model's
        // salesPointId is used instead. The relations holder's id is read from whichever point was
        // picked, so the two always agree.
        SalesPoint point;
        if (null != revaluationModel.origin.salesPoint) {
            point = revaluationModel.origin.salesPoint;
        } else {
            point = new SalesPoint();
            point.setSalesPointId(revaluationModel.salesPointId);
        }
        relationsLinksHolder.salesPointId = point.getSalesPointId();
        revaluationDocument.setSalesPoint(point);

        // An empty Client stands in when origin has none, so getClient() on the result never
        // returns null and the adapter's getClientName can call getName() on it.
        Client client = (null != revaluationModel.origin.client) ? revaluationModel.origin.client : new Client();
        revaluationDocument.setClient(client);

        // Products are added in the model's line order. The error mapping below relies on this,
        // since error lines name products by list index.
        List<RevaluationProduct> revaluationProducts = new ArrayList<>(revaluationModel.lines.size());
        for (RevaluationModel.RevaluationOrderLine line : revaluationModel.lines) {
            RevaluationProduct revaluationProduct;
            // As with the sales point, a line without a full product gets a Product that carries
            // only the line's productId.
            if (null != line.product) {
                revaluationProduct = new RevaluationProduct(line.product);
            } else {
                Product product = new Product();
                product.setProductId(line.productId);
                revaluationProduct = new RevaluationProduct(product);
            }
            // The line's productId is set even when a full product was passed in, so the line's
            // value wins over the product's own id.
            revaluationProduct.setProductId(line.productId);
            revaluationProduct.setDiscount(line.percent);
            revaluationProduct.setQuantity(line.quantity);
            revaluationProduct.setBasePrice(line.basePrice);
            revaluationProduct.setDeleted(line.deleted);
            revaluationProducts.add(revaluationProduct);
        }
        revaluationDocument.setProducts(revaluationProducts);

        // Each error line holds a zero-based index into the products list. For example, an error
        // line with line = 2 and message "bad price" puts that message on the third product. Error
        // lines with a null index or an empty message are skipped.
        if (null != revaluationModel.responseError &&
                !CollectionUtils.isEmpty(revaluationModel.responseError.lines) &&
                !CollectionUtils.isEmpty(revaluationDocument.getProducts())) {
            for (RevaluationModel.RevaluationResponseError.RevaluationResponseErrorLine line
                    : revaluationModel.responseError.lines) {
                if (null != line.line && !StringUtils.isEmpty(line.message)) {
                    RevaluationProduct revaluationProduct = revaluationDocument.getProducts().get(line.line.intValue());
                    if (null != revaluationProduct) {
                        revaluationProduct.setErrorMessage(line.message);
                    }
                }
            }
        }

        return revaluationDocument;
    }

    /**
     * Returns an anonymous adapter that keeps a reference to the document and reads from it on
     * each call. userId comes from the caller and not from the document. Getters without a
     * document source return fixed values.
     */
    public static IDocumentDetails makeDocumentDetails(final RevaluationDocument revaluationDocument, final String userId) {
        return new IDocumentDetails() {
            @Override
            public boolean isPinned() {
                return false;
            }

            @Override
            public DocumentType getDocumentType() {
                return DocumentType.REVALUATING;
            }

            @Override
            public Order.State getDocumentState() {
                return revaluationDocument.getDocumentState();
            }

            @Override
            public String getDocumentId() {
                return revaluationDocument.getDocumentId();
            }

            @Override
            public boolean isListed() {
                return false;
            }

            @Override
            public User getCompleterUser() {
                return null;
            }

            @Override
            public BigDecimal getTotalSum() {
                return null;
            }

            @Override
            public List<String> getTags() {
                return null;
            }

            @Override
            public Date getLastModifiedDate() {
                return null;
            }

            @Override
            public Date getDeliveryDate() {
                return null;
            }

            @Override
            public List<ImageLocation> getImageLocations() {
                return null;
            }

            @Override
            public User getRequesterUser() {
                return null;
            }

            @Override
            public String getUserId() {
                return userId;
            }

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public int getSku() {
                // Counts products whose deleted flag is false. For example, 5 products with 2
                // deleted give 3.
                return RevaluationProductUtils.getCountByDeletedState(revaluationDocument.getProducts(), false);
            }

            @Override
            public String getSalesPointId() {
                return revaluationDocument.getRelationsLinksHolder().salesPointId;
            }

            @Override
            public String getSalesPointAddress() {
                return revaluationDocument.getSalesPoint().getAddress();
            }

            @Override
            public int getTaskUserId() {
                return 0;
            }

            @Override
            public List<String> getSupervisors() {
                return revaluationDocument.getSupervisors();
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getComment() {
                return null;
            }

            @Override
            public String getValue() {
                return null;
            }

            @Override
            public String getClientName() {
                return revaluationDocument.getClient().getName();
            }

            @Override
            public String getDivisionId() {
                if (null == revaluationDocument.getRelationsLinksHolder()) {
                    return null;
                }
                return revaluationDocument.getRelationsLinksHolder().divisionId;
            }

            @Override
            public String getSource() {
                return null;
            }

            @Override
            public boolean isClosed() {
                return false;
            }
        };
    }

    /**
     * Matching is exact and case-sensitive. An empty string or any status not listed falls back to
     * SENT, so "rejected" in lower case also gives SENT. "SEND_TO_THIRD_PART_ERROR" maps to
     * SENDING_ERROR.
     */
    public static Order.State getStateFromDocumentStatus(String documentStatus) {
        if (Utils.isStringEmpty(documentStatus)) {
            return Order.State.SENT;
        }
        if (documentStatus.equals("SENT")) {
            return Order.State.SENT;
        } else
        if (documentStatus.equals("REJECTED")) {
            return Order.State.REJECTED;
        } else
        if (documentStatus.equals("SEND_TO_THIRD_PART_ERROR")) {
            return Order.State.SENDING_ERROR;
        } else
        if (documentStatus.equals("WAITING_FOR_APPROVAL")) {
            return Order.State.WAITING_FOR_APPROVAL;
        }

        return Order.State.SENT;
    }

    /**
     * Skips lines that are deleted or whose quantity is null, zero or negative. A line's special
     * price is used in place of its base price when present, and a line with neither is skipped.
     * For example, quantity 3 with no special price and a base price of 2.50 adds 7.50. The
     * products list must not be null because it is iterated directly.
     */
    public static BigDecimal getSubTotalSum(RevaluationDocument revaluationDocument) {
        BigDecimal sum = BigDecimal.ZERO;

        for (RevaluationProduct product : revaluationDocument.getProducts()) {
            if (product.getQuantity() == null || product.getQuantity().compareTo(BigDecimal.ZERO) <= 0 || product.isDeleted()) {
                continue;
            }

            BigDecimal price = product.getSpecialPrice();
            if (price == null) {
                price = product.getBasePrice();
            }
            if (price == null) {
                continue;
            }

            BigDecimal productSum = product.getQuantity().multiply(price);
            sum = sum.add(productSum);
        }

        return sum;
    }

    /**
     * Same line rules as getSubTotalSum. VAT is applied to each line's product before
     * it is added to the sum, and only when vatPercent is above zero.
     */
    public static BigDecimal getTotalSum(RevaluationDocument revaluationDocument) {
        BigDecimal sum = BigDecimal.ZERO;

        for (RevaluationProduct product : revaluationDocument.getProducts()) {
            if (product.getQuantity() == null || product.getQuantity().compareTo(BigDecimal.ZERO) <= 0 || product.isDeleted()) {
                continue;
            }

            BigDecimal price = product.getSpecialPrice();
            if (price == null) {
                price = product.getBasePrice();
            }
            if (price == null) {
                continue;
            }

            BigDecimal productSum = product.getQuantity().multiply(price);
            // VAT is worked out on the line total and not on the unit price. Quantity 2 at price
            // 10 with vatPercent 20 passes 20 and 20 to Utils.getPriceWithVatPercent.
            if (product.getVatPercent() != null && product.getVatPercent().compareTo(BigDecimal.ZERO) > 0) {
                productSum = Utils.getPriceWithVatPercent(productSum, product.getVatPercent());
            }
            sum = sum.add(productSum);
        }

        return sum;
    }

}
