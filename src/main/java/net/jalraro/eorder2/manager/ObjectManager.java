/*
 * Serves as the shared access point to local storage and remote clients for one Context. The
 * DbHelper and SystemDbHelper are built at construction, while the REST clients, the API manager
 * and the history-sales manager are created on first request, and restart can drop them. When the
 * server or the user changes, the clear and prepare methods wipe local tables, image folders and
 * the history-sales database. syncObjects routes a downloaded list to the DAO for its class, and
 * dropDataBase deletes the main database and restarts the app through a scheduled StartActivity
 * launch.
 */
package net.jalraro.eorder2.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.HistorySalesDataBaseManager;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.SystemDbHelper;
import net.jalraro.eorder2.activity.StartActivity;
import net.jalraro.eorder2.entity.data.AgentPriceList;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.Category;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.CustomKpiHead;
import net.jalraro.eorder2.entity.data.CustomKpiModel;
import net.jalraro.eorder2.entity.data.Division;
import net.jalraro.eorder2.entity.data.DivisionClient;
import net.jalraro.eorder2.entity.data.Form;
import net.jalraro.eorder2.entity.data.FormListItem;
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
import net.jalraro.eorder2.entity.data.Team;
import net.jalraro.eorder2.misc.ImageLocations;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.onlinedata.dao.AmazonREST;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.util.AgentPriceListUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DocumentRemoveHelper;
import net.jalraro.eorder2.util.Utils;

public class ObjectManager {

    public static final int SYNC_UPDATE_LIMIT = 1;

    private DbHelper helper;
    private final Context context;
    private EorderREST eorderREST;
    private SystemDbHelper systemDbHelper;
    private HistorySalesDataBaseManager historySalesDataBaseManager;
    private EorderApiManager eorderApiManager;
    private AmazonREST amazonREST;

    public ObjectManager(Context context) {
        // DbHelper receives this manager rather than the Context, so it is built only after
        // context is assigned; systemDbHelper has no lazy getter and is set only here.
        this.context = context;
        helper = new DbHelper(this);
        systemDbHelper = new SystemDbHelper(context);
    }

    public Context getContext() {
        return context;
    }

    public DbHelper getHelper() {
        // Recreates helper if it is null; every table clear below reaches the database through
        // this getter.
        if (helper == null) {
            helper = new DbHelper(this);
        }
        return helper;
    }

    public EorderREST getEorderREST() {
        if (eorderREST == null) {
            eorderREST = new EorderREST(context);
        }
        return eorderREST;
    }

    public SystemDbHelper getSystemDbHelper() {
        return systemDbHelper;
    }

    public HistorySalesDataBaseManager getHistorySalesDataBaseManager() {
        if (historySalesDataBaseManager == null) {
            historySalesDataBaseManager = new HistorySalesDataBaseManager(this);
        }
        return historySalesDataBaseManager;
    }

    public EorderApiManager getEorderApiManager() {
        if (this.eorderApiManager == null) {
            this.eorderApiManager = new EorderApiManager(context);
        }
        return this.eorderApiManager;
    }

    public AmazonREST getAmazonREST() {
        if (amazonREST == null) {
            amazonREST = new AmazonREST(context);
        }
        return amazonREST;
    }

    private SalesApplication getSalesApplication() {
        // Casts the application context, so it throws ClassCastException when the application is
        // not a SalesApplication; only syncObjects uses it, to read the logged-in agent code.
        return (SalesApplication) getContext().getApplicationContext();
    }

    public void restart() {
        // Nulls the REST client, the history-sales manager and the API manager so their getters
        // build fresh instances on next use; helper, systemDbHelper and amazonREST are kept.
        this.eorderREST = null;
        this.historySalesDataBaseManager = null;
        this.eorderApiManager = null;
    }

    public void clearDocumentDataTables() {
        // Document tables such as orders, returns, revaluations, stock, photos, tasks, visits,
        // surveys and form filling; the list is handed to DataBaseUtils.clearTablesIfExists.
        final String[] documentTables = new String[]{
                "orders",
                "order_product",
                "order_price",
                "order_order_product",
                "return_documents",
                "revaluation_documents",
                "stock_documents",
                "client_photo_documents",
                "photo_meta_data",
                "document_details",
                "salespointstates",
                "salespointsurveysstates",
                "taskdocuments",
                "taskresultdocuments",
                "revaluationsupervisors",
                "visitdocument",
                "oosdocument",
                "formfilling",
                "survey_documents",
                "formfillingformlistitem"
        };
        DataBaseUtils.clearTablesIfExists(getHelper().getWritableDatabase(), documentTables);
    }

