/*
 * Drives data synchronisation by queuing sync jobs from background AsyncTasks and reporting the
 * outcome to a single listener. Each start method creates a fresh task. The task's doInBackground
 * calls the inherited start(), adds jobs and waits for them, and its onPostExecute fires the
 * listener. The full sync chains its phases in order: a first additional-sync pass, settings, the
 * main per-entity sync, a second additional pass, follow-up jobs, and finally stamping the last
 * sync date. Jobs report failures through onExceptionInJobHappened, which stores the latest
 * RequestException in a shared field; the full sync checks that field between phases, and the
 * listener receives it.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.os.AsyncTask;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.config.Configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.AgentPriceList;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.CustomKpiHead;
import net.jalraro.eorder2.entity.data.CustomKpiModel;
import net.jalraro.eorder2.entity.data.Division;
import net.jalraro.eorder2.entity.data.DivisionClient;
import net.jalraro.eorder2.entity.data.FormListItem;
import net.jalraro.eorder2.entity.data.History;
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
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.entity.data.UserTurnover;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.onlinedata.User;

/**
 * Calls to addJob, start, clear and waitForJobsToComplete that have no receiver resolve to the
 * inherited job manager. The public class arrays below group entity classes by the object that
 * owns them.
 */
public class SyncJobManager extends SmartJobManager {

    /**
     * Receives the last RequestException recorded by a job since the most recent clearSyncErrors,
     * or null if no job recorded one.
     */
    public interface OnSyncFinishedListener {
        void onSyncFinished(RequestException e);
    }

    /**
     * Entity classes grouped under sales points. TaskModel also appears in the division group, and
     * Promotion and Catalog also appear in the price-list group.
     */
    public static final Class[] ADDITIONAL_SYNC_SALES_POINT_CLASSES = new Class[]{Client.class,
            DivisionClient.class,
            Promotion.class,
            History.class,
            Catalog.class,
            TaskModel.class
    };
    /**
     * Entity classes grouped under divisions. TaskModel is shared with the sales-point group.
     */
    public static final Class[] ADDITIONAL_SYNC_DIVISION_CLASSES = new Class[]{
            CustomKpiModel.class,
            UserTurnover.class,
            TaskModel.class
    };
    /**
     * Entity classes grouped under price lists, covering Division, Category, Product,
     * PriceListProduct, Price, Stock, Promotion, ProductSuperPosition, Catalog and
     * PriceListTemplate.
     */
    public static final Class[] ADDITIONAL_SYNC_PRICE_LIST_CLASSES = new Class[]{
            Division.class,
            Category.class,
            Product.class,
            PriceListProduct.class,
            Price.class,
            Stock.class,
            Promotion.class,
            ProductSuperPosition.class,
            Catalog.class,
            PriceListTemplate.class
    };

    private final SalesApplication application;
    private OnSyncFinishedListener onSyncFinishedListener;

    /**
     * Set by notifyThatAdditionalSyncFailed and reset by clearSyncErrors. It is an AtomicBoolean,
     * so a set made on any thread is visible to later reads without locking.
     */
    private AtomicBoolean isAdditionalSyncFailed = new AtomicBoolean(false);

    /**
     * Each start method replaces the matching reference with a new task. An AsyncTask instance can
     * be executed only once, so starting the same kind of sync again always builds a new task.
     */
    private FullSync fullSync;
    private CustomKpiSync customKpiSync;
    private ClientChannelsSync clientChannelsSync;
    private PromotionSync promotionSync;
    private HistorySync historySync;
    private SettingsSync settingsSync;
    private StockSync stockSync;
    private UserSync userSync;

    /**
     * Holds the last RequestException passed to onExceptionInJobHappened. A later error overwrites
     * it, and only clearSyncErrors resets it to null. The full sync's phases and every listener
     * call read it.
     */
    private RequestException requestException;
    /**
     * Written in startPre3SyncPhase and read in startPre4SyncPhase of the same full sync, so its
     * value is meaningful only between those two points.
     */
    private boolean isSyncingFirstTime;

