/*
 * Rebuilds the stored map from each price list id to a category id, using the category DAO's
 * getSingleCategoriesByPriceListId. CategoryStatePreferences is cleared and then filled with the
 * map. The job does not need network, is not persistent, runs in the categories processing group
 * and is never retried.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.preferences.CategoryStatePreferences;

public class FindPriceListSingleCategoriesJob extends Job {
    private final static Params PARAMS = new Params(1).
            setRequiresNetwork(false).
            setPersistent(false).
            setGroupId("categories_processing_gr");

    public FindPriceListSingleCategoriesJob() {
        super(PARAMS);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        final Map<String, String> priceListIdToCategoryIdMap = ((SalesApplication)getApplicationContext().getApplicationContext()).
                getObjectManager().getHelper().getCategoryDao().getSingleCategoriesByPriceListId();

        final CategoryStatePreferences preferences = CategoryStatePreferences.getInstance(getApplicationContext());
        // Clearing first means no entry from an earlier run survives next to the new map.
        preferences.clear();
        preferences.setPriceListSingleCategories(priceListIdToCategoryIdMap);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Any failure drops the job; there is no retry.
        return new RetryConstraint(false);
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

}
