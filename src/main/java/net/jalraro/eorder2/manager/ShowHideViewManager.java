package net.jalraro.eorder2.manager;

import android.app.Activity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * Slides a bar above a list out of sight while the list is scrolled down and back in when it is
 * scrolled up. barsToHide is how many bar heights the bar moves up when hidden: 1 for a bar at the
 * top, 2 for a bar below another bar of the same height. A locked manager ignores scrolling;
 * showAggressive and hideAggressive always apply.
 */
public class ShowHideViewManager implements AbsListView.OnScrollListener {
    private static final long ANIMATION_DURATION_MS = 200;

    private View view;
    private final int barsToHide;
    private boolean locked = false;
    private boolean hidden = false;

    private int lastFirstVisibleItem = -1;
    private int lastFirstItemTop = 0;
    private int lastScrollY = -1;

    public ShowHideViewManager(View view, int barsToHide) {
        this.view = view;
        this.barsToHide = barsToHide;
    }

    public View getView() {
        return view;
    }

    /**
     * Moves the manager to a new view (e.g. after the layout was built again), keeping its
     * shown or hidden state.
     */
    public void setView(View view) {
        this.view = view;
        lastFirstVisibleItem = -1;
        lastScrollY = -1;
        if (view != null) {
            view.animate().cancel();
            view.setTranslationY(hidden ? getHiddenTranslation() : 0f);
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Shows the bar at once, locked or not.
     */
    public void showAggressive() {
        hidden = false;
        if (view != null) {
            view.animate().cancel();
            view.setTranslationY(0f);
        }
    }

    /**
     * Hides the bar at once, locked or not.
     */
    public void hideAggressive() {
        hidden = true;
        if (view != null) {
            view.animate().cancel();
            view.setTranslationY(getHiddenTranslation());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        // At rest at the very top of the list the bar is always shown.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !locked && hidden
                && listView != null && listView.getFirstVisiblePosition() == 0) {
            View first = listView.getChildAt(0);
            if (first == null || first.getTop() >= listView.getPaddingTop()) {
                show();
            }
        }
    }

    /**
     * Compares the list position with the last call: moving down the list hides the bar, moving
     * up shows it.
     */
    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = listView == null ? null : listView.getChildAt(0);
        int firstItemTop = first == null ? 0 : first.getTop();
        if (lastFirstVisibleItem >= 0 && !locked) {
            if (firstVisibleItem > lastFirstVisibleItem) {
                hide();
            } else if (firstVisibleItem < lastFirstVisibleItem) {
                show();
            } else if (firstItemTop < lastFirstItemTop - getTouchSlop()) {
                hide();
            } else if (firstItemTop > lastFirstItemTop + getTouchSlop()) {
                show();
            }
        }
        if (lastFirstVisibleItem != firstVisibleItem || Math.abs(firstItemTop - lastFirstItemTop) > getTouchSlop()) {
            lastFirstVisibleItem = firstVisibleItem;
            lastFirstItemTop = firstItemTop;
        }
        if (firstVisibleItem == 0 && visibleItemCount >= totalItemCount && !locked) {
            // The whole list fits: nothing to make room for.
            show();
        }
    }

    /**
     * The same for a scroll view, from its vertical scroll position y.
     */
    public void onScrollWithCoordinates(Activity activity, int y) {
        int slop = activity == null ? getTouchSlop() : ViewConfiguration.get(activity).getScaledTouchSlop();
        if (lastScrollY >= 0 && !locked) {
            if (y <= 0) {
                show();
            } else if (y > lastScrollY + slop) {
                hide();
            } else if (y < lastScrollY - slop) {
                show();
            }
        }
        if (lastScrollY < 0 || Math.abs(y - lastScrollY) > slop) {
            lastScrollY = y;
        }
    }

    private void show() {
        if (!hidden) {
            return;
        }
        hidden = false;
        if (view != null) {
            view.animate().translationY(0f).setDuration(ANIMATION_DURATION_MS).start();
        }
    }

    private void hide() {
        if (hidden) {
            return;
        }
        hidden = true;
        if (view != null) {
            view.animate().translationY(getHiddenTranslation()).setDuration(ANIMATION_DURATION_MS).start();
        }
    }

    private float getHiddenTranslation() {
        return -(float) view.getHeight() * barsToHide;
    }

    private int getTouchSlop() {
        return view == null ? 8 : ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }
}
