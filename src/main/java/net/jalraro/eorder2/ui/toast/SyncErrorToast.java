/*
 * Shows a sync error bar with a message, a retry button and a close button inside a container
 * given by the caller. The layout is inflated once, on the first show or showAnimated call, and
 * reused after that, so later calls only replace the text; hide and hideAnimated do nothing before
 * then. A click on either button hides the bar with a slide and then reports BUTTON_RESYNC or
 * BUTTON_CLOSE to the registered listener, if any.
 */
package net.jalraro.eorder2.ui.toast;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;

public class SyncErrorToast implements View.OnClickListener {

    /**
     * These values reach the listener as which and tell it which button was pressed.
     */
    public static final int BUTTON_RESYNC = 1;
    public static final int BUTTON_CLOSE = 2;

    private final ViewHolder viewHolder = new ViewHolder();
    private OnSyncErrorToastButtonsClickedListener onSyncErrorToastButtonsClickedListener;

    public interface OnSyncErrorToastButtonsClickedListener {
        void onSyncErrorToastButtonsClicked(int which);
    }

    public void setOnSyncErrorToastButtonsClickedListener(OnSyncErrorToastButtonsClickedListener onSyncErrorToastButtonsClickedListener) {
        this.onSyncErrorToastButtonsClickedListener = onSyncErrorToastButtonsClickedListener;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is compared with the holder's buttons, so clicks from any other view
        // are ignored.
        if (v.equals(viewHolder.closeBtn)) {
            onCloseButtonClicked();
        } else if (v.equals(viewHolder.resyncBtn)) {
            hideAnimated();
            fireOnSyncErrorToastButtonsClickedListener(SyncErrorToast.BUTTON_RESYNC);
        }
    }

    private void registerListeners() {
        viewHolder.closeBtn.setOnClickListener(this);
        viewHolder.resyncBtn.setOnClickListener(this);
    }

    /**
     * Show with animation (this has to get row height and initially hide it)
     */
    public void showAnimated(CustomActivity co, ViewGroup parent, String message) {
        prepareViews(co, parent, message);

        // A bar that is already visible only gets the new text, with no second slide-in.
        if (viewHolder.main.getVisibility() == View.VISIBLE) {
            return;
        }

        viewHolder.main.setVisibility(View.GONE);
        // Starts one bar height below its place and slides up to it over 100 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, viewHolder.main.getHeight(), 0);
        translateAnimation.setDuration(100);
        viewHolder.main.startAnimation(translateAnimation);
        viewHolder.main.setVisibility(View.VISIBLE);
    }

    public void show(CustomActivity co, ViewGroup parent, String message) {
        prepareViews(co, parent, message);
        viewHolder.main.setVisibility(View.VISIBLE);
    }

    private void prepareViews(CustomActivity co, ViewGroup parent, String message) {

        // Inflation, listener wiring and the initial hidden state happen only once, so the parent
        // passed on later calls is not used.
        if (viewHolder.isEmpty()) {
            // With attachToRoot true, inflate returns parent itself, so the holder's main view is
            // the parent container and the show and hide methods change that container's
            // visibility.
            viewHolder.prepare(LayoutInflater.from(co).inflate(R.layout.toast_sync_error, parent, true));
            registerListeners();
            viewHolder.main.setVisibility(View.GONE);
        }

        viewHolder.textView.setText(message);
    }

    public void hideAnimated() {
        if (viewHolder.isEmpty()) {
            return;
        }

        if (viewHolder.main.getVisibility() == View.GONE) {
            return;
        }

        // Reverse of the slide-in: moves down from its place by its own height.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, viewHolder.main.getHeight());
        translateAnimation.setDuration(100);
        viewHolder.main.startAnimation(translateAnimation);
        viewHolder.main.setVisibility(View.GONE);
    }

    public void hide() {
        if (viewHolder.isEmpty()) {
            return;
        }

        viewHolder.main.setVisibility(View.GONE);
    }

    private void onCloseButtonClicked() {
        // The bar is hidden before the listener runs, so a listener that shows it again leaves it
        // visible.
        hideAnimated();
        fireOnSyncErrorToastButtonsClickedListener(SyncErrorToast.BUTTON_CLOSE);
    }

    private void fireOnSyncErrorToastButtonsClickedListener(int button) {
        if (onSyncErrorToastButtonsClickedListener != null) {
            onSyncErrorToastButtonsClickedListener.onSyncErrorToastButtonsClicked(button);
        }
    }

    private class ViewHolder {
        View main;

        /** Text to be shown in toast */
        TextView textView;

        /** Button for retry synchronize of some item(order) */
        ImageView resyncBtn;

        /** Button for close this toast */
        ImageView closeBtn;

        void prepare(View main) {
            this.main = main;
            textView = (TextView) main.findViewById(R.id.atv_message);
            resyncBtn = (ImageView) main.findViewById(R.id.aiv_retry);
            closeBtn = (ImageView) main.findViewById(R.id.aiv_close);
        }

        /**
         * main stays null until prepare runs on the first show, and the hide methods check this.
         */
        boolean isEmpty() {
            return main == null;
        }
    }
}
