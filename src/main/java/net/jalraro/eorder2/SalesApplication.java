/*
 * Builds and holds the app's shared objects: preferences, settings, job managers, the server
 * connector, the object manager, the push manager and the analytics tracker. All are created once
 * in onCreate and handed out through getters. onCreate runs in a fixed order: crash reporting
 * first, then restartAll to create the shared objects, then font, Intercom and screen-receiver
 * setup, and event-bus registration last. Two event handlers keep shared state current: sync
 * results are persisted, and the newest non-null location is cached for the time-filtered lookup.
 * Two helpers ask the system whether the sync or outbox service is running.
 */
package net.jalraro.eorder2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.birbit.android.jobqueue.config.Configuration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.HashMap;

import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.analytics.GoogleAnalyticsManager;
import net.jalraro.eorder2.broadcast.ScreenStateReceiver;
import net.jalraro.eorder2.data.preferences.ConfigurationPreferences;
import net.jalraro.eorder2.data.preferences.LogInPreferences;
import net.jalraro.eorder2.data.preferences.StatePreferences;
import net.jalraro.eorder2.data.preferences.SyncStatePreferences;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;
import net.jalraro.eorder2.manager.GooglePusherManager;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.onlinedata.SettingsModel;
import net.jalraro.eorder2.service.DocumentsOutBoxService;
import net.jalraro.eorder2.service.sync.SyncService;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.service.sync.syncjob.SyncJobManager;
import net.jalraro.eorder2.tool.SpeedLogger;
import net.jalraro.eorder2.util.FontsOverride;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.worker.OrdinaryJobManager;
import net.jalraro.eorder2.worker.TaskerJobManager;

public class SalesApplication extends MultiDexApplication {

    public static final String DATA_HOLDER_KEY_REJECTED_REVALUATION_IDS = "rejected_rev_ids";

    public static final String KEY_DOCUMENT_SENDING_STATE = "document_sending_state_key";

    private LogInPreferences logInPreferences;
    private SyncStatePreferences syncStatePreferences;
    private ConfigurationPreferences configurationPreferences;
    private StatePreferences statePreferences;
    private Settings settings;

    private ObjectManager objectManagerV2;
    private ServerConnector serverConnector;
    private SyncJobManager syncJobManager;
    private TaskerJobManager taskerJobManager;
    private OrdinaryJobManager ordinaryJobManager;

    private SettingsPreferences settingsPreferences;

    private ApplicationStateHolder applicationStateHolder;
    private GooglePusherManager googlePusherManager;

    /**
     * Shared key-value store that getDataHolderMap hands out directly, so a write by any caller is
     * seen by every other caller.
     */
    private HashMap<String, Object> dataHolderMap = new HashMap<String, Object>();
    /**
     * Null until a caller sets it through setCurrentActivity.
     */
    private CustomActivity currentActivity;

    /**
     * Written only by the LocationReceivedEvent handler, and null until the first non-null
     * location arrives.
     */
    private Location lastLocation;

    private Tracker googleAnalyticsTracker;
    private GoogleAnalyticsManager analyticsManager;

