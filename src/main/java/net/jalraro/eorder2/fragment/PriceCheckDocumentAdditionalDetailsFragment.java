/*
 * Lets the user edit the note of a price check document and records location updates for it. Each
 * resume runs DocumentLoader off the main thread, reading the document by the id in the arguments.
 * The loader then stores the document and calls notifyDocumentDetailsLoaded, after which the base
 * class can read it through getDocumentDetails. Note edits and a LocationReceivedEvent with a
 * matching id change only the in-memory model. onPause writes that model back unless the document
 * is already SENT.
 */
package net.jalraro.eorder2.fragment;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.PriceCheckDocument;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;

public class PriceCheckDocumentAdditionalDetailsFragment extends DocumentAdditionalDetailsFragment
{
    /**
     * Argument key for the id the loader reads; it is not validated, so a missing key passes a
     * null id to the DAO.
     */
    public static final String EXTRA_PRICE_CHECK_DOCUMENT_ID = "pricecheckdocumentid";

    /**
     * Null until the first load finishes; the event handler and save both check for this.
     */
    private PriceCheckDocument document;
    private DocumentLoader documentLoader;

    /**
     * Edits go straight into the model and reach the database only at the next onPause.
     */
    private OnDocumentDetailsChangedListener onDocumentDetailsChangedListener = new OnDocumentDetailsChangedListener(){
        @Override
        public void onNoteChanged(String note) {
            document.getPriceCheckDocumentModel ().comment = (note);
        }
    } ;

    @Override
    public void onResume() {
        super.onResume();
        // The field keeps only the latest loader, which is the one onDestroy cancels.
        documentLoader = new DocumentLoader ();
        documentLoader.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnDocumentDetailsChangedListener(onDocumentDetailsChangedListener);
    }

    @Override
    protected DocumentDetails getDocumentDetails() {
        // Wraps whatever document is current when called, so it is meaningful only after a load
        // has completed.
        return makeDocumentDetails(document);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps note and location edits when the user leaves the screen.
        saveDocumentChanges();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(documentLoader != null) {
            documentLoader.cancel(true);
        }
    }

    @Override
    protected Set<DetailToDisplay> getDetailsToDisplay() {
        // Only the note is shown; other DetailToDisplay values are left out.
        Set<DetailToDisplay> details = new HashSet <>();

        details.add(DetailToDisplay.NOTE);

        return details;
    }

    /**
     * Ignores events when detached, before loading, or when the event targets another document.
     */
    public void onEventMainThread(LocationReceivedEvent event) {
        if (getActivity () == null) {
            return;
        }
        if (document == null) {
            return;
        }
        if (!document.getPriceCheckDocumentModel().priceCheckDocumentId.equals(event.id)) {
            return;
        }
        document.getPriceCheckDocumentModel ().location = new SmartLocation(event.location);
    }

    private void saveDocumentChanges() {
        if (document != null) {
            // Documents already in the SENT state are never rewritten.
            if (!document.getState ().equals(Order.State.SENT)) {
                getObjectManager().getHelper().getPriceCheckDocumentDao().insertOrReplace(document);
            }
        }
    }

    private void onDocumentLoaded(PriceCheckDocument document) {
        this.document = document;
        notifyDocumentDetailsLoaded();
    }

    private DocumentDetails makeDocumentDetails(final PriceCheckDocument document){
        // The anonymous object captures the passed document, so a later reload does not change
        // what an existing instance reports.
        return new DocumentDetails(){
            @Override
            public Order.State getDocumentState() {
                return document.getState();
            }

            @Override
            public String getNote() {
                return document.getPriceCheckDocumentModel ().comment;
            }
        };
    }

    private class DocumentLoader extends AsyncTask <Void, Void, PriceCheckDocument> {
        /**
         * Both fields are initialised when the loader is constructed in onResume, on the main
         * thread, before the background work starts.
         */
        final DbHelper dbHelper = getObjectManager().getHelper();
        final String documentId = getArguments().getString(EXTRA_PRICE_CHECK_DOCUMENT_ID);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressViewChangingManager.startProgress();
        }

        @Override
        protected PriceCheckDocument doInBackground(Void... voids) {
            return dbHelper.getPriceCheckDocumentDao().readPriceCheckDocument(documentId);
        }

        @Override
        protected void onPostExecute(PriceCheckDocument document) {
            super.onPostExecute(document);

            // When the fragment reports it is destroyed, the result is discarded and endProgress
            // is not called.
            if (isDestroyed()){
                return;
            }

            onDocumentLoaded(document);

            if(progressViewChangingManager != null) {
                progressViewChangingManager.endProgress();
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after a cancel, so the progress
            // indicator still ends.
            super.onCancelled();
            if(progressViewChangingManager != null) {
                progressViewChangingManager.endProgress();
            }
        }
    }
}
