/*
 * A two-tab header that inflates a static layout holding a left and a right tab, each with a title
 * and an indicator, and tracks the active tab as 1 (left) or 2 (right). One shared click listener
 * swaps indicator visibility, updates enabledTabNumber and then notifies the OnTabChangedListener.
 * setEnabledTab changes the selection from code without notifying anyone. Title setters and
 * getters reach the inflated TextViews through the ViewHolder, which init prepares before any of
 * them can be used.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;

public class TabsView extends LinearLayout {


    public interface OnTabChangedListener {

        void onTabChanged(int position);
    }

    private OnTabChangedListener onTabChangedListener;


    /**
     * 1 means the left tab and 2 the right. It starts at 1 without touching the indicators, so
     * their first state comes from the layout.
     */
    private int enabledTabNumber = 1;

    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * Caches the child lookups once, so clicks and setters don't repeat findViewById.
     */
    private class ViewHolder {
        private View main;
        private View leftTabView;
        private View rightTabView;

        private TextView leftTitleTextView;
        private TextView rightTitleTitleTextView;
        private View leftIndicator;
        private View rightIndicator;

        private void prepare(View main) {
            this.main = main;
            this.leftTabView = main.findViewById(R.id.ll_left_tab);
            this.rightTabView = main.findViewById(R.id.ll_right_tab);

            this.leftTitleTextView = (TextView)main.findViewById(R.id.atv_left_tab_text);
            this.rightTitleTitleTextView = (TextView)main.findViewById(R.id.atv_right_tab_text);

            this.leftIndicator = main.findViewById(R.id.fl_left_tab_indicator);
            this.rightIndicator = main.findViewById(R.id.fl_right_tab_indicator);
        }
    }

    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the left tab counts as the right one, since only the two tabs
            // carry this listener.
            if (v.equals(viewHolder.leftTabView)) {
                enableLeftView();
            } else {
                enableRightView();
            }
            // Fired after the state update so the listener reads the new tab number.
            fireOnTabChangedListener();
        }
    };

    public TabsView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        init();
    }

    public TabsView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public int getEnabledTabNumber() {
        return enabledTabNumber;
    }

    /**
     * Any index other than 1 selects the right tab. For example, setEnabledTab(5) stores 5, then
     * enableRightView rewrites it to 2. The listener is not fired here.
     */
    public void setEnabledTab(int tabIndex) {
        this.enabledTabNumber = tabIndex;
        if (tabIndex == 1) {
            enableLeftView();
        } else {
            enableRightView();
        }
    }

    public void setLeftTitleText(String leftTitleText) {

        viewHolder.leftTitleTextView.setText(leftTitleText);
    }

    public void setRightTitleText(String rightTitleText) {

        viewHolder.rightTitleTitleTextView.setText(rightTitleText);
    }

    public TextView getLeftTitleTextView() {
        return viewHolder.leftTitleTextView;
    }

    public TextView getRightTitleTitleTextView() {
        return viewHolder.rightTitleTitleTextView;
    }

    public TabsView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnTabChangedListener(OnTabChangedListener onTabChangedListener) {

        this.onTabChangedListener = onTabChangedListener;
    }

    private void init() {

        setUpView();
        initListeners();
    }

    private void setUpView() {

        // Attaching to this makes the inflated layout part of the view, and prepare then finds the
        // children from the returned root.
        View main = inflate(getContext(), R.layout.ll_v3_document_details_static_tabs, this);
        viewHolder.prepare(main);
    }

    private void initListeners() {

        viewHolder.leftTabView.setOnClickListener(onClickListener);
        viewHolder.rightTabView.setOnClickListener(onClickListener);
    }

    private void enableLeftView() {

        viewHolder.leftIndicator.setVisibility(VISIBLE);
        viewHolder.rightIndicator.setVisibility(GONE);
        // The number changes here even when a click hits the already active tab, and the listener
        // still fires with the unchanged value.
        if (enabledTabNumber != 1) {
            enabledTabNumber = 1;
        }
    }

    private void enableRightView() {

        viewHolder.leftIndicator.setVisibility(GONE);
        viewHolder.rightIndicator.setVisibility(VISIBLE);
        if (enabledTabNumber != 2) {
            enabledTabNumber = 2;
        }

    }

    private void fireOnTabChangedListener() {

        if (onTabChangedListener != null) {
            onTabChangedListener.onTabChanged(getEnabledTabNumber());
        }
    }

}
