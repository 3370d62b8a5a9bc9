package net.jalraro.eorder2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Adds filter and flag columns to price lists and catalogs. All steps run in one transaction,
	 * so a failure leaves both tables as they were.
	 */
	private void update46(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 46");

		db.beginTransaction();

		try {
			DataBaseUtils.clearTable(db, "pricelists");
			DataBaseUtils.addColumnIfNotExist(db, "pricelists", "default_catalog_filter_operator", "TEXT");
			// Removing the PriceList entry from updates pairs with clearing pricelists, so the
			// emptied table is loaded again.
			db.execSQL("DELETE FROM updates WHERE name = 'PriceList'");

			DataBaseUtils.clearTable(db, "catalogs");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "filter_operator", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "is_promo", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "is_recommended", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "is_bold", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "catalogs", "is_logo", "INTEGER");
			// Same pairing for catalogs: the cleared table would otherwise not be reloaded.
			db.execSQL("DELETE FROM updates WHERE name = 'Catalog'");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds is_background to catalogs and resets both catalog tables in one transaction.
	 */
	private void update47(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 47");

		db.beginTransaction();

		try {
			DataBaseUtils.clearTable(db, "catalogs");
			DataBaseUtils.clearTable(db, "catalog_products");

			DataBaseUtils.addColumnIfNotExist(db, "catalogs",
					"is_background", "INTEGER");

			// Catalog rows are cleared again so the new is_background column gets filled on
			// reload.
			db.execSQL("DELETE FROM updates WHERE name = 'Catalog'");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds an index on product barcode. It runs outside a transaction, as a single statement.
	 */
	private void update48(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 48");
		db.execSQL("CREATE INDEX `products_barcode_idx` ON `products` (`barcode`)");
	}

	/**
	 * Moves return document summaries out of details_for_list_json into their own columns. It then
	 * fills address and client name for revaluation documents and for orders. Everything is one
	 * transaction: any failure rolls back the whole step.
	 */
	@SuppressWarnings("unchecked")
	private void update49(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 49");

		db.beginTransaction();

		try {
			final List<HashMap> documentsParams;

			DataBaseUtils.addColumnIfNotExist(db, "return_documents", "client_name", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "return_documents", "sp_address",
					"TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "return_documents",
					"products_count", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "return_documents",
					"document_state", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "return_documents",
					"last_modified", "INTEGER");

			db.execSQL("CREATE INDEX `return_documents_username_salespoint_id_idx` ON `return_documents` (`username`,`salespoint_id`)");

			// Переносим данные из details_for_list_json в отдельные колонки
			documentsParams = new ArrayList<>();
			// Reads every return document into memory first, so the table is not rewritten while
			// the cursor is still open.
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

						// If a row's JSON fails to parse, that row is skipped. It stays in the
						// table without values for the new columns.
						try {
							detailsForListItem = Utils.getObjectMapper().readValue(detailsForListJson, HashMap.class);
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (detailsForListItem != null) {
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

			// Rows are written back through insert-or-replace keyed on document_id. Each parsed
			// document's row is rewritten with its five original columns plus the five values
			// taken from its JSON.
			final SQLiteStatement statement = DataBaseUtils.makeInsertOrReplaceStatement(db,
					"return_documents", new String[]{"document_id",
					"username", "salespoint_id", "pricelist_id",
					"document_json", "client_name",
					"sp_address", "products_count",
					"document_state", "last_modified"});

			// Bind positions 1 to 10 follow the column array passed to the statement above, so
			// both must change together. The JSON keys are camelCase, unlike the snake_case keys
			// added from the cursor.
			for (HashMap tasl : documentsParams) {
				statement.clearBindings();
				statement.bindString(1, (String) tasl.get("document_id"));
				statement.bindString(2, (String) tasl.get("username"));
				statement.bindString(3, (String) tasl.get("salespoint_id"));
				statement.bindString(4, (String) tasl.get("pricelist_id"));
				statement.bindString(5, (String) tasl.get("document_json"));
				statement.bindString(6, (String) tasl.get("clientName"));
				statement.bindString(7, (String) tasl.get("salesPointAddress"));
				statement.bindLong(8, (Integer) tasl.get("productsCount"));
				statement.bindString(9, (String) tasl.get("documentState"));
				statement.bindLong(10, (Long) tasl.get("lastModifiedDate"));
				statement.execute();
			}

			// Runs only after every parsed row has been written back, because
			// details_for_list_json is the sole source of the copied values. The callback's schema
			// must match the columns this method fills.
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

			db.execSQL("CREATE INDEX IF NOT EXISTS`revaluation_documents_username_salespoint_id_idx` ON `revaluation_documents` (`username`,`salespoint_id`)");

			// Only the id and sales point are needed; the rest of each row is filled by the
			// UPDATE.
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
						// Each revaluation document gets its address and client name looked up by
						// its own salespoint_id. If no sales point matches, both subqueries yield
						// NULL.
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

			DataBaseUtils.addColumnIfNotExist(db, "orders", "client_name", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "orders", "sp_address", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "orders", "salespoint_id", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "orders", "products_count", "INTEGER");

			// The new two-column index on user and salespoint_id replaces the one on user alone.
			db.execSQL("DROP INDEX IF EXISTS `orders_user_idx`");
			db.execSQL("CREATE INDEX IF NOT EXISTS `orders_user_salespoint_id_idx` ON `orders` (`user`,`salespoint_id`)");

			// LEFT JOIN on products makes an order with no products count 0 instead of vanishing.
			// The INNER JOINs mean an order without a matching order sales point or order client
			// gets no update here.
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
						// Rows whose order_id reads as 0 are skipped and left unchanged.
						if (orderCursor.getLong(order_id_col) != 0){
							String salespoint_id = orderCursor.getString(sp_kid_col);
							String address = orderCursor.getString(sp_address_col);
							// Values are bound as strings, so the count and id are turned into
							// text with string concatenation. For example, a count of 3 is bound
							// as "3".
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
	 * Adds a composite index for lookups by price list and product.
	 */
	private void update50(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 50");

		db.execSQL("CREATE INDEX IF NOT EXISTS `pricelistproducts_pricelist_id_product_id` ON `pricelistproducts` (`pricelist_id`,`product_id`)");
	}

	/**
	 * Creates the per-sales-point daily counter table with an index on day and count.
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
	private void update52(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 52");

		db.beginTransaction();

		try {
			// Both tables are cleared together so catalogs and their product links stay consistent
			// after the reload.
			DataBaseUtils.clearTablesIfExists(db, new String[]{
					"catalogs",
					"catalog_products",
			});

			// Dropping the Catalog entry makes the cleared catalog tables load again.
			db.execSQL("DELETE FROM updates WHERE name = 'Catalog'");

			db.execSQL("DROP INDEX IF EXISTS 'catalogs_sales_point_type_idx' ");
			db.execSQL("CREATE INDEX IF NOT EXISTS `catalogs_salespoint_id_pricelist_id_salespoint_type_idx` ON " +
					"`catalogs` (`salespoint_id`," +
					"`pricelist_id`, `sales_point_type`) ");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces the day-and-count index with one that leads with salespointid.
	 */
	private void update53(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 53");

		db.beginTransaction();

		try {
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

			// Pairs with the clearing above, so sales points and their related tables load again.
			db.execSQL("DELETE FROM updates WHERE name = 'SalesPoint'");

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
	 * Empties all downloaded reference data, including the updates table. Every entity is
	 * therefore loaded again from scratch.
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

	/**
	 * Adds offerafterpurchasedays and forces a full PriceList reload so the new column gets
	 * values.
	 */
	private void update56(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 56");
		db.beginTransaction();

		try {
			// Добавляем колонку в PriceList
			DataBaseUtils.addColumnIfNotExist(db, "pricelists", "offerafterpurchasedays", "INTEGER");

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

			// Only an existing positive counter is reset to 1, which makes the next PriceList load
			// full rather than incremental. If no PriceList row exists, or its counter is 0,
			// nothing changes.
			if (updatedInc > 0) {
				// Ставим updated_inc = 1 для PriceList для полной, а не инкрементной загрузки
				db.execSQL("UPDATE updates SET updated_inc = 1 WHERE name = ? ", new String[] {"PriceList"});
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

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

			// Same reset as in update56, repeated so the new column is filled by a full reload.
			if (updatedInc > 0) {
				// Ставим updated_inc = 1 для PriceList для полной, а не инкрементной загрузки
				db.execSQL("UPDATE updates SET updated_inc = 1 WHERE name = ? ", new String[] {"PriceList"});
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update58(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 58");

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
	 * IF NOT EXISTS makes a repeated run harmless.
	 */
	private void update59(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 59");
		db.execSQL("CREATE TABLE IF NOT EXISTS `tags" +
				"` (`name` TEXT PRIMARY KEY, `tags` TEXT)");
	}

	/**
	 * Builds a single document_details table from orders, return documents and revaluation
	 * documents. It relies on the columns added in update49.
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


			// Copies every order into document_details. unique_id becomes document_id and
			// products_count becomes sku. An order in state SENT gets priority 2; every other
			// state, including NULL, gets 1.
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

			// Return documents have no delivery date or total, so those columns stay NULL.
			// Priority uses the same SENT-gives-2 rule as orders.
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

			// Same mapping for revaluation documents, again leaving delivery_date and total_sum
			// NULL.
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

			// An index on unique_id, which document_details uses as document_id.
			db.execSQL("CREATE INDEX IF NOT EXISTS `orders_unique_id` ON orders" +
					" (`unique_id`" + ") ");

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Creates the client photo document table, indexed by its photo metadata id.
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
}
