/*
 * Jackson-mapped bean for one document history entry: top-level identifiers (source, sales point,
 * user, division, object id), a kind string and a nested Header with the document's display and
 * status details. Unknown JSON keys are ignored at both levels, so payloads with extra fields
 * still deserialize. Dates and booleans go through custom serializer pairs from the
 * misc.serializer package instead of Jackson's defaults. SUPPORTED_KINDS gathers the nine KIND_
 * strings into one set that a `kind` value can be checked against.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;
import net.jalraro.eorder2.misc.serializer.IsoDateJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateJsonSerializer;
import net.jalraro.eorder2.misc.serializer.UtcIsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.UtcIsoDateTimeJsonSerializer;
import net.jalraro.eorder2.onlinedata.User;

/**
 * Bean for Document History
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class History extends Entity {
    /**
     * Values of the `kind` field; every one of the nine is also placed in SUPPORTED_KINDS by the
     * static block below.
     */
    public static final String KIND_ORDER = "order";
    public static final String KIND_RETURN = "return";
    public static final String KIND_REVALUATION = "revaluation";
    public static final String KIND_FORM_FILLING = "formfilling";
    public static final String KIND_PHOTO = "photo";
    public static final String KIND_TASK_RESULT = "taskresult";
    public static final String KIND_CASH_RECEIPT = "cashreceipt";
    public static final String KIND_OOS_DOCUMENT = "oosdocument";
    public static final String KIND_PRICE_CHECK_DOCUMENT = "pricecheckdocument";

    /**
     * Status strings for revaluation documents. Nothing in this class compares against them.
     */
    public static final String REVALUATION_DOCUMENT_TYPE_SENT = "SENT";
    public static final String REVALUATION_DOCUMENT_TYPE_WAITING_FOR_APPROVAL = "WAITING_FOR_APPROVAL";
    public static final String REVALUATION_DOCUMENT_TYPE_REJECTED = "REJECTED";
    public static final String REVALUATION_DOCUMENT_TYPE_SEND_TO_THIRD_PART_ERROR = "SEND_TO_THIRD_PART_ERROR";

    /**
     * Built with an initial capacity of 5 and filled with nine entries; HashSet grows on demand,
     * so the capacity only affects early resizing. The set is public and mutable, so any caller
     * can change it for the whole process.
     */
    public static final Set<String> SUPPORTED_KINDS=new HashSet<>(5);

    static {
        SUPPORTED_KINDS.add(KIND_ORDER);
        SUPPORTED_KINDS.add(KIND_RETURN);
        SUPPORTED_KINDS.add(KIND_REVALUATION);
        SUPPORTED_KINDS.add(KIND_PHOTO);
        SUPPORTED_KINDS.add(KIND_FORM_FILLING);
        SUPPORTED_KINDS.add(KIND_CASH_RECEIPT);
        SUPPORTED_KINDS.add(KIND_TASK_RESULT);
        SUPPORTED_KINDS.add(KIND_OOS_DOCUMENT);
        SUPPORTED_KINDS.add(KIND_PRICE_CHECK_DOCUMENT);
    }

    /**
     * The wire keys are lowercase with no separators, such as "salespointid", and they differ from
     * the Java field names. Renaming a field is safe, but changing one of these strings breaks the
     * JSON mapping.
     */
    public static final String JSON_FIELD_SOURCE = "source";
    public static final String JSON_FIELD_OBJECT_ID = "objectid";
    public static final String JSON_FIELD_UPDATED = "updated";
    /**
     * This constant, named KING, holds the key "kind" and is bound to the `kind` field.
     */
    public static final String JSON_FIELD_KING = "kind";
    public static final String JSON_FIELD_HEADER = "header";
    public static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    public static final String JSON_FIELD_USER_ID = "userid";
    public static final String JSON_FIELD_DIVISION_ID = "divisionid";

    @JsonProperty(JSON_FIELD_SOURCE)
    public String source;

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    public String salesPointId;

    @JsonProperty(JSON_FIELD_USER_ID)
    public String userId;

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    public String divisionId;


    @JsonProperty(JSON_FIELD_OBJECT_ID)
    public String objectId;

    /**
     * Read and written with the UTC date-time serializer pair. The header's deliveryDate uses the
     * date-only ISO pair instead, so the two dates have different wire formats.
     */
    @JsonProperty(JSON_FIELD_UPDATED)
    @JsonDeserialize(using=UtcIsoDateTimeJsonDeserializer.class)
    @JsonSerialize(using=UtcIsoDateTimeJsonSerializer.class)
    public Date updated;

    @JsonProperty(JSON_FIELD_KING)
    public String kind;

    @JsonProperty(JSON_FIELD_HEADER)
    public Header header;


    /**
     * Nested object read from the "header" key. Unknown keys inside it are ignored as well.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Header {

        public static final String JSON_FIELD_VALUE = "value";
        public static final String JSON_FIELD_TITLE = "title";
        public static final String JSON_FIELD_REJECT_REASON = "rejectreason";
        public static final String JSON_FIELD_CLIENT = "client";
        public static final String JSON_FIELD_CLIENT_NAME = "clientname";
        public static final String JSON_FIELD_DELIVERY_DATE = "deliverydate";
        public static final String JSON_FIELD_TAGS = "tags";
        public static final String JSON_FIELD_TOTAL_SUM = "totalsum";
        public static final String JSON_FIELD_CLOSED = "closed";
        public static final String JSON_FIELD_COMMENT = "comment";
        public static final String JSON_FIELD_REQUESTER_USER = "requesteruser";
        public static final String JSON_FIELD_COMPLETER_USER = "completeruser";
        /**
         * The constant for the photoUrls list maps to the key "photourl".
         */
        public static final String JSON_FIELD_PHOTO_URLS = "photourl";
        public static final String JSON_FIELD_LISTED = "listed";
        public static final String JSON_FIELD_PINNED = "pinned";
        public static final String JSON_FIELD_SKU = "sku";
        public static final String JSON_FIELD_SALES_POINT = "salespoint";
        public static final String JSON_FIELD_SUPERVISORS = "supervisors";
        public static final String JSON_FIELD_DESCRIPTION = "description";
        public static final String JSON_FIELD_SALES_POINT_ADDRESS = "salespointaddress";
        public static final String JSON_FIELD_DOCUMENT_STATUS = "documentstatus";

        @JsonProperty(JSON_FIELD_VALUE)
        public String value;

        @JsonProperty(JSON_FIELD_TITLE)
        public String title;

        @JsonProperty(JSON_FIELD_REJECT_REASON)
        public String rejectReason;

        /**
         * BigDecimal keeps the sum exact, with no floating-point rounding. A missing key leaves it
         * null.
         */
        @JsonProperty(JSON_FIELD_TOTAL_SUM)
        public BigDecimal totalSum;

        @JsonProperty(JSON_FIELD_CLIENT_NAME)
        public String clientName;

        @JsonProperty(JSON_FIELD_CLIENT)
        public Client client;

        @JsonProperty(JSON_FIELD_DELIVERY_DATE)
        @JsonDeserialize(using=IsoDateJsonDeserializer.class)
        @JsonSerialize(using=IsoDateJsonSerializer.class)
        public Date deliveryDate;

        @JsonProperty(JSON_FIELD_TAGS)
        public List<String> tags;


        /**
         * The primitive boolean defaults to false when the key is absent. The custom deserializer
         * decides which JSON values count as true.
         */
        @JsonProperty(JSON_FIELD_CLOSED)
        @JsonDeserialize(using= BooleanJsonDeserializer.class)
        @JsonSerialize(using=BooleanJsonSerializer.class)
        public boolean closed;


        @JsonProperty(JSON_FIELD_DESCRIPTION)
        public String description;

        @JsonProperty(JSON_FIELD_COMMENT)
        public String comment;

        @JsonProperty(JSON_FIELD_REQUESTER_USER)
        public User requesterUser;


        @JsonProperty(JSON_FIELD_COMPLETER_USER)
        public User completerUser;

        @JsonProperty(JSON_FIELD_PHOTO_URLS)
        public List<String> photoUrls;

        @JsonProperty(JSON_FIELD_LISTED)
        @JsonDeserialize(using=BooleanJsonDeserializer.class)
        @JsonSerialize(using=BooleanJsonSerializer.class)
        public boolean listed;

        @JsonProperty(JSON_FIELD_PINNED)
        @JsonDeserialize(using=BooleanJsonDeserializer.class)
        @JsonSerialize(using=BooleanJsonSerializer.class)
        public boolean pinned;

        /**
         * Primitive int, so a missing "sku" reads as 0 and not as null.
         */
        @JsonProperty(JSON_FIELD_SKU)
        public int sku;


        @JsonProperty(JSON_FIELD_SALES_POINT)
        public SalesPoint salesPoint;

        @JsonProperty(JSON_FIELD_SUPERVISORS)
        public List<String> supervisors;

        @JsonProperty(JSON_FIELD_SALES_POINT_ADDRESS)
        public String salesPointAddress;

        @JsonProperty(JSON_FIELD_DOCUMENT_STATUS)
        public String documentStatus;
    }
}
