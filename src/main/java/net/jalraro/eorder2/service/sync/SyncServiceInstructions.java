/*
 * Parcelable bundle of sync type, requester and action passed to SyncService as an intent extra.
 * Each enum is written as its name, with an empty string for null, and read back in the same
 * order.
 */
package net.jalraro.eorder2.service.sync;

import android.os.Parcel;
import android.os.Parcelable;

import net.jalraro.eorder2.service.sync.syncjob.SyncAction;

public class SyncServiceInstructions implements Parcelable {

    public SyncType syncType;
    public SyncRequester syncRequester;
    public SyncAction syncAction;


    public SyncServiceInstructions(SyncType syncType, SyncRequester syncRequester, SyncAction syncAction) {
        this.syncType = syncType;
        this.syncRequester = syncRequester;
        this.syncAction = syncAction;
    }

    /**
     * Must read the three strings in the order writeToParcel writes them. An empty string leaves
     * the field null, and a name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    public SyncServiceInstructions(Parcel in) {
        String syncTypeString = in.readString();
        String syncRequesterString = in.readString();
        String syncActionString = in.readString();

        if (!syncTypeString.isEmpty()) {
            syncType = SyncType.valueOf(syncTypeString);
        }

        if (!syncRequesterString.isEmpty()) {
            syncRequester = SyncRequester.valueOf(syncRequesterString);
        }

        if (!syncActionString.isEmpty()) {
            syncAction = SyncAction.valueOf(syncActionString);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if(syncType != null) {
            dest.writeString(syncType.name());
        }
        else {
            // The empty string encodes a null field, and the parcel constructor reads it back as
            // null.
            dest.writeString("");
        }

        if(syncRequester != null) {
            dest.writeString(syncRequester.name());
        }
        else {
            dest.writeString("");
        }

        if(syncAction != null) {
            dest.writeString(syncAction.name());
        }
        else {
            dest.writeString("");
        }
    }

    /**
     * Parcelable requires this creator, and getParcelableExtra uses it to rebuild the
     * instructions.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SyncServiceInstructions createFromParcel(Parcel in) {
            return new SyncServiceInstructions(in);
        }

        @Override
        public SyncServiceInstructions[] newArray(int size) {
            return new SyncServiceInstructions[size];
        }
    };

}
