package net.jalraro.eorder2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import android.widget.SearchView;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;

import net.jalraro.eorder2.activity.BarcodeScanningActivity;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.ProductDetailsActivity;
import net.jalraro.eorder2.activity.ProductModifyActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.tool.BarcodeScanner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.Callable;

import static net.jalraro.eorder2.OOSAndPriceCheckTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product catalog, creating and editing a product, sharing a price list. */
public class ProductCatalogTest extends AppTestCase {

    @Test
    public void catalogShowsCategoriesProductsSearchBarcodeAndDetails() throws Exception {
        String email = "catalog@shop.test";
        server.createAccount(email, PASSWORD, "Shop");
        server.createSampleData(email);
        server.put(email, "products", map("productid", "P2", "name", "Orange juice 1 l", "barcode", "4770000000011",
                "brand", "Sample", "category", java.util.Collections.singletonList("CAT1"), "unit", "pcs", "vatpercent", 21,
                "packsize", 1, "imageurl", server.baseUrl() + "files/p2.jpg"));
        server.accountOf(email).settings.put("enablewebinfo", 1);
        Intent menuIntent = logIn(email, PASSWORD);
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        menu.onDrawerMenuItemClicked(6);

        // the category tree of the only price list
        final ListView categories = (ListView) waitForView(menu, R.id.list, ListView.class);
        waitFor("the categories", new Callable<Boolean>() {
            public Boolean call() {
                return categories.getAdapter() != null && categories.getAdapter().getCount() >= 2;
            }
        });
        ListAdapter categoryAdapter = categories.getAdapter();
        View drinks = categoryAdapter.getView(0, null, categories);
        drinks.performClick();
        Intent productsIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), productsIntent.getComponent().getClassName());
        final ProductsListActivity products = Robolectric.buildActivity(ProductsListActivity.class, productsIntent).setup().get();
        final StaggeredGridView list = (StaggeredGridView) products.findViewById(R.id.list);
        waitFor("the drinks", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 3;
            }
        });

        // search in the product list
        SearchView search = (SearchView) products.findViewById(R.id.sv_search);
        search.requestFocus();
        search.setQuery("juice", true);
        waitFor("the juices", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });

        // barcode search from the category tree: the scanner hands back P2's barcode
        menu.findViewById(R.id.iv_barcode).performClick();
        Intent scan = shadowOf(menu).getNextStartedActivity();
        assertEquals(BarcodeScanningActivity.class.getName(), scan.getComponent().getClassName());
        Intent scanned = new Intent().putExtra("content", "4770000000011").putExtra("content_format", "EAN_13");
        // the fragment that started the scanner gets its result (request 852)
        menu.getSupportFragmentManager().findFragmentByTag("cat_frag_tag").onActivityResult(BarcodeScanner.REQUEST_CODE, Activity.RESULT_OK, scanned);
        Intent detailsIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        assertEquals("P2", detailsIntent.getStringExtra("productId"));

        final ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, detailsIntent).setup().get();
        waitForBackgroundWork();
        View brand = findView(details.getWindow().getDecorView(), new java.util.function.Predicate<View>() {
            public boolean test(View v) {
                return v.getId() == R.id.label && details.getString(R.string.brand).equals(((TextView) v).getText().toString());
            }
        });
        assertEquals("Sample", ((TextView) ((View) brand.getParent()).findViewById(R.id.text)).getText().toString());
        final View image = details.findViewById(R.id.iv_image);
        waitFor("the product image", new Callable<Boolean>() {
            public Boolean call() {
                return image.getVisibility() == View.VISIBLE;
            }
        });
        image.performClick();
        Intent imageIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), imageIntent.getComponent().getClassName());
        Robolectric.buildActivity(ImageViewActivity.class, imageIntent).setup();
        assertTrue(shadowOf(details).clickMenuItem(R.id.open_web));
        assertTrue(CustomersTest.webPage((android.webkit.WebView) details.findViewById(R.id.web_product_info)).contains("Orange juice 1 l"));
    }

    @Test
    public void productIsCreatedThenEditedAndSent() throws Exception {
        logInWithSampleData("newproduct@shop.test");
        int posted = server.received("products").size();
        Intent create = new Intent(app, ProductModifyActivity.class);
        create.putExtra("price_list_id", "PL1");
        create.putExtra("category_id", "CAT1");
        ProductModifyActivity creating = Robolectric.buildActivity(ProductModifyActivity.class, create).setup().get();
        waitForBackgroundWork();
        ((EditText) creating.findViewById(R.id.product_code)).setText("P7");
        ((EditText) creating.findViewById(R.id.name)).setText("Lemonade 1 l");
        ((EditText) creating.findViewById(R.id.price)).setText("0.99");
        shadowOf(creating).clickMenuItem(R.id.commit);
        Map<String, Object> sent = OOSAndPriceCheckTest.nextReceived("products", posted);
        assertEquals("Lemonade 1 l", sent.get("name"));
        waitForBackgroundWork();
        assertEquals(7, count("products"));

        Intent edit = new Intent(app, ProductModifyActivity.class);
        edit.putExtra("price_list_id", "PL1");
        edit.putExtra("product_id_to_edit", String.valueOf(sent.get("productid")));
        final ProductModifyActivity editing = Robolectric.buildActivity(ProductModifyActivity.class, edit).setup().get();
        waitFor("the product to edit", new Callable<Boolean>() {
            public Boolean call() {
                return ((EditText) editing.findViewById(R.id.name)).getText().length() > 0;
            }
        });
        ((EditText) editing.findViewById(R.id.name)).setText("Lemonade 1.5 l");
        shadowOf(editing).clickMenuItem(R.id.commit);
        Map<String, Object> updated = OOSAndPriceCheckTest.nextReceived("products", posted + 1);
        assertEquals("Lemonade 1.5 l", updated.get("name"));
    }

    @Test
    public void productWithoutNameOrWithAWordForPriceIsRefused() throws Exception {
        logInWithSampleData("badproduct@shop.test");
        Intent create = new Intent(app, ProductModifyActivity.class);
        create.putExtra("price_list_id", "PL1");
        ProductModifyActivity creating = Robolectric.buildActivity(ProductModifyActivity.class, create).setup().get();
        waitForBackgroundWork();
        ((EditText) creating.findViewById(R.id.product_code)).setText("P8");
        ((EditText) creating.findViewById(R.id.price)).setText("cheap");
        shadowOf(creating).clickMenuItem(R.id.commit);
        waitForBackgroundWork();
        assertEquals(app.getString(R.string.field_cannot_be_empty), String.valueOf(((EditText) creating.findViewById(R.id.name)).getError()));
        assertEquals(app.getString(R.string.invalid_value), String.valueOf(((EditText) creating.findViewById(R.id.price)).getError()));
        assertEquals(6, count("products"));
    }

    @Test
    public void productsWithNewPricesAreSharedAsTemplateWhichIsThenDeleted() throws Exception {
        String email = "share@shop.test";
        logInWithSampleData(email);
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)).setup().get();
        menu.onDrawerMenuItemClicked(6);
        final ListView categories = (ListView) waitForView(menu, R.id.list, ListView.class);
        waitFor("the categories", new Callable<Boolean>() {
            public Boolean call() {
                return categories.getAdapter() != null && categories.getAdapter().getCount() >= 2;
            }
        });
        waitForBackgroundWork();

        // share mode: tick the first category, open it and give its first product a new price
        shadowOf(menu).clickMenuItem(R.id.share);
        shadowOf(categories).populateItems();
        View category = categories.getChildAt(0);
        category.findViewById(R.id.check_box).performClick();
        category.performLongClick();
        Intent productsIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(true, productsIntent.getBooleanExtra("in_share_mode", false));
        final ProductsListActivity products = Robolectric.buildActivity(ProductsListActivity.class, productsIntent).setup().get();
        final StaggeredGridView list = (StaggeredGridView) products.findViewById(R.id.list);
        waitFor("the products", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        EditText newPrice = (EditText) row.findViewById(R.id.price_edit_text);
        newPrice.setText("0.79");
        newPrice.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        products.onBackPressed();
        shadowOf(menu).receiveResult(productsIntent, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());

        // accept, name the template and send to a customer
        View accept = menu.getWindow().getDecorView().findViewById(R.id.accept);
        accept.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.DialogFragment share = (android.app.DialogFragment) menu.getFragmentManager().findFragmentByTag("share_price_list_dialog");
        android.app.Dialog dialog = share.getDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("buyer@client.test");
        ((EditText) dialog.findViewById(R.id.template_name)).setText("Spring prices");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Map<String, Object> template = OOSAndPriceCheckTest.nextReceived("sharedpricelisttemplates", 0);
        Map<String, Object> shared = OOSAndPriceCheckTest.nextReceived("sharedpricelists", 0);
        assertEquals("Spring prices", template.get("title"));
        assertEquals("buyer@client.test", shared.get("email"));
        assertEquals(java.util.Collections.singletonList(map("productid", "P1", "price", 0.79)), shared.get("newproductprices"));
        assertEquals(1, count("pricelisttemplate"));

        // the new template, chosen in the templates spinner, is removed there
        android.widget.Spinner templates = (android.widget.Spinner) menu.findViewById(R.id.templates);
        View templateRow = templates.getAdapter().getDropDownView(templates.getAdapter().getCount() - 1, null, templates);
        assertEquals("Spring prices", ((android.widget.TextView) templateRow.findViewById(R.id.atv_text)).getText().toString());
        templateRow.findViewById(R.id.remove).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Map<String, Object> deleted = OOSAndPriceCheckTest.nextReceived("sharedpricelisttemplates", 1);
        assertEquals("sharedpricelisttemplates/" + template.get("sharedpricelisttemplateid"), deleted.get("path"));
        assertEquals(0, count("pricelisttemplate"));
    }

    /** A new price for P1 given after one for P11 is shared beside it, not over it. */
    @Test
    public void sharedPricesOfSimilarProductIdsAreKeptApart() throws Exception {
        String email = "share-similar@shop.test";
        int before = server.received("sharedpricelists").size();
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.put(email, "products", map("productid", "P11", "name", "Mineral water 1.5 l", "barcode", "4770000000099",
                "brand", "Sample", "category", java.util.Collections.singletonList("CAT1"), "unit", "pcs", "vatpercent", 21, "packsize", 1));
        server.put(email, "pricelistproducts", map("pricelistid", "PL1", "productid", "P11", "minorderqnty", 1, "checkstock", 0, "warehouseid", "W1"));
        server.put(email, "prices", map("productid", "P11", "pricelistid", "PL1", "sellqnty", 1, "price", 0.99));
        logIn(email, PASSWORD);
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)).setup().get();
        menu.onDrawerMenuItemClicked(6);
        final ListView categories = (ListView) waitForView(menu, R.id.list, ListView.class);
        waitFor("the categories", new Callable<Boolean>() {
            public Boolean call() {
                return categories.getAdapter() != null && categories.getAdapter().getCount() >= 2;
            }
        });
        waitForBackgroundWork();

        shadowOf(menu).clickMenuItem(R.id.share);
        shadowOf(categories).populateItems();
        View category = categories.getChildAt(0);
        category.findViewById(R.id.check_box).performClick();
        category.performLongClick();
        Intent productsIntent = shadowOf(menu).getNextStartedActivity();
        final ProductsListActivity products = Robolectric.buildActivity(ProductsListActivity.class, productsIntent).setup().get();
        final StaggeredGridView list = (StaggeredGridView) products.findViewById(R.id.list);
        waitFor("the products", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 3;
            }
        });
        for (String[] newPrice : new String[][] {{"P11", "0.89"}, {"P1", "0.49"}}) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object product = list.getAdapter().getItem(i);
                if (product instanceof net.jalraro.eorder2.entity.data.Product
                        && newPrice[0].equals(((net.jalraro.eorder2.entity.data.Product) product).getProductId())) {
                    EditText price = (EditText) list.getAdapter().getView(i, null, list).findViewById(R.id.price_edit_text);
                    price.setText(newPrice[1]);
                    price.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
                }
            }
        }
        products.onBackPressed();
        shadowOf(menu).receiveResult(productsIntent, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());

        menu.getWindow().getDecorView().findViewById(R.id.accept).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ((android.app.DialogFragment) menu.getFragmentManager().findFragmentByTag("share_price_list_dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("buyer@client.test");
        ((EditText) dialog.findViewById(R.id.template_name)).setText("Water prices");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Map<String, Object> shared = OOSAndPriceCheckTest.nextReceived("sharedpricelists", before);
        assertEquals(java.util.Arrays.asList(map("productid", "P11", "price", 0.89), map("productid", "P1", "price", 0.49)),
                shared.get("newproductprices"));
    }

    /** Waits until the activity shows a view of this id and type. */
    static View waitForView(final Activity activity, final int id, final Class<?> type) throws Exception {
        waitFor("view " + activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(activity.findViewById(id));
            }
        });
        return activity.findViewById(id);
    }
}
