/*
 * Fetches the account from the REST service, stores it in the login preferences and then posts an
 * AccountSynced event. A failed run goes to shouldReRunOnThrowable. That method reports the error,
 * retries the job after one second until it has run five times, and then hands the error to
 * SyncJobManager.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.AccountModel;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.Utils;

public class AccountSyncJob extends Job {

	private final SalesApplication application;
	private final SyncJobManager syncJobManager;

	public AccountSyncJob(SalesApplication application, SyncJobManager syncJobManager) {
		// Priority 1040. Jobs that share the AccountModel group id are run one at a time by the
		// job queue.
		super(new Params(1040).setGroupId(AccountModel.class.getSimpleName()));
		this.application = application;
		this.syncJobManager = syncJobManager;
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {

		MLog.d("SYNC", "Account sync job started");
		OnlineUtils.assertOnline(application);

		AccountModel account = application.getObjectManager().getEorderREST().getAccount();
		// If serializing the account for the log throws, the error leaves onRun before the account
		// is stored, so it is retried like a network failure.
		MLog.d(this, Utils.getObjectMapper().writeValueAsString(account));
		application.getLogInPreferences().setAccountData(account);

		SmartEventBus.getDefault().post(new AccountSynced());
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		// A RequestException of type 5 is passed to the manager at once but is still retried
		// below. Other RequestException types are not reported here. Any other throwable goes to
		// the crash reporter.
		if (throwable instanceof RequestException) {
			if (((RequestException) throwable).getType() == 5) {

				syncJobManager.onExceptionInJobHappened(throwable);
			}
		} else {
			CrashReporter.sendException(throwable);
		}

		// Runs 1 to 4 retry after 1000 ms. A failure on run 5 stops the job and passes the error
		// to the manager.
		boolean shouldRerunJob = getCurrentRunCount() < 5;

		if (!shouldRerunJob)
			syncJobManager.onExceptionInJobHappened(throwable);

		RetryConstraint retryConstraint = new RetryConstraint(shouldRerunJob);
		if(shouldRerunJob)
			retryConstraint.setNewDelayInMs(1000L);

		return retryConstraint;
	}

	/**
	 * An empty marker event, posted only after the account has been saved.
	 */
	public static class AccountSynced {

	}
}
