/*
 * Holds one return document as a Jackson-mapped bean: each stored field is bound to a snake_case
 * key from the JSON_FIELD constants, and unknown keys are ignored on read. The products list and
 * the relations holder are created on first access, so their getters never return null, while the
 * captured location is kept out of JSON entirely. Editability is derived from the document state,
 * and createFromJson turns a JSON string back into a document through the shared object mapper.
 */
package net.jalraro.eorder2.entity.data;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnDocument {
    public static final String JSON_FIELD_DOCUMENT_ID = "document_id";
    public static final String JSON_FIELD_VISIT_ID = "visitid";
    public static final String JSON_FIELD_CREATED = "created";
    public static final String JSON_FIELD_SALESPOINT = "salespoint";
    public static final String JSON_FIELD_CLIENT = "client";
    public static final String JSON_FIELD_DOCUMENT_STATE = "document_state";
    public static final String JSON_FIELD_NOTE = "note";
    public static final String JSON_FIELD_PRODUCTS = "products";
    public static final String JSON_FIELD_RELATIONS_HOLDER_JSON = "relations_holder_json";
    public static final String JSON_FIELD_SIGNATURE_LOCATION = "signature_location";
    public static final String JSON_FIELD_SIGNATURE_URL = "signature_url";

    @JsonProperty(JSON_FIELD_DOCUMENT_ID)
    private String documentId;

    @JsonProperty(JSON_FIELD_VISIT_ID)
    private String visitId;

    @JsonProperty(JSON_FIELD_CREATED)
    private Date created;

    @JsonProperty(JSON_FIELD_SALESPOINT)
    private SalesPoint salesPoint;

    @JsonProperty(JSON_FIELD_CLIENT)
    private Client client;

    @JsonProperty(JSON_FIELD_NOTE)
    private String note;

    @JsonProperty(JSON_FIELD_DOCUMENT_STATE)
    private Order.State documentState;

    /**
     * Excluded from JSON, so a document rebuilt through createFromJson or any other mapper read
     * has a null location until one is set again.
     */
    @JsonIgnore
    private SmartLocation location;

    @JsonProperty(JSON_FIELD_PRODUCTS)
    private List<ReturnProduct> products;


    @JsonProperty(JSON_FIELD_RELATIONS_HOLDER_JSON)
    private RelationsLinksHolder relationsLinksHolder;

    @JsonProperty(JSON_FIELD_SIGNATURE_LOCATION)
    private String signatureLocation;

    @JsonProperty(JSON_FIELD_SIGNATURE_URL)
    private String signatureUrl;

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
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
     * Wraps a platform Location in a SmartLocation; passing null clears the stored location
     * instead of wrapping it.
     */
    public void setLocation(Location location) {
        if (location == null) {
            this.location = null;
        } else {
            this.location = new SmartLocation(location);
        }
    }

    /**
     * Creates and keeps an empty list on first call, so items added to the returned list stay in
     * the document; after setProducts(null) the next call starts a new empty list.
     */
    public List<ReturnProduct> getProducts() {
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    public void setProducts(List<ReturnProduct> products) {
        this.products = products;
    }


    /**
     * Same lazy rule as getProducts: a missing holder, for example when the JSON lacks the
     * relations_holder_json key, becomes an empty holder whose three ids are null.
     */
    public RelationsLinksHolder getRelationsLinksHolder() {
        if (relationsLinksHolder == null) {
            relationsLinksHolder = new RelationsLinksHolder();
        }
        return relationsLinksHolder;
    }

    public void setRelationsLinksHolder(RelationsLinksHolder relationsLinksHolder) {
        this.relationsLinksHolder = relationsLinksHolder;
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

    @JsonIgnore
    public boolean isDocumentEditable() {
        EnumSet stateSet = EnumSet.of(Order.State.SENDING, Order.State.SENDING_ERROR, Order.State.SENT);
        if (stateSet.contains(documentState)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Registered as the Jackson creator taking a single String, and also callable directly; an
     * IOException from parsing is printed and turned into a null return, so callers get null
     * rather than an exception on malformed input.
     */
    @JsonCreator
    public static ReturnDocument createFromJson(String jsonRetur) {
        try {
            return Utils.getObjectMapper().readValue(jsonRetur, ReturnDocument.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RelationsLinksHolder {
        public String salesPointId;
        public String priceListId;
        public String divisionId;
    }

}
