/*
 * A clickable container with a list-selector background that holds one ImageView, whose drawable
 * and size come from the ImageTitle styled attributes.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.jalraro.eorder2.R;

public class ClickableImageView extends LinearLayout {

    private final AttributeSet attributeSet;
    private ImageView imageView;
    private TypedArray typedArray;
    private int imageDrawableRes;
    private float imageWidth;
    private float imageHeight;

    public ClickableImageView(Context context) {
        super(context);
        attributeSet = null;
        init();
    }

    public ClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attributeSet = attrs;
        init();
    }

    public ClickableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attributeSet = attrs;
        init();
    }

    private void init() {
        initFields();
        initViews();
    }

    private void initFields() {
        typedArray = getContext().getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.ImageTitle, 0, 0);
        try {
            // Both sizes default to 80 px when the attribute is absent. The height is truncated to
            // whole pixels, and the width is converted with pixel rounding.
            imageHeight = (int) typedArray.getDimension(0, 80);
            imageWidth = typedArray.getDimensionPixelSize(2, 80);
            imageDrawableRes = typedArray.getResourceId(1, 0);
        } finally {
            typedArray.recycle();
        }
    }

    private void initViews() {
        imageView = new ImageView(getContext());
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(imageDrawableRes);
        this.setBackgroundResource(R.drawable.default_list_selector_bg);
        this.setClickable(true);
        // The image is added with the attribute sizes, cast to int, as its exact width and height;
        // a drawable id of 0 leaves it with no image.
        addView(imageView, (int) imageWidth, (int) imageHeight);
    }


}
