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

/** Return documents, revaluations and their approval by a supervisor. */
public class ReturnsAndRevaluationsTest extends AppTestCase {

    private static final int RETURN_BUTTON = 20;
    private static final int REVALUATION_BUTTON = 30;

    @Test
    public void returnDocumentIsSentToTheServer() throws Exception {
        logInWithAllProductsOffered("returns@shop.test");
        ActivityController<?> docController = startNext(openNewDocument(RETURN_BUTTON));
        final Activity doc = (Activity) docController.get();
        String documentId = doc.getIntent().getStringExtra("return_document_id");
        int before = server.received("returns").size();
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
        waitFor("the return sent", () -> server.received("returns").size() == before + 1);

        Map<String, Object> sent = (Map<String, Object>) server.received("returns").get(before);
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
    public void returnShowsItsCustomerNameAndAddress() throws Exception {
        logInWithAllProductsOffered("return-header@shop.test");
        final Activity doc = (Activity) startNext(openNewDocument(RETURN_BUTTON)).get();
        waitForLoaded(doc);
        assertEquals("Corner Shop Ltd", ((TextView) findInList(doc, R.id.atv_client_name)).getText().toString());
        assertEquals("Main Street 1", ((TextView) findInList(doc, R.id.atv_sales_point_address)).getText().toString());
    }

    @Test
    public void revaluationIsSentWithNewPricesAndReason() throws Exception {
        logInWithAllProductsOffered("revaluations@shop.test");
        ActivityController<?> docController = startNext(openNewDocument(REVALUATION_BUTTON));
        final Activity doc = (Activity) docController.get();
        String documentId = doc.getIntent().getStringExtra("revaluation_document_id");
        int before = server.received("revaluations").size();
        final Activity add = addProductScreen(doc);
        ((EditText) add.findViewById(R.id.et_quantity)).setText("2");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.et_price)).setText("0.49");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(add).clickMenuItem(R.id.ok);
        docController.pause().resume();
        waitForLoaded(doc);
        findInList(doc, R.id.btn_reason).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickInDialogList(1); // row 0 is the "no reason" line

        shadowOf(doc).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        waitFor("the revaluation sent", () -> server.received("revaluations").size() == before + 1);

