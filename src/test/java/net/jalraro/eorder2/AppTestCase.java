package net.jalraro.eorder2;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import net.jalraro.eorder2.activity.StartActivity;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.service.sync.SyncService;
import net.jalraro.eorder2.service.sync.SyncServiceEvent;
import net.jalraro.eorder2.service.sync.SyncState;

import net.jalraro.eorder2.stub.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app under Robolectric against the server stand-in: the app's
 * server URL setting points at the stand-in on 127.0.0.1 before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.WebViewWithoutSavedState.class)
public abstract class AppTestCase {

    protected static final String PASSWORD = "secret1";

    protected static StandInServer server;

    protected SalesApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        app = (SalesApplication) RuntimeEnvironment.getApplication();
        app.getSettings().setServer(server.baseUrl());
        app.getSettings().setStorageUrl("http://127.0.0.1:" + server.port());
        app.getSettings().setInvoicesUrl("http://127.0.0.1:" + server.port());
        app.getObjectManager().restart();
        app.restartServerConector();
        // Robolectric starts the manifest's content providers only when asked: Picasso.get() needs its own.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "net.jalraro.eorder2.com.squareup.picasso");
    }

    /**
     * Logs in through the login screen as a user would (the user must exist on the stand-in), runs
     * the full sync that the login starts and returns the intent of the screen reached (MenuActivity).
     */
    protected Intent logIn(String email, String password) throws Exception {
        final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        waitFor("the login", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        runSync();
        return next;
    }

    /** A new account with the stand-in's sample data, logged in and synced. */
    protected Intent logInWithSampleData(String email) throws Exception {
        server.createAccount(email, PASSWORD, "Sample shop");
        server.createSampleData(email);
        return logIn(email, PASSWORD);
    }

    /**
     * Runs the services the app has asked to start (Robolectric only records them), and waits until
     * the sync that they start has finished (not one of an earlier start); returns its last event.
     */
    protected SyncServiceEvent runSync() throws Exception {
        final SyncWatcher watcher = new SyncWatcher();
        List<Intent> intents = takeStartedServices(SyncService.class);
        if (intents.isEmpty()) {
            return null;
        }
        for (Intent intent : intents) {
            watcher.instructions.add(intent.getParcelableExtra(SyncService.ARG_SYNC_INSTRUCTIONS));
        }
        SmartEventBus.getDefault().register(watcher);
        try {
            startServices(SyncService.class, intents);
            waitFor("the sync", new Callable<Boolean>() {
                public Boolean call() {
                    return watcher.finished != null;
                }
            });
            return watcher.finished;
        } finally {
            SmartEventBus.getDefault().unregister(watcher);
        }
    }

    /** Starts each recorded start of the given service; true if there was one. */
    protected boolean runStartedServices(Class<? extends Service> serviceClass) {
        List<Intent> intents = takeStartedServices(serviceClass);
        startServices(serviceClass, intents);
        return !intents.isEmpty();
    }

    /** Takes all recorded service starts; returns those of the given service. */
    private List<Intent> takeStartedServices(Class<? extends Service> serviceClass) {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** As Android does, one running instance of the service gets every start command in turn. */
    private static void startServices(Class<? extends Service> serviceClass, List<Intent> intents) {
        ServiceController<? extends Service> service = null;
        for (int i = 0; i < intents.size(); i++) {
            service = service == null ? Robolectric.buildService(serviceClass, intents.get(i)).create() : service.withIntent(intents.get(i));
            service.startCommand(0, i + 1);
        }
    }

    /** Collects the FINISHED event of the sync run with the given instructions. */
    public static class SyncWatcher {
        final List<Object> instructions = new ArrayList<>();
        volatile SyncServiceEvent finished;

        public void onEvent(SyncServiceEvent event) {
            if (event.syncState == SyncState.FINISHED && instructions.contains(event.instructions)) {
                finished = event;
            }
        }
    }

    /**
     * What a test started in the background must not outlive it: its AsyncTasks (a sync, list
     * loads) are waited for, the app's job managers stopped, and the process-wide event bus, on
     * which the test's application and screens stay registered, is dropped for the next test.
     */
    @After
    public void stopBackgroundWork() throws Exception {
        waitForBackgroundWork();
        app.getSyncJobManager().stop();
        app.getOrdinaryJobManager().stop();
        app.getTaskerJobManager().stop();
        ReflectionHelpers.setStaticField(SmartEventBus.class, "defaultInstance", null);
    }

    /** Installs a camera app for the capture intent; each test gets a fresh file provider for its own files folder. */
    protected void installCameraApp() throws Exception {
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // The host gives each test its own files folder; the file provider keeps the first one's.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Plays the camera app the screen asked for: writes a picture where it was asked to, in this files folder; returns the request. */
    protected Intent takePictureFor(android.app.Activity asking, String folder) throws Exception {
        Intent camera = shadowOf(asking).getNextStartedActivity();
        org.junit.Assert.assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(app.getExternalFilesDir(folder), output.getLastPathSegment()));
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return camera;
    }

    /**
     * Runs the main looper until no AsyncTask runs or waits and nothing is queued on the looper, for 150 ms on end: a
     * task handed to an idle pool thread shows as neither queued nor running until that thread wakes up.
     */
    protected static void waitForBackgroundWork() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        final long[] quietSince = {0};
        waitFor("the background work", new Callable<Boolean>() {
            public Boolean call() {
                if (pool.getActiveCount() != 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                    quietSince[0] = 0;
                    return false;
                }
                if (quietSince[0] == 0) {
                    quietSince[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - quietSince[0] >= 150;
            }
        });
    }

    /** The number of rows in a table of the app's database. */
    protected long count(String table) {
        return android.database.DatabaseUtils.queryNumEntries(app.getObjectManager().getHelper().getReadableDatabase(), table);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Clicks the main menu's drawer button with this id (1 dashboard ... 9 settings). */
    protected static void clickDrawerButton(android.app.Activity menu, int buttonId) {
        android.view.ViewGroup buttons = (android.view.ViewGroup) menu.findViewById(R.id.ll_drawer_buttons_container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (Integer.valueOf(buttonId).equals(buttons.getChildAt(i).getTag(R.id.TAG_ID))) {
                buttons.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no drawer button " + buttonId);
    }

    /**
     * The platform's WebView.restoreState(null) restores nothing; Robolectric's shadow throws on
     * null, which the screens with a web page pass on their first start.
     */
    @Implements(android.webkit.WebView.class)
    public static class WebViewWithoutSavedState extends ShadowWebView {
        @Implementation
        @Override
        protected android.webkit.WebBackForwardList restoreState(android.os.Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /** The first view of the tree under root, depth first, that the condition accepts, or null. */
    protected static android.view.View findView(android.view.View root, java.util.function.Predicate<android.view.View> condition) {
        if (condition.test(root)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = findView(((android.view.ViewGroup) root).getChildAt(i), condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
