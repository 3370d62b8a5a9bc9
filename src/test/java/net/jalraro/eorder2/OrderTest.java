package net.jalraro.eorder2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.DocumentDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J14 / J15: an order made on a customer's screen, filled, sent to the server. */
public class OrderTest extends AppTestCase {

    @Test
    public void createAndSendOrder() throws Exception {
        logInWithSampleData("order@shop.test");
        final Activity order = openNewOrder("SP1");
        addProduct(order, 0, 0, "3");
        System.out.println("ORDER LINES " + count("order_products"));
    }

    /** Add products -> the category at the tree position -> the product at the list position -> quantity -> OK. */
    private void addProduct(final Activity order, int categoryPosition, int productPosition, String quantity) throws Exception {
        waitFor("the order's buttons", new Callable<Boolean>() {
            public Boolean call() {
                return order.findViewById(R.id.ll_open_product_window_btn) != null;
            }
        });
        order.findViewById(R.id.ll_open_product_window_btn).performClick();
        Intent next = shadowOf(order).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + (next == null ? null : next.getExtras()));
        final Activity tree = Robolectric.buildActivity(net.jalraro.eorder2.activity.CategoriesTreeActivity.class, next).setup().get();
        final android.widget.ListView list = tree.findViewById(R.id.list);
        waitFor("the categories", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        list.getAdapter().getView(categoryPosition, null, list).performClick();
        next = shadowOf(tree).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + (next == null ? null : next.getExtras()));
        final Activity products = Robolectric.buildActivity(net.jalraro.eorder2.activity.ProductsListActivity.class, next).setup().get();
        final android.widget.ListAdapter[] adapter = new android.widget.ListAdapter[1];
        waitFor("the products", new Callable<Boolean>() {
            public Boolean call() {
                android.widget.AdapterView<?> grid = products.findViewById(R.id.list);
                adapter[0] = grid == null ? null : (android.widget.ListAdapter) grid.getAdapter();
                return adapter[0] != null && adapter[0].getCount() > 0;
            }
        });
        android.view.ViewGroup grid = products.findViewById(R.id.list);
        adapter[0].getView(productPosition, null, grid).performClick();
        next = shadowOf(products).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + (next == null ? null : next.getExtras()));
        final Activity add = Robolectric.buildActivity(net.jalraro.eorder2.activity.OrderProductAddActivity.class, next).setup().get();
        waitFor("the product", new Callable<Boolean>() {
            public Boolean call() {
                View progress = add.findViewById(R.id.pb_progress);
                return progress != null && !progress.isShown();
            }
        });
        ((android.widget.EditText) add.findViewById(R.id.et_quantity)).setText(quantity);
        shadowOf(add).clickMenuItem(R.id.ok);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " finishing " + add.isFinishing());
    }

    /** Customer details of the sales point -> Order (no visit) -> the single price list. */
    private Activity openNewOrder(String salesPointId) throws Exception {
        Intent intent = new Intent(app, CustomerDetailsActivity.class).putExtra("salesPointId", salesPointId);
        final Activity details = Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup().get();
        waitFor("the order button", new Callable<Boolean>() {
            public Boolean call() {
                return findTagged(details.getWindow().getDecorView(), 10) != null;
            }
        });
        findTagged(details.getWindow().getDecorView(), 10).performClick();
        waitFor("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(DocumentDetailsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DocumentDetailsActivity.class, next).setup().get();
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
