/*
 * Builds return documents and adapts them to IDocumentDetails. createReturnDocument starts a new
 * local document in NEW state with a generated id and a creation time.
 * createReturnDocumentFromReturnModel rebuilds a SENT document from a ReturnModel and fills gaps
 * with bare SalesPoint, Client and Product objects, so the getters that read through them do not
 * meet null. makeDocumentDetails wraps a document in a view whose getters read from the document
 * on every call, so later edits show through. clearUselessData removes the price list product
 * reference from each of a document's return products.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.entity.data.ReturnModel;
import net.jalraro.eorder2.entity.data.ReturnProduct;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.onlinedata.User;

public class ReturnDocumentUtils {

    public static final ReturnDocument createReturnDocument(SalesApplication salesApplication, String salesPointId, String priceListId, String divisionId) {
        final ReturnDocument returnDocument = new ReturnDocument();

        ReturnDocument.RelationsLinksHolder relationsLinksHolder = new ReturnDocument.RelationsLinksHolder();

        // The id comes from the UUIDGenerator instance obtained for the application.
        returnDocument.setDocumentId(UUIDGenerator.getInstance(salesApplication).generateStringUUID());
        returnDocument.setRelationsLinksHolder(relationsLinksHolder);
        // A new document starts in NEW state and is stamped with the current time; the relation
        // ids are taken from the caller as given.
        returnDocument.setDocumentState(Order.State.NEW);
        returnDocument.setCreated(new Date());

        relationsLinksHolder.salesPointId = salesPointId;
        relationsLinksHolder.priceListId = priceListId;
        relationsLinksHolder.divisionId = divisionId;

        return returnDocument;
    }

    public static void clearUselessData(ReturnDocument returnDocument) {
        // getProducts must be non-null; each product's price list product is cleared in place.
        for (ReturnProduct returnProduct : returnDocument.getProducts()) {
            returnProduct.getProduct().setPriceListProduct(null);
        }
    }

    public static IDocumentDetails makeDocumentDetails(final ReturnDocument returnDocument, final String userId) {
        // The anonymous object holds the document and userId and reads through at call time rather
        // than taking a snapshot.
        return new IDocumentDetails() {
            @Override
            public int getSku() {
                // SKU is the number of return lines, whatever their quantities: three lines give
                // 3.
                return returnDocument.getProducts().size();
            }

            @Override
            public String getSalesPointId() {
                return returnDocument.getRelationsLinksHolder().salesPointId;
            }

            @Override
            public String getSalesPointAddress() {
                // Reads through the document's sales point, so one must be set first;
                // createReturnDocumentFromReturnModel always sets one.
                return returnDocument.getSalesPoint().getAddress();
            }

            @Override
            public String getUserId() {
                return userId;
            }

            @Override
            public DocumentType getDocumentType() {
                return DocumentType.RETURN;
            }

            @Override
            public Order.State getDocumentState() {
                return returnDocument.getDocumentState();
            }

            @Override
            public String getDocumentId() {
                return returnDocument.getDocumentId();
            }

            @Override
            public String getClientName() {
                // Likewise reads through the client, which createReturnDocumentFromReturnModel
                // always sets.
                return returnDocument.getClient().getName();
            }

            @Override
            public String getDivisionId() {
                return returnDocument.getRelationsLinksHolder().divisionId;
            }

            @Override
            public boolean isClosed() {
                // Every getter from here on returns a fixed value for data a return does not hold:
                // never closed, listed or pinned, task user 0, and null for comment, dates, users,
                // tags, totals and the other text fields.
                return false;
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
            public Date getDeliveryDate() {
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
            public boolean isListed() {
                return false;
            }

            @Override
            public Date getLastModifiedDate() {
                return null;
            }

            @Override
            public boolean isPinned() {
                return false;
            }

            @Override
            public User getRequesterUser() {
                return null;
            }

            @Override
            public String getSource() {
                return null;
            }

            @Override
            public List<String> getSupervisors() {
                return null;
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
            public String getTitle() {
                return null;
            }

            @Override
            public BigDecimal getTotalSum() {
                return null;
            }

            @Override
            public String getValue() {
                return null;
            }
        };
    }

    public static ReturnDocument createReturnDocumentFromReturnModel(ReturnModel returnModel) {
        ReturnDocument returnDocument = new ReturnDocument();

        ReturnDocument.RelationsLinksHolder relationsLinksHolder = new ReturnDocument.RelationsLinksHolder();
        relationsLinksHolder.salesPointId = returnModel.salesPointId;
        // origin is read without a null check, so the model must carry one; the division id is not
        // set on this path.
        relationsLinksHolder.priceListId = returnModel.origin.priceListId;

        returnDocument.setRelationsLinksHolder(relationsLinksHolder);
        returnDocument.setDocumentId(returnModel.documentId);
        // Documents rebuilt from a model get SENT state, unlike the NEW state of locally created
        // ones.
        returnDocument.setDocumentState(Order.State.SENT);
        returnDocument.setNote(returnModel.comment);
        returnDocument.setSignatureUrl(returnModel.origin.signatureUrl);

        SalesPoint salesPoint;
        // The full sales point from origin is used when present; otherwise a new one that carries
        // only the id.
        if (returnModel.origin.salesPoint != null) {
            salesPoint = returnModel.origin.salesPoint;
        } else {
            salesPoint = new SalesPoint();
            salesPoint.setSalesPointId(returnModel.salesPointId);
        }
        returnDocument.setSalesPoint(salesPoint);

        Client client;
        if (returnModel.origin.client != null) {
            client = returnModel.origin.client;
        } else {
            // Without a client in origin, an empty Client is set so that reading the client never
            // yields null.
            client = new Client();
        }
        returnDocument.setClient(client);

        // Sized to the number of lines; lines must be non-null.
        List<ReturnProduct> products = new ArrayList<ReturnProduct>(returnModel.lines.size());

        for (ReturnModel.ReturnOrderLine returnOrderLine : returnModel.lines) {
            ReturnProduct returnProduct;
            // A line with a full product wraps it; otherwise a bare Product with only the product
            // id is created, and the quantity is copied either way.
            if (returnOrderLine.product != null) {
                returnProduct = new ReturnProduct(returnOrderLine.product);
            } else {
                Product product = new Product();
                product.setProductId(returnOrderLine.productId);
                returnProduct = new ReturnProduct(product);
            }
            returnProduct.setQuantity(returnOrderLine.quantity);
            products.add(returnProduct);
        }

        returnDocument.setProducts(products);

        return returnDocument;
    }

}
