/*
 * Swaps a content view for a progress indicator while one or more operations run. startProgress
 * and endProgress are meant to be paired: a counter keeps the progress view up until every started
 * operation has ended, and extra ends never push it below zero. While content changing is locked,
 * the content view's visibility is left alone. The single-argument constructor creates a
 * ProgressBar itself and stacks it with the content.
 */
package net.jalraro.eorder2.tool;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import net.jalraro.eorder2.util.Utils;

public class ProgressViewChangingManager {

    private final View contentView;


    private int counter;

    private View progressView;

    private View emptyView;

    private boolean lockedContentViewChanging;

    public ProgressViewChangingManager(View contentView) {
        this.contentView = contentView;
        this.placeProgressBarView();
    }

    public ProgressViewChangingManager(View contentView, View progressView) {

        this.contentView = contentView;
        this.progressView = progressView;

    }

    public ProgressViewChangingManager(View contentView, View progressView, View emptyView) {

        this(
                contentView,
                progressView
        );

        this.emptyView = emptyView;

    }

    public boolean isDisplayingProgress() {
        return this.counter > 0;
    }

    public boolean isLockedContentViewChanging() {
        return lockedContentViewChanging;
    }

    public void setLockedContentViewChanging(boolean lockedContentViewChanging) {
        this.lockedContentViewChanging = lockedContentViewChanging;
    }

    public void startProgress() {

        this.counter++;

        this.progressView.setVisibility(View.VISIBLE);

        if(!this.lockedContentViewChanging) {
            this.contentView.setVisibility(View.GONE);
        }

        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }

    }

    public void endProgress() {

        if(this.counter > 0) {
            this.counter--;
        }

        // For example, two starts and one end leave the counter at 1, so progress stays visible.
        if(this.counter == 0) {

            this.progressView.setVisibility(View.GONE);

            if(!this.lockedContentViewChanging) {
                this.contentView.setVisibility(View.VISIBLE);
            }

            // The empty view is hidden here as well; showing it is left to the caller.
            if (this.emptyView != null) {
                this.emptyView.setVisibility(View.GONE);
            }

        }

    }

    private void placeProgressBarView() {

        // The content view must already have a ViewGroup parent. It is wrapped in a FrameLayout
        // that takes its index and layout params, and the bar is added last so it draws above the
        // content.
        ViewGroup parentView = (ViewGroup) contentView.getParent();

        int indexOfListView = parentView.indexOfChild(contentView);

        Utils.removeViewFromParent(contentView);

        FrameLayout containerView = new FrameLayout(contentView.getContext());
        containerView.setLayoutParams(contentView.getLayoutParams());
        containerView.addView(contentView);

        parentView.addView(
                containerView,
                indexOfListView
        );

        ProgressBar progressBar = new ProgressBar(contentView.getContext());
        progressBar.setVisibility(View.GONE);

        this.progressView = progressBar;

        containerView.addView(this.progressView);

    }

}
