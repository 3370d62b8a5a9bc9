/*
 * Converts server-side History records into the forms the rest of the app works with. The two
 * static maps translate between a history kind string and a DocumentType.
 * makeDocumentDetailsFromHistory wraps each record in an IDocumentDetails view whose getters read
 * the record on every call, with several answers depending on kind. The remaining helpers filter a
 * History collection by kind or by membership in History.SUPPORTED_KINDS, and collect objectIds,
 * pinned flags or closed ids from it.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.History;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.onlinedata.User;

public class HistoryUtils {

    /**
     * Maps a history kind string to its document type; a kind with no entry yields null from
     * getDocumentTypeByHistoryKind. The capacity hint of 5 is below the nine entries, so the map
     * simply grows while the static block runs.
     */
    private static final Map<String, DocumentType> DOCUMENT_TYPES_BY_KIND = new HashMap<>(5);
    static {
        DOCUMENT_TYPES_BY_KIND.put("order", DocumentType.ORDER);
        DOCUMENT_TYPES_BY_KIND.put("return", DocumentType.RETURN);
        DOCUMENT_TYPES_BY_KIND.put("revaluation", DocumentType.REVALUATING);
        DOCUMENT_TYPES_BY_KIND.put("formfilling", DocumentType.SURVEY);
        DOCUMENT_TYPES_BY_KIND.put("photo", DocumentType.CLIENT_PHOTO);
        DOCUMENT_TYPES_BY_KIND.put("taskresult", DocumentType.TASK_RESULT);
        DOCUMENT_TYPES_BY_KIND.put("cashreceipt", DocumentType.CASH_RECEIPT);
        DOCUMENT_TYPES_BY_KIND.put("oosdocument", DocumentType.OOS_DOCUMENT);
        DOCUMENT_TYPES_BY_KIND.put("pricecheckdocument", DocumentType.PRICE_CHECK_DOCUMENT);
    }

    /**
     * Inverse of DOCUMENT_TYPES_BY_KIND; each kind/type pair is entered in both maps, so adding a
     * kind means adding it to both blocks.
     */
    private static final Map<DocumentType, String> DOCUMENT_KINDS_BY_TYPE = new HashMap<>(5);
    static {
        DOCUMENT_KINDS_BY_TYPE.put(DocumentType.ORDER, "order");
        DOCUMENT_KINDS_BY_TYPE.put(DocumentType.RETURN, "return");
        DOCUMENT_KINDS_BY_TYPE.put(DocumentType.REVALUATING, "revaluation");
        DOCUMENT_KINDS_BY_TYPE.put(DocumentType.SURVEY, "formfilling");
        DOCUMENT_KINDS_BY_TYPE.put(DocumentType.CLIENT_PHOTO, "photo");
        DOCUMENT_KINDS_BY_TYPE.put(DocumentType.TASK_RESULT, "taskresult");
        DOCUMENT_KINDS_BY_TYPE.put(DocumentType.CASH_RECEIPT, "cashreceipt");
        DOCUMENT_KINDS_BY_TYPE.put(DocumentType.OOS_DOCUMENT, "oosdocument");
        DOCUMENT_KINDS_BY_TYPE.put(DocumentType.PRICE_CHECK_DOCUMENT, "pricecheckdocument");
    }
    
    /**
     * Returns null for an unmapped or null kind, because HashMap.get returns null for an absent
     * key.
     */
    public static DocumentType getDocumentTypeByHistoryKind(String historyKind) {
        return DOCUMENT_TYPES_BY_KIND.get(historyKind);
    }

    /**
     * Returns the largest updatedInc in the list, starting from 0: for values 3, 7, 5 the result
     * is 7, while an empty list or only negative values give 0. The list must not be null.
     */
    public static int getHighestUpdatedInc(List<History> history) {
        int highestUpdatedInc = 0;
        for (History historyItem : history) {
            if (highestUpdatedInc < historyItem.updatedInc) {
                highestUpdatedInc = historyItem.updatedInc;
            }
        }
        return highestUpdatedInc;
    }
    
    /**
     * Builds one view per record, in list order; each view holds only its History and reads its
     * fields on every call, so later changes to the record show through. Most getters dereference
     * header, and several call kind.equals, so these must be non-null when those getters are used.
     */
    public static List<IDocumentDetails> makeDocumentDetailsFromHistory(List<History> historyList) {
        List<IDocumentDetails> documentDetailsCollection = new ArrayList<>(historyList.size());
        for (final History historyItem : historyList) {
            documentDetailsCollection.add(new IDocumentDetails() {
                @Override
                public int getTaskUserId() {
                    // Only task results carry a task user; any other kind, or a task result
                    // without a requester, yields 0.
                    if (historyItem.kind.equals("taskresult") && historyItem.header.requesterUser != null) {
                        return historyItem.header.requesterUser.userId;
                    }
                    return 0;
                }
                @Override
                public boolean isListed() {
                    return historyItem.header.listed;
                }
                @Override
                public String getDescription() {
                    return historyItem.header.description;
                }
                @Override
                public String getValue() {
                    return historyItem.header.value;
                }
                @Override
                public User getRequesterUser() {
                    return historyItem.header.requesterUser;
                }
                @Override
                public User getCompleterUser() {
                    return historyItem.header.completerUser;
                }
                @Override
                public boolean isClosed() {
                    return historyItem.header.closed;
                }
                @Override
                public String getTitle() {
                    return historyItem.header.title;
                }
                @Override
                public String getDocumentId() {
                    return historyItem.objectId;
                }
                @Override
                public String getSalesPointId() {
                    return historyItem.salesPointId;
                }
                @Override
                public DocumentType getDocumentType() {
                    return HistoryUtils.getDocumentTypeByHistoryKind(historyItem.kind);
                }
                @Override
                public Order.State getDocumentState() {
                    // Only revaluations have a state of their own: a non-empty
                    // header.documentStatus is converted by RevaluationDocumentUtils, an empty one
                    // counts as SENT. Every other kind is reported as SENT.
                    if (historyItem.kind.equals("revaluation")) {
                        if (Utils.isStringEmpty(historyItem.header.documentStatus)) {
                            return Order.State.SENT;
                        } else {
                            return RevaluationDocumentUtils.getStateFromDocumentStatus(historyItem.header.documentStatus);
                        }
                    } else {
                        return Order.State.SENT;
                    }
                }
                @Override
                public Date getLastModifiedDate() {
                    return historyItem.updated;
                }
                @Override
                public String getSalesPointAddress() {
                    // Prefers the address on the linked sales point object and falls back to the
                    // flat salesPointAddress field when there is no object or its address is
                    // empty.
                    if (historyItem.header.salesPoint != null && !StringUtils.isEmpty(historyItem.header.salesPoint.getAddress())) {
                        return historyItem.header.salesPoint.getAddress();
                    } else {
                        return historyItem.header.salesPointAddress;
                    }
                }
                @Override
                public String getClientName() {
                    // Same preference as the address: the linked client's name first, else the
                    // flat clientName field.
                    if (historyItem.header.client != null && !StringUtils.isEmpty(historyItem.header.client.getName())) {
                        return historyItem.header.client.getName();
                    } else {
                        return historyItem.header.clientName;
                    }
                }
                @Override
                public Date getDeliveryDate() {
                    return historyItem.header.deliveryDate;
                }
                @Override
                public int getSku() {
                    return historyItem.header.sku;
                }
                @Override
                public BigDecimal getTotalSum() {
                    return historyItem.header.totalSum;
                }
                @Override
                public String getComment() {
                    // The comment comes from a different field by kind: a form filling shows its
                    // title, a cash receipt shows its objectId, and every other kind shows
                    // header.comment.
                    if (historyItem.kind.equals("formfilling")) {
                        return historyItem.header.title;
                    } else if (historyItem.kind.equals("cashreceipt")) {
                        return historyItem.objectId;
                    }
                    return historyItem.header.comment;
                }
                @Override
                public List<String> getTags() {
                    return historyItem.header.tags;
                }
                @Override
                public List<ImageLocation> getImageLocations() {
                    // Only photo and task result records expose images; each call builds a new
                    // list from header.photoUrls, which is empty when photoUrls is null. Other
                    // kinds return null, not an empty list.
                    if (historyItem.kind.equals("photo") || historyItem.kind.equals("taskresult")) {
                        return ImageLocationUtils.makeImageLocationsFromListOfUrls(historyItem.header.photoUrls);
                    }
                    return null;
                }
                @Override
                public String getUserId() {
                    return historyItem.userId;
                }
                @Override
                public String getDivisionId() {
                    return historyItem.divisionId;
                }
                @Override
                public boolean isPinned() {
                    return historyItem.header.pinned;
                }
                @Override
                public List<String> getSupervisors() {
                    return historyItem.header.supervisors;
                }
                @Override
                public String getSource() {
                    return historyItem.source;
                }
            });
        }
        return documentDetailsCollection;
    }
    
    /**
     * Removes in place through the iterator, so the collection must support Iterator.remove. A
     * record whose kind is not in History.SUPPORTED_KINDS is dropped; the rest keep their order.
     */
    public static void removeHistoriesWithUnknownTypes(Collection<History> histories) {
        Iterator<History> iterator = histories.iterator();
        while (iterator.hasNext()) {
            History item = iterator.next();
            if (!History.SUPPORTED_KINDS.contains(item.kind)) {
                iterator.remove();
            }
        }
    }
    
    /**
     * Keeps records whose kind equals the given one, in iteration order. Because the record's kind
     * is the receiver of equals, a null argument matches nothing, while a record with a null kind
     * throws.
     */
    public static List<History> getHistoriesWithKind(Collection<History> historyCollection, String kind) {
        List<History> result = new ArrayList<>();
        for (History historyItem : historyCollection) {
            if (historyItem.kind.equals(kind)) {
                result.add(historyItem);
            }
        }
        return result;
    }
    
    /**
     * Same filter as getHistoriesWithKind, but collects only objectIds; duplicate ids are kept as
     * often as they occur.
     */
    public static List<String> getObjectIdsByKind(Collection<History> historyCollection, String kind) {
        List<String> result = new ArrayList<>();
        for (History historyItem : historyCollection) {
            if (historyItem.kind.equals(kind)) {
                result.add(historyItem.objectId);
            }
        }
        return result;
    }
    
    /**
     * When Utils.isCollectionEmpty reports no items, a new empty list is returned; otherwise one
     * objectId per record is collected, in iteration order.
     */
    public static <T extends History> List<String> getObjectIds(Collection<T> historyCollection) {
        if (Utils.isCollectionEmpty(historyCollection)) {
            return new ArrayList<>(0);
        }
        List<String> result = new ArrayList<>(historyCollection.size());
        for (History historyItem : historyCollection) {
            result.add(historyItem.objectId);
        }
        return result;
    }
    
    /**
     * Maps objectId to header.pinned for records of the given kind. With two records sharing an
     * id, the later one in iteration order wins: (A, pinned) then (A, not pinned) leaves A mapped
     * to false.
     */
    public static <T extends History> Map<String, Boolean> getPinnedMapByKind(Collection<T> historyCollection, String kind) {
        Map<String, Boolean> result = new HashMap<>();
        if (Utils.isCollectionEmpty(historyCollection)) {
            return result;
        }
        for (History historyItem : historyCollection) {
            if (historyItem.kind.equals(kind)) {
                result.put(historyItem.objectId, historyItem.header.pinned);
            }
        }
        return result;
    }
    
    /**
     * An id is added only when the kind matches and header.closed is true; the result is always a
     * new list, empty when nothing qualifies.
     */
    public static <T extends History> List<String> getClosedDocumentIdsByKind(Collection<T> historyCollection, String kind) {
        List<String> result = new ArrayList<>();
        if (Utils.isCollectionEmpty(historyCollection)) {
            return result;
        }
        for (History historyItem : historyCollection) {
            if (historyItem.kind.equals(kind) && historyItem.header.closed) {
                result.add(historyItem.objectId);
            }
        }
        return result;
    }
    
}
