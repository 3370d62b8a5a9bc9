package net.jalraro.eorder2;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The app starts at the login screen and logs in against the server stand-in. */
public class StartAndLoginTest extends AppTestCase {

    @Test
    public void logsInAndReachesTheMenu() throws Exception {
        server.createAccount("agent@shop.test", "secret1", "Shop");
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        final StartActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_email)).setText("agent@shop.test");
        ((EditText) activity.findViewById(R.id.et_password)).setText("secret1");
        final Button login = (Button) activity.findViewById(R.id.btn_login);
        login.performClick();
        waitFor("the menu", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        assertEquals(Settings.LogInStatus.LOGGED_IN, app.getSettings().getLoginStatus());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        assertNotNull(menu.findViewById(R.id.drawer_layout));
    }

    @Test
    public void theMenuStaysTheCurrentScreenWhenTheLoginScreenIsDestroyedAfterIt() throws Exception {
        server.createAccount("current@shop.test", "secret1", "Shop");
        logIn("current@shop.test", "secret1");
        // Started again while logged in, the start screen opens the menu and finishes.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(start.get()).getNextStartedActivity()).setup().get();
        start.pause().stop().destroy();
        assertSame(menu, app.getCurrentActivity());
    }
}
