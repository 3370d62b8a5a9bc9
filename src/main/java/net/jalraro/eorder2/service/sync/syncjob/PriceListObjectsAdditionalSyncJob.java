/*
 * Runs one round of an incremental, price-list-scoped download for a single entity class and
 * re-queues itself until the server has nothing newer. Each run reads two things from
 * AdditionalSyncStateHolder: the price list ids awaiting additional sync and the last update
 * increment for each class. It requests objects of this class past that increment for those price
 * lists, then stores them together with the new highest increment. An empty response ends the
 * chain by removing the class from the pending state, after minimum-quantity prices are recomputed
 * when the class is Price. Failed runs retry with a one-second delay up to a fixed run count.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.CustomKpiModel;
import net.jalraro.eorder2.entity.data.Division;
import net.jalraro.eorder2.entity.data.DivisionClient;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PriceList;
import net.jalraro.eorder2.entity.data.PriceListProduct;
import net.jalraro.eorder2.entity.data.Product;
import net.jalraro.eorder2.entity.data.ProductSuperPosition;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.Stock;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.OnlineUtils;
import net.jalraro.eorder2.util.Utils;

public class PriceListObjectsAdditionalSyncJob extends Job
{

    private final SalesApplication application;
    private final ObjectManager objectManager;
    private final Class classToSync;
    private final SyncJobManager syncJobManager;

    private final static String LOG_TAG = PriceListObjectsAdditionalSyncJob.class.getSimpleName();

    public PriceListObjectsAdditionalSyncJob(SalesApplication application, SyncJobManager syncJobManager,
        Class classToSync)
    {
        // The priority comes from the class, and the group id is the class's simple name, so the
        // successive jobs for one class run in order.
        super(new Params(getPriority(classToSync)).
            setGroupId(classToSync.getSimpleName()));
        this.application = application;
        this.syncJobManager = syncJobManager;
        this.classToSync = classToSync;
        this.objectManager = application.getObjectManager();
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun()
        throws Throwable
    {
        MLog.d("SYNC", classToSync.getSimpleName() + " additional sync started");
        // CustomKpiModel and TaskModel return before the online check, so these classes finish
        // immediately, even when offline.
        if (classToSync.equals(CustomKpiModel.class) || classToSync.equals(TaskModel.class))
        {
            return;
        }

        OnlineUtils.assertOnline(application);
        AdditionalSyncStateHolder syncStateHolder = new AdditionalSyncStateHolder(
            application.getObjectManager().getHelper().getMapTableDao());

        List<String> priceListIds = syncStateHolder.getPriceListIdsToSyncAdditionally();
        Map<Class, Integer> classToSyncAndupdateInc = syncStateHolder.getUpdateIncByClassesForPriceLists();
        // Nothing is pending when there are no price lists or no classes, so the run ends without
        // changing any state.
        if (priceListIds.isEmpty() || classToSyncAndupdateInc.isEmpty())
        {
            return;
        }

        // A class that has no stored increment is not pending for price lists, because finished
        // classes are removed at the empty-response step, so the run ends.
        if (!classToSyncAndupdateInc.containsKey(classToSync))
        {
            return;
        }

        int updateInc = classToSyncAndupdateInc.get(classToSync);
        List<? extends Entity> objectsToSync =
            objectManager.getEorderREST().getResources(classToSync, updateInc, true, null, priceListIds);

        if (Utils.isCollectionEmpty(objectsToSync))
        {
            if (classToSync.equals(Price.class))
            {
                // Runs only when the Price chain finishes, after all of its pages have been
                // stored.
                objectManager.getHelper().getPriceDao().findAndSetMinQuantityPrices();
            }
            syncStateHolder.removeClassToSyncForPriceList(classToSync);
        }
        else
        {
            SQLiteDatabase database = objectManager.getHelper().getReadableDatabase();
            database.beginTransactionNonExclusive();
            // syncObjects runs before the increment is recorded, so if it throws, the increment is
            // not advanced and a retry requests the same page again.
            try
            {
                objectManager.syncObjects(classToSync, objectsToSync);
                // For example, objects with update increments 12, 40 and 27 give 40, so the next
                // job asks for changes after 40.
                int highestUpdateInc = Entity.getHigtestUpdatedInc(objectsToSync);
                syncStateHolder.addClassUpdateIncToSyncForPriceLists(classToSync, highestUpdateInc);
                database.setTransactionSuccessful();
            }
            finally
            {
                database.endTransaction();
            }

            // The next job is queued only after the transaction ends, so it reads the raised
            // increment, and the shared group id keeps it behind this job.
            syncJobManager.addJob(new PriceListObjectsAdditionalSyncJob(
                application, syncJobManager, classToSync));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable)
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        // A request exception of type 5 is passed to the job manager at once, while other request
        // exceptions are not reported here. Any throwable that is not a request exception goes to
        // the crash reporter.
        if (throwable instanceof RequestException)
        {
            RequestException requestException = (RequestException) throwable;
            if (requestException.getType() == 5)
            {
                syncJobManager.onExceptionInJobHappened(throwable);
            }
        }
        else
        {
            CrashReporter.sendException(throwable);
        }

        // At run counts 1 to 4 the job retries after 1000 ms. On the fifth failed run retrying
        // stops and the manager is told, so a type 5 exception on that run reaches the manager
        // twice.
        boolean shouldReRun = getCurrentRunCount() < 5;

        if (!shouldReRun)
        {
            syncJobManager.onExceptionInJobHappened(throwable);
        }

        RetryConstraint result = new RetryConstraint(shouldReRun);
        if (shouldReRun)
        {
            result.setNewDelayInMs(1000L);
        }
        return result;
    }

    /**
     * Higher numbers are picked first by the job queue, so clients come first, then division
     * clients and sales points, on down to forms. Any class not listed gets 1.
     */
    private static int getPriority(Class classToSync)
    {
        if (classToSync.equals(Client.class))
        {
            return 950;
        }
        else if (classToSync.equals(DivisionClient.class))
        {
            return 900;
        }
        else if (classToSync.equals(SalesPoint.class))
        {
            return 850;
        }
        else if (classToSync.equals(PriceList.class))
        {
            return 800;
        }
        else if (classToSync.equals(Division.class))
        {
            return 750;
        }
        else if (classToSync.equals(Category.class))
        {
            return 700;
        }
        else if (classToSync.equals(Product.class))
        {
            return 650;
        }
        else if (classToSync.equals(PriceListProduct.class))
        {
            return 600;
        }
        else if (classToSync.equals(Price.class))
        {
            return 550;
        }
        else if (classToSync.equals(Stock.class))
        {
            return 500;
        }
        else if (classToSync.equals(Promotion.class))
        {
            return 450;
        }
        else if (classToSync.equals(Catalog.class))
        {
            return 400;
        }
        else if (classToSync.equals(ProductSuperPosition.class))
        {
            return 350;
        }
        else if (classToSync.equals(Form.class))
        {
            return 300;
        }
        return 1;
    }
}
