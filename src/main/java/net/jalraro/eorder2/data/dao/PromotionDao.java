/*
 * Stores promotions and answers promotion queries against the local SQLite database.
 * insertOrReplace writes a batch inside one write transaction. It removes flagged promotions and
 * rebuilds the related rows of every other promotion through the relation DAOs that the
 * constructor takes from the DbHelper. The read methods build raw SQL against the promotions table
 * and its relation tables and map cursor rows into Promotion, PromoProductHead, PromotionHead or
 * client-promotion entries. readPromotionsForProducts and mapPromotionsWithProducts work as a
 * pair: the first returns the promotions that apply to given products at a sales point and price
 * list, and the second attaches new Promotion objects built from them to the matching product
 * objects.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.CustomCursorWrapper;
import net.jalraro.eorder2.data.cursor.ProductCategoryCursorWrapper;
import net.jalraro.eorder2.data.cursor.ProductCursorWrapper;
import net.jalraro.eorder2.data.cursor.PromoConfSalesPointCursorWrapper;
import net.jalraro.eorder2.data.cursor.PromoProductCursorWrapper;
import net.jalraro.eorder2.data.cursor.PromotionCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.PromoClientsTable;
import net.jalraro.eorder2.data.dao.tables.PromoProductTable;
import net.jalraro.eorder2.data.dao.tables.PromoRegionsTable;
import net.jalraro.eorder2.data.dao.tables.PromoSalesPointsTable;
import net.jalraro.eorder2.data.dao.tables.PromotionTable;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.PromoConfSalesPoint;
import net.jalraro.eorder2.entity.data.PromoProduct;
import net.jalraro.eorder2.entity.data.PromoProductHead;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.PromotionHead;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.ui.adapter.ClientPromotionsAdapter;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.PromotionUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Reads go through dbr and writes through dbw, both inherited from BaseDao. The compiled insert
 * statement and the relation DAOs are created once per instance and reused by every
 * insertOrReplace call.
 */
public class PromotionDao extends BaseDao implements PromotionTable, PromoClientsTable, PromoSalesPointsTable, PromoRegionsTable, PromoProductTable, InsertOrReplaceItems<Promotion> {

    private static final String LOG_TAG = PromotionDao.class.getSimpleName();
    /**
     * The column order defines the bind indexes used in insertOrReplace: index 1 is promotion_id
     * and index 17 is priority. Adding or moving a column therefore means renumbering the matching
     * bind calls there.
     */
    public static final String[] COLUMNS_FOR_INSERT_STATEMENT = {"promotion_id", "subpricelistcode", "description", "date_from", "date_to", "promotion_type", "promotion_limit", "limit_sum", "limit_quantity", "discount", "shop_price", "goodact", "filter_sales_points", "filter_regions", "filter_shop_chains", "filter_clients", "priority",};

    /**
     * Compiled once against dbw. insertOrReplace clears its bindings before each row so that a
     * value from the previous promotion is not carried into a null field of the next one.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    /**
     * The %s receives an already joined id list, so the ids become part of the SQL text rather
     * than bound parameters.
     */
    private static final String DELETE_BY_PROMOTION_IDS_QUERY_FORMAT = "DELETE FROM promotions WHERE promotion_id IN (%s)";

    /**
     * Relation DAOs for the child tables keyed by promotion_id. insertOrReplace deletes rows
     * through all seven of them and then recreates rows through them for each promotion it keeps.
     */
    private final PromoProductDao promoProductDao;
    private final PromoRegionDao promoRegionDao;
    private final PromoSalesPointDao promoSalesPointDao;
    private final PromoShopChainDao promoShopChainDao;
    private final PromoClientDao promoClientDao;
    private final PromoPriceListDao promoPriceListDao;
    private final PromoConfSalesPointDao promoConfSalesPointDao;


    /**
     * Chooses which entries readAllClientPromotions keeps: ONLY_COMMON keeps rows without a
     * promo_sales_points match, ONLY_PERSONAL keeps rows with one, and ALL adds no such condition.
     */
    public enum ClientPromotionSelectType {
        ALL, ONLY_COMMON, ONLY_PERSONAL
    }

