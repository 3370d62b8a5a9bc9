/*
 * Lowers local stock for the products of a saved order, working only on the local database. The
 * order's price list id selects which stock to change, and the order's product quantities, keyed
 * by product id, go to the stock DAO in a single call. Any failure ends the job with no retry and
 * no report.
 */
package net.jalraro.eorder2.worker.job;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.math.BigDecimal;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.util.Utils;

public class DecrementStockOfOrderedProductsJob extends Job {

    private static final Params PARAMS = new Params(1).setRequiresNetwork(false).setPersistent(true);

    private final String orderId;

    public DecrementStockOfOrderedProductsJob(String orderId) {
        super(PARAMS);

        this.orderId = orderId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        SalesApplication application = (SalesApplication) getApplicationContext();

        // Read from the order's "pricelistid" column; an empty value stops the run before any
        // stock is changed.
        String priceListId = application.getObjectManager().getHelper().getOrderDao().readColumn(orderId, "pricelistid");

        if (Utils.isStringEmpty(priceListId)) {
            throw new IllegalStateException("PriceListId from Order not found");
        }

        Map<String, BigDecimal> orderedProducts = application.getObjectManager().getHelper().getOrderProductDao().getOrderProductQuantities(orderId);

        application.getObjectManager().getHelper().getStockDao().decrementStocksByProductIds(priceListId, orderedProducts);

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No retry for any throwable, so the missing price list case also drops the job.
        return new RetryConstraint(false);
    }

}
