package net.jalraro.eorder2;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import net.jalraro.eorder2.data.dao.FormCompletedSalesPointDao;
import net.jalraro.eorder2.data.dao.FormFillingDao;
import net.jalraro.eorder2.data.dao.FormListItemDao;
import net.jalraro.eorder2.data.dao.FormListItemFieldDao;
import net.jalraro.eorder2.data.dao.FormListItemPosListDao;
import net.jalraro.eorder2.data.dao.FormListItemSalesPointDao;
import net.jalraro.eorder2.data.dao.FormSalesPointDao;
import net.jalraro.eorder2.data.dao.HistoryPhotoDao;
import net.jalraro.eorder2.data.dao.OOSDocumentDao;
import net.jalraro.eorder2.data.dao.OOSProblemDao;
import net.jalraro.eorder2.data.dao.OOSReasonDao;
import net.jalraro.eorder2.data.dao.PosListDao;
import net.jalraro.eorder2.data.dao.PosListSalesPointDao;
import net.jalraro.eorder2.data.dao.PriceCheckDocumentDao;
import net.jalraro.eorder2.data.dao.RevaluationSupervisorDao;
import net.jalraro.eorder2.data.dao.TaskCompletedSalesPointDao;
import net.jalraro.eorder2.data.dao.TaskPosListDao;
import net.jalraro.eorder2.data.dao.VisitDocumentDao;
import net.jalraro.eorder2.util.DataBaseUtils;

