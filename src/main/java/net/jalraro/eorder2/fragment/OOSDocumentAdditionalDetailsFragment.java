/*
 * Loads the OOSDocument whose id is passed in the arguments under EXTRA_OOS_DOCUMENT_ID, off the
 * main thread, each time the fragment resumes, and hands it to the base class through
 * notifyDocumentDetailsLoaded with only the note on show. Note edits and matching location events
 * change the document in memory, and onPause writes it back with insertOrReplace unless it is
 * already SENT.
 */
package net.jalraro.eorder2.fragment;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;

public class OOSDocumentAdditionalDetailsFragment extends DocumentAdditionalDetailsFragment {

    public static final String EXTRA_OOS_DOCUMENT_ID = "oosdocumentid";

    private OOSDocument document;

    private DocumentLoader documentLoader;

    /**
     * Edits change only the in-memory model; they reach the database when onPause saves the
     * document.
     */
    private OnDocumentDetailsChangedListener onDocumentDetailsChangedListener = new OnDocumentDetailsChangedListener() {

        @Override
        public void onNoteChanged(String newNote) {
            document.getOOSDocumentModel().comment = newNote;
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // A new loader on each resume rereads the document, so changes saved in the preceding
        // onPause are picked up.
        documentLoader = new DocumentLoader();
        documentLoader.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOnDocumentDetailsChangedListener(onDocumentDetailsChangedListener);
    }

    @Override
    protected DocumentDetails getDocumentDetails() {

        DocumentDetails details = makeDocumentDetails(document);

        return details;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps note and location changes when the user leaves the screen.
        saveDocumentChanges();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(documentLoader != null) {
            // Cancelling stops a load that is still running from delivering its result to a
            // destroyed fragment.
            documentLoader.cancel(true);
        }
    }

    @Override
    protected Set<DetailToDisplay> getDetailsToDisplay() {
        Set<DetailToDisplay> details = new HashSet<>();

        details.add(DetailToDisplay.NOTE);

        return details;
    }

    /**
     * Runs on the main thread; the location is stored only when the fragment is attached, a
     * document is loaded and the event id matches that document's id, so events for other
     * documents are ignored.
     */
    public void onEventMainThread(LocationReceivedEvent locationReceivedEvent) {
        if(getActivity() == null) {
            return;
        }

        if(document == null) {
            return;
        }

        if(!document.getOOSDocumentModel().oosDocumentId.equals(locationReceivedEvent.id)) {
            return;
        }

        document.getOOSDocumentModel().location = new SmartLocation(locationReceivedEvent.location);
    }

    private void saveDocumentChanges() {
        if(document == null) {
            return;
        }

        // A SENT document is never written back, so later edits to it are dropped.
        if(document.getState().equals(Order.State.SENT)) {
            return;
        }

        getObjectManager().getHelper().getOOSDocumentDao().insertOrReplace(document);
    }

    private class DocumentLoader extends AsyncTask<Void, Void, OOSDocument> {

        /**
         * These initialisers run when the loader is created on the main thread, so the arguments
         * are read there rather than in the background.
         */
        final DbHelper dbHelper = getObjectManager().getHelper();
        final String documentId = getArguments().getString(EXTRA_OOS_DOCUMENT_ID);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressViewChangingManager.startProgress();
        }

        @Override
        protected OOSDocument doInBackground(Void... params) {
            return dbHelper.getOOSDocumentDao().readOOSDocument(documentId);
        }

        @Override
        protected void onPostExecute(OOSDocument document) {
            super.onPostExecute(document);

            // Once the fragment is destroyed the loaded document is discarded.
            if(isDestroyed())
                return;

            onDocumentLoaded(document);

            if(progressViewChangingManager != null) {
                progressViewChangingManager.endProgress();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if(progressViewChangingManager != null) {
                progressViewChangingManager.endProgress();
            }
        }
    }

    private void onDocumentLoaded(OOSDocument document) {
        this.document = document;
        notifyDocumentDetailsLoaded();
    }

    private DocumentDetails makeDocumentDetails(final OOSDocument document) {
        return new DocumentDetails() {

            @Override
            public Order.State getDocumentState() {
                return document.getState();
            }

            @Override
            public String getNote() {
                return document.getOOSDocumentModel().comment;
            }

        };
    }
}