    public SyncJobManager(Configuration configuration) {
        super(configuration);
        // The app context is cast directly. A Configuration built with a context that is not a
        // SalesApplication makes this constructor throw ClassCastException.
        application = (SalesApplication)configuration.getAppContext();
    }

    /**
     * Only one listener is kept. Setting another replaces it, and passing null silences
     * notifications.
     */
    public void setOnSyncFinishedListener(OnSyncFinishedListener onSyncFinishedListener) {
        this.onSyncFinishedListener = onSyncFinishedListener;
    }

    private ObjectManager getObjectManager() {
        return application.getObjectManager();
    }

    /**
     * Runs the phased full sync on an AsyncTask. Call clearSyncErrors first; otherwise an error
     * left over from an earlier sync makes the chain stop right after the first additional pass.
     */
    public void startFullSync() {
        fullSync = new FullSync(this);
        fullSync.execute();
    }

    /**
     * Like the other single-purpose starts below, this queues one narrow set of jobs on a fresh
     * task and fires the listener when they are done. None of the full sync's phase checks apply.
     */
    public void startSettingsSync() {
        settingsSync = new SettingsSync(this);
        settingsSync.execute();
    }

    public void startHistorySync() {
        historySync = new HistorySync(this);
        historySync.execute();
    }

    public void startStockSync() {
        stockSync = new StockSync(this);
        stockSync.execute();
    }

    public void startClientChannelsSync() {
        clientChannelsSync = new ClientChannelsSync(this);
        clientChannelsSync.execute();
    }

    public void startPromotionsSync() {
        promotionSync = new PromotionSync(this);
        promotionSync.execute();
    }

    public void startCustomKpiSync() {
        customKpiSync = new CustomKpiSync(this);
        customKpiSync.execute();
    }

    public void startUserSync() {
        userSync = new UserSync(this);
        userSync.execute();
    }

    /**
     * Runs on whichever thread calls it. onPostExecute calls it on the main thread.
     */
    public void fireOnSyncFinishedListener() {
        // With no listener set, the result is dropped, but the stored exception stays until
        // clearSyncErrors.
        if (onSyncFinishedListener != null)
            onSyncFinishedListener.onSyncFinished(requestException);
    }

    /**
     * Returns true if an exception happened. The listener then fires from onPostExecute.
     */
    private boolean fireOnSyncFinishedListenerIfException() {
        return requestException != null;
    }

    /**
     * Only RequestException is recorded. Any other Throwable is just printed, so it neither stops
     * the full sync's chain nor reaches the listener.
     */
    public void onExceptionInJobHappened(Throwable e) {
        if (e instanceof RequestException) {
            RequestException e1 = (RequestException)e;
            // Errors of type 5 or 4 also call the inherited clear() before being stored. All other
            // types are only stored.
            if (e1.getType() == 5 || e1.getType() == 4)
                clear();
            requestException = e1;
        }
        e.printStackTrace();
    }

    protected void notifyThatAdditionalSyncFailed() {
        isAdditionalSyncFailed.set(true);
    }

    /**
     * The manager outlives a sync, so a new sync forgets the errors of the one before.
     */
    public void clearSyncErrors() {
        requestException = null;
        isAdditionalSyncFailed.set(false);
    }

    /**
     * Runs every phase inside doInBackground. Each phase ends by calling the next, so the whole
     * chain is one nested call stack on the task's background thread. An early return in any phase
     * ends the sync, and onPostExecute still fires the listener afterwards.
     */
    private class FullSync extends AsyncTask<Void, Void, Void> {

        /**
         * The same object as the enclosing SyncJobManager.this. It is passed to each job so the
         * job can report back through onExceptionInJobHappened.
         */
        private final SyncJobManager syncJobManager;

        public FullSync(SyncJobManager syncJobManager) {
            this.syncJobManager = syncJobManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            startFullSync();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fireOnSyncFinishedListener();
        }

        /**
         * start() is called before any job is queued, as in every task in this class.
         */
        private void startFullSync() {
            start();
            start1SyncPhase();
        }