    private void clearDownloadedDataTables() {
        // Tables filled from the server, among them catalogs, clients, sales points, products,
        // prices, promotions, tasks, forms, teams, users and the fts tables; taskdocuments and
        // taskresultdocuments are cleared here as well as in clearDocumentDataTables.
        final String[] downloadedDataTables = new String[]{
                "catalog_products",
                "catalogs",
                "categories",
                "clients",
                "division_client",
                "json_objects",
                "pricelistproducts",
                "salespointpricelists",
                "prices",
                "product_categories",
                "product_super_position",
                "products",
                "promo_regions",
                "promo_sales_points",
                "promo_shop_chain",
                "promoclients",
                "promoconfsalespoints",
                "promopricelists",
                "promo_products",
                "promotions",
                "sales_points",
                "pricelists",
                "stock",
                "updates",
                "ftsclients",
                "ftssalespoints",
                "ftsproducts",
                "tags",
                "forms",
                "division",
                "userturnover",
                "customkpi",
                "customkpihead",
                "tasks",
                "tasksalespoints",
                "taskdocuments",
                "taskresults",
                "taskresultdocuments",
                "pricelisttemplate",
                "agentpricelist",
                "formsalespoints",
                "taskcompletedsalespoints",
                "taskposlist",
                "poslist",
                "poslistsalespoint",
                "formlistitem",
                "formlistitemposlist",
                "formlistitemposlist",
                "formlistitemflieds",
                "formscompletedsalespoints",
                "historyphoto",
                "salespointtags",
                "task_users",
                "teams",
                "team_users",
                "users",
                "task_teams",
                "ftsformlistitems"
        };
        DataBaseUtils.clearTablesIfExists(getHelper().getWritableDatabase(), downloadedDataTables);
    }

    private void clearAdditionalTable() {
        // Holds only salespointstates, which is also in the document list; prepareNewUser needs it
        // because it does not clear the document tables wholesale.
        final String[] salesPointsStatesTables = new String[]{
                "salespointstates",
        };
        DataBaseUtils.clearTablesIfExists(getHelper().getWritableDatabase(), salesPointsStatesTables);
    }

    private void removeTakenPhotos() {
        // getExternalFilesDir can return null when external storage is unavailable, so a null or
        // missing folder is skipped; the same check guards the signature and product-photo folders
        // below.
        File dir = context.getExternalFilesDir(ImageLocations.PHOTO_FOLDER);
        if (dir != null && dir.exists()) {
            Utils.deleteFolder(dir);
        }
    }

    private void removeSignatures() {
        File dir = context.getExternalFilesDir(ImageLocations.SIGNATURE_FOLDER);
        if (dir != null && dir.exists()) {
            Utils.deleteFolder(dir);
        }
    }

    private void removeProductPhotos() {
        File dir = context.getExternalFilesDir(ImageLocations.PRODUCTS_PHOTO_FOLDER);
        if (dir != null && dir.exists()) {
            Utils.deleteFolder(dir);
        }
    }

