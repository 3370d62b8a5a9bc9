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

/**
 * Opens the SQLite file named DB_NAME and builds its schema by replaying numbered update steps. A
 * fresh install and an upgrade both go through the same path in onUpgrade, so the two always end
 * with the same schema.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = DbHelper.class.getSimpleName();

    /**
     * This is the database file name inside the app's database directory. Changing it makes the
     * helper open a new, empty database and leave the old file alone.
     */
    public static final String DB_NAME = "data";
    /**
     * This must equal the highest case in onUpgrade. If it is raised without adding a matching
     * case and updateN method, the stored version still moves up but no schema change runs for it.
     */
    private static final int DB_VERSION = 169;

    private final ObjectManager objectManager;
    private Context context;

    /**
     * Holds the version the file had before this open. It stays 0 both for a brand new database
     * and for one that was already current, because onUpgrade never runs in the second case.
     */
    private int oldDbVersion;
    /**
     * This only becomes true when onCreate runs on this instance. It stays false before the first
     * open and for an existing file.
     */
    private boolean dbCreated;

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

    public DbHelper(ObjectManager objectManager) {

        // Passes a null cursor factory, so SQLite uses its default. SQLiteOpenHelper opens the
        // file lazily, so onCreate, onUpgrade and onOpen run only on the first getReadableDatabase
        // or getWritableDatabase call. Until then, dbCreated and oldDbVersion keep their defaults.
        super(objectManager.getContext(), DB_NAME, null, DB_VERSION);
        this.objectManager = objectManager;
        this.context = objectManager.getContext();
    }

    /**
     * This is meaningful only after the database has been opened at least once through this
     * helper.
     */
    public boolean isDbCreated() {
        return dbCreated;
    }

    /**
     * A value of 0 cannot tell a fresh install from an already current file. Check isDbCreated to
     * tell the two apart.
     */
    public int getOldDbVersion() {
        return oldDbVersion;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.i("eorder", "Creating DB");
        // The flag is set before any update step runs. A caller reading it later therefore sees
        // true even though the schema was produced by onUpgrade.
        dbCreated = true;
        // Treating creation as an upgrade from version 0 means the loop walks every version from 1
        // to DB_VERSION. Versions 1 to 39 match no case and are skipped, so a new database runs
        // update40 through update169 in order.
        onUpgrade(db, 0, DB_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // This runs on every open, after SQLiteOpenHelper has finished and committed any onCreate
        // or onUpgrade work. Write-ahead logging lets readers on other connections proceed while
        // one connection writes.
        db.enableWriteAheadLogging();
    }

    // Runs every per-version update step from oldVersion + 1 up to newVersion.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This records the starting version seen by this call. For a call coming from onCreate the
        // value is 0.
        oldDbVersion = oldVersion;
        Log.i("eorder", "oldVersion: " + oldVersion + "  new Version: " + newVersion);
        // Example: opening a version 165 file with DB_VERSION 169 runs update166, update167,
        // update168 and update169, in that order. Each step can assume every earlier step has
        // already been applied, so steps must never be reordered or removed once released.
        // SQLiteOpenHelper runs this method inside one transaction, so an exception in any step
        // rolls back all the steps from that call and leaves the stored version unchanged. This
        // method is not used for a lower DB_VERSION, which goes to onDowngrade instead.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            switch (i) {
                // Each step receives the original oldVersion and newVersion of the whole run, not
                // the loop counter. For a fresh database, every step sees oldVersion 0.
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
                // This is the last case and matches DB_VERSION. A new schema change needs a new
                // case here, a new updateN method and a higher DB_VERSION, all added together.
                case 169: update169(db, oldVersion, newVersion); break;
            }
        }
    }

}
