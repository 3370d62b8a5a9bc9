/*
 * Syncs forms page by page as a chain of jobs. The first job reads the stored updatedInc from
 * UpdateDao, and each later job receives updatedInc and showDeleted from the job before it. A run
 * fetches forms from updatedInc and splits them into deleted, unpublished and published forms. In
 * one transaction it stores the new updatedInc, writes the published forms and removes the rest.
 * It then queues a successor, and an empty page ends the chain.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Params;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.FormDao;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.FormUtils;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.Utils;

public class FormSyncSyncJob extends BaseSyncJob {

    private final UpdateDao updateDao;

    private final FormDao formDao;

    private final EorderREST eorderREST;

    private final SalesApplication application;

    public FormSyncSyncJob(SalesApplication application, SyncJobManager syncJobManager) {
        this(application, syncJobManager, null);
    }

    /**
     * State carried from one job to the next; null marks the first job of the chain.
     */
    private static class Parameters {
        int updatedInc;

        boolean showDeleted;
    }

    private final Parameters parameters;

    private FormSyncSyncJob(SalesApplication application, SyncJobManager syncJobManager, Parameters parameters) {
        // Priority 300 with the Form class name as group id, so the jobs of the chain run one
        // after another.
        super(syncJobManager, new Params(300).setGroupId(Form.class.getSimpleName()));
        this.application = application;
        updateDao = application.getObjectManager().getHelper().getUpdateDao();
        formDao = application.getObjectManager().getHelper().getFormDao();
        eorderREST = application.getObjectManager().getEorderREST();
        this.parameters = parameters;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", Form.class.getSimpleName() + " sync started");
        // Throws when the device is offline, before any request is made.
        OnlineUtils.assertOnline(application);

        int updatedInc;
        boolean showDeleted;
        if (parameters != null) {
            updatedInc = parameters.updatedInc;
        } else {
            updatedInc = updateDao.readUpdatedIncForEntityType(Form.class);
        }
        if (parameters != null) {
            showDeleted = parameters.showDeleted;
        } else {
            // On the first run, deleted forms are requested only when an earlier sync exists; a
            // stored 0 gives false.
            showDeleted = updatedInc != 0;
        }

        // When showDeleted is false the request asks for published forms only. When it is true,
        // null is passed instead, so unpublished forms also come back and can be removed locally.
        Boolean isOnlyPublished = showDeleted ? null : true;

        final List<Form> forms = eorderREST.getForms(updatedInc, showDeleted, isOnlyPublished);

        // An empty page queues no successor, which ends the chain.
        if (Utils.isCollectionEmpty(forms)) {
            return;
        }

        // This value is stored below and becomes the successor's starting point.
        updatedInc = Entity.getHigtestUpdatedInc(forms);
        EntityUtils.SeparatedEntitiesByDeletedValue<Form> separatedEntitiesByDeletedValue = EntityUtils.separateEntitiesByDeletedValue(forms);
        // Only the non-deleted forms are split by publish state; deleted forms are removed
        // whatever their publish state is.
        FormUtils.SeparatedFormsByPublishValue separatedEntitiesByPublishValue = FormUtils.separateFormsByPublishValue(separatedEntitiesByDeletedValue.nonDeletedEntities);
        final SQLiteDatabase dbw = updateDao.dbw;
        // The transaction is opened on UpdateDao's database handle; all four writes below run
        // inside it and roll back together if one throws.
        dbw.beginTransactionNonExclusive();

        try {
            updateDao.insertUpdatedInc(Form.class.getSimpleName(), updatedInc);
            formDao.insertOrReplace(separatedEntitiesByPublishValue.publishedForms);
            formDao.formsToRemove(FormUtils.getFormIdsFromForms(separatedEntitiesByDeletedValue.deletedEntities));
            formDao.formsToRemove(FormUtils.getFormIdsFromForms(separatedEntitiesByPublishValue.nonPublishedForms));
            dbw.setTransactionSuccessful();

        } finally {
            dbw.endTransaction();
        }

        // The successor keeps this run's showDeleted and the advanced updatedInc, so every page of
        // the chain uses the same filters.
        Parameters parameters1 = new Parameters();
        parameters1.showDeleted = showDeleted;
        parameters1.updatedInc = updatedInc;
        syncJobManager.addJob(new FormSyncSyncJob(application, syncJobManager, parameters1));
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

}