        private void start1SyncPhase() {
            // First additional sync pass, run before the other sync jobs.
            AdditionalSyncStateHolder additionalSyncStateHolder = new AdditionalSyncStateHolder(
                    getObjectManager().getHelper().getMapTableDao());
            // Jobs are collected into this list from what the state holder, read through the map
            // table DAO, reports. They are then all queued and waited on before start11SyncState.
            List<Job> additionalSyncJobs = new ArrayList<Job>();
            // One job is created for each class the holder lists per sales point. History gets a
            // dedicated job with syncOnlyUserHistory false, TaskModel gets the per-sales-point
            // task job, and any other class gets a generic SalesPointObjectsAdditionalSyncJob for
            // that class. For example, [Client, History] yields one generic Client job and one
            // history job.
            if (!additionalSyncStateHolder.getSalesPointIdsToSyncAdditionally().isEmpty()) {
                List<Class> classesToSync = additionalSyncStateHolder.getClassesToSyncBySalesPoints();
                for (Class clazz : classesToSync) {
                    if (clazz.equals(History.class)) {
                        AdditionalHistorySyncJob.AdditionalHistorySyncInstructions instructions =
                                new AdditionalHistorySyncJob.AdditionalHistorySyncInstructions()
                                .setSyncOnlyUserHistory(false);
                        additionalSyncJobs.add(new AdditionalHistorySyncJob(application, syncJobManager, instructions));
                    } else if (clazz.equals(TaskModel.class)) {
                        additionalSyncJobs.add(new AdditionalTasksBySpSyncJob(application, syncJobManager));
                    } else {
                        additionalSyncJobs.add(new SalesPointObjectsAdditionalSyncJob(application, syncJobManager, clazz));
                    }
                }
            }
            if (!additionalSyncStateHolder.getPriceListIdsToSyncAdditionally().isEmpty()) {
                List<Class> classesToSync = additionalSyncStateHolder.getClassesToSyncByPriceLists();
                for (Class clazz : classesToSync) {
                    // UserTurnover is left out here because UserTurnoverAdditionalSync is queued
                    // below regardless of what the holder reports.
                    if (!clazz.equals(UserTurnover.class)) {
                        additionalSyncJobs.add(new PriceListObjectsAdditionalSyncJob(application, syncJobManager, clazz));
                    }
                }
            }
            // This job is added only when the holder lists price lists to delete.
            if (!additionalSyncStateHolder.getPriceListIdsToDelete().isEmpty()) {
                additionalSyncJobs.add(new ClearRecordsRelatedToPriceListsJob(application));
            }
            // These five jobs are added on every run, whatever the holder contains.
            additionalSyncJobs.add(new CustomKpiAdditionalSyncJob(application, syncJobManager));
            additionalSyncJobs.add(new UserTurnoverAdditionalSync(application, syncJobManager));
            additionalSyncJobs.add(new ClearRecordsRelatedToPriceListsJob(application));
            additionalSyncJobs.add(new AdditionalTasksByDivisionSyncJob(application, syncJobManager));
            additionalSyncJobs.add(new HistoryRemovingJob(application));

            if (additionalSyncJobs.isEmpty()) {
                start11SyncState();
            } else {
                // All collected jobs are queued first, and then there is a single wait for all of
                // them.
                for (Job job : additionalSyncJobs)
                    addJob(job);
                waitForJobsToComplete();
                start11SyncState();
            }
        }

        private void start11SyncState() {
            // On error this stops the chain. Settings and the main sync are then skipped, and the
            // listener fires from onPostExecute.
            if (fireOnSyncFinishedListenerIfException())
                return;

            if (requestException == null) {
                // fullClear runs only when no RequestException has been recorded. This resets the
                // additional-sync state after the first pass.
                new AdditionalSyncStateHolder(getObjectManager().getHelper().getMapTableDao())
                        .fullClear();
            }
            start2SyncPhase();
        }

