/*
 * A LinearLayout that inflates a one-text layout into itself and fills its TextView from the first
 * attribute of the SimpleTitleView styleable given in XML; setText can replace that text later.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;

public class SimpleTitleView extends LinearLayout {

    private TextView textView;
    private TypedArray typedArray;

    /**
     * Kept so initFields can read styled attributes after inflation; it is null when the view is
     * built from code.
     */
    private final AttributeSet attributeSet;

    public SimpleTitleView(Context context) {

        super(context);
        // Only the code-built constructor sets layout params, giving full parent width and a
        // height that wraps the title.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        attributeSet = null;
        init();
    }

    public SimpleTitleView(Context context, AttributeSet attrs) {

        super(context, attrs);
        attributeSet = attrs;
        init();
    }

    public SimpleTitleView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        attributeSet = attrs;
        init();
    }

    public void setText(String text) {

        textView.setText(text);
    }

    private void init() {

        // Views must be inflated first, because initFields writes into textView.
        initViews();
        initFields();
    }

    private void initFields() {

        typedArray = getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.SimpleTitleView, 0, 0);
        try {
            String title = typedArray.getString(0);
            textView.setText(title);
        } finally {
            // Recycling in finally returns the TypedArray even if reading or setting the title
            // throws.
            typedArray.recycle();
        }
    }

    private void initViews() {

        View main = inflate(getContext(), R.layout.item_simple_title, this);
        textView = (TextView)main.findViewById(R.id.tv_text);
    }

}
