package net.jalraro.eorder2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.SettingsActivity;
import net.jalraro.eorder2.activity.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Walks the app by touch from its first screen on a phone of 360 x 740 dp, with real text sizes: each
 * control and text shown has a size, lies on the screen (or in a list or scroll view) and takes a touch.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensTest extends AppTestCase {

    @Test
    public void everyScreenWithinThreeTouchesOfTheStartIsUsable() throws Exception {
        final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertUsable("login", start);
        touch(start, start.findViewById(R.id.atv_register));
        assertUsable("registration", start);
        ((EditText) start.findViewById(R.id.et_company_name)).setText("Phone shop");
        ((EditText) start.findViewById(R.id.et_full_person_name)).setText("Ann Owner");
        ((EditText) start.findViewById(R.id.et_email)).setText("phone@shop.test");
        ((EditText) start.findViewById(R.id.et_phone)).setText("+37060000000");
        ((EditText) start.findViewById(R.id.et_password)).setText(PASSWORD);
        touch(start, start.findViewById(R.id.abtn_continue));
        waitFor("the registration", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(start).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(start).getNextStartedActivity();
        runSync();
        final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        final DialogFragment welcome = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("welcome_dialog");
        assertUsable("welcome dialog", welcome.getDialog().getWindow().getDecorView());
        touch(welcome.getDialog().getWindow().getDecorView(), welcome.getView().findViewById(R.id.start_with_sample));
        waitFor("the sample data", new Callable<Boolean>() {
            public Boolean call() {
                return menu.getSupportFragmentManager().findFragmentByTag("welcome_dialog") == null;
            }
        });
        runSync();
        waitForBackgroundWork();
        assertUsable("customer list", menu);

        ViewGroup buttons = (ViewGroup) menu.findViewById(R.id.ll_drawer_buttons_container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            touch(menu, findView(menu.findViewById(R.id.toolbar), view -> view instanceof ImageButton));
            assertUsable("drawer", menu.getWindow().getDecorView(), (View) buttons.getParent());
            View button = buttons.getChildAt(i);
            touch(menu, button);
            waitForBackgroundWork();
            assertUsable("drawer entry " + button.getTag(R.id.TAG_ID), menu);
        }

        touch(menu, findView(menu.findViewById(R.id.toolbar), view -> view instanceof ImageButton));
        touch(menu, menu.findViewById(R.id.settings));
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertUsable("settings", Robolectric.buildActivity(SettingsActivity.class, settings).setup().get());

        // Back from the settings, the drawer is still open.
        touch(menu, findView(buttons, view -> Integer.valueOf(4).equals(view.getTag(R.id.TAG_ID))));
        waitForBackgroundWork();
        AbsListView customers = (AbsListView) menu.findViewById(R.id.list);
        touch(menu, customers.getChildAt(0));
        Intent details = shadowOf(menu).getNextStartedActivity();
        assertEquals(CustomerDetailsActivity.class.getName(), details.getComponent().getClassName());
        CustomerDetailsActivity customer = Robolectric.buildActivity(CustomerDetailsActivity.class, details).setup().get();
        waitForBackgroundWork();
        assertUsable("customer details", customer);
    }

    /** Touches the middle of the view through the window, as a finger would, and fails if another view takes it. */
    private static void touch(Activity activity, View view) {
        touch(activity.getWindow().getDecorView(), view);
    }

    /** The same in the window with this root (a dialog's). */
    private static void touch(View root, View view) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] place = new int[2];
        view.getLocationInWindow(place);
        float x = place[0] + view.getWidth() / 2f;
        float y = place[1] + view.getHeight() / 2f;
        View top = topViewAt(root, (int) x, (int) y, true);
        assertTrue("not reached by a touch: " + describe(view) + (top == null ? "" : " (" + describe(top) + " is on top)"), isOrHolds(view, top));
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Drawn frame by frame for a second, as a phone does, so that moves such as the drawer's run to their end.
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.draw(screen);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fails on a control or text shown with no size, off the screen, or under another view. */
    private static void assertUsable(String screen, Activity activity) {
        assertUsable(screen, activity.getWindow().getDecorView());
    }

    /** The same in the window with this root (a dialog's). */
    private static void assertUsable(String screen, View root) {
        assertUsable(screen, root, root);
    }

    /** The same for the views in one part of the window (an open drawer covers the rest). */
    private static void assertUsable(String screen, View root, View part) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> faults = new ArrayList<>();
        check(root, part, faults);
        assertTrue(screen + ": " + faults, faults.isEmpty());
    }

    private static void check(View root, View view, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean control = view.isClickable() || view instanceof EditText
                || (view instanceof TextView && ((TextView) view).getText().length() > 0)
                || (view instanceof ImageView && ((ImageView) view).getDrawable() != null);
        if (control || view instanceof AbsListView || view instanceof android.widget.ScrollView) {
            int[] place = new int[2];
            view.getLocationInWindow(place);
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                faults.add("0 px: " + describe(view));
            } else if (!inScrollingView(view)) {
                if (place[0] < 0 || place[1] < 0 || place[0] + view.getWidth() > root.getWidth() || place[1] + view.getHeight() > root.getHeight()) {
                    faults.add("off the screen: " + describe(view));
                } else if (!isOrHolds(view, topViewAt(root, place[0] + view.getWidth() / 2, place[1] + view.getHeight() / 2, view.isClickable()))) {
                    faults.add("covered: " + describe(view));
                }
            }
        }
        if (view instanceof ViewGroup && !(view instanceof AbsListView && view.getHeight() == 0)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                check(root, ((ViewGroup) view).getChildAt(i), faults);
            }
        }
    }

    /** True if the view is the given one, or lies in it or holds it. */
    private static boolean isOrHolds(View view, View other) {
        for (View up = other; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
            if (up == view) {
                return true;
            }
        }
        for (View up = view; up != null; up = up.getParent() instanceof View ? (View) up.getParent() : null) {
            if (up == other) {
                return true;
            }
        }
        return false;
    }

    private static boolean inScrollingView(View view) {
        for (Object up = view.getParent(); up instanceof View; up = ((View) up).getParent()) {
            if (up instanceof AbsListView || up instanceof android.widget.ScrollView || up instanceof android.widget.HorizontalScrollView
                    || up instanceof androidx.viewpager.widget.ViewPager) {
                return true;
            }
        }
        return false;
    }

    /**
     * The view drawn last at this window point; taking a touch, the last drawn that takes touches, as a
     * touch finds it (a label drawn over a button leaves the touch to the button).
     */
    private static View topViewAt(View view, int x, int y, boolean takingTouch) {
        int[] place = new int[2];
        view.getLocationInWindow(place);
        if (view.getVisibility() != View.VISIBLE || x < place[0] || y < place[1] || x >= place[0] + view.getWidth() || y >= place[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = topViewAt(((ViewGroup) view).getChildAt(i), x, y, takingTouch);
                if (found != null) {
                    return found;
                }
            }
        }
        return !takingTouch || view.isClickable() ? view : null;
    }

    private static String describe(View view) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "";
        return view.getClass().getSimpleName() + " " + id + " \"" + text + "\" " + view.getWidth() + "x" + view.getHeight();
    }
}
