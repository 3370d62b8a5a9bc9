/*
 * Runs off the UI thread to record a photo document locally from its stored details. It reads the
 * DocumentDetails, then saves a PhotosMetaData row and a ClientPhotoDocument that refers to it,
 * marked as sent with all photos sent, in one database transaction. The result, holding the photo
 * and sales point ids, is handed to the listener on the UI thread at most once.
 */
package net.jalraro.eorder2.misc;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.PhotosMetaData;
import net.jalraro.eorder2.entity.data.ClientPhotoDocument;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.exception.RequestException;

public class PhotoDocumentDownloader extends AsyncTask<Void, Void, PhotoDocumentDownloader.PhotoDocumentDownloadResult>
{
    private final SalesApplication application;
    private final String photoDocumentId;
    private final String salesPointId;
    private PhotoDocumentDownloadResult result;
    private OnPhotoDocumentDownloadedListener onPhotoDocumentDownloadedListener;
    /**
     * Set by notifyListener, so the listener is called at most once, whether from onPostExecute or
     * from a later manual call.
     */
    private boolean isNotified = false;

    public void setOnPhotoDocumentDownloadedListener(OnPhotoDocumentDownloadedListener onPhotoDocumentDownloadedListener)
    {
        this.onPhotoDocumentDownloadedListener = onPhotoDocumentDownloadedListener;
    }

    public PhotoDocumentDownloader(SalesApplication application, String photoDocumentId, String salesPointId)
    {
        this.application = application;
        this.photoDocumentId = photoDocumentId;
        this.salesPointId = salesPointId;
    }

    @Override
    protected PhotoDocumentDownloadResult doInBackground(Void... params)
    {
        PhotoDocumentDownloadResult result = new PhotoDocumentDownloadResult();

        result.photoId = photoDocumentId;
        result.salesPointId = salesPointId;

        DocumentDetails details = application.getObjectManager().getHelper().getDocumentDetailsDao().readDocumentDetail(photoDocumentId);
        ClientPhotoDocument photoDocument = new ClientPhotoDocument();
        photoDocument.setDocumentId(photoDocumentId);
        photoDocument.setDocumentState(Order.State.SENT);
        photoDocument.setAllPhotosSent(true);
        // The document takes its sales point from the stored details, while the result carries the
        // id passed to the constructor.
        photoDocument.setSalesPointId(details.getSalesPointId());

        PhotosMetaData metaData = new PhotosMetaData();
        metaData.setNote(details.getComment());
        metaData.setTags(details.getTags());
        metaData.setImageLocations(details.getImageLocations());
        metaData.setPinned(details.isPinned());

        SQLiteDatabase db = application.getObjectManager().getHelper().getWritableDatabase();
        // The metadata is inserted first because its generated id is stored on the photo document.
        // endTransaction in finally rolls both inserts back unless setTransactionSuccessful was
        // reached, and any exception still propagates.
        db.beginTransactionNonExclusive();

        try
        {
            long photoMetaDataId = application.getObjectManager().getHelper().getPhotoMetaDataDao().createPhotoMetaData(metaData);
            photoDocument.setPhotoMetaDataId(photoMetaDataId);
            application.getObjectManager().getHelper().getClientPhotoDocumentDao().createRawClientPhotoDocument(photoDocument);

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return result;
    }

    @Override
    protected void onPostExecute(PhotoDocumentDownloadResult photoDocumentDownloadResult)
    {
        super.onPostExecute(photoDocumentDownloadResult);
        result = photoDocumentDownloadResult;

        // With no listener yet, isNotified stays false, so a listener set later can still receive
        // the result through notifyListener.
        if(onPhotoDocumentDownloadedListener == null)
        {
            return;
        }

        notifyListener();
    }

    /**
     * Marks the task as notified even when no listener is set, so a call before a listener exists
     * blocks later delivery. If it is called before the task finishes, the listener receives a
     * null result.
     */
    public void notifyListener()
    {
        if(!isNotified && onPhotoDocumentDownloadedListener != null)
        {
            onPhotoDocumentDownloadedListener.onPhotoDocumentDownloaded(result);
        }
        isNotified = true;
    }

    public interface OnPhotoDocumentDownloadedListener
    {
        public void onPhotoDocumentDownloaded(PhotoDocumentDownloadResult result);
    }

    public static class PhotoDocumentDownloadResult
    {
        public RequestException exception;
        public String photoId;
        public String salesPointId;
    }
}