    /**
     * Must run after super(dbHelper) has set dbw, because the insert statement is compiled on it.
     */
    public PromotionDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "promotions", COLUMNS_FOR_INSERT_STATEMENT);
        promoProductDao = dbHelper.getPromoProductDao();
        promoRegionDao = dbHelper.getPromoRegionDao();
        promoSalesPointDao = dbHelper.getPromoSalesPointDao();
        promoShopChainDao = dbHelper.getPromoShopChainDao();
        promoClientDao = dbHelper.getPromoClientDao();
        promoPriceListDao = dbHelper.getPromoPriceListDao();
        promoConfSalesPointDao = dbHelper.getPromoConfSalesPointDao();
    }

    @Override
    public void insertOrReplace(List<Promotion> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        // A non-exclusive transaction lets readers continue while the batch is written. The
        // deletes and inserts that follow are committed together only once
        // setTransactionSuccessful is reached.
        dbw.beginTransactionNonExclusive();

        // Promotion rows are deleted only for items flagged deleted, while relation rows are
        // cleared for every item in the batch. The loop then reinserts relation rows only for the
        // kept items, so a deleted promotion ends with no rows and a kept one ends with exactly
        // the relations in the incoming object. Example: for items A (deleted) and B, A's row and
        // relations are removed, and B's relations are removed and rewritten from B.
        deletePromotionsByIds(PromotionUtils.getIds(Entity.filterEntitiesByDeletedValue(items, true)));
        deletePromotionRelationObjectsByIds(PromotionUtils.getIds(items));

        try {
            // Deleted items are skipped here because their rows were already removed above.
            for (Promotion promotion : items) {
                if (!promotion.deleted) {
                    insertOrReplaceStatement.clearBindings();
                    insertOrReplaceStatement.bindString(1, promotion.getPromotionId());
                    // Optional columns are bound only when present; after clearBindings an unbound
                    // parameter is written as NULL. An empty sub price list code is also stored as
                    // NULL, which the readers test with IS NULL.
                    if (!Utils.isStringEmpty(promotion.getSubPriceListCode())) {
                        insertOrReplaceStatement.bindString(2, promotion.getSubPriceListCode());
                    }
                    if (promotion.getDescription() != null) {
                        insertOrReplaceStatement.bindString(3, promotion.getDescription());
                    }
                    if (promotion.getDateFrom() != null) {
                        // Dates are stored as epoch milliseconds from Date.getTime().
                        insertOrReplaceStatement.bindLong(4, promotion.getDateFrom().getTime());
                    }
                    if (promotion.getDateTo() != null) {
                        insertOrReplaceStatement.bindLong(5, promotion.getDateTo().getTime());
                    }

                    insertOrReplaceStatement.bindLong(6, promotion.getPromotionType());
                    insertOrReplaceStatement.bindLong(7, promotion.getPromotionLimit());
                    if (promotion.getLimitSum() != null) {
                        // BigDecimal amounts are stored as their toString text, so a value such as
                        // 12.50 keeps its scale.
                        insertOrReplaceStatement.bindString(8, promotion.getLimitSum().toString());
                    }
                    if (promotion.getLimitQuantity() != null) {
                        insertOrReplaceStatement.bindString(9, promotion.getLimitQuantity().toString());
                    }
                    if (promotion.getDiscount() != null) {
                        insertOrReplaceStatement.bindString(10, promotion.getDiscount().toString());
                    }
                    if (promotion.getShopPrice() != null) {
                        insertOrReplaceStatement.bindString(11, promotion.getShopPrice().toString());
                    }

                    insertOrReplaceStatement.bindLong(12, promotion.getGoodact());
                    // Filter flags are stored as longs; the readers compare them with 0 and 1.
                    insertOrReplaceStatement.bindLong(13, ObjectConverter.booleanToLong(promotion.isFilterSalesPoints()));
                    insertOrReplaceStatement.bindLong(14, ObjectConverter.booleanToLong(promotion.isFilterRegions()));
                    insertOrReplaceStatement.bindLong(15, ObjectConverter.booleanToLong(promotion.isFilterShopChains()));
                    insertOrReplaceStatement.bindLong(16, ObjectConverter.booleanToLong(promotion.isFilterClients()));
                    insertOrReplaceStatement.bindLong(17, promotion.getPriority());

                    insertOrReplaceStatement.execute();

                    // Child rows are written after the promotion row and use the same promotion
                    // id, one promotion at a time.
                    promoProductDao.createPromoProductsForPromotionIds(promotion.getPromotionId(), promotion.getPromotedProducts());
                    promoRegionDao.createPromoRegionForPromotionId(promotion.getPromotionId(), promotion.getRegions());
                    promoSalesPointDao.createPromoSalesPointsForPromotionId(promotion.getPromotionId(), promotion.getSalesPoints());
                    promoShopChainDao.createPromoShopChainsForPromotionId(promotion.getPromotionId(), promotion.getShopChains());
                    promoClientDao.createPromoClientsForPromotionId(promotion.getPromotionId(), promotion.getClientIds());
                    promoPriceListDao.createPromoPriceListsForPromotionId(promotion.getPromotionId(), promotion.getPriceListIds());
                    promoConfSalesPointDao.createPromoConfSalesPointsForPromotionId(promotion.getPromotionId(), promotion.getConfSalesPoints());
                }
            }
            // This line is reached only if no exception was thrown, in which case endTransaction
            // in the finally block commits. Otherwise endTransaction rolls the whole batch back.
            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns the ids of the sales points a promotion can apply to. These are the sales points
     * linked through salespointpricelists to one of the promotion's price lists, narrowed further
     * by each filter flag set on the promotion. Returns an empty list when the promotion is
     * unknown or has no price lists.
     */
    public List<String> readPromotionSalesPointIds(String promotionId) {
        String query = "SELECT " + TextUtils.join(", ", new String[] { "filter_clients", "filter_regions", "filter_sales_points", "filter_shop_chains" }) + " FROM promotions"
                + " WHERE promotion_id = ? ";
        Cursor cursor = dbr.rawQuery(query, new String[] { promotionId });
        PromotionCursorWrapper wrapper = new PromotionCursorWrapper(cursor);
        boolean filterClients, filterRegions, filterSalesPoints, filterShopChains;
        try {
            // The flags are copied out before the cursor is closed because they decide which
            // clauses the second query gets.
            if (wrapper.moveToFirst()) {
                filterClients = wrapper.isFilterClients();
                filterRegions = wrapper.isFilterRegions();
                filterSalesPoints = wrapper.isFilterSalesPoints();
                filterShopChains = wrapper.isFilterShopChains();
            } else {
                return new ArrayList<>(0);
            }
        } finally {
            wrapper.close();
        }

        // An empty price list result ends the method before the sales point query is built.
        List<String> priceListIds = dbHelper.getPromoPriceListDao().readPriceListIds(promotionId);
        if (Utils.isCollectionEmpty(priceListIds)) {
            return new ArrayList<>(0);
        }
        // Each clause carries its own promotion_id placeholder, so args grows by one per appended
        // clause and must stay in clause order. Example: with filter_clients and filter_regions
        // set, the SQL has three ? and args holds the promotion id three times.
        List<String> args = new ArrayList<>();
        StringBuilder sqlBuilder = new StringBuilder("SELECT salespoint_id FROM sales_points WHERE ");
        String startQuery = "salespoint_id IN (" + "SELECT DISTINCT salespoint_id"
                + " FROM salespointpricelists WHERE pricelist_id IN (" +
                "SELECT pricelist_id FROM promopricelists WHERE "
                + "promotion_id = ? " +
                ") " + ") " ;

        sqlBuilder.append(startQuery);
        args.add(promotionId);

        // Each set flag adds an AND restriction to the rows listed for this promotion in the
        // matching relation table. An unset flag adds nothing, so that dimension stays
        // unrestricted.
        if (filterClients) {
            sqlBuilder.append("AND client_id IN (" +
                    "SELECT client_id FROM promoclients WHERE "
                    + "promotion_id = ? " +
                    ") ");
            args.add(promotionId);
        }
        if (filterRegions) {
            sqlBuilder.append("AND region IN (" +
                    "SELECT region FROM promo_regions WHERE "
                    + "promotion_id = ? " +
                    ") ");
            args.add(promotionId);
        }
        if (filterSalesPoints) {
            sqlBuilder.append("AND salespoint_id IN (" +
                    "SELECT salespoint_id FROM promo_sales_points WHERE "
                    + "promotion_id = ? " +
                    ") ");
            args.add(promotionId);
        }
        if (filterShopChains) {
            sqlBuilder.append("AND shopchain IN (" +
                    "SELECT shop_chain FROM promo_shop_chain WHERE "
                    + "promotion_id = ? " +
                    ") ");
            args.add(promotionId);
        }

        Cursor salesPointIds = dbr.rawQuery(sqlBuilder.toString(),
                args.toArray(new String[args.size()]));

        CustomCursorWrapper sQWrapper = new CustomCursorWrapper(salesPointIds);
        try {
            // Column 0 is salespoint_id; the list holds one entry per matching sales_points row.
            return sQWrapper.getList(0);
        } finally {
            sQWrapper.close();
        }
    }

    /**
     * Lists the products of a promotion together with their promo price data. Only goodact 0 and 2
     * are handled; any other value throws IllegalStateException once the promotion row has been
     * read. An unknown promotion, or one without price lists, yields an empty list.
     */
    public List<PromoProductHead> readPromotionProductIds(String promotionId) {

        String sQuery = "SELECT p.goodact, p.subpricelistcode, p.promotion_type, p.discount" +
                " FROM promotions p WHERE " +
                "p.promotion_id = ? ";
        Cursor promoCursor = dbr.rawQuery(sQuery, new String[] { promotionId });
        PromotionCursorWrapper wrapper = new PromotionCursorWrapper(promoCursor);
        int goodAct, promotionType;
        String subPriceListCode;
        BigDecimal discount;
        try {
            // The header fields are read first because goodact picks the query shape,
            // promotionType picks which price fields are filled, and subPriceListCode adds an
            // extra join.
            if (wrapper.moveToFirst()) {
                goodAct = wrapper.getGoodAct();
                subPriceListCode = wrapper.getSubPriceListCode();
                promotionType = wrapper.getPromotionType();
                discount = wrapper.getDiscount();
            } else {
                return new ArrayList<>(0);
            }
        } finally {
            wrapper.close();
        }
        if (goodAct != 2 && goodAct != 0) {
            throw new IllegalStateException("Promotion goodact: " + goodAct + " is not supported by this method");
        }

        List<String> priceListIds = dbHelper.getPromoPriceListDao().readPriceListIds(promotionId);
        if (Utils.isCollectionEmpty(priceListIds)) {
            return new ArrayList<>(0);
        }
        // Price list ids are inlined into the SQL text, while the promotion id and the sub price
        // list code are bound as parameters.
        String priceListIdsString = DataBaseUtils.prepareListForInQuery(priceListIds);
        List<String> args = new ArrayList<>();
        StringBuilder sqlBuilder = new StringBuilder();
        // For goodact 2, the query takes every product that has a minimum-quantity-1 price in one
        // of the promotion's price lists. When a sub price list code is set, it keeps only
        // products listed in pricelistproducts under that code.
        if (goodAct == 2) {
            sqlBuilder.append("SELECT p.product_id, p.name, p.barcode FROM products p ");
            sqlBuilder.append("INNER JOIN prices pr ON(pr.product_id = p.product_id AND pr.min_qnt_price = 1) ");
            if (!Utils.isStringEmpty(subPriceListCode)) {
                sqlBuilder.append("INNER JOIN pricelistproducts ppp ON (ppp.product_id = p.product_id AND pr.pricelist_id = ppp.pricelist_id )");
            }
            sqlBuilder.append("WHERE pr.pricelist_id IN (" + priceListIdsString + ") ");

            if (!Utils.isStringEmpty(subPriceListCode)) {
                sqlBuilder.append("AND ppp.subpricelistcode = ? ");
                args.add(subPriceListCode);
            }
            Cursor cursor = dbr.rawQuery(sqlBuilder.toString(), args.toArray(new String[args.size()]));

            ProductCursorWrapper wrapper1 = new ProductCursorWrapper(cursor);
            try {
                // For types 1 and 2 every head gets the promotion-wide discount; other types leave
                // the price fields empty.
                if (wrapper1.moveToFirst()) {
                    List<PromoProductHead> promoProductHeads = new ArrayList<>(wrapper1.getCount());
                    PromoProductHead head;
                    do {
                        head = new PromoProductHead();
                        head.name = wrapper1.getName();
                        head.productId = wrapper1.getProductId();
                        head.barcode = wrapper1.getBarcode();
                        if (promotionType == 1 || promotionType == 2) {
                            head.promoDiscount = discount;
                        }
                        promoProductHeads.add(head);
                    } while (wrapper1.moveToNext());
                    return promoProductHeads;
                }
            } finally {
                wrapper1.close();
            }
        } else if (goodAct == 0) {
            // For goodact 0, the query is a UNION of products listed directly in promo_products
            // and products whose category is listed there, each under the same price and sub price
            // list conditions. Placeholders are bound in text order: with a code set, args is [id,
            // code, id, code], and without one it is [id, id]. UNION also drops rows that are
            // identical in all five columns.
            sqlBuilder.append("SELECT p.product_id, p.name, p.barcode, pp.fixed_price, pp.discount FROM products p ");
            sqlBuilder.append("INNER JOIN prices pr ON(pr.product_id = p.product_id AND pr.min_qnt_price = 1) ");
            sqlBuilder.append("INNER JOIN promo_products pp ON (p.product_id = pp.product_id AND pp.promotion_id = ?) ");
            args.add(promotionId);
            if (!Utils.isStringEmpty(subPriceListCode)) {
                sqlBuilder.append("INNER JOIN pricelistproducts ppp ON (ppp.product_id = p.product_id AND pr.pricelist_id = ppp.pricelist_id )");
            }
            sqlBuilder.append("WHERE pr.pricelist_id IN (" + priceListIdsString + ") ");
            if (!Utils.isStringEmpty(subPriceListCode)) {
                sqlBuilder.append("AND ppp.subpricelistcode = ? ");
                args.add(subPriceListCode);
            }
            sqlBuilder.append("UNION ");
            sqlBuilder.append("SELECT p.product_id, p.name, p.barcode, ppc.fixed_price, ppc.discount FROM products p ");
            sqlBuilder.append("INNER JOIN prices pr ON(pr.product_id = p.product_id AND pr.min_qnt_price = 1) ");
            sqlBuilder.append("INNER JOIN product_categories pc ON (pc.product_id = p.product_id) ");
            sqlBuilder.append("INNER JOIN promo_products ppc ON (pc.category_id = ppc.category_id AND ppc.promotion_id = ?) ");
            args.add(promotionId);
            if (!Utils.isStringEmpty(subPriceListCode)) {
                sqlBuilder.append("INNER JOIN pricelistproducts ppp ON (ppp.product_id = p.product_id AND pr.pricelist_id = ppp.pricelist_id )");
            }
            sqlBuilder.append("WHERE pr.pricelist_id IN (" + priceListIdsString + ") ");
            if (!Utils.isStringEmpty(subPriceListCode)) {
                sqlBuilder.append("AND ppp.subpricelistcode = ? ");
                args.add(subPriceListCode);
            }

            Cursor cursor = dbr.rawQuery(sqlBuilder.toString(), args.toArray(new String[args.size()]));

            CustomCursorWrapper wrapper1 = new CustomCursorWrapper(cursor);

            try {
                if (wrapper1.moveToFirst()) {
                    List<PromoProductHead> promoProductHeads = new ArrayList<>(wrapper1.getCount());
                    PromoProductHead head;
                    do {
                        head = new PromoProductHead();
                        // Columns are read by position and follow the SELECT order: 0 product_id,
                        // 1 name, 2 barcode, 3 fixed_price, 4 discount.
                        head.productId = wrapper1.getString(0);
                        head.name = wrapper1.getString(1);
                        head.barcode = wrapper1.getString(2);
                        // Types 3 and 4 carry a per-product fixed price. Types 1 and 2 carry both
                        // the promotion-wide discount and the per-row discount from
                        // promo_products.
                        if (promotionType == 3 || promotionType == 4) {
                            head.fixedPrice = wrapper1.getBigDecimal(3);
                        }
                        if (promotionType == 1 || promotionType == 2) {
                            head.promoDiscount = discount;
                            head.promoProductDiscount = wrapper1.getBigDecimal(4);
                        }

                        promoProductHeads.add(head);
                    } while (wrapper1.moveToNext());
                    return promoProductHeads;
                }
            } finally {
                wrapper1.close();
            }
        }
        // Reached when the chosen query returned no rows.
        return new ArrayList<>(0);
    }
    /**
     * Returns null when no row has the given id. Only the scalar columns and the configured sales
     * points are loaded. Products, regions, chains, clients, price lists and the filter flags are
     * not filled here.
     */
    public Promotion readPromotion(String promotionId) {
        Cursor cursor = dbr.rawQuery("SELECT * FROM promotions WHERE promotion_id = ? ",
                new String[] { promotionId });
        PromotionCursorWrapper wrapper = new PromotionCursorWrapper(cursor);
        try {
            if (wrapper.moveToFirst()) {
                Promotion promotion = new Promotion();
                promotion.setPromotionId(wrapper.getPromotionId());
                promotion.setDescription(wrapper.getDescription());
                promotion.setDateFrom(wrapper.getDateFrom());
                promotion.setDateTo(wrapper.getDateTo());
                promotion.setDiscount(wrapper.getDiscount());
                promotion.setGoodact(wrapper.getGoodAct());
                promotion.setLimitQuantity(wrapper.getLimitQuantity());
                promotion.setLimitSum(wrapper.getLimitSum());
                promotion.setPriority(wrapper.getPriority());
                promotion.setPromotionType(wrapper.getPromotionType());
                promotion.setPromotionLimit(wrapper.getPromotionLimit());
                promotion.setShopPrice(wrapper.getShopPrice());
                promotion.setSubPriceListCode(wrapper.getSubPriceListCode());
                promotion.setConfSalesPoints(
                        dbHelper.getPromoConfSalesPointDao()
                                .readPromoConfSalesPoints(promotionId));
                return promotion;
            } else {
                return null;
            }
        } finally {
            wrapper.close();
        }
    }

    /**
     * Builds one DELETE with the ids inlined into an IN list. It returns without touching the
     * database when Utils.isCollectionEmpty reports the list as empty.
     */
    private void deletePromotionsByIds(List<String> ids) {
        if (Utils.isCollectionEmpty(ids)) {
            return;
        }
        String str = DataBaseUtils.prepareListForInQuery(ids);
        String deletePromotionsSqlQuery = String.format(DELETE_BY_PROMOTION_IDS_QUERY_FORMAT, str);
        dbw.execSQL(deletePromotionsSqlQuery);
    }

    /**
     * Clears the child rows in all seven relation tables for the given promotion ids and leaves
     * the promotions rows themselves in place.
     */
    private void deletePromotionRelationObjectsByIds(List<String> promotionsIds) {
        if (Utils.isCollectionEmpty(promotionsIds)) {
            return;
        }
        promoProductDao.deletePromoProductsForPromotionIds(promotionsIds);
        promoRegionDao.deletePromoRegionsForPromotionIds(promotionsIds);
        promoSalesPointDao.deletePromoSalesPointsForPromotionIds(promotionsIds);
        promoShopChainDao.deletePromoShopChainsForPromotionIds(promotionsIds);
        promoClientDao.deletePromoClientsForPromotionIds(promotionsIds);
        promoPriceListDao.deletePromoPriceListsForPromotionIds(promotionsIds);
        promoConfSalesPointDao.deletePromoConfSalesPointsForPromotionIds(promotionsIds);
    }

    /**
     * Lists the promotions offered at a sales point for one price list, as adapter entries marked
     * personal or common. Three SELECTs are unioned: goodact 0 promotions reached through directly
     * listed products, goodact 0 promotions reached through categories in the price list's
     * category group, and goodact 2 promotions with any minimum-quantity-1 price in the price
     * list. An unknown sales point yields an empty list.
     */
    public List<ClientPromotionsAdapter.ClientPromotion> readAllClientPromotions(String salesPointId, String priceListId, ClientPromotionSelectType selectType) {
        // Today's date with the time cut off. It is compared with date_from and date_to, so a
        // promotion whose date_to equals today's midnight is still included.
        long todayZeroTime = DateUtils.getOnlyDate(new Date()).getTime();
        SalesPoint sp = dbHelper.getSalesPointDao().readSalesPoint(salesPointId);
        if (sp == null) {
            return new ArrayList<>(0);
        }
        String sql;
        List<String> args = new ArrayList<>();
        String spsEmpty = null;

        // The chosen condition is appended to each of the three branches, so the personal/common
        // split applies to the whole union.
        if (selectType == ClientPromotionSelectType.ONLY_COMMON) spsEmpty = "AND psp.salespoint_id IS NULL ";
        else if (selectType == ClientPromotionSelectType.ONLY_PERSONAL) spsEmpty = "AND psp.salespoint_id IS NOT NULL ";
        else spsEmpty = " ";

        // The LEFT JOINs let a promotion without relation rows still appear, and each filter
        // clause requires a matching relation row only when its flag is 1. The subpricelistcode
        // clause keeps a row when the promotion has no code, or when pricelistproducts lists the
        // product under the promotion's code. clientpromo is 1 when the joined promo_sales_points
        // row exists.
        sql = "SELECT DISTINCT p.promotion_id AS 'promotion_id', p.description AS 'description', "
                + "p.date_to AS 'date_to', "
                + "CASE WHEN psp.salespoint_id IS NOT NULL THEN 1 ELSE 0 END AS 'clientpromo' FROM promotions p "
                + "INNER JOIN promopricelists ppl ON (ppl.promotion_id = p.promotion_id) "
                + "INNER JOIN pricelists pl ON (pl.pricelist_id = ppl.pricelist_id) "
                + "INNER JOIN division d ON (d.divisionid = pl.divisionid) "
                + "INNER JOIN salespointpricelists sppl ON (sppl.pricelist_id = ppl.pricelist_id) "
                + "LEFT JOIN promo_sales_points psp ON (psp.promotion_id = p.promotion_id) "
                + "LEFT JOIN promoclients pc ON (pc.promotion_id = p.promotion_id) "
                + "LEFT JOIN promo_shop_chain psc ON (psc.promotion_id = p.promotion_id) "
                + "LEFT JOIN promo_regions pr ON (pr.promotion_id = p.promotion_id) "
                + "INNER JOIN promo_products ppr ON (ppr.promotion_id = p.promotion_id) "
                + "INNER JOIN prices prc ON (prc.product_id = ppr.product_id AND prc.min_qnt_price = 1 AND prc.pricelist_id = pl.pricelist_id) "
                + "LEFT JOIN pricelistproducts plpr ON (p.subpricelistcode IS NOT NULL AND plpr.pricelist_id = pl.pricelist_id AND plpr.product_id = prc.product_id AND plpr.subpricelistcode = p.subpricelistcode) "
                + "WHERE sppl.salespoint_id = ? "
                + "AND ((plpr.subpricelistcode = p.subpricelistcode AND p.subpricelistcode IS NOT NULL ) OR ( p.subpricelistcode IS NULL AND plpr.subpricelistcode IS NULL)) "
                + "AND p.goodact=0 "
                + "AND (p.date_from IS NULL OR p.date_from <= ?) "
                + "AND (p.date_to IS NULL OR p.date_to >= ?) "
                + "AND ((p.filter_sales_points = 1 AND psp.salespoint_id = ?) OR p.filter_sales_points = 0) "
                + "AND ((p.filter_clients = 1 AND pc.client_id = ?) OR p.filter_clients = 0) "
                + "AND ((p.filter_shop_chains = 1 AND psc.shop_chain = ?) OR p.filter_shop_chains = 0) "
                + "AND ((p.filter_regions = 1 AND pr.region = ?) OR p.filter_regions = 0) "
                + "AND sppl.pricelist_id IN (?) "
                + spsEmpty;

        // Each branch takes eight values, in the order of its eight ?: sales point, today twice,
        // sales point, client, shop chain, region, price list. The same eight are appended once
        // per branch, 24 in total.
        args.add(salesPointId);
        args.add(todayZeroTime + "");
        args.add(todayZeroTime + "");
        args.add(salesPointId);
        args.add(sp.getClientId());
        // An empty shop chain or region is replaced by the literal "__no" so that the parameter is
        // still bound. A promotion filtering on that dimension then matches only a stored value
        // equal to that literal.
        args.add(!StringUtils.isEmpty(sp.getShopChain()) ? sp.getShopChain() : "__no");
        args.add(!StringUtils.isEmpty(sp.getRegion()) ? sp.getRegion() : "__no");
        args.add(priceListId);

        sql += "UNION ";
        sql += "SELECT DISTINCT p.promotion_id AS 'promotion_id', p.description AS 'description', "
                + "p.date_to AS 'date_to', "
                + "CASE WHEN psp.salespoint_id IS NOT NULL THEN 1 ELSE 0 END AS 'clientpromo' FROM promotions p "
                + "INNER JOIN promopricelists ppl ON (ppl.promotion_id = p.promotion_id) "
                + "INNER JOIN pricelists pl ON (pl.pricelist_id = ppl.pricelist_id) "
                + "INNER JOIN division d ON (d.divisionid = pl.divisionid) "
                + "INNER JOIN salespointpricelists sppl ON (sppl.pricelist_id = ppl.pricelist_id) "
                + "LEFT JOIN promo_sales_points psp ON (psp.promotion_id = p.promotion_id) "
                + "LEFT JOIN promoclients pc ON (pc.promotion_id = p.promotion_id) "
                + "LEFT JOIN promo_shop_chain psc ON (psc.promotion_id = p.promotion_id) "
                + "LEFT JOIN promo_regions pr ON (pr.promotion_id = p.promotion_id) "
                + "INNER JOIN promo_products ppr ON (ppr.promotion_id = p.promotion_id) "
                + "INNER JOIN categories cat ON (cat.category_id = ppr.category_id AND cat.group_id = pl.category_group_id) "
                + "INNER JOIN product_categories pcat ON (pcat.category_id = cat.category_id) "
                + "INNER JOIN prices prc ON (prc.product_id = pcat.product_id AND prc.min_qnt_price = 1 AND prc.pricelist_id = pl.pricelist_id) "
                + "LEFT JOIN pricelistproducts plpr ON (p.subpricelistcode IS NOT NULL AND plpr.pricelist_id = pl.pricelist_id AND plpr.product_id = prc.product_id AND plpr.subpricelistcode = p.subpricelistcode) "
                + "WHERE sppl.salespoint_id = ? "
                + "AND ((plpr.subpricelistcode = p.subpricelistcode AND p.subpricelistcode IS NOT NULL ) OR ( p.subpricelistcode IS NULL AND plpr.subpricelistcode IS NULL)) "
                + "AND p.goodact=0 "
                + "AND (p.date_from IS NULL OR p.date_from <= ?) "
                + "AND (p.date_to IS NULL OR p.date_to >= ?) "
                + "AND ((p.filter_sales_points = 1 AND psp.salespoint_id = ?) OR p.filter_sales_points = 0) "
                + "AND ((p.filter_clients = 1 AND pc.client_id = ?) OR p.filter_clients = 0) "
                + "AND ((p.filter_shop_chains = 1 AND psc.shop_chain = ?) OR p.filter_shop_chains = 0) "
                + "AND ((p.filter_regions = 1 AND pr.region = ?) OR p.filter_regions = 0) "
                + "AND sppl.pricelist_id IN (?) "
                + spsEmpty;

        args.add(salesPointId);
        args.add(todayZeroTime + "");
        args.add(todayZeroTime + "");
        args.add(salesPointId);
        args.add(sp.getClientId());
        args.add(!StringUtils.isEmpty(sp.getShopChain()) ? sp.getShopChain() : "__no");
        args.add(!StringUtils.isEmpty(sp.getRegion()) ? sp.getRegion() : "__no");
        args.add(priceListId);

        sql += "UNION ";
        sql += "SELECT DISTINCT p.promotion_id AS 'promotion_id', p.description AS 'description', "
                + "p.date_to AS 'date_to', "
                + "CASE WHEN psp.salespoint_id IS NOT NULL THEN 1 ELSE 0 END AS 'clientpromo' FROM promotions p "
                + "INNER JOIN promopricelists ppl ON (ppl.promotion_id = p.promotion_id) "
                + "INNER JOIN pricelists pl ON (pl.pricelist_id = ppl.pricelist_id) "
                + "INNER JOIN division d ON (d.divisionid = pl.divisionid) "
                + "INNER JOIN salespointpricelists sppl ON (sppl.pricelist_id = ppl.pricelist_id) "
                + "LEFT JOIN promo_sales_points psp ON (psp.promotion_id = p.promotion_id) "
                + "LEFT JOIN promoclients pc ON (pc.promotion_id = p.promotion_id) "
                + "LEFT JOIN promo_shop_chain psc ON (psc.promotion_id = p.promotion_id) "
                + "LEFT JOIN promo_regions pr ON (pr.promotion_id = p.promotion_id) "
                + "INNER JOIN prices prc ON (prc.min_qnt_price = 1 AND prc.pricelist_id = pl.pricelist_id) "
                + "LEFT JOIN pricelistproducts plpr ON (p.subpricelistcode IS NOT NULL AND plpr.pricelist_id = pl.pricelist_id AND plpr.product_id = prc.product_id AND plpr.subpricelistcode = p.subpricelistcode) "
                + "WHERE sppl.salespoint_id = ? "
                + "AND ((plpr.subpricelistcode = p.subpricelistcode AND p.subpricelistcode IS NOT NULL ) OR ( p.subpricelistcode IS NULL AND plpr.subpricelistcode IS NULL)) "
                + "AND p.goodact=2 "
                + "AND (p.date_from IS NULL OR p.date_from <= ?) "
                + "AND (p.date_to IS NULL OR p.date_to >= ?) "
                + "AND ((p.filter_sales_points = 1 AND psp.salespoint_id = ?) OR p.filter_sales_points = 0) "
                + "AND ((p.filter_clients = 1 AND pc.client_id = ?) OR p.filter_clients = 0) "
                + "AND ((p.filter_shop_chains = 1 AND psc.shop_chain = ?) OR p.filter_shop_chains = 0) "
                + "AND ((p.filter_regions = 1 AND pr.region = ?) OR p.filter_regions = 0) "
                + "AND sppl.pricelist_id IN (?) "
                + spsEmpty;

        args.add(salesPointId);
        args.add(todayZeroTime + "");
        args.add(todayZeroTime + "");
        args.add(salesPointId);
        args.add(sp.getClientId());
        args.add(!StringUtils.isEmpty(sp.getShopChain()) ? sp.getShopChain() : "__no");
        args.add(!StringUtils.isEmpty(sp.getRegion()) ? sp.getRegion() : "__no");
        args.add(priceListId);

        // ORDER BY applies to the whole union.
        sql += "ORDER BY p.description ";
        MLog.d(this, sql);
        CustomCursorWrapper w = new CustomCursorWrapper(dbr.rawQuery(sql,
                args.toArray(new String[args.size()])
        ));

        try {
            if (w.moveToFirst()) {
                // Rows are merged per promotion id because one promotion can appear in several
                // branches, or once with and once without a sales point row. The TreeMap returns
                // its entries sorted by promotion id, so the final list follows id order rather
                // than the SQL description order.
                Map<String, ClientPromotionsAdapter.ClientPromotion> promotions = new TreeMap<>();
                do {
                    String promoId = w.getString(0);
                    boolean isPersonal = w.getBoolean(3);
                    ClientPromotionsAdapter.ClientPromotion cp = promotions.get(promoId);
                    // a personal entry is never replaced by a common one
                    if (cp == null || !cp.isPersonalPromo) {
                        cp = new ClientPromotionsAdapter.ClientPromotion();
                        cp.promoId = promoId;
                        cp.description = w.getString(1);
                        cp.dateTo = w.getDateFromLong(2);
                        cp.isPersonalPromo = isPersonal;
                        promotions.put(promoId, cp);
                    }
                } while (w.moveToNext());
                return new ArrayList<>(promotions.values());
            } else {
                return new ArrayList<>(0);
            }
        } finally {
            w.close();
        }
    }

    /**
     * Returns the promotions that can apply to some of the given products at a sales point and
     * price list, limited to the given promotion types. The result comes with promo products and
     * the sales point's configured discount attached. It narrows in stages: candidate ids, a sub
     * price list check, full rows with client and location filters, then a date check in Java. Any
     * stage that comes up empty returns an empty list.
     */
    public List<Promotion> readPromotionsForProducts(List<String> productIds, String salesPointId, String priceListId, Collection<Integer> promotionTypes) {
        long speed = System.nanoTime();
        if (Utils.isCollectionEmpty(productIds)) {
            return new ArrayList<>(0);
        }
        // Product ids and promotion types are both inlined into the SQL; the types are joined with
        // commas, so [1, 2] becomes 1,2.
        String str = DataBaseUtils.prepareListForInQuery(productIds);
        String promotionTypesStr = TextUtils.join(",", promotionTypes);

        String sql;
        List<String> args = new ArrayList<>();
        // In the first stage AND binds tighter than OR. The first branch therefore takes goodact 0
        // promotions with one of the products, plus any promotion that has a category row in
        // promo_products. The second branch takes every goodact 2 promotion, and both branches are
        // limited to the requested types.
        sql = "SELECT p.promotion_id FROM promotions p INNER JOIN promo_products pp ON(p.promotion_id=pp.promotion_id) WHERE (p.goodact = 0 AND pp.product_id IN (" + str + ") OR pp.category_id IS NOT NULL) AND p.promotion_type IN (" + promotionTypesStr + ") UNION SELECT p.promotion_id FROM promotions p WHERE p.goodact = 2 AND p.promotion_type IN (" + promotionTypesStr + ") ";
        Log.i("eorder", sql);
        List<String> promotionIds;
        Cursor cursor = dbw.rawQuery(sql, null);
        CustomCursorWrapper w = new CustomCursorWrapper(cursor);
        try {
            promotionIds = w.getList(0);
        } finally {
            w.close();
        }
        // An empty first stage ends the method before the sales point and client are read.
        if (promotionIds == null || promotionIds.size() == 0) return new ArrayList<>(0);
        Log.i("eorder", "readPromotionsForProductsSpeed1: " + (System.nanoTime() - speed));

        // The second stage keeps promotions with no sub price list code, or whose code equals the
        // code of a pricelistproducts row for this price list and one of the products.
        sql = "SELECT DISTINCT p.promotion_id from promotions p LEFT JOIN pricelistproducts ppl ON (ppl.pricelist_id = ? AND ppl.product_id IN (" + str + "))" +
                "WHERE p.promotion_id IN (" + DataBaseUtils.prepareListForInQuery(promotionIds) + ") AND (p.subpricelistcode IS NULL OR p.subpricelistcode = ppl.subpricelistcode)";
        Log.i("eorder", sql);

        Cursor cursor2 = dbw.rawQuery(sql, new String[] {priceListId});
        CustomCursorWrapper w2 = new CustomCursorWrapper(cursor2);
        try {
            promotionIds = w2.getList(0);
        } finally {
            w2.close();
        }
        if (promotionIds == null || promotionIds.size() == 0) return new ArrayList<>(0);
        
        String promotionIdsString = DataBaseUtils.prepareListForInQuery(promotionIds);

        // The sales point and its client supply the values for the filter clauses; a region or
        // chain that is null or empty counts as missing.
        SalesPoint sp = dbHelper.getSalesPointDao().readSalesPoint(salesPointId);
        Client c = dbHelper.getClientDao().readClientBySalesPointId(salesPointId);

        boolean haveRegion = sp.getRegion() != null && sp.getRegion().length() > 0;
        boolean haveChain = sp.getShopChain() != null && sp.getShopChain().length() > 0;

        // In the third stage a promotion passes the first group when this sales point or this
        // client is linked to it, or when it filters on neither. Region and chain then pass when
        // the stored value matches or the filter is off. Without a region or chain, only
        // promotions with that filter off remain; for example, a sales point with no region drops
        // every promotion with filter_regions = 1.
        args = new ArrayList<>();
        sql = "SELECT DISTINCT p.* FROM promotions p " +
                "LEFT JOIN promo_sales_points psp ON ( p.promotion_id = psp.promotion_id ) " +
                "LEFT JOIN promo_regions pr ON ( p.promotion_id = pr.promotion_id ) " +
                "LEFT JOIN promo_shop_chain psc ON ( p.promotion_id = psc.promotion_id ) " +
                "LEFT JOIN promoclients pc ON (p.promotion_id=pc.promotion_id) " +
                "LEFT JOIN promopricelists ppl ON (p.promotion_id=ppl.promotion_id) " ;
        // ppl.pricelist_id = ? keeps only promotions linked to the given price list. The
        // parenthesis opened at the end of this line closes after the chain clause. args receives
        // price list, sales point and client, then region and chain only when present, matching
        // the placeholders appended below.
        sql += " WHERE p.promotion_id IN ("+promotionIdsString+") AND ppl.pricelist_id = ? AND ( ( ( psp.salespoint_id = ? OR  pc.client_id = ? ) OR (p.filter_sales_points = 0 AND filter_clients = 0) )  ";
        args.add(priceListId);
        args.add(salesPointId);
        args.add(c.getClientId());
        if (haveRegion) {
            sql += " AND ( ( pr.region = ? AND p.filter_regions = 1 ) OR p.filter_regions = 0 ) ";
            args.add(sp.getRegion());
        } else {
            sql += " AND ( p.filter_regions = 0 )";
        }
        if (haveChain) {
            sql += " AND ( ( psc.shop_chain = ? AND p.filter_shop_chains = 1 ) OR p.filter_shop_chains = 0 ) ";
            args.add(sp.getShopChain());
        } else {
            sql += " AND (p.filter_shop_chains = 0 )";
        }

        sql += ")";
        List<Promotion> promotions;

        MLog.d(LOG_TAG, sql);

        Cursor cursor3 = dbw.rawQuery(sql, args.toArray(new String[args.size()]));
        PromotionCursorWrapper wrapper = new PromotionCursorWrapper(cursor3);
        
        // The map indexes the same Promotion objects as the list, so promo products and discounts
        // attached through the map show up in the returned list.
        HashMap<String, Promotion> promotionsMap = new HashMap<>();
        promotions = new ArrayList<>();

        try {
            if (wrapper.moveToFirst()) {
                do {
                    Promotion promo = wrapper.getPromotion();
                    promotions.add(promo);
                    promotionsMap.put(promo.getPromotionId(), promo);
                } while (wrapper.moveToNext());
            }
        } finally {
            wrapper.close();
        }
        // No promotion passed the filters.
        if (promotions.size() == 0) return new ArrayList<>(0);

        // drop promotions whose date range does not cover today
        Date today = Utils.getZeroTimeDate(new Date());
        for (Iterator<Promotion> it = promotions.iterator(); it.hasNext(); ) {
            Promotion promo = it.next();
            // The check runs only when both dates are set, so a promotion with either date missing
            // is kept. Example: with today at midnight and dateTo yesterday, compareTo returns a
            // positive value and the promotion is removed from both the list and the map.
            if (promo.getDateFrom() != null && promo.getDateTo() != null)
            if (today.compareTo(promo.getDateFrom()) < 0 || today.compareTo(promo.getDateTo()) > 0) {
                promotionsMap.remove(promo.getPromotionId());
                it.remove();
            }
        }
        Log.i("eorder", "readPromotionsForProductsSpeed2: " + (System.nanoTime() - speed));
        if (promotions.size() == 0) return new ArrayList<>(0);

        // Promo products for the surviving promotions are loaded in one query and attached only to
        // goodact 0 promotions; nothing is attached to the others.
        String promoIdsStr = DataBaseUtils.prepareListForInQuery(PromotionUtils.getIds(promotions));
        String query = "SELECT promotion_id, category_id, product_id, " +
                "promo_product_id, min_quantity, min_sum, fixed_price, " +
                "fixed_shop_price, discount FROM promo_products " +
                "WHERE promotion_id IN (" + promoIdsStr + ") ";

        Cursor promoProductsCursor = dbw.rawQuery(query, null);
        PromoProductCursorWrapper wrapper2 = new PromoProductCursorWrapper(promoProductsCursor);
        try {
            if (wrapper2.moveToFirst()) {
                do {
                    PromoProduct pp = wrapper2.getPromoProduct();
                    Promotion promo = promotionsMap.get(pp.getPromotionId());
                    if (promo != null) {
                        if (promo.getGoodact() == 0) promo.getPromotedProducts().add(pp);
                    }
                } while (wrapper2.moveToNext());
            }
        } finally {
            wrapper2.close();
        }

        // The configured discount for this sales point is attached to each matching promotion.
        // Only the discount is copied into the new PromoConfSalesPoint, and a row whose promotion
        // is not in the map is ignored.
        query = "SELECT promotion_id, salespoint_id, discount " +
                "FROM promoconfsalespoints " +
                "WHERE promotion_id IN (" + promoIdsStr + ") AND " +
                "salespoint_id = ?";
        MLog.d(LOG_TAG, query);
        Cursor promoConfSalesPoints = dbw.rawQuery(query, new String[] { salesPointId });
        PromoConfSalesPointCursorWrapper sWrapper = new PromoConfSalesPointCursorWrapper(promoConfSalesPoints);
        try {
            if (sWrapper.moveToFirst()) {
                do {
                    Promotion p = promotionsMap.get(sWrapper.getPromotionId());
                    PromoConfSalesPoint ps = new PromoConfSalesPoint();
                    ps.setDiscount(sWrapper.getDiscount());
                    if (p != null) p.setConfSalesPoint(ps);
                } while (sWrapper.moveToNext());
            }
        } finally {
            sWrapper.close();
        }
        Log.i("eorder", "readPromotionsForProductsSpeed4: " + (System.nanoTime() - speed));
        return promotions;
    }

    /**
     * Attaches to each product a new Promotion, built from each promotion that
     * isAvailableForProduct accepts for it. Before that, it appends each product's category ids
     * from product_categories. It does nothing when either list is null or empty.
     */
    public <T extends AbsProduct> void mapPromotionsWithProducts(List<Promotion> promotions, List<T> products) {
        long speed = System.nanoTime();
        if (promotions == null || promotions.size() == 0 || products == null || products.size() == 0) {
            return;
        }
        // Maps product id to product so that cursor rows can be routed to their product. With
        // duplicate ids, only the last product in the list receives categories.
        HashMap<String, T> prodMap = new HashMap<>();
        for (T prod : products) {
            prodMap.put(prod.getProductId(), prod);
        }

        String sql = "SELECT product_id, category_id FROM product_categories" + 
                      " WHERE product_id IN (" + DataBaseUtils.prepareListForInQuery(ProductUtils.generateProductIdsList(products)) + ")";
        Cursor cursor = dbw.rawQuery(sql, null);
        ProductCategoryCursorWrapper wrapper = new ProductCategoryCursorWrapper(cursor);
        try {
            // A fresh cursor starts before the first row, so moveToNext alone visits every row.
            while (wrapper.moveToNext()) {
                T prod = prodMap.get(wrapper.getProductId());
                prod.getCategories().add(wrapper.getCategoryId());
            }
        } finally {
            wrapper.close();

        }
        Log.i("eorder", "mapPromotionsWithProducts: " + (System.nanoTime() - speed));
        
        // Each matching pair gets its own new Promotion built from promo, and
        // setActivePromoProduct is applied to that new object rather than to the shared one. For
        // an OrderProduct, the active promo product is looked up with the product's id.
        for (T prod : products) {
            for (Promotion promo : promotions) {
                if (promo.isAvailableForProduct(prod)) {
                    Promotion copy = new Promotion(promo);
                    prod.addPromotion(copy);
                    if (prod instanceof OrderProduct) {
                        copy.setActivePromoProduct(copy.getPromoProductById(prod.getProductId()));
                    }
                }
            }
        }
    }

    /**
     * Reads the id, description and end date of a page of promotions, ordered by end date with the
     * earliest first. A limit of 0 adds no LIMIT clause and an offset of 0 adds no OFFSET clause.
     * onlyProductMarked keeps promotion types 2 and 4. Example: limit 20 with offset 40 asks for
     * rows 41 to 60.
     */
    public List<PromotionHead> readPromotionHeads(int limit, int offset, boolean onlyProductMarked) {
        String[] cols = new String[] { "promotion_id", "description", "date_to" };
        String sql = "SELECT " + TextUtils.join(", ", cols) + " FROM promotions ";
        if (onlyProductMarked) {
            sql += "WHERE promotion_type IN (2, 4) ";
        }
        sql += "ORDER BY date_to ASC ";
        if (limit != 0) {
            sql += "LIMIT " + limit + " ";
        }
        if (offset != 0) {
            sql += "OFFSET " + offset + " ";
        }
        Cursor c = dbw.rawQuery(sql, null);
        PromotionCursorWrapper wrapper = new PromotionCursorWrapper(c);
        // Starts as an empty list, so a query without rows returns an empty list rather than null.
        List<PromotionHead> heads = new ArrayList<>(0);
        try {
            if (wrapper.moveToFirst()) {
                heads = new ArrayList<>(wrapper.getCount());
                do {
                    PromotionHead head = new PromotionHead();
                    head.promoId = wrapper.getPromotionId();
                    head.description = wrapper.getDescription();
                    head.validUntil = wrapper.getDateTo();
                    heads.add(head);
                } while (wrapper.moveToNext());
            }
        } finally {
            wrapper.close();
        }
        return heads;
    }


}
