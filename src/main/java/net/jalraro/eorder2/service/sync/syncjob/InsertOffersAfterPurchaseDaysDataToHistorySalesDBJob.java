/*
 * Copies the non-zero offer-after-purchase-days values from the main database's pricelistproducts
 * table into the history database's offerafterpurchasedays table, then prunes history rows that no
 * longer match. The source is read in ordered pages of 2000 rows. Each page becomes a list of
 * holders and is written in its own history transaction through one reused insert-or-replace
 * statement. Ids already stored in history are loaded once at the start so unchanged rows can be
 * skipped. Every source id is collected across all pages so the final delete keeps exactly those
 * rows. Failures are reported and never retried.
 */
package net.jalraro.eorder2.service.sync.syncjob;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;

public class InsertOffersAfterPurchaseDaysDataToHistorySalesDBJob
    extends Job
{
    public InsertOffersAfterPurchaseDaysDataToHistorySalesDBJob()
    {
        super(PARAMS);
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun()
        throws Throwable
    {
        MLog.d(this, "Starting InsertOffersAfterPurchaseDaysDataToHistorySalesDBJob");
        SalesApplication application = (SalesApplication) getApplicationContext().getApplicationContext();

        SQLiteDatabase database = application.getObjectManager().getHelper().getReadableDatabase();
        SQLiteDatabase historyDatabase = application.getObjectManager().getHistorySalesDataBaseManager().getDataBase();

        // If either database is unavailable the job returns without reading or writing anything.
        if (database == null || historyDatabase == null)
        {
            return;
        }

        // Compiled once against the history database and rebound for each row; the parameter
        // positions follow this column array: id, product, price list, offer value.
        SQLiteStatement insertStatement = DataBaseUtils.makeInsertOrReplaceStatement(
            historyDatabase, "offerafterpurchasedays",
            new String[]{"offerafterpurchasedaysid", "productid", "pricelistid", "offervalue"});

        CustomCursorWrapper idsCursor = new CustomCursorWrapper(historyDatabase.rawQuery(
            "SELECT offerafterpurchasedaysid FROM offerafterpurchasedays",
            null));

        Set<String> localIds;
        try
        {
            // Snapshot of history ids taken before any writes; a matched id is removed from it, so
            // only the first source row with a given id is skipped.
            localIds = new HashSet<>(idsCursor.getList(0));
        }
        finally
        {
            idsCursor.close();
        }

        boolean cont = true;
        int offset = 0;
        // Gathers the id of every source row across all pages; the final delete keeps only these
        // ids.
        Set<String> allIds = new HashSet<>();

        // Offset paging: each pass advances the offset by the number of rows it read, and the loop
        // ends on the first page with no rows. For example, 4500 matching rows give pages of 2000,
        // 2000 and 500, then an empty page at offset 4500.
        while (cont)
        {
            //get all offer after purchase days
            String query = "SELECT product_id, pricelist_id, offerafterpurchasedays FROM pricelistproducts"
                + " WHERE offerafterpurchasedays != 0"
                + " ORDER BY pricelistproductid LIMIT 2000 OFFSET " + offset;
            CustomCursorWrapper cursor = new CustomCursorWrapper(database.rawQuery(query, null));
            List<OfferAfterPurchaseDayDataHolder> dataList;
            try
            {
                int count = cursor.getCount();
                offset += count;
                dataList = new ArrayList<>(count);
                if (cursor.moveToFirst())
                {
                    do
                    {
                        OfferAfterPurchaseDayDataHolder dataHolder = new OfferAfterPurchaseDayDataHolder();
                        dataHolder.productId = cursor.getString(0);
                        dataHolder.priceListId = cursor.getString(1);
                        dataHolder.offerAfterPurchaseDays = cursor.getInt(2);
                        // The id encodes all three source values, so product "P1", price list "L2"
                        // and 3 days give "P1-L2-3". A changed day count produces a new id rather
                        // than overwriting the old row.
                        dataHolder.offerAfterPurchaseDaysId = dataHolder.productId + "-" + dataHolder.priceListId + "-"
                            + dataHolder.offerAfterPurchaseDays;
                        dataList.add(dataHolder);
                        allIds.add(dataHolder.offerAfterPurchaseDaysId);
                    }
                    while (cursor.moveToNext());
                }
            }
            finally
            {
                cursor.close();
            }

            if (!CollectionUtils.isEmpty(dataList))
            {
                historyDatabase.beginTransactionNonExclusive();
                try
                {
                    for (OfferAfterPurchaseDayDataHolder dataHolder : dataList)
                    {
                        // A matching id means an identical row is already stored, so no write is
                        // needed.
                        boolean canSkip = localIds.contains(dataHolder.offerAfterPurchaseDaysId);
                        if (canSkip)
                        {
                            localIds.remove(dataHolder.offerAfterPurchaseDaysId);
                            continue;
                        }

                        insertStatement.clearBindings();
                        insertStatement.bindString(1, dataHolder.offerAfterPurchaseDaysId);
                        insertStatement.bindString(2, dataHolder.productId);
                        insertStatement.bindString(3, dataHolder.priceListId);
                        // Days are stored as milliseconds. The 24L literal makes the whole product
                        // long, so large day counts cannot overflow int; for example, 3 days gives
                        // 3 × 86,400,000 = 259,200,000.
                        insertStatement.bindLong(4, dataHolder.offerAfterPurchaseDays * 24L * 60 * 60 * 1000);
                        insertStatement.execute();
                    }
                    historyDatabase.setTransactionSuccessful();
                }
                finally
                {
                    historyDatabase.endTransaction();
                }
            }
            else
            {
                // An empty page marks the end of the source rows and stops the loop.
                cont = false;
            }
        }
        insertStatement.close();

        // When the source has no rows at all, the delete is skipped and the existing history rows
        // stay as they are.
        if (!CollectionUtils.isEmpty(allIds))
        {
            // Removes history rows whose id no source row produced, including rows replaced by a
            // changed day count.
            historyDatabase.execSQL("DELETE FROM offerafterpurchasedays WHERE offerafterpurchasedaysid"
                + " NOT IN (" + DataBaseUtils.prepareListForInQuery(allIds) + ") ");
        }
        MLog.d(this, "Finishing InsertOffersAfterPurchaseDaysDataToHistorySalesDBJob");
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable)
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        // Every failure is reported and the job declines any retry.
        CrashReporter.sendException(throwable);
        return new RetryConstraint(false);
    }

    /**
     * Priority 1, no network requirement, and the job is kept only in memory rather than
     * persisted.
     */
    private static final Params PARAMS = new Params(1)
        .setRequiresNetwork(false)
        .setPersistent(false);

    private static class OfferAfterPurchaseDayDataHolder
    {
        public String productId;
        public String priceListId;
        public int offerAfterPurchaseDays;
        public String offerAfterPurchaseDaysId;
    }
}
