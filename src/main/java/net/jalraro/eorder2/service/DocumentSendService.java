/*
 * Sends one business document to the server on the IntentService worker thread, using the extras
 * of each intent. LoadedArguments reads the extras first. Each queued image is then uploaded, and
 * its URL is written into the document JSON before the document itself is posted, with repeats
 * while the server answers 202. Progress goes out as broadcasts on the SERVICE_NAME action: a
 * SENNDING state, one message per uploaded image, and a final DISPLAYING_DIALOG state that carries
 * the response. A separate billing_error broadcast follows when the server answered 402.
 */
package net.jalraro.eorder2.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentSendingState;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.jsondata.DocumentResponse;
import net.jalraro.eorder2.exception.JSONParsingException;
import net.jalraro.eorder2.exception.NoConnectivityException;
import net.jalraro.eorder2.exception.ResponseReadingException;
import net.jalraro.eorder2.exception.ServerException;
import net.jalraro.eorder2.exception.UnauthorizedException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.onlinedata.OrderDocumentRequest;
import net.jalraro.eorder2.onlinedata.ReturnDocumentRequest;
import net.jalraro.eorder2.onlinedata.RevaluationDocumentRequest;
import net.jalraro.eorder2.onlinedata.dao.DocumentOnlineDao;
import net.jalraro.eorder2.onlinedata.dao.FileOnlineDao;
import net.jalraro.eorder2.util.Utils;

public class DocumentSendService extends IntentService {
    public static final String SERVICE_NAME = "document_send_service";

    /**
     * Bounds the number of send attempts when the server keeps answering 202. With 5, the fifth
     * 202 in a row is treated as a server error.
     */
    private static final int MAX_RETRIES_COUNT = 5;

    /**
     * Intent extra keys read by LoadedArguments.loadArguments. The document type must be the name
     * of a DocumentType constant, and the images are a JSON list of ImageToSend.
     */
    public static final String ARG_DOCUMENT_JSON_OBJECT = "document_json_object";
    public static final String ARG_API_LOCAL_PART = "api_local_part";
    public static final String ARG_IMAGES_TO_SEND = "images_to_send";
    public static final String ARG_DOCUMENT_TYPE = "document_type";
    public static final String ARG_ID = "id";
    public static final String ARG_SEND_FOR_APPROVAL = "sendforapproval";
    public static final String ARG_ADDITIONAL_DATA = "additional_data";

    /**
     * Extra keys of the outgoing broadcasts. The sending state travels as a JSON string, not as a
     * parcelable object.
     */
    public static final String BROADCAST_ARG_DOCUMENT_SENDING_STATE = "documentSendingState";
    public static final String BROADCAST_ARG_SENT_IMG_ID = "img_id";
    public static final String BROADCAST_ARG_SENT_IMG_URL = "img_url";
    public static final String BROADCAST_ARG_ID = "id";
    public static final String BROADCAST_ARG_SEND_FOR_APPROVAL = "sendforapproval";
    public static final String BROADCAST_ARG_ADDITIONAL_DATA = "additional_data";

    public static final String SIGNATURE_IMAGE_ID="signature_img";

    /**
     * Holds the extras of the intent being handled and is refilled for each intent. The upload
     * step removes images from its list as they are sent.
     */
    private LoadedArguments loadedArguments = new LoadedArguments();

    private SalesApplication application;
    private DocumentOnlineDao documentDao;
    private FileOnlineDao fileOnlineDao;

    /**
     * Shared by the send steps, which set its status and sendingStatus fields before
     * broadcastState serializes it.
     */
    private DocumentSendingState documentSendingState = new DocumentSendingState();

    /**
     * Keeps the generic List<ImageToSend> type so Jackson can rebuild the image list from JSON.
     */
    private final TypeReference<List<ImageToSend>> typeReference = new TypeReference<List<ImageToSend>>() {
    };

    /**
     * One image to upload: the local file path, the target bucket and location, and an id that is
     * echoed back in the per-image broadcast.
     */
    public static class ImageToSend {
        public String id;
        public String bucket;
        public String locationInBucket;
        public String imgAbsoluteLocation;
    }

    public DocumentSendService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras is ignored. Nothing is broadcast in that case.
        if (intent.getExtras() == null) {
            return;
        }

        // The DAOs are fetched again on every intent from the application's object manager. They
        // must be set before sendDocument runs.
        this.application = (SalesApplication)this.getApplication();
        this.documentDao = this.application.getObjectManager().getEorderApiManager().getDocumentDao();
        this.fileOnlineDao = this.application.getObjectManager().getEorderApiManager().getFileDao();

