package net.jalraro.eorder2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.jalraro.eorder2.activity.CashReceiptActivity;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.activity.ListedFormItemsActivity;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.PhotoCommentActivity;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.fragment.CaldroidFragmentWithouTitle;
import net.jalraro.eorder2.stub.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Document history and resending, history photos and a photo opened again from history. */
public class HistoryTest extends AppTestCase {

    @Test
    public void historyOpensDocumentsByTypeAndResendsFailedOne() throws Exception {
        final String email = "history@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.putSent(email, "photos", photo("PH1", "SP1", "Back shelf"));
        server.put(email, "forms", FormsTest.form("LF1", "Shelf audit list", true));
        server.accountOf(email).settings.put("enablelistedforms", 1);
        for (String item : new String[] {"LI1", "LI2"}) {
            server.put(email, "formlistitems", OOSAndPriceCheckTest.map("formlistitemid", item, "formid", "LF1", "title", "Shelf " + item,
                    "salespointids", Arrays.asList("SP1")));
        }
        server.putSent(email, "formfillings", OOSAndPriceCheckTest.map("formfillingid", "FF1", "formid", "LF1", "salespointid", "SP1",
                "values", Arrays.asList(OOSAndPriceCheckTest.map("id", 1, "value", "Clean", "formlistitemid", "LI1"))));
        Intent menuIntent = logIn(email, PASSWORD);

        // A cash receipt confirmed while the stand-in is down: its first sending fails.
        server.down = true;
        final CashReceiptActivity receipt = openCashReceipt("SP2");
        ((EditText) receipt.findViewById(R.id.sum)).setText("40.00");
        ((EditText) receipt.findViewById(R.id.cash_receipt_nr)).setText("CR-7");
        shadowOf(receipt).clickMenuItem(R.id.send);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the refused sending", new Callable<Boolean>() {
            public Boolean call() {
                return server.dropped > 0;
            }
        });
        Thread.sleep(1000);
        server.down = false;
        assertTrue(server.received("cashreceipts").isEmpty());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        clickDrawerButton(menu, 5);
        final ListView list = (ListView) menu.findViewById(R.id.lv_documents_list);
        waitFor("the history list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 3;
            }
        });

        Intent opened = openFromList(menu, list, DocumentType.CASH_RECEIPT);
        assertEquals(CashReceiptActivity.class.getName(), opened.getComponent().getClassName());
        String receiptId = opened.getStringExtra("cashreceiptid");
        assertEquals(Order.State.SENDING, stateOf(list, DocumentType.CASH_RECEIPT));

        // The photo is only on the stand-in: it is made from its history entry first.
        assertEquals(0, count("client_photo_documents"));
        opened = openFromList(menu, list, DocumentType.CLIENT_PHOTO);
        assertEquals(PhotoCommentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("PH1", opened.getStringExtra("document_id"));
        assertTrue(opened.getBooleanExtra("edit_blocked", false));
        assertEquals(1, count("client_photo_documents"));

        // The filling of a listed form, only on the stand-in: it opens on the form's items.
        opened = openFromList(menu, list, DocumentType.SURVEY);
        assertEquals(ListedFormItemsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("FF1", opened.getStringExtra("formfillingid"));
        final ListedFormItemsActivity items = Robolectric.buildActivity(ListedFormItemsActivity.class, opened).setup().get();
        final java.util.List<View> rows = new java.util.ArrayList<>();
        waitFor("the form's items", new Callable<Boolean>() {
            public Boolean call() {
                rows.clear();
                FormsTest.taggedRows(items.findViewById(R.id.list_layout), rows);
                return rows.size() == 2;
            }
        });

        // The queue sends the receipt again a minute after the failure.
        long end = System.currentTimeMillis() + 90000;
        while (server.received("cashreceipts").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        Map<String, Object> posted = (Map<String, Object>) server.received("cashreceipts").get(0);
        assertEquals(receiptId, posted.get("cashreceiptid"));
        assertEquals("CR-7", posted.get("cashreceiptdocumentnr"));
        final String id = receiptId;
        waitFor("the receipt marked sent", new Callable<Boolean>() {
            public Boolean call() {
                return app.getObjectManager().getHelper().getCashReceiptDocumentDao()
                        .readCashReceiptDocument(id).getState() == Order.State.SENT;
            }
        });
    }

    @Test
    public void documentOnlyOnStandInIsNotOpenedWhileItIsDown() throws Exception {
        final String email = "historydown@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.putSent(email, "cashreceipts", cashReceipt("CRS1", "SP1"));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, logIn(email, PASSWORD)).setup().get();
        clickDrawerButton(menu, 5);
        final ListView list = (ListView) menu.findViewById(R.id.lv_documents_list);
        waitFor("the history list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        server.down = true;
        try {
            shadowOf(list).performItemClick(0);
            waitFor("the failed download", new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
        } finally {
            server.down = false;
        }
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(0, count("cashreceiptdocument"));
    }

    @Test
    public void surveyDownloadedFromHistoryKeepsItsDateAnswer() throws Exception {
        final String email = "historydate@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.put(email, "forms", FormsTest.form("F2", "Shelf survey", false));
        server.putSent(email, "formfillings", OOSAndPriceCheckTest.map("formfillingid", "FS1", "formid", "F2", "salespointid", "SP1",
                "values", Arrays.asList(OOSAndPriceCheckTest.map("id", 1, "value", "Clean"), OOSAndPriceCheckTest.map("id", 3, "value", "2024-06-15"))));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, logIn(email, PASSWORD)).setup().get();
        clickDrawerButton(menu, 5);
        final ListView list = (ListView) menu.findViewById(R.id.lv_documents_list);
        waitFor("the history list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });

        Intent opened = openFromList(menu, list, DocumentType.SURVEY);
        assertEquals("FS1", opened.getStringExtra("survey_document_id"));
        Date checkedOn = (Date) app.getObjectManager().getHelper().getSurveyDocumentDao().readSurveyDocument("FS1")
                .getFieldResults().get(3).getResult();
        assertEquals("2024-06-15", new SimpleDateFormat("yyyy-MM-dd").format(checkedOn));
    }

    @Test
    public void orderDownloadedWhileTheScreenTurnsIsOpened() throws Exception {
        final String email = "historyturn@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.putSent(email, "orders", OOSAndPriceCheckTest.map("orderid", "OS1", "salespointid", "SP1",
                "updated", utc(new Date()), "lines", new java.util.ArrayList<Object>(),
                "origin", OOSAndPriceCheckTest.map("pricelistid", "PL1", "divisionid", "D1")));
        org.robolectric.android.controller.ActivityController<MenuActivity> controller =
                Robolectric.buildActivity(MenuActivity.class, logIn(email, PASSWORD)).setup();
        clickDrawerButton(controller.get(), 5);
        final ListView list = (ListView) controller.get().findViewById(R.id.lv_documents_list);
        waitFor("the history list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });

        // The download ends while the screen turns; its result waits for the screen built anew.
        shadowOf(list).performItemClick(0);
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        while (pool.getActiveCount() != 0 || !pool.getQueue().isEmpty()) {
            Thread.sleep(50);
        }
        controller.recreate();
        final MenuActivity menu = controller.get();
        waitFor("the opened order", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(menu).peekNextStartedActivity() != null;
            }
        });
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(net.jalraro.eorder2.activity.DocumentDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("OS1", opened.getStringExtra("order_id"));
    }

    @Test
    public void photoOpenedFromCustomerHistoryIsReadOnly() throws Exception {
        final String email = "historyphoto@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.putSent(email, "photos", photo("PH2", "SP1", "Front shelf"));
        logIn(email, PASSWORD);
        CustomerDetailsActivity customer = openCustomer("SP1");
        clickTab(customer, R.string.history);
        final ListView list = (ListView) customer.findViewById(R.id.lv_documents_list);
        waitFor("the customer's history", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        Intent intent = openFromList(customer, list, DocumentType.CLIENT_PHOTO);

        final PhotoCommentActivity photo = Robolectric.buildActivity(PhotoCommentActivity.class, intent).setup().get();
        waitFor("the photo's note", new Callable<Boolean>() {
            public Boolean call() {
                return "Front shelf".equals(((EditText) photo.findViewById(R.id.et_note)).getText().toString());
            }
        });
        assertFalse(((EditText) photo.findViewById(R.id.et_note)).isEnabled());
        assertEquals(View.GONE, photo.findViewById(R.id.abtn_add_tag).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.add_photo).getVisibility());
        assertFalse(shadowOf(photo).getOptionsMenu().findItem(R.id.menu_item_send).isVisible());
    }

    @Test
    public void historyPhotosFilterByDateAndOpenFullScreen() throws Exception {
        final String email = "historyphotos@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.putSent(email, "photos", photo("PH3", "SP1", "Today"));
        Map<String, Object> old = new LinkedHashMap<>();
        old.put("objectid", "PH0");
        old.put("kind", "photo");
        old.put("salespointid", "SP1");
        old.put("userid", String.valueOf(server.userOf(email).get("id")));
        old.put("divisionid", "D1");
        old.put("updated", utc(new Date(System.currentTimeMillis() - 5L * 24 * 3600 * 1000)));
        old.put("deleted", 0);
        old.put("historyphotourl", server.baseUrl() + "photos/old.jpg");
        server.put(email, "historyphotos", old);
        logIn(email, PASSWORD);

        final CustomerDetailsActivity customer = openCustomer("SP1");
        clickTab(customer, R.string.photos);
        final GridView grid = (GridView) customer.findViewById(R.id.grid_view);
        waitFor("the history photos", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() >= 2;
            }
        });
        final int all = grid.getAdapter().getCount();
        assertEquals(2, photoViews(grid).size());

        // From today on: the picker's choice leaves only today's photo.
        customer.findViewById(R.id.date_from).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CaldroidFragmentWithouTitle picker = (CaldroidFragmentWithouTitle)
                customer.getSupportFragmentManager().findFragmentByTag("TAG_FROM");
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        today.set(java.util.Calendar.MILLISECOND, 0);
        picker.getView().findViewWithTag(today.getTime()).performClick();
        waitFor("the filtered photos", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() > 0 && grid.getAdapter().getCount() < all;
            }
        });
        assertEquals(1, photoViews(grid).size());

        shadowOf(Looper.getMainLooper()).idle();
        photoViews(grid).get(0).performClick();
        Intent image = shadowOf(customer).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getStringExtra("img_location").endsWith("today.jpg"));
        Robolectric.buildActivity(ImageViewActivity.class, image).setup();
    }

    // ---------------------------------------------------------------- helpers

    /** A photo document as the stand-in keeps a posted one (url: its pictures in the photo store). */
    private Map<String, Object> photo(String id, String salesPointId, String note) {
        Map<String, Object> photo = new LinkedHashMap<>();
        photo.put("photoid", id);
        photo.put("salespointid", salesPointId);
        photo.put("divisionid", "D1");
        photo.put("notes", note);
        photo.put("tags", Arrays.asList("Shelf"));
        photo.put("url", Arrays.asList("http://127.0.0.1:" + server.port() + "/eorder-temp/" + note.toLowerCase().replace(' ', '-') + ".jpg"));
        return photo;
    }

    private static Map<String, Object> cashReceipt(String id, String salesPointId) {
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("cashreceiptid", id);
        receipt.put("salespointid", salesPointId);
        receipt.put("cashreceiptdocumentnr", "CR-" + id);
        receipt.put("sum", 25.5);
        return receipt;
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(StandInServer.dateTimeFormat);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Taps the list's row of this type and returns the screen it starts (after a download if needed). */
    private static Intent openFromList(final android.app.Activity activity, ListView list, DocumentType type) throws Exception {
        shadowOf(list).performItemClick(positionOf(list, type));
        waitFor("the opened " + type, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int positionOf(ListView list, DocumentType type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((IDocumentDetails) list.getAdapter().getItem(i)).getDocumentType() == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " in the list");
    }

    private static Order.State stateOf(ListView list, DocumentType type) {
        return ((IDocumentDetails) list.getAdapter().getItem(positionOf(list, type))).getDocumentState();
    }

    /** The grid's photo cells (the ones a tap opens), laid out on a phone-sized screen. */
    private static java.util.List<View> photoViews(GridView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        java.util.List<View> photos = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The sticky-header grid wraps each cell in a frame of its own.
            View cell = grid.getChildAt(i);
            while (!cell.hasOnClickListeners() && cell instanceof ViewGroup && ((ViewGroup) cell).getChildCount() == 1) {
                cell = ((ViewGroup) cell).getChildAt(0);
            }
            if (cell.hasOnClickListeners()) {
                photos.add(cell);
            }
        }
        return photos;
    }

    private void clickTab(CustomerDetailsActivity customer, int titleRes) {
        findByText(customer.getWindow().getDecorView(), app.getString(titleRes)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the customer's screen: Cash receipt, no visit; the receipt screen with its invoices loaded. */
    private CashReceiptActivity openCashReceipt(String salesPointId) throws Exception {
        CustomerDetailsActivity customer = openCustomer(salesPointId);
        clickActionButton(customer, R.string.document_cash_receipt);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent intent = shadowOf(customer).getNextStartedActivity();
        final CashReceiptActivity receipt = Robolectric.buildActivity(CashReceiptActivity.class, intent).setup().get();
        waitFor("the invoices", new Callable<Boolean>() {
            public Boolean call() {
                return receipt.findViewById(R.id.pb_progress).getVisibility() != View.VISIBLE;
            }
        });
        return receipt;
    }

    @After
    public void standInUp() {
        server.down = false;
    }

    private CustomerDetailsActivity openCustomer(String salesPointId) {
        Intent intent = new Intent(app, CustomerDetailsActivity.class);
        intent.putExtra("salesPointId", salesPointId);
        CustomerDetailsActivity activity = Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void clickActionButton(final CustomerDetailsActivity activity, int titleRes) throws Exception {
        final String title = app.getString(titleRes);
        waitFor("the button " + title, new Callable<Boolean>() {
            public Boolean call() {
                return findByText(activity.getWindow().getDecorView(), title) != null;
            }
        });
        View button = findByText(activity.getWindow().getDecorView(), title);
        while (button.getId() != R.id.ll_image_button_with_title_under) {
            button = (View) button.getParent();
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findByText(View view, String text) {
        return findView(view, v -> v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()));
    }

    private void answerDialog(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
