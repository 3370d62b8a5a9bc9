package net.jalraro.eorder2;

import android.database.sqlite.SQLiteOpenHelper;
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
import net.jalraro.eorder2.data.dao.FormDao;
import net.jalraro.eorder2.data.dao.FormFillingFormListItemDao;
import net.jalraro.eorder2.data.dao.MapTableDao;
import net.jalraro.eorder2.data.dao.OrderDao;
import net.jalraro.eorder2.data.dao.OrderOrderProductOrmDao;
import net.jalraro.eorder2.data.dao.OrderPriceDao;
import net.jalraro.eorder2.data.dao.OrderProductDao;
import net.jalraro.eorder2.data.dao.OrderStatusDao;
import net.jalraro.eorder2.data.dao.PhotoMetaDataDao;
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
import net.jalraro.eorder2.data.dao.TaskCompletedUserDao;
import net.jalraro.eorder2.data.dao.TaskDao;
import net.jalraro.eorder2.data.dao.TaskDocumentDao;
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
import net.jalraro.eorder2.manager.ObjectManager;

/**
 * Central holder of the data-access objects. Each DAO is built on first request and then kept in a
 * field, so repeated getter calls return the same instance for the life of this helper. Most DAOs
 * receive this helper in their constructor; ProductDao and CategoryDao receive the ObjectManager
 * instead.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Used only by getProductDao and getCategoryDao. It is final, so those two DAOs are always
     * built from the same manager this helper was given.
     */
    private final ObjectManager objectManager;
    private ProductDao productDao;
    private CategoryDao categoryDao;
    private ProductCategoryDao productCategoryDao;
    private ClientDao clientDao;
    private UpdateDao updateDao;
    private PriceDao priceDao;
    private SalesPointDao salesPointDao;
    private CatalogDao catalogDao;
    private CatalogProductDao catalogProductDao;
    private PromotionDao promotionDao;
    private PromoProductDao promoProductDao;
    private PromoRegionDao promoRegionDao;
    private PromoSalesPointDao promoSalesPointDao;
    private PromoShopChainDao promoShopChainDao;
    private OrderStatusDao orderStatusDao;
    private TeamDao teamsDao;
    private TeamUserDao teamUsersDao;
    private UserDao usersDao;
    private TaskUserDao taskUsersDao;
    private TaskTeamDao taskTeamsDao;
    private TaskCompletedUserDao taskCompletedUserDao;
    private OrderDao orderDao;
    private OrderProductDao orderProductDao;
    private OrderOrderProductOrmDao orderOrderProductDao;
    private OrderPriceDao orderPriceDao;
    private FTSSalesPointDao ftsSalesPointDao;
    private FTSProductDao ftsProductDao;
    private FTSClientDao ftsClientDao;
    private FTSUserDao ftsUserDao;
    private FTSTeamDao ftsTeamDao;
    private FormDao formDao;
    private FTSFormListItemDao ftsFormListItemDao;
    private FormFillingFormListItemDao formFillingFormListItemDao;
    private ClientPhotoDocumentDao clientPhotoDocumentDao;
    private ProductSuperPositionDao productSuperPositionDao;
    private StockDao stockDao;
    private SalesPointPriceListsDao salesPointPriceListDao;
    private PriceListProductDao priceListProductDao;
    private DivisionClientDao divisionClientDao;
    private PromoClientDao promoClientDao;
    private PromoPriceListDao promoPriceListDao;
    private PriceListDao priceListDao;
    private PromoConfSalesPointDao promoConfSalesPointDao;
    private StockDocumentDao stockDocumentDao;
    private ReturnDocumentDao returnDocumentDao;
    private SalesPointStatesDao salesPointStatesDao;
    private SalesPointTypeDao salesPointTypeDao;
    private DivisionDao divisionDao;
    private SalesPointTagDao salesPointTagDao;
    private TagDao tagsDao;
    private PhotoMetaDataDao photoMetaDataDao;
    private DocumentDetailsDao documentDetailsDao;
    private SurveyDocumentDao surveyDocumentDao;
    private SalesPointSurveyStateDao salesPointSurveyStateDao;
    private TaskDao taskDao;
    /**
     * The field name differs from its type. getUserTurnoverDao reads and fills this field, so
     * renaming it means updating that getter too.
     */
    private UserTurnoverDao kpiDao;
    private CustomKpiDao customKpiDao;
    private CustomKpiHeadDao customKpiHeadDao;
    private TaskDocumentDao taskDocumentDao;
    private TaskSalesPointDao taskSalesPointDao;
    private TaskResultDao taskResultDao;
    private TaskResultDocumentDao taskResultDocumentDao;
    private CashReceiptDocumentDao cashReceiptDocumentDao;
    private CashReceiptDao cashReceiptDao;
    private PriceListTemplateDao priceListTemplateDao;
    private AgentPriceListDao agentPriceListDao;
    private RevaluationDocumentDao revaluationDocumentDao;
    private MapTableDao mapTableDao;

    /**
     * A null field means "not built yet". The assignment inside the ternary stores the new
     * instance, so the constructor runs once per field. Nothing in this class sets a field back to
     * null, so a DAO, once built, stays cached. The same pattern repeats in the getters below; a
     * new DAO getter must store into its field the same way or every call will build a fresh
     * object.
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
     * Backed by the field kpiDao, not a field named after UserTurnoverDao.
     */
    public UserTurnoverDao getUserTurnoverDao() {
        return this.kpiDao == null ? (this.kpiDao = new UserTurnoverDao(this)) : this.kpiDao;
    }

    public SalesPointSurveyStateDao getSalesPointSurveyStateDao() {
        return this.salesPointSurveyStateDao == null ? new SalesPointSurveyStateDao(this) : this.salesPointSurveyStateDao;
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

    /**
     * Getter and field use a plural name for a DAO type named in the singular (TagDao). Callers
     * depend on the getter name, so keep it when changing the type.
     */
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

    /**
     * The type is SalesPointPriceListsDao (plural) while the getter and field use the singular
     * form. Search by type, not by name, when tracing uses.
     */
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

    /**
     * The stored type is OrderOrderProductOrmDao, but the getter omits "Orm". It is a separate
     * class from OrderProductDao below, and the two are cached in separate fields.
     */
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
     * Built from the ObjectManager rather than from this helper. It therefore does not get this
     * SQLiteOpenHelper handed to it, unlike the DAOs above. Changing the constructor argument
     * changes which object it works through.
     */
    public ProductDao getProductDao() {
        return this.productDao == null ? (this.productDao = new ProductDao(this.objectManager)) : this.productDao;
    }

    /**
     * Like ProductDao, built from the ObjectManager instead of this helper, and cached in its own
     * field after the first call.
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

    /**
     * The getter names for teams, team users, users, task users and task teams are plural while
     * the DAO types are singular (TeamDao, TeamUserDao, UserDao, TaskUserDao, TaskTeamDao). The
     * fields follow the getter names.
     */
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
        // The cast to T is unchecked and erased at runtime, so the original throwable object is
        // thrown as is, keeping its type and stack trace. Because T is inferred at the call site,
        // usually as RuntimeException, the compiler asks for no throws clause there. The method
        // never returns normally; the RuntimeException return type lets a caller write "throw
        // rethrow$(e)" so flow analysis sees the branch end.
        throw (T) thrown;
    }
}
