package net.jalraro.eorder2.helper;

import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.service.sync.syncjob.SyncJobManager;

/**
 * Decides whether a failed sync job runs again, and tells the SyncJobManager about failures it
 * must know of: the same rules as BaseSyncJob, for jobs that cannot extend it.
 */
public class SyncRequestThrowableHandlingHelper {

    /**
     * A job that has run this many times is not run again.
     */
    public static final int MAX_RUN_COUNT = 10;

    private final SyncJobManager syncJobManager;

    public SyncRequestThrowableHandlingHelper(SyncJobManager syncJobManager) {
        this.syncJobManager = syncJobManager;
    }

    /**
     * A "no internet" RequestException reaches the manager at once; any other non-request
     * throwable goes to the crash reporter. Returns false once runCount reaches MAX_RUN_COUNT, and
     * then the manager is told as well.
     */
    public boolean shouldReRunOnThrowable(Throwable throwable, int runCount) {
        throwable.printStackTrace();
        if (throwable instanceof RequestException) {
            RequestException requestException = (RequestException) throwable;
            if (requestException.getType() == RequestException.TYPE_NO_INTERNET) {
                syncJobManager.onExceptionInJobHappened(throwable);
            }
        } else {
            CrashReporter.sendException(throwable);
        }
        if (runCount >= MAX_RUN_COUNT) {
            syncJobManager.onExceptionInJobHappened(throwable);
            return false;
        }
        return true;
    }
}