        this.loadedArguments.loadArguments(intent.getExtras());
        this.sendDocument();
    }

    private void sendDocument() {
        // Listeners first receive the SENNDING state so they can show progress before any network
        // call.
        this.documentSendingState.sendingStatus = DocumentSendingState.SendingStatus.SENNDING;
        this.broadcastState();

        String billingErrorMessage = null;
        DocumentResponse response = null;

        boolean retry = true;
        int retriesCount = 0;

        // The inner catch handles only the 202 repeat case. Any other ServerException, or a 202
        // after the limit, is rethrown to the outer catch. Every outer catch sets retry to false,
        // so the loop ends after one failure.
        while (retry) {
            try {
                try {
                    response = this.send();
                    retry = false;
                } catch (ServerException e) {
                    // status 202 means the document is still being processed, so it is sent again
                    if (e.getStatusCode() == 202) {
                        // A repeat calls send again. Images removed from the list on the earlier
                        // pass are not uploaded a second time. For example, five 202 answers in a
                        // row push retriesCount from 1 to 5, and the fifth is rethrown.
                        retriesCount++;
                        if (retriesCount < MAX_RETRIES_COUNT) {
                            retry = true;
                            // The continue skips ahead to the loop test, where retry is still
                            // true.
                            continue;
                        }
                    }

                    throw e;
                }
            }
            catch (ServerException e) {
                // A 402 is taken as a billing problem, and its message is kept for the extra
                // broadcast below. It is not reported as a crash, while every other server status
                // is.
                if (e.getStatusCode() == 402) {
                    billingErrorMessage = e.getMessage();
                } else {
                    CrashReporter.sendException(e);
                }

                documentSendingState.status = DocumentSendingState.DocumentStatus.SERVER_ERROR;
                retry = false;
            }
            catch (NoConnectivityException e) {
                documentSendingState.status = DocumentSendingState.DocumentStatus.NO_INTERNET;
                retry = false;
            }
            catch (UnauthorizedException e) {
                documentSendingState.status = DocumentSendingState.DocumentStatus.UNAUTHORIZED;
                retry = false;
            }
            catch (ResponseReadingException e) {
                documentSendingState.status = DocumentSendingState.DocumentStatus.RESPONSE_READING_ERROR;
                CrashReporter.sendException(e);
                retry = false;
            }
            catch (JSONParsingException e) {
                documentSendingState.status = DocumentSendingState.DocumentStatus.JSON_PARSING_ERROR;
                CrashReporter.sendException(e);
                retry = false;
            }
        }

        // The response stays null when every attempt failed. Receivers then see the failure status
        // with no response.
        this.documentSendingState.documentResponse = response;
        // This second broadcast is the final state for this intent.
        this.documentSendingState.sendingStatus = DocumentSendingState.SendingStatus.DISPLAYING_DIALOG;
        this.broadcastState();

        // Sent after the state broadcast and only for a 402 with a non-empty message.
        if (!Utils.isStringEmpty(billingErrorMessage)){
            Intent i = new Intent("billing_error");
            i.putExtra("msg", billingErrorMessage);

            this.sendBroadcast(i);
        }
    }

    private DocumentResponse send() throws ServerException, ResponseReadingException, UnauthorizedException, NoConnectivityException, JSONParsingException {
        // Images go first, because each upload rewrites documentJsonObject with the image URL
        // before the document is posted.
        this.sendImagesIfExists();
        DocumentResponse response = this.documentDao.sendDocument(this.loadedArguments.documentJsonObject, this.loadedArguments.localApiPart);
        // Only a status of exactly "success" counts as sent. It leads to WAITING_FOR_APPROVAL when
        // the document was sent for approval, and to SUCCESS otherwise. An "error" status, a null
        // status or any other value all give WRONG_ORDER.
        if (response.status != null && response.status.equals("success")) {
            if (this.loadedArguments.sendForApproval) {
                documentSendingState.status = DocumentSendingState.DocumentStatus.WAITING_FOR_APPROVAL;
            } else {
                documentSendingState.status = DocumentSendingState.DocumentStatus.SUCCESS;
            }

        } else if(response.status != null && response.status.equals("error")){
            documentSendingState.status = DocumentSendingState.DocumentStatus.WRONG_ORDER;
        }
        else{
            documentSendingState.status = DocumentSendingState.DocumentStatus.WRONG_ORDER;
        }

        return response;
    }

    /**
     * Returns at once when the list is null or empty, including when the images JSON could not be
     * parsed.
     */
    private void sendImagesIfExists() throws ServerException {
        if (Utils.isCollectionEmpty(this.loadedArguments.imagesToSend)) {
            return;
        }

        Iterator<ImageToSend> iterator = loadedArguments.imagesToSend.iterator();

        while (iterator.hasNext()) {
            ImageToSend imageToSend = iterator.next();
            // An upload failure throws a ServerException, which stops the loop. Images not yet
            // removed stay queued for a repeat in the same run.
            String imgUrl = this.fileOnlineDao.uploadImageToS3(imageToSend.imgAbsoluteLocation, imageToSend.bucket, imageToSend.locationInBucket);
            this.changeGivenJsonObject(imageToSend.id,imgUrl);
            this.broadcastImageSendState(imageToSend.id,imgUrl);
            // Removing each image right after its upload and broadcast is what stops a 202 repeat
            // from uploading it again.
            iterator.remove();
        }
    }

    /**
     * Parses the current document JSON into the request class matching the document type, sets the
     * signature URL to the uploaded image URL, and writes the JSON back. A parse or write error is
     * reported, and the JSON is left unchanged.
     */
    private void changeGivenJsonObject(String id, String imgUrl) {
        // A missing document type leaves the JSON untouched, and so does any type other than the
        // three handled below.
        if(this.loadedArguments.documentType!=null) {
            switch (this.loadedArguments.documentType) {
                case ORDER:
                    try {
                            OrderDocumentRequest requestOrder = Utils.getObjectMapper().readValue(this.loadedArguments.documentJsonObject, OrderDocumentRequest.class);
                            requestOrder.setSignatureUrl(imgUrl);
                            this.loadedArguments.documentJsonObject = Utils.getObjectMapper().writeValueAsString(requestOrder);
                    } catch (IOException e) {
                        e.printStackTrace();
                        CrashReporter.sendException(e);
                    }
                    break;
                case RETURN:
                    try {
                        ReturnDocumentRequest requestReturn = Utils.getObjectMapper().readValue(this.loadedArguments.documentJsonObject, ReturnDocumentRequest.class);
                        requestReturn.setSignatureUrl(imgUrl);
                        this.loadedArguments.documentJsonObject = Utils.getObjectMapper().writeValueAsString(requestReturn);
                    } catch (IOException e) {
                        e.printStackTrace();
                        CrashReporter.sendException(e);
                    }
                    break;
                case REVALUATING:
                    try {
                        RevaluationDocumentRequest requestRevaluation = Utils.getObjectMapper().readValue(this.loadedArguments.documentJsonObject, RevaluationDocumentRequest.class);
                        requestRevaluation.setSignatureUrl(imgUrl);
                        this.loadedArguments.documentJsonObject = Utils.getObjectMapper().writeValueAsString(requestRevaluation);
                    } catch (IOException e) {
                        e.printStackTrace();
                        CrashReporter.sendException(e);
                    }
                    break;
            }
        }
    }

    /**
     * Tags the message with the document id so receivers can match the image to their document.
     */
    private void broadcastImageSendState(String imgId, String imgUrl) {
        Intent i = new Intent(SERVICE_NAME);
        i.putExtra(BROADCAST_ARG_ID, this.loadedArguments.id);
        i.putExtra(BROADCAST_ARG_SENT_IMG_ID, imgId);
        i.putExtra(BROADCAST_ARG_SENT_IMG_URL, imgUrl);

        this.sendBroadcast(i);
    }

    private void broadcastState() {
        Intent i = new Intent(SERVICE_NAME);

        try {
            // The state is serialized to JSON before it is attached. If serialization throws, the
            // additional data and approval flag are also skipped, and the intent goes out without
            // them.
            i.putExtra(BROADCAST_ARG_DOCUMENT_SENDING_STATE, Utils.getObjectMapper().writeValueAsString(this.documentSendingState));
            i.putExtra(BROADCAST_ARG_ADDITIONAL_DATA, this.loadedArguments.additionalData);
            i.putExtra(BROADCAST_ARG_SEND_FOR_APPROVAL, this.loadedArguments.sendForApproval);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.sendBroadcast(i);
    }

    /**
     * Inner (non-static) class, so it can use the service's typeReference field.
     */
    private class LoadedArguments {
        String documentJsonObject;
        String localApiPart;
        String id;
        List<ImageToSend> imagesToSend;
        DocumentType documentType;
        String additionalData;
        boolean sendForApproval;

        public void loadArguments(Bundle extras) {
            this.documentJsonObject = extras.getString(ARG_DOCUMENT_JSON_OBJECT);
            // An empty document JSON is only reported. Loading continues, and the send is still
            // attempted.
            if (Utils.isStringEmpty(this.documentJsonObject)) {
                CrashReporter.sendException(new IllegalArgumentException("document json sarg is empty"));
            }

            this.localApiPart = extras.getString(ARG_API_LOCAL_PART);

            this.id = extras.getString(ARG_ID);

            String imagesJson = extras.getString(ARG_IMAGES_TO_SEND);
            // Every optional field is reset before it is read, so values from an earlier intent
            // never carry over when an extra is absent.
            this.imagesToSend = null;
            if (!Utils.isStringEmpty(imagesJson)) {
                try {
                    // A malformed images JSON is reported and leaves the list null, so the
                    // document is sent without images.
                    this.imagesToSend = Utils.getObjectMapper().readValue(imagesJson, typeReference);
                } catch (IOException e) {
                    CrashReporter.sendException(e);
                }
            }

            this.documentType = null;
            this.additionalData = null;
            this.sendForApproval = false;

            if (extras.containsKey(ARG_DOCUMENT_TYPE)) {
                // valueOf throws IllegalArgumentException when the string names no DocumentType
                // constant, and a null string throws a NullPointerException.
                this.documentType = DocumentType.valueOf(extras.getString(ARG_DOCUMENT_TYPE));
            }

            if (extras.containsKey(ARG_ADDITIONAL_DATA)) {
                this.additionalData = extras.getString(ARG_ADDITIONAL_DATA);
            }

            if (extras.containsKey(ARG_SEND_FOR_APPROVAL)) {
                this.sendForApproval = extras.getBoolean(ARG_SEND_FOR_APPROVAL);
            }
        }
    }
}
