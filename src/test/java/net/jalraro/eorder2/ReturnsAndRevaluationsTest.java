package net.jalraro.eorder2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.jalraro.eorder2.activity.CategoriesTreeActivity;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.DocumentDetailsActivity;
import net.jalraro.eorder2.activity.OrderProductAddActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.service.DocumentSendService;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Return documents (J16), revaluations (J17) and their approval by a supervisor (J18). */
public class ReturnsAndRevaluationsTest extends AppTestCase {

    private static final int RETURN_BUTTON = 20;
    private static final int REVALUATION_BUTTON = 30;

    @org.junit.Before
    public void startPicasso() {
        // Robolectric creates the manifest's providers only when asked for; Picasso.get() needs its own.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "net.jalraro.eorder2.com.squareup.picasso");
    }

    @Test
    public void returnDocumentIsSentToTheServer() throws Exception {
        logInWithAllProductsOffered("returns@shop.test");
        ActivityController<?> docController = startNext(openNewDocument(RETURN_BUTTON));
        final Activity doc = (Activity) docController.get();
        String documentId = doc.getIntent().getStringExtra("return_document_id");
        addProduct(doc, "4");
        docController.pause().resume();

        ActivityController<?> extraController = openAdditionalDetails(doc);
        Activity extra = (Activity) extraController.get();
        find(extra.getWindow().getDecorView(), R.id.ll_add_signature).performClick();
        Intent sign = shadowOf(extra).getNextStartedActivity();
        java.io.File signature = new java.io.File(sign.getStringExtra("sig_destination"));
        signature.getParentFile().mkdirs();
        java.nio.file.Files.write(signature.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(extra).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("signature_destination", signature.getPath()));
        extraController.pause().resume();
        waitFor("the signature", () -> !extra.findViewById(R.id.pb_progress).isShown());
        extraController.pause().stop().destroy();

        docController.pause().resume();
        waitForLoaded(doc);
        shadowOf(doc).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        assertTrue(runStartedServices(DocumentSendService.class));
        waitFor("the return sent", () -> server.received("returns").size() == 1);

        Map<String, Object> sent = (Map<String, Object>) server.received("returns").get(0);
        assertEquals(documentId, sent.get("returnid"));
        assertEquals("SP1", sent.get("salespointid"));
        List<Map<String, Object>> lines = (List<Map<String, Object>>) sent.get("lines");
        assertEquals(1, lines.size());
        assertEquals(4.0, ((Number) lines.get(0).get("quantity")).doubleValue(), 0.0);
        assertTrue(String.valueOf(sent.get("signatureurl")).endsWith(signature.getName()));
        assertNotNull(server.uploaded(new java.net.URL(String.valueOf(sent.get("signatureurl"))).getPath()));
    }

    @Test
    public void returnWithoutProductsIsNotSent() throws Exception {
        logInWithAllProductsOffered("empty-return@shop.test");
        int received = server.received("returns").size();
        final Activity doc = (Activity) startNext(openNewDocument(RETURN_BUTTON)).get();
        waitForLoaded(doc);
        shadowOf(doc).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(doc.getString(R.string.document_needs_atleast_one_product), ShadowToast.getTextOfLatestToast());
        assertEquals(false, runStartedServices(DocumentSendService.class));
        assertEquals(received, server.received("returns").size());
    }

    @Test
    public void revaluationIsSentWithNewPricesAndReason() throws Exception {
        logInWithAllProductsOffered("revaluations@shop.test");
        ActivityController<?> docController = startNext(openNewDocument(REVALUATION_BUTTON));
        final Activity doc = (Activity) docController.get();
        String documentId = doc.getIntent().getStringExtra("revaluation_document_id");
        final Activity add = addProductScreen(doc);
        ((EditText) add.findViewById(R.id.et_quantity)).setText("2");
        ((EditText) add.findViewById(R.id.et_price)).setText("0.49");
        shadowOf(add).clickMenuItem(R.id.ok);
        docController.pause().resume();
        waitForLoaded(doc);
        findInList(doc, R.id.btn_reason).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickInDialogList(1); // row 0 is the "no reason" line

        shadowOf(doc).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        waitFor("the revaluation sent", () -> server.received("revaluations").size() == 1);

        Map<String, Object> sent = (Map<String, Object>) server.received("revaluations").get(0);
        assertEquals(documentId, sent.get("revaluationid"));
        assertEquals("DMG", sent.get("revaluationreasoncode"));
        Map<String, Object> line = ((List<Map<String, Object>>) sent.get("lines")).get(0);
        assertEquals(0.49, ((Number) line.get("price")).doubleValue(), 0.001);
        assertEquals(2, ((Number) line.get("quantity")).intValue());
        waitFor("the document sent", () -> app.getObjectManager().getHelper().getRevaluationDocumentDao()
                .selectRevaluationDocument(documentId).getDocumentState() == net.jalraro.eorder2.entity.data.Order.State.SENT);
    }

