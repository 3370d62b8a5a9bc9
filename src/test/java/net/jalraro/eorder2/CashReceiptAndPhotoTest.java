package net.jalraro.eorder2;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.jalraro.eorder2.activity.CashReceiptActivity;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cash receipts, photos with comments and history photos from a customer's screen (J19, J20, J33). */
public class CashReceiptAndPhotoTest extends AppTestCase {

    @Test
    public void cashReceiptIsStoredAndPosted() throws Exception {
        logInWithSampleData("cash@shop.test", "ispublicaccount", 1);
        final CustomerDetailsActivity customer = openCustomer("SP1");
        clickActionButton(customer, R.string.document_cash_receipt);
        answerDialog(customer, DialogInterface.BUTTON_NEGATIVE);
        Intent intent = shadowOf(customer).getNextStartedActivity();
        assertEquals(CashReceiptActivity.class.getName(), intent.getComponent().getClassName());

        final CashReceiptActivity receipt = Robolectric.buildActivity(CashReceiptActivity.class, intent).setup().get();
        waitFor("the invoices", new Callable<Boolean>() {
            public Boolean call() {
                return receipt.findViewById(R.id.pb_progress).getVisibility() != View.VISIBLE;
            }
        });
        ((EditText) receipt.findViewById(R.id.cash_receipt_nr)).setText("CR-1");
        ((EditText) receipt.findViewById(R.id.sum)).setText("12.50");
        shadowOf(receipt).clickMenuItem(R.id.send);
        answerDialog(receipt, DialogInterface.BUTTON_POSITIVE);
        waitFor("the posted cash receipt", new Callable<Boolean>() {
            public Boolean call() {
                return server.received("cashreceipts") != null && !server.received("cashreceipts").isEmpty();
            }
        });
        assertTrue(receipt.isFinishing());
        Map<String, Object> posted = (Map<String, Object>) server.received("cashreceipts").get(0);
        assertEquals("CR-1", posted.get("cashreceiptdocumentnr"));
        assertEquals("SP1", posted.get("salespointid"));
        assertEquals(1, count("cashreceiptdocument"));
    }

    /** The customer's screen for a sales point, loaded. */
    protected CustomerDetailsActivity openCustomer(String salesPointId) throws Exception {
        Intent intent = new Intent(app, CustomerDetailsActivity.class);
        intent.putExtra("salesPointId", salesPointId);
        final CustomerDetailsActivity activity = Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the customer screen's action button with the given title. */
    protected void clickActionButton(final CustomerDetailsActivity activity, final int titleRes) throws Exception {
        final String title = app.getString(titleRes);
        final View[] found = new View[1];
        waitFor("the button " + title, new Callable<Boolean>() {
            public Boolean call() {
                found[0] = findByText(activity.getWindow().getDecorView(), title);
                return found[0] != null;
            }
        });
        View button = found[0];
        while (button.getId() != R.id.ll_image_button_with_title_under) {
            button = (View) button.getParent();
        }
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks a button of the latest framework dialog fragment's alert dialog. */
    protected void answerDialog(android.app.Activity activity, int which) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A new account with sample data and these settings, logged in and synced. */
    protected void logInWithSampleData(String email, Object... settings) throws Exception {
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        for (int i = 0; i < settings.length; i += 2) {
            server.accountOf(email).settings.put((String) settings[i], settings[i + 1]);
        }
        logIn(email, PASSWORD);
    }
}
