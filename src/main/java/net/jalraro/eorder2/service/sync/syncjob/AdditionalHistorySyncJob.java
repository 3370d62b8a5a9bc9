/*
 * Downloads history records in pages for the sales points that are marked for additional sync.
 * Each page is stored as document details, and it is also used to update photo pinned states and
 * close task results. AdditionalSyncStateHolder, backed by the map table DAO, holds the sales
 * point ids and the History update increment, which carry the position from one job to the next.
 * After each page the job queues a new copy of itself with the same instructions. The chain stops
 * when the state holder has nothing to sync or the server returns no records.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Params;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.ClientPhotoDocumentDao;
import net.jalraro.eorder2.data.dao.DocumentDetailsDao;
import net.jalraro.eorder2.data.dao.TaskResultDao;
import net.jalraro.eorder2.data.dao.TaskResultDocumentDao;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.Division;
import net.jalraro.eorder2.entity.data.DivisionClient;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.History;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ProductSuperPosition;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.Stock;
import net.jalraro.eorder2.entity.data.UserTurnover;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.HistoryUtils;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.Utils;

public class AdditionalHistorySyncJob extends BaseSyncJob {
    private static final String LOG_TAG = AdditionalHistorySyncJob.class.getSimpleName();

    private final SalesApplication application;
    private final TaskResultDocumentDao taskResultDocumentDao;
    private final ClientPhotoDocumentDao clientPhotoDocumentDao;
    private final TaskResultDao taskResultDao;
    private final ObjectManager objectManager;
    private final AdditionalHistorySyncInstructions instructions;

    public AdditionalHistorySyncJob(SalesApplication application, SyncJobManager syncJobManager,
                                    AdditionalHistorySyncInstructions instructions) {
        // Priority 200 in the History group. The queue runs jobs in one group one at a time, so
        // the copy queued at the end starts only after this run finishes.
        super(syncJobManager, new Params(50 + 150).setGroupId(History.class.getSimpleName()));
        this.application = application;
        clientPhotoDocumentDao = application.getObjectManager().getHelper().getClientPhotoDocumentDao();
        taskResultDocumentDao = application.getObjectManager().getHelper().getTaskResultDocumentDao();
        taskResultDao = application.getObjectManager().getHelper().getTaskResultDao();
        objectManager = application.getObjectManager();
        this.instructions = instructions;
    }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", "history additional sync started");

        OnlineUtils.assertOnline(application);

        // A new holder is built on every run, so it reads the increment that the previous job
        // saved.
        AdditionalSyncStateHolder syncStateHolder = new AdditionalSyncStateHolder(application
                .getObjectManager().getHelper().getMapTableDao());

        List<String> salesPointIds = syncStateHolder.getSalesPointIdsToSyncAdditionally();

        Map<Class, Integer> updateIncForSalesPoints = syncStateHolder.getUpdateIncByClassesForSalesPoints();

        // Returning here queues no follow-up job, which ends the chain when there are no sales
        // points or no saved History increment.
        if(salesPointIds.isEmpty() || updateIncForSalesPoints.isEmpty() || !updateIncForSalesPoints.containsKey(History.class))
            return;


        // The History increment saved by the previous page is sent with the request, together with
        // the date and the sales point ids.
        int previousUpdateInc = updateIncForSalesPoints.get(History.class);

        DocumentDetailsDao documentDetailsDao = objectManager.getHelper().getDocumentDetailsDao();


        // When the DAO returns null, a fallback window counted back from now is used instead.
        Date oldestSalesPointUpdateDate = documentDetailsDao.getOldestUpdateDate(null, null);

        // The window is 100 days by default and 14 days for manufacturer users.
        int historyDays = 100;


        if (application.getSettingsPreferences().getSettings().isManufacturerUser) {
            historyDays = 14;
        }

        // For a manufacturer user the fallback date is the current moment minus 14 days, keeping
        // the time of day.
        if (oldestSalesPointUpdateDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1 * historyDays);

            oldestSalesPointUpdateDate = calendar.getTime();
        }

        // A null userId sends no user filter. With syncOnlyUserHistory set, the logged-in user id
        // is sent as a string.
        String userId = null;

        if(instructions.syncOnlyUserHistory)
            userId = "" + application.getSettings().getLogInPrefs().getUserId();

        List<History> histories = objectManager.getEorderREST().getHistory(oldestSalesPointUpdateDate,
                previousUpdateInc, salesPointIds, userId);

        if (Utils.isCollectionEmpty(histories)) {
            syncStateHolder.removeClassToSyncForSalesPoint(History.class);
            return;
        }

        //we need to get this value before some of histories get removed
        previousUpdateInc = HistoryUtils.getHighestUpdatedInc(histories);

        // HistoryUtils removes records from the list in place, which is why the highest increment
        // was read first.
        HistoryUtils.removeHistoriesWithUnknownTypes(histories);
        // If every history had an unknown type, the higher inc read above is saved and the next
        // page is queued.
        if (Utils.isCollectionEmpty(histories)) {
            syncStateHolder.addClassUpdateIncToSyncForSalesPoint(History.class, previousUpdateInc);
            syncJobManager.addJob(new AdditionalHistorySyncJob(application, syncJobManager, instructions));
            return;
        }

        // Only the records with known types remain here, and they are turned into document details
        // for storage.
        List<IDocumentDetails> documentDetails = HistoryUtils.makeDocumentDetailsFromHistory(histories);

        // The pinned map is built from records of kind "photo" and the closed ids from records of
        // kind "taskresult". The same closed ids close both the task result documents and the task
        // results.
        Map<String, Boolean> pinnedMap = HistoryUtils.getPinnedMapByKind(histories, "photo");
        List<String> closedDocumentIds = HistoryUtils.getClosedDocumentIdsByKind(histories, "taskresult");

        SQLiteDatabase db = objectManager.getHelper().getReadableDatabase();
        // Every write made on this database inside the try block is kept only if
        // setTransactionSuccessful is reached. If any step throws, endTransaction rolls them back.
        db.beginTransactionNonExclusive();
        try {
            objectManager.getHelper().getDocumentDetailsDao().insertOrReplace(documentDetails, true);

            clientPhotoDocumentDao.updatePinnedStates(pinnedMap);
            taskResultDocumentDao.closeTaskResultDocuments(closedDocumentIds);
            taskResultDao.closeTaskResults(closedDocumentIds);

            // The new increment is saved inside the same transaction as the page data. If the page
            // fails to store, the increment does not advance and the same page is requested again.
            syncStateHolder.addClassUpdateIncToSyncForSalesPoint(History.class, previousUpdateInc);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The job queues a copy of itself after each stored page. The loop ends only when the
        // server returns nothing, and that drops History from the sync state.
        syncJobManager.addJob(new AdditionalHistorySyncJob(application, syncJobManager, instructions));
    }


    private static int getPriority(Class clazz) {
        if (clazz.equals(UserTurnover.class))
            return 1000;
        else if (clazz.equals(Client.class))
            return 950;
        else if (clazz.equals(DivisionClient.class))
            return 900;
        else if (clazz.equals(SalesPoint.class))
            return 850;
        if (clazz.equals(PriceList.class)) //must be before price
            return 800;
        if (clazz.equals(Division.class))
            return 750;
        else if (clazz.equals(Category.class))
            return 700;
        else if (clazz.equals(Product.class))
            return 650;
        else if (clazz.equals(PriceListProduct.class))
            return 600;
        else if (clazz.equals(Price.class))
            return 550;
        else if (clazz.equals(Stock.class))
            return 500;
        else if (clazz.equals(Promotion.class))
            return 450;
        else if (clazz.equals(Catalog.class))
            return 400;
        else if (clazz.equals(ProductSuperPosition.class))
            return 350;
        else if (clazz.equals(Form.class))
            return 300;

        return 1;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    public static class AdditionalHistorySyncInstructions{
        /**
         * Defaults to false, which requests history for every user of the listed sales points.
         */
        public boolean syncOnlyUserHistory = false;

        /**
         * Returns this, so the setter can be chained when the instructions are built.
         */
        public AdditionalHistorySyncInstructions setSyncOnlyUserHistory(boolean syncOnlyUserHistory) {
            this.syncOnlyUserHistory = syncOnlyUserHistory;
            return this;
        }
    }
}
