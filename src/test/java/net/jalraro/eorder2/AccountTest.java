package net.jalraro.eorder2;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.SettingsActivity;
import net.jalraro.eorder2.activity.StartActivity;
import net.jalraro.eorder2.fragment.LogInFragment;
import net.jalraro.eorder2.fragment.RegistrationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering an account from the start screen; log out, clear data and full resync in Settings. */
public class AccountTest extends AppTestCase {

    @Test
    public void registersAnAccountAndReachesTheMenu() throws Exception {
        final StartActivity activity = openRegistration();
        fillRegistration(activity, "new@shop.test", PASSWORD);
        activity.findViewById(R.id.abtn_continue).performClick();
        waitFor("the menu", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });

        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(server.accountOf("new@shop.test"));
        assertEquals("new@shop.test", app.getSettings().getLastUser());
        assertEquals(Settings.LogInStatus.LOGGED_IN, app.getSettings().getLoginStatus());
        assertEquals(server.accountOf("new@shop.test").id, app.getLogInPreferences().getAccountId());
        assertNotNull(runSync());
    }

    @Test
    public void refusesAnEmailThatIsNoEmailAndAShortPassword() throws Exception {
        StartActivity activity = openRegistration();
        fillRegistration(activity, "not-an-email", PASSWORD);
        activity.findViewById(R.id.abtn_continue).performClick();
        assertNotNull(((EditText) activity.findViewById(R.id.et_email)).getError());

        fillRegistration(activity, "short@shop.test", "ab");
        activity.findViewById(R.id.abtn_continue).performClick();
        assertNotNull(((EditText) activity.findViewById(R.id.et_password)).getError());
        waitFor("nothing to run", new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        assertNull(server.accountOf("short@shop.test"));
        assertNull(server.accountOf("not-an-email"));
    }

    @Test
    public void anExistingAccountGoesBackToTheLoginScreen() throws Exception {
        server.createAccount("taken@shop.test", PASSWORD, "Shop");
        final StartActivity activity = openRegistration();
        fillRegistration(activity, "taken@shop.test", PASSWORD);
        activity.findViewById(R.id.abtn_continue).performClick();
        waitFor("the login screen", new Callable<Boolean>() {
            public Boolean call() {
                return currentFragment(activity) instanceof LogInFragment;
            }
        });
        assertEquals("An account with this email already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSettings().getLoginStatus() == Settings.LogInStatus.LOGGED_IN);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logsOutBackToTheStartScreen() throws Exception {
        final SettingsActivity settings = openSettings("logout@shop.test");
        settings.findViewById(R.id.abtn_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the log out", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(settings).peekNextStartedActivity() != null;
            }
        });
        Intent exit = shadowOf(settings).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // The EXIT path finishes in onCreate, so the activity goes no further than create.
        MenuActivity bounced = Robolectric.buildActivity(MenuActivity.class, exit).create().get();
        Intent start = shadowOf(bounced).getNextStartedActivity();

        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Settings.LogInStatus.NOT_LOGGED, app.getSettings().getLoginStatus());
        assertNull(app.getLogInPreferences().getUserToken());
        StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        assertTrue(currentFragment(startActivity) instanceof LogInFragment);
    }

    @Test
    public void fullResyncEmptiesTheTablesAndSyncsAgain() throws Exception {
        SettingsActivity settings = openSettings("resync@shop.test");
        shadowOf(app).clearStartedServices();
        settings.findViewById(R.id.full_resync).performClick();
        waitFor("the sync start", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        assertEquals(0, count("clients"));
        assertEquals(0, count("products"));

        assertNotNull(runSync());
        assertEquals(3, count("clients"));
        assertEquals(6, count("products"));
    }

    @Test
    public void clearDataInDeveloperViewEmptiesTheTablesWithoutSync() throws Exception {
        // developer view is turned on in the developer window, opened by a long press on the login screen's device id
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.atv_device_id).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.developer_view).performClick();
        assertTrue(app.getSettings().isDeveloperView());
        SettingsActivity settings = openSettings("clear@shop.test");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.clear_btn_container).getVisibility());
        shadowOf(app).clearStartedServices();
        settings.findViewById(R.id.abtn_clear_data).performClick();
        waitFor("the cleared message", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.data_cleared).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, count("clients"));
        assertEquals(0, count("pricelists"));
        assertNull(shadowOf(app).peekNextStartedService());
        app.getSettings().setDeveloperView(false);
    }

    /** Logs a new account with sample data in and opens Settings from the drawer's footer. */
    private SettingsActivity openSettings(String email) throws Exception {
        Intent next = logInWithSampleData(email);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        menu.findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(3, count("clients"));
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    }

    private StartActivity openRegistration() throws Exception {
        final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.findViewById(R.id.atv_register).performClick();
        waitFor("the registration screen", new Callable<Boolean>() {
            public Boolean call() {
                return currentFragment(activity) instanceof RegistrationFragment;
            }
        });
        assertTrue(activity.findViewById(R.id.et_company_name) != null);
        return activity;
    }

    private static void fillRegistration(StartActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_company_name)).setText("New shop");
        ((EditText) activity.findViewById(R.id.et_full_person_name)).setText("Ann Agent");
        ((EditText) activity.findViewById(R.id.et_phone)).setText("555 0100");
    }

    private static Object currentFragment(StartActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
