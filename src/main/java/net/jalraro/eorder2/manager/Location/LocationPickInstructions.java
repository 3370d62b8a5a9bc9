/*
 * Carries the settings for one location request (an id, an optional group, a required accuracy, a
 * wait limit, a single-fix flag and an optional Intent to broadcast) and moves them across
 * Parcels. The setters return the same object, so they can be chained after any constructor.
 * writeToParcel and the Parcel constructor must keep the same field order: two strings, then
 * accuracy and the wait limit as ints, the flag as an int, and finally the Intent as a URI string
 * or null.
 */
package net.jalraro.eorder2.manager.Location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URISyntaxException;

import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.ObjectConverter;

public class LocationPickInstructions implements Parcelable
{
    /**
     * LocationTracker compares these against Location.getAccuracy(), which is in metres, so a
     * smaller value is stricter.
     */
    public static final int ACCURACY_HIGH = 15;
    public static final int ACCURACY_MEDIUM = 100;
    /**
     * 480000 ms is eight minutes; LocationTracker schedules its timeout only when the wait limit
     * is above zero.
     */
    public static final int DEFAULT_MAX_WAIT_TIME = 480000;

    public String requestId;
    public String requestGroup;
    /**
     * Every constructor except the Parcel one keeps this default, so a request times out unless
     * the limit is changed.
     */
    public int maxTimeToWait = DEFAULT_MAX_WAIT_TIME;
    /**
     * Zero, the default, turns the accuracy filter off and any fix is accepted.
     */
    public int accuracy;
    public boolean singleLocation;
    public Intent intentToFire;


    public LocationPickInstructions() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value.
     */
    public LocationPickInstructions(Parcel in) {
        requestId = in.readString();
        requestGroup = in.readString();
        accuracy = in.readInt();
        maxTimeToWait = in.readInt();
        singleLocation = ObjectConverter.intToBoolean(in.readInt());
        String intentUri = in.readString();
        // A null string leaves intentToFire null, and a malformed URI is reported and also leaves
        // it null, so the other fields still arrive intact.
        if (intentUri != null) {
            try {
                intentToFire = Intent.parseUri(intentUri, 0);
            } catch (URISyntaxException e) {
                CrashReporter.sendException(e);
            }
        }
    }

    /**
     * Lets Android rebuild an instance from a Parcel, for example when it is read back from the
     * extra LocationTracker puts on a broadcast Intent.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public LocationPickInstructions createFromParcel(Parcel in) {
            return new LocationPickInstructions( in);
        }

        @Override
        public LocationPickInstructions[] newArray(int size) {
            return new LocationPickInstructions[size];
        }
    };

    public LocationPickInstructions(String requestId) {
        this.requestId = requestId;
    }

    public LocationPickInstructions(String requestId, int accuracy) {
        this.requestId = requestId;
        this.accuracy = accuracy;
    }

    public LocationPickInstructions(String requestId, String requestGroup, int accuracy) {
        this.requestId = requestId;
        this.requestGroup = requestGroup;
        this.accuracy = accuracy;
    }

    public LocationPickInstructions setAccuracy(int accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public LocationPickInstructions setRequestGroup(String requestGroup) {
        this.requestGroup = requestGroup;
        return this;
    }

    /**
     * Sets maximum time to wait before giving up.
     * Pass Zero, and there will be no time limit (but that is not very good idea)
     * @param maxTimeToWait time in milliseconds
     * @return itself
     */
    public LocationPickInstructions setMaxTimeToWait(int maxTimeToWait) {
        this.maxTimeToWait = maxTimeToWait;
        return this;
    }

    public LocationPickInstructions setSingleLocation(boolean singleLocation) {
        this.singleLocation = singleLocation;
        return this;
    }

    public LocationPickInstructions setIntentToFire(Intent intentToFire) {
        this.intentToFire = intentToFire;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(requestGroup);
        dest.writeInt(accuracy);
        dest.writeInt(maxTimeToWait);
        dest.writeInt(ObjectConverter.booleanToInt(singleLocation));
        // The Intent is flattened with toUri(0) so the Parcel constructor can rebuild it with
        // Intent.parseUri; a null string marks that there was none.
        if (intentToFire != null) {
            dest.writeString(intentToFire.toUri(0));
        } else {
            dest.writeString(null);
        }
    }
}
