/*
 * Static helpers that slide an Android View out of sight along one axis using a
 * TranslateAnimation. The distance comes from the view's current width or height, so the view must
 * already be laid out or it moves zero pixels. The right, left and bottom slides set the view to
 * GONE straight after starting the animation. Both slideToTop variants instead wait for the
 * animation's end callback.
 */
package net.jalraro.eorder2.manager;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationsManager {
    /**
     * Only the two slideToTop methods use this as their duration; the other slides use a fixed 500
     * milliseconds.
     */
    public static final int DEFAULT_ANIMATIONS_SPEED = 300; //in milliseconds

    public static void slideToRight(View view) {
        // The view moves from where it is by its full width, so a 480 px wide view ends 480 px to
        // the right.
        TranslateAnimation anim = new TranslateAnimation(0, view.getWidth(), 0, 0);
        anim.setDuration(500);
        // Keeps the view drawn at its end position after the animation instead of letting it snap
        // back to its layout place.
        anim.setFillAfter(true);
        view.startAnimation(anim);
        view.setVisibility(View.GONE);
    }

    public static void slideToLeft(View view) {
        TranslateAnimation anim = new TranslateAnimation(0, -view.getWidth(), 0, 0);
        anim.setDuration(500);
        anim.setFillAfter(true);
        view.startAnimation(anim);
        view.setVisibility(View.GONE);
    }

    public static void slideToBottom(View view) {
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, view.getHeight());
        anim.setDuration(500);
        view.startAnimation(anim);
        view.setVisibility(View.GONE);
    }

    public static void slideToTop(final View view) {
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -view.getHeight());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the view in the end callback, not after startAnimation, lets the whole
                // slide play before the view leaves the layout.
                view.setVisibility(View.GONE);
            }
        });
        anim.setDuration(AnimationsManager.DEFAULT_ANIMATIONS_SPEED);
        view.startAnimation(anim);

    }

    public static void slideToTop(final View view, final boolean hideOnEnd) {
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -view.getHeight());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // No fill-after is set, so with hideOnEnd false the view slides up and then shows
                // again at its laid-out place.
                if (hideOnEnd){
                    view.setVisibility(View.GONE);
                }
            }
        });
        anim.setDuration(AnimationsManager.DEFAULT_ANIMATIONS_SPEED);
        view.startAnimation(anim);

    }

}
