/*
 * Tracks device location for several requests at once, each keyed by its instructions' requestId
 * and held in a DataContainer with its listener, timer and last accepted fix. listenForLocations
 * registers a container, and startLocationTracking picks the best provider, starts an optional
 * timeout Timer and asks LocationManager for updates; each fix goes to onLocationGot, which drops
 * stale and inaccurate fixes and reports the rest through the callback and the broadcast Intent. A
 * timeout, a disabled provider or a single-fix success ends a request with stopListening, then
 * removeRequest. The last accepted fix lives in static fields shared by all tracker instances.
 */
package net.jalraro.eorder2.manager.Location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;

@SuppressWarnings("unused")
public class LocationTracker implements Disposable
{
    /**
     * Extra keys on the broadcast Intent; the error extra holds the LocationStopReason name.
     */
    public static final String SEND_ARG_INSTRUCTIONS = "instructions";
    public static final String SEND_ARG_LOCATION = "location";
    public static final String SEND_ARG_ERROR = "errortype";

    private static final String LOG_TAG = LocationTracker.class.getSimpleName();

    private final Context context;
    /**
     * Per-request state keyed by requestId; all public entry points lock this tracker, and the
     * timeout task locks it for its lookup.
     */
    private final HashMap<String, DataContainer> dataContainersMap = new HashMap<String, DataContainer>();
    private final LocationManager locationManager;
    /**
     * Static, so a fix accepted by any tracker can seed a new request through
     * getLastKnownLocation(long).
     */
    private static Location lastKnownLocation;
    private static Date lastKnownLocationDate;

    public LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public synchronized void dispose() {
        // Iterates a copy because removeRequest deletes entries from the map during the loop.
        for (DataContainer container : new ArrayList<DataContainer>(dataContainersMap.values())) {
            stopListening(container.instructions.requestId);
            removeRequest(container.instructions.requestId);
        }
    }

    public synchronized void listenForLocations(LocationPickInstructions instructions) {
        listenForLocations(instructions, null);
    }

    public synchronized void listenForLocations(LocationPickInstructions instructions,
                                                OnLocationStateChangedListener locationStateChangedListener)
    {
        // A duplicate requestId is ignored with a warning, so the first request keeps its
        // instructions and listener.
        if (dataContainersMap.containsKey(instructions.requestId)) {
            MLog.w(LOG_TAG, "Location Tracking Listener Already registers with id: " + instructions.requestId);
            return;
        }

        DataContainer container = new DataContainer();
        container.instructions = instructions;
        container.locationStateChangedListener = locationStateChangedListener;

        dataContainersMap.put(instructions.requestId, container);

        startLocationTracking(instructions);
    }

    public synchronized void stopListenForLocation(String requestId) {
        stopListening(requestId);
        removeRequest(requestId);
    }

    @SuppressWarnings("MissingPermission")
    private synchronized void startLocationTracking(final LocationPickInstructions instructions) {
        // A missing container means the request was dropped before tracking started, so there is
        // nothing to set up.
        DataContainer container = dataContainersMap.get(instructions.requestId);
        if (container == null) {
            removeRequest(instructions.requestId);
            return;
        }

        // Define a listener that responds to location updates
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocationGot(instructions, location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                notifyAboutError(instructions, OnLocationStateChangedListener.LocationStopReason.PROVIDER_DISABLED);
                stopListening(instructions.requestId);
                removeRequest(instructions.requestId);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Only an enabled provider meeting fine, high-accuracy, high-power, no-cost criteria
        // qualifies; when none does, the request is dropped without any error callback or
        // broadcast.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setCostAllowed(false);
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            MLog.w(LOG_TAG, "No provider for location picking");
            removeRequest(instructions.requestId);
            return;
        }

        // check if there is a time limit
        if (instructions.maxTimeToWait > 0) {
            container.timer = new Timer();
            container.timer.schedule(new DisableLocationListenerTimer(instructions.requestId),
                    instructions.maxTimeToWait);
        }

        container.locationListener = locationListener;
        // Seeds the baseline with the shared fix only if it was accepted within the last 20000 ms;
        // otherwise the baseline is null and the first incoming fix is only stored, not reported.
        container.previousLocation = getLastKnownLocation(20000);

        // Register the listener with the Location Manager to receive location updates
        try {
            // Zero time and distance ask for every update, and the null Looper makes callbacks
            // arrive on the calling thread's Looper; if the criteria are rejected, the listener
            // and timer are torn down and the error is reported.
            locationManager.requestLocationUpdates(0, 0, criteria, locationListener, null);
        }
        catch (IllegalArgumentException e) {
            stopListening(instructions.requestId);
            removeRequest(instructions.requestId);
            CrashReporter.sendException(e);
        }
    }

    synchronized private void onLocationGot(LocationPickInstructions instructions, Location location) {
        DataContainer container = dataContainersMap.get(instructions.requestId);
        if (container == null) {
            return;
        }
        // With no baseline, the first fix only becomes the baseline, so at least two fixes are
        // needed before anything is delivered.
        if (container.previousLocation == null) {
            container.previousLocation = location;
            return;
        }

        //region Check if previous location still has a better result
        if (!isLocationNewer(container.previousLocation, location)) {
            return;
        }
        //endregion

        // by this time we sure that previous location doesn't have better result than new
        lastKnownLocation = location;
        lastKnownLocationDate = new Date();
        container.previousLocation = location;

        // criteria by accuracy failed
        if (instructions.accuracy > 0 &&
                location.getAccuracy() > instructions.accuracy) {
            return;
        }

        // if it is single location stop listening for location updates.
        if (instructions.singleLocation) {
            stopListening(instructions.requestId);
        }

        notifyAboutLocation(instructions, location);

        if (instructions.singleLocation) {
            removeRequest(instructions.requestId);
        }
    }

