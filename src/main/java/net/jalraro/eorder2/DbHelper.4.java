package net.jalraro.eorder2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Each updateNN method runs in its own transaction, so an exception thrown before
     * setTransactionSuccessful rolls back every step of that method.
     */
    private void update62(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 62");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "pricelists", "defaultoncatalognames", "TEXT");
            // The new column is added before the clear, so the price lists that are fetched again
            // fill it.
            DataBaseUtils.clearTableIfExists(db, "pricelists");
            // The table was just emptied. A positive PriceList counter is lowered to 1, while a
            // missing row or a counter of 0 is left unchanged.
            Cursor cursor = db.rawQuery("SELECT updated_inc FROM updates WHERE name = ?", new String[]{"PriceList"});
            int inc = 0;
            try {
                if (cursor.moveToFirst()) {
                    inc = cursor.getInt(cursor.getColumnIndexOrThrow("updated_inc"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (inc > 0) {
                db.execSQL("UPDATE updates SET updated_inc = 1 WHERE name = ? ", new String[]{"PriceList"});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update63(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 63");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "products", "isweghted", "INTEGER");
            // The product tables are cleared and their sync row is deleted, so products load again
            // with the new isweghted column.
            DataBaseUtils.clearTablesIfExists(db, new String[]{"products", "ftsproducts", "product_categories"});
            db.execSQL("DELETE FROM updates WHERE name = 'Product'");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update64(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 64");
        db.beginTransaction();
        try {
            // Dropping the table first makes the CREATE below apply the new schema even when an
            // older tags table exists.
            DataBaseUtils.dropTableIfExists(db, "tags");
            db.execSQL("CREATE TABLE IF NOT EXISTS `tags` (" +
                    "`tag_id` TEXT PRIMARY KEY, " +
                    "`name` TEXT, " +
                    "`group_name` TEXT, " +
                    "`pricelist_id` TEXT, " +
                    "`tag_created_by_user` INTEGER)");
            DataBaseUtils.addColumnIfNotExist(db, "client_photo_documents", "pricelist_id", "TEXT");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update65(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 65");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `activities` (" +
                    "`activity_id` TEXT PRIMARY KEY, " +
                    "`activity_name` TEXT)");

            // Tags are cleared before the rebuild, so dropColumn has no rows to carry over.
            DataBaseUtils.clearTableIfExists(db, "tags");

            DataBaseUtils.dropColumn(db, "tags", new String[]{"pricelist_id"}, new DataBaseUtils.TableCreator() {
                @Override
                public void createTable(SQLiteDatabase sqLiteDatabase, String tableName) {
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                            "`tag_id` TEXT PRIMARY KEY, " +
                            "`name` TEXT, " +
                            "`group_name` TEXT, " +
                            "`tag_created_by_user` INTEGER)");
                }
            });
            // activity_id is added only after the rebuild, because the creator's schema does not
            // include it.
            DataBaseUtils.addColumnIfNotExist(db, "tags", "activity_id", "TEXT");
            db.execSQL("CREATE INDEX IF NOT EXISTS `tags_activity_id_group_name_idx` ON  tags (activity_id, group_name)");

            DataBaseUtils.addColumnIfNotExist(db, "pricelists", "activity_id", "TEXT");

            Cursor cursor = db.rawQuery("SELECT updated_inc FROM updates WHERE name = ?", new String[]{"PriceList"});
            int inc = 0;
            try {
                if (cursor.moveToFirst()) {
                    inc = cursor.getInt(cursor.getColumnIndexOrThrow("updated_inc"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (inc > 0) {
                db.execSQL("UPDATE updates SET updated_inc = 1 WHERE name = ? ", new String[]{"PriceList"});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update66(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 66");
        db.beginTransaction();
        try {
            DataBaseUtils.clearTableIfExists(db, "activities");
            // The cleared activities table is paired with a counter reset to 0 for ActivityModel.
            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"ActivityModel"});
            DataBaseUtils.addColumnIfNotExist(db, "activities", "product_hist_lines_count", "INTEGER");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update67(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 67");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `forms` (" +
                    "`form_id` TEXT PRIMARY KEY, " +
                    "`name` TEXT, " +
                    "`fields` TEXT)");

            db.execSQL("CREATE TABLE IF NOT EXISTS `survey_documents` (" +
                    "`document_id` TEXT PRIMARY KEY, " +
                    "`salespoint_id` TEXT, " +
                    "`pricelist_id` TEXT, " +
                    "`form` TEXT, " +
                    "`answers` TEXT, " +
                    "`document_state` TEXT)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `survey_documents_salespoint_id_idx` ON  survey_documents (salespoint_id)");

            db.execSQL("CREATE TABLE IF NOT EXISTS `salespointsurveysstates` (" +
                    "`salespointid` TEXT PRIMARY KEY, " +
                    "`day_of_the_year` INTEGER, " +
                    "`survey_ids_with_counts` TEXT)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `salespointsurveysstates_day_of_the_year_salespointid_idx` ON  salespointsurveysstates (day_of_the_year,salespointid)");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update68(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 68");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "sales_points", "location", "TEXT");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update69(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 69");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "sales_points", "latitude", "REAL");
            DataBaseUtils.addColumnIfNotExist(db, "sales_points", "longitude", "REAL");
            DataBaseUtils.addColumnIfNotExist(db, "sales_points", "latitude_sin", "REAL");
            DataBaseUtils.addColumnIfNotExist(db, "sales_points", "latitude_cos", "REAL");
            DataBaseUtils.addColumnIfNotExist(db, "sales_points", "longitude_sin", "REAL");
            DataBaseUtils.addColumnIfNotExist(db, "sales_points", "longitude_cos", "REAL");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update70(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 70");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `kpi` (" +
                    "`date` INTEGER PRIMARY KEY, " +
                    "`turnover` REAL, " +
                    "`updated` INTEGER )");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update71(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 71");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "orders", "signature_location", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "orders", "signature_url", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "survey_documents", "sending_state", "TEXT");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update72(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 72");
        db.beginTransaction();
        try {
            // Changing date and turnover to TEXT drops every stored kpi row.
            DataBaseUtils.dropTableIfExists(db, "kpi");
            db.execSQL("CREATE TABLE IF NOT EXISTS `kpi` (" +
                    "`date` TEXT PRIMARY KEY, " +
                    "`turnover` TEXT, " +
                    "`updated` INTEGER )");
            db.execSQL("CREATE INDEX IF NOT EXISTS `kpi_date_idx` ON  kpi (date)");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update73(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 73");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "orders", "client", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "orders", "salespoint", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "orders", "pricelistid", "TEXT");
            int limit = 100;
            int offset = 0;
            boolean moreLeft = true;
            // Rows are read in pages of 100 until a page comes back empty. Updates touch only the
            // new columns, so the join that selects each page is unaffected.
            while (moreLeft) {
                // Only orders with both a client row and a sales point row are joined. Any other
                // order keeps NULL in client, salespoint and pricelistid.
                String query = "SELECT o.order_id, oc.client_id, oc.name, oc.partyidentification, os.salespoint_id, os.address, os.pricelist_id "
                        + "FROM order_clients oc INNER JOIN orders o ON (o.order_client_id = oc.order_client_id)"
                        + "INNER JOIN order_sales_points os ON (os.order_sales_point_id = o.order_sales_point_id) LIMIT " + limit + " OFFSET " + offset;
                Cursor orderCursor = db.rawQuery(query, null);
                try {
                    if (orderCursor.moveToFirst()) {
                        do {
                            // Column indexes follow the SELECT list: 0 order_id, 1 client_id, 2
                            // name, 3 partyidentification, 4 salespoint_id, 5 address, 6
                            // pricelist_id.
                            long orderId = orderCursor.getLong(0);
                            String pricelistId = orderCursor.getString(6);
                            Client client = new Client();
                            client.setClientId(orderCursor.getString(1));
                            client.setName(orderCursor.getString(2));
                            client.setPartyIdentification(orderCursor.getString(3));
                            SalesPoint salesPoint = new SalesPoint();
                            salesPoint.setSalesPointId(orderCursor.getString(4));
                            salesPoint.setClientId(client.getClientId());
                            salesPoint.setAddress(orderCursor.getString(5));
                            try {
                                db.execSQL("UPDATE orders SET client = ?, salespoint = ?, pricelistid = ? WHERE order_id = ?",
                                        new String[]{
                                                Utils.getObjectMapper().writeValueAsString(client),
                                                Utils.getObjectMapper().writeValueAsString(salesPoint),
                                                pricelistId,
                                                "" + orderId
                                        }
                                );
                            } catch (JsonProcessingException e) {
                                // Rethrowing skips setTransactionSuccessful, so the new columns
                                // and all copied rows are rolled back together.
                                e.printStackTrace();
                                throw new RuntimeException(e);
                            }
                        } while (orderCursor.moveToNext());
                    } else {
                        moreLeft = false;
                    }
                } finally {
                    orderCursor.close();
                }
                // With offset 200, the third page covers joined rows 201 to 300.
                offset += limit;
            }
            // These tables are dropped only after every order holds its JSON copy, because the
            // loop above reads from them.
            DataBaseUtils.dropTableIfExists(db, "order_sales_points");
            DataBaseUtils.dropTableIfExists(db, "order_clients");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update74(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 74");
        db.beginTransaction();
        try {
            // The rename-and-copy sets document_id to the old order_id of each row.
            db.execSQL("ALTER TABLE order_order_product RENAME TO tmp_order_order_product");
            db.execSQL("CREATE TABLE order_order_product ( `document_id` TEXT, `order_product_id` INTEGER)");
            db.execSQL("INSERT INTO order_order_product(document_id, order_product_id) " +
                    "SELECT order_id, order_product_id FROM tmp_order_order_product");
            DataBaseUtils.dropTable(db, "tmp_order_order_product");
            // Each old order_id is then replaced with the order's unique_id. This has to run
            // before dropColumn removes order_id from orders.
            Cursor orders = db.rawQuery("SELECT order_id, unique_id FROM orders", null);
            try {
                if (orders.moveToFirst()) {
                    do {
                        db.execSQL("UPDATE order_order_product SET document_id = ? WHERE document_id = ?", new String[]{
                                orders.getString(1), orders.getString(0)
                        });
                    } while (orders.moveToNext());
                }
            } finally {
                orders.close();
            }

            // This schema has the columns orders keeps after the drop, and unique_id is now the
            // primary key.
            DataBaseUtils.TableCreator tableCreator = new DataBaseUtils.TableCreator() {
                @Override
                public void createTable(SQLiteDatabase db, String tableName) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                            "`unique_id` TEXT PRIMARY KEY, " +
                            "`user` TEXT , " +
                            "`salespoint_id` TEXT, " +
                            "`client_order_id` TEXT ," +
                            "`delivery_type` TEXT, " +
                            "`delivery` INTEGER, " +
                            "`last_modified` INTEGER, " +
                            "`note` TEXT , " +
                            "`stock_document_id` TEXT , " +
                            "`state` TEXT , " +
                            "`total_sum` TEXT, " +
                            "`invoice` INTEGER , " +
                            "`call_center` INTEGER, " +
                            "`signature_location` TEXT, " +
                            "`signature_url` TEXT, " +
                            "`client` TEXT, " +
                            "`salespoint` TEXT, " +
                            "`pricelistid` TEXT " +
                            ")");
                }
            };

            DataBaseUtils.dropColumn(db, "orders", new String[]{
                    "order_id",
                    "order_sales_point_id",
                    "order_client_id",
                    "client_name",
                    "sp_address",
                    "products_count"
            }, tableCreator);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update75(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 75");
        db.beginTransaction();
        try {
            // Every existing document_details row is assigned the id of the user currently logged
            // in.
            String userId = "" + ((SalesApplication)getContext().getApplicationContext()).getSettings().getLogInPrefs().getUserId();
            DataBaseUtils.addColumnIfNotExist(db, "document_details", "img_url", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "document_details", "userid", "TEXT");
            db.execSQL("UPDATE document_details SET userid = ?", new String[]{ userId });

            DataBaseUtils.addColumnIfNotExist(db, "photo_meta_data", "img_url", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update76(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 76");
        db.beginTransaction();
        try {
            DataBaseUtils.recreateTable(db, "prices", new DataBaseUtils.TableCreator() {
                @Override
                public void createTable(SQLiteDatabase sqLiteDatabase, String tableName) {
                    sqLiteDatabase.execSQL("CREATE TABLE `prices` (" +
                            "`price_id` TEXT , " +
                            "`min_qnt_price` INTEGER , " +
                            "`price` NUMERIC , " +
                            "`pricelist_id` TEXT , " +
                            "`product_id` TEXT , " +
                            "`sell_quantity` NUMERIC , " +
                            "PRIMARY KEY (`price_id`) )");
                }
            });
            // The creator builds only the table, so the indexes are added after it.
            db.execSQL("CREATE INDEX `prices_min_qnt_price_idx` ON `prices` ( `min_qnt_price` )");
            db.execSQL("CREATE INDEX `prices_pricelist_id_idx` ON `prices` ( `pricelist_id` )");
            db.execSQL("CREATE INDEX `prices_product_id_idx` ON `prices` ( `product_id` )");
            db.execSQL("CREATE INDEX `prices_sell_quantity_idx` ON `prices` ( `sell_quantity` )");

            // All flags are reset first, so exactly the rows matched below end up with 1.
            db.execSQL("UPDATE prices SET min_qnt_price = 0");
            // This marks the lowest sell_quantity for each pricelist and product pair. It matches
            // only if price_id has the form product/pricelist/quantity, for example product "p1",
            // pricelist "l2" and minimum 5 give "p1/l2/5".
            db.execSQL("UPDATE prices SET min_qnt_price = 1 WHERE price_id IN ( " +
                                        "SELECT (product_id || '/' || pricelist_id || '/' || sell_quantity) AS price_id " +
                                        "FROM ( " +
                                            "SELECT price_id, Min(sell_quantity) AS sell_quantity, pricelist_id, product_id " +
                                            "FROM prices GROUP BY pricelist_id, product_id))");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
