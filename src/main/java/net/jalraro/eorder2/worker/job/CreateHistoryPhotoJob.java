/*
 * Turns the photos attached to one stored document into HistoryPhoto rows and writes them to the
 * local database. The constructor stores only the document id and type. onRun picks one of four
 * readers by type, and each reader loads its document through the DAO helper, skips unusable
 * entries and numbers the kept photos from 1. onRun then writes the whole list in one
 * insertOrReplace call. A reader stops early when the document, or a record it depends on, is
 * missing. A failed run is reported and is not run again.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.data.PhotosMetaData;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.entity.data.ClientPhotoDocument;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormFilling;
import net.jalraro.eorder2.entity.data.HistoryPhoto;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.TaskDocument;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.entity.data.TaskResultDocument;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FieldUtils;
import net.jalraro.eorder2.util.FormFillingUtils;
import net.jalraro.eorder2.util.StringUtils;

/**
 * Creates entity HistoryPhoto in DB with data from
 * possible types of documents with photos, gotten by given document id
 * Documents with photo can be from table PhotoDocuments, TaskDocument, TaskResultDocument or SurveyDocument
 *
 */
public class CreateHistoryPhotoJob extends Job {

    /**
     * Persistent, so the queued job is stored and outlives an app restart. It needs no network
     * because it only reads and writes the local database. Integer.MAX_VALUE is the priority
     * handed to the queue.
     */
    private static final Params PARAMS = new Params(Integer.MAX_VALUE)
            .setPersistent(true)
            .setRequiresNetwork(false);

    /**
     * Transient, so it is not stored with the job. onRun assigns it from the application context
     * before any reader runs, which means the private readers work only when called from onRun.
     */
    private transient SalesApplication app;

    /**
     * The id used to look up the document; each reader also copies it into HistoryPhoto.objectId.
     */
    private final String documentId;
    /**
     * Chooses the reader in onRun; a type with no case there makes the run throw.
     */
    private final DocumentType documentType;

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        app = (SalesApplication) getApplicationContext();
        List<HistoryPhoto> photos;

        switch (documentType) {
            case SURVEY:
                photos = historyPhotoFromSurveyDocument(documentId);
                break;
            case CLIENT_PHOTO:
                photos = historyPhotoFromPhotoDocument(documentId);
                break;
            case TASK:
                photos = historyPhotoFromTask(documentId);
                break;
            case TASK_RESULT:
                photos = historyPhotoFromTaskResult(documentId);
                break;
            default:
                // Any other type fails the run; shouldReRunOnThrowable then reports it and the job
                // is dropped.
                throw new IllegalArgumentException("Given documenttype " + documentType.name() + " is not supported");
        }

