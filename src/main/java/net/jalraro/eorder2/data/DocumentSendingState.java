/*
 * Holds the sending progress and result status of one document, together with the server's
 * DocumentResponse, and can be rebuilt from its JSON string form.
 */
package net.jalraro.eorder2.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;

import net.jalraro.eorder2.entity.jsondata.DocumentResponse;
import net.jalraro.eorder2.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentSendingState {
    public String documentId;
    public SendingStatus sendingStatus;

    public DocumentStatus status;

    public DocumentResponse documentResponse;

    public enum SendingStatus {
        SENNDING,
        DISPLAYING_DIALOG,
        FINISHED
    }

    public enum DocumentStatus {
        SUCCESS,
        NO_INTERNET,
        SERVER_ERROR,
        WRONG_ORDER,
        UNAUTHORIZED,
        JSON_PARSING_ERROR,
        RESPONSE_READING_ERROR,
        WAITING_FOR_APPROVAL
    }

    /**
     * Marked as the Jackson creator, this takes a string holding the JSON form of the state and
     * parses it with the shared Utils object mapper. When parsing throws IOException it prints the
     * stack trace and returns null.
     */
    @JsonCreator
    public static DocumentSendingState create(String key) {
        try {
            return Utils.getObjectMapper().readValue(key, DocumentSendingState.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


}
