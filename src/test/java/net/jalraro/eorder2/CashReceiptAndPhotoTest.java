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
import net.jalraro.eorder2.activity.PhotoCommentActivity;
import net.jalraro.eorder2.entity.data.ClientInvoice;
import net.jalraro.eorder2.ui.adapter.ClientInvoiceAdapter;
import net.jalraro.eorder2.ui.widget.ClickableImageView;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cash receipts, photos with comments and history photos from a customer's screen. */
public class CashReceiptAndPhotoTest extends AppTestCase {

    @Test
    public void cashReceiptWithTickedInvoiceIsStoredAndPosted() throws Exception {
        logInWithSampleData("cash@shop.test");
        server.put("cash@shop.test", "invoices", invoice("SP1", "INV-1", "30.00"));
        server.put("cash@shop.test", "invoices", invoice("SP1", "INV-2", "45.50"));
        final CashReceiptActivity receipt = openCashReceipt("SP1");
        ListView invoices = (ListView) receipt.findViewById(R.id.invoices_list);
        shadowOf(invoices).populateItems();
        assertEquals(2, invoices.getChildCount());
        View row = invoices.getChildAt(0);
        if (!((TextView) row.findViewById(R.id.title)).getText().toString().contains("INV-1")) {
            row = invoices.getChildAt(1);
        }
        row.performClick();
        assertEquals("30.00", ((EditText) receipt.findViewById(R.id.sum)).getText().toString());
        ((EditText) receipt.findViewById(R.id.cash_receipt_nr)).setText("CR-1");
        shadowOf(receipt).clickMenuItem(R.id.send);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the posted cash receipt", new Callable<Boolean>() {
            public Boolean call() {
                return !server.received("cashreceipts").isEmpty();
            }
        });
        assertTrue(receipt.isFinishing());
        Map<String, Object> posted = (Map<String, Object>) server.received("cashreceipts").get(0);
        assertEquals("CR-1", posted.get("cashreceiptdocumentnr"));
        assertEquals("SP1", posted.get("salespointid"));
        assertEquals(30.0, ((Number) posted.get("sum")).doubleValue(), 0.001);
        List<Map<String, Object>> ticked = (List<Map<String, Object>>) posted.get("invoices");
        assertEquals(1, ticked.size());
        assertEquals("INV-1", ticked.get(0).get("invoiceid"));
        assertEquals(1, count("cashreceiptdocument"));

        // a second receipt with the same number is refused
        CashReceiptActivity second = openCashReceipt("SP1");
        ((EditText) second.findViewById(R.id.sum)).setText("5");
        ((EditText) second.findViewById(R.id.cash_receipt_nr)).setText("CR-1");
        shadowOf(second).clickMenuItem(R.id.send);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.document_with_same_id_already_exists).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(1, server.received("cashreceipts").size());
        assertEquals(1, count("cashreceiptdocument"));
    }

    @Test
    public void cashReceiptWithoutNumberOrWithSumNoNumberIsRefused() throws Exception {
        logInWithSampleData("cash2@shop.test");
        CashReceiptActivity receipt = openCashReceipt("SP2");
        EditText number = (EditText) receipt.findViewById(R.id.cash_receipt_nr);
        EditText sum = (EditText) receipt.findViewById(R.id.sum);
        sum.setText("12.5");
        shadowOf(receipt).clickMenuItem(R.id.send);
        assertEquals(app.getString(R.string.field_cannot_be_empty), String.valueOf(number.getError()));
        number.setText("CR-2");
        sum.setText("12,5x");
        shadowOf(receipt).clickMenuItem(R.id.send);
        assertEquals(app.getString(R.string.invalid_value), String.valueOf(sum.getError()));
        assertEquals(0, count("cashreceiptdocument"));
    }

    @Test
    public void reloadedInvoicesKeepTheCheckedOnesAndTheirPaidSums() {
        ClientInvoice invoice = new ClientInvoice();
        invoice.documentNr = "INV-1";
        invoice.leftToPay = new BigDecimal("100.00");
        ClientInvoiceAdapter adapter = new ClientInvoiceAdapter();
        adapter.setClientInvoices(Collections.singletonList(invoice));
        adapter.getItem(0).checked = true;
        adapter.getItem(0).fulfilledSum = new BigDecimal("40.00");
        adapter.setClientInvoices(Collections.singletonList(invoice));
        assertTrue(adapter.getItem(0).checked);
        assertEquals(new BigDecimal("40.00"), adapter.getItem(0).fulfilledSum);
    }

    @Test
    public void photoWithTagAndCommentIsUploadedAndSent() throws Exception {
        server.createAccount("photo@shop.test", PASSWORD, "Sample shop");
        server.createSampleData("photo@shop.test");
        server.put("photo@shop.test", "tags", tag("TG1", "Shelf"));
        logIn("photo@shop.test", PASSWORD);
        CustomerDetailsActivity customer = openCustomer("SP1");
        ActivityController<PhotoCommentActivity> controller = openPhotoComment(customer);
        final PhotoCommentActivity photo = controller.get();
        takePicture(controller);
        waitFor("the photo tags", new Callable<Boolean>() {
            public Boolean call() {
                return findByText(photo.findViewById(R.id.fl_tags_container), "Shelf") != null;
            }
        });
        View tag = findByText(photo.findViewById(R.id.fl_tags_container), "Shelf");
        while (!(tag instanceof net.jalraro.eorder2.ui.widget.ColorableToggleButton)) {
            tag = (View) tag.getParent();
        }
        tag.performClick();
        ((EditText) photo.findViewById(R.id.et_note)).setText("Front shelf");
        shadowOf(photo).clickMenuItem(R.id.menu_item_send);
        assertTrue(photo.isFinishing());

        shadowOf(customer).receiveResult(shadowOf(customer).getNextStartedActivity(),
                shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        waitFor("the sent photo", new Callable<Boolean>() {
            public Boolean call() {
                return !server.received("photos").isEmpty();
            }
        });
        Map<String, Object> sent = (Map<String, Object>) server.received("photos").get(0);
        assertEquals("SP1", sent.get("salespointid"));
        assertEquals("Front shelf", sent.get("notes"));
        assertEquals(java.util.Collections.singletonList("Shelf"), sent.get("tags"));
        assertEquals(1, server.uploadedPaths().size());
        assertTrue(String.valueOf(sent.get("url")).contains(server.uploadedPaths().iterator().next()));
        assertEquals(1, count("client_photo_documents"));
    }

    @Test
    public void savingWithoutPhotoIsRefused() throws Exception {
        logInWithSampleData("nophoto@shop.test");
        PhotoCommentActivity photo = openPhotoComment(openCustomer("SP1")).get();
        shadowOf(photo).clickMenuItem(R.id.menu_item_send);
        assertEquals(app.getString(R.string.atleast_one_photo_must_be_taken), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("photo_meta_data"));
    }

    @Test
    public void aClickableImageTakesTheSizeItsLayoutGives() {
        ClickableImageView view = new ClickableImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.description, "30px").addAttribute(R.attr.titleText, "40px").build());
        ViewGroup.LayoutParams image = view.getChildAt(0).getLayoutParams();
        assertEquals(40, image.width);
        assertEquals(30, image.height);
    }

    /** Customer's screen: Photo, no visit, the only division; the photo screen, whose camera is asked for. */
    private ActivityController<PhotoCommentActivity> openPhotoComment(CustomerDetailsActivity customer) throws Exception {
        installCameraApp();
        clickActionButton(customer, R.string.document_photo);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent intent = shadowOf(customer).peekNextStartedActivity();
        assertEquals(PhotoCommentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PhotoCommentActivity.class, intent).setup();
    }

    /** Plays the camera app: in front of the screen, writes a picture where it was asked to and answers OK. */
    private void takePicture(ActivityController<PhotoCommentActivity> controller) throws Exception {
        PhotoCommentActivity photo = controller.get();
        controller.pause().stop();
        shadowOf(photo).receiveResult(takePictureFor(photo, "pictures/clientScope"), android.app.Activity.RESULT_OK, null);
        controller.restart().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> tag(String id, String name) {
        Map<String, Object> tag = new java.util.LinkedHashMap<>();
        tag.put("tagid", id);
        tag.put("name", name);
        tag.put("group", "photo");
        tag.put("divisionid", "D1");
        return tag;
    }

    /** From the customer's screen: Cash receipt, no visit; the receipt screen with its invoices loaded. */
    private CashReceiptActivity openCashReceipt(String salesPointId) throws Exception {
        CustomerDetailsActivity customer = openCustomer(salesPointId);
        clickActionButton(customer, R.string.document_cash_receipt);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent intent = shadowOf(customer).getNextStartedActivity();
        assertEquals(CashReceiptActivity.class.getName(), intent.getComponent().getClassName());
        final CashReceiptActivity receipt = Robolectric.buildActivity(CashReceiptActivity.class, intent).setup().get();
        waitFor("the invoices", new Callable<Boolean>() {
            public Boolean call() {
                return receipt.findViewById(R.id.pb_progress).getVisibility() != View.VISIBLE;
            }
        });
        return receipt;
    }

    private static Map<String, Object> invoice(String salesPointId, String number, String leftToPay) {
        Map<String, Object> invoice = new java.util.LinkedHashMap<>();
        invoice.put("posid", salesPointId);
        invoice.put("DOCUMENTNUM", number);
        invoice.put("INVOICEDATE", "2026.01.05");
        invoice.put("PAYDATE", "2026.02.0" + number.charAt(number.length() - 1));
        invoice.put("LEFTTOPAY", leftToPay);
        invoice.put("SPECCODE", "D1");
        return invoice;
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
        return findView(view, v -> v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()));
    }

    /** Clicks a button of the latest framework dialog fragment's alert dialog. */
    protected void answerDialog(int which) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
