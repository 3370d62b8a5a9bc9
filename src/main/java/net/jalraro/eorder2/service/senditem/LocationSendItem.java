/*
 * Uploads locally stored user locations to the REST API in pages and removes each page from the
 * local store once it has been sent, as one item of the documents outbox. onSend reads up to one
 * page, sends it, deletes that many rows, and calls itself again while pages come back full. A
 * RequestException of type 2 or 4 stops the ordinary job manager and marks the account unhealthy
 * through suspendWorker, and type 1 is reported to the crash reporter.
 */
package net.jalraro.eorder2.service.senditem;

import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.UserLocationsDao;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.service.DocumentsOutBoxService;

public class LocationSendItem implements DocumentsOutBoxService.ItemToSend {


    private static final String LOG_TAG = LocationSendItem.class.getSimpleName();
    /**
     * Page size for both reading and the repeat check: a page of exactly this size makes onSend
     * run again.
     */
    private static final int LOCATIONS_MAX_PAGE_SIZE = 1000;


    private final SalesApplication application;

    private final UserLocationsDao locationsDao;
    private final EorderREST eorderREST;


    public LocationSendItem(SalesApplication application) {
        this.application = application;

        this.locationsDao = application.getObjectManager().getSystemDbHelper().getUserLocationsDao();
        this.eorderREST = application.getObjectManager().getEorderREST();
    }

    @Override
    public DocumentsOutBoxService.SendingResult onSend() {
        DocumentsOutBoxService.SendingResult result = new DocumentsOutBoxService.SendingResult();

        List<SmartLocation> locations = locationsDao.readLocations(LOCATIONS_MAX_PAGE_SIZE);
        // With nothing stored the result is a success and the API is not called.
        if (locations.isEmpty()) {
            result.success = true;
            return result;
        }

        try {
            eorderREST.putLocations(locations);

            // This runs only after putLocations returns without throwing, so a failed upload
            // leaves the rows in place for the next attempt. The DAO is given the page's size, not
            // the list itself.
            locationsDao.deleteLocations(locations.size());
            MLog.d(LOG_TAG, "Location Sent");

            // a full page means more locations may be waiting
            if (locations.size() == LOCATIONS_MAX_PAGE_SIZE) {
                // Example: with 2500 stored rows the calls send 1000, then 1000, then 500. The
                // third call returns success, and that result is passed back up through the
                // earlier calls. A failure on a later page returns that page's result, but the
                // earlier pages have already been deleted.
                return onSend();
            }

            result.success = true;
        }
        catch (RequestException e) {
            // Only types 1, 2 and 4 are handled. Any other type keeps the result as it was
            // constructed, with success not set here.
            if (e.getType() == 1) {
                CrashReporter.sendException(e);

                result.success = false;
            }
            else if (e.getType() == 2) {
                suspendWorker();
                // Only type 2 sets an error type on the result.
                result.errorType = 1;
                result.success = false;
            }
            else if (e.getType() == 4) {
                suspendWorker();

                result.success = false;
            }
        }

        return result;
    }


    /**
     * Used for types 2 and 4. It does the same as SyncService does on a 401 or 402 response, and a
     * later successful sync marks the account healthy again.
     */
    private void suspendWorker() {
        application.getOrdinaryJobManager().stop();
        application.getStatePreferences().setAccountHealthy(false);
    }

}
