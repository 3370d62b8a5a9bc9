/*
 * Invoice record read from JSON whose keys are upper case. Both dates go through the Sanitex date
 * serializer pair. The static comparator sorts invoices by the date they must be paid by.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import net.jalraro.eorder2.misc.serializer.SanitexDateJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.SanitexDateJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientInvoice {
    /**
     * Key constants are private, so they are visible only to the annotations in this class.
     */
    private static final String JSON_FIELD_CREATED = "INVOICEDATE";
    private static final String JSON_FIELD_PAY_DATE = "PAYDATE";
    private static final String JSON_FIELD_DOCUMENT_NR = "DOCUMENTNUM";
    private static final String JSON_FIELD_LEFT_TO_PAY = "LEFTTOPAY";
    private static final String JSON_FIELD_SPEC_CODE = "SPECCODE";

    /**
     * Sorts ascending by payUntil, so the earliest due date comes first. A null payUntil on either
     * side throws a NullPointerException, from the call itself or from Date.compareTo.
     */
    public static final Comparator<ClientInvoice>COMPARATOR_BY_PAY_DATE = new Comparator<ClientInvoice>() {
        @Override
        public int compare(ClientInvoice lhs, ClientInvoice rhs) {
            return lhs.payUntil.compareTo(rhs.payUntil);
        }
    };

    @JsonProperty(JSON_FIELD_CREATED)
    @JsonDeserialize(using = SanitexDateJsonDeserializer.class)
    @JsonSerialize(using = SanitexDateJsonSerializer.class)
    public Date created;

    @JsonProperty(JSON_FIELD_PAY_DATE)
    @JsonDeserialize(using = SanitexDateJsonDeserializer.class)
    @JsonSerialize(using = SanitexDateJsonSerializer.class)
    public Date payUntil;

    @JsonProperty(JSON_FIELD_DOCUMENT_NR)
    public String documentNr;

    /**
     * BigDecimal keeps the outstanding amount exact.
     */
    @JsonProperty(JSON_FIELD_LEFT_TO_PAY)
    public BigDecimal leftToPay;

    /**
     * The SPECCODE key is stored in the field named divisionId.
     */
    @JsonProperty(JSON_FIELD_SPEC_CODE)
    public String divisionId;
}