    public void prepareNewServer() {
        // Runs before anything else so that the history-sales manager used at the end of this
        // method is a new instance.
        restart();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // The table clears run inside this transaction. If any step, including a folder deletion,
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back the changes
        // made through db, while folders already deleted stay deleted.
        db.beginTransaction();
        try {
            clearDocumentDataTables();
            clearAdditionalTable();
            clearDownloadedDataTables();
            removeTakenPhotos();
            removeSignatures();
            removeProductPhotos();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after the transaction has ended and is not covered by it.
        getHistorySalesDataBaseManager().deleteDataBase();
    }

    public void clearDownloadedData() {
        // Lighter reset: clears the downloaded tables and the history-sales database with no
        // transaction, keeping the document tables and all image folders.
        clearDownloadedDataTables();
        getHistorySalesDataBaseManager().deleteDataBase();
    }

    public void prepareNewUser() {
        // Reset for a new user on the same server. Downloaded data and sales-point states are
        // cleared, and documents go through DocumentRemoveHelper.removeSentDocuments instead of
        // being cleared wholesale. Taken photos and signatures are kept.
        SQLiteDatabase db = getHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            clearDownloadedDataTables();
            DocumentRemoveHelper documentRemoveHelper = new DocumentRemoveHelper(getHelper());
            documentRemoveHelper.removeSentDocuments();
            clearAdditionalTable();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The history database and the product photos are removed only after the table work has
        // committed; a throw inside the transaction skips both.
        getHistorySalesDataBaseManager().deleteDataBase();
        removeProductPhotos();
    }

    public <T> void syncObjects(Class<T> clazz, List<T> tList) {
        // Dispatches on exact class equality, so a subclass of a listed type reaches the
        // RuntimeException. The casts are unchecked: the caller must pass a list whose elements
        // match clazz, or a ClassCastException appears later inside the DAO.
        if (clazz.equals(Client.class)) {
            getHelper().getClientDao().insertOrReplace((List<Client>) tList);
        } else if (clazz.equals(SalesPoint.class)) {
            getHelper().getSalesPointDao().insertOrReplace((List<SalesPoint>) tList);
        } else if (clazz.equals(Category.class)) {
            getHelper().getCategoryDao().insertOrReplace((List<Category>) tList);
        } else if (clazz.equals(Product.class)) {
            getHelper().getProductDao().insertOrReplace((List<Product>) tList);
        } else if (clazz.equals(Price.class)) {
            getHelper().getPriceDao().insertOrReplace((List<Price>) tList);
        } else if (clazz.equals(Stock.class)) {
            getHelper().getStockDao().insertOrReplace((List<Stock>) tList);
        } else if (clazz.equals(Promotion.class)) {
            getHelper().getPromotionDao().insertOrReplace((List<Promotion>) tList);
        } else if (clazz.equals(Catalog.class)) {
            getHelper().getCatalogDao().insertOrReplace((List<Catalog>) tList);
        } else if (clazz.equals(ProductSuperPosition.class)) {
            getHelper().getProductSuperPositionDao().insertOrReplace((List<ProductSuperPosition>) tList);
        } else if (clazz.equals(PriceList.class)) {
            getHelper().getPriceListDao().insertOrReplace((List<PriceList>) tList);
        } else if (clazz.equals(PriceListProduct.class)) {
            getHelper().getPriceListProductDao().insertOrReplace((List<PriceListProduct>) tList);
        } else if (clazz.equals(DivisionClient.class)) {
            getHelper().getDivisionClientDao().insertOrReplace((List<DivisionClient>) tList);
        } else if (clazz.equals(Form.class)) {
            getHelper().getFormDao().insertOrReplace((List<Form>) tList);
        } else if (clazz.equals(Division.class)) {
            getHelper().getDivisionDao().insertOrReplace((List<Division>) tList);
        } else if (clazz.equals(CustomKpiModel.class)) {
            getHelper().getCustomKpiDao().insertOrReplace((List<CustomKpiModel>) tList);
        } else if (clazz.equals(CustomKpiHead.class)) {
            getHelper().getCustomKpiHeadDao().insertOrReplace((List<CustomKpiHead>) tList);
        } else if (clazz.equals(PriceListTemplate.class)) {
            getHelper().getPriceListTemplateDao().insertOrReplace((List<PriceListTemplate>) tList);
        } else if (clazz.equals(Tag.class)) {
            getHelper().getTagsDao().insertOrReplace((List<Tag>) tList);
        } else if (clazz.equals(User.class)) {
            getHelper().getUsersDao().insertOrReplace((List<User>) tList);
        } else if (clazz.equals(Team.class)) {
            getHelper().getTeamsDao().insertOrReplace((List<Team>) tList);
        } else if (clazz.equals(PosList.class)) {
            getHelper().getPosListDao().insertOrReplace((List<PosList>) tList);
        } else if (clazz.equals(FormListItem.class)) {
            getHelper().getFormListItemDao().insertOrReplace((List<FormListItem>) tList);
        } else if (clazz.equals(AgentPriceList.class)) {
            // When the logged-in user has a non-empty agent code, only the rows that
            // AgentPriceListUtils.removeAllExcepAgent keeps for that code are stored; with an
            // empty code the whole list is stored.
            String agent = getSalesApplication().getLogInPreferences().getUserAgentCode();
            List<AgentPriceList> cleanedList = (List<AgentPriceList>) tList;
            if (!Utils.isStringEmpty(agent)) {
                cleanedList = AgentPriceListUtils.removeAllExcepAgent(cleanedList, agent);
            }
            getHelper().getAgentPriceListDao().insertOrReplace(cleanedList);
        } else {
            throw new RuntimeException(clazz.getSimpleName() + " class not supported");
        }
    }

    public void dropDataBase() {
        // Deletes the database file named data and then ends the process; the app comes back only
        // because StartActivity is scheduled before the exit.
        context.deleteDatabase("data");
        Intent intent = new Intent(context, StartActivity.class);
        // FLAG_CANCEL_CURRENT cancels any matching pending intent already held, so repeated calls
        // leave a single scheduled launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 123456,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC fires at wall-clock time about 100 ms from now without waking the device;
        // System.exit must follow this call, or nothing would be scheduled.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

}