    @Override
	public void onCreate() {

        try {
            // Loads AsyncTask on the main thread before anything else runs; any failure is
            // swallowed so startup continues.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        MultiDex.install(this);

		super.onCreate();

		// Set up before restartAll, so it is already in place while the shared objects are built.
		initCrashReporter();

		// Must come before registerScreenStateChangeReceiver, which reads settingsPreferences;
		// that field stays null until this call.
		restartAll();

        FontsOverride.setDefaultFont(this, "SANS_SERIF", "Roboto-Regular.ttf");

        initIntercom();
        registerScreenStateChangeReceiver();

        // Registered last, so the handlers below only start receiving events from this point on.
        SmartEventBus.getDefault().register(this);

        SpeedLogger.getInstance().setEnabled(false);
    }

    private void registerScreenStateChangeReceiver() {
        // Settings are read once at startup. The receiver is registered only if auto update is on
        // at that moment, and changing the flag later has no effect here until the process starts
        // again.
        SettingsModel settings2 = ((SalesApplication) getApplicationContext()).getSettingsPreferences().getSettings();

        if (settings2.isAutoUpdate) {
            final IntentFilter theFilter = new IntentFilter();
            /** System Defined Broadcast */
            theFilter.addAction(Intent.ACTION_SCREEN_ON);
            theFilter.addAction(Intent.ACTION_SCREEN_OFF);

            ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver();
            registerReceiver(screenStateReceiver, theFilter);
        }
    }

    public OrdinaryJobManager getOrdinaryJobManager() {
        return ordinaryJobManager;
    }

    public LogInPreferences getLogInPreferences() {
        return logInPreferences;
    }

    public SyncStatePreferences getSyncStatePreferences() {
        return syncStatePreferences;
    }

    public ConfigurationPreferences getConfigurationPreferences() {
        return configurationPreferences;
    }

    public StatePreferences getStatePreferences() {
        return statePreferences;
    }

    public TaskerJobManager getTaskerJobManager() {
        return taskerJobManager;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, Object> getDataHolderMap() {
        return dataHolderMap;
    }

    public CustomActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(CustomActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public GooglePusherManager getGooglePusherManager() {
        return googlePusherManager;
    }

    public ApplicationStateHolder getApplicationStateHolder() {
        return applicationStateHolder;
    }

    /**
     * Replaces the connector with one built from the current settings. ServerConnector reads the
     * server URL only in its constructor, so this call is what makes a changed URL take effect.
     * Callers that still hold the old instance keep using it.
     */
    public void restartServerConector() {
        serverConnector = new ServerConnector(getApplicationContext(), settings);
    }

    public ObjectManager getObjectManager() {
        return objectManagerV2;
    }

    public Settings getSettings() {
        return settings;
    }

    public SettingsPreferences getSettingsPreferences() {
        return settingsPreferences;
    }

    public ServerConnector getServerConnector() {
        return serverConnector;
    }

    public Tracker getGoogleAnalyticsTracker() {
        return googleAnalyticsTracker;
    }

    /**
     * Delegates to the manager created in restartAll.
     */
    public GoogleAnalyticsManager.SmartTracker getSmartTracker() {
        return analyticsManager.getSmartTracker();
    }

    public SyncJobManager getSyncJobManager() {
        return syncJobManager;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(SyncServiceEvent event) {

        // A failed sync is only logged here; its state is still saved below, so failures are
        // persisted just like successes.
        if (event.exception != null) {
            MLog.e(this, event.exception.getMessage());
        }

        syncStatePreferences.saveSyncState(event);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(LocationReceivedEvent event) {

        // Null locations are ignored, so the last known fix is kept.
        if(event.location != null) {
            this.lastLocation = event.location;
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Returns the cached fix only if its timestamp is at most timePeriodInMs old, with the bound
     * inclusive. For example, a fix taken 20,000 ms ago passes with a period of 30,000 but yields
     * null with 10,000. With no fix cached yet, it returns null.
     */
    public Location getLastLocation(long timePeriodInMs) {

        if(lastLocation == null) {
            return null;
        }

        // Compares the current wall-clock time with the fix's own timestamp, so changing the
        // device clock shifts the result.
        if(((new Date()).getTime() - lastLocation.getTime()) <= timePeriodInMs) {
            return lastLocation;
        } else {
            return null;
        }
    }

    private void restartAll() {

        // Job queue with the id sync and a load factor of 1.
        syncJobManager = new SyncJobManager(new Configuration.Builder(this.getApplicationContext())
          .id("sync")
          .loadFactor(1)
          .build()); // init async job manager

        logInPreferences = new LogInPreferences(this);

        // Created before the ServerConnector below, which takes its server URL from these
        // settings.
        settings = new Settings(getApplicationContext());
        configurationPreferences = new ConfigurationPreferences(this);
        statePreferences = new StatePreferences(this);
        syncStatePreferences = new SyncStatePreferences(this);

        taskerJobManager = new TaskerJobManager(this);

        ordinaryJobManager = new OrdinaryJobManager(this);

        settingsPreferences = new SettingsPreferences(getApplicationContext());
        objectManagerV2 = new ObjectManager(getApplicationContext());
        serverConnector = new ServerConnector(getApplicationContext(), settings);
        applicationStateHolder = new ApplicationStateHolder(this);
        googlePusherManager = new GooglePusherManager(this);

        // Must run before the analytics manager is built, because the manager is given
        // googleAnalyticsTracker.
        initTracker();
        analyticsManager = new GoogleAnalyticsManager(googleAnalyticsTracker);
    }

    private void initCrashReporter() {
        CrashReporter.init(this);
    }

    private void initIntercom() {
        IntercomUtils.initializeIntercom(this);
    }

    private void initTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        googleAnalyticsTracker = analytics.newTracker("UA-00000000-0");
        // Turns on advertising ID collection and automatic activity tracking for this tracker.
        googleAnalyticsTracker.enableAdvertisingIdCollection(true);
        googleAnalyticsTracker.enableAutoActivityTracking(true);
    }

    public boolean isSyncServiceRunning() {

        boolean syncServiceOn = false;

        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services; the loop stops at the first one whose
        // class name matches SyncService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SyncService.class.getName().equals(service.service.getClassName())) {
                syncServiceOn = true;
                break;
            }
        }

        return syncServiceOn;
    }

    public boolean isOutBoxServiceRunning() {

        boolean outBoxServiceOn = false;

        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Same scan as isSyncServiceRunning, matching DocumentsOutBoxService instead.
            if (DocumentsOutBoxService.class.getName().equals(service.service.getClassName())) {
                outBoxServiceOn = true;
                break;
            }
        }

        return outBoxServiceOn;
    }

}