        Map<String, Object> sent = (Map<String, Object>) server.received("revaluations").get(before);
        assertEquals(documentId, sent.get("revaluationid"));
        assertEquals("DMG", sent.get("revaluationreasoncode"));
        Map<String, Object> line = ((List<Map<String, Object>>) sent.get("lines")).get(0);
        assertEquals(0.49, ((Number) line.get("price")).doubleValue(), 0.001);
        assertEquals(2, ((Number) line.get("quantity")).intValue());
        waitFor("the document sent", () -> app.getObjectManager().getHelper().getRevaluationDocumentDao()
                .selectRevaluationDocument(documentId).getDocumentState() == net.jalraro.eorder2.entity.data.Order.State.SENT);
    }

    @Test
    public void largeRevaluationIsSentToTheCent() throws Exception {
        logInWithAllProductsOffered("large-revaluation@shop.test");
        ActivityController<?> docController = startNext(openNewDocument(REVALUATION_BUTTON));
        final Activity doc = (Activity) docController.get();
        int before = server.received("revaluations").size();
        final Activity add = addProductScreen(doc);
        ((EditText) add.findViewById(R.id.et_quantity)).setText("5");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.et_price)).setText("123456.79");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(add).clickMenuItem(R.id.ok);
        docController.pause().resume();
        waitForLoaded(doc);
        findInList(doc, R.id.btn_reason).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickInDialogList(1);

        shadowOf(doc).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        waitFor("the revaluation sent", () -> server.received("revaluations").size() == before + 1);

        // 5 x 123456.79 plus VAT: the subtotal and the taxes (total less subtotal) are sent to the cent
        Map<String, Object> sent = (Map<String, Object>) server.received("revaluations").get(before);
        double subtotal = ((Number) sent.get("subtotal")).doubleValue();
        assertEquals(617283.95, subtotal, 0.001);
        assertEquals(((Number) sent.get("total")).doubleValue() - subtotal, ((Number) sent.get("taxes")).doubleValue(), 0.001);
    }

    @Test
    public void returnThatFailedToSendIsResent() throws Exception {
        logInWithAllProductsOffered("resend-return@shop.test");
        ActivityController<?> docController = startNext(openNewDocument(RETURN_BUTTON));
        final Activity doc = (Activity) docController.get();
        addProduct(doc, "3");
        docController.pause().resume();
        waitForLoaded(doc);
        int before = server.received("returns").size();
        server.accountOf("resend-return@shop.test").trialEnds = java.time.LocalDate.now().minusDays(1);
        shadowOf(doc).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        assertTrue(runStartedServices(DocumentSendService.class));
        final String resend = doc.getString(R.string.resend);
        waitFor("the resend offer", () -> shownDialogWithButton(resend) != null);
        assertEquals(before, server.received("returns").size());

        server.accountOf("resend-return@shop.test").trialEnds = java.time.LocalDate.now().plusDays(30);
        shownDialogWithButton(resend).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(runStartedServices(DocumentSendService.class));
        waitFor("the return resent", () -> server.received("returns").size() == before + 1);
        assertEquals(doc.getIntent().getStringExtra("return_document_id"),
                ((Map<String, Object>) server.received("returns").get(before)).get("returnid"));
    }

    @Test
    public void returnIsDeleted() throws Exception {
        logInWithAllProductsOffered("delete-return@shop.test");
        ActivityController<?> docController = startNext(openNewDocument(RETURN_BUTTON));
        final Activity doc = (Activity) docController.get();
        String documentId = doc.getIntent().getStringExtra("return_document_id");
        addProduct(doc, "1");
        docController.pause().resume();
        waitForLoaded(doc);
        shadowOf(doc).clickMenuItem(R.id.delete);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(doc.isFinishing());
        assertEquals(null, app.getObjectManager().getHelper().getReturnDocumentDao().readReturnDocument(documentId));
    }

    @Test
    public void revaluationIsSentForApproval() throws Exception {
        String documentId = sendForApproval("agent@shop.test", "boss@shop.test");
        Map<String, Object> stored = server.accountOf("agent@shop.test").list("revaluations").find("revaluationid", documentId);
        assertEquals("WAITING_FOR_APPROVAL", stored.get("documentstatus"));
        assertEquals(java.util.Collections.singletonList("boss@shop.test"), stored.get("supervisors"));
    }

    @Test
    public void supervisorSeesWaitingRevaluationsAndRejectsOne() throws Exception {
        String documentId = sendForApproval("chief@shop.test", "chief@shop.test");
        Intent menuIntent = new Intent(app, net.jalraro.eorder2.activity.MenuActivity.class);
        final net.jalraro.eorder2.activity.MenuActivity menu =
                Robolectric.buildActivity(net.jalraro.eorder2.activity.MenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.aiv_sync_btn).performClick();
        assertNotNull(runSync()); // the history sync marks the revaluation to be downloaded again
        waitFor("the badge", () -> "1".equals(TasksTest.drawerBadge(menu, 2)));
        TasksTest.clickDrawerButton(menu, 2);
        waitFor("the waiting revaluation", () -> {
            android.widget.ListView list = menu.findViewById(R.id.lv_documents_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        android.widget.ListView list = menu.findViewById(R.id.lv_documents_list);
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        final Intent[] opened = new Intent[1];
        waitFor("the downloaded revaluation opened", () -> (opened[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(documentId, opened[0].getStringExtra("revaluation_document_id"));

        Activity doc = (Activity) openRevaluation(documentId).get();
        shadowOf(doc).clickMenuItem(R.id.reply);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog reject = ShadowDialog.getLatestDialog();
        ((EditText) reject.findViewById(R.id.et_edti_text)).setText("Too low");
        reject.findViewById(R.id.fl_confirm_btn).performClick();
        waitFor("the rejection", () -> "REJECTED".equals(server.accountOf("chief@shop.test").list("revaluations")
                .find("revaluationid", documentId).get("documentstatus")));
        assertEquals("Too low", server.accountOf("chief@shop.test").list("revaluations")
                .find("revaluationid", documentId).get("rejectreason"));
    }

    @Test
    public void supervisorApprovesWithALineLeftOutAndSplitsItOff() throws Exception {
        String documentId = sendForApproval("approver@shop.test", "approver@shop.test", 2);
        ActivityController<?> docController = openRevaluation(documentId);
        Activity doc = (Activity) docController.get();
        android.widget.ListView lines = doc.findViewById(R.id.lv_list);
        int last = lines.getAdapter().getCount() - 1;
        lines.performItemClick(lines.getAdapter().getView(last, null, lines), last, 0);
        shadowOf(doc).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        waitFor("the approval", () -> "SENT".equals(server.accountOf("approver@shop.test").list("revaluations")
                .find("revaluationid", documentId).get("documentstatus")));

        final Activity sent = (Activity) openRevaluation(documentId).get();
        waitFor("the split offer", () -> find(sent.getWindow().getDecorView(), R.id.ll_split_btn) != null);
        find(sent.getWindow().getDecorView(), R.id.ll_split_btn).performClick();
        final Activity split = (Activity) startNext(sent).get();
        String newId = split.getIntent().getStringExtra("revaluation_document_id");
        assertTrue(!documentId.equals(newId));
        assertEquals(1, app.getObjectManager().getHelper().getRevaluationDocumentDao()
                .selectRevaluationDocument(newId).getProducts().size());
    }

    @Test
    public void rejectedRevaluationIsDeletedOnTheServer() throws Exception {
        String documentId = sendForApproval("deleter@shop.test", "deleter@shop.test");
        Activity doc = (Activity) openRevaluation(documentId).get();
        shadowOf(doc).clickMenuItem(R.id.reply);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog reason = ShadowDialog.getLatestDialog();
        reason.onBackPressed(); // the reason dialog shows no Cancel; Back closes it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, reason.isShowing());
        shadowOf(doc).clickMenuItem(R.id.reply);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_edti_text)).setText("No");
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        waitFor("the rejection", () -> app.getObjectManager().getHelper().getRevaluationDocumentDao()
                .selectRevaluationDocument(documentId).getDocumentState() == net.jalraro.eorder2.entity.data.Order.State.REJECTED);

        Activity rejected = (Activity) openRevaluation(documentId).get();
        shadowOf(rejected).clickMenuItem(R.id.delete);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete", () -> "1".equals(String.valueOf(server.accountOf("deleter@shop.test")
                .list("revaluations").find("revaluationid", documentId).get("deleted"))));
    }

    @Test
    public void rejectedRevaluationWithTwoSupervisorsIsCountedOnce() throws Exception {
        String documentId = sendForApproval("twosup@shop.test", java.util.Arrays.asList("twosup@shop.test", "other@shop.test"), 1);
        Activity doc = (Activity) openRevaluation(documentId).get();
        shadowOf(doc).clickMenuItem(R.id.reply);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_edti_text)).setText("No");
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        waitFor("the rejection", () -> app.getObjectManager().getHelper().getRevaluationDocumentDao()
                .selectRevaluationDocument(documentId).getDocumentState() == net.jalraro.eorder2.entity.data.Order.State.REJECTED);

        final net.jalraro.eorder2.activity.MenuActivity menu = Robolectric.buildActivity(
                net.jalraro.eorder2.activity.MenuActivity.class, new Intent(app, net.jalraro.eorder2.activity.MenuActivity.class)).setup().get();
        waitFor("the badge", () -> !"".equals(TasksTest.drawerBadge(menu, 2)));
        assertEquals("1", TasksTest.drawerBadge(menu, 2));
    }

    @Test
    public void typedRevaluationPriceIsKeptAsTyped() throws Exception {
        offerAllProducts("typed-price@shop.test", 0);
        logIn("typed-price@shop.test", PASSWORD);
        ActivityController<?> docController = startNext(openNewDocument(REVALUATION_BUTTON));
        final Activity add = addProductScreen((Activity) docController.get());
        EditText price = add.findViewById(R.id.et_price);
        price.setText("0.49");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("0.49", price.getText().toString());
    }

    /** A revaluation with these products, sent for approval by a user whose supervisor is given; its id. */
    private String sendForApproval(String email, String supervisor) throws Exception {
        return sendForApproval(email, supervisor, 1);
    }

    private String sendForApproval(String email, String supervisor, int products) throws Exception {
        return sendForApproval(email, java.util.Collections.singletonList(supervisor), products);
    }

    private String sendForApproval(String email, List<String> supervisors, int products) throws Exception {
        offerAllProducts(email, 2);
        server.accountOf(email).settings.put("showrevaluationwindow", 1);
        server.userOf(email).put("sendrevaluationforapproval", 1);
        server.userOf(email).put("supervisors", new java.util.ArrayList<>(supervisors));
        logIn(email, PASSWORD);
        ActivityController<?> docController = startNext(openNewDocument(REVALUATION_BUTTON));
        final Activity doc = (Activity) docController.get();
        final String documentId = doc.getIntent().getStringExtra("revaluation_document_id");
        for (int row = 0; row < products; row++) {
            Activity add = addProductScreen(doc, row);
            ((EditText) add.findViewById(R.id.et_quantity)).setText("1");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ((EditText) add.findViewById(R.id.et_price)).setText("0.5");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            shadowOf(add).clickMenuItem(R.id.ok);
            docController.pause().resume();
        }
        waitForLoaded(doc);
        shadowOf(doc).clickMenuItem(R.id.send);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), doc.getString(R.string.send_document_for_approval)));
        ShadowDialog.getLatestDialog().findViewById(R.id.fl_confirm_btn).performClick();
        waitFor("the document waiting", () -> app.getObjectManager().getHelper().getRevaluationDocumentDao()
                .selectRevaluationDocument(documentId).getDocumentState() == net.jalraro.eorder2.entity.data.Order.State.WAITING_FOR_APPROVAL);
        return documentId;
    }

    /** The shown alert dialog whose positive button reads this text, or null. */
    private static android.app.AlertDialog shownDialogWithButton(String text) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
                android.widget.Button button = ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
                if (button != null && text.contentEquals(button.getText())) {
                    return (android.app.AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    private ActivityController<?> openRevaluation(String documentId) throws Exception {
        Intent intent = new Intent(app, DocumentDetailsActivity.class).putExtra("revaluation_document_id", documentId);
        ActivityController<?> controller = Robolectric.buildActivity(DocumentDetailsActivity.class, intent).setup();
        final Activity doc = (Activity) controller.get();
        waitFor("the document", () -> ((android.widget.ListView) doc.findViewById(R.id.lv_list)).getAdapter() != null
                && !doc.findViewById(R.id.pb_progress).isShown());
        return controller;
    }

    private Activity addProductScreen(final Activity doc) throws Exception {
        return addProductScreen(doc, 0);
    }

    private Activity addProductScreen(final Activity doc, int row) throws Exception {
        waitForLoaded(doc);
        findInList(doc, R.id.ll_open_product_window_btn).performClick();
        Activity tree = (Activity) startNext(doc).get();
        Activity products = (Activity) startNext(clickRow(tree, 0)).get();
        final Activity add = (Activity) startNext(clickRow(products, row)).get();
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
        shadowOf(android.os.Looper.getMainLooper()).idle();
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
        offerAllProducts(email, 2);
        logIn(email, PASSWORD);
    }

    /** The account of logInWithAllProductsOffered, not logged in yet; prices with these decimals. */
    protected void offerAllProducts(String email, int priceDecimals) throws Exception {
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.accountOf(email).settings.put("enablerevaluationreasons", 1);
        Map<String, Object> priceList = new java.util.LinkedHashMap<>();
        priceList.put("pricelistid", "PL1");
        priceList.put("divisionid", "D1");
        priceList.put("name", "Sample price list");
        priceList.put("categorygroupid", "G1");
        priceList.put("pricedecimals", 2);
        priceList.put("revaluationpricedecimals", priceDecimals);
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
        return findView(root, v -> tag.equals(v.getTag()));
    }

    protected static View findText(View root, String text) {
        return findView(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }
}
