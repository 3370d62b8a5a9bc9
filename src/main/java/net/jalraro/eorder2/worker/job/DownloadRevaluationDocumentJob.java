/*
 * Fetches one revaluation document from the server, converts it to a local RevaluationDocument and
 * replaces the stored copy. It then posts a RevaluationDownloadEvent for the document id. The
 * event carries null on success and the exception otherwise, so listeners learn the outcome either
 * way. The job is neither persistent nor gated on network, and no failure is rerun.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.RevaluationDocument;
import net.jalraro.eorder2.entity.data.RevaluationModel;
import net.jalraro.eorder2.eventitem.RevaluationDownloadEvent;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.util.RevaluationDocumentUtils;

public class DownloadRevaluationDocumentJob extends Job {
	private static final Params PARAMS = new Params(Integer.MAX_VALUE)
			.setRequiresNetwork(false)
			.setPersistent(false);

	private final String documentId;

	private SalesApplication application;

	public DownloadRevaluationDocumentJob(String documentId) {
		super(PARAMS);
		this.documentId = documentId;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		SalesApplication application = this.application = (SalesApplication) getApplicationContext();

		RevaluationModel revaluationModel;
		// A RequestException is posted through the event and ends the run normally, so it never
		// reaches shouldReRunOnThrowable.
		try {
			revaluationModel = application.getObjectManager().getEorderREST().getRevaluation(documentId);

		} catch (RequestException exception) {
			sendNotification(exception);
			return;
		}

		RevaluationDocument revaluationToSave = RevaluationDocumentUtils.makeRevaluationDocumentFromRevaluationModel(revaluationModel);
		// If conversion or the replace throws, the success event below is skipped.
		this.application.getObjectManager().getHelper().getRevaluationDocumentDao().replacePureRevaluationDocument(revaluationToSave);

		sendNotification(null);
	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		// Other failures are not retried; their error is posted in a RevaluationDownloadEvent.
		sendNotification(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
		return new RetryConstraint(false);
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {
	}

	/**
	 * A null error means the download and save succeeded.
	 */
	private void sendNotification(Exception error) {
		SmartEventBus.getDefault().post(new RevaluationDownloadEvent(documentId, error));
	}
}
