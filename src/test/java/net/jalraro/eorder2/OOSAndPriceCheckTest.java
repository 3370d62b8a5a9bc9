package net.jalraro.eorder2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.etsy.android.grid.StaggeredGridView;

import net.jalraro.eorder2.activity.DocumentAdditionalDetailsActivity;
import net.jalraro.eorder2.activity.DocumentDetailsActivity;
import net.jalraro.eorder2.activity.ProductsListActivity;
import net.jalraro.eorder2.entity.data.OOSDocument;
import net.jalraro.eorder2.entity.data.OOSDocumentModel;
import net.jalraro.eorder2.entity.data.OOSDocumentProductModel;
import net.jalraro.eorder2.entity.data.PriceCheckDocument;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentModel;
import net.jalraro.eorder2.entity.data.PriceCheckDocumentProductModel;
import net.jalraro.eorder2.worker.job.SendOOSDocumentJob;
import net.jalraro.eorder2.worker.job.SendPriceCheckDocumentJob;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Out-of-stock audit and price check from a customer's documents. */
public class OOSAndPriceCheckTest extends AppTestCase {

    @Test
    public void oosAuditWithReasonsForTwoProductsIsSent() throws Exception {
        String email = "oos@shop.test";
        server.createAccount(email, PASSWORD, "Shop");
        server.createSampleData(email);
        server.put(email, "divisions", map("divisionid", "D1", "name", "Sample division", "showcommentindocumentdetails", 1));
        server.put(email, "oosreasons", map("oosreasonid", "R0", "position", 0, "name", "On shelf"));
        server.put(email, "oosreasons", map("oosreasonid", "R1", "position", 1, "name", "Out of stock"));
        server.put(email, "oosproblems", map("oosproblemid", "PR1", "oosreasonid", "R1", "position", 0, "name", "Not delivered"));
        logIn(email, PASSWORD);

        ActivityController<DocumentDetailsActivity> details = openDocument("oosdocumentid");
        ActivityController<ProductsListActivity> products = openProducts(details.get());
        ListAdapter adapter = waitForProducts(products.get());
        int before = server.received("oosdocuments").size();
        clickInRow(products.get(), adapter, 0, R.id.oos_button);
        clickInRow(products.get(), adapter, 1, R.id.oos_button);
        details.pause();
        products.pause().stop().destroy();
        details.resume();
        addNote(details, "Shelf empty since Monday");
        shadowOf(details.get()).clickMenuItem(R.id.send);

        Map<String, Object> sent = nextReceived("oosdocuments", before);
        List<Map<String, Object>> lines = (List<Map<String, Object>>) sent.get("lines");
        assertEquals(2, lines.size());
        assertEquals("R1", ((Map<String, Object>) lines.get(0).get("oosreason")).get("oosreasonid"));
        assertEquals("Shelf empty since Monday", sent.get("comment"));
    }

    @Test
    public void aDraftOpenedAgainInAVisitIsSentWithThatVisit() throws Exception {
        String email = "oosvisit@shop.test";
        server.createAccount(email, PASSWORD, "Shop");
        server.createSampleData(email);
        server.put(email, "oosreasons", map("oosreasonid", "R0", "position", 0, "name", "On shelf"));
        server.put(email, "oosreasons", map("oosreasonid", "R1", "position", 1, "name", "Out of stock"));
        logIn(email, PASSWORD);
        ActivityController<DocumentDetailsActivity> first = openDocument("oosdocumentid");
        ActivityController<ProductsListActivity> products = openProducts(first.get());
        clickInRow(products.get(), waitForProducts(products.get()), 0, R.id.oos_button);
        products.pause().stop().destroy();
        first.pause().stop().destroy();

        Intent intent = new Intent(app, DocumentDetailsActivity.class);
        intent.putExtras(first.get().getIntent());
        intent.putExtra("visitid", "V2");
        ActivityController<DocumentDetailsActivity> again = Robolectric.buildActivity(DocumentDetailsActivity.class, intent).setup();
        waitForBackgroundWork();
        // Back from the product list, the document is read again.
        again.pause().resume();
        waitForBackgroundWork();
        int before = server.received("oosdocuments").size();
        shadowOf(again.get()).clickMenuItem(R.id.send);
        assertEquals("V2", nextReceived("oosdocuments", before).get("visitid"));
    }

