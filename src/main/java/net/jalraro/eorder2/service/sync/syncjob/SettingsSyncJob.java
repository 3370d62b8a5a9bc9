/*
 * Fetches the settings model from the server and applies it. The model is saved into the
 * application's settings object and the settings preferences, then the pusher manager is started
 * if needed, IntercomUtils is initialised, and a SettingsSynced event is posted. Saving comes
 * before these starts and the event, so whatever they read already sees the new values. Priority
 * 10000 is above every other priority among these jobs.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Params;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.eventitem.SettingsSynced;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.SettingsModel;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.OnlineUtils;

public class SettingsSyncJob extends BaseSyncJob
{
    private final SalesApplication application;
    private final SyncJobManager syncJobManager;

    public SettingsSyncJob(SalesApplication application, SyncJobManager syncJobManager)
    {
        super(syncJobManager,
            new Params(10000).setGroupId(SettingsModel.class.getSimpleName()));
        this.application = application;
        this.syncJobManager = syncJobManager;
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun()
        throws Throwable
    {
        MLog.d("SYNC", "Settings sync job started");
        // Throws while offline, so nothing is fetched or changed.
        OnlineUtils.assertOnline(application);

        SettingsModel settings = application.getObjectManager().getEorderREST().getSettings();
        application.getSettings().saveSettingsFromApi(settings);
        saveToSettingPreferences(settings);
        application.getGooglePusherManager().startIfNotYetStarted();
        IntercomUtils.initializeIntercom(application);

        // Posted last, once every value has been stored and the services started.
        SmartEventBus.getDefault().post(new SettingsSynced());
    }

    /**
     * Writes the same model to the preferences store, in addition to the settings object.
     */
    private void saveToSettingPreferences(SettingsModel settings)
    {
        application.getSettingsPreferences().setSettings(settings);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable)
    {

    }
}
