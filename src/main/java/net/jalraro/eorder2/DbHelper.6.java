package net.jalraro.eorder2;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.util.DataBaseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbHelper extends SQLiteOpenHelper {

	// Moves the single image location columns into a JSON array column "img_locations"
	private void update87(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.i("eorder", "update 87");
		// Every step below runs in one transaction. If any statement throws,
		// setTransactionSuccessful is never reached, and endTransaction rolls back the new columns
		// and rewritten rows together.
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "photo_meta_data", "img_locations", "TEXT");

			Cursor photoCursor = db.rawQuery("SELECT photo_meta_data_id, abs_img_location, img_url FROM photo_meta_data", null);
			try {
				if (photoCursor.moveToFirst()) {
					do {
						// Every photo row is rewritten, even one with neither location.
						long photoId = photoCursor.getLong(0);
						String absLocation = photoCursor.getString(1);
						String urlLocation = photoCursor.getString(2);
						JSONArray array = new JSONArray();
						JSONObject object = new JSONObject();
						// org.json drops a key whose value is put as null. So a row with only a
						// path yields [{"absloc":"/x.jpg"}], and a row with neither yields [{}].
						// If a put throws, array.put is skipped and the row is given "[]".
						try {
							object.put("absloc", absLocation);
							object.put("urlloc", urlLocation);
							array.put(object);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// execSQL bind arguments are strings here, so the long id is turned into
						// text first.
						db.execSQL("UPDATE photo_meta_data SET img_locations = ? WHERE photo_meta_data_id = ?", new String[] { array.toString(), "" + photoId });
					} while (photoCursor.moveToNext());
				}
			} finally {
				// Closed in finally so the cursor is released even when an UPDATE inside the loop
				// throws.
				photoCursor.close();
			}
			DataBaseUtils.addColumnIfNotExist(db, "client_photo_documents", "last_sent_img_position", "INTEGER");
			// Only rows already flagged as sent get position 1; other rows are not touched by this
			// statement.
			db.execSQL("UPDATE client_photo_documents SET last_sent_img_position = 1 WHERE is_photo_sent = 1");

			DataBaseUtils.addColumnIfNotExist(db, "document_details", "img_locations", "TEXT");
			// Only CLIENT_PHOTO documents are converted; other document types never get a value in
			// img_locations from this step.
			Cursor documentCursor = db.rawQuery("SELECT document_id, img_location, img_url FROM document_details WHERE document_type = ?", new String[] { DocumentType.CLIENT_PHOTO.name() });
			try {
				if (documentCursor.moveToFirst()) {
					do {
						String documentId = documentCursor.getString(0);
						String absLocation = documentCursor.getString(1);
						String urlLocation = documentCursor.getString(2);
						// Unlike the photo loop above, rows with both locations null are skipped
						// and get no img_locations value here.
						if (null != absLocation || null != urlLocation) {
							JSONArray array = new JSONArray();
							JSONObject object = new JSONObject();
							try {
								object.put("absloc", absLocation);
								object.put("urlloc", urlLocation);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Outside the try, so the object is added even if a put failed,
							// holding whatever keys were set before the failure.
							array.put(object);
							db.execSQL("UPDATE document_details SET img_locations = ? WHERE document_id = ?", new String[] { array.toString(), documentId });
						}
					} while (documentCursor.moveToNext());
				}
			} finally {
				documentCursor.close();
			}

			// Deleted inside the same transaction, so the 'History' entry is removed only if the
			// rewrite above commits.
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
			DataBaseUtils.addColumnIfNotExist(db, "products", "imageurl", "TEXT");
			// Existing product rows are dropped rather than given a value for the new column. The
			// `updates` delete below commits only together with this clear.
			DataBaseUtils.clearTablesIfExists(db, new String[] { "products", "ftsproducts" });
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'Product'");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update90(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 90");
		db.execSQL("CREATE INDEX IF NOT EXISTS `documentdetails_salespointid_state_idx` ON `document_details`(`salespoint_id`, `document_state`)");
	}

	private void update91(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 91");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "products", "primeprice", "NUMERIC");
			// Same pattern as update89: add the column, empty both tables and drop the 'Product'
			// entry in one transaction.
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
			db.execSQL("CREATE TABLE IF NOT EXISTS `customkpihead`(" + "`kpitype` TEXT PRIMARY KEY, " + "`name` TEXT, " + "`function` TEXT, " + "`tolerancepercent` INTEGER, "
					+ "`fordashboard` INTEGER, " + "`forsalespoint` INTEGER, " + "`isbold` INTEGER, " + "`isinversed` INTEGER, " + "`position` INTEGER" + ")");
			db.execSQL("CREATE INDEX IF NOT EXISTS `customkpihead_kpitype_forsalespoint_idx` ON `customkpihead`(`kpitype`, `forsalespoint`)");
			db.execSQL("CREATE INDEX IF NOT EXISTS `customkpihead_kpitype_fordashboard_idx` ON `customkpihead`(`kpitype`, `fordashboard`)");
			// customkpi must already exist at this point, or this CREATE INDEX throws and the
			// customkpihead table created above is rolled back too.
			db.execSQL("CREATE INDEX IF NOT EXISTS `customkpi_kpitype_periodtype_periodstart_idx` ON `customkpi`(`kpitype`, `periodtype`, `periodstart`)");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void update94(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 94");
		DataBaseUtils.addColumnIfNotExist(db, "order_product", "comment", "TEXT");
	}

	private void update95(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 95");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "promotions", "subpricelistcode", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "pricelistproducts", "subpricelistcode", "TEXT");
			// All promotion and price list product tables are emptied together with the two
			// `updates` entries below, so either all of it commits or none.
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
			// The table is emptied before the `delayed` column is added; both happen inside the
			// same transaction as the 'DivisionClient' delete.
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
		DataBaseUtils.addColumnIfNotExist(db, "orders", "sendtocreditdepartment", "INTEGER");
	}

	private void update100(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 100");
		db.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(db, "photo_meta_data", "pinned", "INTEGER");

			DataBaseUtils.addColumnIfNotExist(db, "document_details", "pinned", "INTEGER");
			// The `pinned` column must be added before this index names it, or CREATE INDEX fails
			// and the step rolls back.
			db.execSQL("CREATE INDEX IF NOT EXISTS `document_details_salespointid_pinned_document_type` ON `document_details`(`salespoint_id`, `pinned`, `document_type`)");

			DataBaseUtils.addColumnIfNotExist(db, "sales_points", "hasreminders", "INTEGER");
			// Depends on `hasreminders` having been added on the line above.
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
			// Plain CREATE TABLE throws if the table already exists. That rolls back every table,
			// column and index in this step, so the step cannot be rerun over a database that
			// already has these tables.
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

			DataBaseUtils.addColumnIfNotExist(db, "document_details", "title", "TEXT");
			DataBaseUtils.addColumnIfNotExist(db, "document_details", "closed", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "document_details", "taskuserid", "INTEGER");

			DataBaseUtils.addColumnIfNotExist(db, "sales_points", "hastasks", "INTEGER");
			DataBaseUtils.addColumnIfNotExist(db, "sales_points", "hastaskresults", "INTEGER");

			// These indexes name hastasks and hastaskresults, so they must follow the two column
			// adds above.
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
			// Relies on taskresultdocuments having been created by update102.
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
			// Relies on taskdocuments having been created by update102.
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

			// tasks and taskresults come from update102; this step fails if those tables are
			// absent.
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
			db.execSQL("CREATE TABLE `cashreceipt` (" + "`cashreceiptid` TEXT PRIMARY_KEY, " + "`divisionid` TEXT, " + "`salespointid` TEXT, " + "`sum` NUMERIC, " + "`invoices` TEXT) ");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	private void update109(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("eorder", "update 109");
		db.beginTransaction();
		try {
			// Relies on cashreceipt having been created by update108. The new column is added
			// before cashreceiptdocument is created, but both commit together.
			DataBaseUtils.addColumnIfNotExist(db, "cashreceipt", "cashreceiptdocumentnr", "TEXT");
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
			db.execSQL("CREATE TABLE `pricelisttemplate` (" + "`templateid` TEXT PRIMARY_KEY, " + "`pricelistid` TEXT, " + "`markedcategories` TEXT, " + "`private` INTEGER, "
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
			// `updates` is in this list, so every entry in it is removed in the same transaction
			// that empties the data tables.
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
			DataBaseUtils.addColumnIfNotExist(db, "stock", "warehouseid", "TEXT");
			// The index names warehouseid, so it must follow the column add above.
			db.execSQL("CREATE INDEX IF NOT EXISTS `stock_warehouseid_productid_idx` ON `stock`(`warehouseid`, `product_id`)");
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'Stock'");
			// Emptied after its 'Stock' entry is removed; both commit only together with the new
			// agentpricelist table.
			DataBaseUtils.clearTable(db, "stock");

			// Plain CREATE TABLE throws if agentpricelist already exists, which rolls back the
			// stock changes above as well.
			db.execSQL("CREATE TABLE `agentpricelist` (" + "`pricelistid` TEXT, " + "`warehouseid` TEXT)");
			db.execSQL("CREATE INDEX IF NOT EXISTS `agentpricelist_pricelistid` ON `agentpricelist`(`pricelistid`)");

			DataBaseUtils.addColumnIfNotExist(db, "pricelistproducts", "warehouseid", "TEXT");
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'PriceListProduct'");
			// Same order as for stock: add warehouseid, drop the 'PriceListProduct' entry, then
			// empty the table.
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
			DataBaseUtils.addColumnIfNotExist(db, "userturnover", "turnoverwithoutvat", "DECIMAL");
			db.execSQL("DELETE FROM `updates` WHERE `name` = 'UserTurnover'");
			// Emptied in the same transaction that adds turnoverwithoutvat and drops the
			// 'UserTurnover' entry.
			DataBaseUtils.clearTable(db, "userturnover");

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
