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
import net.jalraro.eorder2.activity.DocumentDetailsActivity;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.entity.data.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 / J15: an order made on a customer's screen, filled and sent to the server. */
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

        send(order);
        final String orderId = orderId(order);
        waitFor("the order sent", new Callable<Boolean>() {
            public Boolean call() {
                return orderDao().readOrder(orderId).getState() == Order.State.SENT;
            }
        });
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
        logInWithSampleData("refused-order@shop.test");
        server.answerNextDocument("orders", answer("credit_limit_exceeded", "availablecredit", 1));
        server.answerNextDocument("orders", answer("client_is_blocked"));
        server.answerNextDocument("orders", answer("small_order_amount", "orderleftsum", 20));
        Activity order = openNewOrder("SP3");
        addProduct(order, 0, 0, "2");
        reload(order, "1.43 ");
        send(order);
        final String orderId = orderId(order);
        acceptRefusal(orderId, app.getString(R.string.credit_limit_exceeded), 1);
        acceptRefusal(orderId, app.getString(R.string.client_is_blocked), 2);
        acceptRefusal(orderId, app.getString(R.string.order_to_small_amount_left_sum_dialog, "20.00"), 3);
        waitFor("the order sent", new Callable<Boolean>() {
            public Boolean call() {
                return orderDao().readOrder(orderId).getState() == Order.State.SENT;
            }
        });
        List<Object> received = received(orderId);
        assertEquals(4, received.size());
        assertEquals(Boolean.FALSE, ((Map<?, ?>) received.get(0)).get("sendtocreditdepartment"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) received.get(1)).get("sendtocreditdepartment"));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) received.get(2)).get("sendtocallcenter"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) received.get(3)).get("sendtocallcenter"));
    }

    private static Map<String, Object> answer(String errorCode, Object... more) {
        Map<String, Object> answer = new java.util.LinkedHashMap<>();
        answer.put("status", "error");
        answer.put("errorcode", errorCode);
        for (int i = 0; i < more.length; i += 2) {
            answer.put((String) more[i], more[i + 1]);
        }
        return answer;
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
        if (tag.equals(view.getTag()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
