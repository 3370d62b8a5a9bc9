/*
 * Owns the on-device history sales SQLite file: it opens the file read-write, seeds it from a
 * bundled empty database when it is missing, adds the indexes and offer table it needs, and builds
 * the DAO over the open handle. A freshly downloaded copy under a temporary name is swapped in
 * when isDataAvailable is called, unless the downloader has set the lock flag. restart and
 * deleteDataBase reset db and historySalesDao to null, so the next isDataAvailable reopens the
 * file. The state-changing methods are synchronized on the instance, and the nested calls between
 * them rely on Java monitors being reentrant.
 */
package net.jalraro.eorder2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

import net.jalraro.eorder2.data.dao.ExternalHistorySalesDao;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class HistorySalesDataBaseManager
{
   public static final String HISTORY_SALES_DATA_BASE_NAME = "history_sales";
   public static final String EXTENSION = "db";

   public static final String HISTORY_SALES_NEW_DATA_BASE_NAME = "history_salestemp";
   private static final String EMPTY_HISTORY_SALES_DB_LOCATION = "misc/empty_history_sales.db";

   private final Context context;
   private final String DATABASE_PATH;

   private SQLiteDatabase db;

   private ExternalHistorySalesDao historySalesDao;

   private final ObjectManager objectManager;

   /*
   * Blocker between loading history sales data base file from web server and asynchronous refreshing of db file in runtime
   * */
   private boolean isNewHistorySalesDataBaseLocked;

   public HistorySalesDataBaseManager(ObjectManager objectManager)
   {
      this.objectManager = objectManager;
      this.context = objectManager.getContext();
      DATABASE_PATH = context.getFilesDir().getPath();
      // Opening in the constructor gives callers a usable db from the start, unless loading
      // failed, in which case db stays null.
      loadDataBase();
   }

   public SQLiteDatabase getDataBase()
   {
      return db;
   }

   public ExternalHistorySalesDao getHistorySalesDao()
   {
      return historySalesDao;
   }

   /**
    * Either swaps in a waiting downloaded file and reopens it, or reopens only when db is null, so
    * an open handle is reused. The result is false only when loading failed.
    */
   public synchronized boolean isDataAvailable() {
      if (replaceHistorySalesDbIfNewDbFileExists())
      {
         loadDataBase();
      }
      else
      {
         reloadDataBaseIfNeeded();
      }
      return db != null;
   }

   public synchronized boolean isNewHistorySalesDataBaseLocked()
   {
      return isNewHistorySalesDataBaseLocked;
   }

   public synchronized void setNewHistorySalesDataBaseLocked(boolean newHistorySalesDataBaseLocked)
   {
      isNewHistorySalesDataBaseLocked = newHistorySalesDataBaseLocked;
   }

   /**
    * Overwrites the main file with the bundled empty database. A copy failure is reported rather
    * than thrown, and the later openDatabase then fails and leaves db null.
    */
   public synchronized void createEmptyDataBaseFromAsset() {
      File file = new File(getFullFilePath());
      try {
         Utils.copyFileUsingStream(context.getAssets().open(EMPTY_HISTORY_SALES_DB_LOCATION), file);
      } catch (IOException e) {
         CrashReporter.sendException(e);
      }
   }

   /**
    * Unlike deleteDataBase, this keeps the file, so the next isDataAvailable reopens the same
    * data.
    */
   public synchronized void restart()
   {
      if (db != null && db.isOpen()) {
         db.close();
      }
      db = null;
      historySalesDao = null;
   }

   private synchronized void reloadDataBaseIfNeeded() {
      if (db == null) {
         loadDataBase();
      }
   }

   private synchronized void loadDataBase() {
      try {
         if (db != null && db.isOpen()) {
            db.close();
         }

         File dataBase = new File(getFullFilePath());
         if (!dataBase.exists()) {
            createEmptyDataBaseFromAsset();
         }

         // OPEN_READWRITE without CREATE_IF_NECESSARY needs an existing file, which is why the
         // asset copy runs first.
         db = SQLiteDatabase.openDatabase(getFullFilePath(), null, SQLiteDatabase.OPEN_READWRITE);

         // updateDataBase calls isDataAvailable again. If a downloaded file is waiting, that
         // nested call swaps it in and runs loadDataBase again, so the indexes are created on
         // whichever file ends up open.
         updateDataBase();

         prepareHistorySalesDao();
      }
      catch (Exception ex)
      {
         // Any failure, including one from the schema update, leaves db null, so isDataAvailable
         // returns false and a later call retries the load.
         CrashReporter.sendException(ex);

         if (db != null && db.isOpen()) {
            db.close();
         }
         db = null;
      }
   }

   private synchronized void prepareHistorySalesDao()
   {
      historySalesDao = new ExternalHistorySalesDao(objectManager.getHelper(), db);
   }


   /**
    * For example, with a files directory of /data/files this gives /data/files/history_sales.db.
    */
   public String getFullFilePath() {
      return DATABASE_PATH + "/" + HISTORY_SALES_DATA_BASE_NAME + "." + EXTENSION;
   }

   public static String getFullFilePathUsingContext(Context context) {
      return context.getFilesDir().getPath() + "/" + HISTORY_SALES_DATA_BASE_NAME + "." + EXTENSION;
   }

   /**
    * Every statement uses IF NOT EXISTS, so repeated runs do nothing on an already updated file.
    * The transaction applies the statements together, and an SQL error propagates to the caller.
    */
   public synchronized void updateDataBase() {
      if (isDataAvailable()) {
         db.beginTransaction();
         try {
            db.execSQL("CREATE INDEX IF NOT EXISTS history_sales_salespoint_id_product_id_max_date_idx ON history_sales (salespoint_id,product_id,max_date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS history_sales_salespoint_id_product_id_line_number_idx ON history_sales (salespoint_id,product_id,line_number)");
            db.execSQL("CREATE INDEX IF NOT EXISTS history_sales_date_idx ON history_sales (order_date)");

            db.execSQL("CREATE INDEX IF NOT EXISTS history_sales_salespointid_productid_orderdate_idx ON history_sales (salespoint_id, product_id, order_date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS history_sales_salespointid_productid_invoicedate_idx ON history_sales (salespoint_id, product_id, invoice_date)");

            db.execSQL("CREATE TABLE IF NOT EXISTS offerafterpurchasedays (offerafterpurchasedaysid TEXT, productid TEXT, pricelistid TEXT, offervalue INTEGER, PRIMARY KEY (productid, pricelistid))");
            db.execSQL("CREATE INDEX IF NOT EXISTS `offerafterpurchasedays_offerafterpurchasedaysid` ON `offerafterpurchasedays` ( `offerafterpurchasedaysid` )");

            db.setTransactionSuccessful();
         } finally {
            db.endTransaction();
         }
      }
   }

   /**
    * The next isDataAvailable finds no file and recreates an empty one from the asset.
    */
   public synchronized void deleteDataBase() {
      if (db != null && db.isOpen()) {
         db.close();
      }

      db = null;

      historySalesDao = null;

      File file = new File(getFullFilePath());
      if (file.exists()) {
         if (!file.delete()) {
            CrashReporter.sendException(new IllegalStateException("Not able to delete DataBase"));
         }
      }
   }

   /*
   * Try rename data base file which was recently loaded from the server to current data base
   * Need to be synchronised in order to
   *   1. avoid reading (reloadDataBaseIfNeed) and writing (renameTo and etc) risk
   * */
   private synchronized boolean replaceHistorySalesDbIfNewDbFileExists() {

      // Check is data base file not blocked in currently file downloading from server
      if (isNewHistorySalesDataBaseLocked()) {
         return false;
      }

      // Check is New History Sales data base file exist
      File fileToCheckExistence = new File(context.getFilesDir().getPath(), HISTORY_SALES_NEW_DATA_BASE_NAME + "." + EXTENSION);
      if (!fileToCheckExistence.exists()) {
         return false;
      }

      // Get existing History Sales data base file and delete current one
      File oldFile = new File(context.getFilesDir().getPath(), HISTORY_SALES_DATA_BASE_NAME + "." + EXTENSION);
      if (oldFile.exists()) {
         // A failed delete is only reported; the rename below is still attempted.
         if (!oldFile.delete()) {
            CrashReporter.sendException(new IllegalStateException("Not able to delete DataBase"));
         }
      }

      // Rename File
      if (!fileToCheckExistence.renameTo(oldFile)) {
         CrashReporter.sendException(new IllegalStateException("Not able to rename DataBase"));
         return false;
      }

      // Returns true even if the delete failed, so the caller reopens whatever file is now at the
      // main path. A failed rename returns false, because the temp file is still in place.
      return true;
   }
}
