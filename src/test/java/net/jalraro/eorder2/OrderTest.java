package net.jalraro.eorder2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import net.jalraro.eorder2.activity.CategoriesTreeActivity;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.DocumentAdditionalDetailsActivity;
import net.jalraro.eorder2.activity.DocumentDetailsActivity;
import net.jalraro.eorder2.activity.FulfilmentListActivity;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.entity.data.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static net.jalraro.eorder2.OOSAndPriceCheckTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An order made on a customer's screen, filled and sent to the server. */
public class OrderTest extends AppTestCase {

    private ActivityController<DocumentDetailsActivity> orderScreen;

    @Test
    public void createFillAndSendOrder() throws Exception {
        logInWithSampleData("order@shop.test");
        app.getSettingsPreferences().setFunctionAvailability("generate_hist_sales", true);
        Activity order = openNewOrder("SP1");
        addProduct(order, 0, 0, "3");
        addProduct(order, 1, 0, "2");
        reload(order, "5.02 "); // the total shown: (3 x 0.59 + 2 x 1.19) with 21 % VAT
        assertOrderLinesShowNoOutOfStockOrPriceField(order, 2);

        send(order);
        final String orderId = orderId(order);
        waitForSent(orderId);
        List<Object> received = received(orderId);
        assertEquals(1, received.size());
        Map<?, ?> body = (Map<?, ?>) received.get(0);
        assertEquals(orderId, body.get("orderid"));
        assertEquals("SP1", body.get("salespointid"));
        assertEquals(2, ((List<?>) body.get("lines")).size());
        waitFor("the stock decremented", new Callable<Boolean>() {
            public Boolean call() {
                return new BigDecimal("97").compareTo(app.getObjectManager().getHelper().getStockDao().readStock("PL1", "P1")) == 0;
            }
        });
        waitFor("the history written", new Callable<Boolean>() {
            public Boolean call() {
                return app.getObjectManager().getHistorySalesDataBaseManager().getHistorySalesDao().isHistorySaleExists("SP1", "P4");
            }
        });

        // the next order's product list shows the sales history in the products' rows
        addProduct(openNewOrder("SP1"), 1, 0, "1");
    }

    /** The order's header shows the customer's name and the sales point's address, each in its own field. */
    @Test
    public void orderHeaderShowsCustomerNameAndAddress() throws Exception {
        logInWithSampleData("order-header@shop.test");
        Activity order = openNewOrder("SP1");
        assertEquals("Corner Shop Ltd", ((android.widget.TextView) order.findViewById(R.id.atv_client_name)).getText().toString());
        assertTrue(((android.widget.TextView) order.findViewById(R.id.atv_sales_point_address)).getText().toString().contains("Main Street 1"));
    }

