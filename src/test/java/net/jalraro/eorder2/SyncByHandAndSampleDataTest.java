package net.jalraro.eorder2;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.StartActivity;
import net.jalraro.eorder2.data.dao.ClientDao;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync by hand, start with sample data or empty, payment required (402). */
public class SyncByHandAndSampleDataTest extends AppTestCase {

    private static final String WELCOME_DIALOG = "welcome_dialog";

    @Test
    public void drawerSyncButtonBringsACustomerAddedOnTheServer() throws Exception {
        Intent next = logInWithSampleData("hand@shop.test");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        runSync();
        app.getSettings().setLastSync(new Date(0));
        server.put("hand@shop.test", "clients", map("clientid", "C9", "name", "Late Shop", "partyidentification", "109"));
        server.put("hand@shop.test", "salespoints", map("salespointid", "SP9", "clientid", "C9", "address", "New Road 9"));

        menu.findViewById(R.id.aiv_sync_btn).performClick();
        assertNotNull(runSync());

        ClientDao clients = app.getObjectManager().getHelper().getClientDao();
        assertEquals("Late Shop", clients.readClientBySalesPointId("SP9").getName());
        assertEquals(4, count("clients"));
        assertTrue(app.getSettings().getLastSync().after(new Date(0)));
        assertEquals(new SimpleDateFormat("d MMM HH:mm").format(app.getSettings().getLastSync()),
                ((TextView) menu.findViewById(R.id.atv_last_sync_date)).getText().toString());
    }

    @Test
    public void syncAfterADivisionChangedOnTheServerFinishesAndKeepsItsKpis() throws Exception {
        server.createAccount("division@shop.test", PASSWORD, "Sample shop");
        server.createSampleData("division@shop.test");
        server.put("division@shop.test", "customkpis", map("divisionid", "D1", "kpitype", "visits", "periodtype", 30,
                "periodstart", net.jalraro.eorder2.util.DateUtils.getNewIsoDateFormat().format(new Date()), "value", 7));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, logIn("division@shop.test", PASSWORD)).setup().get();
        runSync();
        assertEquals(1, count("customkpi"));
        server.put("division@shop.test", "divisions", map("divisionid", "D1", "name", "Renamed division",
                "producthistorylinecount", 5));

        menu.findViewById(R.id.aiv_sync_btn).performClick();
        assertNull(runSync().exception);
        assertEquals(1, count("customkpi"));
    }

    @Test
    public void syncAfterTheTrialShowsThePaymentRequiredDialog() throws Exception {
        Intent next = logInWithSampleData("late@shop.test");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        runSync();
        server.accountOf("late@shop.test").trialEnds = LocalDate.now().minusDays(1);

        menu.findViewById(R.id.aiv_sync_btn).performClick();
        SyncServiceEvent event = runSync();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(402, event.exception.getStatusCode());
        android.app.DialogFragment payment = (android.app.DialogFragment) menu.getFragmentManager().findFragmentByTag("payment_required_dialog");
        android.view.View dialog = payment.getDialog().getWindow().getDecorView();
        assertNotNull(findText(dialog, app.getString(R.string.trial_expired)));
        assertNotNull(findText(dialog, app.getString(R.string.trial_expired_message)));

        // the trial extended, the next sync runs afresh and does not report the old failure
        server.accountOf("late@shop.test").trialEnds = LocalDate.now().plusDays(30);
        server.put("late@shop.test", "clients", map("clientid", "C9", "name", "Late Shop", "partyidentification", "109"));
        menu.findViewById(R.id.aiv_sync_btn).performClick();
        assertNull(runSync().exception);
        assertEquals(4, count("clients"));
    }

    @Test
    public void newAccountStartsWithSampleDataFromTheWelcomeDialog() throws Exception {
        final MenuActivity menu = register("new@shop.test");
        DialogFragment welcome = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG);
        assertEquals(0, count("clients"));
        assertShowsText(welcome.getView(), app.getString(R.string.welcome_title));
        assertShowsText(welcome.getView(), app.getString(R.string.welcome_message));
        assertShowsText(welcome.getView().findViewById(R.id.start_with_sample), app.getString(R.string.start_with_sample_data));
        assertShowsText(welcome.getView().findViewById(R.id.start_empty), app.getString(R.string.start_empty));

        welcome.getView().findViewById(R.id.start_with_sample).performClick();
        waitFor("the sample data", new Callable<Boolean>() {
            public Boolean call() {
                return menu.getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG) == null;
            }
        });
        runSync();

        assertTrue(server.accountOf("new@shop.test").withSampleData);
        assertEquals(3, count("clients"));
        assertEquals(6, count("products"));
        assertFalse(app.getStatePreferences().isDisplayWelcomeDialog());
    }

    @Test
    public void startingEmptyClosesTheWelcomeDialogForGood() throws Exception {
        MenuActivity menu = register("empty@shop.test");
        DialogFragment welcome = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG);

        welcome.getView().findViewById(R.id.start_empty).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(menu.getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG));
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(WELCOME_DIALOG));
        assertFalse(server.accountOf("empty@shop.test").withSampleData);
    }

    @Test
    public void adminDeletesTheSampleDataWithHisPassword() throws Exception {
        Intent next = logInWithSampleData("admin@shop.test");
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        runSync();

        menu.findViewById(R.id.delete_all_data).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.DialogFragment password = (android.app.DialogFragment) menu.getFragmentManager().findFragmentByTag("password_dialog_tag");
        ((EditText) password.getDialog().findViewById(R.id.password)).setText(PASSWORD);
        ((androidx.appcompat.app.AlertDialog) password.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes once the deletion task has cleared the local data and asked for the sync.
        waitFor("the deletion", new Callable<Boolean>() {
            public Boolean call() {
                return menu.getFragmentManager().findFragmentByTag("password_dialog_tag") == null;
            }
        });
        assertNotNull(runSync());

        assertFalse(server.accountOf("admin@shop.test").withSampleData);

        assertEquals(0, count("clients"));
        assertEquals(0, count("products"));
    }

    private static void assertShowsText(android.view.View root, final String text) {
        assertNotNull("no view shows " + text, findView(root, v -> v instanceof TextView && v.isShown()
                && text.equals(((TextView) v).getText().toString())));
    }

    /** Registers a new account through the registration screen; returns the menu it reaches. */
    private MenuActivity register(String email) throws Exception {
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.atv_register).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) start.findViewById(R.id.et_company_name)).setText("New shop");
        ((EditText) start.findViewById(R.id.et_full_person_name)).setText("Ann Owner");
        ((EditText) start.findViewById(R.id.et_email)).setText(email);
        ((EditText) start.findViewById(R.id.et_phone)).setText("+37060000000");
        ((EditText) start.findViewById(R.id.et_password)).setText(PASSWORD);
        start.findViewById(R.id.abtn_continue).performClick();
        waitFor("the registration", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(start).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(start).getNextStartedActivity();
        runSync();
        return Robolectric.buildActivity(MenuActivity.class, next).setup().get();
    }

    private static android.view.View findText(android.view.View root, final String text) {
        return findView(root, new java.util.function.Predicate<android.view.View>() {
            public boolean test(android.view.View view) {
                return view instanceof TextView && text.contentEquals(((TextView) view).getText());
            }
        });
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
