/*
 * Creates client photo documents, turns a document and its photo metadata into a BasicPhoto
 * stamped with the current time as its sent date, rebuilds documents from history records, and
 * lists document ids. New documents start in state NEW with a generated UUID, while documents
 * rebuilt from history are marked SENT with all photos sent.
 */
package net.jalraro.eorder2.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.PhotosMetaData;
import net.jalraro.eorder2.entity.data.ClientPhotoDocument;
import net.jalraro.eorder2.entity.data.History;
import net.jalraro.eorder2.entity.data.IPhotosMetaData;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.onlinedata.BasicPhoto;

public class ClientPhotoDocumentUtils {

    /**
     * Each call draws a fresh id from the UUIDGenerator instance and stamps the current time as
     * the creation date; the visit id is not set here.
     */
    public static ClientPhotoDocument createClientPhotoDocument(SalesApplication application, String salespointOnlineId, String divisionId, long photoMetaDataId) {
        ClientPhotoDocument document = new ClientPhotoDocument();
        document.setDocumentId(UUIDGenerator.getInstance(application).generateStringUUID());
        document.setSalesPointId(salespointOnlineId);
        document.setPhotoMetaDataId(photoMetaDataId);
        document.setDivisionId(divisionId);
        document.setDocumentState(Order.State.NEW);
        document.setCreated(new Date());

        return document;
    }

    public static BasicPhoto getPhotoInstanceFromDocument(ClientPhotoDocument clientPhotoDocument, IPhotosMetaData photosMetaData) {
        BasicPhoto photo = new BasicPhoto();
        // The location is set only when both coordinates are non-empty; Double.parseDouble throws
        // NumberFormatException if either is not a number.
        if (!Utils.isStringEmpty(photosMetaData.getLatitude()) && !Utils.isStringEmpty(photosMetaData.getLongitude())) {
            photo.setLocation(
                    new SmartLocation(
                            Double.parseDouble(photosMetaData.getLatitude()),
                            Double.parseDouble(photosMetaData.getLongitude())));
        }
        photo.setPhotoId(clientPhotoDocument.getDocumentId());
        photo.setNote(photosMetaData.getNote());
        photo.setTags(photosMetaData.getTags());
        photo.setSalesPointId(clientPhotoDocument.getSalesPointId());
        photo.setDivisionId(clientPhotoDocument.getDivisionId());
        photo.setUrls(ImageLocationUtils.extractUrlLocations(photosMetaData.getImageLocations()));
        photo.setPinned(photosMetaData.isPinned());

        // The creation time comes from the document, while the sent date is the moment this photo
        // object is built.
        photo.setCreated(clientPhotoDocument.getCreated());
        photo.setSentDate(new Date());
        photo.setVisitId(clientPhotoDocument.getVisitId());

        return photo;
    }

    /**
     * Returns a raw List of ClientPhotoDocument; historyList and each history.header.photoUrls
     * must be non-null.
     */
    public static List generateClientPhotoDocumentsFromHistory(List<History> historyList) {
        List<ClientPhotoDocument> clientPhotoDocuments = new ArrayList<>();
        for (History history : historyList) {
            ClientPhotoDocument cpd = new ClientPhotoDocument();
            PhotosMetaData photosMetaData = new PhotosMetaData();
            cpd.setDivisionId(history.divisionId);
            cpd.setDocumentId(history.objectId);
            cpd.setDocumentState(Order.State.SENT);
            cpd.setSalesPointId(history.salesPointId);
            // All of the history's photos count as sent, so the last sent position equals the URL
            // count, e.g. 3 URLs give position 3.
            cpd.setAllPhotosSent(true);
            cpd.setLastSentImagePosition(history.header.photoUrls.size());

            List<ImageLocation> imageLocationsList = new ArrayList<>(history.header.photoUrls.size());
            for (String imageLocation : history.header.photoUrls) {
                // Each URL becomes an ImageLocation with a null first argument.
                imageLocationsList.add(new ImageLocation(null, imageLocation));
            }

            photosMetaData.setImageLocations(imageLocationsList);

            photosMetaData.setNote(history.header.comment);
            photosMetaData.setTags(history.header.tags);
            clientPhotoDocuments.add(cpd);
        }

        return clientPhotoDocuments;
    }

    /**
     * Ids come in input order; a null list throws.
     */
    public static List<String> getAllIdsFromClientPhotoDocuments(List<ClientPhotoDocument> clientPhotoDocuments) {
        List<String> clientPhotoDocumentIDs = new ArrayList<>(clientPhotoDocuments.size());
        for (ClientPhotoDocument clientPhotoDocument : clientPhotoDocuments) {
            clientPhotoDocumentIDs.add(clientPhotoDocument.getDocumentId());
        }

        return clientPhotoDocumentIDs;
    }

}
