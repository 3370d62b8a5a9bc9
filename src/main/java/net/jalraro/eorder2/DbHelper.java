/*
 * Manages the app's SQLite database file through Android's SQLiteOpenHelper. It builds and
 * upgrades the schema by replaying numbered migration steps, and it hands out one cached DAO
 * object per table group. A new database goes through onUpgrade from version 0, so fresh installs
 * and upgrades run the same chain of updateN methods, each reached through its case in the switch.
 * Every step receives the original oldVersion rather than its predecessor's number, which lets a
 * step tell a fresh build (0) from a real upgrade. Many steps empty synced tables and delete or
 * zero that entity's row in updates, which resets its sync state. The getters build each DAO on
 * first call, passing this helper or, for two of them, the ObjectManager.
 */
package net.jalraro.eorder2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import net.jalraro.eorder2.data.dao.AgentPriceListDao;
import net.jalraro.eorder2.data.dao.CashReceiptDao;
import net.jalraro.eorder2.data.dao.CashReceiptDocumentDao;
import net.jalraro.eorder2.data.dao.CatalogDao;
import net.jalraro.eorder2.data.dao.CatalogProductDao;
import net.jalraro.eorder2.data.dao.CategoryDao;
import net.jalraro.eorder2.data.dao.ClientDao;
import net.jalraro.eorder2.data.dao.ClientPhotoDocumentDao;
import net.jalraro.eorder2.data.dao.CustomKpiDao;
import net.jalraro.eorder2.data.dao.CustomKpiHeadDao;
import net.jalraro.eorder2.data.dao.DivisionClientDao;
import net.jalraro.eorder2.data.dao.DivisionDao;
import net.jalraro.eorder2.data.dao.DocumentDetailsDao;
import net.jalraro.eorder2.data.dao.FTSClientDao;
import net.jalraro.eorder2.data.dao.FTSFormListItemDao;
import net.jalraro.eorder2.data.dao.FTSProductDao;
import net.jalraro.eorder2.data.dao.FTSSalesPointDao;
import net.jalraro.eorder2.data.dao.FTSTeamDao;
import net.jalraro.eorder2.data.dao.FTSUserDao;
import net.jalraro.eorder2.data.dao.FormCompletedSalesPointDao;
import net.jalraro.eorder2.data.dao.FormDao;
import net.jalraro.eorder2.data.dao.FormFillingDao;
import net.jalraro.eorder2.data.dao.FormFillingFormListItemDao;
import net.jalraro.eorder2.data.dao.FormListItemDao;
import net.jalraro.eorder2.data.dao.FormListItemFieldDao;
import net.jalraro.eorder2.data.dao.FormListItemPosListDao;
import net.jalraro.eorder2.data.dao.FormListItemSalesPointDao;
import net.jalraro.eorder2.data.dao.FormSalesPointDao;
import net.jalraro.eorder2.data.dao.HistoryPhotoDao;
import net.jalraro.eorder2.data.dao.MapTableDao;
import net.jalraro.eorder2.data.dao.OOSDocumentDao;
import net.jalraro.eorder2.data.dao.OOSProblemDao;
import net.jalraro.eorder2.data.dao.OOSReasonDao;
import net.jalraro.eorder2.data.dao.OrderDao;
import net.jalraro.eorder2.data.dao.OrderOrderProductOrmDao;
import net.jalraro.eorder2.data.dao.OrderPriceDao;
import net.jalraro.eorder2.data.dao.OrderProductDao;
import net.jalraro.eorder2.data.dao.OrderStatusDao;
import net.jalraro.eorder2.data.dao.PhotoMetaDataDao;
import net.jalraro.eorder2.data.dao.PosListDao;
import net.jalraro.eorder2.data.dao.PosListSalesPointDao;
import net.jalraro.eorder2.data.dao.PriceCheckDocumentDao;
import net.jalraro.eorder2.data.dao.PriceDao;
import net.jalraro.eorder2.data.dao.PriceListDao;
import net.jalraro.eorder2.data.dao.PriceListProductDao;
import net.jalraro.eorder2.data.dao.PriceListTemplateDao;
import net.jalraro.eorder2.data.dao.ProductCategoryDao;
import net.jalraro.eorder2.data.dao.ProductDao;
import net.jalraro.eorder2.data.dao.ProductSuperPositionDao;
import net.jalraro.eorder2.data.dao.PromoClientDao;
import net.jalraro.eorder2.data.dao.PromoConfSalesPointDao;
import net.jalraro.eorder2.data.dao.PromoPriceListDao;
import net.jalraro.eorder2.data.dao.PromoProductDao;
import net.jalraro.eorder2.data.dao.PromoRegionDao;
import net.jalraro.eorder2.data.dao.PromoSalesPointDao;
import net.jalraro.eorder2.data.dao.PromoShopChainDao;
import net.jalraro.eorder2.data.dao.PromotionDao;
import net.jalraro.eorder2.data.dao.ReturnDocumentDao;
import net.jalraro.eorder2.data.dao.RevaluationDocumentDao;
import net.jalraro.eorder2.data.dao.RevaluationSupervisorDao;
import net.jalraro.eorder2.data.dao.SalesPointDao;
import net.jalraro.eorder2.data.dao.SalesPointPriceListsDao;
import net.jalraro.eorder2.data.dao.SalesPointStatesDao;
import net.jalraro.eorder2.data.dao.SalesPointSurveyStateDao;
import net.jalraro.eorder2.data.dao.SalesPointTagDao;
import net.jalraro.eorder2.data.dao.SalesPointTypeDao;
import net.jalraro.eorder2.data.dao.StockDao;
import net.jalraro.eorder2.data.dao.StockDocumentDao;
import net.jalraro.eorder2.data.dao.SurveyDocumentDao;
import net.jalraro.eorder2.data.dao.TagDao;
import net.jalraro.eorder2.data.dao.TaskCompletedSalesPointDao;
import net.jalraro.eorder2.data.dao.TaskCompletedUserDao;
import net.jalraro.eorder2.data.dao.TaskDao;
import net.jalraro.eorder2.data.dao.TaskDocumentDao;
import net.jalraro.eorder2.data.dao.TaskPosListDao;
import net.jalraro.eorder2.data.dao.TaskResultDao;
import net.jalraro.eorder2.data.dao.TaskResultDocumentDao;
import net.jalraro.eorder2.data.dao.TaskSalesPointDao;
import net.jalraro.eorder2.data.dao.TaskTeamDao;
import net.jalraro.eorder2.data.dao.TaskUserDao;
import net.jalraro.eorder2.data.dao.TeamDao;
import net.jalraro.eorder2.data.dao.TeamUserDao;
import net.jalraro.eorder2.data.dao.UpdateDao;
import net.jalraro.eorder2.data.dao.UserDao;
import net.jalraro.eorder2.data.dao.UserTurnoverDao;
import net.jalraro.eorder2.data.dao.VisitDocumentDao;
import net.jalraro.eorder2.manager.ObjectManager;
import android.database.Cursor;
import android.util.Pair;
import hirondelle.date4j.DateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.jalraro.eorder2.util.DataBaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.util.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.misc.CrashReporter;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

