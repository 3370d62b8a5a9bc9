/*
 * Holds a revaluation document as a Jackson-mapped bean, plus the location picked during editing,
 * which is never serialized. createRevaluationDocument builds a new document in state NEW with a
 * generated id, the logged-in user id, both timestamps and a relations holder of the given ids.
 * Products are then added, replaced, looked up or removed by product id through
 * DocumentProductUtils, and removeErrorMessagesFromProducts clears per-line errors.
 * isDocumentEditable gates changes on the state, allowing only NEW, REJECTED and WARNING.
 */
package net.jalraro.eorder2.entity.data;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.behavior.LocationPicker;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.util.DocumentProductUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RevaluationDocument implements LocationPicker {

    public static final String JSON_FIELD_LAST_MODIFIED_DATE = "last_modified_date";
    public static final String JSON_FIELD_DOCUMENT_ID = "document_id";
    public static final String JSON_FIELD_SALESPOINT = "salespoint";
    public static final String JSON_FIELD_CLIENT = "client";
    public static final String JSON_FIELD_DOCUMENT_STATE = "document_state";
    public static final String JSON_FIELD_PRODUCTS = "products";
    public static final String JSON_FIELD_NOTE = "note";

    /**
     * This key differs from the one ReturnDocument uses for its holder, so the two holder formats
     * are not interchangeable in JSON.
     */
    public static final String JSON_FIELD_RELATIONS_LINK_HOLDER = "relations_link_holder";

    public static final String JSON_FIELD_SIGNATURE_LOCATION = "signature_location";
    public static final String JSON_FIELD_SIGNATURE_URL = "signature_url";

    public static final String JSON_FIELD_USER_ID = "userid";
    public static final String JSON_FIELD_ERROR_MESSAGE = "errormessage";
    public static final String JSON_FIELD_REJECT_REASON = "rejectreason";
    public static final String JSON_FIELD_IDEMPOTENCY_KEY = "idempotencykey";
    public static final String JSON_FIELD_SENT_TO_API = "senttoapi";
    public static final String JSON_FIELD_UPDATE_FROM_API = "updatefromapi";
    public static final String JSON_FIELD_START = "start";
    public static final String JSON_FIELD_VISIT_ID = "visitid";
    public static final String JSON_FIELD_SUPERVISORS = "supervisors";

    public static final String JSON_FIELD_REVALUATION_REASON = "revaluationreason";
    public static final String JSON_FIELD_REVALUATION_REASON_CODE = "revaluationreasoncode";

    @JsonProperty(JSON_FIELD_DOCUMENT_ID)
    private String documentId;

    @JsonProperty(JSON_FIELD_SALESPOINT)
    private SalesPoint salesPoint;

    @JsonProperty(JSON_FIELD_CLIENT)
    private Client client;

    @JsonProperty(JSON_FIELD_LAST_MODIFIED_DATE)
    private Date lastModifiedDate;

    @JsonProperty(JSON_FIELD_NOTE)
    private String note;

    @JsonProperty(JSON_FIELD_DOCUMENT_STATE)
    private Order.State documentState;

    /**
     * Ignored by Jackson, so the picked location is lost when the document is written to JSON and
     * read back.
     */
    @JsonIgnore
    private SmartLocation location;

    @JsonProperty(JSON_FIELD_RELATIONS_LINK_HOLDER)
    private RelationsLinksHolder relationsLinksHolder;

    @JsonProperty(JSON_FIELD_PRODUCTS)
    private List<RevaluationProduct> products;

    @JsonProperty(JSON_FIELD_SIGNATURE_LOCATION)
    private String signatureLocation;

    @JsonProperty(JSON_FIELD_SIGNATURE_URL)
    private String signatureUrl;

    @JsonProperty(JSON_FIELD_VISIT_ID)
    private String visitId;

    @JsonProperty(JSON_FIELD_START)
    private Date start;

    @JsonProperty(JSON_FIELD_USER_ID)
    private String userId;

    @JsonProperty(JSON_FIELD_ERROR_MESSAGE)
    private String errorMessage;

    @JsonProperty(JSON_FIELD_REJECT_REASON)
    private String rejectReason;

    /**
     * Stored and serialized as given; nothing in this class generates or checks it.
     */
    @JsonProperty(JSON_FIELD_IDEMPOTENCY_KEY)
    private String idempotencyKey;

    /**
     * Primitive flags, so a missing key in the JSON leaves them false.
     */
    @JsonProperty(JSON_FIELD_SENT_TO_API)
    private boolean sentToApi;

    @JsonProperty(JSON_FIELD_UPDATE_FROM_API)
    private boolean updateFromApi;

    @JsonProperty(JSON_FIELD_SUPERVISORS)
    private List<String> supervisors;

    //revaluation attributes-----------
    @JsonProperty(JSON_FIELD_REVALUATION_REASON)
    private String revaluationReason;

    @JsonProperty(JSON_FIELD_REVALUATION_REASON_CODE)
    private String revaluationReasonCode;

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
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

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public Order.State getDocumentState() {
        return documentState;
    }

    public void setDocumentState(Order.State documentState) {
        this.documentState = documentState;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public SmartLocation getLocation() {
        return location;
    }

    public void setLocation(SmartLocation location) {
        this.location = location;
    }

    /**
     * Unlike ReturnDocument, no holder is created on demand here: this returns null unless one was
     * set or came from JSON, though createRevaluationDocument always sets one.
     */
    public RelationsLinksHolder getRelationsLinksHolder() {
        return relationsLinksHolder;
    }

    public void setRelationsLinksHolder(RelationsLinksHolder relationsLinksHolder) {
        this.relationsLinksHolder = relationsLinksHolder;
    }

    /**
     * Creates and keeps an empty list on first call, so items added to the returned list stay in
     * the document.
     */
    public List<RevaluationProduct> getProducts() {
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    public void setProducts(List<RevaluationProduct> products) {
        this.products = products;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSignatureLocation() {
        return signatureLocation;
    }

    public void setSignatureLocation(String signatureLocation) {
        this.signatureLocation = signatureLocation;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public void setSignatureUrl(String signatureUrl) {
        this.signatureUrl = signatureUrl;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public void setIdempotencyKey(String idempotencyKey) {
        this.idempotencyKey = idempotencyKey;
    }

    public boolean isSentToApi() {
        return sentToApi;
    }

    public void setSentToApi(boolean sentToApi) {
        this.sentToApi = sentToApi;
    }

    /**
     * Lazily created like products, so the returned list is never null and changes to it persist
     * in the document.
     */
    public List<String> getSupervisors() {
        if (supervisors == null) {
            supervisors = new ArrayList<>();
        }
        return supervisors;
    }

    public void setSupervisors(List<String> supervisors) {
        this.supervisors = supervisors;
    }

    public boolean isUpdateFromApi() {
        return updateFromApi;
    }

    public void setUpdateFromApi(boolean updateFromApi) {
        this.updateFromApi = updateFromApi;
    }

    public String getRevaluationReason() {
        return revaluationReason;
    }

    public void setRevaluationReason(String revaluationReason) {
        this.revaluationReason = revaluationReason;
    }

    public String getRevaluationReasonCode() {
        return revaluationReasonCode;
    }

    public void setRevaluationReasonCode(String revaluationReasonCode) {
        this.revaluationReasonCode = revaluationReasonCode;
    }


    /**
     * LocationPicker entry point: wraps a non-null platform Location in a SmartLocation through
     * the other setter, and clears the stored location for null.
     */
    @Override
    public void setLocation(Location location) {
        if (location != null) {
            setLocation(new SmartLocation(location));
        } else {
            this.location = null;
        }
    }

    /**
     * True only for NEW, REJECTED and WARNING; every other state, including a null state
     * (EnumSet.contains(null) is false), makes the document read-only. A document from
     * createRevaluationDocument starts as NEW and is therefore editable.
     */
    public boolean isDocumentEditable() {
        EnumSet allowedDocStates = EnumSet.of(Order.State.NEW, Order.State.REJECTED, Order.State.WARNING);

        if (allowedDocStates.contains(documentState)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hands the helper the list from getProducts, so a document with no products yet still gets a
     * list to add to.
     */
    public void addProductOrReplace(RevaluationProduct product) {
        DocumentProductUtils.<RevaluationProduct>addOrReplaceProductInList(getProducts(), product);
    }

    /**
     * Delegates removal by product id to DocumentProductUtils on the document's own list, so the
     * change is visible through getProducts.
     */
    public void deleteProduct(String productId) {
        DocumentProductUtils.<RevaluationProduct>deleteProductFromListByProductId(products, productId);
    }

    /**
     * Looks the line up by product id through DocumentProductUtils; what comes back when no line
     * matches is decided by that helper.
     */
    public RevaluationProduct getProductById(String prodId) {
        return DocumentProductUtils.<RevaluationProduct>getProductFromListById(products, prodId);
    }

    /**
     * Same shape as the holder in ReturnDocument but a separate class, so instances cannot be
     * passed between the two documents; its public fields map to JSON under their own names.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RelationsLinksHolder {
        public String salesPointId;
        public String priceListId;
        public String divisionId;
    }

    /**
     * The holder is attached before its ids are filled; this works because the document keeps the
     * same instance, so the assignments below are visible through getRelationsLinksHolder.
     */
    public static final RevaluationDocument createRevaluationDocument(SalesApplication salesApplication, String salesPointID, String priceListID,  String divisionID) {
        RevaluationDocument smallerCopy = new RevaluationDocument();
        RelationsLinksHolder relationsLinksHolder = new RelationsLinksHolder();

        smallerCopy.setDocumentId(UUIDGenerator.getInstance(salesApplication).generateStringUUID());
        smallerCopy.setRelationsLinksHolder(relationsLinksHolder);
        // String concatenation converts whatever the login preferences return into its String form
        // before it is stored as the user id.
        smallerCopy.setUserId("" + salesApplication.getSettings().getLogInPrefs().getUserId());
        // lastModifiedDate and start come from two separate new Date() calls, so they can differ
        // by a few milliseconds.
        smallerCopy.setLastModifiedDate(new Date());
        // NEW is one of the states isDocumentEditable accepts, so the new document is editable
        // straight away; salesPoint, client and products are left unset.
        smallerCopy.setDocumentState(Order.State.NEW);
        smallerCopy.setStart(new Date());

        relationsLinksHolder.salesPointId = salesPointID;
        relationsLinksHolder.priceListId = priceListID;
        relationsLinksHolder.divisionId = divisionID;
        return smallerCopy;
    }

    /**
     * Uses getProducts so an empty or never-created list simply means nothing to clear; each
     * line's message is set to null.
     */
    public void removeErrorMessagesFromProducts() {
        for (RevaluationProduct revaluationProduct: getProducts() ) {
            revaluationProduct.setErrorMessage(null);
        }
    }
}
