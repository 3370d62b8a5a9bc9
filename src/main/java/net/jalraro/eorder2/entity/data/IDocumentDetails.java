/*
 * Read-only view of a document's details: ownership and location ids, its type and state,
 * modification date, images, tags, flags, display text, totals and the users involved. Most
 * getters mirror fields of History and History.Header, but the interface adds a document type, a
 * state, image locations and an int task user id.
 */
package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.onlinedata.User;

public interface IDocumentDetails {
    String getSource();

    String getUserId();

    /**
     * Returns an int, while getUserId returns a String.
     */
    int getTaskUserId();

    String getSalesPointId();

    String getDivisionId();

    String getDocumentId();

    DocumentType getDocumentType();

    Date getLastModifiedDate();

    List<ImageLocation> getImageLocations();

    List<String> getTags();

    boolean isPinned();

    boolean isListed();

    /**
     * Returns the state as Order.State, the same enum that OOSDocument uses.
     */
    Order.State getDocumentState();

    String getTitle();

    BigDecimal getTotalSum();

    boolean isClosed();

    String getValue();

    String getComment();

    User getRequesterUser();

    User getCompleterUser();

    String getClientName();

    Date getDeliveryDate();

    String getDescription();

    int getSku();

    List<String> getSupervisors();

    String getSalesPointAddress();
}
