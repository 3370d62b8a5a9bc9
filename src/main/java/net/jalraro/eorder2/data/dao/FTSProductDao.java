/*
 * Maintains the ftsproducts table in three ways. insertOrReplace syncs a batch by deleting flagged
 * products and then insert-or-replacing the rest with a statement compiled once in the
 * constructor. create inserts every given product with a plain INSERT, and update rewrites or
 * deletes one row per product. create and update compile their own statements on each call, close
 * them in finally, and rethrow android.database.SQLException as the checked java.sql.SQLException.
 */
package net.jalraro.eorder2.data.dao;

import android.database.sqlite.SQLiteStatement;

import java.sql.SQLException;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.dao.tables.FTSProductsTable;
import net.jalraro.eorder2.entity.data.AbsProduct;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.ProductUtils;
import net.jalraro.eorder2.util.Utils;

public class FTSProductDao extends BaseDao implements FTSProductsTable, InsertOrReplaceItems<AbsProduct> {

	private static final String DELETE_QUERY_FORMAT = "DELETE FROM ftsproducts WHERE product_id IN (%s)";
	/**
	 * Used only by insertOrReplace; create and update build and close their own statements
	 * instead.
	 */
	private final SQLiteStatement insertOrReplaceStatement;

	public FTSProductDao(DbHelper helper) {
		super(helper);
		insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "ftsproducts", COLUMNS);
	}

	@Override
	public void insertOrReplace(List<AbsProduct> items) {

		if (items == null || items.size() == 0)
			return;

		dbw.beginTransactionNonExclusive();

		try {

			final List<AbsProduct> itemsMarkedForDeletion = Entity.filterEntitiesByDeletedValue(items, true);
			final List<String> ids = ProductUtils.generateProductIdsList(itemsMarkedForDeletion);

			// Deleted products are removed before the insert loop inside the same transaction, so
			// a later non-deleted entry for the same id in the batch ends with a row.
			deleteProductsByIds(ids);

			for (AbsProduct item : items) {
				if (!item.deleted) {

					// Resets all four parameters to NULL so a missing barcode, name or description
					// is stored as NULL for this product.
					insertOrReplaceStatement.clearBindings();

					insertOrReplaceStatement.bindString(1, item.getProductId());

					if (item.getBarcode() != null) {
						insertOrReplaceStatement.bindString(2, Utils.deAccent(item.getBarcode()));
					}

					if (item.getName() != null) {
						insertOrReplaceStatement.bindString(3, Utils.deAccent(item.getName()));
					}

					if (item.getDescription() != null) {
						insertOrReplaceStatement.bindString(4, Utils.deAccent(item.getDescription()));
					}

					insertOrReplaceStatement.execute();

				}
			}

			dbw.setTransactionSuccessful();
		} finally {
			dbw.endTransaction();
		}

	}

	/**
	 * A null or empty id list does nothing; otherwise all ids go into a single IN-based DELETE.
	 */
	public void deleteProductsByIds(List<String> productIds) {

		if (Utils.isCollectionEmpty(productIds))
			return;

		String idList = DataBaseUtils.prepareListForInQuery(productIds);

		String query = String.format(DELETE_QUERY_FORMAT, idList);
		dbw.execSQL(query);

	}

	/**
	 * Inserts every product, with no check of the deleted flag. If an
	 * android.database.SQLException occurs mid-loop, setTransactionSuccessful is skipped, so
	 * endTransaction in finally rolls back every row already inserted in this call.
	 */
	public void create(List<AbsProduct> items) throws SQLException {

		String CREATE_FTSPRODUCT_QUERY = "INSERT INTO ftsproducts(product_id,barcode,name,description) VALUES (?, ?, ?, ?)";

		SQLiteStatement statement = null;

		try {

			statement = dbw.compileStatement(CREATE_FTSPRODUCT_QUERY);

			dbw.beginTransactionNonExclusive();

			for (AbsProduct product : items) {

				// Here the product id is also passed through deAccent, whereas insertOrReplace
				// binds it unchanged.
				statement.bindString(1, Utils.deAccent(product.getProductId()));

				if (product.getBarcode() != null) {
					statement.bindString(2, Utils.deAccent(product.getBarcode()));
				}

				if (product.getName() != null) {
					statement.bindString(3, Utils.deAccent(product.getName()));
				}

				if (product.getDescription() != null) {
					statement.bindString(4, Utils.deAccent(product.getDescription()));
				}

				statement.execute();
				// Clearing after execute leaves the next product's unset fields as NULL rather
				// than this product's values.
				statement.clearBindings();

			}

			dbw.setTransactionSuccessful();

		} catch (android.database.SQLException e) {
			throw new SQLException("create FTS Products: " + e);
		} finally {
			if (statement != null)
				statement.close();
			dbw.endTransaction();
		}

	}

	/**
	 * Products flagged deleted have their row removed by id. Every other product has its barcode,
	 * name and description overwritten in its existing row. An UPDATE that matches no product_id
	 * changes nothing, so products absent from the table are not added by this method.
	 */
	public void update(List<AbsProduct> items) throws SQLException {

		String UPDATE_FTSPRODUCT_QUERY = "UPDATE ftsproducts SET barcode = ?, name = ?, description = ? WHERE product_id = ?";

		String DELETE_FTSPRODUCT_QUERY = "DELETE FROM ftsproducts WHERE product_id = ?";

		SQLiteStatement statement = null;
		SQLiteStatement deleteStatement = null;

		try {

			statement = dbw.compileStatement(UPDATE_FTSPRODUCT_QUERY);
			deleteStatement = dbw.compileStatement(DELETE_FTSPRODUCT_QUERY);

			dbw.beginTransactionNonExclusive();

			for (AbsProduct product : items) {
				if (product.deleted) {

					deleteStatement.bindString(1, Utils.deAccent(product.getProductId()));

					deleteStatement.execute();
					deleteStatement.clearBindings();

					// Skips the update path so a deleted product is never also bound to the update
					// statement.
					continue;
				}

				if (product.getBarcode() != null) {
					statement.bindString(1, Utils.deAccent(product.getBarcode()));
				}

				if (product.getName() != null) {
					statement.bindString(2, Utils.deAccent(product.getName()));
				}

				if (product.getDescription() != null) {
					statement.bindString(3, Utils.deAccent(product.getDescription()));
				}

				// The id goes last because it fills the fourth placeholder, the one in the WHERE
				// clause.
				statement.bindString(4, Utils.deAccent(product.getProductId()));

				statement.execute();
				statement.clearBindings();

			}

			dbw.setTransactionSuccessful();

		} catch (android.database.SQLException e) {
			throw new SQLException("update FTS Products: " + e);
		} finally {
			if (statement != null)
				statement.close();
			if (deleteStatement != null)
				deleteStatement.close();
			dbw.endTransaction();
		}

	}
}
