package net.jalraro.eorder2.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Small helpers for views: visibility by flag, background, detaching, ids and pager page tags.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Shows the view when visible is true, else removes it from the layout (GONE). A null view is
     * ignored.
     */
    public static void setVisibility(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Detaches the view from its parent, if it has one, so it can be added elsewhere.
     */
    public static void removeViewFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * An id for setId that does not collide with the ids of the resources.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * The tag under which a FragmentPagerAdapter adds the page fragment at position (whose item id
     * is its position) of the pager with the given view id.
     */
    public static String getPagerAdapterPageFragmentTag(int viewPagerId, int position) {
        return "android:switcher:" + viewPagerId + ":" + position;
    }
}
