/*
 * Runs location requests, one per request id, inside a started Android service. onStartCommand
 * either cancels an active request or registers a DataContainer, broadcasts STARTED and asks
 * LocationManager for updates from the best enabled fine-accuracy provider. A request succeeds on
 * a fix newer than the cached one and within the requested accuracy. It fails when the provider is
 * disabled, no provider exists, or the per-request Timer fires after maxTimeToWait. Outcomes go to
 * LocationReceiver as broadcasts and to LocationServicePreferences as stored states, and the
 * service stops itself whenever the map of active requests becomes empty.
 */
package net.jalraro.eorder2.service.locationservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.jalraro.eorder2.broadcast.LocationReceiver;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.Utils;

/**
 * Implements LocationRequestState only to use the state constants unqualified.
 */
public class LocationService extends Service implements LocationRequestState {

    /**
     * An intent is handled only if it carries at least one of these two extras.
     */
    public static final String ARG_INSTRUCTIONS = "instructions";
    public static final String ARG_CANCEL_ID = "cancel_id";

    private static final String LOG_TAG = LocationService.class.getSimpleName();

    /**
     * One entry per active request id. Its emptiness decides when finishIfPossible stops the
     * service.
     */
    private final HashMap<String, DataContainer> dataContainersMap = new HashMap<>();
    private LocationManager locationManager;
    private LocationServicePreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        MLog.i(LOG_TAG, "onCreate");
        this.locationManager = (LocationManager) getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE);
        this.preferences = new LocationServicePreferences(getApplicationContext());
        // Stored states from an earlier service instance are wiped, so they read as NOT_FOUND
        // afterwards.
        this.preferences.clear();
    }

    @Override
    public void onDestroy() {
        MLog.i(LOG_TAG, "onDestroy");
        // Once the service is destroyed, every stored state, including final ones, reads as
        // NOT_FOUND.
        this.preferences.clear();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        MLog.d(LOG_TAG, "onStartCommand");

        // A null intent, or one with neither extra, starts nothing and stops the service if no
        // request is active.
        if (!isIntentValid(intent)) {
            finishIfPossible();
            return START_NOT_STICKY;
        }

        // cancel pending request
        final String cancelRequestId = intent.getStringExtra(ARG_CANCEL_ID);
        // A cancel id wins over instructions when both extras are present. An id with no active
        // request changes nothing.
        if (!Utils.isStringEmpty(cancelRequestId)) {
            cancelRequest(cancelRequestId);
            return START_NOT_STICKY;
        }

        final LocationService.Instructions instructions = intent
                .getParcelableExtra(ARG_INSTRUCTIONS);

        if (instructions == null) {
            finishIfPossible();
            return START_NOT_STICKY;
        }

        // A duplicate id is ignored: the running request keeps its timer and listener, and no
        // second STARTED is sent.
        if (dataContainersMap.containsKey(instructions.requestId)) {
            // request already started
            return START_NOT_STICKY;
        }

        // start request
        dataContainersMap.put(instructions.requestId, new DataContainer(instructions));
        // The container must be in the map before broadcasting, because broadcastResult reads
        // requestGroup from it and silently does nothing otherwise.
        broadcastResult(instructions.requestId, null, REQUEST_STATE_STARTED);
        preferences.setRequestState(instructions.requestId, REQUEST_STATE_STARTED);

        startLocationTask(instructions);

        return START_NOT_STICKY;
    }

    /**
     * Acts only on a request whose listener was set, so one that failed at provider lookup is
     * already gone. Cancelling sends no broadcast and removes the stored state, so the helper then
     * reads NOT_FOUND.
     */
    private void cancelRequest(final String cancelRequestId) {

        final DataContainer dataContainer = dataContainersMap.get(cancelRequestId);
        if (dataContainer != null && dataContainer.locationListener != null) {
            stopListening(false, cancelRequestId);
            preferences.clearRequestState(cancelRequestId);
            clearRequest(cancelRequestId);
        }
    }

    /**
     * Builds a listener tied to these instructions, picks a provider, arms the timeout and
     * registers for updates. If no provider is found, the request fails at once.
     */
    private void startLocationTask(final Instructions instructions) {

        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocationGot(instructions, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                MLog.d(LOG_TAG, "onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                MLog.d(LOG_TAG, "onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                MLog.d(LOG_TAG, "onProviderDisabled");
                // Order matters: stopListening writes FAIL and removes updates, the broadcast
                // still finds the container, and only then is it removed.
                stopListening(false, instructions.requestId);
                broadcastResult(instructions.requestId, null, REQUEST_STATE_FINISHED_FAIL);
                clearRequest(instructions.requestId);
            }
        };

        final int accuracy = Criteria.ACCURACY_FINE;

        final Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setCostAllowed(false);
        // With enabledOnly true, a null result means no enabled provider meets the criteria.
        final String provider = locationManager.getBestProvider(criteria, true);

        MLog.d(LOG_TAG, "provider: " + provider);
        if (provider == null) {
            MLog.w(LOG_TAG, "No criteria for location picking");
            // The state is set here directly because stopListening would do nothing: no timer
            // exists yet.
            preferences.setRequestState(instructions.requestId, REQUEST_STATE_FINISHED_FAIL);
            broadcastResult(instructions.requestId, null, REQUEST_STATE_FINISHED_FAIL);
            clearRequest(instructions.requestId);
            return;
        }

        final DataContainer dataContainer = dataContainersMap.get(instructions.requestId);
        // The timer is what makes stopListening act, so it is set before the listener is stored.
        dataContainer.timer = new Timer();
        dataContainer.timer.schedule(new DisableLocationListenerTimer(instructions.requestId),
                instructions.maxTimeToWait);
        dataContainer.locationListener = locationListener;
        // Seeds the freshness filter in onLocationGot, so fixes no newer than this cached one are
        // ignored.
        dataContainer.lastKnownLocation = getLastKnownLocation();

        try {
            // minTime and minDistance of 0 ask for every update. A null looper delivers callbacks
            // on the calling thread's looper. If registration throws, the timer still ends the
            // request as FAIL after maxTimeToWait.
            locationManager.requestLocationUpdates(0, 0, criteria, locationListener, null);
        } catch (IllegalArgumentException e) {
            CrashReporter.sendException(e);
        }
    }

    private void onLocationGot(Instructions instructions, Location location) {
        MLog.d(LOG_TAG, "onLocationGot: acc: " + location.getAccuracy() + " time: "
                + new Date(location.getTime()) + " provider: " + location.getProvider());

        final DataContainer dataContainer = dataContainersMap.get(instructions.requestId);
        // If the container is gone, the request has ended; the later calls find nothing, so
        // nothing is broadcast.
        if (dataContainer != null) {
            if (dataContainer.lastKnownLocation != null) {
                // A fix is dropped unless strictly newer than the stored one. The stored location
                // is not replaced once set, so every later fix is compared with that same time.
                if (dataContainer.lastKnownLocation.getTime() >= location.getTime()) {
                    // less recent than already known
                    return;
                }
            } else {
                dataContainer.lastKnownLocation = location;
            }
        }

        // getAccuracy is a radius in meters and instructions.accuracy is the largest allowed. With
        // ACCURACY_HIGH (15), a 20 m fix is skipped and a 12 m fix succeeds.
        if (location.getAccuracy() > instructions.accuracy) {
            // not enough accurate yet
            return;
        }

        MLog.d(LOG_TAG, "location is accurate");

        // Passing true records FINISHED_SUCCESS in preferences.
        stopListening(true, instructions.requestId);

        // The broadcast must precede clearRequest, which removes the container it reads.
        broadcastResult(instructions.requestId, location, REQUEST_STATE_FINISHED_SUCCESS);
        clearRequest(instructions.requestId);
    }

    /**
     * Any exception from either lookup yields null, which leaves the freshness filter open to any
     * first fix.
     */
    private Location getLastKnownLocation() {

        try {
            final Location gpsLocation =
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            final Location networkLocation =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            return getBetterLocation(gpsLocation, networkLocation);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Returns the newer fix by time, or whichever is non-null. On equal times the second argument
     * (network) wins.
     */
    private static Location getBetterLocation(Location first, Location second) {
        if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        } else {
            return first.getTime() > second.getTime() ? first : second;
        }
    }

    /**
     * Acts only if a timer was armed: it cancels the timeout, writes the final state and removes
     * location updates. It leaves the container in the map; callers remove it afterwards with
     * clearRequest.
     */
    private void stopListening(boolean success, final String requestId) {

        final int success_code = success ? REQUEST_STATE_FINISHED_SUCCESS
                : REQUEST_STATE_FINISHED_FAIL;

        final DataContainer dataContainer = dataContainersMap.get(requestId);

        if (dataContainer == null) {
            return;
        }

        if (dataContainer.timer != null) {
            dataContainer.timer.cancel();
            preferences.setRequestState(requestId, success_code);

            if (dataContainer.locationListener != null) {
                locationManager.removeUpdates(dataContainer.locationListener);
            }
        }
    }

    /**
     * Removing the last request stops the service.
     */
    private void clearRequest(final String requestId) {
        dataContainersMap.remove(requestId);
        finishIfPossible();
    }

    /**
     * Sends an explicit intent to LocationReceiver with a LocationResult under the
     * "location_result" extra.
     */
    private void broadcastResult(final String requestId, final Location location,
            int result_code) {

        final Intent intent = new Intent(getApplicationContext(), LocationReceiver.class);

        final DataContainer dataContainer = dataContainersMap.get(requestId);

        if (dataContainer == null) {
            return;
        }

        final Instructions instructions = dataContainer.instructions;

        final LocationReceiver.LocationResult result = new LocationReceiver.LocationResult();
        result.requestId = requestId;
        result.location = location;
        result.requestGroup = instructions.requestGroup;
        result.requestState = result_code;

        intent.putExtra("location_result", result);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Stops only when no request is active, so other running requests keep the service alive.
     */
    private void finishIfPossible() {
        if (dataContainersMap.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static boolean isIntentValid(Intent intent) {
        if (intent == null) {
            return false;
        }
        return intent.hasExtra(ARG_INSTRUCTIONS) || intent.hasExtra(ARG_CANCEL_ID);
    }

    private boolean isGooglePlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * A request description passed as a Parcelable intent extra. requestId must be unique among
     * active requests.
     */
    public static class Instructions implements Parcelable {
        /**
         * Accuracy values are meters, compared with Location.getAccuracy.
         */
        public static final int ACCURACY_MEDIUM = 100;
        public static final int ACCURACY_HIGH = 15;
        /**
         * 8 * 60 * 1000 = 480000 ms, used directly as the Timer delay.
         */
        public static final int DEFAULT_MAX_WAIT_TIME = 8 * 60 * 1000;

        /**
         * Left at 0 by the no-arg constructor, so then only a fix reporting accuracy 0 can pass.
         */
        public int accuracy;
        public int maxTimeToWait = DEFAULT_MAX_WAIT_TIME;
        public String requestId;
        public String requestGroup;

        public Instructions() {}

        /**
         * Read order must match writeToParcel: requestId, requestGroup, accuracy, maxTimeToWait.
         */
        public Instructions(Parcel in) {
            requestId = in.readString();
            requestGroup = in.readString();
            accuracy = in.readInt();
            maxTimeToWait = in.readInt();
        }

        public Instructions(final String requestId, int accuracy) {
            this.requestId = requestId;
            this.accuracy = accuracy;
        }

        public Instructions(final String requestId, final String requestGroup, int accuracy) {
            this.requestId = requestId;
            this.requestGroup = requestGroup;
            this.accuracy = accuracy;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(requestId);
            out.writeString(requestGroup);
            out.writeInt(accuracy);
            out.writeInt(maxTimeToWait);
        }

        /**
         * Android looks up this static CREATOR field by name to rebuild Instructions from a
         * Parcel.
         */
        public static final Parcelable.Creator CREATOR = new Creator() {

            @Override
            public Instructions createFromParcel(Parcel source) {
                return new Instructions(source);
            }

            @Override
            public Instructions[] newArray(int size) {
                return new Instructions[size];
            }
        };
    }

    /**
     * Per-request state. A non-null timer marks that listening was set up, which stopListening
     * relies on.
     */
    private static class DataContainer {

        private DataContainer(final Instructions instructions) {
            this.instructions = instructions;
        }

        private DataContainer() {}

        Instructions instructions;
        Timer timer;
        LocationListener locationListener;
        Location lastKnownLocation;
    }

    /**
     * run executes on the Timer's own thread, not the thread that scheduled it, so it hands its
     * work to the main thread, where every other use of dataContainersMap runs.
     */
    private class DisableLocationListenerTimer extends TimerTask {

        public final String requestId;

        private DisableLocationListenerTimer(final String requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            // All three steps run together on the main thread, so they cannot interleave with a
            // location callback. If the request already ended, each finds no container and does
            // nothing.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    stopListening(false, requestId);
                    broadcastResult(requestId, null, REQUEST_STATE_FINISHED_FAIL);
                    clearRequest(requestId);
                }
            });
        }
    }
}
