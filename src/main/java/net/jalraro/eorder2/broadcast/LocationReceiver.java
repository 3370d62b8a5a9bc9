/*
 * Receives location broadcasts and stores each location wherever its request came from. Every
 * intent is checked for two payloads: a LocationResult, routed by request group to sales point
 * pinning or location tracking and gated by its numeric request state, and a picked Location with
 * LocationPickInstructions, routed by request group to the order, visit, out-of-stock, price-check
 * or form-filling record with that id. Except for orders, each document handler then posts a
 * LocationReceivedEvent carrying the id, a document type name and the raw location. The context is
 * kept in a field so the handlers can reach the application.
 */
package net.jalraro.eorder2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.eventitem.LocationReceivedEvent;
import net.jalraro.eorder2.eventitem.SalesPointLocationPinStatus;
import net.jalraro.eorder2.helper.SalesPointLocationPinState;
import net.jalraro.eorder2.helper.SalesPointLocationPinningStatePreferences;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.service.locationservice.LocationRequestState;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.job.SaveTrackedLocation;
import net.jalraro.eorder2.worker.job.SavingSalesPointLocationJob;

public class LocationReceiver extends BroadcastReceiver {
    /**
     * Intent extra key under which a parcelled LocationResult arrives.
     */
    public static final String ARG_LOCATION_RESULT="location_result";

    /**
     * Request group names; the sales point group is matched only on LocationResult, the other five
     * only on pick instructions.
     */
    public static final String GROUP_ORDER="order";
    public static final String GROUP_VISIT="visit";
    public static final String GROUP_OOS_DOCUMENT="oosdocument";
    public static final String GROUP_PRICE_CHECK_DOCUMENT="pricecheckdocument";
    public static final String GROUP_SALES_POINT="salespoint";
    public static final String GROUP_FORM_FILLING="formfilling";

    private static final String LOG_TAG=LocationReceiver.class.getSimpleName();

    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;
        // The two payloads are checked independently, so an intent carrying both is handled once
        // on each path.
        LocationResult result=intent.getParcelableExtra(ARG_LOCATION_RESULT);
        if (result!=null){
            handleResult(result);

            MLog.d(LOG_TAG,"received id: "+result.requestId);
        }

        Location pickedLocation=intent.getParcelableExtra("location");
        LocationPickInstructions pickInstructions=intent.getParcelableExtra("instructions");

