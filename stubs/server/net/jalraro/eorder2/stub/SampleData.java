package net.jalraro.eorder2.stub;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server stand-in's sample data (POST /account/sampledata.json): plain example customers,
 * a division, categories, products, a price list with prices and stock for one account.
 */
final class SampleData {

    private SampleData() {
    }

    static void create(Account account) {
        account.write("divisions", map("divisionid", "D1", "name", "Sample division",
                "producthistorylinecount", 5), false);
        account.write("pricelists", map("pricelistid", "PL1", "divisionid", "D1", "name", "Sample price list",
                "categorygroupid", "G1", "pricedecimals", 2, "shareable", 1), false);
        String[][] categories = {{"CAT1", "Drinks"}, {"CAT2", "Snacks"}};
        for (int i = 0; i < categories.length; i++) {
            account.write("categories", map("categoryid", categories[i][0], "groupid", "G1",
                    "parentcategoryid", "", "position", i + 1, "name", categories[i][1]), false);
        }
        Object[][] products = {
                {"P1", "Mineral water 0.5 l", "CAT1", 0.59},
                {"P2", "Orange juice 1 l", "CAT1", 1.49},
                {"P3", "Apple juice 1 l", "CAT1", 1.39},
                {"P4", "Potato chips 150 g", "CAT2", 1.19},
                {"P5", "Salted peanuts 200 g", "CAT2", 1.79},
                {"P6", "Chocolate bar 50 g", "CAT2", 0.89}};
        for (int i = 0; i < products.length; i++) {
            String productId = (String) products[i][0];
            account.write("products", map("productid", productId, "name", products[i][1],
                    "barcode", "47700000000" + (10 + i), "brand", "Sample", "category", Collections.singletonList(products[i][2]),
                    "unit", "pcs", "vatpercent", 21, "packsize", 1), false);
            account.write("pricelistproducts", map("pricelistid", "PL1", "productid", productId,
                    "minorderqnty", 1, "checkstock", 0, "warehouseid", "W1"), false);
            account.write("prices", map("productid", productId, "pricelistid", "PL1", "sellqnty", 1,
                    "price", products[i][3]), false);
            account.write("stock", map("productid", productId, "stock", 100, "warehouseid", "W1"), false);
        }
        String[][] customers = {
                {"C1", "Corner Shop Ltd", "Main Street 1", "Springfield"},
                {"C2", "Green Market", "Market Square 5", "Riverside"},
                {"C3", "Fresh Foods", "Station Road 12", "Hillview"}};
        for (int i = 0; i < customers.length; i++) {
            String clientId = customers[i][0];
            account.write("clients", map("clientid", clientId, "name", customers[i][1],
                    "partyidentification", "10000000" + (i + 1)), false);
            account.write("salespoints", map("salespointid", "SP" + (i + 1), "clientid", clientId,
                    "name", customers[i][1], "address", customers[i][2], "city", customers[i][3],
                    "phone", "+3700000000" + (i + 1), "email", "", "region", "", "shopchain", "",
                    "pricelists", Collections.singletonList("PL1"),
                    "salespointtypes", Collections.singletonList(map("typeid", "T1", "typename", "Shop",
                            "pricelistid", "PL1"))), false);
            account.write("divisionclients", map("clientid", clientId, "divisionid", "D1",
                    "creditlimit", 1000, "availablecredit", 1000, "blocked", 0, "delayed", 0), false);
        }
        for (Map<String, Object> user : account.list("users").live()) {
            account.write("agentpricelists", map("agentcode", user.get("agentcode"), "pricelistid", "PL1",
                    "warehouseid", "W1"), false);
        }
        account.withSampleData = true;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
