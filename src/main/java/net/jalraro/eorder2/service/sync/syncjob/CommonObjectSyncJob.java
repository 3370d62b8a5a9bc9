/*
 * Downloads the changed records of one entity class from the server page by page, with each page
 * handled by its own job run. A chain starts with the public constructor, which reads the starting
 * increment from UpdateDao. Each non-empty page is saved together with its highest increment, the
 * next page is handed to the shared ContentPreparer for loading, and a new job is queued through
 * the private constructor with that increment. Sales points, price lists and divisions also record
 * ids in AdditionalSyncStateHolder for follow-up work. An empty page ends the chain, runs
 * class-specific post-processing and disposes the preparer.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.entity.data.AgentPriceList;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.CustomKpiHead;
import net.jalraro.eorder2.entity.data.CustomKpiModel;
import net.jalraro.eorder2.entity.data.Division;
import net.jalraro.eorder2.entity.data.DivisionClient;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.entity.data.PosList;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ProductSuperPosition;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.Stock;
import net.jalraro.eorder2.entity.data.Tag;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.entity.data.UserTurnover;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.helper.SyncRequestThrowableHandlingHelper;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.tool.SpeedLogger;
import net.jalraro.eorder2.tool.contentpreparer.ContentLoader;
import net.jalraro.eorder2.tool.contentpreparer.ContentPreparer;
import net.jalraro.eorder2.util.DivisionUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.PriceListUtils;
import net.jalraro.eorder2.util.SalesPointUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * The group id is the class simple name, so the library runs the jobs of one entity class one
 * after another while jobs of different classes may overlap. The priority only orders jobs that
 * are ready.
 */
public class CommonObjectSyncJob extends Job {

    private static final String LOG_TAG = CommonObjectSyncJob.class.getSimpleName();

    /**
     * Counter value fixed at construction. It keeps the SpeedLogger keys of this job instance
     * apart from other jobs of the same class, and a retried run reuses it.
     */
    private final long atomicId = Utils.getLongCounter();
    private final Class classToSync;
    /**
     * Null only in the first job of a chain; chained jobs carry the increment and showDeleted flag
     * chosen for them by the previous page.
     */
    private final Parameters parameters;
    private final SalesApplication application;
    private final SyncJobManager syncJobManager;
    private final ObjectManager objectManager;
    private final UpdateDao updateDao;
    /**
     * Shared by every job of one chain. The private constructor receives the previous job's
     * instance, so a page registered with prepareContent sits in the same preparer the next job
     * asks.
     */
    private final ContentPreparer<ContentPreparerResult> contentPreparer;
    private final SyncRequestThrowableHandlingHelper syncRequestThrowableHandlingHelper;

    /**
     * Starts a chain with no Parameters and a fresh ContentPreparer, so onRun reads the starting
     * increment from UpdateDao.
     */
    public CommonObjectSyncJob(
            SalesApplication application,
            SyncJobManager syncJobManager,
            Class classToSync
    ) {
        super(new Params(getPriority(classToSync)).setGroupId(classToSync.getSimpleName()));
        this.application = application;
        this.syncJobManager = syncJobManager;
        this.classToSync = classToSync;
        this.contentPreparer = new ContentPreparer<>();
        this.updateDao = application.getObjectManager().getHelper().getUpdateDao();
        this.objectManager = application.getObjectManager();
        this.parameters = null;
        this.syncRequestThrowableHandlingHelper = new SyncRequestThrowableHandlingHelper(this.syncJobManager);
    }

