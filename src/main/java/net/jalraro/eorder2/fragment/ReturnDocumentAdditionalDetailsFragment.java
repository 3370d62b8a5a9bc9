/*
 * Shows and edits the note and signature of one return document. On each resume an AsyncTask reads
 * the document on a background thread, stores it and tells the base class the details are ready.
 * Edits reported through the listener change that in-memory document, and onPause writes it back
 * unless it has already been sent. getDocumentDetails wraps the loaded document, so it needs the
 * load to have finished.
 */
package net.jalraro.eorder2.fragment;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.Utils;

public class ReturnDocumentAdditionalDetailsFragment extends DocumentAdditionalDetailsFragment {
    public static final String EXTRA_RETURN_DOCUMENT_ID = "return_document_id";
    private DocumentLoader documentLoader;
    private ReturnDocument document;

    /**
     * Note and signature changes go straight into the loaded document; client order number changes
     * are ignored. These callbacks need the document to be loaded, since they dereference it.
     */
    private OnDocumentDetailsChangedListener onDocumentDetailsChangedListener = new OnDocumentDetailsChangedListener() {
        @Override
        public void onClientOrderNumberChanged(String clientOrderNumber) {
        }

        @Override
        public void onNoteChanged(String note) {
            document.setNote(note);
        }

        @Override
        public void onSignatureAdded(String filename) {
            // The previous signature file is removed before the new file name is stored, so
            // replacing a signature does not leave the old image on disk.
            if (!Utils.isStringEmpty(document.getSignatureLocation())) {
                FileUtils.removeFile(document.getSignatureLocation());
            }
            document.setSignatureLocation(filename);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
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
        return makeDocumentDetails(document);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause writes edits before the next resume reloads the document from the
        // database and replaces the in-memory copy.
        saveDocumentChanges();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (documentLoader != null) {
            // Cancelling keeps onPostExecute from running after the fragment is gone; onCancelled
            // still ends the progress indicator.
            documentLoader.cancel(true);
        }
    }

    private class DocumentLoader extends AsyncTask<Void, Void, ReturnDocument> {
        /**
         * These are read when the loader is constructed on the main thread, so doInBackground only
         * uses the helper and the id, not the fragment's arguments.
         */
        final DbHelper dbHelper = getObjectManager().getHelper();
        final String documentId = getArguments().getString(EXTRA_RETURN_DOCUMENT_ID);

        public DocumentLoader() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressViewChangingManager.startProgress();
        }

        @Override
        protected ReturnDocument doInBackground(Void... params) {
            return dbHelper.getReturnDocumentDao().readReturnDocument(documentId);
        }

        @Override
        protected void onPostExecute(ReturnDocument document) {
            super.onPostExecute(document);
            // Skips the result when isDestroyed() reports true, so neither the document nor the
            // progress view is touched afterwards.
            if (isDestroyed()) {
                return;
            }
            onDocumentLoaded(document);
            if (progressViewChangingManager != null) {
                progressViewChangingManager.endProgress();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressViewChangingManager != null) {
                progressViewChangingManager.endProgress();
            }
        }
    }

    @Override
    protected Set<DetailToDisplay> getDetailsToDisplay() {
        final Set<DetailToDisplay> detailToDisplays = new HashSet<>();
        detailToDisplays.add(DetailToDisplay.NOTE);
        detailToDisplays.add(DetailToDisplay.SIGNATURE);
        return detailToDisplays;
    }

    private void saveDocumentChanges() {
        // Sent documents are never written back, and nothing is saved while no document has been
        // loaded.
        if (document != null && !document.getDocumentState().equals(Order.State.SENT)) {
            getObjectManager().getHelper().getReturnDocumentDao().replaceReturnDocument(document);
        }
    }

    private void onDocumentLoaded(ReturnDocument document) {
        this.document = document;
        notifyDocumentDetailsLoaded();
    }

    private DocumentDetails makeDocumentDetails(final ReturnDocument document) {
        // Each getter reads the document at call time, so edits made after the wrapper is created
        // are visible through it.
        return new DocumentDetails() {

            @Override
            public Order.State getDocumentState() {
                return document.getDocumentState();
            }

            @Override
            public String getNote() {
                return document.getNote();
            }

            @Override
            public String getSignatureImageLocation() {
                return document.getSignatureLocation();
            }

            @Override
            public String getSignatureUrl() {
                return document.getSignatureUrl();
            }

        };
    }
}