    private Activity addProductScreen(final Activity doc) throws Exception {
        waitForLoaded(doc);
        findInList(doc, R.id.ll_open_product_window_btn).performClick();
        Activity tree = (Activity) startNext(doc).get();
        Activity products = (Activity) startNext(clickRow(tree, 0)).get();
        final Activity add = (Activity) startNext(clickRow(products, 0)).get();
        waitFor("the product", () -> ((TextView) add.findViewById(R.id.atv_product_name)).length() > 0);
        return add;
    }

    private void addProduct(final Activity doc, String quantity) throws Exception {
        waitForLoaded(doc);
        findInList(doc, R.id.ll_open_product_window_btn).performClick();
        Activity tree = (Activity) startNext(doc).get();
        Activity products = (Activity) startNext(clickRow(tree, 0)).get();
        final Activity add = (Activity) startNext(clickRow(products, 0)).get();
        waitFor("the product", () -> !add.findViewById(R.id.pb_progress).isShown());
        ((EditText) add.findViewById(R.id.et_quantity)).setText(quantity);
        shadowOf(add).clickMenuItem(R.id.ok);
        assertTrue(add.isFinishing());
    }

    private ActivityController<?> openAdditionalDetails(final Activity doc) throws Exception {
        waitForLoaded(doc);
        shadowOf(doc).clickMenuItem(R.id.additional_info);
        final ActivityController<?> controller = startNext(doc);
        waitFor("the details", () -> find(((Activity) controller.get()).getWindow().getDecorView(), R.id.ll_add_signature) != null);
        return controller;
    }

    private static void waitForLoaded(final Activity doc) throws Exception {
        waitFor("the document", () -> findInList(doc, R.id.ll_open_product_window_btn) != null
                && !doc.findViewById(R.id.pb_progress).isShown());
    }

    /** Sample data whose price list offers all its products for returns and revaluations (no sales history here). */
    protected void logInWithAllProductsOffered(String email) throws Exception {
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.accountOf(email).settings.put("enablerevaluationreasons", 1);
        Map<String, Object> priceList = new java.util.LinkedHashMap<>();
        priceList.put("pricelistid", "PL1");
        priceList.put("divisionid", "D1");
        priceList.put("name", "Sample price list");
        priceList.put("categorygroupid", "G1");
        priceList.put("pricedecimals", 2);
        priceList.put("revaluationpricedecimals", 2);
        priceList.put("returnshowallpricelistproducts", 1);
        priceList.put("revaluationshowallpricelistproducts", 1);
        server.put(email, "pricelists", priceList);
        Map<String, Object> division = new java.util.LinkedHashMap<>();
        division.put("divisionid", "D1");
        division.put("name", "Sample division");
        division.put("producthistorylinecount", 5);
        division.put("showsignatureindocumentdetails", 1);
        server.put(email, "divisions", division);
        Map<String, Object> reason = new java.util.LinkedHashMap<>();
        reason.put("tagid", "R1");
        reason.put("name", "Damaged package");
        reason.put("group", "revaluationreason");
        reason.put("divisionid", "D1");
        reason.put("code", "DMG");
        server.put(email, "tags", reason);
        logIn(email, PASSWORD);
    }

    /** Customer details of SP1: taps a document button and answers No to the visit prompt. */
    protected Activity openNewDocument(int buttonTag) throws Exception {
        Intent intent = new Intent(app, CustomerDetailsActivity.class).putExtra("salesPointId", "SP1");
        final Activity details = Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup().get();
        waitFor("the customer", () -> findTag(details.getWindow().getDecorView(), buttonTag) != null);
        findTag(details.getWindow().getDecorView(), buttonTag).performClick();
        waitFor("the visit prompt", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        return details;
    }

    /** Clicks the row at the position of the screen's list (R.id.list); returns the activity. */
    protected static Activity clickRow(final Activity activity, int position) throws Exception {
        waitFor("the list", () -> {
            android.widget.AdapterView<?> list = activity.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > position;
        });
        android.widget.AdapterView<?> list = activity.findViewById(R.id.list);
        list.getAdapter().getView(position, null, list).performClick();
        return activity;
    }

    /** Clicks the first shown view with this text (or its clickable parent); returns the activity. */
    protected static Activity clickText(final Activity activity, final String text) throws Exception {
        waitFor(text, () -> findText(activity.getWindow().getDecorView(), text) != null);
        View view = findText(activity.getWindow().getDecorView(), text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        return activity;
    }

    /** Picks the row at the position in the list of the latest dialog. */
    protected static void pickInDialogList(int position) {
        android.widget.ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.widget.ListView findList(View root) {
        if (root instanceof android.widget.ListView) {
            return (android.widget.ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks a button of the latest alert dialog. */
    protected static void clickDialogButton(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected ActivityController<?> startNext(final Activity from) throws Exception {
        waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** A shown view with this id among the rows the document screen's list adapter gives. */
    protected static View findInList(Activity doc, int id) {
        android.widget.ListView list = doc.findViewById(R.id.lv_list);
        if (list.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list).findViewById(id);
            if (row != null && row.getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        return null;
    }

    protected static View find(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    protected static View findTag(View root, Object tag) {
        if (tag.equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findTag(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
