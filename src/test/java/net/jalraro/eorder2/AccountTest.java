package net.jalraro.eorder2;

import android.content.Intent;
import android.widget.EditText;

import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.StartActivity;
import net.jalraro.eorder2.fragment.LogInFragment;
import net.jalraro.eorder2.fragment.RegistrationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering an account from the start screen (J1). */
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
