/*
 * Checks the server for a newer history-sales database file and, when there is one, downloads it
 * and restarts the history-sales database manager. The server's update counter is stored only if
 * the restarted manager reports data, so a failed download or open is attempted again on the next
 * sync. Failed runs are retried after a one-second delay until five runs have been made; after
 * that the failure is passed to the SyncJobManager.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.entity.data.HistorySalesDB;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.DataBaseFileDownloadHelper;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;

public class HistorySaleDbSyncJob extends Job {

    private final SalesApplication application;
    private final SyncJobManager syncJobManager;

    public HistorySaleDbSyncJob(SalesApplication application, SyncJobManager syncJobManager) {

        // Priority 150, in its own job group.
        super(new Params(150).setGroupId("history_sales_db"));

        this.application = application;
        this.syncJobManager = syncJobManager;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        MLog.d("SYNC", "HS DB SYNC job started");

        //read updated inc from db
        final UpdateDao updateDao = application.getObjectManager().getHelper().getUpdateDao();
        final int currentUpdatedInc;
        {
            currentUpdatedInc = updateDao.readUpdatedIncForEntityType(HistorySalesDB.class);
        }

        //get History Sales Database url
        final HistorySalesDB historySalesDB;
        {
            historySalesDB = application.getObjectManager().getEorderREST().getHistorySalesDB();
        }

        // Example: with a stored counter of 12, a server counter of 12 ends the run, and 13
        // triggers the download. A missing object or empty URL also ends the run.
        if(historySalesDB == null
                || historySalesDB.getUrl() == null
                || historySalesDB.getUrl().isEmpty()
                || historySalesDB.updatedInc <= currentUpdatedInc){

            //don't have an update

            return;
        }

        //download new data base
        {
            // A RequestException here skips the restart and the counter write, so the job goes to
            // shouldReRunOnThrowable.
            downloadHistorySalesDB(historySalesDB.getUrl());
        }

        //restart history sales data base
        {
            application.getObjectManager().getHistorySalesDataBaseManager().restart();
            // Without available data the counter stays old, so the next run sees the same gap and
            // downloads again.
            if(application.getObjectManager().getHistorySalesDataBaseManager().isDataAvailable()){

                //save sync updateInc to the table
                updateDao.insertUpdateInc(historySalesDB);
            }
        }
    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        //request errors of type 5 are passed to the job manager
        if(throwable instanceof RequestException){
            RequestException requestException = (RequestException) throwable;
            if(requestException.getType() == 5){
                syncJobManager.onExceptionInJobHappened(throwable);
            }
        }else{
            CrashReporter.sendException(throwable);
        }

        //check runCount
        boolean shouldReRun = true;

        // Example: runs 1 to 4 are retried after 1000 ms; from the fifth run on, retrying stops
        // and the failure is passed to the manager.
        if(getCurrentRunCount() >= 5){

            shouldReRun = false;

        }else{

            shouldReRun = true;
        }

        if(!shouldReRun){//if shouldn't re run

            syncJobManager.onExceptionInJobHappened(throwable);
        }

        RetryConstraint rc = new RetryConstraint(shouldReRun);

        if(shouldReRun){

            //set delay
            rc.setNewDelayInMs(1000L);
        }

        return rc;
    }

    private void downloadHistorySalesDB(String url) throws RequestException {

        final DataBaseFileDownloadHelper downloadHelper = new DataBaseFileDownloadHelper(application.getServerConnector());

        downloadHelper.setUrl(url);
        // The file name is handed to the download helper, which stores the download under it.
        downloadHelper.setFileName("history_salestemp");

        downloadHelper.startHistorySalesDBDownload();
    }
}
