package net.jalraro.eorder2;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import net.jalraro.eorder2.broadcast.BackgroundSyncReceiver;
import net.jalraro.eorder2.service.DocumentsOutBoxService;
import net.jalraro.eorder2.service.locationservice.LocationRequestState;
import net.jalraro.eorder2.service.locationservice.LocationService;
import net.jalraro.eorder2.service.locationservice.LocationServiceHelper;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work the app runs by itself: location tracking and the outbox, push syncs, the hourly sync, history sales. */
public class BackgroundWorkTest extends AppTestCase {

    @Test
    public void trackedLocationsGoThroughTheOutboxToTheServer() throws Exception {
        server.createAccount("tracked@shop.test", PASSWORD, "Shop");
        server.userOf("tracked@shop.test").put("locationtrackingfrequency", 60);
        logIn("tracked@shop.test", PASSWORD);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm tracking = alarms.getNextScheduledAlarm();
        assertNotNull("the user sync starts location tracking", tracking);
        assertEquals(60000L, tracking.interval);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(LocationService.class, shadowOf(tracking.operation).getSavedIntent()).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.69);
        fix.setLongitude(25.28);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        waitFor("the outbox to be asked to start", new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(app).peekNextStartedService();
                if (next != null && !DocumentsOutBoxService.class.getName().equals(next.getComponent().getClassName())) {
                    shadowOf(app).getNextStartedService();
                }
                return next != null && DocumentsOutBoxService.class.getName().equals(next.getComponent().getClassName());
            }
        });
        ServiceController<DocumentsOutBoxService> outbox = Robolectric.buildService(DocumentsOutBoxService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            waitFor("the locations on the server", new Callable<Boolean>() {
                public Boolean call() {
                    return !server.received("locations").isEmpty();
                }
            });
        } finally {
            outbox.destroy();
            DocumentsOutBoxService.notifyToStartImmediately(app);
        }
        assertTrue(String.valueOf(server.received("locations").get(0)).contains("54.69"));
    }

    @Test
    public void locationRequestWithNoProviderEndsAsFailed() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        Intent request = new Intent(app, LocationService.class)
                .putExtra(LocationService.ARG_INSTRUCTIONS, new LocationService.Instructions("SP1", "salespoint", 15));
        Robolectric.buildService(LocationService.class, request).create().startCommand(0, 1);

        assertEquals(LocationRequestState.REQUEST_STATE_FINISHED_FAIL, new LocationServiceHelper(app).getRequestState("SP1"));
    }

    @Test
    public void pushMessageRunsItsSync() throws Exception {
        logInWithSampleData("pushed@shop.test");
        server.put("pushed@shop.test", "clients", client("C9", "Pushed Shop"));

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("synctype", "sync_full"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SyncServiceEvent finished = runSync();

        assertNotNull("the push started a sync", finished);
        assertEquals(4, count("clients"));
    }

    @Test
    public void hourlyAlarmSyncsWhileTheScreenIsOff() throws Exception {
        server.createAccount("hourly@shop.test", PASSWORD, "Shop");
        server.accountOf("hourly@shop.test").settings.put("autoupdate", 1);
        logIn("hourly@shop.test", PASSWORD);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.getScheduledAlarms().clear();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm hourly = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (BackgroundSyncReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                hourly = alarm;
            }
        }
        assertNotNull("boot sets the hourly sync alarm", hourly);
        assertEquals(3600000L, hourly.interval);

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        hourly.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull("the alarm started a sync", runSync());
    }

    @Test
    public void historySalesDatabaseIsDownloadedAndSwappedIn() throws Exception {
        File file = File.createTempFile("history", ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE history_sales (history_sale_id INTEGER PRIMARY KEY AUTOINCREMENT, salespoint_id TEXT, product_id TEXT, line_number INTEGER, order_date TEXT, invoice_date TEXT, max_date INTEGER DEFAULT 0, order_quantity TEXT, invoice_quantity TEXT, client_stock TEXT, price TEXT, pricewithtaxes TEXT)");
        db.execSQL("INSERT INTO history_sales (salespoint_id, product_id, order_date, order_quantity) VALUES ('SP1', 'P1', '2026-12-01', '5')");
        db.close();
        server.setHistorySalesDb(Files.readAllBytes(file.toPath()));

        logInWithSampleData("history@shop.test");

        HistorySalesDataBaseManager manager = app.getObjectManager().getHistorySalesDataBaseManager();
        assertTrue(manager.isDataAvailable());
        Cursor cursor = manager.getDataBase().rawQuery("SELECT order_quantity FROM history_sales WHERE product_id = 'P1'", null);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals("5", cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    private static Map<String, Object> client(String id, String name) {
        Map<String, Object> client = new LinkedHashMap<String, Object>();
        client.put("clientid", id);
        client.put("name", name);
        return client;
    }
}
