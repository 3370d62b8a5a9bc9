/*
 * Stores one tracked device location in the system database and then asks DocumentsOutBoxService
 * to start immediately. A null location, or one with a zero latitude or longitude, is logged and
 * dropped without touching the database. The jobs share a group id, so locations are saved one at
 * a time; they are kept in memory only, and failures are reported without a rerun.
 */
package net.jalraro.eorder2.worker.job;

import android.location.Location;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.UserLocationsDao;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.service.DocumentsOutBoxService;

public class SaveTrackedLocation extends Job {
	private static final String LOG_TAG = SaveTrackedLocation.class.getSimpleName();
	private static final Params JOB_PARAMS = new Params(1).setPersistent(false).setRequiresNetwork(false).setGroupId(SaveTrackedLocation.class.getSimpleName());

	private final Location location;

	public SaveTrackedLocation(Location location) {
		super(JOB_PARAMS);
		this.location = location;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		MLog.d(LOG_TAG, "onRun");

		if(location == null) {
			MLog.w(LOG_TAG, "Cant save location because it's null");
			return;
		}

		// Zero in either coordinate rejects the fix; for example, latitude 52.1 with longitude 0
		// is dropped.
		if(location.getLongitude() == 0 || location.getLatitude() == 0) {
			MLog.w(LOG_TAG, "Cant save location because longitude or latitude value is 0. Probably because location is mocked");
			return;
		}

		SalesApplication application = (SalesApplication) getApplicationContext();

		// A new DAO over the system database helper is built on each run.
		UserLocationsDao dao = new UserLocationsDao(application.getObjectManager().getSystemDbHelper());
		dao.create(new SmartLocation(location));

		// Reached only after the location row has been created.
		DocumentsOutBoxService.notifyToStartImmediately(application);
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
