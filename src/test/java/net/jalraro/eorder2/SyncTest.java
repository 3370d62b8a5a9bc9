package net.jalraro.eorder2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The full sync after login stores what the server holds. */
public class SyncTest extends AppTestCase {

    @Test
    public void fullSyncStoresCustomersProductsAndPriceLists() throws Exception {
        logInWithSampleData("sync@shop.test");
        assertEquals(3, count("clients"));
        assertEquals(3, count("sales_points"));
        assertEquals(6, count("products"));
        assertEquals(1, count("pricelists"));
    }
}
