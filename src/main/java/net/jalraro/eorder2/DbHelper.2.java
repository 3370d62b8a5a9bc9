package net.jalraro.eorder2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import hirondelle.date4j.DateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.jalraro.eorder2.util.DataBaseUtils;

/**
 * The updateNN methods below each move the schema one step forward. Later steps assume the tables
 * created by earlier ones: update42 and update43 rely on stock_documents and updates from
 * update41. Steps that pass oldV treat 0 as a database with no existing data.
 */
public class DbHelper extends SQLiteOpenHelper {

    private void update40(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 40");
        // Every table in this list is created again by update41 without IF NOT EXISTS. If a name
        // is removed here while its CREATE stays there, the CREATE fails on upgraded databases.
        DataBaseUtils.dropTablesIfExists(db, new String [] {"catalog_products",
                "catalogs", "categories", "clients", "division_client", "json_objects", "pricelistproducts",
                "pricelists", "prices", "product_categories", "product_super_position", "products", "promo_regions",
                "promo_sales_points", "promo_shop_chain", "promoclients", "promoconfsalespoints", "promopricelists", "promo_products",
                "promotions", "sales_points", "simplepricelists", "stock",  "updates",
                "ftsclients", "ftssalespoints", "ftsproducts"});
    }

    /**
     * Runs right after update40 has dropped these tables. The FTS3 virtual tables are rebuilt with
     * the same names update40 removed.
     */
    private void update41(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 41");
        db.beginTransaction();
        try {
            // All tables and indexes are created in a single transaction. If any statement throws,
            // setTransactionSuccessful is never reached and endTransaction rolls back every table
            // created so far.
            db.execSQL("CREATE VIRTUAL TABLE ftsclients USING fts3(client_id,name, partyidentification)");
            db.execSQL("CREATE VIRTUAL TABLE ftsproducts USING fts3(product_id,barcode,name,description)");
            db.execSQL("CREATE VIRTUAL TABLE ftssalespoints USING fts3(salespoint_id,address)");
            db.execSQL("CREATE TABLE `catalog_products` (`catalog_id` TEXT , `product_id` TEXT )");
            db.execSQL("CREATE INDEX `catalog_products_product_id_idx` ON `catalog_products` ( `product_id` )");
            db.execSQL("CREATE INDEX `catalog_products_catalog_id_idx` ON `catalog_products` ( `catalog_id` )");
            db.execSQL("CREATE TABLE `catalogs` (`catalog_id` TEXT , `catalog_name` TEXT , `color` TEXT , `pricelist_id` TEXT , `salespoint_id` TEXT , `sales_point_type` TEXT , `priority` INTEGER , PRIMARY KEY (`catalog_id`) )");
            db.execSQL("CREATE INDEX `catalogs_salespoint_id_idx` ON `catalogs` ( `salespoint_id` )");
            db.execSQL("CREATE INDEX `catalogs_sales_point_type_idx` ON `catalogs` ( `sales_point_type` )");
            db.execSQL("CREATE INDEX `catalogs_pricelist_id_idx` ON `catalogs` ( `pricelist_id` )");
            db.execSQL("CREATE TABLE `categories` (`category_id` TEXT , `group_id` TEXT , `name` TEXT , `parent_id` TEXT , `position` INTEGER , PRIMARY KEY (`category_id`) )");
            db.execSQL("CREATE INDEX `categories_group_id_idx` ON `categories` ( `group_id` )");
            db.execSQL("CREATE TABLE `clients` (`client_id` TEXT , `name` TEXT , `partyidentification` TEXT , PRIMARY KEY (`client_id`) )");
            db.execSQL("CREATE TABLE 'clientschannels' ('clientchannel_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'client_id' TEXT, 'channel_id' TEXT," +
                    " 'credit_limit' TEXT, 'availablecredit' TEXT, 'blocked' INTEGER)");
            db.execSQL("CREATE INDEX clientschannels_client_id_idx ON clientschannels (client_id)");
            db.execSQL("CREATE INDEX clientschannels_channel_id_idx ON clientschannels (channel_id)");
            db.execSQL("CREATE TABLE json_objects ( class TEXT PRIMARY KEY, json_object TEXT )");
            db.execSQL("CREATE TABLE `pricelistproducts` (`pricelistproductid` INTEGER PRIMARY KEY AUTOINCREMENT " +
                    ", `bottomprice` TEXT , `product_id` TEXT , `min_order_quantity` TEXT , `newtill` INTEGER , " +
                    "`packsizes` TEXT , `pricelist_id` TEXT , `profitable` INTEGER ," +
                    "  `checkstock` INTEGER )");
            db.execSQL("CREATE INDEX `pricelistproducts_product_id_idx` ON `pricelistproducts` ( `product_id` )");
            db.execSQL("CREATE INDEX `pricelistproducts_pricelist_id_idx` ON `pricelistproducts` ( `pricelist_id` )");
            db.execSQL("CREATE TABLE `salespointpricelists` (`pricelist_id` TEXT , `salespoint_id` TEXT )");
            db.execSQL("CREATE INDEX `salespointpricelists_salespoint_id_idx` ON `salespointpricelists` ( `salespoint_id` )");
            db.execSQL("CREATE TABLE `prices` (`price_id` TEXT , `min_qnt_price` INTEGER , `price` TEXT , `pricelist_id` TEXT , `product_id` TEXT , `sell_quantity` TEXT , PRIMARY KEY (`price_id`) )");
            db.execSQL("CREATE INDEX `prices_min_qnt_price_idx` ON `prices` ( `min_qnt_price` )");
            db.execSQL("CREATE INDEX `prices_pricelist_id_idx` ON `prices` ( `pricelist_id` )");
            db.execSQL("CREATE INDEX `prices_product_id_idx` ON `prices` ( `product_id` )");
            db.execSQL("CREATE INDEX `prices_sell_quantity_idx` ON `prices` ( `sell_quantity` )");
            db.execSQL("CREATE TABLE `product_categories` (`category_id` TEXT , `product_id` TEXT )");
            db.execSQL("CREATE INDEX product_categories_category_id_idx ON product_categories ( category_id )");
            db.execSQL("CREATE INDEX product_categories_product_id_idx ON product_categories ( product_id )");
            db.execSQL("CREATE TABLE product_super_position ( product_id TEXT, category_group_id TEXT, super_position INTEGER )");
            db.execSQL("CREATE INDEX product_super_position_product_id_category_group_id_idx ON product_super_position (product_id, category_group_id )");
            db.execSQL("CREATE TABLE `products` (`product_id` TEXT , `barcode` TEXT , `description` TEXT " +
                    ", `weight` TEXT , `name` TEXT ,  `realpacksize` TEXT , `stock` TEXT , `volume` TEXT , " +
                    "`unit` TEXT , `vat_percent` TEXT , PRIMARY KEY (`product_id`) )");
            db.execSQL("CREATE TABLE `promo_regions` (`promotion_id` TEXT , `region` TEXT )");
            db.execSQL("CREATE INDEX promo_regions__promotion_id_idx ON promo_regions ( promotion_id )");
            db.execSQL("CREATE TABLE `promo_sales_points` (`promotion_id` TEXT , `salespoint_id` TEXT )");
            db.execSQL("CREATE INDEX promo_sales_points_promotion_id_idx ON promo_sales_points ( promotion_id )");
            db.execSQL("CREATE INDEX promo_sales_points_salespoint_id_idx ON promo_sales_points ( salespoint_id )");
            db.execSQL("CREATE TABLE `promo_shop_chain` (`promotion_id` TEXT , `shop_chain` TEXT )");
            db.execSQL("CREATE INDEX promo_shop_chain_promotion_id_idx ON promo_sales_points ( promotion_id )");
            db.execSQL("CREATE INDEX promo_shop_chain_shop_chain_idx ON promo_shop_chain (shop_chain)");
            db.execSQL("CREATE TABLE 'promoclients' ('promotion_id' TEXT, 'client_id' TEXT)");
            db.execSQL("CREATE INDEX promoclients_client_id_idx ON promoclients (client_id)");
            db.execSQL("CREATE INDEX promoclients_promotion_id_idx ON promoclients (promotion_id)");
            db.execSQL("CREATE TABLE `promoconfsalespoints` (`discount` TEXT , `promotion_id` TEXT , " +
                    "`salespoint_id` TEXT , `shopprice` TEXT )");
            db.execSQL("CREATE INDEX promoconfsalespoints_promotion_id_salespoint_id_idx ON promoconfsalespoints ( promotion_id, salespoint_id )");
            db.execSQL("CREATE TABLE 'promopricelists' ('promotion_id' TEXT, 'pricelist_id' TEXT)");
            db.execSQL("CREATE INDEX promopricelists_promotion_id_idx ON promopricelists (promotion_id)");
            db.execSQL("CREATE INDEX promopricelists_pricelist_id_idx ON promopricelists (pricelist_id)");

            db.execSQL("CREATE TABLE `promo_products` (`promo_product_id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                    ", `promotion_id` TEXT , `category_id` TEXT , `fixed_price` TEXT , " +
                    "`fixed_shop_price` TEXT , `min_quantity` TEXT , `min_sum` TEXT , `product_id` TEXT  )");
            db.execSQL("CREATE INDEX `promo_products_category_id_idx` ON `promo_products` ( `category_id` )");
            db.execSQL("CREATE INDEX `promo_products_product_id_idx` ON `promo_products` ( `product_id` )");
            db.execSQL("CREATE INDEX `promo_products_promotion_id_idx` ON `promo_products` ( `promotion_id` )");
            db.execSQL("CREATE TABLE `promotions` (`promotion_id` TEXT , `date_from` INTEGER , " +
                    "`date_to` INTEGER , `description` TEXT , `discount` TEXT , `shop_price` TEXT , " +
                    "`limit_quantity` TEXT , `limit_sum` TEXT , `goodact` INTEGER , " +
                    "`promotion_limit` INTEGER , `promotion_type` INTEGER , " +
                    "`filter_shop_chains` INTEGER , `filter_sales_points` INTEGER , " +
                    "`filter_regions` INTEGER , `filter_clients` INTEGER , " +
                    "PRIMARY KEY (`promotion_id`) )");
            db.execSQL("CREATE INDEX `promotions_filter_clients_idx` ON `promotions` ( `filter_clients` )");
            db.execSQL("CREATE INDEX `promotions_filter_regions_idx` ON `promotions` ( `filter_regions` )");
            db.execSQL("CREATE INDEX `promotions_filter_sales_points_idx` ON `promotions` ( `filter_sales_points` )");
            db.execSQL("CREATE INDEX `promotions_filter_shop_chains_idx` ON `promotions` ( `filter_shop_chains` )");
            db.execSQL("CREATE INDEX `promotions_goodact_idx` ON `promotions` ( `goodact` )");
            db.execSQL("CREATE TABLE `sales_points` (`salespoint_id` TEXT , `client_id` TEXT , `address` TEXT " +
                    ", `phone` TEXT , `region` TEXT ,  `shopchain` TEXT , `type` TEXT , " +
                    "`visits_json` TEXT , PRIMARY KEY (`salespoint_id`) )");
            db.execSQL("CREATE TABLE `pricelists` (`pricelist_id` TEXT , `category_group_id` TEXT , " +
                    "`channel_id` TEXT , `pricelist_name` TEXT , `decimal_points` TEXT, " +
                    "PRIMARY KEY (`pricelist_id`) )");
            db.execSQL("CREATE INDEX `pricelists_category_group_id_idx` ON `pricelists` ( `category_group_id` )");
            db.execSQL("CREATE INDEX `pricelists_channel_id_idx` ON `pricelists` ( `channel_id` )");
            db.execSQL("CREATE TABLE stock (product_id TEXT PRIMARY KEY, stock TEXT)");
            db.execSQL("CREATE TABLE `updates` (`name` TEXT , `updated_inc` INTEGER , PRIMARY KEY (`name`) )");
            db.execSQL("CREATE TABLE IF NOT EXISTS stock_documents ( stock_document_id TEXT PRIMARY KEY, username TEXT, document_json TEXT)");
            db.execSQL("CREATE INDEX `stock_documents_username_idx` ON `stock_documents` ( `username` )");
            db.execSQL("CREATE TABLE IF NOT EXISTS revaluation_documents (document_id TEXT PRIMARY KEY, last_modified INTEGER," +
                    " pricelist_id TEXT, products_count INTEGER, salespoint_id TEXT, state TEXT, " +
                    "username TEXT, json_revaluation_document TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS return_documents (document_id TEXT PRIMARY KEY," +
                    "username TEXT ," +
                    "salespoint_id TEXT, pricelist_id TEXT ," +
                    "details_for_list_json TEXT, document_json TEXT)");
            // This must be the last call in the try block. Any statement placed after it would no
            // longer be covered by the rollback.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the order tables if absent. For databases at version 39 or below, it also converts
     * the stored order dates.
     */
    private void update42(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 42");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `order_clients`" +
                    " (`order_client_id` INTEGER PRIMARY KEY AUTOINCREMENT , `client_id` TEXT , " +
                    "`name` TEXT , `partyidentification` TEXT )");
            db.execSQL("CREATE TABLE IF NOT EXISTS `order_order_product`" +
                    " (`order_id` INTEGER , `order_product_id` INTEGER )");
            db.execSQL("CREATE INDEX IF NOT EXISTS order_order_product_order_id_idx ON order_order_product (order_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS order_order_product_order_product_id_idx ON order_order_product (order_product_id)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `order_price` ( `order_price_id` INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT , `price` TEXT , `sell_quantity` TEXT )");
            db.execSQL("CREATE TABLE IF NOT EXISTS `order_product` (`order_product_id` INTEGER PRIMARY KEY " +
                    "AUTOINCREMENT , `product_id` TEXT , `order_price_id` INTEGER , `action_price` TEXT " +
                    ", `active_promotion_id` TEXT , `agentprice` TEXT , `product_discount` TEXT , `total_sum` TEXT " +
                    ", `product_note` TEXT , `selected_promotion_id` TEXT , `resp_message` TEXT " +
                    ", `product_quantity` TEXT , `promotion_type` INTEGER , `barcode` TEXT ,  `name` TEXT , `unit` TEXT " +
                    ", `vat_percent` TEXT )");
            DataBaseUtils.addColumnIfNotExist(db, "order_product", "checked_pack_size_value", "TEXT");
            db.execSQL("CREATE TABLE IF NOT EXISTS `order_sales_points` ( `order_sales_point_id` INTEGER PRIMARY " +
                    "KEY AUTOINCREMENT , `salespoint_id` TEXT , `pricelist_id` TEXT " +
                    ", `address` TEXT  )");
            // Older databases stored the order dates as text; convert them to epoch millis.
            if(oldV <= 39 && oldV != 0) {
                // Both date columns must be read into memory before dropColumn below removes them,
                // or their values are lost. A value of 0 for oldV means a fresh database with no
                // orders to convert, so this block is skipped then.
                Cursor cursor = null;
                Map<Long, Pair<Date,Date>> datesMap = new HashMap<>();
                try {
                    cursor = db.rawQuery("SELECT order_id, delivery, last_modified FROM orders", null);
                    // On an empty orders table moveToFirst is false, the map stays empty and no
                    // UPDATE runs. Column indexes are looked up once, not per row.
                    if(cursor.moveToFirst()) {
                        int indexOfOrderId = cursor.getColumnIndexOrThrow("order_id");
                        int indexOfDelivery = cursor.getColumnIndexOrThrow("delivery");
                        int indexOfLastModified = cursor.getColumnIndexOrThrow("last_modified");
                        do {
                            Date deliveryDate;
                            if(!cursor.isNull(indexOfDelivery)) {
                                DateTime deliveryDateTime = new DateTime(cursor.getString(indexOfDelivery));
                                // Fields go through the deprecated Date constructor, so they are
                                // read in the device's default time zone. For example, "2015-03-07
                                // 14:05:00" becomes Date(115, 2, 7, 14, 5, 0): year minus 1900 and
                                // a zero-based month. A NULL text value stays null and is later
                                // written back as SQL NULL.
                                deliveryDate = new Date(deliveryDateTime.getYear() - 1900,
                                        deliveryDateTime.getMonth() - 1, deliveryDateTime.getDay(),
                                        deliveryDateTime.getHour(), deliveryDateTime.getMinute(), deliveryDateTime.getSecond());
                            } else {
                                deliveryDate = null;
                            }
                            Date lastModified;
                            if(!cursor.isNull(indexOfLastModified)) {
                                DateTime createdDateTime = new DateTime(cursor.getString(indexOfLastModified));
                                lastModified = new Date(createdDateTime.getYear() - 1900,
                                        createdDateTime.getMonth() - 1, createdDateTime.getDay(),
                                        createdDateTime.getHour(), createdDateTime.getMinute(), createdDateTime.getSecond());
                            } else {
                                lastModified = null;
                            }
                            Pair<Date, Date> pair = new Pair<>(deliveryDate, lastModified);
                            // The map is keyed by order_id, so each order keeps one pair of dates.
                            // A NULL in either column is stored as a null element of the pair.
                            datesMap.put(cursor.getLong(indexOfOrderId), pair);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
                // The creator defines the columns kept in orders. delivery, last_modified, created
                // and total_sum_vat_percent are left out; only the first two are carried over
                // through datesMap. The other two are discarded.
                DataBaseUtils.dropColumn(db, "orders", new String[]{"delivery", "last_modified","created", "total_sum_vat_percent"},
                        new DataBaseUtils.TableCreator() {
                    @Override
                    public void createTable(SQLiteDatabase db, String tempTableName) {
                        db.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`order_id` INTEGER PRIMARY " +
                                "KEY AUTOINCREMENT , `user` TEXT , `client_order_id` TEXT ,`delivery_type` TEXT , " +
                                "`unique_id` TEXT , " +
                                "`note` TEXT , `stock_document_id` TEXT , `state` TEXT , " +
                                "`total_sum` TEXT , `order_sales_point_id` INTEGER , `order_client_id` INTEGER , " +
                                "`invoice` INTEGER , `call_center` INTEGER )");
                    }
                });
                // The date columns are added back as INTEGER so they can hold the epoch millis
                // collected above. This runs after dropColumn, so no text values remain in them.
                DataBaseUtils.addColumnIfNotExist(db, "orders", "delivery", "INTEGER");
                DataBaseUtils.addColumnIfNotExist(db, "orders", "last_modified", "INTEGER");
                if(!datesMap.isEmpty()) {
                    Set<Long> keys = datesMap.keySet();
                    for(Long key : keys) {
                        Pair<Date, Date> datePair = datesMap.get(key);
                        // The map values are longs or the literal NULL, and the key is the order
                        // id, so the statement always contains only numbers. Each order gets back
                        // exactly the dates read for its own id.
                        db.execSQL("UPDATE orders SET delivery = "
                                + (datePair.first == null ? "NULL" : String.valueOf(datePair.first.getTime()))
                                + ", last_modified = "
                                + (datePair.second == null ? "NULL" : String.valueOf(datePair.second.getTime()))
                                + " WHERE order_id = " + key);
                    }
                }
            }
            // On a fresh database or an upgrade from above 39, this creates orders with delivery
            // and last_modified already INTEGER. After the conversion above the table already
            // exists, so nothing changes.
            db.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`order_id` INTEGER PRIMARY " +
                    "KEY AUTOINCREMENT , `user` TEXT , `client_order_id` TEXT , `delivery` INTEGER , `delivery_type` TEXT , " +
                    "`unique_id` TEXT , " +
                    "`last_modified` INTEGER , `note` TEXT , `stock_document_id` TEXT , `state` TEXT , " +
                    "`total_sum` TEXT , `order_sales_point_id` INTEGER , `order_client_id` INTEGER , " +
                    "`invoice` INTEGER , `call_center` INTEGER )");

            db.execSQL("CREATE INDEX `orders_user_idx` ON `orders` ( `user` )");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update43(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 43");
        // A value of 0 for oldV means a fresh install, where orders has no rows to repair, so the
        // statement is skipped.
        if(oldV != 0) {
            // The LEFT JOIN leaves sd.stock_document_id NULL whenever an order points at no
            // existing stock document. Those references are cleared so no order keeps a dangling
            // id. Orders whose stock_document_id is already NULL also match, which leaves them
            // unchanged.
            db.execSQL("UPDATE orders SET stock_document_id = NULL WHERE order_id IN " +
                    "(SELECT o.order_id FROM orders o LEFT OUTER JOIN stock_documents sd ON " +
                    "(o.stock_document_id = sd.stock_document_id) " +
                    "WHERE sd.stock_document_id IS NULL)");
        }
    }

    private void update44(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 44");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE `salespointtypes` " +
                    "(`salespointid` TEXT, `typeid` TEXT, `typename` TEXT, `pricelistid` TEXT)");
            db.execSQL("CREATE INDEX `salespointtypes_salespointid_pricelistid_isx` ON " +
                    "`salespointtypes` (`salespointid`,`pricelistid`)");
            // Existing sales point rows, their FTS copy and their price list links are emptied
            // together in this transaction. Removing the 'SalesPoint' row in updates means no
            // stored marker remains for the data just removed.
            DataBaseUtils.clearTable(db, "sales_points");
            DataBaseUtils.clearTable(db, "ftssalespoints");
            DataBaseUtils.clearTable(db, "salespointpricelists");
            db.execSQL("DELETE FROM updates WHERE name = 'SalesPoint'");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update45(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 45");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "pricelists", "fulfilment_catalog_names", "TEXT");
            // Existing rows would have NULL in the new column, so the table is emptied. The
            // 'PriceList' marker in updates is removed with it, all in one transaction.
            DataBaseUtils.clearTable(db, "pricelists");
            db.execSQL("DELETE FROM updates WHERE name = 'PriceList'");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
