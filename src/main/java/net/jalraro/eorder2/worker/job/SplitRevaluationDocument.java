/*
 * Moves the products flagged as deleted in a revaluation document into a new revaluation document,
 * as a local job that is neither persisted nor network-bound. If no product is flagged, it does
 * nothing. Otherwise it reloads the document from the database and creates a new one for the same
 * sales point, price list and division. It copies the reason, reason code, signature, supervisors,
 * client and sales point, and adds the flagged products with their deleted flag cleared. Finally
 * it stores the new document and posts a RevaluationSplitEvent carrying the original and new
 * document ids.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Collection;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.RevaluationProduct;
import net.jalraro.eorder2.eventitem.RevaluationSplitEvent;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.RevaluationProductUtils;

public class SplitRevaluationDocument extends Job {

    private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(false).setRequiresNetwork(false);

    private RevaluationDocument document;

    public SplitRevaluationDocument(RevaluationDocument document) {
        super(PARAMS);
        this.document = document;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        SalesApplication application = (SalesApplication) getApplicationContext();

        //split deleted
        Collection<String> deletedProductIds = RevaluationProductUtils.getProductIdsByDeletedState(document.getProducts(), true);
        if (CollectionUtils.isEmpty(deletedProductIds)) {
            return;
        }
        // Reloads the stored version by id. From here on, products and metadata come from the
        // database copy.
        document = application.getObjectManager().getHelper().getRevaluationDocumentDao().selectRevaluationDocument(document.getDocumentId());
        RevaluationDocument newDeletedDocument = RevaluationDocument.createRevaluationDocument(
                application,
                document.getSalesPoint().getSalesPointId(),
                document.getRelationsLinksHolder().priceListId,
                document.getRelationsLinksHolder().divisionId);
        newDeletedDocument.setRevaluationReason(document.getRevaluationReason());
        newDeletedDocument.setRevaluationReasonCode(document.getRevaluationReasonCode());
        newDeletedDocument.setSignatureLocation(document.getSignatureLocation());
        newDeletedDocument.setSupervisors(document.getSupervisors());
        newDeletedDocument.setClient(document.getClient());
        newDeletedDocument.setSalesPoint(document.getSalesPoint());
        for(RevaluationProduct product: document.getProducts()){
            if(deletedProductIds.contains(product.getProductId())){
                newDeletedDocument.getProducts().add(product);
                // The same product object is added to the new document. Clearing the flag makes it
                // a normal product there.
                product.setDeleted(false);
            }
        }
        application.getObjectManager().getHelper().getRevaluationDocumentDao().createRevaluationDocument(newDeletedDocument);
        SmartEventBus.getDefault().post(new RevaluationSplitEvent(document.getDocumentId(), newDeletedDocument.getDocumentId()));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Failures are never retried.
        return new RetryConstraint(false);
    }
}
