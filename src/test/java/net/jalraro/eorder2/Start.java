package net.jalraro.eorder2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.jalraro.eorder2.activity.StartActivity;
import net.jalraro.eorder2.stub.StandInServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the server stand-in on 127.0.0.1, then the launcher activity
 * under Robolectric with the app's server URL setting pointed at the stand-in, and prints what the
 * first screen shows.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Server stand-in: " + server.baseUrl());
        // Robolectric loads the app in a class loader of its own: the address goes by a property.
        System.setProperty("eorder.server.port", String.valueOf(server.port()));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(FirstScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the launcher activity and prints its views' texts. */
    @RunWith(RobolectricTestRunner.class)
    public static class FirstScreen {

        @org.junit.Test
        public void show() {
            SalesApplication app = (SalesApplication) RuntimeEnvironment.getApplication();
            String origin = "http://127.0.0.1:" + System.getProperty("eorder.server.port");
            app.getSettings().setServer(origin + "/v1/");
            app.getSettings().setStorageUrl(origin);
            app.getSettings().setInvoicesUrl(origin);
            app.getObjectManager().restart();
            app.restartServerConector();
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            System.out.println("First screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                String text = textView.getText().toString();
                if (text.isEmpty() && view instanceof EditText && textView.getHint() != null) {
                    text = "[" + textView.getHint() + "]";
                }
                if (!text.isEmpty()) {
                    System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