    synchronized private void notifyAboutLocation(LocationPickInstructions instructions, Location location) {
        DataContainer container = dataContainersMap.get(instructions.requestId);
        if (container == null) {
            return;
        }

        if (container.locationStateChangedListener != null) {
            container.locationStateChangedListener.onLocationGot(this, instructions, location);
        }

        // The Intent held by the instructions is changed in place, gaining the instructions and
        // location extras, and is then broadcast.
        if (instructions.intentToFire != null) {
            instructions.intentToFire.putExtra(SEND_ARG_INSTRUCTIONS, instructions);
            instructions.intentToFire.putExtra(SEND_ARG_LOCATION, location);

            context.sendBroadcast(instructions.intentToFire);
        }
    }

    synchronized private void notifyAboutError(LocationPickInstructions instructions,
                                               OnLocationStateChangedListener.LocationStopReason reason)
    {
        DataContainer container = dataContainersMap.get(instructions.requestId);
        if (container == null) {
            return;
        }

        if (container.locationStateChangedListener != null) {
            container.locationStateChangedListener.onLocationStopped(this, instructions, reason);
        }

        if (instructions.intentToFire != null) {
            instructions.intentToFire.putExtra(SEND_ARG_INSTRUCTIONS, instructions);
            // Clears a location left by an earlier success broadcast on the same Intent, so
            // receivers of an error see only the reason.
            instructions.intentToFire.removeExtra(SEND_ARG_LOCATION);
            instructions.intentToFire.putExtra(SEND_ARG_ERROR, reason.name());

            context.sendBroadcast(instructions.intentToFire);
        }
    }

    /**
     * Only drops the map entry; call stopListening first while the container still exists, since
     * it finds the listener and timer through the map.
     */
    synchronized private void removeRequest(String requestId) {
        dataContainersMap.remove(requestId);
    }

    /**
     * Leaves the container in the map so callers can still notify through it before removing it.
     */
    synchronized private void stopListening(String requestId) {
        DataContainer container = dataContainersMap.get(requestId);
        if (container == null) {
            return;
        }
        if (container.locationListener != null) {
            locationManager.removeUpdates(container.locationListener);
            container.locationListener = null;
        }
        if (container.timer != null) {
            container.timer.cancel();
        }
    }

    /**
     * Returns the more recent of the cached GPS and network fixes; any exception, such as a
     * missing permission, gives null.
     */
    @SuppressWarnings("MissingPermission")
    public Location getLastKnownLocation() {
        try {
            return getBetterLocation(
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the shared fix only if it was accepted within veryNewerThan ms; with 20000, a fix
     * from 15 s ago is returned and one from 25 s ago gives null, and 0 always gives null.
     */
    synchronized public Location getLastKnownLocation(long veryNewerThan) {
        if (veryNewerThan == 0 || lastKnownLocationDate == null || lastKnownLocation == null) {
            return null;
        }

        if (lastKnownLocationDate.getTime() >= new Date().getTime() - veryNewerThan) {
            return lastKnownLocation;
        }

        return null;
    }

    /**
     * A null previous fix counts as older than anything, and a null new fix never counts as newer.
     */
    private static boolean isLocationNewer(Location prevLocation, Location newLocation) {
        if (prevLocation == null) {
            return true;
        }
        if (newLocation == null) {
            return false;
        }
        return newLocation.getTime() > prevLocation.getTime();
    }

    private static Location getBetterLocation(Location l1, Location l2) {
        if (l1 == null)
            return l2;
        if (l2 == null)
            return l1;

        // On equal times l2 wins, which in getLastKnownLocation is the network fix.
        if (l1.getTime() > l2.getTime())
            return l1;
        else
            return l2;
    }

    @SuppressWarnings("MissingPermission")
    public boolean isGPSLocationEnabled() {
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Reports whether the network location provider is enabled, not whether a data connection
     * exists; any exception gives false.
     */
    @SuppressWarnings("MissingPermission")
    public boolean isNetworkAvailable(){
        try {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on the Timer's thread; only the lookup is done under the tracker lock, and the calls
     * that follow each lock the tracker themselves. A missing container is reported and nothing
     * else happens; otherwise the order matters, because notifyAboutError needs the container that
     * removeRequest drops.
     */
    private class DisableLocationListenerTimer extends TimerTask {
        public final String requestId;

        private DisableLocationListenerTimer(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public void run() {
            DataContainer container;
            synchronized (LocationTracker.this) {
                container = dataContainersMap.get(requestId);
                if (container == null) {
                    CrashReporter.sendException(new NullPointerException("Container is Null"));
                    return;
                }
            }

            stopListening(container.instructions.requestId);

            notifyAboutError(container.instructions, OnLocationStateChangedListener.LocationStopReason.TIMEOUT);

            removeRequest(requestId);
        }
    }

    /**
     * Mutable per-request state; locationListener is set to null once updates are removed, and
     * timer stays null when there is no wait limit.
     */
    private static class DataContainer {
        OnLocationStateChangedListener locationStateChangedListener;
        LocationListener locationListener;
        LocationPickInstructions instructions;
        Location previousLocation;
        Timer timer;
    }

    /**
     * onLocationStopped has an empty default, so subclasses only need to implement onLocationGot.
     */
    public abstract static class OnLocationStateChangedListener {
        public enum LocationStopReason {
            TIMEOUT,
            PROVIDER_DISABLED
        }

        public abstract void onLocationGot(LocationTracker sender, LocationPickInstructions instructions, Location location);
        public void onLocationStopped(LocationTracker sender,
                                      LocationPickInstructions instructions,
                                      LocationStopReason reason) { }
    }
}