    /**
     * Used only to queue the next page. It reuses the caller's preparer and fixes the increment to
     * request.
     */
    private CommonObjectSyncJob(
            SalesApplication application,
            SyncJobManager syncJobManager,
            ContentPreparer contentPreparer,
            Parameters parameters,
            Class classToSync
    ) {
        super(new Params(getPriority(classToSync)).setGroupId(classToSync.getSimpleName()));
        this.application = application;
        this.syncJobManager = syncJobManager;
        this.classToSync = classToSync;
        this.contentPreparer = contentPreparer;
        this.parameters = parameters;
        this.updateDao = application.getObjectManager().getHelper().getUpdateDao();
        this.objectManager = application.getObjectManager();
        this.syncRequestThrowableHandlingHelper = new SyncRequestThrowableHandlingHelper(this.syncJobManager);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        MLog.d("SYNC", classToSync.getSimpleName() + " sync started");
        SpeedLogger.getInstance().start(atomicId + ", job, " +
                classToSync.getSimpleName());
        // Runs before any increment is read or any request is made.
        OnlineUtils.assertOnline(application);
        // Without Parameters the flag is derived from the same stored increment through
        // ObjectConverter.longToBoolean rather than read from separate state. Chained jobs keep
        // whatever value the first job derived.
        boolean showDeleted = parameters != null
                ? parameters.showDeleted
                : ObjectConverter.longToBoolean(updateDao.readUpdatedIncForEntityType(classToSync));
        int updatedInc = parameters != null
                ? parameters.updatedInc
                : updateDao.readUpdatedIncForEntityType(classToSync);
        // The first job packs its values into a new Parameters only for the loader. The parameters
        // field stays null, which later keeps the empty-page post-processing from running.
        Parameters parametersForContentPreparerArgs = parameters != null ? parameters :
                new Parameters(updatedInc, showDeleted);
        ArgsForContentPreparer argsForContentPreparer = new ArgsForContentPreparer
                (classToSync, application.getObjectManager(), parametersForContentPreparerArgs);
        // Asks the preparer for the page under the class-name key, the same key the previous run
        // of the chain passed to prepareContent.
        ContentPreparerResult result = contentPreparer.getContent(classToSync.getSimpleName()
                , new RequestContentLoader(argsForContentPreparer));

        // A RequestException caught inside the loader is rethrown here, so it reaches
        // shouldReRunOnThrowable instead of being treated as an empty page.
        assertException(result.exception);
        List objects = (List) result.object;
        // An empty page is the end condition of the chain; see the else branch.
        if (objects.size() > 0) {
            // Only these three classes record extra state. Their holder writes commit before the
            // page itself is stored, so if storing fails the recorded ids stay and the retried run
            // records them again.
            if (classToSync.equals(SalesPoint.class)) {
                AdditionalSyncStateHolder additionalSyncStateHolder = new AdditionalSyncStateHolder(
                        objectManager.getHelper().getMapTableDao()
                );
                // Sales points are split into live ones, whose ids are queued for additional sync,
                // and deleted ones, whose ids are queued for deletion in the map tables.
                EntityUtils.SeparatedEntitiesByDeletedValue separatedEntitiesByDeletedValue =
                        EntityUtils.separateEntitiesByDeletedValue(objects);
                List<String> salesPointIds = SalesPointUtils.getSalesPointIdsFromSalesPoints(
                        separatedEntitiesByDeletedValue.nonDeletedEntities
                );
                List<String> salesPointIdsToDeleteInMapTables =
                        SalesPointUtils.getSalesPointIdsFromSalesPoints(separatedEntitiesByDeletedValue.deletedEntities);
                SQLiteDatabase mapTableDatabase = objectManager.getHelper().getWritableDatabase();
                // endTransaction in the finally block rolls back all three holder writes if any of
                // them throws before setTransactionSuccessful.
                mapTableDatabase.beginTransactionNonExclusive();
                try {
                    additionalSyncStateHolder.addSalesPointIdsToSyncAdditionally(salesPointIds);
                    additionalSyncStateHolder.addSalesPointIdsToDelete(salesPointIdsToDeleteInMapTables);
                    additionalSyncStateHolder.addClassesUpdateIncsToSyncWithSalesPoints(
                            generateClassesUpdateIncsToSyncForSalesPoints());
                    mapTableDatabase.setTransactionSuccessful();
                } finally {
                    mapTableDatabase.endTransaction();
                }
            } else if (classToSync.equals(PriceList.class)) {
                AdditionalSyncStateHolder additionalSyncStateHolder = new AdditionalSyncStateHolder(
                        objectManager.getHelper().getMapTableDao()
                );
                // Same split as for sales points, done with two filters: ids of non-deleted lists
                // go to the additional sync and ids of deleted lists are queued for deletion.
                List<PriceList> priceListsWithoutDeleted =
                        Entity.filterEntitiesByDeletedValue(objects, false);
                List<PriceList> priceListsWithDeleted =
                        Entity.filterEntitiesByDeletedValue(objects, true);
                List<String> priceListIds = PriceListUtils.getPriceListIdsFromPriceLists(priceListsWithoutDeleted);
                List<String> priceListIdsToDeleteInMapTables =
                        PriceListUtils.getPriceListIdsFromPriceLists(priceListsWithDeleted);
                SQLiteDatabase mapTableDatabase = objectManager.getHelper().getWritableDatabase();
                mapTableDatabase.beginTransactionNonExclusive();
                try {
                    additionalSyncStateHolder.addPriceListIdsToSyncAdditionally(priceListIds);
                    additionalSyncStateHolder.addClassesUpdateIncsToSyncWithPriceLists(
                            generateClassesUpdateIncsToSyncForPriceLists());
                    additionalSyncStateHolder.addPriceListIdsToDelete(priceListIdsToDeleteInMapTables);
                    mapTableDatabase.setTransactionSuccessful();
                } finally {
                    mapTableDatabase.endTransaction();
                }
            } else if (classToSync.equals(Division.class)) {
                AdditionalSyncStateHolder additionalSyncStateHolder = new AdditionalSyncStateHolder(
                        objectManager.getHelper().getMapTableDao()
                );
                // Same split again for divisions, feeding the division lists of the state holder.
                List<Division> divisionsWithoutDeleted =
                        Entity.filterEntitiesByDeletedValue(objects, false);
                List<Division> divisionsWithDeleted =
                        Entity.filterEntitiesByDeletedValue(objects, true);
                List<String> divisionIds = DivisionUtils.getDivisionIdsFromDivisions(divisionsWithoutDeleted);
                List<String> divisionIdsToDelete = DivisionUtils.getDivisionIdsFromDivisions(divisionsWithDeleted);
                SQLiteDatabase mapTableDatabase = objectManager.getHelper().getWritableDatabase();
                mapTableDatabase.beginTransactionNonExclusive();
                try {
                    additionalSyncStateHolder.addDivisionIdsToSyncAdditionally(divisionIds);
                    additionalSyncStateHolder.addClassesUpdateIncsToSyncWithDivisions(
                            generateClassesUpdateIncsToSyncForDivisions());
                    additionalSyncStateHolder.addDivisionIdsToDelete(divisionIdsToDelete);
                    mapTableDatabase.setTransactionSuccessful();
                } finally {
                    mapTableDatabase.endTransaction();
                }
            }
            // The next page starts from the largest increment in this page. For example, a page
            // whose increments run from 101 to 150 makes the next job request from 150, and
            // showDeleted carries over unchanged.
            int newHighestUpdatedInc = Entity.getHigtestUpdatedInc(objects);
            // Clears the preparer's pending work before the next page's loader is registered
            // below.
            contentPreparer.cancelAll();
            Parameters parametersForNextJob = new Parameters(
                    newHighestUpdatedInc, showDeleted
            );
            SQLiteDatabase database = objectManager.getHelper().getWritableDatabase();
            // Objects and their highest increment commit in one transaction, so the stored
            // increment and the saved data change together or not at all.
            database.beginTransactionNonExclusive();
            SpeedLogger.getInstance().start(atomicId + ", db, " +
                    classToSync.getSimpleName());
            try {
                objectManager.syncObjects(classToSync, objects);
                updateDao.insertHightestUpdateIncFromList(objects);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                SpeedLogger.getInstance().finish(atomicId + ", db, " +
                        classToSync.getSimpleName());
            }
            // Start loading the next page once the current one is stored, so a failed write is
            // retried against this page
            ArgsForContentPreparer argsForContentPreparerForNestJob =
                    new ArgsForContentPreparer(classToSync, application.getObjectManager(), parametersForNextJob);
            contentPreparer.prepareContent(classToSync.getSimpleName()
                    , new RequestContentLoader(argsForContentPreparerForNestJob));
            // The follow-up job shares this job's preparer and group, so it runs after this one
            // and asks for the page registered above under the same key.
            CommonObjectSyncJob commonObjectSyncJob = new CommonObjectSyncJob(
                    application,
                    syncJobManager,
                    contentPreparer,
                    parametersForNextJob,
                    classToSync
            );
            syncJobManager.addJob(commonObjectSyncJob);
        } else {
            // Post-processing runs only when parameters is set, which means a chained job reached
            // the end after at least one page was stored. A first job that finds nothing skips it.
            if (parameters != null) {
                if (classToSync.equals(Price.class)) {
                    // Runs findAndSetMinQuantityPrices once, after the last page of prices.
                    objectManager.getHelper().getPriceDao().findAndSetMinQuantityPrices();
                } else if (classToSync.equals(SalesPoint.class)) {
                    // Caches in the state preferences whether any stored sales point contains
                    // visits.
                    boolean isAnySalesPointContainsVisits = objectManager.getHelper().getSalesPointDao().
                            isAnySalesPointContainsVisits();
                    application.getStatePreferences().setIsAnySalesPointContainsVisits(isAnySalesPointContainsVisits);
                }
            }
            // No further job is queued, so the shared preparer is cancelled and disposed here to
            // end the chain.
            contentPreparer.cancelAll();
            contentPreparer.dispose();
        }
        SpeedLogger.getInstance().finish(atomicId + ", job, " +
                classToSync.getSimpleName());
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Disposes the preparer this job shares with its chain. The SpeedLogger entry started in
        // onRun is cancelled rather than finished.
        if (contentPreparer != null)
            contentPreparer.dispose();
        SpeedLogger.getInstance().cancel(atomicId + ", job, " +
                classToSync.getSimpleName());
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Cancels the timing entry of the failed run; a retry starts it again under the same key.
        SpeedLogger.getInstance().cancel(atomicId + ", job, " +
                classToSync.getSimpleName());
        // The retry decision is delegated to SyncRequestThrowableHandlingHelper with the library's
        // current run count, and a retry waits 1000 ms.
        boolean shouldRerun = syncRequestThrowableHandlingHelper.
                shouldReRunOnThrowable(throwable, getCurrentRunCount());
        RetryConstraint constraint = new RetryConstraint(shouldRerun);
        if (shouldRerun)
            constraint.setNewDelayInMs(1000L);
        return constraint;
    }

