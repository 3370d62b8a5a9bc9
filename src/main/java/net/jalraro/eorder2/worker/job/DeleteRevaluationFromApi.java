/*
 * Deletes one revaluation document on the server through the REST client, as a persistent job that
 * waits for network. onRun stores the application so that shouldReRunOnThrowable can use it later.
 * A failure never makes the queue rerun this instance; instead, a fresh copy may be enqueued with
 * the delayed retry parameters. Every job carries the RevaluationDocument group id, so the queue
 * runs them one after another. Request errors of type 2 or 4 also stop the ordinary job manager
 * and mark the account unhealthy before the copy is queued.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.net.HttpURLConnection;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;

public class DeleteRevaluationFromApi extends Job {
	/**
	 * Highest priority; the job survives restarts and waits for network. The group id is the
	 * entity's simple class name.
	 */
	private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true)
			.setGroupId(RevaluationDocument.class.getSimpleName());
	/**
	 * Same as PARAMS, except that a re-queued copy waits 60000 ms, one minute, before it may run.
	 */
	private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setDelayMs(60000).setGroupId(RevaluationDocument.class.getSimpleName());

	private final String revaluationId;

	private SalesApplication application;

	public DeleteRevaluationFromApi(String revaluationId) {
		this(revaluationId, false);
	}

	private DeleteRevaluationFromApi(String revaluationId, boolean retry) {
		super(retry ? RETRY_PARAMS : PARAMS);
		this.revaluationId = revaluationId;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		SalesApplication application = this.application = (SalesApplication) getApplicationContext();

		application.getObjectManager().getEorderREST().deleteRevaluation(revaluationId);
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		// Always false: a retry is a new job added by retryJob, not a rerun of this instance.
		RetryConstraint retry = new RetryConstraint(false);

		throwable.printStackTrace();

		if (throwable instanceof RequestException) {
			RequestException requestException = (RequestException) throwable;

			MLog.d(this, "shouldReRunOnThrowable, type: " + requestException.getType());

			if (requestException.getType() == 2) {
				application.getOrdinaryJobManager().stop();
				application.getStatePreferences().setAccountHealthy(false);

				retryJob();

			} else if (requestException.getType() == 4) {
				application.getOrdinaryJobManager().stop();
				application.getStatePreferences().setAccountHealthy(false);

				retryJob();

			} else if (requestException.getType() == 5) {
				retryJob();

			} else if (requestException.getType() == 1) {
				CrashReporter.sendException(throwable);

				// A 404 ends the job with no new copy, while any other status code re-queues it.
				if (requestException.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					// do nothing
				} else {
					retryJob();
				}
			}

		} else {
			CrashReporter.sendException(throwable);
		}

		return retry;
	}

	private void retryJob() {
		application.getOrdinaryJobManager().addJob(new DeleteRevaluationFromApi(revaluationId, true));
	}
}
