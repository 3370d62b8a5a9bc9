/*
 * A LinearLayout that guesses, on each measure pass, whether the soft keyboard is open. It
 * compares the height it is offered with the window's visible frame and the display height, stores
 * the result for isKeyboardVisible and passes it to an optional listener before measuring
 * normally.
 */
package net.jalraro.eorder2.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.jalraro.eorder2.util.Utils;

public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    private boolean isKeyboardVisible;
    private OnSoftKeyboardStateChangedListener listener;

    public interface OnSoftKeyboardStateChangedListener {

        void onSoftKeyboardShown(boolean isShowing);

    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public void setOnSoftKeyboardStateChangedListener(OnSoftKeyboardStateChangedListener listener) {

        this.listener = listener;
    }

    public boolean isKeyboardVisible() {

        return isKeyboardVisible;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        final Activity context;
        // A view whose context is not an Activity cannot reach the window. The cast failure then
        // falls back to a plain measure and leaves isKeyboardVisible and the listener untouched.
        try {
            context = (Activity)getContext();
        } catch (Exception e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final Rect rect = new Rect();
        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int top = rect.top;

        // Space below the layout, in dp; a large gap means the soft keyboard is up
        int heightFromTop = context.getWindowManager().getDefaultDisplay().getHeight() - top - proposedHeight;
        // For example, a 1920 px display with top 72 and a proposed height of 1000 leaves 848 px,
        // which is converted before the 150 test.
        int emptySpace = (int) Utils.convertPixelsToDp(heightFromTop, getContext());
        isKeyboardVisible = emptySpace > 150;

        // This is called on every measure pass, not only when the state flips, so listeners can
        // receive the same value repeatedly.
        if (listener != null) {
            listener.onSoftKeyboardShown(isKeyboardVisible);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