        // Both the location and its instructions must be present; a group matching no branch,
        // including the sales point group, is ignored.
        if(pickedLocation != null && pickInstructions != null) {
            MLog.d(LOG_TAG,"received id: " + pickInstructions.requestId);
            if (pickInstructions.requestGroup.equals(GROUP_ORDER)) {
                handleResultForOrder(pickInstructions.requestId, pickedLocation);
            } else if (pickInstructions.requestGroup.equals(GROUP_VISIT)) {
                handleResultForVisit(pickInstructions.requestId, pickedLocation);
            } else if (pickInstructions.requestGroup.equals(GROUP_OOS_DOCUMENT)){
                handleResultForOOSDocument(pickInstructions.requestId, pickedLocation);
            } else if (pickInstructions.requestGroup.equals(GROUP_PRICE_CHECK_DOCUMENT)) {
                handleResultForPriceCheckDocument(pickInstructions.requestId, pickedLocation);
            } else if (pickInstructions.requestGroup.equals(GROUP_FORM_FILLING)) {
                handleResultForFormFilling(pickInstructions.requestId, pickedLocation);
            }
        }
    }

    private void handleResult(LocationResult result){
        // A result with an empty group is dropped, and groups other than sales point and the
        // tracking group literal fall through untouched.
        if (Utils.isStringEmpty(result.requestGroup)) {
            return;
        }

        if (result.requestGroup.equals(GROUP_SALES_POINT)) {
            handleResultForSalesPoint(result);
        } else if (result.requestGroup.equals("location_tracking_group")) {
            handleResultForTracking(result);
        }
    }
    /**
     * Any other state is ignored, so only a received location queues a SaveTrackedLocation job on
     * the tasker job manager.
     */
    private void handleResultForTracking(LocationResult result) {
        // state 2: a location has been received
        if (result.requestState == 2) {
            ((SalesApplication) context.getApplicationContext()).getTaskerJobManager()
                    .addJobInBackground(new SaveTrackedLocation(result.location));
        }
    }
    /**
     * A failed request clears the stored pinning state and posts a SalesPointLocationPinStatus
     * with false; a received location is first marked SAVING_LOCATION and only then handed to the
     * save job, so the state is recorded before the job is queued. Other states leave the
     * preferences untouched.
     */
    private void handleResultForSalesPoint(LocationResult result){
        SalesPointLocationPinningStatePreferences preferences = new SalesPointLocationPinningStatePreferences(context);

        // state 3: the location request failed, state 2: a location has been received
        if (result.requestState == 3) {
            preferences.clearSalesPointPinningState(result.requestId);
            SmartEventBus.getDefault().post(new SalesPointLocationPinStatus(result.requestId, false));
        } else if (result.requestState == 2) {
            preferences.setSalesPointPinningState(result.requestId, SalesPointLocationPinState.SAVING_LOCATION);

            SavingSalesPointLocationJob job = new SavingSalesPointLocationJob(result.requestId, result.location);
            ((SalesApplication)context.getApplicationContext()).getOrdinaryJobManager().addJob(job);
        }
    }

    /**
     * Stores the picked location as the order's creation location; unlike the other document
     * handlers, this one posts no LocationReceivedEvent.
     */
    private void handleResultForOrder(String orderId, Location location){
        SalesApplication application=(SalesApplication)context.getApplicationContext();
        SmartLocation smartLocation=new SmartLocation(location);
        application.getObjectManager().getHelper().getOrderDao()
                                        .updateOrderCreateLocation(orderId,smartLocation);
    }

    private void handleResultForVisit(String visitId,Location location){
        // The DAO gets the SmartLocation wrapper, while the posted event carries the raw Location.
        SmartLocation smartLocation=new SmartLocation(location);
        SalesApplication application=(SalesApplication)context.getApplicationContext();
        application.getObjectManager().getHelper().getVisitDocumentDao()
                .updateVisitLocation(visitId,smartLocation);

        // Posted only after the DAO update call returns, keyed by the visit document type name.
        SmartEventBus.getDefault().post(new LocationReceivedEvent(
                visitId,
                DocumentType.VISIT_DOCUMENT.name(),
                location));
    }

    private void handleResultForOOSDocument(String documentId, Location location){
        SmartLocation smartLocation=new SmartLocation(location);
        SalesApplication application=(SalesApplication)context.getApplicationContext();
        application.getObjectManager().getHelper().getOOSDocumentDao()
                .updateOOSDocumentLocation(documentId, smartLocation);

        // Posted after the OOS document update, with the OOS_DOCUMENT type name so it can be told
        // apart from visit and price-check events.
        SmartEventBus.getDefault().post(new LocationReceivedEvent(
                documentId,
                DocumentType.OOS_DOCUMENT.name(),
                location));
    }

    private void handleResultForPriceCheckDocument(String documentId,Location location){
        SmartLocation smartLocation=new SmartLocation(location);
        SalesApplication application=(SalesApplication)context.getApplicationContext();
        application.getObjectManager().getHelper().getPriceCheckDocumentDao()
                .updatePriceCheckDocumentLocation(documentId, smartLocation);

        // Posted after the price-check update, with the PRICE_CHECK_DOCUMENT type name.
        SmartEventBus.getDefault().post(new LocationReceivedEvent(
                documentId,
                DocumentType.PRICE_CHECK_DOCUMENT.name(),
                location));
    }

    /**
     * Stored through the form filling DAO but announced under the SURVEY document type name.
     */
    private void handleResultForFormFilling(String documentId, Location location) {
        SmartLocation smartLocation=new SmartLocation(location);
        SalesApplication application=(SalesApplication)context.getApplicationContext();
        application.getObjectManager().getHelper().getFormFillingDao()
                .updateFormFillingLocation(documentId, smartLocation);

        SmartEventBus.getDefault().post(new LocationReceivedEvent(
                documentId,
                DocumentType.SURVEY.name(),
                location));
    }

    /**
     * Parcelable carrier for one location request outcome: the location, the request's id and
     * group, and its numeric state. writeToParcel and the parcel constructor move the fields in
     * the same order, location, id, group, state, and must keep matching or the values are
     * misread.
     */
    public static class LocationResult implements Parcelable,LocationRequestState{
        public Location location;
        public String requestId;
        public String requestGroup;
        public int requestState;

        public LocationResult() {

        }

        public LocationResult(Parcel in) {
            // Location's class loader is passed so the nested parcelable can be rebuilt.
            location = in.readParcelable(Location.class.getClassLoader());
            requestId=in.readString();
            requestGroup=in.readString();
            requestState=in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(location,flags);
            dest.writeString(requestId);
            dest.writeString(requestGroup);
            dest.writeInt(requestState);
        }

        /**
         * Android rebuilds LocationResult from a parcel through this field, as getParcelableExtra
         * does in onReceive.
         */
        public static final Creator CREATOR = new Creator() {
            public LocationResult createFromParcel(Parcel in) {
                return new LocationResult(in);
            }

            public LocationResult[] newArray(int size) {
                return new LocationResult[size];
            }
        };
    }
}
