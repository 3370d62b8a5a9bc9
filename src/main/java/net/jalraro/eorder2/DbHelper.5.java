package net.jalraro.eorder2;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each updateNN method runs one schema step inside its own transaction. Any exception skips
 * setTransactionSuccessful, so endTransaction rolls the whole step back, including columns it
 * already added.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Adds divisionid to document_details, orders and client_photo_documents, then fills it from
     * each document's pricelist reference. The columns are added before the indexes at 23 and 25,
     * which are built on divisionid.
     */
    private void update77(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.i("eorder","update 77");

		database.beginTransaction();
        try{
			// document_details
			DataBaseUtils.addColumnIfNotExist(database,"document_details","divisionid", "TEXT");
			database.execSQL("DROP INDEX IF EXISTS document_details_username_salespoint_id_idx");
			database.execSQL("CREATE INDEX IF NOT EXISTS `document_details_divid_userid_state_last_idx` ON " +
					"document_details (`divisionid`,`userid`, `document_state_priority`, `last_modified_date`) ");
			database.execSQL("CREATE INDEX IF NOT EXISTS `document_details_divid_spid_state_last_idx` ON " +
					"document_details (`divisionid`,`salespoint_id`, `document_state_priority`, `last_modified_date`) ");

			// orders
			DataBaseUtils.addColumnIfNotExist(database,"orders","divisionid", "TEXT");

			// client_photo_documents
			DataBaseUtils.addColumnIfNotExist(database,"client_photo_documents","divisionid", "TEXT");
			// This copy has to run before dropColumn below, which is passed pricelist_id. After
			// that call the old values can no longer be read.
			database.execSQL("UPDATE client_photo_documents SET divisionid = pricelist_id");
			DataBaseUtils.dropColumn(database,"client_photo_documents",
					new String[]{"pricelist_id"},
					new DataBaseUtils.TableCreator() {
						@Override
						public void createTable(SQLiteDatabase db, String tableName) {
							// The table definition given here has divisionid and no pricelist_id.
							// The SELECT at 48 reads divisionid from it.
							db.execSQL("CREATE TABLE IF NOT EXISTS `client_photo_documents` (`document_id` TEXT PRIMARY KEY, " +
									"`divisionid` TEXT, `salespoint_id` TEXT, `photo_metadata_id` INTEGER, `document_state` TEXT, " +
									"`is_photo_sent` INTEGER, `sent_photo_url` TEXT)");
						}
					}
			);
			database.execSQL("CREATE INDEX IF NOT EXISTS `client_photo_documents_photo_metadata_id_idx` ON " +
					" client_photo_documents (photo_metadata_id)");

			// Photo documents pass their stored value to document_details unchanged. The loops
			// below instead map a pricelist id to that pricelist's activity_id.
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
						// If no pricelist row matches, the subquery yields NULL and divisionid is
						// set to NULL. For example, pricelistid 'P1' with a pricelists row (P1,
						// activity_id 'A7') gives divisionid 'A7'.
						database.execSQL("UPDATE orders SET divisionid = (SELECT activity_id FROM pricelists WHERE pricelist_id = ?) WHERE unique_id = ?",
								new String[] {pid, id});
						database.execSQL("UPDATE document_details SET divisionid = (SELECT activity_id FROM pricelists WHERE pricelist_id = ?) WHERE document_id = ?",
								new String[] {pid, id});
					}while(c.moveToNext());
				}
			}finally {
				c.close();
			}

			// This method does not add divisionid to survey_documents, so the UPDATE at 84 expects
			// that column to exist already.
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

			// For return documents the pricelist id comes from relations_holder_json.priceListId
			// inside document_json. Rows whose JSON fails to parse or lacks the key keep their
			// current divisionid.
			c = database.rawQuery("SELECT document_id, document_json FROM return_documents", null);
			try{
				if(c.moveToFirst()){
					do{
						String id = c.getString(0);
						String doc = c.getString(1);
						String plid = null;
						// The JSONException is caught for each row, so one malformed document does
						// not end the loop or roll back the migration.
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

            // Revaluation documents keep the pricelist id under relations_link_holder, not
            // relations_holder_json.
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

            // This must stay the last statement in the try block. Anything that throws before it
            // undoes every change made by update77.
            database.setTransactionSuccessful();
        } finally{
			database.endTransaction();
		}
    }

    /**
     * Fills the new form_id column from the "formid" key in each survey's form JSON. Surveys
     * without that key keep a null form_id.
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

	private void update79(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 79");

		database.beginTransaction();
		try {
			DataBaseUtils.clearTablesIfExists(database, new String[]{"catalogs", "catalog_products"});
			database.execSQL("DELETE FROM `updates` WHERE `name` = 'Catalog'");
			// The column is added after the tables are cleared, so no existing catalog row is left
			// with an empty clientid.
			DataBaseUtils.addColumnIfNotExist(database,"catalogs","clientid","TEXT");

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

	private void update80(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 80");

		database.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(database,"forms", "divisionid", "TEXT");
			database.execSQL("CREATE INDEX IF NOT EXISTS `forms_divisionid_idx` ON " +
					" forms (`divisionid`)");

			// forms is emptied right after gaining divisionid, so no stored form row keeps a null
			// division.
			DataBaseUtils.clearTableIfExists(database, "forms");
			database.execSQL("DELETE FROM `updates` WHERE `name` = 'Form'");

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

    /**
     * Renames activity and channel data to division. activities becomes division, clientschannels
     * becomes division_client, and pricelists and tags get divisionid.
     */
    private void update81(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.i("eorder","update 81");

		database.beginTransaction();
		try {
			DataBaseUtils.addColumnIfNotExist(database,"pricelists", "divisionid", "TEXT");
			// This copy runs before the drop so that each pricelist keeps its activity id as
			// divisionid.
			database.execSQL("UPDATE pricelists SET divisionid = activity_id");
			DataBaseUtils.dropColumn(database,"pricelists",
					new String[]{"activity_id", "channel_id"},
					new DataBaseUtils.TableCreator() {
						@Override
						public void createTable(SQLiteDatabase db, String tableName) {
							// SQLite index names are unique across the schema. Both indexes are
							// dropped first because the plain CREATE INDEX at 245 would fail if
							// the old name still existed.
							DataBaseUtils.dropIndexIfExists(db,"pricelists_category_group_id_idx");
							DataBaseUtils.dropIndexIfExists(db,"pricelists_channel_id_idx");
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
			// The rename comes after the rebuild. The indexes at 267 and 268 are created on the
			// new name with plain CREATE INDEX, so those names must not exist yet.
			DataBaseUtils.renameTable(database,"clientschannels","division_client");
			database.execSQL("CREATE INDEX `division_client_client_id_idx` ON `division_client` ( `client_id` )");
			database.execSQL("CREATE INDEX `division_client_divisionid_idx` ON `division_client` ( `divisionid` )");

			DataBaseUtils.addColumnIfNotExist(database,"activities", "divisionid", "TEXT");
			database.execSQL("UPDATE activities SET divisionid = activity_id");

			DataBaseUtils.addColumnIfNotExist(database,"activities", "name", "TEXT");
			// activity_name is copied to name before dropColumn removes activity_name.
			database.execSQL("UPDATE activities SET name = activity_name");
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

			// Same key move as above, from the ClientChannel key to the DivisionClient key.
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

	private void update82(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 82");

		database.beginTransaction();
		try {
			// The new index leads with pricelist_id, so it can serve lookups by pricelist_id
			// alone. That is why it is created before the single-column index is dropped.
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
			database.execSQL("DELETE FROM `updates` WHERE `name` = 'SalesPoint'");

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

	private void update84(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 84");

		database.beginTransaction();
		try {
			database.execSQL("CREATE TABLE `customkpi` (`customkpiid` TEXT PRIMARY KEY, " +
					"`kpitype` TEXT, `divisionid` TEXT, `salespointid` TEXT, " +
					"`periodtype` INTEGER, `periodstart` INTEGER, `value` NUMERIC)");
			// kpi is dropped in the same transaction that creates customkpi, so either both
			// changes apply or neither does.
			DataBaseUtils.dropTable(database,"kpi");

			database.execSQL("CREATE TABLE `userturnover` (`userturnoverid` TEXT PRIMARY KEY, " +
					"`divisionid` TEXT, `channelid` TEXT, `date` INTEGER, `turnover` NUMERIC, `updated` INTEGER)");

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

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

	private void update86(SQLiteDatabase database, int oldVersion, int newVersion){
		Log.i("eorder","update 86");

		database.beginTransaction();
		try {
			database.execSQL("DELETE FROM `updates` WHERE `name` = 'Catalog'");
			// The catalog tables are emptied here together with their 'Catalog' entry in updates.
			DataBaseUtils.clearTablesIfExists(database, new String[]{"catalogs", "catalog_products"});

			database.setTransactionSuccessful();
		}finally {
			database.endTransaction();
		}
	}

}