    /**
     * Rethrows the loader's captured exception unchanged; null means the request succeeded.
     */
    private void assertException(Exception exception) throws Exception {
        if (exception != null)
            throw exception;
    }

    /**
     * Maps every class in SyncJobManager.ADDITIONAL_SYNC_SALES_POINT_CLASSES to increment 0. The
     * three generator methods differ only in the array they read.
     */
    private static Map<Class, Integer> generateClassesUpdateIncsToSyncForSalesPoints() {
        Map<Class, Integer> result = new HashMap<>(SyncJobManager.ADDITIONAL_SYNC_SALES_POINT_CLASSES.length);
        for (Class clazz : SyncJobManager.ADDITIONAL_SYNC_SALES_POINT_CLASSES)
            result.put(clazz, 0);
        return result;
    }

    private static Map<Class, Integer> generateClassesUpdateIncsToSyncForPriceLists() {
        Map<Class, Integer> result = new HashMap<>(SyncJobManager.ADDITIONAL_SYNC_PRICE_LIST_CLASSES.length);
        for (Class clazz : SyncJobManager.ADDITIONAL_SYNC_PRICE_LIST_CLASSES)
            result.put(clazz, 0);
        return result;
    }

    private static Map<Class, Integer> generateClassesUpdateIncsToSyncForDivisions() {
        Map<Class, Integer> result = new HashMap<>(SyncJobManager.ADDITIONAL_SYNC_DIVISION_CLASSES.length);
        for (Class clazz : SyncJobManager.ADDITIONAL_SYNC_DIVISION_CLASSES)
            result.put(clazz, 0);
        return result;
    }

