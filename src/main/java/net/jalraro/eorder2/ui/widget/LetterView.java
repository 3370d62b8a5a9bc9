/*
 * Shows text on a coloured frame. The layout is inflated as a child of this view, and the last
 * text set is kept so getText can return it.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedFrameLayout;

public class LetterView extends AdvancedFrameLayout {

    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * Copy of the last value passed to setText; null until the first call.
     */
    private String text;

    public LetterView(Context context) {
        super(context);
        initialize();
    }

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public LetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        viewHolder.textView.setText(text);
    }

    public void setColor(int color) {
        // Colours the inner frame from the layout, not this outer view.
        viewHolder.frameLayout.setBackgroundColor(color);
    }

    private void initialize() {
        // Inflated without attaching, so the views can be looked up before addView places the tree
        // under this view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ll_letter_view, this, false);

        viewHolder.findViews(view);
        this.addView(view);
    }

    private class ViewHolder {
        private AdvancedFrameLayout frameLayout;
        private TextView textView;

        private void findViews(View root) {
            textView = (TextView) root.findViewById(R.id.atv_letter);
            frameLayout = (AdvancedFrameLayout) root.findViewById(R.id.afl_letter_layout);
        }
    }
}
