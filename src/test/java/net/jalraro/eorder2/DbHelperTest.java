package net.jalraro.eorder2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.entity.data.SmartLocation;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** DbHelper builds a new database and upgrades old ones step by step; the DAOs store into it. */
public class DbHelperTest extends AppTestCase {

    @Test
    public void newDatabaseGetsTheWholeSchema() {
        DbHelper helper = app.getObjectManager().getHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        assertTrue(helper.isDbCreated());
        assertEquals(169, db.getVersion());
        assertTrue(columns(db).get("sales_points").contains("hasexpiringtasks INTEGER"));
        assertTrue(columns(db).containsKey("oosproblem"));
    }

    @Test
    public void oldDatabasesUpgradeToTheSchemaOfANewOne() {
        Map<String, TreeSet<String>> fresh = columns(app.getObjectManager().getHelper().getWritableDatabase());
        app.getObjectManager().getHelper().close();
        for (int oldVersion = 40; oldVersion < 169; oldVersion++) {
            createAtVersion(oldVersion).close();
            DbHelper helper = new DbHelper(app.getObjectManager());
            SQLiteDatabase db = helper.getWritableDatabase();
            assertFalse(helper.isDbCreated());
            assertEquals(oldVersion, helper.getOldDbVersion());
            assertEquals("schema upgraded from " + oldVersion, fresh, columns(db));
            helper.close();
        }
    }

    @Test
    public void upgradeCarriesAnOldOrderAndReturnDocumentAlong() {
        app.getObjectManager().getHelper().close();
        SQLiteDatabase old = createAtVersion(42);
        old.execSQL("INSERT INTO order_clients (order_client_id, client_id, name, partyidentification) VALUES (1, 'C1', 'Shop', 'LT1')");
        old.execSQL("INSERT INTO order_sales_points (order_sales_point_id, salespoint_id, pricelist_id, address) VALUES (1, 'SP1', 'PL1', 'Main St 1')");
        old.execSQL("INSERT INTO order_price (order_price_id, price, sell_quantity) VALUES (1, '2.50', '1')");
        old.execSQL("INSERT INTO order_product (order_product_id, product_id, order_price_id, name, product_quantity, product_discount, total_sum, vat_percent) VALUES (1, 'P1', 1, 'Milk', '3', '0', '7.50', '21')");
        old.execSQL("INSERT INTO orders (order_id, user, unique_id, delivery, last_modified, state, order_sales_point_id, order_client_id)"
                + " VALUES (1, 'agent', 'O-1', 1700000000000, 1700000000000, 'NEW', 1, 1)");
        old.execSQL("INSERT INTO order_order_product (order_id, order_product_id) VALUES (1, 1)");
        old.execSQL("INSERT INTO return_documents (document_id, username, salespoint_id, pricelist_id, details_for_list_json, document_json)"
                + " VALUES ('R-1', 'agent', 'SP1', 'PL1', '{\"clientName\":\"Shop\",\"salesPointAddress\":\"Main St 1\","
                + "\"productsCount\":2,\"documentState\":\"DRAFT\",\"lastModifiedDate\":1700000000000}', '{}')");
        old.close();

        DbHelper helper = new DbHelper(app.getObjectManager());
        helper.getWritableDatabase();
        Order order = helper.getOrderDao().readOrder("O-1");
        assertEquals("Shop", order.getClient().getName());
        assertEquals("Main St 1", order.getSalesPoint().getAddress());
        assertEquals("PL1", order.getPriceListId());
        assertEquals(1, order.getProducts().size());
        assertEquals("Milk", order.getProducts().get(0).getName());
        assertEquals("Shop", helper.getReturnDocumentDao().readReturnDocumentColumn("R-1", "client_name"));
    }

    @Test
    public void upgradeCarriesAReturnDocumentWhoseListDetailsLackValues() {
        app.getObjectManager().getHelper().close();
        SQLiteDatabase old = createAtVersion(42);
        old.execSQL("INSERT INTO return_documents (document_id, username, salespoint_id, pricelist_id, details_for_list_json, document_json)"
                + " VALUES ('R-2', 'agent', 'SP1', 'PL1', '{\"documentState\":\"DRAFT\",\"lastModifiedDate\":1700000000000}', '{}')");
        old.close();

        DbHelper helper = new DbHelper(app.getObjectManager());
        helper.getWritableDatabase();
        assertEquals("DRAFT", helper.getReturnDocumentDao().readReturnDocumentColumn("R-2", "document_state"));
        assertEquals(null, helper.getReturnDocumentDao().readReturnDocumentColumn("R-2", "client_name"));
    }

    @Test
    public void daosWriteAndReadACustomerWithItsSalesPoint() {
        DbHelper helper = app.getObjectManager().getHelper();
        Client client = new Client();
        client.setClientId("C9");
        client.setName("Corner Shop");
        client.setPartyIdentification("LT123");
        helper.getClientDao().insertOrReplace(Collections.singletonList(client));
        SalesPoint salesPoint = new SalesPoint();
        salesPoint.setSalesPointId("SP9");
        salesPoint.setClientId("C9");
        salesPoint.setAddress("Main St 1");
        salesPoint.setLocation(new SmartLocation(54.7, 25.3));
        salesPoint.setPriceLists(Arrays.asList("PL1"));
        helper.getSalesPointDao().insertOrReplace(Collections.singletonList(salesPoint));

        Client read = helper.getClientDao().readClientBySalesPointId("SP9");
        assertEquals("Corner Shop", read.getName());
        assertEquals("LT123", read.getPartyIdentification());
        SalesPoint readPoint = helper.getSalesPointDao().readSalesPoint("SP9");
        assertEquals("C9", readPoint.getClientId());
        assertEquals("Main St 1", readPoint.getAddress());
        assertEquals(25.3, readPoint.getLocation().getLongitude(), 1e-9);
        assertEquals(1, helper.getClientDao().findClientsByName("corner").size());
    }

    /** A database file at the given version, with the schema that the steps up to it make. */
    private SQLiteDatabase createAtVersion(final int version) {
        app.deleteDatabase(DbHelper.DB_NAME);
        SQLiteOpenHelper old = new SQLiteOpenHelper(app, DbHelper.DB_NAME, null, version) {
            public void onCreate(SQLiteDatabase db) {
                new DbHelper(app.getObjectManager()).onUpgrade(db, 0, version);
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        SQLiteDatabase db = old.getWritableDatabase();
        return db;
    }

    private static Map<String, TreeSet<String>> columns(SQLiteDatabase db) {
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type IN ('table', 'index')", null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            TreeSet<String> names = new TreeSet<>();
            Cursor info = db.rawQuery("PRAGMA table_info(`" + name + "`)", null);
            while (info.moveToNext()) {
                names.add(info.getString(1) + " " + info.getString(2));
            }
            info.close();
            tables.put(name, names);
        }
        cursor.close();
        return tables;
    }
}
