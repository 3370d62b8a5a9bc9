/*
 * Edits the note and signature of a revaluation document inside the shared document details
 * screen. Each onResume starts a DocumentLoader that reads the document off the main thread,
 * stores it and tells the base class that the details are ready. The listener registered in
 * onCreate changes only the cached document in memory. onPause writes the document back unless it
 * has been sent, and onDestroy cancels a running load.
 */
package net.jalraro.eorder2.fragment;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.Utils;

public class RevaluationAdditionalDocumentDetailsFragment extends DocumentAdditionalDetailsFragment {

    public static final String EXTRA_REVALUATION_DOCUMENT_ID = "revaluation_document_id";

    /**
     * Null until the first load finishes. The listener callbacks and getDocumentDetails
     * dereference it, so they depend on a completed load.
     */
    private RevaluationDocument document;

    private DocumentLoader documentLoader;

    @Override
    public void onResume() {
        super.onResume();

        // A new loader is started on every resume, and its result replaces the cached document.
        // Edits made before the pause were already saved in onPause.
        documentLoader = new DocumentLoader();
        documentLoader.execute();
    }

    //region Param Callbacks
    private OnDocumentDetailsChangedListener onDocumentDetailsChangedListener = new OnDocumentDetailsChangedListener() {

        @Override
        public void onNoteChanged(String note) {
            document.setNote(note);
        }

        @Override
        public void onSignatureAdded(String newSignatureLocation) {
            // The old signature file is deleted before the new location is stored, so the replaced
            // signature does not stay on disk.
            if (!Utils.isStringEmpty(document.getSignatureLocation()))
                FileUtils.removeFile(document.getSignatureLocation());

            document.setSignatureLocation(newSignatureLocation);
        }

        // Nothing is stored here; the details set built below leaves the client order number out
        // for this document type.
        @Override
        public void onClientOrderNumberChanged(String newClientOrderNumber) {
        }

    };
    //endregion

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
        saveDocumentChanges();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (documentLoader != null)
            documentLoader.cancel(true);
    }

    @Override
    protected Set<DetailToDisplay> getDetailsToDisplay() {
        Set<DetailToDisplay> toDisplay = new HashSet<>();
        toDisplay.add(DetailToDisplay.NOTE);
        toDisplay.add(DetailToDisplay.SIGNATURE);
        return toDisplay;
    }

    private void saveDocumentChanges() {
        if (document != null) {
            // A sent document is never written back, so edits made after sending stay in memory
            // only.
            if (!document.getDocumentState().equals(Order.State.SENT)) {
                getObjectManager().getHelper().getRevaluationDocumentDao().replaceRevaluationDocument(document);
            }
        }
    }

    private void onDocumentLoaded(RevaluationDocument document) {
        this.document = document;
        notifyDocumentDetailsLoaded();
    }

    private DocumentDetails makeDocumentDetails(final RevaluationDocument document) {
        // Each getter reads from the given document object when it is called, so later changes to
        // that object show through without rebuilding the details.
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

    private class DocumentLoader extends AsyncTask<Void, Void, RevaluationDocument> {

        /**
         * These initializers run when the loader is constructed on the main thread, so the helper
         * and the document id are fetched there rather than in doInBackground.
         */
        final DbHelper dbHelper = getObjectManager().getHelper();
        final String documentId = getArguments().getString(EXTRA_REVALUATION_DOCUMENT_ID);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressViewChangingManager.startProgress();
        }

        @Override
        protected RevaluationDocument doInBackground(Void... params) {
            return dbHelper.getRevaluationDocumentDao().selectRevaluationDocument(documentId);
        }

        @Override
        protected void onPostExecute(RevaluationDocument document) {
            super.onPostExecute(document);

            // If the fragment was destroyed during the load, the result is dropped without storing
            // it or ending the progress indicator.
            if (isDestroyed())
                return;

            onDocumentLoaded(document);
            if (progressViewChangingManager != null)
                progressViewChangingManager.endProgress();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressViewChangingManager != null)
                progressViewChangingManager.endProgress();

        }
    }
}
