/*
 * Deletes one task on the server through the REST client, as a persistent job that needs network.
 * onRun keeps the application in a field for later use by the failure handler. Failures never
 * rerun this instance; a new copy built with RETRY_PARAMS may be added to the ordinary job manager
 * instead. All task deletions share the TaskModel group id and so run in sequence. Error types 2
 * and 4 additionally stop the ordinary manager and flag the account as unhealthy.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.net.HttpURLConnection;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;

public class DeleteTaskFromApi extends Job {
	private static final Params PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true)
			.setGroupId(TaskModel.class.getSimpleName());
	/**
	 * The re-queued variant: it is otherwise identical to PARAMS but delayed by 60000 ms.
	 */
	private static final Params RETRY_PARAMS = new Params(Integer.MAX_VALUE).setPersistent(true).setRequiresNetwork(true).setDelayMs(60000).setGroupId(TaskModel.class.getSimpleName());

	private final String taskId;

	private SalesApplication application;

	public DeleteTaskFromApi(String taskId) {
		this(taskId, false);
	}

	private DeleteTaskFromApi(String taskId, boolean retry) {
		super(retry ? RETRY_PARAMS : PARAMS);
		this.taskId = taskId;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		SalesApplication application = this.application = (SalesApplication) getApplicationContext();

		application.getObjectManager().getEorderREST().deleteTask(taskId);
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		// Never rerun by the queue; retryJob supplies a separate delayed copy when one is wanted.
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

				// A not-found response is reported but not retried; every other status in this
				// branch gets a new copy.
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
		application.getOrdinaryJobManager().addJob(new DeleteTaskFromApi(taskId, true));
	}
}