    /**
     * Higher values run first among ready jobs. The values are not in listing order:
     * CustomKpiModel at 990 and CustomKpiHead at 980 sit between UserTurnover at 1000 and Client
     * at 950, so KPI data is taken before clients. Any class not listed gets 1, below every listed
     * value.
     */
    private static int getPriority(Class clazz) {
        if (clazz.equals(UserTurnover.class))
            return 1000;
        else if (clazz.equals(Client.class))
            return 950;
        else if (clazz.equals(DivisionClient.class))
            return 900;
        else if (clazz.equals(SalesPoint.class))
            return 850;
        else if (clazz.equals(PriceList.class))
            return 800;
        else if (clazz.equals(Division.class))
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
        else if (clazz.equals(CustomKpiModel.class))
            return 990;
        else if (clazz.equals(CustomKpiHead.class))
            return 980;
        else if (clazz.equals(PriceListTemplate.class))
            return 220;
        else if (clazz.equals(AgentPriceList.class))
            return 525;
        else if (clazz.equals(Tag.class))
            return 250;
        else if (clazz.equals(Team.class))
            return 120;
        else if (clazz.equals(User.class))
            return 100;
        else if (clazz.equals(PosList.class))
            return 710;
        else if (clazz.equals(FormListItem.class))
            return 330;
        return 1;
    }