/**
 * Holds the lazily created DAO accessors and the schema update steps for
 * versions 143 to 169; steps 143 to 160 run their statements inside a
 * database transaction.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Each DAO below stays null until its getter first builds it from this helper.
     */
    private HistoryPhotoDao historyPhotoDao;
    private FormCompletedSalesPointDao formCompletedSalesPointDao;
    private FormListItemFieldDao formListItemFieldDao;
    private FormFillingDao formFillingDao;
    private FormListItemDao formListItemDao;
    private FormListItemSalesPointDao formListItemSalesPointDao;
    private FormListItemPosListDao formListItemPosListDao;
    private TaskPosListDao taskPosListDao;
    private PosListSalesPointDao posListSalesPointDao;
    private PosListDao posListDao;
    private OOSReasonDao oosReasonDao;
    private OOSProblemDao oosProblemDao;
    private OOSDocumentDao oosDocumentDao;
    private PriceCheckDocumentDao priceCheckDocumentDao;
    private VisitDocumentDao visitDocumentDao;
    private TaskCompletedSalesPointDao taskCompletedSalesPointDao;
    private RevaluationSupervisorDao revaluationSupervisorDao;
    private FormSalesPointDao formSalesPointDao;

    private void update143(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 143");
        // The statements below commit together or not at all. An exception skips
        // setTransactionSuccessful, and endTransaction in finally then rolls the step back. If a
        // caller already holds a transaction, this one nests inside it, and a failure marks the
        // outer transaction as failed too.
        db.beginTransaction();
        try {
            // Plain CREATE INDEX and CREATE TABLE fail if the object already exists, so this step
            // can run only once per database. A failure rolls back the whole step.
            db.execSQL("CREATE INDEX `formscompletedsalespoints_salespointid` ON `formscompletedsalespoints` ( `salespointid` )");

            db.execSQL("CREATE TABLE historyphoto ( historyphotoid TEXT, objectid TEXT, kind TEXT, position INTEGER, photourl TEXT, userid TEXT, salespointid TEXT, divisionid TEXT, header TEXT, source TEXT, updated INTEGER, PRIMARY KEY (`historyphotoid`))");
            // This index serves filters on salespointid and source, ordered by updated. The next
            // index serves salespointid with updated when no source is given, since this one
            // cannot skip source.
            db.execSQL("CREATE INDEX `historyphoto_salespointid_source_updated` ON `historyphoto` ( `salespointid`, `source`, `updated` )");
            db.execSQL("CREATE INDEX `historyphoto_salespointid_updated` ON `historyphoto` ( `salespointid`, `updated` )");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update144(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 144");
        db.beginTransaction();
        try {
            // addColumnIfNotExist leaves an existing column as it is, so these calls do not fail
            // if the column is already there.
            DataBaseUtils.addColumnIfNotExist(db, "products", "manufacturer", "TEXT");
            DataBaseUtils.addColumnIfNotExist(db, "products", "manufacturercode", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update145(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 145");
        db.beginTransaction();
        try {
            // The table is emptied before the column is added, so no old row is left with the new
            // column set to NULL.
            DataBaseUtils.clearTable(db, "pricelistproducts");
            DataBaseUtils.addColumnIfNotExist(db, "pricelistproducts", "comment", "TEXT");

            // The PriceListProduct entry in updates is reset to 0 in the same transaction as the
            // clear above, so the emptied table and its counter change together or not at all.
            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"PriceListProduct"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update146(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 146");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "promotions", "priority", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update147(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 147");
        db.beginTransaction();
        try {
            DataBaseUtils.clearTableIfExists(db, "tags");
            DataBaseUtils.addColumnIfNotExist(db, "tags", "hidden", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "tags", "color", "TEXT");
            // Each pair of sales point and tag is stored at most once.
            db.execSQL("CREATE TABLE `salespointtags` (`salespointid` TEXT, `tagid` TEXT, PRIMARY KEY (`salespointid`, `tagid`))");


            // The Tag counter is reset in the same transaction that empties tags above.
            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"Tag"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update148(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 148");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "promo_products", "discount", "NUMERIC");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update149(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 149");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "pricelistproducts", "offerafterpurchasedays", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update150(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 150");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "sales_points", "hasspecialtasks", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update151(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 151");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "division", "show_signature_in_doc_details", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "division", "show_comment_in_doc_details", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "division", "show_client_order_no_in_doc_details", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "division", "show_separate_invoice_in_doc_details", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "division", "show_call_center_in_doc_details", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "division", "show_take_money_in_doc_details", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "division", "show_delivery_type_in_doc_details", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update152(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 152");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "division", "show_categories_in_fulfilment_on_count", "INTEGER");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update153(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 153");
        db.beginTransaction();
        try {
            // This step only resets the Division counter. The division columns from steps 151 and
            // 152 were added without clearing that table.
            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"Division"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update154(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 154");
        db.beginTransaction();
        try {
            // value is part of the key, so one document can hold several values for the same key.
            // Only an exact repeat of all three columns is rejected.
            db.execSQL("CREATE TABLE `order_status` (`document_id` TEXT, `key` TEXT, `value` TEXT, PRIMARY KEY (`document_id`, `key`, `value`))");
            DataBaseUtils.addColumnIfNotExist(db, "orders", "status", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update155(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 155");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "tasks", "onceperagent", "INTEGER");

            db.execSQL("CREATE TABLE teams ( team_id TEXT, name TEXT, description TEXT, PRIMARY KEY (`team_id`) )");
            db.execSQL("CREATE INDEX `team_created` ON `teams` ( `team_id`, `name` )");

            db.execSQL("CREATE TABLE team_users ( team_id TEXT, user_id TEXT, PRIMARY KEY (`team_id`, `user_id`))");

            db.execSQL("CREATE TABLE task_users ( task_id TEXT, user_id TEXT, PRIMARY KEY (`task_id`, `user_id`) )");
            db.execSQL("CREATE TABLE task_teams ( task_id TEXT, team_id TEXT, PRIMARY KEY (`task_id`, `team_id`) )");

            // A sole INTEGER primary key makes user_id an alias of the rowid, so it must hold an
            // integer. The other tables in these steps key on TEXT ids.
            db.execSQL("CREATE TABLE users ( user_id INTEGER, fullname TEXT, is_admin INTEGER, email TEXT, PRIMARY KEY (`user_id`) )");
            db.execSQL("CREATE INDEX `users_created` ON `users` ( `user_id`, `fullname` )");

            // FTS3 virtual tables ignore the column types and have no primary key. SQLite does not
            // link their rows to the users or teams tables.
            db.execSQL("CREATE VIRTUAL TABLE ftsusers USING fts3(user_id, fullname)");
            db.execSQL("CREATE VIRTUAL TABLE ftsteams USING fts3(team_id, name)");

            //taskcompleted
            db.execSQL("CREATE TABLE taskcompletedusers (`taskid` TEXT, `userid` TEXT)");
            // taskcompletedusers has no primary key, so the same taskid and userid pair can be
            // stored more than once. This index serves lookups by taskid or by both columns.
            // Lookups by userid alone need the next index, because this one cannot skip taskid.
            db.execSQL("CREATE INDEX `taskcompletedusers_taskid_userid` ON `taskcompletedusers`(`taskid`, `userid`)");
            db.execSQL("CREATE INDEX `taskcompletedusers_userid` ON `taskcompletedusers`(`userid`)");
            DataBaseUtils.addColumnIfNotExist(db, "tasks", "completeduserids", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update156(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 156");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE pricecheckdocument (`pricecheckdocumentid` TEXT, `salespointid` TEXT, `state` TEXT, `pricecheckdocument` TEXT, PRIMARY KEY (`pricecheckdocumentid`))");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update157(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 157");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "formlistitem", "mandatory", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "formfilling", "visitid", "TEXT");

            db.execSQL("CREATE TABLE IF NOT EXISTS `formfillingformlistitem` (`formfillingid` TEXT, `formlistitemid` TEXT, PRIMARY KEY (`formfillingid`,`formlistitemid`) )");
            // formlistitemid comes first so that lookups by list item alone can use this index.
            // The primary key already covers lookups that start from formfillingid.
            db.execSQL("CREATE INDEX `formfillingformlistitem_formlistitemid_formfillingid` ON `formfillingformlistitem`(`formlistitemid`,`formfillingid`)");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update158(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 158");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "forms", "emails", "TEXT");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update159(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 159");
        db.beginTransaction();
        try {
            DataBaseUtils.clearTablesIfExists(db, new String[]{"forms", "formsalespoints", "formscompletedsalespoints", "formlistitem", "formlistitemfields", "formlistitemposlist", "formlistitemsalespoint"});

            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"Form"});
            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"FormListItem"});
            db.execSQL("CREATE VIRTUAL TABLE ftsformlistitems USING fts3(formlistitem_id,title,description,tags,fields)");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update160(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 160");
        db.beginTransaction();
        try {
            // This repeats the clear and counter reset of step 159. A database upgraded through
            // both steps runs it twice, and one already at 159 still has its form tables emptied
            // here.
            DataBaseUtils.clearTablesIfExists(db, new String[]{"forms", "formsalespoints", "formscompletedsalespoints", "formlistitem", "formlistitemfields", "formlistitemposlist", "formlistitemsalespoint"});

            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"Form"});
            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"FormListItem"});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Steps 161 to 169 open no transaction of their own, unlike 143 to 160. Each statement then
     * commits on its own unless the caller holds a transaction, so a failure partway can leave
     * earlier columns added or tables already emptied.
     */
    private void update161(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 161");

        DataBaseUtils.addColumnIfNotExist(db, "document_details", "source", "TEXT");
    }

    private void update162(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 162");

        // All four list-item tables are emptied, but only the FormListItem counter is reset.
        DataBaseUtils.clearTablesIfExists(db, new String[]{"formlistitem", "formlistitemfields", "formlistitemposlist", "formlistitemsalespoint"});
        DataBaseUtils.addColumnIfNotExist(db, "formlistitem", "position", "INTEGER");
        db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"FormListItem"});
    }

    private void update163(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 163");

        DataBaseUtils.addColumnIfNotExist(db, "division", "transport_types_in_document_details", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "division", "loading_warehouses_in_document_details", "TEXT");

        DataBaseUtils.addColumnIfNotExist(db, "orders", "transporttypes", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "orders", "loadingwarehouses", "TEXT");
    }

    private void update164(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 164");

        // The table is emptied before the column is added. This step resets no updated_inc entry.
        DataBaseUtils.clearTablesIfExists(db, new String[]{"formlistitem"});
        DataBaseUtils.addColumnIfNotExist(db, "formlistitem", "categoryitems", "TEXT");
    }

    //advancepayment field
    private void update165(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 165");

        // The table is emptied before the column is added. This step resets no updated_inc entry.
        DataBaseUtils.clearTablesIfExists(db, new String[]{"cashreceipt"});
        DataBaseUtils.addColumnIfNotExist(db, "cashreceipt", "advancepayment", "INTEGER");
    }

    //relativeunit, relativecoefficient
    private void update166(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 166");

        DataBaseUtils.clearTablesIfExists(db, new String[]{"products"});
        // Products are emptied and the Product counter is reset before any column is added. With
        // no transaction here, a failure in the column steps leaves the table already empty.
        db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"Product"});
        DataBaseUtils.addColumnIfNotExist(db, "products", "relativeunit", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "products", "relativecoefficient", "NUMERIC");
        DataBaseUtils.addColumnIfNotExist(db, "order_product", "relativeunit", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "order_product", "relativecoefficient", "NUMERIC");
    }

    private void update167(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 167");

        DataBaseUtils.addColumnIfNotExist(db, "sales_points", "hasexpiringtasks", "INTEGER");
        // Unlike the column above, the index has no guard and fails if it already exists. With no
        // transaction here, the column stays in place in that case.
        db.execSQL("CREATE INDEX `salespoints_hasexpiringtasks` ON `sales_points`(`hasexpiringtasks`)");
    }

    private void update168(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 168");

        DataBaseUtils.addColumnIfNotExist(db, "tasks", "fields", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "taskresults", "valueitems", "TEXT");
    }

    private void update169(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 169");
        // This table has no IF NOT EXISTS, so this step fails if oosproblem is already present.
        db.execSQL("CREATE TABLE oosproblem (`oosproblemid` TEXT, `oosreasonid` TEXT, `name` TEXT, `position` INTEGER, PRIMARY KEY (`oosproblemid`))");
    }

    /**
     * The DAO is built on the first call and kept for the life of this helper, so later calls
     * return the same instance. The other getters follow the same pattern.
     */
    public HistoryPhotoDao getHistoryPhotoDao() {
        if (historyPhotoDao == null) {
            historyPhotoDao = new HistoryPhotoDao(this);
        }
        return historyPhotoDao;
    }

    public FormCompletedSalesPointDao getFormCompletedSalesPointDao() {
        if (formCompletedSalesPointDao == null) {
            formCompletedSalesPointDao = new FormCompletedSalesPointDao(this);
        }
        return formCompletedSalesPointDao;
    }

    public FormListItemFieldDao getFormListItemFieldDao() {
        if (formListItemFieldDao == null) {
            formListItemFieldDao = new FormListItemFieldDao(this);
        }
        return formListItemFieldDao;
    }

    public FormFillingDao getFormFillingDao() {
        if (formFillingDao == null) {
            formFillingDao = new FormFillingDao(this);
        }
        return formFillingDao;
    }

    public FormListItemDao getFormListItemDao() {
        if (formListItemDao == null) {
            formListItemDao = new FormListItemDao(this);
        }
        return formListItemDao;
    }

    public FormListItemSalesPointDao getFormListItemSalesPointDao() {
        if (formListItemSalesPointDao == null) {
            formListItemSalesPointDao = new FormListItemSalesPointDao(this);
        }
        return formListItemSalesPointDao;
    }

    public FormListItemPosListDao getFormListItemPosListDao() {
        if (formListItemPosListDao == null) {
            formListItemPosListDao = new FormListItemPosListDao(this);
        }
        return formListItemPosListDao;
    }

    public TaskPosListDao getTaskPosListDao() {
        if (taskPosListDao == null) {
            taskPosListDao = new TaskPosListDao(this);
        }
        return taskPosListDao;
    }

    public PosListSalesPointDao getPosListSalesPointDao() {
        if (posListSalesPointDao == null) {
            posListSalesPointDao = new PosListSalesPointDao(this);
        }
        return posListSalesPointDao;
    }

    public PosListDao getPosListDao() {
        if (posListDao == null) {
            posListDao = new PosListDao(this);
        }
        return posListDao;
    }

    public OOSReasonDao getOOSReasonDao() {
        if (oosReasonDao == null) {
            this.oosReasonDao = new OOSReasonDao(this);
        }

        return this.oosReasonDao;
    }

    public OOSProblemDao getOOSProblemDao() {
        if (oosProblemDao == null) {
            this.oosProblemDao = new OOSProblemDao(this);
        }

        return this.oosProblemDao;
    }

    public OOSDocumentDao getOOSDocumentDao() {
        if (oosDocumentDao == null) {
            this.oosDocumentDao = new OOSDocumentDao(this);
        }

        return this.oosDocumentDao;
    }

    public PriceCheckDocumentDao getPriceCheckDocumentDao() {
        if (priceCheckDocumentDao == null) {
            this.priceCheckDocumentDao = new PriceCheckDocumentDao(this);
        }

        return this.priceCheckDocumentDao;
    }

    public VisitDocumentDao getVisitDocumentDao() {
        if (visitDocumentDao == null) {
            this.visitDocumentDao = new VisitDocumentDao(this);
        }

        return this.visitDocumentDao;
    }

    public TaskCompletedSalesPointDao getTaskCompletedSalesPointDao() {
        if (taskCompletedSalesPointDao == null) {
            this.taskCompletedSalesPointDao = new TaskCompletedSalesPointDao(this);
        }

        return this.taskCompletedSalesPointDao;
    }

    public RevaluationSupervisorDao getRevaluationSupervisorDao() {
        if (revaluationSupervisorDao == null) {
            this.revaluationSupervisorDao = new RevaluationSupervisorDao(this);
        }

        return this.revaluationSupervisorDao;
    }

    public FormSalesPointDao getFormSalesPointDao() {
        if (formSalesPointDao == null) {
            formSalesPointDao = new FormSalesPointDao(this);
        }
        return formSalesPointDao;
    }
}