    @Test
    public void photoBeforeAnOOSReasonIsRefused() throws Exception {
        logInWithSampleData("oosphoto@shop.test");
        ActivityController<DocumentDetailsActivity> details = openDocument("oosdocumentid");
        ActivityController<ProductsListActivity> products = openProducts(details.get());
        ListAdapter adapter = waitForProducts(products.get());
        View row = adapter.getView(0, null, (StaggeredGridView) products.get().findViewById(R.id.list));
        row.performLongClick();
        assertEquals(app.getString(R.string.oos_reason_must_be_set_before_taking_photo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(products.get()).getNextStartedActivity());
    }

    @Test
    public void priceCheckWithPricesForTwoProductsIsSent() throws Exception {
        logInWithSampleData("pricecheck@shop.test");
        ActivityController<DocumentDetailsActivity> details = openDocument("pricecheckdocumentid");
        ActivityController<ProductsListActivity> products = openProducts(details.get());
        ListAdapter adapter = waitForProducts(products.get());
        int before = server.received("pricecheckdocuments").size();
        enterPrice(products.get(), adapter, 0, "1.25");
        enterPrice(products.get(), adapter, 1, "2.5");
        details.pause();
        products.pause().stop().destroy();
        details.resume();
        waitForBackgroundWork();
        shadowOf(details.get()).clickMenuItem(R.id.send);

        Map<String, Object> sent = nextReceived("pricecheckdocuments", before);
        List<Map<String, Object>> lines = (List<Map<String, Object>>) sent.get("lines");
        assertEquals(2, lines.size());
        assertEquals(new java.math.BigDecimal("1.25"), new java.math.BigDecimal(String.valueOf(lines.get(0).get("price"))));
    }

    @Test
    public void aLoneDecimalPointAsPriceIsLeftOut() throws Exception {
        logInWithSampleData("pricecheckpoint@shop.test");
        ActivityController<DocumentDetailsActivity> details = openDocument("pricecheckdocumentid");
        ActivityController<ProductsListActivity> products = openProducts(details.get());
        ListAdapter adapter = waitForProducts(products.get());
        int before = server.received("pricecheckdocuments").size();
        enterPrice(products.get(), adapter, 0, ".");
        enterPrice(products.get(), adapter, 1, "2.5");
        details.pause();
        products.pause().stop().destroy();
        details.resume();
        waitForBackgroundWork();
        shadowOf(details.get()).clickMenuItem(R.id.send);

        Map<String, Object> sent = nextReceived("pricecheckdocuments", before);
        List<Map<String, Object>> lines = (List<Map<String, Object>>) sent.get("lines");
        assertEquals(1, lines.size());
        assertEquals(new java.math.BigDecimal("2.5"), new java.math.BigDecimal(String.valueOf(lines.get(0).get("price"))));
    }

    @Test
    public void priceCheckWithNoProductsIsNotSent() throws Exception {
        logInWithSampleData("pricecheckempty@shop.test");
        ActivityController<DocumentDetailsActivity> details = openDocument("pricecheckdocumentid");
        int before = server.received("pricecheckdocuments").size();
        shadowOf(details.get()).clickMenuItem(R.id.send);
        assertEquals(app.getString(R.string.document_needs_atleast_one_product), ShadowToast.getTextOfLatestToast());
        assertFalse(details.get().isFinishing());
        waitForBackgroundWork();
        assertEquals(before, server.received("pricecheckdocuments").size());
    }

    @Test
    public void photosAreKeptWhenTheirUploadFails() throws Exception {
        OOSDocumentProductModel oosLine = new OOSDocumentProductModel();
        String oosPhoto = photo("shelf.jpg");
        oosLine.imgUrls = new ArrayList<>(Collections.singletonList(oosPhoto));
        OOSDocument oosDocument = new OOSDocument();
        oosDocument.setOosDocumentModel(new OOSDocumentModel());
        oosDocument.getOOSDocumentModel().lines = Collections.singletonList(oosLine);
        runWithStorageDown(new SendOOSDocumentJob(oosDocument));
        assertTrue(new File(oosPhoto).exists());

        PriceCheckDocumentProductModel priceLine = new PriceCheckDocumentProductModel();
        String pricePhoto = photo("price.jpg");
        priceLine.imgUrls = new ArrayList<>(Collections.singletonList(pricePhoto));
        PriceCheckDocument priceDocument = new PriceCheckDocument();
        priceDocument.setPriceCheckDocumentModel(new PriceCheckDocumentModel());
        priceDocument.getPriceCheckDocumentModel().lines = Collections.singletonList(priceLine);
        runWithStorageDown(new SendPriceCheckDocumentJob(priceDocument));
        assertTrue(new File(pricePhoto).exists());
    }

    /** A picture as the camera leaves it in the app's files. */
    private String photo(String name) throws Exception {
        File file = new File(app.getExternalFilesDir("photos"), name);
        OutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Runs the job once while the photo storage can't be reached (a closed port). */
    private void runWithStorageDown(final Job sent) throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        app.getSettings().setStorageUrl("http://127.0.0.1:" + closed.getLocalPort());
        final CountDownLatch ran = new CountDownLatch(1);
        app.getOrdinaryJobManager().addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onAfterJobRun(Job job, int resultCode) {
                if (job.getClass() == sent.getClass()) {
                    ran.countDown();
                }
            }
        });
        app.getOrdinaryJobManager().addJob(sent);
        waitFor("the failed upload", new Callable<Boolean>() {
            public Boolean call() {
                return ran.getCount() == 0;
            }
        });
    }

    /** Types a price into a product row and confirms it with the enter key. */
    private void enterPrice(ProductsListActivity activity, ListAdapter adapter, int position, String price) {
        View row = adapter.getView(position, null, (StaggeredGridView) activity.findViewById(R.id.list));
        EditText field = (EditText) row.findViewById(R.id.price_edit_text);
        field.setText(price);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The document's menu opens the additional details; a note is typed there and kept on leaving. */
    private void addNote(ActivityController<DocumentDetailsActivity> details, String note) throws Exception {
        // As a user, once the screen has loaded: a load still running could show the document without the note.
        waitForBackgroundWork();
        shadowOf(details.get()).clickMenuItem(R.id.additional_info);
        Intent next = shadowOf(details.get()).getNextStartedActivity();
        final ActivityController<DocumentAdditionalDetailsActivity> additional = Robolectric.buildActivity(DocumentAdditionalDetailsActivity.class, next).setup();
        final EditText comment = (EditText) additional.get().findViewById(R.id.et_comment);
        // The field shows before the document is loaded; the loaded document's note would replace what is typed.
        waitFor("the loaded note field", new Callable<Boolean>() {
            public Boolean call() {
                return !additional.get().findViewById(R.id.pb_progress).isShown() && comment.getVisibility() == View.VISIBLE;
            }
        });
        comment.setText(note);
        details.pause();
        additional.pause().stop().destroy();
        details.resume();
        waitForBackgroundWork();
    }

    private ActivityController<DocumentDetailsActivity> openDocument(String idExtra) throws Exception {
        Intent intent = new Intent(app, DocumentDetailsActivity.class);
        intent.putExtra("salespointid", "SP1");
        intent.putExtra("divisionid", "D1");
        intent.putExtra("pricelistid", "PL1");
        intent.putExtra("visitid", (String) null);
        intent.putExtra(idExtra, "");
        ActivityController<DocumentDetailsActivity> controller = Robolectric.buildActivity(DocumentDetailsActivity.class, intent).setup();
        final DocumentDetailsActivity activity = controller.get();
        waitFor("the document", new Callable<Boolean>() {
            public Boolean call() {
                return inList(activity, R.id.ll_open_product_window_btn) != null;
            }
        });
        return controller;
    }

    /** The view with this id among the rows of the document screen's list, or null. */
    static View inList(android.app.Activity activity, int viewId) {
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.lv_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View found = adapter.getView(i, null, list).findViewById(viewId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private ActivityController<ProductsListActivity> openProducts(DocumentDetailsActivity details) {
        inList(details, R.id.ll_open_product_window_btn).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ProductsListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ProductsListActivity.class, next).setup();
    }

    private ListAdapter waitForProducts(ProductsListActivity activity) throws Exception {
        final StaggeredGridView list = (StaggeredGridView) activity.findViewById(R.id.list);
        waitFor("the products", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() >= 6;
            }
        });
        return list.getAdapter();
    }

    private void clickInRow(ProductsListActivity activity, ListAdapter adapter, int position, int viewId) {
        View row = adapter.getView(position, null, (StaggeredGridView) activity.findViewById(R.id.list));
        row.findViewById(viewId).performClick();
    }

    /** The first body the stand-in received in this list after the given count, once it comes. */
    static Map<String, Object> nextReceived(final String list, final int before) throws Exception {
        waitFor("a body in " + list, new Callable<Boolean>() {
            public Boolean call() {
                return server.received(list).size() > before;
            }
        });
        return (Map<String, Object>) server.received(list).get(before);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
