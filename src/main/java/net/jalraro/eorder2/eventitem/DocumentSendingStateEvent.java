/*
 * Mutable event holding a document's type, id, sales point, order state and an optional error
 * message.
 */
package net.jalraro.eorder2.eventitem;

import java.util.Map;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Order;

public class DocumentSendingStateEvent {
    /**
     * Neither constructor sets additional or documentDetails, so both stay null unless they are
     * assigned directly.
     */
    public Map<String, Object> additional;
    public DocumentDetails documentDetails;
    public DocumentType documentType;
    public String id;
    public String errorMessage;
    public String salesPointId;
    public Order.State state;

    public DocumentSendingStateEvent(){

    }

    /**
     * The error message may be null.
     */
    public DocumentSendingStateEvent(DocumentType type, String id, String errorMessage,
                                     String salesPointId, Order.State state) {
        this.documentType = type;
        this.id = id;
        this.errorMessage = errorMessage;
        this.salesPointId = salesPointId;
        this.state = state;
    }
}
