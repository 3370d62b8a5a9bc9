/*
 * Replaces the local OOS problem table with the list the server returns. The download runs first,
 * outside any transaction, so a failed request throws before local data is touched. The delete and
 * the insert then share one transaction on the DAO's writable database, so a commit never leaves
 * an empty or half-filled table behind.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Params;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.OOSProblemDao;
import net.jalraro.eorder2.entity.data.OOSProblem;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.OnlineUtils;

public class OOSProblemsSyncJob extends BaseSyncJob
{
    private final SalesApplication application;
    private final EorderREST eorderREST;
    private final OOSProblemDao oosProblemDao;

    public OOSProblemsSyncJob(SalesApplication application, SyncJobManager syncJobManager)
    {
        super(syncJobManager, PARAMS);
        this.application = application;
        eorderREST = application.getObjectManager().getEorderREST();
        oosProblemDao = application.getObjectManager().getHelper().getOOSProblemDao();
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun() throws Throwable
    {
        MLog.d("SYNC", OOSProblem.class.getSimpleName() + " sync started");
        // Throws when offline, so the run fails before any request is made.
        OnlineUtils.assertOnline(application);

        List<OOSProblem> oosProblems = eorderREST.getOOSProblems();

        oosProblemDao.dbw.beginTransactionNonExclusive();
        try
        {
            // The delete runs before the insert so that rows missing from the server response do
            // not survive.
            oosProblemDao.deleteAllProblems();
            oosProblemDao.insertOrReplace(oosProblems);
            oosProblemDao.dbw.setTransactionSuccessful();
        }
        finally
        {
            oosProblemDao.dbw.endTransaction();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable)
    {

    }

    /**
     * Jobs that share this group id are run one at a time by the job queue.
     */
    private static final Params PARAMS = new Params(225)
        .setGroupId(OOSProblem.class.getSimpleName());
}