        private void start2SyncPhase() {
            // Settings are synced on their own and waited on before start3SyncPhase queues the
            // main jobs.
            syncJobManager.addJob(new SettingsSyncJob(application, syncJobManager));
            waitForJobsToComplete();
            start3SyncPhase();
        }

        /**
         * Reads the stored increments for price lists and sales points. If both are 0,
         * isSyncingFirstTime becomes true; 0 and 7 gives false.
         */
        private void startPre3SyncPhase() {
            int priceListsIncrementSum = getObjectManager().getHelper().getUpdateDao()
                    .readUpdatedIncForEntityType(PriceList.class);
            int salesPointsIncrementSum = getObjectManager().getHelper().getUpdateDao()
                    .readUpdatedIncForEntityType(SalesPoint.class);
            isSyncingFirstTime = priceListsIncrementSum == 0 && salesPointsIncrementSum == 0;
        }

        private void start3SyncPhase() {
            // Stops here if the settings phase or an earlier step recorded a RequestException.
            if (fireOnSyncFinishedListenerIfException())
                return;

            // Evaluated before the main jobs are queued, so the flag reflects the increments as
            // they stood before this phase.
            startPre3SyncPhase();
            // All main-phase jobs are queued together and waited on once. Each CommonObjectSyncJob
            // is parameterised by the entity class it syncs.
            SyncJobManager.this.addJob(new UserTurnoverSyncJob(application, syncJobManager));
            SyncJobManager.this.addJob(new UserSyncJob(application, syncJobManager));
            SyncJobManager.this.addJob(new AccountSyncJob(application, syncJobManager));
            SyncJobManager.this.addJob(new CustomKpiSyncJob(application, syncJobManager));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, CustomKpiHead.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Client.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, DivisionClient.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, SalesPoint.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, PriceList.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Division.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Category.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Product.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, PriceListProduct.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Price.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, AgentPriceList.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Stock.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Catalog.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Promotion.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, ProductSuperPosition.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, PriceListTemplate.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Tag.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, Team.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, User.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, PosList.class));
            SyncJobManager.this.addJob(new CommonObjectSyncJob(application, syncJobManager, FormListItem.class));
            SyncJobManager.this.addJob(new OOSReasonsSyncJob(application, syncJobManager));
            SyncJobManager.this.addJob(new OOSProblemsSyncJob(application, syncJobManager));
            SyncJobManager.this.addJob(new FormSyncSyncJob(application, syncJobManager));
            // Full history is requested here, because syncOnlyUserHistory is false.
            SyncJobManager.this.addJob(new HistorySyncJob(application, syncJobManager,
                    new HistorySyncJob.HistorySyncInstructions().setSyncOnlyUserHistory(false)));
            SyncJobManager.this.addJob(new HistoryPhotoSyncJob(application, syncJobManager));
            SyncJobManager.this.addJob(new HistorySaleDbSyncJob(application, syncJobManager));
            SyncJobManager.this.addJob(new TasksSyncJob(application, syncJobManager));
            waitForJobsToComplete();
            start4SyncPhase();
        }

        /**
         * Runs only when startPre3SyncPhase decided this is a first-time sync. It clears the
         * additional-sync state before the second pass reads it.
         */
        private void startPre4SyncPhase() {
            if (isSyncingFirstTime) {
                new AdditionalSyncStateHolder(getObjectManager().getHelper().getMapTableDao())
                        .fullClear();
            }
        }

        private void start4SyncPhase() {
            startPre4SyncPhase();
            // When the recorded error has type 1, these three jobs are queued here. The error
            // check below then returns, so start5SyncPhase, which normally queues them, never runs
            // in that case. They are not waited on.
            if (requestException != null && requestException.getType() == 1) {
                SyncJobManager.this.addJob(new CategoriseUncategorisedProductsJob(application));
                SyncJobManager.this.addJob(new FindPriceListSingleCategoriesJob());
                SyncJobManager.this.addJob(new FindSalesPointFilters());
            }

            // Queued in every case, before the error check, so it is not waited on when the check
            // returns.
            SyncJobManager.this.addJob(new ShowNotificationOfRejectedRevaluationsJob());
            if (fireOnSyncFinishedListenerIfException())
                return;

            // Second additional sync pass, after the main sync jobs.
            AdditionalSyncStateHolder additionalSyncStateHolder = new AdditionalSyncStateHolder(
                    getObjectManager().getHelper().getMapTableDao());
            List<Job> additionalSyncJobs = new ArrayList<Job>();
            if (!additionalSyncStateHolder.getSalesPointIdsToSyncAdditionally().isEmpty()) {
                List<Class> classesToSync = additionalSyncStateHolder.getClassesToSyncBySalesPoints();
                for (Class clazz : classesToSync) {
                    if (clazz.equals(History.class)) {
                        AdditionalHistorySyncJob.AdditionalHistorySyncInstructions instructions =
                                new AdditionalHistorySyncJob.AdditionalHistorySyncInstructions()
                                .setSyncOnlyUserHistory(false);
                        additionalSyncJobs.add(new AdditionalHistorySyncJob(application, syncJobManager, instructions));
                    } else if (clazz.equals(TaskModel.class)) {
                        additionalSyncJobs.add(new AdditionalTasksBySpSyncJob(application, syncJobManager));
                    } else {
                        additionalSyncJobs.add(new SalesPointObjectsAdditionalSyncJob(application, syncJobManager, clazz));
                    }
                }
            }
            // Uses the same per-class rules as the first pass. UserTurnover is skipped because
            // UserTurnoverAdditionalSync is added unconditionally.
            if (!additionalSyncStateHolder.getPriceListIdsToSyncAdditionally().isEmpty()) {
                List<Class> classesToSync = additionalSyncStateHolder.getClassesToSyncByPriceLists();
                for (Class clazz : classesToSync) {
                    if (!clazz.equals(UserTurnover.class)) {
                        additionalSyncJobs.add(new PriceListObjectsAdditionalSyncJob(application, syncJobManager, clazz));
                    }
                }
            }
            if (!additionalSyncStateHolder.getPriceListIdsToDelete().isEmpty()) {
                additionalSyncJobs.add(new ClearRecordsRelatedToPriceListsJob(application));
            }
            additionalSyncJobs.add(new CustomKpiAdditionalSyncJob(application, syncJobManager));
            additionalSyncJobs.add(new UserTurnoverAdditionalSync(application, syncJobManager));
            additionalSyncJobs.add(new ClearRecordsRelatedToPriceListsJob(application));
            additionalSyncJobs.add(new AdditionalTasksByDivisionSyncJob(application, syncJobManager));
            additionalSyncJobs.add(new HistoryRemovingJob(application));
            // Every job in the list is queued, and there is a single wait before start5SyncPhase.
            for (Job job : additionalSyncJobs)
                syncJobManager.addJob(job);
            waitForJobsToComplete();
            start5SyncPhase();
        }

        /**
         * These jobs are queued only after both additional passes have been waited on. The offers
         * job is added only when the isShowOffersCatalog setting is true.
         */
        private void start5SyncPhase() {
            SyncJobManager.this.addJob(new CategoriseUncategorisedProductsJob(application));
            SyncJobManager.this.addJob(new FindPriceListSingleCategoriesJob());
            SyncJobManager.this.addJob(new FindSalesPointFilters());
            if (application.getSettingsPreferences().getSettings().isShowOffersCatalog) {
                SyncJobManager.this.addJob(new InsertOffersAfterPurchaseDaysDataToHistorySalesDBJob());
            }
            waitForJobsToComplete();
            start6SyncPhase();
        }

        private void start6SyncPhase() {
            // The last sync date is stamped whenever the chain reaches here, even if a job in
            // phase 4 or 5 recorded an error.
            application.getSettings().setLastSync(new Date());
            // The additional-sync state is cleared only when no RequestException was recorded.
            // Otherwise it stays for the next full sync's first pass to read.
            if (requestException == null) {
                new AdditionalSyncStateHolder(getObjectManager().getHelper().getMapTableDao())
                        .fullClear();
            }
            SyncJobManager.this.waitForJobsToComplete();
        }
    }

    /**
     * Syncs only the user via UserSyncJob, then notifies the listener.
     */
    private class UserSync extends AsyncTask<Void, Void, Void> {

        private final SyncJobManager syncJobManager;

        public UserSync(SyncJobManager syncJobManager) {
            this.syncJobManager = syncJobManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            start();
            addJob(new UserSyncJob(application, syncJobManager));
            waitForJobsToComplete();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fireOnSyncFinishedListener();
        }
    }

    /**
     * Queues the CustomKpiHead object sync and the custom KPI job together and waits once, then
     * notifies the listener.
     */
    private class CustomKpiSync extends AsyncTask<Void, Void, Void> {

        private final SyncJobManager syncJobManager;

        public CustomKpiSync(SyncJobManager syncJobManager) {
            this.syncJobManager = syncJobManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            start();
            addJob(new CommonObjectSyncJob(application, syncJobManager, CustomKpiHead.class));
            addJob(new CustomKpiSyncJob(application, syncJobManager));
            waitForJobsToComplete();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fireOnSyncFinishedListener();
        }
    }

    /**
     * Syncs only DivisionClient objects through the generic object job.
     */
    private class ClientChannelsSync extends AsyncTask<Void, Void, Void> {

        private final SyncJobManager syncJobManager;

        public ClientChannelsSync(SyncJobManager syncJobManager) {
            this.syncJobManager = syncJobManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            start();
            addJob(new CommonObjectSyncJob(application, syncJobManager, DivisionClient.class));
            waitForJobsToComplete();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fireOnSyncFinishedListener();
        }
    }

    /**
     * Runs two waits in sequence. The filter and notification jobs are queued only after the wait
     * for the history job returns.
     */
    private class HistorySync extends AsyncTask<Void, Void, Void> {

        private final SyncJobManager syncJobManager;

        public HistorySync(SyncJobManager syncJobManager) {
            this.syncJobManager = syncJobManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            start();
            // Full history is requested here as well, matching the full sync's main phase.
            addJob(new HistorySyncJob(application, syncJobManager, new HistorySyncJob.HistorySyncInstructions()
                    .setSyncOnlyUserHistory(false)));
            waitForJobsToComplete();
            addJob(new FindSalesPointFilters());
            addJob(new ShowNotificationOfRejectedRevaluationsJob());
            waitForJobsToComplete();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fireOnSyncFinishedListener();
        }
    }

    /**
     * Syncs only Promotion objects through the generic object job.
     */
    private class PromotionSync extends AsyncTask<Void, Void, Void> {

        private final SyncJobManager syncJobManager;

        public PromotionSync(SyncJobManager syncJobManager) {
            this.syncJobManager = syncJobManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            start();
            addJob(new CommonObjectSyncJob(application, syncJobManager, Promotion.class));
            waitForJobsToComplete();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fireOnSyncFinishedListener();
        }
    }

    /**
     * Runs the same SettingsSyncJob as the full sync's second phase, but without any follow-up
     * phases.
     */
    private class SettingsSync extends AsyncTask<Void, Void, Void> {

        private final SyncJobManager syncJobManager;

        public SettingsSync(SyncJobManager syncJobManager) {
            this.syncJobManager = syncJobManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            start();
            addJob(new SettingsSyncJob(application, syncJobManager));
            waitForJobsToComplete();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fireOnSyncFinishedListener();
        }
    }

    /**
     * Syncs only Stock objects through the generic object job. Like the other single syncs, it
     * does not check the stored exception before running.
     */
    private class StockSync extends AsyncTask<Void, Void, Void> {

        private final SyncJobManager syncJobManager;

        public StockSync(SyncJobManager syncJobManager) {
            this.syncJobManager = syncJobManager;
        }

        @Override
        protected Void doInBackground(Void... params) {
            start();
            addJob(new CommonObjectSyncJob(application, syncJobManager, Stock.class));
            waitForJobsToComplete();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            fireOnSyncFinishedListener();
        }
    }
}