    /** A fixed-price promotion with a minimum sum is applied once the line's sum reaches it. */
    @Test
    public void promotionWithAMinimumSumIsAppliedOnceTheLineReachesIt() throws Exception {
        String email = "minsum-order@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.put(email, "promotions", map("promoid", "PR1", "description", "Water deal",
                "pricelistid", Collections.singletonList("PL1"), "promotype", 3, "goodact", 0,
                "datefrom", "2020-01-01T00:00:00Z", "dateto", "2099-12-31T00:00:00Z", "priority", 1,
                "salespoint", Collections.singletonList("SP1"),
                "promoproduct", Collections.singletonList(map("promotionid", "PR1", "productid", "P1",
                        "fixprice", 0.5, "minsum", 1))));
        server.put(email, "prices", map("productid", "P1", "pricelistid", "PL1", "sellqnty", 3, "price", 0.55));
        logIn(email, PASSWORD);
        Activity order = openNewOrder("SP1");
        addProduct(order, 0, 0, "3");
        reload(order, "1.82 "); // 3 x 0.50 instead of 3 x 0.55, with 21 % VAT
    }

    @Test
    public void orderWithoutProductsIsNotSent() throws Exception {
        logInWithSampleData("empty-order@shop.test");
        Activity order = openNewOrder("SP2");
        shadowOf(order).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.document_needs_atleast_one_product), ShadowToast.getTextOfLatestToast());
        assertTrue(received(orderId(order)).isEmpty());
    }

    /** The server's refusals open their dialogs; accepting each resends the order marked for whom it goes. */
    @Test
    public void refusedOrderIsResentToCreditDepartmentAndCallCenter() throws Exception {
        String email = "refused-order@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.accountOf(email).write("divisionclients", OOSAndPriceCheckTest.map("clientid", "C3", "divisionid", "D1", "availablecredit", 1), true);
        server.accountOf(email).write("divisionclients", OOSAndPriceCheckTest.map("clientid", "C2", "divisionid", "D1", "blocked", 1), true);
        server.accountOf(email).minOrderAmount = new BigDecimal("20");
        logIn(email, PASSWORD);
        Activity order = openNewOrder("SP3");
        addProduct(order, 0, 0, "2");
        reload(order, "1.43 ");
        send(order);
        final String orderId = orderId(order);
        acceptRefusal(orderId, app.getString(R.string.credit_limit_exceeded), 1);
        acceptRefusal(orderId, app.getString(R.string.order_to_small_amount_left_sum_dialog, "18.57"), 2);
        waitForSent(orderId);
        List<Object> received = received(orderId);
        assertEquals(3, received.size());
        assertEquals(Boolean.FALSE, ((Map<?, ?>) received.get(0)).get("sendtocreditdepartment"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) received.get(1)).get("sendtocreditdepartment"));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) received.get(1)).get("sendtocallcenter"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) received.get(2)).get("sendtocallcenter"));

        // Customer C2 is blocked: its order goes through once sent to the credit department.
        server.accountOf(email).minOrderAmount = BigDecimal.ZERO;
        Activity blocked = openNewOrder("SP2");
        addProduct(blocked, 0, 0, "2");
        reload(blocked, "1.43 ");
        send(blocked);
        final String blockedId = orderId(blocked);
        acceptRefusal(blockedId, app.getString(R.string.client_is_blocked), 1);
        waitFor("the blocked customer's order sent", new Callable<Boolean>() {
            public Boolean call() {
                return orderDao().readOrder(blockedId).getState() == Order.State.SENT;
            }
        });
        assertEquals(Boolean.TRUE, ((Map<?, ?>) received(blockedId).get(1)).get("sendtocreditdepartment"));
    }

    /** The fulfilment list sets quantities for two products through the product screen; confirming puts them into the order. */
    @Test
    public void fulfilmentListFillsOrder() throws Exception {
        String email = "fulfilment@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.accountOf(email).settings.put("enablefulfilmentwindow", 1);
        Map<String, Object> showAll = new java.util.LinkedHashMap<>();
        showAll.put("pricelistid", "PL1");
        showAll.put("fulfilmentshowallpricelistproducts", 1);
        server.accountOf(email).write("pricelists", showAll, true);
        logIn(email, PASSWORD);
        Activity order = openNewOrder("SP1");
        final View button = order.findViewById(R.id.ll_open_fulfilment_window_btn);
        assertTrue(button.isShown());
        button.performClick();
        final Activity fulfilment = start(order, FulfilmentListActivity.class);
        final ListView list = fulfilment.findViewById(R.id.fulfilment_product_list);
        waitFor("the fulfilment products", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 6
                        && shadowOf(fulfilment).getOptionsMenu().findItem(R.id.ok).isEnabled();
            }
        });
        fulfilProduct(fulfilment, list, 0, "4");
        fulfilProduct(fulfilment, list, 3, "2");

        shadowOf(fulfilment).clickMenuItem(R.id.ok);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        assertTrue(fulfilment.isFinishing());
        shadowOf(order).receiveResult(shadowOf(order).getNextStartedActivityForResult().intent,
                shadowOf(fulfilment).getResultCode(), shadowOf(fulfilment).getResultIntent());
        reload(order, "5.74 "); // (4 x 0.59 + 2 x 1.19) with 21 % VAT
        assertOrderLinesShowNoOutOfStockOrPriceField(order, 2);

        send(order);
        final String orderId = orderId(order);
        waitForSent(orderId);
        List<?> lines = (List<?>) ((Map<?, ?>) received(orderId).get(0)).get("lines");
        assertEquals(2, lines.size());
    }

    /** Additional details: a delivery date, a comment and a signature are kept and go to the server with the order. */
    @Test
    public void additionalDetailsAreSentWithOrder() throws Exception {
        String email = "details-order@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        Map<String, Object> division = new java.util.LinkedHashMap<>();
        division.put("divisionid", "D1");
        division.put("showcommentindocumentdetails", 1);
        division.put("showsignatureindocumentdetails", 1);
        server.accountOf(email).write("divisions", division, true);
        logIn(email, PASSWORD);
        Activity order = openNewOrder("SP2");
        addProduct(order, 0, 0, "1");

        shadowOf(order).clickMenuItem(R.id.additional_info);
        ActivityController<DocumentAdditionalDetailsActivity> details = Robolectric.buildActivity(
                DocumentAdditionalDetailsActivity.class, shadowOf(order).getNextStartedActivity()).setup();
        final Activity detailsScreen = details.get();
        waitFor("the details", new Callable<Boolean>() {
            public Boolean call() {
                return !detailsScreen.findViewById(R.id.pb_progress).isShown();
            }
        });
        ((EditText) detailsScreen.findViewById(R.id.et_comment)).setText("Back door, please");
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, 3);
        Date deliveryDate = net.jalraro.eorder2.util.Utils.getZeroTimeDate(day.getTime());
        detailsScreen.findViewById(R.id.calendar_container).findViewWithTag(deliveryDate).performClick();

        detailsScreen.findViewById(R.id.ll_add_signature).performClick();
        Intent request = shadowOf(detailsScreen).peekNextStartedActivityForResult().intent;
        Activity signature = start(detailsScreen, net.jalraro.eorder2.activity.SignatureActivity.class);
        View pad = signature.findViewById(R.id.signature_pad);
        long now = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 90, 80, 0));
        signature.findViewById(R.id.btn_ok).performClick();
        assertTrue(signature.isFinishing());
        details.pause();
        shadowOf(detailsScreen).receiveResult(request, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        details.resume();
        waitFor("the signature shown", new Callable<Boolean>() {
            public Boolean call() {
                return detailsScreen.findViewById(R.id.iv_signature).isShown();
            }
        });
        details.pause().stop().destroy();

        reload(order, "0.71 ");
        send(order);
        final String orderId = orderId(order);
        waitForSent(orderId);
        Map<?, ?> body = (Map<?, ?>) received(orderId).get(0);
        assertEquals("Back door, please", body.get("comment"));
        assertEquals(net.jalraro.eorder2.util.DateUtils.getNewIsoDateFormat().format(deliveryDate), body.get("deliverydate"));
        String signatureUrl = (String) body.get("signatureurl");
        assertNotNull(signatureUrl);
        assertTrue(server.uploadedPaths().toString(), !server.uploadedPaths().isEmpty());
    }

    /** Long-press an order line: edit sets its new quantity, delete removes it; the server gets what is left. */
    @Test
    public void orderLineEditedAndDeleted() throws Exception {
        logInWithSampleData("lines-order@shop.test");
        Activity order = openNewOrder("SP1");
        addProduct(order, 0, 0, "3");
        addProduct(order, 1, 0, "2");
        reload(order, "5.02 ");

        chooseOnOrderLine(order, "P1", 0); // edit
        setQuantityAndSubmit(start(order, OrderProductAddActivity.class), "5");
        reload(order, "6.45 "); // (5 x 0.59 + 2 x 1.19) with 21 % VAT
        chooseOnOrderLine(order, "P4", 1); // delete
        reload(order, "3.57 ");

        send(order);
        final String orderId = orderId(order);
        waitForSent(orderId);
        List<?> lines = (List<?>) ((Map<?, ?>) received(orderId).get(0)).get("lines");
        assertEquals(1, lines.size());
        assertEquals("P1", ((Map<?, ?>) lines.get(0)).get("productid"));
        assertEquals(0, new BigDecimal("5").compareTo(new BigDecimal(String.valueOf(((Map<?, ?>) lines.get(0)).get("quantity")))));
    }

    /** A quantity typed on the product screen stays when the screen goes off and on before OK. */
    @Test
    public void typedQuantityKeptWhenProductScreenResumes() throws Exception {
        logInWithSampleData("resumed-line@shop.test");
        Activity order = openNewOrder("SP1");
        addProduct(order, 0, 0, "3");
        reload(order, "2.14 ");

        chooseOnOrderLine(order, "P1", 0); // edit
        ActivityController<OrderProductAddActivity> add = Robolectric.buildActivity(OrderProductAddActivity.class, shadowOf(order).getNextStartedActivity()).setup();
        waitForBackgroundWork();
        EditText field = add.get().findViewById(R.id.et_quantity);
        field.requestFocus();
        field.setText("5");
        add.pause().resume();
        waitForBackgroundWork();
        shadowOf(add.get()).clickMenuItem(R.id.ok);
        reload(order, "3.57 "); // 5 x 0.59 with 21 % VAT
    }

    /** Clone reopens on a copy holding the same lines; delete removes that copy and its stock document. */
    @Test
    public void orderClonedAndCloneDeleted() throws Exception {
        logInWithSampleData("clone-order@shop.test");
        Activity order = openNewOrder("SP1");
        addProduct(order, 0, 0, "3");
        reload(order, "2.14 ");

        shadowOf(order).clickMenuItem(R.id.clone);
        assertTrue(order.isFinishing());
        Intent next = shadowOf(order).getNextStartedActivity();
        assertEquals(DocumentDetailsActivity.class.getName(), next.getComponent().getClassName());
        orderScreen = Robolectric.buildActivity(DocumentDetailsActivity.class, next).setup();
        Activity clone = orderScreen.get();
        waitForLoaded(clone);
        final String cloneId = orderId(clone);
        assertTrue(!cloneId.equals(orderId(order)));
        Order copy = orderDao().readOrder(cloneId);
        assertEquals(1, copy.getProducts().size());
        assertEquals("P1", copy.getProducts().get(0).getProductId());

        shadowOf(clone).clickMenuItem(R.id.delete);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clone.isFinishing());
        assertEquals(null, orderDao().readOrder(cloneId));
        assertEquals(null, app.getObjectManager().getHelper().getStockDocumentDao().readStockDocument(copy.getStockDocumentId()));
        assertNotNull(orderDao().readOrder(orderId(order)));
    }

    /** A sum converted to a quantity at a zero price gives zero, by the static lookup as by the instance one. */
    @Test
    public void quantityBySumAtAZeroPriceIsZero() {
        net.jalraro.eorder2.entity.data.Price price = new net.jalraro.eorder2.entity.data.Price();
        price.setPrice(BigDecimal.ZERO);
        assertEquals(BigDecimal.ZERO, price.getQuantityBySum(new BigDecimal("5")));
        assertEquals(BigDecimal.ZERO, net.jalraro.eorder2.entity.data.Price.getQuantityBySum(new BigDecimal("5"), price));
    }

    /** The order's lines show no out-of-stock buttons and no price field (those belong to other documents). */
    private static void assertOrderLinesShowNoOutOfStockOrPriceField(Activity order, int lines) {
        net.jalraro.eorder2.ui.widget.stickyheaderlist.CustomStickyListHeadersListView list = order.findViewById(R.id.lv_list);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        int checked = 0;
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position) instanceof net.jalraro.eorder2.ui.adapter.OrderDetailsAdapter.OrderDetailsAdapterOrderedProduct) {
                View line = adapter.getView(position, null, list);
                for (int id : new int[] {R.id.oos_button, R.id.oos_problem, R.id.price_edit_text}) {
                    assertEquals(View.GONE, line.findViewById(id).getVisibility());
                }
                checked++;
            }
        }
        assertEquals(lines, checked);
    }

    /** Long-press the order line of the product and pick the item of its menu (0 edit, 1 delete). */
    private void chooseOnOrderLine(Activity order, String productId, int item) {
        net.jalraro.eorder2.ui.widget.stickyheaderlist.CustomStickyListHeadersListView list = order.findViewById(R.id.lv_list);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        int position = adapter.getCount() - 1;
        while (!(adapter.getItem(position) instanceof net.jalraro.eorder2.ui.adapter.OrderDetailsAdapter.OrderDetailsAdapterOrderedProduct)
                || !productId.equals(((net.jalraro.eorder2.ui.adapter.OrderDetailsAdapter.OrderDetailsAdapterOrderedProduct) adapter.getItem(position)).getId())) {
            position--;
        }
        adapter.getView(position, null, list).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-press a fulfilment row -> the product screen in return-values mode -> quantity -> OK; its result goes back to the list. */
    private void fulfilProduct(Activity fulfilment, ListView list, int position, String quantity) throws Exception {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        Intent request = shadowOf(fulfilment).peekNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("return_values_mode", false));
        Activity add = start(fulfilment, OrderProductAddActivity.class);
        setQuantityAndSubmit(add, quantity);
        shadowOf(fulfilment).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the n-th post and the dialog showing the text, then presses its positive button. */
    private void acceptRefusal(final String orderId, final String text, final int posts) throws Exception {
        waitFor("the dialog: " + text, new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return received(orderId).size() == posts && dialog instanceof AlertDialog && dialog.isShowing()
                        && dialogText(dialog).contains(text);
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof android.widget.TextView) {
            text.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    // ---- steps a user takes ----

    /** Customer details of the sales point -> Order -> no visit -> the single price list. */
    private Activity openNewOrder(String salesPointId) throws Exception {
        Intent intent = new Intent(app, CustomerDetailsActivity.class).putExtra("salesPointId", salesPointId);
        final Activity details = Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup().get();
        waitFor("the order button", new Callable<Boolean>() {
            public Boolean call() {
                return findTagged(details.getWindow().getDecorView(), 10) != null;
            }
        });
        findTagged(details.getWindow().getDecorView(), 10).performClick();
        waitFor("the visit question", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(DocumentDetailsActivity.class.getName(), next.getComponent().getClassName());
        orderScreen = Robolectric.buildActivity(DocumentDetailsActivity.class, next).setup();
        waitForLoaded(orderScreen.get());
        return orderScreen.get();
    }

    /** Add products -> category at the tree position -> product at the list position -> quantity -> OK. */
    private void addProduct(Activity order, int categoryPosition, int productPosition, String quantity) throws Exception {
        order.findViewById(R.id.ll_open_product_window_btn).performClick();
        final Activity tree = start(order, CategoriesTreeActivity.class);
        final ListView list = tree.findViewById(R.id.list);
        waitFor("the categories", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        list.getAdapter().getView(categoryPosition, null, list).performClick();
        final Activity products = start(tree, ProductsListActivity.class);
        waitFor("the products", new Callable<Boolean>() {
            public Boolean call() {
                AdapterView<?> grid = products.findViewById(R.id.list);
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
            }
        });
        AdapterView<?> grid = products.findViewById(R.id.list);
        ((ListAdapter) grid.getAdapter()).getView(productPosition, null, grid).performClick();
        setQuantityAndSubmit(start(products, OrderProductAddActivity.class), quantity);
    }

    private void setQuantityAndSubmit(final Activity add, String quantity) throws Exception {
        waitFor("the product", new Callable<Boolean>() {
            public Boolean call() {
                View progress = add.findViewById(R.id.pb_progress);
                return progress != null && !progress.isShown();
            }
        });
        EditText field = add.findViewById(R.id.et_quantity);
        field.requestFocus();
        field.setText(quantity);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(add).clickMenuItem(R.id.ok);
        assertTrue(add.isFinishing());
    }

    /** Menu send -> confirm in the dialog. */
    private void send(Activity order) {
        shadowOf(order).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.fl_confirm_btn).performClick();
    }

    /** The order screen back in front: it reloads the order and shows its total as the title. */
    private void reload(final Activity order, final String total) throws Exception {
        orderScreen.pause().resume();
        waitFor("the total " + total, new Callable<Boolean>() {
            public Boolean call() {
                return total.equals(String.valueOf(order.getTitle()));
            }
        });
    }

    private void waitForLoaded(final Activity order) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the order", new Callable<Boolean>() {
            public Boolean call() {
                View progress = order.findViewById(R.id.pb_progress);
                return order.findViewById(R.id.ll_open_product_window_btn) != null && !progress.isShown();
            }
        });
    }

    private <T extends Activity> T start(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits until the order is stored as sent. */
    private void waitForSent(final String orderId) throws Exception {
        waitFor("the order sent", new Callable<Boolean>() {
            public Boolean call() {
                return orderDao().readOrder(orderId).getState() == Order.State.SENT;
            }
        });
    }

    /** The bodies of this order that the server received. */
    private static List<Object> received(String orderId) {
        List<Object> bodies = new java.util.ArrayList<>();
        for (Object body : server.received("orders")) {
            if (orderId.equals(((Map<?, ?>) body).get("orderid"))) {
                bodies.add(body);
            }
        }
        return bodies;
    }

    private static String orderId(Activity order) {
        return order.getIntent().getStringExtra("order_id");
    }

    private net.jalraro.eorder2.data.dao.OrderDao orderDao() {
        return app.getObjectManager().getHelper().getOrderDao();
    }

    private static View findTagged(View view, Object tag) {
        return findView(view, v -> tag.equals(v.getTag()) && v.isShown());
    }
}