/**
 * Besides the schema work, records whether this process created the file (dbCreated) and which
 * version it found on disk (oldDbVersion). SQLiteOpenHelper only calls onCreate or onUpgrade on
 * the first getReadableDatabase or getWritableDatabase call, so both flags hold their defaults
 * until then. Callers that read them must do so after the database has been opened once.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = DbHelper.class.getSimpleName();

    /**
     * Passed to SQLiteOpenHelper as a bare name, so the file is placed in the app's default
     * database directory rather than at an explicit path.
     */
    public static final String DB_NAME = "data";
    /**
     * Must match the highest case in onUpgrade's switch. onCreate replays steps 1 up to this
     * number, and a version without a case does nothing at all. Adding a schema change therefore
     * means raising this constant and adding both the case and its updateN method; otherwise the
     * new step never runs on any device.
     */
    private static final int DB_VERSION = 169;

    /**
     * Source of the Context given to SQLiteOpenHelper. It is also the constructor argument for
     * ProductDao and CategoryDao, which, unlike every other DAO here, do not receive this helper.
     */
    private final ObjectManager objectManager;
    /**
     * Held so getContext can return it. update75 casts its application context to SalesApplication
     * to read the logged-in user id during a migration.
     */
    private Context context;

    /**
     * Written only by onUpgrade. It stays 0 when the database was just created (onCreate passes 0)
     * and also when the file was already current and no upgrade ran.
     */
    private int oldDbVersion;
    /**
     * Set to true only inside onCreate, that is, when the database file had no schema version
     * before this helper opened it.
     */
    private boolean dbCreated;

    /**
     * Each DAO field from here down starts as null and is set by its getter on the first call.
     * After that the getter keeps returning the same object, so all callers of one helper share
     * one DAO instance per type.
     */
    private UpdateDao updateDao;

    private UserDao usersDao;
    private TagDao tagsDao;
    private TeamDao teamsDao;
    private TeamUserDao teamUsersDao;
    private CatalogDao catalogDao;

    private CustomKpiHeadDao customKpiHeadDao;
    private CustomKpiDao customKpiDao;
    private ProductDao productDao;
    private ProductCategoryDao productCategoryDao;
    private CatalogProductDao catalogProductDao;
    private ProductSuperPositionDao productSuperPositionDao;
    private SalesPointTypeDao salesPointTypeDao;
    private SalesPointTagDao salesPointTagDao;
    private SalesPointStatesDao salesPointStatesDao;
    private SalesPointSurveyStateDao salesPointSurveyStateDao;
    private PriceDao priceDao;

    private PriceListDao priceListDao;
    private SalesPointPriceListsDao salesPointPriceListDao;
    private PriceListProductDao priceListProductDao;

    private PosListDao posListDao;
    private PosListSalesPointDao posListSalesPointDao;

    private DivisionDao divisionDao;
    private DivisionClientDao divisionClientDao;

    private SalesPointDao salesPointDao;
    private ClientDao clientDao;

    private OOSReasonDao oosReasonDao;
    private OOSProblemDao oosProblemDao;

    private CashReceiptDao cashReceiptDao;
    private ReturnDocumentDao returnDocumentDao;

    private OrderProductDao orderProductDao;
    private OrderPriceDao orderPriceDao;
    private OrderOrderProductOrmDao orderOrderProductDao;
    private OrderDao orderDao;
    private OrderStatusDao orderStatusDao;

    private StockDao stockDao;

    private MapTableDao mapTableDao;
    private CategoryDao categoryDao;
    private PromotionDao promotionDao;

    /**
     * Holds the UserTurnoverDao; getUserTurnoverDao is the only code that fills it.
     */
    private UserTurnoverDao kpiDao;

    private TaskDao taskDao;
    private TaskUserDao taskUsersDao;
    private TaskTeamDao taskTeamsDao;
    private TaskSalesPointDao taskSalesPointDao;
    private TaskPosListDao taskPosListDao;
    private TaskResultDao taskResultDao;

    private HistoryPhotoDao historyPhotoDao;
    private PhotoMetaDataDao photoMetaDataDao;

    private DocumentDetailsDao documentDetailsDao;

    private RevaluationSupervisorDao revaluationSupervisorDao;
    private RevaluationDocumentDao revaluationDocumentDao;

    private SurveyDocumentDao surveyDocumentDao;

    private FormSalesPointDao formSalesPointDao;
    private FormFillingDao formFillingDao;
    private FormListItemDao formListItemDao;
    private FormListItemFieldDao formListItemFieldDao;
    private FormListItemPosListDao formListItemPosListDao;
    private FormListItemSalesPointDao formListItemSalesPointDao;
    private FormDao formDao;

    private PromoClientDao promoClientDao;
    private PromoProductDao promoProductDao;
    private PromoRegionDao promoRegionDao;
    private PromoShopChainDao promoShopChainDao;
    private PromoConfSalesPointDao promoConfSalesPointDao;
    private PromoPriceListDao promoPriceListDao;
    private PromoSalesPointDao promoSalesPointDao;

    private TaskCompletedUserDao taskCompletedUserDao;
    private TaskCompletedSalesPointDao taskCompletedSalesPointDao;

    private FormCompletedSalesPointDao formCompletedSalesPointDao;

    private FTSProductDao ftsProductDao;
    private FTSClientDao ftsClientDao;
    private FTSTeamDao ftsTeamDao;
    private FTSUserDao ftsUserDao;
    private FTSSalesPointDao ftsSalesPointDao;
    private FTSFormListItemDao ftsFormListItemDao;

    private VisitDocumentDao visitDocumentDao;
    private AgentPriceListDao agentPriceListDao;
    private CashReceiptDocumentDao cashReceiptDocumentDao;
    private PriceListTemplateDao priceListTemplateDao;
    private PriceCheckDocumentDao priceCheckDocumentDao;
    private ClientPhotoDocumentDao clientPhotoDocumentDao;
    private OOSDocumentDao oosDocumentDao;
    private StockDocumentDao stockDocumentDao;
    private TaskResultDocumentDao taskResultDocumentDao;
    private TaskDocumentDao taskDocumentDao;
    private FormFillingFormListItemDao formFillingFormListItemDao;

    /**
     * Passes a null CursorFactory, so SQLite's default cursors are used. Constructing the helper
     * does not open the file. Creation or upgrade happens later, on the first request for a
     * database, and can therefore run from whatever thread makes that request.
     */
    public DbHelper(ObjectManager objectManager) {

        // The context, name and version go to the superclass. DB_VERSION decides whether onCreate
        // or onUpgrade runs when the file is first opened.
        super(objectManager.getContext(), DB_NAME, null, DB_VERSION);
        this.objectManager = objectManager;
        this.context = objectManager.getContext();
    }

    /**
     * True only after onCreate has run in this process; before the first database open it is still
     * false.
     */
    public boolean isDbCreated() {
        return dbCreated;
    }

    /**
     * The schema version found on disk before the current upgrade. It is 0 after a fresh create or
     * when no upgrade was needed.
     */
    public int getOldDbVersion() {
        return oldDbVersion;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds the whole schema by replaying every migration step from an empty file instead of
     * keeping one separate CREATE script. The schema a fresh install gets is therefore exactly the
     * one an upgraded install ends with.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.i("eorder", "Creating DB");
        // Set before the steps run, so the flag is already true even if a step throws part-way
        // through the first build.
        dbCreated = true;
        // An oldVersion of 0 is the signal that steps such as update42 and update43 check to skip
        // data conversions that only make sense when old rows exist.
        onUpgrade(db, 0, DB_VERSION);
    }

    /**
     * Runs on every open, after any create or upgrade. Enabling write-ahead logging here lets
     * reads proceed on other connections while one write transaction is in progress.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.enableWriteAheadLogging();
    }

    // Runs every per-version update step from oldVersion + 1 up to newVersion.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keeps the version that was on disk for getOldDbVersion. A value of 0 means onCreate made
        // this call.
        oldDbVersion = oldVersion;
        Log.i("eorder", "oldVersion: " + oldVersion + "  new Version: " + newVersion);
        // Example: a database at version 165 opened with DB_VERSION 169 runs i = 166, 167, 168 and
        // 169, in that order. Each step still receives oldVersion 165 and newVersion 169, not i -
        // 1 and i. A failed step throws out of this loop, so the steps after it do not run.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            // Values of i that have no case fall through without effect. For a fresh build,
            // versions 1 to 39 do nothing, and update40 is the first step that runs.
            switch (i) {
                case 40: update40(db, oldVersion, newVersion); break;
                case 41: update41(db, oldVersion, newVersion); break;
                case 42: update42(db, oldVersion, newVersion); break;
                case 43: update43(db, oldVersion, newVersion); break;
                case 44: update44(db, oldVersion, newVersion); break;
                case 45: update45(db, oldVersion, newVersion); break;

                case 46: update46(db, oldVersion, newVersion); break;
                case 47: update47(db, oldVersion, newVersion); break;
                case 48: update48(db, oldVersion, newVersion); break;
                case 49: update49(db, oldVersion, newVersion); break;
                case 50: update50(db, oldVersion, newVersion); break;

                case 51: update51(db, oldVersion, newVersion); break;
                case 52: update52(db, oldVersion, newVersion); break;
                case 53: update53(db, oldVersion, newVersion); break;
                case 54: update54(db, oldVersion, newVersion); break;
                case 55: update55(db, oldVersion, newVersion); break;
                case 56: update56(db, oldVersion, newVersion); break;

                case 57: update57(db, oldVersion, newVersion); break;
                case 58: update58(db, oldVersion, newVersion); break;
                case 59: update59(db, oldVersion, newVersion); break;

                case 60: update60(db, oldVersion, newVersion); break;
                case 61: update61(db, oldVersion, newVersion); break;
                case 62: update62(db, oldVersion, newVersion); break;
                case 63: update63(db, oldVersion, newVersion); break;
                case 64: update64(db, oldVersion, newVersion); break;
                case 65: update65(db, oldVersion, newVersion); break;
                case 66: update66(db, oldVersion, newVersion); break;
                case 67: update67(db, oldVersion, newVersion); break;
                case 68: update68(db, oldVersion, newVersion); break;
                case 69: update69(db, oldVersion, newVersion); break;
                case 70: update70(db, oldVersion, newVersion); break;
                case 71: update71(db, oldVersion, newVersion); break;
                case 72: update72(db, oldVersion, newVersion); break;
                case 73: update73(db, oldVersion, newVersion); break;
                case 74: update74(db, oldVersion, newVersion); break;
                case 75: update75(db, oldVersion, newVersion); break;
                case 76: update76(db, oldVersion, newVersion); break;
                case 77: update77(db, oldVersion, newVersion); break;
                case 78: update78(db, oldVersion, newVersion); break;
                case 79: update79(db, oldVersion, newVersion); break;
                case 80: update80(db, oldVersion, newVersion); break;
                case 81: update81(db, oldVersion, newVersion); break;
                case 82: update82(db, oldVersion, newVersion); break;
                case 83: update83(db, oldVersion, newVersion); break;
                case 84: update84(db, oldVersion, newVersion); break;
                case 85: update85(db, oldVersion, newVersion); break;
                case 86: update86(db, oldVersion, newVersion); break;
                case 87: update87(db, oldVersion, newVersion); break;
                case 88: update88(db, oldVersion, newVersion); break;
                case 89: update89(db, oldVersion, newVersion); break;
                case 90: update90(db, oldVersion, newVersion); break;
                case 91: update91(db, oldVersion, newVersion); break;
                case 92: update92(db, oldVersion, newVersion); break;
                case 93: update93(db, oldVersion, newVersion); break;
                case 94: update94(db, oldVersion, newVersion); break;
                case 95: update95(db, oldVersion, newVersion); break;
                case 96: update96(db, oldVersion, newVersion); break;
                case 97: update97(db, oldVersion, newVersion); break;
                case 98: update98(db, oldVersion, newVersion); break;
                case 99: update99(db, oldVersion, newVersion); break;
                case 100: update100(db, oldVersion, newVersion); break;

                case 101: update101(db, oldVersion, newVersion); break;
                case 102: update102(db, oldVersion, newVersion); break;
                case 103: update103(db, oldVersion, newVersion); break;
                case 104: update104(db, oldVersion, newVersion); break;
                case 105: update105(db, oldVersion, newVersion); break;
                case 106: update106(db, oldVersion, newVersion); break;
                case 107: update107(db, oldVersion, newVersion); break;
                case 108: update108(db, oldVersion, newVersion); break;
                case 109: update109(db, oldVersion, newVersion); break;
                case 110: update110(db, oldVersion, newVersion); break;
                case 111: update111(db, oldVersion, newVersion); break;
                case 112: update112(db, oldVersion, newVersion); break;

                case 113: update113(db, oldVersion, newVersion); break;
                case 114: update114(db, oldVersion, newVersion); break;
                case 115: update115(db, oldVersion, newVersion); break;
                case 116: update116(db, oldVersion, newVersion); break;
                case 117: update117(db, oldVersion, newVersion); break;
                case 118: update118(db, oldVersion, newVersion); break;
                case 119: update119(db, oldVersion, newVersion); break;
                case 120: update120(db, oldVersion, newVersion); break;
                case 121: update121(db, oldVersion, newVersion); break;
                case 122: update122(db, oldVersion, newVersion); break;
                case 123: update123(db, oldVersion, newVersion); break;
                case 124: update124(db, oldVersion, newVersion); break;
                case 125: update125(db, oldVersion, newVersion); break;
                case 126: update126(db, oldVersion, newVersion); break;
                case 127: update127(db, oldVersion, newVersion); break;
                case 128: update128(db, oldVersion, newVersion); break;
                case 129: update129(db, oldVersion, newVersion); break;
                case 130: update130(db, oldVersion, newVersion); break;
                case 131: update131(db, oldVersion, newVersion); break;
                case 132: update132(db, oldVersion, newVersion); break;
                case 133: update133(db, oldVersion, newVersion); break;
                case 134: update134(db, oldVersion, newVersion); break;
                case 135: update135(db, oldVersion, newVersion); break;
                case 136: update136(db, oldVersion, newVersion); break;
                case 137: update137(db, oldVersion, newVersion); break;
                case 138: update138(db, oldVersion, newVersion); break;
                case 139: update139(db, oldVersion, newVersion); break;
                case 140: update140(db, oldVersion, newVersion); break;

                case 141: update141(db, oldVersion, newVersion); break;
                case 142: update142(db, oldVersion, newVersion); break;
                case 143: update143(db, oldVersion, newVersion); break;
                case 144: update144(db, oldVersion, newVersion); break;
                case 145: update145(db, oldVersion, newVersion); break;
                case 146: update146(db, oldVersion, newVersion); break;
                case 147: update147(db, oldVersion, newVersion); break;
                case 148: update148(db, oldVersion, newVersion); break;
                case 149: update149(db, oldVersion, newVersion); break;
                case 150: update150(db, oldVersion, newVersion); break;
                case 151: update151(db, oldVersion, newVersion); break;
                case 152: update152(db, oldVersion, newVersion); break;
                case 153: update153(db, oldVersion, newVersion); break;
                case 154: update154(db, oldVersion, newVersion); break;
                case 155: update155(db, oldVersion, newVersion); break;
                case 156: update156(db, oldVersion, newVersion); break;
                case 157: update157(db, oldVersion, newVersion); break;
                case 158: update158(db, oldVersion, newVersion); break;
                case 159: update159(db, oldVersion, newVersion); break;
                case 160: update160(db, oldVersion, newVersion); break;
                case 161: update161(db, oldVersion, newVersion); break;
                case 162: update162(db, oldVersion, newVersion); break;
                case 163: update163(db, oldVersion, newVersion); break;
                case 164: update164(db, oldVersion, newVersion); break;
                case 165: update165(db, oldVersion, newVersion); break;
                case 166: update166(db, oldVersion, newVersion); break;
                case 167: update167(db, oldVersion, newVersion); break;
                case 168: update168(db, oldVersion, newVersion); break;
                case 169: update169(db, oldVersion, newVersion); break;
            }
        }
    }



    /**
     * Opens the chain by dropping the synced reference tables (catalogs, products, prices,
     * promotions, sales points, their FTS indexes and the updates bookkeeping) so update41 can
     * recreate them. On a fresh build none of them exist. Orders and the stock, return and
     * revaluation documents are not in this list, so an upgrade from an early version keeps them.
     * That is why update41 creates those tables with IF NOT EXISTS while the dropped ones use
     * plain CREATE.
     */
    private void update40(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 40");
        DataBaseUtils.dropTablesIfExists(db, new String [] {"catalog_products",
                "catalogs", "categories", "clients", "division_client", "json_objects", "pricelistproducts",
                "pricelists", "prices", "product_categories", "product_super_position", "products", "promo_regions",
                "promo_sales_points", "promo_shop_chain", "promoclients", "promoconfsalespoints", "promopricelists", "promo_products",
                "promotions", "sales_points", "simplepricelists", "stock",  "updates",
                "ftsclients", "ftssalespoints", "ftsproducts"});
    }

    /**
     * Creates the reference schema inside one transaction, so an error in any statement rolls back
     * every table of this step. The plain CREATE statements depend on update40 having removed the
     * same tables; they would throw if a table were still there.
     */
    private void update41(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 41");
        db.beginTransaction();
        try {
            // fts3 virtual tables hold searchable copies of client, product and sales-point text.
            // Each keeps its row's id as the first column, next to the searchable fields.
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
            // Later renamed to division_client by update81, which also moves channel_id into a
            // divisionid column.
            db.execSQL("CREATE TABLE 'clientschannels' ('clientchannel_id' INTEGER PRIMARY KEY AUTOINCREMENT, 'client_id' TEXT, 'channel_id' TEXT," +
                    " 'credit_limit' TEXT, 'availablecredit' TEXT, 'blocked' INTEGER)");
            db.execSQL("CREATE INDEX clientschannels_client_id_idx ON clientschannels (client_id)");
            db.execSQL("CREATE INDEX clientschannels_channel_id_idx ON clientschannels (channel_id)");
            // Keyed by a class string. update81 rewrites the JSON stored under 'class_upinc_by_pl'
            // and 'class_upinc_by_sp'.
            db.execSQL("CREATE TABLE json_objects ( class TEXT PRIMARY KEY, json_object TEXT )");
            db.execSQL("CREATE TABLE `pricelistproducts` (`pricelistproductid` INTEGER PRIMARY KEY AUTOINCREMENT " +
                    ", `bottomprice` TEXT , `product_id` TEXT , `min_order_quantity` TEXT , `newtill` INTEGER , " +
                    "`packsizes` TEXT , `pricelist_id` TEXT , `profitable` INTEGER ," +
                    "  `checkstock` INTEGER )");
            db.execSQL("CREATE INDEX `pricelistproducts_product_id_idx` ON `pricelistproducts` ( `product_id` )");
            db.execSQL("CREATE INDEX `pricelistproducts_pricelist_id_idx` ON `pricelistproducts` ( `pricelist_id` )");
            db.execSQL("CREATE TABLE `salespointpricelists` (`pricelist_id` TEXT , `salespoint_id` TEXT )");
            db.execSQL("CREATE INDEX `salespointpricelists_salespoint_id_idx` ON `salespointpricelists` ( `salespoint_id` )");
            // Price and sell_quantity start as TEXT here. update76 rebuilds the table with NUMERIC
            // columns and recomputes min_qnt_price.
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
            // Keyed by product_id alone at this point. update115 adds warehouseid, and update118
            // drops the table and recreates it without any primary key.
            db.execSQL("CREATE TABLE stock (product_id TEXT PRIMARY KEY, stock TEXT)");
            // One row per synced entity name with its updated_inc counter. Later steps delete or
            // zero rows here to reset one entity's sync state, and some steps empty the whole
            // table.
            db.execSQL("CREATE TABLE `updates` (`name` TEXT , `updated_inc` INTEGER , PRIMARY KEY (`name`) )");
            // IF NOT EXISTS because update40 does not drop stock documents. On an upgrade the
            // existing table and its rows are kept.
            db.execSQL("CREATE TABLE IF NOT EXISTS stock_documents ( stock_document_id TEXT PRIMARY KEY, username TEXT, document_json TEXT)");
            // Plain CREATE INDEX on a table created with IF NOT EXISTS. On a fresh build the table
            // is new, so the index is created alongside it.
            db.execSQL("CREATE INDEX `stock_documents_username_idx` ON `stock_documents` ( `username` )");
            db.execSQL("CREATE TABLE IF NOT EXISTS revaluation_documents (document_id TEXT PRIMARY KEY, last_modified INTEGER," +
                    " pricelist_id TEXT, products_count INTEGER, salespoint_id TEXT, state TEXT, " +
                    "username TEXT, json_revaluation_document TEXT)");
            // details_for_list_json is split into real columns and then dropped by update49.
            db.execSQL("CREATE TABLE IF NOT EXISTS return_documents (document_id TEXT PRIMARY KEY," +
                    "username TEXT ," +
                    "salespoint_id TEXT, pricelist_id TEXT ," +
                    "details_for_list_json TEXT, document_json TEXT)");
            // Marks the transaction for commit. Without this call, endTransaction in the finally
            // block rolls back every statement of the step, and the same holds for every step that
            // opens a transaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the order tables. For databases at version 39 or lower, it also rebuilds orders so
     * that its text dates become INTEGER epoch milliseconds. Everything runs in one transaction,
     * so the read, rebuild and rewrite succeed or fail together.
     */
    private void update42(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 42");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `order_clients`" +
                    " (`order_client_id` INTEGER PRIMARY KEY AUTOINCREMENT , `client_id` TEXT , " +
                    "`name` TEXT , `partyidentification` TEXT )");
            // Links orders to products by numeric ids. update74 later switches the order side to
            // the TEXT unique_id.
            db.execSQL("CREATE TABLE IF NOT EXISTS `order_order_product`" +
                    " (`order_id` INTEGER , `order_product_id` INTEGER )");
            // IF NOT EXISTS lets the statement run both where the table was just created and where
            // an older install already has it.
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
            // On an older install the CREATE above changes nothing, so the extra column has to be
            // added separately. On a fresh build it is added to the table just created.
            DataBaseUtils.addColumnIfNotExist(db, "order_product", "checked_pack_size_value", "TEXT");
            db.execSQL("CREATE TABLE IF NOT EXISTS `order_sales_points` ( `order_sales_point_id` INTEGER PRIMARY " +
                    "KEY AUTOINCREMENT , `salespoint_id` TEXT , `pricelist_id` TEXT " +
                    ", `address` TEXT  )");
            // Older databases stored the order dates as text; convert them to epoch millis.
            if(oldV <= 39 && oldV != 0) {
                Cursor cursor = null;
                // Maps order_id to the pair (delivery, last_modified) read before the rebuild.
                // dropColumn discards the old text columns, so the values must be kept in memory
                // first.
                Map<Long, Pair<Date,Date>> datesMap = new HashMap<>();
                try {
                    cursor = db.rawQuery("SELECT order_id, delivery, last_modified FROM orders", null);
                    if(cursor.moveToFirst()) {
                        // Column indexes are looked up once, on the first row;
                        // getColumnIndexOrThrow fails the step if the old table lacks one of these
                        // columns.
                        int indexOfOrderId = cursor.getColumnIndexOrThrow("order_id");
                        int indexOfDelivery = cursor.getColumnIndexOrThrow("delivery");
                        int indexOfLastModified = cursor.getColumnIndexOrThrow("last_modified");
                        do {
                            Date deliveryDate;
                            if(!cursor.isNull(indexOfDelivery)) {
                                // The stored text is parsed by date4j's DateTime and copied into
                                // java.util.Date's deprecated field constructor. That constructor
                                // takes the year as an offset from 1900 and a zero-based month,
                                // hence the - 1900 and - 1. For example, month 3 becomes index 2.
                                // The fields are read in the device's default time zone.
                                DateTime deliveryDateTime = new DateTime(cursor.getString(indexOfDelivery));
                                deliveryDate = new Date(deliveryDateTime.getYear() - 1900,
                                        deliveryDateTime.getMonth() - 1, deliveryDateTime.getDay(),
                                        deliveryDateTime.getHour(), deliveryDateTime.getMinute(), deliveryDateTime.getSecond());
                            } else {
                                // A NULL text date stays null here and is written back below as
                                // SQL NULL.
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
                            // If several rows had the same order_id, the later row would overwrite
                            // the earlier entry in the map. order_id is the table's INTEGER
                            // PRIMARY KEY, so each id appears once.
                            datesMap.put(cursor.getLong(indexOfOrderId), pair);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
                // The creator defines the orders shape without the four listed columns. delivery
                // and last_modified are then added back with INTEGER type so they can hold the
                // millisecond values.
                DataBaseUtils.dropColumn(db, "orders", new String[]{"delivery", "last_modified","created", "total_sum_vat_percent"},
                        new DataBaseUtils.TableCreator() {
                    @Override
                    public void createTable(SQLiteDatabase db, String tempTableName) {
                        // Uses the fixed name orders and ignores tempTableName; the column list
                        // here is what survives the drop.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`order_id` INTEGER PRIMARY " +
                                "KEY AUTOINCREMENT , `user` TEXT , `client_order_id` TEXT ,`delivery_type` TEXT , " +
                                "`unique_id` TEXT , " +
                                "`note` TEXT , `stock_document_id` TEXT , `state` TEXT , " +
                                "`total_sum` TEXT , `order_sales_point_id` INTEGER , `order_client_id` INTEGER , " +
                                "`invoice` INTEGER , `call_center` INTEGER )");
                    }
                });
                // Added after the rebuild, so every existing order starts with NULL in both
                // columns until the loop below fills them.
                DataBaseUtils.addColumnIfNotExist(db, "orders", "delivery", "INTEGER");
                DataBaseUtils.addColumnIfNotExist(db, "orders", "last_modified", "INTEGER");
                if(!datesMap.isEmpty()) {
                    Set<Long> keys = datesMap.keySet();
                    for(Long key : keys) {
                        Pair<Date, Date> datePair = datesMap.get(key);
                        // The values are concatenated into the SQL rather than bound. Each one is
                        // either a number from getTime() or the literal NULL, and key is a Long.
                        // For example, a missing delivery date yields SET delivery = NULL for that
                        // order.
                        db.execSQL("UPDATE orders SET delivery = "
                                + (datePair.first == null ? "NULL" : String.valueOf(datePair.first.getTime()))
                                + ", last_modified = "
                                + (datePair.second == null ? "NULL" : String.valueOf(datePair.second.getTime()))
                                + " WHERE order_id = " + key);
                    }
                }
            }
            // Does nothing on an upgrade, where orders already exists. On a fresh build this is
            // where orders is first created, already with INTEGER date columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`order_id` INTEGER PRIMARY " +
                    "KEY AUTOINCREMENT , `user` TEXT , `client_order_id` TEXT , `delivery` INTEGER , `delivery_type` TEXT , " +
                    "`unique_id` TEXT , " +
                    "`last_modified` INTEGER , `note` TEXT , `stock_document_id` TEXT , `state` TEXT , " +
                    "`total_sum` TEXT , `order_sales_point_id` INTEGER , `order_client_id` INTEGER , " +
                    "`invoice` INTEGER , `call_center` INTEGER )");

            // A plain CREATE INDEX that update49 later drops with IF EXISTS and replaces with a
            // user and salespoint_id index.
            db.execSQL("CREATE INDEX `orders_user_idx` ON `orders` ( `user` )");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only on upgrades, sets stock_document_id to NULL on every order whose stock document row no
     * longer exists. The LEFT OUTER JOIN leaves sd.stock_document_id NULL for those orders. Orders
     * whose stock_document_id is already NULL also match and are set to NULL again, which changes
     * nothing. This single statement runs without an explicit transaction.
     */
    private void update43(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 43");
        if(oldV != 0) {
            db.execSQL("UPDATE orders SET stock_document_id = NULL WHERE order_id IN " +
                    "(SELECT o.order_id FROM orders o LEFT OUTER JOIN stock_documents sd ON " +
                    "(o.stock_document_id = sd.stock_document_id) " +
                    "WHERE sd.stock_document_id IS NULL)");
        }
    }

    /**
     * Adds salespointtypes, then empties sales_points, its FTS copy and salespointpricelists. It
     * also deletes the 'SalesPoint' row from updates, so that entity's sync state is reset along
     * with its data.
     */
    private void update44(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 44");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE `salespointtypes` " +
                    "(`salespointid` TEXT, `typeid` TEXT, `typename` TEXT, `pricelistid` TEXT)");
            // The composite index covers lookups by sales point alone as well as by sales point
            // and price list together.
            db.execSQL("CREATE INDEX `salespointtypes_salespointid_pricelistid_isx` ON " +
                    "`salespointtypes` (`salespointid`,`pricelistid`)");
            DataBaseUtils.clearTable(db, "sales_points");
            DataBaseUtils.clearTable(db, "ftssalespoints");
            DataBaseUtils.clearTable(db, "salespointpricelists");
            db.execSQL("DELETE FROM updates WHERE name = 'SalesPoint'");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Existing price lists would have NULL in the new column, so the table is emptied and the
     * 'PriceList' sync row is deleted in the same transaction.
     */
    private void update45(SQLiteDatabase db, int oldV, int newV) {
        Log.i("eorder", "update 45");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "pricelists", "fulfilment_catalog_names", "TEXT");
            DataBaseUtils.clearTable(db, "pricelists");
            db.execSQL("DELETE FROM updates WHERE name = 'PriceList'");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }



	/**
	 * Does the same for both pricelists and catalogs: new columns are added, the rows are emptied,
	 * and each entity's row in updates is deleted, so no old row is left without values in the new
	 * columns.
	 */
	private void update46(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 46");

		db.beginTransaction();

		try {
			DataBaseUtils.clearTable(db, "pricelists");
			DataBaseUtils.addColumnIfNotExist(db, "pricelists", "default_catalog_filter_operator", "TEXT");
			db.execSQL("DELETE FROM updates WHERE name = 'PriceList'");

			DataBaseUtils.clearTable(db, "catalogs");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "filter_operator", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "is_promo", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "is_recommended", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "is_bold", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "is_logo", "INTEGER");
			db.execSQL("DELETE FROM updates WHERE name = 'Catalog'");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Empties catalog_products along with catalogs, so no link rows remain that point to the
	 * removed catalogs.
	 */
	private void update47(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 47");

		db.beginTransaction();

		try {
			DataBaseUtils.clearTable(db, "catalogs");
			DataBaseUtils.clearTable(db, "catalog_products");

			DataBaseUtils.addColumnIfNotExist(db, "catalogs",
					"is_background", "INTEGER");

			db.execSQL("DELETE FROM updates WHERE name = 'Catalog'");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A single statement with no transaction and no IF NOT EXISTS. It is reached at most once per
	 * database, when an upgrade crosses version 48.
	 */
	private void update48(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 48");
		db.execSQL("CREATE INDEX `products_barcode_idx` ON `products` (`barcode`)");
	}

	/**
	 * Splits stored list data into real columns for three document types in one transaction. For
	 * returns, the JSON in details_for_list_json is parsed row by row, merged with the row's own
	 * columns, written back with INSERT OR REPLACE, and then the JSON column is dropped.
	 * Revaluations and orders get their address, client name and, for orders, product count from
	 * joins. The unchecked warning comes from reading the JSON into a raw HashMap.
	 */
	@SuppressWarnings("unchecked")
	private void update49(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 49");

		db.beginTransaction();

		try {
			final List<HashMap> documentsParams;

			// Five columns are added before any row is rewritten, because the statement below
			// binds all ten columns.
			DataBaseUtils.addColumnIfNotExist(db, "return_documents", "client_name", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "return_documents", "sp_address",
					"TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "return_documents",
					"products_count", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "return_documents",
					"document_state", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "return_documents",
					"last_modified", "INTEGER");

			// Supports lookups by user and by user plus sales point; a query on salespoint_id
			// alone cannot use it.
			db.execSQL("CREATE INDEX `return_documents_username_salespoint_id_idx` ON `return_documents` (`username`,`salespoint_id`)");

			// Переносим данные из details_for_list_json в отдельные колонки
			documentsParams = new ArrayList<>();
			// Reads every return document into memory before writing, so the table is not
			// rewritten while this cursor is still open over it.
			Cursor returnCursor = db.rawQuery("SELECT * FROM return_documents", null);

			try {
				if (returnCursor.moveToFirst()) {
					final int document_id_col = returnCursor.getColumnIndexOrThrow("document_id");
					final int username_col = returnCursor.getColumnIndexOrThrow("username");
					final int salespoint_id_col = returnCursor
							.getColumnIndexOrThrow("salespoint_id");
					final int pricelist_id_col = returnCursor
							.getColumnIndexOrThrow("pricelist_id");
					final int document_json_col = returnCursor
							.getColumnIndexOrThrow("document_json");
					final int details_for_list_json = returnCursor
							.getColumnIndexOrThrow("details_for_list_json");

					do {
						String detailsForListJson = returnCursor.getString(details_for_list_json);
						HashMap detailsForListItem = null;

						try {
							// A row whose JSON cannot be read (IOException) is not added to
							// documentsParams. It is therefore not rewritten, and its new columns
							// stay NULL.
							detailsForListItem = Utils.getObjectMapper().readValue(detailsForListJson, HashMap.class);
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (detailsForListItem != null) {
							// The row's own columns are stored under snake_case keys next to the
							// JSON's camelCase keys (clientName, productsCount and so on). One map
							// then carries every value the insert needs.
							detailsForListItem.put("document_id", returnCursor.getString(document_id_col));
							detailsForListItem.put("username", returnCursor.getString(username_col));
							detailsForListItem.put("salespoint_id", returnCursor.getString(salespoint_id_col));
							detailsForListItem.put("pricelist_id", returnCursor.getString(pricelist_id_col));
							detailsForListItem.put("document_json", returnCursor.getString(document_json_col));
							documentsParams.add(detailsForListItem);
						}
					} while (returnCursor.moveToNext());
				}
			} finally {
				if (returnCursor != null) {
					returnCursor.close();
				}
			}

			// One statement is reused for every document. The bind positions 1 to 10 below must
			// follow the order of this column array.
			final SQLiteStatement statement = DataBaseUtils.makeInsertOrReplaceStatement(db,
					"return_documents", new String[]{"document_id",
					"username", "salespoint_id", "pricelist_id",
					"document_json", "client_name",
					"sp_address", "products_count",
					"document_state", "last_modified"});

			for (HashMap documentParams : documentsParams) {
				// Needed because positions 6 to 9 are bound only when the key is present. Without
				// clearing, a document lacking clientName would reuse the previous document's
				// value instead of NULL.
				statement.clearBindings();
				statement.bindString(1, (String) documentParams.get("document_id"));
				statement.bindString(2, (String) documentParams.get("username"));
				statement.bindString(3, (String) documentParams.get("salespoint_id"));
				statement.bindString(4, (String) documentParams.get("pricelist_id"));
				statement.bindString(5, (String) documentParams.get("document_json"));
				if (documentParams.get("clientName") != null) statement.bindString(6, (String) documentParams.get("clientName"));
				if (documentParams.get("salesPointAddress") != null) statement.bindString(7, (String) documentParams.get("salesPointAddress"));
				// Cast to Integer because Jackson reads a small JSON integer into a raw map as
				// Integer.
				if (documentParams.get("productsCount") != null) statement.bindLong(8, (Integer) documentParams.get("productsCount"));
				if (documentParams.get("documentState") != null) statement.bindString(9, (String) documentParams.get("documentState"));
				// Bound unconditionally, so every document's JSON is expected to carry
				// lastModifiedDate. As epoch milliseconds it lies beyond int range, which makes
				// Jackson produce a Long for it.
				statement.bindLong(10, (Long) documentParams.get("lastModifiedDate"));
				statement.execute();
			}

			// The creator lists the final return_documents columns, without details_for_list_json;
			// after this call the old JSON text is gone.
			DataBaseUtils.dropColumn(db, "return_documents", new String[]{"details_for_list_json"},
					new DataBaseUtils.TableCreator() {
						@Override
						public void createTable(SQLiteDatabase db, String tableName) {
							db.execSQL("CREATE TABLE  return_documents (" +
									"document_id TEXT PRIMARY KEY," +
									"username TEXT " +
									",salespoint_id TEXT, " +
									"pricelist_id TEXT, " +
									"document_json TEXT, " +
									"client_name TEXT, " +
									"sp_address TEXT, " +
									"products_count INTEGER, " +
									"document_state TEXT, " +
									"last_modified INTEGER " +
									")");
						}
					});

			DataBaseUtils.addColumnIfNotExist(db, "revaluation_documents", "sp_address",
					"TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "revaluation_documents", "client_name",
					"TEXT");

			// IF NOT EXISTS makes this index creation harmless if the index is already there.
			db.execSQL("CREATE INDEX IF NOT EXISTS`revaluation_documents_username_salespoint_id_idx` ON `revaluation_documents` (`username`,`salespoint_id`)");

			Cursor revaluationCursor = db.rawQuery(
					"SELECT document_id, salespoint_id FROM revaluation_documents", null);

			try {
				if (revaluationCursor.moveToFirst()) {
					final int document_id_col = revaluationCursor
							.getColumnIndexOrThrow("document_id");
					final int salespoint_id_col = revaluationCursor
							.getColumnIndexOrThrow("salespoint_id");

					do {
						String salespoint_id = revaluationCursor.getString(salespoint_id_col);
						// Both subqueries use the same salespoint_id. If that sales point is no
						// longer in sales_points, both yield NULL, and the document keeps NULL
						// address and client name.
						db.execSQL("UPDATE revaluation_documents SET " +
								"sp_address" +
								" = (SELECT address FROM sales_points " +
								"WHERE salespoint_id = ?)," +
								"client_name" +
								" = (SELECT c.name FROM clients c " +
								"INNER JOIN sales_points sp ON (c.client_id = sp." +
								"client_id) WHERE sp." +
								"salespoint_id = ? ) " +
								"WHERE document_id = ?",
								new String[] {salespoint_id, salespoint_id, revaluationCursor.getString(document_id_col)});

					} while (revaluationCursor.moveToNext());
				}
			} finally {
				if (revaluationCursor != null) {
					revaluationCursor.close();
				}
			}

			// The four columns are added first so that the loop below can fill them for each
			// order.
			DataBaseUtils.addColumnIfNotExist(db, "orders", "client_name", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "orders", "sp_address", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "orders", "salespoint_id", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "orders", "products_count", "INTEGER");

			// Replaces the user-only index with a (user, salespoint_id) index. That index still
			// serves queries on user alone, because user is its leading column.
			db.execSQL("DROP INDEX IF EXISTS `orders_user_idx`");
			db.execSQL("CREATE INDEX IF NOT EXISTS `orders_user_salespoint_id_idx` ON `orders` (`user`,`salespoint_id`)");

			// The INNER JOINs keep only orders that have both a sales-point row and a client row;
			// other orders keep NULL in the new columns. With the LEFT JOIN, COUNT skips NULL ids,
			// so an order with no products counts 0.
			Cursor orderCursor = db.rawQuery("SELECT o.order_id, sp.salespoint_id, sp.address, c.name, COUNT(pr.order_product_id) AS products_count " +
					"FROM orders o " +
					"INNER JOIN order_sales_points sp ON (sp.order_sales_point_id = o.order_sales_point_id) " +
					"INNER JOIN order_clients c ON (c.order_client_id = o.order_client_id) " +
					"LEFT JOIN order_order_product pr ON (pr.order_id=o.order_id)  GROUP BY o.order_id", null);

			try {
				if (orderCursor.moveToFirst()) {
					final int order_id_col = orderCursor.getColumnIndexOrThrow("order_id");
					final int sp_kid_col = orderCursor.getColumnIndexOrThrow("salespoint_id");
					final int sp_address_col = orderCursor.getColumnIndexOrThrow("address");
					final int client_name_col = orderCursor.getColumnIndexOrThrow("name");
					final int products_count_col = orderCursor.getColumnIndexOrThrow("products_count");

					do {
						// Skips rows whose order_id reads as 0; getLong also returns 0 for a NULL
						// value.
						if (orderCursor.getLong(order_id_col) != 0){
							String salespoint_id = orderCursor.getString(sp_kid_col);
							String address = orderCursor.getString(sp_address_col);
							db.execSQL("UPDATE orders SET " +
											"client_name = ?, " +
											"sp_address = ?, " +
											"products_count = ?, " +
											"salespoint_id = ? " +
											"WHERE order_id = ?",
									new String[] {
											orderCursor.getString(client_name_col),
											address,
											"" + orderCursor.getInt(products_count_col),
											salespoint_id,
											"" + orderCursor.getLong(order_id_col)});
						}
					} while (orderCursor.moveToNext());
				}
			} finally {
				if (orderCursor != null) {
					orderCursor.close();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Composite index for lookups by price list and product together; no transaction is needed for
	 * a single statement.
	 */
	private void update50(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 50");

		db.execSQL("CREATE INDEX IF NOT EXISTS `pricelistproducts_pricelist_id_product_id` ON `pricelistproducts` (`pricelist_id`,`product_id`)");
	}

	/**
	 * One row per sales point, with a day_of_year value and a documents_created value.
	 */
	private void update51(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 51");

		db.beginTransaction();

		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS salespointstates (" +
							"salespointid TEXT PRIMARY KEY, " +
							"day_of_year INTEGER, " +
							"documents_created INTEGER)"
			);
			db.execSQL("CREATE INDEX IF NOT EXISTS `salespointstates_day_of_year_documents_created_idx` ON `salespointstates` (`" +
					"day_of_year`, `documents_created`) ");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Empties catalogs and catalog_products and resets the 'Catalog' sync state before changing
	 * the index that covers the catalogs.
	 */
	private void update52(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 52");

		db.beginTransaction();

		try {
			DataBaseUtils.clearTablesIfExists(db, new String[]{
					"catalogs",
					"catalog_products",
			});

			db.execSQL("DELETE FROM updates WHERE name = 'Catalog'");

			// Drops the index on sales_point_type alone and adds one over (salespoint_id,
			// pricelist_id, sales_point_type), which also serves lookups on salespoint_id alone.
			db.execSQL("DROP INDEX IF EXISTS 'catalogs_sales_point_type_idx' ");
			db.execSQL("CREATE INDEX IF NOT EXISTS `catalogs_salespoint_id_pricelist_id_salespoint_type_idx` ON " +
					"`catalogs` (`salespoint_id`," +
					"`pricelist_id`, `sales_point_type`) ");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update53(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 53");

		db.beginTransaction();

		try {
			// Replaces the index on (day_of_year, documents_created) with one that leads with
			// salespointid, for lookups by a single sales point.
			db.execSQL("DROP INDEX IF EXISTS 'salespointstates_day_of_year_documents_created_idx' ");
			db.execSQL("CREATE INDEX IF NOT EXISTS `salespointstates_salespointid_day_of_year_documents_created_idx` ON " +
					"`salespointstates` (`salespointid`,`" +
					"day_of_year`, `documents_created`) ");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update54(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 54");
		db.beginTransaction();

		try {
			// Добавляем в SalesPoint поле email
			DataBaseUtils.addColumnIfNotExist(db, "sales_points", "email", "TEXT");

			// Очищаем следующие таблицы для повторной загрузки без инкремента
			DataBaseUtils.clearTablesIfExists(db, new String[]{
					"sales_points",
					"salespointpricelists",
					"salespointtypes",
					"ftssalespoints"
			});

			db.execSQL("DELETE FROM updates WHERE name = 'SalesPoint'");

			// Drops the single-column salespoint_id index and creates a three-column index under a
			// name that differs from update52's only by 'sales_point_type'. update85 drops this
			// index again.
			db.execSQL("DROP INDEX IF EXISTS 'catalogs_salespoint_id_idx' ");
			db.execSQL("CREATE INDEX IF NOT EXISTS `catalogs_salespoint_id_pricelist_id_sales_point_type_idx` ON " +
					"`catalogs` (`salespoint_id`," +
					"`pricelist_id`, `sales_point_type`) ");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Empties every synced reference table and all of updates in one transaction. Clearing updates
	 * itself resets every entity's sync state at once, rather than deleting named rows.
	 */
	private void update55(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 55");
		db.beginTransaction();

		try {
			// очищаем таблицы
			DataBaseUtils.clearTablesIfExists(db, new String[]{
					"catalog_products",
					"catalogs",
					"categories",
					"clients",
					"clientschannels",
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
					"ftsproducts"
			});

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update56(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 56");
		db.beginTransaction();

		try {
			// Добавляем колонку в PriceList
			DataBaseUtils.addColumnIfNotExist(db, "pricelists", "offerafterpurchasedays", "INTEGER");

			// Проверяем инкремент
			int updatedInc = 0;
			// name is the primary key of updates, so at most one row can match. If none matches,
			// updatedInc stays 0.
			Cursor c = db.rawQuery("SELECT updated_inc FROM updates WHERE name = ?", new String[] {"PriceList"});
			try {
				if (c.moveToFirst()) {
					updatedInc = c.getInt(c.getColumnIndexOrThrow("updated_inc"));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			// Only a positive counter is rewritten. Example: 57 becomes 1, while 0 or a missing
			// row is left alone.
			if (updatedInc > 0) {
				// Ставим updated_inc = 1 для PriceList для полной, а не инкрементной загрузки
				db.execSQL("UPDATE updates SET updated_inc = 1 WHERE name = ? ", new String[] {"PriceList"});
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Same pattern as update56, this time adding alwaysoncatalognames.
	 */
	private void update57(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 57");
		db.beginTransaction();

		try {
			// Добавляем колонку в PriceList
			DataBaseUtils.addColumnIfNotExist(db, "pricelists", "alwaysoncatalognames", "TEXT");

			// Проверяем инкремент
			int updatedInc = 0;
			Cursor c = db.rawQuery("SELECT updated_inc FROM updates WHERE name = ?", new String[] {"PriceList"});
			try {
				if (c.moveToFirst()) {
					updatedInc = c.getInt(c.getColumnIndexOrThrow("updated_inc"));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			if (updatedInc > 0) {
				// Ставим updated_inc = 1 для PriceList для полной, а не инкрементной загрузки
				db.execSQL("UPDATE updates SET updated_inc = 1 WHERE name = ? ", new String[] {"PriceList"});
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The first photo metadata table, holding one absolute image path per row. update87 moves
	 * these into a JSON array column.
	 */
	private void update58(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 58");

		// Runs without a transaction; a single SQL statement is atomic on its own.
		db.execSQL("CREATE TABLE `photo_meta_data`" +
				" (`photo_meta_data_id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"`abs_img_location` TEXT, " +
				"`longitude` TEXT, " +
				"`latitude` TEXT, " +
				"`note` TEXT, " +
				"`tags" +
				"` TEXT, `last_modified` INTEGER)");
	}

	/**
	 * This first tags shape (name and tags) is dropped and replaced by update64.
	 */
	private void update59(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 59");
		db.execSQL("CREATE TABLE IF NOT EXISTS `tags" +
				"` (`name` TEXT PRIMARY KEY, `tags` TEXT)");
	}

	/**
	 * Builds document_details, one summary row per document of any type, and fills it with INSERT
	 * ... SELECT from orders, return documents and revaluation documents. All three copies run in
	 * one transaction, so the table is never left partly filled.
	 */
	private void update60(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 60");

		db.beginTransaction();
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS `document_details` " +
					"(`document_id` TEXT PRIMARY KEY, " +
					"`username` TEXT, " +
					"`salespoint_id` TEXT, " +
					"`document_type` TEXT, " +
					"`document_state` TEXT, " +
					"`document_state_priority` INTEGER , " +
					"`last_modified_date` INTEGER, " +
					"`sp_address` TEXT, " +
					"`client_name` TEXT, " +
					"`delivery_date` INTEGER, " +
					"`sku` INTEGER, " +
					"'total_sum' TEXT, " +
					"`comment` TEXT, " +
					"`tags` TEXT, " +
					"`img_location` TEXT )");

			db.execSQL("CREATE INDEX IF NOT EXISTS `document_details_username_salespoint_id_idx" +
					"` ON document_details" +
					" (`username`," + "`salespoint_id`) ");


			// Order columns map onto shared names: unique_id becomes document_id, user becomes
			// username, delivery becomes delivery_date and products_count becomes sku. The type
			// column holds the text of DocumentType.ORDER's toString().
			db.execSQL("INSERT INTO document_details" +
			" (" + TextUtils.join(",",
							new String[]{
							"document_id",
							"username",
							"salespoint_id",
							"document_type",
							"document_state",
							"document_state_priority",
							"last_modified_date",
							"sp_address",
							"client_name",
							"delivery_date",
							"sku",
							"total_sum"
					}) +
			") SELECT unique_id, " +
					"user, " +
					"salespoint_id, " +
                    "'" + DocumentType.ORDER.toString() + "' AS document_type, " +
					"state, " +
                    "CASE WHEN state = '" + Order.State.SENT + "' THEN 2 ELSE 1 END AS state_priority, " +
					"last_modified, " +
					"sp_address, " +
					"client_name, " +
					"delivery, " +
					"products_count, " +
					"total_sum" +
					" FROM orders"
			);

			// Return documents have no delivery date or total, so those columns stay NULL for
			// returns.
			db.execSQL(
					"INSERT INTO document_details (" +
							TextUtils.join(
									",",
									new String[]{
											"document_id",
											"username",
											"salespoint_id",
											"document_type",
											"document_state",
											"document_state_priority",
											"last_modified_date",
											"sp_address",
											"client_name",
											"sku"
									}) +
							") SELECT document_id, " +
								"username, " +
								"salespoint_id, " +
								"'" + DocumentType.RETURN.toString() + "' AS doctype, " +
								"document_state, " +
								"CASE WHEN document_state = '" + Order.State.SENT + "' THEN 2 ELSE 1 END AS state_priority, " +
								"last_modified, " +
								"sp_address, " +
								"client_name, " +
								"products_count" +
								" FROM return_documents"
			);

			db.execSQL("INSERT INTO document_details" +
					" (" + TextUtils.join(
					",",
					new String[]{
							"document_id",
							"username",
							"salespoint_id",
							"document_type",
							"document_state",
							"document_state_priority",
							"last_modified_date",
							"sp_address",
							"client_name",
							"sku"
					}) +
					") SELECT document_id, " +
					"username, " +
					"salespoint_id, " +
					"'" + DocumentType.REVALUATING.toString() + "' AS doc_type, " +
					"state, " +
					" CASE WHEN state = '" + Order.State.SENT + "' THEN 2 ELSE 1 END AS state_priority, " +
					"last_modified, " +
					"sp_address, " +
					"client_name, " +
					"products_count" +
					"  FROM revaluation_documents"
			);

			// Index on orders.unique_id, the value document_details uses as document_id for
			// orders.
			db.execSQL("CREATE INDEX IF NOT EXISTS `orders_unique_id` ON orders" +
					" (`unique_id`" + ") ");

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Each row stores the id of a photo_meta_data row; the index serves lookups from a photo back
	 * to its document.
	 */
	private void update61(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 61");
		db.beginTransaction();

		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS `client_photo_documents` " +
					"(`document_id` TEXT PRIMARY KEY, " +
					"`salespoint_id` TEXT, " +
					"`photo_metadata_id` INTEGER, " +
					"`document_state` TEXT, " +
					"`is_photo_sent` INTEGER, " +
					"`sent_photo_url` TEXT" +
					")");

			db.execSQL("CREATE INDEX IF NOT EXISTS `client_photo_documents_photo_metadata_id_idx` ON  " +
					"client_photo_documents (photo_metadata_id)");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


    /**
     * Repeats update56's counter rule after adding defaultoncatalognames, and also empties
     * pricelists in the same transaction.
     */
    private void update62(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 62");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "pricelists", "defaultoncatalognames", "TEXT");
            DataBaseUtils.clearTableIfExists(db, "pricelists");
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
            // Example: a PriceList counter of 12 becomes 1; a counter of 0 or a missing row is
            // unchanged.
            if (inc > 0) {
                db.execSQL("UPDATE updates SET updated_inc = 1 WHERE name = ? ", new String[]{"PriceList"});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the isweghted column, empties products, its FTS copy and product_categories, and resets
     * the 'Product' sync state.
     */
    private void update63(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 63");
        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "products", "isweghted", "INTEGER");
            DataBaseUtils.clearTablesIfExists(db, new String[]{"products", "ftsproducts", "product_categories"});
            db.execSQL("DELETE FROM updates WHERE name = 'Product'");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces update59's tags table with a keyed shape. The old rows are discarded, not copied.
     */
    private void update64(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 64");
        db.beginTransaction();
        try {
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

    /**
     * Adds activities, and rebuilds tags without pricelist_id but with activity_id. Tags are
     * emptied first, so no rows need to be carried across the rebuild. Closes with update56's
     * PriceList counter rule after adding activity_id to pricelists.
     */
    private void update65(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 65");
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `activities` (" +
                    "`activity_id` TEXT PRIMARY KEY, " +
                    "`activity_name` TEXT)");

            DataBaseUtils.clearTableIfExists(db, "tags");

            // The creator receives the table name to build; this version of tags has no
            // pricelist_id.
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

    /**
     * Empties activities and zeroes the ActivityModel counter instead of deleting it. If no such
     * row exists, the UPDATE affects nothing.
     */
    private void update66(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 66");
        db.beginTransaction();
        try {
            DataBaseUtils.clearTableIfExists(db, "activities");
            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"ActivityModel"});
            DataBaseUtils.addColumnIfNotExist(db, "activities", "product_hist_lines_count", "INTEGER");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * forms keeps its fields as one TEXT value. survey_documents keeps its form and answers as
     * TEXT per document.
     */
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
            // Index leads with day_of_the_year, then salespointid, matching lookups that filter by
            // day first.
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

    /**
     * Adds the coordinate pair plus sine and cosine companion columns for each coordinate.
     * Existing sales points keep NULL in all six until rewritten.
     */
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

    /**
     * The first kpi shape, keyed by an INTEGER date. update72 replaces it and update84 drops it.
     */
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
            // The table is dropped and recreated rather than altered, so every stored kpi row is
            // discarded.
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

    /**
     * Copies each order's client and sales point into JSON columns on orders, and its price list
     * id into pricelistid. The orders are read in pages of 100 through the join tables, and both
     * join tables are dropped at the end. All of this runs in one transaction.
     */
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
            // Example: with 230 joined orders the queries use OFFSET 0, 100, 200 and 300. The
            // fourth returns no row, which sets moreLeft to false and ends the loop.
            while (moreLeft) {
                String query = "SELECT o.order_id, oc.client_id, oc.name, oc.partyidentification, os.salespoint_id, os.address, os.pricelist_id "
                        + "FROM order_clients oc INNER JOIN orders o ON (o.order_client_id = oc.order_client_id)"
                        + "INNER JOIN order_sales_points os ON (os.order_sales_point_id = o.order_sales_point_id) LIMIT " + limit + " OFFSET " + offset;
                Cursor orderCursor = db.rawQuery(query, null);
                try {
                    if (orderCursor.moveToFirst()) {
                        do {
                            // Columns are read by position in SELECT order: 0 order_id, 1
                            // client_id, 2 name, 3 partyidentification, 4 salespoint_id, 5
                            // address, 6 pricelist_id.
                            long orderId = orderCursor.getLong(0);
                            String pricelistId = orderCursor.getString(6);
                            Client client = new Client();
                            client.setClientId(orderCursor.getString(1));
                            client.setName(orderCursor.getString(2));
                            client.setPartyIdentification(orderCursor.getString(3));
                            SalesPoint salesPoint = new SalesPoint();
                            salesPoint.setSalesPointId(orderCursor.getString(4));
                            // The sales point's client id is taken from the client object just
                            // filled, so both JSON values refer to the same client_id.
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
                                e.printStackTrace();
                                // A serialisation error aborts the step. The exception leaves the
                                // try before setTransactionSuccessful, so endTransaction rolls
                                // back every change made by update73.
                                throw new RuntimeException(e);
                            }
                        } while (orderCursor.moveToNext());
                    } else {
                        moreLeft = false;
                    }
                } finally {
                    orderCursor.close();
                }
                offset += limit;
            }
            // Safe only after every page has been copied, because nothing else holds the client
            // and sales-point rows at this point.
            DataBaseUtils.dropTableIfExists(db, "order_sales_points");
            DataBaseUtils.dropTableIfExists(db, "order_clients");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rekeys order_order_product from numeric order_id to the order's TEXT unique_id, then
     * rebuilds orders with unique_id as its primary key. This runs in one transaction because the
     * link table and orders must change together.
     */
    private void update74(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 74");
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE order_order_product RENAME TO tmp_order_order_product");
            db.execSQL("CREATE TABLE order_order_product ( `document_id` TEXT, `order_product_id` INTEGER)");
            // The numeric order_id values go into a TEXT column, where SQLite stores them as text;
            // for example, 12 becomes '12'. The loop below then replaces each one with that
            // order's unique_id.
            db.execSQL("INSERT INTO order_order_product(document_id, order_product_id) " +
                    "SELECT order_id, order_product_id FROM tmp_order_order_product");
            DataBaseUtils.dropTable(db, "tmp_order_order_product");
            Cursor orders = db.rawQuery("SELECT order_id, unique_id FROM orders", null);
            try {
                if (orders.moveToFirst()) {
                    do {
                        // Matches the text form of each order_id and replaces it. For example,
                        // document_id '12' becomes the unique_id of order 12.
                        db.execSQL("UPDATE order_order_product SET document_id = ? WHERE document_id = ?", new String[]{
                                orders.getString(1), orders.getString(0)
                        });
                    } while (orders.moveToNext());
                }
            } finally {
                orders.close();
            }

            // Final orders shape: unique_id is the primary key, and the client, sales point and
            // price list live in the JSON columns written by update73.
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

            // Drops the numeric key and the columns that update73's JSON columns now cover. The
            // rows keep their unique_id values, which become primary keys in the rebuilt table.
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

    /**
     * Stamps the logged-in user id on every existing document_details row. The application object
     * must be a SalesApplication with settings already loaded when the upgrade runs. The id is
     * converted to text by concatenating it with an empty string.
     */
    private void update75(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 75");
        db.beginTransaction();
        try {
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

    /**
     * Rebuilds prices with NUMERIC price and sell_quantity, recreates its four indexes, and
     * recomputes min_qnt_price so that only the lowest sell_quantity per product and price list is
     * flagged.
     */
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
            db.execSQL("CREATE INDEX `prices_min_qnt_price_idx` ON `prices` ( `min_qnt_price` )");
            db.execSQL("CREATE INDEX `prices_pricelist_id_idx` ON `prices` ( `pricelist_id` )");
            db.execSQL("CREATE INDEX `prices_product_id_idx` ON `prices` ( `product_id` )");
            db.execSQL("CREATE INDEX `prices_sell_quantity_idx` ON `prices` ( `sell_quantity` )");

            // Clears the flag on every row first, so the UPDATE below leaves exactly the rows it
            // matches set to 1.
            db.execSQL("UPDATE prices SET min_qnt_price = 0");
            // Rebuilds a price_id as product_id/pricelist_id/sell_quantity from the group minimum.
            // Example: product P in list L with rows at quantities 1 and 10 yields 'P/L/1'; that
            // row gets 1 and the other keeps 0. A row matches only if its stored price_id has
            // exactly this form.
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



    /**
     * Adds divisionid across the document tables and fills it in document_details and in each
     * source table. Orders and surveys map their price list to pricelists.activity_id. Client
     * photos copy their pricelist_id value directly. Returns and revaluations read the price list
     * id from their stored JSON. Everything happens in one transaction.
     */
    private void update77(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.i("eorder","update 77");

		database.beginTransaction();
        try{
			// document_details
			DataBaseUtils.addColumnIfNotExist(database,"document_details","divisionid", "TEXT");
			// Replaces the (username, salespoint_id) index with two indexes that lead with
			// divisionid and end with state priority and last-modified date.
			database.execSQL("DROP INDEX IF EXISTS document_details_username_salespoint_id_idx");
			database.execSQL("CREATE INDEX IF NOT EXISTS `document_details_divid_userid_state_last_idx` ON " +
					"document_details (`divisionid`,`userid`, `document_state_priority`, `last_modified_date`) ");
			database.execSQL("CREATE INDEX IF NOT EXISTS `document_details_divid_spid_state_last_idx` ON " +
					"document_details (`divisionid`,`salespoint_id`, `document_state_priority`, `last_modified_date`) ");

			// orders
			DataBaseUtils.addColumnIfNotExist(database,"orders","divisionid", "TEXT");

			// client_photo_documents
			DataBaseUtils.addColumnIfNotExist(database,"client_photo_documents","divisionid", "TEXT");
			// The stored pricelist_id value is copied into divisionid as it is, without a
			// pricelists lookup.
			database.execSQL("UPDATE client_photo_documents SET divisionid = pricelist_id");
			DataBaseUtils.dropColumn(database,"client_photo_documents",
					new String[]{"pricelist_id"},
					new DataBaseUtils.TableCreator() {
						@Override
						public void createTable(SQLiteDatabase db, String tableName) {
							db.execSQL("CREATE TABLE IF NOT EXISTS `client_photo_documents` (`document_id` TEXT PRIMARY KEY, " +
									"`divisionid` TEXT, `salespoint_id` TEXT, `photo_metadata_id` INTEGER, `document_state` TEXT, " +
									"`is_photo_sent` INTEGER, `sent_photo_url` TEXT)");
						}
					}
			);
			database.execSQL("CREATE INDEX IF NOT EXISTS `client_photo_documents_photo_metadata_id_idx` ON " +
					" client_photo_documents (photo_metadata_id)");

			Cursor c = database.rawQuery("SELECT document_id, divisionid FROM client_photo_documents", null);
			try {
				if(c.moveToFirst()){
					do{
						String id = c.getString(0);
						String pid = c.getString(1);

						database.execSQL("UPDATE document_details SET divisionid = ? WHERE document_id = ?", new String[] {pid, id});
					}while(c.moveToNext());
				}
			}finally {
				c.close();
			}

			c = database.rawQuery("SELECT unique_id, pricelistid FROM orders", null);
			try {
				if(c.moveToFirst()){
					do{
						String id = c.getString(0);
						String pid = c.getString(1);
						// If the order's price list no longer exists, the subquery yields NULL, so
						// divisionid is set to NULL on both the order and its summary row.
						database.execSQL("UPDATE orders SET divisionid = (SELECT activity_id FROM pricelists WHERE pricelist_id = ?) WHERE unique_id = ?",
								new String[] {pid, id});
						database.execSQL("UPDATE document_details SET divisionid = (SELECT activity_id FROM pricelists WHERE pricelist_id = ?) WHERE document_id = ?",
								new String[] {pid, id});
					}while(c.moveToNext());
				}
			}finally {
				c.close();
			}

			// survey_documents gets its divisionid column here, before it is filled.
			DataBaseUtils.addColumnIfNotExist(database,"survey_documents","divisionid", "TEXT");
			c = database.rawQuery("SELECT document_id, pricelist_id FROM survey_documents", null);
			try {
				if(c.moveToFirst()){
					do{
						String id = c.getString(0);
						String pid = c.getString(1);
						database.execSQL("UPDATE survey_documents SET divisionid = (SELECT activity_id FROM pricelists WHERE pricelist_id = ?) WHERE document_id = ?",
								new String[] {pid, id});
						database.execSQL("UPDATE document_details SET divisionid = (SELECT activity_id FROM pricelists WHERE pricelist_id = ?) WHERE document_id = ?",
								new String[] {pid, id});
					}while(c.moveToNext());
				}
			}finally {
				c.close();
			}

			// Reads the price list id from relations_holder_json.priceListId in each return's
			// stored JSON. A document that fails to parse or lacks the key is skipped, leaving its
			// divisionid NULL.
			c = database.rawQuery("SELECT document_id, document_json FROM return_documents", null);
			try{
				if(c.moveToFirst()){
					do{
						String id = c.getString(0);
						String doc = c.getString(1);
						String plid = null;
						try {
							JSONObject document = new JSONObject(doc);
							if(document.has("relations_holder_json")) {
								JSONObject rel = document.getJSONObject("relations_holder_json");
								if (rel.has("priceListId")) {
									plid = rel.getString("priceListId");
								}
							}
						} catch (JSONException e) {

						}

						if(plid != null){
							database.execSQL("UPDATE document_details SET divisionid = (SELECT activity_id FROM pricelists WHERE pricelist_id = ?) WHERE document_id = ?",
									new String[] {plid, id});
						}
					}while(c.moveToNext());
				}
			}finally {
				c.close();
			}

            // Revaluation JSON keeps the id under relations_link_holder rather than
            // relations_holder_json. Otherwise the handling matches the return loop above.
            c = database.rawQuery("SELECT document_id, json_revaluation_document FROM revaluation_documents", null);
            try{
                if(c.moveToFirst()){
                    do{
                        String id = c.getString(0);
                        String doc = c.getString(1);
                        String plid = null;
                        try {
                            JSONObject document = new JSONObject(doc);
                            if(document.has("relations_link_holder")) {
                                JSONObject rel = document.getJSONObject("relations_link_holder");
								if (rel.has("priceListId")) {
									plid = rel.getString("priceListId");
								}
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(plid != null){
                            database.execSQL("UPDATE document_details SET divisionid = (SELECT activity_id FROM pricelists WHERE pricelist_id = ?) WHERE document_id = ?",
                                    new String[] {plid, id});
                        }
                    }while(c.moveToNext());
                }
            }finally {
                c.close();
            }

            database.setTransactionSuccessful();
        } finally{
			database.endTransaction();
		}
    }

    /**
     * Adds form_id to survey_documents and fills it from the 'formid' key in each stored form
     * JSON. The catch is outside the loop, so the first unparsable form ends the loop. Rows
     * already updated stay updated, and the step still commits.
     */
    private void update78(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.i("eorder","update 78");

		database.beginTransaction();
		try {
			// survey_documents
			DataBaseUtils.addColumnIfNotExist(database,"survey_documents","form_id","TEXT");
			database.execSQL("CREATE INDEX IF NOT EXISTS `survey_documents_salespointid_formid_state_idx` ON " +
					" survey_documents (salespoint_id, form_id, document_state)");
			Cursor survcur = database.rawQuery("SELECT document_id, form FROM survey_documents", null);
			try {
				if(survcur.moveToFirst()){
					do{
						String id = survcur.getString(0);

						JSONObject jsons = new JSONObject(survcur.getString(1));
						if(jsons.has("formid")) {
							database.execSQL("UPDATE survey_documents SET form_id = ? WHERE document_id = ?",
									new String[]{jsons.getString("formid"), id});
						}
					}while(survcur.moveToNext());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}finally {
				survcur.close();
			}

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

	/**
	 * catalogs is emptied and its sync row deleted before clientid is added, so no catalog row
	 * exists without the new column's data.
	 */
	private void update79(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 79");

		database.beginTransaction();
		try {
			DataBaseUtils.clearTablesIfExists(database, new String[]{"catalogs", "catalog_products"});
			database.execSQL("DELETE FROM `updates` WHERE `name` = 'Catalog'");
			DataBaseUtils.addColumnIfNotExist(database,"catalogs","clientid","TEXT");

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

	/**
	 * The index is created before forms is emptied; emptying a table keeps its indexes.
	 */
	private void update80(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 80");

		database.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(database,"forms", "divisionid", "TEXT");
			database.execSQL("CREATE INDEX IF NOT EXISTS `forms_divisionid_idx` ON " +
					" forms (`divisionid`)");

			DataBaseUtils.clearTableIfExists(database, "forms");
			database.execSQL("DELETE FROM `updates` WHERE `name` = 'Form'");

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

    /**
     * Renames the activity and channel concepts to division in one transaction. pricelists drops
     * activity_id and channel_id, clientschannels becomes division_client, activities becomes
     * division, and tags drops activity_id. In each case the old values are first copied into a
     * new divisionid column. It also renames matching keys inside two counters stored as JSON in
     * json_objects.
     */
    private void update81(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.i("eorder","update 81");

		database.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(database,"pricelists", "divisionid", "TEXT");
			database.execSQL("UPDATE pricelists SET divisionid = activity_id");
			DataBaseUtils.dropColumn(database,"pricelists",
					new String[]{"activity_id", "channel_id"},
					new DataBaseUtils.TableCreator() {
						@Override
						public void createTable(SQLiteDatabase db, String tableName) {
							// Index names are unique across a SQLite database. The old indexes are
							// dropped before the creator recreates
							// pricelists_category_group_id_idx under the same name.
							DataBaseUtils.dropIndexIfExists(db,"pricelists_category_group_id_idx");
							DataBaseUtils.dropIndexIfExists(db,"pricelists_channel_id_idx");
							// decimal_points and offerafterpurchasedays become NUMERIC in the
							// rebuilt table.
							db.execSQL("CREATE TABLE `pricelists` (`pricelist_id` TEXT, `divisionid` TEXT, " +
									"`category_group_id` TEXT, `pricelist_name` TEXT, `decimal_points` NUMERIC, " +
									"`fulfilment_catalog_names` TEXT, `default_catalog_filter_operator` TEXT, " +
									"`offerafterpurchasedays` NUMERIC, `alwaysoncatalognames` TEXT, " +
									"`defaultoncatalognames` TEXT, " +
									"PRIMARY KEY (`pricelist_id`) )");
							db.execSQL("CREATE INDEX `pricelists_category_group_id_idx` ON `pricelists` ( `category_group_id` )");
							db.execSQL("CREATE INDEX `pricelists_divisionid_idx` ON `pricelists` ( `divisionid` )");
						}
					}
			);

			DataBaseUtils.addColumnIfNotExist(database,"clientschannels", "divisionid", "TEXT");
			// Values move column to column within each row, so every former channel_id becomes
			// that row's divisionid unchanged.
			database.execSQL("UPDATE clientschannels SET divisionid = channel_id");
			DataBaseUtils.dropColumn(database,"clientschannels",
					new String[]{"channel_id"},
					new DataBaseUtils.TableCreator() {
						@Override
						public void createTable(SQLiteDatabase db, String tableName) {
							DataBaseUtils.dropIndexIfExists(db,"clientschannels_client_id_idx");
							DataBaseUtils.dropIndexIfExists(db,"clientschannels_channel_id_idx");
							db.execSQL("CREATE TABLE 'clientschannels' ('clientchannel_id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
									"'client_id' TEXT, 'divisionid' TEXT, 'credit_limit' NUMERIC, 'availablecredit' NUMERIC, " +
									"'blocked' INTEGER)");
						}
					}
			);
			// Renamed after the rebuild, so the indexes created just below are named for and
			// attached to division_client.
			DataBaseUtils.renameTable(database,"clientschannels","division_client");
			database.execSQL("CREATE INDEX `division_client_client_id_idx` ON `division_client` ( `client_id` )");
			database.execSQL("CREATE INDEX `division_client_divisionid_idx` ON `division_client` ( `divisionid` )");

			DataBaseUtils.addColumnIfNotExist(database,"activities", "divisionid", "TEXT");
			database.execSQL("UPDATE activities SET divisionid = activity_id");

			DataBaseUtils.addColumnIfNotExist(database,"activities", "name", "TEXT");
			database.execSQL("UPDATE activities SET name = activity_name");
			// Drops the original key and name columns after copying them, leaving divisionid as
			// the primary key of the rebuilt table.
			DataBaseUtils.dropColumn(database,"activities",
					new String[]{"activity_id", "activity_name"},
					new DataBaseUtils.TableCreator() {
						@Override
						public void createTable(SQLiteDatabase db, String tableName) {
							db.execSQL("CREATE TABLE `activities` (`divisionid` TEXT PRIMARY KEY, " +
									"`name` TEXT, `product_hist_lines_count` NUMERIC)");
						}
					}
			);
			DataBaseUtils.renameTable(database,"activities","division");

			DataBaseUtils.addColumnIfNotExist(database,"tags", "divisionid", "TEXT");
			database.execSQL("UPDATE tags SET divisionid = activity_id");
			DataBaseUtils.dropColumn(database,"tags",
					new String[]{"activity_id"},
					new DataBaseUtils.TableCreator() {
						@Override
						public void createTable(SQLiteDatabase db, String tableName) {
							db.execSQL("CREATE TABLE IF NOT EXISTS `tags` (`tag_id` TEXT PRIMARY KEY, `divisionid` TEXT, " +
									"`name` TEXT, `group_name` TEXT, `tag_created_by_user` INTEGER)");
						}
					}
			);
			database.execSQL("CREATE INDEX IF NOT EXISTS `tags_divisionid_group_name_idx` ON " +
					" tags (divisionid, group_name)");

			// json objects
			Cursor cursorJso = database.rawQuery("SELECT json_object FROM json_objects WHERE class = 'class_upinc_by_pl'", null);
			try {
				if(cursorJso.moveToFirst()) {
					String j = cursorJso.getString(0);
					if (!Utils.isStringEmpty(j)) {
						JSONObject jso = new JSONObject(j);
						int id = 0;
						if (jso.has("net.jalraro.eorder2.entity.data.ActivityModel") ) {
							id = jso.getInt("net.jalraro.eorder2.entity.data.ActivityModel");
							jso.put("net.jalraro.eorder2.entity.data.Division", id);
							jso.remove("net.jalraro.eorder2.entity.data.ActivityModel");

							database.execSQL("UPDATE `json_objects` SET `json_object` = ? WHERE `class` = 'class_upinc_by_pl'",
									new Object[]{jso.toString()});
						}
					}
				}
			} catch (JSONException e) {
				CrashReporter.sendException(e);
			}finally {
				cursorJso.close();
			}

			// Same rename for the per-sales-point map, moving the ClientChannel counter to
			// DivisionClient.
			cursorJso = database.rawQuery("SELECT json_object FROM json_objects WHERE class = 'class_upinc_by_sp'", null);
			try {
				if(cursorJso.moveToFirst()) {
					String j = cursorJso.getString(0);
					if (!Utils.isStringEmpty(j)) {
						JSONObject jso = new JSONObject(j);
						int id = 0;
						if (jso.has("net.jalraro.eorder2.entity.data.ClientChannel") ) {
							id = jso.getInt("net.jalraro.eorder2.entity.data.ClientChannel");
							jso.put("net.jalraro.eorder2.entity.data.DivisionClient", id);
							jso.remove("net.jalraro.eorder2.entity.data.ClientChannel");

							database.execSQL("UPDATE `json_objects` SET `json_object` = ? WHERE `class` = 'class_upinc_by_sp'",
									new Object[]{jso.toString()});
						}
					}
				}
			} catch (JSONException e) {
				CrashReporter.sendException(e);
			}finally {
				cursorJso.close();
			}

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
    }

	/**
	 * Creates the three-column index first, then drops the single-column pricelist index, whose
	 * leading column the new index also covers. The DROP has no IF EXISTS, so it relies on
	 * update76 having created that index.
	 */
	private void update82(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 82");

		database.beginTransaction();
		try {
			database.execSQL("CREATE INDEX IF NOT EXISTS prices_pricelistid_productid_minqntprice_idx " +
					" ON prices (pricelist_id,product_id,min_qnt_price)");
			database.execSQL("DROP INDEX prices_pricelist_id_idx");
			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}

	}

	private void update83(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 83");

		database.beginTransaction();
		try {
			// sales_points
			DataBaseUtils.addColumnIfNotExist(database,"sales_points","contactperson","TEXT");
			// Deleting the SalesPoint row resets that entity's sync state, while the existing
			// sales_points rows stay and keep NULL in contactperson.
			database.execSQL("DELETE FROM `updates` WHERE `name` = 'SalesPoint'");

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

	/**
	 * Replaces kpi with customkpi and userturnover. customkpi keys each value by KPI type,
	 * division, sales point and period.
	 */
	private void update84(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 84");

		database.beginTransaction();
		try {
			database.execSQL("CREATE TABLE `customkpi` (`customkpiid` TEXT PRIMARY KEY, " +
					"`kpitype` TEXT, `divisionid` TEXT, `salespointid` TEXT, " +
					"`periodtype` INTEGER, `periodstart` INTEGER, `value` NUMERIC)");
			DataBaseUtils.dropTable(database,"kpi");

			database.execSQL("CREATE TABLE `userturnover` (`userturnoverid` TEXT PRIMARY KEY, " +
					"`divisionid` TEXT, `channelid` TEXT, `date` INTEGER, `turnover` NUMERIC, `updated` INTEGER)");

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

	/**
	 * Drops the catalogs index added by update54 and resets the Catalog sync state, leaving the
	 * index from update52 in place.
	 */
	private void update85(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 85");

		database.beginTransaction();
		try {
			DataBaseUtils.dropIndexIfExists(database, "catalogs_salespoint_id_pricelist_id_sales_point_type_idx");
			database.execSQL("DELETE FROM `updates` WHERE `name` = 'Catalog'");
			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

	/**
	 * Deletes the Catalog sync row first and then empties both catalog tables; both changes commit
	 * together.
	 */
	private void update86(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 86");

		database.beginTransaction();
		try {
			database.execSQL("DELETE FROM `updates` WHERE `name` = 'Catalog'");
			DataBaseUtils.clearTablesIfExists(database, new String[]{"catalogs", "catalog_products"});

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}



	// Moves the single image location columns into a JSON array column "img_locations"
	private void update87(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Covers photo_meta_data and, for client-photo documents only, document_details. It also
		// marks already-sent photos with position 1 and resets the History sync state, all in one
		// transaction.
		Log.i("eorder", "update 87");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "photo_meta_data", "img_locations", "TEXT");

			Cursor photoCursor = db.rawQuery("SELECT photo_meta_data_id, abs_img_location, img_url FROM photo_meta_data", null);
			try {
				if (photoCursor.moveToFirst()) {
					do {
						long photoId = photoCursor.getLong(0);
						String absLocation = photoCursor.getString(1);
						String urlLocation = photoCursor.getString(2);
						// Builds a one-element array. org.json's put with a null value removes the
						// key, so a NULL column leaves no field. Example: a path with no URL
						// becomes an array holding one object with only absloc.
						JSONArray array = new JSONArray();
						JSONObject object = new JSONObject();
						try {
							object.put("absloc", absLocation);
							object.put("urlloc", urlLocation);
							array.put(object);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						db.execSQL("UPDATE photo_meta_data SET img_locations = ? WHERE photo_meta_data_id = ?", new String[] { array.toString(), "" + photoId });
					} while (photoCursor.moveToNext());
				}
			} finally {
				photoCursor.close();
			}
			DataBaseUtils.addColumnIfNotExist(db, "client_photo_documents", "last_sent_img_position", "INTEGER");
			// Photo documents already sent are given position 1, the count matching the single
			// image each one had before this step.
			db.execSQL("UPDATE client_photo_documents SET last_sent_img_position = 1 WHERE is_photo_sent = 1");

			DataBaseUtils.addColumnIfNotExist(db, "document_details", "img_locations", "TEXT");
			// Only CLIENT_PHOTO summary rows are converted. The filter compares with the enum's
			// name(), while update60 wrote types with toString().
			Cursor documentCursor = db.rawQuery("SELECT document_id, img_location, img_url FROM document_details WHERE document_type = ?", new String[] { DocumentType.CLIENT_PHOTO.name() });
			try {
				if (documentCursor.moveToFirst()) {
					do {
						String documentId = documentCursor.getString(0);
						String absLocation = documentCursor.getString(1);
						String urlLocation = documentCursor.getString(2);
						// Rows with neither location nor URL are skipped and keep NULL in
						// img_locations.
						if (null != absLocation || null != urlLocation) {
							JSONArray array = new JSONArray();
							JSONObject object = new JSONObject();
							try {
								object.put("absloc", absLocation);
								object.put("urlloc", urlLocation);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							array.put(object);
							db.execSQL("UPDATE document_details SET img_locations = ? WHERE document_id = ?", new String[] { array.toString(), documentId });
						}
					} while (documentCursor.moveToNext());
				}
			} finally {
				documentCursor.close();
			}

			// Deleting the History row resets that entity's sync state after the image columns
			// change.
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'History'");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update88(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 88");
		db.beginTransaction();
		try {
			// Composite index matching lookups by period type, then period start, then sales
			// point.
			db.execSQL("CREATE INDEX IF NOT EXISTS customkpi_periodtype_periodstart_salespointid_idx ON customkpi(periodtype, periodstart, salespointid)");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update89(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 89");
		db.beginTransaction();
		try {
			// The new column is empty for existing rows, so products and their FTS copy are
			// emptied and the Product sync state is reset in the same transaction.
			DataBaseUtils.addColumnIfNotExist(db, "products", "imageurl", "TEXT");
			DataBaseUtils.clearTablesIfExists(db, new String[] { "products", "ftsproducts" });
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'Product'");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update90(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 90");
		// A single statement run without a transaction.
		db.execSQL("CREATE INDEX IF NOT EXISTS `documentdetails_salespointid_state_idx` ON `document_details`(`salespoint_id`, `document_state`)");
	}

	private void update91(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 91");
		db.beginTransaction();
		try {
			// Same pattern as update89, repeated in update92: add a column, empty products and
			// ftsproducts, and delete the Product sync row.
			DataBaseUtils.addColumnIfNotExist(db, "products", "primeprice", "NUMERIC");
			DataBaseUtils.clearTablesIfExists(db, new String[] { "products", "ftsproducts" });
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'Product'");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update92(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 92");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "products", "primecost", "NUMERIC");
			DataBaseUtils.clearTablesIfExists(db, new String[] { "products", "ftsproducts" });
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'Product'");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update93(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 93");
		db.beginTransaction();
		try {
			// One header row per KPI type with display flags and a position; update121 adds color
			// and usetextvalue.
			db.execSQL("CREATE TABLE IF NOT EXISTS `customkpihead`(" + "`kpitype` TEXT PRIMARY KEY, " + "`name` TEXT, " + "`function` TEXT, " + "`tolerancepercent` INTEGER, "
					+ "`fordashboard` INTEGER, " + "`forsalespoint` INTEGER, " + "`isbold` INTEGER, " + "`isinversed` INTEGER, " + "`position` INTEGER" + ")");
			db.execSQL("CREATE INDEX IF NOT EXISTS `customkpihead_kpitype_forsalespoint_idx` ON `customkpihead`(`kpitype`, `forsalespoint`)");
			db.execSQL("CREATE INDEX IF NOT EXISTS `customkpihead_kpitype_fordashboard_idx` ON `customkpihead`(`kpitype`, `fordashboard`)");
			// This index on customkpi sits in the header step because it also leads with kpitype.
			db.execSQL("CREATE INDEX IF NOT EXISTS `customkpi_kpitype_periodtype_periodstart_idx` ON `customkpi`(`kpitype`, `periodtype`, `periodstart`)");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update94(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 94");
		// Single statement with no transaction; existing order lines keep NULL comments.
		DataBaseUtils.addColumnIfNotExist(db, "order_product", "comment", "TEXT");
	}

	private void update95(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 95");
		db.beginTransaction();
		try {
			// Both pricelistproducts and promotions get subpricelistcode. Then every promotion
			// table and pricelistproducts is emptied, and both sync rows are deleted. clearTables
			// is used here rather than the IfExists form, since every listed table exists by this
			// version.
			DataBaseUtils.addColumnIfNotExist(db, "promotions", "subpricelistcode", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "pricelistproducts", "subpricelistcode", "TEXT");
			DataBaseUtils.clearTables(db, new String[] { "pricelistproducts", "promo_products", "promo_regions", "promo_sales_points", "promo_shop_chain", "promoclients",
					"promoconfsalespoints", "promopricelists", "promotions" });
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'PriceListProduct'");
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'Promotion'");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update96(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 96");
		db.beginTransaction();
		try {
			// Emptied before the column is added, so no division_client row is left with a NULL
			// delayed value. Deleting the DivisionClient sync row resets that entity's sync state.
			DataBaseUtils.clearTable(db, "division_client");
			DataBaseUtils.addColumnIfNotExist(db, "division_client", "delayed", "INTEGER");
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'DivisionClient'");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update97(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 97");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "orders", "location", "TEXT");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update98(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 98");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "survey_documents", "location", "TEXT");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update99(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 99");
		// Single statement with no transaction; existing orders keep NULL.
		DataBaseUtils.addColumnIfNotExist(db, "orders", "sendtocreditdepartment", "INTEGER");
	}

	private void update100(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 100");
		db.beginTransaction();
		try {
			// Adds pinned flags to photos and summaries, and a hasreminders flag to sales points,
			// each with a composite index. The History sync state is reset so rows are written
			// again with the new columns.
			DataBaseUtils.addColumnIfNotExist(db, "photo_meta_data", "pinned", "INTEGER");

			DataBaseUtils.addColumnIfNotExist(db, "document_details", "pinned", "INTEGER");
			db.execSQL("CREATE INDEX IF NOT EXISTS `document_details_salespointid_pinned_document_type` ON `document_details`(`salespoint_id`, `pinned`, `document_type`)");

			DataBaseUtils.addColumnIfNotExist(db, "sales_points", "hasreminders", "INTEGER");
			db.execSQL("CREATE INDEX IF NOT EXISTS `salespoints_hasreminders_salespointid` ON `sales_points`(`hasreminders`, `salespoint_id`)");

			db.execSQL("DELETE FROM `updates` WHERE `name` = 'History'");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update101(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 101");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "products", "imagelocation", "TEXT");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update102(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 102");
		db.beginTransaction();
		try {
			// Creates the task tables. tasks stores sales point ids, image URLs and mandatory
			// results as TEXT. tasksalespoints holds one row per task and sales point pair. The
			// two document tables keep the serialised task or task result together with local
			// state.
			db.execSQL("CREATE TABLE tasks (" + " `taskid` TEXT PRIMARY KEY," + " `userid` INTEGER," + " `divisionid` TEXT," + " `title` TEXT," + " `description` TEXT,"
					+ " `imgurls` TEXT," + " `mandatoryresults` TEXT," + " `salespointids` TEXT," + " `isprivate` INTEGER," + " `isclosed` INTEGER," + " `created` INTEGER,"
					+ " `updated` INTEGER," + " `multiple` INTEGER" + " )");

			db.execSQL("CREATE TABLE taskdocuments (" + " `taskid` TEXT PRIMARY KEY," + " `task` TEXT," + " `state` TEXT," + " `location` TEXT,"
					+ " `lastmodifieddate` INTEGER," + " `imglocations` TEXT," + " `salespointid` TEXT" + " )");

			db.execSQL("CREATE TABLE tasksalespoints (" + " `taskid` TEXT," + " `salespointid` TEXT)");
			db.execSQL("CREATE INDEX IF NOT EXISTS `tasksalespoints_taskid` ON `tasksalespoints`(`taskid`)");
			db.execSQL("CREATE INDEX IF NOT EXISTS `tasksalespoints_salespointid` ON `tasksalespoints`(`salespointid`)");

			db.execSQL("CREATE TABLE taskresults (" + " `taskresultid` TEXT PRIMARY KEY," + " `taskid` TEXT," + " `userid` INTEGER," + " `salespointid` TEXT," + " `tags` TEXT,"
					+ " `comment` TEXT," + " `imgurls` TEXT," + " `value` TEXT," + " `closed` INTEGER," + " `updated` INTEGER" + " )");

			db.execSQL("CREATE TABLE taskresultdocuments (" + " `taskresultid` TEXT PRIMARY KEY," + " `taskresult` TEXT," + " `salespointid` TEXT," + " `state` TEXT,"
					+ " `lastmodified` INTEGER," + " `location` TEXT," + " `imagelocations` TEXT" + " )");

			// document_details gains title, closed and taskuserid columns for task rows, and
			// sales_points gains two flags, each with its own composite index.
			DataBaseUtils.addColumnIfNotExist(db, "document_details", "title", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "document_details", "closed", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "document_details", "taskuserid", "INTEGER");

			DataBaseUtils.addColumnIfNotExist(db, "sales_points", "hastasks", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "sales_points", "hastaskresults", "INTEGER");

			db.execSQL("CREATE INDEX IF NOT EXISTS `salespoints_hastaskresults_salespointid_idx` ON `sales_points`(`hastaskresults`, `salespoint_id`)");
			db.execSQL("CREATE INDEX IF NOT EXISTS `salespoints_hastasks_salespointid_idx` ON `sales_points`(`hastasks`, `salespoint_id`)");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update103(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 103");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "taskresultdocuments", "errormessage", "TEXT");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update104(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 104");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "taskdocuments", "errormessage", "TEXT");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update105(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 105");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "client_photo_documents", "errormessage", "TEXT");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update106(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 106");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "document_details", "description", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "document_details", "value", "TEXT");

			DataBaseUtils.addColumnIfNotExist(db, "document_details", "requesteruser", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "document_details", "completeruser", "TEXT");

			DataBaseUtils.addColumnIfNotExist(db, "tasks", "user", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "taskresults", "user", "TEXT");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update107(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 107");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "sales_points", "haspublictasks", "INTEGER");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update108(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 108");
		db.beginTransaction();
		try {
			// One receipt per id, with its invoices kept as TEXT. update109 adds a separate
			// cashreceiptdocument table.
			db.execSQL("CREATE TABLE `cashreceipt` (" + "`cashreceiptid` TEXT PRIMARY KEY, " + "`divisionid` TEXT, " + "`salespointid` TEXT, " + "`sum` NUMERIC, " + "`invoices` TEXT) ");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	private void update109(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 109");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "cashreceipt", "cashreceiptdocumentnr", "TEXT");
			// update141 rebuilds this table with cashreceiptid as PRIMARY KEY and drops duplicate
			// ids while copying.
			db.execSQL("CREATE TABLE `cashreceiptdocument` (" + "`cashreceiptid` TEXT PRIMARY_KEY, " + "`cashreceipt` TEXT, " + "`state` TEXT, " + "`lastmodifieddate` INTEGER, "
					+ "`error` TEXT) ");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	private void update110(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 110");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "pricelists", "shareable", "INTEGER");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update111(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 111");
		db.beginTransaction();
		try {
			// Price list templates, each tied to one pricelistid and a userid and holding its
			// marked categories as TEXT.
			db.execSQL("CREATE TABLE `pricelisttemplate` (" + "`templateid` TEXT PRIMARY KEY, " + "`pricelistid` TEXT, " + "`markedcategories` TEXT, " + "`private` INTEGER, "
					+ "`title` TEXT, " + "`userid` INTEGER)");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update112(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 112");
		db.beginTransaction();
		try {
			// Empties every synced reference table, the task and template tables, and all of
			// updates. Every entity's sync state is reset, while the locally created document
			// tables keep their rows.
			DataBaseUtils.clearTablesIfExists(db, new String[] { "catalog_products", "catalogs", "categories", "clients",
					"division_client", "json_objects", "pricelistproducts", "salespointpricelists", "prices",
					"product_categories", "product_super_position", "products", "promo_regions", "promo_sales_points",
					"promo_shop_chain", "promoclients", "promoconfsalespoints", "promopricelists", "promo_products",
					"promotions", "sales_points", "pricelists", "stock", "updates", "ftsclients",
					"ftssalespoints", "ftsproducts", "tags", "forms", "division", "userturnover",
					"customkpi", "customkpihead", "tasks", "tasksalespoints", "taskdocuments", "taskresults",
					"taskresultdocuments", "pricelisttemplate" });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update113(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 113");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "orders", "takemoney", "INTEGER");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update114(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 114");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "tasks", "tags", "TEXT");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update115(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 115");
		db.beginTransaction();
		try {
			// stock gains warehouseid with a (warehouseid, product_id) index; pricelistproducts
			// gains warehouseid as well. Both tables are emptied and both sync rows deleted.
			// agentpricelist links price lists to warehouses.
			DataBaseUtils.addColumnIfNotExist(db, "stock", "warehouseid", "TEXT");
			db.execSQL("CREATE INDEX IF NOT EXISTS `stock_warehouseid_productid_idx` ON `stock`(`warehouseid`, `product_id`)");
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'Stock'");
			DataBaseUtils.clearTable(db, "stock");

			db.execSQL("CREATE TABLE `agentpricelist` (" + "`pricelistid` TEXT, " + "`warehouseid` TEXT)");
			db.execSQL("CREATE INDEX IF NOT EXISTS `agentpricelist_pricelistid` ON `agentpricelist`(`pricelistid`)");

			DataBaseUtils.addColumnIfNotExist(db, "pricelistproducts", "warehouseid", "TEXT");
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'PriceListProduct'");
			DataBaseUtils.clearTable(db, "pricelistproducts");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update116(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 116");
		db.beginTransaction();
		try {
			// DECIMAL gets NUMERIC affinity in SQLite, so values are stored as integers or reals
			// where they convert.
			DataBaseUtils.addColumnIfNotExist(db, "userturnover", "turnoverwithoutvat", "DECIMAL");
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'UserTurnover'");
			DataBaseUtils.clearTable(db, "userturnover");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}



    private void update117(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 117");

        db.beginTransaction();
        try {
            DataBaseUtils.addColumnIfNotExist(db, "pricelists",
                    "showfulfilmentallpricelistproducts", "INTEGER");

            // Same full reset as update112, run after adding showfulfilmentallpricelistproducts so
            // that every price list arrives again with the new flag.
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
        try {
            // удаление таблицы
            DataBaseUtils.dropTable(db, "stock");

            // воссоздание таблицы
            db.execSQL("CREATE TABLE `stock` (`product_id` TEXT, `stock` DECIMAL, `warehouseid` TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS `stock_warehouseid_productid` ON `stock`(`warehouseid`, `product_id`)");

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
            // Adds two more flags and then repeats update117's full reset in the same transaction.
            DataBaseUtils.addColumnIfNotExist(db, "pricelists",
                    "showreturnallpricelistproducts", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "pricelists",
                    "showrevaluationallpricelistproducts", "INTEGER");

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
            // Receipts gain image URLs and receipt documents gain local image locations, both as
            // TEXT.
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
            // Adds the color, usetextvalue and textvalue columns, then empties both KPI tables and
            // deletes both sync rows so every KPI row arrives again with the new fields.
            DataBaseUtils.addColumnIfNotExist(db, "customkpihead",
                    "color", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "customkpihead",
                    "usetextvalue", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "customkpi",
                    "textvalue", "TEXT");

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
            // Links forms to sales points. update142 adds formscompletedsalespoints, and update143
            // indexes it.
            db.execSQL("CREATE TABLE formsalespoints ( `formid` TEXT, `salespointid` TEXT)");

            db.execSQL("CREATE INDEX IF NOT EXISTS `formsalespoints_salespointid_idx` ON `formsalespoints`(`salespointid`)");

            // Emptied before issalespointids is added, so no form row is left with a NULL flag.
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
            // Revaluation documents gain six columns for their exchange with the server.
            // revaluationsupervisors links each revaluation to supervisors, and document_details
            // gets a supervisors TEXT column.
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
            // Removes tags with tag_created_by_user = 0. Rows where the flag is NULL are kept,
            // because NULL = 0 is not true in SQL.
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

            // Repeats update124's delete after adding code, then deletes the Tag sync row;
            // user-created tags stay.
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
            // The sync row is deleted before the table is emptied and revaluationdecimalpoints
            // added; all three commit together.
            db.execSQL("DELETE FROM `updates` WHERE `name` = 'PriceList'");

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
            // Existing orders keep NULL in both new columns.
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
                            db.execSQL("CREATE TABLE revaluationsupervisors ( `revaluationid` TEXT, `email` TEXT)");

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
            // Three document tables gain a created INTEGER column; existing rows keep NULL.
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
            DataBaseUtils.clearTableIfExists(db, "tasks");
            DataBaseUtils.clearTableIfExists(db, "tasksalespoints");

            // обновление структуры таблиц и создание индекса
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "validfrom", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "validto", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "tasks",
                    "possiblevalues", "TEXT");

            // The index columns follow the order isclosed, salespointids, user, isprivate,
            // validfrom, validto; a query can use it only for a leading run of these columns.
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
            DataBaseUtils.clearTableIfExists(db, "tasks");
            DataBaseUtils.clearTableIfExists(db, "tasksalespoints");

            // добавление связки тасков с точками
            db.execSQL("CREATE TABLE taskcompletedsalespoints (`taskid` TEXT, `salespointid` TEXT)");
            db.execSQL("CREATE INDEX `taskcompletedsalespoints_taskid_salespointid` ON `taskcompletedsalespoints`(`taskid`, `salespointid`)");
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
            DataBaseUtils.clearTableIfExists(db, "products");
            DataBaseUtils.clearTableIfExists(db, "ftsproducts");

            DataBaseUtils.addColumnIfNotExist(db, "products",
                    "suppliercode", "TEXT");

            DataBaseUtils.addColumnIfNotExist(db, "products",
                    "vendor", "TEXT");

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
            // Existing task rows keep NULL until written again.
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
            // One out-of-stock document per id and sales point, with its state and its data as
            // TEXT.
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
            // Also adds brand to products, which are emptied and their Product sync row deleted,
            // in the same transaction as the new oosreason table.
            db.execSQL("CREATE TABLE oosreason (`oosreasonid` TEXT, `name` TEXT, `position` INTEGER, PRIMARY KEY (`oosreasonid`))");

            db.execSQL("DELETE FROM `updates` WHERE `name` = 'Product'");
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
            // The pair primary keys reject a duplicate link. For example, a second insert of the
            // same poslistid and salespointid fails unless it uses OR REPLACE or OR IGNORE.
            db.execSQL("CREATE TABLE poslist (`poslistid` TEXT, `divisionid` TEXT, PRIMARY KEY (`poslistid`))");
            db.execSQL("CREATE TABLE poslistsalespoint (`poslistid` TEXT, `salespointid` TEXT, PRIMARY KEY (`poslistid`, `salespointid`))");

            db.execSQL("CREATE TABLE taskposlist (`taskid` TEXT, `poslistid` TEXT, PRIMARY KEY (`taskid`, `poslistid`))");

            // Three flags on tasks; existing tasks keep NULL until written again.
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

            // Form list items are keyed by formlistitemuniqueid, which is separate from
            // formlistitemid. The two link tables use (uniqueid, salespoint) and (uniqueid,
            // poslist) pairs as their keys.
            db.execSQL("CREATE TABLE formlistitem (`formlistitemuniqueid` TEXT, `formlistitemid` TEXT, `formid` TEXT, `title` TEXT, `description` TEXT, `tags` TEXT, `defaultvalues` TEXT, `datefrom` INTEGER, `dateto` INTEGER, `issalespointids` INTEGER, `isposlistids` INTEGER, PRIMARY KEY (`formlistitemuniqueid`))");
            db.execSQL("CREATE TABLE formlistitemsalespoint (`formlistitemuniqueid` TEXT, `salespointid` TEXT, PRIMARY KEY (`formlistitemuniqueid`, `salespointid`))");
            db.execSQL("CREATE TABLE formlistitemposlist (`formlistitemuniqueid` TEXT, `poslistid` TEXT, PRIMARY KEY (`formlistitemuniqueid`, `poslistid`))");

            db.execSQL("CREATE INDEX `formlistitem_formid` ON `formlistitem` ( `formid` )");
            db.execSQL("CREATE INDEX `formlistitemsalespoint_salespointid` ON `formlistitemsalespoint` ( `salespointid` )");
            db.execSQL("CREATE INDEX `formlistitemposlist_poslistid` ON `formlistitemposlist` ( `poslistid` )");

            db.execSQL("CREATE TABLE formfilling (`formfillingid` TEXT, `formid` TEXT, `salespointid` TEXT, `state` TEXT, `formfilling` TEXT, PRIMARY KEY (`formfillingid`))");

            // The index name mentions only formid and salespointid, but the index also covers
            // state as its third column.
            db.execSQL("CREATE INDEX `formfilling_formid_salespointid` ON `formfilling` ( `formid`, `salespointid`, `state` )");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update140(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 140");


        // Runs without a transaction, unlike its neighbours, so a failure after the first
        // statement leaves the earlier changes in place.
        DataBaseUtils.addColumnIfNotExist(db, "sales_points",
                "shoplevel", "TEXT");

        DataBaseUtils.addColumnIfNotExist(db, "sales_points",
                "city", "TEXT");


        // Later steps (update159, 160 and 162) empty this table under exactly this name. Its key
        // is the pair of item and field id.
        db.execSQL("CREATE TABLE formlistitemflieds (`formlistitemuniqueid` TEXT, `formid` TEXT, `fieldid` TEXT, `value` TEXT, PRIMARY KEY (`formlistitemuniqueid`, `fieldid`))");

        db.execSQL("CREATE INDEX `formlistitemflieds_formid_value` ON `formlistitemflieds` ( `formid`, `value` )");
    }

    /**
     * Rebuilds cashreceiptdocument with cashreceiptid as PRIMARY KEY. The rows are copied to a
     * temporary table, the original is dropped and recreated, and the rows are copied back. INSERT
     * OR IGNORE keeps the first row for each id and skips later duplicates. There is no
     * transaction, so the four statements commit one by one.
     */
    private void update141(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 141");

        db.execSQL("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM cashreceiptdocument");

        db.execSQL("DROP TABLE cashreceiptdocument");

        db.execSQL("CREATE TABLE cashreceiptdocument ( " +
                "cashreceiptid TEXT PRIMARY KEY, " +
                "cashreceipt TEXT, " +
                "state TEXT, " +
                "lastmodifieddate INTEGER, " +
                "error TEXT, " +
                "imglocs TEXT " +
                ")");


        db.execSQL("INSERT OR IGNORE INTO cashreceiptdocument" +
                " ( cashreceiptid, cashreceipt, state, lastmodifieddate, error, imglocs )" +
                " SELECT cashreceiptid, cashreceipt, state, lastmodifieddate, error, imglocs FROM sqlitestudio_temp_table");

        // The temporary table is dropped only after the copy back, so a failure in the INSERT
        // leaves the data in the temporary table.
        db.execSQL("DROP TABLE sqlitestudio_temp_table");
    }

    private void update142(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 142");

        db.beginTransaction();
        try {
            // Forms gain the same single-completion columns tasks got in update131, and
            // formscompletedsalespoints links each form to the sales points where it was
            // completed.
            DataBaseUtils.addColumnIfNotExist(db, "forms",
                    "oncepersalespoint", "INTEGER");

            DataBaseUtils.addColumnIfNotExist(db, "forms",
                    "completedsalespointids", "TEXT");


            DataBaseUtils.addColumnIfNotExist(db, "survey_documents",
                    "errormessage", "TEXT");

            db.execSQL("CREATE TABLE formscompletedsalespoints ( formid TEXT, salespointid TEXT, PRIMARY KEY (`formid`, `salespointid`))");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /*
     * Holds the lazily created DAO accessors and the schema update steps for
     * versions 143 to 169; steps 143 to 160 run their statements inside a
     * database transaction.
     */

    private void update143(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Indexes update142's completed-forms table by sales point and creates historyphoto. Each
        // photo row carries its object, kind, position, URL, user, sales point, division and
        // update time.
        Log.i("eorder", "update 143");
        db.beginTransaction();
        try {
            db.execSQL("CREATE INDEX `formscompletedsalespoints_salespointid` ON `formscompletedsalespoints` ( `salespointid` )");

            db.execSQL("CREATE TABLE historyphoto ( historyphotoid TEXT, objectid TEXT, kind TEXT, position INTEGER, photourl TEXT, userid TEXT, salespointid TEXT, divisionid TEXT, header TEXT, source TEXT, updated INTEGER, PRIMARY KEY (`historyphotoid`))");
            // The two indexes both lead with salespointid; one adds source before updated, the
            // other goes straight to updated.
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
            // Existing products keep NULL in both new columns until they are loaded again.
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
            // Emptied before comment is added. The PriceListProduct counter is zeroed rather than
            // deleted, so its row in updates stays.
            DataBaseUtils.clearTable(db, "pricelistproducts");
            DataBaseUtils.addColumnIfNotExist(db, "pricelistproducts", "comment", "TEXT");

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
            // Existing promotions keep NULL priority until they are loaded again.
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
            // Tags are emptied before hidden and color are added. salespointtags links sales
            // points to tags by a pair key, and the Tag counter is zeroed.
            DataBaseUtils.clearTableIfExists(db, "tags");
            DataBaseUtils.addColumnIfNotExist(db, "tags", "hidden", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "tags", "color", "TEXT");
            db.execSQL("CREATE TABLE `salespointtags` (`salespointid` TEXT, `tagid` TEXT, PRIMARY KEY (`salespointid`, `tagid`))");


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
            // NUMERIC affinity, so promo product discounts are stored as numbers where they
            // convert.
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
            // Seven per-division display flags, all INTEGER; existing division rows keep NULL
            // until written again.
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
            // Zeroing the Division counter is the whole step. Division rows keep NULL in
            // update151's and update152's columns until they are written again.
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
            // The primary key spans document_id, key and value, so one order can hold several
            // values under the same key, but not the same value twice.
            db.execSQL("CREATE TABLE `order_status` (`document_id` TEXT, `key` TEXT, `value` TEXT, PRIMARY KEY (`document_id`, `key`, `value`))");
            // orders gains a status column alongside the order_status table.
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
            // Adds users, teams and their task links. Two fts3 tables make user names and team
            // names searchable. taskcompletedusers, with its two indexes, records completion per
            // user the way taskcompletedsalespoints does per sales point.
            DataBaseUtils.addColumnIfNotExist(db, "tasks", "onceperagent", "INTEGER");

            db.execSQL("CREATE TABLE teams ( team_id TEXT, name TEXT, description TEXT, PRIMARY KEY (`team_id`) )");
            db.execSQL("CREATE INDEX `team_created` ON `teams` ( `team_id`, `name` )");

            db.execSQL("CREATE TABLE team_users ( team_id TEXT, user_id TEXT, PRIMARY KEY (`team_id`, `user_id`))");

            db.execSQL("CREATE TABLE task_users ( task_id TEXT, user_id TEXT, PRIMARY KEY (`task_id`, `user_id`) )");
            db.execSQL("CREATE TABLE task_teams ( task_id TEXT, team_id TEXT, PRIMARY KEY (`task_id`, `team_id`) )");

            db.execSQL("CREATE TABLE users ( user_id INTEGER, fullname TEXT, is_admin INTEGER, email TEXT, PRIMARY KEY (`user_id`) )");
            db.execSQL("CREATE INDEX `users_created` ON `users` ( `user_id`, `fullname` )");

            db.execSQL("CREATE VIRTUAL TABLE ftsusers USING fts3(user_id, fullname)");
            db.execSQL("CREATE VIRTUAL TABLE ftsteams USING fts3(team_id, name)");

            //taskcompleted
            db.execSQL("CREATE TABLE taskcompletedusers (`taskid` TEXT, `userid` TEXT)");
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
            // Same shape as oosdocument: an id, a sales point, a state and the document data as
            // TEXT.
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
            // formlistitem gains mandatory and formfilling gains visitid. formfillingformlistitem
            // links fillings to list items by a pair key, with a reverse-order index for lookups
            // by list item.
            DataBaseUtils.addColumnIfNotExist(db, "formlistitem", "mandatory", "INTEGER");
            DataBaseUtils.addColumnIfNotExist(db, "formfilling", "visitid", "TEXT");

            db.execSQL("CREATE TABLE IF NOT EXISTS `formfillingformlistitem` (`formfillingid` TEXT, `formlistitemid` TEXT, PRIMARY KEY (`formfillingid`,`formlistitemid`) )");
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
            // Existing forms keep NULL in emails until they are loaded again.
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
            // Empties every form table and zeroes both form counters, then creates the fts3 table
            // over list-item title, description, tags and fields.
            DataBaseUtils.clearTablesIfExists(db, new String[]{"forms", "formsalespoints", "formscompletedsalespoints", "formlistitem", "formlistitemflieds", "formlistitemposlist", "formlistitemsalespoint"});

            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"Form"});
            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"FormListItem"});
            // Plain CREATE VIRTUAL TABLE; update159 is reached at most once per database, so the
            // table is created once.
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
            // Repeats update159's clearing and counter reset without touching ftsformlistitems.
            DataBaseUtils.clearTablesIfExists(db, new String[]{"forms", "formsalespoints", "formscompletedsalespoints", "formlistitem", "formlistitemflieds", "formlistitemposlist", "formlistitemsalespoint"});

            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"Form"});
            db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"FormListItem"});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void update161(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 161");

        // From here on, steps run without an explicit transaction. Each statement commits on its
        // own, so a failure partway leaves the earlier statements applied.
        DataBaseUtils.addColumnIfNotExist(db, "document_details", "source", "TEXT");
    }

    private void update162(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 162");

        // Empties the list-item tables before adding position and zeroes only the FormListItem
        // counter; forms are not touched.
        DataBaseUtils.clearTablesIfExists(db, new String[]{"formlistitem", "formlistitemflieds", "formlistitemposlist", "formlistitemsalespoint"});
        DataBaseUtils.addColumnIfNotExist(db, "formlistitem", "position", "INTEGER");
        db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"FormListItem"});
    }

    private void update163(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 163");

        // division gains two TEXT settings, and orders gains the matching per-order TEXT values.
        DataBaseUtils.addColumnIfNotExist(db, "division", "transport_types_in_document_details", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "division", "loading_warehouses_in_document_details", "TEXT");

        DataBaseUtils.addColumnIfNotExist(db, "orders", "transporttypes", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "orders", "loadingwarehouses", "TEXT");
    }

    private void update164(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 164");

        // formlistitem is emptied before categoryitems is added. Its sibling tables are not
        // emptied in this step.
        DataBaseUtils.clearTablesIfExists(db, new String[]{"formlistitem"});
        DataBaseUtils.addColumnIfNotExist(db, "formlistitem", "categoryitems", "TEXT");
    }

    //advancepayment field
    private void update165(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Receipts are emptied before advancepayment is added, so no receipt is left with a NULL
        // flag.
        Log.i("eorder", "update 165");

        DataBaseUtils.clearTablesIfExists(db, new String[]{"cashreceipt"});
        DataBaseUtils.addColumnIfNotExist(db, "cashreceipt", "advancepayment", "INTEGER");
    }

    //relativeunit, relativecoefficient
    private void update166(SQLiteDatabase db, int oldVersion, int newVersion) {
        // products are emptied and the Product counter zeroed before relativeunit and
        // relativecoefficient are added. order_product gets both columns, so existing order lines
        // keep NULL.
        Log.i("eorder", "update 166");

        DataBaseUtils.clearTablesIfExists(db, new String[]{"products"});
        db.execSQL("UPDATE updates SET updated_inc = 0 WHERE name = ? ", new String[]{"Product"});
        DataBaseUtils.addColumnIfNotExist(db, "products", "relativeunit", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "products", "relativecoefficient", "NUMERIC");
        DataBaseUtils.addColumnIfNotExist(db, "order_product", "relativeunit", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "order_product", "relativecoefficient", "NUMERIC");
    }

    private void update167(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 167");

        DataBaseUtils.addColumnIfNotExist(db, "sales_points", "hasexpiringtasks", "INTEGER");
        // Plain CREATE INDEX on the new flag; this step runs once per database as the upgrade
        // crosses version 167.
        db.execSQL("CREATE INDEX `salespoints_hasexpiringtasks` ON `sales_points`(`hasexpiringtasks`)");
    }

    private void update168(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 168");

        // tasks gains fields and taskresults gains valueitems, both TEXT and NULL for existing
        // rows.
        DataBaseUtils.addColumnIfNotExist(db, "tasks", "fields", "TEXT");
        DataBaseUtils.addColumnIfNotExist(db, "taskresults", "valueitems", "TEXT");
    }

    private void update169(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eorder", "update 169");
        // Each problem row stores an oosreasonid, which links it to the oosreason table from
        // update137, plus a name and a position.
        db.execSQL("CREATE TABLE oosproblem (`oosproblemid` TEXT, `oosreasonid` TEXT, `name` TEXT, `position` INTEGER, PRIMARY KEY (`oosproblemid`))");
    }

    /**
     * Like every getter below, creates its DAO on the first call, keeps it in the field, and
     * returns that same object afterwards.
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

    /**
     * Same lazy pattern, written with this. qualifiers and an early return; it behaves the same as
     * the ternary getters further down.
     */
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


    /**
     * One-expression form of the lazy getter: the assignment inside the conditional stores the new
     * DAO and also yields it as the return value.
     */
    public AgentPriceListDao getAgentPriceListDao() {
        return this.agentPriceListDao == null ? (this.agentPriceListDao = new AgentPriceListDao(this)) : this.agentPriceListDao;
    }

    public PriceListTemplateDao getPriceListTemplateDao() {
        return this.priceListTemplateDao == null ? (this.priceListTemplateDao = new PriceListTemplateDao(this)) : this.priceListTemplateDao;
    }

    public CashReceiptDocumentDao getCashReceiptDocumentDao() {
        return this.cashReceiptDocumentDao == null ? (this.cashReceiptDocumentDao = new CashReceiptDocumentDao(this)) : this.cashReceiptDocumentDao;
    }

    public CashReceiptDao getCashReceiptDao() {
        return this.cashReceiptDao == null ? (this.cashReceiptDao = new CashReceiptDao(this)) : this.cashReceiptDao;
    }

    public TaskResultDocumentDao getTaskResultDocumentDao() {
        return this.taskResultDocumentDao == null ? (this.taskResultDocumentDao = new TaskResultDocumentDao(this)) : this.taskResultDocumentDao;
    }

    public TaskResultDao getTaskResultDao() {
        return this.taskResultDao == null ? (this.taskResultDao = new TaskResultDao(this)) : this.taskResultDao;
    }

    public TaskSalesPointDao getTaskSalesPointDao() {
        return this.taskSalesPointDao == null ? (this.taskSalesPointDao = new TaskSalesPointDao(this)) : this.taskSalesPointDao;
    }

    public TaskDocumentDao getTaskDocumentDao() {
        return this.taskDocumentDao == null ? (this.taskDocumentDao = new TaskDocumentDao(this)) : this.taskDocumentDao;
    }

    public TaskDao getTaskDao() {
        return this.taskDao == null ? (this.taskDao = new TaskDao(this)) : this.taskDao;
    }

    public CustomKpiHeadDao getCustomKpiHeadDao() {
        return this.customKpiHeadDao == null ? (this.customKpiHeadDao = new CustomKpiHeadDao(this)) : this.customKpiHeadDao;
    }

    public CustomKpiDao getCustomKpiDao() {
        return this.customKpiDao == null ? (this.customKpiDao = new CustomKpiDao(this)) : this.customKpiDao;
    }

    /**
     * Returns the object kept in kpiDao; it is typed and constructed as a UserTurnoverDao.
     */
    public UserTurnoverDao getUserTurnoverDao() {
        return this.kpiDao == null ? (this.kpiDao = new UserTurnoverDao(this)) : this.kpiDao;
    }

    public SalesPointSurveyStateDao getSalesPointSurveyStateDao() {
        return this.salesPointSurveyStateDao == null ? (this.salesPointSurveyStateDao = new SalesPointSurveyStateDao(this)) : this.salesPointSurveyStateDao;
    }

    public SurveyDocumentDao getSurveyDocumentDao() {
        return this.surveyDocumentDao == null ? (this.surveyDocumentDao = new SurveyDocumentDao(this)) : this.surveyDocumentDao;
    }

    public DivisionDao getDivisionDao() {
        return this.divisionDao == null ? (this.divisionDao = new DivisionDao(this)) : this.divisionDao;
    }

    public FormDao getFormDao() {
        return this.formDao == null ? (this.formDao = new FormDao(this)) : this.formDao;
    }

    public ClientPhotoDocumentDao getClientPhotoDocumentDao() {
        return this.clientPhotoDocumentDao == null ? (this.clientPhotoDocumentDao = new ClientPhotoDocumentDao(this)) : this.clientPhotoDocumentDao;
    }

    public DocumentDetailsDao getDocumentDetailsDao() {
        return this.documentDetailsDao == null ? (this.documentDetailsDao = new DocumentDetailsDao(this)) : this.documentDetailsDao;
    }

    public TagDao getTagsDao() {
        return this.tagsDao == null ? (this.tagsDao = new TagDao(this)) : this.tagsDao;
    }

    public PhotoMetaDataDao getPhotoMetaDataDao() {
        return this.photoMetaDataDao == null ? (this.photoMetaDataDao = new PhotoMetaDataDao(this)) : this.photoMetaDataDao;
    }

    public SalesPointStatesDao getSalesPointStatesDao() {
        return this.salesPointStatesDao == null ? (this.salesPointStatesDao = new SalesPointStatesDao(this)) : this.salesPointStatesDao;
    }

    public SalesPointTypeDao getSalesPointTypeDao() {
        return this.salesPointTypeDao == null ? (this.salesPointTypeDao = new SalesPointTypeDao(this)) : this.salesPointTypeDao;
    }

    public SalesPointTagDao getSalesPointTagDao() {
        return this.salesPointTagDao == null ? (this.salesPointTagDao = new SalesPointTagDao(this)) : this.salesPointTagDao;
    }

    public StockDocumentDao getStockDocumentDao() {
        return this.stockDocumentDao == null ? (this.stockDocumentDao = new StockDocumentDao(this)) : this.stockDocumentDao;
    }

    public ReturnDocumentDao getReturnDocumentDao() {
        return this.returnDocumentDao == null ? (this.returnDocumentDao = new ReturnDocumentDao(this)) : this.returnDocumentDao;
    }
    public MapTableDao getMapTableDao() { return this.mapTableDao == null ? (this.mapTableDao = new MapTableDao(this)) : this.mapTableDao; }

    public RevaluationDocumentDao getRevaluationDocumentDao() {
        return this.revaluationDocumentDao == null ? (this.revaluationDocumentDao = new RevaluationDocumentDao(this)) : this.revaluationDocumentDao;
    }

    public StockDao getStockDao() {
        return this.stockDao == null ? (this.stockDao = new StockDao(this)) : this.stockDao;
    }

    public ProductSuperPositionDao getProductSuperPositionDao() {
        return this.productSuperPositionDao == null ? (this.productSuperPositionDao = new ProductSuperPositionDao(this)) : this.productSuperPositionDao;
    }

    public PromoConfSalesPointDao getPromoConfSalesPointDao() {
        return this.promoConfSalesPointDao == null ? (this.promoConfSalesPointDao = new PromoConfSalesPointDao(this)) : this.promoConfSalesPointDao;
    }

    public PriceListDao getPriceListDao() {
        return this.priceListDao == null ? (this.priceListDao = new PriceListDao(this)) : this.priceListDao;
    }

    public PromoPriceListDao getPromoPriceListDao() {
        return this.promoPriceListDao == null ? (this.promoPriceListDao = new PromoPriceListDao(this)) : this.promoPriceListDao;
    }

    public PromoClientDao getPromoClientDao() {
        return this.promoClientDao == null ? (this.promoClientDao = new PromoClientDao(this)) : this.promoClientDao;
    }

    public DivisionClientDao getDivisionClientDao() {
        return this.divisionClientDao == null ? (this.divisionClientDao = new DivisionClientDao(this)) : this.divisionClientDao;
    }

    public PriceListProductDao getPriceListProductDao() {
        return this.priceListProductDao == null ? (this.priceListProductDao = new PriceListProductDao(this)) : this.priceListProductDao;
    }

    public SalesPointPriceListsDao getSalesPointPriceListDao() {
        return this.salesPointPriceListDao == null ? (this.salesPointPriceListDao = new SalesPointPriceListsDao(this)) : this.salesPointPriceListDao;
    }

    public FTSSalesPointDao getFtsSalesPointDao() {
        return this.ftsSalesPointDao == null ? (this.ftsSalesPointDao = new FTSSalesPointDao(this)) : this.ftsSalesPointDao;
    }

    public FTSClientDao getFtsClientDao() {
        return this.ftsClientDao == null ? (this.ftsClientDao = new FTSClientDao(this)) : this.ftsClientDao;
    }

    public FTSUserDao getFtsUserDao() {
        return this.ftsUserDao == null ? (this.ftsUserDao = new FTSUserDao(this)) : this.ftsUserDao;
    }

    public FTSTeamDao getFtsTeamDao() {
        return this.ftsTeamDao == null ? (this.ftsTeamDao = new FTSTeamDao(this)) : this.ftsTeamDao;
    }

    public FTSProductDao getFtsProductDao() {
        return this.ftsProductDao == null ? (this.ftsProductDao = new FTSProductDao(this)) : this.ftsProductDao;
    }

    public FTSFormListItemDao getFtsFormListItemDao() {
        return this.ftsFormListItemDao == null ? (this.ftsFormListItemDao = new FTSFormListItemDao(this)) : this.ftsFormListItemDao;
    }

    public OrderPriceDao getOrderPriceDao() {
        return this.orderPriceDao == null ? (this.orderPriceDao = new OrderPriceDao(this)) : this.orderPriceDao;
    }

    public OrderOrderProductOrmDao getOrderOrderProductDao() {
        return this.orderOrderProductDao == null ? (this.orderOrderProductDao = new OrderOrderProductOrmDao(this)) : this.orderOrderProductDao;
    }

    public OrderProductDao getOrderProductDao() {
        return this.orderProductDao == null ? (this.orderProductDao = new OrderProductDao(this)) : this.orderProductDao;
    }

    public OrderDao getOrderDao() {
        return this.orderDao == null ? (this.orderDao = new OrderDao(this)) : this.orderDao;
    }

    /**
     * Built with the ObjectManager instead of this helper, unlike the other DAOs here.
     */
    public ProductDao getProductDao() {
        return this.productDao == null ? (this.productDao = new ProductDao(this.objectManager)) : this.productDao;
    }

    /**
     * Like ProductDao, receives the ObjectManager rather than this helper.
     */
    public CategoryDao getCategoryDao() {
        return this.categoryDao == null ? (this.categoryDao = new CategoryDao(this.objectManager)) : this.categoryDao;
    }

    public ProductCategoryDao getProductCategoryDao() {
        return this.productCategoryDao == null ? (this.productCategoryDao = new ProductCategoryDao(this)) : this.productCategoryDao;
    }

    public ClientDao getClientDao() {
        return this.clientDao == null ? (this.clientDao = new ClientDao(this)) : this.clientDao;
    }

    public UpdateDao getUpdateDao() {
        return this.updateDao == null ? (this.updateDao = new UpdateDao(this)) : this.updateDao;
    }

    public PriceDao getPriceDao() {
        return this.priceDao == null ? (this.priceDao = new PriceDao(this)) : this.priceDao;
    }

    public SalesPointDao getSalesPointDao() {
        return this.salesPointDao == null ? (this.salesPointDao = new SalesPointDao(this)) : this.salesPointDao;
    }

    public CatalogDao getCatalogDao() {
        return this.catalogDao == null ? (this.catalogDao = new CatalogDao(this)) : this.catalogDao;
    }

    public CatalogProductDao getCatalogProductDao() {
        return this.catalogProductDao == null ? (this.catalogProductDao = new CatalogProductDao(this)) : this.catalogProductDao;
    }

    public PromotionDao getPromotionDao() {
        return this.promotionDao == null ? (this.promotionDao = new PromotionDao(this)) : this.promotionDao;
    }

    public PromoProductDao getPromoProductDao() {
        return this.promoProductDao == null ? (this.promoProductDao = new PromoProductDao(this)) : this.promoProductDao;
    }

    public PromoRegionDao getPromoRegionDao() {
        return this.promoRegionDao == null ? (this.promoRegionDao = new PromoRegionDao(this)) : this.promoRegionDao;
    }

    public PromoSalesPointDao getPromoSalesPointDao() {
        return this.promoSalesPointDao == null ? (this.promoSalesPointDao = new PromoSalesPointDao(this)) : this.promoSalesPointDao;
    }

    public PromoShopChainDao getPromoShopChainDao() {
        return this.promoShopChainDao == null ? (this.promoShopChainDao = new PromoShopChainDao(this)) : this.promoShopChainDao;
    }

    public OrderStatusDao getOrderStatusDao() {
        return this.orderStatusDao == null ? (this.orderStatusDao = new OrderStatusDao(this)) : this.orderStatusDao;
    }

    public TeamDao getTeamsDao() {
        return this.teamsDao == null ? (this.teamsDao = new TeamDao(this)) : this.teamsDao;
    }

    public TeamUserDao getTeamUsersDao() {
        return this.teamUsersDao == null ? (this.teamUsersDao = new TeamUserDao(this)) : this.teamUsersDao;
    }

    public UserDao getUsersDao() {
        return this.usersDao == null ? (this.usersDao = new UserDao(this)) : this.usersDao;
    }

    public TaskUserDao getTaskUsersDao() {
        return this.taskUsersDao == null ? (this.taskUsersDao = new TaskUserDao(this)) : this.taskUsersDao;
    }

    public TaskTeamDao getTaskTeamsDao() {
        return this.taskTeamsDao == null ? (this.taskTeamsDao = new TaskTeamDao(this)) : this.taskTeamsDao;
    }

    public TaskCompletedUserDao getTaskCompletedUserDao() {
        return this.taskCompletedUserDao == null ? (this.taskCompletedUserDao = new TaskCompletedUserDao(this)) : this.taskCompletedUserDao;
    }

    public FormFillingFormListItemDao getFormFillingFormListItemDao() {
        return this.formFillingFormListItemDao == null ? (this.formFillingFormListItemDao = new FormFillingFormListItemDao(this)) : this.formFillingFormListItemDao;
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it checks nothing at runtime, and the original
        // throwable propagates unchanged whether or not it is checked. The RuntimeException return
        // type lets a caller write throw rethrow$(e), so the compiler treats that path as ending
        // there.
        throw (T) thrown;
    }
}
