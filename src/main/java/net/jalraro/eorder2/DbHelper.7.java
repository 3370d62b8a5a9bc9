package net.jalraro.eorder2;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import net.jalraro.eorder2.util.DataBaseUtils;

/**
 * Schema steps, one method per database version. None of these methods reads oldVersion or
 * newVersion, so each step does the same work whatever version the database started from.
 */
public class DbHelper extends SQLiteOpenHelper {

    private void update117(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 117");

        // Every step that opens its own transaction either commits all its changes or none. If any
        // call throws before setTransactionSuccessful, endTransaction in the finally block rolls
        // back the whole step.
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "pricelists",
                    "showfulfilmentallpricelistproducts", "INTEGER");

            // The `updates` table is cleared along with the data tables. No row in `updates` is
            // left naming data that is no longer there.
            DataBaseUtils.clearTablesIfExists(db, new String[]{"catalog_products",
                    "catalogs", "categories",
                    "clients", "division_client",
                    "json_objects", "pricelistproducts",
                    "salespointpricelists", "prices",
                    "product_categories", "product_super_position",
                    "products", "promo_regions",
                    "promo_sales_points", "promo_shop_chain",
                    "promoclients", "promoconfsalespoints",
                    "promopricelists", "promo_products",
                    "promotions", "sales_points",
                    "pricelists", "stock",
                    "updates", "ftsclients",
                    "ftssalespoints", "ftsproducts",
                    "tags", "forms",
                    "division", "userturnover",
                    "customkpi", "customkpihead",
                    "tasks", "tasksalespoints",
                    "taskdocuments", "taskresults",
                    "taskresultdocuments", "pricelisttemplate"});

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    private void update118(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 118");

        db.beginTransaction();
        // The drop has to come before the plain CREATE TABLE below, which throws if `stock` still
        // exists.
        try {
            // удаление таблицы
            DataBaseUtils.dropTable(db, "stock");

            // воссоздание таблицы
            db.execSQL("CREATE TABLE `stock` (`product_id` TEXT, `stock` DECIMAL, `warehouseid` TEXT)");

            // With warehouseid as the leading column, this index serves lookups by warehouse alone
            // and by warehouse plus product. It does not serve lookups by product alone.
            db.execSQL("CREATE INDEX IF NOT EXISTS `stock_warehouseid_productid` ON `stock`(`warehouseid`, `product_id`)");

            // `stock` is rebuilt empty, so its entry in `updates` is removed in the same
            // transaction.
            db.execSQL("DELETE FROM `updates` WHERE `name` = 'Stock'");

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    private void update119(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 119");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "pricelists",
                    "showreturnallpricelistproducts", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "pricelists",
                    "showrevaluationallpricelistproducts", "INTEGER");

            // This repeats the clearing done in update117, after two more pricelists columns are
            // added. The tables start empty again at this version.
            DataBaseUtils.clearTablesIfExists(db, new String[]{"catalog_products",
                    "catalogs", "categories",
                    "clients", "division_client",
                    "json_objects", "pricelistproducts",
                    "salespointpricelists", "prices",
                    "product_categories", "product_super_position",
                    "products", "promo_regions",
                    "promo_sales_points", "promo_shop_chain",
                    "promoclients", "promoconfsalespoints",
                    "promopricelists", "promo_products",
                    "promotions", "sales_points",
                    "pricelists", "stock",
                    "updates", "ftsclients",
                    "ftssalespoints", "ftsproducts",
                    "tags", "forms",
                    "division", "userturnover",
                    "customkpi", "customkpihead",
                    "tasks", "tasksalespoints",
                    "taskdocuments", "taskresults",
                    "taskresultdocuments", "pricelisttemplate"});

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    private void update120(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 120");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "cashreceipt",
                    "imgurls", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "cashreceiptdocument",
                    "imglocs", "TEXT");

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    private void update121(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 121");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "customkpihead",
                    "color", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "customkpihead",
                    "usetextvalue", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "customkpi",
                    "textvalue", "TEXT");

            // Both KPI tables are emptied and their two `updates` entries removed together, so the
            // new columns are never half filled on old rows.
            DataBaseUtils.clearTableIfExists(db, "customkpihead");
            DataBaseUtils.clearTableIfExists(db, "customkpi");

            db.execSQL("DELETE FROM `updates` WHERE `name` = 'CustomKpiHead'");
            db.execSQL("DELETE FROM `updates` WHERE `name` = 'CustomKpiModel'");

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    private void update122(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 122");

        db.beginTransaction();
        try {
            // This is a plain CREATE TABLE with no IF NOT EXISTS. If formsalespoints already
            // exists it throws, and the whole step rolls back.
            db.execSQL("CREATE TABLE formsalespoints ( `formid` TEXT, `salespointid` TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS `formsalespoints_salespointid_idx` ON `formsalespoints`(`salespointid`)");

            // `forms` is emptied before its new column is added. No existing row is left with a
            // NULL issalespointids.
            DataBaseUtils.clearTableIfExists(db, "forms");

            db.execSQL("DELETE FROM `updates` WHERE `name` = 'Form'");

            DataBaseUtils.addColumnIfNotExist(db, "forms",
                    "issalespointids", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update123(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 123");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "revaluation_documents",
                    "rejectreason", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "revaluation_documents",
                    "errormessage", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "revaluation_documents",
                    "idempotencykey", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "revaluation_documents",
                    "senttoapi", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "revaluation_documents",
                    "supervisors", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "revaluation_documents",
                    "updatefromapi", "TEXT");

            // Rows here link a revaluation to users. The index on revaluationid serves lookups of
            // all supervisors of one revaluation.
            db.execSQL("CREATE TABLE revaluationsupervisors ( `revaluationid` TEXT, `userid` TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS `revaluationsupervisors_revaluationid_idx` ON `revaluationsupervisors`(`revaluationid`)");

            DataBaseUtils.addColumnIfNotExist(db, "document_details",
                    "supervisors", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update124(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 124");

        db.beginTransaction();
        try {
            // Only tags with tag_created_by_user = 0 are removed. Tags created by the user
            // survive.
            db.execSQL("DELETE FROM tags WHERE tag_created_by_user = 0");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update125(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 125");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "tags",
                    "code", "TEXT");

            // This repeats the delete from update124 after `code` is added. No tag with
            // tag_created_by_user = 0 keeps a NULL code, and its `updates` entry goes too.
            db.execSQL("DELETE FROM tags WHERE tag_created_by_user = 0");

            db.execSQL("DELETE FROM `updates` WHERE `name` = 'Tag'");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update126(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 126");

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM `updates` WHERE `name` = 'PriceList'");

            // The `updates` entry is removed first and the table is cleared before the column is
            // added. No price list row exists without revaluationdecimalpoints.
            DataBaseUtils.clearTableIfExists(db, "pricelists");

            DataBaseUtils.addColumnIfNotExist(db, "pricelists",
                    "revaluationdecimalpoints", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update127(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 127");

        db.beginTransaction();
        try {
            // Rows that already exist get NULL in createlocation and createdate. Only rows written
            // after this step can have values.
            DataBaseUtils.addColumnIfNotExist(db, "orders",
                    "createlocation", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "orders",
                    "createdate", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update128(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 128");

        db.beginTransaction();
        try {
            // очистка таблицы и пересоздание её без столбца userid
            DataBaseUtils.clearTable(db, "revaluationsupervisors");
            DataBaseUtils.dropColumn(db, "revaluationsupervisors",
                    new String[]{"userid"},
                    new DataBaseUtils.TableCreator() {
                        @Override
                        public void createTable(SQLiteDatabase db, String tableName) {
                            // This creator writes the table name itself rather than using
                            // tableName. The result always carries the name
                            // revaluationsupervisors.
                            db.execSQL("CREATE TABLE revaluationsupervisors ( `revaluationid` TEXT, `email` TEXT)");

                            // The index is declared here as well, because SQLite drops a table's
                            // indexes together with the table.
                            db.execSQL("CREATE INDEX IF NOT EXISTS `revaluationsupervisors_revaluationid_idx` ON `revaluationsupervisors`(`revaluationid`)");
                        }
                    });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update129(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 129");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "client_photo_documents",
                    "created", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "taskresults",
                    "created", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "survey_documents",
                    "created", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update130(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 130");

        db.beginTransaction();
        try {

            // Удаление ассортимента заданий
            db.execSQL("DELETE FROM `updates` WHERE `name` = 'TaskModel'");
            // `tasks` and `tasksalespoints` are always emptied together here, along with the
            // TaskModel entry in `updates`.
            DataBaseUtils.clearTableIfExists(db, "tasks");
            DataBaseUtils.clearTableIfExists(db, "tasksalespoints");

            // обновление структуры таблиц и создание индекса
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "validfrom", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "validto", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "possiblevalues", "TEXT");

            // Column order matters. Under SQLite's leftmost-prefix rule, this index helps only
            // queries that constrain isclosed, then salespointids, then the later columns in the
            // order listed.
            db.execSQL("CREATE INDEX IF NOT EXISTS `tasks_isclosed_salespointids_user_isprivate_validfrom_validto` ON `tasks`(`isclosed`, `salespointids`, `user`, `isprivate`, `validfrom`, `validto`)");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update131(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 131");

        db.beginTransaction();
        try {
            // Удаление ассортимента заданий
            db.execSQL("DELETE FROM `updates` WHERE `name` = 'TaskModel'");
            // This empties the same task tables as update130, so no task row is left without the
            // two columns added below.
            DataBaseUtils.clearTableIfExists(db, "tasks");
            DataBaseUtils.clearTableIfExists(db, "tasksalespoints");

            // добавление связки тасков с точками
            db.execSQL("CREATE TABLE taskcompletedsalespoints (`taskid` TEXT, `salespointid` TEXT)");
            db.execSQL("CREATE INDEX `taskcompletedsalespoints_taskid_salespointid` ON `taskcompletedsalespoints`(`taskid`, `salespointid`)");
            // The composite index above leads with taskid and cannot serve lookups by salespointid
            // alone. This second index covers those lookups.
            db.execSQL("CREATE INDEX `taskcompletedsalespoints_salespointid` ON `taskcompletedsalespoints`(`salespointid`)");

            // Добавление атрибутов таблице заданий
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "oncepersalespoint", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "completedsalespointids", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update132(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 132");

        db.beginTransaction();
        try {
            // создание таблицы
            db.execSQL("CREATE TABLE visitdocument (`visitid` TEXT, `salespointid` TEXT, `visit` TEXT, `finish` INTEGER, PRIMARY KEY (`visitid`))");
            db.execSQL("CREATE INDEX `visitdocument_salespointid` ON `visitdocument`(`salespointid`)");

            // добавление связки в другие таблицы
            DataBaseUtils.addColumnIfNotExist(db, "orders",
                    "visitid", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "revaluation_documents",
                    "visitid", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "client_photo_documents",
                    "visitid", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "cashreceipt",
                    "visitid", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "taskresults",
                    "visitid", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "survey_documents",
                    "visitid", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update133(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 133");

        db.beginTransaction();
        try {
            // Удаление товаров
            db.execSQL("DELETE FROM `updates` WHERE `name` = 'Product'");
            // `products` and `ftsproducts` are emptied together, with the Product entry in
            // `updates`, so no product row lacks suppliercode or vendor.
            DataBaseUtils.clearTableIfExists(db, "products");
            DataBaseUtils.clearTableIfExists(db, "ftsproducts");

            DataBaseUtils.addColumnIfNotExist(db, "products",
                    "suppliercode", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "products",
                    "vendor", "TEXT");

            // order_product is not cleared. Existing order lines keep their data and get NULL in
            // the new columns.
            DataBaseUtils.addColumnIfNotExist(db, "order_product",
                    "suppliercode", "TEXT");


            DataBaseUtils.addColumnIfNotExist(db, "order_product",
                    "vendor", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update134(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 134");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "mandatory", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update135(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 135");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "multiplepossiblevalues", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update136(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 136");

        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE oosdocument (`oosdocumentid` TEXT, `salespointid` TEXT, `state` TEXT, `oosdocument` TEXT, PRIMARY KEY (`oosdocumentid`))");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update137(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 137");

        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE oosreason (`oosreasonid` TEXT, `name` TEXT, `position` INTEGER, PRIMARY KEY (`oosreasonid`))");

            db.execSQL("DELETE FROM `updates` WHERE `name` = 'Product'");
            // This is the same clearing as update133, done again so every product row is reloaded
            // with the new `brand` column.
            DataBaseUtils.clearTableIfExists(db, "products");
            DataBaseUtils.clearTableIfExists(db, "ftsproducts");

            DataBaseUtils.addColumnIfNotExist(db, "products",
                    "brand", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update138(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 138");

        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE poslist (`poslistid` TEXT, `divisionid` TEXT, PRIMARY KEY (`poslistid`))");
            // The composite primary keys reject a second row with the same poslist and salespoint
            // pair. The same holds for the task and poslist pair below.
            db.execSQL("CREATE TABLE poslistsalespoint (`poslistid` TEXT, `salespointid` TEXT, PRIMARY KEY (`poslistid`, `salespointid`))");

            db.execSQL("CREATE TABLE taskposlist (`taskid` TEXT, `poslistid` TEXT, PRIMARY KEY (`taskid`, `poslistid`))");

            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "isposlistids", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "issalespointids", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "isassignedtosalespoint", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update139(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 139");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "forms",
                    "islisted", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "document_details",
                    "listed", "INTEGER");

            // formlistitemuniqueid is the key, not formlistitemid. The same formlistitemid may
            // therefore appear in several rows.
            db.execSQL("CREATE TABLE formlistitem (`formlistitemuniqueid` TEXT, `formlistitemid` TEXT, `formid` TEXT, `title` TEXT, `description` TEXT, `tags` TEXT, `defaultvalues` TEXT, `datefrom` INTEGER, `dateto` INTEGER, `issalespointids` INTEGER, `isposlistids` INTEGER, PRIMARY KEY (`formlistitemuniqueid`))");
            db.execSQL("CREATE TABLE formlistitemsalespoint (`formlistitemuniqueid` TEXT, `salespointid` TEXT, PRIMARY KEY (`formlistitemuniqueid`, `salespointid`))");
            db.execSQL("CREATE TABLE formlistitemposlist (`formlistitemuniqueid` TEXT, `poslistid` TEXT, PRIMARY KEY (`formlistitemuniqueid`, `poslistid`))");

            db.execSQL("CREATE INDEX `formlistitem_formid` ON `formlistitem` ( `formid` )");
            db.execSQL("CREATE INDEX `formlistitemsalespoint_salespointid` ON `formlistitemsalespoint` ( `salespointid` )");
            db.execSQL("CREATE INDEX `formlistitemposlist_poslistid` ON `formlistitemposlist` ( `poslistid` )");

            db.execSQL("CREATE TABLE formfilling (`formfillingid` TEXT, `formid` TEXT, `salespointid` TEXT, `state` TEXT, `formfilling` TEXT, PRIMARY KEY (`formfillingid`))");

            // The index covers formid, salespointid and state, in that order, even though its name
            // lists only the first two.
            db.execSQL("CREATE INDEX `formfilling_formid_salespointid` ON `formfilling` ( `formid`, `salespointid`, `state` )");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update140(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 140");


        DataBaseUtils.addColumnIfNotExist(db, "sales_points",
                "shoplevel", "TEXT");

        DataBaseUtils.addColumnIfNotExist(db, "sales_points",
                "city", "TEXT");


        // The primary key allows one value per field per list item. The index on formid and value
        // serves lookups by value within one form.
        db.execSQL("CREATE TABLE formlistitemflieds (`formlistitemuniqueid` TEXT, `formid` TEXT, `fieldid` TEXT, `value` TEXT, PRIMARY KEY (`formlistitemuniqueid`, `fieldid`))");

        db.execSQL("CREATE INDEX `formlistitemflieds_formid_value` ON `formlistitemflieds` ( `formid`, `value` )");
    }

    private void update141(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 141");

        // The rows are copied out before the drop. Without this copy, the DROP TABLE below would
        // lose every cash receipt document.
        db.execSQL("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM cashreceiptdocument");

        db.execSQL("DROP TABLE cashreceiptdocument");

        // This rebuild makes cashreceiptid the PRIMARY KEY. Columns of the old table not listed
        // here do not carry over.
        db.execSQL("CREATE TABLE cashreceiptdocument ( " +
                "cashreceiptid TEXT PRIMARY KEY, " +
                "cashreceipt TEXT, " +
                "state TEXT, " +
                "lastmodifieddate INTEGER, " +
                "error TEXT, " +
                "imglocs TEXT " +
                ")");


        // INSERT OR IGNORE keeps the first row copied for each cashreceiptid. Later rows with the
        // same id are dropped, because the new key would otherwise reject them and stop the copy.
        // For example, two old rows with id "7" leave one row.
        db.execSQL("INSERT OR IGNORE INTO cashreceiptdocument" +
                " ( cashreceiptid, cashreceipt, state, lastmodifieddate, error, imglocs )" +
                " SELECT cashreceiptid, cashreceipt, state, lastmodifieddate, error, imglocs FROM sqlitestudio_temp_table");

        // The temporary table is dropped after the copy back, so the database does not keep both
        // tables.
        db.execSQL("DROP TABLE sqlitestudio_temp_table");
    }

    private void update142(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 142");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "forms",
                    "oncepersalespoint", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "forms",
                    "completedsalespointids", "TEXT");


            DataBaseUtils.addColumnIfNotExist(db, "survey_documents",
                    "errormessage", "TEXT");

            // The primary key keeps at most one row per form and sales point pair.
            db.execSQL("CREATE TABLE formscompletedsalespoints ( formid TEXT, salespointid TEXT, PRIMARY KEY (`formid`, `salespointid`))");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
