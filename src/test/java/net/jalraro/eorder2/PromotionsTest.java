package net.jalraro.eorder2;

import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.ExpandableListView;

import com.etsy.android.grid.StaggeredGridView;

import net.jalraro.eorder2.activity.ClientPromotionsActivity;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.PriceListPickingActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.activity.PromotionActivity;
import net.jalraro.eorder2.ui.widget.stickyheaderlist.CustomStickyListHeadersListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static net.jalraro.eorder2.OOSAndPriceCheckTest.map;
import static net.jalraro.eorder2.OOSAndPriceCheckTest.nextReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Promotions: which sales points get one, a customer's promotions. */
public class PromotionsTest extends AppTestCase {

    /** A sample account with a fixed-price agent promotion for SP1 and SP2, configured for SP1. */
    private Intent logInWithPromotion(String email) throws Exception {
        server.createAccount(email, PASSWORD, "Shop");
        server.createSampleData(email);
        server.put(email, "promotions", map("promoid", "PR1", "description", "Summer juices",
                "pricelistid", Collections.singletonList("PL1"), "promotype", 4, "goodact", 0,
                "datefrom", "2020-01-01T00:00:00Z", "dateto", "2099-12-31T00:00:00Z", "priority", 1,
                "salespoint", Arrays.asList("SP1", "SP2"),
                "promoproduct", Collections.singletonList(map("promotionid", "PR1", "productid", "P2", "fixprice", 1.19)),
                "confsalespoint", Collections.singletonList(map("salespointid", "SP1", "shopprice", 1.19))));
        return logIn(email, PASSWORD);
    }

    @Test
    public void promotionSalesPointsAreChangedAndSent() throws Exception {
        Intent menuIntent = logInWithPromotion("promo@shop.test");
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        menu.onDrawerMenuItemClicked(7);
        final ListView promotions = (ListView) ProductCatalogTest.waitForView(menu, R.id.lv_promotions, ListView.class);
        waitFor("the promotions", new Callable<Boolean>() {
            public Boolean call() {
                return promotions.getAdapter() != null && promotions.getAdapter().getCount() == 1;
            }
        });
        promotions.getAdapter().getView(0, null, promotions).performClick();
        Intent promotionIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), promotionIntent.getComponent().getClassName());
        assertEquals("PR1", promotionIntent.getStringExtra("promotionid"));

        ActivityController<PromotionActivity> controller = Robolectric.buildActivity(PromotionActivity.class, promotionIntent).setup();
        final PromotionActivity promotion = controller.get();
        final CustomStickyListHeadersListView list = (CustomStickyListHeadersListView) promotion.findViewById(R.id.lv_list);
        waitFor("the promotion", new Callable<Boolean>() {
            public Boolean call() {
                return rowNamed(list, "Green Market") != null;
            }
        });
        assertEquals("Summer juices", promotion.getTitle().toString());
        CheckBox sp2 = (CheckBox) rowNamed(list, "Green Market").findViewById(R.id.check_box);
        sp2.performClick();
        int before = server.received("promotions").size();
        shadowOf(promotion).clickMenuItem(R.id.menu_item_send);

        Map<String, Object> sent = nextReceived("promotions", before);
        List<Map<String, Object>> confs = (List<Map<String, Object>>) sent.get("confsalespoint");
        assertEquals(2, confs.size());
    }

    /** A discount promotion: the discount typed for a sales point and confirmed with Enter is sent. */
    @Test
    public void typedSalesPointDiscountIsSent() throws Exception {
        server.createAccount("discount@shop.test", PASSWORD, "Shop");
        server.createSampleData("discount@shop.test");
        server.put("discount@shop.test", "promotions", map("promoid", "PR2", "description", "Autumn discount",
                "pricelistid", Collections.singletonList("PL1"), "promotype", 2, "discount", 20, "goodact", 0,
                "datefrom", "2020-01-01T00:00:00Z", "dateto", "2099-12-31T00:00:00Z", "priority", 1,
                "salespoint", Arrays.asList("SP1", "SP2")));
        logIn("discount@shop.test", PASSWORD);
        Intent promotionIntent = new Intent(app, PromotionActivity.class).putExtra("promotionid", "PR2");
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, promotionIntent).setup().get();
        final CustomStickyListHeadersListView list = (CustomStickyListHeadersListView) promotion.findViewById(R.id.lv_list);
        waitFor("the promotion", new Callable<Boolean>() {
            public Boolean call() {
                return rowNamed(list, "Green Market") != null;
            }
        });
        EditText discount = (EditText) rowNamed(list, "Green Market").findViewById(R.id.discount);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, discount.getInputType());
        discount.setText("7.5");
        shadowOf(Looper.getMainLooper()).idle();
        discount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        int before = server.received("promotions").size();
        shadowOf(promotion).clickMenuItem(R.id.menu_item_send);

        Map<String, Object> sent = nextReceived("promotions", before);
        Object sentDiscount = null;
        for (Map<String, Object> conf : (List<Map<String, Object>>) sent.get("confsalespoint")) {
            if ("SP2".equals(conf.get("salespointid"))) {
                sentDiscount = conf.get("discount");
            }
        }
        assertEquals("7.5", String.valueOf(sentDiscount));
    }

    @Test
    public void customerPromotionsOpenTheirProductsAndRefuseAnEmptyShare() throws Exception {
        logInWithPromotion("clientpromo@shop.test");
        Intent pickIntent = new Intent(app, PriceListPickingActivity.class);
        pickIntent.putExtra("salespointid", "SP1");
        pickIntent.putExtra("startclientpromotionsfragment", true);
        final PriceListPickingActivity picking = Robolectric.buildActivity(PriceListPickingActivity.class, pickIntent).setup().get();
        // the customer has one price list: it is picked without asking
        waitFor("the price list", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(picking).peekNextStartedActivity() != null;
            }
        });
        assertTrue(picking.isFinishing());
        Intent promotionsIntent = shadowOf(picking).getNextStartedActivity();
        assertEquals(ClientPromotionsActivity.class.getName(), promotionsIntent.getComponent().getClassName());
        assertEquals("PL1", promotionsIntent.getStringExtra("pricelistid"));

        ClientPromotionsActivity promotions = Robolectric.buildActivity(ClientPromotionsActivity.class, promotionsIntent).setup().get();
        final ListView list = (ListView) promotions.findViewById(R.id.list);
        waitFor("the customer's promotions", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        list.getAdapter().getView(0, null, list).performClick();
        Intent productsIntent = shadowOf(promotions).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), productsIntent.getComponent().getClassName());
        assertEquals("PR1", productsIntent.getStringExtra("promotionid"));
        ProductsListActivity products = Robolectric.buildActivity(ProductsListActivity.class, productsIntent).setup().get();
        final StaggeredGridView productList = (StaggeredGridView) products.findViewById(R.id.list);
        waitFor("the promoted products", new Callable<Boolean>() {
            public Boolean call() {
                return productList.getAdapter() != null && productList.getAdapter().getCount() == 1;
            }
        });

        // share with nothing selected
        shadowOf(promotions).clickMenuItem(R.id.share);
        View accept = promotions.getWindow().getDecorView().findViewById(R.id.accept);
        accept.performClick();
        assertEquals(app.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
    }

    /** The list row whose name reads so, or null. */
    static View rowNamed(CustomStickyListHeadersListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView nameView = (TextView) row.findViewById(R.id.name);
            if (nameView != null && name.equals(nameView.getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
