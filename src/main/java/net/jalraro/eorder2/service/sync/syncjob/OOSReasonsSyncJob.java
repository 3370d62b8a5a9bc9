/*
 * Replaces the local OOS reason table with the server's current list. The fetch happens before the
 * transaction opens, so a network error leaves the stored reasons unchanged. The wipe and the
 * reinsert then commit together or not at all on the DAO's writable database, so readers see
 * either the old set or the complete new one.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Params;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.OOSReasonDao;
import net.jalraro.eorder2.entity.data.OOSReason;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.OnlineUtils;

public class OOSReasonsSyncJob extends BaseSyncJob
{
    private final SalesApplication application;
    private final EorderREST eorderREST;
    private final OOSReasonDao oosReasonDao;

    public OOSReasonsSyncJob(SalesApplication application, SyncJobManager syncJobManager)
    {
        super(syncJobManager, PARAMS);
        this.application = application;
        eorderREST = application.getObjectManager().getEorderREST();
        oosReasonDao = application.getObjectManager().getHelper().getOOSReasonDao();
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun() throws Throwable
    {
        MLog.d("SYNC", OOSReason.class.getSimpleName() + " sync started");
        // Fails the run while offline, before the REST call.
        OnlineUtils.assertOnline(application);

        List<OOSReason> oosReasons = eorderREST.getOOSReasons();

        oosReasonDao.dbw.beginTransactionNonExclusive();
        try
        {
            // Clearing first means reasons dropped on the server disappear locally instead of
            // lingering.
            oosReasonDao.deleteAllReasons();
            oosReasonDao.insertOrReplace(oosReasons);
            oosReasonDao.dbw.setTransactionSuccessful();
        }
        finally
        {
            oosReasonDao.dbw.endTransaction();
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable)
    {

    }

    /**
     * The group id keeps runs of this sync serial within the job queue.
     */
    private static final Params PARAMS = new Params(230)
        .setGroupId(OOSReason.class.getSimpleName());
}
