package net.jalraro.eorder2.entity.data;

/**
 * One status line of an order as the server reports it: a key and its value, tagged with the
 * order's document id.
 */
public class OrderStatus {

    private String documentId;
    private String key;
    private String value;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
