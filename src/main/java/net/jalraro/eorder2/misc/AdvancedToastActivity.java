package net.jalraro.eorder2.misc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A toast with an action button, made by AdvancedToast: its view is shown over the bottom of an
 * activity's content for the set length, then removed.
 */
public class AdvancedToastActivity {

    private static final long DEFAULT_LENGTH_MS = 3000L;

    private final Activity activity;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long length = DEFAULT_LENGTH_MS;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public AdvancedToastActivity(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    /**
     * How long the toast stays on screen, in milliseconds.
     */
    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Adds the view at the bottom of the activity's content; does nothing while it is shown.
     */
    public void show() {
        if (view.getParent() != null) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(view, params);
        handler.postDelayed(hideRunnable, length);
    }

    public void hide() {
        handler.removeCallbacks(hideRunnable);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
