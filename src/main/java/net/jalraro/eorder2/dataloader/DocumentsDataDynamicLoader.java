/*
 * Pages document details out of the local database, building on DynamicItemsLoader's offset and
 * page limit. Before loading, callers set filters such as sales point, user, document types and
 * states, or switch to the important revaluation query. Each page is read in doInBackground.
 * onPostExecute passes non-empty pages to the more-data listener and returns the advanced offset,
 * while an empty page fires the data-loaded listener.
 */
package net.jalraro.eorder2.dataloader;

import android.content.Context;

import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.util.Utils;

public class DocumentsDataDynamicLoader extends DynamicItemsLoader<Void, List<DocumentDetails>> {

    private SalesApplication application;
    private final DbHelper dbHelper;

    private String salesPointId;
    private String userId;
    private String email;
    /**
     * When true, doInBackground ignores sales point, types and states and runs the revaluation
     * query with userId and email.
     */
    private boolean importantRevaluationDocs;

    private Collection<DocumentType> documentTypes;
    private Collection<Order.State> states;

    private OnDataLoadedListener onDataLoadedListener;
    private OnMoreDataLoadedListener<List<DocumentDetails>> onMoreDataLoadedListener;

    public DocumentsDataDynamicLoader(Context context) {
        application = (SalesApplication) context.getApplicationContext();
        dbHelper = application.getObjectManager().getHelper();
    }


    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(String salesPointId) {
        this.salesPointId = salesPointId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDocumentTypes(Collection<DocumentType> documentTypes) {
        this.documentTypes = documentTypes;
    }

    public void setStates(Collection<Order.State> states) {
        this.states = states;
    }

    public void setImportantRevaluationDocs(boolean importantRevaluationDocs) {
        this.importantRevaluationDocs = importantRevaluationDocs;
    }

    public void setOnMoreDataLoadedListener(OnMoreDataLoadedListener<List<DocumentDetails>> onMoreDataLoadedListener) {
        this.onMoreDataLoadedListener = onMoreDataLoadedListener;
    }

    public void setOnDataLoadedListener(OnDataLoadedListener onDataLoadedListener) {
        this.onDataLoadedListener = onDataLoadedListener;
    }

    @Override
    public List<DocumentDetails> doInBackground(int offset, int limit, Void... params) {
        boolean isManufacturerUser = application.getSettingsPreferences().getSettings().isManufacturerUser;
        // For manufacturer users the filter user is replaced by the logged-in user's id, converted
        // to a string, which overrides any value set through setUserId.
        if (isManufacturerUser) {
            userId = application.getSettings().getLogInPrefs().getUserId() + "";
        }

        // The revaluation query takes limit before offset, the reverse of readDocumentDetails.
        return !importantRevaluationDocs ?
                dbHelper.getDocumentDetailsDao().readDocumentDetails(salesPointId, userId, offset, limit,
                        documentTypes, states, null, isManufacturerUser) :
                dbHelper.getDocumentDetailsDao().readImportantRevaluationDetails(userId, email, limit, offset, isManufacturerUser);
    }

    @Override
    public int onPostExecute(List<DocumentDetails> documentDetails) {
        // An empty page leaves the offset unchanged and fires onDataLoaded instead of the
        // more-data listener.
        if (Utils.isCollectionEmpty(documentDetails)) {
            if (onDataLoadedListener != null) {
                onDataLoadedListener.onDataLoaded();
            }
            return getOffset();
        } else {
            fireOnMoreDataLoadedListener(documentDetails);
            // For example, an offset of 20 and a page of 15 details returns 35.
            return getOffset() + documentDetails.size();
        }
    }

    /**
     * Loads one page of the given size by swapping the page limit around super.loadMore and then
     * restoring it, so later loads keep the configured size.
     */
    public boolean loadMore(int limit) {
        int currentPageLimit = this.getPageLimit();
        this.setPageLimit(limit);
        boolean result = super.loadMore();

        this.setPageLimit(currentPageLimit);

        return result;
    }

    private void fireOnMoreDataLoadedListener(List<DocumentDetails> documentDetails) {
        if (onMoreDataLoadedListener != null) {
            onMoreDataLoadedListener.onMoreDataLoaded(documentDetails);
        }
    }

    public interface OnDataLoadedListener {
        void onDataLoaded();
    }
}