        // Called only after the whole list is built, so an exception while reading leaves nothing
        // written.
        app.getObjectManager().getHelper().getHistoryPhotoDao().insertOrReplace(photos);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every failure goes to the crash reporter. RetryConstraint(false) tells the queue not to
        // run the job again, so a failed document gets no rows from this job.
        CrashReporter.sendException(throwable);
        return new RetryConstraint(false);
    }

    public CreateHistoryPhotoJob(String documentId, DocumentType documentType) {
        super(PARAMS);
        this.documentId = documentId;
        this.documentType = documentType;
    }

    /**
     * Reads the client photo document, then its PhotosMetaData by the id the document holds, and
     * builds one "photo" row per image location that has a URL.
     */
    private List<HistoryPhoto> historyPhotoFromPhotoDocument(String photoDocumentId) {
        ClientPhotoDocument photoDocument = app.getObjectManager().getHelper().getClientPhotoDocumentDao().readClientPhotoDocument(photoDocumentId);
        // If either lookup finds nothing, an empty list is returned, and onRun still passes it to
        // insertOrReplace.
        if (photoDocument == null) {
            return new ArrayList<>(0);
        }

        PhotosMetaData photos = app.getObjectManager().getHelper().getPhotoMetaDataDao().readPhotoMetaData(photoDocument.getPhotoMetaDataId());
        if (photos == null) {
            return new ArrayList<>(0);
        }

        List<HistoryPhoto> historyPhotos = new ArrayList<>();

        if (!CollectionUtils.isEmpty(photos.getImageLocations())) {
            // Positions count only kept images: for locations [a, "", b] the empty one is skipped,
            // so a gets position 1 and b gets position 2.
            int currentPosition = 1;
            for (ImageLocation imageLocation : photos.getImageLocations()) {
                if (StringUtils.isEmpty(imageLocation.urlLocation)) {
                    continue;
                }
                HistoryPhoto historyPhoto = new HistoryPhoto();
                historyPhoto.objectId = photoDocumentId;
                historyPhoto.kind = "photo";
                // Only this reader and the survey reader set divisionId; task and task-result rows
                // leave it unset.
                historyPhoto.divisionId = photoDocument.getDivisionId();
                historyPhoto.salesPointId = photoDocument.getSalesPointId();
                historyPhoto.position = currentPosition;
                // The user id comes from the login preferences when the job runs, not when it was
                // queued, and is turned into a String by concatenation.
                historyPhoto.userId = "" + app.getLogInPreferences().getUserId();
                historyPhoto.photoUrl = imageLocation.urlLocation;
                historyPhoto.updated = new Date();

                historyPhotos.add(historyPhoto);
                currentPosition++;
            }
        }
        return historyPhotos;
    }


    /**
     * Takes the URLs straight from the TaskModel inside the TaskDocument and builds "task" rows
     * tied to the document's sales point.
     */
    private List<HistoryPhoto> historyPhotoFromTask(String taskId) {
        TaskDocument taskDocument = app.getObjectManager().getHelper().getTaskDocumentDao().readTaskDocument(taskId);
        // A missing document, a missing task model or an empty URL list each return an empty list
        // before any row is built.
        if (taskDocument == null) {
            return new ArrayList<>(0);
        }

        TaskModel taskModel = taskDocument.getTask();
        if (taskModel == null) {
            return new ArrayList<>(0);
        }
        if (CollectionUtils.isEmpty(taskModel.imageUrls)) {
            return new ArrayList<>(0);
        }

        List<HistoryPhoto> historyPhotos = new ArrayList<>();

        // Same numbering rule as the photo reader: an empty URL is skipped without using up a
        // position.
        int currentPosition = 1;
        for (String imageUrl : taskModel.imageUrls) {
            if (StringUtils.isEmpty(imageUrl)) {
                continue;
            }

            HistoryPhoto historyPhoto = new HistoryPhoto();
            historyPhoto.objectId = taskId;
            historyPhoto.kind = "task";
            historyPhoto.salesPointId = taskDocument.getSalesPointId();
            historyPhoto.position = currentPosition;
            historyPhoto.userId = "" + app.getLogInPreferences().getUserId();
            historyPhoto.photoUrl = imageUrl;
            historyPhoto.updated = new Date();

            historyPhotos.add(historyPhoto);

            currentPosition++;
        }

        return historyPhotos;
    }


    /**
     * Uses the image locations stored on the TaskResultDocument itself, with no metadata lookup,
     * and builds "taskresult" rows.
     */
    private List<HistoryPhoto> historyPhotoFromTaskResult(String taskResultId) {
        TaskResultDocument taskResultDocument = app.getObjectManager().getHelper().getTaskResultDocumentDao().readTaskResultDocument(taskResultId);
        if (taskResultDocument == null) {
            return new ArrayList<>(0);
        }

        if (CollectionUtils.isEmpty(taskResultDocument.getImageLocations())) {
            return new ArrayList<>(0);
        }

        List<HistoryPhoto> historyPhotos = new ArrayList<>();

        // Here too, positions advance only for entries whose urlLocation is not empty.
        int currentPosition = 1;
        for (ImageLocation imageLocation : taskResultDocument.getImageLocations()) {
            if (StringUtils.isEmpty(imageLocation.urlLocation)) {
                continue;
            }

            HistoryPhoto historyPhoto = new HistoryPhoto();
            historyPhoto.objectId = taskResultId;
            historyPhoto.kind = "taskresult";
            historyPhoto.salesPointId = taskResultDocument.getSalesPointId();
            historyPhoto.position = currentPosition;
            historyPhoto.userId = "" + app.getLogInPreferences().getUserId();
            historyPhoto.photoUrl = imageLocation.urlLocation;
            historyPhoto.updated = new Date();

            historyPhotos.add(historyPhoto);

            currentPosition++;
        }
        return historyPhotos;
    }


    /**
     * Builds "formfilling" rows from the photo fields of a survey. A stored SurveyDocument is used
     * first: it is converted to a FormFilling and paired with its embedded form. Without one, a
     * FormFilling with the same id is read, and its Form is loaded by form id.
     */
    private List<HistoryPhoto> historyPhotoFromSurveyDocument(String documentId) {
        SurveyDocument survey = app.getObjectManager().getHelper().getSurveyDocumentDao().readSurveyDocument(documentId);
        FormFilling formFilling;
        Form form;
        if (survey == null) {
            formFilling = app.getObjectManager().getHelper().getFormFillingDao().getFormFilling(documentId);
            if (formFilling == null) {
                return null;
            }
            form = app.getObjectManager().getHelper().getFormDao().readForm(formFilling.getFormId());
            if (form == null) {
                return new ArrayList<>(0);
            }
        } else {
            formFilling = FormFillingUtils.makeFormFillingFromSurveyDocument(survey);
            form = survey.getForm();
        }
        // Indexes the form's fields so that each filled value can be matched to its field
        // definition by the value's integer id.
        Map<Integer, Form.Field> fieldsMap = FieldUtils.generateMapOfFields(form.getFields());

        List<HistoryPhoto> photos = new ArrayList<>();
        int currentPosition = 1;
        for (FormFilling.FormFillingValue formFillingValue : formFilling.getValues()) {
            // Values with no matching field in the form, and values whose field type is not
            // "photo", are skipped.
            Form.Field field = fieldsMap.get(formFillingValue.id);
            if (field == null) {
                continue;
            }
            if (!field.getType().equals("photo")) {
                continue;
            }

            // Unchecked cast: the value of a photo field is treated as a list of file locations. A
            // value of any other type would throw ClassCastException here and end the run.
            List<String> fileLocations = (List<String>) formFillingValue.value;
            // Unlike the other readers, this loop keeps every location and does not check for
            // empty strings.
            for (String location : fileLocations) {
                HistoryPhoto photo = new HistoryPhoto();

                photo.objectId = documentId;
                photo.kind = "formfilling";
                photo.divisionId = form.getDivisionId();
                photo.salesPointId = formFilling.getSalesPointId();
                // One counter runs across all photo fields: two photo fields holding two and one
                // locations give positions 1, 2 and 3.
                photo.position = currentPosition;
                photo.userId = "" + app.getLogInPreferences().getUserId();
                photo.photoUrl = location;
                photo.updated = new Date();

                photos.add(photo);
                currentPosition++;
            }
        }
        return photos;
    }

}
