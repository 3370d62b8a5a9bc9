package net.jalraro.eorder2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.widget.ListView;

import net.jalraro.eorder2.activity.ClientModifyActivity;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.SurveyDocument;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.ReturnDocument;
import net.jalraro.eorder2.service.DocumentSendService;
import net.jalraro.eorder2.service.locationservice.LocationService;
import net.jalraro.eorder2.ui.adapter.CustomerListAdapter;
import net.jalraro.eorder2.ui.widget.TwoWayView;
import net.jalraro.eorder2.util.ReturnDocumentUtils;
import net.jalraro.eorder2.util.SurveyDocumentUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static net.jalraro.eorder2.OOSAndPriceCheckTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customers: browse, create, edit, visit, contact and pin location. */
public class CustomersTest extends AppTestCase {

    private MenuActivity openCustomerList(String email) throws Exception {
        Intent menuIntent = logInWithSampleData(email);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        waitForRows(menu, "SP1", "SP3", "SP2");
        return menu;
    }

    /** Waits until the customer list shows these sales points in this order. */
    private static void waitForRows(MenuActivity menu, final String... salesPointIds) throws Exception {
        final ListView list = (ListView) menu.findViewById(R.id.list);
        waitFor("the customers " + Arrays.toString(salesPointIds), new Callable<Boolean>() {
            public Boolean call() {
                CustomerListAdapter adapter = (CustomerListAdapter) list.getAdapter();
                List<String> shown = new ArrayList<>();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    shown.add(adapter.getSalesPointId(i));
                }
                return shown.equals(Arrays.asList(salesPointIds));
            }
        });
    }

    /** Server-side changes merged into a stored item. */
    private static void change(String email, String list, Object... keysAndValues) {
        Map<String, Object> item = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            item.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        server.accountOf(email).write(list, item, true);
    }

    private static Map<String, Object> location(double latitude, double longitude) {
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("latitude", latitude);
        location.put("longitude", longitude);
        return location;
    }

    private void simulateFix(double latitude, double longitude, long age) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis() - age);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private CustomerDetailsActivity openDetails(String salesPointId) throws Exception {
        Intent intent = new Intent(app, CustomerDetailsActivity.class).putExtra("salesPointId", salesPointId);
        final CustomerDetailsActivity details = Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup().get();
        waitFor("the details", new Callable<Boolean>() {
            public Boolean call() {
                return details.findViewById(R.id.iv_call) != null;
            }
        });
        return details;
    }

    /** The page a web view was told to load, fetched with the headers it was given. */
    static String webPage(android.webkit.WebView webView) throws Exception {
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : shadowOf(webView).getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(header.getKey(), header.getValue());
        }
        try (java.util.Scanner in = new java.util.Scanner(page.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void browsesSearchesSortsFiltersAndOpensACustomer() throws Exception {
        String email = "browse@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.put(email, "tags", new LinkedHashMap<String, Object>(Collections.singletonMap("tagid", (Object) "TG1")));
        change(email, "tags", "tagid", "TG1", "name", "vip", "group", "Status", "divisionid", "D1", "hidden", 0, "color", "#00ff00");
        change(email, "salespoints", "salespointid", "SP2", "tags", Collections.singletonList("TG1"));
        change(email, "salespoints", "salespointid", "SP3", "location", location(54.70, 25.30));
        change(email, "salespoints", "salespointid", "SP1", "location", location(55.70, 26.30));
        Intent menuIntent = logIn(email, PASSWORD);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        waitForRows(menu, "SP1", "SP3", "SP2");
        simulateFix(54.69, 25.29, 1000);
        simulateFix(54.69, 25.29, 0);

        SearchView search = (SearchView) menu.findViewById(R.id.sv_search);
        search.setQuery("green", true);
        waitForRows(menu, "SP2");
        search.setQuery("", false);
        search.findViewById(app.getResources().getIdentifier("search_close_btn", "id", "android")).performClick();
        waitForRows(menu, "SP1", "SP3", "SP2");

        assertTrue(shadowOf(menu).clickMenuItem(R.id.sort_by_distance));
        waitForRows(menu, "SP3", "SP1", "SP2");
        assertTrue(shadowOf(menu).clickMenuItem(R.id.sort_by_name));
        waitForRows(menu, "SP1", "SP3", "SP2");

        assertTrue(shadowOf(menu).clickMenuItem(R.id.tag));
        final android.app.FragmentManager fragments = menu.getFragmentManager();
        // The dialog is shown only once the tags have loaded in the background.
        waitFor("the tag dialog", new Callable<Boolean>() {
            public Boolean call() {
                return fragments.findFragmentByTag("tag_filter_dialog") != null;
            }
        });
        Dialog tags = ((android.app.DialogFragment) fragments.findFragmentByTag("tag_filter_dialog")).getDialog();
        ListView tagList = findFirst(tags.getWindow().getDecorView(), ListView.class);
        tagList.getAdapter().getView(0, null, tagList).performClick();
        tags.findViewById(R.id.fl_confirm_btn).performClick();
        waitForRows(menu, "SP2");

        ListView list = (ListView) menu.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(CustomerDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SP2", next.getStringExtra("salesPointId"));
        Robolectric.buildActivity(CustomerDetailsActivity.class, next).setup();
    }

    private static <T> T findFirst(View view, Class<T> type) {
        return type.cast(findView(view, type::isInstance));
    }

    @Test
    public void visitDateFilterKeepsTheCustomersPlannedThatDayAndShowsTheTutorial() throws Exception {
        String email = "planned@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        Map<String, Object> schedule = new LinkedHashMap<>();
        schedule.put("start", 2020);
        schedule.put("offset", 1);
        schedule.put("interval", 1);
        schedule.put("repeat", Collections.singletonList(1));
        Map<String, Object> everyDay = new LinkedHashMap<>();
        everyDay.put("pricelistid", "PL1");
        everyDay.put("schedule", schedule);
        everyDay.put("priority", 0);
        change(email, "salespoints", "salespointid", "SP3", "visits", Collections.singletonList(everyDay));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, logIn(email, PASSWORD)).setup().get();
        waitForRows(menu, "SP1", "SP3", "SP2");
        TwoWayView dates = (TwoWayView) menu.findViewById(R.id.twv_catalogs_list);
        dates.findViewById(R.id.tb_catalog).performClick();
        waitForRows(menu, "SP3");
        assertEquals(app.getString(R.string.visits_tutorial), messageOf(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void createsACustomer() throws Exception {
        MenuActivity menu = openCustomerList("create@shop.test");
        assertTrue(shadowOf(menu).clickMenuItem(R.id.create_client));
        final ClientModifyActivity form = Robolectric.buildActivity(ClientModifyActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        final int before = received("salespoints");
        type(form, R.id.client_id, "C9");
        type(form, R.id.client_name, "New Shop");
        type(form, R.id.salespoint_id, "SP9");
        type(form, R.id.address, "New Street 9");
        type(form, R.id.email, "new@shop.test");
        assertTrue(shadowOf(form).clickMenuItem(R.id.menu_item_accept));
        waitFor("the posted sales point", new Callable<Boolean>() {
            public Boolean call() {
                return received("salespoints") > before;
            }
        });
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(CustomerDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SP9", next.getStringExtra("salesPointId"));
        assertEquals("New Shop", last("clients").get("name"));
        assertEquals("C9", last("salespoints").get("clientid"));
        assertEquals(4, count("sales_points"));
    }

    @Test
    public void createRefusesAnEmptyNameAndAnEmailThatIsNoEmail() throws Exception {
        logInWithSampleData("refuse@shop.test");
        ClientModifyActivity form = Robolectric.buildActivity(ClientModifyActivity.class).setup().get();
        type(form, R.id.client_id, "C9");
        type(form, R.id.salespoint_id, "SP9");
        type(form, R.id.address, "New Street 9");
        type(form, R.id.email, "no email");
        assertTrue(shadowOf(form).clickMenuItem(R.id.menu_item_accept));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.field_cannot_be_empty), ((EditText) form.findViewById(R.id.client_name)).getError().toString());
        assertEquals(app.getString(R.string.value_is_not_email), ((EditText) form.findViewById(R.id.email)).getError().toString());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(3, count("sales_points"));
    }

    private ClientModifyActivity openEditForm(String salesPointId) throws Exception {
        CustomerDetailsActivity details = openDetails(salesPointId);
        assertTrue(shadowOf(details).clickMenuItem(R.id.edit_client));
        final ClientModifyActivity form = Robolectric.buildActivity(ClientModifyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor("the loaded form", new Callable<Boolean>() {
            public Boolean call() {
                return ((EditText) form.findViewById(R.id.address)).getText().length() > 0;
            }
        });
        return form;
    }

    @Test
    public void editsACustomer() throws Exception {
        logInWithSampleData("edit@shop.test");
        ClientModifyActivity form = openEditForm("SP1");
        final int before = received("salespoints");
        type(form, R.id.address, "Main Street 2");
        assertTrue(shadowOf(form).clickMenuItem(R.id.menu_item_accept));
        waitFor("the changed sales point", new Callable<Boolean>() {
            public Boolean call() {
                return received("salespoints") > before;
            }
        });
        assertEquals("Main Street 2", last("salespoints").get("address"));
        assertEquals("Main Street 2", app.getObjectManager().getHelper().getSalesPointDao()
                .readSalesPoint("SP1").getAddress());
        assertTrue(form.isFinishing());
    }

    @Test
    public void editUnchangedJustCloses() throws Exception {
        logInWithSampleData("unchanged@shop.test");
        ClientModifyActivity form = openEditForm("SP1");
        int before = received("salespoints") + received("clients");
        assertTrue(shadowOf(form).clickMenuItem(R.id.menu_item_accept));
        assertTrue(form.isFinishing());
        Thread.sleep(500);
        assertEquals(before, received("salespoints") + received("clients"));
    }

    @Test
    public void contactsTheCustomer() throws Exception {
        String email = "contact@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        change(email, "salespoints", "salespointid", "SP1", "email", "corner@shop.test");
        server.accountOf(email).settings.put("enablewebinfo", 1);
        logIn(email, PASSWORD);
        CustomerDetailsActivity details = openDetails("SP1");
        assertTrue(shadowOf(details).clickMenuItem(R.id.open_web));
        assertTrue(webPage((android.webkit.WebView) details.findViewById(R.id.web_client_info)).contains("Corner Shop Ltd"));
        details.findViewById(R.id.iv_call).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+37000000001", call.getDataString());
        details.findViewById(R.id.iv_write_email).performClick();
        assertEquals("corner@shop.test", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
        details.findViewById(R.id.ll_find_on_map).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("geo:"));
        shadowOf(app).checkActivities(true);
        details.findViewById(R.id.iv_call).performClick();
        assertEquals(app.getString(R.string.toast_no_phone_activity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsAndFinishesAVisit() throws Exception {
        logInWithSampleData("visit@shop.test");
        final CustomerDetailsActivity details = openDetails("SP2");
        final int before = received("visits");
        details.findViewById(R.id.start_visit).performClick();
        waitFor("the started visit", new Callable<Boolean>() {
            public Boolean call() {
                return received("visits") == before + 1;
            }
        });
        details.findViewById(R.id.end_visit).performClick();
        waitFor("the finished visit", new Callable<Boolean>() {
            public Boolean call() {
                return received("visits") == before + 2;
            }
        });
        List<Object> visits = server.received("visits");
        Map<?, ?> finished = (Map<?, ?>) visits.get(visits.size() - 1);
        assertEquals("SP2", finished.get("salespointid"));
        assertNotNull(finished.get("finish"));
    }

    /** Starts a visit on SP2's details screen and waits until the stand-in has it. */
    private CustomerDetailsActivity startVisit() throws Exception {
        CustomerDetailsActivity details = openDetails("SP2");
        final int before = received("visits");
        details.findViewById(R.id.start_visit).performClick();
        waitFor("the started visit", new Callable<Boolean>() {
            public Boolean call() {
                return received("visits") > before;
            }
        });
        return details;
    }

    @Test
    public void anUnfinishedMandatoryTaskBlocksFinishingTheVisit() throws Exception {
        String email = "mandatory@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.accountOf(email).settings.put("mandatorytasks", 1);
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("taskid", "T1");
        task.put("title", "Check the shelf");
        task.put("divisionid", "D1");
        task.put("userid", 999);
        task.put("closed", 0);
        task.put("mandatory", 1);
        task.put("salespointids", Collections.singletonList("SP2"));
        task.put("created", "2024-01-01T08:00:00Z");
        task.put("updated", "2024-01-01T08:00:00Z");
        server.put(email, "tasks", task);
        logIn(email, PASSWORD);
        CustomerDetailsActivity details = startVisit();
        int before = received("visits");
        details.findViewById(R.id.end_visit).performClick();
        assertEquals(app.getString(R.string.mandatory_tasks_needs_to_be_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, details.findViewById(R.id.visit_notification).getVisibility());
        Thread.sleep(500);
        assertEquals(before, received("visits"));
    }

    @Test
    public void anUnfilledMandatoryListItemOfAPosListBlocksFinishingTheVisit() throws Exception {
        String email = "mandatoryitem@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.put(email, "forms", FormsTest.form("LF1", "Shelf audit list", true));
        server.put(email, "poslists", map("poslistid", "POS1", "divisionid", "D1",
                "salespointids", Collections.singletonList("SP2")));
        server.put(email, "formlistitems", map("formlistitemid", "I1", "formid", "LF1", "title", "Top shelf",
                "mandatory", 1, "poslistids", Collections.singletonList("POS1")));
        logIn(email, PASSWORD);
        CustomerDetailsActivity details = startVisit();
        int before = received("visits");
        details.findViewById(R.id.end_visit).performClick();
        assertEquals(app.getString(R.string.mandatory_form_items_needs_to_be_finished), ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        assertEquals(before, received("visits"));
    }

    @Test
    public void unsentDocumentsAskToBeSentBeforeTheVisitFinishes() throws Exception {
        String email = "unsent@shop.test";
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        server.accountOf(email).settings.put("sendalldocumentsonvisitend", 1);
        server.put(email, "forms", FormsTest.form("F1", "Shelf survey", false));
        logIn(email, PASSWORD);
        app.getObjectManager().getHelper().getWritableDatabase().execSQL(
                "INSERT INTO document_details (document_id, salespoint_id, document_type, document_state) VALUES (?, ?, ?, ?)",
                new Object[] {"O1", "SP2", "ORDER", "NEW"});
        // a drafted return and a drafted survey, sent at the visit's end too
        DbHelper db = app.getObjectManager().getHelper();
        ReturnDocument drafted = ReturnDocumentUtils.createReturnDocument(app, "SP2", "PL1", "D1");
        db.getReturnDocumentDao().createReturnDocument(drafted);
        SurveyDocument survey = SurveyDocumentUtils.makeSurveyDocument("S1", "SP2", db.getFormDao().readForm("F1"));
        survey.getFieldResults().put(1, new BasicFieldResult<>("Shelf tidy"));
        db.getSurveyDocumentDao().createDocument(survey);
        final CustomerDetailsActivity details = startVisit();
        final int before = received("visits");
        details.findViewById(R.id.end_visit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.send_draft_documents_message), messageOf(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the finished visit", new Callable<Boolean>() {
            public Boolean call() {
                return received("visits") > before && details.isFinishing();
            }
        });
        assertNotNull(last("visits").get("finish"));
        waitFor("the return and the survey sent", new Callable<Boolean>() {
            public Boolean call() {
                runStartedServices(DocumentSendService.class);
                return received("returns") == 1 && received("formfillings") == 1;
            }
        });
        assertEquals(drafted.getDocumentId(), last("returns").get("returnid"));
        assertEquals(Order.State.SENDING, db.getReturnDocumentDao().readReturnDocument(drafted.getDocumentId()).getDocumentState());
    }

    @Test
    public void pinsTheSalesPointLocation() throws Exception {
        logInWithSampleData("pin@shop.test");
        CustomerDetailsActivity details = openDetails("SP3");
        final int before = received("salespoints");
        details.findViewById(R.id.aiv_pin_gps).performClick();
        assertTrue(runStartedServices(LocationService.class));
        simulateFix(54.6872, 25.2797, 0);
        waitFor("the sent location", new Callable<Boolean>() {
            public Boolean call() {
                return received("salespoints") > before;
            }
        });
        Map<?, ?> sent = (Map<?, ?>) last("salespoints").get("location");
        assertEquals(54.6872, ((Number) sent.get("latitude")).doubleValue(), 1e-6);
        assertEquals(54.6872, app.getObjectManager().getHelper().getSalesPointDao()
                .readSalesPoint("SP3").getLocation().getLatitude(), 1e-6);
    }

    private static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Map<?, ?> last(String list) {
        List<Object> bodies = server.received(list);
        return (Map<?, ?>) bodies.get(bodies.size() - 1);
    }

    private static int received(String list) {
        List<Object> bodies = server.received(list);
        return bodies == null ? 0 : bodies.size();
    }
}