    /**
     * Bundles the class, ObjectManager and Parameters that one loader needs. The prefetch for the
     * next page gets its own instance built with the next Parameters.
     */
    private static class ArgsForContentPreparer {
        public Class clazz;
        public Parameters params;
        public ObjectManager objectManager;

        private ArgsForContentPreparer(Class clazz, ObjectManager objectManager, Parameters parameters) {
            this.clazz = clazz;
            this.params = parameters;
            this.objectManager = objectManager;
        }
    }

    /**
     * Performs one REST page request. It catches only RequestException, storing it in the result
     * instead of throwing, and uses its own counter value for the request timing key.
     */
    private static class RequestContentLoader implements ContentLoader<ContentPreparerResult> {

        private final long atomicId = Utils.getLongCounter();
        public final ArgsForContentPreparer args;

        public RequestContentLoader(ArgsForContentPreparer args) {
            this.args = args;
        }

        @Override
        public ContentPreparerResult loadContent() {
            ContentPreparerResult result = new ContentPreparerResult();
            try {
                SpeedLogger.getInstance().start(atomicId + ", req/json, " +
                        args.clazz.getSimpleName());
                // Requests the class from args.params.updatedInc and passes the showDeleted flag
                // through.
                result.object = args.objectManager.getEorderREST().getResources(args.clazz, args.params.updatedInc, args.params.showDeleted);
                SpeedLogger.getInstance().finish(atomicId + ", req/json, " +
                        args.clazz.getSimpleName());
            } catch (RequestException e) {
                result.exception = e;
                SpeedLogger.getInstance().cancel(atomicId + ", req/json, " +
                        args.clazz.getSimpleName());
            }
            return result;
        }
    }

    /**
     * Value pair carried from one page's job to the next: the increment to request from and the
     * showDeleted flag.
     */
    private static class Parameters {
        int updatedInc;
        boolean showDeleted;

        public Parameters() {
        }

        public Parameters(int updatedInc, boolean showDeleted) {
            this.updatedInc = updatedInc;
            this.showDeleted = showDeleted;
        }
    }

    /**
     * On the loader's paths only one field is set: object holds the fetched list after success,
     * and exception holds the RequestException after failure.
     */
    private static class ContentPreparerResult {
        public Object object;
        public Exception exception;
    }
}
