/*
 * Records a sales point's location locally and then queues UpdateSalesPointLocationInApi to send
 * it to the server. The job is persistent with priority 500 and the group id "sp_loc_reg", so such
 * updates run one at a time and survive restarts. The constructor wraps the Location in a
 * SmartLocation, and onRun reads latitude and longitude from it.
 */
package net.jalraro.eorder2.worker.job;

import android.location.Location;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;

public class SavingSalesPointLocationJob extends Job {
	private static final String LOG_TAG=SavingSalesPointLocationJob.class.getSimpleName();
	private static final Params PARAMS = new Params(500).setPersistent(true).setRequiresNetwork(false).setGroupId("sp_loc_reg");

	private final String salesPointId;
	private final SmartLocation location;

	public SavingSalesPointLocationJob(String salesPointId, Location location) {
		super(PARAMS);
		this.salesPointId = salesPointId;
		this.location = new SmartLocation(location);
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		// The local update comes first; if it throws, the API job is not queued and the failure is
		// only reported.
		MLog.d(LOG_TAG, "SavingSalesPointLocationJob onRun");
		((SalesApplication) getApplicationContext()).getObjectManager().getHelper().getSalesPointDao()
				.updateSalesPointLocation(salesPointId, location.getLatitude(), location.getLongitude());

		((SalesApplication) getApplicationContext()).getOrdinaryJobManager().
				addJob(new UpdateSalesPointLocationInApi(salesPointId, location));
	}

	@Override
	protected void onCancel(int cancelReason, Throwable throwable) {

	}

	@Override
	protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
		CrashReporter.sendException(throwable);
		return new RetryConstraint(false);
	}
}
