/*
 * Stores division settings and answers division lookups by price list, by sales point or by
 * promotion availability. insertOrReplace writes whole rows through one precompiled INSERT OR
 * REPLACE statement inside a transaction, turning flags into longs and the two list settings into
 * JSON text. Each read method runs one query on the read handle, wraps the cursor and closes it in
 * a finally block. readDivisionListItemsForPromotions first loads the sales point through the
 * SalesPointDao from dbHelper, then unions three promotion queries and groups the matched price
 * lists under their divisions.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.DivisionCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.DivisionTable;
import net.jalraro.eorder2.entity.data.Division;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.ui.adapter.PriceListPickingAdapter;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

public class DivisionDao extends BaseDao implements InsertOrReplaceItems<Division>, DivisionTable {

    private static final String LOG_TAG = DivisionDao.class.getSimpleName();

    private final SQLiteStatement insertOrReplaceStatement;

    public DivisionDao(DbHelper dbHelper) {
        super(dbHelper);
        // The column order fixes the bind indices 1 to 13 used in insertOrReplace. A conflicting
        // row is replaced rather than failing the insert.
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(
                dbw,
                "division",
                new String [] {
                        "divisionid",
                        "name",
                        "product_hist_lines_count",
                        "show_categories_in_fulfilment_on_count",
                        "show_signature_in_doc_details",
                        "show_comment_in_doc_details",
                        "show_client_order_no_in_doc_details",
                        "show_separate_invoice_in_doc_details",
                        "show_call_center_in_doc_details",
                        "show_take_money_in_doc_details",
                        "show_delivery_type_in_doc_details",
                        "transport_types_in_document_details",
                        "loading_warehouses_in_document_details"
                });
    }
    
	@Override
	public void insertOrReplace(List<Division> chunk) {
		// There is no null or empty check here. An empty list commits an empty transaction. A null
		// list throws NullPointerException at the loop, and endTransaction still runs without the
		// success mark.
		dbw.beginTransactionNonExclusive();

		try
		{
			for(Division division : chunk)
			{
				// Clearing is required because columns 2, 12 and 13 are bound only conditionally.
				// Left unbound, they are stored as NULL instead of keeping the previous division's
				// values.
				insertOrReplaceStatement.clearBindings();
				insertOrReplaceStatement.bindString(1, division.getDivisionId());
                // An empty or null name stays NULL, which readActivityNamesMapBySalesPointId later
                // replaces with the division id via IFNULL.
                if(!Utils.isStringEmpty(division.getName()))
                    insertOrReplaceStatement.bindString(2, division.getName());

                insertOrReplaceStatement.bindLong(3, division.getProductHistoryLinesCount());
                insertOrReplaceStatement.bindLong(4, division.getShowCategoriesInFulfilmentOnCount());
                // Each boolean flag is stored as a long through ObjectConverter.booleanToLong.
                insertOrReplaceStatement.bindLong(5, ObjectConverter.booleanToLong(division.showSignatureInDocumentDetails()));
                insertOrReplaceStatement.bindLong(6, ObjectConverter.booleanToLong(division.showCommentInDocumentDetails()));
                insertOrReplaceStatement.bindLong(7, ObjectConverter.booleanToLong(division.showClientOderNoInDocumentDetails()));
                insertOrReplaceStatement.bindLong(8, ObjectConverter.booleanToLong(division.showSeparateInvoiceInDocumentDetails()));
                insertOrReplaceStatement.bindLong(9, ObjectConverter.booleanToLong(division.showCallCenterInDocumentDetails()));
                insertOrReplaceStatement.bindLong(10, ObjectConverter.booleanToLong(division.showTakeMoneyInDocumentDetails()));
                insertOrReplaceStatement.bindLong(11, ObjectConverter.booleanToLong(division.showDeliveryTypeInDocumentDetails()));
                
                // An empty or null list is stored as NULL rather than as an empty JSON array.
                if(!Utils.isCollectionEmpty(division.getTransportTypesInDocumentDetails())) {
                    try {
                        final String json = Utils.getObjectMapper().writeValueAsString(division.getTransportTypesInDocumentDetails());
                        insertOrReplaceStatement.bindString(12, json);
                    } catch (JsonProcessingException e) {
                        CrashReporter.sendException(e);
                    }
                }

                if(!Utils.isCollectionEmpty(division.getLoadingWarehousesInDocumentDetails())) {
                    try {
                        final String json = Utils.getObjectMapper().writeValueAsString(division.getLoadingWarehousesInDocumentDetails());
                        insertOrReplaceStatement.bindString(13, json);
                    } catch (JsonProcessingException e) {
                        CrashReporter.sendException(e);
                    }
                }
				insertOrReplaceStatement.execute();
			}
			// This is reached only when every row has executed. Any exception skips it, so
			// endTransaction rolls back the whole chunk.
			dbw.setTransactionSuccessful();
		}
		finally
		{
			dbw.endTransaction();
		}
	}

    /**
     * Wyciąga informacje z wpisu Division na podstawie listy cennikowej
     */
    public Division getDivisionByPriceList(String priceListId) {
        // A null or empty id returns null without querying.
        if (StringUtils.isEmpty(priceListId))
            return null;

        // SELECT * returns the columns of both division and pricelists. Only the first matching
        // row is used, and an unknown price list gives null.
        final String sql = "SELECT * FROM division a INNER JOIN pricelists pl ON (a.divisionid = pl.divisionid) WHERE pl.pricelist_id = ?";
        MLog.d(LOG_TAG, sql);
        final Cursor cursor = dbr.rawQuery(sql, new String[]{priceListId});
        final DivisionCursorWrapper dcw = new DivisionCursorWrapper(cursor);
        try {
            if (!dcw.moveToFirst())
                return null;
            final Division res = new Division();
            res.setDivisionId(dcw.getDivisionId());
            res.setName(dcw.getName());
            res.setProductHistoryLinesCount(dcw.getProductHistoryLinesCount());
            res.setShowCategoriesInFulfilmentOnCount(dcw.getShowCategoriesInFulfilmentOnCount());
            res.setShowSignatureInDocumentDetails(dcw.showSignatureInDocumentDetails());
            res.setShowCommentInDocumentDetails(dcw.showCommentInDocumentDetails());
            res.setShowClientOderNoInDocumentDetails(dcw.showClientOderNoInDocumentDetails());
            res.setShowSeparateInvoiceInDocumentDetails(dcw.showSeparateInvoiceInDocumentDetails());
            res.setShowCallCenterInDocumentDetails(dcw.showCallCenterInDocumentDetails());
            res.setShowTakeMoneyInDocumentDetails(dcw.showTakeMoneyInDocumentDetails());
            res.setShowDeliveryTypeInDocumentDetails(dcw.showDeliveryTypeInDocumentDetails());
            res.setTransportTypesInDocumentDetails(dcw.getTransportTypesInDocumentDetails());
            res.setLoadingWarehousesInDocumentDetails(dcw.getLoadingWarehousesInDocumentDetails());
            return res;
        } finally {
            dcw.close();
        }
    }

    public int readShowCategoriesInFulfilmentOnCountByPriceListId(final String priceListId) {
        final String sql = "SELECT a.show_categories_in_fulfilment_on_count FROM division a INNER JOIN pricelists pl ON (a.divisionid = pl.divisionid) WHERE pl.pricelist_id = ?";
        final Cursor cursor = dbr.rawQuery(sql, new String[]{priceListId});
        final DivisionCursorWrapper dcw = new DivisionCursorWrapper(cursor);
        try {
            // An unknown price list returns 0, not the 40 fallback below.
            if (!dcw.moveToFirst())
                return 0;
            // an unset value (0) falls back to 40
            return dcw.getShowCategoriesInFulfilmentOnCount() == 0 ? 40 : dcw.getShowCategoriesInFulfilmentOnCount();
        } finally {
            dcw.close();
        }
    }

    public int readProductHistorySalesItemsCountByPriceListId(final String priceListId) {
        final String sql = "SELECT a.product_hist_lines_count FROM division a INNER JOIN pricelists pl ON (a.divisionid = pl.divisionid) WHERE pl.pricelist_id = ?";
        final Cursor cursor = dbr.rawQuery(sql, new String[]{priceListId});
        final DivisionCursorWrapper dcw = new DivisionCursorWrapper(cursor);
        try {
            // With no matching price list the count defaults to 1. A stored 0 is returned
            // unchanged.
            if (!dcw.moveToFirst())
                return 1;
            return dcw.getProductHistoryLinesCount();
        } finally {
            dcw.close();
        }
    }

    public Map<String, String> readActivityNamesMapBySalesPointId(final String salesPointId) {
        final Map<String, String> res = new HashMap<>();

        // DISTINCT collapses a division reached through several of the point's price lists. IFNULL
        // returns the id when the name column is NULL. The map is keyed by division id and stays
        // empty when no rows match.
        final String sql = "SELECT DISTINCT a.divisionid, IFNULL(a.name,a.divisionid) AS name FROM division a INNER JOIN pricelists pl ON (a.divisionid = pl.divisionid) INNER JOIN salespointpricelists sppl ON (pl.pricelist_id = sppl.pricelist_id) " +
                "WHERE sppl.salespoint_id = ? ";
        MLog.d(LOG_TAG, sql);
        final Cursor cursor = dbr.rawQuery(sql, new String[]{salesPointId});
        final DivisionCursorWrapper dcw = new DivisionCursorWrapper(cursor);
        try {
            if (dcw.moveToFirst()) {
                do {
                    res.put(dcw.getDivisionId(), dcw.getName());
                } while (dcw.moveToNext());
            }
        } finally {
            dcw.close();
        }
        return res;
    }

    public Map<String, String> readDivisionNames () {
        final String query = "SELECT divisionid, name FROM division";
        // All divisions, unfiltered. Names can be null because insertOrReplace leaves empty names
        // unbound.
        final Cursor cursor = dbr.rawQuery(query, null);
        final DivisionCursorWrapper dcw = new DivisionCursorWrapper(cursor);
        try {
            if (dcw.moveToFirst()){
                final Map<String, String> res = new HashMap<>(dcw.getCount());
                do {
                    res.put(dcw.getDivisionId(), dcw.getName());
                } while (dcw.moveToNext());
                return res;
            }
        } finally {
            dcw.close();
        }
        // An empty table yields an empty map, not null.
        return new HashMap<>(0);
    }

    /**
     * Wylistowuje działy wraz z listami cenowymi, dla których w tej placówce dostępne są aktywne promocje
     */
    public List<PriceListPickingAdapter.DivisionListItem> readDivisionListItemsForPromotions (Collection<String> priceListIds, String salesPointId){
        // Today's value from DateUtils.getOnlyDate, in milliseconds. It is passed as text and
        // compared with date_from and date_to in every branch.
        final long todayDate = DateUtils.getOnlyDate(new Date()).getTime();
        // The point's client id, shop chain and region feed the promotion filters. An unknown
        // point yields an empty list without querying promotions.
        SalesPoint p = dbHelper.getSalesPointDao().readSalesPoint(salesPointId);
        if(p == null)
            return new ArrayList<>(0);
        // The price list ids are spliced into the SQL text rather than bound, so each branch
        // repeats the same IN list and they add no arguments.
        final String listIds = DataBaseUtils.prepareListForInQuery(priceListIds);
        final StringBuilder finalQuery = new StringBuilder();
        final List<String> finalArgs = new ArrayList<>();
        // First branch: goodact 0 promotions whose promo_products rows name products directly,
        // kept only if the product has a min_qnt_price 1 price in that price list. If the
        // promotion has a subpricelistcode, the product must appear in pricelistproducts with that
        // code. If it has none, the LEFT JOIN condition is false, plpr stays NULL and the row
        // passes. Each filter_* flag set to 1 requires a matching row in its promo_* table, while
        // 0 skips the check.
        String query = "SELECT DISTINCT d.divisionid, d.name, pl.pricelist_id, pl.pricelist_name " +
                "FROM promotions p " +
                "INNER JOIN promopricelists ppl ON (ppl.promotion_id = p.promotion_id) " +
                "INNER JOIN pricelists pl ON (pl.pricelist_id = ppl.pricelist_id) " +
                "INNER JOIN division d ON (d.divisionid = pl.divisionid) " +
                "INNER JOIN salespointpricelists sppl ON (sppl.pricelist_id = ppl.pricelist_id) " +
                "LEFT JOIN promo_sales_points psp ON (psp.promotion_id = p.promotion_id) " +
                "LEFT JOIN promoclients pc ON (pc.promotion_id = p.promotion_id) " +
                "LEFT JOIN promo_shop_chain psc ON (psc.promotion_id = p.promotion_id) " +
                "LEFT JOIN promo_regions pr ON (pr.promotion_id = p.promotion_id) " +
                "INNER JOIN promo_products ppr ON (ppr.promotion_id = p.promotion_id) " +
                "INNER JOIN prices prc ON (prc.product_id = ppr.product_id AND prc.min_qnt_price = 1 AND prc.pricelist_id = pl.pricelist_id) " +
                "LEFT JOIN pricelistproducts plpr ON (p.subpricelistcode IS NOT NULL AND plpr.pricelist_id = pl.pricelist_id AND plpr.product_id = prc.product_id AND plpr.subpricelistcode = p.subpricelistcode) " +
                "WHERE sppl.salespoint_id = ? AND ((plpr.subpricelistcode = p.subpricelistcode AND p.subpricelistcode IS NOT NULL ) OR ( p.subpricelistcode IS NULL AND plpr.subpricelistcode IS NULL)) " +
                "AND p.goodact=0 " +
                "AND (p.date_from IS NULL OR p.date_from <= ?) " +
                "AND (p.date_to IS NULL OR p.date_to >= ?) " +
                "AND ((p.filter_sales_points = 1 AND psp.salespoint_id = ?) OR p.filter_sales_points = 0) " +
                "AND ((p.filter_clients = 1 AND pc.client_id = ?) OR p.filter_clients = 0) " +
                "AND ((p.filter_shop_chains = 1 AND psc.shop_chain = ?) OR p.filter_shop_chains = 0) " +
                "AND ((p.filter_regions = 1 AND pr.region = ?) OR p.filter_regions = 0) " +
                "AND sppl.pricelist_id IN (" + listIds + ") ";
        finalQuery.append(query);
        // These seven values follow the order of the ? marks in the WHERE clause: sales point,
        // today twice, sales point, client, shop chain, region.
        finalArgs.add(salesPointId);
        finalArgs.add(todayDate + "");
        finalArgs.add(todayDate + "");
        finalArgs.add(salesPointId);
        finalArgs.add(p.getClientId());
        // An empty shop chain or region is replaced by "__no". A promotion filtered on that
        // attribute then matches only a promo_shop_chain or promo_regions row holding that same
        // text.
        finalArgs.add(!StringUtils.isEmpty(p.getShopChain()) ? p.getShopChain() : "__no");
        finalArgs.add(!StringUtils.isEmpty(p.getRegion()) ? p.getRegion() : "__no");

        // UNION, unlike UNION ALL, also removes rows repeated across branches, so each division
        // and price list row appears once.
        finalQuery.append("UNION ");

        // Second branch: goodact 0 promotions whose promo_products rows name a category. The
        // category must belong to the price list's category_group_id. It is expanded to its
        // products through product_categories before the same price and subpricelist checks.
        query = "SELECT DISTINCT d.divisionid, d.name, pl.pricelist_id, pl.pricelist_name " +
                "FROM promotions p " +
                "INNER JOIN promopricelists ppl ON (ppl.promotion_id = p.promotion_id) " +
                "INNER JOIN pricelists pl ON (pl.pricelist_id = ppl.pricelist_id) " +
                "INNER JOIN division d ON (d.divisionid = pl.divisionid) " +
                "INNER JOIN salespointpricelists sppl ON (sppl.pricelist_id = ppl.pricelist_id) " +
                "LEFT JOIN promo_sales_points psp ON (psp.promotion_id = p.promotion_id) " +
                "LEFT JOIN promoclients pc ON (pc.promotion_id = p.promotion_id) " +
                "LEFT JOIN promo_shop_chain psc ON (psc.promotion_id = p.promotion_id) " +
                "LEFT JOIN promo_regions pr ON (pr.promotion_id = p.promotion_id) " +
                "INNER JOIN promo_products ppr ON (ppr.promotion_id = p.promotion_id) " +
                "INNER JOIN categories cat ON (cat.category_id = ppr.category_id AND cat.group_id = pl.category_group_id) " +
                "INNER JOIN product_categories pcat ON (pcat.category_id = cat.category_id) " +
                "INNER JOIN prices prc ON (prc.product_id = pcat.product_id AND prc.min_qnt_price = 1 AND prc.pricelist_id = pl.pricelist_id) " +
                "LEFT JOIN pricelistproducts plpr ON (p.subpricelistcode IS NOT NULL AND plpr.pricelist_id = pl.pricelist_id AND plpr.product_id = prc.product_id AND plpr.subpricelistcode = p.subpricelistcode) " +
                "WHERE sppl.salespoint_id = ? AND ((plpr.subpricelistcode = p.subpricelistcode AND p.subpricelistcode IS NOT NULL ) OR ( p.subpricelistcode IS NULL AND plpr.subpricelistcode IS NULL)) " +
                "AND p.goodact=0 " +
                "AND (p.date_from IS NULL OR p.date_from <= ?) " +
                "AND (p.date_to IS NULL OR p.date_to >= ?) " +
                "AND ((p.filter_sales_points = 1 AND psp.salespoint_id = ?) OR p.filter_sales_points = 0) " +
                "AND ((p.filter_clients = 1 AND pc.client_id = ?) OR p.filter_clients = 0) " +
                "AND ((p.filter_shop_chains = 1 AND psc.shop_chain = ?) OR p.filter_shop_chains = 0) " +
                "AND ((p.filter_regions = 1 AND pr.region = ?) OR p.filter_regions = 0) " +
                "AND sppl.pricelist_id IN (" + listIds + ") ";

        finalQuery.append(query);
        finalArgs.add(salesPointId);
        finalArgs.add(todayDate + "");
        finalArgs.add(todayDate + "");
        finalArgs.add(salesPointId);
        finalArgs.add(p.getClientId());
        finalArgs.add(!StringUtils.isEmpty(p.getShopChain()) ? p.getShopChain() : "__no");
        finalArgs.add(!StringUtils.isEmpty(p.getRegion()) ? p.getRegion() : "__no");

        finalQuery.append("UNION ");

        // Third branch: goodact 2 promotions, which need no promo_products row. The price list
        // only has to hold some min_qnt_price 1 price, matching the subpricelist code when one is
        // set.
        query = "SELECT DISTINCT d.divisionid, d.name, pl.pricelist_id, pl.pricelist_name " +
                "FROM promotions p " +
                "INNER JOIN promopricelists ppl ON (ppl.promotion_id = p.promotion_id) " +
                "INNER JOIN pricelists pl ON (pl.pricelist_id = ppl.pricelist_id) " +
                "INNER JOIN division d ON (d.divisionid = pl.divisionid) " +
                "INNER JOIN salespointpricelists sppl ON (sppl.pricelist_id = ppl.pricelist_id) " +
                "LEFT JOIN promo_sales_points psp ON (psp.promotion_id = p.promotion_id) " +
                "LEFT JOIN promoclients pc ON (pc.promotion_id = p.promotion_id) " +
                "LEFT JOIN promo_shop_chain psc ON (psc.promotion_id = p.promotion_id) " +
                "LEFT JOIN promo_regions pr ON (pr.promotion_id = p.promotion_id) " +
                "INNER JOIN prices prc ON (prc.min_qnt_price = 1 AND prc.pricelist_id = pl.pricelist_id) " +
                "LEFT JOIN pricelistproducts plpr ON (p.subpricelistcode IS NOT NULL AND plpr.pricelist_id = pl.pricelist_id AND plpr.product_id = prc.product_id AND plpr.subpricelistcode = p.subpricelistcode) " +
                "WHERE sppl.salespoint_id = ? AND ((plpr.subpricelistcode = p.subpricelistcode AND p.subpricelistcode IS NOT NULL ) OR ( p.subpricelistcode IS NULL AND plpr.subpricelistcode IS NULL)) " +
                "AND p.goodact=2 " +
                "AND (p.date_from IS NULL OR p.date_from <= ?) " +
                "AND (p.date_to IS NULL OR p.date_to >= ?) " +
                "AND ((p.filter_sales_points = 1 AND psp.salespoint_id = ?) OR p.filter_sales_points = 0) " +
                "AND ((p.filter_clients = 1 AND pc.client_id = ?) OR p.filter_clients = 0) " +
                "AND ((p.filter_shop_chains = 1 AND psc.shop_chain = ?) OR p.filter_shop_chains = 0) " +
                "AND ((p.filter_regions = 1 AND pr.region = ?) OR p.filter_regions = 0) " +
                "AND sppl.pricelist_id IN (" + listIds + ") ";
        finalQuery.append(query);
        // This is the last group of seven. The three groups together must equal the 21
        // placeholders in finalQuery.
        finalArgs.add(salesPointId);
        finalArgs.add(todayDate + "");
        finalArgs.add(todayDate + "");
        finalArgs.add(salesPointId);
        finalArgs.add(p.getClientId());
        finalArgs.add(!StringUtils.isEmpty(p.getShopChain()) ? p.getShopChain() : "__no");
        finalArgs.add(!StringUtils.isEmpty(p.getRegion()) ? p.getRegion() : "__no");
        MLog.d(this, finalQuery.toString());
        final Cursor c = dbr.rawQuery(finalQuery.toString(), finalArgs.toArray(new String[finalArgs.size()]));
        try
        {
            if(c.moveToFirst())
            {
                // A TreeMap keyed by division id returns the result in ascending id order. For
                // example, rows (D2,PL1), (D1,PL3), (D2,PL4) yield D1 [PL3] and D2 [PL1, PL4].
                final Map<String, PriceListPickingAdapter.DivisionListItem> divMap = new TreeMap<>();
                do
                {
                    final String divId = c.getString(0);
                    // The first row of a division sets its name. Later rows only append price
                    // lists, in cursor order.
                    PriceListPickingAdapter.DivisionListItem div = divMap.get(divId);
                    if(div == null)
                    {
                        div = new PriceListPickingAdapter.DivisionListItem();
                        div.id = divId;
                        div.name = c.getString(1);
                        div.priceLists = new ArrayList<>();
                        divMap.put(divId, div);
                    }
                    final PriceListPickingAdapter.PriceListListItem lit = new PriceListPickingAdapter.PriceListListItem();
                    lit.id = c.getString(2);
                    lit.name = c.getString(3);
                    div.priceLists.add(lit);
                } while(c.moveToNext());
                final List<PriceListPickingAdapter.DivisionListItem> res = new ArrayList<>(divMap.values());
                return res;
            }
        }
        finally
        {
            c.close();
        }
        // When no promotions match, the method returns an empty list.
        return new ArrayList<>(0);
    }
}
